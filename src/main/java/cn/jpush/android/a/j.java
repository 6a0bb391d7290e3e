package cn.jpush.android.a;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.x;

import org.json.JSONObject;

public final class j implements Comparable {
    private static final String[] z;
    final i d;
    public final String a;
    public final int b;
    public final String c;

    // decodes the string table
    static {
        String[] table = new String[3];
        String encoded = "";
        int step = -1;
        String[] strings = table;
        int index = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int done;
            if (length <= 1) {
                pos = 0;
                done = 0;
            } else {
                pos = 0;
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        switch (keyPos % 5) {
                            case 0:
                                key = 105;
                                break;
                            case 1:
                                key = 12;
                                break;
                            case 2:
                                key = 28;
                                break;
                            case 3:
                                key = 39;
                                break;
                            default:
                                key = 103;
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
                    done = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            table[index] = value;
                            index = 2;
                            table = strings;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            table[index] = value;
                            z = strings;
                            break decode;
                        default:
                            table[index] = value;
                            encoded = "";
                            index = 1;
                            table = strings;
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }

    public j(i scanner, String bssid, int rssi, String ssid) {
        this.d = scanner;
        this.a = bssid;
        this.b = rssi;
        this.c = ssid;
    }

    public j(i scanner, ScanResult result) {
        this.d = scanner;
        this.a = result.BSSID;
        this.b = result.level;
        this.c = result.SSID;
    }

    public final JSONObject a() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(z[2], this.a);
            jsonObject.put(z[0], this.b);
            jsonObject.put(z[1], 0);
        } catch (Exception ex) {
            x.j();
        }

        return jsonObject;
    }

    @Override
    public final int compareTo(Object obj) {
        return (((j) obj).b - this.b);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same = false;
        if (obj != this) {
            if ((obj instanceof j)) {
                j ap = (j) obj;
                if ((ap.b == this.b) && (ap.a.equals(this.a))) {
                    same = true;
                }
            }
        } else {
            same = true;
        }

        return same;
    }

    @Override
    public final int hashCode() {
        return (this.a.hashCode() ^ this.b);
    }
}
