/*
 * Lists, finds and deletes LocalVideo rows, keyed by file path.
 */
package com.alnolia.data.local;

import android.content.Context;

import java.util.List;

public class LocalVideoDao extends BaseDao<LocalVideo> {
    
    public LocalVideoDao(Context context) {
        super(context, LocalVideo.class);
    }
    
    public List<LocalVideo> find() {
        // Returns all rows, newest updated_at first.
        return find(null, null, null, null, "updated_at DESC");
    }
    
    public void deleteByPath(String path) {
        deleteBy("path", path);
    }
    
    public LocalVideo findByPath(String path) {
        return findBy("path", path);
    }
}
