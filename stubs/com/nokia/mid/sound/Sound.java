package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound), which no
 * registry serves. It holds the sound data and, having no speaker to drive,
 * reports each play on System.out. Only the members the game calls are here.
 */
public class Sound {

    /** Nokia tone format (ringing tone bytes). */
    public static final int FORMAT_TONE = 1;

    private byte[] data;

    private int format;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    /** Plays the sound loop times (0 plays it for ever on the device). */
    public void play(int loop) {
        System.out.println("Sound.play: " + data.length + " bytes, format " + format + ", loop " + loop);
    }
}
