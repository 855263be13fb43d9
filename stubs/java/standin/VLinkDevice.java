package standin;

import android.util.Log;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a VLink camera with a 433 MHz transmitter (cids "D5".."D9", "T..."), as
 * VLinkClient reaches it through {@link VLinkNet}: it reads the app's chunks (tag, mid with the
 * last-chunk flag in bit 15, length, payload; a message may span chunks) and answers in the same
 * layout. On tag 0x90 it takes the JSON requests ConnectUUID, MediaStream (video on 0x0E for the
 * pieces of a key frame, 0x0F for the others: real H.264 made with JCodec from a generated
 * picture, colour bars with a moving white bar; channel 0 is the 640x360 main stream, others the
 * 320x180 sub stream; key frames carry SPS/PPS), MotorCtrl (kept), RFRead/RFAdd/RFSend (it keeps
 * the remote list and the codes it sent over the air) and UartComm (GetSwitch of a LinkCraft
 * relay). Audio on 0x11 ([5][seq int32 LE][ADPCM frame]) is decoded with the codec of
 * {@link Voip} and, while the app asked for audio (AudioEnable 1), sent back encoded again.
 *
 * Tests put devices on line with {@link #add(String, String)}; {@link #stop()} takes one off
 * line (its links drop), {@link #start()} brings it back.
 */
public final class VLinkDevice extends Devices.VLinkHostBase<VLinkDevice.DeviceLink> {
    private static final String TAG = "VLinkDevice";
    static final int PACKET_SIZE = 1024;
    /** The network's delay: a message is handled this long after the app sent it. */
    static final int LATENCY_MS = 20;
    static final int TAG_VIDEO_KEY = 0x0E;
    static final int TAG_VIDEO = 0x0F;
    static final int TAG_AUDIO = 0x11;
    static final int TAG_JSON = 0x90;
    /** Time between pictures: 8 a second. */
    static final int FRAME_MS = 125;

    private static final Map<String, VLinkDevice> devices = new ConcurrentHashMap<>();

    static {
        Devices.add(cid -> {
            VLinkDevice d = devices.get(cid);
            return d != null && d.online ? d : null;
        });
    }

    /** Puts a device with this cid and password on line (replacing one with the same cid). */
    public static VLinkDevice add(String cid, String pwd) {
        VLinkDevice d = new VLinkDevice(cid, pwd);
        VLinkDevice old = devices.put(cid, d);
        if (old != null)
            old.stop();
        return d;
    }

    private JSONArray rfList = new JSONArray();
    private final List<Integer> rfSent = new ArrayList<>();
    private final List<String> motor = new ArrayList<>();
    private String uuid;
    private boolean relay;
    private int switchDelay;
    private String relayStatus = "Off";
    private int videoChannel = -1;
    private int audioEchoed;

    private VLinkDevice(String cid, String pwd) {
        super(cid, pwd);
    }

    // ---- what tests set and read ----

    /** Makes it a LinkCraft relay (UartComm answers DevType "Relay" with this switch delay, ms). */
    public synchronized VLinkDevice relay(int switchDelayMs) {
        relay = true;
        switchDelay = switchDelayMs;
        return this;
    }

    /** Adds a remote to the list the device keeps (as RFAdd would). */
    public synchronized VLinkDevice addRemote(String name, int txcode) {
        try {
            rfList.put(new JSONObject().put("name", name).put("txcode", txcode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Adds a remote as the app's RFAdd saves it, with all its fields (a LinkCraft switch's SwitchDelay). */
    public synchronized VLinkDevice addRemote(JSONObject remote) {
        rfList.put(remote);
        return this;
    }

    /** A copy of the remote list it keeps. */
    public synchronized JSONArray remotes() {
        try {
            return new JSONArray(rfList.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The codes it sent over the air (RFSend), oldest first. */
    public synchronized List<Integer> rfSent() {
        return new ArrayList<>(rfSent);
    }

    /** The motor steps it was asked for, as "RL:0.06" or "UD:-0.1". */
    public synchronized List<String> motorSteps() {
        return new ArrayList<>(motor);
    }

    /** The uuid of the last ConnectUUID. */
    public synchronized String uuid() {
        return uuid;
    }

    /** The channel of the video stream being sent, -1 when none. */
    public synchronized int videoChannel() {
        return videoChannel;
    }

    /** Audio packets sent back. */
    public synchronized int audioEchoed() {
        return audioEchoed;
    }

    @Override
    DeviceLink newLink(Devices.Sink sink) {
        return new DeviceLink(sink);
    }

    /**
     * One link as a VLink host sees it: it joins the chunks of the app's messages and hands each
     * whole message to {@link #message} on the link's own thread, {@link #LATENCY_MS} later; {@link #reply} cuts a message
     * into chunks for the app. Shared by the VLink hosts here ({@link IotDoor} too).
     */
    abstract static class Link implements Devices.VLinkLink {
        final Devices.Sink sink;
        final ScheduledExecutorService worker;
        private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        volatile boolean open = true;

        Link(String name, Devices.Sink sink) {
            this.sink = sink;
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }

        /** One whole message from the app. */
        abstract void message(int tag, byte[] data);

        /** The link ended (either side). */
        void ended() {
        }

        @Override
        public int packetSize() {
            return PACKET_SIZE;
        }

        @Override
        public synchronized int send(byte[] chunk) {
            if (!open)
                return -1;
            if (chunk.length < 5)
                return 0;
            int tag = chunk[0] & 0xff;
            boolean last = (chunk[2] & 0x80) != 0;
            int len = Math.min((chunk[3] & 0xff) | (chunk[4] & 0xff) << 8, chunk.length - 5);
            ByteArrayOutputStream m = partial.computeIfAbsent(tag, t -> new ByteArrayOutputStream());
            if (((chunk[1] & 0xff) | (chunk[2] & 0x7f) << 8) == 0)
                m.reset();
            m.write(chunk, 5, len);
            if (last) {
                byte[] data = m.toByteArray();
                m.reset();
                worker.schedule(() -> {
                    if (open)
                        message(tag, data);
                }, LATENCY_MS, TimeUnit.MILLISECONDS);
            }
            return chunk.length;
        }

        /** Sends one message in chunks: mid 0, 1, 2..., the flag on the last. */
        void reply(int tag, byte[] data) {
            int step = PACKET_SIZE - 5;
            for (int off = 0, mid = 0; off < data.length || mid == 0; off += step, mid++) {
                int len = Math.min(step, data.length - off);
                boolean last = off + len >= data.length;
                byte[] c = new byte[5 + len];
                c[0] = (byte) tag;
                c[1] = (byte) mid;
                c[2] = (byte) ((mid >> 8 & 0x7f) | (last ? 0x80 : 0));
                c[3] = (byte) len;
                c[4] = (byte) (len >> 8);
                System.arraycopy(data, off, c, 5, len);
                if (!open)
                    return;
                sink.data(c);
            }
        }

        void reply(JSONObject json) {
            reply(TAG_JSON, json.toString().getBytes());
        }

        @Override
        public void close() {
            synchronized (this) {
                if (!open)
                    return;
                open = false;
            }
            worker.shutdownNow();
            ended();
        }

        /** The device drops the link. */
        void drop() {
            boolean was = open;
            close();
            if (was)
                sink.closed();
        }
    }

    final class DeviceLink extends Link {
        private Thread video;
        private final long decoder = Voip.create(0), encoder = Voip.create(1);
        private boolean audio;
        private int audioSeq;

        DeviceLink(Devices.Sink sink) {
            super("vlink-device-" + cid, sink);
        }

        @Override
        void message(int tag, byte[] data) {
            if (tag == TAG_AUDIO) {
                echo(data);
                return;
            }
            if (tag != TAG_JSON)
                return;
            try {
                JSONObject req = new JSONObject(new String(data));
                JSONObject res = request(req);
                if (res != null)
                    reply(res);
            } catch (JSONException e) {
                Log.e(TAG, cid + ": bad JSON " + new String(data), e);
            }
        }

        private JSONObject request(JSONObject req) throws JSONException {
            String name = req.optString("REQ");
            JSONObject res = new JSONObject().put("RES", name).put("errorno", 200).put("errorstr", "OK");
            synchronized (VLinkDevice.this) {
                switch (name) {
                    case "ConnectUUID":
                        uuid = req.optString("uuid");
                        return new JSONObject().put("RES", name).put("errorno", 200);
                    case "MediaStream":
                        if (req.has("AudioEnable"))
                            audio = req.getInt("AudioEnable") != 0;
                        if (req.has("VideoEnable"))
                            video(req.getInt("VideoEnable") != 0 ? req.optInt("VideoChannel", 2) : -1);
                        return res;
                    case "MotorCtrl":
                        motor.add(req.getString("Name") + ":" + (float) req.getDouble("Steps"));
                        return res;
                    case "RFRead":
                        return res.put("data", new JSONObject().put("RFList", new JSONArray(rfList.toString())));
                    case "RFAdd":
                        JSONObject d = req.optJSONObject("data");
                        rfList = d == null || d.optJSONArray("RFList") == null ? new JSONArray() : d.getJSONArray("RFList");
                        return res;
                    case "RFSend":
                        int code = req.getInt("txcode");
                        rfSent.add(code);
                        if (relay && req.has("Status"))
                            relayStatus = req.getString("Status");
                        return res;
                    case "UartComm":
                        JSONObject in = req.optJSONObject("Data");
                        if (in == null || !"GetSwitch".equals(in.optString("REQ")))
                            return res.put("errorno", 400).put("errorstr", "unknown UART request");
                        JSONObject out = new JSONObject().put("DevType", relay ? "Relay" : "RF433");
                        if (relay)
                            out.put("SwitchDelay", switchDelay).put("Status", relayStatus);
                        return new JSONObject().put("REQ", "UartComm").put("DataType", "json").put("Data", out);
                    default:
                        return res.put("errorno", 404).put("errorstr", "unknown request");
                }
            }
        }

        /** Starts the stream of a channel (a new one restarts with a key frame), or stops it (-1). */
        private void video(int channel) {
            videoChannel = channel;
            if (video != null)
                video.interrupt();
            video = null;
            if (channel < 0)
                return;
            video = new Thread(() -> stream(channel), "vlink-video-" + cid);
            video.setDaemon(true);
            video.start();
        }

        private void stream(int channel) {
            int w = channel == 0 ? 640 : 320, h = channel == 0 ? 360 : 180;
            H264Encoder enc = H264Encoder.createH264Encoder();
            enc.setKeyInterval(16);
            Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
            ByteBuffer buf = ByteBuffer.allocate(enc.estimateBufferSize(pic));
            for (int n = 0; open && !Thread.currentThread().isInterrupted(); n++) {
                long t = System.currentTimeMillis();
                paint(pic, n);
                buf.clear();
                VideoEncoder.EncodedFrame f = enc.encodeFrame(pic, buf);
                ByteBuffer d = f.getData();
                byte[] frame = new byte[d.remaining()];
                d.get(frame);
                synchronized (VLinkDevice.this) {
                    if (video != Thread.currentThread())
                        return;
                }
                reply(f.isKeyFrame() ? TAG_VIDEO_KEY : TAG_VIDEO, frame);
                try {
                    Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - t)));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void echo(byte[] data) {
            if (data.length < 5 + Voip.FRAME_BYTES || data[0] != 5)
                return;
            short[] pcm = new short[Voip.FRAME_SAMPLES];
            if (Voip.decode(decoder, data, 5, pcm, 0, 0) < 0 || !audio)
                return;
            byte[] out = new byte[5 + Voip.FRAME_BYTES];
            out[0] = 5;
            int seq = audioSeq++;
            for (int i = 0; i < 4; i++)
                out[1 + i] = (byte) (seq >> (8 * i));
            if (Voip.encode(encoder, pcm, 0, out, 5) < 0)
                return;
            synchronized (VLinkDevice.this) {
                audioEchoed++;
            }
            reply(TAG_AUDIO, out);
        }

        @Override
        void ended() {
            synchronized (VLinkDevice.this) {
                links.remove(this);
                if (video != null) {
                    video.interrupt();
                    video = null;
                    videoChannel = -1;
                }
            }
            Voip.close(decoder);
            Voip.close(encoder);
        }
    }

    // Eight colour bars (white, yellow, cyan, green, magenta, red, blue, black) as Y, U, V.
    private static final int[][] BARS = new int[8][];

    static {
        int[][] rgb = {{255, 255, 255}, {255, 255, 0}, {0, 255, 255}, {0, 255, 0},
            {255, 0, 255}, {255, 0, 0}, {0, 0, 255}, {0, 0, 0}};
        for (int i = 0; i < 8; i++) {
            int r = rgb[i][0], g = rgb[i][1], b = rgb[i][2];
            BARS[i] = new int[]{(int) (0.299 * r + 0.587 * g + 0.114 * b),
                (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128), (int) (0.5 * r - 0.419 * g - 0.081 * b + 128)};
        }
    }

    /** Picture n: the colour bars, with a white bar a sixth of the height moving down them. */
    static void paint(Picture pic, int n) {
        int w = pic.getWidth(), h = pic.getHeight();
        int top = (n * 8) % h, bar = h / 6;
        for (int p = 0; p < 3; p++) {
            byte[] d = pic.getPlaneData(p);
            int pw = pic.getPlaneWidth(p), ph = pic.getPlaneHeight(p), s = p == 0 ? 1 : 2;
            for (int y = 0; y < ph; y++) {
                boolean white = ((y * s - top + h) % h) < bar;
                for (int x = 0; x < pw; x++) {
                    int v = white ? BARS[0][p] : BARS[Math.min(7, x * s * 8 / w)][p];
                    d[y * pw + x] = (byte) (v - 128);
                }
            }
        }
    }
}
