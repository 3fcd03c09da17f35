/*
 * Simulates, draws and tracks the race progress of one car modelled as two points: a rear position
 * and a front knot one unit ahead, joined by a heading. Each update applies steering and drive
 * forces to the two points' velocities and moves both. It then calls refresh to rebuild the
 * heading and body corners, and resolves contacts with round map objects, trigger polygons, solid
 * tiles or map edges and the other cars in BattleScene.listeners, applying the stored push through
 * applyMyPoints. Afterwards it spawns dust, smoke and sparks, records and fades skid trails, and
 * advances laps, waypoints, triggers or the finish check. loadSprite fills an IsoGameCanvas slot,
 * whose frame and point tables getFrame and the corner code read, and then calls configure; draw
 * sets the offscreen flag that the next update acts on.
 */
package com.ixtatec.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update, reset, onCollide and draw(Graphics) are the methods a subclass can override; the rest
 * are final, private or static.
 */
public abstract class Vehicle {
   /**
    * Direction from position to knot; refresh and place normalise it, and the code treats a length
    * of 256 as one, as toWorldOffset and place show.
    */
   public int[] heading;
   /**
    * Base resource name per model index; loadSprite appends ".png", ".dat" and ".dtm", and a
    * palette suffix plus ".pal" when a palette is used.
    */
   String[] spriteNames;
   /**
    * Indexed by palette number in loadSprite; a palette of -1 means no palette file is read.
    */
   String[] paletteSuffixes;
   /**
    * For each model, the model and palette loadSprite falls back to when that model's image is
    * missing; model 0 ends the chain.
    */
   int[][] spriteParents;
   /**
    * Once set, update stops all track progress and only checks the finish line at node finishNode
    * of track 98.
    */
   protected boolean dead;
   protected boolean finished;
   protected int finishNode;
   protected boolean aiActive;
   /**
    * Track node the car is near; followTrack moves it one neighbour at a time as the car leaves
    * its range.
    */
   protected int node;
   /**
    * Next track node to reach in order; followTrack sets it to -1 when the last lap ends, after
    * which distance is no longer updated.
    */
   protected int checkpoint;
   /**
    * Squared pixel distance from the midpoint to the checkpoint node, from nodeDistanceSq.
    */
   protected int distance;
   /**
    * Set when followTrack last moved node to its previous neighbour, cleared when it moved
    * forward.
    */
   protected boolean reverse;
   /**
    * Laps to drive; the constructor starts it at -1, so with lap at 1 the first wrap past the last
    * node ends the race unless it is raised.
    */
   protected int lapCount;
   protected int lap;
   protected boolean waypointTarget;
   protected boolean waypointsDone;
   /**
    * One flag per node of the current track, allocated on the first waypoint check; reset sets it
    * to null so it is sized again for the next track.
    */
   protected boolean[] waypointsReached;
   protected boolean triggerTarget;
   /**
    * Set by update when the car comes within TileMap.screenPadBottom of node 0 while triggerTarget
    * is set; reset clears it.
    */
   protected boolean triggerHit;
   protected boolean targeting;
   /**
    * Same node 0 test as triggerHit, made while targeting is set; reset clears it.
    */
   protected boolean armed;
   /**
    * While set, update calls accelerate each frame; only types 1 and 4 set it, and brake, coast,
    * place, resetState and slowing impacts clear it.
    */
   protected boolean accelerating;
   /**
    * Cap that setSpeed enforces when no leader is set; it is baseSpeed except while tryBoost or a
    * cooldown keeps it raised.
    */
   protected int maxSpeed;
   protected boolean boosting;
   /**
    * Phase after a boost ends through brake or the boost timer; for type 1, update lowers speed
    * towards baseSpeed during it, and accelerate does nothing.
    */
   protected boolean cooldown;
   /**
    * Game time when the current boost or cooldown phase began; update measures both phases from
    * it.
    */
   protected int boostTime;
   /**
    * baseSpeed raised by 40 or 50 percent, worked out by configure; example: 3600 gives 5040
    * without the 0x80 flag.
    */
   protected int boostedSpeed;
   /**
    * Surface bits from Director.surfaceAt at the centre, sampled only while on screen; bits 2 and
    * 4 mark rough ground, bit 1 allows tyre smoke, and the low three bits pick the skid colour.
    */
   protected int terrain;
   /**
    * 100 for type 1 and 300 for the rest; update compares weights to size the impulse in a
    * car-to-car hit.
    */
   protected int weight;
   protected int type;
   /**
    * Index into the IsoGameCanvas slot arrays that hold the sprite, its frame points, its half
    * extents and its cosine table.
    */
   protected int spriteSlot;
   protected TileMap map;
   /**
    * Written by draw, so update acts on the result of the last draw: while set it skips terrain
    * sampling, car contacts, tyre smoke and skid recording.
    */
   protected boolean offscreen;
   protected boolean useDust;
   protected boolean useSmoke;
   protected boolean useHoodSmoke;
   protected boolean useSparks;
   protected boolean useSkids;
   /**
    * Velocity of the rear point; frontVelocity below moves the knot.
    */
   protected int[] velocity;
   protected int[] frontVelocity;
   /**
    * Gap in game time between hood smoke puffs; configure sets -1, which keeps update from
    * emitting them until something sets it.
    */
   protected int hoodSmokeInterval;
   /**
    * Game time when immortal ends; update clears immortal once this has passed.
    */
   private int immortalTime;
   /**
    * Skid flag raised during one update by slip, rough ground, braking, coasting or accelerating,
    * and cleared at its end after fadeDamage has used it.
    */
   private boolean hasSmoke;
   /**
    * Set from the terrain while on screen; setSpeed then trims the cap to 99 percent.
    */
   private boolean onRough;
   /**
    * Index in BattleScene.listeners of the car touched this update, or -1.
    */
   private int collidedIndex;
   private int collisionCorner;
   /**
    * Corner (0 to 3) that hit a wall this update, or -1; picks where wall sparks appear.
    */
   private int hitSide;
   /**
    * Pending shift of both points, written by the collision helpers and applied then zeroed by
    * applyMyPoints.
    */
   private int pushX;
   private int pushY;
   /**
    * Game time of the last dust pair; configure sets -1 so the first pair can come at once.
    */
   private int dustTime;
   private int hoodSmokeTime;
   /**
    * Ring of 20 rows with one column per rear wheel: trail holds x and trail2 holds y. Each skid
    * line uses rows i and i + 1, so records start at even rows 0 to 18 and the ring holds 10 of
    * them.
    */
   private int[][] trail;
   private int[][] trail2;
   /**
    * Whether the record starting at that row is drawn; fading out or disableTrails leave it false.
    */
   private boolean[] trailDraw;
   /**
    * Current colour of each record, changed by fadeDamage until the record is hidden.
    */
   private int[][] trailCol;
   /**
    * Terrain bits (terrain & 7) the record was laid on; they pick its start colour and how it
    * fades.
    */
   private int[] trailType;
   private int lastTrailTime;
   private int trailI;
   private int lastTrailFade;
   /**
    * Set once a skid line has been recorded since the last reset; draw only draws trails after
    * that, and fadeDamage seeds the wheel start points while it is clear.
    */
   private boolean trailDirty;
   /**
    * Rear wheel points (corners 10, 11 and 8, 9) where the next skid line will start.
    */
   private int[] lastWheelX;
   private int[] lastWheelY;
   /**
    * Whether draw shows the nitro sprites; update sets it while boosting or in cooldown.
    */
   private boolean hasEffect;
   /**
    * Random per car; shifts the overlay flashing phase in updateSmoke, so cars with different IDs
    * can flash out of step.
    */
   public int ID;
   public int reachDistance;
   public int bestLap;
   public boolean immortal;
   /**
    * Heading turned a quarter turn, (hy, -hx); toWorldOffset and the force code in update use it
    * as the sideways axis.
    */
   public int[] sideHeading;
   public int steerRate;
   public int steerReturn;
   public int steerMax;
   /**
    * Steering value held within plus or minus steerMax; update divides it by 256 to get the wheel
    * angle for FF42D.sin and cos, and relaxes it towards 0 each frame.
    */
   public int steer;
   /**
    * update sets it to 65 each frame before use, overriding configure's 50; it multiplies speed
    * for the drive targets and divides the vector in applyImpact.
    */
   public int centrifugal;
   public int accelRate;
   public int dragBase;
   public int minSpeed;
   public int baseSpeed;
   /**
    * Scalar speed along the heading; setSpeed keeps it between minSpeed and the current cap.
    */
   public int speed;
   /**
    * Stored boosts; tryBoost spends one and configure zeroes them.
    */
   public int boost;
   public boolean hitWall;
   public boolean hitOpponent;
   /**
    * Set to 6 by a wall or car hit and counted down by one per update without a hit; while above
    * 0, type 1 loses its doubled sideways grip.
    */
   public int hitCooldown;
   public boolean hitPlayer;
   /**
    * End of this car that met another car this update: 1 front, 2 rear, 0 none; picks the spark
    * pair.
    */
   public int hitEnd;
   /**
    * Cars with this clear are skipped by the other cars' contact test.
    */
   public boolean active;
   public int frameIndex;
   /**
    * 0 draws only the base frame; 1 or 2 adds a part from that overlay set, as set by updateSmoke.
    */
   public int overlayFrame;
   /**
    * Scale the axle forces in update: gripBack the front sideways, gripFront the front lengthwise,
    * gripRight the rear sideways and gripLeft the rear lengthwise; update resets gripLeft and
    * gripRight to 6 and 8 whenever it samples terrain.
    */
   public int gripFront;
   public int gripBack;
   public int gripLeft;
   public int gripRight;
   /**
    * Rear point; knot is the front point, and their average is the midpoint used for drawing,
    * corners and range tests.
    */
   public int[] position;
   public int[] knot;
   /**
    * Six x,y pairs: the midpoint plus the current frame's six points. Pairs 0 to 3 are the body
    * corners swept for collisions, pairs 4 and 5 (indices 8 to 11) the rear wheel points for
    * skids, dust and smoke.
    */
   public int[] corners;
   /**
    * Corners of the previous frame; updateCorners copies corners here before recomputing, and the
    * collision sweeps run from here to corners.
    */
   public int[] prevCorners;
   /**
    * Body centre, halfway between corner pairs 0 and 2; prevCx and prevCy are the same point taken
    * from prevCorners.
    */
   public int cx;
   public int cy;
   public int prevCx;
   public int prevCy;
   /**
    * Frame count when skidding was last seen on screen; draw extends the live skid tail for under
    * 3 frames after it.
    */
   public int skidFrame;
   /**
    * Game time a run of on-screen skidding on terrain bit 1 began, or -1 when no run is going.
    */
   public int tyreSmokeTime;
   int tag;
   boolean retired;
   /**
    * Set by forceSlide and cleared at the end of update; while set, accelerate does nothing.
    */
   boolean steady;
   /**
    * Percent of the leader's speed that setSpeed uses as the cap while leader is set.
    */
   int leaderPercent;
   Vehicle leader;
   /**
    * While set, new skid lines are recorded hidden; update clears it every frame.
    */
   boolean disableTrails;
   /** Place in a lap race, 1 for the leader; BattleScene.rankRacers sets it. */
   int rank;
   /** Game time from the stage start to the end of the last lap. */
   int elapsed;
   /** Toggled by cheat 4278; nothing in this build reads it. */
   boolean showDebug;
   /** A wall or another car was hit in the last update. */
   boolean hitThisFrame;
   /** Cleared and set by the tutorial script; nothing in this build reads it. */
   boolean inputEnabled = true;

   /**
    * Returns one of 12 handling rows, so index must be 0 to 11; the table is built anew on each
    * call. Columns 0 to 2 and 4 to 7 feed steerRate, steerReturn, steerMax, minSpeed, accelRate,
    * dragBase and baseSpeed in configure, and columns 8 to 11 the four grips for type 1.
    */
   protected static int[] getTuning(int index) {
      return new int[][]{
              {12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6},
              {14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8},
              {14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7},
              {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5},
              {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6},
              {11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8},
              {12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6},
              {14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8},
              {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7},
              {15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5},
              {12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6},
              {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}
      }[index];
   }

   /**
    * Resets handling to defaults, then overrides it from a table chosen by type. Type 1 uses
    * getTuning(index) including grips. Type 4 uses getTuning(BattleScene.lastIndex) and takes
    * index as its agent row (0 to 23). Types 2 and 5 use a 45-row table (0 to 44) whose last
    * column becomes reachDistance. An index of -1 skips the handling tables. boost is zeroed, so
    * stored boosts are lost.
    */
   public final void configure(int index) {
      // Defaults kept by any type without its own table and whenever index is -1.
      this.gripFront = 6;
      this.gripBack = 8;
      this.gripLeft = 6;
      this.gripRight = 8;
      this.boost = 0;
      this.terrain = 0;
      this.boosting = false;
      this.cooldown = false;
      this.centrifugal = 50;
      this.steerRate = 12800;
      this.steerReturn = 14080;
      this.steerMax = 8960;
      this.minSpeed = -1500;
      this.accelRate = 140;
      this.dragBase = 40;
      this.baseSpeed = 3600;
      this.reachDistance = 21845;
      // Type 3 gets a lower base speed and heavier drag; the 0x80 flag in BattleScene.flags2
      // widens its reachDistance.
      if (this.type == 3) {
         this.baseSpeed = 2000;
         this.dragBase = 200;
         this.reachDistance = (BattleScene.flags2 & 0x80) != 0 ? 65536 : 21845;
      }

      // Tables only apply to types 1, 2, 4 and 5 with an index other than -1; other types keep the
      // defaults above.
      if ((this.type == 4 || this.type == 1 || this.type == 2 || this.type == 5) && index != -1) {
         int[] tuning = null;
         if (this.type != 1) {
            if (this.type != 4) {
               if (this.type == 2 || this.type == 5) {
                  tuning = new int[][]{
                          {12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072},
                          {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                          {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 160, 2725, 131072},
                          {12800, 14080, 8960, 64, -1500, 110, 140, 3200, 131072},
                          {12800, 14080, 8960, 64, -1500, 105, 140, 3170, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 140, 3150, 131072},
                          {12800, 14080, 8960, 64, -1500, 170, 180, 3520, 131072},
                          {12800, 14080, 8960, 64, -1500, 180, 180, 3500, 131072},
                          {12800, 14080, 8960, 64, -1500, 175, 180, 3570, 131072},
                          {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 131072},
                          {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 131072},
                          {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 131072},
                          {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                          {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                          {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072},
                          {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072},
                          {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                          {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072},
                          {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072},
                          {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                          {12800, 14080, 8960, 64, -1500, 180, 200, 5000, 131072},
                          {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072},
                          {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072},
                          {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072},
                          {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072},
                          {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072},
                          {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072},
                          {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072},
                          {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                          {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072},
                          {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072},
                          {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072},
                          {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072},
                          {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072},
                          {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072},
                          {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}
                  }[index];
               }
            } else {
               // Type 4 copies the handling row held in BattleScene.lastIndex, so that value must
               // be 0 to 11.
               tuning = getTuning(BattleScene.lastIndex);
            }
         } else {
            // Only type 1 takes grips from its row; the other types keep 6, 8, 6, 8 from above.
            tuning = getTuning(index);
            this.gripFront = tuning[8];
            this.gripBack = tuning[9];
            this.gripLeft = tuning[10];
            this.gripRight = tuning[11];
         }

         this.steerRate = tuning[0];
         this.steerReturn = tuning[1];
         this.steerMax = tuning[2];
         this.minSpeed = tuning[4];
         this.accelRate = tuning[5];
         this.dragBase = tuning[6];
         this.baseSpeed = tuning[7];
         // Types 2 and 5 take reachDistance from column 8; type 4 gets 65536 and type 1 keeps the
         // default.
         if (this.type == 2 || this.type == 5) {
            this.reachDistance = tuning[8];
         } else if (this.type == 4) {
            this.reachDistance = 65536;
         }
      }

      if (this.type == 4) {
         // The agent row for type 4 is picked by index itself, so index must be 0 to 23 here.
         int[] agent = new int[][]{
                 {350, 500, 5000, 1000, 262144},
                 {240, 400, 5000, 1000, 196608},
                 {600, 650, 5000, 1000, 196608},
                 {350, 500, 5000, 1000, 262144},
                 {400, 600, 5000, 1000, 262144},
                 {600, 650, 5000, 1000, 196608},
                 {400, 500, 5000, 1000, 262144},
                 {500, 650, 5000, 1000, 262144},
                 {750, 800, 5000, 1000, 196608},
                 {9000, 1400, 6000, 1000, 262144},
                 {1100, 1150, 6000, 1000, 262144},
                 {1150, 1100, 6000, 1000, 262144},
                 {500, 600, 5000, 1000, 262144},
                 {550, 650, 5000, 1000, 196608},
                 {550, 650, 4000, 1000, 262144},
                 {600, 750, 4000, 1000, 196608},
                 {550, 700, 5000, 1000, 262144},
                 {600, 750, 5000, 1000, 196608},
                 {550, 750, 5000, 1000, 262144},
                 {600, 750, 5000, 1000, 196608},
                 {900, 1100, 3000, 1000, 196608},
                 {1000, 1100, 3000, 1000, 196608},
                 {1300, 1400, 2000, 1000, 196608},
                 {1600, 1700, 2000, 1000, 196608}
         }[index];
         // These UnitAgent fields are static, so each type 4 configure overwrites them for every
         // agent.
         UnitAgent.chaseSetting = agent[0];
         UnitAgent.speedBonus = agent[1];
         UnitAgent.retargetDelay = agent[2];
         UnitAgent.retargetJitter = agent[3];
         UnitAgent.pursuitRange = agent[4];
         // chaseSetting also lifts the base speed; example: handling row 0 (4500) with agent row 0
         // (350) gives 4850.
         this.baseSpeed += UnitAgent.chaseSetting;
         this.maxSpeed = this.baseSpeed;
      }

      // Resetting the cap here drops any boost that was running.
      this.maxSpeed = this.baseSpeed;
      // Example: baseSpeed 3600 gives boostedSpeed 5040 at 140 percent, or 5400 with the flag.
      int percent = (BattleScene.flags2 & 0x80) == 0 ? 140 : 150;
      this.boostedSpeed = this.baseSpeed * percent / 100;
      if (this.useDust) {
         // -1 lets the first dust pair spawn as soon as game time exceeds 99.
         this.dustTime = -1;
      }

      if (this.useHoodSmoke) {
         // A negative interval keeps update from emitting hood smoke.
         this.hoodSmokeInterval = -1;
         this.hoodSmokeTime = -1;
      }

      if (this.useSkids) {
         // Trail arrays exist only when useSkids is set, and fadeDamage, draw and clearDamage each
         // check that flag before touching them.
         this.lastTrailTime = IsoGameCanvas.getGameTime();
         this.lastTrailFade = IsoGameCanvas.getGameTime();
         this.lastWheelX = new int[2];
         this.lastWheelY = new int[2];
         this.trail = new int[20][2];
         this.trail2 = new int[20][2];
         this.trailCol = new int[20][3];
         this.trailType = new int[20];
         this.trailDraw = new boolean[20];
         this.trailI = 0;

         for(int i = 0; i < 20; ++i) {
            // -1 marks an empty point, and a false trailDraw hides the record.
            this.trail[i][0] = -1;
            this.trail2[i][0] = -1;
            this.trail[i][1] = -1;
            this.trail2[i][1] = -1;
            this.trailDraw[i] = false;
         }

         this.trailDirty = false;
      }

      // Nitro sprites stay hidden until update sees a boost or cooldown.
      this.hasEffect = false;
   }

   /**
    * local[0] runs along sideHeading (sideways) and local[1] along heading, both at 1/256 scale.
    * Example: heading (256,0), sideHeading (0,-256) and local (10,20) give (20,-10).
    */
   private final void toWorldOffset(int[] local, int[] world) {
      world[0] = this.heading[0];
      world[1] = this.heading[1];
      world[0] = world[0] * local[1] / 256;
      world[1] = world[1] * local[1] / 256;
      // The side axis is scaled in its own copy, so sideHeading itself is left unchanged.
      int[] side = new int[]{this.sideHeading[0], this.sideHeading[1]};
      side[0] = side[0] * local[0] / 256;
      side[1] = side[1] * local[0] / 256;
      world[0] += side[0];
      world[1] += side[1];
   }

   // Keeps the front point one unit ahead of the rear and strips the sideways part of the front velocity.
   private void updateAxes() {
      // knot = position + heading * 65536 / 256; with heading (256, 0) that puts the knot 65536
      // ahead on x.
      FF42D.assign(this.knot, this.heading);
      FF42D.scale(this.knot, 65536);
      FF42D.divide(this.knot, 256);
      FF42D.add(this.knot, this.position);
      // Rear velocity's part along the heading, at velocity scale because the heading has length
      // 256.
      int rearAlong = FF42D.dot(this.velocity, this.heading) / 256;
      int[] rearPart = new int[2];
      FF42D.assign(rearPart, this.heading);
      FF42D.scale(rearPart, rearAlong);
      FF42D.divide(rearPart, 256);
      // The front's along part is taken only to subtract it, leaving frontSide, the front's
      // sideways part.
      int frontAlong = FF42D.dot(this.frontVelocity, this.heading) / 256;
      int[] frontPart = new int[2];
      FF42D.assign(frontPart, this.heading);
      FF42D.scale(frontPart, frontAlong);
      FF42D.divide(frontPart, 256);
      int[] frontSide = new int[2];
      FF42D.assign(frontSide, this.frontVelocity);
      FF42D.subtract(frontSide, frontPart);
      // The front velocity becomes the rear's along part plus the front's own sideways part, so
      // both points move forward at the same rate and only the front keeps its side slip.
      FF42D.assign(this.frontVelocity, rearPart);
      FF42D.add(this.frontVelocity, frontSide);
   }

   /**
    * The heading is rebuilt from rear to front point and normalised first, because sideHeading,
    * updateAxes, getFrame and updateCorners all read it.
    */
   public final void refresh() {
      FF42D.assign(this.heading, this.knot);
      FF42D.subtract(this.heading, this.position);
      FF42D.normalize(this.heading);
      // Quarter turn of the heading; (256, 0) gives (0, -256).
      this.sideHeading[0] = this.heading[1];
      this.sideHeading[1] = -this.heading[0];
      // updateAxes puts the knot back exactly one unit ahead of position, so the gap between the
      // two points cannot drift from move to move.
      this.updateAxes();
      this.frameIndex = this.getFrame();
      // updateCorners saves the old corners first, so the collision sweeps in update run from last
      // frame's body to this one.
      this.updateCorners();
   }

   /**
    * + binds before >>, so this is (knot + position) >> 1; the shift rounds down, e.g. 3 and 4
    * give 3 while -3 and -4 give -4.
    */
   final int midX() {
      return this.knot[0] + this.position[0] >> 1;
   }

   final int midY() {
      return this.knot[1] + this.position[1] >> 1;
   }

   /**
    * Vector from this midpoint to the other car's; isNear squares its parts.
    */
   public final int[] offsetTo(Vehicle other) {
      return new int[]{other.midX() - this.midX(), other.midY() - this.midY()};
   }

   /**
    * Puts the car at rest with its rear at (x, y), facing the given direction, which need not be
    * normalised.
    */
   public final void place(int x, int y, int dirX, int dirY) {
      this.heading[0] = dirX;
      this.heading[1] = dirY;
      FF42D.normalize(this.heading);
      this.position[0] = x;
      this.position[1] = y;
      // Front point one unit ahead, where updateAxes would also place it.
      this.knot[0] = this.position[0] + 65536 * this.heading[0] / 256;
      this.knot[1] = this.position[1] + 65536 * this.heading[1] / 256;
      this.velocity[0] = 0;
      this.velocity[1] = 0;
      this.frontVelocity[0] = this.velocity[0];
      this.frontVelocity[1] = this.velocity[1];
      this.steer = 0;
      this.speed = 0;
      this.accelerating = false;
      this.refresh();
      // A second updateCorners copies the corners just built into prevCorners, so the first sweeps
      // start at the new spot rather than where the car was before.
      this.updateCorners();
   }

   /**
    * Clears race progress for a new run; physics state, lapCount and goal flags such as aiActive
    * or waypointTarget are kept.
    */
   public void reset() {
      this.retired = false;
      this.finished = false;
      this.node = 0;
      this.checkpoint = 0;
      this.distance = 0;
      this.reverse = false;
      this.lap = 1;
      this.waypointsDone = false;
      this.waypointsReached = null;
      this.triggerHit = false;
      this.armed = false;
      this.bestLap = 0;
   }

   /**
    * Ends a boost at once, with no cooldown fade: the cap drops straight to baseSpeed. brake uses
    * endBoost instead, which keeps the cap for the fade.
    */
   private void clearBoost() {
      this.boosting = false;
      this.cooldown = false;
      this.maxSpeed = this.baseSpeed;
   }

   /**
    * this(false) runs an empty constructor. Heading starts at (0, 0) until place or refresh sets
    * it, and the car-contact test in update skips cars whose heading is still zero.
    */
   public Vehicle() {
      this(false);
      this.active = true;
      this.position = new int[]{0, 0};
      // Front point starts one unit ahead on x.
      this.knot = new int[]{65536, 0};
      this.velocity = new int[]{0, 0};
      this.frontVelocity = new int[]{0, 0};
      this.heading = new int[]{0, 0};
      this.sideHeading = new int[]{0, 0};
      this.corners = new int[12];
      this.prevCorners = new int[12];
      this.tyreSmokeTime = -1;
   }

   /**
    * Exchanges sprite slots with other, but only this car is reconfigured with index; other keeps
    * its handling.
    */
   public final void swapSprite(Vehicle other, int index) {
      int slot = this.spriteSlot;
      this.spriteSlot = other.spriteSlot;
      other.spriteSlot = slot;
      this.configure(index);
   }

   /**
    * Shares other's slot, so both cars draw the same loaded sprite.
    */
   public final void copySprite(Vehicle other, int index) {
      this.spriteSlot = other.spriteSlot;
      this.configure(index);
   }

   /**
    * Mode 0 lets the car go its own way; any other mode keeps it behind the guide, no faster
    * than the guide drives.
    */
   final void setFollowMode(UnitAgent guide, int mode) {
      this.setLeader(mode == 0 ? null : guide, 100);
   }

   /** Stops the car where it stands: no speed, steering or boost. */
   final void resetState() {
      this.speed = 0;
      this.steer = 0;
      this.accelerating = false;
      this.clearBoost();
   }

   /**
    * While leader is non-null, setSpeed caps speed at leader.speed * percent / 100 in place of
    * maxSpeed, even during a boost; example: a leader at 3000 with percent 100 caps this car at
    * 3000.
    */
   final void setLeader(Vehicle leader, int percent) {
      this.leaderPercent = percent;
      this.leader = leader;
   }

   /**
    * Hook called by update for both cars of a contact, the other car first; the base version does
    * nothing.
    */
   public void onCollide(Vehicle other) {
   }

   private static void spawnDustPuff(int x, int y) {
      BattleScene.spawnEffect("dust", x, y, 0, 0, 0, 0, 0);
   }

   private static void spawnDust(int x, int y) {
      BattleScene.spawnEffect("dust", x, y, 0, 0, 0, 0, 0);
   }

   private static void spawnSparks(int x, int y) {
      BattleScene.spawnEffect("sparks", x, y, 0, 0, 0, 0, 0);
   }

   /**
    * Type 1 uses variant 0 of the effect and every other type variant 1.
    */
   private final void spawnTyreSmoke(int x, int y) {
      int variant = 0;
      if (this.type != 1) {
         variant = 1;
      }

      BattleScene.spawnEffect("tyresmoke", x, y, 0, 0, 0, variant, 0);
   }

   /**
    * Both points are turned into pixels before squaring, so the result is in squared pixels;
    * example: offsets of 3 and 4 pixels give 25.
    */
   final int nodeDistanceSq(int track, int index) {
      int path = Director.findObjectInCurrent(track);
      int nodeGridX = Director.worldToPixelX(Director.pointWorldX(path, index));
      int nodeGridY = Director.worldToPixelY(Director.pointWorldY(path, index));
      int gridX = Director.worldToPixelX(this.midX());
      int gridY = Director.worldToPixelY(this.midY());
      return (gridX - nodeGridX) * (gridX - nodeGridX) + (gridY - nodeGridY) * (gridY - nodeGridY);
   }

   public Vehicle(boolean bare) {
   }

   /**
    * immortal holds until game time passes now + duration; update does the clearing.
    */
   public final void startInvulnerability(int duration) {
      this.immortalTime = IsoGameCanvas.getGameTime() + duration;
      this.immortal = true;
   }

   /**
    * Subtracts amount * normal / 128, which is twice amount along a normal of length 256. With
    * amount as the negative into-wall part this mirrors that part: vector (0, -100), normal (0,
    * 256) and amount -100 give (0, 100).
    */
   protected static void pushBack(int[] vector, int amount, int normalX, int normalY) {
      int x = vector[0] - (amount * normalX >> 7);
      int y = vector[1] - (amount * normalY >> 7);
      vector[0] = x;
      vector[1] = y;
   }

   /**
    * Scales speed by (256 + cos) / 256, cos being the dot of the vector's direction with the
    * normal at 256 scale. Head-on (cos -256) stops the car, cos -128 halves speed, and a glancing
    * hit with cos near 0 keeps it.
    */
   protected final void bounceOff(int[] vector, int normalX, int normalY) {
      int[] direction = new int[2];
      FF42D.assign(direction, vector);
      FF42D.normalize(direction);
      this.setSpeed((256 + (direction[0] * normalX + direction[1] * normalY) / 256) * this.speed / 256);
      // Below 500 the car stops accelerating, and a negative result is floored at 0.
      if (this.speed < 500) {
         if (this.speed < 0) {
            this.speed = 0;
         }

         this.accelerating = false;
      }

   }

   /**
    * Speed changes by the vector divided by centrifugal, projected on the normal and divided by
    * 512. Example: vector (0, -13000), centrifugal 65 and normal (0, 256) give force (0, -200) and
    * a change of -100.
    */
   protected final void applyImpact(int[] vector, int normalX, int normalY) {
      int[] force = new int[2];
      FF42D.assign(force, vector);
      FF42D.divide(force, this.centrifugal);
      this.setSpeed((force[0] * normalX + force[1] * normalY >> 9) + this.speed);
      // Unlike bounceOff, a slow result here also ends any boost.
      if (this.speed < 500) {
         if (this.speed < 0) {
            this.speed = 0;
         }

         this.accelerating = false;
         this.clearBoost();
      }

   }

   /**
    * Forward drag grows as speed falls. Example with baseSpeed 3600, dragBase 40 and delta 50: at
    * 3600 the factor is 128 and speed drops 20, at 1000 the factor is 256 and it drops 40. Reverse
    * motion loses a flat 160 per 50 of delta.
    */
   public final void coast(int delta) {
      int divisor;
      int amount;
      if (this.speed >= 0) {
         divisor = 256;
         amount = (128 + (this.baseSpeed - this.speed) * 128 / (this.baseSpeed - 1000)) * (this.dragBase * delta / 50);
      } else {
         divisor = 50;
         amount = 160 * delta;
      }

      this.speed -= amount / divisor;
      this.setSpeed(this.speed);
      // Coasting above 200 still counts as skidding for trails and smoke.
      if (this.speed > 200) {
         this.hasSmoke = true;
      }

      this.clearBoost();
      this.accelerating = false;
   }

   /**
    * Same speed factor as coast but divided by 128, so braking removes twice coast's forward
    * amount; example: baseSpeed 3600, dragBase 40 and delta 50 take 40 off at full speed.
    */
   public final void brake(int delta) {
      // endBoost moves a running boost into cooldown rather than ending it outright.
      this.endBoost();
      int factor = 128 + (this.baseSpeed - this.speed) * 128 / (this.baseSpeed - 1000);
      this.speed -= this.dragBase * delta / 50 * factor / 128;
      this.setSpeed(this.speed);
      this.accelerating = false;
      // Under 200 the car snaps to a stop and stops skidding.
      if (this.speed < 200) {
         this.hasSmoke = false;
         this.speed = 0;
      } else {
         this.hasSmoke = true;
      }

   }

   /**
    * Adds accelRate per 50 of delta, e.g. 140 with delta 50. A call with sustain while
    * accelerating is already on does nothing, and so do steady and cooldown.
    */
   public final void accelerate(int delta, boolean sustain) {
      if (!this.steady) {
         boolean held = this.accelerating && sustain;
         if (!this.cooldown && !held) {
            if (this.type == 1 || this.type == 4) {
               this.accelerating = true;
            }

            this.speed = this.accelRate * delta / 50 + this.speed;
            // setSpeed returns true when it clamps, so the skid flag is set only when no clamp was
            // needed.
            if (!this.setSpeed(this.speed)) {
               this.hasSmoke = true;
            }

         }
      }
   }

   /**
    * Steering the other way first just flips the sign, so -3000 becomes 3000 at once; otherwise
    * steerRate per 50 of delta is added. Example: steerRate 12800 at delta 50 reaches 12800, which
    * setSteerAngle clamps to steerMax 8960.
    */
   public final void turnRight(int delta) {
      boolean reversed = this.steer < 0;
      this.steer = reversed ? -this.steer : this.steerRate * delta / 50 + this.steer;
      this.setSteerAngle(this.steer);
   }

   /**
    * Mirror of turnRight with the signs swapped.
    */
   public final void turnLeft(int delta) {
      boolean reversed = this.steer > 0;
      this.steer = reversed ? -this.steer : this.steer - this.steerRate * delta / 50;
      this.setSteerAngle(this.steer);
   }

   /**
    * Two counters move here: checkpoint, the next node that must be reached in order, and node,
    * the nearest node, which may move either way. Both use TileMap.screenPadX as the range, and a
    * missing path leaves both alone.
    */
   final void followTrack(int track) {
      int path = Director.findObjectInCurrent(track);
      if (path != -1) {
         boolean advanced = false;
         int target = this.checkpoint;
         // A negative checkpoint means the race is over, so no more nodes are counted.
         if (target >= 0 && this.isWithinRange(track, target, TileMap.screenPadX)) {
            int count = Director.getPointCountInCurrent(Director.findObjectInCurrent(track));
            ++this.checkpoint;
            // Passing the last node either starts the next lap or, on the last lap, sets
            // checkpoint to -1 and records elapsed.
            if (this.checkpoint >= count) {
               if (this.lap < this.lapCount) {
                  ++this.lap;
                  this.checkpoint = 0;
               } else {
                  this.checkpoint = -1;
                  this.elapsed = IsoGameCanvas.getGameTime() - BattleScene.startTime;
               }

               // For unit type 10 each wrap is a timed lap measured from BattleScene.randomSeed;
               // bestLap keeps the smallest, 0 meaning none yet.
               if (BattleScene.getCurrentUnitType() == 10) {
                  int lapTime = IsoGameCanvas.getGameTime() - BattleScene.randomSeed;
                  if (lapTime < this.bestLap || this.bestLap == 0) {
                     this.bestLap = lapTime;
                  }

                  BattleScene.captureSeed();
               }
            }

            advanced = true;
         }

         int current = this.checkpoint;
         if (current >= 0) {
            this.distance = this.nodeDistanceSq(track, current);
         }

         boolean backwards;
         // Without a checkpoint advance, node stays while the car is near it and otherwise moves
         // to whichever neighbour is in range, the previous one tested first.
         if (!advanced) {
            if (this.isWithinRange(track, this.node, TileMap.screenPadX)) {
               return;
            }

            // At the two ends one candidate is taken one step further. Example with 10 nodes: at
            // node 0 the candidates are 8 and 1, and at node 9 they are 8 and 1 as well.
            if (this.node != 0) {
               if (this.node != Director.getPointCountInCurrent(path) - 1) {
                  int previous = previousNode(track, this.node);
                  int following = nextNode(track, this.node);
                  if (this.isWithinRange(track, previous, TileMap.screenPadX)) {
                     backwards = true;
                     this.node = previous;
                  } else {
                     if (!this.isWithinRange(track, following, TileMap.screenPadX)) {
                        return;
                     }

                     backwards = false;
                     this.node = following;
                  }
               } else {
                  int previous = previousNode(track, this.node);
                  int following = nextNode(track, this.node) + 1;
                  if (this.isWithinRange(track, previous, TileMap.screenPadX)) {
                     this.node = previous;
                     backwards = true;
                  } else {
                     if (!this.isWithinRange(track, following, TileMap.screenPadX)) {
                        return;
                     }

                     backwards = false;
                     this.node = following;
                  }
               }
            } else {
               int previous = previousNode(track, this.node) - 1;
               int following = nextNode(track, this.node);
               if (this.isWithinRange(track, previous, TileMap.screenPadX)) {
                  this.node = previous;
                  backwards = true;
               } else {
                  if (!this.isWithinRange(track, following, TileMap.screenPadX)) {
                     return;
                  }

                  backwards = false;
                  this.node = following;
               }
            }
         } else {
            // After an advance, node becomes the one before the new checkpoint; if the race just
            // ended, checkpoint is -1 and previousNode gives the last node.
            backwards = false;
            this.node = previousNode(track, current);
         }

         this.reverse = backwards;
      }
   }

   public final void loadSprite(int model, int palette, int index) {
      if (model == 6) {
         // Model 6 always uses palette 5.
         palette = 5;
      }

      int[] key = new int[2];
      key[0] = model;
      // Fall back to parent models until a sprite image exists.
      while (true) {
         key[1] = palette;
         if (key[0] == 0 || IsoGameCanvas.resourceExists(this.spriteNames[key[0]] + ".png")) {
            break;
         }

         // The parent's palette replaces the requested one. Example: if model 3's image is missing
         // the search moves to model 2 with palette 4, then model 1 with palette 3, then model 0
         // with palette 0.
         palette = this.spriteParents[key[0]][1];
         key[0] = this.spriteParents[key[0]][0];
      }

      // A slot already holding this model and palette is reused without loading anything.
      int slot = IsoGameCanvas.findSlot(key[0], key[1]);
      if (slot == -1) {
         // When no slot can be allocated, IsoGameCanvas.findSlotFor picks one by model alone.
         slot = IsoGameCanvas.allocSlot(key[0], key[1]);
         if (slot != -1) {
            String base = this.spriteNames[key[0]];
            String paletteFile = null;
            int paletteIndex = key[1];
            if (paletteIndex != -1) {
               // Example: model 0 with palette 0 reads "ec_b.pal" together with "ec.png".
               paletteFile = base + this.paletteSuffixes[paletteIndex] + ".pal";
            }

            String imageFile = base + ".png";
            String partsFile = base + ".dat";
            String pointsFile = base + ".dtm";
            Image image;
            if (paletteFile != null) {
               image = IsoGameCanvas.loadPalettedImage(imageFile, paletteFile);
            } else {
               image = IsoGameCanvas.loadImage(imageFile);
            }

            boolean loaded;
            load: {
               if (image == null) {
                  loaded = false;
                  break load;
               }

               int width;
               int height;
               int frames;
               try {
                  IsoGameCanvas.slotSprites[slot] = new SpriteSet();
                  IsoGameCanvas.slotSprites[slot].setImage(image);
                  IsoGameCanvas.slotSprites[slot].loadParts(partsFile);
                  // The sprite's origin values go into slotTimers and slotCounters, which
                  // isOnScreen adds and subtracts as half extents, and the sprite is shifted by
                  // half of them.
                  width = IsoGameCanvas.slotSprites[slot].getOriginX();
                  height = IsoGameCanvas.slotSprites[slot].getOriginY();
                  IsoGameCanvas.slotTimers[slot] = width;
                  IsoGameCanvas.slotCounters[slot] = height;
                  IsoGameCanvas.slotSprites[slot].shift(width >> 1, height >> 1);
                  // The duration is the frame count of one set; parts beyond it form overlay sets,
                  // and slotStates 1 lets draw and updateSmoke use them.
                  frames = IsoGameCanvas.slotSprites[slot].getDuration();
                  int total = IsoGameCanvas.slotSprites[slot].getCount();
                  IsoGameCanvas.slotLevels[slot] = frames;
                  IsoGameCanvas.slotCounts[slot] = frames;
                  if (total > frames) {
                     IsoGameCanvas.slotStates[slot] = 1;
                  }
               } catch (Throwable ex) {
                  // Any failure while building the sprite clears it and falls through to copySlot.
                  loaded = false;
                  IsoGameCanvas.slotSprites[slot] = null;
                  break load;
               }

               failed: {
                  DataInputStream stream;
                  try {
                     stream = IsoGameCanvas.openResource(pointsFile);
                  } catch (Throwable ex) {
                     break failed;
                  }

                  try {
                     // The .dtm file holds a frame count byte, clamped to the sprite's frames,
                     // then per frame a point count and that many x,y byte pairs, stored six
                     // entries per frame.
                     int count = stream.readByte() & 0xff;
                     if (count > frames) {
                        count = frames;
                     }

                     int[] xs = new int[frames * 6];
                     int[] ys = new int[frames * 6];
                     for (int frame = 0; frame < count; frame++) {
                        int points = stream.readByte() & 0xff;
                        for (int point = 0; point < points; point++) {
                           xs[frame * 6 + point] = stream.readByte() & 0xff;
                           ys[frame * 6 + point] = stream.readByte() & 0xff;
                        }
                     }

                     // Every entry, filled by the file or not, becomes an offset from the sprite
                     // centre in world units; frameX and frameY add these to the midpoint.
                     for (int k = 0; k < frames * 6; k++) {
                        int dx = xs[k] - (width >> 1);
                        int dy = ys[k] - (height >> 1);
                        xs[k] = Director.pixelToWorldX(dx);
                        ys[k] = Director.pixelToWorldY(dy);
                     }

                     IsoGameCanvas.slotExtra[slot] = xs;
                     IsoGameCanvas.slotBuffers[slot] = ys;
                  } catch (Throwable ex) {
                     // On a read error the stream is closed and the slot counts as failed.
                     try {
                        stream.close();
                        throw ex;
                     } catch (Throwable closeError) {
                        break failed;
                     }
                  }

                  try {
                     stream.close();
                  } catch (Throwable ex) {
                     break failed;
                  }

                  // Cosine table for picking the frame that matches a heading.
                  int half = IsoGameCanvas.slotCounts[slot] / 2;
                  IsoGameCanvas.slotData[slot] = new int[half];
                  // Entries are cosines at the boundaries between frames, half a step past each
                  // frame's angle. Example with 16 frames: step 22, offset 11, angles 11, 33, 56,
                  // 78 and so on for 8 entries.
                  int offset = (360 / IsoGameCanvas.slotCounts[slot] + 1) / 2;
                  for (int k = 0; k < half; k++) {
                     int angle = offset + k * 360 / IsoGameCanvas.slotCounts[slot];
                     IsoGameCanvas.slotData[slot][k] = FF42D.cos(angle);
                  }

                  loaded = true;
                  break load;
               }

               // Reached when the .dtm file is missing or unreadable; sprite, x table and y table
               // are all cleared.
               IsoGameCanvas.slotSprites[slot] = null;
               IsoGameCanvas.slotExtra[slot] = null;
               IsoGameCanvas.slotBuffers[slot] = null;
               loaded = false;
            }

            if (!loaded) {
               // copySlot receives any slot that failed to load.
               IsoGameCanvas.copySlot(slot);
            }
         } else {
            slot = IsoGameCanvas.findSlotFor(key[0]);
         }
      }

      // The slot is stored even when loading failed, and configure runs either way.
      this.spriteSlot = slot;
      this.configure(index);
   }

   /**
    * The vehicle centre on screen, widened on each side by the slot's stored origin. Vertical
    * bounds are BattleScene.viewTop and viewBottom.
    */
   final boolean isOnScreen() {
      int[] screen = Director.toScreenPoint(this.midX(), this.midY());
      int halfWidth = IsoGameCanvas.slotTimers[this.spriteSlot];
      int halfHeight = IsoGameCanvas.slotCounters[this.spriteSlot];
      return screen[0] + halfWidth >= 0 && screen[0] - halfWidth <= BattleScene.viewWidth && screen[1] + halfHeight >= BattleScene.viewTop && screen[1] - halfHeight <= BattleScene.viewBottom;
   }

   /**
    * True when the midpoint lies strictly ahead of (x, y) along direction; a point exactly beside
    * it gives a dot of 0 and counts as not in front.
    */
   final boolean isInFront(int x, int y, int[] direction) {
      int[] offset = new int[]{this.midX() - x, this.midY() - y};
      FF42D.normalize(offset);
      return FF42D.dot(direction, offset) > 0;
   }

   /**
    * Uses the other car's heading, not this one's: true when this car lies ahead of other as other
    * faces; null gives false.
    */
   final boolean isAheadOf(Vehicle other) {
      if (other != null) {
         int[] offset = new int[]{this.midX() - other.midX(), this.midY() - other.midY()};
         FF42D.normalize(offset);
         if (FF42D.dot(other.heading, offset) > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Strict test on squared distances: offset (6, 8) with range 10 gives 100, which is not below
    * 100, so the result is false.
    */
   public final boolean isNear(Vehicle other, int range) {
      int[] offset = this.offsetTo(other);
      if (FF42D.square(offset[0]) + FF42D.square(offset[1]) < FF42D.square(range)) {
         return true;
      }

      return false;
   }

   /**
    * Inclusive, unlike isNear; range is in pixels because nodeDistanceSq works in pixels.
    */
   final boolean isWithinRange(int track, int index, int range) {
      return this.nodeDistanceSq(track, index) <= range * range;
   }

   /**
    * Wraps to 0 after the last node; example with 10 nodes: 9 gives 0.
    */
   static int nextNode(int track, int index) {
      return index + 1 < Director.getPointCountInCurrent(Director.findObjectInCurrent(track)) ? index + 1 : 0;
   }

   /**
    * Wraps below 0 to the last node; example with 10 nodes: 0 gives 9.
    */
   static int previousNode(int track, int index) {
      int count = Director.getPointCountInCurrent(Director.findObjectInCurrent(track));
      return index - 1 >= 0 ? index - 1 : count - 1;
   }

   public final void updateSmoke(boolean flashing) {
      // + binds before >>, and >> before &, so this tests bit 9 of ID + game time: the overlay
      // flips between 1 and 2 every 512 of game time. Without flashing, or with no overlay sets in
      // the slot, it is 0.
      this.overlayFrame = flashing && IsoGameCanvas.slotStates[this.spriteSlot] > 0 ? (this.ID + IsoGameCanvas.getGameTime() >> 9 & 1) + 1 : 0;
   }

   public final boolean tryBoost() {
      // Allowed during cooldown, which it ends. Example: baseSpeed 3600 sets the cap to 5040, or
      // 5400 with the 0x80 flag; speed itself only rises through accelerate.
      if (this.boost >= 1 && !this.boosting) {
         --this.boost;
         this.boosting = true;
         this.cooldown = false;
         this.boostTime = IsoGameCanvas.getGameTime();
         boolean enhanced = (BattleScene.flags2 & 0x80) != 0;
         int bonus = enhanced ? 50 : 40;
         this.maxSpeed = this.baseSpeed * (100 + bonus) / 100;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true when the value was clamped. The floor test is not strict, so a value equal to
    * minSpeed also counts as clamped.
    */
   protected final boolean setSpeed(int value) {
      this.speed = value;
      if (this.speed > this.minSpeed) {
         int limit = this.maxSpeed;
         // A leader's cap replaces maxSpeed, so a boost does not raise a following car's limit.
         if (this.leader != null) {
            limit = this.leader.speed * this.leaderPercent / 100;
         }

         // Example: a cap of 3600 on rough ground becomes 3564.
         if (this.onRough) {
            limit = limit * 99 / 100;
         }

         if (this.speed <= limit) {
            return false;
         }

         this.speed = limit;
         return true;
      }

      this.speed = this.minSpeed;
      return true;
   }

   /**
    * Empties the skid trail ring as configure does, without reallocating it; cars without skids
    * are untouched.
    */
   public final void clearDamage() {
      if (this.useSkids) {
         this.lastTrailTime = IsoGameCanvas.getGameTime();
         this.lastTrailFade = IsoGameCanvas.getGameTime();
         this.trailI = 0;

         for(int i = 0; i < 20; ++i) {
            this.trail[i][0] = -1;
            this.trail2[i][0] = -1;
            this.trail[i][1] = -1;
            this.trail2[i][1] = -1;
            this.trailDraw[i] = false;
         }

         this.trailDirty = false;
      }

   }

   /**
    * Walks the slot's cosine table until an entry is at most -heading[1], giving a frame from 0 to
    * half; a heading with negative x mirrors it to count - frame. Example with 16 frames: frame 3
    * facing left becomes 13, while 0 and 8 map to themselves.
    */
   public final int getFrame() {
      int target = -this.heading[1];
      int half = IsoGameCanvas.slotCounts[this.spriteSlot] / 2;
      int frame = 0;
      while (true) {
         if (frame >= half) {
            frame = half;
            break;
         }

         if (IsoGameCanvas.slotData[this.spriteSlot][frame] <= target) {
            break;
         }

         frame++;
      }

      return this.heading[0] < 0 && frame > 0 ? IsoGameCanvas.slotCounts[this.spriteSlot] - frame : frame;
   }

   /**
    * Moves a running boost into cooldown and restarts boostTime; the raised cap stays so update
    * can bring speed down over the fade. Outside a boost it does nothing.
    */
   private void endBoost() {
      if (this.boosting) {
         this.boosting = false;
         this.cooldown = true;
         this.boostTime = IsoGameCanvas.getGameTime();
      }

   }

   /**
    * Example: 12800 with steerMax 8960 becomes 8960, and -12800 becomes -8960.
    */
   public final void setSteerAngle(int angle) {
      int limit = this.steerMax;
      if (angle >= -limit) {
         if (angle > limit) {
            angle = limit;
         }
      } else {
         angle = -limit;
      }

      this.steer = angle;
   }

   /**
    * Coasts while setting steady, which blocks accelerate until update finishes, and floors speed
    * at 0 so the slide cannot turn into reversing.
    */
   public final void forceSlide(int delta) {
      this.steady = true;
      this.coast(delta);
      if (this.speed < 0) {
         this.speed = 0;
      }

   }

   /**
    * Sets finished once the midpoint's y is at most the node's world y; it never clears the flag,
    * and a missing path leaves it unchanged.
    */
   final void checkFinish(int track, int index) {
      int path = Director.findObjectInCurrent(track);
      if (path != -1 && this.midY() <= Director.pointWorldY(path, index)) {
         this.finished = true;
      }

   }

   /**
    * Draws the base frame and, if the slot has overlay sets, the same frame from set overlayFrame:
    * part frame + slotLevels * overlayFrame. Example: 16 frames per set, frame 3 and overlay 2
    * give part 35.
    */
   public final void draw(Graphics g, int x, int y) {
      SpriteSet sprite = IsoGameCanvas.slotSprites[this.spriteSlot];
      if (sprite != null) {
         int frame = this.frameIndex;
         sprite.drawPart(g, frame, x, y, false);
         if (this.overlayFrame > 0 && IsoGameCanvas.slotStates[this.spriteSlot] > 0) {
            sprite.drawPart(g, frame + IsoGameCanvas.slotLevels[this.spriteSlot] * this.overlayFrame, x, y, false);
         }

      }
   }

   /**
    * Six points per frame in the slot's tables filled by loadSprite.
    */
   private final int frameX(int corner) {
      return IsoGameCanvas.slotExtra[this.spriteSlot][this.frameIndex * 6 + corner];
   }

   private final int frameY(int corner) {
      return IsoGameCanvas.slotBuffers[this.spriteSlot][this.frameIndex * 6 + corner];
   }

   /**
    * Turns the heading towards the vector, skipped under speed 50 or for a zero vector. along is
    * the cosine with the normal at 256 scale; from 180 up the heading is left alone. Example:
    * direction (221, 128) and normal (0, 256) give along 128, so (55, 32) is added to the heading
    * before normalising.
    */
   protected final void applyForce(int[] vector, int normalX, int normalY) {
      if ((vector[0] != 0 || vector[1] != 0) && this.speed >= 50) {
         int[] direction = new int[2];
         FF42D.assign(direction, vector);
         FF42D.normalize(direction);
         int along = direction[0] * normalX + direction[1] * normalY >> 8;
         if (along < 180) {
            direction[0] = direction[0] * along >> 9;
            direction[1] = direction[1] * along >> 9;
            this.heading[0] += direction[0];
            this.heading[1] += direction[1];
            FF42D.normalize(this.heading);
         }

      }
   }

   /**
    * Writes one wheel's line into rows trailI and trailI + 1; kind and colour go to row trailI
    * only, the row that draw and fadeDamage read. Kinds 2 and 4 get their own start colour, and
    * every other kind starts black.
    */
   private final void addDamageLine(int fromX, int fromY, int toX, int toY, int wheel, int kind) {
      this.trailDirty = true;
      this.trail[this.trailI][wheel] = fromX;
      this.trail2[this.trailI][wheel] = fromY;
      this.trail[this.trailI + 1][wheel] = toX;
      this.trail2[this.trailI + 1][wheel] = toY;
      this.trailType[this.trailI] = kind;
      switch(kind) {
         case 2:
            this.trailCol[this.trailI][0] = 162;
            this.trailCol[this.trailI][1] = 150;
            this.trailCol[this.trailI][2] = 121;
            break;
         case 4:
            this.trailCol[this.trailI][0] = 255;
            this.trailCol[this.trailI][1] = 180;
            this.trailCol[this.trailI][2] = 100;
            break;
         default:
            this.trailCol[this.trailI][0] = 0;
            this.trailCol[this.trailI][1] = 0;
            this.trailCol[this.trailI][2] = 0;
            break;
      }

      this.trailDraw[this.trailI] = !this.disableTrails;
   }

   public Vehicle(int type, boolean useDust, boolean useSmoke, boolean useHoodSmoke, boolean useSparks, boolean useSkids) {
      this();
      this.ID = FF42D.nextRandom();
      this.spriteNames = new String[]{"ec", "tu", "hp", "ex", "po", "su", "tu"};
      String[] damagedNames = new String[]{"ecd", "tud", "hpd", "exd", "po", "sud", "tud"};
      this.paletteSuffixes = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
      this.spriteParents = new int[][]{
              {0, -1},
              {0, 0},
              {1, 3},
              {2, 4},
              {0, 0},
              {0, 2},
              {0, 5}
      };
      this.map = Director.getTileMap();
      this.type = type;
      this.useDust = useDust;
      this.useSmoke = useSmoke;
      this.useHoodSmoke = useHoodSmoke;
      this.useSparks = useSparks;
      this.useSkids = useSkids;
      this.immortal = false;
      this.immortalTime = -1;
      this.dead = false;
      this.finished = false;
      this.aiActive = false;
      this.node = 0;
      this.checkpoint = 0;
      this.distance = 0;
      this.reverse = false;
      this.lapCount = -1;
      this.lap = 1;
      this.waypointTarget = false;
      this.waypointsDone = false;
      this.waypointsReached = null;
      this.triggerTarget = false;
      this.triggerHit = false;
      this.targeting = false;
      this.armed = false;
      this.bestLap = 0;
      this.weight = this.type == 1 ? 100 : 300;
   }

   /**
    * Fades the skid trail ring every 200 of game time and, while the car skids on screen, records
    * a new pair of wheel lines at most every 200; it only runs for cars with skids.
    */
   public final void fadeDamage() {
      int leftX = this.corners[10];
      int leftY = this.corners[11];
      int rightX = this.corners[8];
      int rightY = this.corners[9];
      if (this.useSkids) {
         // Each step lightens kind 1 by 10 until red reaches 102 (11 steps from 0), and darkens
         // kinds 2 and 4 until red drops below 129 (12 steps from 162) or 121 (11 steps from 255);
         // then the record is hidden. Other kinds keep their colour and stay drawn until
         // overwritten.
         if (IsoGameCanvas.getGameTime() - this.lastTrailFade > 200) {
            this.lastTrailFade = IsoGameCanvas.getGameTime();

            for(int i = 0; i < 20; ++i) {
               if (this.trailDraw[i]) {
                  switch(this.trailType[i]) {
                     case 1:
                        this.trailCol[i][0] += 10;
                        this.trailCol[i][1] += 10;
                        this.trailCol[i][2] += 10;
                        if (this.trailCol[i][0] >= 102) {
                           break;
                        }
                        continue;
                     case 2:
                        this.trailCol[i][0] -= 3;
                        this.trailCol[i][1] -= 5;
                        this.trailCol[i][2] -= 4;
                        if (this.trailCol[i][0] < 129) {
                           break;
                        }
                        continue;
                     case 4:
                        this.trailCol[i][0] -= 13;
                        this.trailCol[i][1] -= 7;
                        this.trailCol[i][2]--;
                        if (this.trailCol[i][0] < 121) {
                           break;
                        }
                        continue;
                     default:
                        continue;
                  }

                  this.trailDraw[i] = false;
               }
            }
         }

         if (this.hasSmoke && !this.offscreen) {
            this.skidFrame = IsoGameCanvas.getFrameCount();
            if (IsoGameCanvas.getGameTime() - this.lastTrailTime <= 200) {
               // The early return skips the wheel update at the end, so lastWheel keeps the end of
               // the last record and the next line spans the whole gap.
               return;
            }

            this.lastTrailTime = IsoGameCanvas.getGameTime();
            // Before the first record the start points are seeded with the current wheels, so that
            // first line has zero length.
            if (!this.trailDirty) {
               this.lastWheelX[0] = leftX;
               this.lastWheelY[0] = leftY;
               this.lastWheelX[1] = rightX;
               this.lastWheelY[1] = rightY;
            }

            // Lines are only laid on terrain with one of the low three bits set.
            if ((this.terrain & 7) != 0) {
               this.addDamageLine(this.lastWheelX[0], this.lastWheelY[0], leftX, leftY, 0, this.terrain & 7);
               this.addDamageLine(this.lastWheelX[1], this.lastWheelY[1], rightX, rightY, 1, this.terrain & 7);
               // Records start on even rows 0 to 18, so trailI + 1 stays within the 20 rows.
               this.trailI += 2;
               if (this.trailI > 18) {
                  this.trailI = 0;
               }
            }
         }

         // When not recording, the start points follow the wheels, so a new skid begins where the
         // car is.
         this.lastWheelX[0] = leftX;
         this.lastWheelY[0] = leftY;
         this.lastWheelX[1] = rightX;
         this.lastWheelY[1] = rightY;
      }
   }

   // Keeps a point inside the map bounds.
   private final int collideWithTerrain(int[] point, int[] vector) {
      int gridX = Director.worldToPixelX(point[0]);
      int gridY = Director.worldToPixelY(point[1]);
      int width = this.map.pixelWidth * Director.unitX;
      int height = this.map.pixelHeight * Director.unitY;
      int overX = 0;
      int normalY = 0;
      int normalX = 0;
      int overY = 0;
      // Past the top edge only counts with the 0x80 flag; without it the method returns 0 at once,
      // even if x is also out.
      if (gridY < 0) {
         if ((BattleScene.flags2 & 0x80) == 0) {
            return 0;
         }

         normalY = 256;
         overY = point[1];
      } else if (gridY > this.map.pixelHeight - 1) {
         overY = point[1] - height;
         normalY = -256;
      }

      if (gridX >= 0) {
         if (gridX > this.map.pixelWidth - 1) {
            overX = point[0] - width;
            normalX = -256;
         }
      } else {
         normalX = 256;
         overX = point[0];
      }

      // depth is how far the point lies beyond the edge, at >>8 scale times the 256 normal.
      // Example: 2560 past the right edge gives overX >> 8 = 10, depth 2560 and pushX = (2560 +
      // 1638) * -256 / 256 = -4198.
      int depth = -(overX >> 8) * normalX - (overY >> 8) * normalY;
      this.pushX = (depth + 1638) * normalX / 256;
      this.pushY = (depth + 1638) * normalY / 256;
      this.clearBoost();
      int along = (normalX * vector[0] + normalY * vector[1]) / 256;
      // Only a point moving outwards bounces; any contact still sets the push and ends the boost,
      // returning 1.
      if (along < 0) {
         this.bounceOff(vector, normalX, normalY);
         pushBack(vector, along, normalX, normalY);
         this.applyForce(vector, normalX, normalY);
         return 2;
      }

      return 1;
   }

   /**
    * Each solid tile has 4 aux entries: a normal at 256 scale and an offset for its surface line.
    * With Director.baseScaleX at 32768 the offsets are halved. depth >= 0 means the point is on or
    * behind the line. Returns 0 with no aux table or no contact, 1 for contact while moving away,
    * and 2 after a bounce.
    */
   private final int collideWithSurface(int tile, int tileX, int tileY, int[] point, int[] vector) {
      if (this.map.auxTable != null) {
         int base = (tile & this.map.tileMask) * 4;
         short normalX = this.map.auxTable[base + 0];
         short normalY = this.map.auxTable[base + 1];
         int offsetX = this.map.auxTable[base + 2];
         int offsetY = this.map.auxTable[base + 3];
         // The tile coordinate is rounded down to its cell, and the point becomes local to that
         // cell at >>8 scale.
         int cellX = tileX / this.map.tileWidth * this.map.tileWidth;
         int cellY = tileY / this.map.tileHeight * this.map.tileHeight;
         int originX = cellX * Director.unitX;
         int originY = cellY * Director.unitY;
         int localX = point[0] - originX >> 8;
         int localY = point[1] - originY >> 8;
         if (Director.baseScaleX == 32768) {
            offsetY >>= 1;
            offsetX >>= 1;
         }

         // The sign is flipped so depth grows as the point goes further behind the line; the push
         // then moves it back along the normal by depth + 1638.
         int depth = -((localX + offsetX) * normalX + (localY + offsetY) * normalY);
         if (depth >= 0) {
            this.pushX = (depth + 1638) * normalX >> 8;
            this.pushY = (depth + 1638) * normalY >> 8;
            this.clearBoost();
            // along < 0 means the vector heads into the surface, the only case that bounces.
            int along = normalX * vector[0] + normalY * vector[1] >> 8;
            if (along < 0) {
               this.bounceOff(vector, normalX, normalY);
               pushBack(vector, along, normalX, normalY);
               this.applyForce(vector, normalX, normalY);
               return 2;
            }

            return 1;
         }
      }

      return 0;
   }

   // Tests the corner's movement segment against the edges of a trigger polygon.
   private final int collideWithObstacle(int index, int[] point, int[] previous, int[] other, int[] vector, int corner) {
      int[] direction = new int[2];
      // direction is the corner's movement reversed. If it moved less than 256 (squared length
      // under 65536), the segment from the neighbouring corner other is tested instead, so a slow
      // car still meets an edge lying across its side.
      direction[0] = -(point[0] - previous[0]);
      direction[1] = -(point[1] - previous[1]);
      int fromX;
      if (FF42D.lengthSquared(direction[0], direction[1]) < 65536) {
         direction[0] = -(point[0] - other[0]);
         direction[1] = -(point[1] - other[1]);
         fromX = other[0] >> 8;
      } else {
         fromX = previous[0] >> 8;
         other = previous;
      }

      int fromY = other[1] >> 8;
      int toX = point[0] >> 8;
      int toY = point[1] >> 8;
      int edge = 0;
      // The low byte at index counts edges, and edges start at index + 5, five shorts each: start
      // x, start y, a packed offset with x in the high byte and y in the low byte, then normal x
      // and normal y.
      int edgeCount = this.map.triggerData[index] & 0xff;
      int first = index + 5;
      int at = first;
      while (edge < edgeCount) {
         short normalX = this.map.triggerData[at + 3];
         short normalY = this.map.triggerData[at + 4];
         // Only edges whose normal faces against the movement are tested.
         if (normalX * direction[0] + normalY * direction[1] >> 8 > 0) {
            short startX = this.map.triggerData[at + 0];
            short startY = this.map.triggerData[at + 1];
            int startOffset = this.map.triggerData[at + 2] & 0xffff;
            int nextAt;
            int offsetIndex;
            short endX;
            short endY;
            // An edge ends at the next edge's start, the last one at the first edge's start;
            // offsetIndex 7 reads the next edge's packed offset at at + 5 + 2.
            if (edge < edgeCount - 1) {
               nextAt = at;
               offsetIndex = 7;
               endX = this.map.triggerData[at + 5];
               endY = this.map.triggerData[at + 6];
            } else {
               offsetIndex = 2;
               endX = this.map.triggerData[first + 0];
               endY = this.map.triggerData[first + 1];
               nextAt = first;
            }

            int endOffset = this.map.triggerData[nextAt + offsetIndex] & 0xffff;
            int baseX1 = Director.vertexFixedX(startX) >> 8;
            int baseY1 = Director.vertexFixedY(startY) >> 8;
            int x1 = baseX1 + ((startOffset >> 8) * Director.baseScaleX >> 16);
            int y1 = baseY1 + ((startOffset & 0xff) * Director.baseScaleY >> 16);
            int baseX2 = Director.vertexFixedX(endX) >> 8;
            int baseY2 = Director.vertexFixedY(endY) >> 8;
            int x2 = baseX2 + ((endOffset >> 8) * Director.baseScaleX >> 16);
            int y2 = baseY2 + ((endOffset & 0xff) * Director.baseScaleY >> 16);
            // Segment intersection by cross products: moveT is the hit's place along the movement
            // and edgeT along the edge, both at 256 scale, and both must lie in (0, 256]; a zero
            // denominator means parallel lines and no hit.
            int denominator = (y2 - y1) * (toX - fromX) - (x2 - x1) * (toY - fromY) >> 8;
            if (denominator != 0) {
               int moveT = ((x2 - x1) * (fromY - y1) - (y2 - y1) * (fromX - x1)) / denominator;
               if (moveT > 0 && moveT <= 256) {
                  int edgeT = ((toX - fromX) * (fromY - y1) - (toY - fromY) * (fromX - x1)) / denominator;
                  if (edgeT > 0 && edgeT <= 256) {
                     // The push first takes the corner back to the hit point, returned to world
                     // scale by << 8, then adds 1638 * normal >> 7; with normal (0, 256) that
                     // extra is 3276.
                     this.pushX = -(toX - (fromX + (moveT * (toX - fromX) >> 8))) << 8;
                     this.pushY = -(toY - (fromY + (moveT * (toY - fromY) >> 8))) << 8;
                     this.pushX += 1638 * normalX >> 7;
                     this.pushY += 1638 * normalY >> 7;
                     this.clearBoost();
                     int along = normalX * vector[0] + normalY * vector[1] >> 8;
                     if (along < 0) {
                        this.bounceOff(vector, normalX, normalY);
                        pushBack(vector, along, normalX, normalY);
                        this.applyForce(vector, normalX, normalY);
                        // hitSide is recorded only for edges whose normal has a positive y.
                        if (normalY > 0) {
                           this.hitSide = corner;
                        }

                        return 2;
                     }

                     return 1;
                  }
               }
            }
         }

         edge++;
         at += 5;
      }

      return 0;
   }

   /**
    * Draws skid trails, then nitro flames, then the car itself, and sets offscreen for the next
    * update.
    */
   void draw(Graphics g) {
      int[] screen = Director.toScreenPoint(this.midX(), this.midY());
      if (this.useSkids && this.trailDirty) {
         SpriteCanvas.setClipRect(g, 0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);

         // Each record starts on an even row and draws both wheel lines from row i to row i + 1 in
         // the colour stored at row i.
         for(int i = 0; i < 19; i += 2) {
            if (this.trailDraw[i]) {
               g.setColor(this.trailCol[i][0], this.trailCol[i][1], this.trailCol[i][2]);

               for(int wheel = 0; wheel < 2; ++wheel) {
                  if (this.trailDraw[i]) {
                     g.drawLine(Director.worldToScreenX(this.trail[i][wheel]), Director.worldToScreenY(this.trail2[i][wheel]), Director.worldToScreenX(this.trail[i + 1][wheel]), Director.worldToScreenY(this.trail2[i + 1][wheel]));
                  }
               }
            }
         }

         // While skidding was seen within the last 3 frames, a live tail joins the rear wheel
         // points to the end of the newest record. Example: trailI 4 gives last 3, the end row of
         // the record at row 2, whose kind is read from row 2; trailI 0 wraps last to 19 and the
         // kind to row 18.
         if (this.trailDirty && IsoGameCanvas.getFrameCount() - this.skidFrame < 3) {
            int last = this.trailI - 1;
            if (last < 0) {
               last += 20;
            }

            int leftX = Director.worldToScreenX(this.corners[10]);
            int leftY = Director.worldToScreenY(this.corners[11]);
            int rightX = Director.worldToScreenX(this.corners[8]);
            int rightY = Director.worldToScreenY(this.corners[9]);
            int tailLeftX = Director.worldToScreenX(this.trail[last][0]);
            int tailLeftY = Director.worldToScreenY(this.trail2[last][0]);
            int tailRightX = Director.worldToScreenX(this.trail[last][1]);
            int tailRightY = Director.worldToScreenY(this.trail2[last][1]);
            switch(this.trailType[last - 1]) {
               case 1:
                  g.setColor(0, 0, 0);
                  g.drawLine(leftX, leftY, tailLeftX, tailLeftY);
                  g.drawLine(rightX, rightY, tailRightX, tailRightY);
                  break;
               case 2:
                  g.setColor(162, 150, 121);
                  g.drawLine(leftX, leftY, tailLeftX, tailLeftY);
                  g.drawLine(rightX, rightY, tailRightX, tailRightY);
                  break;
               case 4:
                  g.setColor(255, 180, 100);
                  g.drawLine(leftX, leftY, tailLeftX, tailLeftY);
                  g.drawLine(rightX, rightY, tailRightX, tailRightY);
                  break;
               default:
                  break;
            }
         }
      }

      // Flames sit a quarter and three quarters of the way from corner pair 3 to corner pair 2,
      // each sprite i stepped back along the pair 3 to pair 0 direction by i times half the
      // display frame size.
      if (BattleScene.activeDisplay != null && BattleScene.nitroSprites != null && this.hasEffect) {
         int fromX = this.corners[6];
         int fromY = this.corners[7];
         int toX = this.corners[4];
         int toY = this.corners[5];
         int[] direction = new int[2];
         direction[0] = this.corners[0] - this.corners[6];
         direction[1] = this.corners[1] - this.corners[7];
         FF42D.normalize(direction);
         int nearX = Director.worldToScreenX(fromX - (fromX - toX) / 4);
         int nearY = Director.worldToScreenY(fromY - (fromY - toY) / 4);
         int farX = Director.worldToScreenX(fromX - (fromX - toX) * 3 / 4);
         int farY = Director.worldToScreenY(fromY - (fromY - toY) * 3 / 4);

         for(int i = 0; i < BattleScene.nitroSprites.length; ++i) {
            BattleScene.nitroSprites[i].setPosition(nearX - direction[0] * (i * BattleScene.activeDisplay.getWidth(1) / 2) / 256, nearY - direction[1] * (i * BattleScene.activeDisplay.getHeight(1) / 2) / 256);
            BattleScene.nitroSprites[i].drawFrame(g);
            BattleScene.nitroSprites[i].setPosition(farX - direction[0] * (i * BattleScene.activeDisplay.getWidth(1) / 2) / 256, farY - direction[1] * (i * BattleScene.activeDisplay.getHeight(1) / 2) / 256);
            BattleScene.nitroSprites[i].drawFrame(g);
         }
      }

      // Off-screen cars are not drawn, but their trails and flames above still are.
      if (this.isOnScreen()) {
         this.offscreen = false;
         this.draw(g, screen[0], screen[1]);
         return;
      }

      this.offscreen = true;
   }

   /**
    * One physics step: boost timing, axle forces, movement and refresh, contacts with map objects,
    * triggers, tiles or edges and other cars, then steering return, effects, trail upkeep and
    * progress checks. delta drives acceleration, while movement, boost fading and steering return
    * use IsoGameCanvas.getFrameDelta.
    */
   public void update(int delta) {
      this.centrifugal = 65;
      if (this.accelerating) {
         this.accelerate(delta, false);
      }

      // Boost phases run only for type 1. Example of the cooldown: cap 5040, base 3600, fade 2400
      // and frame delta 50 take 30 off speed per frame until the fade time passes.
      if (this.type == 1) {
         boolean enhanced = (BattleScene.flags2 & 0x80) != 0;
         boolean boostActive = this.boosting || this.cooldown;
         if (boostActive) {
            if (!this.boosting) {
               int fadeTime = enhanced ? 700 : 2400;
               boolean expired = IsoGameCanvas.getGameTime() - this.boostTime > fadeTime;
               if (!expired) {
                  int drop = IsoGameCanvas.getFrameDelta() * (this.maxSpeed - this.baseSpeed) / fadeTime;
                  this.speed -= drop;
                  this.setSpeed(this.speed);
               } else {
                  this.cooldown = false;
                  this.maxSpeed = this.baseSpeed;
               }
            } else {
               // During a boost the car gets an extra accelerate each frame on top of any held
               // throttle.
               int boostDuration = enhanced ? 900 : 1800;
               boolean expired = IsoGameCanvas.getGameTime() - this.boostTime > boostDuration;
               if (!expired) {
                  this.accelerate(IsoGameCanvas.getFrameDelta(), false);
               } else {
                  this.endBoost();
               }
            }
         } else {
            this.maxSpeed = this.baseSpeed;
         }
      }

      int slip;
      // slip is 0 when the front and rear velocities point the same way and 256 when they are at
      // right angles, both directions being normalised to length 256; at speed 200 or less it is
      // 0.
      if (this.speed > 200) {
         int[] frontDir = new int[2];
         FF42D.assign(frontDir, this.frontVelocity);
         FF42D.normalize(frontDir);
         int[] rearDir = new int[2];
         FF42D.assign(rearDir, this.velocity);
         FF42D.normalize(rearDir);
         slip = 65536 - FF42D.dot(frontDir, rearDir) >> 8;
      } else {
         slip = 0;
      }

      if (slip > 32) {
         this.hasSmoke = true;
      }

      // Front axle: drive along the steering angle against the current local velocity.
      int drive = this.speed * this.centrifugal;
      // Local vectors are (sideways, forward), as toWorldOffset reads them. Example: steer 8960
      // gives wheel angle 35, and speed 3600 gives drive / 256 = 3600 * 65 / 256 = 914.
      int angle = this.steer / 256;
      int[] frontTarget = new int[]{FF42D.sin(angle), FF42D.cos(angle)};
      FF42D.scale(frontTarget, drive / 256);
      int[] frontLocal = new int[]{FF42D.dot(this.frontVelocity, this.sideHeading) / 256, FF42D.dot(this.frontVelocity, this.heading) / 256};
      int[] frontForce = new int[2];
      frontForce[0] = frontTarget[0] - frontLocal[0];
      frontForce[1] = frontTarget[1] - frontLocal[1];
      // Type 1 with no recent hit and little steering doubles the sideways correction: under 2048
      // at the front (angle below 8) and under 4096 at the rear.
      if (this.type == 1 && this.hitCooldown == 0 && Math.abs(this.steer) < 2048) {
         frontForce[0] <<= 1;
      }

      frontForce[0] *= this.gripBack;
      frontForce[1] *= this.gripFront;
      // Rear axle: drive straight ahead.
      int rearDrive = this.speed * this.centrifugal;
      int[] rearTarget = new int[]{0, rearDrive};
      int[] rearLocal = new int[]{FF42D.dot(this.velocity, this.sideHeading) / 256, FF42D.dot(this.velocity, this.heading) / 256};
      int[] rearForce = new int[2];
      rearForce[0] = rearTarget[0] - rearLocal[0];
      rearForce[1] = rearTarget[1] - rearLocal[1];
      if (this.type == 1 && this.hitCooldown == 0 && Math.abs(this.steer) < 4096) {
         rearForce[0] <<= 1;
      }

      rearForce[0] *= this.gripRight;
      rearForce[1] *= this.gripLeft;
      // The lengthwise forces are summed and both axles get the sum, so front and rear pull
      // forward together.
      int frontLong = frontForce[1];
      frontForce[1] += rearForce[1];
      rearForce[1] += frontLong;
      int[] frontWorld = new int[2];
      this.toWorldOffset(frontForce, frontWorld);
      int[] rearWorld = new int[2];
      this.toWorldOffset(rearForce, rearWorld);
      int elapsed = IsoGameCanvas.getFrameDelta();
      this.pushX = 0;
      this.pushY = 0;
      // The grip-scaled forces are divided by 16 before they change the velocities.
      this.frontVelocity[0] += frontWorld[0] >> 4;
      this.frontVelocity[1] += frontWorld[1] >> 4;
      this.velocity[0] += rearWorld[0] >> 4;
      this.velocity[1] += rearWorld[1] >> 4;
      // The front point moves with frontVelocity and the rear with velocity. The refresh that
      // follows re-derives the heading from the two points and puts the front back one unit ahead.
      this.knot[0] += this.frontVelocity[0] * elapsed / 1000;
      this.knot[1] += this.frontVelocity[1] * elapsed / 1000;
      this.position[0] += this.velocity[0] * elapsed / 1000;
      this.position[1] += this.velocity[1] * elapsed / 1000;
      this.refresh();
      // Terrain is sampled only while on screen; off screen the last terrain, onRough and grips
      // stay as they were.
      if (!this.offscreen) {
         this.terrain = Director.surfaceAt(this.cx, this.cy);
         this.onRough = false;
         this.gripLeft = 6;
         this.gripRight = 8;
         if ((this.terrain & 6) != 0) {
            this.onRough = true;
            if (this.speed > 0) {
               this.hasSmoke = true;
            }
         }
      }

      this.hitSide = -1;
      this.hitWall = false;
      int centerX = this.cx;
      int centerY = this.cy;
      int prevX = this.prevCx;
      int prevY = this.prevCy;
      // 20 pixels in world units; a round object touches when the centres are closer than the mean
      // of this and the object's size.
      int radius = Director.pixelToWorldX(20);
      int object = this.map.rewind();
      boolean hit;
      // Round map objects.
      while (true) {
         if (object == -1) {
            hit = false;
            break;
         }

         if (this.map.checkObjectHit(object, centerX, centerY, 10)) {
            short spec = this.map.objectOffset[object];
            if ((this.map.objectFlags[object] & 0x20) != 0) {
               byte size = this.map.objectSpec[spec + 2];
               short objectX = this.map.objectX[object];
               short objectY = this.map.objectY[object];
               int objectRadius = Director.pixelToWorldX(size);
               int fixedX = Director.pixelToWorldX(objectX);
               int fixedY = Director.pixelToWorldY(objectY);
               int overlap = FF42D.square(radius + objectRadius >> 1) - FF42D.lengthSquared(centerX - fixedX, centerY - fixedY);
               if (overlap > 0) {
                  int[] normal = new int[2];
                  // The normal runs from the object to the car's previous centre, so it points to
                  // the side the car came from; if the centre has already passed the object's
                  // middle, depth grows by objectRadius >> 9.
                  normal[0] = prevX - fixedX;
                  normal[1] = prevY - fixedY;
                  FF42D.normalize(normal);
                  int depth = FF42D.sqrt(overlap);
                  int[] offset = new int[]{centerX - fixedX, centerY - fixedY};
                  if (normal[0] * offset[0] + normal[1] * offset[1] < 0) {
                     depth += objectRadius >> 9;
                  }

                  int push = depth + 1638;
                  this.pushX = push * normal[0] >> 8;
                  this.pushY = push * normal[1] >> 8;
                  int along = normal[0] * this.frontVelocity[0] + normal[1] * this.frontVelocity[1] >> 8;
                  // A car already moving away from the object gets no hit and no bounce, and the
                  // search still stops here.
                  if (along <= 0) {
                     hit = true;
                     this.clearBoost();
                     // Round objects act on frontVelocity only.
                     this.bounceOff(this.frontVelocity, normal[0], normal[1]);
                     pushBack(this.frontVelocity, along, normal[0], normal[1]);
                     break;
                  }

                  hit = false;
                  break;
               }
            } else {
               // Objects without the 0x20 flag halve speed on each update the car overlaps them,
               // and the search goes on.
               this.setSpeed(this.speed >> 1);
            }
         }

         object = this.map.next();
      }

      this.hitWall = hit;
      if (this.hitWall) {
         this.applyMyPoints();
      }

      // Corner pairs 0, 1, 3 and 2 are tried in turn, each with a neighbouring corner as fallback;
      // the first contact, bounce or not, ends the test.
      if (this.map.triggerCount > 0) {
         int[] point = new int[2];
         int[] previous = new int[2];
         int[] other = new int[2];
         point[0] = this.corners[0];
         point[1] = this.corners[1];
         previous[0] = this.prevCorners[0];
         previous[1] = this.prevCorners[1];
         other[0] = this.corners[6];
         other[1] = this.corners[7];
         int trigger = this.map.findTriggerAt(point[0], point[1]);
         boolean struck;
         if (trigger != -1 && this.collideWithObstacle(trigger, point, previous, other, this.frontVelocity, 0) != 0) {
            struck = true;
         } else {
            point[0] = this.corners[2];
            point[1] = this.corners[3];
            previous[0] = this.prevCorners[2];
            previous[1] = this.prevCorners[3];
            other[0] = this.corners[4];
            other[1] = this.corners[5];
            int secondTrigger = this.map.findTriggerAt(point[0], point[1]);
            if (secondTrigger != -1 && this.collideWithObstacle(secondTrigger, point, previous, other, this.frontVelocity, 1) != 0) {
               struck = true;
            } else {
               point[0] = this.corners[6];
               point[1] = this.corners[7];
               previous[0] = this.prevCorners[6];
               previous[1] = this.prevCorners[7];
               other[0] = this.corners[0];
               other[1] = this.corners[1];
               int thirdTrigger = this.map.findTriggerAt(point[0], point[1]);
               if (thirdTrigger != -1 && this.collideWithObstacle(thirdTrigger, point, previous, other, this.frontVelocity, 3) != 0) {
                  struck = true;
               } else {
                  point[0] = this.corners[4];
                  point[1] = this.corners[5];
                  previous[0] = this.prevCorners[4];
                  previous[1] = this.prevCorners[5];
                  other[0] = this.corners[2];
                  other[1] = this.corners[3];
                  int fourthTrigger = this.map.findTriggerAt(point[0], point[1]);
                  if (fourthTrigger != -1 && this.collideWithObstacle(fourthTrigger, point, previous, other, this.frontVelocity, 2) != 0) {
                     struck = true;
                  } else {
                     struck = false;
                  }
               }
            }
         }

         if (struck) {
            this.hitWall = true;
            this.applyMyPoints();
         }
      }

      int[] center = new int[2];
      int[] wheel = new int[2];
      int[] prevWheel = new int[2];
      center[0] = this.cx;
      center[1] = this.cy;
      boolean blocked;
      // Solid tiles crossed by each corner since the last frame.
      tiles: {
         wheel[0] = this.corners[0];
         wheel[1] = this.corners[1];
         prevWheel[0] = this.prevCorners[0];
         prevWheel[1] = this.prevCorners[1];
         // cellsAlongLine returns triples of tile, x and y for the cells the corner crossed since
         // the last frame.
         int[] firstCells = Director.cellsAlongLine(wheel[0], wheel[1], prevWheel[0], prevWheel[1]);
         for (int k = 0; k < firstCells.length; k += 3) {
            int tile = firstCells[k];
            // Off the map (tile -1) only type 1 is held in, by collideWithTerrain, and any contact
            // there stops the tile checks without setting hitSide; on the map only tiles with bit
            // 0x80 are solid, and only a bounce stops the checks.
            if (tile == -1 && this.type == 1) {
               if (this.collideWithTerrain(wheel, this.frontVelocity) != 0) {
                  blocked = true;
                  break tiles;
               }
            } else if ((this.map.getTileType(tile) & 0x80) != 0 && this.collideWithSurface(tile, firstCells[k + 1], firstCells[k + 2], wheel, this.frontVelocity) == 2) {
               this.hitSide = 0;
               blocked = true;
               break tiles;
            }
         }

         wheel[0] = this.corners[2];
         wheel[1] = this.corners[3];
         prevWheel[0] = this.prevCorners[2];
         prevWheel[1] = this.prevCorners[3];
         int[] secondCells = Director.cellsAlongLine(wheel[0], wheel[1], prevWheel[0], prevWheel[1]);
         for (int k = 0; k < secondCells.length; k += 3) {
            int tile = secondCells[k];
            if (tile == -1 && this.type == 1) {
               if (this.collideWithTerrain(wheel, this.frontVelocity) != 0) {
                  blocked = true;
                  break tiles;
               }
            } else if ((this.map.getTileType(tile) & 0x80) != 0 && this.collideWithSurface(tile, secondCells[k + 1], secondCells[k + 2], wheel, this.frontVelocity) == 2) {
               blocked = true;
               this.hitSide = 1;
               break tiles;
            }
         }

         wheel[0] = this.corners[6];
         wheel[1] = this.corners[7];
         prevWheel[0] = this.prevCorners[6];
         prevWheel[1] = this.prevCorners[7];
         int[] thirdCells = Director.cellsAlongLine(wheel[0], wheel[1], prevWheel[0], prevWheel[1]);
         for (int k = 0; k < thirdCells.length; k += 3) {
            int tile = thirdCells[k];
            if (tile == -1 && this.type == 1) {
               if (this.collideWithTerrain(wheel, this.frontVelocity) != 0) {
                  blocked = true;
                  break tiles;
               }
            } else if ((this.map.getTileType(tile) & 0x80) != 0 && this.collideWithSurface(tile, thirdCells[k + 1], thirdCells[k + 2], wheel, this.frontVelocity) == 2) {
               blocked = true;
               this.hitSide = 3;
               break tiles;
            }
         }

         wheel[0] = this.corners[4];
         wheel[1] = this.corners[5];
         prevWheel[0] = this.prevCorners[4];
         prevWheel[1] = this.prevCorners[5];
         int[] fourthCells = Director.cellsAlongLine(wheel[0], wheel[1], prevWheel[0], prevWheel[1]);
         for (int k = 0; k < fourthCells.length; k += 3) {
            int tile = fourthCells[k];
            if (tile == -1 && this.type == 1) {
               if (this.collideWithTerrain(wheel, this.frontVelocity) != 0) {
                  blocked = true;
                  break tiles;
               }
            } else if ((this.map.getTileType(tile) & 0x80) != 0 && this.collideWithSurface(tile, fourthCells[k + 1], fourthCells[k + 2], wheel, this.frontVelocity) == 2) {
               blocked = true;
               this.hitSide = 2;
               break tiles;
            }
         }

         blocked = false;
      }

      if (blocked) {
         this.hitWall = true;
         this.applyMyPoints();
      }

      this.hitPlayer = false;
      // Car contacts are tested only while on screen; off screen hitOpponent is simply false.
      if (!this.offscreen) {
         this.hitEnd = 0;
         this.collidedIndex = -1;
         this.collisionCorner = -1;
         if (BattleScene.listeners != null) {
            int size = BattleScene.listeners.size();
            int myX = this.cx;
            int myY = this.cy;
            int myPrevX = this.prevCx;
            int myPrevY = this.prevCy;
            int reach = Director.pixelToWorldX(20);

            for(int k = 0; k < size; ++k) {
               Vehicle other = (Vehicle) BattleScene.listeners.elementAt(k);
               // Skips itself, inactive cars and cars whose heading is still (0, 0).
               if (!this.equals(other) && other.active && (other.heading[0] != 0 || other.heading[1] != 0)) {
                  int otherX = other.cx;
                  int dx = myX - otherX;
                  int otherY = other.cy;
                  int dy = myY - otherY;
                  // A box test on each axis runs first; only cars within 524288 on both axes get
                  // the squared distance test.
                  if (FF42D.abs(dx) <= 524288 && FF42D.abs(dy) <= 524288) {
                     // Contact when the centres are closer than reach, 20 pixels; only the first
                     // such car is handled, since the loop breaks after it.
                     int overlap = FF42D.square(reach) - FF42D.lengthSquared(dx, dy);
                     if (overlap > 0) {
                        this.collidedIndex = k;
                        this.collisionCorner = 0;
                        int[] normal = new int[2];
                        normal[0] = myPrevX - otherX;
                        normal[1] = myPrevY - otherY;
                        FF42D.normalize(normal);
                        // Each car takes half the overlap depth; if the centre has passed the
                        // other's, depth grows by reach >> 10.
                        int depth = FF42D.sqrt(overlap) >> 1;
                        int[] offset = new int[]{myX - otherX, myY - otherY};
                        if (normal[0] * offset[0] + normal[1] * offset[1] < 0) {
                           depth += reach >> 10;
                        }

                        int shiftX = normal[0] * depth;
                        int shiftY = normal[1] * depth;
                        int otherShiftX;
                        int otherShiftY;
                        int myShiftX;
                        int myShiftY;
                        // Type 1 vehicles are never pushed by others.
                        if (this.type != 1) {
                           // Two cars of types other than 1 each move one depth apart; against a
                           // type 1 car this car moves twice as far and the type 1 car stays put.
                           if (other.type == 1) {
                              otherShiftX = 0;
                              otherShiftY = 0;
                              myShiftX = shiftX * 2;
                              myShiftY = shiftY * 2;
                           } else {
                              otherShiftX = shiftX;
                              myShiftX = shiftX;
                              myShiftY = shiftY;
                              otherShiftY = shiftY;
                           }
                        } else {
                           // When this car is type 1 it stays put and the other takes the double
                           // shift, even if the other is type 1 too.
                           otherShiftY = shiftY * 2;
                           myShiftX = 0;
                           myShiftY = 0;
                           otherShiftX = shiftX * 2;
                        }

                        this.knot[0] += myShiftX;
                        this.knot[1] += myShiftY;
                        this.position[0] += myShiftX;
                        this.position[1] += myShiftY;
                        other.knot[0] -= otherShiftX;
                        other.knot[1] -= otherShiftY;
                        other.position[0] -= otherShiftX;
                        other.position[1] -= otherShiftY;
                        int[] otherVelocity = new int[2];
                        // The other car's velocity is the mean of its front and rear velocities.
                        otherVelocity[0] = (other.frontVelocity[0] + other.velocity[0]) / 2;
                        otherVelocity[1] = (other.frontVelocity[1] + other.velocity[1]) / 2;
                        int[] ownVelocity;
                        int end;
                        // If the other vehicle lies ahead along this heading, frontVelocity is
                        // used and hitEnd is 1. Otherwise the rear velocity is used and hitEnd is
                        // 2, which picks the spark points below.
                        if (normal[0] * this.heading[0] + normal[1] * this.heading[1] < 0) {
                           ownVelocity = this.frontVelocity;
                           end = 1;
                        } else {
                           end = 2;
                           ownVelocity = this.velocity;
                        }

                        int[] relative = new int[2];
                        this.hitEnd = end;
                        relative[0] = ownVelocity[0] - otherVelocity[0];
                        relative[1] = ownVelocity[1] - otherVelocity[1];
                        // along is the closing speed along the normal, taken before the separation
                        // term is added below.
                        int along = (normal[0] * relative[0] + normal[1] * relative[1]) / 256;
                        int mass;
                        // Equal weights use 100; otherwise this car's own weight is used. Example:
                        // a type 1 car (100) hitting a 300 car adds normal * 150, and the 300 car
                        // hitting a type 1 car adds normal * 450.
                        if (this.weight == other.weight) {
                           mass = 100;
                        } else {
                           mass = this.weight;
                        }

                        relative[0] += normal[0] * 150 * mass / 100;
                        relative[1] += normal[1] * 150 * mass / 100;
                        // Both cars get the same relative vector, this one against the normal and
                        // the other against its reverse.
                        this.applyImpact(relative, normal[0], normal[1]);
                        other.applyImpact(relative, -normal[0], -normal[1]);
                        pushBack(relative, along, normal[0], normal[1]);
                        pushBack(relative, along, -normal[0], -normal[1]);
                        break;
                     }
                  }
               }
            }
         }

         this.hitOpponent = this.collidedIndex != -1;
         if (this.hitOpponent) {
            Vehicle other = (Vehicle) BattleScene.listeners.elementAt(this.collidedIndex);
            // Both onCollide hooks run, the other car's first.
            other.onCollide(this);
            this.onCollide(other);
            if (other == IsoGameCanvas.gameLogic.board) {
               this.hitPlayer = true;
            }

            // The positions were shifted directly above, so applyMyPoints here mainly rebuilds
            // axes, frame and corners, along with any push left from earlier tests.
            this.applyMyPoints();
         }
      } else {
         this.hitOpponent = false;
      }

      this.hitThisFrame = this.hitWall || this.hitOpponent;
      if (!this.hitWall && !this.hitOpponent) {
         if (this.hitCooldown > 0) {
            this.hitCooldown = this.hitCooldown - 1;
         }
      } else {
         this.hitCooldown = 6;
      }

      // Steering drifts back towards centre.
      int returnRate = elapsed * this.steerReturn / 256;
      // Example: frame delta 50 and steerReturn 14080 give 2750 per update, so a steer of 2000
      // would cross 0 and is set to 0 instead.
      int relaxed = this.steer - FF42D.sign(this.steer) * returnRate;
      if (relaxed * this.steer < 0) {
         relaxed = 0;
      }

      this.steer = relaxed;
      int leftX = this.corners[10];
      int leftY = this.corners[11];
      int rightX = this.corners[8];
      int rightY = this.corners[9];
      // Dust needs rough terrain, speed over 200 and 100 of game time since the last pair; terrain
      // bit 2 picks spawnDustPuff over spawnDust.
      if (this.useDust && (this.terrain & 6) != 0 && this.speed > 200 && IsoGameCanvas.getGameTime() - this.dustTime > 100) {
         this.dustTime = IsoGameCanvas.getGameTime();
         if ((this.terrain & 2) == 0) {
            spawnDust(leftX, leftY);
            spawnDust(rightX, rightY);
         } else {
            spawnDustPuff(leftX, leftY);
            spawnDustPuff(rightX, rightY);
         }
      }

      if (this.useSmoke) {
         // Tyre smoke needs unbroken on-screen skidding on terrain bit 1: the first frame only
         // starts the clock, and after 600 both wheels emit on every update; any break resets the
         // clock to -1.
         if (this.hasSmoke && !this.offscreen && (this.terrain & 1) != 0) {
            if (this.tyreSmokeTime != -1) {
               if (IsoGameCanvas.getGameTime() - this.tyreSmokeTime > 600) {
                  this.spawnTyreSmoke(leftX, leftY);
                  this.spawnTyreSmoke(rightX, rightY);
               }
            } else {
               this.tyreSmokeTime = IsoGameCanvas.getGameTime();
            }
         } else {
            this.tyreSmokeTime = -1;
         }
      }

      if (this.useHoodSmoke && this.hoodSmokeInterval >= 0 && IsoGameCanvas.getGameTime() - this.hoodSmokeTime > this.hoodSmokeInterval) {
         this.hoodSmokeTime = IsoGameCanvas.getGameTime();
         // With a heading of length 256 this puts the puff 49152 along the heading, three quarters
         // of the way to the knot.
         BattleScene.spawnEffect("hoodsmoke", this.position[0] + 49152 * this.heading[0] / 256, this.position[1] + 49152 * this.heading[1] / 256, 8192, 8192, 0, 0, 0);
      }

      if (this.useSparks) {
         // Wall sparks come from the corner in hitSide; -1 makes none.
         if (this.hitWall) {
            switch(this.hitSide) {
               case 0:
                  spawnSparks(this.corners[0], this.corners[1]);
                  break;
               case 1:
                  spawnSparks(this.corners[2], this.corners[3]);
                  break;
               case 2:
                  spawnSparks(this.corners[4], this.corners[5]);
                  break;
               case 3:
                  spawnSparks(this.corners[6], this.corners[7]);
                  break;
               default:
                  break;
            }
         }

         // A car hit adds sparks at collisionCorner, which is 0 whenever a car was hit, and at
         // both corners of the end named by hitEnd.
         if (this.hitOpponent) {
            switch(this.collisionCorner) {
               case 0:
                  spawnSparks(this.corners[0], this.corners[1]);
                  break;
               case 1:
                  spawnSparks(this.corners[2], this.corners[3]);
                  break;
               case 2:
                  spawnSparks(this.corners[4], this.corners[5]);
                  break;
               case 3:
                  spawnSparks(this.corners[6], this.corners[7]);
                  break;
               default:
                  break;
            }

            switch(this.hitEnd) {
               case 1:
                  spawnSparks(this.corners[0], this.corners[1]);
                  spawnSparks(this.corners[2], this.corners[3]);
                  break;
               case 2:
                  spawnSparks(this.corners[6], this.corners[7]);
                  spawnSparks(this.corners[4], this.corners[5]);
                  break;
               default:
                  break;
            }
         }
      }

      if (BattleScene.nitroSprites != null) {
         // hasEffect follows the boost and cooldown phases; the shared nitro sprites advance once
         // per such car per update.
         if (!this.boosting && !this.cooldown) {
            this.hasEffect = false;
         } else {
            this.hasEffect = true;

            for(int k = 0; k < BattleScene.nitroSprites.length; ++k) {
               BattleScene.nitroSprites[k].advance(false);
            }
         }
      }

      // fadeDamage reads hasSmoke and, through addDamageLine, disableTrails, so it must run before
      // they are cleared below.
      this.fadeDamage();
      this.hasSmoke = false;
      this.disableTrails = false;
      this.steady = false;
      // immortal ends once the time set by startInvulnerability has passed.
      if (this.immortalTime < IsoGameCanvas.getGameTime()) {
         this.immortal = false;
      }

      // When BattleScene.state is 1 only the finish at node 0 of track 88 is checked; otherwise a
      // dead car checks node finishNode of track 98.
      if (BattleScene.state != 1) {
         if (!this.dead) {
            // A car on AI follows the current unit's track; otherwise only the first matching goal
            // below runs: waypoints, then trigger, then targeting.
            if (this.aiActive) {
               this.followTrack(BattleScene.getCurrentUnit().anchorX);
               return;
            }

            if (this.waypointTarget) {
               int track = BattleScene.getCurrentUnit().anchorX;
               int path = Director.findObjectInCurrent(track);
               if (path != -1) {
                  if (this.waypointsReached == null) {
                     this.waypointsReached = new boolean[Director.getPointCountInCurrent(path)];

                     for(int k = 0; k < this.waypointsReached.length; ++k) {
                        this.waypointsReached[k] = false;
                     }
                  }

                  MenuScreen unit = BattleScene.getCurrentUnit();
                  boolean done;
                  // lastValue picks the waypoint rule: 1 needs only node 0, 2 (or unit kind 8)
                  // needs every node in order, and 3 needs every node in any order; other values
                  // do nothing.
                  if (unit.lastValue != 1) {
                     if (unit.lastValue == 2 || unit.kind == 8) {
                        // Waypoints must be reached in order.
                        int k = 0;
                        // Only the first unreached node is tested each update, so nodes must be
                        // passed in order; waypointsDone is set when the last one is reached.
                        while (k < this.waypointsReached.length) {
                           if (this.waypointsReached[k]) {
                              k++;
                              continue;
                           }

                           if (this.isWithinRange(track, k, TileMap.screenPadY)) {
                              this.waypointsReached[k] = true;
                              if (k == this.waypointsReached.length - 1) {
                                 this.waypointsDone = true;
                                 return;
                              }
                           }

                           return;
                        }

                        return;
                     }

                     if (unit.lastValue != 3) {
                        return;
                     }

                     // Waypoints may be reached in any order.
                     done = true;
                     // Every unreached node within range is marked on each update, and done stays
                     // true only if none is left unreached.
                     for(int k = 0; k < this.waypointsReached.length; ++k) {
                        if (!this.waypointsReached[k]) {
                           if (this.isWithinRange(track, k, TileMap.screenPadY)) {
                              this.waypointsReached[k] = true;
                           } else {
                              done = false;
                           }
                        }
                     }
                  } else {
                     if (!this.isWithinRange(track, 0, TileMap.screenPadY)) {
                        return;
                     }

                     this.waypointsReached[0] = true;
                     done = true;
                  }

                  this.waypointsDone = done;
                  return;
               }
            } else if (!this.triggerTarget) {
               if (this.targeting) {
                  int track = BattleScene.getCurrentUnit().anchorX;
                  if (Director.findObjectInCurrent(track) != -1 && this.isWithinRange(track, 0, TileMap.screenPadBottom)) {
                     this.armed = true;
                     return;
                  }
               }
            } else {
               int track = BattleScene.getCurrentUnit().anchorX;
               if (Director.findObjectInCurrent(track) != -1 && this.isWithinRange(track, 0, TileMap.screenPadBottom)) {
                  this.triggerHit = true;
                  return;
               }
            }
         } else {
            this.checkFinish(98, this.finishNode);
         }

         return;
      }

      this.checkFinish(88, 0);
   }

   /**
    * Moves both points by the pending push, then rebuilds sideHeading, axes, frame and corners.
    * Unlike updateCorners it keeps prevCorners, prevCx and prevCy, so later sweeps in the same
    * update still start from last frame's body.
    */
   public final void applyMyPoints() {
      this.knot[0] += this.pushX;
      this.knot[1] += this.pushY;
      this.position[0] += this.pushX;
      this.position[1] += this.pushY;
      this.pushX = 0;
      this.pushY = 0;
      this.sideHeading[0] = this.heading[1];
      this.sideHeading[1] = -this.heading[0];
      this.updateAxes();
      this.frameIndex = this.getFrame();
      int middleX = this.midX();
      int middleY = this.midY();

      for(int i = 0; i < 6; ++i) {
         this.corners[i * 2] = middleX + this.frameX(i);
         this.corners[i * 2 + 1] = middleY + this.frameY(i);
      }

      int firstX = this.corners[0];
      int firstY = this.corners[1];
      this.cx = firstX + (this.corners[4] - firstX >> 1);
      this.cy = firstY + (this.corners[5] - firstY >> 1);
   }

   /**
    * The centre is halfway between corner pairs 0 and 2, and the previous centre is the same point
    * taken from prevCorners.
    */
   protected final void updateCorners() {
      int middleX = this.midX();
      int middleY = this.midY();

      for(int i = 0; i < 12; ++i) {
         this.prevCorners[i] = this.corners[i];
      }

      for(int i = 0; i < 6; ++i) {
         this.corners[i * 2] = middleX + this.frameX(i);
         this.corners[i * 2 + 1] = middleY + this.frameY(i);
      }

      int firstX = this.corners[0];
      int firstY = this.corners[1];
      this.cx = firstX + (this.corners[4] - firstX >> 1);
      this.cy = firstY + (this.corners[5] - firstY >> 1);
      int prevFirstX = this.prevCorners[0];
      int prevFirstY = this.prevCorners[1];
      this.prevCx = prevFirstX + (this.prevCorners[4] - prevFirstX >> 1);
      this.prevCy = prevFirstY + (this.prevCorners[5] - prevFirstY >> 1);
   }
}
