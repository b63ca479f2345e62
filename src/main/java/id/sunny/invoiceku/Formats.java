/*
 * Builds a fixed catalogue of 300 document formats once, when the class loads: 75 for each of the
 * four document types, stored in ALL by type and then by design number. Each entry pairs one of
 * eight layouts with a primary and a secondary colour. Designs 1–25 take their colours from
 * PALETTES and designs 26–75 compute them in HSV. forType and byId only read ALL, and typeLabel
 * maps a type code to its label, so the name and type arrays must stay in step with the generating
 * loop.
 */
package id.sunny.invoiceku;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Katalog format dokumen: 75 desain untuk tiap jenis dokumen. 25 pertama memakai
 * palet warna tetap, 50 sisanya warna HSV terhitung. Lima pertama gratis, sisanya premium.
 */
public class Formats {

    public static final String[] LAYOUT_NAMES = {
            "Pita Atas", "Klasik", "Garis Samping", "Minimalis",
            "Kartu Modern", "Tengah Elegan", "Kop Gelap", "Berbingkai"};
    /**
     * Layout codes are indexes into LAYOUT_NAMES, so the constants and that array must keep the
     * same order and the same count of eight.
     */
    public static final int L_BAND = 0, L_KLASIK = 1, L_SIDEBAR = 2, L_MINIMAL = 3,
            L_KARTU = 4, L_TENGAH = 5, L_GELAP = 6, L_BINGKAI = 7;

    /**
     * One immutable catalogue entry. Its id has the form "TYPE-NN", for example "KWITANSI-07", and
     * primary and secondary are packed colour ints from Color.
     */
    public static class Format {
        public final String id;
        public final String name;
        public final String docType;
        public final int layout;
        public final int primary;
        public final int secondary;
        public final boolean premium;

        Format(String id, String name, String docType, int layout, int primary, int secondary, boolean premium) {
            this.id = id; this.name = name; this.docType = docType; this.layout = layout;
            this.primary = primary; this.secondary = secondary; this.premium = premium;
        }
    }

    /**
     * Indexed directly by design number 0–24, so it must hold at least 25 names; STYLE_NAMES_2 is
     * indexed by 0–49 for designs 26–75.
     */
    private static final String[] STYLE_NAMES = {
            "Korporat", "Modern", "Elegan", "Minimalis", "Klasik", "Profesional", "Eksekutif",
            "Kreatif", "Bersih", "Mewah", "Dinamis", "Formal", "Santai", "Berani",
            "Lembut", "Tegas", "Anggun", "Cerah", "Gelap", "Emas",
            "Perak", "Nusantara", "Global", "Signature", "Prestige"};
    private static final String[] STYLE_NAMES_2 = {
            "Royal", "Imperial", "Aurora", "Samudra", "Zamrud", "Intan", "Mutiara", "Berlian", "Kristal", "Permata",
            "Cendana", "Jati", "Mahoni", "Bambu", "Rotan", "Senja", "Fajar", "Bintang", "Bulan", "Matahari",
            "Angin", "Awan", "Hujan", "Pelangi", "Embun", "Gunung", "Sungai", "Danau", "Pantai", "Pulau",
            "Kota", "Metropolis", "Urban", "Neon", "Retro", "Vintage", "Bohemian", "Skandinavia", "Jepang", "Korea",
            "Arab", "Eropa", "Amerika", "Tropis", "Sahara", "Arktik", "Lavender", "Sakura", "Melati", "Anggrek"};

    // 25 palet warna pilihan (RGB utama lalu RGB sekunder), digeser untuk tiap jenis dokumen
    private static final int[][] PALETTES = {
            {21, 101, 216, 0, 150, 255},
            {0, 150, 100, 0, 200, 140},
            {124, 58, 200, 168, 85, 247},
            {71, 85, 105, 120, 135, 155},
            {13, 110, 100, 20, 160, 150},
            {16, 42, 84, 30, 80, 160},
            {176, 132, 20, 230, 190, 60},
            {240, 120, 0, 255, 170, 0},
            {200, 40, 40, 240, 80, 60},
            {120, 25, 40, 170, 50, 65},
            {0, 110, 70, 0, 170, 110},
            {20, 60, 180, 60, 120, 255},
            {240, 90, 80, 255, 140, 110},
            {130, 110, 210, 175, 160, 240},
            {60, 180, 150, 140, 230, 200},
            {190, 120, 45, 230, 170, 90},
            {45, 48, 55, 100, 105, 115},
            {110, 20, 55, 160, 45, 85},
            {110, 125, 40, 155, 175, 70},
            {0, 80, 90, 0, 130, 140},
            {200, 30, 140, 240, 80, 185},
            {55, 48, 160, 95, 85, 220},
            {180, 90, 55, 225, 140, 95},
            {40, 150, 230, 110, 200, 255},
            {25, 22, 18, 212, 175, 55}
    };

    /**
     * TYPES and TYPE_LABELS are parallel arrays: position t in one names the same document type in
     * the other.
     */
    private static final String[] TYPES = {"INVOICE", "PENAWARAN", "KWITANSI", "KONTRAK"};
    private static final String[] TYPE_LABELS = {"Invoice", "Penawaran", "Kwitansi", "Kontrak"};

    public static final List<Format> ALL = new ArrayList<>();

    static {
        for (int t = 0; t < TYPES.length; t++) {
            for (int i = 0; i < 75; i++) {
                // Rotates layouts by type so the same design number gets a different layout for
                // each document type, e.g. t=1, i=6 gives (3+6)%8 = 1, the "Klasik" layout.
                int layout = (t * 3 + i) % 8;
                int primary, secondary;
                String styleName;
                if (i < 25) {
                    // Shifts the palette by six for each type and wraps at 25, e.g. t=3, i=20
                    // gives (20+18)%25 = 13.
                    int[] p = PALETTES[(i + t * 6) % PALETTES.length];
                    primary = Color.rgb(p[0], p[1], p[2]);
                    secondary = Color.rgb(p[3], p[4], p[5]);
                    styleName = STYLE_NAMES[i];
                } else {
                    int j = i - 25;
                    // Hue moves 47 degrees per design and 23 per type, so t=1, j=10 gives
                    // (23+470)%360 = 133. Saturation cycles through five steps from 0.45, and
                    // value through four steps from 0.45.
                    float hue = (t * 23 + j * 47) % 360;
                    float sat = 0.45f + (j % 5) * 0.11f;
                    float val = 0.45f + (j % 4) * 0.13f;
                    primary = Color.HSVToColor(new float[]{hue, Math.min(0.95f, sat), Math.min(0.90f, val)});
                    // The secondary colour turns the primary hue 35 degrees, uses 80% of its
                    // saturation and raises its value by 0.25, capped at 1.
                    secondary = Color.HSVToColor(new float[]{(hue + 35) % 360, Math.min(0.9f, sat * 0.8f), Math.min(1f, val + 0.25f)});
                    styleName = STYLE_NAMES_2[j];
                }
                // Numbers are one-based and zero-padded, so i=0 becomes "-01". Only designs 01–05
                // of each type are free, because premium is i >= 5.
                ALL.add(new Format(TYPES[t] + "-" + String.format("%02d", i + 1),
                        TYPE_LABELS[t] + " " + styleName, TYPES[t], layout, primary, secondary, i >= 5));
            }
        }
    }

    /** Semua format untuk jenis dokumen tertentu. */
    public static List<Format> forType(String docType) {
        // Returns a new list in catalogue order; an unknown type gives an empty list.
        List<Format> out = new ArrayList<>();
        for (Format s : ALL) if (s.docType.equals(docType)) out.add(s);
        return out;
    }

    /**
     * Looks up an exact id. A null or unknown id falls back to the first format of fallbackType,
     * or of INVOICE when that is null. If that type has no formats it falls back to ALL's first
     * entry, INVOICE-01, so the result is never null.
     */
    public static Format byId(String id, String fallbackType) {
        if (id != null) {
            for (Format s : ALL) if (s.id.equals(id)) return s;
        }
        List<Format> def = forType(fallbackType == null ? "INVOICE" : fallbackType);
        return def.isEmpty() ? ALL.get(0) : def.get(0);
    }

    public static String typeLabel(String docType) {
        // Unknown codes are returned unchanged, so the caller always gets a printable string.
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(docType)) return TYPE_LABELS[i];
        return docType;
    }

    /** Warna pastel dari warna aksen untuk latar kartu/tabel. */
    public static int tint(int color, float amount) {
        // Moves each channel toward 255 by the given fraction and drops alpha. Amount 0 keeps the
        // colour and 1 gives white; a channel of 0 at 0.5 becomes 127 after truncation.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.rgb((int) (r + (255 - r) * amount), (int) (g + (255 - g) * amount), (int) (b + (255 - b) * amount));
    }
}
