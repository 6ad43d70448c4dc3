/*
 * Checks the phone panel's power state across a monitor session. Plugging in turns the panel off
 * after PhoneScreen.DELAY_MS, Win+P toggles it, a ringing call gives the phone back, and a locked
 * phone keeps the panel on until it is unlocked. Phone.powerModes records each power change, so
 * the final list traces the whole run.
 */
package io.meltano.hyperdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {

    @Test public void winPTurnsThePanelOffAndOnAndALockedPhoneWaitsForTheUnlock() throws Throwable {
        Start.boot();
        Context app = RuntimeEnvironment.getApplication();
        // The entries pair with the states checked below: 0 appears when the panel goes off and 2
        // when it returns to normal.
        List<Integer> powerModes = Phone.powerModes;

        // Plugging the monitor powers the panel off (with the touchpad setting off); Win+P turns
        // it on and off again.
        Phone.plug();
        // Advancing the main looper past the delay lets the scheduled power-off run.
        ShadowLooper.idleMainLooper(PhoneScreen.DELAY_MS + 100, TimeUnit.MILLISECONDS);
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        assertEquals(List.of(0), powerModes);
        // A result of 0 means the Win+P chord is swallowed rather than passed to the system.
        assertEquals(0, Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON));
        assertTrue(KeysTest.waitFor(() -> "normal".equals(PhoneScreen.state())));
        assertEquals(List.of(0, 2), powerModes);

        // An incoming call gives the phone back.
        Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, KeyEvent.META_META_ON);
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(KeysTest.waitFor(() -> "normal".equals(PhoneScreen.state())));

        // Plugged in on the lock screen, the panel stays on until the phone is unlocked.
        Phone.unplug();
        KeyguardManager km = AltTabHooks.systemContext().getSystemService(KeyguardManager.class);
        shadowOf(km).setKeyguardLocked(true);
        Phone.plug();
        // The delay passes, but the locked keyguard holds back the power-off; the log line and the
        // normal state show it is waiting.
        ShadowLooper.idleMainLooper(PhoneScreen.DELAY_MS + 100, TimeUnit.MILLISECONDS);
        assertTrue(KeysTest.waitFor(() -> String.join("\n", XLog.recent()).contains("spengo lo schermo dopo lo sblocco")));
        assertEquals("normal", PhoneScreen.state());
        shadowOf(km).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The short sleep gives the unlock broadcast time to be handled before the looper is
        // advanced for the deferred power-off.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(KeysTest.waitFor(() -> "off".equals(PhoneScreen.state())));
        // The list reads: plug 0, Win+P 2, Win+P 0, ringing call 2, unlock 0. The unplug and the
        // plug on the lock screen add nothing.
        assertEquals(List.of(0, 2, 0, 2, 0), powerModes);
    }
}
