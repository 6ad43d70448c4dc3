/*
 * Collects success flags for each hook by name, in insertion order, and summary writes them to the
 * log as one line. The line is kept in last, and the marks are cleared so the next round starts
 * empty.
 */
package io.meltano.hyperdesktop;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diagnostica degli hook: registra quali si sono agganciati e ne stampa un
 * riepilogo nel log.
 */
final class Diag {

    static volatile String last = "";
    private static final Map<String, Boolean> marks = new LinkedHashMap<>();

    static synchronized void mark(String name, boolean ok) {
        // Once a name has been marked OK it stays OK for the round: a later false does not
        // override it.
        marks.put(name, ok || Boolean.TRUE.equals(marks.get(name)));
    }

    static synchronized void summary(String where) {
        StringBuilder sb = new StringBuilder("[diag] ").append(where)
                .append(" v").append(BuildConfig.VERSION_NAME).append(": ");
        boolean all = true;
        boolean first = true;
        for (Map.Entry<String, Boolean> e : marks.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(e.getKey()).append(e.getValue() ? " OK" : " MISSING");
            // A single MISSING entry makes all false. An empty map prints "no hooks" and leaves
            // all true.
            all &= e.getValue();
        }
        if (marks.isEmpty()) sb.append("no hooks");
        String prefs = Prefs.describeIfLoaded();
        if (prefs != null) {
            sb.append(" | ").append(prefs);
        }
        if (!all) sb.append("  <-- some hooks did not attach (firmware changed?)");
        last = sb.toString();
        XLog.i(last);
        // Cleared after each summary, so a later summary reports only the marks made since this
        // one.
        marks.clear();
    }

    private Diag() {}
}
