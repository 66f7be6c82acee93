import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player: plays MIDI sounds through MMAPI, one at a time. When the phone cannot play, the
 * sounds are left out and the game goes on.
 */
class SoundPlayer {
	/** MIDI files by sound id */
	private byte[][] sounds;

	/** The player of the sound now playing */
	private Player player;

	/** Keeps the sounds to play */
	void setSounds(byte[][] data) {
		sounds = data;
	}

	/** Plays a sound once */
	void play(int id) {
		play(id, 1);
	}

	/** Plays a track over and over */
	void loop(int id) {
		play(id, -1);
	}

	/** Stops what plays */
	void stop() {
		if (player == null)
			return;
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}

	private void play(int id, int loops) {
		// Closes any earlier player, so at most one sound plays at a time.
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			// MMAPI needs the player realized and prefetched here; the loop count has to be set
			// before start, where -1 loops forever and 1 plays once.
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// no sound on this phone
			stop();
		}
	}
}
