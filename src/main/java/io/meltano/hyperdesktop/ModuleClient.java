/*
 * Sends commands to the module's hooked processes and returns their reply as a string. send sends
 * an ordered broadcast to system_server ("android"). When diagnostics are requested, it chains a
 * second "status" hop to SystemUI, seeded with the first reply, so the final result carries both.
 * Each hop reports exactly once: through the result receiver, a send failure or a 4 s timeout,
 * whichever comes first, guarded by a shared flag on the main thread. parse reads the key=value
 * header of a reply, and prefs opens the module's shared preferences.
 */
package io.meltano.hyperdesktop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Invia comandi al modulo con un broadcast ordinato e ne raccoglie la risposta.
 */
final class ModuleClient {
    private ModuleClient() {}

    /**
     * Receives the final reply, or the seed when a hop got no answer.
     */
    interface Callback { void onResult(String reply); }

    /**
     * Per hop, so with diagnostics the caller may wait up to about 8 s in total.
     */
    private static final long TIMEOUT_MS = 4000;

    /**
     * With a null cb, the command is still sent but no reply is collected and no timeout is
     * scheduled.
     */
    static void send(Context ctx, String cmd, boolean collectDiag, Callback cb) {
        // Prima system_server; con la diagnostica la risposta passa poi anche da SystemUI.
        hop(ctx, "android", cmd, collectDiag, null, cb == null ? null : new Callback() {
            @Override public void onResult(String reply) {
                if (!collectDiag) { cb.onResult(reply); return; }
                // The first reply becomes the seed, so if SystemUI never answers, the
                // system_server reply still reaches cb.
                hop(ctx, "com.android.systemui", "status", true, reply, cb);
            }
        });
    }

    private static void hop(Context ctx, String target, String cmd, boolean collectDiag,
                            String seed, final Callback cb) {
        // The result receiver and the timeout both run on this looper, so the answered flag is
        // only touched from one thread.
        final Handler main = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous classes below set the flag.
        final boolean[] answered = {false};

        // setPackage limits delivery to the target package.
        Intent i = new Intent(Prefs.ACTION_COMMAND)
                .setPackage(target)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra(Prefs.EXTRA_CMD, cmd)
                .putExtra(Prefs.EXTRA_DIAG, collectDiag);

        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent in) {
                if (answered[0]) return;
                answered[0] = true;
                // The result data is the seed unless a receiver replaced it.
                if (cb != null) cb.onResult(getResultData());
            }
        };

        try {
            // Ordinato apposta: un broadcast normale non mi restituisce nulla. seed e' il dato
            // iniziale, che torna indietro se nessuno lo cambia.
            ctx.sendOrderedBroadcast(i, null, resultReceiver, main,
                    Activity.RESULT_OK, seed, null);
        } catch (Throwable t) {
            // A failed send reports the seed at once and schedules no timeout.
            answered[0] = true;
            if (cb != null) cb.onResult(seed);
            return;
        }

        // Se la risposta non arriva entro TIMEOUT_MS, restituisco seed.
        if (cb != null) {
            // Whichever of the receiver and this timeout runs first sets the flag; the other then
            // does nothing.
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    if (answered[0]) return;
                    answered[0] = true;
                    cb.onResult(seed);
                }
            }, TIMEOUT_MS);
        }
    }

    /** Legge le righe chiave=valore fino alla prima riga vuota; {@code null} se la risposta non
     *  comincia con "version=". */
    static Map<String, String> parse(String reply) {
        // Replies that are null or do not start with "version=" (including a bare seed of null)
        // give null rather than an empty map.
        if (reply == null || !reply.startsWith("version=")) return null;
        Map<String, String> out = new HashMap<>();
        for (String line : reply.split("\n")) {
            if (line.isEmpty()) break; // qui comincia la diagnostica
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' or with an empty key; the value keeps any later '='
            // ("a=b=c" gives a → "b=c"), and for a repeated key the last line wins.
            if (eq > 0) out.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return out;
    }

    /** Le preferenze del modulo, aperte in {@code MODE_WORLD_READABLE}. {@code null} se non ci
     *  arrivo. */
    static SharedPreferences prefs(Context ctx) {
        try {
            // Any failure to open the preferences yields null instead of an exception.
            return ctx.getSharedPreferences(Prefs.FILE, Context.MODE_WORLD_READABLE);
        } catch (Throwable t) {
            return null;
        }
    }
}
