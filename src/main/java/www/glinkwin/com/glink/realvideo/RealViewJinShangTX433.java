/*
 * Runs a full-screen live video screen for one connected device and lets the user drive the
 * device's motor, send door commands through stored 433 remotes, and manage those remotes. The
 * connection object arrives through the launching intent and is shared by the video view, the door
 * commands and the remote list. Messages from the video view and from the name dialog all go
 * through one Handler into messageProcess, so list and layout changes happen on the UI thread. A
 * background thread asks for door status every 1.5 seconds until the activity is destroyed. The
 * remote buttons mirror mClient.tx433.items index for index, and the selected index is saved on
 * pause and restored on create.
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

public class RealViewJinShangTX433 extends Activity  implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{
    private LinearLayout videoLayout;
	/**
	 * Parent layout of the video view; adjVideoViewFrame resizes it to match the frame's aspect
	 * ratio.
	 */
	RelativeLayout layoutVideoView;
    SYWRealVideoViewSSUDP2DGL mView;
    SSUDPClient mClient;
    FFmpeg decoder;

	private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

	/**
	 * Index of the checked remote, used as an index into both radioButtonList and
	 * mClient.tx433.items, so the two lists must stay in the same order.
	 */
	private int current_select_ctrl;

	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;

	String tx433Name;

	/**
	 * Volatile so the polling thread sees the change made by onDestroy on the UI thread.
	 */
	private volatile boolean isExit = false;
	
	/**
	 * Holds the radio buttons in the same order as the remote items; removeButton and
	 * onCheckedChanged rely on that matching order.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	
	/**
	 * Drag state for touchEvent: set on any move, then cleared again on release if the finger
	 * travelled less than 5 pixels on both axes.
	 */
	private boolean isMoveing = false;
	private int     prev_x;
	private int     prev_y;

	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this runs first.
		hideStatusBar();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);


		// The device is passed in through the intent; its client carries the video stream, the
		// remote list and the outgoing commands for the rest of this screen.
		mClient = ((VDevice)VLinkParam.popParam(getIntent())).sclient;
        setContentView(R.layout.real_view_jinshang_tx433);
        this.videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout); 
	    this.layoutVideoView = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);
        
		// Created before the video view so the view can post frame-size and door-status messages
		// back to messageProcess on the UI thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
        };

	    mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, metric.widthPixels, metric.heightPixels, true, true);
	    this.layoutVideoView.addView(mView,0);
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0,0,0,0);
		mView.setLayoutParams(lp);
	    // Sizes the frame area for a 1280x960 frame until the view reports the real size with
	    // message 1.
	    adjVideoViewFrame(1280, 960);
        
        // Rotate button may be absent from the layout, so a failure here is ignored and the other
        // buttons are still wired.
        try {
        	findViewById(R.id.imageButtonRotate).setOnClickListener(this);
        } catch (Exception e) { }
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
		labelDoorSts	= (TextView)findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);

		// Builds the remote buttons from mClient.tx433 and restores the saved selection before any
		// door command can use current_select_ctrl.
		initButton();
		// request the door status
		SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS);

		isExit = false;
		new Thread(){
			public void run()
			{
				
				// Polls door status every 1500 ms; the loop ends when onDestroy sets isExit, or at
				// once if sendPacket returns -1.
				while(isExit == false)
				{
					try {
						sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					if(-1 == SmartDoorCtrl(SmartDoorCtrl.CMD_READ_STATUS) ) break;
				}
			}
		}.start();


		mView.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) 
            {  
            	// Every touch is consumed so the video view gets no other touch handling.
            	touchEvent(event);
                return true;  
            }  
        });  
    }

	private void releaseSleep()
	{
		// release the wake lock
        wakeLock.release();
	}

	/**
	 * Gets a new wake lock on each resume; releaseSleep releases it on pause, so the two calls
	 * must stay paired.
	 */
	private void CloseSleep()
	{
        powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);   	
        // FULL_WAKE_LOCK keeps the screen on while this screen is in front. It is acquired in
        // onResume and released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Bklight Lock");  
        wakeLock.acquire();
    }	
    /**hideStatusBar*/
	private void hideStatusBar()
	{
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Passes the new screen size to the view so it can re-lay out after rotation without the
		// activity being recreated.
		mView.viewAdjust(metric.widthPixels,metric.heightPixels);
	}

	@Override
    protected void onDestroy() {
		// Stops the polling thread at its next wake-up, which is up to 1.5 seconds later.
		isExit = true;
		super.onDestroy();

    }

	
	/**
	 * Appends a button to both the screen group and radioButtonList, so its position matches the
	 * remote item added at the same index.
	 */
	private void addButton(SegmentedGroup segmented, String name)
	{
		RadioButton radioButton = (RadioButton)this.getLayoutInflater().inflate(R.layout.radio_button_item, null);  
		radioButtonList.add(radioButton);
		radioButton.setText(name);
		segmented.addView(radioButton);
		segmented.updateBackground();
	}
	
	/**
	 * Removes the remote at idx from the screen, the button list, the device and the local item
	 * list, in that order; out-of-range or empty cases return with nothing changed.
	 */
	private void removeButton(int idx)
	{
		
		SegmentedGroup segmented = (SegmentedGroup)findViewById(R.id.segmented5);

		if(segmented.getChildCount()<1)
		{
			return;
		}
		
		if(radioButtonList.size()<1) return;

		if(idx>=radioButtonList.size()) return;
		
		segmented.removeView(radioButtonList.get(idx));
		radioButtonList.remove(idx);

		
		// The item id is read before delItem, because after delItem index idx refers to the next
		// remote.
		mClient.send433del(mClient.tx433.items.get(idx).id);
		mClient.tx433.delItem(idx);
		
		
		// If no button is left there is nothing to restyle.
		if(segmented.getChildCount()<1)
		{
			return;
		}
		
		segmented.updateBackground();
		
		RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		radioButtonLayoutParams.setMargins(0, 0, 0, 0);
		// Resets the margins of the button that is now last, so the group draws its end correctly
		// after a removal.
		segmented.getChildAt(segmented.getChildCount()-1).setLayoutParams(radioButtonLayoutParams);
		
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

		// Saves the selected remote so initButton can restore it the next time this screen opens.
		SharedPreferences curSelected = this.getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = curSelected.edit();
		editor.putInt("selected", current_select_ctrl);
		editor.commit();
	}
	
	private void initButton()
	{
		
	
		current_select_ctrl = 0;
		// With no remote list the selection stays 0 and no buttons are built.
		if(mClient.tx433 ==null) return;
		SharedPreferences curSelected = this.getSharedPreferences("tx433-selected", Context.MODE_PRIVATE);
		current_select_ctrl = curSelected.getInt("selected", 0);
		// A saved index can point past the list after remotes are deleted; for example saved 5
		// with cnt 3 falls back to 0.
		if(current_select_ctrl >= mClient.tx433.cnt )
		{
			current_select_ctrl =0;
		}

		
		SegmentedGroup segmented = (SegmentedGroup)findViewById(R.id.segmented5);
		for(int i=0;i<mClient.tx433.cnt;i++)
		{		
			addButton(segmented, mClient.tx433.items.get(i).name);
			segmented.setOnCheckedChangeListener(this);
			if(i==current_select_ctrl)
			{
				// Checking the button fires onCheckedChanged, which sets current_select_ctrl again
				// to the same index.
				radioButtonList.get(current_select_ctrl).setChecked(true);
			}
		}
	}	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		int count = group.getChildCount();	 
		// Finds the checked button by scanning the list instead of using checkedId, so the
		// selection is the button's position, which matches the remote item index.
		for(int i=0;i<radioButtonList.size();i++)
		{
			if(radioButtonList.get(i).isChecked())
			{
				current_select_ctrl = i;
			}		
		} 
		
		
	}


	/**
	 * A tap sends a zero motion; a drag of 5 pixels or more is sent on its dominant axis. For
	 * example, a drag of dx=40, dy=-12 sends motorMotion(40, 0), and dx=3, dy=-60 sends
	 * motorMotion(-60, 1).
	 */
	public boolean touchEvent(MotionEvent event)
	{
		
		switch (event.getAction()) 
		{  
           	case MotionEvent.ACTION_DOWN:
           		{
           			isMoveing = false;
           			prev_x = (int)event.getX();
           			prev_y = (int)event.getY();
           			// Sends a zero motion with axis 0 on every press, before the drag direction is
           			// known.
           			mClient.motorMotion(0,(byte)0);
				}
	            break;  
           	case MotionEvent.ACTION_MOVE:
			{
				isMoveing = true;
	        }
			break;  
           	case MotionEvent.ACTION_UP:  
           	case MotionEvent.ACTION_CANCEL:  
		     {
						int dx = (int)event.getX() - prev_x;
						int dy = (int)event.getY() - prev_y;
						
						// Moves under 5 pixels on both axes count as a tap, so small jitter sends
						// no motion.
						if(Math.abs(dx)<5 && Math.abs(dy)<5)
						{
							isMoveing = false;	
						}

						if(isMoveing)
						{
							isMoveing = false;	
							// Ties, where |dx| equals |dy|, go to the vertical branch with axis 1.
							if(Math.abs(dx)>Math.abs(dy))
							{
								mClient.motorMotion(dx,(byte)0);
							}
							else
							{
								mClient.motorMotion(dy,(byte)1);
							}
	            		}
       		}
            
        	break;  
        	default:
        	break;
		}
		return true;
	}


	/**
	 * Asks for a name; an empty entry only shows a toast, and a non-empty one is stored in
	 * tx433Name and handed to messageProcess as message 2.
	 */
	public void addTX433Context()
	{
		
		// Cleared first so message 2 ignores this request unless the user confirms a name.
		this.tx433Name = null;

		final EditText et = new EditText(this);
	    et.setMaxLines(1);
	    et.setSingleLine();
	    new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
	        .setIcon(android.R.drawable.ic_input_add)
	        .setView(et)
	            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() 
	            {
	                
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    String input = et.getText().toString();
	                    if (input.equals("")) {
	                        Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null)+ input,
	                            Toast.LENGTH_LONG).show();
	                    } else {
							
	                        tx433Name = et.getText().toString();
							
							if(tx433Name!=null)
							{
								if(tx433Name.length()>32)
								{
									tx433Name = tx433Name.substring(0,30);
								}
	               				// The remote is created in messageProcess case 2 on the UI thread,
	               				// not inside the dialog callback.
	               				handler.sendEmptyMessage(2);
							}
							
	                    }
	                }
	            }).setNegativeButton(getString(R.string.str_cancle), null).show();
	    	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.imageButtonAdd:
			{
				// Adding is allowed only while fewer than 8 remotes are stored.
				if(mClient.tx433==null) break;
				// at most 8 remotes
				if(mClient.tx433.cnt<8)
				{
					addTX433Context();
				}
			}
			break;

			case R.id.imageButtonDel:
			{
				if(mClient.tx433==null) break;
				if(radioButtonList.size()<1)
				{
					break;
				}

				// Deletion goes ahead only when CheckTX433Delete.isDelete returns true for the
				// selected index.
				if(!CheckTX433Delete.isDelete(current_select_ctrl))
				{
					break;
				}
				
				
				new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure))
					.setMessage(mClient.tx433.items.get(current_select_ctrl).name)
		            .setCancelable(false)  
		            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() 
		            {
		                
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
							// After removal the selection moves to index 0 and the first remaining
							// button, if any, is checked.
							removeButton(current_select_ctrl);
		                	current_select_ctrl = 0;

							if(radioButtonList.size()>0)
							{
								radioButtonList.get(0).setChecked(true);
							}
		                }
		            }).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() 
		            {
		                
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            }).create().show();

				
			}
			break;

			case R.id.imageButtonExit:
			{
				finish();
				Log.e("v","finish");
				
			}	
			break;
			
			case R.id.doorpanel_lock:
			{
				// Door commands need at least one remote; the command goes out under the selected
				// remote's id.
				if(mClient.tx433==null||mClient.tx433.items.size()<=0) break;
				{
					mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_LOCK);
				}
			}
			break;
			
			
			case R.id.doorpanel_up:
			{
				if(mClient.tx433==null||mClient.tx433.items.size()<=0) break;
				{
					mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_UP);
				}
			}
			break;
			
			case R.id.doorpanel_dn:
			{
				if(mClient.tx433==null||mClient.tx433.items.size()<=0) break;
				{
					mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_DOWN);
				}
			}
			break;

			
			case R.id.doorpanel_stop:
			{
				if(mClient.tx433==null||mClient.tx433.items.size()<=0) break;
				{
					mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, SSUDPClient.DOOR_STOP);
				}
			}
			break;
			
	        case R.id.imageButtonPhoto:
	        {
	            Calendar now = Calendar.getInstance();
	            // Names the photo by local date and time as yyyyMMdd-HHmmss.jpg; Calendar months
	            // start at 0, so 1 is added.
	            String picname = String.format("%04d%02d%02d-%02d%02d%02d.jpg",now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DATE),
	                                         now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE),now.get(Calendar.SECOND));
	            String pathname = FilePathManager.getCamPhotoPath( mClient.clientCfg.strcid ) +"/"+picname;            
	            mView.SaveImage(pathname);
	            Vibrator vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);  
	            // A short 50 ms buzz confirms the snapshot.
	            vibrator.vibrate(new long[]{0,50}, -1);       
	        }
	        break;

			case R.id.imageButtonRotate:
			{
				// Toggles between 0 and 180 degrees and stores the new rotate flag in the device
				// record so it stays set next time.
				if(mClient.device.rotate==0)
				{
					mClient.device.rotate = 1;
					mView.setRotate(180);
				}
				else
				{
					mClient.device.rotate = 0;
					mView.setRotate(0);
				}
				
				DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("routate=%d", mClient.device.rotate));
			}
			break;
	        
	        case R.id.imageButtonPlayback:
		       {
					// The selected state of the button holds the on/off state for received audio.
					if (v.isSelected()) 
					{
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
						v.setSelected(false);
						mView.enableVoice(false);
						
					}
					else 
					{
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
						v.setSelected(true);
						mView.enableVoice(true);
	
					}
		        }
		        break;
		        
	        case R.id.imageButtonRecord:
	        	{
	        if (v.isSelected()) {
	            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
	            v.setSelected(false);
	            mView.fileRecorderClose();
	        }
	        else {
	            ImageButton imgbt = ((ImageButton)v);
	            imgbt.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
	            v.setSelected(true);
	            
	            Calendar now = Calendar.getInstance();
	            String videoname = String.format("%04d%02d%02d-%02d%02d%02d.avi",now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DATE),
	                                            now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE),now.get(Calendar.SECOND));
	            String pathName = FilePathManager.getCamVideoPath( mClient.clientCfg.strcid ) +"/"+videoname;
	            // If the recorder fails to start, the button goes back to its idle image and
	            // unselected state.
	            boolean bstate = mView.fileRecorder(pathName);
	            if (false == bstate) {
	                imgbt.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
	                v.setSelected(false);
	            }
	        }
	        }
	        break;

	        case R.id.imageButtonMic:
		        {
					if (v.isSelected()) 
					{
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
						v.setSelected(false);
						mView.enableMicrophone(false);
					}
					else 
					{
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
						v.setSelected(true);
						mView.enableMicrophone(true);
					}
				}
			 	break;

	        default:
	        	break;
		}
	}

	private byte door_op_sts;
	private byte door_pos_sts; 
	private byte bt_power_sts; 
	private byte ac_power_sts; 

	void updataDoorLabel()
	{
		
	}

	/**
	 * Gives the new remote a random id from 0 to 0xFFFFFE, adds it, then sends the id of the last
	 * entry in items together with tx433Name to the device.
	 */
	void addTX433Obj(String name)
	{
		Random random = new Random();
		mClient.tx433.addItem(random.nextInt(0x00ffffff), name);
		mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id, tx433Name);
		
	}
	
	
	void messageProcess(Message msg)
	{
		Bundle data = msg.getData();
		switch(msg.what)
		{
			// door status read
			case 0:
			{
				// Door status uses bytes 4 to 7 of the reply: AC power, battery, door operation
				// and door position.
				byte btReadInfo[] = data.getByteArray("DOOR_READ");				
				ac_power_sts = 	btReadInfo[4];
				bt_power_sts = 	btReadInfo[5];
				door_op_sts  = 	btReadInfo[6];
				door_pos_sts = 	btReadInfo[7];	
				updataDoorLabel();
			}
			break;

			// video frame size changed
			case 1:
			{				
				// arg1 and arg2 carry the decoded frame width and height.
				adjVideoViewFrame(msg.arg1,msg.arg2);
			}
			break;

			// new remote named by the user
			case 2:
			{				
				// Null when the name dialog was cancelled or not confirmed.
				if(tx433Name==null) break;
			
				SegmentedGroup segmented = (SegmentedGroup)findViewById(R.id.segmented5);
				
				
				addButton(segmented, tx433Name);
				segmented.setOnCheckedChangeListener(this);
				addTX433Obj(tx433Name);

				// When this is the only button, it is checked so door commands have a selected
				// remote.
				if(segmented.getChildCount()<2)
				{
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}

			default:
			break;
		}
	}

	/**
	 * Fills the screen width and scales the height by the frame's aspect ratio. For example, a
	 * 1080-pixel-wide screen and a 1280x960 frame give a scale of 0.84375 and a height of 810.
	 */
	private void adjVideoViewFrame(int w,int h)
	{
		DisplayMetrics metric = new DisplayMetrics();
        	
		// A width below 1 would divide by zero in the scale, so it is ignored.
		if(w<1) return;
		
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float scale = (float)metric.widthPixels/w;
		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		lp.width = metric.widthPixels;
		lp.height= (int)(scale*h);
		
		layoutVideoView.setLayoutParams(lp);   

	}
	
	 private Handler handler = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }


	/**
	 * Builds a door command in a 16-byte buffer and sends it as packet type 0x80, returning
	 * sendPacket's result. It is synchronized because the UI thread and the polling thread both
	 * call it.
	 */
	int SmartDoorCtrl(byte action)
	{
		synchronized(this)
		{
			byte cmdBuffer[] = new byte[16];

			int cmdLength = SmartDoorCtrl.RemoteMakeCommand(action,cmdBuffer);

			return mClient.sendPacket((byte)0x80, cmdBuffer, cmdLength);   
		}
	}	

}
