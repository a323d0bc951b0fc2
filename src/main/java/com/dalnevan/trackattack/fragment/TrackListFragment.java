/*
 * Shows a list of race tracks that starts a race when one is chosen. Factory methods attach the
 * adapter, and the recent-tracks variant also starts LoadRecentTracksAT. On a tap, the track is
 * validated against the app's selected track type. A valid track is stored with its recording
 * mode, then the race screen opens and the host activity finishes. Only the track IDs and the
 * empty-text resource are saved across recreation, and ReloadAT fetches the tracks again by ID
 * from the server.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.adapters.TrackAdapter;
import com.dalnevan.trackattack.async.LoadRecentTracksAT;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.FlurryUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends SherlockListFragment {

	private TextView empty;
	/**
	 * Bundle key for the saved track IDs.
	 */
	private static final String TRACK_IDS_KEY = "tids";
	/**
	 * Bundle key for the saved empty-text resource.
	 */
	private static final String EMPTY_TEXT = "etxt";

	/**
	 * The value -1 means no custom empty text has been chosen.
	 */
	private int emptyText = -1;

	/**
	 * May be called before the view exists: the value is stored and applied later in onCreateView.
	 * Passing -1 leaves the shown text unchanged.
	 */
	public void setEmptyText(int txtRes) {
		if (empty != null && txtRes != -1) {
			empty.setText(txtRes);
		}
		this.emptyText = txtRes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_track_list, container, false);
		empty = (TextView) v.findViewById(android.R.id.empty);	
		if (empty != null && emptyText != -1) {
			empty.setText(emptyText);
		}
		return v;
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (getListAdapter() != null) {
			// One ID per adapter row, so a list of 3 tracks saves 3 IDs. With no adapter, an empty
			// array is saved and the reload yields an empty list.
			String[] ids = new String[getListAdapter()
			                          				.getCount()];
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				ids[i] = ((TrackAdapter) getListAdapter())
						.getItem(i).getRaceTrackID();
			}
			outState.putStringArray(TRACK_IDS_KEY, ids);
		} else {
			outState.putStringArray(TRACK_IDS_KEY, new String[0]);
		}
		outState.putInt(EMPTY_TEXT, emptyText);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// savedInstanceState is null on first creation, when the list comes from the adapter
		// attached by a factory method.
		if (savedInstanceState != null) {
			
			if (savedInstanceState.containsKey(EMPTY_TEXT)) {
				setEmptyText(savedInstanceState.getInt(EMPTY_TEXT, -1));
			}
			
			if (savedInstanceState.containsKey(TRACK_IDS_KEY)) {
				new ReloadAT(savedInstanceState.getStringArray(TRACK_IDS_KEY)).execute();
			}
		}
	}

	/**
	 * The arguments Bundle stays empty, and the adapter is attached before the fragment is added
	 * to any activity.
	 */
	public static TrackListFragment createNew(Activity ctx) {
		TrackListFragment fragment = new TrackListFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		TrackAdapter adapt = new TrackAdapter(ctx);
		
		fragment.setListAdapter(adapt);

		return fragment;
	}
	
	public static TrackListFragment createNewRecent(Activity ctx, RM_RaceTrackConfiguration config) {
		TrackListFragment fragment = new TrackListFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		TrackAdapter adapt = new TrackAdapter(ctx);
		
		fragment.setListAdapter(adapt);
		
		// Recent tracks start loading at once with a reference to the new fragment, before it is
		// attached.
		new LoadRecentTracksAT(fragment, config).execute();

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The click listener is set again on each resume.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				TrackAdapter adapter = (TrackAdapter) getListAdapter();

				RM_RaceTrack track = adapter.getItem(position);
				
				// validate returns null when the track can be raced, or an error text that is put
				// into the err_cannot_race message.
				String err = track.validate(TrackAttackApp.getInstance().getSelectedTrackType());
				
				if (err != null) {
					
					Toast.makeText(getActivity(), String.format(getString(R.string.err_cannot_race), err) ,Toast.LENGTH_SHORT).show();
					
				} else {
					// Store selected track
					TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);

					// Mode
					TrackAttackApp.getInstance().setRecordingMode(
							TrackAttackApp.getInstance().getSelectedTrackType().isLapBased() ? TrackMode.RUN_LAP
									: TrackMode.RUN_POINT_TO_POINT);
					FlurryUtils
							.recordingScreenOpened(FlurryUtils.RaceStartSource.DRIVE_SCREEN);
					startActivity(new Intent(getActivity(), RaceActivity.class));
					// Finishing the host removes it from the back stack, so leaving the race
					// screen does not return to this list.
					getActivity().finish();
				}
			}
		});
	}


	private class ReloadAT extends AsyncTask<Void, Void, List<RM_RaceTrack>> {
		
		private String[] ids;

		
		public ReloadAT(String[] ids) {
			super();
			this.ids = ids;
		}


		@Override
		protected List<RM_RaceTrack> doInBackground(Void... params) {
			ArrayList<RM_RaceTrack> tracks = new ArrayList<RM_RaceTrack>();
			// Tracks the server does not return are skipped, so 3 saved IDs with one missing give
			// 2 rows. A null array gives an empty list.
			if (ids != null) {
				for (String id : ids) {
					RM_RaceTrack track = AzureGateway2.getTrack(id);
					if (track != null) {
						tracks.add(track);
					}
				}
			}
			return tracks;
		}
		
		@Override
		protected void onPostExecute(List<RM_RaceTrack> result) {
			// If the fragment has lost its activity by now, the result is dropped.
			if (getActivity() != null) {
				// A new adapter replaces whatever list was shown.
				TrackAdapter adapter = new TrackAdapter(getActivity());
				adapter.setData(result);
				setListAdapter(adapter);
			}
		}
		
		
	}
}
