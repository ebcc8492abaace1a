/*
 * Contract for a screen drawn onto a parent Canvas that can be shown, hidden, reset and given key
 * events.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public interface RaceScreen {

	void initialize(CheekyMIDlet midlet, Canvas parent);
	
	void show();
	
	void hide();
	
	void reset();
	
	void paint(Graphics g);
	
	void keyPressed(int keyCode);
	void keyReleased(int keyCode);
}
