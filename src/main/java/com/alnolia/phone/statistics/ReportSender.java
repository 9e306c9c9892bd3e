/*
 * Sends statistics requests one at a time as HTTP GETs whose query string is the request's encoded
 * parameters. report appends to a FIFO queue and starts a background task only when none is
 * running. When that task finishes, onPostExecute clears it and takes the next request, so the
 * queue drains in order. getInstance creates the shared instance lazily, and shutdown drops queued
 * requests and cancels the current task.
 */
package com.alnolia.phone.statistics;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.log.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReportSender {
	
	private final static Logger logger = Logger.getLogger(ReportSender.class);
	
	private static ReportSender instance = null;
	private final HttpParams params;
	private Queue<StatRequest> queue;
	/**
	 * Null means no send is in flight; report and sendNext use this to keep at most one task
	 * running.
	 */
	private SendTask sendTask;

	private ReportSender() {
		this.sendTask = null;
		this.queue = new LinkedList<StatRequest>();
		this.params = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 10000 ms, and every request reuses
		// these params.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
	}
	
	public static void init() {
		instance = new ReportSender();
	}

	public static void shutdown() {
		instance.cancelAll();
		instance = null;
	}

	private void send(StatRequest record) {
		logger.debug("do report. request: [{}]", record);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String url = "http://collector.example/?" + record;
		HttpGet httpGet = new HttpGet(url);
		logger.debug("report url: {}", httpGet.getURI());
		httpGet.setParams(params);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			// Only a 304 Not Modified status is logged as success. Any other status, or an
			// exception, is only logged, and the request is not queued again.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				logger.debug("report success.");
			} else {
				logger.warn("report failed. status={}", response.getStatusLine());
			}
		} catch (ClientProtocolException e) {
			logger.warn("report failed. msg={}", e.getMessage());
		} catch (IOException e) {
			logger.warn("report failed. msg={}", e.getMessage());
		}
	}

	public static ReportSender getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	private void cancelAll() {
		queue.clear();
		if (null != sendTask) {
			sendTask.cancel(true);
			sendTask = null;
		}
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void sendNext() {
    	assert(sendTask == null);
    	logger.debug("do report. statistics.size={}", queue.size());
		if (!queue.isEmpty()) {
			sendTask = new SendTask();
			final StatRequest record = queue.remove();
			// Below Honeycomb plain execute is used; from Honeycomb on, the task is explicitly put
			// on the thread pool executor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				sendTask.execute(record);
			} else {
				sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record);
			}
		} else {
			logger.debug("all statistics reported.");
		}
    }

    public void report(StatRequest record) {
    	logger.debug("new report. request: [{}]", record);
    	queue.add(record);
    	if (sendTask == null) {
			sendNext();
		}
    }

	private class SendTask extends AsyncTask<StatRequest, Integer, Void> {

		@Override
		protected Void doInBackground(StatRequest... params) {
			send(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			sendTask = null;
			sendNext();
		}

	}
}
