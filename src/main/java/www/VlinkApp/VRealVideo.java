/*
 * Full-screen live view for a VLinkClient handed over through the Intent by VLinkParam. onCreate
 * builds the layout, then a render, frame buffer, video view and voice channel on that client, and
 * calls startVideoStream(1). onDestroy calls startVideoStream(0) and tears these down. Drags on
 * the screen become RL or UD motor commands and taps toggle the toolbar, while the buttons toggle
 * speaker, microphone and recording or take a snapshot. The screen is kept on from onResume to
 * onPause, and a client disconnect closes the activity.
 */
package www.VlinkApp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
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
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientRender;
import www.vscomm.net.vlink.VLinkCommand;
import www.vscomm.net.vlink.VLinkParam;
import www.vscomm.net.vlink.VLinkVideo2DView;
import www.vscomm.net.vlink.VLinkVoip;

public class VRealVideo extends Activity implements View.OnClickListener {

    private boolean isMoveing;
    private VLinkClient vClient;
    private VLinkVoip vLinkVoip;

    private VLinkClientRender clientRender;
    private VLinkVideo2DView videoView;

    private RelativeLayout layoutVideoView;
    private LinearLayout videoLayout;

    private Handler handler;
    private int videoWidth;
    private int videoHeight;
    private int prev_x;
    private int prev_y;


    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private VLinkFrameBuffer vFrame;

    /**
     * The handler is unregistered first so client events stop reaching the activity. The render is
     * destroyed last because the startVideoStream(0) call goes through it.
     */
    private void clientDestroy(){
        vClient.unRegisterEventHandle(handler);
        vLinkVoip.destroy();
        videoView.setShowEnable(false);
        try {
            clientRender.startVideoStream(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        clientRender.destroy();
    }
    /**
     * hideStatusBar must run before setContentView, because Android rejects requestWindowFeature
     * once content has been added.
     */
    private void uiInit(){
        hideStatusBar();
        setContentView(R.layout.real_view);

        findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout)findViewById(R.id.videoview);
    }

    void varinit(){
        isMoveing=false;
        prev_x=0;
        prev_y=0;
    }
    /**
     * Needs layoutVideoView from uiInit, so uiInit must run first. The handler is made on the main
     * thread in onCreate, so messageProcess runs on the UI thread.
     */
    void clientInit(){

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };

        vClient = (VLinkClient)VLinkParam.popParam(getIntent());
        clientRender = new VLinkClientRender(vClient,handler);

        // Frames with these three tags collect here; the same buffer is handed to videoView below.
        vFrame = new VLinkFrameBuffer(1024,new byte[]{(byte)0x0e,(byte)0x0f,(byte)0x10});
        clientRender.addFrameBuffer(vFrame);

        videoView = new VLinkVideo2DView(this,handler,vFrame,metric.widthPixels,metric.heightPixels);
        vLinkVoip = new VLinkVoip(this,clientRender);
        // Registering lets MSG_DISCONNECTED reach messageProcess and close the screen.
        vClient.registerEventHandle(handler);
        vClient.triggerEvent(handler);

        // Index 0 places the video beneath the toolbar and buttons already in the layout, which
        // are drawn after it.
        layoutVideoView.addView(videoView,0);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0,0,0,0);
        videoView.setLayoutParams(layoutParams);
        // 1280x720 is assumed until the view reports a real size through MSG_VIEW_SIZE_CHANGE.
        videoWidth=1280;
        videoHeight=720;
        adjVideoViewFrame(videoWidth, videoHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiInit();
        varinit();
        clientInit();
        try {
            clientRender.startVideoStream(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    void messageProcess(Message msg){
        msg.getData();

        switch(msg.what)
        {
            case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            // A client disconnect ends the activity, and onDestroy then releases the client side.
            case VLinkClient.MSG_DISCONNECTED:
                finish();
                break;
            default:
                break;
        }

    }
    /**
     * Scales the video to fit the screen's shorter side, keeping its aspect ratio, and sizes the
     * container, which videoView fills through MATCH_PARENT. Widths under 1 are ignored. On a
     * 1080x1920 portrait screen, scale = 1080/1280 = 0.84375, so 1280x720 becomes 1080x607. On a
     * 2400x1080 landscape screen, scale = 1080/720 = 1.5, giving 1920x1080. The scaled size is
     * kept for the drag math in onTouchEvent.
     */
    private void adjVideoViewFrame(int width, int height)
    {
        if(width<1)
            return;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        float scale = metric.widthPixels>metric.heightPixels?
                (float)metric.heightPixels/(float)height:
                (float)metric.widthPixels/(float)width;

        int w = (int)((float)width * scale);
        int h = (int)((float)height * scale);

        videoWidth=w;
        videoHeight=h;
        ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;

        layoutVideoView.setLayoutParams(layoutParams);

    }

    //实现触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class's result is returned unchanged; the handling below works only through
        // side effects.
        boolean b = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoveing=false;
                prev_x = (int)event.getX() ;
                prev_y = (int)event.getY() ;
                try {
                    // Every press sends an RL motor command with value 0, before it is known
                    // whether a drag follows.
                    clientRender.sendJson(VLinkCommand.deviceMotorCtrl("RL", 0.0f));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	isMoveing=true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // These are offsets from the press point. Under 5 pixels on both axes counts as a
                // tap even if MOVE events arrived, so small finger jitter still toggles the
                // toolbar.
                int curr_x = (int)event.getX() - prev_x;
                int curr_y = (int)event.getY() - prev_y;
                if(Math.abs(curr_x)<5){
                    if(Math.abs(curr_y)<5)
                        isMoveing=false;
                }

                if(isMoveing){
                    isMoveing=false;
                    JSONObject json = new JSONObject();
                    try {
                        // The larger offset picks the axis. With a 1080x607 view, a 540-pixel
                        // sideways drag gives an RL step of 540/1080*43/358 ≈ 0.060. A 303-pixel
                        // vertical drag gives ratio 43*607/1080 ≈ 24.17 and a UD step of
                        // 303/607*24.17/80 ≈ 0.151. The step's sign follows the drag direction.
                        float ratio = 43.f*(float)videoHeight/videoWidth;
                        if(Math.abs(curr_x) > Math.abs(curr_y)){
                            float step = (float)((double)curr_x/videoWidth)*43.f/358.f;
                            json = VLinkCommand.deviceMotorCtrl("RL", step, 0);
                            clientRender.sendJson(json);
                        }else{
                            float step = (float)((double)curr_y/videoHeight)*ratio/80.f;
                            json = VLinkCommand.deviceMotorCtrl("UD", step, 0);
                            clientRender.sendJson(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Only INVISIBLE is turned back to visible; VISIBLE and GONE both become
                    // INVISIBLE.
                    if(View.INVISIBLE==videoLayout.getVisibility()){
                        videoLayout.setVisibility(View.VISIBLE);
                    }else{
                        videoLayout.setVisibility(View.INVISIBLE);
                    }

                }
                break;
        }
        return b; 
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        // The button's selected state is the on/off flag, so icon, state and speaker switch
        // together on each tap.
        case R.id.imageButtonPlayback:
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
        case R.id.imageButtonMic:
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
        // The file name is the local time as yyyyMMdd-HHmmss (Calendar months start at 0, hence
        // the +1), saved in the app's external cache directory. Two snapshots in the same second
        // get the same name. The vibration has no delay and lasts 50 ms, and -1 means it does not
        // repeat.
        case R.id.imageButtonPhoto:{
            Calendar c = Calendar.getInstance();
            String fileName = String.format("%04d%02d%02d-%02d%02d%02d.jpg",c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));

            videoView.snapShot(getExternalCacheDir() + "/" +fileName);
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 50}, -1);
        }
            break;
        // Turning recording on calls startVideoStream(2,1) on the render before opening a
        // timestamped .avi file in the external cache directory. Turning it off only closes the
        // file.
        case R.id.imageButtonRecord:
            if(v.isSelected()){
                ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                v.setSelected(false);
                videoView.recordClose();
            }else{
                ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                v.setSelected(true);
                try {
                    clientRender.startVideoStream(2,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Calendar c = Calendar.getInstance();
                String fileName = String.format("%04d%02d%02d-%02d%02d%02d.avi",c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        c.get(Calendar.SECOND));
                videoView.recordOpen(getExternalCacheDir() + "/" + fileName);
            }
            break;
        case R.id.imageButtonExit:
            finish();
            break;
        }
    }
    /**
     * Pairs with CloseSleep: onResume acquires a fresh lock each time and onPause releases it, so
     * every acquire has one matching release.
     */
    private void releaseSleep(){
        wakeLock.release();
    }
    private void CloseSleep(){
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }
    private void hideStatusBar(){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Passes the new screen size to the video view after a handled configuration change such
        // as a rotation.
        videoView.screenSizeChangeed(metric.widthPixels, metric.heightPixels);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the view is in front; onPause releases it.
        CloseSleep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseSleep();
    }

    @Override
    protected void onDestroy() {
        // Queued messages are dropped first so messageProcess cannot act on a view or client that
        // is being torn down.
        handler.removeCallbacksAndMessages(null);
        clientDestroy();
        super.onDestroy();
    }

}
