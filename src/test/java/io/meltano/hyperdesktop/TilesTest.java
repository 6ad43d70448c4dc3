/*
 * Robolectric test of the two Quick Settings tiles after Start.boot: the monitor tile's subtitle
 * follows the module's state and its clicks toggle mirroring, checked through the status reply,
 * while the touchpad tile saves its setting and shows the touchpad.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    @Test public void tilesShowTheModuleAndSendItsCommands() throws Throwable {
        Start.boot();
        MonitorTile monitor = Robolectric.buildService(MonitorTile.class).create().get();
        monitor.onStartListening();
        // settle gives the tile's module query time to answer before the subtitle is read; without
        // a monitor it is inactive.
        Start.settle();
        Tile tile = monitor.getQsTile();
        assertEquals("No monitor", tile.getSubtitle());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        Phone.plug();
        monitor.onStartListening();
        Start.settle();
        assertEquals("Computer", tile.getSubtitle());
        // A click switches the monitor to mirroring through the module, and back.
        monitor.onClick();
        Start.settle();
        assertEquals("Mirroring", tile.getSubtitle());
        // The status reply confirms the click reached the module, not only the tile's text.
        assertEquals("1", ModuleClient.parse(Start.send("status", false)).get("mirror"));
        monitor.onClick();
        Start.settle();
        assertEquals("Computer", tile.getSubtitle());
        assertEquals("0", ModuleClient.parse(Start.send("status", false)).get("mirror"));

        // The touchpad tile saves the setting and opens the touchpad.
        TouchpadTile touchpad = Robolectric.buildService(TouchpadTile.class).create().get();
        touchpad.onStartListening();
        // No settle is needed here: the subtitle and state change at once from the saved setting.
        assertEquals("Off", touchpad.getQsTile().getSubtitle());
        touchpad.onClick();
        assertEquals(Tile.STATE_ACTIVE, touchpad.getQsTile().getState());
        assertTrue(ModuleClient.prefs(RuntimeEnvironment.getApplication()).getBoolean("touchpad", false));
        // Polls up to 100 times, 20 ms apart, idling the main looper, since the touchpad opens
        // asynchronously.
        for (int i = 0; i < 100 && !Touchpad.isShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Touchpad.isShown());
    }
}
