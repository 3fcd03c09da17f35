/*
 * Runs a table-driven menu system. The three-boolean constructor fills items with one int row per
 * screen: slots 0 and 1 each pack a soft-key label and a target, slots 2 and 3 hold header and
 * body string ids, slot 4 holds flag bits, and later slots hold packed entries. changeScreen
 * treats a target below 500 as a screen index, rebuilding the screens whose content comes from
 * BattleScene state, and a target above 500 as an action for handleAction; 500 itself does
 * nothing. handleInput reads keys each frame to move focus, cursor and scroll and to pick targets,
 * while paintScreen and drawOverlay draw the current screen from the same row. Static state such
 * as cleared, the sprite sets and resultType is shared by all instances and by the game-flow steps
 * in handleAction.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Unit type of the battle started by actions 523 to 529; action 546 reads it later to choose
     * between screen 18 and the follow-up screens 21 or 525.
     */
    private static int resultType;
    /**
     * String ids of the four boards, indexed by board number on screens 36 and 37; its length also
     * becomes entryCount on screen 36.
     */
    static final int[] titleStringIds = new int[]{157, 158, 160, 161};
    /**
     * One flag per board. A set flag lets action 538 choose that board, shows its name on screen
     * 36 and can switch the soft key label in openMapScene to 294; action 509 clears all four.
     */
    public static final boolean[] cleared = new boolean[4];
    /**
     * Arrow parts drawn by drawCorners and drawSideArrows; it stays null when loading fails in
     * loadAssets, and both helpers then draw nothing.
     */
    private static SpriteSet arrowSprites;
    /**
     * Sprite set recoloured by loadBsPalette; loadAssets creates it again on each call and
     * releaseResources drops it.
     */
    private static SpriteSet bsSprites;
    /**
     * Board preview built by openMapScene and drawn on screen 36; it holds a Wanderer, so Wanderer
     * is a Vehicle subtype.
     */
    private static Vehicle scene;
    /**
     * x passed to drawAligned for the labels and names on screen 45; the two-boolean constructor
     * starts it at IsoGameCanvas.centerX.
     */
    protected int anchorX;
    /**
     * x used by drawTextLine when flag 128 is set; changeScreen sets it on screens 48 and 55 so
     * that the widest entry is centred.
     */
    protected int centerX;
    /**
     * When true, actions 524 and 546 open screen 21 instead of going on to action 525; action 509
     * clears it.
     */
    public static boolean hasSaveSlot;
    /**
     * Horizontal selector moved by keys 3 and 4 in handleInput, wrapping within entryCount.
     * Screens 36 and 37 use it as board or palette index, and action 513 passes it to
     * findSlotEvent on screen 0.
     */
    int cursor;
    int entryCount;
    /**
     * Palette chosen on screen 37 and not yet bought; -1 means none, and screen 37 then opens on
     * IsoGameCanvas.savedSecondaryIndex.
     */
    int savedIndex;
    /**
     * On screen 44, the number of ranking rows that fit on one page.
     */
    int lastValue;
    /**
     * Widest entry text in pixels, measured by changeScreen on screens with flag 1024.
     */
    int maxTextWidth;
    /**
     * Screen table: row n describes screen n in the layout commitEntry copies from params. The
     * four-int constructor makes five rows for addSubItem instead.
     */
    int[][] items;
    /**
     * Price per board, indexed by BattleScene.lastIndex2 in actions 542 and 543 and on screen 37.
     */
    int[] itemCosts;
    /**
     * Three stat percentages per board, read at boardIndex * 3 + stat by the bars on screen 36.
     */
    int[] itemSubValues;
    /**
     * Array that applyParams installs as params when it is set, together with pendingX and
     * pendingY; filled through setPendingItems.
     */
    static int[] pendingItems;
    static int pendingX;
    static int pendingY;
    /**
     * Board last shown on screen 36; -1 makes screen 36 open on BattleScene.lastIndex2 instead.
     */
    int pendingIndex;
    /**
     * Bottom of the text area as stored by setBounds; the four-int constructor stores its kind
     * argument here.
     */
    protected int kind;
    /**
     * Row that the next commitEntry writes. changeScreen points it at a screen index before
     * rebuilding that row, so after construction it is a write position and not a total.
     */
    protected int itemCount;
    /**
     * Top of the text area from setBounds; drawText centres its lines starting from it.
     */
    protected int leftX;
    protected int width;
    protected int lineHeight;
    protected int visibleLines;
    /**
     * First wrapped line shown by drawText, or the current page on screen 44; addSubItem also uses
     * it as the count of filled slots.
     */
    protected int scrollOffset;
    /**
     * Number of scroll positions; handleInput keeps scrollOffset within 0 to pageCount - 1.
     */
    protected int pageCount;
    /**
     * Staging row for the screen being built: slots 0 to 4 hold the header and slots from 5 the
     * entries added since the last commitEntry, so the 25 ints leave room for 20 entries.
     */
    protected int[] params;
    protected int paramCount;
    /**
     * Vertical position of the header string and of the ranking header on screen 44.
     */
    protected int padding;
    public static SpriteSet portraitSprites;
    /**
     * Wrapped body text for drawText, or the ranking header on screen 44.
     */
    protected String[] lines;
    /**
     * Final action code of the last handleAction call; action 505 checks it for 548.
     */
    int lastAction;
    public boolean visited;
    /**
     * Entry count of the current screen, copied from its row by changeScreen; handleInput wraps
     * focus against it and paintScreen sizes the list from it.
     */
    public int menuLength;
    /**
     * Screen width divided by the value drawChar returns for 'W', used as a character budget for
     * truncate.
     */
    int charWidth;
    /**
     * Highlighted entry index; -1 until a screen is opened, then reset to 0 by each screen change.
     */
    int focus;
    /**
     * Index of the current row in items; -1 means no screen yet, and handleInput and paintScreen
     * then do nothing.
     */
    int screenId;
    /**
     * Value chosen with action 554; wrapText on screen 49 shows the entry text at this index.
     */
    int selectedTab;
    private Image newscasterImage;
    /**
     * Number of palettes offered on screen 37, matching the five palette files in loadBsPalette.
     */
    private static int visibleRows;
    /**
     * Set by action 556 and by the demo path of action 555, cleared by 553; buildOptionsMenu
     * leaves out the 1001 entry while it is set.
     */
    public static boolean musicOff;
    /**
     * Time of the last screen build; screen 1 uses it for its timeout.
     */
    static int menuTimestamp;
    /**
     * Text produced by buildMessage for the ids it returns 999 for.
     */
    public static String dialogText;

    /**
     * Draws arrow part 3 at x and part 0 at the same gap from the right edge, both centred on
     * centerY, which -1 turns into the screen middle. Example: screen width 176, x 8 and part
     * width 10 put the right arrow at 158.
     */
    static void drawCorners(Graphics graphics, int x, int centerY) {
        if (arrowSprites != null) {
            if (centerY == -1) {
                centerY = IsoGameCanvas.screenHeight >> 1;
            }

            // Raises y by half of part 0's height so that centerY is the middle of both arrows.
            centerY -= arrowSprites.getHeight(0) >> 1;
            arrowSprites.drawPart(graphics, 3, x, centerY, false);
            arrowSprites.drawPart(graphics, 0, IsoGameCanvas.screenWidth - x - arrowSprites.getWidth(0), centerY, false);
        }

    }

    /**
     * Draws part 1 centred on upY and part 2 centred on downY, both centred horizontally on x. An
     * x of -1 means the screen centre, and an upY or downY of -1 skips that arrow.
     */
    static void drawSideArrows(Graphics graphics, int upY, int downY, int x) {
        if (arrowSprites != null) {
            if (x == -1) {
                x = IsoGameCanvas.screenWidth >> 1;
            }

            x -= arrowSprites.getWidth(1) >> 1;
            if (upY != -1) {
                upY -= arrowSprites.getHeight(1) >> 1;
                arrowSprites.drawPart(graphics, 1, x, upY, false);
            }

            if (downY != -1) {
                downY -= arrowSprites.getHeight(2) >> 1;
                arrowSprites.drawPart(graphics, 2, x, downY, false);
            }

        }
    }

    /**
     * Draws one menu row and returns the row step height + 5, which matches paintScreen's row
     * height so the highlight bar lines up. Without flag 128 rows go at x 0 with anchor 1, with it
     * at centerX with anchor 4.
     */
    protected int drawTextLine(Graphics graphics, String text, int y) {
        int x;
        int anchor;
        if (!this.hasFlag(-1, 128)) {
            x = 0;
            anchor = 1;
        } else {
            x = this.centerX;
            anchor = 4;
        }

        IsoGameCanvas.drawAligned(graphics, text, x, y, anchor);
        return IsoGameCanvas.height + 5;
    }

    /**
     * Draws each non-null line at a step of height + 3 and returns the y below the last one; null
     * lines take no space and a null array returns y unchanged.
     */
    public static int drawLines(Graphics graphics, String[] textLines, int x, int y, int anchor) {
        if (textLines != null) {
            for(int index = 0; index < textLines.length; ++index) {
                if (textLines[index] != null) {
                    IsoGameCanvas.drawAligned(graphics, textLines[index], x, y, anchor);
                    y += IsoGameCanvas.height + 3;
                }
            }
        }

        return y;
    }

    /**
     * Cuts text longer than maxLength to maxLength - 2 characters plus three dots, so the result
     * is one character longer than maxLength: "ABCDEFGHIJ" with 6 gives "ABCD...". maxLength must
     * be at least 2, since setLength rejects a negative length.
     */
    protected static String truncate(String text, int maxLength) {
        if (text.length() > maxLength) {
            StringBuffer buffer = new StringBuffer(text);
            buffer.setLength(maxLength - 2);
            buffer.append("...");
            return buffer.toString();
        } else {
            return text;
        }
    }

    /**
     * Runs at the end of the setters below. When pendingItems is set it replaces params with that
     * array, copies pendingX and pendingY into pendingIndex and padding, and sets centerX to -1.
     */
    private static void applyParams(MenuScreen menu) {
        if (pendingItems != null) {
            menu.setParamsArray(pendingItems, pendingX, pendingY, -1);
        }

    }

    /**
     * True when the entry's action is 551. handleInput toggles sound for such an entry instead of
     * following it, and paintScreen appends the on or off label.
     */
    protected boolean isLocked(int entry) {
        return this.getValue(-1, entry) == 551;
    }

    /**
     * Stores header string id, body string id and flags in slots 2 to 4 without packing; -1 in
     * either id means none.
     */
    public void setExtra(int titleId, int textId, int flags) {
        this.params[2] = titleId;
        this.params[3] = textId;
        this.params[4] = flags;
    }

    private static void loadBsPalette(int palette) {
        // Picks one of five palette files by index and gives the recoloured image to bsSprites;
        // the index must be 0 to 4 and bsSprites must already exist.
        Image image = IsoGameCanvas.loadPalettedImage("bs.png", new String[]{"bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal"}[palette]);
        bsSprites.setImage(image);
    }

    // Each slot packs a string id below 10000 and an action id above it.
    public void addEntry(int stringId, int action) {
        // Example: stringId 35 and action 551 give 5510035, which getValue splits back into 551
        // and getRawValue into 35. The 25-slot params array holds at most 20 entries before
        // commitEntry.
        this.params[5 + this.paramCount] = stringId + action * 10000;
        ++this.paramCount;
    }

    public void setCommandSlot(int stringId, int action) {
        // Slot 1 is the target of key 2 in handleInput and the label of the second soft key;
        // action 500 makes the key inert, because changeScreen ignores 500.
        this.params[1] = stringId + action * 10000;
    }

    public void setTitleSlot(int stringId, int action) {
        // Slot 0 is the target of key 1 on screens with flag 256 or 2048, the fallback of getValue
        // for out-of-range entries, and the label of the first soft key.
        this.params[0] = stringId + action * 10000;
    }

    /**
     * Appends into the five-slot arrays of the four-int constructor, using scrollOffset as the
     * fill count; once all five are used it returns false and changes nothing.
     */
    final boolean addSubItem(int[] item, int subValue, int cost) {
        if (this.scrollOffset < 5) {
            this.items[this.scrollOffset] = item;
            this.itemSubValues[this.scrollOffset] = subValue;
            this.itemCosts[this.scrollOffset] = cost;
            ++this.scrollOffset;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the text area, derives its height and how many wrapped lines fit. Example: screen
     * height 208 gives 31 and 176 from the callers, a height of 145, and with font height 12 a
     * line height of 15 and 9 visible lines.
     */
    protected void setBounds(int top, int bottom) {
        this.leftX = top;
        this.kind = bottom;
        this.width = this.kind - this.leftX;
        this.lineHeight = IsoGameCanvas.height + 3;
        this.visibleLines = this.width / this.lineHeight;
    }

    /**
     * Sets the top of the text area and charWidth without touching the derived sizes.
     */
    final void setLeftAndGap(int left, int gap) {
        this.leftX = left;
        this.charWidth = gap;
    }

    /**
     * Stores the given values, then lets applyParams install a pending params array if one is set;
     * the setters that follow use the same pattern.
     */
    final void setRange(int anchor, int tab) {
        this.anchorX = anchor;
        this.selectedTab = tab;
        applyParams(this);
    }

    final void setPosition(int anchor, int focusIndex, int tab) {
        this.anchorX = anchor;
        this.focus = focusIndex;
        this.selectedTab = tab;
        applyParams(this);
    }

    final void setBox(int textWidth, int screen, int lineCount, int tab) {
        this.maxTextWidth = textWidth;
        this.screenId = screen;
        this.visibleLines = lineCount;
        this.selectedTab = tab;
        applyParams(this);
    }

    final void setSlotBox(int value, int anchor, int lineCount, int tab) {
        this.lastValue = value;
        this.anchorX = anchor;
        this.visibleLines = lineCount;
        this.selectedTab = tab;
        applyParams(this);
    }

    /**
     * Copies the five header slots plus the staged entries into a new row at items[itemCount],
     * advances itemCount and clears paramCount. Slots 0 to 4 of params are kept, so a second
     * commitEntry with no setters in between repeats the previous row, and a build that leaves a
     * slot unset inherits it.
     */
    void commitEntry() {
        this.items[this.itemCount] = new int[5 + this.paramCount];
        System.arraycopy(this.params, 0, this.items[this.itemCount], 0, this.items[this.itemCount].length);
        ++this.itemCount;
        this.paramCount = 0;
    }

    /**
     * Parks an array and two values that the next applyParams call installs into params,
     * pendingIndex and padding.
     */
    static void setPendingItems(int[] itemsToApply, int x, int y) {
        pendingItems = itemsToApply;
        pendingX = x;
        pendingY = y;
    }

    /**
     * Drops the logo, the recoloured sprite set and the board preview while keeping the arrow and
     * portrait sprites; screen 37 needs bsSprites again, which loadAssets recreates.
     */
    public void releaseResources() {
        IsoGameCanvas.backgroundImage = null;
        bsSprites = null;
        scene = null;
    }

    /**
     * Base setup for the other constructors: no table yet, a 25-slot staging row and no focus. The
     * flag argument is not read.
     */
    public MenuScreen(boolean unused) {
        this.items = (int[][])null;
        this.params = new int[25];
        this.focus = -1;
    }

    final void setParamCount(int count) {
        this.paramCount = count;
        applyParams(this);
    }

    final boolean setParamsArray(int[] values, int index, int pad, int center) {
        this.params = values;
        this.pendingIndex = index;
        this.padding = pad;
        this.centerX = center;
        return true;
    }

    final void setIndices(int action, int anchor, int lineCount, int tab) {
        this.lastAction = action;
        this.anchorX = anchor;
        this.visibleLines = lineCount;
        this.selectedTab = tab;
        applyParams(this);
    }

    public MenuScreen(boolean unused, boolean unused2) {
        this(false);
        // Example: screen height 208 gives padding 6; the text area then runs from 3/20 to 17/20
        // of the height as in setBounds.
        this.padding = IsoGameCanvas.screenHeight / 40 + 1;
        this.anchorX = IsoGameCanvas.centerX;
        this.setBounds(IsoGameCanvas.screenHeight * 3 / 20, IsoGameCanvas.screenHeight * 17 / 20);
        this.charWidth = IsoGameCanvas.screenWidth / IsoGameCanvas.drawChar((Graphics)null, 'W', 0, 0);
    }

    public MenuScreen() {
        this(false, false);
    }

    /**
     * Reads keys for the current screen in this order: focus movement, selection, key 2, cursor
     * and scrolling, then screen-specific updates while IsoGameCanvas.state is 1. Selecting goes
     * through changeScreen, so after a screen change the later checks in the same call read the
     * new screen's row and flags.
     */
    public void handleInput() {
        int direction = 0;
        if (this.screenId != -1) {
            // Flag 32 freezes focus; flag 4096 moves it with keys 3 and 4 instead of 5 and 6; flag
            // 8 swaps the two directions; flag 16 stops at the ends instead of wrapping. Example:
            // four entries at focus 0, moving up wraps to 3, or stays at 0 with flag 16.
            if (this.menuLength > 0 && !this.hasFlag(-1, 32)) {
                boolean upPressed;
                boolean downPressed;
                if (!this.hasFlag(-1, 4096)) {
                    upPressed = IsoGameCanvas.consumePressed(5);
                    downPressed = IsoGameCanvas.consumePressed(6);
                } else {
                    upPressed = IsoGameCanvas.consumePressed(3);
                    downPressed = IsoGameCanvas.consumePressed(4);
                }

                boolean reversed = this.hasFlag(-1, 8);
                boolean clamped = this.hasFlag(-1, 16);
                if (!reversed && upPressed || reversed && downPressed) {
                    --this.focus;
                    if (this.focus < 0) {
                        this.focus = clamped ? 0 : this.menuLength - 1;
                    }
                } else if (!reversed && downPressed || reversed && upPressed) {
                    ++this.focus;
                    if (this.focus == this.menuLength) {
                        this.focus = clamped ? this.menuLength - 1 : 0;
                    }
                }
            }

            // A focused entry with action 551 is toggled in place: key 1 or 7 flips soundEnabled
            // and restarts or stops music, and no screen change happens.
            if (this.getItemCount(-1) > 0 && this.isLocked(this.focus)) {
                if ((IsoGameCanvas.consumePressed(1) || IsoGameCanvas.consumePressed(7)) && this.getValue(-1, this.focus) == 551) {
                    IsoGameCanvas.soundEnabled = !IsoGameCanvas.soundEnabled;
                    if (IsoGameCanvas.soundEnabled) {
                        if (IsoGameCanvas.gameLogic != null) {
                            // With a game running it tries track 3 first and falls back to track 0
                            // when playTrack returns false.
                            if (!IsoGameCanvas.playTrack(3, 2 | IsoGameCanvas.trackPriorityRange, false)) {
                                IsoGameCanvas.playTrack(0, 1, false);
                            }
                        } else {
                            IsoGameCanvas.playTrack(0, 1, true);
                        }
                    } else {
                        IsoGameCanvas.stopMusic();
                    }
                }
            } else {
                // Flags 256 and 2048 make key 1 follow slot 0 and ignore the focused entry.
                // Otherwise key 7 or 1 follows the focused entry, which getValue maps to slot 0 on
                // a screen without entries; because of ||, key 1 is checked only when key 7 was
                // not consumed.
                if (!this.hasFlag(-1, 256) && !this.hasFlag(-1, 2048)) {
                    if (IsoGameCanvas.consumePressed(7) || IsoGameCanvas.consumePressed(1)) {
                        this.changeScreen(this.getValue(-1, this.focus));
                    }
                } else if (IsoGameCanvas.consumePressed(1)) {
                    this.changeScreen(this.getValue(-1, -1));
                }
            }

            // Key 2 follows slot 1; on screen 2 the game is saved before leaving.
            if (IsoGameCanvas.consumePressed(2)) {
                if (this.screenId == 2) {
                    IsoGameCanvas.instance.saveGame();
                }

                this.changeScreen(this.getValue(-1, -2));
            }

            // Flag 2048 also turns off the cursor and scrolling. Keys 3 and 4 move cursor with
            // wrapping over entryCount and record direction as -1 or 1 for the screen-specific
            // steps below.
            if (!this.hasFlag(-1, 2048)) {
                if (IsoGameCanvas.consumePressed(3)) {
                    direction = -1;
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.entryCount - 1;
                    }
                }

                if (IsoGameCanvas.consumePressed(4)) {
                    ++this.cursor;
                    direction = 1;
                    if (this.cursor >= this.entryCount) {
                        this.cursor = 0;
                    }
                }

                boolean scrollUp;
                boolean scrollDown;
                // Flag 64 scrolls once per press; otherwise scrolling repeats, through
                // consumeAnyKey when repeatEvents is set and isKeyHeld when not.
                if (!this.hasFlag(-1, 64)) {
                    if (IsoGameCanvas.repeatEvents) {
                        scrollUp = IsoGameCanvas.consumeAnyKey(5);
                        scrollDown = IsoGameCanvas.consumeAnyKey(6);
                    } else {
                        scrollUp = IsoGameCanvas.isKeyHeld(5);
                        scrollDown = IsoGameCanvas.isKeyHeld(6);
                    }
                } else {
                    scrollUp = IsoGameCanvas.consumePressed(5);
                    scrollDown = IsoGameCanvas.consumePressed(6);
                }

                // scrollOffset stays within 0 to pageCount - 1.
                if (scrollUp) {
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }

                if (scrollDown) {
                    ++this.scrollOffset;
                    if (this.scrollOffset >= this.pageCount) {
                        this.scrollOffset = this.pageCount - 1;
                    }
                }
            }

            if (IsoGameCanvas.state == 1) {
                // Name entry on screen 45: once elapsed time passes timeLimit while editingName is
                // set, it sets resetRequested and clears selectedIndex. blinkTick cycles 0 to 9,
                // and outside mode 2 tertiaryKey or secondaryKey switch which name receives
                // lastKey through applyName.
                if (GameConfig.mode != 0 && this.screenId == 45) {
                    if (GameConfig.editingName && IsoGameCanvas.getElapsedMillis() > GameConfig.timeLimit) {
                        GameConfig.resetRequested = true;
                        GameConfig.selectedIndex = -1;
                    }

                    if (GameConfig.blinkTick++ > 8) {
                        GameConfig.blinkTick = 0;
                    }

                    if (GameConfig.mode != 2 && (IsoGameCanvas.lastKey == IsoGameCanvas.tertiaryKey || IsoGameCanvas.lastKey == IsoGameCanvas.secondaryKey)) {
                        GameConfig.editingName = !GameConfig.editingName;
                    }

                    GameConfig.applyName(GameConfig.editingName ? GameConfig.nameB : GameConfig.nameA);
                    IsoGameCanvas.lastKey = IsoGameCanvas.previousKey;
                }

                // Screen 1 decides by itself 10 seconds after it was built: action 506 when sound
                // is on, 511 when it is off.
                if (this.screenId == 1 && IsoGameCanvas.getElapsedMillis() - menuTimestamp > 10000) {
                    this.changeScreen(IsoGameCanvas.soundEnabled ? 506 : 511);
                }

                // A direction of 0 calls neither BattleScene method because of the ternary; when
                // the step returns true the same screen is rebuilt through changeScreen, which
                // reruns its build method. Screens 22 and 25 below work the same way.
                if (this.screenId == 18 && (direction <= 0 ? direction < 0 && BattleScene.prevFlag(true) : BattleScene.nextFlag(true))) {
                    this.changeScreen(18);
                }

                // On screen 19 with event type 5 or 6 the hint is created once, centred between
                // the bottom of the newscaster image and hudY, then updated on later frames.
                // Example: centerY 104, image height 80 and hudY 190 give a bottom of 144 and a
                // line centred on 167. Without the image no hint is created.
                if (this.screenId == 19) {
                    int eventType = BattleScene.getEventType1();
                    if (eventType == 5 || eventType == 6) {
                        if (IsoGameCanvas.hintText == null) {
                            String hint = IsoGameCanvas.getString(this.getThirdArg(-1));
                            if (this.newscasterImage != null) {
                                int imageBottom = IsoGameCanvas.centerY + this.newscasterImage.getHeight() / 2;
                                IsoGameCanvas.showHint(hint, 0, imageBottom + (IsoGameCanvas.hudY - imageBottom) / 2 - IsoGameCanvas.height / 2, IsoGameCanvas.screenWidth);
                            }
                        } else {
                            IsoGameCanvas.updateHint();
                        }
                    }
                }

                if (this.screenId == 22 && (direction <= 0 ? direction < 0 && BattleScene.selectPrevTurnGroup() : BattleScene.selectNextTurnGroup())) {
                    this.changeScreen(22);
                }

                if (this.screenId == 25 && (direction <= 0 ? direction < 0 && BattleScene.selectPrevTurnGroup() : BattleScene.selectNextTurnGroup())) {
                    this.changeScreen(25);
                }

                // Moving the cursor on screen 37 previews that palette and keeps it in savedIndex
                // until action 542 buys it.
                if (this.screenId == 37 && direction != 0) {
                    this.savedIndex = this.cursor;
                    loadBsPalette(this.cursor);
                }

                // Moving the cursor on screen 36 records the board and rebuilds the preview.
                if (this.screenId == 36 && direction != 0) {
                    this.pendingIndex = this.cursor;
                    this.openMapScene();
                }
            }
        }

    }

    /**
     * Replaces the board preview with a new Wanderer loaded for the board at cursor; System.gc
     * runs between dropping the old one and creating the new one. The first soft key shows 294 for
     * a cleared board other than BattleScene.lastIndex2, else 1000.
     */
    private void openMapScene() {
        scene = null;
        int hudText = 1000;
        System.gc();
        scene = new Wanderer();
        scene.loadSprite(this.cursor, -1, -1);
        if (cleared[this.cursor] && BattleScene.lastIndex2 != this.cursor) {
            hudText = 294;
        }

        IsoGameCanvas.setSoftKeys(hudText, 34);
    }

    /**
     * Runs the game-flow step for an action code above 500. Each code has its own if rather than
     * else-if, so a branch that rewrites action (506 and 511 become 555, 563 becomes 562) lets a
     * later branch run in the same call, and lastAction stores the rewritten code.
     */
    protected void handleAction(int action) {
        if (action == 501) {
            IsoGameCanvas.changeState(6);
        }

        if (action == 502) {
            IsoGameCanvas.resetScene(3);
            IsoGameCanvas.exitRequested = false;
        }

        if (action == 504) {
            IsoGameCanvas.resetScene(0);
            IsoGameCanvas.playTrack(0, 1, true);
        }

        if (action == 503) {
            IsoGameCanvas.gameLogic.reset();
            IsoGameCanvas.resetScene(0);
        }

        if (action == 548 || action == 549) {
            this.changeScreen(10);
        }

        // Resumes play: stage comes back from eventIndex and progress from the running game.
        // enterState gets true when the previous action was 548 or the screen is 5; example: entry
        // 548 on screen 4 opens screen 10, whose slot 0 action 505 then sees lastAction 548.
        if (action == 505) {
            BattleScene.stage = BattleScene.eventIndex;
            BattleScene.progress = IsoGameCanvas.gameLogic.anchor;
            IsoGameCanvas.setRunning(true);
            IsoGameCanvas.gameLogic.enterState(this.lastAction == 548 || this.screenId == 5);
        }

        // 506 turns sound on and starts track 0, 511 leaves it off; both save and then continue as
        // 555.
        if (action == 506 || action == 511) {
            IsoGameCanvas.soundEnabled = false;
            if (action == 506) {
                IsoGameCanvas.soundEnabled = true;
                IsoGameCanvas.playTrack(0, 1, true);
            }

            IsoGameCanvas.instance.saveGame();
            action = 555;
        }

        // Outside demo mode, mode 0 opens screen 0 and other modes call startMode; in demo mode
        // musicOff is set and action 531 runs through changeScreen.
        if (action == 555) {
            if (!IsoGameCanvas.demoMode) {
                if (GameConfig.mode != 0) {
                    GameConfig.startMode();
                } else {
                    this.changeScreen(0);
                }
            } else {
                musicOff = true;
                this.changeScreen(531);
            }
        }

        // The focused entry's index picks the language code, so the entries of screen 11 must stay
        // in this order. After reloading text and saving, state 7 opens when splashIndex is -1,
        // else screen 2.
        if (action == 507) {
            String[] languages = new String[]{"EN", "DE", "ES", "FR", "IT"};
            IsoGameCanvas.language = languages[this.focus];
            IsoGameCanvas.loadTextData(IsoGameCanvas.language, IsoGameCanvas.menuTextSections);
            GameConfig.setLanguage(IsoGameCanvas.midlet, languages[this.focus]);
            IsoGameCanvas.instance.saveGame();
            if (IsoGameCanvas.splashIndex == -1) {
                IsoGameCanvas.changeState(7);
            } else {
                this.changeScreen(2);
            }
        }

        if (action == 508) {
            IsoGameCanvas.midlet.openUrl(IsoGameCanvas.catalogUrl);
            this.changeScreen(0);
        }

        // Starts a game of type 1 only when the current event type is 0.
        if (action == 531) {
            BattleScene.gameType = 1;
            BattleScene.initialValue = BattleScene.findStageEnd();
            if (BattleScene.getCurrentEventType() == 0) {
                IsoGameCanvas.gameLogic = new BattleScene(1, BattleScene.getCurrentParam());
                IsoGameCanvas.pendingRestart = true;
                IsoGameCanvas.changeState(2);
            }
        }

        if (action == 530) {
            BattleScene.gameType = 2;
            // From the very first stage and event it goes to 526, which changeScreen hands back to
            // this method as an action; otherwise to screen 18.
            int next = BattleScene.stage == 0 && BattleScene.eventIndex == 0 ? 526 : 18;
            this.changeScreen(next);
        }

        if (action == 550) {
            if (IsoGameCanvas.tutorialSeen) {
                this.changeScreen(34);
                IsoGameCanvas.tutorialSeen = false;
            } else {
                this.changeScreen(37);
            }
        }

        // Buys the palette in savedIndex: deducts the current board's price, zeroes progress,
        // stores the palette in both BattleScene and IsoGameCanvas, clears savedIndex and saves.
        // Example: lastIndex2 2 costs 2500, so modeCount 3000 becomes 500.
        if (action == 542) {
            BattleScene.modeCount -= this.itemCosts[BattleScene.lastIndex2];
            BattleScene.progress *= 0;
            BattleScene.secondaryIndex = this.savedIndex;
            IsoGameCanvas.savedSecondaryIndex = this.savedIndex;
            this.savedIndex = -1;
            IsoGameCanvas.instance.saveGame();
            this.changeScreen(37);
        }

        // Remembers the palette under the cursor and opens screen 38 when modeCount covers the
        // price, else 39. Example: price 2500 with modeCount 2000 opens 39.
        if (action == 543) {
            this.savedIndex = this.cursor;
            int next = this.itemCosts[BattleScene.lastIndex2] <= BattleScene.modeCount ? 38 : 39;
            this.changeScreen(next);
        }

        if (action == 540) {
            IsoGameCanvas.initSlots();
            this.changeScreen(36);
        }

        if (action == 541) {
            IsoGameCanvas.clearSlots();
            this.changeScreen(35);
        }

        if (action == 538) {
            this.pendingIndex = this.cursor;
            // Only a board whose cleared flag is set is taken: it becomes lastIndex2 and
            // startIndex, the palette choice resets to -1 and screen 36 reopens. For other boards
            // only pendingIndex changes.
            if (cleared[this.pendingIndex]) {
                BattleScene.lastIndex2 = this.pendingIndex;
                BattleScene.startIndex = this.pendingIndex;
                BattleScene.secondaryIndex = -1;
                IsoGameCanvas.instance.saveGame();
                this.changeScreen(36);
            }
        }

        // Demo mode starts from slot 0 and screen 0 from the cursor's slot; a type 2 game starts
        // only for event type 0.
        if (action == 513) {
            if (IsoGameCanvas.demoMode) {
                BattleScene.gameType = 2;
                BattleScene.stage = BattleScene.findSlotEvent(0, true);
            }

            if (this.screenId == 0) {
                BattleScene.gameType = 2;
                BattleScene.stage = BattleScene.findSlotEvent(this.cursor, true);
            }

            if (BattleScene.getCurrentEventType() == 0) {
                IsoGameCanvas.gameLogic = new BattleScene(2, BattleScene.getCurrentParam());
                IsoGameCanvas.changeState(2);
            }
        }

        // All five codes set gameType 2 and pick a stage with their own finder; 528 and 529 pass
        // focus + 1, so entry 0 asks for slot 1.
        if (action == 523 || action == 525 || action == 526 || action == 528 || action == 529) {
            BattleScene.gameType = 2;
            int stage = 0;
            switch(action) {
            case 523:
                stage = BattleScene.findNextUnitIndex();
                break;
            case 525:
                stage = BattleScene.findNextTargetSlot();
                break;
            case 526:
                stage = BattleScene.findSlotEvent(-1, false);
                break;
            case 528:
                stage = BattleScene.findStageSlot(this.focus + 1);
                break;
            case 529:
                stage = BattleScene.findGroupStart(this.focus + 1);
            }

            BattleScene.stage = stage;
            // Event type 0 starts the battle and keeps its unit type in resultType, with
            // pendingRestart false for unit types 0 and 1. Event type 2 opens screen 19 instead,
            // and other types do nothing here.
            if (BattleScene.getCurrentEventType() == 0) {
                IsoGameCanvas.gameLogic = new BattleScene(2, BattleScene.getCurrentParam());
                resultType = BattleScene.getCurrentUnitType();
                IsoGameCanvas.pendingRestart = resultType == 1 || resultType == 0 ? false : true;
                IsoGameCanvas.changeState(2);
            } else if (BattleScene.getCurrentEventType() != 1 && BattleScene.getCurrentEventType() == 2) {
                this.changeScreen(19);
            }
        }

        if (action == 524) {
            // Stores the focused turn type, then opens screen 21 when hasSaveSlot is set or runs
            // action 525 at once.
            BattleScene.setTurnType(this.focus);
            if (hasSaveSlot) {
                this.changeScreen(21);
            } else {
                this.handleAction(525);
            }
        }

        // Chooses the screen after a battle from BattleScene.state: 12 branches on gameType and
        // unit type, 13 and 14 pick fixed screens, and other states return to the menu for the
        // game type. Targets of 546 go through changeScreen back into this method.
        if (action == 545) {
            if (BattleScene.state == 12) {
                if (BattleScene.gameType == 1) {
                    this.changeScreen(28);
                } else if (BattleScene.gameType == 3) {
                    this.changeScreen(32);
                } else {
                    switch(BattleScene.getCurrentUnitType()) {
                    case 0:
                    case 1:
                        this.handleAction(546);
                        break;
                    case 2:
                        this.changeScreen(26);
                        break;
                    default:
                        // Screen 27 only when the current stage is the event found from
                        // countTargetsAhead and its low nibble is not 15; otherwise action 546.
                        int next = BattleScene.stage == BattleScene.findEventOfType(BattleScene.countTargetsAhead()) && BattleScene.getCurrentLowNibble() != 15 ? 27 : 546;
                        this.changeScreen(next);
                    }
                }
            } else if (BattleScene.state == 13) {
                this.changeScreen(BattleScene.gameType == 3 ? 33 : 29);
            } else if (BattleScene.state == 14) {
                this.changeScreen(BattleScene.getCurrentUnit().leftX == 6 ? 31 : 30);
            } else {
                switch(BattleScene.gameType) {
                case 1:
                    this.changeScreen(0);
                    break;
                case 2:
                    this.changeScreen(18);
                    break;
                case 3:
                    this.changeScreen(22);
                }
            }
        }

        // Continues after a result by gameType. For type 2 in state 12 a following event opens
        // screen 19 on it; without one, resultType 3 to 6 leads to screen 21, then action 525 if a
        // target slot exists, then screen 18, and other result types go to 18.
        if (action == 546) {
            switch(BattleScene.gameType) {
            case 1:
                this.changeScreen(0);
                break;
            case 2:
                if (BattleScene.state == 12) {
                    if (BattleScene.findFollowingEventIndex() == -1) {
                        if (resultType != 3 && resultType != 5 && resultType != 4 && resultType != 6) {
                            this.changeScreen(18);
                        } else if (hasSaveSlot) {
                            this.changeScreen(21);
                        } else if (BattleScene.findNextTargetSlot() != -1) {
                            this.changeScreen(525);
                        } else {
                            this.changeScreen(18);
                        }
                    } else {
                        BattleScene.stage = BattleScene.findFollowingEventIndex();
                        this.changeScreen(19);
                    }
                } else if (BattleScene.stage == 0 && BattleScene.eventIndex == 0) {
                    this.changeScreen(0);
                } else {
                    this.changeScreen(18);
                }
                break;
            case 3:
                this.changeScreen(22);
            }
        }

        if (action == 527) {
            this.changeScreen(35);
        }

        // Sets gameType 3 and picks tick from the action; 534 and 535 use focus + 1, and 536 keeps
        // the current tick.
        if (action == 532 || action == 533 || action == 534 || action == 535 || action == 536) {
            BattleScene.gameType = 3;
            switch(action) {
            case 532:
                BattleScene.tick = BattleScene.findTurnEvent(1, 0);
                break;
            case 533:
                BattleScene.tick = BattleScene.findTurnEvent(1, 1);
                break;
            case 534:
                BattleScene.tick = BattleScene.findTurnEvent(this.focus + 1, 2);
                break;
            case 535:
                BattleScene.tick = BattleScene.findTurnEvent(this.focus + 1, 3);
            }

            if (BattleScene.getCurrentEventType() == 0) {
                IsoGameCanvas.gameLogic = new BattleScene(3, BattleScene.getCurrentParam());
                IsoGameCanvas.pendingRestart = true;
                IsoGameCanvas.changeState(2);
            }
        }

        if (action == 547) {
            // Zeroes menuLength of every non-null bonus stage, saves and opens screen 25.
            for(int index = 0; index < BattleScene.bonusStages.length; ++index) {
                if (BattleScene.bonusStages[index] != null) {
                    BattleScene.bonusStages[index].menuLength = 0;
                }
            }

            IsoGameCanvas.instance.saveGame();
            this.changeScreen(25);
        }

        // Resets all progress: stage visit flags, indices, money and counters, cleared boards,
        // bonus stages and hasSaveSlot, then saves and opens screen 0.
        if (action == 509) {
            for(int index = 0; index < BattleScene.stages.length; ++index) {
                if (BattleScene.stages[index] != null) {
                    BattleScene.stages[index].visited = false;
                }
            }

            BattleScene.stage = 0;
            BattleScene.eventIndex = 0;
            BattleScene.modeCount = 0;
            BattleScene.progress = 0;
            BattleScene.subState = 0;
            BattleScene.startIndex = 0;
            BattleScene.lastIndex2 = 0;
            BattleScene.secondaryIndex = -1;

            for(int index = 0; index < cleared.length; ++index) {
                cleared[index] = false;
            }

            for(int index = 0; index < BattleScene.bonusStages.length; ++index) {
                BattleScene.bonusStages[index].visited = false;
                BattleScene.bonusStages[index].menuLength = 0;
            }

            BattleScene.tick = 0;
            BattleScene.turnEventIndex = 0;
            hasSaveSlot = false;
            IsoGameCanvas.instance.saveGame();
            this.changeScreen(0);
        }

        if (action == 552) {
            GameConfig.openRanking();
        }

        if (action == 557) {
            GameConfig.resetScores();
        }

        // 556 and 553 set or clear musicOff and reopen screen 0, whose rebuild in changeScreen
        // reads the new value.
        if (action == 556) {
            musicOff = true;
            this.changeScreen(0);
        }

        if (action == 553) {
            musicOff = false;
            this.changeScreen(0);
        }

        // The focused entry on screen 48 or 55 becomes the difficulty; selectedTab keeps it for
        // the text wrapText adds on screen 49.
        if (action == 554) {
            this.selectedTab = this.focus;
            GameConfig.setDifficulty(this.selectedTab);
        }

        if (action == 559) {
            GameConfig.showHelp();
        }

        if (action == 560) {
            GameConfig.toggleHelp();
        }

        if (action == 564) {
            int next = GameConfig.mode == 2 ? 48 : 55;
            this.changeScreen(next);
        }

        if (action == 561) {
            GameConfig.finishEntry();
        }

        int followUp;
        // 563 commits pendingSlot, saves and continues as 562, which opens
        // IsoGameCanvas.overlayRequest.
        if (action == 563) {
            GameConfig.slot = GameConfig.pendingSlot;
            GameConfig.refreshRequested = true;
            followUp = 562;
            IsoGameCanvas.instance.saveGame();
        } else {
            followUp = action;
        }

        if (followUp == 562) {
            this.changeScreen(IsoGameCanvas.overlayRequest);
        }

        // 522 returns to the screen that changeScreen parked in gameStage when it redirected to
        // screen 13.
        if (followUp == 522) {
            this.changeScreen(IsoGameCanvas.gameStage);
        }

        if (followUp == 565) {
            IsoGameCanvas.resetScene(0);
        }

        this.lastAction = action;
    }

    /**
     * Returns the action part of a slot: entry -1 reads slot 0, -2 reads slot 1, and an index at
     * or past the entry count falls back to slot 0. Example: on a screen with three entries, entry
     * 5 returns slot 0's action.
     */
    public int getValue(int screen, int entry) {
        if (screen == -1) {
            screen = this.screenId;
        }

        int slot;
        if (entry != -1) {
            if (entry != -2) {
                slot = entry >= this.items[screen].length - 5 ? 0 : 5 + entry;
            } else {
                slot = 1;
            }
        } else {
            slot = 0;
        }

        return this.items[screen][slot] / 10000;
    }

    /**
     * Returns the string id part of the same slots, but without getValue's range fallback, so
     * entry must be below the entry count.
     */
    public int getRawValue(int screen, int entry) {
        if (screen == -1) {
            screen = this.screenId;
        }

        int slot;
        if (entry != -1) {
            if (entry != -2) {
                slot = 5 + entry;
            } else {
                slot = 1;
            }
        } else {
            slot = 0;
        }

        return this.items[screen][slot] % 10000;
    }

    /**
     * Tests bits of slot 4 for the given screen, or for the current one when screen is -1.
     */
    public boolean hasFlag(int screen, int flag) {
        if (screen == -1) {
            screen = this.screenId;
        }

        return (this.items[screen][4] & flag) != 0;
    }

    /**
     * Slot 3, the body string id; -1 means no body text.
     */
    int getThirdArg(int screen) {
        if (screen == -1) {
            screen = this.screenId;
        }

        return this.items[screen][3];
    }

    /**
     * Slot 2, the header string id drawn by paintScreen when no logo is shown; -1 means none.
     */
    public int getSecondArg(int screen) {
        if (screen == -1) {
            screen = this.screenId;
        }

        return this.items[screen][2];
    }

    /**
     * Entry count is the row length minus the five header slots.
     */
    public int getItemCount(int screen) {
        if (screen == -1) {
            screen = this.screenId;
        }

        return this.items[screen].length - 5;
    }

    /**
     * Sets up a record with five slots for addSubItem; focus starts at 1 when kind is 2.
     */
    MenuScreen(int kind, int savedIndex, int cursor, int entryCount) {
        this.cursor = 99;
        this.leftX = -1;
        this.kind = kind;
        this.savedIndex = savedIndex;
        this.cursor = cursor;
        if (this.kind == 2) {
            this.focus = 1;
        }

        this.entryCount = entryCount;
        this.items = new int[5][];
        this.itemSubValues = new int[5];
        this.itemCosts = new int[5];
    }

    /**
     * Builds screen 25 without entries: the header comes from the turn event and the body id is
     * 1013, one of the ids buildMessage expands.
     */
    public void buildMainMenu() {
        this.setTitleSlot(48, 40);
        this.setCommandSlot(34, 22);
        this.setExtra(BattleScene.getTurnEventValue1(), 1013, 8192);
        this.commitEntry();
    }

    /**
     * Builds screen 24: entry 1010 always, 1011 and 1012 only when those turn events are flagged,
     * all running action 535, which turns focus into turn focus + 1.
     */
    public void buildPauseMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 22);
        this.setExtra(BattleScene.getTurnEventValue1(), -1, 8192);
        this.addEntry(1010, 535);
        if (BattleScene.isTurnEventFlagged(1, 3)) {
            this.addEntry(1011, 535);
        }

        if (BattleScene.isTurnEventFlagged(2, 3)) {
            this.addEntry(1012, 535);
        }

        this.commitEntry();
    }

    /**
     * Builds screen 21 with one entry 164 per target slot ahead, each running action 529 with
     * focus + 1 as the slot; key 2 leads to screen 18.
     */
    public void buildSlotMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 18);
        this.setExtra(BattleScene.getStageEventValue1(), -1, 8192);

        for(int slot = 1; slot <= BattleScene.countTargetsAhead(); ++slot) {
            this.addEntry(164, 529);
        }

        this.commitEntry();
    }

    /**
     * Builds the whole screen table in index order: each commitEntry fills the next row, so
     * adding, removing or moving a block shifts every later screen number used elsewhere. For
     * example buildOptionsMenu fills row 0, buildSaveMenu row 4, and the eight build calls from
     * buildBattleMenu to buildMainMenu rows 18 to 25, the rows changeScreen rebuilds.
     */
    public MenuScreen(boolean unused, boolean unused2, boolean unused3) {
        this();
        this.savedIndex = -1;
        this.pendingIndex = -1;
        this.itemCosts = new int[]{100, 500, 2500, 6000};
        this.itemSubValues = new int[]{20, 80, 40, 40, 60, 60, 80, 60, 100, 100, 100, 100};
        // Room for 65 rows; this constructor fills rows 0 to 62.
        this.items = new int[65][];
        this.buildOptionsMenu();
        this.setTitleSlot(28, 506);
        this.setCommandSlot(29, 511);
        this.setExtra(0, 1, 256);
        this.commitEntry();
        this.setTitleSlot(32, 0);
        this.setCommandSlot(34, 0);
        this.setExtra(30, -1, 0);
        // Row 2: the entry to screen 11 appears only outside an active menu with languageChoice
        // set, the 551 sound toggle always, and the entry to screen 14 only outside an active
        // menu.
        if (!IsoGameCanvas.menuActive && IsoGameCanvas.languageChoice) {
            this.addEntry(4, 11);
        }

        this.addEntry(35, 551);
        if (!IsoGameCanvas.menuActive) {
            this.addEntry(38, 14);
        }

        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 0);
        this.setExtra(87, -1, 0);
        this.addEntry(88, 15);
        this.addEntry(89, 7);
        this.addEntry(90, 8);
        this.addEntry(91, 9);
        this.commitEntry();
        this.buildSaveMenu();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(42, -1, 0);
        this.addEntry(43, 502);
        this.addEntry(30, 2);
        this.addEntry(44, 505);
        this.commitEntry();
        this.setTitleSlot(28, 501);
        this.setCommandSlot(29, 0);
        this.setExtra(31, 39, 256);
        this.commitEntry();
        this.setTitleSlot(33, 3);
        this.setCommandSlot(1000, 500);
        this.setExtra(89, 94, 2);
        this.commitEntry();
        this.setTitleSlot(33, 3);
        this.setCommandSlot(1000, 500);
        this.setExtra(90, 95, 2);
        this.commitEntry();
        this.setTitleSlot(33, 3);
        this.setCommandSlot(1000, 500);
        this.setExtra(91, 96, 2);
        this.commitEntry();
        this.setTitleSlot(28, 505);
        this.setCommandSlot(29, 4);
        this.setExtra(31, 47, 256);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(4, -1, 0);
        this.addEntry(5, 507);
        this.addEntry(6, 507);
        this.addEntry(7, 507);
        this.addEntry(8, 507);
        this.addEntry(9, 507);
        this.commitEntry();
        this.setTitleSlot(28, 508);
        this.setCommandSlot(29, 0);
        this.setExtra(3, 97, 256);
        this.commitEntry();
        this.setTitleSlot(33, 522);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 69, 0);
        this.commitEntry();
        this.setTitleSlot(28, 509);
        this.setCommandSlot(29, 2);
        this.setExtra(38, 10, 256);
        this.commitEntry();
        this.setTitleSlot(33, 3);
        this.setCommandSlot(1000, 500);
        this.setExtra(88, 295, 2);
        this.commitEntry();
        // A bare commitEntry copies the previous header again, giving row 16 the same content as
        // row 15; row 41 is made the same way below.
        this.commitEntry();
        this.setTitleSlot(28, 503);
        this.setCommandSlot(29, 0);
        this.setExtra(45, 297, 2048);
        this.commitEntry();
        this.buildBattleMenu();
        this.buildStartMenu();
        this.buildItemMenu();
        this.buildSlotMenu();
        this.buildShopMenu();
        this.buildLevelMenu();
        this.buildPauseMenu();
        this.buildMainMenu();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 1017, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 1018, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 308, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 66, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 67, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 546);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 68, 8192);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(50, 1014, 8192);
        this.addEntry(70, 536);
        this.addEntry(86, 22);
        this.addEntry(44, 0);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(51, 1016, 8192);
        this.addEntry(70, 536);
        this.addEntry(86, 22);
        this.addEntry(44, 0);
        this.commitEntry();
        this.setTitleSlot(33, 37);
        this.setCommandSlot(1000, 500);
        this.setExtra(283, 286, 0);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 18);
        this.setExtra(-1, -1, 0);
        this.addEntry(282, 540);
        this.addEntry(283, 550);
        this.commitEntry();
        this.setTitleSlot(33, 538);
        this.setCommandSlot(34, 541);
        this.setExtra(-1, -1, 68);
        this.commitEntry();
        this.setTitleSlot(33, 543);
        this.setCommandSlot(34, 35);
        this.setExtra(-1, -1, 68);
        this.commitEntry();
        this.setTitleSlot(28, 542);
        this.setCommandSlot(29, 37);
        this.setExtra(-1, 287, 0);
        this.commitEntry();
        this.setTitleSlot(33, 37);
        this.setCommandSlot(1000, 500);
        this.setExtra(-1, 288, 0);
        this.commitEntry();
        this.setTitleSlot(28, 547);
        this.setCommandSlot(29, 25);
        this.setExtra(-1, 49, 0);
        this.commitEntry();
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 2);
        this.setExtra(-1, -1, 0);
        this.commitEntry();
        // Row 43's help entries depend on GameConfig.mode at construction: mode 1 adds 129 and
        // 131, mode 3 only 130.
        boolean fullHelp = GameConfig.mode == 1;
        boolean basicHelp = GameConfig.mode == 3;
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 0);
        this.setExtra(1001, -1, 0);
        this.addEntry(1004, 557);
        this.addEntry(99, 564);
        if (fullHelp || basicHelp) {
            this.addEntry(fullHelp ? 129 : 130, 559);
        }

        if (fullHelp) {
            this.addEntry(131, 560);
        }

        this.commitEntry();
        this.setTitleSlot(1000, 500);
        this.setCommandSlot(34, 43);
        this.setExtra(-1, -1, 96);
        this.commitEntry();
        this.setTitleSlot(32, 552);
        this.setCommandSlot(34, 46);
        this.setExtra(111, -1, 256);
        this.commitEntry();
        this.setTitleSlot(32, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(107, -1, 0);
        this.addEntry(1002, 45);
        this.addEntry(110, 556);
        this.commitEntry();
        this.setTitleSlot(32, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(108, -1, 0);
        this.addEntry(1020, 553);
        this.addEntry(110, 556);
        this.commitEntry();
        this.setTitleSlot(32, 0);
        this.setCommandSlot(34, 43);
        // Flags 1152 combine 1024 and 128: changeScreen measures the widest entry and drawTextLine
        // draws rows from centerX. All entries run 554, which stores focus as the choice.
        this.setExtra(149, -1, 1152);
        this.addEntry(104, 554);
        this.addEntry(103, 554);
        this.addEntry(102, 554);
        this.addEntry(101, 554);
        this.addEntry(100, 554);
        this.commitEntry();
        this.setTitleSlot(33, 43);
        this.setCommandSlot(34, 564);
        this.setExtra(149, 105, 0);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 116, 0);
        this.commitEntry();
        this.setTitleSlot(33, 43);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 117, 0);
        this.commitEntry();
        this.setTitleSlot(1000, 500);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 118, 0);
        this.commitEntry();
        this.setTitleSlot(70, 45);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 1005, 0);
        this.commitEntry();
        this.setTitleSlot(120, 556);
        this.setCommandSlot(70, 45);
        this.setExtra(1001, 119, 0);
        this.commitEntry();
        this.setTitleSlot(32, 0);
        this.setCommandSlot(34, 43);
        this.setExtra(149, -1, 1152);
        this.addEntry(141, 554);
        this.addEntry(140, 554);
        this.addEntry(139, 554);
        this.addEntry(138, 554);
        this.addEntry(137, 554);
        this.addEntry(136, 554);
        this.addEntry(135, 554);
        this.addEntry(134, 554);
        this.addEntry(133, 554);
        this.addEntry(132, 554);
        this.commitEntry();
        this.setTitleSlot(28, 561);
        this.setCommandSlot(29, 562);
        this.setExtra(1001, 142, 0);
        this.commitEntry();
        this.setTitleSlot(33, 562);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 1003, 0);
        this.commitEntry();
        this.setTitleSlot(33, 563);
        this.setCommandSlot(70, 561);
        this.setExtra(1001, 117, 0);
        this.commitEntry();
        this.setTitleSlot(33, 43);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 143, 0);
        this.commitEntry();
        this.setTitleSlot(120, 556);
        this.setCommandSlot(70, 555);
        this.setExtra(1001, 147, 0);
        this.commitEntry();
        this.setTitleSlot(33, 0);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 1005, 0);
        this.commitEntry();
        this.setTitleSlot(33, 563);
        this.setCommandSlot(1000, 500);
        this.setExtra(1001, 117, 0);
        this.commitEntry();
    }

    /**
     * Builds screen 23 with one entry per turn slot, labelled by that slot's param and running
     * 534, which maps focus to slot focus + 1.
     */
    public void buildLevelMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 22);
        this.setExtra(BattleScene.getTurnEventValue1(), -1, 8192);

        for(int slot = 1; slot <= BattleScene.countTurnSlots(); ++slot) {
            this.addEntry(BattleScene.getTurnEventParam(slot), 534);
        }

        this.commitEntry();
    }

    /**
     * Builds screen 20 with one entry per plain slot ahead, each running 528 with focus + 1.
     * setExtra after the entries is fine because commitEntry reads params only at the end.
     */
    public void buildItemMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 18);

        for(int slot = 1; slot <= BattleScene.countPlainAhead(); ++slot) {
            this.addEntry(BattleScene.getStageParam(slot), 528);
        }

        this.setExtra(BattleScene.getStageEventValue1(), -1, 8192);
        this.commitEntry();
    }

    /**
     * Builds screen 19 without entries; slot 0's action depends on the event type (526, 546 or
     * 525) and the body id comes from getEventType2.
     */
    public void buildStartMenu() {
        switch(BattleScene.getEventType1()) {
        case 1:
        case 5:
            this.setTitleSlot(33, 526);
            break;
        case 2:
        case 4:
        case 6:
            this.setTitleSlot(33, 546);
            break;
        case 3:
            this.setTitleSlot(33, 525);
        }

        this.setCommandSlot(1000, 500);
        this.setExtra(-1, BattleScene.getEventType2(), 0);
        this.commitEntry();
    }

    /**
     * Builds screen 0; changeScreen runs it again on each visit, so the catalogUrl entry and the
     * 1001 entry follow the state at that moment. Flag 4 shows the logo above the list.
     */
    void buildOptionsMenu() {
        boolean showScores = GameConfig.hasHelp && !musicOff;
        this.setTitleSlot(33, 0);
        this.setCommandSlot(31, 6);
        this.setExtra(-1, -1, 4);
        this.addEntry(2, 531);
        this.addEntry(85, 530);
        this.addEntry(86, 22);
        this.addEntry(30, 2);
        if (IsoGameCanvas.catalogUrl != null) {
            this.addEntry(3, 12);
        }

        this.addEntry(87, 3);
        if (showScores) {
            this.addEntry(1001, 43);
        }

        this.addEntry(31, 6);
        this.commitEntry();
    }

    /**
     * Builds screen 4, which changeScreen rebuilds when screen 0 is requested during an active
     * menu without exitRequested. For gameType 2 the 549 entry appears when flags2 has bit 128 set
     * or its low nibble is not 1.
     */
    void buildSaveMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 504);
        this.setExtra(42, -1, 0);
        this.addEntry(43, 504);
        this.addEntry(45, 17);
        this.addEntry(30, 2);
        this.addEntry(87, 3);
        if (BattleScene.gameType == 2) {
            boolean flagged = (BattleScene.flags2 & 128) != 0;
            boolean lowNibbleOne = (BattleScene.flags2 & 15) == 1;
            if (flagged || !lowNibbleOne) {
                this.addEntry(296, 549);
            }
        }

        this.addEntry(44, 548);
        this.commitEntry();
    }

    /**
     * Builds screen 22. When canAdvanceAfterTurn is false or no option applies, the only entry is
     * 22 with action 500, so selecting it does nothing and key 2 leads to screen 0.
     */
    public void buildShopMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 0);
        int turnValue = BattleScene.getTurnEventValue1();
        this.setExtra(turnValue, -1, 8192);
        if (BattleScene.canAdvanceAfterTurn()) {
            boolean noOptions = true;
            if (BattleScene.hasLivingUnitAfter(turnValue)) {
                noOptions = false;
                this.addEntry(154, 532);
                this.addEntry(153, 533);
                this.addEntry(152, 23);
            }

            if (BattleScene.isStageCleared(turnValue)) {
                noOptions = false;
                this.addEntry(12, 24);
            }

            if (!noOptions) {
                this.addEntry(13, 25);
            } else {
                this.addEntry(22, 500);
                this.setTitleSlot(1000, 500);
            }
        } else {
            this.addEntry(22, 500);
            this.setTitleSlot(1000, 500);
        }

        this.commitEntry();
    }

    /**
     * Builds screen 18. The first entry opens screen 20 once the stage is 100% done, else runs
     * 523; entry 1009 needs getTypePercentAlive(1) at 100 and maxValueAhead 2; the 526 entry needs
     * modeCount to reach the stage's second event value, labelled 18 instead of 166 when the stage
     * value is 57.
     */
    public void buildBattleMenu() {
        this.setTitleSlot(33, 0);
        this.setCommandSlot(34, 0);
        int stageValue = BattleScene.getStageEventValue1();
        this.setExtra(stageValue, -1, 8192);
        if (BattleScene.tryAdvanceStage()) {
            int firstAction = BattleScene.getStagePercentDone() >= 100 ? 20 : 523;
            this.addEntry(1007, firstAction);
            this.addEntry(1008, 524);
            if (BattleScene.getTypePercentAlive(1) == 100 && BattleScene.maxValueAhead() == 2) {
                this.addEntry(1009, 524);
            }

            this.addEntry(165, 527);
            if (BattleScene.modeCount >= BattleScene.getStageEventValue2()) {
                if (stageValue != 57) {
                    this.addEntry(166, 526);
                } else {
                    this.addEntry(18, 526);
                }
            }
        } else {
            // When tryAdvanceStage fails only the inert 22/500 entry remains and slot 0 is inert
            // too.
            this.addEntry(22, 500);
            this.setTitleSlot(1000, 500);
        }

        this.commitEntry();
    }

    /**
     * Loads the menu graphics. Arrows, logo and portraits load only when absent; the bs set and
     * the newscaster image are loaded on every call. A failure for arrows or the bs set leaves
     * that field null, while portrait loading has no catch.
     */
    public void loadAssets() {
        if (arrowSprites == null) {
            try {
                Image arrows = IsoGameCanvas.loadImage("arrows.png");
                arrowSprites = new SpriteSet();
                arrowSprites.setImage(arrows);
                arrowSprites.loadParts("arrows.dat");
                arrowSprites.shift(0, 0);
                arrowSprites.setMirrored(false);
            } catch (Throwable error) {
                arrowSprites = null;
            }
        }

        if (IsoGameCanvas.backgroundImage == null) {
            IsoGameCanvas.backgroundImage = IsoGameCanvas.loadImage("logo.png");
        }

        if (portraitSprites == null) {
            portraitSprites = new SpriteSet();
            portraitSprites.setImage(IsoGameCanvas.loadImage("portraits.png"));
            portraitSprites.loadParts("portraits.dat");
            portraitSprites.shift(portraitSprites.getOriginX() / 2, portraitSprites.getOriginY() / 2);
        }

        try {
            // The bs set is created before loadBsPalette, which sets its image.
            bsSprites = new SpriteSet();
            loadBsPalette(IsoGameCanvas.savedSecondaryIndex);
            bsSprites.loadParts("bs.dat");
        } catch (Throwable error) {
            bsSprites = null;
        }

        this.newscasterImage = IsoGameCanvas.loadImage("newscaster.png");
    }

    /**
     * Rebuilds lines from the current screen's body string, adding extra text on screens 49 and
     * 59, and sets pageCount; synchronized with drawText, so drawing never sees lines while it is
     * being replaced.
     */
    synchronized void wrapText() {
        this.lines = null;
        String text = IsoGameCanvas.getString(this.getThirdArg(-1));
        if (text != null && text.length() != 0) {
            // Screen 49 adds the text of entry selectedTab from screen 48 in mode 2 or screen 55
            // otherwise, then string 150.
            if (this.screenId == 49) {
                int modeScreen = GameConfig.mode == 2 ? 48 : 55;
                text = text + "\n\n" + IsoGameCanvas.getString(this.getRawValue(modeScreen, this.selectedTab)) + "\n\n" + IsoGameCanvas.getString(150);
            }

            // Screen 59 adds the history entries joined by commas, or string 144 when the history
            // is empty.
            if (this.screenId == 59) {
                text = text + "\n\n";
                int count = GameConfig.history.size();
                if (count != 0) {
                    for(int index = 0; index < count; ++index) {
                        text = text + "" + GameConfig.history.elementAt(index);
                        if (index < count - 1) {
                            text = text + ",";
                        }
                    }
                } else {
                    text = text + "" + IsoGameCanvas.getString(144);
                }
            }

            this.lines = IsoGameCanvas.wrapText(text, 5, IsoGameCanvas.screenWidth);
            this.pageCount = 1;
            if (this.lines.length > this.visibleLines) {
                this.pageCount = this.lines.length - this.visibleLines + 1;
            }

        }
    }

    // Builds the text for dynamic string ids into dialogText and returns 999 for them.
    public int buildMessage(int id) {
        // message collects the text for ids 1007 to 1019 and suffix is added at the end. Example:
        // id 1008 with 75 percent of type 1 alive gives string 163 followed by " 1 (75%)". Ids
        // outside the switch reach the mode mappings below unchanged.
        StringBuffer message = null;
        String suffix = "";
        switch(id) {
        case 1007:
            message = new StringBuffer().append(IsoGameCanvas.getString(162));
            message.append(" (");
            message.append(BattleScene.getStagePercentDone());
            suffix = "%)";
            break;
        case 1008:
            message = new StringBuffer().append(IsoGameCanvas.getString(163));
            message.append(" 1");
            message.append(" (");
            message.append(BattleScene.getTypePercentAlive(1));
            suffix = "%)";
            break;
        case 1009:
            message = new StringBuffer().append(IsoGameCanvas.getString(163));
            message.append(" 2");
            message.append(" (");
            message.append(BattleScene.getTypePercentAlive(2));
            suffix = "%)";
            break;
        case 1010:
            message = new StringBuffer("1 ");
            suffix = IsoGameCanvas.getString(16);
            break;
        case 1011:
            message = new StringBuffer("2 ");
            suffix = IsoGameCanvas.getString(17);
            break;
        case 1012:
            message = new StringBuffer("3 ");
            suffix = IsoGameCanvas.getString(17);
            break;
        case 1013:
            // For FR the separator puts a no-break space before the colon. dialogText is built in
            // steps here and then starts message, so the final dialogText holds both these lines
            // and the bonus times added below.
            String separator = !IsoGameCanvas.language.equals("FR") ? ": " : "\u00a0: ";
            dialogText = IsoGameCanvas.getString(154) + "\n" + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(1, 0), true, true) + "\n";
            dialogText = dialogText + "\n" + IsoGameCanvas.getString(153) + "\n" + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(1, 1), true, true) + "\n";
            dialogText = dialogText + "\n" + IsoGameCanvas.getString(152) + "\n";

            for(int slot = 1; slot <= BattleScene.countTurnSlots(); ++slot) {
                dialogText = dialogText + IsoGameCanvas.getString(BattleScene.getTurnEventParam(slot)) + separator + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(slot, 2), true, true) + "\n";
            }

            message = new StringBuffer().append(dialogText + "\n" + IsoGameCanvas.getString(12) + "\n" + "1 " + IsoGameCanvas.getString(16) + separator + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(1, 3), true, true) + "\n" + "2 " + IsoGameCanvas.getString(17) + separator + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(2, 3), true, true) + "\n" + "3 " + IsoGameCanvas.getString(17) + separator + IsoGameCanvas.formatTime(BattleScene.getTurnEventValue(3, 3), true, true) + "\n");
            break;
        case 1014:
        case 1016:
            message = new StringBuffer().append(IsoGameCanvas.getString(14) + " " + IsoGameCanvas.formatTime(BattleScene.lastTime, true, true) + "\n" + IsoGameCanvas.getString(15) + " " + IsoGameCanvas.formatTime(BattleScene.bestTime, true, true) + "\n");
            break;
        case 1017:
            message = new StringBuffer().append(IsoGameCanvas.getString(308) + "\n" + IsoGameCanvas.getString(309) + "\n" + "$" + BattleScene.getCurrentUnit().selectedTab);
            break;
        case 1018:
            // Column 3 of the event row found from countTargetsAhead names a stage, whose
            // selectedTab is shown after "$"; 1019 uses the same lookup without string 308.
            int unitIndex = BattleScene.eventTable[BattleScene.findEventOfType(BattleScene.countTargetsAhead())][3];
            int reward = BattleScene.stages[unitIndex].selectedTab;
            message = new StringBuffer().append(IsoGameCanvas.getString(308) + "\n" + IsoGameCanvas.getString(309) + "\n" + "$" + reward);
            break;
        case 1019:
            int targetIndex = BattleScene.eventTable[BattleScene.findEventOfType(BattleScene.countTargetsAhead())][3];
            int targetReward = BattleScene.stages[targetIndex].selectedTab;
            message = new StringBuffer().append(IsoGameCanvas.getString(309) + "\n" + "$" + targetReward);
        }

        // Any id that produced a message returns 999, the value the caller gets for text held in
        // dialogText.
        if (message != null) {
            id = 999;
            dialogText = message.append(suffix).toString();
        }

        // 1020 shows string 109 and the player name cut to half of charWidth.
        if (id == 1020) {
            dialogText = IsoGameCanvas.getString(109) + " " + truncate(GameConfig.playerName, this.charWidth / 2);
            id = 999;
        }

        // 1001, 1002 and 1004 become fixed string ids by mode; in mode 0, 1001 and 1002 come back
        // unchanged.
        if (id == 1001) {
            if (GameConfig.mode == 2) {
                id = 98;
            }

            if (GameConfig.mode == 1) {
                id = 125;
            }

            if (GameConfig.mode == 3) {
                id = 126;
            }
        }

        if (id == 1002) {
            if (GameConfig.mode == 2) {
                id = 113;
            }

            if (GameConfig.mode == 1) {
                id = 145;
            }

            if (GameConfig.mode == 3) {
                id = 146;
            }
        }

        // 1003 gives string 116 in mode 1 and labelText through 999 in every other mode.
        if (id == 1003) {
            id = 116;
            if (GameConfig.mode != 1) {
                dialogText = GameConfig.labelText.toString();
                id = 999;
            }
        }

        if (id == 1004) {
            id = 127;
            if (GameConfig.mode == 2) {
                id = 71;
            }
        }

        // 1005 uses extraText when it is non-empty, else string 119.
        if (id == 1005) {
            if (GameConfig.extraText != null && GameConfig.extraText.length() > 0) {
                id = 999;
                dialogText = GameConfig.extraText.toString();
            } else {
                id = 119;
            }
        }

        return id;
    }

    /**
     * Dispatches a target: 500 does nothing, codes above 500 go to handleAction and codes below
     * 500 open that screen. Afterwards track 3 plays for every target except 500 and 1.
     */
    public void changeScreen(int target) {
        if (target != 500) {
            if (target < 500) {
                // While storageFull is set the request is parked in gameStage and screen 13 opens;
                // the flag is cleared, and action 522 from screen 13 returns to the parked screen.
                // With dirtyFlag set outside an active menu the code passes through mapOverlayCode
                // first.
                if (!IsoGameCanvas.storageFull) {
                    if (IsoGameCanvas.dirtyFlag && !IsoGameCanvas.menuActive) {
                        target = IsoGameCanvas.mapOverlayCode(target);
                    }
                } else {
                    IsoGameCanvas.gameStage = target;
                    target = 13;
                    IsoGameCanvas.storageFull = false;
                }
            }

            // Checked again after the mapping above, so a mapped code of 500 or more goes to
            // handleAction.
            if (target < 500) {
                this.scrollOffset = 0;
                int screen = target;
                // During an active menu screen 0 is replaced by 5 when exitRequested is set, else
                // by 4.
                if (target == 0 && IsoGameCanvas.menuActive) {
                    screen = IsoGameCanvas.exitRequested ? 5 : 4;
                }

                this.setBounds(IsoGameCanvas.screenHeight * 3 / 20, IsoGameCanvas.screenHeight * 17 / 20);
                // Dynamic screens are rebuilt in their own row: itemCount points at that row
                // before the build method's commitEntry, so the new row replaces the one built
                // earlier.
                if (screen == 4) {
                    this.itemCount = 4;
                    this.buildSaveMenu();
                }

                switch(screen) {
                case 18:
                    BattleScene.stage = BattleScene.eventIndex;
                    this.itemCount = 18;
                    this.buildBattleMenu();
                    break;
                case 19:
                    IsoGameCanvas.clearHint();
                    this.itemCount = 19;
                    this.buildStartMenu();
                    break;
                case 20:
                    this.itemCount = 20;
                    this.buildItemMenu();
                    break;
                case 21:
                    this.itemCount = 21;
                    this.buildSlotMenu();
                    break;
                case 22:
                    this.itemCount = 22;
                    this.buildShopMenu();
                    break;
                case 23:
                    this.itemCount = 23;
                    this.buildLevelMenu();
                    break;
                case 24:
                    this.itemCount = 24;
                    this.buildPauseMenu();
                    break;
                case 25:
                    this.itemCount = 25;
                    this.buildMainMenu();
                }

                // Screen 0 also resets the cursor before rebuilding.
                if (screen == 0) {
                    this.cursor = 0;
                    this.itemCount = 0;
                    this.buildOptionsMenu();
                }

                menuTimestamp = IsoGameCanvas.getElapsedMillis();
                this.focus = 0;
                this.screenId = screen;
                this.menuLength = this.getItemCount(-1);
                // Soft key labels are the string parts of slots 0 and 1.
                IsoGameCanvas.setSoftKeys(this.getRawValue(-1, -1), this.getRawValue(-1, -2));
                // cursor and entryCount are cleared on every screen build; screens 36 and 37 set
                // them again below.
                if (true) {
                    this.cursor = 0;
                    this.entryCount = 0;
                }

                // Flag 1024 measures the widest entry text for the centring on screens 48 and 55.
                if (this.hasFlag(-1, 1024)) {
                    int index = 0;
                    this.maxTextWidth = 0;

                    for(int count = this.getItemCount(screen); index < count; ++index) {
                        int textWidth = IsoGameCanvas.measureString(IsoGameCanvas.getString(this.getRawValue(screen, index)));
                        if (textWidth > this.maxTextWidth) {
                            this.maxTextWidth = textWidth;
                        }
                    }
                }

                if (screen == 55 || screen == 48) {
                    // Example: width 176 and widest entry 80 give centerX 48. Mode 3 starts focus
                    // on entry 5 of screen 55.
                    this.centerX = (IsoGameCanvas.screenWidth - this.maxTextWidth) / 2;
                    if (screen == 55 && GameConfig.mode == 3) {
                        this.focus = 5;
                    }
                }

                // Each ranking row takes two text lines, name and score, hence the doubled height.
                // Example: text height 12 gives rows of 30, screen height 208 a view of 138 and 4
                // rows per page, and 10 entries give 3 pages.
                if (screen == 44) {
                    GameConfig.rowHeight = (3 + IsoGameCanvas.height) * 2;
                    GameConfig.viewHeight = IsoGameCanvas.screenHeight * 2 / 3;
                    this.lastValue = GameConfig.viewHeight / GameConfig.rowHeight;
                    this.pageCount = GameConfig.totalEntries / this.lastValue;
                    if (GameConfig.totalEntries % this.lastValue != 0) {
                        ++this.pageCount;
                    }

                    String header = IsoGameCanvas.getString(123) + " " + GameConfig.rankings.size;
                    // With no rankings the header shows string 124 instead of the count.
                    if (GameConfig.rankings.size < 1) {
                        header = IsoGameCanvas.getString(124);
                    }

                    this.lines = IsoGameCanvas.wrapText(header, 5, IsoGameCanvas.screenWidth);
                }

                // Screen 37 offers visibleRows palettes and starts on the unbought choice if any,
                // else the stored one, loading its palette at once.
                if (this.screenId == 37) {
                    this.entryCount = visibleRows;
                    this.cursor = this.savedIndex == -1 ? IsoGameCanvas.savedSecondaryIndex : this.savedIndex;
                    loadBsPalette(this.cursor);
                }

                // Screen 36 offers the four boards and starts on the last board viewed, else
                // lastIndex2, building the preview at once.
                if (this.screenId == 36) {
                    this.entryCount = titleStringIds.length;
                    this.cursor = this.pendingIndex == -1 ? BattleScene.lastIndex2 : this.pendingIndex;
                    this.openMapScene();
                }

                // Body text is wrapped last, after setBounds above has set visibleLines.
                if (this.getThirdArg(-1) != -1) {
                    this.wrapText();
                }
            } else {
                this.handleAction(target);
            }

            if (target != 1) {
                IsoGameCanvas.playTrack(3, 2 | IsoGameCanvas.trackPriorityRange, false);
            }

        }
    }

    /**
     * Draws the visible window of lines centred in the area from setBounds and returns the y below
     * the last line, or 0 without text. Flag 2 selects anchor 4. Example: three lines of 15 in an
     * area from 31 with height 145 start at y 81.
     */
    synchronized int drawText(Graphics graphics) {
        if (this.lines != null) {
            int anchor;
            if (!this.hasFlag(-1, 2)) {
                anchor = 1;
            } else {
                anchor = 4;
            }

            int shownLines = this.lines.length;
            int firstLine = this.scrollOffset;
            boolean scrollable = this.lines.length > this.visibleLines;
            if (scrollable) {
                shownLines = this.visibleLines;
            }

            // Up arrow while earlier lines are hidden; the down arrow below appears unless the
            // last line is in view.
            if (scrollable && firstLine != 0) {
                drawSideArrows(graphics, IsoGameCanvas.screenHeight * 35 / 40, -1, -1);
            }

            int y = this.leftX + (this.width - this.lineHeight * shownLines) / 2;

            for(int index = firstLine; index < firstLine + shownLines; ++index) {
                if (this.lines[index] != null) {
                    IsoGameCanvas.drawAligned(graphics, this.lines[index], 5, y, anchor);
                    y += IsoGameCanvas.height + 3;
                }
            }

            if (scrollable && firstLine != this.lines.length - this.visibleLines) {
                drawSideArrows(graphics, -1, IsoGameCanvas.screenHeight * 37 / 40, -1);
            }

            return y;
        } else {
            return 0;
        }
    }

    // Draws screen specific extras; returns true when the newscaster view replaced the menu.
    public static boolean drawOverlay(MenuScreen menu, Graphics graphics, int y) {
        // portrait and opponent select portrait parts; an opponent of 15 means none, so only one
        // portrait is drawn.
        boolean newsShown = false;
        boolean showPortraits = false;
        int portrait = 0;
        int opponent = 15;
        // Screen 18 shows modeCount against the stage's second event value, the same comparison
        // buildBattleMenu makes for its 526 entry.
        if (menu.screenId == 18) {
            if (BattleScene.tryAdvanceStage()) {
                IsoGameCanvas.drawAligned(graphics, "$" + BattleScene.modeCount + "/" + "$" + BattleScene.getStageEventValue2(), 0, y, 1);
            }
        } else if (menu.screenId == 19) {
            int eventType = BattleScene.getEventType1();
            if (eventType == 1 || eventType == 2 || eventType == 3 || eventType == 4) {
                portrait = BattleScene.getEventLowNibble();
                opponent = BattleScene.getEventHighNibble();
                showPortraits = true;
            } else {
                // Other event types on screen 19 show the newscaster image centred with the hint,
                // and the true result makes paintScreen skip the body text and list.
                if (menu.newscasterImage != null) {
                    int imageX = IsoGameCanvas.centerX - menu.newscasterImage.getWidth() / 2;
                    int imageY = IsoGameCanvas.centerY - menu.newscasterImage.getHeight() / 2;
                    graphics.drawImage(menu.newscasterImage, imageX, imageY, 0);
                }

                newsShown = true;
                IsoGameCanvas.drawHint(graphics);
            }
        } else if (menu.screenId == 28 || menu.screenId == 26 || menu.screenId == 27) {
            portrait = BattleScene.getCurrentLowNibble();
            showPortraits = true;
        } else if (menu.screenId == 29) {
            portrait = BattleScene.getCurrentHighNibble();
            showPortraits = true;
        } else if (menu.screenId == 30 || menu.screenId == 31) {
            portrait = 2;
            showPortraits = true;
        }

        if (showPortraits) {
            int portraitY = portraitSprites.getOriginY() / 2;
            int portraitX = portraitSprites.getOriginX() / 2;
            // Portrait 0 stands on the left with the opponent on the right, any other portrait on
            // the right with the opponent on the left; part 11 goes between them only when an
            // opponent is shown.
            if (portrait == 0) {
                portraitSprites.drawPart(graphics, portrait, portraitX, portraitY, false);
                if (opponent != 15) {
                    portraitSprites.drawPart(graphics, opponent, IsoGameCanvas.screenWidth - portraitX, portraitY, false);
                }
            } else {
                portraitSprites.drawPart(graphics, portrait, IsoGameCanvas.screenWidth - portraitX, portraitY, false);
                if (opponent != 15) {
                    portraitSprites.drawPart(graphics, opponent, portraitX, portraitY, false);
                }
            }

            if (opponent != 15) {
                portraitSprites.drawPart(graphics, 11, IsoGameCanvas.centerX, portraitY, false);
            }
        }

        if (GameConfig.mode != 0) {
            if (menu.screenId == 45) {
                // Name boxes are ten 'W' widths wide and two text heights tall; the label, box,
                // label and box block spans six text heights centred vertically, and textOffset
                // centres the text in its box.
                int boxWidth = IsoGameCanvas.drawChar((Graphics)null, 'W', 0, 0) * 10;
                int boxX = (IsoGameCanvas.screenWidth - boxWidth) / 2;
                int boxHeight = IsoGameCanvas.height * 16 / 8;
                int blockHeight = IsoGameCanvas.height * 6;
                int labelY = IsoGameCanvas.screenHeight / 2 - blockHeight / 2;
                int textOffset = (boxHeight - IsoGameCanvas.height) / 2;
                String firstName = GameConfig.nameB.toString();
                String secondName = GameConfig.nameA.toString();
                String firstLabel = IsoGameCanvas.getString(112);
                String secondLabel = IsoGameCanvas.getString(115);
                IsoGameCanvas.drawAligned(graphics, firstLabel, menu.anchorX, labelY, 1);
                int boxY = labelY + IsoGameCanvas.height * 3 / 2;
                // Only the name being edited gets a frame and, below ten characters, a trailing
                // underscore ((char)95) while blinkTick is below 8 or a space ((char)32) after;
                // the second name appends the same characters as strings.
                if (GameConfig.editingName) {
                    graphics.setColor(0);
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    if (firstName.length() < 10) {
                        firstName = firstName + (char)(GameConfig.blinkTick < 8 ? 95 : 32);
                    }
                }

                IsoGameCanvas.drawAligned(graphics, firstName, menu.anchorX, boxY + textOffset, 1);
                // The second label and box appear only outside mode 2.
                if (GameConfig.mode != 2) {
                    int secondLabelY = boxY + IsoGameCanvas.height * 3;
                    IsoGameCanvas.drawAligned(graphics, secondLabel, menu.anchorX, secondLabelY, 1);
                    int secondBoxY = secondLabelY + IsoGameCanvas.height * 3 / 2;
                    if (!GameConfig.editingName) {
                        graphics.setColor(0);
                        graphics.drawRect(boxX, secondBoxY, boxWidth, boxHeight);
                        if (secondName.length() < 10) {
                            secondName = secondName + (GameConfig.blinkTick < 8 ? "_" : " ");
                        }
                    }

                    IsoGameCanvas.drawAligned(graphics, secondName, menu.anchorX, secondBoxY + textOffset, 1);
                }
            }

            if (menu.screenId == 44) {
                int columnX = IsoGameCanvas.centerX;
                int rowHeight = GameConfig.rowHeight;
                // The minus binds tighter than >>, so this halves the height left after lastValue
                // rows and centres the page.
                int rowY = IsoGameCanvas.screenHeight - menu.lastValue * rowHeight >> 1;
                if (GameConfig.totalEntries >= 1) {
                    // Arrows appear only when entries exceed one page, with no up arrow on the
                    // first page and no down arrow on the last.
                    if (GameConfig.totalEntries > menu.lastValue) {
                        int upY = IsoGameCanvas.screenHeight * 35 / 40;
                        int downY = IsoGameCanvas.screenHeight * 37 / 40;
                        if (menu.scrollOffset == 0) {
                            upY = -1;
                        }

                        if (menu.scrollOffset == menu.pageCount - 1) {
                            downY = -1;
                        }

                        drawSideArrows(graphics, upY, downY, -1);
                    }

                    drawLines(graphics, menu.lines, 5, menu.padding, 1);
                    // Shows page scrollOffset, capped at 10 entries and at rankings.count.
                    // Example: 4 rows per page on page 2 gives entries 8 up to 12, cut to 10, so
                    // ranks 9 and 10.
                    int entry = menu.lastValue * menu.scrollOffset;
                    int end = entry + menu.lastValue;
                    if (end > 10) {
                        end = 10;
                    }

                    if (end > GameConfig.rankings.count) {
                        end = GameConfig.rankings.count;
                    }

                    for(; entry < end; ++entry) {
                        IsoGameCanvas.drawAligned(graphics, "" + (entry + 1) + ". ", 10, rowY, 4);
                        // Name cut to 5/8 of charWidth, with the score half a row below.
                        IsoGameCanvas.drawAligned(graphics, truncate(GameConfig.rankings.names[entry], menu.charWidth * 5 / 8) + ":", columnX, rowY, 1);
                        int scoreY = rowY + rowHeight / 2;
                        IsoGameCanvas.drawAligned(graphics, "" + GameConfig.rankings.scores[entry], columnX, scoreY, 1);
                        rowY = scoreY + rowHeight / 2;
                    }
                } else {
                    // Without rankings, string 121 is wrapped into the middle of the screen.
                    drawLines(graphics, IsoGameCanvas.wrapTextPx(IsoGameCanvas.getString(121), 5, IsoGameCanvas.screenWidth), 5, IsoGameCanvas.screenHeight >> 1, 1);
                }
            }
        }

        return newsShown;
    }

    /**
     * Paints the current screen: clears to black, draws extras for screens 18, 22, 25, 41, 36 and
     * 37, then logo or header, drawOverlay, body text and the entry list with its highlight bar,
     * and the soft keys last. Nothing is drawn while screenId is -1.
     */
    public void paintScreen(Graphics graphics) {
        int highlightRow = this.focus;
        int menuCenterY = IsoGameCanvas.screenHeight >> 1;
        int y = 1;
        int firstRow = 0;
        if (this.screenId != -1) {
            // Flag 4 with a loaded logo draws it; headerBottom, the top divider on screens 36 and
            // 37, then sits 10% below the logo height, else below the padded header line.
            boolean showLogo = IsoGameCanvas.backgroundImage != null && this.hasFlag(-1, 4);
            int headerBottom = this.padding * 2 + IsoGameCanvas.height;
            if (showLogo) {
                headerBottom = IsoGameCanvas.backgroundImage.getHeight() * 110 / 100 + 1;
            } else {
                y = IsoGameCanvas.screenHeight / 8;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
            if (this.screenId == 18 || this.screenId == 22 || this.screenId == 41 || this.screenId == 25) {
                drawCorners(graphics, IsoGameCanvas.screenWidth / 20, IsoGameCanvas.screenHeight / 4);
            }

            if (this.screenId == 36 || this.screenId == 37) {
                // Screens 36 and 37 put dividers at headerBottom and one and a half text heights
                // above the bottom; contentBottom lies another one and a half heights higher.
                int footerTop = IsoGameCanvas.screenHeight - IsoGameCanvas.height * 3 / 2;
                graphics.setColor(16777215);
                graphics.drawLine(0, headerBottom, IsoGameCanvas.screenWidth, headerBottom);
                graphics.drawLine(0, footerTop, IsoGameCanvas.screenWidth, footerTop);
                int contentBottom = footerTop - IsoGameCanvas.height * 3 / 2;
                if (this.screenId == 37) {
                    // Screen 37 shows the current board's price and the money on the right, the
                    // recoloured sprite centred between the dividers with arrows halfway to the
                    // screen edge, and the board name on the price line.
                    int priceY = headerBottom + IsoGameCanvas.height / 2;
                    IsoGameCanvas.drawAligned(graphics, "$" + this.itemCosts[BattleScene.lastIndex2], IsoGameCanvas.screenWidth, priceY, 8);
                    IsoGameCanvas.drawAligned(graphics, "$" + BattleScene.modeCount, IsoGameCanvas.screenWidth, contentBottom, 8);
                    int spriteY = headerBottom + (footerTop - headerBottom - bsSprites.getHeight(0)) / 2;
                    int middleY = headerBottom + (footerTop - headerBottom) / 2;
                    int spriteX = IsoGameCanvas.centerX - bsSprites.getWidth(0) / 2;
                    bsSprites.drawPart(graphics, 0, spriteX, spriteY, false);
                    drawCorners(graphics, spriteX / 2, middleY);
                    IsoGameCanvas.drawString(graphics, IsoGameCanvas.getString(titleStringIds[BattleScene.lastIndex2]), IsoGameCanvas.height / 2, priceY);
                }

                if (this.screenId == 36) {
                    // Screen 36 lays out the area between headerBottom and contentBottom in
                    // percentages: a black band from 8% to 36%, a coloured banner over its first
                    // 23%, and a stats panel from 40% covering 57%, or reaching the footer divider
                    // on screens up to 128 px high. Example: an area of 100 gives a banner at 8 to
                    // 31 and stats at 40 to 97.
                    int boardIndex = this.cursor;
                    graphics.setColor(0);
                    ++headerBottom;
                    int areaHeight = contentBottom - headerBottom;
                    int bannerY = areaHeight * 8 / 100 + headerBottom;
                    graphics.fillRect(0, bannerY, IsoGameCanvas.screenWidth, areaHeight * 28 / 100);
                    int statsTop = headerBottom + areaHeight * 40 / 100;
                    graphics.fillRect(0, statsTop, IsoGameCanvas.screenWidth, contentBottom - statsTop);
                    int bannerHeight = areaHeight * 23 / 100;
                    graphics.setColor(5073016);
                    graphics.fillRect(0, bannerY, IsoGameCanvas.screenWidth, bannerHeight);
                    int statsHeight = areaHeight * 57 / 100;
                    if (IsoGameCanvas.screenHeight <= 128) {
                        statsHeight = footerTop - 1 - statsTop;
                    }

                    graphics.setColor(3099226);
                    int nameId = 22;
                    graphics.fillRect(0, statsTop, IsoGameCanvas.screenWidth, statsHeight);
                    int nameY = bannerY + bannerHeight / 2 - IsoGameCanvas.height / 2;
                    // Boards whose cleared flag is unset show string 22 in place of their name.
                    if (cleared[boardIndex]) {
                        nameId = titleStringIds[boardIndex];
                    }

                    int labelWidth = 0;
                    IsoGameCanvas.drawString(graphics, IsoGameCanvas.getString(nameId), IsoGameCanvas.screenWidth * 3 / 10, nameY);
                    scene.draw(graphics, IsoGameCanvas.screenWidth * 2 / 10, bannerY + bannerHeight / 2);
                    drawCorners(graphics, 5, bannerY + bannerHeight / 2);
                    int[] labelIds = new int[]{292, 291, 289, 290};
                    int[] barColors = new int[]{14614569, 9830424, 6261445, 3294101, 7914608, 29988};

                    // Bars start after the widest of the four labels plus two text heights, so all
                    // bars line up.
                    for(int index = 0; index < labelIds.length; ++index) {
                        int textWidth = IsoGameCanvas.measureString(IsoGameCanvas.getString(labelIds[index]));
                        if (labelWidth < textWidth) {
                            labelWidth = textWidth;
                        }
                    }

                    int barX = labelWidth + IsoGameCanvas.height * 2;

                    for(int row = 0; row < labelIds.length; ++row) {
                        String label = IsoGameCanvas.getString(labelIds[row]);
                        // Rows are spread evenly at (row + 1) / 5 of the panel height. Row 0 shows
                        // string 293 only for the cleared board that is lastIndex2; rows 1 to 3
                        // are bars.
                        int rowY = statsTop + statsHeight * (row + 1) / (labelIds.length + 1);
                        if (row != 0) {
                            IsoGameCanvas.drawString(graphics, label, IsoGameCanvas.height / 2, rowY - IsoGameCanvas.height / 2);
                            int barY = rowY - IsoGameCanvas.height / 2;
                            int barWidth = IsoGameCanvas.screenWidth * 19 / 20 - barX;
                            int barHeight = IsoGameCanvas.height;
                            int innerWidth = barWidth - 3;
                            graphics.setColor(16777215);
                            graphics.drawRect(barX, barY, barWidth, barHeight);
                            // Each bar uses a colour pair, background at index (row - 1) * 2 + 1
                            // and fill at (row - 1) * 2, and fills its stat percentage of the
                            // inner width. Example: board 1, row 2 reads itemSubValues[4], 60, and
                            // fills 60% of the bar.
                            graphics.setColor(barColors[(row - 1) * 2 + 1]);
                            graphics.fillRect(barX + 2, barY + 2, innerWidth, barHeight - 3);
                            int fillWidth = innerWidth * this.itemSubValues[boardIndex * 3 + (row - 1)] / 100;
                            graphics.setColor(barColors[(row - 1) * 2]);
                            graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 3);
                        } else if (cleared[boardIndex] && boardIndex == BattleScene.lastIndex2) {
                            IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.getString(293), IsoGameCanvas.screenWidth / 2, rowY - IsoGameCanvas.height / 2, 1);
                        }
                    }
                }
            }

            int rowCount = this.menuLength;
            int rowHeight = IsoGameCanvas.height + 5;
            if (showLogo) {
                graphics.drawImage(IsoGameCanvas.backgroundImage, (IsoGameCanvas.screenWidth - IsoGameCanvas.backgroundImage.getWidth()) / 2, y, 0);
                y += IsoGameCanvas.backgroundImage.getHeight();
                // With the logo the list is centred between the logo bottom and 9/10 of the screen
                // height.
                menuCenterY = y + (IsoGameCanvas.screenHeight * 9 / 10 - y) / 2;
            } else if (this.getSecondArg(-1) != -1) {
                IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.getString(this.getSecondArg(-1)), 0, this.padding, 1);
            }

            boolean overlayShown = drawOverlay(this, graphics, y);
            if (!overlayShown) {
                if (this.menuLength != 0) {
                    // A list taller than 6/10 of the screen shows a window of rowCount rows that
                    // slides once focus passes it, keeping focus on the bottom row. Example: 8
                    // entries, row height 17 and screen height 208 give 131 > 124, so 7 rows;
                    // focus 7 shows rows 1 to 7 with the bar on the seventh.
                    int menuHeight = this.menuLength * rowHeight - 5;
                    int maxHeight = IsoGameCanvas.screenHeight * 6 / 10;
                    if (menuHeight > maxHeight) {
                        rowCount = maxHeight / rowHeight;
                        menuHeight = rowCount * rowHeight - 5;
                        if (this.focus != this.menuLength - 1) {
                            drawSideArrows(graphics, -1, IsoGameCanvas.screenHeight * 9 / 10, -1);
                        }

                        if (this.focus >= rowCount) {
                            firstRow = this.focus - rowCount + 1;
                            highlightRow = rowCount - 1;
                            rowCount += firstRow;
                            drawSideArrows(graphics, IsoGameCanvas.screenHeight * 35 / 40, -1, -1);
                        }
                    }

                    // The list is centred vertically on menuCenterY.
                    y = menuCenterY - menuHeight / 2;
                }

                if (this.getThirdArg(-1) != -1) {
                    // With body text the list starts one row below the text instead.
                    y = rowHeight + this.drawText(graphics);
                }

                if (rowCount != 0) {
                    int barHeight = IsoGameCanvas.height + 4;
                    // Flag 4096 hides the bar. The bar is black with a white strip a quarter text
                    // height tall above and below it, drawn as a white rectangle partly covered by
                    // a shorter black one.
                    if (!this.hasFlag(-1, 4096)) {
                        int edge = IsoGameCanvas.height / 4;
                        int barY = y + highlightRow * rowHeight - 2;
                        graphics.setColor(16777215);
                        graphics.fillRect(-1, barY - 1, IsoGameCanvas.screenWidth + 1, barHeight + edge);
                        graphics.setColor(0);
                        graphics.fillRect(-1, barY - 1 + edge, IsoGameCanvas.screenWidth + 1, barHeight - edge);
                    }

                    // firstRow serves as the loop index, and y advances by drawTextLine's row
                    // step.
                    for(; firstRow < rowCount; ++firstRow) {
                        String text = IsoGameCanvas.getString(this.getRawValue(-1, firstRow));
                        int advance;
                        if (this.isLocked(firstRow)) {
                            String toggleText = IsoGameCanvas.getString(this.getRawValue(-1, firstRow));
                            // Sound toggle entries get string 36 appended while sound is off and
                            // 37 while it is on.
                            if (this.getValue(-1, firstRow) == 551) {
                                toggleText = toggleText + " " + IsoGameCanvas.getString(36 + (!IsoGameCanvas.soundEnabled ? 0 : 1));
                            }

                            advance = this.drawTextLine(graphics, toggleText, y);
                        } else {
                            advance = this.drawTextLine(graphics, text, y);
                        }

                        y += advance;
                    }
                }
            }

            IsoGameCanvas.drawSoftKeys(graphics);
        }

    }

    static {
        bsSprites = null;
        portraitSprites = null;
        hasSaveSlot = false;
        // Five palettes on screen 37, one per palette file in loadBsPalette.
        visibleRows = 5;
    }
}
