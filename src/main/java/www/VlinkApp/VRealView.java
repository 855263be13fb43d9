/*
 * Shows a device's live video in a full-screen activity, with toolbar buttons for rotation,
 * snapshots, recording, speaker, microphone and a landscape full-screen mode, and drag gestures
 * that send motor-control JSON to the device. onCreate builds the layout first, then clientInit
 * creates one Handler that is shared by the client, the render object and the video view, so their
 * events all arrive in messageProcess on the main thread. Frames with the three videoTags go into
 * a buffer handed to the view. JSON-tagged frames are freed unread. onResume and onPause take and
 * release a screen wake lock, onPause also saves the rotation per device, and onDestroy clears
 * pending messages before tearing the client objects down.
 */
package www.VlinkApp;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;
import www.vscomm.net.vlink.VLinkVoip;

/**
 * Implements View.OnClickListener so that the single onClick method handles all seven toolbar
 * buttons registered in uiInit.
 */
public class VRealView extends Activity implements View.OnClickListener{

    private VDevice                 vDevice;
    private VLinkClient             vClient;

    private VLinkVideo2DView        videoView;
    private LinearLayout            videoLayout;
    /**
     * Container that clientInit adds videoView into, and whose size adjVideoViewFrame sets to
     * match the frame's aspect.
     */
    RelativeLayout 					layoutVideoView;

    /**
     * Shared by vClient, clientRender and videoView; it is created in clientInit, so it is null
     * before that runs.
     */
    private Handler 				handler;
    private int get_rf_config_cnt;
    private VLinkClientRender clientRender;
    /**
     * Buffer for frames carrying the three videoTags; it is given to videoView as its frame
     * source.
     */
    private VLinkFrameBuffer vFrame;
    /**
     * Buffer for JSON-tagged frames; messageProcess frees every queued entry on each
     * MSG_FRAME_RECVED without reading it.
     */
    private VLinkFrameBuffer jsonFrame;
    private VLinkVoip vLinkVoip;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Layout size last set by adjVideoViewFrame; touchEvent divides drag distances by these
     * values, so they must be non-zero when a drag ends.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean isExit = false;


    private final int MSG_GET_RFCONFIG = 0x0c;
    /**
     * Degrees, kept at 0 or 180 by the rotate button; loaded per device in onCreate and saved in
     * onPause.
     */
    private int rotate = 0;

    private void uiInit(){

        // requestWindowFeature inside hideStatusBar must be called before setContentView or
        // Android throws, so this call stays first.
        hideStatusBar();
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setContentView(R.layout.real_view_vlink);

        // clientInit adds videoView into layoutVideoView, so uiInit must run before clientInit.
        videoLayout = findViewById(R.id.videoview_tool_layout);
        layoutVideoView = findViewById(R.id.videoviewsmartdoor);

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: uiInit sets up the content view, clientInit creates videoView inside it,
        // and the touch listener below needs videoView to exist.
        uiInit();
        clientInit();
        varinit();

        // Every touch on the video is passed to touchEvent and consumed.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                touchEvent(event);
                return true;
            }
        });

        // Uses vDevice set by clientInit; the value is keyed by the device's strcid.
        rotate =  DataBase.getDeviceValueInt(this, vDevice.device.strcid,"rotate");
        videoView.setRotate(rotate);
        handler.sendEmptyMessage(MSG_GET_RFCONFIG);

    }

    private void clientDestroy(){


        try {
            // Runs while clientRender is still alive; the handler is then unregistered so no more
            // client events arrive, and vLinkVoip, built on clientRender, is destroyed before it.
            clientRender.startVideoStream(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        videoView.setShowEnable(false);
        vClient.unRegisterEventHandle(handler);
        vLinkVoip.destroy();
        clientRender.destroy();
    }

    private int prev_x, prev_y;

    private boolean isMoveing = false;

    /**
     * Resets the gesture state that touchEvent relies on.
     */
    void varinit(){
        isMoveing = false;
        prev_x = 0; prev_y = 0;
        get_rf_config_cnt = 8;
    }

    void clientInit(){
        // The VDevice passed with the intent; it and its vLinkClient must be non-null, since both
        // are dereferenced right away.
        vDevice = (VDevice) VLinkParam.popParam(getIntent());

        vClient = vDevice.vLinkClient;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A Handler created without a looper binds to the creating thread, which is the main
        // thread in onCreate, so messageProcess may touch views.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };

        clientRender = new VLinkClientRender(vClient, handler);
        byte[] videoTags = new byte[]{
                0x0E, 0x0F, 0x10
        };

        vFrame = new VLinkFrameBuffer(1024, videoTags);

        byte[] jsonTags = new byte[]{
                VLinkClient.TAGID_JSON
        };
        jsonFrame = new VLinkFrameBuffer(8, jsonTags);

        // Both buffers are registered with clientRender, which was given the same handler.
        clientRender.addFrameBuffer(vFrame);
        clientRender.addFrameBuffer(jsonFrame);

        videoView = new VLinkVideo2DView(this,handler, vFrame, metrics.widthPixels, metrics.heightPixels);
        vLinkVoip = new VLinkVoip(this,clientRender);

        // unRegisterEventHandle in clientDestroy undoes this registration.
        vClient.registerEventHandle(handler);
        vClient.triggerEvent(handler);

        // Index 0 puts videoView first among the layout's children, so it is drawn beneath the
        // others.
        layoutVideoView.addView(videoView,0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        videoView.setLayoutParams(layoutParams);

        // Initial frame size; MSG_VIEW_SIZE_CHANGE later resizes with the size it carries.
        videoHeight = 720;
        videoWidth = 1280;

        // Sizes the layout for the default 1280x720 until MSG_VIEW_SIZE_CHANGE reports the real
        // frame size.
        adjVideoViewFrame(videoWidth, videoHeight);

        //启动视频码流发送
        try {
            // The same (2, 1) request is sent again when leaving full-screen and when recording
            // starts.
            clientRender.startVideoStream(2, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void releaseSleep(){
        // The lock comes from CloseSleep in onResume, which always precedes onPause, so it is held
        // here.
        wakeLock.release();
    }
    private void CloseSleep() {
        // A new lock is made on each resume; the release in onPause keeps acquire and release
        // paired.
        powerManager =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while this view is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Passes the new display size to videoView so it can relayout after rotation.
        videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are added, so no menu is populated.
        return true;
    }

    @Override
    protected void onDestroy() {
        isExit = true;
        // Pending messages are dropped first, so messageProcess never runs against objects that
        // clientDestroy is about to tear down.
        handler.removeCallbacksAndMessages(null);
        clientDestroy();
        super.onDestroy();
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
        // Saving here rather than in onDestroy keeps the rotation each time the view leaves the
        // foreground.
        DataBase.saveDeviceValue(this ,vDevice.device.strcid,"rotate",rotate);
    }

    public boolean touchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the start point; every later ACTION_MOVE marks the gesture as a drag.
                isMoveing = false;

                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL is handled like ACTION_UP, so a cancelled drag can still send a
                // motor command.
                int moveX = (int) event.getX() - prev_x;
                int moveY = (int) event.getY() - prev_y;
                // a movement under 5 pixels counts as a tap
                if (Math.abs(moveX) < 5  &&  Math.abs(moveY) < 5) {
                    // Overrides the ACTION_MOVE flag, so a tap that jittered slightly still
                    // toggles the toolbar instead of moving the motor.
                    isMoveing = false;
                }

                // A tap shows or hides the top toolbar.
                if (!isMoveing) {

                    if(findViewById(R.id.toolbarTop).getVisibility()==View.VISIBLE ){
                        findViewById(R.id.toolbarTop).setVisibility(View.GONE);
                    }else {
                        findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
                    }
                }

                if (isMoveing) {
                    JSONObject topic = null;
                    isMoveing = false;
                    topic = new JSONObject();
                    try {

                        // The larger axis picks the motor. For a 1080x607 layout, a 540-pixel
                        // right drag gives 540/1080 * 43/358 ≈ 0.060 on "RL". A 303-pixel vertical
                        // drag gives max_y = 607*43/1080 ≈ 24.17, so the speed is 303/607 *
                        // 24.17/80 ≈ 0.151 on "UD". The sign follows the drag direction.
                        float max_y = videoHeight * 43.0f / videoWidth;
                        if (Math.abs(moveX) > Math.abs(moveY)) {
                            float speed = (float) (moveX / (double) videoWidth) * 43.0f / 358.0f;
                            topic =   VLinkCommand.deviceMotorCtrl("RL", speed,0);
                        } else {
                            float speed = (float) (moveY / (double) videoHeight) * max_y / 80.0f;
                            topic =   VLinkCommand.deviceMotorCtrl("UD", speed,0);

                        }
                        clientRender.sendJson(topic);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move, however small, marks a drag; the 5-pixel check on release can undo it.
                isMoveing = true;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.imageButtonRotate:
                // Toggles between 0 and 180 degrees; the value is only saved in onPause.
                if(rotate == 0){
                    rotate = 180;
                }else{
                    rotate =0;
                }
                videoView.setRotate(rotate);
                break;
            case R.id.imageButtonPhoto: {

                Calendar c = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1. Names have one-second resolution, so
                // two shots in the same second get the same path.
                String timestamp = String.format("%04d%02d%02d-%02d%02d%02d.jpg",
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

                videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid) + "/" + timestamp);

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A zero delay then 50 ms of vibration, with repeat -1 so it plays once.
                vibrator.vibrate(new long[]{0, 50}, -1);
                break;
            }
            case R.id.imageButtonRecord:
            {
                // The button's selected state doubles as the recording flag: selected means a
                // recording is open.
                if(view.isSelected()){

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    view.setSelected(false);
                    videoView.fileRecorderClose();

                }else{

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    view.setSelected(true);
                    //启动视频码流发送
                    try {
                        // Re-sends the (2, 1) stream request before opening the recorder.
                        clientRender.startVideoStream(2, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Calendar c = Calendar.getInstance();
                    String timestamp = String.format("%04d%02d%02d-%02d%02d%02d.avi",
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + timestamp);

                }

                break;
            }

            case R.id.imageButtonPlayback: {

                // The selected state tracks the speaker setting, passing 1 or 0 to speakEnable.
                if(view.isSelected()){

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    view.setSelected(false);
                    vLinkVoip.speakEnable(0);

                }else{

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    view.setSelected(true);
                    vLinkVoip.speakEnable(1);

                }
                break;
            }
            case R.id.imageButtonMic: {

                // The selected state tracks the microphone setting, passing 1 or 0 to
                // microphoneEnable.
                if(view.isSelected()){

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    view.setSelected(false);
                    vLinkVoip.microphoneEnable(0);

                }else{

                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    view.setSelected(true);
                    vLinkVoip.microphoneEnable(1);

                }
                break;
            }

            case R.id.imageButtonExit: {
                // Finishing leads to onDestroy, which does the client teardown.
                finish();
                break;
            }

            case R.id.imageButtonFullScreen: {
                //全屏设置

                if (!fullScreen) {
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
                    //启动视频码流发送
                    try {
                        clientRender.startVideoStream(2, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Gives videoView the display size as read right after the orientation request.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
                break;
            }
        }
    }


    /**
     * Read by adjVideoViewFrame: when true, the layout fills the screen instead of keeping the
     * frame's aspect.
     */
    private boolean fullScreen = false;

    void messageProcess(Message msg){
        msg.getData();
        switch (msg.what) {
            // Each message's what field selects the action; other values are ignored.
            case VLinkVideo2DView.MSG_ONDRAW:
            {
                videoView.setShowEnable(true);
            }
            break;
            case VLinkClient.MSG_DISCONNECTED:
            {
                // A lost connection closes the activity, and onDestroy does the cleanup.
                finish();
            }
            break;
            case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
            {
                // arg1 and arg2 carry the new frame width and height.
                adjVideoViewFrame(msg.arg1, msg.arg2);
            }
            break;
            case VLinkClientRender.MSG_FRAME_RECVED:
            {
                // Frees queued JSON frames until get returns null, so the buffer cannot fill up.
                while(jsonFrame.get() != null){
                    jsonFrame.free();
                }
            }
            break;
        }
    }

    /**
     * Sizes layoutVideoView to the frame's aspect: videoWidth and videoHeight hold the layout's
     * size. For example, with a 1080x1920 portrait screen and a 1280x720 frame, scale is
     * 1080/1280 = 0.84375, so videoWidth = 1080 and videoHeight = 607.
     */
    private void adjVideoViewFrame(int iWidth, int iHeight){
        // A width under 1 leaves the layout unchanged, which also keeps the division by iWidth
        // away from zero.
        if(iWidth < 1) return;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
        float scale = 0.0f;

        if(fullScreen){
            // The larger display side always becomes the width, so a 1080x1920 report still gives
            // a 1920x1080 layout; the frame's aspect is ignored here.
            if(metrics.widthPixels > metrics.heightPixels){
                videoWidth = metrics.widthPixels;
                videoHeight = metrics.heightPixels;
            }else{
                videoWidth = metrics.heightPixels;
                videoHeight = metrics.widthPixels;
            }
        }else{
            if(metrics.widthPixels > metrics.heightPixels) {
                // On a landscape screen the height is fitted. For example, a 2340x1080 screen and
                // a 1280x720 frame give scale 1.5 and a 1920x1080 layout.
                scale = (float) metrics.heightPixels / iHeight;
            }else{
                scale = (float) metrics.widthPixels / iWidth;
            }
            // The casts truncate, so the result can be up to one pixel smaller than the exact
            // scaled size.
            videoWidth = (int) ( iWidth * scale);
            videoHeight = (int) ( iHeight * scale);
        }

        layoutParams.width = videoWidth;
        layoutParams.height = videoHeight;

        layoutVideoView.setLayoutParams(layoutParams);

    }
}
