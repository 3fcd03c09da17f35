// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves:
// only the members this game calls. It holds the sound's bytes and its playing state; the
// phone's sound device is not rebuilt, so nothing is heard.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        state = data != null && data.length > 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
