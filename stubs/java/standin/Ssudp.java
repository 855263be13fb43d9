/*
 * Forwards the native calls to static methods of AccountServer, SsudpNet, VLinkNet and Voip and
 * returns their results unchanged; vlinkSetNetInfo alone does nothing.
 */
package standin;

import www.glinkwin.com.glink.ssudp.ClientConfig;

/**
 * Stands in for the maker's native library libssudp: the entry that the C stand-in
 * (stubs/ssudp/ssudp.c) calls. Each method has the name of one native method of the app and
 * takes the calling object first (the class for a static native), then the native's arguments.
 * It only hands the call on: the account client of UsrMgr to {@link AccountServer}, the device
 * links of SSUDPClient to {@link SsudpNet}, those of VLinkClient to {@link VLinkNet}, and the
 * voice codec of VLinkVoip to {@link Voip}.
 */
public final class Ssudp {
    private Ssudp() {
    }

    // ---- www.glinkwin.com.glink.usrmgr.UsrMgr ----
    public static long Client(Object self, byte[] server, byte[] user, byte[] pwd) {
        return AccountServer.client(server, user, pwd);
    }

    public static int AppKeyInit(Object self, long obj, byte[] key, int mode) {
        return AccountServer.appKeyInit(obj, key, mode);
    }

    public static int Login(Object self, long obj) {
        return AccountServer.login(obj);
    }

    public static int Close(Object self, long obj) {
        return AccountServer.close(obj);
    }

    public static int Free(Object self, long obj) {
        return AccountServer.free(obj);
    }

    public static int RegisterReq(Object self, long obj) {
        return AccountServer.registerReq(obj);
    }

    public static int Register(Object self, long obj, byte[] code) {
        return AccountServer.register(obj, code);
    }

    public static int ModifyUsrPwdReq(Object self, long obj) {
        return AccountServer.modifyPwdReq(obj);
    }

    public static int ModifyUsrPwd(Object self, long obj, byte[] code) {
        return AccountServer.modifyPwd(obj, code);
    }

    public static byte[] LoadAccount(Object self, long obj, byte[] account) {
        return AccountServer.loadAccount(obj, account);
    }

    public static byte[] GetAccountRaw(Object self, long obj) {
        return AccountServer.accountRaw(obj);
    }

    public static int BindDevice(Object self, long obj, byte[] cid, byte[] pwd, byte[] name) {
        return AccountServer.bindDevice(obj, cid, pwd, name);
    }

    public static int UnBindDevice(Object self, long obj, byte[] cid) {
        return AccountServer.unbindDevice(obj, cid);
    }

    public static int SharedDevice(Object self, long obj, byte[] usr, byte[] cid, int child) {
        return AccountServer.shareDevice(obj, usr, cid, child);
    }

    public static int AcceptSharedDevice(Object self, long obj, byte[] msg, int flag) {
        return AccountServer.acceptSharedDevice(obj, msg, flag);
    }

    public static int AddFriends(Object self, long obj, byte[] user) {
        return AccountServer.addFriend(obj, user);
    }

    public static int RemoveFriends(Object self, long obj, byte[] user) {
        return AccountServer.removeFriend(obj, user);
    }

    // ---- www.glinkwin.com.glink.ssudp.SSUDPClient ----
    public static int ssudpNewClient(Object self, Object cfg) {
        return SsudpNet.newClient((ClientConfig) cfg);
    }

    public static int ssudpSetRoute(Object self, int gobj, int ip, int gateway, int netmask) {
        return SsudpNet.setRoute(gobj, ip, gateway, netmask);
    }

    public static int ssudpConnect(Object self, int gobj) {
        return SsudpNet.connect(gobj);
    }

    public static int ssudpDisconnect(Object self, int link) {
        return SsudpNet.disconnect(link);
    }

    public static int ssudpSend(Object self, int link, byte[] buf, int len, int flags) {
        return SsudpNet.send(link, buf, len);
    }

    public static int ssudpRecv(Object self, int link, byte[] buf, int off, int len, int flags) {
        return SsudpNet.recv(link, buf, off, len);
    }

    public static int ssudpUdpRecv(Object self, int gobj, byte[] buf, int len, int flags) {
        return SsudpNet.udpRecv(gobj, buf, len);
    }

    public static int ssudpGetEvent(Object self, int gobj, byte[] buf, int len, int flags) {
        return SsudpNet.getEvent(gobj, buf, len);
    }

    public static int ssudpGetLinkSts(Object self, int gobj) {
        return SsudpNet.linkStatus(gobj);
    }

    public static int ssudpGetLoginDate(Object self, int gobj) {
        return SsudpNet.loginDate(gobj);
    }

    public static int ssudpGetLinkMode(Object self, int gobj) {
        return SsudpNet.linkMode(gobj);
    }

    public static int ssudpClose(Object self, int gobj) {
        return SsudpNet.close(gobj);
    }

    // ---- www.vscomm.net.vlink.VLinkClient ----
    public static int vlinkGlobalInit(Object cls, int maxClient, int countryCode) {
        return VLinkNet.globalInit(maxClient, countryCode);
    }

    public static int vlinkClientCreate(Object self, byte[] cid, byte[] pwd, byte[] uuid, int txbuf, int rxbuf) {
        return VLinkNet.create(self, cid, pwd, uuid);
    }

    /** The phone's address and netmask: the stand-in network has no use for them. */
    public static void vlinkSetNetInfo(Object self, int obj, int ip, int netmask) {
    }

    public static int vlinkConnect(Object self, int obj, int endis) {
        return VLinkNet.connect(obj, endis);
    }

    public static void vlinkDestroy(Object self, int obj) {
        VLinkNet.destroy(obj);
    }

    public static int vlinkGetPacketSize(Object self, int cs) {
        return VLinkNet.packetSize(cs);
    }

    public static int vlinkSend(Object self, int cs, byte[] buf, int len, int addr) {
        return VLinkNet.send(cs, buf, len);
    }

    public static int vlinkRetain(Object self, int cs) {
        return VLinkNet.retain(cs);
    }

    public static int vlinkRelease(Object self, int cs) {
        return VLinkNet.release(cs);
    }

    public static int vlinkClose(Object self, int cs) {
        return VLinkNet.close(cs);
    }

    // ---- www.vscomm.net.vlink.VLinkVoip ----
    public static long vlinkVoipCreate(Object self, int type) {
        return Voip.create(type);
    }

    public static int vlinkVoipClose(Object self, long ctx) {
        return Voip.close(ctx);
    }

    public static int vlinkVoipEncoderShort(Object self, long ctx, short[] src, int srcOff, byte[] dst, int dstOff) {
        return Voip.encode(ctx, src, srcOff, dst, dstOff);
    }

    public static int vlinkVoipDecoderShort(Object self, long ctx, byte[] src, int srcOff, short[] dst, int dstOff, int plc) {
        return Voip.decode(ctx, src, srcOff, dst, dstOff, plc);
    }
}
