/*
 * Turns the phone's screen into a touchpad for the external display: show() lays a black
 * full-screen window over the internal display and takes the panel's frames from RawTouch. One
 * finger moves the pointer of the external display by the sensitivity set in Prefs, a one-finger
 * tap clicks, a two-finger tap goes Back when touchpadBack is on, and three fingers give the phone
 * back through PhoneScreen.restoreFromTouchpad. The static flags tell ExternalDisplayGate whether
 * the soft keyboard of the desktop may move to the phone. show and hide run on PhoneScreen's
 * thread; frames arrive on RawTouch's reader thread.
 */
package io.meltano.hyperdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Touchpad a schermo nero sul pannello del telefono, che muove il puntatore del monitor.
 */
final class Touchpad {

    /** Il touchpad e' aperto. */
    static volatile boolean active;
    /** Preferenza: la tastiera del desktop si apre sul telefono. */
    static volatile boolean keyboardOnPhone;
    /** Sul telefono c'e' almeno una tastiera virtuale abilitata. */
    static volatile boolean imeProbeOk;
    /** Serve la tastiera virtuale: nessuna tastiera fisica, o «mostra tastiera virtuale» acceso. */
    static volatile boolean softKeyboardWanted;

    private static final int TYPE_SECURE_OVERLAY = 2015;
    /** A tap lasts less than TAP_MS and travels less than TAP_SLOP pixels. */
    private static final long TAP_MS = 250;
    private static final float TAP_SLOP = 20f;

    private static WindowManager wm;
    private static View pad;
    private static RawTouch raw;
    private static volatile int sensitivity = Prefs.SENS_DEFAULT;
    private static volatile boolean backGesture = Prefs.D_TOUCHPAD_BACK;

    // stato del gesto, sul thread che consegna i frame
    private static float pointerX, pointerY, lastX, lastY, travel;
    private static int lastId = -1, maxCount;
    private static long downAt;
    private static boolean gesture, handedBack;

    private static final RawTouch.Listener FRAMES = new RawTouch.Listener() {
        @Override public void onFrame(long timeMs, int count, int[] ids, float[] x, float[] y) {
            frame(timeMs, count, ids, x, y);
        }
        @Override public void onReset(long timeMs) {
            gesture = false;
            lastId = -1;
        }
    };

    /** Apre il touchpad sul display interno; false se la finestra non si apre. */
    static boolean show(Context ctx) {
        if (pad != null) return true;
        try {
            DisplayManager dm = ctx.getSystemService(DisplayManager.class);
            Display phone = dm.getDisplay(Display.DEFAULT_DISPLAY);
            Context wctx = ctx.createDisplayContext(phone)
                    .createWindowContext(phone, TYPE_SECURE_OVERLAY, null);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    TYPE_SECURE_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.OPAQUE);
            lp.setTitle("HyperDesktop Touchpad");
            View v = new View(wctx);
            v.setBackgroundColor(0xFF000000);
            wm = wctx.getSystemService(WindowManager.class);
            wm.addView(v, lp);
            pad = v;
            reloadSettings();
            Point size = externalSize(ctx);
            pointerX = size.x / 2f;
            pointerY = size.y / 2f;
            InputMethodManager imm = ctx.getSystemService(InputMethodManager.class);
            imeProbeOk = imm != null && !imm.getEnabledInputMethodList().isEmpty();
            softKeyboardWanted = ctx.getResources().getConfiguration().keyboard
                    != Configuration.KEYBOARD_QWERTY
                    || Settings.Secure.getInt(ctx.getContentResolver(),
                            ModuleControl.KEY_SHOW_IME, 0) == 1;
            raw = RawTouch.start(ctx, phone, FRAMES);
            active = true;
            XLog.i("[touchpad] aperto" + (raw == null ? " (senza lettura diretta)" : ""));
            return true;
        } catch (Throwable t) {
            XLog.e("[touchpad] apertura fallita", t);
            hide();
            return false;
        }
    }

    static void hide() {
        active = false;
        RawTouch r = raw;
        raw = null;
        if (r != null) r.stop();
        View v = pad;
        pad = null;
        if (v != null) {
            try { wm.removeViewImmediate(v); }
            catch (Throwable t) { XLog.e("[touchpad] chiusura fallita", t); }
            XLog.i("[touchpad] chiuso");
        }
    }

    static boolean isShown() {
        return pad != null;
    }

    static void reloadSettings() {
        sensitivity = Prefs.touchpadSensitivity();
        backGesture = Prefs.touchpadBack();
        keyboardOnPhone = Prefs.phoneKeyboard();
    }

    private static void frame(long timeMs, int count, int[] ids, float[] x, float[] y) {
        if (count > 0 && !gesture) {
            // Primo dito giu': comincia un gesto.
            gesture = true;
            handedBack = false;
            downAt = timeMs;
            maxCount = 0;
            travel = 0;
            lastId = -1;
        }
        if (!gesture) return;
        maxCount = Math.max(maxCount, count);
        if (count >= 3 && !handedBack) {
            handedBack = true;
            XLog.i("[touchpad] tre dita: telefono di nuovo normale");
            PhoneScreen.restoreFromTouchpad();
        }
        if (count == 0) {
            gesture = false;
            lastId = -1;
            boolean tap = !handedBack && timeMs - downAt < TAP_MS && travel < TAP_SLOP;
            if (tap && maxCount == 1) click();
            else if (tap && maxCount == 2 && backGesture) DesktopShortcuts.injectBack(ExternalDisplayGate.externalId);
            return;
        }
        if (count != 1 || maxCount > 1) return;
        // Un dito solo muove il puntatore, dal secondo frame dello stesso dito.
        if (ids[0] == lastId) {
            float dx = x[0] - lastX, dy = y[0] - lastY;
            travel += Math.abs(dx) + Math.abs(dy);
            float k = sensitivity / (float) Prefs.SENS_DEFAULT;
            Point size = externalSize(null);
            pointerX = Math.max(0, Math.min(size.x - 1, pointerX + dx * k));
            pointerY = Math.max(0, Math.min(size.y - 1, pointerY + dy * k));
            pointer(MotionEvent.ACTION_HOVER_MOVE, timeMs);
        }
        lastId = ids[0];
        lastX = x[0];
        lastY = y[0];
    }

    private static void click() {
        long now = SystemClock.uptimeMillis();
        pointer(MotionEvent.ACTION_DOWN, now);
        pointer(MotionEvent.ACTION_UP, now);
    }

    /** Evento del mouse alla posizione del puntatore, sul display esterno. */
    private static void pointer(int action, long timeMs) {
        Context c = AltTabHooks.systemContext();
        InputManager im = c == null ? null : c.getSystemService(InputManager.class);
        if (im == null) return;
        MotionEvent e = MotionEvent.obtain(timeMs, timeMs, action, pointerX, pointerY, 0);
        e.setSource(InputDevice.SOURCE_MOUSE);
        DesktopShortcuts.inject(im, e, ExternalDisplayGate.externalId);
    }

    /** Dimensioni del display esterno; 1920x1080 se non si legge. */
    private static Point externalSize(Context ctx) {
        Point p = new Point(1920, 1080);
        try {
            Context c = ctx != null ? ctx : AltTabHooks.systemContext();
            Display d = c.getSystemService(DisplayManager.class)
                    .getDisplay(ExternalDisplayGate.externalId);
            if (d != null) d.getRealSize(p);
        } catch (Throwable ignored) {
        }
        return p;
    }

    private Touchpad() {}
}
