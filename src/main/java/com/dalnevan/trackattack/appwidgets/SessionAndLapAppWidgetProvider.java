/*
 * Builds the home-screen widget for a favorited session or a single lap of it, and encodes that
 * favorite into a click URI. onUpdate and outside callers both go through createRemoteViews, which
 * reads the favorite and its race from the local database and fills the text views. The URI from
 * sessionToUri opens SplashScreenActivity on click, and uriToWidgetInfo turns such a URI back into
 * a WidgetInfo, so the two must agree on the fragment format.
 */
package com.dalnevan.trackattack.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.SplashScreenActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.FavoriteType;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.TimerUtils;

public class SessionAndLapAppWidgetProvider extends AppWidgetProvider {

	public static final String SCHEME_SESSION = "session";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Passing null makes createRemoteViews load each widget's saved favorite by its id.
			RemoteViews views = createRemoteViews(context, appWidgetIds[i], null);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	public static RemoteViews createRemoteViews(Context applicationContext,
				int widgetId, WidgetInfo wgtInfo) {
		RemoteViews	views = new RemoteViews(applicationContext.getPackageName(), R.layout.widget_session_and_lap);
		// A caller that already holds the favorite can pass it in and skip the lookup.
		if (wgtInfo == null) {
			wgtInfo = LocalDataAccess.getWidgetInfo(widgetId);
		}
		if (wgtInfo != null) {
			// For a session favorite the id is the race id; for a lap favorite the id is the lap
			// id and the parent id names the race.
			RM_Race race = LocalDataAccess.getRace(wgtInfo.getFavoriteType() == FavoriteType.SESSION ? wgtInfo.getId() : wgtInfo.getParrentId());
			if (race != null) {
				RM_RaceTrack track = 
						TextUtils.isEmpty(race.getRaceTrackID()) ? 
								null : LocalDataAccess.getTrack(race.getRaceTrackID());
				views.setTextViewText(R.id.txt_session, 
						wgtInfo.getFavoriteType() == FavoriteType.SESSION ? wgtInfo.getName() : wgtInfo.getParrentName());
				// Without a track (no track id, or none stored locally) the race is shown as a fun
				// run with its total duration instead of lap data.
				if (track == null) {
					views.setTextViewText(R.id.txt_track, applicationContext.getString(R.string.rm_raceconfig_funrun));
					views.setTextViewText(R.id.txt_lap_count, applicationContext.getString(R.string.lbl_duration));
					views.setTextViewText(R.id.txt_lap_time, TimerUtils.formatTimerTime(race.getDuration()));
				}
				else {
					views.setTextViewText(R.id.txt_track, track.getName());
					if (wgtInfo.getFavoriteType() != FavoriteType.SESSION) {
						RM_RaceLap lap = null;
						for (RM_RaceLap l : race.getLaps()) {
							if (l.getLapID().equals(wgtInfo.getId())) {
								lap = l;
								break;
							}
						}
						if (lap != null) {
							// The lap number is the lap's 1-based position in the race's lap list,
							// so a lap at index 2 shows as 3. If no lap id matches, both lap
							// fields keep the layout's text.
							views.setTextViewText(R.id.txt_lap_count, applicationContext.getString(R.string.lbl_lap_no) + " " + (race.getLaps().indexOf(lap) + 1));
							views.setTextViewText(R.id.txt_lap_time, applicationContext.getString(R.string.lbl_time) + " " + TimerUtils.formatTimerTime(lap.getDuration()));
						}
					}
					else {
						views.setTextViewText(R.id.txt_lap_count, race.getLaps().size() + " " + applicationContext.getString(R.string.msg_laps));
						views.setTextViewText(R.id.txt_lap_time, applicationContext.getString(R.string.lbl_fast_lap) + " " + TimerUtils.formatTimerTime(race.getFastestLapMS()));
					}
				}
		    	Intent intent = new Intent(applicationContext, SplashScreenActivity.class).setData(sessionToUri(wgtInfo));
		    	// Request code 0 is shared, but the intents differ by their data URI, so distinct
		    	// favorites get distinct pending intents.
		    	PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, 0);
		    	views.setOnClickPendingIntent(R.id.container, pendingIntent);
			}
		}
		
		// With no favorite or no stored race the bare layout is returned, without a click handler.
		return views;
	}

    public static Uri sessionToUri(WidgetInfo wgt) {
        // The favorite travels in the URI fragment: a session as its id alone, a lap as lap id,
        // 'z', parent id, so lap "a1" of race "b2" gives "a1zb2".
        return Uri.fromParts(SCHEME_SESSION, "", 
        		wgt.getFavoriteType() == FavoriteType.SESSION ? wgt.getId() : wgt.getId() + 'z' + wgt.getParrentId());
    }

    public static WidgetInfo uriToWidgetInfo(Uri data) {
    	WidgetInfo res = null;
        // Any other scheme yields null; a lap fragment is split back at 'z' into lap id and race
        // id.
        if (SCHEME_SESSION.equals(data.getScheme())) {
            String fragment = data.getEncodedFragment();
            res = new WidgetInfo();
            if (fragment.contains("z")) {
            	res.setFavoriteType(FavoriteType.LAP);
            	String[] ids = fragment.split("z");
            	res.setId(ids[0]);
            	res.setParrentId(ids[1]);
            }
            else {
            	res.setFavoriteType(FavoriteType.SESSION);
            	res.setId(fragment);
            }
        }
        return res;
    }
	
}
