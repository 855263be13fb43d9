package www.glinkwin.com.glink.SYWMedia;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * Fetches the video of an alarm from an SSUDP device. The device records into SYWMediaRecord
 * files named after the time the file was begun (file_date, seconds since 1970) in
 * SYWMediaPlayer.DEVICE_VIDEO_PATH; the file is downloaded over SSUDPFtp and the frames from the
 * last key frame at or before the alarm are written to the file asked for. The handler then gets
 * MSG_DOWNLOAD_DONE, or MSG_DOWNLOAD_EXPIRED when the device has no such recording any more.
 */
public class SYWNetMedia {
    public static final int MSG_DOWNLOAD_DONE = 0x08000002;
    public static final int MSG_DOWNLOAD_EXPIRED = 0x08000004;

    public Handler handler;
    private SSUDPClient mClient;
    private SSUDPFtp mftp;

    public SYWNetMedia(SSUDPClient client) {
        mClient = client;
        mftp = new SSUDPFtp(client);
    }

    /** At most frames frames of the recording begun at fileDate, from the alarm at date, into aviPath. */
    public void downloadVideoFrames(int fileDate, final int date, final int frames, final String aviPath) {
        final String whole = FilePathManager.getCamVideoCachePath(mClient.clientCfg.strcid) + "/" + fileDate + ".avi";
        int ret = mftp.downLoadFile(whole, SYWMediaPlayer.DEVICE_VIDEO_PATH + "/" + fileDate + ".avi", 0,
                new SSUDPFtp.OnProgressChangeListener() {
                    @Override
                    public void OnProgressChange(int status, int percent) {
                        // the cut reads the file twice: not on the link's receive thread
                        if (status == 1)
                            new Thread() {
                                public void run() {
                                    report(cut(whole, date * 1000L, frames, aviPath));
                                }
                            }.start();
                        else if (status == -1)
                            report(false);
                    }
                });
        if (ret != 0)
            report(false);
    }

    private void report(boolean done) {
        if (handler != null)
            handler.sendEmptyMessage(done ? MSG_DOWNLOAD_DONE : MSG_DOWNLOAD_EXPIRED);
    }

    // Writes the frames of src from the last key frame at or before time `from` (ms; the first key
    // frame when none is that early) into dst; false when src holds no key frame.
    private boolean cut(String src, long from, int frames, String dst) {
        try {
            int start = -1, i = 0;
            SYWFrameBuffer.Frame f = new SYWFrameBuffer.Frame();
            try (DataInputStream in = open(src)) {
                while (SYWMediaRecord.readFrame(in, f)) {
                    if (f.type == 3 && (start < 0 || f.date <= from))
                        start = i;
                    i++;
                }
            }
            if (start < 0)
                return false;
            SYWMediaRecord out = new SYWMediaRecord(dst);
            out.writeHeader(new byte[512], 0, 512);
            try (DataInputStream in = open(src)) {
                for (i = 0; i < start + frames && SYWMediaRecord.readFrame(in, f); i++) {
                    if (i >= start)
                        out.writeFrame(f.buffer, 0, f.data_lens, f.type, f.date);
                }
            }
            out.Close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            new File(src).delete();
        }
    }

    private static DataInputStream open(String file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        SYWMediaRecord.readHeader(in);
        return in;
    }

    /** Stops a download under way (the screen is left). */
    public void destroy() {
        if (mftp != null)
            mftp.destroy();
        mftp = null;
    }

    /** Ready to download again after destroy(). */
    public void resume() {
        if (mftp == null)
            mftp = new SSUDPFtp(mClient);
    }
}
