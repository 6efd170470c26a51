/*
 * Bounded access-order map whose initial capacity lets maxSize entries fit under the 0.75 load
 * factor without rehashing, e.g. maxSize 10 gives ceil(13.33) + 1 = 15.
 */
package com.pelbedex.ble.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按访问顺序排列的有上限的Map：超过上限时移除最久未用的一项
 */
public class BleLruHashMap<K, V> extends LinkedHashMap<K, V> {

    public final int maxSize;

    public BleLruHashMap(int maxSize) {
        super((int) Math.ceil(maxSize / 0.75) + 1, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insert; with maxSize 0 every new entry is evicted at once.
        return size() > maxSize;
    }
}
