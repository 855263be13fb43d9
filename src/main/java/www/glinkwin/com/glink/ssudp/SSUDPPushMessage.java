/*
 * Keeps the list of devices registered for push alarms. The first add opens the push service and
 * starts two threads. One polls each entry every 400 ms and, when a reply carries a newer
 * timestamp, raises the alarm, brings up SmartDoorMainActivity and sends MSG_ALARM with the cid to
 * CameraGridViewList's handler. The other re-registers every entry about every 43 seconds. Once
 * Exit sets isExit, it clears sendmsg, so the first thread leaves its loop and closes the service.
 * While disabled, both threads only sleep.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.CameraGridViewList;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;

public class SSUDPPushMessage 
{
    private static Vibrator vib;
    private static boolean alarmEnable;
    private boolean enalbe=false;
    private static MediaPlayer mediaPlayer;
	
   	public boolean  threadrun=false;
	
	private static SSUDPPushMessage singleton;
	public static SSUDPPushMessage getInstance()
	{
		if(singleton==null)
			singleton= new SSUDPPushMessage();
		return singleton;
	}
	
	public void setEnable() { enalbe=true; }
	public void setDisable() { enalbe=false; }
	
    /**
     * Cleared only by the registration thread as it stops, which ends the receive loop.
     */
    private boolean sendmsg=true;
    private boolean  isExit=false;
    public void Exit()
    { 
    	enalbe=false;
    	isExit=true;
    }
    
    public class PushMessager
    {
    	public String uuid;
    	public String cid;
    	public int maxDate;
    	public int pushEnable;
    	public int[] dateCode=new int[8];
    }
    
    public static List<PushMessager> pushMsgArray;
   
	private SSUDPPushMessage()
	{
		// The receive and register threads read the list while add() appends to it.
		pushMsgArray=new  CopyOnWriteArrayList<PushMessager>();
	}
	
	// 设置push状态
	public boolean pushEnable(String cid, int enable) { 
		// Changes only the first entry with that cid; the new value goes out with that entry's
		// next registration.
		for(int n=0;n<pushMsgArray.size();n++){
			PushMessager psm=pushMsgArray.get(n);
			if(psm.cid.equals(cid)){
				psm.pushEnable = enable;
				return true;
			}
		}
		return false; 
	}
	
	public boolean add(PushMessager	pushMsg ,final Context context)
	{  	
		// An entry whose cid or uuid matches one already listed is refused with false.
		for(int n=0;n<pushMsgArray.size();n++)
		{
			PushMessager psm=pushMsgArray.get(n);
			if(pushMsg.cid.equals(psm.cid))
				return false;
			if(pushMsg.uuid.equals(psm.uuid))
				return false;
		}
		pushMsgArray.add(pushMsg);
		// Threads start only on an add that finds threadrun false; entries added later are read by
		// the loops already running.
		if(threadrun==true)
		    return true;
		threadrun=true;
		
		// 打开push服务
		SSUDPClient.ssudpPushMsgOpen();
		
		// 接收push消息，有新消息时报警
		new Thread()
		{
			public void run()
			{
				sendmsg=true;
				while(sendmsg==true)
				{
					if( enalbe== false )
					{
					    delayms(1000);
					    continue;
					}
					for(int n=0;n<pushMsgArray.size();n++)
					{
						// A positive return means a message was read into dateCode, whose first
						// element is the timestamp compared with maxDate.
						SSUDPPushMessage.PushMessager psm=pushMsgArray.get(n);
						// 获取对应的服务端消息
						if(SSUDPClient.ssudpPushMsgRecv(psm.dateCode) > 0) 
						{
							// 更新此包时间戳
							SSUDPClient.ssudpPushSend(psm.uuid.getBytes(),
										     psm.cid.getBytes(),
										     psm.maxDate,  psm.pushEnable ); 
							
							// E.g. maxDate 5 and dateCode[0] 6 raise the alarm once and store 6; a
							// repeat of 6 then does nothing.
							if(psm.maxDate != psm.dateCode[0])   // 如果时间戳是新的，说明刚才发来的消息是新的
							{   psm.maxDate  = psm.dateCode[0]  ; // 更新时间
							    startAlarm(context);
								Intent intent = new Intent(context,SmartDoorMainActivity.class);
    							// FLAG_ACTIVITY_NEW_TASK is needed because the context passed to
    							// add may not be an Activity.
    							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					    context.startActivity(intent);
	    					    
	    					    if(CameraGridViewList.mhandler!=null)
	    					    {
		    					    android.os.Message msg = android.os.Message.obtain();  
		    					    Bundle bundle=new Bundle();
									bundle.putString("alarmcid", psm.cid);
									//将Bundle对象assign给Message  
									msg.setData(bundle);  
		    					    msg.what = CameraGridViewList.MSG_ALARM; //消息ennum     
		    					    CameraGridViewList.mhandler.sendMessage(msg);
	    					    }
							}
						}
					}
					delayms(400);
				}
				// 自动注销服务端， 关闭线程
				SSUDPClient.ssudpPushMsgClose();
			}
		}.start();
		
		// 定时注册push消息
		new Thread()
		{
			public void run()
			{
				while(isExit==false)
				{
					if(enalbe == false)
					{
					    delayms(1000);
					    continue;
					}
					
					for(int n=0;n<pushMsgArray.size();n++)
					{
						PushMessager psm=pushMsgArray.get(n);
						SSUDPClient.ssudpPushSend(
							     psm.uuid.getBytes(),
							     psm.cid.getBytes(),
							     psm.maxDate, psm.pushEnable);
						
				        delayms(10);
					}
			   	 
			    	// isExit is checked only at the top of the loop, so shutdown can lag Exit by
			    	// about 43 seconds.
			    	for(int k=0;k<43;k++)
			    	{
			    		delayms(1000);
					}
			    }
				sendmsg=false;
			} 
		}.start();
		
		return true;
	}
	
	private void delayms(int ms)
	{   
		try{   
			Thread.sleep(ms);  
		}
		catch(InterruptedException e)
		{   
			e.printStackTrace();  
		}  
	}
	
	
	public static void startAlarm(Context context)
	{
		// Locks on the singleton, so getInstance must have run before; synchronizing on null
		// throws NullPointerException.
		synchronized(SSUDPPushMessage.singleton)
		{
			if(alarmEnable == false)
			{
				alarmEnable = true; 
				 
				vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);     
		        long [] patter = {10,50,100,200};   //停止 开启 停止 开启
		        vib.vibrate(patter, 0);     //从下标0开始循环震动，-1为不重复
				 			
				mediaPlayer = MediaPlayer.create(context, R.raw.aa);
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		}	
		
		// Each call while the alarm is on starts another watcher. It waits up to 200 × 100 ms, 20
		// seconds, or until stopAlarm clears the flag, then tears the alarm down through
		// disableAlarm.
		if(alarmEnable == true)
		{	
			new Thread()
			{
				public void run()
				{
					for(int n=0; n<200; n++)
					{
						delay(100);
						if(alarmEnable==false)
							break;
					}
					disableAlarm();
				}
			}.start();	
		}
	}
	
	public static void disableAlarm()
	{	
		// 报警可能已被其他线程关闭
		if(vib == null)
		{
			alarmEnable=false;
			return;
		}
		// Setting vib to null is what later calls test, so the player is stopped and released only
		// once per alarm.
		vib.cancel() ;
        mediaPlayer.stop();
        mediaPlayer.release();
        vib=null;
        
		alarmEnable=false;
	}	
	
	public static void stopAlarm()
	{
		// Only clears the flag; a watcher thread sees it within 100 ms and releases the vibrator
		// and player.
		synchronized(SSUDPPushMessage.singleton)
		{
			if(alarmEnable == true)
			    alarmEnable = false; 
		}
	}
    
	private static void delay(int ms)
	{   
		try{   
			Thread.sleep(ms);  
		}
		catch(InterruptedException e)
		{   
			e.printStackTrace();  
		}  
	}
}
