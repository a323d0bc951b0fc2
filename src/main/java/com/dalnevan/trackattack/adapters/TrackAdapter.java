/*
 * Lists race tracks by name, with an optional map preview sized to the screen, and supports
 * filtering by name. setData stores a copy of the full track list in initialTracks and shows all
 * of it. The filter always works from that copy and writes its result into the adapter through
 * internalClear, so the full list is kept. The public clear also resets initialTracks, while
 * internalClear empties only what is displayed. Bulk changes turn off per-add notifications and
 * send one notifyDataSetChanged at the end.
 */
package com.dalnevan.trackattack.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.GoogleMapUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TrackAdapter extends ArrayAdapter<RM_RaceTrack> implements Filterable {

    private Filter filterInstance;
    /**
     * The unfiltered source for every filter pass. It stays null until setData is called, and
     * while it is null or empty every filter result is empty.
     */
    private List<RM_RaceTrack> initialTracks;
    private final boolean imgEnabled;
    /**
     * An Activity is kept, not just a Context, because the preview size needs the window's display
     * metrics.
     */
    private Activity caller;

    public TrackAdapter(Activity context) {
        super(context,0);
        caller = context;
        imgEnabled = true;
    }

    public TrackAdapter(Activity context, boolean imagesEnabled) {
        super(context, 0);
        caller = context;
        imgEnabled = imagesEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_track, parent, false);
            // Hiding the map once at inflation is enough, because imgEnabled is final and recycled
            // views always come from this adapter.
            if (!imgEnabled) {
                convertView.findViewById(R.id.img_map).setVisibility(View.GONE);
            }

            UIUtils.setCommonFontCascade(convertView);
        }

        TextView txtName = (TextView)convertView.findViewById(R.id.txt_track);
        txtName.setText(getItem(position).getName());


        if (imgEnabled) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            caller.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The preview is full width, and its height is width divided by 1.4142, capped at the
            // screen height divided by 2.2. For example, 1080x1920 gives 763, which is under the
            // 872 cap. In landscape, 1920x1080 gives 1357, which is cut to 490.
            int width = displayMetrics.widthPixels;
            int height = (int)(width / 1.4142);

            if (height > (double)displayMetrics.heightPixels / 2.2)
                height = (int)((double)displayMetrics.heightPixels / 2.2);

            ImageView preview = (ImageView) convertView.findViewById(R.id.img_map);
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            params.height = height;
            preview.setLayoutParams(params);

            // The preview URL is built with the same width and height given to the ImageView, so
            // the loaded image matches the box.
            Picasso.with(getContext()).load(GoogleMapUtils.generateTrackPreviewUrl(getItem(position), width, height)).into(preview);
        }
        return convertView;
    }
    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused after that, so every call returns the same
        // instance.
        if (filterInstance == null) {
            filterInstance = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // Notifications are paused so the per-track adds do not each trigger a redraw.
                    // One notify is sent after the list is rebuilt.
                    setNotifyOnChange(false);

                    // internalClear is used because the overridden clear would drop initialTracks,
                    // and the next filter would then find nothing.
                    internalClear();
                    for (RM_RaceTrack raceTrack : (Collection<RM_RaceTrack>) results.values) {
                        add(raceTrack);
                    }

                    setNotifyOnChange(true);
                    notifyDataSetChanged();
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    final Filter.FilterResults results = new Filter.FilterResults();

                    // The Filter framework runs this on a worker thread and then passes the result
                    // to publishResults.
                    if (initialTracks == null || initialTracks.isEmpty()) {
                        results.values = Collections.emptyList();
                        results.count = 0;
                        return results;
                    }

                    // An empty or null constraint restores the full list.
                    if (TextUtils.isEmpty(constraint)) {
                        results.values = initialTracks;
                        results.count = initialTracks.size();
                    } else {

                        // Tracks with empty names never match.
                        final CharSequence term = constraint.toString().trim().toLowerCase(Locale.US);
                        List<RM_RaceTrack> res = new ArrayList<>();

                        for (RM_RaceTrack track : initialTracks){
                            if (!TextUtils.isEmpty(track.getName())
                                    && track.getName().toLowerCase(Locale.US).contains(term.toString())){
                                res.add(track);
                            }
                        }

                        results.values = res;
                        results.count = res.size();
                    }
                    return results;
                }
            };
        }
        return filterInstance;
    }

    @Override
    public void clear() {
        // initialTracks is replaced only when it has entries, so a null value stays null.
        if (initialTracks != null && !initialTracks.isEmpty()){
            initialTracks = new ArrayList<>();
        }
        super.clear();
    }

    public void internalClear(){
        super.clear();
    }

    /**
     * The given collection is copied, so later changes to the caller's collection do not affect
     * filtering.
     */
    public void setData(final Collection<RM_RaceTrack> tracks) {
        setNotifyOnChange(false);
        // clear runs first so the displayed list is empty before the new tracks are added.
        clear();
        initialTracks = new ArrayList<>(tracks);
        for (RM_RaceTrack raceTrack : initialTracks) {
            add(raceTrack);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }
}
