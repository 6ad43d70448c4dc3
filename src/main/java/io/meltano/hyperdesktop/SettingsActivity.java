/*
 * Builds a settings screen entirely in code inside one scrolling vertical layout, where each
 * helper appends its widgets to the shared root in the order onCreate calls them. Each option
 * reads its starting value from the preferences file opened by openPrefs and writes it back on
 * change. Options that must take effect at once commit synchronously and then call applyNow to
 * broadcast an apply request. Monitor presets come from the modes of the largest non-default
 * display, or from a string cache saved the last time one was seen, and otherwise fall back to
 * validated free-text fields. Separate rows query the module through ModuleClient for status and a
 * diagnostic report, and a background thread compares the latest published release tag with
 * CURRENT_VERSION.
 */
package io.meltano.hyperdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

// Settings screen, built in code.
public class SettingsActivity extends Activity {

    /**
     * Page opened when the update check fails or finds a newer release.
     */
    private static final String RELEASES_PAGE =
        "https://github.com/sample-dev/HyperDesktopUnlock/releases";
    /**
     * Endpoint read by fetchLatestTag; only the tag_name field of its JSON reply is used. The
     * system property hyperdesktop.releases_api points the check at another server.
     */
    private static final String RELEASES_API =
        "https://api.github.com/repos/sample-dev/HyperDesktopUnlock/releases/latest";
    /**
     * Base of the new-issue link; showReport appends a URL-encoded body query parameter to it.
     */
    private static final String ISSUES_URL =
        "https://github.com/sample-dev/HyperDesktopUnlock/issues/new";
    /**
     * Shown in the header, written into reports, compared with the module's reported version in
     * statusLine and with the latest tag in checkUpdates.
     */
    private static final String CURRENT_VERSION = BuildConfig.VERSION_NAME;

    /**
     * Inclusive bounds that NORM_RESOLUTION enforces on manually typed width and height; preset
     * choices from choiceField are not checked against them.
     */
    private static final int RES_W_MIN = 320;
    private static final int RES_W_MAX = 7680;
    private static final int RES_H_MIN = 240;
    private static final int RES_H_MAX = 4320;

    /**
     * Contract: returns null for invalid input, "" for a cleared field (the key is then removed),
     * or the exact string to store.
     */
    private interface Normalizer { String normalize(String raw); } // null = invalid

    /**
     * Static, so the result of the first probe in openPrefs is kept for the life of the process
     * and reused by every later instance of this screen; null means not probed yet.
     */
    private static Boolean sModuleActive;

    /**
     * Null when both attempts in openPrefs fail; onCreate then stops before building any option
     * that reads it.
     */
    private SharedPreferences prefs;
    /**
     * Every builder helper appends to this layout, so the call order in onCreate is the order on
     * screen.
     */
    private LinearLayout root;
    /**
     * Both kept as fields so updateOldPackageRow can show or hide them again from onResume.
     */
    private TextView oldWarn;
    private Button oldButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any option helper, since all of them read and write prefs.
        prefs = openPrefs();

        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, dp(8), pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        header(getString(R.string.app_name) + " " + CURRENT_VERSION);
        oldPackageRow(); // shown only if the old io.meltano.hyperdesktop is installed

        // Without prefs only the header, the old-package row and this note appear; everything
        // below needs prefs.
        if (prefs == null) {
            note(getString(R.string.status_unavailable));
            return;
        }
        // sModuleActive was set by the first openPrefs probe in this process, so this reflects
        // whether the world-readable open succeeded.
        note(getString(Boolean.TRUE.equals(sModuleActive)
            ? R.string.status_active : R.string.status_inactive));

        masterSwitch();

        section(R.string.section_dock);
        // The last argument marks live options: true commits and broadcasts at once, false saves
        // asynchronously without broadcasting.
        toggle(R.string.auto_launch_title, R.string.auto_launch_summary, Prefs.K_AUTO_LAUNCH,
            Prefs.D_AUTO_LAUNCH, false);
        textField(R.string.launcher_pkg_title, R.string.launcher_pkg_summary,
            Prefs.K_LAUNCHER_PKG, Prefs.D_LAUNCHER_PKG, Prefs.D_LAUNCHER_PKG);
        textField(R.string.extra_apps_title, R.string.extra_apps_summary,
            Prefs.K_EXTRA_APPS, "", getString(R.string.extra_apps_hint));
        toggle(R.string.manage_a11y_title, R.string.manage_a11y_summary,
            Prefs.K_MANAGE_A11Y, Prefs.D_MANAGE_A11Y, false);
        toggle(R.string.block_stock_home_title, R.string.block_stock_home_summary,
            Prefs.K_BLOCK_STOCK_HOME, Prefs.D_BLOCK_STOCK_HOME, true);

        section(R.string.section_phone);
        toggle(R.string.phone_off_title, R.string.phone_off_summary, Prefs.K_PHONE_OFF,
            Prefs.D_PHONE_OFF, false);
        toggle(R.string.touchpad_title, R.string.touchpad_summary, Prefs.K_TOUCHPAD, Prefs.D_TOUCHPAD, true);
        // Range 1 to 20, starting at 6 when nothing valid is stored.
        sliderField(R.string.touchpad_sens_title, R.string.touchpad_sens_summary,
            Prefs.K_TOUCHPAD_SENS, Prefs.SENS_MIN, Prefs.SENS_MAX, Prefs.SENS_DEFAULT);
        toggle(R.string.touchpad_back_title, R.string.touchpad_back_summary, Prefs.K_TOUCHPAD_BACK,
            Prefs.D_TOUCHPAD_BACK, true);
        toggle(R.string.phone_keyboard_title, R.string.phone_keyboard_summary, Prefs.K_PHONE_KEYBOARD,
            Prefs.D_PHONE_KEYBOARD, true);
        note(getString(R.string.tiles_hint));
        toggle(R.string.keep_awake_title, R.string.keep_awake_summary, Prefs.K_KEEP_AWAKE,
            Prefs.D_KEEP_AWAKE, true);

        section(R.string.section_monitor);
        applyField(R.string.density_title, R.string.density_summary, R.string.density_invalid,
            Prefs.K_DENSITY, InputType.TYPE_CLASS_NUMBER, NORM_DENSITY);
        // Null when no non-default display is connected and no usable cache exists.
        Modes modes = loadExternalModes();
        // With known modes, resolution and refresh become pick lists; otherwise the same keys are
        // typed as free text, and both paths store "0", "WxH" or a rate, or remove the key.
        if (modes != null) {
            // Index 0 holds the labels and index 1 the stored values, in matching order.
            String[][] resolutions = resolutionOptions(modes);
            choiceField(R.string.resolution_title, R.string.resolution_summary, Prefs.K_RESOLUTION,
                resolutions[0], resolutions[1]);
            String[][] rates = refreshOptions(modes);
            choiceField(R.string.refresh_title, R.string.refresh_summary, Prefs.K_REFRESH,
                rates[0], rates[1]);
        } else {
            note(getString(R.string.modes_hint));
            applyField(R.string.resolution_title, R.string.resolution_summary, R.string.resolution_invalid,
                Prefs.K_RESOLUTION, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                NORM_RESOLUTION);
            applyField(R.string.refresh_title, R.string.refresh_summary, R.string.refresh_invalid,
                Prefs.K_REFRESH, InputType.TYPE_CLASS_NUMBER, NORM_REFRESH);
        }
        toggle(R.string.fit_status_bar_title, R.string.fit_status_bar_summary, Prefs.K_FIT_STATUS_BAR,
            Prefs.D_FIT_STATUS_BAR, true);
        toggle(R.string.auto_dim_title, R.string.auto_dim_summary, Prefs.K_AUTO_DIM, Prefs.D_AUTO_DIM, true);
        // Dim maximum ranges 10 to 90 with a default of 50.
        sliderField(R.string.dim_max_title, R.string.dim_max_summary, Prefs.K_DIM_MAX, Prefs.DIM_MIN,
            Prefs.DIM_MAX, Prefs.DIM_DEFAULT);
        applyField(R.string.monitor_nits_title, R.string.monitor_nits_summary, R.string.monitor_nits_invalid,
            Prefs.K_MONITOR_NITS, InputType.TYPE_CLASS_NUMBER, NORM_NITS);

        section(R.string.section_keyboard);
        // A summary id of 0 suppresses the summary line; see toggle.
        toggle(R.string.shortcuts_title, 0, Prefs.K_SHORTCUTS, Prefs.D_SHORTCUTS, false);
        note(getString(R.string.shortcuts_list));
        toggle(R.string.switcher_title, R.string.switcher_summary, Prefs.K_SWITCHER, Prefs.D_SWITCHER, false);
        imeWarningRow();

        section(R.string.section_diag);
        diagnosticsRow();

        section(R.string.section_updates);
        updatesRow();
    }

    // Only visible while the old package is installed; the button opens its app info page.
    private void oldPackageRow() {
        // note adds the text to root and returns it, so the warning sits directly above the
        // button.
        oldWarn = note(getString(R.string.old_package_warning));
        oldButton = new Button(this);
        oldButton.setAllCaps(false);
        oldButton.setText(R.string.old_package_button);
        oldButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                // Opens the system app-details page of the old package, where it can be
                // uninstalled.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:io.meltano.hyperdesktop")));
            } catch (Throwable t) {
                // Reached when no activity handles the request; the warning text is repeated as a
                // toast instead.
                Toast.makeText(SettingsActivity.this, R.string.old_package_warning, Toast.LENGTH_LONG).show();
            }
        }});
        root.addView(oldButton, matchWidth());
        // Sets the initial visibility right after the row is built.
        updateOldPackageRow();
    }

    private void updateOldPackageRow() {
        // Returns early when the row has not been built yet.
        if (oldWarn == null) return;
        boolean installed;
        try {
            // getPackageInfo throws when the package is not installed, so reaching the next line
            // means it exists.
            getPackageManager().getPackageInfo("io.meltano.hyperdesktop", 0);
            installed = true;
        } catch (Throwable t) {
            installed = false;
        }
        oldWarn.setVisibility(installed ? View.VISIBLE : View.GONE);
        oldButton.setVisibility(installed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every return to the screen, e.g. after uninstalling from the app-details
        // page.
        updateOldPackageRow(); // live: hides itself once the old package is removed
    }

    // Hidden by default: shown when the module reports show_ime=1; the button asks the module to
    // turn that off.
    private void imeWarningRow() {
        final TextView warn = note(getString(R.string.ime_warning));
        final Button fix = new Button(this);
        fix.setAllCaps(false);
        fix.setText(R.string.ime_warning_button);
        root.addView(fix, matchWidth());
        // Both start hidden; only a status reply with show_ime equal to "1" reveals them.
        warn.setVisibility(View.GONE);
        fix.setVisibility(View.GONE);

        fix.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Disabled to stop repeated requests until the reply arrives.
            fix.setEnabled(false); // until the module answers
            ModuleClient.send(SettingsActivity.this, "show_ime_off", false,
                new ModuleClient.Callback() { public void onResult(String body) {
                    // The reply may arrive after the screen closed; its views are then left alone.
                    if (isFinishing() || isDestroyed()) return;
                    Map<String, String> f = ModuleClient.parse(body);
                    // Success needs a parsable reply whose show_ime is exactly "0"; a null map or
                    // any other value counts as failure.
                    boolean done = f != null && "0".equals(f.get("show_ime"));
                    // On success the row hides itself; on failure the button is re-enabled for
                    // another try.
                    if (done) { warn.setVisibility(View.GONE); fix.setVisibility(View.GONE); }
                    else fix.setEnabled(true);
                    Toast.makeText(SettingsActivity.this,
                        done ? R.string.ime_warning_done : R.string.ime_warning_failed,
                        Toast.LENGTH_LONG).show();
                }});
        }});

        // Status request made once while building; its reply alone decides whether the row
        // appears.
        ModuleClient.send(this, "status", false, new ModuleClient.Callback() {
            public void onResult(String body) {
                if (isFinishing() || isDestroyed()) return;
                Map<String, String> f = ModuleClient.parse(body);
                // A missing reply (null map) or any value other than "1" keeps the row hidden.
                boolean show = f != null && "1".equals(f.get("show_ime"));
                warn.setVisibility(show ? View.VISIBLE : View.GONE);
                fix.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    // Asks the module whether it answers and which hooks report MISSING.
    private void diagnosticsRow() {
        // Placeholder text, replaced by statusLine once the module replies.
        final TextView status = note(getString(R.string.diag_checking));
        Button report = new Button(this);
        report.setAllCaps(false);
        report.setText(R.string.diag_report_button);
        report.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            createReport();
        }});
        root.addView(report, matchWidth());
        small(getString(R.string.diag_note));

        ModuleClient.send(this, "status", true, new ModuleClient.Callback() {
            public void onResult(String body) {
                if (isFinishing() || isDestroyed()) return;
                status.setText(statusLine(body));
            }
        });
    }

    /**
     * Turns a status reply into one line, checking in a fixed order: no parsable reply, version
     * mismatch, hooks reported as MISSING, module disabled, and otherwise OK.
     */
    private String statusLine(String body) {
        Map<String, String> f = ModuleClient.parse(body);
        // parse returning null is treated as the module not answering.
        if (f == null) return getString(R.string.diag_no_answer);
        String v = f.get("version");
        // A different version means the running module code is older than the installed app:
        // ask for a reboot instead of judging its answer.
        if (v != null && !v.equals(CURRENT_VERSION)) return getString(R.string.diag_reboot, v, CURRENT_VERSION);
        // TreeSet drops duplicate hook names and sorts them, so each is listed once,
        // alphabetically.
        TreeSet<String> missing = new TreeSet<>();
        // Scans the raw body, not the parsed map, for lines that start with "[diag]".
        for (String line : body.split("\n")) {
            if (!line.startsWith("[diag]")) continue;
            int cut = line.indexOf(": ");
            // Drops the prefix up to the first ": "; without one the whole line is scanned.
            // Example: "[diag] group: a OK, b MISSING | note" gives "a OK, b MISSING | note".
            String names = cut > 0 ? line.substring(cut + 2) : line;
            int detail = names.indexOf(" | ");
            // Anything after " | " is detail and ignored, leaving "a OK, b MISSING" in the
            // example.
            if (detail >= 0) names = names.substring(0, detail);
            // Splits on ", " and keeps names ending in " MISSING", cutting those 8 characters; the
            // example yields just "b".
            for (String hook : names.split(", "))
                if (hook.endsWith(" MISSING")) missing.add(hook.substring(0, hook.length() - 8).trim());
        }
        if (!missing.isEmpty()) return getString(R.string.diag_missing, TextUtils.join(", ", missing));
        // Only an explicit "0" reports the module as disabled; a missing enabled field counts as
        // enabled.
        if ("0".equals(f.get("enabled"))) return getString(R.string.diag_disabled, v);
        return getString(R.string.diag_ok, v);
    }

    private void createReport() {
        // Immediate feedback, since the report dialog opens only when the module replies.
        Toast.makeText(this, R.string.diag_collecting, Toast.LENGTH_SHORT).show();
        ModuleClient.send(this, "report", true, new ModuleClient.Callback() {
            public void onResult(String body) {
                if (isFinishing() || isDestroyed()) return;
                // buildReport receives the raw body; the guard avoids opening a dialog on a closed
                // screen.
                showReport(buildReport(body));
            }
        });
    }

    // Everything a bug report needs: versions, settings, and what the module saw its hooks doing.
    private String buildReport(String moduleLog) {
        StringBuilder sb = new StringBuilder();
        sb.append("HyperDesktop Unlock ").append(CURRENT_VERSION).append(" (").append(BuildConfig.VERSION_CODE)
            .append(")\nPhone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" (").append(Build.DEVICE).append(")\nAndroid ")
            .append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
            .append("), build ").append(Build.VERSION.INCREMENTAL).append('\n');
        // Prefers the incremental version property and falls back to the name property; getprop
        // returns "" for either when unreadable, which is printed as "?".
        String mi = getprop("ro.mi.os.version.incremental");
        if (mi.isEmpty()) mi = getprop("ro.mi.os.version.name");
        sb.append("HyperOS: ").append(mi.isEmpty() ? "?" : mi).append('\n');
        // Uses the cached probe from openPrefs, not a fresh check.
        sb.append("LSPosed: ").append(Boolean.TRUE.equals(sModuleActive) ? "module active"
            : "module NOT active").append('\n');

        sb.append("Settings:");
        if (prefs != null) {
            // Copied into a TreeMap so keys are printed sorted and reports stay comparable between
            // runs.
            TreeMap<String, ?> sorted = new TreeMap<>(prefs.getAll());
            for (Map.Entry<String, ?> e : sorted.entrySet()) {
                // modes_cache is written by saveModesCache and holds display modes rather than a
                // user choice.
                if (Prefs.K_MODES_CACHE.equals(e.getKey())) continue; // internal cache, not a setting
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue()).append(';');
            }
        }
        sb.append("\n\n");
        // A null log means no reply; otherwise the module's text is appended unchanged.
        if (moduleLog == null) sb.append("No answer from the system: the module is not loaded "
            + "(reboot after installing or updating it).\n");
        else sb.append(moduleLog);
        return sb.toString();
    }

    /**
     * Shows the report as selectable monospace text in a scrolling dialog, with buttons to copy,
     * to copy and open a new issue, or to share.
     */
    private void showReport(final String report) {
        TextView text = new TextView(this);
        text.setText(report);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Selectable so parts can also be copied by hand.
        text.setTextIsSelectable(true);
        int pad = dp(16);
        text.setPadding(pad, dp(8), pad, dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);

        new AlertDialog.Builder(this)
            .setTitle(R.string.diag_report_title)
            .setView(scroll)
            .setPositiveButton(R.string.diag_copy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    copy(report);
                    Toast.makeText(SettingsActivity.this, R.string.diag_copied, Toast.LENGTH_SHORT).show();
                }
            })
            // Copies and opens a pre-filled new issue: the user only pastes the clipboard between
            // the code fences and writes a line about what happened.
            .setNeutralButton(R.string.diag_issue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    copy(report);
                    Toast.makeText(SettingsActivity.this, R.string.diag_copied_issue, Toast.LENGTH_LONG).show();
                    // Only this template goes into the URL; the report itself travels through the
                    // clipboard.
                    String body = "**What happened**\n\n\n**Diagnostic report** "
                        + "(copied by the app: paste it between the lines)\n\n```\n\n```\n";
                    try {
                        // Uri.encode percent-encodes the template so its newlines and backticks
                        // survive as one query value.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ISSUES_URL + "?body=" + Uri.encode(body))));
                    } catch (Throwable ignored) { }
                }
            })
            .setNegativeButton(R.string.diag_share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Plain-text share carrying the whole report; createChooser asks which app to
                    // use each time.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "HyperDesktop Unlock report")
                        .putExtra(Intent.EXTRA_TEXT, report);
                    try {
                        startActivity(Intent.createChooser(send, getString(R.string.diag_share)));
                    } catch (Throwable ignored) { }
                }
            })
            .show();
    }

    /**
     * Failures, including a missing clipboard service, are swallowed.
     */
    private void copy(String report) {
        try {
            ClipboardManager cm = getSystemService(ClipboardManager.class);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("HyperDesktop report", report));
        } catch (Throwable ignored) { }
    }

    // Reads a system property through the getprop command; "" when unavailable.
    private static String getprop(String name) {
        try {
            // Runs getprop with the property name as a separate argument, so no shell parsing is
            // involved.
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", name});
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first output line is read; the property value is on it.
            String value = r.readLine();
            r.close();
            // Waits for the process to exit after its output has been read.
            p.waitFor();
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Probes once per process: the world-readable open is tried and its outcome stored in
     * sModuleActive; later calls open in the mode that matches that outcome.
     */
    private SharedPreferences openPrefs() {
        if (sModuleActive == null) {
            try {
                SharedPreferences shared = getSharedPreferences(Prefs.FILE, MODE_WORLD_READABLE);
                // Success of the world-readable open is the sole signal for "active".
                sModuleActive = true;
                return shared;
            } catch (Throwable t) {
                // Any throwable from the world-readable open marks the module inactive, and the
                // private file is opened below instead.
                sModuleActive = false;
            }
        }
        try {
            // Same file name in either mode; returns null when even this open fails.
            return getSharedPreferences(Prefs.FILE,
                sModuleActive ? MODE_WORLD_READABLE : MODE_PRIVATE);
        } catch (Throwable t) {
            return null;
        }
    }

    // Best effort: a failed broadcast is ignored.
    private void applyNow() {
        try {
            // The second argument is a receiver permission: only receivers holding it get the
            // broadcast.
            sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        } catch (Throwable ignored) {
        }
    }

    // Kill switch: saved to the shared file and sent to the module as enable/disable.
    private void masterSwitch() {
        // Single-element arrays let the anonymous listener read and update values captured from
        // this method.
        final boolean[] enabled = {prefs.getBoolean(Prefs.K_ENABLED, Prefs.D_ENABLED)};
        // Filled in after the listener is attached, hence the null check inside the listener.
        final TextView[] off = new TextView[1];
        Switch sw = new Switch(this);
        sw.setText(R.string.master_title);
        sw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sw.setChecked(enabled[0]);
        sw.setPadding(0, dp(12), 0, dp(2));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean on) {
                prefs.edit().putBoolean(Prefs.K_ENABLED, on).commit(); // cross-process: must be committed
                if (off[0] != null) off[0].setVisibility(on ? View.GONE : View.VISIBLE);
                // The command is sent after the value is saved, and its reply is not used (null
                // callback).
                ModuleClient.send(SettingsActivity.this, on ? "enable" : "disable", false, null);
            }
        });
        root.addView(sw, matchWidth());
        small(getString(R.string.master_summary));
        off[0] = note(getString(R.string.master_off_note));
        // Initial visibility matches the stored state; the note shows only while disabled.
        off[0].setVisibility(enabled[0] ? View.GONE : View.VISIBLE);
    }

    // live: committed and broadcast right after the change, so it applies at once.
    private void toggle(int title, int summary, final String key, boolean def, final boolean live) {
        Switch sw = new Switch(this);
        sw.setText(title);
        sw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // def applies only while the key has never been saved.
        sw.setChecked(prefs.getBoolean(key, def));
        // Without a summary line the switch takes extra bottom padding to keep the spacing even.
        sw.setPadding(0, dp(12), 0, summary == 0 ? dp(12) : dp(2));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean v) {
                if (live) {
                    prefs.edit().putBoolean(key, v).commit(); // commit, not apply: applyNow follows at once
                    applyNow();
                } else {
                    // Non-live changes are written asynchronously and no broadcast is sent.
                    prefs.edit().putBoolean(key, v).apply();
                }
            }
        });
        root.addView(sw, matchWidth());
        if (summary != 0) small(getString(summary));
    }

    // Saved, trimmed, on every edit.
    private void textField(int title, int summary, final String key, String def, String hint) {
        label(title);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Shows def while the key is unset; the hint only appears when the field is empty.
        edit.setText(prefs.getString(key, def));
        if (hint != null) edit.setHint(hint);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Every keystroke rewrites the key with the trimmed text, so an emptied field
                // stores "" rather than removing the key; no broadcast follows.
                prefs.edit().putString(key, s.toString().trim()).apply();
            }
        });
        root.addView(edit, matchWidth());
        small(getString(summary));
    }

    // A value that takes effect only on Enter or "Apply", not on every keystroke: the normalizer
    // validates it (null shows an error), an empty value removes the key, anything else is
    // committed and broadcast at once.
    private void applyField(int title, int summary, int invalidMsg, final String key,
                            int inputType, final Normalizer norm) {
        label(title);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field shows only a value the user saved.
        if (prefs.contains(key)) e.setText(prefs.getString(key, ""));
        // Weight 1 with zero width lets the field take whatever width the Apply button leaves.
        row.addView(e, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button apply = new Button(this);
        apply.setText(R.string.field_apply);
        row.addView(apply, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(row, matchWidth());
        small(getString(summary));

        final View.OnClickListener commit = new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed before normalizing, so normalizers never see surrounding spaces.
                String text = e.getText().toString().trim();
                hideKeyboard(e); // lets the result warning be read from the screen
                String out = norm.normalize(text);
                if (out == null) {
                    // Invalid input only marks the field with an error; the stored value is left
                    // as it was.
                    e.setError(getString(invalidMsg));
                } else if (out.isEmpty()) { // emptied the field: remove the key
                    // Removal is committed synchronously but, unlike a save, no apply broadcast is
                    // sent.
                    prefs.edit().remove(key).commit();
                    e.setText("");
                    Toast.makeText(SettingsActivity.this, R.string.field_cleared,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The field is rewritten with the normalized form, e.g. "1200 X 1920" becomes
                    // "1200x1920", and the cursor moved to its end.
                    e.setText(out); // show what gets saved, e.g. "1200x1920"
                    e.setSelection(e.length());
                    prefs.edit().putString(key, out).commit(); // push follows; commit so it cannot race
                    applyNow();
                    Toast.makeText(SettingsActivity.this, R.string.field_saved,
                        Toast.LENGTH_LONG).show();
                }
            }
        };
        apply.setOnClickListener(commit);
        e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent ev) {
                // Only the Done action saves; other actions return false so default handling
                // continues.
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                commit.onClick(v);
                return true;
            }
        });
    }

    private void updatesRow() {
        final TextView v = new TextView(this);
        v.setText(getString(R.string.updates_checking));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        v.setPadding(0, dp(10), 0, dp(10));
        root.addView(v, matchWidth());
        checkUpdates(v);
    }

    private void checkUpdates(final TextView v) {
        // The network request runs off the UI thread; its result is posted back with
        // runOnUiThread.
        new Thread(new Runnable() { public void run() {
            final String latest = fetchLatestTag();
            runOnUiThread(new Runnable() { public void run() {
                // The check may outlive the screen; a result for a closed screen is dropped.
                if (isFinishing() || isDestroyed()) return;
                if (latest == null) {
                    // Any failure, including a non-200 status or missing tag, lands here and
                    // leaves the text clickable to open the releases page.
                    v.setText(getString(R.string.updates_error));
                    v.setOnClickListener(openReleases());
                } else if (compareVersions(latest, CURRENT_VERSION) > 0) {
                    v.setText(getString(R.string.updates_available, latest));
                    v.setOnClickListener(openReleases());
                } else {
                    v.setText(getString(R.string.updates_latest, CURRENT_VERSION));
                    v.setClickable(false);
                }
            }});
        }}, "HyperDesktop-updatecheck").start();
    }

    /**
     * Shared by the error and update-available branches; a failure to start a browser is ignored.
     */
    private View.OnClickListener openReleases() {
        return new View.OnClickListener() { public void onClick(View view) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES_PAGE)));
            } catch (Throwable ignored) { }
        }};
    }

    /**
     * Returns the tag_name of the latest release, or null on any exception, non-200 status or
     * empty tag.
     */
    private static String fetchLatestTag() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                System.getProperty("hyperdesktop.releases_api", RELEASES_API)).openConnection();
            // 6000 ms limits for connecting and for each read keep the worker thread from waiting
            // without bound on a stalled network.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            conn.setRequestProperty("User-Agent", "HyperDesktopUnlock");
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            // optString gives "" for a missing field, which the next line turns into null.
            String tag = new JSONObject(sb.toString()).optString("tag_name", "");
            return tag.isEmpty() ? null : tag;
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on success and on every failure path.
            if (conn != null) conn.disconnect();
        }
    }

    // Compares the leading digits of each dot-separated part (e.g. "1.12.0"), so no suffix juggling.
    private static int compareVersions(String a, String b) {
        // Example: "v1.12.15" against "1.12.14" parses to [1,12,15] and [1,12,14] and returns a
        // positive value at the third part.
        int[] pa = parseVersion(a);
        int[] pb = parseVersion(b);
        // The shorter version is padded with zeros, so "1.12" equals "1.12.0".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? pa[i] : 0;
            int vb = i < pb.length ? pb[i] : 0;
            // Returns at the first differing part; later parts are not looked at.
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int[] parseVersion(String v) {
        v = v.trim();
        // A single leading v or V, as in release tags, is dropped.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        String[] parts = v.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int n = 0;
            // Stops at the first non-digit, so "14-beta" reads as 14 and a part starting with a
            // letter reads as 0.
            for (int k = 0; k < parts[i].length(); k++) {
                char c = parts[i].charAt(k);
                if (c < '0' || c > '9') break;
                n = n * 10 + (c - '0');
            }
            out[i] = n;
        }
        return out;
    }

    private void choiceField(int title, int summary, final String key,
                             String[] labelArr, String[] valueArr) {
        label(title);
        // Copied into mutable lists so an unknown stored value can be appended.
        final List<String> labels = new ArrayList<>(Arrays.asList(labelArr));
        final List<String> values = new ArrayList<>(Arrays.asList(valueArr));
        // An unset key maps to "", which matches the "leave" entry at index 0 in both option
        // builders.
        String current = prefs.contains(key) ? prefs.getString(key, "") : "";
        int sel = values.indexOf(current);
        // A stored value absent from the presets, e.g. a typed "1600x900" or a rate the display no
        // longer lists, gets its own entry labelled with the raw value, so it stays visible and
        // selected.
        if (sel < 0) {
            labels.add(current);
            values.add(current);
            sel = values.size() - 1;
        }
        // Array so the dialog listener can update the selection shown the next time the dialog
        // opens.
        final int[] selected = {sel};

        final Button b = new Button(this);
        b.setAllCaps(false);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setText(labels.get(selected[0]));
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), selected[0],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            selected[0] = which;
                            String value = values.get(which);
                            // The empty value removes the key instead of storing ""; either way
                            // the change is committed before the broadcast.
                            if (value.isEmpty()) prefs.edit().remove(key).commit();
                            else prefs.edit().putString(key, value).commit();
                            applyNow();
                            b.setText(labels.get(which));
                            // Picking an item saves and closes at once; there is no confirm step.
                            d.dismiss();
                        }
                    })
                .show();
        }});
        root.addView(b, matchWidth());
        small(getString(summary));
    }

    // "Leave", native, and even-sized fractions of the native mode of at least 640x480.
    private String[][] resolutionOptions(Modes m) {
        // Builds parallel label and value lists; values are "" (leave), "0" (native) or "WxH",
        // while labels use × for display.
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        labels.add(getString(R.string.choose_leave));
        values.add("");
        labels.add(getString(R.string.choose_native) + " (" + m.nativeW + "×" + m.nativeH + ")");
        values.add("0");
        TreeSet<String> seen = new TreeSet<>();
        // Factors are tried in decreasing order, so presets are listed from largest to smallest.
        for (double f : new double[]{3.0 / 4, 2.0 / 3, 1.0 / 2, 1.0 / 3}) {
            // Example with native 1920×1080: 3/4 gives 1440x810, 2/3 gives 1280x720, 1/2 gives
            // 960x540, and 1/3 gives 640x360, which is dropped because 360 < 480.
            int w = even(m.nativeW * f), h = even(m.nativeH * f);
            // Also skips a fraction that rounds back to the native size, which the native entry
            // already covers.
            if (w < 640 || h < 480 || (w == m.nativeW && h == m.nativeH)) continue;
            String value = w + "x" + h;
            // seen drops duplicates that rounding can produce from different factors.
            if (seen.add(value)) {
                labels.add(w + "×" + h);
                values.add(value);
            }
        }
        return new String[][]{labels.toArray(new String[0]), values.toArray(new String[0])};
    }

    private String[][] refreshOptions(Modes m) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        labels.add(getString(R.string.choose_leave));
        values.add("");
        labels.add(getString(R.string.choose_native));
        values.add("0");
        // Rates come unique and ascending from fromModeList; each is stored as its plain number.
        for (int fps : m.fps) {
            labels.add(fps + " Hz");
            values.add(String.valueOf(fps));
        }
        return new String[][]{labels.toArray(new String[0]), values.toArray(new String[0])};
    }

    /**
     * Rounds to the nearest integer, then down to even, e.g. 1366 × 0.5 = 683 becomes 682; an even
     * result stays as is.
     */
    private static int even(double v) { int x = (int) Math.round(v); return x - x % 2; }

    /**
     * Display modes reduced for the pick lists: res holds distinct sizes by descending area, fps
     * the distinct positive rates of the native size, and nativeW/nativeH the largest size.
     */
    private static final class Modes {
        final List<int[]> res = new ArrayList<>();
        final List<Integer> fps = new ArrayList<>();
        int nativeW, nativeH;
    }

    // Supported modes (width, height, rounded refresh rate) of the largest non-default display.
    private List<int[]> liveModes() {
        // Any exception yields null, as does a missing service or the absence of a non-default
        // display.
        try {
            DisplayManager dm = getSystemService(DisplayManager.class);
            if (dm == null) return null;
            Display external = null;
            long bestArea = -1;
            for (Display d : dm.getDisplays()) {
                // The built-in screen is skipped; among the rest the one with the largest
                // current-mode area wins.
                if (d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
                Display.Mode m = d.getMode();
                // long multiplication keeps the area product from overflowing int.
                long area = (long) m.getPhysicalWidth() * m.getPhysicalHeight();
                if (area > bestArea) { bestArea = area; external = d; }
            }
            if (external == null) return null;
            List<int[]> modes = new ArrayList<>();
            for (Display.Mode m : external.getSupportedModes()) {
                // Each mode becomes {width, height, rounded rate}, e.g. 59.94 Hz becomes 60.
                modes.add(new int[]{m.getPhysicalWidth(), m.getPhysicalHeight(),
                    Math.round(m.getRefreshRate())});
            }
            return modes;
        } catch (Throwable ignored) {
            return null; // falls back to the cache
        }
    }

    private static Modes fromModeList(List<int[]> modes) {
        // Returns null only for an empty list.
        Modes out = new Modes();
        // The mode with the largest pixel area is taken as native; on equal areas the first listed
        // wins, since only a strictly larger area replaces it.
        long bestArea = -1;
        int[] best = null;
        for (int[] m : modes) {
            long area = (long) m[0] * m[1];
            if (area > bestArea) { bestArea = area; best = m; }
        }
        if (best == null) return null;
        out.nativeW = best[0];
        out.nativeH = best[1];
        for (int[] m : modes) {
            boolean dup = false;
            // Linear duplicate check keeps the first occurrence of each size, so sizes differing
            // only in rate collapse into one.
            for (int[] r : out.res) if (r[0] == m[0] && r[1] == m[1]) { dup = true; break; }
            if (!dup) out.res.add(new int[]{m[0], m[1]});
        }
        // Sorted by area, largest first.
        out.res.sort((a, b) -> Long.compare((long) b[0] * b[1], (long) a[0] * a[1]));
        TreeSet<Integer> rates = new TreeSet<>();
        for (int[] m : modes) {
            // Only rates of the native size are offered, and rates of 0 or less are left out; the
            // TreeSet makes them unique and ascending.
            if (m[0] == out.nativeW && m[1] == out.nativeH && m[2] > 0) rates.add(m[2]);
        }
        out.fps.addAll(rates);
        return out;
    }

    // Live modes of a connected display (cached for later), else the modes cached last time.
    private Modes loadExternalModes() {
        List<int[]> live = liveModes();
        // A live list is cached before use, so the presets survive disconnecting the display.
        if (live != null && !live.isEmpty()) {
            saveModesCache(live);
            return fromModeList(live);
        }
        // The cache is read only when no live modes are available.
        List<int[]> cached = parseModesCache(prefs.getString(Prefs.K_MODES_CACHE, ""));
        if (cached != null && !cached.isEmpty()) return fromModeList(cached);
        return null; // unknown display: no presets, only manual input
    }

    /**
     * Format is "WxH@RATE," per mode, e.g. "1920x1080@60,1280x720@60," including a trailing comma.
     */
    private void saveModesCache(List<int[]> modes) {
        StringBuilder sb = new StringBuilder();
        for (int[] m : modes) {
            sb.append(m[0]).append('x').append(m[1]).append('@').append(m[2]).append(',');
        }
        // Written asynchronously and without an apply broadcast.
        prefs.edit().putString(Prefs.K_MODES_CACHE, sb.toString()).apply();
    }

    private static List<int[]> parseModesCache(String raw) {
        // null or "" means no cache, so loadExternalModes falls through to manual input.
        if (raw == null || raw.isEmpty()) return null;
        List<int[]> modes = new ArrayList<>();
        for (String entry : raw.split(",")) {
            // Covers empty pieces such as the one between two adjacent commas.
            if (entry.isEmpty()) continue;
            try {
                int x = entry.indexOf('x'), at = entry.indexOf('@');
                // Needs a non-empty width before 'x' and an '@' after it; entries like "x1080@60"
                // or "1920@60" are skipped.
                if (x <= 0 || at <= x) continue;
                modes.add(new int[]{Integer.parseInt(entry.substring(0, x)),
                    Integer.parseInt(entry.substring(x + 1, at)),
                    Integer.parseInt(entry.substring(at + 1))});
            } catch (NumberFormatException ignored) {
            }
        }
        // May be empty when every entry was malformed; the caller treats empty like null.
        return modes;
    }

    private void header(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(0, dp(8), 0, 0);
        root.addView(v);
    }

    // Group header: uppercase label + visible gap, so the option groups read like a grouped list.
    private void section(int title) {
        TextView v = new TextView(this);
        // toUpperCase without a locale uses the device's default locale.
        v.setText(getString(title).toUpperCase());
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setLetterSpacing(0.06f);
        v.setPadding(0, dp(28), 0, dp(4));
        v.setAlpha(0.7f);
        root.addView(v);
    }

    // Slider whose value is stored as a string; the title shows the current value and the maximum.
    private void sliderField(int title, final int summary, final String key,
                             int min, final int max, int fallback) {
        // Stored as a string, so a non-numeric value falls back to the default; the result is then
        // clamped, e.g. "25" with max 20 shows 20.
        int initial = fallback;
        try { initial = Integer.parseInt(prefs.getString(key, String.valueOf(fallback)).trim()); }
        catch (Throwable ignored) { }
        initial = Math.max(min, Math.min(max, initial));

        final TextView head = new TextView(this);
        // The title resource takes two format arguments: the current value and the maximum.
        head.setText(getString(title, initial, max));
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        head.setPadding(0, dp(12), 0, 0);
        root.addView(head);

        SeekBar bar = new SeekBar(this);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(initial);
        bar.setPadding(dp(8), dp(10), dp(8), dp(10));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int value, boolean user) {
                // Only the title follows the drag; nothing is saved until tracking stops.
                head.setText(getString(title, value, max));
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {
                // Saves once on release, committing before the broadcast so the value is written
                // when applyNow fires.
                prefs.edit().putString(key, String.valueOf(s.getProgress())).commit();
                applyNow();
            }
        });
        root.addView(bar, matchWidth());
        small(getString(summary));
    }

    private void label(int text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setPadding(0, dp(12), 0, 0);
        root.addView(v);
    }

    private TextView note(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        v.setLineSpacing(dp(3), 1.0f);
        v.setPadding(0, dp(8), 0, dp(4));
        v.setAlpha(0.85f);
        root.addView(v);
        return v;
    }

    // Closes the keyboard after a save so the result can be seen.
    private void hideKeyboard(View target) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        target.clearFocus();
    }

    private void small(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setAlpha(0.65f);
        v.setPadding(0, 0, 0, dp(6));
        root.addView(v);
    }

    /**
     * A new params object per call, so no two views share one.
     */
    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Accepts "" (clear), "0" (keep the phone's density) or 100 to 800 inclusive; anything else,
     * including text like "320dpi", is invalid.
     */
    private static final Normalizer NORM_DENSITY = new Normalizer() {
        public String normalize(String t) {
            if (t.isEmpty()) return "";
            try {
                int dpi = Integer.parseInt(t);
                if (dpi == 0) return "0"; // keep the phone's own density
                return dpi >= Prefs.DENSITY_MIN && dpi <= Prefs.DENSITY_MAX ? String.valueOf(dpi) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /**
     * 100 to 2000 inclusive; unlike density and refresh, 0 is invalid here.
     */
    private static final Normalizer NORM_NITS = new Normalizer() {
        public String normalize(String t) {
            if (t.isEmpty()) return "";
            try {
                int nits = Integer.parseInt(t);
                return nits >= Prefs.NITS_MIN && nits <= Prefs.NITS_MAX ? String.valueOf(nits) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /**
     * Accepts "", 0, or 24 to 240 Hz inclusive.
     */
    private static final Normalizer NORM_REFRESH = new Normalizer() {
        public String normalize(String t) {
            if (t.isEmpty()) return "";
            try {
                int hz = Integer.parseInt(t);
                if (hz == 0) return "0"; // keep the panel's own rate
                return hz >= 24 && hz <= 240 ? String.valueOf(hz) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    // "0" = native resolution, "WIDTHxHEIGHT" (x or X) otherwise.
    private static final Normalizer NORM_RESOLUTION = new Normalizer() {
        public String normalize(String t) {
            if (t.isEmpty()) return "";
            if (t.equals("0")) return "0";
            // The lowercase separator is looked for first; uppercase only when no lowercase x
            // exists.
            int x = t.indexOf('x');
            if (x < 0) x = t.indexOf('X');
            // Rejects a separator at the start or end, e.g. "x1080" or "1920x".
            if (x <= 0 || x >= t.length() - 1) return null;
            try {
                // Spaces around the separator are allowed by trimming each side, so "1920 x 1080"
                // is valid.
                int w = Integer.parseInt(t.substring(0, x).trim());
                int h = Integer.parseInt(t.substring(x + 1).trim());
                // Example: "300x200" fails because 300 < RES_W_MIN; "3840X2160" passes and is
                // stored as "3840x2160".
                if (w < RES_W_MIN || w > RES_W_MAX || h < RES_H_MIN || h > RES_H_MAX) return null;
                return w + "x" + h;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /**
     * Converts density-independent pixels to rounded physical pixels, e.g. 20 dp at density 2.0
     * gives 40 px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
