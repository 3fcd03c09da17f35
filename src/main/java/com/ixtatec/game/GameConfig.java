package com.ixtatec.game;

import java.util.Vector;

/**
 * The game's platform settings, all static: the trial, the language, the rankings with their
 * name entry (screens 43 to 62), and help. The publisher's online service behind the rankings,
 * sign-in and purchase cannot be reached, so this class keeps the rankings in memory while the
 * game runs, and every purchase answers unpaid: the trial stays in force.
 */
public final class GameConfig {
    /**
     * Not 0 while the game is not bought, which the unreachable store never confirms: past
     * trialLimit points the menus lead to the purchase (IsoGameCanvas.mapOverlayCode).
     */
    public static int trialMode = 1;
    public static int trialLimit = 1000;
    /** Where an ended trial leads (IsoGameCanvas.mapOverlayCode): screen 56 when a catalog link exists. */
    public static boolean trialOption;
    public static boolean forceEnglish;
    /** Saved with the game. */
    public static boolean storedFlag;

    /** 0 hides the rankings; 2 keeps them in memory, with one name field. */
    static int mode = 2;
    static boolean hasHelp = true;
    static boolean editingName = true;
    static StringBuffer nameA = new StringBuffer();
    static StringBuffer nameB = new StringBuffer();
    static String playerName = "";
    static StringBuffer labelText = new StringBuffer();
    static StringBuffer extraText = new StringBuffer();
    /** The names entered on this phone, newest last (screen 59). */
    static Vector history = new Vector();
    static Rankings rankings = new Rankings();
    static int rowHeight;
    static int viewHeight;
    static int totalEntries;
    static int selectedIndex = -1;
    static int blinkTick;
    /** The name entry gives up at this IsoGameCanvas.getElapsedMillis time. */
    static int timeLimit = Integer.MAX_VALUE;
    static int slot;
    static int pendingSlot;
    static boolean resetRequested;
    static boolean refreshRequested;

    /** The multi-tap letters of keys 0 to 9. */
    private static final String[] KEY_LETTERS = {" 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static int lastLetterKey = -1;
    private static long lastLetterTime;

    /** The top ten: names and scores, best first. */
    static final class Rankings {
        int size;
        int count;
        String[] names = new String[10];
        int[] scores = new int[10];

        /** Places a score by its rank; a score below the ten best is dropped. */
        void add(String name, int score) {
            int at = count;
            while (at > 0 && scores[at - 1] < score) {
                at--;
            }
            if (at < names.length) {
                int last = count < names.length ? count : names.length - 1;
                for (int i = last; i > at; i--) {
                    names[i] = names[i - 1];
                    scores[i] = scores[i - 1];
                }
                names[at] = name;
                scores[at] = score;
                if (count < names.length) {
                    count++;
                }
            }
            size++;
        }
    }

    public static void init(FF42D midlet) {
        trialOption = midlet.getAppProperty("UNITYGAMECATALOGURL") != null;
    }

    public static void setLanguage(FF42D midlet, String language) {
        IsoGameCanvas.loadTextData(language, IsoGameCanvas.menuTextSections);
    }

    /** Cheat 9473: turns the rankings off and on. */
    public static void applyCheat() {
        mode = mode == 0 ? 2 : 0;
    }

    /**
     * Types into the name being entered: a digit key adds its first letter, the same key again
     * within a second steps through its letters, and left deletes the last letter.
     */
    static void applyName(StringBuffer name) {
        int key = IsoGameCanvas.lastKey;
        long now = System.currentTimeMillis();
        if (key >= 48 && key <= 57) {
            String letters = KEY_LETTERS[key - 48];
            int length = name.length();
            if (key == lastLetterKey && now - lastLetterTime < 1000 && length > 0) {
                int next = (letters.indexOf(name.charAt(length - 1)) + 1) % letters.length();
                name.setCharAt(length - 1, letters.charAt(next));
            } else if (length < 10) {
                name.append(letters.charAt(0));
            }
            lastLetterKey = key;
            lastLetterTime = now;
            timeLimit = IsoGameCanvas.getElapsedMillis() + 60000;
        } else if (key == 3 && name.length() > 0) {
            name.setLength(name.length() - 1);
            lastLetterKey = -1;
        }
    }

    /** After the sound prompt: asks for a name the first time, then greets the player. */
    static void startMode() {
        editingName = true;
        IsoGameCanvas.currentScene.changeScreen(playerName.length() == 0 ? 46 : 47);
    }

    /** Takes the name entered and this phone's score into the rankings and shows them. */
    static void openRanking() {
        if (nameB.length() > 0) {
            playerName = nameB.toString();
            history.addElement(playerName);
            rankings.add(playerName, IsoGameCanvas.score);
        }
        totalEntries = rankings.count;
        IsoGameCanvas.currentScene.changeScreen(44);
    }

    static void resetScores() {
        rankings = new Rankings();
        totalEntries = 0;
        IsoGameCanvas.currentScene.changeScreen(43);
    }

    /** Picks a row of list 48 or 55; screen 49 names it, and action 563 keeps it. */
    static void setDifficulty(int row) {
        pendingSlot = row;
        IsoGameCanvas.currentScene.changeScreen(49);
    }

    static void showHelp() {
        IsoGameCanvas.currentScene.changeScreen(3);
    }

    static void toggleHelp() {
        hasHelp = !hasHelp;
    }

    /**
     * The purchase that ends the trial (screen 56, or straight from mapOverlayCode): the store
     * cannot be reached, so it answers unpaid and screen 61 says so. That answer is shown past
     * the trial check, which would otherwise send it back here.
     */
    static void finishEntry() {
        storedFlag = false;
        extraText.setLength(0);
        boolean dirty = IsoGameCanvas.dirtyFlag;
        IsoGameCanvas.dirtyFlag = false;
        IsoGameCanvas.currentScene.changeScreen(61);
        IsoGameCanvas.dirtyFlag = dirty;
    }
}
