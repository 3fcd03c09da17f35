package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

public final class Wanderer extends Vehicle {
    
    public Wanderer() {
        super(1, true, true);
        eventCount = 0;
    }
    
    public final void updateMotion(int ticks) {
        super.updateMotion(ticks);
        updateStackOffset(true);
    }
    
    public final void drawSelf(Graphics g) {
        super.drawSelf(g);
    }
    
    public final void reset() {
        super.reset();
        approachCount = 0;
        strikeCount = 0;
        idleCount = 0;
        lives = 3;
        finished2 = false;
        if ((GameScreen.optionBits & 0x80) == 0) {
            setSpeedCap(speedCap * 80 / 100);
        }
    }
    
    public final void onCollide(Vehicle sender) {
        int scr = GameScreen.getState();
        if (sender.vehicleType == 4 || sender.vehicleType == 5 && (scr != 3 && scr != 11 && scr != 1)) {
            boolean[] flags = GameScreen.eventFlags;
            if (0 != 0) {
                GameScreen.changeState(-1, -1);
                boolean[] flagsAgain = GameScreen.eventFlags;
            }
            if (usesOffsets || finished2) {
                return;
            }
            if (approachCount < 3) {
                approachCount++;
            } else if (strikeCount < 3) {
                strikeCount++;
            } else if (idleCount < 3) {
                idleCount++;
            } else {
                needsRedraw = true;
            }
            scheduleRelease(1000);
        }
    }
    
    int approachCount;
    int strikeCount;
    int idleCount;
    boolean finished2;
    
}
