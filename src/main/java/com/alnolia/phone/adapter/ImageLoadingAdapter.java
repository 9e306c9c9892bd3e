package com.alnolia.phone.adapter;

import android.widget.BaseAdapter;

import com.alnolia.image.ImageLoader;

/**
 * Base for adapters that share one ImageLoader; it stays null until setDataSource is called.
 */
public abstract class ImageLoadingAdapter extends BaseAdapter {

    protected ImageLoader dataSource;
    
    public ImageLoader getDataSource() {
        return dataSource;
    }
    
    /**
     * Set shared image loader
     * @param dataSource the shared image loader
     */
    public void setDataSource(ImageLoader dataSource) {
        this.dataSource = dataSource;
    }
}
