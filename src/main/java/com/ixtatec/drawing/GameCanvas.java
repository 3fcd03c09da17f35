/*
 * Runs the whole MIDlet on one canvas. It provides the resource lookup, bitmap font text, message
 * box, sound, key input, save data and the main loop. startThread runs run on its own thread. run
 * reads the pack directory, restores saved settings, loads texts, the font and sounds, then loops
 * about every 20 ms, dispatching on gameState to the splash sequence, the MenuScreen, or the
 * BattleScene loading, play and teardown steps before repainting. Nearly all state is static, so
 * other classes read and write these fields directly. The key callbacks fill the key arrays that
 * the loop and game logic consume, and gameTime advances only while active is set. The drawing and
 * text helpers depend on font, fontChars and the text tables, so they work only after run has
 * loaded them, and save must write fields in the same order run reads them back.
 */
package com.ixtatec.drawing;

import com.ixtatec.game.BattleScene;
import com.ixtatec.game.FF42D;
import com.ixtatec.game.GameConfig;
import com.ixtatec.game.MenuScreen;
import com.ixtatec.game.SpriteSet;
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

/**
 * The display constructor stores the last created canvas in instance. The Runnable side is the
 * game loop, started once by startThread.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener, Runnable {
    // pairs of (key code, action index)
    public static final byte[] KEY_MAP = {-6, 1, -7, 2, -3, 3, -4, 4, -1, 5, -2, 6, 52, 3, 54, 4, 50, 5, 56, 6, 53, 7, -5, 7};
    /**
     * Image names for the splash sequence, indexed by splashIndex 0 to 2, with splashColors giving
     * the background fill paint uses behind each one.
     */
    String[] splashNames;
    int[] splashColors;
    /**
     * Incremented once per loop iteration and used with gameClock to compute fps.
     */
    protected static int frameCount;
    protected static long startMillis;
    /**
     * Milliseconds covered by the last frame, capped at 200 before it is added to gameTime. The
     * large starting value is what the first frame adds to gameClock, because no earlier tick
     * exists to measure from.
     */
    protected static long frameDelta;
    protected static long lastTickMillis;
    /**
     * Game time in milliseconds, advanced only while active is true. Message timers, waits,
     * scrolling and splash durations all compare against it, so hiding the canvas or opening the
     * pause menu freezes them.
     */
    protected static long gameTime;
    protected static boolean active;
    protected static Thread gameThread;
    protected static FF42D midlet;
    /**
     * Loading percentage from 0 to 100, which drawLoading scales to the bar width.
     */
    protected static int progress;
    protected static String appVersion;
    protected static String catalogUrl;
    protected static boolean demoMode;
    /**
     * The position of a character in this string is its part index in font. Characters missing
     * from it are neither drawn nor given width.
     */
    private static String fontChars;
    private static boolean showFps;
    /**
     * UTF-8 bytes of the kept text entries only, addressed through textOffsets and textLengths and
     * decoded by getText.
     */
    private static byte[] textBytes;
    private static String packName;
    private static byte[] keyTable;
    private static SpriteSet font;
    /**
     * Full contents of the one pack currently in memory, identified by loadedPackId. Loading
     * another pack replaces it.
     */
    private static byte[] packBytes;
    private static short[] textOffsets;
    private static int textCount;
    private static Sound[] sounds;
    private static short[] textLengths;
    private static int charGap;
    /**
     * Pairs of first and end-exclusive text indices, one pair per text group, read from the
     * language file header.
     */
    private static int[] packRanges;
    /**
     * The directory holds resourceTotal entries in parallel arrays of name, length, offset and
     * pack id. The offsets and lengths are stored as shorts and read back with & 0xffff, so each
     * is limited to 65535.
     */
    private static String[] resourceNames;
    private static Sound currentSound;
    private static short[] resourceLengths;
    private static short[] resourceOffsets;
    private static int resourceTotal;
    private static byte[] resourcePackIds;
    private static int loadedPackId;
    /**
     * Priority level of currentSound, already reduced modulo priorityRange.
     */
    private static int currentSoundPriority;
    private static int soundCount;
    private static RecordStore recordStore;
    /**
     * gameTime value at which the current wait ends. Zero means no wait is running.
     */
    private static int waitEndTime;
    /**
     * gameTime value at which the shown message expires. Zero means no message.
     */
    private static int messageTimer;
    /**
     * While set, updateTimers does not expire the message and drawMessage keeps drawing it even
     * after messageTimer is zero.
     */
    private static boolean messageHold;
    private static String[] messageLines;
    /**
     * The box fields hold the outer rectangle drawn by drawMessage, which lies 5 pixels outside
     * the text area on each side.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * The text origin and width used to centre each wrapped message line.
     */
    private static int textX;
    private static int textY;
    private static int textWidth;
    /**
     * Portrait part drawn in the message box. -1 means none.
     */
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    /**
     * Index of the first scrollText character shown, advanced by updateScroll.
     */
    private static int scrollOffset;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    public static int halfHeight;
    public static boolean hidden;
    /**
     * The slot fields are parallel arrays of six entries each, created by initSlots. A slotIds
     * value of -1 marks a free slot.
     */
    public static int[] slotStates;
    public static int[] slotTimers;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static boolean showIntroScreen;
    public static boolean pauseRequested;
    public static boolean inPauseMenu;
    public static boolean pausedDuringLoad;
    public static boolean resumeMusic;
    public static int scrollStart;
    public static String scrollText;
    public static boolean saveWarning;
    public static int spareValue;
    public static int[] slotIds;
    public static int[] slotTags;
    /**
     * Sound priorities are reduced modulo this value before being compared with the playing sound.
     */
    public static int priorityRange = 64;
    public static SpriteSet[] slotSprites;
    public static int[] slotFrames;
    public static int[] slotPosX;
    public static int[] slotPosY;
    public static int[][] slotPaths;
    public static int[][] slotSequences;
    public static int[][] slotOffsets;
    public static SpriteSet particles;
    /**
     * Text ids of the soft key labels. 1000 means no label is drawn.
     */
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int key6;
    public static int key7;
    public static int key8;
    public static int key9;
    public static int actionLeft;
    public static int actionDown;
    public static int actionUp;
    public static int[] menuTextGroups;
    public static int[] gameTextGroups;
    public static BattleScene gameLogic;
    public static SpriteSet menuFont;
    public static GameCanvas instance;
    public static int lineHeight;
    public static boolean cheatsEnabled;
    public static Image pauseImage;
    public static MenuScreen menu;
    public static boolean repeatEvents;
    /**
     * Current loop state. 0 runs play, 1 the menu, 2 to 5 the load, intro and teardown steps, 6
     * exits, 7 shows the splash sequence and 8 the initial loading bar.
     */
    public static int gameState;
    /**
     * Menu screen opened when a finished game is disposed in state 5.
     */
    public static int menuReturnScreen;
    /**
     * Raw key code for number keys. For any other key it holds the action index from mapKey.
     */
    public static int lastKey;
    public static int lastKeyAlt;
    public static int key0;
    public static int key1;
    public static int key2;
    public static int key3;
    public static int key4;
    public static int key5;
    static Image splashImage;
    static Image splashOverlay;
    static int splashIndex;
    static int score;
    static int bottomTextY;
    static int requestedScreen;
    static boolean screenPending;
    static boolean optionEnabled;
    static int lastLevel;
    static boolean languageChoosable;
    static boolean chooseLanguage;
    static int lastTextWidth;
    static int lastTextX;
    static boolean soundOn;
    /**
     * The key arrays have one entry per KEY_MAP pair and are indexed by action. keyDown is set on
     * press, keyRepeat on auto repeat and keyUp on release, and the loop clears all three for
     * released keys at the end of each frame.
     */
    static long[] keyTimes;
    static boolean[] keyDown;
    static boolean[] keyRepeat;
    static boolean[] keyUp;
    static String language;
    protected int fps;
    protected long fpsTimeStamp;
    protected int fpsFrame;
    protected long gameClock;
    /**
     * Counts full-store failures in save. Only the first one raises saveWarning.
     */
    private int saveFailures;
    int splashStart;
    /**
     * Ring buffer of the last five raw key codes. keyHistoryPos is the next slot to write, so it
     * also points at the oldest entry, which the cheat check reads first.
     */
    int[] keyHistory;
    int keyHistoryPos;

    static {
        packName = null;
        loadedPackId = -1;
        packBytes = null;
        resourceTotal = 0;
        resourceNames = null;
        resourceLengths = null;
        resourceOffsets = null;
        resourcePackIds = null;
        fontChars = null;
        font = null;
        charGap = 0;
        lineHeight = 0;
        textBytes = null;
        textOffsets = null;
        textLengths = null;
        softKeyLeft = 1000;
        softKeyRight = 1000;
        frameCount = 0;
        // Set when the class initialises, so getElapsedTime measures wall time from then,
        // including time spent hidden or paused.
        startMillis = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastTickMillis = 0L;
        gameTime = 0L;
        active = true;
        midlet = null;
        splashImage = null;
        splashOverlay = null;
        splashIndex = -1;
        showIntroScreen = false;
        pauseRequested = false;
        inPauseMenu = false;
        pausedDuringLoad = false;
        hidden = false;
        resumeMusic = false;
        // Default only. run replaces it with the CheatsOn application property.
        cheatsEnabled = true;
        soundOn = false;
        progress = 0;
        // The loop starts in the splash state, although run switches to state 8 while loading.
        gameState = 7;
        language = "EN";
        appVersion = "0.0.0";
        showFps = false;
        lastKey = -999;
        lastKeyAlt = -999;
        key0 = 48;
        key1 = 49;
        key2 = 50;
        key3 = 51;
        key4 = 52;
        key5 = 53;
        key6 = 54;
        key7 = 55;
        key8 = 56;
        key9 = 57;
        // Text group indices into packRanges. Menu groups are kept while menus run, and
        // gameTextGroups replaces them in state 2 before play.
        menuTextGroups = new int[]{1, 3, 4, 0, 5, 6};
        int[] otherGroups = {1, 2, 7, 6};
        gameTextGroups = new int[]{1, 2, 3, 7, 6};
        languageChoosable = false;
        chooseLanguage = false;
        recordStore = null;
        waitEndTime = 0;
        messageTimer = 0;
        messageHold = false;
        scrollStart = 0;
        scrollOffset = 0;
        optionEnabled = true;
    }

    /**
     * Narrows the long counter to int. The value wraps once it passes Integer.MAX_VALUE
     * milliseconds of active time.
     */
    protected static final int getGameTime() {
        return (int) gameTime;
    }

    protected static final int getFrameDelta() {
        return (int) frameDelta;
    }

    /**
     * Wall-clock milliseconds since class initialisation, unaffected by active.
     */
    protected static final int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startMillis);
    }

    public static boolean isMessageHeld() {
        return messageHold;
    }

    public static int getScore() {
        return score;
    }

    protected static final int getFrameCount() {
        return frameCount;
    }

    /**
     * Unlike showProgress, this does not repaint, so the bar changes only on the next paint.
     */
    static void setProgress(int value) {
        progress = value;
        System.gc();
    }

    static String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    /**
     * A trimmed value of Y or y gives true, N or n gives false, and anything else or a missing
     * property returns defaultValue. For example, " n " yields false.
     */
    static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = midlet.getAppProperty(key);
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.equals("Y") || trimmed.equals("y")) {
                defaultValue = true;
            }
            if (trimmed.equals("N") || trimmed.equals("n")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Linear search over the directory. Returns -1 when the name is absent or when no directory
     * has been loaded, because resourceTotal is then 0.
     */
    private static int findResource(String name) {
        for (int i = 0; i < resourceTotal; i++) {
            if (name.equals(resourceNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the first slot whose id is -1 and returns its index, or -1 when all six are taken.
     * initSlots must have run first, or slotIds is null.
     */
    public static int allocSlot(int id, int tag) {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == -1) {
                slotIds[i] = id;
                slotTags[i] = tag;
                return i;
            }
        }
        return -1;
    }

    /**
     * Both id and tag must match. Returns -1 when no slot has that pair.
     */
    public static int findSlot(int id, int tag) {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == id && slotTags[i] == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums drawChar advances without drawing, so every glyph found in the font includes its
     * trailing charGap.
     */
    public static int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += drawChar(null, chars[i], 0, 0);
        }
        return width;
    }

    // anchor bit 1 centers on the screen, bit 8 right-aligns
    protected static final int drawTextAligned(Graphics g, String text, int x, int y, int anchor) {
        lastTextWidth = measureText(text);
        lastTextX = x;
        if ((anchor & 1) != 0) {
            lastTextX = halfWidth - lastTextWidth / 2;
        }
        if ((anchor & 8) != 0) {
            lastTextX -= measureText(text);
        }
        drawText(g, text, lastTextX, y);
        return lastTextX;
    }

    /**
     * Draws on one line with no wrapping. Characters not in fontChars, including newlines, add no
     * advance and draw nothing.
     */
    protected static final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            x += drawChar(g, text.charAt(i), x, y);
        }
    }

    /**
     * Subtracts one charGap to drop the gap after the last glyph. For example, "AB" gives widthA +
     * 1 + widthB + 1 - 1 when charGap is 1.
     */
    public static int getTextWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += drawChar(null, text.charAt(i), 0, 0);
        }
        return width - charGap;
    }

    /**
     * Walks the string from its end. Spaces add the width of part 0 with no gap, and found glyphs
     * add their width plus charGap. For text without no-break spaces this equals the distance
     * drawText moves x.
     */
    public static int measureText(String text) {
        int width = 0;
        int i = text.length();
        while (i-- > 0) {
            char c = text.charAt(i);
            if (c != ' ') {
                int index = fontChars.indexOf(c);
                if (index != -1) {
                    width += font.getWidth(index) + charGap;
                }
                continue;
            }
            width += font.getWidth(0);
        }
        return width;
    }

    // draws one character when g is not null and returns its advance
    protected static final int drawChar(Graphics g, char c, int x, int y) {
        if (c != ' ' && c != '\u00a0') {
            int index = fontChars.indexOf(c);
            if (index != -1) {
                int advance = font.getWidth(index) + charGap;
                if (g != null) {
                    font.drawPart(g, index, x, y, false);
                }
                return advance;
            }
            return 0;
        }
        return font.getWidth(0);
    }

    /**
     * Little-endian read. Each signed byte is lifted into 0 to 255 before shifting, so bytes 0x10
     * 0x00 0x00 0x00 give 16, and a high byte of 0x80 or above gives a negative int.
     */
    private static int readIntLE(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];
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
     * No commands are handled. Input arrives through the key callbacks instead.
     */
    public void commandAction(Command command, Displayable displayable) {}

    public static void setMessageHold(boolean hold) {
        messageHold = hold;
    }

    public static final void setActive(boolean value) {
        active = value;
    }

    /**
     * Same test as isKeyDown: true for a fresh press or an auto repeat, without consuming either.
     */
    static boolean isKeyHeld(int action) {
        return isKeyDown(action);
    }

    /**
     * Last link of the constructor chain that the no-argument constructor starts. It does nothing,
     * leaving setup to the display constructor.
     */
    GameCanvas(boolean unused, boolean unused2, boolean unused3) {}

    /**
     * Must be called before startThread, because run reads midlet for properties and the key
     * arrays must exist before any key callback. It also makes this canvas the shown displayable.
     */
    protected GameCanvas(Display display, FF42D owner, boolean unused) {
        this();
        fps = 0;
        this.gameClock = 0L;
        fpsTimeStamp = 0L;
        fpsFrame = 0;
        String[] defaultSplashNames = {"splash1.png", "splash2.png", "logo.png"};
        int[] defaultSplashColors = {16777215, 16777215, 0};
        splashNames = new String[]{"splash1.png", "splash2.png", "splash3.png"};
        splashColors = new int[]{16777215, 16777215, 0};
        splashStart = -1;
        // Five entries are exactly enough for a pound key followed by four digits, which the cheat
        // check in run reads.
        keyHistory = new int[5];
        keyHistoryPos = 0;
        instance = this;
        midlet = owner;
        keyTable = KEY_MAP;
        actionLeft = 3;
        actionDown = 6;
        actionUp = 5;
        // One entry per pair in the key table, so every action index mapKey returns can be used
        // directly as an array index.
        keyTimes = new long[keyTable.length / 2];
        keyDown = new boolean[keyTable.length / 2];
        keyUp = new boolean[keyTable.length / 2];
        keyRepeat = new boolean[keyTable.length / 2];
        display.setCurrent(this);
    }

    /**
     * Builds mm:ss, ss, or either followed by :hh, padding each field to two digits. For example,
     * 83450 ms gives hundredths 45, seconds 23 and minutes 1, so "01:23:45" with both flags.
     * Minutes are not wrapped at 60.
     */
    static String formatTime(int millis, boolean showMinutes, boolean showHundredths) {
        int hundredths = millis * 100 / 1000 % 100;
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String result = "";
        if (showMinutes) {
            if (minutes < 10) {
                result = new StringBuffer().append("").append("0").toString();
            }
            result = new StringBuffer().append(result).append(minutes).append(":").toString();
        }
        if (seconds < 10) {
            result = new StringBuffer().append(result).append("0").toString();
        }
        String withSeconds = new StringBuffer().append(result).append(seconds).toString();
        if (showHundredths) {
            String withSeparator = new StringBuffer().append(withSeconds).append(":").toString();
            if (hundredths < 10) {
                withSeparator = new StringBuffer().append(withSeparator).append("0").toString();
            }
            return new StringBuffer().append(withSeparator).append(hundredths).toString();
        }
        return withSeconds;
    }

    /**
     * Six leading spaces separate the end of the text from its repeated start. Scrolling is timed
     * from the current gameTime.
     */
    public static void startScroll(String text, int x, int y, int width) {
        scrollText = new StringBuffer().append("      ").append(text).toString();
        if (scrollText != null) {
            scrollX = x;
            scrollY = y;
            scrollWidth = width;
            scrollOffset = 0;
            scrollStart = (int) gameTime;
        }
    }

    /**
     * Moves one character every 200 ms of gameTime, so 1300 ms after the start the offset is 6.
     * When the offset passes the end, it restarts at 0. startScroll must have run first, or
     * scrollText is null.
     */
    public static void updateScroll() {
        scrollOffset = ((int) gameTime - scrollStart) / 200;
        if (scrollOffset >= scrollText.length()) {
            scrollOffset = 0;
            scrollStart = (int) gameTime;
        }
    }

    /**
     * Any error from stop is swallowed, and currentSound is cleared either way, so the next
     * playSound has no running sound to compare priority with.
     */
    public static final void stopSound() {
        try {
            if (null != currentSound) {
                currentSound.stop();
            }
        } catch (Throwable e) {}
        currentSound = null;
    }

    /**
     * Expires the message once gameTime passes messageTimer, unless it is held, and ends a wait
     * once gameTime passes waitEndTime. Both use strict comparisons, so they clear one tick after
     * the exact end time.
     */
    public static void updateTimers() {
        if (messageTimer != 0 && !messageHold && messageTimer < (int) gameTime) {
            messageTimer = 0;
            messageLines = null;
            iconIndex = -1;
        }
        if (waitEndTime != 0 && waitEndTime < (int) gameTime) {
            waitEndTime = 0;
        }
    }

    /**
     * Unlike timer expiry, this also drops the hold, so the box disappears at once.
     */
    public static void clearMessage() {
        messageTimer = 0;
        messageLines = null;
        iconIndex = -1;
        messageHold = false;
    }

    /**
     * The next getResource or openResource call for a pack entry reloads its pack from the JAR.
     */
    public static void releasePack() {
        loadedPackId = -1;
        packBytes = null;
        System.gc();
    }

    /**
     * Drops the slot arrays, so allocSlot, findSlot and copySlot fail until initSlots runs again.
     */
    static void clearSlots() {
        slotIds = null;
        slotTags = null;
        slotSprites = null;
        slotStates = null;
        slotFrames = null;
        slotPosX = null;
        slotPosY = null;
        slotPaths = null;
        slotSequences = null;
        slotOffsets = null;
    }

    public static void clearScroll() {
        scrollOffset = 0;
        scrollStart = 0;
        scrollText = null;
    }

    /**
     * serviceRepaints forces the paint to finish before returning. The loading thread can then
     * show bar progress between long blocking steps.
     */
    final void showProgress(int value) {
        progress = value;
        repaint();
        serviceRepaints();
    }

    static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    /**
     * Only state 0 takes its labels from BattleScene. Every other state clears both labels to
     * 1000, so callers wanting labels call setSoftKeys afterwards, as the intro state does.
     */
    public static void setState(int state) {
        int left = 1000;
        int right = 1000;
        if (state == 0) {
            left = BattleScene.getDefaultSoftKeyRight();
            right = BattleScene.getDefaultSoftKeyLeft();
        }
        gameState = state;
        setSoftKeys(left, right);
    }

    /**
     * Leaving into state 0 restores the HUD the pause captured. Releasing the menu and collecting
     * garbage frees its images before play resumes. active is restored so gameTime runs again.
     */
    static void closeMenu(int state) {
        pauseRequested = false;
        active = true;
        setState(state);
        if (menu != null) {
            menu.releaseResources();
        }
        if (state == 0) {
            gameLogic.restoreHud();
        }
        menu = null;
        System.gc();
        inPauseMenu = false;
    }

    /**
     * Clearing active freezes gameTime while the menu is up. State 1 makes the loop send input to
     * this new MenuScreen, which starts on the given screen.
     */
    static void openMenu(int screen) {
        active = false;
        inPauseMenu = true;
        pauseRequested = false;
        menu = new MenuScreen(false, false, false);
        setState(1);
        menu.changeScreen(screen);
    }

    /**
     * Sets a wait relative to the current gameTime. isWaiting stays true until updateTimers sees
     * gameTime pass the end.
     */
    public static void setWaitTime(int duration) {
        waitEndTime = (int) gameTime + duration;
    }

    GameCanvas() {
        this(false);
    }

    /**
     * The hidden flag makes sound stop only once per hide, since the loop resets it every frame.
     * In state 1 outside the pause menu, the music is flagged to restart on return. In play or
     * loading, a pause request is raised, which the loop turns into the pause menu. Clearing
     * active freezes gameTime.
     */
    public void hideNotify() {
        if (!hidden) {
            stopSound();
            hidden = true;
            if (gameState == 1 && !inPauseMenu) {
                resumeMusic = true;
            }
        }
        if (gameState == 0 || gameState == 3) {
            pauseRequested = true;
        }
        active = false;
    }

    /**
     * The pause menu keeps gameTime frozen after returning. Clearing keys stops presses made while
     * hidden from firing.
     */
    public void showNotify() {
        if (!inPauseMenu) {
            active = true;
        }
        clearKeys();
    }

    /**
     * Starts the loop thread only on the first call. Later calls do nothing.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clears press and repeat flags for every action. keyUp and keyTimes keep their values.
     */
    public static void clearKeys() {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
            keyRepeat[i] = false;
        }
    }

    /**
     * True if the action was pressed or repeating. Both flags are cleared, so the same press is
     * reported only once.
     */
    static boolean consumeKey(int action) {
        boolean pressed;
        if (!keyDown[action] && !keyRepeat[action]) {
            pressed = false;
        } else {
            pressed = true;
        }
        keyDown[action] = false;
        keyRepeat[action] = false;
        return pressed;
    }

    /**
     * Only a fresh press counts, but a pending repeat is cleared too, so holding the key does not
     * trigger it again.
     */
    static boolean consumePress(int action) {
        boolean pressed = keyDown[action];
        keyDown[action] = false;
        keyRepeat[action] = false;
        return pressed;
    }

    static boolean isKeyDown(int action) {
        if (!keyDown[action] && !keyRepeat[action]) {
            return false;
        }
        return true;
    }

    public static boolean isWaiting() {
        if (waitEndTime == 0) {
            return false;
        }
        return true;
    }

    public static boolean isMessageShown() {
        if (messageTimer == 0) {
            return false;
        }
        return true;
    }

    public static boolean hasPack() {
        if (resourceTotal > 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans the code and action pairs. An unmapped code returns 0, so all unknown keys share
     * action slot 0.
     */
    private static final byte mapKey(int keyCode) {
        for (int i = 0; i < keyTable.length; i += 2) {
            if (keyCode == keyTable[i]) {
                return keyTable[i + 1];
            }
        }
        return 0;
    }

    /**
     * Returns 0 to size-1 in order. With shuffle set, it performs size swaps of two positions
     * chosen by FF42D.randomInt on the length. For example, size 3 without shuffle gives {0, 1,
     * 2}.
     */
    static int[] createIndexArray(int size, boolean shuffle) {
        int[] indices = new int[size];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        if (shuffle) {
            int i = 0;
            while (i < indices.length) {
                int first = FF42D.randomInt(indices.length);
                int second = FF42D.randomInt(indices.length);
                int swap = indices[first];
                indices[first] = indices[second];
                i++;
                indices[second] = swap;
            }
        }
        return indices;
    }

    /**
     * Call after one of the showMessage methods, because it positions the portrait from the
     * current box. If the portrait plus 10 pixels of padding is taller than the box, the box grows
     * and the text moves down by half the growth. A box 40 tall needing 60 becomes 60, and textY
     * moves 10.
     */
    public static void setMessageIcon(int icon, int offsetX, int offsetY) {
        iconIndex = icon;
        int left = boxX + 5 + offsetX;
        int top = boxY + 5 + offsetY;
        iconX = left + MenuScreen.portraitSprites.getOriginX() / 2;
        iconY = top + MenuScreen.portraitSprites.getOriginY() / 2;
        int needed = offsetY + MenuScreen.portraitSprites.getHeight(icon) + 10;
        if (needed > boxHeight) {
            textY = (needed - boxHeight) / 2 + textY;
            boxHeight = needed;
        }
    }

    /**
     * The right label is right-aligned with a 2 pixel margin, matching the left label's 2 pixel
     * inset.
     */
    static void drawSoftKeys(Graphics g) {
        if (softKeyLeft != 1000) {
            drawText(g, getText(softKeyLeft), 2, bottomTextY);
        }
        if (softKeyRight != 1000) {
            String label = getText(softKeyRight);
            drawText(g, label, screenWidth - measureText(label) - 2, bottomTextY);
        }
    }

    /**
     * A pack entry is decoded from its window in the pack bytes. A name not in the directory is
     * loaded from the JAR root. Any failure returns null.
     */
    protected static Image loadImage(String name) {
        int[] location = new int[2];
        byte[] data = getResource(name, location);
        System.gc();
        try {
            if (data == null) {
                return Image.createImage(new StringBuffer().append("/").append(name).toString());
            }
            return Image.createImage(data, location[0], location[1]);
        } catch (Throwable e) {
            return null;
        }
    }

    // redirects to the trial screens once the demo score limit is passed
    static int checkDemoLimit(int screen) {
        // The requested screen is stored whether or not the limit redirects it. The limit applies
        // only in trial mode, with music not switched off, and with score strictly above the trial
        // limit.
        requestedScreen = screen;
        screenPending = false;
        boolean limitReached;
        if (GameConfig.trialMode != 0 && !MenuScreen.musicOff && score > GameConfig.trialLimit) {
            limitReached = true;
        } else {
            limitReached = false;
        }
        if (limitReached) {
            if (GameConfig.trialOption) {
                return 56;
            }
            return 561;
        }
        return screen;
    }

    /**
     * Id 6 is looked up as 1. If no slot has the id, the first slot with id 0 is used, and failing
     * that slot 0, so the result is never -1.
     */
    public static int findSlotForId(int id) {
        if (id == 6) {
            id = 1;
        }
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == id) {
                return i;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Allocates all six-entry arrays and marks every slot free with id and tag -1.
     */
    static void initSlots() {
        slotIds = new int[6];
        slotTags = new int[6];
        slotSprites = new SpriteSet[6];
        slotStates = new int[6];
        slotFrames = new int[6];
        slotTimers = new int[6];
        slotPosX = new int[6];
        slotPosY = new int[6];
        slotPaths = new int[6][];
        slotSequences = new int[6][];
        slotOffsets = new int[6][];
        for (int i = 0; i < 6; i++) {
            slotIds[i] = -1;
            slotTags[i] = -1;
            slotSprites[i] = null;
            slotStates[i] = 0;
            slotFrames[i] = 0;
            slotTimers[i] = 0;
            slotPosX[i] = 0;
            slotPosY[i] = 0;
            slotPaths[i] = null;
            slotSequences[i] = null;
            slotOffsets[i] = null;
        }
    }

    /**
     * The slot's own id is blanked during the search so it cannot find itself. State then comes
     * from another slot with the same id, falling back as findSlotForId does. Arrays and sprites
     * are shared by reference, not copied.
     */
    public static void copySlot(int slot) {
        int id = slotIds[slot];
        int tag = slotTags[slot];
        slotIds[slot] = -1;
        slotTags[slot] = -1;
        int source = findSlotForId(id);
        slotIds[slot] = id;
        slotTags[slot] = tag;
        slotSprites[slot] = slotSprites[source];
        slotStates[slot] = slotStates[source];
        slotFrames[slot] = slotFrames[source];
        slotTimers[slot] = slotTimers[source];
        slotPosX[slot] = slotPosX[source];
        slotPosY[slot] = slotPosY[source];
        slotPaths[slot] = slotPaths[source];
        slotSequences[slot] = slotSequences[source];
        slotOffsets[slot] = slotOffsets[source];
    }

    // returns the loaded pack holding the resource; location receives offset and length
    public static byte[] getResource(String name, int[] location) {
        int index = findResource(name);
        if (index >= 0) {
            byte pack = resourcePackIds[index];
            if (loadedPackId != pack) {
                loadPack(pack);
            }
            location[0] = resourceOffsets[index] & 0xffff;
            location[1] = resourceLengths[index] & 0xffff;
            return packBytes;
        }
        return null;
    }

    /**
     * Number keys leave their raw code in lastKey, and other keys overwrite it with the mapped
     * action. Every raw code also enters the history ring used for cheat codes.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            lastKey = keyCode;
        }
        keyHistory[keyHistoryPos] = keyCode;
        keyHistoryPos++;
        if (keyHistoryPos == 5) {
            keyHistoryPos = 0;
        }
        byte action = mapKey(keyCode);
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            lastKey = action;
        }
        keyTimes[action] = System.currentTimeMillis();
        keyDown[action] = true;
    }

    /**
     * The box is the given rectangle grown by 5 pixels on each side, then made taller if the
     * wrapped lines need more. With lineHeight 10, 3 lines and textOffsetY 4, it needs 4 + 3*13 -
     * 3 + 10 = 50. The message lasts duration milliseconds of gameTime.
     */
    public static void showMessage(String text, int x, int y, int width, int height, int textOffsetX, int textOffsetY, int wrapWidth, int duration) {
        messageLines = wrapText(text, 0, wrapWidth);
        if (messageLines != null) {
            boxX = x - 5;
            boxY = y - 5;
            boxWidth = width + 10;
            boxHeight = height + 10;
            textX = x + textOffsetX;
            textY = y + textOffsetY;
            textWidth = wrapWidth;
            int needed = textOffsetY + messageLines.length * (lineHeight + 3) - 3 + 10;
            if (needed > boxHeight) {
                boxHeight = needed;
            }
            messageTimer = (int) gameTime + duration;
        }
    }

    /**
     * The box height comes only from the wrapped lines, each lineHeight plus 3 pixels apart, with
     * 10 pixels of padding.
     */
    public static void showMessageAt(String text, int x, int y, int width, int duration) {
        messageLines = wrapText(text, 0, width);
        if (messageLines != null) {
            boxX = x - 5;
            boxWidth = width + 10;
            boxY = y - 5;
            textX = x;
            textY = y;
            textWidth = width;
            boxHeight = messageLines.length * (lineHeight + 3) - 3 + 10;
            messageTimer = (int) gameTime + duration;
        }
    }

    /**
     * Centres the wrapped block on the given point. With width 100 and centerX 88 the left edge is
     * 38. With lineHeight 10 and two lines the block is 23 tall, so text starts at centerY - 11.
     */
    public static void showMessageCentered(String text, int centerX, int centerY, int width, int duration) {
        int left = centerX - (width >> 1);
        messageLines = wrapText(text, 0, width);
        if (messageLines != null) {
            int linesHeight = messageLines.length * (lineHeight + 3) - 3;
            boxX = left - 5;
            int top = centerY - (linesHeight >> 1);
            boxY = top - 5;
            int firstLineY = top;
            boxWidth = width + 10;
            boxHeight = linesHeight + 10;
            textX = left;
            textY = firstLineY;
            textWidth = width;
            messageTimer = (int) gameTime + duration;
        }
    }

    /**
     * Only marks the release. The loop clears the press at the end of the frame, so a press and
     * release within one frame is still seen for that frame.
     */
    protected void keyReleased(int keyCode) {
        byte action = mapKey(keyCode);
        keyUp[action] = true;
    }

    /**
     * Only called on devices that report repeat events, which run stores in repeatEvents.
     */
    protected void keyRepeated(int keyCode) {
        byte action = mapKey(keyCode);
        keyRepeat[action] = true;
    }

    GameCanvas(boolean unused) {
        this(false, false);
    }

    GameCanvas(boolean unused, boolean unused2) {
        this(false, false, false);
    }

    // a sound with a higher priority value does not interrupt one that is still playing
    protected static final boolean playSound(int index, int priority, boolean loop) {
        // For example, with priorityRange 64, a priority of 70 becomes level 6.
        int level = priority % priorityRange;
        boolean played = true;
        // With sound off, or an index outside the loaded sounds, nothing plays and false is
        // returned.
        if (!soundOn) {
            played = false;
        }
        if (index >= sounds.length || sounds[index] == null) {
            played = false;
        }
        if (played) {
            Sound sound = sounds[index];
            if (sound != null) {
                played = true;
            } else {
                played = false;
            }
            // state 0 means the current sound is still playing
            if (level > currentSoundPriority && currentSound != null && 0 == currentSound.getState()) {
                played = false;
            }
            if (played) {
                if (currentSound != null) {
                    currentSound.stop();
                    currentSound = null;
                }
                // A repeat count of 0 asks for endless looping, and 1 plays the sound once.
                int repeat = 1;
                currentSound = sound;
                if (loop) {
                    repeat = 0;
                }
                currentSound.play(repeat);
                currentSoundPriority = level;
            }
        }
        return played;
    }

    /**
     * Draws the longest run from scrollOffset that fits scrollWidth. If space remains, the start
     * of the text is drawn after it, so the text seems to loop around. updateScroll must have run
     * to move the offset.
     */
    public static void drawScroll(Graphics g) {
        if (scrollText != null) {
            char[] chars = scrollText.toCharArray();
            int visible = 0;
            int width = 0;
            // Widens the run one character at a time until it exceeds scrollWidth. visible keeps
            // the last length that fit, and width is left at the first width that overflowed, or
            // the full remaining width.
            for (int end = scrollOffset; end <= scrollText.length(); end++) {
                width = charsWidth(chars, scrollOffset, end - scrollOffset);
                if (width > scrollWidth) {
                    break;
                }
                visible = end - scrollOffset;
            }
            if (visible > 0) {
                drawText(g, new String(chars, scrollOffset, visible), scrollX, scrollY);
            }
            if (width < scrollWidth) {
                // fill the rest of the line with the start of the text
                int wrapped = 0;
                // Finds how many leading characters still fit in the gap left after the visible
                // run.
                int count = 0;
                while (count <= scrollText.length() && charsWidth(chars, 0, count) + width <= scrollWidth) {
                    wrapped = count;
                    count++;
                }
                if (wrapped > 0) {
                    drawText(g, new String(chars, 0, wrapped), scrollX + width, scrollY);
                }
            }
        }
    }

    /**
     * A held message is drawn even after its timer cleared. The box is two filled rectangles, the
     * inner one inset 2 pixels to leave a border. Each line is centred within textWidth and placed
     * lineHeight plus 3 pixels below the previous one.
     */
    public static void drawMessage(Graphics g) {
        if ((messageTimer != 0 || messageHold) && messageLines != null) {
            g.setColor(16777215);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0);
            g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
            if (MenuScreen.portraitSprites != null && iconIndex >= 0) {
                MenuScreen.portraitSprites.drawPart(g, iconIndex, iconX, iconY, false);
            }
            int y = textY;
            for (int i = 0; i < messageLines.length; i++) {
                int x = textX + (textWidth - measureText(messageLines[i]) >> 1);
                drawText(g, messageLines[i], x, y);
                y = y + lineHeight + 3;
            }
        }
    }

    /**
     * Reads "/" plus packName, the id and ".pak": a 4 byte little-endian length, then that many
     * bytes. packBytes is dropped before the new array is allocated, so the old pack can be
     * collected first. If the resource cannot be opened, the method returns with packBytes null
     * and loadedPackId unchanged.
     */
    private static void loadPack(int packId) {
        DataInputStream in;
        try {
            packBytes = null;
            System.gc();
            String path = new StringBuffer().append("/").append(packName).append(packId).append(".pak").toString();
            in = new DataInputStream(path.getClass().getResourceAsStream(path));
        } catch (Throwable e) {
            return;
        }
        try {
            byte[] header = new byte[4];
            in.read(header);
            // A failed read leaves packBytes partly filled or null. loadedPackId is still updated
            // once the stream closes.
            packBytes = new byte[readIntLE(header, 0)];
            in.readFully(packBytes);
        } catch (Throwable e) {}
        try {
            in.close();
            loadedPackId = packId;
        } catch (Throwable e) {}
    }

    /**
     * The JAR root is checked first, then the pack directory. The pack itself is never loaded
     * here.
     */
    public static boolean resourceExists(String name) {
        try {
            InputStream in = name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (in == null) {
                if (hasPack()) {
                    boolean inPack;
                    if (findResource(name) >= 0) {
                        inPack = true;
                    } else {
                        inPack = false;
                    }
                    if (inPack) {
                        return true;
                    }
                }
                return false;
            }
            in.close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A JAR file of the same name wins over a pack entry. A pack entry is a stream over its window
     * of packBytes, and the stream keeps its own reference to that array, so later pack loads do
     * not change it.
     */
    public static DataInputStream openResource(String name) {
        try {
            InputStream in = name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (in == null) {
                if (hasPack()) {
                    int index = findResource(name);
                    if (index >= 0) {
                        byte pack = resourcePackIds[index];
                        if (loadedPackId != pack) {
                            loadPack(pack);
                        }
                        int offset = resourceOffsets[index] & 0xffff;
                        int length = resourceLengths[index] & 0xffff;
                        ByteArrayInputStream bytes = new ByteArrayInputStream(packBytes, offset, length);
                        return new DataInputStream(bytes);
                    }
                }
                return null;
            }
            return new DataInputStream(in);
        } catch (Throwable e) {
            return null;
        }
    }

    // decodes a UTF-8 text entry; ids above 1000 are mapped by the menu first
    public static final String getText(int id) {
        // The menu maps the id first. A result of 999 means the menu built the text itself in
        // dialogText.
        if (id > 1000 && menu != null) {
            id = menu.buildMessage(id);
            if (id == 999) {
                return MenuScreen.dialogText;
            }
        }
        try {
            // Lengths are in bytes, so the char array is at least as long as the decoded text, and
            // count trims it. Entries outside the loaded groups have length 0 and return an empty
            // string.
            short length = textLengths[id];
            int pos = textOffsets[id];
            char[] chars = new char[length];
            int end = pos + length;
            int count = 0;
            while (pos < end) {
                int c = textBytes[pos] & 0xff;
                int next = pos + 1;
                // Lead bytes from 224 take two continuation bytes and lead bytes from 128 take
                // one. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                if (c >= 128) {
                    int high;
                    if (c >= 224) {
                        pos = next + 1;
                        high = (c & 0xf) << 12 | (textBytes[next] & 0x3f) << 6;
                    } else {
                        pos = next;
                        high = (c & 0x1f) << 6;
                    }
                    c = high | textBytes[pos] & 0x3f;
                    pos++;
                } else {
                    pos = next;
                }
                chars[count] = (char) c;
                count++;
            }
            String text = new String(chars, 0, count);
            // Entry 95 is prefixed with the MIDlet name, vendor and version, each on its own line.
            if (id == 95) {
                return new StringBuffer().append(getAppProperty("MIDlet-Name")).append("\n").append(getAppProperty("MIDlet-Vendor")).append("\n")
                        .append(appVersion).append("\n").append(text).toString();
            }
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    // builds a PNG whose PLTE chunk is replaced by the palette resource
    protected static final Image loadPalettedImage(String imageName, String paletteName) {
        // The PNG is copied into a buffer after a 2 byte prefix that later records its length. The
        // loaded palette is then written over the bytes that follow the PLTE tag, so the palette
        // resource must have the same size as the PNG's own palette data.
        int capacity = 0;
        int length = 2;
        byte[] png;
        try {
            int trailing = -1;
            capacity = 4096;
            png = new byte[4096];
            DataInputStream in = new DataInputStream(openResource(imageName));
            try {
                // read up to the IEND chunk and its 4 CRC bytes, after a 2 byte length prefix
                while (trailing != 0) {
                    // Reading stops 4 bytes after the IEND tag: the counter is set to 5 and drops
                    // to 4 on that same byte, so four more CRC bytes are read. A stream that ends
                    // first just ends the copy.
                    png[length] = in.readByte();
                    // The buffer grows in 1024 byte steps when full, except when the byte just
                    // read was the last one needed.
                    if (++length == capacity && trailing != 1) {
                        byte[] grown = new byte[capacity + 1024];
                        System.arraycopy(png, 0, grown, 0, length);
                        png = grown;
                        capacity += 1024;
                    }
                    if (length > 4 && png[length - 1] == 'D' && png[length - 2] == 'N' && png[length - 3] == 'E' && png[length - 4] == 'I') {
                        trailing = 5;
                    }
                    if (trailing > 0) {
                        trailing--;
                    }
                }
            } catch (Exception e) {}
            try {
                in.close();
            } catch (Exception e) {}
            // Trims the buffer to the bytes read, so the array passed to createImage holds only
            // this PNG.
            if (length != capacity) {
                byte[] trimmed = new byte[length];
                System.arraycopy(png, 0, trimmed, 0, length);
                png = trimmed;
            }
            // The prefix holds the total length, including itself, in two little-endian bytes, so
            // images over 65533 bytes do not fit.
            png[0] = (byte) (length & 0xff);
            png[1] = (byte) (length >> 8);
            System.gc();
        } catch (Throwable e) {
            return null;
        }
        DataInputStream paletteIn = null;
        int paletteSize;
        byte[] palette;
        try {
            paletteIn = new DataInputStream(openResource(paletteName));
            // The palette resource starts with the data size and a second int that is skipped. It
            // is followed by that many palette bytes and the 4 byte CRC.
            paletteSize = paletteIn.readInt();
            paletteIn.readInt();
            palette = new byte[paletteSize + 4];
            for (int i = 0; i < paletteSize + 4; i++) {
                palette[i] = paletteIn.readByte();
            }
        } catch (Throwable e) {
            try {
                paletteIn.close();
            } catch (Throwable ignored) {}
            return null;
        }
        try {
            int pos = 0;
            paletteIn.close();
            // Scans from the start of the buffer for the PLTE tag. The palette bytes go right
            // after the tag.
            for (; png[pos] != 'P' || png[pos + 1] != 'L' || png[pos + 2] != 'T' || png[pos + 3] != 'E'; pos++) {}
            int out = pos + 4;
            int i = 0;
            while (i < paletteSize) {
                png[out] = palette[i];
                i++;
                out++;
            }
            // palette data is followed by its CRC
            png[out] = palette[paletteSize];
            png[out + 1] = palette[paletteSize + 1];
            png[out + 2] = palette[paletteSize + 2];
            png[out + 3] = palette[paletteSize + 3];
            // Rebuilds the length from the prefix and removes the 2 prefix bytes. A stored total
            // of 3002 gives a 3000 byte PNG starting at offset 2.
            int imageLength = (png[1] << 8 & 0xff00) + (png[0] & 0xff) - 2;
            System.gc();
            return Image.createImage(png, 2, imageLength);
        } catch (Throwable e) {}
        return null;
    }

    // loads the texts of a language, keeping only entries inside the given groups
    public static final void loadTexts(String language, int[] groups) {
        // The language file is named after the language with a .bin suffix. It begins with a short
        // count of groups and one first and end int pair per group, then a short count of entries,
        // each a short byte length and its bytes.
        int capacity = 4096;
        textBytes = null;
        textOffsets = null;
        textLengths = null;
        textCount = 0;
        short used = 0;
        byte[] buffer = null;
        System.gc();
        DataInputStream in = openResource(new StringBuffer().append(language).append(".bin").toString());
        try {
            packRanges = new int[in.readShort() * 2];
            for (int i = 0; i < packRanges.length; i++) {
                packRanges[i] = in.readInt();
            }
            buffer = new byte[4096];
            textCount = in.readShort();
            textOffsets = new short[textCount];
            textLengths = new short[textCount];
            for (int index = 0; index < textCount; index++) {
                short length = in.readShort();
                // The buffer grows by 2048 bytes whenever the next entry would reach capacity. The
                // check runs before knowing whether the entry is kept.
                if (used + length >= capacity) {
                    capacity += 2048;
                    byte[] grown = new byte[capacity];
                    System.arraycopy(buffer, 0, grown, 0, used);
                    buffer = grown;
                }
                boolean wanted = false;
                textOffsets[index] = used;
                // An entry is kept if its index lies inside any requested group. With groups {1}
                // and packRanges[2] = 10, packRanges[3] = 20, only indices 10 to 19 are kept.
                // Group numbers beyond the file's groups are skipped.
                for (int g = 0; g < groups.length; g++) {
                    int group = groups[g];
                    if (group < packRanges.length / 2) {
                        int first = packRanges[group * 2];
                        int last = packRanges[group * 2 + 1];
                        if (index >= first && index < last) {
                            wanted = true;
                            break;
                        }
                    }
                }
                textLengths[index] = length;
                // Unwanted bytes are still read to advance the stream, but they are discarded, and
                // their length becomes 0.
                for (int j = 0; j < length; j++) {
                    byte value = in.readByte();
                    if (wanted) {
                        buffer[used] = value;
                        used++;
                    }
                }
                if (!wanted) {
                    textLengths[index] = 0;
                }
            }
        } catch (Throwable e) {}
        try {
            in.close();
        } catch (Throwable e) {}
        // Keeps only the used bytes. A read error partway leaves the entries read so far.
        textBytes = new byte[used];
        System.arraycopy(buffer, 0, textBytes, 0, used);
    }

    /**
     * Writes one record in a fixed order: sound flag, two language bytes (zeros if none), then the
     * BattleScene, MenuScreen and GameConfig fields. run reads them back in exactly this order, so
     * both must change together. Stages that are null are skipped on both sides.
     */
    public final void save() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(soundOn);
                char second;
                if (language != null && language.length() >= 2) {
                    out.writeByte(language.charAt(0));
                    second = language.charAt(1);
                } else {
                    out.writeByte(0);
                    second = '\0';
                }
                out.writeByte(second);
                out.writeInt(BattleScene.currentValue);
                for (int i = 0; i < BattleScene.stages.length; i++) {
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
                out.writeInt(BattleScene.secondaryIndex);
                for (int i = 0; i < BattleScene.bonusStages.length; i++) {
                    out.writeBoolean(BattleScene.bonusStages[i].visited);
                    out.writeInt(BattleScene.bonusStages[i].menuLength);
                }
                out.writeInt(BattleScene.tick);
                out.writeInt(BattleScene.turnEventIndex);
                for (int i = 0; i < MenuScreen.cleared.length; i++) {
                    out.writeBoolean(MenuScreen.cleared[i]);
                }
                out.writeBoolean(optionEnabled);
                out.writeInt(BattleScene.playCount);
                out.writeBoolean(GameConfig.storedFlag);
                out.writeInt(GameConfig.trialLimit);
                out.flush();
                byte[] data = bytes.toByteArray();
                out.close();
                // The first save adds the record. Later saves overwrite record 1, which run reads.
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
        } catch (RecordStoreFullException e) {
            // Only the first full-store failure raises saveWarning. Later failures are just
            // counted.
            if (saveFailures == 0) {
                saveWarning = true;
            }
            saveFailures++;
        } catch (Throwable e) {
        } finally {
            // The store is closed after every save, failed or not.
            try {
                // If opening failed, recordStore is null and the close call throws, which is
                // swallowed here.
                recordStore.closeRecordStore();
            } catch (Throwable e) {}
        }
        recordStore = null;
        System.gc();
    }

    public final void run() {
        byte[] data = null;
        GameConfig.init(midlet);
        // The directory is read only while packName is not yet "p". After a successful read it is
        // not read again.
        if (!"p".equals(packName)) {
            // read the resource directory of the "p" packs
            String path = new StringBuffer().append("/").append("p").append(".dir").toString();
            DataInputStream in = null;
            try {
                in = new DataInputStream("p".getClass().getResourceAsStream(path));
                byte[] header = new byte[4];
                in.read(header);
                data = new byte[readIntLE(header, 0)];
                in.readFully(data);
                in.close();
                resourceTotal = readIntLE(data, 0);
                resourceNames = new String[resourceTotal];
                resourceLengths = new short[resourceTotal];
                resourceOffsets = new short[resourceTotal];
                resourcePackIds = new byte[resourceTotal];
                int pos = 4;
                for (int index = 0; index < resourceTotal; index++) {
                    int nameStart = readIntLE(data, pos);
                    pos += 4;
                    int nameLength = 0;
                    int end = nameStart;
                    while (data[end] != 0) {
                        end++;
                        nameLength++;
                    }
                    char[] chars = new char[nameLength];
                    for (int c = 0; c < nameLength; c++) {
                        // Name bytes become chars directly, so each byte maps to the character
                        // with the same code from 0 to 255.
                        chars[c] = (char) (data[nameStart + c] & 0xff);
                    }
                    resourceNames[index] = new String(chars, 0, nameLength);
                }
                int index = 0;
                while (index < resourceTotal) {
                    resourceLengths[index] = (short) readIntLE(data, pos);
                    index++;
                    pos += 4;
                }
                // one byte per entry, then padding to a multiple of four
                for (int skip = 0; skip < resourceTotal; skip++) {
                    // The block after the lengths has one byte per entry and is not used here. It
                    // is skipped with its padding.
                    pos++;
                }
                // Pads the byte block to a multiple of four. For example, 5 entries give 8 - 5 = 3
                // padding bytes, so 8 bytes are skipped in total.
                pos = pos + ((resourceTotal + 3 & ~3) - resourceTotal);
                // Each remaining entry is a pair of 4 byte values: the pack id, then the offset
                // inside that pack.
                for (int entry = 0; entry < resourceTotal; entry++) {
                    int next = pos + 4;
                    resourcePackIds[entry] = (byte) readIntLE(data, pos);
                    resourceOffsets[entry] = (short) readIntLE(data, next);
                    pos = next + 4;
                }
                packName = "p";
            } catch (Throwable e) {}
            try {
                in.close();
            } catch (Throwable e) {}
            // No pack is loaded yet. The first lookup loads the pack it needs.
            loadedPackId = -1;
        }
        // State 8 makes paint draw the loading bar with no text, since texts are not loaded yet.
        // showProgress then paints it at once.
        setState(8);
        showProgress(0);
        BattleScene.initTables();
        active = true;
        String version = midlet.getAppProperty("MIDlet-Version");
        if (version != null) {
            appVersion = version.trim();
        }
        cheatsEnabled = getBooleanProperty("CheatsOn", true);
        repeatEvents = hasRepeatEvents();
        // The half sizes are computed before the forced width and height properties override the
        // full sizes, so they follow the real canvas.
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        String forcedWidth = midlet.getAppProperty("FORCEDSCREENWIDTH");
        if (forcedWidth != null) {
            screenWidth = Integer.parseInt(forcedWidth.trim());
        }
        // The first splash image is loaded early because drawLoading paints it behind the bar.
        splashImage = loadImage(splashNames[0]);
        String forcedHeight = midlet.getAppProperty("FORCEDSCREENHEIGHT");
        if (forcedHeight != null) {
            screenHeight = Integer.parseInt(forcedHeight.trim());
        }
        catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
        demoMode = getBooleanProperty("UNITYDEMOMODE", false);
        // Cleared so a missing saved language can be told apart from a saved one.
        language = null;
        FF42D.loadData();
        boolean loaded;
        try {
            if (recordStore == null) {
                // Opening without creating throws when no save exists. The catch then marks the
                // data as not loaded.
                recordStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (recordStore != null) {
                data = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                soundOn = in.readBoolean();
                byte first = in.readByte();
                byte second = in.readByte();
                String savedLanguage;
                // A zero byte in either place means no language was saved.
                if (first != 0 && second != 0) {
                    savedLanguage = new StringBuffer().append("").append((char) first).append((char) second).toString();
                } else {
                    savedLanguage = null;
                }
                language = savedLanguage;
                BattleScene.currentValue = in.readInt();
                for (int i = 0; i < BattleScene.stages.length; i++) {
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
                BattleScene.secondaryIndex = in.readInt();
                if (BattleScene.secondaryIndex != -1) {
                    lastLevel = BattleScene.secondaryIndex;
                }
                for (int i = 0; i < BattleScene.bonusStages.length; i++) {
                    BattleScene.bonusStages[i].visited = in.readBoolean();
                    BattleScene.bonusStages[i].menuLength = in.readInt();
                }
                BattleScene.tick = in.readInt();
                BattleScene.turnEventIndex = in.readInt();
                for (int i = 0; i < MenuScreen.cleared.length; i++) {
                    MenuScreen.cleared[i] = in.readBoolean();
                }
                optionEnabled = in.readBoolean();
                BattleScene.playCount = in.readInt();
                GameConfig.storedFlag = in.readBoolean();
                GameConfig.trialLimit = in.readInt();
                in.close();
                recordStore.closeRecordStore();
                recordStore = null;
                loaded = true;
                System.gc();
            } else {
                loaded = false;
            }
        } catch (Exception e) {
            loaded = false;
        }
        showProgress(20);
        // Forced English applies unless trial mode is 2. Otherwise a language property fixes the
        // language. Without one, the player may choose, and with no saved choice the language menu
        // is shown after loading, with English used until then.
        if (GameConfig.forceEnglish && GameConfig.trialMode != 2) {
            chooseLanguage = false;
            language = "EN";
            languageChoosable = false;
        } else {
            String forcedLanguage = midlet.getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLanguage == null) {
                languageChoosable = true;
                if (language == null) {
                    chooseLanguage = true;
                    forcedLanguage = "EN";
                    language = forcedLanguage;
                }
            } else {
                language = forcedLanguage;
            }
        }
        GameConfig.setLanguage(midlet, language);
        showProgress(40);
        // Menu groups only, which keeps memory down until play starts.
        loadTexts(language, menuTextGroups);
        SpriteSet fontSprite;
        try {
            fontSprite = new SpriteSet();
            fontSprite.setImage(loadImage("menufont.png"));
            fontSprite.loadParts("menufont.dat");
            fontSprite.shift(fontSprite.positionX(0, 0, false), fontSprite.offsetYOf(0, 0));
            fontSprite.setMirrored(false);
        } catch (Throwable e) {
            fontSprite = null;
        }
        menuFont = fontSprite;
        showProgress(60);
        SpriteSet loadedFont = menuFont;
        // The character order must match the part order in the menufont data, because drawChar
        // uses the index here as the part number.
        fontChars = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
        font = loadedFont;
        charGap = 1;
        lineHeight = loadedFont.getHeight(0);
        menu = new MenuScreen(false, false, false);
        showProgress(80);
        menu.loadAssets();
        // Only one sound is listed, and index 0 is what the loop plays when resumeMusic is set.
        String[] soundNames = new String[1];
        soundNames[0] = "title";
        soundCount = soundNames.length;
        sounds = new Sound[soundCount];
        for (int index = 0; index < soundCount; index++) {
            if (soundNames[index] != null) {
                String name = soundNames[index];
                InputStream resource = name.getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(name).toString());
                byte[] soundData = null;
                if (resource == null) {
                    int[] location = new int[2];
                    byte[] pack = getResource(name, location);
                    if (pack != null) {
                        try {
                            soundData = new byte[location[1]];
                            System.arraycopy(pack, location[0], soundData, 0, location[1]);
                        } catch (Throwable e) {}
                    }
                } else {
                    DataInputStream in = new DataInputStream(resource);
                    try {
                        // count the bytes, then read them from the resource anew
                        int size = 0;
                        // Counts the bytes by reading to the end.
                        try {
                            while (true) {
                                in.readByte();
                                size++;
                            }
                        } catch (EOFException e) {
                            soundData = new byte[size];
                            // The first pass only counts bytes. The stream may not support
                            // reset, so the second opens the resource again.
                            in.close();
                            in = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
                            in.readFully(soundData, 0, size);
                        }
                    } catch (Throwable e) {}
                    try {
                        in.close();
                    } catch (Throwable e) {}
                }
                if (soundData != null) {
                    sounds[index] = new Sound(soundData, 1);
                }
            }
        }
        showProgress(100);
        // With a language already known, a first run with no save writes defaults at once, and the
        // splash sequence starts. Otherwise the menu opens the language screen.
        if (!chooseLanguage) {
            if (!loaded) {
                save();
            }
            setState(7);
        } else {
            setState(1);
            menu.changeScreen(11);
        }
        messageTimer = 0;
        messageLines = null;
        iconIndex = -1;
        particles = new SpriteSet();
        particles.loadSprite("particles.ani", "particles.png", "particles.dat");
        particles.shift(particles.getOriginX() / 2, particles.getOriginY() / 2);
        BattleScene.initSlots(particles);
        // Baseline for soft key labels, one line height plus 2 pixels above the bottom edge.
        bottomTextY = screenHeight - lineHeight - 2;
        // Each pass handles music resume, cheat codes, the current state, released keys and
        // painting, then sleeps to fill about 20 ms and advances the clocks.
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (resumeMusic && isShown()) {
                playSound(0, 1, true);
                resumeMusic = false;
            }
            // Reset every frame so the next hideNotify stops sound again.
            hidden = false;
            int pos = this.keyHistoryPos;
            // cheat codes are '#' followed by four digits
            if (keyHistory[pos] == KEY_POUND) {
                int code = 0;
                int base = pos;
                boolean valid = true;
                for (int offset = 1; offset < 5; offset++) {
                    // Wraps the read index around the five-entry ring. From slot 3, offset 1 reads
                    // slot 4, then offset 2 makes base -2 and reads slot 0.
                    if (base + offset == 5) {
                        base -= 5;
                    }
                    int digit = keyHistory[base + offset] - KEY_NUM0;
                    if (digit < 0 || digit > 9) {
                        valid = false;
                        break;
                    }
                    code = code * 10 + digit;
                }
                if (valid) {
                    if (code == 2005) {
                        showFps = !showFps;
                    }
                    // Every code except the fps toggle needs cheats enabled. The game logic, if
                    // present, also receives the code.
                    if (cheatsEnabled) {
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
                            score += 1000;
                        }
                        if (code == 9376) {
                            score = 0;
                        }
                        if (gameLogic != null) {
                            gameLogic.onCheat(code);
                        }
                    }
                }
                keyHistory[pos] = 0;
            }
            if (gameState != 1) {
                if (gameState != 0) {
                    if (gameState != 6) {
                        // Each splash stays 3000 ms, or 10000 ms for the third. Any key press
                        // skips ahead. With splashIndex -1, the first frame moves to splash 0 at
                        // once. After the third, the images are freed and the main menu opens.
                        if (gameState == 7) {
                            int duration;
                            if (splashIndex != 2) {
                                duration = 3000;
                            } else {
                                duration = 10000;
                            }
                            boolean pressed = false;
                            // All pressed keys are cleared so a skip press does not carry into the
                            // next splash or the menu.
                            for (int i = 0; i < keyDown.length; i++) {
                                if (keyDown[i]) {
                                    keyDown[i] = false;
                                    pressed = true;
                                }
                            }
                            if (pressed || splashIndex == -1 || splashStart != -1 && (int) gameTime - splashStart > duration) {
                                splashIndex++;
                                if (splashIndex != 3) {
                                    splashImage = loadImage(splashNames[splashIndex]);
                                    Image overlay;
                                    if (splashIndex == 2) {
                                        overlay = loadImage("logo.png");
                                    } else {
                                        overlay = null;
                                    }
                                    splashOverlay = overlay;
                                    splashStart = (int) gameTime;
                                } else {
                                    splashImage = null;
                                    splashOverlay = null;
                                    System.gc();
                                    setState(1);
                                    menu.changeScreen(1);
                                }
                            }
                        }
                    } else {
                        // State 6 stops sound and ends the MIDlet.
                        stopSound();
                        midlet.destroyApp(true);
                    }
                } else if (pauseRequested) {
                    // The HUD is captured before the pause menu opens, and closeMenu restores it
                    // when returning to play.
                    stopSound();
                    gameLogic.captureHud();
                    openMenu(4);
                } else {
                    gameLogic.update();
                    gameLogic.handleInput();
                }
            } else {
                menu.handleInput();
            }
            // Prepares play: clears the best score, swaps the menu texts for the game text groups,
            // and moves to state 3 within the same frame.
            if (gameState == 2) {
                gameLogic.bestScore = 0;
                setState(3);
                int[] groups = gameTextGroups;
                loadTexts(language, groups);
            }
            // The menu is released before loading to free its memory. When advance returns true,
            // play starts, or the intro screen shows first with a soft key label. A pause during
            // loading opens the pause menu instead, and pausedDuringLoad records that.
            if (gameState == 3) {
                if (menu != null) {
                    menu.releaseResources();
                    menu = null;
                    System.gc();
                }
                if (!pauseRequested) {
                    if (gameLogic.advance()) {
                        if (showIntroScreen) {
                            setState(4);
                            setSoftKeys(33, 1000);
                        } else {
                            setState(0);
                        }
                    }
                } else {
                    openMenu(5);
                    pausedDuringLoad = true;
                }
            }
            // The intro waits for action 1. Starting play captures the random seed.
            if (gameState == 4 && consumePress(1)) {
                setState(0);
                BattleScene.captureSeed();
            }
            // Tears down the game. When dispose reports it finished, the menu is rebuilt, its
            // texts reloaded, and the menu opens at menuReturnScreen.
            if (gameState == 5) {
                inPauseMenu = false;
                boolean finished = gameLogic.dispose();
                gameLogic = null;
                if (finished) {
                    setState(1);
                    menu = new MenuScreen(false, false, false);
                    menu.loadAssets();
                    loadTexts(language, menuTextGroups);
                    menu.changeScreen(menuReturnScreen);
                }
            }
            // Released keys are cleared only after this frame's logic has run, so a tap that ends
            // within the frame is still seen once.
            for (int i = 0; i < keyDown.length; i++) {
                if (keyUp[i]) {
                    boolean[] released = keyUp;
                    keyDown[i] = false;
                    released[i] = false;
                    keyRepeat[i] = false;
                }
            }
            repaint();
            serviceRepaints();
            frameCount++;
            // fps is recomputed about once a second of gameClock, from the frames counted since
            // the last update.
            int elapsed = (int) (this.gameClock - fpsTimeStamp);
            if (elapsed > 1000) {
                fps = (frameCount - fpsFrame) * 1000 / elapsed;
                fpsTimeStamp = this.gameClock;
                fpsFrame = frameCount;
            }
            // Sleeps the rest of a 20 ms frame. A frame that took longer skips the sleep.
            long sleep = 20 - (System.currentTimeMillis() - frameStart);
            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {}
            }
            // The delta covers the whole previous frame, sleep included. On the first frame no
            // tick exists yet, so the initial large value is used.
            if (lastTickMillis != 0L) {
                frameDelta = System.currentTimeMillis() - lastTickMillis;
            }
            // gameClock takes the uncapped delta, but gameTime takes at most 200 ms and only while
            // active. After a 900 ms stall, gameClock grows by 900 and gameTime by 200.
            this.gameClock += frameDelta;
            if (frameDelta > 200) {
                frameDelta = 200;
            }
            if (active) {
                gameTime += frameDelta;
            }
            lastTickMillis = System.currentTimeMillis();
        }
    }

    // splits text into lines; '\u00ad' marks a possible hyphenation point
    public static String[] wrapText(String text, int margin, int width) {
        // Break points are checked at each space, newline and the last character, measuring from
        // lineStart with charsWidth. When a line is too wide it is cut at the last space that fit,
        // at a soft hyphen turned into '-', or at the point the width is reached. The index then
        // rewinds to the cut. The margin is taken off both sides, and empty text yields one empty
        // line.
        char[] chars = text.toCharArray();
        int length = chars.length;
        Vector lines = new Vector(10);
        int maxWidth = width - margin * 2;
        char[][] rows = null;
        if (chars.length != 0) {
            int lastSpace = -1;
            int lineStart = 0;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = chars[i];
                boolean endLine;
                if (c != '\n') {
                    endLine = false;
                } else {
                    endLine = true;
                }
                if (!endLine) {
                    buffer.append(c);
                }
                if (c == ' ' || i == length - 1 || c == '\n') {
                    // The measured span includes the current character, so a space that would
                    // overflow is counted too.
                    if (charsWidth(chars, lineStart, i + 1 - lineStart) > maxWidth) {
                        if (lastSpace == -1) {
                            if (c != ' ') {
                                // Without an earlier space, the word is cut at its first soft
                                // hyphen, which becomes '-' with the line ending there. Otherwise
                                // it is cut where its width reaches maxWidth, and i is rewound so
                                // the rest begins the next line.
                                for (int j = 0; j < i - lineStart; j++) {
                                    if (buffer.charAt(j) != '\u00ad') {
                                        if (charsWidth(chars, lineStart, j) >= maxWidth) {
                                            buffer.delete(j, i - lineStart + 1);
                                            i = lineStart + j - 1;
                                        }
                                    } else {
                                        buffer.setCharAt(j, '-');
                                        buffer.delete(j + 1, i - lineStart + 1);
                                        i = lineStart + j;
                                    }
                                }
                            } else {
                                // A first word that is too long on its own, followed by a space,
                                // is kept whole, and only the trailing space is dropped.
                                buffer.deleteCharAt(buffer.length() - 1);
                            }
                        } else {
                            // Cuts the buffer back to the last space, dropping that space.
                            // Rewinding i to it makes the next line start just after the space.
                            buffer.delete(lastSpace - lineStart, i - lineStart + 1);
                            i = lastSpace;
                        }
                        endLine = true;
                    } else if (i != length - 1 && c != '\n') {
                        lastSpace = i;
                    } else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    buffer.getChars(0, lineLength, line, 0);
                    buffer = new StringBuffer();
                    lines.addElement(line);
                    lastSpace = -1;
                    // Each new line starts after the index where the last one ended, and lastSpace
                    // is reset so old candidates are not reused.
                    lineStart = i + 1;
                }
            }
        } else {
            lines.addElement(chars);
        }
        char[][] lineChars = new char[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            lineChars[i] = (char[]) lines.elementAt(i);
        }
        String[] result = new String[lineChars.length];
        for (int i = 0; i < lineChars.length; i++) {
            result[i] = new String(lineChars[i]);
        }
        return result;
    }

    // first pass counts the lines, second pass fills them
    protected static final String[] splitLines(String text, int margin, int width) {
        // Returns null for empty text. Otherwise the first pass runs with lines null and only
        // counts, and the second pass allocates that many entries and fills them, reusing the same
        // breaking logic.
        int lineCount = 0;
        String[] lines = null;
        int maxWidth = width - margin * 2;
        if (text.length() == 0) {
            return null;
        }
        do {
            int nextStart = 0;
            int lineStart = 0;
            int widthAtSpace = 0;
            int afterSpace = 0;
            int lineWidth = 0;
            if (lineCount != 0) {
                lines = new String[lineCount];
            }
            boolean breakLine = false;
            int pos = 0;
            lineCount = 0;
            while (true) {
                int start = lineStart;
                if (pos >= text.length()) {
                    break;
                }
                char c = text.charAt(pos);
                int last;
                // While under maxWidth, a character is added to the width. A space also records
                // the width before it and the index after it as a break point, and a newline
                // forces a break.
                if (lineWidth < maxWidth) {
                    if (c != ' ') {
                        if (c == '\n') {
                            nextStart = pos + 1;
                            last = pos;
                            breakLine = true;
                        } else {
                            last = pos;
                            lineWidth += drawChar(null, c, 0, 0);
                        }
                    } else {
                        widthAtSpace = lineWidth;
                        afterSpace = pos + 1;
                        last = pos;
                        lineWidth += drawChar(null, c, 0, 0);
                    }
                } else if (widthAtSpace != 0) {
                    last = afterSpace - 1;
                    breakLine = true;
                    nextStart = afterSpace;
                    lineWidth = widthAtSpace - font.getWidth(0);
                } else {
                    last = pos - 1;
                    nextStart = pos;
                    breakLine = true;
                }
                // The final character always closes the last line.
                if (last == text.length() - 1) {
                    breakLine = true;
                    nextStart = last + 1;
                }
                lineStart = nextStart;
                if (breakLine) {
                    int drawnWidth = 0;
                    // A line whose break follows a space ends before that space, so lines carry no
                    // trailing space.
                    if (lineStart != 0) {
                        if (text.charAt(lineStart - 1) != ' ') {
                            nextStart = lineStart;
                        } else {
                            nextStart = lineStart - 1;
                        }
                    } else {
                        nextStart = lineStart;
                    }
                    if (start < nextStart) {
                        String line = "";
                        for (; start < nextStart; start++) {
                            char lineChar = text.charAt(start);
                            line = new StringBuffer().append(line).append(lineChar).toString();
                            drawnWidth += drawChar(null, lineChar, drawnWidth + margin, 0);
                        }
                        if (lines != null) {
                            lines[lineCount] = line;
                        }
                        lineCount++;
                    }
                    breakLine = false;
                    lineWidth = 0;
                    widthAtSpace = 0;
                } else {
                    nextStart = lineStart;
                    lineStart = start;
                }
                pos = last + 1;
            }
        } while (lines == null);
        return lines;
    }

    /**
     * State 4 shows only a filled background with soft key labels. Other states draw the splash
     * image, optional loading text, and an outer bar 80% of the width at 90% of the height. Inside
     * it is a fill 78% wide and 2% high, centred vertically. On 176x208 the outer bar is 140x8 at
     * 17,187 and the fill area 137x4 at 19,189. At 50% progress, 68 pixels are filled.
     */
    final void drawLoading(Graphics g, int backgroundColor, int barBackgroundColor, int barColor, boolean showText) {
        if (gameState != 4) {
            int barWidth = screenWidth * 8 / 10;
            int barHeight = screenHeight * 4 / 100;
            // Heights are made even so the fill can be centred inside the bar on whole pixels.
            if (barHeight % 2 != 0) {
                barHeight--;
            }
            int barY = screenHeight * 9 / 10;
            int barX = screenWidth / 10;
            int innerWidth = screenWidth * 78 / 100;
            int innerHeight = screenHeight * 2 / 100;
            if (innerHeight % 2 != 0) {
                innerHeight--;
            }
            int innerX = (screenWidth - innerWidth) / 2;
            int innerY = barY + barHeight / 2 - innerHeight / 2;
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            }
            if (showText) {
                drawTextAligned(g, getText(40), screenWidth >> 1, barY - (lineHeight * 3 >> 1), 1);
            }
            g.setColor(barBackgroundColor);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(barColor);
            int filled;
            // On screens under 100 pixels tall the inner height rounds to 0, so the fill uses the
            // whole outer bar instead.
            if (innerHeight > 0) {
                filled = progress * innerWidth / 100;
                barY = innerY;
            } else {
                innerHeight = barHeight;
                innerX = barX;
                filled = progress * barWidth / 100;
            }
            g.fillRect(innerX, barY, filled, innerHeight);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeys(g);
        }
        // During loading and the intro, a title is drawn at the top. Mode 1, or mode 2 with unit
        // type 2, shows a portrait and text 307. Mode 2 with unit types 3 to 6 shows a portrait
        // and the status label. Mode 3 centres the wrapped status label above the soft key line.
        if (gameState == 3 || gameState == 4) {
            int mode = BattleScene.gameType;
            int levelType = BattleScene.getCurrentUnitType();
            int titleId = BattleScene.getCurrentTitleId();
            if (titleId != -1) {
                drawTextAligned(g, getText(titleId), 0, screenHeight / 40, 1);
            }
            if (mode != 1 && (mode != 2 || levelType != 2)) {
                if (mode == 2 && (levelType == 3 || levelType == 5 || levelType == 4 || levelType == 6)) {
                    int i = 0;
                    int icon = BattleScene.getFirstHighNibble();
                    MenuScreen.portraitSprites.drawPart(g, icon, halfWidth, bottomTextY / 4, false);
                    String[] lines = wrapText(BattleScene.playStatusLabel(), 0, screenWidth);
                    int y = bottomTextY / 2;
                    for (; i < lines.length; i++) {
                        drawTextAligned(g, lines[i], 0, y, 1);
                        y = y + lineHeight + 3;
                    }
                } else if (mode == 3) {
                    String[] lines = wrapText(BattleScene.playStatusLabel(), 0, screenWidth);
                    int linesHeight = lines.length * (lineHeight + 3) - 3;
                    int y = (bottomTextY - linesHeight) / 2;
                    for (int i = 0; i < lines.length; i++) {
                        drawTextAligned(g, lines[i], 0, y, 1);
                        y = y + lineHeight + 3;
                    }
                }
            } else {
                int icon = BattleScene.getFirstHighNibble();
                MenuScreen.portraitSprites.drawPart(g, icon, halfWidth, bottomTextY / 4, false);
                String[] lines = wrapText(getText(307), 0, screenWidth);
                int y = bottomTextY / 2;
                int i = 0;
                while (i < lines.length) {
                    drawTextAligned(g, lines[i], 0, y, 1);
                    i++;
                    y = y + lineHeight + 3;
                }
            }
        }
    }

    /**
     * Each state draws its own screen. State 8 shows the loading bar without text, states 3 to 5
     * with text. The splash state draws only after the loop has picked the first image. The fps
     * counter is drawn over everything when toggled on.
     */
    public void paint(Graphics g) {
        if (gameState == 8) {
            drawLoading(g, 16777215, 0, 12294400, false);
        }
        if (gameState == 0) {
            gameLogic.drawBattleScene(g);
        }
        if (gameState == 1) {
            menu.paintScreen(g);
        }
        if (gameState == 7 && splashIndex >= 0) {
            g.setColor(splashColors[splashIndex]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                if (splashOverlay != null) {
                    // The overlay is aligned with the splash image's top-left corner, clamped to
                    // the screen when the image is larger than the screen.
                    int x = (screenWidth - splashImage.getWidth()) / 2;
                    int y = (screenHeight - splashImage.getHeight()) / 2;
                    if (x < 0) {
                        x = 0;
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    g.drawImage(splashOverlay, x, y, 0);
                }
                // The third splash also shows text 26, wrapped with a margin of one eighth of the
                // width, at three quarters of the screen height.
                if (splashIndex == 2) {
                    int margin = screenWidth / 8;
                    MenuScreen.drawLines(g, splitLines(getText(26), margin, screenWidth), margin, screenHeight * 3 / 4, 1);
                }
            }
        }
        if (gameState == 3 || gameState == 4 || gameState == 5) {
            drawLoading(g, 0, 16777215, 12294400, true);
        }
        if (showFps) {
            g.setColor(65280);
            g.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
