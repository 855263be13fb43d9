/*
 * Builds the cells of a device grid, with the count and each row taken from the shared
 * SSUDPClientGroup singleton. getView reuses or inflates a cell, shows the name, cover picture and
 * a status line that appends the device's alarm title, and attaches click handlers. Tapping the
 * cover always opens a screen for the device: a real-view screen for devices flagged isVClient
 * (only while connected), IMINetDoor for IOT devices, and the TX433 real-view screen for all
 * others. When push is enabled, that tap also clears the alarm title and stops the alarm. The
 * three small icons post position-tagged Messages to the public handler set by the owner.
 */
package www.glinkwin.com.glink.ui_adapter;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.VlinkApp.VRealViewCalimetTX433;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.IMINetDoor;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.RealViewCalimetTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPPushMessage;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewAdapterCalimet extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Message.what codes the owner's handler uses to tell the icon taps apart.
     */
    public static final int PLAYBACK = 1111111;
    public static final int ACCOUNT = 2222222;
    public static final int FILEMGR = 3333333;
    public static final int SETTING = 4444444;
    /**
     * Must be set by the owner; while it is null, icon taps send nothing.
     */
    public Handler handler;
    private FileController fileController;
    SSUDPClient client=null;

    /**
     * The data list is ignored; rows come from SSUDPClientGroup.
     */
    public CameraGridViewAdapterCalimet(Context context, List<Map<String, Object>> data){
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        fileController = FileController.getInstance();
    }


    /**
     * Converts dp to pixels by rounding to nearest, for example 16 dp at density 1.5 gives 24 +
     * 0.5, truncated to 24 px.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public int getCount() {
        // The count comes from size() and rows from getDevice(position); when getDevice returns
        // null, getView returns the cell unfilled.
        return SSUDPClientGroup.getInstance().size();
    }

    @Override
    public Object getItem(int position) {
        return SSUDPClientGroup.getInstance().getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // A position serves as the id, so ids are not stable when the group reorders.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New cells are inflated and their children looked up once; recycled cells get the
        // ViewHolder back from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.calimet_camera_gridviewitem, parent, false);
            holder.layout_device_name = (RelativeLayout)convertView.findViewById(R.id.layout_device_name);
            holder.frame_face = (ImageView) convertView.findViewById(R.id.image_backgroud);
            holder.camera_name = (TextView)convertView.findViewById(R.id.device_name);
            holder.camera_sts = (TextView)convertView.findViewById(R.id.camera_sts);
            holder.image_play = (ImageView)convertView.findViewById(R.id.image_play);
            holder.voice_call = (LinearLayout)convertView.findViewById(R.id.voice_call);
            holder.cloud_disk = (LinearLayout)convertView.findViewById(R.id.cloud_disk);
            holder.device_setting = (LinearLayout)convertView.findViewById(R.id.device_setting);
            convertView.setTag(holder);

            holder.playback = (ImageView) convertView.findViewById(R.id.imageViewPlayBack);
            holder.filem =(ImageView) convertView.findViewById(R.id.imageViewFileMgr);
            holder.setm =(ImageView) convertView.findViewById(R.id.imageViewSet);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // With a null device a recycled cell keeps its old content and listeners.
        final VDevice device = SSUDPClientGroup.getInstance().getDevice(position);
        if (device == null)
            return convertView;
        // The client is kept in a local, so the value belongs to this bind alone.
        SSUDPClient sclient = device.sclient;

        String name = device.device.name;
        if (name != null) {
            holder.camera_name.setText(name);
        }
        String id = device.device.strcid;

        // The bundled default image is used whenever getDeviceCover returns null for face.jpg in
        // the device's photo folder.
        BitmapDrawable bdp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.calimet_door_default);
        Bitmap face = BitmapUtils.getDeviceCover(FilePathManager.getCamPhotoPath(device.device.strcid) + "/face.jpg");
        if (face == null) {
            holder.frame_face.setImageBitmap(bdp.getBitmap());
        } else {
            holder.frame_face.setImageBitmap(face);
        }

        // Listeners are attached again on each bind so that a recycled cell targets the device now
        // at this position.
        holder.frame_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Devices flagged isVClient take the vlinkAppRoot path, which does nothing unless
                // the device is connected.
                if (device.isVClient) {

                    vlinkAppRoot(device);
                    return;
                }
                // substring(0, 2) throws if the cid is shorter than two characters.
                String strCheckAPP7=device.device.strcid.substring(0, 2);
                // When PUSH_ENABLE is 1, opening the device empties strAlarmTitle and stops the
                // alarm, so the next bind shows the status with no alarm suffix.
                if (ObveRa_2.PUSH_ENABLE == 1) {
                    device.device.strAlarmTitle = "";
                    SSUDPPushMessage.stopAlarm();
                }
                Intent intent = null;
                // Every other device opens a screen here: IMINetDoor when it is an IOT device, the
                // TX433 real-view screen otherwise.
                if (device.isIOTClient) {
                    intent = new Intent(mContext, IMINetDoor.class);

                } else {
                    intent = new Intent(mContext, RealViewCalimetTX433.class);
                }
                // The device is handed to the new screen through VLinkParam.pushParam on the
                // intent.
                VLinkParam.pushParam(intent, device);
                mContext.startActivity(intent);
            }
        });
        holder.playback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(handler!=null) {
                    // The message comes from the handler and carries the cid as JSON such as
                    // {"cid":"..."} under "msg", with the position in arg1, which only has to be
                    // set before sendMessage.
                    Message message = handler.obtainMessage();
                    message.what = PLAYBACK;
                    JSONObject jo = new JSONObject();
                    try {

                        Bundle bundle = new Bundle();
                        jo.put("cid", device.device.strcid);
                        bundle.putString("msg", jo.toString());
                        message.setData(bundle);
                        message.arg1 = position;
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        holder.filem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(handler!=null) {
                    // The file and settings icons send only their code and the row position.
                    Message message = Message.obtain();
                    message.what = FILEMGR;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
            }
        });

        holder.setm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(handler!=null) {
                    Message message = Message.obtain();
                    message.what = SETTING;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
            }
        });

        // This text is overwritten below by the device message plus the alarm title.
        if(sclient!=null) {
            boolean bc = sclient.bleDevice.isBle;
            holder.camera_sts.setText(sclient.getShowMsg(mContext));
        }

        if(sclient!=null) {
            if(sclient.bleDevice.bleConnected) {

            }
            else {
                if(sclient.isConnected == false) {

                }
            }
        }
        else {
            if(device.device.connected == false && device.device.bleDevice.bleConnected) {

            }
        }
        if(device.device.connected == false && device.device.bleDevice.bleConnected) {

        }

        // The device's own status message is the one left on screen, with the unread alarm
        // count the list keeps in strAlarmTitle.
        holder.camera_sts.setText(device.getShowMsg(mContext) + device.device.strAlarmTitle);

        return convertView;
    }

    /**
     * Any connected device on this path opens the TX433 real-view screen; a disconnected one is
     * ignored.
     */
    private void vlinkAppRoot(VDevice device) {
            if (device.device.connected) {
                Intent intent = null;
                intent = new Intent(mContext, VRealViewCalimetTX433.class);
                VLinkParam.pushParam(intent, device);
                mContext.startActivity(intent);

            }

    }

    /**
     * Holds a cell's child views in its tag so a recycled cell skips findViewById.
     */
    class ViewHolder {
        RelativeLayout layout_device_name;
        ImageView monitor_info;
        ImageView shared;
        ImageView frame_face;
        TextView  camera_name;
        ImageView image_play;
        TextView  camera_sts;
        LinearLayout voice_call;
        LinearLayout cloud_disk;
        LinearLayout device_setting;

        ImageView playback;
       ImageView filem;
        ImageView setm;
    }



}
