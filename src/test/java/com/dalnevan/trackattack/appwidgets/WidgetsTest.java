/*
 * Exercises the home screen widgets through Robolectric's shadow widget manager. A widget is
 * created, its setup activity is opened with that widget id, a choice is made, and the setup must
 * end with RESULT_OK. Tapping a widget then goes through SplashScreenActivity to MainActivity. The
 * tests check which screen MainActivity opens next and what it has selected on the app.
 */
package com.dalnevan.trackattack.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.activity.RaceInfoActivity;
import com.dalnevan.trackattack.activity.SessionAndLapWidgetSetupActivity;
import com.dalnevan.trackattack.activity.TrackWidgetSetupActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * The setup activity learns which widget it configures from the EXTRA_APPWIDGET_ID extra.
	 */
	private static Activity setUp(Class<? extends Activity> setup, int widgetId) {
		return Screens.open(setup, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	/** Sets up a session-and-lap widget on the newest session: choice 0 picks the session, 1 and up its laps. */
	private static int sessionAndLapWidget(ShadowAppWidgetManager widgets, int choice) throws Exception {
		int widgetId = widgets.createWidget(SessionAndLapAppWidgetProvider.class, R.layout.widget_session_and_lap);
		Activity setup = setUp(SessionAndLapWidgetSetupActivity.class, widgetId);
		Screens.settle();
		((ListView) setup.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		((AlertDialog) Screens.dialog()).getListView().performItemClick(null, choice, choice);
		Screens.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		return widgetId;
	}

	/** Taps the widget: its PendingIntent opens the splash screen, which passes the data on. */
	private static String tap(ShadowAppWidgetManager widgets, int widgetId) throws Exception {
		View view = widgets.getViewFor(widgetId);
		// The widget text is read before tapping so callers can check what the widget showed.
		String text = Screens.text(view);
		view.findViewById(R.id.container).performClick();
		Screens.idle();
		Screens.openNext(); // SplashScreenActivity
		// Running the started services lets the splash screen move on to MainActivity, which every
		// tap must reach.
		Screens.runStartedServices();
		assertEquals(MainActivity.class.getName(), Screens.openNext().getClass().getName());
		return text;
	}

	@Test
	public void trackAndSessionWidgetsAreSetUpFromTheListsAndOpenTheirScreens() throws Exception {
		Screens.main();
		RM_Race race = Screens.session();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Screens.app()));

		int trackWidget = widgets.createWidget(TrackAppWidgetProvider.class, R.layout.widget_track);
		Activity setup = setUp(TrackWidgetSetupActivity.class, trackWidget);
		((EditText) setup.findViewById(R.id.txt_search_track)).setText("kent");
		Screens.idle();
		ListView tracks = (ListView) setup.findViewById(android.R.id.list);
		// The search text kent must put the seeded track in the first row.
		tracks.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertTrue(tap(widgets, trackWidget).contains("Kent Raceway"));
		assertEquals(RaceActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
		// The selection is compared by track id rather than by object, since the app holds its own
		// track instance.
		assertEquals(race.getTrack().getRaceTrackID(), Screens.app().getSelectedRm_RaceTrack().getRaceTrackID());

		int sessionWidget = sessionAndLapWidget(widgets, 0); // the session, not one of its laps
		tap(widgets, sessionWidget);
		assertEquals(RaceInfoActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
		assertEquals(race.getRaceID(), Screens.app().getSelectedRace().getRaceID());
	}

	@Test
	public void lapWidgetOfADeletedSessionOpensTheMainScreen() throws Exception {
		Screens.main();
		RM_Race race = Screens.session();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Screens.app()));
		int lapWidget = sessionAndLapWidget(widgets, 1); // its first lap
		// Dropping the session after the widget is set up leaves the widget pointing at data that
		// no longer exists.
		LocalDataAccess.drop(race); // as History's delete does
		tap(widgets, lapWidget);
		// MainActivity must then open nothing further, instead of a details screen for the missing
		// session.
		assertNull(Screens.nextActivity());
	}
}
