/*
 * Shows the profile held by ProfileManager in a list and handles the actions the list raises:
 * saving details, changing the password and replacing the profile picture. Profile data lives in
 * the ProfileManager shared instance. The activity reads the person from it, asks it to reload,
 * save or change the password, and refreshes the list adapter when each callback returns. A new
 * picture passes from a permission check to a chooser dialog, then through the camera or gallery
 * launcher into UCrop. It comes back through onActivityResult, which decodes the cropped file and
 * hands the bitmap to ProfileManager as the pending image.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ProfileManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.ui.adapters.ProfileDetailsListAdapter;
import com.talsadex.therapist.ui.fragment.ResetPasswordDialogFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.FileContentProvider;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfileActivity extends BaseActivity {

    public static final int REQUEST_CROP_IMAGE = 3;
    private static final int REQUEST_IMAGE_CAPTURE_CAMERA = 1;
    private static final int REQUEST_IMAGE_FROM_GALLERY = 2;
    /**
     * Must match the case in onRequestPermissionsResult, which opens the image chooser once the
     * camera permissions are granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    public static final String DEBUG_TAG = "UserProfileActivity";

    private ProfileDetailsListAdapter profileDetailsListAdapter;
    private ListView profileDetailsListView;
    /**
     * Holds this activity, set in onCreate, for the dialogs and toasts raised from listeners and
     * callbacks.
     */
    private Context context;
    /**
     * Local copy of the ProfileManager person. It is passed to the adapter at setup and replaced
     * after each reload.
     */
    private Person personObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The person is read before setupViews because the adapter is built with it. The list
        // first shows whatever ProfileManager already holds, then reloadProfileData refreshes it
        // when its callback runs.
        personObject = ProfileManager.getSharedInstance().getPerson();
        setupViews();

        // Reload profile data
        reloadProfileData(false);

        // A caller can set the boolean extra set_profile_image to start the picture flow at once.
        // It goes through the same delegate method as a tap in the list, so the permission check
        // still applies.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
            boolean shouldShowImageChooserOptionDialog = getIntent().getBooleanExtra("set_profile_image", false);
            if (shouldShowImageChooserOptionDialog) {
                profileDetailsListAdapterDelegate.updateProfileImage();
            }
        }

    }

    private void setupViews() {
        profileDetailsListView = (ListView) findViewById(R.id.activity_profile_listview_details);
        profileDetailsListAdapter = new ProfileDetailsListAdapter(this, personObject, profileDetailsListAdapterDelegate);
        profileDetailsListView.setAdapter(profileDetailsListAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the pending picture in ProfileManager whenever this screen pauses, which includes
        // while the camera, gallery or crop screen is in front. onActivityResult sets it again
        // after a successful crop.
        ProfileManager.getSharedInstance().resetUpdatedProfileImage();
    }

    /**
     * Reloads through ProfileManager and, on completion, re-reads the person even when an error is
     * reported. The adapter is updated only if that person is non-null. The progress dialog is
     * shown and hidden only when the flag is true, so onCreate passes false for a silent refresh.
     */
    public void reloadProfileData(final boolean shouldShowProgressDialog) {
        if (shouldShowProgressDialog) {
            Common.showProgressDialog(context, getResources().getString(R.string.profile_message_saving_details));
        }

        ProfileManager.getSharedInstance().reloadProfileData(new ProfileManager.ProfileManagerListener() {
            @Override
            public void onCompletion(AppError err) {
                if (shouldShowProgressDialog) {
                    Common.hideProgressDialog();
                }

                personObject = ProfileManager.getSharedInstance().getPerson();
                if (personObject != null) {
                    profileDetailsListAdapter.setPersonObject(personObject);
                    profileDetailsListAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // UCrop started from cropProfileImage returns here with UCrop.REQUEST_CROP. On success the
        // output is the file Uri built by editProfileImage, so its path can be decoded directly.
        // The bitmap becomes ProfileManager's pending image, and the list redraws to show it.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // EDITED SUCESSFULLY
            if (data != null) {
                Uri imageUri = UCrop.getOutput(data);
                if (imageUri != null) {

                    String imagePath = imageUri.getPath();

                    Bitmap createdBimap = BitmapFactory.decodeFile(imagePath);
                    ProfileManager.getSharedInstance().setUpdatedProfileImage(createdBimap);
                    profileDetailsListAdapter.notifyDataSetChanged();
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            Log.e(DEBUG_TAG, "Profile image crop failed.", cropError);
            Toast.makeText(context, "Unable to crop the image.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a non-cancelable chooser, so back presses and outside taps do not close it and only
     * Cancel, Take photo or Choose photo dismiss it. Each launch button starts its activity first
     * and then dismisses the dialog.
     */
    private void showImageOptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        // The no-title feature has to be requested before content is added to the window, which is
        // why it comes before setContentView below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final int layoutId = R.layout.dialog_choose_image;
        final View dialogLayout = layoutInflater.inflate(layoutId, null, false);

        Button cancelLayoutButton = dialogLayout.findViewById(R.id.dialog_choose_image_button_cancel);
        cancelLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button takePhotoLayoutButton = dialogLayout.findViewById(R.id.dialog_choose_image_button_take_photo);
        takePhotoLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Asks the camera app to write its full image to the Uri exposed by
                // FileContentProvider. The capture launcher then looks for the result in the
                // returned data or in a file under getFilesDir.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileContentProvider.CONTENT_URI);
                imageCaptureActivityResultLauncher.launch(takePictureIntent);
                dialog.dismiss();
            }
        });

        Button choosePhotoLayoutButton = dialogLayout.findViewById(R.id.dialog_choose_image_button_choose_photo);
        choosePhotoLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                imageGalleryActivityResultLauncher.launch(intent);
                dialog.dismiss();
            }

        });

        dialog.setContentView(dialogLayout);
        dialog.show();

    }

    /**
     * Profile details list callbacks
     */

    ProfileDetailsListAdapter.ProfileDetailsListAdapterDelegate profileDetailsListAdapterDelegate = new ProfileDetailsListAdapter.ProfileDetailsListAdapterDelegate() {
        // Shows a progress dialog while ProfileManager uploads its current profile data, and hides
        // it before checking the result. A null error, or code 0 or 204, counts as success and is
        // only logged. Any other code shows a toast.
        @Override
        public void saveProfile() {
            Common.showProgressDialog(context, getResources().getString(R.string.profile_message_saving_details));
            ProfileManager.getSharedInstance().updateProfileData(new ProfileManager.ProfileManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    Common.hideProgressDialog();
                    if (error == null || error.getErrorCode() == 0 || error.getErrorCode() == 204) {
                        Log.d(DEBUG_TAG, "User profile updated.");
                    } else {
                        Toast.makeText(context, "Unable to save the profile.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Opens the password dialog and gives it resetPasswordDelegate, which performs the change
        // when the dialog submits.
        @Override
        public void resetPassword() {
            ResetPasswordDialogFragment resetPasswordDialogFragment = new ResetPasswordDialogFragment();
            resetPasswordDialogFragment.resetPasswordDelegate = resetPasswordDelegate;
            resetPasswordDialogFragment.show(getSupportFragmentManager(), "ResetPasswordDialogFragment");
        }

        // checkPermissions requests whatever is missing. If everything is already granted the
        // chooser opens at once. Otherwise it opens later from onRequestPermissionsResult, once
        // all grants succeed.
        @Override
        public void updateProfileImage() {
            RuntimePermissionManager.getInstance().checkPermissions(UserProfileActivity.this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(UserProfileActivity.this, Constants.CAMERA_PERMISSIONS)) {
                showImageOptionDialog();
            }
        }
    };
    /**
     * Receives the passwords submitted in the dialog. Codes 0 and 204 show a success toast, 400
     * shows the failed-change alert, and the unauthorised code shows the incorrect-password alert.
     * Any other code produces no message. Dismissal of the dialog needs no handling here.
     */
    ResetPasswordDialogFragment.ResetPasswordDelegate resetPasswordDelegate = new ResetPasswordDialogFragment.ResetPasswordDelegate() {
        @Override
        public void changePasswordScreenDismissed() {

        }

        @Override
        public void resetPassword(String oldPassword, String newPassword) {
            ProfileManager.getSharedInstance().updatePassword(oldPassword, newPassword, new ProfileManager.ProfileManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    Context context = UserProfileActivity.this;
                    if (error.getErrorCode() == 0 || error.getErrorCode() == 204) {
                        Toast.makeText(context, context.getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                    } else if (error.getErrorCode() == 400) {
                        Common.createAlertDialog(context,
                                getString(R.string.title_password_failed),
                                getString(R.string.message_password_failed),
                                "Ok",
                                null, null, null,
                                null, null).show();
                    } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST) {
                        Common.createAlertDialog(context,
                                getString(R.string.title_password_incorrct),
                                getString(R.string.message_password_incorrct),
                                "Ok",
                                null, null, null,
                                null, null).show();
                    }
                }
            });

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Code for starting activity for image capture intent
     */

    ActivityResultLauncher<Intent> imageCaptureActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Launchers are created as field initializers so registration happens before the
                // activity starts, which registerForActivityResult requires. A returned data Uri
                // is cropped directly. Otherwise the image is read from newImage.png in
                // getFilesDir, and nothing happens if that file is absent or the result is not
                // RESULT_OK.
                int resultCode = result.getResultCode();

                if (resultCode == RESULT_OK) {
                    // There are no request codes
                    if (result.getData() != null && result.getData().getData() != null) {
                        editProfileImage(result.getData().getData());
                    }else {
                        File captureFile = new File(getFilesDir(), "newImage.png"); // TODO: Review file name
                        if (!captureFile.exists()) {
                            return ;
                        }
                        editProfileImage(Uri.fromFile(new File(captureFile.getAbsolutePath())));
                    }
                }

            });

    /**
     * Code for starting activity for image from gallery
     */

    ActivityResultLauncher<Intent> imageGalleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Pickers may return a Uri or only a Bundle. When the Uri is missing, the extras
                // go to the Bundle overload, which expects a bitmap under data.
                int resultCode = result.getResultCode();

                if (resultCode == RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    if (data != null) {
                        Uri imageUri = data.getData();
                        if (imageUri == null) {
                            editProfileImage(data.getExtras());
                        } else {
                            editProfileImage(imageUri);
                        }
                    }
                }

            });

    /**
     * Code for starting activity for crop image
     */

    ActivityResultLauncher<Intent> cropImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Expects the cropped file path under
                // EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY. It decodes that file and
                // stores it as the pending image, the same way the UCrop branch of
                // onActivityResult does.
                int resultCode = result.getResultCode();

                if (resultCode == RESULT_OK) {
                    if (result.getData() != null) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = result.getData().getExtras();
                            if (extras != null) {
                                String imagePath = extras.getString(EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY);
                                Bitmap createdBimap = BitmapFactory.decodeFile(imagePath);
                                ProfileManager.getSharedInstance().setUpdatedProfileImage(createdBimap);
                                profileDetailsListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            });

    /**
     * Builds the crop destination in getFilesDir as IHH_profile, a yyyyMMdd-HHmmss stamp and .jpg,
     * so names differ between crops started in different seconds.
     */
    private void editProfileImage(Uri sourceUri) {

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        String imageFileName = "IHH_profile" + timeStamp;
        imageFileName = imageFileName + ".jpg";

        Uri destinationUri = Uri.fromFile(new File(getFilesDir(), imageFileName));

        cropProfileImage(sourceUri, destinationUri);

    }

    /**
     * The 1:1 ratio and 150 by 150 maximum make the stored picture a square of at most 150 pixels
     * a side. For example, a 1200 by 800 photo allows at most an 800-pixel square crop, which is
     * scaled to 150 by 150. Starting UCrop with this activity sends the result to
     * onActivityResult, not to a launcher.
     */
    public void cropProfileImage(Uri sourceUri, Uri destinationUri) {

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.app_title_bar_color));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.app_title_bar_color));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.colorWhite));


        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(150, 150)
                .withOptions(options)
                .start(UserProfileActivity.this);
    }

    /**
     * Handles pickers that return only a bitmap in the data extra. The bitmap is turned into a Uri
     * with getImageUri and then cropped like any other source.
     */
    private void editProfileImage(Bundle extras) {
        Bitmap imageBitmap = (Bitmap) extras.get("data");

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        String imageFileName = "IHH_profile" + timeStamp;
        imageFileName = imageFileName + ".jpg";

        Uri destinationUri = Uri.fromFile(new File(getFilesDir(), imageFileName));

        cropProfileImage(getImageUri(this, imageBitmap), destinationUri);

    }

    /**
     * Inserts the bitmap into the shared MediaStore image collection with the title Title and
     * parses the returned string into a Uri, because UCrop takes a source Uri rather than a
     * bitmap.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled here, and the chooser opens only when every
        // requested permission was granted. Other codes go to the superclass.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    Log.d(DEBUG_TAG, "ALL PERMISSIONS GRANTED");
                    showImageOptionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
