/*
 * Stand-in for the Xposed API (no registry serves it): reflection helpers. Methods are looked up
 * by name in the class and its superclasses, taking the first whose parameters accept the
 * arguments (boxed primitives included), and are called through XposedBridge.invokeHooked, so
 * their hooks run.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class XposedHelpers {

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) { super(cause); }
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            // In this stub a null loader falls back to this class's own loader, while Xposed
            // resolves against the boot class loader.
            return Class.forName(className, false,
                    classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (ClassNotFoundError e) {
            return null;
        }
    }

    /**
     * The last argument is the callback; the ones before it are the parameter types, as classes
     * or class names.
     */
    public static XC_MethodHook findAndHookMethod(Class<?> clazz, String methodName,
                                                  Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            Object t = parameterTypesAndCallback[i];
            types[i] = t instanceof Class ? (Class<?>) t : findClass((String) t, clazz.getClassLoader());
        }
        try {
            return XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
                    (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return call(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return call(clazz, null, methodName, args);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return field(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        return (Integer) getObjectField(obj, fieldName);
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        return (Boolean) getObjectField(obj, fieldName);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        try {
            return field(clazz, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + name);
    }

    private static Object call(Class<?> clazz, Object obj, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // This stub calls the first declared method whose name, static or instance kind and
            // arguments fit, searching the class before its superclasses and taking methods in the
            // order getDeclaredMethods returns them. Xposed's callMethod instead picks the
            // best-matching parameter types among the candidates.
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || (obj == null) != Modifier.isStatic(m.getModifiers())
                        || !accepts(m.getParameterTypes(), args)) continue;
                try {
                    return XposedBridge.invokeHooked(m, obj, args);
                } catch (InvocationTargetException e) {
                    throw new InvocationTargetError(e.getCause());
                } catch (Error | RuntimeException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new InvocationTargetError(t);
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) return false;
            } else if (!box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) { super(cause); }
    }

    private XposedHelpers() {}
}
