/*
 * Stand-in for the maker's libssudp, which can't be had. It exports the JNI functions of the
 * native methods that the app calls (UsrMgr, SSUDPClient, VLinkClient and VLinkVoip) and does
 * no work itself: each function hands the call to the static method of the same name in the Java
 * stand-in code, class standin.Ssudp (stubs/java, on the test class path), passing the calling
 * object first (the class for static natives) and then the arguments unchanged. Arrays are passed
 * as they are, so what the Java side writes into an output array (ssudpRecv's buffer, a decoder's
 * samples) is what the caller sees. A Java exception thrown there reaches the caller as it would
 * from any native method.
 *
 * FindClass is called from inside a native method, so it uses the class loader of the app class
 * that declared it (Robolectric's sandbox loader in tests and at the start), which also sees the
 * stand-in classes on the test class path.
 */
#include <jni.h>

static jclass standin;

/* The static method `name` of standin.Ssudp with the native's signature, `self` added first. */
static jmethodID find(JNIEnv *env, const char *name, const char *sig)
{
    if (standin == NULL) {
        jclass c = (*env)->FindClass(env, "standin/Ssudp");
        if (c == NULL)
            return NULL;
        standin = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, standin, name, sig);
}

#define P(...) __VA_ARGS__
/* Two steps, so that a class macro (U, S, V, VV below) is expanded before it is pasted. */
#define JNAME(cls, name) JNAME2(cls, name)
#define JNAME2(cls, name) Java_##cls##_##name
#define O "(Ljava/lang/Object;"

/* A native returning a value: R is its C type, T the Call<T>StaticMethod to use. */
#define FWD(R, T, cls, name, sig, params, args)                                       \
    JNIEXPORT R JNICALL JNAME(cls, name)(JNIEnv *env, jobject self P params)         \
    {                                                                                \
        static jmethodID m;                                                          \
        if (m == NULL && (m = find(env, #name, O sig)) == NULL)                      \
            return (R)0;                                                             \
        return (R)(*env)->CallStatic##T##Method(env, standin, m, self P args);       \
    }

/* A native returning void. */
#define FWDV(cls, name, sig, params, args)                                           \
    JNIEXPORT void JNICALL JNAME(cls, name)(JNIEnv *env, jobject self P params)      \
    {                                                                                \
        static jmethodID m;                                                          \
        if (m == NULL && (m = find(env, #name, O sig)) == NULL)                      \
            return;                                                                  \
        (*env)->CallStaticVoidMethod(env, standin, m, self P args);                  \
    }

#define B jbyteArray

/* www.glinkwin.com.glink.usrmgr.UsrMgr: the cloud account client */
#define U www_glinkwin_com_glink_usrmgr_UsrMgr
FWD(jlong, Long, U, Client, "[B[B[B)J", (, B server, B user, B pwd), (, server, user, pwd))
FWD(jint, Int, U, RegisterReq, "J)I", (, jlong obj), (, obj))
FWD(jint, Int, U, Register, "J[B)I", (, jlong obj, B code), (, obj, code))
FWD(jint, Int, U, Login, "J)I", (, jlong obj), (, obj))
FWD(jint, Int, U, Free, "J)I", (, jlong obj), (, obj))
FWD(jint, Int, U, BindDevice, "J[B[B[B)I", (, jlong obj, B cid, B pwd, B name), (, obj, cid, pwd, name))
FWD(jint, Int, U, ModifyUsrPwdReq, "J)I", (, jlong obj), (, obj))
FWD(jint, Int, U, ModifyUsrPwd, "J[B)I", (, jlong obj, B code), (, obj, code))
FWD(jint, Int, U, UnBindDevice, "J[B)I", (, jlong obj, B cid), (, obj, cid))
FWD(jint, Int, U, Close, "J)I", (, jlong obj), (, obj))
FWD(jbyteArray, Object, U, LoadAccount, "J[B)[B", (, jlong obj, B account), (, obj, account))
FWD(jint, Int, U, SharedDevice, "J[B[BI)I", (, jlong obj, B usr, B dev, jint child), (, obj, usr, dev, child))
FWD(jint, Int, U, AcceptSharedDevice, "J[BI)I", (, jlong obj, B msg, jint accept), (, obj, msg, accept))
FWD(jint, Int, U, AddFriends, "J[B)I", (, jlong obj, B user), (, obj, user))
FWD(jint, Int, U, RemoveFriends, "J[B)I", (, jlong obj, B user), (, obj, user))
FWD(jint, Int, U, AppKeyInit, "J[BI)I", (, jlong obj, B key, jint mode), (, obj, key, mode))
FWD(jbyteArray, Object, U, GetAccountRaw, "J)[B", (, jlong obj), (, obj))

/* www.glinkwin.com.glink.ssudp.SSUDPClient: device links (the ClientConfig goes on as an Object) */
#define S www_glinkwin_com_glink_ssudp_SSUDPClient
FWD(jint, Int, S, ssudpConnect, "I)I", (, jint gobj), (, gobj))
FWD(jint, Int, S, ssudpDisconnect, "I)I", (, jint link), (, link))
FWD(jint, Int, S, ssudpNewClient, "Ljava/lang/Object;)I", (, jobject cfg), (, cfg))
FWD(jint, Int, S, ssudpSetRoute, "IIII)I", (, jint gobj, jint ip, jint gw, jint mask), (, gobj, ip, gw, mask))
FWD(jint, Int, S, ssudpRecv, "I[BIII)I", (, jint link, B buf, jint off, jint len, jint flags), (, link, buf, off, len, flags))
FWD(jint, Int, S, ssudpSend, "I[BII)I", (, jint link, B buf, jint len, jint flags), (, link, buf, len, flags))
FWD(jint, Int, S, ssudpUdpRecv, "I[BII)I", (, jint gobj, B buf, jint len, jint flags), (, gobj, buf, len, flags))
FWD(jint, Int, S, ssudpGetLinkMode, "I)I", (, jint gobj), (, gobj))
FWD(jint, Int, S, ssudpGetLinkSts, "I)I", (, jint gobj), (, gobj))
FWD(jint, Int, S, ssudpGetLoginDate, "I)I", (, jint gobj), (, gobj))
FWD(jint, Int, S, ssudpGetEvent, "I[BII)I", (, jint gobj, B buf, jint len, jint flags), (, gobj, buf, len, flags))
FWD(jint, Int, S, ssudpClose, "I)I", (, jint gobj), (, gobj))

/* www.vscomm.net.vlink.VLinkClient: device links that call back VLinkClient.onEvent */
#define V www_vscomm_net_vlink_VLinkClient
FWD(jint, Int, V, vlinkClientCreate, "[B[B[BII)I", (, B cid, B pwd, B uuid, jint tx, jint rx), (, cid, pwd, uuid, tx, rx))
FWDV(V, vlinkDestroy, "I)V", (, jint obj), (, obj))
FWD(jint, Int, V, vlinkSend, "I[BII)I", (, jint cs, B buf, jint len, jint addr), (, cs, buf, len, addr))
FWD(jint, Int, V, vlinkClose, "I)I", (, jint cs), (, cs))
FWD(jint, Int, V, vlinkConnect, "II)I", (, jint obj, jint endis), (, obj, endis))
FWD(jint, Int, V, vlinkRetain, "I)I", (, jint cs), (, cs))
FWD(jint, Int, V, vlinkRelease, "I)I", (, jint cs), (, cs))
FWD(jint, Int, V, vlinkGetPacketSize, "I)I", (, jint cs), (, cs))
FWDV(V, vlinkSetNetInfo, "III)V", (, jint obj, jint rate, jint delay), (, obj, rate, delay))
FWD(jint, Int, V, vlinkGlobalInit, "II)I", (, jint max, jint country), (, max, country))

/* www.vscomm.net.vlink.VLinkVoip: the voice codec */
#define VV www_vscomm_net_vlink_VLinkVoip
FWD(jlong, Long, VV, vlinkVoipCreate, "I)J", (, jint type), (, type))
FWD(jint, Int, VV, vlinkVoipClose, "J)I", (, jlong ctx), (, ctx))
FWD(jint, Int, VV, vlinkVoipEncoderShort, "J[SI[BI)I", (, jlong ctx, jshortArray src, jint so, B dst, jint d), (, ctx, src, so, dst, d))
FWD(jint, Int, VV, vlinkVoipDecoderShort, "J[BI[SII)I", (, jlong ctx, B src, jint so, jshortArray dst, jint d, jint plc), (, ctx, src, so, dst, d, plc))
