package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.android.server.wm.DisplayPolicy;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DesktopSessionTest {

    private final List<String> calls = new CopyOnWriteArrayList<>();

    private void record(Object wms, String name, Class<?>... types) throws NoSuchMethodException {
        XposedBridge.hookMethod(wms.getClass().getDeclaredMethod(name, types), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                StringBuilder sb = new StringBuilder(name);
                for (Object a : p.args) sb.append(' ').append(a);
                calls.add(sb.toString());
                p.setResult(null);
            }
        });
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
        return done.getAsBoolean();
    }

    @Test public void applyBroadcastSetsTheMonitorDimsAroundHdrAndFitsTheStatusBar() throws Throwable {
        Start.boot();
        Context app = RuntimeEnvironment.getApplication();
        Object wms = WindowManagerGlobal.getWindowManagerService();
        record(wms, "setForcedDisplaySize", int.class, int.class, int.class);
        record(wms, "setForcedDisplayDensityForUser", int.class, int.class, int.class);

        int id = Phone.plug();
        Thread.sleep(200);

        ModuleClient.prefs(app).edit()
                .putString(Prefs.K_RESOLUTION, "1280x720")
                .putString(Prefs.K_DENSITY, "240")
                .putBoolean(Prefs.K_KEEP_AWAKE, true).commit();
        app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        assertTrue(calls.toString(), waitFor(() -> calls.size() >= 2));
        assertEquals("setForcedDisplaySize " + id + " 1280 720", calls.get(0));
        assertEquals("setForcedDisplayDensityForUser " + id + " 240 -2", calls.get(1));
        assertTrue(waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld()));

        // Switching keep-awake off releases the screen.
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_KEEP_AWAKE, false).commit();
        app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        assertTrue(waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));

        // Auto-dim lays a veil over the monitor and darkens it in a dark room.
        SensorManager sm = AltTabHooks.systemContext().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSm = shadowOf(sm);
        shadowSm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_AUTO_DIM, true).commit();
        app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        assertTrue(waitFor(() -> shadowSm.hasListener(ReflectionHelpers.getStaticField(MonitorDimmer.class, "listener"))));
        SensorEvent dark = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_LIGHT))
                .setValues(new float[]{0f}).setTimestamp(1).build();
        AltTabHooks.handler().post(() -> shadowSm.sendSensorEventToListeners(dark));
        assertTrue(waitFor(() -> ModuleClient.parse(Start.send("status", false)) != null
                && Start.send("status", false).contains("auto-dim: active, lux=0 dim=50%")));

        // HDR on the monitor pauses the dimming at the next poll.
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(id)).setHdrSdrRatio(1.5f);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> Start.send("status", false).contains("auto-dim: active (paused: HDR)")));

        // With fit-status-bar on, an app window on the monitor keeps clear of the status bar.
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_FIT_STATUS_BAR, true).commit();
        app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        assertTrue(waitFor(() -> MonitorInsets.enabled));
        Method adjust = null;
        for (Method m : DisplayPolicy.class.getDeclaredMethods())
            if (m.getName().equals("adjustWindowParamsLw")) adjust = m;
        XposedBridge.hookMethod(adjust, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                ((WindowManager.LayoutParams) p.args[1]).setFitInsetsSides(WindowInsets.Side.LEFT);
                p.setResult(null);
            }
        });
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
        attrs.setFitInsetsTypes(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        XposedBridge.invokeHooked(adjust, null, new Object[]{new AppWindow(id), attrs});
        assertEquals(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars(), attrs.getFitInsetsTypes());
        assertEquals(WindowInsets.Side.LEFT | WindowInsets.Side.TOP, attrs.getFitInsetsSides());
        // The phone's windows are left alone.
        attrs.setFitInsetsTypes(WindowInsets.Type.navigationBars());
        XposedBridge.invokeHooked(adjust, null, new Object[]{new AppWindow(0), attrs});
        assertEquals(WindowInsets.Type.navigationBars(), attrs.getFitInsetsTypes());
    }

    /** A window as the window manager holds it. */
    static final class AppWindow {
        final int display;

        AppWindow(int display) { this.display = display; }

        int getDisplayId() { return display; }
    }
}
