/*
 * Collects a web address and opens it in ResourceWebViewActivity, passing the trimmed text under
 * "resource_url". Continue is enabled only while the trimmed text is non-empty. When the web view
 * returns RESULT_OK, this screen also finishes with RESULT_OK and an empty intent. A cancelled
 * result leaves the user here to edit the address.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Fonts;

public class EnterWebLinkActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final int REQUEST_CODE_WEB_LINK = 111;
    private EditText urlEditText;
    private Button continueButton;
    private TextView enterWebLinkLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_web_link);
        // Assumes BaseActivity's theme provides an action bar; otherwise getSupportActionBar
        // returns null and this line throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        setUpFonts();
    }

    private void setUpFonts() {
        Fonts.getSharedFontsManager().setFont(this, urlEditText, 1);
        Fonts.getSharedFontsManager().setFont(this, enterWebLinkLabel, 1);
        Fonts.getSharedFontsManager().setFont(this, continueButton, 1);
    }

    private void setupViews() {
        urlEditText = findViewById(R.id.enter_web_link_edittext);
        urlEditText.addTextChangedListener(this);
        continueButton = findViewById(R.id.enter_web_link_button_continue);
        enterWebLinkLabel = findViewById(R.id.enter_web_link_label);
        continueButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        /*
         * handle the menu item selection.
         */
        if (item.getItemId() == android.R.id.home) {
            // The up arrow simply closes the screen with no result set.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.enter_web_link_button_continue) {
            Intent intent = new Intent(EnterWebLinkActivity.this, ResourceWebViewActivity.class);
            // Trimmed so that leading or trailing spaces do not reach the web view.
            intent.putExtra("resource_url", urlEditText.getText().toString().trim());
            enterWebLinkActivityResultLauncher.launch(intent);
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> enterWebLinkActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // The caller gets only the result code; the intent carries no extras.
                    Intent data = new Intent();
                    setResult(RESULT_OK,data);
                    finish();
                } else if (result.getResultCode() == RESULT_CANCELED) {

                }
            });

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Runs after every edit. A text of only spaces trims to length 0 and disables Continue,
        // and before the first edit the button keeps whatever state the layout gives it.
        if (s.toString().trim().length() > 0) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }
}
