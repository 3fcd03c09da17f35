package com.ixtatec.game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FF42D extends MIDlet {
    private static final short sqrtTable[];
    public static short sinTable[];
    public static IsoGameCanvas canvas = null;
    public static Random random = new Random();
    private static byte normTable[];

    static {
        // the first char holds the entry count, each following char one entry
        String packed = "\u0100\u0000\u0010\u0016\u001b\u0020\u0023\u0027\u002a\u002d\u0030\u0032\u0035\u0037\u0039\u003b"
                + "\u003d\u0040\u0041\u0043\u0045\u0047\u0049\u004b\u004c\u004e\u0050\u0051\u0053\u0054\u0056\u0057"
                + "\u0059\u005a\u005b\u005d\u005e\u0060\u0061\u0062\u0063\u0065\u0066\u0067\u0068\u006a\u006b\u006c"
                + "\u006d\u006e\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a\u007b\u007c\u007d"
                + "\u007e\u0080\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087\u0088\u0089\u008a\u008b\u008c\u008d"
                + "\u008e\u008f\u0090\u0090\u0091\u0092\u0093\u0094\u0095\u0096\u0096\u0097\u0098\u0099\u009a\u009b"
                + "\u009b\u009c\u009d\u009e\u009f\u00a0\u00a0\u00a1\u00a2\u00a3\u00a3\u00a4\u00a5\u00a6\u00a7\u00a7"
                + "\u00a8\u00a9\u00aa\u00aa\u00ab\u00ac\u00ad\u00ad\u00ae\u00af\u00b0\u00b0\u00b1\u00b2\u00b2\u00b3"
                + "\u00b4\u00b5\u00b5\u00b6\u00b7\u00b7\u00b8\u00b9\u00b9\u00ba\u00bb\u00bb\u00bc\u00bd\u00bd\u00be"
                + "\u00bf\u00c0\u00c0\u00c1\u00c1\u00c2\u00c3\u00c3\u00c4\u00c5\u00c5\u00c6\u00c7\u00c7\u00c8\u00c9"
                + "\u00c9\u00ca\u00cb\u00cb\u00cc\u00cc\u00cd\u00ce\u00ce\u00cf\u00d0\u00d0\u00d1\u00d1\u00d2\u00d3"
                + "\u00d3\u00d4\u00d4\u00d5\u00d6\u00d6\u00d7\u00d7\u00d8\u00d9\u00d9\u00da\u00da\u00db\u00db\u00dc"
                + "\u00dd\u00dd\u00de\u00de\u00df\u00e0\u00e0\u00e1\u00e1\u00e2\u00e2\u00e3\u00e3\u00e4\u00e5\u00e5"
                + "\u00e6\u00e6\u00e7\u00e7\u00e8\u00e8\u00e9\u00ea\u00ea\u00eb\u00eb\u00ec\u00ec\u00ed\u00ed\u00ee"
                + "\u00ee\u00ef\u00f0\u00f0\u00f1\u00f1\u00f2\u00f2\u00f3\u00f3\u00f4\u00f4\u00f5\u00f5\u00f6\u00f6"
                + "\u00f7\u00f7\u00f8\u00f8\u00f9\u00f9\u00fa\u00fa\u00fb\u00fb\u00fc\u00fc\u00fd\u00fd\u00fe\u00fe"
                + "\u00ff";
        int len = packed.charAt(0);
        short[] table = new short[len];
        for (int i = 0; i < len; i++) {
            table[i] = (short) packed.charAt(i + 1);
        }
        sqrtTable = table;
    }

    public FF42D(boolean unused) {
    }

    public FF42D() {
        this(false);
    }
    
    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final void loadData() {
        DataInputStream dis = null;
        try {
            dis = IsoGameCanvas.openResource("trig.dat");
            short sinLen = dis.readShort();
            sinTable = new short[sinLen];
            for (int i = 0; i < sinLen; i++) {
                sinTable[i] = (short)(dis.readByte() & 0xFF);
            }
            short normLen = dis.readShort();
            normTable = new byte[normLen];
            for (int i = 0; i < normLen; i++) {
                normTable[i] = dis.readByte();
            }
        } catch (Throwable t) {
        } finally {
            try {
                dis.close();
            } catch (Throwable t2) {
            }
        }
    }

    public static final int sqrt(int x) {
        if (x < 65536) {
            if (x >= 256) {
                if (x >= 4096) {
                    if (x >= 16384) {
                        return sqrtTable[x >> 8];
                    }
                    return sqrtTable[x >> 6] >> 1;
                } else {
                    if (x < 1024) {
                        return sqrtTable[x >> 2] >> 3;
                    }
                    return sqrtTable[x >> 4] >> 2;
                }
            } else {
                if (x >= 0) {
                    return sqrtTable[x] >> 4;
                }
                return -1;
            }
        } else if (x >= 16777216) {
            if (x < 268435456) {
                if (x >= 67108864) {
                    return sqrtTable[x >> 20] << 6;
                }
                return sqrtTable[x >> 18] << 5;
            } else if (x >= 1073741824) {
                return sqrtTable[x >> 24] << 8;
            } else {
                return sqrtTable[x >> 22] << 7;
            }
        } else if (x >= 1048576) {
            if (x >= 4194304) {
                return sqrtTable[x >> 16] << 4;
            }
            return sqrtTable[x >> 14] << 3;
        } else {
            if (x < 262144) {
                return sqrtTable[x >> 10] << 1;
            }
            return sqrtTable[x >> 12] << 2;
        }
    }

    public static final int sin(int angle) {
        int s = angle;
        boolean neg = false;
        if (angle < 0) {
            neg = true;
            s = -angle;
        }
        if (s > 360) {
            s %= 360;
        }
        if (s > 180) {
            s -= 180;
            neg = !neg;
        }
        if (s > 90) {
            s = 180 - s;
        }
        int val = 256;
        if (s < 88) {
            val = sinTable[s];
        }
        if (neg) {
            return -val;
        }
        return val;
    }

    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    public static final int clamp(int v, int min, int max) {
        int r = v;
        if (r < min) {
            r = min;
        }
        if (r > max) {
            r = max;
        }
        return r;
    }

    public static final int angleDiff(int angle1, int angle2) {
        int a1 = angle1;
        int a2 = angle2;
        if (Math.abs(a2 - a1) > 128) {
            if (a2 > a1) {
                a1 += 256;
            } else {
                a2 += 256;
            }
        }
        return a2 - a1;
    }

    public static final int log2(int n) {
        int v = n;
        int r = 0;
        while (v > 1) {
            v >>= 1;
            r++;
        }
        return r;
    }

    public static final int randomInt(int m) {
        if (m > 1) {
            return Math.abs(random.nextInt() % m);
        }
        return 0;
    }

    public static final int square(int x) {
        long l = x;
        return (int)((l * l) >> 16);
    }

    public static final int dot(int[] v1, int[] v2) {
        long a = v1[0];
        long b = v1[1];
        return (int)((a * v2[0] + b * v2[1]));
    }

    public static final int lengthSquared(int x, int y) {
        long a = x;
        long b = y;
        return (int)((a * a + b * b) >> 16);
    }

    public static final int abs(int i) {
        int r = i;
        if (r < 0) {
            r = -r;
        }
        return r;
    }

    public static final int sign(int i) {
        int r = i;
        if (r < 0) {
            r = -1;
        } else if (r > 0) {
            r = 1;
        } else {
            r = 0;
        }
        return r;
    }

    public static final void subtract(int[] v1, int[] v2) {
        v1[0] -= v2[0];
        v1[1] -= v2[1];
    }

    public static final void add(int[] v1, int[] v2) {
        v1[0] += v2[0];
        v1[1] += v2[1];
    }

    public static final void assign(int[] v1, int[] v2) {
        v1[0] = v2[0];
        v1[1] = v2[1];
    }

    public static final void scale(int[] v, int s) {
        v[0] *= s;
        v[1] *= s;
    }

    public static final void divide(int[] v, int d) {
        v[0] /= d;
        v[1] /= d;
    }

    // approximate angle of (a, b), 256 units per full turn
    public static final int atan2(int a, int b) {
        int angle = 0;
        int absb = b;
        if (absb < 0) {
            absb = -absb;
        }
        if (absb == 0) {
            absb = 1;
        }
        if (a >= 0) {
            angle = 8192 - ((8192 * (((a - absb) << 8) / (a + absb))) >> 8);
        } else {
            angle = 24576 - ((8192 * (((a + absb) << 8) / (absb - a))) >> 8);
        }
        angle =angle >> 8;
        if (b < 0) {
            angle = 256 - angle;
        }
        return angle;
    }

    public static final void normalize(int[] v) {
        int absv0 = abs(v[0]);
        int absv1 = abs(v[1]);
        if (v[0] == 0 && v[1] == 0) {
            return;
        }
        int i;
        int d;
        if (absv0 > absv1) {
            i = 1;
            v[1] = (v[1] << 8) / absv0;
            v[0] = v[0] >= 0 ? 256 : -256;
            d = v[1] * v[i];
        } else {
            i = 0;
            v[0] = (v[0] << 8) / absv1;
            v[1] = v[1] >= 0 ? 256 : -256;
            d = v[0] * v[i];
        }
        int l = 256 + (d >> 8);
        if (l >= 256) {
            if (l > 512) {
                l = 512;
            }
        } else {
            l = 256;
        }
        l = 256 + normTable[l - 256];
        v[0] = (v[0] << 8) / l;
        v[1] = (v[1] << 8) / l;
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    final void openUrl(String url) {
        boolean ok = false;
        try {
            ok = platformRequest(url);
        } catch (Exception ex) {
            ok = false;
        }
        if (ok) {
            try {
                destroyApp(true);
            } catch (Exception ex1) {
            }
        }
    }

    protected void startApp() {
        if (canvas == null) {
            Display d = Display.getDisplay(this);
            canvas = new IsoGameCanvas(d, this);
            canvas.startGameThread();
        } else {
            canvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        IsoGameCanvas.stopMusic();
        notifyDestroyed();
    }
}
