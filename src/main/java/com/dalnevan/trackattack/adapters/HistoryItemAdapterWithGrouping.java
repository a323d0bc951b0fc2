/*
 * Shows laps grouped by track as one flat list, each track header followed by its laps. All rows
 * come from a LapsByTrackViewModel given to setData rather than from the ArrayAdapter's own item
 * list, so getItem and getCount walk the model. Header rows are RM_RaceTrack items and lap rows
 * are LapWithRace items, each with its own layout. Only lap rows can be selected.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.viewmodel.LapWithRace;
import com.dalnevan.trackattack.data.viewmodel.LapsByTrack;
import com.dalnevan.trackattack.data.viewmodel.LapsByTrackViewModel;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class HistoryItemAdapterWithGrouping extends ArrayAdapter<Object> {

    private LapsByTrackViewModel model;

    public HistoryItemAdapterWithGrouping(Context context) {
        super(context, 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    // flattened list: each track header followed by its laps
    @Override
    public Object getItem(int position) {
        // Walks the groups counting one position for the header and one per lap; with two tracks
        // of 2 and 1 laps, position 0 is track A, 1 and 2 are its laps, 3 is track B and 4 is its
        // lap. A position past the end throws.
        int counter = 0;
        for (LapsByTrack lbt : model.getLapsByTrackList()) {
            if (counter == position) return lbt.getTrack();
            counter++;
            for (LapWithRace lwr : lbt.getLaps()) {
                if (counter == position) return lwr;
                counter++;
            }
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        // With no model yet the list is empty; otherwise it is one row per track plus one per lap,
        // which is 2 + 3 = 5 in the example above.
        if (model == null) return 0;
        int count = model.getLapsByTrackList().size();
        for (LapsByTrack lbt : model.getLapsByTrackList()) {
            count += lbt.getLaps().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof RM_RaceTrack ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The layout is chosen by item kind only at inflation; reusing a convertView works
            // because getItemViewType gives headers and laps separate types.
            convertView = inflater.inflate(item instanceof RM_RaceTrack ? R.layout.item_session_type1 : R.layout.item_session_type2, parent, false);
            UIUtils.setCommonFontCascade(convertView);
        }

        if (item instanceof RM_RaceTrack) {
            RM_RaceTrack track = (RM_RaceTrack) item;
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_track);
            txtTitle.setText(track.getName());
        }

        if (item instanceof LapWithRace) {
            LapWithRace lwr = (LapWithRace) item;

            TextView txtTime = (TextView) convertView.findViewById(R.id.txt_lap_time);
            TextView txtAvgSpeed = (TextView) convertView.findViewById(R.id.txt_lap_avg_speed);
            TextView txtDistance = (TextView) convertView.findViewById(R.id.txt_lap_distance);
            TextView txtDate = (TextView) convertView.findViewById(R.id.txt_lap_date);

            txtTime.setText(TimerUtils.formatTimerTime(lwr.lap.getDuration()));
            // A missing average speed or distance shows a dash; present values are formatted in
            // the user's units by NationalUtils.
            txtAvgSpeed.setText(lwr.lap.getAverage() == null? getContext().getString(R.string.common_dash) : NationalUtils.toNationalSpeedStringFromMps(lwr.lap.getAverage(), getContext(), true));
            txtDistance.setText(lwr.lap.getCoveredDiatance() == null? getContext().getString(R.string.common_dash) : NationalUtils.toNationalDiatanceStringKmOrMiles(lwr.lap.getCoveredDiatance(), getContext(), true));
            txtDate.setText(RM_Race.RACE_NAME_TIMEFORMAT.format(lwr.lap.getFinish()));

        }

        return convertView;
    }

    public void setData(LapsByTrackViewModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are type 0, so only lap rows react to clicks.
        return getItemViewType(position) == 1;
    }

    @Override
    public void clear() {
        // Clearing swaps in an empty model, since the rows come from the model and not from the
        // ArrayAdapter's own list.
        this.model = LapsByTrackViewModel.empty();
        notifyDataSetChanged();
    }
}
