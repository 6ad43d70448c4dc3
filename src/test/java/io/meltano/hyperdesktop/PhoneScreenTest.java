package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceControl;

import com.android.server.display.DisplayControl;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {

    private final List<Integer> powerModes = new CopyOnWriteArrayList<>();

    private static void answer(Class<?> cls, String name, Object result, Class<?>... types) throws NoSuchMethodException {
        XposedBridge.hookMethod(cls.getDeclaredMethod(name, types), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) { p.setResult(result); }
        });
    }

    /** The phone's panel, which Robolectric lacks: one internal display whose power is recorded. */
    private void panel() throws NoSuchMethodException {
        IBinder token = new Binder();
        SurfaceControl.StaticDisplayInfo info = new SurfaceControl.StaticDisplayInfo();
        info.isInternal = true;
        answer(DisplayControl.class, "getPhysicalDisplayIds", new long[]{7});
        answer(DisplayControl.class, "getPhysicalDisplayToken", token, long.class);
        answer(SurfaceControl.class, "getStaticDisplayInfo", info, long.class);
        XposedBridge.hookMethod(SurfaceControl.class.getDeclaredMethod("setDisplayPowerMode", IBinder.class, int.class),
                new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args[0] == token) powerModes.add((Integer) p.args[1]);
                p.setResult(null);
            }
        });
    }

    @Test public void winPTurnsThePanelOffAndOnAndALockedPhoneWaitsForTheUnlock() throws Throwable {
        Start.boot();
        KeysTest.Services services = new KeysTest.Services();
        KeysTest.hookInput(services);
        panel();
        services.focus = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ExternalDisplayGate.externalId = services.focus;
        ExternalDisplayGate.present = true;
        Context app = RuntimeEnvironment.getApplication();

        // Win+P powers the panel off (with the touchpad setting off), and on again.
        assertEquals(0, KeysTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON));
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        assertEquals(List.of(0), powerModes);
        KeysTest.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON);
        KeysTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON);
        assertTrue(KeysTest.waitFor(() -> "normal".equals(PhoneScreen.state())));
        assertEquals(List.of(0, 2), powerModes);

        // An incoming call gives the phone back.
        KeysTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON);
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(KeysTest.waitFor(() -> "normal".equals(PhoneScreen.state())));

        // Plugged in on the lock screen, the panel stays on until the phone is unlocked.
        KeyguardManager km = AltTabHooks.systemContext().getSystemService(KeyguardManager.class);
        shadowOf(km).setKeyguardLocked(true);
        PhoneScreen.onExternalAdded();
        ShadowLooper.idleMainLooper(PhoneScreen.DELAY_MS + 100, TimeUnit.MILLISECONDS);
        assertTrue(KeysTest.waitFor(() -> String.join("\n", XLog.recent()).contains("spengo lo schermo dopo lo sblocco")));
        assertEquals("normal", PhoneScreen.state());
        shadowOf(km).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        assertEquals(List.of(0, 2, 0, 2, 0), powerModes);
    }
}
