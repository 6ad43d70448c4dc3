/*
 * Builds a plain-text diagnostic snapshot of one display from the window manager service: the
 * display bounds, one line per visible window with its type, package, title, frame, windowing
 * mode, fit-inset bits, flags and cutout mode, and then the raw insets state. All reads go through
 * reflection while the service's global lock is held. Every failure becomes a line of text instead
 * of an exception, and the result is capped in size.
 */
package io.meltano.hyperdesktop;

import android.graphics.Rect;
import android.view.WindowManager;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fotografia di quello che Android ha piazzato sul monitor: finestre visibili
 * e stato degli inset.
 */
final class MonitorLayout {

    private static final int MAX_WINDOWS = 25;
    private static final int MAX_CHARS = 6000;

    /**
     * Returns text in every case: an id of zero or below, a missing display, or any reflection
     * failure is reported as a message.
     */
    static String describe(int externalId) {
        if (externalId <= 0) return "nessun monitor in desktop\n";
        StringBuilder sb = new StringBuilder();
        try {
            Class<?> sm = XposedHelpers.findClass("android.os.ServiceManager", null);
            Object wms = XposedHelpers.callStaticMethod(sm, "getService", "window");
            Object globalLock = XposedHelpers.getObjectField(wms, "mGlobalLock");
            // Holding mGlobalLock keeps the window list and insets state from changing while they
            // are read.
            synchronized (globalLock) {
                Object root = XposedHelpers.getObjectField(wms, "mRoot");
                Object dc = XposedHelpers.callMethod(root, "getDisplayContent", externalId);
                // This return leaves the synchronized block and releases the lock, so the size cap
                // below is skipped.
                if (dc == null) return "display " + externalId + " non trovato\n";

                sb.append("display ").append(externalId);
                try {
                    Rect b = (Rect) XposedHelpers.callMethod(dc, "getBounds");
                    sb.append(" bounds=").append(b.toShortString());
                } catch (Throwable ignored) {}
                sb.append('\n');

                final List<String> lines = new ArrayList<>();
                XposedHelpers.callMethod(dc, "forAllWindows", (Consumer<Object>) ws -> {
                    // Once 25 lines exist, the traversal continues, but each remaining window is
                    // ignored.
                    if (lines.size() >= MAX_WINDOWS) return;
                    try {
                        if (!(boolean) XposedHelpers.callMethod(ws, "isVisible")) return;
                        WindowManager.LayoutParams a = (WindowManager.LayoutParams)
                                XposedHelpers.getObjectField(ws, "mAttrs");
                        Rect f = (Rect) XposedHelpers.callMethod(ws, "getFrame");
                        lines.add("win ty=" + a.type + " " + a.packageName
                                + " '" + title(a) + "'"
                                + " frame=" + (f == null ? "?" : f.toShortString())
                                + " mode=" + mode(ws)
                                + " fit=0x" + Integer.toHexString(a.getFitInsetsTypes())
                                + " sides=0x" + Integer.toHexString(a.getFitInsetsSides())
                                + " fl=0x" + Integer.toHexString(a.flags)
                                + " cutout=" + a.layoutInDisplayCutoutMode);
                    } catch (Throwable t) {
                        // A window that can't be read still takes one of the 25 slots.
                        lines.add("win (non leggibile: " + t.getClass().getSimpleName() + ")");
                    }
                }, true);
                for (String line : lines) sb.append(line).append('\n');

                try {
                    Object ctrl = XposedHelpers.callMethod(dc, "getInsetsStateController");
                    Object state = XposedHelpers.callMethod(ctrl, "getRawInsetsState");
                    sb.append("insets: ").append(state).append('\n');
                } catch (Throwable t) {
                    sb.append("insets: non leggibili (").append(t.getClass().getSimpleName()).append(")\n");
                }
            }
        } catch (Throwable t) {
            sb.append("monitor non leggibile: ").append(t).append('\n');
        }
        // Example: 6200 characters are cut to the first 6000, followed by "...".
        if (sb.length() > MAX_CHARS) { sb.setLength(MAX_CHARS); sb.append("...\n"); }
        return sb.toString();
    }

    /**
     * Keeps only the text after the last slash, unless the slash is the final character:
     * "pkg/Main" gives "Main", while "abc/" stays "abc/". The result is then cut to 40 characters.
     */
    private static String title(WindowManager.LayoutParams a) {
        CharSequence t = a.getTitle();
        if (t == null) return "";
        String s = t.toString();
        int slash = s.lastIndexOf('/');
        if (slash >= 0 && slash < s.length() - 1) s = s.substring(slash + 1);
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    /**
     * Codes without a name here are printed as their number, and a failed call prints "?".
     */
    private static String mode(Object windowContainer) {
        try {
            int m = (int) XposedHelpers.callMethod(windowContainer, "getWindowingMode");
            switch (m) {
                case 1: return "fullscreen";
                case 5: return "freeform";
                case 6: return "multi-window";
                case 2: return "pinned";
                default: return String.valueOf(m);
            }
        } catch (Throwable t) { return "?"; }
    }

    private MonitorLayout() {}
}
