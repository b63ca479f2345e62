/*
 * Runs the premium upgrade dialog against StubServer, which is started once for the class: a
 * serial is submitted, the reply comes back on a background thread, and the test waits for the
 * toast that ends it.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import id.sunny.invoiceku.stubs.StubServer;

/** The upgrade dialog against the licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void activatingASerialShowsTheRefusalAndLeavesPremiumOff() throws Exception {
        MainActivity a = Screen.start();
        Screen.tap(a.getWindow().getDecorView(), "👑 Premium");
        Screen.type(Screen.dialog(), "Serial", "ABCD-1234-EFGH");
        // Clearing toasts first means any count above zero comes from the server's reply rather
        // than from an earlier toast.
        ShadowToast.reset();
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        Screen.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Serial tidak valid atau belum terdaftar.", ShadowToast.getTextOfLatestToast());
        // A refused serial leaves premium off.
        assertFalse(Util.isPremium(a));
    }
}
