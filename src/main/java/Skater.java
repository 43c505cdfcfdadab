/*
 * Simulates and draws one player of a hockey match, either the goalie (role 0) or a skater (roles
 * 1 and 2). Each tick the match calls update: the controlled skater follows key input in
 * applyInput, other skaters run the state machine in think and planMove, and the goalie runs
 * updateAi. Afterwards the player is kept inside the rink and out of the goal boxes. Positions and
 * speed are 16.16 fixed point and headings are degrees 0..359, where 0 points toward smaller y.
 * Animation is a small per-player script interpreter (startProgram, advanceFrame, runOpcode)
 * stepped from paint, and its 0x8003 opcode calls runCommand, so passes, shots and poke-check
 * claims fire from the animation. Puck ownership lives in the shared MatchScreen fields
 * puckCarrier, controlledPlayer, heading, velocity, trailActive and cameraFixed, and the static
 * momentum array gathers per-team pressure from every player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Skater
{

   /**
    * Match whose shared puck, camera and player fields every decision here reads and writes.
    */
   private MatchScreen game;
   /**
    * 0 or 1; indexes momentum and picks the jersey colour in paint, and only a team 0 claim or
    * pass moves game.controlledPlayer.
    */
   public int team;
   /**
    * Role 0 is the goalie and 1 and 2 are skaters; with side it selects homePositions[side * 3 +
    * role].
    */
   private int role;
   /**
    * 0 or 1, already flipped on odd periods by the constructor; side 0 shoots at the goal line y
    * 80, side 1 at y 528, and side 1 counts waypoint indices from the end of positions.
    */
   public int side;
   public boolean isGoalie;
   /**
    * Cruise speed in whole pixels per tick, 5 + strength / 2, so 5, 6 or 7 once setSkills has run.
    */
   private int targetSpeed;
   /**
    * 1..5 after setSkills; each point widens the claim radius by 2 px, and it also divides pass
    * power and narrows shot spread.
    */
   private int handling;
   /**
    * Pixels per tick added to the player's own speed when the puck is released by a pass or shot.
    */
   private int reach;
   private int initialRole;
   /**
    * 1..5; the goalie waits 5 - strength ticks between its one-pixel sideways moves.
    */
   private int strength;
   /**
    * 1..5; the goalie samples its distance to the puck every 6 - endurance ticks.
    */
   private int endurance;
   /**
    * Largest heading change in degrees per tick, three times targetSpeed.
    */
   private int turnRate;
   /**
    * 16.16 fixed point pixels per tick; moveByVelocity moves only by the whole part.
    */
   public int speed;
   /**
    * Countdown between the goalie's lateral steps in updateAi.
    */
   private int decisionTimer;
   /**
    * 16.16 fixed point; getX, getY, setX and setY convert to and from whole pixels.
    */
   private int posX;
   private int posY;
   /**
    * Position at the start of the current update, restored by tryRevertTo when the player ends the
    * tick inside a goal box.
    */
   private int savedX;
   private int savedY;
   /**
    * Ticks left before tryClaimPuck tests reach again; it only counts down inside tryClaimPuck
    * calls.
    */
   private int cooldown;
   /**
    * Ticks the puck has been held; the goalie passes once this exceeds 25.
    */
   private int possessionTicks;
   /**
    * Squared distance, 30 px, at which an opponent near a skater triggers a poke check in
    * planMove.
    */
   private int supportDistance;
   /**
    * Squared distance, 30 px, within which the goalie goes after an opponent who carries the puck.
    */
   private int passDistance;
   /**
    * Base claim radius for the goalie; farRange is the skaters' base.
    */
   private int nearRange;
   private int farRange;
   /**
    * Squared distance, 15 px, at which a waypoint counts as reached; state 2 uses twice this
    * value.
    */
   private int pickRange;
   /**
    * Filled by setTargets. Slot 1 is a skater's pass target and support mate, while the goalie
    * passes to whichever slot is nearer.
    */
   private Skater[] teammates;
   /**
    * Drawn in paint; dispose hides it and drops the reference, so paint must not run after
    * dispose.
    */
   private Sprite sprite;
   /**
    * Half a pixel per tick, the step used both to speed up and to slow toward targetSpeed.
    */
   private static int accelStep = 32768;
   /**
    * 1/32 pixel per tick, lost each tick while no direction key is held.
    */
   private static int decelStep = 2048;
   /**
    * Degrees 0..359; 0 points toward smaller y and 90 toward larger x, as resetState and
    * angleBetween use it.
    */
   public int heading;
   /**
    * Countdown shared by planMove for skaters and considerChase for the goalie.
    */
   private int planTimer;
   /**
    * Ticks left lying down once startDown has set state 4.
    */
   private int downTimer;
   /**
    * Per-team pressure clamped to 0..1000, adjusted by every player each tick of play; a shot
    * above 900 sets trailActive.
    */
   public static int[] momentum = new int[2];
   /**
    * Hit box rebuilt by updateBounds: 24 px wide around x, from 18 to 4 px above y.
    */
   private int headY;
   private int footY;
   private int leftX;
   private int rightX;
   /**
    * Last four squared distances to the puck, newest first; the goalie only reacts to a free puck
    * while they strictly shrink.
    */
   private int[] recentCosts;
   /**
    * 0 roams waypoints, 1 chases the puck, 2 skates home, 3 settles at home and 4 is knocked down;
    * setState also clears stateTicks.
    */
   private int state;
   private int stateTicks;
   /**
    * Index into positions of the skater's current roaming target.
    */
   private int waypointIndex;
   /**
    * Roaming targets in rink pixels, five rows of five, from y 148 to y 468.
    */
   private static final int[][] positions;
   /**
    * Spots for states 2 and 3, indexed side * 3 + role.
    */
   private static final int[][] homePositions;
   /**
    * Row of waypointRanges used by pickWaypoint; the shown code sets it to 0 or 1.
    */
   private int roleIndex;
   /**
    * Each row is {first index, count} of the positions pickWaypoint may draw from.
    */
   private static final int[][] waypointRanges;
   /**
    * Scripts: 0x8000 n sets the hold time, 0x8001 stops, 0x8002 loops to the start, 0x8003 c calls
    * runCommand(c), and any other value shows that frame.
    */
   private static int[] scriptIdle;
   private static int[] scriptWalk;
   private static int[] scriptShot;
   private static int[] scriptSwingA;
   private static int[] scriptSwingB;
   private static int[] scriptFaceOff;
   private static int[] scriptPass;
   private static int[] scriptPokeCheck;
   private static int[] scriptHit;
   private static int[] scriptStance;
   private static int[] scriptSaveCenter;
   private static int[] scriptSaveLeft;
   private static int[] scriptSaveRight;
   private static int[] scriptIntercept;
   /**
    * Rows 0..16 serve team 0 and 17..33 team 1; paint reads column 0 as the number of facing
    * directions, column 3 as the pose, and a column 4 of 23 as the single-image drawing path.
    */
   private static final int[][] frameInfo;
   /**
    * Source rectangles {x, y, w, h} in static_images[6}, one per pose * 8 + direction cell.
    */
   private static final short[][] spriteRects;
   /**
    * Source rectangles in static_images[23], indexed side * 3 + pose.
    */
   private static final short[][] shadowRects;
   /**
    * Per cell, groups of four {x, y, w, h} in sheet coordinates, filled in the team colour before
    * the body image.
    */
   private static final short[][] jerseyRuns;
   /**
    * Groups of four {x, y, w, h} relative to the sprite, indexed pose * 2 + side on the
    * single-image path.
    */
   private static final short[][] numberRuns;
   /**
    * Per cell, two segments {x1, y1, x2, y2} drawn under the body; limbLinesB takes over for
    * direction sectors 4 to 6.
    */
   private static final byte[][] limbLinesA;
   private static final byte[][] limbLinesB;
   /**
    * Stick offset for each of the eight 45 degree direction sectors.
    */
   private static final int[][] stickOffsets;
   /**
    * RGB values; team 0 is drawn in teamColors[game.teamColor].
    */
   public int[] teamColors;
   /**
    * True until the first startProgram; advanceFrame leaves the frame alone while it is set.
    */
   private boolean noScript;
   /**
    * Read position in program. loopStart is always 0, so 0x8002 restarts at the hold-time opcode.
    */
   private int pc;
   private int loopStart;
   /**
    * Paints since the last opcode ran; a new opcode runs when this exceeds frameLimit, so each
    * step lasts frameLimit + 1 paints.
    */
   private int frameCounter;
   private int frameLimit;
   /**
    * Current animation frame, which is a frameInfo row before team 1's offset of 17 is added.
    */
   private int frame;
   private int[] program;
   static
   {
      positions = new int[][]{
         {100, 148},
         {140, 168},
         {190, 178},
         {240, 168},
         {280, 148},

         {100, 228},
         {140, 238},
         {190, 248},
         {240, 238},
         {280, 228},

         {100, 298},
         {140, 298},
         {190, 298},
         {240, 298},
         {280, 298},



         {100, 398},
         {140, 388},
         {190, 378},
         {240, 388},
         {280, 398},

         {100, 468},
         {140, 468},
         {190, 468},
         {240, 468},
         {280, 468},
      };

      homePositions = new int[][]{
         {190, 523},
         {180, 333},
         {230, 378},
         {190, 103},
         {190, 303},
         {150, 248},
      };

      waypointRanges = new int[][]{
         {0, 10},
         {0, 15},
         {4, 15},
         {9, 15},
         {14, 10},
         {0, 25}
      };

      // Shows frame 9 and stops.
      scriptIdle = new int[]{
         0x8000, 5,
         9,
         0x8001,
      };

      // Loops frames 0, 1, 2, 1, each held for 6 paints.
      scriptWalk = new int[]{
         0x8000, 5,
         0,
         1,
         2,
         1,
         0x8002,
      };

      // Frame 3 shows at once. Two paints later command 2 shoots, then frames 4 and 5 follow, and
      // command 0 restarts scriptWalk, so the closing 0x8001 is not reached.
      scriptShot = new int[]{
         0x8000, 1,
         3,
         0x8003, 2,
         4,
         5,
         0x8003, 0,
         0x8001,
      };

      scriptSwingA = new int[]{
         0x8000, 5,
         6,
         7,
         8,
         0x8002,
      };

      scriptSwingB = new int[]{
         0x8000, 5,
         8,
         7,
         6,
         0x8002,
      };

      scriptFaceOff = new int[]{
         0x8000, 10,
         9,
         10,
         0x8002,
      };

      // Like scriptShot, but command 1 passes after frame 4.
      scriptPass = new int[]{
         0x8000, 1,
         4,
         0x8003, 1,
         5,
         0x8003, 0,
         0x8001,
      };

      // Its first command runs inside startProgram, so the claim attempt is immediate; command 0
      // returns to walking after frame 5.
      scriptPokeCheck = new int[]{
         0x8000, 2,
         0x8003, 3,
         5,
         0x8003, 0,
         0x8001,
      };

      scriptHit = new int[]{
         0x8000, 5,
         0xB,
         0x8001,
      };

      scriptStance = new int[]{
         0x8000, 5,
         0xC,
         0x8001,
      };

      // Holds the save frame for 11 paints, then command 4 restores the stance and state 0, which
      // ends the goalie's state 1.
      scriptSaveCenter = new int[]{
         0x8000, 10,
         15,
         0x8003, 4,
         0x8001,
      };

      scriptSaveLeft = new int[]{
         0x8000, 10,
         13,
         0x8003, 4,
         0x8001,
      };

      scriptSaveRight = new int[]{
         0x8000, 10,
         14,
         0x8003, 4,
         0x8001,
      };

      scriptIntercept = new int[]{
         0x8000, 10,
         16,
         0x8003, 4,
         0x8001,
      };

      frameInfo = new int[][]{
         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {1, 1, 0, 0, 23, 10, 8},
         {1, 1, 0, 1, 23, 10, 8},
         {1, 1, 0, 2, 23, 10, 8},
         {1, 1, 0, 1, 23, 10, 8},
         {1, 1, 0, 2, 23, 10, 8},

         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 2, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 1, 6, 15, 20},
         {8, 3, 0, 0, 6, 15, 20},
         {1, 1, 0, 0, 23, 10, 8},
         {1, 1, 0, 2, 23, 10, 8},
         {1, 1, 0, 1, 23, 10, 8},
         {1, 1, 0, 2, 23, 10, 8},
         {1, 1, 0, 1, 23, 10, 8},

      };

      spriteRects = new short[][]{
         {0, 0, 21, 19},
         {21, 0, 16, 24},
         {37, 0, 19, 21},
         {56, 0, 24, 15},
         {80, 0, 21, 19},
         {101, 0, 15, 24},
         {116, 0, 19, 21},
         {135, 0, 24, 15},
         {0, 24, 18, 17},
         {18, 24, 18, 18},
         {36, 24, 17, 18},
         {53, 24, 18, 18},
         {71, 24, 18, 17},
         {89, 24, 18, 18},
         {107, 24, 17, 18},
         {124, 24, 18, 18},
         {0, 42, 20, 16},
         {20, 42, 16, 20},
         {36, 42, 16, 20},
         {52, 42, 20, 16},
         {72, 42, 20, 16},
         {92, 42, 16, 20},
         {108, 42, 16, 20},
         {124, 42, 20, 16},
      };

      shadowRects = new short[][]{
         {0, 0, 27, 18},
         {0, 18, 35, 16},
         {0, 36, 33, 16},
         {27, 0, 27, 18},
         {35, 18, 35, 18},
         {33, 36, 33, 16},
      };

      jerseyRuns = new short[][]{
         {7, 3, 9, 11, 15, 3, 2, 4, 4, 5, 3, 4, 2, 6, 3, 5},
         {22, 4, 7, 4, 25, 5, 7, 12, 32, 9, 5, 4},
         {45, 2, 4, 6, 49, 5, 2, 4, 42, 8, 10, 8, 49, 12, 4, 5},
         {63, 3, 10, 7, 72, 0, 4, 9, 67, 10, 4, 5},
         {85, 5, 9, 10, 84, 12, 4, 4, 95, 8, 4, 4, 94, 10, 3, 4},
         {102, 11, 4, 4, 106, 7, 6, 12, 112, 10, 2, 4, 109, 16, 7, 4},
         {119, 4, 4, 4, 119, 5, 11, 9, 121, 114, 3, 3, 123, 15, 4, 4},
         {139, 6, 4, 9, 144, 0, 4, 5, 142, 5, 10, 6, 143, 11, 6, 2},
         {1, 29, 4, 4, 6, 27, 3, 2, 4, 28, 14, 4, 7, 32, 8, 6},
         {22, 26, 3, 6, 24, 30, 7, 11, 22, 33, 13, 5},
         {39, 31, 11, 8, 44, 25, 3, 6, 46, 27, 3, 4, 45, 39, 4, 3},
         {54, 31, 9, 6, 56, 29, 5, 12, 64, 28, 5, 2, 63, 30, 3, 7},
         {74, 27, 8, 11, 71, 33, 14, 4, 85, 32, 3, 4},
         {90, 27, 13, 5, 94, 25, 7, 12, 100, 34, 3, 6},
         {111, 24, 4, 16, 110, 27, 11, 8, 113, 37, 3, 4},
         {128, 29, 4, 9, 126, 36, 2, 2, 132, 26, 7, 10, 133, 29, 8, 8},
         {6, 45, 12, 4, 4, 47, 3, 5, 2, 49, 2, 3, 7, 49, 9, 7},
         {21, 46, 7, 3, 24, 49, 9, 8, 22, 52, 13, 4, 25, 56, 5, 3},
         {38, 49, 11, 9, 42, 44, 4, 5, 46, 47, 2, 2, 45, 58, 4, 2},
         {56, 44, 7, 3, 55, 47, 12, 6, 58, 53, 5, 4, 65, 43, 3, 6},
         {76, 44, 9, 10, 74, 51, 6, 4, 85, 48, 5, 4},
         {93, 48, 12, 5, 97, 45, 6, 11, 103, 47, 3, 4, 100, 54, 7, 4},
         {111, 44, 4, 12, 115, 46, 6, 3, 115, 49, 7, 6, 114, 55, 4, 5},
         {129, 44, 5, 9, 128, 51, 4, 6, 134, 42, 4, 14, 138, 46, 3, 10},
      };

      numberRuns = new short[][]{
         {3, 6, 18, 5, 8, 11, 8, 7},
         {11, 0, 8, 7, 6, 7, 18, 5},
         {9, 9, 6, 4, 18, 3, 4, 5, 21, 2, 4, 3, 15, 8, 10, 6},
         {10, 4, 10, 6, 20, 5, 6, 4, 13, 10, 4, 5, 10, 13, 4, 3},
         {2, 4, 5, 5, 4, 6, 8, 9, 12, 9, 2, 4, 14, 9, 6, 3},
         {13, 4, 6, 3, 19, 3, 2, 4, 21, 1, 8, 9, 26, 7, 5, 5},
      };

      limbLinesA = new byte[][]{
         {17, -2, 13, 1, 13, 1, 0, 5},
         {19, 7, 14, 6, 14, 6, 2, 0},
         {20, 17, 17, 13, 17, 13, 14, 0},
         {16, 16, 18, 11, 18, 11, 23, 2},
         {3, 20, 7, 17, 7, 17, 20, 13},
         {-3, 17, 2, 18, 2, 18, 12, 22},
         {-1, 4, 1, 8, 1, 8, 4, 20},
         {7, -3, 5, 2, 5, 2, 1, 12},
         {18, 1, 13, 2, 13, 2, 0, 3},
         {20, 11, 15, 9, 15, 9, 5, 0},
         {15, 18, 14, 13, 14, 13, 12, 0},
         {6, 19, 8, 15, 8, 15, 17, 5},
         {-1, 15, 4, 14, 4, 14, 17, 12},
         {-2, 6, 1, 8, 1, 8, 11, 16},
         {1, -1, 2, 4, 2, 4, 4, 17},
         {11, -2, 9, 2, 9, 2, 0, 12},
         {17, 0, 12, 2, 12, 2, 0, 5},
         {18, 9, 14, 8, 14, 8, 3, 1},
         {17, 19, 14, 15, 14, 15, 10, 1},
         {10, 18, 12, 14, 12, 14, 18, 2},
         {0, 17, 4, 14, 4, 14, 18, 11},
         {-3, 10, 2, 12, 2, 12, 12, 18},
         {-1, 1, 1, 6, 1, 6, 5, 18},
         {9, -2, 7, 3, 7, 3, 1, 12},
      };

      limbLinesB = new byte[][]{
         {0, 6, 13, -1, 13, -1, 17, -5},
         {2, 0, 17, 5, 17, 5, 22, 4},
         {13, 0, 20, 12, 20, 12, 24, 15},
         {21, 1, 18, 14, 18, 14, 20, 20},
         {19, 13, 7, 20, 7, 20, 5, 23},
         {12, 21, -2, 18, -2, 18, -6, 19},
         {5, 19, -2, 8, -2, 8, -6, 6},
         {2, 12, 5, -2, 5, -2, 4, -7},
         {1, 5, 13, -1, 13, -1, 18, -6},
         {5, 0, 18, 6, 18, 6, 22, 6},
         {11, 1, 16, 12, 16, 12, 20, 15},
         {16, 5, 11, 16, 11, 16, 13, 21},
         {16, 10, 6, 16, 6, 16, 3, 20},
         {13, 14, 0, 10, 0, 10, -5, 11},
         {6, 16, -1, 5, -1, 5, -5, 2},
         {2, 12, 6, -1, 6, -1, 5, -6},
         {0, 6, 14, -2, 14, -2, 17, -5},
         {2, 1, 15, 5, 15, 5, 20, 5},
         {10, 1, 16, 13, 16, 13, 21, 16},
         {18, 2, 15, 14, 15, 14, 16, 19},
         {18, 9, 6, 16, 6, 16, 3, 20},
         {13, 17, -1, 14, -1, 14, -5, 15},
         {7, 18, -1, 6, -1, 6, -5, 3},
         {2, 13, 5, 1, 5, 1, 4, -4},
      };

      stickOffsets = new int[][]{
         {12, -18},
         {12, -15},
         {12, -12},
         {9, -5},
         {-6, -6},
         {-11, -8},
         {-11, -12},
         {-9, -15},
      };
   }

   /**
    * Builds a player whose end swaps with the period, starts its animation, then initRole places
    * it at its side's start spot.
    */
   public Skater(MatchScreen game, int team, int role, int side)
   {
      this.supportDistance = 900;
      this.passDistance = 900;
      this.nearRange = 8;
      this.farRange = 20;
      this.pickRange = 225;
      this.teammates = new Skater[2];
      this.initialRole = 0;
      this.cooldown = 0;
      this.heading = 0;
      this.planTimer = 0;
      this.downTimer = 0;
      this.recentCosts = new int[4];
      this.state = 0;
      this.stateTicks = 0;
      this.waypointIndex = 0;
      this.teamColors = new int[]{
         0,
         16777215,
         14161955,
         2700108,
         1316887,
         2770488,
      };
      this.noScript = true;

      this.game = game;
      this.team = team;
      this.role = role;
      // Odd periods flip the given side, so both teams change ends between periods.
      this.side = IceHockey.shared_current_period & 1;
      this.side ^= side;
      this.heading = 0;
      // The goalie starts in its stance frame, skaters in the walking loop.
      if(role == 0)
      {
         this.startProgram(scriptStance, this);
      }
      else
      {
         this.startProgram(scriptWalk, this);
      }
      this.sprite = new Sprite(null, 1);
      // Runs after the sprite exists; it sets isGoalie and roleIndex and calls resetState.
      this.initRole();
   }

   /**
    * Clamps each rating to 1..5 and derives the motion values; strength 5 gives targetSpeed 7 and
    * turnRate 21, strength 1 gives 5 and 15, and endurance 3 gives reach 13.
    */
   public final void setSkills(int strength, int handling, int endurance)
   {
      if(strength > 5)
      {
         strength = 5;
      }

      if(strength < 1)
      {
         strength = 1;
      }

      this.targetSpeed = 5 + strength / 2;
      this.turnRate = this.targetSpeed * 3;
      if(handling > 5)
      {
         handling = 5;
      }

      if(handling < 1)
      {
         handling = 1;
      }

      this.handling = handling;
      if(endurance > 5)
      {
         endurance = 5;
      }

      if(endurance < 1)
      {
         endurance = 1;
      }

      this.reach = 10 + endurance;
      this.strength = strength;
      this.endurance = endurance;
   }

   public final void dispose()
   {
      this.sprite.hide();
      this.sprite = null;
   }

   /**
    * Per-tick step. The controlled skater (leader, while the match is enabled) is moved by keys.
    * Other skaters are moved by think and turn a quarter turn off boards and goal boxes. The
    * goalie runs updateAi and is neither clamped nor pushed out of goal boxes.
    */
   public final void update(Skater leader)
   {
      int keys = IceHockeyCanvas.getKeyState();
      // Saved before any movement so tryRevertTo can undo this tick's step.
      this.savedX = this.posX;
      this.savedY = this.posY;
      // Keys only count during play, subState 2.
      if(this.game.subState != 2)
      {
         keys = 0;
      }

      if(game.puckCarrier == this)
      {
         ++this.possessionTicks;
      }

      // Rises for every state; case 1 of think adds one more per tick.
      ++this.stateTicks;
      if(this.game.subState == 2)
      {
         // Only during play, so stoppages leave momentum as it is.
         this.updateMomentum();
      }

      if(this.isGoalie)
      {
         this.updateAi();
         this.updateBounds();
      }
      else
      {
         if(this.game.enabled && leader == this)
         {
            this.applyInput(keys);
            this.updateBounds();
            if(this.clampToRink())
            {
               this.speed /= 2;
               // 57344 is 0.875 px per tick. Below that after bouncing, the idle script is shown.
               if(this.speed < 57344)
               {
                  this.playIdle();
               }
            }

            this.tryRevertTo(0);
            this.tryRevertTo(1);
         }
         else
         {
            this.think();
            this.updateBounds();
            // An AI skater that hits the boards turns 90 degrees and loses half its speed.
            if(this.clampToRink())
            {
               this.heading += 90;
               this.speed /= 2;
            }

            // Bouncing off goal box 0 turns one way and off box 1 the other way.
            if(this.tryRevertTo(0))
            {
               this.heading += 90;
            }

            if(this.tryRevertTo(1))
            {
               this.heading -= 90;
            }

            // The turns above can leave heading outside 0..359.
            this.heading = MatchScreen.normalizeAngle(this.heading);
         }

      }
   }

   /**
    * Restores the role's base animation and state 0, stance for the goalie and walking for
    * skaters.
    */
   public final void resetScript()
   {
      // A skater already running scriptWalk keeps its current state.
      if(this.program == scriptWalk)
      {
         return;
      }
      if(this.role == 0)
      {
         this.startProgram(scriptStance, this);
         this.setState(0);
      }
      else
      {
         this.startProgram(scriptWalk, this);
         this.setState(0);
      }
   }

   /**
    * Skaters walk in state 2, where think steers them to their homePositions spot; the goalie
    * takes its stance in state 0.
    */
   public final void reposition()
   {
      if(this.role == 0)
      {
         this.startProgram(scriptStance, this);
         this.setState(0);
      }
      else
      {
         this.startProgram(scriptWalk, this);
         this.setState(2);
      }
   }

   /**
    * Picks an animation by role without touching state; side decides which way the swing frames
    * run, and role 2 idles.
    */
   public final void selectScript()
   {
      if(this.role == 0)
      {
         this.startProgram(scriptStance, this);
      }

      if(this.role == 1)
      {
         if(this.side == 0)
         {
            this.startProgram(scriptSwingA, this);
         }
         else
         {
            this.startProgram(scriptSwingB, this);
         }
      }

      if(this.role == 2)
      {
         this.startProgram(scriptIdle, this);
      }

   }

   /**
    * Uses roleIndex 0 so the next waypoint comes from the front rows of positions.
    */
   public final void faceOff()
   {
      this.startProgram(scriptFaceOff, this);
      this.roleIndex = 0;
      this.setState(0);
   }

   /**
    * Down for 60 ticks; in state 4, think and applyInput only count down and then resetScript
    * returns the player to state 0.
    */
   private void startDown()
   {
      this.downTimer = 60;
      this.startProgram(scriptHit, this);
      this.setState(4);
   }

   public final boolean isDown()
   {
      if(this.state == 4)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * The play helpers only start a script that is not already running, so repeated calls do not
    * restart the animation.
    */
   private void playPokeCheck()
   {
      if(this.program != scriptPokeCheck)
      {
         this.startProgram(scriptPokeCheck, this);
      }

   }

   private void playShot()
   {
      if(this.program != scriptShot)
      {
         this.startProgram(scriptShot, this);
      }

   }

   private void playPass()
   {
      if(this.program != scriptPass)
      {
         this.startProgram(scriptPass, this);
      }

   }

   public final void playIdle()
   {
      if(this.program != scriptIdle)
      {
         this.startProgram(scriptIdle, this);
      }

   }

   /**
    * Adds this player's share to momentum[team]: the carrier adds 3, plus 4 below y 302 and 2 when
    * heading lies strictly within 90 degrees of 0; a carrier's teammate adds 1, plus 2 below y
    * 302. Example: a carrier at y 250 heading 10 adds 3 + 4 + 2 = 9.
    */
   private void updateMomentum()
   {
      int delta;
      Skater holder;
      if((holder = game.puckCarrier) == this)
      {
         delta = 3;
         if(this.getY() < 302)
         {
            delta += 4;
         }

         if(this.heading > 270 || this.heading < 90)
         {
            delta += 2;
         }
      }
      else if(holder != this.teammates[0] && holder != this.teammates[1])
      {
         // Any other holder costs 15; with both teammate slots filled that includes a free puck.
         delta = -15;
      }
      else
      {
         delta = 1;
         if(this.getY() < 302)
         {
            delta += 2;
         }
      }

      momentum[this.team] += delta;
      if(momentum[this.team] < 0)
      {
         momentum[this.team] = 0;
      }

      if(momentum[this.team] > 1000)
      {
         momentum[this.team] = 1000;
      }

   }

   /**
    * Must follow each move, since clampToRink and tryRevertTo test these edges rather than posX
    * and posY.
    */
   private void updateBounds()
   {
      this.leftX = (this.posX >> 16) - 12;
      this.rightX = (this.posX >> 16) + 12;
      this.footY = (this.posY >> 16) - 4;
      this.headY = this.footY - 14;
   }

   /**
    * Moves whole pixels along heading: speed 6.5 gives 6 steps, 5 for the carrier, and under 1 px
    * nothing. Each step adds trigTable[heading] to x and subtracts trigTable[heading + 90] from y,
    * so indices up to 449 are read.
    */
   private void moveByVelocity()
   {
      int steps;
      if((steps = this.speed >> 16) < 0)
      {
         return;
      }

      if(steps > 1 && game.puckCarrier == this)
      {
         --steps;
      }

      this.posX += game.trigTable[this.heading] * steps;
      this.posY -= game.trigTable[this.heading + 90] * steps;
   }

   /**
    * Goalie logic: it tries to claim, may start a save or intercept, passes after holding the puck
    * over 25 ticks, and otherwise tracks the focus x one pixel at a time.
    */
   private void updateAi()
   {
      int target = 0;
      this.tryClaimPuck();
      this.considerChase();
      if(game.puckCarrier == this)
      {
         if(this.possessionTicks > 25)
         {
            this.passToMate();
         }

      }
      else
      {
         if(--this.decisionTimer > 0)
         {
            return;
         }

         // Strength 1 moves every fourth tick and strength 5 every tick; a fixed camera takes one
         // tick off the wait.
         this.decisionTimer = 5 - this.strength;
         if(this.game.cameraFixed)
         {
            --this.decisionTimer;
         }

         // Dividing by 4 leaves a dead zone, so the goalie only shifts when the focus is at least
         // 4 px away, and stays within x 178..202.
         int diff = (game.getFocusX() - this.getX()) / 4;
         if(diff < 0)
         {
            target = -1;
         }
         else if(diff > 0)
         {
            target = 1;
         }

         this.setX(this.getX() + target);
         if(this.getX() < 178)
         {
            this.setX(178);
         }

         if(this.getX() > 202)
         {
            this.setX(202);
         }
      }

   }

   public final boolean isChasing()
   {
      if(this.state == 1)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Goalie reaction to the puck, run only from state 0, when it is not holding the puck and no
    * goal has been scored.
    */
   private void considerChase()
   {
      if(this.state != 0)
      {
         return;
      }

      if(game.puckCarrier == this)
      {
         return;
      }

      if(this.game.goalScored)
      {
         return;
      }

      if(--this.planTimer <= 0)
      {
         // Endurance 1 samples every 5 ticks and endurance 5 every tick.
         this.planTimer = 6 - this.endurance;
         this.recentCosts[3] = this.recentCosts[2];
         this.recentCosts[2] = this.recentCosts[1];
         this.recentCosts[1] = this.recentCosts[0];
         // Measured from the stick point 7 px above the feet to the focus point.
         this.recentCosts[0] = game.squaredDistance(this.getX(), this.getY() - 7, game.getFocusX(), game.getFocusY());

         // 900 is 30 px squared; only an opponent carrier starts the intercept, not a free puck or
         // a teammate.
         if(recentCosts[0] < passDistance && game.puckCarrier != null && game.puckCarrier != this.teammates[0] && game.puckCarrier != this.teammates[1])
         {
            this.startProgram(scriptIntercept, this);
            this.setState(1);
         }
         else if(game.puckCarrier == null && this.recentCosts[0] < this.recentCosts[1] && this.recentCosts[1] < this.recentCosts[2] && this.recentCosts[2] < this.recentCosts[3] && this.recentCosts[0] < 5000)
         {
            // Reached for a free puck that came closer over four samples in a row and is within
            // about 70 px (5000 squared); its path is extrapolated from the focus point along
            // game.heading in 8 px steps.
            int px = game.getFocusX() << 16;
            int py = game.getFocusY() << 16;
            int puckHeading = this.game.heading;
            short goalLineY;
            // Headings between 90 and 270 travel toward larger y, so the path is followed to y
            // 528, otherwise to y 80.
            if(puckHeading > 90 && puckHeading < 270)
            {
               goalLineY = 528;
            }
            else
            {
               goalLineY = 80;
            }

            // follow the puck's path until it reaches the goal line or a side board
            for(; Math.abs((py >> 16) - goalLineY) > 8; py -= game.trigTable[puckHeading + 90] * 8)
            {
               if(px >> 16 <= 32 || px >> 16 >= 346)
               {
                  break;
               }

               px += game.trigTable[puckHeading] * 8;
            }

            int landingX;
            int offset;
            // Example with the goalie at x 190: a landing x of 200 is 10 away, under 15, giving
            // the centre save; 220 is 30 away and right of it, giving the right save; 250 is
            // beyond 50 and changes nothing.
            if((offset = Math.abs((landingX = px >> 16) - this.getX())) < 50)
            {
               // State 1 stops further sampling until the save script's command 4 returns the
               // goalie to state 0.
               this.setState(1);
               if(offset < 15)
               {
                  this.startProgram(scriptSaveCenter, this);
               }
               else if(landingX < this.getX())
               {
                  this.startProgram(scriptSaveLeft, this);
               }
               else
               {
                  this.startProgram(scriptSaveRight, this);
               }
            }
         }

      }
   }

   /**
    * Draws a waypoint from the roleIndex row: row 0 gives indices 0..9 (y 148..248) for side 0, or
    * 24 - index, 15..24 (y 398..468), for side 1.
    */
   private void pickWaypoint()
   {
      int offset = Math.abs(game.random.nextInt() % waypointRanges[this.roleIndex][1]);
      this.waypointIndex = waypointRanges[this.roleIndex][0] + offset;
      if(this.side == 1)
      {
         this.waypointIndex = positions.length - 1 - this.waypointIndex;
      }

      // Also restores the base script and state 0 unless scriptWalk is already playing.
      this.resetScript();
   }

   /**
    * AI step for a skater, chosen by state; states 0 and 1 also run planMove first.
    */
   private void think()
   {
      int target = 0;
      switch(this.state)
      {
         case 0:
         {

            this.planMove();

            int tx = positions[this.waypointIndex][0];
            int ty = positions[this.waypointIndex][1];
            int dist;
            // 225 is 15 px squared; on arrival a new waypoint is drawn and steered to in the same
            // tick.
            if((dist = MatchScreen.squaredDistance(this.getX(), this.getY(), tx, ty)) < this.pickRange)
            {
               this.pickWaypoint();
               int wx = positions[this.waypointIndex][0];
               int wy = positions[this.waypointIndex][1];
               target = angleBetween(this.getX(), this.getY(), wx, wy);
            }
            else
            {
               target = angleBetween(this.getX(), this.getY(), tx, ty);
            }

            this.steerToward(target);
            return;
         }
         case 1:
         {
            this.planMove();

            // Taking the puck ends the chase and starts roaming to a new waypoint.
            if(game.puckCarrier == this)
            {
               this.setState(0);
               this.pickWaypoint();
            }

            // With update's own increment, stateTicks rises by two per update here, so the chase
            // is dropped on about the 51st update.
            if(this.stateTicks++ > 100)
            {
               this.setState(0);
               this.pickWaypoint();
            }

            // Even after dropping the chase in this call, this tick still steers at the puck.
            target = angleBetween(this.getX(), this.getY(), game.getFocusX(), game.getFocusY());
            this.steerToward(target);
            return;
         }
         case 2:
         {
            int tx = homePositions[this.side * 3 + this.role][0];
            int ty = homePositions[this.side * 3 + this.role][1];
            int dist;
            // 450 is about 21 px squared.
            if((dist = MatchScreen.squaredDistance(this.getX(), this.getY(), tx, ty)) < this.pickRange * 2)
            {
               // The goalie keeps its stance frame while skaters switch to idle.
               if(this.role > 0)
               {
                  this.startProgram(scriptIdle, this);
               }

               this.setState(3);
               return;
            }

            target = angleBetween(this.getX(), this.getY(), tx, ty);
            this.steerToward(target);
            return;
         }
         case 3:
         {
            // Side 0 settles facing 0, toward y 80, and side 1 facing 180.
            int targetHeading = this.side == 0 ? 0 : 180;
            int tx = homePositions[this.side * 3 + this.role][0];
            int ty = homePositions[this.side * 3 + this.role][1];
            // One pixel per axis per tick, so the player creeps onto the exact spot.
            if(this.getX() > tx)
            {
               this.setX(this.getX() - 1);
            }
            else if(this.getX() < tx)
            {
               this.setX(this.getX() + 1);
            }

            if(this.getY() > ty)
            {
               this.setY(this.getY() - 1);
            }
            else if(this.getY() < ty)
            {
               this.setY(this.getY() + 1);
            }

            if(angleDiff(this.heading, targetHeading) < this.turnRate)
            {
               this.heading = targetHeading;
            }
            else
            {
               this.heading += turnDirection(this.heading, targetHeading) * this.turnRate;
            }

            this.heading = MatchScreen.normalizeAngle(this.heading);
            return;
         }

         case 4:
         {
            // Once downTimer drops below zero, resetScript puts the player back in state 0, since
            // the hit script is not scriptWalk. pickWaypoint then chooses a target, and its own
            // resetScript call returns early.
            if(--this.downTimer < 0)
            {
               this.speed = 0;
               this.resetScript();
               this.pickWaypoint();
            }
         }
      }

   }

   /**
    * 0 only while skating home in state 2, otherwise 1.
    */
   public final int getPosture()
   {
      if(this.state == 2)
      {
         return 0;
      }
      else
      {
         return 1;
      }
   }

   /**
    * Turns by at most turnRate, then moves speed half a pixel toward targetSpeed using the whole
    * part, so with target 6 the speed settles anywhere from 6.0 to 6.99.
    */
   private void steerToward(int targetHeading)
   {
      int speedInt;
      if(angleDiff(this.heading, targetHeading) < this.turnRate)
      {
         this.heading = targetHeading;
      }
      else
      {
         this.heading += turnDirection(this.heading, targetHeading) * this.turnRate;
      }

      heading = MatchScreen.normalizeAngle(heading);

      if((speedInt = this.speed >> 16) < this.targetSpeed)
      {
         this.speed += accelStep;
      }
      else if(speedInt > this.targetSpeed)
      {
         this.speed -= accelStep;
      }

      this.moveByVelocity();
      // A skater that picks up a free puck draws roleIndex 0 or 1 and a fresh waypoint.
      if(game.puckCarrier == null && this.tryClaimPuck())
      {
         this.roleIndex = Math.abs(game.random.nextInt() % 2);
         this.pickWaypoint();
      }

   }

   /**
    * Skater decisions during play, taken every 3 to 6 ticks. A carrier picks a pass, shot or
    * forward waypoint; others may poke check nearby players and decide whether to chase.
    */
   private void planMove()
   {
      if(this.game.subState != 2)
      {
         return;
      }

      if(--this.planTimer <= 0)
      {
         this.planTimer = Math.abs(game.random.nextInt() % 4) + 3;
         // The two players checked are at (team ^ 1) * 3 + 1 and (team ^ 1) * 3 + 2 in
         // game.players.
         int idx1 = (this.team ^ 1) * 3 + 1;
         int dist1 = MatchScreen.squaredDistance(this.getX(), this.getY(), game.players[idx1].getX(), game.players[idx1].getY());
         int idx2 = (this.team ^ 1) * 3 + 2;
         int dist2 = MatchScreen.squaredDistance(this.getX(), this.getY(), game.players[idx2].getX(), game.players[idx2].getY());
         // 900 is 30 px squared; the poke check script tries a claim as soon as it starts.
         if(game.puckCarrier != this && (dist1 < this.supportDistance || dist2 < this.supportDistance))
         {
            this.playPokeCheck();
         }

         if(game.puckCarrier == this)
         {
            boolean passOpen = false;
            // Side 0 past y 105 with its slot-1 mate still behind it counts as an open pass back;
            // side 1 does the same at y 503.
            if(this.side == 0)
            {
               if(this.getY() < 105 && this.teammates[1].getY() > 105)
               {
                  passOpen = true;
               }
            }
            else if(this.getY() > 503 && this.teammates[1].getY() < 503)
            {
               passOpen = true;
            }
            
            
             // relativeAngle below 100 means the mate is within 100 degrees either side of the
             // heading.
             if(passOpen && this.relativeAngle(teammates[1].getX(), teammates[1].getY()) < 100 ) 
             {
                  this.playPass();
                  this.planTimer = 5;
                  return;
             }

            int roll;
            // 15 of 100 rolls consider a pass to a mate nearer the goal point (192, goalY); the
            // wait of 5 ticks applies whether or not the pass happens.
            if((roll = Math.abs(game.random.nextInt() % 100)) < 15)
            {
               int goalY = this.side == 0 ? 80 : 528;
               int distSelf = MatchScreen.squaredDistance(this.getX(), this.getY(), 192, goalY);
               int distMate = MatchScreen.squaredDistance(this.teammates[1].getX(), this.teammates[1].getY(), 192, goalY);
               int mateX = this.teammates[1].getX();
               int mateY = this.teammates[1].getY();
              
                if(distMate < distSelf && this.relativeAngle(mateX, mateY) < 100)
                {    
                     this.playPass();
                } 
                
               this.planTimer = 5;
               return;
            }

            int goalY = this.side == 0 ? 80 : 528;
            int distGoal;
            // 18000 is about 134 px squared; with the goal inside 100 degrees of the heading, the
            // player shoots.
            if((distGoal = MatchScreen.squaredDistance(this.getX(), this.getY(), 192, goalY)) < 18000 && this.relativeAngle(192, goalY) < 100)
            {
               this.playShot();
               this.planTimer = 5;
               return;
            }

            // Otherwise the carrier moves up through the front waypoints of roleIndex 0.
            if(this.roleIndex != 0)
            {
               this.roleIndex = 0;
               this.pickWaypoint();
            }

         } 
         else if(this.isGoalie || game.puckCarrier != this.teammates[1])
         {
            // Reached when the slot-1 mate is not the carrier; a free puck sends this player
            // chasing unless that mate already chases.
            if(game.puckCarrier == null)
            {
               if(this.teammates[1].state != 1)
               {
                  this.setState(1);
               }

            }
            else
            {
               if(game.puckCarrier == this || game.puckCarrier == this.teammates[0] || game.puckCarrier == this.teammates[1])
               {
                  return;
               }

               int roll;
               // Rolls 61..99, 39 of 100, send the player after an opponent carrier, again only if
               // the mate is not already chasing.
               if((roll = Math.abs(game.random.nextInt() % 100)) > 60 && this.teammates[1].state != 1)
               {
                  this.setState(1);
               }

            }
         }else 
         {
            // With the slot-1 mate carrying, chasing stops and the player moves up to the front
            // waypoints.
            if(this.state == 1)
            {
                this.setState(0);
            }
            if(this.roleIndex != 0)
            {
               this.roleIndex = 0;
               this.pickWaypoint();
            }
         }
      }

   }

   /**
    * Drives the controlled skater from the key bit mask: eight bits set fixed headings, speed
    * grows while one is held and coasts down otherwise, and the heading turns by at most turnRate.
    */
   private void applyInput(int keys)
   {
      boolean moving = false;
      int newHeading = this.heading;
      // While down, input is ignored until downTimer runs out.
      if(this.isDown())
      {
         if(--this.downTimer < 0)
         {
            this.speed = 0;
            this.resetScript();
         }

         return;
      }

      // When several bits are set, the last matching test wins, so 2097152 overrides all the
      // others.
      if((keys & 1) > 0)
      {
         newHeading = 270;
         moving = true;
      }

      if((keys & 2) > 0)
      {
         newHeading = 90;
         moving = true;
      }

      if((keys & 4) > 0)
      {
         newHeading = 0;
         moving = true;
      }

      if((keys & 8) > 0)
      {
         newHeading = 180;
         moving = true;
      }

      if((keys & 8192) > 0)
      {
         newHeading = 315;
         moving = true;
      }

      if((keys & 32768) > 0)
      {
         newHeading = 45;
         moving = true;
      }

      if((keys & 524288) > 0)
      {
         newHeading = 225;
         moving = true;
      }

      if((keys & 2097152) > 0)
      {
         newHeading = 135;
         moving = true;
      }

      // With targetSpeed 6 a skater reaches 6.0 from rest in 12 ticks, and released at 6.0 it
      // coasts 192 ticks before stopping.
      int oldSpeed = this.speed;
      if(moving)
      {
         this.speed += accelStep;
      }
      else
      {
         this.speed -= decelStep;
         if(this.speed < 0)
         {
            this.speed = 0;
            this.playIdle();
         }
      }

      // Starting from under half a pixel per tick restarts the script, as does moving while the
      // idle script runs.
      if(moving && oldSpeed < 32768)
      {
         this.resetScript();
      }

      if(moving && this.program == scriptIdle)
      {
         this.resetScript();
      }

      // The whole-part test lets speed alternate between 6.0 and 6.5, while 7.0 is cut back to
      // 6.0; both move 6 pixels.
      if(this.speed >> 16 > this.targetSpeed)
      {
         this.speed = this.targetSpeed << 16;
      }

      if(this.speed < 0)
      {
         this.speed = 0;
      }

      if(angleDiff(this.heading, newHeading) < this.turnRate)
      {
         this.heading = newHeading;
      }
      else
      {
         this.heading += turnDirection(this.heading, newHeading) * this.turnRate;
      }

      this.heading = MatchScreen.normalizeAngle(this.heading);
      this.moveByVelocity();
      // The controlled skater only picks up a free puck here; taking it from a carrier goes
      // through the poke check script.
      if(game.puckCarrier == null)
      {
         this.tryClaimPuck();
      }

   }

   /**
    * Takes the puck when the stick point is within reach. This only works during play, in state 0
    * or 1, for a non-holder whose cooldown is zero. It returns true only on a claim.
    */
   private boolean tryClaimPuck()
   {
      if(this.game.subState != 2)
      {
         return false;
      }
      else if(this.state != 0 && this.state != 1)
      {
         return false;
      }
      else if(game.puckCarrier != game.players[0] && game.puckCarrier != game.players[3])
      {
         if(game.puckCarrier == this)
         {
            return false;
         }
         else
         {
            if(this.cooldown == 0)
            {
               int dist;
               int roll;
               if(game.puckCarrier != null)
               {
                  // A held puck is contested on only 40 of 100 rolls, measured to the carrier
                  // rather than the focus point.
                  if((roll = Math.abs(game.random.nextInt() % 100)) < 60)
                  {
                     return false;
                  }

                  dist = game.squaredDistance(this.getX(), this.getY() - 7, game.puckCarrier.getX(), game.puckCarrier.getY());
               }
               else
               {
                  dist = game.squaredDistance(this.getX(), this.getY() - 7, game.getFocusX(), game.getFocusY());
               }

               // Example: a skater with handling 3 contesting a carrier has radius 20 + 5 + 6 =
               // 31, so a squared distance under 961 wins.
               int reachRange = this.isGoalie ? this.nearRange : this.farRange;
               if(game.puckCarrier != null)
               {
                  reachRange += 5;
               }

               int radius = reachRange + this.handling * 2;
               if(dist < radius * radius)
               {
                  // While trailActive, touching the free puck knocks a skater down for 60 ticks
                  // and makes the goalie simply fail.
                  if(this.game.trailActive && game.puckCarrier == null)
                  {
                     if(this.role > 0)
                     {
                        this.startDown();
                     }

                     return false;
                  }

                  // Taking the puck clears the trail and the fixed camera and starts a 10-tick
                  // cooldown.
                  game.puckCarrier = this;
                  this.game.trailActive = false;
                  this.game.cameraFixed = false;
                  this.cooldown = 10;
                  this.possessionTicks = 0;
                  if(this.team == 0)
                  {
                     game.controlledPlayer = this;
                  }

                  return true;
               }
            }
            else
            {
               --this.cooldown;
            }

            return false;
         }
      }
      else
      {
         return false;
      }
   }

   /**
    * Key presses: with the puck, shot keys shoot and pass keys pass; without it, shot keys poke
    * check and pass keys hand control to the slot-1 mate. The goalie ignores keys.
    */
   public final void onKey(int key)
   {
      if(this.isGoalie)
      {
         return;
      }
      if(game.puckCarrier == this)
      {
         if(key == SeasonScreen.keySoftLeft || key == Canvas.KEY_POUND)
         {
            this.playShot();
         }

         if(key == SeasonScreen.keyFire || key == Canvas.KEY_NUM5)
         {
            this.playPass();
            return;
         }
      }
      else
      {
         if(key == SeasonScreen.keySoftLeft || key == Canvas.KEY_POUND)
         {
            this.playPokeCheck();
         }

         if((key == SeasonScreen.keyFire || key == Canvas.KEY_NUM5) && !this.isGoalie)
         {
            this.game.controlledPlayer = this.teammates[1];
         }
      }

   }

   /**
    * Pushes the player back inside x 32..346 and y 32..572 by rewriting the position; for example
    * leftX 30 moves x to 45, so leftX becomes 33.
    */
   private boolean clampToRink()
   {
      boolean clamped = false;
      if(this.leftX < 32)
      {
         this.posX = 45 << 16;
         clamped = true;
      }

      if(this.rightX > 346)
      {
         this.posX = 334 << 16;
         clamped = true;
      }

      if(this.headY < 32)
      {
         this.posY = 50 << 16;
         clamped = true;
      }

      if(this.footY > 572)
      {
         this.posY = 576 << 16;
         clamped = true;
      }

      return clamped;
   }

   /**
    * Role 1 starts on roleIndex 1 (waypoints 0..14) and role 2 on roleIndex 0 (0..9).
    */
   private void initRole()
   {
      if(this.role == 0)
      {
         this.isGoalie = true;
      }
      else
      {
         this.isGoalie = false;
      }

      if(this.role == 1)
      {
         this.initialRole = 1;
      }

      if(this.role == 2)
      {
         this.initialRole = 0;
      }

      this.roleIndex = this.initialRole;
      this.resetState();
   }

   /**
    * Places the player at x 190 (12451840 is 190 << 16), y 528 for side 0 or y 98 for side 1,
    * facing its attacking end, stopped and without claim cooldown.
    */
   public final void resetState()
   {
      this.posX = 12451840;
      if(this.side == 0)
      {
         this.posY = 34603008;
      }
      else
      {
         this.posY = 6422528;
      }

      if(this.side == 0)
      {
         this.heading = 0;
      }
      else
      {
         this.heading = 180;
      }

      if(this.role == 1)
      {
         this.initialRole = 1;
      }

      if(this.role == 2)
      {
         this.initialRole = 0;
      }

      this.speed = 0;
      this.cooldown = 0;
   }

   /**
    * Draws the overlay sprite, steps the animation, then draws either the single-image pose with
    * its shadow rectangles or the eight-direction body with limb lines and jersey fills.
    */
   public final void paint(Graphics graphics)
   {
      // Converts rink pixels to screen pixels by subtracting the camera, then offsets by -5 and
      // -15.
      this.sprite.setPosition((this.posX >> 16) - MatchScreen.getCameraX() - 5, (this.posY >> 16) - MatchScreen.getCameraY() - 15);
      // The controlled player and an opposing carrier get frames of static_images[4], everyone
      // else static_images[3]; it is painted before the body.
      if(MatchScreen.controlledPlayer == this)
      {
         this.sprite.frame = 0;
         this.sprite.paintTiled(IceHockey.static_images[4], graphics, 2);
      }
      else if(game.puckCarrier == this && this.team == 1)
      {
         this.sprite.frame = 1;
         this.sprite.paintTiled(IceHockey.static_images[4], graphics, 2);
      }
      else
      {
         this.sprite.frame = 0;
         this.sprite.paintTiled(IceHockey.static_images[3], graphics, 1);
      }

      // The animation advances only here, so scripts and their commands move on only when the
      // player is painted.
      int frameRow = this.advanceFrame(this);
      if(team == 1)
      {
         frameRow += 17;
      }

      int directions = frameInfo[frameRow][0];
      int pose = frameInfo[frameRow][3];
      // The 22-degree offset centres each sector on a multiple of 45: heading 350 becomes 12 and
      // sector 0, heading 30 becomes 52 and sector 1; single-direction rows always give sector 0.
      int angle = MatchScreen.normalizeAngle(this.heading + 22);
      this.sprite.frame = angle / (360 / directions);
      if(frameInfo[frameRow][4] == 23)
      {
         IceHockeyCanvas.resetClip(graphics);
         this.sprite.setPosition(this.sprite.x - 6, this.sprite.y - 2);
         int sideOff = this.side == 0 ? 0 : 3;
         int shadowIdx = sideOff + pose;
         // Pose 0..2 and side 0..1 give 0..5, matching the six rows of numberRuns and shadowRects.
         int numIdx = pose * 2;
         if(this.side == 1)
         {
            ++numIdx;
         }

         if(this.team == 0)
         {
            // teamColor indexes teamColors, so it must be 0..5.
            graphics.setColor(this.teamColors[this.game.teamColor]);
         }
         else
         {
            graphics.setColor(16777215);
         }

         // Each group of four shorts is one filled rectangle.
         int runs = numberRuns[numIdx].length / 4;
         int offsetX = 0;
         int offsetY = 0;
         int cursor = 0;
         int baseX = this.sprite.x;
         int baseY = this.sprite.y;

         for(int run = 0; run < runs; ++run)
         {
            graphics.fillRect(baseX + numberRuns[numIdx][cursor++] - offsetX, baseY + numberRuns[numIdx][cursor++] - offsetY, numberRuns[numIdx][cursor++], numberRuns[numIdx][cursor++]);
         }

         this.sprite.paintClipped(graphics, IceHockey.static_images[23], shadowRects[shadowIdx][0], shadowRects[shadowIdx][1], shadowRects[shadowIdx][2], shadowRects[shadowIdx][3]);
      }
      else
      {
         this.sprite.setPosition(this.sprite.x, this.sprite.y - 3);
         // pose * 8 + direction gives 0..23, the 24 rows of spriteRects, jerseyRuns and both limb
         // tables.
         int cell = pose * directions + this.sprite.frame;
         int baseX = this.sprite.x;
         int baseY = this.sprite.y;
         byte[][] limbs = limbLinesA;
         if(this.sprite.frame == 4 || this.sprite.frame == 5 || this.sprite.frame == 6)
         {
            limbs = limbLinesB;
         }

         IceHockeyCanvas.resetClip(graphics);
         // The first segment is drawn in 8405008 and the second in black, both under the body
         // image.
         graphics.setColor(8405008);
         graphics.drawLine(baseX + limbs[cell][0], baseY + limbs[cell][1], baseX + limbs[cell][2], baseY + limbs[cell][3]);
         graphics.setColor(0);
         graphics.drawLine(baseX + limbs[cell][4], baseY + limbs[cell][5], baseX + limbs[cell][6], baseY + limbs[cell][7]);
         int jerseyCount = jerseyRuns[cell].length / 4;
         // jerseyRuns are in sheet coordinates, so subtracting the clip origin turns them into
         // sprite offsets.
         int clipX = spriteRects[cell][0];
         int clipY = spriteRects[cell][1];
         if(this.team == 0)
         {
            graphics.setColor(this.teamColors[this.game.teamColor]);
         }
         else
         {
            graphics.setColor(16777215);
         }

         int cursor = 0;

         for(int run = 0; run < jerseyCount; ++run)
         {
            graphics.fillRect(baseX + jerseyRuns[cell][cursor++] - clipX, baseY + jerseyRuns[cell][cursor++] - clipY, jerseyRuns[cell][cursor++], jerseyRuns[cell][cursor++]);
         }

         this.sprite.paintClipped(graphics, IceHockey.static_images[6], clipX, clipY, spriteRects[cell][2], spriteRects[cell][3]);
      }

   }

   public final int getX()
   {
      return this.posX >> 16;
   }

   public final int getY()
   {
      return this.posY >> 16;
   }

   /**
    * Drops any fraction of a pixel.
    */
   private void setX(int x)
   {
      this.posX = x << 16;
   }

   private void setY(int y)
   {
      this.posY = y << 16;
   }

   /**
    * Bitwise integer square root, rounded down; 900 gives 30.
    */
   private static int isqrt(long value)
   {
      long root = 0L;
      long bit = 1073741824L;

      long trial;
      do
      {
         if((trial = root + bit) <= value)
         {
            value -= trial;
            root = trial + bit;
         }

         root >>= 1;
         bit >>= 2;
      } while(bit != 0L);

      return (int)root;
   }

   /**
    * Must be called before update or passes, since both slots are read there.
    */
   public final void setTargets(Skater first, Skater second)
   {
      this.teammates[0] = first;
      this.teammates[1] = second;
   }

   /**
    * Treats goalBounds[index] as {left, top, right, bottom}; when the hit box overlaps it, this
    * tick's move is undone and true is returned. Goalies are never reverted.
    */
   private boolean tryRevertTo(int index)
   {
      if(this.isGoalie)
      {
         return false;
      }
      if(this.rightX < MatchScreen.goalBounds[index][0])
      {
         return false;
      }
      if(this.leftX > MatchScreen.goalBounds[index][2])
      {
         return false;
      }
      if(this.headY > MatchScreen.goalBounds[index][3])
      {
         return false;
      }
      if(this.footY >= MatchScreen.goalBounds[index][1])
      {
         this.posX = this.savedX;
         this.posY = this.savedY;
         return true;
      }
      return false;
   }

   private int distanceToTarget(int index)
   {
      return MatchScreen.squaredDistance(this.getX(), this.getY(), this.teammates[index].getX(), this.teammates[index].getY());
   }

   /**
    * Unsigned difference between the bearing to the point and the heading, 0..180; heading 0 with
    * bearing 350 gives 10.
    */
   public final int relativeAngle(int tx, int ty)
   {
      int target;
      int diff;
      if((diff = (target = angleBetween(this.getX(), this.getY(), tx, ty)) - this.heading) < 0)
      {
         diff += 360;
      }

      if(diff > 359)
      {
         diff -= 360;
      }

      if(diff > 180)
      {
         diff = 360 - diff;
      }

      return diff;
   }

   /**
    * Bearing in degrees from (x1, y1) to (x2, y2), rising linearly in the offset ratio within each
    * octant. From (190, 528) to (192, 80) this is octant 2 with ratio 292, and (292 + 131072) * 45
    * >> 16 = 90, minus 90 gives 0. Equal points and a division by zero give 0.
    */
   public static int angleBetween(int x1, int y1, int x2, int y2)
   {
      int dx = x1 - x2 << 16;
      int dy = y1 - y2 << 16;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);

      if(dx == 0 && dy == 0)
      {
         return 0;
      }
      else
      {
         try
         {
            int ratio;
            int quadrant;
            if(dx > 0)
            {
               if(dy > 0)
               {
                  if(absDx < absDy)
                  {
                     quadrant = 1;
                     ratio = 65536 - absDx / (absDy >> 16);
                  }
                  else
                  {
                     quadrant = 0;
                     ratio = absDy / (absDx >> 16);
                  }
               }
               else if(absDx < absDy)
               {
                  quadrant = 6;
                  ratio = absDx / (absDy >> 16);
               }
               else
               {
                  quadrant = 7;
                  ratio = 65536 - absDy / (absDx >> 16);
               }
            }
            else if(dy > 0)
            {
               if(absDx < absDy)
               {
                  quadrant = 2;
                  ratio = absDx / (absDy >> 16);
               }
               else
               {
                  quadrant = 3;
                  ratio = 65536 - absDy / (absDx >> 16);
               }
            }
            else if(absDx < absDy)
            {
               quadrant = 5;
               ratio = 65536 - absDx / (absDy >> 16);
            }
            else
            {
               quadrant = 4;
               ratio = absDy / (absDx >> 16);
            }
            // each octant spans 45 degrees, ratio is the 16.16 fraction within it
            int combined;
            int angle;
            int scaled = (combined = ratio + (quadrant << 16)) * 45;
            angle = scaled >> 16;
            angle -= 90;
            if(angle < 0)
            {
               angle += 360;
            }

            return angle;
         }
         catch(ArithmeticException e)
         {
            return 0;
         }
      }
   }

   /**
    * Shortest turn sign: from 10 to 350 gives -1, from 350 to 10 gives +1.
    */
   private int turnDirection(int from, int to)
   {
      if(to == from)
      {
         return 0;
      }
      else
      {
         if(from < 180)
         {
            if(to > from + 180)
            {
               return -1;
            }
         }

         if(from >= 180 && to < from - 180)
         {
            return 1;
         }
         else if(to < from)
         {
            return -1;
         }
         else
         {
            return 1;
         }
      }
   }

   /**
    * Plain difference without wrap, so 350 and 10 give 340.
    */
   private static int angleDiff(int from, int to)
   {
      int diff = 0;
      if(to == from)
      {
         return 0;
      }
      else

      {
         if(to < from)
         {
            diff = from - to;
         }
         else
         {
            diff = to - from;
         }

         return diff;
      }
   }

   /**
    * Script commands: 0 walks, 1 passes and 2 shoots if carrying, 3 tries a claim if not carrying,
    * and 4 resets to stance and state 0.
    */
   private void runCommand(int command)
   {
      switch(command)
      {
         case 0:
            this.startProgram(scriptWalk, this);
            return;
         case 1:
         {
            if(game.puckCarrier == this)
            {
               this.passToMate();
            }

            return;
         }
         case 2:
         {
            if(game.puckCarrier == this)
            {
               this.shootAtGoal();
            }

            return;
         }
         case 3:
         {
            if(game.puckCarrier != this)
            {
               this.tryClaimPuck();
            }

            return;
         }
         // After starting scriptStance this falls through to the default return.
         case 4:
         {
            this.startProgram(scriptStance, this);
            this.setState(0);
         }
         default:
            return;
      }
   }

   private void setState(int newState)
   {
      this.state = newState;
      this.stateTicks = 0;
   }

   /**
    * A team 0 pass also moves control to the receiver.
    */
   private void passToMate()
   {
      int[] dists = new int[2];
      int best;
      if(this.isGoalie)
      {
         dists[0] = this.distanceToTarget(0);
         dists[1] = this.distanceToTarget(1);
         best = dists[0] < dists[1] ? 0 : 1;
      }
      else
      {
         best = 1;
      }

      this.passTo(best);
      if(this.team == 0)
      {
         this.game.controlledPlayer = this.teammates[best];
      }

   }

   /**
    * Aims ahead of the receiver by its velocity times a power of distance / (handling * 3).
    * Example: 90 px with handling 3 gives power 10, so a receiver at 6 px per tick is led by about
    * 60 px along its heading. A division by zero returns with the puck still held.
    */
   private void passTo(int target)
   {
      try
      {
         this.relativeAngle(this.teammates[target].getX(), this.teammates[target].getY());
         int dist;
         int power = (dist = isqrt(this.distanceToTarget(target))) / (this.handling * 3);
         int vx = game.trigTable[this.teammates[target].heading] * (this.teammates[target].speed >> 16) * power;
         int vy = game.trigTable[this.teammates[target].heading + 90] * (this.teammates[target].speed >> 16) * power;

         this.game.trailActive = false;
         this.game.cameraFixed = false;
         // Both ends are the stick point 7 px above the feet.
         this.game.heading = angleBetween(this.getX(), this.getY() - 7, this.teammates[target].getX() + (vx >> 16), this.teammates[target].getY() - 7 - (vy >> 16));
         game.client.sound_hit();
         // A skater at 6 px per tick with reach 13 releases the puck at 19 px per tick.
         this.game.velocity = this.speed + (this.reach << 16);
         game.puckCarrier = null;
         this.cooldown = 10;

      }
      catch(ArithmeticException e)
      {
         return;
      }
   }

   /**
    * Shoots at the goal point (192, goalY) with random spread. Team 0 shoots straight along its
    * heading when the goal is 100 degrees or more away, and momentum above 900 starts the trail.
    */
   private void shootAtGoal()
   {
      int goalY = this.side == 0 ? 80 : 528;
      int goalAngle = this.relativeAngle(192, goalY);
      if(momentum[this.team] > 900)
      {
         this.game.trailActive = true;
      }
      else
      {
         this.game.trailActive = false;
      }

      this.game.cameraFixed = true;
      if(this.team == 0)
      {
         if(goalAngle < 100)
         {
            // nextInt may be negative, so handling 5 gives a spread of -7..7 and handling 1 gives
            // -23..23.
            int spread = game.random.nextInt() % ((7 - this.handling) * 4);
            this.game.heading = angleBetween(this.getX(), this.getY(), 192 + spread, goalY);
         }
         else
         {
            this.game.heading = this.heading;
         }
      }
      else
      {
         int spread = game.random.nextInt() % ((7 - this.handling) * 4);
         this.game.heading = angleBetween(this.getX(), this.getY(), 192 + spread, goalY);
      }

      game.client.sound_hit();
      this.game.velocity = this.speed + (this.reach << 16);
      game.puckCarrier = null;
      this.cooldown = 10;
   }

   /**
    * Uses the direction count of the current frame's row, so single-direction frames always return
    * sector 0's offset.
    */
   public final int getStickX()
   {
      int frameIdx = this.frame;
      int angle;
      if((angle = this.heading + 22) > 359)
      {
         angle -= 360;
      }

      int sector = angle / (360 / frameInfo[frameIdx][0]);
      return stickOffsets[sector][0];
   }

   public final int getStickY()
   {
      int frameIdx = this.frame;
      int angle;
      if((angle = this.heading + 22) > 359)
      {
         angle -= 360;
      }

      int sector = angle / (360 / frameInfo[frameIdx][0]);
      return stickOffsets[sector][1];
   }

   /**
    * Resets the interpreter and runs opcodes at once, so the first frame is set before the next
    * paint and any leading command also runs now.
    */
   private void startProgram(int[] script, Skater leader)
   {
      this.program = script;
      this.frameLimit = 5;
      this.frameCounter = 0;
      this.pc = 0;
      this.loopStart = 0;
      this.activateProgram();
      this.runOpcode(leader);
   }

   /**
    * Runs the next opcode once frameCounter passes frameLimit and returns the current frame.
    */
   private int advanceFrame(Skater leader)
   {
      if(!this.noScript && this.program != null)
      {
         if(++this.frameCounter > this.frameLimit)
         {
            this.frameCounter = 0;
            this.runOpcode(leader);
         }

         return this.frame;
      }
      else
      {
         return this.frame;
      }
   }

   /**
    * Runs opcodes until it shows a frame, stops or runs a command; 0x8000 and 0x8002 continue by
    * recursion.
    */
   private int runOpcode(Skater leader)
   {
      switch(this.program[this.pc])
      {
         // set the frame delay, then run the next opcode
         case 0x8000:
         {
            ++this.pc;
            this.frameLimit = this.program[this.pc++];
            this.runOpcode(leader);
            break;
         }
         // stop: keep the current frame
         case 0x8001:
         {
            // pc stays on the stop, so every later call reads it again and the frame stays put.
            break;
         }
         // jump back to the loop start
         case 0x8002:
         {
            this.pc = this.loopStart;
            this.runOpcode(leader);
            break;
         }
         // run a command on the skater
         case 0x8003:
         {
            ++this.pc;
            // pc is advanced before the command runs, so a command that calls startProgram leaves
            // the new script at pc 0. This is how 0x8003 4 hands over to scriptStance.
            leader.runCommand(this.program[this.pc++]);
            break;
         }
         default:
         {
            // pc moves past the frame, so the next call continues the script.
            this.frame = this.program[this.pc++];
         }
      }

      return this.frame;
   }

   private void activateProgram()
   {
      this.noScript = false;
   }
}
