package www.glinkwin.com.glink.SYWMedia;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a recording file: the header the caller gives (its length first), then each video frame
 * as type (3 key frame, 4 other), length, time (ms since 1970) and the frame's bytes. The numbers
 * are big-endian (DataOutputStream). readFrame reads such a file back, for the players.
 */
public class SYWMediaRecord {
    private static final String TAG = "SYWMediaRecord";
    private DataOutputStream out;

    public SYWMediaRecord(String file) {
        this(file, 8192);
    }

    public SYWMediaRecord(String file, int bufferSize) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), bufferSize));
        } catch (IOException e) {
            Log.e(TAG, "open " + file + ": " + e);
        }
    }

    /** 0 when written, -1 when the file could not be opened or written. */
    public int writeHeader(byte[] buf, int off, int len) {
        if (out == null) return -1;
        try {
            out.writeInt(len);
            out.write(buf, off, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes a frame received now: the number of bytes written, -1 on error. */
    public int writeFrame(byte[] buf, int off, int len, int type) {
        return writeFrame(buf, off, len, type, System.currentTimeMillis());
    }

    public synchronized int writeFrame(byte[] buf, int off, int len, int type, long time) {
        if (out == null) return -1;
        try {
            out.writeInt(type);
            out.writeInt(len);
            out.writeLong(time);
            out.write(buf, off, len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized void Close() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
        out = null;
    }

    /** Skips the header of a recording file opened at its start. */
    public static void readHeader(DataInputStream in) throws IOException {
        in.skipBytes(in.readInt());
    }

    /** Reads the next frame into f (buffer, data_lens, type, date); false at the end of the file. */
    public static boolean readFrame(DataInputStream in, SYWFrameBuffer.Frame f) throws IOException {
        try {
            f.type = in.readInt();
            f.data_lens = f.size = in.readInt();
            f.date = in.readLong();
        } catch (java.io.EOFException e) {
            return false;
        }
        f.buffer = new byte[f.data_lens];
        in.readFully(f.buffer);
        return true;
    }
}
