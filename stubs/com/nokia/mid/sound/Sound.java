/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device: this plays nothing and only keeps the state the game asks for.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private int gain;

    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    /**
     * Plays nothing, unlike Nokia's Sound.
     */
    public void play(int loops)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
