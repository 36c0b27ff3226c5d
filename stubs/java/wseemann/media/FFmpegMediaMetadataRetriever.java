// Small replacement of FFmpegMediaMetadataRetriever (wseemann.media; its native FFmpeg libraries are for Android
// devices only): metadata comes from Debian's ffprobe and frames from Debian's ffmpeg, decoded with BitmapFactory.
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    public static final int OPTION_CLOSEST = 3;

    private String path;
    private final Map<String, String> metadata = new HashMap<>();

    /** Reads the file's metadata; throws IllegalArgumentException when ffprobe can't open it. */
    public void setDataSource(String path) throws IllegalArgumentException {
        byte[] out = run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags",
                "-of", "default=nw=1", path);
        if (out == null) {
            throw new IllegalArgumentException("Can't open " + path);
        }
        this.path = path;
        metadata.clear();
        for (String line : new String(out).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                metadata.put(line.substring(0, eq).replace("TAG:", "").toLowerCase(Locale.US), line.substring(eq + 1).trim());
            }
        }
        String seconds = metadata.get(METADATA_KEY_DURATION);
        if (seconds != null) {
            try {
                metadata.put(METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
            } catch (NumberFormatException e) {
                metadata.remove(METADATA_KEY_DURATION);
            }
        }
    }

    /** Returns the value for the key (duration in milliseconds), or null if the file has none. */
    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    /** Returns the frame at timeUs (microseconds), or null when there is none. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (path == null) {
            throw new IllegalStateException("No data source");
        }
        byte[] png = run("/usr/bin/ffmpeg", "-v", "error", "-ss", String.format(Locale.US, "%.6f", timeUs / 1e6),
                "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        return png == null || png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public void release() {
        path = null;
        metadata.clear();
    }

    /** Runs the command and returns its standard output, or null when it fails. */
    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
