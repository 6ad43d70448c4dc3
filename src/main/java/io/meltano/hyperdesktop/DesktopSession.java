/*
 * Applies the user's chosen settings to an external monitor and keeps the screen awake while the
 * monitor is connected. Plug and unplug events post work onto the AltTabHooks handler. On plug,
 * the settings receiver is registered, and after a short delay the refresh rate, resolution and
 * density are pushed through the display and window manager APIs, in that order. A broadcast from
 * the app re-reads Prefs and repeats those steps, and onHandlerLost re-creates the receiver and
 * the wakelock renewal on the handler. Static fields hold the single receiver and wakelock that
 * all these paths share.
 */
package io.meltano.hyperdesktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

/**
 * Sessione desktop sul monitor esterno: configurazione del display, wakelock
 * e ricezione delle impostazioni mandate dall'app.
 */
final class DesktopSession {

  /**
   * Passed as the user argument of the per-user density calls.
   */
  private static final int USER_CURRENT = -2;

  // Attesa prima di applicare la configurazione al monitor appena collegato.
  private static final int APPLY_DELAY_MS = 1500;

  /**
   * Kept so onHandlerLost can unregister it; receiverRegistered prevents a second registration.
   */
  private static BroadcastReceiver applyReceiver;
  private static boolean receiverRegistered;
  /**
   * Created on the first keep-awake request that has a context, then reused.
   */
  private static PowerManager.WakeLock wakeLock;

  // Durata del wakelock e intervallo con cui viene rinnovato.
  private static final long KEEP_AWAKE_LEASE_MS = 30 * 60_000L;
  /**
   * A 30 minute lease renewed every 10 minutes does not expire while renewals run; if they stop,
   * the lock lapses at most 30 minutes after the last acquire.
   */
  private static final long KEEP_AWAKE_RENEW_MS = 10 * 60_000L;

  /**
   * Re-reads the preference on every run, and setKeepAwake posts this runnable again, so the
   * renewal loop continues until the preference or display presence turns it off.
   */
  private static final Runnable RENEW_KEEP_AWAKE = new Runnable() {
    @Override
    public void run() {
      setKeepAwake(Prefs.keepAwake());
    }
  };

  private DesktopSession() {}

  /** Monitor collegato: registra il receiver e, dopo un attimo, configura il display. */
  static void onExternalAdded(int displayId) {
    // Runs right away on the handler, ahead of the delayed display configuration.
    AltTabHooks.handler().post(() -> {
      registerApplyReceiver();
      MonitorInsets.refresh();
      setKeepAwake(Prefs.keepAwake());
    });
    // If display 2 is replaced by display 3 within 1500 ms, externalId no longer matches 2 and
    // this stale task returns without touching either display.
    AltTabHooks.handler().postDelayed(() -> {
      // Si configura solo se il monitor esterno è ancora lo stesso.
      if (ExternalDisplayGate.externalId != displayId)
        return;
      applyDisplayConfig(displayId);
      MonitorDimmer.sync();
    }, APPLY_DELAY_MS);
  }

  /** Monitor scollegato: rilascia il wakelock e ferma l'oscuramento. */
  static void onExternalRemoved() {
    // Posted to the handler, so the release and stop run after any plug-in work already queued
    // there.
    AltTabHooks.handler().post(() -> {
      setKeepAwake(false);
      MonitorDimmer.stop();
    });
  }

  private static void registerApplyReceiver() {
    // Registers at most once until onHandlerLost resets the flag.
    if (receiverRegistered)
      return;
    Context context = AltTabHooks.systemContext();
    // Without a system context nothing is registered and the flag stays false, so a later call
    // tries again.
    if (context == null)
      return;
    try {
      BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
          // Prefs are reloaded first so every step below reads the values the app just saved.
          Prefs.refresh();
          MonitorInsets.refresh();
          if (!ExternalDisplayGate.present) {
            setKeepAwake(false);
            MonitorDimmer.stop();
            return;
          }
          // With the module off only the dimmer is stopped; the wakelock and display settings are
          // left as they are.
          if (!ModuleState.refresh()) {
            MonitorDimmer.stop();
            return;
          }
          XLog.i("[session] impostazioni aggiornate dall'app");
          setKeepAwake(Prefs.keepAwake());
          PhoneScreen.onSettingsChanged();
          applyDisplayConfig(ExternalDisplayGate.externalId);
          SecondaryHomeHooks.cleanupSoon(0L);
          MonitorDimmer.sync();
        }
      };
      // Callbacks run on the AltTabHooks handler, the same one the plug events post to; the
      // receiver is exported, but senders must hold the permission given here.
      context.registerReceiver(receiver,
          new IntentFilter(Prefs.ACTION_APPLY),
          Prefs.PERMISSION_APPLY,
          AltTabHooks.handler(),
          Context.RECEIVER_EXPORTED);
      // Both fields are set only after registerReceiver returns, so a failure leaves the flag
      // false and allows a retry.
      applyReceiver = receiver;
      receiverRegistered = true;
    } catch (Throwable t) {
      XLog.e("[session] registerReceiver fallito", t);
    }
  }

  /**
   * L'handler è stato perso: si annulla la registrazione del receiver e, se il
   * monitor è ancora collegato, si riparte sul nuovo handler.
   */
  static void onHandlerLost() {
    // Fields are cleared before unregistering, so the next registerApplyReceiver registers again
    // even if unregisterReceiver throws.
    BroadcastReceiver receiver = applyReceiver;
    applyReceiver = null;
    receiverRegistered = false;
    try {
      Context context = AltTabHooks.systemContext();
      if (receiver != null && context != null)
        context.unregisterReceiver(receiver);
    } catch (Throwable ignore) {
    }
    if (!ExternalDisplayGate.present)
      return;
    // handler() is called again here rather than reusing a saved handler.
    AltTabHooks.handler().post(() -> {
      registerApplyReceiver();
      setKeepAwake(Prefs.keepAwake());
      MonitorDimmer.onHandlerLost();
    });
  }

  private static void applyDisplayConfig(int displayId) {
    // Ids of zero or below are skipped, so the default display 0 is never reconfigured. The
    // refresh rate is set before size and density.
    if (displayId <= 0)
      return;
    applyRefresh(displayId);
    applySize(displayId);
    applyDensity(displayId);
  }

  private static Object wms() {
    // Reached by reflection; a failure here propagates to the caller's catch.
    Class<?> gClass = XposedHelpers.findClass("android.view.WindowManagerGlobal", null);
    return XposedHelpers.callStaticMethod(gClass, "getWindowManagerService");
  }


  /**
   * Densità del display scelta dall'app; 0 rimette la nativa. Un'impostazione
   * mai salvata non fa nulla.
   */
  private static void applyDensity(int displayId) {
    // A key that was never written leaves the display untouched; a stored value of -1 is skipped
    // the same way.
    if (!Prefs.has(Prefs.K_DENSITY))
      return;
    int wanted = Prefs.density();
    if (wanted == Prefs.DENSITY_INVALID)
      return;
    // 0 toglie l'override; gli altri valori devono stare tra 100 e 800 dpi.
    if (wanted != 0
        && (wanted < Prefs.DENSITY_MIN || wanted > Prefs.DENSITY_MAX)) {
      XLog.i("[session] densita' " + wanted + " fuori intervallo, ignorata");
      return;
    }
    try {
      Object wms = wms();
      // callIntMethod gives -1 on failure. With wanted 0, that fails the current > 0 test, so the
      // override is cleared anyway; with any other value, -1 differs from wanted, so the density
      // is set.
      int current = callIntMethod(wms, "getBaseDisplayDensity", displayId);
      int native_ = callIntMethod(wms, "getInitialDisplayDensity", displayId);
      if (wanted == 0) {
        // Already native, for example current 320 and native 320, so clearing would change
        // nothing.
        if (current > 0 && current == native_)
          return;
        XposedHelpers.callMethod(wms, "clearForcedDisplayDensityForUser",
            displayId, USER_CURRENT);
        XLog.i("[session] densita' del display " + displayId + " -> nativa ("
            + native_ + " dpi)");
      } else {
        // Già impostata: nulla da fare.
        if (current == wanted)
          return;
        XposedHelpers.callMethod(wms, "setForcedDisplayDensityForUser",
            displayId, wanted, USER_CURRENT);
        XLog.i("[session] densita' del display " + displayId + ": " + current
            + " -> " + wanted + " dpi");
      }
    } catch (Throwable t) {
      XLog.e("[session] impostazione densita' fallita", t);
    }
  }

  /**
   * Risoluzione del display scelta dall'app; "0" rimette la nativa. Un'impostazione
   * mai salvata non fa nulla.
   */
  private static void applySize(int displayId) {
    if (!Prefs.has(Prefs.K_RESOLUTION))
      return;
    String wanted = Prefs.resolution();
    try {
      Object wms = wms();
      Point base = new Point();
      Point native_ = new Point();
      // Both calls fill the Point passed to them: base receives the current size and native_
      // receives the initial size.
      XposedHelpers.callMethod(wms, "getBaseDisplaySize", displayId, base);
      XposedHelpers.callMethod(wms, "getInitialDisplaySize", displayId, native_);
      // "0" toglie l'override; il resto dev'essere una misura valida.
      int[] size = wanted.equals("0") ? null : parseSize(wanted);

      // Senza una misura valida, o con orientamento diverso da quello del
      // monitor, si usa la risoluzione nativa.
      boolean useNative = size == null || (native_.x >= native_.y) != (size[0] >= size[1]);
      // Example: native 3840x2160 is landscape, so a wanted 1080x1920 (portrait) falls back to
      // 3840x2160, while 2560x1440 keeps the orientation and is applied.
      int w = useNative ? native_.x : size[0];
      int h = useNative ? native_.y : size[1];

      // Logged only when a value other than "0" failed to parse, not on an orientation mismatch.
      if (size == null && !wanted.equals("0"))
        XLog.i("[session] risoluzione '" + wanted + "' non valida/orientamento errato, uso la nativa");
      // No call is made when the display already has the target size.
      if (base.x == w && base.y == h)
        return;
      XposedHelpers.callMethod(wms, "setForcedDisplaySize", displayId, w, h);
      XLog.i("[session] risoluzione del display " + displayId + ": "
          + base.x + "x" + base.y + " -> " + w + "x" + h
          + (useNative ? " (nativa)" : ""));
    } catch (Throwable t) {
      XLog.e("[session] impostazione risoluzione fallita", t);
    }
  }

  /** Accetta "LARGHEZZAxALTEZZA" con x o X di separatore. */
  private static int[] parseSize(String s) {
    // A lowercase x is looked for first. sep 0 leaves no width and a separator at the end leaves
    // no height, so "x1080" and "1920x" return null, while "1920 x 1080" is trimmed to {1920,
    // 1080}.
    int sep = s.indexOf('x');
    if (sep < 0)
      sep = s.indexOf('X');
    if (sep <= 0 || sep >= s.length() - 1)
      return null;
    try {
      int w = Integer.parseInt(s.substring(0, sep).trim());
      int h = Integer.parseInt(s.substring(sep + 1).trim());
      // Sizes outside 320..7680 by 240..4320 are rejected; for example, 8000x4000 gives null.
      if (w < 320 || w > 7680 || h < 240 || h > 4320)
        return null;
      return new int[]{w, h};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Any failure, including a null result that cannot be unboxed, becomes -1.
   */
  private static int callIntMethod(Object target, String method, int arg) {
    try {
      return (int) XposedHelpers.callMethod(target, method, arg);
    } catch (Throwable t) {
      return -1;
    }
  }

  /**
   * La frequenza del display, scelta tra le modalità che il monitor annuncia
   * con la risoluzione attuale; "0" rimette la nativa.
   */
  private static void applyRefresh(int displayId) {
    // An unset preference leaves the mode alone; a value that is neither "0" nor a number is
    // ignored further down.
    if (!Prefs.has(Prefs.K_REFRESH))
      return;
    String desired = Prefs.refreshRate();
    try {
      Context ctx = AltTabHooks.systemContext();
      DisplayManager dm = ctx != null ? ctx.getSystemService(DisplayManager.class) : null;
      Display display = dm != null ? dm.getDisplay(displayId) : null;
      if (display == null)
        return;
      if (desired.equals("0")) {
        XposedHelpers.callMethod(display, "clearUserPreferredDisplayMode");
        XLog.i("[session] frequenza del display " + displayId + " -> nativa");
        return;
      }
      int target;
      try {
        target = Integer.parseInt(desired);
      } catch (NumberFormatException e) {
        return;
      }
      Display.Mode current = display.getMode();
      // A difference under half a hertz counts as already set, for example current 59.94 with
      // target 60.
      if (Math.abs(current.getRefreshRate() - target) < 0.5f)
        return;
      // Only modes at the current physical resolution qualify, and bestDelta starts at 0.5, so a
      // mode must be within half a hertz. Example: target 60 with 59.94 and 60.0 available picks
      // 60.0 (delta 0).
      Display.Mode best = null;
      float bestDelta = 0.5f;
      for (Display.Mode m : display.getSupportedModes()) {
        if (m.getPhysicalWidth() != current.getPhysicalWidth()
            || m.getPhysicalHeight() != current.getPhysicalHeight())
          continue;
        float delta = Math.abs(m.getRefreshRate() - target);
        if (delta < bestDelta) {
          bestDelta = delta;
          best = m;
        }
      }
      if (best == null) {
        XLog.i("[session] il monitor non supporta "
            + current.getPhysicalWidth() + "x" + current.getPhysicalHeight()
            + "@" + target + "Hz, frequenza ignorata");
        return;
      }
      // The closest mode can be the current one, in which case nothing is set.
      if (best.getModeId() == current.getModeId())
        return;
      XposedHelpers.callMethod(display, "setUserPreferredDisplayMode", best);
      XLog.i("[session] frequenza del display " + displayId + " -> "
          + target + "Hz (mode " + best.getModeId() + ")");
    } catch (Throwable t) {
      XLog.e("[session] impostazione frequenza fallita", t);
    }
  }

  private static void setKeepAwake(boolean enabled) {
    try {
      Handler h = AltTabHooks.handler();
      // Any pending renewal is removed first, so this method leaves at most one renewal queued.
      h.removeCallbacks(RENEW_KEEP_AWAKE);
      // With the preference off or no display, the lock is released if held and no renewal is
      // posted.
      if (!enabled || !ExternalDisplayGate.present) {
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
          XLog.i("[session] tieni acceso: rilasciato");
        }
        return;
      }
      if (wakeLock == null) {
        Context ctx = AltTabHooks.systemContext();
        if (ctx == null)
          return;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HyperDesktop:desktop");
        // Not reference counted, so the repeated acquire on each renewal is undone by a single
        // release.
        wakeLock.setReferenceCounted(false);
      }
      boolean was = wakeLock.isHeld();
      // Wakelock a tempo, rinnovato periodicamente da RENEW_KEEP_AWAKE.
      wakeLock.acquire(KEEP_AWAKE_LEASE_MS);
      h.postDelayed(RENEW_KEEP_AWAKE, KEEP_AWAKE_RENEW_MS);
      // Logged only on the change from released to held.
      if (!was)
        XLog.i("[session] tieni acceso: ATTIVO");
    } catch (Throwable t) {
      XLog.e("[session] wakelock fallito", t);
    }
  }
}
