package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ResourceManager;

public class ResourceWebViewActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private Button useLinkButton;
    private String resourceUrl;

    private RelativeLayout resourceWebViewLayout;

    private final String BASE_PROTOCOL = "https://";
    /**
     * Set by onReceivedError and cleared in onPageStarted; onPageFinished reads it to decide
     * whether to enable the button.
     */
    private boolean isLoadingError;

    /**
     * Intent extra key; when its value is true the use-link area is hidden and the page is only
     * viewed.
     */
    public static final String INTENT_EXTRA_VIEW_WEBLINK = "viewWebLink";
    private boolean viewWebLinkFlag = false;

    private AnimationDrawable loadingAnimation;
    private ImageView loadingIndicatorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_web_view);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);



        if (getIntent().getExtras() != null) {
            resourceUrl = getIntent().getStringExtra("resource_url");
            // The raw URL, before any protocol prefix is added, becomes the action bar title.
            actionBar.setTitle(resourceUrl);

            if (getIntent().getExtras().containsKey(INTENT_EXTRA_VIEW_WEBLINK)) {
                viewWebLinkFlag = getIntent().getExtras().getBoolean(INTENT_EXTRA_VIEW_WEBLINK);
            }

        }

        webView = (WebView) findViewById(R.id.resource_webview);
        loadingIndicatorImage = (ImageView) findViewById(R.id.resource_webview_loading_indicator);
        useLinkButton = (Button) findViewById(R.id.enter_web_link_button_use_link);
        resourceWebViewLayout = (RelativeLayout) findViewById(R.id.resource_web_view_layout_use_link);

        useLinkButton.setOnClickListener(this);

        if (viewWebLinkFlag) {
            //if user just wants to view
            resourceWebViewLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen reloads the start URL.
        String url = checkForBaseProtocol(resourceUrl);
        loadUrl(url);
    }

    private String checkForBaseProtocol(String url) {
        if (!url.contains(BASE_PROTOCOL) && !url.contains("http://")) {
            return BASE_PROTOCOL + url;
        } else {
            return url;
        }
    }

    private void loadUrl(String url) {
        showProgressBar();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // A new client is set for each load; it keeps navigation in this WebView and tracks
        // whether loading succeeded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView webview, String urlToLoad) {
                // On each resource load, rewrites the page's first viewport meta tag to device
                // width with pinch zoom up to 10x, matching the zoom settings above.
                webview.loadUrl("javascript:document.getElementsByName(\"viewport\")[0].setAttribute(\"content\", \"width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes\");");
                super.onLoadResource(webview, urlToLoad);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoadingError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressBar();
                // isLoadingError is cleared when each page starts loading, so only a failed
                // load leaves the button disabled.
                if (!isLoadingError) {
                    useLinkButton.setEnabled(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dismissProgressBar();
                isLoadingError = true;
                useLinkButton.setEnabled(false);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited in the WebView before it leaves the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setting a result, so the caller gets RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar() {
        loadingIndicatorImage.setVisibility(View.VISIBLE);
        // The indicator's background must be an AnimationDrawable for this cast to work.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();
    }

    private void dismissProgressBar() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }

        // INVISIBLE keeps the indicator's space in the layout.
        loadingIndicatorImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enter_web_link_button_use_link:
                useLinkClicked();
                break;
        }
    }

    private void useLinkClicked() {
        // The same URL is stored as both the url and the media file name; the returned intent
        // carries no data, so the URL travels only through the shared material.
        ResourceManager.getSharedInstance().getResourceMaterial().setUrl(resourceUrl);
        ResourceManager.getSharedInstance().getResourceMaterial().setMediaFileName(resourceUrl);
        Intent dataIntent = new Intent();
        setResult(RESULT_OK, dataIntent);
        finish();
    }
}
