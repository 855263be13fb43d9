package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;

/**
 * Stands in for one of the maker's Bluetooth LE devices (a door controller, or a new device
 * waiting to be set up, whose advertised name is its cid followed by '*'), as SYWBle reaches it
 * through Robolectric's Bluetooth shadows. {@link #advertise} hands its name to the LE scans
 * running on an adapter (pass the one the app scans with: SYWBle keeps the adapter it was made
 * with). When the app connects, it offers the service 0000180d with the write point 00002a3a and
 * a notify characteristic, joins the app's writes (a header byte: segment length, 0x80 added on a
 * PDU's first segment; then at most 19 bytes) into PDUs (AA cmd n payload, XOR of cmd to payload)
 * and answers in the same framing on the notify characteristic:
 * <ul>
 * <li>01 key request [nonce4][first 8 bytes of SHA-256(nonce, password)] → 81 [0][key4], or
 * 81 [1][0000] when the proof is wrong;</li>
 * <li>03 [key4][password] → 83 [0]: the new password;</li>
 * <li>05 [key4][ssid][n psk][n name][n password] → 83 [0]: the home Wi-Fi, a name and the new
 * password; the device then joins the home network (an SSUDP or VLink device stand-in on line
 * with that password) and advertises its cid alone;</li>
 * <li>82 [key4] status, and 04 open, 06 close, 10 stop, 12 lock [key4], which change the door's
 * state → 82 [pos% AC BATT OP POSCODE 0].</li>
 * </ul>
 * A command with a wrong key is answered 83 [1]. A device not set up yet has the empty password.
 */
public final class BleDevice {
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_POINT = UUID.fromString("00002a3a-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final BluetoothDevice device;
    private volatile String name;
    private volatile String pwd;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BleDevice");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    private byte[] key;
    private volatile String ssid, psk, devName;
    private volatile int position = 0, op = 0x66;
    private volatile long keyDelay;

    /** A device in range with this advertised name and password ("" for a new device). */
    public static BleDevice add(String name, String pwd) {
        return new BleDevice(name, pwd);
    }

    private BleDevice(String name, String pwd) {
        this.name = name;
        this.pwd = pwd;
        byte[] a = new byte[3];
        new SecureRandom().nextBytes(a);
        address = String.format("C0:FF:EE:%02X:%02X:%02X", a[0], a[1], a[2]);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    /** One advertisement to every LE scan running on adapter; returns how many scans saw it. */
    public int advertise(BluetoothAdapter adapter) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[n.length + 2];
        record[0] = (byte) (n.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(n, 0, record, 2, n.length);
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        int seen = 0;
        for (BluetoothAdapter.LeScanCallback cb : shadow.getLeScanCallbacks()) {
            cb.onLeScan(device, -50, record);
            seen++;
        }
        return seen;
    }

    /** The door takes ms to check a key request before it answers. */
    public BleDevice keyDelay(long ms) {
        keyDelay = ms;
        return this;
    }

    public String name() {
        return name;
    }

    public String password() {
        return pwd;
    }

    /** The home network and name the app sent: ssid, psk, name (nulls until set). */
    public String[] settings() {
        return new String[] {ssid, psk, devName};
    }

    /** The cmd byte of each PDU the app sent, as two hex digits. */
    public List<String> received() {
        return received;
    }

    /** The app opened a GATT link: the device answers it with its service. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED)
                    radio.execute(() -> key = null);
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] v = c.getValue().clone();
                radio.execute(() -> segment(v, g, app, notify));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        radio.execute(() -> sg.notifyConnection(address));
    }

    private void segment(byte[] seg, BluetoothGatt g, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
        if ((seg[0] & 0x80) != 0)
            pdu.reset();
        pdu.write(seg, 1, Math.min(seg[0] & 0x1f, seg.length - 1));
        byte[] p = pdu.toByteArray();
        if (p.length < 4 || p.length < (p[2] & 0xff) + 4)
            return;
        pdu.reset();
        byte x = 0;
        for (int i = 1; i < (p[2] & 0xff) + 4; i++)
            x ^= p[i];
        if (p[0] != (byte) 0xaa || x != 0)
            return; // not a PDU, or a bad checksum: no answer
        byte[] reply = command(p[1], Arrays.copyOfRange(p, 3, 3 + (p[2] & 0xff)));
        byte[] out = new byte[reply.length + 3];
        out[0] = (byte) 0xaa;
        out[1] = reply[0];
        out[2] = (byte) (reply.length - 1);
        System.arraycopy(reply, 1, out, 3, reply.length - 1);
        for (int i = 1; i < out.length - 1; i++)
            out[out.length - 1] ^= out[i];
        for (int pos = 0; pos < out.length; pos += 19) {
            int n = Math.min(19, out.length - pos);
            byte[] s = new byte[n + 1];
            s[0] = (byte) (pos == 0 ? 0x80 | n : n);
            System.arraycopy(out, pos, s, 1, n);
            notify.setValue(s);
            app.onCharacteristicChanged(g, notify, s);
        }
    }

    /** The answer to one PDU: its cmd, then its payload. */
    private byte[] command(byte cmd, byte[] body) {
        received.add(String.format("%02x", cmd & 0xff));
        if (cmd == 0x01) {
            try { Thread.sleep(keyDelay); } catch (InterruptedException e) { }
            if (body.length == 12 && Arrays.equals(SmartDoorCtrl.proof(Arrays.copyOf(body, 4), pwd.getBytes(StandardCharsets.UTF_8)), Arrays.copyOfRange(body, 4, 12))) {
                if (key == null) // one key for the link, however often it is asked for
                    new SecureRandom().nextBytes(key = new byte[4]);
                return new byte[] {(byte) 0x81, 0, key[0], key[1], key[2], key[3]};
            }
            return new byte[] {(byte) 0x81, 1, 0, 0, 0, 0};
        }
        if (key == null || body.length < 4 || !Arrays.equals(key, Arrays.copyOf(body, 4)))
            return new byte[] {(byte) 0x83, 1};
        byte[] b = Arrays.copyOfRange(body, 4, body.length);
        switch (cmd) {
            case 0x03:
                pwd = new String(b, StandardCharsets.UTF_8);
                return new byte[] {(byte) 0x83, 0};
            case 0x05:
                return new byte[] {(byte) 0x83, (byte) (settings(b) ? 0 : 1)};
            case 0x04: position = 100; op = 0x66; break;
            case 0x06: position = 0; op = 0x66; break;
            case 0x10: op = 0x66; break;
            case 0x12: op = 0x4b; break;
            default: break;
        }
        return new byte[] {(byte) 0x82, (byte) position, 0x11, 0x11, (byte) op,
                (byte) (position == 100 ? 0x64 : position == 0 ? 0 : 1), 0};
    }

    /** ssid (no length), then psk, name and password each after a length byte. */
    private boolean settings(byte[] b) {
        for (int s = 1; s < b.length; s++) {
            int i = s;
            String[] f = new String[3];
            for (int k = 0; k < 3 && i < b.length; k++) {
                int n = b[i] & 0xff;
                if (i + 1 + n > b.length)
                    break;
                f[k] = new String(b, i + 1, n, StandardCharsets.UTF_8);
                i += 1 + n;
            }
            if (i == b.length && f[2] != null && f[2].length() > 0) {
                ssid = new String(b, 0, s, StandardCharsets.UTF_8);
                psk = f[0];
                devName = f[1];
                pwd = f[2];
                name = name.substring(0, 16);
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                Hotspot.joinNetwork(name, pwd);
                return true;
            }
        }
        return false;
    }
}
