/*
 * Layers an in-memory LRU cache over a secondary soft cache and an optional disk folder. Writes go
 * to disk first when file saving is on and a folder is set, then to memory, and size evictions
 * move to the soft cache. Reads try memory, then the soft cache, then disk, putting disk hits back
 * into memory.
 */
package com.minetia.core.cache;

import android.support.v4.util.LruCache;

import java.io.File;

/**
 * Subclasses supply the file format through saveValueFile and readValueFile.
 */
public abstract class Cache<K, V> extends LruCache<K, V> {

    private boolean doSoftRefCache = true;
    private SoftRefCache<K, V> softRefCache = new SoftRefCache<K, V>();
    private File folder;
    private boolean putFile = true;

    public File getFolder() {
        return folder;
    }

    /**
     * A null path turns disk storage off; otherwise missing directories are created.
     */
    public void setFolder(String folderPath) {
        if (folderPath == null) {
            folder = null;
            return;
        }
        folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public Cache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        // Explicit remove calls, such as those in getValue, pass evicted false, so only size
        // evictions reach the soft cache.
        if (evicted && doSoftRefCache) {
            softRefCache.putValue(key, oldValue);
        }
    }

    public void setPutFile(boolean putFile) {
        this.putFile = putFile;
    }

    public void setDoSoftRefCache(boolean doSoftRefCache) {
        this.doSoftRefCache = doSoftRefCache;
    }

    public void putValue(K key, V value) {
        if (putFile && folder != null) saveValueFile(key, value);
        put(key, value);
    }

    public V getValue(K key) {
        V value = get(key);
        if (value != null) {
            remove(key);
            put(key, value);
        }
        if (value == null) {
            if (doSoftRefCache) value = softRefCache.getValue(key);
            if (value == null) {
                if (putFile && folder != null) {
                    value = readValueFile(key);
                    if (value != null) put(key, value);
                }
            }
        }
        return value;
    }
    
    /**
     * Unlike getValue, never reads the disk.
     */
    public V getValueFromCache(K key) {
    	V value = get(key);
    	if(value == null) {
    		if (doSoftRefCache) value = softRefCache.getValue(key);    		
    	} else {
    		remove(key);
            put(key, value);
    	}
    	return value;
    }

    protected abstract void saveValueFile(K key, V value);

    protected abstract V readValueFile(K key);
}
