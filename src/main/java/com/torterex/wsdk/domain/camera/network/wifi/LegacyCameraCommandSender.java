/*
 * Controls a camera over Wi-Fi with plain HTTP GET requests and decodes the binary replies with
 * ByteReader into status and settings objects. Most requests carry a "t=" token, fetched once from
 * /bacpac/sd and cached on the instance. Each reply opens with a status byte that is checked
 * before the fields are read in a fixed, position-dependent order. Commands are sent as a path
 * plus "&p=" and a value, and the result pairs an ok flag with the HTTP status code. The
 * constructor requests the Wi-Fi network and finish() releases it; process() passes this sender to
 * a command's execute, so commands call back into the methods here.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ConnectivityManagerHelper;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class LegacyCameraCommandSender extends HttpSenderBase {

    public static final boolean LOGGING_ENABLED = false;

    public static final String TAG = LegacyCameraCommandSender.class.getSimpleName();
    /**
     * Format templates for send(), where %1$s is replaced by the camera's ipAddress; the port is
     * fixed at 8080 and does not come from the port field.
     */
    static final String videosUrlFormat = "http://%1$s:8080/videos";
    static final String dcimUrlFormat = "http://%1$s:8080/videos/DCIM";

    private static final String restartCommand = "/gp/gpExec?p1=gpTsFeeder&a1=%22%22&c1=restart&p2=gpStream&a2=%22%22&c2=restart";

    /**
     * Shared immutable result for a null command or a failed request; 0 is not an HTTP status
     * code, so it marks that no response was obtained.
     */
    private static final Pair<Boolean, Number> DEFAULT_RESULT = new Pair<>(false, 0);

    private final IHttpClient httpClient;

    private final int port;

    private final ConnectivityManagerHelper connectivityManagerHelper;

    /**
     * Stays 0 until setModelNumber is called, so getDCIMRootFormatString returns the DCIM template
     * by default.
     */
    private int modelNumber;
    private String baseUrl = null;
    /**
     * Lazily filled by getSdCardInfo; null means it has not been fetched yet or the last fetch
     * failed.
     */
    private String cachedSdCardInfo;

    LegacyCameraCommandSender(Context context, String host, int port, IHttpClient httpClient) {
        super(host);

        this.httpClient = httpClient;

        this.port = port;
        // Precomputed once from host and port; every method that appends the "t=" token builds its
        // URL from this base.
        this.baseUrl = "http://" + host + ":" + port;

        this.connectivityManagerHelper = ConnectivityManagerHelper.getInstance(context);

        // Pairs with finish(), which releases the network requested here; callers should call
        // finish() once they are done with the sender.
        connectivityManagerHelper.requestWifiNetwork();
    }
    
    public <T> HttpResponse<T> send(String urlTemplate, int connectTimeout, int readTimeout, IHttpResponseHandler<T> handler) throws IOException {
        String actualUrl = String.format(Locale.US, urlTemplate, ipAddress);
        return httpClient.send(actualUrl, connectTimeout, readTimeout, handler);
    }

    public void setModelNumber(int modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDCIMRootFormatString() {
        // Only model number 1 uses the /videos root; every other value, including the unset
        // default of 0, uses /videos/DCIM.
        return modelNumber == 1 ? videosUrlFormat : dcimUrlFormat;
    }

    public CameraStatus getBackPackInfo() throws SocketTimeoutException, ConnectTimeoutException {
        byte[] resp = null;
        CameraStatus ret = new CameraStatus();

        try {
            // This URL has no port and no "t=" token, so it goes to the default HTTP port rather
            // than the configured port.
            resp = fetchBytes("http://" + ipAddress + "/bacpac/cv");
        } catch (Exception e) {
            Log.d(TAG, "bacpac cv error: " + e.toString());
            // Timeouts are rethrown so the caller can tell an unreachable camera apart from other
            // failures, which return null.
            if (e instanceof SocketTimeoutException) {
                throw (SocketTimeoutException) e;
            }
            if (e instanceof ConnectTimeoutException) {
                throw (ConnectTimeoutException) e;
            }
            return null;
        }

        // The fields below must be read in exactly this order, because ByteReader advances through
        // the payload one field at a time; the fixed strings take 2 and 6 bytes.
        ByteReader br = new ByteReader(resp);

        // check for OK response
        if (br.readSafeByte() != ByteReader.DEFAULT_VALUE) {
            return null;
        }

        ret.setVolume(br.readShort());
        ret.setIndex(br.readShort());
        ret.setLabel(br.readFixedString(2));
        ret.setMode(br.readShort());
        ret.setLevel(br.readShort());
        ret.setCount(br.readShort());
        ret.setLimit(br.readShort());
        ret.setRate(br.readShort());
        ret.setTimeout(br.readShort());
        ret.setOffset(br.readShort());
        ret.setVersion(br.readFixedString(6));
        ret.setName(br.readString());
        return ret;
    }

    /**
     * Unlike the other getters, request and HTTP failures propagate to the caller instead of
     * becoming null; a non-OK status byte still returns null.
     */
    public BacPacStatus getBacpacStatus() throws Exception {
        byte[] resp = null;
        BacPacStatus ret = new BacPacStatus();

        try {
            resp = fetchBytes(baseUrl + "/bacpac/se?t=" + getSdCardInfo());

            validateBacpacResponse(resp, "BacPac SE");
        } catch (Exception e) {
            throw e;
        }

        ByteReader br = new ByteReader(resp);
        if (br.readSafeByte() != ByteReader.DEFAULT_VALUE) {
            return null;
        }
        // fields are numbered in the order they appear in the bacpac/se payload
        ret.setStatusField1(br.readShort());
        ret.setStatusField2(br.readShort());
        ret.setStatusField3(br.readShort());
        ret.setStatusField4(br.readShort());
        ret.setStatusField5(br.readShort());
        ret.setStatusField6(br.readShort());
        ret.setStatusField7(br.readShort());
        ret.setStatusField8(br.readShort());
        ret.setStatusField9(br.readShort());
        ret.setStatusField10(br.readShort());
        ret.setStatusField11(br.readShort());
        ret.setStatusField12(br.readShort());
        ret.setStatusField13(br.readShort());
        ret.setStatusField14(br.readShort());
        ret.setStatusField15(br.readShort());

        return ret;
    }

    public CamFields getCameraInfo() {
        byte[] resp = null;
        CamFields ret = new CamFields();

        try {
            resp = fetchBytes(baseUrl + "/camera/cv?t=" + getSdCardInfo());
        } catch (Exception e) {
            Log.d(GoProCamera.TAG, "Legacy camera info fail: " + e.toString());
            return null;
        }

        ByteReader br = new ByteReader(resp);
        if (br.readSafeByte() != ByteReader.DEFAULT_VALUE) {
            return null;
        }
        // Two shorts come first, then two variable-length strings, all read in payload order.
        ret.setProtocol(br.readShort());
        ret.setModel(br.readShort());
        ret.setVersion(br.readString());
        ret.setCamname(br.readString());
        return ret;
    }

    public CamFields getCameraSettingsExtended() {
        CamFields ret = null;
        byte[] resp = null;
        try {
            resp = fetchBytes(baseUrl + "/camera/sx?t=" + getSdCardInfo());
        } catch (Exception e1) {
            return null;
        }
        ByteReader br = new ByteReader(resp);

        // The sx payload starts with the same layout as se, so the shared parser consumes that
        // prefix and leaves the reader positioned at the extended fields read below.
        ret = parseCameraSettings(br);
        if (ret != null) {
            Map<String, Number> bag = ret.getSettingsBag();
            bag.put("camera/SS", br.readShort());
            bag.put("camera/BU", br.readShort());
            bag.put("camera/CS", br.readShort());
            bag.put("camera/WB", br.readShort());
            bag.put("camera/BR", br.readShort());
            bag.put("camera/PN", br.readShort());
            bag.put("camera/LO", br.readShort());

            bag.put("camera/PS", br.readShort());
            bag.put("camera/BX", br.readShort());
            bag.put("camera/TS", br.readShort());
            // This field is read as a long, unlike the shorts around it, and takes more bytes from
            // the reader.
            bag.put("video_loop_counter", br.readLong());
            bag.put("external_battery", br.readShort());

            byte flags = br.readByte();
            // Masking without shifting stores either 0 or the bit's own value, for example 0x20 =
            // 32 for this key, not 0 or 1.
            bag.put("camera_3D_incompatible", flags & 0x20);
            bag.put("camera_3D_ready", flags & 0x10);
            bag.put("bombie_attached", flags & 0x08);
            bag.put("lcd_attached", flags & 0x04);
            bag.put("is_boradcasting", flags & 0x02);
            bag.put("is_uploading", flags & 0x01);

            bag.put("camera/LV", br.readShort());
            bag.put("camera/LN", br.readShort());
            bag.put("camera/LS", br.readShort());
            bag.put("camera/VV", br.readShort());
            bag.put("camera/FS", br.readShort());

            flags = br.readByte();
            // Two-bit fields: for flags = 0x1E, SP = (0x1E >> 2) & 3 = 3, GA = 0x1E & 3 = 2, and
            // protune is (0x1E >> 4) & 3 = 1, so setProtuneDefault gets false.
            bag.put("camera/SP", (flags >> 2) & 0x3);
            bag.put("camera/GA", (flags >> 0) & 0x3);
            ret.setProtuneDefault(((flags >> 4) & 0x3) == 0 ? true : false);

            bag.put("camera/EV", br.readShort());
        }

        return ret;
    }

    public CamFields getCameraSettings() {
        CamFields ret = null;
        byte[] resp = null;

        try {
            resp = fetchBytes(baseUrl + "/camera/se?t=" + getSdCardInfo());
        } catch (Exception e1) {
            return null;
        }

        ByteReader br = new ByteReader(resp);

        ret = parseCameraSettings(br);

        return ret;
    }

    /**
     * Returns null on a non-OK status byte; otherwise it reads every se field and leaves the
     * reader just after the status short, which getCameraSettingsExtended relies on.
     */
    private CamFields parseCameraSettings(ByteReader br) {
        CamFields ret;
        // CAM PARAMS
        ret = new CamFields();
        // check for OK response
        if (br.readSafeByte() != ByteReader.DEFAULT_VALUE) {
            return null;
        }

        // A fresh map per parse, attached before any values are added, so
        // getCameraSettingsExtended can keep adding keys to the same bag.
        Map<String, Number> bag = new ArrayMap<>();
        ret.setSettingsBag(bag);

        ret.setMode(br.readShort());

        bag.put("camera/MM", br.readShort());
        bag.put("camera/DM", br.readShort());
        bag.put("camera/EX", br.readShort());
        bag.put("camera/TI", br.readShort());
        bag.put("camera/AO", br.readShort());
        bag.put("camera/FV", br.readShort());
        bag.put("camera/PR", br.readShort());
        bag.put("camera/VR", br.readShort());
        bag.put("camera/AI", br.readShort());
        bag.put("camera/PM", br.readShort());
        bag.put("camera/PB", br.readLong());
        bag.put("camera/BS", br.readShort());
        bag.put("camera/LB", br.readShort());

        byte flags = br.readByte();
        bag.put("camera/DS", flags & 0x10);
        bag.put("camera/OB", flags & 0x08);
        bag.put("camera/UP", flags & 0x04);
        bag.put("is_live_feed", flags & 0x02);
        // Locate is exposed as a boolean on CamFields, while the other flag bits go into the bag
        // as masked values.
        ret.setLocateOn((flags & 0x40) > 0);
        bag.put("camera/VM", flags & 0x20);
        bag.put("is_preview_active", flags & 0x01);

        bag.put("camera/blx", br.readShort());
        bag.put("camera/UM", br.readShort());

        // The counts are read unsigned, so a raw 0xFFFF becomes 65535 and not -1.
        ret.setPhotosAvailable(br.readUnsignedShort());
        ret.setPhotosOncard(br.readUnsignedShort());
        ret.setVideoAvailable(br.readUnsignedShort());
        ret.setVideoOncard(br.readUnsignedShort());

        // Reuses the playback position already read into the bag as camera/PB and casts it back to
        // Long, without reading again.
        ret.setPlaybackPos((Long) bag.get("camera/PB"));
        ret.setShutterOn(br.readShort() > 0 ? true : false);

        short status = br.readShort();
        // Busy is bit 0 of the status short; camera/CO is shifted down to 0 or 1, while the other
        // entries keep the masked bit value (for example 0x40 = 64).
        ret.setCameraBusy((status & 0x01) != 0);
        bag.put("camera/PT", status & 0x02);
        bag.put("is_preview_available", status & 0x04);
        bag.put("is_sderror", status & 0x08);
        bag.put("camera/CO", (status >> 7) & 0x1);
        bag.put("camera/LW", status & 0x40);
        bag.put("ota_cancelled", status & 0x20);
        bag.put("camera/OM", status & 0x10);
        return ret;
    }

    public Map<String, Number> getSecondaryCameraSettings() {
        Map<String, Number> ret = null;
        byte[] resp = null;
        try {
            resp = fetchBytes(baseUrl + "/camera/xs?t=" + getSdCardInfo());
        } catch (Exception e) {
            return null;
        }

        ByteReader br = new ByteReader(resp);

        // check for OK response
        if (br.readSafeByte() != ByteReader.DEFAULT_VALUE) {
            return null;
        }

        // Created only after the status byte passes, so a caller gets either null or a map holding
        // all eight keys.
        ret = new ArrayMap<>();

        ret.put("secondary_camera_battery_level", br.readShort());
        ret.put("secondary_camera_available_photo_count", br.readUnsignedShort());
        ret.put("secondary_camera_stored_photo_count", br.readUnsignedShort());
        ret.put("secondary_camera_available_video_minutes", br.readUnsignedShort());
        ret.put("secondary_camera_stored_video_count", br.readUnsignedShort());
        ret.put("dual_hero_bacpac_major_version", br.readShort());
        ret.put("dual_hero_bacpac_minor_version", br.readShort());
        // Only the lowest bit of this short is kept, giving 0 or 1.
        ret.put("secondary_camera_is_sderror", br.readShort() & 0x1);

        return ret;
    }


    /**
     * A failed fetch leaves the cache null, so the next call tries /bacpac/sd again; once a token
     * is stored it is reused for the lifetime of the sender.
     */
    String getSdCardInfo() {
        if (this.cachedSdCardInfo == null) {
            this.cachedSdCardInfo = fetchSdCardInfo(ipAddress, port, httpClient);
        }
        return this.cachedSdCardInfo;
    }

    private static String fetchSdCardInfo(String host, int port, IHttpClient httpClient) {
        String ret = null;
        try {
            Pair<byte[], Integer> resp = httpClient.sendGETHttpResponse("http://" + host + ":" + port + "/bacpac/sd", IHttpClient.DEFAULT_TIMEOUT);
            int httpCode = resp.second;
            // Integer division keeps only the status class: 204 / 100 = 2 is accepted, while 302
            // gives 3 and 404 gives 4, and both are rejected.
            if (httpCode / 100 != 2) {
                throw new IOException("bacpac/sd HTTP error " + httpCode);
            }
            ByteReader br = new ByteReader(resp.first);
            // The first byte is wrapped in a one-element array so the shared isOkResponse check
            // can be applied to it; the string is read only when that byte is 0.
            byte[] status = new byte[1];
            status[0] = br.readByte();

            String sdCardInfo = null;
            if (isOkResponse(status)) {
                sdCardInfo = br.readString();
            }
            ret = sdCardInfo;

        } catch (Exception e) {
        }

        return ret;
    }

    public EnumSet<CameraCapability> getCapabilities() {
        EnumSet<CameraCapability> capabilities = null;

        try {
            byte[] ret = fetchBytes(baseUrl + "/camera/cc?t=" + getSdCardInfo());
            if (isOkResponse(ret)) {
                // Parsing starts at index 1, past byte 0, which isOkResponse has checked is zero;
                // HAS_HLS and CLIPPING are added to every successful result.
                capabilities = CameraCapability.parseCapabilities(ret, 1);
                capabilities.add(CameraCapability.HAS_HLS);
                capabilities.add(CameraCapability.CLIPPING);
            }
        } catch (Exception e) {
            Log.w(TAG, "getCapabilities " + e.getMessage());
        }
        // Null when the reply is not OK or the request throws.
        return capabilities;
    }

    public boolean sendCommand(String commandPrefix, int value) {
        // Unboxes the Boolean from the pair, whose value is false on failure (DEFAULT_RESULT), so
        // this never sees a null flag.
        return (boolean) sendCommandHttpResponse(commandPrefix, value).first;
    }

    public boolean sendCommand(String commandPrefix, String value, ParameterFlag flag) {
        return sendCommand(commandPrefix, value, flag, IHttpClient.DEFAULT_TIMEOUT);
    }
    
    public boolean sendCommand(String commandPrefix, String value, ParameterFlag flag, int timeout) {
        if(flag == ParameterFlag.FLAG_TWO_DIGIT) {
            // Turns a decimal string into "%" plus at least two lowercase hex digits: "10" becomes
            // "%0a"; an unparsable value uses the fallback 0 and becomes "%00".
            value = "%" + String.format("%02x", GPNumberUtil.tryParseInt(value, 0));
        }
        return sendCommandInternal(commandPrefix, value, flag, timeout).first;
    }

    /**
     * Sends the path with only the "t=" token and no "&p=" parameter; the result reflects only
     * whether the body starts with byte 0, and any exception yields false.
     */
    public boolean sendCommandWithTimeout(String commandPrefix, int timeout) {
        String sendString = commandPrefix;

        if (!sendString.startsWith("/")) {
            sendString = "/" + sendString;
        }

        boolean ret = false;

        try {
            String url = baseUrl + sendString + "?t=" + getSdCardInfo();

            Log.i(TAG, "Sending GET to: " + url);
            Pair<byte[], Integer> retval = httpClient.sendGETHttpResponse(url, timeout);
            ret = isOkResponse(retval.first);
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean sendCommand(String commandPrefix) {
        return sendCommandWithTimeout(commandPrefix, IHttpClient.DEFAULT_TIMEOUT);
    }


    @Override
    public <T> CameraCommandResult<T> process(ICameraCommand<T> command) {
        // Double dispatch: the command runs its own logic against this sender, using the methods
        // above.
        return command.execute(this);
    }

    @Override
    public void finish() {
        this.connectivityManagerHelper.releaseWifiNetwork();
    }

    public boolean sendToBoss(String paramAndValue) {
        return sendToBoss(paramAndValue, 5000, 5000);
    }

    public boolean sendToBoss(String paramAndValue, int connectTimeout, int readTimeout) {
        boolean ok = true;
        try {
            // Only IOException and StatusResponseException are turned into false; any other
            // exception propagates to the caller.
            httpClient.sendToBoss(this.ipAddress, paramAndValue, connectTimeout, readTimeout);
        } catch (IOException | StatusResponseException e) {
            Log.d("Preview", "Hero3+ send " + restartCommand + ", result: false");
            ok = false;
        }

        return ok;
    }

    public Pair<Boolean, Number> sendCommandHttpResponse(String commandWithoutParameter, int parameterValue) {
        // The %02x format gives a minimum of two digits: 5 becomes "%05", 255 becomes "%ff", and
        // 300 becomes "%12c".
        String paramAndValue = "%" + String.format("%02x", parameterValue);

        return sendCommandWithFlag(commandWithoutParameter, paramAndValue, ParameterFlag.FLAG_NONE);
    }
    
    /**
     * Maps modes to numeric codes; VideoPlusPhoto and ContinuousShot reuse the codes of Video and
     * Photo, and any mode not listed returns -1.
     */
    public int getModeValue(CameraModes mode) {
        int result;
        switch (mode) {
            case Photo:
                result = 1;
                break;
            case Video:
                result = 0;
                break;
            case TimeLapse:
                result = 3;
                break;
            case Burst:
                result = 2;
                break;
            case VideoPlusPhoto:
                result = getModeValue(CameraModes.Video);
                break;
            case SelfTimer:
                result = 4;
                break;
            case ContinuousShot:
                result = getModeValue(CameraModes.Photo);
                break;
            case Playback:
                result = 5;
                break;
            case Settings:
                result = 7;
                break;
            case DualHero:
                result = 8;
                break;
            default:
                result = -1;
        }
        
        return result;
    }
    
    private Pair<Boolean, Number> sendCommandWithFlag(String commandWithoutParameter, String paramAndValue, ParameterFlag flag) {
        return sendCommandInternal(commandWithoutParameter, paramAndValue, flag, IHttpClient.DEFAULT_TIMEOUT);
    }

    private Pair<Boolean, Number> sendCommandInternal(String commandWithoutParameter, String paramAndValue, ParameterFlag flag, int timeout) {
        Pair<Boolean, Number> result;
        // A null command sends nothing and returns (false, 0).
        if (commandWithoutParameter == null) {
            result = DEFAULT_RESULT;
        } else {
            String sendString = commandWithoutParameter;
            // A leading slash is added when missing, so "camera/SH" and "/camera/SH" build the
            // same URL.
            if (!sendString.startsWith("/")) {
                sendString = "/" + sendString;
            }

            try {
                StringBuilder builder = new StringBuilder();
                // The resulting URL has the form baseUrl + path + "?t=" + token + "&p=" + value;
                // the token fetch happens here and may itself trigger a /bacpac/sd request.
                builder.append(baseUrl)
                        .append(sendString)
                        .append("?t=")
                        .append(getSdCardInfo())
                        .append("&p=");
                if (flag == ParameterFlag.FLAG_PREPEND_LENGTH) {
                    // With FLAG_PREPEND_LENGTH the value is written through GPTextUtil's
                    // length-encoding helper instead of being appended as is.
                    GPTextUtil.appendLengthEncodedString(builder, paramAndValue);
                } else {
                    builder.append(paramAndValue);
                }
                String sendUrl = builder.toString();
                Log.i(TAG, "Sending GET to: " + sendUrl);

                Pair<byte[], Integer> retval = httpClient.sendGETHttpResponse(sendUrl, timeout);
                // The ok flag comes from the body's first byte, while the HTTP code is passed
                // through unchecked, so a caller can see the status even when the flag is false.
                result = new Pair<>(isOkResponse(retval.first), retval.second);
            } catch (Exception e) {
                Log.w(TAG, "Failed: " + sendString + e.toString());
                result = DEFAULT_RESULT;
            }
        }
        return result;
    }

    private static boolean isOkResponse(byte[] response) {
        // A reply is OK only when it is non-null, non-empty and its first byte is 0.
        return (response != null) && (response.length > 0) && (response[0] == 0);
    }

    /**
     * Returns the raw body only for 2xx status codes and throws IOException otherwise, so callers
     * always parse a body from a successful response.
     */
    private byte[] fetchBytes(String url) throws Exception {
        Pair<byte[], Integer> resp = httpClient.sendGETHttpResponse(url, IHttpClient.DEFAULT_TIMEOUT);
        int httpCode = resp.second;
        if (httpCode / 100 != 2) {
            throw new IOException("sendGET " + url + " HTTP error " + httpCode);
        }
        return resp.first;
    }

    // Intentionally performs no validation.
    private void validateBacpacResponse(byte[] resp, String command) {

    }


    @Override
    public boolean isCommandSupported(String commandPrefix) {
        // Support depends only on membership in CommandConfig's Wi-Fi command set, matched by the
        // exact prefix string.
        return CommandConfig.getWifiSupportedCommands().contains(commandPrefix);
    }
}
