package www.glinkwin.com.glink.common;

/**
 * The SSUDP side's name for the little-endian helpers of www.vscomm.net.common.JCType, plus the
 * unsigned and 64-bit reads the FTP listing needs.
 */
public class JCType extends www.vscomm.net.common.JCType {

    public static int ubyteToInt(byte b) {
        return b & 0xff;
    }

    // A 32-bit value read as unsigned: FF FF FF FF gives 4294967295, not -1.
    public static long byte2uint2long(byte[] b, int off) {
        return byte2int(b, off) & 0xffffffffL;
    }

    // 8 bytes, lowest first.
    public static long byte2long(byte[] b, int off) {
        return byte2uint2long(b, off) | ((long) byte2int(b, off + 4) << 32);
    }
}
