/*
 * Keeps bitmaps in memory by key, holding each bitmap only weakly so the garbage collector may
 * reclaim it once nothing else uses it. A later get for a reclaimed entry returns null, so callers
 * must be ready to reload.
 */
package com.lorlano.bitmap;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.Map;

/**
 * A memory-only implementation for caching bitmaps using weak references.
 */
public class WeakBitmapCache implements BitmapCache {
    
    private final Map<Key, Bitmap> mBitmaps;
    
    public WeakBitmapCache() {
        mBitmaps = new MapMaker().weakValues().makeMap();
    }
    
    @Override
    public void put(Key key, Bitmap bitmap) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(bitmap);
        mBitmaps.put(key, bitmap);
    }
    
    @Override
    public Bitmap get(Key key) {
        return mBitmaps.get(key);
    }
    
}
