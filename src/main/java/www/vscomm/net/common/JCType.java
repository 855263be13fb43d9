package www.vscomm.net.common;

/**
 * Little-endian conversions between Java numbers and the bytes of the device protocols: the
 * lowest byte first. For example int2byte(0x0210, b, 0) writes 10 02 00 00.
 */
public class JCType {

    public static void short2byte(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static void int2byte(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static int byte2int(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }
}
