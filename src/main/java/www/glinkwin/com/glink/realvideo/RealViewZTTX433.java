/*
 * Shows a live video feed from the SSUDP connection carried in the launching intent, and a panel
 * that sends door commands for a chosen entry in mClient.tx433. onCreate pops the device, builds
 * the GL video view, wires every button and starts a thread that sends a status-read command every
 * 1.5 seconds until isExit is set or a send returns -1. The Handler routes messages into
 * messageProcess on the UI thread: what 0 carries door status bytes, what 1 carries a video frame
 * size, and what 2 adds the name from the input dialog. radioButtonList and mClient.tx433.items
 * are kept index-aligned, and current_select_ctrl indexes both. The selection is saved to
 * SharedPreferences in onPause, and a wake lock is held between onResume and onPause.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class RealViewZTTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    SYWRealVideoViewSSUDP2DGL mView;
    FFmpeg decoder;
    RelativeLayout layoutVideoView;
    SSUDPClient mClient;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Written by onDestroy on the UI thread and read by the polling thread, so it is volatile and
     * the loop sees the change without other synchronisation.
     */
    private volatile boolean isExit = false;
    /**
     * Holds one button per tx433 entry in the same order, so an index here is also an index into
     * mClient.tx433.items; removeButton and onCheckedChanged depend on that match.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    private LinearLayout videoLayout;
    /**
     * Set by ACTION_MOVE and cleared on release when the finger moved less than 5 pixels on both
     * axes, so only real drags turn into motor commands.
     */
    private boolean isMoveing = false;
    private int prev_x;
    private int prev_y;
    private Handler handler;
    private int btn_step = 0;
    private TextView labelDoorSts;
    private TextView labelACPowerSts, labelBTPowerSts;
    /**
     * Filled from bytes 4 to 7 of the DOOR_READ payload in messageProcess case 0.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    /**
     * Index of the selected remote entry, stored under key "selected" in the "tx433-selected"
     * preferences so the choice survives leaving and returning.
     */
    private int current_select_ctrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so hiding the title and
        // status bar has to come first here.
        hideStatusBar();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // The same client instance is shared by the video view, the door commands and the polling
        // thread.
        VDevice device = (VDevice) VLinkParam.popParam(getIntent());
        mClient = device.sclient;

        setContentView(R.layout.zt_real_view_tx433);
        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        // Created on the UI thread, so messageProcess always runs there, even for messages sent
        // from other threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // The handler is passed to the view so it can post messages that messageProcess handles.
        mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true, true);
        layoutVideoView.addView(mView, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(params);
        // Sizes the frame for a 4:3 picture until a what-1 message gives the real size; on a
        // 1080-pixel-wide screen the scale is 1080/1280 = 0.84375 and the height becomes 810.
        adjVideoViewFrame(1280, 960);


        findViewById(R.id.imageButtonRotate).setOnClickListener(this);

        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);

        findViewById(R.id.doorpanel_stop).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

        // Needs the inflated layout for the segmented group, so it must run after setContentView.
        initButton();

        // request door status
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);

        isExit = false;
        // Sleeps before each request, so the first polled read comes 1.5 s after the one sent just
        // above; an interrupt is only logged and the loop continues.
        Thread dataThread = new Thread() {
            @Override
            public void run() {
                while (!isExit) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A -1 result ends the loop for good; polling does not restart while this
                    // activity lives.
                    int ret = SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                    if (ret == -1) {
                        break;
                    }
                }
            }

        };
        dataThread.start();

        mView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchEvent(event);
                    }
                }
        );
    }

    /**
     * Assumes CloseSleep has already run and acquired a lock; onResume always comes before
     * onPause, so the lock is set.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * Each call makes and acquires a new full wake lock that keeps the screen on; onPause releases
     * it through releaseSleep.
     */
    private void CloseSleep() {
        //enabled Backlight
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar() {
        // hide status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);

    }

    @Override
    protected void onDestroy() {
        // The polling thread is not interrupted, so it may send one more status read after the
        // activity is gone, up to 1.5 s later.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Appending to radioButtonList at the same time as the group keeps button index and child
     * order in step.
     */
    private void addButton(SegmentedGroup _group, String text) {
        final RadioButton btnItem = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(btnItem);
        btnItem.setText(text);

        _group.addView(btnItem);// 将添加的按钮显示在UI上
        _group.updateBackground();
    }

    /**
     * Removes the view, the list entry and the client entry at the same index, returning early if
     * the index is out of range or either collection is empty.
     */
    private void removeButton(int index) {
        SegmentedGroup _group = (SegmentedGroup) findViewById(R.id.segmented5);
        if (_group.getChildCount() < 1) return;
        if (radioButtonList.size() < 1) return;
        if (index >= radioButtonList.size()) return;
        //删除一个按钮
        _group.removeView(radioButtonList.get(index));
        radioButtonList.remove(index);
        // The id is read before delItem runs; after deletion this index refers to a different
        // entry or none.
        mClient.send433del(mClient.tx433.items.get(index).id);
        mClient.tx433.delItem(index);
        if (_group.getChildCount() < 1) return;
        _group.updateBackground();
        // After a removal the new last button gets zero margins and wrap-content size, and the
        // group background is redrawn.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        _group.getChildAt(_group.getChildCount() - 1).setLayoutParams(params);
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
        // Saves the current index so initButton can restore it; commit writes it synchronously.
        SharedPreferences share = getSharedPreferences("tx433-selected", 0);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();
    }

    /**
     * Makes sure at least four entries exist, creates a button for each, and restores the saved
     * selection.
     */
    private void initButton() {
        int cnt;
        current_select_ctrl = 0;
        if (mClient.tx433 == null) return;
        // fill up to four default remotes
        for (cnt = mClient.tx433.cnt; cnt < 4; cnt++) {
            addTX433Obj("ABCDEFG".substring(cnt, cnt + 1));
        }

        SharedPreferences share = getSharedPreferences("tx433-selected", 0);
        current_select_ctrl = share.getInt("selected", 0);
        // A stored index past the current count, e.g. 5 with four entries, falls back to the first
        // entry.
        if (current_select_ctrl >= mClient.tx433.cnt) current_select_ctrl = 0;

        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        for (int i = 0; i < mClient.tx433.cnt; i++) {
            addButton(group, mClient.tx433.items.get(i).name);
            // setChecked fires onCheckedChanged once the listener is set, which writes
            // current_select_ctrl again with the same index.
            group.setOnCheckedChangeListener(this);
            if (i == current_select_ctrl) radioButtonList.get(current_select_ctrl).setChecked(true);
        }

    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        int count = group.getChildCount();
        for (int k = 0; k < radioButtonList.size(); k++) {
            if (radioButtonList.get(k).isChecked()) {
                current_select_ctrl = k;
            }
        }
    }


    /**
     * A press stops the motor with motorMotion(0, 0), and a release after a drag sends the drag's
     * larger axis. For example, px 30 and py -10 send motorMotion(30, 0), while px 3 and py 4 send
     * nothing. Returns true so the view gets every later event of the gesture.
     */
    public boolean touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                mClient.motorMotion(0, (byte) 0);
                break;
            case MotionEvent.ACTION_MOVE://移动
                isMoveing = true;

                break;
            case MotionEvent.ACTION_UP://离开
            case MotionEvent.ACTION_CANCEL:
                int px = (int) event.getX() - prev_x;
                int py = (int) event.getY() - prev_y;
                if ((Math.abs(px) < 5) && (Math.abs(py) < 5)) {
                    isMoveing = false;
                }
                if (isMoveing == true) {
                    isMoveing = false;
                    // Axis flag 0 carries a horizontal delta and 1 a vertical one; when both are
                    // equal the vertical axis is used.
                    if (Math.abs(px) > Math.abs(py)) {
                        mClient.motorMotion(px, (byte) 0);
                    } else {
                        mClient.motorMotion(py, (byte) 1);
                    }
                }
                break;
        }
        return true;
    }

    String tx433Name;

    /**
     * Asks for a name and, on OK with text, stores it in tx433Name and posts message 2 so the
     * button and entry are created in messageProcess. An empty name only shows a toast.
     */
    public void addTX433Context() {
        tx433Name = null;
        final EditText et = new EditText(this);
        et.setMaxLines(1);
        et.setSingleLine();
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(et)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = et.getText().toString();
                        if (input.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input, Toast.LENGTH_LONG).show();
                        } else {
                            tx433Name = et.getText().toString();
                            if (tx433Name != null) {
                                // Names longer than 32 characters are cut to 30, so a 40-character
                                // name keeps its first 30.
                                if (tx433Name.length() > 32) {
                                    tx433Name = tx433Name.substring(0, 30);
                                }
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null)
                .show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonRotate:
                // Toggles between 0 and 180 degrees and saves the new value for this device in the
                // database using the column text as written.
                if (mClient.device.rotate == 0) {
                    mClient.device.rotate = 1;
                    mView.setRotate(180.0f);
                } else {
                    mClient.device.rotate = 0;
                    mView.setRotate(0f);
                }
                DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
                        String.format("routate=%d", mClient.device.rotate));
                break;
            case R.id.imageButtonRecord:
                // The selected state marks an active recording; if fileRecorder returns false, the
                // button goes back to idle so it shows the real state.
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months start at zero, hence the +1; names follow yyyyMMdd-HHmmss,
                    // so one taken a second later sorts after this one.
                    String filename = String.format("%04d%02d%02d-%02d%02d%02d.avi"
                            , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
                            , calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
                    );
                    boolean b = mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + filename);
                    if (b == false) {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
                break;
            case R.id.imageButtonPhoto:
                Calendar calendar = Calendar.getInstance();
                String filename = String.format("%04d%02d%02d-%02d%02d%02d.jpg"
                        , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
                        , calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
                );
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + filename);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern {0, 50} vibrates once for 50 ms with no delay, and -1 means no repeat.
                vibrator.vibrate(new long[]{0, 50}, -1);
                break;
            case R.id.imageButtonMic:
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    v.setSelected(false);
                    mView.enableMicrophone(false);
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    v.setSelected(true);
                    mView.enableMicrophone(true);
                }
                break;
            case R.id.imageButtonPlayback:
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    v.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    v.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.doorpanel_stop:
                if (mClient.tx433 == null) break;
                if (mClient.tx433.items.size() <= 0) break;
                // Sends the command for the selected entry's id; the guards above skip it when
                // there is no list or it is empty.
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,
                        SSUDPClient.DOOR_STOP
                );
                break;
            case R.id.doorpanel_up:
                if (mClient.tx433 == null) break;
                if (mClient.tx433.items.size() <= 0) break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,
                        SSUDPClient.DOOR_UP
                );
                break;
            case R.id.doorpanel_dn:
                if (mClient.tx433 == null) break;
                if (mClient.tx433.items.size() <= 0) break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,
                        SSUDPClient.DOOR_DOWN
                );
                break;
            case R.id.doorpanel_lock:
                if (mClient.tx433 == null) break;
                if (mClient.tx433.items.size() <= 0) break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,
                        SSUDPClient.DOOR_LOCK
                );
                break;
            case R.id.imageButtonExit:
                finish();
                Log.e("v", "finish");
                break;
            case R.id.imageButtonAdd:
                if (mClient.tx433 == null) break;
                // At most eight entries can exist; the button does nothing once cnt reaches 8.
                if (mClient.tx433.cnt >= 8) {
                    break;
                }
                addTX433Context();
                break;
            case R.id.imageButtonDel:
                if (mClient.tx433 == null) break;
                // Asks for confirmation with the selected entry's name; on OK it removes that
                // entry and moves the selection to the first remaining button, if any.
                if (radioButtonList.size() < 1) return;
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_set_remove_device_sure))
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                removeButton(current_select_ctrl);
                                current_select_ctrl = 0;
                                if (radioButtonList.size() > 0) radioButtonList.get(0).setChecked(true);
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
        }
    }


    /**
     * Picks a random id from 0 to 16777214 (the bound is exclusive), adds the item, then sends the
     * add with the id read back from the last item in the list.
     */
    void addTX433Obj(String str) {
        Random rnd = new Random();
        int id;
        id = rnd.nextInt(16777215);
        mClient.tx433.addItem(id, str);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size() - 1).id, str);
    }

    void messageProcess(Message msg) {
        Bundle bd = msg.getData();
        byte[] data;
        switch (msg.what) {
            case 0:
                // Bytes 4 to 7 of the payload hold AC power, battery, door operation and door
                // position status.
                data = bd.getByteArray("DOOR_READ");
                ac_power_sts = data[4];
                bt_power_sts = data[5];
                door_op_sts = data[6];
                door_pos_sts = data[7];
                updataDoorLabel();
                break;
            case 1:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            case 2:
                // tx433Name is cleared whenever the dialog opens, so a what-2 message without a
                // confirmed name is ignored.
                if (tx433Name == null) break;
                SegmentedGroup _group = (SegmentedGroup) findViewById(R.id.segmented5);
                addButton(_group, tx433Name);
                _group.setOnCheckedChangeListener(this);
                addTX433Obj(tx433Name);
                // When the new button is the only one, it is checked so current_select_ctrl points
                // at a real entry.
                if (_group.getChildCount() < 2) {
                    radioButtonList.get(0).setChecked(true);
                    current_select_ctrl = 0;
                }
                break;
        }
    }

    /**
     * Stretches the video container to the screen width and scales the height by the same ratio. A
     * 640x480 frame on a 1080-pixel-wide screen gives scale 1.6875 and height 810. A width below 1
     * is ignored so the division is never by zero.
     */
    private void adjVideoViewFrame(int width, int height) {
        if (width < 1) return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = (float) dm.widthPixels / (float) width;
        ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = (int) (height * scale);
        layoutVideoView.setLayoutParams(lp);
    }

    /**
     * Builds the command into a 16-byte buffer and sends the returned length with packet type byte
     * -128. Synchronising on the activity keeps the UI thread's first call and the polling
     * thread's calls from running at the same time. The result goes back to the caller, and the
     * polling loop stops on -1.
     */
    int SmartDoorCtrl(byte cmd) {
        synchronized (this) {
            byte[] mbuf = new byte[16];
            int len = SmartDoorCtrl.RemoteMakeCommand(cmd, mbuf);
            return mClient.sendPacket((byte) -128, mbuf, len);
        }
    }

    void updataDoorLabel(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
