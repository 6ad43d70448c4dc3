/*
 * Hooks the put methods of Settings.Secure and Settings.Global so that, while the module is
 * enabled, writes that set the three guarded keys back to their default values are silently
 * dropped. For the mirror key the dropped value is "1"; for the other two keys it is "0". hook()
 * installs the blocking hooks on both tables and reports the result to Diag. traceSystemUi()
 * installs separate hooks on Secure only; these just log who writes the mirror key and never block
 * it. Both hook kinds use indexOfKey() to find the key argument. A thread that sets USER_WRITE to
 * TRUE bypasses the blocking.
 */
package io.meltano.hyperdesktop;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

/**
 * Protegge le chiavi {@code mirror_built_in_display}, {@code
 * force_desktop_mode_on_external_displays} e {@code enable_freeform_support}.
 *
 * <p>Aggancia i metodi {@code putString*} / {@code putInt*} di {@code Settings.Secure} e {@code
 * Settings.Global} e, col modulo attivo, blocca le scritture che rimettono il mirroring a 1 o le
 * altre chiavi a 0.
 *
 * <p>Le scritture fatte con {@link #USER_WRITE} impostato sul thread corrente passano senza
 * controlli.
 */
public final class SettingsGuardHooks {

  /** Le scritture interne impostano il flag per lo strato di protezione. */
  static final ThreadLocal<Boolean> USER_WRITE = new ThreadLocal<>();

  static final String KEY_MIRROR = "mirror_built_in_display";
  static final String KEY_FORCE = "force_desktop_mode_on_external_displays";
  static final String KEY_FREEFORM = "enable_freeform_support";

  /**
   * Keys searched by indexOfKey(). Any key added here other than KEY_MIRROR is blocked when
   * written as "0".
   */
  private static final String[] KEYS = {KEY_MIRROR, KEY_FORCE, KEY_FREEFORM};

  private SettingsGuardHooks() {}

  public static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
    int secure = hookTable(lpparam, "android.provider.Settings$Secure");
    int global = hookTable(lpparam, "android.provider.Settings$Global");
    XLog.i("[guard] hook su " + secure + " metodi put* di Secure e " + global + " di Global");
    // Diag gets true only when both tables got at least one hook. A missing class or zero hooks in
    // either table reports false.
    Diag.mark("mirror-guard", secure > 0 && global > 0);
  }

  private static int hookTable(XC_LoadPackage.LoadPackageParam lpparam, String settingsClass) {
    Class<?> cls = XposedHelpers.findClassIfExists(settingsClass, lpparam.classLoader);
    if (cls == null) {
      XLog.i("[guard] " + settingsClass + " non trovata");
      return 0;
    }
    // Table name used in logs, e.g. "android.provider.Settings$Secure" becomes "Secure".
    final String tname = settingsClass.substring(settingsClass.indexOf('$') + 1);
    int count = 0;
    for (Method m : cls.getDeclaredMethods()) {
      String name = m.getName();
      // The prefix match also catches overloads with longer names or extra parameters, so every
      // variant is hooked.
      if (!(name.startsWith("putString") || name.startsWith("putInt"))) continue;
      try {
        XposedBridge.hookMethod(
            m,
            new XC_MethodHook() {
              @Override
              protected void beforeHookedMethod(MethodHookParam p) {
                // Both checks run on every call, so enabling or disabling the module takes effect
                // without re-hooking.
                if (!ModuleState.enabled()) return;
                // USER_WRITE is a ThreadLocal, so only the thread that set the flag skips the
                // check; writes from other threads are still checked.
                if (Boolean.TRUE.equals(USER_WRITE.get())) return;
                // The key is located by scanning the arguments because its position is not fixed
                // across the hooked signatures.
                int i = indexOfKey(p.args);
                if (i < 0) return;

                String key = (String) p.args[i];
                // The value is taken as the argument after the key. String.valueOf makes an int 1
                // and a string "1" compare the same; the value is null if the key is the last
                // argument.
                String value =
                    (i + 1) < p.args.length ? String.valueOf(p.args[i + 1]) : null;

                // Example: putInt(cr, "mirror_built_in_display", 1) gives value "1", which equals
                // the intended "1", so it is blocked; writing 0 passes. For the force and freeform
                // keys, only 0 is blocked.
                String intended = KEY_MIRROR.equals(key) ? "1" : "0";
                if (intended.equals(value)) {
                  XLog.i("[guard] bloccata " + tname + "." + key + " = " + value);
                  // setResult skips the original method, so the setting is unchanged and the
                  // caller receives TRUE as if the write succeeded.
                  p.setResult(Boolean.TRUE);
                }
              }
            });
        // A method counts only if hookMethod did not throw.
        count++;
      } catch (Throwable ignored) {
      }
    }
    return count;
  }

  /** Registra chi, in SystemUI, scrive mirror_built_in_display. */
  public static void traceSystemUi(XC_LoadPackage.LoadPackageParam lpparam) {
    Class<?> secure =
        XposedHelpers.findClassIfExists("android.provider.Settings$Secure", lpparam.classLoader);
    if (secure == null) return;
    for (Method m : secure.getDeclaredMethods()) {
      String name = m.getName();
      if (!(name.startsWith("putString") || name.startsWith("putInt"))) continue;
      try {
        XposedBridge.hookMethod(
            m,
            new XC_MethodHook() {
              @Override
              protected void beforeHookedMethod(MethodHookParam p) {
                int i = indexOfKey(p.args);
                // Only writes to the mirror key are logged. This hook checks neither ModuleState
                // nor USER_WRITE and never sets a result, so the write always goes ahead.
                if (i < 0 || !KEY_MIRROR.equals(p.args[i])) return;
                String value = (i + 1) < p.args.length ? String.valueOf(p.args[i + 1]) : null;
                XLog.i("[guard] SystemUI scrive mirror_built_in_display = " + value + " da " + caller());
              }
            });
      } catch (Throwable ignored) {
      }
    }
  }

  /** Primo frame fuori da Settings, dal modulo, da Xposed e dal framework. */
  private static String caller() {
    // The frames come from a fresh Throwable and are walked from the innermost call outward.
    for (StackTraceElement e : new Throwable().getStackTrace()) {
      String c = e.getClassName();
      // Frames from the provider, this module, Xposed/LSPosed, java.* and SystemUI's settings
      // wrappers are skipped. The first remaining frame becomes SimpleName.method, e.g.
      // "com.x.Foo" plus "run" gives "Foo.run".
      if (c.startsWith("android.provider.")
          || c.startsWith("io.meltano.")
          || c.startsWith("de.robv.")
          || c.startsWith("java.")
          || c.startsWith("LSP")
          || c.startsWith("org.lsposed.")
          || c.startsWith("J.")
          || c.startsWith("com.android.systemui.util.settings.")) continue;
      return c.substring(c.lastIndexOf('.') + 1) + "." + e.getMethodName();
    }
    // Returned when every frame was filtered out.
    return "?";
  }

  /**
   * Returns the index of the first String argument equal to any entry of KEYS, or -1 for null
   * arguments or no match.
   */
  private static int indexOfKey(Object[] args) {
    if (args == null) return -1;
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof String) {
        for (String k : KEYS) {
          if (k.equals(args[i])) return i;
        }
      }
    }
    return -1;
  }
}
