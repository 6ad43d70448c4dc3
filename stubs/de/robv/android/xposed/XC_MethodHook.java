/*
 * Stand-in for the Xposed API (no registry serves it): a callback run before and after a hooked
 * method by XposedBridge.invokeHooked. Setting a result in beforeHookedMethod skips the original.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;
        private final Map<String, Object> extras = new HashMap<>();

        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        Throwable getThrowable() { return throwable; }

        void setThrowable(Throwable t) {
            this.throwable = t;
            this.result = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) { return extras.get(key); }

        public void setObjectExtra(String key, Object o) { extras.put(key, o); }
    }
}
