/*
 * The start: Robolectric, the Android host here, creates ApplicationClass and the launcher activity from the
 * manifest, with the site's server played by PortalStub on 127.0.0.1, and runs the main looper for 10 seconds.
 * Run with -Drobolectric.logging=stdout to see the app's log (see README).
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import portal.PortalStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        PortalStub portal = PortalStub.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("portal_url", portal.url()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        portal.stop();
    }
}
