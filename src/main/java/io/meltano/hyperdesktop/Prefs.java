/*
 * Reads the module's settings through XSharedPreferences. Its typed accessors fall back to the D_
 * defaults whenever the file cannot be opened, the key is missing or the value is unusable. p()
 * caches one instance and reloads it from disk at most once per RECHECK_MS. After a failed open,
 * p() returns null for RETRY_MS before trying again, and refresh forces an immediate reload. Each
 * accessor catches every Throwable and returns its default instead, and the key names, defaults,
 * limits and broadcast action and permission names are kept here as constants.
 */
package io.meltano.hyperdesktop;

import android.os.SystemClock;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;

/**
 * Preferenze del modulo lette con XSharedPreferences.
 *   - ricaricate dal disco al più ogni RECHECK_MS
 *   - se l'apertura fallisce si usano i predefiniti e si riprova dopo RETRY_MS
 */
final class Prefs {

    static final String PKG = "io.github.example_user.hyperdesktop";
    static final String OLD_PKG = "io.example.hyperdesktop";
    static final String FILE = "settings";        // senza suffisso .xml

    static final String K_ENABLED = "module_enabled";
    static final String K_LAUNCHER_PKG = "launcher_pkg";
    static final String K_AUTO_LAUNCH = "auto_launch";
    static final String K_BLOCK_STOCK_HOME = "block_stock_home";
    static final String K_EXTRA_APPS = "extra_apps";
    static final String K_RESOLUTION = "monitor_resolution";
    static final String K_DENSITY = "monitor_density";
    static final String K_REFRESH = "monitor_refresh";
    static final String K_MONITOR_NITS = "monitor_max_nits";   // luminosità massima del monitor in nits
    static final String K_AUTO_DIM = "monitor_auto_dim";
    static final String K_DIM_MAX = "monitor_dim_max";
    static final String K_SHORTCUTS = "shortcuts";
    static final String K_SWITCHER = "switcher_preview";

    static final String K_KEEP_AWAKE = "keep_awake";
    static final String K_FIT_STATUS_BAR = "monitor_fit_status_bar";
    static final String K_TOUCHPAD = "touchpad";
    static final String K_PHONE_KEYBOARD = "phone_keyboard";
    static final String K_TOUCHPAD_SENS = "touchpad_sensitivity";
    static final String K_TOUCHPAD_BACK = "touchpad_back";
    static final String K_PHONE_OFF = "phone_screen_off"; // spegne il pannello a monitor collegato

    static final String D_LAUNCHER_PKG = "cu.axel.smartdock";
    static final boolean D_ENABLED = true;
    static final boolean D_AUTO_LAUNCH = true;
    static final boolean D_BLOCK_STOCK_HOME = false;
    static final boolean D_SHORTCUTS = true;
    static final boolean D_SWITCHER = true;
    static final boolean D_KEEP_AWAKE = false;
    static final boolean D_FIT_STATUS_BAR = false;
    static final boolean D_TOUCHPAD = false;
    static final boolean D_PHONE_KEYBOARD = true;
    static final boolean D_PHONE_OFF = true;
    static final boolean D_MANAGE_A11Y = true;
    static final boolean D_TOUCHPAD_BACK = true;
    static final boolean D_AUTO_DIM = false;

    static final String K_MANAGE_A11Y = "manage_accessibility";
    static final String K_MODES_CACHE = "modes_cache";
    static final String EXTRA_CMD = "cmd";
    static final String ACTION_COMMAND = PKG + ".COMMAND";
    static final String EXTRA_DIAG = "diag";

    static final String ACTION_APPLY = PKG + ".APPLY_SETTINGS";
    static final String PERMISSION_APPLY = PKG + ".permission.APPLY_SETTINGS";

    /**
     * Limits applied by touchpadSensitivity, monitorNits and dimMax.
     */
    static final int SENS_DEFAULT = 6, SENS_MIN = 1, SENS_MAX = 20;
    static final int NITS_MIN = 100, NITS_MAX = 2000;
    static final int DIM_DEFAULT = 50, DIM_MIN = 10, DIM_MAX = 90;
    static final int DENSITY_DEFAULT = 0;
    static final int DENSITY_MIN = 100, DENSITY_MAX = 800;
    static final int DENSITY_INVALID = -1;

    private Prefs() {
    }

    /**
     * Cached instance, null until the first successful open; p, refresh and describeIfLoaded use
     * it under the class lock.
     */
    private static XSharedPreferences xp;
    private static long lastCheck; // uptime dell'ultimo reload
    private static long failedAt;  // uptime dell'ultimo errore di apertura; 0 se nessuno

    /* reload al più ogni RECHECK_MS; dopo un errore di apertura si riprova dopo RETRY_MS */
    private static final long RECHECK_MS = 1000;
    private static final long RETRY_MS = 30_000;

    private static synchronized XSharedPreferences p() {
        long now = SystemClock.uptimeMillis();

        if (xp == null) {
            // For example, an open that failed at uptime 10000 ms makes calls before 40000 ms
            // return null, so accessors use defaults without retrying.
            if (failedAt != 0 && now - failedAt < RETRY_MS) return null; // errore recente: predefiniti
            try {
                xp = new XSharedPreferences(PKG, FILE);
                // The open counts as a load, so the first reload waits RECHECK_MS.
                lastCheck = now;
            } catch (Throwable t) { // Throwable, non solo Exception
                failedAt = now;
                XLog.e("[prefs] apertura impostazioni fallita, uso i predefiniti", t);
                return null;
            }
        } else if (now - lastCheck >= RECHECK_MS) {
            // The timestamp moves before the reload, so a failing reload is not retried on every
            // call within the next second.
            lastCheck = now;
            try {
                xp.reload();
            } catch (Throwable ignored) {
                // se il reload fallisce resta la cache
            }
        }
        return xp;
    }

    /* apre le preferenze in anticipo */
    static void warmUp() {
        // A failure here starts the RETRY_MS wait like any other failed open.
        p();
    }

    /* ricarica subito le preferenze */
    static synchronized void refresh() {
        // If the settings were never opened, p() opens them, or does nothing while within RETRY_MS
        // of a failed open.
        if (xp == null) {
            p();
            return;
        }

        // Moves the throttle window forward, so p() does not reload again within RECHECK_MS.
        lastCheck = SystemClock.uptimeMillis();

        try {
            xp.reload();
        } catch (Throwable ignored) {
            // se il reload fallisce resta la cache
        }
    }

    /* chiave salvata su disco, per distinguere il predefinito da un valore esplicito */
    static boolean has(String key) {
        try {
            XSharedPreferences s = p();
            // False both when the key is absent and when the settings could not be opened.
            return s != null && s.contains(key);
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean bool(String key, boolean def) {
        try {
            XSharedPreferences s = p();
            // If getBoolean throws, def is returned.
            return s == null ? def : s.getBoolean(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /* valori null, vuoti o di soli spazi tornano al predefinito */
    static String str(String key, String def) {
        try {
            XSharedPreferences s = p();
            String v = s == null ? def : s.getString(key, def);
            // For example, a stored value of two spaces then x then a space returns x, while a
            // value of spaces only returns def.
            return v == null || v.trim().isEmpty() ? def : v.trim();
        } catch (Throwable t) {
            return def;
        }
    }

    /* un valore non numerico torna al predefinito */
    static int integer(String key, int def) {
        try {
            // The default goes through str as text: a stored number padded with spaces is trimmed,
            // then parsed, and text that is not a number throws and returns def.
            return Integer.parseInt(str(key, String.valueOf(def)));
        } catch (Throwable t) {
            return def;
        }
    }

    static String launcherPkg() {
        return str(K_LAUNCHER_PKG, D_LAUNCHER_PKG);
    }

    static boolean autoLaunch() {
        return bool(K_AUTO_LAUNCH, D_AUTO_LAUNCH);
    }

    static boolean blockStockHome() {
        return bool(K_BLOCK_STOCK_HOME, D_BLOCK_STOCK_HOME);
    }

    /**
     * Unset or blank values come back as an empty string.
     */
    static String extraApps() {
        return str(K_EXTRA_APPS, "");
    }

    static String resolution() {
        return str(K_RESOLUTION, "");
    }

    static String refreshRate() {
        return str(K_REFRESH, "");
    }

    static boolean manageA11y() {
        return bool(K_MANAGE_A11Y, D_MANAGE_A11Y);
    }

    static boolean phoneOff() {
        return bool(K_PHONE_OFF, D_PHONE_OFF);
    }

    static boolean shortcuts() {
        return bool(K_SHORTCUTS, D_SHORTCUTS);
    }

    static boolean switcherPreview() {
        return bool(K_SWITCHER, D_SWITCHER);
    }

    static boolean keepAwake() {
        return bool(K_KEEP_AWAKE, D_KEEP_AWAKE);
    }

    static boolean fitStatusBar() {
        return bool(K_FIT_STATUS_BAR, D_FIT_STATUS_BAR);
    }

    static boolean touchpad() {
        return bool(K_TOUCHPAD, D_TOUCHPAD);
    }

    static boolean phoneKeyboard() {
        return bool(K_PHONE_KEYBOARD, D_PHONE_KEYBOARD);
    }

    static boolean touchpadBack() {
        return bool(K_TOUCHPAD_BACK, D_TOUCHPAD_BACK);
    }

    /* limitata tra SENS_MIN e SENS_MAX */
    static int touchpadSensitivity() {
        // For example, a stored 30 gives 20, a stored 0 gives 1, and a missing value gives 6.
        return Math.max(SENS_MIN, Math.min(SENS_MAX, integer(K_TOUCHPAD_SENS, SENS_DEFAULT)));
    }

    static int density() {
        // Returns DENSITY_INVALID (-1) when the key is absent or not a number, and applies no
        // range.
        return integer(K_DENSITY, DENSITY_INVALID);
    }

    static boolean autoDim() {
        return bool(K_AUTO_DIM, D_AUTO_DIM);
    }

    static int monitorNits() {
        // A missing value or one out of range gives 0: for example, 50 or 2500 become 0, while
        // 2000 is kept.
        int n = integer(K_MONITOR_NITS, 0);
        return (n >= NITS_MIN && n <= NITS_MAX) ? n : 0; // fuori range -> 0
    }

    static int dimMax() {
        // For example, 5 becomes 10, 95 becomes 90, and a missing value gives 50.
        return Math.max(DIM_MIN, Math.min(DIM_MAX, integer(K_DIM_MAX, DIM_DEFAULT)));
    }

    /* riga di stato delle impostazioni per il report, o null se non ancora aperte */
    static synchronized String describeIfLoaded() {
        // Reads the field directly rather than through p(), so it neither opens nor reloads the
        // file.
        XSharedPreferences s = xp;
        // Null means no open was attempted yet; after a failed open it reports that defaults are
        // in use.
        if (s == null) return failedAt != 0 ? "settings: unavailable, using defaults" : null;
        try {
            File f = s.getFile();
            // Readable means the saved file is in use; an existing but unreadable file shows its
            // path; otherwise no file exists and defaults apply.
            if (f.canRead()) return "settings: saved";
            if (f.exists()) return "settings: NOT readable (" + f + ")";
            return "settings: defaults";
        } catch (Throwable t) {
            return "settings: unavailable (" + t.getClass().getSimpleName() + ")";
        }
    }
}
