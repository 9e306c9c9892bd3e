/*
 * Fetches the body of one URL off the main thread with URLLoader and hands it, with that URL, to
 * the callback on the main thread unless the task was cancelled. The URL is stored in
 * doInBackground and read in onPostExecute so the callback can tell which request answered.
 */
package com.alnolia.phone.ipdetect;

import android.os.AsyncTask;

import com.alnolia.phone.data.URLLoader;

/**
 * 基础后台加载任务
 * 
 */
class IpInfoLoadTask extends AsyncTask<String, Void, String> {

    private LoadCallback listener;

    private String url;

    public IpInfoLoadTask(LoadCallback callback) {
        this.listener = callback;
    }

    protected String loadUrl(String... urls) {
        // Only the first URL is loaded; passing none throws on the worker thread.
        if (null == urls || urls.length == 0) {
            throw new IllegalArgumentException("url can't be null.");
        }
        url = urls[0];
        return new URLLoader().load(url);
    }

    protected void deliver(String result) {
        // Cancelled tasks stay silent, which lets IpAreaDetector replace a running task.
        if (!isCancelled() && listener != null) {
            listener.onLoaded(result, url);
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        return loadUrl(urls);
    }

    @Override
    protected void onPostExecute(String result) {
        deliver(result);
    }

    public interface LoadCallback {
        public void onLoaded(String result, String url);
    }
}
