/*
 * Wraps the libffmpeg FFmpeg singleton. loadBinary prepares the ffmpeg binary and, on success,
 * stores a flag in the private Video_Compression preferences, which isBinaryLoaded reads back.
 * compressVideo runs a fixed re-encode from input to destination and reports to the callback in
 * onFinish. It uses the status set by onSuccess or onFailure. If a command is already running, the
 * thrown exception is reported as failure straight away.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class VideoCompressionHelper {

	public static final int VIDEO_COMPRESSION_SUCCESS=		0;
	public static final int VIDEO_COMPRESSION_FAILURE=		1;
	
	/**
	 * Callers subclass this to receive VIDEO_COMPRESSION_SUCCESS or VIDEO_COMPRESSION_FAILURE for
	 * a compressVideo call.
	 */
	public static abstract class VideoCompressedInteface {
		public abstract void videoCompressionDone(int status);
	}

	/**
	 * A single static field that the execute handlers write and onFinish reads.
	 */
	private static int status;

	public static void loadBinary(final Context context) {
		FFmpeg ffmpeg=FFmpeg.getInstance(context);
		try {
			// If the device is unsupported or loading fails, the flag is never written, so
			// isBinaryLoaded keeps returning false.
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure() {
					
				}

				@Override
				public void onSuccess() {
					setBinaryLoadedStatus(context);
				}

				@Override
				public void onFinish() {
				}
			});
		}
		catch (FFmpegNotSupportedException e) {
			
		}
	}
	
	public static void setBinaryLoadedStatus(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Video_Compression", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean("ffmpeg_binary_loaded", true);
		// commit writes synchronously, so an isBinaryLoaded call that follows sees true.
		edit.commit();
	}
	
	public static boolean isBinaryLoaded(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Video_Compression", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("ffmpeg_binary_loaded", false);
	}

	public static void compressVideo(Context context, String input, String destination, final VideoCompressedInteface callback) {
		
		// The command overwrites the destination (-y) and scales to 480 pixels high while keeping
		// the aspect ratio. It encodes H.264 video in yuv420p at 25 fps and 1265.625 kbit/s, with
		// stereo audio at 48 kbit/s and 22050 Hz. The later -s 480x640 also sets a frame size.
		String[] command = { "-y", "-i", input, "-strict", "experimental", "-vf", "scale=-1:480", "-r", "25", "-vcodec", "libx264", "-s", "480x640", "-pix_fmt", "yuv420p", "-b", "1265.625k",
				"-ab", "48k", "-ac", "2", "-ar", "22050", destination };

		FFmpeg ffmpeg=FFmpeg.getInstance(context);

		// If a command is already running, the exception is caught and callback reports failure.
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

				@Override
				public void onStart() {
					System.out.println("FFMpeg lib onStart");
				}

				@Override
				public void onProgress(String message) {
					System.out.println("FFMpeg lib onProgress" + message);
				}

				@Override
				public void onFailure(String message) {
					status = VIDEO_COMPRESSION_FAILURE;
					System.out.println("FFMpeg lib onFailure" + message);
				}

				@Override
				public void onSuccess(String message) {
					status = VIDEO_COMPRESSION_SUCCESS;
					System.out.println("FFMpeg lib onSuccess" + message);
				}

				@Override
				public void onFinish() {
					// The callback fires only here, so it sees whatever status onSuccess or
					// onFailure recorded before the finish.
					callback.videoCompressionDone(status);
				}

			});
		}
		catch (FFmpegCommandAlreadyRunningException e) {
			callback.videoCompressionDone(VIDEO_COMPRESSION_FAILURE);
			
		}
	}
}
