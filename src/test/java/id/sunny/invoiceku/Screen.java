/*
 * Helpers that drive the app under Robolectric as a user would: they find views by text or hint in
 * a window's view tree, click them, answer dialogs, and run the main looper after each action so
 * posted work completes. The dialog helpers act on the most recently shown dialog, so a caller
 * that opens a second dialog must keep its own reference to the first. newDoc chains these steps
 * into the full creation of a document.
 */
package id.sunny.invoiceku;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens and dialogs as a user's taps would. */
final class Screen {

    static MainActivity start() {
        // setup takes the activity through create, start and resume, and the idle then flushes
        // whatever it posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background thread that ends on the main thread (SerialOnline, Sync). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 400 × 25 ms, about 10 seconds, idling each round so results posted
        // back to the main thread are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static List<View> all(View root) {
        // Collects views depth-first, each parent before its children, with the root included.
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i)));
        }
        return out;
    }

    /** The views whose text contains s. */
    static List<TextView> texts(View root, String s) {
        List<TextView> out = new ArrayList<>();
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) out.add((TextView) v);
        return out;
    }

    /** Taps the view whose text is text, or else the first whose text contains it. */
    static void tap(View root, String text) {
        List<TextView> hits = texts(root, text);
        View hit = hits.isEmpty() ? null : hits.get(0);
        // An exact match wins over a contains match, and among several exact matches the last one
        // in tree order is tapped.
        for (TextView v : hits) if (v.getText().toString().equals(text)) hit = v;
        assertNotNull("no " + text, hit);
        hit.performClick();
        idle();
    }

    static List<EditText> fields(View root, String hint) {
        List<EditText> out = new ArrayList<>();
        for (View v : all(root))
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) out.add((EditText) v);
        return out;
    }

    static void type(View root, String hint, String value) {
        // Types into the first matching field; with no match the get throws.
        fields(root, hint).get(0).setText(value);
    }

    static void item(int which) {
        // Picks a list item of the latest AlertDialog by its position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Makes a document through "+ Dokumen" and the editor: items as name, qty, price triples, or
     * for a contract the four contract fields.
     */
    static void newDoc(MainActivity a, String type, String client, String... values) {
        tap(a.getWindow().getDecorView(), "+ Dokumen");
        // A type's position in MainActivity.TYPES is its position in the type menu.
        item(java.util.Arrays.asList(MainActivity.TYPES).indexOf(type));
        View ed = dialog();
        type(ed, "Nama klien", client);
        if (Db.T_CONTRACT.equals(type)) {
            String[] hints = {"Ruang lingkup pekerjaan", "Nilai kontrak", "Jangka waktu", "Termin pembayaran"};
            // The contract fields take values[0] to values[3] in order.
            for (int i = 0; i < 4; i++) type(ed, hints[i], values[i]);
        } else {
            // Each item row takes three values; from the second row on, a new row is added first,
            // so fields(...).get(i) finds row i.
            for (int i = 0; i < values.length / 3; i++) {
                if (i > 0) tap(ed, "+ Tambah Item");
                fields(ed, "Nama barang/jasa").get(i).setText(values[i * 3]);
                fields(ed, "Qty").get(i).setText(values[i * 3 + 1]);
                fields(ed, "Harga").get(i).setText(values[i * 3 + 2]);
            }
        }
        // Saving through the positive button stores the document.
        button(AlertDialog.BUTTON_POSITIVE);
    }
}
