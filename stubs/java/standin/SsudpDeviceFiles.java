package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;

/**
 * The SD card of an {@link SsudpDevice}: a folder per device under the system property
 * "standin.dir" (default target/standin), the device's "/" being the folder. A new device holds a
 * recording of its picture (/mnt/sdmmc/usr/camvideo/&lt;file_date&gt;.avi, SYWMediaRecord's format:
 * key frames type 3, P frames type 4, times in ms), the alarm config /mnt/sdmmc/rtmsg/rtmsg.cfg
 * (the IVSConfig header: int32 4 and the corners of the middle 3/4 of a 1280x960 picture, no
 * rules) and an empty alarm list /mnt/sdmmc/rtmsg/rtmsg.lst; each alarm adds a recording, a
 * snapshot /mnt/sdmmc/usr/camphoto/&lt;date&gt;.jpg and a 256-byte record to the list.
 *
 * {@link Session} serves SSUDPFtp on one link. Requests and replies are streams whose body is a
 * flag byte, an int32 token and data: 0x29 list (body: path), answered by one 0x2a per entry
 * (int32 fid, int32 isdir, uint32 ctime, int64 size, name) and 0x2d, or 0x2b for no such folder;
 * 0x2e file command ("rm path"); 0x30 download (path), answered on 0x31 by status 4 (int64 size at
 * data 4), status 2 chunks, status 1 at the end, or 0x41 for no such file; 0x39 upload (path),
 * answered on 0x38 by status 3 (go), then 0x3a chunks and 0x3b end, answered by status 1.
 */
public final class SsudpDeviceFiles {
    public static final String VIDEO = "/mnt/sdmmc/usr/camvideo";
    public static final String PHOTO = "/mnt/sdmmc/usr/camphoto";
    public static final String RTMSG_CFG = "/mnt/sdmmc/rtmsg/rtmsg.cfg";
    public static final String RTMSG_LST = "/mnt/sdmmc/rtmsg/rtmsg.lst";
    private static final int CHUNK = 4096;

    public final File root;
    private final SsudpDevice dev;
    private long lastDate;

    SsudpDeviceFiles(SsudpDevice dev) {
        this.dev = dev;
        root = new File(System.getProperty("standin.dir", "target/standin"), "ssudp-devices/" + dev.cid);
        delete(root);
        file(PHOTO).mkdirs();
        file(VIDEO).mkdirs();
        file("/mnt/sdmmc/sound").mkdirs();
        ByteBuffer cfg = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        cfg.putInt(4).putInt(160).putInt(120).putInt(1120).putInt(120).putInt(1120).putInt(840).putInt(160).putInt(840);
        write(RTMSG_CFG, cfg.array(), false);
        write(RTMSG_LST, new byte[0], false);
        record(nextDate() - 60);
    }

    /** The file of a path on the device. */
    public File file(String path) {
        return new File(root, path);
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null)
            for (File c : list)
                delete(c);
        f.delete();
    }

    private void write(String path, byte[] data, boolean append) {
        file(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file(path), append)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized long nextDate() {
        lastDate = Math.max(System.currentTimeMillis() / 1000, lastDate + 1);
        return lastDate;
    }

    /** One second of the device's video, recorded from date (s); returns the file's name. */
    private String record(long date) {
        String name = date + ".avi";
        SYWMediaRecord r = new SYWMediaRecord(file(VIDEO + "/" + name).getPath());
        r.writeHeader(new byte[512], 0, 512);
        SsudpDevice.Encoder enc = new SsudpDevice.Encoder();
        for (int i = 0; i < 10; i++) {
            byte[] f = enc.encode(SsudpDevice.picture(i));
            r.writeFrame(f, 0, f.length, enc.key ? 3 : 4, date * 1000 + i * 100);
        }
        r.Close();
        return name;
    }

    void alarm(String text, int frame) {
        long date = nextDate();
        String video = record(date);
        String image = date + ".jpg";
        BufferedImage img = new BufferedImage(SsudpDevice.W, SsudpDevice.H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SsudpDevice.H; y++)
            for (int x = 0; x < SsudpDevice.W; x++)
                img.setRGB(x, y, SsudpDevice.rgb(frame, x, y));
        try {
            ImageIO.write(img, "jpg", file(PHOTO + "/" + image));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // file_date, type, date, video_offset, msgtext (112), imageName (64), videoName (64)
        ByteBuffer rec = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        rec.putInt((int) date).putInt(0).putInt((int) date).putInt(0);
        rec.put(16, text.getBytes(StandardCharsets.UTF_8)).put(128, image.getBytes()).put(192, video.getBytes());
        write(RTMSG_LST, rec.array(), true);
    }

    /** SSUDPFtp on one link: replies go back on it. */
    final class Session {
        private final SsudpDevice.Link link;
        private ByteArrayOutputStream upload;
        private String uploadPath;
        private int uploadToken;

        Session(SsudpDevice.Link link) {
            this.link = link;
        }

        private void reply(int type, int status, int token, byte[] data) {
            ByteBuffer b = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) status).putInt(token).put(data);
            link.stream(type, b.array());
        }

        private String text(byte[] b, int off) {
            int n = off;
            while (n < b.length && b[n] != 0)
                n++;
            return new String(b, off, n - off, StandardCharsets.UTF_8);
        }

        void handle(int type, byte[] body) throws IOException {
            int token = body.length >= 5 ? ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(1) : 0;
            switch (type) {
                case 0x29: {
                    File[] list = file(text(body, 0)).listFiles();
                    if (list == null) {
                        link.stream(0x2b, new byte[0]);
                        break;
                    }
                    for (int i = 0; i < list.length; i++) {
                        byte[] name = list[i].getName().getBytes(StandardCharsets.UTF_8);
                        ByteBuffer e = ByteBuffer.allocate(21 + name.length).order(ByteOrder.LITTLE_ENDIAN);
                        e.putInt(i).putInt(list[i].isDirectory() ? 1 : 0).putInt((int) (list[i].lastModified() / 1000))
                                .putLong(list[i].length()).put(name);
                        link.stream(0x2a, e.array());
                    }
                    link.stream(0x2d, new byte[0]);
                    break;
                }
                case 0x2e: {
                    String cmd = text(body, 0);
                    dev.log(cmd);
                    if (cmd.startsWith("rm "))
                        file(cmd.substring(3).trim()).delete();
                    break;
                }
                case 0x30: {
                    File f = file(text(body, 5));
                    if (!f.isFile()) {
                        reply(0x31, 0x41, token, new byte[0]);
                        break;
                    }
                    byte[] data = Files.readAllBytes(f.toPath());
                    reply(0x31, 4, token, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(4, data.length).array());
                    for (int off = 0; off < data.length; off += CHUNK)
                        reply(0x31, 2, token, Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK)));
                    reply(0x31, 1, token, new byte[0]);
                    break;
                }
                case 0x39:
                    uploadPath = text(body, 5);
                    uploadToken = token;
                    upload = new ByteArrayOutputStream();
                    reply(0x38, 3, token, new byte[0]);
                    break;
                case 0x3a:
                    if (upload != null && token == uploadToken)
                        upload.write(body, 5, body.length - 5);
                    break;
                case 0x3b:
                    if (upload != null && token == uploadToken) {
                        byte[] data = upload.toByteArray();
                        write(uploadPath, data, false);
                        dev.log("upload " + uploadPath);
                        upload = null;
                        reply(0x38, 1, token, new byte[0]);
                        if (uploadPath.equals(SsudpDevice.FIRMWARE))
                            dev.firmware(data);
                    }
                    break;
                case 0x3c:
                    upload = null;
                    break;
                default:
                    break;
            }
        }
    }
}
