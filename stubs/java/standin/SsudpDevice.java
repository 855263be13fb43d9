package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Stands in for an SSUDP door camera with a 433 MHz door controller, as SSUDPClient reaches it
 * through {@link SsudpNet}. It checks the device password, reads the app's streams (4-byte
 * header: type, 24-bit little-endian length) and answers them:
 * <ul>
 * <li>0x01 login (uuid): notify 0x60 cmd 1 ("lens=180;version=105", msgid = alarm counter) and
 * cmd 2 (the 433 remotes it keeps: int32 count, then int32 id, name length, UTF-8 name);</li>
 * <li>0x15/0x17 video on/off: H.264 made with JCodec from its own picture (colour bars and a
 * moving bar, {@link #W} x {@link #H}, 10 frames a second), key frames (SPS, PPS, IDR) as 0x0e,
 * others as 0x0f;</li>
 * <li>0x19 sound on/off, 0x1a the app's microphone datagram: echoed back as a UDP datagram on
 * channel 0 while the sound is on;</li>
 * <li>0x1d motor (int32 action, axis), 0x1e reload of the alarm config;</li>
 * <li>0x80 door PDU (AA cmd n payload x): 04 open, 06 close, 10 stop, 12 lock, 82 status, answered
 * on 0x80 with AA 82 06 [pos% AC BATT OP POSCODE 00] x;</li>
 * <li>0x81 433 commands (30 send, 31 add, 32 delete; 43 08 A5 then the id), and the door PDUs of
 * SmartDoorCtrl.mkNewCmd (AA cmd 00 x);</li>
 * <li>an upload to {@link #FIRMWARE}: the device takes the version its image names ("version=N"
 * near its start) and reports it in its notify cmd 1;</li>
 * <li>0x29..0x3c SSUDPFtp: list, file command "rm", download, upload, served by
 * {@link SsudpDeviceFiles} from the device's folder.</li>
 * </ul>
 * Tests make devices with {@link #add}, and read what a device received from {@link #received()}.
 */
public final class SsudpDevice implements Devices.SsudpHost {
    public static final int W = 320, H = 240;
    /** RGB of the eight vertical bars of the picture, left to right. */
    public static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
    /** The device's info text (notify cmd 1). */
    private static final byte[] INFO = "lens=180;version=105".getBytes(StandardCharsets.UTF_8);
    public static final String FIRMWARE = "/mnt/sdmmc/update/firmware.bin";
    private static final int FRAME_MS = 100;
    private static final int KEY_INTERVAL = 10;
    /** Stream bytes the device lets wait for the app before it skips video frames. */
    private static final int MAX_PENDING = 512 * 1024;

    private static final Map<String, SsudpDevice> devices = new ConcurrentHashMap<>();

    static {
        Devices.add(cid -> {
            SsudpDevice d = devices.get(cid);
            return d != null && d.online ? d : null;
        });
    }

    /** A new device on line, with a fresh folder (a recording, the alarm config, an empty alarm list). */
    public static SsudpDevice add(String cid, String pwd) {
        SsudpDevice d = new SsudpDevice(cid, pwd);
        SsudpDevice old = devices.put(cid, d);
        if (old != null)
            old.setOnline(false);
        return d;
    }

    public static SsudpDevice get(String cid) {
        return devices.get(cid);
    }

    public final String cid;
    public final SsudpDeviceFiles files;
    private final String pwd;
    private volatile boolean online = true;
    private final List<Link> links = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final Map<Integer, String> remotes = new LinkedHashMap<>();
    private int msgid;
    private byte doorPos = 0, doorOp = 0x66;
    private int statusAsked;
    private volatile byte[] info = INFO;

    private SsudpDevice(String cid, String pwd) {
        this.cid = cid;
        this.pwd = pwd;
        files = new SsudpDeviceFiles(this);
    }

    @Override
    public boolean checkPassword(String p) {
        return pwd.equals(p);
    }

    @Override
    public synchronized Devices.SsudpLink connect() {
        if (!online)
            return null;
        Link l = new Link();
        links.add(l);
        return l;
    }

    /** Off line: the links drop and the device answers no more; on line again: it can be linked. */
    public void setOnline(boolean on) {
        online = on;
        if (!on)
            for (Link l : links())
                l.close();
    }

    /** What the device received, one line each: "433cmd <id> <code> <remote name>", "motor <action> <axis>", "door <cmd>", ... */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    void log(String s) {
        synchronized (received) {
            received.add(s);
        }
    }

    /** Gives the device a 433 remote, as one added before. */
    public synchronized SsudpDevice addRemote(int id, String name) {
        remotes.put(id, name);
        return this;
    }

    /** A firmware image was uploaded: the device runs the version it names and says so. */
    void firmware(byte[] image) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("version=(\\d+)")
                .matcher(new String(image, 0, Math.min(64, image.length), StandardCharsets.ISO_8859_1));
        if (!m.find())
            return;
        info = ("lens=180;version=" + m.group(1)).getBytes(StandardCharsets.UTF_8);
        log("firmware " + m.group(1));
        for (Link l : links())
            l.notify(1, info);
    }

    /** The 433 remotes the device keeps: id, name. */
    public synchronized Map<Integer, String> remotes() {
        return new LinkedHashMap<>(remotes);
    }

    /** A new alarm: a snapshot and a recording of its picture, a record in rtmsg.lst; the app is told the new counter. */
    public void alarm(String text) {
        int id;
        synchronized (this) {
            id = ++msgid;
        }
        files.alarm(text, id * 7);
        for (Link l : links())
            l.notify(1, info);
    }

    synchronized int msgid() {
        return msgid;
    }

    private synchronized List<Link> links() {
        return new ArrayList<>(links);
    }

    /** Colour of frame n at x, y: the bars, and a grey bar moving along the bottom sixth. */
    static int rgb(int n, int x, int y) {
        if (y < H * 5 / 6)
            return BARS[x * 8 / W];
        return Math.abs(x - n * 8 % W) < 16 ? 0x808080 : 0x202020;
    }

    static Picture picture(int n) {
        Picture p = Picture.create(W, H, ColorSpace.YUV420J);
        byte[][] d = p.getData();
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int c = rgb(n, x, y), r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                d[0][y * W + x] = (byte) (clip(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = y / 2 * (W / 2) + x / 2;
                    d[1][i] = (byte) (clip(-0.1687 * r - 0.3313 * g + 0.5 * b + 128) - 128);
                    d[2][i] = (byte) (clip(0.5 * r - 0.4187 * g - 0.0813 * b + 128) - 128);
                }
            }
        return p;
    }

    private static int clip(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** An H.264 encoder as the device's video uses it; encode() gives a frame's bytes, key frames with SPS and PPS. */
    static final class Encoder {
        private final H264Encoder enc = H264Encoder.createH264Encoder();
        boolean key;

        Encoder() {
            enc.setKeyInterval(KEY_INTERVAL);
        }

        byte[] encode(Picture p) {
            VideoEncoder.EncodedFrame f = enc.encodeFrame(p, ByteBuffer.allocate(enc.estimateBufferSize(p)));
            key = f.isKeyFrame();
            ByteBuffer b = f.getData();
            byte[] out = new byte[b.remaining()];
            b.get(out);
            return out;
        }
    }

    /** Carries out a door operation; null for the status request, else the line for received(). */
    private synchronized String door(byte cmd) {
        switch (cmd) {
            case 0x04: doorPos = 100; doorOp = 0x66; break;
            case 0x06: doorPos = 0; doorOp = 0x66; break;
            case 0x10: doorOp = 0x66; break;
            case 0x12: doorOp = 0x4b; break;
            case (byte) 0x82: statusAsked++; break;
            default: break;
        }
        return cmd == (byte) 0x82 ? null : String.format("door %02x", cmd & 0xff);
    }

    /** How often the door status was asked for. */
    public synchronized int statusAsked() {
        return statusAsked;
    }

    /** AA 82 06 [pos% AC BATT OP POSCODE 00] x: AC and battery fine (0x11). */
    private synchronized byte[] doorStatus() {
        byte[] pdu = {(byte) 0xaa, (byte) 0x82, 6, doorPos, 0x11, 0x11, doorOp, doorPos, 0, 0};
        for (int i = 1; i < 9; i++)
            pdu[9] ^= pdu[i];
        return pdu;
    }

    /** The 433 command (0x81 body: op 43 08 A5 then the id, and the name of an add). */
    private void tx433(byte[] b) {
        if (b.length < 7 || b[1] != 0x43 || b[2] != 0x08 || b[3] != (byte) 0xa5)
            return;
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            switch (b[0]) {
                case 0x30: {
                    // 20 id bits travel: bytes 0 and 1, and the high nibble of byte 2 beside the code
                    int id = (b[4] & 0xff) | (b[5] & 0xff) << 8 | (b[6] & 0xf0) << 16;
                    String name = null;
                    for (Map.Entry<Integer, String> e : remotes.entrySet())
                        if ((e.getKey() & 0xf0ffff) == id)
                            name = e.getValue();
                    log(String.format("433cmd %06x %d %s", id, b[6] & 0x0f, name));
                    break;
                }
                case 0x31:
                    if (b.length >= 8) {
                        String name = new String(b, 8, b.length - 8, StandardCharsets.UTF_8);
                        remotes.put(bb.getInt(4), name);
                        log(String.format("433add %06x %s", bb.getInt(4), name));
                    }
                    break;
                case 0x32:
                    if (b.length >= 8) {
                        remotes.remove(bb.getInt(4));
                        log(String.format("433del %06x", bb.getInt(4)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private synchronized byte[] remoteTable() {
        ByteBuffer b = ByteBuffer.allocate(4 + remotes.size() * (5 + 255)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(remotes.size());
        for (Map.Entry<Integer, String> e : remotes.entrySet()) {
            byte[] name = e.getValue().getBytes(StandardCharsets.UTF_8);
            b.putInt(e.getKey()).put((byte) name.length).put(name);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** One link to the app: its stream each way, the device's datagrams, a worker that answers. */
    final class Link implements Devices.SsudpLink {
        private final ArrayDeque<byte[]> out = new ArrayDeque<>();
        private final ArrayDeque<byte[]> datagrams = new ArrayDeque<>();
        private final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
        private byte[] head;
        private int headOff, pending;
        private byte[] partial = new byte[0];
        private volatile boolean closed, sound;
        /** The thread sending video; none while video is off. */
        private volatile Thread video;
        final SsudpDeviceFiles.Session ftp = files.new Session(this);

        Link() {
            new Thread("ssudp-device-" + cid) {
                @Override
                public void run() {
                    try {
                        while (!closed) {
                            byte[] r = requests.poll(100, TimeUnit.MILLISECONDS);
                            if (r != null)
                                handle(r[0], Arrays.copyOfRange(r, 4, r.length));
                        }
                    } catch (InterruptedException | IOException e) {
                        close();
                    }
                }
            }.start();
        }

        @Override
        public int send(byte[] data) {
            if (closed)
                return -1;
            synchronized (requests) {
                byte[] b = Arrays.copyOf(partial, partial.length + data.length);
                System.arraycopy(data, 0, b, partial.length, data.length);
                int pos = 0;
                while (b.length - pos >= 4) {
                    int len = (b[pos + 1] & 0xff) | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff) << 16;
                    if (b.length - pos < 4 + len)
                        break;
                    requests.add(Arrays.copyOfRange(b, pos, pos + 4 + len));
                    pos += 4 + len;
                }
                partial = Arrays.copyOfRange(b, pos, b.length);
            }
            return data.length;
        }

        private void handle(byte type, byte[] body) throws IOException {
            switch (type) {
                case 0x01:
                    notify(1, info);
                    notify(2, remoteTable());
                    break;
                case 0x15:
                    if (video == null)
                        startVideo();
                    break;
                case 0x17:
                    video = null;
                    break;
                case 0x19:
                    sound = body.length > 0 && body[0] != 0;
                    log("sound " + (sound ? 1 : 0));
                    break;
                case 0x1a:
                    if (sound)
                        datagram(body);
                    break;
                case 0x1d: {
                    ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    log("motor " + b.getInt(0) + " " + body[4]);
                    break;
                }
                case 0x1e:
                    log("reload");
                    break;
                case (byte) 0x80:
                    if (body.length >= 4 && body[0] == (byte) 0xaa) {
                        String op = door(body[1]);
                        if (op == null)
                            stream(0x80, doorStatus());
                        else
                            log(op);
                    }
                    break;
                case (byte) 0x81:
                    if (body.length >= 4 && body[0] == (byte) 0xaa)
                        log(String.format("ext %02x", body[1] & 0xff));
                    tx433(body);
                    break;
                default:
                    ftp.handle(type & 0xff, body);
                    break;
            }
        }

        /** A notify (stream 0x60): cmd, msgid, message length, message. */
        void notify(int cmd, byte[] msg) {
            ByteBuffer b = ByteBuffer.allocate(12 + msg.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(cmd).putInt(msgid()).putInt(msg.length).put(msg);
            stream(0x60, b.array());
        }

        private void startVideo() {
            video = new Thread("ssudp-device-video-" + cid) {
                @Override
                public void run() {
                    Encoder enc = new Encoder();
                    for (int n = 0; video == this && !closed; n++) {
                        long t = System.currentTimeMillis();
                        if (pending() < MAX_PENDING) {
                            byte[] f = enc.encode(picture(n));
                            stream(enc.key ? 0x0e : 0x0f, f);
                        }
                        SsudpNet.sleep((int) Math.max(1, FRAME_MS - (System.currentTimeMillis() - t)));
                    }
                }
            };
            video.start();
        }

        private synchronized int pending() {
            return pending;
        }

        /** Hands the app one stream: the header, then the body. */
        synchronized void stream(int type, byte[] body) {
            if (closed)
                return;
            byte[] s = new byte[4 + body.length];
            s[0] = (byte) type;
            s[1] = (byte) body.length;
            s[2] = (byte) (body.length >> 8);
            s[3] = (byte) (body.length >> 16);
            System.arraycopy(body, 0, s, 4, body.length);
            out.add(s);
            pending += s.length;
            notifyAll();
        }

        private synchronized void datagram(byte[] d) {
            datagrams.add(d);
            notifyAll();
        }

        @Override
        public synchronized int recv(byte[] buf, int off, int len, int waitMs) {
            long end = System.currentTimeMillis() + waitMs;
            while (out.isEmpty() && head == null && !closed && System.currentTimeMillis() < end)
                waitFor(end);
            if (closed)
                return -1;
            int n = 0;
            while (n < len) {
                if (head == null) {
                    head = out.poll();
                    headOff = 0;
                    if (head == null)
                        break;
                }
                int c = Math.min(len - n, head.length - headOff);
                System.arraycopy(head, headOff, buf, off + n, c);
                n += c;
                headOff += c;
                pending -= c;
                if (headOff == head.length)
                    head = null;
            }
            return n;
        }

        @Override
        public synchronized int recvDatagram(byte[] buf, int len, int waitMs) {
            long end = System.currentTimeMillis() + waitMs;
            while (datagrams.isEmpty() && !closed && System.currentTimeMillis() < end)
                waitFor(end);
            byte[] d = datagrams.poll();
            if (d == null)
                return 0;
            int n = Math.min(len, Math.min(buf.length, d.length));
            System.arraycopy(d, 0, buf, 0, n);
            return n;
        }

        private void waitFor(long end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
            synchronized (this) {
                closed = true;
                video = null;
                notifyAll();
            }
            synchronized (SsudpDevice.this) {
                links.remove(this);
            }
        }
    }
}
