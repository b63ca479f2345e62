/*
 * Stand-in for the print spooler, which Robolectric does not have. print runs the adapter as a
 * PDF printer would: onStart, onLayout with the attributes it was given, onWrite of all pages into
 * a file, onFinish. The last job's name, attributes and file are kept for a reader. Registered for
 * every Robolectric run in robolectric.properties, so Printer runs unchanged.
 */
package id.sunny.invoiceku.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static String lastJobName;
    public static PrintAttributes lastAttributes;
    public static File lastFile;

    @Implementation
    public PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        CancellationSignal signal = new CancellationSignal();
        String[] failure = new String[1];
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                failure[0] = String.valueOf(error);
            }
        }, null);
        try {
            File out = File.createTempFile("print-", ".pdf");
            if (failure[0] == null) {
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, signal,
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    failure[0] = String.valueOf(error);
                                }
                            });
                }
            }
            adapter.onFinish();
            if (failure[0] != null) throw new IllegalStateException("Cetak gagal: " + failure[0]);
            lastJobName = jobName;
            lastAttributes = attributes;
            lastFile = out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
