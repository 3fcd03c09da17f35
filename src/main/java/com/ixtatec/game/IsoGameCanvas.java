/*
 * Runs a MIDP game on one canvas. A thread started by startGameThread executes run, which loads
 * settings, saved progress, language texts, the bitmap font and a MIDI track while a progress bar
 * is drawn, then loops forever at roughly 20 ms per frame. Each frame checks the cheat ring,
 * dispatches on the static state (menu, play, splashes, and the loading and teardown steps between
 * them), clears released keys, repaints and advances game time. Key callbacks only set
 * per-game-key flags, which the handlers read and consume during the frame. Texts come from a
 * per-language file decoded by getString and are drawn through drawChar, which also does all width
 * measuring; progress is kept in one record whose field order saveGame and run share.
 */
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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Only one instance is expected; the constructor stores it in instance, and the scenes reach it
 * and the static state without holding a reference.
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
    /**
     * File names of the three splash screens, indexed by splashIndex 0 to 2; the display
     * constructor fills it.
     */
    String[]                      splashImages;
    /**
     * Fill colour for each splash screen, with the same index as splashImages; paint clears the
     * whole screen with it before drawing the image.
     */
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
    /**
     * The MIDlet that owns this canvas; application properties are read through it, and state 6
     * calls its destroyApp.
     */
    protected static FF42D        midlet               = null;
    /**
     * Loading progress, between 0 and 100, shown by the progress screen.
     */
    protected static int          loadProgress         = 0;
    /**
     * Version number of this game.
     */
    protected static String       version              = "0.0.0";
    /**
     * Taken from the UNITYGAMECATALOGURL application property in run, and null when that property
     * is absent.
     */
    protected static String       catalogUrl;
    /**
     * Read from UNITYDEMOMODE through readBoolProperty, so it stays false unless the property is Y
     * or y.
     */
    protected static boolean      demoMode;
    /**
     * String that contains all the characters of this font. It is used to find the character
     * index in other arrays.
     */
    private static String         fontChars            = null;
    /**
     * Stores the characters of the texts used within the game.
     */
    private static byte[]         msgData              = null;
    /**
     * Toggled by the cheat code 2005, which works even when cheatsOn is false; while set, paint
     * draws fps in green near the lower left.
     */
    private static boolean        showFps              = false;
    /**
     * The <tt>SpriteSet</tt> instance used to draw each font character sprite.
     */
    private static SpriteSet      font                 = null;
    /**
     * Refers to the very same array as DEFAULT_KEY_MAP after construction. Even indices hold
     * device key codes, compared after a negative code is made positive, and odd indices hold game
     * key indices, which index keyDown, keyUp, keyRepeat and keyPressTime.
     */
    private static byte[]         keyMap;
    /**
     * Array of short holding the index of text in the <tt>msgData</tt> array.
     */
    private static short[]        msgOffs              = null;
    /**
     * Number of texts in the loaded language file, set by loadTextData and 0 before any text is
     * loaded.
     */
    private static int            msgCount;
    /**
     * Array of short holding the lengths of each text in the <tt>msgData</tt> array.
     */
    private static short[]        msgLens              = null;
    /**
     * One Player per track name created in run, in the same order; an entry stays null when its
     * resource could not be opened or the player could not be created.
     */
    private static Player[]       players;
    /**
     * Pairs of [start, end) text ids, one pair per section, read from the language file;
     * loadTextData keeps a text only when its id falls in the pair of a requested section.
     */
    private static int[]          textRanges;
    /**
     * Pixel separation between each character.
     */
    private static int            separation           = 0;
    /**
     * The player started last by playTrack; stopMusic stops and deallocates it and then sets this
     * back to null.
     */
    private static Player         currentPlayer;
    /**
     * Length of players; playTrack refuses any track number that is not below it.
     */
    private static int            playerCount;
    /**
     * Level (priority modulo trackPriorityRange) of the last track started; it is compared with
     * the level of each new request while that track is still in the STARTED state.
     */
    private static int            currentPriority;
    /**
     * Opened lazily by saveGame and by the loader in run, and set back to null after each use, so
     * the store is not left open between saves.
     */
    private static RecordStore    recordStore          = null;
    /**
     * Game time in ms at which the fade set by setPopupTimer ends, or 0 when none runs;
     * updateTimers zeroes it once gameTime has passed it.
     */
    private static int            popupTimer           = 0;
    /**
     * Game time in ms at which the message box expires, or 0 when no box is up; each show method
     * sets it to gameTime plus the duration it was given.
     */
    private static int            messageTimer         = 0;
    /**
     * While true, updateTimers leaves an expired message on screen, and drawMessageBox draws the
     * box even with messageTimer at 0; only clearMessage or setDialogOpen(false) clears it.
     */
    private static boolean        dialogOpen           = false;
    /**
     * Wrapped lines of the current message from wrapText; null means there is nothing to draw.
     */
    private static String[]       lines;
    /**
     * Outer rectangle of the message box; the show methods place it 5 px outside the text area on
     * every side, so boxWidth is the text width plus 10.
     */
    private static int            boxX;
    private static int            boxY;
    private static int            boxWidth;
    private static int            boxHeight;
    /**
     * Top left corner and width of the text area; drawMessageBox centers each line within
     * textWidth and steps down by height + 3 px per line.
     */
    private static int            textX;
    private static int            textY;
    private static int            textWidth;
    /**
     * Portrait sprite index drawn in the message box, or -1 for none; it is reset whenever the
     * message is cleared or expires.
     */
    private static int            iconId;
    private static int            iconX;
    private static int            iconY;
    /**
     * Index of the first hint character on screen; updateHint moves it one character forward for
     * every 200 ms of game time.
     */
    private static int            hintOffset           = 0;
    private static int            hintX;
    private static int            hintY;
    private static int            hintWidth;
    /**
     * Half the canvas height, taken before any FORCEDSCREENHEIGHT override, so it can differ from
     * screenHeight / 2 when that property is set.
     */
    public static int             centerY;
    /**
     * Indicates if the game allows cheat codes or not. Cheats are on unless the <i>CheatsOn</i> property is "N".
     */
    public static boolean         cheatsOn             = true;
    /**
     * Per-slot arrays, each of length 4 after initSlots and indexed by the slot number that
     * allocSlot, findSlot or findSlotFor return.
     */
    public static int[]           slotCounts;
    /**
     * Canvas width, replaced by FORCEDSCREENWIDTH when that property is set; centerX is computed
     * before that replacement.
     */
    public static int             screenWidth;
    public static int             screenHeight;
    public static int             centerX;
    /**
     * When set as loading finishes in state 3, the loop moves to state 4 and waits for game key 1
     * instead of entering play at once.
     */
    public static boolean         pendingRestart       = false;
    /**
     * Set by hideNotify in states 0 and 3; the loop then opens menu screen 4 from play, or screen
     * 5 from loading, on its next frame.
     */
    public static boolean         pauseRequested       = false;
    /**
     * True while a menu opened by startScene is up; showNotify then leaves game time stopped.
     */
    public static boolean         menuActive           = false;
    public static boolean         exitRequested        = false;
    public static Image           backgroundImage;
    /**
     * Game time at which the current scroll cycle of the hint began; updateHint measures the
     * offset from it.
     */
    public static int             hintStartTick        = 0;
    public static String          hintText;
    /**
     * Set by the first save of this instance that fails with a full record store; later failures
     * only raise saveFailures.
     */
    public static boolean         storageFull;
    public static int             gameStage;
    /**
     * Modulus applied to playTrack priorities; with 64, a priority of 70 becomes level 6.
     */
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
    /**
     * Sprite set loaded at the end of run, shifted by half its origin and passed to
     * BattleScene.initSlots.
     */
    public static SpriteSet       particles;
    /**
     * Text ids of the right and left soft key labels, or 1000 to hide a label; every changeState
     * call sets both.
     */
    public static int             softKeyRight         = 1000;
    public static int             softKeyLeft          = 1000;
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
    /**
     * Section numbers loaded while menus are shown; each one selects a [start, end) pair of
     * textRanges.
     */
    public static int[]           menuTextSections     = new int[] { 1, 3, 4, 0, 5, 6 };
    /**
     * Sections loaded when play starts in state 2; texts outside them read as empty strings until
     * state 5 reloads menuTextSections.
     */
    public static int[]           playTextSections     = new int[] { 1, 2, 3, 7, 6 };
    /**
     * Scene driven in states 0 and 3; state 2 writes its bestScore, so it must exist before that
     * state, and state 5 disposes it and sets it to null.
     */
    public static BattleScene     gameLogic;
    /**
     * Bitmap font loaded from menufont.png and menufont.dat in run; it also becomes font, and the
     * height of its first part sets height.
     */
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
    /**
     * Whether the device sends key repeat events, as reported by hasRepeatEvents in run.
     */
    public static boolean         repeatEvents;
    /**
     * Current game state, which determines the code that the game's execution flow must follow.
     */
    public static int             state                = 7;
    /**
     * Menu screen opened after state 5 has disposed the game logic.
     */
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
    /**
     * Image of the current splash, also drawn behind the progress bar; set to null when the last
     * splash ends.
     */
    static Image                  splashImage          = null;
    /**
     * Loaded only for the third splash and drawn at the splash image's top left, clamped to the
     * screen.
     */
    static Image                  logoImage            = null;
    /**
     * -1 before the first splash; the loop raises it to 0, 1 and 2 for the three splashes, and 3
     * ends them and opens menu screen 1.
     */
    static int                    splashIndex          = -1;
    /**
     * Raised by 1000 and reset to 0 by cheat codes, and compared with GameConfig.trialLimit in
     * mapOverlayCode.
     */
    static int                    score;
    /**
     * y of the soft key labels: screenHeight - height - 2, set in run once the font height is
     * known.
     */
    static int                    hudY;
    static int                    overlayRequest;
    static boolean                overlayHandled;
    static boolean                optionEnabled        = true;
    /**
     * Copy of BattleScene.secondaryIndex from the save, taken only when that value is not -1.
     */
    static int                    savedSecondaryIndex;
    /**
     * Set when a stage of unit type 0 or 1 is won; from then on every menu screen passes the
     * trial check of mapOverlayCode.
     */
    static boolean                dirtyFlag;
    /** The shop shows its introduction (screen 34) the first time it opens. */
    static boolean                tutorialSeen         = true;
    /**
     * True when no language is forced, so the player is allowed to choose one.
     */
    static boolean                languageChoice       = false;
    /**
     * True when no saved language exists and none is forced; run then opens menu screen 11 instead
     * of the splashes and skips the first save.
     */
    static boolean                askLanguage          = false;
    static int                    lastTextWidth;
    static int                    lastTextX;
    /**
     * Stored first in the save record; playTrack starts nothing while it is false.
     */
    static boolean                soundEnabled         = false;
    /**
     * System time of the last press of each game key, indexed by game key.
     */
    static long[]                 keyPressTime;
    /**
     * Set by keyPressed and cleared by the consume methods, by clearKeyFlags, by the splash skip,
     * and at the end of the frame in which the key was released.
     */
    static boolean[]              keyDown;
    static boolean[]              keyRepeat;
    /**
     * Set by keyReleased; the loop clears all three flags of that key at the end of the frame, so
     * a press and release inside one frame is still seen by the handlers.
     */
    static boolean[]              keyUp;
    /**
     * Current language of the interface being used.
     */
    static String                 language             = "EN";
    /**
     * Frames per second over the last sample span of more than 1000 ms of accumulated frame time.
     */
    protected int                 fps;
    protected long                lastSampleTime;
    protected int                 lastSampleFrame;
    protected long                timeAccumulator;
    /**
     * Count of saves that failed with a full store; only the first one sets storageFull.
     */
    private int                   saveFailures;
    /**
     * Game time at which the current splash appeared, or -1 before the first splash.
     */
    int                           splashStartTime;
    /**
     * The last five key codes pressed, used to enter cheat codes.
     */
    int[]                         keyBuffer;
    /**
     * Next slot of keyBuffer to write; once five keys have been pressed it is also the slot of the
     * oldest one.
     */
    int                           keyBufferIndex;

    /**
     * Chains to the three-flag constructor, which only calls super, so the fields set by the
     * display constructor stay unset.
     */
    IsoGameCanvas(final boolean unused) {
        this(false, false, false);
    }

    static void setSoftKeys(final int right, final int left) {
        IsoGameCanvas.softKeyRight = right;
        IsoGameCanvas.softKeyLeft = left;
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

    /**
     * Wall clock time since class initialisation, including paused periods, unlike getGameTime;
     * the int cast wraps after about 24.8 days.
     */
    protected static final int getElapsedMillis() {
        return (int)(System.currentTimeMillis() - IsoGameCanvas.startTime);
    }

    /**
     * Length of the last frame in ms, capped at 200 by the loop; the large initial value is
     * replaced only after the first frame ends.
     */
    protected static final int getFrameDelta() {
        return (int)IsoGameCanvas.frameDelta;
    }

    IsoGameCanvas(final boolean unused, final boolean unused2, final boolean unused3) {
        super();
    }

    /**
     * Commands are not handled; the game reads the keys through the key callbacks.
     */
    public void commandAction(final Command command, final Displayable d) {}

    /**
     * Time during which running was true, in ms, added frame by frame by the loop; message, fade,
     * hint and splash timers all count in it.
     */
    protected static final int getGameTime() {
        return (int)IsoGameCanvas.gameTime;
    }

    /**
     * The soft key labels are text ids, and 1000 hides one. softKeyRight is drawn right-aligned
     * 2 px from the right edge, and softKeyLeft is drawn 2 px from the left.
     */
    static void drawSoftKeys(final Graphics g) {
        if (IsoGameCanvas.softKeyRight != 1000) {
            final String label = getString(IsoGameCanvas.softKeyRight);
            drawString(g, label, IsoGameCanvas.screenWidth - measureText(label) - 2, IsoGameCanvas.hudY);
        }
        if (IsoGameCanvas.softKeyLeft != 1000) {
            drawString(g, getString(IsoGameCanvas.softKeyLeft), 2, IsoGameCanvas.hudY);
        }
    }

    /**
     * withMinutes puts minutes first, and withHundredths appends hundredths after a colon.
     * Example: 83456 ms with both flags gives "01:23:45". Minutes never roll into hours, and
     * millis * 100 overflows above 21474836 ms.
     */
    static String formatTime(final int millis, final boolean withMinutes, final boolean withHundredths) {
        String s = "";
        // Total hundredths come from millis * 100 / 1000, and % 100 keeps those within the current
        // second; 83456 ms gives 8345 % 100 = 45.
        final int hundredths = millis * 100 / 1000 % 100;
        final int totalSeconds = millis / 1000;
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds % 60;
        if (withMinutes) {
            if (minutes < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(minutes).append(":").toString();
        }
        if (seconds < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        s = new StringBuffer().append(s).append(seconds).toString();
        if (withHundredths) {
            s = new StringBuffer().append(s).append(":").toString();
            if (hundredths < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(hundredths).toString();
        }
        return s;
    }

    /**
     * Each position triggers one swap of two indices from FF42D.randomInt, so the result is always
     * a reordering of 0 to count - 1.
     */
    static int[] shuffledIndices(final int count, final boolean shuffle) {
        final int[] order = new int[count];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        if (shuffle) {
            for (int j = 0; j < order.length; ++j) {
                final int first = FF42D.randomInt(order.length);
                final int second = FF42D.randomInt(order.length);
                final int swapped = order[first];
                order[first] = order[second];
                order[second] = swapped;
            }
        }
        return order;
    }

    /**
     * Linear search over the code and index pairs; a code that is not in the map gives game key 0,
     * so every unmapped key shares the flags at index 0.
     */
    private static final byte mapKey(final int keyCode) {
        for (int i = 0; i < IsoGameCanvas.keyMap.length; i += 2) {
            if (keyCode == IsoGameCanvas.keyMap[i]) {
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

    /**
     * Only the first call starts a thread; gameThread is not cleared here, so later calls do
     * nothing.
     */
    public final void startGameThread() {
        if (IsoGameCanvas.gameThread == null) {
            (IsoGameCanvas.gameThread = new Thread(this)).start();
        }
    }

    /**
     * Stops game time while the canvas is hidden; in play (0) or loading (3) it also asks the loop
     * to open the pause menu on its next frame.
     */
    public void hideNotify() {
        if (IsoGameCanvas.state == 0 || IsoGameCanvas.state == 3) {
            IsoGameCanvas.pauseRequested = true;
        }
        IsoGameCanvas.running = false;
    }

    /**
     * Takes the first of the four slots whose id is -1 and returns its index, or -1 when all are
     * taken; initSlots must have run first.
     */
    public static int allocSlot(final int id, final int key) {
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == -1) {
                IsoGameCanvas.slotIds[i] = id;
                IsoGameCanvas.slotKeys[i] = key;
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs both id and key to match, so two slots with the same id but different keys are told
     * apart.
     */
    public static int findSlot(final int id, final int key) {
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == id && IsoGameCanvas.slotKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Id 6 shares the slot of id 1. The first slot holding that id wins, then the first slot with
     * id 0, else slot 0; with ids {-1, 3, 0, 1}, id 6 gives 3 and id 5 gives 2.
     */
    public static int findSlotFor(final int id) {
        final int sharedId = (id == 6) ? 1 : id;
        for (int i = 0; i < 4; ++i) {
            if (IsoGameCanvas.slotIds[i] == sharedId) {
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
     * Records the request, then replaces the code when trial mode is on, music is not off and
     * score is above GameConfig.trialLimit: 561 without GameConfig.trialOption, 56 with it.
     * Otherwise keyCode comes back unchanged.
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
     * Reports a press or a repeat and clears both, so the same input is handled once.
     */
    static boolean consumeAnyKey(final int key) {
        final boolean active = IsoGameCanvas.keyDown[key] || IsoGameCanvas.keyRepeat[key];
        IsoGameCanvas.keyDown[key] = false;
        IsoGameCanvas.keyRepeat[key] = false;
        return active;
    }

    /**
     * Only a fresh press counts here, yet the repeat flag is cleared as well, so a held key does
     * not show as active again until the device repeats it.
     */
    static boolean consumePressed(final int key) {
        final boolean active = IsoGameCanvas.keyDown[key];
        IsoGameCanvas.keyDown[key] = false;
        IsoGameCanvas.keyRepeat[key] = false;
        return active;
    }

    /**
     * keyUp is left as it is, so a release already seen in this frame still clears the key at
     * frame end.
     */
    public static void clearKeyFlags() {
        for (int i = 0; i < IsoGameCanvas.keyDown.length; ++i) {
            IsoGameCanvas.keyDown[i] = false;
            IsoGameCanvas.keyRepeat[i] = false;
        }
    }

    /**
     * Must run before allocSlot, findSlot, findSlotFor and copySlot; an id of -1 marks a free
     * slot.
     */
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
     * Leaves a menu for the given state: game time runs again, the menu is released and dropped,
     * and for play (0) restoreHud undoes the captureHud done before the pause menu opened.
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
     * Stops game time and opens a new menu on the given screen; the state becomes 1 first, so the
     * loop sends input to the new menu from the next frame.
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

    /**
     * Public entry point; the protected three-argument constructor does the setup.
     */
    public IsoGameCanvas(final Display display, final FF42D midlet) {
        this(display, midlet, false);
    }

    public static void copySlot(final int slot) {
        final int id = IsoGameCanvas.slotIds[slot];
        final int key = IsoGameCanvas.slotKeys[slot];
        // The slot is marked free during the lookup, so findSlotFor finds another slot with the
        // same id rather than this one. The ids are restored before copying.
        IsoGameCanvas.slotIds[slot] = -1;
        IsoGameCanvas.slotKeys[slot] = -1;
        final int source = findSlotFor(id);
        IsoGameCanvas.slotIds[slot] = id;
        IsoGameCanvas.slotKeys[slot] = key;
        // Array and sprite set references are shared, not copied, so after this both slots point
        // at the same data, extra and buffer arrays.
        IsoGameCanvas.slotSprites[slot] = IsoGameCanvas.slotSprites[source];
        IsoGameCanvas.slotCounts[slot] = IsoGameCanvas.slotCounts[source];
        IsoGameCanvas.slotLevels[slot] = IsoGameCanvas.slotLevels[source];
        IsoGameCanvas.slotStates[slot] = IsoGameCanvas.slotStates[source];
        IsoGameCanvas.slotTimers[slot] = IsoGameCanvas.slotTimers[source];
        IsoGameCanvas.slotCounters[slot] = IsoGameCanvas.slotCounters[source];
        IsoGameCanvas.slotData[slot] = IsoGameCanvas.slotData[source];
        IsoGameCanvas.slotExtra[slot] = IsoGameCanvas.slotExtra[source];
        IsoGameCanvas.slotBuffers[slot] = IsoGameCanvas.slotBuffers[source];
    }

    /**
     * Expires the message box and the fade once gameTime has passed their end time; an open dialog
     * keeps the message alive. The test is strict, so a message ending at 5000 is still shown in a
     * frame at game time 5000.
     */
    public static void updateTimers() {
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

    /**
     * Asks the single instance to repaint; the loop also repaints every frame.
     */
    static void refresh() {
        IsoGameCanvas.instance.repaint();
    }

    /**
     * Unlike expiry in updateTimers, this also closes an open dialog.
     */
    public static void clearMessage() {
        IsoGameCanvas.messageTimer = 0;
        IsoGameCanvas.lines = null;
        IsoGameCanvas.iconId = -1;
        IsoGameCanvas.dialogOpen = false;
    }

    /**
     * With hintText null, drawHint draws nothing and updateHint must not be called.
     */
    public static void clearHint() {
        IsoGameCanvas.hintOffset = 0;
        IsoGameCanvas.hintStartTick = 0;
        IsoGameCanvas.hintText = null;
    }

    /**
     * Errors from the player are swallowed, and currentPlayer is cleared in any case so the next
     * playTrack starts without a stale player.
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

    /**
     * Drops the references to the slot arrays; initSlots must run again before any slot is
     * allocated or looked up.
     */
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

    /**
     * The offset is one character per 200 ms since hintStartTick, and the cycle restarts once it
     * reaches the text's end; 1300 ms gives offset 6, past the six padding spaces that showHint
     * adds. hintText must not be null.
     */
    public static void updateHint() {
        IsoGameCanvas.hintOffset = ((int)IsoGameCanvas.gameTime - IsoGameCanvas.hintStartTick) / 200;
        if (IsoGameCanvas.hintOffset >= IsoGameCanvas.hintText.length()) {
            IsoGameCanvas.hintOffset = 0;
            IsoGameCanvas.hintStartTick = (int)IsoGameCanvas.gameTime;
        }
    }

    /**
     * The six leading spaces mean each scroll cycle starts with blank space before the text.
     */
    public static void showHint(final String s, final int x, final int y, final int width) {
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
     * Looks up "/" + str on the class path through the String class; any error counts as missing,
     * and a found stream is closed at once.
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

    /**
     * Returns null when the resource is missing or the lookup fails; the caller owns the stream
     * and closes it.
     */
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
     * Collects garbage first to free memory for the image, and returns null for a missing or
     * undecodable file instead of throwing.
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
     * Every state change resets both soft key labels: play (0) takes the BattleScene defaults, and
     * any other state hides both.
     */
    public static void changeState(final int state) {
        int rightText = 1000;
        int leftText = 1000;
        if (state == 0) {
            rightText = BattleScene.getDefaultSoftKeyRight();
            leftText = BattleScene.getDefaultSoftKeyLeft();
        }
        IsoGameCanvas.state = state;
        setSoftKeys(rightText, leftText);
    }

    /**
     * Negative device codes are made positive before lookup, as in keyPressed.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        IsoGameCanvas.keyUp[mapKey(keyCode)] = true;
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        IsoGameCanvas.keyRepeat[mapKey(keyCode)] = true;
    }

    /**
     * Only Y, y, N and n change the result; a missing property or any other text returns value unchanged.
     */
    static boolean readBoolProperty(final String name, boolean value) {
        final String property = IsoGameCanvas.midlet.getAppProperty(name);
        if (property != null) {
            // Surrounding whitespace is trimmed, so " Y " also counts as yes.
            final String trimmed = property.trim();
            if (trimmed.equals("Y") || trimmed.equals("y")) {
                value = true;
            }
            if (trimmed.equals("N") || trimmed.equals("n")) {
                value = false;
            }
        }
        return value;
    }

    /**
     * Sums from the last character back: a space adds glyph 0's width without separation, a
     * character missing from fontChars adds nothing, and any other glyph adds its width plus
     * separation, trailing one included. measureString differs by also treating a no-break space
     * as a space and dropping one separation.
     */
    public static int measureText(final String s) {
        int width = 0;
        int length = s.length();
        while (length-- > 0) {
            final char c = s.charAt(length);
            if (c != ' ') {
                final int index = IsoGameCanvas.fontChars.indexOf(c);
                if (index == -1) {
                    continue;
                }
                width += IsoGameCanvas.font.getWidth(index) + IsoGameCanvas.separation;
            }
            else {
                width += IsoGameCanvas.font.getWidth(0);
            }
        }
        return width;
    }

    /**
     * Draws one glyph when graphics is given and returns the pen advance; with null graphics it
     * only measures. A space or no-break space advances by glyph 0's width and draws nothing, and
     * a character missing from fontChars advances 0.
     */
    protected static final int drawChar(final Graphics graphics, final char c, final int x, final int y) {
        if (c != ' ' && c != '\u00a0') {
            final int index = IsoGameCanvas.fontChars.indexOf(c);
            if (index != -1) {
                final int advance = IsoGameCanvas.font.getWidth(index) + IsoGameCanvas.separation;
                if (graphics != null) {
                    IsoGameCanvas.font.drawPart(graphics, index, x, y, false);
                }
                return advance;
            }
            return 0;
        }
        return IsoGameCanvas.font.getWidth(0);
    }

    /**
     * serviceRepaints waits for the paint, so the bar updates even while run is busy loading on
     * this same thread.
     */
    final void setProgress(final int percent) {
        IsoGameCanvas.loadProgress = percent;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * With gameTime at 4000 and a duration of 500, the fade ends once game time passes 4500.
     */
    public static void setPopupTimer(final int duration) {
        IsoGameCanvas.popupTimer = (int)IsoGameCanvas.gameTime + duration;
    }

    static boolean isKeyActive(final int key) {
        return IsoGameCanvas.keyDown[key] || IsoGameCanvas.keyRepeat[key];
    }

    static String readAppProperty(final String name) {
        return IsoGameCanvas.midlet.getAppProperty(name);
    }

    /**
     * Unlike setProgress this does not repaint; the new value shows at the next paint.
     */
    static void setProgressAndGc(final int percent) {
        IsoGameCanvas.loadProgress = percent;
        System.gc();
    }

    public static void setDialogOpen(final boolean open) {
        IsoGameCanvas.dialogOpen = open;
    }

    public static final void setRunning(final boolean running) {
        IsoGameCanvas.running = running;
    }

    /**
     * Same test as isKeyActive: a press or a repeat.
     */
    static boolean isKeyHeld(final int key) {
        return isKeyActive(key);
    }

    /**
     * Resumes game time unless a menu is up, and drops key flags left over from before the canvas
     * was hidden.
     */
    public void showNotify() {
        if (!IsoGameCanvas.menuActive) {
            IsoGameCanvas.running = true;
        }
        clearKeyFlags();
    }

    /**
     * Subtracts the separation after the last glyph; glyphs of width 5 and 6 with separation 1
     * give 6 + 7 - 1 = 12. An empty string gives -separation.
     */
    public static int measureString(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += drawChar(null, s.charAt(i), 0, 0);
        }
        return width - IsoGameCanvas.separation;
    }

    /**
     * Keeps the trailing separation, unlike measureString; the range must lie inside chars.
     */
    public static int measureChars(final char[] chars, final int offset, final int length) {
        int width = 0;
        for (int i = offset; i < offset + length; ++i) {
            width += drawChar(null, chars[i], 0, 0);
        }
        return width;
    }

    /**
     * Moves x along by each glyph's advance from drawChar; there is no wrapping or clipping.
     */
    protected static final void drawString(final Graphics graphics, final String s, int x, final int y) {
        for (int i = 0; i < s.length(); ++i) {
            x += drawChar(graphics, s.charAt(i), x, y);
        }
    }

    /**
     * Flag 1 centers the text on centerX and ignores x; flag 8 moves the text left by its own
     * width. The x actually used is returned and kept in lastTextX.
     */
    protected static final int drawAligned(final Graphics graphics, final String s, final int x, final int y, final int flags) {
        IsoGameCanvas.lastTextWidth = measureText(s);
        IsoGameCanvas.lastTextX = x;
        if ((flags & 0x1) != 0x0) {
            // Centering ignores x: with centerX 88 and a 40 px text, the text starts at 68.
            IsoGameCanvas.lastTextX = IsoGameCanvas.centerX - IsoGameCanvas.lastTextWidth / 2;
        }
        if ((flags & 0x8) != 0x0) {
            IsoGameCanvas.lastTextX -= measureText(s);
        }
        drawString(graphics, s, IsoGameCanvas.lastTextX, y);
        return IsoGameCanvas.lastTextX;
    }

    /**
     * Places a portrait in the current box, 5 px in from its top left plus the offsets, and grows
     * the box when the portrait needs more height, moving the text down by half the growth. Box
     * height 40, dy 0 and a 50 px sprite give needed 60, textY + 10 and box height 60. Call it
     * after a show method.
     */
    public static void showMessageIcon(final int icon, final int dx, final int dy) {
        IsoGameCanvas.iconId = icon;
        final int left = IsoGameCanvas.boxX + 5 + dx;
        final int top = IsoGameCanvas.boxY + 5 + dy;
        IsoGameCanvas.iconX = left + MenuScreen.portraitSprites.getOriginX() / 2;
        IsoGameCanvas.iconY = top + MenuScreen.portraitSprites.getOriginY() / 2;
        final int needed = dy + MenuScreen.portraitSprites.getHeight(icon) + 10;
        if (needed > IsoGameCanvas.boxHeight) {
            IsoGameCanvas.textY = (needed - IsoGameCanvas.boxHeight) / 2 + IsoGameCanvas.textY;
            IsoGameCanvas.boxHeight = needed;
        }
    }

    /**
     * Centers the text on (cx, cy). Each line takes height + 3 px, less 3 after the last: with
     * height 10 and three lines the text is 36 px tall and the box 46.
     */
    public static void showCenteredMessage(final String s, final int cx, final int cy, final int w, final int duration) {
        final int left = cx - (w >> 1);
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            final int textHeight = IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3;
            IsoGameCanvas.boxX = left - 5;
            final int top = cy - (textHeight >> 1);
            IsoGameCanvas.boxY = top - 5;
            IsoGameCanvas.boxWidth = w + 10;
            IsoGameCanvas.boxHeight = textHeight + 10;
            IsoGameCanvas.textX = left;
            IsoGameCanvas.textY = top;
            IsoGameCanvas.textWidth = w;
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + duration;
        }
    }

    /**
     * The text's top left is (x, y), and the box reaches 5 px beyond the text on every side, its
     * height following the number of lines.
     */
    public static void showMessageAt(final String s, final int x, final int y, final int w, final int duration) {
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            IsoGameCanvas.boxX = x - 5;
            IsoGameCanvas.boxWidth = w + 10;
            IsoGameCanvas.boxY = y - 5;
            IsoGameCanvas.textX = x;
            IsoGameCanvas.textY = y;
            IsoGameCanvas.textWidth = w;
            IsoGameCanvas.boxHeight = IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3 + 10;
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + duration;
        }
    }

    /**
     * The caller gives the box size and the text offset inside it; the text still wraps to width
     * w.
     */
    public static void showBoxMessage(final String s, final int x, final int y, final int boxW, final int boxH, final int textDx, final int textDy, final int w, final int duration) {
        IsoGameCanvas.lines = wrapText(s, 0, w);
        if (IsoGameCanvas.lines != null) {
            IsoGameCanvas.boxX = x - 5;
            IsoGameCanvas.boxY = y - 5;
            IsoGameCanvas.boxWidth = boxW + 10;
            IsoGameCanvas.boxHeight = boxH + 10;
            IsoGameCanvas.textX = x + textDx;
            IsoGameCanvas.textY = y + textDy;
            IsoGameCanvas.textWidth = w;
            // The box keeps at least height boxH and grows only when the text, starting textDy
            // below the top, needs more.
            final int needed = textDy + IsoGameCanvas.lines.length * (IsoGameCanvas.height + 3) - 3 + 10;
            if (needed > IsoGameCanvas.boxHeight) {
                IsoGameCanvas.boxHeight = needed;
            }
            IsoGameCanvas.messageTimer = (int)IsoGameCanvas.gameTime + duration;
        }
    }

    /**
     * A digit key stores its raw code in lastKey, any other key its game key index, and every
     * press, mapped or not, enters the five-entry ring used for cheat codes.
     */
    protected void keyPressed(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            IsoGameCanvas.lastKey = keyCode;
        }
        // The raw code goes into the ring, before sign folding, because the cheat check compares
        // entries with KEY_POUND and KEY_NUM0.
        this.keyBuffer[this.keyBufferIndex] = keyCode;
        if (++this.keyBufferIndex == 5) {
            this.keyBufferIndex = 0;
        }
        int code;
        if (keyCode < 0) {
            code = -keyCode;
        }
        else {
            code = keyCode;
        }
        final byte gameKey = mapKey(code);
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            IsoGameCanvas.lastKey = gameKey;
        }
        // Both are indexed by game key, so an unmapped key lands on index 0.
        IsoGameCanvas.keyPressTime[gameKey] = System.currentTimeMillis();
        IsoGameCanvas.keyDown[gameKey] = true;
    }

    /**
     * Draws the characters from hintOffset that fit in hintWidth, then, when the whole remainder
     * fits, the start of the text right after it, so the scroll reads as a loop.
     */
    public static void drawHint(final Graphics graphics) {
        if (IsoGameCanvas.hintText != null) {
            int wrapCount = 0;
            int shownCount = 0;
            final char[] charArray = IsoGameCanvas.hintText.toCharArray();
            int i = IsoGameCanvas.hintOffset;
            int shownWidth = 0;
            while (i <= IsoGameCanvas.hintText.length()) {
                shownWidth = measureChars(charArray, IsoGameCanvas.hintOffset, i - IsoGameCanvas.hintOffset);
                // After a break here shownWidth exceeds hintWidth and the wrap below is skipped;
                // only when the whole remainder fits does shownWidth end as its full width.
                if (shownWidth > IsoGameCanvas.hintWidth) {
                    break;
                }
                shownCount = i - IsoGameCanvas.hintOffset;
                ++i;
            }
            if (shownCount > 0) {
                drawString(graphics, new String(charArray, IsoGameCanvas.hintOffset, shownCount), IsoGameCanvas.hintX, IsoGameCanvas.hintY);
            }
            // wrap around and draw the start of the text after its end
            if (shownWidth < IsoGameCanvas.hintWidth) {
                for (int j = 0; j <= IsoGameCanvas.hintText.length(); ++j) {
                    if (measureChars(charArray, 0, j) + shownWidth > IsoGameCanvas.hintWidth) {
                        break;
                    }
                    wrapCount = j;
                }
                if (wrapCount > 0) {
                    drawString(graphics, new String(charArray, 0, wrapCount), IsoGameCanvas.hintX + shownWidth, IsoGameCanvas.hintY);
                }
            }
        }
    }

    /**
     * Ids above 1000 with a menu open are turned into a table id by the menu's buildMessage, and
     * 999 from it returns the menu's dialogText. Texts are decoded from UTF-8 bytes in msgData; an
     * out-of-range id or a missing table returns "" through the catch.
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
            // The length counts bytes, which is an upper bound on the chars, as each char takes at
            // least one byte.
            final char[] chars = new char[length];
            while (pos < end) {
                int ch = IsoGameCanvas.msgData[pos++] & 0xff;
                // two and three byte UTF-8 sequences
                if (ch >= 128) {
                    int high;
                    if (ch >= 224) {
                        // Two-byte example: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
                        high = (ch & 0xf) << 12 | (IsoGameCanvas.msgData[pos++] & 0x3f) << 6;
                    }
                    else {
                        high = (ch & 0x1f) << 6;
                    }
                    ch = high | IsoGameCanvas.msgData[pos++] & 0x3f;
                }
                chars[count++] = (char)ch;
            }
            final String text = new String(chars, 0, count);
            // Text 95 is returned with the MIDlet name, vendor and version put before it, one per
            // line.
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
        // Bytes 0 and 1 are kept for the stored length, so the file is read from index 2 on.
        int size = 2;
        try {
            int capacity = 0;
            int remaining = -1;
            try {
                capacity = 4096;
                data = new byte[4096];
                final DataInputStream in = new DataInputStream(openResource(imageName));
                try {
                    // remaining is -1 until the end marker is found. It is set to 5 and
                    // decremented in the same step, leaving 4, so exactly the four bytes after the
                    // marker are read before the loop ends.
                    while (remaining != 0) {
                        data[size] = in.readByte();
                        // The buffer grows by 1024 bytes whenever it fills, except when remaining
                        // is 1, as the loop ends after that byte.
                        if (++size == capacity && remaining != 1) {
                            final byte[] grown = new byte[capacity + 1024];
                            System.arraycopy(data, 0, grown, 0, size);
                            data = grown;
                            capacity += 1024;
                        }
                        // stop after the IEND chunk type and its CRC
                        if (size > 4 && data[size - 1] == 68 && data[size - 2] == 78 && data[size - 3] == 69 && data[size - 4] == 73) {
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
            // Trims the buffer to the bytes read, unless reading stopped exactly at capacity.
            if (size != capacity) {
                final byte[] trimmed = new byte[size];
                System.arraycopy(data, 0, trimmed, 0, size);
                data = trimmed;
            }
            // The total size, these two bytes included, is stored low byte first: 1234 gives 210
            // and 4. Only sizes below 65536 fit.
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
            // Palette file: an int count of palette bytes, an int that is skipped, then count
            // bytes plus 4 more, which overwrite the 4 bytes after the palette data, where a PNG
            // chunk keeps its CRC.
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
            // Finds the first match of the four chunk type bytes; the palette data starts right
            // after them. The chunk length field is not rewritten, so the new palette must be
            // exactly as long as the old one.
            while (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69) {
                ++pos;
            }
            pos += 4;
            for (int i = 0; i < paletteLength; ++i) {
                data[pos++] = palette[i];
            }
            data[pos++] = palette[paletteLength];
            data[pos++] = palette[paletteLength + 1];
            data[pos++] = palette[paletteLength + 2];
            data[pos] = palette[paletteLength + 3];
            // Rebuilds the size from the two leading bytes and subtracts them to get the PNG's
            // length: 210 and 4 give 1234 - 2 = 1232.
            final int length = (data[1] << 8 & 0xff00) + (data[0] & 0xff) - 2;
            System.gc();
            return Image.createImage(data, 2, length);
        }
        catch (Throwable t) {}
        return null;
    }

    /**
     * Builds the splash lists, cheat ring, key map and key flag arrays and then shows this canvas;
     * game data loads later in run.
     */
    protected IsoGameCanvas(final Display display, final FF42D midlet, final boolean unused) {
        this();
        this.fps = 0;
        this.timeAccumulator = 0L;
        this.lastSampleTime = 0L;
        this.lastSampleFrame = 0;
        this.splashImages = new String[] { "splash1.png", "splash2.png", "splash3.png" };
        this.splashColors = new int[] { 16777215, 16777215, 0 };
        this.splashStartTime = -1;
        this.keyBuffer = new int[5];
        this.keyBufferIndex = 0;
        IsoGameCanvas.instance = this;
        IsoGameCanvas.midlet = midlet;
        // keyMap is the DEFAULT_KEY_MAP array object itself, so the swap below changes that public
        // array in place.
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
        // One flag per keyMap pair; game key indices are used directly as indices into these
        // arrays.
        IsoGameCanvas.keyPressTime = new long[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyDown = new boolean[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyUp = new boolean[IsoGameCanvas.keyMap.length / 2];
        IsoGameCanvas.keyRepeat = new boolean[IsoGameCanvas.keyMap.length / 2];
        display.setCurrent(this);
    }

    /**
     * Returns true when the request was accepted and a start was attempted, and false when there
     * are no players, the track is out of range, sound is off, the player is missing or the
     * priority is refused.
     */
    protected static final boolean playTrack(final int track, final int priority, final boolean loop) {
        if (IsoGameCanvas.players != null && track < IsoGameCanvas.playerCount) {
            boolean play = true;
            final int level = priority % IsoGameCanvas.trackPriorityRange;
            if (!IsoGameCanvas.soundEnabled) {
                play = false;
            }
            if (play) {
                final Player player = IsoGameCanvas.players[track];
                if (player == null) {
                    play = false;
                }
                else {
                    play = true;
                }
                // While a track plays, a request with a higher priority number is refused, and an
                // equal or lower one replaces it.
                if (level > IsoGameCanvas.currentPriority && null != IsoGameCanvas.currentPlayer && Player.STARTED == IsoGameCanvas.currentPlayer.getState()) {
                    play = false;
                }
                if (play) {
                    try {
                        stopMusic();
                        if (null != IsoGameCanvas.currentPlayer && IsoGameCanvas.currentPlayer != player) {
                            IsoGameCanvas.currentPlayer.deallocate();
                        }
                        IsoGameCanvas.currentPlayer = player;
                        IsoGameCanvas.currentPlayer.realize();
                        if (loop) {
                            // A loop count of -1 repeats the track until it is stopped; otherwise
                            // it plays once.
                            IsoGameCanvas.currentPlayer.setLoopCount(-1);
                        }
                        IsoGameCanvas.currentPlayer.start();
                        IsoGameCanvas.currentPriority = level;
                    }
                    catch (Exception ex) {}
                }
            }
            return play;
        }
        return false;
    }

    /**
     * Writes settings and progress into record 1 of the store "ISOGAME", creating the store when
     * needed. The record has no tags, so the field order must match the loader in run exactly; a
     * field added here needs the same read there.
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
                // Language is stored as two bytes, or two zeros for none, which the loader turns
                // back into null.
                if (IsoGameCanvas.language != null && IsoGameCanvas.language.length() >= 2) {
                    dataOutputStream.writeByte(IsoGameCanvas.language.charAt(0));
                    dataOutputStream.writeByte(IsoGameCanvas.language.charAt(1));
                }
                else {
                    dataOutputStream.writeByte(0);
                    dataOutputStream.writeByte(0);
                }
                dataOutputStream.writeInt(BattleScene.currentValue);
                // Only non-null stages are written and the loader skips the same entries, so both
                // sides need the same stages to be null.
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
                // The first save adds the record, which gets id 1 in a new store; later saves
                // overwrite record 1.
                if (IsoGameCanvas.recordStore.getNumRecords() == 0) {
                    IsoGameCanvas.recordStore.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    IsoGameCanvas.recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
        }
        catch (RecordStoreFullException ex) {
            // Only the first full-store failure of this instance raises storageFull; other errors
            // are ignored and that save is lost.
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
        // Cleared even when opening failed, so the next save tries to open the store again.
        IsoGameCanvas.recordStore = null;
        System.gc();
    }

    public final void run() {
        // Configuration is set up first, since the language and trial settings read further down
        // come from GameConfig.
        GameConfig.init(IsoGameCanvas.midlet);
        super.enableFullScreen();
        // State 8 makes paint draw the loading bar while the steps below report 0 to 100.
        changeState(8);
        this.setProgress(0);
        BattleScene.initTables();
        IsoGameCanvas.running = true;
        final String versionProperty = IsoGameCanvas.midlet.getAppProperty("MIDlet-Version");
        if (versionProperty != null) {
            IsoGameCanvas.version = versionProperty.trim();
        }
        IsoGameCanvas.cheatsOn = readBoolProperty("CheatsOn", true);
        IsoGameCanvas.repeatEvents = this.hasRepeatEvents();
        IsoGameCanvas.screenWidth = this.getWidth();
        IsoGameCanvas.screenHeight = this.getHeight();
        // Centers come from the real canvas size; the forced sizes below replace only screenWidth
        // and screenHeight.
        IsoGameCanvas.centerX = IsoGameCanvas.screenWidth >> 1;
        IsoGameCanvas.centerY = IsoGameCanvas.screenHeight >> 1;
        final String forcedWidth = IsoGameCanvas.midlet.getAppProperty("FORCEDSCREENWIDTH");
        if (forcedWidth != null) {
            // Integer.parseInt throws on text that is not a number, and nothing here catches it.
            IsoGameCanvas.screenWidth = Integer.parseInt(forcedWidth.trim());
        }
        IsoGameCanvas.splashImage = loadImage(this.splashImages[0]);
        final String forcedHeight = IsoGameCanvas.midlet.getAppProperty("FORCEDSCREENHEIGHT");
        if (forcedHeight != null) {
            IsoGameCanvas.screenHeight = Integer.parseInt(forcedHeight.trim());
        }
        IsoGameCanvas.catalogUrl = IsoGameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL");
        IsoGameCanvas.demoMode = readBoolProperty("UNITYDEMOMODE", false);
        // Cleared so that a missing save leaves language null, which the language step below
        // treats as not chosen yet.
        IsoGameCanvas.language = null;
        FF42D.loadData();
        boolean loaded = false;
        try {
            if (IsoGameCanvas.recordStore == null) {
                // Opened without create, so a missing store throws and leaves loaded false. That
                // later makes the game write a fresh record.
                IsoGameCanvas.recordStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (IsoGameCanvas.recordStore != null) {
                // Reads record 1 in the order saveGame writes it. A missing store, a missing
                // record or a short record throws and leaves loaded false, but values read before
                // the failure stay assigned.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(IsoGameCanvas.recordStore.getRecord(1)));
                IsoGameCanvas.soundEnabled = dataInputStream.readBoolean();
                final byte first = dataInputStream.readByte();
                final byte second = dataInputStream.readByte();
                String language;
                if (first != 0 && second != 0) {
                    language = new StringBuffer().append("").append((char)first).append((char)second).toString();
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
                loaded = true;
            }
            else {
                loaded = false;
            }
        }
        catch (Exception ex) {
            loaded = false;
        }
        this.setProgress(20);
        // Language order: English when forced and trial mode is not 2, else UNITYFORCELANGUAGE,
        // else the saved language, else English with the chooser shown first.
        if (GameConfig.forceEnglish && GameConfig.trialMode != 2) {
            IsoGameCanvas.askLanguage = false;
            IsoGameCanvas.language = "EN";
            IsoGameCanvas.languageChoice = false;
        }
        else {
            final String forcedLanguage = IsoGameCanvas.midlet.getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLanguage == null) {
                IsoGameCanvas.languageChoice = true;
                if (IsoGameCanvas.language == null) {
                    IsoGameCanvas.askLanguage = true;
                    IsoGameCanvas.language = "EN";
                }
            }
            else {
                IsoGameCanvas.language = forcedLanguage;
            }
        }
        GameConfig.setLanguage(IsoGameCanvas.midlet, IsoGameCanvas.language);
        this.setProgress(40);
        // Texts and the font must be in place before the first getString or drawString, which is
        // why they load before the menu.
        loadTextData(IsoGameCanvas.language, IsoGameCanvas.menuTextSections);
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
        // Glyph i of the font draws character i of this string, so its order must match the parts
        // in menufont.dat.
        IsoGameCanvas.fontChars = "0123456789'\",()/\\?¿.:!¡+-#%$@©ºABCDEFGHIJKLMNOPQRSTUVWXYZßÂÊÎÔÛÁÉÍÓÚÀÈÌÒÙÄËÏÖÜÑÇçabcdefghijklmnopqrstuvwxyzâêîôûáéíóúàèìòùäëïöüñ_;«»„®’”£&€“";
        IsoGameCanvas.font = IsoGameCanvas.menuFont;
        IsoGameCanvas.separation = 1;
        IsoGameCanvas.height = IsoGameCanvas.menuFont.getHeight(0);
        IsoGameCanvas.currentScene = new MenuScreen(false, false, false);
        this.setProgress(80);
        IsoGameCanvas.currentScene.loadAssets();
        // A single track, so playTrack accepts only track 0.
        final String[] trackNames = { "title" };
        IsoGameCanvas.playerCount = trackNames.length;
        IsoGameCanvas.players = new Player[IsoGameCanvas.playerCount];
        for (int track = 0; track < IsoGameCanvas.playerCount; ++track) {
            if (trackNames[track] != null) {
                try {
                    // A missing resource or a failing player ends in the catch and leaves
                    // players[track] null, which playTrack treats as nothing to play.
                    final DataInputStream stream = openResource(trackNames[track]);
                    try {
                        IsoGameCanvas.players[track] = Manager.createPlayer(stream, "audio/midi");
                        if (IsoGameCanvas.players[track] != null) {
                            IsoGameCanvas.players[track].realize();
                        }
                    }
                    finally {
                        stream.close();
                    }
                }
                catch (Throwable t) {}
            }
        }
        this.setProgress(100);
        // Without a language question a fresh install is saved now and the splashes start;
        // otherwise the language menu, screen 11, comes first.
        if (!IsoGameCanvas.askLanguage) {
            if (!loaded) {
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
        // The soft key position needs height, which is known only once the font is loaded.
        IsoGameCanvas.hudY = IsoGameCanvas.screenHeight - IsoGameCanvas.height - 2;
        while (true) {
            final long frameStart = System.currentTimeMillis();
            // The '#' must sit in the oldest of the last five entries, with the four newer ones as
            // digits; the '#' slot is zeroed once the code is read or rejected, so it is not
            // checked again next frame.
            final int oldest = this.keyBufferIndex;
            // '#' followed by four digits enters a cheat code
            cheatCheck: {
                if (this.keyBuffer[oldest] == KEY_POUND) {
                    int code = 0;
                    int base = oldest;
                    for (int i = 1; i < 5; ++i) {
                        // Wraps the read index around the five-slot ring. Example: with oldest = 3
                        // the digits come from slots 4, 0, 1 and 2.
                        if (base + i == 5) {
                            base -= 5;
                        }
                        final int digit = this.keyBuffer[base + i] - KEY_NUM0;
                        if (digit < 0 || digit > 9) {
                            this.keyBuffer[oldest] = 0;
                            break cheatCheck;
                        }
                        code = code * 10 + digit;
                    }
                    // 2005 works whatever cheatsOn says; the other codes need cheats on.
                    if (code == 2005) {
                        IsoGameCanvas.showFps = !IsoGameCanvas.showFps;
                    }
                    if (IsoGameCanvas.cheatsOn) {
                        if (code == 6736) {
                            MenuScreen.hasSaveSlot = true;
                            BattleScene.initFlags();
                        }
                        if (code == 9473) {
                            GameConfig.applyCheat();
                        }
                        if (code == 2277) {
                            BattleScene.resetUnitFlags();
                        }
                        if (code == 2274) {
                            BattleScene.raiseModeCount();
                        }
                        if (code == 7668) {
                            IsoGameCanvas.score += 1000;
                        }
                        if (code == 9376) {
                            IsoGameCanvas.score = 0;
                        }
                        if (IsoGameCanvas.gameLogic != null) {
                            IsoGameCanvas.gameLogic.onCheat(code);
                        }
                    }
                    this.keyBuffer[oldest] = 0;
                }
            }
            // States 1, 0, 6 and 7 are dispatched here as one chain. States 2 to 5 are tested
            // afterwards with separate ifs, so a state set above to one of them is handled in the
            // same frame.
            if (IsoGameCanvas.state == 1) {
                IsoGameCanvas.currentScene.handleInput();
            }
            else if (IsoGameCanvas.state == 0) {
                if (IsoGameCanvas.pauseRequested) {
                    stopMusic();
                    // The HUD is captured before the pause menu opens; resetScene(0) restores it
                    // on return.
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
                // The third splash stays 10 s of game time and the others 3 s; any key press skips
                // to the next one.
                final int splashDuration = (IsoGameCanvas.splashIndex == 2) ? 10000 : 3000;
                boolean skip = false;
                for (int j = 0; j < IsoGameCanvas.keyDown.length; ++j) {
                    if (IsoGameCanvas.keyDown[j]) {
                        IsoGameCanvas.keyDown[j] = false;
                        skip = true;
                    }
                }
                // splashIndex -1 starts the first splash at once, without waiting.
                if (skip || IsoGameCanvas.splashIndex == -1 || (this.splashStartTime != -1 && ((int)IsoGameCanvas.gameTime - this.splashStartTime) > splashDuration)) {
                    ++IsoGameCanvas.splashIndex;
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
            if (IsoGameCanvas.state == 2) {
                // State 2 prepares play: bestScore is reset, the state moves to loading (3) and
                // the play text sections are loaded.
                IsoGameCanvas.gameLogic.bestScore = 0;
                changeState(3);
                // Play uses the playTextSections of the text table; the return to the menu
                // reloads menuTextSections.
                loadTextData(IsoGameCanvas.language, IsoGameCanvas.playTextSections);
            }
            if (IsoGameCanvas.state == 3) {
                // The menu's resources are freed before the game loads.
                if (IsoGameCanvas.currentScene != null) {
                    IsoGameCanvas.currentScene.releaseResources();
                    IsoGameCanvas.currentScene = null;
                    System.gc();
                }
                if (!IsoGameCanvas.pauseRequested) {
                    // The loading step repeats each frame until advance reports true; a pause
                    // request during it opens menu screen 5 and marks an exit instead.
                    if (IsoGameCanvas.gameLogic.advance()) {
                        if (IsoGameCanvas.pendingRestart) {
                            changeState(4);
                            setSoftKeys(33, 1000);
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
            // State 4 waits for a fresh press of game key 1, with text 33 shown as the right soft
            // key.
            if (IsoGameCanvas.state == 4 && consumePressed(1)) {
                changeState(0);
                BattleScene.captureSeed();
            }
            // State 5 ends play; the menu comes back on resumeScreen only when dispose reports
            // true.
            if (IsoGameCanvas.state == 5) {
                IsoGameCanvas.menuActive = false;
                final boolean disposed = IsoGameCanvas.gameLogic.dispose();
                IsoGameCanvas.gameLogic = null;
                if (disposed) {
                    changeState(1);
                    IsoGameCanvas.currentScene = new MenuScreen(false, false, false);
                    IsoGameCanvas.currentScene.loadAssets();
                    loadTextData(IsoGameCanvas.language, IsoGameCanvas.menuTextSections);
                    IsoGameCanvas.currentScene.changeScreen(IsoGameCanvas.resumeScreen);
                }
            }
            // Releases apply at the end of the frame, after every handler has had the chance to
            // see the press.
            for (int k = 0; k < IsoGameCanvas.keyDown.length; ++k) {
                if (IsoGameCanvas.keyUp[k]) {
                    IsoGameCanvas.keyUp[k] = (IsoGameCanvas.keyDown[k] = (IsoGameCanvas.keyRepeat[k] = false));
                }
            }
            this.repaint();
            this.serviceRepaints();
            ++IsoGameCanvas.frameCount;
            // timeAccumulator counts all frame time before capping, pauses included; 55 frames in
            // 1100 ms give 55 * 1000 / 1100 = 50 fps.
            final int sampleMillis = (int)(this.timeAccumulator - this.lastSampleTime);
            if (sampleMillis > 1000) {
                this.fps = (IsoGameCanvas.frameCount - this.lastSampleFrame) * 1000 / sampleMillis;
                this.lastSampleTime = this.timeAccumulator;
                this.lastSampleFrame = IsoGameCanvas.frameCount;
            }
            // Aims at 20 ms per frame: a frame that took 8 ms sleeps for 12, and a slower frame
            // does not sleep.
            final long pause = 20 - (System.currentTimeMillis() - frameStart);
            if (pause > 0L) {
                try {
                    Thread.sleep(pause);
                }
                catch (InterruptedException ex4) {}
            }
            // On the first frame lastFrameTime is 0, so frameDelta keeps its large initial value;
            // timeAccumulator jumps by it, and the cap below limits the first game time step to
            // 200 ms.
            if (IsoGameCanvas.lastFrameTime != 0L) {
                IsoGameCanvas.frameDelta = System.currentTimeMillis() - IsoGameCanvas.lastFrameTime;
            }
            this.timeAccumulator += IsoGameCanvas.frameDelta;
            // The cap comes after accumulation: a 900 ms frame adds 900 to timeAccumulator but
            // only 200 to gameTime.
            if (IsoGameCanvas.frameDelta > 200L) {
                IsoGameCanvas.frameDelta = 200L;
            }
            // gameTime stands still while running is false, as when the canvas is hidden or a menu
            // is up, so every timer based on it freezes too.
            if (IsoGameCanvas.running) {
                IsoGameCanvas.gameTime += IsoGameCanvas.frameDelta;
            }
            IsoGameCanvas.lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Splits s into lines no wider than width - 2 * margin pixels, a margin on both sides:
     * wrapText(s, 10, 176) wraps to 156 px. A newline always ends a line and is not kept. An empty
     * string gives one empty line.
     */
    public static String[] wrapText(final String s, final int margin, final int width) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        final Vector vector = new Vector(10);
        final int maxWidth = width - margin * 2;
        if (charArray.length != 0) {
            int lineStart = 0;
            StringBuffer line = new StringBuffer();
            int lastSpace = -1;
            // Characters collect in line; the width is checked only at a space, at the last
            // character or at a newline, measuring from lineStart through i.
            for (int i = 0; i < length; ++i) {
                final char c = charArray[i];
                boolean endLine;
                if (c == '\n') {
                    endLine = true;
                }
                else {
                    endLine = false;
                }
                if (!endLine) {
                    line.append(c);
                }
                if (c == ' ' || i == length - 1 || c == '\n') {
                    // Too wide: break at the last space that fitted. With room for "aa bb" but not
                    // "aa bb cc", the check at the final c cuts the line back to "aa bb", and
                    // scanning resumes after that space, giving "cc" as the next line.
                    if (measureChars(charArray, lineStart, i + 1 - lineStart) > maxWidth) {
                        if (lastSpace == -1) {
                            if (c != ' ') {
                                // no space to break at: cut at a soft hyphen or where the width runs out
                                for (int j = 0; j < i - lineStart; ++j) {
                                    if (line.charAt(j) != '\u00ad') {
                                        if (measureChars(charArray, lineStart, j) >= maxWidth) {
                                            line.delete(j, i - lineStart + 1);
                                            i = lineStart + j - 1;
                                        }
                                    }
                                    else {
                                        line.setCharAt(j, '-');
                                        line.delete(j + 1, i - lineStart + 1);
                                        i = lineStart + j;
                                    }
                                }
                            }
                            else {
                                // Only one word and this space so far: the space is dropped and
                                // the line ends at the word.
                                line.deleteCharAt(line.length() - 1);
                            }
                        }
                        else {
                            line.delete(lastSpace - lineStart, i - lineStart + 1);
                            i = lastSpace;
                        }
                        endLine = true;
                    }
                    else if (i != length - 1 && c != '\n') {
                        lastSpace = i;
                    }
                    else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    final int lineLength = line.length();
                    // The next line starts after the break character, so the space or newline at
                    // the break is not carried over.
                    lineStart = i + 1;
                    final char[] lineChars = new char[lineLength];
                    line.getChars(0, lineLength, lineChars, 0);
                    line = new StringBuffer();
                    vector.addElement(lineChars);
                    lastSpace = -1;
                }
            }
        }
        else {
            vector.addElement(charArray);
        }
        final char[][] lineArrays = new char[vector.size()][];
        for (int k = 0; k < vector.size(); ++k) {
            lineArrays[k] = (char[])vector.elementAt(k);
        }
        final String[] result = new String[lineArrays.length];
        for (int l = 0; l < lineArrays.length; ++l) {
            result[l] = new String(lineArrays[l]);
        }
        return result;
    }

    /**
     * Returns null for an empty string. Otherwise it wraps to width - 2 * margin pixels, breaking
     * at the last space of an overlong line, or mid-word when there is none.
     */
    protected static final String[] wrapTextPx(final String s, final int margin, final int width) {
        int lineCount = 0;
        final int maxWidth = width - margin * 2;
        String[] result = null;
        if (s.length() == 0) {
            return null;
        }
        // the first pass counts the lines, the second one fills them in
        do {
            int lineEnd = 0;
            int lineWidth = 0;
            int spaceWidth = 0;
            int afterSpace = 0;
            int lineStart = 0;
            // On the second pass lineCount holds the line count from the first, so the result is
            // sized exactly, and the loop stops once it exists.
            if (lineCount != 0) {
                result = new String[lineCount];
            }
            lineCount = 0;
            boolean endLine = false;
            for (int i = 0; i < s.length(); ++i) {
                final char c = s.charAt(i);
                // Characters are added while the line is under maxWidth; the first character met
                // at or past it forces a break.
                if (lineWidth < maxWidth) {
                    if (c != ' ') {
                        if (c == '\n') {
                            endLine = true;
                            lineEnd = i + 1;
                        }
                        else {
                            lineWidth += drawChar(null, c, 0, 0);
                        }
                    }
                    else {
                        spaceWidth = lineWidth;
                        afterSpace = i + 1;
                        lineWidth += drawChar(null, c, 0, 0);
                    }
                }
                else if (spaceWidth != 0) {
                    // Break at the last space: the loop's ++i resumes scanning at afterSpace, the
                    // first character after that space.
                    lineWidth = spaceWidth - IsoGameCanvas.font.getWidth(0);
                    lineEnd = afterSpace;
                    i = afterSpace - 1;
                    endLine = true;
                }
                else {
                    // No space in this line: it ends before the current character, which is
                    // scanned again as the start of the next line.
                    endLine = true;
                    lineEnd = i;
                    --i;
                }
                if (i == s.length() - 1) {
                    lineEnd = i + 1;
                    endLine = true;
                }
                if (endLine) {
                    int x = 0;
                    int end;
                    // A line that ends in a space drops that space; empty lines are not counted or
                    // stored.
                    if (lineEnd != 0 && s.charAt(lineEnd - 1) == ' ') {
                        end = lineEnd - 1;
                    }
                    else {
                        end = lineEnd;
                    }
                    if (lineStart < end) {
                        String line = "";
                        while (lineStart < end) {
                            final char c2 = s.charAt(lineStart);
                            line = new StringBuffer().append(line).append(c2).toString();
                            x += drawChar(null, c2, x + margin, 0);
                            ++lineStart;
                        }
                        // The first pass only counts lines while result is null; the second pass
                        // stores them.
                        if (result != null) {
                            result[lineCount] = line;
                        }
                        ++lineCount;
                    }
                    lineStart = lineEnd;
                    lineEnd = end;
                    spaceWidth = 0;
                    lineWidth = 0;
                    endLine = false;
                }
            }
        } while (result == null);
        return result;
    }

    /**
     * File "<language>.bin" layout: a short section count, then two ints per section giving a
     * [start, end) range of text ids, then a short text count. After that, each text is a short
     * byte length followed by its bytes. Texts outside the listed sections keep an offset but get
     * length 0, so getString returns "" for them.
     */
    public static final void loadTextData(final String language, final int[] sections) {
        // The old tables are dropped first so their memory can be reclaimed before the new file is
        // read.
        IsoGameCanvas.msgData = null;
        IsoGameCanvas.msgOffs = null;
        IsoGameCanvas.msgLens = null;
        IsoGameCanvas.msgCount = 0;
        System.gc();
        byte[] msgData = null;
        // Offsets and size are shorts, so the kept texts together must stay below 32768 bytes.
        short size = 0;
        int capacity = 4096;
        try {
            final DataInputStream resource = openResource(new StringBuffer().append(language).append(".bin").toString());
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
                    final short length = resource.readShort();
                    // The buffer grows by 2048 bytes when the next text might not fit.
                    if (size + length >= capacity) {
                        capacity += 2048;
                        final byte[] grown = new byte[capacity];
                        System.arraycopy(msgData, 0, grown, 0, size);
                        msgData = grown;
                    }
                    // Offsets count only kept bytes, so a dropped text gets the offset where the
                    // next kept text will start.
                    IsoGameCanvas.msgOffs[j] = size;
                    // only the texts of the requested sections are kept
                    boolean keep = false;
                    for (int k = 0; k < sections.length; ++k) {
                        final int section = sections[k];
                        // Section numbers beyond the file's section count are skipped.
                        if (section < IsoGameCanvas.textRanges.length / 2) {
                            if (j >= IsoGameCanvas.textRanges[section * 2] && j < IsoGameCanvas.textRanges[section * 2 + 1]) {
                                keep = true;
                                break;
                            }
                        }
                    }
                    IsoGameCanvas.msgLens[j] = length;
                    // Bytes of a dropped text are still read, to move the stream on to the next
                    // text.
                    for (int l = 0; l < length; ++l) {
                        final byte value = resource.readByte();
                        if (keep) {
                            msgData[size] = value;
                            size = (short)(size + 1);
                        }
                    }
                    if (!keep) {
                        IsoGameCanvas.msgLens[j] = 0;
                    }
                }
            }
            finally {
                resource.close();
            }
        }
        catch (Throwable t) {}
        // Copies the kept bytes into an array of exactly their size.
        IsoGameCanvas.msgData = new byte[size];
        System.arraycopy(msgData, 0, IsoGameCanvas.msgData, 0, size);
    }

    /**
     * Draws a filled rectangle with a 2 px frame, then the portrait if any, then each line
     * centered within textWidth; the box shows while messageTimer runs or a dialog is open.
     */
    public static void drawMessageBox(final Graphics graphics) {
        if ((IsoGameCanvas.messageTimer != 0 || IsoGameCanvas.dialogOpen) && IsoGameCanvas.lines != null) {
            graphics.setColor(16777215);
            graphics.fillRect(IsoGameCanvas.boxX, IsoGameCanvas.boxY, IsoGameCanvas.boxWidth, IsoGameCanvas.boxHeight);
            graphics.setColor(0);
            graphics.fillRect(IsoGameCanvas.boxX + 2, IsoGameCanvas.boxY + 2, IsoGameCanvas.boxWidth - 4, IsoGameCanvas.boxHeight - 4);
            if (MenuScreen.portraitSprites != null && IsoGameCanvas.iconId >= 0) {
                MenuScreen.portraitSprites.drawPart(graphics, IsoGameCanvas.iconId, IsoGameCanvas.iconX, IsoGameCanvas.iconY, false);
            }
            int y = IsoGameCanvas.textY;
            for (int i = 0; i < IsoGameCanvas.lines.length; ++i) {
                // (textWidth - line width) >> 1 centers the line: with textWidth 100 a 60 px line
                // starts 20 px in.
                drawString(graphics, IsoGameCanvas.lines[i], IsoGameCanvas.textX + (IsoGameCanvas.textWidth - measureText(IsoGameCanvas.lines[i]) >> 1), y);
                y += IsoGameCanvas.height + 3;
            }
        }
    }

    /**
     * The states are tested separately, so each paint draws only what its state needs, and the fps
     * overlay goes on top of any of them.
     */
    public void paint(final Graphics graphics) {
        if (IsoGameCanvas.state == 8) {
            // Loading in run (state 8) uses the same bar as game loading, but with different
            // colours and no label.
            this.drawProgressScreen(graphics, 16777215, 0, 12294400, false);
        }
        if (IsoGameCanvas.state == 0) {
            IsoGameCanvas.gameLogic.drawBattleScene(graphics);
        }
        if (IsoGameCanvas.state == 1) {
            IsoGameCanvas.currentScene.paintScreen(graphics);
        }
        // Nothing is drawn in state 7 before the first splash, while splashIndex is -1.
        if (IsoGameCanvas.state == 7 && IsoGameCanvas.splashIndex >= 0) {
            graphics.setColor(this.splashColors[IsoGameCanvas.splashIndex]);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            if (IsoGameCanvas.splashImage != null) {
                graphics.drawImage(IsoGameCanvas.splashImage, (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2, (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2, 0);
                if (IsoGameCanvas.logoImage != null) {
                    // The logo goes at the splash image's top left, clamped to 0 when the image is
                    // larger than the screen.
                    int logoX = (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2;
                    int logoY = (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2;
                    if (logoX < 0) {
                        logoX = 0;
                    }
                    if (logoY < 0) {
                        logoY = 0;
                    }
                    graphics.drawImage(IsoGameCanvas.logoImage, logoX, logoY, 0);
                }
                if (IsoGameCanvas.splashIndex == 2) {
                    // Text 26 wraps inside a margin of one eighth of the width on each side and is
                    // drawn from three quarters down the screen.
                    final int margin = IsoGameCanvas.screenWidth / 8;
                    MenuScreen.drawLines(graphics, wrapTextPx(getString(26), margin, IsoGameCanvas.screenWidth), margin, IsoGameCanvas.screenHeight * 3 / 4, 1);
                }
            }
        }
        if (IsoGameCanvas.state == 3 || IsoGameCanvas.state == 4 || IsoGameCanvas.state == 5) {
            this.drawProgressScreen(graphics, 0, 16777215, 12294400, true);
        }
        if (IsoGameCanvas.showFps) {
            graphics.setColor(65280);
            graphics.drawString(Integer.toString(this.fps), 0, IsoGameCanvas.screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the loading bar screen, or in state 4 a cleared screen with the soft keys; in states 3
     * and 4 the stage title and intro text are drawn on top.
     */
    final void drawProgressScreen(final Graphics graphics, final int background, final int barColor, final int fillColor, final boolean showLabel) {
        if (IsoGameCanvas.state != 4) {
            // Outer bar 80% wide and 4% tall, inner fill 78% and 2%, both made even so the fill
            // centers exactly. On 176 x 208 the outer bar is 140 x 8 at (17, 187) and the fill 137
            // x 4 at (19, 189).
            final int outerWidth = IsoGameCanvas.screenWidth * 8 / 10;
            int outerHeight = IsoGameCanvas.screenHeight * 4 / 100;
            if (outerHeight % 2 != 0) {
                --outerHeight;
            }
            final int outerY = IsoGameCanvas.screenHeight * 9 / 10;
            final int outerX = IsoGameCanvas.screenWidth / 10;
            final int innerWidth = IsoGameCanvas.screenWidth * 78 / 100;
            int innerHeight = IsoGameCanvas.screenHeight * 2 / 100;
            if (innerHeight % 2 != 0) {
                --innerHeight;
            }
            int innerX = (IsoGameCanvas.screenWidth - innerWidth) / 2;
            int innerY = outerY + outerHeight / 2 - innerHeight / 2;
            graphics.setColor(background);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            if (IsoGameCanvas.splashImage != null) {
                graphics.drawImage(IsoGameCanvas.splashImage, (IsoGameCanvas.screenWidth - IsoGameCanvas.splashImage.getWidth()) / 2, (IsoGameCanvas.screenHeight - IsoGameCanvas.splashImage.getHeight()) / 2, 0);
            }
            if (showLabel) {
                // Text 40 is centered one and a half text heights above the bar.
                drawAligned(graphics, getString(40), IsoGameCanvas.screenWidth >> 1, outerY - (IsoGameCanvas.height * 3 >> 1), 1);
            }
            graphics.setColor(barColor);
            graphics.fillRect(outerX, outerY, outerWidth, outerHeight);
            graphics.setColor(fillColor);
            int fillWidth;
            // Below 100 px of screen height the 2% height rounds to 0, so the fill uses the whole
            // outer bar instead. The fill is loadProgress percent of the width: 50% of 137 gives
            // 68.
            if (innerHeight > 0) {
                fillWidth = IsoGameCanvas.loadProgress * innerWidth / 100;
            }
            else {
                innerX = outerX;
                innerHeight = outerHeight;
                innerY = outerY;
                fillWidth = IsoGameCanvas.loadProgress * outerWidth / 100;
            }
            graphics.fillRect(innerX, innerY, fillWidth, innerHeight);
        }
        else {
            graphics.setColor(background);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            drawSoftKeys(graphics);
        }
        // Game and unit type choose between a portrait with text 307, a portrait with the status
        // label, or the status label alone, centered above the soft keys.
        if (IsoGameCanvas.state == 3 || IsoGameCanvas.state == 4) {
            final int gameType = BattleScene.gameType;
            final int unitType = BattleScene.getCurrentUnitType();
            final int titleId = BattleScene.getCurrentTitleId();
            if (titleId != -1) {
                drawAligned(graphics, getString(titleId), 0, IsoGameCanvas.screenHeight / 40, 1);
            }
            if (gameType == 1 || (gameType == 2 && unitType == 2)) {
                final int portrait = BattleScene.getFirstHighNibble();
                MenuScreen.portraitSprites.drawPart(graphics, portrait, IsoGameCanvas.centerX, IsoGameCanvas.hudY / 4, false);
                final String[] textLines = wrapText(getString(307), 0, IsoGameCanvas.screenWidth);
                int y = IsoGameCanvas.hudY / 2;
                for (int i = 0; i < textLines.length; ++i) {
                    drawAligned(graphics, textLines[i], 0, y, 1);
                    y += IsoGameCanvas.height + 3;
                }
            }
            else if (gameType == 2 && (unitType == 3 || unitType == 5 || unitType == 4 || unitType == 6)) {
                final int portrait = BattleScene.getFirstHighNibble();
                MenuScreen.portraitSprites.drawPart(graphics, portrait, IsoGameCanvas.centerX, IsoGameCanvas.hudY / 4, false);
                final String[] textLines = wrapText(BattleScene.playStatusLabel(), 0, IsoGameCanvas.screenWidth);
                int y = IsoGameCanvas.hudY / 2;
                for (int i = 0; i < textLines.length; ++i) {
                    drawAligned(graphics, textLines[i], 0, y, 1);
                    y += IsoGameCanvas.height + 3;
                }
            }
            else if (gameType == 3) {
                final String[] textLines = wrapText(BattleScene.playStatusLabel(), 0, IsoGameCanvas.screenWidth);
                final int textHeight = textLines.length * (IsoGameCanvas.height + 3) - 3;
                // Centers the block between the top and hudY: with hudY 190 and two 10 px lines,
                // 23 px tall, drawing starts at y 83.
                int y = (IsoGameCanvas.hudY - textHeight) / 2;
                for (int i = 0; i < textLines.length; ++i) {
                    drawAligned(graphics, textLines[i], 0, y, 1);
                    y += IsoGameCanvas.height + 3;
                }
            }
        }
    }
}
