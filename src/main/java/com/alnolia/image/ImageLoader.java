/*
 * Loads image URLs into views on a shared pool of three daemon threads and posts each decoded
 * bitmap back to the main thread. display records the latest URL per view in a map shared by all
 * loaders. It then shows a memory hit or the default image at once, and either queues the load or,
 * while paused, parks it. Each job checks that map before loading and again before showing, so a
 * view reused for another URL never shows an outdated image.
 */
package com.alnolia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alnolia.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 把图片 URL 加载到 ImageView：先显示默认图，在后台线程读缓存或下载并解码，回到主线程显示。
 * 同一个 ImageView 只显示最后一次请求的图片（列表复用行时旧请求的结果被丢弃）。
 */
public class ImageLoader {

    private static final Logger LOG = Logger.getLogger(ImageLoader.class);

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** 每个 ImageView 最后请求的 URL，所有加载器共用 */
    private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

    /**
     * Results are posted to the main looper because views may only be touched there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 暂停期间的请求，恢复时再发出 */
    private final Map<ImageView, String> pausedRequests = new LinkedHashMap<ImageView, String>();

    private ImageCacheConfig config;

    /**
     * Null means no default, so showDefault leaves whatever the view showed before.
     */
    private Integer defaultImage;

    private boolean cacheEnabled = true;

    private boolean paused;

    private ImageLoader() {
    }

    /**
     * 每次调用都创建新的加载器
     */
    public static ImageLoader create(Context context) {
        // The context is not used. Every loader starts with no config, no default image, the cache
        // enabled and not paused.
        return new ImageLoader();
    }

    public static ImageLoader getInstance(Context context) {
        return create(context);
    }

    public static ImageLoader from(Context context) {
        return create(context);
    }

    public void setConfig(ImageCacheConfig config) {
        this.config = config;
    }

    public void setCacheConfig(ImageCacheConfig config) {
        setConfig(config);
    }

    public void setImageCache(ImageCacheConfig config) {
        setConfig(config);
    }

    public void setDisplayOptions(ImageCacheConfig config) {
        setConfig(config);
    }

    public ImageCacheConfig getConfig() {
        return config;
    }

    /**
     * false 时不读写内存缓存；磁盘缓存照常写入，离线时仍可用 getConfig().getCachedImage 查到
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * 加载完成前显示的图片资源
     */
    public void setDefaultImage(int resId) {
        this.defaultImage = resId;
    }

    public void setPlaceholder(int resId) {
        setDefaultImage(resId);
    }

    /**
     * 未设置时为 null
     */
    public Integer getDefaultImage() {
        return defaultImage;
    }

    /**
     * 暂停时新的请求只记下来，恢复时一起发出
     */
    public void setPaused(boolean paused) {
        synchronized (pausedRequests) {
            // Set under the same lock that display checks, so a request is either parked or
            // submitted, never lost between the two.
            this.paused = paused;
            if (!paused) {
                // Parked requests go out in the order each view was first parked. A view asked for
                // twice while paused keeps only its last URL.
                for (Map.Entry<ImageView, String> entry : pausedRequests.entrySet()) {
                    submit(entry.getValue(), entry.getKey());
                }
                pausedRequests.clear();
            }
        }
    }

    public void display(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        synchronized (requests) {
            // Recorded even for an empty URL, so a load still running for the view's previous URL
            // is dropped when it finishes.
            requests.put(imageView, url);
        }
        if (TextUtils.isEmpty(url)) {
            showDefault(imageView);
            return;
        }
        // A memory hit is shown at once with no job. With the cache disabled or no config, the
        // memory level is skipped.
        Bitmap cached = (config != null && cacheEnabled) ? config.getMemoryImage(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        showDefault(imageView);
        synchronized (pausedRequests) {
            if (paused) {
                pausedRequests.put(imageView, url);
                return;
            }
        }
        submit(url, imageView);
    }

    public void displayImage(String url, ImageView imageView) {
        display(url, imageView);
    }

    public void loadImage(String url, ImageView imageView) {
        display(url, imageView);
    }

    private void showDefault(ImageView imageView) {
        if (defaultImage != null) {
            imageView.setImageResource(defaultImage);
        }
    }

    private void submit(final String url, final ImageView imageView) {
        // Captured now, so the job uses the settings in force when the request was made, even if
        // they change before it runs.
        final ImageCacheConfig cache = config;
        final boolean useMemory = cacheEnabled;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the download if the view has since been given another URL.
                if (!isRequested(imageView, url)) {
                    return;
                }
                final Bitmap bitmap = load(url, cache, useMemory);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the view may have been
                        // reassigned while the image loaded.
                        if (isRequested(imageView, url)) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static boolean isRequested(ImageView imageView, String url) {
        synchronized (requests) {
            // The URL here is never null, since display returns early for null or empty URLs. A
            // view missing from the map gives false.
            return url.equals(requests.get(imageView));
        }
    }

    /**
     * 缓存中有就用缓存，否则下载；下载到的字节写入磁盘缓存。失败时返回 null，默认图保留
     */
    private static Bitmap load(String url, ImageCacheConfig cache, boolean useMemory) {
        Bitmap bitmap = null;
        if (cache != null) {
            // Checks memory first, then disk. A disk hit is also put back into memory by
            // getCachedImage.
            bitmap = cache.getCachedImage(url);
        }
        if (bitmap == null) {
            byte[] data = download(url);
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null && cache != null) {
                    // Only bytes that decoded are written to disk, so a response that is not an
                    // image is never cached.
                    cache.putDiskImage(url, data);
                }
            }
        }
        if (bitmap != null && cache != null && useMemory) {
            cache.putMemoryImage(url, bitmap);
        }
        return bitmap;
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading. A timeout surfaces as an
            // IOException and yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.warn("image load failed. url={} status={}", url, conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LOG.warn("image load failed. url={} msg={}", url, e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
