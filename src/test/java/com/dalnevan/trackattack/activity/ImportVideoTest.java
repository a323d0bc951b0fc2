/*
 * Tests how videos reach an open race session: picked from the phone through a content provider
 * registered under the "media" authority, or downloaded from the action camera over Wi-Fi and
 * queued with DownloadManager. Most tests start with openSession, which stores the session's race
 * in the race field that the helpers and asserts read. Camera helpers run in order: filmAClip
 * records a clip, openCameraPicker joins the camera's network and opens its video list,
 * downloadFromTheCamera picks a clip from that list. The downloads tests also check that list rows
 * keep showing their own download's stored state as rows are reused while scrolling.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevan.trackattack.DownloadManagerHook;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImportVideoTest {

	/** Stands in for the phone's media store: answers the file path of a picked video. */
	public static class PhoneGallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; the test sets it before
		 * registering the provider.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Selection, projection and URI are ignored: every query returns one row with a single
			// DATA column holding path, so any picked video URI resolves to that file.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Set by openSession or directly in a test; downloadFromTheCamera and the asserts read it, so
	 * it must be set first.
	 */
	private RM_Race race;

	/** LocalBroadcastManager outlives Robolectric's reset: this test's screens would hear the next test's camera. */
	@After
	public void forgetTheScreensReceivers() {
		// Clearing the singleton's static field leaves the next getInstance call without the old
		// instance, so receivers registered by this test's screens are dropped.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * Opens the main screen, creates a session race, selects it so the race info screen starts,
	 * and lets that screen finish loading before returning it.
	 */
	private RaceInfoActivity openSession() throws Exception {
		MainActivity main = Screens.main();
		race = Screens.session();
		main.onRaceSelected(race);
		RaceInfoActivity info = (RaceInfoActivity) Screens.openNext();
		Screens.settle();
		return info;
	}

	/**
	 * Finds the dialog fragment by tag and returns its window's decor view so buttons inside the
	 * dialog can be looked up; a tag with no fragment ends in a NullPointerException.
	 */
	private static View scanner(RaceInfoActivity info, String tag) {
		return ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/** The user films with the action camera on its own. */
	private static void filmAClip() throws Exception {
		// Connects on the phone's current Wi-Fi network; a pairing request is cancelled at once.
		final GoProCamera camera = new GpCameraConnector(Screens.app()).connectOnCurrentWiFiNetwork(new IConnectionListener() {
			@Override
			public void onConnectionStatusChanged(int progress) {
			}

			@Override
			public void onWifiPairingNeeded(IWifiPairingHelper helper, int pairingTimeoutSecond) {
				helper.cancelPair();
			}
		}).getCamera();
		// The returned handle is what stopStatusUpdating needs at the end.
		String updates = camera.startStatusUpdating();
		// Each wait confirms the previous command took effect before the next one is sent: known
		// mode, then Video mode, then shutter on and off, which records one clip.
		Screens.waitUntil(() -> camera.isCameraReady() && camera.getMode() != CameraModes.Unknown);
		camera.getControlGateway().changeCameraMode(CameraModes.Video);
		Screens.waitUntil(() -> camera.getMode() == CameraModes.Video);
		camera.getControlGateway().setShutter(true);
		Screens.waitUntil(() -> camera.isShutterOn());
		camera.getControlGateway().setShutter(false);
		Screens.waitUntil(() -> !camera.isShutterOn());
		camera.stopStatusUpdating(updates);
	}

	@Test
	public void videoIsImportedFromThePhoneAndDownloadedFromTheActionCamera() throws Exception {
		RaceInfoActivity info = openSession();
		// 4096 zero bytes give the import a real file; it must still exist after the import.
		File clip = new File(info.getCacheDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(new byte[4096]);
		out.close();
		PhoneGallery.path = clip.getPath();
		Robolectric.setupContentProvider(PhoneGallery.class, "media");
		Screens.click(info, R.id.btn_video_manual_import);

		scanner(info, "scanner").findViewById(R.id.btn_gopro_connect_additional).performClick(); // pick from phone
		Screens.idle();
		// The pick button started an activity for result; its intent is fetched so a result can be
		// delivered to it.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		// PhoneGallery answers this URI with the clip's path.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		((AlertDialog) Screens.dialog()).findViewById(R.id.btn_next).performClick();
		// Runs the started import service so its result can be checked here.
		Screens.runStartedServices(); // ImportRaceVideosFromPhoneService
		assertEquals(1, LocalDataAccess.getRace(race.getRaceID()).getVideos().size());
		// Both the stored race and the session the app holds open must count the one video.
		assertEquals(1, Screens.app().getSelectedRace().getVideos().size()); // the open session has it too
		assertTrue(clip.exists());

		// the action camera, with an older clip on its card
		filmAClip();
		// The camera's card now holds the older clip and the one just filmed.
		GoProVideoDownload download = downloadFromTheCamera(info);
		assertEquals(View.VISIBLE, info.findViewById(R.id.cont_download_warning).getVisibility());
		// The download must point at the camera's address taken from the gopro.ip system property.
		assertTrue(download.getUri().startsWith("http://" + System.getProperty("gopro.ip")));
		// Exactly one request reaches DownloadManager.
		assertEquals(1, shadowOf((DownloadManager) info.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void downloadsListShowsTheCameraDownloadAndCancelsIt() throws Exception {
		RaceInfoActivity info = openSession();
		GoProVideoDownload download = downloadFromTheCamera(info);
		// The notification-click broadcast carries the download's ID; handing it straight to
		// DownloadManagerHook opens the downloads screen.
		Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getDownloadId());
		new DownloadManagerHook().onReceive(Screens.app(), click);
		GoProDownloadsActivity downloads = (GoProDownloadsActivity) Screens.openNext();
		ListView list = (ListView) downloads.findViewById(R.id.list_downloads);
		assertEquals(1, list.getAdapter().getCount());
		list.getChildAt(0).findViewById(R.id.btn_cancel).performClick();
		// Confirming the cancel dialog must update both the stored state and the row's status
		// text.
		Screens.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(GoProVideoDownload.DownloadState.CANCELED, LocalDataAccess.getDownload(download.getDownloadId()).getDownloadState());
		assertEquals(GoProVideoDownload.DownloadState.CANCELED.toString(), ((TextView) list.getChildAt(0).findViewById(R.id.txt_download_status)).getText().toString());
	}

	@Test
	public void downloadsListRowsFollowTheirOwnDownloads() throws Exception {
		Screens.main();
		race = Screens.session();
		// Thirty in-progress downloads are stored directly for the race, more than the list shows
		// at once.
		for (long id = 1; id <= 30; id++) {
			GoProVideoDownload download = new GoProVideoDownload();
			download.setDownloadId(id);
			download.setRaceId(race.getRaceID());
			download.setTargetFile("/sdcard/clip" + id + ".mp4");
			download.setDownloadState(GoProVideoDownload.DownloadState.IN_PROGRESS);
			LocalDataAccess.update(download);
		}
		GoProDownloadsActivity downloads = Screens.open(GoProDownloadsActivity.class, null);
		ListView list = (ListView) downloads.findViewById(R.id.list_downloads);
		assertTrue(list.getChildCount() < 30);
		// The download in the first row; that row will scroll off and its view be reused further
		// down.
		long shownFirst = ((GoProVideoDownload) list.getItemAtPosition(0)).getDownloadId();

		// Finishing a download whose row has never been drawn must still update the adapter's item
		// at position 29.
		finish(((GoProVideoDownload) list.getItemAtPosition(29)).getDownloadId()); // its row has not been shown yet
		assertEquals(30, list.getAdapter().getCount());
		assertEquals(GoProVideoDownload.DownloadState.SUCCEED, ((GoProVideoDownload) list.getItemAtPosition(29)).getDownloadState());

		list.setSelection(10); // the first rows leave the screen
		Screens.idle();
		list.setSelection(20); // and are reused further down
		Screens.idle();
		// Finishing shownFirst after its view was reused must not change the reused row, which now
		// shows another download.
		finish(shownFirst);
		assertRowsShowTheirDownloads(list);

		// Also finishes a download whose row is on screen, then scrolls away to the top and back
		// to check the rebuilt rows.
		int shown = list.getFirstVisiblePosition();
		finish(((GoProVideoDownload) list.getItemAtPosition(shown)).getDownloadId()); // a row on screen
		list.setSelection(0); // away and back
		Screens.idle();
		list.setSelection(shown);
		Screens.idle();
		assertRowsShowTheirDownloads(list);
	}

	/** Each row on screen shows the stored state of the download at its place. */
	private static void assertRowsShowTheirDownloads(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i of the list shows adapter position firstVisible + i.
			long id = ((GoProVideoDownload) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getDownloadId();
			assertEquals(LocalDataAccess.getDownload(id).getDownloadState().toString(),
					((TextView) list.getChildAt(i).findViewById(R.id.txt_download_status)).getText().toString());
		}
	}

	/**
	 * The state is stored before the broadcast so receivers that read the store see SUCCEED;
	 * idling lets them run.
	 */
	private static void finish(long downloadId) {
		GoProVideoDownload download = LocalDataAccess.getDownload(downloadId);
		download.setDownloadState(GoProVideoDownload.DownloadState.SUCCEED);
		LocalDataAccess.update(download);
		LocalBroadcastManager.getInstance(Screens.app()).sendBroadcast(new Intent("com.trackattack.action.downloadchanged")
				.putExtra("com.trackattack.action.downloadfinished.extra.id", downloadId));
		Screens.idle();
	}

	@Test
	public void cameraPickerClosedDuringItsWaitLeavesTheSession() throws Exception {
		RaceInfoActivity info = openSession();
		openCameraPicker(info);
		((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("thumbs")).dismiss();
		// A one-element array lets the lambda set a flag the test can read.
		final boolean[] pickerDone = { false };
		AsyncTask.SERIAL_EXECUTOR.execute(() -> pickerDone[0] = true); // AsyncTasks run in turn: this ends after the picker's
		Screens.waitUntil(() -> pickerDone[0]);
		Screens.idle(); // the media list arrives after the picker closed
		// No download may be created for a picker that is already closed.
		assertTrue(LocalDataAccess.getDownloads(race.getRaceID()).isEmpty());
	}

	/** The phone joins the camera's Wi-Fi, a clip is filmed, and RaceInfo opens the camera's video picker. */
	private void openCameraPicker(final RaceInfoActivity info) throws Exception {
		// Gives the Wi-Fi manager a completed connection, so the app sees the phone on a network.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("d8:96:85:00:00:01");
		shadowOf(wifi).setSSID("CAMERA-STANDIN");
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) info.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		filmAClip();
		Screens.click(info, R.id.btn_video_manual_import);
		// Connects on the current network; the wait ends once the video picker fragment has been
		// added.
		scanner(info, "scanner").findViewById(R.id.btn_gopro_connect_current).performClick();
		Screens.waitUntil(() -> info.getSupportFragmentManager().findFragmentByTag("thumbs") != null);
	}

	/** RaceInfo downloads the oldest clip from the camera's video picker. */
	private GoProVideoDownload downloadFromTheCamera(final RaceInfoActivity info) throws Exception {
		openCameraPicker(info);
		final ListView thumbs = (ListView) scanner(info, "thumbs").findViewById(R.id.list_videos);
		// Waits until the camera's media list has at least one entry.
		Screens.waitUntil(() -> thumbs.getAdapter() != null && thumbs.getAdapter().getCount() > 0);
		// The last entry is taken as the oldest: with two entries, index 1.
		int oldest = thumbs.getAdapter().getCount() - 1;
		String picked = ((CameraMedia) thumbs.getAdapter().getItem(oldest)).getFilePathOnCamera();
		// Fires the list's item click for that position; no row view is needed.
		thumbs.performItemClick(null, oldest, 0);
		Screens.settle();
		// The first stored download for the race must point at the picked file; the URI is the
		// assert's message.
		GoProVideoDownload download = LocalDataAccess.getDownloads(race.getRaceID()).get(0);
		assertTrue(download.getUri(), download.getUri().endsWith(picked));
		return download;
	}
}
