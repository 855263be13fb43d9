package www.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

/**
 * Keeps the devices' alarm pushes coming while the app runs (started by the main screen when
 * ObveRa_2.PUSH_ENABLE is 1): every device of SSUDPClientGroup is registered with
 * SSUDPPushMessage, whose threads receive the pushes and raise the alarm.
 */
public class MyService extends Service {
    private static final String TAG = "MyService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on every start, so devices added since are registered too; those already listed are
     * refused by SSUDPPushMessage.add.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SSUDPPushMessage push = SSUDPPushMessage.getInstance();
        for (String cid : SSUDPClientGroup.getInstance(this).vDeviceHashMap.keySet()) {
            SSUDPPushMessage.PushMessager psm = push.new PushMessager();
            // One registration per phone and device: add refuses a repeated uuid.
            psm.uuid = GlobalValue.Read(this, "uuid") + cid;
            psm.cid = cid;
            psm.maxDate = 0;
            psm.pushEnable = 1;
            push.add(psm, getApplicationContext());
        }
        push.setEnable();
        Log.e(TAG, "push devices: " + SSUDPPushMessage.pushMsgArray.size());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SSUDPPushMessage.getInstance().Exit();
        super.onDestroy();
    }
}
