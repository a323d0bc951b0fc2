/*
 * Produces a photo URL. For high resolution it builds the URL without contacting the camera: the
 * DCIM root format for the sender type, then the file path, with the sender's IP filled in. For
 * low resolution it hands a ScreennailUrlCommand to the sender, so the result is a metadata URL
 * instead.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

import java.util.Locale;

/**
 * Gets the download url of a file on the camera.
 */
public class PhotoDownloadUrlCommand extends CameraCommandBase<Uri> {
    // the screennailCommand is provided when high resolution is not requested
    // http:// ./videos/DCIM should be followed by folder id and file name
    private final ICameraCommand<Uri> screennailCommand;
    private final String filePath;

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    public PhotoDownloadUrlCommand(String filePathOnCamera, boolean highRes) {
        // A null screennailCommand is what selects the high-res path in buildResult.
        this.screennailCommand = highRes ? null : new ScreennailUrlCommand(filePathOnCamera, false);
        // Adds a missing leading slash so the path joins VIDEOS_DCIM_FORMAT with one slash:
        // "100GOPRO/GOPR0001.JPG" becomes "/100GOPRO/GOPR0001.JPG".
        this.filePath = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender) {
        return buildResult(sender, CameraUrlFormats.VIDEOS_DCIM_FORMAT);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender) {
        return buildResult(sender, sender.getDCIMRootFormatString());
    }

    private CameraCommandResult<Uri> buildResult(HttpSenderBase sender, String dcimFormatString) {
        if (screennailCommand != null) {
            return sender.process(screennailCommand);
        } else {
            // The path is appended before formatting, giving
            // ".../videos/DCIM/100GOPRO/GOPR0001.JPG" with %1$s replaced by the sender's IP; this
            // result is always marked successful.
            String urlWithIp = String.format(Locale.US, dcimFormatString + filePath, sender.getIpAddress());
            return new CameraCommandResult<>(true, Uri.parse(urlWithIp));
        }
    }
}
