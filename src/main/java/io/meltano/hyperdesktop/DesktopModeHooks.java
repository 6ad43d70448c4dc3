/*
 * Forces desktop-mode checks on inside whichever process loads it, by hooking methods through
 * Xposed. hook looks up each known gate class with the package class loader, expands an interface
 * into the concrete classes found in the APK dex, and passes each class to hookClass. hookClass
 * chooses one behaviour per method: per-display boolean checks answer true for non-default
 * displays, while named flags and toggle getters are pinned to a constant. Each installed hook
 * checks ModuleState.enabled() on every call, so turning the module off lets the original methods
 * run again. The number of hooks installed is logged and reported to Diag.
 */
package io.meltano.hyperdesktop;

import android.view.Display;

import dalvik.system.DexFile;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DesktopModeHooks {

  /**
   * Candidate gate classes; any that the process's class loader cannot find are skipped, so names
   * from several platform layouts can be listed side by side.
   */
  private static final String[] GATE_CLASSES = {
      "com.android.wm.shell.desktopmode.DesktopModeStatus",
      "com.android.wm.shell.shared.desktopmode.DesktopModeStatus",
      "com.android.wm.shell.shared.desktopmode.DesktopState",
      "com.android.wm.shell.desktopmode.DesktopState",
      "com.android.window.flags.DesktopModeStatus",
      "android.window.DesktopModeFlags",
  };

  /**
   * Only the per-display checks are hooked in these classes: hookClass gets forceFlags false, so
   * the FORCED_TRUE names and toggle getters are left alone.
   */
  private static final String[] PER_DISPLAY_ONLY_CLASSES = {
      "com.android.server.wm.DesktopModeHelper",
  };

  // Gate booleani che vengono forzati a true.
  private static final List<String> FORCED_TRUE = Arrays.asList(
      "isDesktopModeSupported",
      "canEnterDesktopMode",
      "isDesktopModeForcedEnabled",
      "canShowDesktopModeDevOption",
      "canShowDesktopExperienceDevOption");

  /**
   * Matched exactly by name; a getter is forced only when its return type can hold the OVERRIDE_ON
   * constant that findOverrideOn resolved.
   */
  private static final String[] TOGGLE_GETTERS = {
      "getToggleOverride",
      "getRawToggleOverride",
      "getToggleOverrideFromSystem",
  };

  /**
   * Keys of the form method#displayId already logged, so each per-display override is reported
   * once rather than on every call; the synchronized wrapper serializes concurrent add calls.
   */
  private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());

  /** Forza i gate della modalità desktop presenti in questo processo. */
  public static void hook(XC_LoadPackage.LoadPackageParam lpparam, String where) {
    int hooked = 0;

    for (String name : GATE_CLASSES) {
      Class<?> c = XposedHelpers.findClassIfExists(name, lpparam.classLoader);
      if (c == null)
        continue;
      if (c.isInterface()) {
        // Per un'interfaccia si agganciano anche le implementazioni concrete.
        hooked += hookClass(lpparam.classLoader, c, where, true);
        // The interface itself only contributes non-abstract members, because hookClass skips
        // abstract methods, so the implementing classes carry most of the hooks.
        for (Class<?> impl : implementations(lpparam, c, where)) {
          hooked += hookClass(lpparam.classLoader, impl, where, true);
        }
      } else {
        hooked += hookClass(lpparam.classLoader, c, where, true);
      }
    }
    for (String name : PER_DISPLAY_ONLY_CLASSES) {
      Class<?> c = XposedHelpers.findClassIfExists(name, lpparam.classLoader);
      if (c != null)
        hooked += hookClass(lpparam.classLoader, c, where, false);
    }
    // Zero means no gate class or method was found, or every hook failed; Diag records the same
    // outcome as a boolean.
    if (hooked == 0) {
      XLog.i("[" + where + "] nessun gate desktop trovato in questo processo");
    }
    Diag.mark("desktop-flags", hooked > 0);
  }

  /**
   * Returns how many hooks were installed on methods declared directly by c; inherited methods are
   * not visited. Branches are tried in order: a boolean method whose name contains OnDisplay
   * always gets the per-display hook, even with forceFlags false, while the toggle and FORCED_TRUE
   * branches need forceFlags true.
   */
  private static int hookClass(ClassLoader cl, Class<?> c, String where, boolean forceFlags) {
    int hooked = 0;
    // Resolved once per class and shared by every toggle getter below; null disables the toggle
    // branch.
    Object overrideOn = forceFlags ? findOverrideOn(cl, c) : null;
    for (Method m : c.getDeclaredMethods()) {
      String n = m.getName();
      // Abstract methods have no body to intercept.
      if (Modifier.isAbstract(m.getModifiers()))
        continue;
      boolean ok;
      if (m.getReturnType() == boolean.class && n.contains("OnDisplay")) {
        ok = hookPerDisplay(m, where);
      } else if (forceFlags && overrideOn != null && isToggleGetter(n)
          && m.getReturnType().isInstance(overrideOn)) {
        // I getter dell'override del toggle restituiscono sempre OVERRIDE_ON.
        ok = force(m, overrideOn);
      } else if (forceFlags && m.getReturnType() == boolean.class && FORCED_TRUE.contains(n)) {
        ok = force(m, Boolean.TRUE);
      } else {
        continue;
      }
      if (ok)
        hooked++;
    }
    XLog.i("[" + where + "] " + c.getName() + ": " + hooked + " gate forzati");
    return hooked;
  }

  /**
   * Cerca nel dex dell'APK le implementazioni concrete dell'interfaccia tra le
   * classi desktop di com.android.wm.shell.
   */
  private static List<Class<?>> implementations(XC_LoadPackage.LoadPackageParam lpparam,
      Class<?> iface, String where) {
    List<Class<?>> result = new ArrayList<>();
    // Without the APK path there is no dex to scan, so an empty list is returned and only the
    // interface itself is hooked.
    if (lpparam.appInfo == null || lpparam.appInfo.sourceDir == null)
      return result;
    DexFile dex = null;
    try {
      dex = new DexFile(lpparam.appInfo.sourceDir);
      for (Enumeration<String> e = dex.entries(); e.hasMoreElements(); ) {
        String cn = e.nextElement();
        // Only names under com.android.wm.shell that contain Desktop are loaded; every other entry
        // is skipped by name alone.
        if (!cn.startsWith("com.android.wm.shell") || !cn.contains("Desktop"))
          continue;
        try {
          // Loaded with initialize false, so static initializers do not run; a class that fails to
          // load is skipped by the inner catch without ending the scan.
          Class<?> c = Class.forName(cn, false, lpparam.classLoader);
          if (c == iface || c.isInterface() || Modifier.isAbstract(c.getModifiers()))
            continue;
          if (iface.isAssignableFrom(c))
            result.add(c);
        } catch (Throwable ignore) {
          // classi non caricabili: si saltano
        }
      }
    } catch (Throwable t) {
      XLog.e("[" + where + "] ricerca delle implementazioni di " + iface.getName() + " fallita", t);
    } finally {
      // The dex is closed on every path, including after a failure midway, and errors from close
      // are ignored.
      if (dex != null) {
        try {
          dex.close();
        } catch (Throwable ignore) {
        }
      }
    }
    XLog.i("[" + where + "] " + iface.getName() + ": " + result.size() + " implementazioni " + names(result));
    return result;
  }

  private static String names(List<Class<?>> cs) {
    // Builds text such as [A, B]: a separator is added once the builder holds more than the
    // opening bracket, and an empty list gives [].
    StringBuilder sb = new StringBuilder("[");
    for (Class<?> c : cs)
      sb.append(sb.length() > 1 ? ", " : "").append(c.getName());
    return sb.append(']').toString();
  }

  /**
   * Returns true once the hook is installed; whether to override is decided on each call inside
   * the hook.
   */
  private static boolean hookPerDisplay(Method m, String where) {
    String n = m.getName();
    try {
      XposedBridge.hookMethod(m, new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          if (!ModuleState.enabled())
            return;
          Integer displayId = firstInt(param.args);
          // Il display 0 e le chiamate senza id restano al comportamento nativo.
          if (displayId != null && displayId != 0) {
            param.setResult(Boolean.TRUE);
            // add returns false for a key already present, so n#2 is logged on the first call for
            // display 2 only.
            if (LOGGED.add(n + "#" + displayId))
              XLog.i("[" + where + "] " + n + "(display " + displayId + ") -> true");
          }
        }
      });
      return true;
    } catch (Throwable t) {
      XLog.e("[" + where + "] hook per-display fallito su " + n, t);
      return false;
    }
  }

  /**
   * Scans arguments left to right and returns the first Integer, or the id of the first Display,
   * whichever comes first; for example, a single Display with id 2 gives 2. Null arguments or no
   * match give null.
   */
  private static Integer firstInt(Object[] args) {
    if (args == null)
      return null;
    for (Object a : args) {
      if (a instanceof Integer)
        return (Integer) a;
      if (a instanceof Display)
        return ((Display) a).getDisplayId();
    }
    return null;
  }

  /** Vero per i getter dell'override del toggle. */
  private static boolean isToggleGetter(String name) {
    for (String g : TOGGLE_GETTERS)
      if (g.equals(name))
        return true;
    return false;
  }

  /**
   * La costante OVERRIDE_ON: prima dagli enum ToggleOverride noti, poi dal tipo
   * restituito dai getter del toggle della classe.
   */
  private static Object findOverrideOn(ClassLoader cl, Class<?> cls) {
    // Lookup order: the platform ToggleOverride enum, then a ToggleOverride nested in the class
    // itself, then the return types of the class's own toggle getters; the first OVERRIDE_ON found
    // is returned.
    Object enumConstant = constByName(XposedHelpers.findClassIfExists(
        "android.window.DesktopModeFlags$ToggleOverride", cl), "OVERRIDE_ON");
    if (enumConstant != null)
      return enumConstant;
    enumConstant = constByName(XposedHelpers.findClassIfExists(
        cls.getName() + "$ToggleOverride", cl), "OVERRIDE_ON");
    if (enumConstant != null)
      return enumConstant;
    for (Method m : cls.getDeclaredMethods()) {
      if (!isToggleGetter(m.getName()))
        continue;
      enumConstant = constByName(m.getReturnType(), "OVERRIDE_ON");
      if (enumConstant != null)
        return enumConstant;
    }
    return null;
  }

  private static Object constByName(Class<?> enumType, String name) {
    if (enumType == null)
      return null;
    try {
      // getEnumConstants returns null for a non-enum type, so a getter returning something else
      // yields null here instead of failing the cast.
      Object[] constants = enumType.getEnumConstants();
      if (constants == null)
        return null;
      for (Object constant : constants) {
        if (name.equals(((Enum<?>) constant).name()))
          return constant;
      }
    } catch (Throwable ignore) {
    }
    return null;
  }

  /** Rende costante il risultato del metodo. false se l'hook non va a buon fine. */
  private static boolean force(Method m, Object value) {
    try {
      XposedBridge.hookMethod(m, new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          // Checked on every call, so disabling the module restores the original result without
          // removing the hook; value is captured once, when the hook is built.
          if (ModuleState.enabled())
            param.setResult(value);
        }
      });
      return true;
    } catch (Throwable t) {
      XLog.e("hook fallito su " + m.getName(), t);
      return false;
    }
  }

  private DesktopModeHooks() {
  }
}
