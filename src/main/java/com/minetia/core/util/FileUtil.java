/*
 * Static helpers for the app's private folders: resolving the cache folder, creating files,
 * seeding a database from a raw resource, copying a database to external storage and saving
 * bitmaps to the cache. Every copy goes through copy, which closes both streams itself, so the
 * callers' closeQuietly in finally repeats a close on the normal path. Database seeding writes to
 * a .tmp file first and only renames it over the target once the copy is complete, so the real
 * name only ever points at a finished copy.
 */
package com.minetia.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Result codes returned by initDatabaseFile.
     */
    public static final int DB_INIT_COPIED = 0;
    public static final int DB_INIT_EXISTS = 1;
    public static final int DB_INIT_FAILED = 5;

    /**
     * The mkdirs call covers the case where the cache folder has been removed.
     */
    public static File getCacheDirFile(Context context) {
        File dir = context.getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getCacheDir(Context context) {
        return getCacheDirFile(context).getAbsolutePath();
    }

    /**
     * Makes the parent folders and an empty file where none exists yet.
     */
    public static File createFileIfNeed(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Copies the raw resource to the app's databases folder as dbName. An existing database is kept
     * unless isCover is set. Returns DB_INIT_COPIED, DB_INIT_EXISTS or DB_INIT_FAILED (5).
     */
    public static int initDatabaseFile(Context context, boolean isCover, String dbName, int rawId, long bufferSize) {
        File dbFile = context.getDatabasePath(dbName);
        // An empty file counts as missing, so a zero-length leftover is replaced even without
        // isCover.
        if (dbFile.exists() && dbFile.length() > 0 && !isCover) {
            return DB_INIT_EXISTS;
        }
        File parent = dbFile.getParentFile();
        // Fails early if the databases folder neither exists nor can be made.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return DB_INIT_FAILED;
        }
        // The copy goes to a sibling .tmp file first, for example app.db.tmp for app.db.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawId);
            // The buffer size is clamped between 1 KB and 1 MB: bufferSize 0 gives 1024, and
            // 4,000,000 gives 1,048,576.
            copy(in, new FileOutputStream(tmpFile), (int) Math.max(1024, Math.min(bufferSize, 1024 * 1024)));
            // The old file is removed before renaming, because File.renameTo can fail when the
            // target already exists.
            if (dbFile.exists() && !dbFile.delete()) {
                tmpFile.delete();
                return DB_INIT_FAILED;
            }
            if (!tmpFile.renameTo(dbFile)) {
                tmpFile.delete();
                return DB_INIT_FAILED;
            }
            return DB_INIT_COPIED;
        } catch (Exception e) {
            Log.e(TAG, "initDatabaseFile " + dbName + " failed", e);
            tmpFile.delete();
            return DB_INIT_FAILED;
        } finally {
            // Needed when openRawResource succeeds but creating the output stream throws before
            // copy can close the input.
            closeQuietly(in);
        }
    }

    /**
     * Copies the database dbName to the folder dirName of the app's external files folder.
     */
    public static boolean databaseToSD(Context context, String dbName, String dirName) {
        File dbFile = context.getDatabasePath(dbName);
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (!dbFile.exists() || root == null) {
            return false;
        }
        File target = new File(new File(root, dirName), dbName);
        InputStream in = null;
        try {
            // Makes the dirName folder and an empty target file, which the copy then overwrites.
            createFileIfNeed(target.getPath());
            in = new FileInputStream(dbFile);
            // FileOutputStream truncates, so any existing target content is replaced, not appended
            // to.
            copy(in, new FileOutputStream(target), 8192);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "databaseToSD " + dbName + " failed", e);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes the bitmap to name plus the format's extension in the cache folder. Returns null if
     * the bitmap is null or cannot be written.
     */
    public static File saveBitmapToCacheDir(Context context, Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        String extension;
        // Any format other than PNG or JPEG, such as a WEBP variant, gets the .webp extension.
        if (format == Bitmap.CompressFormat.PNG) {
            extension = ".png";
        } else if (format == Bitmap.CompressFormat.JPEG) {
            extension = ".jpg";
        } else {
            extension = ".webp";
        }
        // Saving again with the same name and format overwrites the previous file.
        File file = new File(getCacheDirFile(context), name + extension);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // When compress returns false, the file already created by the stream is left in the
            // cache.
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToCacheDir " + name + " failed", e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies until end of stream and flushes, then closes both streams in finally even on failure,
     * so neither can be reused afterwards.
     */
    private static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * An IOException from close is only logged and does not propagate, so cleanup in finally
     * blocks cannot replace an earlier result.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
