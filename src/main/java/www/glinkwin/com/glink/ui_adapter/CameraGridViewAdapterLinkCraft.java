/*
 * Builds the cells of a device grid from the shared SSUDPClientGroup singleton, taking both the
 * count and each row by position. getView reuses or inflates a cell, shows the name, cover picture
 * and status line, and attaches click handlers. Tapping the cover opens a real-view screen for
 * connected devices flagged isVClient. Any other device opens IMINetDoor when it is an IOT device
 * and the TX433 real-view screen otherwise, and when push is enabled the tap also clears the alarm
 * title and stops the alarm. The playback, file and settings icons post Messages with the row
 * position to the owner's public handler.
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
import www.VlinkApp.VRealViewLinkCraftTX433;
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

public class CameraGridViewAdapterLinkCraft extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Message.what codes that the owner's handler checks to tell the icon taps apart.
     */
    public static final int PLAYBACK = 1111111;
    public static final int ACCOUNT = 2222222;
    public static final int FILEMGR = 3333333;
    public static final int SETTING = 4444444;
    /**
     * The owner assigns this after construction; while it is null, icon taps are dropped.
     */
    public Handler handler;
    private FileController fileController;
    /**
     * Overwritten on every getView call with the bound row's client, so it only holds for the
     * current bind.
     */
    private SSUDPClient client;

    /**
     * The data list is not stored; rows come from SSUDPClientGroup.
     */
    public CameraGridViewAdapterLinkCraft(Context context, List<Map<String, Object>> data){
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        fileController = FileController.getInstance();
    }


    /**
     * Converts dp to pixels, adding 0.5 so the int cast rounds to nearest; for example 8 dp at
     * density 3 gives 24.5, truncated to 24 px.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public int getCount() {
        // The count comes from clientCounts() while rows come from getDevice(position); a null row
        // makes getView return the cell unfilled.
        return SSUDPClientGroup.getInstance().clientCounts();
    }

    @Override
    public Object getItem(int position) {
        return SSUDPClientGroup.getInstance().getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and so follow the slot, not the device.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and child lookups happen only for a new cell; a reused cell supplies its
        // ViewHolder from the tag.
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

        // A null device leaves a recycled cell with the previous row's content and listeners.
        final VDevice device = SSUDPClientGroup.getInstance().getDevice(position);
        if (device == null)
            return convertView;
        client = device.sclient;

        String name = device.device.name;
        if (name != null) {
            holder.camera_name.setText(name);
        }
        String id = device.device.strcid;

        // The bundled default image is loaded each bind and shown when getDeviceCover returns null
        // for face.jpg.
        BitmapDrawable bdp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.calimet_door_default);
        Bitmap face = BitmapUtils.getDeviceCover(FilePathManager.getCamPhotoPath(device.device.strcid) + "/face.jpg");
        if (face == null) {
            holder.frame_face.setImageBitmap(bdp.getBitmap());
        } else {
            holder.frame_face.setImageBitmap(face);
        }

        // Listeners are attached again on each bind so that a recycled cell acts on the device
        // currently at this position.
        holder.frame_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Devices flagged isVClient open only while connected, through vlinkAppRoot.
                if (device.isVClient) {

                    vlinkAppRoot(device);
                    return;
                }
                // substring(0, 2) needs a cid of at least two characters or it throws.
                String strCheckAPP7=device.device.strcid.substring(0, 2);
                // With PUSH_ENABLE equal to 1, opening the device empties its alarm title and
                // stops the alarm.
                if (ObveRa_2.PUSH_ENABLE == 1) {
                    device.device.strAlarmTitle = "";
                    SSUDPPushMessage.stopAlarm();
                }

                Intent intent = null;
                // Every other device opens a screen: IMINetDoor if it is an IOT device, the TX433
                // real-view screen otherwise.
                intent = new Intent(mContext, device.isIOTClient ? IMINetDoor.class : RealViewCalimetTX433.class);
                VLinkParam.pushParam(intent, device);
                mContext.startActivity(intent);
            }
        });
        holder.playback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(handler!=null) {
                    // Playback puts the cid into a JSON string such as {"cid":"..."} under "msg"
                    // in the Bundle and the position in arg1; the other two icons send only the
                    // position.
                    Message message = handler.obtainMessage();
                    message.what = PLAYBACK;
                    JSONObject jo = new JSONObject();
                    try {

                        message.arg1 = position;
                        Bundle bundle = new Bundle();
                        jo.put("cid", device.device.strcid);
                        bundle.putString("msg", jo.toString());
                        message.setData(bundle);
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

        // This client message is overwritten below, so the device's own message is the one left on
        // screen.
        if(this.client!=null) {
            boolean bc = this.client.bleDevice.isBle;
            holder.camera_sts.setText(this.client.getShowMsg(mContext));
        }

        if(this.client!=null) {
            if(this.client.bleDevice.bleConnected) {

            }
            else {
                if(this.client.isConnected == false) {

                }
            }
        }
        else {
            if(device.device.connected == false && device.device.bleDevice.bleConnected) {

            }
        }
        if(device.device.connected == false && device.device.bleDevice.bleConnected) {

        }

        holder.camera_sts.setText(device.getShowMsg(mContext));

        return convertView;
    }

    /**
     * A disconnected device is ignored; a connected one opens the TX433 real-view screen with the
     * device attached through VLinkParam.pushParam.
     */
    private void vlinkAppRoot(VDevice device) {
        if (device.device.connected) {
            Intent intent = null;

            intent = new Intent(mContext, VRealViewLinkCraftTX433.class);
            VLinkParam.pushParam(intent, device);
            mContext.startActivity(intent);

        }

    }

    /**
     * Caches a cell's child views in its tag so that a recycled cell skips findViewById.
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
