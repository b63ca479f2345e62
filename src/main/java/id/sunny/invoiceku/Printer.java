/*
 * Sends an already rendered PDF to the system print dialog. print reads the stored paper,
 * orientation and colour choices and turns them into default PrintAttributes. It then hands
 * PrintManager an adapter that reports an unknown page count and writes the given bytes unchanged.
 * PAPERS, ORIENTATIONS and COLOR_MODES are the labels whose positions match the stored indexes.
 */
package id.sunny.invoiceku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.IOException;

/** Cetak PDF lewat framework PrintManager dengan pengaturan kertas, orientasi dan warna yang tersimpan. */
public class Printer {

    /**
     * Positions must match the cases in mediaSize: 0 A4, 1 F4, 2 Letter, 3 A5, 4 Legal.
     */
    public static final String[] PAPERS = {"A4", "F4 / Folio", "Letter", "A5", "Legal"};
    public static final String[] ORIENTATIONS = {"Potret (tegak)", "Lanskap (tidur)"};
    public static final String[] COLOR_MODES = {"Berwarna", "Hitam Putih"};

    /** Kirim byte PDF ke dialog cetak sistem. */
    public static void print(Activity activity, final String jobName, final byte[] pdfBytes) {
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Without a print service the call silently does nothing.
        if (pm == null) return;

        SharedPreferences sp = Util.prefs(activity);
        // These attributes are only the dialog's starting values. A stored colour index of 1
        // selects monochrome, and any other value selects colour.
        PrintAttributes.Builder b = new PrintAttributes.Builder()
                .setMediaSize(mediaSize(sp.getInt("print_paper", 0), sp.getInt("print_orient", 0)))
                .setColorMode(sp.getInt("print_color", 0) == 1
                        ? PrintAttributes.COLOR_MODE_MONOCHROME
                        : PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300));

        pm.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes n,
                                 CancellationSignal c, LayoutResultCallback cb, Bundle e) {
                // Reports the content as changed on every layout pass and leaves the page count to
                // the print system.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(jobName + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                CancellationSignal c, WriteResultCallback cb) {
                // The whole PDF is written whatever pages were requested, so the adapter reports
                // all pages as written.
                try (FileOutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                    out.write(pdfBytes);
                    cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException ex) {
                    cb.onWriteFailed(ex.getMessage());
                }
            }
        }, b.build());
    }

    private static PrintAttributes.MediaSize mediaSize(int paper, int orientation) {
        PrintAttributes.MediaSize s;
        switch (paper) {
            case 1: // F4/Folio 215 x 330 mm
                // MediaSize takes thousandths of an inch: 215 mm / 25.4 × 1000 ≈ 8465, and 330 mm
                // gives 12992.
                s = new PrintAttributes.MediaSize("F4", "F4/Folio", 8465, 12992);
                break;
            case 2: s = PrintAttributes.MediaSize.NA_LETTER; break;
            case 3: s = PrintAttributes.MediaSize.ISO_A5; break;
            case 4: s = PrintAttributes.MediaSize.NA_LEGAL; break;
            // Any index outside 1–4, including the default 0, gives A4.
            default: s = PrintAttributes.MediaSize.ISO_A4;
        }
        return orientation == 1 ? s.asLandscape() : s.asPortrait();
    }
}
