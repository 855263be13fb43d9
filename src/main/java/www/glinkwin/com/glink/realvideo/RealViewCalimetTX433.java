/*
 * Shows live video from the device whose client arrives with the launching intent, and manages the
 * tx433 remote slots, shown as segmented radio buttons, that send door commands. onCreate builds
 * the video view, wires the buttons and starts a thread that asks for door status every 1.5 s.
 * That thread stops when onDestroy sets isExit or when a send returns -1. Work from other threads
 * reaches the UI through handler messages handled in messageProcess. radioButtonList,
 * mClient.tx433.items and current_select_ctrl share one index space. The selected index is saved
 * to preferences in onPause and restored in initButton.
 */
package www.glinkwin.com.glink.realvideo;

import ObveRa.ObveRa_2;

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

public class RealViewCalimetTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private LinearLayout videoLayout;
    RelativeLayout layoutVideoView;
    private Handler handler;
    FFmpeg decoder;

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;

    /**
     * Filled from bytes 4 to 7 of the DOOR_READ payload in messageProcess; nothing else reads
     * them.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;

    /**
     * Video view built in onCreate with the client and handler; it receives touch input and the
     * photo, record and audio toggles.
     */
    SYWRealVideoViewSSUDP2DGL mView;
    /**
     * Connection taken from the VDevice popped off the launching intent; every door, tx433 and
     * motor command goes through it.
     */
    SSUDPClient mClient;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * Volatile because the status polling thread reads it while onDestroy writes it on the UI
     * thread.
     */
    private volatile boolean isExit = false;

    /**
     * Holds one button per tx433 item, in the same order as mClient.tx433.items, so one index
     * selects both.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<>();

    /**
     * Touch-down position, used on release to measure the swipe.
     */
    private int prev_x;
    private int prev_y;

    /**
     * Set by ACTION_MOVE and cleared on release; it decides between a tap and a motor swipe.
     */
    private boolean isMoveing = false;
    private int btn_step = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, because requestWindowFeature fails once content has been
        // added.
        hideStatusBar();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The intent must carry a VDevice, or the cast fails; the client must be ready before
        // initButton and the first status request.
        mClient = ((VDevice) VLinkParam.popParam(getIntent())).sclient;

        if(ObveRa_2.type==ObveRa_2.CALIMET){
            setContentView(R.layout.real_view_calimet_tx433);
        } else {
            setContentView(R.layout.real_view_inkcfaft_tx433);
        }
        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);

        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

         // The view is inserted at child index 0 of the RelativeLayout, so it is drawn beneath the
         // overlay controls declared in the layout.
         mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true,true);
         layoutVideoView.addView(mView, 0);
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         lp.setMargins(0, 0, 0, 0);
         mView.setLayoutParams(lp);
         // Sets a 4:3 frame until a size message arrives; on a 1080 px wide screen r = 1080/1280 =
         // 0.84375, so the height becomes 960 × 0.84375 = 810.
         adjVideoViewFrame(1280, 960);

        // control key / button
        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);

        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);
        findViewById(R.id.doorpanel_ctrl).setOnClickListener(this);



        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        // Stays hidden until a tap on the video toggles it in touchEvent.
        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);

        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);

        initButton();

        // The first status request goes out right away on the UI thread; the loop below waits 1.5
        // s before each later one.
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);
        isExit = false;

        new Thread() {
            @Override
            public void run() {

                while(!isExit) {

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A -1 from sendPacket ends polling for good; nothing in this activity
                    // restarts it.
                    if (-1== SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS))
                        break;
                }
            }
        }.start();
        // Returning true consumes every touch, so the video view gets no touch handling of its
        // own.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
    }

    private boolean fullScreen = false;

    private void releaseSleep()
    {
        // Requires the lock made in CloseSleep; onResume always runs before onPause, so the pair
        // stays balanced.
        wakeLock.release();
    }

    /**
     * FULL_WAKE_LOCK keeps the screen on while the video is in front; onPause releases it.
     */
    private void CloseSleep()
    {
        // A new lock object is made on each resume, so the release in onPause acts on the most
        // recent one.
        powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "Bklight Lock"); 
        wakeLock.acquire();
    }

    private void hideStatusBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Passes the new screen size to the video view after rotation, for example after the
        // full-screen toggle.
        mView.viewAdjust(dm.widthPixels,dm.heightPixels);
    }

    @Override
    protected void onDestroy()
    {
        // The polling thread only sees this after it wakes from its sleep and sends, so one more
        // status request may go out.
        isExit = true;
        super.onDestroy();
    }

    /**
     * Appends the button to both radioButtonList and the group, which keeps the two in step;
     * updateBackground restyles the segments.
     */
    private void addButton(SegmentedGroup rg, String lbl) {
        RadioButton btn = (RadioButton)getLayoutInflater().inflate(R.layout.radio_button_item,null);
        radioButtonList.add(btn);
        btn.setText(lbl);
        rg.addView(btn);
        rg.updateBackground();
    }

    /**
     * Does nothing when the group or list is empty or the index is out of range. Otherwise it
     * removes the view, the list entry, the remote item and the tx433 item at the same index.
     */
    private void removeButton(int index) {
        SegmentedGroup rg = (SegmentedGroup)findViewById(R.id.segmented5);
        if(rg.getChildCount()<1)
            return;

        if(radioButtonList.size()<1)
            return;

        if(index>=radioButtonList.size())
            return;

        rg.removeView(radioButtonList.get(index));
        radioButtonList.remove(index);

        // The id must be read before delItem, since after deletion that index refers to the next
        // item or to none.
        mClient.send433del(mClient.tx433.items.get(index).id);
        mClient.tx433.delItem(index);

        if(rg.getChildCount()<1)
            return;

        rg.updateBackground();

        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        // Resets the layout of the new last segment to zero margins.
        rg.getChildAt(rg.getChildCount()-1).setLayoutParams(lp);
    }

    /**
     * Index into radioButtonList and tx433.items; 0 when nothing is stored.
     */
    private int current_select_ctrl;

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
        // Stores the selection so that initButton can restore it next time.
        SharedPreferences.Editor edit = getSharedPreferences("tx433-selected", Activity.MODE_PRIVATE).edit();
        edit.putInt("selected", current_select_ctrl);
        edit.commit();
    }

    private void initButton()
    {
        // Reset first, so a missing tx433 leaves selection at slot 0.
        current_select_ctrl = 0;

        if(mClient.tx433==null)
            return;


        // Runs only when cnt is below 1. For cnt 0 it runs once and creates a default slot named
        // "A" by substring(0,1). The loop below relies on cnt counting that new item.
        for(int i=mClient.tx433.cnt;i<1;i++) {
            addTX433Obj("ABCDEFG".substring(i,i+1));
        }

        current_select_ctrl = getSharedPreferences("tx433-selected", Activity.MODE_PRIVATE).getInt("selected", 0);
        // Clamps a stale saved index. For example, index 3 saved before a slot was deleted,
        // leaving cnt 3, falls back to 0.
        if(current_select_ctrl >=mClient.tx433.cnt) {
            current_select_ctrl = 0;
        }

        SegmentedGroup rg = (SegmentedGroup)findViewById(R.id.segmented5);

        for(int i=0;i<mClient.tx433.cnt;i++) {
            addButton(rg, mClient.tx433.items.get(i).name);
        	rg.setOnCheckedChangeListener(this);
            // The listener is already set, so checking the button here runs onCheckedChanged,
            // which finds it in the list.
            if(i==current_select_ctrl)
                radioButtonList.get(current_select_ctrl).setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
        int count = radioGroup.getChildCount();

        // Takes the selection from the list's checked state, not from radioButtonID. If more than
        // one button is checked, the highest index wins.
        for(int i = 0;i<radioButtonList.size();i++){
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;
            }
        }
    }

    /**
     * On press it records the start point and sends motorMotion(0, 0). On release or cancel, a
     * movement under 5 px on both axes counts as a tap, which toggles the full-screen button. A
     * swipe sends the signed distance of its larger axis, with 0 for x and 1 for y.
     */
    public boolean touchEvent(MotionEvent e) {

        switch( e.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int)e.getX();
                prev_y = (int)e.getY();
                mClient.motorMotion(0, (byte)0);
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Example: down at (100,200) and up at (160,210) give tx=60 and ty=10. The x axis
                // wins, so motorMotion(60, 0) is sent.
                int tx = (int)e.getX()-prev_x;
                int ty = (int)e.getY()-prev_y;
                if(Math.abs(tx)<5 && Math.abs(ty)<5) {
                    isMoveing = false;
                }

                // A release with no ACTION_MOVE counts as a tap, however far the finger moved.
                if(!isMoveing) {
                    if(findViewById(R.id.imageButtonFullScreen).getVisibility()==View.VISIBLE)
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
                    else
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
                }

                if(isMoveing) {
                    isMoveing = false;
                    if(Math.abs(tx)>Math.abs(ty)) {
                        mClient.motorMotion(tx, (byte) 0);
                    } else {
                        mClient.motorMotion(ty, (byte) 1);
                    }
                }

                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Passes the name entered in the dialog to handler message 2, which creates the slot.
     */
    String tx433Name;

    /**
     * Asks for a one-line name; an empty entry only shows a toast. A non-empty name is stored in
     * tx433Name and message 2 is posted, so the button and item are created in messageProcess.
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
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            tx433Name = et.getText().toString();

                            if (tx433Name!= null) {
                                // Names of 33 or more characters are cut to 30; names of 31 or 32
                                // characters are kept whole.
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
    public void onClick(View view)
    {
      
        switch (view.getId()) {

             case R.id.imageButtonExit:
                 {
                    // Saves the current frame as face.jpg in the device's photo folder before
                    // closing.
                    String dir_path = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + "face.jpg";
                    mView.SaveImage(dir_path);

                    finish();
                    Log.e("v","finish");
                 }
                 break;

             case R.id.doorpanel_ctrl:
                 {
                   // Without tx433 items there is no id to address, so no command is sent.
                   if(mClient.tx433==null) {
                       btn_step = 0;
                       break;
                   }

                   if(mClient.tx433.items.size()<1) {
                        btn_step = 0;
                       break;
                   }
                   // the command code depends on the selected remote slot
                   switch(current_select_ctrl) {
                       // Slot index picks the command: 0 up, 1 stop, 2 down, 3 lock. Any other
                       // index sends nothing.
                       case 0:
                           mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                           break;
                       case 1:
                           mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                           break;
                       case 2:
                           mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                           break;
                       case 3:
                           mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                           break;
                   }
                 }
                break;

            case R.id.doorpanel_up:
                // These direct buttons send a fixed command to the selected slot, after the same
                // null and empty checks.
                if(mClient.tx433==null)
                    break;

                if(mClient.tx433.items.size()<=0)
                    break;

                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                break;

            case R.id.doorpanel_lock:
                if(mClient.tx433==null)
                    break;

                if(mClient.tx433.items.size()<=0)
                    break;

                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                break;

            case R.id.doorpanel_dn:
                if(mClient.tx433==null)
                    break;

                if(mClient.tx433.items.size()<=0)
                    break;

                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                break;

            case R.id.doorpanel_stop:
                if(mClient.tx433==null)
                    break;

                if(mClient.tx433.items.size()<=0)
                    break;

                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                break;

            case R.id.imageButtonDel:
                    if(mClient.tx433==null)
                        break;

                    if(radioButtonList.size()<1)
                        break;

                    // Slot 0 can be deleted only when CheckTX433Delete.isDelete(0) allows it; any
                    // other slot goes straight to the confirmation.
                    if(current_select_ctrl ==0 && !CheckTX433Delete.isDelete(current_select_ctrl))
                        break;

                    new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure)).setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                removeButton(current_select_ctrl);
                                // Deleting shifts the later indices down, so selection falls back
                                // to slot 0 and its button is checked when any remain.
                                current_select_ctrl = 0;
                                if(radioButtonList.size()>0)
                                    radioButtonList.get(current_select_ctrl).setChecked(true);
                            }
                        }).
                        setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                    break;
            case R.id.imageButtonAdd:
                    if(mClient.tx433==null)
                        break;
                    // Adding is offered only while fewer than 4 slots exist.
                    if(mClient.tx433.cnt<4) {
                        addTX433Context();
                    }
                break;
            
            case R.id.imageButtonRotate:
                {
                     // Switches rotate between 0 and 1, maps it to 0° or 180°, and saves the value
                     // in the device record under the "routate" column.
                     if(mClient.device.rotate == 0) {
                        mClient.device.rotate = 1;
                        mView.setRotate(180);
                     }
                     else {
                        mClient.device.rotate = 0;
                        mView.setRotate(0);
                     }

                     DataBase.getInstance().updateDevice(mClient.clientCfg.strcid,
                         String.format("routate=%d", mClient.device.rotate));
                }
                break;

            case R.id.imageButtonFullScreen:
                // Landscape hides the top toolbar and portrait brings it back; the metrics read
                // just after are passed to the view.
                if(!fullScreen)
                {
                    fullScreen = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                } else {
                    fullScreen = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                }

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                mView.screenSizeChangeed(dm.widthPixels, dm.heightPixels);
                break;

            case R.id.imageButtonMic:
                // The selected state serves as the on/off flag; the icon and microphone follow it.
                if (view.isSelected())
                {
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
                // Same toggle pattern as the microphone, but it drives audio playback through
                // enableVoice.
                if (view.isSelected())
                {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    view.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    view.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.imageButtonRecord:
                if (view.isSelected())
                {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    view.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ImageButton ib = (ImageButton)view;
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    view.setSelected(true);
                    Calendar calendar = Calendar.getInstance();
                    // Name pattern is yyyyMMdd-HHmmss.avi with zero-padded fields; Calendar.MONTH
                    // starts at 0, hence +1.
                    String fname = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                    // If the recorder can't start, the button returns to its idle icon and state.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+ "/"+fname)) {
                        ib.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        view.setSelected(false);
                    }
                }
                break;
            case R.id.imageButtonPhoto:
            {
                Calendar calendar = Calendar.getInstance();
                String fname = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                String dir_path = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + fname;
                mView.SaveImage(dir_path);

                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 50}, -1);
            }
            break;

            default:
                break;

        }
    }

    /**
     * Makes a random id from 0 to 0xfffffe, since nextInt's bound is exclusive. The add is sent
     * with the id of the list's last item, so addItem must place the new item last.
     */
    void addTX433Obj(String name) {
        Log.e("add", "c:"+name);
        Random rand = new Random();
        mClient.tx433.addItem(rand.nextInt(0xffffff), name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id, name);
    }

    /**
     * Runs on the UI thread. What 0 is door status, 1 is a video frame size in arg1/arg2, and 2
     * adds a slot named in the dialog.
     */
    void messageProcess(Message msg)
    {
        Bundle bData = msg.getData();

        switch(msg.what)
        {
            case 0: {
                // The payload must hold at least 8 bytes, since indices 4 to 7 are read.
                byte[] data_group = bData.getByteArray("DOOR_READ");
                ac_power_sts = data_group[4];
                bt_power_sts = data_group[5];
                door_op_sts = data_group[6];
                door_pos_sts = data_group[7];

                updataDoorLabel();
            }
            break;
            case 1: {
                    adjVideoViewFrame(msg.arg1, msg.arg2);
           }
           break;
           case 2:
               // The button is added before the item, and both are appended, so their indices
               // match; the first slot ever added is also selected.
               if(tx433Name!=null) {
                   SegmentedGroup rg = (SegmentedGroup) findViewById(R.id.segmented5);
                   addButton(rg, tx433Name);
                   rg.setOnCheckedChangeListener(this);
                   addTX433Obj(tx433Name);
                   if(rg.getChildCount()<2) {
                       radioButtonList.get(0).setChecked(true);
                       current_select_ctrl =0;
                   }
               }
           break;
         }
    }

    /**
     * Fits the frame to screen width and keeps its aspect ratio. A width below 1 is ignored, which
     * avoids dividing by zero. Example: a 720 px screen and a 1280×720 frame give r=0.5625 and a
     * height of 405.
     */
    private void adjVideoViewFrame(int w, int h)
    {
        if( w<1) return;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float r = dm.widthPixels/ (float)w;

        ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();

        lp.width = dm.widthPixels;
        lp.height = (int)((float)h*r);

        layoutVideoView.setLayoutParams(lp);
    }

    void updataDoorLabel() {
    }

    int SmartDoorCtrl(byte Mode) {
        // Synchronized because the UI thread and the polling thread both send through here. The
        // 16-byte buffer is filled by RemoteMakeCommand, which returns the length to send.
        synchronized (this) {
            byte [] cmd = new byte[16];
            int len = SmartDoorCtrl.RemoteMakeCommand(Mode, cmd);
            return mClient.sendPacket((byte)(0x80), cmd, len);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
