package www.glinkwin.com.glink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ObveRa.ObveRa_2;
import standin.AccountServer;
import standin.Microphone;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app's tests: a fresh process, accounts in the stand-in server, waits. */
public class AppTestHelper {
    /** What a new process of the app starts from (the app's statics), and the phone's Wi-Fi and microphone. */
    public static void restart() {
        UsrMgr.Exit();
        if (SSUDPClientGroup.isvalued()) {
            SSUDPClientGroup g = SSUDPClientGroup.getInstance();
            for (String cid : new ArrayList<>(g.vDeviceHashMap.keySet()))
                g.removeDevice(cid);
        }
        ObveRa_2.nouser = false;
        ActivityResultCode.logout = 0;
        ActivityResultCode.restart_camera_list = 0;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    /**
     * Polls done for up to 20 s of real time, the main looper's clock (System.currentTimeMillis
     * is Robolectric's clock here) keeping pace with real time, as the app's timeouts expect.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long last = new Date().getTime(), end = last + 20000;
        while (!done.getAsBoolean() && last < end) {
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            long now = new Date().getTime();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits as waitFor does until value gives something (not null, not false): that. */
    @SuppressWarnings("unchecked")
    public static <T> T await(String what, Supplier<T> value) {
        Object[] got = new Object[1];
        waitFor(what, () -> (got[0] = value.get()) != null && !Boolean.FALSE.equals(got[0]));
        return (T) got[0];
    }

    /** Lets ms of real time pass (the app's threads and timers), the main looper running. */
    public static void pause(long ms) {
        long end = new Date().getTime() + ms;
        waitFor(ms + " ms", () -> new Date().getTime() >= end);
    }

    /** From the start to the login screen, on a phone with no stored account. */
    public static PasswdLogin loginScreen() {
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return next(load, PasswdLogin.class);
    }

    /** The last verification code the stand-in server "texted" to the account. */
    public static String code(String account) {
        return ShadowLog.getLogsForTag(AccountServer.TAG).stream().filter(l -> l.msg.startsWith("verification code for " + account + " "))
                .reduce((a, b) -> b).get().msg.replaceAll(".*: ", "");
    }

    /** An account of the stand-in server (account as the server keeps it) with devices (cid, pwd, name...). */
    public static void account(String account, String pwd, String... devices) {
        long h = AccountServer.client(null, account.getBytes(), pwd.getBytes());
        assertEquals(0, AccountServer.registerReq(h));
        assertEquals(0, AccountServer.register(h, code(account).getBytes()));
        assertEquals(0, AccountServer.login(h));
        for (int i = 0; i < devices.length; i += 3)
            assertEquals(0, AccountServer.bindDevice(h, devices[i].getBytes(), devices[i + 1].getBytes(), devices[i + 2].getBytes()));
        AccountServer.free(h);
    }

    /** The next screen the activity started (permission requests skipped), or null. */
    public static Intent started(Activity from) {
        Intent it;
        while ((it = shadowOf(from).peekNextStartedActivity()) != null && it.getComponent() == null)
            shadowOf(from).getNextStartedActivity();
        return it;
    }

    /** The screen a started activity opens, from the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> c) {
        waitFor(c.getSimpleName() + " started", () -> started(from) != null);
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(c, it).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Runs r and returns the status it ends the process with (System.exit), or null. */
    public static Integer exitStatus(Runnable r) {
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object c) { }
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("System.exit(" + s + ")");
            }
        });
        try {
            r.run();
        } catch (RuntimeException e) {
            if (status[0] == null)
                throw e;
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
