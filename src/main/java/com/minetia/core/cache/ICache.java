/*
 * Lookup contract: a cache says which value types it serves and returns values of those types by
 * key.
 */
package com.minetia.core.cache;

public interface ICache {

    boolean isAvaliable(Class<?> clazz);

    <T> T getValue(Class<T> clazz, String key);
}
