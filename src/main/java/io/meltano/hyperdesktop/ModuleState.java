/*
 * Caches the module's on/off switch from preferences and rereads it at most once per second on the
 * uptime clock; refresh forces an immediate reread and returns the new value.
 */
package io.meltano.hyperdesktop;

import android.os.SystemClock;

/**
 * Stato dell'interruttore del modulo, riletto dalle preferenze al massimo
 * una volta ogni RECHECK_MS.
 */
final class ModuleState {

    private static final long RECHECK_MS = 1000;
    private static volatile boolean enabled = true;
    private static volatile long nextCheck;

    /** Se la rilettura fallisce resta valido l'ultimo valore letto. */
    static boolean enabled() {
        long now = SystemClock.uptimeMillis();
        // nextCheck starts at 0, so the first call reads. The deadline moves before the read, so a
        // read that throws is not retried for another second.
        if (now >= nextCheck) {
            nextCheck = now + RECHECK_MS;
            try { enabled = Prefs.bool(Prefs.K_ENABLED, Prefs.D_ENABLED); }
            catch (Throwable ignored) {}
        }
        return enabled;
    }

    /** Forza la rilettura immediata dell'interruttore. */
    static boolean refresh() {
        nextCheck = 0;
        return enabled();
    }

    private ModuleState() {}
}
