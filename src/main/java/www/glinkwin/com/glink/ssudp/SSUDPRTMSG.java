package www.glinkwin.com.glink.ssudp;

import java.nio.charset.StandardCharsets;

import www.glinkwin.com.glink.common.JCType;

/**
 * One alarm record of the device's rtmsg.lst. The file is a run of fixed 256-byte records:
 * int32 file_date, int32 type, int32 date (epoch seconds), int32 video_offset (little-endian),
 * then the NUL-padded UTF-8 texts msgtext (112 bytes), imageName (64) and videoName (64).
 */
public class SSUDPRTMSG {
	public static final int RECORD_SIZE = 256;
	public byte[] buffer = new byte[RECORD_SIZE];
	public int file_date;
	public int type;
	public int date;
	public int video_offset;
	public String msgtext;
	public String imageName;
	public String videoName;

	public void buffer2member() {
		file_date = JCType.byte2int(buffer, 0);
		type = JCType.byte2int(buffer, 4);
		date = JCType.byte2int(buffer, 8);
		video_offset = JCType.byte2int(buffer, 12);
		msgtext = text(16, 112);
		imageName = text(128, 64);
		videoName = text(192, 64);
	}

	/** The text ends at its first NUL or at the end of its field. */
	private String text(int off, int size) {
		int n = 0;
		while (n < size && buffer[off + n] != 0)
			n++;
		return new String(buffer, off, n, StandardCharsets.UTF_8);
	}
}
