package com.MiraLor.Camilo_Echeverry.bestsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of
 * them are gone.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete (boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask (DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute (Boolean deleted) {
		callback.onComplete(deleted);
	}
}
