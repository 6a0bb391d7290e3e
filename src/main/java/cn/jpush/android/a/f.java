package cn.jpush.android.a;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.util.x;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class f extends Handler {
    private static final String[] z;
    d a;
    private float b;
    private JSONArray c;

    // decodes the string table
    static {
        String[] table = new String[6];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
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
                                key = 94;
                                break;
                            case 1:
                                key = 64;
                                break;
                            case 2:
                                key = 94;
                                break;
                            case 3:
                                key = 7;
                                break;
                            default:
                                key = 51;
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
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            table[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            table[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            table[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            table[index] = value;
                            z = table;
                            break decode;
                        default:
                            table[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (this.a.l == this) {
            switch (message.what) {
                case 1:
                    this.c = null;
                    this.b = Float.MIN_VALUE;
                    break;
                case 2:
                    break;
                case 5:
                    if (this.a.p == 2) {
                        this.removeMessages(2);
                        this.removeMessages(10);
                        d.access$3800(this.a, 3);
                        if (this.a.h.f()) {
                            this.a.h.d();
                        }
                        this.a.h.a();
                        JSONArray[] samples = new JSONArray[2];
                        samples[0] = this.c;
                        if (this.a.s.a()) {
                            samples[1] = this.a.s.c();
                        }
                        if (this.c != null) {
                            new StringBuilder().append(z[3]).append(this.c.toString()).toString();
                            x.d();
                            this.a.a(this.c);
                        }
                        if (samples[1] != null) {
                            new StringBuilder().append(z[1]).append(samples[1].toString()).toString();
                            x.d();
                            this.a.b(samples[1]);
                        }
                        d.access$4100(this.a, z[2]);
                    }
                    return;
                case 10:
                    if ((this.a.p == 1) && (!this.a.m)) {
                        if (!this.a.h.f()) {
                            int unchanged;
                            if (this.a.g != this.a.h.a()) {
                                unchanged = 0;
                            } else {
                                unchanged = 1;
                            }
                            if (unchanged == 0) {
                                this.sendEmptyMessageDelayed(10, d.b);
                                return;
                            }
                        } else {
                            if ((this.a.k == null) || (this.a.k.length == 0)) {
                                return;
                            }
                            int[] cells = this.a.h.d();
                            if ((cells != null) && (cells.length != 0)) {
                                if (this.a.k[0] == cells[0]) {
                                    List<Integer> previousIds = new ArrayList<>((this.a.k.length / 2));
                                    List<Integer> currentIds = new ArrayList<>((cells.length / 2));
                                    int previousLength = this.a.k.length;
                                    int pos = 0;
                                    while (pos < previousLength) {
                                        previousIds.add(Integer.valueOf(this.a.k[pos]));
                                        pos += 2;
                                    }
                                    int currentPos = 0;
                                    while (currentPos < cells.length) {
                                        currentIds.add(Integer.valueOf(cells[currentPos]));
                                        currentPos += 2;
                                    }
                                    Iterator<Integer> iterator = previousIds.iterator();
                                    int common = 0;
                                    while (iterator.hasNext()) {
                                        if (currentIds.contains(iterator.next())) {
                                            common++;
                                        }
                                    }
                                    int removed = (previousIds.size() - common);
                                    int added = (currentIds.size() - common);
                                    int changed;
                                    if ((added + removed) <= common) {
                                        changed = 0;
                                    } else {
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        d.access$4100(this.a, (((String.valueOf(removed) + z[4]) + added) + z[0]) + common);
                                    }
                                    return;
                                }
                                d.access$4100(this.a, z[5]);
                            }
                        }
                        this.a.e();
                    }
                    return;
                default:
                    return;
            }
            // keep the first sample taken since the last reset and poll again
            if (this.a.p == 2) {
                JSONArray sample = this.a.h.c();
                this.a.h.g();
                if ((sample != null) && (1.0653532E09F > this.b)) {
                    this.c = sample;
                    this.b = 1.0653532E09F;
                }
                this.sendEmptyMessageDelayed(2, 600L);
            }
        }
    }
}
