package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound): the listener
 * interface a device calls when a sound changes state.
 */
public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
