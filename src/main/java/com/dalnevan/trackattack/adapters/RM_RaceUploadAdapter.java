/*
 * Shows one row per race data upload, giving its track name, lap count, start date, the size of
 * its local video and a storage or upload status string. getView fills rows from the local race
 * store and the video files on disk. Each new row view gets a holder, which is kept in a shared
 * list. When updateUploadStatus is called with a new upload state, every holder bound to that race
 * gets fresh status text posted through the adapter's Handler. The matching adapter item also gets
 * the new fields copied into it, so later getView calls show the same state.
 */
package com.dalnevan.trackattack.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.utils.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RM_RaceUploadAdapter extends ArrayAdapter<RM_RaceDataUpload> {

    /**
     * Holds a row's status TextView and the id of the race the row currently shows, so that an
     * update can reach the view directly without a full redraw.
     */
    private class RM_RaceUploadViewHolder{
        public String getRaceID() {
            return raceID;
        }

        public void setRaceID(String raceID) {
            this.raceID = raceID;
        }

        private final TextView txtStatus;
        private String raceID;

        public RM_RaceUploadViewHolder(TextView txtStatus)
        {
            this.txtStatus = txtStatus;
        }

        public void update(final RM_RaceDataUpload upload)
        {
            // Recycled rows change race, so only a holder whose current raceID equals the upload's
            // race is touched. A row now showing a different race keeps its text.
            if (!upload.getRaceID().equals(raceID) || txtStatus == null){
                return;
            }
            // The status string is computed on the calling thread, and only the setText is posted
            // to the Handler's thread.
            final String status = getRaceUploadStatus(upload);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    txtStatus.setText(status);
                }
            });
        }
    }

    /**
     * This list only grows: a holder is added each time a row view is inflated and is never
     * removed. All reads and writes of it are guarded by the adapter's own lock.
     */
    private List<RM_RaceUploadViewHolder> allHolders = new ArrayList<>();
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * adapter, so posted status text runs on that thread.
     */
    private final Handler handler = new Handler();

    public RM_RaceUploadAdapter(Context context){
        super(context,0);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_upload, parent, false);

            UIUtils.setCommonFontCascade(convertView);

            RM_RaceUploadViewHolder holder = new RM_RaceUploadViewHolder(
                    (TextView)convertView.findViewById(R.id.txt_storage));
            // This lock pairs with the one in updateUploadStatus, so a status update running on
            // another thread never iterates the list while a holder is being added.
            synchronized (this){
                allHolders.add(holder);
            }
            convertView.setTag(holder);
        }

        TextView txtStorage = (TextView)convertView.findViewById(R.id.txt_storage);
        TextView txtLaps = (TextView)convertView.findViewById(R.id.txt_lap_count);
        TextView txtFilesize = (TextView)convertView.findViewById(R.id.txt_filesize);
        UIUtils.setTimingFont(txtFilesize);
        TextView txtName = (TextView)convertView.findViewById(R.id.txt_track);
        TextView txtDate = (TextView)convertView.findViewById(R.id.txt_date);

        RM_RaceDataUpload upload = getItem(position);
        RM_RaceUploadViewHolder holder = (RM_RaceUploadViewHolder)convertView.getTag();
        // Rebinding the holder to this position's race is what keeps later status updates aimed at
        // the right row.
        holder.setRaceID(upload.getRaceID());

        long videoSize = 0;
        // If the race is not stored locally, the row shows empty placeholders and "no video"
        // instead of looking up files.
        if (LocalDataAccess.getRace(upload.getRaceID()) == null){
            txtLaps.setText(R.string.common_empty);
            txtName.setText(R.string.common_empty);
            txtDate.setText(R.string.common_empty);
            txtFilesize.setText(R.string.common_no_video);
            txtStorage.setText(R.string.common_empty);
        }
        else{
            // Sums the sizes of the race's video files on disk. A video whose local file lookup
            // returns null counts as zero bytes.
            for (RM_RaceVideo vid : LocalDataAccess.getRace(upload.getRaceID()).getVideos()){
                File vidFile = FileDataAccess.getRaceLocalVideo(vid);
                videoSize += (vidFile == null ? 0 : vidFile.length());
            }

            // Only when no per-video file adds any bytes does the code fall back to the single
            // legacy video file found from the upload.
            if (videoSize == 0) {
                File video = FileDataAccess.getRaceLocalVideoLegacy(upload);
                videoSize = video == null ? 0 : video.length();
            }

            if (videoSize == 0){
                txtFilesize.setText(R.string.common_no_video);
            }
            else{
                // Integer division by 1,048,576 gives whole megabytes, and max(…, 1) keeps small
                // files from showing as zero. For example, 500,000 bytes gives 0 and is shown as 1
                // MB, while 5,500,000 bytes is shown as 5 MB.
                int sizeMb = (int) (videoSize/ (1024*1024));
                txtFilesize.setText(String.valueOf(Math.max(sizeMb, 1)) + " " + getContext().getString(R.string.common_mb));
            }

            RM_Race race = LocalDataAccess.getRace(upload.getRaceID());

            if (race != null){
                txtLaps.setText(String.valueOf(race.getLaps().size()));
                txtName.setText(race.getName());
                txtDate.setText(new SimpleDateFormat(getContext().getString(R.string.common_race_info_date_format)).format(race.getStartedOn()));
            }
            else{
                txtLaps.setText(R.string.common_empty);
                txtName.setText(R.string.common_empty);
                txtDate.setText(R.string.common_empty);
            }

            txtStorage.setText(getRaceUploadStatus(upload));
        }

        return convertView;
    }

    /**
     * Refreshes the visible rows through their holders rather than through a data-set change, then
     * copies the new state into the item so the row looks the same when it is next rebuilt.
     */
    public void updateUploadStatus(RM_RaceDataUpload upload){

        synchronized (this){
            for (RM_RaceUploadViewHolder holder : allHolders){
                holder.update(upload);
            }
        }

        // Only the first item with a matching race id is updated, because of the break.
        for (int i = 0; i < getCount(); i++){
            if (getItem(i).getRaceID().equals(upload.getRaceID())){
                getItem(i).setLocalUploadStatus(upload.getLocalUploadStatus());
                getItem(i).setRaceDataUploadStatusID(upload.getRaceDataUploadStatusID());
                getItem(i).setPercentageComplete(upload.getPercentageComplete());
                getItem(i).setOverrideStatusToStrating(upload.isOverrideStatusToStrating());
                break;
            }
        }

    }

    /**
     * Returns true as soon as any item has a server status id at or below Encoding_Complete. An
     * empty adapter returns false.
     */
    public boolean needToUpdateFromServer()
    {
        for (int i = 0; i < getCount(); i++){
            RM_RaceDataUpload upload = getItem(i);
            if (upload.getRaceDataUploadStatusID() <= RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete){
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order, and the first match wins. Server status ids at Encoding_Complete or
     * above depend only on whether any video size is recorded. Ids from UploadComplete up to
     * Encoding_Complete mean processing, as do a percentage of 100 and a local Canceling state.
     * After those come the race markers, and last the local upload state.
     */
    public static String getRaceUploadStatus(RM_RaceDataUpload upload)
    {
        if (upload == null){
            return TrackAttackApp.getInstance().getString(R.string.msg_storage_online_only);
        }
        if (upload.getRaceDataUploadStatusID() == RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete){
            return upload.calculateTotalVideoSize() == 0
                    ? TrackAttackApp.getInstance().getString(R.string.msg_storage_online_only)
                    : TrackAttackApp.getInstance().getString(R.string.msg_storage_phonel_and_online);
        }
        if (upload.getRaceDataUploadStatusID() > RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete){
            return upload.calculateTotalVideoSize() == 0
                    ? TrackAttackApp.getInstance().getString(R.string.common_no_video)
                    : TrackAttackApp.getInstance().getString(R.string.msg_storage_srverror);
        }
        if (upload.getRaceDataUploadStatusID() >= RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete && upload.getRaceDataUploadStatusID() < RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete){
            return TrackAttackApp.getInstance().getString(R.string.msg_storage_processing);
        }
        // This test uses getPercentage, while the strings built below show getPercentageComplete.
        if (upload.getPercentage() == 100){
            return TrackAttackApp.getInstance().getString(R.string.msg_storage_processing);
        }
        if (upload.getLocalUploadStatus() == DataUploadStatus.Canceling){
            return TrackAttackApp.getInstance().getString(R.string.msg_storage_processing);
        }

        RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
        // A race that is not scheduled for upload is labelled by where its markers came from, and
        // the percentage is appended in parentheses.
        if (!markers.isSheduledForUpload()){
            return (markers.isArrivedFromServer() ? TrackAttackApp.getInstance().getString(R.string.msg_storage_uploading)
                    : TrackAttackApp.getInstance().getString(R.string.msg_storage_local_only)) + "(" + upload.getPercentageComplete() + ")";
        }

        // For a scheduled race: Started shows only the percentage, Completing shows processing,
        // the override flag shows starting, and anything else shows queued with the percentage.
        // For example, a queued upload at 40 shows the queued text followed by "(40)".
        return (upload.getLocalUploadStatus() == DataUploadStatus.Started ? upload.getPercentageComplete()
                : (upload.getLocalUploadStatus() == DataUploadStatus.Completing) ? TrackAttackApp.getInstance().getString(R.string.msg_storage_processing)
                : (upload.isOverrideStatusToStrating()) ? TrackAttackApp.getInstance().getString(R.string.msg_storage_starting)
                : TrackAttackApp.getInstance().getString(R.string.msg_storage_queued) + "(" + upload.getPercentageComplete() + ")");
    }
}
