/*
 * Runs a live view of a device reached through a VLinkClient and turns button presses into RF
 * remote codes, sent as JSON over the same link. onCreate builds the UI, then the client, render
 * pipeline and video view, and then starts a poll. MSG_GET_RFCONFIG asks the device for its stored
 * RF list up to eight times, one second apart, until a JSON frame with RES RFRead arrives and
 * fills tx433Json. The RFList in tx433Json and radioButtonList are kept in the same order, so
 * current_select_ctrl indexes both; add and delete edit the list locally and push the whole object
 * back with rfSaveInfo. UI, network and video events all meet in messageProcess through one
 * Handler, and touches on the video either toggle the full-screen button or send a motor move
 * scaled by the drag length.
 */
package www.VlinkApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.CheckTX433Delete;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SegmentedGroup;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;
import www.vscomm.net.vlink.VLinkVoip;

/**
 * Shared state lives in fields: the selected index, the RF config object and the button list are
 * read and written on the main thread by click handlers, dialogs and the Handler.
 */
public class VRealViewCalimetTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private boolean isExit = false;
    /**
     * Index of the selected RF entry; the same index is used for radioButtonList, the RFList array
     * in tx433Json and, in onClick, to pick which door command doorpanel_ctrl sends (0 up, 1 stop,
     * 2 down, 3 lock).
     */
    private int current_select_ctrl;
    private Handler handler;
    private VDevice vDevice;
    private VLinkClient vClient;
    private VLinkClientRender clientRender;
    private VLinkVoip vLinkVoip = null;
    private VLinkVideo2DView videoView;
    /**
     * vFrame receives the frames drawn by videoView; jsonFrame queues JSON replies that
     * messageProcess drains on MSG_FRAME_RECVED.
     */
    private VLinkFrameBuffer vFrame;
    private VLinkFrameBuffer jsonFrame;

    private TextView labelACPowerSts , labelDoorSts , labelBTPowerSts ;
    /**
     * Command values that gen433code shifts left by 8 into the sent code, so DOOR_UP 4 becomes
     * 0x400; they are single bits 1, 2, 4 and 8 and never overlap.
     */
    public static final int DOOR_UP = 4;
    public static final int DOOR_DOWN = 1;
    public static final int DOOR_STOP = 2;
    public static final int DOOR_LOCK = 8;
    /**
     * Message code for the config poll; onCreate posts it once, then messageProcess reposts it
     * every 1000 ms while get_rf_config_cnt is above zero.
     */
    private final static int MSG_GET_RFCONFIG = 12;
    /**
     * Remaining read attempts; varinit sets it to 8 and the first RFRead reply sets it to 0, which
     * stops the poll.
     */
    private int get_rf_config_cnt;
    /**
     * Either 0 or 180, toggled in onClick, loaded from and saved to DataBase under the key rotate.
     */
    private int rotate = 0;
    private ArrayList<RadioButton> radioButtonList = new ArrayList<>();

    /**
     * Touch-down position that touchEvent uses to measure the drag on release; isMoveing records
     * whether any ACTION_MOVE came in between.
     */
    private int prev_x, prev_y;
    private boolean isMoveing = false;
    /**
     * Null until the first RFRead reply; after that it holds an RFList array whose entries carry
     * name and txcode.
     */
    private JSONObject tx433Json = null;

    private LinearLayout videoLayout;
    /**
     * Pixel size of the video container as last set by adjVideoViewFrame; touchEvent divides drag
     * lengths by these values.
     */
    private int videoWidth , videoHeight;
    RelativeLayout layoutVideoView;
    /**
     * Decides in adjVideoViewFrame whether the container fills the screen or keeps the stream's
     * aspect; only imageButtonFullScreen toggles it.
     */
    private boolean fullScreen = false;

    private PowerManager powerManager;
    /**
     * A new lock is created on each onResume and released in onPause, so those two calls must stay
     * paired.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Must run before clientInit, which adds the video view into the layoutVideoView found here.
     */
    private void uiInit() {
        // 全屏显示
        hideStatusBar();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Content is set only after hideStatusBar has requested its window feature, since Android
        // allows that request only before content is added.
        setContentView(R.layout.real_view_calimet_tx433);
        videoLayout         = (LinearLayout) findViewById(R.id.videoview_tool_layout);

        layoutVideoView       = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonAdd).setOnClickListener(this);
        findViewById(R.id.imageButtonDel).setOnClickListener(this);
        findViewById(R.id.doorpanel_ctrl).setOnClickListener(this);

        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        // The full-screen button starts hidden; a tap on the video in touchEvent toggles it.
        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts    = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: uiInit sets the layout that clientInit adds the video view to, and
        // varinit sets the poll counter to 8 before the first MSG_GET_RFCONFIG is handled.
        uiInit();
        clientInit();
        varinit();

        // Every touch on the video goes to touchEvent; returning true on ACTION_DOWN keeps the
        // later MOVE and UP events coming to this listener.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
        // Restores the rotation that onPause saved for this device id.
        rotate = DataBase.getDeviceValueInt(this , vDevice.device.strcid , "rotate");
        videoView.setRotate(rotate);
        // Starts the config poll; the first handled message also requests the video stream,
        // because the counter is still 8.
        handler.sendEmptyMessage(MSG_GET_RFCONFIG);
    }

    /**
     * Stops the stream, hides the view and unregisters the handler; vLinkVoip was built on
     * clientRender and is destroyed before it.
     */
    private void clientDestroy() {
        try {
            clientRender.startVideoStream(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        videoView.setShowEnable(false);
        vClient.unRegisterEventHandle(handler);
        vLinkVoip.destroy();
        clientRender.destroy();
    }

    void varinit() {
        isMoveing   = false;
        prev_x      = 0;
        prev_y      = 0;
        // Allows up to 8 RFRead requests, one per second, before the poll stops on its own.
        get_rf_config_cnt   = 8;
    }

    void clientInit() {
        // The device and its client come from the launching intent; everything below uses both.
        vDevice     = (VDevice) VLinkParam.popParam(getIntent());
        vClient     = vDevice.vLinkClient;

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Created before the render and the video view because both are given this handler; each
        // message ends up in messageProcess.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };

        // 初始化 VLinkClientRender
        clientRender = new VLinkClientRender(vClient, handler);

        // 添加帧缓冲区并设置帧类型标记
        vFrame = new VLinkFrameBuffer(1024, new byte[]{0x0e, 0x0f, 0x10});
        // jsonFrame takes only frames tagged TAGID_JSON and holds 8 of them, while vFrame takes
        // the three tags listed above; both are registered on clientRender.
        jsonFrame = new VLinkFrameBuffer(8, new byte[]{VLinkClient.TAGID_JSON});
        clientRender.addFrameBuffer(vFrame);
        clientRender.addFrameBuffer(jsonFrame);

        videoView = new VLinkVideo2DView(this, handler, vFrame, metric.widthPixels, metric.heightPixels);
        // 初始化 VLinkVoip
        vLinkVoip = new VLinkVoip(this, clientRender);

        // The handler is registered before triggerEvent is called with it, so events from that
        // call reach messageProcess.
        vClient.registerEventHandle(handler);
        vClient.triggerEvent(handler);

        // Index 0 puts the video beneath the other children of layoutVideoView.
        layoutVideoView.addView(videoView, 0);
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        vp.setMargins(0,0,0,0);
        videoView.setLayoutParams(vp);

        // The container is first sized for a 1280x720 stream; MSG_VIEW_SIZE_CHANGE later resizes
        // it with the size the view reports.
        videoHeight = 720;
        videoWidth  = 1280;
        adjVideoViewFrame(videoWidth, videoHeight);
    }

    private void releaseSleep() {
        // Releases the lock taken by CloseSleep in onResume.
        wakeLock.release();
    }

    // 屏幕常亮
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while the activity is in front. It is acquired in onResume and
        // released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    // 全屏显示
    private void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 获取转屏后的屏幕尺寸
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Passes the new screen size to the video view after a rotation, such as the one the
        // full-screen toggle requests.
        videoView.screenSizeChangeed(metric.widthPixels, metric.heightPixels);
    }

    @Override
    protected void onDestroy() {
        isExit = true;
        // Pending poll messages and delayed runnables are cleared first, so none of them runs
        // against the render objects that clientDestroy tears down.
        handler.removeCallbacksAndMessages(null);
        clientDestroy();
        super.onDestroy();
    }

    /**
     * Appends one button to both the group and radioButtonList, keeping the list in the same order
     * as RFList.
     */
    private void addButton(SegmentedGroup group , String name) {
        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(radioButton);

        radioButton.setText(name);
        group.addView(radioButton);
        group.updateBackground();
    }

    /**
     * Removes entry position from the group, radioButtonList and RFList, then saves the shorter
     * list on the device; an empty group, an empty list or an out-of-range position returns with
     * nothing changed.
     */
    private void removeButton(int position) {
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        if(group.getChildCount() < 1)
            return;
        if(radioButtonList.size() < 1)
            return;
        if(position >= radioButtonList.size())
            return;

        group.removeView(radioButtonList.get(position));
        radioButtonList.remove(position);

        try{
            // If reading RFList fails, the method returns after the view and list removals without
            // sending a save.
            tx433Json.getJSONArray("RFList").remove(position);
            clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
        }catch (JSONException e){
            e.printStackTrace();
            return;
        }
        // Once the last entry is gone there is nothing left to restyle.
        if(group.getChildCount()<1)
            return;
        group.updateBackground();

        // The button that is now last gets wrap-content size and zero margins.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        group.getChildAt(group.getChildCount()-1).setLayoutParams(params);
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
        // Saves the rotation and the selected index under this device id; onCreate and initButton
        // read them back.
        DataBase.saveDeviceValue(this , vDevice.device.strcid , "rotate" , rotate);
        DataBase.saveDeviceValue(this , vDevice.device.strcid , "tx433-selected" , current_select_ctrl);
    }

    /**
     * Builds one radio button per RFList entry and checks the saved selection, clamped to the
     * list: with 3 entries a saved 5 becomes 2, and an empty list gives -1, which checks nothing.
     */
    private void initButton(JSONObject conf) {
        current_select_ctrl = 0;
        try {
            JSONArray RFList = conf.getJSONArray("RFList");
            current_select_ctrl = DataBase.getDeviceValueInt(this , vDevice.device.strcid , "tx433-selected" );
            if(current_select_ctrl >= RFList.length())
                current_select_ctrl = RFList.length() -1;
            SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
            for(int i = 0; i < RFList.length(); i++) {
                addButton(group , RFList.getJSONObject(i).getString("name"));
                // The listener is attached before setChecked, so checking the saved button also
                // passes through onCheckedChanged.
                group.setOnCheckedChangeListener(this);
                if(i == current_select_ctrl)
                    radioButtonList.get(current_select_ctrl).setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores checkedId and finds the index by scanning radioButtonList, so the result matches
     * RFList positions rather than view ids.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        group.getChildCount();
        for( int i = 0 ; i < radioButtonList.size() ; i++) {
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;
            }
        }
    }

    /**
     * A release within 5 pixels of the press on both axes counts as a tap even if MOVE events
     * arrived; any longer drag becomes a motor command.
     */
    public boolean touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // CANCEL is handled like UP, so an interrupted gesture can still toggle the button
                // or send a move.
                int x = (int) event.getX() - prev_x;
                int y = (int) event.getY() - prev_y;
                if ((Math.abs(x) < 5) && (Math.abs(y) < 5)) {
                    isMoveing = false;
                }

                if (!isMoveing) {
                    // A tap toggles whether the full-screen button is visible.
                    if(findViewById(R.id.imageButtonFullScreen).getVisibility() == View.VISIBLE){
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
                    }else{
                        findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
                    }
                }
                if (isMoveing) {
                    isMoveing = false;
                    JSONObject ctrl = new JSONObject();
                    try {
                        // A horizontal drag is scaled as a fraction of the width times 43/358: on
                        // a 1080-pixel-wide view a 540-pixel drag gives 0.5 * 43 / 358, about
                        // 0.060, sent as an RL move; the sign of the drag is kept.
                        float videoSize = 43.0f;
                        // ratio is 43 scaled by height over width; for a 1080x607 view it is about
                        // 24.17, so a 303-pixel vertical drag gives about 0.5 * 24.17 / 80, about
                        // 0.151, sent as UD.
                        float ratio = videoHeight * videoSize / videoWidth;
                        // When both distances are equal, the vertical branch is taken.
                        if (Math.abs(x) > Math.abs(y)) {
                            float pos_percent = (float) ((double) x / videoWidth);
                            float movedistance = pos_percent * videoSize / 358;
                            clientRender.sendJson(VLinkCommand.deviceMotorCtrl("RL", movedistance, 0));
                        } else {
                            float pos_percent = (float) ((double) y / videoHeight);
                            float movedistance = pos_percent * ratio / 80;
                            clientRender.sendJson(VLinkCommand.deviceMotorCtrl("UD", movedistance, 0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return true;
    }

    String tx433Name;
    /**
     * Asks for a name in a dialog; a non-empty answer is stored in tx433Name and MSG_OK is posted,
     * so messageProcess adds the entry on the handler.
     */
    public void addTX433Context()
    {
        try {
            tx433Name = null;
            final EditText et = new EditText(this);
            et.setMaxLines(1);
            et.setSingleLine();
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.str_input_name))
                    .setIcon(android.R.drawable.ic_input_add)
                    .setView(et)
                    .setPositiveButton(
                            getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = et.getText().toString();
                                    // An empty name only shows a toast and leaves tx433Name null,
                                    // so no entry is added.
                                    if (str.equals("")) {
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.str_devicename_null) + str,
                                                Toast.LENGTH_LONG).show();
                                    } else {

                                        tx433Name = et.getText().toString();
                                        if (tx433Name != null) {
                                            // Names longer than 32 characters are cut down to
                                            // their first 30.
                                            if (tx433Name.length() > 32)
                                                tx433Name = tx433Name.substring(0, 30);
                                            handler.sendEmptyMessage(MSG_OK);
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.str_cancle), null)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the code from the selected entry's txcode and cmd and sends it with rfSend; does
     * nothing before the config arrives or when the index is past the end of RFList.
     */
    private void send433(int cmd) {
        if(tx433Json == null)
            return;
        try {
            if(tx433Json.getJSONArray("RFList").length() > current_select_ctrl) {
                int code = gen433code(tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode") ,cmd);
                clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(code));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // Rotation alternates between 0 and 180 degrees; onPause saves the value.
            case R.id.imageButtonRotate:
                if(rotate == 0)
                    rotate = 180;
                else
                    rotate = 0;
                videoView.setRotate(rotate);
                break;
            case R.id.doorpanel_ctrl:
                // An index of 4 or more sends nothing here.
                switch (current_select_ctrl){
                    case 0:
                        send433(DOOR_UP);
                        break;
                    case 1:
                        send433(DOOR_STOP);
                        break;
                    case 2:
                        send433(DOOR_DOWN);
                        break;
                    case 3:
                        send433(DOOR_LOCK);
                        break;
                }
                break;
            // These four ids send a fixed command using the selected entry's txcode.
            case R.id.doorpanel_stop:
                send433(DOOR_STOP);
                break;
            case R.id.doorpanel_dn:
                send433(DOOR_DOWN);
                break;
            case R.id.doorpanel_up:
                send433(DOOR_UP);
                break;
            case R.id.doorpanel_lock:
                send433(DOOR_LOCK);
                break;

            // At most four entries can exist; once there are four, the button does nothing.
            case R.id.imageButtonAdd:
                if(tx433Json == null)
                    break;
                try {
                   if(tx433Json.getJSONArray("RFList").length() < 4)
                        addTX433Context();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageButtonDel:
                if(tx433Json == null)
                    break;
                if(radioButtonList.size()<1)
                    break;

                // When CheckTX433Delete.isDelete returns false for the selected index, no dialog
                // is shown.
                if(CheckTX433Delete.isDelete(current_select_ctrl) == false)
                    break;

                String real_name = "";
                try {
                    // The name is read only to label the confirm dialog; an index past the end of
                    // the list ends the click.
                    if(tx433Json.getJSONArray("RFList").length() > current_select_ctrl) {
                        real_name = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
                    }else
                        break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure))
                        .setMessage(real_name)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After the removal the selection goes back to the first entry, if
                                // any remain.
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
            // Entering full screen hides the top toolbar, forces landscape and calls
            // startVideoStream(0, 1); leaving brings the toolbar back, forces portrait and calls
            // startVideoStream(2, 1).
            case R.id.imageButtonFullScreen:{
                if (fullScreen == false) {
                    fullScreen = true;
                    findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    try {
                        clientRender.startVideoStream(0, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    fullScreen = false;
                    findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    try {
                        clientRender.startVideoStream(2, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The view is resized with the display metrics read right after the orientation
                // request.
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                videoView.screenSizeChangeed(metric.widthPixels, metric.heightPixels);
                break;
            }
            case R.id.imageButtonExit:{
                // Saves the current frame as face.jpg in the device's photo folder before the
                // screen closes.
                videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/face.jpg");
                finish();
                break;
            }
            case R.id.imageButtonMic:{
                // For each toggle button, its selected state serves as the on/off flag.
                if(v.isSelected()){
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    v.setSelected(false);
                    vLinkVoip.microphoneEnable(0);
                }else{
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    v.setSelected(true);
                    vLinkVoip.microphoneEnable(1);
                }
                break;
            }
            case R.id.imageButtonPlayback:{
                if(v.isSelected()){
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    v.setSelected(false);
                    vLinkVoip.speakEnable(0);
                }else{
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    v.setSelected(true);
                    vLinkVoip.speakEnable(1);
                }
                break;
            }
            case R.id.imageButtonPhoto:{
                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0, hence the +1; the file name follows
                // yyyyMMdd-HHmmss.jpg.
                String strdatetime = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));
                videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + strdatetime);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern {0, 50} with repeat -1 means no delay, one 50 ms pulse and no repeat.
                vibrator.vibrate(new long[] {0, 50}, -1);
                break;
            }
            case R.id.imageButtonRecord:
                if(v.isSelected()){
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    videoView.fileRecorderClose();
                }else{
                    ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);
                    try {
                        // Starting a recording also calls startVideoStream(2, 1) before the .avi
                        // file is opened.
                        clientRender.startVideoStream(2, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Calendar calendar = Calendar.getInstance();
                    String strdatetime = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND));
                    videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + strdatetime);
                }
                break;
        }

    }

    /**
     * Adds an entry with a random txcode, appends a matching button and sends the whole config
     * back with rfSaveInfo.
     */
    void addTX433Obj(String name) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray RFList = tx433Json.getJSONArray("RFList");
            Random rd = new SecureRandom();
            // Masking with 0x7fffffff keeps the low 31 bits, so txcode lies between 0 and
            // 2147483647 and fits the getInt read in send433.
            long rf_code = rd.nextLong() & 0x7fffffff;
            obj.put("name", name);
            obj.put("txcode", rf_code);
            RFList.put(obj);
            // RFList is the array already held in tx433Json; put stores the same array under its
            // key again.
            tx433Json.put("RFList", RFList);

            SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
            addButton(group , name);
            group.setOnCheckedChangeListener(this);
            clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final private static int MSG_OK = 2;
    /**
     * Runs on the main thread for both local messages and events from the client, render and video
     * view.
     */
    void messageProcess(Message msg){
        Bundle data = msg.getData();
        switch (msg.what) {
            case MSG_OK:
                if (tx433Name == null)
                    return;
                SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
                addTX433Obj(tx433Name);
                // With only one child after the add, the new entry is the first one, so it is
                // checked and selected.
                if (group.getChildCount() < 2) {
                    radioButtonList.get(0).setChecked(true);
                    current_select_ctrl = 0;
                }
                break;
            // A lost connection closes the screen.
            case VLinkClient.MSG_DISCONNECTED:
                finish();
                break;
            case MSG_GET_RFCONFIG:{
                // Each tick sends one RFRead request and schedules the next one a second later;
                // once the counter reaches 0, by count or through a reply, no further tick is
                // scheduled.
                if(get_rf_config_cnt > 0) {
                    try {
                        clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfReadInfo());
                        // Only the first tick, while the counter is still 8, also starts the video
                        // stream.
                        if(get_rf_config_cnt == 8){
                            clientRender.startVideoStream(2, 1);
                        }
                        if(get_rf_config_cnt > 0)
                            get_rf_config_cnt--;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(MSG_GET_RFCONFIG);
                            }
                        }, 1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;
            }

            case VLinkVideo2DView.MSG_ONDRAW:
                videoView.setShowEnable(true);
                break;
            case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;

            // Drains every queued JSON frame; the return on an empty queue also ends
            // messageProcess.
            case VLinkClientRender.MSG_FRAME_RECVED:
                // 处理所有排队的 JSON 帧
                while (true) {
                    VLinkFrameBuffer.Frame framejson = jsonFrame.get();
                    if (framejson == null) return;
                    try {
                        // Only the first RFRead reply is parsed; later frames are freed without
                        // being read, so the buttons are built once.
                        if(tx433Json == null) {
                            JSONObject retJson = new JSONObject(new String(framejson.buffer, 0, framejson.size));
                            String callid = retJson.getString("RES");
                            if (callid.equals("RFRead")) {
                                // A null data field gives an empty config and a missing RFList is
                                // created, so later code can call getJSONArray("RFList") on it.
                                if (retJson.isNull("data")) {
                                    tx433Json = new JSONObject();
                                } else {
                                    tx433Json = retJson.getJSONObject("data");
                                }
                                if (tx433Json.isNull("RFList")) {
                                    JSONArray RFList = new JSONArray();
                                    tx433Json.put("RFList", RFList);
                                }
                                initButton(tx433Json);
                                // Stops the poll as soon as the config has arrived.
                                get_rf_config_cnt = 0;
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    // Each frame is freed after handling, even after a JSON error, before the next
                    // get.
                    jsonFrame.free();
                }
        }
    }

    /**
     * Sizes the container for a stream of width x heigth pixels; a width below 1 leaves it
     * unchanged.
     */
    private void adjVideoViewFrame(int width, int heigth){
        if(width < 1)
            return;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        ViewGroup.LayoutParams vp = layoutVideoView.getLayoutParams();
        int scr_width = 0 ,scr_height = 0;
        float zoom = 1;
        // In full screen the container takes the whole display with the longer side as its width,
        // whatever shape the stream has.
        if(fullScreen){
            if(metric.widthPixels > metric.heightPixels){
                scr_width  = metric.widthPixels;
                scr_height = metric.heightPixels;
            }else{
                scr_width  = metric.heightPixels;
                scr_height = metric.widthPixels;
            }
        }else{
            // Otherwise the stream is scaled to fill the display's shorter side: on a 1080x1920
            // portrait screen a 1280x720 stream gets zoom 1080/1280 = 0.84375 and a 1080x607
            // container; on a 1920x1080 landscape screen the zoom is 1080/720 = 1.5 and the
            // container is 1920x1080.
            if(metric.widthPixels > metric.heightPixels){
                zoom = (float)metric.heightPixels / (float)heigth;
            }else{
                zoom = (float)metric.widthPixels / (float)width;
            }
            scr_width = (int)(width *  zoom);
            scr_height =(int)(heigth * zoom);
        }

        // These sizes feed the drag scaling in touchEvent.
        videoWidth = scr_width;
        videoHeight = scr_height;
        vp.width = scr_width;
        vp.height = scr_height;
        layoutVideoView.setLayoutParams(vp);
    }

    // 保留遥控码高位，命令放在第 8 位起
    public int gen433code(int controller , int cmd){
        // Clears the low 12 bits of controller, and cmd then lands at bit 8: for controller
        // 0x12345678 and DOOR_UP 4 the result is 0x12345000 | 0x400 = 0x12345400.
        int code = controller & 0xfffff000;
        code = code | (cmd << 8);
        return code;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }
}
