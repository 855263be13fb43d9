/*
 * Shows live video from a networked device and controls a list of 433 remote entries through the
 * SSUDPClient taken from the launching intent. onCreate builds the video view, wires the toolbar
 * and door-panel buttons to onClick, fills a segmented radio group from mClient.tx433, and starts
 * a thread that asks the door for its status every 1.5 seconds. Replies and follow-up work arrive
 * as Handler messages in messageProcess. current_select_ctrl indexes both radioButtonList and
 * mClient.tx433.items, so the two lists must stay in the same order; the selection is saved on
 * pause and restored on create.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RealViewSmartDoorTX433 extends Activity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {
    private TextView labelACPowerSts; 	//AC 供电状态
    private TextView labelBTPowerSts; 	//BATTERY电池电量状态
    private TextView labelDoorSts;  	//门最后一次操作结果
    private byte ac_power_sts; 			//AC 供电状态
    private byte bt_power_sts; 			//BATTERY电池电量状态
    private byte door_op_sts; 			//最后一次操作结果

    /**
     * Door position byte, filled from byte 7 of the DOOR_READ payload in messageProcess.
     */
    private byte door_pos_sts;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Created on the UI thread in onCreate, so messageProcess runs on the UI thread; also given to
     * the video view and used by the add-name dialog to post message 2.
     */
    private Handler handler;
    // 轮询线程的退出标志
    private volatile boolean isExit = false;
    FFmpeg decoder;
    SYWRealVideoViewSSUDP2DGL mView;
    SSUDPClient mClient;

    /**
     * Holds one RadioButton per tx433 entry in the same order, so button i stands for
     * mClient.tx433.items.get(i).
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Index of the selected remote in radioButtonList and tx433.items; the door-panel buttons send
     * to this entry.
     */
    private int current_select_ctrl;
    /**
     * 打开休眠
     */
    private void releaseSleep() {
        // Releases the lock taken by CloseSleep in onResume, so each resume/pause pair holds it
        // exactly once.
        wakeLock.release();
    }

    /**
     * 关闭休眠
     */
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while this view is in front; onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    /**
     * 隐藏状态栏
     */
    private void hideStatusBar() {
        // requestWindowFeature must run before setContentView, which is why hideStatusBar is
        // called at the start of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();

        // The screen size read here is passed to the video view and used to scale its frame.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent intent = getIntent();
        // The device handed over by the launching intent supplies the client that every send in
        // this screen goes through, so it must be read before any button or the poll thread can
        // act.
        mClient = ((VDevice)VLinkParam.popParam(intent)).sclient;

        setContentView(R.layout.real_view_smart_door_tx433);
        videoLayout = (LinearLayout) this.findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
        // Every message posted to this handler goes to messageProcess, which switches on msg.what
        // (0 status, 1 frame size, 2 new remote).
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // The view receives the handler, the client and the current screen size in pixels.
        mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true, true);
        // Index 0 puts the video first among the layout's children, so it is drawn beneath the
        // other children.
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(lp);
        // Sizes the frame for a 1280x960 picture until a message 1 brings another size; see
        // adjVideoViewFrame for the numbers.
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
        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        // The full-screen button starts hidden; a tap on the video toggles it in touchEvent.
        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
        //*********************  初始化Button  **********************
        initButton();

        //*********************  要求门返回自己的状态  **************
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        isExit = false;
        // Polling thread: it sends a status request every 1500 ms until onDestroy sets isExit or a
        // send fails.
        new Thread()
        {
            @Override
            public void run() {
                while (!isExit)
                {
                    try {
                        // An interrupt is only printed; the loop still goes on to send the
                        // request.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A -1 from the send ends polling for good; nothing in this screen starts it
                    // again.
                    if( -1 ==SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS))
                    {
                        break;
                    }
                }
            }
        }.start();
        // Every touch on the video goes to touchEvent and is consumed by returning true.
        mView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Passes the width and height in effect after the change, such as a turn between landscape
        // and portrait.
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }



    @Override
    protected void onDestroy() {
        // The poll thread sees this flag only at the top of its loop, so it may still finish one
        // sleep and one send after the screen is destroyed.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Appends a button both to radioButtonList and to the group; callers must append the matching
     * tx433 entry so the indexes stay aligned.
     */
    private void addButton(SegmentedGroup g, String str){
        RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(btn);
        btn.setText(str);
        g.addView(btn);
        g.updateBackground();
    }
    /**
     * Removes the button and the remote at index; out-of-range or empty cases return before
     * anything is changed or sent.
     */
    private void removeButton(int index){
        SegmentedGroup g = (SegmentedGroup) findViewById(R.id.segmented5);
        if(g.getChildCount() < 1)
            return;
        if(radioButtonList.size()<1)
            return;
        if(index >= radioButtonList.size())
            return;

        g.removeView(radioButtonList.get(index));
        radioButtonList.remove(index);

        // The item's id is read before delItem removes the entry, so the delete command carries
        // the right id.
        mClient.send433del(mClient.tx433.items.get(index).id);
        mClient.tx433.delItem(index);

        if(g.getChildCount()<1)
            return;
        g.updateBackground();
        // 最后一个按钮的 margin 清零
        RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );
        rl.setMargins(0, 0, 0, 0);
        // Only the last remaining child gets zero margins; with three buttons and the last one
        // deleted, the new last button gets them.
        g.getChildAt(g.getChildCount()-1).setLayoutParams(rl);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the view is in front; onPause releases it.
        CloseSleep();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        releaseSleep();
        // Saved under preferences file "tx433-selected", key "selected"; initButton reads it back
        // on the next create.
        SharedPreferences sysData=getSharedPreferences("tx433-selected", 0);
        SharedPreferences.Editor spfe=sysData.edit();
        spfe.putInt("selected", current_select_ctrl);
        spfe.commit();
    }

    /**
     * Restores the saved selection and builds one button per tx433 entry; with no tx433 no buttons
     * are made and the selection stays 0.
     */
    private void initButton(){
        current_select_ctrl = 0;
        if(mClient.tx433!=null){
            SharedPreferences rf=getSharedPreferences("tx433-selected", 0);
            current_select_ctrl = rf.getInt("selected", 0);
            // A saved index that no longer exists falls back to 0, e.g. saved 3 with only 2
            // remotes left gives 0.
            if(current_select_ctrl>=mClient.tx433.cnt)
                current_select_ctrl = 0;
            SegmentedGroup g = (SegmentedGroup) findViewById(R.id.segmented5);
            for(int i = 0 ; i < mClient.tx433.cnt ; i++){
                addButton(g, mClient.tx433.items.get(i).name);
                g.setOnCheckedChangeListener(this);
                if(i==current_select_ctrl){
                    // Checking the button after the listener is set also runs onCheckedChanged,
                    // which sets the same index again.
                    radioButtonList.get(current_select_ctrl).setChecked(true);
                }
            }
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        int nChildCount = group.getChildCount();
        for(int i=0;i<radioButtonList.size();i++){
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;
            }
        }
    }
    private boolean isMoveing = false;
    private int prev_x;
    private int prev_y;
    /**
     * DOWN records the start point and sends motorMotion(0, 0); UP or CANCEL measures the drag. A
     * short or still touch toggles the full-screen button; a drag sends the longer axis, e.g.
     * dx=40, dy=-10 sends motorMotion(40, 0), and dx=3, dy=-60 sends motorMotion(-60, 1).
     */
    public boolean touchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x =  (int) event.getX();
                prev_y =  (int) event.getY();
                mClient.motorMotion(0, (byte)0);

                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dx =  (int) event.getX() - prev_x;
                int dy =  (int) event.getY() - prev_y;

                // A drag shorter than 5 px on both axes counts as a tap even if MOVE events
                // arrived.
                if(Math.abs(dx) < 5 && Math.abs(dy) < 5)
                    isMoveing = false;
                if (!isMoveing){
                    if (findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE){
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
                    }
                }
                if(isMoveing == true){
                    isMoveing = false;
                    if(Math.abs(dx) > Math.abs(dy))
                        mClient.motorMotion(dx, (byte)0);
                    else
                        mClient.motorMotion(dy, (byte)1);
                }

                break;
            default:
                break;
        }
        return true;
    }
    String tx433Name;
    /**
     * Asks for a name in a one-line dialog; an empty entry only shows a toast, otherwise the name
     * is kept in tx433Name and message 2 makes messageProcess add the button and the remote.
     */
    public void addTX433Context(){
        try{
            tx433Name=null;
            final EditText et = new EditText(this);
            et.setMaxLines(1);
            et.setSingleLine();
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.str_input_name))
                    .setIcon(android.R.drawable.ic_input_add)
                    .setView(et)
                    .setPositiveButton(getString(R.string.str_ok), new  DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            String input = et.getText().toString();
                            if (input.equals("")) //判断是否是空白
                            {
                                Toast.makeText(getApplicationContext(),getString(R.string.str_devicename_null) + input, Toast.LENGTH_LONG).show();
                            } else {
                                tx433Name = et.getText().toString();

                                if(tx433Name!=null){
                                    // A name over 32 characters is cut to its first 30; a
                                    // 40-character name keeps 30, a 32-character one is kept
                                    // whole.
                                    if(tx433Name.length()>32)
                                        tx433Name = tx433Name.substring(0,30);
                                    handler.sendEmptyMessage(2);

                                }

                            }
                        }
                    }).setNegativeButton(getString(R.string.str_cancle), null).show();
        }catch (Exception e){}
    }
    /**
     * Tracks which of the two layouts the full-screen button last chose: toolbar hidden in
     * landscape, or toolbar shown in portrait.
     */
    private boolean fullScreen = false;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonRotate:
                // rotate holds 0 or 1, shown as 0 or 180 degrees, and the new value is written to
                // the database under the column name as spelled here.
                if(mClient.device.rotate == 0) {
                    mClient.device.rotate = 1;
                    mView.setRotate(180);
                } else {
                    mClient.device.rotate = 0;
                    mView.setRotate(0);
                }
                DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("routate=%d",mClient.device.rotate));
                break;
            case R.id.imageButtonExit:
                Log.e("v","finish");
                this.finish();
                break;
            case R.id.imageButtonMic: {
                // The button's selected state decides which way the toggle goes, so the icon and
                // the microphone change together.
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    v.setSelected(false);
                    mView.enableMicrophone(false);
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    v.setSelected(true);
                    mView.enableMicrophone(true);
                }
            }
            break;
            case R.id.imageButtonPlayback: {
                // Same toggle pattern as the microphone, driving enableVoice instead.
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    v.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    v.setSelected(true);
                    mView.enableVoice(true);
                }
            }
            break;
            case R.id.imageButtonRecord: {
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ImageButton tb = (ImageButton) v;
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    Calendar rightNow = Calendar.getInstance();
                    // File name follows yyyyMMdd-HHmmss.avi; MONTH gets 1 added because Calendar
                    // months count from 0.
                    String fileName = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            rightNow.get(Calendar.YEAR),
                            rightNow.get(Calendar.MONTH) + 1,
                            rightNow.get(Calendar.DAY_OF_MONTH),
                            rightNow.get(Calendar.HOUR_OF_DAY),
                            rightNow.get(Calendar.MINUTE),
                            rightNow.get(Calendar.SECOND));

                    // If the recorder fails to open the file, the button goes back to its idle
                    // icon and unselected state.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + fileName)) {
                        tb.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
            }
            break;
            case R.id.imageButtonPhoto: {
                Calendar rightNow = Calendar.getInstance();
                String fileName = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        rightNow.get(Calendar.YEAR),
                        rightNow.get(Calendar.MONTH) + 1,
                        rightNow.get(Calendar.DAY_OF_MONTH),
                        rightNow.get(Calendar.HOUR_OF_DAY),
                        rightNow.get(Calendar.MINUTE),
                        rightNow.get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + fileName);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // With repeat index -1 the pattern plays once: no delay, then a 50 ms pulse after
                // the photo is saved.
                long[] pattern = {0, 50}; // OFF/ON
                vibrator.vibrate(pattern, -1);
            }
            break;
            case R.id.imageButtonFullScreen: {
                if (!fullScreen) {
                    fullScreen = true;
                    findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    fullScreen = false;
                    findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The view is told the display size read right after the orientation request.
                mView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
            }
            break;
            case R.id.imageButtonAdd: {

                if (mClient.tx433 == null)
                    return;
                // At most 8 remotes; further adds are ignored.
                if (mClient.tx433.cnt >= 8)
                    return;
                addTX433Context();
            }
            break;
            case R.id.imageButtonDel: {
                if (mClient.tx433 == null)
                    return;
                int cnt = radioButtonList.size();
                if (cnt < 1)
                    break;

                // Deletion goes ahead only when CheckTX433Delete.isDelete accepts the selected
                // index.
                if (!CheckTX433Delete.isDelete(current_select_ctrl))
                    break;
                new AlertDialog.Builder(RealViewSmartDoorTX433.this)
                        .setTitle(getString(R.string.str_set_remove_device_sure)) // 设置标题
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() { // 设置肯定按钮
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After removal the selection returns to index 0 and the first
                                // remaining button is checked.
                                removeButton(current_select_ctrl);
                                current_select_ctrl = 0;
                                if(radioButtonList.size()>0) {
                                    radioButtonList.get(0).setChecked(true);
                                }
                            }
                        }).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {// 设置否定按钮
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
            break;
            case R.id.doorpanel_up:
                if(mClient.tx433 == null)
                    return;
                if(mClient.tx433.items.size() <= 0 )
                    return;
                // Sends the selected remote's id with the up command; the other door commands
                // below follow the same checks.
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                break;
            case R.id.doorpanel_dn:
                if(mClient.tx433 == null)
                    return;
                if(mClient.tx433.items.size() <= 0 )
                    return;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                break;
            case R.id.doorpanel_stop:
                if(mClient.tx433 == null)
                    return;
                if(mClient.tx433.items.size() <= 0 )
                    return;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                break;
            case R.id.doorpanel_lock:
                if(mClient.tx433 == null)
                    return;
                if(mClient.tx433.items.size() <= 0 )
                    return;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                break;
            default:
                break;
        }
    }


    /**
     * Adds a remote with a random id from 0 to 16777214, then reads the id back from the last
     * entry and sends it with the name to the device.
     */
    void addTX433Obj(String name){
        Random rand = new Random();
        mClient.tx433.addItem(rand.nextInt(16777215), name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id, tx433Name);
    }

    void messageProcess(Message message) {
        Bundle data;
        data = message.getData();

        switch (message.what) {
            case 0:
                byte[] pData = data.getByteArray("DOOR_READ");

                // Bytes 4 to 7 of the DOOR_READ payload fill the four status fields in order.
                ac_power_sts=pData[4];
                bt_power_sts=pData[5];
                door_op_sts=pData[6];
                door_pos_sts=pData[7];

                updataDoorLabel();

                break;
            case 1:
                adjVideoViewFrame(message.arg1,message.arg2);
                break;
            case 2://添加遥控器确定
                if(tx433Name == null)
                    break;

                // Button and remote are both appended here, button first, so index i still matches
                // in both lists.
                SegmentedGroup g =(SegmentedGroup) findViewById(R.id.segmented5);
                addButton(g, tx433Name);
                g.setOnCheckedChangeListener(this);
                addTX433Obj(tx433Name);
                // When this is the only button, it is checked and becomes the selection.
                if(g.getChildCount()<2) {
                    radioButtonList.get(0).setChecked(true);
                    current_select_ctrl = 0;
                }
                break;
            default:
                break;
        }
    }
    RelativeLayout layoutVideoView;

    private LinearLayout videoLayout;

    /**
     * Scales the frame to the screen width and keeps the picture's aspect; with a 1080 px wide
     * screen and 1280x960, scale is 0.84375 and height 810. A width below 1 is ignored.
     */
    private void adjVideoViewFrame(int w,int h){
        if(w<1)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale =(float)dm.widthPixels/w;
        ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = (int)(h*scale);
        layoutVideoView.setLayoutParams(lp);
    }
    void updataDoorLabel(){

    }
    /**
     * Builds a command in a 16-byte buffer and sends the RawSize bytes that RemoteMakeCommand
     * reports, returning the send result that the poll loop checks for -1. The lock on this makes
     * calls from the poll thread and the UI thread run one at a time.
     */
    int SmartDoorCtrl(byte cmd) {
        synchronized (this) {
            byte packet[] = new byte[16];
            int RawSize = SmartDoorCtrl.RemoteMakeCommand(cmd, packet);

            return mClient.sendPacket((byte) -128, packet, RawSize);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }
}
