import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Builds its screen from the "canvasClass" application property, then shows numbered splash images
 * before handing control to that screen.
 */
public class CheekyMIDlet extends MIDlet {

	private GameScreen screen;
	private int splashIndex;
	
	/**
	* Creates an object of the class whose name is stored
	* under the given application property.
	*/
	public Object createObject(String name) {
		
		// Get the class name of the object we want to create
		String className = getTrimmedProperty(name);
		// A missing property gives null rather than an exception, so callers must handle null.
		if (className == null) return null;
		
		Object object = null;
				
		// Create the object
		try {
			// Only these three names are recognised; any other name leaves the result null.
			if (className.equals("CyclingGameJ2ME")) {
				// Create game object
				object = new RaceGame();
			}
			else if (className.equals("CheekyCanvasNokia")) {
				// Create the canvas
				object = new GameCanvas();
			}
			else if (className.equals("NokiaSoundPlayer")) {
				object = new NokiaSoundPlayer();
			}
		}
		catch (Exception e) { object = null; }
			
		return object;
	}
	
	/**
	* Gets the trimmed version of the string associated the given key
	* @param key The key whose mapped value is desired
	* @return The trimmed value associated with the key
	*/
	public String getTrimmedProperty(String key) {
		
		String value = getAppProperty(key);
		if (value != null) value = value.trim();
		return value;
	}
	
	/**
	* Gets the int version of the string associated the given key
	* @param key The key whose mapped value is desired
	* @return The integer form of the value associated with the key
	*/
	public int getIntProperty(String key) {
		
		String value = getTrimmedProperty(key);
		if (value == null) return 0;
		// A missing key gives 0, while a value that is not a decimal integer makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(value);
	}
	
	/**
	* Performs the main functionality of this MIDlet.
	* This function will be called when this MIDlet's Display
	* is shown the first time, and will be called again when
	* this MIDlet is started (when exiting from pause mode)
	* if destroyApp is called, this method will not be
	* called again.
	*/
	public void startApp() {
		// Check if we were already started
		if (screen != null) {
			// startApp runs again on resume from pause, and returning here stops a second screen
			// and splash sequence from being created.
			return;
		}
		
		// Create the game screen
		screen = (GameScreen) this.createObject("canvasClass");
		
		// A null result fails instanceof, so a missing or unknown class skips initialization.
		if (screen instanceof GameScreen) {
			if (screen.initialize(this, Display.getDisplay(this))) {
				// Set this screen as the current displayable
				Display.getDisplay(this).setCurrent((Canvas) screen);
				System.gc();
			} 
		}
		
		showSplash();
	}
	
	/**
	* Shows a splash image using a screen that conforms
	* to the GameScreen interface.
	*/
	
	private boolean showSplash() {
		// Shows the splash screen
		GameScreen splash = screen;
		// Keys run extra_Splash0, extra_Splash1 and so on, and the first missing key ends the
		// sequence.
		String splashResource = getTrimmedProperty("extra_Splash" + splashIndex);
		boolean retval = false;
		
		if (splashResource != null && splash != null) {
			try {
				splash.setSplash(Image.createImage(splashResource));
				((Canvas) splash).repaint();
				// Create timer thread for splash timeout
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					// Each splash stays up 4000 ms, then the next one is shown from the Timer's
					// own thread, not the UI thread, which ends with its only task.
					public void run() { timer.cancel(); advanceSplash(CheekyMIDlet.this); }
				}, 4000);
				
				// Advance to the next splash screen (if there is one...)
				splashIndex++;
				
				retval = true;
			}
			catch (IOException e) {}
		}
		
		// Reached when no further splash exists or an image fails to load; the image is dropped
		// before show so it can be collected.
		if (retval != true && splash != null) {
			// Go on to the next screen
			splash.setSplash(null);
			System.gc();
			splash.show();
		}
		
		return retval;
	}
	
	/**
	* Called when this MIDlet is to be paused. Will not
	* be called again after destroyApp is called.
	*/
	public void pauseApp() {
		if (screen != null) screen.pause();
	}
	
	/**
	* Called when this MIDlet is to be permanently paused
	* and destroyed. After this function is called,
	* startApp will not be called again.
	* @param unconditional When true, MIDlet MUST obey
	* 						destroyApp. Otherwise, MIDlet
	* 						may throw a MIDletStateChangeException
	*/
	public void destroyApp(boolean unconditional) {
		if (screen != null) screen.destroy();
	}
	
	static boolean advanceSplash(CheekyMIDlet midlet) {
		return midlet.showSplash();
	}
}
