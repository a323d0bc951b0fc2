/*
 * Wraps WifiManager and ConnectivityManager for camera Wi-Fi work. It recognises camera access
 * points by the first three octets of their BSSID, manages saved network configurations by SSID,
 * and reads the current connection state. Most methods look up a saved configuration through
 * findConfiguredNetwork, which compares quoted SSIDs, then act on its networkId. The only state
 * held is the two system services.
 */
package com.torterex.wsdk.domain.camera.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CameraWifiManager {

    public static final String TAG = CameraWifiManager.class.getSimpleName();

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    /**
     * Lowercase, colon-separated prefixes, matching the format that isCameraNetwork builds for
     * comparison.
     */
    private static final String CAMERA_OUI_1 = "d8:96:85";
    private static final String CAMERA_OUI_2 = "d4:d9:19";
    private static final String CAMERA_OUI_3 = "f4:dd:9e";

    private static final List<String> CAMERA_OUIS = new ArrayList<String>();

    static {
        CAMERA_OUIS.add(CAMERA_OUI_1);
        CAMERA_OUIS.add(CAMERA_OUI_2);
        CAMERA_OUIS.add(CAMERA_OUI_3);
    }

    public CameraWifiManager(Context context) {
        // Services are fetched from the application context, so the object keeps no reference to
        // the context passed in.
        context = context.getApplicationContext();

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return whether the active network is connected and available and a current SSID is known
     */
    public boolean isConnected() {
        // Also requires a known SSID, which getCurrentSsid only reports once the supplicant state
        // is COMPLETED.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected() &&
                activeNetwork.isAvailable() &&
                !TextUtils.isEmpty(getCurrentSsid());
    }

    public boolean isConnectedToCamera() {
        return isCameraNetwork(getCurrentMacAddress());
    }

    /**
     * Compares only the first three octets. The first octet is ANDed with 0xFD, clearing bit 0x02.
     * For example, "da:96:85:11:22:33" gives 0xda & 0xfd = 0xd8, forming "d8:96:85", which matches
     * the first prefix. A string that fails to split returns false.
     */
    public static boolean isCameraNetwork(String macAddressStr) {
        if (macAddressStr == null) return false;
        String[] macAddress;
        try {
            macAddress = MacAddressParser.splitMacAddress(macAddressStr);
        } catch (IllegalArgumentException e) {
            return false;
        }

        String[] macParts = Arrays.copyOf(macAddress, 3);
        // Ignore the locally-administered bit (0x02) of the first octet
        String shortMacAddressStr = String.format(Locale.ENGLISH, "%02x:%s:%s",
                Integer.parseInt(macParts[0], 16) & (byte) 0xFD, macParts[1], macParts[2]);
        for (String ouiStr : CAMERA_OUIS) {
            if (ouiStr.equals(shortMacAddressStr)) return true;
        }

        return false;
    }

    public boolean doesNetworkExist(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        return config != null;
    }

    public boolean isNetworkDisabled(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        // True only when a saved configuration exists and its status is DISABLED.
        return config!=null && config.status == WifiConfiguration.Status.DISABLED;
    }

    public boolean removeNetworkConfig(String encodedSsid) {
        WifiConfiguration config = findConfiguredNetwork(encodedSsid);
        // Only the first configuration matching the SSID is removed.
        return config != null && wifiManager.removeNetwork(config.networkId);
    }
    /**
     * Any saved entry for the SSID is removed first, so only one remains. The SSID and key are
     * quoted as WifiConfiguration expects for plain strings. Enabling with false leaves other
     * networks enabled. Nothing is persisted until persistConfigChanges is called.
     */
    public void addNetworkConfig(String password, String encodedSsid) {
        WifiConfiguration config = findConfiguredNetwork(encodedSsid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
        }
        config = new WifiConfiguration();
        config.SSID = "\"" + encodedSsid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(config.networkId, false);
    }

    public boolean persistConfigChanges() {
        return wifiManager.saveConfiguration();
    }

    /**
     * Returns false if no saved configuration exists, or true without acting if the SSID is
     * already current. Otherwise it enables the network with disableOthers true, so the system
     * tries to connect to it.
     */
    public boolean connectToNetwork(String ssid) {

        WifiConfiguration config = findConfiguredNetwork(ssid);

        if (config == null) {
            return false;
        }

        if (TextUtils.equals(getCurrentSsid(), ssid)) {
            Log.d(WifiReconnectHelper.TAG, "already connected to: " + ssid);
            return true;
        }

        return wifiManager.enableNetwork(config.networkId, true);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean enableNetwork(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        return config != null && wifiManager.enableNetwork(config.networkId, false);
    }

    /**
     * Copies the scan results, or uses an empty list if there are none, and sorts strongest first.
     * For example, level -40 comes before -70.
     */
    public List<ScanResult> getNetworksInRange() {
        List<ScanResult> results = wifiManager.getScanResults();
        ArrayList<ScanResult> networks = (results == null) ? new ArrayList<ScanResult>() : new ArrayList<>(results);
        Collections.sort(networks, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {

                // strongest signal level first
                return lhs.level > rhs.level ? -1 : (lhs.level == rhs.level ? 0 : 1);
            }
        });
        return networks;
    }

    /**
     * Keeps results whose BSSID has a camera prefix and whose SSID also has a saved configuration.
     */
    public List<ScanResult> getKnownCamerasInRange() {
        List<ScanResult> cameraSet = new ArrayList<>();
        for(ScanResult camera: getNetworksInRange()) {
            if (isCameraNetwork(camera.BSSID) && doesNetworkExist(camera.SSID)) {
                cameraSet.add(camera);
            }
        }
        return cameraSet;
    }

    public String getCurrentMacAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return (wifiInfo == null) ? null : wifiInfo.getBSSID();
    }

    public String getCurrentIpAddressOfSmartDevice() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return (wifiInfo == null) ? null : Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    public String getCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Null unless association is complete; otherwise the SSID is returned without its
        // surrounding quotes.
        return (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) ? extractSsid(wifiInfo) : null;
    }

    /**
     * Does nothing if Wi-Fi is already in the wanted state, or if it is being turned on while the
     * state is still enabling.
     */
    public void setWifiEnabled(boolean on) {
        if (wifiManager.isWifiEnabled() == on) return ;
        if (on && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) return;
        wifiManager.setWifiEnabled(on);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void forceScan() {
        wifiManager.startScan();
    }

    /**
     * When not connected, getCurrentSsid is null, getConfig returns null, and nothing is disabled.
     */
    public void disconnect() {
        WifiConfiguration config = findConfiguredNetwork(getCurrentSsid());
        if (config != null) {
            wifiManager.disableNetwork(config.networkId);
        }
    }

    private WifiConfiguration findConfiguredNetwork(String ssid) {
        return getConfig(wifiManager.getConfiguredNetworks(), ssid);
    }

    /**
     * Null or empty SSIDs return null. An SSID without a quote character is wrapped in quotes
     * before comparing, so "GP12345678" matches a saved SSID of "\"GP12345678\"". The first match
     * wins.
     */
    public static WifiConfiguration getConfig(List<WifiConfiguration> configs, final String ssid) {
        if (TextUtils.isEmpty(ssid)) return null;

        final String mSsid = ssid.contains("\"") ? ssid : "\"" + ssid + "\"";

        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (TextUtils.equals(config.SSID, mSsid)) {
                    return config;
                }
            }
        }
        return null;
    }

    private static String extractSsid(WifiInfo wifiInfo) {
        if (wifiInfo == null) return null;
        String connectionSsid = wifiInfo.getSSID();
        if (connectionSsid == null) return null;

        // Only SSIDs that start with a quote are unquoted; others are returned as reported.
        if (connectionSsid.startsWith("\"")) {
            connectionSsid = GPTextUtil.unquote(connectionSsid);
        }
        return connectionSsid;
    }

    /**
     * Case-insensitive match of "gp" followed by exactly eight digits: "GP12345678" matches,
     * "GP1234567" does not. A null SSID throws NullPointerException.
     */
    public static boolean isHawaiiCameraUnconfigured(String ssid) {
        return ssid.toLowerCase(Locale.US).matches("^gp[0-9]{8}$");
    }

    /**
     * Case-insensitive prefix test; a null SSID throws NullPointerException.
     */
    public static boolean isLegacyCameraUnconfigured(String ssid) {
        return ssid.toLowerCase(Locale.US).startsWith("gopro-bp");
    }
}
