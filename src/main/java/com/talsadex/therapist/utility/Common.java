/*
 * Collects static helpers used across the app: dialog builders, dp and pixel conversion, date
 * formatting for message headers and timestamps, file and MediaStore cleanup, stream and file
 * copying, shaping of media URLs, keyboard control and an image loader that sends the session id
 * with each request. The only shared mutable state is the static progressDialog, so
 * showProgressDialog must run before hideProgressDialog or updateProgressDialog. Media URLs go
 * through getRedirectQueryParamUrl, which appends a redirect flag, and extractStillNameFromUrl,
 * which cuts off that flag or a sessionId query to recover the file name. deleteMediaFile removes
 * a file from disk and then its MediaStore row.
 */
package com.talsadex.therapist.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talsadex.therapist.manager.UserSessionManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Common {

	private Common() {
	}
	/**
	 * 7 * 1024 * 1024 is 7,340,032 bytes.
	 */
	private static final int MAX_SIZE = 7 * 1024 * 1024; // 7M

	/**
	 * One dialog shared by every caller. It is rebuilt when showProgressDialog is called with a
	 * different context than its owner activity and reused otherwise.
	 */
	private static ProgressDialog progressDialog;
	@SuppressWarnings("unchecked")
	public static <T> T[] concatArrays(T[] first, T[]... rest) {
		// Sums every length first so the result is allocated once. For first of length 2 and rest
		// of lengths 3 and 1, the total is 6 and the copies start at offsets 2 and 5.
		int totalLength = first.length;
		for (T[] array : rest) {
			totalLength += array.length;
		}
		// Arrays.copyOf keeps the runtime component type of first, so elements of rest must be
		// storable in that type or System.arraycopy throws ArrayStoreException.
		T[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	public static Object createObjectForClass(Class c) {
		if (c == null) {
			return null;
		}
		Object object = null;
		try {

			// Needs an accessible no-argument constructor; any failure is printed and leaves
			// object null, so callers get null both for a null class and for a failed
			// instantiation.
			object = Class.forName(c.getName()).newInstance();

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public static AlertDialog createAlertDialog(Context context, String title,
			String message, String button1Title,
			OnClickListener button1ClickListener, String button2Title,
			OnClickListener button2ClickListener, String button3Title,
			OnClickListener button3ClickListener) {

		// Each button is added only when its title is non-null: button 1 is positive, 2 negative,
		// 3 neutral. The dialog is created but not shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (button1Title != null) {
			builder.setPositiveButton(button1Title, button1ClickListener);
		}
		if (button2Title != null) {
			builder.setNegativeButton(button2Title, button2ClickListener);
		}
		if (button3Title != null) {
			builder.setNeutralButton(button3Title, button3ClickListener);
		}
		AlertDialog dialog = builder.create();
		return dialog;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so at 480 dpi the factor is 3 and 10 dp gives 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at 240 dpi, 30 px gives 20 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static String getDateInHeaderFormat(Date date) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());

		Calendar msgDate = Calendar.getInstance();
		msgDate.setTime(date);

		// get calendar signifying today's day, i.e. today's 0 hour
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(new Date());
		// Clears hour, minute and second to make the threshold for "today"; anything later than it
		// is shown as a time only.
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = null;
		if (sdf == null)
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());
		// if date is today display time
		if (msgDate.getTimeInMillis() > todayCal.getTimeInMillis()) {
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());

		} else if ((currentDate.getTimeInMillis() - msgDate.getTimeInMillis()) < SEVEN_DAYS_MILLISEC) {
			// if within past week display day
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_DAY,
					Locale.getDefault());
		} else {
			// if before past week, display date
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_DATE,
					Locale.getDefault());
		}
		String formattedDate = sdf.format(date);

		return formattedDate;
	}

	/**
	 * Uses the same three ranges as getDateInHeaderFormat but always adds the time: a weekday plus
	 * time within the past week, and "dd-MMM-yyyy hh:mm a" for older dates.
	 */
	public static String getDateHeaderForMessage(Date date) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());

		Calendar msgDate = Calendar.getInstance();
		msgDate.setTime(date);

		// get calendar signifying today's day, i.e. today's 0 hour
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(new Date());
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = null;
		if (sdf == null)
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());
		// if date is today display time
		if (msgDate.getTimeInMillis() > todayCal.getTimeInMillis()) {
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());

		} else if ((currentDate.getTimeInMillis() - msgDate.getTimeInMillis()) < SEVEN_DAYS_MILLISEC) {
			// if within past week display day
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_DAY +" "+MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());
		} else {
			// if before past week, display date
			sdf = new SimpleDateFormat(MESSAGES_HEADER_DATE_FORMAT_DATE_DISPLAY + " "+ MESSAGES_HEADER_DATE_FORMAT_TIME,
					Locale.getDefault());
		}
		String formattedDate = sdf.format(date);

		return formattedDate;
	}

	public static String formatTimeStamp(long timestamp) {
		Date date = new Date(timestamp);

		// The day count comes from DateUtil.daysBetween; only the values 0 and 1 get the today or
		// yesterday prefix before the time, and every other value prints the full date and time.
		int days = DateUtil.daysBetween(timestamp, new Date().getTime());
		if (days == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					DateUtil.MESSAGE_TIME_FORMAT_SAME_DAY, Locale.getDefault());
			return DateUtil.TIME_FORMAT_TODAY + " " + sdf.format(date);
		} else if (days == 1) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					DateUtil.MESSAGE_TIME_FORMAT_SAME_DAY, Locale.getDefault());
			return DateUtil.TIME_FORMAT_YESTERDAY + " " + sdf.format(date);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(
					DateUtil.MESSAGES_HEADER_DATE_FORMAT_DATE_DISPLAY + " "
							+ DateUtil.MESSAGE_TIME_FORMAT_SAME_DAY,
					Locale.getDefault());
			return sdf.format(date);
		}
	}

	public static void hideProgressDialog() {
		// Precondition: showProgressDialog must have run at least once, or progressDialog is still
		// null here.
		progressDialog.cancel();
	}

	public static void updateProgressDialog(String message) {
		// Changes the text of the dialog that is currently shared; the same precondition as
		// hideProgressDialog applies.
		progressDialog.setMessage(message);
	}

	public static void showProgressDialog(Context context,String message) {
		// Defaults to a dialog the user cannot cancel.
		showProgressDialog(context,message,false);
	}
	public static void showProgressDialog(Context context,String message,boolean dismissable) {

		// The dialog is rebuilt whenever its owner is not this context. A context that is not an
		// Activity never becomes the owner, so such callers get a new dialog on every call.
		if (progressDialog == null || progressDialog.getOwnerActivity() != context) {
			progressDialog = new ProgressDialog(context);
			if (context instanceof Activity)
				progressDialog.setOwnerActivity((Activity) context);
		}

		progressDialog.setMessage(message);
		// With dismissable false, back presses and outside taps do not close the dialog; only
		// hideProgressDialog does.
		progressDialog.setCancelable(dismissable);
		progressDialog.show();
	}
	
	public static String getDownloadPath(int type)
	{
		String path = "/IHH/Therapist/";
		// The four listed media types map to "/IHH/Therapist/Media/", and any other type keeps
		// "/IHH/Therapist/". The path is relative, so callers must prefix a storage root.
		switch (type) {
		case Constants.MEDIA_TYPE_IMAGE:
			path = "/IHH/Therapist/" + "Media/";
			break;
		case Constants.MEDIA_TYPE_VIDEO:
			path = "/IHH/Therapist/" + "Media/";
			break;
		case Constants.MEDIA_TYPE_AUDIO_MP3:
			path = "/IHH/Therapist/" + "Media/";	
			break;
		case Constants.MEDIA_TYPE_PDF:
			path = "/IHH/Therapist/" + "Media/";
			break;
		}
		return path;
	}

	private static final String MESSAGES_HEADER_DATE_FORMAT_DATE = "MMM/dd/yyyy";
	private static final String MESSAGES_HEADER_DATE_FORMAT_DATE_DISPLAY = "dd-MMM-yyyy";
	private static final String MESSAGES_HEADER_DATE_FORMAT_DAY = "cccc";
	private static final String MESSAGES_HEADER_DATE_FORMAT_TIME = "hh:mm a";
	/**
	 * 604,800,000 ms, which still fits in an int before the cast.
	 */
	private static final long SEVEN_DAYS_MILLISEC = (long) (7 * 24 * 60 * 60 * 1000);
	private static final long ONE_DAY_MILLISEC = (long) (1 * 24 * 60 * 60 * 1000);
	private static final String MEASURES_DATE_FORMAT = "yyyy-MM-dd";
	public static final long ONE_HOUR_MILLISEC = (long) (60 * 60 * 1000);
	/**
	 * 2,592,000 seconds, sent as the Cache-Control max-stale value in getImageLoader.
	 */
	private static final int MAX_STALE = 60 * 60 * 24 * 30; // tolerate 30 days
															// stale

	
	 public static int getDaysSinceDate(Date date){
		 Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(new Date());

			Calendar msgDate = Calendar.getInstance();
			msgDate.setTime(date);
			// Integer division truncates, so 47 hours ago gives 1 and 23 hours ago gives 0.
			return (int) ((currentDate.getTimeInMillis() - msgDate.getTimeInMillis())/ONE_DAY_MILLISEC);
	 }
	 private static final String DATE_FORMAT_DATE_MONTH = "M/d";
	 public static String getDateInDayMonthFormat(Date date)
		{
			// "M/d" has no padding, so the 5th of March gives "3/5".
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DATE_MONTH, Locale.getDefault());

			String formattedDate = sdf.format(date);
			return formattedDate;
		}

	public static String createStringFromArray(String[] inputArray) {
		StringBuilder outStringBuilder = new StringBuilder();
		// Joins with bare commas, so {"a","b"} gives "a,b"; an empty array gives "".
		for (int i = 0; i < inputArray.length; i++) {
			outStringBuilder.append(inputArray[i]);
			if (i != inputArray.length - 1) {
				outStringBuilder.append(",");
			}
		}
		return outStringBuilder.toString();
	}
	
	private static void deleteFileFromMediaStore(ContentResolver resolver, File file) {
	    String canonicalPath;
	    try {
	        // Canonical form first, because MediaStore may have stored the path with symbolic
	        // links resolved.
	        canonicalPath = file.getCanonicalPath();
	    } catch (IOException e) {
	        canonicalPath = file.getAbsolutePath();
	    }
	    final Uri uri = MediaStore.Files.getContentUri("external");
	    final int result = resolver.delete(uri,
	            MediaStore.MediaColumns.DATA + "=?", new String[] { canonicalPath });
	    // Retries with the absolute path only when no row matched and that path differs from the
	    // canonical one, which avoids a second identical delete.
	    if (result == 0) {
	        final String absolutePath = file.getAbsolutePath();
	        if (!absolutePath.equals(canonicalPath)) {
	            resolver.delete(uri,
	                    MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
	        }
	    }
	}
	
	public static boolean checkIfLocalFile(String fsImagePath)
	{
		File f = new File(fsImagePath);
		// A directory at the path also counts as present.
		if(f.exists())
		{
			return true;
		}
		return false;
		
	}
	
	public static String extractStillName(String fsImagePath)
	{
		// For "/a/b/photo.jpg" this yields "photo"; without a slash or a dot it returns null.
		int index1 = fsImagePath.lastIndexOf('/');
		int index2 = fsImagePath.lastIndexOf('.');
		if(index1 != -1 && index2 != -1 )
		{
			return fsImagePath.substring(index1+1,index2);
		}
		return null;	
	}

	public static String extractStillNameFromUrl(String fsImageUrl) {
		// Adds 6, the length of "media/", to start just past that segment.
		// "…/media/abc.jpg?sessionId=1" gives "abc.jpg", and so does the "?redirect" form that
		// getRedirectQueryParamUrl builds.
		int index1 = fsImageUrl.indexOf("media/");
		if (fsImageUrl.contains("?sessionId")) {
			int index2 = fsImageUrl.indexOf("?sessionId");
			return fsImageUrl.substring(index1 + 6, index2);
		} else if (fsImageUrl.contains("?redirect")) {
			int index2 = fsImageUrl.indexOf("?redirect");
			return fsImageUrl.substring(index1 + 6, index2);
		}
		return fsImageUrl.substring(index1 + 6);

	}
	
	public static void deleteMediaFile(final Context context,String filePath)
	{
		if(Common.checkIfLocalFile(filePath))
		{
			File f = new File(filePath);
			// The file is deleted before its MediaStore row; the row lookup only uses the path, so
			// it still works after the file is gone.
			f.delete();
			deleteFileFromMediaStore(context.getContentResolver(), f);
		}
		
	}

	public static <U, V> V map(U input, DataMapper<U, V> mapper) {
		// Common sits in the same package as DataMapper, so it can call the protected map method
		// for callers elsewhere.
		return mapper.map(input);
	}
	
	public static String getFullBaseUrl()
	{
		String baseUrl = Constants.getBaseUrl();
		// Adds a separating "/" only when the base does not already contain "com/", so the suffix
		// never gets a doubled or missing slash in either of those two cases.
		String baseURL = baseUrl + (baseUrl.contains("com/")?"":"/")+Constants.getAPISuffix();
		return baseURL;
	}
	
	/**
	 * Loads the provided URL in the system browser.
	 * 
	 * @param context
	 *            The context.
	 * @param url
	 *            The URL to be loaded.
	 */
	public static void loadURLInBrowser(Context context, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		// open URL in browser
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		context.startActivity(intent);

	}
	
	 public static boolean isConnectedToInternet(Context context)
	 {
		 ConnectivityManager cm = (ConnectivityManager) context
		            .getSystemService(Context.CONNECTIVITY_SERVICE);

		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // A connection that is still being set up also counts as connected, and no active
		    // network gives false.
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		      return true;
		    }
		    return false;
	 }
	 
	 public static int convertDpToPixels(Context context, int dp) {
			// Get the screen's density scale
			final float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
			// Convert the dps to pixels, based on density scale
			return (int) (dp * scale);
		}
	 
	 public static void saveImageToDisk(File filePath, Bitmap image) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				// JPEG at quality 100; failures are printed and not rethrown, so callers cannot
				// tell whether the write worked.
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						// The stream is flushed and closed in finally, so it is released even
						// after a failed compress.
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public static void CopyStream(InputStream is, OutputStream os) {
			final int buffer_size = 1024;
			try {
				byte[] bytes = new byte[buffer_size];
				for (;;) {
					// Reads up to 1 KB at a time until -1. Errors end the copy silently, and
					// neither stream is closed here.
					int count = is.read(bytes, 0, buffer_size);
					if (count == -1)
						break;
					os.write(bytes, 0, count);
				}
			} catch (Exception ex) {
			}
		}
		
		/**
		 * Hides the Keyboard.
		 * 
		 * @param activity
		 *            The activity.
		 */
		public static void hideKeyboard(Activity activity) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view;
			if ((view = activity.getCurrentFocus()) == null) {
				// When nothing has focus, a new unattached view stands in so
				// hideSoftInputFromWindow still gets a view to ask for its token.
				view = new View(activity);
			}
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		public static void hideKeyboardFrom(Context context, View view) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The given view's window token selects the window whose keyboard is hidden.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		/*
		 * This method will be used for testing purpose to open db file in sqlite
		 * browser
		 * 
		 * 
		 * After calling the method the copied file therapistV2.sqlite can be
		 * pulled from external storage with the adb tool.
		 */
		public static void copyDatabaseToSDCard(Context context) {
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				File data = Environment.getDataDirectory();
				// Reads the database from a fixed path under the app's data directory and writes
				// it to the external storage root.
				String dbPath = "/data/data/" + context.getPackageName()
						+ "/databases/ihhtherapistV2.sqlite";
				File currentDB = new File(dbPath);
				File backupDB = new File(sdCard, "therapistV2.sqlite");

				// Does nothing when the database file does not exist.
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();

					FileChannel dst = null;
					try {
						dst = new FileOutputStream(backupDB).getChannel();
						dst.transferFrom(src, 0, src.size());
					} finally {
						// The source channel is closed even if the output file cannot be opened.
						src.close();
						if (dst != null) {
							dst.close();
						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public static Picasso getImageLoader(Context context)
		{
			// Builds a new Picasso instance on each call, each with its own memory cache.
			Picasso.Builder builder = new Picasso.Builder(context);
			builder.memoryCache(new LruCache(context));
			builder.downloader(new UrlConnectionDownloader(context){@Override
				protected HttpURLConnection openConnection(Uri uri) throws IOException {
			HttpURLConnection connection = super.openConnection(uri);
			// Every image request carries the current session id as its Authorization header.
			connection.setRequestProperty("Authorization",UserSessionManager.getSharedUserSessionManager().getSessionId());
			  // Lets cached responses up to 30 days old be served in place of a network fetch.
			  connection.setUseCaches(true);
					  connection.setRequestProperty("Cache-Control",
					   "max-stale=" + MAX_STALE);
			return connection;
				}});
			return builder.build();
		}
		
		/**
	     * Check if email id is valid or not
	     */
	    public static boolean isEmailIdValid(String email) {

	        // Null and empty strings are rejected before the pattern runs.
	        if (TextUtils.isEmpty(email)) {
	            return false;
	        }

	        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	    }
	    
	    public static Bitmap scaleImageToSize(int _width,int _height,Bitmap image)
	    {
	    	// The output always has exactly the requested size; the image is fitted inside it with
	    	// its aspect ratio kept.
	    	Bitmap _bmp = Bitmap.createBitmap(_width, _height,
					Bitmap.Config.ARGB_8888);
			Canvas _canvas = new Canvas(_bmp);

			float scale_factor = 1f;

			float scale_factor_x = (float) _width / image.getWidth();
			float scale_factor_y = (float) _height / image.getHeight();
			
			// The smaller factor wins so the whole image fits. For a 200x100 target and a 400x400
			// image, x is 0.5 and y is 0.25, so 0.25 is used.
			if (scale_factor_x <= scale_factor_y) {
				scale_factor = scale_factor_x;
			} else {
				scale_factor = scale_factor_y;
			}

			float scaled_width = (float) image.getWidth() * scale_factor;
			float scaled_height = (float) image.getHeight() * scale_factor;
			
			// Centres the scaled image: in that example it is 100x100, so the x offset is
			// (200-100)/2 = 50 and the y offset is 0.
			int dstWidth = (int) ((_width - scaled_width) / 2);
			
			int dstHeight = (int) ((_height - scaled_height) / 2);

			Rect _srcRect = new Rect(0, 0, (int) scaled_width,
					(int) scaled_height);
			Matrix m = new Matrix();
			m.postScale(scale_factor, scale_factor);
			// bm1 is already at the scaled size, so the source rectangle covers it whole and the
			// drawing does not scale again.
			Bitmap bm1 = Bitmap.createBitmap(image,0, 0, image.getWidth(), image.getHeight(), m, true);
			
			Rect dstRect = new Rect(dstWidth, dstHeight, dstWidth + bm1.getWidth(),
					dstHeight + bm1.getHeight());

			// Areas outside the centred image stay transparent.
			_canvas.drawColor(Color.TRANSPARENT);
			_canvas.drawBitmap(bm1, _srcRect, dstRect, null);

			return _bmp;
	    }

	    public static String getRedirectQueryParamUrl(String originalURL)
	    {
	    	// A null URL gives "" instead of throwing.
	    	if(originalURL==null)
	    	{
	    		
	    		return "";
	    	}
	    	
	    	// A URL that already has the sessionId query gets "&redirect=true"; any other gets
	    	// "?redirect=true", the form extractStillNameFromUrl cuts off.
	    	if(originalURL.contains("?sessionId")){
	    	return originalURL+"&redirect=true";
	    	}
	    	else
	    	{
	    		return originalURL+"?redirect=true";
	    	}
	    }
	    
	    
	    /**
	     * Closes both streams whether the copy finishes or an exception is thrown.
	     */
	    public static void copy(File src, File dst) throws IOException {
	        InputStream in = new FileInputStream(src);
	        OutputStream out;
	        try {
	            out = new FileOutputStream(dst);
	        } catch (IOException e) {
	            // If the output cannot be opened, the input opened above is closed before the
	            // exception is rethrown.
	            in.close();
	            throw e;
	        }
	        // From here copy(InputStream, OutputStream) owns both streams and closes them.
	        copy(in, out);
	    }
	    
	    /**
	     * Unlike CopyStream, this closes the caller's streams whether the copy finishes or an
	     * exception is thrown.
	     */
	    public static void copy(InputStream in, OutputStream out) throws IOException {
	        try {
	            byte[] buf = new byte[1024];
	            int len;
	            // Stops when read returns 0 or less, not only at -1.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            in.close();
	            out.close();
	        }
	    }
	    
		public static String getFileNameFromUri(Context context,Uri imageUri){
			
	        //check uri scheme to pick how the name is read
	        String imageName = "";
	        // Only the "content" and "file" schemes are handled; any other scheme returns "".
	        if(imageUri.getScheme().contentEquals("content")){
	            //content://    
	            Cursor cursor = null;
	            try {
	                cursor = context.getContentResolver().query(imageUri, null, null, null, null);
	                // An empty or null cursor leaves the name as "".
	                if (cursor != null && cursor.moveToFirst()) {
	                	
	                    // DISPLAY_NAME is the name shown by the content provider, which can differ
	                    // from the last segment of the URI.
	                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	                    imageName = cursor.getString(displayName);
	                }
	            } finally {
	               if (cursor != null) {
	                   cursor.close();
	               }
	            }
	        }else if(imageUri.getScheme().contentEquals("file")){
	            //file:///
	            File file = new File(imageUri.toString());
	            imageName = file.getName();
	        }

	        return imageName;
	    }
	    
	    public static  boolean deleteDirectory(File path) {
	        if( path.exists() ) {
	          File[] files = path.listFiles();
	          // listFiles gives null for a plain file or an unreadable directory; then the method
	          // returns true without deleting anything.
	          if (files == null) {
	              return true;
	          }
	          for(int i=0; i<files.length; i++) {
	             if(files[i].isDirectory()) {
	               // Recurses so each subdirectory is emptied before its own delete. Results for
	               // children are ignored, and only the final delete of path decides the return
	               // value.
	               deleteDirectory(files[i]);
	             }
	             else {
	               files[i].delete();
	             }
	          }
	        }
	        return( path.delete() );
	      }
	    
	    public static  boolean renameFile(File fileFrom,File fileTo) {
	       // Returns false when the rename fails, for example across file systems.
	       return fileFrom.renameTo(fileTo);
	    }
	    
	    public static Date getDate(String date) {
	        SimpleDateFormat sdf = new SimpleDateFormat(MEASURES_DATE_FORMAT);
	        Date parsed = null;
	        try {
	            // Expects "yyyy-MM-dd"; text that does not parse is printed and gives null.
	            parsed = sdf.parse(date);
	        } catch(ParseException e) {
	            e.printStackTrace();
	        }
	        return parsed;
	    }
	    
	    public static String getCurrentDate() {
	    	Date currentDate = new Date();
	    	// Same pattern as MEASURES_DATE_FORMAT, so getDate can read the result back.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    	String dateText = sdf.format(currentDate);
	    	return dateText;
	    }
	    
	    public static String getStringDate(Date date) {
	    	SimpleDateFormat sdf = new SimpleDateFormat(MEASURES_DATE_FORMAT);
	    	return sdf.format(date);
	    }

	public static boolean isValidHex(String hex) {

		try {
			// parseColor signals a bad string only by throwing IllegalArgumentException, which
			// becomes false here.
			Color.parseColor(hex);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Shows the soft keyboard
	 * @param context
	 */
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// toggleSoftInput shows the keyboard when it is hidden but hides it when it is already
			// shown.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public static AlertDialog customAlertDialog(Context context, String title,
												String message, String button1Title,
												OnClickListener button1ClickListener, String button2Title,
												OnClickListener button2ClickListener, String button3Title,
												OnClickListener button3ClickListener, Boolean isCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Unlike createAlertDialog, the caller decides whether the dialog can be cancelled.
		builder.setCancelable(isCancelable);
		if (title != null) {
			builder.setTitle(title);
		}
		if (Build.VERSION.SDK_INT >= 24) {
			// The message is read as HTML, so newlines are first turned into <br /> to keep line
			// breaks; API 24 and up need the explicit mode flag.
			builder.setMessage(Html.fromHtml(message.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
		} else {
			builder.setMessage(Html.fromHtml(message.replace("\n", "<br />")));
		}
		if (button1Title != null) {
			builder.setPositiveButton(button1Title, button1ClickListener);
		}
		if (button2Title != null) {
			builder.setNegativeButton(button2Title, button2ClickListener);
		}
		if (button3Title != null) {
			builder.setNeutralButton(button3Title, button3ClickListener);
		}
		AlertDialog dialog = builder.create();

		return dialog;
	}

	/**
	 * Media types 1 to 4 map to video, audio, audio and PDF extensions. Any other type gives "".
	 */
	public static String getFileExtension(int mediaType) {
		String fileExtension = "";
		switch (mediaType) {
			case Constants.MEDIA_TYPE_VIDEO:
				fileExtension = ".mp4";
				break;
			case Constants.MEDIA_TYPE_AUDIO_MP3:
				fileExtension = ".mp3";
				break;
			case Constants.MEDIA_TYPE_AUDIO_WAV:
				fileExtension = ".wav";
				break;
			case Constants.MEDIA_TYPE_PDF:
				fileExtension = ".pdf";
				break;
		}
		return fileExtension;
	}
}
