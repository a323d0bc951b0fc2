/*
 * Shows race tracks by name, each marked official or user, for track search results. Tracks can be
 * added directly or by id, and ids are resolved through the local track store. It inflates the
 * track type row and hides that row's trial counter and icon.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.List;

public class SearchTracksAdapter extends ArrayAdapter<RM_RaceTrack> {

    public SearchTracksAdapter(Context context) {
        super(context,0);
    }

    /**
     * Takes track ids, not track objects. Overload resolution picks addAll(List<String>) below
     * rather than ArrayAdapter.addAll(Collection).
     */
    public SearchTracksAdapter(Context context, List<String> trackIds) {
        super(context,0);

        addAll(trackIds);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track_type, parent, false);
            convertView.findViewById(R.id.txt_trial_sessions_left).setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the icon's space, so names line up with rows that
            // do show an icon.
            convertView.findViewById(R.id.img_icon).setVisibility(View.INVISIBLE);
            UIUtils.setCommonFontCascade(convertView);
        }

        final RM_RaceTrack track = getItem(position);

        TextView txtType = (TextView)convertView.findViewById(R.id.txt_track_type);

        // For example, a user-made track called Ridge shows as "Ridge  (user)", with two spaces
        // before the bracket.
        txtType.setText(track.getName() + (track.isOfficial() ? "  (official)" : "  (user)"));

        return convertView;
    }

    /**
     * Ids with no local track are dropped silently, so the adapter can end up with fewer rows
     * than ids given.
     */
    public void addAll(List<String> trackIds)
    {
        // Tracks are added in the order of the given ids, and each one is looked up separately.
        for (String trackId : trackIds)
        {
            RM_RaceTrack raceTrack = LocalDataAccess.getTrack(trackId);
            if (raceTrack != null){
                add(raceTrack);
            }
        }
    }
}
