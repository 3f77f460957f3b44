/*
 * Caches decoded album art by URL in one process-wide instance. getBigImage returns what the map
 * holds and null on a miss. A miss also queues a background load, unless one for that URL is
 * already running. The loader fetches and decodes the image, stores it only if decoding gave a
 * bitmap, and always frees the URL so that a later miss can retry.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the album art loaded for each thumbnail URL. A miss starts loading that URL in the
 * background, so the art is there for the next look-up.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();
    /** The URLs being loaded now, so that a miss during a load starts no second one. */
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<>());
    /**
     * With a single thread, loads run one at a time, in the order they were asked for.
     */
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    public Bitmap getBigImage(String url) {
        Bitmap image = mBigImages.get(url);
        // add returns false while the URL is loading, so repeated misses queue it only once.
        if (image == null && mLoading.add(url)) {
            mLoader.execute(() -> load(url));
        }
        return image;
    }

    private void load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image != null) {
                mBigImages.put(url, image);
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't load " + url, e);
        } finally {
            mLoading.remove(url);
        }
    }
}
