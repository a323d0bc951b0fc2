/*
 * A process-wide singleton that sends GET requests to the camera in three ways. send opens a fresh
 * HttpURLConnection per call and hands a 2xx body to the caller's handler; sendGETHttpResponse
 * goes through one shared Apache client, capped at a single connection, and returns raw bytes with
 * the status; sendToBoss targets port 8080 and turns a non-zero status in the reply body into a
 * thrown StatusResponseException. Only the Apache path shares state, namely the client and its
 * timeout parameters.
 */
package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Used for sending HTTP commands to a GoPro HERO camera.
 */
public enum SingleConnectionHttpClient implements IHttpClient
{

    /**
     * The only constant, so the shared client is built once, when the enum class initializes.
     */
    Instance;

    public static final String TAG = SingleConnectionHttpClient.class.getSimpleName();

    /**
     * Client reference.
     */
    private final DefaultHttpClient mClient;

    private SingleConnectionHttpClient()
    {
        // Port 80 is the scheme's default, used for http URLs that name no port.
        mClient = createClient(80);
    }

    /**
     * Send GET request and get response body
     *
     * @param url   Request URL -- e.g. http://127.0.0.1/gp/gpControl
     * @param connectTimeoutMs connect timeout in ms
     * @param readTimeoutMs read timeout in ms
     * @param responseParser function for interpreting http response stream
     * @return HttpResponse holding the http response code and, on success, the parsed body
     */
    @Override
    public <T> HttpResponse<T> send(String url,
                             int connectTimeoutMs,
                             int readTimeoutMs,
                             IHttpResponseHandler<T> responseParser) throws IOException
    {
        Log.i(TAG, "Sending GET to: " + url);
        // Declared outside the try so the finally block can disconnect whatever was opened.
        HttpURLConnection http = null;
        try
        {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.addRequestProperty("Cache-Control", "no-cache");
            http.setConnectTimeout(connectTimeoutMs);
            http.setReadTimeout(readTimeoutMs);
            final int responseCode = http.getResponseCode();

            Log.i(TAG, "response code: " + responseCode);
            HttpResponse response;
            // getResponseCode returns -1 when no valid status line arrives, so only 200 to 299
            // reach the parser; other codes return with a null body and the stream unread.
            if (responseCode > 0 && responseCode/100 == 2)
            {
                // Any exception from the handler propagates, and the finally block still
                // disconnects.
                T result = responseParser.handleResponse(http.getInputStream());
                response = new HttpResponse(responseCode, result);
            }
            else
            {
                response = new HttpResponse(responseCode, null);
            }
            return response;
        }
        finally
        {
            if (http != null)
            {
                http.disconnect();
            }
        }
    }

    /**
     * Synchronized because it changes the shared client's timeout parameters; without it a
     * concurrent call could run with another call's timeout or have it reset mid-request.
     */
    @Override
    public final synchronized Pair<byte[], Integer> sendGETHttpResponse(String url, int timeout) throws Exception
    {
        // Only a timeout other than the 2000 ms default touches the shared parameters; for example
        // 5000 sets both the connect and socket timeouts to 5000 for this request.
        boolean changedTimeout = timeout != DEFAULT_TIMEOUT;
        if (changedTimeout)
        {
            HttpParams params = mClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            mClient.setParams(params);
        }

        try
        {
            return fetchBytes(url);
        }
        finally
        {
            // Restores the 2000 ms defaults in finally, so a timeout or error still leaves the
            // client as createClient built it.
            if (changedTimeout)
            {
                HttpParams params = mClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
                mClient.setParams(params);
            }
        }
    }

    private final Pair<byte[], Integer> fetchBytes(String urlString) throws ConnectTimeoutException,
            SocketTimeoutException, Exception
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        HttpGet request = null;
        InputStream is = null;
        try
        {
            System.setProperty("http.keepAlive", "true");
            request = new HttpGet(urlString);
            final org.apache.http.HttpResponse response = mClient.execute(request);
            final StatusLine status = response.getStatusLine();
            final int statusCode = status.getStatusCode();

            // Aborting the request releases the single pooled connection without reading the body;
            // the caller gets an empty array, never null, plus the status code.
            if (statusCode / 100 != 2)
            {
                GPStreamUtil.closeQuietly(os);
                request.abort();
                return new Pair<byte[], Integer>(new byte[0], statusCode);
            }

            // Content length is -1 when the server declares none, giving a 4096-byte buffer, while
            // a declared 300-byte body gets a 300-byte buffer; either way the loop reads until
            // read returns -1.
            int responseLength = (int) response.getEntity().getContentLength();
            int bufferSize = responseLength > 0 ? responseLength : 4096;

            is = response.getEntity().getContent();
            byte[] b = new byte[bufferSize];
            int r;
            while ((r = is.read(b, 0, b.length)) != -1)
            {
                os.write(b, 0, r);
            }
            os.flush();

            byte[] data = os.toByteArray();
            return new Pair<byte[], Integer>(data, statusCode);
        }
        catch (ConnectTimeoutException e)
        {
            throw e;
        }
        catch (SocketTimeoutException e)
        {
            throw e;
        }
        catch (SocketException e)
        {
            // A SocketException whose message contains "ETIMEDOUT" is rethrown as
            // SocketTimeoutException so callers see one timeout type; any other becomes a plain
            // Exception carrying only the message.
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message) && message.contains("ETIMEDOUT"))
            {
                throw new SocketTimeoutException(e.getMessage());
            }
            throw new Exception(e.getMessage());
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // The entity stream is closed here on every path, which lets the one pooled connection
            // serve the next request.
            GPStreamUtil.closeQuietly(is);
            GPStreamUtil.closeQuietly(os);
        }
    }

    @Override
    public void sendToBoss(final String cameraIP,
                           String urlPath,
                           int connectedTimeout,
                           int readTimeout) throws IOException, StatusResponseException
    {
        HttpURLConnection http = null;
        try
        {
            String url = "http://" + cameraIP + ":8080" + urlPath;
            Log.i(TAG, "sendGpExec " + url);
            http = (HttpURLConnection) new URL(url).openConnection();
            http.addRequestProperty("Cache-Control", "no-cache");
            http.setConnectTimeout(connectedTimeout);
            http.setReadTimeout(readTimeout);
            final int res = http.getResponseCode();
            // Codes of 400 and up throw before the body is read; anything lower is parsed as a
            // status reply.
            if (res >= 400)
            {
                throw new IOException("sendGET HTTP error " + res);
            }
            StatusResponseException cameraResultObject = new StatusResponseException().fill(GPStreamUtil.readString(http.getInputStream()));
            // The filled StatusResponseException is itself thrown when its status is non-zero;
            // status 0 returns normally.
            if (cameraResultObject.getStatus() != 0)
            {
                Log.e(TAG, "gpExec error status " + cameraResultObject.getStatus());
                throw cameraResultObject;
            }
        }
        finally
        {
            if (http != null)
            {
                http.disconnect();
            }
        }
    }

    /**
     * Client instance supporting the Gopro API
     *
     * @return single-connection client for the given port
     */
    private static DefaultHttpClient createClient(int port)
    {
        final BasicHttpParams params = new BasicHttpParams();
        // set version
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // ISO-8859-1 is the charset for content that declares none; with stale checking off, a
        // dead pooled connection shows up as a failed request instead of being probed first.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        ConnManagerParams.setMaxTotalConnections(params, 1);
        // With at most one total connection, requests through this client wait for that same
        // connection one at a time.
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }
}
