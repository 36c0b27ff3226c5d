/*
 * Lists the .mp4 files in a fixed folder on external storage as a row of thumbnails and plays the
 * one the user picks. onCreateView reads the output name from the arguments, builds the views,
 * sorts the files newest first, and starts one background task per file. Each task grabs an early
 * frame, scales it, and adds a clickable ImageView on the UI thread. The files array is shared by
 * the loader, the thumbnail clicks and onResume, which selects and plays the newest file. "Use"
 * copies the selected file to external storage plus the targetDirectory argument, named from
 * videoTag, adds a .nomedia marker there and returns the copy's URI.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.ui.activity.VideoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 *This fragment shows the list of recent videos
 */

public class VideoCarouselFragment extends Fragment implements View.OnClickListener {


    private MediaController mediaController;
    private VideoView videoView;
    private Button useVideoButton;
    private TextView retakeVideo;
    private LinearLayout videoThumbnailLinearLayout;

    /**
     * Sorted newest first; thumbnail click handlers and onResume index into it by position.
     */
    private File[] files;
    /**
     * Appended directly to the external storage root path, so it starts with a separator.
     */
    private static final String TARGET_DIRECTORY = "/IHH/Therapist/Media/wizard_files/video";
    /**
     * Null until a video is selected; while it is null, the use button ignores taps.
     */
    private String selectedVideoPath;
    /**
     * Replaced by a new retriever in each extraction and released in that extraction's finally
     * block.
     */
    private MediaMetadataRetriever retriever;
    public static final String VIDEO_KEY = "video";
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";
    private String videoTag; //tag for name of video
    /**
     * Name of the empty marker file that addNoMediaFile creates in the destination folder.
     */
    private String NOMEDIA = ".nomedia";

    public static Fragment newInstance(String videoName, String targetDirectory) {
        Fragment fragment = new VideoCarouselFragment();
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_KEY, videoName);
        bundle.putString(TARGET_DIRECTORY_KEY, targetDirectory);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_carousel, container, false);
        // Stored for onClick, which names the copied file after it.
        videoTag = getArguments().getString(VIDEO_KEY);
        setupViews(view);
        loadRecentVideos();
        return view;
    }

    private void setupViews(View rootView) {
        videoView = rootView.findViewById(R.id.video_carousel_video_view);
        useVideoButton = rootView.findViewById(R.id.video_carousel_button_use);
        useVideoButton.setOnClickListener(this);
        retakeVideo = rootView.findViewById(R.id.video_carousel_retake);
        retakeVideo.setOnClickListener(this);

        SpannableString textContent = new SpannableString(retakeVideo.getText());
        textContent.setSpan(new UnderlineSpan(), 0, textContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(textContent);
        videoThumbnailLinearLayout = rootView.findViewById(R.id.video_carousel_linear_layout);
    }

    private void initializeVideoView(String videoPath) {

        // The media controller is attached only after the player reports a video size; each size
        // change creates a new MediaController.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
                        mediaController = new MediaController(getActivity());
                        videoView.setMediaController(mediaController);
                        mediaController.setAnchorView(videoView);
                    }
                });
            }
        });

        Uri uri = Uri.parse(videoPath);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();

    }


    private void loadRecentVideos() {

        // Creates the folder when it is missing; listFiles can still return null, which is checked
        // below.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + TARGET_DIRECTORY);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Requires a dot after the first character, so "a.mp4" passes and ".mp4" fails;
                // the match is case-sensitive, so "A.MP4" is rejected.
                if ((name.lastIndexOf('.') > 0)) {
                    // get last index for '.' char
                    int lastIndex = name.lastIndexOf('.');

                    // get extension
                    String str = name.substring(lastIndex);

                    // match path name extension
                    if (str.equals(".mp4")) {
                        return true;
                    }
                }
                return false;
            }
        };
        files = folder.listFiles(filenameFilter);

        if (files != null) {
            // newest videos first
            Arrays.sort(files, new Comparator() {
                // Orders by descending modification time; for times 2000 and 1000 it returns -1,
                // which puts the newer file first.
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            for (int i = 0; i < files.length; i++) {
                // Passes the sorted index so the thumbnail can map back to files[i]. Thumbnails
                // are appended as tasks finish, so their on-screen order follows completion order.
                new ExtractStillAtTimeIntervalTask().execute(files[i].getAbsolutePath(), i);
            }
        }
    }


    private void extractStillAtTimeInterval(String videoPath, final int position) {

        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Takes the sync frame nearest to time 0. If no frame is returned, createScaledBitmap
            // throws and the RuntimeException branch catches it, so that file gets no thumbnail.
            final Bitmap image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Scales to 80x80 without filtering, ignoring the video's aspect ratio.
            final Bitmap finalImage = Bitmap.createScaledBitmap(image, 80, 80, false);
            // Runs on a background task, so the view is added through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    addImageView(finalImage, position);
                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Exceptions from release are swallowed so that cleanup never propagates an error.
                retriever.release();
            } catch (Exception ex) {
            }
        }

    }

    private void addImageView(Bitmap thumbnail, final int position) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(thumbnail);

        // Converts 60 dp and 5 dp to pixels; at density 2.0 that gives 120 px and 10 px, and
        // adding 0.5 before the int cast rounds to the nearest pixel.
        float width = getResources().getDisplayMetrics().density * 60;
        float imageWidth = width;
        float marginWidth = getResources().getDisplayMetrics().density * 5;
        int imageView_width = (int) (imageWidth + 0.5f);
        int margin_width = (int) (marginWidth + 0.5f);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageView_width, imageView_width));
        // The 5 dp is applied as padding inside the square, not as a margin between thumbnails.
        imageView.setPadding(margin_width, margin_width, margin_width, margin_width);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedVideoPath = files[position].getAbsolutePath();
                initializeVideoView(files[position].getAbsolutePath());
            }
        });

        videoThumbnailLinearLayout.addView(imageView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_carousel_button_use) {
            if (selectedVideoPath == null) {
                return;
            }
            // Concatenated with no separator before the folder argument, so that argument must
            // start with "/"; for example, root "/sdcard", "/videos" and tag "clip" give
            // "/sdcard/videos/clip.mp4".
            String targetPath = Environment.getExternalStorageDirectory() + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + videoTag + ".mp4";
            // Creating the marker also creates the destination folder, which must exist before the
            // copy runs.
            addNoMediaFile(Environment.getExternalStorageDirectory().getPath() + getArguments().getString(TARGET_DIRECTORY_KEY));
            try {
                copy(new File(selectedVideoPath), new File(targetPath));
            } catch (IOException e) {
                // Only logged; the URI below is returned only when the copy completed.
                e.printStackTrace();
                return;
            }
            ((VideoActivity) getActivity()).returnVideoUri(Uri.parse(targetPath), false, false);
        }

        // A separate if rather than else-if; only one branch can match a given id.
        if (id == R.id.video_carousel_retake) {
            ((VideoActivity) getActivity()).onCancel(v);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, overwriting dst. The nested finally blocks
     * close both streams even when a read or write fails.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Takes a path and an index as untyped parameters, both cast in doInBackground; it returns
     * nothing, so all UI work happens in extractStillAtTimeInterval.
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            extractStillAtTimeInterval((String) objects[0], (Integer) objects[1]);
            return null;
        }
    }


    /**
     * Leaves an existing marker untouched; any failure is only printed.
     */
    private void addNoMediaFile(String path) {

        try {
            File noMedia = new File(path + File.separator + NOMEDIA);
            if (!noMedia.exists()) {
                noMedia.getParentFile().mkdirs();
                noMedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Selects and plays the newest file whenever the fragment resumes, replacing any earlier
        // selection.
        if (files != null && files.length > 0) {
            selectedVideoPath = files[0].getAbsolutePath();
            initializeVideoView(files[0].getAbsolutePath());
        }
    }
}
