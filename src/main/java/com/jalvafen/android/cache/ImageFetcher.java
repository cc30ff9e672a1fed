package com.jalvafen.android.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.RecyclingImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into LoadingImageSwitchers: from the memory cache at once, otherwise in the
 * background from the disk cache or the network, and then on the main thread into the switcher's
 * image, which it shows. Until then the switcher shows its loading view. A newer load for the same
 * image view replaces an older one. An image that cannot be loaded leaves the image empty. Images
 * by id come from the API's server (ComUtilities.getImageUrl).
 */
public class ImageFetcher {

    private final Resources mResources;
    private final int mImageSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    /**
     * The load each image view waits for. Only touched on the main thread.
     */
    private final Map<RecyclingImageView, Object> mPending = new WeakHashMap<RecyclingImageView, Object>();
    private ImageCache mImageCache;
    private volatile boolean mPauseWork;
    private volatile boolean mExitTasksEarly;

    /**
     * @param imageSize Images are decoded scaled down by powers of two as long as both sides stay
     *                  at least this many pixels, unless loaded at full size.
     */
    public ImageFetcher(Context context, int imageSize) {
        mResources = context.getResources();
        mImageSize = imageSize;
    }

    /**
     * Uses the cache of the params' directory; the cache is kept by ImageCache itself, so the
     * fragment manager is not needed to keep it.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(cacheParams);
    }

    /**
     * While set, background loads stop before reading and their results are dropped.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * While set, background loads wait before reading.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    /**
     * Image files are written whole as they arrive, so nothing is left to write.
     */
    public void flushCache() {
    }

    /**
     * Drops the loads still running: no image view waits for them any more.
     */
    public void closeCache() {
        mPending.clear();
    }

    public void loadImage(String url, LoadingImageSwitcher switcher) {
        load(url, false, switcher);
    }

    public void loadImageId(int id, LoadingImageSwitcher switcher) {
        loadImageId(id, switcher, false);
    }

    /**
     * @param fullSize Whether the image is decoded whole rather than scaled down to the fetcher's
     *                 image size.
     */
    public void loadImageId(int id, LoadingImageSwitcher switcher, boolean fullSize) {
        // Ids below 1 name no image: -1 is the JSON default and 0 a card without retailer.
        load(id > 0 ? ComUtilities.getImageUrl(id) : null, fullSize, switcher);
    }

    private void load(final String url, final boolean fullSize, final LoadingImageSwitcher switcher) {
        final RecyclingImageView view = switcher.getOther();
        final String key = fullSize ? url : url + "@" + mImageSize;
        Bitmap cached = url != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (url == null || cached != null) {
            mPending.remove(view);
            show(switcher, cached);
            return;
        }

        final Object load = new Object();
        mPending.put(view, load);
        switcher.setImageDrawable(null);
        switcher.setOtherShownNoAnimation(false);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, key, fullSize);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPending.get(view) == load && !mExitTasksEarly) {
                            mPending.remove(view);
                            show(switcher, bitmap);
                        }
                    }
                });
            }
        });
    }

    private void show(LoadingImageSwitcher switcher, Bitmap bitmap) {
        switcher.setImageBitmapDrawable(bitmap != null ? new BitmapDrawable(mResources, bitmap) : null);
        switcher.setOtherShown(true);
    }

    /**
     * Runs in the background. Returns null when the image cannot be read or tasks exit early.
     */
    private Bitmap fetch(String url, String key, boolean fullSize) {
        synchronized (mPauseLock) {
            while (mPauseWork && !mExitTasksEarly) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        if (mExitTasksEarly) {
            return null;
        }

        File file = mImageCache.getDiskCacheFile(url);
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        Bitmap bitmap = decode(file, fullSize);
        if (bitmap != null) {
            mImageCache.addBitmapToMemCache(key, bitmap);
        } else {
            // Not an image: read it again next time rather than keep it.
            file.delete();
        }
        return bitmap;
    }

    /**
     * Writes the image to a temporary file first, so the cache never holds half an image.
     */
    private static boolean download(String url, File file) {
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return partial.renameTo(file);
        } catch (IOException e) {
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decode(File file, boolean fullSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!fullSize) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= mImageSize
                    && options.outHeight / (sampleSize * 2) >= mImageSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
