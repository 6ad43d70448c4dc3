/*
 * Counts the HDR layers SurfaceFlinger reports on one display, using a SurfaceControl HDR layer
 * listener registered against that display's physical token, which is found through several
 * reflective lookups in the system server. The listener stores each new count in static state and,
 * when it changes, posts the registered callback to AltTabHooks' handler. active() answers from
 * that count first. Otherwise, on API 34 and later, it falls back to DisplayManager's HDR
 * conversion mode and the display's HDR/SDR ratio. All state is static, and start replaces any
 * earlier registration by calling stop.
 */
package io.meltano.hyperdesktop;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.HdrConversionMode;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.SurfaceControlHdrLayerInfoListener;

import de.robv.android.xposed.XposedHelpers;

/**
 * Segue il numero di livelli HDR su un display tramite SurfaceFlinger; {@link #active} aggiunge
 * segnali di riserva quando il listener non e' disponibile.
 */
final class HdrWatcher {

    /** I cambiamenti riportati da SurfaceFlinger, sul thread del gestore. */
    interface Callback {
        /**
         * Invoked on AltTabHooks' handler, only when the reported layer count actually changes.
         */
        void onHdrLayersChanged();
    }

    /**
     * listener and token are set together only after a successful registration and cleared
     * together in stop, because unregistering needs the same token.
     */
    private static Listener listener;
    private static IBinder token;
    /**
     * -1 whenever no listener is registered.
     */
    private static int watchedDisplay = -1;
    /**
     * Written from the listener callback and read by active and describe.
     */
    private static volatile int hdrLayers;
    private static Callback callback;
    /**
     * Names the signal that made active last return true; empty after it returned false.
     */
    private static String lastSource = "";

    /** Idempotente: registra di nuovo o non fa nulla, a seconda che l'id corrisponda. */
    static void start(int displayId, Callback cb) {
        // The callback is updated even on the early return, so a repeated start for the same
        // display only swaps the callback.
        callback = cb;
        if (listener != null && watchedDisplay == displayId) return;
        // stop runs first so an earlier display is unregistered and its layer count cleared before
        // the new token is looked up.
        stop();
        try {
            IBinder t = displayToken(displayId);
            // With no token nothing is registered, hdrLayers stays 0, and active can answer only
            // from the fallback signals.
            if (t == null) {
                XLog.i("[hdr] token del display " + displayId + " non trovato: solo segnali di riserva");
                return;
            }
            // The fields are assigned only after register returns, so a register that throws
            // leaves the watcher stopped.
            Listener l = new Listener();
            l.register(t);
            listener = l;
            token = t;
            watchedDisplay = displayId;
            XLog.i("[hdr] in ascolto dei livelli HDR sul display " + displayId);
        } catch (Throwable t) {
            XLog.e("[hdr] listener HDR non registrato, solo segnali di riserva", t);
        }
    }

    static void stop() {
        try {
            Listener l = listener;
            IBinder t = token;
            // Unregistering is attempted only when both values exist. A failure is logged, and the
            // state below is reset anyway.
            if (l != null && t != null) l.unregister(t);
        } catch (Throwable t) {
            XLog.e("[hdr] unregister fallito", t);
        }
        listener = null;
        token = null;
        watchedDisplay = -1;
        // Clearing the count keeps a value left from the old display from making active return
        // true.
        hdrLayers = 0;
    }

    /**
     * Vero se ci sono livelli HDR noti, se l'uscita e' forzata in HDR o se il rapporto HDR/SDR
     * del display supera 1.05; annota la fonte in {@code lastSource}.
     */
    static boolean active(int displayId) {
        // A known layer count answers at once, without any system service calls.
        if (hdrLayers > 0) {
            lastSource = "livelli HDR=" + hdrLayers;
            return true;
        }
        Context ctx = AltTabHooks.systemContext();
        // The fallbacks need the system context and API 34 or later. Any exception inside them is
        // swallowed, and the call then reports no HDR.
        if (ctx != null && Build.VERSION.SDK_INT >= 34) {
            try {
                DisplayManager dm = ctx.getSystemService(DisplayManager.class);
                if (dm != null) {
                    HdrConversionMode m = dm.getHdrConversionMode();
                    if (m != null
                            && m.getConversionMode() == HdrConversionMode.HDR_CONVERSION_FORCE
                            && m.getPreferredHdrOutputType() != Display.HdrCapabilities.HDR_TYPE_INVALID) {
                        lastSource = "uscita forzata in HDR (tipo " + m.getPreferredHdrOutputType() + ")";
                        return true;
                    }
                    Display d = dm.getDisplay(displayId);
                    // For example, a ratio of 1.2 returns true with that value as the source,
                    // while exactly 1.05 or an unavailable ratio falls through.
                    if (d != null && d.isHdrSdrRatioAvailable() && d.getHdrSdrRatio() > 1.05f) {
                        lastSource = "rapporto HDR/SDR " + d.getHdrSdrRatio();
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Cleared so describe does not show a source from an earlier true result.
        lastSource = "";
        return false;
    }

    /** Riassunto su una riga dello stato HDR. */
    static String describe() {
        return "hdr: " + (listener != null ? "listener on" : "listener off")
                + ", layers=" + hdrLayers
                + (lastSource.isEmpty() ? "" : ", " + lastSource);
    }

    /**
     * Cerca il token fisico del display: prima dal DisplayDevice del display logico nel
     * DisplayManagerService, poi da DisplayControl, poi da SurfaceControl. Se nessuna strada
     * riesce registra i motivi e restituisce null.
     */
    private static IBinder displayToken(int displayId) {
        // Collects the reason each route failed. It is logged only when every route fails.
        StringBuilder dbg = new StringBuilder();
        // dmi can stay null. The reflective calls that use it then throw, the failure is recorded,
        // and the later routes are still tried.
        Object dmi = null;
        try {
            dmi = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("com.android.server.LocalServices", AltTabHooks.cl),
                    "getService",
                    XposedHelpers.findClass("android.hardware.display.DisplayManagerInternal", AltTabHooks.cl));
        } catch (Throwable t) {
            dbg.append(" dmi:").append(t);
        }
        try {
            // Reaches the logical display mapper through the local service object's enclosing
            // instance (this$0), then goes from logical display to primary device to token.
            Object mapper =
                    XposedHelpers.getObjectField(XposedHelpers.getObjectField(dmi, "this$0"), "mLogicalDisplayMapper");
            Object ld = XposedHelpers.callMethod(mapper, "getDisplayLocked", displayId);
            Object dd = XposedHelpers.callMethod(ld, "getPrimaryDisplayDeviceLocked");
            Object t = XposedHelpers.callMethod(dd, "getDisplayTokenLocked");
            if (t instanceof IBinder) {
                XLog.i("[hdr] token dal DisplayManagerService");
                return (IBinder) t;
            }
            dbg.append(" dms:token nullo");
        } catch (Throwable t) {
            dbg.append(" dms:").append(t);
        }
        // The physical id comes from the display info's address. Both remaining routes need it, so
        // they are skipped when it is null.
        Long physId = null;
        try {
            Object info = XposedHelpers.callMethod(dmi, "getDisplayInfo", displayId);
            Object address = XposedHelpers.getObjectField(info, "address");
            if (address != null) {
                physId = (Long) XposedHelpers.callMethod(address, "getPhysicalDisplayId");
            } else {
                dbg.append(" address nullo");
            }
        } catch (Throwable t) {
            dbg.append(" addr:").append(t);
        }
        if (physId != null) {
            try {
                Object t = XposedHelpers.callStaticMethod(
                        XposedHelpers.findClass("com.android.server.display.DisplayControl", AltTabHooks.cl),
                        "getPhysicalDisplayToken",
                        physId);
                if (t instanceof IBinder) {
                    XLog.i("[hdr] token da DisplayControl");
                    return (IBinder) t;
                }
                dbg.append(" DisplayControl:nullo");
            } catch (Throwable t) {
                dbg.append(" DisplayControl:").append(t);
            }
            try {
                Object t = XposedHelpers.callStaticMethod(
                        SurfaceControl.class, "getPhysicalDisplayToken", physId);
                if (t instanceof IBinder) {
                    XLog.i("[hdr] token da SurfaceControl");
                    return (IBinder) t;
                }
                dbg.append(" SurfaceControl:nullo");
            } catch (Throwable t) {
                dbg.append(" SurfaceControl:").append(t);
            }
        }
        String msg = dbg.toString();
        // The reasons are cut to 600 characters so long exception texts do not flood the log.
        XLog.i("[hdr] token non trovato:" + (msg.length() > 600 ? msg.substring(0, 600) : msg));
        return null;
    }

    private static void onLayers(int layers) {
        // Repeated counts are dropped. For example, 0 then 1 posts the callback, and a second 1
        // does not.
        if (layers == hdrLayers) return;
        hdrLayers = layers;
        XLog.i("[hdr] livelli HDR sul monitor: " + layers);
        AltTabHooks.handler().post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the runnable runs, so whichever callback is current
                // then is notified, even if start or stop changed it after the post.
                Callback cb = callback;
                if (cb != null) cb.onHdrLayersChanged();
            }
        });
    }

    private HdrWatcher() {}

    /** Inoltra il numero di livelli HDR riportato da SurfaceFlinger. */
    private static final class Listener extends SurfaceControlHdrLayerInfoListener {

        // variante a cinque argomenti, senza @Override: non tutte le basi la dichiarano
        public void onHdrInfoChanged(IBinder displayToken, int numberOfHdrLayers, int maxW, int maxH, int flags) {
            // Both overloads pass only the layer count on to onLayers, ignoring size, flags and
            // ratio.
            onLayers(numberOfHdrLayers);
        }

        @Override
        public void onHdrInfoChanged(
                IBinder displayToken, int numberOfHdrLayers, int maxW, int maxH, int flags, float maxRatio) {
            onLayers(numberOfHdrLayers);
        }
    }
}
