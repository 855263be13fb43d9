/*
 * Lists the devices of the shared SSUDPClientGroup in a grid, always with BLE scanning, and sends
 * every event through one static Handler, mhandler, into messageProcess. onCreateView gives the
 * handler to each device, the adapter and the scanner; onPause takes it back, while onResume and
 * onActivityResult register it again. Device notify JSON goes to notifyProcess, and BLE find and
 * delete messages set a device's BLE status. The PLAYBACK, SETTING and FILEMGR buttons send the
 * device index in arg1 to open the player, settings or cloud disk. notifyProcess updates lens
 * angle, version, message ids and alarm title, and vibrates and rings on pending messages.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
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
import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapterAlcano;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewListAlcano extends Fragment {
	private GridView listView;
	private CameraGridViewAdapterAlcano adapter;
	private List<Map<String, Object>> cam_list;
	private SYWBle ble;
	private SSUDPClientGroup ssudpClientGroup;

	/**
	 * One parser is reused for every notification, so its fields hold only the packet most
	 * recently passed to byte2member.
	 */
	SSUDPClientNotify notify;
	MediaPlayer mp;
	/**
	 * Static and replaced on every onCreateView; the devices, the adapter and the scanner all get
	 * this same instance, and onPause must unregister exactly that one.
	 */
	public static Handler mhandler;
	public static final int MSG_ALARM = 0x1000;

	AppUpdate appUpdate;
	private boolean isUpdate = false;
	private SSUDPUpdate ssudpUpdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notify = new SSUDPClientNotify();
		isUpdate = false;
		ssudpUpdate = SSUDPUpdate.getInstance();
		mp = new MediaPlayer();
		// Created in onCreateView on the main thread, so handleMessage, and with it every adapter
		// refresh and activity start below, runs on the UI thread.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		isUpdate = false;

		View view = inflater.inflate(R.layout.alcano_cameragridview, container, false);
		ssudpClientGroup = SSUDPClientGroup.getInstance();
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;

		// Each device, keyed by its cid, gets mhandler so its messages reach messageProcess.
		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.registerMsgHandle(mhandler);
		}

		listView = (GridView) view.findViewById(R.id.camGridView);
		adapter = new CameraGridViewAdapterAlcano(getActivity(), null);
		adapter.handler = mhandler;
		listView.setAdapter(adapter);
		// Scanning starts here and in onResume with no feature flag; ble is needed by onPause and
		// onResume.
		ble=SYWBle.getInstance(getContext());
		ble.setHandler(mhandler);
		ble.scanEnable(true);
		// Queued instead of called directly, so the grid refreshes once the view is attached.
		mhandler.sendEmptyMessage(257);
		return view;
	}

	/**
	 * Dispatches on msg.what; cases that change device state finish with notifyDataSetChanged so
	 * the grid redraws from the devices' fields.
	 */
	private void messageProcess(Message msg) {
		Bundle bundle;
		VDevice vDevice;
		switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case MSG_ALARM:
				break;
			// device notify
			case SSUDPClient.MSG_CLIENT_NOTIFY:
				bundle = msg.getData();
				String strnotify = bundle.getString("notify");
				try {
					JSONObject notifyObject = new JSONObject(strnotify);
					notifyProcess(notifyObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The grid is refreshed even when the notify string fails to parse as JSON.
				adapter.notifyDataSetChanged();
				break;
			// stream data
			case 256:
				bundle = msg.getData();
				byte[] stream = bundle.getByteArray("stream");
				break;
			// app update available
			case 3: {
				showUpdateDialog();
			}
			break;
			case 257: {
				adapter.notifyDataSetChanged();
			}
			break;
			// BLE device found
			case SYWBle.BLE_MSG_FIND_DEVICE:
				bundle = msg.getData();
				if (bundle != null) {
					if (bundle.getByteArray("BLE_NAME") == null) {
						break;
					}
					String deviceName = new String(bundle.getByteArray("BLE_NAME"));
					// Names are cut to 16 characters and used as a device key; for example, a
					// 20-character name is looked up by its first 16.
					if (deviceName.length() > 16) {
						deviceName = deviceName.substring(0, 16);
					}
					vDevice = ssudpClientGroup.getDevice(deviceName);
					if (vDevice != null) {
						vDevice.device.bleDevice.bleConnected = true;
						vDevice.device.bleDevice.strstatus = getString(R.string.str_blefinddevice);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// BLE device lost
			case SYWBle.BLE_MSG_DEVICE_DELETE:
				bundle = msg.getData();
				// Unlike BLE_MSG_FIND_DEVICE, the sender must always supply a bundle with BLE_NAME here.
				String deviceName = new String(bundle.getByteArray("BLE_NAME"));
				if (deviceName.length() > 16) {
					deviceName = deviceName.substring(0, 16);
				}
				vDevice = ssudpClientGroup.getDevice(deviceName);
				if (vDevice != null) {
					vDevice.device.bleDevice.bleConnected = false;
					// A single space, not an empty string, replaces the found-device status text.
					vDevice.device.bleDevice.strstatus = " ";
					adapter.notifyDataSetChanged();
				}
				break;

			// open the player for the device at index arg1
			case CameraGridViewAdapterAlcano.PLAYBACK: {
				int indx = msg.arg1;
					Intent mediaPlayIntent;
					// This getDevice takes a position in the group rather than a cid string;
					// isVClient picks VLinkMediasPlayer, otherwise SYWMediaPlayer.
					VDevice device = ssudpClientGroup.getDevice(indx);
					if (device.isVClient)
						mediaPlayIntent = new Intent(getContext(), VLinkMediasPlayer.class);
					else
						mediaPlayIntent = new Intent(getContext(), SYWMediaPlayer.class);
					VLinkParam.pushParam(mediaPlayIntent, device);
					startActivityForResult(mediaPlayIntent, 0);
			}
			break;
			// open the settings for the device at index arg1
			case CameraGridViewAdapterAlcano.SETTING: {
				int indx = msg.arg1;
				VDevice device = ssudpClientGroup.getDevice(indx);
				Intent i = new Intent(getContext(), Device_Setting.class);
				VLinkParam.pushParam(i, device);
				startActivityForResult(i, 0);
			}
			break;
			// open the cloud disk for the device at index arg1
			case CameraGridViewAdapterAlcano.FILEMGR: {
				int indx = msg.arg1;
				VDevice device = ssudpClientGroup.getDevice(indx);
				Intent i = new Intent(getContext(), Cloud_disk.class);
				VLinkParam.pushParam(i, device);
				// Request code 2 differs from the others, but onActivityResult ignores
				// requestCode, so every return does the same re-register and refresh.
				startActivityForResult(i, 2);
			}
			break;
			default:
				break;
		}

	}

	/**
	 * Builds a dialog that cannot be dismissed with back; OK downloads appUpdate.appUrl only if
	 * external storage is mounted, and cancel just closes it.
	 */
	private void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("APP更新");
		builder.setMessage("有新版本:" + appUpdate.appVer + " 可以更新,需要更新吗?");
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					appUpdate.downFile(appUpdate.appUrl);

				}
			}
		});

		builder.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	public void onDestroyView() {
		// The alarm sound's player goes with the view that made it.
		mp.release();
		// Clearing the field makes the mp != null test in notifyProcess skip vibration and sound
		// once the view is gone.
		mp = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Every device drops mhandler so no device message reaches this fragment while paused.
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;
		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.unregisterMsgHandle(mhandler);
		}
		super.onPause();
		ble.setHandler(null);
		ble.scanEnable(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The group and its keys are read again, so a device added while paused also gets the
		// handler.
		ssudpClientGroup = SSUDPClientGroup.getInstance();
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;

		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.registerMsgHandle(mhandler);
		}
		Log.e("onResume", "onResume:" + String.valueOf(ssudpClientGroup.clientCounts()));
		ble.setHandler(mhandler);
		ble.scanEnable(true);

		adapter.notifyDataSetChanged();
		Log.e("main", "onResume end");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("main", "onActivityResult");
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;

		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.registerMsgHandle(mhandler);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the device by "cid", decodes "data" from Base64 into notify, then branches on
	 * notify.cmd; an unknown cid returns at once and a missing JSON key ends the method.
	 */
	void notifyProcess(JSONObject commandObject) {
		String cid;

		try {
			cid = commandObject.getString("cid");
			VDevice vDevice = SSUDPClientGroup.getInstance().getDevice(cid);
			if (vDevice == null)
				return;
			byte[] data = Base64.decode(commandObject.getString("data"), Base64.DEFAULT);
			SSUDPClient sclient = vDevice.sclient;
			notify.byte2member(data, data.length);
			// For cmd 0x02 a failed TX433 parse clears sclient.tx433, so an older parsed subdevice
			// is not kept.
			if (notify.cmd == 0x02) {
				TX433 tx433 = new TX433();
				if (tx433.parseSubdeviceNotify(data, notify.msgOffset, notify.msgLens)) {
					sclient.tx433 = tx433;
				} else {
					sclient.tx433 = null;
				}
			} else if (notify.cmd == 0x01) {
				try {
					sclient.device.lensAngle = SSUDPUpdate.getLensAngle(notify.buffer, notify.msgOffset,
							notify.msgLens);
				} catch (NumberFormatException e) {
					sclient.device.lensAngle = 0;
				}

				synchronized (this) {
					sclient.device.version = ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens)
							+ "";
				}
				sclient.device.remoteMsgid = notify.msgid;
				// Trace: local 0, remote 7 gives local 7, saved, no alarm; local 5, remote 8 keeps
				// 5 and gives alarmcounts 3 with title str_alarmtitle + "3]"; local 9, remote 4
				// lowers local to 4, so no alarm.
				if (vDevice.device.localMsgid > vDevice.device.remoteMsgid || (vDevice.device.localMsgid == 0)) {
					vDevice.device.localMsgid = vDevice.device.remoteMsgid;
					// The new local id is saved through DataBase as "msgid=N" under the device's
					// strcid.
					DataBase.getInstance().updateDevice(vDevice.device.strcid,
							String.format("msgid=%d", vDevice.device.localMsgid));
				}
				// Queues message 0, which only redraws the grid.
				mhandler.sendEmptyMessage(0);
				if (vDevice.device.remoteMsgid != vDevice.device.localMsgid) {
					int alarmcounts;

					if (vDevice.device.remoteMsgid < vDevice.device.localMsgid)
						vDevice.device.remoteMsgid = vDevice.device.localMsgid;
					alarmcounts = vDevice.device.remoteMsgid - vDevice.device.localMsgid;
					if (alarmcounts > 0)
						vDevice.device.strAlarmTitle = getString(R.string.str_alarmtitle) + String.valueOf(alarmcounts)
								+ "]";
					else
						vDevice.device.strAlarmTitle = "";

					try {
						if (mp != null) {
							Vibrator vibrator = (Vibrator) getContext().getSystemService(getContext().VIBRATOR_SERVICE);
							// Android reads this as wait, vibrate, wait and so on: four 1000 ms
							// buzzes with 500 ms gaps, and -1 plays it once.
							long[] pattern = { 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500 };
							vibrator.vibrate(pattern, -1);
							if (mp.isPlaying()) {
								mp.stop();
							}
							// reset puts the player back in idle whatever the last alarm left,
							// since setDataSource is only allowed from idle.
							mp.reset();
							mp.setDataSource(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
							mp.prepare();
							mp.start();
						}
					} catch (IOException e) {
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}
}
