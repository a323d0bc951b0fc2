/*
 * Lists the locally cached race tracks, with text search, a refresh button and a favorites-only
 * toggle. The adapter is created once per fragment. TracksLoader clears it, loads all cached
 * tracks or only favorites in the background, then sets the data and the count label. A
 * DataSetObserver keeps the count label in step with the adapter; it is registered in
 * onActivityCreated and removed in onDestroyView. Item clicks are passed to the host activity only
 * when it implements TrackSelectedListener.
 */
package com.dalnevan.trackattack.fragment;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.adapters.TrackAdapter;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.domain.FavoriteType;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackDbFragment extends SherlockListFragment {

	private TextView totalTracks;
	private TextView empty;
	private ImageView btnRefresh;
	
	/**
	 * This instance field is not saved to a Bundle. It survives view recreation only while the
	 * same fragment instance is kept, and TracksLoader reads it in the background.
	 */
	private boolean favoritesOnly = false;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_track_db, container, false);
		// filter and btnFavFilter are declared further down, but are assigned here with the other
		// views.
		filter = (EditText) v.findViewById(R.id.txt_search_track);
		totalTracks = (TextView) v.findViewById(R.id.txt_track_db_size);
		empty = (TextView) v.findViewById(android.R.id.empty);
		btnRefresh = (ImageView) v.findViewById(R.id.btn_refresh);
		btnFavFilter = (ImageView) v.findViewById(R.id.btn_fav);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null adapter means first creation, so loading starts. An existing adapter means the
		// view was rebuilt, so only the labels and favorites icon are restored, without a reload.
		if (getListAdapter() == null) {
			TrackAdapter adapter = new TrackAdapter(getActivity(), false);
			setListAdapter(adapter);
			
			new TracksLoader().execute();
			
		} else {
			empty.setText(R.string.msg_track_db_is_empty);
			String txt = getString(R.string.msg_local_tracks_db_size);
			totalTracks.setText(String
					.format(txt, getListAdapter().getCount()));
			btnFavFilter.setImageResource(favoritesOnly ? R.drawable.ic_action_fav_selected : R.drawable.ic_action_fav);
		}
		
		// Each keystroke runs the adapter's Filter with the full current text.
		filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TrackAdapter adapter = (TrackAdapter) getListAdapter();
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The count can change through loading or filtering. The guards skip the update once the
		// fragment has lost its activity or is detached, because getString needs an attached
		// fragment.
		countObserver = new DataSetObserver() {

			@Override
			public void onChanged() {
				if (getActivity() != null) {
					super.onChanged();
					if (!isDetached()) {
						String txt = getString(R.string.msg_local_tracks_db_size);
						totalTracks
								.setText(String
										.format(txt, getListAdapter().getCount()));
					}
				}
			}
		};
		// A new observer is registered on each onActivityCreated, and onDestroyView unregisters
		// it, so only one is active per view.
		getListAdapter().registerDataSetObserver(countObserver);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,View v, int position, long id) {
				if (getActivity() != null 
						&& getActivity() instanceof TrackSelectedListener) {
					TrackAdapter adapter = (TrackAdapter) getListView().getAdapter();
					((TrackSelectedListener) getActivity()).onTrackSelected(adapter.getItem(position));
				}
			}
		});
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TracksLoader().execute();
			}
		});
		
		btnFavFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag flips first, so the icon and the reload both see the new state.
				favoritesOnly = !favoritesOnly;
				TrackDbFragment.this.btnFavFilter.setImageResource(favoritesOnly ? R.drawable.ic_action_fav_selected : R.drawable.ic_action_fav);
				new TracksLoader().execute();
			}
		});
		
	}
	
	@Override
	public void onDestroyView() {
		// The observer is removed before the view goes away, so adapter changes no longer write
		// into the old totalTracks view.
		if (countObserver != null && getListAdapter() != null) {
			getListAdapter().unregisterDataSetObserver(countObserver);
			countObserver = null;
		}
		super.onDestroyView();
	}
	
	private EditText filter;
	private ImageView btnFavFilter;
	private DataSetObserver countObserver;

	/**
	 * Implemented by the host activity to receive the track tapped in the list.
	 */
	public interface TrackSelectedListener {
		
		void onTrackSelected(RM_RaceTrack track);
	}
	

	public class TracksLoader extends AsyncTask<Void, Void, List<RM_RaceTrack>> {

		@Override
		protected void onPreExecute() {
			// Clears the list and shows the loading text and a count of 0 until onPostExecute
			// fills them.
			TrackAdapter adapter = (TrackAdapter) getListAdapter();
			adapter.clear();
			empty.setText(R.string.common_loading);
			String txt = getString(R.string.msg_local_tracks_db_size);
			totalTracks.setText(String.format(txt, 0));
			
		}
		
		@Override
		protected List<RM_RaceTrack> doInBackground(Void... params) {
			// The favorites path calls getTrack once per favorite, so the list follows the
			// favorites' order.
			if (favoritesOnly) {
				List<Favorite> favs = LocalDataAccess.getFavorites(FavoriteType.TRACK);
				List<RM_RaceTrack> tracks = new ArrayList<RM_RaceTrack>();
				for (Favorite favorite : favs) {
					tracks.add(LocalDataAccess.getTrack(favorite.getId()));
				}
				return tracks;				
			} else {
				return  LocalDataAccess.getAllCachedTracks();
			}
		}
		
		@Override
		protected void onPostExecute(List<RM_RaceTrack> result) {
			// Any exception here is swallowed, for example getString after the fragment has
			// detached, so a late result updates nothing.
			try {
				TrackAdapter adapter = (TrackAdapter) getListAdapter();
				adapter.setData(result);
				empty.setText(R.string.msg_track_db_is_empty);
				String txt = getString(R.string.msg_local_tracks_db_size);
				totalTracks
						.setText(String
								.format(txt, result.size()));
			} catch (Exception e) {
			}
		}
		
	}


}
