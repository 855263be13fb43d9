package www.glinkwin.com.glink.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Device cover pictures for the grid cells. The grid asks on every refresh, so covers are
 * decoded at a reduced size and kept until their file changes.
 */
public class BitmapUtils {
    private static final int COVER_MAX_WIDTH = 640;
    private static final HashMap<String, Bitmap> covers = new HashMap<String, Bitmap>();
    private static final HashMap<String, Long> coverDates = new HashMap<String, Long>();

    /**
     * Returns null when the file is missing or not a picture, so callers show their default.
     */
    public static synchronized Bitmap getDeviceCover(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        Long date = coverDates.get(path);
        if (date != null && date == f.lastModified()) {
            return covers.get(path);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // Halves the size until the width fits, e.g. 1280 wide is read at 640.
        int sample = 1;
        while (opts.outWidth / sample > COVER_MAX_WIDTH) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        covers.put(path, bitmap);
        coverDates.put(path, f.lastModified());
        return bitmap;
    }
}
