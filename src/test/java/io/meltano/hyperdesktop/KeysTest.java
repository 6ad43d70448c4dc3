/*
 * Drives the module's key handling through Phone.key, whose result is 1 when a key goes on to the
 * system and 0 when it is swallowed. It checks the Alt+Tab switcher bar and the path of a monitor
 * screenshot into MediaStore. waitFor is shared with the other tests to poll for effects made on
 * other threads, and selected reads the switcher's tiles by reflection. A second test exercises
 * the screenshot content provider on its own.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    /**
     * Polls up to 200 times with 10 ms sleeps, about two seconds, and stops early once the
     * condition holds. It then returns one final check, so a condition met during the last sleep
     * still counts.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
        return done.getAsBoolean();
    }

    /** Index of the highlighted tile of the switcher bar, or -1 when no bar is shown. */
    private static int selected() {
        // Reflection reaches the private static tiles array, which is null while no bar is shown.
        View[] tiles = ReflectionHelpers.getStaticField(SwitcherOverlay.class, "tiles");
        if (tiles == null) return -1;
        // The bar fills its tiles on the switcher's thread.
        for (int i = 0; i < tiles.length; i++) if (tiles[i] != null && tiles[i].getBackground() != null) return i;
        return -1;
    }

    @Test public void altTabCyclesTheMonitorsTasksAndScreenshotsReachMediaStore() throws Throwable {
        Start.boot();
        // Without a monitor every key stays the phone's, and an app opens on the phone.
        assertEquals(1, Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON));
        // This app is opened while no monitor is plugged, so it goes to the phone and does not add
        // a tile to the monitor's switcher later.
        Phone.open(BuildConfig.APPLICATION_ID);
        int monitor = Phone.plug();
        // Three apps on the monitor; the dock's desktop and the stock home stay out of the switcher.
        for (String pkg : Phone.APPS) Phone.open(pkg);
        // The command makes the dock's desktop the top task, as the wait confirms, so the three
        // apps sit behind it when Alt+Tab starts.
        Start.host("meta+d");
        assertTrue(waitFor(() -> Phone.tasks.get(0).topActivity.getPackageName().equals(Prefs.launcherPkg())));

        // Alt+Tab opens the switcher on the app used before, Tab moves on, Shift+Tab goes back.
        assertEquals(0, Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON));
        assertEquals(0, Phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON));
        // The first Alt+Tab highlights index 1, the app used before the current one, rather than
        // index 0.
        assertTrue(waitFor(() -> selected() == 1));
        View[] tiles = ReflectionHelpers.getStaticField(SwitcherOverlay.class, "tiles");
        assertEquals(3, tiles.length);
        Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON);
        assertTrue(waitFor(() -> selected() == 2));
        Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON);
        Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON);
        // Starting from index 2, each Shift+Tab steps back once: 2 to 1, then 1 to 0.
        assertTrue(waitFor(() -> selected() == 0));
        // Releasing Alt passes to the system and closes the bar.
        assertEquals(1, Phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0));
        assertTrue(waitFor(() -> selected() == -1));
        // The failure message carries the recent log, so a missing session line shows what was
        // logged instead.
        assertTrue(String.join("\n", XLog.recent()), String.join("\n", XLog.recent())
                .contains("[alttab] nuova sessione sul display " + monitor + ": 3 app"));

        // Win+Shift+S is swallowed whole, and the monitor's picture lands in MediaStore.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The first row MediaStore makes.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(images, "1"), png);
        int meta = KeyEvent.META_META_ON | KeyEvent.META_SHIFT_ON;
        assertEquals(0, Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, meta));
        assertEquals(0, Phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, meta));
        // Releasing Meta is also swallowed, so the system never sees any part of the chord.
        assertEquals(0, Phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0));
        // The wait is on the update that sets IS_PENDING, which comes after the picture is
        // written, so by then the insert is there as well.
        assertTrue(waitFor(() -> shadowOf(resolver).getUpdateStatements().size() == 1));
        ShadowContentResolver.InsertStatement row = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(images, row.getUri());
        assertTrue(row.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("Screenshot_\\d{8}-\\d{6}_monitor\\.png"));
        assertEquals(0, (int) shadowOf(resolver).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // Bytes 1 to 3 of the standard PNG signature spell PNG, so this confirms that a PNG file
        // was written.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, "US-ASCII"));
    }

    /**
     * The provider refuses read mode with FileNotFoundException and accepts write mode. Closing
     * the write descriptor produces a MediaStore row whose name has the space and colon turned
     * into underscores and .png appended.
     */
    @Test public void shotProviderOnlyWritesAndCleansTheName() throws Throwable {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shot = Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".shots/my shot:1");
        try {
            resolver.openFileDescriptor(shot, "r");
            throw new AssertionError("read allowed");
        } catch (FileNotFoundException expected) {
        }
        resolver.openFileDescriptor(shot, "w").close();
        // The row's update shows up after close rather than at once, so it is polled for before
        // the name is read.
        assertTrue(waitFor(() -> !shadowOf(resolver).getUpdateStatements().isEmpty()));
        assertEquals("my_shot_1.png", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }
}
