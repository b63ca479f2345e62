/*
 * Exercises the document flows end to end through the main screen, with Screen driving taps,
 * fields and dialogs and each test checking the result in a Db opened on the same activity. Most
 * tests first build one document of each of the four types with makeAllFour, then reach a document
 * through open, which taps its number in the list and picks from its menu. PDF checks count pages
 * by scanning the raw bytes with pages, and printing is read back from ShadowPrintManager's last
 * job. The final tests check the rules those flows rely on, directly against Db.Doc, Db, Util and
 * ContractMaker.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.sunny.invoiceku.stubs.ShadowPrintManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** Documents, preview, PDF and share, print, several documents in one PDF. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Contract fields are typed in the order scope, value, duration, terms, and the contract keeps
     * them in extra joined by '|'.
     */
    private static final String SCOPE = "Renovasi dapur", VALUE = "Rp 20.000.000", DURATION = "30 hari",
            TERMS = "DP 50% di awal";
    private MainActivity a;
    private Db db;

    @Before
    public void setUp() {
        a = Screen.start();
        db = new Db(a);
    }

    private View screen() {
        return a.getWindow().getDecorView();
    }

    /**
     * Builds, all through the UI, an invoice with two items (2 × 750000 + 1 × 250000 = 1750000),
     * one quote, one receipt and one contract, so each lands both in the list and in Db.
     */
    private void makeAllFour() {
        Screen.newDoc(a, Db.T_INVOICE, "CV Maju", "Desain logo", "2", "750000", "Cetak brosur", "1", "250000");
        Screen.newDoc(a, Db.T_QUOTE, "PT Sinar", "Pagar besi", "1", "4500000");
        Screen.newDoc(a, Db.T_RECEIPT, "Bu Ani", "Servis AC", "1", "300000");
        Screen.newDoc(a, Db.T_CONTRACT, "PT Sinar", SCOPE, VALUE, DURATION, TERMS);
    }

    /** Opens a listed document's menu and picks Lihat (0), Edit (1) or Hapus (2). */
    private void open(Db.Doc d, int which) {
        // The list row is found by the document number's text, so that number must be visible
        // under the current filter; the menu that opens is then the latest alert dialog.
        Screen.tap(screen(), d.number);
        Screen.item(which);
    }

    private static int pages(byte[] pdf) {
        // ISO-8859-1 maps every byte to exactly one char, so binary streams inside the PDF cannot
        // break the conversion.
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        // Counts page objects by the '/Type /Page ' marker, whose trailing space keeps '/Type
        // /Pages' out; the -1 limit keeps a trailing empty part, so a marker at the very end still
        // counts.
        return s.split("/Type /Page ", -1).length - 1;
    }

    @Test
    public void documentsOfEachTypeAreMadeListedEditedAndDeleted() {
        makeAllFour();
        List<Db.Doc> docs = db.getDocs(null);
        assertEquals(4, docs.size());
        for (Db.Doc d : docs) {
            // A new document gets its type's first format, the type plus '-01', and its number
            // appears on the main list.
            assertEquals(d.type + "-01", d.template);
            assertFalse(Screen.texts(screen(), d.number).isEmpty());
        }
        Db.Doc inv = db.getDocs(Db.T_INVOICE).get(0);
        assertTrue(inv.number.startsWith("INV/"));
        assertEquals("CV Maju", inv.clientName);
        assertEquals(2, inv.items.size());
        assertEquals(1750000, inv.total(), 0.001);
        assertFalse(Screen.texts(screen(), Util.rupiah(1750000)).isEmpty());
        Db.Doc contract = db.getDocs(Db.T_CONTRACT).get(0);
        assertEquals(String.join("|", SCOPE, VALUE, DURATION, TERMS), contract.extra);
        assertTrue(contract.items.isEmpty());

        // The 'Kontrak' filter hides the invoice, and 'Semua' restores the full list so that open
        // can find the invoice number again.
        Screen.tap(screen(), "Kontrak");
        assertTrue(Screen.texts(screen(), inv.number).isEmpty());
        assertFalse(Screen.texts(screen(), contract.number).isEmpty());
        Screen.tap(screen(), "Semua");

        open(inv, 1);
        // With the 50000 discount the total goes from 1750000 to 1700000, ticking Lunas stores
        // status LUNAS, and both items survive the edit.
        Screen.type(Screen.dialog(), "Diskon (Rp)", "50000");
        ((android.widget.CheckBox) Screen.texts(Screen.dialog(), "Lunas").get(0)).setChecked(true);
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        Db.Doc edited = db.getDoc(inv.id);
        assertEquals(1700000, edited.total(), 0.001);
        assertEquals("LUNAS", edited.status);
        assertEquals(2, edited.items.size());

        // Picking Hapus removes the document at once: the count drops from 4 to 3 and its number
        // leaves the list.
        open(edited, 2);
        assertEquals(3, db.countDocs());
        assertTrue(Screen.texts(screen(), inv.number).isEmpty());
    }

    @Test
    public void previewShowsTheDocumentAndContractsOnSeveralPages() {
        makeAllFour();
        open(db.getDocs(Db.T_INVOICE).get(0), 0);
        // The invoice preview shows its title with the number and a rendered page image, while the
        // contract preview reaches a second page.
        assertFalse(Screen.texts(Screen.dialog(), "Invoice INV/").isEmpty());
        assertTrue(Screen.all(Screen.dialog()).stream().anyMatch(v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() != null));
        open(db.getDocs(Db.T_CONTRACT).get(0), 0);
        assertFalse(Screen.texts(Screen.dialog(), "Halaman 2 dari").isEmpty());
    }

    @Test
    public void pdfButtonSavesAPdfAndOffersToShareIt() throws Exception {
        makeAllFour();
        open(db.getDocs(Db.T_CONTRACT).get(0), 0);
        // The PDF button starts a chooser that wraps the share intent; activities started earlier,
        // such as the permission request made at launch, are skipped until the chooser turns up.
        Screen.tap(Screen.dialog(), "📄 PDF & Kirim");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            byte[] pdf = in.readAllBytes();
            assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
            // The shared file starts with the PDF header and has as many pages as the contract
            // preview computes for format KONTRAK-01.
            assertEquals(ContractMaker.previewPageCount(a, db.getDocs(Db.T_CONTRACT).get(0),
                    Formats.byId("KONTRAK-01", null)), pages(pdf));
        }
    }

    @Test
    public void onAndroid9ThePdfIsSharedAsAContentUri() throws Exception {
        makeAllFour();
        open(db.getDocs(Db.T_INVOICE).get(0), 0);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only around the tap and restored in finally, so the global value
        // cannot leak into later tests; the share must then carry a content URI that the resolver
        // can open.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Screen.tap(Screen.dialog(), "📄 PDF & Kirim");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void printButtonHandsThePdfToThePrinterWithTheStoredPaper() throws Exception {
        // Paper and orientation are stored before printing, and the test expects paper 3 with
        // orientation 1 to reach the print job as ISO A5 in landscape.
        Util.prefs(a).edit().putInt("print_paper", 3).putInt("print_orient", 1).apply();
        makeAllFour();
        Db.Doc quote = db.getDocs(Db.T_QUOTE).get(0);
        open(quote, 0);
        Screen.tap(Screen.dialog(), "🖨️ Cetak");
        // The job name joins the type label and the document number, and a quote prints on one
        // page.
        assertEquals("Penawaran " + quote.number, ShadowPrintManager.lastJobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A5.asLandscape(),
                ShadowPrintManager.lastAttributes.getMediaSize());
        byte[] printed = Files.readAllBytes(ShadowPrintManager.lastFile.toPath());
        assertEquals(1, pages(printed));
    }

    @Test
    public void printAllPutsEveryListedDocumentIntoOnePdf() throws Exception {
        makeAllFour();
        Db.Doc contract = db.getDocs(Db.T_CONTRACT).get(0);
        // The contract must span at least two pages, so the page sums below can tell it apart from
        // the single-page documents.
        int contractPages = ContractMaker.previewPageCount(a, contract, Formats.byId(contract.template, null));
        assertTrue(contractPages >= 2);
        Screen.tap(screen(), "🖨️ Cetak semua");
        assertEquals("Dokumen semua", ShadowPrintManager.lastJobName);
        // Printing every listed document gives one job holding the three one-page documents plus
        // the contract's pages; under the Kontrak filter only the contract's pages remain.
        assertEquals(3 + contractPages, pages(Files.readAllBytes(ShadowPrintManager.lastFile.toPath())));
        Screen.tap(screen(), "Kontrak");
        Screen.tap(screen(), "🖨️ Cetak semua");
        assertEquals(contractPages, pages(Files.readAllBytes(ShadowPrintManager.lastFile.toPath())));
    }

    @Test
    public void freeVersionRefusesTheEleventhDocumentButStillEdits() {
        // Fills the free limit directly through Db, bypassing the UI, so these documents stay off
        // the list until refresh is called.
        for (int i = 0; i < Util.FREE_DOC_LIMIT; i++) {
            Db.Doc d = new Db.Doc();
            d.number = db.nextNumber(d.type);
            db.saveDoc(d);
        }
        Screen.tap(screen(), "+ Dokumen");
        // At the limit, '+ Dokumen' shows the refusal, and its positive button opens the upgrade
        // dialog with the device ID; no document is added.
        assertFalse(Screen.texts(Screen.dialog(), "Versi gratis hanya untuk 10 dokumen").isEmpty());
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Screen.texts(Screen.dialog(), "ID perangkat").isEmpty());
        assertEquals(Util.FREE_DOC_LIMIT, db.countDocs());

        // Editing an existing document is still allowed at the limit.
        a.refresh();
        open(db.getDocs(null).get(0), 1);
        Screen.type(Screen.dialog(), "Nama klien", "Pak Budi");
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pak Budi", db.getDocs(null).get(0).clientName);
    }

    // ---------- aturan yang dipakai pekerjaan di atas ----------

    @Test
    public void totalTakesDiscountBeforeTaxAndRemainingNeverGoesNegative() {
        // 4 × 250 = 1000, minus the 100 discount gives 900, plus 11% tax gives 999; remaining is
        // the total minus paid, so 999 − 500 = 499, and it is clamped to 0 when 1200 overpays.
        Db.Doc d = new Db.Doc();
        Db.Item it = new Db.Item();
        it.qty = 4;
        it.price = 250;
        d.items.add(it);
        d.discount = 100;
        d.taxPercent = 11;
        assertEquals(999, d.total(), 1e-9);
        d.paid = 500;
        assertEquals(499, d.remaining(), 1e-9);
        d.paid = 1200;
        assertEquals(0, d.remaining(), 1e-9);
    }

    @Test
    public void onlyUnpaidInvoicesPastTheirDueDateAreOverdue() {
        Db.Doc d = new Db.Doc();
        // A new Doc counts as an unpaid invoice, so a due date one second in the past makes it
        // overdue; paid status, another type, a zero due date or a future due date each clear the
        // flag.
        d.dueDate = System.currentTimeMillis() - 1000;
        assertTrue(d.isOverdue());
        d.status = "LUNAS";
        assertFalse(d.isOverdue());
        d.status = "BELUM_DIBAYAR";
        d.type = Db.T_QUOTE;
        assertFalse(d.isOverdue());
        d.type = Db.T_INVOICE;
        d.dueDate = 0;
        assertFalse(d.isOverdue());
        d.dueDate = System.currentTimeMillis() + 60000;
        assertFalse(d.isOverdue());
    }

    @Test
    public void nextNumberHasATypePrefixTheMonthAndACountPerType() {
        Calendar c = Calendar.getInstance();
        // Numbers take the form prefix/year/two-digit month/four-digit count.
        String ym = String.format("/%d/%02d/", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        Db.Doc d = new Db.Doc();
        // Saving a default Doc without a number already counts as one invoice, so the next invoice
        // number is 0002 while the other types still start at 0001.
        db.saveDoc(d);
        assertEquals("INV" + ym + "0002", db.nextNumber(Db.T_INVOICE));
        assertEquals("PNW" + ym + "0001", db.nextNumber(Db.T_QUOTE));
        assertEquals("KWT" + ym + "0001", db.nextNumber(Db.T_RECEIPT));
        assertEquals("SPK" + ym + "0001", db.nextNumber(Db.T_CONTRACT));

        // After an earlier document is deleted, the next number still follows the highest one.
        Db.Doc second = new Db.Doc();
        second.number = db.nextNumber(Db.T_INVOICE);
        db.saveDoc(second);
        db.deleteDoc(d.id);
        // The second invoice holds 0002, and after d is deleted it is the highest, so 0003 follows
        // rather than a count-based 0002.
        assertEquals("INV" + ym + "0003", db.nextNumber(Db.T_INVOICE));
    }

    @Test
    public void terbilangSpellsRupiahInIndonesian() {
        // Zero gives only 'Nol' without the currency word; 1019 and 2000000005 show that empty
        // groups are skipped and that one thousand is spelled 'Seribu'.
        assertEquals("Nol", Util.terbilang(0));
        assertEquals("Sebelas Rupiah", Util.terbilang(11));
        assertEquals("Seratus Dua Puluh Ribu Rupiah", Util.terbilang(120000));
        assertEquals("Satu Juta Tujuh Ratus Lima Puluh Ribu Rupiah", Util.terbilang(1750000));
        assertEquals("Seribu Sembilan Belas Rupiah", Util.terbilang(1019));
        assertEquals("Dua Miliar Lima Rupiah", Util.terbilang(2000000005L));
    }

    @Test
    public void contractPagesGrowWithItsTextAndThePdfFollowsThem() throws Exception {
        Db.Doc d = new Db.Doc();
        d.type = Db.T_CONTRACT;
        d.number = "SPK/1";
        d.extra = "Pagar|Rp 1|1 hari|Lunas";
        Formats.Format style = Formats.byId("KONTRAK-02", null);
        // The same four-field contract is measured twice, and 400 repetitions of one word in the
        // scope push it onto more pages.
        int shortPages = ContractMaker.previewPageCount(a, d, style);
        d.extra = String.join(" ", java.util.Collections.nCopies(400, "pekerjaan")) + "|Rp 1|1 hari|Lunas";
        int longPages = ContractMaker.previewPageCount(a, d, style);
        assertTrue(longPages > shortPages);
        // The rendered bitmaps and the PDF must match the preview's page count; makePdfBytes takes
        // only the document, so the style reaches it through d.template.
        assertEquals(longPages, ContractMaker.renderBitmaps(a, d, style).size());
        d.template = style.id;
        assertEquals(longPages, pages(PdfMaker.makePdfBytes(a, d)));
    }
}
