/*
 * Runs the game's canvas. One thread, started by startThread, does all loading first: a resource
 * directory, numbered .pak banks, localized strings, a bitmap font, the saved progress and one
 * sound. It then loops about every 20 ms, polling input, stepping a numeric state machine and
 * repainting, while paint draws from the same state value. Key callbacks set per-index flags
 * through keyMap, and the loop and the screens in playScreen (a MenuScreen) and menuScreen (a
 * BattleScene) poll and clear those flags. Resources come either from standalone files or from
 * entries in a .pak bank, and pakData holds one bank at a time. Almost all state is static and
 * shared with the other game classes: the key arrays exist only after the constructor runs, and
 * the text methods work only after run has loaded the strings and the font.
 */
package com.ixtatec.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MainGameCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Pairs read by keyToIndex: each even position holds a platform key code and the next odd
     * position holds the input index stored for it. The per-index key arrays are sized to half
     * this length, which is twelve entries.
     */
    public static final byte[] keyMap = {-6, 1, -7, 2, -3, 3, -4, 4, -1, 5, -2, 6, 52, 3, 54, 4, 50, 5, 56, 6, 53, 7, -5, 7};
    String[] splashFiles;
    int[] splashColors;
    /**
     * Milliseconds between the last two loop passes. At the end of each pass run caps it at 200,
     * so the large starting value lasts only until the first pass ends.
     */
    protected static long frameDelta;
    /**
     * Game clock in milliseconds. It grows by frameDelta only while running is true, so it stands
     * still while the canvas is hidden or during a screen change. Message expiry and splash timing
     * compare against it.
     */
    protected static long elapsedTicks;
    protected static boolean running;
    protected static Thread gameThread;
    protected static FF42D midlet;
    protected static int frameCounter;
    protected static long startTime;
    protected static long lastFrameTime;
    /**
     * Loading percentage from 0 to 100, used as the fill of drawLoadingBar.
     */
    protected static int progress;
    protected static String version;
    private static String charset;
    /**
     * Packed encoded bytes of the strings kept by loadPakFile. charOffsets points into this array.
     */
    private static byte[] glyphData;
    private static boolean debugOverlay;
    private static byte[] keyTable;
    private static String packName;
    private static SpriteSet font;
    private static byte[] pakData;
    /**
     * Start of each string's bytes in glyphData, indexed by string id.
     */
    private static short[] charOffsets;
    private static int charCount;
    private static int charSpacing;
    /**
     * Byte length of each string's encoded data in glyphData. It is 0 for strings outside the
     * groups requested from loadPakFile, which makes those strings empty.
     */
    private static short[] charWidths;
    private static Sound[] sounds;
    /**
     * Pairs of from/to string-id ranges, one pair per text group. They are read from the .bin
     * file, and the to value is exclusive.
     */
    private static int[] pakIndex;
    private static String[] pakNames;
    private static int pakCount;
    private static Sound currentSound;
    /**
     * Per-entry value from the directory. openStream and loadPakEntry use it as the entry's byte
     * length.
     */
    private static short[] pakOffsets;
    /**
     * Number of the bank whose bytes are in pakData, or -1 when no bank is loaded.
     */
    private static int loadedPak;
    /**
     * Per-entry value from the directory. openStream and loadPakEntry use it as the entry's start
     * position within pakData.
     */
    private static short[] pakSizes;
    /**
     * Bank number of each directory entry; it selects the .pak file that loadPak reads.
     */
    private static byte[] pakIds;
    /**
     * Reduced tick (tick modulo soundTickPeriod) of the last sound that playSound started.
     */
    private static int lastSoundTick;
    private static int soundCount;
    /**
     * textX, textY and textWidth hold the text area of the current message, set by showMessage and
     * read by drawMessage.
     */
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static RecordStore recordStore;
    /**
     * elapsedTicks value at which the message expires. A value of 0 means no timed message.
     */
    private static int messageTimer;
    private static boolean messageSticky;
    private static String[] messageLines;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    public static boolean continueGame;
    public static int[][] slotAngles;
    public static int[][] slotPointsY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static boolean pendingPause;
    public static boolean inMenu;
    public static boolean quitRequested;
    public static boolean hidden;
    public static boolean resumePending;
    public static boolean cheatsOn;
    public static Image backgroundImage;
    public static MenuScreen playScreen;
    public static boolean storageFull;
    public static int[] slotIds;
    public static int[] slotIndexes;
    public static int soundTickPeriod;
    public static SpriteSet[] slotSprites;
    public static int[] slotDirections;
    public static int[] slotRows;
    public static int[] slotStacked;
    public static int[] slotWidths;
    public static int[] slotHeights;
    public static int[][] slotPointsX;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static boolean repeatEvents;
    /**
     * Current step of the state machine shared by run and paint. It starts at 7 (splash) and run
     * sets 8 while loading. setState keeps the soft keys in step with it.
     */
    public static int state;
    public static int pendingLevel;
    /**
     * Group ids handed to loadPakFile, which selects which string ranges stay loaded. The menu set
     * is loaded at start-up and again on return from state 5; the game set is loaded in state 2.
     */
    public static int[] menuTextGroups;
    public static int[] gameTextGroups;
    public static BattleScene menuScreen;
    public static SpriteSet menuFont;
    public static MainGameCanvas instance;
    public static int fontHeight;
    /**
     * Per-index input flags set by the key callbacks: keyDown on press, keyRepeat on repeat and
     * keyUp on release. At the end of each pass run clears all three for any released index.
     */
    static boolean[] keyDown;
    static Image splashImage;
    static int splashIndex;
    static boolean soundEnabled;
    static long[] keyTime;
    static boolean[] keyRepeat;
    static int cheatScore;
    /**
     * Baseline y for soft-key labels, set once the font height is known.
     */
    static int hintY;
    static boolean[] keyUp;
    static String language;
    /**
     * Width and start x of the last string drawn by drawAlignedText, kept for callers that place
     * things next to it.
     */
    static int lastTextWidth;
    static int lastTextX;
    protected int fps;
    /**
     * Running sum of unclamped frame times, used only as the time base for the fps figure.
     */
    protected long frameTotal;
    protected long lastFpsTime;
    protected int lastFpsFrame;
    /**
     * Count of full-store save failures. Only the first one raises storageFull.
     */
    private int saveFailures;
    /**
     * elapsedTicks value when the current splash image appeared, or -1 before the first one.
     */
    int splashTimer;
    /**
     * Ring of the last five raw key codes. keyHistoryPos is the next write position, so it always
     * points at the oldest entry.
     */
    int[] keyHistory;
    int keyHistoryPos;

    static {
        packName = null;
        loadedPak = -1;
        pakData = null;
        pakCount = 0;
        pakNames = null;
        pakOffsets = null;
        pakSizes = null;
        pakIds = null;
        charset = null;
        font = null;
        charSpacing = 0;
        fontHeight = 0;
        glyphData = null;
        charOffsets = null;
        charWidths = null;
        // 1000 is the "no label" value that drawSoftKeys skips.
        softKeyLeft = 1000;
        softKeyRight = 1000;
        frameCounter = 0;
        // Taken when the class loads, so elapsedMillis counts from then.
        startTime = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastFrameTime = 0L;
        elapsedTicks = 0L;
        running = true;
        midlet = null;
        splashImage = null;
        splashIndex = -1;
        continueGame = false;
        pendingPause = false;
        inMenu = false;
        quitRequested = false;
        hidden = false;
        resumePending = false;
        cheatsOn = true;
        soundEnabled = false;
        progress = 0;
        soundTickPeriod = 64;
        state = 7;
        language = "EN";
        version = "0.0.0";
        debugOverlay = false;
        menuTextGroups = new int[]{1, 3, 4, 0, 5, 6};
        gameTextGroups = new int[]{1, 2, 7, 6};
        recordStore = null;
        messageTimer = 0;
        messageSticky = false;
    }

    public static boolean isMessageSticky() {
        return messageSticky;
    }

    /**
     * Wall-clock milliseconds since the class loaded, cut to int. Unlike getElapsedTicks, it keeps
     * counting while the game is paused or hidden.
     */
    protected static final int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    protected static final int getElapsedTicks() {
        return (int) elapsedTicks;
    }

    protected static final int getFrameDelta() {
        return (int) frameDelta;
    }

    /**
     * Stores the percentage and forces a repaint at once. The loading work runs on the game
     * thread, so without this the bar would not update until loading ended.
     */
    final void setProgress(int newProgress) {
        progress = newProgress;
        repaint();
        serviceRepaints();
    }

    static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    /**
     * Drops the slot arrays so they can be collected. initSlots must run again before allocSlot,
     * findSlotExact, findFreeSlot or copySlot is used.
     */
    static void resetCaches() {
        slotIds = null;
        slotIndexes = null;
        slotSprites = null;
        slotDirections = null;
        slotRows = null;
        slotWidths = null;
        slotHeights = null;
        slotAngles = null;
        slotPointsX = null;
        slotPointsY = null;
    }

    /**
     * Forgets the held bank, so the next pak lookup by loadPakEntry or openStream reads its .pak
     * file again.
     */
    public static void clearPakCache() {
        loadedPak = -1;
        pakData = null;
        System.gc();
    }

    public static void onTick() {
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    MainGameCanvas(boolean unused, boolean unused2) {
        this(false);
    }

    /**
     * Chains to the protected three-argument constructor. That constructor first runs the empty
     * no-argument chain, then sets up the instance, the key arrays and the display.
     */
    public MainGameCanvas(Display display, FF42D gameMidlet) {
        this(display, gameMidlet, false);
    }

    MainGameCanvas(boolean unused) {
        this(false, false, false);
    }

    MainGameCanvas() {
        this(false, false);
    }

    MainGameCanvas(boolean unused, boolean unused2, boolean unused3) {
    }

    /**
     * Takes an input index, not a platform key code, and counts repeats as pressed.
     */
    static boolean isKeyPressed(int keyCode) {
        return isKeyDown(keyCode);
    }

    public static final void setRunning(boolean value) {
        running = value;
    }

    public static void setMessageSticky(boolean value) {
        messageSticky = value;
    }

    /**
     * Unlike setProgress, it does not repaint.
     */
    static void setProgressAndGc(int newProgress) {
        progress = newProgress;
        System.gc();
    }

    /**
     * Needs midlet, which the constructor sets.
     */
    static String getAppProp(String key) {
        return midlet.getAppProperty(key);
    }

    /**
     * Returns the whole bank array, not a copy of the entry. offsets[0] receives the entry's start
     * within it and offsets[1] its length. If another bank is held, that bank is loaded first,
     * which replaces pakData. Returns null and leaves offsets untouched when the name is not in
     * the directory.
     */
    public static byte[] loadPakEntry(String name, int[] offsets) {
        int index = findPakIndex(name);
        if (index >= 0) {
            byte bank = pakIds[index];
            if (loadedPak != bank) {
                loadPak(bank);
            }
            // Masking with 0xffff reads the stored short as 0 to 65535, so entries up to 64 KB
            // keep positive values.
            offsets[0] = pakSizes[index] & '\uffff';
            offsets[1] = pakOffsets[index] & '\uffff';
            return pakData;
        } else {
            return null;
        }
    }

    /**
     * Builds the identity order 0..count-1. When shuffle is set, it does count swaps of two
     * positions drawn from FF42D.randomInt(count). A count of 0 gives an empty array without
     * drawing any number.
     */
    static int[] shuffledIndices(int count, boolean shuffle) {
        int[] indices = new int[count];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = i;
        }

        if (shuffle) {
            for (int i = 0; i < indices.length; ++i) {
                int first = FF42D.randomInt(indices.length);
                int second = FF42D.randomInt(indices.length);
                int swap = indices[first];
                indices[first] = indices[second];
                indices[second] = swap;
            }
        }

        return indices;
    }

    /**
     * Draws the left label 2 pixels from the left edge and the right label so it ends 2 pixels
     * from the right edge, both at hintY. Example: a 40-pixel right label on a 176-wide screen
     * starts at x 134.
     */
    static void drawSoftKeys(Graphics graphics) {
        if (softKeyLeft != 1000) {
            drawText(graphics, getString(softKeyLeft), 2, hintY);
        }
        if (softKeyRight != 1000) {
            String hint = getString(softKeyRight);
            drawText(graphics, hint, screenWidth - textWidth(hint) - 2, hintY);
        }
    }

    /**
     * Catches every error from the platform player, so hideNotify and the exit path can go on.
     * currentSound is cleared in every case.
     */
    public static final void stopSound() {
        try {
            if (null != currentSound) {
                currentSound.stop();
            }
        } catch (Throwable ignored) {
        }

        currentSound = null;
    }

    /**
     * Starts run once; gameThread is never reset here, so later calls do nothing.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Restarts the game clock unless a screen change owns the running flag through inMenu. It also
     * drops key flags left over from before the canvas was hidden.
     */
    public void showNotify() {
        if (!inMenu) {
            running = true;
        }

        hidden = false;
        clearKeys();
    }

    /**
     * Stops sound once per hide. In state 1 it sets resumePending, so run restarts looping sound 0
     * once the canvas is shown again. In states 0 and 3 it asks for the pause screen through
     * pendingPause. The clock stops until showNotify.
     */
    public void hideNotify() {
        if (!hidden) {
            stopSound();
            hidden = true;
            if (state == 1) {
                resumePending = true;
            }
        }

        if (state == 0 || state == 3) {
            pendingPause = true;
        }

        running = false;
    }

    /**
     * Soft-key labels appear only in state 0. Every other state sets both to 1000, which drawSoftKeys
     * skips.
     */
    public static void setState(int newState) {
        int rightId = 1000;
        int leftId = 1000;
        if (newState == 0) {
            leftId = BattleScene.getDefaultSoftKeyLeft();
            rightId = BattleScene.getDefaultSoftKeyRight();
        }
        state = newState;
        setSoftKeys(leftId, rightId);
    }

    /**
     * An unmapped key code maps to index 0 and sets that index's flags. A release only sets keyUp;
     * run clears the down flag after the next pass's input handling, so a press released before
     * that pass is still seen once.
     */
    protected void keyReleased(int keyCode) {
        byte index = keyToIndex(keyCode);
        keyUp[index] = true;
    }

    /**
     * Only sets keyRepeat. consumeKeyPressed ignores this flag and consumeKey counts it.
     */
    protected void keyRepeated(int keyCode) {
        byte index = keyToIndex(keyCode);
        keyRepeat[index] = true;
    }

    /**
     * Records every raw code in the five-entry ring that run checks for cheat codes. keyHistoryPos
     * wraps at 5, so it keeps pointing at the oldest entry. The method then stamps the press time
     * and sets the down flag for the mapped index.
     */
    protected void keyPressed(int keyCode) {
        keyHistory[keyHistoryPos] = keyCode;
        ++keyHistoryPos;
        if (this.keyHistoryPos == 5) {
            keyHistoryPos = 0;
        }

        byte index = keyToIndex(keyCode);
        keyTime[index] = System.currentTimeMillis();
        keyDown[index] = true;
    }

    /**
     * The key arrays are static but sized here, so the callbacks, clearKeys and the loop need an
     * instance to have been built first. setCurrent comes after the arrays exist; showNotify,
     * which follows once the canvas is shown, calls clearKeys and needs them.
     */
    protected MainGameCanvas(Display display, FF42D gameMidlet, boolean unused) {
        this();
        fps = 0;
        frameTotal = 0L;
        lastFpsTime = 0L;
        lastFpsFrame = 0;
        splashFiles = new String[]{"splash1.png", "splash2.png", "logo.png"};
        // Background fill for each splash index in paint, matched by position with splashFiles.
        splashColors = new int[]{16777215, 16777215, 0};
        splashTimer = -1;
        keyHistory = new int[5];
        keyHistoryPos = 0;
        instance = this;
        midlet = gameMidlet;
        keyTable = keyMap;
        keyTime = new long[keyTable.length / 2];
        keyDown = new boolean[keyTable.length / 2];
        keyUp = new boolean[keyTable.length / 2];
        keyRepeat = new boolean[keyTable.length / 2];
        display.setCurrent(this);
    }

    /**
     * Clears the message and its sticky flag at once, whatever the timer says.
     */
    public static void resetMessage() {
        messageTimer = 0;
        messageLines = null;
        messageSticky = false;
    }

    /**
     * Starts a screen change. The clock stops (running false), inMenu keeps showNotify from
     * restarting it, and a new play screen in state 1 is sent to screen levelIndex. endGame sets
     * these flags back.
     */
    static void startGame(int levelIndex) {
        running = false;
        inMenu = true;
        pendingPause = false;
        playScreen = new MenuScreen(false, false, false);
        setState(1);
        playScreen.changeScreen(levelIndex);
    }

    /**
     * Leaves a screen opened by startGame and releases the play screen. When the new state is 0,
     * it restores the battle scene's HUD, so menuScreen must exist then. It also turns the clock
     * back on.
     */
    static void endGame(int newState) {
        pendingPause = false;
        running = true;
        setState(newState);
        if (playScreen != null) {
            playScreen.releaseResources();
        }

        if (newState == 0) {
            menuScreen.restoreHud();
        }

        playScreen = null;
        System.gc();
        inMenu = false;
    }

    /**
     * Combines four bytes, least significant first, after making each one unsigned. Example: bytes
     * 0x10, 0x27, 0, 0 give 16 + 39·256 = 10000. A top byte of 0x80 or more gives a negative int.
     */
    private static int readInt32LE(byte[] bytes, int offset) {
        int b0 = bytes[offset];
        int b1 = bytes[offset + 1];
        int b2 = bytes[offset + 2];
        int b3 = bytes[offset + 3];
        if (b0 < 0) {
            b0 += 256;
        }

        if (b1 < 0) {
            b1 += 256;
        }

        if (b2 < 0) {
            b2 += 256;
        }

        if (b3 < 0) {
            b3 += 256;
        }

        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Returns the horizontal advance in pixels and draws only when graphics is non-null, which
     * lets callers measure text without drawing. Space and the no-break space (160) draw nothing
     * and advance by glyph 0's width. A character missing from charset draws nothing and advances
     * 0. Any other glyph advances by its width plus charSpacing. The glyph index is the
     * character's position in charset, so charset order must match the font's parts.
     */
    protected static final int drawChar(Graphics graphics, char ch, int x, int y) {
        if (ch != ' ' && ch != 160) {
            int glyph = charset.indexOf(ch);
            if (glyph != -1) {
                int advance = font.getWidth(glyph) + charSpacing;
                if (graphics != null) {
                    font.drawPart(graphics, glyph, x, y, false);
                }

                return advance;
            } else {
                return 0;
            }
        } else {
            return font.getWidth(0);
        }
    }

    /**
     * Sums the same advances as drawChar, walking from the end of the string; an empty string
     * gives 0. It needs charset and font, which run sets after loading the menu font.
     */
    public static int textWidth(String text) {
        int length = text.length();
        int width = 0;

        while (--length >= 0) {
            char c = text.charAt(length);
            if (c != ' ' && c != 160) {
                int glyph = charset.indexOf(c);
                if (glyph != -1) {
                    width += font.getWidth(glyph) + charSpacing;
                }
            } else {
                width += font.getWidth(0);
            }
        }

        return width;
    }

    /**
     * Flag 1 ignores x and centers the text on centerX. Flag 8 moves the start left by the text's
     * width, so the text ends at the start position. Example: a width of 40 with flag 1 and
     * centerX 88 starts at 68.
     */
    protected static final int drawAlignedText(Graphics graphics, String text, int x, int y, int align) {
        lastTextWidth = textWidth(text);
        lastTextX = x;
        if ((align & 1) != 0) {
            lastTextX = centerX - lastTextWidth / 2;
        }

        if ((align & 8) != 0) {
            lastTextX -= textWidth(text);
        }

        drawText(graphics, text, lastTextX, y);
        return lastTextX;
    }

    protected static final void drawText(Graphics graphics, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            x += drawChar(graphics, text.charAt(i), x, y);
        }

    }

    /**
     * Width of count characters starting at start, using drawChar's rule. wrapText uses it to test
     * candidate lines.
     */
    public static int measureChars(char[] chars, int start, int count) {
        int width = 0;

        for (int i = start; i < start + count; ++i) {
            width += drawChar(null, chars[i], 0, 0);
        }

        return width;
    }

    /**
     * True once the directory read in run found at least one entry. openStream and resourceExists
     * check it before any pak lookup, for every entry name.
     */
    public static boolean hasSoundBank() {
        return pakCount > 0;
    }

    /**
     * Reads the flags without clearing them, so the same press is seen on every pass until it is
     * released or consumed.
     */
    static boolean isKeyDown(int keyCode) {
        return keyDown[keyCode] || keyRepeat[keyCode];
    }

    /**
     * Counts a repeat as a press. Both this method and consumeKeyPressed clear both flags, so a
     * press is handled once.
     */
    static boolean consumeKey(int keyCode) {
        boolean pressed = keyDown[keyCode] || keyRepeat[keyCode];
        keyDown[keyCode] = false;
        keyRepeat[keyCode] = false;
        return pressed;
    }

    static boolean consumeKeyPressed(int keyCode) {
        boolean pressed = keyDown[keyCode];
        keyDown[keyCode] = false;
        keyRepeat[keyCode] = false;
        return pressed;
    }

    /**
     * keyUp is left as it is, so a pending release still clears its index at the end of the next
     * pass.
     */
    public static void clearKeys() {
        for (int i = 0; i < keyDown.length; ++i) {
            keyDown[i] = false;
            keyRepeat[i] = false;
        }

    }

    /**
     * Three slots. An id of -1 marks a slot free for allocSlot.
     */
    static void initSlots() {
        slotIds = new int[3];
        slotIndexes = new int[3];
        slotSprites = new SpriteSet[3];
        slotDirections = new int[3];
        slotRows = new int[3];
        slotStacked = new int[3];
        slotWidths = new int[3];
        slotHeights = new int[3];
        slotAngles = new int[3][];
        slotPointsX = new int[3][];
        slotPointsY = new int[3][];

        for (int i = 0; i < 3; ++i) {
            slotIds[i] = -1;
            slotIndexes[i] = -1;
            slotSprites[i] = null;
            slotDirections[i] = 0;
            slotRows[i] = 0;
            slotStacked[i] = 0;
            slotWidths[i] = 0;
            slotHeights[i] = 0;
            slotAngles[i] = null;
            slotPointsX[i] = null;
            slotPointsY[i] = null;
        }

    }

    /**
     * Makes slot share the data of another slot with the same id. Its id is set to -1 during the
     * search, so findFreeSlot skips it, and is restored afterwards. The arrays are shared, not
     * copied. When no other slot holds the id, the search falls back to a slot with id 0 or to
     * slot 0, which may be this slot itself.
     */
    public static void copySlot(int slot) {
        int id = slotIds[slot];
        int index = slotIndexes[slot];
        slotIds[slot] = -1;
        slotIndexes[slot] = -1;
        int source = findFreeSlot(id);
        slotIds[slot] = id;
        slotIndexes[slot] = index;
        slotSprites[slot] = slotSprites[source];
        slotDirections[slot] = slotDirections[source];
        slotRows[slot] = slotRows[source];
        slotStacked[slot] = slotStacked[source];
        slotWidths[slot] = slotWidths[source];
        slotHeights[slot] = slotHeights[source];
        slotAngles[slot] = slotAngles[source];
        slotPointsX[slot] = slotPointsX[source];
        slotPointsY[slot] = slotPointsY[source];
    }

    /**
     * Clears a timed message once elapsedTicks passes its expiry. A sticky message stays until
     * resetMessage runs or the sticky flag is turned off.
     */
    public static void expireMessage() {
        if (messageTimer != 0 && !messageSticky && messageTimer < (int) elapsedTicks) {
            messageTimer = 0;
            messageLines = null;
        }

        if (0 != 0 && 0 >= (int) elapsedTicks) {
        }

    }

    /**
     * Centers a wrapped message on (x, y), width pixels wide, with 3 pixels between lines and a
     * 5-pixel frame margin. Example: width 100 at (120, 80) with two lines and fontHeight 10 gives
     * a text height of 2·13−3 = 23, text at (70, 69) and a box at (65, 64) sized 110 by 33. It
     * expires duration ticks from now.
     */
    public static void showMessage(String text, int x, int y, int width, int duration) {
        int left = x - (width >> 1);
        messageLines = wrapText(text, 0, width);
        if (messageLines != null) {
            int height = messageLines.length * (fontHeight + 3) - 3;
            boxX = left - 5;
            int top = y - (height >> 1);
            boxY = top - 5;
            int boxTop = top;
            boxWidth = width + 10;
            boxHeight = height + 10;
            textX = left;
            textY = boxTop;
            textWidth = width;
            messageTimer = (int) elapsedTicks + duration;
        }

    }

    /**
     * Draws a white box with a black inside inset by 2 pixels, then each line centered within
     * textWidth. The message shows while its timer is set or it is sticky.
     */
    public static void drawMessage(Graphics graphics) {
        if ((messageTimer != 0 || messageSticky) && messageLines != null) {
            graphics.setColor(16777215);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(0);
            graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
            int line = 0;

            // Each line moves down fontHeight + 3, matching the height that showMessage computed.
            for (int lineY = textY; line < messageLines.length; lineY += fontHeight + 3) {
                int lineX = textX + (textWidth - textWidth(messageLines[line]) >> 1);
                drawText(graphics, messageLines[line], lineX, lineY);
                ++line;
            }
        }

    }

    /**
     * Plays sounds[soundIndex] in place of the current sound and returns whether it started. It
     * refuses when sound is off or the index is out of range or empty. A request whose reduced
     * tick is greater than that of the last started sound is dropped while the current sound
     * reports state 0. Only requests with an equal or smaller reduced tick cut that sound off.
     */
    protected static final boolean playSound(int soundIndex, int tick, boolean loop) {
        // Example: with a period of 64, tick 70 reduces to 6. If the last sound started at reduced
        // tick 2 and still reports state 0, this request is dropped.
        int tickMod = tick % soundTickPeriod;
        boolean play = true;
        if (!soundEnabled) {
            play = false;
        }

        if (soundIndex >= sounds.length || sounds[soundIndex] == null) {
            play = false;
        }

        if (play) {
            Sound sound = sounds[soundIndex];
            if (sound != null) {
                play = true;
            } else {
                play = false;
            }

            if (tickMod > lastSoundTick && currentSound != null && 0 == currentSound.getState()) {
                play = false;
            }

            if (play) {
                if (currentSound != null) {
                    currentSound.stop();
                    currentSound = null;
                }

                currentSound = sound;
                int times = 1;
                // Looping passes 0 to Sound.play instead of 1.
                if (loop) {
                    times = 0;
                }

                currentSound.play(times);
                lastSoundTick = tickMod;
            }
        }

        return play;
    }

    /**
     * Returns the slot already holding id, with id 6 looked up as 1. Otherwise it returns the
     * first slot whose id is 0, and otherwise slot 0. It never returns -1, and the second search
     * never picks a slot marked free with -1.
     */
    public static int findFreeSlot(int id) {
        if (id == 6) {
            id = 1;
        }

        int i;
        for (i = 0; i < 3; ++i) {
            if (slotIds[i] == id) {
                return i;
            }
        }

        for (i = 0; i < 3; ++i) {
            if (slotIds[i] == 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Linear search over the code/index pairs. An unmapped code gives 0, so such keys share index
     * 0's flags.
     */
    private static final byte keyToIndex(int keyCode) {
        for (int i = 0; i < keyTable.length; i += 2) {
            if (keyCode == keyTable[i]) {
                return keyTable[i + 1];
            }
        }

        return 0;
    }

    /**
     * Exact, case-sensitive name match over the directory; -1 when absent.
     */
    private static int findPakIndex(String name) {
        for (int i = 0; i < pakCount; ++i) {
            if (name.equals(pakNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Claims the first slot with id -1 and returns -1 when all three are in use.
     */
    public static int allocSlot(int id, int index) {
        for (int i = 0; i < 3; ++i) {
            if (slotIds[i] == -1) {
                slotIds[i] = id;
                slotIndexes[i] = index;
                return i;
            }
        }

        return -1;
    }

    /**
     * Needs both id and index to match, unlike findFreeSlot, which matches on id alone.
     */
    public static int findSlotExact(int id, int index) {
        for (int i = 0; i < 3; ++i) {
            if (slotIds[i] == id && slotIndexes[i] == index) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Prefers a pak entry over a standalone resource, the reverse of openStream's order. It
     * returns null instead of throwing when lookup or decoding fails. The pak path decodes
     * straight from the bank array, using the start and length placed in size.
     */
    protected static Image loadImage(String name) {
        int[] size = new int[2];
        byte[] data = loadPakEntry(name, size);
        System.gc();

        try {
            if (data == null) {
                return Image.createImage(new StringBuffer().append("/").append(name).toString());
            } else {
                return Image.createImage(data, size[0], size[1]);
            }
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Reads the bank file /<packName><n>.pak: a 4-byte little-endian length, then that many bytes
     * into pakData. The old bank reference is cleared before reading, and errors are swallowed.
     */
    private static void loadPak(int pakIndexValue) {
        DataInputStream stream;

        try {
            pakData = null;
            System.gc();
            String path = new StringBuffer().append("/").append(packName).append(pakIndexValue).append(".pak").toString();
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        } catch (Throwable error) {
            return;
        }

        try {
            try {
                byte[] header = new byte[4];
                stream.read(header);
                pakData = new byte[readInt32LE(header, 0)];
                stream.readFully(pakData);
            } finally {
                stream.close();
                loadedPak = pakIndexValue;
            }
        } catch (Throwable error) {
        }

    }

    /**
     * Looks for a standalone resource /name first, then for a directory entry, and returns a
     * stream over just that entry's bytes within the bank. Returns null when neither exists or on
     * any error, so callers must check for null.
     */
    public static DataInputStream openStream(String name) {
        try {
            InputStream resource = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (resource == null) {
                if (hasSoundBank()) {
                    int index = findPakIndex(name);
                    if (index >= 0) {
                        byte bank = pakIds[index];
                        if (loadedPak != bank) {
                            loadPak(bank);
                        }

                        // As in loadPakEntry, the pakSizes value gives the start and the
                        // pakOffsets value gives the length.
                        int offset = pakSizes[index] & '\uffff';
                        int length = pakOffsets[index] & '\uffff';
                        ByteArrayInputStream stream = new ByteArrayInputStream(pakData, offset, length);
                        return new DataInputStream(stream);
                    }
                }

                return null;
            } else {
                return new DataInputStream(resource);
            }
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Uses the same lookup order as openStream but loads no bank. A standalone stream it finds is
     * closed at once.
     */
    public static boolean resourceExists(String name) {
        try {
            InputStream resource = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (resource == null) {
                if (hasSoundBank()) {
                    int found;
                    if (findPakIndex(name) >= 0) {
                        found = 1;
                    } else {
                        found = 0;
                    }

                    if (found != 0) {
                        return true;
                    }
                }

                return false;
            } else {
                resource.close();
                return true;
            }
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Writes the whole save as one record: the sound flag, BattleScene.currentValue, a visited
     * flag for each non-null stage, seven BattleScene ints, then every MenuScreen.cleared flag.
     * The loader in run reads the same sequence, so a field added here must be added there at the
     * same position. Record 1 is overwritten when the store already has records; otherwise the
     * bytes are added.
     */
    public final void saveProgress() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("LOWGAME", true);
            }

            if (recordStore != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteStream);

                int i;
                out.writeBoolean(soundEnabled);
                out.writeInt(BattleScene.currentValue);

                for (i = 0; i < BattleScene.stages.length; ++i) {
                    if (BattleScene.stages[i] != null) {
                        out.writeBoolean(BattleScene.stages[i].visited);
                    }
                }

                out.writeInt(BattleScene.stage);
                out.writeInt(BattleScene.eventIndex);
                out.writeInt(BattleScene.modeCount);
                out.writeInt(BattleScene.progress);
                out.writeInt(BattleScene.lastIndex2);
                out.writeInt(BattleScene.startIndex);

                out.writeInt(BattleScene.playCount);
                for (i = 0; i < MenuScreen.cleared.length; ++i) {
                    out.writeBoolean(MenuScreen.cleared[i]);
                }

                out.flush();
                byte[] bytes = byteStream.toByteArray();
                out.close();
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                } else {
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
            }
        } catch (RecordStoreFullException error) {
            // Only the first full-store failure raises storageFull for this canvas; later failures
            // are only counted.
            if (saveFailures == 0) {
                storageFull = true;
            }
            saveFailures++;
        } catch (Throwable e) {
            // ignore other save errors
        } finally {
            // The store is closed after every save, failed or not, and reopened on the next one.
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }
        recordStore = null;
        System.gc();
    }

    /**
     * Splits text into lines no wider than width − 2·margin, measured with measureChars; width 100
     * and margin 5 leave 90 pixels. Breaks happen at '\n', at the last space before the limit, or
     * at a soft hyphen (173) shown as '-'. With none of these, the cut falls where the measured
     * prefix reaches the limit.
     */
    public static String[] wrapText(String text, int margin, int width) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        Vector lineVector = new Vector(10);
        int maxWidth = width - margin * 2;
        if (chars.length != 0) {
            int lastSpace = -1;
            StringBuffer buffer = new StringBuffer();
            int lineStart = 0;

            for (int pos = 0; pos < length; ++pos) {
                char ch = chars[pos];
                // A newline marks a break and is not copied into the line.
                int breakLine = ch == '\n' ? 1 : 0;
                if (breakLine == 0) {
                    buffer.append(ch);
                }

                // Width is checked only at a space, a newline or the last character, so a word is
                // tested whole once it ends.
                if (ch == 32 || pos == length - 1 || ch == '\n') {
                    if (measureChars(chars, lineStart, pos + 1 - lineStart) > maxWidth) {
                        // Too wide: with no earlier space, a trailing space is simply dropped;
                        // otherwise the word is cut inside, at a soft hyphen or at the width
                        // limit.
                        if (lastSpace == -1) {
                            if (ch != 32) {
                                for (int k = 0; k < pos - lineStart; ++k) {
                                    if (buffer.charAt(k) != 173) {
                                        if (measureChars(chars, lineStart, k) >= maxWidth) {
                                            buffer.delete(k, pos - lineStart + 1);
                                            pos = lineStart + k - 1;
                                        }
                                    } else {
                                        buffer.setCharAt(k, '-');
                                        buffer.delete(k + 1, pos - lineStart + 1);
                                        pos = lineStart + k;
                                    }
                                }
                            } else {
                                buffer.deleteCharAt(buffer.length() - 1);
                            }
                        } else {
                            // Removes the last space and everything after it from the buffer and
                            // resumes from that space, so the next line starts with the word that
                            // overflowed.
                            buffer.delete(lastSpace - lineStart, pos - lineStart + 1);
                            pos = lastSpace;
                        }

                        breakLine = 1;
                    } else if (pos != length - 1 && ch != '\n') {
                        // The line still fits, so this space becomes the preferred break.
                        lastSpace = pos;
                    } else {
                        breakLine = 1;
                    }
                }

                if (breakLine != 0) {
                    // The next line starts after the break position, and the remembered space is
                    // cleared.
                    lineStart = pos + 1;
                    lastSpace = -1;
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    buffer.getChars(0, lineLength, line, 0);
                    buffer = new StringBuffer();
                    lineVector.addElement(line);
                }
            }
        } else {
            // Empty input gives one empty line, not an empty array.
            lineVector.addElement(chars);
        }

        char[][] lineArrays = new char[lineVector.size()][];

        for (int i = 0; i < lineVector.size(); ++i) {
            lineArrays[i] = (char[]) ((char[]) lineVector.elementAt(i));
        }

        String[] result = new String[lineArrays.length];

        for (int i = 0; i < lineArrays.length; ++i) {
            result[i] = new String(lineArrays[i]);
        }

        return result;
    }

    public static final String getString(int id) {
        // Ids above 1000 are remapped by the play screen while one exists. A mapped id of 999
        // yields null, so callers passing such ids must accept a null string. 1000 itself is the
        // "no text" value that drawSoftKeys skips.
        if (id > 1000 && playScreen != null) {
            id = playScreen.buildMessage(id);
            if (id == 999) {
                return null;
            }
        }

        // Strings are stored UTF-8 style. A byte below 128 is one character, a lead byte of 224 or
        // more takes two continuation bytes and other lead bytes take one, keeping the low six
        // bits of each continuation byte. Example: 195, 169 give (3 << 6) | 41 = 233.
        try {
            // An unknown id, or any index or size error, returns an empty string through the catch
            // below. A string from an unloaded group has length 0 and comes back empty.
            short length = charWidths[id];
            int offset = charOffsets[id];
            char[] chars = new char[length];
            int end = offset + length;
            int out = 0;

            int outEnd;
            // The update part stores the character the body just decoded. outEnd ends as the count
            // of characters, which is fewer than length when multibyte sequences occur.
            for (outEnd = out; offset < end; chars[outEnd++] = (char) out) {
                int next = offset + 1;
                int code = glyphData[offset] & 255;
                if (code >= 128) {
                    int partial;
                    if (code >= 224) {
                        partial = (code & 15) << 12 | (glyphData[next] & 63) << 6;
                        next++;
                    } else {
                        partial = (code & 31) << 6;
                    }

                    code = partial | glyphData[next] & 63;
                    offset = next + 1;
                } else {
                    offset = next;
                }

                out = code;
            }

            String result = new String(chars, 0, outEnd);
            // String 95 is prefixed with the application name, vendor and version, one per line.
            if (id == 95) {
                return new StringBuffer().append(getAppProp("MIDlet-Name")).append("\n").append(getAppProp("MIDlet-Vendor")).append("\n").append(version).append("\n").append(result).toString();
            } else {
                return result;
            }
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Does all loading on the game thread while state 8 shows the loading bar, then never returns.
     * Each pass runs the cheat check, handles input by state, applies key releases, repaints
     * synchronously and sleeps for the rest of a 20 ms pass.
     */
    public final void run() {
        boolean restored = false;
        byte[] data = null;
        // The directory is read once. packName becomes "p" only after a full parse.
        if (!"p".equals(packName)) {
            String dirPath = new StringBuffer().append("/").append("p").append(".dir").toString();

            readDirectory:
            {
                DataInputStream stream;
                try {
                    stream = new DataInputStream("p".getClass().getResourceAsStream(dirPath));
                } catch (Throwable error) {
                    break readDirectory;
                }

                try {
                    byte[] header = new byte[4];
                    stream.read(header);
                    // After the length header, the layout is: entry count, one name offset per
                    // entry, one length per entry, one byte per entry padded to four, then a bank
                    // number and start position per entry. Each value is a 4-byte little-endian
                    // int, except for the padded bytes.
                    data = new byte[readInt32LE(header, 0)];
                    stream.readFully(data);
                    stream.close();
                    pakCount = readInt32LE(data, 0);
                    pakNames = new String[pakCount];
                    pakOffsets = new short[pakCount];
                    pakSizes = new short[pakCount];
                    pakIds = new byte[pakCount];
                    int pos = 4;

                    // entry names are zero-terminated strings at the given offsets
                    for (int entry = 0; entry < pakCount; ++entry) {
                        int nameOffset = readInt32LE(data, pos);
                        pos += 4;
                        int nameLength = 0;

                        // Each name byte becomes one character from 0 to 255, with no multibyte
                        // decoding.
                        for (int k = nameOffset; data[k] != 0; ++k) {
                            ++nameLength;
                        }

                        char[] nameChars = new char[nameLength];

                        for (int k = 0; k < nameLength; ++k) {
                            nameChars[k] = (char) (data[nameOffset + k] & 255);
                        }

                        pakNames[entry] = new String(nameChars, 0, nameLength);
                    }

                    for (int entry = 0; entry < pakCount; ++entry) {
                        pakOffsets[entry] = (short) readInt32LE(data, pos);
                        pos += 4;
                    }

                    // one byte per entry, padded to a multiple of four
                    for (int entry = 0; entry < pakCount; ++entry) {
                        ++pos;
                    }

                    // Example: with 5 entries the loop skips 5 bytes and this adds 3, reaching the
                    // next multiple of four.
                    pos += (pakCount + 3 & ~3) - pakCount;

                    for (int entry = 0; entry < pakCount; ++entry) {
                        pakIds[entry] = (byte) readInt32LE(data, pos);
                        pakSizes[entry] = (short) readInt32LE(data, pos + 4);
                        pos += 4;
                        pos += 4;
                    }

                    packName = "p";
                } catch (Throwable error) {
                } finally {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }

                }
            }

            // Forces the first pak lookup to load its bank under the new directory.
            loadedPak = -1;
        }

        // State 8 makes paint draw the loading bar during the forced repaints from setProgress.
        setState(8);
        setProgress(0);
        BattleScene.initTables();
        running = true;
        String versionProp = midlet.getAppProperty("MIDlet-Version");
        if (versionProp != null) {
            version = versionProp.trim();
        }

        // Cheats default to on; only a CheatsOn property of N or n turns them off.
        cheatsOn = true;
        String cheatsProp = midlet.getAppProperty("CheatsOn");
        if (cheatsProp != null) {
            versionProp = cheatsProp.trim();
            if (!versionProp.equals("Y") && !versionProp.equals("y")) {
            }

            cheatsOn = true;
            if (versionProp.equals("N") || versionProp.equals("n")) {
                cheatsOn = false;
            }
        }

        repeatEvents = hasRepeatEvents();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // centerX comes from the real width, before FORCEDSCREENWIDTH is applied, so centered text
        // follows the device's center.
        centerX = screenWidth >> 1;
        String widthProp = midlet.getAppProperty("FORCEDSCREENWIDTH");
        if (widthProp != null) {
            screenWidth = Integer.parseInt(widthProp.trim());
        }

        // The first splash image is loaded early so the loading bar can draw it behind the bar.
        splashImage = loadImage(splashFiles[0]);
        String heightProp = midlet.getAppProperty("FORCEDSCREENHEIGHT");
        if (heightProp != null) {
            screenHeight = Integer.parseInt(heightProp.trim());
        }

        FF42D.loadData();

        int i;
        // A missing store makes openRecordStore throw when create is false, which leaves restored
        // false; the save at the end of loading then writes the defaults. The read order must
        // match saveProgress exactly.
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("LOWGAME", false);
            }

            if (recordStore != null) {
                data = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                soundEnabled = in.readBoolean();
                BattleScene.currentValue = in.readInt();

                for (i = 0; i < BattleScene.stages.length; ++i) {
                    if (BattleScene.stages[i] != null) {
                        BattleScene.stages[i].visited = in.readBoolean();
                    }
                }

                BattleScene.stage = in.readInt();
                BattleScene.eventIndex = in.readInt();
                BattleScene.modeCount = in.readInt();
                BattleScene.progress = in.readInt();
                BattleScene.lastIndex2 = in.readInt();
                BattleScene.startIndex = in.readInt();

                BattleScene.playCount = in.readInt();

                for (i = 0; i < MenuScreen.cleared.length; ++i) {
                    MenuScreen.cleared[i] = in.readBoolean();
                }

                in.close();
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                restored = true;
            }
        } catch (Exception error) {
        }

        setProgress(20);
        setProgress(40);
        // Loads the strings for the menu groups from the language's .bin file, for example EN.bin.
        loadPakFile(language, menuTextGroups);

        SpriteSet menuFontLocal;
        try {
            menuFontLocal = new SpriteSet();
            menuFontLocal.setImage(loadImage("menufont.png"));
            menuFontLocal.loadParts("menufont.dat");
            menuFontLocal.shift(menuFontLocal.positionX(0, 0, false), menuFontLocal.offsetYOf(0, 0));
            menuFontLocal.setMirrored(false);
        } catch (Throwable error) {
            menuFontLocal = null;
        }

        // The menu font also serves as the text font for drawChar and textWidth, set just below.
        menuFont = menuFontLocal;
        setProgress(60);
        SpriteSet loadedFont = menuFont;
        charset = "0123456789'\",()/\\?¿.:!¡+-#%$@©ºABCDEFGHIJKLMNOPQRSTUVWXYZßÂÊÎÔÛÁÉÍÓÚÀÈÌÒÙÄËÏÖÜÑÇçabcdefghijklmnopqrstuvwxyzâêîôûáéíóúàèìòùäëïöüñ_;«»„®’”£&€“";
        font = loadedFont;
        charSpacing = 1;
        // Line height comes from part 0 of the font.
        fontHeight = loadedFont.getHeight(0);
        playScreen = new MenuScreen(false, false, false);
        setProgress(80);
        playScreen.loadAssets();
        // The position of each name here is the soundIndex that playSound takes.
        String[] soundNames = new String[]{"title"};
        soundCount = soundNames.length;
        sounds = new Sound[soundCount];

        for (i = 0; i < soundCount; ++i) {
            if (soundNames[i] != null) {
                byte[] soundBytes = null;
                String name = soundNames[i];
                // A standalone resource is read twice: once to count its bytes, then again to fill
                // an array of that size. Otherwise the bytes are copied out of the pak bank.
                InputStream resource = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
                if (resource == null) {
                    int[] size = new int[2];
                    byte[] bank = loadPakEntry(name, size);
                    if (bank == null) {
                        data = null;
                    } else {
                        try {
                            soundBytes = new byte[size[1]];
                            data = soundBytes;
                            // size[0] is the entry's start in the bank and size[1] its length.
                            System.arraycopy(bank, size[0], soundBytes, 0, size[1]);
                        } catch (Throwable error) {
                            data = soundBytes;
                        }
                    }
                } else {
                    DataInputStream stream = null;

                    try {
                        try {
                            int count = 0;
                            stream = new DataInputStream(resource);

                            // count the bytes first, then read them from the resource anew
                            try {
                                while (true) {
                                    stream.readByte();
                                    ++count;
                                }
                            } catch (EOFException endOfStream) {
                                soundBytes = new byte[count];
                                data = soundBytes;
                                // The stream may not support reset: the second pass reads it anew.
                                stream.close();
                                stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
                                stream.readFully(soundBytes, 0, count);
                            }
                        } catch (Throwable readError) {
                            data = soundBytes;
                            stream.close();
                            throw readError;
                        }

                        stream.close();
                    } catch (Throwable ignored) {
                    }
                }

                // Every branch above sets data. It still holds the save record read earlier, which
                // would otherwise be turned into a sound.
                if (data != null) {
                    sounds[i] = new Sound(data, 1);
                }
            }
        }

        setProgress(100);
        // With no save on first run, the defaults are written now, which creates the store.
        if (!restored) {
            saveProgress();
        }

        // Loading is done, so switch to the splash sequence. splashIndex is still -1, so the first
        // pass advances to splash 0.
        setState(7);
        messageTimer = 0;
        messageLines = null;
        hintY = screenHeight - fontHeight - 2;

        while (true) {
            long tickStart = System.currentTimeMillis();
            // Restarts looping sound 0 after the canvas returns from being hidden during state 1.
            if (resumePending && isShown()) {
                playSound(0, 1, true);
                hidden = false;
                resumePending = false;
            }

            // '#' followed by four digits is a cheat code
            int historyPos = keyHistoryPos;
            checkCode:
            {
                // keyHistoryPos points at the oldest of the last five codes. A code is complete
                // when that entry is '#' and the four after it, wrapping past index 4, are digits.
                // Example: with historyPos 3 the digits come from indexes 4, 0, 1 and 2.
                if (keyHistory[historyPos] == KEY_POUND) {
                    int code = 0;
                    int base = historyPos;

                    for (int digit = 1; digit < 5; ++digit) {
                        if (base + digit == 5) {
                            base -= 5;
                        }

                        int value = keyHistory[base + digit] - KEY_NUM0;
                        if (value < 0 || value > 9) {
                            // Clearing the '#' stops the same history from being checked again on
                            // every pass.
                            keyHistory[historyPos] = 0;
                            break checkCode;
                        }

                        code = code * 10 + value;
                    }

                    // 2005 toggles the fps overlay whether or not cheats are on.
                    if (code == 2005) {
                        boolean toggled;
                        if (!debugOverlay) {
                            toggled = true;
                        } else {
                            toggled = false;
                        }

                        debugOverlay = toggled;
                    }

                    if (cheatsOn) {
                        if (code == 6736) {
                            MenuScreen.hasSaveSlot = true;
                            BattleScene.initFlags();
                        }

                        if (code == 7668) {
                            cheatScore += 1000;
                        }

                        if (code == 9376) {
                            cheatScore = 0;
                        }

                        if (menuScreen != null) {
                            menuScreen.onCheat(code);
                        }
                    }

                    // Clears the '#' so a matched code acts only once.
                    keyHistory[historyPos] = 0;
                }
            }

            // Input step by state. State 1 passes input to the play screen, and state 0 drives the
            // battle scene or opens the pause screen. State 6 stops sound and destroys the
            // application, and state 7 steps through the splash images. States 2 to 5 do their
            // work in the tests below.
            if (state != 1) {
                if (state != 0) {
                    if (state != 6) {
                        if (state == 7) {
                            int wait;
                            // The last splash stays up for 10000 ticks and the others for 3000,
                            // and any key press skips ahead. Example: splash 0 shown at tick 5000
                            // moves on at the first pass after tick 8000.
                            if (splashIndex == 2) {
                                wait = 10000;
                            } else {
                                wait = 3000;
                            }

                            boolean anyKey = false;

                            // Consumes every down flag, so the key that skipped a splash is not
                            // seen by the next screen.
                            for (int k = 0; k < keyDown.length; ++k) {
                                if (keyDown[k]) {
                                    anyKey = true;
                                    keyDown[k] = false;
                                }
                            }

                            if (anyKey || splashIndex == -1 || splashTimer != -1 && (int) elapsedTicks - splashTimer > wait) {
                                ++splashIndex;
                                if (splashIndex != 3) {
                                    splashImage = loadImage(splashFiles[splashIndex]);
                                    splashTimer = (int) elapsedTicks;
                                } else {
                                    splashImage = null;
                                    System.gc();
                                    setState(1);
                                    playScreen.changeScreen(1);
                                }
                            }
                        }
                    } else {
                        stopSound();
                        midlet.destroyApp(true);
                    }
                } else if (pendingPause) {
                    stopSound();
                    menuScreen.captureHud();
                    startGame(4);
                } else {
                    menuScreen.handleInput();
                    menuScreen.update();
                }
            } else {
                playScreen.handleInput();
            }

            int[] languageIds;
            // State 2 loads the game text groups and then falls into state 3 on the same pass.
            if (state == 2) {
                menuScreen.bestScore = 0;
                setState(3);

                languageIds = gameTextGroups;
                loadPakFile(language, languageIds);
            }

            // State 3 first drops any play screen, then calls menuScreen.advance on each pass
            // until it returns true. A pause request opens screen 5 instead and sets
            // quitRequested.
            if (state == 3) {
                if (playScreen != null) {
                    playScreen.releaseResources();
                    playScreen = null;
                    System.gc();
                }

                if (!pendingPause) {
                    if (menuScreen.advance()) {
                        // With continueGame set, state 4 waits for input index 1, with label 33 on
                        // the left soft key.
                        if (continueGame) {
                            setState(4);
                            setSoftKeys(33, 1000);
                        } else {
                            setState(0);
                        }
                    }
                } else {
                    startGame(5);
                    quitRequested = true;
                }
            }

            // consumeKeyPressed ignores repeats, so a held key does not leave this screen.
            if (state == 4 && consumeKeyPressed(1)) {
                setState(0);
                BattleScene.captureSeed();
            }

            boolean reopen;
            // State 5 disposes the battle scene. When dispose returns true, a new play screen
            // opens at pendingLevel with the menu strings loaded again.
            if (state == 5) {
                inMenu = false;
                reopen = menuScreen.dispose();
                menuScreen = null;
                if (reopen) {
                    setState(1);
                    playScreen = new MenuScreen(false, false, false);
                    playScreen.loadAssets();
                    languageIds = menuTextGroups;
                    loadPakFile(language, languageIds);
                    playScreen.changeScreen(pendingLevel);
                }
            }

            // Releases are applied here, after this pass's input handling, so a key pressed and
            // released between two passes is still seen as down once.
            for (i = 0; i < keyDown.length; ++i) {
                if (keyUp[i]) {
                    keyUp[i] = false;
                    keyDown[i] = false;
                    keyRepeat[i] = false;
                }
            }

            repaint();
            serviceRepaints();
            ++frameCounter;
            // Example: 55 frames over 1100 ms of frameTotal give an fps of 50.
            i = (int) (frameTotal - lastFpsTime);
            if (i > 1000) {
                fps = (frameCounter - lastFpsFrame) * 1000 / i;
                lastFpsTime = frameTotal;
                lastFpsFrame = frameCounter;
            }

            // The target is 20 ms per pass; a slower pass does not sleep at all.
            long sleepTime = 20L - (System.currentTimeMillis() - tickStart);
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException interrupted) {
                }
            }

            // On the first pass, lastFrameTime is still 0, so the starting frameDelta is kept.
            if (lastFrameTime != 0L) {
                frameDelta = System.currentTimeMillis() - lastFrameTime;
            }

            // frameTotal takes the unclamped time, while the game clock gains at most 200 ms per
            // pass, so a 450 ms stall adds only 200 to elapsedTicks.
            frameTotal += frameDelta;
            if (frameDelta > 200L) {
                frameDelta = 200L;
            }

            if (running) {
                elapsedTicks += frameDelta;
            }

            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds a PNG from one resource with its palette replaced by another: name supplies the image
     * bytes and datName a new PLTE payload and CRC. Bytes are stored from index 2, keeping two
     * bytes for a 16-bit length. Reading stops after the 4 CRC bytes that follow the IEND type.
     * Returns null on any read failure.
     */
    protected static final Image loadPng(String name, String datName) {
        DataInputStream paletteStream = null;
        byte[] png;
        try {
            int capacity = 0;
            int remaining = -1;
            int size = 2;
            byte[] latest = null;
            DataInputStream lastStream = null;

            readPng:
            {
                readFailed:
                {
                    try {
                        // The buffer starts at 4096 bytes and grows by 1024 each time it fills.
                        capacity = 4096;
                        png = new byte[4096];
                    } catch (Exception allocError) {
                        break readFailed;
                    }

                    DataInputStream pngStream;
                    try {
                        latest = png;
                        pngStream = new DataInputStream(openStream(name));

                        // read up to the end of the IEND chunk
                        while (remaining != 0) {
                            latest = png;
                            lastStream = pngStream;
                            png[size] = pngStream.readByte();
                            // When remaining is 1, this byte is the last CRC byte, so the full
                            // buffer is not grown.
                            if (++size == capacity && remaining != 1) {
                                byte[] grown = new byte[capacity + 1024];
                                latest = grown;
                                System.arraycopy(png, 0, grown, 0, size);
                                png = grown;
                                capacity += 1024;
                            }

                            if (size > 4) {
                                latest = png;
                                if (png[size - 1] == 68 && png[size - 2] == 78 && png[size - 3] == 69 && png[size - 4] == 73) {
                                    // Set to 5 because it is also decremented on this same pass,
                                    // which leaves 4 reads for the CRC.
                                    remaining = 5;
                                }
                            }

                            if (remaining > 0) {
                                --remaining;
                            }
                        }
                    } catch (Throwable readError) {
                        try {
                            lastStream.close();
                            throw readError;
                        } catch (Exception closeError) {
                            break readFailed;
                        }
                    }

                    try {
                        latest = png;
                        pngStream.close();
                        break readPng;
                    } catch (Exception closeError) {
                    }
                }

                png = latest;
            }

            // Trims to the exact size unless the buffer is already full.
            if (size != capacity) {
                byte[] trimmed = new byte[size];
                System.arraycopy(png, 0, trimmed, 0, size);
                png = trimmed;
            }

            // the first two bytes hold the total length
            png[0] = (byte) (size & 255);
            // Example: a 900-byte PNG gives size 902, stored as 134 and 3; the read-back below
            // subtracts the 2 prefix bytes again. Sizes above 65535 do not fit.
            png[1] = (byte) (size >> 8);
            System.gc();
        } catch (Throwable error) {
            return null;
        }

        DataInputStream palette;
        int paletteLength;
        byte[] paletteData;
        try {
            // .dat layout: paletteLength, an int that is skipped, then paletteLength palette bytes
            // followed by a 4-byte CRC.
            palette = new DataInputStream(openStream(datName));
            paletteStream = palette;
            paletteLength = palette.readInt();
            palette.readInt();
            paletteData = new byte[paletteLength + 4];

            for (int k = 0; k < paletteLength + 4; ++k) {
                paletteData[k] = palette.readByte();
            }
        } catch (Throwable readError) {
            try {
                paletteStream.close();
            } catch (Throwable ignored) {
            }

            return null;
        }

        try {
            palette.close();

            // replace the PLTE chunk data and its CRC
            int pos;
            // The new bytes overwrite the chunk data right after the PLTE type, then its CRC, and
            // the chunk's length field is left as it is. paletteLength must match the existing
            // chunk's data length for the result to stay a valid PNG.
            for (pos = 0; png[pos] != 80 || png[pos + 1] != 76 || png[pos + 2] != 84 || png[pos + 3] != 69; ++pos) {
            }

            pos += 4;

            for (int k = 0; k < paletteLength; ++k) {
                png[pos++] = paletteData[k];
            }

            png[pos] = paletteData[paletteLength];
            png[pos + 1] = paletteData[paletteLength + 1];
            png[pos + 2] = paletteData[paletteLength + 2];
            png[pos + 3] = paletteData[paletteLength + 3];
            // Rebuilds the image length from the two prefix bytes and decodes from index 2.
            int length = (png[1] << 8 & '\uff00') + (png[0] & 255) - 2;
            System.gc();
            return Image.createImage(png, 2, length);
        } catch (Throwable error) {
        }

        return null;
    }

    /**
     * Loads the string table from name + ".bin" and keeps only strings whose id falls in the
     * ranges of the given groups; getString returns empty text for the rest. Layout: a short group
     * count, a from/to int pair per group, a short string count, then each string as a short byte
     * length and its bytes. Example: ranges 0–10 and 10–25 with bankIds {1} keep ids 10 to 24.
     */
    public static final void loadPakFile(String name, int[] bankIds) {
        charOffsets = null;
        charWidths = null;
        glyphData = null;
        int capacity = 4096;
        charCount = 0;
        short glyphLength = 0;
        byte[] glyphs = null;
        System.gc();

        DataInputStream stream;
        try {
            stream = openStream(new StringBuffer().append(name).append(".bin").toString());
        } catch (Throwable error) {
            glyphData = new byte[glyphLength];
            System.arraycopy(glyphs, 0, glyphData, 0, glyphLength);
            return;
        }

        try {
            try {
                int i = 0;
                pakIndex = new int[stream.readShort() * 2];

                for (; i < pakIndex.length; ++i) {
                    pakIndex[i] = stream.readInt();
                }

                glyphs = new byte[4096];
                charCount = stream.readShort();
                charOffsets = new short[charCount];
                charWidths = new short[charCount];

                for (i = 0; i < charCount; ++i) {
                    short entryLength = stream.readShort();
                    // The buffer grows by 2048 when the next string would reach capacity.
                    if (glyphLength + entryLength >= capacity) {
                        capacity += 2048;
                        byte[] target = new byte[capacity];
                        System.arraycopy(glyphs, 0, target, 0, glyphLength);
                        glyphs = target;
                    }

                    charOffsets[i] = glyphLength;

                    // keep only entries inside one of the requested ranges
                    boolean keep = false;
                    for (int bank = 0; bank < bankIds.length; ++bank) {
                        int group = bankIds[bank];
                        // A group id beyond the table is ignored and keeps nothing.
                        if (group < pakIndex.length / 2) {
                            int from = pakIndex[group * 2];
                            int to = pakIndex[group * 2 + 1];
                            if (i >= from && i < to) {
                                keep = true;
                                break;
                            }
                        }
                    }

                    charWidths[i] = entryLength;

                    // Bytes of skipped strings are still read so the stream stays aligned with the
                    // next entry.
                    for (int k = 0; k < entryLength; ++k) {
                        byte value = stream.readByte();
                        if (keep) {
                            glyphs[glyphLength++] = value;
                        }
                    }

                    if (!keep) {
                        charWidths[i] = 0;
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Throwable error) {
        }

        // Copies only the kept bytes into the packed array that charOffsets indexes.
        glyphData = new byte[glyphLength];
        System.arraycopy(glyphs, 0, glyphData, 0, glyphLength);
    }

    /**
     * Outside state 4, draws the background, the splash image, an optional line (string 40) and a
     * progress bar. Example on 176×208: the track is 140×8 at (17, 187) and the fill area is 137×4
     * at (19, 189), so progress 60 fills 82 pixels. State 4 draws only the background and the soft
     * keys.
     */
    final void drawLoadingBar(Graphics graphics, int bgColor, int trackColor, int barColor, boolean withText) {
        if (state != 4) {
            int bigWidth = screenWidth * 8 / 10;
            int bigHeight = screenHeight * 4 / 100;
            if (bigHeight % 2 != 0) {
                --bigHeight;
            }

            int bigY = screenHeight * 9 / 10;
            int bigX = screenWidth / 10;
            int smallWidth = screenWidth * 78 / 100;
            int smallHeight = screenHeight * 2 / 100;
            if (smallHeight % 2 != 0) {
                --smallHeight;
            }

            int smallX = (screenWidth - smallWidth) / 2;
            int smallY = bigY + bigHeight / 2 - smallHeight / 2;
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            }

            if (withText) {
                drawAlignedText(graphics, getString(40), screenWidth >> 1, bigY - (fontHeight * 3 >> 1), 1);
            }

            graphics.setColor(trackColor);
            graphics.fillRect(bigX, bigY, bigWidth, bigHeight);
            graphics.setColor(barColor);
            int fillWidth;
            // On short screens the inner bar height rounds down to 0, for example 80 pixels high
            // gives 1 and then 0, so the fill covers the whole track instead.
            if (smallHeight <= 0) {
                fillWidth = progress * bigWidth / 100;
            } else {
                fillWidth = progress * smallWidth / 100;
                bigY = smallY;
                bigX = smallX;
                bigHeight = smallHeight;
            }

            graphics.fillRect(bigX, bigY, fillWidth, bigHeight);
        } else {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeys(graphics);
        }
    }

    /**
     * Draws from state alone. State 8 shows the plain loading bar, 0 the battle scene and 1 the
     * play screen. State 7 shows the current splash on its color. States 3 and 5 show the loading
     * bar with string 40, and state 4 shows the soft-key screen. The fps overlay is drawn on top
     * when the cheat code toggles it on.
     */
    public void paint(Graphics graphics) {
        if (state == 8) {
            drawLoadingBar(graphics, 16777215, 0, 12294400, false);
        }

        if (state == 0) {
            menuScreen.drawBattleScene(graphics);
        }

        if (state == 1) {
            playScreen.paintScreen(graphics);
        }

        if (state == 7 && splashIndex >= 0) {
            graphics.setColor(splashColors[splashIndex]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);

                // On the last splash, string 26 is wrapped to the screen width less an eighth on
                // each side and drawn from three quarters of the way down.
                if (splashIndex == 2) {
                    int margin = screenWidth / 8;
                    int lineCount = 0;
                    String text = getString(26);
                    String[] lines = null;
                    int maxLineWidth = screenWidth - margin * 2;
                    if (text.length() == 0) {
                        lines = null;
                    } else {
                        // the first pass counts the lines, the second fills them
                        do {
                            int lineWidth = 0;
                            int lastSpacePos = 0;
                            int lineStartPos = 0;
                            int lineEnd = 0;
                            int spaceWidth = 0;
                            // The second pass creates lines with the count found by the first.
                            if (lineCount != 0) {
                                lines = new String[lineCount];
                            }

                            boolean breakLine = false;
                            lineCount = 0;
                            int lastIndex;

                            for (int ci = 0; ci < text.length(); ci = lastIndex + 1) {
                                char ch = text.charAt(ci);
                                if (lineWidth < maxLineWidth) {
                                    if (ch != ' ') {
                                        if (ch == '\n') {
                                            lastIndex = ci;
                                            lineEnd = ci + 1;
                                            breakLine = true;
                                        } else {
                                            lineWidth += drawChar(null, ch, 0, 0);
                                            lastIndex = ci;
                                        }
                                    } else {
                                        spaceWidth = lineWidth;
                                        lastSpacePos = ci + 1;
                                        lineWidth += drawChar(null, ch, 0, 0);
                                        lastIndex = ci;
                                    }
                                } else if (spaceWidth != 0) {
                                    breakLine = true;
                                    lineWidth = spaceWidth - font.getWidth(0);
                                    lineEnd = lastSpacePos;
                                    lastIndex = lastSpacePos - 1;
                                } else {
                                    lineEnd = ci;
                                    lastIndex = ci - 1;
                                    breakLine = true;
                                }

                                int nextStart;
                                // The end of the text always closes the current line.
                                if (lastIndex == text.length() - 1) {
                                    breakLine = true;
                                    nextStart = lastIndex + 1;
                                } else {
                                    nextStart = lineEnd;
                                }

                                if (breakLine) {
                                    int drawX = 0;
                                    if (nextStart != 0) {
                                        // A trailing space is not kept as part of the line.
                                        if (text.charAt(nextStart - 1) != ' ') {
                                            lineEnd = nextStart;
                                        } else {
                                            lineEnd = nextStart - 1;
                                        }
                                    } else {
                                        lineEnd = nextStart;
                                    }

                                    if (lineStartPos < lineEnd) {
                                        String piece = "";

                                        for (; lineStartPos < lineEnd; ++lineStartPos) {
                                            char pieceChar = text.charAt(lineStartPos);
                                            piece = new StringBuffer().append(piece).append(pieceChar).toString();
                                            drawX += drawChar(null, pieceChar, drawX + margin, 0);
                                        }

                                        if (lines != null) {
                                            lines[lineCount] = piece;
                                        }

                                        ++lineCount;
                                    }

                                    lineStartPos = nextStart;
                                    breakLine = false;
                                    lineWidth = 0;
                                    spaceWidth = 0;
                                } else {
                                    lineEnd = nextStart;
                                }
                            }
                        } while (lines == null);
                    }

                    MenuScreen.drawLines(graphics, lines, margin, screenHeight * 3 / 4, 1);
                }
            }
        }

        if (state == 3 || state == 4 || state == 5) {
            drawLoadingBar(graphics, 0, 16777215, 12294400, true);
        }

        // The fps value is drawn in green at four fifths of the screen height.
        if (debugOverlay) {
            graphics.setColor(65280);
            graphics.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
