/*
 * Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric does not
 * have. Each page is drawn into a bitmap at twice its size through a raster canvas; writeTo writes
 * a plain PDF with one image per page. Registered for every Robolectric run in
 * robolectric.properties, so PdfMaker and ContractMaker run unchanged.
 */
package id.sunny.invoiceku.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps each document's pages as bitmaps in a static map keyed by the handle from
 * nativeCreateDocument. nativeStartPage stores a white bitmap and returns a raster canvas scaled
 * by SCALE. nativeWriteTo turns each page into a Flate-compressed RGB image with alpha dropped.
 * Drawn text and shapes therefore reach the file as pixels, not as the vector content the
 * platform's PdfDocument writes.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;
    private static final Map<Long, List<Bitmap>> DOCS = new HashMap<>();
    private static long nextId = 1;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (DOCS) {
            DOCS.put(nextId, new ArrayList<>());
            return nextId++;
        }
    }

    /** Adds the page's bitmap to the document and returns a raster canvas that draws into it. */
    @Implementation
    protected static long nativeStartPage(long doc, int width, int height,
                                          int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        synchronized (DOCS) {
            DOCS.get(doc).add(page);
        }
        long canvas = ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nScale",
                ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) SCALE),
                ClassParameter.from(float.class, (float) SCALE));
        return canvas;
    }

    /**
     * Empty in this stub, since the page bitmap was already stored when the page started.
     */
    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages;
        synchronized (DOCS) {
            pages = DOCS.get(doc);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // Objects: 1 catalog, 2 page tree, then page, content and image for each page.
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap b = pages.get(i);
            int pw = b.getWidth() / SCALE, ph = b.getHeight() / SCALE, n = 3 + i * 3;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph
                    + "] /Resources << /XObject << /Im0 " + (n + 2) + " 0 R >> >> /Contents "
                    + (n + 1) + " 0 R >>");
            byte[] content = ("q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q")
                    .getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "", content);
            stream(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + b.getWidth()
                    + " /Height " + b.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb(b));
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) write(pdf, String.format("%010d 00000 n \n", off));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
                + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long doc) {
        synchronized (DOCS) {
            DOCS.remove(doc);
        }
    }

    private static byte[] rgb(Bitmap b) throws IOException {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            byte[] row = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    row[x * 3] = (byte) (c >> 16);
                    row[x * 3 + 1] = (byte) (c >> 8);
                    row[x * 3 + 2] = (byte) c;
                }
                d.write(row);
            }
        }
        return z.toByteArray();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body)
            throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dict,
                               byte[] data) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n<< " + dict + "/Length " + data.length + " >>\nstream\n");
        pdf.write(data);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
