/*
 * Plays MIDI tracks through the MIDP media API, using a static array of Players sized to
 * GameCanvas.soundNames. loadSounds must run before the play and stop methods, because they index
 * players directly. loadSounds and stopSound return early until GameCanvas.gameReady is set.
 * Player 0 is the menu track: playTrack stops it before starting another track, and playMenuSound
 * stops players 1 and 2 before starting it. freeAllSound releases the first three players and then
 * reloads them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
	
{

	public static GameCanvas game;

	public static Player[] players;
	private static boolean[] loaded = new boolean[5];

	public SoundPlayer(GameCanvas game)
	{
		SoundPlayer.game = game;
	}

	public final void stopSound()
	{
		if (!GameCanvas.gameReady) return;
		try
		{
			stopMenuSound();
		}
		catch (Exception e)
		{

		}
	}

	public static final void loadSounds() throws Exception
	{
		if (!GameCanvas.gameReady) return;
		InputStream is;
		players = new Player[GameCanvas.soundNames.length];
		// Only the first five names are loaded. A failed load leaves players[i] null, so later
		// calls on that slot throw inside their own try blocks and are caught.
		for (int i = 0; i < 5; i++)
		{
			loaded[i] = false;
			try
			{
				is = GameCanvas
						.openResource(GameCanvas.soundNames[i] + ".mid");

				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].realize();

				loaded[i] = true;
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void playTrack(int sound, int volume)
	{
		try
		{
			// Tracks follow channelEnabled[1], while the menu track follows channelEnabled[0].
			if (GameCanvas.channelEnabled[1])
			{
				if (players[0].getState() == Player.STARTED)
				{
					players[0].stop();
				}
				if (players[sound].getState() != Player.REALIZED)
				{
					players[sound].realize();
				}
				if (players[sound].getState() != Player.PREFETCHED)
				{
					players[sound].prefetch();
				}
				players[sound].start();
			}
		}
		catch (Exception e)
		{
			System.out.println("play err:");
			e.printStackTrace();
		}
	}

	public static final void playMenuSound()
	{

		try
		{
			if (players[1].getState() == Player.STARTED)
			{
				players[1].stop();
			}
			if (players[2].getState() == Player.STARTED)
				players[2].stop();

			if (GameCanvas.channelEnabled[0])
			{
				if (players[0].getState() != Player.REALIZED)
				{
					players[0].realize();
				}
				if (players[0].getState() != Player.PREFETCHED)
				{
					players[0].prefetch();
				}
				if (players[0].getState() != Player.STARTED)
				{
					players[0].start();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("playMenuSound:");
			e.printStackTrace();
		}

	}

	public static final void freeAllSound()
	{
		try
		{
			for (int i = 0; i < 3; i++)
			{
				players[i].stop();
				players[i].deallocate();
				players[i].deallocate();
				players[i].close();

				players[i] = null;
			}
			SoundPlayer.loadSounds();
		}
		catch (Exception e)
		{
			System.out.println("freeAllSound:");
			e.printStackTrace();
		}
	}

	public static final void stopMenuSound()
	{
		try
		{
			players[0].stop();
		}
		catch (Exception e)
		{
			System.out.println("stopMenuSound:");
			e.printStackTrace();
		}
	}

}
