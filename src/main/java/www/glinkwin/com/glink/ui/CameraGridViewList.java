/*
 * Lists the devices of the shared SSUDPClientGroup in a grid and sends every event through one
 * static Handler, mhandler, into messageProcess. onCreateView builds the handler and gives it to
 * each device, to the adapter and, when ObveRa_2.bleEnable is 1, to the BLE scanner. onPause takes
 * it back from the devices and the scanner, and onResume and onActivityResult register it again.
 * Device notify JSON goes to notifyProcess, BLE find and delete messages set a device's BLE
 * status, and a title click opens a settings screen. notifyProcess updates lens angle, version,
 * message ids and alarm title, and vibrates and rings when messages are pending.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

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
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapter;
import www.vscomm.net.vlink.VLinkParam;

public class CameraGridViewList extends Fragment {
	private GridView listView;
	private CameraGridViewAdapter adapter;
	private List<Map<String, Object>> cam_list;
	private SYWBle ble;
	private SSUDPClientGroup ssudpClientGroup;

	/**
	 * One parser is reused for every notification, so its fields describe only the packet most
	 * recently passed to byte2member; notifyProcess reads them right after that call.
	 */
	SSUDPClientNotify notify;
	MediaPlayer mp;
	/**
	 * Static and replaced on every onCreateView, so it always points at the newest view's handler;
	 * devices, adapter and scanner are all handed this same instance, and onPause must unregister
	 * that instance.
	 */
	public static Handler mhandler;
	public static final int MSG_ALARM = 0x1000;

	AppUpdate appUpdate;
	/**
	 * Set true before an update check and put back to false only when no update is needed, so once
	 * UpdateApp is launched, later notifies skip the check until onCreateView clears it.
	 */
	private boolean isUpdate = false;
	private SSUDPUpdate ssudpUpdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notify = new SSUDPClientNotify();
		isUpdate = false;
		ssudpUpdate = SSUDPUpdate.getInstance();
		mp = new MediaPlayer();
		// Built in onCreateView on the main thread, so handleMessage, and with it every adapter
		// refresh and dialog below, runs on the UI thread.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		isUpdate = false;

		View view = inflater.inflate(R.layout.cameragridview, container, false);
		ssudpClientGroup = SSUDPClientGroup.getInstance();
		// The map keys are device cids; each device gets mhandler so its messages reach
		// messageProcess.
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;

		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.registerMsgHandle(mhandler);
		}

		listView = (GridView) view.findViewById(R.id.camGridView);
		adapter = new CameraGridViewAdapter(getActivity(), null);
		adapter.handler = mhandler;
		listView.setAdapter(adapter);
		// The scanner is fetched only when bleEnable is 1, so ble stays null otherwise; onPause
		// and onResume test the same flag before touching it.
		if(ObveRa_2.bleEnable ==1)
		{
		ble=SYWBle.getInstance(getContext());
		ble.setHandler(mhandler);
		ble.scanEnable(true);
		}
		// Queued instead of called directly, so the grid refreshes once this view has been
		// returned and attached.
		mhandler.sendEmptyMessage(257);
		return view;
	}

	/**
	 * Dispatches on msg.what; cases that change a device's state finish with notifyDataSetChanged
	 * so the grid redraws from the devices' fields.
	 */
	private void messageProcess(Message msg) {
		Bundle bundle;
		VDevice vDevice;
		switch (msg.what) {
		case 0:
			adapter.notifyDataSetChanged();
			break;
		// Alarm messages are accepted and dropped; the alarm sound comes from notifyProcess
		// instead.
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
		case 257:
			adapter.notifyDataSetChanged();
			Log.e("SSUDP_MSG_EVENT", "SSUDP_MSG_EVENT");
			break;
		// BLE device found
		case SYWBle.BLE_MSG_FIND_DEVICE:
			bundle = msg.getData();
			if (bundle != null) {
				if (bundle.getByteArray("BLE_NAME") == null) {
					break;
				}
				String deviceName = new String(bundle.getByteArray("BLE_NAME"));
				// Names are cut to 16 characters and then used as a device key in getDevice; for
				// example, a 20-character name is looked up by its first 16.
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
		// device title tapped
		case VDevice.MSG_DEVICE_TITLE_CLICK:
		{
			bundle=msg.getData();
			String  cid=bundle.getString("msg");
			try {
				JSONObject cidjson = new JSONObject(cid);
				String devcid=cidjson.getString("cid");
				// The first two characters of the cid pick the screen: "IM" opens Device_Setting,
				// any other prefix opens SmartDoorFunctionDlg.
				String substring = devcid.substring(0, 2);
				if(substring.equals("IM") )
				{
					Intent settingIntent = new Intent(getContext(), Device_Setting.class);
					VDevice vdevice =ssudpClientGroup.getDevice(devcid);
					VLinkParam.pushParam(settingIntent, vdevice);
					// On return, onActivityResult registers mhandler with every device again and
					// redraws the grid.
					startActivityForResult(settingIntent, 0);
				}else{
					Intent settingIntent = new Intent(getContext(),SmartDoorFunctionDlg.class);
					VDevice vdevice =ssudpClientGroup.getDevice(devcid);
					VLinkParam.pushParam(settingIntent, vdevice);
					startActivityForResult(settingIntent,0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a dialog that cannot be dismissed with back; OK starts downloading appUpdate.appUrl
	 * only if external storage is mounted, and cancel just closes it.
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
		// Clearing the field makes the mp != null test in notifyProcess skip the vibration and
		// sound once the view is gone.
		mp = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Every device drops mhandler so no device message reaches this fragment while it is
		// paused.
		Object[] cids = ssudpClientGroup.vDeviceHashMap.keySet().toArray();
		VDevice vDevice;
		for (Object indx : cids) {
			vDevice = ssudpClientGroup.getDevice(indx.toString());
			vDevice.unregisterMsgHandle(mhandler);
		}
		super.onPause();
		if(ObveRa_2.bleEnable ==1)
		{
		ble.setHandler(null);
		ble.scanEnable(false);
		}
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
		if(ObveRa_2.bleEnable ==1) {
			ble.setHandler(mhandler);
			ble.scanEnable(true);

		}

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
	 * Looks up the device by "cid", Base64-decodes "data" into notify, and then acts on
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
			// For cmd 0x02 a failed TX433 parse sets sclient.tx433 to null, so an older parsed
			// subdevice is not kept.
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

				// Locks on the fragment so isUpdate is tested and set as one step.
				synchronized (this) {
					if (!isUpdate) {
						isUpdate = true;
						ssudpUpdate.context = getContext();
						ssudpUpdate.mClient = sclient;
						if (ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens) == false) {
							isUpdate = false;
						} else {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							startActivity(new Intent(getContext(), UpdateApp.class));
						}
					}
					sclient.device.version = ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens)
							+ "";
				}
				// Trace: local 0, remote 7 gives local 7, stored, no alarm; local 5, remote 8
				// keeps local 5 and gives alarmcounts 3 with title str_alarmtitle + "3]"; local 9,
				// remote 4 lowers local to 4, so no alarm.
				sclient.device.remoteMsgid = notify.msgid;
				if (sclient.device.localMsgid > sclient.device.remoteMsgid || (sclient.device.localMsgid == 0)) {
					sclient.device.localMsgid = sclient.device.remoteMsgid;
					// The new local id is saved through DataBase as "msgid=N", keyed by the
					// client's cid.
					DataBase.getInstance().updateDevice(sclient.clientCfg.strcid,
							String.format("msgid=%d", sclient.device.localMsgid));
				}
				// Queues message 0, which only redraws the grid.
				mhandler.sendEmptyMessage(0);
				if (sclient.device.remoteMsgid != sclient.device.localMsgid) {
					int alarmcounts;

					if (sclient.device.remoteMsgid < sclient.device.localMsgid)
						sclient.device.remoteMsgid = sclient.device.localMsgid;
					alarmcounts = sclient.device.remoteMsgid - sclient.device.localMsgid;
					if (alarmcounts > 0)
						sclient.device.strAlarmTitle = getString(R.string.str_alarmtitle) + String.valueOf(alarmcounts)
								+ "]";
					else
						sclient.device.strAlarmTitle = "";

					try {
						if (mp != null) {
							Vibrator vibrator = (Vibrator) getContext().getSystemService(getContext().VIBRATOR_SERVICE);
							// Android reads this as wait, vibrate, wait and so on: four 1000 ms
							// buzzes split by 500 ms gaps, and -1 plays it once.
							long[] pattern = { 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500 };
							vibrator.vibrate(pattern, -1);
							if (mp.isPlaying()) {
								mp.stop();
							}
							// reset returns the player to its idle state whatever the previous
							// alarm left it in, since setDataSource is only allowed from idle.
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
