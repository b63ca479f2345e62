/*
 * Hands the PDFs that PdfMaker saves in the app's external "Invoice Flow" folder (Android 9 and
 * older) to other apps as content Uris: from Android 7 on, a file Uri in a share intent throws.
 * The provider is not exported, so an app reads only the Uri that sharePdf grants to it.
 */
package id.sunny.invoiceku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Pemberi akses baca file PDF yang disimpan di folder aplikasi. */
public class PdfProvider extends ContentProvider {
    static final String AUTHORITY = "id.sunny.invoiceku.pdf";

    /** Folder "Invoice Flow" tempat PdfMaker menyimpan PDF di Android 9 ke bawah. */
    static File folder(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "Invoice Flow");
    }

    /** Uri konten untuk file di folder "Invoice Flow". */
    static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is looked up by its name in the folder that PdfMaker writes to, and is only
        // ever opened for reading.
        File file = new File(folder(getContext()), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
