/*
 * An implementation is handed an empty-or-partial SwipeMenu to fill through addMenuItem.
 */
package com.minetia.minni.widget.library;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
