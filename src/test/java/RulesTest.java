/*
 * Checks the rules that the game is built on, by calling its classes directly instead of through
 * the running loop. Gauges and races are built from constructor numbers and stepped by hand. A
 * symbol row is moved step by step and its hit zone and recycling are read. Text, number and
 * countdown drawing are checked on mutable images. Best times need the record store, so that test
 * runs the suite twice on the file store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the riders, the race, the symbol row, the best times, and what
 * lays out and draws text, numbers and the countdown.
 */
public class RulesTest {

    /** Images and fonts need the emulator's device, which a first start sets up. */
    @BeforeClass
    public static void device() throws Exception {
        // One start and close sets up the emulator's device, which Image and Font need in the
        // tests below.
        Phone.start(false).close();
    }

    /** A gauge with capacity 1000, levels 10 to 100, increment 50, decrement 40, drains 100 and 200. */
    private static LevelGauge gauge(Race race, int curve) {
        // The curve is 0 for linear and 1 for quadratic; the race gives timed gauges their race
        // time.
        return new LevelGauge(race, 1000, 10, 100, 50, curve, 40, 0, 100, 200);
    }

    private static Race race() {
        return new Race(1, 1000, 10, 100, 50, 0, 40, 0, 100, 200, 0, 0);
    }

    @Test
    public void gaugeChargesAndExhaustsAndIgnoresTriggersThen() {
        LevelGauge gauge = gauge(race(), 0);
        // A decrement trigger does nothing before the first increment; that increment moves the
        // state to 1 and the level to 50.
        gauge.update(100, 2);
        assertEquals(0, gauge.getState());
        assertEquals(0, gauge.getValue(0));
        gauge.update(100, 1);
        assertEquals(1, gauge.getState());
        assertEquals(50, gauge.getValue(0));
        gauge.update(100, 1);
        gauge.update(100, 1);
        // Three triggers give 90, not 150, so the level is held at or below the maximum of 100.
        assertEquals(90, gauge.getValue(0));
        // Long time steps drain the gauge until it is exhausted (state 2), after which value 2 is
        // past the capacity of 1000.
        while (gauge.getState() == 1) {
            gauge.update(1000, 1);
        }
        assertEquals(2, gauge.getState());
        assertTrue(gauge.getValue(2) > 1000);
        assertEquals(10, gauge.getValue(0));
        // Once exhausted, triggers are ignored and the level drains below the minimum of 10: 25
        // gives 5, matching 25 × 200 / 1000 with the second drain of 200.
        gauge.update(25, 1);
        assertEquals(5, gauge.getValue(0));
        gauge.update(100, 0);
        assertEquals(0, gauge.getValue(0));
    }

    @Test
    public void gaugeCurvesAndFloors() {
        LevelGauge linear = gauge(race(), 0);
        LevelGauge quadratic = gauge(race(), 1);
        linear.update(0, 1);
        quadratic.update(0, 1);
        assertEquals(50, linear.getValue(0));
        assertEquals(50, quadratic.getValue(0));
        linear.update(0, 1);
        quadratic.update(0, 1);
        assertEquals(100, linear.getValue(0));
        // The quadratic curve gives only 87 on the second increment, where the linear one reaches
        // 100.
        assertEquals(87, quadratic.getValue(0));
        linear.update(0, 2);
        quadratic.update(0, 2);
        assertEquals(60, linear.getValue(0));
        // The quadratic decrement is scaled by the level squared over the maximum squared: 40 * 87
        // * 87 / 10000 = 30, so 57.
        assertEquals(87 - 40 * 87 * 87 / 10000, quadratic.getValue(0));
        linear.update(0, 2);
        linear.update(0, 2);
        // The linear level goes 60, 20, then stops at the minimum of 10 instead of 0; time with no
        // trigger leaves it there and in state 1.
        assertEquals(10, linear.getValue(0));
        linear.update(1000, 0);
        assertEquals(10, linear.getValue(0));
        assertEquals(1, linear.getState());
    }

    @Test
    public void timedGaugeTriggersOnceAnIntervalOfRaceTime() {
        Race race = race();
        LevelGauge gauge = gauge(race, 0);
        // Made timed with an interval of 500, so race time, not the trigger argument, drives it: a
        // trigger at once, none after 400, a second one at 500.
        gauge.configure(1, 500, 500);
        gauge.update(0, 0);
        assertEquals(50, gauge.getValue(0));
        race.advance(400, 0);
        gauge.update(0, 0);
        assertEquals(50, gauge.getValue(0));
        race.advance(100, 0);
        gauge.update(0, 0);
        assertEquals(100, gauge.getValue(0));
    }

    @Test
    public void raceRanksByDistanceAndEndsWhenAllAreExhausted() throws Exception {
        // The last constructor number reaches riders[2] as its maxInterval.
        Race race = new Race(3, 1000, 10, 100, 50, 0, 40, 0, 0, 1000, 100000, 100300);
        LevelGauge leader = race.getLeader();
        LevelGauge[] riders = race.getRiders();
        assertSame(riders[0], leader);
        assertEquals(100300, Phone.get(riders[2], "maxInterval"));
        for (int i = 0; i < 4; i++) {
            race.advance(100, 1);
        }
        assertEquals(0, leader.getValue(4));
        // After four steps of 100, race stat 5 is 400 and the leader's value 4 is still 0.
        assertEquals(400, race.getStat(5));
        while (leader.getState() != 2) {
            race.advance(100, 0);
        }
        assertEquals(0, race.isFinished());
        // The exhausted leader's value 5 stays fixed while race time goes on, and the race is not
        // finished until the other riders are exhausted too.
        int time = leader.getValue(5);
        race.advance(100, 0);
        assertEquals(time, leader.getValue(5));
        assertTrue(race.getStat(5) > time);
        while (riders[1].getState() != 2 || riders[2].getState() != 2) {
            race.advance(100, 0);
        }
        assertEquals(1, race.isFinished());
        // Once the race is finished, its time no longer grows.
        int elapsed = race.getStat(5);
        race.advance(100, 0);
        assertEquals(elapsed, race.getStat(5));
    }

    /** A row from x 100 to 0, at 1000 pixels a second, items 10 apart, hit zone 50 plus or minus 2. */
    private static ObstacleRow row() {
        // One 40x30 image serves for all three images.
        Image image = Image.createImage(40, 30);
        return new ObstacleRow(image, image, image, 0, 0, 100, 0, 0, 0, 0, 0, 100, 10, 4, 1000, 10, 50, 2);
    }

    @Test
    public void rowReportsTheItemInTheHitZoneAndLocksAHitRow() throws Exception {
        ObstacleRow row = row();
        byte[] items = (byte[]) Phone.get(row, "items");
        // At 1000 pixels a second, 45 moves item 0 from 100 to 55, outside 50 plus or minus 2; 5
        // more bring it to 50.
        row.update(45);
        assertEquals(-1, Phone.get(row, "hitType"));
        row.update(5);
        assertEquals((int) items[0], Phone.get(row, "hitType"));
        // A wrong symbol does not hit; after the right one, the same item is no longer reported,
        // even with no movement.
        assertFalse(row.checkHit((items[0] + 1) % 4));
        assertTrue(row.checkHit(items[0]));
        row.update(0);
        assertEquals(-1, Phone.get(row, "hitType"));
        // Items are 10 apart, so 10 more brings item 1 to 50.
        row.update(10);
        assertEquals((int) items[1], Phone.get(row, "hitType"));
        assertEquals(1, Phone.get(row, "hitRow"));
    }

    @Test
    public void rowDrawsAnItemCutAtTheTopFromItsOwnTop() throws Exception {
        Image item = Image.createImage(4, 4);
        // Black is the default colour, so the 4x4 item is white on top and black below, and the
        // check expects black at (2, 2).
        item.getGraphics().fillRect(0, 2, 4, 2);
        ObstacleRow row = new ObstacleRow(item, item, item, 0, 0, 100, 0, 0, 0, 0, 2, 100, 10, 1, 1000, 10, 50, 2);
        Image screen = Image.createImage(10, 10);
        Phone.call(row, "drawItem", screen.getGraphics(), 0, 0, 0, 2, 2);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 2, 2, 1, 1);
        assertEquals(0, rgb[0] & 0xffffff);
    }

    @Test
    public void rowRecyclesItemsAsTheyLeave() throws Exception {
        ObstacleRow row = row();
        byte[] items = (byte[]) Phone.get(row, "items");
        // After 110 in all, item k stands at 100 + 10k - 110: item 0 at -10 has left the row and
        // is recycled, and item 6 is at 50.
        row.update(100);
        assertEquals(0, Phone.get(row, "rowCount"));
        row.update(10);
        assertEquals(1, Phone.get(row, "rowCount"));
        assertEquals((byte) 1, Phone.get(row, "headIndex"));
        assertEquals(100, Phone.get(row, "scrollOffset"));
        assertEquals((int) items[6], Phone.get(row, "hitType"));
        assertEquals(6, Phone.get(row, "hitRow"));
        // Each step of 10 recycles one more item, so after items.length steps rowCount is 1 +
        // items.length and headIndex has come round to 1 again.
        for (int i = 0; i < items.length; i++) {
            row.update(10);
        }
        assertEquals(12, Phone.get(row, "rowCount"));
        assertEquals((byte) 1, Phone.get(row, "headIndex"));
    }

    @Test
    public void bestTimesStaySortedAndAreReadBackFromTheStore() throws Exception {
        JobsTest.deleteStore(Phone.STORE);
        Phone phone = Phone.toMainMenu(0, true);
        Object name = Phone.get(phone.game, "playerName");
        // Traced on a table of 600000s: 5000 goes to 0, 3000 to 0, 4000 to 1, an equal 4000 to 2
        // after the first, 1000 to 0, 2000 to 1; 5000 falls off, and 4000, tied with the last
        // slot, and 600000 give -1.
        int[] expected = {5000, 3000, 4000, 4000, 1000, 2000, 4000, 600000};
        int[] slots = {0, 0, 1, 2, 0, 1, -1, -1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(slots[i], Phone.call(phone.game, "insertRecord", 1, 2, expected[i], name));
        }
        int[] best = {1000, 2000, 3000, 4000, 4000};
        assertArrayEquals(best, ((int[][][]) Phone.get(phone.game, "recordTimes"))[1][2]);
        phone.close();
        // A second start reads the table back from the files; a table with nothing inserted keeps
        // 600000 and "@".
        phone = Phone.toMainMenu(0, true);
        int[][][] times = (int[][][]) Phone.get(phone.game, "recordTimes");
        String[][][] names = (String[][][]) Phone.get(phone.game, "recordNames");
        phone.close();
        assertArrayEquals(best, times[1][2]);
        assertArrayEquals(new String[] {"Player", "Player", "Player", "Player", "Player"}, names[1][2]);
        assertArrayEquals(new int[] {600000, 600000, 600000, 600000, 600000}, times[1][1]);
        assertEquals("@", names[1][1][0]);
    }

    @Test
    public void splitterKeepsEmptyPartsBetweenDelimiters() {
        // Empty parts between delimiters are kept; a trailing delimiter adds no part; an empty
        // text gives one empty part.
        assertArrayEquals(new String[] {"a", "", "b"}, new StringSplitter("a,,b", ',').parts);
        assertArrayEquals(new String[] {"a"}, new StringSplitter("a,", ',').parts);
        assertArrayEquals(new String[] {""}, new StringSplitter("", ',').parts);
    }

    @Test
    public void wrapperFillsLinesAndGivesAWidePartItsOwn() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The width fits exactly "aaa bbb", so a third word starts a new line.
        int width = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextWrapper.wrapText(font, "aaa bbb ccc", width, ' '));
        // A word wider than the line gets a line of its own without being broken; each string of
        // an array starts a new line.
        assertArrayEquals(new String[] {"a", "wwwwwwwwww", "b"}, TextWrapper.wrapText(font, "a wwwwwwwwww b", width, ' '));
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "d"},
                TextWrapper.wrapText(font, new String[] {"aaa bbb ccc", "d"}, width, ' '));
    }

    @Test
    public void numbersKeepLeadingZerosAndDrawZero() {
        Image strip = Image.createImage(50, 5);
        Graphics g = strip.getGraphics();
        // Ten 5-pixel digit cells; setColor(d * 20) puts d * 20 in the blue byte only, since it
        // stays below 256.
        for (int digit = 0; digit < 10; digit++) {
            g.setColor(digit * 20);
            g.fillRect(digit * 5, 0, 5, 5);
        }
        NumberRenderer renderer = new NumberRenderer(new Image[] {strip});
        Image screen = Image.createImage(40, 5);
        // Four digits with leading zeros give "0042", 4 * 5 = 20 pixels wide; cell centres 2, 7,
        // 12, 17 show blue 0, 0, 80 and 40.
        assertEquals(20, renderer.drawNumber(42, 0, 0, screen.getGraphics(), Graphics.TOP | Graphics.LEFT, true, 4));
        int[] rgb = new int[40];
        screen.getRGB(rgb, 0, 40, 0, 0, 40, 1);
        assertEquals(0, rgb[2] & 0xff);
        assertEquals(0, rgb[7] & 0xff);
        assertEquals(80, rgb[12] & 0xff);
        assertEquals(40, rgb[17] & 0xff);
        // With no Graphics only the width comes back: 0 still takes one digit, and 42 takes two.
        assertEquals(5, renderer.drawNumber(0, 0, 0, null, 0, false, 0));
        assertEquals(10, renderer.drawNumber(42, 0, 0, null, 0, false, 0));
    }

    @Test
    public void countdownPlaysStripAThenStripBThenEnds() throws Exception {
        Image base = Image.createImage(10, 10);
        Image a = Image.createImage(10, 30);
        Image b = Image.createImage(10, 20);
        // Strip a holds three 10x10 frames and strip b two; the frames last 500 and 500.
        BoostEffect effect = new BoostEffect(base, a, 3, b, 2, 500, 500);
        assertFalse(effect.isActive());
        effect.update(0);
        assertSame(a, Phone.get(effect, "currentFrame"));
        // 1400 / 500 gives frame 2 of strip a; 200 more makes 1600, past 3 * 500, so strip b
        // starts at frame 0.
        effect.update(1400);
        assertEquals(2, Phone.get(effect, "frameIndex"));
        effect.update(200);
        assertSame(b, Phone.get(effect, "currentFrame"));
        assertEquals(0, Phone.get(effect, "frameIndex"));
        // 100 + 899 = 999 of strip b is frame 1; one more reaches 2 * 500 and ends the effect.
        effect.update(899);
        assertEquals(1, Phone.get(effect, "frameIndex"));
        effect.update(1);
        assertNull(Phone.get(effect, "currentFrame"));
        assertFalse(effect.isActive());
    }
}
