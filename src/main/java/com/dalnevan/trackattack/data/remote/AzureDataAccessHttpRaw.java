/*
 * Wraps HttpURLConnection for the server's /api/ calls and for the file store used by
 * AzureBlobHelper. Every call goes through send, which returns the body of a 2xx answer or null.
 * request turns that into a trimmed UTF-8 string, and parseCount turns the string into an int,
 * with 0 for any failure. Failures are logged, never thrown, so callers see only null, false or 0.
 */
package com.dalnevan.trackattack.data.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.dalnevan.trackattack.utils.SDCardUtils;

import timber.log.Timber;

/**
 * Plain HTTP calls to the server's /api/ endpoints: counts, server version and passwords. None
 * needs a session.
 */
public final class AzureDataAccessHttpRaw {

    /**
     * Applied separately to connecting and to each read, so a slow call can take longer than 30
     * seconds overall.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private AzureDataAccessHttpRaw() {
    }

    /**
     * 0 means failure.
     */
    public static int getTracksCount() {
        return parseCount(request("GET", AzureConstants.API_URL + "count/tracks"));
    }

    public static int getRacesCount(RM_UserSession session) {
        return getRacesCount(session.getUserId());
    }

    public static int getRacesCount(String userId) {
        // A null userId is sent as an empty value, "userId=".
        return parseCount(request("GET", AzureConstants.API_URL + "count/races?userId=" + encode(userId)));
    }

    public static boolean changePass(String login, String oldPass, String newPass) {
        // The passwords go in the request body, so that no URL carries them.
        byte[] answer = send("POST", AzureConstants.API_URL + "changePassword", ("userName=" + encode(login)
                + "&oldPassword=" + encode(oldPass) + "&newPassword=" + encode(newPass)).getBytes());
        // Success only when the trimmed body is exactly "true"; a failed call or any other text
        // gives false.
        return answer != null && "true".equals(new String(answer).trim());
    }

    public static Boolean resetPass(String userNameOrEmail) {
        // A failed call gives false, never null.
        return "true".equals(request("POST", AzureConstants.API_URL + "resetPassword?userNameOrEmail=" + encode(userNameOrEmail)));
    }

    /**
     * "x.y.z", or null when the server can't be reached.
     */
    public static String getCurrentServerVersion() {
        return request("GET", AzureConstants.API_URL + "version");
    }

    private static String request(String method, String url) {
        // Non-GET calls send an empty body, so a POST still carries a zero Content-Length.
        byte[] response = send(method, url, method.equals("GET") ? null : new byte[0]);
        try {
            return response == null ? null : new String(response, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static int parseCount(String count) {
        try {
            // "42" gives 42; null, "" or "4.2" give 0, the same as a real count of zero.
            return count == null ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String withoutQuery(String url) {
        int query = url.indexOf('?');
        // Logging uses this, so query values such as the signature or user names stay out of the
        // log.
        return query < 0 ? url : url.substring(0, query);
    }

    static String encode(String value) {
        try {
            // "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Sends the body (none when null) and returns the response body of a 2xx answer, else null.
     */
    static byte[] send(String method, String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Must come before getOutputStream; the known length lets the body stream instead
                // of being buffered.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // 204 gives 2 and counts as success, while 304 or 404 return null; a 2xx with an empty
            // body returns an empty array, not null.
            if (code / 100 != 2) {
                Timber.w("%s %s answered %d", method, withoutQuery(url), code);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            SDCardUtils.copyFile(in, result);
            in.close();
            return result.toByteArray();
        } catch (IOException e) {
            Timber.e(e, "%s %s failed", method, withoutQuery(url));
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including errors.
                connection.disconnect();
            }
        }
    }
}
