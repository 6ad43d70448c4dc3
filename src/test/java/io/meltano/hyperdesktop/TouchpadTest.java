package io.meltano.hyperdesktop;

import static io.meltano.hyperdesktop.Phone.ABS_MT_POSITION_X;
import static io.meltano.hyperdesktop.Phone.ABS_MT_POSITION_Y;
import static io.meltano.hyperdesktop.Phone.ABS_MT_SLOT;
import static io.meltano.hyperdesktop.Phone.ABS_MT_TRACKING_ID;
import static io.meltano.hyperdesktop.Phone.EV_ABS;
import static io.meltano.hyperdesktop.Phone.EV_SYN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchpadTest {

    private final List<InputEvent> injected = Phone.injected;

    /** Asks for the status until the phone is in the given state. */
    private static String phoneBecomes(String state) throws InterruptedException {
        String phone = null;
        for (int i = 0; i < 50 && !state.equals(phone); i++) {
            Thread.sleep(20);
            phone = ModuleClient.parse(Start.send("status", false)).get("phone");
        }
        return phone;
    }

    /** Writes the records and a SYN_REPORT to the panel's node, then waits for n injected events. */
    private boolean touch(int n, int... records) throws InterruptedException {
        Phone.Touchscreen.write(records);
        Phone.Touchscreen.write(EV_SYN, 0, 0);
        return KeysTest.waitFor(() -> injected.size() >= n);
    }

    /** A finger in slot 0 goes down at (200, 400) and moves 100 raw units right and 40 down. */
    private float[] fingerMoves(int id) throws InterruptedException {
        injected.clear();
        touch(0, EV_ABS, ABS_MT_SLOT, 0, EV_ABS, ABS_MT_TRACKING_ID, id,
                EV_ABS, ABS_MT_POSITION_X, 200, EV_ABS, ABS_MT_POSITION_Y, 400);
        touch(1, EV_ABS, ABS_MT_POSITION_X, 250, EV_ABS, ABS_MT_POSITION_Y, 420);
        assertTrue(touch(2, EV_ABS, ABS_MT_POSITION_X, 350, EV_ABS, ABS_MT_POSITION_Y, 460));
        touch(2, EV_ABS, ABS_MT_TRACKING_ID, -1);
        MotionEvent a = (MotionEvent) injected.get(0), b = (MotionEvent) injected.get(1);
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, b.getActionMasked());
        return new float[]{b.getX() - a.getX(), b.getY() - a.getY()};
    }

    @Test public void panelRecordsMoveThePointerAndThreeFingersGiveThePhoneBack() throws Throwable {
        Start.boot();
        ModuleClient.prefs(RuntimeEnvironment.getApplication()).edit().putString(Prefs.K_TOUCHPAD_SENS, "12").commit();
        // Without a monitor the touchpad stays closed.
        Start.send("touchpad_on", false);
        assertEquals("normal", phoneBecomes("touchpad"));

        int monitor = Phone.plug();
        Start.send("touchpad_on", false);
        assertEquals("touchpad", phoneBecomes("touchpad"));
        assertTrue(XLog.recent().contains("[touchpad] lettura diretta da " + Phone.Touchscreen.NODE));

        // The keyboard an app on the monitor asks for opens on the phone, or on the monitor with
        // "Keyboard on the phone" off (the touchpad setting on, so the touchpad stays open).
        assertEquals(0, Phone.keyboard());
        ModuleClient.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean(Prefs.K_TOUCHPAD, true)
                .putBoolean(Prefs.K_PHONE_KEYBOARD, false).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Prefs.ACTION_APPLY), Prefs.PERMISSION_APPLY);
        assertTrue(KeysTest.waitFor(() -> Phone.keyboard() == monitor));

        // The raw move is scaled to the panel's pixels and by the sensitivity (12 of the default 6).
        Display panel = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(0);
        Display.Mode mode = panel.getMode();
        float kx = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight()) * 2f / Phone.InputService.RAW_X;
        float ky = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight()) * 2f / Phone.InputService.RAW_Y;
        float[] d = fingerMoves(1);
        assertEquals(100 * kx, d[0], 0.01f);
        assertEquals(40 * ky, d[1], 0.01f);

        // A turned panel turns the move with it: right on the panel is up on the monitor.
        shadowOf(panel).setRotation(Surface.ROTATION_90);
        d = fingerMoves(2);
        assertEquals(40 * ky, d[0], 0.01f);
        assertEquals(-100 * kx, d[1], 0.01f);

        // SYN_DROPPED forgets the finger in progress, so its next report moves nothing; a new
        // finger's tap then clicks, and a two-finger tap goes Back.
        touch(0, EV_ABS, ABS_MT_TRACKING_ID, 3, EV_ABS, ABS_MT_POSITION_X, 200, EV_ABS, ABS_MT_POSITION_Y, 400);
        injected.clear();
        touch(0, EV_SYN, Phone.SYN_DROPPED, 0, EV_ABS, ABS_MT_POSITION_X, 900);
        touch(0, EV_ABS, ABS_MT_POSITION_X, 950);
        touch(0, EV_ABS, ABS_MT_TRACKING_ID, 4);
        assertTrue(touch(2, EV_ABS, ABS_MT_TRACKING_ID, -1));
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) injected.get(0)).getActionMasked());
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) injected.get(1)).getActionMasked());
        injected.clear();
        touch(0, EV_ABS, ABS_MT_TRACKING_ID, 5, EV_ABS, ABS_MT_SLOT, 1, EV_ABS, ABS_MT_TRACKING_ID, 6);
        assertTrue(touch(1, EV_ABS, ABS_MT_TRACKING_ID, -1, EV_ABS, ABS_MT_SLOT, 0, EV_ABS, ABS_MT_TRACKING_ID, -1));
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) injected.get(0)).getKeyCode());

        // Three fingers close the touchpad and the phone is normal again.
        Phone.three();
        assertEquals("normal", phoneBecomes("normal"));
        assertFalse(Touchpad.isShown());

        // touchpad_off closes it as well.
        Start.send("touchpad_on", false);
        assertEquals("touchpad", phoneBecomes("touchpad"));
        Start.send("touchpad_off", false);
        assertEquals("normal", phoneBecomes("normal"));
        assertFalse(Touchpad.active);
    }
}
