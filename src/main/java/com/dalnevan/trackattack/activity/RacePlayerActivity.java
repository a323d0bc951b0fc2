/*
 * Plays back a recorded race by advancing a position, in milliseconds from race start, on a timer
 * every 333 ms. Each tick it looks up the lap and GPS coordinate at that position and posts speed,
 * timer, lap labels, progress and minimap updates to the main thread through a Handler. Video
 * comes from one of three sources: a single legacy local file played at the position directly,
 * local fragments chosen by their start time relative to the first fragment, or remote URLs (one
 * for the whole race, or one per lap loaded as playback enters each lap). The seekbar and the lap
 * back/forward buttons rewrite the position under updLocker and then realign local video. onResume
 * loads the selected race and location store and starts playback, and onPause stops it.
 */
package com.dalnevan.trackattack.activity;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurryActivity;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.FacebookUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;
import com.dalnevan.trackattack.views.MinimapView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Plays back a recorded race: video (if any) together with the recorded telemetry
 */
public class RacePlayerActivity extends FlurryActivity
{
    /**
     * Timer period and also the amount added to the playback position on each tick, so changing it
     * changes both the refresh rate and the step size.
     */
    private static final int UPDATE_INTERVAL = 333; // ms
    /**
     * Intent extra holding a zero-based index into the race's lap list; onResume moves the
     * position to that lap's start when the index is in range.
     */
    public static final String START_LAP_KEY = "START_FROM_HERE";

    /**
     * Guards writes to sessionPlaybackPosition from the timer thread, the seekbar and the lap
     * buttons, so a tick's increment and its lap and coordinate lookups see one position.
     */
    private final Object updLocker = new Object();
    private RM_Race selectedRace;
    private RM_RaceLap currentLap;
    private AbstractLocationStore locStore;
    private Timer playbackUpdater;
    /**
     * True when the legacy single file exists or the first fragment has a local file; when set,
     * local playback is used and remote links are ignored.
     */
    private boolean raceHasLocalVideo = false;
    /**
     * While set, the timer keeps running but its ticks skip, so telemetry freezes together with
     * the paused video.
     */
    private boolean isPaused = false;
    /**
     * Set once the timer is cancelled; the play button then restarts playback instead of resuming.
     */
    private boolean isStopped = false;
    /**
     * Set while a remote URI is loading; ticks skip so telemetry waits for the stream. Cleared by
     * preparedRemote or the error listener.
     */
    private boolean isBufferingRemote = false;
    /**
     * Absolute times are built as race start plus this value; for example 65000 is 1:05 into the
     * race.
     */
    private long sessionPlaybackPosition = 0L; // Milliseconds since race start
    /**
     * Armed by legacy local playback so the prepared listener seeks once the file has loaded and
     * its duration is known.
     */
    private AtomicBoolean needToAdjustVideoPositionOnPrepared = new AtomicBoolean(false);

    // Set when the video view reports a playback error
    private volatile boolean unsupportedVideoFormat = false;
    /**
     * Created in onCreate; its store, track, lap and coordinate are set from onResume and the
     * update ticks.
     */
    private MinimapView minimap;
    private Handler updater;
    /**
     * Added to race-relative absolute times before location lookups, aligning GPS timestamps with
     * the race clock; set in onResume from the location store.
     */
    private long gpsFileDelta = 0L; // The time difference between GPS file and track itself
    /**
     * True when the legacy single video file exists; the fragment list is then not used for
     * playback.
     */
    private boolean isLegacyMode = false;

    /**
     * Absolute start time of the first video fragment; each fragment's offset is its start minus
     * this value and is compared directly with sessionPlaybackPosition.
     */
    private long vid0StartPosition = 0;

    /** Register runtime components */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so posted runnables run on the main thread, where timer ticks
        // send their view updates.
        updater = new Handler();

        setContentView(R.layout.activity_race_player);
        UIUtils.setCommonFontCascade(findViewById(R.id.view_root));

        TextView tvTimer = (TextView) findViewById(R.id.txt_timer);
        TextView tvSpeed = (TextView) findViewById(R.id.txt_speed);

        UIUtils.setTimingFont(tvTimer);
        UIUtils.setTimingFont(tvSpeed);

        // The debug text view is visible only in alpha builds.
        if (!BuildConfig.APP_BUILD_TYPE.isAlpha()) {
            findViewById(R.id.txt_dbg).setVisibility(View.GONE);
        }

        // Configure buttons
        // On press: play / resume / pause
        findViewById(R.id.btn_pause).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Three-state button: stopped restarts, paused resumes, playing pauses.
                if (isStopped) {
                    // After the end the position sits past the duration, e.g. 90333 for a 90000 ms
                    // race, so playback restarts from 0.
                    if (sessionPlaybackPosition > selectedRace.getDuration()) {
                        sessionPlaybackPosition = 0L;
                    }
                    startPlayback();
                } else if (isPaused) {
                    resumePlayback();
                } else {
                    pausePlayback();
                }
            }
        });

        // Back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no laps there is nothing to step to.
                if (!selectedRace.hasLaps()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_no_laps, Toast.LENGTH_SHORT).show();
                    return;
                }

                // When race has laps - try go to previous lap
                RM_RaceLap currenLAp = getCurrentLap();
                RM_RaceLap targetLap = null;

                // In a gap the relative position is turned into an absolute time to find the
                // nearest lap.
                if (currenLAp == null) {
                    // If we are in gap - jump to the lap closest to playback position
                    long approximateLapStart = sessionPlaybackPosition + selectedRace.getStartedOn().getTime();
                    targetLap = selectedRace.getClothestLap(approximateLapStart);
                } else {
                    // At index 0 targetLap stays null and the first-lap message is shown.
                    int lapIndex = selectedRace.getLaps().indexOf(currenLAp);

                    if (lapIndex > 0) {
                        targetLap = selectedRace.getLaps().get(lapIndex - 1);
                    }
                }

                // back was possible, move playback position
                if (targetLap != null) {
                    // Locked so a timer tick cannot increment the position during the write.
                    synchronized (updLocker) {
                        sessionPlaybackPosition = targetLap.getStart().getTime() -
                                selectedRace.getStartedOn().getTime();
                    }
                    // Moves only local video; remote per-lap streams switch on the next tick, when
                    // the tick sees a different lap.
                    adjustVideoPlaybackPosition();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_first_lap, Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Forward button
        findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!selectedRace.hasLaps()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_no_laps, Toast.LENGTH_SHORT).show();
                    return;
                }

                // When race has laps - try go to next lap
                RM_RaceLap currenLAp = getCurrentLap();
                RM_RaceLap targetLap = null;

                if (currenLAp == null) {
                    // If we are in gap - jump to the lap closest to playback position
                    long approximateLapStart = sessionPlaybackPosition + selectedRace.getStartedOn().getTime();
                    targetLap = selectedRace.getClothestLap(approximateLapStart);
                } else {
                    int lapIndex = selectedRace.getLaps().indexOf(currenLAp);

                    // On the last lap targetLap stays null and the final-lap message is shown.
                    if (lapIndex < selectedRace.getLaps().size() - 1) {
                        targetLap = selectedRace.getLaps().get(lapIndex + 1);
                    }
                }

                // Forward was possible, move playback position
                if (targetLap != null) {
                    synchronized (updLocker) {
                        sessionPlaybackPosition = targetLap.getStart().getTime() -
                                selectedRace.getStartedOn().getTime();
                    }
                    adjustVideoPlaybackPosition();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_final_lap, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Facebook button
        findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hands the race and this activity to the sharing helper.
                FacebookUtils.postRace(selectedRace, RacePlayerActivity.this);
            }
        });

        // On press: plotting is not supported, show a message
        findViewById(R.id.btn_plot).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Toast.makeText(getApplicationContext(), R.string.common_not_supported, Toast.LENGTH_SHORT).show();
            }
        });

        // Create minimap
        FrameLayout minimapContainer = (FrameLayout) findViewById(R.id.cont_minimap);
        // Empties the container so the only child is the minimap created here.
        minimapContainer.removeAllViews();
        minimap = new MinimapView(this);
        minimapContainer.addView(minimap);

        final VideoView video = (VideoView) findViewById(R.id.video);
        // Default prepared listener for local files; onResume swaps in preparedRemote when only
        // remote links exist.
        video.setOnPreparedListener(prepared);

        video.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                // Read by onResume and the update tick, so the seekbar stays enabled and per-lap
                // remote loading stops after an error.
                unsupportedVideoFormat = true;
                // Clearing the buffering flag lets the timer advance telemetry without video.
                isBufferingRemote = false;
                findViewById(R.id.txt_buffering).setVisibility(View.GONE);
                // Releases the player and hides the view; playback continues with telemetry only.
                video.stopPlayback();
                video.setVisibility(View.GONE);
                SeekBar sbProgress = (SeekBar) findViewById(R.id.sb_progress);
                sbProgress.setEnabled(true);
                Toast.makeText(getApplicationContext(), R.string.err_unsupported_video_format, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reports a screen view named LapScreen to analytics.
        GAUtils.sendView("LapScreen");
    }

    /**
     * Prepares activity and starts playback if possible
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AdMobUtils.initAds(this);
        // Race and locations come from the app-wide selection; if either is missing the activity
        // closes.
        selectedRace = TrackAttackApp.getInstance().getSelectedRace();
        locStore = TrackAttackApp.getInstance().getSelectedLocations();

        if (selectedRace == null || locStore == null) {
            finish();
        } else {
            // Prepare to playback
            gpsFileDelta = locStore.getGpsTimeDelta(selectedRace);
            // Only the legacy file and the first fragment's local file are checked when deciding
            // whether local video exists.
            File localVideoLegacy = FileDataAccess.getRaceLocalVideoLegacy(selectedRace);
            RM_RaceVideo vid0 = selectedRace.getVideos().isEmpty() ? null : selectedRace.getVideos().get(0);
            raceHasLocalVideo = (localVideoLegacy != null)
                    || (vid0 != null) && (FileDataAccess.getRaceLocalVideo(vid0) != null);
            isLegacyMode = localVideoLegacy != null;

            // Fragment offsets are measured from the first fragment's start, so later fragments
            // map to positions past zero.
            if (!isLegacyMode && !selectedRace.getVideos().isEmpty()) {
                vid0StartPosition = selectedRace.getVideos().get(0).getVideoStarted().getTime();
            }

            // For remote-only video the prepared callback just clears the buffering indicator; it
            // does no seek.
            if (!raceHasLocalVideo && selectedRace.hasVideoLinks()) {
                VideoView video = (VideoView) findViewById(R.id.video);
                video.setOnPreparedListener(preparedRemote);
            }

            // Jump to given lap if given
            if (getIntent().hasExtra(START_LAP_KEY)) {
                // A missing or out-of-range index leaves the position unchanged; because onResume
                // runs on every resume, a valid index jumps back to that lap each time.
                int startLapIndex = getIntent().getIntExtra(START_LAP_KEY, -1);

                if (startLapIndex >= 0 && startLapIndex < selectedRace.getLaps().size()) {
                    RM_RaceLap targetLap = selectedRace.getLaps().get(startLapIndex);
                    sessionPlaybackPosition = targetLap.getStart().getTime() - selectedRace.getStartedOn().getTime();
                }
            }

            // onPause cancelled the previous timer, so only the new one runs after this call.
            startPlayback();

            // React on user progress changes
            final SeekBar sbProgress = (SeekBar) findViewById(R.id.sb_progress);
            sbProgress.setOnSeekBarChangeListener(progressChanged);

            // Disable seekbar while the video is streamed from remote links
            if (!raceHasLocalVideo && selectedRace.hasVideoLinks() && !unsupportedVideoFormat) {
                // adjustVideoPlaybackPosition moves only local video, so a seek here would not
                // move a remote stream; it stays enabled after a format error.
                sbProgress.setEnabled(false);
            }

            TextView txtTrack = (TextView) findViewById(R.id.txt_track);

            if (selectedRace.getTrack() == null) {
                txtTrack.setText(R.string.common_unknown);
            } else {
                txtTrack.setText(selectedRace.getTrack().getName());
            }

            minimap.setStore(locStore);
            minimap.setTrack(selectedRace.getTrack());

            if (selectedRace.hasLaps()) {
                // The minimap starts on the first lap; the labels show the lap containing race
                // start, or dashes when race start is in a gap.
                minimap.setCurrentLap(selectedRace.getFirstLap());
                currentLap = selectedRace.getLap(selectedRace.getStartedOn().getTime());

                TextView lapNum = (TextView) findViewById(R.id.txt_lap);
                TextView lapTime = (TextView) findViewById(R.id.txt_lap_time);

                if (currentLap != null) {
                    lapTime.setText(TimerUtils.formatTimerTime(currentLap.getDuration()));
                    lapNum.setText(String.valueOf(selectedRace.getLaps().indexOf(currentLap) + 1));
                } else {
                    lapTime.setText(R.string.common_dash);
                    lapNum.setText(R.string.common_dash);
                }

                // The update task sets the lap from the playback position and loads its stream.
                currentLap = null;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels the timer and video; the position is kept for the next onResume.
        stopPlayback();
    }

    /**
     * @return Current lap object or Null if no data available (like between laps or before them)
     */
    private RM_RaceLap getCurrentLap()
    {
        // Converts the relative position to an absolute time; returns null in gaps before, between
        // or after laps.
        return selectedRace.getLap(sessionPlaybackPosition + selectedRace.getStartedOn().getTime());
    }

    /**
     * Starts the data updater timer and the video playback.
     */
    private void startPlayback()
    {
        // Both flags are cleared first so startLocalPlayback starts the video and ticks advance.
        isPaused = false;
        isStopped = false;
        VideoView video = (VideoView) findViewById(R.id.video);

        // Local playback loads the fragment or file for the current position.
        if (raceHasLocalVideo) {
            // Start local files playback
            startLocalPlayback();
        }

        if (!raceHasLocalVideo && selectedRace.hasVideoLinks()) {
            // Load video from remote source
            if (!selectedRace.hasLaps()) {
                // A single whole-race URL is used only when there are no laps; with laps, the tick
                // loads each lap's URL when playback enters that lap.
                video.setVideoURI(Uri.parse(selectedRace.getVideoUrlForPlayer()));
                // Holds the timer until the stream is prepared.
                isBufferingRemote = true;
                findViewById(R.id.txt_buffering).setVisibility(View.VISIBLE);
                video.start();
            }
        }

        if (!raceHasLocalVideo && !selectedRace.hasVideoLinks()) {
            // With no video source the view is hidden and only telemetry plays.
            video.setVisibility(View.GONE);
        }

        // A new timer per start; delay 0 runs the first tick at once, advancing the position by
        // 333 ms immediately.
        playbackUpdater = new Timer("playback updater");
        playbackUpdater.schedule(new UpdateDataTask(), 0, UPDATE_INTERVAL);
        ((ImageView) findViewById(R.id.btn_pause)).setImageResource(R.drawable.btn_pause_dflt);
    }

    /**
     * Stops the data updates and the video playback
     */
    private void stopPlayback()
    {
        isPaused = false;
        isStopped = true;

        // Cancelling here also works from the timer's own thread, where the end-of-race check
        // calls this method.
        if (playbackUpdater != null) {
            playbackUpdater.cancel();
            playbackUpdater = null;
        }

        // Posted because this may run on the timer thread, where views must not be touched.
        updater.post(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    if (raceHasLocalVideo || selectedRace.hasVideoLinks()) {
                        VideoView video = (VideoView) findViewById(R.id.video);
                        video.stopPlayback();
                    }

                    ((ImageView) findViewById(R.id.btn_pause)).setImageResource(R.drawable.btn_play_dflt);
                } catch (final Exception exc) {
                    // Failures are logged and not rethrown.
                    Timber.e(exc, "Player fail");
                }
            }
        });
    }

    /**
     * Only pause video playback.
     */
    private void pausePlayback()
    {
        // Ticks skip while isPaused, so the timer itself keeps running.
        isPaused = true;

        if (raceHasLocalVideo || selectedRace.hasVideoLinks()) {
            VideoView video = (VideoView) findViewById(R.id.video);
            video.pause();
        }

        ((ImageView) findViewById(R.id.btn_pause)).setImageResource(R.drawable.btn_play_dflt);
    }

    /**
     * Only resume video playback.
     */
    private void resumePlayback()
    {
        // Ticks resume advancing from the next interval.
        isPaused = false;

        if (raceHasLocalVideo || selectedRace.hasVideoLinks()) {
            VideoView video = (VideoView) findViewById(R.id.video);
            video.start();
        }

        ((ImageView) findViewById(R.id.btn_pause)).setImageResource(R.drawable.btn_pause_dflt);
    }

    /**
     * Moves local video playback to the current session playback position.
     */
    private void adjustVideoPlaybackPosition()
    {
        if (raceHasLocalVideo) {
            // The position is used directly as the time in the single file.
            if (isLegacyMode) { // Single legacy file - seek directly to the playback position
                VideoView video = (VideoView) findViewById(R.id.video);
                int duration = video.getDuration();

                // Seek no further than the video duration
                video.seekTo((int) Math.min(duration, sessionPlaybackPosition));

                // A seek while paused or stopped leaves the video not playing.
                if (!isPaused && !isStopped) {
                    video.start();
                }
            } else {
                // Fragments are reloaded so the one containing the new position is chosen.
                startLocalPlayback();
            }
        }
    }

    /**
     * Automatically called on video loading completed. If playback already started, playing at a
     * correct position.
     */
    private MediaPlayer.OnPreparedListener prepared = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Adjust video position to comply with motion data
            if (needToAdjustVideoPositionOnPrepared.get()) {
                adjustVideoPlaybackPosition();
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedRemote = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Clearing the flag lets the timer advance telemetry again once the stream is ready.
            findViewById(R.id.txt_buffering).setVisibility(View.GONE);
            isBufferingRemote = false;
        }
    };

    /**
     * Loads the local video for the current position: the legacy file with its seek deferred to
     * preparation, or the fragment containing the position with an immediate seek inside it.
     */
    private void startLocalPlayback()
    {
        final VideoView video = (VideoView) findViewById(R.id.video);
        final TextView dbg = (TextView) findViewById(R.id.txt_dbg);

        if (isLegacyMode) {
            File localVideo = FileDataAccess.getRaceLocalVideoLegacy(selectedRace);
            // Armed before setVideoPath so the prepared callback seeks to the position.
            needToAdjustVideoPositionOnPrepared.set(true);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(localVideo.getAbsolutePath());
            video.start();
        } else {
            // The search starts from the last fragment and walks backward.
            RM_RaceVideo vid = selectedRace.getVideos().isEmpty() ? null :
                    selectedRace.getVideos().get(selectedRace.getVideos().size() - 1);

            if (vid != null) {
                // Walk back from the last fragment to the one containing the playback position
                while ((sessionPlaybackPosition < vid.getVideoStarted().getTime() - vid0StartPosition) &&
                        vid.getSeq() != 0) {
                    vid = selectedRace.getVideos().get(vid.getSeq() - 1);
                }

                // Now vid is our current video fragment
                long videoFragmentDelay = vid.getVideoStarted().getTime() - vid0StartPosition;
                File localVideo = FileDataAccess.getRaceLocalVideo(vid);
                video.setVisibility(View.VISIBLE);
                video.setVideoPath(localVideo.getAbsolutePath());
                // On completion the position has moved past this fragment, so reloading picks the
                // next one.
                video.setOnCompletionListener(completed);

                // When paused or stopped the fragment is loaded but not started.
                if (!isPaused && !isStopped) {
                    video.start();
                }

                // Seek to the position within the current fragment
                video.seekTo((int) (sessionPlaybackPosition - videoFragmentDelay));
                // Debug text showing the chosen fragment, position and seek offset.
                String deb = "Video: " + vid.getSeq() + "\n" +
                        "SessionPlayb" +
                        "ackPos: " + sessionPlaybackPosition + "\n" +
                        "Seek: " + (sessionPlaybackPosition - videoFragmentDelay);
                dbg.setText(deb);
            }
        }
    }

    private MediaPlayer.OnCompletionListener completed = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // The legacy single file has nothing to chain to, so completion does nothing there.
            if (!isLegacyMode && raceHasLocalVideo) {
                startLocalPlayback();
            }
        }
    };

    /**
     * Periodically updates data on the screen, including video one if available.
     */
    private class UpdateDataTask extends TimerTask
    {
        @SuppressLint("DefaultLocale")
        @Override
        public void run()
        {
            // While paused or buffering the position does not advance and the screen is not
            // updated.
            if (!isPaused && !isBufferingRemote) { // Check is done here for faster response to play/pause actions
                synchronized (updLocker) {
                    // Position steps by the timer period on each tick.
                    sessionPlaybackPosition += UPDATE_INTERVAL;

                    final TextView speed = (TextView) findViewById(R.id.txt_speed);
                    final TextView timer = (TextView) findViewById(R.id.txt_timer);
                    final TextView dbg = (TextView) findViewById(R.id.txt_dbg);
                    // GPS lookup time is race start plus position plus gpsFileDelta.
                    final GeoCoordinate coordinate = locStore.getClosest(sessionPlaybackPosition +
                            selectedRace.getStartedOn().getTime() + gpsFileDelta);
                    final SeekBar sbProgress = (SeekBar) findViewById(R.id.sb_progress);
                    final RM_RaceLap newLap = getCurrentLap();
                    // In a gap the offset is 0, so the timer shows race time; in a lap starting at
                    // 30000 with position 45000 it shows 15000.
                    final long lapOffset = newLap == null ? 0 : newLap.getStart().getTime() -
                            selectedRace.getStartedOn().getTime();
                    final long currentLapTime = sessionPlaybackPosition - lapOffset;

                    // All view work is posted to the main thread; the finals capture this tick's
                    // lap, coordinate and lap time.
                    updater.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Per-lap remote streams apply only when there are laps, no local
                            // video, links exist and no format error occurred.
                            if (!raceHasLocalVideo && selectedRace.hasLaps() &&
                                    selectedRace.hasVideoLinks() && !unsupportedVideoFormat) {
                                VideoView video = (VideoView) findViewById(R.id.video);

                                // Entering a lap from a gap, or on the first tick since onResume
                                // cleared currentLap, loads that lap's stream.
                                if (newLap != null && currentLap == null) {
                                    video.setVideoURI(Uri.parse(newLap.getVideoUrlForPlayer()));
                                    isBufferingRemote = true;
                                    findViewById(R.id.txt_buffering).setVisibility(View.VISIBLE);
                                    video.start();
                                }

                                // Moving into a different lap, compared by lap ID, loads the new
                                // lap's stream.
                                if (newLap != null && currentLap != null &&
                                        !newLap.getLapID().equals(currentLap.getLapID())) {
                                    video.setVideoURI(Uri.parse(newLap.getVideoUrlForPlayer()));
                                    isBufferingRemote = true;
                                    findViewById(R.id.txt_buffering).setVisibility(View.VISIBLE);
                                    video.start();
                                }

                                // Leaving a lap for a gap stops the stream.
                                if (newLap == null && currentLap != null) {
                                    video.stopPlayback();
                                }
                            }

                            if (coordinate != null) {
                                speed.setText(NationalUtils.toNationalSpeedStringFromMps(
                                        coordinate.getSpeed(), getApplicationContext(), true));
                            }

                            timer.setText(TimerUtils.formatTimerTime(currentLapTime));

                            // With laps the bar spans the current lap. More than 1 s before the
                            // first lap it spans race start to the first lap start; any other gap
                            // starts at the last lap's finish and ends at race end.
                            if (selectedRace.hasLaps()) {
                                long start = selectedRace.getStartedOn().getTime();
                                long finish = start + selectedRace.getDuration();

                                // Attempt to set progress depending on laps
                                RM_RaceLap current = getCurrentLap();

                                // If we are in gap - put position as if lap was already running
                                if (current == null) {
                                    // Before 1st lap
                                    if (sessionPlaybackPosition < selectedRace.getFirstLap().getStart().getTime() -
                                            selectedRace.getStartedOn().getTime() - 1000) {
                                        // Imagine we are on lap start
                                        finish = selectedRace.getFirstLap().getStart().getTime();
                                    } else {
                                        // Finish
                                        start = selectedRace.getLastLap().getFinish().getTime();
                                    }
                                } else { // Using current lap
                                    start = current.getStart().getTime();
                                    finish = current.getFinish().getTime();
                                }

                                // Position is made relative to the span start; for a lap from
                                // 30000 to 90000 and position 60000 this gives 30000, a ratio of
                                // 0.5, and half of max.
                                long correctedPosition = sessionPlaybackPosition -
                                        (start - selectedRace.getStartedOn().getTime());
                                sbProgress.setProgress((int) (sbProgress.getMax() *
                                        ((double) correctedPosition / (finish - start))));
                            } else {
                                // Without laps the whole race is the span; 45000 of 90000 gives
                                // half of max.
                                sbProgress.setProgress((int) (sbProgress.getMax() *
                                        ((double) sessionPlaybackPosition / selectedRace.getDuration())));
                            }

                            // Debug text with the position and the coordinate's index in the
                            // store.
                            String deb = "SessionPlaybackPos: " + sessionPlaybackPosition;

                            if (coordinate != null) {
                                deb += "\np: " + locStore.getIndex(coordinate);
                            } else {
                                deb += "\np: null";
                            }

                            dbg.setText(deb);

                            TextView lapNum = (TextView) findViewById(R.id.txt_lap);
                            TextView lapTime = (TextView) findViewById(R.id.txt_lap_time);
                            TextView topSpeed = (TextView) findViewById(R.id.txt_top_speed);
                            TextView lowSpeed = (TextView) findViewById(R.id.txt_low_speed);

                            minimap.setCurrentLap(newLap);

                            if (newLap == null) {
                                lapTime.setText(R.string.common_dash);
                                lapNum.setText(R.string.common_dash);
                                topSpeed.setText(R.string.common_dash);
                                lowSpeed.setText(R.string.common_dash);
                                // currentLap is set here on the main thread after the stream
                                // decision above, so the next tick compares against this lap.
                                currentLap = null;
                            } else {
                                lapTime.setText(TimerUtils.formatTimerTime(newLap.getDuration()));

                                // Shows the lap's order when set, otherwise its 1-based position
                                // in the lap list.
                                lapNum.setText(String.valueOf(newLap.getOrder() == null ?
                                        selectedRace.getLaps().indexOf(newLap) + 1 : newLap.getOrder()));
                                topSpeed.setText(NationalUtils.toNationalSpeedStringFromMps(
                                        newLap.getFastest(), getApplicationContext(), true));
                                lowSpeed.setText(NationalUtils.toNationalSpeedStringFromMps(
                                        newLap.getSlowest(), getApplicationContext(), true));
                                currentLap = newLap;
                            }

                            if (coordinate != null) {
                                minimap.setCurrentCoordinate(coordinate);
                            }
                        }
                    });

                    // Stop video and update if reached end
                    if (sessionPlaybackPosition > selectedRace.getDuration()) {
                        // Past the race duration this cancels its own timer and sets the stopped
                        // state, so the play button restarts from 0.
                        stopPlayback();
                    }
                }
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener progressChanged = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { // Nothing here
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // Nothing here
        }

        @Override

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // If it is not user - them just "progresses" with playback - need to do nothing.
            if (fromUser) {
                // Locked so a timer tick cannot advance the position during the write.
                synchronized (updLocker) {
                    int sbMax = seekBar.getMax();

                    // With laps the bar maps onto the span of the lap containing the position
                    // before the seek.
                    if (selectedRace.hasLaps()) {
                        long start = selectedRace.getStartedOn().getTime();
                        long finish = start + selectedRace.getDuration();

                        // Attempt to set progress depending on laps
                        RM_RaceLap current = getCurrentLap();

                        // In a gap, up to 1 s after the first lap's start the span is race start
                        // to the first lap start; otherwise it is last lap finish to race end.
                        if (current == null) {
                            // If we are in gap - put position as if lap was already running
                            // Before 1st lap
                            if (sessionPlaybackPosition + selectedRace.getStartedOn().getTime() <
                                    selectedRace.getFirstLap().getStart().getTime() + 1000) {
                                // Limit playback position to 1st lap
                                finish = selectedRace.getFirstLap().getStart().getTime();
                            } else {
                                // Finish
                                start = selectedRace.getLastLap().getFinish().getTime();
                            }
                        } else { // Using current lap
                            // For a lap spanning race start plus 30000 to plus 90000, progress 250
                            // of 1000 gives 60000 × 0.25 + 30000 = 45000.
                            start = current.getStart().getTime();
                            finish = current.getFinish().getTime();
                        }

                        // Calculate in ms
                        sessionPlaybackPosition = (long) ((finish - start)*((double) progress/sbMax)) +
                                (start - selectedRace.getStartedOn().getTime());
                    } else {
                        // Without laps, progress 500 of 1000 on a 90000 ms race gives 45000.
                        sessionPlaybackPosition =
                                (long) (selectedRace.getDuration() * ((double) progress / sbMax));
                    }

                    // Realigns local video to the new position; remote streams follow on the next
                    // tick's lap check.
                    adjustVideoPlaybackPosition();
                }
            }
        }
    };
}
