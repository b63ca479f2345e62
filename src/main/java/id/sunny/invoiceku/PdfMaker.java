/*
 * Renders invoices, price quotations, receipts and contracts onto PdfDocument pages with Android's
 * Canvas API, then returns the bytes or writes them to shared storage. Both entry points resolve a
 * style with Formats.byId from the document's template and type. Contracts get their pages from
 * ContractMaker.addPages, and every other type gets one fixed-size page drawn by draw. draw picks
 * a header by the style's layout number, then hands the running baseline y to drawReceipt,
 * drawQuoteLetter, drawItems or drawContract, and each returns the next free baseline. One Paint
 * is shared by all helpers, so each step sets its own colour, size, bold and style before drawing.
 */
package id.sunny.invoiceku;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Renderer dokumen PDF berdasarkan Formats.Format. */
public class PdfMaker {
    /**
     * Text colours shared by every helper; DARK is for values and headings, GRAY for labels and
     * secondary lines.
     */
    private static final int DARK = Color.rgb(33, 37, 41);
    private static final int GRAY = Color.rgb(108, 117, 125);
    /**
     * Page width and height in PDF points, used for every non-contract page and by draw and
     * drawCenter for the right edge, centring and footer position.
     */
    private static final int W = 595, H = 842;

    public static byte[] makePdfBytes(Context ctx, Db.Doc d) throws Exception {
        // Wraps the single document in a one-element list so the same page loop and buffering are
        // used.
        return makePdfBytes(ctx, Collections.singletonList(d));
    }

    /** Gabung beberapa dokumen dalam satu PDF (halaman berurutan). */
    public static byte[] makePdfBytes(Context ctx, List<Db.Doc> docs) throws Exception {
        // One PdfDocument collects the pages of every document, so pages appear in list order,
        // each document's pages following the previous one's.
        PdfDocument doc = new PdfDocument();
        for (Db.Doc d : docs) {
            // The style is resolved per document, so documents with different templates can share
            // one output file.
            Formats.Format s = Formats.byId(d.template, d.type);
            // d.type must be non-null because equals is called on it; only the exact string
            // "KONTRAK" takes the multi-page contract path.
            if (d.type.equals("KONTRAK")) {
                // Kontrak: halaman ditambahkan oleh ContractMaker
                ContractMaker.addPages(doc, ctx, d, s, Util.isPremium(ctx));
            } else {
                // Dokumen lain: tetap satu halaman
                PdfDocument.Page page = doc.startPage(
                        new PdfDocument.PageInfo.Builder(W, H, 1).create());
                // The premium flag is read per page and only decides whether the free-version
                // footer is drawn.
                draw(page.getCanvas(), ctx, d, s, Util.isPremium(ctx));
                // A page must be finished before the next startPage and before writeTo, otherwise
                // PdfDocument rejects the call.
                doc.finishPage(page);
            }
        }
        // The whole PDF is buffered in memory and returned as one byte array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            doc.writeTo(bos);
        } finally {
            // Closing after writeTo releases the document, also when writing fails; the bytes
            // already live in bos.
            doc.close();
        }
        return bos.toByteArray();
    }

    /**
     * Builds the same pages as makePdfBytes for one document but writes them to storage, returning
     * a Uri that can be passed to sharePdf.
     */
    public static Uri makeAndSave(Context ctx, Db.Doc d) throws Exception {
        PdfDocument doc = new PdfDocument();
        Formats.Format s = Formats.byId(d.template, d.type);
        if (d.type.equals("KONTRAK")) {
            // Kontrak: halaman ditambahkan oleh ContractMaker
            ContractMaker.addPages(doc, ctx, d, s, Util.isPremium(ctx));
        } else {
            // Dokumen lain: tetap satu halaman
            PdfDocument.Page page = doc.startPage(
                    new PdfDocument.PageInfo.Builder(W, H, 1).create());
            draw(page.getCanvas(), ctx, d, s, Util.isPremium(ctx));
            doc.finishPage(page);
        }
        // Slashes in the document number are replaced because '/' would be read as a path
        // separator; for example "INV/07/001" is saved as "INV-07-001.pdf".
        try {
            return saveToDownloads(ctx, doc, d.number.replace("/", "-") + ".pdf");
        } finally {
            // The document is closed after saveToDownloads, also when saving fails.
            doc.close();
        }
    }

    /** Gambar isi dokumen ke canvas (satu halaman). */
    public static void draw(Canvas c, Context ctx, Db.Doc d, Formats.Format s, boolean pro) {
        // All business details (name, address, contact, bank, signer) are read from these
        // preferences on every call rather than passed in.
        SharedPreferences p = Util.prefs(ctx);
        int primary = s.primary;
        int layout = s.layout;
        // Layout 2 draws a stripe across x 0 to 20, so content starts at 72 instead of 48 to clear
        // it; the right edge stays at 48 from the page edge for every layout.
        int margin = layout == 2 ? 72 : 48; // layout berpita kiri: geser konten
        int right = W - 48;
        Paint pt = new Paint(); pt.setAntiAlias(true);
        String biz = p.getString("biz_name", "Usaha Saya");
        // Any type other than INVOICE, PENAWARAN or KONTRAK gets the receipt title.
        String title = d.type.equals("INVOICE") ? "INVOICE"
                : d.type.equals("PENAWARAN") ? "PENAWARAN HARGA"
                : d.type.equals("KONTRAK") ? "SURAT PERJANJIAN KERJA" : "KWITANSI";

        // Each header branch must set y to the baseline where the body starts; everything below
        // draws relative to it.
        float y;
        // ── HEADER / KOP (bervariasi per layout) ──
        if (layout == 0 || layout == 6) {
            // Banner: solid/gelap + pita aksen
            pt.setColor(layout == 6 ? Color.rgb(24, 26, 32) : primary);
            // Banner fills the top 132 units, then a 6-unit accent strip in the secondary colour
            // runs from 132 to 138.
            c.drawRect(0, 0, W, 132, pt);
            pt.setColor(s.secondary);
            c.drawRect(0, 132, W, 138, pt);
            pt.setColor(Color.WHITE); pt.setTextSize(21); pt.setFakeBoldText(true);
            c.drawText(biz, margin, 62, pt); pt.setFakeBoldText(false);
            pt.setTextSize(10.5f); pt.setColor(Color.rgb(222, 236, 250));
            String a1 = p.getString("biz_address", "");
            // y2 only advances when an address is drawn, so the contact line moves up into the
            // address slot when there is no address.
            int y2 = 82;
            if (!a1.isEmpty()) { c.drawText(a1, margin, y2, pt); y2 += 14; }
            // Phone and email are joined with two spaces and trimmed, so a single missing value
            // leaves no stray gap and both missing skip the line entirely.
            String a2 = (p.getString("biz_phone", "") + "  " + p.getString("biz_email", "")).trim();
            if (!a2.isEmpty()) c.drawText(a2, margin, y2, pt);
            pt.setColor(Color.WHITE); pt.setTextSize(23); pt.setFakeBoldText(true);
            drawRight(c, pt, title, right, 62);
            pt.setFakeBoldText(false); pt.setTextSize(11); pt.setColor(Color.rgb(222, 236, 250));
            drawRight(c, pt, "No: " + d.number, right, 84);
            drawRight(c, pt, "Tanggal: " + Util.date(d.issueDate), right, 100);
            // The due or valid-until line appears only when hasDue is true, so receipts and
            // contracts show two meta lines.
            if (hasDue(d)) drawRight(c, pt, dueLabel(d), right, 116);
            // Starts the body 30 units below the accent strip.
            y = 168;
        } else if (layout == 5) {
            // Klasik: nama biz di tengah, judul besar berlapis aksen, nomor di bawah
            pt.setColor(primary); pt.setTextSize(24); pt.setFakeBoldText(true);
            // drawCenter centres on the full page width W, not between margin and right, so the
            // layout margin does not shift it.
            drawCenter(c, pt, biz, 64);
            pt.setFakeBoldText(false); pt.setTextSize(10.5f); pt.setColor(GRAY);
            String a1 = (p.getString("biz_address", "") + "  " + p.getString("biz_phone", "")).trim();
            if (!a1.isEmpty()) drawCenter(c, pt, a1, 82);
            pt.setColor(DARK); pt.setTextSize(20); pt.setFakeBoldText(true);
            drawCenter(c, pt, title, 118);
            pt.setFakeBoldText(false); pt.setTextSize(11); pt.setColor(GRAY);
            // Number, date and optional due label share one centred line separated by bullets.
            drawCenter(c, pt, "No: " + d.number + "   •   " + Util.date(d.issueDate)
                    + (hasDue(d) ? "   •   " + dueLabel(d) : ""), 136);
            pt.setColor(primary);
            // Two filled strips, 2.5 and 1.5 units thick with a gap, form the double rule under
            // the classic header.
            c.drawRect(margin, 148, right, 150.5f, pt);
            c.drawRect(margin, 154, right, 155.5f, pt);
            y = 182;
        } else if (layout == 4) {
            // Kartu: panel rounded tipis, judul kanan
            pt.setColor(Formats.tint(primary, 0.88f));
            // Tinted rounded panel from y 40 to 138; the text inside is inset 20 units from each
            // side to sit within its 16-unit corners.
            c.drawRoundRect(margin, 40, right, 138, 16, 16, pt);
            pt.setColor(primary); pt.setTextSize(21); pt.setFakeBoldText(true);
            c.drawText(biz, margin + 20, 74, pt); pt.setFakeBoldText(false);
            pt.setTextSize(10.5f); pt.setColor(GRAY);
            String a1 = p.getString("biz_address", "");
            if (!a1.isEmpty()) c.drawText(a1, margin + 20, 94, pt);
            String a2 = (p.getString("biz_phone", "") + "  " + p.getString("biz_email", "")).trim();
            if (!a2.isEmpty()) c.drawText(a2, margin + 20, 110, pt);
            pt.setColor(DARK); pt.setTextSize(21); pt.setFakeBoldText(true);
            drawRight(c, pt, title, right - 20, 74);
            pt.setFakeBoldText(false); pt.setTextSize(11); pt.setColor(GRAY);
            drawRight(c, pt, "No: " + d.number, right - 20, 94);
            drawRight(c, pt, Util.date(d.issueDate), right - 20, 110);
            if (hasDue(d)) drawRight(c, pt, dueLabel(d), right - 20, 126);
            y = 166;
        } else {
            // Layout lain: sidebar (2), minimal (3), bingkai (7)
            if (layout == 2) {
                // The sidebar stripes run the full page height H and are drawn before any text so
                // text paints over them.
                pt.setColor(primary); c.drawRect(0, 0, 16, H, pt);
                pt.setColor(s.secondary); c.drawRect(16, 0, 20, H, pt);
            }
            if (layout == 7) { // bingkai berlapis di seluruh halaman
                // Two outline frames inset 26 and 32 units from each page edge.
                pt.setColor(primary); pt.setStyle(Paint.Style.STROKE);
                pt.setStrokeWidth(2.5f); c.drawRect(26, 26, W - 26, H - 26, pt);
                pt.setStrokeWidth(1f); c.drawRect(32, 32, W - 32, H - 32, pt);
                // The style is set back to FILL because the Paint is shared and later text and
                // rectangles must be filled.
                pt.setStyle(Paint.Style.FILL);
            }
            // Blok kiri
            pt.setColor(layout == 3 ? GRAY : primary);
            // Minimal layout 3 draws the business name small, grey and not bold; other layouts use
            // the primary colour at 21 and bold.
            pt.setTextSize(layout == 3 ? 13 : 21); pt.setFakeBoldText(layout != 3);
            c.drawText(biz, margin, 64, pt); pt.setFakeBoldText(false);
            pt.setTextSize(10.5f); pt.setColor(GRAY);
            // ly tracks the baseline below the last left-block line so the divider can clear it.
            int ly = 82;
            String a1 = p.getString("biz_address", "");
            if (!a1.isEmpty()) { c.drawText(a1, margin, ly, pt); ly += 14; }
            String a2 = (p.getString("biz_phone", "") + "  " + p.getString("biz_email", "")).trim();
            if (!a2.isEmpty()) { c.drawText(a2, margin, ly, pt); ly += 14; }
            // Blok kanan
            pt.setColor(DARK); pt.setTextSize(23); pt.setFakeBoldText(true);
            drawRight(c, pt, title, right, 64);
            pt.setFakeBoldText(false); pt.setTextSize(11); pt.setColor(GRAY);
            drawRight(c, pt, "No: " + d.number, right, 84);
            drawRight(c, pt, "Tanggal: " + Util.date(d.issueDate), right, 100);
            if (hasDue(d)) {
                // Only this header branch colours the due line red when the document is overdue,
                // then restores grey for later text.
                pt.setColor(d.isOverdue() ? Color.rgb(192, 57, 43) : GRAY);
                drawRight(c, pt, dueLabel(d), right, 116);
                pt.setColor(GRAY);
            }
            // The divider goes 10 below whichever block is lower, the right block ending at 116;
            // with address and contact both set ly is 110, so the rule is at max(110,124)+10 = 134
            // and the body starts at 160.
            y = Math.max(ly, 124) + 10;
            // The rule is 1 unit thick for the minimal layout and 2.5 for the others.
            pt.setColor(primary); c.drawRect(margin, y, right, y + (layout == 3 ? 1 : 2.5f), pt);
            y += 26;
        }

        // Receipts use their own boxed layout and skip the addressee, totals table, payment box,
        // signature block and stamp, so the footer has to be drawn here before the early return.
        if (d.type.equals("KWITANSI")) {
            drawReceipt(c, pt, d, y, p, s, margin, right);
            if (!pro) {
                pt.setColor(Color.argb(90, 120, 120, 120)); pt.setTextSize(9);
                // The footer sits 28 units above the page bottom, centred, in translucent grey.
                drawCenter(c, pt, "Dibuat dengan Invoice Flow (versi gratis)", H - 28);
            }
            return;
        }

        // Quotations are laid out as a formal letter that already contains its own addressee and
        // signature, so only notes and the footer are added after it.
        if (d.type.equals("PENAWARAN")) {
            // ── PENAWARAN: format SURAT formal ──
            float ly = drawQuoteLetter(c, pt, d, y, p, s, margin, right);
            if (!d.notes.isEmpty()) {
                pt.setTextSize(10.5f); pt.setColor(GRAY);
                // Notes are prefixed with "Catatan:" and wrapped at 88 characters, 14 units per
                // line, starting at the baseline the letter returned.
                for (String line : wrap("Catatan: " + d.notes, 88)) { c.drawText(line, margin, ly, pt); ly += 14; }
            }
            if (!pro) {
                pt.setColor(Color.argb(90, 120, 120, 120)); pt.setTextSize(9);
                drawCenter(c, pt, "Dibuat dengan Invoice Flow (versi gratis)", H - 28);
            }
            return;
        }

        // Kotak "Kepada" (layout kartu: kotak bertint)
        if (layout == 4) {
            // In the card layout a tinted box spans y-16 to y+34 so both the label baseline and
            // the client name 17 below it fall inside; the text is inset 14 to match.
            pt.setColor(Formats.tint(primary, 0.93f));
            c.drawRoundRect(margin, y - 16, margin + 250, y + 34, 12, 12, pt);
        }
        pt.setColor(GRAY); pt.setTextSize(10.5f);
        c.drawText(d.type.equals("KWITANSI") ? "Diterima dari:" : "Kepada Yth:", margin + (layout == 4 ? 14 : 0), y, pt);
        y += 17; pt.setColor(DARK); pt.setTextSize(13.5f); pt.setFakeBoldText(true);
        // An empty client name is printed as "-".
        c.drawText(d.clientName.isEmpty() ? "-" : d.clientName, margin + (layout == 4 ? 14 : 0), y, pt);
        pt.setFakeBoldText(false);
        y += 28;

        // Contracts get the clause text and both-party signatures; every other type reaching here
        // gets the item table with totals; both return the next baseline.
        y = d.type.equals("KONTRAK") ? drawContract(c, pt, d, y, p, margin, right)
                                     : drawItems(c, pt, d, y, s, margin, right);
        y += 10;

        pt.setTextSize(10.5f); pt.setColor(GRAY);
        String bank = p.getString("biz_bank", "");
        // The bank line is printed only for invoices that have a saved bank entry.
        if (!bank.isEmpty() && d.type.equals("INVOICE")) {
            c.drawText("Pembayaran via transfer: " + bank, margin, y, pt); y += 15;
        }
        if (!d.notes.isEmpty()) {
            for (String line : wrap(d.notes, 88)) { c.drawText(line, margin, y, pt); y += 14; }
        }
        if (d.type.equals("INVOICE")) {
            y += 14;
            pt.setColor(Formats.tint(primary, 0.92f));
            // The payment box is 64 units tall; when no bank entry is saved it falls back to a
            // sentence with the business name.
            c.drawRoundRect(margin, y, right, y + 64, 12, 12, pt);
            pt.setColor(primary); pt.setTextSize(11.5f); pt.setFakeBoldText(true);
            c.drawText("💳 Info Pembayaran", margin + 16, y + 24, pt); pt.setFakeBoldText(false);
            pt.setColor(DARK); pt.setTextSize(11);
            String bank2 = p.getString("biz_bank", "");
            if (bank2.isEmpty()) bank2 = "Transfer ke rekening " + biz;
            c.drawText(bank2, margin + 16, y + 44, pt);
            // The pay-before line is hidden once the status is LUNAS and turns red when the
            // invoice is overdue.
            if (!d.status.equals("LUNAS")) {
                pt.setColor(d.isOverdue() ? Color.rgb(192, 57, 43) : GRAY);
                drawRight(c, pt, "Mohon dibayar sebelum " + Util.date(d.dueDate), right - 16, y + 44);
            }
            y += 64;
        }

        // Blok tanda tangan; kontrak sudah punya tanda tangan Pihak Pertama/Kedua di drawContract, jadi dilewati.
        float sigY = Math.max(y + 30, 692);
        pt.setColor(DARK); pt.setTextSize(11);
        if (!d.type.equals("KONTRAK")) {
            String signerName = p.getString("signer_name", "");
            String signerPosition = p.getString("signer_position", "");
            // The signature block always uses the fixed column at x 377.
            c.drawText("Hormat kami,", 377, sigY, pt);
            pt.setFakeBoldText(true);
            c.drawText(biz, 377, sigY + 16, pt);
            // Leaves 68 units blank for a handwritten signature between the business name and the
            // signer's name.
            float ny = sigY + 16 + 68; // ruang tanda tangan
            // When no signer name is saved the position line moves up into its slot.
            if (!signerName.isEmpty()) { c.drawText(signerName, 377, ny, pt); ny += 16; }
            pt.setFakeBoldText(false);
            if (!signerPosition.isEmpty()) c.drawText(signerPosition, 377, ny, pt);
        }

        if (d.type.equals("INVOICE")) {
            // Paid invoices get a green "LUNAS" stamp; unpaid ones get a red "JATUH TEMPO" when
            // overdue, otherwise "BELUM DIBAYAR".
            String stamp = d.status.equals("LUNAS") ? "LUNAS" : (d.isOverdue() ? "JATUH TEMPO" : "BELUM DIBAYAR");
            int col = d.status.equals("LUNAS") ? Color.rgb(22, 163, 74)
                    : Color.rgb(220, 38, 38);
            pt.setColor(col); pt.setTextSize(16); pt.setFakeBoldText(true);
            pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(2);
            // The outline width is measured after setting size 16 and bold, then padded by 12 on
            // each side so the box fits the text.
            float tw = pt.measureText(stamp) + 24;
            // The stamp shares the signature row at the left margin, from 8 units above sigY to 24
            // below it.
            c.drawRoundRect(margin, sigY - 8, margin + tw, sigY + 24, 8, 8, pt);
            pt.setStyle(Paint.Style.FILL);
            c.drawText(stamp, margin + 12, sigY + 14, pt);
            pt.setFakeBoldText(false);
        }

        // Non-premium output gets the same centred footer as the receipt and quotation paths.
        if (!pro) {
            pt.setColor(Color.argb(90, 120, 120, 120)); pt.setTextSize(9);
            drawCenter(c, pt, "Dibuat dengan Invoice Flow (versi gratis)", H - 28);
        }
    }

    // ── KWITANSI: kotak dengan materai ──
    private static float drawReceipt(Canvas c, Paint pt, Db.Doc d, float y,
                                     SharedPreferences p, Formats.Format s, int margin, int right) {
        String biz = p.getString("biz_name", "Usaha Saya");
        // The receipt box has a fixed height of 330 starting at the header baseline.
        float boxTop = y, boxH = 330f;
        pt.setColor(s.primary);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(2.2f);
        c.drawRoundRect(margin, boxTop, right, boxTop + boxH, 14, 14, pt);
        pt.setStyle(Paint.Style.FILL);

        // px is the label column and vx the value column, 150 units to its right.
        int px = margin + 24, vx = px + 150;
        float ry = boxTop + 38;

        // Telah terima dari
        pt.setTextSize(11.5f); pt.setColor(GRAY);
        c.drawText("Telah terima dari", px, ry, pt);
        pt.setColor(DARK); pt.setTextSize(14); pt.setFakeBoldText(true);
        c.drawText(d.clientName.isEmpty() ? "-" : d.clientName, vx, ry, pt);
        pt.setFakeBoldText(false); ry += 34;

        // Uang sejumlah (dalam kotak bertint)
        pt.setTextSize(11.5f); pt.setColor(GRAY);
        c.drawText("Uang sejumlah", px, ry, pt);
        pt.setColor(Formats.tint(s.primary, 0.90f));
        // The amount-in-words sits on a tinted rounded box running from 20 above to 16 below the
        // label baseline.
        c.drawRoundRect(vx, ry - 20, right - 24, ry + 16, 8, 8, pt);
        pt.setColor(DARK); pt.setTextSize(12.5f); pt.setFakeBoldText(true);
        float ty = ry - 2;
        // The total is rounded to a whole number before conversion to words, and the words wrap at
        // 44 characters, 16 units per line.
        for (String line : wrap(Util.terbilang(Math.round(d.total())), 44)) {
            c.drawText(line, vx + 12, ty, pt);
            ty += 16;
        }
        pt.setFakeBoldText(false); ry += 58;

        // Untuk pembayaran
        pt.setTextSize(11.5f); pt.setColor(GRAY);
        c.drawText("Untuk pembayaran", px, ry, pt);
        pt.setColor(DARK); pt.setTextSize(12.5f);
        // Item names are joined with commas; items with quantity above 1 add "(qty x price)", so
        // two units at 150000 become "name (2 x " followed by Util.rupiah(150000) and ")".
        StringBuilder what = new StringBuilder();
        for (Db.Item it : d.items) {
            if (what.length() > 0) what.append(", ");
            what.append(it.name);
            if (it.qty > 1) what.append(" (").append(trimNum(it.qty)).append(" x ").append(Util.rupiah(it.price)).append(")");
        }
        float payY = ry;
        // The description wraps at 46 characters with 17 units per line, and ry ends below the
        // last line.
        for (String line : wrap(what.toString(), 46)) { c.drawText(line, vx, ry, pt); ry += 17; }

        // JUMLAH (kiri bawah) + MATERAI (kanan bawah)
        float jy = Math.max(payY + 40, ry + 16);
        pt.setColor(s.primary);
        c.drawRoundRect(px, jy, px + 230, jy + 46, 10, 10, pt);
        pt.setColor(Color.WHITE); pt.setTextSize(11);
        c.drawText("JUMLAH", px + 16, jy + 19, pt);
        pt.setTextSize(17); pt.setFakeBoldText(true);
        c.drawText(Util.rupiah(d.total()), px + 16, jy + 39, pt);
        pt.setFakeBoldText(false);

        // Kotak materai Rp10.000
        int sx = right - 190;
        pt.setColor(GRAY); pt.setTextSize(11);
        c.drawText(Util.date(d.issueDate), sx, jy - 6, pt);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(1.2f);
        pt.setColor(Color.rgb(170, 178, 190));
        c.drawRect(sx, jy + 8, sx + 64, jy + 72, pt);
        pt.setStyle(Paint.Style.FILL);
        pt.setTextSize(8.5f); c.drawText("Materai", sx + 12, jy + 36, pt);
        c.drawText("Rp10.000", sx + 10, jy + 49, pt);

        // Nama penerima (bawah)
        pt.setColor(DARK); pt.setTextSize(12.5f); pt.setFakeBoldText(true);
        String signer = p.getString("signer_name", "");
        // The recipient line shows the saved signer, or the business name when none is saved, to
        // the right of the 64-unit stamp box.
        c.drawText(signer.isEmpty() ? biz : signer, sx + 76, jy + 72, pt);
        pt.setFakeBoldText(false);
        String pos = p.getString("signer_position", "");
        if (!pos.isEmpty()) { pt.setTextSize(10.5f); pt.setColor(GRAY); c.drawText(pos, sx + 76, jy + 88, pt); }

        // Returns the baseline 26 units below the fixed box, whatever height the contents reached.
        return boxTop + boxH + 26;
    }

    // ── PENAWARAN: format surat formal ──
    private static float drawQuoteLetter(Canvas c, Paint pt, Db.Doc d, float y,
                                         SharedPreferences p, Formats.Format s, int margin, int right) {
        String biz = p.getString("biz_name", "Usaha Saya");
        int lx = margin;
        pt.setTextSize(11.5f); pt.setColor(DARK);
        // Baris "Nomor/Lampiran/Perihal" — rata kolom
        c.drawText("Nomor     : " + d.number, lx, y, pt); y += 16;
        c.drawText("Lampiran  : -", lx, y, pt); y += 16;
        pt.setFakeBoldText(true);
        c.drawText("Perihal    : Penawaran Harga", lx, y, pt);
        pt.setFakeBoldText(false); y += 26;

        c.drawText("Kepada Yth.", lx, y, pt); y += 16;
        pt.setFakeBoldText(true);
        // An empty client name prints as "-", as in the other layouts.
        c.drawText(d.clientName.isEmpty() ? "-" : d.clientName, lx, y, pt);
        pt.setFakeBoldText(false); y += 16;
        c.drawText("di tempat", lx, y, pt); y += 28;

        c.drawText("Dengan hormat,", lx, y, pt); y += 20;
        String intro = "Bersama surat ini, kami dari " + biz + " bermaksud menawarkan produk/jasa "
                + "kepada Bapak/Ibu. Adapun rincian penawaran harga dari kami adalah sebagai berikut:";
        // Body paragraphs wrap at 92 characters and advance 16 units per line.
        for (String line : wrap(intro, 92)) { c.drawText(line, lx, y, pt); y += 16; }
        y += 12;

        // The same item table used by invoices is drawn inside the letter, followed by 6 units of
        // space.
        y = drawItems(c, pt, d, y, s, margin, right) + 6;

        // The closing paragraph states validity up to the document's due date.
        String penutup = "Penawaran harga ini berlaku sampai dengan " + Util.date(d.dueDate)
                + ". Harga yang tercantum merupakan harga penawaran terbaik dari kami. "
                + "Apabila Bapak/Ibu berkenan, kami siap melanjutkan ke tahap pemesanan dan "
                + "menyesuaikan jadwal pengerjaan/pengiriman sesuai kebutuhan Bapak/Ibu.";
        pt.setTextSize(11.5f); pt.setColor(DARK);
        for (String line : wrap(penutup, 92)) { c.drawText(line, lx, y, pt); y += 16; }
        y += 8;
        String penutup2 = "Demikian surat penawaran ini kami sampaikan. Besar harapan kami untuk dapat "
                + "menjalin kerja sama dengan Bapak/Ibu. Atas perhatian dan kepercayaannya, kami "
                + "mengucapkan terima kasih.";
        for (String line : wrap(penutup2, 92)) { c.drawText(line, lx, y, pt); y += 16; }
        y += 26;

        // Hormat kami: ruang tanda tangan sebelum nama
        String signName = p.getString("signer_name", "");
        String signPos = p.getString("signer_position", "");
        c.drawText("Hormat kami,", lx, y, pt); y += 16;
        pt.setFakeBoldText(true); c.drawText(biz, lx, y, pt); pt.setFakeBoldText(false);
        // Leaves 68 units for a handwritten signature before the signer's name and position, each
        // of which is printed only when saved.
        y += 68;
        if (!signName.isEmpty()) {
            pt.setFakeBoldText(true); c.drawText(signName, lx, y, pt); pt.setFakeBoldText(false);
            y += 16;
        }
        if (!signPos.isEmpty()) { c.drawText(signPos, lx, y, pt); y += 16; }
        // Returns 8 units below the last signature line so draw can place notes there.
        return y + 8;
    }

    private static boolean hasDue(Db.Doc d) {
        // Only invoices and quotations with a positive dueDate show a due or valid-until line; 0
        // means no date.
        return d.dueDate > 0 && (d.type.equals("INVOICE") || d.type.equals("PENAWARAN"));
    }

    private static String dueLabel(Db.Doc d) {
        // Invoices say "Jatuh tempo", and every other type says "Berlaku s.d.".
        String label = d.type.equals("INVOICE") ? "Jatuh tempo: " : "Berlaku s.d.: ";
        return label + Util.date(d.dueDate);
    }

    private static float drawItems(Canvas c, Paint pt, Db.Doc d, float y,
                                   Formats.Format s, int margin, int right) {
        int layout = s.layout;
        // Qty, Harga and Jumlah are right-aligned at right-190, right-95 and right-8, while
        // descriptions start 8 units inside the margin.
        int xDesc = margin + 8;
        // Layouts 0 and 4 shade alternate rows, layouts 5 and 7 draw a thin rule under each row,
        // and the other layouts use neither.
        boolean zebra = (layout == 0 || layout == 4);
        boolean lines = (layout == 5 || layout == 7);
        // Header tabel — warna per gaya
        pt.setColor(Formats.tint(s.primary, 0.82f));
        // The header band runs from 14 above to 7 below the header baseline so the bold labels sit
        // inside it.
        c.drawRect(margin, y - 14, right, y + 7, pt);
        pt.setColor(DARK); pt.setTextSize(11); pt.setFakeBoldText(true);
        c.drawText("Deskripsi", xDesc, y, pt);
        drawRight(c, pt, "Qty", right - 190, y);
        drawRight(c, pt, "Harga", right - 95, y);
        drawRight(c, pt, "Jumlah", right - 8, y);
        pt.setFakeBoldText(false);
        y += 25;
        int row = 0;
        for (Db.Item it : d.items) {
            List<String> nameLines = wrap(it.name, 42);
            // Each row is 16 units per wrapped name line plus 6; a name wrapping to two lines
            // gives 38.
            int rowH = 16 * nameLines.size() + 6;
            // Only odd rows (second, fourth, and so on) are shaded, and the colour is reset to
            // DARK afterwards for the text.
            if (zebra && row % 2 == 1) {
                pt.setColor(Formats.tint(s.primary, 0.94f));
                c.drawRect(margin, y - 13, right, y - 13 + rowH, pt);
                pt.setColor(DARK);
            }
            for (int i = 0; i < nameLines.size(); i++) {
                c.drawText(nameLines.get(i), xDesc, y, pt);
                // Quantity, price and line total are drawn only beside the first line of a wrapped
                // name.
                if (i == 0) {
                    drawRight(c, pt, trimNum(it.qty), right - 190, y);
                    drawRight(c, pt, Util.rupiah(it.price), right - 95, y);
                    drawRight(c, pt, Util.rupiah(it.total()), right - 8, y);
                }
                y += 16;
            }
            if (lines) {
                pt.setColor(Color.rgb(222, 226, 230));
                // The 1-unit row rule sits 8 units above the next baseline, just below the last
                // line drawn.
                c.drawRect(margin, y - 8, right, y - 7, pt);
                pt.setColor(DARK);
            }
            y += 6;
            row++;
        }
        y += 6;
        pt.setColor(Color.rgb(222, 226, 230));
        c.drawRect(margin, y, right, y + 1.2f, pt);
        // Totals start 22 units below the divider; each totalRow advances 19.
        y = totalRow(c, pt, "Subtotal", d.subtotal(), y + 22, false, right);
        // The discount is passed negated so it prints as a deduction.
        if (d.discount > 0) y = totalRow(c, pt, "Diskon", -d.discount, y, false, right);
        if (d.taxPercent > 0) {
            // Tax applies to the subtotal after discount; for example subtotal 1,000,000, discount
            // 100,000 and 11% give 99,000.
            double tax = (d.subtotal() - d.discount) * d.taxPercent / 100.0;
            y = totalRow(c, pt, "Pajak (" + trimNum(d.taxPercent) + "%)", tax, y, false, right);
        }
        // Layouts 0, 4 and 6 show the grand total on a filled rounded bar 240 units wide; the
        // others use a bold totalRow.
        boolean banner = (layout == 0 || layout == 4 || layout == 6);
        if (banner) {
            pt.setColor(s.primary);
            c.drawRoundRect(right - 240, y - 16, right, y + 12, 8, 8, pt);
            pt.setColor(Color.WHITE); pt.setTextSize(13.5f); pt.setFakeBoldText(true);
            c.drawText("TOTAL", right - 226, y + 2, pt);
            drawRight(c, pt, Util.rupiah(d.total()), right - 12, y + 2);
            pt.setFakeBoldText(false); pt.setColor(DARK);
            y += 30;
        } else {
            y = totalRow(c, pt, "TOTAL", d.total(), y, true, right);
        }
        // The paid and remaining rows appear only for invoices with a positive paid amount.
        if (d.type.equals("INVOICE") && d.paid > 0) {
            y = totalRow(c, pt, "Sudah dibayar", d.paid, y, false, right);
            y = totalRow(c, pt, "Sisa tagihan", d.remaining(), y, true, right);
        }
        y += 8;
        pt.setTextSize(11); pt.setColor(GRAY);
        // The amount in words uses the rounded total, and the lines start 8 units left of the
        // description column.
        String terbilang = Util.terbilang(Math.round(d.total()));
        c.drawText("Terbilang:", xDesc - 8, y, pt);
        pt.setColor(DARK); pt.setFakeBoldText(true);
        // y advances before each line so the first wrapped line sits 16 below the "Terbilang:"
        // label.
        for (String line : wrap(terbilang, 72)) { y += 16; c.drawText(line, xDesc - 8, y, pt); }
        pt.setFakeBoldText(false);
        return y + 12;
    }

    /**
     * Labels are right-aligned to the Harga column and values to the Jumlah column; bold rows use
     * size 13. The text size is left changed for the caller, and the next baseline is returned 19
     * units down.
     */
    private static float totalRow(Canvas c, Paint pt, String label, double val, float y, boolean bold, int right) {
        pt.setTextSize(bold ? 13 : 11.5f);
        pt.setFakeBoldText(bold);
        pt.setColor(DARK);
        drawRight(c, pt, label, right - 95, y);
        drawRight(c, pt, Util.rupiah(val), right - 8, y);
        pt.setFakeBoldText(false);
        return y + 19;
    }

    private static float drawContract(Canvas c, Paint pt, Db.Doc d, float y, SharedPreferences p, int margin, int right) {
        // extra = metadata kontrak: scope|value|duration|terms
        String ex = d.extra == null ? "" : d.extra;
        // The -1 limit keeps trailing empty fields, so "a||" gives three segments; segments beyond
        // the array length default to empty strings.
        String[] seg = ex.split("\\|", -1);
        String scope = seg.length > 0 ? seg[0] : "";
        String value = seg.length > 1 ? seg[1] : "";
        String dur = seg.length > 2 ? seg[2] : "";
        String terms = seg.length > 3 ? seg[3] : "";
        String biz = p.getString("biz_name", "Usaha Saya");

        // Ten fixed paragraphs, each wrapped at 92 characters with 16 units per line and 8 units
        // between paragraphs.
        String[] clauses = new String[10];
        clauses[0] = "Pada hari ini, " + Util.date(d.issueDate)
                + ", kami yang bertanda tangan di bawah ini:";
        // The client name is inserted as stored, with no "-" fallback here.
        clauses[1] = "PIHAK PERTAMA: " + d.clientName + " (selanjutnya disebut \"Klien\").";
        clauses[2] = "PIHAK KEDUA: " + biz + " (selanjutnya disebut \"Penyedia Jasa\").";
        clauses[3] = "Kedua pihak sepakat mengadakan perjanjian kerja dengan ketentuan sebagai berikut:";
        clauses[4] = "1. RUANG LINGKUP PEKERJAAN: " + scope;
        clauses[5] = "2. NILAI KONTRAK: " + value;
        clauses[6] = "3. JANGKA WAKTU: " + dur;
        clauses[7] = "4. TERMIN PEMBAYARAN: " + terms;
        clauses[8] = "5. Kedua pihak wajib melaksanakan perjanjian ini dengan itikad baik. "
                + "Apabila terjadi perselisihan, akan diselesaikan secara musyawarah.";
        clauses[9] = "Demikian surat perjanjian ini dibuat dan ditandatangani oleh kedua pihak.";

        pt.setTextSize(11.5f); pt.setColor(DARK);
        for (String clause : clauses) {
            for (String line : wrap(clause, 92)) { c.drawText(line, margin, y, pt); y += 16; }
            y += 8;
        }

        // Tanda tangan kedua pihak
        y += 16;
        c.drawText("Pihak Pertama,", margin, y, pt);
        // The second party's column starts 170 units left of the right edge.
        c.drawText("Pihak Kedua,", right - 170, y, pt);
        pt.setFakeBoldText(true);
        // The names sit 64 units below the labels, leaving room for signatures.
        c.drawText(d.clientName, margin, y + 64, pt);
        c.drawText(biz, right - 170, y + 64, pt);
        pt.setFakeBoldText(false);
        // Returns 20 units below the name line.
        return y + 84;
    }

    private static void drawRight(Canvas c, Paint pt, String text, float right, float y) {
        // Right-aligns by measuring with the current Paint, so size and bold must be set before
        // calling.
        c.drawText(text, right - pt.measureText(text), y, pt);
    }

    private static void drawCenter(Canvas c, Paint pt, String text, float y) {
        // Centres across the full page width W using the current Paint's text width.
        c.drawText(text, (W - pt.measureText(text)) / 2f, y, pt);
    }

    /**
     * Whole values print without a decimal part, so 2.0 gives "2" while 2.5 stays "2.5".
     */
    static String trimNum(double v) {
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /**
     * Greedy word wrap by character count, not measured width: paragraphs split on newlines, and a
     * word longer than max gets its own line unbroken.
     */
    static List<String> wrap(String text, int max) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n")) {
            String[] words = para.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                // The +1 counts the joining space; for "aa bb cc" with max 5, "aa bb" fits (2+2+1
                // = 5), then "cc" needs 8 and starts a new line. The length check stops an empty
                // line being emitted before a long first word.
                if (line.length() + w.length() + 1 > max && line.length() > 0) {
                    out.add(line.toString()); line = new StringBuilder();
                }
                if (line.length() > 0) line.append(" ");
                line.append(w);
            }
            // The last line of every paragraph is always added, so an empty paragraph yields one
            // empty string.
            out.add(line.toString());
        }
        return out;
    }

    private static Uri saveToDownloads(Context ctx, PdfDocument doc, String filename) throws Exception {
        // API level 29 and above inserts into MediaStore Downloads under an "Invoice Flow"
        // subfolder, while older versions write to the app's external files directory.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Invoice Flow");
            Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null insert result is turned into an exception so callers never receive a null
            // Uri.
            if (uri == null) throw new Exception("Gagal membuat file di Unduhan");
            // try-with-resources closes the stream even when writeTo throws.
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                doc.writeTo(os);
            }
            return uri;
        } else {
            File dir = PdfProvider.folder(ctx);
            // The subfolder is created on first save.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, filename);
            // FileOutputStream truncates any existing file of the same name, so saving a document
            // again replaces its file.
            try (OutputStream os = new FileOutputStream(file)) { doc.writeTo(os); }
            // A file Uri can't be shared from Android 7 on, so this branch returns PdfProvider's
            // content Uri for the file, while the API 29 branch returns a MediaStore one.
            return PdfProvider.uriFor(file);
        }
    }

    public static void sharePdf(Context ctx, Uri uri, String title) {
        // Sends the PDF through the system chooser, with the title as the email subject and inside
        // the chooser heading.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/pdf");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        // The read grant lets the chosen app open a content Uri that it could not otherwise
        // access.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(i, "Kirim " + title));
    }
}
