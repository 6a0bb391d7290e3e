package cn.jpush.android.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import cn.jpush.android.util.x;

import java.util.List;

final class e extends BroadcastReceiver {
    private static final String[] z;
    final d a;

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
                                key = 54;
                                break;
                            case 1:
                                key = 23;
                                break;
                            case 2:
                                key = 25;
                                break;
                            case 3:
                                key = 92;
                                break;
                            default:
                                key = 80;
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

    private e(d owner)
    {
        this.a = owner;
    }

    e(d owner, byte unused)
    {
        this(owner);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if ((this.a.x) && (d.a(this.a.j))) {
            if (this.a.p == 2) {
                String action = intent.getAction();
                if (z[0].equals(action)) {
                    this.a.l.removeMessages(5);
                    if ((System.currentTimeMillis() - this.a.o) <= 4000L) {
                        this.a.l.sendEmptyMessage(5);
                    } else {
                        this.a.l.sendEmptyMessageDelayed(5, 4000L);
                    }
                } else if (this.a.r) {
                    String stateAction = intent.getAction();
                    if (z[1].equals(stateAction)) {
                        if (intent.getIntExtra(z[2], 4) == 2) {
                            this.a.d = true;
                            d.access$4200(this.a, false);
                            x.c();
                        }
                    }
                }
            }
        } else if (intent.getIntExtra(z[2], 4) == 3) {
            boolean scanning = this.a.s.b().startScan();
            long startTime = System.currentTimeMillis();
            // waits up to 10 s for scan results, then hands the current Wi-Fi list to the controller
            while (true) {
                found:
                {
                    try {
                        do {
                            if (!scanning || intent.getIntExtra(z[2], 4) != 3) {
                                return;
                            }
                            List<ScanResult> results = this.a.s.b().getScanResults();
                            if ((results != null) && (results.size() != 0)) {
                                break found;
                            }
                        } while ((System.currentTimeMillis() - startTime) <= 10000L);
                        this.a.z = this.a.s.c();
                        this.a.j.unregisterReceiver(this.a.n);
                        if (!this.a.x) {
                            this.a.d();
                        }
                        return;
                    } catch (Exception ex) {
                        x.j();
                        return;
                    }
                }
                this.a.z = this.a.s.c();
                this.a.j.unregisterReceiver(this.a.n);
                if (!this.a.x) {
                    this.a.d();
                }
                scanning = false;
            }
        }
    }
}
