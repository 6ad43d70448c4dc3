/*
 * In system_server, replaces the bodies of the SecondaryDisplayPolicy methods named in NEUTER with
 * an immediate default return, so while the module is enabled they cannot turn
 * mirror_built_in_display back on. Every declared overload with a listed name gets the hook.
 * Diagnostics report success only when every name in NEUTER was hooked at least once.
 */
package io.meltano.hyperdesktop;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Rende inerti i metodi di com.android.server.display.SecondaryDisplayPolicy che riattivano
 * mirror_built_in_display.
 */
public final class MirrorPolicyHooks {
    private MirrorPolicyHooks() {}

    /**
     * Resolved in system_server's class loader; if it is absent, nothing is hooked and
     * "mirror-policy" is marked failed.
     */
    private static final String CLS = "com.android.server.display.SecondaryDisplayPolicy";

    /** Metodi da rendere inerti. */
    private static final Set<String> NEUTER = new HashSet<>(Arrays.asList(
            "forceEnableMirrorBuiltInDisplaySettingIfNeeded",
            "enableMirrorBuiltInDisplaySetting"
    ));

    public static void hook(XC_LoadPackage.LoadPackageParam lp) {
        Class<?> cls = XposedHelpers.findClassIfExists(CLS, lp.classLoader);
        if (cls == null) {
            XLog.i("[policy] " + CLS + " NON trovata");
            Diag.mark("mirror-policy", false);
            return;
        }
        // Collects names, not methods, so several overloads of one name count once in the
        // comparison with NEUTER.
        Set<String> done = new HashSet<>();
        for (Method m : cls.getDeclaredMethods()) {
            final String name = m.getName();
            if (!NEUTER.contains(name)) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        // With the module disabled, the original body runs unchanged.
                        if (!ModuleState.enabled()) return;
                        // No-op: salto il corpo con un ritorno che non fa nulla.
                        XLog.i("[policy] neutralizzato " + name + "()");
                        // Calling setResult in beforeHookedMethod skips the original; the value
                        // depends on the return type: false for boolean, 0 for int, and null
                        // otherwise, which covers void.
                        Class<?> rt = ((Method) p.method).getReturnType();
                        if (rt == boolean.class)      p.setResult(Boolean.FALSE);
                        else if (rt == int.class)     p.setResult(0);
                        else                          p.setResult(null);
                    }
                });
                done.add(name);
            } catch (Throwable t) {
                XLog.e("[policy] hook fallito su " + name, t);
            }
        }
        // For example, if only one of the two names exists in the class, this logs 1/2 and
        // diagnostics mark the feature as failed.
        XLog.i("[policy] no-op su " + done.size() + "/" + NEUTER.size() + " metodi " + done);
        // Ok solo se tutti i metodi sono stati agganciati
        Diag.mark("mirror-policy", done.size() == NEUTER.size());
    }
}
