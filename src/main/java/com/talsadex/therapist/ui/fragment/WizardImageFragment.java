/*
 * Runs the still-image step of an exercise-creation wizard. It collects up to four images, shows
 * them in a grid that ends in "Add Image" placeholder tiles, and reports every add, removal and
 * final list to createExerciseDelegate. imageUrls and imageNames are the two lists shared with
 * ImageGridAdapter: one entry per image path, and one tile name per image plus a trailing
 * placeholder while there are fewer than four. New images come in through sendActivityResult and
 * updateGrid. Stored stills come back through setData, onActivityCreated or onNavigate, each of
 * which goes through showExistingData. Grid touches feed a gesture detector: a tap opens capture
 * or the viewer, and a long press turns on drag-to-reorder, which onTouch carries out.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.view.GestureDetectorCompat;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.CancelWebServiceManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserAppSettingsManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.ui.activity.TipsActivity;
import com.talsadex.therapist.ui.activity.ViewImageActivity;
import com.talsadex.therapist.ui.activity.WizardActivity;
import com.talsadex.therapist.ui.adapters.ImageGridAdapter;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.DataMapper;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.utility.WizardValidationUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class WizardImageFragment extends BaseExerciseFragment implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    private Button next;
    private ImageView stillImage;

    //Adding images
    private ImageGridAdapter imageGridAdapter;

    /**
     * When true, mapper uses a server URL for any still without a local file, and setVideoPaths
     * falls back to server URLs. It is set by setData, onActivityCreated and onNavigate.
     */
    private boolean inEditMode;

    private static final int REQUEST_IMAGE_URI = 100;
    /**
     * Passed to the permission check and matched again in onRequestPermissionsResult, so both uses
     * must keep the same value.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    /**
     * Marker file name that addNoMediaFile appends directly to the header thumbnail folder path.
     */
    private String NOMEDIA = ".nomedia";
    private GridView gridView;

    //Reorder
    private float initialX;
    private float initialY;
    /**
     * dx and dy are the finger's offset inside the dragged tile at ACTION_DOWN, so a move places
     * the tile at finger minus offset and it does not jump. initialX and initialY keep the tile's
     * start position so it can be put back on drop.
     */
    private float dx;
    private float dy;
    /**
     * Grid position under the finger at ACTION_DOWN, or -1 when pointToPosition found no item. A
     * value of -1 blocks both moving and reordering.
     */
    private int moveFromPosition = -1;

    private GestureDetectorCompat mDetector;
    private TextView textStill,textHipaa, stillInfo, textStillsTitle;
    /**
     * Both lists are the same instances given to ImageGridAdapter, so they are only changed in
     * place (clear, add, remove) and each change is followed by notifyDataSetChanged.
     */
    private List<String> imageUrls = new ArrayList<>();
    private List<String> imageNames = new ArrayList<>();
    /**
     * Set by onLongPress and cleared when the finger lifts or the gesture is cancelled. Only while
     * it is set do moves drag a tile and a lift reorder the list.
     */
    private boolean flagReOrderEnabled = false;

    /**
     * Passed to the still-capture activity. Filled by setVideoPaths from the exercise, so they can
     * be empty strings or null.
     */
    private String overviewVideoFilePath = "";
    private String exerciseVideoFilePath = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before fonts and spans are set, because those steps use the view fields.
        View view = inflater.inflate(R.layout.wizard_still, container, false);
        setUpViews(view);
        setFonts();
        createSpansForTextView();
        // The stills tip is shown once. showTipsScreen stores the flag as soon as the tip activity
        // starts, so leaving the tip by any route does not bring it back.
        if (!UsageDataManager.getSharedInstance().isWizardAddStillsTipShown()) {
            showTipsScreen();
        }
        return view;
    }

    private void showTipsScreen() {
        Intent intent = new Intent(getActivity(), TipsActivity.class);
        intent.putExtra("tipType", 7);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setWizardAddStillsTipShown(true);
    }


    @Override
    public void setData(String[] data) {
        //show existing data in editable
        if (data != null && data.length > 0) {
            // Only non-empty data switches to edit mode. Null or empty data leaves the current
            // grid and mode as they are.
            inEditMode = true;
            showExistingData(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Works only for the "activityImage" wizard type. With no stored stills it shows the
        // single large add view, keeps one placeholder name and launches capture at once.
        if (isSelectedActivityImage()) {
            inEditMode = createExerciseDelegate.isInEditMode();
            String[] stills = createExerciseDelegate.getExerciseObject().getStills();
            if (stills != null && stills.length > 0) {
                showExistingData(stills);
            }
            else {
                imageNames.clear();
                imageNames.add("Add Image 1");
                toggleGridVisibility(false);
                openCameraOrStillCaptureScreen();
            }
        }
    }

    private boolean isSelectedActivityImage() {
        String wizardType = createExerciseDelegate.getSelectedWizardType();
        return wizardType != null && wizardType.contentEquals("activityImage");
    }

    public interface DeleteClickListener {
        void onDeleteClicked(int index);
    }

    /**
     * Turns stored still names into loadable paths. For still "abc" the local path is
     * <filesDir>//IHH/Therapist/Media/wizard_files/image/abc.jpg. In edit mode that path is used
     * when Common.checkIfLocalFile accepts it, otherwise the server URL. Outside edit mode the
     * local path is always used.
     */
    private final DataMapper<String[], List<String>> mapper = new DataMapper<String[], List<String>>() {
        @Override
        protected List<String> map(String[] data) {
            List<String> images = new ArrayList<>();
            for (String still : data) {
                if (inEditMode) {
                    if (Common.checkIfLocalFile(generateLocalStillUri(still))) {
                        images.add(generateLocalStillUri(still));
                    }
                    else {
                        images.add(generateMediaUri(still));
                    }
                }
                else {
                    images.add(generateLocalStillUri(still));
                }
            }
            return images;
        }
    };

    private void showExistingData(String[] data) {
        // Replaces the list contents rather than the lists, because the adapter holds them.
        // imageUrls must be filled before defaultImageNames runs, since the tile count comes from
        // it; two mapped stills give three names.
        List<String> mapped = Common.map(data, mapper);
        imageUrls.clear();
        imageNames.clear();
        imageUrls.addAll(mapped);
        //Add index postion Images
        imageNames.addAll(defaultImageNames());
        toggleGridVisibility(true);
        setVideoPaths();
        imageGridAdapter.notifyDataSetChanged();
        toggleNextButton();
    }

    @Override
    public void onNavigate(boolean isForward) {
        // Going forward sets edit mode and going back clears it, which changes how mapper and
        // setVideoPaths resolve paths. Without stored stills the grid is left as it is.
        inEditMode = isForward;
        String[] data = createExerciseDelegate.getExerciseObject().getStills();
        if (data != null && data.length > 0){
            showExistingData(data);
        }
    }

    /**
     * Used to generate default index position images
     */
    private Collection<? extends String> defaultImageNames() {
        List<String> imageName = new ArrayList<>();
        // One tile per image plus a placeholder, capped at four. So 0 images give 1 tile, 2 give
        // 3, 3 give 4, and 4 or more give 4 with no placeholder.
        int count = imageUrls.size() < 4 ? imageUrls.size() + 1 : 4;
        for (int i = 0; i < count; i++) {
            imageName.add("Add Image");
        }
        return imageName;
    }

    private String generateMediaUri(String still) {
        return ThumbnailUrlGenerator.generateMediaUrlForPicasso(Common.getFullBaseUrl(), createExerciseDelegate.getExerciseObject().getExerciseId(), still);
    }

    private String generateLocalStillUri(String still) {
        return getActivity().getFilesDir().toString() + "//IHH/Therapist/Media/wizard_files/image/" + still+".jpg";
    }

    private void setUpViews(View view) {
        next = (Button) view.findViewById(R.id.wizard_still_button_next);
        stillImage = (ImageView) view.findViewById(R.id.wizard_still_image_stillimage);
        next.setOnClickListener(this);
        stillImage.setOnClickListener(this);
        textStill = (TextView) view.findViewById(R.id.wizard_still_text);
        textHipaa = (TextView) view.findViewById(R.id.wizard_still_text_hipaa);
        stillInfo = (TextView) view.findViewById(R.id.wizard_still_info);
        textStillsTitle = (TextView) view.findViewById(R.id.wizard_stills_title);
        gridView = view.findViewById(R.id.gridView);
        imageGridAdapter = new ImageGridAdapter(getActivity(), imageUrls, imageNames);
        // The pending upload or download for the url is cancelled first, while the index still
        // points at it. If the list has four images there is no placeholder, so only the url is
        // removed and the fourth name becomes the placeholder: 4/4 becomes 3/4. Otherwise both
        // entries go: 3/4 becomes 2/3.
        imageGridAdapter.setDeleteClickListener(new DeleteClickListener() {
            @Override
            public void onDeleteClicked(int index) {
                String url = null;
                CancelWebServiceManager.getInstance().cancelWebServiceCall(imageUrls.get(index));
                if (imageUrls.size() == 4) {
                    url = imageUrls.remove(index);
                    imageGridAdapter.notifyDataSetChanged();
                } else {
                    url = imageUrls.remove(index);
                    imageNames.remove(index);
                    imageGridAdapter.notifyDataSetChanged();
                }
                // Removing the last image returns to the large add view and empties the names, the
                // same state onActivityCreated sets up before a first capture.
                if (imageUrls.size() == 0) {
                    toggleGridVisibility(false);
                    imageNames.clear();
                }
                // The delegate gets the new list, the removed url and its index before the file
                // itself is deleted.
                createExerciseDelegate.onStillRemoved(imageUrls.toArray(new String[imageUrls.size()]), url, index);
                Common.deleteMediaFile(getActivity(), url);
                toggleNextButton();
            }
        });
        gridView.setAdapter(imageGridAdapter);
        // Every grid touch goes to onTouch, which forwards it to mDetector with this fragment as
        // listener. Taps and long presses reach the callbacks below.
        gridView.setOnTouchListener(this);
        mDetector = new GestureDetectorCompat(getActivity(), this);

        if(createExerciseDelegate.isActivity()){
            textHipaa.setVisibility(View.GONE);
            textStillsTitle.setText(R.string.label_stills);
        }else {
            textStillsTitle.setText(getResources().getString(R.string.wizard_stills_title, "Activity"));
            textHipaa.setVisibility(View.VISIBLE);
        }
    }

    private void setFonts() {
        Fonts.getSharedFontsManager().setFont(getActivity(), textStill, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), textHipaa, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), stillInfo, 1);
        Fonts.getSharedFontsManager().setFont(getActivity(), next, 1);
    }

    private void createSpansForTextView() {
        SpannableString spannable;
        String temp;
        if(createExerciseDelegate.isActivity()){
            spannable = new SpannableString(getResources().getString(R.string.image_information_activity));
            temp = getResources().getString(R.string.image_information_activity);
        }else {
            spannable = new SpannableString(getResources().getString(R.string.image_information));
            temp = getResources().getString(R.string.image_information);
        }
        // Colours "HIPAA" (5 characters) and the text from the first "no" to just before "can".
        // Both resource strings must contain these words in that order: indexOf gives -1 for a
        // missing word, and setSpan rejects a negative or reversed range.
        int indexHipaa = temp.indexOf("HIPAA");
        int indexNo = temp.indexOf("no");
        int indexCan = temp.indexOf("can");
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hipaa_orange_color)), indexHipaa, indexHipaa + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hipaa_orange_color)),indexNo , indexCan - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textHipaa.setText(spannable);
    }


    public static WizardImageFragment newInstance(String title) {
        WizardImageFragment fragment = new WizardImageFragment();
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wizard_still_button_next:
                gotoNextScreen();
                break;
            case R.id.wizard_still_image_stillimage:
                // Tapping the large image resets the names to a single placeholder before capture,
                // matching the empty-grid state.
                imageNames.clear();
                imageNames.add("Add Image 1");
                openCameraOrStillCaptureScreen();
                break;
        }
    }

    private void gotoNextScreen() {
        // Regular exercises enable page indicator 3; activities and quick exercises enable 4. The
        // indicator is set before the stills are handed to the delegate.
        if(!createExerciseDelegate.isActivity() && !createExerciseDelegate.isQuickExercise()) {
            createExerciseDelegate.enablePageIndicator(true, 3, true);
        } else {
            createExerciseDelegate.enablePageIndicator(true, 4, true);
        }
        createExerciseDelegate.onStillsCaptured(imageUrls.toArray(new String[imageUrls.size()]));
    }

    /**
     * Called by the host with the capture result; any non-OK result, such as a cancel, is ignored.
     * The returned Uri's string is later opened with new File, so it has to be a plain file path.
     */
    public void sendActivityResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = result.getData().getData();
        Log.d("Image Uri", uri.toString());
        updateGrid(uri.toString());

        // After 200 ms on this thread's looper, the wizard moves on by itself only if it is the
        // activityImage type, the exercise is private and the fast private wizard setting is on.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isSelectedActivityImage() && isPrivateEnabled() && isFastprivateWizardEnabled() ) {
                    gotoNextScreen();
                }
            }
        }, 200);
    }

    boolean isPrivateEnabled() {
        return createExerciseDelegate.getExerciseObject().isPrivateFlag();
    }

    boolean isFastprivateWizardEnabled() {
        return UserAppSettingsManager.getSharedInstance().fastPrivateWizardEnabled();
    }

    private void updateGrid(String uri) {
        toggleGridVisibility(true);
        //Update grid
        imageUrls.add(uri);
        // The first image added to an exercise with no thumbnail is copied to
        // header_thumbnail/<random UUID>.jpg and set as the header thumbnail. Because path already
        // ends in "/", adding File.separator gives a double slash. An IOException is only logged,
        // so the header stays unset.
        if (imageUrls.size() == 1 && (createExerciseDelegate.getExerciseObject().getThumbnail() == null || createExerciseDelegate.getExerciseObject().getThumbnail().isEmpty())) {
            try {
                String path = getActivity().getFilesDir().toString() + "/IHH/Therapist/Media/wizard_files/header_thumbnail/";
                File file = new File(path);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Log.d("Target", "Target creation failed: ");
                    }
                }
                addNoMediaFile(path);
                String newFolder = generateUUID();
                path = path + File.separator + newFolder + ".jpg";
                copy(new File(uri), new File(path));
                ((WizardActivity) getActivity()).setHeaderThumbnail(Uri.parse(path));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Images 1 to 3 each add a new placeholder. The fourth image takes over the existing
        // placeholder instead: 3 urls and 4 names become 4 and 4.
        if (imageUrls.size() <= 3) {
            imageNames.add("Add Image");
        }
        // The delegate gets the full list first; the button state and grid are then refreshed from
        // the same imageUrls.
        createExerciseDelegate.onStillAdded(imageUrls.toArray(new String[imageUrls.size()]));
        scaleStillImage(uri);
        toggleNextButton();
        imageGridAdapter.notifyDataSetChanged();
    }

    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Try-with-resources closes both streams even
     * when a read or write fails.
     */
    private void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {

                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Creates an empty .nomedia file in the folder, creating the parents first if needed. filePath
     * must end with a separator, because the name is appended directly. Any exception is logged
     * and ignored.
     */
    private void addNoMediaFile(String filePath) {
        try {
            File nomedia = new File(filePath + NOMEDIA);
            if (!nomedia.exists()) {
                nomedia.getParentFile().mkdirs();
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a Picasso load of the file into a Target that ignores the bitmap and only logs the
     * failure and prepare callbacks.
     */
    private void scaleStillImage(String uri) {
        File file = new File(uri);
        Picasso.with(getActivity()).load(file).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e("BITMAP", "onBitmapFailed frag: ");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e("BITMAP", "onPrepareLoad frag: ");
            }
        });
    }

    /**
     * When valid, the button and page indicator 3 are enabled only on the change from disabled.
     * When invalid, both are disabled every time. The save button state is refreshed in both
     * cases.
     */
    private void toggleNextButton() {
        if (WizardValidationUtil.isStillsFragmentValid(imageUrls)) {
            if (!next.isEnabled()) {
                next.setEnabled(true);
                createExerciseDelegate.enablePageIndicator(true, 3, false);
            }
        } else {
            next.setEnabled(false);
            createExerciseDelegate.enablePageIndicator(false, 3, false);
        }
        createExerciseDelegate.toggleSaveButtonState();
    }

    /**
     * Switches between the grid and the large add view. The info text depends on which view shows
     * and, when the grid is hidden, on whether this is an activity.
     */
    private void toggleGridVisibility(boolean show) {
        if (show) {
            gridView.setVisibility(View.VISIBLE);
            stillImage.setVisibility(View.GONE);
            textStill.setVisibility(View.GONE);
            textHipaa.setVisibility(View.GONE);
            stillInfo.setText(getResources().getString(R.string.exercise_still_info));
        } else {
            gridView.setVisibility(View.GONE);
            stillImage.setVisibility(View.VISIBLE);
            textStill.setVisibility(View.VISIBLE);
            textHipaa.setVisibility(View.VISIBLE);
            if(createExerciseDelegate.isActivity()){
                stillInfo.setText(getResources().getString(R.string.activity_still_atleast_one_still));
            }else {
                stillInfo.setText(getResources().getString(R.string.exercise_still_atleast_one_still));
            }
        }
    }

    //Image Re-Ordering
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event first so taps and long presses are caught. Returning true
        // consumes all touches, so the GridView's own touch handling never runs.
        mDetector.onTouchEvent(event);
        int x = (int) event.getX();
        int y = (int) event.getY();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Get the GridView item position that is on the initial rising x,y position/coordinates
                int position = gridView.pointToPosition(x, y);
                Log.d("ItemToBeMoved", position + "");
                moveFromPosition = position;
                // The offset is recorded only if the tile is on screen. Otherwise dx, dy and the
                // start position keep their values from the last drag.
                View viewFrom = getGridViewChildAt(moveFromPosition);
                if (viewFrom != null) {
                    initialX = viewFrom.getX();
                    initialY = viewFrom.getY();
                    dx = x - initialX;
                    dy = y - initialY;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The tile is put back at its start position and the list is reordered instead;
                // the adapter redraw then shows the new order.
                if (flagReOrderEnabled) {
                    View viewDrop = getGridViewChildAt(moveFromPosition);
                    if (viewDrop != null) {
                        viewDrop.setX(initialX);
                        viewDrop.setY(initialY);
                    }
                    int moveToPosition = gridView.pointToPosition(x, y);
                    Log.d("MoveToPosition", moveToPosition + "");
                    move(moveFromPosition, moveToPosition);
                    flagReOrderEnabled = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (flagReOrderEnabled && moveFromPosition != -1) {
                    View view1 = getGridViewChildAt(moveFromPosition);
                    if (view1 != null) {
                        view1.setX(x - dx);
                        view1.setY(y - dy);

                    }
                }
                break;

            default:
                break;
        }
        return true;

    }


    /**
     * Removes the url and reinserts it at the target, so [A,B,C] moved from 0 to 2 becomes
     * [B,C,A]. A target past the last image, such as the placeholder tile, is ignored. Names need
     * no change because every tile name is "Add Image".
     */
    private void move(int from, int to) {
        if (from != -1 && to != -1 && from != to) {
            if (imageUrls.size() < to + 1 || from > imageUrls.size() - 1)
                return;
            String url = imageUrls.get(from);
            imageUrls.remove(url);
            imageUrls.add(to, url);
            imageGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * GridView has child views only for its visible items. The adapter position is shifted by the
     * first visible position: first visible 4 and position 6 give child 2. Positions outside the
     * visible range give null.
     */
    private View getGridViewChildAt(int position) {
        View view = null;
        int FirstListItemPosition = gridView.getFirstVisiblePosition();
        int lastListItemPosition = FirstListItemPosition + gridView.getChildCount() - 1;

        if (position < FirstListItemPosition || position > lastListItemPosition)
            view = null;
        else {
            int childIndex = position - FirstListItemPosition;
            view = gridView.getChildAt(childIndex);

        }
        return view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Converts the tap point to a grid position; taps on empty space give -1 and are ignored.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int position = gridView.pointToPosition(x, y);
        if (position >= 0) {
            addNewImage(position);
        }
        return false;
    }

    private void addNewImage(int position) {
        // A tap on the last tile while a placeholder exists opens capture; any other tile opens
        // the image viewer. With 2 urls and 3 names, index 2 captures and index 1 shows an image.
        if ((imageUrls.size() < imageNames.size()) && (position == imageNames.size() - 1)) {

            openCameraOrStillCaptureScreen();

        } else {
            //open large image
            displayImage(position);

        }
    }

    private void openCameraOrStillCaptureScreen() {
        // Image activities use the in-app camera behind a permission check; other types open still
        // capture with the video paths.
        if(createExerciseDelegate.isImageActivity()){
            openCameraModule();
        } else {
            openStillImageCaptureActivity();
        }
    }

    private void openCameraModule() {
        // If the camera permissions are already granted, capture opens at once. Otherwise it waits
        // for onRequestPermissionsResult with CAMERA_PERMISSION_REQUEST_CODE.
        RuntimePermissionManager.getInstance().checkPermissions(getActivity(), WizardImageFragment.this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(getActivity(), Constants.CAMERA_PERMISSIONS)) {
            showImageCaptureScreen();
        }
    }

    private void showImageCaptureScreen() {
        // Only a WizardActivity host can open the camera; any other host does nothing.
        if(getActivity() instanceof WizardActivity){
            ((WizardActivity)getActivity()).openCameraActivity();
        }
    }

    private void openStillImageCaptureActivity() {
        if(getActivity() instanceof WizardActivity){
            ((WizardActivity)getActivity()).openStillImageCaptureActivity(overviewVideoFilePath, exerciseVideoFilePath);
        }
    }

    /**
     * Opens the viewer for the image path at this position. It is only reached for positions that
     * hold an image.
     */
    private void displayImage(int position) {
        Intent intent = new Intent(getActivity(), ViewImageActivity.class);
        intent.putExtra("image", imageUrls.get(position));
        startActivity(intent);
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Turns on reordering for the rest of this gesture; onTouch clears it again on lift or
        // cancel.
        if (!flagReOrderEnabled) {
            flagReOrderEnabled = true;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * In edit mode each video path uses the local path if it is non-empty, then a server URL built
     * from BASE_MEDIA_URL, and otherwise "". Outside edit mode the local paths are copied as they
     * are and may be null.
     */
    private void setVideoPaths() {
        Exercise exercise = createExerciseDelegate.getExerciseObject();
        if (inEditMode) {
            if (exercise.getOverviewVideoLocalPath() != null && !exercise.getOverviewVideoLocalPath().contentEquals("")) {
                overviewVideoFilePath = exercise.getOverviewVideoLocalPath();
            } else if (exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().isEmpty()) {
                overviewVideoFilePath = ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exercise.getExerciseId(), exercise.getOverviewVideo());
            } else {
                overviewVideoFilePath = "";
            }

            if (exercise.getExerciseVideoLocalPath() != null && !exercise.getExerciseVideoLocalPath().contentEquals("")) {
                exerciseVideoFilePath = exercise.getExerciseVideoLocalPath();
            } else if (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().isEmpty()) {
                exerciseVideoFilePath = ThumbnailUrlGenerator.generateMediaUrl(Constants.BASE_MEDIA_URL, exercise.getExerciseId(), exercise.getExerciseVideo());
            } else {
                exerciseVideoFilePath = "";
            }
        } else {
            overviewVideoFilePath = exercise.getOverviewVideoLocalPath();
            exerciseVideoFilePath = exercise.getExerciseVideoLocalPath();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paths are read again on every resume, so changes made to the exercise while another
        // screen was open reach the capture activity.
        setVideoPaths();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the camera request code is handled here; any other code goes to the superclass.
        switch (requestCode){
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showImageCaptureScreen();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }
}
