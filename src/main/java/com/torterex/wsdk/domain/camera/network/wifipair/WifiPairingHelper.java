/*
 * Pairs the device with a camera in three requests, run synchronously from pair. An HTTPS "start"
 * request carrying the pin returns a JSON password, a plain HTTP request to the camera checks that
 * password in an Authorization header, and an HTTPS "finish" request completes pairing. The
 * password is stored through PasswordStore only after the camera accepts it. The SSL socket
 * factory is built once from a bundled keystore and kept in an instance field for later calls, and
 * each outcome is reported in a Parcelable WifiPairingResult.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.Log;
import com.torterex.wsdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WifiPairingHelper {

    /**
     * Query parameters appended by buildPairUrl; the mode is always "0".
     */
    private static final String DEFAULT_MODE = "0";

    private static final String COMMAND_PARAM = "c=";
    private static final String PIN_PARAM = "pin=";
    private static final String MODE_PARAM = "mode=";

    private static final String START_COMMAND = "start";
    private static final String FINISH_COMMAND = "finish";

    private static final String PAIR_URL_FORMAT = "https://%1$s/gpPair";

    private static final String CAMERA_URL_FORMAT = "http://%1$s:8080/gp/gpCamera?cmd=cv";

    /**
     * Passed to KeyStore.load as a char array to unlock the bundled keystore.
     */
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

    /**
     * Base step for the keystore retry delays, which grow linearly: 100, 200, 300, 400, then 500
     * ms.
     */
    private static final int RETRY_DELAY_MS = 100;

    /**
     * Values for WifiPairingResult.failureCode: NOT_SET is its default, 101 means no socket
     * factory or no start connection, and 102 means a socket timeout.
     */
    public static final int NOT_SET = -1;
    public static final int COULD_NOT_ESTABLISH_SECURE_CONNECTION = 101;
    public static final int SOCKET_TIMEOUT = 102;

    public static final String TAG = WifiPairingHelper.class.getSimpleName();

    /**
     * Created lazily on the first pair call and reused while non-null, so a failed creation is
     * retried on the next call.
     */
    private SSLSocketFactory socketFactory = null;

    private final Context context;

    public WifiPairingHelper(Context context) {
        this.context = context;
    }

    /**
     * Pair the device using the provided pin and ip address.
     * <p/>
     * Runs synchronously
     *
     * @param pin the pairing pin
     * @param digestStorageKey the key under which the received password is stored
     * @param ipAddress        the ip address
     * @return a WifiPairingResult holding the result of the pairing operation
     */
    public WifiPairingResult pair(String pin, String digestStorageKey, String ipAddress) {
        HttpsURLConnection connection;
        HttpURLConnection digestConnection = null;
        WifiPairingResult result = new WifiPairingResult();
        // If the factory cannot be built, pair returns before any network request, with success
        // false and code 101.
        if (socketFactory == null) {
            socketFactory = createSocketFactory();
            if (socketFactory == null) {
                Log.d(TAG, "Could not create the SSL socket factory, fail gracefully.");
                result.success = false;
                result.message = "Could not initialize SSL Socket Factory.";
                result.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;
                return result;
            }
        }
        String startUrl = buildPairUrl(START_COMMAND, pin, ipAddress);
        // openSecureConnection only configures the connection; the request is sent when
        // getResponseCode is first called.
        connection = openSecureConnection(startUrl, socketFactory, ipAddress);
        if (connection == null) {
            Log.d(TAG, "Connection was null.");

            result.success = false;
            result.message = "Could not establish connection to the camera.";
            result.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;
        } else {
            try {
                int httpStatus;
                Log.d(TAG, "Getting Response Code.");
                httpStatus = connection.getResponseCode();
                Log.d(TAG, "Checking Response Code.");
                // Integer division makes any 2xx a success, e.g. 204 / 100 == 2, while 301 / 100
                // == 3.
                if (httpStatus / 100 == 2) {
                    Log.d(TAG, "Getting InputStream.");
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Gson gson = new Gson();
                    PairResponse pairResponse = gson.fromJson(reader, PairResponse.class);
                    reader.close();

                    Log.d(TAG, "Call to " + startUrl + " succeeded.\n\n");

                    String password = pairResponse.password;

                    String cameraUrl = buildCameraUrl(ipAddress);

                    // The password is placed verbatim after "Digest " in the Authorization header;
                    // no challenge and response exchange happens.
                    digestConnection = openDigestConnection(cameraUrl, password);
                    if (digestConnection == null) {
                        // Thrown on purpose so the IOException handler below sets the message and
                        // the finally block still runs.
                        throw new IOException("Could not open connection to the camera.");
                    }
                    httpStatus = digestConnection.getResponseCode();
                    if (httpStatus / 100 == 2) {
                        InputStream inputStream = digestConnection.getInputStream();

                        Log.d(TAG, "Password verified. (" + cameraUrl + ").\n\n");

                        // Reached only after the camera accepted the password with a 2xx, so a
                        // rejected password is never stored.
                        PasswordStore passwordStore = new PasswordStore(context);
                        passwordStore.savePassword(digestStorageKey, password);

                        String finishUrl = buildPairUrl(FINISH_COMMAND, pin, ipAddress);

                        // The start connection is closed before the variable is reassigned, so the
                        // finally block then closes the finish connection.
                        connection.disconnect();
                        connection = openSecureConnection(finishUrl, socketFactory, ipAddress);
                        httpStatus = connection.getResponseCode();

                        // This is the only path that sets success to true.
                        if (httpStatus / 100 == 2) {
                            in = connection.getInputStream();

                            // Pairing succeeded.
                            result.success = true;
                            result.httpStatus = httpStatus;

                            result.message = context.getString(R.string.pairing_message_success);
                        } else {
                            result.httpStatus = httpStatus;

                            Log.d(TAG, "Getting ErrorStream.");
                            InputStream errorStream = connection.getErrorStream();
                            // Finish failures map 401 to an invalid pin, 403 to the camera not
                            // being in pairing mode, and 500 to the message field of the JSON
                            // error body; other codes report the finish URL.
                            switch (httpStatus) {
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    result.message = context.getString(R.string.pairing_message_error_invalid_pin);
                                    break;
                                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                    reader = new BufferedReader(new InputStreamReader(errorStream));
                                    gson = new Gson();
                                    ErrorResponse errorResponse = gson.fromJson(reader, ErrorResponse.class);
                                    reader.close();

                                    result.message = errorResponse.message;
                                    break;
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                    result.message = context.getString(R.string.pairing_message_error_camera_not_in_pairing_mode);
                                    break;
                                default:
                                    result.message = "Pairing failed. \nURL: " + finishUrl;
                                    break;
                            }
                        }
                    } else {
                        // The camera rejected the password, so nothing is stored and the finish
                        // request is never sent.
                        result.httpStatus = httpStatus;
                        result.message = context.getString(R.string.pairing_message_error_pairing_failed) + "\nURL: " + cameraUrl;
                    }
                } else {
                    // The start request itself failed; the same status mapping as for finish
                    // applies, except that the default message names the start URL.
                    result.httpStatus = httpStatus;

                    Log.d(TAG, "Getting ErrorStream.");
                    InputStream errorStream = connection.getErrorStream();
                    BufferedReader reader;
                    Gson gson;
                    switch (httpStatus) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            result.message = context.getString(R.string.pairing_message_error_invalid_pin);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            reader = new BufferedReader(new InputStreamReader(errorStream));
                            gson = new Gson();
                            ErrorResponse errorResponse = gson.fromJson(reader, ErrorResponse.class);
                            reader.close();

                            result.message = errorResponse.message;
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            result.message = context.getString(R.string.pairing_message_error_camera_not_in_pairing_mode);
                            break;
                        default:
                            result.message = context.getString(R.string.pairing_message_error_pairing_failed) + "\nURL: " + startUrl;
                            break;
                    }
                }
            } catch (SocketTimeoutException ste) {
                // The message stays null here; callers tell a timeout apart by failureCode 102.
                result.failureCode = SOCKET_TIMEOUT;
                ste.printStackTrace();
            } catch (IOException ioe) {
                // An IOException whose message contains this text is recorded as 401, which makes
                // isInPairingMode and isPinInvalid return true; the message stays null.
                if(ioe.getMessage() != null && ioe.getMessage().contains("No authentication challenges found")) {
                    result.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
                }
                else {
                    result.message = "IOException thrown.";
                    ioe.printStackTrace();
                }
            } catch (JsonSyntaxException jse) {
                result.message = "JsonSyntaxException thrown.";
                jse.printStackTrace();
            } finally {
                // Runs on success and on every caught exception, disconnecting whichever
                // connections were opened.
                if (connection != null)
                    connection.disconnect();
                if (digestConnection != null) {
                    digestConnection.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Open an SSL secure connection for the given url
     *
     * @param url           the url to connect to
     * @param socketFactory the factory
     * @param ipAddress     the ip address to connect to
     * @return a secure connection for the url and ip address
     */
    private HttpsURLConnection openSecureConnection(String url, SSLSocketFactory socketFactory, String ipAddress) {
        // Any exception, including a URL that does not open as HTTPS, returns null, which pair
        // reports as code 101.
        HttpsURLConnection connection;
        try {
            URL urlObj = new URL(url);
            connection = (HttpsURLConnection) urlObj.openConnection();
            // Connect and read each time out after 5000 ms; an expired read surfaces in pair as
            // SocketTimeoutException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.setSSLSocketFactory(socketFactory);
            final String ip = ipAddress;
            // A hostname equal to the given IP address is accepted directly; any other hostname
            // goes to the platform's default verifier.
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    if (hostname.equals(ip))
                        return true;
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            });
        } catch (Exception e) {
            connection = null;
        }
        return connection;
    }

    /**
     * Opens a plain HTTP connection with the same 5000 ms timeouts; the request is sent only when
     * the caller asks for the response code, and any setup exception returns null.
     */
    private HttpURLConnection openDigestConnection(String url, String password) {
        HttpURLConnection connection;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Authorization", "Digest " + password);
        } catch (Exception e) {
            connection = null;
        }
        return connection;
    }

    /**
     * Creates a socket factory.
     * <p/>
     * This is used to decrypt the keystore. If it fails, then obviously the SSL connection will not be successful.
     *
     * @return A socket factory to be used for creating SSL connections, or null on failure
     */
    private SSLSocketFactory createSocketFactory() {
        // Returns null on any failure, which pair turns into code 101.
        SSLSocketFactory result = null;
        try {
            // BKS is the keystore type read from the raw resource.
            KeyStore keyStore = KeyStore.getInstance("BKS");

            boolean created = false;
            int count = 0;
            // Up to six load attempts are made, with pauses of 100 to 500 ms (1500 ms in total)
            // before the sixth; a sixth failure is rethrown to the outer catch.
            while (!created) {
                InputStream in;
                // Android API levels below 17 load one keystore resource, and later levels load
                // the other.
                if (Build.VERSION.SDK_INT < 17) {
                    Log.d("KeystoreVersion", "Using version 146");
                    in = context.getResources().openRawResource(R.raw.hero4keystore_146);
                } else {
                    Log.d("KeystoreVersion", "Using version 150");
                    in = context.getResources().openRawResource(R.raw.hero4keystore_150);
                }
                try {
                    keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
                    created = true;
                } catch (Exception e) {
                    if (count < 5) {
                        count++;
                        Thread.sleep(count * RETRY_DELAY_MS);
                    } else {
                        throw e;
                    }
                } finally {
                    // Each attempt opens a fresh stream, because a failed load may have consumed
                    // part of it, and the finally block closes that stream whatever the result.
                    if (in != null) {
                        in.close();
                    }
                }
            }
            // Trust managers come only from the loaded keystore, so server certificates are
            // checked against it rather than the system store.
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are supplied, so the client presents no certificate of its own.
            sslContext.init(null, tmf.getTrustManagers(), null);
            result = sslContext.getSocketFactory();
        } catch (Exception e) {
            // any failure leaves the result null
        }
        return result;
    }

    /**
     * Builds the complete pairing url for the provided command, pin, and ip address
     *
     * @param command   The pairing command
     * @param pin       the pin
     * @param ipAddress the ip address
     * @return The complete pair url
     */
    private String buildPairUrl(String command, String pin, String ipAddress) {
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        String pairUrl = String.format(Locale.ENGLISH, PAIR_URL_FORMAT, ipAddress);
        pairUrl += "?";
        pairUrl += COMMAND_PARAM + command;
        pairUrl += "&";
        pairUrl += PIN_PARAM + pin;
        pairUrl += "&";
        pairUrl += MODE_PARAM + DEFAULT_MODE;
        return pairUrl;
    }

    /**
     * Builds the complete camera url for the provided ip address
     *
     * @param ipAddress the ip address
     * @return The complete camera url
     */
    private String buildCameraUrl(String ipAddress) {
        // Plain HTTP on port 8080, used only for the password check.
        return String.format(Locale.ENGLISH, CAMERA_URL_FORMAT, ipAddress);
    }

    /**
     * Gson maps the start response JSON into these fields; pair reads only the password.
     */
    private static class PairResponse {
        @SerializedName("username")
        public String username;
        @SerializedName("password")
        public String password;
        @SerializedName("realm")
        public String realm;
    }

    /**
     * Gson fills this from the JSON body of a 500 response; its message becomes the result
     * message.
     */
    private static class ErrorResponse {
        @SerializedName("message")
        public String message;
    }

    /**
     * With the defaults, success is false, httpStatus is 0 until a status is recorded, failureCode
     * is NOT_SET, and message is null.
     */
    public static class WifiPairingResult implements Parcelable {
        public boolean success;
        public int httpStatus;
        public int failureCode = NOT_SET;
        public String message;

        /**
         * Checks the HTTP status code for the pairing mode state
         *
         * @return true if the HTTP status was 401 (unauthorized)
         */
        public boolean isInPairingMode() {
            // True after a 401 from the start or finish request, or after the IOException case in
            // pair that records 401.
            return httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED;
        }

        /**
         * Checks if the HTTP status code was that of the pin being invalid
         *
         * @return true if the pin was invalid
         */
        public boolean isPinInvalid() {
            // Makes the same 401 test as isInPairingMode, so the two always agree.
            return httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED;
        }

        public WifiPairingResult() {

        }

        /**
         * Fields are read in the order writeToParcel writes them (byte, int, int, string);
         * changing one without the other corrupts every field after the change.
         */
        private WifiPairingResult(Parcel in) {
            success = in.readByte() != 0;
            httpStatus = in.readInt();
            failureCode = in.readInt();
            message = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as a byte: 1 for true and 0 for false.
            dest.writeByte((byte) (success ? 1 : 0));
            dest.writeInt(httpStatus);
            dest.writeInt(failureCode);
            dest.writeString(message);
        }

        /**
         * Android's Parcelable mechanism uses this creator to rebuild results through the private
         * Parcel constructor.
         */
        public static final Creator<WifiPairingResult> CREATOR = new Creator<WifiPairingResult>() {
            @Override
            public WifiPairingResult createFromParcel(Parcel in) {
                return new WifiPairingResult(in);
            }

            @Override
            public WifiPairingResult[] newArray(int size) {
                return new WifiPairingResult[size];
            }
        };
    }
}
