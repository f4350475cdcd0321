package com.jaldaria.controllerlink;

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

/** Serves downloaded update APKs from UpdatePackage.directory, read-only, to the installer. */
public final class UpdateFileProvider extends ContentProvider {
  static Uri uri(Context context, File file) {
    return new Uri.Builder().scheme("content")
        .authority(context.getPackageName() + ".updates").appendPath(file.getName()).build();
  }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    File file = name == null ? null : new File(UpdatePackage.directory(getContext()), name);
    // getLastPathSegment returns the decoded segment, so an encoded slash could appear here;
    // refusing "/" keeps the name inside the update directory, and isFile refuses directories and
    // missing names.
    if (file == null || !name.endsWith(".apk") || name.contains("/") || !file.isFile()) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    return file;
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Modes such as "w" or "rw" are refused with SecurityException rather than opened read-only.
    if (!"r".equals(mode)) throw new SecurityException("read-only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Every URI reports the package-archive type, whether or not its file exists.
   */
  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    try {
      File file = file(uri);
      MatrixCursor cursor = new MatrixCursor(
          new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // The row holds the display name and the byte size. A missing file yields null instead of a
      // cursor.
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException e) { return null; }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
