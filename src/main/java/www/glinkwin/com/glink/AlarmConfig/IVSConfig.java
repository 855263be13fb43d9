package www.glinkwin.com.glink.AlarmConfig;

import android.graphics.Point;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Header of /mnt/sdmmc/rtmsg/rtmsg.cfg, followed in the file by the AlarmRule records.
 * CFG_SIZE bytes, little-endian: int32 number of region points (4), then the detection region's
 * four corners as int32 x, int32 y pairs (top-left, top-right, bottom-right, bottom-left) in
 * video coordinates 1280 pixels wide.
 */
public class IVSConfig {
    public static final int REGION_POINTS = 4;
    public static final int CFG_SIZE = 4 + REGION_POINTS * 8;

    public ArrayList<Point> ivs_region = new ArrayList<Point>();
    public byte[] buffer = new byte[CFG_SIZE];

    public IVSConfig() {
        // Until the device's file is read, the region is the middle 3/4 of a 1280x960 picture
        ivs_region.add(new Point(160, 120));
        ivs_region.add(new Point(1120, 120));
        ivs_region.add(new Point(1120, 840));
        ivs_region.add(new Point(160, 840));
    }

    public void member2byte() {
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(REGION_POINTS);
        for (int i = 0; i < REGION_POINTS; i++)
            b.putInt(ivs_region.get(i).x).putInt(ivs_region.get(i).y);
    }

    /** The Point objects are kept and set in place, since the area screen holds the list. */
    public void byte2member() {
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        b.getInt();
        for (int i = 0; i < REGION_POINTS; i++)
            ivs_region.get(i).set(b.getInt(), b.getInt());
    }
}
