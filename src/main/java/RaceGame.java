/*
 * Runs a cycling race game on a MIDP canvas. A game thread repeatedly calls update and then
 * repaints, aiming for one frame every frameDelayMs. A screen state machine in update and paint
 * decides what each frame does, and apart from the static initializer only changeScreen assigns
 * currentScreen; it frees and loads images for the screens being left and entered, clears input,
 * and builds a race when the game screen is entered. Key events and soft commands only set flags
 * (fireTriggered, backTriggered, cursorMove, pendingSymbol, pauseRequested), which the next update
 * consumes on the game thread. During a race, symbol keys are checked against an ObstacleRow and
 * the result is passed to Race.advance. Winning times go into a best-times table kept in a
 * RecordStore, and all text comes from one per-language resource file split into "@" sections.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RaceGame implements Runnable, RaceScreen, CommandListener {
    /**
     * Two option slots. Slot 0 is read from the "option_sound" property and gates sound effects.
     * Slot 1 has a null key: initialize skips it, and on the options screen it only returns to the
     * main menu. The length of this array sizes optionValues and optionEnabled.
     */
    private static final String[] optionKeys = new String[]{"sound", null};
    /**
     * Labels for the two option rows, taken from strings 31 and 33 at loading step 1.
     */
    private static String[] optionItems = null;
    /**
     * One wrapped text page per credit screen after the first, built at loading step 3. paint
     * indexes it with currentScreen - firstCreditScreen - 1, because the first credit screen shows
     * the logo instead of text.
     */
    private static String[][] creditLines;
    /**
     * Raw lines of the language resource file. They are held only from loading step 0 until step
     * 3, which sets this to null to free memory.
     */
    private static String[] resourceLines;
    private static String[] pauseMenuItems;
    private static String[] yesNoItems;
    private static String[] difficultyItems;
    private static boolean isNokia;
    private static boolean isSharpDevice;
    private static boolean isMotoDevice;
    private static int unsetScreen;
    private static int unsetValue;
    private static String[] strings;
    private static String[][] helpLines;
    /**
     * Draws the info-bar numbers. It is created in setupRace, so drawRace may use it only after a
     * race exists.
     */
    private static NumberRenderer digits;
    /**
     * The static initializer sets the fixed screen ids 0 to 14, with -1 for none. Credit and help
     * screens get further ids starting after screenGame, assigned in initialize.
     */
    public static int screenNone;
    public static int screenLoading;
    public static int screenLanguage;
    public static int screenTitle;
    public static int screenMainMenu;
    public static int screenControls;
    public static int screenTrack;
    public static int screenDifficulty;
    public static int screenReady;
    public static int screenPauseMenu;
    public static int screenQuitConfirm;
    public static int screenResult;
    public static int screenRetry;
    public static int screenNameEntry;
    public static int screenOptions;
    public static int screenGame;
    public static int firstCreditScreen;
    public static int lastCreditScreen;
    public static int firstHelpScreen;
    public static int lastHelpScreen;
    /**
     * The screen whose logic runs in update and whose picture paint draws. It starts at
     * screenNone, so the first changeScreen also loads the menu background.
     */
    public static int currentScreen;
    private CheekyMIDlet midlet;
    private Canvas canvas;
    private GameScreen raceCanvas;
    private Thread gameThread;
    /**
     * Target frame period in ms. It is also the fixed time step passed each frame to the
     * countdown, the symbol row, the race and the rider sprites, whatever time actually passed.
     */
    private int frameDelayMs;
    /**
     * Time of the previous update, used for the frame delta; 0 means no frame yet, and then the
     * delta is 0.
     */
    private long lastFrameTime;
    /**
     * Set by paint when the loading bar reaches 100%. The loading screen is left only on the
     * update after that paint.
     */
    private boolean loadComplete;
    private int loadStepCount;
    private int loadStep;
    private Race race;
    private String resourcePath;
    private String targetDevice;
    private Image titleImage;
    private Image logoImage;
    private Image sequencerFlow;
    private Image hitZoneImage;
    private Image numberSymbols;
    private Image arrowSymbols;
    private Image bgImage;
    private Image roadMidImage;
    private Image roadFarImage;
    private Image roadNearImage;
    private Image lineImage;
    private Image frameLegsImage;
    private Image wheelImages;
    private Image[] pedalImages;
    private Image[][] wonImages;
    private Image finishImage;
    private Image playerIcon;
    private Image competitorIcon;
    private Image infoBarImage;
    private Image digitImages;
    private Image playerIconSmall;
    private Image positionNumbers;
    private Image backdropImage;
    private Image countImage;
    private Image gunImage;
    private Image backgroundImage;
    private Image selectorImage;
    /**
     * False when the "budgetBG" property is 1. In that case only two pedal/won image sets are
     * loaded, and the mid background and near road edge are not loaded.
     */
    private boolean hasBackground;
    /**
     * Passed to each RiderSprite as 1 or 0.
     */
    private boolean largeCyclists;
    /**
     * Pixel offsets inside the info bar for the speed, position, scanner and time fields, read
     * from app properties.
     */
    private int speedOffsetX;
    private int speedOffsetY;
    private int positionOffsetX;
    private int positionOffsetY;
    private int scannerOffsetX;
    private int scannerOffsetY;
    private int scannerSizeX;
    private int timeOffsetX;
    private int timeOffsetY;
    /**
     * Border of the sequencer frame image; setupRace uses it to place where symbols enter and
     * leave the row.
     */
    private int isfBorderX;
    private int isfBorderY;
    private int laneCount;
    /**
     * -1 means paint draws backgroundImage centred. Otherwise the colour, parsed from the
     * "backgroundColor" property as hexadecimal, fills the clip.
     */
    private int backgroundColor;
    private int pendingState;
    private int colorBright;
    private int colorWhite;
    private int colorGrey;
    private int colorDarkGrey;
    private int colorHighlight;
    private int colorNormal;
    private int colorRoad;
    private int colorBarFill;
    private int colorBarEdge;
    /**
     * Created by the midlet from the "soundBankClass" property and may be null; every sound call
     * checks for that.
     */
    private SoundPlayer soundBank;
    private int cheerSound;
    private int booSound;
    /**
     * Cursor shared by the pause, quit, retry and options screens. changeScreen and setRaceState
     * reset it to 0, and the quit screen starts it at 1.
     */
    private int menuIndex;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Counts updates on the title screen while fire is not pressed. After 51 counted updates,
     * about two seconds at 40 ms each, the game moves on to language selection.
     */
    private int idleTicks;
    /**
     * Set to -1 or 1 by a left or right press and cleared by resetInput.
     */
    private int steerX;
    /**
     * A pending -1 or 1 cursor step from up or down. clampIndex applies it once and sets it back
     * to 0.
     */
    private int cursorMove;
    // key symbol waiting to be checked against the symbol row, -1 when none
    private int pendingSymbol;
    /**
     * One-shot flags set by keys or commands and read by update. changeScreen and setRaceState
     * clear them through resetInput.
     */
    private boolean fireTriggered;
    private boolean pauseRequested;
    private boolean backTriggered;
    private boolean[] inputState;
    /**
     * -1 before a race starts, 0 while racing (the countdown included), and 2 after the player
     * finishes.
     */
    private int raceState;
    private int nextScreenId;
    /**
     * Number of credit screens, at least 1. The first shows the logo and the rest show creditLines
     * pages.
     */
    private int creditCount;
    /**
     * Still 0 when initialize hands out screen ids. Loading step 2 sets lastHelpScreen from the
     * real page count.
     */
    private int helpPageCount;
    private boolean unusedFlag;
    /**
     * True when the ready screen is used as the record view before choosing race settings. Fire
     * then goes on to controls selection and back returns to the main menu.
     */
    private boolean readyPending;
    /**
     * Soft command shown on the language screen and treated as fire. mainCommand and altCommand
     * are created at loading step 8, after the strings are known.
     */
    private Command backCommand;
    private Command mainCommand;
    private Command altCommand;
    /**
     * The selected code picks the resource file "resource_<code>" and the folder used for
     * localized images.
     */
    private String[] languageCodes;
    /**
     * A vertical strip with one flag per language code. It is loaded when the language screen is
     * entered and dropped when it is left.
     */
    private Image flagImages;
    private int languageIndex;
    /**
     * Starts as strings[26]. The name entry form edits it, and it is stored with new record times.
     */
    private String playerName;
    private TextField nameField;
    private Form nameForm;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Parsed from "option_<key>" properties written as "value,enabled". A disabled option cannot
     * be toggled on the options screen.
     */
    private int[] optionValues;
    private boolean[] optionEnabled;
    /**
     * Makes a paint that starts while another is still running return at once.
     */
    private boolean painting;
    /**
     * Screen to enter once loading finishes; changeScreen sets it back to screenNone when the
     * loading screen is left.
     */
    private int loadNextScreen;
    /**
     * Screen that the last help or credit page, or back on the first help page, returns to.
     */
    private int returnScreen;
    private long screenEnterTime;
    private int paintOffsetX;
    private int paintOffsetY;
    /**
     * Set on every drawTrackRoad call and read by toScreenX. The camera follows the leader so that
     * the leader stays near the screen centre.
     */
    private int screenCenterX;
    private int cameraOffset;
    /**
     * Canvas width, set in setupRace before its own call to toWorldUnits. toScreenX and
     * toWorldUnits divide by it, so it must be set before either is used.
     */
    private int screenWidth;
    private int trackUnit;
    /**
     * Divisors for parallax in toScreenX; a larger divisor scrolls more slowly. Example: a world
     * offset of 80 moves the backdrop (divisor 800) 80*100/800 = 10 px, but moves the near edge
     * (divisor 100) 80 px, at a 176-pixel width.
     */
    private int midBgWidth;
    private int bgWidth;
    private int roadWidthNear;
    private int roadWidthFar;
    private int roadCenterFar;
    /**
     * Width of one digit, taken as the digit strip width divided by 10; the time fields in the
     * info bar are spaced in these units.
     */
    private int digitWidth;
    private ObstacleRow symbolRow;
    /**
     * Start countdown shown over the race. While it is active, updateRace does not advance the
     * race.
     */
    private BoostEffect countdown;
    /**
     * Time when the race first reported finished; 0 means not yet. The result screen opens 3
     * seconds later or on fire.
     */
    private long finishStartTime;
    private int symbolCount;
    private int mainMenuIndex;
    private int controlsIndex;
    private int trackIndex;
    /**
     * Base of the track lengths; initialize fills stepUnits with 3000, 9000 and 27000, each three
     * times the one before.
     */
    private int timeoutMs;
    private int[] stepUnits;
    /**
     * Best times in ms, indexed by controls, track and slot, kept in ascending order.
     */
    private int[][][] recordTimes;
    /**
     * Names that go with recordTimes. "@" marks an empty slot, which the ready screen shows as
     * strings[29].
     */
    private String[][][] recordNames;
    private int difficultyIndex;
    /**
     * True when the leader ends the race in position 0; it picks the win or loss text and sound.
     */
    private boolean raceWon;
    /**
     * Slot where the last winning time was stored, or -1 if none; the result screen shows the
     * new-record line when it is not -1.
     */
    private int rankIndex;
    /**
     * Null when opening fails; loadRecords then uses default records.
     */
    private RecordStore recordStore;
    protected Font smallFont;
    protected Font regularFont;
    protected Font largeFont;
    protected Font bodyFont;
    protected Font fallbackFont;
    protected Font tinyFont;

    public RaceGame() {
        this.frameDelayMs = 40;
        this.loadStepCount = 10;
        this.resourcePath = "/";
        this.targetDevice = "";
        this.laneCount = 2;
        this.backgroundColor = -1;
        this.pendingState = 0;
        this.colorBright = 2237064;
        this.colorWhite = 255;
        this.colorGrey = 5592524;
        this.colorDarkGrey = 8947848;
        this.colorHighlight = this.colorGrey;
        this.colorNormal = this.colorGrey;
        this.colorRoad = 4409421;
        this.colorBarFill = 13895218;
        this.colorBarEdge = 8650752;
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.fireTriggered = false;
        this.pauseRequested = false;
        this.backTriggered = false;
        // The first free id after the fixed screens is 15. initialize gives the credit and help
        // screens ids from here.
        this.nextScreenId = RaceGame.screenGame + 1;
        this.unusedFlag = false;
        this.readyPending = false;
        this.loadNextScreen = RaceGame.screenNone;
        this.returnScreen = RaceGame.screenNone;
        this.paintOffsetX = 0;
        this.paintOffsetY = 0;
        this.trackUnit = 100;
        this.midBgWidth = 400;
        this.bgWidth = 800;
        this.roadWidthNear = this.trackUnit;
        this.roadWidthFar = 200;
        this.roadCenterFar = this.roadWidthFar;
        this.timeoutMs = 3000;
        this.stepUnits = new int[3];
        // Two controls, three tracks and five slots. recordIndex maps them onto record ids 1 to
        // 30.
        this.recordTimes = new int[2][3][5];
        this.recordNames = new String[2][3][5];
        this.backCommand = new Command("", Command.OK, 1);
        this.languageCodes = new String[]{"en", "de", "es", "fr", "it"};
        this.languageIndex = 0;
        this.playerName = "";
        // Both arrays have one entry per option key, so there are two of each.
        this.optionValues = new int[RaceGame.optionKeys.length];
        this.optionEnabled = new boolean[RaceGame.optionKeys.length];
    }

    /**
     * Reads the device type and app properties, gives out the credit and help screen ids, chooses
     * fonts, track lengths and options, and ends on the title screen. The "target" property must
     * be present, since compareTo is called on it straight away.
     */
    @Override
    public void initialize(final CheekyMIDlet midlet, final Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.targetDevice = this.midlet.getAppProperty("target");
        this.resourcePath = "/";
        if (this.targetDevice.compareTo("noki.7210") == 0) {
            RaceGame.isNokia = true;
        }
        if (this.targetDevice.compareTo("moto.a830") == 0) {
            RaceGame.isMotoDevice = true;
        }
        // For this device id the bright and normal text colours are replaced.
        if (this.targetDevice.compareTo("shar.gx10") == 0) {
            RaceGame.isSharpDevice = true;
            this.colorBright = 4474111;
            this.colorHighlight = 8947967;
            this.colorNormal = this.colorHighlight;
        }
        this.soundBank = (SoundPlayer)this.midlet.createObject("soundBankClass");
        if (this.canvas instanceof GameScreen) {
            this.raceCanvas = (GameScreen)this.canvas;
        }
        this.gameThread = new Thread(this);
        // Example: with 3 credit screens, firstCreditScreen is 15 and lastCreditScreen is 17.
        // firstHelpScreen is 18, and lastHelpScreen is 17 until loading step 2 recomputes it.
        this.creditCount = this.midlet.getIntProperty("numCreditsScreens");
        if (this.creditCount == 0) {
            this.creditCount = 1;
        }
        RaceGame.firstCreditScreen = this.nextScreenId;
        this.nextScreenId += this.creditCount;
        RaceGame.lastCreditScreen = this.nextScreenId - 1;
        RaceGame.firstHelpScreen = this.nextScreenId;
        this.nextScreenId += this.helpPageCount;
        RaceGame.lastHelpScreen = this.nextScreenId - 1;
        this.nextScreenId = RaceGame.lastHelpScreen + 1;
        this.paintOffsetX = this.midlet.getIntProperty("gamePaintOffsetX");
        this.paintOffsetY = this.midlet.getIntProperty("gamePaintOffsetY");
        this.hasBackground = this.midlet.getIntProperty("budgetBG") != 1;
        this.largeCyclists = this.midlet.getIntProperty("largeCyclists") == 1;
        // Four rider image sets with the full background and two without; setupRace shares two
        // sets among the riders when only two exist.
        final int n = this.hasBackground ? 4 : 2;
        this.pedalImages = new Image[n];
        this.wonImages = new Image[n][];
        final String appProperty = this.midlet.getAppProperty("backgroundColor");
        if (appProperty != null) {
            this.backgroundColor = Integer.parseInt(appProperty, 16);
        }
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (this.midlet.getIntProperty("largeFont") == 1) {
            this.bodyFont = this.largeFont;
        }
        else {
            this.bodyFont = this.regularFont;
        }
        this.fallbackFont = this.regularFont;
        // Each track is three times as long as the one before: 3000, 9000 and 27000, later scaled
        // by 100 for the race length.
        int timeoutMs = this.timeoutMs;
        for (int i = 0; i < this.stepUnits.length; ++i) {
            this.stepUnits[i] = timeoutMs;
            timeoutMs *= 3;
        }
        this.speedOffsetX = this.midlet.getIntProperty("ibSpeedOffsetX");
        this.speedOffsetY = this.midlet.getIntProperty("ibSpeedOffsetY");
        this.positionOffsetX = this.midlet.getIntProperty("ibCurrPositionOffsetX");
        this.positionOffsetY = this.midlet.getIntProperty("ibCurrPositionOffsetY");
        this.scannerOffsetX = this.midlet.getIntProperty("ibScannerOffsetX");
        this.scannerOffsetY = this.midlet.getIntProperty("ibScannerOffsetY");
        this.scannerSizeX = this.midlet.getIntProperty("ibScannerSizeX");
        this.timeOffsetX = this.midlet.getIntProperty("ibTimeOffsetX");
        this.timeOffsetY = this.midlet.getIntProperty("ibTimeOffsetY");
        this.isfBorderX = this.midlet.getIntProperty("isfBorderSizeX");
        this.isfBorderY = this.midlet.getIntProperty("isfBorderSizeY");
        // For example, "1,1" turns an option on and lets it be toggled, while "1,0" keeps it on
        // and fixed. Without a comma the defaults of 0 and false stay. A non-numeric part makes
        // parseInt throw.
        for (int j = 0; j < RaceGame.optionKeys.length; ++j) {
            if (j != 1) {
                final String property = "option_" + RaceGame.optionKeys[j];
                final String trimmedProperty = this.midlet.getTrimmedProperty(property);
                if (trimmedProperty != null) {
                    final int index = trimmedProperty.indexOf(',');
                    if (index != -1) {
                        final String substring = trimmedProperty.substring(0, index);
                        final String substring2 = trimmedProperty.substring(index + 1);
                        this.optionValues[j] = Integer.parseInt(substring);
                        this.optionEnabled[j] = (Integer.parseInt(substring2) != 0);
                    }
                }
            }
        }
        this.canvas.setCommandListener(this);
        // The backdrop and far road edge are loaded once here and kept across screen changes,
        // unlike the mid and near road images, which load on entering the game.
        if (this.bgImage == null) {
            this.bgImage = this.loadImage("bg_0", false);
        }
        if (this.roadFarImage == null) {
            this.roadFarImage = this.loadImage("roadedgefar_0", false);
        }
        // Because the previous screen is screenNone, this also loads the menu background, and then
        // it loads the title image.
        this.changeScreen(RaceGame.screenTitle);
    }

    /**
     * File names are "<name>_NN.png" with i padded to two digits, for example cycwon_1_02.png. When
     * localized is true a language folder such as "/de/" is inserted. If one image fails the whole
     * array is null.
     */
    private Image[] loadImages(final String name, final int count, final boolean localized) {
        String s = this.resourcePath;
        if (localized) {
            s = s + this.languageCodes[this.languageIndex] + '/';
        }
        try {
            final Image[] array = new Image[count];
            for (int i = 0; i < count; ++i) {
                String s2 = s + name + '_';
                if (i < 10) {
                    s2 += '0';
                }
                final String string = s2 + i;
                array[i] = Image.createImage(string + ".png");
            }
            return array;
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns null when the file cannot be read. drawTrackRoad allows a null roadMidImage or
     * roadNearImage; other images are drawn without a check.
     */
    private Image loadImage(final String name, final boolean localized) {
        String s = this.resourcePath;
        if (localized) {
            s = s + this.languageCodes[this.languageIndex] + '/';
        }
        try {
            return Image.createImage(s + name + ".png");
        }
        catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void paint(final Graphics graphics) {
        // Guards against a repaint starting while a paint is still running.
        if (this.painting) {
            return;
        }
        this.painting = true;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Centre of the clip rectangle; most screens are centred on it.
        final int n = clipX + clipWidth / 2;
        final int n2 = clipY + clipHeight / 2;
        // The game screen paints its own scene. The title screen skips the fill when the title
        // image is exactly as tall as the clip and so covers it.
        if (currentScreen != RaceGame.screenGame && (currentScreen != RaceGame.screenTitle || this.titleImage.getHeight() != clipHeight)) {
            if (this.backgroundColor != -1) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            }
            else {
                graphics.drawImage(this.backgroundImage, n, n2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (currentScreen == RaceGame.screenLoading) {
            final Font smallFont = this.smallFont;
            // The bar is one small-font line plus 4 px tall, with margins of a third of that.
            // Example: font height 14 gives an 18 px bar with 6 px margins; at width 176 the bar
            // is 164 px wide and is 82 px full at step 5 of 10, shown as 50%.
            final int n3 = smallFont.getHeight() + 2 * 2;
            final int n4 = n3 / 3;
            final int n5 = n3 / 3;
            final int n6 = clipX + n4;
            final int n7 = clipY + n5;
            final int n8 = clipWidth - n4 * 2;
            final int n9 = n7 + n3 - 2;
            graphics.setColor(this.colorBarFill);
            graphics.fillRect(n6, n7, n8 * this.loadStep / this.loadStepCount, n3);
            graphics.setColor(this.colorBarEdge);
            graphics.drawRect(n6, n7, n8 - 1, n3 - 1);
            final int n10 = 100 * this.loadStep / this.loadStepCount;
            graphics.setFont(smallFont);
            graphics.drawString(n10 + "%", n6 + clipWidth / 2, n9, Graphics.BOTTOM | Graphics.HCENTER);
            // Reaching 100% lets update leave the loading screen on its next call, so paint must
            // run at least once at the last step.
            if (n10 == 100) {
                this.loadComplete = true;
            }
        }
        else if (currentScreen == RaceGame.screenLanguage) {
            final int length = this.languageCodes.length;
            final int width = this.flagImages.getWidth();
            // Each flag takes one equal-height band of the strip. The gap n13 shares five sixths
            // of the canvas height among length + 1 gaps. Example: canvas 208 high with five 20 px
            // flags gives (173 - 100) / 6 = 12 px.
            final int n11 = this.flagImages.getHeight() / length;
            final int n12 = this.canvas.getWidth() / 2 - width / 2;
            final int n13 = (this.canvas.getHeight() * 5 / 6 - n11 * length) / (length + 1);
            for (int n14 = n13, i = 0; i < length; ++i, n14 += n13 + n11) {
                if (i == this.languageIndex) {
                    graphics.drawImage(this.selectorImage, n12 - 2, n14 + n11 / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
                // Clipping to one band and moving the strip up by i bands shows only flag i.
                graphics.setClip(n12, n14, width, n11);
                graphics.drawImage(this.flagImages, n12, n14 - n11 * i, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        else if (currentScreen == RaceGame.screenTitle) {
            graphics.drawImage(this.titleImage, n, 0, Graphics.HCENTER | Graphics.TOP);
        }
        else if (currentScreen == RaceGame.screenMainMenu) {
            // On the three flagged devices the menu has four entries starting at strings[8],
            // without options; update shifts the chosen index to match.
            if (RaceGame.isNokia || RaceGame.isSharpDevice || RaceGame.isMotoDevice) {
                this.drawMenuList(graphics, null, RaceGame.strings, 8, 4, this.mainMenuIndex, n, n2, clipWidth, clipHeight);
            }
            else {
                this.drawMenuList(graphics, null, RaceGame.strings, 7, 5, this.mainMenuIndex, n, n2, clipWidth, clipHeight);
            }
        }
        else if (currentScreen == RaceGame.screenControls) {
            this.drawMenuList(graphics, RaceGame.strings[12], RaceGame.strings, 13, 2, this.controlsIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenTrack) {
            this.drawMenuList(graphics, RaceGame.strings[15], RaceGame.strings, 16, 3, this.trackIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenDifficulty) {
            // The difficulty labels are the numbers "1" to "5" built at loading step 1.
            this.drawMenuList(graphics, RaceGame.strings[19], RaceGame.difficultyItems, 0, 5, this.difficultyIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenReady) {
            final Font bodyFont = this.bodyFont;
            final Font smallFont2 = this.smallFont;
            final Font tinyFont = this.tinyFont;
            final int height = bodyFont.getHeight();
            final int height2 = tinyFont.getHeight();
            final int n15 = height / 10;
            final int n16 = height2 / 10;
            // n17 shares what is left of five sixths of the clip height, after three body lines
            // and five record lines with their tenth-height gaps, as three equal spaces.
            final int n17 = (clipHeight * 5 / 6 - ((height + n15) * 3 - n15) - ((height2 + n16) * 5 - n16)) / 3;
            int n18 = clipY + n17;
            final int height3 = smallFont2.getHeight();
            final int n19 = clipWidth - bodyFont.getHeight();
            graphics.setFont(bodyFont);
            this.drawColoredText(graphics, RaceGame.strings[25], n, n18, Graphics.HCENTER | Graphics.TOP, this.colorBright);
            n18 += height + n15;
            this.drawColoredText(graphics, RaceGame.strings[13 + this.controlsIndex], n, n18, Graphics.HCENTER | Graphics.TOP, this.colorGrey);
            n18 += height + n15;
            this.drawColoredText(graphics, RaceGame.strings[16 + this.trackIndex], n, n18, Graphics.HCENTER | Graphics.TOP, this.colorGrey);
            int n20 = n18 + (height + n17);
            for (int j = 0; j < 5; ++j) {
                int recordTime = this.recordTimes[this.controlsIndex][this.trackIndex][j];
                String s = this.recordNames[this.controlsIndex][this.trackIndex][j];
                if (s.compareTo("@") == 0) {
                    s = RaceGame.strings[29];
                }
                // Time is shown as m:ss:t, with t in tenths of a second. Example: 83450 ms gives
                // 1:23:4, and the default 600000 ms gives 10:00:0.
                final int n21 = recordTime / 1000 / 60;
                final int n22 = recordTime / 1000 - n21 * 60;
                recordTime = recordTime / 100 % 10;
                String s2 = "" + n21 + ':';
                if (n22 < 10) {
                    s2 = s2 + '0';
                }
                final String s3 = s2 + "" + n22 + ':' + recordTime;
                graphics.setFont(smallFont2);
                // Names are left-aligned one small-font height from the left edge, and times are
                // right-aligned one body-font height from the right edge.
                this.drawColoredText(graphics, s, height3, n20, Graphics.LEFT | Graphics.TOP, this.colorWhite);
                graphics.setFont(tinyFont);
                this.drawColoredText(graphics, s3, n19, n20, Graphics.RIGHT | Graphics.TOP, this.colorWhite);
                n20 += height2 + n16;
            }
        }
        else if (currentScreen == RaceGame.screenPauseMenu) {
            this.drawMenuList(graphics, RaceGame.strings[6], RaceGame.pauseMenuItems, 0, RaceGame.pauseMenuItems.length, this.menuIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenQuitConfirm) {
            this.drawMenuList(graphics, RaceGame.strings[5], RaceGame.yesNoItems, 0, RaceGame.yesNoItems.length, this.menuIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenResult) {
            final Font resultFont = this.bodyFont;
            final int resultHeight = resultFont.getHeight();
            final int n23 = n2;
            graphics.setFont(resultFont);
            // strings[2] when the race was won and strings[1] otherwise.
            this.drawColoredText(graphics, RaceGame.strings[this.raceWon ? 2 : 1], n, n23, Graphics.HCENTER | Graphics.BASELINE, this.colorHighlight);
            // rankIndex is set only when a win placed a time among the five best.
            if (this.rankIndex != -1) {
                this.drawColoredText(graphics, RaceGame.strings[22], n, n23 + resultHeight * 3 / 2, Graphics.HCENTER | Graphics.BASELINE, this.colorHighlight);
            }
        }
        else if (currentScreen == RaceGame.screenRetry) {
            this.drawMenuList(graphics, RaceGame.strings[23], RaceGame.yesNoItems, 0, RaceGame.yesNoItems.length, this.menuIndex, n, n2, clipWidth, clipHeight);
        }
        else if (currentScreen == RaceGame.screenOptions) {
            final Font bodyFont2 = this.bodyFont;
            final int height4 = bodyFont2.getHeight();
            // Each option row is a label line and a value line, with a quarter-line gap between
            // rows. Example: height 16 gives rows 36 apart and a centred block 52 px tall,
            // starting at 78 in a 208 px clip.
            final int n24 = height4 / 4;
            final int n25 = height4 * 2 + n24;
            int n26 = (clipHeight - (2 * n25 - (height4 + n24))) / 2;
            graphics.setFont(bodyFont2);
            for (int k = 0; k < 2; ++k) {
                final boolean b = k == this.menuIndex;
                final String s4 = RaceGame.optionItems[k];
                int colorNormal;
                if (b) {
                    colorNormal = this.colorWhite;
                    graphics.drawImage(this.selectorImage, n - bodyFont2.stringWidth(s4) / 2 - 2, n26, Graphics.RIGHT | Graphics.TOP);
                }
                else {
                    colorNormal = this.colorGrey;
                }
                this.drawColoredText(graphics, s4, n, n26, Graphics.HCENTER | Graphics.TOP, colorNormal);
                // Row 1 has no value line. The value line reuses the yes and no strings,
                // strings[3] when nonzero and strings[4] when zero, and is dark grey when the
                // option cannot be toggled.
                if (k != 1) {
                    if (!this.optionEnabled[k]) {
                        colorNormal = this.colorDarkGrey;
                    }
                    this.drawColoredText(graphics, RaceGame.strings[(this.optionValues[k] == 0) ? 4 : 3], n, n26 + height4, Graphics.HCENTER | Graphics.TOP, colorNormal);
                }
                n26 += n25;
            }
        }
        else if (currentScreen == RaceGame.screenGame) {
            this.drawRace(graphics);
        }
        else if (currentScreen >= RaceGame.firstCreditScreen && currentScreen <= RaceGame.lastCreditScreen) {
            if (currentScreen != RaceGame.firstCreditScreen) {
                final Font smallFont3 = this.smallFont;
                // Minus one because the first credit screen has no text page.
                final String[] array = RaceGame.creditLines[currentScreen - RaceGame.firstCreditScreen - 1];
                int height5 = smallFont3.getHeight() + 1;
                // Line spacing is one pixel more than the font height, tightened by 2 px on this
                // device flag (3 px for help pages).
                if (RaceGame.isSharpDevice) {
                    height5 -= 2;
                }
                final int n27 = clipY + (clipHeight - height5 * array.length) / 2;
                graphics.setFont(smallFont3);
                for (int l = 0; l < array.length; ++l) {
                    this.drawColoredText(graphics, array[l], n, n27 + height5 * l, Graphics.HCENTER | Graphics.TOP, this.colorNormal);
                }
            }
            else {
                final Image logoImage = this.logoImage;
                // The logo is centred on the clip centre, and strings[0] sits one font height
                // above its top edge.
                final int n28 = n2 - logoImage.getHeight() / 2;
                graphics.setFont(this.regularFont);
                this.drawColoredText(graphics, RaceGame.strings[0], n, n28 - graphics.getFont().getHeight(), Graphics.HCENTER | Graphics.BASELINE, this.colorHighlight);
                graphics.drawImage(logoImage, n, n28, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if (currentScreen >= RaceGame.firstHelpScreen && currentScreen <= RaceGame.lastHelpScreen) {
            final int n29 = currentScreen - RaceGame.firstHelpScreen;
            final Font smallFont4 = this.smallFont;
            final String[] array2 = RaceGame.helpLines[n29];
            int height6 = smallFont4.getHeight() + 1;
            if (RaceGame.isSharpDevice) {
                height6 -= 3;
            }
            final int n30 = clipY + (clipHeight - height6 * array2.length) / 2;
            graphics.setFont(smallFont4);
            for (int n31 = 0; n31 < array2.length; ++n31) {
                this.drawColoredText(graphics, array2[n31], n, n30 + height6 * n31, Graphics.HCENTER | Graphics.TOP, this.colorNormal);
            }
        }
        this.painting = false;
    }

    /**
     * Draws a vertically centred menu of n2 items, array[n] onward, with an optional title s that
     * takes 1.5 lines. Item n3 is white with the selector 2 px to its left. Example: 5 items with
     * a title at height 16 fill 104 px, so drawing starts at y 52 in a 208 px area. The layout
     * counts from y 0, not from the clip top.
     */
    private void drawMenuList(final Graphics graphics, final String s, final String[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final Font bodyFont = this.bodyFont;
        final int height = bodyFont.getHeight();
        final int n8 = 0;
        final int n9 = n2 * height + (n2 - 1) * n8;
        int n10;
        if (s != null) {
            n10 = height * 3 / 2;
        }
        else {
            n10 = 0;
        }
        int n11 = (n7 - (n9 + n10)) / 2;
        graphics.setFont(bodyFont);
        if (s != null) {
            this.drawColoredText(graphics, s, n4, n11, Graphics.HCENTER | Graphics.TOP, this.colorBright);
            n11 += n10;
        }
        for (int i = 0; i < n2; ++i) {
            final String s2 = array[n + i];
            int colorNormal;
            if (i == n3) {
                colorNormal = this.colorWhite;
                graphics.drawImage(this.selectorImage, n4 - bodyFont.stringWidth(s2) / 2 - 2, n11, Graphics.RIGHT | Graphics.TOP);
            }
            else {
                colorNormal = this.colorGrey;
            }
            this.drawColoredText(graphics, s2, n4, n11, Graphics.HCENTER | Graphics.TOP, colorNormal);
            n11 += height + n8;
        }
    }

    private void drawRace(final Graphics graphics) {
        // Nothing is drawn until changeScreen has built a race.
        if (this.race == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int n = clipX + clipWidth / 2;
        final int n2 = clipY + clipHeight / 2;
        final int n3 = n + this.paintOffsetX;
        final int n3y = n2 + this.paintOffsetY;
        final LevelGauge[] riders = this.race.getRiders();
        final LevelGauge leader = this.race.getLeader();
        final Image infoBarImage = this.infoBarImage;
        final int n4 = clipX;
        // The info bar sits at the bottom of the clip. The road scene fills everything above it
        // and one pixel of overlap.
        final int n5 = clipY + clipHeight - infoBarImage.getHeight();
        final int n6 = clipY;
        this.drawTrackRoad(graphics, clipX, n6, clipWidth, n5 - n6 + 1);
        // drawTrackRoad can leave a narrower clip, so the full clip is restored first.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The symbol row is hidden once the leader's state is 2.
        if (leader.getState() != 2) {
            this.symbolRow.paint(graphics, n, 5, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawImage(infoBarImage, n4, n5, Graphics.LEFT | Graphics.TOP);
        final int value = leader.getValue(1);
        // Drawn at the speed offset as two digits: value 0 scaled by 50 over value 1. Example:
        // 6000 of 12000 shows 25.
        final int n7 = leader.getValue(0) * 50 / value;
        RaceGame.digits.drawNumber(n7, n4 + this.speedOffsetX, n5 + this.speedOffsetY, graphics, Graphics.LEFT | Graphics.TOP, true, 2);
        final Image playerIcon = this.playerIcon;
        final Image competitorIcon = this.competitorIcon;
        final int width = playerIcon.getWidth();
        final int height = playerIcon.getHeight();
        final int scannerSizeX = this.scannerSizeX;
        final int n8 = n4 + this.scannerOffsetX;
        final int n9 = n5 + this.scannerOffsetY;
        final int value2 = riders[0].getValue(3);
        // Competitors are drawn first, so the player's icon ends up on top where markers overlap.
        for (int i = 0; i < riders.length; ++i) {
            final LevelGauge rider = riders[i];
            if (rider != leader) {
                this.drawCyclistMarker(graphics, competitorIcon, rider, n8, n9, scannerSizeX);
            }
        }
        this.drawCyclistMarker(graphics, playerIcon, leader, n8, n9, scannerSizeX);
        final Image positionNumbers = this.positionNumbers;
        // The position strip has four cells. Clipping to one cell and moving the strip left by
        // value 4 cells shows the digit for that 0-based position.
        final int n10 = positionNumbers.getWidth() / 4;
        final int n11 = n4 + this.positionOffsetX;
        final int n12 = n5 + this.positionOffsetY;
        graphics.setClip(n11, n12, n10, positionNumbers.getHeight());
        graphics.drawImage(positionNumbers, n11 - leader.getValue(4) * n10, n12, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        final int value3 = leader.getValue(5);
        // Minutes, seconds and tenths are drawn with 1, 2 and 1 digits. Each field starts its
        // digit count plus one digit widths after the last, leaving one digit width between
        // fields. Example: 83450 ms draws 1, 23 and 4.
        final int n13 = value3 / 1000 / 60;
        final int n14 = value3 / 1000 - n13 * 60;
        final int n15 = value3 / 100 % 10;
        final int n16 = 1;
        final int n17 = 2;
        final int n18 = 1;
        final int n19 = n4 + this.timeOffsetX;
        final int n20 = n5 + this.timeOffsetY;
        RaceGame.digits.drawNumber(n13, n19, n20, graphics, Graphics.LEFT | Graphics.TOP, true, n16);
        final int n21 = n19 + (n16 + 1) * this.digitWidth;
        RaceGame.digits.drawNumber(n14, n21, n20, graphics, Graphics.LEFT | Graphics.TOP, true, n17);
        final int n22 = n21 + (n17 + 1) * this.digitWidth;
        RaceGame.digits.drawNumber(n15, n22, n20, graphics, Graphics.LEFT | Graphics.TOP, true, n18);
        if (this.countdown.isActive()) {
            this.countdown.draw(graphics, clipX + clipWidth / 2, clipY + clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Places a marker along the scanner: x = n + distance * width / total, with the distance
     * capped at the total so finished riders stop at the end. Example: total 300000, distance
     * 150000, width 80 gives +40 px; even the longest track, 2700000, times 80 stays within int
     * range.
     */
    private void drawCyclistMarker(final Graphics graphics, final Image image, final LevelGauge rider, final int n, final int n2, final int n3) {
        final int value = rider.getValue(3);
        int value2 = rider.getValue(2);
        if (value2 > value) {
            value2 = value;
        }
        graphics.drawImage(image, n + value2 * n3 / value, n2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawTrackRoad(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final LevelGauge leader = this.race.getLeader();
        final RiderSprite riderSprite = (RiderSprite)leader.tag;
        // Race values are divided by 100 to get the world units used for drawing.
        final int n5 = leader.getValue(3) / 100;
        final int n6 = leader.getValue(2) / 100;
        this.screenCenterX = n + n3 / 2;
        // With cameraOffset set this way, the leader's world x maps, at the far-road scale, to
        // screenCenterX plus half its sprite's draw width (up to truncation).
        this.cameraOffset = n6 - this.toWorldUnits(riderSprite.getDrawWidth() / 2, this.roadCenterFar);
        final Image roadFarImage = this.roadFarImage;
        // The horizon is two thirds of the way down. Riders spread across the middle two thirds of
        // the road band below it.
        final int n7 = n2 + n4 * 2 / 3;
        final int n8 = n2 + n4 - 1;
        final int n9 = n8 - n7;
        final int n10 = n9 * 2 / 3;
        final int n11 = n7 + (n9 - n10) / 2;
        final int n12 = n8 - (n9 - n10) / 2;
        // The backdrop is drawn at y 0 and scrolls slowest, with divisor 800.
        this.drawTiled(graphics, this.bgImage, 0, 0, this.bgWidth, n3, Graphics.TOP);
        if (this.roadMidImage != null) {
            // The mid background sits above the horizon by three quarters of the far edge's
            // height.
            this.drawTiled(graphics, this.roadMidImage, 0, n7 - roadFarImage.getHeight() * 3 / 4, this.midBgWidth, n3, Graphics.BOTTOM);
        }
        this.drawTiled(graphics, roadFarImage, 0, n7, this.roadWidthFar, n3, Graphics.BOTTOM);
        graphics.setColor(this.colorRoad);
        graphics.fillRect(n, n7, n3, n8 - n7);
        // The lane line sits a third of the way down the road and scrolls at the mean of the near
        // and far scales, 150.
        this.drawTiled(graphics, this.lineImage, 0, n7 + (n8 - n7) / 3, (this.roadWidthNear + this.roadWidthFar) / 2, n3, Graphics.TOP);
        // The finish post is placed at the track length on the far-road scale.
        graphics.drawImage(this.finishImage, this.toScreenX(n5, this.roadWidthFar), n7, Graphics.HCENTER | Graphics.BOTTOM);
        final LevelGauge[] riders = this.race.getRiders();
        // Riders are placed in array order on lanes from n11 to n11 + n10. Later riders are drawn
        // over earlier ones, and at least two riders are needed because of the division by length
        // - 1.
        for (int length = riders.length, i = 0; i < length; ++i) {
            final LevelGauge rider = riders[i];
            final int n13 = rider.getValue(2) / 100;
            ((RiderSprite)rider.tag).draw(graphics, riders[i], this.toScreenX(n13, this.roadWidthFar), n11 + i * n10 / (length - 1));
        }
        if (this.roadNearImage != null) {
            this.drawTiled(graphics, this.roadNearImage, 0, n8, this.roadWidthNear, n3, Graphics.BOTTOM);
        }
        else {
            // Without a near edge image, the far edge image is reused at the near scale, clipped
            // to the road area; drawRace restores the clip afterwards.
            graphics.setClip(n, n2, n3, n4);
            this.drawTiled(graphics, this.roadFarImage, 0, n8 - this.roadFarImage.getHeight() / 2, this.roadWidthNear, n3, Graphics.TOP);
        }
    }

    /**
     * Finds where world x 0 lands on screen and steps back to the first tile start at or left of
     * screen x 0, then draws tiles rightward until n4. Examples at width 100: -250 starts at -50,
     * 30 at -70, 250 at -50, and -50 at -150.
     */
    private void drawTiled(final Graphics graphics, final Image image, int n, final int n2, final int n3, final int n4, final int n5) {
        n = this.toScreenX(n, n3);
        final int width = image.getWidth();
        int n6;
        if (n + width < 0) {
            n6 = n + -n / width * width;
        }
        else {
            n6 = n - (n / width + 1) * width;
        }
        for (int i = n6; i < n4; i += width) {
            graphics.drawImage(image, i, n2, Graphics.LEFT | n5);
        }
    }

    @Override
    public void show() {
        this.gameThread.start();
    }

    /**
     * Clearing gameThread ends the run loop; when another thread calls this, join then waits for
     * the loop to finish.
     */
    @Override
    public void reset() {
        try {
            final Thread gameThread = this.gameThread;
            this.gameThread = null;
            // Join is skipped on the game thread itself, since a thread waiting for itself would
            // never return.
            if (gameThread != Thread.currentThread()) {
                gameThread.join();
            }
        }
        catch (Throwable t) {}
    }

    @Override
    public void hide() {
        // Only a running race is affected: it opens the pause menu on the next update.
        this.requestEnd();
    }

    private void requestEnd() {
        if (currentScreen == RaceGame.screenGame) {
            this.pauseRequested = true;
        }
    }

    private void update() {
        final long currentTimeMillis = System.currentTimeMillis();
        final long n = currentTimeMillis - this.screenEnterTime;
        long n2;
        // The first frame after start reports 0 ms elapsed.
        if (this.lastFrameTime == 0L) {
            n2 = 0L;
        }
        else {
            n2 = currentTimeMillis - this.lastFrameTime;
        }
        this.lastFrameTime = currentTimeMillis;
        // changeScreen clears input, so a fire press that leaves the title screen does not also
        // choose a language in the same update.
        if (currentScreen == RaceGame.screenTitle && (this.fireTriggered || this.idleTicks++ > 50)) {
            this.changeScreen(RaceGame.screenLanguage);
        }
        if (currentScreen == RaceGame.screenLoading) {
            // one loading step per frame
            switch (this.loadStep) {
                case 0: {
                    RaceGame.resourceLines = this.readResourceLines("resource_" + this.languageCodes[this.languageIndex]);
                    break;
                }
                case 1: {
                    RaceGame.strings = this.extractSection(RaceGame.resourceLines, "resource");
                    // The pause items are the same String objects as in strings, which the pause
                    // handling's identity test relies on.
                    RaceGame.pauseMenuItems = new String[] { RaceGame.strings[24], RaceGame.strings[9], RaceGame.strings[5] };
                    RaceGame.yesNoItems = new String[] { RaceGame.strings[3], RaceGame.strings[4] };
                    RaceGame.optionItems = new String[] { RaceGame.strings[31], RaceGame.strings[33] };
                    RaceGame.difficultyItems = new String[5];
                    for (int i = 0; i < 5; ++i) {
                        RaceGame.difficultyItems[i] = "" + (i + 1);
                    }
                    this.playerName = RaceGame.strings[26];
                    break;
                }
                case 2: {
                    final String[] section = this.extractSection(RaceGame.resourceLines, "help");
                    final String[][] helpLines = new String[section.length][];
                    // Each line of "@help" becomes one page, wrapped to 95% of the canvas width.
                    // Example: firstHelpScreen 18 with 3 pages gives lastHelpScreen 20.
                    final int n5 = this.canvas.getWidth() * 19 / 20;
                    for (int j = 0; j < section.length; ++j) {
                        helpLines[j] = TextWrapper.wrapText(this.smallFont, section[j], n5, ' ');
                    }
                    RaceGame.helpLines = helpLines;
                    RaceGame.lastHelpScreen = RaceGame.firstHelpScreen + RaceGame.helpLines.length - 1;
                    break;
                }
                case 3: {
                    // Sections "@credits_0" onward fill the text screens after the logo screen,
                    // wrapped to 90% of the width. After that the raw lines are no longer needed
                    // and are freed.
                    RaceGame.creditLines = new String[this.creditCount - 1][];
                    for (int k = 0; k < RaceGame.creditLines.length; ++k) {
                        RaceGame.creditLines[k] = this.extractSection(RaceGame.resourceLines, "credits_" + k);
                        RaceGame.creditLines[k] = TextWrapper.wrapText(this.smallFont, RaceGame.creditLines[k], this.canvas.getWidth() * 9 / 10, ' ');
                    }
                    RaceGame.resourceLines = null;
                    System.gc();
                    break;
                }
                case 4: {
                    this.sequencerFlow = this.loadImage("input_sequencer_flow", false);
                    this.hitZoneImage = this.loadImage("isf_hitzone", false);
                    this.numberSymbols = this.loadImage("sym_numbers", false);
                    this.arrowSymbols = this.loadImage("sym_arrows", false);
                    this.infoBarImage = this.loadImage("infobar", false);
                    this.digitImages = this.loadImage("digi_num", false);
                    this.playerIconSmall = this.loadImage("playericon", false);
                    this.positionNumbers = this.loadImage("position_number", false);
                    break;
                }
                case 5: {
                    this.backdropImage = this.loadImage("bg", false);
                    this.countImage = this.loadImage("count", false);
                    this.gunImage = this.loadImage("gun", false);
                    this.playerIcon = this.loadImage("playericon", false);
                    this.competitorIcon = this.loadImage("compicon", false);
                    break;
                }
                case 6: {
                    this.lineImage = this.loadImage("line", false);
                    this.frameLegsImage = this.loadImage("framelegs", false);
                    this.wheelImages = this.loadImage("wheels", false);
                    // One pedal frame and three won frames per rider set; the number of sets was
                    // fixed in initialize.
                    for (int l = 0; l < this.pedalImages.length; ++l) {
                        this.pedalImages[l] = this.loadImage("cycpedal_" + l + "_00", false);
                        this.wonImages[l] = this.loadImages("cycwon_" + l, 3, false);
                    }
                    this.finishImage = this.loadImage("finish_post", false);
                    break;
                }
                case 7: {
                    if (this.soundBank != null) {
                        this.cheerSound = this.soundBank.loadSound(this.resourcePath + "cheer", 0);
                        this.booSound = this.soundBank.loadSound(this.resourcePath + "boo", 0);
                        break;
                    }
                    break;
                }
                case 8: {
                    this.mainCommand = new Command(RaceGame.strings[32], Command.OK, 1);
                    this.altCommand = new Command(RaceGame.strings[34], Command.OK, 1);
                    this.loadRecords();
                    break;
                }
            }
            // The step count only stops at loadStepCount. Steps 9 and 10 do no work and just let
            // the bar reach 100%.
            System.gc();
            if (!this.loadComplete) {
                if (this.loadStep < this.loadStepCount) {
                    ++this.loadStep;
                }
                return;
            }
            this.changeScreen(this.loadNextScreen);
        }
        if (currentScreen == RaceGame.screenLanguage) {
            // Languages are chosen before any text is loaded, so this screen shows only flags.
            this.languageIndex = this.clampIndex(this.languageCodes.length, this.languageIndex);
            if (this.fireTriggered) {
                this.loadNextScreen = RaceGame.screenMainMenu;
                this.changeScreen(RaceGame.screenLoading);
            }
        }
        else if (currentScreen == RaceGame.screenMainMenu) {
            // Five entries normally, four on the flagged devices.
            this.mainMenuIndex = this.clampIndex((!RaceGame.isNokia && !RaceGame.isSharpDevice && !RaceGame.isMotoDevice) ? 5 : 4, this.mainMenuIndex);
            if (this.fireTriggered) {
                this.fireTriggered = false;
                // these devices have no options entry, so later entries shift by one
                if ((RaceGame.isNokia || RaceGame.isSharpDevice || RaceGame.isMotoDevice) && this.mainMenuIndex > 0) {
                    ++this.mainMenuIndex;
                }
                switch (this.mainMenuIndex) {
                    case 0: {
                        // Entering the ready screen with readyPending shows the best times first;
                        // fire there goes on to controls selection.
                        this.readyPending = true;
                        this.changeScreen(RaceGame.screenReady);
                        break;
                    }
                    case 1: {
                        this.changeScreen(RaceGame.screenOptions);
                        break;
                    }
                    case 2: {
                        this.returnScreen = currentScreen;
                        this.changeScreen(RaceGame.firstHelpScreen);
                        break;
                    }
                    case 3: {
                        this.returnScreen = currentScreen;
                        this.changeScreen(RaceGame.firstCreditScreen);
                        break;
                    }
                    case 4: {
                        // Ends the application from the exit entry.
                        this.midlet.destroyApp(true);
                        this.midlet.notifyDestroyed();
                        break;
                    }
                }
            }
        }
        else if (currentScreen == RaceGame.screenControls) {
            this.controlsIndex = this.clampIndex(2, this.controlsIndex);
            if (this.fireTriggered) {
                this.changeScreen(RaceGame.screenTrack);
            }
            else if (this.backTriggered) {
                // Back from controls returns to the record view, which still counts as being
                // before race setup.
                this.readyPending = true;
                this.changeScreen(RaceGame.screenReady);
            }
        }
        else if (currentScreen == RaceGame.screenTrack) {
            this.trackIndex = this.clampIndex(3, this.trackIndex);
            if (this.fireTriggered) {
                this.changeScreen(RaceGame.screenDifficulty);
            }
            else if (this.backTriggered) {
                this.changeScreen(RaceGame.screenControls);
            }
        }
        else if (currentScreen == RaceGame.screenDifficulty) {
            this.difficultyIndex = this.clampIndex(5, this.difficultyIndex);
            if (this.fireTriggered) {
                this.changeScreen(RaceGame.screenNameEntry);
            }
            else if (this.backTriggered) {
                this.changeScreen(RaceGame.screenTrack);
            }
        }
        else if (currentScreen == RaceGame.screenReady) {
            if (this.fireTriggered) {
                if (this.readyPending) {
                    this.readyPending = false;
                    this.changeScreen(RaceGame.screenControls);
                }
                else {
                    this.changeScreen(RaceGame.screenMainMenu);
                }
            }
            else if (this.backTriggered && this.readyPending) {
                this.changeScreen(RaceGame.screenMainMenu);
            }
        }
        else if (currentScreen == RaceGame.screenPauseMenu) {
            this.menuIndex = this.clampIndex(RaceGame.pauseMenuItems.length, this.menuIndex);
            if (this.fireTriggered) {
                final String s = RaceGame.pauseMenuItems[this.menuIndex];
                // Identity comparison holds because pauseMenuItems holds the same String objects
                // taken from strings at loading step 1.
                if (s == RaceGame.strings[24]) {
                    this.changeScreen(RaceGame.screenGame);
                }
                else if (s == RaceGame.strings[9]) {
                    this.returnScreen = RaceGame.screenPauseMenu;
                    this.changeScreen(RaceGame.firstHelpScreen);
                }
                else {
                    this.changeScreen(RaceGame.screenQuitConfirm);
                }
            }
        }
        else if (currentScreen == RaceGame.screenQuitConfirm) {
            // The quit screen starts on entry 1 (menuIndex set in changeScreen). Entry 0 goes to
            // the main menu, which also drops the race.
            this.menuIndex = this.clampIndex(RaceGame.yesNoItems.length, this.menuIndex);
            if (this.fireTriggered) {
                if (this.menuIndex == 0) {
                    this.changeScreen(RaceGame.screenMainMenu);
                }
                else {
                    this.changeScreen(RaceGame.screenPauseMenu);
                }
            }
        }
        else if (currentScreen == RaceGame.screenResult) {
            if (this.fireTriggered) {
                this.changeScreen(RaceGame.screenRetry);
            }
        }
        else if (currentScreen == RaceGame.screenRetry) {
            this.menuIndex = this.clampIndex(RaceGame.yesNoItems.length, this.menuIndex);
            if (this.fireTriggered) {
                // Entering retry set race to null, so choosing entry 0 builds a new race with the
                // same settings. Entry 1 shows the updated records.
                if (this.menuIndex == 0) {
                    this.changeScreen(RaceGame.screenGame);
                }
                else {
                    this.changeScreen(RaceGame.screenReady);
                }
            }
        }
        else if (currentScreen == RaceGame.screenNameEntry) {
            // Fire and back reach here from the form's OK and cancel commands through
            // commandAction.
            if (this.fireTriggered) {
                this.changeScreen(RaceGame.screenGame);
            }
            else if (this.backTriggered) {
                this.changeScreen(RaceGame.screenDifficulty);
            }
        }
        else if (currentScreen == RaceGame.screenOptions) {
            // The bound comes from yesNoItems, whose length of two equals the number of option
            // rows.
            this.menuIndex = this.clampIndex(RaceGame.yesNoItems.length, this.menuIndex);
            if (this.fireTriggered) {
                this.fireTriggered = false;
                if (this.menuIndex == 1) {
                    this.changeScreen(RaceGame.screenMainMenu);
                }
                else {
                    final int menuIndex = this.menuIndex;
                    // Only an enabled option toggles, between 0 and 1.
                    if (this.optionEnabled[menuIndex]) {
                        if (this.optionValues[menuIndex] == 0) {
                            this.optionValues[menuIndex] = 1;
                        }
                        else {
                            this.optionValues[menuIndex] = 0;
                        }
                    }
                }
            }
        }
        else if (currentScreen == RaceGame.screenGame) {
            this.updateRace(n2);
        }
        else if (currentScreen >= RaceGame.firstCreditScreen && currentScreen <= RaceGame.lastCreditScreen) {
            if (this.fireTriggered) {
                this.fireTriggered = false;
                if (currentScreen == RaceGame.lastCreditScreen) {
                    this.changeScreen(this.returnScreen);
                }
                else {
                    this.changeScreen(currentScreen + 1);
                }
            }
        }
        else if (currentScreen >= RaceGame.firstHelpScreen && currentScreen <= RaceGame.lastHelpScreen) {
            if (this.fireTriggered) {
                this.fireTriggered = false;
                if (currentScreen == RaceGame.lastHelpScreen) {
                    this.changeScreen(this.returnScreen);
                }
                else {
                    this.changeScreen(currentScreen + 1);
                }
            }
            else if (this.backTriggered) {
                // Back from the first help page goes to returnScreen, the menu that opened help.
                if (currentScreen != RaceGame.firstHelpScreen) {
                    this.changeScreen(currentScreen - 1);
                }
                else {
                    this.changeScreen(this.returnScreen);
                }
            }
        }
    }

    /**
     * Applies a pending cursor step once and clamps the result to 0..n-1. Example: n 5, index 4,
     * step +1 stays at 4. The step is cleared even when clamping undoes it.
     */
    private int clampIndex(final int n, int menuIndex) {
        if (this.cursorMove != 0) {
            menuIndex += this.cursorMove;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
            else if (menuIndex >= n) {
                menuIndex = n - 1;
            }
            this.cursorMove = 0;
        }
        return menuIndex;
    }

    private void updateRace(final long n) {
        // b says whether the race advances this frame; b2 says whether a pause request may open
        // the pause menu.
        boolean b = true;
        boolean b2 = true;
        switch (this.raceState) {
            case 0: {
                // The countdown ticks by the fixed frame step, and the race stays still while it
                // is active.
                this.countdown.update(this.frameDelayMs);
                if (this.countdown.isActive()) {
                    b = false;
                }
                break;
            }
            case 2: {
                // After finishing, the result screen opens on fire, or 3 seconds after the race
                // first reports finished. Pausing is refused in this state, but requests are still
                // cleared below.
                if (this.race.isFinished() == 1 && this.finishStartTime == 0L) {
                    this.finishStartTime = System.currentTimeMillis();
                }
                if (this.fireTriggered || (this.finishStartTime != 0L && System.currentTimeMillis() - this.finishStartTime > 3000L)) {
                    b = false;
                    this.changeScreen(RaceGame.screenResult);
                }
                b2 = false;
                break;
            }
        }
        if (b) {
            // The value passed to advance is 0 for no key, 1 when the row accepts the symbol,
            // and 2 when it rejects it. The pending symbol is used only once.
            int n2 = 0;
            if (this.pendingSymbol != -1) {
                if (this.symbolRow.checkHit(this.pendingSymbol)) {
                    n2 = 1;
                }
                else {
                    n2 = 2;
                }
                this.pendingSymbol = -1;
            }
            final LevelGauge leader = this.race.getLeader();
            if (leader.getState() != 2) {
                this.symbolRow.update(this.frameDelayMs);
            }
            // The race moves by one fixed frame step with the key result computed above, and the
            // rider sprites animate by the same step.
            this.race.advance(this.frameDelayMs, n2);
            final LevelGauge[] riders = this.race.getRiders();
            for (int i = 0; i < riders.length; ++i) {
                ((RiderSprite)riders[i].tag).update(this.frameDelayMs);
            }
            // The finish state begins once the leader's state is 2 and its value 0 has fallen to
            // 0.
            if (this.raceState != 2 && leader.getState() == 2 && leader.getValue(0) == 0) {
                this.setRaceState(2);
            }
        }
        // A pause request is always consumed here, so one made after the finish is dropped rather
        // than kept.
        if (this.pauseRequested) {
            this.pauseRequested = false;
            if (b2) {
                this.changeScreen(RaceGame.screenPauseMenu);
            }
        }
    }

    /**
     * Puts a time into the sorted five-slot list for the given controls and track. It finds the
     * first slot with a strictly larger time, shifts the rest down one (dropping the last), and
     * writes each changed slot to the record store. It returns the slot, or -1. Example: [50000,
     * 60000, 70000, 80000, 90000] with 65000 returns 2, and 90000 is dropped. An equal time goes
     * after the existing one.
     */
    private int insertRecord(final int n, final int n2, final int n3, final String s) {
        final int[] record = this.recordTimes[n][n2];
        final int length = record.length;
        int n4 = -1;
        final String[] array = this.recordNames[n][n2];
        for (int i = 0; i < length; ++i) {
            if (n3 < record[i]) {
                if (i < length - 1) {
                    for (int j = length - 2; j >= i; --j) {
                        record[j + 1] = record[j];
                        array[j + 1] = array[j];
                        this.saveRecord(n, n2, j + 1, record[j + 1], array[j + 1]);
                    }
                }
                record[i] = n3;
                array[i] = s;
                this.saveRecord(n, n2, i, n3, this.playerName);
                n4 = i;
                break;
            }
        }
        return n4;
    }

    @Override
    public void run() {
        try {
            // The loop runs until reset clears gameThread. Any exception ends it without a
            // message.
            while (this.gameThread != null) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.update();
                // Nothing is painted while another Displayable, such as the name form, is shown.
                // serviceRepaints waits for paint to finish, so update and paint do not overlap on
                // this thread.
                if (Display.getDisplay(this.midlet).getCurrent() == this.canvas) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
                // Sleeps for whatever is left of the frame period and only yields when the frame
                // took longer.
                final long n = this.frameDelayMs - (System.currentTimeMillis() - currentTimeMillis);
                if (n <= 0L) {
                    Thread.yield();
                    continue;
                }
                try {
                    Thread.sleep(n);
                }
                catch (InterruptedException ex) {}
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * First undoes what the old screen set up, then loads images, switches currentScreen, sets up
     * the new screen, and clears input. The old screen's cleanup must come first because it reads
     * currentScreen before it changes. The method always returns true.
     */
    private boolean changeScreen(final int newScreen) {
        final int previousScreen = RaceGame.currentScreen;
        if (previousScreen == RaceGame.screenLanguage) {
            this.flagImages = null;
        }
        else if (previousScreen == RaceGame.screenLoading) {
            this.loadNextScreen = RaceGame.screenNone;
            this.canvas.removeCommand(this.backCommand);
            this.canvas.addCommand(this.mainCommand);
        }
        else if (previousScreen == RaceGame.screenTitle) {
            this.titleImage = null;
        }
        else if (previousScreen != RaceGame.firstCreditScreen) {
            if (previousScreen == RaceGame.screenControls) {
                // symbolCount is the number of symbols in the row. Controls 0 use 4 (the four arrow
                // directions in handleKey); controls 1 use 10 (number keys 0-9). setupRace divides
                // the symbol image width by it.
                if (this.controlsIndex == 0) {
                    this.symbolCount = 4;
                }
                else if (this.controlsIndex == 1) {
                    this.symbolCount = 10;
                }
            }
            else if (previousScreen == RaceGame.screenGame) {
                if (this.altCommand != null) {
                    this.canvas.removeCommand(this.altCommand);
                    this.canvas.addCommand(this.mainCommand);
                }
            }
            else if (previousScreen == RaceGame.screenNameEntry) {
                this.playerName = this.nameField.getString();
                this.nameField = null;
                this.okCommand = null;
                this.nameForm = null;
            }
        }
        // The mid and near road images load only when a race screen is entered. The menu
        // background is loaded on the first call or when leaving the game, if it is still missing.
        if (newScreen == RaceGame.screenGame) {
            System.gc();
            if (this.hasBackground && this.roadMidImage == null) {
                this.roadMidImage = this.loadImage("midbg_0", false);
            }
            if (this.hasBackground && this.roadNearImage == null) {
                this.roadNearImage = this.loadImage("roadedgenear_0", false);
            }
        }
        else if (previousScreen == RaceGame.screenGame || previousScreen == RaceGame.screenNone) {
            System.gc();
            if (this.backgroundImage == null) {
                this.backgroundImage = this.loadImage("background", false);
            }
        }
        System.gc();
        currentScreen = newScreen;
        this.menuIndex = 0;
        if (RaceGame.currentScreen == RaceGame.screenLoading) {
            this.loadComplete = false;
            this.loadStep = 0;
        }
        else if (RaceGame.currentScreen == RaceGame.screenLanguage) {
            this.canvas.addCommand(this.backCommand);
            this.selectorImage = this.loadImage("selector", false);
            this.flagImages = this.loadImage("flags", false);
        }
        else if (RaceGame.currentScreen == RaceGame.screenTitle) {
            this.titleImage = this.loadImage("title", false);
        }
        else if (RaceGame.currentScreen == RaceGame.screenMainMenu) {
            this.mainMenuIndex = 0;
        }
        else if (RaceGame.currentScreen == RaceGame.screenGame) {
            this.canvas.removeCommand(this.mainCommand);
            // A race resumed from the pause menu keeps its state; only a null race is rebuilt.
            // Setting raceState to -1 first lets setRaceState add the pause command without
            // removing anything.
            if (this.race == null) {
                this.setupRace();
            }
            this.raceState = -1;
            this.setRaceState(0);
            // Runs one update right away so the game screen's first frame is computed before it is
            // painted. This calls update again from inside update.
            this.update();
        }
        else if ((RaceGame.currentScreen >= RaceGame.firstHelpScreen && RaceGame.currentScreen <= RaceGame.lastHelpScreen) || RaceGame.currentScreen == RaceGame.firstCreditScreen) {
            if (RaceGame.currentScreen == RaceGame.firstCreditScreen && this.logoImage == null) {
                this.logoImage = this.loadImage("cheekywireless", false);
            }
        }
        else if (RaceGame.currentScreen == RaceGame.screenNameEntry) {
            // The field allows 10 or 14 characters depending on the device flag, and the setString
            // below replaces its "AAA" default with the current name. The canvas comes back once
            // this screen is left.
            this.nameField = new TextField(RaceGame.strings[27], "AAA", RaceGame.isSharpDevice ? 10 : 14, TextField.ANY);
            this.okCommand = new Command(RaceGame.strings[30], Command.OK, 1);
            this.cancelCommand = new Command(RaceGame.strings[33], Command.BACK, 1);
            (this.nameForm = new Form(RaceGame.strings[28])).append(this.nameField);
            this.nameForm.addCommand(this.okCommand);
            this.nameForm.addCommand(this.cancelCommand);
            this.nameForm.setCommandListener(this);
            this.nameField.setString(this.playerName);
            Display.getDisplay(this.midlet).setCurrent(this.nameForm);
        }
        else if (RaceGame.currentScreen == RaceGame.screenResult) {
            this.rankIndex = -1;
            if (this.raceWon) {
                // Only a win is offered to the records, using the leader's value 5, the same race
                // time shown in the info bar.
                this.rankIndex = this.insertRecord(this.controlsIndex, this.trackIndex, this.race.getLeader().getValue(5), this.playerName);
            }
        }
        else if (RaceGame.currentScreen == RaceGame.screenQuitConfirm) {
            this.menuIndex = 1;
        }
        // Dropping the race on these screens makes the next entry to the game screen build a fresh
        // one; the pause and help screens keep it.
        if (RaceGame.currentScreen == RaceGame.screenMainMenu || RaceGame.currentScreen == RaceGame.screenRetry) {
            this.race = null;
        }
        System.gc();
        this.screenEnterTime = System.currentTimeMillis();
        // Clears one-shot input so a key pressed on the old screen does not act on the new one.
        this.resetInput();
        if (previousScreen == RaceGame.screenNameEntry) {
            Display.getDisplay(this.midlet).setCurrent(this.canvas);
        }
        System.gc();
        return true;
    }

    // returns the lines between "@name" and the next "@" marker line
    private String[] extractSection(final String[] array, final String str) {
        final String string = "@" + str;
        int n = -1;
        // A section ends only at the next "@" line. A requested section that is last in the file,
        // or missing, gives null. Example: ["@help", "a", "b", "@end"] with "help" gives ["a",
        // "b"].
        for (int i = 0; i < array.length; ++i) {
            final String str2 = array[i];
            if (str2.length() > 0 && str2.charAt(0) == '@') {
                if (str2.compareTo(string) == 0) {
                    n = i + 1;
                }
                else if (n != -1) {
                    final String[] array2 = new String[i - n];
                    for (int j = 0; j < array2.length; ++j) {
                        array2[j] = array[n + j];
                    }
                    return array2;
                }
            }
        }
        return null;
    }

    private void setupRace() {
        // The countdown is rebuilt with each race.
        this.countdown = new BoostEffect(this.backdropImage, this.countImage, 3, this.gunImage, 2, 500, 500);
        final Image sequencerFlow = this.sequencerFlow;
        final Image image = (this.controlsIndex == 0) ? this.arrowSymbols : this.numberSymbols;
        final int width = sequencerFlow.getWidth();
        final int height = sequencerFlow.getHeight();
        // n is the width of one symbol in the strip of symbolCount symbols.
        final int n = image.getWidth() / this.symbolCount;
        final int isfBorderX = this.isfBorderX;
        final int isfBorderY = this.isfBorderY;
        // The row runs from just inside the right border of the sequencer image to half a symbol
        // left of its left border. n8 is that distance, and n6 is one and a half symbols. Example:
        // width 120, border 8, symbol 16 gives start 119, end 0, distance 119 and spacing 24.
        final int n2 = width - isfBorderX - 1 + n / 2;
        final int n3 = height / 2;
        final int n4 = isfBorderX - n / 2;
        final int n5 = n3;
        int n8 = n4 - n2;
        final int n6 = n * 3 / 2;
        // n7 grows with difficultyIndex: 20, 27, 35, 42, 50 for difficulties 0-4.
        final int n7 = 20 + 30 * this.difficultyIndex / 4;
        if (n8 < 0) {
            n8 = -n8;
        }
        this.symbolRow = new ObstacleRow(sequencerFlow, image, this.hitZoneImage, width / 2, height / 2, width - isfBorderX - 1 + n / 2, n3, isfBorderX - n / 2, n5, isfBorderX, isfBorderY, width - isfBorderX * 2, height - isfBorderY * 2, this.symbolCount, n7, n6, n8 / 2, this.laneCount);
        // Advances the row by n8*1000/n7 before the race starts. Example: 115 and 20 give 5750.
        this.symbolRow.update(n8 * 1000 / n7);
        // Spacing converted with the same speed factor used for the row's head start. Example:
        // spacing 24 at 20 gives 1200.
        final int n9 = n6 * 1000 / n7;
        final Image digitImages = this.digitImages;
        RaceGame.digits = new NumberRenderer(new Image[] { this.digitImages });
        this.digitWidth = digitImages.getWidth() / 10;
        this.screenWidth = this.canvas.getWidth();
        // Example: a 176-pixel canvas gives toWorldUnits(117, 200) = 234, so 1600000000 / 46800 =
        // 34188.
        final int n10 = 1600000000 / (2 * (this.toWorldUnits(this.canvas.getWidth() * 2 / 3, this.roadCenterFar) * 100));
        // These factors fall with difficulty: n11 runs 300, 275, 250, 225, 200 and n12 runs 200,
        // 183, 165, 148, 130.
        final int n11 = 300 + -100 * this.difficultyIndex / 4;
        final int n12 = 200 + -70 * this.difficultyIndex / 4;
        // Example at difficulty 0 with n9 1200: n13 is 3600 and n14 is 2400.
        final int n13 = n9 * n11 / 100;
        final int n14 = n9 * n12 / 100;
        // The race length is 100 times the track's step unit; track 0 gives 300000.
        this.race = new Race(4, 100 * this.stepUnits[this.trackIndex], 10000, 40000, 13333, 1, 6666, 0, 3333, n10, n14, n13);
        final LevelGauge[] riders = this.race.getRiders();
        for (int i = 0; i < riders.length; ++i) {
            final Image[][] images = new Image[4][];
            int imageIndex;
            // With only two image sets, rider 0 gets set 0 and every other rider shares set 1.
            if (this.pedalImages.length < riders.length) {
                imageIndex = (i == 0) ? 0 : 1;
            }
            else {
                imageIndex = i;
            }
            final Image image2 = this.pedalImages[imageIndex];
            // Animation slots 0 to 2 all use the single pedal frame, and slot 3 uses the won
            // frames. The sprite is attached to its rider through tag.
            images[0] = new Image[] { image2 };
            images[1] = images[0];
            images[2] = images[0];
            images[3] = this.wonImages[imageIndex];
            final RiderSprite riderSprite = new RiderSprite(riders[i], images, this.frameLegsImage, 4, this.wheelImages, 4, this.largeCyclists ? 1 : 0);
            riders[i].tag = riderSprite;
        }
        this.finishStartTime = 0L;
    }

    /**
     * Swaps soft commands with the race state: state 0 shows altCommand, which commandAction turns
     * into a pause request, and state 2 shows mainCommand. Entering state 2 decides the win from
     * position 0 and plays the matching sound.
     */
    private void setRaceState(final int raceState) {
        final int raceState2 = this.raceState;
        if (raceState2 == 0) {
            this.canvas.removeCommand(this.altCommand);
        }
        else if (raceState2 == 2) {
            this.canvas.removeCommand(this.mainCommand);
        }
        this.raceState = raceState;
        switch (this.raceState) {
            case 0: {
                this.canvas.addCommand(this.altCommand);
                break;
            }
            case 2: {
                this.canvas.addCommand(this.mainCommand);
                if (this.race.getLeader().getValue(4) == 0) {
                    this.raceWon = true;
                }
                else {
                    this.raceWon = false;
                }
                if (this.raceWon) {
                    this.playSoundEffect(this.cheerSound);
                    break;
                }
                this.playSoundEffect(this.booSound);
                break;
            }
        }
        this.resetInput();
        this.menuIndex = 0;
        if (this.raceCanvas != null) {
            this.raceCanvas.resume();
        }
    }

    @Override
    public void keyPressed(final int keyCode) {
        this.handleKey(keyCode, true);
    }

    @Override
    public void keyReleased(final int keyCode) {
        this.handleKey(keyCode, false);
    }

    private void handleKey(final int n, final boolean b) {
        // The game action is used for arrows, fire and game keys; the raw key code is used for
        // number keys.
        final int gameAction = this.canvas.getGameAction(n);
        this.updateHeld(gameAction, b);
        // While racing in state 0, symbol keys are consumed here and do not reach the menu
        // handling below. Controls 1 take number keys '0'-'9' as symbols 0-9. Controls 0 take
        // RIGHT, LEFT, UP and DOWN as symbols 0-3.
        if (b && currentScreen == RaceGame.screenGame && this.raceState == 0) {
            if (this.controlsIndex == 1) {
                // number keys 0-9
                if (n >= Canvas.KEY_NUM0) {
                    if (n <= Canvas.KEY_NUM9) {
                        // Any other key with controls 1 falls through to the menu handling below.
                        this.pendingSymbol = n - Canvas.KEY_NUM0;
                        return;
                    }
                }
            }
            else if (this.controlsIndex == 0) {
                if (gameAction == Canvas.RIGHT) {
                    this.pendingSymbol = 0;
                }
                else {
                    if (gameAction == Canvas.LEFT) {
                        this.pendingSymbol = 1;
                    }
                    else {
                        if (gameAction == Canvas.UP) {
                            this.pendingSymbol = 2;
                        }
                        else {
                            if (gameAction == Canvas.DOWN) {
                                this.pendingSymbol = 3;
                            }
                        }
                    }
                }
                // An arrow pressed during the race is used only as a symbol and does not move
                // steering or the cursor.
                if (this.pendingSymbol != -1) {
                    return;
                }
            }
        }
        // Fire and back are set on press only and stay set until consumed or cleared by resetInput.
        if (gameAction == Canvas.LEFT) {
            // Releases only update the held flags; steering and cursor steps are set on press
            // only.
            this.leftHeld = b;
            if (b) {
                this.steerX = -1;
            }
        }
        else if (gameAction == Canvas.RIGHT) {
            this.rightHeld = b;
            if (b) {
                this.steerX = 1;
            }
        }
        else if (gameAction == Canvas.UP) {
            this.upHeld = b;
            if (b) {
                this.cursorMove = -1;
            }
        }
        else if (gameAction == Canvas.DOWN) {
            this.downHeld = b;
            if (b) {
                this.cursorMove = 1;
            }
        }
        else if (gameAction == Canvas.FIRE) {
            if (b) {
                this.fireTriggered = true;
            }
        }
        else if (gameAction == Canvas.GAME_A) {
            if (b) {
                this.fireTriggered = true;
            }
        }
        else if (gameAction == Canvas.GAME_B && b) {
            this.backTriggered = true;
        }
    }

    private void updateHeld(final int n, final boolean b) {
        if (this.inputState == null) {
            return;
        }
        if (this.raceState != 0) {
            return;
        }
    }

    private void resetInput() {
        // Held-key flags are kept, since those keys may still be physically down.
        this.steerX = 0;
        this.cursorMove = 0;
        this.pendingSymbol = -1;
        this.fireTriggered = false;
        this.pauseRequested = false;
        this.backTriggered = false;
    }

    private void playSoundEffect(final int sound) {
        // Plays only when the sound option (slot 0) is nonzero and a sound id is given.
        if (this.soundBank != null && sound != -1 && this.optionValues[0] != 0) {
            this.soundBank.playSound(sound, 1);
        }
    }

    private void drawColoredText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Maps a world x to a screen x around screenCenterX, scaled to a 176-pixel reference width.
     * Example: divisor 200, offset 80, width 176 gives +40 px; width 128 gives 40*128/176 = +29
     * px. Truncation happens after each division.
     */
    private int toScreenX(final int worldX, final int divisor) {
        return this.screenCenterX + (worldX - this.cameraOffset) * this.trackUnit / divisor * this.screenWidth / 176;
    }

    /**
     * The inverse of the scaling in toScreenX. Example: 117 px at divisor 200 gives 234 on a
     * 176-pixel screen and 321 on a 128-pixel one.
     */
    private int toWorldUnits(final int pixels, final int divisor) {
        return pixels * divisor / this.trackUnit * 176 / this.screenWidth;
    }

    // record layout: int time followed by a zero-terminated name
    private void loadRecords() {
        try {
            // The store is named by the "MIDlet-Name" property and is created if it is missing.
            this.recordStore = RecordStore.openRecordStore(this.midlet.getAppProperty("MIDlet-Name"), true);
        }
        catch (Exception ex) {}
        finally {
            try {
                for (int l = 0; l < 2; ++l) {
                    for (int n = 0; n < 3; ++n) {
                        for (int n2 = 0; n2 < 5; ++n2) {
                            final int recordIndex = this.recordIndex(l, n, n2);
                            byte[] record;
                            try {
                                if (this.recordStore != null) {
                                    record = this.recordStore.getRecord(recordIndex);
                                }
                                else {
                                    record = null;
                                }
                            }
                            catch (RecordStoreException ex3) {
                                // On a fresh store, record ids are given out from 1 upward, so
                                // adding an empty record for each missing id in loop order creates
                                // ids 1 to 30 for saveRecord to overwrite later.
                                this.recordStore.addRecord(null, 0, 0);
                                record = null;
                            }
                            if (record != null) {
                                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                                this.recordTimes[l][n][n2] = dataInputStream.readInt();
                                String s = "";
                                char c;
                                // Each byte is read as one character, matching the one-byte writes
                                // in saveRecord.
                                while ((c = (char)dataInputStream.readUnsignedByte()) != '\0') {
                                    s += c;
                                }
                                this.recordNames[l][n][n2] = s;
                                dataInputStream.close();
                            }
                            else {
                                // An empty slot gets 600000 ms, shown as 10:00:0, so any real
                                // finish sorts ahead of it.
                                this.recordTimes[l][n][n2] = 600000;
                                this.recordNames[l][n][n2] = "@";
                            }
                        }
                    }
                }
            }
            catch (Exception ex4) {}
        }
    }

    /**
     * Maps controls, track, slot to a record id 1 to 30. Example: (1, 2, 4) gives 15 + 10 + 4
     * + 1 = 30.
     */
    private int recordIndex(final int controls, final int track, final int slot) {
        return controls * 3 * 5 + track * 5 + slot + 1;
    }

    /**
     * Writes a 4-byte time, one byte per name character, then a 0 terminator. Example: "AB" with
     * 65000 makes 7 bytes. Characters above 255 keep only their low byte.
     */
    private void saveRecord(final int controls, final int track, final int slot, final int time, final String name) {
        try {
            final int recordIndex = this.recordIndex(controls, track, slot);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            dataOutputStream.writeInt(time);
            for (int i = 0; i < name.length(); ++i) {
                dataOutputStream.writeByte(name.charAt(i));
            }
            dataOutputStream.writeByte(0);
            this.recordStore.setRecord(recordIndex, out.toByteArray(), 0, out.toByteArray().length);
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    private String[] readResourceLines(final String str) {
        try {
            final String string = this.resourcePath + str + ".txt";
            DataInputStream dataInputStream = null;
            // Reads the whole resource into memory before splitting it into lines; an IOException
            // makes the method return null.
            InputStream resourceAsStream = this.getClass().getResourceAsStream(string);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read = resourceAsStream.read();
            while (read >= 0) {
                byteArrayOutputStream.write(read);
                read = resourceAsStream.read();
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            resourceAsStream.close();
            resourceAsStream = null;
            dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));
            final Vector vector = new Vector();
            String line;
            for (line = this.readLine(dataInputStream); line != null; line = this.readLine(dataInputStream)) {
                if (line != null) {
                    vector.addElement(line);
                }
            }
            final String[] array = new String[vector.size()];
            int n2 = 0;
            int n3 = 0;
            while (n2 < array.length) {
                array[n2] = (String)vector.elementAt(n3);
                ++n2;
                ++n3;
            }
            dataInputStream.close();
            return array;
        }
        catch (IOException ex) {
            return null;
        }
    }

    private String readLine(final DataInputStream dataInputStream) {
        try {
            String s = "";
            char c;
            // A line ends at CR, LF or NUL. After a CR one more byte is skipped as its LF. Lines
            // are trimmed, so "@" markers are found even with surrounding spaces. At the end of
            // the stream null is returned, and text after the last line end is not returned.
            while ((c = (char)dataInputStream.readUnsignedByte()) != '\r' && c != '\n' && c != '\0') {
                s += c;
            }
            if (c == '\r') {
                dataInputStream.readUnsignedByte();
            }
            return s.trim();
        }
        catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        // These run on the UI thread and only set flags that the game thread reads in its next
        // update.
        if (command == this.mainCommand || command == this.backCommand) {
            this.fireTriggered = true;
            return;
        }
        if (displayable == this.nameForm) {
            if (command == this.okCommand) {
                this.fireTriggered = true;
            }
            if (command == this.cancelCommand) {
                this.backTriggered = true;
            }
        }
        else if (RaceGame.currentScreen == RaceGame.screenGame && this.raceState == 0 && command == this.altCommand) {
            this.pauseRequested = true;
        }
    }

    static {
        // currentScreen starts at screenNone, which changeScreen treats as a first entry.
        RaceGame.isNokia = false;
        RaceGame.isSharpDevice = false;
        RaceGame.isMotoDevice = false;
        RaceGame.unsetScreen = -1;
        RaceGame.unsetValue = -1;
        RaceGame.screenNone = -1;
        RaceGame.screenLoading = 0;
        RaceGame.screenLanguage = 1;
        RaceGame.screenTitle = 2;
        RaceGame.screenMainMenu = 3;
        RaceGame.screenControls = 4;
        RaceGame.screenTrack = 5;
        RaceGame.screenDifficulty = 6;
        RaceGame.screenReady = 7;
        RaceGame.screenPauseMenu = 8;
        RaceGame.screenQuitConfirm = 9;
        RaceGame.screenResult = 10;
        RaceGame.screenRetry = 11;
        RaceGame.screenNameEntry = 12;
        RaceGame.screenOptions = 13;
        RaceGame.screenGame = 14;
        RaceGame.currentScreen = RaceGame.screenNone;
    }
}
