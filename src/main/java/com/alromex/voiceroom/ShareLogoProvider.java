/*
 * Serves a single cached PNG to other apps through content URIs, ignoring the URI itself so every
 * request resolves to the same file. Both openFile and query go through fileFor, so until
 * something else writes that file into the cache, reads fail with FileNotFoundException and
 * queries return null. Inserts, updates and deletes change nothing.
 */
package com.alromex.voiceroom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareLogoProvider extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return "image/png"; }

    /**
     * The uri argument is unused; the result depends only on the cache directory, and a directory
     * or an absent file both count as not prepared.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File f = new File(getContext().getCacheDir(), "shared/vr_share_logo.png");
        if (!f.isFile()) throw new FileNotFoundException("logo not prepared");
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing w, such as "w", "rw" or "wt", is rejected before the file is
        // touched; a null mode is treated as a read.
        if (mode != null && mode.contains("w")) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = fileFor(uri);
            // Uses the standard openable columns so a receiver can show a name and size; the
            // projection argument is ignored.
            MatrixCursor mc = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
            mc.addRow(new Object[]{"Voice Room logo.png", f.length()});
            return mc;
        } catch (Exception e) {
            return null;
        }
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
