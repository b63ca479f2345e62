/*
 * Builds a full-screen dialog that previews one format filled with sample content from sampleDoc.
 * Contract formats ("KONTRAK") are shown as a scrolling column of page bitmaps from ContractMaker,
 * with a caption under each page. Other formats are shown as one DocView that draws through
 * PdfMaker. Premium status changes only the action button's color and text: the click always
 * dismisses the dialog and runs onApply, so the caller handles locked formats. The dialog is kept
 * in a one-element array so that listeners created before it exists can dismiss it.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Pratinjau format berukuran penuh dengan contoh dokumen berisi.
 */
public class FormatPreviewDialog {

    /** Dokumen contoh yang representatif untuk tiap jenis. */
    static Db.Doc sampleDoc(String type) {
        // Any type other than INVOICE, PENAWARAN or KWITANSI, including null, falls into the last
        // branch and gets the contract fields.
        Db.Doc d = new Db.Doc();
        d.type = type;
        d.clientName = "CV Kalpataru";
        d.issueDate = System.currentTimeMillis();
        // The due date is 14 days after the issue date, at 86,400,000 ms per day, computed in long
        // arithmetic because of the L suffixes.
        d.dueDate = d.issueDate + 14L * 86400000L;
        d.status = "BELUM_DIBAYAR";
        if ("INVOICE".equals(type)) {
            d.number = "INV/2026/12/0001";
            d.items.add(item("Jasa las ketok", 1, 500000));
            d.items.add(item("Besi", 5, 65000));
            d.items.add(item("Ongkos kirim", 1, 50000));
        } else if ("PENAWARAN".equals(type)) {
            d.number = "PNW/2026/12/0001";
            d.items.add(item("Pembuatan pagar besi 10 meter", 1, 4500000));
            d.items.add(item("Cat anti karat", 2, 175000));
        } else if ("KWITANSI".equals(type)) {
            d.number = "KWT/2026/12/0001";
            d.status = "LUNAS";
            d.items.add(item("Pembayaran jasa las ketok dan material besi", 1, 875000));
        } else {
            d.number = "SPK/2026/12/0001";
            d.clientAddress = "Jl. Merdeka No. 88, Jakarta";
            d.clientPhone = "0812-3456-7890";
            // The four contract details are packed into one '|'-separated string instead of line
            // items, so this branch adds no items.
            d.extra = "Pembuatan dan pemasangan pagar besi sepanjang 10 meter"
                    + "|Rp 4.850.000 (empat juta delapan ratus lima puluh ribu rupiah)"
                    + "|14 hari kerja sejak tanda tangan"
                    + "|DP 50% di awal, pelunasan saat serah terima";
        }
        return d;
    }

    /**
     * qty is a double, so sample quantities can be fractional, although all the samples here are
     * whole numbers.
     */
    private static Db.Item item(String n, double qty, double price) {
        Db.Item it = new Db.Item();
        it.name = n; it.qty = qty; it.price = price;
        return it;
    }

    /** Tampilkan pratinjau format di dialog layar penuh. */
    public static void show(Activity a, Formats.Format fmt, Runnable onApply) {
        boolean premium = Util.isPremium(a);
        // Only a premium format seen by a non-premium user is locked. Free formats are never
        // locked.
        boolean locked = fmt.premium && !premium;
        int dp = MainActivity.dp(a);

        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(Color.rgb(226, 232, 240));
        wrap.setPadding(14 * dp, 12 * dp, 14 * dp, 12 * dp);

        TextView title = new TextView(a);
        title.setText(fmt.name + (fmt.premium ? "  👑 Premium" : "  • Gratis"));
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(MainActivity.NAVY);
        wrap.addView(title);

        TextView sub = new TextView(a);
        boolean isKontrak = "KONTRAK".equals(fmt.docType);
        // fmt.layout is used as an index into LAYOUT_NAMES, so it must be within that array's
        // bounds. For contracts, the page count is worked out from a separate sample document.
        sub.setText("Tata letak: " + Formats.LAYOUT_NAMES[fmt.layout]
            + "  •  Contoh " + Formats.typeLabel(fmt.docType).toLowerCase()
            + (isKontrak ? "  •  "
                + ContractMaker.previewPageCount(a, sampleDoc(fmt.docType), fmt)
                + " halaman, geser ke bawah" : "")
            + (locked ? "  •  🔒 Pratinjau saja" : ""));
        sub.setTextSize(12.5f);
        sub.setTextColor(MainActivity.MUTED);
        sub.setPadding(0, 2 * dp, 0, 10 * dp);
        wrap.addView(sub);

        ScrollView sv = new ScrollView(a);
        if (isKontrak) {
            // Tampilkan SELURUH halaman kontrak — bisa digulir ke bawah
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            // Every contract page is rendered to a bitmap in advance, and all of them stay
            // referenced by their ImageViews while the dialog is open.
            List<Bitmap> pages =
                ContractMaker.renderBitmaps(a, sampleDoc(fmt.docType), fmt);
            for (int i = 0; i < pages.size(); i++) {
                ImageView iv = new ImageView(a);
                iv.setImageBitmap(pages.get(i));
                iv.setAdjustViewBounds(true);
                iv.setBackgroundColor(Color.WHITE);
                iv.setElevation(6f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The top margin is added only from the second page on, so the space appears only
                // between pages.
                if (i > 0) lp.setMargins(0, 14 * dp, 0, 0);
                col.addView(iv, lp);
                TextView page = new TextView(a);
                page.setText("— Halaman " + (i + 1) + " dari " + pages.size() + " —");
                page.setGravity(Gravity.CENTER);
                page.setTextSize(11.5f);
                page.setTextColor(MainActivity.MUTED);
                page.setPadding(0, 4 * dp, 0, 0);
                col.addView(page);
            }
            sv.addView(col);
        } else {
            sv.addView(new DocView(a, fmt), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A height of 0 with weight 1 gives the scroll view whatever space is left after the
        // header texts and buttons, so the buttons stay on screen.
        wrap.addView(sv, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The lambdas cannot assign a local variable, so the dialog is stored here once it is
        // created. The null checks cover a click that happens before that.
        AlertDialog[] holder = new AlertDialog[1];

        Button apply = new Button(a);
        apply.setAllCaps(false);
        apply.setTextSize(15.5f);
        apply.setTextColor(Color.WHITE);
        GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            locked ? new int[]{Color.rgb(217, 119, 6), Color.rgb(245, 158, 11)}
                   : new int[]{Color.rgb(0, 150, 100), Color.rgb(0, 190, 130)});
        gb.setCornerRadius(14 * dp);
        apply.setBackground(gb);
        apply.setText(locked ? "👑 Khusus Premium — Upgrade Sekarang" : "✓ Pakai Format Ini");
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 54 * dp);
        alp.setMargins(0, 12 * dp, 0, 0);
        apply.setLayoutParams(alp);
        // The dialog is dismissed before onApply runs, and onApply runs even when the format is
        // locked.
        apply.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
            if (onApply != null) onApply.run();
        });
        wrap.addView(apply);

        Button back = new Button(a);
        back.setAllCaps(false);
        back.setText("← Kembali ke Daftar Format");
        back.setTextSize(14);
        back.setTextColor(MainActivity.NAVY);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> { if (holder[0] != null) holder[0].dismiss(); });
        wrap.addView(back);

        AlertDialog dlg = new AlertDialog.Builder(a).setView(wrap).create();
        holder[0] = dlg;
        dlg.show();
        // Stretches the dialog window to fill the screen after it is shown. getWindow can return
        // null, so it is checked first.
        if (dlg.getWindow() != null)
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** View dokumen berukuran penuh — MENGGAMBAR FORMAT ASLI via PdfMaker atau ContractMaker. */
    static class DocView extends View {
        /**
         * The sample document, built from fmt.docType when the view is created.
         */
        private final Formats.Format fmt;
        private final Db.Doc sample;

        DocView(Context c, Formats.Format fmt) {
            super(c); this.fmt = fmt; this.sample = sampleDoc(fmt.docType);
            setBackgroundColor(Color.WHITE);
            setElevation(6f);
        }

        /** Kontrak bisa beberapa halaman → view menjadi daftar halaman yang digulir. */
        private int pageCount() {
            // Called again on every measure and draw, so a contract's page count is recomputed
            // each time.
            return "KONTRAK".equals(sample.type)
                ? ContractMaker.previewPageCount(getContext(), sample, fmt) : 1;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            float pageW = 595f, pageH = 842f; // A4 point
            int w = MeasureSpec.getSize(wSpec);
            int pages = pageCount();
            // Each page keeps the A4 aspect ratio of the view width, and 18 pixels are added
            // between pages. For example, w=1080 with one page gives 1080 × 842 / 595 ≈ 1528.
            int h = (int) (w * pageH / pageW * pages + (pages - 1) * 18f);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas c) {
            float pageW = 595f, pageH = 842f; // ukuran A4 dalam point
            float gapPt = 18f;
            // One scale maps the 595-point page width onto the view width. The offset for each
            // page is the scaled page height plus an unscaled 18-pixel gap, which matches
            // onMeasure.
            float scale = getWidth() / pageW;
            int pages = pageCount();
            for (int i = 0; i < pages; i++) {
                // save and restore keep each page's translate and scale from building up onto the
                // next page.
                c.save();
                c.translate(0, i * (pageH * scale + gapPt));
                c.scale(scale, scale);
                Paint pp = new Paint();
                pp.setColor(Color.WHITE);
                // A white page is drawn in page units under the content, which covers the whole A4
                // area.
                c.drawRect(0, 0, pageW, pageH, pp);

                if ("KONTRAK".equals(sample.type))
                    ContractMaker.drawPreviewPage(c, getContext(), sample, fmt, i);
                else
                    PdfMaker.draw(c, getContext(), sample, fmt, true);
                c.restore();
            }
        }
    }
}
