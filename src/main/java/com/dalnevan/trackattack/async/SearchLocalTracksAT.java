/*
 * Searches locally stored race tracks off the UI thread and fills a list adapter with the matches.
 * Before the query runs, the adapter is cleared and the empty-view text switches to a searching
 * message. Any exception from the query is caught and flagged, and an empty list is returned
 * instead, so onPostExecute always gets a non-null list.
 */
package com.dalnevan.trackattack.async;

import android.os.AsyncTask;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.adapters.SearchTracksAdapter;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SearchLocalTracksAT extends AsyncTask<Void, Void, List<RM_RaceTrack>> {
    private String searchTerm;
    private TextView empty;
    private SearchTracksAdapter adapter;
    private RM_RaceTrackConfiguration raceConfig;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private boolean failed;

    public SearchLocalTracksAT(SearchTracksAdapter adapter, TextView empty, String searchTerm, RM_RaceTrackConfiguration raceConfig) {
        this.raceConfig = raceConfig;
        this.searchTerm = searchTerm;
        this.empty = empty;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        empty.setText(R.string.msg_start_searching_track);
        // Clearing here removes the results of a previous search before the new ones are added.
        adapter.clear();
    }

    @Override
    protected List<RM_RaceTrack> doInBackground(Void... params) {
        try {
            return LocalDataAccess.searchTracks(searchTerm, raceConfig);
        } catch (Exception e) {
            failed = true;
            return new ArrayList<>();
        }
    }


    @Override
    protected void onPostExecute(List<RM_RaceTrack> result) {
        for (RM_RaceTrack track: result) {
            adapter.add(track);
        }
        // The nothing-found text, or the error text after a failure, is set after the results are
        // added, whatever their count.
        empty.setText(failed ? R.string.common_error : R.string.msg_searching_track_nothing_found);
    }

}
