/*
 * Runs the registration and password-reset screen through its flows: asking for a code, confirming
 * the dialog, typing the code, and the server's refusals shown as toasts. Accounts come from
 * AppTestHelper.account, and codes from AppTestHelper.code for the full prefixed account, so each
 * test can log in with what it set up. codeWindow writes the GlobalValue keys "GetRegCodeTime" (in
 * seconds) and "Register" directly. It then checks how registerIsEnable, forgetpwdIsEnable and
 * both screens lock around a 60-second window. Each test starts and ends with restart().
 */
package www.glinkwin.com.glink.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.AppTestHelper.*;
import static www.glinkwin.com.glink.Login.PasswdLoginTest.toast;

@RunWith(RobolectricTestRunner.class)
public class UsrRegisterTest {
    /**
     * Runs around every test, so a code window or account that one test writes does not reach the
     * next.
     */
    @Before
    @After
    public void fresh() {
        restart();
    }

    /** Real time, in s, as the screen reads it. */
    static long now() {
        // Milliseconds since the epoch divided by 1000, giving the seconds unit stored under
        // "GetRegCodeTime".
        return new Date().getTime() / 1000;
    }

    static String phone() {
        // A fresh ten-digit number starting with 6, so registration never meets an existing
        // account.
        return String.format("6%09d", System.nanoTime() % 1000000000L);
    }

    /** The dialog's title; OK closes it. */
    static String dialogOk() {
        // Takes the most recently shown alert dialog and reads its title before pressing OK.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(d).getTitle().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything OK posted run before the caller continues.
        ShadowLooper.idleMainLooper();
        return title;
    }

    static void logIn(PasswdLogin login, String phone, String pwd) {
        type(login, R.id.accountedit, phone);
        type(login, R.id.passwordedit, pwd);
        // Only presses login; the caller then waits for the toast or the next screen.
        login.findViewById(R.id.btn_login).performClick();
    }

    // A new account registers with the code the server sent, then logs in.
    @Test
    public void register() {
        String phone = phone();
        PasswdLogin login = loginScreen();
        login.findViewById(R.id.register).performClick();
        UsrRegister reg = next(login, UsrRegister.class);
        type(reg, R.id.accountedit, phone);
        type(reg, R.id.passwordedit, "secret1");
        // Asking for a code shows a dialog titled str_ok and disables the button for the code
        // window.
        reg.findViewById(R.id.btn_regcode).performClick();
        assertEquals(reg.getString(R.string.str_ok), dialogOk());
        assertFalse(reg.findViewById(R.id.btn_regcode).isEnabled());
        // The code is looked up under "+1-" plus the number, because the client prefixes bare
        // numbers with the phone's country.
        type(reg, R.id.regcode, code("+1-" + phone));
        reg.findViewById(R.id.btn_login).performClick();
        assertEquals(reg.getString(R.string.str_regok), dialogOk());
        // A successful registration closes the screen, which leaves the same login screen in front
        // for the check below.
        assertTrue(reg.isFinishing());

        logIn(login, phone, "secret1");
        next(login, SmartDoorMainActivity.class);
    }

    // "Forgot password?" takes the typed account; the code sets the new password, which
    // logs in while the old one no longer does.
    @Test
    public void resetPassword() {
        String phone = phone();
        account("+1-" + phone, "oldpwd1");
        PasswdLogin login = loginScreen();
        type(login, R.id.accountedit, phone);
        // The typed account travels with the reset link, so the reset screen opens prefilled with
        // it.
        login.findViewById(R.id.pwd_lost).performClick();
        UsrRegister reg = next(login, UsrRegister.class);
        assertEquals(phone, ((EditText) reg.findViewById(R.id.accountedit)).getText().toString());
        type(reg, R.id.passwordedit, "newpwd1");
        reg.findViewById(R.id.btn_regcode).performClick();
        dialogOk();
        type(reg, R.id.regcode, code("+1-" + phone));
        reg.findViewById(R.id.btn_login).performClick();
        assertEquals(reg.getString(R.string.str_modify_pwd_ok), dialogOk());
        assertTrue(reg.isFinishing());

        logIn(login, phone, "oldpwd1");
        // The old password must now fail with the server's 10007 result.
        toast(login, R.string.str_pwd_or_account_error, 10007);
        logIn(login, phone, "newpwd1");
        next(login, SmartDoorMainActivity.class);
    }

    // The server's refusals as the screen shows them: a reset for an unknown account (10006), an
    // existing account (10020), OK before a code was asked for (10005), a wrong code (10019).
    @Test
    public void refusals() {
        // Two unique addresses: taken is registered just below, and fresh never is.
        String taken = "t" + System.nanoTime() + "@example.org", fresh = "f" + System.nanoTime() + "@example.org";
        account(taken, "secret1");
        // Without the "register" extra the screen is in reset mode. An unknown account is shown as
        // the account_is_empty toast.
        UsrRegister reset = Robolectric.buildActivity(UsrRegister.class).setup().get();
        type(reset, R.id.accountedit, "n" + System.nanoTime() + "@example.org");
        type(reset, R.id.passwordedit, "secret1");
        reset.findViewById(R.id.btn_regcode).performClick();
        assertEquals(reset.getString(R.string.account_is_empty), ShadowToast.getTextOfLatestToast());

        Context ctx = RuntimeEnvironment.getApplication();
        // The extra "register" = 1 switches the screen to registration, where an already
        // registered account is refused with user_register_same_name.
        UsrRegister reg = Robolectric.buildActivity(UsrRegister.class,
                new Intent(ctx, UsrRegister.class).putExtra("register", 1)).setup().get();
        type(reg, R.id.accountedit, taken);
        type(reg, R.id.passwordedit, "secret1");
        reg.findViewById(R.id.btn_regcode).performClick();
        assertEquals(reg.getString(R.string.user_register_same_name), ShadowToast.getTextOfLatestToast());

        type(reg, R.id.accountedit, fresh);
        // Pressing OK with a code before any code was requested gives str_reinput_regcode.
        type(reg, R.id.regcode, "123456");
        reg.findViewById(R.id.btn_login).performClick();
        assertEquals(reg.getString(R.string.str_reinput_regcode), ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.btn_regcode).performClick();
        dialogOk();
        String code = code(fresh);
        // Changes only the first digit, 1 to 2 and anything else to 1, so the code is surely wrong
        // but keeps its length. For example, "123456" becomes "223456".
        type(reg, R.id.regcode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        reg.findViewById(R.id.btn_login).performClick();
        assertEquals(reg.getString(R.string.str_regcode_error), ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the screen open for another try.
        assertFalse(reg.isFinishing());

    }

    // The 60 s code window: a pending register code blocks "Forgot password?" and a pending
    // reset code blocks "Register"; the screen locks "get code" until the window ends, then
    // unlocks it once and leaves a newly typed password alone.
    @Test
    public void codeWindow() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh time with "Register" = "1" marks a pending registration code. Registering stays
        // allowed, but a reset is blocked.
        GlobalValue.Write(ctx, "GetRegCodeTime", "" + now());
        GlobalValue.Write(ctx, "Register", "1");
        assertTrue(UsrRegister.registerIsEnable(ctx));
        assertFalse(UsrRegister.forgetpwdIsEnable(ctx));
        PasswdLogin login = loginScreen();
        // The login screen reads the same stored values; waitFor allows the link to be turned off
        // after setup has returned.
        waitFor("reset link off", () -> !login.findViewById(R.id.pwd_lost).isEnabled());
        assertTrue(login.findViewById(R.id.register).isEnabled());
        GlobalValue.Write(ctx, "Register", "0");
        assertFalse(UsrRegister.registerIsEnable(ctx));
        assertTrue(UsrRegister.forgetpwdIsEnable(ctx));
        // Sixty-one seconds back puts the request outside the 60-second window, so both flows are
        // allowed again whatever "Register" holds.
        GlobalValue.Write(ctx, "GetRegCodeTime", "" + (now() - 61));
        assertTrue(UsrRegister.registerIsEnable(ctx));
        assertTrue(UsrRegister.forgetpwdIsEnable(ctx));

        GlobalValue.Write(ctx, "GetRegCodeTime", "" + now());
        Intent register = new Intent(ctx, UsrRegister.class).putExtra("register", 1);
        // With a request made just now, the screen locks both the code button and the account
        // field.
        UsrRegister locked = Robolectric.buildActivity(UsrRegister.class, register).setup().get();
        assertFalse(locked.findViewById(R.id.btn_regcode).isEnabled());
        assertFalse(locked.findViewById(R.id.accountedit).isEnabled());
        // Fifty-eight seconds back leaves about two seconds of window, so the button re-enables
        // while waitFor is still polling.
        GlobalValue.Write(ctx, "GetRegCodeTime", "" + (now() - 58));
        UsrRegister reg = Robolectric.buildActivity(UsrRegister.class, register).setup().get();
        waitFor("get code enabled", () -> reg.findViewById(R.id.btn_regcode).isEnabled());
        assertTrue(reg.findViewById(R.id.accountedit).isEnabled());
        type(reg, R.id.passwordedit, "secret1");
        // After the unlock, the 1.2 s pause checks that the unlock step does not run again and
        // wipe the password that was just typed.
        pause(1200);
        assertEquals("secret1", ((EditText) reg.findViewById(R.id.passwordedit)).getText().toString());
    }
}
