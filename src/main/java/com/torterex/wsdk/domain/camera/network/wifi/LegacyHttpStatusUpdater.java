/*
 * Polls a camera over Wi-Fi on one background thread, turning the command sender's replies into
 * field updates on the camera object and reporting which field groups changed. Starting status
 * schedules a task that reschedules itself; each run first reads the BacPac status (attachment,
 * Wi-Fi level, power, readiness, battery). Only when the camera is on does it pick a settings
 * strategy from the camera model, which fetches and applies mode, shutter, card counts and the
 * settings bag. Every apply step compares reported values with the camera's current ones and adds
 * a CameraFields group to one per-poll set only on change; observers get that set once per poll.
 * Stopping shuts the executor down, which ends the chain.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.os.SystemClock;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.SettingHelper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates the logic for parsing legacy camera status over http.
 * 
 */
public class LegacyHttpStatusUpdater extends StatusUpdaterBase
{
    public static final String TAG = LegacyHttpStatusUpdater.class.getSimpleName();

    /**
     * Numeric mode codes read from the settings reply and mapped by toCameraMode; 6 has no
     * constant, so it maps to Unknown like any other unlisted value.
     */
    public static class CameraMode
    {
        public static final int CAM_MODE_VIDEO = 0;
        public static final int CAM_MODE_PHOTO = 1;
        public static final int CAM_MODE_BURST = 2;
        public static final int CAM_MODE_TIMELAPSE = 3;
        public static final int CAM_MODE_SELF_TIMER = 4;
        public static final int CAM_MODE_PLAYBACK = 5;
        public static final int CAM_MODE_SETTINGS = 7;
        public static final int CAM_MODE_DUAL_MODE = 8;
        public static final int CAM_MODE_UNKNOWN = -1;
    }

    /**
     * True until the first extended-settings apply finishes, and never set back, so only that
     * first apply can report OtaReconnectFailed, even across stop and restart.
     */
    private boolean isFirstPoll = true;
    private final LegacyCameraCommandSender commandSender;
    private static final long SD_MISSING_VALUE = 65535;

    /**
     * One instance per strategy, shared by all polls; strategyFor picks one per poll, and the
     * third strategy delegates to the second.
     */
    private final CameraStatusStrategy hero2Status = new Hero2CameraStatus();
    private final CameraStatusStrategy mavericksStatus = new MavericksCameraStatus();
    private final CameraStatusStrategy indonesiaStatus = new IndonesiaCameraStatus();
    /**
     * Null while not polling; ensureExecutor creates it lazily and onStopStatus shuts it down and
     * nulls it.
     */
    private ScheduledExecutorService pollExecutor;

    LegacyHttpStatusUpdater(Context context, IDisconnectionMonitor disconnectionMonitor,
            LegacyCameraCommandSender commandSender)
    {
        super(context, disconnectionMonitor, GpNetworkType.WIFI);
        this.commandSender = commandSender;
    }

    @Override
    public boolean supportsStatus(int statusId)
    {
        // Only the STANDARD status id is served; any other id returns false.
        return (statusId == StatusUpdaterManager.STANDARD);
    }

    @Override
    protected void onStartStatus(GoProCamera camera)
    {
        ensureExecutor();
        // The first poll runs at once; later polls are scheduled by the task itself after each
        // poll ends, so polls never overlap.
        pollExecutor.schedule(new StatusPollTask(camera), 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onStopStatus()
    {
        if (pollExecutor != null)
        {
            Log.i(TAG, "shutdown polling");
            // shutdownNow interrupts a running poll and drops the pending rescheduled task;
            // nulling the field lets a later onStartStatus build a fresh executor, since a
            // shut-down executor rejects new tasks.
            pollExecutor.shutdownNow();
            pollExecutor = null;
        }
    }

    @Override
    public void finish()
    {
        onStopStatus();
    }

    private static boolean isSdMissing(long photosOnCard)
    {
        return (photosOnCard == SD_MISSING_VALUE);
    }

    private static boolean isSdFull(long photosAvailable, long videoAvailable)
    {
        // The card counts as full only when both remaining counts are zero; photos 0 with video 12
        // is not full.
        return (photosAvailable == 0) && (videoAvailable == 0);
    }

    /**
     * The video and photo codes are refined from settings read through SettingHelper, so the
     * result depends on the bag applied just before it in the same poll; for example, code 1 with
     * continuous shot enabled gives ContinuousShot.
     */
    private CameraModes toCameraMode(GoProCamera camera, int modeNumber)
    {
        CameraModes mode = null;
        switch (modeNumber)
        {
        case CameraMode.CAM_MODE_VIDEO:
            if (SettingHelper.isPhotoPlusVideoEnabled(camera))
            {
                mode = CameraModes.VideoPlusPhoto;
            }
            else
            {
                mode = CameraModes.Video;
            }
            break;
        case CameraMode.CAM_MODE_PHOTO:
            if (SettingHelper.isContinuousShotEnabled(camera))
            {
                mode = CameraModes.ContinuousShot;
            }
            else
            {
                mode = CameraModes.Photo;
            }
            break;
        case CameraMode.CAM_MODE_BURST:
            mode = CameraModes.Burst;
            break;
        case CameraMode.CAM_MODE_TIMELAPSE:
            mode = CameraModes.TimeLapse;
            break;
        case CameraMode.CAM_MODE_SELF_TIMER:
            mode = CameraModes.SelfTimer;
            break;
        case CameraMode.CAM_MODE_PLAYBACK:
            mode = CameraModes.Playback;
            break;
        case CameraMode.CAM_MODE_SETTINGS:
            mode = CameraModes.Settings;
            break;
        case CameraMode.CAM_MODE_DUAL_MODE:
            mode = CameraModes.DualHero;
            break;
        default:
            mode = CameraModes.Unknown;
            break;
        }
        return mode;
    }

    /**
     * The long is cut to its low 32 bits; the top byte is hours, the next minutes, the next
     * seconds, and the low byte is ignored. Example: 0x01020300 gives 1*3600 + 2*60 + 3 = 3723.
     */
    private static int toPlaybackSeconds(long cameraTime)
    {
        int t = (int) cameraTime;
        int hours = ((t & 0xff000000) >> 24);
        int minutes = ((t & 0x00ff0000) >> 16);
        int seconds = ((t & 0x0000ff00) >> 8);
        return (hours * 60 * 60) + (minutes * 60) + seconds;
    }

    private void pollStatus(GoProCamera camera)
    {
        // Collects the groups from every apply step of this poll; the finally block sends it even
        // when a step returns early or throws.
        EnumSet<CameraFields> changedFields = EnumSet.noneOf(CameraFields.class);

        // Assume Preview is enabled since Hero 2, Mavericks and Indonesia BacPacs do not report this.
        camera.setPreviewSupported(true);

        // Because notifying sits in finally, changes found before an early return (failed settings
        // fetch, camera off) are still delivered.
        try
        {
            try
            {
                BacPacStatus bacPacStatus = this.commandSender.getBacpacStatus();
                applyBacPacStatus(camera, bacPacStatus, changedFields);
                SystemClock.sleep(10); // TODO: We need to fix this in the networkSection of the code that issues
                                       // requests. Not here.
            }
            catch (Exception e)
            {
                // The poll ends without a settings fetch; the next scheduled poll tries again.
                Log.w(TAG, "FAIL: BacPac Status not received", e);
                // TODO add stat tracking
                return;
            }

            // If power isn't in a "on" state do not query the other status values. (secondary poll)
            if (!camera.isCameraOn())
            {
                // isCameraOn now holds the value just applied from the BacPac status, so a
                // power-off seen in this poll skips the settings request.
                return;
            }

            // Get Camera Settings
            CameraStatusStrategy strategy = strategyFor(camera.getModel());
            // The strategy is picked again each poll from the camera model.
            strategy.getCameraSettings(camera, changedFields);
        }
        finally
        {
            // Observers are called only when at least one group changed.
            if (changedFields.size() > 0)
            {
                // Fire SettingChanged
                camera.notifyObservers(changedFields);
            }
        }
    }

    /**
     * A null status changes nothing. Attachment, Wi-Fi level and power changes fold into
     * CameraPower, readiness and BOSS readiness into CameraReady, battery into
     * BatteryLevelsAndTime. All apply methods lock the same updater instance.
     */
    private synchronized void applyBacPacStatus(GoProCamera camera, BacPacStatus bacPacStatus,
            EnumSet<CameraFields> changedEvents)
    {
        if (bacPacStatus != null)
        {
            boolean fireCameraPower = false;
            boolean fireCameraCtrlStatus = false;

            boolean isCameraAttached = bacPacStatus.isCameraAttached();
            if (isCameraAttached != camera.isCameraAttached())
            {
                camera.setCameraAttached(isCameraAttached);
                fireCameraPower = true;
            }

            int wifiLevel = bacPacStatus.getWifiLevel();
            if (camera.getWifiLevel() != wifiLevel)
            {
                camera.setWifiLevel(wifiLevel);
                fireCameraPower = true;
            }

            boolean isOn = bacPacStatus.isCameraOn();
            if (isOn != camera.isCameraOn())
            {
                Log.d(
                        TAG,
                        String.format("Camera Power changed from %s to %s", camera.isCameraOn(),
                                isOn));
                camera.setCameraOn(isOn);
                // On power-off the readiness flags are cleared first, so the readiness checks
                // below compare against false; if the status still reports ready, CameraReady is
                // added as well.
                if (isOn == false)
                {
                    // Power, clear everything
                    camera.setCameraAttached(false);
                    camera.setBOSSReady(false);
                    camera.setCameraReady(false);

                    // clear is_preview_active and is_preview_available.
                    camera.setBooleanSetting("is_preview_active", false);
                    camera.setBooleanSetting("is_preview_available", true); // Hack so that the viewfinder looks normal if turned off with a non default viewfinder.
                    camera.setLocateOn(false);
                }
                fireCameraPower = true;
            }

            if (fireCameraPower)
            {
                Log.d(TAG, "bacpac fields changed");
                changedEvents.add(CameraFields.CameraPower);
            }

            boolean cameraReady = bacPacStatus.isCameraReady();
            if (cameraReady != camera.isCameraReady())
            {
                camera.setCameraReady(cameraReady);
                fireCameraCtrlStatus = true;
            }

            boolean bossReady = bacPacStatus.isBossReady();
            if (bossReady != camera.isBOSSReady())
            {
                camera.setBOSSReady(bossReady);
                fireCameraCtrlStatus = true;
            }

            if (fireCameraCtrlStatus)
            {
                changedEvents.add(CameraFields.CameraReady);
            }

            // Update of Battery Level
            int batteryLevel = bacPacStatus.getBatteryLevel();
            if (camera.getBacPacBatteryLevel() != batteryLevel)
            {
                camera.setBacPacBatteryLevel(batteryLevel);
                changedEvents.add(CameraFields.BatteryLevelsAndTime);
            }
        }
    }

    private synchronized void applyCameraSettings(GoProCamera camera, CamFields camFields,
            EnumSet<CameraFields> changedEvents)
    {
        // The bag is applied first so toCameraMode below sees this poll's settings; its return
        // value seeds fireGeneral. Any change here adds both General and GeneralExtended.
        boolean fireGeneral = camera.updateSettings(camFields.getSettingsBag(), changedEvents);

        // Map the mode
        CameraModes newMode = toCameraMode(camera, camFields.getMode());
        if (camera.getMode() != newMode)
        {
            camera.setMode(newMode);
            fireGeneral = true;
            changedEvents.add(CameraFields.Mode);
        }

        if (camFields.getSettingsBag().containsKey("is_preview_available"))
        {
            // A value above zero means preview is available, and busy is its inverse; if the key
            // is absent, the busy flag keeps its last value.
            boolean isPreviewAvailable = camFields.getSettingsBag().get("is_preview_available").intValue() > 0;
            boolean cameraBusy = !isPreviewAvailable;
            if (cameraBusy != camera.isCameraBusy())
            {
                camera.setCameraBusy(cameraBusy);
                fireGeneral = true; // TODO: Should I have to set events in more then one place?
            }
        }

        // TODO: Do we really need to do this? Can't we just update the bag?
        boolean isLocateOn = camFields.isLocateOn();
        if (camera.isLocateOn() != isLocateOn)
        {
            camera.setLocateOn(isLocateOn);
            fireGeneral = true;
        }

        boolean isShutterOn = camFields.isShutterOn();
        // Reads the mode stored just above, so a switch into Burst in this poll already applies,
        // and uses the busy flag set above.
        if (camera.getMode() == CameraModes.Burst)
        { // The camera was always off in Burst on Hero 2. But it's also busy. If it's always busy, we have nothing to
          // wait on for burst. Internal counter will correct it.
            isShutterOn = (isShutterOn || camera.isCameraBusy());
        }
        if (camera.isShutterOn() != isShutterOn)
        {
            camera.setShutterOn(isShutterOn);
            fireGeneral = true;
        }
        if (camera.getPhotosOnCard() != camFields.getPhotosOncard())
        {
            camera.setPhotosOnCard(camFields.getPhotosOncard());
            // The missing flag is recomputed only when the photo count changes, from the newly
            // stored count.
            camera.setSdMissing(isSdMissing(camera.getPhotosOnCard()));
            fireGeneral = true;
        }
        if (camera.getPhotosAvailable() != camFields.getPhotosAvailable())
        {
            camera.setPhotosAvailable(camFields.getPhotosAvailable());
            // Here the video count is still the old value; if it also changes, the step below
            // recomputes the flag. Example: photos 5 to 0 with video already 0 makes the card full
            // at this step.
            camera.setSdFull(isSdFull(camera.getPhotosAvailable(), camera.getVideoAvailable()));

            fireGeneral = true;
        }
        if (camera.getVideoAvailable() != camFields.getVideoAvailable())
        {
            camera.setVideoAvailable(camFields.getVideoAvailable());
            // Recomputed here too, because a change in either count alone can change the result.
            camera.setSdFull(isSdFull(camera.getPhotosAvailable(), camera.getVideoAvailable()));
            fireGeneral = true;
        }
        if (camera.getVideoOnCard() != camFields.getVideoOncard())
        {
            camera.setVideoOnCard(camFields.getVideoOncard());
            fireGeneral = true;
        }

        if (fireGeneral)
        {
            changedEvents.add(CameraFields.General);
            changedEvents.add(CameraFields.GeneralExtended);
        }
    }

    /**
     * Runs the basic apply (which already applies the bag) and then applies the same bag again;
     * the second call's return seeds fireSettingsChanged, which only ever adds GeneralExtended.
     */
    private synchronized void applyExtendedSettings(GoProCamera camera, CamFields camFields,
            EnumSet<CameraFields> changedEvents)
    {
        // First apply the rest
        applyCameraSettings(camera, camFields, changedEvents);

        Map<String, Number> bag = camFields.getSettingsBag();
        boolean fireSettingsChanged = camera.updateSettings(bag, changedEvents);

        boolean isProtuneDefaultVideo = camFields.isProtuneDefault();
        if (camera.isProtuneDefaultVideo() != isProtuneDefaultVideo)
        {
            camera.setIsProtuneDefaultVideo(isProtuneDefaultVideo);
            fireSettingsChanged = true;
        }

        // First time initialization
        if (!camera.isProtuneDefaultPhoto())
        {
            camera.setIsProtuneDefaultPhoto(true);
            fireSettingsChanged = true;
        }
        if (!camera.isProtuneDefaultMultishot())
        {
            camera.setIsProtuneDefaultMultishot(true);
            fireSettingsChanged = true;
        }

        // Looping is on when the "camera/LO" value is above zero.
        boolean isLoopingIsOn = bag.get("camera/LO").intValue() > 0;
        if (camera.isLoopingOn() != isLoopingIsOn)
        {
            // The stored flag differs from the reported one here, so flipping it makes them equal.
            camera.setIsLoopingOn(!camera.isLoopingOn());
            fireSettingsChanged = true;
        }

        // Convert the packed playback position to seconds.
        int playbackSeconds = toPlaybackSeconds(camFields.getPlaybackPos());

        // The unpacked seconds are stored as both playback position and multishot countdown
        // whenever they change.
        if (camera.getPlayBackPosition() != playbackSeconds)
        {
            camera.setPlayBackPosition(playbackSeconds);
            // TODO: We should have no place setting multishot countdown
            camera.setMultiShotCountdown(playbackSeconds);
            fireSettingsChanged = true;
        }

        if (isFirstPoll)
        {
            // Checked only on the first extended apply, so OtaReconnectFailed is reported at most
            // once per updater.
            if (camera.isInOtaMode())
            {
                changedEvents.add(CameraFields.OtaReconnectFailed);
            }
        }

        if (fireSettingsChanged)
        {
            changedEvents.add(CameraFields.GeneralExtended);
        }

        // Cleared after every call, so later polls skip the OTA check.
        isFirstPoll = false;
    }

    /**
     * Only merges the secondary bag; any change adds GeneralExtended.
     */
    private synchronized void applySecondarySettings(GoProCamera camera, Map<String, Number> bag, EnumSet<CameraFields> changedEvents)
    {
        boolean fireSettingsChanged = camera.updateSettings(bag, changedEvents);
        if (fireSettingsChanged)
        {
            changedEvents.add(CameraFields.GeneralExtended);
        }
    }

    private void ensureExecutor()
    {
        if (pollExecutor == null)
        {
            // One named thread runs every poll, so applies and the per-poll set are never touched
            // by two polls at once.
            pollExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    return new Thread(r, "gp_status_poll_legacy");
                }
            });
        }
    }

    private class StatusPollTask implements Runnable
    {

        private final GoProCamera camera;
        /**
         * Captured when the task is built, so the task keeps using the executor it started on even
         * after the field is nulled or replaced.
         */
        private final ScheduledExecutorService executor = pollExecutor;

        public StatusPollTask(GoProCamera camera)
        {
            this.camera = camera;
        }

        @Override
        public void run()
        {
            try
            {
                pollStatus(this.camera);

                // onStopStatus interrupts this thread and shuts down the executor, so either check
                // stops the chain after the current poll.
                if ((Thread.currentThread().isInterrupted()) || (executor == null) || executor.isShutdown())
                {
                    return;
                }

                // Fixed 500 ms delay measured from the end of the previous poll, not from its
                // start.
                executor.schedule(this, 500L, TimeUnit.MILLISECONDS);
            }
            catch (Throwable t)
            {
                // The catch logs the error but does not reschedule, so polling stays stopped until
                // status is started again.
                Log.e(TAG, "poll fail", t);
            }
        }
    }

    private CameraStatusStrategy strategyFor(int cameraModel)
    {
        // Model 1 uses the basic settings request, models 2 to 4 the extended one, and any other
        // model the extended one plus the secondary request.
        switch (cameraModel)
        {
        case 1:
            return hero2Status;
        case 2:
        case 3:
        case 4:
            return mavericksStatus;
        default:
            return indonesiaStatus;
        }
    }

    /**
     * Fetches settings for the camera and applies them, adding changed groups to the set it is
     * given.
     */
    public interface CameraStatusStrategy
    {
        void getCameraSettings(GoProCamera camera, EnumSet<CameraFields> changedEvents);
    }

    public class Hero2CameraStatus implements CameraStatusStrategy
    {

        @Override
        public void getCameraSettings(GoProCamera camera, EnumSet<CameraFields> changedEvents)
        {
            CamFields camFields = null;
            try
            {
                // A null reply or a failed request leaves this poll's settings untouched; BacPac
                // changes already collected are still sent.
                camFields = commandSender.getCameraSettings();
                if (camFields == null)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "FAIL: Camera Settings not received", e);
                // TODO add stat tracking
                return;
            }

            applyCameraSettings(camera, camFields, changedEvents);
        }

    }

    public class MavericksCameraStatus implements CameraStatusStrategy
    {

        @Override
        public void getCameraSettings(GoProCamera camera, EnumSet<CameraFields> changedEvents)
        {
            CamFields camFields = null;
            try
            {
                // Uses the extended request, whose reply also carries the Protune, looping and
                // playback fields applied by applyExtendedSettings.
                camFields = commandSender.getCameraSettingsExtended();
                if (camFields == null)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "FAIL: Camera Settings not received", e);
                // TODO add stat tracking
                return;
            }

            applyExtendedSettings(camera, camFields, changedEvents);
        }

    }

    public class IndonesiaCameraStatus implements CameraStatusStrategy
    {
        private boolean isFirstRun = true;

        @Override
        public void getCameraSettings(GoProCamera camera, EnumSet<CameraFields> changedEvents)
        {
            // Runs the extended strategy first; its early return on failure does not stop the
            // secondary step below.
            mavericksStatus.getCameraSettings(camera, changedEvents);

            // The secondary settings are requested only when is3dReady reports true.
            if (camera.is3dReady())
            {
                Map<String, Number> camFields = null;
                try
                {
                    // A null reply or a failure skips only the secondary merge; groups already
                    // added by the extended step stay in the set.
                    camFields = commandSender.getSecondaryCameraSettings();
                    if (camFields == null)
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, "FAIL: Secondary Camera Settings not received", e);
                    // TODO add stat tracking
                    return;
                }

                // The secondary bag goes through updateSettings like the primary one, so the same
                // setting keys are shared.
                applySecondarySettings(camera, camFields, changedEvents);

                if (isFirstRun)
                {
                    isFirstRun = false;
                }
            }
        }
    }
}
