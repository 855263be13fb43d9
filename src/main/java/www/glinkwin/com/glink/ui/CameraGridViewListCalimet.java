/*
 * Shows the saved devices in a grid and turns device, BLE and adapter events into redraws, screen
 * launches and alerts. One static Handler, built in onCreateView, is handed to every device in the
 * SSUDPClientGroup, to the SYWBle scanner and to the adapter, and messageProcess dispatches on
 * msg.what. Device notify messages arrive as JSON and go through notifyProcess, which decodes the
 * payload, updates the matching device and stores its message id. onPause removes the handler from
 * every device and stops BLE scanning; onResume restores both, and onActivityResult registers the
 * handler again when a launched screen returns.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.VlinkApp.VLinkMediasPlayer;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapterCalimet;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewListCalimet extends Fragment {
    private GridView listView;
    private CameraGridViewAdapterCalimet adapter;
    private List<Map<String, Object>> cam_list;
    private SYWBle ble;
    public final static int MSG_ALARM=0x1000;
    private SSUDPUpdate ssudpUpdate;
    private SSUDPClientGroup ssudpClientGroup;
    /**
     * One parser is reused for every notify; each byte2member call replaces whatever the previous
     * packet left in its fields.
     */
    SSUDPClientNotify notify;
    /**
     * Plays the notification ringtone for new alarms; onDestroyView releases it and sets it to
     * null, and notifyProcess checks for null before alerting.
     */
    MediaPlayer mp;
    AppUpdate appUpdate;
    private boolean  isUpdate=false;
    /**
     * Public and static; onCreateView replaces it with a new Handler each time the view is built,
     * and that instance is the one registered with the devices, the adapter and BLE.
     */
    public static Handler mhandler;

    /**
     * Runs on the Looper of the thread that built the handler, which is the main thread because
     * onCreateView creates it, so every branch may touch the adapter and start activities
     * directly.
     */
    private  void messageProcess(Message msg)
    {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1:
                break;
            case SYWBle.BLE_MSG_DEVICE_DELETE:
                byte[] nameb= bundle.getByteArray("BLE_NAME");
                String name=new String(nameb);
                // BLE names longer than 16 characters are cut to their first 16 before lookup, so
                // a 20-character name matches the device keyed by its first 16; the find branch
                // below cuts names the same way.
                if(name.length()>16)
                    name=name.substring(0,16);

                VDevice vDevice=ssudpClientGroup.getDevice(name);
                // Unknown names are ignored; a matching device is marked disconnected and its
                // status text blanked.
                if(vDevice!=null)
                {
                    vDevice.device.bleDevice.bleConnected=false;
                    vDevice.device.bleDevice.strstatus=" ";
                    adapter.notifyDataSetChanged();
                }

                break;
            case SYWBle.BLE_MSG_FIND_DEVICE:
                // Here both the bundle and the name bytes are checked before use; a matching
                // device is marked connected and given the found-device status string.
                if(bundle==null)
                    break;
                byte[] btname=bundle.getByteArray("BLE_NAME");
                if(btname==null)
                    break;
                String strname=new String(btname);
                if(strname.length()>16)
                    strname=strname.substring(0,16);
                VDevice vDevice1=ssudpClientGroup.getDevice(strname);
                if(vDevice1!=null)
                {
                    vDevice1.device.bleDevice.bleConnected=true;
                    vDevice1.device.bleDevice.strstatus=getString(R.string.str_blefinddevice);
                    adapter.notifyDataSetChanged();

                }

                break;
            case CameraGridViewAdapterCalimet.SETTING:{
                // msg.arg1 selects the device through getDevice(int), and pushParam packs it into
                // the Intent for the opened screen.
                VDevice vDeviceParam=ssudpClientGroup.getDevice(msg.arg1);
                Intent intent;
                intent =new Intent(getContext(),Device_Setting.class);
                VLinkParam.pushParam(intent,vDeviceParam);
                // Settings and playback use request code 0 and the file manager uses 2;
                // onActivityResult treats every code the same.
                startActivityForResult(intent,0);
                break;}
            case CameraGridViewAdapterCalimet.FILEMGR:{
                VDevice vDeviceParam=ssudpClientGroup.getDevice(msg.arg1);
                Intent intent;
                intent =new Intent(getContext(),Cloud_disk.class);
                VLinkParam.pushParam(intent,vDeviceParam);
                startActivityForResult(intent,2);
                break;}
            case CameraGridViewAdapterCalimet.PLAYBACK:{
                VDevice vDeviceParam=ssudpClientGroup.getDevice(msg.arg1);
                Intent intent;
                // isVClient picks the player screen: VLinkMediasPlayer when it is set,
                // SYWMediaPlayer otherwise.
                if(vDeviceParam.isVClient){
                    intent =new Intent(getContext(),VLinkMediasPlayer.class);
                }else{
                    intent=new Intent(getContext(),SYWMediaPlayer.class);
                }
                VLinkParam.pushParam(intent,vDeviceParam);
                startActivityForResult(intent,0);
                break;}

            // Posted at the end of onCreateView, so the first redraw happens after the adapter is
            // attached to the grid.
            case 257://初始化成功
                adapter.notifyDataSetChanged();
                break;
            case 256:
                byte[] stream=bundle.getByteArray("stream");

                break;
            case SSUDPClient.MSG_CLIENT_NOTIFY:
                // The payload is a JSON string; a parse failure is only logged, and the grid is
                // redrawn after either outcome.
                String notifyOrgin=bundle.getString("notify");
                try {
                    JSONObject jObject=new JSONObject(notifyOrgin);
                    notifyProcess(jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                break;
            case  3:
                // Prompts for the version held in appUpdate.
                showUpdateDialog();
                break;
            default:
                break;
        }
    }
    /**
     * The handler is created first because device registration, the adapter and BLE all take it;
     * message 257 is posted last and is handled after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        notify=new SSUDPClientNotify();
        isUpdate=false;
        ssudpUpdate=SSUDPUpdate.getInstance();
        mp=new MediaPlayer();
        mhandler=new Handler() { //定义消息处理
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        isUpdate=false;
        View view=inflater.inflate(R.layout.calimet_cameragridview, container, false);

        ssudpClientGroup=SSUDPClientGroup.getInstance();
        // Gives the handler to each device already in the group's map; onResume and
        // onActivityResult repeat this loop.
        Iterator it=ssudpClientGroup.vDeviceHashMap.keySet().iterator();
        while(it.hasNext())
        {
            String cid=(String)it.next();
            ssudpClientGroup.getDevice(cid).registerMsgHandle(mhandler);
        }

		listView= (GridView) view.findViewById(R.id.camGridView);
        adapter=new CameraGridViewAdapterCalimet(getActivity(),null);
        adapter.handler=mhandler;
        listView.setAdapter(adapter);
        ble=SYWBle.getInstance(getContext());
        ble.setHandler(mhandler);
        // Scanning runs while the fragment is shown; onPause turns it off and clears the scanner's
        // handler.
        ble.scanEnable(true);
        mhandler.sendEmptyMessage(257);
  		return view;
    }

    /**
     * The dialog is not cancelable, so the user must press OK or Cancel; Cancel has no action.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("APP更新");

        builder.setMessage("有新版本:"+appUpdate.appVer+" 可以更新,需要更新吗?");
        builder.setCancelable(false);

          //设置正面按钮
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The download of appUpdate.appUrl starts only when external storage is mounted;
                // otherwise OK just closes the dialog.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    appUpdate.downFile(appUpdate.appUrl);
                }
            }
        });
        //设置反面按钮
        builder.setNegativeButton(getString(R.string.str_cancle),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //显示对话框
        builder.create().show();
    }
    @Override
    public void onDestroyView() {
        // The alarm sound's player goes with the view that made it.
        mp.release();
        // With mp null, notifyProcess skips vibration and ringtone for any notify handled after
        // the view is gone.
        mp = null;
        super.onDestroyView();
    }
    @Override
    public void onPause() {
        // Undoes onResume: every device drops this handler, and the scanner loses its handler and
        // stops scanning.
        Iterator it=ssudpClientGroup.vDeviceHashMap.keySet().iterator();
        while(it.hasNext())
        {
            String cid=(String)it.next();
            ssudpClientGroup.getDevice(cid).unregisterMsgHandle(mhandler);
        }
        super.onPause();
        ble.setHandler(null);
        ble.scanEnable(false);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Fetches the group singleton again before re-registering with every device it holds.
        ssudpClientGroup=SSUDPClientGroup.getInstance();
        Iterator it=ssudpClientGroup.vDeviceHashMap.keySet().iterator();
        while(it.hasNext())
        {
            String cid=(String)it.next();
            ssudpClientGroup.getDevice(cid).registerMsgHandle(mhandler);
        }
        Log.e("onResume","onResume:"+ssudpClientGroup.clientCounts());
        ble.setHandler(mhandler);
        ble.scanEnable(true);
        adapter.notifyDataSetChanged();
        Log.e("main","onResume end");
    }
    /**
     * Called when a screen opened from messageProcess returns; it registers the handler with every
     * device whatever the request or result code, then redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("main", "onActivityResult");
        Iterator it=ssudpClientGroup.vDeviceHashMap.keySet().iterator();
        while(it.hasNext())
        {
            String cid=(String)it.next();
            ssudpClientGroup.getDevice(cid).registerMsgHandle(mhandler);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects a JSON object whose "cid" names the device and whose "data" is the Base64 notify
     * packet; an unknown cid returns early, and a JSONException is logged and ends processing with
     * any fields already set kept.
     */
    void notifyProcess(JSONObject josnObject)
    {
        String strCid;
        try {
            strCid=josnObject.getString("cid");
            VDevice vDevice=SSUDPClientGroup.getInstance().getDevice(strCid);
            if(vDevice==null)
                return;

            byte[]dataByte=Base64.decode(josnObject.getString("data"), Base64.DEFAULT);
            SSUDPClient sclient=vDevice.sclient;
            // Parses the packet header into the shared notify object; cmd, msgOffset, msgLens,
            // buffer and msgid below all come from this call.
            notify.byte2member(dataByte,dataByte.length);
            // cmd 2 carries TX433 subdevice data: a successful parse attaches a new TX433 to the
            // client, a failed one sets it to null so earlier data is not left attached.
            if(notify.cmd==2)
            {
                TX433 tx433=new TX433();
                if(tx433.parseSubdeviceNotify(dataByte,notify.msgOffset,notify.msgLens)){
                    sclient.tx433=tx433;
                }else{
                    sclient.tx433=null;
                }
            }
            else if(notify.cmd==1){
                // A lens angle that fails number parsing is stored as 0 rather than ending the
                // update.
                try {
                    sclient.device.lensAngle=ssudpUpdate.getLensAngle(notify.buffer,notify.msgOffset,notify.msgLens);
                }catch (NumberFormatException e)
                {
                    sclient.device.lensAngle=0;
                }

                // The version string is written while holding the fragment's monitor.
                synchronized (this)
                {
                    sclient.device.version=""+ssudpUpdate.getVersion(notify.buffer,notify.msgOffset,notify.msgLens);
                }

                sclient.device.remoteMsgid=notify.msgid;
                // The stored id is reset to the remote id when it is 0 or ahead of it, and saved
                // as msgid=<n>. Example: local 0, remote 7 gives local 7 and no alert; local 9,
                // remote 4 gives local 4 and no alert; local 5, remote 8 keeps local 5.
                if(vDevice.device.localMsgid>vDevice.device.remoteMsgid ||vDevice.device.localMsgid==0){
                    vDevice.device.localMsgid=vDevice.device.remoteMsgid;
                    DataBase.getInstance().updateDevice(vDevice.device.strcid,String.format("msgid=%d",vDevice.device.localMsgid));
                }

                mhandler.sendEmptyMessage(0);//刷新数据
                // An alert fires only when the ids still differ after the sync. Continuing local
                // 5, remote 8: count is 3 and the title becomes the str_alarmtitle text followed
                // by "3]".
                if(vDevice.device.remoteMsgid!=vDevice.device.localMsgid){

                    int count;
                    if(vDevice.device.remoteMsgid<vDevice.device.localMsgid)
                        vDevice.device.remoteMsgid=vDevice.device.localMsgid;
                    count=vDevice.device.remoteMsgid-vDevice.device.localMsgid;
                    if(count>0){
                        vDevice.device.strAlarmTitle=getString(R.string.str_alarmtitle)+count+"]";
                    }else
                        vDevice.device.strAlarmTitle="";
                    try
                    {
                        // Vibration and sound run only while mp exists, which is between
                        // onCreateView and onDestroyView.
                        if(mp!=null){
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            // The first value is the delay before vibrating, then on and off times
                            // alternate: four 1000 ms pulses with 500 ms gaps; -1 plays the
                            // pattern once.
                            long[]  pattern ={500,1000,500,1000,500,1000,500,1000,500};
                            vibrator.vibrate(pattern, -1);
                            if(mp.isPlaying())
                                mp.stop();
                            // Reset returns the player to idle so a new data source can be set
                            // even after an earlier alert; an IOException while loading the
                            // ringtone skips only the sound, since vibration has already started.
                            mp.reset(); // 重置多媒体
                            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            mp.setDataSource(getContext(), alert);
                            mp.prepare();
                            mp.start();
                        }
                    }
                    catch (IOException e)
                    {
                    }

                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }
}
