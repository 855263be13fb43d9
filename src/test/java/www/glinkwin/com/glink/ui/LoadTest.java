/*
 * Checks the start screens under Robolectric. Load, the splash, hands over to PasswdLogin after
 * its delay. Guid, shown when the nouser flag is set, starts nothing if it is gone before its
 * delay ends. Each test begins from a fresh app state through AppTestHelper.restart.
 */
package www.glinkwin.com.glink.ui;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AppTestHelper;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    @Before
    public void fresh() {
        AppTestHelper.restart();
    }

    // On a fresh install the splash hands over to the login screen.
    @Test
    public void freshInstallOpensLogin() {
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        // Runs the main looper 4 s ahead so the splash's delayed hand-over fires.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(PasswdLogin.class.getName(), next.getComponent().getClassName());
        PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.accountedit));
        assertNotNull((EditText) login.findViewById(R.id.passwordedit));
        assertNotNull(login.findViewById(R.id.btn_login));
        assertNotNull(login.findViewById(R.id.noregister));

        // with location allowed, the next start asks for no permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(Robolectric.buildActivity(Load.class).setup().get()).getLastRequestedPermission());
    }

    // The splash of a guest left within its 3.5 s opens nothing afterwards.
    @Test
    public void splashLeftEarly() {
        // Marks the app as used without an account, which makes Guid the splash.
        GlobalValue.Write(RuntimeEnvironment.getApplication(), "nouser", "true");
        ActivityController<Guid> guid = Robolectric.buildActivity(Guid.class).setup();
        // At 1 s, still within the 3.5 s, the screen is destroyed. The 4 further seconds let any
        // pending start run, and none may.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        guid.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(guid.get()).getNextStartedActivity());
    }
}
