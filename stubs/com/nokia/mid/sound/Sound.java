// Stand-in for the Nokia UI API's Sound (not the real one): keeps its state, makes no noise.
package com.nokia.mid.sound;

public class Sound {
    public byte[] data;
    public int type;
    public int gain = 255;
    public int loops;
    public boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
