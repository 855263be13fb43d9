/*
 * Runs the Start test through JUnit, prints each failure's trace and exits 0 or 1. The test
 * launches the package's launcher activity under Robolectric and follows the first activity it
 * starts that names a component, waiting up to twenty half-second idles. It prints each shown
 * screen's visible texts, or hints where the text is empty, and renders the last screen at
 * 720×1280 to target/start.png.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine: Robolectric is the Android host. It launches the manifest's
 * launcher activity with the stand-ins of stubs/, follows it to the screen it hands over to,
 * prints that screen (activity and visible texts) and saves a screenshot to target/start.png.
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            show(activity);
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                // Started intents without a component, such as implicit ones, are skipped.
                while (next != null && next.getComponent() == null) {
                    next = Shadows.shadowOf(activity).getNextStartedActivity();
                }
                if (next != null) {
                    activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                            .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                    show(activity);
                    break;
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            root.draw(new Canvas(bitmap));
            File shot = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot.getAbsolutePath());
        }

        private static void show(Activity activity) {
            System.out.println("screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + ((TextView) view).getHint());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
