/*
 * Implements the camera HTTP client contract on a specific Android Network, opening one socket to
 * port 80 and one to port 8080 of the given address when it is constructed.
 */
package com.torterex.wsdk.domain.camera;

import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;
import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The Network class used here needs API level 21, which this annotation declares.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkSocketHttpClient implements IHttpClient
{
    private final Socket port80Socket;
    private final Socket port8080Socket;

    /**
     * Each createSocket with an address and a port connects at once, so construction throws
     * IOException when either port cannot be reached.
     */
    public NetworkSocketHttpClient(Network network, InetAddress inetAddress) throws IOException
    {
        port80Socket = network.getSocketFactory().createSocket(inetAddress, 80);
        port8080Socket = network.getSocketFactory().createSocket(inetAddress, 8080);
    }

    @Override
    public Pair<byte[], Integer> sendGETHttpResponse(String url, int timeoutMs) throws ConnectTimeoutException, SocketTimeoutException, Exception
    {
        return null;
    }

    @Override
    public void sendToBoss(String ipAdress, String url, int connectedTimeout, int readTimeout) throws IOException, StatusResponseException
    {
    }

    @Override
    public <T> HttpResponse<T> send(String url, int connectTimeoutMs, int readTimeoutMs, IHttpResponseHandler<T> responseParser) throws IOException
    {
        return null;
    }
}
