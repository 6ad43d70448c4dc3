/*
 * Starts the module and its app the way LSPosed and Android would, with Robolectric playing the
 * phone: boot() reads assets/xposed_init, creates the named hook class and hands it each scoped
 * package, puts the phone around it (Phone), then marks the boot complete so the command channel
 * registers. run() then plays each phone event of the start.commands property (host()) or sends
 * the command through ModuleClient and prints the reply:
 *   mvn -q test -Dtest=Start -Dstart.commands=plug,open:com.android.deskclock,alt+tab,meta+p,status,unplug,app
 * Tests share boot(), settle() and send().
 */
package io.meltano.hyperdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
            if (!host(cmd)) System.out.println(send(cmd, "report".equals(cmd)));
            settle();
        }
    }

    /** Lets the module's threads finish what they do next, idling the main thread they may need. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Plays a phone event rather than a command: plug and unplug a monitor, a key such as alt+tab
     * or meta+shift+s typed on its keyboard, a finger swiping the touchscreen or three fingers on
     * it, app, which opens the settings screen and prints its texts, set:<key>=<value>, a setting
     * changed there (saved, then sent to the module), open:<package>, which opens
     * that app on the monitor from the dock, lux:<value>, the room's light, or keyboard, an app
     * on the monitor asking for the on-screen keyboard. False for a command.
     */
    static boolean host(String event) throws Throwable {
        if (event.equals("plug")) {
            System.out.println("monitor " + Phone.plug());
            // The dock waits for the monitor and its service, then settles.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        } else if (event.equals("unplug")) {
            Phone.unplug();
        } else if (event.equals("swipe")) {
            Phone.swipe();
        } else if (event.equals("three")) {
            Phone.three();
        } else if (event.startsWith("open:")) {
            String pkg = event.substring(5);
            System.out.println(Phone.open(pkg) ? "opened " + pkg + " on display " + Phone.monitor : pkg + " is not installed");
        } else if (event.startsWith("set:")) {
            String[] setting = event.substring(4).split("=", 2);
            Context app = RuntimeEnvironment.getApplication();
            SharedPreferences.Editor edit = ModuleClient.prefs(app).edit();
            if (setting[1].matches("true|false")) edit.putBoolean(setting[0], Boolean.parseBoolean(setting[1]));
            else edit.putString(setting[0], setting[1]);
            edit.commit();
            app.sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        } else if (event.startsWith("lux:")) {
            Phone.lux(Float.parseFloat(event.substring(4)));
        } else if (event.equals("keyboard")) {
            System.out.println("keyboard on display " + Phone.keyboard());
        } else if (event.equals("app")) {
            StringBuilder texts = new StringBuilder();
            texts(Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView(), texts);
            System.out.print(texts);
        } else if (event.contains("+")) {
            String[] keys = event.toUpperCase(Locale.ROOT).split("\\+");
            int meta = 0;
            for (int i = 0; i < keys.length - 1; i++) meta |= META.get(keys[i]);
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + keys[keys.length - 1]);
            Phone.key(KeyEvent.ACTION_DOWN, code, meta);
            Phone.key(KeyEvent.ACTION_UP, code, meta);
            for (int i = keys.length - 2; i >= 0; i--)
                Phone.key(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString("KEYCODE_" + keys[i] + "_LEFT"), 0);
        } else {
            return false;
        }
        return true;
    }

    private static final Map<String, Integer> META = Map.of("ALT", KeyEvent.META_ALT_ON,
            "SHIFT", KeyEvent.META_SHIFT_ON, "CTRL", KeyEvent.META_CTRL_ON, "META", KeyEvent.META_META_ON);

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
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
        // The phone around the module; SystemUI's application starts; each process keeps its own
        // copy of ModuleControl's registered flag, so system_server's copy starts false again.
        Application systemUi = Phone.install(app);
        XposedBridge.invokeHooked(Instrumentation.class.getDeclaredMethod(
                "callApplicationOnCreate", Application.class), new Instrumentation(), new Object[]{systemUi});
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
