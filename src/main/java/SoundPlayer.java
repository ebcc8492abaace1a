/**
 * Loads a sound into an integer id that playSound later plays by id.
 */
public interface SoundPlayer {

	public int loadSound(String filename, int type);
	public void playSound(int sound, int loops);
}
