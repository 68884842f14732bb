/*
 * Initializes OneSignal with verbose logging when the app process starts, then posts six delayed
 * tasks to the main thread. Each task reads the current user's push subscription and logs its ID
 * and opt-in state.
 */
package com.example.CasCneW2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

public class ApplicationClass extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");

        // Log the push subscription state a few times while registration settles
        Handler h = new Handler(Looper.getMainLooper());
        for (int i = 1; i <= 6; i++) {
            // Delays grow linearly: i=1 gives 1500 ms and i=6 gives 9000 ms, so the reads land 1.5
            // seconds apart.
            final int delay = i * 1500;
            h.postDelayed(() -> {
                try {
                    // If the user, subscription or ID is null, an empty ID and optedIn=false are
                    // logged.
                    String subId = "";
                    boolean optedIn = false;
                    if (OneSignal.getUser() != null && OneSignal.getUser().getPushSubscription() != null) {
                        String pid = OneSignal.getUser().getPushSubscription().getId();
                        if (pid != null) {
                            subId = pid;
                        }
                        optedIn = OneSignal.getUser().getPushSubscription().getOptedIn();
                    }
                    Log.d("OneSignal", "PushSub ID=" + subId + " | optedIn=" + optedIn);
                } catch (Throwable t) {
                    Log.w("OneSignal", "PushSub read failed", t);
                }
            }, delay);
        }
    }
}
