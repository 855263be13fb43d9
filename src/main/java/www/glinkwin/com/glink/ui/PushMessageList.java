/*
 * Shows the push and alarm messages for one device passed in through the Intent. onCreate loads
 * the stored list and starts an FTP download of rtmsg.lst. Each completion callback continues the
 * work: the first one parses the file into the database and reloads the list, and later ones fetch
 * missing snapshot images one at a time. Row actions arrive as handler messages and download an
 * alarm video through SYWNetMedia, delete a row or play the saved .avi. msg_list, downloadIndex,
 * islist and isdownloading are shared between the callback and the handler.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWNetMedia;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ssudp.SSUDPRTMSG;
import www.glinkwin.com.glink.ui_adapter.PushMsgListAdapter;
import www.vscomm.net.vlink.VLinkParam;

public class PushMessageList extends Activity implements View.OnClickListener {
	/**
	 * Codes the adapter sends through the handler it is given; arg1 holds the row index in
	 * msg_list.
	 */
	public final static int MSG_DOWNLOAD = 96;
	public final static int MSG_DELETE = 97;
	public final static int MSG_PLAYVIDEO = 98;

	SSUDPClient mClient;
    SSUDPFtp mftp;
	String listFileName;
	String camPhotoPath;
	String camVideoPath;
	int playerIndex;
	private ListView listView;

	/**
	 * Allows one video download at a time; it is cleared when SYWNetMedia reports done or expired.
	 */
	boolean isdownloading = false;
    /**
     * Next msg_list position to check for a missing image. It persists across callbacks so each
     * image completion resumes the scan.
     */
    int downloadIndex = 0;

	private PushMsgListAdapter adapter;
	private List<Map<String, Object>> msg_list;
	SYWNetMedia netMedia;
	Handler handler;

	/**
	 * True until the first successful transfer, which is rtmsg.lst; later completions belong to
	 * image downloads.
	 */
	private boolean islist = true;
	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {

		@Override
		public void OnProgressChange(int status, int percent) {
			// Only status -1 and 1 are acted on. Both continue the image chain, so a failed image
			// does not stop the rest.
			if(status == -1 || status == 1) {

				// msg_list becomes a new list object here, so message 2 rebuilds the adapter
				// around it. If the list download failed, islist stays true and the scan below
				// walks the old list.
				if (status == 1 && islist) {
					downloadIndex = 0;
					islist = false;
					rtmsglstFileToDatabase();
					msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
					handler.sendEmptyMessage(2);
				}
				handler.sendEmptyMessage(0);
                // Skips names that resolve outside camPhotoPath and files already present. On the
                // first missing image it starts a download with this listener and returns.
                // Example: with 3 rows where image 0 exists and image 1 is missing, downloadIndex
                // becomes 2, and image 1's completion resumes at row 2.
                while (downloadIndex < msg_list.size()) {
                    //*avoid the repeat

                    String imageName = msg_list.get(downloadIndex).get("imageName").toString();
                    if (!isInsideDir(camPhotoPath, imageName)) {
                        downloadIndex++;
                        continue;
                    }
                    File f = new File(camPhotoPath + "/" + imageName);
                    if (!f.exists()) {

                        if ((mftp.downLoadFile(camPhotoPath + "/" + imageName, "/mnt/sdmmc/usr/camphoto/" + imageName, 0, mOnProgress)) == 0) {
                            downloadIndex++;
                            Log.e("PushMessageList", "downLoadFile:" + imageName);
                            return;
                        } else {
                            downloadIndex++;
                        }
                    }else
                        downloadIndex++;
                }
            }
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushmsglist);
		findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

		mClient = ((VDevice)VLinkParam.popParam(getIntent())).sclient;

		camPhotoPath = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid);
		camVideoPath = FilePathManager.getCamVideoPath(mClient.clientCfg.strcid);

		mftp = new SSUDPFtp(mClient);
        // A differing remote msgid marks everything as seen: the id is stored locally and in the
        // database, and the alarm title is cleared.
        if(mClient.device.remoteMsgid != mClient.device.localMsgid)
		{
			mClient.device.localMsgid = mClient.device.remoteMsgid;
			mClient.device.strAlarmTitle = "";
			DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("msgid=%d",mClient.device.remoteMsgid));

		}

        downloadIndex = 0;
		islist = true;
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		netMedia = new SYWNetMedia(mClient);
		netMedia.handler = handler;

		findViewById(R.id.textViewBack).setOnClickListener(this);

        msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);

        listView = (ListView)findViewById(R.id.msgListView);
        adapter = new PushMsgListAdapter(this, msg_list, mClient.clientCfg.strcid, handler);
        listView.setAdapter(adapter);
		listFileName = FilePathManager.getRtmsgPath(mClient.clientCfg.strcid) + "/" + "rtmsg.lst";
		// The completion of this transfer drives mOnProgress, which fills the database and starts
		// the image downloads.
		if((mftp.downLoadFile(listFileName, "/mnt/sdmmc/rtmsg/rtmsg.lst", 0, mOnProgress)) != 0) {
			Log.e("PushMessageList", "downLoadFile err");
		}
        handler.sendEmptyMessage(0);
	}

	void messageProcess(Message msg) {
		switch (msg.what) {
		case 0:
			adapter.notifyDataSetChanged();//适配数据信息
			break;
		// Needed because the callback replaced msg_list while the old adapter still holds the
		// previous list.
		case 2:
            adapter = new PushMsgListAdapter(this, msg_list, mClient.clientCfg.strcid, handler);
            listView.setAdapter(adapter);
            break;
		case MSG_DOWNLOAD:
		{
			// Requests that arrive while a download is running are ignored.
			if(isdownloading == false) {
				isdownloading = true;
                int index = msg.arg1;
				playerIndex = index;
				Map<String, Object> map = msg_list.get(index);
				map.put("isdownload", true);

				// "date" is in seconds; multiplying by 1000L makes the product a long. Example:
				// 1700000000 * 1000L = 1700000000000 ms, which would overflow an int.
				long intDate = Integer.parseInt(map.get("date").toString())*1000L;
				Date date = new Date(intDate);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(date);


				adapter.notifyDataSetChanged();

				// The output name comes from the formatted date, and MSG_PLAYVIDEO rebuilds the
				// same name to find the file, so both places must use the same format.
				netMedia.downloadVideoFrames(Integer.parseInt(map.get("filedate").toString()), Integer.parseInt(map.get("date").toString()), 750, (camVideoPath + "/报警-"+strDate+".avi"));

			}
		}break;
		case MSG_DELETE:
		{
			Toast.makeText(getApplicationContext(), "已删除!", Toast.LENGTH_SHORT).show();
			int index = msg.arg1;
			// Only the in-memory list is changed here.
			msg_list.remove(index);
			adapter.notifyDataSetChanged();
		}break;
		case MSG_PLAYVIDEO:
		{

			int index = msg.arg1;
			Map<String, Object> map = msg_list.get(index);
			long intDate = Integer.parseInt(map.get("date").toString())*1000L;
            Date date = new Date(intDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = sdf.format(date);

			// Marks the row read in memory and in the database, where the row is keyed by its date
			// string.
			map.put("read", "1");
			DataBase.getInstance().updatePushMsg(mClient.clientCfg.strcid,  map.get("date").toString(), "read=1");
			adapter.notifyDataSetChanged();
			File f = new File(camVideoPath + "/报警-"+strDate+".avi");
			if(f.exists()) {
				Intent intent = new Intent(this, AviFilePlayer.class);
				intent.putExtra("fileName", (camVideoPath + "/报警-"+strDate+".avi"));
				startActivity(intent);
			}

		} break;

		// MSG_DOWNLOAD_DONE clears the download flags and plays the entry at playerIndex;
		// MSG_DOWNLOAD_EXPIRED clears them and shows the expiry toast.
		case SYWNetMedia.MSG_DOWNLOAD_DONE:
		case SYWNetMedia.MSG_DOWNLOAD_EXPIRED:
		{
			isdownloading = false;
			//下载完成
			for(int i=0; i<msg_list.size(); i++) {
				msg_list.get(i).put("isdownload", false);
			}
			adapter.notifyDataSetChanged();
			if (msg.what == SYWNetMedia.MSG_DOWNLOAD_DONE) {
				Message playMsg = Message.obtain();
				playMsg.what = MSG_PLAYVIDEO;

				// playerIndex was saved by MSG_DOWNLOAD, so the finished video is played.
				playMsg.arg1 = playerIndex;
				handler.sendMessage(playMsg);
			} else
			{
	            Toast.makeText(getApplicationContext(), "下载失败!,文件已过期", Toast.LENGTH_SHORT).show();
			}
		}
		break;
		}
	}


    /**
     * Reads rtmsg.lst as fixed-size records the length of rtmsg.buffer and decodes and inserts
     * each full record. A short read or end of file ends the loop, so a trailing partial record is
     * dropped. I/O errors are swallowed and 0 is always returned.
     */
    int rtmsglstFileToDatabase() {
        FileInputStream fin = null;

        try {
            int len;


            fin = new FileInputStream(listFileName);
            SSUDPRTMSG rtmsg = new SSUDPRTMSG();

            len = rtmsg.buffer.length;

            while ((len == fin.read(rtmsg.buffer))) {


                rtmsg.buffer2member();
                insert2Database(rtmsg);
            }
            fin.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Both paths are made canonical and the file must lie strictly under base. Example: "../x.jpg"
     * resolves outside base and gives false; so does a name that resolves to base itself, and so
     * does any IOException.
     */
    private static boolean isInsideDir(String base, String name) {
        try {
            File dir = new File(base).getCanonicalFile();
            File f = new File(base + "/" + name).getCanonicalFile();
            return f.getPath().startsWith(dir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores one decoded record for this device and passes 0 for the three middle numeric fields.
     */
    int insert2Database(SSUDPRTMSG rtmsg)
    {


        DataBase.getInstance().pushMsgInsert(mClient.clientCfg.strcid, rtmsg.file_date, 0,0,0, rtmsg.type, rtmsg.date,
                        rtmsg.video_offset, rtmsg.msgtext, rtmsg.imageName, rtmsg.videoName);
 		return 0;
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBack:
			// Returns result code 32768 to the caller before closing.
			setResult(32768);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// netMedia is destroyed on every pause and resumed in onResume, so this pair follows the
		// activity's visibility.
		netMedia.destroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		netMedia.resume();
	}
}
