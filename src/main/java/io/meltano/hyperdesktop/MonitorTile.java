/*
 * Quick Settings tile that shows whether the monitor is in computer or mirroring mode and switches
 * between them. Each request goes through ModuleClient and answers in update(), which parses the
 * key/value reply, stores it in last and redraws the tile. toggle() decides from that stored
 * reply, so a click before any reply only triggers a new status request.
 */
package io.meltano.hyperdesktop;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.Map;

/**
 * Tile del modulo: alterna il monitor tra modalita' computer e mirroring.
 */
public class MonitorTile extends TileService {

    /**
     * The last parsed reply, or null if there has been none yet or the last reply could not be
     * parsed.
     */
    private Map<String, String> last;

    @Override
    public void onStartListening() {
        ModuleClient.send(this, "status", false, this::update);
    }

    @Override
    public void onClick() {
        // On the lock screen, the toggle runs only after the user unlocks.
        if (isLocked()) unlockAndRun(this::toggle);
        else toggle();
    }

    private void toggle() {
        Map<String, String> s = last;
        Tile tile = getQsTile();
        // Without a known state, and likewise when the module reports itself disabled, the click
        // only asks for a fresh status.
        if (s == null || tile == null) { onStartListening(); return; }
        if ("0".equals(s.get("enabled"))) { onStartListening(); return; }
        boolean mirroring = "1".equals(s.get("mirror"));
        boolean noMonitor = "-1".equals(s.get("monitor"));
        // Senza monitor collegato si passa a computer solo dal mirroring;
        // altrimenti ci si limita ad aggiornare lo stato.
        if (mirroring || !noMonitor) {
            // show's second argument means computer: coming from mirroring, the tile shows
            // computer, otherwise mirroring. The module's reply then corrects the tile through
            // update().
            show(tile, mirroring);  // mostrare il nuovo stato subito, senza attendere
            ModuleClient.send(this, mirroring ? "desktop" : "mirror", false, this::update);
            return;
        }
        onStartListening();
    }

    private void update(String resp) {
        Tile tile = getQsTile();
        if (tile == null) return;
        Map<String, String> s = ModuleClient.parse(resp);
        last = s;
        tile.setLabel(getString(R.string.tile_monitor));
        if (s == null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setSubtitle(getString(R.string.tile_not_active));
            tile.updateTile();
            return;
        }
        if ("0".equals(s.get("enabled"))) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setSubtitle(getString(R.string.tile_disabled));
            tile.updateTile();
            return;
        }
        boolean mirroring = "1".equals(s.get("mirror"));
        boolean noMonitor = "-1".equals(s.get("monitor"));
        // With no monitor and no mirroring there is nothing to switch, so the tile is inactive.
        if (!mirroring && noMonitor) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setSubtitle(getString(R.string.tile_no_monitor));
            tile.updateTile();
            return;
        }
        // In every remaining case, the tile is active exactly when the monitor is not mirroring.
        show(tile, !mirroring);
    }

    private void show(Tile tile, boolean computer) {
        tile.setLabel(getString(R.string.tile_monitor));
        tile.setState(computer ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setSubtitle(getString(computer ? R.string.tile_computer : R.string.tile_mirroring));
        tile.updateTile();
    }
}
