/*
 * Drives the Settings tab and reads every change back through the code that uses it:
 * PreferenceStorage, NationalUtils and a fresh MainActivity whose checkboxes show the stored
 * state. It checks that caching all tracks brings the local count up to the server count and that
 * the Track DB tab lists them after a refresh. Its favourites filter must then show the track that
 * existed only on the server. It also checks that the support, guide, legal and data-policy rows
 * launch the expected intents or MessageActivity screens.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.MessageActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.recording.RaceViewType;
import com.dalnevan.trackattack.recording.SoundAlarmMode;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Clicks a settings row, which opens a list dialog, picks the list entry at the given index,
	 * and idles so that the choice is stored before anything reads it.
	 */
	private static void choose(View settings, int row, int item) {
		settings.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) Screens.dialog();
		dialog.getListView().performItemClick(null, item, item);
		Screens.idle();
	}

	@Test
	public void settingsAreSavedAndReadBackByTheCodeThatUsesThem() throws Exception {
		MainActivity main = Screens.main();
		View settings = Screens.tab(main, MainActivity.MAIN_FRAGMENT_SETTINGS).getView();
		// Each toggle is clicked once. The asserts below show the resulting state: metric units,
		// auto start on, session autosave off.
		settings.findViewById(R.id.pref_metric_imperial_key).performClick();
		settings.findViewById(R.id.pref_auto_start).performClick();
		settings.findViewById(R.id.pref_autosave_session).performClick();
		choose(settings, R.id.pref_csv_separator, 1);
		choose(settings, R.id.pref_sound_alarm_mode_key, 2);
		choose(settings, R.id.pref_race_recording_view_key, 2);

		assertFalse(PreferenceStorage.isImperialUnits(main));
		// With metric units, 1000 metres formats as "1.00 km".
		assertEquals("1.00 km", NationalUtils.toNationalDiatanceStringKmOrMiles(1000.0, main, true));
		assertTrue(PreferenceStorage.isAutoStartSet(main));
		assertFalse(PreferenceStorage.isSessionAutosaveEnabled(main));
		// The separator entry at index 1 reads back as ";".
		assertEquals(";", PreferenceStorage.getCsvSeparator(main));
		// The list indexes picked above must map to the same positions in the enum's values().
		assertEquals(SoundAlarmMode.values()[2], PreferenceStorage.getSoundAlarmMode(main));
		assertEquals(RaceViewType.values()[2], PreferenceStorage.getRaceDisplayMode(main));

		// A second MainActivity reads only the stored preferences, so its checkboxes prove that
		// the values were saved and not just shown.
		View again = Screens.tab(Screens.open(MainActivity.class, null), MainActivity.MAIN_FRAGMENT_SETTINGS).getView();
		assertFalse(((CheckBox) again.findViewById(R.id.cb_pref_metric_imperial_key)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_pref_auto_start)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_pref_autosave_session)).isChecked());

		settings.findViewById(R.id.pref_auto_start_limit).performClick();
		AlertDialog limit = (AlertDialog) Screens.dialog();
		((EditText) shadowOf(limit).getView()).setText("5");
		Screens.press(limit, DialogInterface.BUTTON_POSITIVE);
		// Entering 5 must give a toast ending in " 11 " plus the km/h label. The toast text
		// doubles as the failure message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" 11 " + main.getString(R.string.common_kmph)));

		settings.findViewById(R.id.pref_ga_key).performClick();
		// Screens.openNext launches the activity that the click asked for, so its text can be
		// inspected.
		MessageActivity policy = (MessageActivity) Screens.openNext();
		assertTrue(Screens.text(policy).contains(main.getString(R.string.title_data_collection_policy)));
	}

	@Test
	public void cacheAllTracksFetchesEveryServerTrackAndTheTrackDbShowsThemAfterRefresh() throws Exception {
		MainActivity main = Screens.main();
		// Dropping one cached track leaves it on the server only, so the local list starts one
		// short.
		RM_RaceTrack missing = LocalDataAccess.getAllCachedTracks().get(0);
		LocalDataAccess.drop(missing); // on the server only now
		TrackDbFragment db = (TrackDbFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_TRACK_DB);
		Screens.settle();
		int before = db.getListAdapter().getCount();
		View settings = Screens.tab(main, MainActivity.MAIN_FRAGMENT_SETTINGS).getView();
		// Caching all tracks runs in the background, so the test settles before the counts are
		// compared.
		settings.findViewById(R.id.pref_cache_all_tracks).performClick();
		Screens.settle();
		int server = AzureDataAccessHttpRaw.getTracksCount();
		assertEquals(server, LocalDataAccess.getCachedTracksCount());
		// The settings label must end with the server count in the form "(N on the phone)".
		assertTrue(((TextView) settings.findViewById(R.id.txt_cached_tracks)).getText().toString().endsWith("(" + server + " on the phone)"));

		Screens.tab(main, MainActivity.MAIN_FRAGMENT_TRACK_DB);
		db.getView().findViewById(R.id.btn_refresh).performClick();
		Screens.settle();
		// Guards the premise that the list was short before the caching.
		assertTrue(before < server);
		assertEquals(server, db.getListAdapter().getCount());
		// The dropped track is favourited only after caching, so the favourites filter must find
		// that one track.
		LocalDataAccess.addFavorite(Favorite.fromTrack(missing));
		db.getView().findViewById(R.id.btn_fav).performClick();
		Screens.settle();
		assertEquals(1, db.getListAdapter().getCount());
		assertEquals(missing.getRaceTrackID(), ((RM_RaceTrack) db.getListAdapter().getItem(0)).getRaceTrackID());
	}

	@Test
	public void supportMailGuideAndLegalTextOpen() throws Exception {
		MainActivity main = Screens.main();
		View settings = Screens.tab(main, MainActivity.MAIN_FRAGMENT_SETTINGS).getView();
		settings.findViewById(R.id.pref_support_key).performClick();
		Intent chooser = Screens.nextActivity();
		// The support row wraps an ACTION_SEND mail in a chooser, so the mail intent is read from
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body must carry the application version line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application version: 1.3.25"));

		settings.findViewById(R.id.pref_guide_key).performClick();
		Intent guide = Screens.nextActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		// The guide row opens the link stored in the pref_guide_link string with ACTION_VIEW.
		assertEquals(main.getString(R.string.pref_guide_link), guide.getDataString());

		settings.findViewById(R.id.pref_legal_key).performClick();
		MessageActivity legal = (MessageActivity) Screens.openNext();
		// The legal screen must stay open rather than finish straight away.
		assertFalse(legal.isFinishing());
		assertTrue(Screens.text(legal).contains(main.getString(R.string.title_legal)));
	}
}
