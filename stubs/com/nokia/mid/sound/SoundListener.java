package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone device listener, which no registry serves: told each time a
 * Sound changes state.
 */
public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
