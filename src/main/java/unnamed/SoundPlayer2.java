/*
 * Plays up to five preloaded audio clips for a BaseCanvas and keeps a background player
 * (musicPlayer) prefetched whenever no clip holds the audio device. setChannel loads a resource
 * into a slot and play only records the wanted slot in pendingIndex. A later run starts that slot,
 * as a Sound for type-7 resources or as an MMAPI Player otherwise. Before a clip starts, the
 * background player is deallocated; stop, unload, a finished Sound and a regained device prefetch
 * it again. run, setChannel, unload, stop and isMusicReady synchronize on this object, but play
 * does not.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 implements SoundListener, SoundPlayer, Runnable, PlayerListener 
{
	
	private BaseCanvas game;
	
	private int soundCount;
	
	private volatile boolean closed;
	
	private static byte[] defaultTone;
	
	private int pendingIndex;
	
	/**
	 * Slot last started by run, or -1 after stop; play and unload compare against it.
	 */
	private int currentIndex;
	
	private int[] loopCounts;
	
	private int[] priorities;
	
	private boolean needsPrefetch;
	
	private int volume = 100;
	
	private Sound[] sounds;
	
	private Sound currentSound;
	
	private Player[] players;
	
	private Player currentPlayer;
	
	/**
	 * Player slot whose resources stay allocated between plays; -1 when the last clip was a Sound,
	 * or after isMusicReady finds it not prefetched.
	 */
	private int playingIndex;
	
	private Player musicPlayer;
	
	/**
	 * Set by deviceUnavailable; while it is set, deviceAvailable re-prefetches musicPlayer and
	 * sets musicReady on the game.
	 */
	boolean deviceBlocked;

	public final synchronized void close2() 
	{
		if (!this.closed) 
		{
			this.closed = true;
			this.unload(-1);
		}
	}
	
	/**
	 * Calls syncSound before reading the flags; in deviceMode the result is musicBlocked,
	 * otherwise soundOn, and it is false once closed.
	 */
	private boolean canPlay() {
        this.game.syncSound();
        return !this.closed && (this.game.deviceMode ? this.game.musicBlocked
                : this.game.soundOn);
    }

    /**
     * Acts only when value differs from canPlay(): in deviceMode it just stores value in
     * musicBlocked; otherwise it stops playback, stores value in soundOn and syncs.
     */
    public final void setLooped(final boolean value) {
        if (this.canPlay() != value) {
            if (this.game.deviceMode) {
                this.game.musicBlocked = value;
            } else {
                this.stop();
                if (this.game.deviceMode) {
                    this.game.musicBlocked = value;
                } else {
                    this.game.soundOn = value;
                }
                this.game.syncSound();
            }
        }
    }
    
    /**
     * Maps a resource type byte to the MIME type for Manager.createPlayer; any unlisted type, such
     * as 0, gets audio/midi.
     */
    private static String mimeType(byte type) {
        if (type == 14) {
            return "video/3gp";
        }
        if (type == 16) {
            return "video/h263-2000";
        }
        if (type == 19) {
            return "video/mpeg4";
        }
        if (type == 7) {
            return "application/vnd.nokia.ringing-tone";
        }
        if (type == 8) {
            return "audio/x-tone-seq";
        }
        return "audio/midi";
    }
    
	public final synchronized void run() 
	{
		if (!this.canPlay()) 
		{
			return;
		}
		
		// Even in deviceMode, nothing starts unless soundOn is also set.
		if (!this.game.soundOn) 
		{
			return;
		}
		
		if (this.needsPrefetch) 
		{
			this.needsPrefetch = false;
			
			// Prefetches the background player only when it is not already prefetched and no clip
			// is active.
			if (this.musicPlayer.getState() != Player.PREFETCHED
					&& this.currentPlayer == null
					&& (this.currentSound == null || this.currentSound.getState() != Sound.SOUND_PLAYING)) 
			{
				try 
				{
					this.musicPlayer.prefetch();
				} 
				catch (final Throwable e) 
				{
				}
			}
		}
		
		int index;
		
		if ((index = this.pendingIndex) < 0)
		{
			return;
		}
		
		Player player;
		
		// Switching slots frees the previous Player slot's resources; a Sound slot leaves
		// playingIndex at -1.
		if (this.playingIndex != index) 
		{
			if (this.playingIndex >= 0 && (player = this.players[this.playingIndex]) != null) 
			{
				try 
				{
					player.deallocate();
				} 
				catch (final Throwable throwable) 
				{
				}
			}
			
			if (this.sounds[index] != null) 
			{
				this.playingIndex = -1;
			} 
			else 
			{
				this.playingIndex = index;
			}
		}
		
		this.pendingIndex = -1;
		
		if ((player = this.players[index]) != null) 
		{
			// Frees the device from the background player before prefetching the clip; if that
			// prefetch fails, the background player is prefetched again and nothing starts.
			if (this.musicPlayer != null 
					&& this.musicPlayer.getState() == Player.PREFETCHED) 
			{
				this.musicPlayer.deallocate();
			}
			
			try 
			{
				player.prefetch();
			} 
			catch (final Throwable throwable) 
			{
				if (this.musicPlayer != null) 
				{
					try 
					{
						this.musicPlayer.prefetch();
					} 
					catch (final Throwable t) 
					{
						return;
					}
				}
				
				return;
			}
			
			try 
			{
				player.setMediaTime(0L);
			} 
			catch (final Throwable throwable) 
			{
			}
			
			player.removePlayerListener(this);
			player.addPlayerListener(this);
			
			try 
			{
				// Uses the count stored by setChannel; a value the player rejects is ignored.
				player.setLoopCount(this.loopCounts[index]);
			} 
			catch (final Throwable throwable) 
			{
			}
			
			VolumeControl control;
			// volume is only assigned at its declaration, so every clip starts at level 100.
			if ((control = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl")) != null) 
			{
				control.setLevel(this.volume);
			}
			try {
                player.start();
            } catch (final Throwable e) {
                return;
            }
            this.currentPlayer = player;
		} 
		else 
		{
			Sound sound;
			if ((sound = this.sounds[index]) != null) 
			{
				final int loopCount = this.loopCounts[index];
				if (this.musicPlayer != null && this.musicPlayer.getState() == Player.PREFETCHED) 
				{
					this.musicPlayer.deallocate();
				}
				
				// A count of -1, which MMAPI uses for endless looping, is passed to Sound.play as
				// 0; other counts pass through unchanged.
				sound.play((loopCount == -1) ? 0 : loopCount);
			}
			
			// If the slot was unloaded after play queued it, currentSound becomes null but
			// currentIndex still records the slot.
			this.currentSound = sound;
		}
		
		this.currentIndex = index;
	}

	/**
	 * Replaces any clip already in the slot, then loads fileId: type 7 becomes a Sound with this
	 * as its listener, and anything else becomes a realized Player. Load failures are swallowed.
	 */
	public final synchronized void setChannel(final int index, final int fileId, 
			final int loopCount) 
	{
		if (this.closed) 
		{
			return;
		}
		
		if (this.sounds[index] != null || this.players[index] != null) 
		{
			this.unload(index);
		}
		
		this.loopCounts[index] = loopCount;
		// Every loaded slot gets priority 1, so the strict > tests in play never refuse a newer
		// request.
		this.priorities[index] = 1;
	
		try 
		{
			final byte[] audioBytes = Resources.loadBytes(fileId);
			
			if (Resources.readByte(fileId) == 7) 
			{
				this.sounds[index] = new Sound(audioBytes, Sound.FORMAT_TONE);
				this.sounds[index].setSoundListener(this);
			} 
			else 
			{
				this.players[index] = Manager.createPlayer(new ByteArrayInputStream(
								audioBytes), mimeType(Resources.readByte(fileId)));
				this.players[index].realize();
			}
		} 
		catch (final Throwable e) 
		{
		}
	}

	/**
	 * -1 unloads every slot in turn. For a single slot, it stops playback if the slot is current
	 * or pending, closes its Player (re-prefetching the background player if that was the retained
	 * slot) and releases its Sound.
	 */
	private synchronized void unload(int n)
	{
		if(n == -1)
		{
			for(n = 0; n < this.soundCount; ++n)
			{
				this.unload(n);
			}
			
			return;
		}
		
		if(this.currentIndex == n || this.pendingIndex == n)
		{
			this.stop();
		}
		
		if(this.players[n] != null)
		{
			// State 0 is Player.CLOSED, so the listener is left on a player that is already
			// closed.
			if(this.players[n].getState() != 0)
			{
				this.players[n].removePlayerListener(this);
			}
			
			this.players[n].close();
			
			if(this.musicPlayer != null && this.playingIndex == n)
			{
				try
				{
					this.musicPlayer.prefetch();
				}
				catch(final Throwable t)
				{
				}
			}
			
			this.players[n] = null;
		}
		
		if(this.sounds[n] != null)
		{
			this.sounds[n].setSoundListener(null);
			this.sounds[n].release();
			this.sounds[n] = null;
		}
	}

	/**
	 * Only queues the slot for run; it returns early when playback is off, the slot is empty, or a
	 * pending or still-playing clip has higher priority.
	 */
	public final void play(final int n) 
	{
		if (!this.canPlay()) {
            return;
        }
        if (this.sounds[n] == null && this.players[n] == null) {
            return;
        }
        int pendingIndex;
        if ((pendingIndex = this.pendingIndex) >= 0 && this.priorities[pendingIndex] > this.priorities[n]) {
            return;
        }
        int currentIndex;
        if ((currentIndex = this.currentIndex) >= 0) {
            final Player currentPlayer;
            if ((currentPlayer = this.currentPlayer) != null
                    && currentPlayer.getState() == Player.STARTED
                    && this.priorities[currentIndex] > this.priorities[n]) {
                return;
            }
            final Sound currentSound;
            if ((currentSound = this.currentSound) != null
                    && currentSound.getState() == Sound.SOUND_PLAYING
                    && this.priorities[currentIndex] > this.priorities[n]) {
                return;
            }
        }
        this.pendingIndex = n;
		
	}

	public final synchronized void stop() 
	{
		if (this.currentPlayer != null) 
		{
			try 
			{
				if (this.currentPlayer.getState() == Player.STARTED) 
					{
                    // A clip with loop count 1 is only stopped and keeps its resources; any other
                    // count deallocates it and prefetches the background player.
                    if (this.loopCounts[this.currentIndex] != 1) 
					{
                        this.currentPlayer.deallocate();
                        if (this.musicPlayer != null) {
                            try 
							{
                                this.musicPlayer.prefetch();
                            }
							catch (final Throwable throwable) 
							{
                            }
                        }
                    } 
					else 
					{
                        this.currentPlayer.stop();
                    }
                }
            } 
			catch (final Throwable t) 
			{
            }
            this.currentPlayer = null;
		}
		
		if (this.currentSound != null) 
		{
			try 
			{
				if (this.currentSound.getState() == Sound.SOUND_PLAYING) 
				{
					this.currentSound.stop();
				}
			}
			catch (final Throwable throwable) 
			{
			}
			
			this.currentSound = null;
		}
		this.pendingIndex = -1;
        this.currentIndex = -1;
	}

	public final synchronized void applyVolume() {
	}

	public final synchronized int getVolume() 
	{
		return -1;
	}

	public final void playerUpdate(final Player player, final String s, final Object o) 
	{
		if ("deviceAvailable".equals(s)) 
		{
			if (this.deviceBlocked) 
			{
				if (this.musicPlayer != null) 
				{
					try 
					{
						this.musicPlayer.prefetch();
					}
					catch (final Throwable throwable) 
					{
					}
				}
				
				this.game.musicReady = true;
			}
		}
		else if ("deviceUnavailable".equals(s)) 
		{
			this.deviceBlocked = true;
		}
	}

	/**
	 * Only marks needsPrefetch; the prefetch itself happens in the next run.
	 */
	public final void soundStateChanged(final Sound sound, final int n) 
	{
		if (n == Sound.SOUND_STOPPED || n == Sound.SOUND_UNINITIALIZED) 
		{
			if (this.musicPlayer != null) 
			{
				this.needsPrefetch = true;
			}
		}
	}
	
	/**
	 * True while the retained Player slot is prefetched. Otherwise it forgets that slot and tries
	 * to prefetch the background player, reporting whether that reached PREFETCHED, or true when
	 * there is no background player.
	 */
	final synchronized boolean isMusicReady() 
	{
        if (this.playingIndex >= 0 && this.players[this.playingIndex] != null) {
            if (this.players[this.playingIndex].getState() == Player.PREFETCHED) {
                return true;
            }
            this.playingIndex = -1;
        }
        boolean b = false;
        if (this.musicPlayer == null) {
            b = true;
        } else {
            try {
                this.musicPlayer.prefetch();
                b = (this.musicPlayer.getState() == Player.PREFETCHED);
            } catch (final Throwable t) {
            }
        }
        return b;
    }
	
	public SoundPlayer2(final BaseCanvas canvas) {
        this.game = canvas;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        this.soundCount = 5;
        this.loopCounts = new int[this.soundCount];
        this.priorities = new int[this.soundCount];
        this.sounds = new Sound[this.soundCount];
        this.players = new Player[this.soundCount];
        this.playingIndex = -1;
        try {
            // The byte table is static and built once; the background player is created from it
            // with the fallback type, then realized and prefetched. A failure leaves musicPlayer
            // null or unprefetched.
            if (defaultTone == null) {
                defaultTone = new byte[] { 77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 1, 40,
                        77, 84, 114, 107, 0, 0, 0, 15, 0, -64, 0, 0, -112, 20, 1, -113, 80, 20, 0, 0, -1, 47, 0 };
            }
            (this.musicPlayer = Manager.createPlayer(
                    new ByteArrayInputStream(defaultTone), mimeType((byte) 0))).realize();
            this.musicPlayer.prefetch();
        } catch (Throwable t) {
        }
        // Registers itself with the canvas last, after the slots and background player exist.
        this.game.soundPlayer = this;
    }

}
