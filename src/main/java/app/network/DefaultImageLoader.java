/*
 * Returns the process-wide Universal Image Loader instance. On first use it initializes the loader
 * with memory and disk caching on by default and the application context from MyApplication.
 */
package app.network;

import com.valrovo.reader.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class DefaultImageLoader {
    public static ImageLoader getDefaultImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Whichever of this method or ImageLoaderHolder runs first decides the configuration;
        // later calls return the instance unchanged.
        if (!imageLoader.isInited()) {
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            DisplayImageOptions options = optionsBuilder.build();
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(MyApplication.context);
            builder.defaultDisplayImageOptions(options);
            imageLoader.init(builder.build());
        }
        return imageLoader;
    }
}
