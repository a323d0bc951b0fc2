/*
 * Turns a video's path on the camera into a download URL under the DCIM root. It picks the .lrv
 * low-res file when high resolution is not requested. The URL is only formatted, never requested,
 * and the result is always successful.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

/**
 * <p>Gets the download url of a file on the camera.</p>
 */
public class VideoDownloadUrlCommand extends CameraCommandBase<Uri> {

    // http:// ./videos/DCIM should be followed by folder id and file name

    private final String url;

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    public VideoDownloadUrlCommand(String filePathOnCamera, boolean highRes) {
        // Replaces the last four characters, whatever they are, with ".lrv":
        // "100GOPRO/GOPR0001.MP4" gives "100GOPRO/GOPR0001.lrv". The path must have at least four
        // characters.
        if (!highRes) {
            // use low res LRV instead of mp4
            filePathOnCamera = filePathOnCamera.substring(0, filePathOnCamera.length() - ".mp4".length()) + ".lrv";
        }

        filePathOnCamera = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        // Holds the normalized path, not a full URL; the root and IP are joined in buildResult.
        this.url = filePathOnCamera;
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender) {
        return buildResult(sender, CameraUrlFormats.VIDEOS_DCIM_FORMAT);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender) {
        // For legacy cameras the root format string comes from the sender instead of
        // VIDEOS_DCIM_FORMAT.
        return buildResult(sender, sender.getDCIMRootFormatString());
    }

    private CameraCommandResult<Uri> buildResult(HttpSenderBase sender, String dcimFormatString) {
        String urlWithIp = String.format(Locale.US, dcimFormatString + url, sender.getIpAddress());
        return new CameraCommandResult<>(true, Uri.parse(urlWithIp));
    }
}
