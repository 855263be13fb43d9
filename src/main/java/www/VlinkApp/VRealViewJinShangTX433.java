/*
 * Shows live video from the device passed in the launch intent and lets the user pick among named
 * RF transmitter entries kept on that device, sending up, down, stop or lock codes for the chosen
 * one. onCreate builds the views, then the client render with its two frame buffers, then starts a
 * handler loop that asks the device for its RF list until a reply is parsed. Replies arrive as
 * MSG_FRAME_RECVED, are drained from jsonFrame into tx433Json and become radio buttons.
 * tx433Json's RFList, radioButtonList and current_select_ctrl are kept in step by index. Adding or
 * deleting an entry edits tx433Json and sends the whole object back.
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

public class VRealViewJinShangTX433  extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Receives both client events and local messages (MSG_GET_RFCONFIG, 2), all routed to
	 * messageProcess on the UI thread.
	 */
	private Handler handler;
	private VLinkClientRender clientRender;
	private VLinkClient vClient;
	/**
	 * Comes from the launch intent in clientInit; its strcid keys every DataBase value this screen
	 * reads or writes.
	 */
	private VDevice vDevice;
	private VLinkFrameBuffer vFrame;
	/**
	 * Holds at most 8 pending JSON reply frames; MSG_FRAME_RECVED drains it.
	 */
	private VLinkFrameBuffer jsonFrame;
	
	
	private boolean isExit = false;
	private LinearLayout videoLayout;
	private VLinkVideo2DView videoView;
	private VLinkVoip vLinkVoip;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Start at 1280x720 for the first layout, then adjVideoViewFrame overwrites them with the
	 * laid-out view size, which touchEvent uses to scale drags.
	 */
	private int videoWidth;
	private int videoHeight;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
    /**
     * Index into both radioButtonList and tx433Json's RFList; saved as "tx433-selected" in onPause
     * and restored in initButton.
     */
    private int current_select_ctrl; 
    /**
     * Remaining RF list read attempts; varinit sets 8, each MSG_GET_RFCONFIG takes one, and a
     * parsed RFRead reply sets it to 0 to stop the loop.
     */
    private int get_rf_config_cnt;
    private final int MSG_GET_RFCONFIG = 12;

	private int rotate = 0;

	/**
	 * Parallel to the children of the segmented group and to RFList, so position i in each means
	 * the same transmitter.
	 */
	private ArrayList<RadioButton> radioButtonList =new ArrayList<RadioButton>() ;

	private boolean isMoveing = false;
	private int prev_x, prev_y;
	
	/**
	 * Stays null until the first RFRead reply is parsed; add, delete and send all do nothing while
	 * it is null.
	 */
	private JSONObject tx433Json = null;
	String tx433Name;
	/**
	 * Command values passed to gen433code as cmd; each is a single bit, so after the shift they
	 * land on separate bits 8 to 11.
	 */
	public static final int DOOR_UP = 0x04;
	public static final int DOOR_DOWN = 0x01;
	public static final int DOOR_STOP = 0x02;
	public static final int DOOR_LOCK = 0x08;
	
	RelativeLayout layoutVideoView;
	
	private void uiInit()
	{
		// requestWindowFeature only works before content is set, so this call has to come before
		// setContentView.
		hideStatusBar();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setContentView(R.layout.real_view_jinshang_tx433);
		
		// Both layouts must exist before clientInit runs, since it adds the video view into
		// layoutVideoView.
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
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
        findViewById(R.id.imageButtonFullScreen).setOnClickListener(this);
        // Hidden at start; a tap on the video in touchEvent toggles it.
        findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
		
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        
        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The order matters: uiInit creates the layouts clientInit fills, and varinit sets the
		// retry count before the first MSG_GET_RFCONFIG below.
		uiInit();
		clientInit();
		varinit();
		videoView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				touchEvent(event);
				return true;
			}
		});
		// Restores the 0 or 180 rotation saved in onPause for this device.
		rotate = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "rotate");
		videoView.setRotate(rotate);
		// Starts the RF list read loop in messageProcess; its first pass also starts the video
		// stream.
		handler.sendEmptyMessage(MSG_GET_RFCONFIG);
	}
	private void clientDestroy()
	{
	    
		try {
			this.clientRender.startVideoStream(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unregistering the handler before destroying voip and render means no further client
		// events reach messageProcess once those objects are gone.
		videoView.setShowEnable(false);
		vClient.unRegisterEventHandle(handler);
		// vLinkVoip was built on clientRender, so it is destroyed first.
		vLinkVoip.destroy();
		clientRender.destroy();
	}
	
	void varinit()
	{
		isMoveing = false;
		prev_x = 0;
		prev_y = 0;
		// Allows eight read requests, one per second, before giving up.
		get_rf_config_cnt = 8;
	}
	
	void clientInit()
	{
		// The device object is handed over through VLinkParam rather than as intent extras.
		vDevice = (VDevice) VLinkParam.popParam(getIntent());
		vClient = vDevice.vLinkClient;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};
		clientRender = new VLinkClientRender(vClient, handler);
		// jsonFrame collects frames tagged 0x90, the same tag the RF requests are sent with.
		// Replies are read from it under message MSG_FRAME_RECVED.
		vFrame = new VLinkFrameBuffer(1024, new byte[]{0x0e, 0xf, 0x10});
		jsonFrame = new VLinkFrameBuffer(8, new byte[]{VLinkClient.TAGID_JSON});
		clientRender.addFrameBuffer(vFrame);
		clientRender.addFrameBuffer(jsonFrame);
		videoView = new VLinkVideo2DView(this, handler, vFrame, metrics.widthPixels, metrics.heightPixels);
		vLinkVoip = new VLinkVoip(this, clientRender);
		
		vClient.registerEventHandle(handler);
		// Registered before the view exists; events that arrive now are handled once the loop
		// returns, after layout.
		vClient.triggerEvent(handler);
		layoutVideoView.addView(videoView, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		videoView.setLayoutParams(layoutParams);
        videoHeight = 720;
  	    videoWidth = 1280;

		// Sizes the video container from the 1280x720 default until the view reports a real size
		// via MSG_VIEW_SIZE_CHANGE.
		adjVideoViewFrame(videoWidth, videoHeight);
        
	}
    private void releaseSleep(){
        // Pairs with the acquire in CloseSleep; each onResume makes a new lock and each onPause
        // releases it.
        wakeLock.release();
     }
    private void CloseSleep(){
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // A full wake lock keeps the screen on while the view is in front. It is released
                // in onPause.
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
                wakeLock.acquire();
    }
	private void hideStatusBar()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Hands the new screen size to the video view after a rotation; fullScreen toggling
		// requests such rotations.
		videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
	} 
	
	@Override
	protected void onDestroy()
	{
		isExit = true;
		// This drops any pending MSG_GET_RFCONFIG retry, so a retry cannot reach clientRender
		// after clientDestroy has torn it down.
		handler.removeCallbacksAndMessages(null);
		clientDestroy();
		super.onDestroy();
	}
	
	/**
	 * The button is added to radioButtonList at the same moment it joins the group, keeping list
	 * index and child position equal.
	 */
	private void addButton(SegmentedGroup segmentedGroup, String name)
	{
		RadioButton radioButton = (RadioButton)this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
		radioButtonList.add(radioButton);
		radioButton.setText(name);
		segmentedGroup.addView(radioButton);
		// Restyles the segment shapes now that the group has one more child.
		segmentedGroup.updateBackground();
	}
	
	private void removeButton(int i)
	{
		SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented5);
		// Guards keep the index valid for both the view list and the JSON list; an out-of-range i
		// leaves everything unchanged.
		if( segmentedGroup.getChildCount() < 1) return;
		if( radioButtonList.size() < 1) return;
		if (i >= radioButtonList.size()) return;
		segmentedGroup.removeView(radioButtonList.get(i));
		radioButtonList.remove(i);
		try {
			JSONArray rfinfo;
			rfinfo = tx433Json.getJSONArray("RFList");
			// Removes the same index from RFList so buttons and entries stay aligned, then sends
			// the whole updated object to be saved on the device.
			rfinfo.remove(i);
			clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (segmentedGroup.getChildCount() < 1) return;
		segmentedGroup.updateBackground();
		
		// Reset the layout of the last remaining button
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
			RadioGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		// Gives the new last child zero margins once the removed one is gone.
		segmentedGroup.getChildAt(segmentedGroup.getChildCount() - 1).setLayoutParams(layoutParams);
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
		// Saved here so both values survive the activity being killed while in the background.
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "rotate", rotate);
		DataBase.saveDeviceValue(this, vDevice.device.strcid, "tx433-selected", current_select_ctrl);
	}
    private void initButton(JSONObject jsonRespone)
    {
        // Starts at 0 so a failed RFList read still leaves a valid index for later calls.
        current_select_ctrl = 0;
        try {
        JSONArray rfinfo;
        rfinfo = jsonRespone.getJSONArray("RFList");
        current_select_ctrl = DataBase.getDeviceValueInt(this, vDevice.device.strcid, "tx433-selected");
        // Clamps a saved index past the end; with 3 entries a saved 5 becomes 2. With an empty
        // list it becomes -1 and the loop below checks nothing.
        if( current_select_ctrl >= rfinfo.length()) {
        	current_select_ctrl = rfinfo.length() - 1;
        }
        SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented5);
        for( int i = 0; i < rfinfo.length(); i++) {
        	addButton(segmentedGroup,rfinfo.getJSONObject(i).getString("name"));
            // Set on each pass; only one listener is kept, so repeating it is harmless.
            segmentedGroup.setOnCheckedChangeListener(this);	
            if (i == current_select_ctrl) {
            	    radioButtonList.get(current_select_ctrl).setChecked(true);
            }
        }
        }
        catch(JSONException e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) 
    {
    	int childCount = group.getChildCount();
    	// Scans the list rather than mapping checkedId, so the index matches RFList; if several
    	// report checked, the last one wins.
    	for (int i = 0; i < radioButtonList.size();i++) {
                if (radioButtonList.get(i).isChecked()) {
                    current_select_ctrl = i;
                }
    	}
    }
	
    public boolean touchEvent(MotionEvent event) 
    {
		// Stay 0 for ACTION_DOWN and ACTION_MOVE; only the up or cancel branch fills them with the
		// drag distance.
		int x = 0;
		int y = 0;
		
		//Process touch event
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			// The down point is the origin for the drag measured on release.
			prev_x = (int)event.getX();
			prev_y = (int)event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move event marks the gesture as a drag until the release test below.
			isMoveing = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			x = (int)event.getX() - prev_x;
			y = (int)event.getY() - prev_y;
			
			// A tiny movement counts as a click
			if (Math.abs(x) < 5 && Math.abs(y) < 5)
			{
				isMoveing = false;
			}

			//Click
			if (!isMoveing)
			{
				//Show or hide the full-screen button
				if (findViewById(R.id.imageButtonFullScreen).getVisibility()==View.VISIBLE)
				{
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.INVISIBLE);
				}
				else
				{
					findViewById(R.id.imageButtonFullScreen).setVisibility(View.VISIBLE);
				}
			}
			//Move
			if (isMoveing)
			{
				isMoveing = false;
				JSONObject jsonObject = new JSONObject();
		
				try 
				//left && right
				{
					// Scales the vertical range by the view's shape; at 1280x720 it is 720*43/1280
					// = 24.19.
					float aspectRatio = (float) videoHeight * 43 / videoWidth;
					// The longer axis decides the motor: a mostly sideways drag sends "RL",
					// otherwise "UD".
					if (Math.abs(x) > Math.abs(y))
					{
						// Drag distance as a fraction of view width, scaled; a 640 px drag on a
						// 1280 px view gives 0.5*43 = 21.5, then /358 = 0.06.
						float rate = (float) ((double) x / videoWidth) * 43;
						rate = rate / 358;
						clientRender.sendJson(VLinkCommand.deviceMotorCtrl("RL", rate, 0));
					}
					else //Up Down
					{
						// A 360 px drag on a 720 px high view gives 0.5*24.19 = 12.09, then /80 =
						// 0.151; a drag up gives a negative rate.
						float rate = (float) ((double) y / videoHeight) * aspectRatio;
						rate = rate / 80;
						clientRender.sendJson(VLinkCommand.deviceMotorCtrl("UD", rate, 0));
					}
				}				
				catch (JSONException e) 
				{
			 		e.printStackTrace();
				}		
			}
		// The up and cancel cases fall through to here, which only breaks.
		default:
			break;
		}
	
		return true;
    }
    public void addTX433Context()
    {
    	try {
    		// Cleared so message 2 cannot add a name left from an earlier dialog.
    		tx433Name = null;
            final EditText et = new EditText(this);
            et.setMaxLines(1);
        	et.setSingleLine();
        	new AlertDialog.Builder(this).setTitle(this.getString(R.string.str_input_name))
        	.setIcon(android.R.drawable.ic_input_add)
        	.setView(et)
        	.setPositiveButton(this.getString(R.string.str_ok), new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which)
        		{
        			String name = et.getText().toString();
        			// An empty name shows a toast and adds nothing.
        			if (name.equals("")) 
        			{
        				Toast.makeText(getApplicationContext(), VRealViewJinShangTX433.this.getString(R.string.str_devicename_null) + name, Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        				tx433Name = et.getText().toString();
        				if (tx433Name != null) {
        					// A name longer than 32 characters is cut to its first 30.
        					if (tx433Name.length() > 32) tx433Name = tx433Name.substring(0, 30);
        					// 2: add the named transmitter
        					handler.sendEmptyMessage(2);
        				}
        			}
        		}
        	})
        	.setNegativeButton(this.getString(R.string.str_cancle), null).show();
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    // Keeps the device bits of the code and puts the command into bits 8-11
    public int gen433code(int code, int cmd)
    {
    	 // Example: cmd DOOR_UP 0x04 becomes 0x400.
    	 int cmdcode = cmd << 8;
    	 // Clears the low 12 bits; code 0x12345678 becomes 0x12345000, so the result is
    	 // 0x12345400.
    	 int devcode = code & (~0xfff);
    	 int senscode = cmdcode | devcode;
    	 return senscode;
    }
    
    private void send433(int cmd)
    {
    	if (tx433Json == null) return;
    	try {
			// Skips the send when the selection points past the end, as it can right after entries
			// are removed.
			if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl) return;
    		int code = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getInt("txcode");
    		int sendcode = gen433code(code, cmd);
    		// Sent with the same JSON tag as the RF list read and save requests.
    		clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSend(sendcode));
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onClick(View v)
    {
    	RelativeLayout ctrlpanel = (RelativeLayout)findViewById(R.id.ctrlpanel);
    	switch (v.getId()) 
    	{
    	case R.id.imageButtonPlayback:
    		// The button's selected state is the on or off flag; each click flips it and the
    		// speaker with it.
    		if (v.isSelected()) 
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
    			v.setSelected(false);
    			vLinkVoip.speakEnable(0);
    		}
    		else
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
    			v.setSelected(true);
    			vLinkVoip.speakEnable(1);
    		}
    		break;
    	case R.id.imageButtonFullScreen:
    		// After the orientation request the view is given the new screen size.
    		if (!fullScreen)
    		{
    			fullScreen = true;
    			findViewById(R.id.toolbarTop).setVisibility(View.GONE);
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		
    			try 
    			{
   			    clientRender.startVideoStream(0, 1);
    			} catch (JSONException e) 
    			{
    				e.printStackTrace();
    			}
    		}
    		else
    		{
    			fullScreen = false;
    			findViewById(R.id.toolbarTop).setVisibility(View.VISIBLE);
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   			
    			try 
    			{
   			    clientRender.startVideoStream(2, 1);
    			} catch (JSONException e) 
    			{
    				e.printStackTrace();
    			}
    		}
			// Metrics are read right after the orientation request and may still show the old
			// size; onConfigurationChanged passes the new size when it arrives.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			videoView.screenSizeChangeed(metrics.widthPixels, metrics.heightPixels);
    		break;
    	case R.id.imageButtonRotate:
    		// Only 0 and 180 are used; onPause stores the value for this device.
    		if (rotate == 0) rotate = 180;
    		else rotate = 0;
    		videoView.setRotate(rotate);
    		break;
    	case R.id.imageButtonExit:
    		// A snapshot of the last frame is saved as face.jpg in the device photo folder before
    		// the screen closes.
    		videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid)+ "/" + "face.jpg");
    		finish();
    		break;
    	case R.id.imageButtonPhoto:
    	{
    		Calendar calendar = Calendar.getInstance();
    		// File name is year, month, day, dash, hour, minute, second; Calendar months start at
    		// 0, so 1 is added.
    		String filename = String.format("%04d%02d%02d-%02d%02d%02d.jpg", calendar.get(Calendar.YEAR), 
    																	 calendar.get(Calendar.MONTH) + 1,
    																	 calendar.get(Calendar.DAY_OF_MONTH),
    																	 calendar.get(Calendar.HOUR_OF_DAY),
    																	 calendar.get(Calendar.MINUTE),
    																	 calendar.get(Calendar.SECOND));
    		videoView.snapShot(FilePathManager.getCamPhotoPath(vDevice.device.strcid)+ "/" + filename);
    		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    		// No delay, then 50 ms of vibration; -1 means the pattern is not repeated.
    		long[] pattern = {0,50};
    		vibrator.vibrate(pattern, -1);
    	}
    	break;
    	case R.id.imageButtonRecord:
    	{
    		if (v.isSelected()) 
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
    			v.setSelected(false);
    			videoView.fileRecorderClose();
    		}
    		else
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
    			v.setSelected(true);
    			try 
    			{
    			    // The stream is restarted with parameters 2 and 1 before the recorder opens
    			    // its file.
    			    clientRender.startVideoStream(2, 1);
    			} catch (JSONException e) 
    			{
    				e.printStackTrace();
    			}
    			
    			Calendar calendar = Calendar.getInstance();
    			// Same timestamp naming as photos, with an .avi extension in the device video
    			// folder.
    			String fileName = String.format("%04d%02d%02d-%02d%02d%02d.avi", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    			videoView.fileRecorder(FilePathManager.getCamVideoPath(vDevice.device.strcid) + "/" + fileName);
    		}
    		break;
    	}
    	case R.id.imageButtonMic:
    	{
    		if (v.isSelected()) 
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
    			v.setSelected(false);
    			// 0 turns the microphone off and 1 turns it on, matching the button's selected
    			// state.
    			vLinkVoip.microphoneEnable(0);
    		}
    		else
    		{
    			((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));
    			v.setSelected(true);
    			vLinkVoip.microphoneEnable(1);
    		}
    	}
    	break;
    	case R.id.imageButtonDel:
    		
    		if (tx433Json == null) break;
    		if (radioButtonList.size() < 1) break;
    		// Deletion is asked only when CheckTX433Delete.isDelete accepts the current index.
    		if(CheckTX433Delete.isDelete(current_select_ctrl)){ 
    			String name = "";
    			try {
    				// Breaking here skips the dialog when the index is past the end of RFList.
    				if (tx433Json.getJSONArray("RFList").length() <= current_select_ctrl) break;
    				name = tx433Json.getJSONArray("RFList").getJSONObject(current_select_ctrl).getString("name");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			new AlertDialog.Builder(this)
    				.setTitle(getString(R.string.str_set_remove_device_sure))
    				.setMessage(name)
    				.setCancelable(false)
    				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						dialog.dismiss();
    						// After removal the selection resets to the first remaining entry, or
    						// stays 0 with none left.
    						removeButton(current_select_ctrl);
    						current_select_ctrl = 0;
    						if( radioButtonList.size() > 0) {
    							radioButtonList.get(0).setChecked(true);
    						}
    						
    					}
    				})
    				.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener()
    	    		{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						dialog.dismiss();
    					}
    	    		})
    	    		.create()
    	    		.show();
    		}
    		break;
    	case R.id.imageButtonAdd:
    		if (tx433Json == null) break;
    		try {
				// New entries are offered only while fewer than 8 are stored.
				if (tx433Json.getJSONArray("RFList").length() < 8) addTX433Context();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		break;
    	case R.id.doorpanel_up:
    		// Each door button sends its command bit combined with the selected transmitter's code
    		// through send433.
    		send433(DOOR_UP);
    		break;
    	case R.id.doorpanel_dn:
    		send433(DOOR_DOWN);
    		break;
    	case R.id.doorpanel_stop:
    		send433(DOOR_STOP);
    		break;
    	case R.id.doorpanel_lock:
    		send433(DOOR_LOCK);
    		break;
    	default:
    		break;
    	}
    }
    
    void addTX433Obj(String name)
    {
    	try {
    	JSONObject txinfo = new JSONObject();
    		JSONArray rfinfo;
    		rfinfo = tx433Json.getJSONArray("RFList");
    		SecureRandom rand = new SecureRandom();
    		// The mask keeps a non-negative 31-bit value, so send433 can read it back with getInt.
    		// Its low 12 bits are replaced on send by gen433code.
    		long txcode = rand.nextLong() & 0x7fffffff;
    		txinfo.put("name", name);
    		txinfo.put("txcode", txcode);
    		// Appends at the end, the same position addButton gives the new radio button, keeping
    		// indices aligned.
    		rfinfo.put(txinfo);
    		tx433Json.put("RFList", rfinfo);
    		SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented5);
    		addButton(segmentedGroup,name);
    		segmentedGroup.setOnCheckedChangeListener(this);	
    		// Sends the whole updated object for the device to store, not just the new entry.
    		clientRender.sendJson(VLinkClient.TAGID_JSON, VLinkCommand.rfSaveInfo(tx433Json));
    	}
    	catch (JSONException e) {
			e.printStackTrace();
		}

    }
    
    private boolean fullScreen = false;
    void messageProcess(Message msg)
    {
        Bundle data = msg.getData();

		switch (msg.what) 
		{
		case MSG_GET_RFCONFIG:
			// Once the count reaches 0, from eight tries or a parsed reply, a pending retry ends
			// here and posts nothing more.
			if( get_rf_config_cnt > 0) {
			try {
				clientRender.sendJson(VLinkClient.TAGID_JSON,VLinkCommand.rfReadInfo());
				// Only the first pass, at count 8, starts the video stream.
				if (get_rf_config_cnt == 8) clientRender.startVideoStream(2, 1);
				if( get_rf_config_cnt > 0 ) get_rf_config_cnt--;
				// Each pass posts the next one a second later, giving at most 8 reads: the count
				// runs 8 to 1 while sending, then the ninth message finds 0.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						handler.sendEmptyMessage(MSG_GET_RFCONFIG);
					}
				},1000);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		    break;
		case 2:
			// add the transmitter named in the input dialog
			if (tx433Name != null) {
				SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented5);
				addTX433Obj(tx433Name);
				// Fewer than 2 children means the entry just added is the only one, so it is
				// checked and selected.
				if( segmentedGroup.getChildCount() < 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}
			break;
		case VLinkClient.MSG_DISCONNECTED:
			finish();
			break;
		case VLinkVideo2DView.MSG_ONDRAW:
			// Video is drawn only after the view reports its first draw; clientDestroy turns it
			// off again.
			videoView.setShowEnable(true);
			break;
		case VLinkVideo2DView.MSG_VIEW_SIZE_CHANGE:
			// The view reports its source video size in arg1 and arg2, and the container is
			// resized to fit.
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;
		case VLinkClientRender.MSG_FRAME_RECVED:

		{
            // Drains every waiting frame, not just one, since one message may stand for several
            // arrivals.
            while (true) {
				VLinkFrameBuffer.Frame frame = jsonFrame.get();
				JSONObject json;
				if (frame == null)
					break;
				try {
					// After the list is loaded, later JSON frames are freed without parsing, so a
					// second RFRead reply cannot rebuild the buttons twice.
					if (tx433Json == null) {
						json = new JSONObject(new String(frame.buffer, 0, frame.size));
                        String res = json.getString("RES");
						if (res.equals("RFRead")) {
                            // {"RES":"RFRead","errorno":200,"data":{"RFList":[{"txcode":12345678,"name":"爸爸"},{"txcode":12345678,"name":"99"},{"txcode":12345678,"name":"12"}]},"errorstr":"json
                            // format error"}
                            // 如果为空
                            if( json.isNull("data") ) {
                                // A reply with no data starts an empty list, so add still works on
                                // a device with nothing stored.
                                tx433Json = new JSONObject();
                            } else {
                                tx433Json = json.getJSONObject("data");
                            }
                            if( tx433Json.isNull("RFList") ) {
                                JSONArray rfinfo = new JSONArray();
                                tx433Json.put("RFList",rfinfo);
                            }
							initButton(tx433Json);
							// Stops the read loop; the retry already posted finds 0 and sends
							// nothing.
							get_rf_config_cnt = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after the catch too, so a frame that fails to parse is still released and
				// the loop moves on.
				jsonFrame.free();

			}
            break;
		}
		default:
			break;
		}
	}
	
    private void adjVideoViewFrame(int width, int height)
    {
		// A zero width would make the ratio below divide by zero, so such reports are ignored.
		if (width < 1) return;
    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
        float ratio;
        
    	ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
        int w = 0, h = 0;
        // In full screen the view takes the whole display, longer side as width; if the display
        // still reports portrait, the sides are swapped.
        if (fullScreen) {
    		if ((float)metrics.widthPixels > (float)metrics.heightPixels)
        	{
        		w = metrics.widthPixels;
        		h = metrics.heightPixels;
        	}
        	else
        	{
        		h = metrics.widthPixels;
        		w = metrics.heightPixels;
        	}
        }
        else 
        {
        	if ((float)metrics.widthPixels > (float)metrics.heightPixels)
        	{
        		// Landscape fits the height: a 1920x1080 screen with 1280x720 video gives ratio
        		// 1.5 and a 1920x1080 view.
        		ratio = (float)metrics.heightPixels / (float)height;
        		w = (int) (width * ratio);
        		h = (int) (height * ratio);
        		
        	}
        	else
        	{
        		// Portrait fits the width: a 1080 px wide screen with 1280x720 video gives ratio
        		// 0.84375 and a 1080x607 view.
        		ratio = (float)metrics.widthPixels / (float)width;
        		w = (int) (width * ratio);
        		h = (int) (height * ratio);
        	}
        }
        // touchEvent uses these as the view size when turning drags into motor rates.
        videoWidth = w;
        videoHeight = h;
        params.width = w;
        params.height = h;
        layoutVideoView.setLayoutParams(params);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without adding items leaves the options menu empty.
		return true;
	}
}
