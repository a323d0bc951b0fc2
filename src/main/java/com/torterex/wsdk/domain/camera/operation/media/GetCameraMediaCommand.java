/*
 * Fetches the camera's media list. Either sender receives the URL template, two timeouts and a
 * response handler, and the handler parses the body through MediaListJsonParser with a factory
 * that returns each CameraMedia unchanged. The HTTP and legacy overloads are identical, and both
 * count the outcome as success only for a 2xx response code.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

import java.io.IOException;
import java.io.InputStream;

public class GetCameraMediaCommand extends CameraCommandBase<MediaResponse<CameraMedia>>
{
    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_MEDIA_LIST";
    }

    @Override
    public CameraCommandResult<MediaResponse<CameraMedia>> execute(GpControlHttpCommandSender commandSender)
    {
        HttpResponse<MediaResponse<CameraMedia>> httpResponse;
        try
        {
            httpResponse = commandSender.send(MEDIA_LIST_URL_FORMAT, CONNECT_TIMEOUT_IN_MILLIS, READ_TIMEOUT_IN_MILLIS, responseHandler);
        }
        catch (IOException e)
        {
            // An I/O failure becomes HttpResponse.FAIL, so the status check below decides the
            // result instead of an exception escaping.
            httpResponse = HttpResponse.FAIL;
        }

        // Integer division keeps the hundreds digit. A code of 200 or 204 gives 2 and succeeds,
        // while 304 gives 3 and 500 gives 5, so both fail. The body is passed on whatever the code
        // is.
        return new CameraCommandResult<>(httpResponse.getResponseCode() / 100 == 2, httpResponse.getBody());
    }

    @Override
    public CameraCommandResult<MediaResponse<CameraMedia>> execute(LegacyCameraCommandSender commandSender)
    {
        HttpResponse<MediaResponse<CameraMedia>> httpResponse;
        try
        {
            httpResponse = commandSender.send(
                    MEDIA_LIST_URL_FORMAT,
                    CONNECT_TIMEOUT_IN_MILLIS,
                    READ_TIMEOUT_IN_MILLIS,
                    responseHandler);
        }
        catch (IOException e)
        {
            httpResponse = HttpResponse.FAIL;
        }

        return new CameraCommandResult<>(httpResponse.getResponseCode() / 100 == 2, httpResponse.getBody());
    }

    /**
     * Three and nine times the 5000 ms used by the metadata and delete commands, with reading
     * allowed the longer wait.
     */
    private static final int CONNECT_TIMEOUT_IN_MILLIS = 15000;
    private static final int READ_TIMEOUT_IN_MILLIS = 45000;
    /**
     * Passed as is, with the %1$s placeholder unfilled, so the sender receives the template rather
     * than a finished URL.
     */
    private static final String MEDIA_LIST_URL_FORMAT = "http://%1$s:8080/gp/gpMediaList";

    /**
     * One parser per command instance, reused by every call to the handler.
     */
    private final MediaListJsonParser<CameraMedia> mediaParser = new MediaListJsonParser<>();

    private final IHttpResponseHandler<MediaResponse<CameraMedia>> responseHandler = new IHttpResponseHandler<MediaResponse<CameraMedia>>()
    {
        @Override
        public MediaResponse<CameraMedia> handleResponse(InputStream response)
        {
            return parseMediaList(response);
        }

        public MediaResponse<CameraMedia> parseMediaList(InputStream stream)
        {
            // A new identity factory is made on each parse, so the parsed entries come back as the
            // same CameraMedia objects the parser built.
            return mediaParser.parse(stream, new IdentityCameraMediaFactory());
        }
    };

    /**
     * Satisfies ICameraMediaFactory for plain CameraMedia by returning its argument itself,
     * without making a copy.
     */
    static class IdentityCameraMediaFactory implements ICameraMediaFactory<CameraMedia>
    {
        @Override
        public CameraMedia createCameraMedia(CameraMedia sourceCameraMedia)
        {
            return passThrough(sourceCameraMedia);
        }

        public CameraMedia passThrough(CameraMedia sourceCameraMedia)
        {
            return sourceCameraMedia;
        }
    }
}
