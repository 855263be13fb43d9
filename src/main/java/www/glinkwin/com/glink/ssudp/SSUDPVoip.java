package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * Two-way 8 kHz audio with an SSUDP device, coded as G.711 mu-law. The device sends its sound as
 * datagrams on UDP channel 0; the microphone goes to the device as stream type 0x1A whose body is
 * laid out like those datagrams: channel 0, codec 1 (mu-law), int32 token id, int32 sequence,
 * int16 payload length (little-endian), one reserved byte, then the payload from byte 13.
 * Stream type 0x19 with a 1-byte body (1 on, 0 off) asks the device to send or stop its sound.
 */
public class SSUDPVoip {
	public static final byte TYPE_AUDIO_ENABLE = 0x19;
	public static final byte TYPE_AUDIO_DATA = 0x1a;
	public static final byte CODEC_ULAW = 1;
	public static final int HEADER_SIZE = 13;
	/** 20 ms at 8 kHz: the most samples one packet carries. */
	public static final int FRAME_SAMPLES = 160;
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;
	private static int tokenid = 0;

	private SSUDPClient mClient;
	private int seq;
	private byte[] pkt = new byte[HEADER_SIZE + FRAME_SAMPLES];

	public SSUDPVoip(SSUDPClient client) {
		mClient = client;
		seq = 0;
	}

	/** A new talk spurt: a new token id and sequence 0, so the device starts its playback afresh. */
	public void syncVoipTokenid() {
		synchronized (this) {
			tokenid++;
			seq = 0;
		}
	}

	public void setRemoteAudioEnable(boolean enable) {
		mClient.sendPacket(TYPE_AUDIO_ENABLE, new byte[]{(byte) (enable ? 1 : 0)}, 1);
	}

	/** Encodes len microphone samples and sends them in packets of at most FRAME_SAMPLES. */
	public int sendAudio(short[] pcm, int len) {
		int ret = 0;
		synchronized (this) {
			for (int pos = 0; pos < len && ret != -1; pos += FRAME_SAMPLES) {
				int n = Math.min(FRAME_SAMPLES, len - pos);
				pkt[0] = 0;
				pkt[1] = CODEC_ULAW;
				JCType.int2byte(tokenid, pkt, 2);
				JCType.int2byte(seq++, pkt, 6);
				pkt[10] = (byte) n;
				pkt[11] = (byte) (n >> 8);
				pkt[12] = 0;
				for (int i = 0; i < n; i++)
					pkt[HEADER_SIZE + i] = linear2ulaw(pcm[pos + i]);
				ret = mClient.sendPacket(TYPE_AUDIO_DATA, pkt, HEADER_SIZE + n);
			}
		}
		return ret;
	}

	/** Payload samples of a received datagram, at most what pcm holds; 0 when it is not audio. */
	private int samples(byte[] in, int len, int room) {
		if (len <= HEADER_SIZE || in[1] != CODEC_ULAW)
			return 0;
		int n = (in[10] & 0xff) | (in[11] & 0xff) << 8;
		return Math.min(Math.min(n, len - HEADER_SIZE), room);
	}

	/** Decodes a datagram into pcm; returns the number of samples. */
	public int Decoder(byte[] in, int len, short[] pcm) {
		int n = samples(in, len, pcm.length);
		for (int i = 0; i < n; i++)
			pcm[i] = ulaw2linear(in[HEADER_SIZE + i]);
		return n;
	}

	/** Decodes a datagram into 16-bit little-endian pcm bytes; returns the number of bytes. */
	public int Decoder(byte[] in, int len, byte[] pcm) {
		int n = samples(in, len, pcm.length / 2);
		for (int i = 0; i < n; i++) {
			short s = ulaw2linear(in[HEADER_SIZE + i]);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return n * 2;
	}

	public static byte linear2ulaw(short sample) {
		int pcm = sample;
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > CLIP)
			pcm = CLIP;
		pcm += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	public static short ulaw2linear(byte ulaw) {
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		int sample = (((u & 0x0f) << 3) + BIAS) << exponent;
		sample -= BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
