/*
 * Routes Android DownloadManager broadcasts. A completed download marks the matching stored GoPro
 * video download as succeeded, saves it, and passes it to
 * DownloadManagerUtils.notifyDownloadChanged. A notification click opens the downloads screen.
 * When the finished download belongs to the camera recorded as active in the TrackAttackApp
 * singleton, that active camera is cleared.
 */
package com.dalnevan.trackattack;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnevan.trackattack.activity.GoProDownloadsActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.utils.DownloadManagerUtils;

@SuppressWarnings("WeakerAccess")
public class DownloadManagerHook extends BroadcastReceiver {
    /**
     * Android DownloadManager events router
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            handleDownloadComplete(context, intent);
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            handleNotificationClick(context, intent);
        }
    }

    private void handleNotificationClick(Context ctx, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity, so
        // the activity has no task to join.
        ctx.startActivity(new Intent(ctx, GoProDownloadsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void handleDownloadComplete(Context ctx, Intent intent) {
        // The id defaults to -1 when the extra is absent; only a download found locally is
        // updated, otherwise nothing happens.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        GoProVideoDownload download = LocalDataAccess.getDownload(downloadId);
        if (download != null) {
            download.setDownloadState(GoProVideoDownload.DownloadState.SUCCEED);
            LocalDataAccess.update(download);
            DownloadManagerUtils.notifyDownloadChanged(ctx, download);

            if (download.getCameraGuid().equals(TrackAttackApp.getInstance().getActiveGoProGuid())){
                TrackAttackApp.getInstance().setActiveGoProGuid(null);
            }
        }
    }
}
