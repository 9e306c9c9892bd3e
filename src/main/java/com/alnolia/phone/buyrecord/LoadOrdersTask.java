package com.alnolia.phone.buyrecord;

import android.os.AsyncTask;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.OrderList;

/**
 * Fetches a user's order list off the main thread through DataProxy, using the first string
 * parameter as the user id. It reports to a LoadCallback: onLoadStarted before the fetch and
 * onLoadCompleted with the result afterwards, both on the main thread where AsyncTask runs these
 * hooks.
 */
class LoadOrdersTask extends AsyncTask<String, Void, OrderList> {

    private static final Logger logger = Logger.getLogger(LoadOrdersTask.class);

    public interface LoadCallback {
        void onLoadStarted();

        void onLoadCompleted(OrderList orders);
    }

    private LoadCallback callback;

    public LoadOrdersTask(LoadCallback callback) {
        this.callback = callback;
    }
    
    protected OrderList fetchOrders(String ... params) {
        // A missing id throws on the background thread, so onLoadCompleted is never called.
        if(params == null || params.length < 1) {
            throw new IllegalArgumentException("user id is needed.");
        }
        return DataProxy.getInstance().getOrders(params[0]);
    }

    protected void deliverResult(OrderList result) {
        // Skipped once cancelled, so a superseded load cannot overwrite the state shown by a newer
        // one.
        if (!isCancelled() && callback != null) {
            callback.onLoadCompleted(result);
        }
    }

    @Override
    protected OrderList doInBackground(String... params) {
        return fetchOrders(params);
    }

    @Override
    protected void onPostExecute(OrderList result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onLoadStarted();
        }
    }
}
