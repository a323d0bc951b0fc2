/*
 * Opens a plain HTTP connection to a URL and hands it back only when the server answers 401
 * Unauthorized, so the caller can read the authentication challenge from it; any other status or
 * any exception disconnects it and yields null.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import java.net.HttpURLConnection;
import java.net.URL;

class ChallengeFetcher {
    private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
    private static final int CONNECT_TIMEOUT_MS = 2000;

    /**
     * Returns a live connection that the caller must disconnect; username and password are not
     * sent with this request.
     */
    public HttpURLConnection requestAuthChallenge(String url, String username, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.connect();
            int httpStatus = connection.getResponseCode();
            // Only 401 counts as a challenge; a 200, for example, falls through and returns null.
            if(httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String responseType = connection.getHeaderField(AUTHENTICATE_HEADER);

                return connection;
            }
        } catch (Exception e) {
        }
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    /**
     * Returns the text before the first space of the trimmed header, e.g. "Digest realm=x" gives
     * "Digest"; with no space it returns null.
     */
    private String firstToken(String response) {
        response = response.trim();
        String type = null;
        String value = null;
        int spaceInd = response.indexOf(' ');
        if (spaceInd >= 0) {
            type = response.substring(0, spaceInd).trim();
            value = response.substring(spaceInd + 1);
        }
        return type;
    }
}
