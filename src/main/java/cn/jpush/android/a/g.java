package cn.jpush.android.a;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.util.x;

public final class g {
    private static final String[] z;
    private Context c;
    private String f;
    private Location e;
    private long g;
    private LocationManager d;
    public double a;

    private final LocationListener h;
    public double b;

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
                                key = 86;
                                break;
                            case 1:
                                key = 60;
                                break;
                            case 2:
                                key = 87;
                                break;
                            case 3:
                                key = 61;
                                break;
                            default:
                                key = 126;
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

    public g(Context context) {

        this.h = new h(this);
        this.c = context;
        this.d = ((LocationManager) this.c.getSystemService(z[0]));
    }

    final void a(Location location) {
        if (location != null) {
            try {
                this.a = location.getLatitude();
                this.b = location.getLongitude();
                this.g = System.currentTimeMillis();
                this.f = String.format(z[2], Double.valueOf(this.a),
                        Double.valueOf(this.b), Double.valueOf(location.getAltitude()),
                        Float.valueOf(location.getBearing()), Float.valueOf(location.getAccuracy()));
                return;
            } catch (Exception ex) {
                ex.getMessage();
                x.f();
            }
        }

        this.f = "";
    }

    public final boolean a() {
        return this.d.isProviderEnabled(z[1]);
    }

    public final void b() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(1);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(1);
        String provider = this.d.getBestProvider(criteria, true);
        this.e = this.d.getLastKnownLocation(provider);
        if (this.e != null) {
            this.a(this.e);
        }
        this.d.requestLocationUpdates(provider, 2000L, 10.0F, this.h);
    }

    public final void c() {
        this.d.removeUpdates(this.h);
    }

    public final String d() {
        return this.f;
    }

    public final long e() {
        return this.g;
    }
}
