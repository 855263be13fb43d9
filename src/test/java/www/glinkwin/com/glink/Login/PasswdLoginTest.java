/*
 * Drives the password login screen under Robolectric: its toasts for empty fields and wrong
 * passwords, Back-to-exit, the automatic login on the next start, and how account strings gain or
 * lose a country prefix. Each test begins and ends with restart(). The AppTestHelper helpers
 * (account, loginScreen, type, next, started, exitStatus, waitFor) create server accounts, enter
 * text and wait for screens. toast is public and is also used by UsrRegisterTest to check the
 * server's result codes.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import ObveRa.ObveRa_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static www.glinkwin.com.glink.AppTestHelper.*;

@RunWith(RobolectricTestRunner.class)
public class PasswdLoginTest {
    /**
     * Runs both before and after each test, so no stored account, login state or started screen
     * carries over from one test into the next.
     */
    @Before
    @After
    public void fresh() {
        restart();
    }

    public static void toast(PasswdLogin login, int msg, int code) {
        // Polls until the newest toast is the message text followed by "(code:N)". The tests below
        // expect code 0 for an empty field and 10007 for a wrong password.
        waitFor("toast " + login.getString(msg), () -> (login.getString(msg) + "(code:" + code + ")").equals(ShadowToast.getTextOfLatestToast()));
    }

    static void back(PasswdLogin login) {
        // Only the key-down event is sent, straight to onKeyDown; that event is what the screen's
        // double-press exit reacts to.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // A phone number logs in with the country shown (+1 here); an empty field and a wrong
    // password say so; the next start logs in by itself; Back twice leaves the app.
    @Test
    public void logIn() {
        // A ten-digit number starting with 5, built from the clock so each run uses a new account.
        // For example, nanoTime ending in 000000042 gives "5000000042".
        String phone = String.format("5%09d", System.nanoTime() % 1000000000L);
        // The server account carries the "+1-" prefix, but the user types only the bare number.
        // The screen adds the country shown.
        account("+1-" + phone, "secret1");
        PasswdLogin login = loginScreen();
        // The first Back only shows the press-again toast. exitStatus returns null because nothing
        // exits.
        assertNull(exitStatus(() -> back(login)));
        assertEquals(login.getString(R.string.str_double_click_exitapp), ShadowToast.getTextOfLatestToast());
        // Moving the main looper 600 ms ahead lets that first press lapse. The next Back again
        // only warns, and the third, right after it, exits with status 0.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(exitStatus(() -> back(login)));
        assertEquals(Integer.valueOf(0), exitStatus(() -> back(login)));

        login.findViewById(R.id.btn_login).performClick();
        toast(login, R.string.account_is_empty, 0);
        type(login, R.id.accountedit, phone);
        login.findViewById(R.id.btn_login).performClick();
        toast(login, R.string.error_tip_password, 0);
        type(login, R.id.passwordedit, "secret2");
        login.findViewById(R.id.btn_login).performClick();
        // The server rejects the wrong password with 10007. started() being null shows that no
        // next screen was opened.
        toast(login, R.string.str_pwd_or_account_error, 10007);
        assertNull(started(login));
        type(login, R.id.passwordedit, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        next(login, SmartDoorMainActivity.class);

        // restart() acts as a fresh app start. The Load screen then finds the saved login and
        // opens the main screen by itself, still using the prefixed account.
        restart();
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(started(load));
        next(load, SmartDoorMainActivity.class);
        assertEquals("+1-" + phone, UsrMgr.getInstance(load).usrAccount());
    }

    // The account forms: the client drops "+86-" and gives other bare numbers the phone's
    // country; the login screen shows a stored "+cc-" account bare, with its country, and logs
    // in with the prefix again.
    @Test
    public void accountPrefix() {
        Context ctx = RuntimeEnvironment.getApplication();
        UsrMgr usr = UsrMgr.getInstance(ctx);
        // ObveRa_2.countryCode sets the phone's country that bare numbers receive. With 1,
        // "5551234567" becomes "+1-5551234567"; with 86 below, a bare number stays bare.
        ObveRa_2.countryCode = 1;
        usr.newClient("5551234567", "x");
        assertEquals("+1-5551234567", usr.usrAccount());
        // "+86-" is stripped; any other "+cc-" prefix, and an e-mail address, pass through
        // unchanged.
        usr.newClient("+86-13912345678", "x");
        assertEquals("13912345678", usr.usrAccount());
        usr.newClient("+44-7700900123", "x");
        assertEquals("+44-7700900123", usr.usrAccount());
        usr.newClient("me@example.org", "x");
        assertEquals("me@example.org", usr.usrAccount());
        ObveRa_2.countryCode = 86;
        usr.newClient("13912345678", "x");
        assertEquals("13912345678", usr.usrAccount());

        // "77" followed by eight clock digits gives a fresh ten-digit UK-style number.
        String phone = String.format("77%08d", System.nanoTime() % 100000000L);
        account("+44-" + phone, "secret1");
        // Saving the pair lets the next login screen prefill the account and log in without any
        // typing.
        usr.saveAccountPwd(ctx, "+44-" + phone, "secret1");
        restart();
        // Threads alive before the screen is built are excluded, so only threads that PasswdLogin
        // starts are checked afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<PasswdLogin> c = Robolectric.buildActivity(PasswdLogin.class).setup();
        PasswdLogin login = c.get();
        assertEquals(phone, ((EditText) login.findViewById(R.id.accountedit)).getText().toString());
        assertEquals("+44 United Kingdom", ((Spinner) login.findViewById(R.id.spinnerContry)).getSelectedItem().toString());
        next(login, SmartDoorMainActivity.class);
        assertEquals("+44-" + phone, UsrMgr.getInstance(ctx).usrAccount());
        // the screen's threads end with it
        c.pause().stop().destroy();
        // Passes once no newly started thread still runs code of a PasswdLogin nested or anonymous
        // class, whose names contain '$'.
        waitFor("threads end", () -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(PasswdLogin.class.getName() + "$"))));
    }
}
