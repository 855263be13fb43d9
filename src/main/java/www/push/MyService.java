package www.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service the main screen starts when ObveRa_2.PUSH_ENABLE is 1; no build sets it, so it
 * stands here in its plainest form.
 */
public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
