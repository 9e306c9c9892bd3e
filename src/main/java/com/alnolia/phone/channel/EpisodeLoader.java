/*
 * Fetches a movie's episode list on a background thread with an AsyncTask and reports start and
 * completion to one listener on the main thread. load cancels any running task before starting a
 * new one, so only the latest request delivers, and a cancelled task returns without calling
 * onComplete.
 */
package com.alnolia.phone.channel;

import android.os.AsyncTask;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;

public class EpisodeLoader {

	public interface EpisodeListener {

		void onStart();

		void onComplete(EpisodeList list);

	}

	private EpisodeTask task;
	private EpisodeListener listener;

	private static Logger logger = Logger.getLogger(EpisodeLoader.class);

	private class EpisodeTask extends AsyncTask<Integer, Void, EpisodeList> {

		/**
		 * Back-reference used to read the loader's listener at callback time, so a listener
		 * replaced by a later load is the one notified.
		 */
		EpisodeLoader owner;

		protected EpisodeList loadEpisodes(Integer... params) {
			// params: the movie's type and id
			return DataProxy.getInstance().getMovieEpisodes(params[0], params[1], false, false);
		}

		protected void deliverResult(EpisodeList result) {
			// A cancelled task skips delivery, so a superseded request never reaches the listener.
			if (isCancelled()) {
				return;
			}
			if (owner.listener != null) {
				owner.listener.onComplete(result);
			}
		}

		@Override
		protected EpisodeList doInBackground(Integer... params) {
			return loadEpisodes(params);
		}

		@Override
		protected void onPostExecute(EpisodeList result) {
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			if (owner.listener != null) {
				owner.listener.onStart();
			}
		}
	}

	public void load(int type, int id, EpisodeListener listener) {
		// Cancelling first keeps an earlier task from delivering over the new request.
		cancel();
		this.listener = listener;
		task = new EpisodeTask();
		task.owner = this;
		// type and id arrive in doInBackground as params[0] and params[1].
		task.execute(type, id);
	}

	public void cancel() {
		if (task != null) {
			// cancel(true) also interrupts the background thread; dropping the reference lets the
			// next load start a fresh task.
			task.cancel(true);
			task = null;
		}
	}
}
