/*
 * Lets the user crop a picked image into a square profile photo and saves it as a file. The image
 * arrives in the intent bundle either as a URI, decoded with ImageDecoder above API 28 and with
 * MediaStore otherwise, or as a bitmap under "data". After the clipping frame's first layout, the
 * bitmap is scaled to fit that frame and shown in a CustomImageView under a CropView overlay. Done
 * snapshots the image view, crops a square around the frame centre no wider than the screen,
 * scales it to 150x150 and writes a JPEG into the app's files directory. The file's absolute path
 * is returned under CROPED_IMAGE_INTENT_KEY.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsadex.therapist.R;
import com.talsadex.therapist.ui.customview.CropView;
import com.talsadex.therapist.ui.customview.CustomImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileImageActivity extends AppCompatActivity {

	private FrameLayout imageClippingView;
	private CustomImageView mCustomImageView;
	/**
	 * Screen width in pixels; the crop square's side never exceeds it.
	 */
	private int cropRectangleSize;
	private CropView cropView;
	/**
	 * Stays null when decoding fails or no bitmap is supplied; then no image view is created and
	 * Done does nothing.
	 */
	Bitmap originalPic;
	private Bitmap usableBitmap;
	private float aspectRatio;
	int usableBitmapWidth;
	int usableBitmapHeight;
	int frameLayoutWidth;
	int frameLayoutHeight;
	/**
	 * Centre of the clipping frame, set on first layout; used for both the overlay and the crop
	 * rectangle.
	 */
	Point centre;

	public static String IMAGE_BUNDLE_INTENT_KEY = "ImageBundle";
	public static String CROPED_IMAGE_INTENT_KEY = "CropedImage";
	public static String IMAGE_URI_INTENT_KEY = "ImageUri";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_image);

		cropRectangleSize = getScreenWidth();
		imageClippingView = findViewById(R.id.activity_edit_pic_main_frameLayout_clip);

		LinearLayout buttonLayout = findViewById(R.id.activity_edit_profile_layout_buttons);

		Button buttonCancel =  buttonLayout.findViewById(R.id.activity_edit_profile_button_cancel);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button buttonDone =  buttonLayout.findViewById(R.id.activity_edit_profile_button_done);

		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Null before the first layout or when no picture could be loaded.
				if (mCustomImageView == null) {
					return;
				}
				// The drawing cache is the view as currently displayed, so it includes the user's
				// move and scale.
				mCustomImageView.buildDrawingCache();
				Bitmap bm = mCustomImageView.getDrawingCache();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray()) ;
				// The round trip through an in-memory JPEG at quality 100 yields a new bitmap
				// decoded from the snapshot.
				Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
				// With a screen width of 1080, a 1080x1500 snapshot and centre (540,750): cropSize
				// is 1080, cropLeft is max(0, min(0, 0)) = 0, and cropTop is max(0, min(210, 420))
				// = 210.
				int cropSize = Math.min(cropRectangleSize, Math.min(originalBitmap.getWidth(), originalBitmap.getHeight()));
				// The min and max clamps keep the square inside the bitmap even when the centre
				// lies near an edge.
				int cropLeft = Math.max(0, Math.min(centre.x - (cropSize/2), originalBitmap.getWidth() - cropSize));
				int cropTop = Math.max(0, Math.min(centre.y - (cropSize/2), originalBitmap.getHeight() - cropSize));
				Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, cropLeft, cropTop, cropSize, cropSize);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, 150, 150, false);

				File finalFile = writeDataToNewFile(scaledBitmap);
				// A write failure ends the screen as cancelled rather than returning a path.
				if (finalFile == null) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}

				// Return the saved file path to the caller
				Intent returnIntent = new Intent();
				returnIntent.putExtra(CROPED_IMAGE_INTENT_KEY, finalFile.getAbsolutePath());
				setResult(RESULT_OK, returnIntent);
				finish();

			}
		});

		getUriForImage();
		calculateRectangleBounds();

	}

	private int getScreenWidth() {

		return  getResources().getDisplayMetrics().widthPixels;
	}

	private void getUriForImage() {

		// The caller must supply a bundle under IMAGE_BUNDLE_INTENT_KEY, or this throws
		// NullPointerException.
		Bundle imageBundle = getIntent().getExtras().getBundle(IMAGE_BUNDLE_INTENT_KEY);
		Uri imageURI = imageBundle.getParcelable(IMAGE_URI_INTENT_KEY);

		if (imageURI != null) {

			if (Build.VERSION.SDK_INT > 28) {
				ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), imageURI);
				try {
					originalPic = ImageDecoder.decodeBitmap(source);
					// Copies the decoded image into a mutable ARGB_8888 bitmap.
					originalPic = originalPic.copy(Bitmap.Config.ARGB_8888, true);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("Exception raised : ", e.toString());
				}
			} else {
				try {
					originalPic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageURI);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("Exception raised : ", e.toString());
				}
			}
		} else {
			// Without a URI, the bundle is expected to carry a Bitmap under "data".
			originalPic = (Bitmap) imageBundle.get("data");
		}

	}

	private void calculateRectangleBounds() {

		ViewTreeObserver observer = imageClippingView.getViewTreeObserver();
		// The frame has no size until it is laid out, so sizing waits for the first global layout.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				frameLayoutWidth = imageClippingView.getWidth();
				frameLayoutHeight = imageClippingView.getHeight();
				centre = new Point(frameLayoutWidth / 2, frameLayoutHeight / 2);

				calculateAspectRatio();
				ViewTreeObserver obs = imageClippingView.getViewTreeObserver();
				if (Build.VERSION.SDK_INT < 16) {
					obs.removeGlobalOnLayoutListener(this);
				} else {
					// Removed after the first call, so the image view is built only once.
					obs.removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	private void calculateAspectRatio() {

		if (originalPic != null){

			// A 4000x3000 picture in a 1080x1500 frame gives a ratio of 1.333, so the width
			// becomes 1080 and the height 1080/1.333 = 810. Pictures that are square or taller
			// fill the frame height instead.
			aspectRatio = ((float)originalPic.getWidth()) / ((float)originalPic.getHeight());

			if (aspectRatio > 1) {

				usableBitmapWidth = frameLayoutWidth;
				usableBitmapHeight = (int) ((float) usableBitmapWidth / aspectRatio);

			} else {

				usableBitmapHeight = frameLayoutHeight;
				usableBitmapWidth = (int) ((float) usableBitmapHeight * aspectRatio) ;
			}

			usableBitmap = scaleBitmap(originalPic, usableBitmapWidth, usableBitmapHeight);
			addCustomImageView();
		}

	}

	private Bitmap scaleBitmap(Bitmap btm, float width, float height){

		if (btm == null)
			return null;

		int oldWidth = btm.getWidth();
		int oldHeight = btm.getHeight();

		// Scale factors map the old size to the target size, for example 1080/4000 = 0.27, and
		// createBitmap applies them with filtering.
		float scaleWidth = width / oldWidth;
		float scaleHeight = height / oldHeight;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap scaledBitmap = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(), matrix, true);
		return scaledBitmap;
	}


	private void addCustomImageView() {

		// Clears any earlier children; the image is added first, so the crop overlay and the hint
		// text draw above it.
		imageClippingView.removeAllViews();



		mCustomImageView = new CustomImageView(this, centre, frameLayoutWidth, frameLayoutHeight);
		mCustomImageView.setImageBitmap(usableBitmap);
		mCustomImageView.setScaleType(ImageView.ScaleType.MATRIX);

		cropView = new CropView(this);
		cropView.initCropView(centre, cropRectangleSize);

		imageClippingView.addView(mCustomImageView);
		imageClippingView.addView(cropView);

		final TextView textView = new TextView(this);
		textView.setText("Move or Scale");

		textView.setPadding(0, 20, 0, 0);
		textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		imageClippingView.addView(textView);

	}

	private File writeDataToNewFile(Bitmap bitmap) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");

		Date now = new Date();

		// The name is timestamped to the second, so two saves within the same second write to the
		// same file.
		String fileName = "IHH_profile" + formatter.format(now) + ".jpg";
		File file = new File(getFilesDir(), fileName);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		FileOutputStream outStream = null;

		try {

			outStream = new FileOutputStream(file);
			outStream.write(byteArray);
			outStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Null tells the Done handler that nothing usable was written.
			return null;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		// The file is returned only if writing succeeded.
		return file;

	}

}
