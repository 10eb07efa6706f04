package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.prirorel.fedlib.ConfigVar;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J1 launch, J2 intro slides, J3 sign in with Google, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void setUp() {
        StandIns.use();
    }

    @Test
    public void launchGoesOnOnlyWithAValidAppVersionAndAServer() {
        assertEquals(SliderActivity.class, new AppDriver().start(SplashScreenActivity.class).current().getClass());

        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        AppDriver refused = new AppDriver().start(SplashScreenActivity.class);
        assertNull(refused.current());
        assertEquals(List.of("Invalid app version"), refused.toasts());

        ConfigVar.M_REMOTE_REST_PORT = "1"; // nothing listens there
        AppDriver unreachable = new AppDriver().start(SplashScreenActivity.class);
        assertNull(unreachable.current());
        assertEquals(List.of("Can't connect to server"), unreachable.toasts());
    }

    @Test
    public void slidesShowUntilPagedPastTheLastOne() {
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).swipe().swipe();
        assertEquals(SliderActivity.class, app.current().getClass());
        app.swipe();
        assertEquals(LoginViaGoogleNew.class, app.current().getClass());
        assertEquals(LoginViaGoogleNew.class, new AppDriver().start(SplashScreenActivity.class).current().getClass());
    }

    @Test
    public void signInRegistersTheAuthCodeAndOpensHome() {
        String email = "j3-" + System.nanoTime() + "@example.com";
        System.clearProperty("standin.signin.email");
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).click("Continue").click("Sign in with Google");
        assertEquals(LoginViaGoogleNew.class, app.current().getClass()); // the user closed the account chooser

        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code-j3");
        try {
            app.click("Sign in with Google");
        } finally {
            System.clearProperty("standin.signin.email");
            System.clearProperty("standin.signin.authCode");
        }
        assertEquals(Home_fltr.class, app.current().getClass());
        // no folders yet
        assertEquals(List.of("Menu", "Home", email, "My folders", "New folder", "Retrieve a folder", "[Search by name or email]"), app.texts());
        assertTrue(FedLibController.getInstance().isAuthCodeValid(email, "code-j3"));
    }
}
