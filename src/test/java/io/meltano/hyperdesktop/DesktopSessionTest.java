/*
 * Checks that the apply broadcast carries the saved preferences into the running session on one
 * plugged monitor. It covers size, refresh rate, density and wake lock first, then auto-dim with
 * its HDR pause, then status-bar fitting for apps on the monitor. Each step commits preferences
 * through ModuleClient, sends the apply broadcast and polls with KeysTest.waitFor, because the
 * effects land on other threads.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DesktopSessionTest {

    private static void apply(Context app) {
        // The broadcast is sent with the apply permission, so only receivers holding that
        // permission get it; every step commits its preferences before calling this.
        app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
    }

    @Test public void applyBroadcastSetsTheMonitorDimsAroundHdrAndFitsTheStatusBar() throws Throwable {
        Start.boot();
        Context app = RuntimeEnvironment.getApplication();
        int id = Phone.plug();
        Display monitor = app.getSystemService(DisplayManager.class).getDisplay(id);
        Point size = new Point();

        ModuleClient.prefs(app).edit()
                .putString(Prefs.K_RESOLUTION, "1280x720")
                .putString(Prefs.K_DENSITY, "240")
                .putString(Prefs.K_REFRESH, "30")
                .putBoolean(Prefs.K_KEEP_AWAKE, true).commit();
        apply(app);
        assertTrue(KeysTest.waitFor(() -> {
            monitor.getRealSize(size);
            // Size and refresh rate are checked in one condition, so the wait ends only once both
            // 1280x720 and 30 Hz are in place.
            return size.x == 1280 && size.y == 720 && monitor.getMode().getRefreshRate() == 30;
        }));
        // The log line records both the old and the new density, 160 to 240 dpi, so it shows the
        // density was actually changed.
        assertTrue(KeysTest.waitFor(() -> XLog.recent().contains("densita' del display " + id + ": 160 -> 240 dpi")));
        DisplayMetrics metrics = new DisplayMetrics();
        monitor.getRealMetrics(metrics);
        assertEquals(240, metrics.densityDpi);
        assertTrue(KeysTest.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld()));

        // A size turned the other way falls back to the native one; the density, set already,
        // is not set again. Switching keep-awake off releases the screen.
        ModuleClient.prefs(app).edit().putString(Prefs.K_RESOLUTION, "720x1280")
                .putBoolean(Prefs.K_KEEP_AWAKE, false).commit();
        apply(app);
        assertTrue(KeysTest.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
        assertTrue(KeysTest.waitFor(() -> {
            monitor.getRealSize(size);
            return size.equals(1920, 1080);
        }));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // density lines. The count is still one after the second apply, so the density already set
        // was not written again.
        assertEquals(1, XLog.recent().split("densita' del display", -1).length - 1);

        // Auto-dim lays a veil over the monitor and darkens it in a dark room.
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_AUTO_DIM, true).commit();
        apply(app);
        assertTrue(KeysTest.waitFor(() -> XLog.recent().contains("[dim] sensore light registrato")));
        Phone.lux(0);
        // With the light sensor at 0 lux, the status line reports the veil at 50%.
        assertTrue(KeysTest.waitFor(() -> Start.send("status", false).contains("auto-dim: active, lux=0 dim=50%")));

        // HDR on the monitor pauses the dimming at the next poll.
        shadowOf(monitor).setHdrSdrRatio(1.5f);
        // Advancing the paused main looper by four seconds gives the poll that reads the 1.5
        // HDR/SDR ratio its turn to run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(KeysTest.waitFor(() -> Start.send("status", false).contains("auto-dim: active (paused: HDR)")));

        // With fit-status-bar on, an app opened on the monitor keeps clear of its status bar; one
        // opened on the phone is left alone.
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_FIT_STATUS_BAR, true).commit();
        apply(app);
        assertTrue(KeysTest.waitFor(() -> MonitorInsets.enabled));
        Phone.open(Phone.APPS[0]);
        // Index 0 of Phone.tasks holds the task just opened, and its window attributes show what
        // the hook set.
        WindowManager.LayoutParams attrs = Phone.windows.get(Phone.tasks.get(0).taskId).mAttrs;
        // Status bars on all sides means the window is laid out clear of the monitor's status bar.
        assertEquals(WindowInsets.Type.statusBars(), attrs.getFitInsetsTypes());
        assertEquals(WindowInsets.Side.all(), attrs.getFitInsetsSides());
        // This activity is started from the app context with no launch display, so it opens on the
        // phone. Its fit types staying at 0 shows that the fitting applies only to windows on the
        // monitor.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(Phone.APPS[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(0, Phone.windows.get(Phone.tasks.get(0).taskId).mAttrs.getFitInsetsTypes());
    }
}
