package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void commandsChangeStateAndEveryReplyCarriesTheStatus() throws Throwable {
        Start.boot();
        Map<String, String> status = ModuleClient.parse(Start.send("status", false));
        assertEquals("1.12.14", status.get("version"));
        assertEquals("1", status.get("enabled"));
        assertEquals("-1", status.get("monitor"));
        assertEquals("normal", status.get("phone"));
        assertEquals("false", status.get("touchpad"));

        // An unknown command changes nothing but still answers.
        assertEquals(status, ModuleClient.parse(Start.send("bogus", false)));

        // show_ime_off turns the secure setting off and reports it.
        Settings.Secure.putInt(app.getContentResolver(), ModuleControl.KEY_SHOW_IME, 1);
        assertEquals("0", ModuleClient.parse(Start.send("show_ime_off", false)).get("show_ime"));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), ModuleControl.KEY_SHOW_IME));

        // Mirroring needs a monitor in desktop mode; desktop writes the setting back to 0.
        assertEquals("-1", ModuleClient.parse(Start.send("mirror", false)).get("mirror"));
        int monitor = Phone.plug();
        Map<String, String> mirrored = ModuleClient.parse(Start.send("mirror", false));
        assertEquals("1", mirrored.get("mirror"));
        assertEquals(String.valueOf(monitor), mirrored.get("monitor"));
        assertEquals("0", ModuleClient.parse(Start.send("desktop", false)).get("mirror"));

        // The report adds the diagnostics, the monitor's layout with an app opened on it, and
        // the recent log.
        Phone.open(Phone.APPS[0]);
        String report = Start.send("report", true);
        assertTrue(report, report.startsWith("version=1.12.14\n"));
        assertTrue(report, report.contains("\n=== system_server ===\n[diag] "));
        // Each process adds its section once.
        for (String section : new String[]{"=== system_server ===", "=== systemui ==="})
            assertEquals(report, 2, report.split(section, -1).length);
        assertTrue(report, report.contains("--- monitor ---\ndisplay " + monitor + " bounds=[0,0][1920,1080]\nwin ty=1 "
                + Phone.APPS[0] + " '" + Phone.APPS[0] + ".MainActivity' frame=[0,0][1920,1080] mode=fullscreen fit=0x0"));
        assertTrue(report, report.contains("\ninsets: InsetsState: {mDisplayFrame=Rect(0, 0 - 1920, 1080)"));
        assertTrue(report, report.contains("[control] monitor -> DESKTOP (riquadro)"));

        // disable acts only once the app has switched the module off, and mirrors the monitor.
        assertEquals("0", ModuleClient.parse(Start.send("disable", false)).get("mirror"));
        ModuleClient.prefs(app).edit().putBoolean(Prefs.K_ENABLED, false).commit();
        Map<String, String> off = ModuleClient.parse(Start.send("disable", false));
        assertEquals("0", off.get("enabled"));
        assertEquals("1", off.get("mirror"));
        // With the module off, desktop is refused.
        assertEquals("1", ModuleClient.parse(Start.send("desktop", false)).get("mirror"));
    }

    @Test public void parseReadsTheHeaderOnly() {
        assertNull(ModuleClient.parse(null));
        assertNull(ModuleClient.parse("hello"));
        Map<String, String> f = ModuleClient.parse("version=1\na=b=c\nnoequals\n=x\na2=1\n\nz=9");
        assertEquals("b=c", f.get("a"));
        assertEquals(3, f.size());
    }
}
