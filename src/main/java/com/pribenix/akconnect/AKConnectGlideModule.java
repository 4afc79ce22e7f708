/*
 * Tunes Glide image loading for the app. It keeps the OkHttp-based network loading that the parent
 * module sets up, and shrinks the memory cache and bitmap pool to 30% of the sizes Glide would
 * compute for this device. It also gives Glide a 100 MB disk cache in the app's internal cache
 * directory.
 */
package com.pribenix.akconnect;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

/**
 * <div>AKConnect Glide module<br></div>
 */

public class AKConnectGlideModule extends OkHttpGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    	super.applyOptions(context, builder);

        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        // The calculator sizes both defaults for the current device; for example, a 20 MB default
        // cache becomes (int) (0.3 * 20 MB) = 6 MB below, and the cast drops any fraction of a
        // byte.
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();

        // Use 30% of the default memory cache and bitmap pool sizes
        int customMemoryCacheSize = (int) (0.3 * defaultMemoryCacheSize);
        int customBitmapPoolSize = (int) (0.3 * defaultBitmapPoolSize);

        builder.setMemoryCache(new LruResourceCache(customMemoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(customBitmapPoolSize));

        // 1024 * 1024 * 100 = 104,857,600 bytes, well inside int range.
        int diskCacheSize = 1024 * 1024 * 100;  // 100 MB disk cache
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    	// Only delegates to the OkHttp module, so its network components stay registered.
    	super.registerComponents(context, glide);
    }
}
