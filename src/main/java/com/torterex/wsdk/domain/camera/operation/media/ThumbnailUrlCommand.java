/*
 * Builds a camera metadata URL for a file path, with no t parameter, and returns it as a
 * successful result once the sender's IP is filled in. No request is made.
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
 * Gets the thumbnail url of a file on the camera.
 */
public class ThumbnailUrlCommand extends CameraCommandBase<Uri> {
    // http:// ./gp/gpMediaMetadata?p= should be followed by folder id and file name
    private final String url;

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    public ThumbnailUrlCommand(String filePathOnCamera) {
        // Only adds a missing leading slash; the path then follows "?p=", as in
        // "?p=/100GOPRO/GOPR0001.MP4".
        String filePath = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        // Uri.decode turns percent escapes back into characters, for example %20 into a space,
        // before the path goes into the query.
        this.url = CameraUrlFormats.METADATA_FORMAT + (
                "?p=" + Uri.decode(filePath));
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender) {
        return buildResult(sender);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender) {
        return buildResult(sender);
    }

    private CameraCommandResult<Uri> buildResult(HttpSenderBase sender) {
        // Both sender types use this method and METADATA_FORMAT, unlike the download commands,
        // which take a root format from the legacy sender.
        String urlWithIp = String.format(Locale.US, url, sender.getIpAddress());
        return new CameraCommandResult<>(true, Uri.parse(urlWithIp));
    }
}
