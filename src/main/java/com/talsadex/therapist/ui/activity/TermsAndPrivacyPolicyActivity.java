package com.talsadex.therapist.ui.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talsadex.therapist.R;

/*
 * Represents the Activity that displays terms and content and/or policies as documents.
 * It's responsibilities include:
 * <ul>
 *     <li>Allow for multiple document content formats including URL and HTML Data String that should render.</li>
 * </ul>
 */
public class TermsAndPrivacyPolicyActivity extends BaseActivity {
    /**
     * These are asset URLs meant for the "fileURL" extra.
     */
    public static final String TERMS_FILE_PATH = "file:///android_asset/terms.html";
    public static final String PRIVACY_POLICY_FILE_PATH = "file:///android_asset/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_terms_and_privacy_policy);

        WebView webView = (WebView) findViewById(R.id.termsAndPrivacyWebView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for whatever document is loaded.
        webSettings.setJavaScriptEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // "fileURL" wins when both extras are present. With neither, the view stays blank.
            if(extras.containsKey("fileURL")){
                loadUrl(webView, extras.getString("fileURL"));
            }else if(extras.containsKey("htmlContent")){
                loadData(webView, extras.getString("htmlContent"));
            }
        }
    }

    private void loadData(WebView webView, String htmlData){
        // An empty string loads nothing and leaves the view blank.
        if (!htmlData.isEmpty()) {
            webView.loadData(htmlData, "text/html", "UTF-8");
        }
    }

    private void loadUrl(WebView webView, String fileUrl){
        // An empty URL is skipped in the same way.
        if (!fileUrl.isEmpty()) {
            webView.loadUrl(fileUrl);
        }
    }
}
