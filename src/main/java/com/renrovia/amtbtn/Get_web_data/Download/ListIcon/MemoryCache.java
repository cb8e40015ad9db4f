/*
 * Caches bitmaps by string id in a synchronized, access-ordered map of soft references, so the
 * garbage collector may reclaim images under memory pressure while the keys stay in the map.
 */
package com.renrovia.amtbtn.Get_web_data.Download.ListIcon;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(
            10, 1.5f, true));// Last argument true for LRU ordering

    public Bitmap get(String id) {
        if (!cache.containsKey(id))
            return null;
        SoftReference<Bitmap> ref = cache.get(id);
        // Returns null both for an unknown id and for a bitmap that has already been reclaimed, so
        // callers must be ready to reload it.
        return ref.get();
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
