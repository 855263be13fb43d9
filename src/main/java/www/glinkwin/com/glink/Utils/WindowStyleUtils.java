package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Status-bar colouring shared by the screens. Works before or after setContentView.
 */
public class WindowStyleUtils {

    /**
     * With translucent set, the status bar becomes see-through and a tint of color is laid over
     * it; color may carry alpha ("#aa5a5c59"). Otherwise the bar itself takes color and the
     * screen paints its own title.
     */
    public static void setWindowStyle(Activity activity, boolean translucent, String color) {
        Window window = activity.getWindow();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(Color.parseColor(color));
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }
}
