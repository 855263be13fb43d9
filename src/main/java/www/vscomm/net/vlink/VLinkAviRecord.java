package www.vscomm.net.vlink;

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;

/**
 * A recording file that is opened and closed by name: a SYWMediaRecord file with an empty
 * 512-byte header, written through a buffer of the size given.
 */
public class VLinkAviRecord {
    private final int bufferSize;
    private SYWMediaRecord record;

    public VLinkAviRecord(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /** Closes the file open so far and opens this one; false when it can't be written. */
    public synchronized boolean open(String file) {
        close();
        record = new SYWMediaRecord(file, bufferSize);
        if (record.writeHeader(new byte[512], 0, 512) != 0) {
            record = null;
            return false;
        }
        return true;
    }

    /** False when no file was open. */
    public synchronized boolean close() {
        if (record == null) return false;
        record.Close();
        record = null;
        return true;
    }

    public void destroy() {
        close();
    }
}
