package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DockTest {

    @Test public void choosingDesktopStartsTheDockOnTheMonitorInsteadOfTheStockOneAndUnplugEndsTheSession() throws Throwable {
        Start.boot();
        Application app = RuntimeEnvironment.getApplication();
        // The phone's dock: its accessibility service and its desktop.
        String pkg = Prefs.launcherPkg();
        ComponentName dock = new ComponentName(pkg, pkg + ".DockService");
        ComponentName home = new ComponentName(pkg, pkg + ".Desktop");
        ContentResolver cr = AltTabHooks.systemContext().getContentResolver();
        Settings.Secure.putString(cr, "enabled_accessibility_services", "a.b/.Reader");

        // With "Block the stock desktop" on, the phone's own desktop does not start on the monitor.
        // The hooks read the settings again a second later.
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_BLOCK_STOCK_HOME, true).commit();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The user picks Desktop in SystemUI's dialog: the dock's service is turned on, and its
        // desktop starts on the monitor once the service had its time.
        int monitor = Phone.plug();
        assertTrue(Phone.tasks.stream().noneMatch(t -> SecondaryHomeHooks.CLS.equals(t.topActivity.getClassName())));
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            started = shadowOf(app).getNextStartedActivityForResult();
        }
        assertEquals("a.b/.Reader:" + dock.flattenToString(),
                Settings.Secure.getString(cr, "enabled_accessibility_services"));
        assertEquals(1, Settings.Secure.getInt(cr, "accessibility_enabled", 0));
        assertEquals(home, started.intent.getComponent());
        assertEquals(monitor, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

        // Unplugged, the dock's service goes, the phone is given back and no monitor is left.
        Phone.unplug();
        assertTrue(KeysTest.waitFor(() -> "a.b/.Reader"
                .equals(Settings.Secure.getString(cr, "enabled_accessibility_services"))));
        Map<String, String> status = ModuleClient.parse(Start.send("status", false));
        assertEquals("-1", status.get("monitor"));
        assertEquals("normal", status.get("phone"));
    }
}
