package com.dalnevan.trackattack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.SplashScreenActivity;
import com.dalnevan.trackattack.activity.profile.NewAccountActivity;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.recording.algorithms.LapDetectionResult;
import com.dalnevan.trackattack.recording.algorithms.LapDetector;
import com.dalnevan.trackattack.services.InitService;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run, shared by the tests and AppStart: Robolectric only records the
 * services and activities the app starts, so these start them, as a phone would.
 */
public final class Screens {

	private Screens() {
	}

	public static TrackAttackApp app() {
		return (TrackAttackApp) RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run everything posted to it. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work runs on real threads). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Lets every AsyncTask finish and the main looper run what they posted. */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 15000;
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("background work did not end");
		}
		idle();
	}

	/** Runs one service the way Android would, and for an IntentService waits until its work ends. */
	public static Service runService(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		if (service instanceof IntentService) {
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
		}
		idle();
		return service;
	}

	/** Runs every service the app asked to start so far, in order. */
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			runService(intent);
	}

	/**
	 * The start chain with the terms already accepted: InitService, then the main screen that the
	 * splash screen opens.
	 */
	public static MainActivity main() throws Exception {
		ReflectionHelpers.setStaticField(InitService.class, "initCompleted", false);
		PreferenceStorage.setTosDisplayed(app());
		runStartedServices();
		open(SplashScreenActivity.class, null);
		runStartedServices();
		return (MainActivity) openNext();
	}

	/** The phone knows where it is: GPS on, with a fresh fix at the given place. */
	public static void locateAt(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
	}

	/**
	 * A session as the recording service saves it: about three laps of Kent Raceway at 1 Hz,
	 * through the race's LocationStore and the LapDetector, then stored in the database.
	 */
	public static RM_Race session() {
		RM_RaceTrack track = seededTrack("Kent Raceway");
		RM_Race race = RM_Race.create(track, app());
		LocationStore store = new LocationStore(race);
		LapDetector detector = new LapDetector(track, race, store);
		double r = 300, speed = 30, lat0 = track.getStartLatitude(), lon0 = track.getStartLongitude();
		double mLat = 111320, mLon = 111320 * Math.cos(Math.toRadians(lat0));
		long t0 = System.currentTimeMillis() - 600000;
		race.setStartedOn(new Date(t0));
		for (int i = 0; i < 210; i++) {
			double a = -speed * i / r; // clockwise from the start line, heading south there
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(lat0 + r * Math.sin(a) / mLat);
			loc.setLongitude(lon0 - r / mLon + r * Math.cos(a) / mLon);
			loc.setSpeed((float) speed);
			loc.setBearing((float) ((Math.toDegrees(-a) + 180) % 360));
			loc.setAccuracy(3);
			loc.setAltitude(100);
			loc.setTime(t0 + i * 1000L);
			GeoCoordinate c = new GeoCoordinate(loc);
			store.append(c);
			if (i == 0)
				race.setStartGpsReading(c, store);
			LapDetectionResult res = detector.detectLap2(c);
			if (res.lap != null)
				race.getLaps().add(res.lap);
		}
		race.setCompletedOn(new Date(t0 + 210000));
		race.fixRaceStats(store);
		LocalDataAccess.update(race);
		// as RaceActivity does after a save
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED"));
		return race;
	}

	/** The cached track whose name starts so (from the seed that the start loads). */
	public static RM_RaceTrack seededTrack(String name) {
		RM_RaceTrack track = null;
		for (RM_RaceTrack t : LocalDataAccess.getAllCachedTracks())
			if (t.getName().startsWith(name))
				track = t;
		return track;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A name no earlier run has given the server replacement. */
	public static String unique(String name) {
		return name + Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	/**
	 * Creates an account through the sign-up screens (password "secret1"), which also signs it
	 * in, and returns to the main screen the confirmation opens.
	 */
	public static MainActivity account(String login) throws Exception {
		Activity a = open(NewAccountActivity.class, null);
		type(a, R.id.ed_login, login);
		type(a, R.id.ed_password, "secret1");
		type(a, R.id.ed_password_repeat, "secret1");
		type(a, R.id.txt_email, login + "@mail.example");
		type(a, R.id.txt_fname, "Ann");
		type(a, R.id.txt_lname, "Driver");
		click(a, R.id.btn_next);
		settle();
		a = openNext(); // CarSetupActivity
		type(a, R.id.txt_year, "2012");
		type(a, R.id.txt_make, "Mazda");
		type(a, R.id.txt_model, "MX-5");
		type(a, R.id.txt_name, "Miata");
		click(a, R.id.btn_next);
		a = openNext(); // AccountSetupConfirmationActivity
		click(a, R.id.btn_next);
		settle();
		return (MainActivity) openNext();
	}

	/** Selects a main-screen tab and returns its fragment. */
	public static Fragment tab(SherlockFragmentActivity main, int position) {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		idle();
		return page(main, position);
	}

	/** The fragment a pager adapter made for the position. */
	public static Fragment page(FragmentActivity main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Opens an activity as Android would: created, started, resumed and visible. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the next activity the app asked for. */
	@SuppressWarnings("unchecked")
	public static Activity openNext() throws Exception {
		Intent intent = nextActivity();
		if (intent == null)
			return null;
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The next activity intent the app started, or null. */
	public static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		v.performClick();
		idle();
	}

	/** Presses a button of an alert dialog (its click is posted to the main looper). */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of every visible TextView under root, one per line. */
	public static String text(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())))
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				sb.append(t.toString().trim()).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** Draws the view as the screen shows it and saves it as a PNG. */
	public static File png(View root, File file) throws Exception {
		int w = root.getWidth(), h = root.getHeight();
		if (w == 0 || h == 0) {
			w = 480;
			h = 800;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			h = Math.max(1, root.getMeasuredHeight());
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
