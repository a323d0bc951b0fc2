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
 * Gets the screennail url of a file on the camera.
 */
public class ScreennailUrlCommand extends CameraCommandBase<Uri> {
    // the thumbnailCommand is provided for video, to prefer a thumbnail over streaming the video
    // http:// ./gp/gpMediaMetadata?p= should be followed by folder id and file name,
    // then &t=scr is expected for screennail.
    private final ICameraCommand<Uri> thumbnailCommand;
    private final String url;

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    public ScreennailUrlCommand(String filePathOnCamera, boolean isVideo) {
        // For video, the thumbnail command replaces this one, and the url built below goes unused.
        this.thumbnailCommand = isVideo ? new ThumbnailUrlCommand(filePathOnCamera) : null;
        String filePath = filePathOnCamera.startsWith("/") ? filePathOnCamera : "/" + filePathOnCamera;
        this.url = CameraUrlFormats.METADATA_FORMAT + (
                "?p=" + Uri.decode(filePath) +
                        "&t=scr");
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
        if (thumbnailCommand != null) {
            return sender.process(thumbnailCommand);
        } else {
            String urlWithIp = String.format(Locale.US, url, sender.getIpAddress());
            return new CameraCommandResult<>(true, Uri.parse(urlWithIp));
        }
    }
}
