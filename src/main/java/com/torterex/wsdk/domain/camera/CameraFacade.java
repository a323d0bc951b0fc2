/*
 * Turns the live state of one wrapped camera into booleans and display strings for a UI: the
 * availability checks combine several camera flags, and the text getters read settings and storage
 * counters and format them. For storage text, an SD error takes precedence over a missing card,
 * and a missing card over a full one, since isCardFull is false without a card. The
 * content-on-card builders choose their text by camera mode and by whether the shutter is on.
 * Deprecated variants feed the secondary camera's counters through the same private formatters.
 * Everything is read from the camera on each call; only the three SD labels are cached.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.text.TextUtils;

import com.torterex.common.GPTextUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraSettingEnum;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;

import java.util.EnumSet;
import java.util.Locale;

public class CameraFacade {

    /**
     * Used when bit 0x80 of the raw level is set; the low seven bits fill the number, so raw 0xD0
     * (208) gives "Charging (80%)".
     */
    static final String CHARGING_FORMAT = "Charging (%d%%)";
    static final String PERCENT_FORMAT = "%d%%";
    /**
     * A secondary photo count equal to this value is read as a missing card by
     * isSecondarySDMissing.
     */
    private static final long UNAVAILABLE_COUNT = 65535;
    /**
     * Filled with the seconds text and a photo count: "0.5" and 7 give "0.5 | 07".
     */
    private static final String TIME_LAPSE_SECONDS_FORMAT = "%s | %02d";
    /**
     * Countdown and photo count, both zero-padded: 5 and 12 give "05 | 12".
     */
    private static final String COUNTDOWN_FORMAT = "%02d | %02d";
    private static final String NIGHT_LAPSE_FORMAT = "%s | %02d";
    private static final String HOURS_MINUTES_FORMAT = "%dH %02d";
    private static final String MINUTES_SECONDS_FORMAT = "%02d:%02d";
    /**
     * Combined with RESERVED_BYTES in getFreeSpaceBytes, whose sum is then multiplied by 1024; see
     * the worked example there.
     */
    private static final double BYTES_PER_PHOTO = 6667.667;
    private static final int RESERVED_BYTES = 12 * 1024;
    public static final String TAG = CameraFacade.class.getSimpleName();
    private GoProCamera camera;
    private Context context;
    private final String sdFullText, sdErrorText;
    private final String noSdCardText;

    /**
     * The three SD-state labels are resolved once here so the storage formatters can return them
     * without going back to the Context.
     */
    public CameraFacade(Context context, GoProCamera camera) {
        this.camera = camera;
        this.context = context;

        sdFullText = context.getString(R.string.sd_card_full);
        sdErrorText = context.getString(R.string.sd_card_error);
        noSdCardText = context.getString(R.string.no_sd_card);
    }

    // camera status get methods
    public GpVersion getDualHeroBacPacVersion() {
        return camera.getDualHeroBacPacVersion();
    }

    public boolean isShutterOn(){
        return camera.isShutterOn();
    }

    @Deprecated
    public String getCameraName() {
        return camera.getName();
    }

    public String getBacPacSSID() {
        return camera.getBacPacSSID();
    }

    public CameraModes getMode() {
        return camera.getMode();
    }

    /**
     * Levels 0 and 1 both count as a weak signal.
     */
    public boolean isWifiSignalLow() {
        return camera.getWifiLevel() <= 1;
    }

    /**
     * Only a level of zero or below counts as low; isCameraBatteryLowOta uses the wider bound of
     * 1.
     */
    public boolean isBatteryLow() {
        return isBatteryLevelEmpty(getCameraBatteryLevel());
    }

    @Deprecated
    public boolean isSecondaryCameraBatteryLow() {
        return isBatteryLevelEmpty(camera.getSecondaryCameraBatteryLevel());
    }

    private boolean isBatteryLevelEmpty(int level) {
        return level <= 0;
    }

    /**
     * All five conditions must hold; the command-support check runs first, so an unsupported
     * camera short-circuits before the state flags are read.
     */
    public boolean isCameraReadyForPreview() {
        return camera.isCommandSupported("GPCAMERA_PREVIEW_ENABLED") && camera.isCameraAttached() && camera.isCameraReady() && camera.isBOSSReady() && camera.isCameraOn();
    }

    public boolean isCameraBatteryLowOta() {
        return getCameraBatteryLevel() <= 1;
    }

    /**
     * Checks for a null camera before anything else. A busy camera blocks the shutter except in
     * SelfTimer, TimeLapse and NightLapse, and since isCameraBusy below reports busy only in photo
     * and multi-shot groups, a busy camera in a video mode does not block it either.
     */
    public boolean isShutterAvailable() {
        return camera != null && camera.isCommandSupported("GPCAMERA_SHUTTER") &&
                camera.isCameraAttached() &&
                camera.isBOSSReady() &&
                camera.isCameraOn() &&
                !isSDFull() &&
                !isSDMissing() &&
                !(isCameraBusy()
                        && camera.getMode() != CameraModes.SelfTimer
                        && camera.getMode() != CameraModes.TimeLapse
                        && camera.getMode() != CameraModes.NightLapse);
    }

    /**
     * Narrows the camera's own busy flag to the photo and multi-shot mode groups; a busy camera in
     * any other group reports false here.
     */
    public boolean isCameraBusy(){
        final boolean isPhotoMode = camera.getMode().getGroup() == CameraModes.ModeGroup.Multishot || camera.getMode().getGroup() == CameraModes.ModeGroup.Photo;
        return camera.isCameraBusy() && isPhotoMode;
    }

    /**
     * Uses the camera's unfiltered busy flag, unlike isCameraBusy above, so controls are off in
     * every mode while the camera is busy or the shutter is on.
     */
    public boolean isControlsAvailable() {
        return camera.isCameraAttached() &&
                camera.isBOSSReady() &&
                camera.isCameraOn() &&
                !camera.isShutterOn() &&
                !camera.isCameraBusy() &&
                !camera.is3dCamerasIncompatible();
    }

    /**
     * Same as isControlsAvailable plus an SD card being present.
     */
    public boolean isMediaAvailable() {
        return isControlsAvailable() &&
                !isSDMissing();
    }

    /**
     * Highlight tagging is offered only while the shutter is on, and the playback variant below
     * only while it is off.
     */
    public boolean isHiLightAvailable() {
        return camera.isShutterOn() && camera.isCommandSupported("GPCAMERA_TAG_MOMENT");
    }

    public boolean isHiLightDuringPlaybackAvailable() {
        return !camera.isShutterOn() && camera.isCommandSupported("GPCAMERA_HILIGHT_PLAYBACK_MOMENT");
    }

    /**
     * True only for a set holding exactly that one field; an empty set or one with any other field
     * returns false.
     */
    public boolean isOnlyBatteryOrTimeChanged(EnumSet<CameraFields> fields) {
        return fields.contains(CameraFields.BatteryLevelsAndTime) && fields.size() == 1;
    }


    //settings get methods

    public String getVideoWhiteBalanceText() {
        return camera.getSettingSelectedName(CameraSettingEnum.VIDEO_PROTUNE_WHITE_BALANCE);
    }

    public String getPhotoWhiteBalanceText() {
        return camera.getSettingSelectedName(CameraSettingEnum.PHOTO_PROTUNE_WHITE_BALANCE);
    }

    public String getMultiShotWhiteBalanceText() {
        return camera.getSettingSelectedName(CameraSettingEnum.MULTI_SHOT_PROTUNE_WHITE_BALANCE);
    }

    /**
     * Returns 0 when the camera has no version object; the minor version below does the same.
     */
    public int getCameraMajorVersion() {
        return camera.getCameraVersionObj() == null ? 0 : camera.getCameraVersionObj().getMajorVersion();
    }

    public int getCameraMinorVersion() {
        return camera.getCameraVersionObj() == null ? 0 : camera.getCameraVersionObj().getMinorVersion();
    }

    public String getCameraVersion() {
        return camera.getCameraVersion();
    }

    public String getBacPacVersion() {
        return camera.getWiFiFwVersion();
    }

    /**
     * With abbr set only the first character is kept, so "Wide" becomes "W"; a missing setting
     * yields an empty string, while a null or empty selected name is returned as is.
     */
    public String getFieldOfViewText(boolean abbr) {
        String selectedName;
        GoProSetting fovSetting = camera.findSetting(CameraSettingEnum.VIDEO_FOV);
        if (fovSetting == null) {
            selectedName = "";
        } else {
            selectedName = fovSetting.getSelectedName();
            if (abbr && !TextUtils.isEmpty(selectedName)) {
                selectedName = selectedName.substring(0, 1);
            }
        }
        return selectedName;
    }

    public String getBurstRateText() {
        // Model 1 gets a fixed "10/1" instead of reading the burst-rate setting.
        return camera.getModel() == 1 ? "10/1" : camera.getSettingSelectedName(CameraSettingEnum.MULTI_SHOT_BURST_RATE);
    }

    public String getFrameRateText() {
        return camera.getSettingSelectedName(CameraSettingEnum.VIDEO_FPS);
    }

    public String getVideoPlusPhotoRateText() {
        return camera.getSettingSelectedName(CameraSettingEnum.VIDEO_PIV);
    }

    public String getVideoTimelapseRateText() {
        return camera.getSettingSelectedName(CameraSettingEnum.VIDEO_TIMELAPSE_RATE);
    }

    public String getVideoLoopingText() {
        return camera.getSettingSelectedName(CameraSettingEnum.VIDEO_LOOPING);
    }

    public String getPhotoResolutionText() {
        return camera.getSettingSelectedName(CameraSettingEnum.PHOTO_RESOLUTION);
    }

    public String getContinuousRateText() {
        return camera.getSettingSelectedName(CameraSettingEnum.PHOTO_CONTINUOUS_RATE);
    }

    public String getShutterExposureText() {
        return camera.getSettingSelectedName(CameraSettingEnum.PHOTO_EXPOSURE_TIME);
    }

    public String getVideoResolutionText() {
        // Model 1 looks its resolution up by the key "camera/VR" instead of by the enum setting.
        return camera.getModel() == 1 ? camera.getSettingSelectedName("camera/VR") : camera.getSettingSelectedName(CameraSettingEnum.VIDEO_RESOLUTION);
    }

    public String getMultiShotResolutionText() {
        // Falls back to the photo resolution when the camera has no multi-shot resolution setting.
        return camera.findSetting(CameraSettingEnum.MULTI_SHOT_RESOLUTION) != null ? camera.getSettingSelectedName(CameraSettingEnum.MULTI_SHOT_RESOLUTION) : getPhotoResolutionText();
    }

    public String getTimeLapseSeconds() {
        // A selected value of 0 is shown as "0.5"; any other value prints as its integer, so 5
        // gives "5".
        final int seconds = camera.getSettingSelectedValue(CameraSettingEnum.MULTI_SHOT_TIMELAPSE_RATE);
        return seconds == 0 ? "0.5" : String.valueOf(seconds);
    }

    public String getTimeLapseText() {
        return camera.getSettingSelectedName(CameraSettingEnum.MULTI_SHOT_TIMELAPSE_RATE);
    }

    public String getNightLapseText() {
        return camera.getSettingSelectedName(CameraSettingEnum.MULTI_SHOT_NIGHTLAPSE_RATE);
    }

    // video available left on card
    public String getVideosAvailable() {
        String videosAvailableText;
        // An SD error is reported before a missing card; otherwise the remaining seconds go
        // through formatDuration, which fills the format with minutes then seconds.
        if (camera.isSdError()) {
            videosAvailableText = sdErrorText;
        } else if (camera.isSdMissing()) {
            videosAvailableText = noSdCardText;
        } else {
            final long videoAvailableSeconds = camera.getVideoAvailable();
            videosAvailableText = formatDuration(videoAvailableSeconds, HOURS_MINUTES_FORMAT);
        }
        return videosAvailableText;
    }

    public String getVideoDetailsExpanded() {
        String videoDetails;
        // Empty when the card is missing or in error; otherwise the counter in its hours form is
        // joined to the remaining video time with " / ".
        if (camera.isSdMissing() || camera.isSdError()) {
            videoDetails = "";
        } else {
                videoDetails = getCountDownTimerAsString(true) + " / " + getVideosAvailableDetail();
        }
        return videoDetails;
    }

    // video available left on card displayed in expanded mode
    public String getVideosAvailableDetail() {
        return formatVideosAvailableDetail(camera.getPhotosAvailable(), camera.getVideoAvailable());
    }

    // video available left on card displayed in expanded mode
    @Deprecated
    public String getSecondaryVideosAvailableDetail() {
        return formatVideosAvailableDetail(camera.getSecondaryCameraAvailablePhotoCount(), camera.getSecondaryCameraAvailableVideoMinutes());
    }

    private String formatVideosAvailableDetail(long photosAvailable, long videoAvailable) {
        String videosAvailableDetailsText;
        // A full card shows a fixed "00:00"; otherwise 754 seconds formats as "12:34".
        if (isCardFull(photosAvailable, videoAvailable)) {
            videosAvailableDetailsText = "00:00";
        } else {
            videosAvailableDetailsText = formatDuration(videoAvailable, MINUTES_SECONDS_FORMAT);
        }

        return videosAvailableDetailsText;
    }

    // photos available left on card
    public String getPhotosAvailable() {
        String photosAvailableText;
        if (camera.isSdError()) {
            photosAvailableText = sdErrorText;
        } else if (camera.isSdMissing()) {
            photosAvailableText = noSdCardText;
        } else {
            photosAvailableText = String.valueOf(camera.getPhotosAvailable());
        }
        return photosAvailableText;
    }

    // photos displayed in expanded mode
    public String getPhotosAvailableDetail() {
        return formatPhotosAvailableDetail(camera.getPhotosAvailable(), camera.getVideoAvailable());
    }

    private String formatPhotosAvailableDetail(long photosAvailable, long videoAvailable) {
        String photosAvailableDetailText;
        // No missing-card branch is needed: isCardFull is false without a card, so a missing card
        // falls through to the plain count.
        if (camera.isSdError()) {
            photosAvailableDetailText = sdErrorText;
        } else if (isCardFull(photosAvailable, videoAvailable)) {
            photosAvailableDetailText = sdFullText;
        } else {
            photosAvailableDetailText = String.valueOf(photosAvailable);
        }
        return photosAvailableDetailText;
    }

    // number of photos on card
    public String getPhotosOnCard() {
        return formatPhotosOnCard(camera.getPhotosOnCard());
    }

    private String formatPhotosOnCard(long photosOnCard) {
        return formatCardCount(photosOnCard);
    }

    // number of videos on card
    public String getVideosOnCard() {
        return formatVideosOnCard(camera.getVideoOnCard());
    }

    private String formatVideosOnCard(long videoOnCard) {
        return formatCardCount(videoOnCard);
    }

    /**
     * Shared by the photo and video count formatters: error text, then no-card text, then the
     * number.
     */
    private String formatCardCount(long cardCount) {
        String contentCountOnCardText;
        if (camera.isSdError()) {
            contentCountOnCardText = sdErrorText;
        } else if (camera.isSdMissing()) {
            contentCountOnCardText = noSdCardText;
        } else {
            contentCountOnCardText = String.valueOf(cardCount);
        }
        return contentCountOnCardText;
    }

    public boolean isSDMissing() {
        return camera.isSdMissing();
    }

    @Deprecated
    public boolean isSecondarySDMissing() {
        // Treats a secondary photo count of exactly UNAVAILABLE_COUNT (65535) as a missing card.
        return camera.getSecondaryCameraAvailablePhotoCount() == UNAVAILABLE_COUNT;
    }

    public boolean isCameraOn() {
        return camera.isCameraOn();
    }

    public boolean isSDFull() {
        return camera.isSdFull();
    }

    @Deprecated
    public boolean isSecondarySdFull() {
        return isCardFull(camera.getSecondaryCameraAvailablePhotoCount(), camera.getSecondaryCameraAvailableVideoMinutes());
    }

    private boolean isCardFull(long photosAvailable, long videoAvailable) {
        // Full means a card is present and both counters are zero; 0 photos with 5 seconds of
        // video left is not full.
        return !camera.isSdMissing() && photosAvailable == 0 && videoAvailable == 0;
    }

    @Deprecated
    public boolean is3dReady() {
        return camera.is3dReady();
    }

    public String getContentOnCard() {
        String contentOnCardText;
        if (camera.isSdError()) {
            contentOnCardText = sdErrorText;
        } else {
            // Only the error case is decided here; full and missing cards are resolved inside
            // getContentOnCardText and its count formatter.
            contentOnCardText = getContentOnCardText(camera.getMode(),
                    camera.getVideoOnCard(),
                    camera.getPhotosOnCard(),
                    camera.getPhotosAvailable(),
                    camera.getVideoAvailable());
        }
        return contentOnCardText;
    }

    // secondary camera content on card
    @Deprecated
    public String getContentOnCardSecondary() {
        // DualHero is shown as Photo for the secondary camera, so its card text follows the photo
        // branch.
        CameraModes mode = camera.getMode() == CameraModes.DualHero ? CameraModes.Photo : camera.getMode();
        return getContentOnCardText(mode,
                camera.getSecondaryCameraStoredVideoCount(),
                camera.getSecondaryCameraStoredPhotoCount(),
                camera.getSecondaryCameraAvailablePhotoCount(),
                camera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Argument order is video count before photo count, the reverse of
     * getContentOnCardExpandedText.
     */
    private String getContentOnCardText(CameraModes mode, long videoOnCard, long photosOnCard, long photosAvailable, long videoAvailable) {
        String contentCountOnCardText;
        // The full-or-photo-count text is the default that the mode switch below may replace.
        if (isCardFull(photosAvailable, videoAvailable)) {
            contentCountOnCardText = sdFullText;
        } else {
            contentCountOnCardText = formatPhotosOnCard(photosOnCard);
        }
        switch (mode) {
            case Settings:
                contentCountOnCardText = "";
                break;
            case Photo:
            case ContinuousShot:
            case Night:
            case Burst:
                break;
            case Video:
            case DualHero:
            case VideoPlusPhoto:
            case VideoTimeLapse:
            case Looping:
                // While the shutter is on, video modes show the recording counter instead of any
                // count.
                contentCountOnCardText = camera.isShutterOn() ?
                        getCountDownTimerAsString() :
                        isCardFull(photosAvailable, videoAvailable) ? sdFullText : formatVideosOnCard(videoOnCard);
                break;
            case SelfTimer:
                if (camera.isShutterOn()) {
                    contentCountOnCardText = String.valueOf(getMultiShotCountdown());
                }
                break;
            case TimeLapse:
                if (camera.isShutterOn()) {
                    int settingValue = camera.getSettingSelectedValue(CameraSettingEnum.MULTI_SHOT_TIMELAPSE_RATE);
                    // Rate values up to 2 show the interval in seconds, so value 0 with 7 photos
                    // gives "0.5 | 07"; higher values show the countdown instead, e.g. "05 | 12".
                    contentCountOnCardText = settingValue <= 2 ?
                            String.format(Locale.US, TIME_LAPSE_SECONDS_FORMAT, getTimeLapseSeconds(), photosOnCard) :
                            String.format(Locale.US, COUNTDOWN_FORMAT, getMultiShotCountdown(), photosOnCard);
                }
                break;
            case NightLapse:
                if (camera.isShutterOn()) {
                    // The countdown is formatted as a duration that always includes minutes,
                    // followed by the photo count.
                    contentCountOnCardText = String.format(Locale.US, NIGHT_LAPSE_FORMAT, GPTextUtil.getDurationString(getMultiShotCountdown(), GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES), photosOnCard);
                }
                break;
            default:
                break;
        }
        return contentCountOnCardText;
    }

    // expanded mode content on card
    public String getContentOnCardExpanded() {
        return getContentOnCardExpandedText(camera.getMode(),
                camera.getPhotosOnCard(),
                camera.getVideoOnCard(),
                camera.getPhotosAvailable(),
                camera.getVideoAvailable());
    }

    // secondary camera expanded mode content on card
    @Deprecated
    public String getSecondaryContentOnCardExpanded() {
        CameraModes mode = camera.getMode() == CameraModes.DualHero ? CameraModes.Photo : camera.getMode();
        return getContentOnCardExpandedText(mode,
                camera.getSecondaryCameraStoredPhotoCount(),
                camera.getSecondaryCameraStoredVideoCount(),
                camera.getSecondaryCameraAvailablePhotoCount(),
                camera.getSecondaryCameraAvailableVideoMinutes());
    }

    /**
     * Photo count comes before video count here. Error, missing card and full card are each tested
     * first and skip the mode switch entirely.
     */
    private String getContentOnCardExpandedText(CameraModes mode, long photosOnCard, long videoOnCard, long photosAvailable, long videoAvailable) {
        String contentCountOnCardText;
        if (camera.isSdError()) {
            contentCountOnCardText = sdErrorText;
        } else if (isSDMissing()) {
            contentCountOnCardText = noSdCardText;
        } else if(isCardFull(photosAvailable, videoAvailable)) {
            contentCountOnCardText = sdFullText;
        } else
        {
            // Default text pairs photos on the card with photos still available, e.g. "120 / 340".
            contentCountOnCardText = formatPhotosOnCard(photosOnCard) + " / " + formatPhotosAvailableDetail(photosAvailable, videoAvailable);
            switch (mode) {
                case Settings:
                    contentCountOnCardText = "";
                    break;
                case Photo:
                case ContinuousShot:
                case Night:
                case Burst:
                    break;
                case Video:
                case DualHero:
                case VideoPlusPhoto:
                case VideoTimeLapse:
                case Looping:
                    // Unlike the compact text, video modes here show only the stored video count,
                    // whatever the shutter state.
                    contentCountOnCardText = formatVideosOnCard(videoOnCard);
                    break;
                case TimeLapse:
                    if (camera.isShutterOn()) {
                        int settingValue = camera.getSettingSelectedValue(CameraSettingEnum.MULTI_SHOT_TIMELAPSE_RATE);
                        contentCountOnCardText = settingValue <= 2 ?
                                String.format(Locale.US, TIME_LAPSE_SECONDS_FORMAT, getTimeLapseSeconds(), photosOnCard) :
                                String.format(Locale.US, COUNTDOWN_FORMAT, getMultiShotCountdown(), photosOnCard);
                    }
                    break;
                case NightLapse:
                    if (camera.isShutterOn()) {
                        contentCountOnCardText = String.format(Locale.US, NIGHT_LAPSE_FORMAT, GPTextUtil.getDurationString(getMultiShotCountdown(), GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES), photosOnCard);
                    }
                    break;
                // Modes not listed, such as SelfTimer, show the multi-shot countdown while the
                // shutter is on and otherwise keep the default text.
                default:
                    if (camera.isShutterOn()) {
                        contentCountOnCardText = camera.isShutterOn() ?
                                String.valueOf(getMultiShotCountdown()) : contentCountOnCardText;
                    }
            }
        }
        return contentCountOnCardText;
    }

    public int getCameraBatteryLevel() {
        return camera.getCameraBatteryLevel();
    }

    public String getCameraBatteryText() {
        String batteryLevelText;
        // Model 1 reads a percentage carrying a charging bit; other models read a 0 to 4 level
        // code.
        if (camera.getModel() == 1) {
            batteryLevelText = getChargingBatteryText();
        } else {
            batteryLevelText = getBatteryLevelText();
        }
        return batteryLevelText;
    }

    private String getBatteryLevelText() {
        int camerBatteryLevelValue = camera.getCameraBatteryLevelRaw();
        String batteryLevelText;
        // Codes 0 to 3 map to fixed 10, 40, 70 and 100 percent steps, so code 2 shows "70%"; 4
        // shows the charging label and anything else the unknown label.
        switch (camerBatteryLevelValue) {
            case 0:
                batteryLevelText = String.format(Locale.US, PERCENT_FORMAT, 10);
                break;
            case 1:
                batteryLevelText = String.format(Locale.US, PERCENT_FORMAT, 40);
                break;
            case 2:
                batteryLevelText = String.format(Locale.US, PERCENT_FORMAT, 70);
                break;
            case 3:
                batteryLevelText = String.format(Locale.US, PERCENT_FORMAT, 100);
                break;
            case 4:
                batteryLevelText = context.getString(R.string.charging);
                break;
            default:
                batteryLevelText = context.getString(R.string.unknown);
        }
        return batteryLevelText;
    }

    private String getChargingBatteryText() {
        int camerBatteryLevelValue = camera.getCameraBatteryLevelRaw();
        final String batteryLevelText;
        // Bit 0x80 marks charging and is masked off to leave the percentage; without it, raw 65
        // shows "65%".
        if ((camerBatteryLevelValue & 0x80) != 0) {
            batteryLevelText = String.format(Locale.US, CHARGING_FORMAT, camerBatteryLevelValue & 0x7F);
        } else {
            batteryLevelText = String.format(Locale.US, PERCENT_FORMAT, camerBatteryLevelValue);
        }
        return batteryLevelText;
    }

    public String getBacPacBatteryText() {
        final String batteryLevelText;
        int batteryLevel = camera.getBacPacBatteryLevel();
        // 253 and 255 both show the charging label and 254 the camera-power text; any other value
        // prints as a percentage, so 80 gives "80%".
        if (batteryLevel == 0xff || batteryLevel == 0xfd) {
            batteryLevelText = context.getString(R.string.charging);
        } else if (batteryLevel == 0xfe) {
            batteryLevelText = "Using Camera Power";
        } else {
            batteryLevelText = batteryLevel + "%";
        }

        return batteryLevelText;
    }

    private int getMultiShotCountdown() {
        return camera.getMultiShotCountdown();
    }

    public String getCountDownTimerAsString() {
        return getCountDownTimerAsString(false);
    }

    // return formatted video counter
    public String getCountDownTimerAsString(boolean useHours) {
        final int playbackPosition = camera.getPlayBackPosition();
        // Below one hour the minutes form is used unless useHours forces hours: 3599 seconds uses
        // minutes, 3600 uses hours.
        return playbackPosition < 60 * 60 && !useHours ?
                GPTextUtil.getDurationString(playbackPosition, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES) :
                GPTextUtil.getDurationString(playbackPosition, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_HOURS);
    }

    private String formatDuration(long durationSeconds, String format) {
        String formattedTime = "";

        try {
            // The int cast applies to durationSeconds before dividing; 754 seconds gives minutes
            // 12 and seconds 34.
            final int minutes = (int) durationSeconds / 60;
            final int seconds = (int) durationSeconds % 60;
            formattedTime = String.format(Locale.US, format, minutes, seconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return formattedTime;
    }

    public long getFreeSpaceBytes() {
        // Photos times BYTES_PER_PHOTO plus RESERVED_BYTES is treated as kilobytes and truncated:
        // 100 photos gives 679054, and times 1024 that is 695351296.
        final long freeSpaceKiloBytes = (long) (camera.getPhotosAvailable() * BYTES_PER_PHOTO + RESERVED_BYTES);
        return freeSpaceKiloBytes * 1024;
    }

}
