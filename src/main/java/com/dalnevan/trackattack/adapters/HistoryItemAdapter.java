/*
 * Adapts a list of races for a ListView, with an optional loading row after the last race. Each
 * race row shows the start time, track name, lap count, fastest lap and an icon for its upload
 * state. It is highlighted when the ListView has that position checked. A race with a track id but
 * no loaded track first shows a loading text, and AsynkTrackLoaderAT fetches the track locally or
 * from AzureGateway2 to fill it in later. Callers toggle the footer with showLoadingFooter and
 * hideLoadingFooter, and replace all races at once with setData.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.List;

import timber.log.Timber;

/*
* Renders both sessions as well as the loading footer
* */
public class HistoryItemAdapter extends ArrayAdapter<RM_Race> {

    /**
     * When true, getCount reports one extra position at the end, which is rendered as the loading
     * footer.
     */
    private boolean isFooterVisible = false;

    public HistoryItemAdapter(Context context) {
        super(context, 0);
    }

    public HistoryItemAdapter(Context context, Iterable<RM_Race> races) {
        this(context);
        for (RM_Race race : races) {
            add(race);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View target = convertView;

        // Type 1 is the footer; because getViewTypeCount is 2, the ListView only hands back
        // convertViews of the same type, so a footer view never comes back as a race row.
        if (getItemViewType(position) == 1) {
            if (target == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                target = inflater.inflate(R.layout.item_footer_loading, parent, false);
            }
        } else {

            if (target == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                target = inflater.inflate(R.layout.item_session, parent, false);
                // Fonts are applied once, when the row is inflated; recycled rows already carry
                // them.
                UIUtils.setCommonFontCascade(target);
            }

            try {

                RM_Race targetRace = getItem(position);

                TextView started = (TextView) target.findViewById(R.id.txt_race_started);
                TextView track = (TextView) target.findViewById(R.id.txt_track);

                if (targetRace.getStartedOn() == null) {
                    started.setText("-");
                } else {
                    started.setText(RM_Race.RACE_NAME_TIMEFORMAT.format(targetRace.getStartedOn()));
                }

                // A fresh holder is tagged on each bind, so the tag always names the race this row
                // shows now, and a pending track load relies on that.
                target.setTag(new ViewHolder(track, targetRace));
                setRaceName(target);

                TextView laps = (TextView) target.findViewById(R.id.txt_lap_count);
                laps.setText(targetRace.getLaps().size() + " " + getContext().getString(R.string.msg_laps));

                TextView fastLap = (TextView) target.findViewById(R.id.txt_fast_lap);
                // A stored fastest-lap time is used only when positive; otherwise the fastest lap
                // is taken from the race's laps, and with neither the label is hidden.
                if (targetRace.getFastestLapMS() != null && targetRace.getFastestLapMS() > 0) {
                    fastLap.setVisibility(View.VISIBLE);
                    fastLap.setText(TrackAttackApp.getInstance().getString(R.string.lbl_fast_lap) + " " + TimerUtils.formatTimerTime(targetRace.getFastestLapMS()));
                } else {
                    RM_RaceLap fastest = targetRace.getFastestLap();
                    if (fastest != null) {
                        fastLap.setVisibility(View.VISIBLE);
                        fastLap.setText(TrackAttackApp.getInstance().getString(R.string.lbl_fast_lap) + " " + TimerUtils.formatTimerTime(fastest.getDuration()));
                    } else
                        fastLap.setVisibility(View.GONE);
                }

                ImageView icon = (ImageView) target.findViewById(R.id.img_icon);
                icon.setImageResource(getIconResForRace(targetRace));

                // Checked positions get a colored background and all others are set back to
                // transparent, which also clears the color left on a recycled row.
                if (parent != null && parent instanceof ListView) {
                    ListView listView = (ListView) parent;
                    boolean isChecked = listView.isItemChecked(position);
                    target.setBackgroundColor(isChecked ? 0x9934B5E4 : Color.TRANSPARENT);
                }

            } catch (Exception exc) {
                // Any failure while binding is logged, and the row is returned with whatever was
                // set before the failure.
                Timber.e(exc, "On create view crash");
            }
        }

        return target;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // For example, 5 races with the footer shown give 6 positions, and position 5 is the
        // footer.
        return isFooterVisible ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return (isFooterVisible && position == getCount() - 1) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // The footer row cannot be clicked or checked.
        return getItemViewType(position) == 0;
    }

    /**
     * Figure out what icon should be used to present a race
     */
    public static int getIconResForRace(RM_Race race) {
        // The checks run in order and the first match wins: a race marked as arrived from the
        // server gets the done-with-video icon only when it has video links, and otherwise the
        // metadata-done icon. A race with no local upload record also gets the metadata-done icon.
        // Otherwise the icon follows the local upload status code: up to NEW is new, below
        // MotionUploaded is uploading metadata, equal is metadata done, below Completed is
        // uploading video, and anything else is video done.
        int res = R.drawable.race_video_done;
        RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(race.getRaceID(), false);
        RaceMarkers markers = LocalDataAccess.getRaceMarkers(race.getRaceID());
        if (markers.isArrivedFromServer()) {
            //race came from the server: video icon only if it has video links
            if (!race.hasVideoLinks()) {
                res = R.drawable.race_metadata_done;
            }
        } else if (upload == null) {
            //no local upload record for this race
            res = R.drawable.race_metadata_done;
        } else if (upload.getLocalUploadStatus().code <= DataUploadStatus.NEW.code) {
            res = R.drawable.race_new;
        } else if (upload.getLocalUploadStatus().code < DataUploadStatus.MotionUploaded.code) {
            res = R.drawable.race_metadata_upl;
        } else if (upload.getLocalUploadStatus().code == DataUploadStatus.MotionUploaded.code) {
            res = R.drawable.race_metadata_done;
        } else if (upload.getLocalUploadStatus().code < DataUploadStatus.Completed.code) {
            res = R.drawable.race_video_upl;
        } else
            res = R.drawable.race_video_done;

        return res;
    }

    /**
     * Picks the track name source: a loaded track's name, the race's own name when the track id is
     * empty or the text "null", or a loading text while the track is fetched.
     */
    public void setRaceName(View item) {
        ViewHolder holder = (ViewHolder) item.getTag();

        RM_Race race = holder.race;
        if (race.getTrack() != null) {
            holder.trackName.setText(race.getTrack().getName());
        } else if (TextUtils.isEmpty(race.getRaceTrackID()) || "null".equals(race.getRaceTrackID())) {
            //just display the name
            holder.trackName.setText(race.getName());
        } else {
            //set placeholder
            holder.trackName.setText(R.string.common_loading);
            new AsynkTrackLoaderAT(item).execute();
        }
    }

    private class AsynkTrackLoaderAT extends AsyncTask<Object, Object, RM_RaceTrack> {

        private String trackId;
        private View item;

        public AsynkTrackLoaderAT(View item) {
            this.item = item;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ViewHolder holder = (ViewHolder) item.getTag();
            // The track id is read on the main thread before the background work, from the race
            // the row showed when the load was started.
            trackId = holder.race.getRaceTrackID();
        }

        @Override
        protected RM_RaceTrack doInBackground(Object... params) {
            // The local database is checked first; the remote gateway is asked only when the track
            // is missing locally and the id is not empty.
            RM_RaceTrack local = LocalDataAccess.getTrack(trackId);
            if (local == null && !TextUtils.isEmpty(trackId)) {
                local = AzureGateway2.getTrack(trackId);
            }
            return local;
        }

        @Override
        protected void onPostExecute(RM_RaceTrack result) {
            if (result != null) {
                ViewHolder holder = (ViewHolder) item.getTag();
                // The row may have been recycled for another race while the load ran, so the name
                // is set only if the row's current race still has the track id that was loaded.
                // The track is then stored on the race, so later binds use the first branch of
                // setRaceName and do not load again.
                if (holder.race.getRaceTrackID() != null && holder.race.getRaceTrackID().equals(result.getRaceTrackID())) {
                    holder.trackName.setText(result.getName());
                    holder.race.setTrack(result);
                }
            }
        }
    }

    //binds a row's race to its track name view
    private class ViewHolder {
        final RM_Race race;
        final TextView trackName;

        public ViewHolder(TextView track, RM_Race race) {
            this.race = race;
            this.trackName = track;
        }

    }

    /**
     * Change notifications are paused while the items are swapped, so the list is told of the
     * change once, after all races are added.
     */
    public void setData(List<RM_Race> result)
    {
        setNotifyOnChange(false);
        clear();
        for (RM_Race sess : result) {
            add(sess);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    public RM_Race getLastItem() {
        RM_Race lastItem = null;
        if (!isEmpty()) {
            // The footer position is skipped: with 3 races and the footer shown, getCount is 4 and
            // the last race is at index 2.
            int lastIndex = isFooterVisible ? getCount() - 2 : getCount() - 1;
            if (lastIndex >= 0 && lastIndex < super.getCount()) {
                lastItem = getItem(lastIndex);
            }
        }
        return lastItem;

    }

    public void showLoadingFooter()
    {
        isFooterVisible = true;
        notifyDataSetChanged();
    }

    public void hideLoadingFooter()
    {
        isFooterVisible = false;
        notifyDataSetChanged();
    }
}
