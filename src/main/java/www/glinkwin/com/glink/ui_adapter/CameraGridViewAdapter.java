/*
 * Shows a grid of devices taken from the shared SSUDPClientGroup, so the item count and each item
 * follow that group's current contents. getView fills each cell with a cover picture, a type icon
 * chosen by the first two characters of the device id, the device name, a status line and a title
 * bar colored by connection state. Tapping the picture opens a screen picked from the device
 * flags, the id prefix, the connection state and ObveRa_2.type. Every screen opened this way
 * receives the device through VLinkParam.pushParam. Tapping the title bar posts a message to the
 * public handler field, which the owner sets.
 */
package www.glinkwin.com.glink.ui_adapter;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VDevice;
import www.VlinkApp.VRealView;
import www.VlinkApp.VRealViewOmkerTX433;
import www.VlinkApp.VRealViewSmartDoorTX433;
import www.VlinkApp.VRealViewYingLongTX433;
import www.VlinkApp.VRealViewiSeeAllTX433;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.BleDoor;
import www.glinkwin.com.glink.BleDoor.BleDoorOmker;
import www.glinkwin.com.glink.BleDoor.IMINetDoor;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.realvideo.RealView;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.realvideo.RealViewFuChangTX433;
import www.glinkwin.com.glink.realvideo.RealViewJuGuangTX433;
import www.glinkwin.com.glink.realvideo.RealViewOmkerTX433;
import www.glinkwin.com.glink.realvideo.RealViewSmartDoor;
import www.glinkwin.com.glink.realvideo.RealViewSmartDoorTX433;
import www.glinkwin.com.glink.realvideo.RealViewVsafeTX433;
import www.glinkwin.com.glink.realvideo.RealViewYingLongTX433;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Overwritten on each bind with the client of the device just bound, so it holds the client of
	 * the last rendered cell.
	 */
	SSUDPClient client = null;
	/**
	 * Set by the owner of the adapter. While it is null, taps on the title bar do nothing. When
	 * set, it receives messages whose what is VDevice.MSG_DEVICE_TITLE_CLICK.
	 */
	public Handler handler;
	private FileController fileController = null;
	public CameraGridViewAdapter(Context pContext, List<Map<String, Object>> ptList) {

		mContext = pContext;
		mInflater = LayoutInflater.from(mContext);
		fileController = FileController.getInstance();

	}

	class ViewHolder {

		ImageView camera_type;
		ImageView image_play;
		ImageView frame_face;
		LinearLayout voice_call, cloud_disk, device_setting;
		LinearLayout layout_device_name;
		TextView camera_sts, camera_name;
		ImageView monitor_info;
	}

	@Override
	public int getCount() {
		// The group is read on every call, so additions and removals in the group show up the next
		// time the grid asks for its count.
		return SSUDPClientGroup.getInstance().size();
	}

	@Override
	public Object getItem(int position) {
		return SSUDPClientGroup.getInstance().getDevice(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_gridviewitem, parent, false);
			// Cell height is screen width / 2 / 6 * 7, cast to int at the end. For a
			// 1080-pixel-wide screen: 1080/2 = 540, and 540/6*7 = 630 pixels.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  (int) ((float) fileController.ScreenWidth(mContext) / 2.0 / 6.0 * 7.0)));
			holder.camera_type = (ImageView) convertView.findViewById(R.id.imageViewDeviceType);
			holder.layout_device_name = (LinearLayout)convertView.findViewById(R.id.layout_device_name);
			holder.frame_face = (ImageView)convertView.findViewById(R.id.image_backgroud);
			holder.camera_name = (TextView)convertView.findViewById(R.id.device_name);
			holder.camera_sts = (TextView) convertView.findViewById(R.id.camera_sts);
			holder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
			holder.voice_call = (LinearLayout)convertView.findViewById(R.id.voice_call);
			holder.cloud_disk = (LinearLayout)convertView.findViewById(R.id.cloud_disk);
			holder.device_setting = (LinearLayout)convertView.findViewById(R.id.device_setting);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The device is fetched again by position on every bind. It is final so that the click
		// listeners below keep the device of this bind.
		final VDevice device = SSUDPClientGroup.getInstance().getDevice(position);

		// With no device at this position, the view is returned unchanged. It then shows either
		// the freshly inflated layout or whatever the recycled cell last displayed.
		if (device == null) {
			return convertView;
		}

		client = device.sclient;
		holder.camera_name.setText(device.device.name);
		holder.camera_name.setTextColor(Color.WHITE);
		final String cid = device.device.strcid;


		BitmapDrawable mapDraw = null;
		BitmapDrawable iconDraw = null;
			// substring(0,2) needs a cid of at least two characters; a shorter one throws
			// StringIndexOutOfBoundsException. D1 and BH get the door background, with the
			// camera-door icon for D1 and the BLE-door icon for BH. IM gets the door background
			// with the BLE-door icon. Every other prefix gets the video background and the camera
			// icon.
			if(cid.substring(0,2).equals("D1") || cid.substring(0,2).equals("BH")) {
				mapDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.door_default);
                if(cid.substring(0,2).equals("D1")) {
                    iconDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_door_icon);
                } else {
                    iconDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ble_door_icon);
                }
			} else if(cid.substring(0,2).equals("IM")) {
				mapDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.door_default);
				iconDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ble_door_icon);
			} else {
				mapDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_videobk);
				iconDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.camera_icon);
			}

		Bitmap icon = iconDraw.getBitmap();
		String faceFile = device.device.name;

				// A stored cover photo for this cid takes priority. When getDeviceCover returns
				// null, the prefix-based default background chosen above is used instead.
				Bitmap bitmap = BitmapUtils.getDeviceCover(FilePathManager.getInstance().getFacePhotoName(device.device.strcid));
				if(bitmap == null) {
					bitmap = mapDraw.getBitmap();
				}

		holder.frame_face.setImageBitmap(bitmap);
		holder.camera_type.setImageBitmap(icon);
		holder.frame_face.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The order of checks matters here. isVClient is tested first and isIOTClient
                // second, so those flags override any id prefix. After them come the BH, D2 and D1
                // prefixes, and all remaining prefixes are treated as cameras.
                if (device.isVClient) {
                    vlinkAppRoot(device);
                } else {
                    String header = device.device.strcid.substring(0,2);
                    if (device.isIOTClient) {
                        Intent intent = new Intent(mContext, IMINetDoor.class);
                        VLinkParam.pushParam(intent, device);
                        mContext.startActivity(intent);
                    } else  if (header.equals("BH")){
                        // BH opens a door screen without checking the connection. When
                        // ObveRa_2.type is OMKER it opens the Omker variant, otherwise plain
                        // BleDoor.
                        if(ObveRa_2.type == ObveRa_2.OMKER) {
                            Intent intent = new Intent(mContext, BleDoorOmker.class);
                            VLinkParam.pushParam(intent, device);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, BleDoor.class);
                            VLinkParam.pushParam(intent, device);
                            mContext.startActivity(intent);
                        }
                    } else if (header.equals("D2")) {
                        // D2 devices open only while connected. The screen is chosen by
                        // ObveRa_2.type and falls back to RealViewSmartDoorTX433.
                        if (device.device.connected) {
                            Intent intent = null;
                            if(ObveRa_2.type == ObveRa_2.YINGLONG) {
                                intent = new Intent(mContext, RealViewYingLongTX433.class);
                            } else if(ObveRa_2.type == ObveRa_2.OMKER) {
                                intent = new Intent(mContext, RealViewOmkerTX433.class);
                            } else if(ObveRa_2.type == ObveRa_2.VSAFE) {
                                intent = new Intent(mContext, RealViewVsafeTX433.class);
                            } else if(ObveRa_2.type == ObveRa_2.JUGUANG) {
                                intent = new Intent(mContext, RealViewJuGuangTX433.class);
                            } else if(ObveRa_2.type == ObveRa_2.JINSHANG) {
                                intent = new Intent(mContext, RealViewSmartDoorTX433.class);
                            } else if(ObveRa_2.type == ObveRa_2.FUCHANG) {
                                intent = new Intent(mContext, RealViewFuChangTX433.class);
                            } else {
                                intent = new Intent(mContext, RealViewSmartDoorTX433.class);
                            }
                            VLinkParam.pushParam(intent, device);
                            mContext.startActivity(intent);
                        }
                    } else if(header.equals("D1")) {

                        // D1 always opens a screen: the video door view while connected, and the
                        // BLE door view otherwise.
                        if(isConnect(device)) {
                            Intent intent = new Intent(mContext, RealViewSmartDoor.class);
                            VLinkParam.pushParam(intent, device);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, BleDoor.class);
                            VLinkParam.pushParam(intent, device);
                            mContext.startActivity(intent);
                        }
                    } else {
                        // Other devices open only while connected. A lensAngle of 180 or more
                        // selects the 3D view; for example, 180 opens RealView3D and 120 opens
                        // RealView.
                        if (isConnect(device)) {
                            if (device.device.lensAngle >= 180) {
                                Intent intent = new Intent(mContext, RealView3D.class);
                                VLinkParam.pushParam(intent, device);
                                mContext.startActivity(intent);
                            } else {
                                Intent intent = new Intent(mContext, RealView.class);
                                VLinkParam.pushParam(intent, device);
                                mContext.startActivity(intent);
                            }
                        }
                    }
                }

            }
        });
		holder.layout_device_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle holds JSON of the form {"cid": id} under the key "msg". If put throws
				// JSONException, only the stack trace is printed and no message is sent.
				if(handler != null) {
					Message message = handler.obtainMessage();
					message.what = VDevice.MSG_DEVICE_TITLE_CLICK;
					JSONObject json = new JSONObject();
					try{
						json.put("cid",device.device.strcid);
						message.setData(VLinkParam.bundleJsonString("msg",json));
						handler.sendMessage(message);
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}
		});
		// The title bar is gray only when both connected and bleDevice.bleConnected are false.
		// Otherwise it uses the color string in ObveRa_2.listTitleColor, and Color.parseColor
		// throws IllegalArgumentException if it cannot parse that string.
		if (!device.device.connected && !device.device.bleDevice.bleConnected) {
			holder.layout_device_name.setBackgroundColor(Color.rgb(0x66,0x66,0x66));
		} else {
			holder.layout_device_name.setBackgroundColor(Color.parseColor(ObveRa_2.listTitleColor));
		}

		holder.camera_sts.setText(device.getShowMsg(mContext));
		return convertView;
	}


    /**
     * Returns device.device.connected; it checks no other state.
     */
    private boolean isConnect(VDevice device) {
        boolean connected = false;
        if (device.device.connected ) {
            connected = true;
        }
        else
            connected = false;
        return connected;
    }

    /**
     * Opens a VLink view only while connected. A D7 prefix always selects VRealView, ahead of any
     * vendor type. Otherwise ObveRa_2.type decides, falling back to VRealViewSmartDoorTX433.
     */
    private void vlinkAppRoot(final VDevice device) {
        if (device.device.connected) {
            Intent intent = null;
            String scid = device.device.strcid.substring(0,2);
            if(scid.equals("D7")) {
                intent = new Intent(mContext, VRealView.class);
            } else if(ObveRa_2.type == ObveRa_2.YINGLONG) {
                intent = new Intent(mContext, VRealViewYingLongTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.OMKER) {
                intent = new Intent(mContext, VRealViewOmkerTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.VSAFE) {
                // Here VSAFE, JUGUANG, JINSHANG and FUCHANG all share VRealViewSmartDoorTX433. The
                // D2 routing in getView gives VSAFE, JUGUANG and FUCHANG their own screens.
                // ISEEALL has a screen of its own only on this path.
                intent = new Intent(mContext, VRealViewSmartDoorTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.JUGUANG) {
                intent = new Intent(mContext, VRealViewSmartDoorTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.JINSHANG) {
                intent = new Intent(mContext, VRealViewSmartDoorTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.FUCHANG) {
                intent = new Intent(mContext, VRealViewSmartDoorTX433.class);
            } else if(ObveRa_2.type == ObveRa_2.ISEEALL) {
                intent = new Intent(mContext, VRealViewiSeeAllTX433.class);
            } else {
                intent = new Intent(mContext, VRealViewSmartDoorTX433.class);
            }
            VLinkParam.pushParam(intent, device);
            mContext.startActivity(intent);
        }
    }

	@Override
	public long getItemId(int position) {
		return position;
	}
}
