package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraModes;

/**
 * Facilitates identifying commands that shouldn't be allowed based on the current state of the {@link CameraFacade} instance,
 * by analyzing commands using the matching check methods.
 */
public class CommandBouncerDefault
{
    /**
     * This is the result of analysis of a command by the {@link CommandBouncerDefault#analyze(String, CameraFacade)} method
     */
    public static class BouncerResult
    {
        /**
         * This is the result of analysis of a command by the {@link CommandBouncerDefault#analyze(String, CameraFacade)} method on a non-bounce
         */
        static final BouncerResult NOT_BOUNCED = new BouncerResult(false, "");

        /**
         * Determines whether or not the command was bounced or not.
         * true means the command was invalid and shouldn't be processed
         * false means the command is valid and can be processed
         */
        public final boolean IsBounced;

        /**
         * A message describing why the command should be bounced
         * This is only populated when {@link #IsBounced} is true
         */
        public final String Message;

        /**
         * Constructor specifying IsBounced should be true and Message should be the specified value
         * @param message String or null
         */
        public BouncerResult(String message)
        {
            // The one-argument form always marks the result as bounced. The message may be null.
            this(true, message);
        }

        /**
         * Constructor
         */
        public BouncerResult(boolean isBounced, String message)
        {
            // This sets IsBounced and Message directly, with no check that a message is present
            // when the result is bounced.
            IsBounced = isBounced;
            Message = message;
        }
    }

    /**
     * Match a command to its check and analyze accordingly
     */
    public BouncerResult analyze(String command, CameraFacade cameraFacade)
    {
        // A null command throws NullPointerException here, because Java switches on a String by
        // calling hashCode on it.
        switch (command)
        {
            case "GPCAMERA_MODE":
            case "GPCAMERA_SUBMODE":
            case "GPCAMERA_CHANGE_SETTING":
            {
                // Mode, submode and setting changes all depend on one flag, so one failed
                // isControlsAvailable check bounces all three.
                return checkControls(cameraFacade);
            }
            case "GPCAMERA_MEDIA_LIST":
            case "GPCAMERA_MEDIA_METADATA":
            {
                return checkMediaAvailable(cameraFacade);
            }
            // Delete commands must pass two checks in order. The media check runs first, so when
            // both would fail the caller gets the media message, not the SD card one.
            case "GPCAMERA_DELETE_ALL_FILES_ID":
            case "GPCAMERA_DELETE_FILE_ID":
            case "GPCAMERA_DELETE_LAST_FILE_ID":
            {
                BouncerResult result = checkMediaAvailable(cameraFacade);
                if (!result.IsBounced)
                {
                    return checkSdCardInserted(cameraFacade);
                }
                return result;
            }
            // This check and the tag-moment check need opposite shutter states. While recording,
            // only tagging is accepted; otherwise only playback highlighting is.
            case "GPCAMERA_HILIGHT_PLAYBACK_MOMENT":
            {
                return checkHiLightPlayback(cameraFacade);
            }
            case "GPCAMERA_TAG_MOMENT":
            {
                return checkTagMoment(cameraFacade);
            }
            case "GPCAMERA_SHUTTER":
            {
                return checkShutter(cameraFacade);
            }
            case "GPCAMERA_PREVIEW_ENABLED":
            {
                return checkPreviewReady(cameraFacade);
            }
        }
        // Any command not listed above always passes.
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if it's possible to process Media Metadata or Listing JSON right now
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkMediaAvailable(CameraFacade cameraFacade)
    {
        if (!cameraFacade.isMediaAvailable())
        {
            return new BouncerResult("Cannot process Media commands right now.  Check CameraFacade#isMediaAvailable.");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if GPCAMERA_PREVIEW_ENABLED can be processed
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkPreviewReady(CameraFacade cameraFacade)
    {
        if (!cameraFacade.isCameraReadyForPreview())
        {
            return new BouncerResult("Can't process Preview Enabled right now.  Check CameraFacade#isCameraReadyForPreview");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if the Sd Card is inserted, as required to process Media delete commands
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkSdCardInserted(CameraFacade cameraFacade)
    {
        if (cameraFacade.isSDMissing())
        {
            return new BouncerResult("Sd Card isn't currently inserted.  Camera must have an Sd Card in order to process delete commands");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if GPCAMERA_TAG_MOMENT can be processed
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkTagMoment(CameraFacade cameraFacade)
    {
        // The shutter being on is taken to mean the camera is recording.
        if (!cameraFacade.isShutterOn())
        {
            return new BouncerResult(true, "Camera must be recording in order to send Hi-Light the current moment.  For Hi-Lighting vidoes already on Sd Card, see GpMediaGateway#createHiLight");
        }

        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if the HiLightPlayback command can be processed
     * To Hi-Light a file on playback, camera shutter must be off
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkHiLightPlayback(CameraFacade cameraFacade)
    {
        if (cameraFacade.isShutterOn())
        {
            return new BouncerResult("Can't HiLight a file on the Sd Card while camera is recording.  To Hi-Light the current moment in the video that is being actively recorded, see GpControlGateway#hiLightMoment");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if the Shutter command should be processed
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkShutter(CameraFacade cameraFacade)
    {
        // The Settings-mode test runs first, so in Settings mode its message is returned even when
        // the shutter is also unavailable.
        if (cameraFacade.getMode() == CameraModes.Settings)
        {
            return new BouncerResult(true, "Unable to send shutter command while camera is in Settings mode.");
        }

        if (!cameraFacade.isShutterAvailable())
        {
            return new BouncerResult(true, "Camera unable to process the shutter command. Check CameraFacade#isShutterAvailable before sending command.");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * Confirm to see if the mode change command can be processed
     * @return {@link CommandBouncerDefault.BouncerResult} containing details as to if its the result is bounced or not.
     * If NOT_BOUNCED, the command can be processed
     */
    private BouncerResult checkControls(CameraFacade cameraFacade)
    {
        if (!cameraFacade.isControlsAvailable())
        {
            return new BouncerResult(true, "Camera unable to process the mode change command. Check CameraFacade#isControlsAvailable before sending command.");
        }
        return BouncerResult.NOT_BOUNCED;
    }
}
