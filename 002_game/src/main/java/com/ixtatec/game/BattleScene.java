package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

/**
 * In-race scene: draws the track, the objective markers and the HUD, and
 * manages the track-side agents spawned from tile data.
 */
public final class BattleScene {
    private static AnimationPlayer[] buffs = new AnimationPlayer[20];
    private static int[] buffs_visible = new int[20];
    private static int[] buffX = new int[20];
    public static int panelWidth;
    public static int centerY;
    public static int trackBottom;
    public static int messageY;
    public static int hudHeight;
    public static int startTime;
    public static int stopTime;
    /**
     * Bits used here: 2 enables finish markers, 4 enables ring segments, 16 skips blocked entries,
     * 32 skips entries behind the player, and 64 culls rings that are behind and off screen.
     */
    public static int flags;
    /**
     * Bit 128 pins markers in place and stops pick and drop tracking.
     */
    public static int flags2;
    public static int state;
    public static int modeCount;
    public static boolean pausePending;
    public static boolean resumePending;
    private SpriteSheet markerSprite;
    private AnimationPlayer markerAnim;
    public SpriteSheet hudSprite;
    public boolean pendingB;
    public boolean doubleSpeed;
    public int maxStage;
    public UnitAgent[] companions;
    public UnitAgent[] ringSegments;
    public UnitAgent[] finishMarkers;
    Board board;
    boolean bonusUnlocked;
    int frameCounter;
    int lastFrame;
    int focusMark;
    int energy;
    int pickX;
    int pickY;
    int dropX;
    int dropY;

    /**
     * Returns null for type 5 when lastValue is not 1 or 2, and for every type not listed. Types 8
     * to 11 add a second line and the unit's menuLength as a time.
     */
    public static String playStatusLabel() {
        int currentUnitType = getCurrentUnitType();
        MenuScreen currentUnit = getCurrentUnit();
        if (currentUnitType != 2) {
            if (currentUnitType != 6) {
                if (currentUnitType != 3) {
                    if (currentUnitType != 4) {
                        if (currentUnitType != 5) {
                            if (currentUnitType == 8) {
                                return IsoGameCanvas.getString(299) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 9) {
                                return IsoGameCanvas.getString(300) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 10) {
                                return IsoGameCanvas.getString(298) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 11) {
                                return IsoGameCanvas.getString(53) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                        } else {
                            if (currentUnit.lastValue == 1) {
                                return IsoGameCanvas.getString(304);
                            }
                            if (currentUnit.lastValue == 2) {
                                return IsoGameCanvas.getString(305);
                            }
                        }
                        return null;
                    }
                    return IsoGameCanvas.getString(302);
                }
                return IsoGameCanvas.getString(301);
            }
            return IsoGameCanvas.getString(303);
        }
        return IsoGameCanvas.getString(306);
    }

    public final void drawBattleScene(Graphics graphics) {
        graphics.setColor(0);
        Director.drawLayer(graphics);
        int currentUnitType = getCurrentUnitType();
        if (currentUnitType == 5 || currentUnitType == 8) {
            MenuScreen currentUnit = getCurrentUnit();
            int findObjectByType = Director.tileMap.findObjectByType(currentUnit.anchorX);
            if (findObjectByType != -1 && markerSprite != null) {
                int objectType = Director.tileMap.getObjectType(findObjectByType);
                graphics.setColor(16711680);
                // Any lastValue other than 1, 2 or 3 draws like case 2: only the first point not
                // yet reached.
                switch (currentUnit.lastValue) {
                    case 1:
                        if (board.reached != null && !board.reached[0]) {
                            int pixelX = Director.pixelX(findObjectByType, 0);
                            int pixelY = Director.pixelY(findObjectByType, 0);
                            markerSprite.drawPart(graphics, 0, pixelX, pixelY, false);
                            markerAnim.setPosition(pixelX, pixelY);
                            markerAnim.drawFrame(graphics);
                        }
                        break;
                    case 2:
                        // only the first point not yet reached
                        if (board.reached != null) {
                            // The loop bound comes from the tile object, not from reached.length.
                            // reached must hold at least objectType entries.
                            for (int i3 = 0; i3 < objectType; i3++) {
                                if (!board.reached[i3]) {
                                    int pixelX = Director.pixelX(findObjectByType, i3);
                                    int pixelY = Director.pixelY(findObjectByType, i3);
                                    markerSprite.drawPart(graphics, 0, pixelX, pixelY, false);
                                    markerAnim.setPosition(pixelX, pixelY);
                                    markerAnim.drawFrame(graphics);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        // every point not yet reached
                        if (board.reached != null) {
                            for (int i4 = 0; i4 < objectType; i4++) {
                                if (!board.reached[i4]) {
                                    int pixelX = Director.pixelX(findObjectByType, i4);
                                    int pixelY = Director.pixelY(findObjectByType, i4);
                                    markerSprite.drawPart(graphics, 0, pixelX, pixelY, false);
                                    markerAnim.setPosition(pixelX, pixelY);
                                    markerAnim.drawFrame(graphics);
                                }
                            }
                        }
                        break;
                    default:
                        if (board.reached != null) {
                            for (int i5 = 0; i5 < objectType; i5++) {
                                if (!board.reached[i5]) {
                                    int pixelX = Director.pixelX(findObjectByType, i5);
                                    int pixelY = Director.pixelY(findObjectByType, i5);
                                    markerSprite.drawPart(graphics, 0, pixelX, pixelY, false);
                                    markerAnim.setPosition(pixelX, pixelY);
                                    markerAnim.drawFrame(graphics);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Type 6 draws every point of the object, whether reached or not.
        if (markerSprite != null && getCurrentUnitType() == 6) {
            MenuScreen currentUnit2 = getCurrentUnit();
            int findObjectByType2 = Director.tileMap.findObjectByType(currentUnit2.anchorX);
            if (findObjectByType2 != -1) {
                int i6 = 0;
                int objectType = Director.tileMap.getObjectType(findObjectByType2);
                graphics.setColor(16711680);
                for (; i6 < objectType; i6++) {
                    int pixelX2 = Director.pixelX(findObjectByType2, i6);
                    int pixelY2 = Director.pixelY(findObjectByType2, i6);
                    markerSprite.drawPart(graphics, 0, pixelX2, pixelY2, false);
                    markerAnim.setPosition(pixelX2, pixelY2);
                    markerAnim.drawFrame(graphics);
                }
            }
        }
        if (getCurrentUnitType() == 3 && getCurrentUnit().maxTextWidth == 2) {
            for (int i8 = 0; i8 < companions.length; i8++) {
                int findObjectByType3 = Director.tileMap.findObjectByType(companions[i8].targetId);
                if (findObjectByType3 != -1 && markerSprite != null) {
                    int objectType2 = Director.tileMap.getObjectType(findObjectByType3);
                    graphics.setColor(16711680);
                    // Each companion's marker sits on the last point of its target object.
                    int pixelX3 = Director.pixelX(findObjectByType3, objectType2 - 1);
                    int pixelY3 = Director.pixelY(findObjectByType3, objectType2 - 1);
                    markerSprite.drawPart(graphics, 0, pixelX3, pixelY3, false);
                    markerAnim.setPosition(pixelX3, pixelY3);
                    markerAnim.drawFrame(graphics);
                }
            }
        }
        if (markerSprite != null && getCurrentUnitType() == 4) {
            MenuScreen currentUnit3 = getCurrentUnit();
            if (getCurrentUnit().lastAction == 2) {
                int findObjectByType4 = Director.tileMap.findObjectByType(currentUnit3.anchorX);
                if (findObjectByType4 != -1) {
                    graphics.setColor(16711680);
                    int pixelX4 = Director.pixelX(findObjectByType4, 0);
                    int pixelY4 = Director.pixelY(findObjectByType4, 0);
                    markerSprite.drawPart(graphics, 0, pixelX4, pixelY4, false);
                    markerAnim.setPosition(pixelX4, pixelY4);
                    markerAnim.drawFrame(graphics);
                }
            }
        }
        // Draw order sets layering. Ground effects go under the agents, and sparks and hood smoke
        // go over the board. The HUD and text are drawn last.
        drawEffects(graphics, "dust");
        drawEffects(graphics, "tyresmoke");
        if (ringSegments != null) {
            for (int i9 = 0; i9 < ringSegments.length; i9++) {
                if (ringSegments[i9].hasTarget()) {
                    ringSegments[i9].draw(graphics);
                }
            }
        }
        if (finishMarkers != null) {
            for (int i10 = 0; i10 < finishMarkers.length; i10++) {
                if (finishMarkers[i10].hasTarget()) {
                    finishMarkers[i10].draw(graphics);
                }
            }
        }
        if (companions != null) {
            for (int i11 = 0; i11 < companions.length; i11++) {
                if (companions[i11].hasTarget()) {
                    companions[i11].draw(graphics);
                }
            }
        }
        Director.tileMap.drawMarkers(graphics);
        board.drawBoard(graphics);
        // In state 10, the marker animation follows the player's centre.
        if (state == 10 && markerAnim != null) {
            markerAnim.setPosition(Director.toPixelX(board.getCenterX()), Director.toPixelY(board.getCenterY()));
            markerAnim.drawFrame(graphics);
        }
        drawEffects(graphics, "sparks");
        drawEffects(graphics, "hoodsmoke");
        Director.drawOverlay(graphics, state == 11 || state == 10);
        int i12 = board.currentSpeed;
        if (i12 < 0) {
            i12 = 0;
        }
        if (hudSprite != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, hudHeight);
            int height = hudSprite.getHeight(0);
            int width = hudSprite.getWidth(0);
            int height2 = hudSprite.getHeight(16);
            int width2 = hudSprite.getWidth(16);
            int i13 = (IsoGameCanvas.screenWidth - width2) / 2;
            int i14 = height2 / 2;
            hudSprite.drawPart(graphics, 0, (i13 - (width / 2)) - hudSprite.offsetX[0], 0 - hudSprite.offsetY[0], false);
            int i15 = i13 - (hudSprite.offsetX[0] / 2);
            int i16 = height / 2;
            // speedometer needle sweeps 265 degrees down from 225 as the speed rises
            int needleAngle = 225 - ((i12 * 265) / board.maxSpeed);
            // Trig results are divided by 256, so FF42D values are fixed point with 256 as 1.0. Y
            // is subtracted because screen y grows downward.
            int i18 = ((FF42D.cos(225) * i16) / 256) + i15;
            int i19 = i14 - ((FF42D.sin(225) * i16) / 256);
            graphics.setColor(255);
            graphics.drawLine(i15, i14, i18, i19);
            int i22 = ((FF42D.cos(-40) * i16) / 256) + i15;
            int i23 = i14 - ((FF42D.sin(-40) * i16) / 256);
            graphics.setColor(16711680);
            graphics.drawLine(i15, i14, i22, i23);
            int i20 = ((FF42D.cos(needleAngle) * i16) / 256) + i15;
            int i21 = i14 - ((FF42D.sin(needleAngle) * i16) / 256);
            graphics.setColor(16777215);
            graphics.drawLine(i15, i14, i20, i21);
            int i30 = IsoGameCanvas.screenWidth - (width2 / 2);
            int i31 = height2 / 2;
            hudSprite.drawPart(graphics, 16, i30 - (width2 / 2), i31 - (height2 / 2), false);
            int i32 = (90 * width2) / 100;
            int screenWidth = IsoGameCanvas.screenWidth - i32;
            int width3 = hudSprite.getWidth(1);
            int height3 = hudSprite.getHeight(1);
            // Five icons share 90% of the second panel's width, with six equal gaps. Example:
            // width2 100 and icon width 12 give i32 90 and a gap of (90 - 60) / 6 = 5.
            int i34 = (i32 - (5 * width3)) / 6;
            int i35 = screenWidth + i34 + (width3 / 2);
            int i36 = (40 * height2) / 100;
            // Frames 1 to 4 stand for boostLevel 0 to 3. Any other level shows frame 1.
            int i37 = 1;
            if (board.boostLevel == 3) {
                i37 = 4;
            } else if (board.boostLevel == 2) {
                i37 = 3;
            } else if (board.boostLevel == 1) {
                i37 = 2;
            }
            hudSprite.drawPart(graphics, i37, i35 - (width3 / 2), i36 - (height3 / 2), false);
            int i38 = i35 + i34 + width3;
            int i39 = i38 + i34 + width3;
            hudSprite.drawPart(graphics, board.boostLevel <= 0 ? 5 : 6, i38 - (width3 / 2), i36 - (height3 / 2), false);
            // Frame bases 7, 10 and 13 lie three apart. An offset from pickRandomCode outside 0..2
            // would land on another icon's frames.
            hudSprite.drawPart(graphics, 7 + pickRandomCode(board.positionA), i39 - (width3 / 2), i36 - (height3 / 2), false);
            int i40 = i39 + i34 + width3;
            hudSprite.drawPart(graphics, 10 + pickRandomCode(board.positionB), i40 - (width3 / 2), i36 - (height3 / 2), false);
            hudSprite.drawPart(graphics, 13 + pickRandomCode(board.positionC), (i40 + i34 + width3) - (width3 / 2), i36 - (height3 / 2), false);
            int currentUnitType2 = getCurrentUnitType();
            if (state != 1 && (currentUnitType2 == 0 || currentUnitType2 == 1 || currentUnitType2 == 11)) {
                int findTrack = Director.findTrack(99);
                int findTrack2 = Director.findTrack(98);
                if (findTrack != -1 && findTrack2 != -1) {
                    int trackValue = Director.trackValue(findTrack, 0);
                    int trackValue2 = Director.trackValue(findTrack2, 0);
                    int i41 = panelWidth - 5;
                    int i42 = centerY + 5;
                    int i43 = trackBottom - 5;
                    graphics.setColor(0);
                    graphics.drawLine(i41, i42, i41, i43);
                    int i44 = i43 - i42;
                    graphics.fillRect(i41 - 2, i42 - 2, 5, 5);
                    graphics.fillRect(i41 - 2, i43 - 2, 5, 5);
                    if ((currentUnitType2 == 11 || currentUnitType2 == 1) && companions != null) {
                        for (int i45 = 0; i45 < companions.length; i45++) {
                            if (!companions[i45].paused) {
                                // The product is computed in long, so 100 times a track coordinate
                                // cannot overflow int. Example: trackValue2 0, trackValue 2000, y
                                // 500 gives 25, placing the dot a quarter of the way down the bar.
                                // Unlike the player below, companions are not clamped at 0.
                                int centerY2 = (int) (((long) 100 * (companions[i45].getCenterY() - trackValue2)) / (trackValue - trackValue2));
                                graphics.setColor(16711680);
                                graphics.fillRect(i41 - 2, (i42 + ((centerY2 * i44) / 100)) - 2, 5, 5);
                                graphics.setColor(0);
                                graphics.drawRect(i41 - 2, (i42 + ((centerY2 * i44) / 100)) - 2, 5, 5);
                            }
                        }
                    }
                    int centerY3 = board.getCenterY();
                    int i46 = 0;
                    // A player at or before the start track value stays at the top of the bar.
                    if (centerY3 > trackValue2) {
                        i46 = (int) (((long) 100 * (centerY3 - trackValue2)) / (trackValue - trackValue2));
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(i41 - 2, (i42 + ((i46 * i44) / 100)) - 2, 5, 5);
                    graphics.setColor(0);
                    graphics.drawRect(i41 - 2, (i42 + ((i46 * i44) / 100)) - 2, 5, 5);
                }
            }
        }
        int currentUnitType3 = getCurrentUnitType();
        MenuScreen currentUnit4 = getCurrentUnit();
        // The clock reads 0 in states 9 and 10. In states 12 to 14 it is frozen at stopTime -
        // startTime.
        int elapsed = IsoGameCanvas.getTime() - startTime;
        if (state == 10 || state == 9) {
            elapsed = 0;
        } else if (state == 12 || state == 13 || state == 14) {
            elapsed = stopTime - startTime;
        }
        if (currentUnitType3 == 5 || currentUnitType3 == 3 || currentUnitType3 == 4) {
            // The countdown is hidden in the same cases where objective markers are drawn per
            // companion (type 3) or at a single point (type 4).
            if ((currentUnitType3 != 3 || currentUnit4.maxTextWidth != 2) && (currentUnitType3 != 4 || currentUnit4.lastAction != 2)) {
                int i47 = currentUnit4.visibleLines - elapsed;
                if (i47 < 0) {
                    i47 = 0;
                }
                IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(i47, true, true), 0, centerY, 4);
            }
        } else if (currentUnitType3 == 8 || currentUnitType3 == 10 || currentUnitType3 == 9 || currentUnitType3 == 11) {
            IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(elapsed, true, true), 0, centerY, 4);
            if (currentUnitType3 == 10) {
                int bestTime = currentUnit4.menuLength;
                // A stored time of 0 means none. The race's bestLap replaces it when nothing is
                // stored, or when bestLap is non-zero and lower. With both at 0, no best time is
                // drawn.
                if (bestTime == 0 || board.bestLap != 0 && board.bestLap < bestTime) {
                    bestTime = board.bestLap;
                }
                if (bestTime != 0) {
                    IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(bestTime, true, true), 0, centerY + ((IsoGameCanvas.lineHeight * 6) / 4), 4);
                }
            }
        }
        int currentUnitType4 = getCurrentUnitType();
        if (currentUnitType4 == 2 || currentUnitType4 == 10) {
            String str = IsoGameCanvas.getString(327) + " " + board.lapCount + "/" + board.lapLimit;
            IsoGameCanvas.drawAligned(graphics, str, IsoGameCanvas.screenWidth, centerY, 8);
            if (currentUnitType4 == 2) {
                // The count adds one for the player. In type 2 this requires companions to be
                // non-null.
                int racers = companions.length + 1;
                IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.getString(326) + " " + board.lapNumber + "/" + racers, IsoGameCanvas.screenWidth, centerY + ((IsoGameCanvas.lineHeight * 6) / 4), 8);
            }
            if (board.finished) {
                int margin = IsoGameCanvas.screenWidth / 20;
                MenuScreen.drawTextBox(graphics, IsoGameCanvas.wrapTextPx(IsoGameCanvas.getString(325), margin, IsoGameCanvas.screenWidth), 0, messageY, 1);
            }
        }
        int currentUnitType5 = getCurrentUnitType();
        if (currentUnitType5 == 5 || currentUnitType5 == 8) {
            MenuScreen currentUnit5 = getCurrentUnit();
            if (currentUnit5.lastValue == 2) {
                if (board.reached != null) {
                    int i48 = 0;
                    int length = board.reached.length;
                    for (int i49 = 0; i49 < length; i49++) {
                        if (board.reached[i49]) {
                            i48++;
                        }
                    }
                    IsoGameCanvas.drawAligned(graphics, "" + i48 + "/" + length, IsoGameCanvas.screenWidth, centerY, 8);
                }
            } else if (currentUnit5.lastValue == 3) {
                if (board.reached != null) {
                    int i50 = 0;
                    int length2 = board.reached.length;
                    for (int i51 = 0; i51 < length2; i51++) {
                        if (board.reached[i51]) {
                            i50++;
                        }
                    }
                    IsoGameCanvas.drawAligned(graphics, "" + i50 + "/" + length2, IsoGameCanvas.screenWidth, centerY, 8);
                }
            } else if (board.reached != null) {
                int length3 = board.reached.length;
                int i52 = 0;
                for (int i53 = 0; i53 < length3; i53++) {
                    if (board.reached[i53]) {
                        i52++;
                    }
                }
                IsoGameCanvas.drawAligned(graphics, "" + i52 + "/" + length3, IsoGameCanvas.screenWidth, centerY, 8);
            }
        }
        if (pendingB) {
            // Debug line, drawn one line height plus two pixels above hudY.
            IsoGameCanvas.drawString(graphics, Director.debugInfo + "," + Director.debugDetail, 0, IsoGameCanvas.hudY - IsoGameCanvas.lineHeight - 2);
        }
        IsoGameCanvas.drawMessageBox(graphics);
        IsoGameCanvas.drawHud(graphics);
    }

    final void collideRing(Vehicle vehicle, int i) {
        boolean z;
        UnitAgent.advancePhase();
        // lastFrame is rebuilt here as the number of ring segments still active. resolveCollisions
        // uses it to count free slots.
        this.lastFrame = 0;
        if (this.ringSegments != null) {
            TileMap tileMap = Director.currentMap();
            for (int i2 = 0; i2 < this.ringSegments.length; i2++) {
                if (this.ringSegments[i2].hasTarget()) {
                    boolean isOutsideView = tileMap.isOutsideView(Director.toTileX(this.ringSegments[i2].getCenterX()), Director.toTileY(this.ringSegments[i2].getCenterY()));
                    // A segment is culled when its tile is outside the view. With flags bit 64, it
                    // is also culled when it is neither ahead of the vehicle nor on screen.
                    if ((flags & 64) != 0 && !this.ringSegments[i2].isAheadOf(vehicle) && !this.ringSegments[i2].isOnScreen()) {
                        z = true;
                    } else {
                        z = isOutsideView;
                    }
                    if (z) {
                        // The culled segment's sector flag is released using lifeTimer, which
                        // tryFire set to the entry's byte offset. Its order is then cleared and it
                        // stops listening.
                        tileMap.setSectorFlag(this.ringSegments[i2].lifeTimer, false);
                        this.ringSegments[i2].assignOrder(-1, -1, 0, false);
                        removeListener(this.ringSegments[i2]);
                    }
                    if (!z) {
                        this.lastFrame++;
                        this.frameCounter++;
                        // i of 0 keeps and counts segments without advancing them.
                        if (i != 0) {
                            this.ringSegments[i2].update(i);
                        }
                    }
                }
            }
        }
    }

    final void resolveCollisions(byte[] bArr, int i, int[] iArr) {
        int[] iArr2;
        boolean z;
        Vehicle player = IsoGameCanvas.battleScene.board;
        int centerX = player.getCenterX();
        int centerY = player.getCenterY();
        int[] iArr3 = new int[2];
        int[] iArr4 = player.direction;
        // Ring spawns are capped by free ring slots (length minus the lastFrame segments kept by
        // collideRing). When more entries arrive than slots, they are visited in shuffled order so
        // the free slots do not always go to the first entries. Example: 8 segments, 6 kept, i = 5
        // gives shuffling.
        if (this.ringSegments == null || i <= this.ringSegments.length - this.lastFrame) {
            iArr2 = null;
            z = false;
        } else {
            z = true;
            iArr2 = IsoGameCanvas.shuffledIndices(iArr.length / 4, true);
        }
        // Each entry in iArr takes four ints: encoded x, encoded y, a byte offset into bArr, and a
        // result slot written below. i must not exceed iArr.length / 4, because the shuffled index
        // array has only that many entries.
        for (int i2 = 0; i2 < i; i2++) {
            int i3 = z ? iArr2[i2] * 4 : i2 * 4;
            int i4 = iArr[i3 + 0];
            int i5 = iArr[i3 + 1];
            int decodeX = Director.decodeX(i4);
            int decodeY = Director.decodeY(i5);
            boolean z2 = false;
            if ((flags & 16) != 0 && Director.isBlocked(decodeX, decodeY, 15)) {
                z2 = false;
            } else {
                boolean behind = false;
                if ((flags & 32) != 0) {
                    iArr3[0] = decodeX - centerX;
                    iArr3[1] = decodeY - centerY;
                    FF42D.normalize(iArr3);
                    // entries behind the player's heading are skipped
                    if (FF42D.dot(iArr4, iArr3) < 0) {
                        behind = true;
                    }
                }
                if (!behind) {
                    int i6 = iArr[i3 + 2];
                    // The bytes at offset + 2, + 3 and + 4 are read unsigned as the kind, the
                    // track id and the extra value passed to tryFire. The offset itself becomes
                    // the agent's lifeTimer.
                    if (tryFire(bArr[i6 + 2] & 255, decodeX, decodeY, bArr[i6 + 3] & 255, bArr[i6 + 4] & 255, i6)) {
                        z2 = true;
                    }
                }
            }
            iArr[i3 + 3] = z2 ? 1 : 0;
        }
    }

    final boolean fireMarker(boolean z, int i, int i2, int i3, int i4, int i5) {
        boolean z2;
        int i6;
        UnitAgent unitAgent = this.finishMarkers[i];
        unitAgent.place(i3, i4, this.board.direction[0], this.board.direction[1]);
        // The track id is kept only for marker kinds whose track exists; otherwise the marker gets
        // -1.
        if (!z || Director.findTrack(i5) == -1) {
            i5 = -1;
        }
        if (z) {
            // Kinds 12 and 15 map to order -12, kinds 13 and 16 to -13, and other marker kinds to
            // -11. Kinds 40 and 41 also set the order's flag.
            if (i2 == 15 || i2 == 12) {
                i6 = -12;
            } else {
                i6 = -11;
            }
            if (i2 == 16 || i2 == 13) {
                i6 = -13;
            }
            switch (i2) {
                case 40:
                    z2 = true;
                    i6 = -11;
                    break;
                case 41:
                    i6 = -12;
                    z2 = true;
                    break;
                default:
                    z2 = false;
                    break;
            }
        } else if ((flags2 & 128) != 0) {
            z2 = true;
            i6 = -11;
            switch (this.focusMark) {
                case 1:
                    i6 = -12;
                    break;
                case 2:
                    i6 = -11;
                    break;
            }
        } else {
            i6 = -11;
            z2 = false;
            // Without a marker kind, successive markers cycle through -11, -12 and -13 as
            // focusMark goes 0, 1 and 2. Once focusMark is 3, they stay at -11.
            switch (this.focusMark) {
                case 1:
                    i6 = -12;
                    break;
                case 2:
                    i6 = -13;
                    break;
            }
        }
        MenuScreen currentUnit = getCurrentUnit();
        int i7 = currentUnit.pendingIndex;
        // The order picks which field of the current unit configures the marker: padding for -12,
        // centerX for -13, pendingIndex otherwise.
        switch (i6) {
            case -12:
                i7 = currentUnit.padding;
                break;
            case -11:
            default:
                i7 = currentUnit.pendingIndex;
                break;
            case -13:
                i7 = currentUnit.centerX;
                break;
        }
        unitAgent.configure(i7);
        unitAgent.assignOrder(i6, i5, 0, z2);
        unitAgent.frameX(3);
        addListener(unitAgent);
        // focusMark stops at 3, and energy is raised to at least focusMark. So tryFire's i7 is 1
        // only while focusMark is below an energy set by other code.
        this.focusMark++;
        if (this.focusMark >= 3) {
            this.focusMark = 3;
        }
        if (this.energy < this.focusMark) {
            this.energy = this.focusMark;
        }
        // This method always reports success once a slot was chosen.
        return true;
    }

    protected final boolean tryFire(int i, int i2, int i3, int i4, int i5, int i6) {
        boolean z;
        int i7;
        boolean z2;
        boolean z3;
        int i8;
        int i9;
        int i10;
        int i11;
        boolean z7;
        if (i == 14 || i == 15 || i == 16 || i == 11 || i == 12 || i == 13 || i == 40 || i == 41) {
            z = true;
        } else {
            z = false;
        }
        if (this.focusMark >= this.energy) {
            i7 = 0;
        } else {
            i7 = 1;
        }
        if ((flags & 2) != 0) {
            z2 = true;
        } else {
            z2 = false;
        }
        if (this.finishMarkers == null || !z2) {
            z3 = false;
        } else {
            z3 = true;
        }
        if (z3) {
            i8 = 0;
            while (true) {
                int i18 = i8;
                if (i18 >= this.finishMarkers.length) {
                    i9 = -1;
                    break;
                } else if (!this.finishMarkers[i18].hasTarget()) {
                    i9 = i18;
                    break;
                } else {
                    i8 = i18 + 1;
                }
            }
        } else {
            i9 = -1;
        }
        // Because && binds before ||, this reads (!z && i7 == 0) || i9 == -1. So a free
        // finish-marker slot also takes non-marker kinds while focusMark is below energy.
        if (!z && i7 == 0 || i9 == -1) {
            // Marker kinds never fall back to ring segments. Entries at x or y of 0 are dropped
            // here.
            if (z || i2 == 0 || i3 == 0) {
                return false;
            }
            boolean z10 = false;
            if (this.ringSegments != null && (flags & 4) != 0) {
                i10 = 1;
            } else {
                i10 = 0;
            }
            // No new ring segment is started once frameCounter reaches 6. updateMarkers and
            // collideRing raise that counter for every agent they update.
            if (this.ringSegments != null && this.frameCounter < 6) {
                int i19 = 0;
                while (true) {
                    int i20 = i19;
                    if (i20 >= this.ringSegments.length) {
                        i11 = -1;
                        break;
                    } else if (!this.ringSegments[i20].hasTarget()) {
                        i11 = i20;
                        break;
                    } else {
                        i19 = i20 + 1;
                    }
                }
            } else {
                i11 = -1;
            }
            if (i11 != -1 && i10 != 0) {
                int i21 = -1;
                int findTrack = Director.findTrack(i4);
                if (i4 == 0 || findTrack == -1) {
                    i4 = -1;
                }
                switch (i) {
                    case 9:
                        i21 = -2;
                        break;
                    case 10:
                        i21 = -3;
                        break;
                }
                if (i11 != -1) {
                    this.ringSegments[i11].lifeTimer = i6;
                    if (i21 != -1) {
                        // vertical direction of the segment: down for -2, up for -3
                        int i12 = 0;
                        if (i21 == -2) {
                            i12 = 1;
                        } else if (i21 == -3) {
                            i12 = -1;
                        }
                        // Without a usable track, the segment is placed at the entry and aimed
                        // 196608 units straight down (-2) or up (-3) from its centre.
                        if (i4 == -1) {
                            this.ringSegments[i11].place(i2, i3, 0, i12);
                            this.ringSegments[i11].targetX = i2;
                            this.ringSegments[i11].targetY = this.ringSegments[i11].getCenterY() + (196608 * i12);
                        }
                    }
                    this.ringSegments[i11].assignOrder(i21, i4, i5, false);
                    if (i21 != -1) {
                        this.ringSegments[i11].frameX(3);
                    }
                    z10 = true;
                    addListener(this.ringSegments[i11]);
                } else {
                    z10 = false;
                }
            }
            if ((flags2 & 128) != 0) {
                return z10;
            }
            // The previous pick position becomes the drop point, unless it is blocked. In that
            // case the method returns early and the pick is not replaced. flags2 bit 128 skips
            // pick and drop tracking entirely.
            if (this.pickX != -1 && this.pickY != -1) {
                z7 = true;
            } else {
                z7 = false;
            }
            if (z7) {
                if (Director.isBlocked(this.pickX, this.pickY, 15)) {
                    return z10;
                }
                this.dropX = this.pickX;
                this.dropY = this.pickY;
            }
            this.pickX = i2;
            this.pickY = i3;
            return z10;
        }
        return fireMarker(z, i9, i, i2, i3, i4);
    }

    final void updateMarkers(int i) {
        if (this.finishMarkers != null) {
            for (int i2 = 0; i2 < this.finishMarkers.length; i2++) {
                if (this.finishMarkers[i2].hasTarget()) {
                    // While flags2 bit 128 is clear, a marker further than 1966080 from the player
                    // jumps to the stored drop point. It faces along the vector from the drop
                    // point to the player. The drop point is zeroed afterwards, so it serves one
                    // marker only.
                    if ((flags2 & 128) == 0 && !this.finishMarkers[i2].isNear(this.board, 1966080)) {
                        int centerX = this.board.getCenterX() - this.dropX;
                        int centerY = this.board.getCenterY() - this.dropY;
                        Vehicle vehicle = this.finishMarkers[i2];
                        if (this.dropX > 0 && this.dropY > 0 && !Director.isBlocked(this.dropX, this.dropY, 15)) {
                            vehicle.place(this.dropX, this.dropY, centerX, centerY);
                            this.dropX = 0;
                            this.dropY = 0;
                        }
                    }
                    this.finishMarkers[i2].update(i);
                    this.frameCounter++;
                } else if (this.finishMarkers[i2].paused2 && respawnPlayer()) {
                    this.finishMarkers[i2].paused2 = false;
                }
            }
        }
        if (this.bonusUnlocked && respawnPlayer()) {
            this.bonusUnlocked = false;
        }
        if (this.companions != null) {
            for (int i3 = 0; i3 < this.companions.length; i3++) {
                if (this.companions[i3].hasTarget()) {
                    this.companions[i3].update(i);
                    this.frameCounter++;
                }
            }
        }
    }
}
