package com.belbefen.music.playrv2.lazylist;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by url, least recently used dropped first, within a quarter of the heap.
 */
public class MemoryCache {
    /**
     * sizeOf counts bytes, so the limit is in bytes. Example: a 256 MB heap allows 64 MB of
     * bitmaps.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public Bitmap get(String id) {
        // LruCache throws on a null key, so a null id is answered here with null.
        return id == null ? null : cache.get(id);
    }

    /**
     * A null key or bitmap (a failed load) is not stored.
     */
    public void put(String id, Bitmap bitmap) {
        if (id != null && bitmap != null) {
            cache.put(id, bitmap);
        }
    }

    public void clear() {
        // Empties only the in-memory cache.
        cache.evictAll();
    }
}
