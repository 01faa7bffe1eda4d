package com.renterix.bz;

import android.os.Looper;
import android.os.SystemClock;

import com.renterix.bz.server.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the backend stand-in, xUtils pointed at this test's Application, and a
 * bounded wait that idles the main looper while real requests run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in (once) and points xUtils at the current Application. */
    public static void setUp() throws Exception {
        BackendServer.start();
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds or 8 seconds pass; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            SystemClock.sleep(20);
        }
    }
}
