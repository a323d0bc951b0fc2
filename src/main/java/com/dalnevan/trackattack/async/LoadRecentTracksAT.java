/*
 * Builds a short list of recently raced tracks for one configuration. Ids come from the local race
 * history, each track is fetched through AzureGateway2, and the matches are shown in the
 * fragment's TrackAdapter.
 */
package com.dalnevan.trackattack.async;

import android.os.AsyncTask;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.adapters.TrackAdapter;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.fragment.TrackListFragment;

import java.util.ArrayList;
import java.util.List;

public class LoadRecentTracksAT extends AsyncTask<Void, Void, List<RM_RaceTrack>> {

	private final TrackListFragment fragment;
	private final TrackAdapter adapter;
	private final RM_RaceTrackConfiguration config;
	
	public LoadRecentTracksAT(TrackListFragment fragment, RM_RaceTrackConfiguration config) {
		super();
		this.adapter = (TrackAdapter) fragment.getListAdapter();
		this.fragment = fragment;
		this.config = config;
	}
	
	@Override
	protected void onPreExecute() {
		fragment.setEmptyText(R.string.common_loading);
	}

	@Override
	protected List<RM_RaceTrack> doInBackground(Void... params) {
		List<RM_RaceTrack> tracks = new ArrayList<RM_RaceTrack>();
		List<String> doneTrackIDs = new ArrayList<String>();
		List<String> ids = LocalDataAccess.getLastRacedTracksIds();
		for (String id : ids) {
			// An id that already produced a track is skipped, so a track raced several times
			// appears once.
			if (doneTrackIDs.contains(id)) continue;
			RM_RaceTrack t = AzureGateway2.getTrack(id);
			if (t == null) continue;
			// Tracks that cannot be fetched or belong to another configuration are left out.
			if (t.getConfigurationID() == config.getConfigurationID()) {
				doneTrackIDs.add(id);
				tracks.add(t);
			}
			// The check follows the add, so the list stops once it holds four tracks.
			if (tracks.size() > 3) {
				break;
			}
		}
		return tracks;
	}

	@Override
	protected void onPostExecute(List<RM_RaceTrack> result) {
		// An empty result leaves the adapter's current entries in place; only the empty text
		// changes.
		if (result != null && !result.isEmpty()) {
			adapter.clear();
			for (RM_RaceTrack t : result) {
				adapter.add(t);
			}
		}
		fragment.setEmptyText(R.string.msg_no_recent_tracks);
	}

}
