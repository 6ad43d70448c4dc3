package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskKeysTest {

    /** True once the phone's top task is the given package's, on the given display. */
    private static boolean top(String pkg, int display) throws InterruptedException {
        return KeysTest.waitFor(() -> {
            ActivityManager.RunningTaskInfo t = Phone.tasks.get(0);
            return t.topActivity.getPackageName().equals(pkg) && t.displayId == display;
        });
    }

    @Test public void hotkeysCloseFocusMoveAndShowTheDesktopOnTheMonitor() throws Throwable {
        Start.boot();
        int monitor = Phone.plug();
        String[] apps = Phone.APPS;
        for (String pkg : apps) Phone.open(pkg);

        // Alt+F4 closes the app on top.
        Start.host("alt+f4");
        assertTrue(KeysTest.waitFor(() -> Phone.tasks.stream().noneMatch(t -> t.topActivity.getPackageName().equals(apps[2]))));
        // Win+1 brings the first app opened to the front, not the most recent one.
        Start.host("meta+1");
        assertTrue(top(apps[0], monitor));
        // Win+Shift+arrow moves the app on top to the phone.
        Start.host("meta+shift+dpad_left");
        assertTrue(top(apps[0], 0));
        // Win+D starts the dock's desktop, then brings it back to the front.
        Start.host("meta+d");
        assertTrue(top(Prefs.launcherPkg(), monitor));
        Phone.open(apps[1]);
        Start.host("meta+d");
        assertTrue(top(Prefs.launcherPkg(), monitor));
        assertEquals(1, XLog.recent().split("Win\\+D: desktop del dock in primo piano", -1).length - 1);
    }
}
