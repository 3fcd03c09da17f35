package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

public final class Wanderer extends Vehicle {
    
    public Wanderer() {
        super(1, true, true, true, true, true);
        finishNode = 0;
    }
    
    public final void update(int ticks) {
        super.update(ticks);
        updateSmoke(true);
    }
    
    public final void draw(Graphics g) {
        super.draw(g);
    }
    
    public final void reset() {
        super.reset();
        approachCount = 0;
        strikeCount = 0;
        idleCount = 0;
        lives = 3;
        finished2 = false;
        if ((BattleScene.flags2 & 0x80) == 0) {
            setSpeedCap(getTuning(BattleScene.lastIndex)[7] * 80 / 100);
        }
    }
    
    public final void onCollide(Vehicle sender) {
        int raceState = BattleScene.state;
        if (sender.type == 4 || sender.type == 5 && (raceState != 3 && raceState != 11 && raceState != 1)) {
            if (immortal || finished2) {
                return;
            }
            if (approachCount < 3) {
                approachCount++;
            } else if (strikeCount < 3) {
                strikeCount++;
            } else if (idleCount < 3) {
                idleCount++;
            } else {
                retired = true;
            }
            startInvulnerability(1000);
        }
    }
    
    /**
     * A lasting cap: Vehicle.update sets maxSpeed back to baseSpeed on every plain frame, so the
     * cap lowers both. reset takes it from the car's own top speed, the tuning row configure
     * read (BattleScene.lastIndex), so repeated resets do not lower it further.
     */
    final void setSpeedCap(int cap) {
        baseSpeed = cap;
        maxSpeed = cap;
    }

    int lives;
    int approachCount;
    int strikeCount;
    int idleCount;
    boolean finished2;
    
}
