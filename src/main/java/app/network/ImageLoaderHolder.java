/*
 * Returns the shared Universal Image Loader singleton. On first use it initializes the loader with
 * memory and disk caching on by default and a configuration built from the caller's Context.
 */
package app.network;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHolder {
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Skipped when the singleton is already set up, for example by DefaultImageLoader, in
        // which case the given Context is ignored.
        if (!imageLoader.isInited()) {
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            DisplayImageOptions options = optionsBuilder.build();
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            builder.defaultDisplayImageOptions(options);
            imageLoader.init(builder.build());
        }
        return imageLoader;
    }
}
