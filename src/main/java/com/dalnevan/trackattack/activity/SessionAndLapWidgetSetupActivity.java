/*
 * Configures a home-screen widget. The launching intent supplies a widget id; the user then picks
 * a past session from the history list and chooses the whole session or one lap. The choice is
 * stored and drawn on the widget. The result is set to cancelled at the start and only
 * saveWidgetDataAndExit sets RESULT_OK, so leaving any other way reports a cancelled setup.
 */
package com.dalnevan.trackattack.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.appwidgets.SessionAndLapAppWidgetProvider;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.fragment.HistoryFragment;

public class SessionAndLapWidgetSetupActivity extends FlurrySherlockFragmentActivity implements HistoryFragment.HistoryItemSelectedListener {
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate finish.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_and_lap_widget_setup);
		// Set first so that finishing early, or backing out, returns a cancelled result.
		setResult(RESULT_CANCELED);
		
		Bundle extras = getIntent().getExtras();
     	if (extras != null) {
     		mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
     	
     	if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
	}

	@Override
	public void onRaceSelected(final RM_Race race) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(R.string.title_session_wgt_setup);
		// There are two more entries than laps. With 3 laps the array has 5 entries: session tile,
		// "Lap 1", "Lap 2", "Lap 3", cancel.
		final String[] options = new String[race.getLaps().size() + 2];
		for(int i=0; i<options.length; i++){
			if (i == 0){
				options[i] = getString(R.string.lbl_create_session_tile);
			} else if (i == options.length - 1){
				options[i] = getString(R.string.common_cancel);
			} else {
				options[i] = getString(R.string.lbl_lap_no) + " " + i;
			}
		}
		bld.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0){	//session
					dialog.dismiss();
					saveWidgetDataAndExit(race, null);
				} else if (which == options.length-1){	//cancel - do nothing
					dialog.dismiss();
				} else {	//lap
					dialog.dismiss();
					// Item index minus one gives the lap index. Picking item 2 ("Lap 2") selects
					// laps.get(1).
					saveWidgetDataAndExit(race, race.getLaps().get(which-1));
				}
			}
		});
		bld.create().show();
	}
	
	@Override
	public void onRaceSelected(final RM_Race race, String lapId) {
		onRaceSelected(race);
	}
	
	private void saveWidgetDataAndExit(final RM_Race race, final RM_RaceLap lap){
    	// A null lap means the widget shows the whole session.
    	WidgetInfo wgtInfo = WidgetInfo.fromSession(race, lap, this);
    	wgtInfo.setWidgetId(mAppWidgetId);
    	// The info is stored before the widget views are built from it.
    	LocalDataAccess.putWidgetInfo(wgtInfo);
    	
    	RemoteViews views = SessionAndLapAppWidgetProvider.createRemoteViews(getApplicationContext(), wgtInfo.getWidgetId(), wgtInfo);
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        
    	Intent resultValue = new Intent();
     	// The host expects the same widget id echoed back with RESULT_OK.
     	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
     	setResult(RESULT_OK, resultValue);
    	finish();
	}
}
