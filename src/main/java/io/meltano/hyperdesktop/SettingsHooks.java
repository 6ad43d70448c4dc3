/*
 * Inside the Settings app, hooks the no-argument int getAvailabilityStatus() of
 * DisplayTopologyPreferenceController. While the module is enabled, the hook forces the result to
 * 3 before the original runs. The hook is installed once, but ModuleState is read on each call, so
 * disabling the module restores the original result. The outcome goes to Diag under
 * "topology-fix": false when the class is absent or no matching method could be hooked.
 */
package io.meltano.hyperdesktop;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

/**
 * Hook su com.android.settings solo per il display esterno.
 *
 * <p>Col modulo attivo, {@code DisplayTopologyPreferenceController.getAvailabilityStatus()}
 * restituisce 3 (UNSUPPORTED_ON_DEVICE): la voce del topology scompare da Impostazioni.
 */
public final class SettingsHooks {

  /** Stato di disponibilità che nasconde la voce. */
  private static final int UNSUPPORTED_ON_DEVICE = 3;

  private SettingsHooks() {}

  public static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
    Class<?> cls =
        XposedHelpers.findClassIfExists(
            "com.android.settings.connecteddevice.display.DisplayTopologyPreferenceController",
            lpparam.classLoader);
    if (cls == null) {
      XLog.i("[settings] DisplayTopologyPreferenceController non trovato");
      Diag.mark("topology-fix", false);
      return;
    }

    boolean ok = false;
    for (Method m : cls.getDeclaredMethods()) {
      // Only the overload with no parameters and a primitive int return is hooked; any other
      // method with that name is skipped.
      if (!m.getName().equals("getAvailabilityStatus")
          || m.getParameterTypes().length != 0
          || m.getReturnType() != int.class) continue;
      try {
        XposedBridge.hookMethod(
            m,
            new XC_MethodHook() {
              @Override
              protected void beforeHookedMethod(MethodHookParam p) {
                if (!ModuleState.enabled()) return;
                // Nascondi la voce di topology finché il modulo è attivo.
                p.setResult(UNSUPPORTED_ON_DEVICE);
              }
            });
        // One successful hook is enough for ok; a failure on another matching method is logged but
        // does not reset it.
        ok = true;
      } catch (Throwable t) {
        XLog.e("[settings] hook topology fallito", t);
      }
    }
    if (!ok) XLog.i("[settings] getAvailabilityStatus() non trovato");
    // Reported once, after the loop, so the final mark reflects all matching methods.
    Diag.mark("topology-fix", ok);
  }
}
