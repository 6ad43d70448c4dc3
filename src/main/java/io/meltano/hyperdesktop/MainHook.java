/*
 * Dispatches on the package being loaded: system_server ("android"), Settings and SystemUI each
 * get their own set of hooks, and any other package gets none. Each installation runs inside safe,
 * so one that throws is logged and marked failed while the rest still install. After the hooks,
 * each branch calls Prefs.warmUp (not in the Settings branch) and Diag.summary with the process
 * name.
 */
package io.meltano.hyperdesktop;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Punto d'ingresso di LSPosed. Tutto il resto sono piccole classi per singola responsabilita'.
 *
 * Ogni singola installazione sta isolata dietro un safe(): se una non attacca, non disturba il
 * lavoro delle altre.
 */
public class MainHook implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        // There is no default branch, so packages not listed are left alone.
        switch (lp.packageName) {
            case "android":
                safe("gate",        () -> ExternalDisplayGate.hook(lp));
                safe("stock-home",  () -> SecondaryHomeHooks.hook(lp));
                safe("monitor-insets", () -> MonitorInsets.hook(lp));
                // The same hook class is installed in both system_server and SystemUI, and the
                // second argument tells it which process it is in.
                safe("desktop-flags", () -> DesktopModeHooks.hook(lp, "system_server"));
                safe("mirror-guard", () -> SettingsGuardHooks.hook(lp));
                safe("mirror-policy", () -> MirrorPolicyHooks.hook(lp));
                safe("keys",        () -> AltTabHooks.hook(lp));
                safe("control",     () -> ModuleControl.startSystemServer());
                // Carico subito le preferenze.
                Prefs.warmUp();
                // Called after every safe() call in this branch, once all installations have been
                // attempted.
                Diag.summary("system_server");
                break;

            case "com.android.settings":
                safe("topology-fix", () -> SettingsHooks.hook(lp));
                // lp.processName is used here because the Settings package can run in more than
                // one process.
                Diag.summary(lp.processName);
                break;

            case "com.android.systemui":
                safe("desktop-flags", () -> DesktopModeHooks.hook(lp, "systemui"));
                safe("dialog", () -> ConnectDialogHooks.hook(lp));
                safe("auto-launch", () -> LauncherHooks.hook(lp));
                safe("mirror-trace", () -> SettingsGuardHooks.traceSystemUi(lp));
                safe("report", () -> ModuleControl.hookSystemUi(lp));
                Prefs.warmUp();
                Diag.summary(lp.processName);
                break;
        }
    }

    /**
     * The label doubles as the diagnostics key, so it must match the keys the hook classes mark
     * themselves, such as "auto-launch" and "mirror-policy".
     */
    private static void safe(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            XLog.e("[main] installazione di '" + what + "' fallita", t);
            // Segno il fallimento nella diagnostica.
            Diag.mark(what, false);
        }
    }
}
