package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.sunny.invoiceku.stubs.ShadowPrintManager;

import java.util.ArrayList;
import java.util.List;

/** Clients, business profile, PIN and print settings. */
@RunWith(RobolectricTestRunner.class)
public class ClientsSettingsTest {
    private MainActivity a;

    @Before
    public void setUp() {
        PinActivity.unlocked = false;
        a = Screen.start();
    }

    private View settings() {
        Screen.tap(a.getWindow().getDecorView(), "⚙️ Pengaturan");
        return Screen.dialog();
    }

    @Test
    public void clientsAreAddedPickedInADocumentAndDeleted() {
        Screen.tap(a.getWindow().getDecorView(), "👥 Klien");
        View box = Screen.dialog();
        for (String name : new String[]{"Toko Berkah", "CV Abadi"}) {
            Screen.type(box, "Nama klien", name);
            Screen.type(box, "Telepon", "0811");
            Screen.tap(box, "+ Tambah Klien");
        }
        assertFalse(Screen.texts(box, "Toko Berkah  •  0811").isEmpty());
        Db db = new Db(a);
        List<Db.Client> clients = db.getClients();
        assertEquals("CV Abadi", clients.get(0).name);

        Screen.tap(a.getWindow().getDecorView(), "+ Dokumen");
        Screen.item(0);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        Screen.tap(Screen.dialog(), "Pilih dari daftar klien");
        Screen.item(1);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Db.Doc d = db.getDocs(null).get(0);
        assertEquals("Toko Berkah", d.clientName);
        assertEquals(clients.get(1).id, d.clientId);

        Screen.tap(box, "Hapus");
        assertTrue(Screen.texts(box, "Toko Berkah").isEmpty());
        assertEquals(1, db.getClients().size());
    }

    @Test
    public void savedBusinessProfileIsWhatADocumentShows() {
        View box = settings();
        Screen.type(box, "Nama usaha", "Bengkel Sejahtera");
        Screen.type(box, "Alamat usaha", "Jl. Mawar 5");
        Screen.type(box, "Rekening bank", "BCA 123");
        Screen.type(box, "Nama penanda tangan", "Budi");
        Screen.button(AlertDialog.BUTTON_POSITIVE);

        Db.Doc d = FormatPreviewDialog.sampleDoc(Db.T_INVOICE);
        List<String> drawn = new ArrayList<>();
        Canvas recorder = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        PdfMaker.draw(recorder, a, d, Formats.byId("INVOICE-01", null), false);
        assertTrue(drawn.contains("Bengkel Sejahtera"));
        assertTrue(drawn.contains("Jl. Mawar 5"));
        assertTrue(drawn.contains("BCA 123"));
        assertTrue(drawn.contains("Budi"));
        assertFalse(drawn.contains("Usaha Saya"));
    }

    @Test
    public void pinSetInSettingsIsAskedAtTheNextStartUntilRemoved() {
        View box = settings();
        Screen.tap(box, "Pasang PIN");
        assertEquals("PIN harus berupa angka dan tidak boleh kosong", ShadowToast.getTextOfLatestToast());
        assertFalse(PinActivity.hasPin(a));

        Screen.type(box, "PIN baru (angka)", "123456");
        Screen.tap(box, "Pasang PIN");
        assertEquals(PinActivity.hash("123456"), Util.prefs(a).getString("pin_hash", ""));
        assertEquals(6, Util.prefs(a).getInt("pin_len", 0));
        MainActivity next = Screen.start();
        assertTrue(next.isFinishing());
        assertEquals(PinActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        Screen.tap(box, "Hapus PIN");
        assertFalse(Screen.start().isFinishing());
    }

    @Test
    public void savedPrintSettingsReachThePrinter() throws Exception {
        View box = settings();
        List<Spinner> spinners = new ArrayList<>();
        for (View v : Screen.all(box)) if (v instanceof Spinner) spinners.add((Spinner) v);
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(1);
        spinners.get(2).setSelection(1);
        Screen.button(AlertDialog.BUTTON_POSITIVE);

        Printer.print(a, "uji", PdfMaker.makePdfBytes(a, FormatPreviewDialog.sampleDoc(Db.T_RECEIPT)));
        PrintAttributes printed = ShadowPrintManager.lastAttributes;
        assertEquals("F4", printed.getMediaSize().getId());
        assertFalse(printed.getMediaSize().isPortrait());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, printed.getColorMode());
    }
}
