/*
 * Lets other apps read exported estimate files from the app's cache exports directory, as a
 * read-only content provider. openFile and query both resolve the URI through file, which accepts
 * only well-formed names of regular files lying directly in that directory. getType maps the
 * extension to a MIME type, and every write operation throws.
 */
package ru.fenteren.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    // Resolves only well-named files lying directly inside the cache exports directory.
    private File file(Uri uri) throws IOException {
        File dir = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
        String name = uri.getLastPathSegment();
        // For example, estimate-3f2a.pdf passes, while estimate-AB.pdf fails because hex digits
        // must be lowercase, and ../x.pdf fails too.
        if (name == null || !name.matches("estimate-[a-f0-9-]+\\.(pdf|docx|csv|xlsx|json|svg|png|obj|zip|xml|gge)")) throw new FileNotFoundException();
        File f = new File(dir, name).getCanonicalFile();
        // Comparing canonical parents rejects any name that resolves outside the directory, such
        // as through a symbolic link.
        if (!dir.equals(f.getParentFile()) || !f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        try { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
        catch (IOException e) { throw new FileNotFoundException(); }
    }
    @Override public String getType(Uri uri) {
        // Any failure, such as a null segment or an unknown extension, falls back to the generic
        // binary type.
        try { return WorkspacePolicy.mime(WorkspacePolicy.extension(uri.getLastPathSegment())); }
        catch (Exception e) { return "application/octet-stream"; }
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
        File f = file(uri);
        // Without a projection, the row reports the display name and size. Any other requested
        // column gets null, and a rejected URI returns null instead of a cursor.
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols); Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals(OpenableColumns.DISPLAY_NAME) ? f.getName() : cols[i].equals(OpenableColumns.SIZE) ? (Object) f.length() : null;
        c.addRow(row); return c;
        } catch (IOException e) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
