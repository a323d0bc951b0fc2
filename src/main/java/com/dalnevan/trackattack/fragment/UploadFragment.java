/*
 * Lists the race uploads recorded on this device, leaving out races whose markers say they arrived
 * from the server. The user can schedule, pause, force or reset each one by tapping a row, through
 * a context menu, or with an upload-all button. Scheduling and forcing live on the race's
 * RaceMarkers, and progress lives on the RM_RaceDataUpload, both read and saved through
 * LocalDataAccess, so each action reloads markers by race ID and writes them back. onResume builds
 * the adapter, may start a background refresh of statuses from the server, shows Wi-Fi state and
 * registers two receivers that onStop removes. isActive marks that window so late callbacks leave
 * the list alone, and hasWifi decides whether the force option is offered.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.adapters.RM_RaceUploadAdapter;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.services.MetadataUploaderIntentService;
import com.dalnevan.trackattack.services.UploadHelper;
import com.dalnevan.trackattack.services.VideoUploadService;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.io.File;
import java.util.List;

public class UploadFragment extends SherlockListFragment {
    /**
     * Action broadcast when an upload's status changes; the receiver registered in onResume
     * refreshes the matching row.
     */
    public static final String BROADCAST_UPLOAD_STATUS_CHANGED = "com.dalnevan.trackattack.BROADCAST_UPLOAD_STATUS_CHANGED";
    /**
     * Extra carrying the race ID in that broadcast; broadcasts without it are ignored.
     */
    public static final String KEY_UPLOAD_RACE_ID = "com.dalnevan.trackattack.UPLOAD_RACE_ID";
    /**
     * True from the end of onResume until onStop; the server refresh task checks it before
     * touching the list adapter.
     */
    private boolean isActive = false;
    /**
     * Last result of the Wi-Fi connection check, kept for the context menu. It is false until a
     * check with a successful session sets it.
     */
    private volatile boolean hasWifi = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The full menu is inflated and then trimmed, so an item survives only if none of the
        // checks below remove it.
        getActivity().getMenuInflater().inflate(R.menu.upload_context_menu, menu);
        AdapterView.AdapterContextMenuInfo adapInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RM_RaceUploadAdapter adapter = (RM_RaceUploadAdapter) this.getListAdapter();
        RM_RaceDataUpload upload = adapter.getItem(adapInfo.position);
        RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
        // Statuses are compared numerically, so anything below UploadComplete is unfinished. A
        // scheduled one offers pause and an unscheduled one offers start, while a finished upload
        // loses start, pause and force.
        if (upload.getRaceDataUploadStatusID() < RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete) {
            if (markers.isSheduledForUpload()) {
                menu.removeItem(R.id.menu_upload_start);
            } else {
                menu.removeItem(R.id.menu_upload_pause);
            }
        } else {
            menu.removeItem(R.id.menu_upload_start);
            menu.removeItem(R.id.menu_upload_pause);
            menu.removeItem(R.id.menu_upload_force);
        }
        // Force is also hidden when Wi-Fi is already connected or the race is already forced.
        if (hasWifi || markers.isForceUpload()) {
            menu.removeItem(R.id.menu_upload_force);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays -1 when no branch sets a message, which the check at the end treats as no toast.
        int message = -1;
        AdapterView.AdapterContextMenuInfo adapInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final RM_RaceUploadAdapter adapter = (RM_RaceUploadAdapter) this.getListAdapter();
        final RM_RaceDataUpload upload = adapter.getItem(adapInfo.position);
        RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
        if (item.getItemId() == R.id.menu_upload_force) {
            // Size in whole megabytes by integer division. For example, 3,145,728 bytes gives 3
            // and 1,048,575 bytes gives 0, and an unknown size shows as 0.
            int sizeMb = (int) (upload.getVideoSizeLegacy() != null ? upload.getVideoSizeLegacy() / (1024 * 1024) : 0);
            AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
            bld.setTitle(R.string.common_warning);
            bld.setMessage(String.format(this
                    .getString(R.string.msg_menu_upload_force_warn), String
                    .valueOf(sizeMb)));
            bld.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            bld.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Markers are loaded again inside the click because the dialog can stay open
                    // for a while. Forcing also schedules the race.
                    RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
                    markers.setForceUpload(true);
                    markers.setSheduledForUpload(true);
                    LocalDataAccess.update(markers);
                    Toast.makeText(UploadFragment.this.getActivity(),
                            R.string.msg_race_upload_was_forced,
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            bld.create().show();
        } else {
            // Menu ids are checked one after another, so only the matching branch sets the
            // message.
            if (item.getItemId() == R.id.menu_upload_reset) {
                File video = FileDataAccess.getRaceLocalVideoLegacy(upload);
                // A reset is refused when the local video file is gone but the record says a
                // non-empty video existed; nothing is changed in that case.
                if (video == null && upload.getVideoSizeLegacy() != null && upload.getVideoSizeLegacy() > 0) {
                    message = R.string.err_upload_reset_on_removed_video;
                } else {
                    // The metadata uploader is disabled around the whole rewind and enabled again
                    // only after the video service has been told.
                    MetadataUploaderIntentService.disableMetadataUploader();
                    // The rewind puts the upload back to NEW and RequestCreated at 0 percent with
                    // no blocks, saves it with the true flag and schedules the race again.
                    upload.setLocalUploadStatus(DataUploadStatus.NEW);
                    upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_RequestCreated);
                    upload.setPercentageComplete(0);
                    upload.getBlocks().clear();
                    upload.setOverrideStatusToStrating(true);
                    LocalDataAccess.update(upload, true);
                    markers.setSheduledForUpload(true);
                    LocalDataAccess.update(markers);
                    VideoUploadService.onResetUpload(upload);
                    MetadataUploaderIntentService.enableMetadataUploader();
                    message = R.string.msg_race_upload_was_reset;
                }
            }
            // Start and pause only flip the scheduled marker and the override flag and save both,
            // leaving progress untouched.
            if (item.getItemId() == R.id.menu_upload_start) {
                message = R.string.msg_race_upload_scheduled;
                markers.setSheduledForUpload(true);
                upload.setOverrideStatusToStrating(true);
                LocalDataAccess.update(upload, false);
                LocalDataAccess.update(markers);
            }
            if (item.getItemId() == R.id.menu_upload_pause) {
                message = R.string.msg_race_upload_paused;
                markers.setSheduledForUpload(false);
                upload.setOverrideStatusToStrating(false);
                LocalDataAccess.update(upload, false);
                LocalDataAccess.update(markers);
            }
            // The row is refreshed for every non-force choice, including a refused reset.
            adapter.updateUploadStatus(upload);
            if (message > 0) {
                Toast.makeText(UploadFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
        // Every item is reported as handled, so the selection does not fall through to other
        // handlers.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built only when there is none or it is empty. A filled list survives
        // resumes and is kept current through updateUploadStatus instead of being rebuilt.
        if (this.getListAdapter() == null || this.getListAdapter().getCount() == 0) {
            RM_RaceUploadAdapter adapter = new RM_RaceUploadAdapter(this.getActivity());
            for (RM_RaceDataUpload upload : LocalDataAccess.getRaceDataUploads()) {
                RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
                // Races that came from the server are not listed, only locally recorded ones.
                if (!markers.isArrivedFromServer()) {
                    adapter.add(upload);
                }
            }
            this.setListAdapter(adapter);
        }
        RM_RaceUploadAdapter adapter = (RM_RaceUploadAdapter) this.getListAdapter();
        // The server refresh runs off the main thread, and only when the adapter reports it is
        // needed.
        if (adapter.needToUpdateFromServer())
            new UpdateUploadsStatusesFromServerAT().execute();
        this.registerForContextMenu(this.getListView());
        this.setWiFiAvailableText();
        // Both receivers are registered on every resume and removed in onStop, pairing each
        // registration with one removal.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.getActivity().registerReceiver(wifiReceiver, filter);
        IntentFilter filterStatusChanged = new IntentFilter(UploadFragment.BROADCAST_UPLOAD_STATUS_CHANGED);
        this.getActivity().registerReceiver(uploadStatusChangedReceiver, filterStatusChanged);
        isActive = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners are wired before super.onActivityCreated, using views from the layout inflated
        // in onCreateView.
        this.getActivity().findViewById(R.id.btn_upload_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a successful session, the user is sent to the profile screen instead of
                // scheduling anything.
                if (!UserDataCache.getSession(UploadFragment.this.getActivity()).isSuccellful()) {
                    ((MainActivity) UploadFragment.this.getActivity()).goToProfileFragment();
                } else {
                    List<RM_RaceDataUpload> allUploads = LocalDataAccess.getRaceDataUploads();
                    int sheduledCounter = 0;
                    RM_RaceUploadAdapter adapter = (RM_RaceUploadAdapter) UploadFragment.this.getListAdapter();
                    // All local uploads are scanned, not just the listed ones. An upload is
                    // scheduled only if it has something to upload, its metadata is fully uploaded
                    // and it is not already scheduled. For example, three uploads with one already
                    // scheduled and one with metadata pending give a count of 1.
                    for (RM_RaceDataUpload rm_RaceDataUpload : allUploads) {
                        if (FileDataAccess.hasAnythingToUpload(rm_RaceDataUpload)
                                && rm_RaceDataUpload.getLocalUploadStatus().isAllMetadataUploaded()) {
                            RaceMarkers markers = LocalDataAccess.getRaceMarkers(rm_RaceDataUpload.getRaceID());
                            if (!markers.isSheduledForUpload()) {
                                markers.setSheduledForUpload(true);
                                LocalDataAccess.update(markers);
                                sheduledCounter++;
                                // refresh UI if needed
                                adapter.updateUploadStatus(rm_RaceDataUpload);
                            }
                        }
                    }
                    // The toast format takes the number of newly scheduled uploads.
                    Toast.makeText(
                            UploadFragment.this.getActivity(),
                            String.format(
                                    UploadFragment.this.getActivity()
                                            .getString(
                                                    R.string.msg_upload_all_result),
                                    sheduledCounter), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RM_RaceUploadAdapter adapter = (RM_RaceUploadAdapter) UploadFragment.this.getListAdapter();
                RM_RaceDataUpload upload = adapter.getItem(position);
                // Tapping an unfinished upload toggles it between scheduled and paused; a finished
                // one only gets a notice.
                if (upload.getRaceDataUploadStatusID() < RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete) {
                    RaceMarkers markers = LocalDataAccess.getRaceMarkers(upload.getRaceID());
                    int message;
                    if (markers.isSheduledForUpload()) {
                        markers.setSheduledForUpload(false);
                        upload.setOverrideStatusToStrating(false);
                        message = R.string.msg_race_upload_paused;
                    } else {
                        markers.setSheduledForUpload(true);
                        upload.setOverrideStatusToStrating(true);
                        message = R.string.msg_race_upload_scheduled;
                        // Only the scheduling branch starts the video upload, so resuming a race
                        // begins work at once.
                        UploadHelper.runVideoUpload(UploadFragment.this.getActivity());
                    }
                    // The markers are saved, then the adapter row is refreshed from the in-memory
                    // upload.
                    LocalDataAccess.update(markers);
                    Toast.makeText(UploadFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                    adapter.updateUploadStatus(upload);
                } else {
                    Toast.makeText(UploadFragment.this.getActivity(),
                            R.string.msg_race_is_uploaded, Toast.LENGTH_SHORT).show();
                }
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_uploads, container, false);
        UIUtils.setCommonFontCascade(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendView("UploadScreen");
    }

    @Override
    public void onStop() {
        // Cleared first so a server refresh finishing during teardown skips the adapter.
        isActive = false;
        super.onStop();
        // unregisterReceiver throws when the receiver is not registered, and that exception is
        // swallowed here. Each receiver has its own try, so one failure does not skip the other.
        try {
            getActivity().unregisterReceiver(wifiReceiver);
        } catch (Exception e) {

        }
        try {
            getActivity().unregisterReceiver(uploadStatusChangedReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the user's uploads from the server in the background, then on the main thread copies
     * their progress onto matching local records.
     */
    private class UpdateUploadsStatusesFromServerAT extends AsyncTask<Object, Object, Object> {
        /**
         * Written by doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private List<RM_RaceDataUpload> uploads;

        @Override
        protected Object doInBackground(Object... params) {
            // The user ID comes from the cached session.
            uploads = AzureGateway2.getUploadsList(UserDataCache.getSession(UploadFragment.this.getActivity()).getUserId());
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            List<RM_RaceDataUpload> localUploads = LocalDataAccess.getRaceDataUploads();
            for (RM_RaceDataUpload rm_RaceDataUpload : localUploads) {
                RM_RaceDataUpload remoteUpload = null;
                // Linear search by race ID; the first remote entry with the same ID wins.
                for (RM_RaceDataUpload remoteUploadIterator : uploads) {
                    if (remoteUploadIterator.getRaceID().equals(rm_RaceDataUpload.getRaceID())) {
                        remoteUpload = remoteUploadIterator;
                        break;
                    }
                }

                // Only races known to the server and still below Encoding_Complete locally are
                // touched.
                if (remoteUpload != null && rm_RaceDataUpload.getRaceDataUploadStatusID() < RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete) {
                    RaceMarkers markers = LocalDataAccess.getRaceMarkers(remoteUpload.getRaceID());
                    // A race scheduled on this device keeps its local progress. Otherwise the
                    // server's percentage and status are copied in and saved with the false flag.
                    if (!markers.isSheduledForUpload()) {
                        rm_RaceDataUpload.setPercentageComplete(remoteUpload.getPercentageComplete());
                        rm_RaceDataUpload.setRaceDataUploadStatusID(remoteUpload.getRaceDataUploadStatusID());
                        LocalDataAccess.update(rm_RaceDataUpload, false);
                        // The adapter is only touched while the fragment is between onResume and
                        // onStop.
                        if (isActive) {
                            ((RM_RaceUploadAdapter) getListAdapter()).updateUploadStatus(rm_RaceDataUpload);
                        }
                    }
                }
            }
        }
    }

    private void setWiFiAvailableText() {
        Activity act = this.getActivity();
        // Receivers can fire after the view or activity is gone, so both are checked before the
        // text view is used.
        if (act != null && this.getView() != null) {
            TextView wifiState = (TextView) this.getView().findViewById(R.id.txt_wifi_state);
            // Without a successful session the Wi-Fi check is skipped, and hasWifi keeps its
            // previous value.
            if (UserDataCache.getSession(this.getActivity()).isSuccellful()) {
                WifiManager manager = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Wi-Fi counts only when connected, as the video upload waits for a connection.
                hasWifi = VideoUploadService.isWifiConnected(manager);
                wifiState.setText(hasWifi ? R.string.msg_wifi_available
                        : R.string.msg_wifi_not_available);
            } else {
                wifiState.setText(R.string.msg_log_in_to_upload);
            }
        }
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every network state change re-runs the connection check and updates the text.
            setWiFiAvailableText();
        }
    };

    private final BroadcastReceiver uploadStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity act = UploadFragment.this.getActivity();
            if (act != null) {
                String raceID;
                // A broadcast without the race ID extra leaves the list unchanged.
                if (intent.hasExtra(UploadFragment.KEY_UPLOAD_RACE_ID)) {
                    raceID = intent.getStringExtra(UploadFragment.KEY_UPLOAD_RACE_ID);
                } else {
                    raceID = null;
                }
                if (raceID != null) {
                    // The upload is reloaded from local storage, so the row shows what was last
                    // saved.
                    RM_RaceDataUpload upl = LocalDataAccess.getRaceDataUpload(raceID, false);
                    ((RM_RaceUploadAdapter) getListAdapter()).updateUploadStatus(upl);
                }
            }
        }
    };

}
