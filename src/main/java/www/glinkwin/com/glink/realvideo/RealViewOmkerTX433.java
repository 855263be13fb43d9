/*
 * Shows live video from one device and controls a list of tx433 remote entries kept in
 * mClient.tx433. onCreate wires together the video view, the door-panel touch handlers and the
 * toolbar click handler. It also starts a background thread that requests door status every 1500
 * ms until isExit is set or a send fails. The segmented radio buttons match mClient.tx433.items
 * index for index, and current_select_ctrl is the shared index that door commands, deletion and
 * the saved preference all use. Work from dialogs reaches messageProcess through the Handler,
 * which is also passed to the video view, and a screen wake lock is held between onResume and
 * onPause.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.database.DataBase;
import www.vscomm.net.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.vscomm.net.vlink.VLinkParam;

public class RealViewOmkerTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
    SSUDPClient mClient;
    FFmpeg decoder;
    SYWRealVideoViewSSUDP2DGL mView;
    RelativeLayout layoutVideoView ;
    /**
     * Volatile so the polling thread sees the write made by onDestroy on the UI thread; the thread
     * checks it once per 1500 ms cycle.
     */
    private volatile boolean isExit = false;
    private TextView labelACPowerSts, labelBTPowerSts, labelDoorSts;
    /**
     * Raw status bytes, copied in order from offsets 4 to 7 of a door report in messageProcess
     * case 0.
     */
    private byte ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts;
    /**
     * Parallel to mClient.tx433.items: the button at index i stands for item i, so any add or
     * remove must touch both lists at the same index.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Set by any ACTION_MOVE and cleared on release when the drag stayed under 5 pixels on both
     * axes, so it separates taps from camera drags.
     */
    private boolean isMoveing = false;
    /**
     * Touch-down position; release subtracts it to get the drag distance.
     */
    private int prev_x, prev_y;
    /**
     * Index of the selected remote into radioButtonList and tx433.items; saved to the
     * "tx433-selected" preferences on pause and restored by initButton.
     */
    private int current_select_ctrl;
    private Handler handler;
    private VDevice vDevice;
    private boolean fullScreen = false;
    private LinearLayout videoLayout;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Name from the add dialog, handed to messageProcess case 2 through this field rather than in
     * the message; null means no valid name was entered.
     */
    String tx433Name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The device object arrives through the intent; its sclient is the one connection used for
        // video, motor, door and tx433 commands.
        vDevice = (VDevice) VLinkParam.popParam(getIntent());
        mClient = vDevice.sclient;

        setContentView(R.layout.real_view_omker_tx433);
        videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        // Runs on the UI thread; messageProcess switches on msg.what: 0 door report, 1 frame size
        // in arg1/arg2, 2 add the named remote.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true, true);
        // Inserted at child index 0 so it is drawn first, below the other children of the video
        // layout.
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        lp.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(lp);

        // Sizes the video area for a 1280x960 frame until a message 1 supplies the real frame
        // size.
        adjVideoViewFrame(1280, 960);

        int resId[]={
                R.id.doorpanel_up,
                R.id.doorpanel_dn,
                R.id.doorpanel_lock,
                R.id.doorpanel_stop
        };

        // Each of the four panel buttons sends its command on press and restores the panel image
        // on release; returning false leaves the event to the button's own touch handling.
        for(int i=0; i<4; i++) {
            View v = findViewById(resId[i]);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("test", "DOWN");
                        panelDown(v, true);
                    }else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.d("test", "UP");
                        panelDown(v, false);
                    }
                    return false;
                }
            });
        }

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);

        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        View v = findViewById(R.id.imageButtonFullScreen);
        v.setOnClickListener(this);
        // Starts hidden; a tap on the video toggles it in touchEvent.
        v.setVisibility(View.INVISIBLE);

        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

        initButton(); /* tx433 ctrl */

        // One status request right away, so the first report does not wait for the poll thread's
        // first 1500 ms sleep.
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        isExit = false;

        new Thread() {
            public void run() {

                // An interrupt only cuts the sleep short; the loop ends when isExit is set or
                // sendPacket returns -1, so once a send fails polling stops for the life of the
                // activity.
                while (!isExit) {
                    try {
                        sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS))
                        break;
                }
            }
        }.start();

        // The video view takes every touch; returning true keeps the move and up events coming to
        // touchEvent.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
    }

    /**
     * Releases the wake lock taken in CloseSleep; it runs from onPause, so the two calls pair up
     * once per onResume.
     */
    private void releaseSleep(){
        wakeLock.release();
    }

    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each resume, and releaseSleep drops the one created by the latest
        // call.
        wakeLock=this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Bklight Lock");
        wakeLock.acquire();
    }

    //隐藏标题栏
    private void hideStatusBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Recomputes the view size from the new display metrics, including after the orientation
        // switches requested by the full-screen button.
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    @Override
    protected void onDestroy() {
        // Only signals the poll thread; it notices after its current sleep, so one more status
        // request may still go out.
        isExit = true;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu holds nothing.
        return true;
    }

    /**
     * Appends one inflated button to both the group and radioButtonList, so the button order stays
     * equal to the item order; updateBackground redraws the segment shapes.
     */
    private void addButton(SegmentedGroup group,  String name) {
        RadioButton rb = (RadioButton)getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(rb);
        rb.setText(name);
        group.addView(rb);
        group.updateBackground();
    }

    private void removeButton(int sel_btn) {
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        // Each guard returns without change: empty group, empty list, or an index past the end;
        // for example, with 3 buttons, sel_btn 3 does nothing.
        if(group.getChildCount()<1)
            return;

        if(radioButtonList.size() < 1)
            return;

        if(sel_btn >= radioButtonList.size())
            return;

        group.removeView(radioButtonList.get(sel_btn));
        radioButtonList.remove(sel_btn);

        /* remove object */
        mClient.send433del(mClient.tx433.items.get(sel_btn).id);
        // The delete command reads the id by index before delItem drops that item; swapping the
        // two steps would send the id of the following item.
        mClient.tx433.delItem(sel_btn);

        // When the last button was removed there is nothing left to restyle.
        if(group.getChildCount()<1)
            return;

        group.updateBackground();

        // Resets the new last child to wrap content with no margins.
        RadioGroup.LayoutParams lp =new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        group.getChildAt(group.getChildCount()-1).setLayoutParams(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the view is in front; onPause releases it.
        CloseSleep();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseSleep();
        // Persists the selected index for initButton; commit writes synchronously before onPause
        // returns.
        SharedPreferences settings = getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.putInt("selected", current_select_ctrl);
        PE.commit();
    }

    private void initButton() {
        // Starts at 0 so the field is valid even when the client has no tx433 list.
        current_select_ctrl = 0;
        if(mClient.tx433 == null)
            return;

        SharedPreferences settings = getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
        current_select_ctrl = settings.getInt("selected", 0);

        // A saved index beyond the current count falls back to the first remote; for example, a
        // saved 5 with cnt 3 gives 0.
        if(current_select_ctrl >= mClient.tx433.cnt)
            current_select_ctrl = 0;

        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        // The listener is set before the saved button is checked, so setChecked runs
        // onCheckedChanged, which arrives at the same index.
        for(int i=0; i<mClient.tx433.cnt; i++) {
            addButton(group, mClient.tx433.items.get(i).name);
            group.setOnCheckedChangeListener(this);
            /* check the saved selection */
            if(i == current_select_ctrl)
                radioButtonList.get(current_select_ctrl).setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        group.getChildCount();

        for (int i = 0; i < radioButtonList.size(); i++) {
            if(radioButtonList.get(i).isChecked()) {
                current_select_ctrl = i;
            }
        }
    }

    /**
     * A press stops the camera motor; a release either toggles the full-screen button for a tap or
     * sends one motor command on the dominant axis. For example, a drag of +40 x and -12 y calls
     * motorMotion(40, 0), while +3 x and -20 y calls motorMotion(-20, 1).
     */
    public boolean touchEvent(MotionEvent event) {
        View v;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                /* camera stop */
                mClient.motorMotion(0, (byte)0);
                break;

            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int now_x, now_y;
                now_x = (int) event.getX() - prev_x;
                now_y = (int) event.getY() - prev_y;
                // Movement under 5 pixels on both axes counts as a tap even if MOVE events came
                // in.
                if (Math.abs(now_x) < 5 && Math.abs(now_y) < 5) {
                    isMoveing = false;
                }
                if (!isMoveing) {
                    v = findViewById(R.id.imageButtonFullScreen);
                    if (v.getVisibility() == View.VISIBLE)
                        v.setVisibility(View.INVISIBLE);
                    else
                        v.setVisibility(View.VISIBLE);
                }

                if (isMoveing) {
                    isMoveing = false;
                    if (Math.abs(now_x) > Math.abs(now_y)) {
                        /* camera move left/right */
                        mClient.motorMotion(now_x, (byte)0);
                    }
                    else {
                        /* camera move up/down */
                        mClient.motorMotion(now_y, (byte)1);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Asks for a one-line name; a valid name is stored in tx433Name and message 2 is sent, so the
     * button and client item are added on the handler.
     */
    public void addTX433Context() {
        tx433Name = null;
        final EditText et = new EditText(this);
        et.setMaxLines(1);
        et.setSingleLine();

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(et)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String tx433_name = et.getText().toString();
                        // An empty name only shows a toast and leaves tx433Name null, so nothing
                        // is added.
                        if(tx433_name.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + tx433_name, Toast.LENGTH_LONG).show();
                        } else {
                            tx433Name = et.getText().toString();
                            if (tx433Name != null) {
                                // A name longer than 32 characters is cut to its first 30; a
                                // 33-character name becomes 30, while one of exactly 32 is kept
                                // whole.
                                if (tx433Name.length() > 32)
                                    tx433Name = tx433Name.substring(0, 30);
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null)
                .show();
    }

    /**
     * On release it restores the plain panel image whatever the button. On press it shows that
     * button's highlight and, when the client has at least one tx433 item, sends the command for
     * the selected item's id. The highlight appears even when no command can be sent.
     */
    public void panelDown(View v, boolean bSel) {
        RelativeLayout ctrlpanel = (RelativeLayout) findViewById(R.id.ctrlpanel);

        if(bSel == false) {
            ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
            return;
        }

        switch (v.getId()) {
        case R.id.doorpanel_up:
            ctrlpanel.setBackgroundResource(R.drawable.omker_open_sel);

            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;

            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
            break;

        case R.id.doorpanel_dn:
            ctrlpanel.setBackgroundResource(R.drawable.omker_close_sel);
            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
            break;

        case R.id.doorpanel_lock:
            ctrlpanel.setBackgroundResource(R.drawable.omker_lock_sel);
            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
            break;

        case R.id.doorpanel_stop:
            ctrlpanel.setBackgroundResource(R.drawable.omker_stop_sel);

            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Final so the delayed Runnable in the stop case can reset its background.
        final RelativeLayout ctrlpanel = (RelativeLayout) findViewById(R.id.ctrlpanel);

        switch (v.getId()) {
        case R.id.imageButtonFullScreen:
            // Full screen hides the top toolbar and requests landscape; leaving it shows the
            // toolbar and requests portrait.
            if(fullScreen == false) {
                fullScreen = true;
                findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                fullScreen = false;
                findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Passes the display size read at this moment to the view.
            mView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
            break;
        case R.id.imageButtonRotate:
            // Rotation is a 0/1 flag on the device; 1 shows the picture turned 180 degrees, and
            // the new value is stored in the database under the device's strcid.
            if (mClient.device.rotate == 0) {
                mClient.device.rotate = 1;
                mView.setRotate(180);
            }else {
                mClient.device.rotate = 0;
                mView.setRotate(0);
            }
            DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("routate=%d", mClient.device.rotate));
            break;

        case R.id.imageButtonPhoto: {
            Calendar calender = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1; files are named yyyyMMdd-HHmmss.jpg
            // inside the device's photo folder.
            String strTime = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                    calender.get(Calendar.YEAR),
                    calender.get(Calendar.MONTH) + 1,
                    calender.get(Calendar.DAY_OF_MONTH),
                    calender.get(Calendar.HOUR_OF_DAY),
                    calender.get(Calendar.MINUTE),
                    calender.get(Calendar.SECOND));
            String path = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + strTime;
            mView.SaveImage(path);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 50 ms with no initial delay; -1 means the pattern does not repeat.
            long[] pattern = {0, 50};
            vibrator.vibrate(pattern, -1);
        }
        break;

        case R.id.imageButtonRecord: {
            // The button's selected state doubles as the recording flag: selected means a
            // recording is open.
            if (v.isSelected()) {
                ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
                v.setSelected(false);
                mView.fileRecorderClose();
            }
            else {
                ImageButton imageButtonRecord = ((ImageButton) v);
                imageButtonRecord.setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
                v.setSelected(true);
                Calendar calender = Calendar.getInstance();
                String strTime = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                        calender.get(Calendar.YEAR),
                        calender.get(Calendar.MONTH) + 1,
                        calender.get(Calendar.DAY_OF_MONTH),
                        calender.get(Calendar.HOUR_OF_DAY),
                        calender.get(Calendar.MINUTE),
                        calender.get(Calendar.SECOND));
                String path = FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + strTime;

                // If the recorder does not start, the button goes back to idle so its state keeps
                // matching the recorder.
                if (!mView.fileRecorder(path)) {
                    imageButtonRecord.setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                }
            }
        }
        break;
        case R.id.imageButtonAdd:
            if(mClient.tx433 == null)
                break;
            // Adding is offered only while fewer than 8 remotes exist.
            if(mClient.tx433.cnt < 8)
                addTX433Context();
            break;

        case R.id.imageButtonDel:
            if(mClient.tx433 == null)
                break;

            if(radioButtonList.size() < 1)
                break;

            // Deletion goes ahead only when CheckTX433Delete.isDelete accepts the selected index.
            if(CheckTX433Delete.isDelete(current_select_ctrl)==false)
                break;

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.str_set_remove_device_sure))
                    .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After removal, the selection moves to the first remaining button;
                            // checking it runs onCheckedChanged, which sets the index again.
                            removeButton(current_select_ctrl);
                            current_select_ctrl = 0;
                            if(radioButtonList.size() > 0)
                                radioButtonList.get(0).setChecked(true);
                        }

                    })
                    .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).create().show();
            break;

        case R.id.imageButtonExit:
            finish();
            Log.e("v", "finish");
            break;

        case R.id.imageButtonMic:
            if (v.isSelected()) {
                ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
                v.setSelected(false);
                mView.enableMicrophone(false);
            }
            else {
                ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));
                v.setSelected(true);
                mView.enableMicrophone(true);
            }
            break;

        case R.id.imageButtonPlayback:
            if (v.isSelected()) {
                ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
                v.setSelected(false);
                mView.enableVoice(false);
            }
            else {
                ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
                v.setSelected(true);
                mView.enableVoice(true);
            }
            break;

        // These door cases send the same commands as panelDown when a click arrives for these ids;
        // the stop case also flashes its highlight.
        case R.id.doorpanel_up:
            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;

            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
            break;

        case R.id.doorpanel_dn:
            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
            break;

        case R.id.doorpanel_lock:
            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
            break;

        case R.id.doorpanel_stop:
            ctrlpanel.setBackgroundResource(R.drawable.omker_stop_sel);
            // Restores the plain panel 300 ms later on the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ctrlpanel.setBackgroundResource(R.drawable.omker_ctrl_pan);
                }
            }, 300);

            if(mClient.tx433 == null)
                break;

            if(mClient.tx433.items.size() <= 0)
                break;
            mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
            break;
        }
    }

    void addTX433Obj(String tx433Name) {
        // nextInt's bound is exclusive, so the id ranges from 0 to 0xFFFFFE. The send uses the id
        // of the last item in the list after addItem has run.
        Random rnd = new Random();
        int id = rnd.nextInt(0xFFFFFF);
        mClient.tx433.addItem(id, tx433Name);
        mClient.send433add(mClient.tx433.items.get((mClient.tx433.items.size()-1)).id, tx433Name);
    }

    void messageProcess(Message msg) {
        Bundle bd = msg.getData();

        switch (msg.what) {
            case 0:
                // Copies bytes 4 to 7 of the report into the four status fields, in order.
                byte[] door_report = bd.getByteArray("DOOR_READ");
                ac_power_sts = door_report[4];
                bt_power_sts = door_report[5];
                door_op_sts = door_report[6];
                door_pos_sts = door_report[7];
                updataDoorLabel();
                break;
            case 2: /* add new tx433 context */
                // A null name means the dialog produced nothing usable.
                if(tx433Name == null)
                    break;

                SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
                addButton(group, tx433Name);
                group.setOnCheckedChangeListener(this);

                addTX433Obj(tx433Name);

                // The button was appended just before this check, so fewer than 2 children means
                // it is the only one; it is checked and becomes the selection.
                if(group.getChildCount() < 2) {
                    radioButtonList.get(0).setChecked(true);
                    current_select_ctrl = 0;
                }
                break;

            case 1:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
        }
    }

    /**
     * Fills the screen width and scales the height to keep the frame's aspect ratio. For example,
     * 1280x960 on a 1080-pixel-wide screen gives 960 * 1080/1280 = 810. The srcWidth guard avoids
     * dividing by zero.
     */
    private void adjVideoViewFrame(int srcWidth, int srcHeight) {
        if (srcWidth < 1)
            return;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
        layoutParams.width = dm.widthPixels;
        layoutParams.height = (int) (srcHeight * ((float) dm.widthPixels / srcWidth));
        layoutVideoView.setLayoutParams(layoutParams);
    }

    void updataDoorLabel() {
    }

    int SmartDoorCtrl(byte cmd) {
        // Synchronized on the activity so the UI thread and the poll thread never build and send
        // packets at the same time.
        synchronized (this) {
            byte[] packet = new byte[16];
            // RemoteMakeCommand fills the 16-byte buffer and returns how many bytes to send. The
            // result of sendPacket is returned to the caller, and the poll loop stops on -1.
            int len = SmartDoorCtrl.RemoteMakeCommand(cmd, packet);
            return mClient.sendPacket((byte) -128, packet, len);
        }
    }
}
