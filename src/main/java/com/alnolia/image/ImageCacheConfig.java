/*
 * Keeps decoded images in a memory LRU bounded by bitmap bytes, and keeps the raw downloaded bytes
 * in files under the cache directory. ImageLoader reads through getCachedImage, which falls back
 * from memory to disk, and fills both levels after a download.
 */
package com.alnolia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.alnolia.log.Logger;
import com.alnolia.phone.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缓存：内存中按字节数计的 LruCache，磁盘上为应用缓存目录下的子目录，文件名是图片 URL 的 MD5，
 * 内容是下载到的原始字节
 */
public class ImageCacheConfig {

    private static final Logger LOG = Logger.getLogger(ImageCacheConfig.class);

    private final LruCache<String, Bitmap> memoryCache;

    private final File diskDir;

    private ImageCacheConfig(File diskDir, int memoryBytes) {
        this.diskDir = diskDir;
        this.memoryCache = new LruCache<String, Bitmap>(memoryBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts pixel bytes: a 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows,
                // giving 40000. The floor of 1 keeps every entry counted.
                return Math.max(1, value.getRowBytes() * value.getHeight());
            }
        };
    }

    /**
     * @param dir 缓存目录名，建在应用缓存目录下
     * @param memoryMegabytes 内存缓存的大小（MB）
     */
    public static ImageCacheConfig create(Context context, String dir, int memoryMegabytes) {
        File diskDir = new File(context.getCacheDir(), dir);
        // A failed mkdirs is only logged. Later disk writes then fail and are logged, and reads
        // find no files.
        if (!diskDir.isDirectory() && !diskDir.mkdirs()) {
            LOG.warn("can't create image cache dir {}", diskDir);
        }
        // For example, 4 MB gives 4194304 bytes. The product must fit in an int, so values of 2048
        // or more overflow.
        return new ImageCacheConfig(diskDir, memoryMegabytes * 1024 * 1024);
    }

    /**
     * 先查内存，再查磁盘（磁盘命中时放回内存）；都没有时返回 null
     */
    public Bitmap getCachedImage(String url) {
        Bitmap bitmap = getMemoryImage(url);
        if (bitmap == null) {
            File file = getDiskFile(url);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    Bitmap getMemoryImage(String url) {
        return memoryCache.get(url);
    }

    void putMemoryImage(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
    }

    void putDiskImage(String url, byte[] data) {
        File file = getDiskFile(url);
        // Writing to a temporary name and then renaming means a reader never decodes a
        // half-written file under the final name.
        File tmp = new File(diskDir, file.getName() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // If the rename fails, the temporary file is removed and the image is simply not
            // cached on disk.
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            LOG.warn(e);
            tmp.delete();
        }
    }

    private File getDiskFile(String url) {
        return new File(diskDir, DeviceUtils.md5(url));
    }

    /**
     * 清空内存缓存（内存不足时调用）；磁盘上的文件保留，之后仍可从磁盘读回
     */
    public void clear() {
        memoryCache.evictAll();
    }
}
