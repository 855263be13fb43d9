/*
 * Checks the bytes SSUDPClient writes to and reads from a device link. A Devices.Finder registered
 * for one generated id accepts every password and serves a link held in memory. What the client
 * sends collects in sent, and what the test queues in toApp reaches the client at most 3 bytes per
 * recv, so frames must be rebuilt across reads. link() builds the client, waits for its 20-byte
 * opening message and clears sent, so each test sees only its own traffic. unlink() stops the
 * client and removes the finder.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Devices;
import www.VlinkApp.VDevice;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static www.glinkwin.com.glink.AppTestHelper.waitFor;

/** The bytes between SSUDPClient and an SSUDP device: commands out, framed streams and notifies in. */
@RunWith(RobolectricTestRunner.class)
public class SSUDPClientTest {
    /**
     * "D3" followed by 14 clock digits, so the finder answers only this test's device.
     */
    private final String cid = String.format("D3%014d", System.nanoTime() % 100000000000000L);
    /** The device end of the link: keeps what the app sends, hands the app what the test puts, 3 bytes a read. */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Each array is one message the test queued. rest holds the unread tail of the message
     * currently being delivered.
     */
    private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private byte[] rest = new byte[0];
    /**
     * Returns null for any other id, so other devices are left to other finders.
     */
    private final Devices.Finder finder = c -> !c.equals(cid) ? null : new Devices.SsudpHost() {
        public boolean checkPassword(String pwd) {
            return true;
        }

        public Devices.SsudpLink connect() {
            return new Devices.SsudpLink() {
                // synchronized, so concurrent sends do not interleave their bytes in sent.
                public synchronized int send(byte[] data) {
                    sent.write(data, 0, data.length);
                    return data.length;
                }

                public int recv(byte[] buf, int off, int len, int waitMs) {
                    try {
                        // A new message is taken only once the previous one is used up, waiting at
                        // most waitMs.
                        if (rest.length == 0)
                            rest = toApp.poll(waitMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // An interrupted wait is reported as -1.
                        return -1;
                    }
                    // A timed-out poll yields null. rest goes back to empty and 0 means no data
                    // this time.
                    if (rest == null) {
                        rest = new byte[0];
                        return 0;
                    }
                    // At most 3 bytes per call and never more than len. A 14-byte message takes
                    // five reads: 3, 3, 3, 3 and 2.
                    int n = Math.min(Math.min(len, 3), rest.length);
                    System.arraycopy(rest, 0, buf, off, n);
                    rest = java.util.Arrays.copyOfRange(rest, n, rest.length);
                    return n;
                }

                public int recvDatagram(byte[] buf, int len, int waitMs) {
                    // No datagrams are ever delivered, so everything reaches the client through
                    // recv.
                    return 0;
                }

                public void close() {
                }
            };
        }
    };
    private SSUDPClient client;

    @Before
    public void link() {
        Context ctx = RuntimeEnvironment.getApplication();
        // restart() runs before the finder is added, so the finder belongs to this test's app
        // state.
        AppTestHelper.restart();
        Devices.add(finder);
        VDevice.Device dev = new VDevice.Device();
        dev.strcid = cid;
        client = new SSUDPClient(new ClientConfig(cid, "pw", "0123456789abcdef-phone"), dev, ctx);
        waitFor("sent", () -> sent.size() == 20);
        // Type 0x01, a 3-byte little-endian length 0x10 = 16, then the 16 ASCII bytes before
        // "-phone" in the config string.
        assertEquals("01100000" + hex("0123456789abcdef".getBytes()), hex(sent.toByteArray()));
        sent.reset();
    }

    @After
    public void unlink() {
        // isExit stops this client's loops, since the next test links a new client.
        client.isExit = true;
        Devices.remove(finder);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private String take() {
        String s = hex(sent.toByteArray());
        // Clearing makes each take() return only the bytes sent since the last call.
        sent.reset();
        return s;
    }

    // 433 remote commands (0x81), door PDU (0x80) and pan/tilt (0x1d) as they go on the wire
    @Test
    public void commands() {
        client.send433cmd(0x5a1234, SSUDPClient.DOOR_UP);
        // Each frame has a type byte and a 3-byte little-endian body length, here 0x81 with 7
        // bytes. Of the id 0x5a1234, only the low 16 bits appear, little-endian, as "3412".
        assertEquals("81070000" + "304308a5" + "3412" + "54", take());
        client.send433add(0x00123456, "Gate");
        // The first body byte is 0x30 for a command, 0x31 for an add and 0x32 for a delete. An add
        // carries the full 4-byte id little-endian and then the name, so 4 + 4 + 4 = 12.
        assertEquals("810c0000" + "314308a5" + "56341200" + hex("Gate".getBytes()), take());
        client.send433del(0x00123456);
        assertEquals("81080000" + "324308a5" + "56341200", take());
        byte[] pdu = new byte[16];
        // RemoteMakeCommand fills pdu and returns the count to send, here 4.
        client.sendPacket((byte) 0x80, pdu, SmartDoorCtrl.RemoteMakeCommand((byte) 0x82, pdu));
        assertEquals("80040000" + "aa820082", take());
        client.motorMotion(-40, (byte) 1);
        // -40 as a little-endian int is "d8ffffff", then the single byte 1, for a body length of
        // 5.
        assertEquals("1d050000" + "d8ffffff" + "01", take());
        // a tick goes to the client's own handler
        client.ticks();
    }

    private void put(int type, byte[] body) {
        // Frames a message as the device would: type, a length in three little-endian bytes, then
        // the body. For example, a 10-byte body gives "0a0000".
        byte[] s = new byte[4 + body.length];
        s[0] = (byte) type;
        s[1] = (byte) body.length;
        s[2] = (byte) (body.length >> 8);
        s[3] = (byte) (body.length >> 16);
        System.arraycopy(body, 0, s, 4, body.length);
        toApp.add(s);
    }

    private static byte[] notify(int cmd, int msgid, byte[] msg) {
        // A notify body is cmd, msgid and message length as little-endian ints, followed by the
        // message, so its header is 12 bytes.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + msg.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return b.putInt(cmd).putInt(msgid).putInt(msg.length).put(msg).array();
    }

    // streams come whole whatever the reads; notify cmd 2 is the 433 list, cmd 1 goes to the handlers
    @Test
    public void streamsAndNotifies() throws Exception {
        final List<String> streams = new ArrayList<>();
        // The listener records the type as a signed byte, the length, and the body found from
        // offset 4 of the stream buffer.
        client.addOnStreamRecvedListener(() -> streams.add(client.stream.type + ":" + client.stream.length + ":"
                + hex(java.util.Arrays.copyOfRange(client.stream.buffer, 4, 4 + client.stream.length))));
        final List<Message> notes = new ArrayList<>();
        client.registerMsgHandle(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                if (m.what == SSUDPClient.MSG_CLIENT_NOTIFY)
                    notes.add(Message.obtain(m));
            }
        });
        // another device's client keeps its own handlers
        VDevice.Device other = new VDevice.Device();
        other.strcid = "D3" + cid.substring(3) + "9";
        // A second client for another id is created and stopped at once. Its handlers must stay
        // separate, so this client still sees exactly one notify.
        new SSUDPClient(new ClientConfig(other.strcid, "pw", "0123456789abcdef-phone"), other, RuntimeEnvironment.getApplication()).isExit = true;

        byte[] name = "Tür".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Count int, then per entry a 4-byte id, a length byte and the name. "Gate" makes 9 bytes,
        // and the second entry is 5 bytes plus the 4 UTF-8 bytes of "Tür".
        java.nio.ByteBuffer list = java.nio.ByteBuffer.allocate(4 + 9 + 5 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        list.putInt(2).putInt(0x123456).put((byte) 4).put("Gate".getBytes()).putInt(7).put((byte) name.length).put(name);
        put(0x60, notify(2, 5, list.array()));
        byte[] door = {(byte) 0xaa, (byte) 0x82, 6, 100, 0x11, 0x7d, 0x66, 100, 0, 0};
        put(0x80, door);
        put(0x60, notify(1, 9, "lens=180;version=105".getBytes()));
        // This notify is queued last, so once it arrives both earlier frames have been handled.
        waitFor("notify", () -> notes.size() == 1);
        assertEquals(2, client.tx433.cnt);
        assertEquals(0x123456, client.tx433.items.get(0).id);
        assertEquals("Gate", client.tx433.items.get(0).name);
        assertEquals(7, client.tx433.items.get(1).id);
        assertEquals("Tür", client.tx433.items.get(1).name);
        // the 433 list also goes on to the stream listeners
        assertEquals(List.of("96:34:" + hex(notify(2, 5, list.array())), "-128:10:" + hex(door)), streams);
        assertTrue(notes.get(0).getData().getString("notify").contains(cid));
        SSUDPClientNotify n = new SSUDPClientNotify();
        byte[] raw = android.util.Base64.decode(
                new org.json.JSONObject(notes.get(0).getData().getString("notify")).optString("data"), 0);
        n.byte2member(raw, raw.length);
        assertEquals(1, n.cmd);
        assertEquals(9, n.msgid);
        assertEquals("lens=180;version=105", new String(raw, n.msgOffset, n.msgLens));

        // a table that runs past its message gives no list
        put(0x60, notify(2, 5, java.util.Arrays.copyOf(list.array(), 12)));
        waitFor("433 list dropped", () -> client.tx433 == null);
    }
}
