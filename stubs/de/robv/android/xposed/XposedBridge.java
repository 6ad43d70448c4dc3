/*
 * Stand-in for the Xposed API (no registry serves it). Hooks are kept per method or constructor,
 * and run whenever that member is called through invokeHooked (which XposedHelpers.callMethod and
 * callStaticMethod use): each hook's before, then the original unless a before set a result, then
 * each hook's after in reverse order. log prints to standard error, as the Xposed log.
 */
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    public static void log(String text) {
        System.err.println(text);
    }

    public static XC_MethodHook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor))
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        HOOKS.computeIfAbsent(hookMethod, k -> new CopyOnWriteArrayList<>()).add(callback);
        return callback;
    }

    /** One entry per constructor hooked. */
    public static Set<Member> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<Member> out = new HashSet<>();
        for (Constructor<?> c : hookClass.getDeclaredConstructors()) {
            hookMethod(c, callback);
            out.add(c);
        }
        return out;
    }

    /**
     * Calls the member as the hooked process would: a constructor returns the new instance, or the
     * one given. The original's exception, or one a hook set, is thrown as
     * InvocationTargetException.
     */
    public static Object invokeHooked(Member member, Object thisObject, Object[] args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.get(member);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int before = 0;
        if (hooks != null && !(member instanceof Constructor)) {
            for (XC_MethodHook h : hooks) {
                before++;
                h.beforeHookedMethod(param);
                if (param.returnEarly) break;
            }
        }
        if (!param.returnEarly) {
            try {
                ((AccessibleObject) member).setAccessible(true);
                if (member instanceof Constructor) {
                    // A host that allocated the instance itself hands it in: only the hooks run.
                    if (thisObject == null) param.thisObject = ((Constructor<?>) member).newInstance(param.args);
                    param.setResult(param.thisObject);
                } else {
                    param.setResult(((Method) member).invoke(thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        if (hooks != null) {
            if (member instanceof Constructor) before = hooks.size();
            for (int i = before - 1; i >= 0; i--) hooks.get(i).afterHookedMethod(param);
        }
        if (param.getThrowable() != null) throw new InvocationTargetException(param.getThrowable());
        return param.getResult();
    }

    private XposedBridge() {}
}
