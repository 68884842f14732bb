/*
 * Checks that the app class, started by Robolectric from the manifest, logs its OneSignal push
 * subscription id exactly six times. No read may come in the first 1499 ms of looper time, six
 * must have come by the 9 s mark, and none may follow in the next ten seconds.
 */
package com.example.CasCneW2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApplicationClassTest {

    @Test
    public void logsThePushSubscriptionSixTimesOverNineSeconds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(0, reads());
        // 1499 + 7501 ms brings the paused looper's clock to exactly 9000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7501));
        assertEquals(6, reads());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(6, reads());
    }

    private static long reads() {
        return ShadowLog.getLogsForTag("OneSignal").stream().filter(l -> l.msg.startsWith("PushSub ID=")).count();
    }
}
