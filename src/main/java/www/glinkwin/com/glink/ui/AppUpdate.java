/*
 * Checks a web server for a newer app build, then downloads and installs it. The constructor, only
 * when ObveRa_2.type is SMARTDOOR, fetches a version reply on a background thread through
 * getWebText; when the reply's version exceeds 300 it sends message 3 to the supplied handler,
 * leaving appVer and appUrl set. downFile then streams the package into external storage behind a
 * progress dialog. Through down, on the handler's thread, update launches the system installer and
 * records today's day of month, which isCheck compares to decide whether a check is due.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpdate {
	private static final String TAG = "AppUpdate";
	HttpClient httpClient;
	private Context ctx;
	Handler handler = null;
	/**
	 * Both filled by the background thread in the constructor; downFile does nothing until appUrl
	 * is set.
	 */
	public String appVer = null;
	public String appUrl = null;

	private ProgressDialog pBar;

	public AppUpdate(final Handler handler, Context ctx) {
		this.ctx = ctx;
		this.handler = handler;
			if (ObveRa_2.type != ObveRa_2.SMARTDOOR)
			return;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because the network call blocks.
				String ret = getWebText("http://updates.example/app/android/smartdoor-ver.html");

				// expected reply: "ver:NNN" followed by the download URL from offset 17
				if (ret != null && ret.length() > 7 && ret.charAt(0) == 'v'
						&& ret.charAt(1) == 'e' && ret.charAt(2) == 'r'
						&& ret.charAt(3) == ':') {
					appUrl = ret.substring(17);
					try {
						// Characters 4 to 6 are the version number; "ver:312" parses to 312, which
						// is above 300 and so sends message 3.
						appVer = ret.substring(4, 7);
						int i = Integer.parseInt(appVer);

						if (i > 300)
							if (appUrl != null)
								handler.sendEmptyMessage(3);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	
	/**
	 * Stores only the two-digit day of month, so isCheck compares days, not full dates.
	 */
	private void updateCheckDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd");
		String dt = formatter.format(new Date(System.currentTimeMillis()));
		SharedPreferences sp = ctx.getSharedPreferences("CheckDate",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("CheckDate", dt);
		editor.commit();
	}

	private boolean isCheck() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd");
		int dtCur = Integer.parseInt(formatter.format(new Date(System
				.currentTimeMillis())));
		SharedPreferences sp = ctx.getSharedPreferences("CheckDate",
				Context.MODE_PRIVATE);
		// With nothing stored yet, the default "0" never equals a real day, so the first call
		// returns true.
		int dtSav = Integer.parseInt(sp.getString("CheckDate", "0"));

		return dtCur != dtSav;

	}

	private InputStream getInputStream(String urlpath) {
		InputStream inputStream = null;
		URL url;
		try {
			url = new URL(urlpath);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Charset", "GBK");
			urlConnection.setConnectTimeout(5000);
			urlConnection.connect();
			int fileLength = urlConnection.getContentLength();// 根据响应获取文件大小
			System.out.println("file length---->" + fileLength);
			Log.e("ccc", "dddd");
			BufferedInputStream bis = new BufferedInputStream(
					urlConnection.getInputStream());// 获得数据输入流
			Log.e("ccc", "111");
			return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputStream;
	}

	/**
	 * Returns the whole response body as text, or null on a network error, a missing response or
	 * entity, or a content length below 1; a length of -1 (unknown) also counts as below 1.
	 */
	private String getWebText(String urlpath) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlpath);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response == null)
				return null;
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return null;

			int fileSize = (int) entity.getContentLength();
			if (fileSize < 1)
				return null;
			InputStream is = entity.getContent();
			if (is != null) {
				byte[] bt = new byte[0x80000];
				int i = 0;
				int re = 0;
				while (true) {

					// Reads in 1 KB steps into a 512 KB buffer until read returns 0 or -1; the
					// bytes are decoded with the platform default charset.
					re = is.read(bt, i, 1024);
					if (re < 1)
						break;
					i += re;

				}
				String str;
				if (i > 0)
					str = new String(bt, 0, i);
				else
					str = null;
				return str;
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, "update connect error0");
		} catch (IOException e) {
			Log.e(TAG, "update connect error1");
		}
		return null;
	}

	/**
	 * Streams the package at url to smartdoor.apk in external storage on a new thread, then hands
	 * off to down; the progress dialog is created here, so this has to run on a thread that can
	 * show UI.
	 */
	void downFile(final String url) {

		if (appUrl == null)
			return;

		pBar = new ProgressDialog(ctx);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgress(0);
		pBar.show();
		pBar.setProgressNumberFormat("%dMB/%dMB");

		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);

				try {
					HttpResponse response = httpClient.execute(httpGet);
					if (response == null) {
						pBar.cancel();
						return;
					}
					HttpEntity entity = response.getEntity();
					if (entity == null) {
						pBar.cancel();
						return;
					}

					int fileSize = (int) entity.getContentLength();
					// Bodies under 1 KB, or of unknown length, are treated as no package and the
					// dialog is dismissed.
					if (fileSize < 1024) {
						pBar.cancel();
						return;
					}
					// Progress is shown in whole megabytes; 5,000,000 bytes gives a maximum of 4.
					pBar.setMax(fileSize / 1024 / 1024);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(Environment
								.getExternalStorageDirectory(), "smartdoor.apk");

						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024 * 1024];
						int ch = 0;
						int p = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							p += ch;
							pBar.setProgress(p / 1024 / 1024);

						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null)
						fileOutputStream.close();
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Posts to the handler so the dialog is dismissed and the installer started outside the
	 * download thread.
	 */
	void down() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				pBar.cancel();
				update();

			}
		});
	}

	/**
	 * Opens the downloaded file with the package-archive MIME type so the system installer handles
	 * it, then records today as the last check day.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "smartdoor.apk")),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
		updateCheckDate();
	}
}
