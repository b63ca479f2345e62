/*
 * Shows a full-screen modal preview of one document, with buttons to share it as a PDF or send it
 * to print. show builds a header with the type label, number, client, date and (except for
 * contracts) the total, then renders the document into page bitmaps and stacks them in a scroll
 * view. Contracts may render to several pages through ContractMaker; every other type is drawn by
 * PdfMaker onto a single A4-sized bitmap. The PDF and print buttons regenerate the document
 * through PdfMaker each time they are tapped, and report any failure in a toast instead of closing
 * the dialog.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * Pop-up "lihat dokumen": modal yang menampilkan dokumen selebar layar,
 * dengan tombol Kembali / Cetak / PDF & Kirim.
 */
public class DocPreviewDialog {

    public static void show(final Activity act, final Db.Doc d) {
        int dp = MainActivity.dp(act);
        Formats.Format style = Formats.byId(d.template, d.type);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(226, 232, 240));
        int pad = dp * 14;
        root.setPadding(pad, dp * 12, pad, dp * 12);

        // Header kecil (judul dokumen)
        TextView head = new TextView(act);
        head.setText(Formats.typeLabel(d.type) + " " + d.number);
        head.setTextSize(17);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextColor(MainActivity.NAVY);
        root.addView(head);
        TextView sub = new TextView(act);
        sub.setText(d.clientName + "  •  " + Util.date(d.issueDate)
                + (d.type.equals(Db.T_CONTRACT) ? "" : "  •  " + Util.rupiah(d.total())));
        sub.setTextSize(12.5f);
        sub.setTextColor(MainActivity.MUTED);
        sub.setPadding(0, dp * 2, 0, dp * 10);
        root.addView(sub);

        // Area dokumen: render bitmap per halaman, tampil vertikal
        // (kontrak bisa beberapa halaman; A4 = 595x842)
        ScrollView sc = new ScrollView(act);
        LinearLayout pages = new LinearLayout(act);
        pages.setOrientation(LinearLayout.VERTICAL);
        List<Bitmap> bitmaps;
        if (d.type.equals(Db.T_CONTRACT)) {
            bitmaps = ContractMaker.renderBitmaps(act, d, style);
        } else {
            // 595x842 is A4 in PDF points, so the preview bitmap and the PDF share one drawing
            // coordinate space.
            Bitmap b = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            cv.drawColor(Color.WHITE);
            PdfMaker.draw(cv, act, d, style, Util.isPremium(act));
            bitmaps = Collections.singletonList(b);
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            ImageView iv = new ImageView(act);
            iv.setImageBitmap(bitmaps.get(i));
            iv.setAdjustViewBounds(true);
            iv.setBackgroundColor(Color.WHITE);
            iv.setElevation(6);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Pages after the first are separated by the same gap as the outer padding.
            if (i > 0) ip.setMargins(0, pad, 0, 0);
            pages.addView(iv, ip);
            // Page labels appear only when there is more than one page.
            if (bitmaps.size() > 1) {
                TextView pn = new TextView(act);
                pn.setText("— Halaman " + (i + 1) + " dari " + bitmaps.size() + " —");
                pn.setGravity(Gravity.CENTER);
                pn.setTextSize(11.5f);
                pn.setTextColor(MainActivity.MUTED);
                pn.setPadding(0, dp * 4, 0, 0);
                pages.addView(pn);
            }
        }
        sc.addView(pages);
        // Zero height with weight 1 lets the scroll area take whatever height is left between the
        // header and the buttons.
        root.addView(sc, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The back button's listener is built before the dialog exists, so it reads the dialog
        // from this one-slot array, which is filled just before show().
        final AlertDialog[] holder = new AlertDialog[1];

        // Tombol aksi bawah
        LinearLayout btns = new LinearLayout(act);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp * 54);
        bp.setMargins(0, dp * 12, 0, 0);
        btns.setLayoutParams(bp);

        Button btnPdf = actionBtn(act, "📄 PDF & Kirim", Color.rgb(8, 76, 69), Color.rgb(13, 110, 100));
        btnPdf.setOnClickListener(v -> {
            try {
                // Builds and saves the PDF file, then hands it to the share flow with the type
                // label and number as the title.
                PdfMaker.sharePdf(act, PdfMaker.makeAndSave(act, d), Formats.typeLabel(d.type) + " " + d.number);
            } catch (Exception e) {
                Toast.makeText(act, "Gagal membuat PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        LinearLayout.LayoutParams w1 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        btns.addView(btnPdf, w1);

        Button btnPrint = actionBtn(act, "🖨️ Cetak", Color.rgb(0, 130, 120), Color.rgb(0, 165, 150));
        LinearLayout.LayoutParams w2 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        w2.setMarginStart(dp * 10);
        btnPrint.setLayoutParams(w2);
        btnPrint.setOnClickListener(v -> {
            try {
                // Print uses in-memory PDF bytes and does not save a file.
                Printer.print(act, Formats.typeLabel(d.type) + " " + d.number, PdfMaker.makePdfBytes(act, d));
            } catch (Exception e) {
                Toast.makeText(act, "Gagal menyiapkan cetakan: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        btns.addView(btnPrint);
        root.addView(btns);

        Button back = new Button(act);
        back.setAllCaps(false);
        back.setText("← Kembali");
        back.setTextSize(14);
        back.setTextColor(MainActivity.NAVY);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
        });
        root.addView(back);

        holder[0] = new AlertDialog.Builder(act).setView(root).create();
        holder[0].show();
        // The window is sized after show(), so the full-screen layout applies to the window that
        // is actually displayed.
        if (holder[0].getWindow() != null)
            holder[0].getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds a white-text button on a left-to-right gradient from c1 to c2 with corners rounded to
     * 14 dp; the caller sets its layout params.
     */
    private static Button actionBtn(Activity a, String text, int c1, int c2) {
        int dp = MainActivity.dp(a);
        Button b = new Button(a);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextSize(15);
        b.setTextColor(Color.WHITE);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{c1, c2});
        g.setCornerRadius(dp * 14);
        b.setBackground(g);
        return b;
    }
}
