/*
 * Asks the camera for a video's duration by sending the metadata URL with t=dur, then parses the
 * body into whole seconds with a MediaDurationParser. Both sender types use the same URL, timeouts
 * and response handler. An IOException from send becomes CameraCommandResult.FAIL; otherwise the
 * result carries the HTTP success flag and the parsed value.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.io.IOException;
import java.io.InputStream;

public class VideoDurationCommand extends CameraCommandBase<Integer> {
    private final MediaDurationParser durationParser = MediaDurationParser.create();
    /**
     * Created once per command and passed to send, so the parser reads the raw response stream; a
     * body with no readable "dur" gives -1.
     */
    private final IHttpResponseHandler<Integer> responseHandler = new IHttpResponseHandler<Integer>() {
        @Override
        public Integer handleResponse(final InputStream httpResponseInputStream) {
            return parseResponse(httpResponseInputStream);
        }

        public Integer parseResponse(final InputStream responseStream) {
            return durationParser.parseDuration(responseStream);
        }
    };
    private final String filePath;

    @Override
    public String getCommandKey() {
        return "GPCAMERA_MEDIA_METADATA";
    }

    public VideoDurationCommand(String filePathOnCamera) {
        // Stored as given: unlike the URL commands, no leading slash is added and nothing is
        // decoded.
        this.filePath = filePathOnCamera;
    }

    @Override
    public CameraCommandResult<Integer> execute(GpControlHttpCommandSender sender) {
        HttpResponse<Integer> response;
        try {
            response = sender.send(buildUrl(filePath), 5000, 5000, responseHandler);
        } catch (IOException e) {
            return CameraCommandResult.FAIL;
        }

        // Success reflects only the HTTP exchange, so a successful result can still carry -1 when
        // parsing found no duration.
        return new CameraCommandResult<>(response.isSuccess(), response.getBody());
    }

    @Override
    public CameraCommandResult<Integer> execute(LegacyCameraCommandSender sender) {
        HttpResponse<Integer> response;
        try {
            response = sender.send(buildUrl(filePath), 5000, 5000, responseHandler);
        } catch (IOException e) {
            return CameraCommandResult.FAIL;
        }

        return new CameraCommandResult<>(response.isSuccess(), response.getBody());
    }

    /**
     * Builds the duration metadata url format for the given file path.
     */
    private String buildUrl(String filePath) {
        // The %1$s placeholder for the IP is not filled in here; "100GOPRO/GOPR0001.MP4" gives
        // "...?p=100GOPRO/GOPR0001.MP4&t=dur".
        return CameraUrlFormats.METADATA_FORMAT + "?p=" + filePath + "&t=" + MediaDurationParser.DURATION_KEY;
    }
}
