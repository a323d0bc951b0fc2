package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Used for sending HTTP commands to a GoPro camera.
 */
public interface IHttpClient 
{
    static final int DEFAULT_CAMERA_SERVICE_TIMEOUT = 5000;
    /**
     * In milliseconds. SingleConnectionHttpClient compares a caller's timeout against this value
     * to decide whether to change its client settings for one call.
     */
    static final int DEFAULT_TIMEOUT = 2000;
    /**
     * Send GET request and get response body bytes and status code
     *
     * @param url     Request URL -- e.g. http://127.0.0.1/gp/gpControl
     * @return Pair of response bytes and status code
     * @throws ConnectTimeoutException SocketException SocketTimeoutException
     */
    Pair<byte[], Integer> sendGETHttpResponse(String url, int timeoutMs) throws ConnectTimeoutException, SocketTimeoutException, Exception;

    /**
     * Send GET request to boss
     *
     * @param ipAdress     ip address of the camera
     * @param url     Request URL path -- eg /bacpac/WR_OVERWRITE&p=%00
     * @throws IOException StatusResponseException
     */
    void sendToBoss(String ipAdress, String url, int connectedTimeout, int readTimeout) throws IOException, StatusResponseException;

    <T> HttpResponse<T> send(String url, int connectTimeoutMs, int readTimeoutMs, IHttpResponseHandler<T> responseParser) throws IOException;
}
