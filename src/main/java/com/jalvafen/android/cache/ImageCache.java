package com.jalvafen.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Bitmaps kept in memory, and the downloaded image files kept on disk. One cache exists per disk
 * directory, shared by every fetcher that uses that directory, so it outlives a single fragment.
 */
public class ImageCache {

    /**
     * Memory cache size in kilobytes when no percentage is set.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    public static class ImageCacheParams {
        private final File mDiskCacheDir;
        private int mMemCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * @param diskCacheDirectoryName The folder under the app's cache directory that holds the
         *                               image files.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            mDiskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as a share of the app's maximum memory, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Returns the cache of the params' directory, created with the params' memory size the first
     * time.
     */
    static synchronized ImageCache getInstance(ImageCacheParams params) {
        ImageCache cache = sCaches.get(params.mDiskCacheDir.getPath());
        if (cache == null) {
            cache = new ImageCache(params);
            sCaches.put(params.mDiskCacheDir.getPath(), cache);
        }
        return cache;
    }

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.mDiskCacheDir;
        mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // In kilobytes, at least 1 so every entry counts.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    void addBitmapToMemCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    /**
     * The file that holds, or will hold, the image downloaded from the url.
     */
    File getDiskCacheFile(String url) {
        mDiskCacheDir.mkdirs();
        try {
            return new File(mDiskCacheDir, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
