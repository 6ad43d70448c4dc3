package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        XC_LoadPackage.LoadPackageParam other = new XC_LoadPackage.LoadPackageParam();
        other.packageName = "com.example.other";
        other.processName = "com.example.other";
        other.classLoader = getClass().getClassLoader();
        new MainHook().handleLoadPackage(other);
        assertEquals(log, XLog.recent());
    }
}
