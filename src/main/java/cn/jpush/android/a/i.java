package cn.jpush.android.a;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.x;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class i {
    private static final String z;
    private WifiManager a;

    // decodes the service name
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length <= 1 || length > pos) {
            do {
                int keyPos = pos;
                char[] buffer = chars;
                while (true) {
                    char ch = buffer[pos];
                    int key;
                    switch (keyPos % 5) {
                        case 0:
                            key = 85;
                            break;
                        case 1:
                            key = 104;
                            break;
                        case 2:
                            key = 108;
                            break;
                        case 3:
                            key = 61;
                            break;
                        default:
                            key = 89;
                            break;
                    }
                    buffer[pos] = (char) (key ^ ch);
                    pos = keyPos + 1;
                    if (length != 0) {
                        break;
                    }
                    buffer = chars;
                    keyPos = pos;
                    pos = length;
                }
            } while (length > pos);
        }
        z = new String(chars).intern();
    }

    public i(Context context) {
        this.a = ((WifiManager) context.getSystemService(z));
    }

    private List<j> d() {
        j connectedAccessPoint;
        j scannedAp;
        ArrayList<j> accessPoints;
        if (!this.a()) {
            accessPoints = new ArrayList<j>();
        } else {
            WifiInfo wifiInfo = this.a.getConnectionInfo();
            if (wifiInfo != null) {
                String bssid = wifiInfo.getBSSID();
                int rssi = wifiInfo.getRssi();
                String ssid = wifiInfo.getSSID();
                connectedAccessPoint = new j(this, bssid, rssi, ssid);
            } else {
                connectedAccessPoint = null;
            }

            accessPoints = new ArrayList<j>();
            if (connectedAccessPoint != null) {
                accessPoints.add(connectedAccessPoint);
            }

            List<ScanResult> scanResults = this.a.getScanResults();
            if (scanResults != null) {
                if (scanResults.size() > 0) {
                    for (final ScanResult result : scanResults) {
                        scannedAp = new j(this, result);
                        // skip the network already added as the connected one
                        if (connectedAccessPoint == null || !scannedAp.c.equals(connectedAccessPoint.c)) {
                            accessPoints.add(scannedAp);
                        }
                    }
                }
            }
        }

        return accessPoints;
    }

    public final boolean a() {
        boolean enabled;
        try {
            enabled = this.a.isWifiEnabled();
        } catch (Exception ex) {
            x.j();
            enabled = false;
        }

        return enabled;
    }

    public final WifiManager b() {
        return this.a;
    }

    public final JSONArray c() {
        JSONArray scanResult = new JSONArray();
        try {
            List<j> accessPoints = this.d();
            for (final j ap : accessPoints) {
                scanResult.put(ap.a());
            }
            return scanResult;
        } catch (Exception ex) {
            x.j();
        }

        return scanResult;
    }
}
