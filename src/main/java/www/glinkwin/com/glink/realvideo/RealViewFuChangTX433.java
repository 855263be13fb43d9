/*
 * Shows a live video feed from a device client and lets the user drive its motor by swiping, send
 * lock, up, down and stop commands to a selected 433 entry, and add or delete those entries.
 * onCreate pops the device from the intent, builds the video view and a Handler that sends every
 * message to messageProcess, then starts a background thread that asks for door status every 1.5
 * seconds. Status replies, frame-size changes and new-entry requests all arrive as Handler
 * messages. current_select_ctrl is the selection index used by the door buttons and deletion; it
 * is saved in onPause and restored by initButton.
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

public class RealViewFuChangTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Video decoder field; nothing in this activity assigns or reads it.
     */
    FFmpeg decoder;
    SSUDPClient mClient;
    SYWRealVideoViewSSUDP2DGL mView;
    RelativeLayout layoutVideoView;
    /**
     * Volatile because the status-polling thread reads it while the UI thread sets it in
     * onDestroy.
     */
    private volatile boolean isExit = false;
    private Handler handler;
    private PowerManager powerManager;// 电源管理对象
    private PowerManager.WakeLock wakeLock;// 唤醒对象
    private LinearLayout videoLayout;
    /**
     * Holds one radio button per 433 entry, in the same order as mClient.tx433.items, so a button
     * index is also an item index.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Index into radioButtonList and mClient.tx433.items of the entry that the door and delete
     * buttons act on.
     */
    private int current_select_ctrl;
    /**
     * Name typed in the add dialog. It is handed to messageProcess case 2 through this field,
     * because that message carries no payload.
     */
    String tx433Name;
    /**
     * Touch-down coordinates that the release position is compared with to get the swipe distance.
     */
    private int prev_x;
    private int prev_y;
    /**
     * Set by any move event and cleared on down or on a small release, so a plain tap sends no
     * motor command.
     */
    private boolean isMoveing=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        hideStatusBar();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The device object is popped from the intent, and only its client is kept for the life of
        // the screen.
        mClient = ((VDevice) VLinkParam.popParam(getIntent())).sclient;
        setContentView(R.layout.real_view_fuchang_tx433);
        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        // Every message, whether from the video view or from this activity, goes through
        // messageProcess on the UI thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // Screen width and height let the video view size its drawing surface. It gets the handler
        // so it can post messages back here.
        mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, metrics.widthPixels, metrics.heightPixels, true, true);
        // Index 0 puts the video under the overlay controls declared in the layout.
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoParam.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(videoParam);
        // Assumes a 1280x960 frame until a message 1 reports the real size.
        adjVideoViewFrame(1280, 960);

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);

        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);

        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

        // Needs mClient already set, because it builds one radio button per stored 433 entry.
        initButton();

        // Asks for status once right away, so the panel does not wait the first 1.5 seconds.
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        isExit = false;

        // Polls door status every 1500 ms. The loop ends when onDestroy sets isExit, or as soon as
        // sendPacket returns -1.
        new Thread() {
            public void run() {
                while (!isExit) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int ret = SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
                    if (-1 == ret) break;
                }
            }
        }.start();
        // Returning true consumes every touch, so the video view gets the whole down-move-up
        // sequence.
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               touchEvent(event);
               return true;
            }
        });
    }


    /**
     * Pairs with CloseSleep. It releases the lock taken in the latest onResume.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * Takes a fresh full wake lock on each resume, which keeps the screen and backlight on while
     * video is visible.
     */
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Passes the new screen size to the video view after a rotation, so it can rescale.
     */
    public void onConfigurationChanged(Configuration cuConfig) {
        super.onConfigurationChanged(cuConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mView.viewAdjust(metrics.widthPixels, metrics.heightPixels);
    }

    protected void onDestroy() {
        // Stops the polling loop.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Inflates a radio button and appends it to both the list and the group, which keeps list
     * index and child index in step. updateBackground restyles the segmented group for its new
     * child count.
     */
    private void addButton(SegmentedGroup seggroup, String name) {
        RadioButton tx433bt = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(tx433bt);

        tx433bt.setText(name);
        seggroup.addView(tx433bt);
        seggroup.updateBackground();
    }

    /**
     * Does nothing if idx is out of range or there are no buttons. The delete command must be sent
     * before delItem, because the id is read from items.get(idx).
     */
    private void removeButton(int idx) {
        SegmentedGroup seggroup = ((SegmentedGroup) this.findViewById(R.id.segmented5));
        if(seggroup.getChildCount()<1)return;
        if(radioButtonList.size()<1)return;
        if(idx>=radioButtonList.size())return;
        seggroup.removeView(radioButtonList.get(idx));
        radioButtonList.remove(idx);
        mClient.send433del(mClient.tx433.items.get(idx).id);
        mClient.tx433.delItem(idx);
        // When the last button was removed, no child is left to restyle.
        if(seggroup.getChildCount()<1)return;
        seggroup.updateBackground();
        // Gives the new last child wrap-content size with zero margins, since the removed one may
        // have been the styled end segment.
        RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, 0, 0, 0);
        seggroup.getChildAt(seggroup.getChildCount()-1).setLayoutParams(rp);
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
        // Saves the selected index under "selected" in the "tx433-selected" preferences, so
        // initButton can restore it next time.
        SharedPreferences oldDevice = getSharedPreferences("tx433-selected", 0);
        SharedPreferences.Editor editor = oldDevice.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();

    }

    private void initButton() {
        // Defaults to 0 and stays 0 when the client has no 433 list.
        current_select_ctrl = 0;
        if (mClient.tx433 == null) return;
        SharedPreferences settings = getSharedPreferences("tx433-selected", 0);
        current_select_ctrl = settings.getInt("selected", 0);
        // A saved index past the current entry count, for example 5 when only 3 remain, falls back
        // to 0.
        if (current_select_ctrl >= mClient.tx433.cnt)
            current_select_ctrl = 0;
        SegmentedGroup seggroup = ((SegmentedGroup) this.findViewById(R.id.segmented5));
        for (int i = 0; i < mClient.tx433.cnt; i++) {
            addButton(seggroup, mClient.tx433.items.get(i).name);
            seggroup.setOnCheckedChangeListener(this);
            // Checks the restored button while the loop builds the list, so the selection shows on
            // screen.
            if (i == current_select_ctrl)
                radioButtonList.get(current_select_ctrl).setChecked(true);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checkedId argument is not used. The loop finds the checked button in radioButtonList
        // instead; if several are checked, the last one wins.
        group.getChildCount();
        for (int i = 0; i < radioButtonList.size(); i++) {
            if (radioButtonList.get(i).isChecked()) {
                current_select_ctrl = i;
            }
        }
    }

    /**
     * A tap resets the motor with motorMotion(0, 0). A release then sends one step along whichever
     * axis moved more: type 0x00 horizontal, 0x01 vertical.
     */
    public boolean touchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                // Each new touch first sends a zero motion of type 0.
                mClient.motorMotion(0, (byte) 0x00);
                break;
            case MotionEvent.ACTION_MOVE:
                //隨手指移動
                isMoveing = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int delta_H = (int) event.getX() - prev_x;
                int delta_V = (int) event.getY() - prev_y;
                // Moves under 5 pixels on both axes count as a tap, even if move events arrived.
                if (Math.abs(delta_H) < 5 && Math.abs(delta_V) < 5) {
                    isMoveing = false;
                }
                if (isMoveing) {
                    isMoveing = false;
                    // Example: down at (100,200) and up at (160,210) gives delta_H 60 and delta_V
                    // 10, so motorMotion(60, 0) is sent. Down at (100,200) and up at (104,150)
                    // gives delta_V -50 with a larger magnitude, so motorMotion(-50, 1) is sent.
                    if (Math.abs(delta_H) > Math.abs(delta_V)) {
                        mClient.motorMotion(delta_H, (byte) 0x00);
                    } else {
                        mClient.motorMotion(delta_V, (byte) 0x01);
                    }
                }
                break;
        }
        return true;
    }
    /**
     * Shows a single-line name dialog. A valid name is stored in tx433Name and posted as message
     * 2, and messageProcess then builds the button and the entry.
     */
    public void addTX433Context() {
        tx433Name=null;
        final EditText devName = new EditText(this);
        devName.setMaxLines(1);
        devName.setSingleLine();
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(devName)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newDeviceName = devName.getText().toString();
                        // An empty name only shows a toast, and no message is posted.
                        if (newDeviceName.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null)
                                    + newDeviceName, Toast.LENGTH_LONG).show();
                        } else {
                            tx433Name = devName.getText().toString();
                            if (tx433Name != null) {
                                // Names longer than 32 characters are cut to their first 30. A
                                // 40-character name becomes 30 characters; a name of exactly 32 is
                                // kept.
                                if (tx433Name.length() > 32) {
                                    tx433Name = tx433Name.substring(0, 30);
                                }
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonRotate:
                // Toggles between 0 and 180 degrees and stores the flag on the device object. It
                // then saves the flag through DataBase, keyed by the client's strcid.
                if (0 == mClient.device.rotate) {
                    mClient.device.rotate=1;
                    mView.setRotate(180.0f);
                } else {
                    mClient.device.rotate=0;
                    mView.setRotate(0);
                }
                DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
                        String.format("routate=%d",mClient.device.rotate));
                break;
            case R.id.imageButtonExit:
                this.finish();
                Log.e("v", "finish");
                break;
            case R.id.imageButtonMic:
                // The button's selected state records whether the microphone is on. Each click
                // flips it and swaps the icon.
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
            case R.id.imageButtonPhoto:
                Calendar calendar = Calendar.getInstance();
                // File name from the local time as yyyyMMdd-HHmmss.jpg. One is added to the month
                // because Calendar months start at 0.
                String recoderName = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + recoderName);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Pattern {0, 50}: no delay, then one 50 ms pulse. Repeat index -1 plays it once.
                long[] patter = {0, 50};
                vibrator.vibrate(patter, -1);

                break;
            case R.id.imageButtonRecord:
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ImageButton imgBtn = (ImageButton) v;
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    Calendar c = Calendar.getInstance();
                    String aviName = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH) + 1,
                            c.get(Calendar.DAY_OF_MONTH),
                            c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE),
                            c.get(Calendar.SECOND));
                    // If the recorder cannot open the file, the icon and selected state go back,
                    // so the button does not show recording.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + aviName)) {
                        imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
                break;

            case R.id.imageButtonAdd: {
                if(mClient.tx433==null)break;
                // New entries are only offered while fewer than 8 exist.
                if(mClient.tx433.cnt<8)
                    addTX433Context();
            }
            break;
            case R.id.imageButtonDel: {
                if(mClient.tx433 == null) break;
                // Deletion needs at least one button, and CheckTX433Delete.isDelete must accept
                // the current index.
                if ((radioButtonList.size() < 1) || (!CheckTX433Delete.isDelete(current_select_ctrl))) {
                    break;
                }
                new AlertDialog.Builder(RealViewFuChangTX433.this)
                        .setTitle(this.getString(R.string.str_set_remove_device_sure))//设置对话框标题
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)//设置显示的内容
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {//添加确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                dialog.dismiss();
                                // After removal the selection goes back to 0, and the first
                                // remaining button is checked so the UI and the index agree.
                                removeButton(current_select_ctrl);
                                current_select_ctrl=0;
                                if(radioButtonList.size()>0)
                                    radioButtonList.get(current_select_ctrl).setChecked(true);
                            }
                        }).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {//添加返回按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//响应事件
                        dialog.dismiss();
                    }
                }).create().show();
            }
            break;
            case R.id.doorpanel_lock:
                if(mClient.tx433 == null) break;
                // Each door button sends its command to the id of the selected entry, and only
                // when the list has entries.
                if (mClient.tx433.items.size() > 0)
                {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,SSUDPClient.DOOR_LOCK);
                }
                break;
            case R.id.doorpanel_dn:
                if(mClient.tx433 == null) break;
                if (mClient.tx433.items.size() > 0)
                {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,SSUDPClient.DOOR_DOWN);
                }
                break;
            case R.id.doorpanel_up:
                if(mClient.tx433 == null) break;
                if (mClient.tx433.items.size() > 0)
                {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,SSUDPClient.DOOR_UP);
                }
                break;
            case R.id.doorpanel_stop:
                if(mClient.tx433 == null) break;
                if (mClient.tx433.items.size() > 0)
                {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id,SSUDPClient.DOOR_STOP);
                }
                break;
        }
    }
    /**
     * Makes a random id in 0 to 0xFFFFFE, adds the entry, then sends the add command with the id
     * of the last item in the list and the name in tx433Name.
     */
    void addTX433Obj(String name){
        Random rd = new Random();
        mClient.tx433.addItem(rd.nextInt(0xFFFFFF),name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,tx433Name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    // Handle message
    void messageProcess(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            case 0: {
                // Bytes 4 to 7 of the block are read as AC power, battery, door operation and door
                // position status.
                byte[] doorBlock = b.getByteArray("DOOR_READ");
                ac_power_sts = doorBlock[4];
                bt_power_sts = doorBlock[5];
                door_op_sts = doorBlock[6];
                door_pos_sts = doorBlock[7];
                updataDoorLabel();
            }
            break;
            case 1:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            case 2: {
                if(tx433Name!=null){
                    SegmentedGroup seggroup = ((SegmentedGroup) this.findViewById(R.id.segmented5));

                    addButton(seggroup, tx433Name);
                    seggroup.setOnCheckedChangeListener(this);
                    addTX433Obj(tx433Name);
                    // When the new button is the only child, it is checked and becomes the
                    // selection.
                    if(seggroup.getChildCount()<2) {
                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl=0;
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Fits the video container to the screen width and scales the height to keep the frame's
     * aspect ratio. Example: a 1280x960 frame on a 1080-pixel-wide screen gives scale 0.84375 and
     * height 810.
     */
    private void adjVideoViewFrame(int w, int h) {
        // A width below 1 is ignored, which also avoids dividing by zero.
        if (w < 1)
            return;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float scale = (float) metrics.widthPixels / (float) w;
        ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = (int) ((float) h * scale);
        layoutVideoView.setLayoutParams(params);
    }

    /**
     * Synchronized on the activity, so the polling thread and UI-thread calls never build and send
     * packets at the same time. SmartDoorCtrl.RemoteMakeCommand writes the command into a 16-byte
     * buffer and returns its length, and that many bytes are sent. The result of sendPacket is
     * returned; -1 stops the polling loop.
     */
    int SmartDoorCtrl(byte ctrlCode) {
        synchronized (this) {
            byte[] pbuf = new byte[16];
            int emit_len = SmartDoorCtrl.RemoteMakeCommand(ctrlCode, pbuf);
            return mClient.sendPacket((byte) -128, pbuf, emit_len);
        }
    }

    private byte ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts;
    private TextView labelACPowerSts, labelDoorSts, labelBTPowerSts;

    void updataDoorLabel() {
    }
}
