/*
 * Lists GoPro video downloads stored in LocalDataAccess, one row per download, with a cancel
 * button while a download is new or in progress. Each row's ViewHolder sits in the view's tag, and
 * the holders map points from a download id to the holder currently showing it. load rebuilds the
 * list from the database, and update refreshes one download in place. That is done by setting its
 * on-screen row directly through the map and also replacing its entry in the adapter's item list.
 */
package com.dalnevan.trackattack.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.utils.DownloadManagerUtils;

import java.util.HashMap;
import java.util.Map;

public class GoProDownloadsAdapter extends ArrayAdapter<GoProVideoDownload> {

    /**
     * Download id to the holder now bound to it; ViewHolder.set keeps it current by removing a
     * holder's old id before registering the new one.
     */
    private Map<Long, ViewHolder> holders = new HashMap<>();

    /**
     * Activity used as the owner of the cancel confirmation dialog.
     */
    private final Activity host;

    public GoProDownloadsAdapter(Activity context) {
        super(context, 0);
        this.host = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View target = convertView;
        ViewHolder holder = null;
        if (target == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            target = inflater.inflate(R.layout.item_gopro_video_download, parent, false);
        } else {
            // A recycled row keeps its holder in the tag, so its views are not looked up again.
            holder = (ViewHolder) target.getTag();
        }
        if (holder == null) {
            holder = new ViewHolder(target);
            target.setTag(holder);
        }

        final GoProVideoDownload download = getItem(position);
        holder.set(download);

        return target;
    }

    public void load() {
        clear();
        // The list is cleared first, so calling load again replaces the items rather than
        // duplicating them.
        for (GoProVideoDownload download : LocalDataAccess.getDownloads(null)) {
            add(download);
        }
    }

    /**
     * Refreshes the row bound to this download's id. A listed download replaces its item, so a
     * row bound to it later shows it too; any other download is appended as a new item.
     */
    public void update(GoProVideoDownload goProVideoDownload) {
        // Updates the visible row right away, without waiting for the list to redraw; if no row is
        // bound to this id, nothing happens here.
        for (Long id : holders.keySet()) {
            if (id == goProVideoDownload.getDownloadId()) {
                holders.get(id).set(goProVideoDownload);
                break;
            }
        }
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getDownloadId() == goProVideoDownload.getDownloadId()) {
                // Removing and inserting at the same index keeps the download in place: for items
                // A, B, C with B updated, the list becomes A, B', C.
                remove(getItem(i));
                insert(goProVideoDownload, i);
                return;
            }
        }
        add(goProVideoDownload);
    }

    private class ViewHolder {
        Button cancelBtn;
        TextView race;
        TextView segmentNum;
        TextView cameraName;
        TextView state;

        /**
         * Id of the download this row shows; 0 means an empty row, which is never registered in
         * holders.
         */
        long downloadId = 0;

        public ViewHolder(View root) {
            this.cancelBtn = (Button)root.findViewById(R.id.btn_cancel);
            this.race = (TextView) root.findViewById(R.id.txt_race);
            this.segmentNum = (TextView) root.findViewById(R.id.txt_segment_num);
            this.cameraName = (TextView) root.findViewById(R.id.txt_cam_name);
            this.state = (TextView) root.findViewById(R.id.txt_download_status);
        }

        public void set(final GoProVideoDownload download) {
            // A reused row leaves the id it showed before, so that update no longer reaches it.
            if (holders.get(downloadId) == this) {
                holders.remove(downloadId);
            }
            // A null item clears the row to dashes and hides the cancel button.
            if (download == null) {
                downloadId = 0;
                race.setText("-");
                segmentNum.setText("-");
                cameraName.setText("-");
                state.setText("-");
                cancelBtn.setVisibility(View.INVISIBLE);
            } else {
                downloadId = download.getDownloadId();
                RM_Race rmRace = LocalDataAccess.getRace(download.getRaceId());
                race.setText(rmRace == null ? "-" : rmRace.toString());
                segmentNum.setText(String.valueOf(download.getVideoFragmentNumber()));
                cameraName.setText(download.getCameraName());
                state.setText(download.getDownloadState().toString());
                // The cancel button is visible only in the IN_PROGRESS and NEW states.
                cancelBtn.setVisibility(download.getDownloadState() == GoProVideoDownload.DownloadState.IN_PROGRESS
                        || download.getDownloadState() == GoProVideoDownload.DownloadState.NEW ? View.VISIBLE : View.INVISIBLE);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadManagerUtils.showCancelationDialog(host, download);
                    }
                });
                holders.put(downloadId, this);
            }
        }

        /**
         * Two holders are equal when they show the same download id, and hashCode follows the same
         * id.
         */
        @Override
        public boolean equals(Object o) {
            if(o == null || !(o instanceof GoProDownloadsAdapter.ViewHolder))
                return false;

            ViewHolder vh = (ViewHolder)o;
            return this.downloadId == vh.downloadId;
        }

        @Override
        public int hashCode() {
            return new Long(this.downloadId).hashCode();
        }
    }

}
