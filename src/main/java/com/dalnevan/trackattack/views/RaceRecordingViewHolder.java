/*
 * Binds the views of the race recording screen and offers setters that the race activity calls to
 * update timer, GPS, lap, camera and autostart state. create() picks one of two layouts from the
 * stored race display mode, makes it the activity's content and only then runs init(), which looks
 * every view up by id. Because the two layouts hold different views, a lookup can return null, so
 * almost every setter checks its view first and quietly does nothing when it is absent. The
 * activity reference kept by init() is later used to resolve strings, colours and the timer blink
 * animation. TimerState is a small value type pairing timer text with a background colour
 * resource.
 */
package com.dalnevan.trackattack.views;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.recording.RaceRecordingService;
import com.dalnevan.trackattack.recording.algorithms.LapEventType;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.TimerUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class RaceRecordingViewHolder {

    /**
     * Stored by init() and used by later setters to resolve strings and colours and to load the
     * blink animation.
     */
    private RaceActivity raceActivity;

    /**
     * Root of the inflated layout; init() applies the common font cascade from here down.
     */
    public View root;
    private ViewGroup contControlls;
    public ToggleButton btnStart;
    public TextView tvTimer;
    private ViewGroup contAdditionalInfo;
    private TextView txtDebugMessage;
    private ImageView imgToggleCam;
    private ImageView imgSwitchGpsSource;
    private TextView txtLap;
    private TextView txtBestLap;
    private TextView txtLastLap;
    private TextView txtAutostart;
    private TextView txtTrackName;
    private View vVideoFader;
    private TextView txtCameraLabel;
    private TextView txtGpsLabel;
    private TextView txtGpsAccuracy;
    private TextView txtGpsSpeed;
    private TextView txtGpsAccuracyLabel;
    private TextView txtGpsFrequency;
    private TextView txtGpsSummary;
    private ViewGroup contLapInfo;
    private ViewGroup contRecordingLaps;

    private TextView txtLapCurrent;
    private TextView txtLapBest;

    private TextView txtLap1;
    private TextView txtLap1Number;
    private TextView txtLap2;
    private TextView txtLap2Number;
    private TextView txtLap3;
    private TextView txtLap3Number;

    /**
     * Private so that instances come only from create(), which guarantees the content view is set
     * before init() searches it.
     */
    private RaceRecordingViewHolder() {}

    /**
     * The NOTHING display mode selects the lap-timer layout; every other mode falls through to the
     * full layout.
     */
    private static int getLayoutId(Context ctx) {
        int res;
        switch (PreferenceStorage.getRaceDisplayMode(ctx)) {
            case NOTHING:
                res = R.layout.activity_race_content_laptimer;
                break;
            default:
                res = R.layout.activity_race_content_full_2;
                break;
        }
        return res;

    }

    /**
     * setContentView must come before init(), because init() finds views in the activity's current
     * content; with the order reversed every lookup would return null.
     */
    public static RaceRecordingViewHolder create(RaceActivity raceActivity) {
        raceActivity.setContentView(getLayoutId(raceActivity));
        RaceRecordingViewHolder vh = new RaceRecordingViewHolder();
        vh.init(raceActivity);
        return vh;
    }

    /**
     * Shows the fader with whatever background it already has.
     */
    public void showVideoFader() {
        if (vVideoFader != null) {
            vVideoFader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the no-argument variant but also replaces the fader's background colour.
     */
    public void showVideoFader(int color) {
        if (vVideoFader != null) {
            vVideoFader.setVisibility(View.VISIBLE);
            vVideoFader.setBackgroundColor(color);
        }
    }

    /**
     * GONE also removes the fader from layout, not just from sight.
     */
    public void hideVideoFader() {
        if (vVideoFader != null) {
            vVideoFader.setVisibility(View.GONE);
        }
    }

    /**
     * With append the message is added after the existing text, otherwise it replaces it.
     */
    public void setDebugMessage(String msg, boolean append) {
        if (txtDebugMessage != null) {
            if (append) {
                txtDebugMessage.append(msg);
            } else {
                txtDebugMessage.setText(msg);
            }
        }
    }

    /**
     * A null lap shows "-", otherwise the lap duration is formatted with
     * TimerUtils.formatTimerTime.
     */
    public void setBestLap(RM_RaceLap lap) {
        if (txtBestLap != null) {
            txtBestLap.setText(lap == null ? "-" : TimerUtils.formatTimerTime(lap.getDuration()));
        }
    }

    public void setLap(String lap) {
        if (txtLap != null) {
            txtLap.setText(lap);
        }
    }

    /**
     * Same "-" fallback and formatting as setBestLap, for the last lap view.
     */
    public void setLastLap(RM_RaceLap lap) {
        if (txtLastLap != null) {
            txtLastLap.setText(lap == null ? "-" : TimerUtils.formatTimerTime(lap.getDuration()));
        }
    }

    public void setToggleCamOnClickListener(View.OnClickListener click) {
        if (imgToggleCam != null) {
            imgToggleCam.setOnClickListener(click);
        }
    }

    public void setSwitchGpsSourceOnClickListener(View.OnClickListener click) {
        if (imgSwitchGpsSource != null) {
            imgSwitchGpsSource.setOnClickListener(click);
        }
    }

    /**
     * Chooses the cam_on or cam_off drawable from the flag.
     */
    public void setToggleCamImage(boolean isCameraEnabled) {
        if (imgToggleCam != null) {
            imgToggleCam.setImageResource(isCameraEnabled ? R.drawable.cam_on : R.drawable.cam_off);
        }
    }

    /**
     * When the layout has a dedicated autostart view, null txt hides it and any other text shows
     * it. Without that view the text is folded into the start toggle instead: for txt "3" the off
     * label becomes "3", a newline, then the start string, with only the "3" sized to 14dp.
     * isStarted picks whether the on or off label is written to the button now.
     */
    public void setAutostartText(String txt, boolean isStarted) {
        if (txtAutostart != null) {
            if (txt == null) {
                txtAutostart.setVisibility(View.GONE);
            } else {
                txtAutostart.setVisibility(View.VISIBLE);
                txtAutostart.setText(txt);
            }
        } else {
            if (txt != null) {
                SpannableString spannableString = new SpannableString(txt + "\n" + raceActivity.getString(R.string.btn_start));
                // The span covers only txt's characters, so the newline and the start label keep
                // the button's normal size.
                spannableString.setSpan(new AbsoluteSizeSpan(14, true), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnStart.setTextOff(spannableString);
                btnStart.setTextOn(raceActivity.getString(R.string.btn_stop));
                btnStart.setText(isStarted ? btnStart.getTextOn() : btnStart.getTextOff());
            } else {

                // With no autostart text the toggle gets the plain start and stop labels.
                btnStart.setTextOff(raceActivity.getString(R.string.btn_start));
                btnStart.setTextOn(raceActivity.getString(R.string.btn_stop));
                btnStart.setText(isStarted ? btnStart.getTextOn() : btnStart.getTextOff());
            }
        }
    }

    /**
     * A null track shows the rm_raceconfig_funrun string in place of a track name.
     */
    public void setTrack(RM_RaceTrack track) {
        if (txtTrackName != null) {
            txtTrackName.setText(track == null ? raceActivity.getString(R.string.rm_raceconfig_funrun) : track.getName());
        }
    }

    /**
     * The lap info container is visible only for lap-based races and GONE otherwise.
     */
    public void setLapBased(boolean isLapBased) {
        if (contLapInfo != null) {
            contLapInfo.setVisibility(isLapBased ? View.VISIBLE : View.GONE);
        }
    }

    public void showControlls() {
        if (contControlls != null) {
            contControlls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the controls' space in the layout, so surrounding views don't shift when
     * they are hidden.
     */
    public void hideControlls() {
        if (contControlls != null) {
            contControlls.setVisibility(View.INVISIBLE);
        }
    }

    public void showAdditionalInfo() {
        if (contAdditionalInfo != null) {
            contAdditionalInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also INVISIBLE rather than GONE, keeping the layout stable.
     */
    public void hideAdditionalInfo() {
        if (contAdditionalInfo != null) {
            contAdditionalInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets every GPS field to the no-data string and colours accuracy and summary red. The label
     * text is read from RaceRecordingService.getRunningInstance(), so a running service instance
     * is expected whenever the layout has that label.
     */
    public void clearGpsData(String gpsWrapperName) {
        if (txtGpsLabel != null) {
            txtGpsLabel.setText(RaceRecordingService.getRunningInstance().getCurrentGpsWrapper().getName());
        }
        if (txtGpsAccuracy != null) {
            txtGpsAccuracy.setTextColor(raceActivity.getResources().getColor(R.color.TA2_red));
            txtGpsAccuracy.setText(R.string.common_no_data);
        }
        if (txtGpsAccuracyLabel != null) {
            txtGpsAccuracyLabel.setTextColor(raceActivity.getResources().getColor(R.color.TA2_red));
        }
        if (txtGpsSpeed != null) {
            txtGpsSpeed.setText(R.string.common_no_data);
        }
        if (txtGpsFrequency != null) {
            txtGpsFrequency.setText(R.string.common_no_data);
        }
        if (txtGpsSummary != null) {
            txtGpsSummary.setText(R.string.common_no_data);
            txtGpsSummary.setTextColor(raceActivity.getResources().getColor(R.color.TA2_red));
        }
    }

    /**
     * Fills whichever GPS views the layout has: a single summary line, and/or separate label,
     * accuracy, speed and frequency views. Location accuracy above 10 is shown in selected_red and
     * 10 or less in selected_green.
     */
    public void setGpsData(String gpsWrapperName, Location loc, double currentGpsFrequency) {

        if (txtGpsSummary != null) {
            // First part is the source name followed by the formatted frequency.
            String firstPart = gpsWrapperName + " " + NationalUtils.toFrequencyString(currentGpsFrequency);

            txtGpsSummary.setTextColor(Color.WHITE);
            int accuracyColor = R.color.TA2_red;
            String secondPart = raceActivity.getString(R.string.common_no_data);
            // Without a location the second part stays the no-data string coloured TA2_red; with
            // one it becomes the formatted accuracy, prefixed "Ready! " when the accuracy is 10 or
            // less.
            if (loc != null) {
                secondPart = NationalUtils.toNationalDiatanceString(loc.getAccuracy(), raceActivity);
                if (loc.getAccuracy() > 10) {
                    accuracyColor = R.color.selected_red;
                } else {
                    accuracyColor = R.color.selected_green;
                    secondPart = "Ready! " + secondPart;
                }
            }

            String text = firstPart + " " + secondPart;
            Spannable spannableString = new SpannableString(text);
            // The span starts after firstPart and its separating space and covers exactly
            // secondPart, so only the accuracy part is coloured while the rest stays white; for a
            // firstPart of 8 characters the span runs from 9 to 9 plus secondPart's length.
            spannableString.setSpan(new ForegroundColorSpan(raceActivity.getResources().getColor(accuracyColor)), firstPart.length() + 1, firstPart.length() + 1 + secondPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGpsSummary.setText(spannableString);
        }

        int accuracyColor = R.color.TA2_red;
        if (txtGpsLabel != null) {
            txtGpsLabel.setText(gpsWrapperName);
        }
        // With no fix only frequency is reset to no-data; accuracy and speed keep their previous
        // text and just turn red.
        if (loc == null) {
            accuracyColor = R.color.selected_red;
            if (txtGpsFrequency != null) {
                txtGpsFrequency.setText(R.string.common_no_data);
            }
        } else {
            if (loc.getAccuracy() > 10) {
                accuracyColor = R.color.selected_red;
            } else {
                accuracyColor = R.color.selected_green;
            }
            if (txtGpsAccuracy != null) {
                txtGpsAccuracy.setText(NationalUtils.toNationalDiatanceString(loc.getAccuracy(), raceActivity));
            }
            if (txtGpsSpeed != null) {
                // Location.getSpeed() is a float in metres per second, boxed to Double for the
                // national speed formatter.
                txtGpsSpeed.setText(NationalUtils.toNationalSpeedStringFromMps(Double.valueOf(loc.getSpeed()), raceActivity, true));
            }
        }
        // Accuracy value and its label always share one colour.
        if (txtGpsAccuracy != null) {
            txtGpsAccuracy.setTextColor(raceActivity.getResources().getColor(accuracyColor));
        }
        if (txtGpsAccuracyLabel != null) {
            txtGpsAccuracyLabel.setTextColor(raceActivity.getResources().getColor(accuracyColor));
        }
        // Frequency is shown only with a fix, since the no-fix branch above already wrote the
        // no-data text.
        if (txtGpsFrequency != null && loc != null) {
            txtGpsFrequency.setText(NationalUtils.toFrequencyString(currentGpsFrequency));
        }
    }

    public void setCameraLabel(String cameraWrapperName) {
        if (txtCameraLabel != null) {
            txtCameraLabel.setText(cameraWrapperName);
        }
    }

    /**
     * The recent-laps panel is shown only while running, for a lap-based track configuration whose
     * track has no finish point set; otherwise it becomes INVISIBLE. The configuration is looked
     * up in LocalDataAccess by the track's configuration id, and a non-null config implies race
     * and track are non-null for the checks below.
     */
    public void showLaps(RM_Race race, boolean isRunning, LapEventType lastLapEvent) {
        if (contRecordingLaps != null) {
            RM_RaceTrackConfiguration config;
            if (race != null && race.getTrack() != null) {
                config = LocalDataAccess.getTrackConfig(race.getTrack().getConfigurationID());
            } else {
                config = null;
            }
            if (config != null && config.isLapBased() && !race.getTrack().isFinishPointSet() && isRunning) {
                // Current lap is the completed count plus one, e.g. four laps shows "5"; before
                // any lap exists it shows "Detecting" unless the last lap event was START.
                String currentLap = String.valueOf(race.getLaps().size()+1);
                if(!race.hasLaps()  && lastLapEvent != LapEventType.START) {
                    currentLap = "Detecting";
                }
                txtLapCurrent.setText(currentLap);
                RM_RaceLap bestLap = race.getFastestLap();
                // Durations are cut to int milliseconds before formatting; a missing best lap
                // shows the default lap time string.
                txtLapBest.setText(bestLap == null ? raceActivity.getString(R.string.dflt_lap_time) : TimerUtils.milisecondsToTextTime(bestLap.getDuration().intValue()));
                RM_RaceLap lap1 = null;
                RM_RaceLap lap2 = null;
                RM_RaceLap lap3 = null;

                // Slots fill oldest to newest among the last three laps: with five laps slot 1
                // gets the third, slot 2 the fourth and slot 3 the fifth; with one lap only slot 1
                // is filled.
                if (race.getLaps().size() > 2) {
                    lap3 = race.getLastLap();
                    lap2 = race.getLaps().get(race.getLaps().size() - 2);
                    lap1 = race.getLaps().get(race.getLaps().size() - 3);
                } else if (race.getLaps().size() == 2) {
                    lap2 = race.getLastLap();
                    lap1 = race.getLaps().get(race.getLaps().size() - 2);
                } else if (race.getLaps().size() == 1) {
                    lap1 = race.getLastLap();
                }
                // Labels use each lap's own order value, not its slot, and empty slots fall back
                // to "Lap1" to "Lap3".
                txtLap3Number.setText(lap3 == null ? "Lap3" : "Lap" + lap3.getOrder());
                txtLap2Number.setText(lap2 == null ? "Lap2" : "Lap" + lap2.getOrder());
                txtLap1Number.setText(lap1 == null ? "Lap1" : "Lap" + lap1.getOrder());

                // Empty slots show the default lap time string.
                txtLap3.setText(lap3 == null ? raceActivity.getString(R.string.dflt_lap_time) : TimerUtils.milisecondsToTextTime(lap3.getDuration().intValue()));
                txtLap2.setText(lap2 == null ? raceActivity.getString(R.string.dflt_lap_time) : TimerUtils.milisecondsToTextTime(lap2.getDuration().intValue()));
                txtLap1.setText(lap1 == null ? raceActivity.getString(R.string.dflt_lap_time) : TimerUtils.milisecondsToTextTime(lap1.getDuration().intValue()));

                contRecordingLaps.setVisibility(View.VISIBLE);
            } else {
                contRecordingLaps.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every lookup may return null when the chosen layout lacks that id, which is why the setters
     * test their views before use.
     */
    private void init(RaceActivity raceActivity) {
        this.raceActivity = raceActivity;

        root = raceActivity.findViewById(R.id.view_root);
        tvTimer = (TextView) raceActivity.findViewById(R.id.txt_timer);
        btnStart = (ToggleButton)raceActivity.findViewById(R.id.btn_start);
        txtDebugMessage = (TextView) raceActivity.findViewById(R.id.txt_dbg);
        imgToggleCam = (ImageView) raceActivity.findViewById(R.id.btn_toggle_cam);
        imgSwitchGpsSource = (ImageView) raceActivity.findViewById(R.id.btn_switch_gps);
        txtLap = (TextView) raceActivity.findViewById(R.id.txt_lap);
        txtBestLap = (TextView) raceActivity.findViewById(R.id.txt_best_lap);
        txtLastLap = (TextView) raceActivity.findViewById(R.id.txt_last_lap);
        txtAutostart = (TextView) raceActivity.findViewById(R.id.txt_autostart);
        txtTrackName = (TextView) raceActivity.findViewById(R.id.txt_track);
        vVideoFader = raceActivity.findViewById(R.id.video_fader);
        contControlls = (ViewGroup) raceActivity.findViewById(R.id.cont_controlls);
        contLapInfo = (ViewGroup) raceActivity.findViewById(R.id.cont_laps_info);
        contAdditionalInfo = (ViewGroup) raceActivity.findViewById(R.id.cont_additional);
        txtCameraLabel = (TextView) raceActivity.findViewById(R.id.txt_camera_type);
        txtGpsLabel = (TextView) raceActivity.findViewById(R.id.txt_gps_type);
        txtGpsAccuracy = (TextView) raceActivity.findViewById(R.id.txt_gps_accuracy);
        txtGpsSpeed = (TextView) raceActivity.findViewById(R.id.txt_gps_speed);
        txtGpsAccuracyLabel = (TextView) raceActivity.findViewById(R.id.txt_gps_accuracy_label);
        txtGpsFrequency = (TextView) raceActivity.findViewById(R.id.txt_gps_frequency);
        txtGpsSummary = (TextView) raceActivity.findViewById(R.id.txt_gps_summary);
        // The debug text view is hidden outside alpha builds.
        if (!BuildConfig.APP_BUILD_TYPE.isAlpha() && txtDebugMessage != null) {
            txtDebugMessage.setVisibility(View.GONE);
        }
        // The recent-lap child views are looked up only when their container exists, matching the
        // container check that guards their use in showLaps.
        contRecordingLaps = (ViewGroup) raceActivity.findViewById(R.id.cont_recording_laps);
        if (contRecordingLaps != null) {
            txtLapCurrent = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_current);
            txtLapBest = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_best);

            txtLap1 = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_timing_1);
            txtLap1Number = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_label_1);
            txtLap2 = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_timing_2);
            txtLap2Number = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_label_2);
            txtLap3 = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_timing_3);
            txtLap3Number = (TextView) raceActivity.findViewById(R.id.txt_recording_laps_lap_label_3);
        }

        // The timing font is set after the cascade, so if the cascade also touches the timer, the
        // timing font is the one left on it.
        UIUtils.setCommonFontCascade(root);
        UIUtils.setTimingFont(tvTimer);

        // In alpha builds each tap on the timer steps through six previews: three messages, the
        // finish message with a sample time, the default timer text, then the blink animation.
        if (BuildConfig.APP_BUILD_TYPE.isAlpha()) {
            tvTimer.setOnClickListener(new View.OnClickListener() {
                // Tap counter owned by the anonymous listener, so it persists across taps.
                int m = 0;

                @Override
                public void onClick(View view) {
                    switch (m) {
                        case 0:
                            tvTimer.setText(R.string.msg_first_lap_started);
                            break;
                        case 1:
                            tvTimer.setText(R.string.msg_started);
                            break;
                        case 2:
                            tvTimer.setText(R.string.msg_finish);
                            break;
                        case 3:
                            tvTimer.setText(raceActivity.getString(R.string.msg_finish) + "\n" + "[00.00:00]");
                            break;
                        case 4:
                            tvTimer.setText(raceActivity.getString(R.string.dflt_timer));
                            break;
                        case 5:
                            tvTimer.startAnimation(raceActivity.loadTimerBlinkAnimation());
                            break;
                    }
                    // After case 5 the counter wraps to 0, so the seventh tap shows the first
                    // message again.
                    if (m == 5) {
                        m = 0;
                    } else {
                        m++;
                    }
                }
            });
        }
    }

    /**
     * Pairs timer text with a background colour resource; a new instance starts black with
     * "00:00.00", and fromString replaces only the text, keeping the black background.
     */
    public static final class TimerState {
        public static final int BG_BLACK = R.color.race_recording_bg_black;
        public static final int BG_GREEN =  R.color.race_recording_bg_green;
        public static final int BG_RED = R.color.race_recording_bg_red;
        public String text;
        public int background;

        public TimerState() {
            background = BG_BLACK;
            text = "00:00.00";
        }

        public static TimerState fromString(String str) {
            TimerState ts = new TimerState();
            ts.text = str;
            return ts;
        }
    }

}
