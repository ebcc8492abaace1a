/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves. It plays the
 * WAV bytes through the MIDP media player of the emulator.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

	private byte[] data;
	private Player player;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * 0 while the sound plays, 1 when it is stopped.
	 */
	public int getState() {
		if (player != null && player.getState() == Player.STARTED) {
			return 0;
		}
		return 1;
	}

	/**
	 * Plays the sound loops times, 0 for ever. Without an audio line the sound stays stopped.
	 */
	public void play(int loops) {
		try {
			if (player != null) {
				player.close();
			}
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		}
		catch (Exception e) {
			player = null;
		}
	}
}
