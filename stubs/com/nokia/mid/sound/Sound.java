// Stand-in for the phone's Nokia tone player (com.nokia.mid.sound.Sound), which no registry serves:
// a plain stand-in that takes the tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
