/*
 * Checks account sign-up, sign-in, sign-out and document sync against StubServer, which is started
 * once and keeps its accounts across tests. Each test takes a fresh email built from
 * System.nanoTime so accounts from earlier tests cannot collide. account drives the account dialog
 * and waits for the toast that ends the background request.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import id.sunny.invoiceku.stubs.StubServer;

import java.util.List;

/** Account sync against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private MainActivity a;
    private String email;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        a = Screen.start();
        email = "budi" + System.nanoTime() + "@contoh.id";
    }

    /** Taps a button of the account dialog and returns the message that comes back. */
    private String account(String button, String password) throws Exception {
        Screen.tap(a.getWindow().getDecorView(), "☁️ Akun");
        View box = Screen.dialog();
        // A null password skips the form, for buttons that act on the signed-in account.
        if (password != null) {
            Screen.type(box, "Email", email);
            Screen.type(box, "Kata sandi", password);
        }
        // Resetting first means only the reply's toast is counted.
        ShadowToast.reset();
        Screen.tap(box, button);
        Screen.await(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void syncedDocumentsComeBackWithTheirItemsAfterALocalDelete() throws Exception {
        assertEquals("Akun dibuat", account("Daftar", "rahasia"));
        assertEquals(email, Sync.email(a));
        Screen.newDoc(a, Db.T_INVOICE, "CV Maju", "Desain logo", "2", "750000", "Brosur", "1", "250000");
        Screen.newDoc(a, Db.T_CONTRACT, "PT Sinar", "Renovasi", "Rp 20.000.000", "30 hari", "DP 50%");
        // The first sync uploads both local documents and downloads none.
        assertTrue(account("Sinkronkan", null).contains("2 dokumen diunggah, 0 dokumen diunduh"));

        Db db = new Db(a);
        // Deleting directly in Db empties the local store; the next sync brings both back with
        // their items (2 × 750000 + 250000 = 1750000), the contract's extra fields and the
        // invoice's row in the list.
        for (Db.Doc d : db.getDocs(null)) db.deleteDoc(d.id);
        assertTrue(account("Sinkronkan", null).contains("2 dokumen diunduh"));
        List<Db.Doc> back = db.getDocs(Db.T_INVOICE);
        assertEquals(2, back.get(0).items.size());
        assertEquals(1750000, back.get(0).total(), 0.001);
        assertEquals("Renovasi|Rp 20.000.000|30 hari|DP 50%", db.getDocs(Db.T_CONTRACT).get(0).extra);
        assertFalse(Screen.texts(a.getWindow().getDecorView(), back.get(0).number).isEmpty());
    }

    @Test
    public void logoutForgetsTheAccountAndOnlyTheRightPasswordLogsIn() throws Exception {
        // Syncing before any sign-in is refused with a message.
        assertEquals("Masuk akun dulu", account("Sinkronkan", null));
        account("Daftar", "rahasia");
        Screen.tap(a.getWindow().getDecorView(), "☁️ Akun");
        Screen.tap(Screen.dialog(), "Keluar");
        assertFalse(Sync.loggedIn(a));
        // Logging out clears the stored email to an empty string.
        assertEquals("", Sync.email(a));

        // The account stays on the server after logout: registering the same email again is
        // refused, a wrong password fails, and the right one signs in.
        assertEquals("Email sudah terdaftar", account("Daftar", "lain"));
        assertEquals("Email atau kata sandi salah", account("Masuk", "salah"));
        assertFalse(Sync.loggedIn(a));
        assertEquals("Berhasil masuk", account("Masuk", "rahasia"));
        assertTrue(Sync.loggedIn(a));
    }
}
