package www.glinkwin.com.glink.BleDoor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import www.glinkwin.com.glink.common.JCType;

/**
 * The 433 MHz remotes a device has learned. items and cnt always agree; index i of items is
 * slot i on the screens.
 */
public class TX433 {
    public static class Item {
        public int id;
        public String name;

        public Item(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public ArrayList<Item> items = new ArrayList<Item>();
    public int cnt = 0;

    public TX433() {
    }

    public void addItem(int id, String name) {
        items.add(new Item(id, name));
        cnt = items.size();
    }

    public void delItem(int index) {
        if (index < 0 || index >= items.size())
            return;
        items.remove(index);
        cnt = items.size();
    }

    /**
     * Reads the remote table of a notify cmd 2: int32 count, then per remote int32 id
     * (little-endian), one byte name length and the UTF-8 name (the same id and name bytes
     * send433add gives the device). Returns false when the table runs past msgLens.
     */
    public boolean parseSubdeviceNotify(byte[] buf, int msgOffset, int msgLens) {
        items.clear();
        cnt = 0;
        int end = msgOffset + msgLens;
        if (msgLens < 4 || end > buf.length)
            return false;
        int count = JCType.byte2int(buf, msgOffset);
        int pos = msgOffset + 4;
        for (int i = 0; i < count; i++) {
            if (pos + 5 > end)
                return false;
            int id = JCType.byte2int(buf, pos);
            int nameLen = buf[pos + 4] & 0xff;
            pos += 5;
            if (pos + nameLen > end)
                return false;
            addItem(id, new String(buf, pos, nameLen, StandardCharsets.UTF_8));
            pos += nameLen;
        }
        return true;
    }
}
