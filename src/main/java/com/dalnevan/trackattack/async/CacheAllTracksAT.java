/*
 * Downloads every track from the remote service in pages and stores each one locally, reporting
 * progress to an optional observer. onPreExecute registers the running task on the app singleton
 * and onPostExecute clears it, so the app holds the task only while it runs. setObserver lets a
 * new observer attach mid-run and replays the latest message. Progress strings are formatted in
 * the background and delivered through publishProgress to onProgressUpdate on the UI thread.
 */
package com.dalnevan.trackattack.async;

import android.os.AsyncTask;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.List;

import timber.log.Timber;

public class CacheAllTracksAT extends AsyncTask<Object, Object, Object> {
	
	public static interface CacheTracksObserver {
		public void onShowMessage(String text);
		public void onCacheEnds(String result);
	}

	/**
	 * Tracks requested per page; also the step of the offset shown in progress messages.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Sum of tracks actually returned by all pages; zero selects the error message at the end.
	 */
	private int downloadedTracksCount = 0;
	private CacheTracksObserver observer;
	private String lastDialogMessage = null;
	private String downloadingTracksMessage;
	private String downloadingTracksPattern;
	private String savingTracksPattern;
	
	public CacheAllTracksAT(CacheTracksObserver observer) {
		super();
		this.observer = observer;
	}
	
	public void setObserver(CacheTracksObserver observer) {
		this.observer = observer;
		if (observer != null) {
			// Before any progress has been stored, the initial downloading message is shown
			// instead.
			if (lastDialogMessage != null)
				observer.onShowMessage(lastDialogMessage);
			else
				observer.onShowMessage(TrackAttackApp.getInstance().getString(R.string.msg_dialog_cache_all_tracks_download_message));
		}
	}
	
	@Override
	protected void onPreExecute() {
		TrackAttackApp.getInstance().setCacheAllTracksAsyncTask(this);
		// Strings are read here, on the UI thread, before doInBackground formats them.
		downloadingTracksMessage = 
				TrackAttackApp.getInstance().getString(R.string.msg_dialog_cache_all_tracks_download_message);
		downloadingTracksPattern = 
				TrackAttackApp.getInstance().getString(R.string.msg_dialog_cache_all_tracks_download);
		savingTracksPattern = 
				TrackAttackApp.getInstance().getString(R.string.msg_dialog_cache_all_tracks_save);
		if (observer != null) {
			observer.onShowMessage(downloadingTracksMessage);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		int availableTracks = AzureDataAccessHttpRaw.getTracksCount();
		// A count of zero or less skips the download, leaving the total at zero.
		if (availableTracks > 0) {
			int page = 0;
			do {
				Timber.i("CACHE TRACK. page=" + page + " saved = " + LocalDataAccess.getCachedTracksCount());
				// Messages show the page's starting offset, not the number of tracks saved so far.
				publishProgress(String.format(downloadingTracksPattern, page * PAGE_SIZE, availableTracks));
				List<RM_RaceTrack> downloadedTracks = 
						AzureGateway2.getTracks(page * PAGE_SIZE, PAGE_SIZE);
				downloadedTracksCount += downloadedTracks.size();
				publishProgress(String.format(savingTracksPattern, page * PAGE_SIZE, availableTracks));
				for (RM_RaceTrack t : downloadedTracks) {
					LocalDataAccess.update(t);
				}
				page++;
				
			} while (page * PAGE_SIZE < availableTracks);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (observer != null) {
			String msg = TrackAttackApp.getInstance().getString(R.string.err_dialog_cache_all_tracks);
			// Any nonzero total, even a partial one, is reported as a result with that count.
			if (downloadedTracksCount != 0) {
				msg = String.format(
						TrackAttackApp.getInstance().getString(R.string.msg_dialog_cache_all_tracks_result), 
						String.valueOf(downloadedTracksCount));
			}
			observer.onCacheEnds(msg);
		}
		// Unregisters the task from the app once it has finished.
		TrackAttackApp.getInstance().setCacheAllTracksAsyncTask(null);
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		if (observer != null) {
			try {
				// Kept so setObserver can replay it; exceptions thrown by the observer are
				// ignored.
				lastDialogMessage = values[0].toString();
				observer.onShowMessage(lastDialogMessage);
			}
			catch (Exception e) {}
		}
	}

}
