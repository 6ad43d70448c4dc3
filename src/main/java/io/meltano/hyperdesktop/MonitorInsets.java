/*
 * Hooks DisplayPolicy.adjustWindowParamsLw in the system server so that, while the feature is on,
 * application windows on the external monitor end up fitting the status bar on their top side.
 * Around each hooked call, beforeHookedMethod decides whether the window qualifies, marks the call
 * and clears the status-bar fit type; afterHookedMethod then restores that type and adds the top
 * side through add(). The shared state is the enabled flag, the launcher package and a log
 * counter, all set by refresh(). hook() must run once when the system server is loaded, and
 * refresh() whenever preferences change.
 */
package io.meltano.hyperdesktop;

import android.view.WindowInsets;
import android.view.WindowManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

/**
 * Le app sul monitor non finiscono piu' sotto la barra di stato.
 *
 * Prima di adjustWindowParamsLw togliamo dalle finestre applicative sul
 * monitor la richiesta di inset per la barra di stato; dopo la chiamata la
 * rimettiamo, insieme al lato superiore, cosi' la finestra resta sotto la
 * barra di stato del monitor.
 *
 * Il flag "enabled" viene aggiornato da refresh() in base alle preferenze.
 * Senza il monitor non mette mano a nulla.
 */
final class MonitorInsets {

    /** Marcatore tra before e after: presente se la finestra e' stata modificata. */
    private static final String EXTRA = "hyperdesktop.fitStatusBar";

    /** Se false l'hook non fa nulla. Aggiornato quando cambia la configurazione. */
    static volatile boolean enabled = false;

    /** Salvaguardia contro un app che insiste: al massimo N righe di log a sessione. */
    private static volatile int logged = 0;

    /** Package del launcher desktop: la sua finestra resta esclusa. */
    private static volatile String dockPkg = Prefs.D_LAUNCHER_PKG;

    /**
     * Looks for every declared overload of adjustWindowParamsLw whose second parameter is a
     * LayoutParams and whose first is not, and hooks each one; the diagnostic mark is true only if
     * at least one hook was installed.
     */
    static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> dp = XposedHelpers.findClassIfExists(
                "com.android.server.wm.DisplayPolicy", lpparam.classLoader);
        if (dp == null) {
            XLog.i("[insets] DisplayPolicy non trovata");
            Diag.mark("monitor-insets", false);
            return;
        }

        int hooked = 0;
        for (Method m : dp.getDeclaredMethods()) {
            if (!m.getName().equals("adjustWindowParamsLw")) continue;
            Class<?>[] ps = m.getParameterTypes();
            if (ps.length != 2 || ps[1] != WindowManager.LayoutParams.class) continue;
            // Il primo parametro deve essere la finestra, non altri LayoutParams.
            if (ps[0] == WindowManager.LayoutParams.class) continue;

            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // Both the feature flag and the module-wide switch must be on; otherwise
                        // no marker is set and the after hook leaves the call alone.
                        if (!enabled || !ModuleState.enabled()) return;
                        try {
                            WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) param.args[1];
                            if (!applies(param.args[0], attrs)) return;

                            // Segna la finestra per afterHookedMethod.
                            param.setObjectExtra(EXTRA, Boolean.TRUE);

                            int statusBars = WindowInsets.Type.statusBars();
                            int types = attrs.getFitInsetsTypes();
                            // Example: with fit types statusBars|navigationBars, only statusBars
                            // is cleared for the duration of the original method; if statusBars
                            // was already absent, nothing changes here, but the after hook still
                            // adds it.
                            if ((types & statusBars) != 0) {
                                attrs.setFitInsetsTypes(types & ~statusBars);
                            }
                        } catch (Throwable ignored) {}
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // The extra lives on this call's MethodHookParam, so only calls that
                        // passed applies() in beforeHookedMethod are touched here.
                        if (param.getObjectExtra(EXTRA) == null) return;
                        // Rimettiamo la richiesta di inset per la barra di stato.
                        try { add((WindowManager.LayoutParams) param.args[1]); }
                        catch (Throwable ignored) {}
                    }
                });
                hooked++;
            } catch (Throwable t) { XLog.e("[insets] hook adjustWindowParamsLw fallito", t); }
        }

        XLog.i("[insets] app sotto la barra di stato del monitor: " + hooked
                + " hook su adjustWindowParamsLw");
        Diag.mark("monitor-insets", hooked > 0);
    }

    /** True solo per finestre applicative sul monitor, escluso il launcher. */
    private static boolean applies(Object win, WindowManager.LayoutParams a) {
        if (win == null || a == null) return false;
        if (a.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return false;
        // A window qualifies only while a monitor id greater than zero is recorded and marked
        // present, and only if the window reports that same display id.
        int ext = ExternalDisplayGate.externalId;
        if (ext <= 0 || !ExternalDisplayGate.present) return false;
        if (dockPkg.equals(a.packageName)) return false;
        int display = (int) XposedHelpers.callMethod(win, "getDisplayId");
        return display == ext;
    }

    /**
     * Works on the window's own LayoutParams after the system method has run. Example: types
     * without statusBars and sides LEFT|RIGHT become types|statusBars and LEFT|RIGHT|TOP, and
     * changed is set.
     */
    private static void add(WindowManager.LayoutParams a) {
        int statusBars = WindowInsets.Type.statusBars();
        int types = a.getFitInsetsTypes();
        int sides = a.getFitInsetsSides();
        boolean changed = false;
        // Rimettiamo la richiesta per la barra di stato.
        if ((types & statusBars) == 0) {
            a.setFitInsetsTypes(types | statusBars);
            changed = true;
        }
        // E il lato superiore tra quelli da compensare.
        if ((sides & WindowInsets.Side.TOP) == 0) {
            a.setFitInsetsSides(sides | WindowInsets.Side.TOP);
            changed = true;
        }
        // At most eight lines are logged until the next refresh() resets the counter.
        if (changed && logged < 8) {
            logged++;
            XLog.i("[insets] " + a.packageName
                    + ": finestra sotto la barra di stato del monitor");
        }
    }

    /**
     * Rereads both preferences and resets the log counter on every call, but logs the switch only
     * when the on/off value actually changes.
     */
    static void refresh() {
        boolean on = Prefs.fitStatusBar();
        dockPkg = Prefs.launcherPkg();
        logged = 0;
        if (on != enabled) {
            XLog.i("[insets] app sotto la barra di stato del monitor: " + (on ? "ATTIVO" : "spento"));
        }
        enabled = on;
    }

    private MonitorInsets() {}
}
