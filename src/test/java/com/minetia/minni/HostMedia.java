package com.minetia.minni;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's media store (Android's media provider, authority "media"): a file scanned in (MediaStore.scanFile,
 * which Android calls when an older app hands a file:// output to another app) gets a content Uri, and that Uri
 * reads, writes and queries as the file.
 */
public class HostMedia extends ContentProvider {

    /**
     * Position i holds the file behind Uri id i + 1; entries are never removed, so an id keeps
     * pointing at the same file.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider started.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, or a scan with no path, gets null and registers nothing.
        if (!"scan_file".equals(method) || arg == null) {
            return null;
        }
        File file = new File(arg);
        // File.equals compares paths, so scanning the same path again reuses its id: scan a, then
        // b, then a again, and a still gets 1 while b keeps 2.
        int index = files.indexOf(file);
        if (index < 0) {
            files.add(file);
            index = files.size() - 1;
        }
        Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + (index + 1));
        // The Robolectric resolver hands out these streams for the Uri, opening a fresh stream on
        // the file each time; the lambda cannot throw a checked exception, so a missing file
        // surfaces as UncheckedIOException.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The caller reads the new Uri from the EXTRA_STREAM key of this bundle.
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Any bad id, such as a non-numeric segment or "0" (giving index -1) or a number past
            // the list, becomes FileNotFoundException.
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        } catch (RuntimeException e) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; the cursor always has exactly these
        // two columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        try {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).getAbsolutePath()});
        } catch (FileNotFoundException e) {
            // no such file: no row
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports this type, whatever the file holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
