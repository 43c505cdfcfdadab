import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayers
{
	public static Vector players;
	
	/**
	 * Removes a player from the internal list.
	 * 
	 * @param pw the player to remove
	 */
	public static final void removePlayer(PlayerWrapper pw)
	{
		for (int i = 0; i < players.size(); i++)
		{
			PlayerWrapper p = (PlayerWrapper)players.elementAt(i);
			// Entries are compared by identity, not by equals.
			if (p == pw)
			{
				players.removeElementAt(i);
			}
		}
	}
	
	/**
	 * Creates a player, wraps it in a wrapper class and adds the wrapper to the internal list.
	 * 
	 * @param stream the stream
	 * @param type the type
	 * @return the newly created player
	 * @throws IOException if something goes wrong
	 * @throws MediaException if something goes wrong
	 */
	public static final Player createPlayer(InputStream stream, String type) throws IOException,
	  MediaException
	{
		PlayerWrapper pw = null;
		Player p = Manager.createPlayer(stream, type);
		if (p != null)
		{
			pw = new PlayerWrapper(p);
			// Every created wrapper stays listed until removePlayer, so pauseOthers and stopOthers
			// reach it. The wrapper, not the raw player, is returned.
			players.addElement(pw);
		}
		return pw;
	}
	
	/**
	 * Pauses all players other than the given one.
	 * 
	 * @param pw the player to keep
	 */
	public static final void pauseOthers(PlayerWrapper pw)
	{
		for (int i = 0; i < players.size(); i++)
		{
			PlayerWrapper pw2 = (PlayerWrapper)players.elementAt(i);
			// A null argument matches no entry, so every listed player is paused.
			if (pw2 != pw)
			{
				pw2.pause();
			}
		}
	}
	
	/**
	 * Stops any attached players apart from the one passed.
	 * 
	 * @param pw the player to keep
	 */
	public static final void stopOthers(PlayerWrapper pw)
	{
		for (int i = 0; i < players.size(); i++)
		{
			PlayerWrapper pw2 = (PlayerWrapper)players.elementAt(i);
			if (pw2 != pw)
			{
				// A failing stop is ignored, so the remaining players are still stopped.
				try
				{
					pw2.stop();
				}
				catch (MediaException mex)
				{
				}
			}
		}
	}
	
	static
	{
		players = new Vector();
	}
}
