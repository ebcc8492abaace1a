/*
 * Runs the suite end to end through Phone, the way a phone runs it. Each test starts the MIDlet in
 * the headless emulator, gets to a screen by key presses and commands, and then checks the game's
 * private fields (read by reflection) or pixels painted into an image. Phone's await and frames
 * keep the test thread in step with the game loop's frames, so a check reads state only after the
 * game has taken in a key. The file record store outlives a run, so the tests that keep records
 * delete it before they start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the suite, run through the real MIDlet as a phone runs it.
 */
public class JobsTest {
    /**
     * Plain 24-bit RGB values, matching what Phone.pixel gives once it has masked off alpha; the
     * first three are checked at (88, 110), the centre of the 176x220 canvas.
     */
    private static final int SPLASH = 0xf0f0f0, TITLE = 0x1e5aa0, LOGO = 0x3cb44b;
    /**
     * Checked at fixed points of the race screen once the countdown has ended.
     */
    private static final int DIGIT = 0x00ff00, PLAYER = 0xffd200, POSITION = 0xffffff;

    /**
     * Set by each test; it stays null if the start threw first.
     */
    private Phone phone;

    @After
    public void close() throws Exception {
        // Skipped when the start failed before phone was assigned, so the test's own failure is
        // what gets reported.
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * A static array of the game's texts, indexed by text id; once a language is chosen it holds
     * that language's texts.
     */
    private String[] strings() throws Exception {
        return (String[]) phone.game("strings");
    }

    /**
     * True while the countdown effect plays; during that time the symbol row does not scroll.
     */
    private boolean countdown() throws Exception {
        return (Boolean) Phone.call(Phone.get(phone.game, "countdown"), "isActive");
    }

    /**
     * Polls once a game frame, so each check sees a finished frame's state.
     */
    private void awaitCountdownEnd() throws Exception {
        while (countdown()) {
            phone.frames(1);
        }
    }

    @Test
    public void startBuildsTheClassesAndShowsTheSplashBeforeTheTitle() throws Exception {
        // Taken before the start, so the measured splash time includes startup.
        long start = System.currentTimeMillis();
        phone = Phone.start(false);
        // The overlay is set when the splash is up; waiting for it keeps the pixel check off a
        // canvas that has not drawn yet.
        while (Phone.get(phone.canvas, "overlay") == null) {
            Thread.sleep(5);
        }
        assertEquals("GameCanvas", phone.canvas.getClass().getName());
        assertEquals("RaceGame", phone.game.getClass().getName());
        assertEquals("NokiaSoundPlayer", Phone.get(phone.game, "soundBank").getClass().getName());
        assertEquals(SPLASH, Phone.pixel(phone.paint(), 88, 110));
        // Wakes the emulator's timers until the canvas reports running, which ends the splash.
        phone.awaitRunning();
        // The splash must have held for at least 3900 ms after start was called.
        assertTrue(System.currentTimeMillis() - start >= 3900);
        assertNull(Phone.get(phone.canvas, "overlay"));
        assertTrue(phone.on("screenTitle"));
        assertEquals(TITLE, Phone.pixel(phone.paint(), 88, 110));
    }

    @Test
    public void titleGoesOnToTheLanguagesByItself() throws Exception {
        phone = Phone.start(false);
        phone.awaitRunning();
        Thread.sleep(1000);
        assertTrue(phone.on("screenTitle"));
        phone.await("screenLanguage", 4000);
    }

    @Test
    public void chosenLanguageGivesEveryLaterText() throws Exception {
        phone = Phone.toLanguages(false);
        // Five presses leave the index at 4, so the cursor stops there instead of going on; UP
        // then chooses entry 3, whose texts are checked below.
        phone.select(5);
        assertEquals(4, Phone.getInt(phone.game, "languageIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.await("screenLoading", 1000);
        phone.await("screenMainMenu", 5000);
        // Loading has reached all of its steps; 100 * step / count gives exactly 100 only when
        // step equals count.
        assertEquals(100, 100 * Phone.getInt(phone.game, "loadStep") / Phone.getInt(phone.game, "loadStepCount"));
        assertEquals("Commencer", strings()[7]);
        assertEquals("Quitter", strings()[11]);
        assertEquals("Joueur", Phone.get(phone.game, "playerName"));
        assertTrue(((String[][]) phone.game("helpLines"))[0][0].startsWith("Commencer affiche"));
        assertEquals("Une course cycliste", ((String[][]) phone.game("creditLines"))[0][0]);
    }

    @Test
    public void mainMenuMovesAndOpensItsEntries() throws Exception {
        // Language entry 0 gives the English texts that the other tests compare against.
        phone = Phone.toMainMenu(0, false);
        // Six presses leave the index at 4; two UPs then land on entry 2, which opens the first
        // help page.
        phone.select(6);
        assertEquals(4, Phone.getInt(phone.game, "mainMenuIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(phone.game("firstHelpScreen"), phone.screen());
    }

    @Test
    public void optionsFlipTheSoundAndGoBack() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Entry 1 opens the options.
        phone.select(1);
        phone.press(Phone.FIRE);
        phone.await("screenOptions", 1000);
        // This is the game's own array, so the later asserts see each press without fetching it
        // again, as long as the game keeps the same array.
        int[] values = (int[]) Phone.get(phone.game, "optionValues");
        assertEquals(1, values[0]);
        // FIRE on entry 0 flips the sound value: 1, then 0, then 1, then 0 after the third press
        // below.
        phone.press(Phone.FIRE);
        assertEquals(0, values[0]);
        phone.press(Phone.FIRE);
        assertEquals(1, values[0]);
        phone.press(Phone.FIRE);
        // DOWN moves to the next entry, whose FIRE returns to the main menu while the sound value
        // stays 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("screenMainMenu", 1000);
        assertEquals(0, values[0]);
    }

    @Test
    public void helpPagesGoForwardAndBackAndReturn() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // The help pages use consecutive screen ids from first to first + 2.
        int first = (Integer) phone.game("firstHelpScreen");
        String[][] pages = (String[][]) phone.game("helpLines");
        assertEquals(3, pages.length);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (String[] page : pages) {
            for (String line : page) {
                // 176 * 19 / 20 = 167, so every help line must fit in 95 percent of the screen
                // width in this font.
                assertTrue(line, font.stringWidth(line) <= 176 * 19 / 20);
            }
        }
        phone.select(2);
        phone.press(Phone.FIRE);
        assertEquals(first, phone.screen());
        phone.press(Phone.FIRE);
        assertEquals(first + 1, phone.screen());
        // GAME_B is the '3' key; it goes back one help page, and from the first page it goes back
        // to the main menu.
        phone.press(Phone.GAME_B);
        assertEquals(first, phone.screen());
        phone.press(Phone.GAME_B);
        assertTrue(phone.on("screenMainMenu"));
        phone.select(2);
        phone.press(Phone.FIRE);
        // After the page is opened, two more presses reach the third page; FIRE on the last page
        // returns to the main menu.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(first + 2, phone.screen());
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenMainMenu"));
    }

    @Test
    public void creditsShowTheLogoThenTheirPages() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Entry 3 opens the credits, whose first screen shows the logo colour at the centre.
        phone.select(3);
        phone.press(Phone.FIRE);
        assertEquals(phone.game("firstCreditScreen"), phone.screen());
        assertEquals(LOGO, Phone.pixel(phone.paint(), 88, 110));
        // One FIRE goes from the logo screen to lastCreditScreen, which no longer has the logo at
        // the centre.
        phone.press(Phone.FIRE);
        assertEquals(phone.game("lastCreditScreen"), phone.screen());
        assertArrayEquals(new String[] {"A cycling race", "for MIDP phones", "Art and sounds: placeholders"},
                ((String[][]) phone.game("creditLines"))[0]);
        assertTrue(LOGO != Phone.pixel(phone.paint(), 88, 110));
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenMainMenu"));
    }

    @Test
    public void raceSetupTakesControlsTrackDifficultyAndName() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Entry 0 leads to the ready screen, and GAME_B goes back from it.
        phone.press(Phone.FIRE);
        phone.await("screenReady", 1000);
        phone.press(Phone.GAME_B);
        phone.await("screenMainMenu", 1000);
        phone.press(Phone.FIRE);
        phone.await("screenReady", 1000);
        // With the memory store empty, each best-time table holds "@" as its names.
        assertEquals("@", ((String[][][]) Phone.get(phone.game, "recordNames"))[0][0][0]);
        phone.press(Phone.FIRE);
        phone.await("screenControls", 1000);
        // Controls entry 1; on the track screen, GAME_B goes back and FIRE returns to it, and
        // trackIndex is still 2 at the end, so the choice holds across the round trip.
        phone.select(1);
        phone.press(Phone.FIRE);
        phone.await("screenTrack", 1000);
        phone.select(2);
        phone.press(Phone.GAME_B);
        phone.await("screenControls", 1000);
        phone.press(Phone.FIRE);
        phone.await("screenTrack", 1000);
        phone.press(Phone.FIRE);
        phone.await("screenDifficulty", 1000);
        phone.select(1);
        phone.press(Phone.FIRE);
        phone.await("screenNameEntry", 1000);
        // The name entry is a Form whose title is text 28 and whose first item holds the current
        // player name.
        Form form = (Form) phone.current();
        assertEquals(strings()[28], form.getTitle());
        assertEquals("Player", ((TextField) form.get(0)).getString());
        // Cancel returns to difficulty and makes the canvas current again.
        phone.command("cancelCommand");
        phone.await("screenDifficulty", 1000);
        assertSame(phone.canvas, phone.current());
        phone.press(Phone.FIRE);
        phone.await("screenNameEntry", 1000);
        ((TextField) ((Form) phone.current()).get(0)).setString("Zoe");
        phone.command("okCommand");
        phone.await("screenGame", 1000);
        assertEquals("Zoe", Phone.get(phone.game, "playerName"));
        assertEquals(1, Phone.getInt(phone.game, "controlsIndex"));
        assertEquals(2, Phone.getInt(phone.game, "trackIndex"));
        assertEquals(1, Phone.getInt(phone.game, "difficultyIndex"));
        // Controls entry 1 gives ten symbols, one for each digit key that keyFor maps them to.
        assertEquals(10, Phone.getInt(phone.game, "symbolCount"));
    }

    /** Waits until a symbol that was not hit yet stands in the hit zone. */
    private void awaitNewSymbol(Object row) throws Exception {
        // hitType -1 means no symbol is in the hit zone; a hit row no greater than lastHitRow has
        // already been hit, so it is waited past.
        while (Phone.getInt(row, "hitType") == -1 || Phone.getInt(row, "hitRow") <= Phone.getInt(row, "lastHitRow")) {
            Thread.sleep(3);
        }
    }

    @Test
    public void raceRunsFromCountdownToTheFinish() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Controls entry 1 (digit keys), track 0, difficulty 0.
        phone.toRace(1, 0, 0, "Ann");
        Object row = Phone.get(phone.game, "symbolRow");
        Object leader = phone.leader();
        assertTrue(countdown());
        // The row must not scroll during the three countdown frames, and must scroll in the three
        // frames after it.
        int offset = Phone.getInt(row, "scrollOffset");
        phone.frames(3);
        assertEquals(offset, Phone.getInt(row, "scrollOffset"));
        awaitCountdownEnd();
        phone.frames(3);
        assertTrue(offset != Phone.getInt(row, "scrollOffset"));
        int[] rgb = phone.paint();
        assertEquals(DIGIT, Phone.pixel(rgb, 5, 201));
        assertEquals(PLAYER, Phone.pixel(rgb, 24, 205));
        assertEquals(POSITION, Phone.pixel(rgb, 111, 200));
        assertEquals(DIGIT, Phone.pixel(rgb, 131, 201));
        // Every correct key must raise the leader's value 0 until it reaches 25000.
        int level = 0;
        while (level < 25000) {
            awaitNewSymbol(row);
            int before = (Integer) Phone.call(leader, "getValue", 0);
            phone.press(phone.keyFor(Phone.getInt(row, "hitType")));
            level = (Integer) Phone.call(leader, "getValue", 0);
            assertTrue(level > before);
        }
        awaitNewSymbol(row);
        level = (Integer) Phone.call(leader, "getValue", 0);
        // (type + 1) % 10 is always a different one of the ten symbols, so this key is wrong and
        // must cut the value by more than 1000.
        phone.press(phone.keyFor((Phone.getInt(row, "hitType") + 1) % 10));
        assertTrue((Integer) Phone.call(leader, "getValue", 0) < level - 1000);
        // ride(1) presses every symbol until raceState is 2 and returns the leader's value 5.
        int time = phone.ride(1);
        assertTrue(time > 0);
        assertTrue((Integer) Phone.call(leader, "getValue", 2) > (Integer) Phone.call(leader, "getValue", 3));
        assertEquals(0, Phone.call(leader, "getValue", 0));
        // Four riders, each of which must have a positive value 2 once the race has ended.
        Object[] riders = (Object[]) Phone.call(Phone.get(phone.game, "race"), "getRiders");
        assertEquals(4, riders.length);
        for (Object rider : riders) {
            assertTrue((Integer) Phone.call(rider, "getValue", 2) > 0);
        }
    }

    @Test
    public void pauseMenuResumesHelpsAndQuits() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Controls entry 0 uses the arrow keys.
        phone.toRace(0, 0, 0, "Ann");
        Object race = Phone.get(phone.game, "race");
        awaitCountdownEnd();
        // SOFT1 pauses the race; FIRE on entry 0 resumes the same race object.
        phone.press(Phone.SOFT1);
        assertTrue(phone.on("screenPauseMenu"));
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenGame"));
        assertSame(race, Phone.get(phone.game, "race"));
        // Another displayable taking the screen, as a call does, makes the game pause by itself;
        // the canvas is then put back.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        phone.await("screenPauseMenu", 1000);
        Display.getDisplay(phone.midlet).setCurrent((Displayable) phone.canvas);
        // Help opened from the pause menu returns to the pause menu, not to the main menu, and
        // keeps the race.
        phone.select(1);
        phone.press(Phone.FIRE);
        assertEquals(phone.game("firstHelpScreen"), phone.screen());
        phone.press(Phone.GAME_B);
        assertTrue(phone.on("screenPauseMenu"));
        assertSame(race, Phone.get(phone.game, "race"));
        phone.select(1);
        // Opening help and three more presses pass all three pages and return to the pause menu.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenPauseMenu"));
        phone.select(2);
        phone.press(Phone.FIRE);
        // FIRE on the confirm screen's first entry goes back to the pause menu; UP then FIRE quits
        // to the main menu and drops the race.
        assertTrue(phone.on("screenQuitConfirm"));
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenPauseMenu"));
        phone.select(2);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenMainMenu"));
        assertNull(Phone.get(phone.game, "race"));
    }

    @Test
    public void wonRaceShowsItsResultAndRacesAgain() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // Pressing every symbol wins, so the result screen shows rank 0.
        phone.toRace(1, 0, 0, "Ann");
        Object race = Phone.get(phone.game, "race");
        phone.ride(1);
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenResult"));
        assertTrue((Boolean) Phone.get(phone.game, "raceWon"));
        assertEquals(0, Phone.getInt(phone.game, "rankIndex"));
        // Retry starts a new race object with the countdown running again and the same controls.
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenRetry"));
        phone.press(Phone.FIRE);
        assertTrue(phone.on("screenGame"));
        assertNotNull(Phone.get(phone.game, "race"));
        assertNotSame(race, Phone.get(phone.game, "race"));
        assertTrue(countdown());
        assertEquals(1, Phone.getInt(phone.game, "controlsIndex"));
        assertEquals(10, Phone.getInt(phone.game, "symbolCount"));
    }

    @Test
    public void bestTimeIsKeptWhenTheSuiteIsOpenedAgain() throws Exception {
        // Clears the file store so that no times from an earlier run are read in.
        deleteStore(Phone.STORE);
        phone = Phone.toMainMenu(0, true);
        phone.toRace(0, 0, 0, "Ann");
        int time = phone.ride(1);
        phone.press(Phone.FIRE);
        // Rank 0: the time took the first slot of an empty table.
        assertEquals(0, Phone.getInt(phone.game, "rankIndex"));
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("screenReady", 1000);
        phone.press(Phone.FIRE);
        phone.await("screenMainMenu", 1000);
        // Closes and starts again on the same files, so the times below are read back from the
        // store.
        phone.close();
        phone = Phone.toMainMenu(0, true);
        int[][][] times = (int[][][]) Phone.get(phone.game, "recordTimes");
        String[][][] names = (String[][][]) Phone.get(phone.game, "recordNames");
        assertEquals(time, times[0][0][0]);
        assertEquals("Ann", names[0][0][0]);
        // 600000 fills slots with no time: the next slot of the same table and slot 0 of another
        // table.
        assertEquals(600000, times[0][0][1]);
        assertEquals(600000, times[0][1][0]);
    }

    /**
     * Deletes depth first; listFiles gives null for a plain or missing file, which ends the
     * recursion there.
     */
    static void deleteStore(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteStore(files[i]);
        }
        file.delete();
    }

    /**
     * TestAudio.played holds one frame length for each sound played, so sounds are recognised by
     * the frame count of their wav file.
     */
    private long frames(String sound) throws Exception {
        return AudioSystem.getAudioInputStream(new File("target/classes/" + sound + ".wav")).getFrameLength();
    }

    /**
     * Races, then goes from the result screen through retry and the ready screen back to the main
     * menu.
     */
    private void raceAgain(int difficulty, int every) throws Exception {
        phone.toRace(0, 0, difficulty, "Ann");
        phone.ride(every);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.await("screenMainMenu", 1000);
    }

    @Test
    public void soundCheersAWinAndBoosALossOnlyWhenOn() throws Exception {
        phone = Phone.toMainMenu(0, false);
        TestAudio.played.clear();
        // Difficulty 0 with every symbol pressed wins and cheers; difficulty 4 with one symbol in
        // four pressed loses and boos.
        raceAgain(0, 1);
        assertEquals(Arrays.asList(frames("cheer")), TestAudio.played);
        raceAgain(4, 4);
        assertEquals(Arrays.asList(frames("cheer"), frames("boo")), TestAudio.played);
        // Turns the sound off in the options, so the third race adds nothing to the list.
        phone.select(1);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("screenMainMenu", 1000);
        raceAgain(0, 1);
        assertEquals(2, TestAudio.played.size());
        // A missing resource makes loadSound give -1.
        assertEquals(-1, new NokiaSoundPlayer().loadSound("/none", 0));
    }

    @Test
    public void exitEndsTheSuite() throws Exception {
        phone = Phone.toMainMenu(0, false);
        // The thread is taken before the exit, since the game may no longer hold it afterwards.
        Thread loop = (Thread) Phone.get(phone.game, "gameThread");
        phone.select(4);
        // Only keyPressed is called here, because press would wait for frames that an ended loop
        // never runs.
        Phone.call(phone.canvas, "keyPressed", Phone.FIRE);
        loop.join(3000);
        assertFalse(loop.isAlive());
        // Once the suite has ended, the emulator's current MIDlet is no longer this one.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void softKeysReachTheGamesCommands() throws Exception {
        phone = Phone.toLanguages(false);
        // SOFT1 acts like the select key on the language and menu screens, and SOFT2 leaves the
        // main menu as it is.
        phone.press(Phone.SOFT1);
        assertTrue(phone.on("screenLoading"));
        phone.await("screenMainMenu", 5000);
        phone.press(Phone.SOFT2);
        assertTrue(phone.on("screenMainMenu"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT1);
        assertTrue(phone.on("screenOptions"));
    }
}
