/*
 * Sound backend contract: channel setup, looping, play and stop by id, volume.
 */
package unnamed;

public interface SoundPlayer
{
    void setLooped(boolean loop);
    void setChannel(int soundType, int channelId, int intensity);
    void play(int id);
    void stop();
    void applyVolume();
    int getVolume();
}
