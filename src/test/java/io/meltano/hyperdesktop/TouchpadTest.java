package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TouchpadTest {

    private final List<InputEvent> injected = new CopyOnWriteArrayList<>();

    /** Asks for the status until the phone is in the given state. */
    private static String phoneBecomes(String state) throws InterruptedException {
        String phone = null;
        for (int i = 0; i < 50 && !state.equals(phone); i++) {
            Thread.sleep(20);
            phone = ModuleClient.parse(Start.send("status", false)).get("phone");
        }
        return phone;
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void touchpadOpensMovesThePointerAndThreeFingersGiveThePhoneBack() throws Throwable {
        Start.boot();
        XposedBridge.hookMethod(InputManager.class.getDeclaredMethod(
                "injectInputEvent", InputEvent.class, int.class), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                injected.add((InputEvent) p.args[0]);
                p.setResult(true);
            }
        });
        // Without a monitor the touchpad stays closed.
        Start.send("touchpad_on", false);
        assertEquals("normal", phoneBecomes("touchpad"));

        Phone.plug();
        Start.send("touchpad_on", false);
        assertEquals("touchpad", phoneBecomes("touchpad"));
        assertTrue(Touchpad.isShown());
        assertTrue(ModuleClient.parse(Start.send("status", false)).get("touchpad").equals("true"));

        // One finger moving right and down moves the pointer the same way on the monitor.
        View pad = ReflectionHelpers.getStaticField(Touchpad.class, "pad");
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 100));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 160, 130));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 220, 160));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 220, 160));
        assertEquals(2, injected.size());
        MotionEvent first = (MotionEvent) injected.get(0), second = (MotionEvent) injected.get(1);
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, second.getActionMasked());
        assertEquals(60f, second.getX() - first.getX(), 0.01f);
        assertEquals(30f, second.getY() - first.getY(), 0.01f);

        // A quick tap clicks where the pointer is; a two-finger tap goes Back.
        injected.clear();
        down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300, 300));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 300, 300));
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) injected.get(0)).getActionMasked());
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) injected.get(1)).getActionMasked());
        injected.clear();
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300, 300));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 300, 300, 500, 300));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << 8), 300, 300, 500, 300));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 300, 300));
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) injected.get(0)).getKeyCode());

        // Three fingers close the touchpad and the phone is normal again.
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 100));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100));
        pad.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (2 << 8), 100, 100, 200, 100, 300, 100));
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
