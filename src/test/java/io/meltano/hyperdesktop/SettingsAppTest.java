/*
 * Robolectric tests that drive the settings screen after Start.boot has loaded the module,
 * checking clicks against the module's replies, the saved preferences and the diagnostics dialog.
 * The helpers build on each other: views flattens a view tree, find picks the first match from
 * that list, waitForText polls find while idling the main looper, and choices reads the pick list
 * opened by the widget after a label. A second test checks what the packaged manifest declares
 * through the PackageManager.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {

    /**
     * Adds v and then all its descendants depth-first, parent before children, so the list follows
     * layout order and the view right after a label is the next one laid out.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), out);
    }

    /**
     * Returns the first view in tree order of the given type whose text starts with text, or null
     * if none does; the cast means type must be a TextView or subclass, and the prefix match lets
     * a title find a longer label.
     */
    static <T extends View> T find(SettingsActivity a, Class<T> type, String text) {
        List<View> all = new ArrayList<>();
        views(a.getWindow().getDecorView(), all);
        for (View v : all)
            if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(text)) return type.cast(v);
        return null;
    }

    /**
     * Polls up to 300 times with a 20 ms sleep, about 6 s of real time, idling the main looper
     * each round so text posted from background threads appears; returns the full text, not just
     * the prefix, or null.
     */
    static String waitForText(SettingsActivity a, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView v = find(a, TextView.class, prefix);
            if (v != null) return v.getText().toString();
            Thread.sleep(20);
        }
        return null;
    }

    /** The items of the pick list that the button after the label opens. */
    private static CharSequence[] choices(List<View> all, TextView label) {
        // Clicks the view that follows the label in the flattened list, then reads the latest
        // alert dialog's adapter, so the items come from whichever dialog opened last.
        all.get(all.indexOf(label) + 1).performClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        CharSequence[] out = new CharSequence[items.getCount()];
        for (int i = 0; i < out.length; i++) out[i] = (CharSequence) items.getItem(i);
        return out;
    }

    @Test public void settingsReachTheHooksAndTheDiagnosticsReportTheModule() throws Throwable {
        Start.boot();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The active status is shown as soon as setup ends, while the module's line needs polling
        // because it arrives after a round trip.
        assertNotNull(find(a, TextView.class, a.getString(R.string.status_active)));
        assertNotNull(waitForText(a, "Module 1.12.14: all hooks attached"));
        // The module answers at once, the Monitor tile too, with the channel never restarted.
        assertEquals("1", ModuleClient.parse(Start.send("status", false)).get("enabled"));
        MonitorTile tile = Robolectric.buildService(MonitorTile.class).create().get();
        tile.onStartListening();
        // settle lets the tile's query to the module finish before the subtitle is read.
        Start.settle();
        assertEquals("No monitor", tile.getQsTile().getSubtitle());
        assertFalse(XLog.recent().contains("eccezione non gestita"));

        // A live switch is committed and broadcast: the hooks read it through XSharedPreferences.
        assertFalse(Prefs.touchpad());
        find(a, Switch.class, a.getString(R.string.touchpad_title)).performClick();
        // Prefs.refresh re-reads the saved values, so the assertion sees the click as the hooks
        // would.
        Prefs.refresh();
        assertTrue(Prefs.touchpad());

        // The report dialog holds the module's answer.
        find(a, Button.class, a.getString(R.string.diag_report_button)).performClick();
        // Waits up to about 3 s for a first toast, then polls up to 300 rounds for the latest
        // dialog holding a text that starts with "HyperDesktop Unlock".
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 1; i++) Thread.sleep(10);
        String text = null;
        for (int i = 0; i < 300 && text == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d != null) {
                List<View> all = new ArrayList<>();
                views(d.getWindow().getDecorView(), all);
                for (View v : all)
                    if (v instanceof TextView t && t.getText().toString().startsWith("HyperDesktop Unlock")) text = t.getText().toString();
            }
            Thread.sleep(20);
        }
        assertNotNull(text);
        // The report carries the touchpad setting switched on above and the system_server section.
        assertTrue(text, text.contains("touchpad=true;"));
        assertTrue(text, text.contains("=== system_server ==="));

        // A typed monitor value is normalised, refused or cleared.
        List<View> all = new ArrayList<>();
        views(a.getWindow().getDecorView(), all);
        int label = all.indexOf(find(a, TextView.class, a.getString(R.string.resolution_title)));
        EditText field = null;
        Button apply = null;
        // From the resolution label on, the first EditText is the field and the first Button that
        // is not a Switch is the apply button; Switch is excluded because it is itself a Button.
        for (View v : all.subList(label, all.size())) {
            if (field == null && v instanceof EditText e) field = e;
            if (apply == null && v instanceof Button b && !(v instanceof Switch)) apply = b;
        }
        android.content.SharedPreferences prefs = ModuleClient.prefs(a);

        // "1200 X 1920" is saved and shown back as "1200x1920", lowercase x without spaces.
        field.setText("1200 X 1920");
        apply.performClick();
        assertEquals("1200x1920", prefs.getString(Prefs.K_RESOLUTION, null));
        assertEquals("1200x1920", field.getText().toString());

        // "300x200" is refused: the field gets the invalid error and the saved value stays
        // "1200x1920".
        field.setText("300x200");
        apply.performClick();
        assertEquals(a.getString(R.string.resolution_invalid), field.getError().toString());
        assertEquals("1200x1920", prefs.getString(Prefs.K_RESOLUTION, null));

        // Empty text removes the key rather than saving an empty string.
        field.setText("");
        apply.performClick();
        assertFalse(prefs.contains(Prefs.K_RESOLUTION));

        // With the monitor plugged, its modes are offered to pick from.
        Phone.plug();
        // A new activity is built after plugging, so its setup sees the monitor and no modes hint
        // is shown.
        SettingsActivity picks = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(find(picks, TextView.class, a.getString(R.string.modes_hint)));
        all.clear();
        views(picks.getWindow().getDecorView(), all);
        // Item 1 is the native choice with the monitor's 1920×1080 appended; the refresh list is
        // leave, native, then 30, 50 and 60 Hz.
        assertEquals(a.getString(R.string.choose_native) + " (1920×1080)",
                choices(all, find(picks, TextView.class, a.getString(R.string.resolution_title)))[1]);
        assertEquals("[" + a.getString(R.string.choose_leave) + ", " + a.getString(R.string.choose_native) + ", 30 Hz, 50 Hz, 60 Hz]",
                Arrays.toString(choices(all, find(picks, TextView.class, a.getString(R.string.refresh_title)))));

        // The master switch turns the module off for the hooks as well.
        find(a, Switch.class, a.getString(R.string.master_title)).performClick();
        Prefs.refresh();
        assertFalse(ModuleState.refresh());
    }

    /**
     * The manifest must declare exactly two Quick Settings tile services, a provider at the app id
     * plus ".shots", and SettingsActivity as the launcher entry.
     */
    @Test public void manifestDeclaresTheAppsParts() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = BuildConfig.APPLICATION_ID;
        assertEquals(pkg, RuntimeEnvironment.getApplication().getPackageName());
        Intent tile = new Intent("android.service.quicksettings.action.QS_TILE").setPackage(pkg);
        assertEquals(2, pm.queryIntentServices(tile, 0).size());
        assertNotNull(pm.resolveContentProvider(pkg + ".shots", 0));
        Intent launcher = pm.getLaunchIntentForPackage(pkg);
        assertEquals(new ComponentName(pkg, SettingsActivity.class.getName()), launcher.getComponent());
        // A ".shots" authority under another package must not resolve.
        assertNull(pm.resolveContentProvider("io.github.example_dev.hyperdesktop.shots", 0));
    }
}
