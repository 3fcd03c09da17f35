package com.ixtatec.game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FF42D extends MIDlet {
    public static MainGameCanvas canvas;
    public static Random random = new Random();
    public static short[] sineTable;
    private static byte[] normalizeTable;
    private static final short[] sqrtTable;

    // the first char holds the table length, each following char one entry
    static {
        int length = ""
                .charAt(0);
        short[] table = new short[length];
        for (int i = 0; i < length; i++) {
            table[i] = (short) ""
                    .charAt(i + 1);
        }
        sqrtTable = table;
        canvas = null;
    }
    
    public FF42D(boolean flag) {
    }
    
    public FF42D() {
        this(false);
    }
    
    protected void pauseApp() {
        canvas.hideNotify();
    }
    
    protected void startApp() {
        if (canvas == null) {
            Display d = Display.getDisplay(this);
            canvas = new MainGameCanvas(d, this);
            canvas.startThread();
        } else {
            canvas.showNotify();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        MainGameCanvas.stopSound();
        notifyDestroyed();
    }
    
    public static final int randomBelow(int bound) {
        if (bound > 1) {
            return Math.abs(random.nextInt() % bound);
        }
        return 0;
    }
    
    public static final int nextInt() {
        return random.nextInt();
    }
    
    public static final int square(int n) {
        long nn = n;
        return (int) ((nn * nn) >> 16);
    }
    
    public static final int dot(int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        return (int) ((ax * b[0]) + (ay * b[1]));
    }
    
    public static final int lengthSquared(int a, int b) {
        long aa = a;
        long bb = b;
        return (int) (((aa * aa) + (bb * bb)) >> 16);
    }
    
    public static final int cos(int n) {
        return sin(n + 90);
    }
    
    public static final int log2(int n) {
        int result = 0;
        while (n > 1) {
            n >>= 1;
            result++;
        }
        return result;
    }
    
    public static final int abs(int digit) {
        if (digit >= 0) {
            return digit;
        }
		return -digit;
    }
    
    public static final int sign(int a) {
        if (a < 0) {
            return -1;
        }
		if (a > 0) {
			return 1;
		}
		return 0;
    }
    
    public static final int sqrt(int a) {
        if (a < 65536) {
            if (a >= 256) {
                if (a >= 4096) {
                    if (a >= 16384) {
                        return sqrtTable[a >> 8];
                    }
                    return sqrtTable[a >> 6] >> 1;
                } else if (a >= 1024) {
                    return sqrtTable[a >> 4] >> 2;
                } else {
                    return sqrtTable[a >> 2] >> 3;
                }
            } else if (a >= 0) {
                return sqrtTable[a] >> 4;
            } else {
                return -1;
            }
        } else if (a >= 16777216) {
            if (a >= 268435456) {
                if (a >= 1073741824) {
                    return sqrtTable[a >> 24] << 8;
                }
				return sqrtTable[a >> 22] << 7;
			} else if (a >= 67108864) {
				return sqrtTable[a >> 20] << 6;
			} else {
				return sqrtTable[a >> 18] << 5;
			}
		} else if (a >= 1048576) {
			if (a < 4194304) {
				return sqrtTable[a >> 14] << 3;
			} else {
				return sqrtTable[a >> 16] << 4;
			}
		} else if (a >= 262144) {
			return sqrtTable[a >> 12] << 2;
		} else {
			return sqrtTable[a >> 10] << 1;
		}
	}
	
	public static final int sin(int a) {
		boolean neg = false;
		if (a < 0) {
			a = -a;
			neg = true;
		}
		if (a > 360) {
			a %= 360;
		}
		if (a > 180) {
			a -= 180;
			if (neg) {
				neg = false;
			} else {
				neg = true;
			}
		}
		if (a > 90) {
			a = 180 - a;
		}
		int result;
		if (a < 88) {
			result = sineTable[a];
		} else {
			result = 256;
		}
		if (!neg) {
			return result;
		}
		return -result;
	}
	
	public static final int atan2(int a, int b) {
		int d;
		if (b < 0) {
			d = -b;
		} else {
			d = b;
		}
		if (d == 0) {
			d = 1;
		}
		int e;
		int l;
		if (a >= 0) {
			e = (a - d << 8) / (a + d);
			l = 8192;
		} else {
			e = (a + d << 8) / (d - a);
			l = 24576;
		}
		int i = l - (e * 8192 >> 8);
		i >>= 8;
		if (b >= 0) {
			return i;
		}
		return 256 - i;
	}
	
	public static final void loadTables() {
		DataInputStream dis = null;
		try {
			dis = MainGameCanvas.openStream("");
			short len = dis.readShort();
			sineTable = new short[len];
			for (int i = 0; i < len; i++) {
				sineTable[i] = (short) (dis.readByte() & 255);
			}
			len = dis.readShort();
			normalizeTable = new byte[len];
			for (int i = 0; i < len; i++) {
				normalizeTable[i] = dis.readByte();
			}
		} catch (Throwable t) {
		} finally {
			try {
				dis.close();
			} catch (Throwable t) {
			}
		}
	}
	
	public static final int angleDiff(int a, int b) {
		if (Math.abs(b - a) > 128) {
			if (b <= a) {
				b = 256 + b;
			} else {
				a = 256 + a;
			}
		}
		return b - a;
	}
	
	public static final void copy(int[] a, int[] b) {
		a[0] = b[0];
		a[1] = b[1];
	}
	
	public static final void add(int[] a, int[] b) {
		a[0] += b[0];
		a[1] += b[1];
	}
	
	public static final void subtract(int[] a, int[] b) {
		a[0] -= b[0];
		a[1] -= b[1];
	}
	
	public static final void scale(int[] a, int n) {
		a[0] *= n;
		a[1] *= n;
	}
	
	public static final void divide(int[] a, int n) {
		a[0] /= n;
		a[1] /= n;
	}
	
	public static final void normalize(int[] a) {
		int x = Math.abs(a[0]);
		int y = Math.abs(a[1]);
		if (a[0] == 0 && a[1] == 0) {
			return;
		}
		int i;
		int length;
		if (x > y) {
			a[1] = a[1] * 256 / x;
			length = a[1];
			i = 1;
			a[0] = a[0] >= 0 ? 256 : -256;
		} else {
			a[0] = a[0] * 256 / y;
			length = a[0];
			i = 0;
			a[1] = a[1] < 0 ? -256 : 256;
		}
		int index = 256 + (length * a[i] >> 8);
		if (index < 256) {
			index = 256;
		} else if (index > 512) {
			index = 512;
		}
		length = 256 + normalizeTable[index - 256];
		a[0] = a[0] * 256 / length;
		a[1] = a[1] * 256 / length;
	}
	
}
