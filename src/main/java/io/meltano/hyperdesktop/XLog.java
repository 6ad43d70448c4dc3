/*
 * Writes the module's log lines to the Xposed log and keeps the latest ones in memory, so the
 * diagnostics report can hand them to the app through recent().
 */
package io.meltano.hyperdesktop;

import android.util.Log;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayDeque;

/**
 * Log del modulo: ogni riga va nel log di Xposed e resta tra le ultime MAX righe.
 */
final class XLog {

    private static final String TAG = "HyperDesktop";
    private static final int MAX = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    static void i(String msg) {
        XposedBridge.log(TAG + ": " + msg);
        keep(msg);
    }

    static void e(String msg, Throwable t) {
        XposedBridge.log(TAG + ": " + msg + "\n" + Log.getStackTraceString(t));
        keep(msg + (t != null ? ": " + t : ""));
    }

    /** Le righe recenti, una per riga, dalla piu' vecchia. */
    static synchronized String recent() {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    private static synchronized void keep(String msg) {
        if (lines.size() >= MAX) lines.removeFirst();
        lines.addLast(msg);
    }

    private XLog() {}
}
