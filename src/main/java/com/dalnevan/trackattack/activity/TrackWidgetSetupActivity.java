/*
 * Configuration screen for a home-screen track widget. It takes the widget id from the launching
 * intent, and it exits at once if the id is missing. When a track is chosen through the
 * TrackSelectedListener callback, it stores widget info for that track, pushes the widget's first
 * views and returns RESULT_OK with the same id. Leaving any other way keeps the canceled result
 * set at start.
 */
package com.dalnevan.trackattack.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.appwidgets.TrackAppWidgetProvider;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.fragment.TrackDbFragment;

public class TrackWidgetSetupActivity extends FlurrySherlockFragmentActivity implements TrackDbFragment.TrackSelectedListener {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_widget_setup);  
		// Setting the canceled result first means backing out tells the widget host not to place
		// the widget.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid widget id there is nothing to configure.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
	}

	@Override
	public void onTrackSelected(RM_RaceTrack track) {
		WidgetInfo wgtInfo = WidgetInfo.fromTrack(track);
		wgtInfo.setWidgetId(mAppWidgetId);
		// The widget info is stored locally before the views are built from it.
		LocalDataAccess.putWidgetInfo(wgtInfo);
		RemoteViews views = TrackAppWidgetProvider.createRemoteViews(getApplicationContext(), wgtInfo.getWidgetId(), wgtInfo);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // After a configuration activity the host does not request an update itself, so the widget
        // is drawn here before the result is returned.
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
	}
}
