package com.ixtatec.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Game canvas whose run() thread loads resources and then loops over input, state updates,
 * painting and timing. States: 8 loading, 7 splash, 1 menu, 0 play, 2 and 3 level loading, 4
 * waiting for game key 1, 5 leaving play, 6 exit. Nearly all state is static and shared.
 */
public final class IsoGameCanvas
    extends SpriteCanvas
    implements CommandListener, Runnable
{
    /**
     * Pairs of device key code and game key index.
     */
    public static final byte[]    DEFAULT_KEY_MAP      = {
        21, 1, 22, 2, 2, 3, 5, 4, 1, 5, 6, 6, 52, 3, 54, 4, 50, 5, 56, 6, 53, 7,
        20, 7                                         };
    String[]                      splashImages;
    int[]                         splashColors;
    /**
     * Number of frames run by the main loop.
     */
    protected static int          frameCount           = 0;
    /**
     * Moment of start of the game, in milliseconds.
     */
    protected static long         startTime            = System.currentTimeMillis();
    /**
     * Frame delta. This value is used to make calculations taking care of the time the device needs to render the
     * previous frame of the game.
     */
    protected static long         frameDelta           = 10000000L;
    /**
     * Time of the last frame created. Keep reading this value to calculate the delay of the current frame.
     */
    protected static long         lastFrameTime        = 0L;
    /**
     * Time spent running the game's frames. If the game is paused or stopped, this time is paused and will be resumed
     * only when the game is resumed.
     */
    protected static long         gameTime             = 0L;
    /**
     * Defines if the game time keeps running or not.
     */
    protected static boolean      running              = true;
    /**
     * The thread that manages the main flow of the games execution.
     */
    protected static Thread       gameThread;
    protected static FF42D        midlet               = null;
    /**
     * Loading progress, between 0 and 100, shown by the progress screen.
     */
    protected static int          loadProgress         = 0;
    /**
     * Version number of this game.
     */
    protected static String       version              = "0.0.0";
    protected static String       catalogUrl;
    protected static boolean      demoMode;
    /**
     * String that contains the all characters of this font in an Unicode format. It is used to find the character
     * index in other arrays.
     */
    private static String         Unicode              = null;
    /**
     * Stores the characters of the texts used within the game.
     */
    private static byte[]         msgData              = null;
    private static boolean        showFps              = false;
    /**
     * The <tt>SpriteSet</tt> instance used to draw each font character sprite.
     */
    private static SpriteSet      font                 = null;
    private static byte[]         keyMap;
    /**
     * Array of short holding the index of text in the <tt>msgData</tt> array.
     */
    private static short[]        msgOffs              = null;
    private static int            msgCount;
    /**
     * Array of short holding the lengths of each text in the <tt>msgData</tt> array.
     */
    private static short[]        msgLens              = null;
    private static Player[]       players;
    private static int[]          textRanges;
    /**
     * Pixel separation between each character.
     */
    private static int            separation           = 0;
    private static Player         currentPlayer;
    private static int            playerCount;
    private static int            currentPriority;
    private static RecordStore    recordStore          = null;
    private static int            popupTimer           = 0;
    private static int            messageTimer         = 0;
    private static boolean        dialogOpen           = false;
    private static String[]       lines;
    private static int            boxX;
    private static int            boxY;
    private static int            boxWidth;
    private static int            boxHeight;
    private static int            textX;
    private static int            textY;
    private static int            textWidth;
    private static int            iconId;
    private static int            iconX;
    private static int            iconY;
    private static int            hintOffset           = 0;
    private static int            hintX;
    private static int            hintY;
    private static int            hintWidth;
    public static int             centerY;
    /**
     * Indicates if the game allows cheat codes or not. Cheats are on unless the <i>CheatsOn</i> property is "N".
     */
    public static boolean         cheatsOn             = true;
    public static int[]           slotCounts;
    public static int             screenWidth;
    public static int             screenHeight;
    public static int             centerX;
    public static boolean         pendingRestart       = false;
    public static boolean         pauseRequested       = false;
    public static boolean         menuActive           = false;
    public static boolean         exitRequested        = false;
    public static Image           backgroundImage;
    public static int             hintStartTick        = 0;
    public static String          hintText;
    public static boolean         storageFull;
    public static int             gameStage;
    public static int             trackPriorityRange   = 64;
    public static int[]           slotIds;
    public static int[]           slotKeys;
    public static SpriteSet[]     slotSprites;
    public static int[]           slotLevels;
    public static int[]           slotStates;
    public static int[]           slotTimers;
    public static int[]           slotCounters;
    public static int[][]         slotData;
    public static int[][]         slotExtra;
    public static int[][]         slotBuffers;
    public static SpriteSet       particles;
    public static int             level2               = 1000;
    public static int             right                = 1000;
    /**
     * Digit 8 key code.
     */
    public static int             keyCode8             = 56;
    /**
     * Digit 9 key code.
     */
    public static int             keyCode9             = 57;
    public static int             primaryKey;
    public static int             secondaryKey;
    public static int             tertiaryKey;
    public static int[]           fontOrderMain        = new int[] { 1, 3, 4, 0, 5, 6 };
    public static int[]           fontOrderAlt         = new int[] { 1, 2, 3, 7, 6 };
    public static BattleScene     gameLogic;
    public static SpriteSet       menuFont;
    public static IsoGameCanvas   instance;
    /**
     * Text height in pixels. Useful to adapt to text size when drawing game's menu items.
     */
    public static int             height               = 0;
    /**
     * The <tt>MenuScreen</tt> instance used by the game, which provides the menus of the game.
     */
    public static MenuScreen      currentScene;
    public static boolean         repeatEvents;
    /**
     * Current game state, which determines the code that the game's execution flow must follow.
     */
    public static int             state                = 7;
    public static int             resumeScreen;
    /**
     * Last digit key code pressed, or the game key index of the last other key pressed.
     */
    public static int             lastKey              = -999;
    public static int             previousKey          = -999;
    /**
     * Digit 0 key code.
     */
    public static int             keyCode0             = 48;
    /**
     * Digit 1 key code.
     */
    public static int             keyCode1             = 49;
    /**
     * Digit 2 key code.
     */
    public static int             keyCode2             = 50;
    /**
     * Digit 3 key code.
     */
    public static int             keyCode3             = 51;
    /**
     * Digit 4 key code.
     */
    public static int             keyCode4             = 52;
    /**
     * Digit 5 key code.
     */
    public static int             keyCode5             = 53;
    /**
     * Digit 6 key code.
     */
    public static int             keyCode6             = 54;
    /**
     * Digit 7 key code.
     */
    public static int             keyCode7             = 55;
    static Image                  splashImage          = null;
    static Image                  logoImage            = null;
    /**
     * -1 means no splash image has been shown yet.
     */
    static int                    splashIndex          = -1;
    static int                    score;
    static int                    hudY;
    static int                    overlayRequest;
    static boolean                overlayHandled;
    static boolean                optionEnabled        = true;
    static int                    savedSecondaryIndex;
    /**
     * Set when a stage of unit type 0 or 1 is won; from then on every menu screen passes the
     * trial check of mapOverlayCode.
     */
    static boolean                dirtyFlag;
    /** The shop shows its introduction (screen 34) the first time it opens. */
    static boolean                tutorialSeen         = true;
    static boolean                languageChoice       = false;
    static boolean                askLanguage          = false;
    static int                    lastTextWidth;
    static int                    lastTextX;
    static boolean                soundEnabled         = false;
    static long[]                 keyPressTime;
    static boolean[]              keyDown;
    static boolean[]              keyRepeat;
    static boolean[]              keyUp;
    /**
     * Current language of the interface being used.
     */
    static String                 language             = "EN";
    protected int                 fps;
    protected long                lastSampleTime;
    protected int                 lastSampleFrame;
    protected long                timeAccumulator;
    private int                   saveFailures;
    int                           splashStartTime;
    /**
     * The last five key codes pressed, used to enter cheat codes.
     */
    int[]                         keyBuffer;
    /**
     * Next slot of keyBuffer to write, 0 to 4.
     */
    int                           keyBufferIndex;

    IsoGameCanvas(final boolean bln) {
        this(false, false, false);
    }

    static void setHudValues(final int cursorX, final int cursorY) {
        IsoGameCanvas.level2 = cursorX;
        IsoGameCanvas.right = cursorY;
    }

    public static boolean isDialogOpen() {
        return IsoGameCanvas.dialogOpen;
    }

    protected static final int getFrameCount() {
        return IsoGameCanvas.frameCount;
    }

    public static int getScore() {
        return IsoGameCanvas.score;
    }

    protected static final int getElapsedMillis() {
        return (int)(System.currentTimeMillis() - IsoGameCanvas.startTime);
    }

    protected static final int getFrameDelta() {
        return (int)IsoGameCanvas.frameDelta;
    }

    IsoGameCanvas(final boolean bln, final boolean n0, final boolean n1) {
        super();
    }

    public void commandAction(final Command command, final Displayable d) {}

    protected static final int getGameTime() {
        return (int)IsoGameCanvas.gameTime;
    }

    /**
     * 1000 hides a label. level2 is drawn right-aligned 2 px from the right edge, and right is
     * drawn 2 px from the left.
     */
    static void drawHud(final Graphics g) {
        if (IsoGameCanvas.level2 != 1000) {
            final String str = getString(IsoGameCanvas.level2);
            drawString(g, str, IsoGameCanvas.screenWidth - measureText(str) - 2, IsoGameCanvas.hudY);
        }
        if (IsoGameCanvas.right != 1000) {
            drawString(g, getString(IsoGameCanvas.right), 2, IsoGameCanvas.hudY);
        }
    }

    /**
     * n is in milliseconds; b puts minutes first, and b2 appends hundredths after a colon.
     * Example: 83456 with both flags gives "01:23:45". Minutes never roll into hours, and n * 100
     * overflows above 21474836 ms.
     */
    static String formatTime(final int n, final boolean b, final boolean b2) {
        String s = "";
        final int n2 = n * 100 / 1000 % 100;
        final int n3 = n / 1000;
        final int n4 = n3 / 60;
        final int n5 = n3 % 60;
        if (b) {
            if (n4 < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(n4).append(":").toString();
        }
        if (n5 < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        s = new StringBuffer().append(s).append(n5).toString();
        if (b2) {
            s = new StringBuffer().append(s).append(":").toString();
            if (n2 < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(n2).toString();
        }
        return s;
    }

    /**
     * Each position triggers one swap of two indices from FF42D.randomInt, so the result is always
     * a reordering of 0 to n - 1.
     */
    static int[] shuffledIndices(final int n, final boolean b) {
        final int[] array = new int[n];
        for (int i = 0; i < array.length; ++i) {
            array[i] = i;
        }
        if (b) {
            for (int j = 0; j < array.length; ++j) {
                final int randomInt = FF42D.randomInt(array.length);
                final int randomInt2 = FF42D.randomInt(array.length);
                final int n2 = array[randomInt];
                array[randomInt] = array[randomInt2];
                array[randomInt2] = n2;
            }
        }
        return array;
    }

    /**
     * Returns game key 0 for codes not listed.
     */
    private static final byte mapKey(final int n) {
        for (int i = 0; i < IsoGameCanvas.keyMap.length; i += 2) {
            if (n == IsoGameCanvas.keyMap[i]) {
                return IsoGameCanvas.keyMap[i + 1];
            }
        }
        return 0;
    }

    public static boolean isMessageVisible() {
        return IsoGameCanvas.messageTimer != 0;
    }

    public static boolean isPopupVisible() {
        return IsoGameCanvas.popupTimer != 0;
    }

    public final void startGameThread() {
        if (IsoGameCanvas.gameThread == null) {
            (IsoGameCanvas.gameThread = new Thread(this)).start();
        }
    }

    /**
     * Only play and level loading (states 0 and 3) request a pause, but game time stops in every
     * state.
     */
    public void hideNotify() {
        if (IsoGameCanvas.state == 0 || IsoGameCanvas.state == 3) {
            IsoGameCanvas.pauseRequested = true;
        }
        IsoGameCanvas.running = false;
    }

    /**
     * The slot arrays are parallel and indexed together, and an id of -1 marks a free slot.
     * Returns -1 when all four are taken.
     */
    public static int allocSlot(final int n, final int n2) {
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == -1) {
                IsoGameCanvas.slotIds[i] = n;
                IsoGameCanvas.slotKeys[i] = n2;
                return i;
            }
        }
        return -1;
    }

    public static int findSlot(final int n, final int n2) {
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == n && IsoGameCanvas.slotKeys[i] == n2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Id 6 shares the slot of id 1. Without a match it falls back to the first slot with id 0,
     * then to slot 0, so the result is always a valid index.
     */
    public static int findSlotFor(final int n) {
        final int n2 = (n == 6) ? 1 : n;
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == n2) {
                return i;
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (IsoGameCanvas.slotIds[j] == 0) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Records the request. In trial mode, with music not off and the score above trialLimit, one
     * of two replacement codes picked by trialOption is returned instead.
     */
    static int mapOverlayCode(final int keyCode) {
        IsoGameCanvas.overlayRequest = keyCode;
        IsoGameCanvas.overlayHandled = false;
        if (GameConfig.trialMode != 0 && !MenuScreen.musicOff && IsoGameCanvas.score > GameConfig.trialLimit) {
            if (!GameConfig.trialOption) {
                return 561;
            }
            return 56;
        }
        return keyCode;
    }

    /**
     * Counts a press or a repeat and clears both, so each event reaches one caller only.
     */
    static boolean consumeAnyKey(final int n) {
        final boolean b = IsoGameCanvas.keyDown[n] || IsoGameCanvas.keyRepeat[n];
        IsoGameCanvas.keyDown[n] = false;
        IsoGameCanvas.keyRepeat[n] = false;
        return b;
    }

    /**
     * Counts only a fresh press; both flags are cleared either way.
     */
    static boolean consumePressed(final int n) {
        final boolean b = IsoGameCanvas.keyDown[n];
        IsoGameCanvas.keyDown[n] = false;
        IsoGameCanvas.keyRepeat[n] = false;
        return b;
    }

    public static void clearKeyFlags() {
        for (int i = 0; i < IsoGameCanvas.keyDown.length; ++i) {
            IsoGameCanvas.keyDown[i] = false;
            IsoGameCanvas.keyRepeat[i] = false;
        }
    }

    static void initSlots() {
        IsoGameCanvas.slotIds = new int[4];
        IsoGameCanvas.slotKeys = new int[4];
        IsoGameCanvas.slotSprites = new SpriteSet[4];
        IsoGameCanvas.slotCounts = new int[4];
        IsoGameCanvas.slotLevels = new int[4];
        IsoGameCanvas.slotStates = new int[4];
        IsoGameCanvas.slotTimers = new int[4];
        IsoGameCanvas.slotCounters = new int[4];
        IsoGameCanvas.slotData = new int[4][];
        IsoGameCanvas.slotExtra = new int[4][];
        IsoGameCanvas.slotBuffers = new int[4][];
        for (int i = 0; i < 4; ++i) {
            IsoGameCanvas.slotIds[i] = -1;
            IsoGameCanvas.slotKeys[i] = -1;
            IsoGameCanvas.slotSprites[i] = null;
            IsoGameCanvas.slotCounts[i] = 0;
            IsoGameCanvas.slotLevels[i] = 0;
            IsoGameCanvas.slotStates[i] = 0;
            IsoGameCanvas.slotTimers[i] = 0;
            IsoGameCanvas.slotCounters[i] = 0;
            IsoGameCanvas.slotData[i] = null;
            IsoGameCanvas.slotExtra[i] = null;
            IsoGameCanvas.slotBuffers[i] = null;
        }
    }

    /**
     * Entering state 0 also calls restoreCursor, so gameLogic must exist then.
     */
    static void resetScene(final int state) {
        IsoGameCanvas.pauseRequested = false;
        IsoGameCanvas.running = true;
        changeState(state);
        if (IsoGameCanvas.currentScene != null) {
            IsoGameCanvas.currentScene.releaseResources();
        }
        if (state == 0) {
            IsoGameCanvas.gameLogic.restoreHud();
        }
        IsoGameCanvas.currentScene = null;
        System.gc();
        IsoGameCanvas.menuActive = false;
    }

    /**
     * Game time stops while the menu shows. The scene is built before changeState(1), so paint
     * never sees state 1 without one.
     */
    static void startScene(final int changeScreen) {
        IsoGameCanvas.running = false;
        IsoGameCanvas.menuActive = true;
        IsoGameCanvas.pauseRequested = false;
        IsoGameCanvas.currentScene = new MenuScreen(false, false, false);
        changeState(1);
        IsoGameCanvas.currentScene.changeScreen(changeScreen);
    }

    IsoGameCanvas() {
        this(false, false, false);
    }

    public IsoGameCanvas(final Display display, final FF42D midlet) {
        this(display, midlet, false);
    }

    public static void copySlot(final int n) {
        final int n2 = IsoGameCanvas.slotIds[n];
        final int n3 = IsoGameCanvas.slotKeys[n];
        // Slot n is marked free during the lookup, so findSlotFor finds another slot with the same
        // id rather than n itself. The ids are restored before copying.
        IsoGameCanvas.slotIds[n] = -1;
        IsoGameCanvas.slotKeys[n] = -1;
        final int slotFor = findSlotFor(n2);
        IsoGameCanvas.slotIds[n] = n2;
        IsoGameCanvas.slotKeys[n] = n3;
        // Sprites and arrays are copied by reference, so both slots share the same objects
        // afterwards.
        IsoGameCanvas.slotSprites[n] = IsoGameCanvas.slotSprites[slotFor];
        IsoGameCanvas.slotCounts[n] = IsoGameCanvas.slotCounts[slotFor];
        IsoGameCanvas.slotLevels[n] = IsoGameCanvas.slotLevels[slotFor];
        IsoGameCanvas.slotStates[n] = IsoGameCanvas.slotStates[slotFor];
        IsoGameCanvas.slotTimers[n] = IsoGameCanvas.slotTimers[slotFor];
        IsoGameCanvas.slotCounters[n] = IsoGameCanvas.slotCounters[slotFor];
        IsoGameCanvas.slotData[n] = IsoGameCanvas.slotData[slotFor];
        IsoGameCanvas.slotExtra[n] = IsoGameCanvas.slotExtra[slotFor];
        IsoGameCanvas.slotBuffers[n] = IsoGameCanvas.slotBuffers[slotFor];
    }

    public static void updateTimers() {
        // A message never expires while a dialog is open; expiry frees its lines and icon.
        if (IsoGameCanvas.messageTimer != 0 && !IsoGameCanvas.dialogOpen && IsoGameCanvas.messageTimer < (int)IsoGameCanvas.gameTime) {
            IsoGameCanvas.messageTimer = 0;
            IsoGameCanvas.lines = null;
            IsoGameCanvas.iconId = -1;
        }
        if (IsoGameCanvas.popupTimer != 0 && IsoGameCanvas.popupTimer < (int)IsoGameCanvas.gameTime) {
            IsoGameCanvas.popupTimer = 0;
        }
    }

    /** Stops a running fade (setPopupTimer). */
    static void resetTimers() {
        IsoGameCanvas.popupTimer = 0;
    }

    /** Leaving play: no key, message or fade is carried into the menu. */
    final void reset() {
        clearKeyFlags();
        clearMessage();
        resetTimers();
    }

    static void refresh() {
        IsoGameCanvas.instance.repaint();
    }

    public static void clearMessage() {
        IsoGameCanvas.messageTimer = 0;
        IsoGameCanvas.lines = null;
        IsoGameCanvas.iconId = -1;
        IsoGameCanvas.dialogOpen = false;
    }

    public static void clearHint() {
        IsoGameCanvas.hintOffset = 0;
        IsoGameCanvas.hintStartTick = 0;
        IsoGameCanvas.hintText = null;
    }

    /**
     * Errors from stop or deallocate are ignored, and the reference is always dropped.
     */
    public static final void stopMusic() {
        if (null != IsoGameCanvas.currentPlayer) {
            try {
                IsoGameCanvas.currentPlayer.stop();
                IsoGameCanvas.currentPlayer.deallocate();
            }
            catch (Throwable t) {}
            IsoGameCanvas.currentPlayer = null;
        }
    }

    static void clearSlots() {
        IsoGameCanvas.slotIds = null;
        IsoGameCanvas.slotKeys = null;
        IsoGameCanvas.slotSprites = null;
        IsoGameCanvas.slotCounts = null;
        IsoGameCanvas.slotLevels = null;
        IsoGameCanvas.slotTimers = null;
        IsoGameCanvas.slotCounters = null;
        IsoGameCanvas.slotData = null;
        IsoGameCanvas.slotExtra = null;
        IsoGameCanvas.slotBuffers = null;
    }

    public static void updateHint() {
        // Scrolls one character per 200 ms of game time; 1000 ms after start the offset is 5.
        // hintText must be set before calling.
        IsoGameCanvas.hintOffset = ((int)IsoGameCanvas.gameTime - IsoGameCanvas.hintStartTick) / 200;
        if (IsoGameCanvas.hintOffset >= IsoGameCanvas.hintText.length()) {
            IsoGameCanvas.hintOffset = 0;
            IsoGameCanvas.hintStartTick = (int)IsoGameCanvas.gameTime;
        }
    }

    public static void showHint(final String s, final int x, final int y, final int width) {
        // Six leading spaces make the text scroll in from a blank gap and keep its end apart from
        // the repeated start.
        IsoGameCanvas.hintText = new StringBuffer().append("      ").append(s).toString();
        if (IsoGameCanvas.hintText != null) {
            IsoGameCanvas.hintX = x;
            IsoGameCanvas.hintY = y;
            IsoGameCanvas.hintWidth = width;
            IsoGameCanvas.hintOffset = 0;
            IsoGameCanvas.hintStartTick = (int)IsoGameCanvas.gameTime;
        }
    }

    /**
     * The leading slash makes the name absolute from the JAR root, so the class used for the
     * lookup does not matter.
     */
    public static boolean resourceExists(final String str) {
        try {
            final InputStream resourceAsStream = str.getClass().getResourceAsStream(new StringBuffer().append("/").append(str).toString());
            if (resourceAsStream != null) {
                resourceAsStream.close();
                return true;
            }
            return false;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public static DataInputStream openResource(final String str) {
        try {
            final InputStream resourceAsStream = str.getClass().getResourceAsStream(new StringBuffer().append("/").append(str).toString());
            if (resourceAsStream != null) {
                return new DataInputStream(resourceAsStream);
            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Collects garbage first to leave the most heap for decoding; returns null on any failure,
     * including a missing file.
     */
    protected static Image loadImage(final String str) {
        System.gc();
        try {
            return Image.createImage(new StringBuffer().append("/").append(str).toString());
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only state 0 shows HUD labels, taken from BattleScene's defaults; other states hide both
     * with 1000.
     */
    public static void changeState(final int state) {
        int n = 1000;
        int n2 = 1000;
        if (state == 0) {
            n = BattleScene.getDefaultCursorX();
            n2 = BattleScene.getDefaultCursorY();
        }
        IsoGameCanvas.state = state;
        setHudValues(n, n2);
    }

    protected void keyReleased(int n) {
        if (n < 0) {
            n = -n;
        }
        final byte mapKey = mapKey(n);
        IsoGameCanvas.keyUp[mapKey] = true;
    }

    protected void keyRepeated(int n) {
        if (n < 0) {
            n = -n;
        }
        IsoGameCanvas.keyRepeat[mapKey(n)] = true;
    }

    /**
     * Only Y, y, N and n change the result; a missing property or any other value keeps b.
     */
    static boolean readBoolProperty(final String s, boolean b) {
        final String appProperty = ((MIDlet)IsoGameCanvas.midlet).getAppProperty(s);
        if (appProperty != null) {
            final String trim = appProperty.trim();
            if (trim.equals("Y") || trim.equals("y")) {
                b = true;
            }
            if (trim.equals("N") || trim.equals("n")) {
                b = false;
            }
        }
        return b;
    }

    /**
     * Characters missing from the font add nothing, and a space adds the width of part 0 without
     * separation. Unlike measureString, the last glyph keeps its trailing separation.
     */
    public static int measureText(final String s) {
        int n = 0;
        int length = s.length();
        while (length-- > 0) {
            final char char1 = s.charAt(length);
            if (char1 != ' ') {
                final int index = IsoGameCanvas.Unicode.indexOf(char1);
                if (index == -1) {
                    continue;
                }
                n += IsoGameCanvas.font.getWidth(index) + IsoGameCanvas.separation;
            }
            else {
                n += IsoGameCanvas.font.getWidth(0);
            }
        }
        return n;
    }

    /**
     * Returns how far the pen moves: glyph width plus separation, part 0's width for a normal or
     * non-breaking space, and 0 for characters not in the font. With null graphics it only
     * measures.
     */
    protected static final int drawChar(final Graphics graphics, final char c, final int n, final int n2) {
        if (c != ' ' && c != '\u00a0') {
            final int index = IsoGameCanvas.Unicode.indexOf(c);
            if (index != -1) {
                final int n3 = IsoGameCanvas.font.getWidth(index) + IsoGameCanvas.separation;
                if (graphics != null) {
                    IsoGameCanvas.font.drawPart(graphics, index, n, n2, false);
                }
                return n3;
            }
            return 0;
        }
        return IsoGameCanvas.font.getWidth(0);
    }

    /**
     * serviceRepaints paints at once, so each loading step shows before the next begins.
     */
    final void setProgress(final int n) {
        IsoGameCanvas.loadProgress = n;
        this.repaint();
        this.serviceRepaints();
    }

    public static void setPopupTimer(final int n) {
        IsoGameCanvas.popupTimer = (int)IsoGameCanvas.gameTime + n;
    }

    static boolean isKeyActive(final int n) {
        return IsoGameCanvas.keyDown[n] || IsoGameCanvas.keyRepeat[n];
    }

    static String readAppProperty(final String appProperty) {
        return ((MIDlet)IsoGameCanvas.midlet).getAppProperty(appProperty);
    }

    static void setProgressAndGc(final int n) {
        IsoGameCanvas.loadProgress = n;
        System.gc();
    }

    public static void setDialogOpen(final boolean open) {
        IsoGameCanvas.dialogOpen = open;
    }

    public static final void setRunning(final boolean running) {
        IsoGameCanvas.running = running;
    }

    static boolean isKeyHeld(final int n) {
        return isKeyActive(n);
    }

    /**
     * Clears key flags so keys held while hidden do nothing afterwards. Game time restarts only
     * when no menu is up.
     */
    public void showNotify() {
        if (!IsoGameCanvas.menuActive) {
            IsoGameCanvas.running = true;
        }
        clearKeyFlags();
    }

    public static int measureString(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            n += drawChar(null, s.charAt(i), 0, 0);
        }
        // Drops the separation after the last character. Example: two glyphs of width 5 with
        // separation 1 give 12 - 1 = 11.
        return n - IsoGameCanvas.separation;
    }

    public static int measureChars(final char[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n; i < n + n2; ++i) {
            n3 += drawChar(null, array[i], 0, 0);
        }
        return n3;
    }

    protected static final void drawString(final Graphics graphics, final String s, int n, final int n2) {
        for (int i = 0; i < s.length(); ++i) {
            n += drawChar(graphics, s.charAt(i), n, n2);
        }
    }

    /**
     * Flag 1 centers the text on centerX and ignores n; flag 8 moves the text left by its own
     * width. The x actually used is returned and kept in lastTextX.
     */
    protected static final int drawAligned(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        IsoGameCanvas.lastTextWidth = measureText(s);
        IsoGameCanvas.lastTextX = n;
        if ((n3 & 0x1) != 0x0) {
            IsoGameCanvas.lastTextX = IsoGameCanvas.centerX - IsoGameCanvas.lastTextWidth / 2;
        }
        if ((n3 & 0x8) != 0x0) {
            IsoGameCanvas.lastTextX -= measureText(s);
        }
        drawString(graphics, s, IsoGameCanvas.lastTextX, n2);
        return IsoGameCanvas.lastTextX;
    }

    public static void showMessageIcon(final int icon, final int n, final int n2) {
        IsoGameCanvas.iconId = icon;
        final int n3 = IsoGameCanvas.boxX + 5 + n;
        final int n4 = IsoGameCanvas.boxY + 5 + n2;
        IsoGameCanvas.iconX = n3 + MenuScreen.portraitSprites.getOriginX() / 2;
        IsoGameCanvas.iconY = n4 + MenuScreen.portraitSprites.getOriginY() / 2;
        final int n5 = n2 + MenuScreen.portraitSprites.getHeight(icon) + 10;
        // A taller icon grows the box and moves the text down by half the growth, keeping it
        // centered. Example: box 40, needed 60, so the text moves down 10.
        if (n5 > IsoGameCanvas.boxHeight) {
            IsoGameCanvas.textY = (n5 - IsoGameCanvas.boxHeight) / 2 + IsoGameCanvas.textY;
            IsoGameCanvas.boxHeight = n5;
        }
    }

    public static void showCenteredMessage(final String s, final int n, final int n2, final int w, final int n3) {
        final int n4 = n - (w >> 1);
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            // Lines are height + 3 px apart with no gap after the last. Example: 3 lines of height
            // 10 give 3 * 13 - 3 = 36, and a 46 px box with 5 px padding.
            final int n5 = IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3;
            IsoGameCanvas.boxX = n4 - 5;
            final int n6 = n2 - (n5 >> 1);
            IsoGameCanvas.boxY = n6 - 5;
            IsoGameCanvas.boxWidth = w + 10;
            IsoGameCanvas.boxHeight = n5 + 10;
            IsoGameCanvas.textX = n4;
            IsoGameCanvas.textY = n6;
            IsoGameCanvas.textWidth = w;
            // The timer holds the game time at which the message expires; 0 means no message.
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + n3;
        }
    }

    public static void showMessageAt(final String s, final int n, final int n2, final int w, final int n3) {
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            IsoGameCanvas.boxX = n - 5;
            IsoGameCanvas.boxWidth = w + 10;
            IsoGameCanvas.boxY = n2 - 5;
            IsoGameCanvas.textX = n;
            IsoGameCanvas.textY = n2;
            IsoGameCanvas.textWidth = w;
            IsoGameCanvas.boxHeight = IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3 + 10;
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + n3;
        }
    }

    public static void showBoxMessage(final String s, final int n, final int n2, final int x, final int n3, final int n4, final int n5, final int w, final int n6) {
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            IsoGameCanvas.boxX = n - 5;
            IsoGameCanvas.boxY = n2 - 5;
            IsoGameCanvas.boxWidth = x + 10;
            IsoGameCanvas.boxHeight = n3 + 10;
            IsoGameCanvas.textX = n + n4;
            IsoGameCanvas.textY = n2 + n5;
            IsoGameCanvas.textWidth = w;
            // The box keeps at least height n3 and grows only when the text, starting n5 below the
            // top, needs more.
            final int n7 = n5 + IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3 + 10;
            if (n7 > IsoGameCanvas.boxHeight) {
                IsoGameCanvas.boxHeight = n7;
            }
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + n6;
        }
    }

    /**
     * Negative codes are folded positive before lookup, and unmapped codes become game key 0, so
     * index 0 collects every unlisted key. The raw code, sign included, goes into the cheat
     * buffer.
     */
    protected void keyPressed(final int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            IsoGameCanvas.lastKey = keyCode;
        }
        this.keyBuffer[this.keyBufferIndex] = keyCode;
        if (++this.keyBufferIndex == 5) {
            this.keyBufferIndex = 0;
        }
        int n;
        if (keyCode < 0) {
            n = -keyCode;
        }
        else {
            n = keyCode;
        }
        final byte mapKey = mapKey(n);
        if (keyCode < 48 || keyCode > 57) {
            IsoGameCanvas.lastKey = mapKey;
        }
        IsoGameCanvas.keyPressTime[mapKey] = System.currentTimeMillis();
        IsoGameCanvas.keyDown[mapKey] = true;
    }

    public static void drawHint(final Graphics graphics) {
        if (IsoGameCanvas.hintText != null) {
            int n = 0;
            int measureChars = 0;
            final char[] charArray = IsoGameCanvas.hintText.toCharArray();
            int i = IsoGameCanvas.hintOffset;
            int n2 = 0;
            while (i <= IsoGameCanvas.hintText.length()) {
                n2 = measureChars(charArray, IsoGameCanvas.hintOffset, i - IsoGameCanvas.hintOffset);
                if (n2 > IsoGameCanvas.hintWidth) {
                    break;
                }
                measureChars = i - IsoGameCanvas.hintOffset;
                ++i;
            }
            if (measureChars > 0) {
                drawString(graphics, new String(charArray, IsoGameCanvas.hintOffset, measureChars), IsoGameCanvas.hintX, IsoGameCanvas.hintY);
            }
            // wrap around and draw the start of the text after its end
            if (n2 < IsoGameCanvas.hintWidth) {
                for (int j = 0; j <= IsoGameCanvas.hintText.length(); ++j) {
                    if (measureChars(charArray, 0, j) + n2 > IsoGameCanvas.hintWidth) {
                        break;
                    }
                    n = j;
                }
                if (n > 0) {
                    drawString(graphics, new String(charArray, 0, n), IsoGameCanvas.hintX + n2, IsoGameCanvas.hintY);
                }
            }
        }
    }

    /**
     * Ids above 1000 are first mapped by the current scene, and a mapped value of 999 means the
     * scene's override text. An out-of-range id or a truncated byte sequence returns "" instead of
     * throwing.
     */
    public static final String getString(int id) {
        if (id > 1000 && IsoGameCanvas.currentScene != null) {
            id = IsoGameCanvas.currentScene.buildMessage(id);
            if (id == 999) {
                return MenuScreen.dialogText;
            }
        }
        try {
            final short length = IsoGameCanvas.msgLens[id];
            int pos = IsoGameCanvas.msgOffs[id];
            final int end = pos + length;
            int count = 0;
            // UTF-8 never yields more chars than bytes, so an array of the byte length is enough
            // and count trims it.
            final char[] chars = new char[length];
            while (pos < end) {
                int ch = IsoGameCanvas.msgData[pos++] & 0xff;
                // two and three byte UTF-8 sequences
                if (ch >= 128) {
                    int high;
                    if (ch >= 224) {
                        high = (ch & 0xf) << 12 | (IsoGameCanvas.msgData[pos++] & 0x3f) << 6;
                    }
                    else {
                        high = (ch & 0x1f) << 6;
                    }
                    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9. Any lead byte of
                    // 224 or more is treated as the start of a three-byte sequence.
                    ch = high | IsoGameCanvas.msgData[pos++] & 0x3f;
                }
                chars[count++] = (char)ch;
            }
            final String text = new String(chars, 0, count);
            // Text 95 gets the MIDlet name, vendor and version as its first three lines.
            if (id == 95) {
                return new StringBuffer().append(readAppProperty("MIDlet-Name")).append("\n").append(readAppProperty("MIDlet-Vendor")).append("\n")
                        .append(IsoGameCanvas.version).append("\n").append(text).toString();
            }
            return text;
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Loads a PNG file, replaces the data of its PLTE chunk with the palette stored in another file and creates the
     * image from the result.
     */
    protected static final Image loadPalettedImage(final String imageName, final String paletteName) {
        byte[] data = null;
        // Bytes 0 and 1 are reserved for the total size, so the PNG data is stored starting at
        // index 2.
        int size = 2;
        try {
            int capacity = 0;
            int remaining = -1;
            try {
                capacity = 4096;
                data = new byte[4096];
                final DataInputStream in = new DataInputStream(openResource(imageName));
                try {
                    while (remaining != 0) {
                        data[size] = in.readByte();
                        // The buffer grows by 1024 bytes whenever it fills, except when the byte
                        // just read was the last one wanted. In that case size equals capacity and
                        // no trim is needed.
                        if (++size == capacity && remaining != 1) {
                            final byte[] grown = new byte[capacity + 1024];
                            System.arraycopy(data, 0, grown, 0, size);
                            data = grown;
                            capacity += 1024;
                        }
                        // stop after the IEND chunk type and its CRC
                        if (size > 4 && data[size - 1] == 68 && data[size - 2] == 78 && data[size - 3] == 69 && data[size - 4] == 73) {
                            // Once the end-chunk type is seen, the decrement below and four more
                            // reads take exactly the four CRC bytes, and then the loop stops.
                            remaining = 5;
                        }
                        if (remaining > 0) {
                            --remaining;
                        }
                    }
                }
                finally {
                    in.close();
                }
            }
            catch (Exception ex) {}
            // Any exception while reading, including end of stream, ends reading silently, and the
            // bytes read so far are still used.
            if (size != capacity) {
                final byte[] trimmed = new byte[size];
                System.arraycopy(data, 0, trimmed, 0, size);
                data = trimmed;
            }
            // Stores the size little-endian in the two spare bytes, so only sizes up to 65535 fit.
            // Example: 5000 (0x1388) stores 0x88 then 0x13, and the length passed to createImage
            // is 5000 - 2 = 4998.
            data[0] = (byte)(size & 0xff);
            data[1] = (byte)(size >> 8);
            System.gc();
        }
        catch (Throwable t) {
            return null;
        }
        DataInputStream in = null;
        int paletteLength;
        byte[] palette;
        try {
            in = new DataInputStream(openResource(paletteName));
            // Palette file layout: an int count of palette bytes, an int that is read and ignored,
            // then count + 4 bytes holding the palette data followed by its CRC.
            paletteLength = in.readInt();
            in.readInt();
            palette = new byte[paletteLength + 4];
            for (int i = 0; i < paletteLength + 4; ++i) {
                palette[i] = in.readByte();
            }
        }
        catch (Throwable t) {
            try {
                in.close();
            }
            catch (Throwable t2) {}
            return null;
        }
        try {
            in.close();
            int pos = 0;
            // Scans forward to the four-byte type of the palette chunk; the palette bytes then
            // overwrite the chunk data right after it. The chunk's length field is never
            // rewritten, so the palette file must hold exactly as many bytes as the image's own
            // palette.
            while (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69) {
                ++pos;
            }
            pos += 4;
            for (int i = 0; i < paletteLength; ++i) {
                data[pos++] = palette[i];
            }
            // The four bytes after the palette data land on the chunk's CRC. The palette file
            // therefore has to carry the CRC that matches its own colors.
            data[pos++] = palette[paletteLength];
            data[pos++] = palette[paletteLength + 1];
            data[pos++] = palette[paletteLength + 2];
            data[pos] = palette[paletteLength + 3];
            // Rebuilds the size from bytes 0 and 1; the masks undo sign extension of the byte
            // values.
            final int length = (data[1] << 8 & 0xff00) + (data[0] & 0xff) - 2;
            System.gc();
            return Image.createImage(data, 2, length);
        }
        catch (Throwable t) {}
        return null;
    }

    protected IsoGameCanvas(final Display display, final FF42D midlet, final boolean h_2) {
        this();
        this.fps = 0;
        this.timeAccumulator = 0L;
        this.lastSampleTime = 0L;
        this.lastSampleFrame = 0;
        final String[] defaultSplashImages = { "splash1.png", "splash2.png", "logo.png" };
        final int[] defaultSplashColors = { 16777215, 16777215, 0 };
        this.splashImages = new String[] { "splash1.png", "splash2.png", "splash3.png" };
        this.splashColors = new int[] { 16777215, 16777215, 0 };
        this.splashStartTime = -1;
        this.keyBuffer = new int[5];
        this.keyBufferIndex = 0;
        IsoGameCanvas.instance = this;
        IsoGameCanvas.midlet = midlet;
        // keyMap is the same array as DEFAULT_KEY_MAP, so the swap below changes that constant in
        // place. Each construction swaps indices 1 and 2 again.
        IsoGameCanvas.keyMap = IsoGameCanvas.DEFAULT_KEY_MAP;
        // swap the game key indices 1 and 2
        for (int i = 1; i < IsoGameCanvas.keyMap.length; i += 2) {
            if (IsoGameCanvas.keyMap[i] != 1) {
                if (IsoGameCanvas.keyMap[i] == 2) {
                    IsoGameCanvas.keyMap[i] = 1;
                }
            }
            else {
                IsoGameCanvas.keyMap[i] = 2;
            }
        }
        IsoGameCanvas.primaryKey = 3;
        IsoGameCanvas.secondaryKey = 6;
        IsoGameCanvas.tertiaryKey = 5;
        // One flag per pair in the map (12 for 24 bytes), so every game key index in the map must
        // stay below that.
        IsoGameCanvas.keyPressTime = new long[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyDown = new boolean[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyUp = new boolean[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyRepeat = new boolean[IsoGameCanvas.keyMap.length / 2];
        display.setCurrent((Displayable)this);
    }

    protected static final boolean playTrack(final int n, final int n2, final boolean b) {
        if (IsoGameCanvas.players != null && n < IsoGameCanvas.playerCount) {
            boolean b2 = true;
            // Priorities are taken modulo trackPriorityRange: with 64, a priority of 70 counts as
            // 6.
            final int n3 = n2 % IsoGameCanvas.trackPriorityRange;
            if (!IsoGameCanvas.soundEnabled) {
                b2 = false;
            }
            if (b2) {
                final Player player = IsoGameCanvas.players[n];
                if (player == null) {
                    b2 = false;
                }
                else {
                    b2 = true;
                }
                // 400 is Player.STARTED. While a track plays, a request with a higher priority
                // number is refused, and an equal or lower one replaces it.
                if (n3 > IsoGameCanvas.currentPriority && null != IsoGameCanvas.currentPlayer && 400 == IsoGameCanvas.currentPlayer.getState()) {
                    b2 = false;
                }
                if (b2) {
                    try {
                        stopMusic();
                        if (null != IsoGameCanvas.currentPlayer && IsoGameCanvas.currentPlayer != player) {
                            IsoGameCanvas.currentPlayer.deallocate();
                        }
                        IsoGameCanvas.currentPlayer = player;
                        IsoGameCanvas.currentPlayer.realize();
                        if (b) {
                            IsoGameCanvas.currentPlayer.setLoopCount(-1);
                        }
                        IsoGameCanvas.currentPlayer.start();
                        IsoGameCanvas.currentPriority = n3;
                    }
                    catch (Exception ex) {}
                }
            }
            // Reports whether playback was attempted; exceptions from the player are swallowed and
            // do not change the result.
            return b2;
        }
        return false;
    }

    /**
     * Writes settings and progress as the single record of store "ISOGAME". The record has no
     * field tags, so this write order must match the read sequence in run() exactly. A new field
     * has to go at the same position in both places.
     */
    public final void saveGame() {
        try {
            if (IsoGameCanvas.recordStore == null) {
                IsoGameCanvas.recordStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (IsoGameCanvas.recordStore != null) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(IsoGameCanvas.soundEnabled);
                // A null or one-character language is saved as two zero bytes, which the loader
                // turns back into null.
                if (IsoGameCanvas.language != null && IsoGameCanvas.language.length() >= 2) {
                    dataOutputStream.writeByte(IsoGameCanvas.language.charAt(0));
                    dataOutputStream.writeByte(IsoGameCanvas.language.charAt(1));
                }
                else {
                    dataOutputStream.writeByte(0);
                    dataOutputStream.writeByte(0);
                }
                dataOutputStream.writeInt(BattleScene.currentValue);
                // Null stages are skipped on both write and read, so the stages array must have
                // the same null pattern when loading as when saving.
                for (int i = 0; i < BattleScene.stages.length; ++i) {
                    if (BattleScene.stages[i] != null) {
                        dataOutputStream.writeBoolean(BattleScene.stages[i].visited);
                    }
                }
                dataOutputStream.writeInt(BattleScene.stage);
                dataOutputStream.writeInt(BattleScene.eventIndex);
                dataOutputStream.writeInt(BattleScene.modeCount);
                dataOutputStream.writeInt(BattleScene.progress);
                dataOutputStream.writeInt(BattleScene.lastIndex2);
                dataOutputStream.writeInt(BattleScene.startIndex);
                dataOutputStream.writeInt(BattleScene.secondaryIndex);
                for (int j = 0; j < BattleScene.bonusStages.length; ++j) {
                    dataOutputStream.writeBoolean(BattleScene.bonusStages[j].visited);
                    dataOutputStream.writeInt(BattleScene.bonusStages[j].menuLength);
                }
                dataOutputStream.writeInt(BattleScene.tick);
                dataOutputStream.writeInt(BattleScene.turnEventIndex);
                for (int k = 0; k < MenuScreen.cleared.length; ++k) {
                    dataOutputStream.writeBoolean(MenuScreen.cleared[k]);
                }
                dataOutputStream.writeBoolean(IsoGameCanvas.optionEnabled);
                dataOutputStream.writeInt(BattleScene.playCount);
                dataOutputStream.writeBoolean(GameConfig.storedFlag);
                dataOutputStream.writeInt(GameConfig.trialLimit);
                dataOutputStream.flush();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                if (IsoGameCanvas.recordStore.getNumRecords() == 0) {
                    IsoGameCanvas.recordStore.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    // The first record added to a new store gets ID 1, which is the ID overwritten
                    // here and read back at startup.
                    IsoGameCanvas.recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
        }
        catch (RecordStoreFullException ex) {
            // Only the first full-store failure raises storageFull; later failures are just
            // counted.
            if (this.saveFailures == 0) {
                IsoGameCanvas.storageFull = true;
            }
            this.saveFailures++;
        }
        catch (Throwable t) {}
        finally {
            // The store is closed after every save, failed or not.
            try {
                IsoGameCanvas.recordStore.closeRecordStore();
            }
            catch (Throwable t) {}
        }
        // The store is reopened on every save, and this field is cleared whether or not writing
        // succeeded.
        IsoGameCanvas.recordStore = null;
        System.gc();
    }

    public final void run() {
        GameConfig.init(IsoGameCanvas.midlet);
        super.enableFullScreen();
        changeState(8);
        this.setProgress(0);
        BattleScene.initTables();
        IsoGameCanvas.running = true;
        final String appProperty = ((MIDlet)IsoGameCanvas.midlet).getAppProperty("MIDlet-Version");
        if (appProperty != null) {
            IsoGameCanvas.version = appProperty.trim();
        }
        IsoGameCanvas.cheatsOn = readBoolProperty("CheatsOn", true);
        IsoGameCanvas.repeatEvents = this.hasRepeatEvents();
        IsoGameCanvas.screenWidth = this.getWidth();
        IsoGameCanvas.screenHeight = this.getHeight();
        // The center comes from the real canvas size before the forced width and height properties
        // apply, so centerX and centerY stay on the physical screen.
        IsoGameCanvas.centerX = IsoGameCanvas.screenWidth >> 1;
        IsoGameCanvas.centerY = IsoGameCanvas.screenHeight >> 1;
        final String appProperty2 = ((MIDlet)IsoGameCanvas.midlet).getAppProperty("FORCEDSCREENWIDTH");
        if (appProperty2 != null) {
            IsoGameCanvas.screenWidth = Integer.parseInt(appProperty2.trim());
        }
        IsoGameCanvas.splashImage = loadImage(this.splashImages[0]);
        final String appProperty3 = ((MIDlet)IsoGameCanvas.midlet).getAppProperty("FORCEDSCREENHEIGHT");
        if (appProperty3 != null) {
            IsoGameCanvas.screenHeight = Integer.parseInt(appProperty3.trim());
        }
        IsoGameCanvas.catalogUrl = ((MIDlet)IsoGameCanvas.midlet).getAppProperty("UNITYGAMECATALOGURL");
        IsoGameCanvas.demoMode = readBoolProperty("UNITYDEMOMODE", false);
        // Starts with no language, so only a saved language or a property can prevent the prompt
        // below.
        IsoGameCanvas.language = null;
        FF42D.loadData();
        boolean b = false;
        try {
            if (IsoGameCanvas.recordStore == null) {
                // Opened without create, so a missing store throws and leaves b false. That later
                // makes the game write a fresh record.
                IsoGameCanvas.recordStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (IsoGameCanvas.recordStore != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(IsoGameCanvas.recordStore.getRecord(1)));
                IsoGameCanvas.soundEnabled = dataInputStream.readBoolean();
                final byte byte1 = dataInputStream.readByte();
                final byte byte2 = dataInputStream.readByte();
                String language;
                // Two zero bytes mean no language was chosen, so language stays null and the
                // player can be asked again.
                if (byte1 != 0 && byte2 != 0) {
                    language = new StringBuffer().append("").append((char)byte1).append((char)byte2).toString();
                }
                else {
                    language = null;
                }
                IsoGameCanvas.language = language;
                BattleScene.currentValue = dataInputStream.readInt();
                for (int i = 0; i < BattleScene.stages.length; ++i) {
                    if (BattleScene.stages[i] != null) {
                        BattleScene.stages[i].visited = dataInputStream.readBoolean();
                    }
                }
                BattleScene.stage = dataInputStream.readInt();
                BattleScene.eventIndex = dataInputStream.readInt();
                BattleScene.modeCount = dataInputStream.readInt();
                BattleScene.progress = dataInputStream.readInt();
                BattleScene.lastIndex2 = dataInputStream.readInt();
                BattleScene.startIndex = dataInputStream.readInt();
                BattleScene.secondaryIndex = dataInputStream.readInt();
                // A saved value of -1 leaves savedSecondaryIndex at its previous value.
                if (BattleScene.secondaryIndex != -1) {
                    IsoGameCanvas.savedSecondaryIndex = BattleScene.secondaryIndex;
                }
                for (int j = 0; j < BattleScene.bonusStages.length; ++j) {
                    BattleScene.bonusStages[j].visited = dataInputStream.readBoolean();
                    BattleScene.bonusStages[j].menuLength = dataInputStream.readInt();
                }
                BattleScene.tick = dataInputStream.readInt();
                BattleScene.turnEventIndex = dataInputStream.readInt();
                for (int k = 0; k < MenuScreen.cleared.length; ++k) {
                    MenuScreen.cleared[k] = dataInputStream.readBoolean();
                }
                IsoGameCanvas.optionEnabled = dataInputStream.readBoolean();
                BattleScene.playCount = dataInputStream.readInt();
                GameConfig.storedFlag = dataInputStream.readBoolean();
                GameConfig.trialLimit = dataInputStream.readInt();
                dataInputStream.close();
                IsoGameCanvas.recordStore.closeRecordStore();
                IsoGameCanvas.recordStore = null;
                System.gc();
                b = true;
            }
            else {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
        }
        this.setProgress(20);
        // Language precedence: English when forceEnglish is set and trialMode is not 2, then the
        // UNITYFORCELANGUAGE property, then the saved language. Only the last case allows a
        // choice, and it asks only when the save had none.
        if (GameConfig.forceEnglish && GameConfig.trialMode != 2) {
            IsoGameCanvas.askLanguage = false;
            IsoGameCanvas.language = "EN";
            IsoGameCanvas.languageChoice = false;
        }
        else {
            final String appProperty4 = ((MIDlet)IsoGameCanvas.midlet).getAppProperty("UNITYFORCELANGUAGE");
            if (appProperty4 == null) {
                IsoGameCanvas.languageChoice = true;
                if (IsoGameCanvas.language == null) {
                    IsoGameCanvas.askLanguage = true;
                    IsoGameCanvas.language = "EN";
                }
            }
            else {
                IsoGameCanvas.language = appProperty4;
            }
        }
        GameConfig.setLanguage(IsoGameCanvas.midlet, IsoGameCanvas.language);
        this.setProgress(40);
        loadTextData(IsoGameCanvas.language, IsoGameCanvas.fontOrderMain);
        SpriteSet loadedFont;
        try {
            (loadedFont = new SpriteSet()).setImage(loadImage("menufont.png"));
            loadedFont.loadParts("menufont.dat");
            loadedFont.shift(loadedFont.positionX(0, 0, false), loadedFont.offsetYOf(0, 0));
            loadedFont.setMirrored(false);
        }
        catch (Throwable t) {
            loadedFont = null;
        }
        IsoGameCanvas.menuFont = loadedFont;
        this.setProgress(60);
        // Each character's position in this string is its part index in menufont.dat, so the
        // string and the font data must keep the same order.
        IsoGameCanvas.Unicode = "0123456789'\",()/\\?¿.:!¡+-#%$@©ºABCDEFGHIJKLMNOPQRSTUVWXYZßÂÊÎÔÛÁÉÍÓÚÀÈÌÒÙÄËÏÖÜÑÇçabcdefghijklmnopqrstuvwxyzâêîôûáéíóúàèìòùäëïöüñ_;«»„®’”£&€“";
        IsoGameCanvas.font = IsoGameCanvas.menuFont;
        IsoGameCanvas.separation = 1;
        // Line height for all text comes from font part 0, which also gives the width of a space.
        IsoGameCanvas.height = IsoGameCanvas.menuFont.getHeight(0);
        IsoGameCanvas.currentScene = new MenuScreen(false, false, false);
        this.setProgress(80);
        IsoGameCanvas.currentScene.loadAssets();
        final String[] values = { "title" };
        IsoGameCanvas.playerCount = values.length;
        IsoGameCanvas.players = new Player[IsoGameCanvas.playerCount];
        for (int l = 0; l < IsoGameCanvas.playerCount; ++l) {
            if (values[l] != null) {
                try {
                    final DataInputStream resource = openResource(values[l]);
                    try {
                        // Players are realized while loading so playTrack only has to start them.
                        // A missing or unplayable resource leaves its entry null, and playTrack
                        // then refuses that track.
                        IsoGameCanvas.players[l] = Manager.createPlayer((InputStream)resource, "audio/midi");
                        if (IsoGameCanvas.players[l] != null) {
                            IsoGameCanvas.players[l].realize();
                        }
                    }
                    finally {
                        resource.close();
                    }
                }
                catch (Throwable t) {}
            }
        }
        this.setProgress(100);
        if (!IsoGameCanvas.askLanguage) {
            // A first run without a language prompt writes the record at once, so later starts
            // find it.
            if (!b) {
                this.saveGame();
            }
            changeState(7);
        }
        else {
            changeState(1);
            IsoGameCanvas.currentScene.changeScreen(11);
        }
        IsoGameCanvas.messageTimer = 0;
        IsoGameCanvas.lines = null;
        IsoGameCanvas.iconId = -1;
        IsoGameCanvas.particles = new SpriteSet();
        IsoGameCanvas.particles.loadSprite("particles.ani", "particles.png", "particles.dat");
        IsoGameCanvas.particles.shift(IsoGameCanvas.particles.getOriginX() / 2, IsoGameCanvas.particles.getOriginY() / 2);
        BattleScene.initSlots(IsoGameCanvas.particles);
        IsoGameCanvas.hudY = IsoGameCanvas.screenHeight - IsoGameCanvas.height - 2;
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            // keyBufferIndex points at the slot the next press will overwrite, which holds the
            // oldest of the five codes. The buffer is therefore read oldest to newest from here.
            final int p3 = this.keyBufferIndex;
            // '#' followed by four digits enters a cheat code
            cheatCheck: {
                if (this.keyBuffer[p3] == 35) {
                    int p4 = 0;
                    int n = p3;
                    for (int i = 1; i < 5; ++i) {
                        // Wraps the read index around the five-slot ring. Example: with p3 = 3 the
                        // digits come from slots 4, 0, 1 and 2.
                        if (n + i == 5) {
                            n -= 5;
                        }
                        final int n2 = this.keyBuffer[n + i] - 48;
                        // Any non-digit among the four newer codes cancels the check and clears
                        // the '#' entry.
                        if (n2 < 0 || n2 > 9) {
                            this.keyBuffer[p3] = 0;
                            break cheatCheck;
                        }
                        // Builds the number oldest digit first: '#', 2, 0, 0, 5 gives 2005.
                        p4 = p4 * 10 + n2;
                    }
                    // This code acts whether or not cheatsOn is set; all codes below need
                    // cheatsOn.
                    if (p4 == 2005) {
                        IsoGameCanvas.showFps = !IsoGameCanvas.showFps;
                    }
                    if (IsoGameCanvas.cheatsOn) {
                        if (p4 == 6736) {
                            MenuScreen.hasSaveSlot = true;
                            BattleScene.initFlags();
                        }
                        if (p4 == 9473) {
                            GameConfig.applyCheat();
                        }
                        if (p4 == 2277) {
                            BattleScene.resetUnitFlags();
                        }
                        if (p4 == 2274) {
                            BattleScene.raiseModeCount();
                        }
                        if (p4 == 7668) {
                            IsoGameCanvas.score += 1000;
                        }
                        if (p4 == 9376) {
                            IsoGameCanvas.score = 0;
                        }
                        if (IsoGameCanvas.gameLogic != null) {
                            IsoGameCanvas.gameLogic.onCheat(p4);
                        }
                    }
                    // Clearing the '#' entry stops the same sequence from firing again on every
                    // following frame.
                    this.keyBuffer[p3] = 0;
                }
            }
            if (IsoGameCanvas.state == 1) {
                IsoGameCanvas.currentScene.handleInput();
            }
            else if (IsoGameCanvas.state == 0) {
                if (IsoGameCanvas.pauseRequested) {
                    stopMusic();
                    IsoGameCanvas.gameLogic.captureHud();
                    startScene(4);
                }
                else {
                    IsoGameCanvas.gameLogic.handleInput();
                    IsoGameCanvas.gameLogic.update();
                }
            }
            else if (IsoGameCanvas.state == 6) {
                stopMusic();
                IsoGameCanvas.midlet.destroyApp(true);
            }
            else if (IsoGameCanvas.state == 7) {
                // Splash images 0 and 1 stay for 3000 ms of game time; image 2 stays for 10000 ms.
                final int n3 = (IsoGameCanvas.splashIndex == 2) ? 10000 : 3000;
                boolean b2 = false;
                // Any key press skips to the next image. The press is consumed here so it does not
                // reach the menu that follows.
                for (int j = 0; j < IsoGameCanvas.keyDown.length; ++j) {
                    if (IsoGameCanvas.keyDown[j]) {
                        IsoGameCanvas.keyDown[j] = false;
                        b2 = true;
                    }
                }
                // splashIndex starts at -1, so the first pass loads image 0 without waiting.
                if (b2 || IsoGameCanvas.splashIndex == -1 || (this.splashStartTime != -1 && ((int)IsoGameCanvas.gameTime - this.splashStartTime) > n3)) {
                    ++IsoGameCanvas.splashIndex;
                    // Index 3 is past the last image, so the splash ends and the menu opens.
                    if (IsoGameCanvas.splashIndex != 3) {
                        IsoGameCanvas.splashImage = loadImage(this.splashImages[IsoGameCanvas.splashIndex]);
                        IsoGameCanvas.logoImage = ((IsoGameCanvas.splashIndex == 2) ? loadImage("logo.png") : null);
                        this.splashStartTime = (int)IsoGameCanvas.gameTime;
                    }
                    else {
                        IsoGameCanvas.splashImage = null;
                        IsoGameCanvas.logoImage = null;
                        System.gc();
                        changeState(1);
                        IsoGameCanvas.currentScene.changeScreen(1);
                    }
                }
            }
            // These state checks are separate ifs, so a state set earlier in the frame is handled
            // at once. State 2 runs straight into the state 3 block, and state 3 can reach the
            // state 4 check in the same pass.
            if (IsoGameCanvas.state == 2) {
                IsoGameCanvas.gameLogic.bestScore = 0;
                changeState(3);
                // Play uses the fontOrderAlt sections of the text table; the return to the menu
                // reloads fontOrderMain.
                loadTextData(IsoGameCanvas.language, IsoGameCanvas.fontOrderAlt);
            }
            if (IsoGameCanvas.state == 3) {
                if (IsoGameCanvas.currentScene != null) {
                    IsoGameCanvas.currentScene.releaseResources();
                    IsoGameCanvas.currentScene = null;
                    System.gc();
                }
                if (!IsoGameCanvas.pauseRequested) {
                    // advance() is called once per frame until it reports completion, while the
                    // progress screen keeps being painted.
                    if (IsoGameCanvas.gameLogic.advance()) {
                        if (IsoGameCanvas.pendingRestart) {
                            changeState(4);
                            setHudValues(33, 1000);
                        }
                        else {
                            changeState(0);
                        }
                    }
                }
                else {
                    startScene(5);
                    IsoGameCanvas.exitRequested = true;
                }
            }
            if (IsoGameCanvas.state == 4 && consumePressed(1)) {
                changeState(0);
                BattleScene.captureSeed();
            }
            if (IsoGameCanvas.state == 5) {
                IsoGameCanvas.menuActive = false;
                // gameLogic is dropped whatever dispose() returns; the menu is rebuilt only when
                // it returns true.
                final boolean disposed = IsoGameCanvas.gameLogic.dispose();
                IsoGameCanvas.gameLogic = null;
                if (disposed) {
                    changeState(1);
                    IsoGameCanvas.currentScene = new MenuScreen(false, false, false);
                    IsoGameCanvas.currentScene.loadAssets();
                    loadTextData(IsoGameCanvas.language, IsoGameCanvas.fontOrderMain);
                    IsoGameCanvas.currentScene.changeScreen(IsoGameCanvas.resumeScreen);
                }
            }
            // Release flags are applied only at the end of the frame. A key pressed and released
            // within one frame is still seen as down by the handlers above, once.
            for (int k = 0; k < IsoGameCanvas.keyDown.length; ++k) {
                if (IsoGameCanvas.keyUp[k]) {
                    IsoGameCanvas.keyUp[k] = (IsoGameCanvas.keyDown[k] = (IsoGameCanvas.keyRepeat[k] = false));
                }
            }
            this.repaint();
            this.serviceRepaints();
            ++IsoGameCanvas.frameCount;
            final int n4 = (int)(this.timeAccumulator - this.lastSampleTime);
            // The frame rate shown by code 2005 is resampled only after more than 1000 ms of
            // accumulated frame time.
            if (n4 > 1000) {
                this.fps = (IsoGameCanvas.frameCount - this.lastSampleFrame) * 1000 / n4;
                this.lastSampleTime = this.timeAccumulator;
                this.lastSampleFrame = IsoGameCanvas.frameCount;
            }
            // Pads each frame to at least 20 ms, which caps the loop at 50 frames per second.
            final long n5 = 20 - (System.currentTimeMillis() - currentTimeMillis);
            if (n5 > 0L) {
                try {
                    Thread.sleep(n5);
                }
                catch (InterruptedException ex4) {}
            }
            // On the first frame lastFrameTime is 0, so the initial frameDelta of 10000000 is
            // kept; the cap below turns it into 200 for gameTime.
            if (IsoGameCanvas.lastFrameTime != 0L) {
                IsoGameCanvas.frameDelta = System.currentTimeMillis() - IsoGameCanvas.lastFrameTime;
            }
            // timeAccumulator gets the uncapped delta, while gameTime gets only the capped one.
            this.timeAccumulator += IsoGameCanvas.frameDelta;
            // A long stall advances game time by at most 200 ms per frame.
            if (IsoGameCanvas.frameDelta > 200L) {
                IsoGameCanvas.frameDelta = 200L;
            }
            // gameTime advances only while running, so message, popup, hint and splash timers all
            // freeze during pauses and menus.
            if (IsoGameCanvas.running) {
                IsoGameCanvas.gameTime += IsoGameCanvas.frameDelta;
            }
            IsoGameCanvas.lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Splits s into lines no wider than n2 - 2 * n pixels, so n acts as a margin on both sides;
     * wrapText(s, 10, 176) wraps to 156 px. A newline always ends a line and is not kept. An empty
     * string gives one empty line.
     */
    public static String[] wrapText(final String s, final int n, final int n2) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        final Vector vector = new Vector(10);
        final int n3 = n2 - n * 2;
        if (charArray.length != 0) {
            int n6 = 0;
            StringBuffer append = new StringBuffer();
            int n5 = -1;
            for (int i = 0; i < length; ++i) {
                final char c = charArray[i];
                boolean b;
                if (c == '\n') {
                    b = true;
                }
                else {
                    b = false;
                }
                if (!b) {
                    append.append(c);
                }
                // Width is checked only at a space, a newline or the last character, so a line
                // grows word by word.
                if (c == ' ' || i == length - 1 || c == '\n') {
                    if (measureChars(charArray, n6, i + 1 - n6) > n3) {
                        if (n5 == -1) {
                            if (c != ' ') {
                                // no space to break at: cut at a soft hyphen or where the width runs out
                                for (int j = 0; j < i - n6; ++j) {
                                    if (append.charAt(j) != '\u00ad') {
                                        if (measureChars(charArray, n6, j) >= n3) {
                                            append.delete(j, i - n6 + 1);
                                            i = n6 + j - 1;
                                        }
                                    }
                                    else {
                                        // A soft hyphen becomes a visible '-' at the cut, and the
                                        // rest of the word moves to the next line.
                                        append.setCharAt(j, '-');
                                        append.delete(j + 1, i - n6 + 1);
                                        i = n6 + j;
                                    }
                                }
                            }
                            else {
                                // With no earlier space to break at, the trailing space is dropped
                                // and the line ends after this word.
                                append.deleteCharAt(append.length() - 1);
                            }
                        }
                        else {
                            // Cuts the line back to the last space that still fit and rewinds i to
                            // that space, so the next line starts with the following word.
                            append.delete(n5 - n6, i - n6 + 1);
                            i = n5;
                        }
                        b = true;
                    }
                    else if (i != length - 1 && c != '\n') {
                        // Remembers this space as the latest break point.
                        n5 = i;
                    }
                    else {
                        b = true;
                    }
                }
                if (b) {
                    final int length2 = append.length();
                    n6 = i + 1;
                    final char[] array2 = new char[length2];
                    append.getChars(0, length2, array2, 0);
                    append = new StringBuffer();
                    vector.addElement(array2);
                    n5 = -1;
                }
            }
        }
        else {
            vector.addElement(charArray);
        }
        final char[][] array3 = new char[vector.size()][];
        for (int k = 0; k < vector.size(); ++k) {
            array3[k] = (char[])vector.elementAt(k);
        }
        final String[] array5 = new String[array3.length];
        for (int l = 0; l < array3.length; ++l) {
            array5[l] = new String(array3[l]);
        }
        return array5;
    }

    /**
     * Returns null for an empty string. Otherwise it wraps to n2 - 2 * n pixels, breaking at the
     * last space of an overlong line, or mid-word when there is none.
     */
    protected static final String[] wrapTextPx(final String s, final int n, final int n2) {
        int n3 = 0;
        final int n4 = n2 - n * 2;
        String[] array = null;
        if (s.length() == 0) {
            return null;
        }
        // the first pass counts the lines, the second one fills them in
        do {
            int n5 = 0;
            int n9 = 0;
            int n7 = 0;
            int n8 = 0;
            int n6 = 0;
            // On the second pass n3 holds the line count from the first, so the array is sized
            // exactly, and the loop stops once it exists.
            if (n3 != 0) {
                array = new String[n3];
            }
            n3 = 0;
            boolean b = false;
            for (int i = 0; i < s.length(); ++i) {
                final char char1 = s.charAt(i);
                if (n9 < n4) {
                    if (char1 != ' ') {
                        if (char1 == '\n') {
                            b = true;
                            n5 = i + 1;
                        }
                        else {
                            n9 += drawChar(null, char1, 0, 0);
                        }
                    }
                    else {
                        n7 = n9;
                        n8 = i + 1;
                        n9 += drawChar(null, char1, 0, 0);
                    }
                }
                else if (n7 != 0) {
                    n9 = n7 - IsoGameCanvas.font.getWidth(0);
                    n5 = n8;
                    i = n8 - 1;
                    b = true;
                }
                else {
                    b = true;
                    n5 = i;
                    --i;
                }
                if (i == s.length() - 1) {
                    n5 = i + 1;
                    b = true;
                }
                if (b) {
                    int n11 = 0;
                    int n10;
                    // A line broken at a space drops that trailing space.
                    if (n5 != 0 && s.charAt(n5 - 1) == ' ') {
                        n10 = n5 - 1;
                    }
                    else {
                        n10 = n5;
                    }
                    if (n6 < n10) {
                        String str2 = "";
                        while (n6 < n10) {
                            final char char2 = s.charAt(n6);
                            str2 = new StringBuffer().append(str2).append(char2).toString();
                            n11 += drawChar(null, char2, n11 + n, 0);
                            ++n6;
                        }
                        if (array != null) {
                            array[n3] = str2;
                        }
                        ++n3;
                    }
                    n6 = n5;
                    n5 = n10;
                    n7 = 0;
                    n9 = 0;
                    b = false;
                }
            }
        } while (array == null);
        return array;
    }

    /**
     * File "<language>.bin" layout: a short section count, then two ints per section giving a
     * [start, end) range of text ids, then a short text count. After that, each text is a short
     * byte length followed by its bytes. Texts outside the sections listed in n keep an offset but
     * get length 0, so getString returns "" for them.
     */
    public static final void loadTextData(final String s, final int[] n) {
        IsoGameCanvas.msgData = null;
        IsoGameCanvas.msgOffs = null;
        IsoGameCanvas.msgLens = null;
        IsoGameCanvas.msgCount = 0;
        System.gc();
        byte[] msgData = null;
        // Offsets are kept as shorts, so the kept bytes must stay under 32768 for msgOffs to hold
        // valid positions.
        short n2 = 0;
        int capacity = 4096;
        try {
            final DataInputStream resource = openResource(new StringBuffer().append(s).append(".bin").toString());
            try {
                IsoGameCanvas.textRanges = new int[resource.readShort() * 2];
                for (int i = 0; i < IsoGameCanvas.textRanges.length; ++i) {
                    IsoGameCanvas.textRanges[i] = resource.readInt();
                }
                msgData = new byte[4096];
                IsoGameCanvas.msgCount = resource.readShort();
                IsoGameCanvas.msgOffs = new short[IsoGameCanvas.msgCount];
                IsoGameCanvas.msgLens = new short[IsoGameCanvas.msgCount];
                for (int j = 0; j < IsoGameCanvas.msgCount; ++j) {
                    final short short1 = resource.readShort();
                    // Grows the buffer by 2048 bytes when the next text would reach the current
                    // capacity.
                    if (n2 + short1 >= capacity) {
                        capacity += 2048;
                        final byte[] msgData2 = new byte[capacity];
                        System.arraycopy(msgData, 0, msgData2, 0, n2);
                        msgData = msgData2;
                    }
                    IsoGameCanvas.msgOffs[j] = n2;
                    // only the texts of the requested sections are kept
                    boolean b = false;
                    for (int k = 0; k < n.length; ++k) {
                        final int n4 = n[k];
                        // Section numbers beyond the file's section count are ignored.
                        if (n4 < IsoGameCanvas.textRanges.length / 2) {
                            if (j >= IsoGameCanvas.textRanges[n4 * 2] && j < IsoGameCanvas.textRanges[n4 * 2 + 1]) {
                                b = true;
                                break;
                            }
                        }
                    }
                    IsoGameCanvas.msgLens[j] = short1;
                    for (int l = 0; l < short1; ++l) {
                        final byte byte1 = resource.readByte();
                        if (b) {
                            msgData[n2] = byte1;
                            n2 = (short)(n2 + 1);
                        }
                    }
                    if (!b) {
                        IsoGameCanvas.msgLens[j] = 0;
                    }
                }
            }
            finally {
                resource.close();
            }
        }
        catch (Throwable t) {}
        IsoGameCanvas.msgData = new byte[n2];
        System.arraycopy(msgData, 0, IsoGameCanvas.msgData, 0, n2);
    }

    public static void drawMessageBox(final Graphics graphics) {
        if ((IsoGameCanvas.messageTimer != 0 || IsoGameCanvas.dialogOpen) && IsoGameCanvas.lines != null) {
            graphics.setColor(16777215);
            graphics.fillRect(IsoGameCanvas.boxX, IsoGameCanvas.boxY, IsoGameCanvas.boxWidth, IsoGameCanvas.boxHeight);
            graphics.setColor(0);
            graphics.fillRect(IsoGameCanvas.boxX + 2, IsoGameCanvas.boxY + 2, IsoGameCanvas.boxWidth - 4, IsoGameCanvas.boxHeight - 4);
            if (MenuScreen.portraitSprites != null && IsoGameCanvas.iconId >= 0) {
                MenuScreen.portraitSprites.drawPart(graphics, IsoGameCanvas.iconId, IsoGameCanvas.iconX, IsoGameCanvas.iconY, false);
            }
            int n = IsoGameCanvas.textY;
            for (int i = 0; i < IsoGameCanvas.lines.length; ++i) {
                drawString(graphics, IsoGameCanvas.lines[i], IsoGameCanvas.textX + (IsoGameCanvas.textWidth - measureText(IsoGameCanvas.lines[i]) >> 1), n);
                n += IsoGameCanvas.height + 3;
            }
        }
    }

    public void paint(final Graphics graphics) {
        if (IsoGameCanvas.state == 8) {
            this.drawProgressScreen(graphics, 16777215, 0, 12294400, false);
        }
        if (IsoGameCanvas.state == 0) {
            IsoGameCanvas.gameLogic.drawBattleScene(graphics);
        }
        if (IsoGameCanvas.state == 1) {
            IsoGameCanvas.currentScene.paintScreen(graphics);
        }
        if (IsoGameCanvas.state == 7 && IsoGameCanvas.splashIndex >= 0) {
            graphics.setColor(this.splashColors[IsoGameCanvas.splashIndex]);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            if (IsoGameCanvas.splashImage != null) {
                graphics.drawImage(IsoGameCanvas.splashImage, (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2, (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2, 0);
                if (IsoGameCanvas.logoImage != null) {
                    int screenWidth2 = (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2;
                    int screenHeight = (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2;
                    // The logo sits at the splash image's top-left, clamped to the screen when the
                    // splash is larger.
                    if (screenWidth2 < 0) {
                        screenWidth2 = 0;
                    }
                    if (screenHeight < 0) {
                        screenHeight = 0;
                    }
                    graphics.drawImage(IsoGameCanvas.logoImage, screenWidth2, screenHeight, 0);
                }
                if (IsoGameCanvas.splashIndex == 2) {
                    final int n3 = IsoGameCanvas.screenWidth / 8;
                    MenuScreen.drawLines(graphics, wrapTextPx(getString(26), n3, IsoGameCanvas.screenWidth), n3, IsoGameCanvas.screenHeight * 3 / 4, 1);
                }
            }
        }
        if (IsoGameCanvas.state == 3 || IsoGameCanvas.state == 4 || IsoGameCanvas.state == 5) {
            this.drawProgressScreen(graphics, 0, 16777215, 12294400, true);
        }
        if (IsoGameCanvas.showFps) {
            graphics.setColor(65280);
            graphics.drawString(Integer.toString(this.fps), 0, IsoGameCanvas.screenHeight * 4 / 5, 36);
        }
    }

    /**
     * Outer bar: 80% of the width and 4% of the height rounded down to even, at 90% of the height.
     * Inner bar: 78% of the width and 2% of the height, also even, centered inside it. Example:
     * 176 x 160 gives an outer bar 140 x 6 at (17, 144) and an inner bar up to 137 x 2 at (19,
     * 146).
     */
    final void drawProgressScreen(final Graphics graphics, final int color, final int color2, final int color3, final boolean b) {
        // State 4 shows only the background and the HUD, with no bar.
        if (IsoGameCanvas.state != 4) {
            final int n = IsoGameCanvas.screenWidth * 8 / 10;
            int n2 = IsoGameCanvas.screenHeight * 4 / 100;
            if (n2 % 2 != 0) {
                --n2;
            }
            final int n3 = IsoGameCanvas.screenHeight * 9 / 10;
            final int n4 = IsoGameCanvas.screenWidth / 10;
            final int n5 = IsoGameCanvas.screenWidth * 78 / 100;
            int n6 = IsoGameCanvas.screenHeight * 2 / 100;
            if (n6 % 2 != 0) {
                --n6;
            }
            int n7 = (IsoGameCanvas.screenWidth - n5) / 2;
            int n8 = n3 + n2 / 2 - n6 / 2;
            graphics.setColor(color);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            if (IsoGameCanvas.splashImage != null) {
                graphics.drawImage(IsoGameCanvas.splashImage, (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2, (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2, 0);
            }
            if (b) {
                drawAligned(graphics, getString(40), IsoGameCanvas.screenWidth >> 1, n3 - (IsoGameCanvas.height * 3 >> 1), 1);
            }
            graphics.setColor(color2);
            graphics.fillRect(n4, n3, n, n2);
            graphics.setColor(color3);
            int n9;
            // Under 100 px of height the inner bar rounds to 0 px, so progress fills the outer bar
            // instead.
            if (n6 > 0) {
                n9 = IsoGameCanvas.loadProgress * n5 / 100;
            }
            else {
                n7 = n4;
                n6 = n2;
                n8 = n3;
                n9 = IsoGameCanvas.loadProgress * n / 100;
            }
            graphics.fillRect(n7, n8, n9, n6);
        }
        else {
            graphics.setColor(color);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            drawHud(graphics);
        }
        if (IsoGameCanvas.state == 3 || IsoGameCanvas.state == 4) {
            final int e = BattleScene.gameType;
            final int am = BattleScene.getCurrentUnitType();
            final int f = BattleScene.getCurrentDelay();
            if (f != -1) {
                drawAligned(graphics, getString(f), 0, IsoGameCanvas.screenHeight / 40, 1);
            }
            if (e == 1 || (e == 2 && am == 2)) {
                final int k = BattleScene.getFirstHighNibble();
                MenuScreen.portraitSprites.drawPart(graphics, k, IsoGameCanvas.centerX, IsoGameCanvas.hudY / 4, false);
                final String[] wrapText = wrapText(getString(307), 0, IsoGameCanvas.screenWidth);
                int n12 = IsoGameCanvas.hudY / 2;
                for (int n13 = 0; n13 < wrapText.length; ++n13) {
                    drawAligned(graphics, wrapText[n13], 0, n12, 1);
                    n12 += IsoGameCanvas.height + 3;
                }
            }
            else if (e == 2 && (am == 3 || am == 5 || am == 4 || am == 6)) {
                final int j = BattleScene.getFirstHighNibble();
                MenuScreen.portraitSprites.drawPart(graphics, j, IsoGameCanvas.centerX, IsoGameCanvas.hudY / 4, false);
                final String[] wrapText2 = wrapText(BattleScene.playStatusLabel(), 0, IsoGameCanvas.screenWidth);
                int n14 = IsoGameCanvas.hudY / 2;
                for (int n15 = 0; n15 < wrapText2.length; ++n15) {
                    drawAligned(graphics, wrapText2[n15], 0, n14, 1);
                    n14 += IsoGameCanvas.height + 3;
                }
            }
            else if (e == 3) {
                final String[] wrapText3 = wrapText(BattleScene.playStatusLabel(), 0, IsoGameCanvas.screenWidth);
                final int n16 = wrapText3.length * (IsoGameCanvas.height + 3) - 3;
                int n17 = (IsoGameCanvas.hudY - n16) / 2;
                for (int n18 = 0; n18 < wrapText3.length; ++n18) {
                    drawAligned(graphics, wrapText3[n18], 0, n17, 1);
                    n17 += IsoGameCanvas.height + 3;
                }
            }
        }
    }
}
