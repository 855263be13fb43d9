/*
 * Browses the files on an SSUDP device's card through SSUDPFtp, starting at ROOT. Listings and
 * downloads run asynchronously: their listener callbacks post messages to handler, and
 * messageProcess updates the views and the paired files and names lists on the UI thread.
 * listingPath holds the folder being requested and becomes currentPath only once its listing
 * completes, so a failed listing leaves the shown folder as it was. A finished download is opened:
 * pictures in the overlay ImageView, .avi recordings in AviFilePlayer.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.vscomm.net.vlink.VLinkParam;

/**
 * The files on the device's card (VDevice through VLinkParam) over SSUDPFtp: a folder is listed,
 * a tap opens a sub-folder or downloads the file into the device's document folder; a picture is
 * then shown and a recording played.
 */
public class Cloud_disk extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String ROOT = "/mnt/sdmmc";
    private final int MSG_LIST_DONE = 1;
    private final int MSG_LIST_ERR = 2;
    private final int MSG_PROGRESS = 3;
    private final int MSG_DOWNLOAD_DONE = 4;
    private final int MSG_DOWNLOAD_ERR = 5;

    private SSUDPClient mClient;
    private SSUDPFtp mftp;
    private Handler handler;
    /**
     * currentPath is the folder shown; listingPath is the one last asked for, which may still be
     * loading.
     */
    private String currentPath = ROOT;
    private String listingPath = ROOT;
    private String localPath;
    private String downloadFile;

    /**
     * files and names stay in step, so a list position indexes both; a null in files stands for
     * the ".." row.
     */
    private final ArrayList<SSUDPFtp.FileAttrib> files = new ArrayList<SSUDPFtp.FileAttrib>();
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView tv_path, tv_status;
    private ImageView picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VDevice vDevice = (VDevice) VLinkParam.popParam(getIntent());
        // Only SSUDP devices have the file service
        if (vDevice.sclient == null) {
            Toast.makeText(this, getString(R.string.scr_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_cloud_disk);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.back).setOnClickListener(this);
        tv_path = (TextView) findViewById(R.id.cloud_disk_path);
        tv_status = (TextView) findViewById(R.id.cloud_disk_status);
        picture = (ImageView) findViewById(R.id.cloud_disk_picture);
        picture.setOnClickListener(this);

        mClient = vDevice.sclient;
        // The device's folders are made first, so the document folder that downloads are written
        // to exists.
        FilePathManager.initUsrPath(mClient.clientCfg.strcid);
        localPath = FilePathManager.getInstance().getDocumentPath(mClient.clientCfg.strcid);
        mftp = new SSUDPFtp(mClient);

        // Made on the UI thread in onCreate, so messages sent from the listener callbacks are
        // handled on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        ListView listView = (ListView) findViewById(R.id.cloud_disk_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listDir(ROOT);
    }

    /** Entries arrive one by one on the receive thread; the end of the list is posted. */
    private void listDir(String path) {
        // Each request fills its own list and hands it whole with MSG_LIST_DONE, so the adapter's
        // lists are only changed on the UI thread.
        final ArrayList<SSUDPFtp.FileAttrib> listing = new ArrayList<SSUDPFtp.FileAttrib>();
        listingPath = path;
        int ret = mftp.lsdir(path, new SSUDPFtp.getFileNameListener() {
            @Override
            public void getFileName(int error, SSUDPFtp.FileAttrib fileAttr) {
                if (error != 0) {
                    handler.sendEmptyMessage(MSG_LIST_ERR);
                } else if (fileAttr != null) {
                    listing.add(fileAttr);
                } else {
                    // With no error, a null entry marks the end of the listing.
                    handler.sendMessage(handler.obtainMessage(MSG_LIST_DONE, listing));
                }
            }
        });
        // ret tells only whether the request started; the listing itself ends in MSG_LIST_DONE or
        // MSG_LIST_ERR.
        tv_status.setText(getString(ret == 0 ? R.string.scr_loading : R.string.scr_list_failed));
    }

    private void messageProcess(Message msg) {
        switch (msg.what) {
            case MSG_LIST_DONE:
                // Only a completed listing moves the shown folder.
                currentPath = listingPath;
                tv_path.setText(currentPath);
                tv_status.setText("");
                files.clear();
                names.clear();
                // Below ROOT a ".." row comes first, with a null entry that onItemClick takes as
                // the way up.
                if (!currentPath.equals(ROOT)) {
                    files.add(null);
                    names.add("..");
                }
                for (SSUDPFtp.FileAttrib f : (ArrayList<SSUDPFtp.FileAttrib>) msg.obj) {
                    // The device's own "." and ".." entries are dropped, so at most one ".." row
                    // is shown.
                    if (f.name.equals(".") || f.name.equals(".."))
                        continue;
                    files.add(f);
                    // Folders get a trailing "/", files their size, e.g. a 1024-byte "a.jpg" shows
                    // as "a.jpg  (1024)".
                    names.add(f.isdir != 0 ? f.name + "/" : f.name + "  (" + f.fsize + ")");
                }
                adapter.notifyDataSetChanged();
                break;
            case MSG_LIST_ERR:
                tv_status.setText(getString(R.string.scr_list_failed));
                break;
            case MSG_PROGRESS:
                tv_status.setText(msg.arg1 + "%");
                break;
            case MSG_DOWNLOAD_DONE:
                tv_status.setText(downloadFile);
                openFile(downloadFile);
                break;
            case MSG_DOWNLOAD_ERR:
                tv_status.setText(getString(R.string.scr_download_failed));
                break;
            default:
                break;
        }
    }

    private void download(SSUDPFtp.FileAttrib f) {
        // Only the last part of the name is used, so the file stays in the local folder
        downloadFile = localPath + "/" + new File(f.name).getName();
        // The remote path joins the shown folder and the entry name, e.g.
        // "/mnt/sdmmc/video/a.avi".
        int ret = mftp.downLoadFile(downloadFile, currentPath + "/" + f.name, f.fsize,
                new SSUDPFtp.OnProgressChangeListener() {
                    @Override
                    public void OnProgressChange(int status, int percent) {
                        // Status 1 means done and -1 failed; any other status is progress, passed
                        // as arg1 for MSG_PROGRESS.
                        if (status == 1)
                            handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                        else if (status == -1)
                            handler.sendEmptyMessage(MSG_DOWNLOAD_ERR);
                        else
                            handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, percent, 0));
                    }
                });
        tv_status.setText(getString(ret == 0 ? R.string.scr_downloading : R.string.scr_download_failed));
    }

    private void openFile(String path) {
        String lower = path.toLowerCase();
        // The extension is checked on the lower-cased path, so "A.JPG" counts as a picture; other
        // files are only saved, with their path left in the status line.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".bmp")) {
            picture.setImageBitmap(BitmapFactory.decodeFile(path));
            picture.setVisibility(View.VISIBLE);
        } else if (lower.endsWith(".avi")) {
            Intent intent = new Intent(this, AviFilePlayer.class);
            intent.putExtra("fileName", path);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One transfer at a time
        if (mftp.isBusy())
            return;
        SSUDPFtp.FileAttrib f = files.get(position);
        if (f == null) {
            // The parent is the path cut at its last "/", e.g. "/mnt/sdmmc/video" gives
            // "/mnt/sdmmc"; the ".." row exists only below ROOT, so this never climbs above it.
            listDir(currentPath.substring(0, currentPath.lastIndexOf('/')));
        } else if (f.isdir != 0) {
            listDir(currentPath + "/" + f.name);
        } else {
            download(f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // A tap on the shown picture hides it again.
            case R.id.cloud_disk_picture:
                picture.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mftp stays null when onCreate finished early for a device without sclient.
        if (mftp != null)
            mftp.destroy();
    }
}
