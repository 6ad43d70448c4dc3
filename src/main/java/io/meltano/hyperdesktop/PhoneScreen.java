/*
 * Turns the phone's own screen off, or blacks it out under the touchpad, while an external display
 * is attached, and brings it back when the cable is pulled, the phone wakes, a call rings,
 * mirroring starts or the user asks. Every event method posts its work onto one lazily created
 * HandlerThread, and the broadcast receiver is registered on that same handler, so nearly all
 * state changes happen on that thread. tryTurnOff checks presence, wake state and the keyguard
 * before turnOff chooses between Touchpad.show and SurfaceControl.setDisplayPowerMode, and restore
 * undoes whichever of the two turnOff chose. The internal panel's token is looked up again by
 * reflection on every power change.
 */
package io.meltano.hyperdesktop;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

/**
 * Spegne lo schermo del telefono quando c'è un display esterno.
 *
 * Senza touchpad il pannello interno si spegne con setDisplayPowerMode(POWER_MODE_OFF);
 * con il touchpad lo schermo diventa nero sotto il touchpad.
 *
 * Un BroadcastReceiver sul Context di sistema, registrato sul thread di questa classe,
 * copre standby (ACTION_SCREEN_OFF), risveglio (ACTION_SCREEN_ON), sblocco
 * (ACTION_USER_PRESENT) e chiamate in arrivo (ACTION_PHONE_STATE).
 *
 * Il display interno si riconosce da "isInternal" di getStaticDisplayInfo; se non risponde,
 * dall'indirizzo fisico del display di default.
 */
public final class PhoneScreen {

    /**
     * Passed to setDisplayPowerMode through setInternalPower: OFF by turnOff, NORMAL by restore.
     */
    private static final int POWER_MODE_OFF = 0;      // SurfaceControl.POWER_MODE_OFF
    private static final int POWER_MODE_NORMAL = 2;   // SurfaceControl.POWER_MODE_NORMAL

    /** Attesa prima di spegnere. */
    static final int DELAY_MS = 2000;

    /**
     * Must be set through init before any power change, since setInternalPower and internalToken
     * look up SurfaceControl and DisplayControl through this loader.
     */
    private static ClassLoader cl;

    /**
     * True while the phone screen is either powered off or blacked out under the touchpad;
     * touchpadMode tells which, and restore reads it to know what to undo.
     */
    private static volatile boolean turnedOff;
    /** Lo schermo è nero ma il touchpad è aperto sopra al desktop. */
    private static volatile boolean touchpadMode;
    /**
     * Set when a turn-off was refused because the keyguard was locked; the next
     * ACTION_USER_PRESENT consumes it and retries after 800 ms, and removing the external display
     * clears it.
     */
    private static volatile boolean pendingUnlock;
    /**
     * Set only after a successful registration and cleared only when the handler thread dies,
     * because a new thread needs its own registration.
     */
    private static volatile boolean receiverRegistered;
    /**
     * Makes internalToken log its panel-detection outcome once per process, whichever outcome
     * comes first.
     */
    private static boolean panelLogged;

    /**
     * Built by handler() and set back to null when its thread dies from an uncaught exception.
     */
    private static Handler handler;

    static void init(ClassLoader loader) {
        cl = loader;
    }

    static ClassLoader classLoader() {
        return cl;
    }

    /**
     * The two flags give three states: normal, touchpad (black screen under the touchpad) or off
     * (panel powered off).
     */
    static String state() {
        if (!turnedOff) return "normal";
        return touchpadMode ? "touchpad" : "off";
    }

    /* ---------------- eventi da ExternalDisplayGate ---------------- */

    /** Display esterno collegato: registra subito il receiver, poi spegne dopo DELAY_MS. */
    static void onExternalAdded() {
        // Registration runs at once, so screen-off, wake, unlock and call events are caught during
        // the 2000 ms wait too.
        handler().post(new Runnable() {
            @Override public void run() {
                Context c = systemContext();
                if (c != null) registerReceiver(c);
            }
        });
        handler().postDelayed(new Runnable() {
            @Override public void run() {
                // The preference is read when the delayed task runs, so turning it off during the
                // wait still prevents the turn-off.
                if (!Prefs.phoneOff()) {
                    XLog.i("[screen] spegnimento del telefono disattivato nelle impostazioni");
                    return;
                }
                tryTurnOff("collegamento");
            }
        }, DELAY_MS);
    }

    /** Display esterno rimosso: accendiamo subito. */
    static void onExternalRemoved() {
        // Cleared on the caller's thread before posting, so a later ACTION_USER_PRESENT no longer
        // schedules a turn-off once the cable is gone.
        pendingUnlock = false;
        handler().post(new Runnable() { @Override public void run() { restore("cavo staccato"); } });
    }

    /** Hotkey Win+P: commuta lo stato dello schermo del telefono. */
    static void toggle() {
        handler().post(new Runnable() {
            @Override public void run() {
                // Does nothing when no external display is present or the phone is in standby.
                if (!ExternalDisplayGate.present || !isInteractive()) return;
                Context c = systemContext();
                if (c == null) return;
                registerReceiver(c);

                // Turning back on ignores the touchpad preference, while turning off follows it:
                // with touchpad=true the screen goes black under the touchpad instead of the panel
                // being powered off.
                if (turnedOff) {
                    restore("Win+P");
                } else {
                    turnOff(c, "Win+P", Prefs.touchpad());
                }
            }
        });
    }

    /**
     * Riquadro sulla tendina: on apre il touchpad a schermo nero, off lo chiude.
     */
    static void touchpadNow(final boolean on) {
        handler().post(new Runnable() {
            @Override public void run() {
                Context c = systemContext();
                if (c == null) return;
                registerReceiver(c);

                // Off acts only in touchpad mode, so a panel powered off with POWER_MODE_OFF stays
                // off.
                if (!on) {
                    if (touchpadMode) restore("riquadro touchpad");
                    return;
                }

                if (!ExternalDisplayGate.present || !isInteractive()) return;

                KeyguardManager km = c.getSystemService(KeyguardManager.class);
                if (km != null && km.isKeyguardLocked()) {
                    XLog.i("[screen] riquadro touchpad: telefono bloccato, ignoro");
                    return;
                }
                if (turnedOff && touchpadMode) return; // già in modalità

                // A panel powered off the usual way is first powered back on, so the touchpad can
                // be shown on it.
                if (turnedOff) restore("riquadro touchpad");
                // The shade holding the tile is closed before the touchpad opens.
                collapseShade(c);
                turnOff(c, "riquadro touchpad", true);
            }
        });
    }

    /** Con lo specchio il display interno serve al mirroring: lo spegnimento si ferma. */
    static void onMirroring() {
        handler().post(new Runnable() {
            @Override public void run() { restore("mirroring"); }
        });
    }

    /** Ritorno al desktop: riprova a spegnere dopo DELAY_MS. */
    static void onDesktopResumed() {
        handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Skips when the preference is off or the screen is already off; tryTurnOff then
                // repeats the presence, wake and lock checks.
                if (!Prefs.phoneOff() || turnedOff) return;
                tryTurnOff("ritorno al desktop");
            }
        }, DELAY_MS);
    }

    /**
     * Tre dita sul touchpad: il telefono torna normale.
     */
    static void restoreFromTouchpad() {
        handler().post(new Runnable() {
            @Override public void run() { restore("tre dita sul touchpad"); }
        });
    }

    static void onSettingsChanged() {
        handler().post(new Runnable() {
            @Override public void run() {
                // Touchpad settings are reloaded even when the mode does not change.
                if (Touchpad.isShown()) Touchpad.reloadSettings();
                // Only a change of the touchpad preference while turned off needs a switch: off
                // with touchpadMode=false and the preference now true restores the panel, then
                // turns off again in touchpad mode.
                if (!turnedOff || Prefs.touchpad() == touchpadMode) return;

                Context c = systemContext();
                if (c == null) return;
                restore("impostazioni cambiate");
                // restore leaves turnedOff true if setDisplayPowerMode fails, and the second
                // turnOff is skipped in that case.
                if (!turnedOff && ExternalDisplayGate.present && isInteractive()) {
                    turnOff(c, "impostazioni cambiate", Prefs.touchpad());
                }
            }
        });
    }

    /* ---------------- spegnimento e riaccensione ---------------- */

    private static void tryTurnOff(String reason) {
        // Checked in this order: external display present, not already off, system context
        // available, phone awake, keyguard unlocked.
        if (!ExternalDisplayGate.present || turnedOff) return;

        Context c = systemContext();
        if (c == null) { XLog.i("[screen] nessun Context di sistema"); return; }

        if (!isInteractive()) {
            // telefono già in standby: niente da fare
            XLog.i("[screen] telefono in standby, non spengo");
            return;
        }

        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        if (km != null && km.isKeyguardLocked()) {
            // schermata di blocco: spegniamo solo a sblocco fatto
            pendingUnlock = true;
            // The receiver must be in place to catch the ACTION_USER_PRESENT that completes the
            // deferred turn-off.
            registerReceiver(c);
            XLog.i("[screen] telefono bloccato: spengo lo schermo dopo lo sblocco");
            return;
        }
        turnOff(c, reason, Prefs.touchpad());
    }

    /**
     * Con il touchpad lo schermo diventa nero sotto il touchpad; senza, o se il touchpad
     * non si apre, il pannello interno si spegne con POWER_MODE_OFF.
     */
    private static void turnOff(Context ctx, String reason, boolean touchpad) {
        if (turnedOff) return; // già spento
        if (mirroring(ctx)) {
            // mirror_built_in_display=1: il display interno mostra quello esterno
            XLog.i("[screen] monitor in mirroring: il telefono resta acceso (" + reason + ")");
            return;
        }

        // If Touchpad.show returns false, the code falls through to powering the panel off, so the
        // request still turns the phone screen off.
        if (touchpad) {
            if (Touchpad.show(ctx)) {
                turnedOff = true;
                touchpadMode = true;
                XLog.i("[screen] schermo del telefono NERO con touchpad (" + reason + ")");
                return;
            }
            XLog.i("[screen] touchpad non disponibile: spengo il pannello come al solito");
        }

        // Flags change only after setDisplayPowerMode succeeds; on failure the state stays normal
        // and a later trigger can retry.
        if (!setInternalPower(POWER_MODE_OFF)) return;
        turnedOff = true;
        touchpadMode = false;
        XLog.i("[screen] pannello telefono SPENTO (" + reason + ")");
    }

    private static void restore(String reason) {
        // Repeated restore calls from several events are no-ops once the state is normal.
        if (!turnedOff) return;

        // in modalità touchpad il pannello è acceso: basta chiudere il touchpad
        if (touchpadMode) {
            Touchpad.hide();
            XLog.i("[screen] telefono di nuovo normale (" + reason + ")");
        } else {
            // in standby la riaccensione la lascia al sistema
            if (!isInteractive()) {
                XLog.i("[screen] telefono in standby: la riaccensione la gestisce il sistema al risveglio");
                turnedOff = false;
                touchpadMode = false;
                return;
            }
            // On failure both flags stay set, so state() still reports off and the next restore
            // tries again.
            if (!setInternalPower(POWER_MODE_NORMAL)) return;
            XLog.i("[screen] pannello telefono RIACCESO (" + reason + ")");
        }

        turnedOff = false;
        touchpadMode = false;
    }

    /* ---------------- eventi del telefono ---------------- */

    private static void registerReceiver(final Context ctx) {
        // The handler passed to registerReceiver below makes onReceive run on this class's thread,
        // in sequence with the posted work.
        if (receiverRegistered) return;
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    String action = intent.getAction();

                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // standby: chiude il touchpad e lascia fare al sistema
                        if (touchpadMode) {
                            // Only touchpad mode is cleared here; a panel powered off with
                            // POWER_MODE_OFF keeps turnedOff and is handled on ACTION_SCREEN_ON
                            // through restore.
                            Touchpad.hide();
                            touchpadMode = false;
                            turnedOff = false;
                            XLog.i("[screen] standby: touchpad chiuso");
                        }
                        return;
                    }

                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        // After standby, restore either finds nothing to do or, for a panel still
                        // flagged off, powers it back to NORMAL now that the phone is interactive.
                        restore("risveglio");
                        return;
                    }

                    if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                        // chiamata in arrivo: il telefono torna normale
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(
                                intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                            restore("chiamata in arrivo");
                        }
                        return;
                    }

                    // ACTION_USER_PRESENT
                    if (pendingUnlock) {
                        // Any action not matched above is ACTION_USER_PRESENT, the only one left
                        // in the filter. Clearing the flag makes one unlock schedule one retry,
                        // and tryTurnOff re-checks every condition when it runs 800 ms later.
                        pendingUnlock = false;
                        // spegne poco dopo lo sblocco
                        handler().postDelayed(new Runnable() {
                            @Override public void run() { tryTurnOff("sblocco"); }
                        }, 800L);
                    }
                }
            };

            IntentFilter f = new IntentFilter(Intent.ACTION_USER_PRESENT);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            ctx.registerReceiver(receiver, f, null, handler(), Context.RECEIVER_EXPORTED);
            // A failed registration is only logged, and the flag stays false, so the next call
            // tries again.
            receiverRegistered = true;
        } catch (Throwable t) {
            XLog.e("[screen] registerReceiver fallito", t);
        }
    }

    /* ---------------- display ---------------- */

    private static boolean setInternalPower(int mode) {
        // Returns false when no internal token is found or the reflective call throws, so callers
        // leave their flags untouched.
        try {
            IBinder token = internalToken();
            if (token == null) {
                XLog.i("[screen] token del display interno non trovato");
                return false;
            }
            Class<?> sc = XposedHelpers.findClass("android.view.SurfaceControl", cl);
            XposedHelpers.callStaticMethod(sc, "setDisplayPowerMode", token, mode);
            return true;
        } catch (Throwable t) {
            XLog.e("[screen] setDisplayPowerMode(" + mode + ") fallito", t);
            return false;
        }
    }

    /** Token del display fisico interno, oppure null. */
    private static IBinder internalToken() {
        Class<?> sc = XposedHelpers.findClass("android.view.SurfaceControl", cl);
        // DisplayControl se presente, altrimenti SurfaceControl
        Class<?> dc = XposedHelpers.findClassIfExists("com.android.server.display.DisplayControl", cl);
        final Class<?> ctl = dc != null ? dc : sc;

        // A null or empty id list means no token.
        long[] ids = (long[]) XposedHelpers.callStaticMethod(ctl, "getPhysicalDisplayIds");
        if (ids == null || ids.length == 0) return null;

        // Il display di default serve solo come ripiego quando isInternal non risponde.
        boolean hinted = false;
        Long hintedId = null;
        IBinder fallback = null;

        // For each physical display, an isInternal of true returns its token at once, false skips
        // it, and an unknown answer falls back to matching the default display's physical id. For
        // example, with ids {A, B}, both unknown and the default display's id equal to B, B's
        // token is returned.
        for (long id : ids) {
            IBinder t = (IBinder) XposedHelpers.callStaticMethod(ctl, "getPhysicalDisplayToken", id);
            if (t == null) continue;

            Boolean internal = isInternal(sc, id, t);
            // true è definitivo; se isInternal non risponde decide l'indirizzo fisico
            // del display di default.
            if (Boolean.TRUE.equals(internal)) return t;
            if (internal != null) continue;

            if (!hinted) {
                // Looked up at most once per call, and only if some display's isInternal is
                // unknown.
                hintedId = defaultPhysicalId();
                hinted = true;
            }
            // hintedId is unboxed before being compared with the primitive id.
            if (hintedId != null && hintedId == id) fallback = t;
        }
        // Reached only if no display answered true.
        if (fallback != null) {
            if (!panelLogged) {
                panelLogged = true;
                XLog.i("[screen] pannello del telefono riconosciuto dall'indirizzo fisico");
            }
            return fallback;
        }

        if (!panelLogged) {
            panelLogged = true;
            XLog.i("[screen] pannello del telefono non riconoscibile: non spengo nulla");
        }
        return null;
    }

    /** L'indirizzo fisico del display di default, oppure null. */
    private static Long defaultPhysicalId() {
        // Any failure, or a missing context, manager, display or address, gives null, which leaves
        // internalToken without a fallback.
        try {
            Context c = systemContext();
            DisplayManager dm = c == null ? null : c.getSystemService(DisplayManager.class);
            Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
            Object address = d == null ? null : XposedHelpers.callMethod(d, "getAddress");
            return address == null ? null
                    : (Long) XposedHelpers.callMethod(address, "getPhysicalDisplayId");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null, meaning unknown, when neither the id nor the token form of
     * getStaticDisplayInfo can be called, when the info is null, or when it has no isInternal
     * field.
     */
    private static Boolean isInternal(Class<?> sc, long id, IBinder token) {
        Object info;
        try {
            info = XposedHelpers.callStaticMethod(sc, "getStaticDisplayInfo", id);
        } catch (Throwable ignored) {
            try {
                info = XposedHelpers.callStaticMethod(sc, "getStaticDisplayInfo", token);
            } catch (Throwable t) {
                return null;
            }
        }
        if (info == null) return null;
        try {
            return XposedHelpers.getBooleanField(info, "isInternal");
        } catch (Throwable t) {
            return null;
        }
    }

    /* ---------------- piccole utility ---------------- */

    private static synchronized Handler handler() {
        // Created once under the class lock, and runs at THREAD_PRIORITY_DISPLAY.
        if (handler == null) {
            HandlerThread t = new HandlerThread("HyperDesktop-screen",
                    android.os.Process.THREAD_PRIORITY_DISPLAY);
            // If posted work throws, the thread dies; this handler hides the touchpad, clears
            // touchpad state and forgets both the receiver and the handler, so the next handler()
            // call starts a fresh thread and registration.
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread th, Throwable e) {
                    try { XLog.e("[screen] eccezione non gestita sul thread, chiudo il touchpad", e); }
                    catch (Throwable ignored) {}
                    try { Touchpad.hide(); }
                    catch (Throwable ignored) {}
                    // A panel powered off with POWER_MODE_OFF keeps turnedOff true, so a later
                    // restore can still power it on.
                    if (touchpadMode) { touchpadMode = false; turnedOff = false; }
                    receiverRegistered = false;
                    // il Looper è morto: il prossimo handler() crea un nuovo thread
                    synchronized (PhoneScreen.class) { handler = null; }
                }
            });
            t.start();
            handler = new Handler(t.getLooper());
        }
        return handler;
    }

    private static Context systemContext() {
        try {
            // Found through ActivityThread by reflection; on any failure it returns null, and most
            // callers then return early.
            Class<?> at = XposedHelpers.findClass("android.app.ActivityThread", null);
            return (Context) XposedHelpers.callMethod(
                    XposedHelpers.callStaticMethod(at, "currentActivityThread"),
                    "getSystemContext");
        } catch (Throwable t) { return null; }
    }

    private static boolean mirroring(Context ctx) {
        try {
            // Only the value 1 counts as mirroring; a missing setting reads as 0 and a read
            // failure as not mirroring.
            return Settings.Secure.getInt(ctx.getContentResolver(), SettingsGuardHooks.KEY_MIRROR, 0) == 1;
        } catch (Throwable t) { return false; }
    }

    /** Chiude la tendina delle notifiche. */
    private static void collapseShade(Context ctx) {
        try {
            Object sb = ctx.getSystemService("statusbar");
            // Failures are only logged, and the touchpad still opens.
            XposedHelpers.callMethod(sb, "collapsePanels");
        } catch (Throwable t) {
            XLog.e("[screen] chiusura del pannello notifiche fallita", t);
        }
    }

    private static boolean isInteractive() {
        Context c = systemContext();
        // Without a context or a PowerManager the phone is taken as awake, so this check does not
        // stop callers.
        if (c == null) return true;
        PowerManager pm = c.getSystemService(PowerManager.class);
        return pm == null || pm.isInteractive();
    }

    private PhoneScreen() {}
}
