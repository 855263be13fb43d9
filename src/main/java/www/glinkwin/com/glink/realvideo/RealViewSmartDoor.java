/*
 * Shows a live video stream for a door device and lets the user drive the door from the same
 * screen. onCreate takes the device from the Intent and attaches a GL video view bound to its
 * SSUDPClient. The view posts messages to a main-thread Handler, and messageProcess either resizes
 * the video frame or decodes a door-status reply into the three labels. Door buttons and a
 * background thread both go through SmartDoorCtrl, which turns a one-byte command into a packet on
 * the client. The thread polls status every 1.5 s until onDestroy sets isExit, and a wake lock is
 * held between onResume and onPause.
 */
package www.glinkwin.com.glink.realvideo;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.database.DataBase;
import www.vscomm.net.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

public class RealViewSmartDoor extends Activity implements View.OnClickListener {
    /**
     * Renders the stream from mClient and reports video size and door-status replies back through
     * the Handler built in onCreate.
     */
    SYWRealVideoViewSSUDP2DGL mView;
    private boolean fullScreen = false;
    SSUDPClient mClient;
    RelativeLayout layoutVideoView;
    FFmpeg decoder;
    private LinearLayout videoLayout;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * These four bytes are copied from offsets 4 to 7 of the status reply in messageProcess and
     * read only by updataDoorLabel.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature fails once content has been
        // set.
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The Intent must carry a VDevice whose sclient is already set up, since every send and
        // file path below goes through mClient.
        VDevice device = (VDevice) VLinkParam.popParam(this.getIntent());
        mClient = device.sclient;

        // The layout is chosen by ObveRa_2.type. Every layout must define all the view ids looked
        // up below, or those lookups return null.
        if( ObveRa_2.type == ObveRa_2.VSAFE )
            setContentView(R.layout.real_view_vsafe_door);
        else if( ObveRa_2.type == ObveRa_2.JUGUANG )
            setContentView(R.layout.real_view_juguang_door);
        else if( ObveRa_2.type == ObveRa_2.JINSHANG )
            setContentView(R.layout.real_view_smart_door);
        else if( ObveRa_2.type == ObveRa_2.FUCHANG )
            setContentView(R.layout.real_view_fuchang_door);
        else
            setContentView(R.layout.real_view_smart_door);

        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);

        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        // Created on the UI thread, so handleMessage and messageProcess run on the main thread and
        // may touch views, even when mView posts from another thread.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The screen size in pixels is passed so the view can size its surface before any frame
        // arrives.
        mView = new SYWRealVideoViewSSUDP2DGL(this, mHandler, mClient, dm.widthPixels, dm.heightPixels, true, true);
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(params);
        // Sizes the frame before the real video size arrives in a what==1 message. On a
        // 1080-pixel-wide screen the scale is 1080/1280 = 0.84375, so the container becomes
        // 1080×810.
        adjVideoViewFrame(1280, 960);
        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        // The full-screen button starts hidden, and touchEvent uses its visibility as the state
        // that the door panel and status views follow.
        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);

        labelACPowerSts = ((TextView) findViewById(R.id.textViewACPower));
        labelDoorSts = ((TextView) findViewById(R.id.textViewDoorSts));
        labelBTPowerSts = ((TextView) findViewById(R.id.textViewBattSts));

        // 0x82: query door status
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        // Reset before the thread starts, so the loop below runs until onDestroy.
        isExit = false;
        // poll the door status until the activity exits or sending fails
        new Thread() {
            public void run() {
                while (!isExit) {
                    try {
                        // Sleeping first means the first poll comes 1.5 s after the query above.
                        // An interrupt is only printed and the loop carries on.
                        sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A send result of -1 ends polling for good, and nothing restarts it while the
                    // activity lives.
                    if (-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS))
                        break;
                }
            }
        }.start();

        mView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchEvent(motionEvent);
                return true;
            }
        });
    }

    /**
     * Releases the lock most recently stored in wakeLock, which is the one the last onResume
     * created.
     */
    private void releaseSleep() {
        // This pairs with the acquire in CloseSleep during onResume.
        wakeLock.release();
    }

    /**
     * Each call makes a new FULL_WAKE_LOCK and overwrites the field, so a resume is expected to
     * follow a pause that released the previous lock.
     */
    private void CloseSleep() {
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Passes the current display metrics to the view so it can fit its output to the new width and
     * height.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added means the menu has nothing to show.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the view is in front; onPause releases it.
        CloseSleep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseSleep();
    }

    @Override
    protected void onDestroy() {
        // The polling thread sees this only after its current sleep, so it can send one more
        // status query up to 1.5 s after destruction.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Only ACTION_DOWN toggles anything. The three overlays are shown or hidden together,
     * depending on whether the full-screen button is visible, so each tap flips them. Always
     * returns true, which consumes the event so the view keeps receiving the gesture.
     */
    public boolean touchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if(  action == MotionEvent.ACTION_DOWN ) {
            if( findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE ) {
                findViewById(R.id.imageButtonFullScreen).setVisibility( View.INVISIBLE );
                findViewById(R.id.doorpanel).setVisibility( View.INVISIBLE );
                findViewById(R.id.id_doorsts).setVisibility( View.INVISIBLE );
            }
            else {
                findViewById(R.id.imageButtonFullScreen).setVisibility( View.VISIBLE );
                findViewById(R.id.doorpanel).setVisibility( View.VISIBLE );
                findViewById(R.id.id_doorsts).setVisibility( View.VISIBLE );
            }
        }

        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonFullScreen:
                // fullScreen records which orientation was last requested and whether the top
                // toolbar is hidden.
                if( fullScreen == false ) {
                    fullScreen = true;
                    findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                    RealViewSmartDoor.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                    fullScreen = false;
                    findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                    RealViewSmartDoor.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The metrics are read right after the orientation request and handed to the view.
                mView.screenSizeChangeed( dm.widthPixels, dm.heightPixels );
                break;
            case R.id.imageButtonPhoto: {
                // Calendar.MONTH counts from zero, hence the +1. A capture at 14:05:09 gives a
                // name ending in "-140509.jpg", stored under the photo directory for the device's
                // strcid.
                Calendar cal = Calendar.getInstance();
                String strFile = String
                        .format("%04d%02d%02d-%02d%02d%02d.jpg", cal
                                        .get(Calendar.YEAR),
                                cal.get(Calendar.MONTH) + 1, cal
                                        .get(Calendar.DAY_OF_MONTH), cal
                                        .get(Calendar.HOUR_OF_DAY), cal
                                        .get(Calendar.MINUTE), cal
                                        .get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + strFile);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Pattern {0, 50} means no delay and then a 50 ms buzz, and -1 means it does not
                // repeat, as feedback that the shot was taken.
                vibrator.vibrate(new long[]{0, 50}, -1);
            }
            break;
            case R.id.imageButtonRecord: {
                // The button's selected state doubles as the recording flag: selected means a
                // recorder is open and the next click closes it.
                if (v.isSelected()) {
                    ImageButton bt = (ImageButton) v;
                    bt.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ImageButton bt = (ImageButton) v;
                    bt.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    Calendar cal = Calendar.getInstance();
                    String strPath = String
                            .format("%04d%02d%02d-%02d%02d%02d.avi", cal
                                            .get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH) + 1, cal
                                            .get(Calendar.DAY_OF_MONTH), cal
                                            .get(Calendar.HOUR_OF_DAY), cal
                                            .get(Calendar.MINUTE), cal
                                            .get(Calendar.SECOND));
                    // If the recorder cannot open, the icon and selection are put back, so the
                    // button never shows recording without a file.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + strPath)) {
                        bt.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }

            }
            break;
            // 旋转摄像头180度
            case R.id.imageButtonRotate:
                // rotate flips between 0 and 1, and any nonzero value counts as rotated and goes
                // back to 0. The new value is written to the database under the "routate" key so
                // it is reused later.
                if (mClient.device.rotate == 0) {
                    mClient.device.rotate = 1;
                    mView.setRotate(180f);
                }
                else {
                    mClient.device.rotate = 0;
                    mView.setRotate(0f);
                }
                DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
                        String.format("routate=%d", mClient.device.rotate));
                break;
            // each door command is followed by a status query
            case R.id.doorpanel_lock:
                // Each door button sends its own raw command byte through SmartDoorCtrl and then a
                // status query; the send results are ignored here.
                SmartDoorCtrl( (byte) 0x12 );
                SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                break;
            case R.id.doorpanel_up:
                SmartDoorCtrl( (byte) 0x04 );
                SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                break;
            case R.id.doorpanel_stop:
                SmartDoorCtrl( (byte) 0x10 );
                SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                break;
            case R.id.doorpanel_dn:
                SmartDoorCtrl( (byte) 0x06 );
                SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                break;
             case R.id.imageButtonExit:
                finish();
                break;
        }
    }

    /**
     * what==1 carries the frame width and height in arg1 and arg2. what==0 carries a "DOOR_READ"
     * byte array, which must hold at least 8 bytes or indexing throws. Any other what is ignored.
     */
    void messageProcess( Message msg ) {
        Bundle data = msg.getData();
        switch( msg.what ) {
            // video size changed
            case 1:
                adjVideoViewFrame( msg.arg1, msg.arg2 );
                break;
            // door status data
            case 0: {
                byte []b = data.getByteArray("DOOR_READ");
                ac_power_sts = b[4];
                bt_power_sts = b[5];
                door_op_sts  = b[6];
                door_pos_sts = b[7];
                updataDoorLabel();
            }
            break;
        }
    }

    private void adjVideoViewFrame(int vidw, int vidh) {
        // Guards the division below, so a zero or negative width leaves the layout unchanged.
        if (vidw < 1)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The container is scaled to the full screen width while keeping the frame's aspect ratio.
        // For example, 640×480 on a 720-pixel-wide screen gives a scale of 1.125 and a height of
        // 540.
        float xs = (float) dm.widthPixels / vidw;
        ViewGroup.LayoutParams mv = layoutVideoView.getLayoutParams();
        mv.width = dm.widthPixels;
        mv.height = (int) (vidh * xs);
        layoutVideoView.setLayoutParams(mv);
    }

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;

    void updataDoorLabel() {
        // The case labels are signed byte values, so -1 matches a raw 0xFF byte. A value matching
        // no case leaves that label showing its previous text.
        switch( ac_power_sts ) {
            case 17:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
                break;
            case 77:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
                break;
            case -1:
                labelACPowerSts.setText(" ");
                break;
        }
        switch( bt_power_sts ) {
            case 17:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
                break;
            case 125:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
                break;
            case -1:
                labelBTPowerSts.setText(" ");
                break;
        }
        switch( door_op_sts) {
            case -52:
                labelDoorSts.setText(getString(R.string.str_ble_door_safe));
                break;
            case 34:
                labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                break;
            case 53:
                labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                break;
            case 75:
                labelDoorSts.setText(getString(R.string.str_ble_door_locked));
                break;
            case -1:
                labelDoorSts.setText(" ");
                break;
            // door idle: show its position
            case 102:
                // door_pos_sts is read only when door_op_sts is 102. A position that matches no
                // case falls to the idle text.
                switch( door_pos_sts ) {
                    case 1:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                        break;
                    case 0:
                        labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                        break;
                    case -2:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
                        break;
                    // (byte)0x64 is 100, which still fits in a signed byte.
                    case (byte)0x64:
                        labelDoorSts.setText(getString(R.string.str_ble_door_opened));
                        break;
                    default:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                        break;
                }
                break;
        }
    }

    /**
     * Volatile because the UI thread writes it and the polling thread reads it without a lock.
     */
    private volatile boolean isExit = false;

    /**
     * Synchronized on the activity so the polling thread and click handlers never interleave
     * building and sending. RemoteMakeCommand fills the 16-byte buffer and returns how many bytes
     * to send, and the packet goes out with type byte 0x80. The polling loop treats a return of -1
     * as the signal to stop.
     */
    int SmartDoorCtrl( byte cmd ) {
        synchronized (this) {
            byte[] cb = new byte[16];
            int nb = SmartDoorCtrl.RemoteMakeCommand(cmd, cb);
            return mClient.sendPacket( (byte) 0x80, cb, nb);
        }
    }
}
