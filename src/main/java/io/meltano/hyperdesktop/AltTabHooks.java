/*
 * Hooks each int-returning interceptKeyBeforeQueueing in the input service, or in the window
 * policy as a fallback, so that Alt+Tab and Alt+Shift+Tab on the focused external display cycle
 * through the tasks on that display. The hooked call only decides whether to consume the key. The
 * task lookup, the overlay updates and moveTaskToFront are posted to one lazily created handler
 * thread, so step and commitAndClear run one at a time, in posting order. A Tab down opens or
 * advances the session through step, and an Alt up posts commitAndClear, which brings the selected
 * task to the front and resets the session. The tabConsumed flag pairs each consumed Tab down with
 * its up.
 */
package io.meltano.hyperdesktop;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Alt+Tab sugli schermi esterni.
 *
 * Intercetta interceptKeyBeforeQueueing e, sul display con il focus, porta
 * davanti la task successiva (o precedente con Shift) fra quelle che vivono
 * su quel display. Con l'anteprima attiva la selezione si muove solo
 * nell'overlay e la task scelta va davanti al rilascio dell'Alt.
 */
public final class AltTabHooks {

    /** Quante task leggere al massimo da getRunningTasks. */
    private static final int MAX_TASKS = 50;

    /**
     * Una task della sessione: l'id da portare davanti, più etichetta e icona per
     * il popup. Lette una volta sola a inizio sessione, non a ogni step.
     */
    static final class Task {
        /**
         * Id passed to moveToFront; label and icon stay null when no PackageManager or top
         * activity is available, and the icon alone can be null when its lookup fails.
         */
        final int id;
        final CharSequence label;
        final Drawable icon;

        Task(int id, CharSequence label, Drawable icon) {
            this.id = id;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Class loader of the hooked package, set in hook(); findClassIfExists and the LocalServices
     * lookup in topFocusedDisplayId both depend on it, so hook must run first.
     */
    static ClassLoader cl;
    /**
     * Cached after the first lookup and reused on every call to topFocusedDisplayId.
     */
    private static Object wmInternal; // WindowManagerInternal
    private static Handler handler;   // tutte le commutazioni task vanno serializzate

    // Sessione di selezione Alt+Tab: ad ogni step si aggiorna l'highlight
    // dell'overlay (o si porta davanti la task senza anteprima); al rilascio
    // dell'Alt la sessione si chiude.
    private static List<Task> session = null;
    /**
     * Index into session of the selected task; step keeps it in [0, size) and it means nothing
     * while session is null.
     */
    private static int idx;
    /**
     * When false, each step has already moved its task to the front, so commitAndClear only
     * resets.
     */
    private static boolean previewing; // la sessione disegna l'overlay (interruttore on)
    /**
     * Volatile because it is set and cleared on the input thread but also cleared by the
     * uncaught-exception handler on the alt-tab thread.
     */
    private static volatile boolean tabConsumed; // l'ultimo Tab su external è nostro

    /**
     * Sets cl before any class lookup, since hookIn and every later reflective call use it.
     */
    public static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
        cl = lpparam.classLoader;
        // Prima InputManagerService, poi PhoneWindowManager se lì non c'è nulla.
        int hooked = hookIn("com.android.server.input.InputManagerService");
        // The fallback runs only when nothing was hooked in InputManagerService, whether the class
        // is missing, no method matched, or every hook failed.
        if (hooked == 0)
            hooked = hookIn("com.android.server.policy.PhoneWindowManager");
        XLog.i("[alttab] hook su " + hooked + " varianti di interceptKeyBeforeQueueing");
        Diag.mark("keys", hooked > 0);
    }

    private static int hookIn(String className) {
        Class<?> cls = XposedHelpers.findClassIfExists(className, cl);
        if (cls == null) return 0;
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            // Every overload with this name and an int return type is hooked whatever its
            // parameters, because the KeyEvent is located at call time.
            if (!m.getName().equals("interceptKeyBeforeQueueing") || m.getReturnType() != int.class) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!ModuleState.enabled()) return;
                        // Il KeyEvent non è sempre il primo argomento: lo si cerca.
                        KeyEvent ev = null;
                        for (Object a : param.args) {
                            if (a instanceof KeyEvent) { ev = (KeyEvent) a; break; }
                        }
                        // In a before hook, setResult skips the original method and returns 0 in
                        // its place, which is how a key handled here is consumed.
                        if (ev != null && onKey(ev)) param.setResult(0);
                    }
                });
                n++;
            } catch (Throwable t) {
                XLog.e("[alttab] hook fallito su " + className, t);
            }
        }
        return n;
    }

    /** true = evento consumato qui. */
    private static boolean onKey(KeyEvent ev) {
        // DesktopShortcuts is asked first; if it consumes the key, the Alt+Tab logic never runs.
        if (DesktopShortcuts.onKey(ev)) return true;
        int code = ev.getKeyCode();
        int action = ev.getAction();
        if (code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT) {
            // Alt rilasciato = fine sessione
            if (action == KeyEvent.ACTION_UP) endSession();
            return false;
        }
        if (code != KeyEvent.KEYCODE_TAB) return false;
        if (action == KeyEvent.ACTION_UP) {
            // Se abbiamo consumato il down, va consumato anche il suo up.
            if (tabConsumed) { tabConsumed = false; return true; }
            return false;
        }
        // Solo Alt(+Shift) puri.
        if (!ev.isAltPressed() || ev.isCtrlPressed() || ev.isMetaPressed()) return false;
        if (!ExternalDisplayGate.present) return false;
        // L'interruttore va letto alla PRIMA pressione di Tab: spegnerlo a metà
        // non blocca i Tab successivi della stessa sessione.
        if (!tabConsumed && !Prefs.shortcuts()) return false;
        int d = topFocusedDisplayId();
        // Display 0 and the -1 that signals a lookup failure both pass through, so only displays
        // with positive ids are handled.
        if (d <= 0) return false;
        tabConsumed = true;
        // Only the initial down posts a step; auto-repeats are consumed but do not advance the
        // selection.
        if (ev.getRepeatCount() == 0) {
            final boolean back = ev.isShiftPressed();
            handler().post(new Runnable() { @Override public void run() { step(d, back); } });
        }
        return true; // anche i repeat vengono consumati
    }

    /** Commit differito: chiusura overlay e bringToFront vengono eseguiti sul handler. */
    private static void endSession() {
        // Posting to the same handler makes the commit run after any step still queued for the
        // last Tab.
        handler().post(new Runnable() { @Override public void run() { commitAndClear(); } });
    }

    private static void commitAndClear() {
        try {
            if (previewing) {
                SwitcherOverlay.hide();
                List<Task> s = session;
                // The bounds check covers a missing session and an index left over from an empty
                // or one-task list.
                if (s != null && idx >= 0 && idx < s.size()) moveToFront(s.get(idx).id);
            }
        } catch (Throwable t) {
            XLog.e("[alttab] commit fallito", t);
        }
        // Reset even when hide or moveToFront threw, so the next Tab always opens a fresh session.
        session = null;
        previewing = false;
    }

    /**
     * Un tap di Tab: apre la sessione al primo tap, poi sposta la selezione
     * avanti o indietro (con Shift) in modo circolare.
     */
    private static void step(int displayId, boolean back) {
        try {
            if (session == null) {
                // The task list is captured once; later steps cycle through this snapshot even if
                // the running tasks change meanwhile.
                session = detailedTasksOn(displayId);
                int size = session.size();
                XLog.i("[alttab] nuova sessione sul display " + displayId + ": " + size + " app");
                // With 0 or 1 tasks the session stays open until Alt is released, so later Tabs
                // stop at the size check below and do nothing.
                if (size < 2) { idx = 0; previewing = false; return; }
                // Example with size 3: a forward first tap selects index 1, and a Shift first tap
                // selects index 2, the last one.
                idx = back ? (size - 1) : 1; // primo tap in avanti = l'app usata prima di quella corrente
                // The preview is used only when the preference is on and show reports success;
                // otherwise the code falls back to switching tasks immediately.
                previewing = Prefs.switcherPreview()
                        && SwitcherOverlay.show(displayId, session, idx);
                // Senza anteprima non c'è feedback: si porta davanti subito
                // la task scelta al primo tap.
                if (!previewing) moveToFront(session.get(idx).id);
                return;
            }
            int size = session.size();
            if (size < 2) return;
            // Wraps in both directions: with size 3, forward from index 2 gives 0, and back from
            // index 0 gives (0 - 1 + 3) % 3 = 2.
            idx = back ? ((idx - 1 + size) % size) : ((idx + 1) % size);
            if (previewing) SwitcherOverlay.updateSelection(idx);
            else moveToFront(session.get(idx).id);
        } catch (Throwable t) {
            XLog.e("[alttab] step fallito", t);
        }
    }

    /** Id delle switchable task su un display. */
    static List<Integer> tasksOn(int displayId) {
        // Applies the same filter as the switcher list but returns only the ids, for callers in
        // the same package.
        List<Integer> out = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo t : switchableTasks(displayId)) out.add(t.taskId);
        return out;
    }

    private static List<Task> detailedTasksOn(int displayId) {
        List<Task> out = new ArrayList<>();
        Context ctx = systemContext();
        // Without a context, tasks are still listed, but with null labels and icons.
        PackageManager pm = ctx != null ? ctx.getPackageManager() : null;
        for (ActivityManager.RunningTaskInfo t : switchableTasks(displayId)) {
            ComponentName top = t.topActivity != null ? t.topActivity : t.baseActivity;
            Drawable icon = null;
            CharSequence label = null;
            if (pm != null && top != null) {
                // Separate try blocks, so a failed icon lookup does not also lose the label.
                try { icon = pm.getActivityIcon(top); } catch (Throwable ignored) {}
                try { label = pm.getActivityInfo(top, 0).loadLabel(pm); } catch (Throwable ignored) {}
                // When the activity label cannot be loaded, the package name is shown instead.
                if (label == null) label = top.getPackageName();
            }
            out.add(new Task(t.taskId, label, icon));
        }
        return out;
    }

    private static List<ActivityManager.RunningTaskInfo> switchableTasks(int displayId) {
        List<ActivityManager.RunningTaskInfo> out = new ArrayList<>();
        // equals is called on this value below, so a null launcher package would throw.
        String launcher = Prefs.launcherPkg();
        for (ActivityManager.RunningTaskInfo t : runningTasks()) {
            // A task with no readable displayId field gets -1 and never matches a positive display
            // id.
            if (intField(t, "displayId", -1) != displayId) continue;
            int type = activityType(t);
            // Niente home (2) e recents (3).
            if (type == 2 || type == 3) continue;
            // …e nemmeno il nostro Launcher.
            ComponentName top = t.topActivity != null ? t.topActivity : t.baseActivity;
            if (top != null && launcher.equals(top.getPackageName())) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Returns the first task on displayId whose base or top activity equals cn, or -1 when cn is
     * null or nothing matches.
     */
    static int taskOf(int displayId, ComponentName cn) {
        if (cn == null) return -1;
        for (ActivityManager.RunningTaskInfo t : runningTasks()) {
            if (intField(t, "displayId", -1) != displayId) continue;
            if (cn.equals(t.baseActivity) || cn.equals(t.topActivity)) return t.taskId;
        }
        return -1;
    }

    private static List<ActivityManager.RunningTaskInfo> runningTasks() {
        Context ctx = systemContext();
        // An empty list instead of null lets every caller iterate without checks.
        if (ctx == null) return new ArrayList<>();
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        // Only the first MAX_TASKS entries are examined, so tasks beyond them are never offered by
        // the switcher.
        List<ActivityManager.RunningTaskInfo> l = am.getRunningTasks(MAX_TASKS);
        return l == null ? new ArrayList<>() : l;
    }

    static void moveToFront(int taskId) {
        Context ctx = systemContext();
        if (ctx == null) return;
        ctx.getSystemService(ActivityManager.class).moveTaskToFront(taskId, 0);
    }

    static int topFocusedDisplayId() {
        try {
            // A null result from LocalServices is not cached, so the lookup is retried on the next
            // call; callMethod on null throws and ends in -1.
            if (wmInternal == null) {
                wmInternal = XposedHelpers.callStaticMethod(
                        XposedHelpers.findClass("com.android.server.LocalServices", cl),
                        "getService",
                        XposedHelpers.findClass("com.android.server.wm.WindowManagerInternal", cl));
            }
            // Any failure yields -1, which onKey treats as "not an external display" and lets the
            // key pass.
            return (int) XposedHelpers.callMethod(wmInternal, "getTopFocusedDisplayId");
        } catch (Throwable t) {
            XLog.e("[alttab] getTopFocusedDisplayId fallito", t);
            return -1;
        }
    }

    // -----------------------------------------------------------------------

    /** Tipo dell'activity in cima: campo topActivityType, altrimenti getActivityType(); -1 se ignoto. */
    private static int activityType(Object taskInfo) {
        // A negative or unreadable field falls through to the getActivityType method.
        int t = intField(taskInfo, "topActivityType", -1);
        if (t >= 0) return t;
        try { return (int) XposedHelpers.callMethod(taskInfo, "getActivityType"); }
        catch (Throwable ignored) { return -1; }
    }

    private static int intField(Object o, String name, int def) {
        // Any reflection failure, such as a missing field or a wrong type, returns def.
        try { return XposedHelpers.getIntField(o, name); } catch (Throwable t) { return def; }
    }

    /**
     * Thread dedicato, creato pigramente. Un'eccezione sfuggita da una callback
     * in coda uccide il thread della Looper: il gestore la segnala, chiude la
     * sessione e azzera il handler, così il prossimo uso ricrea il thread.
     */
    static synchronized Handler handler() {
        // Synchronized so the input thread and the exception handler cannot create two threads or
        // race on clearing the field.
        if (handler == null) {
            HandlerThread ht = new HandlerThread("HyperDesktop-alttab");
            ht.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    try { XLog.e("[alttab] eccezione non gestita sul thread, lo ricreo", e); }
                    catch (Throwable ig) {}
                    // La coda è persa: nessun commit partirà più, la sessione va chiusa qui.
                    try { if (previewing) SwitcherOverlay.hide(); } catch (Throwable ig) {}
                    // Runs on the dying thread; it resets the session so the next Tab starts
                    // clean.
                    session = null; previewing = false; tabConsumed = false;
                    // Clearing the field makes the next call to handler() build a new thread and
                    // looper.
                    synchronized (AltTabHooks.class) { handler = null; }
                    // Avvisa DesktopSession che la coda è andata persa.
                    try { DesktopSession.onHandlerLost(); } catch (Throwable ig) {}
                }
            });
            ht.start();
            // HandlerThread.getLooper blocks until the thread has created its looper, so the
            // Handler is bound to a live queue.
            handler = new Handler(ht.getLooper());
        }
        return handler;
    }

    /** Contesto di sistema dell'ActivityThread corrente. */
    static Context systemContext() {
        // Any reflection failure gives null; callers then return early or use an empty list.
        try {
            Object at = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityThread", null), "currentActivityThread");
            return (Context) XposedHelpers.callMethod(at, "getSystemContext");
        } catch (Throwable t) {
            return null;
        }
    }

    private AltTabHooks() {}
}
