/*
 * Runs the recordings screen on one SSUDPFtp session. onCreate builds the views and a Handler,
 * then loadList starts a directory listing whose callbacks collect file names off the UI thread.
 * Every SSUDPFtp callback only posts one of the MSG_ codes, and messageProcess applies each one to
 * the list or the status line on the main thread. The same mftp carries the listing and each later
 * download, and onDestroy destroys it.
 */
package www.glinkwin.com.glink.SYWMedia;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.vscomm.net.vlink.VLinkParam;

/**
 * The recordings of an SSUDP device (VDevice through VLinkParam): the .avi files in the device's
 * video folder, listed over SSUDPFtp, newest first. A tap downloads the recording into the
 * device's video cache folder and plays it in AviFilePlayer.
 */
public class SYWMediaPlayer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** Where the device keeps its recordings (SYWMediaRecord files). */
    public static final String DEVICE_VIDEO_PATH = "/mnt/sdmmc/usr/camvideo";
    /**
     * Codes for messageProcess. Only the SSUDPFtp callbacks post them.
     */
    private static final int MSG_LIST_DONE = 1;
    private static final int MSG_LIST_ERR = 2;
    private static final int MSG_PROGRESS = 3;
    private static final int MSG_DOWNLOAD_DONE = 4;
    private static final int MSG_DOWNLOAD_ERR = 5;

    protected VDevice vDevice;
    /**
     * Backing list of adapter, changed only in showList on the main thread. Tap positions index it
     * directly.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView tvStatus;
    /**
     * Set in loadList and reused by openRecording for every download.
     */
    private SSUDPFtp mftp;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step dereferences vDevice, so the starting intent must carry the device
        // parameter.
        vDevice = (VDevice) VLinkParam.popParam(getIntent());
        setContentView(R.layout.media_file_list);
        findViewById(R.id.media_title_bar).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.media_back).setOnClickListener(this);
        tvStatus = (TextView) findViewById(R.id.media_status);
        // Called with the device id before any path under it is asked for.
        FilePathManager.initUsrPath(vDevice.device.strcid);

        // Created on the main thread, so its messages are handled there. The SSUDP callbacks reach
        // the views only through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        ListView listView = (ListView) findViewById(R.id.media_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadList();
    }

    /** Fills names with the recordings (their file names) and shows them. */
    protected void loadList() {
        mftp = new SSUDPFtp(vDevice.sclient);
        // Filled on the callback thread and handed over whole with MSG_LIST_DONE. The main thread
        // does not touch it before then.
        final ArrayList<String> listing = new ArrayList<String>();
        // ret only tells whether the listing could start; the entries arrive later through the
        // listener.
        int ret = mftp.lsdir(DEVICE_VIDEO_PATH, new SSUDPFtp.getFileNameListener() {
            @Override
            public void getFileName(int error, SSUDPFtp.FileAttrib fileAttr) {
                // entries arrive one by one on the receive thread; the end of the list is posted
                if (error != 0)
                    handler.sendEmptyMessage(MSG_LIST_ERR);
                else if (fileAttr == null)
                    handler.sendMessage(handler.obtainMessage(MSG_LIST_DONE, listing));
                else if (fileAttr.isdir == 0 && fileAttr.name.toLowerCase().endsWith(".avi"))
                    listing.add(fileAttr.name);
            }
        });
        tvStatus.setText(ret == 0 ? R.string.media_loading : R.string.media_list_failed);
    }

    /** Shows list (file names), newest (largest name) first. */
    protected void showList(ArrayList<String> list) {
        names.clear();
        names.addAll(list);
        // Reverse string order puts newest first only for names of equal length: "200.avi" comes
        // before "100.avi", but "9.avi" also comes before "10.avi".
        Collections.sort(names, Collections.<String>reverseOrder());
        adapter.notifyDataSetChanged();
        tvStatus.setText(names.isEmpty() ? getString(R.string.media_no_recordings) : "");
    }

    private void messageProcess(Message msg) {
        switch (msg.what) {
            case MSG_LIST_DONE:
                // msg.obj is the listing built in loadList.
                showList((ArrayList<String>) msg.obj);
                break;
            case MSG_LIST_ERR:
                tvStatus.setText(R.string.media_list_failed);
                break;
            case MSG_PROGRESS:
                // arg1 is the percent from OnProgressChange, formatted into the status text.
                tvStatus.setText(getString(R.string.media_downloading, msg.arg1));
                break;
            case MSG_DOWNLOAD_DONE:
                tvStatus.setText("");
                // msg.obj is the local path chosen in openRecording.
                play((String) msg.obj);
                break;
            case MSG_DOWNLOAD_ERR:
                tvStatus.setText(R.string.media_download_failed);
                break;
            default:
                break;
        }
    }

    /** Plays the recording called name (one of names). */
    protected void openRecording(String name) {
        // Keeps the device's file name, so tapping the same recording again downloads to the same
        // local path.
        final String local = FilePathManager.getCamVideoCachePath(vDevice.device.strcid) + "/" + name;
        // In the listener, status 1 means done, -1 means failed, and any other value reports
        // progress with percent.
        int ret = mftp.downLoadFile(local, DEVICE_VIDEO_PATH + "/" + name, 0, new SSUDPFtp.OnProgressChangeListener() {
            @Override
            public void OnProgressChange(int status, int percent) {
                if (status == 1)
                    handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_DONE, local));
                else if (status == -1)
                    handler.sendEmptyMessage(MSG_DOWNLOAD_ERR);
                else
                    handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, percent, 0));
            }
        });
        tvStatus.setText(ret == 0 ? getString(R.string.media_downloading, 0) : getString(R.string.media_download_failed));
    }

    /**
     * AviFilePlayer gets the path through the "fileName" extra.
     */
    protected void play(String path) {
        Intent intent = new Intent(this, AviFilePlayer.class);
        intent.putExtra("fileName", path);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // one transfer at a time
        if (mftp != null && mftp.isBusy())
            return;
        // position indexes names in the sorted order the adapter shows.
        openRecording(names.get(position));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_back)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the session used for the listing and the downloads.
        if (mftp != null)
            mftp.destroy();
    }
}
