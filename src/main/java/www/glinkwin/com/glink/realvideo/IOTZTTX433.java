/*
 * Activity that drives a door device and a list of tx433 entries over the SSUDPClient taken from
 * the intent. Door panel taps send extended commands and set doorOpcode. A background thread
 * reposts doorOpcode to the handler every 100 ms, which animates the door image. Status packets
 * (stream type -128) arrive through a listener and are posted as message 0; its status reply
 * updates the label and can switch doorOpcode to 33 or 44. The tx433 items are mirrored one-to-one
 * by radio buttons in a SegmentedGroup, and the selected index is saved to preferences on pause.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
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
import java.util.Random;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.vscomm.net.vlink.VLinkParam;

public class IOTZTTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private boolean isExit = false;
    RelativeLayout layoutVideoView;
    SSUDPClient mClient;
    /**
     * These four status bytes are overwritten from readbuf[4..7] by every status packet of at
     * least 10 bytes.
     */
    private byte    ac_power_sts;
    private byte    bt_power_sts;
    private byte    door_op_sts;
    private byte    door_pos_sts;
    private Handler handler;
    private MoveImageView imageViewDoor;
    String tx433Name;
    private LinearLayout videoLayout;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;
    /**
     * Index into both radioButtonList and tx433.items. initButton restores it from preferences,
     * onCheckedChanged updates it, and onPause saves it.
     */
    private int current_select_ctrl;

    /**
     * Releases the lock that CloseSleep acquired, so onPause must always follow an onResume.
     */
    private void releaseSleep()
    {
        wakeLock.release();
    }
    /**
     * Holds a full wake lock while the Activity is in front. It is acquired in onResume and
     * released in onPause.
     */
    private void CloseSleep()
    {
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }
    private void hideStatusBar()
    {
        // requestWindowFeature must run before setContentView, which is why onCreate calls this
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        setContentView(R.layout.zt_iot_tx433);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The device comes out of the intent through VLinkParam.popParam, and its sclient is the
        // one connection used by every send and listener in this Activity.
        VDevice device = (VDevice) VLinkParam.popParam(getIntent());
        mClient = device.sclient;

        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
        imageViewDoor = (MoveImageView)findViewById(R.id.imageViewDoor);
        labelDoorSts = (TextView)findViewById(R.id.textViewDoor);
        // The handler is created on the UI thread, so messageProcess runs there even when the poll
        // thread or the stream listener posts to it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };


        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        initButton();

        // The listener is registered here and removed by the poll thread once isExit is set.
        mClient.addOnStreamRecvedListener(mOnStreamRecvedListener);

        if (mClient.isConnected) {
            // Sends command 20, the same code that messageProcess matches in incoming replies, so
            // the label can be filled before any button is pressed.
            mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 20));
        }
        isExit = false;
        // -1 means no door action yet. The poll loop posts only positive values, so -1 and 0
        // (stop) post nothing.
        doorOpcode = -1;
        new Thread(){
            @Override
            public void run() {
                // Every 100 ms the current positive doorOpcode is reposted. Value 3 or 4 makes the
                // image step up or down, and 33 or 44 drives the open or close animation, until
                // stop sets it to 0.
                while (!isExit) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (doorOpcode > 0){
                        handler.sendEmptyMessage(doorOpcode);
                    }
                }
                // Removal happens on this thread after onDestroy sets isExit, so it can lag
                // destruction by up to one 100 ms sleep.
                mClient.removeOnStreamRecvedListener(mOnStreamRecvedListener);
            }
        }.start();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Ends the poll loop and makes the stream listener drop any further packets.
        isExit = true;
        super.onDestroy();
    }


    /**
     * Parallel to mClient.tx433.items: button k shows the name of item k. Adding or removing must
     * touch both lists at the same index.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    /**
     * Appends the button to the list and to the group, then calls updateBackground so the segment
     * styling is redrawn for the new child count.
     */
    private void addButton(SegmentedGroup vg, String name) {
        RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(rb);
        rb.setText(name);
        vg.addView(rb);
        vg.updateBackground();
    }

    /**
     * Ignores an empty group, an empty list or an index past the end. Otherwise it removes the
     * button, tells the device, then removes the item.
     */
    private void removeButton(int index) {
        SegmentedGroup rgs = (SegmentedGroup) findViewById(R.id.segmented5);
        if (rgs.getChildCount() < 1)
            return;
        if (radioButtonList.size() < 1)
            return;
        if (index >= radioButtonList.size())
            return;
        rgs.removeView(radioButtonList.get(index));
        radioButtonList.remove(index);
        // The delete id must be read from items[index] before delItem removes that item.
        mClient.send433del(mClient.tx433.items.get(index).id);
        mClient.tx433.delItem(index);

        if (rgs.getChildCount() < 1)
            return;
        // After a removal, the group is restyled and its last remaining child gets wrap-content
        // params with zero margins.
        rgs.updateBackground();
        RadioGroup.LayoutParams rprams = new RadioGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rprams.setMargins(0, 0, 0, 0);
        rgs.getChildAt(rgs.getChildCount() - 1).setLayoutParams(rprams);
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
        // Stores the current selection under "selected" so initButton can restore it on the next
        // open.
        SharedPreferences prefs=this.getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();
    }

    /**
     * Resets the selection, stops if tx433 is not created, and pads the list so there are entries
     * for indices up to 3. It then restores the saved selection and builds one button per item.
     */
    private void initButton(){
        current_select_ctrl = 0;
        if (mClient.tx433 == null) // 对象未创建
            return;
        // Adds one entry per index from cnt up to 3, named by the letter at that index. For
        // example, cnt 1 adds "B", "C" and "D" through addTX433Obj, which also sends each to the
        // device.
        for (int r = mClient.tx433.cnt; r < 4; r++)
            addTX433Obj("ABCDEFG".substring(r, r+1));

        SharedPreferences pref = this.getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
        current_select_ctrl = pref.getInt("selected", 0);
        // A saved index that no longer exists, such as 5 when cnt is 4, falls back to the first
        // entry.
        if (current_select_ctrl >= mClient.tx433.cnt)
            current_select_ctrl = 0;

        SegmentedGroup rgs = (SegmentedGroup) findViewById(R.id.segmented5);
        for (int i = 0; i < mClient.tx433.cnt; i++) {
            addButton(rgs, mClient.tx433.items.get(i).name);
            rgs.setOnCheckedChangeListener(this);
            // setChecked fires onCheckedChanged, because the listener is already set, and that
            // recomputes the same index.
            if (i == current_select_ctrl) { radioButtonList.get(current_select_ctrl).setChecked(true); }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        int count = radioGroup.getChildCount();
        for (int k = 0; k < radioButtonList.size(); k++) {
            if (radioButtonList.get(k).isChecked())
                current_select_ctrl = k;
        }
    }

    /**
     * Shows a name dialog. On OK with a non-empty name it stores tx433Name and posts message 2, so
     * the button and item are added in messageProcess.
     */
    public void addTX433Context(){
        tx433Name = null;
        final EditText et =new EditText(this);
        et.setMaxLines(1);
        et.setSingleLine();
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_input_name))
                .setIcon(android.R.drawable.ic_input_add)
                .setView(et)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input=et.getText().toString();
                        if(input.equals("")){
                            Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null)+input,
                                    Toast.LENGTH_LONG).show();
                        }else {
                            tx433Name = et.getText().toString();
                            if (tx433Name != null) {
                                // Names longer than 32 characters are cut to their first 30. A
                                // 40-character name becomes 30 characters, while 31 or 32
                                // characters are kept whole.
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doorpanel_lock:{
                // Sends the lock command for the selected item's id, but only if items exist.
                if(mClient.tx433 == null || mClient.tx433.items.size()<=0 )
                    break;
                mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
            }
            break;
            // Up sets doorOpcode 3 so the poll thread keeps stepping the image up, and sends
            // extended command 18. Down uses 4 and command 19, and stop uses 0 and command 9.
            case R.id.doorpanel_up:
                doorOpcode = 3;
                labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 18));
                break;
            case R.id.doorpanel_dn:
                labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                doorOpcode = 4;
                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 19));
                break;
            case R.id.doorpanel_stop:
                labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                doorOpcode = 0;
                mClient.sendExtCommand(SmartDoorCtrl.mkNewCmd((byte) 9));
                break;
            case R.id.imageButtonAdd:
                if (mClient.tx433 == null) // 对象未创建
                    break;
                // No more than 8 entries can be added.
                if (mClient.tx433.cnt >= 8)
                    break;
                addTX433Context();
                break;
            case R.id.imageButtonDel:
                if (mClient.tx433 == null)
                    break;
                if (radioButtonList.size() < 1)
                    break;
                // The confirm dialog shows the selected item's name and cannot be dismissed by
                // tapping outside.
                AlertDialog.Builder ad = new AlertDialog.Builder(IOTZTTX433.this)
                        .setTitle(getString(R.string.str_set_remove_device_sure))
                        .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                        .setCancelable(false).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                removeButton(current_select_ctrl);
                                // Indices shift after a removal, so the selection is reset to the
                                // first remaining button, which is checked if there is one.
                                current_select_ctrl = 0;
                                if (radioButtonList.size() > 0)
                                    radioButtonList.get(0).setChecked(true);
                            }
                        }).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                ad.create().show();
                break;
            case R.id.imageButtonMic:
                // The mic and playback buttons only toggle their own selected state and icon here.
                if (view.isSelected()) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    view.setSelected(false);
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    view.setSelected(true);
                }

                break;
            case R.id.imageButtonPlayback:
                if (view.isSelected()) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    view.setSelected(false);
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    view.setSelected(true);
                }
                break;
            case R.id.imageButtonExit:
                finish();
                Log.e("v", "finish");
                break;


            default:
                break;
        }
    }

    /**
     * Adds an item with a random id from 0 up to 0xfffffe and sends it to the device, reading the
     * id back from the last element of items.
     */
    void addTX433Obj(String name){
        Random random = new Random();
        mClient.tx433.addItem(random.nextInt(0xffffff),name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,name);
    }

    void updataDoorLabel(){
    }
    void messageProcess(Message msg){
        Bundle data = msg.getData();
        int opcode = msg.what;
        switch (opcode){
            // This case label evaluates to -1 as an int.
            case (byte)0xff://停止动作
                imageViewDoor.MoveStop();
                break;
            // Values 3 and 4 come from the poll thread while moving. Values 33 and 44 come once a
            // status reply reports fully open or closed.
            case 3: imageViewDoor.MoveUp();break;
            case 4: imageViewDoor.MoveDown();break;
            case 33://open
                imageViewDoor.MoveOpen();
                break;
            case 44://close
                imageViewDoor.MoveClose();
                break;
            // The button is added before the item, so both lists grow at the same index. If it is
            // the only button, it becomes selected.
            case 2:
                if (tx433Name != null) {
                    SegmentedGroup rgs = (SegmentedGroup) findViewById(R.id.segmented5);
                    addButton(rgs, tx433Name);
                    rgs.setOnCheckedChangeListener(this);
                    addTX433Obj(tx433Name);
                    if (rgs.getChildCount() < 2) {
                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl = 0;
                    }
                }
                break;
            case 0://收到命令
                // Message 0 carries a status packet copied by the stream listener. Packets shorter
                // than 10 bytes are skipped.
                byte[] readbuf = data.getByteArray("DOOR_READ");
                if(readbuf.length < 10)
                    break;
                SmartDoorCtrl.IOTDevice iotDevice = new SmartDoorCtrl.IOTDevice(readbuf);
                switch (iotDevice.cmd){
                    case 20:
                        switch (doorOpcode){
                            case 3:
                                // While opening, a first parameter of 100 is shown as opened and
                                // switches doorOpcode to 33, so later polls call MoveOpen instead
                                // of MoveUp.
                                if(iotDevice.param[0] == 100){
                                    labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                                    doorOpcode = 33;
                                }else {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                                }
                                break;
                            case 4:
                                // While closing, a first parameter of 0 is shown as closed and
                                // switches doorOpcode to 44, so later polls call MoveClose.
                                if(iotDevice.param[0] == 0){
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                                    doorOpcode = 44;
                                }else {
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                                }
                                break;
                            case 0:
                            case -1:
                                if (iotDevice.param[0] == 0)
                                    labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                                else if (iotDevice.param[0] == 100)
                                    labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                                else
                                    labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                                break;
                        }

                        // This runs after the inner switch, so a first parameter of 0 always ends
                        // with the idle text, replacing any closed text set above.
                        if(iotDevice.param[0] == 0){
                            labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                        }
                        break;
                }
                // Bytes 4 to 7 are stored for every packet of 10 bytes or more, whatever its
                // command.
                ac_power_sts = readbuf[4];
                bt_power_sts = readbuf[5];
                door_op_sts = readbuf[6];
                door_pos_sts = readbuf[7];
                updataDoorLabel();
                break;
        }
    }
    private int doorOpcode = -1;

    /**
     * Builds a command into a 16-byte buffer and sends it as packet type 0x80. Locking on this
     * serializes concurrent callers of this method.
     */
    int SmartDoorCtrl(byte opcode){
        synchronized (this) {
            byte[] sdata = new byte[16];
            int len = SmartDoorCtrl.RemoteMakeCommand(opcode, sdata);
            return mClient.sendPacket((byte) 0x80, sdata, len);
        }
    }


    /**
     * Copies stream.length bytes, starting at offset 4 of the client's shared stream buffer, into
     * a new array before posting, so the handler works on its own bytes.
     */
    private SSUDPClient.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClient.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved() {
            if (isExit)
                return;
            // -128 is the signed byte value of 0x80, the packet type used when sending in
            // SmartDoorCtrl.
            if (mClient.stream.type == -128) {
                if (handler != null) {
                    byte[] door_read = new byte[mClient.stream.length];
                    System.arraycopy(mClient.stream.buffer, 4, door_read, 0, mClient.stream.length);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    Bundle bdl = new Bundle();
                    bdl.putByteArray("DOOR_READ", door_read);
                    msg.setData(bdl);
                    handler.sendMessage(msg);
                }
            }
        }
    };

    private int btn_step = 0;

}
