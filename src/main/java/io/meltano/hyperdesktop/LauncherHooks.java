/*
 * Hooks SystemUI's connect-display view model so that when the user picks the desktop option,
 * mirror_built_in_display is reset to 0 and the configured dock app is started on the external
 * display. The hook calls onDesktopChosen, which posts one runnable on the main looper. That
 * runnable hands off to launchWhenReady, a self-reposting poll that waits for an external display,
 * then for the dock's accessibility service, then a settle delay. launchNow then starts the dock,
 * and launchExtras starts the extra apps 1.2 s later. Every wait is a postDelayed on the same main
 * Handler, so nothing blocks the main thread; lastTrigger is the only shared static state and
 * debounces repeated choices.
 */
package io.meltano.hyperdesktop;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Dopo che l'utente ha scelto "Apri con il desktop", mando esplicitamente il dock sul display
 * secondario.
 */
public final class LauncherHooks {
    /**
     * Static-only holder; never instantiated.
     */
    private LauncherHooks() {}

    // Tempo massimo di attesa perche' il display esterno risulti attivo.
    private static final long DISPLAY_TIMEOUT_MS = 12_000;
    // Attesa prima del primo controllo dopo la scelta Desktop.
    private static final long FIRST_CHECK_MS = 1_500;
    // Se il servizio di accessibilita' del dock non si collega, dopo questo tempo apro il
    // desktop comunque.
    private static final long SERVICE_TIMEOUT_MS = 15_000;
    // Una volta deciso di aprire, aspetto ancora un po' prima di lanciare davvero.
    private static final long SETTLE_MS = 1_000;
    /**
     * Recheck interval shared by the display wait and the service wait, so both poll about twice a
     * second.
     */
    private static final long POLL_MS = 500;

    /**
     * Looked up in SystemUI's class loader; if it is missing, the feature is marked failed in
     * diagnostics and nothing is hooked.
     */
    private static final String VIEWMODEL =
            "com.android.systemui.display.ui.viewmodel.ConnectingDisplayViewModel";

    /**
     * Hooks every declared method whose name contains applyConnectionChoice and marks
     * "auto-launch" as working only if at least one hook went in.
     */
    public static void hook(XC_LoadPackage.LoadPackageParam lp) {
        Class<?> vm = XposedHelpers.findClassIfExists(VIEWMODEL, lp.classLoader);
        if (vm == null) {
            XLog.i("[launcher] ViewModel non trovato");
            Diag.mark("auto-launch", false);
            return;
        }
        int hooked = 0;
        for (Method m : vm.getDeclaredMethods()) {
            // Matching uses contains, not equals, so every method whose name includes
            // applyConnectionChoice gets the same hook.
            if (!m.getName().contains("applyConnectionChoice")) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        // Runs after the original, so SystemUI's own handling of the choice
                        // completes first; with the module disabled the choice passes through
                        // untouched.
                        if (!ModuleState.enabled()) return;
                        // Il primo parametro Boolean e' la scelta: false = desktop.
                        Boolean desktop = null;
                        // Only the first Boolean argument counts; with none, desktop stays null
                        // and FALSE.equals(null) is false, so nothing happens, and true
                        // (mirroring) is ignored as well.
                        for (Object a : p.args) if (a instanceof Boolean) { desktop = (Boolean) a; break; }
                        if (Boolean.FALSE.equals(desktop)) onDesktopChosen();
                    }
                });
                hooked++;
            } catch (Throwable t) {
                XLog.e("[launcher] hook fallito", t);
            }
        }
        XLog.i("[launcher] hook su " + hooked + " varianti di applyConnectionChoice");
        Diag.mark("auto-launch", hooked > 0);
    }

    /**
     * Uptime of the last accepted desktop choice; it starts at 0, so the first check is measured
     * against boot.
     */
    private static long lastTrigger;

    private static void onDesktopChosen() {
        // Ignoro le scelte ripetute entro 10 secondi dall'ultima.
        long now = SystemClock.uptimeMillis();
        // Dropped choices do not update lastTrigger: with choices at 20 000, 27 000 and 31 000 ms,
        // the second is dropped (7 000 < 10 000) and the third is accepted (11 000).
        if (now - lastTrigger < 10_000) return;
        lastTrigger = now;

        // This one main-looper Handler is passed down the whole chain, so all later polling and
        // launches run on the main thread.
        Handler h = new Handler(Looper.getMainLooper());

        // Prima rimetto a posto mirror_built_in_display, poi programmo l'avvio del dock.
        h.post(new Runnable() {
            @Override public void run() {
                try {
                    // The hook has no Context of its own, so the process's Application is fetched
                    // reflectively through ActivityThread.currentApplication.
                    Context ctx = (Context) XposedHelpers.callStaticMethod(
                            XposedHelpers.findClass("android.app.ActivityThread", null),
                            "currentApplication");
                    // The setting reset has its own try, so a failure here still lets the dock
                    // launch go ahead.
                    if (ctx != null) ensureDesktopSetting(ctx);
                } catch (Throwable t) {
                    XLog.e("[launcher] scrittura di mirror_built_in_display = 0 fallita", t);
                }

                // Niente sleep qui: sono su main, fermarlo congela tutto il sistema.
                try {
                    // Checked only after the setting reset, so mirror_built_in_display is put back
                    // to 0 even when auto-launch is off.
                    if (!Prefs.autoLaunch()) {
                        XLog.i("[launcher] avvio del dock disattivato nelle impostazioni");
                        return;
                    }
                    Context ctx = (Context) XposedHelpers.callStaticMethod(
                            XposedHelpers.findClass("android.app.ActivityThread", null), "currentApplication");
                    if (ctx == null) {
                        XLog.i("[launcher] nessun Context");
                        return;
                    }
                    XLog.i("[launcher] scelta Desktop: programmo l'avvio di " + Prefs.launcherPkg());
                    // fromGate is false here, so the display is found through DisplayManager; the
                    // first check runs 1.5 s later.
                    launchWhenReady(ctx, h, false, FIRST_CHECK_MS, "scelta Desktop");
                } catch (Throwable t) {
                    XLog.e("[launcher] avvio del dock fallito", t);
                }
            }
        });
    }

    /**
     * Se mirror_built_in_display e' rimasto a 1, lo riporto a 0.
     */
    private static void ensureDesktopSetting(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        // A missing setting reads as 0, and any value other than 1 is left alone, so the only
        // write is turning 1 back into 0.
        if (Settings.Secure.getInt(cr, SettingsGuardHooks.KEY_MIRROR, 0) != 1) return;
        Settings.Secure.putInt(cr, SettingsGuardHooks.KEY_MIRROR, 0);
        XLog.i("[launcher] SystemUI non ha scritto mirror_built_in_display = 0: lo scrivo io");
    }

    /**
     * Aspetta che il display esterno sia attivo e che il servizio di accessibilita' del dock sia
     * collegato, poi avvia il desktop.
     *
     * <p>Con {@code fromGate} il display esterno lo prendo da ExternalDisplayGate, altrimenti lo
     * cerco fra i display del DisplayManager.
     */
    static void launchWhenReady(Context ctx, Handler h, boolean fromGate, long delay, String why) {
        // Taken when the chain is scheduled, so every timeout includes the initial delay: with
        // delay 1500 the first run already has waited about 1500.
        final long start = SystemClock.uptimeMillis();
        h.postDelayed(new Runnable() {
            // Fields of the single Runnable instance, which reposts itself with this, so they
            // carry state across the whole poll chain.
            private boolean settling;
            private boolean svcLogged;

            @Override public void run() {
                try {
                    long waited = SystemClock.uptimeMillis() - start;

                    int display;
                    if (fromGate) {
                        // Reads ExternalDisplayGate's fields instead of querying DisplayManager;
                        // -1 means no external display.
                        display = ExternalDisplayGate.present ? ExternalDisplayGate.externalId : -1;
                    } else {
                        display = externalDisplayId(ctx);
                    }

                    // Senza display esterno non c'e' nulla da lanciare: aspetto fino al timeout,
                    // poi mi arrendo.
                    if (display < 0) {
                        // Example with DISPLAY_TIMEOUT_MS 12 000: a display that never appears is
                        // rechecked every 500 ms until waited reaches 12 s, then the chain ends
                        // with no launch.
                        if (waited < DISPLAY_TIMEOUT_MS) {
                            h.postDelayed(this, POLL_MS);
                        } else {
                            XLog.i("[launcher] display esterno non attivo dopo "
                                    + waited / 1000 + " s: niente dock (" + why + ")");
                        }
                        return;
                    }

                    String pkg = Prefs.launcherPkg();
                    // Both timeouts share the same start, so a display that shows up at 11 s
                    // leaves only about 4 s of the 15 s service wait.
                    if (!dockServiceReady(ctx, pkg)) {
                        // Cleared so that if the service was ready and then drops out, the settle
                        // delay starts over once it comes back.
                        settling = false;

                        if (waited < SERVICE_TIMEOUT_MS) {
                            // Logged once per chain, not on every poll.
                            if (!svcLogged) {
                                svcLogged = true;
                                XLog.i("[launcher] aspetto il servizio di accessibilita' del dock prima"
                                        + " di aprire il desktop");
                            }
                            h.postDelayed(this, POLL_MS);
                            return;
                        }
                        XLog.i("[launcher] servizio del dock non collegato dopo " + waited / 1000
                                + " s: apro il desktop comunque");
                    } else if (!settling) {
                        // Servizio pronto: lascio un attimo di assestamento prima di aprire.
                        settling = true;
                        // The launch does not happen on this run; the next run rechecks the
                        // display and the service and launches only if both still hold.
                        h.postDelayed(this, SETTLE_MS);
                        return;
                    }

                    // Reached after the service timeout or on the run after settling; for example,
                    // service ready at 3 s, settle 1 s, launch at about 4 s.
                    launchNow(ctx, h, display, pkg, why);
                } catch (Throwable t) {
                    // Any exception ends the chain, because nothing is reposted after it.
                    XLog.e("[launcher] avvio del dock fallito", t);
                }
            }
        }, delay);
    }

    /**
     * Starts the dock's desktop activity on the given display, then schedules the extra apps; if
     * no intent resolves for pkg, only the extras are scheduled.
     */
    private static void launchNow(Context ctx, Handler h, int display, String pkg, String why) {
        Intent intent = desktopIntent(ctx, pkg);
        if (intent == null) {
            XLog.i("[launcher] " + pkg + " non installato");
            // Le app extra partono anche senza dock.
            launchExtras(ctx, display, h);
            return;
        }
        startOnDisplay(ctx, intent, display);
        XLog.i("[launcher] avvio di " + intent.getComponent().flattenToShortString()
                + " richiesto sul display " + display + " (" + why + ")");

        // Le app aggiuntive le avvio dopo il dock.
        launchExtras(ctx, display, h);
    }

    /**
     * True se si puo' aprire il desktop: il dock non ha un servizio di accessibilita', il servizio
     * non va aspettato, oppure e' gia' fra quelli attivi.
     */
    static boolean dockServiceReady(Context ctx, String pkg) {
        // No accessibility service found for the dock means there is nothing to wait for.
        ComponentName svc = DockAccessibility.findService(ctx, pkg);
        if (svc == null) return true;

        // Se l'accessibilita' non la gestisco io e il servizio non e' abilitato, non lo aspetto.
        if (!Prefs.manageA11y() && !DockAccessibility.enabledInSettings(ctx, svc)) return true;

        AccessibilityManager am = ctx.getSystemService(AccessibilityManager.class);
        // Without an AccessibilityManager the wait is skipped rather than left to poll until the
        // timeout.
        if (am == null) return true;
        // Services of every feedback type are listed.
        List<AccessibilityServiceInfo> active =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        // Lista non ancora disponibile: ci riprova il poll.
        if (active == null) return false;
        // A match needs both package and class name, so another service from the same package does
        // not count.
        for (AccessibilityServiceInfo s : active) {
            ResolveInfo ri = s.getResolveInfo();
            if (ri != null && ri.serviceInfo != null
                    && svc.getPackageName().equals(ri.serviceInfo.packageName)
                    && svc.getClassName().equals(ri.serviceInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apro le app che l'utente vuole sul display esterno insieme al desktop, un attimo dopo il
     * dock. Se una fallisce lo scrivo e vado avanti.
     */
    static void launchExtras(final Context ctx, final int display, Handler h) {
        final String list = Prefs.extraApps();
        // An empty list schedules nothing.
        if (list.isEmpty()) return;
        // Runs 1200 ms after the dock start request, on the same Handler.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                PackageManager pm = ctx.getPackageManager();
                // Splits on runs of commas and whitespace, so "a, b  c" gives a, b, c, while a
                // leading separator gives an empty first token, which the next check skips.
                for (String pkg : list.split("[,\\s]+")) {
                    pkg = pkg.trim();
                    if (pkg.isEmpty()) continue;
                    try {
                        // Null when the package is missing or has no launcher activity; either way
                        // it is logged and skipped.
                        Intent i = pm.getLaunchIntentForPackage(pkg);
                        if (i == null) {
                            XLog.i("[launcher] app extra non installata: " + pkg);
                            continue;
                        }
                        startOnDisplay(ctx, i, display);
                        XLog.i("[launcher] app extra avviata sul display " + display + ": " + pkg);
                    } catch (Throwable t) {
                        // Una sola non deve buttare via le altre.
                        XLog.e("[launcher] app extra fallita: " + pkg, t);
                    }
                }
            }
        }, 1200);
    }

    /**
     * L'activity da far partire sul display esterno: prima SECONDARY_HOME, poi HOME del pacchetto,
     * infine il suo normale intent di avvio.
     */
    static Intent desktopIntent(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        // Order matters: a SECONDARY_HOME activity is preferred over a HOME one, and the plain
        // launch intent is used only when neither resolves.
        for (String cat : new String[] {
                Intent.CATEGORY_SECONDARY_HOME,
                Intent.CATEGORY_HOME
        }) {
            List<ResolveInfo> rs = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(cat).setPackage(pkg), 0);
            if (rs == null || rs.isEmpty()) continue;
            // If several activities match, the first one returned is used.
            ActivityInfo ai = rs.get(0).activityInfo;
            // A new explicit intent pins the launch to that exact activity rather than letting the
            // system resolve the category again.
            Intent i = new Intent(Intent.ACTION_MAIN).addCategory(cat);
            i.setClassName(ai.packageName, ai.name);
            return i;
        }
        // Ripiego: il lancio "normale".
        return pm.getLaunchIntentForPackage(pkg);
    }

    /**
     * Starts intent on the given display as the current user, falling back to a plain
     * startActivity; an exception from the fallback goes to the caller.
     */
    static void startOnDisplay(Context ctx, Intent intent, int display) {
        // NEW_TASK is required when starting an activity from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(display);

        try {
            // UserHandle.CURRENT and Context.startActivityAsUser are hidden APIs, hence
            // reflection; this targets the foreground user rather than the user of the calling
            // process.
            Object user = XposedHelpers.getStaticObjectField(UserHandle.class, "CURRENT");
            XposedHelpers.callMethod(ctx, "startActivityAsUser", intent, opts.toBundle(), user);
        } catch (Throwable t) {
            XLog.e("[launcher] startActivityAsUser fallito, ripiego su startActivity", t);
            // Same intent and display options, but started as the process's own user.
            ctx.startActivity(intent, opts.toBundle());
        }
    }

    /**
     * Il display esterno: preferisco uno di tipo esterno, altrimenti il primo display acceso
     * diverso dallo 0. -1 se non ce n'e'.
     *
     * <p>Il tipo lo leggo via reflection; se fallisce passo al ripiego.
     */
    private static int externalDisplayId(Context ctx) {
        // No DisplayManager is treated the same as no external display.
        DisplayManager dm = ctx.getSystemService(DisplayManager.class);
        if (dm == null) return -1;
        int fallback = -1;
        for (Display d : dm.getDisplays()) {
            int id = d.getDisplayId();
            // Display 0 is the built-in default display and is never chosen.
            if (id == 0) continue;
            if (d.getState() == Display.STATE_OFF) continue;
            try {
                // getType is hidden, hence reflection; the first lit display of TYPE_EXTERNAL is
                // returned immediately.
                int type = (int) XposedHelpers.callMethod(d, "getType");
                if (type == 2) return id; // TYPE_EXTERNAL
            } catch (Throwable ignored) {
                // getType non disponibile: uso il ripiego
            }
            // Keeps only the first lit non-default display, so with displays 0, 2 (virtual, on)
            // and 3 (external) the result is 3, and without 3 it is 2.
            if (fallback < 0) fallback = id;
        }
        return fallback;
    }
}
