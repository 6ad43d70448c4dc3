/*
 * Boots the module and checks the diagnostic log for each hooked process. It then calls the
 * firmware's own classes to see the hooks change their results. Finally it loads an unscoped
 * package and confirms the module does nothing there.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.android.server.display.SecondaryDisplayPolicy;
import com.android.settings.connecteddevice.display.DisplayTopologyPreferenceController;
import com.android.wm.shell.shared.desktopmode.DesktopModeStatus;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadTest {

    @Test public void bootHooksEachScopedPackageAndLeavesOthersAlone() throws Throwable {
        Start.boot();
        String log = XLog.recent();
        assertTrue(log, log.contains("[diag] system_server v1.12.14: gate OK"));
        assertTrue(log, log.contains("keys OK"));
        assertTrue(log, log.contains("[diag] com.android.settings v1.12.14"));
        assertTrue(log, log.contains("[diag] com.android.systemui v1.12.14"));
        assertTrue(log, log.contains("[control] pronto per i comandi dell'app"));
        assertFalse(log, log.contains("MISSING"));

        // The firmware's own calls meet the hooks: the policy leaves mirroring off, the topology
        // entry is hidden (3), and the monitor (not the phone) may run a desktop.
        Context app = RuntimeEnvironment.getApplication();
        XposedHelpers.callMethod(new SecondaryDisplayPolicy(app), "forceEnableMirrorBuiltInDisplaySettingIfNeeded");
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "mirror_built_in_display", 0));
        assertEquals(3, XposedHelpers.callMethod(new DisplayTopologyPreferenceController(), "getAvailabilityStatus"));
        assertEquals(true, XposedHelpers.callStaticMethod(DesktopModeStatus.class, "isDesktopModeSupportedOnDisplay", 2));
        // Display 0 is Display.DEFAULT_DISPLAY, the phone's own panel, so desktop mode is refused
        // there.
        assertEquals(false, XposedHelpers.callStaticMethod(DesktopModeStatus.class, "isDesktopModeSupportedOnDisplay", 0));
        // The log is captured after the firmware calls, so the comparison below sees only what the
        // unscoped package adds.
        log = XLog.recent();

        XC_LoadPackage.LoadPackageParam other = new XC_LoadPackage.LoadPackageParam();
        other.packageName = "com.example.other";
        other.processName = "com.example.other";
        other.classLoader = getClass().getClassLoader();
        // The package and process name match none of the scoped targets, so handleLoadPackage must
        // return without hooking or logging.
        new MainHook().handleLoadPackage(other);
        // Comparing the whole recent log catches any added line, even when the 200-line buffer is
        // full, because the oldest line would drop out and the text would still change.
        assertEquals(log, XLog.recent());
    }
}
