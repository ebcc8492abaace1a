/*
 * Full-screen canvas that hands lifecycle calls, painting and key input to a RaceScreen object the
 * midlet builds on request, and maps up to two commands onto the soft keys. If the platform does
 * not double-buffer, frames are drawn into an offscreen image and then copied to the screen. A
 * splash image, once set, is drawn centred in place of the game until it is cleared. initialize
 * must run before show, paint or key handling, since all of these use gameLogic.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas class for the game
 *
 */
public class GameCanvas extends FullCanvas implements GameScreen {
  public CheekyMIDlet midlet;
  private RaceScreen gameLogic;
  private Image buffer;
  private Graphics bufferGraphics;
  private Image overlay;
  private boolean running;
  private CommandListener commandListener;
  private Command[] softKeys = new Command[2];

  public GameCanvas() {
    // Only allocated without platform double buffering; the fill happens once here, so each later
    // frame draws over the previous one.
    if (!isDoubleBuffered()) {
      // create an image buffer to use instead of the graphics provided in paint()
      int w = getWidth();
      int h = getHeight();
      buffer = Image.createImage(w, h);
      bufferGraphics = buffer.getGraphics();
      bufferGraphics.setColor(46641);
      bufferGraphics.fillRect(0, 0, w, h);
    }
  }

  public boolean initialize(CheekyMIDlet midlet, Display display) {
    this.midlet = midlet;
    // The cast fails with ClassCastException if the object created for this key is not a
    // RaceScreen.
    gameLogic = (RaceScreen) this.midlet.createObject("canvasGameClass");
    gameLogic.initialize(midlet, this);
    return true;
  }

  public void show() {
    gameLogic.show();
    // running is set only after gameLogic.show(), so key events and game painting are ignored
    // until the first show.
    running = true;
  }

  public void pause() {
    // Only hides the game logic; running stays true, so keys are still forwarded after a pause.
    if (running) {
      gameLogic.hide();
    }
  }

  public void destroy() {
    if (this.gameLogic != null) {
      this.gameLogic.reset();
    }
  }

  public void paint(Graphics g) {
    if (bufferGraphics != null) {
      paintOverlay(bufferGraphics);
      g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    } else {
      // Resets the clip to the full canvas so the game paints the whole screen rather than only
      // the region the platform asked for.
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      paintOverlay(g);
    }
  }

  private void paintOverlay(Graphics g) {
    // The overlay takes priority over game painting; setSplash(null) lets the game draw again.
    if (overlay != null) {
      g.drawImage(overlay, this.getWidth() / 2, this.getHeight() / 2,
              Graphics.HCENTER | Graphics.VCENTER);
    } else if (running) {
      gameLogic.paint(g);
    }
  }

  protected void keyPressed(int keyCode) {
    if (running) {
      if (commandListener != null) {
        // A soft key with a command in its slot is consumed by the listener; with an empty slot or
        // no listener it falls through to gameLogic.keyPressed like any other key.
        if (keyCode == -6) {
          // Soft key 1
          if (softKeys[0] != null) {
            commandListener.commandAction(softKeys[0], this);
            return;
          }
        } else if (keyCode == -7) {
          // Soft key 2
          if (softKeys[1] != null) {
            commandListener.commandAction(softKeys[1], this);
            return;
          }
        }
      }
      gameLogic.keyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    if (running) {
      gameLogic.keyReleased(keyCode);
    }
  }

  public int getGameAction(int keyCode) {
    return super.getGameAction(keyCode);
  }

  protected void hideNotify() {
    // Losing visibility pauses the whole midlet, not just this canvas.
    this.midlet.pauseApp();
  }

  public void resume() {
  }

  public void setCommandListener(CommandListener listener) {
    commandListener = listener;
  }

  public void addCommand(Command command) {
    // Reserve location for 1st soft key; a command already held is taken out first, so it is
    // never held twice.
    removeCommand(command);
    int commandType = command.getCommandType();
    // An OK arriving when slot 0 is taken drops into the loop below and can land in slot 1; if
    // both slots hold other commands, the new one is silently dropped.
    if ((commandType == Command.OK) && (softKeys[0] == null)) {
      softKeys[0] = command;
    } else if (((commandType == Command.BACK) || (commandType == Command.CANCEL)
            || (commandType == Command.EXIT) || (commandType == Command.STOP))
            && (softKeys[1] == null)) {
      softKeys[1] = command;
    } else {
      // Check other commands in available position, don't add duplicates
      for (int i = 0; i < softKeys.length; i++) {
        if (softKeys[i] == null) {
          softKeys[i] = command;
          return;
        } else if (softKeys[i] == command) {
          return;
        }
      }
    }
  }

  public void removeCommand(Command command) {
    // Matches by reference, clearing every slot that holds this exact command.
    for (int i = 0; i < softKeys.length; i++) {
      if (softKeys[i] == command) {
        softKeys[i] = null;
      }
    }
  }

  public void setSplash(Image splash) {
    this.overlay = splash;
  }
}
