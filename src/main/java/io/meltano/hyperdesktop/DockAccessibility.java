/*
 * Turns the dock launcher's accessibility service on or off by rewriting Settings.Secure: on after
 * a monitor is plugged in, off when it is unplugged, and off at boot if no monitor is present.
 * Every change runs on one dedicated handler thread in posting order. The managed field remembers
 * the service this class turned on, so an unplug turns off that same service even if the launcher
 * preference now points to another package. current() resolves the service through Prefs and the
 * package manager and returns null when management is disabled, which makes each caller skip.
 */
package io.meltano.hyperdesktop;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Servizio di accessibilita' del dock: attivato quando si collega un monitor
 * esterno, disattivato quando lo si scollega o se all'avvio non c'e' monitor.
 */
final class DockAccessibility {

    /**
     * Colon-separated list of flattened component names of enabled services, parsed and rebuilt by
     * set.
     */
    private static final String KEY_SERVICES = "enabled_accessibility_services";
    private static final String KEY_ENABLED = "accessibility_enabled";
    private static final int ENABLE_DELAY_MS = 4_000;
    // Ritardi (dal momento della chiamata) dei controlli dopo il boot.
    private static final int[] BOOT_CHECK_MS = {30_000, 90_000};

    /**
     * Created lazily by handler(). managed is read and written only inside runnables on that
     * thread.
     */
    private static Handler handler;
    private static ComponentName managed;

    /** Monitor collegato: attiva il servizio del dock dopo un breve ritardo. */
    static void onExternalAdded() {
        // managed is recorded only when the settings write succeeds, or when the service was
        // already on.
        handler().postDelayed(new Runnable() { @Override public void run() {
            if (!ExternalDisplayGate.present) return; // monitor gia' scollegato
            ComponentName svc = current();
            if (svc != null && set(svc, true, "collegamento")) {
                managed = svc;
            }
        } }, ENABLE_DELAY_MS);
    }

    /** Monitor scollegato: disattiva il servizio attivato da noi o, in
     *  mancanza, quello del dock. */
    static void onExternalRemoved() {
        // Clearing managed first means a later unplug with no pending enable falls back to
        // current().
        handler().post(new Runnable() { @Override public void run() {
            ComponentName svc = managed != null ? managed : current();
            managed = null;
            if (svc != null) set(svc, false, "cavo staccato");
        } });
    }

    /** Dopo il boot, se nessun monitor e' collegato, disattiva il servizio
     *  del dock. */
    static void scheduleBootCheck() {
        // Two independent checks are posted, 30 s and 90 s after the call, and each one decides
        // again whether a monitor is present.
        for (int ms : BOOT_CHECK_MS) {
            handler().postDelayed(new Runnable() { @Override public void run() {
                if (ExternalDisplayGate.present) return; // col monitor il servizio serve
                ComponentName svc = current();
                if (svc != null) set(svc, false, "avvio senza monitor");
            } }, ms);
        }
    }

    /**
     * Servizio di accessibilita' del launcher del dock, o null se la gestione
     * e' disattivata o il servizio non esiste.
     */
    private static ComponentName current() {
        try {
            if (!Prefs.manageA11y()) return null;
            Context ctx = systemContext();
            if (ctx == null) return null;
            String pkg = Prefs.launcherPkg();
            ComponentName svc = findService(ctx, pkg);
            if (svc == null) XLog.i("[dock] nessun servizio di accessibilita' in " + pkg);
            return svc;
        } catch (Throwable t) {
            XLog.e("[dock] ricerca del servizio fallita", t);
            return null;
        }
    }

    /**
     * Rebuilds the list without the service (when turning off) or with it appended (when turning
     * on), dropping empty items. Example: raw "a/.X:p/.S" and turning off p/.S writes "a/.X".
     * Every duplicate entry of the service is removed. Returns true when nothing needed changing,
     * and false on a missing context or any exception.
     */
    private static boolean set(ComponentName svc, boolean on, String why) {
        try {
            Context ctx = systemContext();
            if (ctx == null) return false;
            ContentResolver cr = ctx.getContentResolver();
            String raw = Settings.Secure.getString(cr, KEY_SERVICES);
            List<String> enabled = new ArrayList<>();
            boolean present = false;
            if (!TextUtils.isEmpty(raw)) {
                for (String item : raw.split(":")) {
                    if (item.isEmpty()) continue;
                    if (svc.equals(ComponentName.unflattenFromString(item))) {
                        present = true;
                        if (!on) continue; // disattivazione: lo tolgo dalla lista
                    }
                    enabled.add(item);
                }
            }
            if (on && !present) enabled.add(svc.flattenToString());
            // If the service is already in the requested state, nothing is written and
            // accessibility_enabled is left as it is.
            if (on == present) return true;
            Settings.Secure.putString(cr, KEY_SERVICES, TextUtils.join(":", enabled));
            // The global switch is set to 1 only when turning on, so turning one service off never
            // disables the others.
            if (on) Settings.Secure.putInt(cr, KEY_ENABLED, 1);
            XLog.i("[dock] servizio " + svc.flattenToShortString()
                    + (on ? " ATTIVATO" : " DISATTIVATO") + " (" + why + ")");
            return true;
        } catch (Throwable t) {
            XLog.e("[dock] gestione accessibilita' fallita", t);
            return false;
        }
    }

    /**
     * Read-only check using the same parsing as set: true only if some non-empty entry unflattens
     * to the given component.
     */
    static boolean enabledInSettings(Context ctx, ComponentName svc) {
        String raw = Settings.Secure.getString(ctx.getContentResolver(), KEY_SERVICES);
        if (TextUtils.isEmpty(raw)) return false;
        for (String item : raw.split(":")) {
            if (!item.isEmpty() && svc.equals(ComponentName.unflattenFromString(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the package declares several accessibility services, the first one the package manager
     * returns is used.
     */
    static ComponentName findService(Context ctx, String pkg) {
        Intent i = new Intent("android.accessibilityservice.AccessibilityService").setPackage(pkg);
        List<ResolveInfo> ris =
                ctx.getPackageManager().queryIntentServices(i, 0);
        if (ris == null || ris.isEmpty()) return null;
        return new ComponentName(ris.get(0).serviceInfo.packageName, ris.get(0).serviceInfo.name);
    }

    /**
     * The thread, when it dies, clears the field under the same class lock this method holds, so
     * the next caller creates a fresh thread and handler.
     */
    private static synchronized Handler handler() {
        // Se il thread muore per un'eccezione non gestita, l'handler viene
        // azzerato e ricreato alla chiamata successiva.
        if (handler == null) {
            HandlerThread t = new HandlerThread("HyperDesktop-dock");
            t.setUncaughtExceptionHandler((th, err) -> {
                try {
                    XLog.e("[dock] eccezione non gestita sul thread, lo ricreo", err);
                } catch (Throwable ignored) {}
                synchronized (DockAccessibility.class) {
                    handler = null;
                }
            });
            t.start();
            handler = new Handler(t.getLooper());
        }
        return handler;
    }

    /**
     * The system context is taken from the current ActivityThread by reflection. On any failure it
     * returns null, and callers treat null as nothing to do.
     */
    private static Context systemContext() {
        try {
            Object at = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityThread", null),
                    "currentActivityThread");
            return (Context) XposedHelpers.callMethod(at, "getSystemContext");
        } catch (Throwable t) {
            return null;
        }
    }

    private DockAccessibility() {}
}
