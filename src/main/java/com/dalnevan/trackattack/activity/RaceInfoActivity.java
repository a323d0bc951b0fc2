/*
 * Shows one recorded race with its summary and lap table, and lets the user manage it: favourite,
 * upload, delete, share, export to CSV, replay, re-detect laps, shift the video timing and attach
 * a video from the phone or a camera. In normal mode it works on the race held by TrackAttackApp.
 * In restricted mode (EXTRA_SHOW_RESTRICTED) it fetches the race named by EXTRA_RACE_ID from the
 * server and only displays it. onResume renders from local data and, when downloadNeeded says so,
 * starts PreloadDataAT, which fetches missing GPS, motion and upload data in the background and
 * fills selectedRace and locStore. Those fields, with preLoader and the camera-download flag, are
 * shared by the menu handlers, lap buttons and broadcast receivers, several of which refuse to act
 * while a preload or camera download is pending.
 */
package com.dalnevan.trackattack.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.billing.util.GoProUtils;
import com.flurry.android.FlurryAgent;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.adapters.RM_RaceUploadAdapter;
import com.dalnevan.trackattack.data.CsvFileExporter;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.datastore.MotionStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.RecalculateLapsLogEntry;
import com.dalnevan.trackattack.data.viewmodel.RaceDisplayMode;
import com.dalnevan.trackattack.fragment.GoProDiscoveryDialogFragment;
import com.dalnevan.trackattack.fragment.GoProVideoPickFragment;
import com.dalnevan.trackattack.recording.algorithms.LapDetectionResult;
import com.dalnevan.trackattack.recording.algorithms.LapDetectorWithCrossDetection;
import com.dalnevan.trackattack.services.ImportRaceVideosFromPhoneService;
import com.dalnevan.trackattack.services.UploadHelper;
import com.dalnevan.trackattack.services.UploaderAT;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.DownloadManagerUtils;
import com.dalnevan.trackattack.utils.FacebookUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Activity for a single race; it implements VideoPickedListener so the camera video picker opened
 * by showGoProThumbs can hand the chosen clip back through videoPicked.
 */
@SuppressLint("SimpleDateFormat")
public class RaceInfoActivity extends FlurrySherlockFragmentActivity implements GoProVideoPickFragment.VideoPickedListener {

    /**
     * Intent extra holding a lap ID; generateLapsLayout shows the highlighter on the row whose lap
     * ID equals it, and on no row when it is absent.
     */
    public static final String EXTRA_LAP_ID = "extra_lap_id";
    /**
     * Intent extra holding the ID of the race to fetch from the server; in restricted mode
     * onCreate shows an error and finishes when it is missing.
     */
    public static final String EXTRA_RACE_ID = "extra_race_id";
    /**
     * Intent extra that switches on restricted mode: the menu is empty apart from Up, lap rows
     * have no buttons, and the recalculation, sync and import buttons are hidden.
     */
    public static final String EXTRA_SHOW_RESTRICTED = "extra_show_restricted";

    /**
     * Spinner dialog shown during CSV export; its dismiss listener nulls it, and the export task
     * only touches it while it is non-null.
     */
    private ProgressDialog csvExportDialog;
    /**
     * Dialog for lap recalculation; it becomes null once dismissed, which tells the detection task
     * not to fill it.
     */
    private Dialog raceLapsConfirmDialog;
    /**
     * Set once in onCreate from EXTRA_SHOW_RESTRICTED; the editing helpers (deletion, CSV export,
     * video sync, lap recalculation) throw an AssertionError when it is true.
     */
    private boolean isRestrictedView = false;
    /**
     * True while a camera video download for this race is known to be pending; videoPicked and
     * checkDownloadState set it and downloadStateReceiver clears it. While it is true, playback
     * from the menu or from a lap row is refused with a toast.
     */
    private boolean isDownlpoadingFromGoPro = false;

    /**
     * Full range of the manual video shift in milliseconds; the slider covers half of it in each direction.
     */
    private static final int MAX_VIDEO_SHIFT_MSEC = 20000;

    /**
     * Global receiver, registered in onResume and removed in onPause, that refreshes the
     * stored/upload status text when a broadcast names the race shown here; broadcasts for other
     * races or without a race ID are ignored.
     */
    private final BroadcastReceiver uploadStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String raceID = null;
            if (intent.hasExtra("com.dalnevan.trackattack.UPLOAD_RACE_ID")) {
                raceID = intent.getStringExtra("com.dalnevan.trackattack.UPLOAD_RACE_ID");
            }

            if (raceID != null) {
                if (selectedRace != null) {
                    if (selectedRace.getRaceID().equals(raceID)) {
                        // The upload record is re-read from local storage rather than taken from
                        // the broadcast, so the text shows what is persisted; no record leaves the
                        // text unchanged.
                        RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID());
                        if (upload != null) {
                            TextView txtStored = (TextView) findViewById(R.id.txt_stored);
                            txtStored.setText(RM_RaceUploadAdapter.getRaceUploadStatus(upload));
                        }
                    }
                }
            }
        }
    };

    /**
     * Local receiver for download-change broadcasts; when the changed download belongs to this
     * race it hides the download warning and clears the flag that blocks playback.
     */
    private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.trackattack.action.downloadchanged".equals(intent.getAction())) {
                // A missing ID falls back to -1 and is passed to LocalDataAccess.getDownload as
                // is; only a non-null download whose race ID matches takes effect.
                long dwnldId = intent.getLongExtra("com.trackattack.action.downloadfinished.extra.id", -1);
                GoProVideoDownload download = LocalDataAccess.getDownload(dwnldId);
                if (download != null && selectedRace.getRaceID().equals(download.getRaceId())) {
                    isDownlpoadingFromGoPro = false;
                    findViewById(R.id.cont_download_warning).setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Local receiver fired after camera discovery: when the boolean extra is true the user goes to
     * the phone's video chooser, otherwise the thumbnail picker for the active camera opens.
     */
    private BroadcastReceiver goproConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("com.trackattack.gopro.found.additional", false)) {
                pickVideoFromGallery();
            } else {
                showGoProThumbs();
            }
        }
    };

    /**
     * Local receiver for ImportRaceVideosFromPhoneService progress: an unfinished broadcast opens
     * the blocking copy dialog, a finished one closes it and shows the result, and on success the
     * new video data is pulled into selectedRace.
     */
    private BroadcastReceiver localVideoImportreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isFinish = intent.getBooleanExtra("com.dalnevan.trackattack.services.extra.EXTRA_FINISHED", false);
            boolean isSuccess = intent.getBooleanExtra("com.dalnevan.trackattack.services.extra.EXTRA_SUCCESS", false);
            if (isFinish) {
                if (fileDownloadDialog != null) {
                    fileDownloadDialog.dismiss();
                    fileDownloadDialog = null;
                }
                if (isSuccess) {
                    // The service stored the video on its own copy of the race; the race held here
                    // (the app's selected race, and History's row) takes it over.
                    RM_Race imported = LocalDataAccess.getRace(selectedRace.getRaceID());
                    // Only the video start time and the video list are taken over; clearing and
                    // refilling the list in place keeps the same list object that other holders of
                    // this race reference.
                    selectedRace.setVideoStartedOn(imported.getVideoStartedOn());
                    selectedRace.getVideos().clear();
                    selectedRace.getVideos().addAll(imported.getVideos());
                }
                Toast.makeText(RaceInfoActivity.this, isSuccess ? "Video successfuly imported!" : "Video import failed", Toast.LENGTH_SHORT).show();
            } else {
                // Any broadcast without the finished flag is treated as a copy in progress; each
                // call to showFileDownloadDialog creates a new dialog and stores it in the field.
                showFileDownloadDialog();
            }
        }
    };
    /**
     * Options menu from onCreateOptionsMenu, kept so the favourite toggle can swap the icon and
     * title of item index 3 without rebuilding the menu; it stays null in restricted mode.
     */
    private Menu currentMenu;
    /**
     * Request code that pairs pickVideoFromGallery with its result in onActivityResult.
     */
    private static final int REQUEST_PICK_GALLERY_VIDEO = 24123;

    /**
     * Called by the camera video picker. Ensures the race has a first video record (seq 0, started
     * at the race start), then downloads the chosen clip into the race folder as
     * <raceID>_<seq>.mp4, for example abc_0.mp4 for race abc. A null clip does nothing; a missing
     * active camera or race folder shows the generic error toast.
     */
    @Override
    public void videoPicked(CameraMedia cameraMedia) {
        if (cameraMedia != null) {
            Timber.i("VIDEO picked " + cameraMedia.getFilePathOnCamera());
            GoProCamera cam = CameraCollection.getInstance().get(TrackAttackApp.getInstance().getActiveGoProGuid());
            if (cam == null) {
                Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
            } else {
                Timber.i("VIDEO picked: cam found");
                // Only the first video record is targeted; when the race has none, one is created
                // and the race is persisted before the file name is built from its race ID and
                // seq.
                if (selectedRace.getVideos().isEmpty()) {
                    RM_RaceVideo vid = new RM_RaceVideo();
                    vid.setRaceID(selectedRace.getRaceID());
                    vid.setUserID(selectedRace.getUserID());
                    vid.setSeq(0);
                    vid.setVideoStarted(selectedRace.getStartedOn());
                    selectedRace.getVideos().add(vid);
                    LocalDataAccess.update(selectedRace);
                    Timber.i("VIDEO picked: video created");
                }
                RM_RaceVideo vid = selectedRace.getVideos().get(0);
                Timber.i("VIDEO picked: rm_video found");
                File mediaStorageDir = FileDataAccess.getRaceFolder(vid.getRaceID());
                if (mediaStorageDir == null) {
                    Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mediaStorageDir.exists()) {
                    Timber.i("VIDEO picked: media dirs created");
                    mediaStorageDir.mkdirs();
                }
                String name = vid.getRaceID() + "_" + vid.getSeq();
                String targetFile = new File(mediaStorageDir.getPath() + File.separator + name + ".mp4").getAbsolutePath();
                File old = new File(targetFile);
                // A file already at the target path is deleted first, so the download starts
                // without an existing file there.
                if (old.exists()) {
                    old.delete();
                }
                Timber.i("VIDEO picked: target file: " + targetFile);
                DownloadManagerUtils.startVideoDownload(getApplicationContext(), cam, selectedRace, new File(targetFile), cameraMedia);
                // The warning and the flag block playback until downloadStateReceiver sees a
                // change to this race's download.
                findViewById(R.id.cont_download_warning).setVisibility(View.VISIBLE);
                isDownlpoadingFromGoPro = true;
                Timber.i("VIDEO picked: download started");
            }
        }
    }

    /**
     * Confirmation dialog for deleting a race that still has data to upload; both of its buttons
     * dismiss it and null the field.
     */
    private Dialog activeRaceDeletionConfirmationDialog;

    /**
     * Reads the mode and the race, then wires the view buttons. Restricted mode requires
     * EXTRA_RACE_ID and loads the race later in onResume; normal mode requires the app's selected
     * race and otherwise shows an error toast and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The indeterminate progress feature has to be requested before setContentView; both
        // preload tasks switch its visibility on and off while they run.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_race_info);
        UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Takes the race shared through TrackAttackApp; in restricted mode
        // PreloadDataATForRestrictedMode later replaces it with the race fetched from the server.
        selectedRace = TrackAttackApp.getInstance().getSelectedRace();

        isRestrictedView = getIntent().getBooleanExtra(EXTRA_SHOW_RESTRICTED, false);
        if (this.isRestrictedView) {
            if (!getIntent().hasExtra(EXTRA_RACE_ID)) {
                Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (selectedRace == null) {
            Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Cancels only the first stored download of this race, through the shared cancellation
        // dialog; with no stored downloads the tap does nothing.
        findViewById(R.id.btn_cancel_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<GoProVideoDownload> downloads = LocalDataAccess.getDownloads(selectedRace.getRaceID());
                GoProVideoDownload download = downloads.isEmpty() ? null : downloads.get(0);
                if (download != null) {
                    DownloadManagerUtils.showCancelationDialog(RaceInfoActivity.this, download);
                }
            }
        });

        // Restricted mode hides the three editing buttons, so the handlers that assert against
        // restricted mode are only wired in normal mode.
        if (this.isRestrictedView) {
            findViewById(R.id.btn_recalculate_laps).setVisibility(View.GONE);
            findViewById(R.id.btn_video_manual_sync).setVisibility(View.GONE);
            findViewById(R.id.btn_video_manual_import).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_recalculate_laps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRecalculateLaps();
                }
            });
            findViewById(R.id.btn_video_manual_sync).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doVideoSync();
                }
            });


            // A race that arrived from the server gets no import button; when no markers are
            // stored, import stays available.
            RaceMarkers markers = LocalDataAccess.getRaceMarkers(selectedRace.getRaceID());

            if (markers == null || !markers.isArrivedFromServer()) {
                findViewById(R.id.btn_video_manual_import).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isRestrictedView) {
                            throw new AssertionError("This operation is not allowed in restricted mode!");
                        }
                        GoProDiscoveryDialogFragment.createInstance(getString(R.string.btn_pick_video_from_phone), false).show(getSupportFragmentManager(), "scanner");
                    }
                });
            } else {
                findViewById(R.id.btn_video_manual_import).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Dispatches menu taps. Up finishes the activity; in restricted mode every other item goes to
     * the superclass. Favourite, upload and delete run even during a preload, while the items
     * after the preLoader check (CSV, play, share, post) are refused with a processing toast until
     * the preload has finished.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (this.isRestrictedView) {
            handled = super.onOptionsItemSelected(item);
        } else {
            if (item.getItemId() == R.id.menu_fav) {
                if (LocalDataAccess.isFavorite(selectedRace.getRaceID())) {
                    LocalDataAccess.dropFavorite(selectedRace.getRaceID());
                    if (currentMenu != null) {
                        // Index 3 is the position of the favourite item in activity_view_race;
                        // onCreateOptionsMenu uses the same index.
                        currentMenu.getItem(3).setIcon(R.drawable.ic_action_fav_dark);
                        currentMenu.getItem(3).setTitle(R.string.menu_fav_add);
                    }
                } else {
                    LocalDataAccess.addFavorite(Favorite.fromRace(selectedRace));
                    if (currentMenu != null) {
                        currentMenu.getItem(3).setIcon(R.drawable.ic_action_fav_selected);
                        currentMenu.getItem(3).setTitle(R.string.menu_fav_remove);
                    }
                }
                // Tells the history screen to reload its favourite-races view after the toggle.
                LocalBroadcastManager.getInstance(TrackAttackApp.getInstance()).sendBroadcast(new Intent("com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED").putExtra("history_mode", RaceDisplayMode.FAVORITE_RACES.ordinal()));
                handled = true;
            } else if (item.getItemId() == R.id.menu_upload) {
                // Upload is refused for races scheduled for deletion or downloaded from the
                // server; both checks read the stored markers of this race, which must exist.
                RaceMarkers markers = LocalDataAccess.getRaceMarkers(selectedRace.getRaceID());
                if (markers.isSheduledForDeletion()) {
                    Toast.makeText(this, R.string.err_cannot_upload_deleted_race, Toast.LENGTH_SHORT).show();
                } else if (markers.isArrivedFromServer()) {
                    Toast.makeText(this, R.string.err_cannot_upload_downloaded_race, Toast.LENGTH_SHORT).show();
                } else {
                    // The upload record is created and stored on first use, so later taps reuse
                    // it.
                    RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID(), false);
                    if (upload == null) {
                        upload = RM_RaceDataUpload.create(selectedRace);
                        LocalDataAccess.update(upload, false);
                    }

                    // While metadata is still missing, a non-cancelable dialog is shown and
                    // UploaderAT runs with it; otherwise only the video upload is left, which
                    // UploadHelper starts directly.
                    if (!upload.getLocalUploadStatus().isAllMetadataUploaded()) {
                        Dialog dialog = new Dialog(this, R.style.app_theme_Dialog);
                        dialog.setContentView(R.layout.dialog_save_race);
                        dialog.setTitle("");
                        dialog.setCancelable(false);
                        dialog.show();

                        new UploaderAT(dialog, upload, selectedRace, locStore, R.string.msg_race_upload_scheduled, this).execute();
                    } else {
                        Toast.makeText(this, R.string.msg_race_upload_scheduled, Toast.LENGTH_SHORT).show();
                        UploadHelper.runVideoUpload(this);
                    }

                    // The race is flagged for upload in both branches, after the upload work has
                    // been started.
                    markers.setSheduledForUpload(true);
                    LocalDataAccess.update(markers);
                }

                handled = true;
            } else if (item.getItemId() == R.id.menu_race_data_remove) {
                // Races with no upload record, or with nothing left to upload, are deleted at once
                // and the screen closes; otherwise the user confirms first through
                // activeRaceDeletionConfirmationDialog.
                RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID());
                if (upload == null || !FileDataAccess.hasAnythingToUpload(upload)) {
                    proceedRaceObjectsDeletion();
                    finish();
                } else {
                    AlertDialog.Builder bld = new AlertDialog.Builder(this);
                    bld.setTitle(R.string.msg_confirm_race_data_deletion);
                    bld.setMessage(R.string.msg_confirm_race_data_deletion_message);
                    bld.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            proceedRaceObjectsDeletion();
                            activeRaceDeletionConfirmationDialog.dismiss();
                            activeRaceDeletionConfirmationDialog = null;
                        }
                    });
                    bld.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activeRaceDeletionConfirmationDialog.dismiss();
                            activeRaceDeletionConfirmationDialog = null;
                        }
                    });

                    activeRaceDeletionConfirmationDialog = bld.create();
                    activeRaceDeletionConfirmationDialog.show();
                }
                handled = true;
            } else if (preLoader != null) {
                Toast.makeText(this, R.string.msg_processing_data, Toast.LENGTH_SHORT).show();
                handled = true;
            } else if (item.getItemId() == R.id.menu_csv_export) {
                doCsvExport();
                handled = true;
            } else if (item.getItemId() == R.id.menu_play) {
                // Playback is refused while a camera download for this race is pending.
                if (isDownlpoadingFromGoPro) {
                    Toast.makeText(getApplicationContext(), R.string.msg_downloading_from_gopro, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getApplicationContext(), RacePlayerActivity.class));
                }
                handled = true;
            } else if (item.getItemId() == R.id.menu_share) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/*");

                // The share text uses the track name when a track is attached, otherwise the race
                // name, plus the start date in the app's race-info date format and the race ID.
                String name = (selectedRace.getTrack() != null) ? selectedRace.getTrack().getName() : selectedRace.getName();
                String raceDate = new SimpleDateFormat(getString(R.string.common_race_info_date_format)).format(selectedRace.getStartedOn());

                shareIntent.putExtra(Intent.EXTRA_TITLE, name);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s, %s", name, raceDate));
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("Here is my race on %s recorded at %s: http://lapshare.example/?raceid=%s. \n Recorded with http://lapshare.example", name, raceDate, selectedRace.getRaceID()));

                startActivity(shareIntent);
                handled = true;
            } else if (item.getItemId() == R.id.menu_fb) {
                FacebookUtils.postRace(selectedRace, this);
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Marks the race as scheduled for deletion and no longer scheduled for upload, stores the
     * markers, removes the race's local objects and drops any upload record. The race's markers
     * must exist in local storage.
     */
    private void proceedRaceObjectsDeletion() {
        if (this.isRestrictedView) {
            throw new AssertionError("This operation is not allowed in restricted mode!");
        }
        RaceMarkers markers = LocalDataAccess.getRaceMarkers(selectedRace.getRaceID());
        markers.setSheduledForDeletion(true);
        markers.setSheduledForUpload(false);
        LocalDataAccess.update(markers);

        FileDataAccess.dropRaceObjects(selectedRace);

        RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID());
        if (upload != null) {
            LocalDataAccess.drop(upload);
        }

        Toast.makeText(this, R.string.msg_race_deleted, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectedRace = TrackAttackApp.getInstance().getSelectedRace();
    }

    /**
     * Cancels a running preload so its result is not applied after the activity leaves the
     * foreground; the next onResume decides again whether to start one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (preLoader != null) {
            preLoader.cancel(true);
            preLoader = null;
        }

        // unregisterReceiver throws when the receiver was never registered, for example when
        // onResume finished early because no race was selected; that exception is swallowed here.
        try {
            if (!this.isRestrictedView) {
                unregisterReceiver(uploadStatusChangedReceiver);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs on every return to the screen. Restricted mode fetches the race from the server again
     * each time. Normal mode redraws from local data first, adopts the app's location store when
     * it belongs to this race, and starts PreloadDataAT only when downloadNeeded returns true; the
     * upload-status receiver is registered here to match onPause.
     */
    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    @Override
    protected void onResume() {
        super.onResume();

        AdMobUtils.initAds(this);

        if (this.isRestrictedView) {
            findViewById(R.id.btn_emulate).setVisibility(View.GONE);
            (new PreloadDataATForRestrictedMode()).execute();
        } else if (selectedRace == null) {
            Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            renderRaceSummary(selectedRace);

            // A failure while building the lap table is reported to Flurry and does not stop the
            // rest of onResume.
            try {
                generateLapsLayout();
            } catch (Exception exc) {
                FlurryAgent.onError("RaceInfoActivity", "GgenerateLapsLayout for the race " + selectedRace.getRaceID(), exc);
            }

            // The app-wide location store is adopted only when its race has this race's ID;
            // otherwise locStore keeps its current value, which can be null until a preload loads
            // it.
            if (TrackAttackApp.getInstance().getSelectedLocations() != null && TrackAttackApp.getInstance().getSelectedLocations().getRace() != null && TrackAttackApp.getInstance().getSelectedLocations().getRace().getRaceID().equals(selectedRace.getRaceID())) {
                locStore = TrackAttackApp.getInstance().getSelectedLocations();
            }

            // downloadNeeded runs after locStore has been set, because the only case in which it
            // returns false requires loaded coordinates.
            if (downloadNeeded()) {
                preLoader = new PreloadDataAT();
                preLoader.execute();
            }

            View emulateBtn = findViewById(R.id.btn_emulate);
            IntentFilter filterStatusChanged = new IntentFilter("com.dalnevan.trackattack.BROADCAST_UPLOAD_STATUS_CHANGED");
            registerReceiver(uploadStatusChangedReceiver, filterStatusChanged);

            // The emulation button is shown only in alpha builds; it replays this race's points by
            // switching the app into EMULATE mode and opening RaceActivity.
            if (BuildConfig.APP_BUILD_TYPE.isAlpha()) {
                emulateBtn.setVisibility(View.VISIBLE);
                emulateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emulation needs loaded coordinates; before a preload has filled locStore
                        // the tap only shows a toast.
                        if (locStore != null && !locStore.getCoordinates().isEmpty()) {
                            TrackAttackApp.getInstance().setSelectedRm_RaceTrack(selectedRace.getTrack());
                            TrackAttackApp.getInstance().setSelectedRace(selectedRace);
                            TrackAttackApp.getInstance().setRecordingMode(TrackMode.EMULATE);
                            // Without a track the configuration stub is built with -1; otherwise
                            // it carries the track's configuration ID.
                            if (selectedRace.getTrack() == null) {
                                TrackAttackApp.getInstance().setSelectedTrackType(RM_RaceTrackConfiguration.stub(-1));
                            } else {
                                TrackAttackApp.getInstance().setSelectedTrackType(RM_RaceTrackConfiguration.stub(selectedRace.getTrack().getConfigurationID()));
                            }
                            startActivity(new Intent(getApplicationContext(), RaceActivity.class));
                        } else {
                            Toast.makeText(getApplicationContext(), "Not loaded yet...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                emulateBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports whether a file exists at the given path.
     */
    public boolean fileExistence(String filename) {
        FileDataAccess.getRaceFolder(selectedRace);
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Location data for this race, loaded by either preload task or taken from TrackAttackApp; lap
     * recalculation refuses to start while it is null, and emulation while it has no coordinates.
     */
    private AbstractLocationStore locStore;
    /**
     * Set when a normal-mode preload starts and cleared when the preload finishes or when onPause
     * cancels it; menu items, lap play buttons and recalculation check it so they do not work on
     * half-loaded data.
     */
    private PreloadDataAT preLoader;
    /**
     * Blocking dialog shown while a phone video is copied into the race; the import receiver or
     * onStop dismisses it.
     */
    private Dialog fileDownloadDialog;

    /**
     * Background loader for a race in normal mode. doInBackground fills gaps in the local data
     * from the server, skipping the upload-record, GPS, motion and video-link requests while the
     * phone is on a camera Wi-Fi network; onPostExecute publishes the location store to the app
     * and computes missing race and lap statistics.
     */
    private class PreloadDataAT extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        /**
         * Only upload records published from doInBackground change the screen, by refreshing the
         * stored/upload status text; the String messages published there are ignored here.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if (values[0] instanceof RM_RaceDataUpload) {
                RM_RaceDataUpload upload = (RM_RaceDataUpload) values[0];
                TextView txtStored = (TextView) findViewById(R.id.txt_stored);
                txtStored.setText(RM_RaceUploadAdapter.getRaceUploadStatus(upload));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean succeeded;
            // Without a race folder nothing can be loaded and the task fails.
            File raceDir = FileDataAccess.getRaceFolder(selectedRace);

            if (raceDir == null) {
                succeeded = false;
            } else {
                if (!raceDir.exists()) {
                    raceDir.mkdirs();
                }

                // While connected to a camera Wi-Fi network the server steps below are skipped,
                // and a missing GPS file then makes the task fail.
                boolean isStillConnectedToGoPro = GoProUtils.isConnectedToGoProWiFiNetwork(RaceInfoActivity.this);

                RM_RaceDataUpload local = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID());

                // The server's upload record is fetched only when there is no local one or the
                // local status is below Encoding_Complete; a complete local record is not checked
                // again.
                if (!isStillConnectedToGoPro && (local == null || local.getRaceDataUploadStatusID() < RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete)) {
                    publishProgress(getString(R.string.msg_download_race_upload));

                    RM_RaceDataUpload remote = AzureGateway2.getRmRaceDataUpload(selectedRace.getRaceID());

                    if (remote != null) {
                        if (local != null) {
                            // An existing local record is overwritten only when its status differs
                            // from the server's.
                            if (local.getRaceDataUploadStatusID() != remote.getRaceDataUploadStatusID()) {
                                LocalDataAccess.update(remote, false);
                            }
                        } else {
                            // A race with no local record gets markers from
                            // RaceMarkers.createAllNegative with arrived-from-server set, which
                            // onCreate later uses to hide the import button and which makes the
                            // upload item refuse.
                            RaceMarkers rmRemote = RaceMarkers.createAllNegative(remote.getRaceID());
                            rmRemote.setArrivedFromServer(true);
                            LocalDataAccess.update(rmRemote);
                            LocalDataAccess.update(remote, false);
                        }
                        // Publishing the server's record refreshes the status text on the UI
                        // thread.
                        publishProgress(remote);
                    }
                }

                boolean needToLoadGps = false;
                File gps = new File(raceDir, "GPSRecords.txt");
                {
                    // An empty file counts as missing. needToLoadGps records that GPS came from
                    // the server in this run, which later gates the motion download.
                    if (!gps.exists() || gps.length() == 0) {
                        needToLoadGps = true;
                        // A cancelled task returns early; AsyncTask then calls onCancelled instead
                        // of onPostExecute, so this return value is never applied.
                        if (isCancelled()) {
                            return true;
                        }

                        publishProgress(getString(R.string.msg_download_gps));
                        // On a camera network the download is not attempted and counts as failed.
                        boolean downloaded = !isStillConnectedToGoPro && AzureBlobHelper.downloadGpsData(gps, selectedRace.getRaceID(), selectedRace);
                        if (!downloaded) {
                            return false;
                        }

                        // The cached store for this race is dropped so the freshly downloaded file
                        // is read instead of older cached data.
                        LocationStore.dropFromCache(selectedRace.getRaceID());
                        if (isCancelled()) {
                            return true;
                        }


                        publishProgress(getString(R.string.msg_download_locations_store));
                        locStore = new LocationStore(selectedRace);
                        ((LocationStore) locStore).load();

                        // Start, end and duration are filled only when missing and only when there
                        // are more than three points; for example a first point at 1,000 ms and a
                        // last at 61,000 ms give a duration of 60,000 ms.
                        if (locStore.getCoordinates().size() > 3) {
                            if (selectedRace.getStartedOn() == null) {
                                selectedRace.setStartedOn(new Date(locStore.getCoordinates().get(0).getTimestamp()));
                            }

                            if (selectedRace.getCompletedOn() == null) {
                                selectedRace.setCompletedOn(new Date(locStore.getCoordinates().get(locStore.getCoordinates().size() - 1).getTimestamp()));
                            }

                            if (selectedRace.getDuration() == null) {
                                selectedRace.setDuration((int) (selectedRace.getCompletedOn().getTime() - selectedRace.getStartedOn().getTime()));
                            }
                        }
                    }
                }

                // Race statistics are corrected from the store and the race is persisted before
                // the motion and video steps.
                selectedRace.fixRaceStats(locStore);
                LocalDataAccess.update(selectedRace);

                File motion = new File(raceDir, "MotionRecords.txt");
                // Motion data is fetched only together with a fresh GPS download and only when its
                // file is missing or empty; the download's result is not used.
                if (!isStillConnectedToGoPro && needToLoadGps && (!motion.exists() || motion.length() == 0)) {
                    if (isCancelled()) {
                        return true;
                    }

                    publishProgress(getString(R.string.msg_download_motion));
                    AzureBlobHelper.downloadMotionData(motion, selectedRace.getRaceID());
                    MotionStore.dropFromCache(selectedRace.getRaceID());
                }

                // Video links are requested from the server only when there is no legacy local
                // video and the race has no links yet; the server's race data is then merged into
                // selectedRace and stored.
                File video = FileDataAccess.getRaceLocalVideoLegacy(selectedRace);

                if (!isStillConnectedToGoPro && video == null) {
                    if (!selectedRace.hasVideoLinks()) {
                        publishProgress(getString(R.string.msg_download_video_links));
                        RM_Race remoteRace = AzureGateway2.getRaceWithLaps(selectedRace.getRaceID());
                        if (remoteRace != null) {
                            selectedRace.updateDataFromRemote(remoteRace);
                            LocalDataAccess.update(selectedRace);
                        }
                    }
                }

                // When the GPS file was already on disk, the store is loaded from it here.
                if (locStore == null || locStore.getCoordinates().isEmpty()) {
                    if (isCancelled()) {
                        return true;
                    }

                    publishProgress(getString(R.string.msg_download_locations_store));
                    locStore = new LocationStore(selectedRace);
                    ((LocationStore) locStore).load();
                }

                // With at least one point, a missing end time comes from the last point, and a
                // missing or zero duration becomes end minus start; startedOn must already be set
                // at this point.
                if (locStore.totalPoints() != 0) {
                    if (selectedRace.getCompletedOn() == null) {
                        selectedRace.setCompletedOn(new Date(locStore.get(locStore.totalPoints() - 1).getTimestamp()));
                    }
                    if (selectedRace.getDuration() == null || selectedRace.getDuration() == 0)
                        selectedRace.setDuration((int) (selectedRace.getCompletedOn().getTime() - selectedRace.getStartedOn().getTime()));

                    LocalDataAccess.update(selectedRace);
                }

                if (selectedRace.getRaceTrackID() != null && selectedRace.getTrack() == null) {
                    selectedRace.setTrack(AzureGateway2.getTrack(selectedRace.getRaceTrackID()));
                }


                succeeded = true;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (!isCancelled()) {
                if (result) {
                    TrackAttackApp.getInstance().setSelectedLocations(locStore);

                    // An average of 0 is taken to mean the statistics are missing: the race stats
                    // are computed and the summary redrawn, then each lap without a positive
                    // distance gets its own stats and its row text is updated, and the race is
                    // stored.
                    if (selectedRace.getAverage() == 0) {
                        AbstractLocationStore.LocationStats raceStats = locStore.getStats(selectedRace);
                        selectedRace.setAverage(raceStats.getAvgSpeed());
                        selectedRace.setFastest(raceStats.getTopSpeed());
                        selectedRace.setSlowest(raceStats.getLowSpeed());
                        selectedRace.setCoveredDistance(raceStats.getCoveredDistance());

                        renderRaceSummary(selectedRace);

                        if (selectedRace.hasLaps()) {
                            LinearLayout tblLaps = (LinearLayout) findViewById(R.id.tbl_laps);

                            int lapCntr = 0;
                            // Example: with three laps the table has four children, and rows 1, 2
                            // and 3 map to laps 0, 1 and 2 through lapCntr.
                            for (int i = 0; i < tblLaps.getChildCount(); i++) {
                                // row 0 is the header, every other row belongs to the next lap
                                if (i != 0) {
                                    RM_RaceLap lap = selectedRace.getLaps().get(lapCntr);
                                    lapCntr++;
                                    if (lap.getCoveredDiatance() == null || !(lap.getCoveredDiatance() > 0)) {
                                        AbstractLocationStore.LocationStats lapStats = locStore.getStats(lap);
                                        lap.setAverage(lapStats.getAvgSpeed());
                                        lap.setFastest(lapStats.getTopSpeed());
                                        lap.setSlowest(lapStats.getLowSpeed());
                                        lap.setCoveredDistance(lapStats.getCoveredDistance());

                                        View lapView = tblLaps.getChildAt(i);
                                        TextView txtDist = (TextView) lapView.findViewById(R.id.txt_lap_distance);
                                        TextView txtAvg = (TextView) lapView.findViewById(R.id.txt_lap_avg_speed);
                                        if (txtDist != null) {
                                            txtAvg.setText(NationalUtils.toNationalSpeedStringFromMps(lapStats.getAvgSpeed(), getApplicationContext(), true));
                                            txtDist.setText(NationalUtils.toNationalDiatanceStringKmOrMiles(lapStats.getCoveredDistance(), getApplicationContext(), true));
                                        }
                                    }
                                }
                            }
                        }

                        LocalDataAccess.update(selectedRace);
                    }
                } else {
                    // The track label falls back to the race name, replacing the loading text that
                    // renderRaceSummary may have shown.
                    TrackAttackApp.getInstance().setSelectedLocations(null);
                    TextView track = (TextView) findViewById(R.id.txt_track);
                    track.setText(selectedRace.getName());
                    Toast.makeText(getApplicationContext(), R.string.err_data_download_failed, Toast.LENGTH_SHORT).show();
                }

                // Cleared only when the task was not cancelled; onPause clears it itself when it
                // cancels.
                preLoader = null;
            }
        }
    }

    /**
     * Inflates the race menu only in normal mode with a race present. Restricted mode returns true
     * with an empty menu; a missing race finishes the activity and returns false, so no menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean allowed = true;
        if (!this.isRestrictedView) {
            if (selectedRace == null) {
                Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_SHORT).show();
                finish();
                allowed = false;
            } else {

                getSupportMenuInflater().inflate(R.menu.activity_view_race, menu);

                if (LocalDataAccess.isFavorite(selectedRace.getRaceID())) {
                    menu.getItem(3).setIcon(R.drawable.ic_action_fav_selected);
                    menu.getItem(3).setTitle(R.string.menu_fav_remove);
                }

                currentMenu = menu;
            }
        }

        return allowed;
    }

    /**
     * Loader for restricted mode: fetches the race with laps from the server into selectedRace,
     * fetches its track and downloads GPS when the file is missing or empty. It then loads the
     * store and, with more than three points, fills missing times and recomputes stats for the
     * race and for each lap. Failing to fetch the race or its folder ends the activity with an
     * error toast.
     */
    private class PreloadDataATForRestrictedMode extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean succeeded;

            String raceId = getIntent().getStringExtra(EXTRA_RACE_ID);
            // Replaces the shared field, so each later handler works on the server's copy of the
            // race.
            selectedRace = AzureGateway2.getRaceWithLaps(raceId);

            if (selectedRace == null) {
                succeeded = false;
            } else {
                File raceDir = FileDataAccess.getRaceFolder(selectedRace);

                if (raceDir == null) {
                    succeeded = false;
                } else {
                    if (!raceDir.exists()) {
                        raceDir.mkdirs();
                    }

                    if (selectedRace.getRaceTrackID() != null) {
                        if (selectedRace.getTrack() == null) {
                            selectedRace.setTrack(AzureGateway2.getTrack(selectedRace.getRaceTrackID()));
                        }
                    }

                    File gps = new File(raceDir, "GPSRecords.txt");
                    if (!gps.exists() || gps.length() == 0) {
                        if (isCancelled()) {
                            return true;
                        }

                        publishProgress(getString(R.string.msg_download_gps));
                        // The download result is not used; with too few points loaded, the
                        // statistics step below is skipped.
                        AzureBlobHelper.downloadGpsData(gps, selectedRace.getRaceID(), selectedRace);

                        LocationStore.dropFromCache(selectedRace.getRaceID());
                        if (isCancelled()) {
                            return true;
                        }

                        publishProgress(getString(R.string.msg_download_locations_store));
                    }

                    // The store is reloaded from the file on every run of this task, whether or
                    // not GPS was just downloaded.
                    locStore = new LocationStore(selectedRace);
                    ((LocationStore) locStore).load();
                    if (locStore.getCoordinates().size() > 3) {
                        if (selectedRace.getStartedOn() == null) {
                            selectedRace.setStartedOn(new Date(locStore.getCoordinates().get(0).getTimestamp()));
                        }
                        if (selectedRace.getCompletedOn() == null) {
                            selectedRace.setCompletedOn(new Date(locStore.getCoordinates().get(locStore.getCoordinates().size() - 1).getTimestamp()));
                        }

                        if (selectedRace.getDuration() == null) {
                            selectedRace.setDuration((int) (selectedRace.getCompletedOn().getTime() - selectedRace.getStartedOn().getTime()));
                        }

                        AbstractLocationStore.LocationStats raceStats = locStore.getStats(selectedRace);
                        selectedRace.setAverage(raceStats.getAvgSpeed());
                        selectedRace.setFastest(raceStats.getTopSpeed());
                        selectedRace.setSlowest(raceStats.getLowSpeed());
                        selectedRace.setCoveredDistance(raceStats.getCoveredDistance());

                        for (RM_RaceLap lap : selectedRace.getLaps()) {
                            AbstractLocationStore.LocationStats lapStats = locStore.getStats(lap);
                            lap.setAverage(lapStats.getAvgSpeed());
                            lap.setFastest(lapStats.getTopSpeed());
                            lap.setSlowest(lapStats.getLowSpeed());
                            lap.setCoveredDistance(lapStats.getCoveredDistance());
                        }
                    }

                    succeeded = true;
                }
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (!isCancelled()) {
                if (result) {
                    renderRaceSummary(selectedRace);
                    generateLapsLayout();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Fills the summary views from the race. The track label shows the track name, a loading text
     * while a track ID exists but its track has not been fetched, or the race name for races
     * without a track ID. The fastest-lap text is written only when the race has a fastest lap;
     * otherwise it keeps its previous content.
     */
    private void renderRaceSummary(RM_Race race) {
        TextView track = (TextView) findViewById(R.id.txt_track);
        TextView date = (TextView) findViewById(R.id.txt_date);
        TextView laps = (TextView) findViewById(R.id.txt_lap_count);
        TextView fastLap = (TextView) findViewById(R.id.txt_fast_lap);

        TextView raceDistance = (TextView) findViewById(R.id.txt_distance);
        TextView raceLow = (TextView) findViewById(R.id.txt_low_speed);
        TextView raceAvg = (TextView) findViewById(R.id.txt_avg_speed);
        TextView raceTop = (TextView) findViewById(R.id.txt_top_speed);

        TextView txtDevice = (TextView) findViewById(R.id.txt_device);
        txtDevice.setText(race.getDevice());

        track.setText(race.getTrack() == null ?
                (TextUtils.isEmpty(race.getRaceTrackID()) ? race.getName() : getString(R.string.common_loading)) :
                race.getTrack().getName());

        date.setText((new SimpleDateFormat(getString(R.string.common_race_info_date_format))).format(race.getStartedOn()));
        laps.setText(String.valueOf(race.getLaps().size()));

        raceDistance.setText(NationalUtils.toNationalDiatanceStringKmOrMiles(race.getCoveredDiatance(), this, false));
        raceLow.setText(NationalUtils.toNationalSpeedStringFromMps(race.getSlowest(), this, false));
        raceAvg.setText(NationalUtils.toNationalSpeedStringFromMps(race.getAverage(), this, true));
        raceTop.setText(NationalUtils.toNationalSpeedStringFromMps(race.getFastest(), this, true));

        RM_RaceLap fastest = race.getFastestLap();
        if (fastest != null) {
            fastLap.setText(TimerUtils.formatTimerTime(fastest.getDuration()));
        }
    }

    /**
     * The race being shown; shared with TrackAttackApp in normal mode and replaced by the server's
     * copy in restricted mode.
     */
    private RM_Race selectedRace;

    /**
     * Refreshes the download warning, registers the three local receivers that onStop removes, and
     * reopens the copy dialog when the import service is already working on this race, so
     * returning to the screen mid-copy still blocks interaction.
     */
    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendView("SessionScreen");
        checkDownloadState();

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadStateReceiver, new IntentFilter("com.trackattack.action.downloadchanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(goproConnectedReceiver, new IntentFilter("com.trackattack.gopro.found"));

        LocalBroadcastManager.getInstance(this).registerReceiver(localVideoImportreceiver, new IntentFilter("com.dalnevan.trackattack.services.action.ACTION_COPY_LOCAL_FILE"));
        if (ImportRaceVideosFromPhoneService.getInstance() != null && selectedRace.getRaceID().equals(ImportRaceVideosFromPhoneService.getInstance().getRaceId())) {
            showFileDownloadDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goproConnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localVideoImportreceiver);
        if (fileDownloadDialog != null) {
            fileDownloadDialog.dismiss();
            fileDownloadDialog = null;
        }
    }

    /**
     * Looks only at the first stored download of this race: NEW or IN_PROGRESS shows the warning
     * and sets the playback-blocking flag. In any other case the warning is hidden and the flag is
     * left as it is.
     */
    private void checkDownloadState() {

        if (this.isRestrictedView) {
            findViewById(R.id.cont_download_warning).setVisibility(View.GONE);
        } else {
            List<GoProVideoDownload> downloads = LocalDataAccess.getDownloads(selectedRace.getRaceID());
            GoProVideoDownload raceDownload = downloads.isEmpty() ? null : downloads.get(0);
            if (raceDownload != null && (raceDownload.getDownloadState() == GoProVideoDownload.DownloadState.NEW || raceDownload.getDownloadState() == GoProVideoDownload.DownloadState.IN_PROGRESS)) {
                findViewById(R.id.cont_download_warning).setVisibility(View.VISIBLE);
                isDownlpoadingFromGoPro = true;
            } else {
                findViewById(R.id.cont_download_warning).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the chooser result by resolving the content URI to a file path through the
     * MediaStore DATA column and passing it to doVideoImport. Other request codes and cancelled
     * picks are ignored; a path that cannot be resolved stays null, which doVideoImport reports as
     * file not found.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_GALLERY_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            String[] projection = {MediaStore.Video.Media.DATA};

            String path = null;
            // Only the first row's DATA value is used; a null cursor, a missing column or an empty
            // result leaves path null.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                startManagingCursor(cursor);
                int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            }

            doVideoImport(path, true);
        }
    }

    /**
     * Asks for confirmation before importing. For a phone file the dialog also offers to delete
     * the original, and Next starts ImportRaceVideosFromPhoneService for this race, whose progress
     * then arrives through localVideoImportreceiver. For a non-local source Next only shows a
     * toast.
     */
    private void doVideoImport(final String path, final boolean isLocalFile) {
        if (isLocalFile && path == null) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_video_import_confirmation, null, false);
        builder.setView(root);
        builder.setTitle(R.string.msg_import_video_warn_title);
        final Dialog dialog = builder.create();
        final CheckBox cbDeleteOrigFile = (CheckBox) root.findViewById(R.id.cb_delete_orignal_file);
        cbDeleteOrigFile.setVisibility(isLocalFile ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        root.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (isLocalFile) {
                    // The checkbox is read when Next is pressed, not when the dialog opens.
                    ImportRaceVideosFromPhoneService.start(RaceInfoActivity.this, selectedRace.getRaceID(), new File(path), cbDeleteOrigFile.isChecked());
                } else {
                    Toast.makeText(RaceInfoActivity.this, "START GOPRO", Toast.LENGTH_SHORT).show();
                }

            }
        });
        dialog.show();
    }

    /**
     * Lets the user shift the race's start and end times by up to 10 s either way, then stores the
     * race and queues a RecalculateLapsLogEntry, the same entry that lap recalculation queues. The
     * slider runs from 0 to 1024 with 512 meaning no shift, and the label and the accept button
     * use the same formula.
     */
    private void doVideoSync() {
        if (this.isRestrictedView) {
            throw new AssertionError("This operation is not allowed in restricted mode!");
        }

        final Dialog videoSyncDialog = new Dialog(this);
        videoSyncDialog.setTitle(R.string.btn_manual_video_sync);
        videoSyncDialog.setContentView(R.layout.dialog_video_manual_sync);
        UIUtils.setCommonFontCascade(videoSyncDialog.getWindow().findViewById(android.R.id.content));

        final SeekBar delay = (SeekBar) videoSyncDialog.findViewById(R.id.seek_delay);
        final TextView txtDelay = (TextView) videoSyncDialog.findViewById(R.id.txt_delay);
        // The slider's 1025 positions map onto -10 s to +10 s in steps of about 19.5 ms.
        delay.setMax(1024);
        delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 768 gives 256 × 20000 / 1024 = 5000 ms, shown as 5.000;
                // progress 513 gives 19.53 ms, cut to 19 by the long cast and shown as 0.019;
                // progress 0 gives -10.000.
                double delayPr = (double) (progress - 512);
                long delayMsec = (long) (MAX_VIDEO_SHIFT_MSEC * delayPr / (double) 1024);
                String secs = String.format(Locale.US, "%.3f", ((double) delayMsec) / (double) 1000);
                txtDelay.setText(secs);
            }
        });
        // Setting the centre after the listener is attached makes the label show 0.000 when the
        // dialog opens.
        delay.setProgress(512);

        videoSyncDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoSyncDialog.dismiss();
            }
        });

        videoSyncDialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double delayPr = (double) (delay.getProgress() - 512);
                long delayMsec = (long) (MAX_VIDEO_SHIFT_MSEC * delayPr / (double) 1024);
                // Start and end move by the same amount, so the duration is unchanged; both dates
                // must be non-null.
                selectedRace.setStartedOn(new Date(selectedRace.getStartedOn().getTime() + delayMsec));
                selectedRace.setCompletedOn(new Date(selectedRace.getCompletedOn().getTime() + delayMsec));

                LocalDataAccess.update(selectedRace);
                LocalDataAccess.update(RecalculateLapsLogEntry.create(selectedRace.getRaceID()));

                Toast.makeText(RaceInfoActivity.this, "Your new changes are scheduled to be uploaded to the server", Toast.LENGTH_SHORT).show();

                videoSyncDialog.dismiss();
            }
        });

        videoSyncDialog.show();
    }

    /**
     * Re-detects laps from the loaded points and shows them for confirmation. It refuses while a
     * preload runs or no store is loaded, and for races without a track. Detection runs in the
     * background and collects laps in a local list, which the dialog shows once detection has
     * finished.
     */
    protected void doRecalculateLaps() {
        if (this.isRestrictedView) {
            throw new AssertionError("This operation is not allowed in restricted mode!");
        }

        if (preLoader != null || locStore == null) {
            Toast.makeText(this, R.string.msg_processing_data, Toast.LENGTH_SHORT).show();
        } else {
            if (selectedRace.getTrack() == null) {
                Toast.makeText(this, "Unable to detect laps for the FUNRUN!", Toast.LENGTH_SHORT).show();
            } else {
                raceLapsConfirmDialog = new Dialog(this);
                raceLapsConfirmDialog.setTitle(R.string.btn_recalc_laps);
                raceLapsConfirmDialog.setContentView(R.layout.dialog_recalc_laps);
                UIUtils.setCommonFontCascade(raceLapsConfirmDialog.getWindow().findViewById(android.R.id.content));
                // Dismissing nulls the field, which tells onPostExecute below not to fill a dialog
                // the user has already closed.
                raceLapsConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        raceLapsConfirmDialog = null;
                    }
                });

                raceLapsConfirmDialog.show();

                final List<RM_RaceLap> laps = new ArrayList<>();

                AsyncTask<Void, Void, Void> detectLapsTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (selectedRace.getTrack() == null) {
                            // Without a track, a single lap spans all points, from index 0 to
                            // totalPoints - 1.
                            laps.add(RM_RaceLap.create(0, locStore.totalPoints() - 1, locStore, selectedRace));
                            LocalDataAccess.update(selectedRace);
                        } else {
                            // Each coordinate is fed to the detector in order. Each reported lap
                            // gets the next order number starting at 1, and its start and finish
                            // are moved back by the race's GPS time delta; with a delta of 2,000
                            // ms a finish at 100,000 ms becomes 98,000 ms. removeInAndOutLaps is
                            // then applied to the list.
                            LapDetectorWithCrossDetection detector = new LapDetectorWithCrossDetection(selectedRace.getTrack(), selectedRace, locStore);
                            int order = 1;
                            long delta = locStore.getGpsTimeDelta(selectedRace);
                            for (GeoCoordinate coord : locStore.getCoordinates()) {
                                LapDetectionResult res = detector.detectLap2(coord);
                                if (res.lap != null) {
                                    res.lap.setOrder(order);
                                    order++;

                                    res.lap.setFinish(new Date(res.lap.getFinish().getTime() - delta));
                                    res.lap.setStart(new Date(res.lap.getStart().getTime() - delta));

                                    laps.add(res.lap);
                                }
                            }

                            LapDetectorWithCrossDetection.removeInAndOutLaps(laps);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (raceLapsConfirmDialog != null) {
                            // Builds one line per lap, such as "#1.  <time> - <speed> -
                            // <distance>", using the dash string for a missing speed or distance;
                            // the progress view is then hidden and the list shown.
                            StringBuilder strBuilder = new StringBuilder();
                            int i = 1;
                            for (RM_RaceLap rm_RaceLap : laps) {
                                String distance;
                                if (rm_RaceLap.getCoveredDiatance() == null) {
                                    distance = getString(R.string.common_dash);
                                } else {
                                    distance = NationalUtils.toNationalDiatanceStringKmOrMiles(rm_RaceLap.getCoveredDiatance(), getApplicationContext(), true);
                                }
                                String s;
                                if (rm_RaceLap.getAverage() == null) {
                                    s = getString(R.string.common_dash);
                                } else {
                                    s = NationalUtils.toNationalSpeedStringFromMps(rm_RaceLap.getAverage(), getApplicationContext(), true);
                                }

                                strBuilder.append("#").append(i).append(".  ").append(TimerUtils.formatTimerTime(rm_RaceLap.getDuration())).append(" - ").append(s).append(" - ").append(distance).append("\n");
                                i++;
                            }

                            TextView txt = (TextView) raceLapsConfirmDialog.findViewById(R.id.txt_laps);
                            txt.setText(strBuilder.toString());
                            // Accepting passes the detected list and the store to updateTheLaps,
                            // stores the race, rebuilds the lap table and queues a
                            // RecalculateLapsLogEntry before dismissing.
                            raceLapsConfirmDialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedRace.updateTheLaps(laps, locStore);
                                    LocalDataAccess.update(selectedRace);
                                    generateLapsLayout();
                                    LocalDataAccess.update(RecalculateLapsLogEntry.create(selectedRace.getRaceID()));
                                    raceLapsConfirmDialog.dismiss();
                                    Toast.makeText(RaceInfoActivity.this, "Your new laps are scheduled to be uploaded to the server", Toast.LENGTH_SHORT).show();
                                }
                            });

                            raceLapsConfirmDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    raceLapsConfirmDialog.dismiss();
                                }
                            });

                            raceLapsConfirmDialog.findViewById(R.id.progress).setVisibility(View.GONE);
                            raceLapsConfirmDialog.findViewById(R.id.cont_laps).setVisibility(View.VISIBLE);
                        }

                    }

                };

                detectLapsTask.execute();
            }
        }
    }

    /**
     * Exports the race's points to CSV in the background behind a spinner dialog; the exporter's
     * non-null result is shown in the saved toast, and null shows the generic error.
     */
    private void doCsvExport() {
        if (this.isRestrictedView) {
            throw new AssertionError("This operation is not allowed in restricted mode!");
        }

        csvExportDialog = new ProgressDialog(this);
        csvExportDialog.setTitle(R.string.title_dialog_csv_export);
        csvExportDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        csvExportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                csvExportDialog = null;
            }
        });
        csvExportDialog.show();

        AsyncTask<Void, String, String> job = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                publishProgress(getString(R.string.msg_generating_csv));
                return new CsvFileExporter(locStore, null, selectedRace, RaceInfoActivity.this).export();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // The field is null once the dialog has been dismissed, so late updates are
                // dropped.
                if (csvExportDialog != null) {
                    csvExportDialog.setMessage(values[0]);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (csvExportDialog != null) {
                    csvExportDialog.dismiss();
                    csvExportDialog = null;
                }

                if (result != null) {
                    Toast.makeText(RaceInfoActivity.this, getString(R.string.msg_csv_saved) + " " + result, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RaceInfoActivity.this, R.string.common_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        job.execute();
    }

    /**
     * A file counts as present only if it exists and is not empty.
     */
    private boolean isDownloadFilePresent(File f) {
        return f.exists() && f.length() > 0;
    }

    /**
     * Decides whether onResume starts PreloadDataAT and, as a side effect, refreshes the upload
     * status text when an upload record exists. It returns false only when the record's status is
     * Encoding_Complete, locStore has coordinates, the race folder holds a non-empty GPS file,
     * there is no legacy local video and the race has no video links; every other case returns
     * true.
     */
    private boolean downloadNeeded() {
        RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(selectedRace.getRaceID());
        if (upload != null) {
            TextView txtStored = (TextView) findViewById(R.id.txt_stored);
            txtStored.setText(RM_RaceUploadAdapter.getRaceUploadStatus(upload));

            if (upload.getRaceDataUploadStatusID() == RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete && locStore != null && !locStore.getCoordinates().isEmpty()) {
                File raceDir = FileDataAccess.getRaceFolder(selectedRace);

                if (raceDir != null && raceDir.exists()) {
                    File gps = new File(raceDir, "GPSRecords.txt");

                    if (isDownloadFilePresent(gps)) {
                        File video = FileDataAccess.getRaceLocalVideoLegacy(selectedRace);
                        return !(video != null || upload.getRaceDataUploadStatusID() != RM_RaceDataUpload.RM_RaceDataUploadStatus_Encoding_Complete || selectedRace.hasVideoLinks());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the lap table from selectedRace: a header row (an item_lap_row with its buttons
     * invisible) followed by one row per lap in list order; with no laps the table is hidden. It
     * runs on resume, after the restricted loader and after an accepted recalculation.
     */
    private void generateLapsLayout() {
        final LinearLayout tblLaps = (LinearLayout) findViewById(R.id.tbl_laps);
        tblLaps.removeAllViews();

        final String requestedLapId = getIntent().getStringExtra(EXTRA_LAP_ID);

        if (selectedRace.getLaps().size() == 0) {
            tblLaps.setVisibility(View.GONE);
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View lapHeaderView = inflater.inflate(R.layout.item_lap_row, tblLaps, false);
            UIUtils.setCommonFontCascade(lapHeaderView);
            lapHeaderView.findViewById(R.id.cont_buttons).setVisibility(View.INVISIBLE);
            tblLaps.addView(lapHeaderView);
            int lapCntr = 1;
            for (final RM_RaceLap lap : selectedRace.getLaps()) {
                final View lapView = inflater.inflate(R.layout.item_lap_row, tblLaps, false);
                final TextView txtLapNo = (TextView) lapView.findViewById(R.id.txt_lap);
                // Shows the lap's stored order, or its 1-based position when the order is null.
                txtLapNo.setText(String.valueOf(lap.getOrder() == null ? lapCntr : lap.getOrder()));
                UIUtils.setCommonFont(txtLapNo);

                final TextView txtLapTime = (TextView) lapView.findViewById(R.id.txt_lap_time);
                txtLapTime.setText(TimerUtils.formatTimerTime(lap.getDuration()));
                UIUtils.setTimingFont(txtLapTime);

                final TextView txtDist = (TextView) lapView.findViewById(R.id.txt_lap_distance);
                txtDist.setText(lap.getCoveredDiatance() == null ? getString(R.string.common_dash) : NationalUtils.toNationalDiatanceStringKmOrMiles(lap.getCoveredDiatance(), this, true));
                UIUtils.setTimingFont(txtDist);


                final TextView txtAvg = (TextView) lapView.findViewById(R.id.txt_lap_avg_speed);
                txtAvg.setText(lap.getAverage() == null ? getString(R.string.common_dash) : NationalUtils.toNationalSpeedStringFromMps(lap.getAverage(), this, true));
                UIUtils.setTimingFont(txtAvg);

                // Each lap whose duration equals the race's fastest-lap time is coloured, so laps
                // with equal times are all highlighted.
                if (selectedRace.getFastestLapMS() != null && selectedRace.getFastestLapMS().equals(lap.getDuration())) {
                    txtLapNo.setTextColor(getResources().getColor(R.color.selected_light_blue));
                    txtLapTime.setTextColor(getResources().getColor(R.color.selected_light_blue));
                    txtDist.setTextColor(getResources().getColor(R.color.selected_light_blue));
                    txtAvg.setTextColor(getResources().getColor(R.color.selected_light_blue));
                }

                if (this.isRestrictedView) {
                    lapView.findViewById(R.id.cont_buttons).setVisibility(View.INVISIBLE);
                } else {
                    // targetLap is the 1-based row position; the player receives it as a 0-based
                    // index, so the third row starts from 2 whatever order number the row
                    // displays.
                    final int targetLap = lapCntr;
                    lapView.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Playback waits for both the camera download and the preload to
                            // finish.
                            if (isDownlpoadingFromGoPro) {
                                Toast.makeText(getApplicationContext(), R.string.msg_downloading_from_gopro, Toast.LENGTH_SHORT).show();
                            } else if (preLoader != null) {
                                Toast.makeText(getApplicationContext(), R.string.msg_processing_data, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent playFromLap = new Intent(RaceInfoActivity.this, RacePlayerActivity.class);
                                playFromLap.putExtra("START_FROM_HERE", targetLap - 1);
                                startActivity(playFromLap);
                            }
                        }
                    });

                    // Lap favourites are keyed by lap ID; toggling one updates the icon and tells
                    // the history screen to reload its favourite-laps view.
                    final ImageView favBtn = (ImageView) lapView.findViewById(R.id.btn_fav);
                    if (LocalDataAccess.isFavorite(lap.getLapID())) {
                        favBtn.setImageResource(R.drawable.ic_action_fav_selected);
                    }
                    favBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LocalDataAccess.isFavorite(lap.getLapID())) {
                                LocalDataAccess.dropFavorite(lap.getLapID());
                                favBtn.setImageResource(R.drawable.ic_action_fav_dark);
                            } else {
                                LocalDataAccess.addFavorite(Favorite.fromLap(lap, selectedRace));
                                favBtn.setImageResource(R.drawable.ic_action_fav_selected);
                            }
                            LocalBroadcastManager.getInstance(TrackAttackApp.getInstance()).sendBroadcast(new Intent("com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED").putExtra("history_mode", RaceDisplayMode.FAVORITE_LAPS.ordinal()));
                        }
                    });
                }

                // Each lap must have an ID; the row matching EXTRA_LAP_ID is highlighted.
                if (lap.getLapID().equals(requestedLapId)) {
                    View highlighter = lapView.findViewById(R.id.lap_highlighter);
                    highlighter.setVisibility(View.VISIBLE);
                }

                tblLaps.addView(lapView);

                lapCntr++;
            }
        }
    }

    /**
     * Opens the system chooser for any video; the pick returns to onActivityResult under
     * REQUEST_PICK_GALLERY_VIDEO.
     */
    private void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_PICK_GALLERY_VIDEO);
    }

    /**
     * The dialog cannot be cancelled, so it stays open until the import receiver reports
     * completion or onStop dismisses it.
     */
    private void showFileDownloadDialog() {
        fileDownloadDialog = new AlertDialog.Builder(this).setTitle("Copying the file")
                .setMessage("Please wait while TRACKATTACK imports the video...")
                .setCancelable(false).create();
        fileDownloadDialog.show();
    }

    /**
     * Opens the video picker for the active camera; its choice comes back through videoPicked.
     */
    private void showGoProThumbs() {
        GoProVideoPickFragment.newInstance(TrackAttackApp.getInstance().getActiveGoProGuid()).show(getSupportFragmentManager(), "thumbs");
    }
}
