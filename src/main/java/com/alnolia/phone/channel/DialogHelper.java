/*
 * Keeps a single app-wide loading dialog and the episode loader it guards in static fields.
 * Showing a new dialog first closes any earlier one, and cancelling the dialog stops the stored
 * loader.
 */
package com.alnolia.phone.channel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

public class DialogHelper {

	/**
	 * Static, so at most one dialog exists at a time; it is null while none is shown.
	 */
	private static ProgressDialog progressDialog;
	private static EpisodeLoader episodeLoader;

	private static final Logger logger = Logger.getLogger(DialogHelper.class);
	
	/**
	 * Shared by every dialog this class shows, so a cancel always acts on whichever loader is
	 * stored when it fires.
	 */
	private static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			logger.debug("cancel dialog.");
			cancelLoading();
		}
		
	};

	/**
	 * Cancelling the dialog cancels the loader's load.
	 */
	public static void showProgressDialog(Context context, EpisodeLoader loader) {
		hideProgressDialog();
		episodeLoader = loader;
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true,
				true, cancelListener);
	}

	public static void dismissDialog() {
		hideProgressDialog();
	}

	private static void cancelLoading() {
		// Clearing the reference after cancelling makes a second cancel a no-op.
		if (episodeLoader != null) {
			episodeLoader.cancel();
			episodeLoader = null;
		}
	}

	private static void hideProgressDialog() {
		if (progressDialog != null) {
			// Uses cancel rather than dismiss, so the registered cancel listener also runs and
			// stops the stored loader.
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
