/*
 * Runs the recording screen of a lap-timing session and acts as the UI front end of the
 * RaceRecordingService singleton. onResume starts the service and registers for its local
 * broadcasts. The started event attaches a GPS watcher and tries to reconnect a remembered
 * Bluetooth GPS. The start button then starts recording and a background Timer that refreshes the
 * timer every 800 ms, while each GPS fix feeds the predictive, last-lap or average-speed display
 * against the fastest lap. Stopping snapshots the race and opens a save dialog with an optional
 * countdown autosave, which leads to the upload or track-saving screen. onPause detaches
 * everything and stops the service unless it is still recording.
 */
package com.dalnevan.trackattack.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.android.billing.util.GoProUtils;
import com.dalnevan.trackattack.AppUpgradeLevel;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.fragment.VideoRecordingFragment;
import com.dalnevan.trackattack.gps.GpsWrapper;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;
import com.dalnevan.trackattack.recording.MathUtils;
import com.dalnevan.trackattack.recording.OriginCrossedEvaluationCriteria;
import com.dalnevan.trackattack.recording.RaceRecordingService;
import com.dalnevan.trackattack.recording.RaceRecordingWatcher;
import com.dalnevan.trackattack.recording.RaceRecordingWatcherType;
import com.dalnevan.trackattack.recording.RecordingEvent;
import com.dalnevan.trackattack.recording.RecordingReadinessStatus;
import com.dalnevan.trackattack.recording.algorithms.LapEventType;
import com.dalnevan.trackattack.services.UploaderAT;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.views.RaceRecordingViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class RaceActivity extends FlurrySherlockFragmentActivity
{
	/**
	 * Video size cap chosen by build type; the production build gets the larger of the two limits.
	 */
	private static final long MAX_VIDEO_FILE_SIZE_BYTES = BuildConfig.APP_BUILD_TYPE.isProduction() ? 3758096384L : 52428800L;
	private static final String TAG = "TA.race.recording";
	/**
	 * Milliseconds after a FINISH event in a non-lap-based session before checkAutofinish presses
	 * the stop button; 10000 ms is ten seconds.
	 */
	private static final int P2P_AUTOFINISH_INTERVAL = 10000;
	/**
	 * Request code for the Bluetooth enable request started from the GPS source dialog.
	 */
	private static final int REQUEST_ENABLE_BT = 1123;
	/**
	 * For this many milliseconds after a lap event, generateSimpleTimerText shows the event
	 * message or the lap time instead of a running clock.
	 */
	private static final int FREEZE_LAP_TIME_TIMEOUT = 5000;
	/**
	 * Average speeds in metres per second, written only by updateAvgSpeeds; static, so the values
	 * outlive a single activity instance.
	 */
	private static double avgSpeedLap = 0;
	private static double avgSpeedSession = 0;
	/**
	 * Race, location store and GPS fix value captured in onStartStopClick just before the service
	 * stops recording; the save dialog works with these references.
	 */
	private RM_Race stoppedRace;
	private AbstractLocationStore stoppedRaceStore;
	/**
	 * Countdown start for the autosave; scheduleSaveBackCount decrements before showing it, so the
	 * button shows 5 first and the save fires about five seconds later.
	 */
	private int saveInSecs = 6;
	private long stoppedGpsDelta;
	/**
	 * Set by setGps to the chosen device address, or to an empty string for internal GPS;
	 * gpsChanged records it once on the first fix and then resets it to null.
	 */
	private String lastSelectedGpsDeviceAddr = null;
	/**
	 * Wall-clock time of the last lap event; -1 means no event yet, which makes the timer fall
	 * back to the race's current duration.
	 */
	private long lastEventTime = -1;
	private LapEventType lastEventType;
	private RM_RaceLap lastCompletedLap;
	/**
	 * True while the blink animation runs, so the timer text stays on the lap result instead of
	 * being overwritten.
	 */
	private boolean isTimerFrozen = false;
	/**
	 * Assigned only on the first non-null fix, so gpsChanged measures each fix against that first
	 * timestamp.
	 */
	private GeoCoordinate lastAnalysedCoordinate;
	private RM_RaceLap fastestLap;
	private Animation timerBlinkAnimation;
	private Handler handler;
	private Timer updater;
	/**
	 * Last computed timer text and background colour; updateTimerState writes it on GPS fixes,
	 * generateTimerText returns it on timer ticks.
	 */
	private RaceRecordingViewHolder.TimerState recentTimerState;
	private RaceRecordingViewHolder raceRecordingViewHolder;
	/**
	 * Index in the fastest lap's coordinates where the last predictive scan stopped; the next scan
	 * resumes three points before it, and lapCompleted resets it to 0.
	 */
	private int  _prevFastGPSCount = 0;
	/**
	 * Debug text built by CalcualteFastLapToCurPos2 and shown through generateDebugMessage.
	 */
	private String additionalDBG = "";
	/**
	 * Delta returned by the last successful predictive match, reused whenever a new one can't be
	 * computed.
	 */
	private long lastReportedTimerDelta = 0;
	/**
	 * True when setupRecordingServiceTracking connected a remembered Bluetooth GPS; it makes any
	 * connect failure fall back to internal GPS. The GPS dialog clears it.
	 */
	private boolean isBluetoothGpsAutoconnect = false;
	/**
	 * Registered in onResume and unregistered in onPause, so service events are handled only while
	 * the screen is in the foreground.
	 */
	private final BroadcastReceiver recordingEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecordingEvent wrapper = RecordingEvent.fromBundle(intent.getExtras());
			switch (wrapper.type)
			{
				case RECORDING_SERVICE_STARTED:
					// Attach the no-video watcher so the service forwards fixes to gpsChanged,
					// then try to reconnect a known Bluetooth GPS.
					if (RaceRecordingService.getRunningInstance() != null)
					{
						RaceRecordingService.getRunningInstance().setRaceRecordingWatcher(noVideoWatcher);
					}
					setupRecordingServiceTracking();
					break;
				case GPS_DEVICE_STATE_CHANGED:
					GpsWrapperState gpsStat = wrapper.getGpsWrapperState();
					if (gpsStat == GpsWrapperState.CONNECTED && RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getType() == GpsWrapperType.BT)
					{
						Toast.makeText(RaceActivity.this, "Bluetooth device connected!", Toast.LENGTH_SHORT).show();
					}

					// For an automatic connection any connect failure falls back to internal GPS;
					// for a device the user picked, only the failure after retries are exhausted
					// does.
					if (isBluetoothGpsAutoconnect)
					{
						if (gpsStat == GpsWrapperState.ERR_CONNECT_FAILED
								||
								gpsStat == GpsWrapperState.ERR_CONNECT_FAILED_EXCEED_RETRIES)
						{
							Timber.e("Bluetooth GPS connection failed");

							Toast.makeText(RaceActivity.this, "Bluetooth GPS connection failed. Fallback to internal GPS.", Toast.LENGTH_SHORT).show();
							// setGps(null) switches to internal GPS, but only while no recording
							// is running.
							setGps(null);
						}
					}
					else if (gpsStat == GpsWrapperState.ERR_CONNECT_FAILED_EXCEED_RETRIES)
					{
						Timber.e("Bluetooth GPS  connection failed");

						Toast.makeText(RaceActivity.this, "Bluetooth GPS connection failed. Fallback to internal GPS.", Toast.LENGTH_SHORT).show();
						setGps(null);
					}
					break;
				case NEW_LAP:
					RM_Race race = RaceRecordingService.getRunningInstance().getRace();
					RM_RaceLap lap = null;
					// An event without a lap ID passes a null lap, so lapCompleted records the
					// event type and time but no completed lap.
					if (!TextUtils.isEmpty(wrapper.getLapID()))
					{
						lap = race.getLastLap();
					}
					lapCompleted(lap, race, wrapper.getLapEventType());
					break;
				case NEW_GPS:
					//Do nothing here
					break;
				case RECORDING_STARTED:
					// A recording started outside the button: onStartStopClick(true) only builds
					// the recording screen, then the toggle is set to match.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onStartStopClick(true);
							raceRecordingViewHolder.btnStart.setChecked(true);
						}
					});
					break;
				default:
					// Any new event type must get a case here, or the receiver throws.
					throw new AssertionError("Unrecognised event: " + wrapper.toBundle().toString());
			}
		}

		// Stores the event for the timer logic and updates the fastest lap, then posts the blink
		// and, for lap-based tracks, the lap list to the UI thread.
		private void lapCompleted(RM_RaceLap lap, RM_Race race, LapEventType event)
		{
			lastCompletedLap = lap;
			lastEventTime = System.currentTimeMillis();
			lastEventType = event;
			// The fastest lap is replaced when none is set or the new lap is shorter; for example,
			// a 61500 ms lap replaces a 62000 ms fastest lap. A null lap never replaces an
			// existing one.
			if (fastestLap == null || (lastCompletedLap != null && fastestLap.getDuration().intValue() > lastCompletedLap.getDuration().intValue()))
			{
				fastestLap = lastCompletedLap;
			}
			// The next predictive scan starts from the beginning of the reference lap, because the
			// car is at the start of a new lap.
			_prevFastGPSCount=0;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Shows the event text at once; the blink animation's listener then freezes
					// the timer text for the length of the animation.
					recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
					raceRecordingViewHolder.tvTimer.setText(recentTimerState.text);
					raceRecordingViewHolder.showVideoFader(getResources().getColor(recentTimerState.background));
					raceRecordingViewHolder.tvTimer.startAnimation(loadTimerBlinkAnimation());
				}
			});

			if (TrackAttackApp.getInstance().getSelectedTrackType().isLapBased() )
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The lap shown is the lap in progress, so it is one more than the
						// completed laps: after 3 laps it shows 4.
						raceRecordingViewHolder.setLap(String.valueOf(race.getLaps().size() + 1));
						raceRecordingViewHolder.setLastLap(lap);
						raceRecordingViewHolder.setBestLap(race.getFastestLap());
						raceRecordingViewHolder.showLaps(RaceRecordingService.getRunningInstance().getRace(), RaceRecordingService.isRuning(), lastEventType);
					}
				});
			}
		}
	};
	/**
	 * Both watchers forward fixes to gpsChanged and differ only in the type they report.
	 * onStartStopClick picks FULL when video is captured.
	 */
	private RaceRecordingWatcher noVideoWatcher = new RaceRecordingWatcher()
	{
		@Override
		public void gpsChanged(Location location, double currentGpsFrequency)
		{
			RaceActivity.this.gpsChanged(location, currentGpsFrequency);
		}

		@Override
		public RaceRecordingWatcherType getRaceRecordingWatcherType()
		{
			return RaceRecordingWatcherType.NO_VIDEO;
		}

	};
	private RaceRecordingWatcher fullWatcher = new RaceRecordingWatcher()
	{
		@Override
		public void gpsChanged(Location location, double currentGpsFrequency)
		{
			RaceActivity.this.gpsChanged(location, currentGpsFrequency);
		}

		@Override
		public RaceRecordingWatcherType getRaceRecordingWatcherType()
		{
			return RaceRecordingWatcherType.FULL;
		}

	};
	/**
	 * Registered in onCreate and unregistered in onDestroy. If no folder can be made for the next
	 * race's UUID, the screen closes and the service is stopped unless it is recording.
	 */
	private BroadcastReceiver serviceStartedEvent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (FileDataAccess.getRaceFolder(RaceRecordingService.getRunningInstance().getNextRaceUuid().toString()) == null)
			{
				Toast.makeText(RaceActivity.this, "Failed to create race folder. Please check your SD card", Toast.LENGTH_SHORT).show();
				RaceRecordingService.stopIfNotRecording();
				finish();
			}
		}
	};

	private VideoRecordingFragment getVideoRecordingFragment()
	{
		// Null until setCameraType has added the fragment to R.id.recording_fragment.
		return (VideoRecordingFragment)getSupportFragmentManager().findFragmentById(R.id.recording_fragment);
	}

	public RaceRecordingViewHolder getRaceRecordingViewHolder()
	{
		return raceRecordingViewHolder;
	}

	/**
	 * Locks the screen to its current rotation so turning the device does not rotate it
	 * mid-session; for example, ROTATION_90 maps to landscape, and an unknown value falls back to
	 * portrait.
	 */
	private void freezeCurrentOrientation() {
		int orientation;
		int ro = getWindowManager().getDefaultDisplay().getRotation();
		switch(ro)
		{
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;

			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;

			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;

			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;

			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		setRequestedOrientation(orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Bound to the main thread; the receivers, watchers and save countdown post their UI work
		// to it.
		handler = new Handler();
		super.onCreate(savedInstanceState);


		// If no valid start point - tell user that he can't do races!
		RM_RaceTrack track = TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
		// A track without a start point gets a non-cancelable dialog whose OK closes this screen,
		// except in auto-create mode, where the start point is found while driving.
		if (track != null && !TrackAttackApp.getInstance().getRecordingMode().isAutoCreate()) {
			if (!track.isStartPointSet()) {
				// Alert dialog
				AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Start point for the track is missing")
						.setMessage("Unfortunately it is impossible to race this track, because it's start point is not set properly. Please try to re-create the track or consider racing in FUNRUN mode. If the issue persists please contact the support")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								RaceActivity.this.finish();
							}
						}).setCancelable(false).create();
				alert.show();
			}
		}

		// Unlike recordingEventReceiver, this receiver stays registered for the whole life of the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceStartedEvent, new IntentFilter("com.dalnevan.trackattack.SERVICE_STARTED_EVENT"));
		raceRecordingViewHolder = RaceRecordingViewHolder.create(this);
		raceRecordingViewHolder.btnStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click passes false, so readiness checks apply before a start.
				onStartStopClick(false);
			}
		});
		raceRecordingViewHolder.setToggleCamOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dialog setup = createSwitchCameraDialog();
				if (setup != null)
				{
					setup.show();
				}
			}
		});
		raceRecordingViewHolder.setSwitchGpsSourceOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dialog setup = createSwitchGpsDialog();
				if (setup != null)
				{
					setup.show();
				}
			}
		});

		freezeCurrentOrientation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A failed unregister is ignored.
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStartedEvent);
		}catch(Exception ex){
		}
	}

	@Override
	public void onBackPressed()
	{
		// While recording, back is refused, so the session can only end through the start/stop
		// button.
		if (RaceRecordingService.isRuning())
		{
			Toast.makeText(this, R.string.err_recording_is_running, Toast.LENGTH_SHORT).show();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Video is captured only when the upgrade level is not LAP_TIMER, the fragment exists, and its
	 * camera type is not NONE.
	 */
	private boolean captureVideo()
	{
		return TrackAttackApp.getInstance().getAppBuildType() != AppUpgradeLevel.LAP_TIMER
		&& getVideoRecordingFragment() != null
		&& getVideoRecordingFragment().getCameraType() != VideoRecordingFragment.CameraType.NONE;
	}

	@Override
	protected void onResume()
	{
		// Stays null; showLaps gets it when there is no service instance.
		RM_Race race = null;
		super.onResume();

		// The camera fragment is rebuilt on each resume: GOPRO with forced connect when GoProUtils
		// reports that network, otherwise the back camera.
		if (GoProUtils.isConnectedToGoProWiFiNetwork(this))
		{
			setCameraType(VideoRecordingFragment.CameraType.GOPRO, true);
		}
		else
		{
			setCameraType(VideoRecordingFragment.CameraType.BACK);
		}

		IntentFilter filter = new IntentFilter("com.dalnevan.trackattack.RECORDING_SERVICE_EVENT");
		LocalBroadcastManager.getInstance(this).registerReceiver(recordingEventReceiver, filter);

        if (PreferenceStorage.isAutoStartSet(this))
        {
			raceRecordingViewHolder.setAutostartText(getString(R.string.lbl_autostart) + " " + PreferenceStorage.getAutoStartTriggerValueText(this), RaceRecordingService.isRuning());
        }
        else
        {
			raceRecordingViewHolder.setAutostartText(null, RaceRecordingService.isRuning());
        }
        // When the service is already recording, the screen is rebuilt with isRestart true so
        // video recording is not started a second time.
        if (RaceRecordingService.isRuning())
		{
			raceRecordingViewHolder.btnStart.setChecked(true);
		}
		raceRecordingViewHolder.setTrack(TrackAttackApp.getInstance().getSelectedRm_RaceTrack());
		if (RaceRecordingService.isRuning())
		{
			initRecordingScreen(true);
			setupRecordingServiceTracking();
		}
		else
		{
			// The service's start is reported back as RECORDING_SERVICE_STARTED, which runs
			// setupRecordingServiceTracking.
			RaceRecordingService.startIfNeeded(getApplicationContext());
		}
		if (RaceRecordingService.getRunningInstance() != null)
		{
			RaceRecordingService.getRunningInstance().setRaceRecordingWatcher(noVideoWatcher);
		}
		raceRecordingViewHolder.showLaps(RaceRecordingService.getRunningInstance() != null ? RaceRecordingService.getRunningInstance().getRace() : race, RaceRecordingService.isRuning(), lastEventType);
		Timber.i("======================================\nRace activity resumed.");
	}

	/**
	 * Only the screen side of tracking is stopped here; a running recording continues, and the
	 * service stays alive only in that case.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (RaceRecordingService.isRuning())
		{
			stopRecordingTracking();
		}
		try
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingEventReceiver);
		}
		catch (Exception ex)
		{
			//Ignore. The reason: broadcast receiver is not registered
		}
		//Stop watcher
		if (RaceRecordingService.getRunningInstance() != null)
		{
			// Detaching the watcher stops the service from calling gpsChanged on a paused screen.
			RaceRecordingService.getRunningInstance().setRaceRecordingWatcher(null);
		}
		RaceRecordingService.stopIfNotRecording();

		Timber.i("App paused");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GAUtils.sendView("RecordScreen");
	}

	/**
	 * Joins the service's debug text, the plain timer text and the predictive scan's debug text,
	 * each block separated by a line of equals signs.
	 */
	private String generateDebugMessage()
	{
		StringBuilder bld = new StringBuilder();
		if (RaceRecordingService.getRunningInstance() != null) {
			bld.append(RaceRecordingService.getRunningInstance().getDebugMessage());
		}
		bld.append("=========\n");
		bld.append(generateSimpleTimerText());
		bld.append("\n=========\n").append(additionalDBG);
		return bld.toString();
	}

	/**
	 * Loaded once and reused; its listener sets isTimerFrozen for as long as the blink runs.
	 */
	public Animation loadTimerBlinkAnimation()
	{
		if (timerBlinkAnimation == null)
		{
			timerBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.timer_text_blink);
			timerBlinkAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					isTimerFrozen = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					isTimerFrozen = false;
				}
			});
		}
		return timerBlinkAnimation;
	}

	/**
	 * Called on each 800 ms timer tick. It applies only to point-to-point sessions: once FINISH is
	 * more than 10 s old, a click on the button is posted, which stops the recording through
	 * onStartStopClick. For example, a finish at t with a tick at t+10.4 s triggers it.
	 */
	private void checkAutofinish()
	{
		if (RaceRecordingService.isRuning() && lastEventTime != -1 && !RaceRecordingService.getRunningInstance().isLapBased()
				&& lastEventType == LapEventType.FINISH
				&& System.currentTimeMillis() - lastEventTime > P2P_AUTOFINISH_INTERVAL)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					raceRecordingViewHolder.btnStart.performClick();
				}
			});
		}

	}

	/**
	 * Hides the controls, starts video only on a fresh start, and starts the 800 ms timer. For
	 * lap-based sessions it also rebuilds the lap state from the service.
	 */
	private void initRecordingScreen(boolean isRestart)
	{
		raceRecordingViewHolder.setAutostartText(null, RaceRecordingService.isRuning());
		raceRecordingViewHolder.hideControlls();
		raceRecordingViewHolder.hideAdditionalInfo();
		raceRecordingViewHolder.showVideoFader();
		if (!isRestart && getVideoRecordingFragment() != null)
		{
			getVideoRecordingFragment().startRecording(RaceRecordingService.getRunningInstance().getRace());
		}
		// Created on the calling main thread, so the tick's posts run on the UI thread.
		final Handler handler = new Handler();
		// Cancelled and cleared in stopRecordingTracking; each tick computes the text off the UI
		// thread and applies it on it.
		updater = new Timer("updater");

		updater.schedule(new TimerTask()
		{

			@Override
			@SuppressLint("DefaultLocale")
			public void run()
			{
				checkAutofinish();
				final RaceRecordingViewHolder.TimerState text = generateTimerText();

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						raceRecordingViewHolder.tvTimer.setText(text.text);
						raceRecordingViewHolder.showVideoFader(getResources().getColor(text.background));
						raceRecordingViewHolder.setDebugMessage(generateDebugMessage(), false);
					}
				});
			}

		}, 0, 800);
		if (RaceRecordingService.getRunningInstance().isLapBased())
		{
			RM_Race race = RaceRecordingService.getRunningInstance().getRace();
			raceRecordingViewHolder.setLap(String.valueOf(race.getLaps().size() + 1));
			raceRecordingViewHolder.setLastLap(race.getLastLap());
			// After a restart, the event type and time are rebuilt from the current lap's start
			// point: START when no lap is complete, NEWLAP otherwise.
			if (RaceRecordingService.getRunningInstance().getCurrentLapStartPoint() != null)
			{

				lastEventType = race.getLastLap() == null ? LapEventType.START : LapEventType.NEWLAP;
				if(!RaceRecordingService.getRunningInstance().isLapBased() && race.hasLaps())
				{
					lastEventType = LapEventType.FINISH;
				}
				// The clock counts from the current lap's start point timestamp, not from when
				// this screen came back.
				lastEventTime = RaceRecordingService.getRunningInstance().getCurrentLapStartPoint().getTimestamp();
				lastCompletedLap = race.getLastLap();
			}
			raceRecordingViewHolder.setBestLap(race.getFastestLap());
			raceRecordingViewHolder.showLaps(RaceRecordingService.getRunningInstance().getRace(), RaceRecordingService.isRuning(), lastEventType);

		}
		Timber.i("Session started");
	}

	/**
	 * Cancels the timer and restores the idle screen; it does not stop the recording itself.
	 */
	private void stopRecordingTracking()
	{
		raceRecordingViewHolder.showControlls();
		raceRecordingViewHolder.showAdditionalInfo();

		raceRecordingViewHolder.hideVideoFader();
		if (updater != null)
		{
			updater.cancel();
			updater = null;
		}

		Timber.i("Session ended");

        if (PreferenceStorage.isAutoStartSet(this))
        {
			raceRecordingViewHolder.setAutostartText(getString(R.string.lbl_autostart) + " " + PreferenceStorage.getAutoStartTriggerValueText(this), false);
        }
        else
        {
			raceRecordingViewHolder.setAutostartText(null, false);
        }
	}

	/**
	 * A running service with an external start only builds the screen. A running service with a
	 * click stops and saves. No running service with a click checks readiness and starts. No
	 * running service with an external start does nothing.
	 */
	private void onStartStopClick(boolean isExternalStart)
	{
		try
		{
			Timber.i("START/STOP click. Switch to state: " + !RaceRecordingService.isRuning());
			if (RaceRecordingService.isRuning() && isExternalStart)
			{
				initRecordingScreen(false);
				return;
			}
			if (RaceRecordingService.isRuning())
			{
				if (getVideoRecordingFragment() != null)
				{
					getVideoRecordingFragment().stopRecording();
				}
				stopRecordingTracking();
				// Captured before stopRecording and the service stop, so the save dialog keeps its
				// own references to the data.
				stoppedRace = RaceRecordingService.getRunningInstance().getRace();
				stoppedRaceStore = RaceRecordingService.getRunningInstance().getLocationStore();
				stoppedGpsDelta = RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getGpsTimeFix();
				RaceRecordingService.getRunningInstance().stopRecording();
				RaceRecordingService.stopIfNotRecording();
				showSaveSessionDialog(stoppedRace, stoppedRaceStore);
				raceRecordingViewHolder.showLaps(RaceRecordingService.getRunningInstance().getRace(), false, lastEventType);
			}
			else
			{
				// If started internally then ignore readiness checks
				if (!isExternalStart)
				{
					// Stays UNKNOWN_ERROR when no service instance exists, so the start is
					// refused.
					RecordingReadinessStatus status = RecordingReadinessStatus.UNKNOWN_ERROR;
					if (RaceRecordingService.getRunningInstance() != null)
					{
						status = RaceRecordingService.getRunningInstance().canStartRecording(captureVideo());
					}
					if (status != RecordingReadinessStatus.READY)
					{
						Toast.makeText(getApplicationContext(), status.titleRes, Toast.LENGTH_SHORT).show();
						// The toggle already flipped on the click, so it is unchecked again when
						// the start is refused.
						raceRecordingViewHolder.btnStart.setChecked(false);
						return;
					}
					if (RaceRecordingService.getRunningInstance() != null)
					{
						// The watcher type is decided at start: FULL when video will be captured.
						RaceRecordingService.getRunningInstance().setRaceRecordingWatcher( captureVideo() ? fullWatcher : noVideoWatcher);
					}
					RaceRecordingService.getRunningInstance().startRecording();
					initRecordingScreen(false);
				}
			}
		}
		catch (Exception ex)
		{
			Timber.e(ex, "START/STOP button crash: ");
		}
	}

	/**
	 * Ignored while recording. Null selects internal GPS, and the service is reconfigured only if
	 * it is not already internal. A device selects Bluetooth and reconfigures only when the
	 * current source is not Bluetooth or has a different name.
	 */
	private void setGps(final BluetoothDevice device)
	{
		if (!RaceRecordingService.isRuning())
		{
			// An empty string marks internal GPS, so gpsChanged still records a usage for it.
			lastSelectedGpsDeviceAddr = device == null ? "" : device.getAddress();
			if (device == null)
			{
				//Switch to internal GPS
				if (RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getType() != GpsWrapperType.INTERNAL)
				{
					RaceRecordingService.getRunningInstance().setupGpsType(GpsWrapperType.INTERNAL, null);
				}
			}
			else
			{
				//Bt device
				if (RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getType() == GpsWrapperType.BT)
				{
					//Just a switch of device
					if (!device.getName().equals(RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getName()))
					{
						RaceRecordingService.getRunningInstance().setupGpsType(GpsWrapperType.BT, device);
					}
				}
				else
				{
					//Internal gps switch to BT Gps
					RaceRecordingService.getRunningInstance().setupGpsType(GpsWrapperType.BT, device);
				}
			}
			// Resets the GPS readout under the name of the source now in use.
			raceRecordingViewHolder.clearGpsData(RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getName());
		}
	}

	/**
	 * With Bluetooth on, connects the first bonded device whose address is in the stored set of
	 * previously used GPS devices, and stops at that match.
	 */
	private void setupRecordingServiceTracking()
	{
		raceRecordingViewHolder.setLapBased(RaceRecordingService.getRunningInstance().isLapBased());
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
		{
			Set<String> usedGpsMacAddresses = PreferenceStorage.getKnownGpsDeviceAddreses(this);
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice bluetoothDevice : pairedDevices)
			{
				if (usedGpsMacAddresses.contains(bluetoothDevice.getAddress()))
				{
					//Device already used. Connect
					isBluetoothGpsAutoconnect = true;
					setGps(bluetoothDevice);
					return;
				}
			}

		}

	}

	/**
	 * Records the device chosen last once a real fix arrives, refreshes the timer state on later
	 * fixes, and posts the GPS readout; the name shows "-" when no service or wrapper exists.
	 */
	public void gpsChanged(Location location, double currentGpsFrequency)
	{
		if (lastSelectedGpsDeviceAddr != null && location != null)
		{
			//User have selected some device and we get some GPS info. Record usage!
			PreferenceStorage.onGpsUsed(this, lastSelectedGpsDeviceAddr);
			lastSelectedGpsDeviceAddr = null;
		}
		if (lastAnalysedCoordinate == null && location != null)
		{
			lastAnalysedCoordinate = new GeoCoordinate(location);
		}

		// Triggers when the fix is more than 999 ms newer than lastAnalysedCoordinate; since that
		// is the first fix, every fix after the first second qualifies.
		if (lastAnalysedCoordinate != null && location!=null &&  (location.getTime() - lastAnalysedCoordinate.getTimestamp()) > 999)
		{//Each second update!
			updateTimerState();
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final RaceRecordingService rrs = RaceRecordingService.getRunningInstance();
				GpsWrapper wrap = null;
				if(rrs !=null) wrap = rrs.getCurrentGpsWrapper();
				raceRecordingViewHolder.setGpsData(wrap==null ? "-" : wrap .getName(), location, currentGpsFrequency);
			}
		});
	}

	/**
	 * Plain timer text. It is empty when not recording, and the current text while frozen. With no
	 * event yet it shows the race's current duration. Within 5 s of an event it shows the event
	 * message or the lap time; after that it shows the time since the event, or the finished lap's
	 * duration. For example, NEWLAP 7 s ago shows 7000 ms formatted.
	 */
	private String generateSimpleTimerText()
	{
		String text;
		if (!RaceRecordingService.isRuning())
		{
			text ="";
		}
		else if (isTimerFrozen)
		{
			text = raceRecordingViewHolder.tvTimer.getText().toString();
		}
		else
		{
			if (lastEventTime != -1)
			{
				if (System.currentTimeMillis() - lastEventTime < FREEZE_LAP_TIME_TIMEOUT)
				{
					switch (lastEventType)
					{
						case START:
							if(RaceRecordingService.getRunningInstance().isLapBased())
							{
								text = getString(R.string.msg_first_lap_started);
							}
							else
							{
								text = getString(R.string.msg_started);
							}
							break;
						case FINISH:
							text = getString(R.string.msg_finish);
							if(lastCompletedLap!=null)
							{
								text += "\n[" + TimerUtils.formatTimerTime(lastCompletedLap.getDuration())+"]";
							}
							break;
						default:
							// A NEWLAP event with a completed lap shows that lap's calculated
							// duration during the hold.
							text = lastCompletedLap == null ? getString(R.string.msg_first_lap_started) : TimerUtils.formatTimerTime(lastCompletedLap.calculateDuration());
							break;
					}
				}
				else
				{
					switch (lastEventType)
					{
						case START:
							text = TimerUtils.formatTimerTime(System.currentTimeMillis() - lastEventTime);
							break;
						case FINISH:
							if(lastCompletedLap!=null)
							{
								text = TimerUtils.formatTimerTime(lastCompletedLap.getDuration());
							}
							else
							{
								text = TimerUtils.formatTimerTime(System.currentTimeMillis() - lastEventTime);
							}
							break;
						default:
							text =  TimerUtils.formatTimerTime(System.currentTimeMillis() - lastEventTime);
							break;
					}
				}
			}
			else
			{
				text = TimerUtils.formatTimerTime(RaceRecordingService.getRunningInstance().getRace().calculateCurrentDuration());
			}
		}
		return text;
	}

/**
 * Updates recentTimerState for the chosen display mode on GPS fixes. Modes without a case leave it
 * untouched; generateTimerText covers them.
 */
private void updateTimerState() {

	if (recentTimerState == null)
	{
		recentTimerState = new RaceRecordingViewHolder.TimerState();
	}

	switch (PreferenceStorage.getRaceDisplayMode(this))
	{
		case PREDICTIVE_TIMING:
			if (fastestLap != null && !isTimerFrozen)
			{
				// Positive means the car is behind the fastest lap at this point and shows red,
				// negative means ahead and shows green, and 0 (also returned when no match) shows
				// black.
				long deltaFastest = CalcualteFastLapToCurPos2();
				if(deltaFastest == 0){
					recentTimerState.background = R.color.race_recording_bg_black;
				}
				else{
					recentTimerState.background = deltaFastest > 0 ? R.color.race_recording_bg_red : R.color.race_recording_bg_green;
				}
				recentTimerState.text = (TimerUtils.milisecondsToTextTime(deltaFastest, true));
			}
			break;

		case LAST_LAP:
			if(lastCompletedLap==null)
			{
				recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
			}
			else
			{
				// Last lap time plus its gap to the fastest lap; for example, 63200 ms against
				// 62000 ms appends "+" and the formatted 1200 ms.
				StringBuilder txt = new StringBuilder(TimerUtils.formatTimerTime(lastCompletedLap.calculateDuration()));
				if (fastestLap != null) {
					long delta = lastCompletedLap.getDuration().intValue() - fastestLap.getDuration().intValue();
					txt.append("\n+").append(TimerUtils.milisecondsToTextTime(delta, true));
				}
				recentTimerState.text = (txt.toString());
			}
			break;
		case AVERAGE_SPEED:
			if(lastEventTime == -1L){
				recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
			}
			else{
				updateAvgSpeeds();
				recentTimerState.text =
						"L: " + NationalUtils.toNationalSpeedStringFromMps(avgSpeedLap, this, true)
								+ "\n"
								+ "S: " + NationalUtils.toNationalSpeedStringFromMps(avgSpeedSession, this, true);
			}
			break;

	}
}

	/**
	 * Called on each timer tick. While frozen it returns a fresh plain text state. In each mode
	 * that has no data yet (no fastest lap, no completed lap, or no event) it falls back to plain
	 * text; otherwise it returns the state last set by updateTimerState.
	 */
	private RaceRecordingViewHolder.TimerState generateTimerText()
	{
		if(recentTimerState==null){
			recentTimerState = RaceRecordingViewHolder.TimerState.fromString (generateSimpleTimerText());
		}
		if (isTimerFrozen)
		{
			return RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
		}

			switch (PreferenceStorage.getRaceDisplayMode(this))
			{
				case PREDICTIVE_TIMING:
					if (fastestLap != null) {
					}
					else {
						recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
					}
					break;

				case LAST_LAP:
					if(lastCompletedLap==null){
						recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
					}
					break;


				case AVERAGE_SPEED:
					if(lastEventTime == -1L){
						recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
					}
					break;

				default:
					recentTimerState = RaceRecordingViewHolder.TimerState.fromString(generateSimpleTimerText());
					break;
			}

		return recentTimerState;
	}

	/**
	 * Lap and session averages come from the location store's stats between two timestamps, ending
	 * 1 ms past the newest stored point. START sets both to the session value. NEWLAP measures the
	 * lap from the previous lap's finish. Other event types leave both values unchanged.
	 */
	private void updateAvgSpeeds()
	{
		if (lastEventTime != -1 && lastEventType != null && lastAnalysedCoordinate != null)
		{
			GeoCoordinate last = RaceRecordingService.getRunningInstance().getLocationStore().last();

			switch (lastEventType)
			{
				case START:
					avgSpeedSession = RaceRecordingService.getRunningInstance().getLocationStore().getStats(RaceRecordingService.getRunningInstance().getRace().getStartedOn().getTime(), last.getTimestamp() + 1).getAvgSpeed();
					avgSpeedLap = avgSpeedSession;
					break;

				case NEWLAP:
					if (lastCompletedLap != null)
					{
						avgSpeedLap = RaceRecordingService.getRunningInstance().getLocationStore().getStats(lastCompletedLap.getFinish().getTime(), last.getTimestamp() + 1).getAvgSpeed();
					}
					avgSpeedSession = RaceRecordingService.getRunningInstance().getLocationStore().getStats(RaceRecordingService.getRunningInstance().getRace().getStartedOn().getTime(), last.getTimestamp() + 1).getAvgSpeed();
					break;
			}
		}
	}


/**
 * Returns how far the current lap is from the fastest lap, in milliseconds, at the car's current
 * spot. It finds the reference samples just before and after the car along the current lap's
 * latitude or longitude trend, then interpolates the reference time there. For example, before at
 * 30000 ms and after at 31000 ms into the fastest lap, 20 m and 30 m from the car, give 30400 ms.
 * If 31000 ms of the current lap have passed, the result is +600.
 */
private long CalcualteFastLapToCurPos2()
	{
        additionalDBG = "";

        AbstractLocationStore allLocations = RaceRecordingService.getRunningInstance().getLocationStore();

        GeoCoordinate lastLocation = RaceRecordingService.getRunningInstance().getLastKnownCoordinate();
        // Without a fastest lap, a store or a fix, the delta is reset to 0.
        if (fastestLap == null || allLocations == null || lastLocation == null)
        {
			lastReportedTimerDelta = 0;
            return 0L;
        }

        List<GeoCoordinate> reference = allLocations.getCoordinates(fastestLap);

        RM_RaceLap lastLap = RaceRecordingService.getRunningInstance().getLastLap();
        if (lastLap == null)
        {
			lastReportedTimerDelta = 0;
            additionalDBG = additionalDBG + "\n LAST LAP EMPTY!!!!!!";

            return 0L;
        }

        List<GeoCoordinate> currentLap = allLocations.getCoordinatesAfter(lastLap);

        // Fewer than 4 points in either lap gives no usable trend, so the previous delta is kept.
        if (reference.size() < 4 || currentLap.size() < 4)
        {
            return lastReportedTimerDelta;
        }
		// A remembered index past the end of this reference lap restarts the scan at its first
		// point.
		if (reference.size() <= _prevFastGPSCount)
        {
			_prevFastGPSCount = 0;
        }

		additionalDBG = additionalDBG + "RefCNT="+reference.size() + " currCNT="+currentLap.size()+"\n";
		// The trend is taken over the whole current lap, ending at its newest point.
		MathUtils.CurrentGpsTrend trend = MathUtils.GetLatOrLongTrend2(currentLap.size() - 1, currentLap);
		additionalDBG = additionalDBG +  trend.originCrossedEvaluationCriteria + " lat=" + trend.LatitudeDirection_StartGPSPosition+" lon="+trend.LongitudeDirection_StartGPSPosition;
		// Without a trend nothing can match, and the scan would leave the index at the reference's
		// last close point (its end, near the line), so the lap would never be found again.
		if (trend.originCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.NONE)
		{
			return lastReportedTimerDelta;
		}

		double prevdistBetweenReadings = Double.MAX_VALUE;
		// The first distance is measured to the remembered point, even though the scan starts up
		// to three points earlier.
		double distBetweenReadings = lastLocation.distanceTo(reference.get(_prevFastGPSCount));

		int iGPSBeforeOrigin = -1;
		int iGPSAfterOrigin = -1;

		// Steps back three points so a match slightly behind the last one is still found; for
		// example, 2 becomes -1, which is clamped to 0.
		int fastGPSCount = _prevFastGPSCount - 3;
		if (fastGPSCount < 0)
		{
			fastGPSCount = 0;
		}
		additionalDBG = additionalDBG +  "\nfastposGPSCount=" + fastGPSCount;

		//from the reference start at _prevFastGPSCount -xx go forward and find point where the origin lat/lon is crossed. IOW it intersects the position of
		//of the car. Remember remember which gps point
		while (fastGPSCount < reference.size())
		{
			// Only reference points within 150 m of the car are tested, until a before point has
			// been marked; after that every later point is tested.
			if (distBetweenReadings < 150 || iGPSBeforeOrigin > 0)
			{
				//the fast lap pos is close enough, so look for the traversal across the lon/lat of the car

				//get the current fast lap pos
				GeoCoordinate fastpos = reference.get(fastGPSCount);
				if (trend.originCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.LATITUDE_ONLY)
				{
					//the trend was an increase in latitude so a dimishing of latitude indicates passing the point in the origin which was also used in the GetLatOrLongTrend method
					if (trend.LatitudeDirection_StartGPSPosition == -1)
					{
						// A reference point on this side of the car's latitude is marked as before
						// the crossing; the last such point seen wins.
						if (fastpos.getLatitude() > lastLocation.getLatitude())
						{
							iGPSBeforeOrigin = fastGPSCount;
						}
						else if (distBetweenReadings > 75 && iGPSBeforeOrigin < 0)
						{
							// the max practical speed is 75 meters/sec or 270KPH. So skip a lot if the distance is very big
						}
						else
						{
							iGPSAfterOrigin = fastGPSCount;
						}
					}
					else if (trend.LatitudeDirection_StartGPSPosition == 1)
					{
						if (fastpos.getLatitude() < lastLocation.getLatitude())
						{
							iGPSBeforeOrigin = fastGPSCount;
						}
						else if (distBetweenReadings > 75 && iGPSBeforeOrigin < 0)
						{
							// the max practical speed is 75 meters/sec or 270KPH. So skip a lot if the distance is very big
						}
						else
						{
							iGPSAfterOrigin = fastGPSCount;
						}
					}
					else if (trend.LatitudeDirection_StartGPSPosition == 0)
					{
						//the GPS point is exactly the same as the origin whereas at least it was previously approaching nor receding
						if (fastpos.getLatitude() == lastLocation.getLatitude())
						{
							// Both indices name the same sample, so the time difference is 0 and
							// the interpolated time is that sample's own timestamp.
							iGPSBeforeOrigin = iGPSAfterOrigin = fastGPSCount;
						}
					}

				}
				else if (trend.originCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.LONGITUDE_ONLY)
				{

					//the trend was an increase in lon so a dimishing of lon indicates passing the point in the origin which was also used in the GetLatOrLongTrend method
					if (trend.LongitudeDirection_StartGPSPosition == -1)
					{
						if (fastpos.getLongitude() > lastLocation.getLongitude())
						{
							iGPSBeforeOrigin = fastGPSCount;
						}
						else if (distBetweenReadings > 75 && iGPSBeforeOrigin < 0)
						{
							// the max practical speed is 75 meters/sec or 270KPH. So skip a lot if the distance is very big
						}
						else
						{
							iGPSAfterOrigin = fastGPSCount;

						}
					}
					else if (trend.LongitudeDirection_StartGPSPosition == 1)
					{
						if (fastpos.getLongitude() < lastLocation.getLongitude())
						{
							iGPSBeforeOrigin = fastGPSCount;
						}
						else if (distBetweenReadings > 75 && iGPSBeforeOrigin < 0)
						{
							// the max practical speed is 75 meters/sec or 270KPH. So skip a lot if the distance is very big
						}
						else
						{
							iGPSAfterOrigin = fastGPSCount;
						}
					}
					else if (trend.LongitudeDirection_StartGPSPosition == 0)
					{
						//the GPS point is exactly the same as the origin whereas at least it was previously approaching nor receding
						if (fastpos.getLongitude() == lastLocation.getLongitude())
						{
							iGPSBeforeOrigin = iGPSAfterOrigin = fastGPSCount;
						}
					}
				}

				//keep track of the previous mindist
				if (distBetweenReadings < prevdistBetweenReadings)
				{
					prevdistBetweenReadings = distBetweenReadings;
				}

				// A match needs an after index above zero; if no before point was marked, the
				// sample just before it is used.
				if (iGPSAfterOrigin > 0)
				{
					if (iGPSBeforeOrigin < 0)
					{
						iGPSBeforeOrigin = iGPSAfterOrigin - 1;
					}
					double distBefore = reference.get(iGPSBeforeOrigin).distanceTo(lastLocation);
					double distAfter = reference.get(iGPSAfterOrigin).distanceTo(lastLocation);

					long timediff = reference.get(iGPSAfterOrigin).getTimestamp() - reference.get(iGPSBeforeOrigin).getTimestamp();
					// Scales the gap between the two samples by the car's share of the distance;
					// for example, 20 m of 50 m times 1000 ms gives 400 ms.
					timediff = (long)((distBefore / (distBefore + distAfter)) * timediff);

					// Time the fastest lap took to reach the car's current position.
					long _fastLapTime = (reference.get(iGPSBeforeOrigin).getTimestamp() + timediff) - fastestLap.getStart().getTime();

					_prevFastGPSCount = fastGPSCount;
					additionalDBG = additionalDBG + "\n FOUND! before="+iGPSBeforeOrigin;
					// Elapsed time in the current lap, counted from the last lap's finish, minus
					// the fastest lap's time at the same position.
					lastReportedTimerDelta = lastLocation.getTimestamp() - lastLap.getFinish().getTime() - _fastLapTime;
					return lastReportedTimerDelta;
				}

				_prevFastGPSCount = fastGPSCount;

			}

			fastGPSCount++;
			// The next distance is computed only while the index stays inside the reference list.
			if (fastGPSCount < reference.size())
			{
				distBetweenReadings = lastLocation.distanceTo(reference.get(fastGPSCount));
			}

		}
		// The scan ended without a crossing, so the previous delta stands.
		additionalDBG = additionalDBG + "\n NOT FOUND! before="+iGPSBeforeOrigin;
		return lastReportedTimerDelta;
	}

	/**
	 * Always creates a new fragment with the given type: it is added on first use and replaces the
	 * existing one afterwards.
	 */
	private void setCameraType(VideoRecordingFragment.CameraType type, boolean forceConnect)
	{
		if (getVideoRecordingFragment() == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.recording_fragment, VideoRecordingFragment.createNew(type, forceConnect))
					.commit();
		}
		else
		{
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.recording_fragment, VideoRecordingFragment.createNew(type, forceConnect))
					.commit();
		}
	}

	private void setCameraType(VideoRecordingFragment.CameraType type)
	{
		setCameraType(type, false);
	}

	/**
	 * Stops the service, then shows a save dialog that can't be cancelled. OK saves. Cancel
	 * deletes the race, and in auto-create mode also the new track, then closes the screen. The
	 * autosave countdown runs only when enabled and the store has points, or in alpha builds.
	 */
	private void showSaveSessionDialog(final RM_Race race , final AbstractLocationStore store)
	{
		//Stop service
		RaceRecordingService.makeSureTheServiceIsStopped(this);
		final Dialog dialog = new Dialog(this, R.style.app_theme_Dialog);
		dialog.setContentView(R.layout.dialog_save_race);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final Button save = (Button)dialog.findViewById(R.id.btn_ok);
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSaveSesssionDialogOkClicked(dialog, race , store);
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Stop the autosave countdown
				handler.removeCallbacksAndMessages(null);
				LocalDataAccess.drop(race);
				if(race.getTrack() !=null  && TrackAttackApp.getInstance().getRecordingMode().isAutoCreate())
				{ //New track
					LocalDataAccess.drop(race.getTrack());
				}
				dialog.dismiss();
				finish();
			}
		});
		// In alpha builds an empty store still counts down, because the fake points added below
		// make it saveable.
		if (PreferenceStorage.isSessionAutosaveEnabled(this) && (store.totalPoints() != 0 || BuildConfig.APP_BUILD_TYPE.isAlpha()))
		{
			scheduleSaveBackCount(save, dialog,race , store);
		}

		//Validate location store
		if(store.totalPoints() ==0)
		{
			if(BuildConfig.APP_BUILD_TYPE.isAlpha()){
				store.append(GeoCoordinate.createFake());
				store.append(GeoCoordinate.createFake());
			}
			else
			{
				dialog.findViewById(R.id.txt_err).setVisibility(View.VISIBLE);
				Button btnOk = (Button)dialog.findViewById(R.id.btn_ok);
				// (int)(255 * .27) is 68, so the disabled OK text is drawn at about a quarter
				// opacity.
				btnOk.setTextColor( Color.argb((int)(255 * .27), 0xFF, 0xFF, 0xFF) );
				btnOk.setEnabled(false);
			}
		}


		dialog.show();
	}

	/**
	 * Reached from OK or from the countdown. It clears pending posts, counts the save for TRIAL
	 * and LAP_TIMER levels, sets the race and locations as the app's selection, and broadcasts a
	 * history reload. Auto-create mode then opens SaveTrackActivity for the new track; otherwise
	 * the race goes to uploadRace.
	 */
	private void onSaveSesssionDialogOkClicked(final Dialog dialog, final RM_Race race , final AbstractLocationStore store)
	{
		handler.removeCallbacksAndMessages(null);
		if ((TrackAttackApp.getInstance().getAppBuildType()==AppUpgradeLevel.TRIAL || TrackAttackApp.getInstance().getAppBuildType()==AppUpgradeLevel.LAP_TIMER) &&
			TrackAttackApp.getInstance().getSelectedTrackType() != null)
			{
			PreferenceStorage.onSessionSave(TrackAttackApp.getInstance().getSelectedTrackType().getConfigurationID(), TrackAttackApp.getInstance());
		}

		FlurryUtils.raceSaved(race.getTrack());

		TrackAttackApp.getInstance().setSelectedRace(race);
		TrackAttackApp.getInstance().setSelectedLocations(store);

		LocalBroadcastManager.getInstance(TrackAttackApp.getInstance()).sendBroadcast(new Intent("com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED"));
		if(TrackAttackApp.getInstance().getRecordingMode().isAutoCreate())
		{
			LocalDataAccess.update(RM_RaceDataUpload.create(race), false);
			if (dialog != null)
			{
				dialog.dismiss();
			}

			TrackAttackApp.getInstance().setSelectedRm_RaceTrack(race.getTrack());
			startActivity(new Intent(getApplicationContext(), SaveTrackActivity.class));
			finish();

		}
		else
			{
				if (dialog != null)
				{
					dialog.dismiss();
				}
				uploadRace(race, store);
		}
	}

	/**
	 * With a GOPRO camera the user chooses whether to download the video now; both choices upload
	 * with skipActualUpload true. Other cameras save their videos and upload with it false.
	 */
	private void uploadRace(final RM_Race race, final AbstractLocationStore store){
		if (getVideoRecordingFragment() != null && getVideoRecordingFragment().getCameraType() == VideoRecordingFragment.CameraType.GOPRO)
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle("Download GoPro video now?")
					.setMessage("You can either trigger GoPro video downoload now or import it later")
					.setPositiveButton("DOWNLOAD NOW", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							getVideoRecordingFragment().saveVideos();
							dialogInterface.dismiss();

							triggerUpload(race, store, true);
						}
					})
					.setNegativeButton("LATER", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
							triggerUpload(race, store, true);
						}
					});
			bld.create().show();
		}
		else
		{
			if (getVideoRecordingFragment() != null)
			{
				getVideoRecordingFragment().saveVideos();
			}
			triggerUpload(race, store, false);
		}
	}
	/**
	 * Shows a progress dialog that can't be cancelled and hands it to UploaderAT, passing
	 * RaceInfoActivity as the task's argument; exceptions are swallowed.
	 */
	private void triggerUpload(final RM_Race race, final AbstractLocationStore store, boolean skipActualUpload)
	{
		try
		{
			Dialog dialog = new Dialog(this, R.style.app_theme_Dialog);
			dialog.setContentView(R.layout.dialog_save_race);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			new UploaderAT(dialog, true, race, RM_RaceDataUpload.create(race), R.string.msg_session_saved, store, this, skipActualUpload).execute(RaceInfoActivity.class);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Builds a device list: index 0 is internal GPS, then the bonded devices, then one last
	 * action. It opens the Bluetooth settings when Bluetooth is on and requests enabling when it
	 * is off; there is no last action when there is no adapter. With 2 bonded devices, index 3
	 * gives (3-1)=2, which is not below 2, so the settings open.
	 */
	private Dialog createSwitchGpsDialog()
	{
		final AlertDialog.Builder bld;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		final List<String> items = new ArrayList<String>();
		items.add("Internal");
		final boolean isBlueToothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
		final List<BluetoothDevice> pairedDeviceList = new ArrayList<BluetoothDevice>();
		if (mBluetoothAdapter != null)
		{
			if (mBluetoothAdapter.isEnabled())
			{
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice dev : pairedDevices)
				{
					pairedDeviceList.add(dev);
					items.add(dev.getName());
				}
				items.add("Scan for more devices");

			}
			else
			{
				items.add("Turn on Bluetooth for more devices");
			}
		}
		bld = new AlertDialog.Builder(this);
		bld.setTitle("Select device");
		final String[] itemsArr = items.toArray(new String[items.size()]);
		bld.setItems(itemsArr, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, final int which)
			{
				// A manual choice turns off the auto-connect fallback, so only the
				// retries-exceeded failure reverts to internal GPS.
				isBluetoothGpsAutoconnect =false;
				if (which == 0)
				{
					setGps(null);
				}
				else if ((which - 1) < pairedDeviceList.size())
				{
					setGps(pairedDeviceList.get(which - 1));
				}
				else if (isBlueToothOn)
				{
					startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
				}
				else
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}
		});
		return bld.create();
	}

	/**
	 * For the LAP_TIMER level it builds an upgrade prompt. Otherwise it lists cameras, and the
	 * chosen index selects CameraType.values()[which], so the list order must match the enum's
	 * declaration order.
	 */
	private Dialog createSwitchCameraDialog()
	{
		AlertDialog.Builder bld;
		if (TrackAttackApp.getInstance().getAppBuildType() == AppUpgradeLevel.LAP_TIMER)
		{
			bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.lbl_lap_timer_dialog_name);
			bld.setMessage(R.string.lbl_lap_timer_dialog_message);
			bld.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					finish();
					MainActivity.openOnFragment(RaceActivity.this, MainActivity.MAIN_FRAGMENT_UPGRADE);
				}
			});
			bld.setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			bld.create();
		}
		else
		{
			bld = new AlertDialog.Builder(this);
			final List<String> items = new ArrayList<String>();
			items.add("GoPro");
			items.add("Front");
			items.add("Back");
			items.add("No Camera");
			bld.setTitle("Select a camera:");
			final String[] itemsArr = items.toArray(new String[items.size()]);
			bld.setItems(itemsArr, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, final int which)
				{

					// The current camera is freed before setCameraType replaces the fragment.
					getVideoRecordingFragment().freeCamera();
					setCameraType(VideoRecordingFragment.CameraType.values()[which]);
				}
			});
		}
		return bld.create();
	}

	/**
	 * Each call lowers saveInSecs by one and reschedules itself after 1000 ms; the call that finds
	 * it at 1 saves. From 6 the button shows 5, 4, 3, 2, 1, and the save runs on the sixth call.
	 */
	private void scheduleSaveBackCount(final Button saveButton,final Dialog dialog, final RM_Race race, final AbstractLocationStore store)
	{
		if (saveInSecs == 1)
		{
			onSaveSesssionDialogOkClicked(dialog , race , store);
		}
		else
		{
			saveInSecs--;
			saveButton.setText(getString(R.string.common_save_in) + " " + saveInSecs);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scheduleSaveBackCount(saveButton, dialog,  race,  store);
				}
			}, 1000);
		}
	}


}
