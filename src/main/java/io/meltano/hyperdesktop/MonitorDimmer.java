/*
 * Dims the external monitor by laying a full-screen black view over it and animating the view's
 * alpha. sync matches the veil to the display, preferences and module switch: it adds the veil,
 * starts the light-sensor listener and HDR watching, or tears everything down through stop. onLux
 * smooths light readings in log10 space, target turns them into a dim level from either a lux ramp
 * or a nits goal, and update fades the veil toward it. HDR sets hdr, which forces the target to
 * zero and hides the veil; dimming resumes only after HDR has stayed off for three seconds. Sensor
 * callbacks, polls and delayed checks all run on AltTabHooks.handler().
 */
package io.meltano.hyperdesktop;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Oscuramento automatico del monitor esterno: un velo nero sovrapposto al
 * display, con opacità guidata dal sensore di luce ambientale e sospesa
 * mentre sul monitor ci sono contenuti HDR.
 */
final class MonitorDimmer {

    /** Smorzamento esponenziale dei lux in scala logaritmica. */
    private static final float SMOOTH = 0.15f;

    /** Durata della dissolvenza del velo. */
    private static final long FADE_MS = 900;

    /** Lux di buio e di piena luce per la rampa di oscuramento. */
    private static final float LUX_DARK = 3f;
    private static final float LUX_BRIGHT = 200f;
    /**
     * Unforced changes under 2 percentage points are skipped, except a drop to zero while the veil
     * still dims.
     */
    private static final float STEP = 0.02f; // variazioni minori vengono ignorate

    // Luminosità desiderata: da NITS_DARK al buio a NITS_BRIGHT a
    // LUX_NITS_BRIGHT lux, in scala logaritmica.
    private static final float NITS_DARK = 50f;
    private static final float NITS_BRIGHT = 400f;
    /**
     * Endpoints for targetNits: 50 nits at 3 lux or less, 400 nits at 1000 lux or more.
     */
    private static final float LUX_NITS_BRIGHT = 1000f;

    /** Controllo periodico dell'HDR e attesa prima di riprendere dopo lo spegnimento. */
    private static final long HDR_POLL_MS = 4000;
    /**
     * HDR state is polled every 4 s; once it ends, dimming waits 3 s before resuming.
     */
    private static final long HDR_OFF_DELAY_MS = 3000;

    private static final long LOG_EVERY_MS = 60_000;
    private static final int TYPE_SECURE_OVERLAY = 2015;

    private static WindowManager wm;
    private static View veil;
    /**
     * -1 when no veil exists; sync compares it with the current display id to detect a monitor
     * change.
     */
    private static int veilDisplay = -1;

    private static SensorManager sm;
    private static SensorEventListener listener;

    /**
     * -1 until the first reading, and describe prints it that way.
     */
    private static float lastLux = -1;
    /**
     * NaN means no reading since the last stop; target then returns 0 and targetNits returns 400.
     */
    private static float logLux = Float.NaN;
    /** Oscuramento applicato al velo (0-1). */
    private static float applied;

    // Controllo periodico dello stato HDR finché il velo esiste.
    private static final Runnable HDR_POLL = new Runnable() {
        @Override public void run() {
            // Stops reposting itself once the veil is gone.
            if (veil == null) return;
            checkHdr();
            AltTabHooks.handler().postDelayed(this, HDR_POLL_MS);
        }
    };
    private static boolean hdr;
    private static long hdrOffSince;

    /** Allinea il velo allo stato attuale: monitor, preferenze e interruttore. */
    static void sync() {
        try {
        int id = ExternalDisplayGate.externalId;
        // If any condition fails, everything is torn down, including a running veil.
        if (!Prefs.autoDim() || !ExternalDisplayGate.present || id <= 0 || !ModuleState.enabled()) {
            stop();
            return;
        }
        if (veil != null && veilDisplay != id) stop();   // il monitor è cambiato
        if (veil == null) {
            // A failed add leaves the sensor and HDR watch unstarted; the next sync tries again.
            if (!addVeil(id)) return;
        }
        // listener is also null after a missing sensor or a failed registration, so each sync
        // retries startSensor.
        if (listener == null) startSensor();
        HdrWatcher.start(id, () -> checkHdr());
        // Removing before posting keeps a single pending poll across repeated syncs.
        AltTabHooks.handler().removeCallbacks(HDR_POLL);
        AltTabHooks.handler().postDelayed(HDR_POLL, HDR_POLL_MS);
        hdr = HdrWatcher.active(id);
        // hdr is read directly, and any pending off-delay is dropped.
        hdrOffSince = 0;
        update(true);
        } catch (Throwable t) {
            XLog.e("[dim] avvio fallito, oscuramento spento", t);
            stop();
        }
    }

    /**
     * Each step checks for null, so it can run when nothing is active; the "off" message is logged
     * only if a veil existed.
     */
    static void stop() {
        stopSensor();
        try { AltTabHooks.handler().removeCallbacks(HDR_POLL); } catch (Throwable ignored) {}
        HdrWatcher.stop();
        hdr = false; hdrOffSince = 0;
        try {
            if (veil != null && wm != null) wm.removeViewImmediate(veil);
        } catch (Throwable t) {
            XLog.e("[dim] removeView fallito", t);
        }
        if (veil != null) XLog.i("[dim] oscuramento spento");
        veil = null; wm = null; veilDisplay = -1;
        // Clearing logLux makes the next veil start from its first reading instead of smoothing
        // from old values.
        applied = 0; logLux = Float.NaN;
    }

    /** Ferma tutto e riavvia l'oscuramento sul gestore attuale. */
    static void onHandlerLost() {
        stop();
        // sync is posted after stop, so it runs on whatever handler AltTabHooks.handler() now
        // returns.
        AltTabHooks.handler().post(MonitorDimmer::sync);
    }

    /** Riga di stato per il report. */
    static String describe() {
        if (veil == null) return "auto-dim: " + (Prefs.autoDim() ? "on, idle" : "off");
        int nits = Prefs.monitorNits();
        // For example, "auto-dim: active, lux=27 dim=21%" plus a target part when the monitor's
        // nits are set, then the HDR watcher's line.
        return "auto-dim: active" + (hdr ? " (paused: HDR)" : "")
            + ", lux=" + Math.round(lastLux)
            + " dim=" + Math.round(applied * 100) + "%"
            + (nits > 0 ? " target=" + Math.round(targetNits()) + "/" + nits + "nits" : "")
            + "\n" + HdrWatcher.describe();
    }

    // --- HDR ---

    private static final Runnable HDR_OFF_CHECK = new Runnable() {
        @Override public void run() { checkHdr(); }
    };

    private static void checkHdr() {
        if (veil == null) return;
        // While HDR is active, any pending off time is reset, so a brief HDR flicker restarts the
        // 3 s wait.
        if (HdrWatcher.active(veilDisplay)) {
            hdrOffSince = 0;
            if (!hdr) {
                hdr = true;
                XLog.i("[dim] HDR attivo sul monitor: oscuramento sospeso");
                update(true);
            }
            return;
        }
        if (!hdr) return;
        long now = SystemClock.uptimeMillis();
        // Dopo lo spegnimento dell'HDR si attende HDR_OFF_DELAY_MS prima di riprendere.
        if (hdrOffSince == 0) {
            hdrOffSince = now;
            // The first "off" observation records the time and schedules a recheck 3050 ms later.
            // For example, off seen at 10000 gives a recheck at 13050, where 13050 − 10000 ≥ 3000
            // resumes dimming; the extra 50 ms makes sure the delay has fully passed by then.
            AltTabHooks.handler().postDelayed(HDR_OFF_CHECK, HDR_OFF_DELAY_MS + 50);
            return;
        }
        // Polls that land inside the waiting window return here.
        if (now - hdrOffSince < HDR_OFF_DELAY_MS) return;
        hdr = false;
        hdrOffSince = 0;
        XLog.i("[dim] HDR spento: oscuramento ripreso");
        update(true);
    }

    // --- Velo ---

    private static boolean addVeil(int displayId) {
        Context sysCtx = AltTabHooks.systemContext();
        if (sysCtx == null) return false;
        DisplayManager dm = sysCtx.getSystemService(DisplayManager.class);
        Display target = dm != null ? dm.getDisplay(displayId) : null;
        if (target == null) return false;
        Context dctx = sysCtx.createDisplayContext(target);

        // Prima l'overlay sicuro, poi l'overlay di applicazione.
        int[] types = {TYPE_SECURE_OVERLAY, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY};
        for (int type : types) {
            WindowManager vm = null;
            View v = null;
            try {
                // Each overlay type gets its own window context; an exception moves on to the next
                // type.
                Context wctx = dctx.createWindowContext(target, type, null);
                vm = wctx.getSystemService(WindowManager.class);
                if (vm == null) continue;
                v = new View(wctx);
                v.setBackgroundColor(0xFF000000);
                // Starts fully transparent; update then fades it to the computed level.
                v.setAlpha(0f);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
                // Il velo copre anche la zona del cutout.
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                lp.setFitInsetsTypes(0);
                lp.setTitle("HyperDesktop Dimmer");
                vm.addView(v, lp);
                wm = vm; veil = v; veilDisplay = displayId;
                XLog.i("[dim] velo aggiunto sul display " + displayId + " (tipo " + type + ")");
                return true;
            } catch (Throwable t) {
                XLog.e("[dim] velo di tipo " + type + " non aggiunto", t);
                // Removes a view left attached by a partly failed add before trying the next type.
                try { if (vm != null && v != null && v.isAttachedToWindow()) vm.removeViewImmediate(v); }
                catch (Throwable ignored) {}
            }
        }
        // Both overlay types failed, so there is no veil.
        return false;
    }

    // --- Sensore luminosità ambientale ---

    private static void startSensor() {
        Context sysCtx = AltTabHooks.systemContext();
        sm = sysCtx != null ? sysCtx.getSystemService(SensorManager.class) : null;
        Sensor s = sm != null ? sm.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        // Also covers a missing system context or SensorManager.
        if (s == null) {
            // Senza letture il velo resta trasparente.
            XLog.i("[dim] nessun sensore di luce: oscuramento non attivo");
            return;
        }
        listener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                // values[0] is the light level in lux.
                if (e.values != null && e.values.length > 0) onLux(e.values[0]);
            }
            @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
        };
        boolean ok = sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_NORMAL,
            AltTabHooks.handler());
        XLog.i("[dim] sensore " + s.getName() + (ok ? " registrato" : " NON registrato"));
        // Clearing listener lets the next sync retry registration.
        if (!ok) listener = null;
    }

    private static void stopSensor() {
        try { if (sm != null && listener != null) sm.unregisterListener(listener); }
        catch (Throwable ignored) {}
        listener = null; sm = null;
    }

    private static void onLux(float lux) {
        if (veil == null) return;
        // Negatives clamp to 0, and the +1 maps 0 lux to log 0 instead of negative infinity.
        lastLux = Math.max(0, lux);
        float target = (float) Math.log10(lastLux + 1f);
        // The first reading is taken as-is; later ones move 15% of the way. For example, logLux
        // 1.0 and a 999 lux reading (log 3.0) give 1.0 + 2.0 × 0.15 = 1.3.
        logLux = Float.isNaN(logLux) ? target : logLux + (target - logLux) * SMOOTH;
        update(false);
    }

    /**
     * Oscuramento in base ai lux: massimo fino a LUX_DARK, nullo da LUX_BRIGHT,
     * in mezzo una rampa logaritmica con esponente 1.5. Se la luminosità del
     * monitor è nota, si usa invece la luminosità desiderata.
     */
    private static float target() {
        if (hdr) return 0f;                              // HDR: nessun oscuramento
        float maxDim = Prefs.dimMax() / 100f;
        if (Float.isNaN(logLux)) return 0f;              // nessuna lettura: non oscurare
        int nits = Prefs.monitorNits();
        // The nits path is still capped by the user's maximum dim.
        if (nits > 0) return Math.min(maxDim, dimFromNits(nits));
        float lo = (float) Math.log10(LUX_DARK + 1f);
        float hi = (float) Math.log10(LUX_BRIGHT + 1f);
        // lo = log10(4) ≈ 0.602 and hi = log10(201) ≈ 2.303. At about 27 lux, logLux ≈ 1.45 gives
        // t = 0.5, and 0.5^1.5 ≈ 0.354, so a 60% maximum yields about 0.21.
        float t = Math.max(0f, Math.min(1f, (hi - logLux) / (hi - lo)));
        return maxDim * (float) Math.pow(t, 1.5);
    }

    /** Luminosità desiderata in nit per i lux attuali. */
    static float targetNits() {
        if (Float.isNaN(logLux)) return NITS_BRIGHT;
        float lo = (float) Math.log10(LUX_DARK + 1f);
        float hi = (float) Math.log10(LUX_NITS_BRIGHT + 1f);
        // Midway between log10(4) and log10(1001), at about 62 lux, t = 0.5 gives 50 × 8^0.5 ≈ 141
        // nits.
        float t = Math.max(0f, Math.min(1f, (logLux - lo) / (hi - lo)));
        return NITS_DARK * (float) Math.pow(NITS_BRIGHT / NITS_DARK, t);
    }

    /** Oscuramento che porta il monitor alla luminosità desiderata, con gamma 2.2; 0 se già sotto. */
    private static float dimFromNits(int monitorNits) {
        // For a 500-nit monitor and a 141-nit target, ratio ≈ 0.283, 0.283^(1/2.2) ≈ 0.563, so the
        // dim is about 0.437.
        float ratio = targetNits() / monitorNits;
        if (ratio >= 1f) return 0f;
        return (float) (1d - Math.pow(ratio, 1d / 2.2));
    }

    private static void update(boolean force) {
        if (veil == null) return;
        float to = target();
        // Forced updates always apply; otherwise small changes are skipped as long as the veil is
        // not due to return to fully clear.
        if (!force && Math.abs(to - applied) < STEP && !(to == 0f && applied > 0f)) return;
        applied = to;
        // Captured so the end action hides only this view, and only if HDR is still active and the
        // veil was not replaced.
        final View v = veil;
        // Cancelling first makes the new fade start from the current alpha.
        v.animate().cancel();
        if (hdr) {
            // In HDR il velo sfuma a trasparente e poi si nasconde.
            v.animate().alpha(0f).setDuration(300)
                .withEndAction(() -> { if (hdr && veil == v) v.setVisibility(View.GONE); })
                .start();
        } else {
            // Restores a veil that HDR hid earlier.
            if (v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
            v.animate().alpha(to).setDuration(FADE_MS).start();
        }
        long now = SystemClock.uptimeMillis();
        // Forced updates always log; sensor-driven ones log at most once a minute.
        if (force || now - lastLog >= LOG_EVERY_MS) {
            lastLog = now;
            int nits = Prefs.monitorNits();
            XLog.i("[dim] lux " + Math.round(lastLux) + " -> oscuramento " + Math.round(to * 100) + "%"
                + (hdr ? " (HDR)" : "")
                + (nits > 0 ? " (obiettivo " + Math.round(targetNits()) + " di " + nits + " nits)" : ""));
        }
    }

    private static long lastLog;

    private MonitorDimmer() {}
}
