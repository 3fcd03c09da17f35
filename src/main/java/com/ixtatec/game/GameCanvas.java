/*
 * Runs the game on one MIDP canvas. run() parses the pak directory and loads the save data, string
 * table, font and sounds, then loops at about one frame per 20 ms, dispatching on appState between
 * splash images, MenuScreen, level loading and BattleScene. Platform key callbacks set per-key
 * flags through keyMap, and the loop and the screens read and clear them. Resources come from the
 * jar or, failing that, from pak files listed in a directory, with one pak held in memory at a
 * time. The text helpers need the font, charset and strings that run() sets up first.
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
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The canvas is its own game thread: startThread runs run() on a new Thread, and the Display
 * constructor stores this object in the static instance field.
 */
public final class GameCanvas extends SpriteCanvas implements Runnable, CommandListener {

    // pairs of (device key code, game key index)
    public static final byte[] keyMap = {-6,
            1, -7, 2, -3, 3, -4, 4, -1, 5, -2, 6, 52, 3, 54, 4, 50, 5, 56, 6, 53, 7, -5, 7};
    /**
     * Indexed by splashIndex during appState 7; splashColors holds the matching background fill
     * for each of the three entries.
     */
    String[] splashImageNames;
    int[] splashColors;
    private static boolean showFps = false;
    /**
     * Frames per second, recomputed in run() whenever more than 1000 ms of elapsedTime have passed
     * since fpsSampleTime, counting frames since fpsSampleFrame.
     */
    protected int fps;
    protected long fpsSampleTime;
    protected int fpsSampleFrame;
    /**
     * Sum of every measured frame delta before the 200 ms clamp, so unlike gameTime it keeps
     * counting while time is stopped and takes the full length of a long stall.
     */
    protected long elapsedTime;
    /**
     * Counts save attempts that hit RecordStoreFullException; saveFull is raised only on the first
     * one.
     */
    private int saveFailures;
    /**
     * gameTime at which the current splash image appeared; -1 until the first splash is loaded.
     */
    int splashStartTime;
    /**
     * Ring of the last five raw key codes. keyBufferPos is the next slot to overwrite, which is
     * also the oldest entry, so the code check in run() starts there.
     */
    int[] keyBuffer;
    int keyBufferPos;

    protected static int frameCount = 0;
    protected static long startTime = System.currentTimeMillis();
    /**
     * Milliseconds between the last two frames. Until run() has a previous frame time this
     * starting value is used once and clamped to 200, so the first frame adds 200 ms to gameTime.
     */
    protected static long frameDelta = 10000000L;
    protected static long lastFrameTime = 0L;
    /**
     * Game clock in milliseconds. Popups, hints, the type writer and splash timing all compare
     * against it, and it advances only while timeRunning is set.
     */
    protected static long gameTime = 0L;
    protected static boolean timeRunning = true;
    protected static Thread gameThread;
    protected static FF42D midlet;
    /**
     * Percent from 0 to 100; drawLoadingScreen scales the bar fill by it.
     */
    protected static int loadProgress = 0;

    /**
     * Set to "p" once the directory file has been parsed; run() skips parsing when it already
     * holds that value, and loadPak builds pak file names from it.
     */
    private static String pakName = null;
    private static byte[] keyMapTable;
    private static SpriteSet font = null;
    /**
     * Bytes of the pak numbered loadedPakIndex. Only one pak is held, so reading an entry from
     * another pak replaces it.
     */
    private static byte[] pakData = null;
    /**
     * Byte offset into stringData of each string, paired with stringLengths, which holds byte
     * counts and is 0 for strings outside the sections last loaded.
     */
    private static short[] stringOffsets = null;
    private static VolumeControl volumeControl;
    private static int stringCount;
    private static short[] stringLengths = null;
    private static Player[] sounds;
    private static String[] entryNames = null;
    /**
     * Start and end string index per section, end exclusive, as read from the string file; section
     * n uses entries 2n and 2n+1.
     */
    private static int[] sectionRanges;
    /**
     * Extra pixels added after each glyph; run() sets it to 1, and the space width does not
     * include it.
     */
    private static int charSpacing = 0;
    /**
     * Per directory entry: its size and offset inside its pak, stored as short and read back
     * masked to 0..65535, and the pak number in entryPakIndex.
     */
    private static short[] entrySizes = null;
    private static short[] entryOffsets = null;
    private static byte[] entryPakIndex = null;
    private static int loadedPakIndex = -1;
    private static int entryCount = 0;
    private static int soundCount;
    /**
     * Level (priority modulo 64) of the sound that playSound last started.
     */
    private static int lastSoundLevel;
    /**
     * Popup box geometry. The outer rectangle adds 5 px of padding on each side around the area
     * the caller gives; text lines start at popupTextX and popupTextY and are centered within
     * popupTextWidth.
     */
    private static String[] popupLines;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTextX;
    private static int popupTextY;
    private static int popupTextWidth;
    /**
     * Position in typeText, in characters, where the scrolling line starts; advanceTypeWriter
     * moves it one step per 200 ms of gameTime.
     */
    private static int typeIndex = 0;
    private static int typeX;
    private static int typeY;
    private static int typeWidth;
    public static int centerY;
    public static boolean pendingPause = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static boolean fastStart = false;
    public static boolean backToMenu = false;
    public static boolean transitioning = false;
    public static boolean exitRequested = false;
    public static boolean cheatsEnabled = true;
    public static int typeStartTime = 0;
    public static String typeText;
    public static boolean saveFull;
    public static int reserved;

    /**
     * Six parallel slots indexed alike, where slotKeys of -1 marks a free slot. releaseSlots nulls
     * these arrays, so initSlots must run before the slot lookups.
     */
    public static int[] slotKeys;
    public static int[] slotSubKeys;
    public static SpriteSet[] slotSprites;
    public static int[] slotCounts;
    public static int[] slotStates;
    public static int[] slotTimers;
    public static int[] slotValues;
    public static int[] slotLevels;
    public static int[][] slotRowsA;
    public static int[][] slotRowsB;
    public static int[][] slotRowsC;
    public static SpriteSet slotSprite;

    public static int softKeyLeft = 1000;
    public static int softKeyRight = 1000;

    /**
     * After keyPressed it holds the raw code for a digit key and the mapped game index for any
     * other key; -999 before the first press.
     */
    public static int lastDigitKey = -999;
    public static int prevKey = -999;
    /**
     * These equal the Canvas KEY_NUM0 to KEY_NUM9 codes, 48 through 57.
     */
    public static int key0 = 48;
    public static int key1 = 49;
    public static int key2 = 50;
    public static int key3 = 51;
    public static int key4 = 52;
    public static int key5 = 53;
    public static int key6 = 54;
    public static int key7 = 55;
    public static int key8 = 56;
    public static int key9 = 57;

    /**
     * Game key indices set in the constructor, taken from the values in the second byte of keyMap
     * pairs.
     */
    public static int primaryKey;
    public static int secondaryKey;
    public static int tertiaryKey;

    /**
     * Section ids handed to loadStringTable: menuStringSections for menus and levelStringSections
     * while a level runs. Only membership matters, not order, and an id beyond the file's section
     * count is ignored.
     */
    public static int[] menuStringSections = new int[]{1, 3, 4, 0, 5, 6};
    public static int[] levelStringSections = new int[]{1, 2, 3, 7, 6};

    public static BattleScene gameLogic;
    public static SpriteSet menuFont;
    public static GameCanvas instance;
    public static boolean pausedInGame = false;
    public static int lineHeight = 0;
    public static Image frameImage;
    public static MenuScreen gameScreen;
    public static boolean repeatEvents;
    /**
     * Main state read by run(), paint() and the notify handlers: 7 splash, 8 startup loading, 1
     * MenuScreen, 2 start of a level load, 3 level loading, 4 loaded and waiting for a key, 5
     * leaving a level, 0 BattleScene input, update and drawing, and 6 exit.
     */
    public static int appState = 7;
    public static int savedLevel;

    /**
     * Splash images shown in appState 7, with splashImage also behind the startup loading bar.
     * Both are set to null after the last splash so they can be collected.
     */
    static Image splashImage = null;
    static Image splashOverlay = null;
    static int splashIndex = -1;
    /**
     * Bonus points changed by codes 7668 and 9376 and compared with GameConfig.trialLimit in
     * resolveScreen.
     */
    static int cachedBonus;
    /**
     * Baseline for soft key labels and the loading overlay, computed once in run() as screenHeight
     * - lineHeight - 2.
     */
    static int bottomLineY;
    static int requestedScreen;
    static boolean screenConfirmed;
    static boolean hintsEnabled = true;
    static int lastStage;
    static int textWidth;
    static int textX;
    static boolean soundOn = false;
    /**
     * Indexed by game key index and sized from keyMap: time of the last press, and the down,
     * repeated and released flags.
     */
    static long[] keyPressTimes;
    static boolean[] keyDown;
    static boolean[] keyRepeat;
    static boolean[] keyUp;
    /**
     * Base name of the string table file; loadStringTable opens language + ".bin".
     */
    static String language = "EN";
    protected static String appVersion = "0.0.0";
    protected static String catalogUrl;
    protected static boolean demoMode;
    private static String charset = null;
    private static byte[] stringData = null;
    private static Player currentSound;

    /**
     * Opened for each save or load and set back to null afterwards, so the store is not kept open
     * between calls.
     */
    private static RecordStore saveStore = null;
    /**
     * gameTime deadlines; 0 means nothing is showing.
     */
    private static int hintUntil = 0;
    private static int popupUntil = 0;
    private static boolean popupPersistent = false;
    private static int popupIcon;
    private static int popupIconX;
    private static int popupIconY;

    /**
     * A null typeText stops drawTypeWriter from drawing. advanceTypeWriter reads typeText's
     * length, so startTypeWriter has to run again before advancing.
     */
    public static void clearTypeWriter() {
        typeIndex = 0;
        typeStartTime = 0;
        typeText = null;
    }

    /**
     * Drops the slot arrays so their sprites can be collected. The lookups below index these
     * arrays, so initSlots has to run again before any slot is used.
     */
    static void releaseSlots() {
        slotKeys = null;
        slotSubKeys = null;
        slotSprites = null;
        slotCounts = null;
        slotStates = null;
        slotValues = null;
        slotLevels = null;
        slotRowsA = null;
        slotRowsB = null;
        slotRowsC = null;
    }

    public static boolean isPopupPersistent() {
        return popupPersistent;
    }

    public static int getBonusPoints() {
        return cachedBonus;
    }

    protected static final int getFrameCount() {
        return frameCount;
    }

    /**
     * gameTime is a long; callers get it cast to int.
     */
    protected static final int getGameTime() {
        return (int) gameTime;
    }

    protected static final int getFrameDelta() {
        return (int) frameDelta;
    }

    /**
     * Wall clock milliseconds since class initialization, independent of timeRunning.
     */
    protected static final int getElapsedMs() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    /**
     * Repaints and waits for the paint so the bar moves while run() is blocked in loading work;
     * updateLoadProgress only stores the value and collects garbage.
     */
    final void setLoadProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    /**
     * Only marks the release. run() clears the down, repeat and up flags at the end of the frame,
     * so a press and release inside one frame is still seen by that frame's input handling.
     */
    protected void keyReleased(int keyValue) {
        byte mapped = mapKey(keyValue);
        keyUp[mapped] = true;
    }

    /**
     * The no-argument constructor walks this chain down to the three-boolean constructor, which
     * sets nothing; the Display constructor enters it through this().
     */
    GameCanvas(boolean unused) {
        this(false, false);
    }

    protected void keyRepeated(int keyValue) {
        byte mapped = mapKey(keyValue);
        keyRepeat[mapped] = true;
    }

    GameCanvas(boolean unused, boolean unused2) {
        this(false, false, false);
    }

    /**
     * Delegates to the protected constructor that sets up the key tables and shows the canvas.
     */
    public GameCanvas(Display display, FF42D midlet) {
        this(display, midlet, false);
    }

    /**
     * No commands are handled; input arrives through keyPressed, keyRepeated and keyReleased.
     */
    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths, zero-padding each to two digits.
     * Example: 65432 ms gives hundredths 6543 % 100 = 43 and 65 s as 1 min 5 s, so "01:05:43" with
     * both flags, "01:05" with minutes only and "05" with neither.
     */
    static String formatTime(int millis, boolean withMinutes, boolean withHundredths) {
        int hundredths = millis * 100 / 1000 % 100;
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String text = "";

        if (withMinutes) {
            if (minutes < 10) {
                // Starts the string with the padding zero; minutes above 99 are printed with all
                // their digits.
                text = "" + "0";
            }
            text = text + minutes + ":";
        }

        if (seconds < 10) {
            text = text + "0";
        }

        String withSeconds = text + seconds;

        if (withHundredths) {
            String full = withSeconds + ":";
            if (hundredths < 10) {
                full = full + "0";
            }
            return full + hundredths;
        }

        return withSeconds;
    }

    /**
     * Returns 0..length-1 in order, or that array after length swaps of two positions picked by
     * FF42D.randomInt(length); a length of 0 gives an empty array.
     */
    static int[] shuffledIndices(int length, boolean shuffled) {
        int i = 0;
        int[] indices = new int[length];

        for (i = 0; i < indices.length; i++) {
            indices[i] = i;
        }

        if (shuffled) {
            for (i = 0; i < indices.length; i++) {
                int index1 = FF42D.randomInt(indices.length);
                int index2 = FF42D.randomInt(indices.length);
                int temp = indices[index1];
                indices[index1] = indices[index2];
                indices[index2] = temp;
            }
        }

        return indices;
    }

    /**
     * Draws each label only when its id is not 1000. The left label goes at x 2, and the right one
     * ends 2 px from the edge, so a 30 px label on a 176 px screen starts at 144.
     */
    static void drawSoftKeys(Graphics g) {
        if (softKeyLeft != 1000) {
            drawText(g, getString(softKeyLeft), 2, bottomLineY);
        }
        if (softKeyRight != 1000) {
            String label = getString(softKeyRight);
            drawText(g, label, screenWidth - stringWidth(label) - 2, bottomLineY);
        }
    }

    public static boolean hasEntries() {
        if (entryCount > 0) {
            return true;
        }
        return false;
    }

    public static boolean isPopupShowing() {
        if (popupUntil != 0) {
            return true;
        }
        return false;
    }

    public static boolean isHintShowing() {
        if (hintUntil != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while the key is held or repeating; nothing is cleared, unlike the consume methods.
     */
    static boolean isKeyPressed(int index) {
        if (keyDown[index] || keyRepeat[index]) {
            return true;
        }
        return false;
    }

    /**
     * Clears both flags but reports only a fresh press, so a repeat alone is discarded and returns
     * false.
     */
    static boolean consumeKeyPress(int index) {
        boolean pressed = keyDown[index];
        keyDown[index] = false;
        keyRepeat[index] = false;
        return pressed;
    }

    /**
     * Clears the same flags as consumeKeyPress, but a repeat also counts as a press.
     */
    static boolean consumeKeyEvent(int index) {
        boolean pressed = false;
        if (keyDown[index] || keyRepeat[index]) {
            pressed = true;
        }

        keyDown[index] = false;
        keyRepeat[index] = false;
        return pressed;
    }

    /**
     * keyUp is left as it is; run() clears it at the end of the frame.
     */
    public static void clearKeyStates() {
        int i = 0;

        for (; i < keyDown.length; i++) {
            keyDown[i] = false;
            keyRepeat[i] = false;
        }
    }

    static boolean isKeyDown(int index) {
        return isKeyPressed(index);
    }

    public static final void setTimeRunning(boolean running) {
        timeRunning = running;
    }

    public static void setPopupPersistent(boolean persistent) {
        popupPersistent = persistent;
    }

    /**
     * Stores the percent without repainting and collects garbage between loading steps.
     */
    static void updateLoadProgress(int progress) {
        loadProgress = progress;
        System.gc();
    }

    static String readAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /**
     * The trimmed value "Y" or "y" gives true and "N" or "n" gives false. Any other value, such as
     * "yes", or a missing property returns defaultValue.
     */
    static boolean getBooleanAppProperty(String name, boolean defaultValue) {
        String value = midlet.getAppProperty(name);
        if(null != value) {
            value = value.trim();
            boolean result = defaultValue;
            if(value.equals("Y") || value.equals("y")) result = true;
            if(value.equals("N") || value.equals("n")) return false;
            return result;
        }
        return defaultValue;
    }

    /**
     * Linear search by exact name; returns -1 when no directory was loaded, since entryCount is
     * then 0.
     */
    private static int findEntry(String name) {
        int i = 0;
        for (;i < entryCount; i++) {
            if (name.equals(entryNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlisted codes return 0, so index 0 of the key state arrays collects every unmapped key.
     */
    private static final byte mapKey(int keyCode) {
        int i = 0;

        for (; i < keyMapTable.length; i += 2) {
            if (keyCode == keyMapTable[i]) {
                return keyMapTable[i + 1];
            }
        }

        return 0;
    }

    /**
     * Checks the jar first and falls back to the pak directory; any exception counts as missing.
     * The path is absolute, so the class used to call getResourceAsStream does not change the
     * result.
     */
    public static boolean resourceExists(String name) {
        try {
            InputStream stream = name.getClass().getResourceAsStream("/" + name);
            if (stream == null) {
                if (hasEntries()) {
                    if (findEntry(name) < 0) {
                        return false;
                    }
                    return true;
                }
                return false;
            }

            stream.close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Six leading spaces make the text scroll in from a blank start, and the clock restarts at the
     * current gameTime.
     */
    public static void startTypeWriter(String text, int x, int y, int width) {
        typeText = "      " + text;
        if (typeText != null) {
            typeX = x;
            typeY = y;
            typeWidth = width;
            typeIndex = 0;
            typeStartTime = (int) gameTime;
        }
    }

    /**
     * Moves one character per 200 ms of gameTime, so 1000 ms after the start typeIndex is 5. Once
     * it reaches the text length it restarts at 0 with a new start time, so the line loops.
     */
    public static void advanceTypeWriter() {
        typeIndex = ((int) gameTime - typeStartTime) / 200;
        if (typeIndex >= typeText.length()) {
            typeIndex = 0;
            typeStartTime = (int) gameTime;
        }
    }

    /**
     * On success currentSound is kept, so playSound can still check its state; if stop throws, the
     * reference is dropped.
     */
    public static final void stopSound() {
        if (null != currentSound) {
            try {
                currentSound.stop();
                return;
            } catch (Throwable e) {
                currentSound = null;
            }
        }
    }

    /**
     * Sets up six free slots: key and sub key -1, counters 0, and no sprite or row data.
     */
    static void initSlots() {
        slotKeys = new int[6];
        slotSubKeys = new int[6];
        slotSprites = new SpriteSet[6];
        slotCounts = new int[6];
        slotStates = new int[6];
        slotTimers = new int[6];
        slotValues = new int[6];
        slotLevels = new int[6];
        slotRowsA = new int[6][];
        slotRowsB = new int[6][];
        slotRowsC = new int[6][];

        for (int i = 0; i < 6; i++) {
            slotKeys[i] = -1;
            slotSubKeys[i] = -1;
            slotSprites[i] = null;
            slotCounts[i] = 0;
            slotStates[i] = 0;
            slotTimers[i] = 0;
            slotValues[i] = 0;
            slotLevels[i] = 0;
            slotRowsA[i] = null;
            slotRowsB[i] = null;
            slotRowsC[i] = null;
        }
    }

    /**
     * Clears this slot's own keys first so findSlotByKey cannot return the slot itself, then
     * restores them and copies every other field from the slot found. When no other slot has the
     * key, the source is a slot keyed 0 or else slot 0.
     */
    public static void copySlot(int slotIndex) {
        int slotKey = slotKeys[slotIndex];
        int subKey = slotSubKeys[slotIndex];
        slotKeys[slotIndex] = -1;
        slotSubKeys[slotIndex] = -1;
        int sourceIndex = findSlotByKey(slotKey);
        slotKeys[slotIndex] = slotKey;
        slotSubKeys[slotIndex] = subKey;
        slotSprites[slotIndex] = slotSprites[sourceIndex];
        slotCounts[slotIndex] = slotCounts[sourceIndex];
        slotStates[slotIndex] = slotStates[sourceIndex];
        slotTimers[slotIndex] = slotTimers[sourceIndex];
        slotValues[slotIndex] = slotValues[sourceIndex];
        slotLevels[slotIndex] = slotLevels[sourceIndex];
        slotRowsA[slotIndex] = slotRowsA[sourceIndex];
        slotRowsB[slotIndex] = slotRowsB[sourceIndex];
        slotRowsC[slotIndex] = slotRowsC[sourceIndex];
    }

    /**
     * Stores the raw code in the ring buffer, wrapping after five entries, then marks the mapped
     * game key as down and records when.
     */
    protected void keyPressed(int keyValue) {
        if (keyValue >= KEY_NUM0 && keyValue <= KEY_NUM9) {
            lastDigitKey = keyValue;
        }

        keyBuffer[keyBufferPos] = keyValue;

        if (++keyBufferPos == 5) {
            keyBufferPos = 0;
        }

        byte mapped = mapKey(keyValue);
        if (keyValue < KEY_NUM0 || keyValue > KEY_NUM9) {
            lastDigitKey = mapped;
        }

        keyPressTimes[mapped] = System.currentTimeMillis();
        keyDown[mapped] = true;
    }

    /**
     * 1000 is the "no label" id checked by drawSoftKeys. Only state 0 shows soft key labels.
     */
    public static void setState(int state) {
        int right = 1000;
        int left = 1000;

        if (state == 0) {
            left = BattleScene.getDefaultSoftKeyRight();
            right = BattleScene.getDefaultSoftKeyLeft();
        }
        appState = state;
        setSoftKeys(left, right);
    }

    /**
     * Exact match on both keys; -1 when there is none.
     */
    public static int findSlot(int slotKey, int subKey) {
        for (int i = 0; i < 6; i++) {
            if (slotKeys[i] == slotKey && slotSubKeys[i] == subKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the first slot with key -1 and returns its index, or -1 when all six are taken.
     */
    public static int allocSlot(int slotKey, int subKey) {
        for (int i = 0; i < 6; i++) {
            if (slotKeys[i] == -1) {
                slotKeys[i] = slotKey;
                slotSubKeys[i] = subKey;
                return i;
            }
        }

        return -1;
    }

    /**
     * Key 6 is looked up as 1. Without a match the first slot keyed 0 is returned, and failing
     * that slot 0, so the result is always an index from 0 to 5.
     */
    public static int findSlotByKey(int slotKey) {
        int i;

        if (slotKey == 6) {
            slotKey = 1;
        }

        for (i = 0; i < 6; i++) {
            if (slotKeys[i] == slotKey) {
                return i;
            }
        }

        for (i = 0; i < 6; i++) {
            if (slotKeys[i] == 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Records the request and clears screenConfirmed. With trial mode on, MenuScreen.musicOff
     * false and cachedBonus above GameConfig.trialLimit, it returns 56 or 561, chosen by
     * GameConfig.trialOption, in place of the requested screen.
     */
    static int resolveScreen(int screen) {
        requestedScreen = screen;
        screenConfirmed = false;
        boolean showPrompt;
        if (GameConfig.trialMode != 0 && !MenuScreen.musicOff && cachedBonus > GameConfig.trialLimit) {
            showPrompt = true;
        } else {
            showPrompt = false;
        }
        if (showPrompt) {
            if (GameConfig.trialOption) {
                return 56;
            }
            return 561;
        }
        return screen;
    }

    /**
     * Returns the advance width and draws only when g is not null, so measuring code passes null.
     * Space and non-breaking space advance by glyph 0's width without drawing; a character missing
     * from charset draws nothing and advances 0.
     */
    protected static final int drawChar(Graphics g, char value, int x, int y) {
        if (value != ' ' && value != '\240') {
            int glyphIndex = charset.indexOf(value);
            if (glyphIndex != -1) {
                int width = font.getWidth(glyphIndex) + charSpacing;
                if (g != null) {
                    font.drawPart(g, glyphIndex, x, y, false);
                }
                return width;
            }

            return 0;
        } else {
            return font.getWidth(0);
        }
    }

    /**
     * Sums widths from right to left. Only ' ' takes glyph 0's width here; every other character,
     * '\240' included, is looked up in charset. The result includes charSpacing after the last
     * glyph.
     */
    protected static final int stringWidth(String text) {
        int i = text.length();
        int totalWidth = 0;

        while (i-- > 0) {
            char current = text.charAt(i);

            if (current != ' ') {
                int glyphIndex = charset.indexOf(current);
                if (glyphIndex != -1) {
                    totalWidth += font.getWidth(glyphIndex) + charSpacing;
                }
            } else {
                totalWidth += font.getWidth(0);
            }
        }

        return totalWidth;
    }

    /**
     * Sums the same widths as drawChar, minus one charSpacing for the gap after the last glyph.
     * Example: glyphs 5 and 6 wide with spacing 1 give 6 + 7 - 1 = 12.
     */
    public static int measureText(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            width += drawChar(null, text.charAt(i), 0, 0);
        }

        return width - charSpacing;
    }

    /**
     * Advances x by each character's width, so characters missing from charset take no space.
     */
    protected static final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            x += drawChar(g, text.charAt(i), x, y);
        }
    }

    /**
     * Bit 1 centers the text on centerX and ignores x; bit 8 then shifts it left by its width so
     * it ends at the position. Example: width 40 and centerX 88 give textX 68. The width and x are
     * left in textWidth and textX.
     */
    protected static final int drawAlignedText(Graphics g, String text, int x, int y, int alignment) {
        textWidth = stringWidth(text);
        textX = x;

        if ((alignment & 1) != 0) {
            textX = centerX - textWidth / 2;
        }

        if ((alignment & 8) != 0) {
            textX = textX - stringWidth(text);
        }

        drawText(g, text, textX, y);
        return textX;
    }

    /**
     * Width of chars[start] to chars[start + count - 1], including charSpacing after each glyph; a
     * count of 0 gives 0.
     */
    public static int measureChars(char[] chars, int start, int count) {
        int width = 0;

        for (int i = start; i < start + count; i++) {
            width += drawChar(null, chars[i], 0, 0);
        }

        return width;
    }

    /**
     * Bytes are signed in Java, so each negative one is moved into 0..255 before shifting.
     * Example: 01 02 00 00 gives 1 + 2 * 256 = 513.
     */
    private static int readLittleEndianInt(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];

        if (b0 < 0) b0 += 256;
        if (b1 < 0) b1 += 256;
        if (b2 < 0) b2 += 256;
        if (b3 < 0) b3 += 256;

        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Returns false when sound is off, the index is at or past soundCount or its player is null.
     * Example: with a level-2 sound still running, priority 5 is refused, while priority 1 or 65,
     * both level 1, stops it and plays. Volume is set to 30, and a looping sound repeats without
     * end (loop count -1).
     */
    protected static final boolean playSound(int index, int priority, boolean loop) {
        if (sounds != null && index < soundCount) {
            boolean canPlay = true;
            // lastSoundLevel holds the level of the last sound started, which the check below
            // compares against.
            int level = priority % 64;

            if (!soundOn) {
                canPlay = false;
            }

            if (canPlay) {
                Player player = sounds[index];
                if (player == null) {
                    canPlay = false;
                } else {
                    canPlay = true;
                }

                // a running sound is not interrupted by one of a higher level
                if (level > lastSoundLevel && currentSound != null && Player.STARTED == currentSound.getState()) {
                    canPlay = false;
                }

                if (canPlay) {
                    try {
                        // The previous player is stopped before the new one becomes currentSound.
                        stopSound();
                        if (currentSound != null && currentSound != player) {
                            currentSound = null;
                        }
                        currentSound = player;
                        currentSound.realize();
                        if (loop) {
                            currentSound.setLoopCount(-1);
                        }
                        if (currentSound != null) {
                            volumeControl = (VolumeControl) currentSound.getControl("VolumeControl");
                            if (volumeControl != null) {
                                volumeControl.setLevel(30);
                            }
                        }
                        currentSound.start();
                        lastSoundLevel = level;
                        return canPlay;
                    } catch (Exception e) {
                    }
                }
            }
            return canPlay;
        }
        return false;
    }

    /**
     * The jar resource wins. Otherwise the directory entry is served as a stream over its slice of
     * pakData, and its pak is loaded first if another one is held. Returns null when neither
     * exists or on any exception.
     */
    public static DataInputStream openStream(String resourceName) {
        try {
            InputStream stream = resourceName.getClass().getResourceAsStream("/" + resourceName);
            if (stream == null) {
                if (hasEntries()) {
                    int entryIndex = findEntry(resourceName);
                    if (entryIndex >= 0) {
                        byte pakFile = entryPakIndex[entryIndex];
                        if (loadedPakIndex != pakFile) {
                            loadPak(pakFile);
                        }

                        // Masking turns the stored shorts into 0..65535, so a stored -32768
                        // becomes offset 32768.
                        int offset = entryOffsets[entryIndex] & 0xffff;
                        int entrySize = entrySizes[entryIndex] & 0xffff;
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(pakData, offset, entrySize);
                        return new DataInputStream(byteStream);
                    }
                }
                return null;
            }

            return new DataInputStream(stream);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike openStream, a pak entry takes precedence here, and the jar path is tried only when
     * the name is not in the directory; returns null on any failure.
     */
    protected static Image loadImage(String name) {
        int[] range = new int[2];
        int entryIndex = findEntry(name);
        byte[] data;

        if (entryIndex >= 0) {
            byte pakFile = entryPakIndex[entryIndex];
            if (loadedPakIndex != pakFile) {
                loadPak(pakFile);
            }
            range[0] = entryOffsets[entryIndex] & 0xffff;
            range[1] = entrySizes[entryIndex] & 0xffff;
            data = pakData;
        } else {
            data = null;
        }

        // Collects garbage before decoding so the image has as much free memory as possible.
        System.gc();

        try {
            if (data == null) {
                return Image.createImage("/" + name);
            }
            return Image.createImage(data, range[0], range[1]);
        } catch (Throwable e) {
            return null;
        }
    }

    GameCanvas(boolean unused, boolean unused2, boolean unused3) {
    }

    /**
     * Sets up the splash lists, the five-key ring buffer and key state arrays sized from keyMap
     * (12 entries each). It then publishes instance and midlet for static code and makes this
     * canvas current.
     */
    protected GameCanvas(Display display, FF42D midlet, boolean unused) {
        this();
        fps = 0;
        elapsedTime = 0L;
        fpsSampleTime = 0L;
        fpsSampleFrame = 0;
        splashImageNames = new String[]{"splash1.png", "splash2.png", "splash3.png"};
        splashColors = new int[]{16777215, 16777215, 0};
        splashStartTime = -1;

        keyBuffer = new int[5];
        keyBufferPos = 0;
        instance = this;
        GameCanvas.midlet = midlet;
        keyMapTable = keyMap;
        primaryKey = 3;
        secondaryKey = 6;
        tertiaryKey = 5;
        keyPressTimes = new long[keyMapTable.length / 2];
        keyDown = new boolean[keyMapTable.length / 2];
        keyUp = new boolean[keyMapTable.length / 2];
        keyRepeat = new boolean[keyMapTable.length / 2];
        display.setCurrent(this);
    }

    /**
     * Forgets the held pak; the next pak read loads its file again.
     */
    public static void unloadPak() {
        loadedPakIndex = -1;
        pakData = null;
        System.gc();
    }

    /**
     * Also ends a persistent popup, which updatePopupTimers never expires.
     */
    public static void clearPopup() {
        popupUntil = 0;
        popupLines = null;
        popupIcon = -1;
        popupPersistent = false;
    }

    /**
     * Shows the hint until gameTime passes now + duration.
     */
    public static void startHint(int duration) {
        hintUntil = (int) gameTime + duration;
    }

    /**
     * Stops game time and marks a transition. closeMenu undoes both.
     */
    static void openMenu(int screen) {
        timeRunning = false;
        transitioning = true;
        backToMenu = false;
        gameScreen = new MenuScreen(false, false, false);
        setState(1);
        gameScreen.changeScreen(screen);
    }

    /**
     * Releases the menu's resources before dropping it, and state 0 brings back the HUD captured
     * before openMenu.
     */
    static void closeMenu(int state) {
        backToMenu = false;
        timeRunning = true;
        setState(state);

        if (gameScreen != null) {
            gameScreen.releaseResources();
        }

        if (state == 0) {
            gameLogic.restoreHud();
        }

        gameScreen = null;
        System.gc();
        transitioning = false;
    }

    /**
     * Pads the given box by 5 px and grows its height when the wrapped text needs more. Example:
     * textY 4 and 2 lines with lineHeight 10 need 4 + 2 * 13 - 3 + 10 = 37, replacing a padded
     * height of 30. Nothing changes if wrapLines returns null.
     */
    public static void showPopup(String text, int x, int y, int width, int height, int textX, int textY, int textWidth, int duration) {
        popupLines = wrapLines(text, 0, textWidth);
        if (popupLines != null) {
            popupX = x - 5;
            popupWidth = width + 10;
            popupY = y - 5;
            popupHeight = height + 10;
            popupTextX = x + textX;
            popupTextY = y + textY;
            popupTextWidth = textWidth;

            int textHeight = textY + popupLines.length * (lineHeight + 3) - 3 + 10;
            if (textHeight > popupHeight) {
                popupHeight = textHeight;
            }
            popupUntil = (int) gameTime + duration;
        }
    }

    /**
     * Centers the box on x and y using the wrapped text height. Example: 2 lines with lineHeight
     * 10 make a height of 23, so the box starts 11 + 5 px above y and is 33 px tall.
     */
    public static void showCenteredPopup(String text, int x, int y, int width, int duration) {
        int lineX = x - (width >> 1);
        popupLines = wrapLines(text, 0, width);
        if (popupLines != null) {
            int height = popupLines.length * (lineHeight + 3) - 3;
            popupX = lineX - 5;
            popupY = y - (height >> 1);
            popupY -= 5;
            popupWidth = width + 10;
            popupHeight = height + 10;
            popupTextX = lineX;
            popupTextY = popupY + 5;
            popupTextWidth = width;
            popupUntil = (int) gameTime + duration;
        }
    }

    /**
     * The box height comes from the text alone: lines * (lineHeight + 3) - 3, plus 10 px of
     * padding.
     */
    public static void showPopupAt(String text, int x, int y, int width, int duration) {
        popupLines = wrapLines(text, 0, width);
        if (popupLines != null) {
            popupX = x - 5;
            popupWidth = width + 10;
            popupY = y - 5;
            popupTextX = x;
            popupTextY = y;
            popupTextWidth = width;
            popupHeight = popupLines.length * (lineHeight + 3) - 3 + 10;
            popupUntil = (int) gameTime + duration;
        }
    }

    /**
     * Uses the box set by the last show call, so call it after one. When the icon height plus
     * offsetY and 10 px exceeds the box, the box grows and the text moves down by half the
     * increase: icon 40, offsetY 0 and box 33 give height 50 and text 8 px lower (17/2).
     */
    public static void setPopupIcon(int icon, int offsetX, int offsetY) {
        popupIcon = icon;
        int defaultX = popupX + 5 + offsetX;
        int defaultY = popupY + 5 + offsetY;
        popupIconX = defaultX + MenuScreen.portraitSprites.getOriginX() / 2;
        popupIconY = defaultY + MenuScreen.portraitSprites.getOriginY() / 2;

        int iconHeight = offsetY + MenuScreen.portraitSprites.getHeight(icon) + 10;
        if (iconHeight > popupHeight) {
            popupTextY += (iconHeight - popupHeight) / 2;
            popupHeight = iconHeight;
        }
    }

    /**
     * A persistent popup stays until clearPopup; other popups and the hint end once gameTime
     * passes their deadline.
     */
    public static void updatePopupTimers() {
        if (popupUntil != 0 && !popupPersistent && popupUntil < (int) gameTime) {
            popupUntil = 0;
            popupLines = null;
            popupIcon = -1;
        }

        if (hintUntil != 0 && hintUntil < (int) gameTime) {
            hintUntil = 0;
        }
    }

    GameCanvas() {
        this(false);
    }

    /**
     * Stops sound and game time when the canvas is hidden, and raises pausedInGame when
     * BattleScene.state is 14. In the menu, music restarts on return through pendingPause; in
     * states 0 and 3, backToMenu makes run() open a menu on the next frame.
     */
    public void hideNotify() {
        if (BattleScene.state == 14) {
            pausedInGame = true;
        }
        stopSound();
        if (appState == 1) {
            pendingPause = true;
        }
        if (appState == 0 || appState == 3) {
            backToMenu = true;
        }
        timeRunning = false;
    }

    public void showNotify() {
        // During a transition time stays stopped, and closeMenu restarts it.
        if (!transitioning) {
            timeRunning = true;
        }

        // Drops every key flag so no key stays marked down from before the canvas was hidden.
        clearKeyStates();
    }

    /**
     * Starts the thread only while gameThread is unset, so later calls do nothing.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * A pak file holds a 4-byte little-endian length and then that many bytes. The old pak is
     * released before reading to make room, and loadedPakIndex is set in finally, after the stream
     * is closed.
     */
    private static void loadPak(int pakIndex) {
        DataInputStream stream = null;
        try {
            pakData = null;
            System.gc();

            // Example: pakName "p" and index 2 give "/p2.pak".
            stream = new DataInputStream(("/" + pakName + pakIndex + ".pak").getClass().getResourceAsStream("/" + pakName + pakIndex + ".pak"));
            byte[] fileData = new byte[4];
            stream.read(fileData);
            pakData = new byte[readLittleEndianInt(fileData, 0)];
            stream.readFully(pakData);
        } catch (Throwable e) {
        } finally {
            try {
                stream.close();
                loadedPakIndex = pakIndex;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * While a menu exists, ids above 1000 are first passed to gameScreen.buildMessage. The table
     * holds UTF-8 bytes. An id outside the table, or a string not in the loaded sections (length
     * 0), yields an empty string.
     */
    public static final String getString(int stringId) {
        if (stringId > 1000 && gameScreen != null) {
            stringId = gameScreen.buildMessage(stringId);
            // 999 from buildDialogText means the text is MenuScreen.dialogText, not a table entry.
            if (stringId == 999) {
                String normalized = MenuScreen.dialogText;
                return normalized;
            }
        }

        try {
            short length = stringLengths[stringId];
            int offset = stringOffsets[stringId];
            // Sized by byte count, which is at least the character count, so charIndex trims the
            // result.
            char[] charBuffer = new char[length];
            int charIndex = 0;
            int end = offset + length;

            // strings are stored as UTF-8 sequences of up to three bytes
            while (offset < end) {
                // Example: bytes C3 A9 give ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 + 41 = 233, the
                // character U+00E9.
                int decoded = stringData[offset++] & 0xff;
                int character;

                if (decoded < 128) {
                    character = decoded;
                } else if (decoded < 224) {
                    character = ((decoded & 31) << 6) | (stringData[offset++] & 63);
                } else {
                    character = ((decoded & 15) << 12) | ((stringData[offset++] & 63) << 6) | (stringData[offset++] & 63);
                }

                charBuffer[charIndex++] = (char) character;
            }

            String value = new String(charBuffer, 0, charIndex);

            // String 95 is prefixed by lines holding the MIDlet name, the vendor and the version.
            if (stringId == 95) {
                value = readAppProperty("MIDlet-Name") + "\n" + readAppProperty("MIDlet-Vendor") + "\n" + appVersion + "\n" + value;
            }

            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Draws the longest part of typeText from typeIndex that fits typeWidth. If the rest of the
     * text fits with room to spare, the start of the text fills the gap, so the line scrolls as a
     * loop.
     */
    public static void drawTypeWriter(Graphics g) {
        if (typeText != null) {
            int visibleCount = 0;
            char[] chars = typeText.toCharArray();
            int end = typeIndex;
            int width = 0;

            // Grows the window one character at a time. visibleCount keeps the last count whose
            // width fit, and width ends as either the first width that did not fit or the width of
            // the whole tail.
            for (; end <= typeText.length(); end++) {
                width = measureChars(chars, typeIndex, end - typeIndex);
                if (width > typeWidth) {
                    break;
                }
                visibleCount = end - typeIndex;
            }

            if (visibleCount > 0) {
                drawText(g, new String(chars, typeIndex, visibleCount), typeX, typeY);
            }

            // the start of the text follows on when there is room left
            if (width < typeWidth) {
                int wrapCount = 0;
                // Finds the longest prefix of the text that still fits beside the tail.
                for (int count = 0; count <= typeText.length() && measureChars(chars, 0, count) + width <= typeWidth; count++) {
                    wrapCount = count;
                }

                if (wrapCount > 0) {
                    drawText(g, new String(chars, 0, wrapCount), typeX + width, typeY);
                }
            }
        }
    }

    /**
     * Draws while the deadline is set or the popup is persistent: an outer rectangle, an inner one
     * 2 px smaller on each side that leaves the border, the optional portrait icon, then each line
     * centered in popupTextWidth. Example: a 60 px line in a 100 px area starts 20 px in.
     */
    public static void drawPopup(Graphics g) {
        if (popupUntil != 0 || popupPersistent) {
            if (popupLines != null) {
                g.setColor(16777215);
                g.fillRect(popupX, popupY, popupWidth, popupHeight);
                g.setColor(0);
                g.fillRect(popupX + 2, popupY + 2, popupWidth - 4, popupHeight - 4);

                if (MenuScreen.portraitSprites != null && popupIcon >= 0) {
                    MenuScreen.portraitSprites.drawPart(g, popupIcon, popupIconX, popupIconY, false);
                }

                int y = popupTextY;

                for (int i = 0; i < popupLines.length; i++) {
                    int x = popupTextX + (popupTextWidth - stringWidth(popupLines[i]) >> 1);
                    drawText(g, popupLines[i], x, y);
                    y += lineHeight + 3;
                }
            }
        }
    }

    /**
     * Outside appState 4 it draws the background, the centered splash image, optionally string 40,
     * and the progress bar; in state 4 it draws only the background and soft keys. Example on
     * 176x208: the bar is 140x8 at (17,187), the fill area 137x4 at (19,189), and 50 percent fills
     * 68 px.
     */
    final void drawLoadingScreen(Graphics g, int backgroundColor, int barBackColor, int barFrontColor, boolean drawText) {
        if (appState != 4) {
            int barWidth = screenWidth * 8 / 10;
            int barHeight = screenHeight * 4 / 100;

            // Even heights keep the fill centered vertically inside the bar.
            if ((barHeight % 2) != 0) {
                barHeight--;
            }

            int barY = screenHeight * 9 / 10;
            int barX = screenWidth / 10;
            int barFillWidth = screenWidth * 78 / 100;
            int barFillHeight = screenHeight * 2 / 100;

            if ((barFillHeight % 2) != 0) {
                barFillHeight--;
            }

            int barFillX = (screenWidth - barFillWidth) / 2;
            int barFillY = barY + barHeight / 2 - barFillHeight / 2;
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            }

            if (drawText) {
                drawAlignedText(g, getString(40), screenWidth >> 1, barY - (lineHeight * 3 >> 1), 1);
            }

            g.setColor(barBackColor);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(barFrontColor);
            g.fillRect(barFillX, barFillY, loadProgress * barFillWidth / 100, barFillHeight);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeys(g);
        }

        // In these states a title and a text block chosen by BattleScene.gameType are drawn on
        // top.
        if (appState == 3 || appState == 4) {
            int gameType = BattleScene.gameType;
            int unitType = BattleScene.getCurrentUnitType();
            int titleId = BattleScene.getCurrentTitleId();

            if (titleId != -1) {
                drawAlignedText(g, getString(titleId), 0, screenHeight / 40, 1);
            }

            // These two branches put a portrait at a quarter of bottomLineY and text from half of
            // it; gameType 3 centers its text block vertically above bottomLineY.
            if (gameType == 1 || (gameType == 2 && unitType == 2)) {
                int portrait = BattleScene.getFirstHighNibble();

                MenuScreen.portraitSprites.drawPart(g, portrait, centerX, bottomLineY / 4, false);

                String[] textLines = wrapLines(getString(307), 0, screenWidth);
                int y = bottomLineY / 2;

                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, textLines[i], 0, y, 1);
                    y += lineHeight + 3;
                }
            } else if (gameType == 2 && (unitType == 3 || unitType == 5 || unitType == 4 || unitType == 6)) {
                int portrait = BattleScene.getFirstHighNibble();

                MenuScreen.portraitSprites.drawPart(g, portrait, centerX, bottomLineY / 4, false);

                String[] textLines = wrapLines(BattleScene.playStatusLabel(), 0, screenWidth);
                int y = bottomLineY / 2;

                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, textLines[i], 0, y, 1);
                    y += lineHeight + 3;
                }
            } else if (gameType == 3) {
                String[] textLines = wrapLines(BattleScene.playStatusLabel(), 0, screenWidth);
                int lineSpacing = lineHeight + 3;
                int totalHeight = textLines.length * lineSpacing - 3;
                int y = (bottomLineY - totalHeight) / 2;

                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, textLines[i], 0, y, 1);
                    y += lineHeight + 3;
                }
            }
        }
    }

    /**
     * The states are exclusive values, so at most one state block draws, plus the fps number when
     * showFps is on.
     */
    public void paint(Graphics canvasGraphics) {
        if (appState == 8) {
            drawLoadingScreen(canvasGraphics, 16777215, 0, 12294400, false);
        }

        if (appState == 0) {
            gameLogic.drawBattleScene(canvasGraphics);
        }

        if (appState == 1) {
            gameScreen.paintScreen(canvasGraphics);
        }

        if (appState == 7 && splashIndex >= 0) {
            canvasGraphics.setColor(splashColors[splashIndex]);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

            if (splashImage != null) {
                canvasGraphics.drawImage(splashImage,
                        (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight()) / 2,
                        0);

                // The overlay goes at the splash image's top-left corner, clamped to 0 when the
                // image is larger than the screen.
                if (splashOverlay != null) {
                    int overlayX = (screenWidth - splashImage.getWidth()) / 2;
                    int overlayY = (screenHeight - splashImage.getHeight()) / 2;
                    if (overlayX < 0) {
                        overlayX = 0;
                    }
                    if (overlayY < 0) {
                        overlayY = 0;
                    }
                    canvasGraphics.drawImage(splashOverlay, overlayX, overlayY, 0);
                }

                // The last splash adds string 26, wrapped with a margin of an eighth of the width
                // on each side: 22 px margins and 132 px lines on a 176 px screen.
                if (splashIndex == 2) {
                    int textX = screenWidth / 8;
                    MenuScreen.drawLines(canvasGraphics, wrapText(getString(26), textX, screenWidth),
                            textX, screenHeight * 3 / 4, 1);
                }
            }
        }

        if (appState == 3 || appState == 4 || appState == 5) {
            drawLoadingScreen(canvasGraphics, 0, 16777215, 12294400, true);
        }

        if (showFps) {
            canvasGraphics.setColor(65280);
            canvasGraphics.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Serializes settings and progress in a fixed field order that run() reads back the same way,
     * so any field added here needs the matching read there. Null stages are skipped on both
     * sides.
     */
    public final void saveGame() {
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("ISOGAME", true);
            }

            if (saveStore != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);

                output.writeBoolean(soundOn);
                output.writeInt(BattleScene.currentValue);
                for (int i = 0; i < BattleScene.stages.length; i++) {
                    if (BattleScene.stages[i] != null) {
                        output.writeBoolean(BattleScene.stages[i].visited);
                    }
                }

                output.writeInt(BattleScene.stage);
                output.writeInt(BattleScene.eventIndex);
                output.writeInt(BattleScene.modeCount);
                output.writeInt(BattleScene.progress);
                output.writeInt(BattleScene.lastIndex2);
                output.writeInt(BattleScene.startIndex);
                output.writeInt(BattleScene.secondaryIndex);

                for (int i = 0; i < BattleScene.bonusStages.length; i++) {
                    output.writeBoolean(BattleScene.bonusStages[i].visited);
                    output.writeInt(BattleScene.bonusStages[i].menuLength);
                }

                output.writeInt(BattleScene.tick);
                output.writeInt(BattleScene.turnEventIndex);
                for (int i = 0; i < MenuScreen.cleared.length; i++) {
                    output.writeBoolean(MenuScreen.cleared[i]);
                }

                output.writeBoolean(hintsEnabled);
                output.writeInt(BattleScene.playCount);
                output.writeBoolean(GameConfig.storedFlag);
                output.writeInt(GameConfig.trialLimit);
                output.flush();

                byte[] saveData = buffer.toByteArray();
                output.close();

                // the save data is split over two records
                int halfSize;
                // A new store gets its two records through addRecord, which in RMS numbers them 1
                // and 2; later saves overwrite those ids. Example: 61 bytes become 30 in record 1
                // and 31 in record 2.
                if (saveStore.getNumRecords() == 0) {
                    halfSize = saveData.length >> 1;
                    saveStore.addRecord(saveData, 0, halfSize);
                    saveStore.addRecord(saveData, halfSize, saveData.length - halfSize);
                } else {
                    halfSize = saveData.length >> 1;
                    saveStore.setRecord(1, saveData, 0, halfSize);
                    saveStore.setRecord(2, saveData, halfSize, saveData.length - halfSize);
                }
            }
        } catch (RecordStoreFullException e) {
            // A full store sets saveFull only on the first failure; other failures are ignored.
            if (saveFailures == 0) {
                saveFull = true;
            }

            saveFailures++;
        } catch (Throwable e) {
        } finally {
            // The store is closed after every save, failed or not.
            try {
                saveStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }

        // The store is reopened on the next save.
        saveStore = null;
        System.gc();
    }

    /**
     * Runs startup in order, with the bar at 0, 20, 40, 60, 80 and 100 percent, then the frame
     * loop, which has no exit of its own.
     */
    public final void run() {
        GameConfig.init(midlet);

        // The directory is parsed once; pakName becomes "p" only after a complete parse.
        if (!"p".equals(pakName)) {
            DataInputStream stream = null;
            try {
                // The file is a 4-byte little-endian size followed by that many bytes of directory
                // data.
                stream = new DataInputStream(("/" + "p" + ".dir").getClass().getResourceAsStream("/" + "p" + ".dir"));
                byte[] fileData = new byte[4];
                stream.read(fileData);
                int dataSize = readLittleEndianInt(fileData, 0);
                fileData = new byte[dataSize];
                stream.readFully(fileData);
                stream.close();

                // directory: entry count, name offsets, sizes, padding, then pak index and offset per entry
                int offset = 0;
                // Each name is a zero-terminated byte string at the offset given in the table, and
                // each byte becomes one char.
                entryCount = readLittleEndianInt(fileData, 0);
                entryNames = new String[entryCount];
                entrySizes = new short[entryCount];
                entryOffsets = new short[entryCount];
                entryPakIndex = new byte[entryCount];

                int cursor = 4;

                for (int i = 0; i < entryCount; i++) {
                    offset = readLittleEndianInt(fileData, cursor);
                    cursor += 4;
                    int zeroIndex = 0;
                    int current = offset;
                    while (fileData[current] != 0) {
                        current++;
                        zeroIndex++;
                    }

                    char[] decodedName = new char[zeroIndex];
                    for (int j = 0; j < zeroIndex; j++) {
                        decodedName[j] = (char) (fileData[offset + j] & 255);
                    }

                    entryNames[i] = new String(decodedName, 0, zeroIndex);
                }
                // Sizes are cast to short here and masked back to 0..65535 when read.
                for (int i = 0; i < entryCount; i++) {
                    entrySizes[i] = (short) readLittleEndianInt(fileData, cursor);
                    cursor += 4;
                }
                // One byte per entry is skipped, then padding up to a multiple of four: 5 entries
                // skip 5 bytes and then (8 - 5) = 3 more.
                for (int i = 0; i < entryCount; i++) {
                    cursor++;
                }
                cursor += ((entryCount + 3 & ~3) - entryCount);
                for (int i = 0; i < entryCount; i++) {
                    entryPakIndex[i] = (byte) readLittleEndianInt(fileData, cursor);
                    cursor += 4;
                    entryOffsets[i] = (short) readLittleEndianInt(fileData, cursor);
                    cursor += 4;
                }

                pakName = "p";
            } catch (Throwable e) {
            } finally {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
            // No pak is held yet, so the first entry read loads its pak.
            loadedPakIndex = -1;
        }
        enableFullScreen();
        setState(8);
        setLoadProgress(0);
        BattleScene.initTables();
        timeRunning = true;
        String version = readAppProperty("MIDlet-Version");
        if (version != null) {
            appVersion = version.trim();
        }

        cheatsEnabled = getBooleanAppProperty("CheatsOn", true);
        repeatEvents = hasRepeatEvents();
        // centerX and centerY come from the real canvas size, so the forced width and height
        // properties change only screenWidth and screenHeight.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        String width = readAppProperty("FORCEDSCREENWIDTH");
        if (width != null) {
            screenWidth = Integer.parseInt(width.trim());
        }
        splashImage = loadImage(splashImageNames[0]);

        String height = readAppProperty("FORCEDSCREENHEIGHT");
        if (height != null) {
            screenHeight = Integer.parseInt(height.trim());
        }

        catalogUrl = readAppProperty("UNITYGAMECATALOGURL");
        demoMode = getBooleanAppProperty("UNITYDEMOMODE", false);
        FF42D.loadData();
        int saveLoaded;
        // Any exception, such as a store that does not exist yet (opened without create), leaves
        // saveLoaded 0, and startup then writes a fresh save before the splash.
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("ISOGAME", false);
            }

            if (saveStore != null) {
                byte[] upperRecord = saveStore.getRecord(1);
                byte[] lowerRecord = saveStore.getRecord(2);

                // Record 2 holds the second half, one byte longer than record 1 for an odd size.
                byte[] combined = new byte[upperRecord.length + lowerRecord.length];
                System.arraycopy(upperRecord, 0, combined, 0, upperRecord.length);
                System.arraycopy(lowerRecord, 0, combined, upperRecord.length, lowerRecord.length);

                DataInputStream input = new DataInputStream(new ByteArrayInputStream(combined));
                // Reads in exactly the order saveGame writes.
                soundOn = input.readBoolean();
                BattleScene.currentValue = input.readInt();
                for (int i = 0; i < BattleScene.stages.length; i++) {
                    if (BattleScene.stages[i] != null) {
                        BattleScene.stages[i].visited = input.readBoolean();
                    }
                }
                BattleScene.stage = input.readInt();
                BattleScene.eventIndex = input.readInt();
                BattleScene.modeCount = input.readInt();
                BattleScene.progress = input.readInt();
                BattleScene.lastIndex2 = input.readInt();
                BattleScene.startIndex = input.readInt();
                BattleScene.secondaryIndex = input.readInt();

                // -1 means unset here, so lastStage keeps its value.
                if (BattleScene.secondaryIndex != -1) {
                    lastStage = BattleScene.secondaryIndex;
                }

                for (int i = 0; i < BattleScene.bonusStages.length; i++) {
                    BattleScene.bonusStages[i].visited = input.readBoolean();
                    BattleScene.bonusStages[i].menuLength = input.readInt();
                }

                BattleScene.tick = input.readInt();
                BattleScene.turnEventIndex = input.readInt();

                for (int i = 0; i < MenuScreen.cleared.length; i++) {
                    MenuScreen.cleared[i] = input.readBoolean();
                }

                hintsEnabled = input.readBoolean();
                BattleScene.playCount = input.readInt();
                GameConfig.storedFlag = input.readBoolean();
                GameConfig.trialLimit = input.readInt();

                input.close();
                saveStore.closeRecordStore();
                saveStore = null;
                System.gc();
                saveLoaded = 1;
            } else {
                saveLoaded = 0;
            }
        } catch (Exception e) {
            saveLoaded = 0;
        }

        setLoadProgress(20);

        if (GameConfig.forceEnglish && GameConfig.trialMode != 2) {
            language = "EN";
        }

        GameConfig.setLanguage(midlet, language);
        setLoadProgress(40);
        // Strings are loaded first, then the font; the text helpers also depend on charset and
        // lineHeight, which are set only in the lines below.
        loadStringTable(language, menuStringSections);
        try {
            SpriteSet sprite = new SpriteSet();
            sprite.setImage(loadImage("menufont.png"));
            sprite.loadParts("menufont.dat");
            sprite.shift(sprite.positionX(0, 0, false), sprite.offsetYOf(0, 0));
            sprite.setMirrored(false);
            menuFont = sprite;
        } catch (Throwable e) {
            menuFont = null;
        }
        setLoadProgress(60);
        font = menuFont;
        // A glyph's index in the font is its position in this string; drawChar and stringWidth
        // look characters up here.
        charset = "0123456789\'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
        charSpacing = 1;
        lineHeight = font.getHeight(0);
        gameScreen = new MenuScreen(false, false, false);
        setLoadProgress(80);
        gameScreen.loadAssets();
        String[] soundFiles = {"title", "start", "go", "select", "nitro", "siren"};

        // The local count shadows the field, and the array is created only once.
        int soundCount = soundFiles.length;

        if (sounds == null) {
            GameCanvas.soundCount = soundCount;
            sounds = new Player[GameCanvas.soundCount];
        }

        for (int i = 0; i < soundFiles.length; i++) {
            // Spreads 80..100 over the six sounds: sound 3 gives 80 + (300 / 6) * 20 / 100 = 90.
            setLoadProgress(80 + (100 * i / soundFiles.length * 20 / 100));
            String soundType;
            // "title" and "test" are MIDI and everything else is AMR; the resource is looked up by
            // the bare name, without an extension.
            if (soundFiles[i].equals("title") || soundFiles[i].equals("test")) {
                soundType = "audio/midi";
            } else {
                soundType = "audio/amr";
            }

            String soundName = soundFiles[i];

            if (sounds != null && soundName != null) {
                DataInputStream input = null;
                try {
                    input = openStream(soundName);
                    DataInputStream soundInput = input;

                    if (!soundType.equals("audio/midi")) {
                        if (!soundType.equals("audio/wav")) {
                            if (soundType.equals("audio/amr")) {
                                sounds[i] = Manager.createPlayer(soundInput, "audio/amr");
                            }
                        } else {
                            sounds[i] = Manager.createPlayer(soundInput, "audio/wav");
                        }
                    } else {
                        sounds[i] = Manager.createPlayer(soundInput, "audio/midi");
                    }
                } catch (Throwable e) {
                } finally {
                    try {
                        input.close();
                    } catch (Throwable e) {
                    }
                }

                // Realizing here means playSound's own realize call has less left to do. A sound
                // that failed to load stays null, and playSound then returns false.
                try {
                    if (sounds[i] != null) {
                        sounds[i].realize();
                    }
                } catch (Throwable e) {
                }
            }
        }

        setLoadProgress(100);

        // When no save was read, the defaults are written so later loads find both records.
        if (saveLoaded == 0) {
            saveGame();
        }

        setState(7);
        popupUntil = 0;
        popupLines = null;
        popupIcon = -1;
        slotSprite = new SpriteSet();
        slotSprite.loadSprite("particles.ani", "particles.png", "particles.dat");
        slotSprite.shift(slotSprite.getOriginX() / 2, slotSprite.getOriginY() / 2);
        BattleScene.initSlots(slotSprite);
        // Uses the possibly forced screenHeight and the font's line height.
        bottomLineY = screenHeight - lineHeight - 2;

        // Each frame runs optional menu music, the code check, state work, key release handling, a
        // blocking repaint and the fps update, then sleeps toward 20 ms per frame.
        while (true) {
            long timeAtFrameStart = System.currentTimeMillis();

            // Restarts looping sound 0 once the canvas is visible again after hideNotify in the
            // menu.
            if (pendingPause && isShown()) {
                playSound(0, 1, true);
                pendingPause = false;
            }

            // '#' followed by four digits in the key buffer forms a code
            int currentDigit = keyBufferPos;
            checkCode:
            if (keyBuffer[currentDigit] == KEY_POUND) {
                int codeValue = 0;
                int buffered = currentDigit;
                for (int checked = 1; checked < 5; checked++) {
                    if (buffered + checked == 5) {
                        buffered -= 5;
                    }
                    int nextDigit = keyBuffer[buffered + checked] - KEY_NUM0;

                    if (nextDigit < 0 || nextDigit > 9) {
                        // Clearing the '#' stops the same keys from being checked again every
                        // frame.
                        keyBuffer[currentDigit] = 0;
                        break checkCode;
                    }

                    codeValue = codeValue * 10 + nextDigit;
                }

                // Code 2005 works even when the CheatsOn property turns the other codes off.
                if (codeValue == 2005) {
                    showFps = !showFps;
                }
                if (cheatsEnabled) {
                    if (codeValue == 6736) {
                        MenuScreen.hasSaveSlot = true;
                        BattleScene.initFlags();
                    }

                    if (codeValue == 9473) {
                        GameConfig.applyCheat();
                    }

                    if (codeValue == 2277) {
                        BattleScene.resetUnitFlags();
                    }

                    if (codeValue == 2274) {
                        BattleScene.raiseModeCount();
                    }
                    if (codeValue == 7668) {
                        cachedBonus += 1000;
                    }
                    if (codeValue == 9376) {
                        cachedBonus = 0;
                    }

                    if (gameLogic != null) {
                        gameLogic.onCheat(codeValue);
                    }
                }

                // Cleared so that one typed code fires only once.
                keyBuffer[currentDigit] = 0;
            }

            if (appState == 1) {
                gameScreen.handleInput();
            } else if (appState == 0) {
                // Set by hideNotify; the HUD is saved before the menu replaces the scene.
                if (backToMenu) {
                    stopSound();
                    gameLogic.captureHud();
                    openMenu(4);
                } else {
                    gameLogic.handleInput();
                    gameLogic.update();
                }
            } else if (appState == 6) {
                stopSound();
                midlet.destroyApp(true);
            } else if (appState == 7) {
                int splashDuration;
                if (splashIndex != 2) {
                    splashDuration = 3000;
                } else {
                    splashDuration = 10000;
                }

                boolean keyPressed = false;
                int keyIndex = 0;

                while (keyIndex < keyDown.length) {
                    if (keyDown[keyIndex]) {
                        keyPressed = true;
                        keyDown[keyIndex] = false;
                    }

                    keyIndex++;
                }

                // splashIndex -1 on the first frame loads splash 0 at once. Splashes 0 and 1 last
                // 3000 ms and splash 2 10000 ms, and the step to 3 opens menu screen 1.
                if (keyPressed || splashIndex == -1
                        || (splashStartTime != -1 && (int) gameTime - splashStartTime > splashDuration)) {
                    splashIndex++;

                    if (splashIndex != 3) {
                        splashImage = loadImage(splashImageNames[splashIndex]);
                        Image nextOverlay = null;

                        if (splashIndex == 2) {
                            nextOverlay = loadImage("logo.png");
                        }

                        splashOverlay = nextOverlay;
                        splashStartTime = (int) gameTime;
                    } else {
                        splashImage = null;
                        splashOverlay = null;
                        System.gc();
                        setState(1);
                        gameScreen.changeScreen(1);
                    }
                }
            }

            // Level strings replace the menu strings before the menu is released in state 3.
            if (appState == 2) {
                gameLogic.bestScore = 0;
                setState(3);
                loadStringTable(language, levelStringSections);
            }

            // Calls gameLogic.advance() each frame until it returns true. With fastStart, state 4
            // then waits for game key 1 with soft key label 33; otherwise state 0 starts. Hiding
            // the canvas during this opens menu screen 5 and sets exitRequested.
            if (appState == 3) {
                if (gameScreen != null) {
                    gameScreen.releaseResources();
                    gameScreen = null;
                    System.gc();
                }

                if (!backToMenu) {
                    if (gameLogic.advance()) {
                        if (fastStart) {
                            setState(4);
                            setSoftKeys(33, 1000);
                        } else {
                            setState(0);
                        }
                    }
                } else {
                    openMenu(5);
                    exitRequested = true;
                }
            }

            if (appState == 4 && consumeKeyPress(1)) {
                setState(0);
                BattleScene.captureSeed();
            }

            // gameLogic is dropped either way; only a true result from dispose rebuilds the menu,
            // reloads menu strings and opens screen savedLevel.
            if (appState == 5) {
                transitioning = false;
                boolean disposed = gameLogic.dispose();
                gameLogic = null;

                if (disposed) {
                    setState(1);
                    gameScreen = new MenuScreen(false, false, false);
                    gameScreen.loadAssets();
                    loadStringTable(language, menuStringSections);
                    gameScreen.changeScreen(savedLevel);
                }
            }

            // Clears every key released during the frame, after the state work has seen its press.
            for (int i = 0; i < keyDown.length; i++) {
                if (keyUp[i]) {
                    keyDown[i] = false;
                    keyUp[i] = false;
                    keyRepeat[i] = false;
                }
            }

            // serviceRepaints waits until paint has run, so drawing and the game state updates do
            // not overlap.
            repaint();
            serviceRepaints();
            frameCount++;
            // Example: 55 frames over 1100 ms give 55 * 1000 / 1100 = 50.
            int msSinceSample = (int) (elapsedTime - fpsSampleTime);
            if (msSinceSample > 1000) {
                fps = (frameCount - fpsSampleFrame) * 1000 / msSinceSample;
                fpsSampleTime = elapsedTime;
                fpsSampleFrame = frameCount;
            }
            // Example: 8 ms of work sleeps 12 ms; work over 20 ms does not sleep.
            long timeToWait = 20 - (System.currentTimeMillis() - timeAtFrameStart);
            if (timeToWait > 0L) {
                try {
                    Thread.sleep(timeToWait);
                } catch (InterruptedException e) {
                }
            }
            if (lastFrameTime != 0L) {
                frameDelta = System.currentTimeMillis() - lastFrameTime;
            }
            elapsedTime += frameDelta;

            // elapsedTime has already taken the full delta; gameTime gets at most 200 ms, so a 5 s
            // stall moves it by only 200.
            if (frameDelta > 200) {
                frameDelta = 200;
            }
            if (timeRunning) {
                gameTime += frameDelta;
            }

            lastFrameTime = System.currentTimeMillis();
        }
    }

    // loads a PNG up to its IEND chunk and replaces its PLTE chunk with the one from the palette file
    protected static final Image loadPngImage(String filename, String paletteFile) {
        byte[] imageData;

        try {
            // Bytes 0 and 1 are reserved for the length, so the image bytes start at index 2.
            int length = 2;
            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            DataInputStream stream = new DataInputStream(openStream(filename));
            try {
                try {
                    int endMarker = -1;

                    while (endMarker != 0) {
                        buffer[length] = stream.readByte();
                        // Grows by 1024 when full, except when the byte just read is the last one.
                        if (++length == bufferSize && endMarker != 1) {
                            byte[] expandedBuffer = new byte[bufferSize + 1024];
                            System.arraycopy(buffer, 0, expandedBuffer, 0, length);
                            buffer = expandedBuffer;
                            bufferSize += 1024;
                        }

                        if (length > 4) {
                            if (buffer[length - 1] == 68 && buffer[length - 2] == 78 && buffer[length - 3] == 69 && buffer[length - 4] == 73) {
                                // Set to 5 and decremented in the same pass, so four more bytes,
                                // the chunk's CRC in the PNG layout, are read after the marker
                                // before the loop ends. A stream that ends first throws out of the
                                // loop, and the catch keeps what was read.
                                endMarker = 5;
                            }
                        }

                        if (endMarker > 0) {
                            endMarker--;
                        }
                    }
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
            }

            byte[] trimmedData;

            if (length != bufferSize) {
                trimmedData = new byte[length];
                System.arraycopy(buffer, 0, trimmedData, 0, length);
            } else {
                trimmedData = buffer;
            }

            // The total length, including the two prefix bytes, is stored little-endian; it reads
            // back correctly only up to 65535.
            trimmedData[0] = (byte) (length & 255);
            trimmedData[1] = (byte) (length >> 8);
            imageData = trimmedData;
            System.gc();
        } catch (Throwable e) {
            return null;
        }

        DataInputStream paletteStream = null;
        int headerLength;
        byte[] headerData;

        try {
            paletteStream = new DataInputStream(openStream(paletteFile));

            // The palette file holds the data length, an ignored int, then the palette data and
            // four more bytes.
            headerLength = paletteStream.readInt();
            paletteStream.readInt();

            headerData = new byte[headerLength + 4];
            for (int i = 0; i < headerLength + 4; i++) {
                headerData[i] = paletteStream.readByte();
            }
        } catch (Throwable e) {
            try {
                paletteStream.close();
            } catch (Throwable e2) {
            }
            return null;
        }

        try {
            paletteStream.close();

            // Finds the PLTE chunk type. The palette bytes then overwrite the chunk data and the
            // four bytes after it in place, so the replacement must be the same length as the
            // image's palette.
            int headerIndex;
            for (headerIndex = 0; imageData[headerIndex] != 80
                    || imageData[headerIndex + 1] != 76
                    || imageData[headerIndex + 2] != 84
                    || imageData[headerIndex + 3] != 69; headerIndex++) {
            }

            int outputIndex = headerIndex + 4;
            for (int i = 0; i < headerLength; i++) {
                imageData[outputIndex++] = headerData[i];
            }

            imageData[outputIndex++] = headerData[headerLength];
            imageData[outputIndex++] = headerData[headerLength + 1];
            imageData[outputIndex++] = headerData[headerLength + 2];
            imageData[outputIndex++] = headerData[headerLength + 3];

            // Example: a length of 1000 stored as E8 03 gives 3 * 256 + 232 - 2 = 998 bytes of PNG
            // starting at offset 2.
            int imageLength = ((imageData[1] << 8) & 65280) + (imageData[0] & 255) - 2;
            System.gc();
            return Image.createImage(imageData, 2, imageLength);
        } catch (Throwable e) {
        }

        return null;
    }

    // only strings of the given sections keep their bytes, the others get length 0
    public static final void loadStringTable(String resourceName, int[] sectionIds) {
        // position is a short, so the kept string bytes must stay under 32768 for the offsets to
        // hold.
        short position = 0;
        int capacity = 4096;
        stringData = null;
        stringOffsets = null;
        stringLengths = null;
        stringCount = 0;
        System.gc();
        byte[] buffer = null;
        try {
            DataInputStream stream = openStream(resourceName + ".bin");
            try {
                // File layout: a short section count, two ints (start, end) per section, a short
                // string count, then for each string a short byte size and its bytes.
                sectionRanges = new int[stream.readShort() * 2];

                for (int i = 0; i < sectionRanges.length; i++) {
                    sectionRanges[i] = stream.readInt();
                }

                buffer = new byte[4096];
                stringCount = stream.readShort();
                stringOffsets = new short[stringCount];
                stringLengths = new short[stringCount];

                for (int i = 0; i < stringCount; i++) {
                    short stringSize = stream.readShort();

                    // Example: position 4000 and size 120 reach 4120 >= 4096, so the buffer grows
                    // to 6144 bytes.
                    if (position + stringSize >= capacity) {
                        capacity += 2048;

                        byte[] expandedBuffer = new byte[capacity];
                        System.arraycopy(buffer, 0, expandedBuffer, 0, position);
                        buffer = expandedBuffer;
                    }

                    boolean belongsToSection = false;

                    stringOffsets[i] = position;

                    for (int j = 0; j < sectionIds.length; j++) {
                        int sectionId = sectionIds[j];

                        // Example: if section 3 spans 120 to 180, strings 120..179 are kept.
                        if (sectionId < sectionRanges.length / 2) {
                            int sectionStart = sectionRanges[sectionId * 2];
                            int sectionEnd = sectionRanges[(sectionId * 2) + 1];

                            if (i >= sectionStart && i < sectionEnd) {
                                belongsToSection = true;
                                break;
                            }
                        }
                    }

                    // Skipped strings keep their offset but get length 0, which getString turns
                    // into an empty string.
                    stringLengths[i] = stringSize;
                    for (int j = 0; j < stringSize; j++) {
                        byte character = stream.readByte();
                        if (belongsToSection) {
                            buffer[position++] = character;
                        }
                    }

                    if (!belongsToSection) {
                        stringLengths[i] = 0;
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
        }

        // Trimmed to the bytes actually kept.
        stringData = new byte[position];
        System.arraycopy(buffer, 0, stringData, 0, position);
    }

    // the first pass counts the lines, the second one fills them in
    protected static final String[] wrapText(String text, int margin, int screenWidth) {
        // Lines may be maxWidth = screenWidth - 2 * margin wide; empty text returns null.
        int lineCount = 0;
        int maxWidth = screenWidth - margin * 2;
        String[] result = null;

        if (text.length() == 0) {
            return null;
        }

        do {
            int lineEnd = 0;
            int lineStart = 0;
            int widthAtSpace = 0;
            int lineWidth = 0;
            int afterSpace = 0;

            if (lineCount != 0) {
                result = new String[lineCount];
            }

            boolean breakLine = false;
            int charIndex = 0;
            lineCount = 0;

            while (charIndex < text.length()) {
                char current = text.charAt(charIndex);

                // While the line is under maxWidth, each character adds its width, and the last
                // space is remembered with the width before it; a newline ends the line.
                if (lineWidth < maxWidth) {
                    if (current == ' ') {
                        widthAtSpace = lineWidth;
                        afterSpace = charIndex + 1;
                        lineWidth += drawChar(null, current, 0, 0);
                    } else if (current == '\n') {
                        lineEnd = charIndex + 1;
                        breakLine = true;
                    } else {
                        lineWidth += drawChar(null, current, 0, 0);
                    }
                } else if (widthAtSpace != 0) {
                    // Over width: the line breaks after the last space and scanning resumes after
                    // it, which the charIndex++ below completes.
                    lineEnd = afterSpace;
                    lineWidth = widthAtSpace - font.getWidth(0);
                    breakLine = true;
                    charIndex = afterSpace - 1;
                } else {
                    // No space on the line: the break comes before the current character, which is
                    // scanned again on the next line.
                    breakLine = true;
                    lineEnd = charIndex;
                    charIndex--;
                }

                // The last character always closes the line.
                if (charIndex == text.length() - 1) {
                    lineEnd = charIndex + 1;
                    breakLine = true;
                }

                int nextLineStart = lineEnd;

                if (breakLine) {
                    int x = 0;

                    // A space at the break is dropped from the line.
                    if (nextLineStart != 0 && text.charAt(nextLineStart - 1) == ' ') {
                        lineEnd = nextLineStart - 1;
                    } else {
                        lineEnd = nextLineStart;
                    }

                    if (lineStart < lineEnd) {
                        String currentLine = "";

                        for (; lineStart < lineEnd; lineStart++) {
                            char nextChar = text.charAt(lineStart);
                            currentLine = currentLine + nextChar;
                            x += drawChar(null, nextChar, x + margin, 0);
                        }

                        // result is null during the first pass, which only counts lines.
                        if (result != null) {
                            result[lineCount] = currentLine;
                        }

                        lineCount++;
                    }

                    breakLine = false;
                    lineWidth = 0;
                    widthAtSpace = 0;
                } else {
                    nextLineStart = lineStart;
                }

                charIndex++;
                lineStart = nextLineStart;
            }
        } while (result == null);

        return result;
    }

    /**
     * Greedy word wrap into lines no wider than endX - 2 * startX. Example: if "AAA BBB" is too
     * wide, the last space becomes the break, giving "AAA" and "BBB". A newline forces a break,
     * and empty text gives one empty line.
     */
    public static String[] wrapLines(String text, int startX, int endX) {
        char[] chars = text.toCharArray();
        int totalChars = chars.length;
        Vector lines = new Vector(10);
        int maxWidth = endX - startX * 2;

        if (chars.length == 0) {
            lines.addElement(chars);
        } else {
            int startIndex = 0;
            StringBuffer lineText = new StringBuffer();
            int wrapIndex = -1;

            for (int i = 0; i < totalChars; i++) {
                char current = chars[i];
                boolean newLine = current == '\n';

                if (!newLine) {
                    lineText.append(current);
                }

                // Widths are checked only at spaces, newlines and the last character, measured
                // from the line start through the current character.
                if (current == ' ' || i == totalChars - 1 || current == '\n') {
                    int lineWidth = measureChars(chars, startIndex, i + 1 - startIndex);

                    if (lineWidth > maxWidth) {
                        if (wrapIndex == -1) {
                            if (current != ' ') {
                                // no space to break at: break at a soft hyphen or where the width runs out
                                for (int k = 0; k < i - startIndex; k++) {
                                    if (lineText.charAt(k) == '\u00ad') {
                                        lineText.setCharAt(k, '-');
                                        lineText.delete(k + 1, i - startIndex + 1);
                                        i = startIndex + k;
                                    } else if (measureChars(chars, startIndex, k) >= maxWidth) {
                                        lineText.delete(k, i - startIndex + 1);
                                        i = startIndex + k - 1;
                                    }
                                }
                            } else {
                                // A single word that overflows and ends in a space is kept whole,
                                // minus the space.
                                lineText.deleteCharAt(lineText.length() - 1);
                            }
                        } else {
                            // Cuts back to the last space that fit, dropping it, and resumes after
                            // it.
                            lineText.delete(wrapIndex - startIndex, i - startIndex + 1);
                            i = wrapIndex;
                        }

                        newLine = true;
                    } else if (i == totalChars - 1 || current == '\n') {
                        newLine = true;
                    } else {
                        // Remembers this space as the latest place to break.
                        wrapIndex = i;
                    }
                }

                // The line is copied out, and the next one starts after the current character.
                if (newLine) {
                    int copyLength = lineText.length();
                    char[] lineChars = new char[copyLength];

                    wrapIndex = -1;
                    startIndex = i + 1;

                    lineText.getChars(0, copyLength, lineChars, 0);
                    lineText = new StringBuffer();
                    lines.addElement(lineChars);
                }
            }
        }

        char[][] breaks = new char[lines.size()][];
        for (int k = 0; k < lines.size(); k++) {
            breaks[k] = (char[]) lines.elementAt(k);
        }

        String[] result;
        result = new String[breaks.length];
        for (int k = 0; k < breaks.length; k++) {
            result[k] = new String(breaks[k]);
        }

        return result;
    }
}
