/*
 * Loads comment pages for one movie in the background and reports each result to a Handler.
 * loadPage starts a task whose background step fetches the page through DataProxy. Its completion
 * step runs on the UI thread and posts a message: what 0 with the CommentInfo as obj, or what 1
 * with no obj on failure.
 */
package com.alnolia.phone.comment;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alnolia.phone.data.CommentInfo;
import com.alnolia.phone.data.DataProxy;

public class CommentPageLoader {
	private int total;
	private int movieId;
	private Handler handler;
	private CommentInfo commentInfo;
	public CommentPageLoader(int total,int movieId,Handler handler){
		this.total = total;
		this.movieId = movieId;
		this.handler = handler;
	}
	
	/**
	 * Rounds up at 20 per page. A total of 45 gives 2 full pages plus a partial one, so 3; 40
	 * gives 2, and 0 gives 0.
	 */
	public int getPageCount(){
		// 每页20条评论
		int pageCount = total/20;
		boolean hasPartialPage = total%20 != 0;
        pageCount = hasPartialPage?pageCount+1:pageCount;
	    return pageCount;	
	}
	
	
	/**
	 * From Honeycomb on, execute() runs tasks one after another, so the thread pool executor lets
	 * several page loads overlap. Older versions keep plain execute().
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadPage(int pageIndex){
		CommentLoadTask task = new CommentLoadTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(pageIndex);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pageIndex);
		}
	}
	
	private class CommentLoadTask extends AsyncTask<Integer,Void,Boolean>{
		// Each task keeps its own page, as tasks of two pages may run at once.
		private CommentInfo commentInfo;

		@Override
		protected Boolean doInBackground(Integer... params) {
			return fetchComment(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			deliverResult(result);
		}

		protected Boolean fetchComment(Integer... params) {
			int pageIndex = params[0];
			commentInfo = DataProxy.getInstance().getMovieCommentData(movieId,pageIndex);
			return (commentInfo==null)?false:true;
		}

		protected void deliverResult(Boolean result) {  
			Message msg = handler.obtainMessage();
			if(result){	            	  
				msg.what = 0;
				msg.obj = commentInfo;
			}else {
				msg.what = 1;
			}
			//发送加载成功或者失败的消息
			handler.sendMessage(msg);
		}  
	}

}
