/*
 * Finds tracks near the current location for a race configuration and splits them between two list
 * fragments, official tracks in one and user tracks in the other. The constructor takes each
 * fragment's TrackAdapter, and onPreExecute shows loading text in both. doInBackground blocks for
 * a location and then queries. onPostExecute refills the adapters and sets the empty texts.
 */
package com.dalnevan.trackattack.async;

import android.location.Location;
import android.os.AsyncTask;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.adapters.TrackAdapter;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.fragment.TrackListFragment;
import com.dalnevan.trackattack.utils.LocationHelper2;

import java.util.List;

import timber.log.Timber;

public class LoadNearbyTracksAT extends AsyncTask<Void, Void, List<RM_RaceTrack>> {

	private final TrackListFragment fragmentOff;
	private final TrackListFragment fragmentUsr;
	private final RM_RaceTrackConfiguration config;
	private final LocationHelper2 locHelper;
	private final TrackAdapter adapterOff;
	private final TrackAdapter adapterUsr;
	/**
	 * Set only in the background when the local query throws, and read on the UI thread in
	 * onPostExecute.
	 */
	private boolean failed;
	
	public LoadNearbyTracksAT(TrackListFragment fOff, TrackListFragment fUsr, RM_RaceTrackConfiguration config, LocationHelper2 locHelper) {
		super();
		this.adapterOff = (TrackAdapter) fOff.getListAdapter();
		this.fragmentOff = fOff;
		this.adapterUsr = (TrackAdapter) fUsr.getListAdapter();
		this.fragmentUsr = fUsr;
		this.config = config;
		this.locHelper = locHelper;
	}
	
	@Override
	protected void onPreExecute() {
		fragmentOff.setEmptyText(R.string.common_loading);
		fragmentUsr.setEmptyText(R.string.common_loading);
	}

	@Override
	protected List<RM_RaceTrack> doInBackground(Void... params) {
		List<RM_RaceTrack> tracks = null;
		// Blocks this background thread until the helper returns a location or null.
		Location loc = locHelper.getLocationSync();
		// A cancelled task, a missing location or a null configuration all return null without
		// setting failed, so both lists show their no-tracks text.
		if (!isCancelled() && loc != null) {
			if (config != null) {
				// the remote result is not used; the list is read from the local database
				AzureGateway2.getNearbyTracks(loc, config.getConfigurationID());
				try {
					// A failing local query is logged and leaves the result null, which shows as two
					// empty lists with the error text.
					tracks = LocalDataAccess.getNearbyTracks(loc, config);
				}
				catch (Exception e) {
					Timber.e(e, "Loading nearby tracks failed");
					failed = true;
				}
			}
		}
		return tracks;
	}

	@Override
	protected void onPostExecute(List<RM_RaceTrack> result) {
		// Both adapters are cleared first, so old entries go away even when the result is null.
		adapterOff.clear();
		adapterUsr.clear();
		if (result != null) {
			for (RM_RaceTrack t : result) {
				// Each track goes to exactly one list, chosen by its official flag.
				if (t.isOfficial()) {
					adapterOff.add(t);
				}
				else {
					adapterUsr.add(t);
				}
			}
		}
		// Replaces the loading text with the no-tracks messages, or the error text after a failure.
		fragmentOff.setEmptyText(failed ? R.string.common_error : R.string.msg_no_official_tracks);
		fragmentUsr.setEmptyText(failed ? R.string.common_error : R.string.msg_no_user_tracks);
	}

}
