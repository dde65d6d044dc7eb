package app.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only content:// access to the update and LAN APKs in the upgrade folder, so the system
 * installer can open them (file:// URIs are refused from API 24).
 */
public final class ApkProvider extends ContentProvider {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /** content://<package>.apk/<name> for a file in the upgrade folder. */
    static Uri uriFor(Context context, File apk) {
        return Uri.parse("content://" + context.getPackageName() + ".apk/" + Uri.encode(apk.getName()));
    }

    private File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        File dir = StorageUtil.upgradeDir(getContext());
        // Only the two installable files are served.
        if (dir == null || !("update.apk".equals(name) || "lan.apk".equals(name))) return null;
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = fileFor(uri);
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
