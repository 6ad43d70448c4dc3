/*
 * Quick Settings tile that shows and flips the "touchpad" flag stored in the module's shared
 * preferences. onStartListening() shows the stored value, or marks the tile unavailable when the
 * preferences cannot be obtained. A click, deferred until unlock when the device is locked,
 * inverts the state, saves it, refreshes the tile and sends a touchpad_on or touchpad_off command
 * through ModuleClient.
 */
package io.meltano.hyperdesktop;

import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Tile del pannello rapido che attiva o disattiva il touchpad di HyperDesktop. */
public class TouchpadTile extends TileService {

  @Override
  public void onStartListening() {
    Tile tile = getQsTile();
    if (tile == null) return;
    SharedPreferences sp = ModuleClient.prefs(this);
    if (sp == null) {
      tile.setState(Tile.STATE_UNAVAILABLE);
      tile.setSubtitle(getString(R.string.tile_not_active));
      tile.updateTile();
      return;
    }
    show(tile, sp.getBoolean(Prefs.K_TOUCHPAD, Prefs.D_TOUCHPAD));
  }

  @Override
  public void onClick() {
    // On a locked device the toggle runs only after the user unlocks.
    if (isLocked()) {
      unlockAndRun(
          new Runnable() {
            @Override
            public void run() {
              toggle();
            }
          });
      return;
    }
    toggle();
  }

  private void toggle() {
    Tile tile = getQsTile();
    SharedPreferences sp = ModuleClient.prefs(this);
    if (tile == null || sp == null) return;
    // The new state comes from what the tile currently shows, not from the preferences; an
    // inactive or unavailable tile turns on.
    boolean on = tile.getState() != Tile.STATE_ACTIVE;
    // commit() writes synchronously, so the preference is stored before the command is sent.
    sp.edit().putBoolean(Prefs.K_TOUCHPAD, on).commit();
    show(tile, on);
    ModuleClient.send(this, on ? "touchpad_on" : "touchpad_off", false, null);
  }

  /** Scrive la modalità mostrata; uguale per onStartListening e per un click. */
  private void show(Tile tile, boolean on) {
    tile.setLabel(getString(R.string.tile_touchpad));
    tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
    tile.setSubtitle(getString(on ? R.string.tile_on : R.string.tile_off));
    tile.updateTile();
  }
}
