/*
 * Downloads one file at a time in the background and reports an integer result code to a listener
 * on the main thread. startDownload cancels any running task, marks the shared StatusHolder as
 * downloading, builds the target path under the app's external files directory and starts a
 * DownloadTask. That task either copies the response body to the path or, for a very short body,
 * parses the body as a code. The listener must be set before a task finishes, since deliverResult
 * calls it directly. showErrorToast maps result codes to toast text.
 */
package com.alnolia.phone.detail;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.phone.download2.StatusHolder;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;

public class VideoDownloader {
	private Context context;
	/**
	 * Shared with the running task through DeviceUtils.copyToFile; set to 1 when a download starts
	 * and to 2 when one is canceled.
	 */
	private StatusHolder state = null;
	private String targetPath = null;
	
	DownloadListener listener;
	private DownloadTask task;
	
	public VideoDownloader(Context context){
		state = new StatusHolder();
		this.context = context;
	}
	
	private void cancelTask() {
		if (task != null) {
			task.cancelDownload();
			task = null;
		}
	}

	/**
	 * A code with no matching case leaves the message empty, but a toast is still shown. 777777
	 * and 444444 are the values download sets itself; the other codes can arrive through the
	 * short-body parse.
	 */
	public static void showErrorToast(Context context, int result) {
		String msg = "";
		switch (result) {
		case 777777:
			msg = "成功下载蓝光证书";
			break;
		case 444444:
			msg = "网络访问异常, 请重试";
			break;
		case 706:
			msg = "找不到VideoKey";
			break;
		case 11:
			msg = "登录验证失败";
			break;
		case 21:
			msg = "影片没上线";
			break;
		case 49:
			msg = "未购买";
			break;
		case 708:
			msg = "当前影片已超出IP验证次数";
			break ;
		}
		DeviceUtils.showToast(context, msg, android.widget.Toast.LENGTH_SHORT);
	}

	public void setListener(DownloadListener listener){
		this.listener = listener;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startDownload(String filename , String url){
		// The old task is canceled first, which sets state to 2, and the line below then
		// overwrites that with 1 for the new download.
		cancelTask();
		// 1: downloading
		state.state = 1;
		StringBuffer sb = new StringBuffer();
		// For filename "ep1" the path becomes the external storage path followed by
		// /Android/data/, the package name, /files/downloads/ and ep1.xvx.xlsn.
		sb.append(DeviceUtils.getExternalStoragePath())
			.append("/Android/data/")
			.append(context.getPackageName())
			.append("/files/downloads/")
			.append(filename)
			.append(".xvx.xlsn");
		targetPath = sb.toString();
		task = new DownloadTask();
		// From Honeycomb on, execute runs tasks one after another, so the thread pool executor is
		// named there to keep this download from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(url);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,url);
		}
	}
	
	
	public interface DownloadListener {
		public void onResult(int result);
	}
	
	private class DownloadTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return download(params);
		}

		protected Integer download(String... params) {
			String url = null;
			if (params != null && params.length > 0) {
				url = params[0];
			}
			Integer result = null ;
			InputStream in = null;
			try {
				// The length comes from a separate request made before the body is fetched.
				long length = HttpUtils.getContentLength(url);
				in = HttpUtils.getContent(url);
				if (in != null) {
					// a short body carries a numeric result code instead of the file
					if(length <= 10){
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line = null ;
						String text = "" ;
						while ((line=br.readLine())!=null){
							text = text+line;
						}
						// A body of "49" returns 49 straight to the listener, and nothing is
						// written to disk.
						int rc = Integer.valueOf(text);
						return rc;
					}else{
						File target = new File(targetPath);
						// An existing file is deleted and recreated, so the copy always starts
						// from an empty file.
						if(target.exists()){
							target.delete();
							target.createNewFile();
						}else{
							target.createNewFile();
						}
						DeviceUtils.copyToFile(in, target, state);
						// Set only once copyToFile returns without throwing.
						result =777777 ;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Network and file errors both end as 444444.
				result =444444 ;
			} catch (IOException e) {
				e.printStackTrace();
				result =444444 ;
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Stays null when getContent returns no stream.
			return result;
		}
		
		public void cancelDownload() {
			// 2: canceling
			state.state = 2;
			// cancel(true) interrupts the worker thread; a canceled AsyncTask gets onCancelled
			// instead of onPostExecute, so the listener is not called.
			cancel(true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			deliverResult(result);
		}

		protected void deliverResult(Integer result){
			listener.onResult(result);
			super.onPostExecute(result);
		}
	}
}
