/*
 * Runs a command channel between the companion app and hooked system processes through ordered
 * broadcasts. In system_server, startSystemServer schedules REGISTER on a private handler thread,
 * which retries until boot has completed and the system context can register SYSTEM_RECEIVER. That
 * receiver executes the "cmd" extra (mirroring, desktop, disable, touchpad, on-screen keyboard)
 * and, for ordered broadcasts, appends a key=value status block to the result data. In SystemUI,
 * hookSystemUi registers SYSTEMUI_RECEIVER once the application is created, and it adds only that
 * process's diagnostics. Each receiver appends rather than overwrites, so the report gathers text
 * from every process the broadcast reaches. Each process keeps its own copy of the static
 * registered flag, attempt counter and handler.
 */
package io.meltano.hyperdesktop;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Canale di comando fra l'app e il modulo: un ricevitore in system_server
 * esegue i comandi e risponde con lo stato; uno in SystemUI aggiunge la
 * propria diagnostica al report.
 */
final class ModuleControl {

    /**
     * Set once a receiver is registered in this process; it ends the REGISTER retries and blocks
     * repeat registration in SystemUI, and the thread's uncaught-exception handler clears it.
     */
    private static boolean registered;
    /**
     * Created lazily by handler() and reset to null when its thread dies, so the next call builds
     * a new thread.
     */
    private static Handler handler;
    /**
     * Counts REGISTER runs; with MAX_ATTEMPTS and BOOT_POLL_MS the retries span about 60 × 10 s =
     * 10 minutes after the first 15 s delay.
     */
    private static int attempts;

    /**
     * Secure setting read for the show_ime status line and written by showImeOff.
     */
    static final String KEY_SHOW_IME = "show_ime_with_hard_keyboard";

    private static final int MAX_ATTEMPTS = 60;
    // Intervallo fra i tentativi di registrazione.
    private static final int BOOT_POLL_MS = 10000;

    /**
     * Each run makes one registration attempt and either finishes or schedules the next one.
     */
    private static final Runnable REGISTER = new Runnable() {
        @Override public void run() {
            if (registered) return;
            attempts++;
            // Si registra solo a boot completato, col context di sistema.
            Context sc = bootCompleted() ? systemContext() : null;
            if (sc != null) try {
                // Solo chi ha il permesso dell'app può mandare comandi.
                IntentFilter f = new IntentFilter(Prefs.ACTION_COMMAND);
                // On ordered broadcasts, higher-priority receivers run first, so this block is
                // written before SystemUI's default-priority filter adds its text.
                f.setPriority(100);
                // Passing handler() makes onReceive run on the control thread instead of the
                // system main thread.
                sc.registerReceiver(SYSTEM_RECEIVER, f,
                    Prefs.PERMISSION_APPLY,
                    handler(), Context.RECEIVER_EXPORTED);
                // Returning here without reposting ends the retry chain.
                registered = true;
                XLog.i("[control] pronto per i comandi dell'app");
                return;
            } catch (Throwable t) {
                XLog.e("[control] registrazione fallita", t);
            }
            // Reschedules after a failure or before boot completes; after the 60th attempt nothing
            // is posted, and only the thread restart path resets attempts.
            if (attempts < MAX_ATTEMPTS) handler().postDelayed(this, BOOT_POLL_MS);
        }
    };

    /** Avvia i tentativi di registrazione in system_server dopo un primo ritardo. */
    static void startSystemServer() {
        // First attempt comes 15 s after start; later ones follow every BOOT_POLL_MS.
        handler().postDelayed(REGISTER, 15000);
    }

    private static final BroadcastReceiver SYSTEM_RECEIVER = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing "cmd" extra falls back to "status", which matches no case, so only the
            // report is produced; the name also labels the failure log.
            String cmd = "status";
            try {
                String c = intent.getStringExtra(Prefs.EXTRA_CMD);
                if (c != null) cmd = c;
                // Rilegge le preferenze, che l'app può aver cambiato.
                Prefs.refresh();
                // Stato dell'interruttore del modulo.
                boolean on = ModuleState.refresh();
                // Set when show_ime_off succeeds, so the report prints 0 without reading the
                // setting again.
                boolean showImeRequested = false;
                switch (cmd) {
                    // Agisce solo se l'interruttore è già spento.
                    case "disable" -> {
                        if (!on) disable(context);
                    }
                    // Unlike "desktop", mirroring is honoured even when the switch is off.
                    case "mirror" -> setMirror(context, true);
                    case "desktop" -> {
                        if (on) setMirror(context, false);
                        else XLog.i("[control] desktop ignorato: modulo spento dall'interruttore");
                    }
                    case "touchpad_on" -> {
                        // Turning the touchpad on needs the switch on; turning it off is always
                        // allowed.
                        if (on) PhoneScreen.touchpadNow(true);
                    }
                    case "touchpad_off" -> PhoneScreen.touchpadNow(false);
                    case "show_ime_off" -> showImeRequested = showImeOff(context);
                    // Unknown commands change nothing but still get the status reply.
                    default -> {}
                }
                // Lo stato si restituisce solo ai broadcast ordinati, nei result data.
                if (isOrderedBroadcast()) {
                    // The monitor line reads -1 when no external display is present.
                    int monitorId = ExternalDisplayGate.present ? ExternalDisplayGate.externalId : -1;
                    // One newline-terminated key=value line per item; mirror and show_ime read -1
                    // when the setting cannot be read.
                    StringBuilder out = new StringBuilder()
                        .append("version=").append(BuildConfig.VERSION_NAME).append('\n')
                        .append("enabled=").append(on ? 1 : 0).append('\n')
                        .append("monitor=").append(monitorId).append('\n')
                        .append("mirror=").append(mirrorSetting(context)).append('\n')
                        .append("phone=").append(PhoneScreen.state()).append('\n')
                        .append("touchpad=").append(Touchpad.active).append('\n')
                        .append(MonitorDimmer.describe()).append('\n')
                        .append("show_ime=")
                        .append(showImeRequested ? 0 : secureInt(context, KEY_SHOW_IME))
                        .append('\n');
                    // The diag extra defaults to false, so plain requests get only the status
                    // lines.
                    if (intent.getBooleanExtra(Prefs.EXTRA_DIAG, false)) {
                        // Con diag si aggiungono la diagnostica e il log recente.
                        out.append("\n=== system_server ===\n").append(Diag.last).append("\n\n");
                        // The monitor layout dump needs both the diag extra and the "report"
                        // command.
                        if ("report".equals(cmd))
                            out.append("--- monitor ---\n")
                                .append(MonitorLayout.describe(monitorId)).append('\n');
                        out.append(XLog.recent());
                    }
                    // Si accoda a quanto già scritto dagli altri ricevitori.
                    setResultData(concat(getResultData(), out.toString()));
                }
            } catch (Throwable t) {
                // Any failure in the command or the report is logged with the command name, and
                // setResultData may not have been reached.
                XLog.e("[control] comando " + cmd + " fallito", t);
            }
        }
    };

    /** In SystemUI: aggiunge al report solo la diagnostica del processo. */
    private static final BroadcastReceiver SYSTEMUI_RECEIVER = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                // Non-ordered or non-diag broadcasts are ignored here; status lines come only from
                // system_server.
                if (!isOrderedBroadcast() || !intent.getBooleanExtra(Prefs.EXTRA_DIAG, false)) return;
                setResultData(concat(getResultData(),
                    "\n=== systemui ===\n" + Diag.last + "\n\n" + XLog.recent()));
            } catch (Throwable t) {
                XLog.e("[control] report di SystemUI fallito", t);
            }
        }
    };

    /** Passa il monitor a mirroring o a desktop scrivendo l'impostazione secure. */
    private static void setMirror(Context context, boolean mirror) {
        // An unreadable setting gives -1, which never equals 0 or 1, so the write still goes
        // ahead.
        int cur = mirrorSetting(context);
        // Senza monitor in desktop non c'è nulla da mettere in mirroring.
        if (mirror && !ExternalDisplayGate.present) {
            XLog.i("[control] mirroring ignorato: nessun monitor in desktop");
            return;
        }
        // Already in the requested mode: no write and none of the follow-up calls below.
        if (cur == (mirror ? 1 : 0)) return;
        ContentResolver cr = context.getContentResolver();
        // Segna la scrittura come voluta dall'utente per la guardia delle impostazioni.
        SettingsGuardHooks.USER_WRITE.set(Boolean.TRUE);
        try {
            Settings.Secure.putInt(cr, SettingsGuardHooks.KEY_MIRROR, mirror ? 1 : 0);
        } finally {
            SettingsGuardHooks.USER_WRITE.remove();
        }
        XLog.i("[control] monitor -> " + (mirror ? "MIRRORING" : "DESKTOP") + " (riquadro)");
        if (mirror) {
            PhoneScreen.onMirroring();
            DockAccessibility.onExternalRemoved();
        } else {
            // After switching to desktop, resumeDesktop polls for the monitor instead of acting at
            // once.
            resumeDesktop(context, 0);
        }
    }

    /** Spegnimento dall'interruttore: monitor in mirroring e sessione desktop chiusa. */
    private static void disable(Context context) {
        XLog.i("[control] modulo SPENTO dall'interruttore");
        // Mirroring is only requested when a monitor is present; the phone and session teardown
        // run either way.
        if (ExternalDisplayGate.present) setMirror(context, true);
        PhoneScreen.onMirroring();
        DesktopSession.onExternalRemoved();
    }

    /**
     * Dopo il passaggio a desktop attende che il monitor torni (fino a 16
     * tentativi), poi riattiva dock e telefono e, se richiesto, il launcher.
     */
    private static void resumeDesktop(Context context, int attempt) {
        // The first check runs 1.5 s after the switch, then every 0.5 s for attempts 0 to 16, so
        // the last check comes at 1500 + 16 × 500 = 9500 ms before giving up.
        handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (!ExternalDisplayGate.present) {
                    if (attempt < 16) resumeDesktop(context, attempt + 1);
                    else XLog.i("[control] nessun monitor in desktop dopo il cambio");
                    return;
                }
                DockAccessibility.onExternalAdded();
                PhoneScreen.onDesktopResumed();
                // Dock and phone are resumed in any case; the launcher starts only when the
                // autoLaunch preference is set.
                if (!Prefs.autoLaunch()) return;
                LauncherHooks.launchWhenReady(context, handler(), true, 0,
                    "riquadro Monitor");
            }
        }, attempt == 0 ? 1500 : 500);
    }

    /** Valore di mirror_built_in_display, -1 se non leggibile. */
    private static int mirrorSetting(Context ctx) {
        return secureInt(ctx, SettingsGuardHooks.KEY_MIRROR);
    }

    private static int secureInt(Context ctx, String key) {
        try {
            // The -1 default covers both a missing key and, through the catch, any read failure,
            // so callers cannot tell them apart.
            return Settings.Secure.getInt(ctx.getContentResolver(), key, -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Spegne «mostra tastiera virtuale» con tastiera fisica; true se risulta spenta. */
    private static boolean showImeOff(Context ctx) {
        // Already 0: returns true without writing.
        if (secureInt(ctx, KEY_SHOW_IME) == 0) return true;
        try {
            // A false return from putInt means the value was not stored, so the caller's report
            // reads the real setting instead of assuming 0.
            if (!Settings.Secure.putInt(ctx.getContentResolver(), KEY_SHOW_IME, 0)) return false;
            XLog.i("[control] 'mostra tastiera virtuale' spento dall'app");
            return true;
        } catch (Throwable t) {
            XLog.e("[control] spegnimento di 'mostra tastiera virtuale' fallito", t);
            return false;
        }
    }

    /** Registra il ricevitore di SystemUI alla creazione dell'applicazione. */
    static void hookSystemUi(XC_LoadPackage.LoadPackageParam lpparam) {
        // The hook runs after every Application.onCreate made through Instrumentation in the
        // process; the registered check lets only the first one register. args[0] is that
        // Application, used as the Context.
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate",
                Application.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                if (registered) return;
                try {
                    ((Context) p.args[0]).registerReceiver(SYSTEMUI_RECEIVER,
                        new IntentFilter(Prefs.ACTION_COMMAND),
                        Prefs.PERMISSION_APPLY, null,
                        Context.RECEIVER_EXPORTED);
                    registered = true;
                } catch (Throwable t) {
                    XLog.e("[control] registrazione in SystemUI fallita", t);
                }
            }
        });
    }

    /**
     * The first receiver sees null result data, so the text becomes just b.
     */
    private static String concat(String a, String b) { return a != null ? a + b : b; }

    private static boolean bootCompleted() {
        try {
            // SystemProperties is reached by reflection; any value other than "1", or any
            // exception, counts as not booted.
            return "1".equals(XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.os.SystemProperties", null), "get", "sys.boot_completed"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Il context di sistema di ActivityThread, null se non disponibile. */
    private static Context systemContext() {
        try {
            // ActivityThread is reached by reflection; a null result keeps REGISTER retrying.
            Object at = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.app.ActivityThread", null), "currentActivityThread");
            return (Context) XposedHelpers.callMethod(at, "getSystemContext");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one thread.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread t = new HandlerThread("HyperDesktop-control");
            // An uncaught exception ends the looper thread, so the handler restarts the whole
            // channel: unregister, reset counters, make a new thread and retry registration.
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread thread, Throwable tr) {
                    try { XLog.e("[control] eccezione non gestita sul thread", tr); } catch (Throwable ignored) {}
                    // Riparte da zero: ricevitore deregistrato, nuovo thread, nuova registrazione.
                    try {
                        Context sc = systemContext();
                        // The old registration delivers to the dead thread's handler, so it is
                        // removed before a new one is made.
                        if (registered && sc != null) sc.unregisterReceiver(SYSTEM_RECEIVER);
                    } catch (Throwable ignored) {}
                    registered = false; attempts = 0;
                    // Uses the same lock as handler(), so clearing the field cannot interleave
                    // with a lazy creation.
                    synchronized (ModuleControl.class) { handler = null; }
                    // The retry goes on a fresh handler after BOOT_POLL_MS, with attempts back at
                    // 0.
                    try { ModuleControl.handler().postDelayed(REGISTER, BOOT_POLL_MS); }
                    catch (Throwable ignored) {}
                }
            });
            t.start();
            handler = new Handler(t.getLooper());
        }
        return handler;
    }

    private ModuleControl() {}
}
