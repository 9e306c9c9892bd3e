/*
 * Gives list adapters one ImageLoader field that subclasses read directly when binding rows.
 */
package com.alnolia.phone.adapter;

import android.widget.BaseAdapter;

import com.alnolia.image.ImageLoader;

/**
 * Base for adapters that share one ImageLoader; it stays null until setImageLoader is called.
 */
public abstract class ImageLoadingAdapter extends BaseAdapter {

    protected ImageLoader imageLoader;
    
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
    
    /**
     * Set shared image loader
     * @param imageLoader the shared image loader
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
