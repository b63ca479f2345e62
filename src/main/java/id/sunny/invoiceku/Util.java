/*
 * Shared helpers: Indonesian-locale money and date formatting, the app's single private
 * preferences file, the Premium check, and spelling an amount out in Indonesian words. isPremium
 * reads the premium and premium_expiry keys that SerialOnline and Sync write.
 */
package id.sunny.invoiceku;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static final Locale ID = new Locale("id", "ID");

    /** Batas dokumen gratis. */
    public static final int FREE_DOC_LIMIT = 10;

    public static String rupiah(double n) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(ID);
        nf.setMaximumFractionDigits(0);
        // Rounds to whole rupiah and puts a space after the currency symbol, so Rp1.500 becomes Rp
        // 1.500.
        return nf.format(n).replace("Rp", "Rp ");
    }

    public static String date(long ts) {
        return new SimpleDateFormat("d MMMM yyyy", ID).format(new Date(ts));
    }

    public static SharedPreferences prefs(Context c) {
        // Every helper and caller in these files shares this one file, named invoiceku.
        return c.getSharedPreferences("invoiceku", Context.MODE_PRIVATE);
    }

    /** Premium aktif = status tersimpan DAN belum lewat masa berlaku (0 = seumur). */
    public static boolean isPremium(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("premium", false)) return false;
        long exp = p.getLong("premium_expiry", 0);
        // exp is in epoch milliseconds, like currentTimeMillis. 0 means no end, and any other
        // value stops counting once it is reached.
        return exp == 0 || System.currentTimeMillis() < exp;
    }

    /* ---- Angka jadi kata bahasa Indonesia ---- */
    private static final String[] SATUAN = {
            "", "Satu", "Dua", "Tiga", "Empat", "Lima", "Enam", "Tujuh", "Delapan",
            "Sembilan", "Sepuluh", "Sebelas"};

    /**
     * n must not be negative, because a negative value indexes SATUAN below zero and throws.
     */
    public static String terbilang(long n) {
        // Zero returns just Nol, without the Rupiah suffix that every other amount gets.
        if (n == 0) return "Nol";
        // Each step leaves a trailing space before the next unit word; fold the doubles.
        String s = sebut(n).trim().replaceAll(" +", " ");
        return s + " Rupiah";
    }

    private static String sebut(long n) {
        // Zero maps to an empty string, so round numbers such as 20 yield Dua Puluh plus trailing
        // spaces.
        if (n < 12) return SATUAN[(int) n];
        // Covers 12 to 19, for example 15 becomes Lima Belas; 10 and 11 come straight from SATUAN.
        if (n < 20) return sebut(n - 10) + " Belas";
        if (n < 100) return sebut(n / 10) + " Puluh " + sebut(n % 10);
        // 100 to 199 and 1000 to 1999 use the single words Seratus and Seribu, never Satu Ratus or
        // Satu Ribu.
        if (n < 200) return "Seratus " + sebut(n - 100);
        if (n < 1000) return sebut(n / 100) + " Ratus " + sebut(n % 100);
        if (n < 2000) return "Seribu " + sebut(n - 1000);
        if (n < 1_000_000) return sebut(n / 1000) + " Ribu " + sebut(n % 1000);
        if (n < 1_000_000_000) return sebut(n / 1_000_000) + " Juta " + sebut(n % 1_000_000);
        if (n < 1_000_000_000_000L) return sebut(n / 1_000_000_000) + " Miliar " + sebut(n % 1_000_000_000);
        return sebut(n / 1_000_000_000_000L) + " Triliun " + sebut(n % 1_000_000_000_000L);
    }
}
