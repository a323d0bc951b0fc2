/*
 * Manages video downloads from a camera through the system DownloadManager. startVideoDownload
 * fetches the camera's media list off the main thread, enqueues the chosen video and stores a
 * GoProVideoDownload record that holds the download id and target path. Cancelation goes through a
 * confirmation dialog, and cancelDownload removes the system download and the target file. Every
 * cancel ends with a local broadcast of ACTION_DOWNLOAD_CHANGED carrying the download id.
 */
package com.dalnevan.trackattack.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.media.MediaResponse;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.File;
import java.util.Date;

import timber.log.Timber;

public final class DownloadManagerUtils {

    /**
     * Extra key for the long download id that is sent with ACTION_DOWNLOAD_CHANGED.
     */
    public static final String EXTRA_DOWNLOAD_ID = "com.trackattack.action.downloadfinished.extra.id";
    public static final String ACTION_DOWNLOAD_CHANGED = "com.trackattack.action.downloadchanged";

    private DownloadManagerUtils() {

    }

    /**
     * Asks for confirmation first. The negative button only closes the dialog, while confirming
     * cancels the download, marks the record CANCELED and saves it.
     */
    public static void showCancelationDialog(final Activity host, final GoProVideoDownload goProVideoDownload) {
        new AlertDialog.Builder(host)
                .setTitle(R.string.title_dialog_download_cancelation)
                .setMessage(R.string.msg_dialog_confirm_download_cancelation)
                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The system download and the file are removed before the record's state
                        // is set to CANCELED and persisted.
                        cancelDownload(host, goProVideoDownload);
                        dialogInterface.dismiss();
                        goProVideoDownload.setDownloadState(GoProVideoDownload.DownloadState.CANCELED);
                        LocalDataAccess.update(goProVideoDownload);
                        Toast.makeText(host, R.string.msg_download_canceled, Toast.LENGTH_SHORT).show();
                    }
                })
                .create()
                .show();
    }

    /**
     * Removes the download from the system DownloadManager by its id, deletes the target file if
     * it exists, then broadcasts the change. The record's stored state is not touched here.
     */
    public static void cancelDownload(Context ctx, GoProVideoDownload goProVideoDownload) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(goProVideoDownload.getDownloadId());
        File file = new File(goProVideoDownload.getTargetFile());
        if (file.exists()) {
            // The catch handles exceptions that delete can throw, such as a SecurityException, and
            // reports them by log and toast.
            try {
                file.delete();
                Toast.makeText(ctx, "Downloaded file deleted", Toast.LENGTH_SHORT).show();
            } catch (Exception exc) {
                Timber.e(exc, "Failed to delete file when cleaning the download");
                Toast.makeText(ctx, "Failed to delete file when cleaning the download", Toast.LENGTH_SHORT).show();
            }
        }

        notifyDownloadChanged(ctx, goProVideoDownload);
    }

    /**
     * Does nothing on a null context or download. Otherwise the broadcast goes only to receivers
     * registered with LocalBroadcastManager in this process.
     */
    public static void notifyDownloadChanged(Context ctx, GoProVideoDownload goProVideoDownload) {
        if (ctx == null || goProVideoDownload == null) return;

        LocalBroadcastManager.getInstance(ctx)
                .sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGED)
                        .putExtra(EXTRA_DOWNLOAD_ID, goProVideoDownload.getDownloadId()));
    }

    /**
     * Downloads the picked video, or with none picked the video that comes last in the camera's
     * media list, into targetFile and links it to the race's first video.
     */
    public static void startVideoDownload(final Context ctx, final GoProCamera camera, final RM_Race targetRace, final File targetFile, final CameraMedia picked) {
        // The media list is fetched in doInBackground, off the main thread. The result is handled
        // in onPostExecute on the main thread, where the toasts and DownloadManager calls happen.
        new AsyncTask<Void, Void, CameraCommandResult<MediaResponse<CameraMedia>>>() {
            @Override
            protected CameraCommandResult<MediaResponse<CameraMedia>> doInBackground(Void... voids) {
                return camera.getMediaGateway().getMediaList();
            }

            @Override
            protected void onPostExecute(CameraCommandResult<MediaResponse<CameraMedia>> r) {
                // A failed command shows the generic start-error toast and enqueues nothing.
                if (!r.isSuccess()) {
                    Timber.e("mediarequest failed: " + r.getErrorMessage());
                    onDownloadVideoError(ctx);
                } else {
                    MediaResponse<CameraMedia> res = r.getData();
                    CameraMedia downloadThis = null;
                    // Every item is logged. downloadThis ends as the last video item that is the
                    // picked one (any video when none is picked), or null if there is none.
                    for (CameraMedia media : res.getData()) {
                        Log.i("MEDIA", (media.isVideo() ? "VIDEO" : "NOT VIDEO") + " " + new Date(media.getCreated()) + " [" + media.getFilePathOnCamera() + "]");
                        if (media.isVideo() && (picked == null || media.getFilePathOnCamera().equals(picked.getFilePathOnCamera())))
                            downloadThis = media;
                    }
                    // An empty list, a list with no video, or no video matching the picked path
                    // all end here with an error toast.
                    if (downloadThis == null) {
                        Timber.e("Failed to find suitable video...");
                        onDownloadVideoError(ctx);
                    } else {
                        try {
                            Uri vid = camera.getMediaGateway().getVideoDownloadUri(downloadThis.getFilePathOnCamera(), true);
                            DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                            // enqueue returns the id that cancelDownload later passes to remove
                            // and that notifyDownloadChanged broadcasts.
                            long id = downloadManager.enqueue(new DownloadManager.Request(vid)
                                    .setDestinationUri(Uri.fromFile(targetFile))
                                    .setTitle(ctx.getString(R.string.msg_download_noti_title))
                                    .setDescription(ctx.getString(R.string.msg_download_noti_text)));
                            //keep track of download
                            GoProVideoDownload d = new GoProVideoDownload(targetRace.getVideos().get(0), vid.toString(), camera, id, targetFile.getPath());
                            // Persists the record through LocalDataAccess.update, the same call
                            // used when a download is canceled.
                            LocalDataAccess.update(d);
                            //it's only enqueued right now! need to confirm that it is here
                            Toast.makeText(ctx, R.string.msg_download_equeued, Toast.LENGTH_SHORT).show();
                        } catch (Exception exc) {
                            // Any failure while building the URI, enqueueing, or creating and
                            // saving the record lands here and shows the start-error toast. A race
                            // with no videos is one such failure.
                            onDownloadVideoError(ctx);
                            Timber.e(exc, "Scheduling download failed");
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Shared error path for every failed start: a short toast with err_download_start_error.
     */
    public static void onDownloadVideoError(Context ctx) {
        Toast.makeText(ctx, R.string.err_download_start_error, Toast.LENGTH_SHORT).show();
    }
}
