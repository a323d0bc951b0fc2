/*
 * Sends camera commands as HTTP requests over WiFi and turns the results into booleans, status
 * pairs or response objects. Most command methods go through sendCommandRequest or
 * sendCommandWithResponse into executeGet, which appends the command to the gpControl base URL and
 * issues a GET through the injected HTTP client. The send, sendToBoss and fetchSettings methods
 * build their addresses from the IP instead. Construction requests a WiFi network from the
 * connectivity helper and finish releases it, so finish pairs with each instance. Static helpers
 * translate between mode groups, modes and their numeric codes.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.network.ConnectivityManagerHelper;
import com.torterex.wsdk.domain.camera.network.WolMagicPacket;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Responsible for sending WiFi HTTP commands to the GoPro Camera.
 *
 */
public class GpControlHttpCommandSender extends HttpSenderBase {

    public static final String TAG = GpControlHttpCommandSender.class.getSimpleName();

    /**
     * Used for both the connect and read timeouts of sendToBoss and fetchSettings; the other
     * command paths use IHttpClient.DEFAULT_TIMEOUT unless given one.
     */
    private static final int defaultTimeoutMillis = 5000;

    private final String baseUrl;
    private final WolMagicPacket wolPacket;
    private final ConnectivityManagerHelper connectivityHelper;
    private final IHttpClient httpClient;

    /**
     * UDP port handed to the wake-on-LAN packet built in the constructor.
     */
    private static final int wolPort = 9;

    /**
     * Create a new instance of the command sender
     * @param context   Application context used to obtain the connectivity helper.
     * @param camIp     IP Address of Camera on Wifi
     * @param camMacAddress Wifi mac address of Camera
     * @param client    HTTP Client to use to send messages.
     */
    GpControlHttpCommandSender(Context context, String camIp, String camMacAddress, IHttpClient client) {
        super(camIp);

        // executeGet appends commands to this base after removing a leading slash, so "/x/y" and
        // "x/y" yield the same URL.
        this.baseUrl = "http://" + camIp + "/gp/gpControl/";

        wolPacket = new WolMagicPacket(camMacAddress, camIp, wolPort);
        httpClient = client;

        connectivityHelper = ConnectivityManagerHelper.getInstance(context);
        // Requested here and released only in finish; a sender that is never finished keeps the
        // network request active.
        connectivityHelper.requestWifiNetwork();
    }

    @Override
    public <T> CameraCommandResult<T> process(ICameraCommand<T> command)
    {
        // Double dispatch: the command decides which methods of this sender to call and builds its
        // own result.
        return command.execute(this);
    }

    public <T> HttpResponse<T> send(String encodedUrlPathAndQuery, int connectTimeoutMillis, int readTimeoutMillis, IHttpResponseHandler<T> responseHandler) throws IOException
    {
        // The caller's string is used as a format pattern whose only argument is the base class
        // ipAddress, so a "%s" in it receives the camera address.
        String formattedUrl = String.format(Locale.US, encodedUrlPathAndQuery, ipAddress);
        return httpClient.send(formattedUrl, connectTimeoutMillis, readTimeoutMillis, responseHandler);
    }

    public boolean sendCommand(String command, int value) {
        // sendCommandHttpResponse appends "/" plus the value, so command "x" with value 3 requests
        // "x/3".
        return sendCommandHttpResponse(command, value).first;
    }

    public boolean sendCommand(String command)
    {
        return sendCommandRequest(command).first;
    }

    public boolean sendCommandWithTimeout(String command, int timeoutMillis) {
        return sendCommandRequest(command, timeoutMillis).first;
    }

    public CameraHttpResponse sendCommandWithResponse(String command)
    {
        return sendCommandWithResponse(command, IHttpClient.DEFAULT_TIMEOUT);
    }

    public CameraHttpResponse sendCommandWithResponse(String command, int timeoutMillis)
    {
        try
        {
            // The pair holds the body first and the status second; CameraHttpResponse takes them
            // in the reverse order.
            Pair<byte[], Integer> result = executeGet(command, timeoutMillis);
            return new CameraHttpResponse(result.second, result.first);
        }
        catch (SocketTimeoutException e)
        {
            // A refused connection is reported the same way as a socket timeout.
            return CameraHttpResponse.TIMEOUT;
        }
        catch (ConnectException e)
        {
            return CameraHttpResponse.TIMEOUT;
        }
        catch (Exception e)
        {
            // Any other failure, including errors thrown by the client, becomes FAIL instead of
            // propagating.
            return CameraHttpResponse.FAIL;
        }
    }

    /**
     * Releases the Wifi network requested when this sender was created.
     */
    @Override
    public void finish() {

        connectivityHelper.releaseWifiNetwork();
    }

    public boolean sendCommand(String command, String option, int timeout) {
        // The option becomes a "p" query parameter, e.g. command "x" with option "2" requests
        // "x?p=2".
        return sendCommandRequest(command + "?p=" + option, timeout).first;
    }

    public boolean sendCommand(String command, String option) {
        return sendCommand(command, option, IHttpClient.DEFAULT_TIMEOUT);
    }

    public boolean sendToBoss(String command) {
        return sendToBoss(command, defaultTimeoutMillis, defaultTimeoutMillis);
    }

    public boolean sendToBoss(String command, int connectTimeout, int timeout) {
        try {
            // Only IOException and StatusResponseException map to false; any other exception from
            // the client propagates to the caller.
            httpClient.sendToBoss(ipAddress, command, connectTimeout, timeout);
            return true;
        } catch (IOException e) {
            return false;
        } catch (StatusResponseException e) {
            return false;
        }
    }

    public Pair<Boolean, Number> sendCommandHttpResponse(String command, int option) {
        return sendCommandRequest(command + "/" + option);
    }

    /**
     * Requests settings from the GoPro Camera
     *
     * @return Returns an {@code HttpResponse} carrying the body of the response as bytes.
     * @throws IOException
     */
    public HttpResponse<byte[]> fetchSettings() throws IOException {
        // Uses port 8080 and the path without the trailing slash, bypassing baseUrl and
        // executeGet.
        final String url = "http://" + ipAddress + ":8080/gp/gpControl";
        return httpClient.send(url, defaultTimeoutMillis, defaultTimeoutMillis, new IHttpResponseHandler<byte[]>() {
            @Override
            public byte[] handleResponse(InputStream inputStream) {
                // The body is read as a string and re-encoded with the platform default charset.
                return GPStreamUtil.readString(inputStream).getBytes();
            }
        });
    }

    @Override
    public boolean isCommandSupported(String command) {
        // Support is decided only by membership in the WiFi command list, not by asking the
        // camera.
        return CommandConfig.getWifiSupportedCommands().contains(command);
    }

    public void sendWolPacket() throws IOException {
        // The packet's target was fixed at construction from the MAC address, IP and wolPort; send
        // returns a description that is only logged.
        String ipMacAddressStr = wolPacket.send();
        Log.d(TAG, "WOL packet sent to: " + ipMacAddressStr);
    }

    /**
     * Maps a group to its numeric code; any group not listed, such as None, yields -1. getMode
     * reverses this mapping.
     */
    public static int getGroupValue(ModeGroup modeGroup) {
        int val;
        switch(modeGroup) {
            case Broadcast:
                val = 3;
                break;
            case Multishot:
                val = 2;
                break;
            case Photo:
                val = 1;
                break;
            case Playback:
                val = 4;
                break;
            case Setup:
                val = 5;
                break;
            case Video:
                val = 0;
                break;
            default:
                val = -1;
                break;
        }
        return val;
    }

    /**
     * Codes are only unique within a group: Burst, Photo and Video all map to 0, so the group is
     * needed to decode a value. Unknown and unlisted modes give -1.
     */
    public static int getModeValue(CameraModes mode) {
        int val;
        switch (mode) {
            case Burst:
                val = 0;
                break;
            case ContinuousShot:
                val = 1;
                break;
            case Looping:
                val = 3;
                break;
            case Night:
                val = 2;
                break;
            case Photo:
                val = 0;
                break;
            case Playback:
                val = 0;
                break;
            case Settings:
                val = 0;
                break;
            case TimeLapse:
                val = 1;
                break;
            case NightLapse:
                val = 2;
                break;
            case Video:
                val = 0;
                break;
            case VideoPlusPhoto:
                val = 2;
                break;
            case VideoTimeLapse:
                val = 1;
                break;
            case Unknown:
            default:
                val = -1;
                break;
        }
        return val;
    }

    /**
     * Collected in enum declaration order, which decides the winner in getMode when two modes in
     * one group share a code.
     */
    private static EnumSet<CameraModes> getModesInGroup(ModeGroup group) {
        EnumSet<CameraModes> modes = EnumSet.noneOf(CameraModes.class);
        for (CameraModes c : CameraModes.values()) {
            if (c.getGroup() == group) {
                modes.add(c);
            }
        }
        return modes;
    }

    /**
     * Decodes a group code and a mode code back to a mode, e.g. getMode(g, 2) scans the modes of
     * the group whose code is g for one whose getModeValue is 2.
     */
    public static CameraModes getMode(int groupVal, int modeVal) {
        ModeGroup g = ModeGroup.None;
        // If no group has groupVal, g stays None and only modes grouped under None are searched.
        for (ModeGroup _g : ModeGroup.values()) {
            if (getGroupValue(_g) == groupVal) {
                g = _g;
                break;
            }
        }

        EnumSet<CameraModes> cameraModes = getModesInGroup(g);
        for (CameraModes m : cameraModes) {
            if (getModeValue(m) == modeVal) {
                return m;
            }
        }

        // Returned when the group has no mode with modeVal.
        return CameraModes.Unknown;
    }

    private Pair<Boolean, Number> sendCommandRequest(String command) {
        return sendCommandRequest(command, IHttpClient.DEFAULT_TIMEOUT);
    }

    /**
     * First return is boolean, true if success
     * second is http status code
     */
    private Pair<Boolean, Number> sendCommandRequest(String command, int timeout) {
        Number errorCode;
        Pair<byte[], Integer> result;
        try {
            result = executeGet(command, timeout);
        } catch (Exception e) {
            // Exceptions are folded into status 500 with an empty body, which fails the 2xx test,
            // so callers see false and 500 instead of an exception.
            result = new Pair<>(new byte[0], 500);
        }

        errorCode = result.second;
        boolean success = isSuccessCode(errorCode);
        String message = success ? "Success" : "Fail";
        Log.i(TAG, message);
        return new Pair<>(success, errorCode);
    }

    private Pair<byte[], Integer> executeGet(String command, int timeoutMillis) throws SocketTimeoutException, ConnectException, Exception
    {
        // A null command gives status 400 without any network call.
        if (command == null) {
            return new Pair<>(new byte[0], 400);
        }

        if (command.startsWith("/")) {
            // Remove initial slash if necessary
            command = command.substring(1);
        }
        String urlString = baseUrl + command;
        Log.i(TAG, "Sending GET to: " + urlString);

        return httpClient.sendGETHttpResponse(urlString, timeoutMillis);
    }

    private boolean isSuccessCode(Number statusCode) {
        // Integer division keeps the hundreds digit, e.g. 204/100 is 2 and succeeds, while 302/100
        // is 3 and fails.
        return statusCode.intValue() / 100 == 2; // Http code 2xx is success
    }
}
