/*
 * Full-screen live-video activity that also works a door through a list of tx433 remote entries
 * held in the shared device client. onCreate takes the client from the intent, builds the video
 * view and gives it a Handler, and every message posted to that Handler is routed to
 * messageProcess on the UI thread. A background thread asks for the door status every 1.5 s. Radio
 * buttons mirror mClient.tx433.items index for index, and current_select_ctrl chooses which entry
 * the door buttons, delete and the saved preference refer to. Swipes on the video become
 * motorMotion calls.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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

/**
 * RealViewJuGuangTX433
 * 实时视频显示界面, 带433遥控器控制
 */
public class RealViewJuGuangTX433 extends Activity implements
        RadioGroup.OnCheckedChangeListener,View.OnClickListener{
    /**
     * Container of the video view; adjVideoViewFrame resizes its height to keep the frame's aspect
     * ratio at full screen width.
     */
    RelativeLayout layoutVideoView;
    SYWRealVideoViewSSUDP2DGL mView;
    SSUDPClient mClient;
    FFmpeg decoder ;
    private Handler handler;
    /**
     * Volatile so the polling thread started in onCreate sees the write made by onDestroy on the
     * UI thread.
     */
    private volatile boolean isExit = false;
    /**
     * Index i here must match index i of mClient.tx433.items; initButton, removeButton and message
     * 2 change both together.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Selected entry, used as an index into both radioButtonList and tx433.items; saved in onPause
     * and restored in initButton.
     */
    private int current_select_ctrl;
    private LinearLayout videoLayout;
    /**
     * Touch-down position; touchEvent subtracts it from the release position to get the swipe
     * vector.
     */
    private int prev_x;
    private int prev_y;
    /**
     * Created anew on each onResume by CloseSleep and released in onPause.
     */
    private PowerManager.WakeLock wakeLock = null;//声明一个WakeLock对象
    private PowerManager powerManager = null;//声明一个PowerManager对象
    /**
     * Set by any ACTION_MOVE, then cleared on release if the total displacement turns out to be
     * tiny.
     */
    private boolean isMoveing = false;
    private TextView labelDoorSts;
    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;

    /**
     * These four status bytes are copied from bytes 4 to 7 of the DOOR_READ payload in
     * messageProcess.
     */
    private byte ac_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    private byte bt_power_sts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts requestWindowFeature before
        // content is added.
        hideStatusBar();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Intent intent = getIntent();
        // The popped VDevice supplies the client that every video, audio and door call below goes
        // through.
        VDevice vDevice = (VDevice) VLinkParam.popParam(intent);
        mClient = vDevice.sclient;
        setContentView(R.layout.real_view_juguang_tx433);
        videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);

        layoutVideoView = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);

        // Created on the UI thread and before mView, so messages the view posts are handled on the
        // UI thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }

        };

        // The view gets the handler, the client and the full screen size in pixels.
        mView = new SYWRealVideoViewSSUDP2DGL(this,handler,
                mClient,metrics.widthPixels,metrics.heightPixels,true,true);

        layoutVideoView.addView(mView,0);
        RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0,0,0,0);
        mView.setLayoutParams(params);
        // Starts from an assumed 1280x960 frame; on a 1080 px wide screen adj is 0.84375, giving a
        // height of 810 px.
        adjVideoViewFrame(1280,960);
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
        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
        labelDoorSts    = (TextView)findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);
        // Needs both mClient and the inflated layout, so it runs after setContentView and the
        // client lookup.
        initButton();
        // 读取门状态
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        isExit = false;
        // Polling loop: sleeps 1500 ms, then sends a status read, until isExit is set or a send
        // fails.
        new Thread(){
            public void run(){
                while (!isExit){
                    try {
                        sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A return of -1 from sendPacket ends polling for the rest of this activity's
                    // life; nothing restarts it.
                    if(-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS)) break;
                }
            }
        }.start();
        // touchEvent always returns true, so the video view consumes every touch.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return touchEvent(motionEvent);
            }
        });
    }

    /**
     * Relies on onResume having run CloseSleep first so that wakeLock is set.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * Asks for a new FULL_WAKE_LOCK on each resume; the matching release is in onPause through
     * releaseSleep.
     */
    private void CloseSleep() {
        // 获取电源管理器对象
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        //保持屏幕常亮
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();//点亮屏幕
    }

    private void hideStatusBar(){
        //隐藏状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flag hides the status bar; together with the no-title feature the video
        // gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Gives the view the new display size so it can refit after a rotation or a size change.
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    @Override
    protected void onDestroy() {
        // The polling thread only checks the flag after it wakes, so one more status read may go
        // out up to 1.5 s later.
        isExit = true;
        super.onDestroy();
    }


    /**
     * Appends the inflated button to both the list and the group, so list index and child order
     * stay the same.
     */
    private void addButton(SegmentedGroup g,String name) {
        RadioButton rb = (RadioButton)this.getLayoutInflater().inflate(R.layout.radio_button_item,
                null);
        radioButtonList.add(rb);
        rb.setText(name);
        g.addView(rb);
        g.updateBackground();
    }

    /**
     * Does nothing if the group or the list is empty or sel is out of range. Otherwise it removes
     * the view, the list entry and the client item, then resets the new last child to zero
     * margins.
     */
    private void removeButton(int sel) {
        SegmentedGroup groupTX433 = (SegmentedGroup)findViewById(R.id.segmented5);
        if(groupTX433.getChildCount() < 1) return;
        if(radioButtonList.size() < 1) return;
        if(sel >= radioButtonList.size()) return;
        groupTX433.removeView(radioButtonList.get(sel));
        radioButtonList.remove(sel);
        // Must come before delItem, because the id is read from the item at sel, which delItem
        // then removes.
        mClient.send433del(mClient.tx433.items.get(sel).id);
        mClient.tx433.delItem(sel);
        if(groupTX433.getChildCount() < 1) return;
        groupTX433.updateBackground();
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0,0,0);
        // The last remaining segment gets WRAP_CONTENT with zero margins.
        groupTX433.getChildAt(groupTX433.getChildCount() - 1).setLayoutParams(layoutParams);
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
        // Stores the selected index in the "tx433-selected" preferences under "selected" for the
        // next initButton.
        SharedPreferences prerefs = getSharedPreferences("tx433-selected",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prerefs.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();
    }

    /**
     * Without a tx433 list no buttons are built and the selection stays 0. A saved index at or
     * beyond cnt falls back to 0, so a saved 3 with cnt 2 gives 0.
     */
    private void initButton(){
        current_select_ctrl = 0;
        if(mClient.tx433 == null) return;
        SharedPreferences prerefs = getSharedPreferences("tx433-selected",Context.MODE_PRIVATE);
        current_select_ctrl = prerefs.getInt("selected",0);
        if(current_select_ctrl >= mClient.tx433.cnt) current_select_ctrl = 0;
        SegmentedGroup groupTX433 = (SegmentedGroup)findViewById(R.id.segmented5);
        for(int i = 0;i < mClient.tx433.cnt;i++){
            addButton(groupTX433,mClient.tx433.items.get(i).name);
            // Set before setChecked below, so checking the saved button fires onCheckedChanged;
            // setting it again on each pass has no further effect.
            groupTX433.setOnCheckedChangeListener(this);
            // Checking fires onCheckedChanged, which recomputes current_select_ctrl from the list
            // and leaves it at the same index.
            if(i == current_select_ctrl) radioButtonList.get(current_select_ctrl).setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i){
        radioGroup.getChildCount();
        for(int c = 0;c < radioButtonList.size();c++){
            if(radioButtonList.get(c).isChecked()){
                current_select_ctrl = c;
            }
        }
    }

    /**
     * Down stores the start point and sends motorMotion(0, 0). Up or cancel sends the longer axis
     * of the swipe, x with 0 or y with 1. Down at (100,200) and up at (160,210) gives x=60, y=10
     * and motorMotion(60, 0).
     */
    public boolean touchEvent(MotionEvent event){
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int)event.getX();
                prev_y = (int)event.getY();
                mClient.motorMotion(0 , (byte) 0);
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int x = ((int)event.getX()) - prev_x;
                int y = ((int)event.getY()) - prev_y;
                // Less than 5 px on both axes counts as a tap, so only the zero motion sent on
                // touch-down reaches the client.
                if(Math.abs(x) < 5 && Math.abs(y) < 5) isMoveing = false;
                if(isMoveing){
                    isMoveing = false;
                    if(Math.abs(x) > Math.abs(y)) mClient.motorMotion(x , (byte) 0);
                    else mClient.motorMotion(y , (byte) 1);
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    String tx433Name;

    /**
     * Shows a name dialog. An empty name only shows a toast; any other name is stored in tx433Name
     * and message 2 is posted. A name longer than 32 characters is cut to 30, so 40 becomes 30 and
     * exactly 32 stays.
     */
    public void addTX433Context(){
        tx433Name = null;
        final EditText nameEdit = new EditText(this);
        nameEdit.setMaxLines(1);
        nameEdit.setSingleLine();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(nameEdit).setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String ret = nameEdit.getText().toString();
                        if (ret.equals("")){
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null)+ret,
                                    Toast.LENGTH_LONG).show();
                        }else{
                            tx433Name = nameEdit.getText().toString();
                            if(tx433Name != null) {
                                if (tx433Name.length() > 32)
                                    tx433Name = tx433Name.substring(0, 30);
                                // messageProcess case 2 reads tx433Name on the UI thread to create
                                // the button and the client item.
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.str_cancle), null).show();
    }

    /**
     * The four door buttons send their command with the id of the selected entry and send nothing
     * when the list is empty. current_select_ctrl must therefore be a valid index.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doorpanel_dn://关门
                if (mClient.tx433 == null) return;
                if (mClient.tx433.items.size() > 0) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                }
                break;
            case R.id.doorpanel_lock:
                if (mClient.tx433 == null) return;
                if (mClient.tx433.items.size() > 0) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                }
                break;
            case R.id.doorpanel_stop:
                if (mClient.tx433 == null) return;
                if (mClient.tx433.items.size() > 0) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                }
                break;
            case R.id.doorpanel_up://开门
                if (mClient.tx433 == null) return;
                if (mClient.tx433.items.size() > 0) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                }
                break;
            case R.id.imageButtonExit:
                finish();
                Log.e("v", "finish");
                break;
            case R.id.imageButtonDel://删除自己的433设备
                if (mClient.tx433 == null) return;
                if (radioButtonList.size() < 1) return;
                // The confirmation dialog appears only when CheckTX433Delete.isDelete accepts the
                // selected index.
                if (CheckTX433Delete.isDelete(current_select_ctrl)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.str_set_remove_device_sure));
                    builder.setMessage(mClient.tx433.items.get(current_select_ctrl).name);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After removal the selection goes back to 0 and the first remaining
                            // button is checked, which fires onCheckedChanged.
                            removeButton(current_select_ctrl);
                            current_select_ctrl = 0;
                            if (radioButtonList.size() > 0) {
                                radioButtonList.get(0).setChecked(true);
                            }

                        }

                    });
                    builder.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    AlertDialog adRemove = builder.create();
                    adRemove.show();
                }
                break;
            case R.id.imageButtonAdd:
                if (mClient.tx433 == null) return;
                // New entries can only be added while cnt is below 8.
                if (mClient.tx433.cnt < 8) {
                    addTX433Context();
                }
                break;
            case R.id.imageButtonMic:
                // The button's selected state records whether the microphone is on; each press
                // flips both the icon and the view setting.
                if (view.isSelected()) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    view.setSelected(false);
                    mView.enableMicrophone(false);
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    view.setSelected(true);
                    mView.enableMicrophone(true);
                }
                break;
            case R.id.imageButtonPlayback:
                if (view.isSelected()) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    view.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    view.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.imageButtonPhoto:
                Calendar cal = Calendar.getInstance();
                // Names the photo by local time as yyyyMMdd-HHmmss.jpg; the month gets 1 added
                // because Calendar months start at 0.
                String fileName = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + fileName);
                Vibrator vibratorSaveIMG = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                // Waits 0 ms and then vibrates for 50 ms; the -1 below means the pattern is not
                // repeated.
                long[] patternSaveIMG = {0,50};   // 停止 开启
                vibratorSaveIMG.vibrate(patternSaveIMG, -1);
                break;
            case R.id.imageButtonRecord:
                boolean sel = view.isSelected();
                if(sel){
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    view.setSelected(false);
                    mView.fileRecorderClose();
                }else{
                    ImageButton btn = (ImageButton) view;
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    view.setSelected(true);
                    Calendar now = Calendar.getInstance();
                    String aviName = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    // If the recorder does not start, the icon and the selected state go back to
                    // not recording.
                    if(!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + aviName)){
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        view.setSelected(false);
                    }
                }
                break;

            case R.id.imageButtonRotate:
                // Switches between rotate 0 with 0° and rotate 1 with 180°, then stores the value
                // through updateDevice.
                if(mClient.device.rotate == 0){
                    mClient.device.rotate = 1;
                    mView.setRotate(180f);
                }else {
                    mClient.device.rotate = 0;
                    mView.setRotate(0f);
                }
                DataBase db = DataBase.getInstance();
                db.updateDevice(mClient.clientCfg.strcid,String.format("routate=%d", mClient.device.rotate));
                break;
        }
    }


    /**
     * Gives the new item a random id in the range 0 to 0xFFFFFF, exclusive, then reads the id back
     * from the last item and sends it with tx433Name.
     */
    void addTX433Obj(String name){
        Random r = new Random();
        mClient.tx433.addItem(r.nextInt(0xFFFFFF),name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,tx433Name);
    }

    /**
     * what 0 carries door status bytes, what 1 carries frame width and height in arg1 and arg2,
     * and what 2 adds the entry named in tx433Name.
     */
    void messageProcess(Message msg){
        Bundle b;
        switch (msg.what){
            case 0:
                b = msg.getData();
                // The payload needs at least 8 bytes: AC power, battery, operation and position
                // are at indices 4 to 7.
                byte value[] = b.getByteArray("DOOR_READ");
                ac_power_sts = value[4];
                bt_power_sts = value[5];
                door_op_sts  = value[6];
                door_pos_sts = value[7];
                // updataDoorLabel has an empty body, so the labels do not change here.
                updataDoorLabel();
                break;
            case 1:
                adjVideoViewFrame(msg.arg1,msg.arg2);
                break;
            case 2:
                if(tx433Name == null) break;
                SegmentedGroup groupTX433 = (SegmentedGroup)findViewById(R.id.segmented5);
                addButton(groupTX433,tx433Name);
                groupTX433.setOnCheckedChangeListener(this);
                addTX433Obj(tx433Name);
                // If this is the only button, check it and make it the selection.
                if(groupTX433.getChildCount() < 2) {
                    radioButtonList.get(0).setChecked(true);
                    current_select_ctrl = 0;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Scales to full screen width: a 640x480 frame on a 1080 px screen gives adj 1.6875 and a
     * height of 810 px. w below 1 is ignored, which avoids dividing by zero.
     */
    private void adjVideoViewFrame(int w,int h){
        if(w < 1) return;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float adj = metrics.widthPixels / (float)w;
        ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = (int)(h * adj);
        layoutVideoView.setLayoutParams(layoutParams);
    }

    /**
     * Builds the body in a 16-byte buffer with RemoteMakeCommand and sends bodyLen bytes of it
     * with type byte -128. Synchronizing on the activity keeps calls from the UI thread and the
     * polling thread from overlapping.
     */
    int SmartDoorCtrl(byte cmd){
        synchronized (this){
            byte[] body = new byte[16];
            int bodyLen = SmartDoorCtrl.RemoteMakeCommand(cmd, body);
            return mClient.sendPacket((byte) -128 , body , bodyLen);
        }
    }

    void updataDoorLabel(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
