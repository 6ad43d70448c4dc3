/*
 * Keeps the HyperOS launcher's secondary-display activity off the external monitor while the
 * module and the blockStockHome preference are on. hook() wraps each startHomeActivity overload of
 * ActivityStartController whose parameters include an ActivityInfo and a TaskDisplayArea. The
 * wrapper skips the call when it would start that activity on the display ExternalDisplayGate
 * reports as external. cleanupSoon() schedules cleanup() on the AltTabHooks handler to remove a
 * task already showing the activity there. loggedDisplay is shared state that limits the block
 * message to once per display until onExternalRemoved() resets it.
 */
package io.meltano.hyperdesktop;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Niente desktop di serie di HyperOS sul monitor esterno.
 *
 * <ol>
 *   <li>bloccano {@code startHomeActivity} quando il {@code SecondaryDisplayLauncher}
 *       di com.miui.home sta per aprirsi sul monitor esterno;</li>
 *   <li>se e' gia' aperto sul monitor, da solo nel suo task, chiudono il task.</li>
 * </ol>
 */
final class SecondaryHomeHooks {

    static final String PKG = "com.miui.home";
    static final String CLS =
            "com.miui.home.launcher.SecondaryDisplayLauncher";

    /** Ultimo display gia' segnalato, per non riempire il log a ogni tentativo. */
    private static volatile int loggedDisplay = -1;

    /**
     * Read on each call, so turning the module or the preference on or off takes effect at the
     * next start or cleanup without hooking again.
     */
    static boolean active() {
        return ModuleState.enabled() && Prefs.blockStockHome();
    }

    /** Aggancia startHomeActivity di ActivityStartController. */
    static void hook(final XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> cls = XposedHelpers.findClassIfExists(
                "com.android.server.wm.ActivityStartController", lpparam.classLoader);
        if (cls == null) {
            XLog.i("[stock-home] ActivityStartController non trovata");
            return;
        }
        int n = 0;
        // Every overload is examined; n counts those actually hooked, and an overload lacking
        // either parameter is skipped.
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals("startHomeActivity")) {
                continue;
            }
            // Le firme cambiano fra versioni: gli indici di ActivityInfo e
            // TaskDisplayArea si cercano per tipo.
            final Class<?>[] pt = m.getParameterTypes();
            final int infoIdx = indexOf(pt, ActivityInfo.class);
            final int areaIdx = indexOfName(pt, "TaskDisplayArea");
            if (infoIdx < 0 || areaIdx < 0) {
                continue;
            }
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        try {
                            ActivityInfo info = (ActivityInfo) param.args[infoIdx];
                            Object area = param.args[areaIdx];
                            if (info == null || area == null) {
                                return;
                            }
                            // The package and class check comes first, so starts of any other home
                            // activity return before the preferences are read.
                            if (!PKG.equals(info.packageName) || !CLS.equals(info.name)) {
                                return;
                            }
                            if (!active()) {
                                return;
                            }
                            // The display comes from the TaskDisplayArea's display content. An id
                            // of 0 or less, no external display present, or a different display
                            // all let the start go ahead, so display 0 is never blocked.
                            int displayId = ExternalDisplayGate.displayIdOf(
                                    XposedHelpers.callMethod(area, "getDisplayContent"));
                            if (displayId <= 0 || !ExternalDisplayGate.present
                                    || displayId != ExternalDisplayGate.externalId) {
                                return;
                            }
                            // Setting a null result before the call makes Xposed skip
                            // startHomeActivity entirely.
                            param.setResult(null);
                            // Repeated attempts on the same monitor stay silent until
                            // onExternalRemoved() clears loggedDisplay.
                            if (loggedDisplay != displayId) {
                                loggedDisplay = displayId;
                                XLog.i("[stock-home] desktop di HyperOS non aperto sul"
                                        + " monitor (display " + displayId + ")");
                            }
                        } catch (Throwable t) {
                            XLog.e("[stock-home] controllo dell'avvio fallito", t);
                        }
                    }
                });
                n++;
            } catch (Throwable t) {
                XLog.e("[stock-home] hook fallito", t);
            }
        }
        XLog.i("[stock-home] hook su " + n + " varianti di startHomeActivity");
        // Diag is marked only if at least one overload was hooked.
        if (n > 0) {
            Diag.mark("stock-home", true);
        }
    }

    /** Dopo il ritardo dato, chiude il desktop di HyperOS se e' gia' aperto sul monitor. */
    static void cleanupSoon(long delayMs) {
        try {
            // A failure to post is only logged, and no cleanup happens then.
            AltTabHooks.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanup();
                }
            }, delayMs);
        } catch (Throwable t) {
            XLog.e("[stock-home] pianificazione fallita", t);
        }
    }

    /** Al distacco il prossimo blocco torna a essere registrato nel log. */
    static void onExternalRemoved() {
        loggedDisplay = -1;
    }

    private static void cleanup() {
        // The conditions are checked when the task runs, not when it was scheduled, so a monitor
        // detached in between is left alone.
        if (!active() || !ExternalDisplayGate.present) {
            return;
        }
        int displayId = ExternalDisplayGate.externalId;
        if (displayId <= 0) {
            return;
        }
        try {
            Object atm = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityTaskManager", null),
                    "getService");
            // Root tasks of the external display are queried through ActivityTaskManager, and each
            // task's displayId is checked again before anything is removed.
            List<?> tasks = (List<?>) XposedHelpers.callMethod(
                    atm, "getAllRootTaskInfosOnDisplay", displayId);
            if (tasks == null) {
                return;
            }
            for (Object t : tasks) {
                if (XposedHelpers.getIntField(t, "displayId") != displayId) {
                    continue;
                }
                ComponentName top = (ComponentName) XposedHelpers.getObjectField(t, "topActivity");
                if (top == null || !PKG.equals(top.getPackageName())
                        || !CLS.equals(top.getClassName())) {
                    continue;
                }
                // Only a task whose single activity is the launcher is removed; a task with other
                // activities stacked on it stays.
                if (XposedHelpers.getIntField(t, "numActivities") != 1) {
                    continue; // solo il launcher da solo nel suo task
                }
                int taskId = XposedHelpers.getIntField(t, "taskId");
                if (taskId <= 0) {
                    continue;
                }
                // removeTask is called while the log message is built, and its return value is
                // what appears in the parentheses.
                XLog.i("[stock-home] desktop di HyperOS gia' aperto sul monitor chiuso"
                        + " (task " + taskId + ", "
                        + XposedHelpers.callMethod(atm, "removeTask", taskId) + ")");
            }
        } catch (Throwable t) {
            XLog.e("[stock-home] chiusura del desktop di serie fallita", t);
        }
    }

    /**
     * Compares with ==, so only the exact ActivityInfo class counts, not a subclass.
     */
    private static int indexOf(Class<?>[] pt, Class<?> wanted) {
        for (int i = 0; i < pt.length; i++) {
            if (pt[i] == wanted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matched by simple name because TaskDisplayArea is not referenced as a class here; a class
     * with that simple name from any package matches, and the first one found wins.
     */
    private static int indexOfName(Class<?>[] pt, String simpleName) {
        for (int i = 0; i < pt.length; i++) {
            if (pt[i].getSimpleName().equals(simpleName)) {
                return i;
            }
        }
        return -1;
    }

    private SecondaryHomeHooks() {}
}
