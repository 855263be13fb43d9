package www.glinkwin.com.glink.Utils;

import android.content.Context;

/**
 * Screen measures used to size grid cells and views.
 */
public class FileController {
    private static FileController singleton = null;

    public static FileController getInstance() {
        if (singleton == null) {
            singleton = new FileController();
        }
        return singleton;
    }

    /**
     * Width of the screen in pixels, in the current orientation.
     */
    public int ScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
