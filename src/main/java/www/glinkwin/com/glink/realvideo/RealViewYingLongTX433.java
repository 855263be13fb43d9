/*
 * Shows a full-screen live video view for one connected device, next to a panel of remote controls
 * kept in the client's tx433 list. The client comes in through the launching intent. A Handler
 * created on the UI thread receives messages in messageProcess, which updates the door status
 * fields, resizes the video area and finishes adding a control. A background thread asks for the
 * door status every 1.5 seconds until the activity is destroyed or a send returns -1. The selected
 * control index is shared by the button handlers, restored from preferences in initButton and
 * saved in onPause.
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

/**
 * Registers itself as the click listener for the toolbar and door buttons and as the
 * checked-change listener of the segmented control group.
 */
public class RealViewYingLongTX433 extends Activity implements android.widget.RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    SYWRealVideoViewSSUDP2DGL mView;
    FFmpeg decoder;
    private LinearLayout videoLayout;
    RelativeLayout layoutVideoView;

    /**
     * Created in onCreate on the UI thread, so its messages are handled there; it is passed to the
     * video view, and the name dialog posts message 2 to it.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // hideStatusBar has to run before setContentView, because a window feature can only be
        // requested before content is set.
        super.onCreate(savedInstanceState);
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // popParam returns the object the launching screen attached to the intent; its sclient
        // becomes mClient, which every command and list operation below goes through.
        VDevice vDevice = (VDevice) VLinkParam.popParam(getIntent());
        mClient = vDevice.sclient;
        setContentView(R.layout.real_view_yinglong_tx433);
        videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg){
                messageProcess(msg);

                super.handleMessage(msg);
            }
        };

        // The view gets the screen size in pixels and this handler; index 0 places it beneath the
        // layout's other children.
        mView = new SYWRealVideoViewSSUDP2DGL(this, handler,mClient, dm.widthPixels, dm.heightPixels, true,true);
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(lp);

        // Sizes the video area for a 1280x960 frame until a message with what 1 reports other
        // dimensions.
        adjVideoViewFrame(1280, 960);


        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);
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
        // Sends one status request at once, so the labels need not wait for the first poll.
        SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);

        // Reset before the polling thread starts; onDestroy sets it to end the loop.
        isExit = false;
        // Polls the door status until the activity exits
        new Thread(){
            @Override
            public void run() {
                while(!isExit){
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A -1 result from the send ends polling early; because the sleep comes first,
                    // each request follows the previous one by at least 1.5 seconds.
                    if(-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS))break;
                }
            }
        }.start();

        // The listener consumes every touch, so all gestures on the video go to touchEvent.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
    }


    @Override
    protected void onDestroy(){
        // Only signals the polling thread, which stops after its current sleep, so one more
        // request may still go out after destroy.
        isExit = true;
        super.onDestroy();
    }

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Releases the lock taken by the latest CloseSleep; it relies on onResume having run before
     * onPause, as the activity lifecycle ensures.
     */
    private void releaseSleep(){
        wakeLock.release();
    }

    /**
     * FULL_WAKE_LOCK keeps the screen fully lit while video shows. It is held until onPause.
     */
    private void CloseSleep(){
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Only the GL view is resized here; the height that adjVideoViewFrame gave layoutVideoView
     * stays as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Volatile because the UI thread writes it while the polling thread reads it.
     */
    private volatile boolean isExit = false;

    /**
     * Inflates one radio button and adds it to radioButtonList at the same index as its entry in
     * mClient.tx433.items, then lets the group redraw its segment backgrounds.
     */
    private void addButton(SegmentedGroup group, String text) {
        RadioButton button = (RadioButton) getLayoutInflater().inflate(
                R.layout.radio_button_item, null);
        radioButtonList.add(button);
        button.setText(text);

        group.addView(button);
        group.updateBackground();
    }

    /**
     * Removes the control at position from the group, the local button list and the client list,
     * and sends a delete for its id; the guards do nothing when the group or list is empty or
     * position is past the end.
     */
    private void removeButton(int position){
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        if(group.getChildCount() < 1)return;
        if(radioButtonList.size() < 1)return;
        if(position >= radioButtonList.size())return;
        group.removeView(radioButtonList.get(position));
        radioButtonList.remove(position);

        // The id is read before delItem, because after the deletion that index holds the next
        // item.
        mClient.send433del(mClient.tx433.items.get(position).id);
        mClient.tx433.delItem(position);

        // When the last button has been removed, nothing is left to restyle.
        if(group.getChildCount() < 1)return;
        group.updateBackground();
        // Sets the margins of whichever button is now last to zero.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,0);
        group.getChildAt(group.getChildCount()-1).setLayoutParams(params);
    }

    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Index into both radioButtonList and mClient.tx433.items of the control that the door buttons
     * act on; it is stored under the key selected in the tx433-selected preferences.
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

        // Saving here keeps the choice across restarts; initButton reads the same file and key.
        SharedPreferences settings = getSharedPreferences("tx433-selected", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();
    }

    private void initButton(){

        String text = "";
        // Stays 0 when the client has no tx433 list, and then no buttons are built.
        current_select_ctrl = 0;
        if(mClient.tx433 == null)return;

        SharedPreferences settings = getSharedPreferences("tx433-selected", 0);
        current_select_ctrl = settings.getInt("selected", 0);
        // A stored index that no longer exists, for example 5 after the list shrank to 3 items,
        // falls back to the first control.
        if(current_select_ctrl >= mClient.tx433.cnt)current_select_ctrl = 0;
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        for(int i = 0; i < mClient.tx433.cnt; i++){
            text = mClient.tx433.items.get(i).name;
            addButton(group, text);
            group.setOnCheckedChangeListener(this);
            // The listener is already set, so checking the restored button also runs
            // onCheckedChanged with the same index.
            if(i == current_select_ctrl)radioButtonList.get(current_select_ctrl).setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Finds the checked button by scanning the list rather than mapping checkedId, so the
        // index lines up with tx433.items.
        for(int i = 0; i < radioButtonList.size();i++){
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;
            }
        }
    }

    private boolean isMoveing = false;
    private int prev_x ;
    private int prev_y;

    /**
     * Touch down sends motorMotion(0, 0); on release, a drag becomes one motorMotion call along
     * its dominant axis.
     */
    public boolean touchEvent(MotionEvent event){
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                isMoveing  = false;
                prev_x = (int)event.getX();
                prev_y = (int)event.getY();
                mClient.motorMotion(0, (byte)0);
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int diff_x = (int)event.getX() - prev_x;
                int diff_y = (int)event.getY() - prev_y;
                // Movement under 5 pixels on both axes counts as a tap, even if MOVE events
                // arrived.
                if(Math.abs(diff_x) < 5 && Math.abs(diff_y) < 5)isMoveing = false;
                if(isMoveing){
                    isMoveing = false;

                    // Axis 0 takes the horizontal distance and axis 1 the vertical. A drag from
                    // (100,100) to (160,120) gives diff_x 60 and diff_y 20, so motorMotion(60, 0)
                    // is sent. Equal distances go to the vertical branch.
                    if(Math.abs(diff_x) > Math.abs(diff_y)){
                        mClient.motorMotion(diff_x, (byte)0);
                    }else{
                        mClient.motorMotion(diff_y, (byte)1);
                    }
                }

                break;
        }
        return true;
    }

    String tx433Name;
    /**
     * Asks for a name; a non-empty one is stored in tx433Name, and message 2 finishes the add on
     * the UI thread.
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

                    public void onClick(DialogInterface dialogInterface, int i) {
                        String input = et.getText().toString();
                        // An empty name only shows a toast and adds nothing.
                        if (input.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            tx433Name = et.getText().toString();
                            if(tx433Name != null){
                                // A name longer than 32 characters is cut to its first 30; a name
                                // of exactly 32 is kept whole.
                                if(tx433Name.length() > 32){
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
    public void onClick(final View v) {

        switch (v.getId()){
            // Each door button shows its pressed image and restores the default 300 ms later. It
            // then sends its command with the id of the selected control, or skips the send when
            // there is no list or the list is empty.
            case R.id.doorpanel_up:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_open_pressed));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_open_default));
                    }
                }, 300);

                if(mClient.tx433 == null)break;
                if(mClient.tx433.items.size() <= 0)break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
                break;
            case R.id.doorpanel_dn:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_close_default));
                    }
                }, 300);
                if(mClient.tx433 == null)break;
                if(mClient.tx433.items.size() <= 0)break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
                break;
            case R.id.doorpanel_stop:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_pressed));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_default));
                    }
                }, 300);
                if(mClient.tx433 == null)break;
                if(mClient.tx433.items.size() <= 0)break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
                break;
            case R.id.doorpanel_lock:
                if(mClient.tx433 == null)break;
                if(mClient.tx433.items.size() <= 0)break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
                break;
            case R.id.imageButtonAdd:
                if(null == mClient.tx433)break;
                // At most 8 controls can be added.
                if(mClient.tx433.cnt < 8)addTX433Context();
                break;

            case R.id.imageButtonDel:
                if(null == mClient.tx433)break;
                if(radioButtonList.size() < 1)break;

                // Deletion goes on only when CheckTX433Delete.isDelete accepts the selected index.
                if(!CheckTX433Delete.isDelete(current_select_ctrl))break;

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setTitle(getString(R.string.str_set_remove_device_sure)).setMessage(mClient.tx433.items.get(current_select_ctrl).name).setCancelable(false);
                builder.setPositiveButton(getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                removeButton(current_select_ctrl);
                                // After removal the selection goes back to the first control, and
                                // the first remaining button is checked so the UI matches.
                                current_select_ctrl = 0;

                                if(radioButtonList.size() > 0){
                                    radioButtonList.get(0).setChecked(true);
                                }

                            }
                        });
                builder.setNegativeButton(getString(R.string.str_cancle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog m_dialog = builder.create();
                m_dialog.show();

                break;
            case R.id.imageButtonMic:
                // The button's selected state is the toggle: selected means on, and each click
                // flips it along with the icon and the view setting.
                if(v.isSelected()){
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
                if(v.isSelected()){
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    v.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    v.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.imageButtonRotate:
                // rotate holds 0 or 1, shown as 0 or 180 degrees. The new value is written to the
                // device record keyed by strcid.
                if(this.mClient.device.rotate == 0){
                    this.mClient.device.rotate = 1;
                    mView.setRotate(180);
                }else{
                    this.mClient.device.rotate = 0;
                    mView.setRotate(0);
                }
                DataBase.getInstance().updateDevice(this.mClient.clientCfg.strcid, String.format("routate=%d", this.mClient.device.rotate));
                break;
            case R.id.imageButtonPhoto:
                {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH counts from zero, hence the +1. File names follow the pattern
                    // yyyyMMdd-HHmmss plus the extension.
                    String recFileName = String.format("%04d%02d%02d-%02d%02d%02d.jpg", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                    mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)+"/"+recFileName);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(new long[]{0, 50}, -1); //第一个｛｝里面是节奏数组，第二给参数是重复次数，-1为不重复，0为一直震动
                }
                break;
            case R.id.imageButtonRecord:
                if(v.isSelected()){
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ImageButton btnVideo = (ImageButton) v;
                    btnVideo.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    Calendar cal = Calendar.getInstance();
                    String recFileName = String.format("%04d%02d%02d-%02d%02d%02d.avi", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                    // If the recorder cannot open the file, the button goes back to its off state.
                    if(!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+"/"+recFileName)){
                        btnVideo.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
                break;
            case R.id.imageButtonExit:
                finish();
                Log.e("v","finish");
                break;
            default:
                break;
        }
    }

    /**
     * Picks a random id from 0 to 0xFFFFFE and adds the item to the local list. It then sends the
     * add, using the id read back from the last list entry.
     */
    void addTX433Obj(String tx433Name){
        Random random = new Random();
        int id = random.nextInt(0xFFFFFF);
        mClient.tx433.addItem(id, tx433Name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id, tx433Name);
    }

    /**
     * Runs on the UI thread for each handler message. What 0 carries a status byte array, what 1
     * carries frame width and height in arg1 and arg2, and what 2 handles the pending tx433Name.
     */
    void messageProcess(Message msg){
        Bundle data;
        data = msg.getData();

        switch (msg.what) {
            case 0:
                byte[] res = data.getByteArray("DOOR_READ");
                // Bytes 4 to 7 of the DOOR_READ array go into the four status fields in the order
                // ac power, battery, door operation, door position.
                ac_power_sts = res[4];
                bt_power_sts = res[5];
                door_op_sts =  res[6];
                door_pos_sts = res[7];
                updataDoorLabel();
                break;
            case 1:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            case 2:
                if(tx433Name != null){
                    final SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
                    // The button is added before the item, so both lists gain their entry at the
                    // same index.
                    addButton(group, tx433Name);
                    group.setOnCheckedChangeListener(this);
                    addTX433Obj(tx433Name);
                    // When this is the only button, it is checked and selected so the door buttons
                    // have a target.
                    if(group.getChildCount() < 2){
                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl = 0;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fits the video area to the full screen width and scales its height by the same factor. A
     * 1080-pixel-wide screen and a 1280x960 frame give a factor of 0.84375 and a height of 810. A
     * width below 1 leaves the layout unchanged, which also avoids dividing by zero.
     */
    private void adjVideoViewFrame(int videoWidth, int videoHeight){
        if(videoWidth < 1)return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float factor = (float)dm.widthPixels / videoWidth;

        ViewGroup.LayoutParams vvparams = layoutVideoView.getLayoutParams();
        vvparams.width = dm.widthPixels;
        vvparams.height = (int)(videoHeight * factor);
        layoutVideoView.setLayoutParams(vvparams);
    }

    SSUDPClient mClient;

    /**
     * Synchronized because both the UI thread and the polling thread call it. It builds a command
     * into a 16-byte buffer and sends the returned number of bytes as packet type 0x80. The send's
     * result is returned, and -1 stops the polling loop.
     */
    int SmartDoorCtrl(byte ctrl){
        synchronized (this) {
            byte[] packet = new byte[16];
            int size = SmartDoorCtrl.RemoteMakeCommand(ctrl, packet);
            return mClient.sendPacket((byte) 0x80, packet, size);
        }
    }

    private TextView labelACPowerSts, labelDoorSts, labelBTPowerSts;
    /**
     * Latest status bytes, written by messageProcess on the UI thread when a what-0 message
     * arrives.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;

    private byte door_op_sts;
    private byte door_pos_sts;

    void updataDoorLabel(){
    }
}
