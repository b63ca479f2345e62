/*
 * Checks the format catalogue reached from the document editor: applying a free format, the layout
 * of the apply button, and the premium lock. openFormat walks through the nested dialogs and hands
 * back the editor, because once the catalogue is open the latest dialog is no longer the editor,
 * yet saving still goes through the editor's positive button.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The format catalogue. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    private MainActivity a;
    private Db db;

    @Before
    public void setUp() {
        a = Screen.start();
        db = new Db(a);
    }

    /** Opens the editor of the newest document, then the catalogue, then the named format. */
    private AlertDialog openFormat(String name) {
        // getDocs(null).get(0) is the document just made, so the editor opens on it.
        Screen.tap(a.getWindow().getDecorView(), db.getDocs(null).get(0).number);
        Screen.item(1);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The button's label goes on with the current format name, so tap falls back to a contains
        // match.
        Screen.tap(Screen.dialog(), "🎨 Format: ");
        ((View) Screen.texts(Screen.dialog(), name).get(0).getParent()).performClick();
        Screen.idle();
        return editor;
    }

    @Test
    public void applyingAFreeFormatChangesTheDocumentAndTheTypesDefault() {
        Screen.newDoc(a, Db.T_QUOTE, "PT Sinar", "Pagar", "1", "100000");
        AlertDialog editor = openFormat("Penawaran Elegan");
        Screen.tap(Screen.dialog(), "✓ Pakai Format Ini");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Applying stores the format on the document and also as its type's default under fmt_
        // plus the type, which the next new quote picks up.
        assertEquals("PENAWARAN-03", db.getDocs(null).get(0).template);
        assertEquals("PENAWARAN-03", Util.prefs(a).getString("fmt_PENAWARAN", ""));

        Screen.newDoc(a, Db.T_QUOTE, "CV Abadi", "Cat", "2", "50000");
        assertEquals("PENAWARAN-03", db.getDocs(null).get(0).template);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theApplyButtonKeepsItsHeightOnALowDensityScreen() {
        Screen.newDoc(a, Db.T_QUOTE, "PT Sinar", "Pagar", "1", "100000");
        openFormat("Penawaran Elegan");
        // At ldpi the apply button must still be laid out with a nonzero height.
        assertTrue(Screen.texts(Screen.dialog(), "✓ Pakai Format Ini").get(0).getHeight() > 0);
    }

    @Test
    public void aLockedFormatIsNotAppliedAndPremiumIsOffered() {
        Screen.newDoc(a, Db.T_CONTRACT, "PT Sinar", "Pagar", "Rp 1", "1 hari", "Lunas");
        AlertDialog editor = openFormat("Kontrak Profesional");
        // The locked format's button opens the upgrade dialog instead; saving the editor
        // afterwards keeps KONTRAK-01 and writes no default for contracts.
        Screen.tap(Screen.dialog(), "👑 Khusus Premium — Upgrade Sekarang");
        assertFalse(Screen.texts(Screen.dialog(), "ID perangkat").isEmpty());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("KONTRAK-01", db.getDocs(null).get(0).template);
        assertFalse(Util.prefs(a).contains("fmt_KONTRAK"));
    }
}
