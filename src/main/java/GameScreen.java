/*
 * Lifecycle contract for the game canvas, which the MIDlet initializes, gives splash images,
 * shows, pauses and destroys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public interface GameScreen {

	public boolean initialize(CheekyMIDlet midlet, Display display);

	public void show();

	public void pause();

	public void destroy();

	public void resume();

	public void setSplash(Image splash);
}
