/*
 * Installs Xposed hooks in the window manager process that follow the creation and removal of an
 * external display's DisplayContent, and keeps the shared static fields present and externalId up
 * to date for other classes. Creation hooks call the dock, secondary-home, phone-screen and
 * desktop-session handlers only while the module switch is on. Removal hooks notify those handlers
 * whatever the switch says. Two further hook families then move the soft keyboard off the external
 * display, by overriding the display's IME policy and by rewriting the display id the input method
 * service picks. Both act only while all four touchpad flags allow it.
 */
package io.meltano.hyperdesktop;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

/**
 * Rileva il display esterno quando viene aggiunto e rimosso, agganciando i costruttori e i metodi
 * di rimozione di {@code DisplayContent}, e sposta la tastiera sul telefono quando richiesto.
 */
public final class ExternalDisplayGate {

    /** Vero mentre un display esterno e' collegato. */
    public static volatile boolean present;
    /** Id del display esterno collegato o -1. */
    public static volatile int externalId = -1;

    /**
     * Counts the keyboard redirections logged so far. Both keyboard hook families share it, so
     * logging stops after twelve in total.
     */
    static volatile int imeLogged;

    /**
     * Runs for the loaded package. If DisplayContent cannot be resolved, it marks the gate as
     * failed and installs nothing, not even the keyboard hooks.
     */
    public static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> displayContent =
                XposedHelpers.findClassIfExists(
                        "com.android.server.wm.DisplayContent", lpparam.classLoader);
        if (displayContent == null) {
            XLog.i("[gate] DisplayContent non trovata");
            Diag.mark("gate", false);
            return;
        }
        // PhoneScreen is initialised and the boot check is scheduled before any hook is installed,
        // so the handlers called from the constructor hook find them ready.
        PhoneScreen.init(lpparam.classLoader);
        DockAccessibility.scheduleBootCheck();

        int added =
                XposedBridge.hookAllConstructors(
                        displayContent,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (!isExternal(param.thisObject)) return;
                                int displayId = displayIdOf(param.thisObject);
                                // Both fields are set even when the module is switched off, so the
                                // removal hook can still clear them and the keyboard hooks still
                                // see a valid id.
                                present = true;
                                externalId = displayId;
                                XLog.i("[gate] display esterno COLLEGATO (id " + displayId + ")");
                                if (!ModuleState.enabled()) {
                                    XLog.i("[gate] modulo spento dall'interruttore: nessuna azione");
                                    return;
                                }
                                DockAccessibility.onExternalAdded();
                                SecondaryHomeHooks.cleanupSoon(2000);
                                PhoneScreen.onExternalAdded();
                                DesktopSession.onExternalAdded(displayId);
                            }
                        })
                        .size();

        // Every overload of remove and removeImmediately is hooked. An overload whose hook fails
        // to install is skipped silently and is not counted.
        int removed = 0;
        for (Method m : displayContent.getDeclaredMethods()) {
            if (!m.getName().equals("removeImmediately") && !m.getName().equals("remove")) continue;
            try {
                XposedBridge.hookMethod(
                        m,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                // Checking present means that when both remove and
                                // removeImmediately run for the same display, only the first one
                                // resets the state and notifies the handlers.
                                if (!isExternal(param.thisObject) || !present) return;
                                present = false;
                                externalId = -1;
                                XLog.i("[gate] display esterno RIMOSSO");
                                SecondaryHomeHooks.onExternalRemoved();
                                PhoneScreen.onExternalRemoved();
                                DockAccessibility.onExternalRemoved();
                                DesktopSession.onExternalRemoved();
                            }
                        });
                removed++;
            } catch (Throwable ignored) {
            }
        }
        XLog.i("[gate] hook installati (" + added + " costruttori + " + removed + " metodi di rimozione)");
        // The gate counts as healthy only when at least one constructor and at least one removal
        // method were hooked.
        Diag.mark("gate", added > 0 && removed > 0);
        hookImePolicy(displayContent);
    }

    /** Porta la tastiera sul telefono mentre il touchpad e' attivo e la tastiera e' richiesta. */
    private static void hookImePolicy(Class<?> displayContent) {
        int hooks = 0;
        for (Method m : displayContent.getDeclaredMethods()) {
            // Only the overload with no arguments is hooked.
            if (!m.getName().equals("getImePolicy") || m.getParameterTypes().length != 0) continue;
            try {
                XposedBridge.hookMethod(
                        m,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                // Unless all four touchpad flags are true, the policy the
                                // framework computed is left as it is.
                                if (!Touchpad.active
                                        || !Touchpad.keyboardOnPhone
                                        || !Touchpad.imeProbeOk
                                        || !Touchpad.softKeyboardWanted) return;
                                // solo per il display esterno annotato dall'hook di rilevamento
                                int ext = externalId;
                                // A test of ext <= 0 rejects both "nothing attached" (-1) and
                                // display 0. If displayIdOf fails it returns -1, which never
                                // equals a positive ext, so no redirection happens.
                                if (ext <= 0 || displayIdOf(param.thisObject) != ext) return;
                                // Replaces the computed policy with 1, only for the DisplayContent
                                // of the tracked external display.
                                param.setResult(1);
                                if (imeLogged++ < 12)
                                    XLog.i("[ime] politica del monitor: tastiera sul telefono");
                            }
                        });
                hooks++;
            } catch (Throwable t) {
                XLog.e("[gate] hook getImePolicy fallito", t);
            }
        }
        // The input method service's display choice is a second route. The ime-on-phone mark is
        // set when either route installed at least one hook.
        int idHooks = hookImeDisplayChoice(displayContent.getClassLoader());
        XLog.i("[gate] tastiera sul telefono: " + hooks + " hook su getImePolicy, "
                + idHooks + " sulla scelta del servizio tastiere");
        Diag.mark("ime-on-phone", hooks + idHooks > 0);
    }

    /**
     * Aggancia i metodi {@code computeImeDisplayId*} del servizio tastiere: quando il display
     * scelto e' quello esterno, la tastiera viene spostata sul display 0.
     */
    private static int hookImeDisplayChoice(ClassLoader cl) {
        int hooks = 0;
        // Candidate owner classes. Any that do not exist in the running framework are skipped, so
        // whichever of them declare a matching method get hooked.
        String[] owners = {
            "com.android.server.inputmethod.InputMethodManagerService",
            "com.android.server.inputmethod.InputMethodBindingController",
            "com.android.server.inputmethod.ImeVisibilityStateComputer",
            "com.android.server.inputmethod.InputMethodUtils"
        };
        for (String ownerName : owners) {
            Class<?> owner = XposedHelpers.findClassIfExists(ownerName, cl);
            if (owner == null) continue;
            for (Method m : owner.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // Matches any method whose name contains computeImeDisplayId, whose first
                // parameter is int and whose return type is int. That first argument is compared
                // with the external display id.
                if (!m.getName().contains("computeImeDisplayId") || p.length == 0 || p[0] != int.class)
                    continue;
                if (m.getReturnType() != int.class) continue;
                try {
                    XposedBridge.hookMethod(
                            m,
                            new XC_MethodHook() {
                                @Override
                                protected void afterHookedMethod(MethodHookParam param) {
                                    if (!Touchpad.active
                                            || !Touchpad.keyboardOnPhone
                                            || !Touchpad.imeProbeOk
                                            || !Touchpad.softKeyboardWanted) return;
                                    int ext = externalId;
                                    // For example, with externalId 2, a call whose args[0] is 2
                                    // goes on, while calls for display 0 or any other id return
                                    // untouched.
                                    if (ext <= 0 || !(param.args[0] instanceof Integer)
                                            || (int) param.args[0] != ext) return;
                                    Object result = param.getResult();
                                    // When the original already chose display 0, nothing is
                                    // changed or logged, so the counter counts only real
                                    // redirections.
                                    if (result instanceof Integer && (int) result == 0) return;
                                    param.setResult(0);
                                    if (imeLogged++ < 12)
                                        XLog.i(
                                                "[ime] tastiera del monitor (display "
                                                        + ext
                                                        + ") spostata sul telefono (era "
                                                        + result
                                                        + ")");
                                }
                            });
                    hooks++;
                } catch (Throwable t) {
                    XLog.e("[gate] hook " + m.getName() + " fallito", t);
                }
            }
        }
        return hooks;
    }

    /** Vero se il DisplayContent non e' il display 0 e il suo Display e' di tipo esterno (2). */
    private static boolean isExternal(Object displayContent) {
        // Display 0 is rejected before any reflection. A missing mDisplay, or any reflection
        // failure, also counts as not external.
        int id = displayIdOf(displayContent);
        if (id == 0) return false;
        try {
            Object display = XposedHelpers.getObjectField(displayContent, "mDisplay");
            if (display == null) return false;
            return ((Integer) XposedHelpers.callMethod(display, "getType")) == 2;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the mDisplayId field directly and falls back to getDisplayId(). Returns -1 when both
     * fail, which callers treat as matching no display.
     */
    static int displayIdOf(Object displayContent) {
        try {
            return XposedHelpers.getIntField(displayContent, "mDisplayId");
        } catch (Throwable t) {
            try {
                return (int) XposedHelpers.callMethod(displayContent, "getDisplayId");
            } catch (Throwable t2) {
                return -1;
            }
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private ExternalDisplayGate() {}
}
