/*
 * Owns the current GPS source and at most one recording session at a time. Wrapper threads deliver
 * fixes, which are posted to the main looper and handled by onNewLocation. That method keeps a
 * short window of fixes for readiness and rate, may auto-start a session, and while recording
 * appends to the stores and runs lap detection. startRecording and stopRecording bracket a
 * session: sensor listening and a partial wake lock are held between them, and the race is saved
 * at start, on each lap and at stop. A static instance field lets screens reach the service while
 * it exists.
 */
package com.dalnevan.trackattack.recording;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.datastore.MotionStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.fragment.VideoRecordingFragment;
import com.dalnevan.trackattack.gps.GpsWrapper;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;
import com.dalnevan.trackattack.gps.implementation.BtGpsWrapper;
import com.dalnevan.trackattack.gps.implementation.GpsEmulatorWrapper;
import com.dalnevan.trackattack.gps.implementation.InternalGpsWrapper;
import com.dalnevan.trackattack.recording.algorithms.LapDetectionResult;
import com.dalnevan.trackattack.recording.algorithms.LapDetector;
import com.dalnevan.trackattack.recording.algorithms.LapEventType;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Runs a recording session: takes fixes from the current GPS source, writes them to the race's
 * location and motion stores, feeds the lap detector and reports everything to RaceActivity with
 * local broadcasts ("com.dalnevan.trackattack.RECORDING_SERVICE_EVENT", see RecordingEvent).
 * The instance outlives a session, so stopRecording leaves it ready for the next one.
 */
public class RaceRecordingService extends Service {

	public static final String SERVICE_STARTED_ACTION = "com.dalnevan.trackattack.SERVICE_STARTED_EVENT";
	public static final String RECORDING_EVENT_ACTION = "com.dalnevan.trackattack.RECORDING_SERVICE_EVENT";
	/**
	 * Same limit as the "Ready!" label of the recording screen, in meters.
	 */
	private static final double MAX_GPS_ACCURACY = 10;
	/**
	 * Size of the sliding window in recentFixes that the accuracy check and the reported frequency
	 * use.
	 */
	private static final int RECENT_FIXES = 10;
	private static final int LAP_TONE_MS = 500;

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers treat null as "no service".
	 */
	private static RaceRecordingService instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Touched only on the main thread. setupWrapper clears it, so fixes from an old source never
	 * count toward readiness.
	 */
	private final List<GeoCoordinate> recentFixes = new ArrayList<GeoCoordinate>();
	/**
	 * Names the race folder that canStartRecording checks, becomes the race id in startRecording,
	 * and is renewed after each stop.
	 */
	private UUID nextRaceUuid;
	private GpsWrapper gpsWrapper;
	private RaceRecordingWatcher watcher;
	private volatile boolean recording = false;
	/**
	 * Starts true so the first fast fix can trigger auto start. stopRecording clears it, so a
	 * session stopped at speed is not restarted until speed first drops below the trigger.
	 */
	private boolean autoStartArmed = true;
	private RM_Race race;
	private LocationStore locationStore;
	private MotionStore motionStore;
	private LapDetector lapDetector;
	/**
	 * True for a track without a start point: lap detection then searches for an origin before it
	 * detects laps.
	 */
	private boolean autoCreateTrack;
	private CumulativeSensorEventListener sensorListener;
	private PowerManager.WakeLock wakeLock;
	private ToneGenerator toneGenerator;

	public static RaceRecordingService getRunningInstance() {
		return instance;
	}

	/**
	 * True while a session is being recorded.
	 */
	public static boolean isRuning() {
		return instance != null && instance.recording;
	}

	/**
	 * Each call also runs onStartCommand again, which repeats both started broadcasts.
	 */
	public static void startIfNeeded(Context ctx) {
		ctx.startService(new Intent(ctx, RaceRecordingService.class));
	}

	/**
	 * Leaves a recording service running.
	 */
	public static void stopIfNotRecording() {
		if (instance != null && !instance.recording) {
			instance.stopSelf();
		}
	}

	/**
	 * Stops the service even while recording; onDestroy then ends and saves the session.
	 */
	public static void makeSureTheServiceIsStopped(Context ctx) {
		ctx.stopService(new Intent(ctx, RaceRecordingService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		nextRaceUuid = UUID.randomUUID();
		// A Bluetooth source can only be chosen later through setupGpsType.
		setupWrapper(TrackAttackApp.getInstance().getRecordingMode().isEmulate() ? GpsWrapperType.EMULATOR : GpsWrapperType.INTERNAL, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SERVICE_STARTED_ACTION));
		broadcast(RecordingEvent.createRecordingServiceStartedEvent());
		// After being killed, the service is not recreated by the system.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The session is saved before the GPS source is closed, and queued posts are dropped
		// before the instance is cleared.
		if (recording) {
			stopRecording();
		}
		if (gpsWrapper != null) {
			gpsWrapper.stopAndClose();
		}
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		handler.removeCallbacksAndMessages(null);
		instance = null;
		super.onDestroy();
	}

	public void setRaceRecordingWatcher(RaceRecordingWatcher watcher) {
		this.watcher = watcher;
	}

	public GpsWrapper getCurrentGpsWrapper() {
		return gpsWrapper;
	}

	/**
	 * Only between sessions. A replay keeps its emulator.
	 */
	public void setupGpsType(GpsWrapperType type, BluetoothDevice device) {
		// Ignored while recording or while the emulator is active; for example, a Bluetooth
		// request during a replay leaves the emulator in place.
		if (recording || (gpsWrapper != null && gpsWrapper.getType() == GpsWrapperType.EMULATOR)) {
			return;
		}
		setupWrapper(type, device);
	}

	private void setupWrapper(GpsWrapperType type, BluetoothDevice device) {
		if (gpsWrapper != null) {
			// stopAndClose clears the old wrapper's state listener. Fixes it still posts are
			// dropped by the identity checks below.
			gpsWrapper.stopAndClose();
		}
		recentFixes.clear();
		final GpsWrapper wrapper;
		switch (type) {
			case BT:
				wrapper = new BtGpsWrapper(device, this);
				break;
			case EMULATOR:
				// The emulator is built from the currently selected race.
				wrapper = new GpsEmulatorWrapper(TrackAttackApp.getInstance().getSelectedRace());
				break;
			default:
				wrapper = new InternalGpsWrapper(this);
				break;
		}
		gpsWrapper = wrapper;
		// Fixes and states may come from a reader or timer thread: they are handled on the main
		// thread, and dropped once the wrapper has been replaced.
		wrapper.init(new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Compares against the wrapper captured at setup, so events that arrive
						// after a source change are ignored.
						if (gpsWrapper == wrapper) {
							onNewLocation(location);
						}
					}
				});
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, new GpsWrapper.StateListener() {
			@Override
			public void onStateChanged(GpsWrapper w, final GpsWrapperState state) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gpsWrapper == wrapper) {
							broadcast(RecordingEvent.createGpsStateEvent(state));
						}
					}
				});
			}
		});
	}

	public RM_Race getRace() {
		return race;
	}

	public UUID getNextRaceUuid() {
		return nextRaceUuid;
	}

	public AbstractLocationStore getLocationStore() {
		return locationStore;
	}

	public String getDebugMessage() {
		if (lapDetector != null) {
			return lapDetector.getDebugMessage();
		}
		// With no lap detector, for example before a session or on a fun run, only the GPS source
		// name is shown.
		return "GPS: " + gpsWrapper.getName() + "\n";
	}

	/**
	 * Without a detector, the answer comes from the selected track's configuration. If no
	 * configuration is found, the track counts as lap-based exactly when it has no finish
	 * location.
	 */
	public boolean isLapBased() {
		if (lapDetector != null) {
			return lapDetector.isLapBased();
		}
		RM_RaceTrack track = TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
		if (track == null) {
			return false;
		}
		RM_RaceTrackConfiguration config = LocalDataAccess.getTrackConfig(track.getConfigurationID());
		return config == null ? track.getFinishLocation() == null : config.isLapBased();
	}

	public GeoCoordinate getCurrentLapStartPoint() {
		return lapDetector == null ? null : lapDetector.getCurrentLapStartPoint();
	}

	public GeoCoordinate getLastKnownCoordinate() {
		if (lapDetector != null) {
			return lapDetector.getLastKnownCoordinate();
		}
		// Without a detector, the last stored point is returned, or null when nothing has been
		// recorded yet.
		return locationStore == null || locationStore.totalPoints() == 0 ? null : locationStore.last();
	}

	public RM_RaceLap getLastLap() {
		return race == null ? null : race.getLastLap();
	}

	public RecordingReadinessStatus canStartRecording(boolean captureVideo) {
		// The checks run in this order and the first failure wins. For example, a connected GPS
		// with an empty fix window returns GPS_INACCURATE even when space is short.
		File raceFolder = FileDataAccess.getRaceFolder(nextRaceUuid.toString());
		if (raceFolder == null) {
			return RecordingReadinessStatus.NO_SD_CARD;
		}
		if (gpsWrapper.getCurrentState() != GpsWrapperState.CONNECTED) {
			return RecordingReadinessStatus.GPS_DISABLED;
		}
		// The window's accuracy from getGpsAccuracy must be no worse than 10 m.
		if (recentFixes.isEmpty() || AbstractLocationStore.getGpsAccuracy(recentFixes) > MAX_GPS_ACCURACY) {
			return RecordingReadinessStatus.GPS_INACCURATE;
		}
		// Free space is checked only when video will be captured.
		if (captureVideo && raceFolder.getUsableSpace() < VideoRecordingFragment.MAX_VIDEO_FILE_SIZE_BYTES) {
			return RecordingReadinessStatus.NOT_ENOUGH_SPACE;
		}
		return RecordingReadinessStatus.READY;
	}

	/**
	 * Starts a session on the selected track (none for a fun run) under the announced race id.
	 */
	public void startRecording() {
		RM_RaceTrack track = TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
		// The race takes the id already announced through getNextRaceUuid.
		race = RM_Race.create(track, this);
		race.setRaceID(nextRaceUuid.toString());
		race.setStartedOn(new Date());
		locationStore = new LocationStore(race);
		motionStore = new MotionStore(race);
		// With no track (a fun run), no lap detector exists and record only stores points.
		lapDetector = track == null ? null : new LapDetector(track, race, locationStore);
		autoCreateTrack = track != null && !track.isStartPointSet();

		sensorListener = new CumulativeSensorEventListener();
		sensorListener.registerEvents((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackAttack:recording");
		wakeLock.acquire();

		// The source is started for each session, and the flag is set only after setup so that
		// fixes are not recorded into half-built stores.
		gpsWrapper.start();
		recording = true;
		LocalDataAccess.update(race);
		Timber.i("Recording started: " + race.getRaceID());
	}

	/**
	 * Ends the session and persists the race. The race and its store stay readable; the next
	 * session gets a new id.
	 */
	public void stopRecording() {
		// Safe to call more than once; later calls while stopped do nothing.
		if (!recording) {
			return;
		}
		recording = false;
		autoStartArmed = false;
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Keeps an existing completion time instead of overwriting it.
		if (race.getCompletedOn() == null) {
			race.setCompletedOn(new Date());
		}
		// Stats are derived from the stored points before the race is saved.
		race.fixRaceStats(locationStore);
		LocalDataAccess.update(race);
		// The next session writes a new folder, while race, locationStore and lapDetector stay
		// readable.
		nextRaceUuid = UUID.randomUUID();
		Timber.i("Recording stopped: " + race.getRaceID());
	}

	private void onNewLocation(Location location) {
		recentFixes.add(new GeoCoordinate(location));
		// Drops the oldest fix once there are more than 10, so the 11th fix evicts the first.
		if (recentFixes.size() > RECENT_FIXES) {
			recentFixes.remove(0);
		}
		double frequency = AbstractLocationStore.getGpsFrequency(recentFixes);
		if (watcher != null) {
			watcher.gpsChanged(location, frequency);
		}
		broadcast(RecordingEvent.createNewGpsEvent(location, frequency));

		// Re-arms auto start below the trigger speed. For example, with a trigger of 5 m/s,
		// stopping at 20 m/s disarms it, a fix at 3 m/s arms it again, and a later fix at 6 m/s
		// starts a session if readiness is READY.
		if (location.getSpeed() < PreferenceStorage.getAutoStartTriggerValueMPS(this)) {
			autoStartArmed = true;
		}
		if (!recording && autoStartArmed && PreferenceStorage.isAutoStartSet(this)
				&& location.getSpeed() >= PreferenceStorage.getAutoStartTriggerValueMPS(this)
				&& canStartRecording(false) == RecordingReadinessStatus.READY) {
			startRecording();
			broadcast(RecordingEvent.createRecordingStartedEvent());
		}
		// The fix that triggered auto start is recorded as the first point.
		if (recording) {
			record(new GeoCoordinate(location));
		}
	}

	private void record(GeoCoordinate coordinate) {
		locationStore.append(coordinate);
		// Takes one motion reading per fix and resets the accumulator, so each reading covers the
		// time since the previous fix.
		motionStore.append(sensorListener.getCurrentMotionReadingAndReset());
		if (locationStore.totalPoints() == 1) {
			// The first point of the session becomes the race's start reading.
			race.setStartGpsReading(coordinate, locationStore);
		}
		if (lapDetector == null) {
			return;
		}
		// An auto-created track looks for its start line first; each fix goes to one method only.
		LapDetectionResult result = autoCreateTrack && !lapDetector.hasFirstLapStarted()
				? lapDetector.detectOrigin2(coordinate)
				: lapDetector.detectLap2(coordinate);
		// Most fixes produce no event and end here.
		if (result.event == null) {
			return;
		}
		// An event can come without a lap; it is still sounded and broadcast, but nothing is added
		// or saved.
		if (result.lap != null) {
			race.getLaps().add(result.lap);
			LocalDataAccess.update(race);
		}
		soundLapEvent(result.event);
		broadcast(RecordingEvent.createNewLap(result.lap, result.event));
	}

	private void soundLapEvent(LapEventType event) {
		SoundAlarmMode mode = PreferenceStorage.getSoundAlarmMode(this);
		boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
		// ALWAYS beeps every time; SCREEN_OFF_ONLY beeps only while the screen is off.
		if (mode == SoundAlarmMode.ALWAYS || (mode == SoundAlarmMode.SCREEN_OFF_ONLY && !screenOn)) {
			if (toneGenerator == null) {
				// Created on first use and released in onDestroy.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			// NEWLAP plays BEEP; every other event type plays BEEP2.
			toneGenerator.startTone(event == LapEventType.NEWLAP ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2, LAP_TONE_MS);
		}
	}

	private void broadcast(RecordingEvent event) {
		Intent intent = new Intent(RECORDING_EVENT_ACTION);
		intent.putExtras(event.toBundle());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
