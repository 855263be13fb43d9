package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * Device firmware update. The device's notify cmd 1 is a text of key=value entries separated by
 * ';' or new lines, e.g. "lens=180;version=105". A firmware for it is a file "<version>.bin" in
 * the app's firmware folder (FILE_DIR under FilePathManager.pathname); when one is newer than the
 * device's version it is sent with SSUDPFtp.uploadFile to REMOTE_FILE. The device unpacks it,
 * restarts and reports the new version, which is the sign of success. The update reads that
 * notify itself: the device list, which reads it otherwise, stops while UpdateApp covers it.
 */
public class SSUDPUpdate {
	private static final String TAG = "SSUDPUpdate";
	public static final int MSG_UPDATE_FAIL = 0x72300001;
	public static final int MSG_UPDATE_OK = 0x72300002;
	public static final int MSG_UPDATE_UNPACKING = 0x72300003;
	public static final String FILE_DIR = "/database/firmware";
	public static final String REMOTE_FILE = "/mnt/sdmmc/update/firmware.bin";
	/** How long the device may take to unpack, restart and report its new version. */
	private static final int UNPACK_TIMEOUT_MS = 120 * 1000;
	private static SSUDPUpdate singleton = null;

	public Context context;
	public SSUDPClient mClient;
	public Handler mHandler;
	private SSUDPFtp mftp;
	private String updateFile;
	private int updateVersion;
	private boolean running;
	private Handler mNotify;

	public static SSUDPUpdate getInstance() {
		if (singleton == null)
			singleton = new SSUDPUpdate();
		return singleton;
	}

	/** Value of key in the cmd 1 text, or null. */
	static String getValue(byte[] buf, int off, int len, String key) {
		String text = new String(buf, off, len, StandardCharsets.UTF_8);
		for (String item : text.split("[;\\r\\n]")) {
			int i = item.indexOf('=');
			if (i > 0 && item.substring(0, i).trim().equals(key))
				return item.substring(i + 1).trim();
		}
		return null;
	}

	/** Throws NumberFormatException when the text has no usable "lens". */
	public static int getLensAngle(byte[] buf, int off, int len) {
		return Integer.parseInt(getValue(buf, off, len, "lens"));
	}

	/** The device's firmware version, 0 when the text has none. */
	public static int getVersion(byte[] buf, int off, int len) {
		try {
			return Integer.parseInt(getValue(buf, off, len, "version"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Looks for the newest firmware above the device's version and keeps it for updateNow. */
	public boolean isNeedUpdate(byte[] buf, int off, int len) {
		int version = getVersion(buf, off, len);
		updateFile = null;
		updateVersion = version;
		File[] files = new File(FilePathManager.pathname + FILE_DIR).listFiles();
		if (files == null)
			return false;
		for (File f : files) {
			String name = f.getName();
			if (!name.matches("\\d{1,9}\\.bin"))
				continue;
			int v = Integer.parseInt(name.substring(0, name.length() - 4));
			if (v > updateVersion) {
				updateVersion = v;
				updateFile = f.getAbsolutePath();
			}
		}
		return updateFile != null;
	}

	public void updateStart() {
		running = true;
		if (mClient != null) {
			mftp = new SSUDPFtp(mClient);
			final SSUDPClient client = mClient;
			mNotify = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what != SSUDPClient.MSG_CLIENT_NOTIFY)
						return;
					try {
						JSONObject json = new JSONObject(msg.getData().getString("notify"));
						byte[] data = Base64.decode(json.getString("data"), Base64.DEFAULT);
						SSUDPClientNotify n = new SSUDPClientNotify();
						n.byte2member(data, data.length);
						if (n.cmd == 1 && client.device.strcid.equals(json.getString("cid")))
							client.device.version = getVersion(n.buffer, n.msgOffset, n.msgLens) + "";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			mClient.registerMsgHandle(mNotify);
		}
	}

	private void post(int what) {
		Handler h = mHandler;
		if (h != null)
			h.sendEmptyMessage(what);
	}

	public void updateNow() {
		if (mftp == null || updateFile == null
				|| mftp.uploadFile(updateFile, REMOTE_FILE, 1, mOnProgress) != 0) {
			post(MSG_UPDATE_FAIL);
			return;
		}
		Log.i(TAG, "upload " + updateFile + " version " + updateVersion);
	}

	public void updateEnd() {
		running = false;
		mHandler = null;
		if (mClient != null)
			mClient.unregisterMsgHandle(mNotify);
		if (mftp != null) {
			mftp.destroy();
			mftp = null;
		}
	}

	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
		@Override
		public void OnProgressChange(int status, int percent) {
			if (status == -1) {
				post(MSG_UPDATE_FAIL);
			} else if (status == 1) {
				post(MSG_UPDATE_UNPACKING);
				waitVersion();
			}
		}
	};

	/** Waits for the device to report the version it was sent. */
	private void waitVersion() {
		final SSUDPClient client = mClient;
		final String version = "" + updateVersion;
		new Thread() {
			public void run() {
				for (int t = 0; t < UNPACK_TIMEOUT_MS && running; t += 500) {
					if (version.equals(client.device.version)) {
						post(MSG_UPDATE_OK);
						return;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (running)
					post(MSG_UPDATE_FAIL);
			}
		}.start();
	}
}
