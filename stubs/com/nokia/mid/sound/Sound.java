package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone device, which no registry serves and this host does not have.
 * It makes no sound; it keeps the state a real tone would have (playing from play() until
 * stop() or release()) and tells its listener of every change.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Ignores loop and stays playing; on a Nokia phone a finite loop count ends in SOUND_STOPPED.
     */
    public void play(int loop)
    {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        setState(SOUND_PLAYING);
    }

    public void stop()
    {
        if (state == SOUND_PLAYING) {
            setState(SOUND_STOPPED);
        }
    }

    public void release()
    {
        setState(SOUND_UNINITIALIZED);
    }

    private void setState(int next)
    {
        state = next;
        if (listener != null) {
            listener.soundStateChanged(this, next);
        }
    }
}
