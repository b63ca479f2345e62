/*
 * Lays out a work-agreement letter as A4 pages and draws it to a PDF, to full-size bitmaps, or to
 * a single preview canvas. buildBlocks turns the document, the saved business settings and the
 * client record into an ordered list of text blocks. paginate then splits those blocks across
 * pages by estimating their heights, and reserves room for the closing two-column signature area.
 * Every public entry point repaginates from scratch and then calls drawPage for each page.
 * drawPage repeats the same line-height and wrapping arithmetic, so paginate's estimates and the
 * drawn output stay in step.
 */
package id.sunny.invoiceku;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Surat perjanjian kerja (pekerjaan/proyek).
 */
public class ContractMaker {

    /**
     * 595 by 842 is A4 in PostScript points; every drawing coordinate below is in these units,
     * whether the target is a PDF page or a scaled bitmap.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int DARK = Color.rgb(33, 37, 41);
    private static final int GRAY = Color.rgb(108, 117, 125);

    /**
     * Returns the y where body text starts on a page, and must match what header() returns for the
     * same page and layout. For layouts other than 0 and 6, header() returns 76 + 14 + 34 = 124
     * when an address line is drawn, or 76 + 34 = 110 without one. Layouts 0 and 6 always give
     * 132, and every page after the first gives 78.
     */
    private static float headerHeight(Context ctx, Formats.Format s, int page) {
        if (page > 1) return 78;
        if (s.layout == 0 || s.layout == 6) return 132;
        SharedPreferences p = Util.prefs(ctx);
        // The separators are trimmed away, so this is empty only when all three settings are
        // empty.
        boolean hasAddr = !(p.getString("biz_address", "") + "  " + p.getString("biz_phone", "") + "  " + p.getString("biz_email", "")).trim().isEmpty();
        return hasAddr ? 124 : 110;
    }

    /**
     * One unit of contract text; its kind selects font size, wrapping width and alignment in both
     * paginate and drawPage.
     */
    private static class Block {
        final String text; final int kind; // 0 body, 1 heading, 2 title, 3 meta center, 4 info row (label\tvalue)
        Block(String t, int k) { text = t; kind = k; }
    }

    /**
     * The blocks assigned to one page, plus whether that page also carries the signature area.
     */
    private static class PageBlocks {
        final List<Block> blocks = new ArrayList<>();
        boolean signature;
    }

    /**
     * Walks the blocks in order and keeps a running y that starts at the page's header height. A
     * block opens a new page when its estimated height would push y past PAGE_HEIGHT - 84 = 758. A
     * block is never split, so a single block taller than a page still lands on one page and runs
     * past the limit.
     */
    private static List<PageBlocks> paginate(Context ctx, Db.Doc doc, Formats.Format s) {
        List<Block> blocks = buildBlocks(ctx, doc);
        List<PageBlocks> pages = new ArrayList<>();
        PageBlocks cur = null;
        float y = 0;
        for (int bi = 0; bi < blocks.size(); bi++) {
            Block b = blocks.get(bi);
            // These sizes, line heights and wrap widths must stay identical to those in drawPage,
            // or the estimated heights will not match what is drawn.
            float size = b.kind == 2 ? 17f : b.kind == 1 ? 12.5f : 11.5f;
            float lineH = size + 5.5f;
            List<String> lines = b.kind == 4 ? Collections.singletonList(b.text)
                    : PdfMaker.wrap(b.text, b.kind == 1 || b.kind == 2 ? 70 : 88);
            // Example: a three-line body block is 3 * (11.5 + 5.5) + 8 = 59; a one-line heading is
            // 18 + 16 = 34 before the keep-with-next allowance.
            float block = lines.size() * lineH + (b.kind == 1 ? 16 : 8);
            // keep a heading with the block that follows it
            if ((b.kind == 1 || b.kind == 2) && bi + 1 < blocks.size()) block += 17 * 3;
            if (cur == null || y + block > PAGE_HEIGHT - 84) {
                cur = new PageBlocks();
                pages.add(cur);
                // pages.size() is read after the add, so it is the new page's 1-based number,
                // which is the numbering headerHeight expects.
                y = headerHeight(ctx, s, pages.size());
            }
            cur.blocks.add(b);
            // This advance mirrors drawPage exactly: 8 before a heading, and after it 4 for a
            // heading or 8 for anything else.
            if (b.kind == 1) y += 8;
            y += lines.size() * lineH + (b.kind == 1 ? 4 : 8);
        }
        // The signature area needs about 150 points below the last block. If that does not fit, or
        // there were no blocks at all, it gets a page of its own with an empty block list.
        if (cur == null || y + 150 > PAGE_HEIGHT - 84) { cur = new PageBlocks(); pages.add(cur); }
        cur.signature = true;
        return pages;
    }

    /**
     * Runs the full pagination, including settings reads and any client lookup, just to count
     * pages.
     */
    public static int previewPageCount(Context ctx, Db.Doc doc, Formats.Format style) {
        return paginate(ctx, doc, style).size();
    }

    public static void drawPreviewPage(Canvas canvas, Context ctx, Db.Doc doc, Formats.Format style, int page) {
        List<PageBlocks> pages = paginate(ctx, doc, style);
        // The page index here is 0-based; an out-of-range index draws nothing and gives no error.
        if (page < 0 || page >= pages.size()) return;
        // Previews pass paid = true, so the free-version footer line never appears on them.
        drawPage(canvas, ctx, doc, style, pages.get(page), page + 1, true);
    }

    public static List<Bitmap> renderBitmaps(Context ctx, Db.Doc doc, Formats.Format style) {
        List<PageBlocks> pages = paginate(ctx, doc, style);
        List<Bitmap> out = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            // Each bitmap is twice the page size in each direction (1190 by 1684) and the canvas
            // is scaled by 2. The drawing code keeps its point coordinates but renders at double
            // resolution.
            Bitmap bmp = Bitmap.createBitmap(PAGE_WIDTH * 2, PAGE_HEIGHT * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // A new ARGB bitmap starts transparent, so it is filled white before any text is
            // drawn.
            canvas.drawColor(Color.WHITE);
            canvas.scale(2f, 2f);
            drawPage(canvas, ctx, doc, style, pages.get(p), p + 1, true);
            out.add(bmp);
        }
        return out;
    }

    /**
     * The caller owns pdf and must close or write it; this only appends one PDF page per paginated
     * page. Each page is finished before the next startPage, as PdfDocument requires.
     */
    public static void addPages(PdfDocument pdf, Context ctx, Db.Doc doc, Formats.Format s, boolean paid) {
        List<PageBlocks> pages = paginate(ctx, doc, s);
        for (int p = 0; p < pages.size(); p++) {
            PdfDocument.Page pg = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, p + 1).create());
            drawPage(pg.getCanvas(), ctx, doc, s, pages.get(p), p + 1, paid);
            pdf.finishPage(pg);
        }
    }

    /**
     * Draws the header, then the page's blocks from the y that header() returns, then the
     * signature area if this page has it, and finally the footer. page is 1-based and decides the
     * header style and the footer number.
     */
    private static void drawPage(Canvas canvas, Context ctx, Db.Doc doc, Formats.Format s,
                                 PageBlocks pb, int page, boolean paid) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int left = 56, right = 539;
        float y = header(canvas, p, ctx, doc, s, page, left, right);

        for (Block b : pb.blocks) {
            float size = b.kind == 2 ? 17f : b.kind == 1 ? 12.5f : 11.5f;
            float lineH = size + 5.5f;
            List<String> lines = b.kind == 4 ? Collections.singletonList(b.text)
                    : PdfMaker.wrap(b.text, b.kind == 1 || b.kind == 2 ? 70 : 88);
            p.setTextSize(size);
            p.setColor(Color.BLACK);
            // Headings and the title use synthetic bold. It is switched off after every block so
            // the flag never leaks into the next block or the signature area.
            p.setFakeBoldText(b.kind == 1 || b.kind == 2);
            if (b.kind == 1) y += 8;
            for (String ln : lines) {
                // The title and the number line are always centred; headings are centred only in
                // layout 5 and otherwise start at the left margin.
                if (b.kind == 2 || b.kind == 3 || (b.kind == 1 && s.layout == 5)) {
                    canvas.drawText(ln, (PAGE_WIDTH - p.measureText(ln)) / 2f, y, p);
                } else if (b.kind == 4) {
                    // Info rows split on the first tab only, into a label at left + 18 and a value
                    // in a fixed column at left + 150. A row with no tab prints just the label,
                    // without the colon.
                    String[] kv = ln.split("\t", 2);
                    canvas.drawText(kv[0], left + 18, y, p);
                    if (kv.length > 1) canvas.drawText(": " + kv[1], left + 150, y, p);
                } else {
                    canvas.drawText(ln, left, y, p);
                }
                y += lineH;
            }
            p.setFakeBoldText(false);
            y += b.kind == 1 ? 4 : 8;
        }

        // tanda tangan 2 kolom
        if (pb.signature) {
            SharedPreferences bp = Util.prefs(ctx);
            String biz = bp.getString("biz_name", "Usaha Saya");
            p.setTextSize(11.5f);
            p.setColor(DARK);
            // Together with the offsets used below (up to y + 100), this stays inside the 150
            // points that paginate reserves.
            y += 14;
            canvas.drawText("PIHAK PERTAMA,", left, y, p);
            canvas.drawText("PIHAK KEDUA,", left + 303, y, p);
            p.setTextSize(10f);
            p.setColor(GRAY);
            canvas.drawText("(materai Rp10.000)", left, y + 16, p);
            p.setTextSize(11.5f);
            p.setColor(DARK);
            p.setFakeBoldText(true);
            canvas.drawText(doc.clientName, left, y + 84, p);
            canvas.drawText(biz, left + 303, y + 84, p);
            p.setFakeBoldText(false);
            p.setTextSize(10f);
            p.setColor(GRAY);
            canvas.drawText("(tanda tangan & nama terang)", left, y + 100, p);
            canvas.drawText("(tanda tangan & nama terang)", left + 303, y + 100, p);
        }

        footer(canvas, p, doc, page, paid);
    }

    /**
     * Draws the page header and returns the y where body text begins. headerHeight must return the
     * same values, because pagination uses it to estimate page space before anything is drawn.
     */
    private static float header(Canvas canvas, Paint p, Context ctx, Db.Doc doc, Formats.Format s, int page, int left, int right) {
        SharedPreferences bp = Util.prefs(ctx);
        String biz = bp.getString("biz_name", "Usaha Saya");
        if (page == 1) {
            // Layouts 0 and 6 draw a black band 96 points tall across the full width, with white
            // and light-grey text on it. The return value is fixed at 132 whether or not the info
            // line is present.
            if (s.layout == 0 || s.layout == 6) {
                p.setColor(Color.BLACK);
                canvas.drawRect(0, 0, PAGE_WIDTH, 96, p);
                p.setColor(Color.WHITE);
                p.setTextSize(19);
                p.setFakeBoldText(true);
                canvas.drawText(biz, left, 52, p);
                p.setFakeBoldText(false);
                p.setTextSize(10.5f);
                p.setColor(Color.rgb(220, 220, 220));
                String info = (bp.getString("biz_address", "") + "  " + bp.getString("biz_phone", "")).trim();
                if (!info.isEmpty()) canvas.drawText(info, left, 70, p);
                return 132;
            } else {
                p.setColor(Color.BLACK);
                p.setTextSize(19);
                p.setFakeBoldText(true);
                canvas.drawText(biz, left, 58, p);
                p.setFakeBoldText(false);
                p.setTextSize(10.5f);
                p.setColor(GRAY);
                float y = 76;
                // This variant adds the email to the info line. Its presence moves the double rule
                // down by 14, which is why headerHeight checks the same three settings.
                String info = (bp.getString("biz_address", "") + "  " + bp.getString("biz_phone", "") + "  " + bp.getString("biz_email", "")).trim();
                if (!info.isEmpty()) { canvas.drawText(info, left, y, p); y += 14; }
                p.setColor(Color.BLACK);
                canvas.drawRect(left, y + 4, right, y + 6.5f, p);
                canvas.drawRect(left, y + 9, right, y + 10, p);
                // The thick rule spans y + 4 to y + 6.5 and the thin one y + 9 to y + 10; the text
                // starts 25 below the offset of the thin rule.
                return y + 9 + 25;
            }
        } else {
            p.setTextSize(9.5f);
            p.setColor(GRAY);
            String head = "Surat Perjanjian Kerja — " + doc.number;
            canvas.drawText(head, left, 44, p);
            // The business name is right-aligned by subtracting its measured width from the right
            // margin.
            canvas.drawText(biz, right - p.measureText(biz), 44, p);
            p.setColor(Color.rgb(160, 160, 160));
            canvas.drawRect(left, 52, right, 53.2f, p);
            return 78;
        }
    }

    private static void footer(Canvas canvas, Paint p, Db.Doc doc, int page, boolean paid) {
        p.setTextSize(9);
        p.setColor(GRAY);
        String n = "Halaman " + page;
        canvas.drawText(n, (PAGE_WIDTH - p.measureText(n)) / 2f, PAGE_HEIGHT - 36, p);
        if (!paid) {
            String w = "Dibuat dengan Invoice Flow (versi gratis)";
            canvas.drawText(w, (PAGE_WIDTH - p.measureText(w)) / 2f, PAGE_HEIGHT - 22, p);
        }
    }

    /**
     * Builds every block of the contract in reading order. The structured terms are read from
     * doc.extra, which holds pipe-separated fields in the order scope, amount, duration, payment.
     * Missing or empty fields become "-".
     */
    private static List<Block> buildBlocks(Context ctx, Db.Doc doc) {
        SharedPreferences bp = Util.prefs(ctx);
        String biz = bp.getString("biz_name", "Usaha Saya");
        String bizAddr = bp.getString("biz_address", "-");
        String bizPhone = bp.getString("biz_phone", "-");
        String extra = doc.extra == null ? "" : doc.extra;
        // The -1 limit keeps trailing empty fields. For example, "Desain logo||2 minggu" yields
        // scope "Desain logo", amount "-", duration "2 minggu" and payment "-".
        String[] t = extra.split("\\|", -1);
        String scope = t.length > 0 && !t[0].isEmpty() ? t[0] : "-";
        String amount = t.length > 1 && !t[1].isEmpty() ? t[1] : "-";
        String duration = t.length > 2 && !t[2].isEmpty() ? t[2] : "-";
        String payment = t.length > 3 && !t[3].isEmpty() ? t[3] : "-";

        // Standard legal form — PASAL 1..9
        List<Block> b = new ArrayList<>();
        b.add(new Block("SURAT PERJANJIAN KERJA", 2));
        b.add(new Block("Nomor: " + doc.number, 3));

        b.add(new Block("Pada hari ini, " + Util.date(doc.issueDate) + ", kami yang bertanda tangan di bawah ini:", 0));

        // Lengkapi alamat/kontak klien dari Data Klien bila belum ada di dokumen ini
        String cAddr = doc.clientAddress == null ? "" : doc.clientAddress;
        String cPhone = doc.clientPhone == null ? "" : doc.clientPhone;
        // The client list is searched only when the address or phone is blank and the document has
        // a positive clientId. Only blank values are filled; values already on the document are
        // kept.
        if ((cAddr.isEmpty() || cPhone.isEmpty()) && doc.clientId > 0) {
            try {
                for (Db.Client c : new Db(ctx).getClients()) {
                    if (c.id == doc.clientId) {
                        if (cAddr.isEmpty() && c.address != null) cAddr = c.address;
                        if (cPhone.isEmpty() && c.phone != null) cPhone = c.phone;
                        break;
                    }
                }
            } catch (Exception ignored) { }
        }

        b.add(new Block("PIHAK PERTAMA:", 1));
        // The client is PIHAK PERTAMA here and in the signature block; the business from settings
        // is PIHAK KEDUA.
        b.add(new Block("Nama\t" + doc.clientName, 4));
        b.add(new Block("Alamat\t" + (cAddr.isEmpty() ? "........................................" : cAddr), 4));
        b.add(new Block("No. Telepon\t" + (cPhone.isEmpty() ? "........................................" : cPhone), 4));
        b.add(new Block("Dalam hal ini bertindak untuk dan atas nama dirinya sendiri/perusahaan, selanjutnya disebut \"PIHAK PERTAMA\" atau \"Klien\".", 0));

        b.add(new Block("PIHAK KEDUA:", 1));
        b.add(new Block("Nama\t" + biz, 4));
        String signer = bp.getString("signer_name", "");
        String signerPos = bp.getString("signer_position", "");
        // The representative row appears only when a signer name is set; the position is added in
        // parentheses only if that is also set.
        if (!signer.isEmpty()) b.add(new Block("Diwakili oleh\t" + signer + (signerPos.isEmpty() ? "" : " (" + signerPos + ")"), 4));
        // bizAddr and bizPhone default to "-" when the setting is absent, but a stored empty
        // string still needs this check.
        b.add(new Block("Alamat\t" + (bizAddr.isEmpty() ? "-" : bizAddr), 4));
        b.add(new Block("No. Telepon\t" + (bizPhone.isEmpty() ? "-" : bizPhone), 4));
        b.add(new Block("Dalam hal ini bertindak sebagai penyedia jasa, selanjutnya disebut \"PIHAK KEDUA\" atau \"Penyedia Jasa\".", 0));

        b.add(new Block("Para pihak terlebih dahulu menerangkan bahwa PIHAK PERTAMA bermaksud memberikan pekerjaan dan PIHAK KEDUA bersedia melaksanakan pekerjaan tersebut dengan sebaik-baiknya. Berdasarkan hal tersebut, kedua belah pihak dengan ini sepakat dan setuju untuk mengadakan perjanjian kerja dengan ketentuan dan syarat-syarat sebagai berikut:", 0));

        b.add(new Block("PASAL 1 — RUANG LINGKUP PEKERJAAN", 1));
        b.add(new Block("PIHAK PERTAMA memberikan pekerjaan kepada PIHAK KEDUA, dan PIHAK KEDUA menerima pekerjaan tersebut, berupa: " + scope + ". PIHAK KEDUA wajib melaksanakan pekerjaan sesuai rincian, spesifikasi, dan standar kualitas yang telah disepakati kedua belah pihak.", 0));

        b.add(new Block("PASAL 2 — NILAI KONTRAK DAN PEMBAYARAN", 1));
        b.add(new Block("Nilai kontrak pekerjaan ini adalah sebesar " + amount + ". Pembayaran dilakukan dengan ketentuan: " + payment + ". Pembayaran dianggap sah apabila telah diterima oleh PIHAK KEDUA, baik secara tunai maupun transfer ke rekening PIHAK KEDUA, dan dibuktikan dengan kwitansi atau bukti transfer.", 0));

        b.add(new Block("PASAL 3 — JANGKA WAKTU", 1));
        b.add(new Block("Jangka waktu pelaksanaan pekerjaan adalah " + duration + ", terhitung sejak perjanjian ini ditandatangani dan/atau uang muka diterima oleh PIHAK KEDUA. Perpanjangan jangka waktu hanya dapat dilakukan atas persetujuan tertulis kedua belah pihak.", 0));

        b.add(new Block("PASAL 4 — HAK DAN KEWAJIBAN", 1));
        b.add(new Block("(1) PIHAK PERTAMA berhak menerima hasil pekerjaan sesuai kesepakatan dan wajib melakukan pembayaran tepat waktu. (2) PIHAK KEDUA berhak menerima pembayaran sesuai Pasal 2 dan wajib menyelesaikan pekerjaan dengan sebaik-baiknya, tepat waktu, serta memberikan laporan perkembangan pekerjaan apabila diminta oleh PIHAK PERTAMA. (3) Kedua belah pihak wajib menjaga kerahasiaan informasi yang diperoleh selama pelaksanaan perjanjian ini.", 0));

        b.add(new Block("PASAL 5 — DASAR HUKUM", 1));
        b.add(new Block("Perjanjian ini dibuat berdasarkan kesepakatan para pihak sebagaimana diatur dalam Pasal 1320 dan Pasal 1338 Kitab Undang-Undang Hukum Perdata (KUHPerdata), serta peraturan perundang-undangan Republik Indonesia yang berlaku. Perjanjian yang dibuat secara sah berlaku sebagai undang-undang bagi para pihak yang membuatnya.", 0));

        b.add(new Block("PASAL 6 — WANPRESTASI DAN SANKSI", 1));
        b.add(new Block("(1) Apabila PIHAK KEDUA terlambat menyelesaikan pekerjaan melewati batas waktu sebagaimana Pasal 3 tanpa alasan yang dapat diterima, PIHAK KEDUA dikenakan denda keterlambatan sebesar 0,1% (nol koma satu persen) dari nilai kontrak untuk setiap hari keterlambatan, maksimal 5% (lima persen) dari nilai kontrak. (2) Apabila PIHAK PERTAMA terlambat melakukan pembayaran melewati batas waktu yang disepakati, PIHAK KEDUA berhak menunda pelaksanaan pekerjaan sampai pembayaran diterima, dan jangka waktu penyelesaian diperpanjang sejumlah hari keterlambatan pembayaran. (3) Apabila salah satu pihak membatalkan perjanjian secara sepihak tanpa alasan yang sah, pihak yang membatalkan wajib mengganti kerugian nyata yang telah dikeluarkan pihak lainnya.", 0));

        b.add(new Block("PASAL 7 — KEADAAN KAHAR (FORCE MAJEURE)", 1));
        b.add(new Block("Apabila terjadi keadaan kahar di luar kendali para pihak, seperti bencana alam, kebakaran, wabah, atau kebijakan pemerintah, pihak yang terdampak wajib memberitahukan secara tertulis paling lambat 7 (tujuh) hari sejak kejadian. Keterlambatan akibat keadaan kahar tidak dianggap sebagai wanprestasi.", 0));

        b.add(new Block("PASAL 8 — PENYELESAIAN PERSELISIHAN", 1));
        b.add(new Block("Apabila timbul perselisihan dalam pelaksanaan perjanjian ini, kedua belah pihak sepakat menyelesaikannya terlebih dahulu secara musyawarah untuk mufakat. Apabila tidak tercapai kesepakatan, perselisihan akan diselesaikan melalui pengadilan negeri yang berwenang sesuai ketentuan hukum yang berlaku.", 0));

        b.add(new Block("PASAL 9 — KETENTUAN LAIN DAN PENUTUP", 1));
        b.add(new Block("(1) Hal-hal yang belum diatur dalam perjanjian ini akan diatur kemudian atas kesepakatan tertulis kedua belah pihak dan merupakan bagian yang tidak terpisahkan dari perjanjian ini. (2) Perjanjian ini dibuat dalam rangkap 2 (dua) bermaterai cukup, masing-masing mempunyai kekuatan hukum yang sama. (3) Perjanjian ini mulai berlaku sejak ditandatangani oleh kedua belah pihak.", 0));

        b.add(new Block("Demikian surat perjanjian kerja ini dibuat dan ditandatangani oleh kedua belah pihak dalam keadaan sadar, tanpa paksaan dari pihak mana pun.", 0));
        return b;
    }

    interface Sink {
        Canvas newPage(int n);
        void finishPage();
    }
}
