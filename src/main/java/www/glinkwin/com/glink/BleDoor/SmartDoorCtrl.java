package www.glinkwin.com.glink.BleDoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import www.glinkwin.com.glink.SYWBle.SYWBle;

/**
 * Builds and reads the door controller's PDUs. A PDU is 0xAA, cmd, payload length n, n payload
 * bytes and an XOR of the bytes from cmd to the end of the payload. Door operations are the cmd
 * itself: 0x04 open, 0x06 close, 0x10 stop, 0x12 lock, 0x82 read status. The door's status PDU
 * (cmd 0x82, or 20 on the IOT door) carries position %, AC power, battery, operation and
 * position code, so those four sit at bytes 4 to 7 of the PDU.
 *
 * Over the network (stream 0x80, or 0x81 for mkNewCmd) the PDUs go without payload, the link
 * being logged in already. Over Bluetooth the door first hands out a 4-byte key in answer to a
 * key request proved with the password; every later command carries that key.
 */
public class SmartDoorCtrl {
    public static final byte PDU_START = (byte) 0xaa;
    public static final byte CMD_REQUEST_KEY = 0x01;
    public static final byte CMD_SET_PWD = 0x03;
    public static final byte CMD_SET_PWD_EX = 0x05;
    public static final byte CMD_READ_STATUS = (byte) 0x82;
    public static final byte ACK_KEY = (byte) 0x81;
    public static final byte ACK_SET_PWD = (byte) 0x83;

    private static byte[] password = new byte[0];
    private static byte[] key = new byte[4];
    private static byte[] recvBuf = new byte[256];
    private static int recvLen = 0;

    public static void initPwd(byte[] pwd) {
        password = pwd;
        key = new byte[4];
    }

    /** Writes a PDU into out and returns its length. */
    static int makePdu(byte[] out, byte cmd, byte[] payload) {
        out[0] = PDU_START;
        out[1] = cmd;
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        out[3 + payload.length] = checksum(out, 1, payload.length + 2);
        return payload.length + 4;
    }

    static byte checksum(byte[] buf, int off, int len) {
        byte x = 0;
        for (int i = off; i < off + len; i++)
            x ^= buf[i];
        return x;
    }

    /** First 8 bytes of SHA-256 over nonce and password. */
    public static byte[] proof(byte[] nonce, byte[] pwd) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(nonce);
            md.update(pwd);
            byte[] d = md.digest();
            byte[] r = new byte[8];
            System.arraycopy(d, 0, r, 0, 8);
            return r;
        } catch (NoSuchAlgorithmException e) {
            return new byte[8];
        }
    }

    /** Door command for the network link: mode is the door operation. Returns the length. */
    public static int RemoteMakeCommand(byte mode, byte[] out) {
        return makePdu(out, mode, new byte[0]);
    }

    /** Body of SSUDPClient.sendExtCommand for the IOT door (20 status, 18 open, 19 close, 9 stop). */
    public static byte[] mkNewCmd(byte cmd) {
        byte[] out = new byte[4];
        makePdu(out, cmd, new byte[0]);
        return out;
    }

    /** Key request: payload 4-byte random nonce and its 8-byte password proof. */
    public static int bleMakeCommandRequestKey(byte[] out) {
        byte[] payload = new byte[12];
        byte[] nonce = new byte[4];
        new SecureRandom().nextBytes(nonce);
        System.arraycopy(nonce, 0, payload, 0, 4);
        System.arraycopy(proof(nonce, password), 0, payload, 4, 8);
        return makePdu(out, CMD_REQUEST_KEY, payload);
    }

    /** Door operation over Bluetooth: payload is the key. */
    public static int bleMakeSecureCommand(byte[] out, byte cmd) {
        return makePdu(out, cmd, key);
    }

    public static byte[] bleMakeReadDoorStatus() {
        byte[] out = new byte[8];
        makePdu(out, CMD_READ_STATUS, key);
        return out;
    }

    /** New door password: payload key, then the password. */
    public static int bleMakeSetPwdCommand(byte[] out, byte[] pwd) {
        byte[] payload = new byte[4 + pwd.length];
        System.arraycopy(key, 0, payload, 0, 4);
        System.arraycopy(pwd, 0, payload, 4, pwd.length);
        return makePdu(out, CMD_SET_PWD, payload);
    }

    /** Wi-Fi and account settings (pdu as SYWBle lays it out), sent with the key. */
    public static int bleMakeSetPwdCommandEx(byte[] out, byte[] pdu) {
        byte[] payload = new byte[4 + pdu.length];
        System.arraycopy(key, 0, payload, 0, 4);
        System.arraycopy(pdu, 0, payload, 4, pdu.length);
        return makePdu(out, CMD_SET_PWD_EX, payload);
    }

    /**
     * One GATT write: a header byte (segment length, 0x80 added on the first segment of a PDU)
     * and the segment of at most 19 bytes.
     */
    public static byte[] bleMakePacket(boolean first, byte[] seg, int len) {
        byte[] pkt = new byte[len + 1];
        pkt[0] = (byte) (first ? 0x80 | len : len);
        System.arraycopy(seg, 0, pkt, 1, len);
        return pkt;
    }

    /**
     * Joins the door's notifications (framed as bleMakePacket does) into PDUs and reports each
     * whole one to h: key given 107, key or password refused 109, status 108 (bundle "DOOR_READ",
     * the PDU), password set 106, anything else 105 (bundle "bledata").
     */
    public static synchronized void bleRecvPacket(byte[] data, int len, Handler h) {
        if (len < 1)
            return;
        int segLen = Math.min(data[0] & 0x1f, len - 1);
        if ((data[0] & 0x80) != 0)
            recvLen = 0;
        if (recvLen + segLen > recvBuf.length) {
            recvLen = 0;
            return;
        }
        System.arraycopy(data, 1, recvBuf, recvLen, segLen);
        recvLen += segLen;
        if (recvLen < 4 || recvBuf[0] != PDU_START)
            return;
        int n = recvBuf[2] & 0xff;
        if (recvLen < n + 4)
            return;
        recvLen = 0;
        if (checksum(recvBuf, 1, n + 2) != recvBuf[n + 3])
            return;
        byte[] pdu = new byte[n + 4];
        System.arraycopy(recvBuf, 0, pdu, 0, pdu.length);
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        switch (pdu[1]) {
            case ACK_KEY:
                // payload: status (0 given), then the key
                if (n >= 5 && pdu[3] == 0) {
                    System.arraycopy(pdu, 4, key, 0, 4);
                    msg.what = SYWBle.BLE_MSG_GETPWDOK;
                } else
                    msg.what = SYWBle.BLE_MSG_PWDERR;
                break;
            case ACK_SET_PWD:
                msg.what = (n >= 1 && pdu[3] == 0) ? SYWBle.BLE_MSG_SETPWDOK : SYWBle.BLE_MSG_PWDERR;
                break;
            case CMD_READ_STATUS:
                if (pdu.length < 8)
                    return;
                msg.what = SYWBle.BLE_MSG_SMARTDOOR_DATA;
                b.putByteArray("DOOR_READ", pdu);
                break;
            default:
                msg.what = SYWBle.BLE_MSG_DATA_RECVED;
                b.putByteArray("bledata", pdu);
                break;
        }
        msg.setData(b);
        h.sendMessage(msg);
    }

    /** A door PDU from the network: cmd and its payload bytes as param (0 to 255). */
    public static class IOTDevice {
        public int cmd;
        public int[] param;

        public IOTDevice(byte[] buf) {
            int n = buf.length > 2 ? Math.min(buf[2] & 0xff, buf.length - 3) : 0;
            cmd = buf.length > 1 ? buf[1] : 0;
            param = new int[Math.max(n, 1)];
            for (int i = 0; i < n; i++)
                param[i] = buf[3 + i] & 0xff;
        }
    }
}
