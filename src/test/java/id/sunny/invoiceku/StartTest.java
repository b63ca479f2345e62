/*
 * Checks the launch path with and without a PIN. PinActivity.unlocked is static and outlives a
 * single test in the same process, so newProcess clears it before each test to start locked. With
 * a stored hash, MainActivity finishes itself and starts PinActivity, which checks the digits once
 * four have been typed and, on a match, sets unlocked and starts MainActivity again.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() {
        PinActivity.unlocked = false;
    }

    @Test
    public void startWithoutPinShowsTheMainScreen() {
        MainActivity a = Screen.start();
        assertFalse(a.isFinishing());
        // Without a PIN the first started activity is the runtime permission request, and the
        // empty list shows its placeholder text.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(a).getNextStartedActivity().getAction());
        View screen = a.getWindow().getDecorView();
        assertFalse(Screen.texts(screen, "+ Dokumen").isEmpty());
        assertFalse(Screen.texts(screen, "Belum ada dokumen").isEmpty());
    }

    @Test
    public void savedPinLocksTheStartUntilTheRightPinIsTyped() {
        // The PIN is stored only as PinActivity.hash of its digits, together with its length.
        Util.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("pin_hash", PinActivity.hash("2580")).putInt("pin_len", 4).apply();
        MainActivity a = Screen.start();
        assertTrue(a.isFinishing());
        assertEquals(PinActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        View keys = pin.getWindow().getDecorView();
        for (String k : new String[]{"2", "5", "8", "1"}) Screen.tap(keys, k);
        // A wrong four-digit entry shows the toast, starts nothing and stays locked, after which
        // the keypad accepts a fresh entry.
        assertEquals("PIN salah, coba lagi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertFalse(PinActivity.unlocked);

        for (String k : new String[]{"2", "5", "8", "0"}) Screen.tap(keys, k);
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pin.isFinishing());
        // After unlocking, a new MainActivity stays open.
        assertFalse(Screen.start().isFinishing());
    }
}
