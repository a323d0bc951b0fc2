package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

/**
 * Resolves a media URI for a command. Subclasses may supply their own result through executeHttp;
 * otherwise the URI is built from urlFormat and the camera IP.
 */
abstract class MediaUriCommand extends CameraCommandBase<Uri>
{

    /**
     * Format string of the media URL; it is filled in with the camera's IP address.
     */
    protected final String urlFormat;

    protected MediaUriCommand(String urlFormat, String endPoint)
    {
        // The endpoint must not be null. A missing leading slash is added, so "x" and "/x" give
        // the same URL.
        if (!endPoint.startsWith("/"))
        {
            endPoint = "/" + endPoint;
        }
        this.urlFormat = urlFormat + endPoint;
    }

    @Override
    public CameraCommandResult<Uri> execute(GpControlHttpCommandSender sender)
    {
        return resolveUri(sender);
    }

    @Override
    public CameraCommandResult<Uri> execute(LegacyCameraCommandSender sender)
    {
        return resolveUri(sender);
    }

    private CameraCommandResult<Uri> resolveUri(HttpSenderBase sender)
    {
        CameraCommandResult<Uri> result = executeHttp(sender);
        // A null from executeHttp means there is no special handling. The format is filled with
        // the sender's IP, and Locale.US keeps the text the same whatever the device locale is.
        // This fallback always reports success.
        if (null == result)
        {
            String address = String.format(Locale.US, urlFormat, sender.getIpAddress());
            Uri uriAddress = Uri.parse(address);
            result = new CameraCommandResult<>(true, uriAddress);
        }

        return result;
    }

    /**
     * Implement this call for the commands that have something special to do for a http connection.
     *
     * @return non-null result to use; the value will not be used if null is returned.
     */
    protected abstract CameraCommandResult<Uri> executeHttp(HttpSenderBase sender);
}
