package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * One notify stream (type 0x60) from a device. The bytes start with the 4-byte stream header;
 * the body holds int32 cmd, int32 msgid and int32 message length (all little-endian), then the
 * message itself at msgOffset. cmd 1 carries the device info text, cmd 2 the 433 remote table.
 */
public class SSUDPClientNotify {
	public static final int HEADER_SIZE = 4 + 12;
	public int cmd;
	public int msgid;
	public int msgOffset;
	public int msgLens;
	public byte[] buffer;

	public SSUDPClientNotify() {
		cmd = 0;
	}

	/**
	 * A notify shorter than its header gives cmd 0. A message length past the end of the bytes is
	 * cut to what is there.
	 */
	public void byte2member(byte[] buf, int len) {
		buffer = buf;
		msgOffset = HEADER_SIZE;
		if (len < HEADER_SIZE) {
			cmd = 0;
			msgLens = 0;
			return;
		}
		cmd = JCType.byte2int(buf, 4);
		msgid = JCType.byte2int(buf, 8);
		msgLens = JCType.byte2int(buf, 12);
		if (msgLens < 0 || msgLens > len - HEADER_SIZE)
			msgLens = len - HEADER_SIZE;
	}
}
