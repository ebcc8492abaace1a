import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;

/**
 * The suite started in MicroEmulator's headless runner, with its own class loader as a phone
 * gives it, and driven through the canvas's keys and the game's commands.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, GAME_B = '3';
    private static final int UNPAINTED = 0x010203;
    static final String DESCRIPTOR = "target/classes/META-INF/MANIFEST.MF";
    /** Where the file record store lies: user.home is set to a folder under target by the build. */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

    final MIDlet midlet;
    final Object canvas;
    final Object game;
    final Class<?> gameClass;
    private final MIDletContext context;

    static {
        // how long the emulator lets a closed suite's threads run on before it interrupts them
        MIDletThread.graceTerminationPeriod = 200;
    }

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        context = MIDletBridge.getMIDletContext(midlet);
        for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        canvas = Display.getDisplay(midlet).getCurrent();
        game = get(canvas, "gameLogic");
        gameClass = game.getClass();
    }

    /** Starts the suite with its records in memory, or in files kept between starts. */
    static Phone start(boolean keepRecords) throws Exception {
        Headless.main(new String[] {"--quiet", "--rms", keepRecords ? "file" : "memory", "--appclasspath", "target/classes",
                "CheekyMIDlet", "--propertiesjad", DESCRIPTOR});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the suite and leaves the title by fire, well before it would go on by itself. */
    static Phone toLanguages(boolean keepRecords) throws Exception {
        Phone phone = start(keepRecords);
        phone.awaitRunning();
        phone.press(FIRE);
        phone.await("screenLanguage", 1000);
        return phone;
    }

    /** Starts the suite and goes through title, language and loading to the main menu. */
    static Phone toMainMenu(int language, boolean keepRecords) throws Exception {
        Phone phone = toLanguages(keepRecords);
        phone.select(language);
        phone.press(FIRE);
        phone.await("screenMainMenu", 5000);
        return phone;
    }

    /**
     * The emulator closes the suite, as when the phone ends it, and ends the suite's threads in
     * the background: they are awaited, so that the next start runs alone.
     */
    void close() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
        for (int i = 0; i < 500 && MIDletThread.hasRunningThreads(context); i++) {
            Thread.sleep(10);
        }
    }

    void awaitRunning() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) get(canvas, "running")) {
            if (System.currentTimeMillis() > end) {
                fail("the splash did not end");
            }
            wakeTimers();
            Thread.sleep(20);
        }
    }

    /**
     * MIDletTimer, which the emulator puts in place of java.util.Timer, drops the notify of a task
     * scheduled between its thread's look at the tasks and its wait, and then waits for ever. Its
     * waits are woken here as that notify would; it still runs a task only when the task is due.
     */
    private void wakeTimers() throws Exception {
        Map<?, ?> timers = (Map<?, ?>) ((Map<?, ?>) get(MIDletTimer.class, "midlets")).get(context);
        try {
            for (Object timer : timers == null ? Collections.emptySet() : timers.keySet()) {
                Object tasks = get(timer, "tasks");
                synchronized (tasks) {
                    tasks.notifyAll();
                }
            }
        } catch (ConcurrentModificationException e) {
            // a timer that has run its task took itself out; the next look wakes the rest
        }
    }

    static Object get(Object object, String name) throws Exception {
        return field(object instanceof Class ? (Class<?>) object : object.getClass(), name).get(object);
    }

    static int getInt(Object object, String name) throws Exception {
        return (Integer) get(object, name);
    }

    /** A static member of the game, such as a screen id or the current screen. */
    Object game(String name) throws Exception {
        return get(gameClass, name);
    }

    static Object call(Object object, String name, Object... args) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    int screen() throws Exception {
        return (Integer) game("currentScreen");
    }

    boolean on(String screen) throws Exception {
        return screen() == (Integer) game(screen);
    }

    /** Waits for a screen, and for the frame that entered it to end. */
    void await(String screen, long millis) throws Exception {
        int id = (Integer) game(screen);
        long end = System.currentTimeMillis() + millis;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                assertEquals(screen, id, screen());
            }
            Thread.sleep(5);
        }
        frames(1);
    }

    /** Waits until the game loop has run n more frames. */
    void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        long last = (Long) get(game, "lastFrameTime");
        while (n > 0) {
            Thread.sleep(2);
            long now = (Long) get(game, "lastFrameTime");
            if (now != last) {
                last = now;
                n--;
            }
            if (System.currentTimeMillis() > end) {
                fail("the game loop stopped");
            }
        }
    }

    /** Presses and releases a key, then lets the game take it in. */
    void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
        frames(2);
    }

    /** Moves a menu cursor that stands on its first entry down n times. */
    void select(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
    }

    /** Hands one of the game's commands to it, as its soft key or form does. */
    void command(String name) throws Exception {
        call(game, "commandAction", get(game, name), current());
        frames(2);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Paints the canvas into an image and gives its pixels. The game skips a paint that comes
     * while its own loop paints, and then this one tries again.
     */
    int[] paint() throws Exception {
        int[] rgb = new int[176 * 220];
        for (int i = 0; i < 20 && (i == 0 || pixel(rgb, 0, 0) == UNPAINTED); i++) {
            Thread.sleep(i * 5);
            Image image = Image.createImage(176, 220);
            Graphics g = image.getGraphics();
            g.setColor(UNPAINTED);
            g.fillRect(0, 0, 176, 220);
            call(canvas, "paint", g);
            image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        }
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * 176 + x] & 0xffffff;
    }

    /**
     * From the main menu, sets up a race with the given controls, track and difficulty (menu
     * entries counted from 0) and the given name, and starts it.
     */
    void toRace(int controls, int track, int difficulty, String name) throws Exception {
        press(FIRE);
        await("screenReady", 1000);
        press(FIRE);
        await("screenControls", 1000);
        select(controls);
        press(FIRE);
        await("screenTrack", 1000);
        select(track);
        press(FIRE);
        await("screenDifficulty", 1000);
        select(difficulty);
        press(FIRE);
        await("screenNameEntry", 1000);
        ((TextField) ((Form) current()).get(0)).setString(name);
        command("okCommand");
        await("screenGame", 1000);
    }

    /** The key for a symbol of the row, under the chosen controls. */
    int keyFor(int symbol) throws Exception {
        if (getInt(game, "controlsIndex") == 1) {
            return '0' + symbol;
        }
        return new int[] {RIGHT, LEFT, UP, DOWN}[symbol];
    }

    Object leader() throws Exception {
        return call(get(game, "race"), "getLeader");
    }

    /**
     * Rides the race until the player has run the track and stopped, pressing the key of one
     * symbol in every that reach the hit zone. Gives the player's time.
     */
    int ride(int every) throws Exception {
        int seen = 0;
        int lastRow = -1;
        long end = System.currentTimeMillis() + 120000;
        while (getInt(game, "raceState") != 2) {
            Object row = get(game, "symbolRow");
            int symbol = getInt(row, "hitType");
            int hitRow = getInt(row, "hitRow");
            if (symbol != -1 && hitRow != lastRow) {
                lastRow = hitRow;
                if (seen++ % every == 0) {
                    press(keyFor(symbol));
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("the race did not end");
            }
            Thread.sleep(3);
        }
        frames(1);
        return (Integer) call(leader(), "getValue", 5);
    }
}
