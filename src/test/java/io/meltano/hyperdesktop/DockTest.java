package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DockTest {

    @Test public void theLaunchersServiceFollowsTheMonitorAndOthersStay() throws Throwable {
        Start.boot();
        ComponentName dock = new ComponentName(Prefs.launcherPkg(), Prefs.launcherPkg() + ".DockService");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(dock);
        pm.addIntentFilterForService(dock, new IntentFilter("android.accessibilityservice.AccessibilityService"));
        ContentResolver cr = AltTabHooks.systemContext().getContentResolver();
        Settings.Secure.putString(cr, "enabled_accessibility_services", "a.b/.Reader");

        ExternalDisplayGate.present = true;
        DockAccessibility.onExternalAdded();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(KeysTest.waitFor(() -> ("a.b/.Reader:" + dock.flattenToString())
                .equals(Settings.Secure.getString(cr, "enabled_accessibility_services"))));
        assertEquals(1, Settings.Secure.getInt(cr, "accessibility_enabled", 0));

        ExternalDisplayGate.present = false;
        DockAccessibility.onExternalRemoved();
        assertTrue(KeysTest.waitFor(() -> "a.b/.Reader"
                .equals(Settings.Secure.getString(cr, "enabled_accessibility_services"))));
    }
}
