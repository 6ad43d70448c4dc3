/*
 * Starts the module and its app the way LSPosed and Android would, with Robolectric playing the
 * phone: boot() reads assets/xposed_init, creates the named hook class and hands it each scoped
 * package, then marks the boot complete so the command channel registers. run() then sends each
 * command of the start.commands property through ModuleClient and prints the reply:
 *   mvn -q test -Dtest=Start -Dstart.commands=status,touchpad_on,report
 * Tests share boot() and send().
 */
package io.meltano.hyperdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Looper;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The scope of the module, as LSPosed loads it. */
    static final String[] SCOPE = {"android", "com.android.settings", "com.android.systemui"};

    /** Runs only when start.commands is given; in the test suite it does nothing. */
    @Test public void run() throws Throwable {
        String commands = System.getProperty("start.commands");
        if (commands == null) return;
        boot();
        for (String cmd : commands.split(",")) {
            if (cmd.isEmpty()) continue;
            System.out.println("> " + cmd);
            System.out.println(send(cmd, "report".equals(cmd)));
        }
    }

    /** Loads the module into each scoped package, as LSPosed does at boot. */
    static void boot() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // LSPosed lets a module that declares xposedsharedprefs open its preferences
        // world-readable, which Android refuses to apps targeting N or later.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
        String entry;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(app.getAssets().open("xposed_init")))) {
            entry = r.readLine().trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entry)
                .getDeclaredConstructor().newInstance();
        for (String pkg : SCOPE) {
            XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
            lp.packageName = pkg;
            lp.processName = pkg;
            lp.classLoader = Start.class.getClassLoader();
            module.handleLoadPackage(lp);
        }
        // SystemUI's application starts; each process keeps its own copy of ModuleControl's
        // registered flag, so system_server's copy starts false again.
        XposedBridge.invokeHooked(Instrumentation.class.getDeclaredMethod(
                "callApplicationOnCreate", Application.class), new Instrumentation(), new Object[]{app});
        ReflectionHelpers.setStaticField(ModuleControl.class, "registered", false);
        ShadowSystemProperties.override("sys.boot_completed", "1");
        // ModuleControl registers 15 s after system_server starts.
        awaitChannel(16);
    }

    /** Lets the given seconds pass, then waits for system_server's command receiver. */
    static void awaitChannel(int seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getStaticField(ModuleControl.class, "registered"); i++) {
            Thread.sleep(10);
        }
    }

    /** Sends a command through the app's client and waits for the reply. */
    static String send(String cmd, boolean diag) {
        AtomicReference<String> reply = new AtomicReference<>();
        ModuleClient.send(RuntimeEnvironment.getApplication(), cmd, diag, reply::set);
        // The receivers answer on their own threads: wait for them in real time, then let a hop
        // that got no answer time out.
        for (int i = 0; i < 500 && reply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        if (reply.get() == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        return reply.get();
    }
}
