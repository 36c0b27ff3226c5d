/*
 * Shows the details of one resource material, named by the "resource_id" intent extra, and reloads
 * it from ResourceManager's local database on every resume to fill the name, description,
 * thumbnail, media section, instructions and private-resource notice. Taps on the thumbnail, media
 * image, instructions and assign button all go through one click listener, which opens screens for
 * the image, video, web page or text, opens the PDF in an external app, or opens the episode list
 * for assigning. The edit menu item appears only when the current therapist owns the resource. Its
 * result either reloads the resource from the database or refetches all resources from the server
 * behind a progress dialog. The resourceMaterialId and resourceMaterial fields are refreshed by
 * setData and the edit-result handler, and every click handler reads them.
 */
package com.talsadex.therapist.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.PatientsManager;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.io.File;
import java.util.List;

public class ResourceDescriptionActivity extends BaseActivity implements View.OnClickListener{

    private static final int REQUEST_CODE_EDIT = 2000;
    private TextView resourceNameTextView, resourceMediaLabelTextView, resourceDescriptionTextView,
                        resourceInstructionLabelTextView, resourceInstructionTextView,
                        resourcemediaFileNameTextView, resourcePrivateResourceLabelTextView, resourcePrivateResourceTextView;
    private ImageView resourceThumbnailImageView, resourceMediaImageView, resourceMediaPlayImageView;
    private Button resourceAssignButton;
    /**
     * Set by setData and the refetch paths; null until a lookup succeeds, which is why onClick
     * returns early on null.
     */
    private ResourceMaterial resourceMaterial;
    /**
     * Key for every database lookup here; it can be replaced by the id that the edit screen
     * returns.
     */
    private String resourceMaterialId;
    private ProgressDialog progressDialog;
    private Menu menu;

    /**
     * Starts true and is set false by setData when another therapist owns the resource;
     * onCreateOptionsMenu reads it each time the menu is rebuilt.
     */
    private Boolean isEditButtonShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_description);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras, resourceMaterialId stays null and is passed unchanged to the database
        // lookup in setData.
        if(getIntent().getExtras() != null){
            resourceMaterialId = getIntent().getStringExtra("resource_id");
        }

        // Views must be bound before the fonts are applied, because setUpFonts styles the fields
        // that setupViews assigns.
        setupViews();
        setUpFonts();
    }

    private void setUpFonts() {
        // Headings and the name get style 2, while body text and the assign button get style 1.
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceNameTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceDescriptionTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceMediaLabelTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceInstructionLabelTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceInstructionTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourcePrivateResourceLabelTextView, 2);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourcePrivateResourceTextView, 1);
        Fonts.getSharedFontsManager();
        Fonts.setFont(this, resourceAssignButton, 1);
    }

    private void setupViews() {
        resourceThumbnailImageView = (ImageView) findViewById(R.id.resource_description_image);
        resourceMediaImageView = (ImageView) findViewById(R.id.resource_description_button_media);
        resourceMediaPlayImageView = (ImageView) findViewById(R.id.resource_description_play_button_media);
        resourceNameTextView = (TextView) findViewById(R.id.resource_description_text_name);
        resourceMediaLabelTextView = (TextView) findViewById(R.id.resource_description_media_label);
        resourceDescriptionTextView = (TextView) findViewById(R.id.resource_description_text_description);
        resourceInstructionLabelTextView = (TextView) findViewById(R.id.resource_description_instructions_label);
        resourceInstructionTextView = (TextView) findViewById(R.id.resource_description_text_instructions);
        resourcemediaFileNameTextView = (TextView) findViewById(R.id.resource_description_text_media_file_name);
        resourcePrivateResourceLabelTextView = (TextView) findViewById(R.id.resource_description_private_resource_label);
        resourcePrivateResourceTextView = (TextView) findViewById(R.id.resource_description_text_private_resource);
        resourceAssignButton = (Button) findViewById(R.id.resource_description_button_assign);

        // All four clickable views share this activity as their listener, and onClick tells them
        // apart by view id.
        resourceAssignButton.setOnClickListener(this);
        resourceThumbnailImageView.setOnClickListener(this);
        resourceMediaImageView.setOnClickListener(this);
        resourceInstructionTextView.setOnClickListener(this);

        // Created once and reused: the server refetch shows and hides it, and onDestroy dismisses
        // it.
        progressDialog = CustomProgressDialog.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is loaded here rather than in onCreate so the screen picks up changes each time the
        // user comes back from another screen.
        setData();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void setData() {
        resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterialFromDatabaseById(resourceMaterialId);

        // If the id matches no stored resource, nothing is filled and the views keep their layout
        // defaults.
        if(resourceMaterial != null) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the edit item is
            // hidden once the owner's id differs from the current therapist's.
            if(!TherapistManager.getSharedInstance().getCurrentTherapistId().equals(resourceMaterial.getTherapistId())){
                isEditButtonShown = false;
                invalidateOptionsMenu();
            }
            String thumbnailPath = resourceMaterial.getThumbnailUrl();

            // With a thumbnail, the same image fills both the header and the bordered media
            // button; without one, the header shows a placeholder and the media button shows an
            // icon for the media type.
            if(thumbnailPath!= null && !thumbnailPath.isEmpty()){
                resourceMediaImageView.setBackgroundResource(R.drawable.border);
                Common.getImageLoader(ResourceDescriptionActivity.this)
                        .load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getThumbnailUrl()))
                        .fit()
                        .into(resourceThumbnailImageView);

                Common.getImageLoader(ResourceDescriptionActivity.this)
                        .load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getThumbnailUrl()))
                        .fit()
                        .into(resourceMediaImageView);
            }
            else {
                // The border is cleared so the plain type icon is not framed.
                resourceMediaImageView.setBackground(null);
                resourceThumbnailImageView.setImageResource(R.drawable.resource_thumbnail_placeholder);
                ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
                switch (mediaType){
                    case VIDEO:
                        resourceMediaImageView.setImageResource(R.drawable.resource_video_icon);
                        break;

                    case WEBPAGE:
                        resourceMediaImageView.setImageResource(R.drawable.resource_webpage_icon);
                        break;

                    case PDF:
                        resourceMediaImageView.setImageResource(R.drawable.resource_pdf_icon);
                        break;
                }
            }

            resourceNameTextView.setText(resourceMaterial.getName());
            resourceDescriptionTextView.setText(resourceMaterial.getTitle());

            // This second switch on the same media type sets up the label, the play overlay and
            // the file-name line; VIDEO shows the overlay, while WEBPAGE and PDF show the file
            // name.
            ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);
            switch (mediaType){
                case VIDEO:{
                    resourceMediaLabelTextView.setText(getResources().getString(R.string.label_video));
                    resourceMediaPlayImageView.setVisibility(View.VISIBLE);
                    resourcemediaFileNameTextView.setVisibility(View.GONE);

                    // Instructions are shown only for video resources with non-empty video text;
                    // nothing here hides them again.
                    if(resourceMaterial.getVideoText() != null && !resourceMaterial.getVideoText().isEmpty()){
                        showView(resourceInstructionLabelTextView);
                        showView(resourceInstructionTextView);
                        resourceInstructionTextView.setText(resourceMaterial.getVideoText());
                    }

                }
                break;

                case WEBPAGE:{
                    resourceMediaLabelTextView.setText(getResources().getString(R.string.label_link));
                    resourcemediaFileNameTextView.setVisibility(View.VISIBLE);
                    resourceMediaPlayImageView.setVisibility(View.GONE);

                    resourcemediaFileNameTextView.setText(resourceMaterial.getMediaFileName());
                }
                break;

                case PDF:{
                    resourceMediaLabelTextView.setText(getResources().getString(R.string.label_pdf));
                    resourcemediaFileNameTextView.setVisibility(View.VISIBLE);
                    resourceMediaPlayImageView.setVisibility(View.GONE);

                    resourcemediaFileNameTextView.setText(resourceMaterial.getMediaFileName());
                }
                break;
            }

            // The notice names the patient only if that patient is found; otherwise the label is
            // shown and the text view keeps its layout text.
            if(resourceMaterial.isPrivateFlag()){
                showView(resourcePrivateResourceLabelTextView);
                showView(resourcePrivateResourceTextView);

                Patient patient = PatientsManager.getSharedInstance().getPatientById(resourceMaterial.getPatientId());
                if(patient != null){
                    resourcePrivateResourceTextView.setText("This is a private resource for " + patient.getFirstName() + " "+ patient.getLastName());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every handler below dereferences resourceMaterial, so taps before a successful load are
        // ignored.
        if(resourceMaterial == null){
            return;
        }
        switch (v.getId()){
            case R.id.resource_description_image:
                thumbnailImageClicked();
                break;

            case R.id.resource_description_button_media:
                mediaClicked();
                break;

            case R.id.resource_description_button_assign:
                assignClicked();
                break;

            case R.id.resource_description_text_instructions:
                instructionsClicked();
                break;

            default:break;
        }
    }

    private void thumbnailImageClicked() {
        // The tapped image uses the same generated URL, prefixed with "https:", that setData
        // loaded into the thumbnail.
        if(resourceMaterial.getThumbnailUrl() != null && !resourceMaterial.getThumbnailUrl().isEmpty()) {
            displayImage("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getThumbnailUrl()));
        }
    }

    private void instructionsClicked() {
        Intent intent = new Intent(ResourceDescriptionActivity.this, ViewTextActivity.class);
        // Passes the video text, the same text that setData shows only for video resources.
        intent.putExtra("text", resourceMaterial.getVideoText());
        startActivity(intent);
    }

    private void mediaClicked() {
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);

        switch (mediaType){
            case VIDEO:{
                if(resourceMaterial.getMediaUrl() != null && !resourceMaterial.getMediaUrl().isEmpty()) {
                    // The media name goes in the "messageId" extra, and the media URL gets the
                    // same "https:" prefix and generator as the thumbnails.
                    playVideo(resourceMaterial.getMediaName(), "https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getMediaUrl()));
                }
            }
            break;

            case WEBPAGE:{
                // Web links pass the raw URL without the generator or prefix, along with the
                // "viewWebLink" flag.
                if(resourceMaterial.getUrl() != null && !resourceMaterial.getUrl().isEmpty()) {
                    Intent intent = new Intent(ResourceDescriptionActivity.this, ResourceWebViewActivity.class);
                    intent.putExtra("resource_url", resourceMaterial.getUrl());
                    intent.putExtra("viewWebLink", true);
                    startActivity(intent);
                }
            }
            break;

            case PDF:{
                if(resourceMaterial.getMediaUrl() != null && !resourceMaterial.getMediaUrl().isEmpty()) {
                    // The file name comes from the raw media URL, while the fetch URL gets the
                    // "https:" prefix.
                    openPDFFile("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getMediaUrl()), Common.extractStillNameFromUrl(resourceMaterial.getMediaUrl()));
                }
            }
            break;
        }
    }

    private void assignClicked() {
        // The processing screen assigns the manager's resource, so this one is handed to it.
        ResourceManager.getSharedInstance().setResourceMaterial(resourceMaterial);
        Intent intent = new Intent(ResourceDescriptionActivity.this, PrivateEpisodeListActivity.class);
        // Flags the episode list that a resource is being assigned, and passes along the private
        // flag and owning patient so the list can use them.
        intent.putExtra("resource", true);
        intent.putExtra("privateResource", resourceMaterial.isPrivateFlag());
        intent.putExtra("patientId", resourceMaterial.getPatientId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.resource_description_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_resource_edit);

        // Reflects the ownership check from setData; a false value hides the edit action.
        item.setVisible(isEditButtonShown);

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home only finishes; super is still called and its return value is passed back
                // for every item.
                finish();
                break;

            case R.id.menu_resource_edit:
                editResourceClicked();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void editResourceClicked() {
        Intent intent = new Intent(ResourceDescriptionActivity.this, CreateResourceActivity.class);
        intent.putExtra("in_edit_mode", true);
        // Only the id is passed, so the edit screen does its own lookup; launching through the
        // registered launcher sends the result to the callback below.
        intent.putExtra("resource_id", resourceMaterialId);
        editResourceActivityResultLauncher.launch(intent);
    }

    private void showView(View view){
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view){
        view.setVisibility(View.INVISIBLE);
        view.setClickable(false);
    }

    private void displayImage(String imageUrl) {
        Intent intent = new Intent(ResourceDescriptionActivity.this, ViewImageActivity.class);
        intent.putExtra("image", imageUrl);

        startActivity(intent);
    }

    private void playVideo(String messageId, String videoUrl) {
        Intent intent = new Intent(ResourceDescriptionActivity.this, ViewVideoActivity.class);
        intent.putExtra("video", videoUrl);
        intent.putExtra("messageId", messageId);
        startActivity(intent);
    }

    private void resourceOutOfDate(){
        // The dialog is shown before the request, and both server callbacks hide it.
        showProgressDialog();
        fetchNewResources();
    }

    private void fetchNewResources() {
        ResourceManager.getSharedInstance().getResourceMaterialsFromServer(new ResourceManager.ResourcesFetchListener() {
            @Override
            public void onComplete(List<ResourceMaterial> materials) {
                hideProgressDialog();
                // On success the resource is re-read from the database and redrawn; on error the
                // screen keeps whatever it last showed.
                resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterialFromDatabaseById(resourceMaterialId);
                setData();
            }

            @Override
            public void onError(AppError error) {
                hideProgressDialog();
            }
        });
    }

    private void showProgressDialog(){
        progressDialog.show();
    }

    private void hideProgressDialog(){
        progressDialog.hide();
    }

    private void openPDFFile(String pdfUrl, String pdfFileName) {
        if(!Common.checkIfLocalFile(pdfUrl)) {
            // Remote files are downloaded first, under the name with ".pdf" removed, for example
            // "notes.pdf" becomes "notes"; a name without ".pdf" is kept whole. The viewer opens
            // the path the download returns.
            ResourceManager.getSharedInstance().fetchPdfFileUrl(pdfUrl, pdfFileName.split("\\.pdf")[0], new ResourceManager.ResourceManagerFileDownloadListener() {
                @Override
                public void onCompletion(String filePath) {
                    loadPDFInExternalApp(filePath);
                }
            });
        }
        else {
            loadPDFInExternalApp(pdfUrl);
        }
    }

    private void loadPDFInExternalApp(String path){
        Uri pdfUrl = null;

        // A content URI is used as is, while a plain file path is wrapped through the FileProvider
        // so another app can read it.
        if(path.startsWith("content://")){
            pdfUrl = Uri.parse(path);
        }
        else {
            File file = new File(path);
            pdfUrl = FileProvider.getUriForFile(getApplicationContext(), "com.talsadex.alignessentials.provider", file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUrl, "application/pdf");
        // setFlags replaces all flags, so it must come before addFlags; reversing them would drop
        // the read grant the viewer needs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick a viewer, and a device with none falls into the catch and
        // shows a toast.
        Intent chooser = Intent.createChooser(intent, "Open File");
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No PDF Viewer Application Found.",Toast.LENGTH_SHORT).show();
        }
    }

    // Result code 34 from the edit screen means the resource is out of date and must be refetched
    ActivityResultLauncher<Intent> editResourceActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On success the edit screen may return a different id; without result data the
                // old id is kept. In both cases the resource is reloaded and redrawn.
                if (result.getResultCode() == RESULT_OK) {
                    if(result.getData() != null){
                        resourceMaterialId = result.getData().getStringExtra("resource_id");
                    }

                    resourceMaterial = ResourceManager.getSharedInstance().getResourceMaterialFromDatabaseById(resourceMaterialId);
                    setData();

                } else if(result.getResultCode() == 34){
                    resourceOutOfDate();
                }

                // Whatever result code the edit screen returned, including 34, is passed on to the
                // screen that opened this one.
                setResult(result.getResultCode());
            });
}
