/*
 * Requests metadata for one file. buildInfoUrl appends the file path and a type parameter to the
 * metadata URL template, the sender fetches that URL, and the handler reads the body with Gson
 * into VideoMetaData. The HTTP sender asks for type videoinfo and the legacy sender for type dur.
 * In both cases an I/O failure returns FAIL at once, and any other reply counts as success only
 * with a 2xx code.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.google.gson.Gson;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.media.model.VideoMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetVideoInfoCommand extends CameraCommandBase<VideoMetaData>
{
    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_MEDIA_METADATA";
    }

    public GetVideoInfoCommand(String filePathOnCamera)
    {
        filePath = filePathOnCamera;
    }

    @Override
    public CameraCommandResult<VideoMetaData> execute(GpControlHttpCommandSender commandSender)
    {
        HttpResponse<VideoMetaData> httpResponse;
        try
        {
            httpResponse = commandSender.send(
                    buildInfoUrl(filePath, "videoinfo"),
                    CONNECT_TIMEOUT,
                    READ_TIMEOUT,
                    responseHandler);
        }
        catch (IOException e)
        {
            // Unlike the media list command, the failure is returned directly, so no status code
            // is consulted.
            return CameraCommandResult.FAIL;
        }

        // A 2xx code such as 200 yields success, and the parsed body is carried even when the code
        // falls outside that range.
        return new CameraCommandResult<>(httpResponse.getResponseCode() / 100 == 2, httpResponse.getBody());
    }

    @Override
    public CameraCommandResult<VideoMetaData> execute(LegacyCameraCommandSender commandSender)
    {
        HttpResponse<VideoMetaData> httpResponse;
        try
        {
            httpResponse = commandSender.send(
                    buildInfoUrl(filePath, "dur"),
                    CONNECT_TIMEOUT,
                    READ_TIMEOUT,
                    responseHandler);
        }
        catch (IOException e)
        {
            return CameraCommandResult.FAIL;
        }

        return new CameraCommandResult<>(httpResponse.getResponseCode() / 100 == 2, httpResponse.getBody());
    }

    /**
     * Example: path "DCIM/clip.mp4" with type "dur" gives the template followed by
     * "DCIM/clip.mp4&t=dur". The path is concatenated exactly as given, so it must already be in
     * the form the camera expects.
     */
    private String buildInfoUrl(String cameraPath, String type)
    {
        String typeParameter = "&t=" + type;
        return METADATA_URL_FORMAT + cameraPath + typeParameter;
    }

    private final String filePath;
    /**
     * Ends with p= so the path can follow directly, and the %1$s placeholder is left for the
     * sender.
     */
    private static final String METADATA_URL_FORMAT = "http://%1$s:8080/gp/gpMediaMetadata?p=";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private final IHttpResponseHandler<VideoMetaData> responseHandler = new IHttpResponseHandler<VideoMetaData>()
    {
        @Override
        public VideoMetaData handleResponse(InputStream response)
        {
            return parseMetaData(response);
        }

        public VideoMetaData parseMetaData(InputStream stream)
        {
            InputStreamReader jsonReader = new InputStreamReader(stream);
            // Gson maps JSON keys onto VideoMetaData fields and ignores any key that has no
            // matching field.
            return new Gson().fromJson(jsonReader, VideoMetaData.class);
        }
    };
}
