/*
 * Searches locally stored race tracks by typed term and starts a race on the chosen track. The
 * last accepted term is saved in the instance state and restored in onActivityCreated, which also
 * fills the search box, attaches the editor listener and installs the adapter. onResume then
 * repeats the search, so results come back after recreation. Choosing a valid track stores it and
 * the recording mode in the app singleton, then replaces this activity with the race screen.
 */
package com.dalnevan.trackattack.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.adapters.SearchTracksAdapter;
import com.dalnevan.trackattack.async.SearchLocalTracksAT;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class SearchTracksFragment extends ListFragment 
{	
	/**
	 * Holds only terms that passed the length check; it is null until the first search or a
	 * restore.
	 */
	private String lastSearchTerm;
	private View mView;

	private static final String EXTRA_SEARCH_TERM = "search_term";
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(EXTRA_SEARCH_TERM, lastSearchTerm);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (!TextUtils.isEmpty(lastSearchTerm)) 
		{
			// Restore the last search when the activity is resumed
			runSearch();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mView = inflater.inflate(R.layout.fragment_search_tracks, container, false); 
		UIUtils.setCommonFontCascade(mView);
		
		return mView;
	}	
	
	//Called AFTER content view is created above (onCreateView)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);      
        
        // Restoring here comes before onResume, which reruns the search with this term.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SEARCH_TERM))
		{
			lastSearchTerm = savedInstanceState.getString(EXTRA_SEARCH_TERM);
		}
        
        
        
        // The search box belongs to the hosting activity's layout, not to mView.
        final EditText search = (EditText)getActivity().findViewById(R.id.txt_search_track);
        
        if(!TextUtils.isEmpty(lastSearchTerm))
		{
        	search.setText(lastSearchTerm);
		}
        
        search.setOnEditorActionListener(new TextView.OnEditorActionListener(){

        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
        	{    	            	        
        		boolean handled = false;
        		
        		String term = search.getText().toString();
        		
        		// A term equal to the last search does nothing and shows no message, so pressing
        		// the action again does not repeat the query.
        		if(term != null && !term.equals(lastSearchTerm))
        		{
        			// At least three characters are needed: "ab" shows the toast, while "abc"
        			// becomes lastSearchTerm and runs the search.
        			if(!TextUtils.isEmpty(term) && term.length() > 2)
        			{
        				lastSearchTerm = term;
        				runSearch();
        				handled = true;
        			}
        			else
        			{
        				Toast.makeText(getActivity(), "Search term is too short", Toast.LENGTH_SHORT).show();
        			}
        		}
        		
        		// Returning false for rejected input lets the editor's default action proceed.
        		return handled;
        	}});
        
        // The adapter must exist before runSearch, which casts getListAdapter() and passes it to
        // the search task.
        setListAdapter(new SearchTracksAdapter(getActivity()));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
			{
				SearchTracksAdapter adapter = (SearchTracksAdapter)getListAdapter();
				RM_RaceTrack track = adapter.getItem(position);			
				// The track is validated against the currently selected track type; a non-null
				// string is the reason it cannot be raced.
				String err = track.validate(TrackAttackApp.getInstance().getSelectedTrackType());
				
				if(err != null)
				{
					Toast.makeText(getActivity(), String.format(getString(R.string.err_cannot_race), err), Toast.LENGTH_SHORT).show();
				}
				else
				{
					TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track); 
					// Lap-based track types record in RUN_LAP mode, all others in
					// RUN_POINT_TO_POINT.
					TrackAttackApp.getInstance().setRecordingMode(TrackAttackApp.getInstance().getSelectedTrackType().isLapBased() ? TrackMode.RUN_LAP : TrackMode.RUN_POINT_TO_POINT);
					FlurryUtils.recordingScreenOpened(FlurryUtils.RaceStartSource.DRIVE_SCREEN);
					startActivity(new Intent(getActivity(), RaceActivity.class));
					// Finishing removes the search screen, so leaving the race screen does not
					// return to it.
					getActivity().finish();
				}
			}
			
		});
    }
    
    private void runSearch()
    {
    	// The task is given the adapter to fill, the list's empty view, the term and the track
    	// type.
    	SearchLocalTracksAT task = new SearchLocalTracksAT((SearchTracksAdapter)getListAdapter(), (TextView)mView.findViewById(android.R.id.empty), lastSearchTerm, TrackAttackApp.getInstance().getSelectedTrackType());									
		task.execute();
		
    	EditText search = (EditText)getActivity().findViewById(R.id.txt_search_track);
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			
    	// The keyboard is hidden only when both the input service and the search box are found.
    	if(imm != null && search != null)
    	{
    		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    	}
    }
    
    public static SearchTracksFragment createNew(){
    	return new SearchTracksFragment();
    }
}
