/*
 * Wraps one media Player as a lazily created singleton for background music. play() tears down any
 * previous player, then builds a new one from a resource opened through the shared game canvas,
 * prefetches it and applies the stored volume, but does not start it. start() begins playback only
 * when enabled and not already playing. The playing flag records whether start() succeeded; stop()
 * clears it, and play() clears it before replacing a player. setEnabled switches between start and
 * stop, and close() stops the player and releases it.
 */
package com.fs.game;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	/**
	 * This is a volume step, and setLevel receives it times 20, so the default 3 gives level 60 on
	 * the 0 to 100 scale.
	 */
	private int volume = 3;
	private VolumeControl volumeControl = null;

	private MusicPlayer() {
	}
	
	public  boolean enabled = true;
	private Player        player = null;
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if(enabled) this.start();
		else stop();
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MusicPlayer getInstance()
	    {
	        if (instance == null)
	        {
	            instance = new MusicPlayer();
	        }

	        return instance;
	    }

    public final int getState()
    {
        if (this.player != null)
        {
            return this.player.getState();
        }
        // -100 signals that no player exists, and it matches none of the Player state constants.
        return -100;
    }

    public final void close()
    {
        stop();
        if (this.player != null)
        {
            this.player.close();
            this.player = null;
        }
    }

    public final void play(String fileName, String type)
    {
        currentName = fileName;
        try
        {
            if (this.player != null)
            {
                this.player.stop();
                
                this.player.close();
                this.player = null;

                playing = false;
                Thread.sleep(50L);
            }

            System.gc();

            Thread.sleep(50L);

            // The resource path is made absolute by putting a slash before fileName.
            this.player = Manager.createPlayer(Globals.game.openResource(new StringBuffer().append("/").append(fileName).toString()), type);

            Thread.sleep(20L);

            this.player.prefetch();

            Thread.sleep(20L);

            Control[] controls = this.player.getControls();

            // If several controls are VolumeControl instances, the last match is kept.
            for (int i = 0; i < controls.length; ++i)
            {
                if (controls[i] instanceof VolumeControl)
                {
                    this.volumeControl = (VolumeControl)controls[i];
                }
            }

            // apply the stored volume to the new player
            if (this.volumeControl != null)
            {
                this.volumeControl.setLevel(this.volume * 20);
            }
        }
        catch (Exception e)
        {
            // Failures are only printed, so callers get no signal; player stays null if creation
            // failed.
            e.printStackTrace();
        }
    }

    
    public String currentName;
    
    public final void start()
    {
    	if(!enabled) return;
        try
        {
            // The playing check keeps start() from being issued twice on a running player.
            if ((this.player != null) && (enabled) && (!playing))
            {
                this.player.start();
                playing = true;
            }
        }
        catch (Exception e)
        {}
    }
    
    public  boolean          playing = false;

    public final void stop()
    {
        try
        {
            if (this.player != null)
            {
                // playing is cleared before stop() is called, so it is false even if stop throws.
                playing = false;
                this.player.stop();
            }
        }
        catch (Exception e)
        {}
    }

    public final Player getPlayer()
    {
        return this.player;
    }

    private static MusicPlayer instance;
}
