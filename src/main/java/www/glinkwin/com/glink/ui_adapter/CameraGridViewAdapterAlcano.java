/*
 * Builds the cells of a device grid, taking every row from the shared SSUDPClientGroup singleton
 * by position rather than from the list given to the constructor. getView inflates or reuses a
 * cell, fills in the name, cover picture and status text, and attaches four click handlers.
 * Tapping the cover opens a live-view or door screen chosen from the device's isVClient and
 * isIOTClient flags and the first two characters of its cid. The playback, file and settings icons
 * only post a Message to the public handler, which the owner must set, with the row position in
 * arg1.
 */
package www.glinkwin.com.glink.ui_adapter;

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
import www.VlinkApp.VRealView;
import www.VlinkApp.VRealViewAlcanoTX433;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.BleDoor;
import www.glinkwin.com.glink.BleDoor.IMINetDoor;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewAdapterAlcano extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Message.what codes that tell the owner's handler which icon was tapped.
     */
    public static final int PLAYBACK = 1111111;
    public static final int ACCOUNT = 2222222;
    public static final int FILEMGR = 3333333;
    public static final int SETTING = 4444444;
    /**
     * Set from outside after construction; while it is null, taps on the playback, file and
     * settings icons do nothing.
     */
    public Handler handler;
    private FileController fileController;
    /**
     * Holds the client of the row bound most recently, so every getView call overwrites it and it
     * is only meaningful within that call.
     */
    private SSUDPClient client;

    /**
     * The data list is not kept; rows always come from SSUDPClientGroup.
     */
    public CameraGridViewAdapterAlcano(Context context, List<Map<String, Object>> data){
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        fileController = FileController.getInstance();
    }


    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the int cast; for example 10
     * dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public int getCount() {
        // The count comes from clientCounts() while rows come from getDevice(position); when
        // getDevice returns null, getView hands back the cell unfilled.
        return SSUDPClientGroup.getInstance().clientCounts();
    }

    @Override
    public Object getItem(int position) {
        return SSUDPClientGroup.getInstance().getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot, not the device, when the group's order
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a new cell is inflated and searched for its children; a recycled cell already
        // carries its ViewHolder in its tag.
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

            // These lookups after setTag still reach the tagged holder, because the same object is
            // filled in place.
            holder.playback = (ImageView) convertView.findViewById(R.id.imageViewPlayBack);
            holder.filem =(ImageView) convertView.findViewById(R.id.imageViewFileMgr);
            holder.setm =(ImageView) convertView.findViewById(R.id.imageViewSet);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // On a null device a recycled cell keeps the previous row's content and listeners.
        final VDevice device = SSUDPClientGroup.getInstance().getDevice(position);
        if (device == null)
            return convertView;
        client = device.sclient;

        String name = device.device.name;
        // With a null name, a recycled cell keeps the name it showed before.
        if (name != null) {
            holder.camera_name.setText(name);
        }
        String id = device.device.strcid;

        // The bundled default icon is loaded on every bind and shown whenever getDeviceCover
        // returns null for face.jpg in the device's photo folder.
        BitmapDrawable bdp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.dooricon);
        Bitmap face = BitmapUtils.getDeviceCover(FilePathManager.getCamPhotoPath(device.device.strcid) + "/face.jpg");
        if (face == null) {
            holder.frame_face.setImageBitmap(bdp.getBitmap());
        } else {
            holder.frame_face.setImageBitmap(face);
        }

        // Listeners are attached again on every bind so that a recycled cell acts on the device
        // now at this position.
        holder.frame_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Devices flagged isVClient go to vlinkAppRoot, which opens a screen only while
                // the device is connected.
                if (device.isVClient) {

                    vlinkAppRoot(device);
                    return;
                }
                // substring(0, 2) requires a cid of at least two characters.
                String strCheckAPP7=device.device.strcid.substring(0, 2);
                Intent intent = null;
                // An IOT device always opens IMINetDoor; any other device opens BleDoor only when
                // its cid starts with "BH", and otherwise the tap does nothing.
                if (device.isIOTClient) {
                    intent = new Intent(mContext, IMINetDoor.class);
                    // The device reaches the started screen through VLinkParam.pushParam on the
                    // intent.
                    VLinkParam.pushParam(intent, device);
                    mContext.startActivity(intent);

                } else {
                    if (strCheckAPP7.equals("BH")) {
                        intent = new Intent(mContext, BleDoor.class);
                        VLinkParam.pushParam(intent, device);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        holder.playback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(handler!=null) {
                    // Playback sends the cid as a JSON string such as {"cid":"..."} under the
                    // "msg" key of the data Bundle, plus the position in arg1; the file and
                    // settings icons send only the position.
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

        // The client's message written here is replaced further down by the device's own message,
        // so the device message is what stays on screen.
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
     * A device that is not connected is ignored. A cid starting with "D7" opens VRealView, and any
     * other cid opens the TX433 real-view screen.
     */
    private void vlinkAppRoot(VDevice device) {
            if (device.device.connected) {
                Intent intent = null;
                String appCheck = device.device.strcid.substring(0,2);
                if(appCheck.equals("D7")) {
                    intent = new Intent(mContext, VRealView.class);
                }
                else {
                    intent = new Intent(mContext, VRealViewAlcanoTX433.class);
                }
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
