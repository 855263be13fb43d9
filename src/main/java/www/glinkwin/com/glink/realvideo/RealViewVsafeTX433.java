/*
 * Shows live video from a connected device in full screen and drives its remote transmitters and
 * door panel from the same screen. onCreate takes the SSUDPClient from the intent and wraps it in
 * a video view. It builds one radio button per transmitter entry in the client's tx433 list and
 * starts a thread that polls door status every 1.5 seconds. Results reach the UI thread through
 * one Handler: what 0 carries status bytes, 1 a video frame size and 2 a newly entered transmitter
 * name. current_select_ctrl indexes both radioButtonList and tx433.items; it is saved in onPause
 * and restored in initButton.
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

public class RealViewVsafeTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Volatile because the polling thread started in onCreate reads it while onDestroy sets it on
     * the UI thread.
     */
    private volatile boolean isExit = false;
    /**
     * Kept parallel to mClient.tx433.items: buttons are appended and removed together with items,
     * so a button's position is its item's index.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Set only by ACTION_MOVE; on release it decides whether the gesture was a drag that should
     * move the motor.
     */
    private boolean isMoveing = false;
    /**
     * Touch-down position, used on release to measure the drag distance.
     */
    private int prev_x;
    private int prev_y;
    /**
     * Index of the chosen transmitter in radioButtonList and tx433.items; the door panel buttons
     * and the delete button act on it.
     */
    private int current_select_ctrl;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private LinearLayout videoLayout;
    private Handler handler;
    RelativeLayout layoutVideoView;
    FFmpeg decoder;
    SYWRealVideoViewSSUDP2DGL mView;
    SSUDPClient mClient;

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;
    /**
     * Raw status bytes copied from a DOOR_READ reply in messageProcess.
     */
    private byte door_op_sts;
    private byte door_pos_sts;
    private byte ac_power_sts;
    private byte bt_power_sts;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        hideStatusBar();

        DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);


        // The device object is passed through VLinkParam rather than as intent extras; its sclient
        // carries the live connection used for video and commands.
        VDevice vobj = (VDevice)VLinkParam.popParam(getIntent());
        mClient = vobj.sclient;
        setContentView(R.layout.real_view_vsafe_tx433);
        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);

        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
        // Runs on the main thread, so the video view and worker threads can post results here and
        // have them applied to widgets safely.
        handler = new Handler() { //Main线程中的Handler；
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, displaysMetrics.widthPixels, displaysMetrics.heightPixels, true,true);
        // Index 0 puts the video first in the container, so later children such as the control
        // overlays draw on top of it.
        layoutVideoView.addView(mView, 0);

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rparams.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(rparams);

        // Sizes the container for a 1280x960 frame until the view reports the real frame size
        // through message 1.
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

        initButton();

        // Requests door status once right away so the first reply does not wait for the first 1.5
        // s poll.
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);

        isExit = false;
        // Polls door status until onDestroy sets isExit or a send returns -1, which ends the
        // thread for good.
        new Thread() {
            public void run() {
                while (!isExit) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS)) {
                        break;
                    }
                }
            }
        }.start();


        // Every touch on the video goes to touchEvent, which turns drags into motor moves.
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return	touchEvent(event);
            }
        });
    }

    /**
     * Releases the wake lock taken by CloseSleep in onResume; onPause is its only caller.
     */
    private void releaseSleep(){
        wakeLock.release();
    }
    // Keep the screen on while the video is shown
    private void CloseSleep(){

        powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Bklight Lock");
        wakeLock.acquire();
    }
    /**
     * Hides the title bar and status bar so the video can fill the screen.
     */
    private void hideStatusBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // Hands the new screen size to the view so the picture is laid out again after rotation.
        mView.viewAdjust(outMetrics.widthPixels, outMetrics.heightPixels);


	}

    @Override
    protected void onDestroy()
    {

        // Only stops the polling loop; the thread can still finish one more sleep and status
        // request before it sees the flag.
        isExit = true;
        super.onDestroy();

    }

    /**
     * Inflates a radio button, records it in radioButtonList and redraws the group's segment
     * backgrounds for the new child count.
     */
    private void addButton(SegmentedGroup group,String name){
        RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(rb);
        rb.setText(name);
        group.addView(rb);
        group.updateBackground();
    }

    /**
     * Removes the button and transmitter entry at idx. The entry's id is read and sent in the
     * delete command before delItem drops the entry. An empty group, an empty list or an idx past
     * the end returns without change.
     */
    private void removeButton(int idx){
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        if(group.getChildCount() < 1) return;

        if(radioButtonList.size() < 1) return;
        if(idx  >= radioButtonList.size() ) return ;
        group.removeView(radioButtonList.get(idx));
        radioButtonList.remove(idx);
        mClient.send433del( mClient.tx433.items.get(idx).id);
        mClient.tx433.delItem(idx);
        // With no buttons left there is no last child to restyle.
        if(group.getChildCount() < 1) return;

        group.updateBackground();
        // Gives the new last button zero margins so it lines up with the end of the segmented
        // group.
        RadioGroup.LayoutParams rparams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        rparams.setMargins(0, 0, 0, 0);
        group.getChildAt(group.getChildCount()-1).setLayoutParams(rparams);

    }

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while the view is in front; onPause releases it.
		CloseSleep();
	}

    public void onPause()
    {
        super.onPause();
        releaseSleep();
        // Saves the selection so that initButton can restore it the next time the screen opens.
        SharedPreferences txsap = getSharedPreferences("tx433-selected", MODE_PRIVATE);
        SharedPreferences.Editor editor = txsap.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();

    }

    /**
     * Rebuilds the button row from mClient.tx433 and checks the saved selection. A saved index no
     * longer below cnt, for example 5 when only 3 entries remain, falls back to 0. If tx433 is
     * null there are no buttons and the selection stays 0.
     */
    private void initButton(){
        current_select_ctrl = 0;

        if( mClient.tx433 == null) return;

        SharedPreferences txsap = getSharedPreferences("tx433-selected", MODE_PRIVATE);
        current_select_ctrl = txsap.getInt("selected", 0);

        if(current_select_ctrl >= mClient.tx433.cnt ){
            current_select_ctrl = 0;
        }

        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        for(int i = 0;i< mClient.tx433.cnt ;i++){

            addButton(group, mClient.tx433.items.get(i).name);

            // Set on each pass of the loop, always with the same listener; only its presence after
            // the loop matters.
            group.setOnCheckedChangeListener(this);

            if ( i == current_select_ctrl){
                // Checking the button calls onCheckedChanged, which sets current_select_ctrl to
                // the same index again.
                radioButtonList.get(current_select_ctrl).setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int childView = group.getChildCount();
        for(int i = 0; i < radioButtonList.size(); i++){
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;

            }
        }
    }

    /**
     * Turns one finger drag into a single motor move on release. Touch-down first sends
     * motorMotion(0, 0x00). On release a drag of under 5 px on both axes counts as a tap and sends
     * nothing. Otherwise the larger axis wins: down at (100,100) and up at (160,120) give xx=60,
     * yy=20, so motorMotion(60, 0x00) is sent. A vertical drag sends yy with 0x01 instead. Always
     * returns true so the view keeps getting the rest of the gesture.
     */
    public boolean touchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                isMoveing = false;
                prev_x = (int)event.getX();
                prev_y = (int)event.getY();
                mClient.motorMotion(0, (byte)0x00);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int xx = (int)event.getX() - prev_x;
                int yy = (int)event.getY() - prev_y;

                if(Math.abs(xx) < 5 && Math.abs(yy) < 5)
                {
                    isMoveing = false;
                }

                if(isMoveing)
                {
                    isMoveing = false;
                    if(Math.abs(xx) > Math.abs(yy)){

                        mClient.motorMotion(xx, (byte)0x00);
                    }else{

                        mClient.motorMotion(yy, (byte)0X01);
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Asks for a transmitter name. An empty entry only shows a toast. A valid one is stored in
     * tx433Name, and message 2 then adds the button and the entry on the main thread.
     */
    public void addTX433Context(){
        tx433Name = null;
        final EditText et = new EditText(this);
        et.setMaxLines(1);
        et.setSingleLine();
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(et)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String input = et.getText().toString();
                        if (input.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            tx433Name = et.getText().toString();
                            if (tx433Name != null) {
                                // Names over 32 characters are cut to their first 30: a 40
                                // character name keeps 30.
                                if (tx433Name.length() > 32) {
                                    tx433Name = tx433Name.substring(0, 30);
                                }
                                handler.sendEmptyMessage(2); //触发显示；

                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null)
                .show();
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.imageButtonRotate:
                // Flips device.rotate between 0 and 1 and the picture between 0 and 180 degrees,
                // then saves the flag to the device record by its strcid.
                if(mClient.device.rotate == 0){
                    mClient.device.rotate = 1;
                    mView.setRotate(180);
                }else{
                    mClient.device.rotate = 0;
                    mView.setRotate(0);
                }
                DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("routate=%d", mClient.device.rotate));

                break;
            case R.id.imageButtonMic:
                // The button's selected state records whether the microphone is on; each press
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
                Calendar calPhotoData = Calendar.getInstance();
                // Builds a name like yyyyMMdd-HHmmss.jpg from the current time; MONTH is
                // zero-based in Calendar, hence the +1.
                String FormatPhoto = String.format("%04d%02d%02d-%02d%02d%02d.jpg", calPhotoData.get(Calendar.YEAR), calPhotoData.get(Calendar.MONTH) + 1, calPhotoData.get(Calendar.DAY_OF_MONTH), calPhotoData.get(Calendar.HOUR_OF_DAY), calPhotoData.get(Calendar.MINUTE), calPhotoData.get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + FormatPhoto);

                Vibrator myvibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
                // Pattern {0, 50} vibrates for 50 ms at once, and repeat index -1 plays it only
                // once, as a shutter cue.
                long[] pattern = {0, 50};
                myvibrator.vibrate(pattern, -1);
                break;

            case R.id.imageButtonRecord:
                //	录像按钮
                if (v.isSelected()) {
                    //点击后状态改变
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();//录像关闭
                } else {
                    //点击后状态改变
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    // Save the data to the file.
                    Calendar calRecord = Calendar.getInstance();

                    String formatFile = String.format("%04d%02d%02d-%02d%02d%02d.avi", calRecord.get(Calendar.YEAR), calRecord.get(Calendar.MONTH) + 1, calRecord.get(Calendar.DAY_OF_MONTH), calRecord.get(Calendar.HOUR_OF_DAY), calRecord.get(Calendar.MINUTE), calRecord.get(Calendar.SECOND));

                    // fileRecorder returns false when the file cannot be opened; the button then
                    // goes back to the not-recording state.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + formatFile)) {
                        //文件创建失败时，恢复录像按钮态
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
                break;


            case R.id.imageButtonAdd:
                if(mClient.tx433 != null ) {
                    // New transmitters can be added only while fewer than 8 exist.
                    if (mClient.tx433.cnt < 8) {
                        addTX433Context();
                    }
                }
                break;
            case R.id.imageButtonDel:
                if( mClient.tx433 == null) return;
                if(radioButtonList.size() < 1 ) return;
                // CheckTX433Delete.isDelete must accept the selected index, otherwise the press
                // does nothing.
                if(!CheckTX433Delete.isDelete(current_select_ctrl)) return;
                AlertDialog.Builder  ab = new AlertDialog.Builder(this);
                ab.setTitle(getString(R.string.str_set_remove_device_sure))
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // After removal the selection returns to the first
                                        // remaining button, if any, because the old index may now
                                        // be past the end.
                                        removeButton(current_select_ctrl);
                                        current_select_ctrl = 0;
                                        if(radioButtonList.size()> 0)
                                            radioButtonList.get(0).setChecked(true);

                                    }
                                })
                        .setNegativeButton(getString(R.string.str_cancle),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();


                break;
            case R.id.doorpanel_lock:
                if( mClient.tx433 == null) return;
                // Each door panel button sends its command to the id of the selected transmitter,
                // and only while at least one exists.
                if(mClient.tx433.items.size() > 0 ) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                }
                break;
            case R.id.doorpanel_up:
                if( mClient.tx433 == null) return;

                if(mClient.tx433.items.size() > 0 ) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                }
                break;
            case R.id. doorpanel_dn:
                if( mClient.tx433 == null) return;

                if(mClient.tx433.items.size() > 0 ) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                }
                break;
            case R.id.doorpanel_stop:
                if( mClient.tx433 == null) return;

                if(mClient.tx433.items.size() > 0 ) {
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                }
                break;
            case R.id.imageButtonExit:
                finish();
                Log.e("v", "finish");
                break;
        }
    }

    void updataDoorLabel(){
    }

    /**
     * Applies results posted to the handler. what 0 needs a DOOR_READ array of at least 8 bytes
     * and keeps bytes 4 to 7 as the AC power, battery, door operation and door position status.
     * what 1 resizes the video container to arg1 by arg2. what 2 adds the name stored by
     * addTX433Context as a new button and entry, and selects it when it is the only one.
     */
    void messageProcess(Message msg){
        Bundle b = msg.getData();
        switch(msg.what) {
            case 0: {
                byte data[] = b.getByteArray("DOOR_READ");
                ac_power_sts = data[4];
                bt_power_sts = data[5];
                door_op_sts = data[6];
                door_pos_sts = data[7];
                updataDoorLabel();
                break;
            }
            case 1: {
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            }
            case 2: {
                if(tx433Name != null) {
                    SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
                    addButton(group, tx433Name);
                    group.setOnCheckedChangeListener(this);
                    addTX433Obj(tx433Name);
                    // A single child means this is the first transmitter, so it is checked and
                    // selected at once.
                    if (group.getChildCount() < 2) {
                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * Fits the container to the screen width and scales the height by the same factor, which keeps
     * the frame's aspect ratio. A 1080 px wide screen and a 1280x960 frame give 1080/1280 =
     * 0.84375, so the height is 810 px. A width below 1 is ignored, so the ratio is never taken
     * over zero.
     */
    private void adjVideoViewFrame(int frameWidth, int frameHeight)
    {
        if(frameWidth < 1)
            return;

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        /*** (frame width: frame height) */
        float sd = outMetrics.widthPixels / (float)frameWidth;

        ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
        params.width = outMetrics.widthPixels;
        params.height = (int)(frameHeight * sd);
        layoutVideoView.setLayoutParams(params);
    }

    //Smart door control
    int SmartDoorCtrl(byte action)
    {
        // Locks the activity because the UI thread and the polling thread both send through this
        // method; each call builds its own command buffer.
        synchronized(this)
        {
            byte[] cmd = new byte[16];
            int len = SmartDoorCtrl.RemoteMakeCommand(action, cmd);
            // Sends the command as packet type 0x80 and returns the client's result; the polling
            // loop stops on -1.
            return mClient.sendPacket((byte) 0x80, cmd, len);
        }
    }

    /**
     * Appends an entry with a random id from 0 to 0xfffffe and tells the device to add it. The id
     * is read back from the last item, and the name sent is the tx433Name field, which equals name
     * when called from message 2.
     */
    void addTX433Obj(String name){
        Random rand=new Random();//获取随机数
        mClient.tx433.addItem(rand.nextInt(0xffffff),name);
        mClient.send433add( mClient.tx433.items.get(mClient.tx433.items.size() - 1).id,tx433Name);
    }

    /**
     * Name typed in the add dialog and kept until message 2 on the main thread consumes it.
     */
    String tx433Name;
}
