/*
 * Builds the home-screen widget for a favorited track, showing its name from the saved widget info
 * and its configuration name from the local database. A click opens SplashScreenActivity with the
 * track id in a track URI. onUpdate rebuilds every widget through createRemoteViews, and
 * uriToTrack reads the id back from that URI.
 */
package com.dalnevan.trackattack.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.SplashScreenActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;

public class TrackAppWidgetProvider extends AppWidgetProvider {

	public static final String SCHEME_TRACK = "track";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Passing null makes createRemoteViews load the saved favorite for this widget id.
			RemoteViews views = createRemoteViews(context, appWidgetIds[i], null);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}
	
	public static RemoteViews createRemoteViews(Context ctx, int appWidgetId, WidgetInfo wgtInfo) {
		RemoteViews	views = new RemoteViews(ctx.getPackageName(), R.layout.widget_track);
		if (wgtInfo == null) {
			wgtInfo = LocalDataAccess.getWidgetInfo(appWidgetId);
		}
		if (wgtInfo != null) {
			views.setTextViewText(R.id.txt_track, wgtInfo.getName());
			RM_RaceTrackConfiguration conf = null;
			// The favorite's id is the track id; the configuration is then looked up through the
			// stored track.
			RM_RaceTrack track = LocalDataAccess.getTrack(wgtInfo.getId());
			if (track != null) {
				conf = LocalDataAccess.getTrackConfig(track.getConfigurationID());
				if (conf != null) {
					views.setTextViewText(R.id.txt_track_config, conf.getConfiguration());
				}
				else {
					// Empty text is shown when the track or its configuration is not stored
					// locally.
					views.setTextViewText(R.id.txt_track_config, "");
				}
			}
			else {
				views.setTextViewText(R.id.txt_track_config, "");
			}
		    if (wgtInfo != null) {
		    	Intent intent = new Intent(ctx, SplashScreenActivity.class).setData(trackToUri(wgtInfo));
		    	PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		    	views.setOnClickPendingIntent(R.id.container, pendingIntent);
		    }
		}
		// With no saved favorite the bare layout is returned, with no click handler.
		return views;
	}

    public static Uri trackToUri(WidgetInfo wgt) {
        return Uri.fromParts(SCHEME_TRACK, "", wgt.getId());
    }

    public static String uriToTrack(Uri data) {
        if (SCHEME_TRACK.equals(data.getScheme())) {
            // Returns the track id from the fragment, or null for any other scheme.
            return data.getEncodedFragment();
        }
        return null;
    }
	
}
