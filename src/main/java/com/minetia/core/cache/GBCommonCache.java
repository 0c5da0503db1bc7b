/*
 * File-backed string cache that keeps one file per key in a directory, with one shared instance
 * per absolute path obtained through get. Each file holds an expiry time in milliseconds on its
 * first line and the value after it. put writes that layout, and getAsString reads it back and
 * deletes the file once the time has passed. After every successful put, trim deletes the oldest
 * files by modification time until the file count and total size fit the limits. Instance methods
 * that touch files are synchronized on the instance, while get is synchronized on the class.
 */
package com.minetia.core.cache;

import com.minetia.core.util.MD5Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class GBCommonCache implements ICache {

    /**
     * One cache per absolute directory path; limits passed on later get calls for the same path
     * are ignored.
     */
    private static final HashMap<String, GBCommonCache> INSTANCES = new HashMap<String, GBCommonCache>();

    private final File mDir;
    /**
     * Limit in bytes over whole file lengths, so the expiry header line counts toward it too.
     */
    private final long mMaxSize;
    private final int mMaxCount;

    private GBCommonCache(File dir, long maxSize, int maxCount) {
        mDir = dir;
        mMaxSize = maxSize;
        mMaxCount = maxCount;
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
    }

    /**
     * Returns the existing instance for this path if there is one; otherwise it creates the
     * instance, which makes the directory if it is missing.
     */
    public static synchronized GBCommonCache get(File dir, int maxSize, int maxCount) {
        String path = dir.getAbsolutePath();
        GBCommonCache cache = INSTANCES.get(path);
        if (cache == null) {
            cache = new GBCommonCache(dir, maxSize, maxCount);
            INSTANCES.put(path, cache);
        }
        return cache;
    }

    /**
     * saveSeconds <= 0 keeps the value until it is evicted.
     */
    public synchronized void put(String key, String value, int saveSeconds) {
        // A null key or value stores nothing and leaves existing entries untouched.
        if (key == null || value == null) {
            return;
        }
        // Re-creates the folder in case it was removed after construction.
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        // Expiry is absolute wall-clock time: saveSeconds 60 at time T gives T+60000, while 0 or
        // less writes 0, meaning no expiry. Multiplying by 1000L in long keeps large second counts
        // from overflowing int.
        long expireTime = saveSeconds > 0 ? System.currentTimeMillis() + saveSeconds * 1000L : 0;
        File file = getFile(key);
        Writer writer = null;
        try {
            // Overwrites any earlier file for the same key, which also refreshes its modification
            // time for trimming.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(String.valueOf(expireTime));
            writer.write('\n');
            writer.write(value);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write removes the partial file and returns before trimming.
            file.delete();
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        trim();
    }

    public synchronized String getAsString(String key) {
        if (key == null) {
            return null;
        }
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // A missing or non-numeric first line makes parseLong throw, and the catch turns that
            // into a null result.
            String head = reader.readLine();
            long expireTime = Long.parseLong(head);
            // Zero means no expiry; an expired entry is deleted on read and reported as absent.
            if (expireTime > 0 && System.currentTimeMillis() > expireTime) {
                // Closed before deleting, and nulled so the finally block does not close it a
                // second time.
                reader.close();
                reader = null;
                file.delete();
                return null;
            }
            // Reads the rest of the file verbatim, so line breaks inside the value are kept.
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isAvaliable(Class<?> clazz) {
        // Only String values can be served.
        return String.class.equals(clazz);
    }

    @Override
    public <T> T getValue(Class<T> clazz, String key) {
        if (!isAvaliable(clazz)) {
            return null;
        }
        // Returns null both for other types and for a missing or expired key.
        return clazz.cast(getAsString(key));
    }

    private File getFile(String key) {
        String name;
        try {
            // The file name is what MD5Util.md5 gives for the key's UTF-8 bytes, so a key always
            // maps to the same file; if hashing throws IOException, the key's hashCode is used
            // instead.
            name = MD5Util.md5(new ByteArrayInputStream(key.getBytes("UTF-8")));
        } catch (IOException e) {
            name = String.valueOf(key.hashCode());
        }
        return new File(mDir, name);
    }

    /**
     * Called only from put, so it runs under the instance lock.
     */
    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        // Oldest first by last-modified time.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        int count = files.length;
        // Deletes from the oldest file while either limit is exceeded, but never touches the last,
        // newest file, normally the one just written. For example, with maxCount 2 and files A, B,
        // C from oldest to newest, only A is deleted.
        for (int i = 0; i < files.length - 1 && (count > mMaxCount || total > mMaxSize); i++) {
            // Size is subtracted before the delete is tried; count only falls when the delete
            // succeeds.
            total -= files[i].length();
            if (files[i].delete()) {
                count--;
            }
        }
    }
}
