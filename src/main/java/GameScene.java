/*
 * Runs one period of an ice hockey match. update() first walks a short setup state machine that
 * creates the six players, the rink sprites and the puck; after that, each frame it drives a phase
 * machine for face-off, live play, goal, end of period and the pause menu, and returns 1 once the
 * period ends or the user quits. paint() draws the matching screen: in play it fills the rink,
 * draws the markers and crests, then the players, goals and puck sorted by y, then the morale bar,
 * the off-screen arrow and the clock. Camera, puck position, goal sprites and the
 * activePlayer/targetPlayer pair are static, so the static draw and camera helpers share them with
 * every instance. Puck motion uses 16.16 fixed point and a degree-indexed sine table; a carrier in
 * targetPlayer pins the puck to its hand, while a null carrier lets it slide, bounce off the
 * boards and enter the goals.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold what the static helpers (drawBackground, drawTopGoal, moveCamera, getPuckX)
 * need without an instance. Instance fields hold the match flow, the timer, the scores and the
 * players.
 */
public final class GameScene {
   // 16.16 fixed-point sine values for 0..90 degrees
   public static final int quarterSineTable[] = {
      0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252,
      11380, 12504, 13625, 14742, 15854, 16962, 18064, 19160, 20251, 21336,
      22414, 23485, 24550, 25606, 26656, 27696, 28729, 29752, 30767, 31772,
      32768, 33753, 34728, 35693, 36647, 37590, 38521, 39440, 40347, 41243,
      42125, 42995, 43852, 44695, 45525, 46340, 47142, 47930, 48702, 49460,
      50203, 50930, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
      56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183,
      61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64332,
      64540, 64729, 64898, 65047, 65177, 65286, 65376, 65446, 65496, 65526,
      65535
   };
   /**
    * Top-left corner of the view in map pixels. Every draw call turns a map position into a screen
    * position by subtracting these, as drawTopGoal does.
    */
   public static int cameraX;
   public static int cameraY;
   private static int mapCols; // number of 32x32 tiles across
   private static int mapRows; // number of 32x32 tiles down
   /**
    * Map size in pixels, set by loadSprites to 12*32 = 384 by 19*32 = 608. moveCamera clamps the
    * view against it.
    */
   private static int mapWidth;
   private static int mapHeight;
   /**
    * Goal sprites, placed at map x 174 and y 61 or 529 by drawTopGoal and drawBottomGoal.
    */
   private static Sprite topGoalSprite;
   private static Sprite bottomGoalSprite;
   /**
    * Crest sprites centred on each half of the ice. loadSprites chooses which team sits at the top
    * from shared_current_period.
    */
   private static Sprite topTeamSprite;
   private static Sprite bottomTeamSprite;
   /**
    * Set by releaseSprites so the static drawBackground returns at once instead of touching the
    * nulled marker sprites. Cleared again by loadSprites.
    */
   private static boolean released = false;
   /**
    * Each row is {x, y, image index} in map pixels. The marker sprites are built without an image
    * and draw IceHockey.static_images[row[2]].
    */
   private static final short[][] rinkMarkers = {
      {   0,   0,  14 }, {  32,   0,  14 }, {  32,  32,  28 },
      {  64,   0,  14 }, {  96,   0,  14 }, { 128,   0,  14 },
      { 160,   0,  14 }, { 192,   0,  14 }, { 224,   0,  14 },
      { 256,   0,  14 }, { 288,   0,  14 }, { 320,   0,  14 },
      { 352,   0,  14 }, { 352,   0,  14 }, { 340,  32,  29 },
      {   0,  32,  14 }, {   0,  64,  14 }, {   0,  96,  14 },
      {   0, 128,  14 }, {   0, 160,  14 }, {   0, 192,  14 },
      {   0, 224,  14 }, {   0, 256,  14 }, {   0, 288,  14 },
      {   0, 320,  14 }, {   0, 352,  14 }, {   0, 384,  14 },
      {   0, 416,  14 }, {   0, 448,  14 }, {   0, 480,  14 },
      {   0, 512,  14 }, {   0, 544,  14 }, {  32, 564,  31 },
      {  32, 576,  14 }, {  64, 576,  14 }, {  96, 576,  14 },
      { 128, 576,  14 }, { 160, 576,  14 }, { 192, 576,  14 },
      { 224, 576,  14 }, { 256, 576,  14 }, { 288, 576,  14 },
      { 320, 576,  14 }, { 352, 576,  14 }, { 340, 564,  30 },
      { 352,  32,  14 }, { 352,  64,  14 }, { 352,  96,  14 },
      { 352, 128,  14 }, { 352, 160,  14 }, { 352, 192,  14 },
      { 352, 224,  14 }, { 352, 256,  14 }, { 352, 288,  14 },
      { 352, 320,  14 }, { 352, 352,  14 }, { 352, 384,  14 },
      { 352, 416,  14 }, { 352, 448,  14 }, { 352, 480,  14 },
      { 352, 512,  14 }, { 352, 544,  14 }, {  32,  80,  12 },
      { 192,  80,  12 }, {  32, 304,  12 }, { 192, 304,  12 },
      {  32, 528,  12 }, { 192, 528,  12 }, {  32, 223,  11 },
      { 192, 223,  11 }, {  32, 385,  11 }, { 192, 385,  11 },
      {  70, 121,  10 }, {  62, 145,  13 }, { 120, 145,  13 },
      { 265, 121,  10 }, { 257, 145,  13 }, { 315, 145,  13 },
      {  70, 442,  10 }, {  62, 466,  13 }, { 120, 466,  13 },
      { 265, 442,  10 }, { 257, 466,  13 }, { 315, 466,  13 },
      { 174, 287,   9 }, { 167, 280,  24 }, { 170,  82,   8 },
      { 170, 500,   7 }
   };
   /**
    * One sprite per rinkMarkers row, at the same index. drawBackground positions each one every
    * frame and paints that row's image through it.
    */
   private static Sprite[] markerSprites;
   /**
    * Map positions of three-layer rounded shadows that drawBackground scrolls at half the camera x
    * and a third of the camera y.
    */
   private static final short[][] shadowPoints = {
      {  40, 114 }, {  40, 148 }, {  40, 182 }, {  40, 216 }, {  40, 250 },
      { 236, 114 }, { 236, 148 }, { 236, 182 }, { 236, 216 }, { 236, 250 },
      {  68,  80 }, {  96,  80 }, { 124,  80 }, { 152,  80 }, { 180,  80 },
      { 208,  80 }, {  68, 284 }, {  96, 284 }, { 124, 284 }, { 152, 284 },
      { 180, 284 }, { 208, 284 }
   };
   // puck position in 16.16 fixed point
   private static int puckX;
   private static int puckY;
   /**
    * Puck position in 16.16 at the start of the current trackPlayer call. checkGoalAreas restores
    * it to push the puck back out of a goal frame or net edge.
    */
   private static int savedPuckX;
   private static int savedPuckY;
   /**
    * Whole-pixel puck position before the latest 2-pixel step. checkGoalAreas compares it with a
    * goal box's edges to tell which side the puck entered from.
    */
   private static int prevPuckX;
   private static int prevPuckY;
   private Sprite puckSprite;
   private Sprite arrowSprite;
   /**
    * Puck direction in degrees, 0..359. movePuck adds sin(angle) to x and subtracts cos(angle)
    * from y, so 0 heads up the screen and 90 heads right.
    */
   public int angle;
   /**
    * Puck speed in 16.16. speed >> 16 is about the number of pixels covered per frame, because
    * movePuck takes one 2-pixel step for every 2 whole units.
    */
   public int speed;
   /**
    * When set and time is not up, drawPuck draws every position stored in trailX/trailY instead of
    * the single puck. Each bounce and each attach clears it.
    */
   public boolean trailing;
   public boolean goalScored;
   public int scoringTeam;
   /**
    * Pixel positions of the puck after each step of the last movePuck call. A zero x ends the
    * list.
    */
   private int trailX[];
   private int trailY[];
   /**
    * Face-off spot in map pixels; resetPuckState puts the puck here.
    */
   public int startX;
   public int startY;
   /**
    * Cleared by every reset and every bounce. In phase 2, when set, the camera follows the puck
    * directly.
    */
   public boolean atRest;
   public boolean controlsEnabled;
   public Player2 players[];
   /**
    * The player that handleKey passes keys to during phase 2 and that the camera usually follows.
    * Null before the face-off and after a goal.
    */
   public static Player2 activePlayer;
   /**
    * The puck carrier. trackPlayer pins the puck to its hand, and when it is null the puck moves
    * on its own. The goal code clears it.
    */
   public static Player2 targetPlayer;
   /**
    * sin of 0..449 degrees in 16.16, so sineTable[angle + 90] gives cos(angle) for any angle from
    * 0 to 359 without wrapping.
    */
   public int sineTable[];
   public Random random;
   public static Random sharedRandom = new Random();
   /**
    * Goals for the team in shared_team_id[0] at index 0 and for shared_team_id[1] at index 1;
    * setScore rebuilds scoreText after each change.
    */
   private int scores[];
   private int menuSelection;
   /**
    * 0 set up, 1 face-off, 2 live play, 3 goal, 4 end of period, 6 pause menu. updatePhase has no
    * case 6, so play freezes while the menu is shown.
    */
   public int phase;
   public int savedPhase;
   private int prevPhase;
   /**
    * Step counter inside phase 1. Phase 3 resets it to 0 so that the next face-off starts from its
    * first step.
    */
   private int frameCounter;
   /**
    * Frame counter shared by the timed waits in phases 1, 3 and 4. Each step resets it when it
    * finishes.
    */
   private int subPhase;
   private int phase3Step;
   private int phase4Step;
   /**
    * Milliseconds already counted. While timing is set, the span since startTimeMs is added on top
    * by elapsedTime.
    */
   private long elapsedMs;
   private long startTimeMs;
   private boolean timing;
   private boolean wasTiming;
   /**
    * Period length in seconds; drawTimer counts down from it.
    */
   private int timeLimit;
   private boolean timeUp;
   /**
    * Once set, update returns 1 on every later frame, for both the normal period end and a quit
    * from the confirmation.
    */
   private boolean finished;
   /**
    * Set when "quit this match" is chosen. paint then shows only IceHockey.drawMenu, and handleKey
    * reads subOption to confirm or go back.
    */
   private boolean paused;
   public int subOption;
   /**
    * Setup state: 1 goes straight to 2, 2 runs the intro steps, 3 runs phase 0 once, and 4 is
    * normal play.
    */
   private int state;
   private int prevState;
   public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
   static {
      // preloads the other fonts
      Font.getFont(0, 0, 0);
      Font.getFont(0, 1, Font.SIZE_SMALL);
   }
   private String scoreText;
   /**
    * Gates the parallax shadows in drawBackground; the constructor clears it at its end.
    */
   private static boolean initPending = true;
   private static boolean drawBorders;
   public int teamColor;
   public final byte teamColorTable[];
   public IceHockey game;

   /**
    * Builds a scene for the current period. Setup flags, scores, the clock length and the sine
    * table are ready when it returns, while players, sprites and puck are created across the first
    * update calls.
    */
   public GameScene(IceHockey iceHockey) {
      angle = 0;
      speed = 0;
      trailing = false;
      goalScored = false;
      scoringTeam = 0;
      // 20 entries hold at most 19 trail positions plus the zero terminator, so one movePuck call
      // can record up to 19 steps.
      trailX = new int[20];
      trailY = new int[20];
      startX = 190;
      startY = 302;
      atRest = false;
      controlsEnabled = true;
      players = new Player2[6];
      // 450 entries, so that the cos lookup sineTable[angle + 90] stays in bounds for angle 359.
      sineTable = new int[450];
      random = new Random();
      arrowSprite = new Sprite(IceHockey.static_images[5], 8);
      scores = new int[2];
      frameCounter = 0;
      elapsedMs = 0;
      finished = false;
      paused = false;
      subOption = 0;
      teamColor = 2;
      // One entry per team index, so shared_team_id[0] must be in 0..29.
      teamColorTable = new byte[]{2, 3, 3, 4, 4, 4, 4, 2, 2, 3, 3, 2, 3, 4, 4, 2, 3, 2, 3, 3, 2, 4, 3, 5, 3, 4, 5, 4, 2, 3};
      game = iceHockey;
      // Mode 0 starts scores at 0; other modes continue from shared_score.
      if (IceHockey.shared_current_period == 0) {
         TournamentScreen.pendingAdvance = false;
         state = 1;
      } else {
         state = 2;
      }
      // shared_team_id[0] indexes a table of 30, so it must lie in 0..29.
      teamColor = teamColorTable[IceHockey.shared_team_id[0]];
      // Must run before any puck movement, which reads sineTable each step.
      buildSineTable();
      if (IceHockey.shared_current_period == 0) {
         setScore(0, 0, false);
         setScore(1, 0, false);
      } else {
         setScore(0, IceHockey.shared_score[0], false);
         setScore(1, IceHockey.shared_score[1], false);
      }
      // Any other shared_option_periodlen leaves timeLimit at 0, so the first drawn timer sets
      // timeUp.
      if (IceHockey.shared_option_periodlen == 0) {
         timeLimit = 180;
      }
      if (IceHockey.shared_option_periodlen == 1) {
         timeLimit = 300;
      }
      // From here on, drawBackground skips the shadow layer.
      initPending = false;
   }

   /**
    * Called once per frame. It returns 1 when the period or match is over and the caller should
    * leave this scene, and 0 otherwise. Heavy setup is spread over intro frames while paint shows
    * the intro bar.
    */
   public final int update() {
      if (state != prevState) {
         prevState = state;
      }
      switch (state) {
         case 1: {
            state = 2;
            break;
         }
         case 2: {
            // The intro calls createPlayers, loadSprites and createPuck on successive frames, in
            // that order, because loadSprites sets the map size that the camera needs and the puck
            // is placed last. introStep starts at 1, so one idle frame comes first.
            if (introStep == 2) {
               createPlayers();
            }
            if (introStep == 3) {
               loadSprites();
            }
            // fadeAmount grows by 5 each intro frame; drawIntroBar turns it into the bar's width.
            fadeAmount += 5;
            if (introStep == 4) {
               // Setup ends here: introStep and fadeAmount are reset for the next scene, and the
               // increment below leaves introStep at 1.
               createPuck();
               state = 3;
               introStep = 0;
               fadeAmount = 5;
            }
            introStep++;
            break;
         }
         case 3: {
            // Runs phase 0 once now. Because phase is then set back to 0, the first state 4 frame
            // runs the phase 0 reset again.
            updatePhase();
            state = 4;
            phase = 0;
            break;
         }
         case 4: {
            updatePhase();
            // finished is set by the end of period in phase 4 or by a confirmed quit in handleKey.
            if (finished) {
               return 1;
            }
            break;
         }
      }
      return 0;
   }

   /**
    * Resets the clip to the whole canvas; each drawing stage calls it first so that it starts from
    * the full screen.
    */
   public static final void clipToScreen(Graphics graphics) {
      graphics.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);
   }

   /**
    * Draws the current frame. During the intro only the intro bar appears, and the quit
    * confirmation replaces everything else. Otherwise the pause menu, or the rink plus phase
    * overlays, is drawn.
    */
   public final void paint(Graphics graphics) {
      if (state == 2) {
         drawIntroBar(graphics);
      }
      // The quit confirmation hides the rink completely; subOption chooses its highlighted entry.
      if (paused) {
         IceHockey.drawMenu(graphics, subOption, true);
         return;
      }
      switch (state) {
         case 4: {
            if (phase == 6) {
               drawPauseMenu(graphics);
               return;
            }
            drawField(graphics);
            // Anchor 20 is TOP|LEFT, so the image's top-left is placed so that it sits flush in
            // the bottom-right corner.
            graphics.drawImage(IceHockey.static_images[25], IceHockey.canvasWidth - IceHockey.static_images[25].getWidth(), IceHockey.canvasHeight - IceHockey.static_images[25].getHeight(), 20);
            if (phase == 3) {
               // The text is drawn black and then white one pixel lower-right, which gives a drop
               // shadow. Anchor 17 is TOP|HCENTER.
               BitmapFont.setRgbColor(graphics, 0, 0, 0);
               BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_GOAL], IceHockey.canvasWidth / 2, 60, 17);
               BitmapFont.setRgbColor(graphics, 255, 255, 255);
               BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_GOAL], IceHockey.canvasWidth / 2 + 1, 61, 17);
            }
            if (phase == 4) {
               drawCenterMessage(graphics);
               break;
            }
         }
      }
   }

   /**
    * Opens the pause menu. It saves the phase and whether the clock was running so that resume can
    * restore both; a second call while already paused does nothing, which keeps savedPhase from
    * being overwritten with 6.
    */
   public final void pause() {
      if (phase == 6) {
         return;
      }
      savedPhase = phase;
      wasTiming = timing;
      game.stopSound();
      menuSelection = 0;
      // stopTimer folds the running span into elapsedMs first, so the paused time is not counted
      // later.
      stopTimer();
      phase = 6;
   }

   /**
    * Restarts the clock only if it was running when paused, then goes back to the saved phase.
    */
   public final void resume() {
      if (wasTiming) {
         startTimer();
      }
      phase = savedPhase;
   }

   /**
    * End-of-period banner in the screen centre, drawn black and then white offset by one pixel.
    */
   private void drawCenterMessage(Graphics graphics) {
      clipToScreen(graphics);
      graphics.setFont(TournamentScreen.headerFont);
      int centerX = IceHockey.canvasWidth / 2;
      int centerY = IceHockey.canvasHeight / 2;
      BitmapFont.setRgbColor(graphics, 0, 0, 0);
      BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_endofperiod], centerX, centerY, 17);
      BitmapFont.setRgbColor(graphics, 255, 255, 255);
      BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_endofperiod], centerX + 1, centerY + 1, 17);
   }

   /**
    * White panel with a 2-pixel dark shadow, a title and two entries. The entry at menuSelection 0
    * or 1 gets the highlight colour and the other stays black.
    */
   private void drawPauseMenu(Graphics graphics) {
      clipToScreen(graphics);
      BitmapFont.setColorValue(graphics, 0);
      graphics.fillRect(12, 22, IceHockey.canvasWidth - 20 + 2, IceHockey.canvasHeight - 40 + 2);
      BitmapFont.setColorValue(graphics, 16777215);
      graphics.fillRect(10, 20, IceHockey.canvasWidth - 20, IceHockey.canvasHeight - 40);
      graphics.setFont(TournamentScreen.headerFont);
      int centerX = IceHockey.canvasWidth / 2;
      BitmapFont.setColorValue(graphics, 0);
      BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_PAUSED], centerX, 30, 17);
      if (menuSelection == 0) {
         BitmapFont.setColorValue(graphics, 4107841);
      } else {
         BitmapFont.setColorValue(graphics, 0);
      }
      BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_continuematch], centerX + 1, 56, 17);
      if (menuSelection == 1) {
         BitmapFont.setColorValue(graphics, 4107841);
      } else {
         BitmapFont.setColorValue(graphics, 0);
      }
      BitmapFont.drawString(graphics, IceHockey.strings[IceHockey.STR_quitthismatch], centerX + 1, 71, 17);
      BitmapFont.setColorValue(graphics, 0);
      graphics.drawImage(IceHockey.static_images[16], 15, IceHockey.canvasHeight - IceHockey.static_images[16].getHeight() - 25, 20);
   }

   /**
    * Painting order sets the layering: grey ice, background markers and crests, then players,
    * goals and puck sorted by depth, then the HUD on top.
    */
   private void drawField(Graphics graphics) {
      clipToScreen(graphics);
      BitmapFont.setRgbColor(graphics, 204, 206, 204);
      graphics.fillRect(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight - 0);
      clipToScreen(graphics);
      drawBackground(graphics);
      clipToScreen(graphics);
      drawPlayers(graphics);
      clipToScreen(graphics);
      drawPowerBar(graphics);
      drawArrow(graphics);
      drawTimer(graphics);
   }

   /**
    * Draws the score at the top left and the period name with the remaining time at the top right.
    * For example, timeLimit 180 with 65 s elapsed gives 115, shown as "1:55".
    */
   private void drawTimer(Graphics graphics) {
      int remaining = timeLimit - (int)(elapsedTime() / 1000);
      // The clock never shows below zero. Reaching zero sets timeUp, which phase 2 of updatePhase
      // reads to end the period, so the end is triggered from paint.
      if (remaining <= 0) {
         remaining = 0;
         timeUp = true;
      }
      clipToScreen(graphics);
      BitmapFont.setRgbColor(graphics, 0, 0, 0);
      graphics.setFont(smallFont);
      // Seconds below 10 get a leading "0", so 125 s shows as "2:05".
      String s = IceHockey.strings[IceHockey.STR_1st + IceHockey.shared_current_period] + "  " + remaining / 60 + ":" + (remaining % 60 < 10 ? "0" : "") + remaining % 60;
      // White is drawn first at an offset and black over it one pixel up-left, so the text gets a
      // light shadow. Anchor 24 is TOP|RIGHT.
      BitmapFont.setRgbColor(graphics, 255, 255, 255);
      BitmapFont.drawString(graphics, scoreText, 4, 4, 20);
      BitmapFont.drawString(graphics, s, IceHockey.canvasWidth - 4, 4, 24);
      BitmapFont.setRgbColor(graphics, 0, 0, 0);
      BitmapFont.drawString(graphics, scoreText, 3, 3, 20);
      BitmapFont.drawString(graphics, s, IceHockey.canvasWidth - 4 - 1, 3, 24);
   }

   /**
    * Adds the time since the last start to elapsedMs and restarts the span, so repeated calls
    * count each millisecond once. When stopped, it just returns the total.
    */
   private long elapsedTime() {
      if (timing) {
         elapsedMs += System.currentTimeMillis() - startTimeMs;
         startTimer();
      }
      return elapsedMs;
   }

   /**
    * Clears the clock without folding in a running span; phase 0 calls it before each new period
    * starts.
    */
   private void resetTimer() {
      elapsedMs = 0;
      timing = false;
   }

   public final void startTimer() {
      timing = true;
      startTimeMs = System.currentTimeMillis();
   }

   /**
    * Banks the running span through elapsedTime before clearing timing, so the total is exact at
    * the moment of stopping.
    */
   public final void stopTimer() {
      elapsedTime();
      timing = false;
   }

   /**
    * Shown only while a carrier exists: an 80-pixel green bar with red filled in proportion to
    * that carrier side's morale.
    */
   private void drawPowerBar(Graphics graphics) {
      if (targetPlayer != null) {
         int side = targetPlayer.side;
         // morale is scaled to a percentage of 1000, for example 500 gives 50, and then to 80
         // pixels, giving a red width of 40.
         int power = Player2.morale[side] * 100 / 1000;
         int markerX = power * 80 / 100;
         BitmapFont.setRgbColor(graphics, 0, 255, 0);
         graphics.fillRect(10, IceHockey.canvasHeight - 10, 80, 6);
         BitmapFont.setRgbColor(graphics, 255, 0, 0);
         graphics.fillRect(10, IceHockey.canvasHeight - 10, markerX, 6);
      }
   }

   /**
    * Draws everything on the ice in order of increasing y, so that lower objects overlap those
    * above them. Codes 20, 21 and 22 stand for the loose puck and the two goals beside player
    * indices 0..5.
    */
   private void drawPlayers(Graphics graphics) {
      // 6 players plus 2 goals; a loose puck makes 9, which is why the arrays are one longer.
      int playerCount = 8;
      int posOrder[] = new int[playerCount + 1];
      int posY[] = new int[playerCount + 1];
      int idx = 0;
      int i;
      for (i = 0; i < 6; i++) {
         posY[i] = this.players[i].getPosY();
         posOrder[i] = i;
      }
      // The puck gets its own sort entry only when nobody carries it. A carried puck is drawn
      // right after its carrier, below.
      if (targetPlayer == null) {
         posOrder[i] = 20;
         posY[i++] = getPuckY();
         playerCount++;
      }
      posOrder[i] = 21;
      // Goals sort by their sprite y plus 20, that is 81 and 549, so players above that line are
      // drawn behind the goal.
      posY[i++] = 61 + 20;
      posOrder[i] = 22;
      posY[i] = 529 + 20;
      // Bubble sort on posY that moves posOrder along with it; with at most 9 entries this is
      // cheap.
      for (i = 0; i < playerCount - 1; i++) {
         for ( idx = 0; idx < playerCount - 1 - i; idx++) {
            if (posY[idx] > posY[idx + 1]) {
               int tmpY = posY[idx + 1];
               posY[idx + 1] = posY[idx];
               posY[idx] = tmpY;
               int tmpI = posOrder[idx + 1];
               posOrder[idx + 1] = posOrder[idx];
               posOrder[idx] = tmpI;
            }
         }
      }
      for (i = 0; i < playerCount; i++) {
         switch (posOrder[i]) {
            case 20: {
               drawPuck(graphics);
               break;
            }
            case 21: {
               drawTopGoal(graphics);
               break;
            }
            case 22: {
               drawBottomGoal(graphics);
               break;
            }
            default: {
               players[posOrder[i]].paint(graphics);
               // The carrier's puck is painted over the carrier so that it stays visible.
               if (targetPlayer == players[posOrder[i]]) {
                  drawPuck(graphics);
               }
               break;
            }
         }
      }
   }

   /**
    * Tears the scene down: it releases every player, hides the sprites, nulls the markers and
    * drops the puck. drawBackground becomes a no-op afterwards.
    */
   public final void updateAll() {
      for (int i = 0; i < 6; i++) {
         players[i].release();
      }
      releaseSprites();
      releasePuck();
   }

   /**
    * Fills players 0..5 with two teams of three, links each player to its two team-mates, and
    * gives each player a stat triple from its team's row in TeamStats: player 0 gets columns 0..2,
    * player 1 gets 3..5, and player 2 gets 6..8.
    */
   private void createPlayers() {
      // Players 0..2 form one team and 3..5 the other. allyFirst flips the last constructor
      // argument when the user plays shared_team_id[1] in shared_gametype 0.
      int allyFirst = 0;
      int idx = 0;
      if ((IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON) && (IceHockey.shared_team_id[1] == IceHockey.shared_our_team)) {
         allyFirst = 1;
      }
      // Team 0 gets allyFirst and team 1 gets its flipped value, so exactly one team carries each
      // value.
      for (int i = 0; i < 3; i++) {
         players[idx++] = new Player2(this, 0, i, allyFirst );
      }
      for (int i = 0; i < 3; i++) {
         players[idx++] = new Player2(this, 1, i, allyFirst ^ 1 );
      }
      // Each player learns its two team-mates in the same order for both teams.
      players[0].setMates(players[1], players[2]);
      players[1].setMates(players[0], players[2]);
      players[2].setMates(players[0], players[1]);
      players[3].setMates(players[4], players[5]);
      players[4].setMates(players[3], players[5]);
      players[5].setMates(players[3], players[4]);
      int idx2;
      // Row shared_team_id[0] feeds players 0..2, and row shared_team_id[1] feeds players 3..5.
      idx2 = IceHockey.shared_team_id[0];
      this.players[0].setStats(IceHockey.TeamStats[idx2][0], IceHockey.TeamStats[idx2][1], IceHockey.TeamStats[idx2][2]);
      this.players[1].setStats(IceHockey.TeamStats[idx2][3], IceHockey.TeamStats[idx2][4], IceHockey.TeamStats[idx2][5]);
      this.players[2].setStats(IceHockey.TeamStats[idx2][6], IceHockey.TeamStats[idx2][7], IceHockey.TeamStats[idx2][8]);
      idx2 = IceHockey.shared_team_id[1];
      this.players[3].setStats(IceHockey.TeamStats[idx2][0], IceHockey.TeamStats[idx2][1], IceHockey.TeamStats[idx2][2]);
      this.players[4].setStats(IceHockey.TeamStats[idx2][3], IceHockey.TeamStats[idx2][4], IceHockey.TeamStats[idx2][5]);
      this.players[5].setStats(IceHockey.TeamStats[idx2][6], IceHockey.TeamStats[idx2][7], IceHockey.TeamStats[idx2][8]);
   }

   /**
    * Squared distance, which avoids a square root; for example, (0,0) to (3,4) gives 25.
    */
   public static final int distanceSquared(int x1, int y1, int x2, int y2) {
      return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
   }

   /**
    * Expands the 91-value quarter wave into 0..449 degrees. 90..179 mirrors the first quarter,
    * 180..359 negates it, and 360..449 repeats 0..89 so that cos lookups do not wrap.
    */
   public final void buildSineTable() {
      for (int i = 0; i < 90; i++) {
         this.sineTable[i] = quarterSineTable[i];
         // For example, i = 30 stores sin 120 = quarterSineTable[60] = 56755, which is also cos 30
         // when read as sineTable[30 + 90].
         this.sineTable[i + 90] = quarterSineTable[90 - i];
         this.sineTable[i + 90 + 90] = -quarterSineTable[i];
         this.sineTable[i + 180 + 90] = -quarterSineTable[90 - i];
         // Extra quarter after 359 degrees, read only by the angle + 90 cos lookup.
         this.sineTable[i + 360] = quarterSineTable[i];
      }
   }

   /**
    * Wraps by one turn only, so inputs from -360 to 719 come back in 0..359. The bounce formulas
    * stay inside that range for angles in 0..359.
    */
   public final int normalizeAngle(int deg) {
      if (deg < 0) {
         deg += 360;
      }
      if (deg > 359) {
         deg -= 360;
      }
      return deg;
   }

   /**
    * Advances the match by one frame according to phase. Timed steps count subPhase up and move on
    * after a fixed number of frames; camera, players, puck and clock are driven from here.
    */
   private void updatePhase() {
      if (phase != prevPhase) {
         prevPhase = phase;
      }
      switch (phase) {
         // Fresh period: puck at the face-off spot, camera snapped to it, players reset, no
         // carrier, clock cleared and not running.
         case 0: {
            frameCounter = 0;
            phase++;
            resetPuckState();
            moveCameraToPuck(1);
            for (int idx = 0; idx < 6; idx++) {
               players[idx].reset();
            }
            targetPlayer = null;
            activePlayer = null;
            resetTimer();
            timeUp = false;
            break;
         }
         // Face-off sequence over five frameCounter steps: prepare, wait for the players to
         // settle, two timed waits, then hand the puck to one side and start the clock.
         case 1: {
            switch (frameCounter) {
               // Clears possession, recentres the puck and zeroes both morale values before every
               // face-off, including those after a goal.
               case 0: {
                  targetPlayer = null;
                  activePlayer = null;
                  resetPuckState();
                  players[0].prepare();
                  players[1].prepare();
                  players[2].prepare();
                  players[3].prepare();
                  players[4].prepare();
                  players[5].prepare();
                  frameCounter++;
                  Player2.morale[0] = 0;
                  Player2.morale[1] = 0;
                  game.playSound(IceHockey.SND_FACEOFF);
                  break;
               }
               // Waits until players 1, 2, 4 and 5 each report getSlot, with the four values
               // summing to 4.
               case 1: {
                  moveCameraTo(activePlayer);
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  int allIdle = players[1].getSlot() + players[2].getSlot() + players[4].getSlot() + players[5].getSlot();
                  if (allIdle == 4) {
                     subPhase = 0;
                     frameCounter++;
                  }
                  break;
               }
               // 26 frames of movement; then every player picks a script for the drop.
               case 2: {
                  moveCameraTo(activePlayer);
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  subPhase++;
                  if (subPhase > 25) {
                     for (int idx = 0; idx < 6; idx++) {
                        players[idx].chooseScript();
                     }
                     subPhase = 0;
                     frameCounter++;
                  }
                  break;
               }
               // A further 21 frames of movement before the drop.
               case 3: {
                  moveCameraTo(activePlayer);
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  subPhase++;
                  if (subPhase > 20) {
                     subPhase = 0;
                     frameCounter++;
                  }
                  break;
               }
               // The players are no longer updated here; after 21 frames the puck goes to one
               // side.
               case 4: {
                  moveCameraTo(activePlayer);
                  subPhase++;
                  if (subPhase > 20) {
                     // abs(nextInt() % 100) is 0..99. Values 51..99 give the puck to players[1]
                     // and 0..50 give it to players[4].
                     if (Math.abs(random.nextInt() % 100) > 50) {
                        targetPlayer = players[1];
                     } else {
                        targetPlayer = players[4];
                     }
                     // players[1] is always the one that receives keys and that the camera
                     // follows, whichever side won the face-off.
                     activePlayer = players[1];
                     players[0].restart();
                     players[1].restart();
                     players[2].restart();
                     players[3].restart();
                     players[4].restart();
                     players[5].restart();
                     phase = 2;
                     // The clock runs only in live play; it is stopped again on a goal.
                     startTimer();
                  }
                  break;
               }
            }
            break;
         }
         // Live play: move the players, separate overlapping players, move or pin the puck, then
         // react to a goal, choose the camera and check the clock.
         case 2: {
            for (int idx = 0; idx < 6; idx++) {
               players[idx].update(activePlayer, targetPlayer);
            }
            // Collisions run before trackPlayer, so a carried puck follows its carrier's corrected
            // position.
            resolveCollisions();
            trackPlayer(targetPlayer);
            // goalScored is set inside the puck movement just above. Phase 3 takes over on the
            // next frame, and the clock stops here.
            if (goalScored) {
               game.playSound(IceHockey.SND_GOAL);
               phase = 3;
               phase3Step = 0;
               stopTimer();
            }
            // The camera locks directly onto the puck (smooth 1) when it is still, carried by
            // player 0 or 3, being chased by either of them, or in a goal. Otherwise
            // shared_option_cameramode 0 eases to activePlayer and any other mode eases to the
            // puck.
            if (atRest || (targetPlayer == players[0]) || (targetPlayer == players[3]) || players[0].isChasing() || players[3].isChasing() || goalScored) {
               moveCameraToPuck(1);
            } else {
               if (IceHockey.shared_option_cameramode == 0) {
                  moveCameraTo(activePlayer);
               } else {
                  moveCameraTo(null);
               }
            }
            // Checked after the goal test, so when a goal and time-up fall on the same frame,
            // phase 4 replaces phase 3.
            if (timeUp) {
               game.playSound(IceHockey.SND_SIREN);
               phase = 4;
               phase4Step = 0;
            }
            break;
         }
         // After a goal: add the point, have the scoring side take its face-off positions, pan the
         // camera for two 21-frame waits, then return to phase 1 for a new face-off.
         case 3: {
            switch (phase3Step) {
               case 0: {
                  // An odd shared_current_period swaps which score slot each goal counts for, matching the
                  // swapped crests in loadSprites.
                  if (scoringTeam == 0) {
                     if ((IceHockey.shared_current_period & 1) == 0) {
                        setScore(0, 1, true);
                     } else {
                        setScore(1, 1, true);
                     }
                  } else if ((IceHockey.shared_current_period & 1) == 0) {
                     setScore(1, 1, true);
                  } else {
                     setScore(0, 1, true);
                  }
                  // scoringTeam * 3 + 1 and + 2 select players 1 and 2 for team 0, and players 4
                  // and 5 for team 1.
                  players[scoringTeam * 3 + 1].faceOff();
                  players[scoringTeam * 3 + 2].faceOff();
                  subPhase = 0;
                  phase3Step++;
                  // When TournamentScreen.pendingAdvance is set, the match goes to the end phase instead of
                  // another face-off.
                  if (TournamentScreen.pendingAdvance) {
                     phase = 4;
                     phase4Step = 0;
                  }
                  break;
               }
               // 21 frames easing the camera to the puck with smooth 4 while the players move.
               case 1: {
                  moveCameraTo(null);
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  subPhase++;
                  if (subPhase > 20) {
                     phase3Step++;
                     subPhase = 0;
                  }
                  break;
               }
               // A slower pan with smooth 20. Setting frameCounter to 0 restarts the face-off at
               // its prepare step.
               case 2: {
                  moveCameraToPuck(20);
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  subPhase++;
                  if (subPhase > 20) {
                     frameCounter = 0;
                     phase = 1;
                  }
                  break;
               }
            }
            break;
         }
         // End of period: one setup frame, then 31 frames of players still moving before the
         // scores are saved and the scene reports that it is done.
         case 4: {
            switch (phase4Step) {
               case 0: {
                  subPhase = 0;
                  phase4Step++;
                  break;
               }
               case 1: {
                  for (int idx = 0; idx < 6; idx++) {
                     players[idx].update(activePlayer, targetPlayer);
                  }
                  moveCameraTo(activePlayer);
                  subPhase++;
                  if (subPhase > 30) {
                     // After 31 frames the scores carry over to shared_score. shared_fe_entry_type is 1 here,
                     // while quitting from the pause menu sets it to 2.
                     IceHockey.shared_score[0] = scores[0];
                     IceHockey.shared_score[1] = scores[1];
                     IceHockey.shared_fe_entry_type = IceHockey.FE_ENTRY_AFTERQUARTER;
                     finished = true;
                  }
                  break;
               }
            }
            break;
         }
      }
   }

   /**
    * Checks each unordered pair of players once. Overlapping pairs are turned onto opposite
    * headings and slowed, and anyone below 57344 velocity who is not manual is made idle. Pairs
    * that include player 0 or 3 use a simpler symmetric push.
    */
   private void resolveCollisions() {
      for (int idx = 0; idx < 5; idx++) {
         for (int idx2 = idx + 1; idx2 < 6; idx2++) {
            // A pair with a player knocked down is skipped this frame.
            if (players[idx].isDown() || players[idx2].isDown()) {
               continue;
            }
            int dx = players[idx].getPosX() - players[idx2].getPosX();
            int dy = players[idx].getPosY() - players[idx2].getPosY();
            int sep = 0;
            // Cheap filter: only pairs within 25 pixels on at least one axis get the full distance
            // test.
            if (((dy < 25) && (dy > -25)) || ((dx < 25) && (dx > -25))) {
               sep = (players[idx].getPosX() - players[idx2].getPosX()) * (players[idx].getPosX() - players[idx2].getPosX()) + (players[idx].getPosY() - players[idx2].getPosY()) * (players[idx].getPosY() - players[idx2].getPosY());
               // Within a radius of 25 (25 squared = 625). A distance of zero is excluded.
               if ((sep < 625) && (sep > 0)) {
                  int angle1 = players[idx].angleTo(players[idx2].getPosX(), players[idx2].getPosY());
                  int angle2 = players[idx2].angleTo(players[idx].getPosX(), players[idx].getPosY());
                  // angle and colliderAngle are opposite headings along the line through both
                  // players; idx takes angle and idx2 takes colliderAngle.
                  int angle = Player2.angleBetween(players[idx2].getPosX(), players[idx2].getPosY(), players[idx].getPosX(), players[idx].getPosY());
                  int colliderAngle = angle + 180;
                  if (colliderAngle > 359) {
                     colliderAngle -= 360;
                  }
                  // Pairs without player 0 or 3. Each player's angleTo the other chooses between a
                  // shove, where one slows and the other speeds up, and a mutual slowdown. Both
                  // checks run, so one pair can be adjusted twice in a frame.
                  if (!((idx == 0) || (idx == 3) || (idx2 == 0) || (idx2 == 3))) {
                     if (angle1 > 150) {
                        if (!players[idx2].manual) {
                           players[idx2].heading = colliderAngle;
                        }
                        // 196608, 131072 and 65536 are 3, 2 and 1 times 65536. A player above 3
                        // loses 2, and the other gains 2.
                        if (players[idx2].velocity > 196608) {
                           players[idx2].velocity -= 131072;
                        }
                        players[idx].velocity += 131072;
                     } else {
                        if (!players[idx].manual) {
                           players[idx].heading = angle;
                        }
                        if (players[idx].velocity > 131072) {
                           players[idx].velocity -= 65536;
                        }
                        if (players[idx2].velocity > 131072) {
                           players[idx2].velocity -= 65536;
                        }
                     }
                     // The same rule seen from idx2's side, with the roles of the two players
                     // swapped.
                     if (angle2 > 150) {
                        if (!players[idx].manual) {
                           players[idx].heading = angle;
                        }
                        if (players[idx].velocity > 196608) {
                           players[idx].velocity -= 131072;
                        }
                        players[idx2].velocity += 131072;
                     } else {
                        if (!players[idx2].manual) {
                           players[idx2].heading = colliderAngle;
                        }
                        if (players[idx].velocity > 131072) {
                           players[idx].velocity -= 65536;
                        }
                        if (players[idx2].velocity > 131072) {
                           players[idx2].velocity -= 65536;
                        }
                     }
                     // 57344 is 0.875 times 65536; a slowed player that is not manual goes idle
                     // below it.
                     if ((players[idx].velocity < 57344) && !players[idx].manual) {
                        players[idx].idle();
                     }
                     if ((players[idx2].velocity < 57344) && !players[idx2].manual) {
                        players[idx2].idle();
                     }
                  } else {
                     // Pairs with player 0 or 3: both turn apart along the contact line, each
                     // above 131072 loses 65536, and slow non-manual players go idle.
                     angle = Player2.angleBetween(players[idx2].getPosX(), players[idx2].getPosY(), players[idx].getPosX(), players[idx].getPosY());
                     if (!players[idx].manual) {
                        players[idx].heading = angle;
                     }
                     colliderAngle = angle + 180;
                     if (colliderAngle > 360) {
                        colliderAngle -= 360;
                     }
                     if (!players[idx2].manual) {
                        players[idx2].heading = colliderAngle;
                     }
                     if (players[idx].velocity > 131072) {
                        players[idx].velocity -= 65536;
                     }
                     if (players[idx2].velocity > 131072) {
                        players[idx2].velocity -= 65536;
                     }
                     if ((players[idx].velocity < 57344) && !players[idx].manual) {
                        players[idx].idle();
                     }
                     if ((players[idx2].velocity < 57344) && !players[idx2].manual) {
                        players[idx2].idle();
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Builds the rink for drawing: goal sprites, the camera start, the map size, one marker sprite
    * per rinkMarkers row and the two crests. It must run before the camera is moved or the
    * background drawn, and it clears released.
    */
   public final void loadSprites() {
      topGoalSprite = new Sprite(IceHockey.static_images[1], 1);
      bottomGoalSprite = new Sprite(IceHockey.static_images[2], 1);
      // Start view in map pixels; phase 0 then moves the camera onto the puck.
      cameraX = 95;
      cameraY = 253;
      // 12 by 19 tiles of 32 pixels give a map of 384 by 608.
      mapCols = 12;
      mapRows = 19;
      mapWidth = mapCols * 32;
      mapHeight = mapRows * 32;
      // Marker sprites have no image of their own; drawBackground passes each row's image when
      // painting.
      markerSprites = new Sprite[rinkMarkers.length];
      for (int idx = 0; idx < rinkMarkers.length; idx++) {
         markerSprites[idx] = new Sprite(null, 1);
      }
      new Sprite(null, 1);
      // Team crests come in sheets of 15, so team 17 uses image 22, frame 2. In shared_current_period 0
      // shared_team_id[1] is shown at the top; an odd shared_current_period swaps the ends.
      int idx = IceHockey.shared_team_id[(1 ^ IceHockey.shared_current_period) & 1];
      int img = 21 + idx / 15;
      topTeamSprite = new Sprite(IceHockey.static_images[img], 15);
      // Frame index within the 15-frame sheet: team 3 uses frame 3 and team 20 uses frame 5.
      topTeamSprite.frame = (idx < 15) ? idx : (idx - 15);
      idx = IceHockey.shared_team_id[(0 ^ IceHockey.shared_current_period) & 1];
      img = 21 + idx / 15;
      bottomTeamSprite = new Sprite(IceHockey.static_images[img], 15);
      bottomTeamSprite.frame = (idx < 15) ? idx : (idx - 15);
      released = false;
   }

   /**
    * Hides the goal and crest sprites and drops the markers. released must be set first so that a
    * draw call made meanwhile does not index the nulled array.
    */
   public final void releaseSprites() {
      released = true;
      topGoalSprite.hide();
      bottomGoalSprite.hide();
      topTeamSprite.hide();
      bottomTeamSprite.hide();
      // The array itself stays, so rinkMarkers.length still matches markerSprites.length if
      // loadSprites runs again.
      for (int idx = 0; idx < rinkMarkers.length; idx++) {
         markerSprites[idx] = null;
      }
   }

   /**
    * Static background layer. It draws optional shadows, optional corner fills, all rink markers
    * and the two crests at camera-relative positions. Any exception ends the layer for that frame
    * without being reported.
    */
   public static final void drawBackground(Graphics graphics) {
      try {
         // After releaseSprites the sprites are gone, so nothing is drawn.
         if (released) {
            return;
         }
         clipToScreen(graphics);
         // Half the camera x and a third of the camera y, so the shadows scroll slower than the
         // rink.
         int parallaxX = getCameraX() / 2;
         int parallaxY = getCameraY() / 3;
         // Each shadow is three nested rounded rectangles in lighter greys: 16x10, 12x8 and 8x6.
         if (initPending) {
            for (int idx = 0; idx < shadowPoints.length; idx++) {
               graphics.setGrayScale(200);
               graphics.fillRoundRect(shadowPoints[idx][0] - parallaxX, shadowPoints[idx][1] - parallaxY, 16, 10, 5, 5);
               graphics.setGrayScale(220);
               graphics.fillRoundRect(shadowPoints[idx][0] - parallaxX + 2, shadowPoints[idx][1] - parallaxY + 1, 12, 8, 5, 5);
               graphics.setGrayScale(235);
               graphics.fillRoundRect(shadowPoints[idx][0] - parallaxX + 4, shadowPoints[idx][1] - parallaxY + 2, 8, 6, 5, 5);
            }
         }
         int cameraX = getCameraX();
         int cameraY = getCameraY();
         // Fills the four 32-pixel corner tiles dark, then draws quarter circles of 76 pixels in
         // the ice colour over them, which gives the rink rounded corners.
         if (drawBorders) {
            BitmapFont.setColorValue(graphics, 4210752);
            graphics.fillRect(32 - cameraX, 32 - cameraY, 32, 32);
            graphics.fillRect(320 - cameraX, 32 - cameraY, 32, 32);
            graphics.fillRect(32 - cameraX, 544 - cameraY, 32, 32);
            graphics.fillRect(320 - cameraX, 544 - cameraY, 32, 32);
            BitmapFont.setRgbColor(graphics, 204, 206, 204);
            graphics.fillArc(32 - cameraX - 6, 32 - cameraY - 6, 76, 76, 180, -90);
            graphics.fillArc(32 - cameraX - 6, 544 - cameraY - 38, 76, 76, 180, 90);
            graphics.fillArc(320 - cameraX - 38, 544 - cameraY - 38, 76, 76, 0, -90);
            graphics.fillArc(320 - cameraX - 38, 32 - cameraY - 6, 76, 76, 0, 90);
         }
         // Each marker is repositioned every frame from its map coordinates, so the markers follow
         // the camera.
         for (int idx = 0; idx < markerSprites.length; idx++) {
            markerSprites[idx].setPosition(rinkMarkers[idx][0] - cameraX, rinkMarkers[idx][1] - cameraY);
            markerSprites[idx].paintImage(IceHockey.static_images[rinkMarkers[idx][2]], graphics);
         }
         // Crests sit at map x 176, at y 160 in the top half and y 415 in the bottom half.
         topTeamSprite.setPosition(176 - cameraX, 160 - cameraY );
         topTeamSprite.paint(graphics);
         bottomTeamSprite.setPosition( 176 - cameraX, 415 - cameraY );
         bottomTeamSprite.paint(graphics);
      }
      catch (Exception e) {
      }
   }


   /**
    * Both goal helpers place their sprite at a fixed map position; drawPlayers calls them in depth
    * order.
    */
   public static final void drawTopGoal(Graphics graphics) {
      topGoalSprite.setPosition(174 - getCameraX(), 61 - getCameraY());
      topGoalSprite.paint(graphics);
   }

   public static final void drawBottomGoal(Graphics graphics) {
      bottomGoalSprite.setPosition(174 - getCameraX(), 529 - getCameraY());
      bottomGoalSprite.paint(graphics);
   }

   /**
    * Moves the camera one step toward centring the view on a map point, keeping the view inside
    * the map. Each call covers 1/smooth of the remaining distance, so smooth 1 jumps there and
    * larger values ease in.
    */
   public static final boolean moveCamera(int targetX0, int targetY0, int smooth) {
      // The target is the top-left corner that would put the point in the middle of the canvas.
      int targetX = targetX0 - IceHockey.canvasWidth / 2;
      int targetY = targetY0 - IceHockey.canvasHeight / 2 - 0;
      // Clamps to 0..mapWidth - canvasWidth - 1; for a canvas 200 wide on the 384-pixel map,
      // cameraX stays within 0..183.
      if (targetX < 0) {
         targetX = 0;
      }
      if (targetY < 0) {
         targetY = 0;
      }
      if (targetX > mapWidth - IceHockey.canvasWidth - 1) {
         targetX = mapWidth - IceHockey.canvasWidth - 1;
      }
      if (targetY > mapHeight - IceHockey.canvasHeight - 1) {
         targetY = mapHeight - IceHockey.canvasHeight - 1;
      }
      // Integer division: from 0 to a target of 100 with smooth 4, steps are 25, 18, 14, ... and
      // stop once the remaining gap is under 4 pixels.
      int stepX = (targetX - cameraX) / smooth;
      int stepY = (targetY - cameraY) / smooth;
      cameraX += stepX;
      cameraY += stepY;
      // Returns true when the two steps sum to zero.
      if (stepX + stepY == 0) {
         return true;
      }
      return false;
   }

   /**
    * Moves toward the puck's whole-pixel position, with the easing given by the caller.
    */
   public static final boolean moveCameraToPuck(int smooth) {
      return moveCamera(getPuckX(), getPuckY(), smooth);
   }

   /**
    * Eases with smooth 4 toward the given player, or toward the puck when the player is null.
    */
   public final boolean moveCameraTo(Player2 player) {
      if (player != null) {
         int verticalOffset = 0;
         return moveCamera(player.getPosX(), player.getPosY() + verticalOffset, 4);
      }
      return moveCamera(getPuckX(), getPuckY(), 4);
   }

   public static final int getCameraX() {
      return cameraX;
   }

   public static final int getCameraY() {
      return cameraY;
   }

   /**
    * The puck sprite is created on the last intro step and starts at the face-off spot.
    */
   public final void createPuck() {
      puckSprite = new Sprite(IceHockey.static_images[0], 1);
      resetPosition();
   }

   /**
    * Called from updateAll; drawPuck cannot be used after this.
    */
   public final void releasePuck() {
      puckSprite.hide();
      puckSprite = null;
   }

   public final void resetPosition() {
      resetPuckState();
   }

   /**
    * Puts the puck on the face-off spot in 16.16 and clears motion, goal and trail flags; the
    * carrier fields are left as they are.
    */
   public final void resetPuckState() {
      puckX = startX << 16;
      puckY = startY << 16;
      goalScored = false;
      atRest = false;
      trailing = false;
      angle = 0;
      speed = 0;
   }

   /**
    * Per-frame puck update. It snapshots the position for goal rollbacks, then either pins the
    * puck to the carrier or moves it by its own speed.
    */
   public final void trackPlayer(Player2 player) {
      savedPuckX = puckX;
      savedPuckY = puckY;
      if (player == null) {
         launchPuck();
      } else {
         attachToPlayer(player);
      }
   }

   /**
    * Draws either the whole trail of the last move or the single puck, converting 16.16 to pixels
    * and then to screen coordinates.
    */
   public final void drawPuck(Graphics graphics) {
      if (trailing && !timeUp) {
         // Stops at the first zero x, which movePuck writes after its last step.
         for (int idx = 0; trailX[idx] != 0; idx++) {
            puckSprite.setPosition(trailX[idx] - getCameraX() - 0, trailY[idx] - getCameraY() - 0);
            puckSprite.paint(graphics);
         }
         return;
      }
      puckSprite.setPosition((puckX >> 16) - getCameraX() - 0, (puckY >> 16) - getCameraY() - 0);
      puckSprite.paint(graphics);
   }

   /**
    * When the puck (shared_option_cameramode 0) or the active player is off screen, an arrow points
    * to it.
    * Frames run clockwise from 0 (up) to 7 (up-left), and a corner overrides the edge frame.
    */
   public final void drawArrow(Graphics graphics) {
      int arrowX;
      int arrowY;
      if (IceHockey.shared_option_cameramode == 0) {
         arrowX = getPuckX() - getCameraX();
         arrowY = getPuckY() - getCameraY();
      } else if (activePlayer == null) {
         return;
      } else {
         arrowX = activePlayer.getPosX() - getCameraX();
         arrowY = activePlayer.getPosY() - getCameraY();
      }
      // Nothing is drawn while the target is strictly inside the canvas.
      if ((arrowX > 0) && (arrowX < IceHockey.canvasWidth) && (arrowY > 0) && (arrowY < IceHockey.canvasHeight)) {
         return;
      }
      int arrowFrame = -1;
      // Edge frames are chosen first, with a top or bottom edge overriding left or right, for
      // example 6 for left. The corner checks below then replace them.
      if (arrowX < 0) {
         arrowX = 0;
         arrowFrame = 6;
      } else if (arrowX > IceHockey.canvasWidth) {
         arrowX = IceHockey.canvasWidth;
         arrowFrame = 2;
      }
      if (arrowY < 0) {
         arrowY = 0;
         arrowFrame = 0;
      } else if (arrowY > IceHockey.canvasHeight) {
         arrowY = IceHockey.canvasHeight;
         arrowFrame = 4;
      }
      // After clamping, a target past two edges sits exactly on a corner, for example (0,0)
      // up-left gives frame 7.
      if ((arrowX == 0) && (arrowY == 0)) {
         arrowFrame = 7;
      }
      if ((arrowX == IceHockey.canvasWidth) && (arrowY == 0)) {
         arrowFrame = 1;
      }
      if ((arrowX == IceHockey.canvasWidth) && (arrowY == IceHockey.canvasHeight)) {
         arrowFrame = 3;
      }
      if ((arrowX == 0) && (arrowY == IceHockey.canvasHeight)) {
         arrowFrame = 5;
      }
      // Keeps the 8-pixel arrow inside the right and bottom edges; the left and top edges are
      // already clamped to 0.
      if (arrowX > IceHockey.canvasWidth - 8) {
         arrowX = IceHockey.canvasWidth - 8;
      }
      if (arrowY > IceHockey.canvasHeight - 8) {
         arrowY = IceHockey.canvasHeight - 8;
      }
      arrowSprite.frame = arrowFrame;
      arrowSprite.setPosition(arrowX, arrowY);
      arrowSprite.paint(graphics);
   }

   /**
    * The sum is shifted as a whole, because + binds tighter than <<, so the puck sits at the
    * carrier's position plus hand offset in 16.16.
    */
   public final void attachToPlayer(Player2 player) {
      puckX = player.getPosX() + player.getHandX() << 16;
      puckY = player.getPosY() + player.getHandY() << 16;
      trailing = false;
   }

   /**
    * Used when nobody carries the puck; all free movement goes through movePuck.
    */
   public final void launchPuck() {
      movePuck();
   }

   /**
    * Mirrors the horizontal part of the heading: angle becomes 360 - angle, so 270 (leftward)
    * turns into 90.
    */
   private void bounceOffLeftWall() {
      angle = 90 + (270 - angle);
      angle = normalizeAngle(angle);
      trailing = false;
   }

   /**
    * Same mirror as the left wall: 60 becomes 300.
    */
   private void bounceOffRightWall() {
      angle = 270 + (90 - angle);
      angle = normalizeAngle(angle);
      trailing = false;
   }

   /**
    * Mirrors the vertical part: 0 (up) becomes 180, and 350 becomes -170, which normalises to 190.
    */
   private void bounceOffTopWall() {
      angle = 180 - angle;
      angle = normalizeAngle(angle);
      trailing = false;
   }

   /**
    * Same formula as the top wall, since both mirror the vertical component.
    */
   private void bounceOffBottomWall() {
      angle = 180 - angle;
      angle = normalizeAngle(angle);
      trailing = false;
   }

   /**
    * Keeps the puck within x 32..346 and y 32..572. Each wall hit snaps the puck to the wall,
    * reflects its angle and halves its speed.
    */
   private void clampToRink() {
      int px = puckX >> 16;
      int py = puckY >> 16;
      if (px < 32) {
         puckX = 32 << 16;
         bounceOffLeftWall();
         speed /= 2;
         atRest = false;
      }
      // Both axes are tested, so a corner hit reflects twice and quarters the speed.
      if (px > 346) {
         puckX = 346 << 16;
         bounceOffRightWall();
         speed /= 2;
         atRest = false;
      }
      if (py < 32) {
         puckY = 32 << 16;
         bounceOffTopWall();
         speed /= 2;
         atRest = false;
      }
      if (py > 572) {
         puckY = 572 << 16;
         bounceOffBottomWall();
         speed /= 2;
         atRest = false;
      }
   }

   /**
    * Handles the puck entering either goal box. goalAreas rows are {left, top, right, bottom}.
    * Entering from behind or from a side bounces the puck off the frame; entering through the
    * mouth scores. It returns true to stop the rest of this frame's steps once the puck is nearly
    * still in a goal.
    */
   private boolean checkGoalAreas() {
      int px = puckX >> 16;
      int py = puckY >> 16;
      // y 300 splits the rink, so only the goal in the puck's half is tested.
      if (py < 300) {
         // Strict inequalities: the puck must be inside the box, not on its edge.
         if ((px > goalAreas[0][0]) && (px < goalAreas[0][2]) && (py > goalAreas[0][1]) && (py < goalAreas[0][3])) {
            // The puck was at or above the top goal's back edge, so it hit the back of the net and
            // bounces up.
            if (prevPuckY <= goalAreas[0][1]) {
               bounceOffBottomWall();
               puckX = savedPuckX;
               // (60 - 1) << 16, since - binds tighter than <<, which puts the puck one pixel
               // above the box.
               puckY = goalAreas[0][1] - 1 << 16;
               speed /= 2;
            } else if (prevPuckX <= goalAreas[0][0]) {
               bounceOffLeftWall();
               puckX = goalAreas[0][0] - 1 << 16;
               puckY = savedPuckY;
               speed /= 2;
            } else if (prevPuckX >= goalAreas[0][2]) {
               bounceOffRightWall();
               puckX = goalAreas[0][2] + 1 << 16;
               puckY = savedPuckY;
               speed /= 2;
            } else if (prevPuckY >= goalAreas[0][1]) {
               if (!goalScored) {
                  scoringTeam = 0;
               }
               goalScored = true;
               atRest = false;
               trailing = false;
               targetPlayer = null;
               activePlayer = null;
               // Each step inside the net divides the speed by 3; for example, 9 whole units drop
               // to 3 and then to 1.
               speed /= 3;
               // Below one whole unit the puck stops in the net and movement ends for this frame.
               if (speed >> 16 < 1) {
                  return true;
               } else {
                  // Within 2 pixels of an inner edge, the puck goes back to its position at the
                  // start of the frame so that it stays inside the net.
                  if (py < goalAreas[0][1] + 2) {
                     puckX = savedPuckX;
                     puckY = savedPuckY;
                  }
                  if (px < goalAreas[0][0] + 2) {
                     puckX = savedPuckX;
                     puckY = savedPuckY;
                  }
                  if (px > goalAreas[0][2] - 2) {
                     puckX = savedPuckX;
                     puckY = savedPuckY;
                  }
               }
            }
         }
      } else if ((px > goalAreas[1][0]) && (px < goalAreas[1][2]) && (py > goalAreas[1][1]) && (py < goalAreas[1][3])) {
         // A puck coming from at or below the bottom edge hit the back of the net and bounces
         // downward.
         if (prevPuckY >= goalAreas[1][3]) {
            bounceOffTopWall();
            puckX = savedPuckX;
            puckY = goalAreas[1][3] + 1 << 16;
            speed /= 2;
         } else if (prevPuckX <= goalAreas[1][0]) {
            bounceOffLeftWall();
            puckX = goalAreas[1][0] - 1 << 16;
            puckY = savedPuckY;
            speed /= 2;
         } else if (prevPuckX >= goalAreas[1][2]) {
            bounceOffRightWall();
            puckX = goalAreas[1][2] + 1 << 16;
            puckY = savedPuckY;
            speed /= 2;
         } else if (prevPuckY <= goalAreas[1][3]) {
            if (!goalScored) {
               scoringTeam = 1;
            }
            goalScored = true;
            atRest = false;
            trailing = false;
            targetPlayer = null;
            activePlayer = null;
            speed /= 3;
            if (speed >> 16 < 1) {
               return true;
            } else {
               if (py > goalAreas[1][3] - 2) {
                  puckX = savedPuckX;
                  puckY = savedPuckY;
               }
               if (px < goalAreas[1][0] + 2) {
                  puckX = savedPuckX;
                  puckY = savedPuckY;
               }
               if (px > goalAreas[1][2] - 2) {
                  puckX = savedPuckX;
                  puckY = savedPuckY;
               }
            }
         }
      }
      return false;
   }

   /**
    * Whole-pixel puck coordinates, dropping the 16.16 fraction.
    */
   public static final int getPuckX() {
      return puckX >> 16;
   }

   public static final int getPuckY() {
      return puckY >> 16;
   }

   /**
    * Moves a loose puck in 2-pixel steps along angle, records each step for the trail, and checks
    * the boards and goals after every step so that a fast puck cannot skip through them. The speed
    * itself does not fall here apart from the halving and division on impacts.
    */
   private void movePuck() {
      // Under one whole unit of speed the puck stays still and no trail is drawn.
      if (speed >> 16 <= 0) {
         trailing = false;
         return;
      }
      // speed 6 << 16 gives steps 6, and the loop runs at 6, 4 and 2, so three 2-pixel steps move
      // the puck 6 pixels.
      int steps = speed >> 16;
      int idx = 0;
      do {
         // prevPuckX/Y keep the pixel position from before this step for the entry-side tests in
         // checkGoalAreas.
         if (puckX >> 16 != prevPuckX) {
            prevPuckX = puckX >> 16;
         }
         if (puckY >> 16 != prevPuckY) {
            prevPuckY = puckY >> 16;
         }
         // sineTable values are 16.16, so doubling them moves the puck 2 pixels; for example,
         // angle 90 adds 2 to x and leaves y unchanged.
         puckX += sineTable[angle] * 2;
         puckY -= sineTable[angle + 90] * 2;
         trailX[idx] = puckX >> 16;
         trailY[idx++] = puckY >> 16;
         // The boards are checked before the goals. A goal that stops the puck sets steps to 0,
         // and the loop test then ends at once.
         clampToRink();
         if (checkGoalAreas()) {
            steps = 0;
         }
      } while ((steps -= 2) > 0);
      // Marks the end of this frame's trail for drawPuck.
      trailX[idx] = 0;
      trailY[idx] = 0;
   }

   /**
    * Routes a key press. The quit confirmation, the pause menu and play each consume keys in that
    * order of priority, and in play only phase 2 passes keys on to activePlayer.
    */
   public final void handleKey(int keyCode, int gameAction) {
      // -10 acts as key -6 in the menus and as the 5 key in play.
      if (keyCode == -10) {
         if ((phase == 6) || paused) {
            keyCode = -6;
         } else {
            keyCode = Canvas.KEY_NUM5;
         }
      }
      // With debugMode, * and 0 add a goal for each side, and # ends the period at once.
      if (IceHockey.debugMode) {
         if (keyCode == Canvas.KEY_STAR) {
            setScore(0, 1, true);
         }
         if (keyCode == Canvas.KEY_NUM0) {
            setScore(1, 1, true);
         }
         if (keyCode == Canvas.KEY_POUND) {
            timeUp = true;
            return;
         }
      }
      // On the quit confirmation, subOption 0 quits with shared_fe_entry_type 2 and any other value
      // returns to play.
      if (paused) {
         // -6 and -5 confirm the highlighted entry.
         if ((keyCode == -6) || (keyCode == -5)) {
            if (subOption == 0) {
               IceHockey.shared_fe_entry_type = IceHockey.FE_ENTRY_QUITGAME;
               finished = true;
            } else {
               paused = false;
               resume();
            }
         }
         // With only two entries, up and down both just toggle between 0 and 1.
         if ((gameAction == Canvas.UP) || (gameAction == Canvas.KEY_NUM2) || (gameAction == Canvas.DOWN) || (gameAction == Canvas.KEY_NUM8)) {
            subOption = (subOption + 1) % 2;
         }
         return;
      }
      // Pause menu: up and down move between the two entries, and confirm either resumes or opens
      // the quit confirmation.
      if (phase == 6) {
         if (((gameAction == Canvas.UP) || (gameAction == Canvas.KEY_NUM2)) && (menuSelection > 0)) {
            menuSelection--;
         }
         if (((gameAction == Canvas.DOWN) || (gameAction == Canvas.KEY_NUM8)) && (menuSelection < 1)) {
            menuSelection++;
         }
         if ((keyCode == -6) || (keyCode == -5)) {
            if (menuSelection == 0) {
               resume();
            }
            // The pause menu stays in phase 6 underneath, so backing out of the confirmation
            // restores savedPhase through resume.
            if (menuSelection == 1) {
               paused = true;
               return;
            }
         }
      } else {
         // -7 opens the pause menu from any phase other than 6.
         if (keyCode == -7) {
            pause();
         }
         // During face-offs and after goals, keys other than pause are ignored.
         if ((activePlayer != null) && (phase == 2)) {
            activePlayer.onKey(keyCode, gameAction);
         }
      }
   }

   /**
    * Sets a score, or adds to it when add is true, for team 0 or 1, and rebuilds the HUD text.
    */
   public final void setScore(int team, int value, boolean add) {
      if (add) {
         scores[team] += value;
      } else {
         scores[team] = value;
      }
      // For example, "AAA 2-1 BBB", with short names from shared_team_id[0] and [1] around
      // scores[0] and scores[1].
      scoreText = IceHockey.TeamNamesShort[IceHockey.shared_team_id[0]] + " " + scores[0] + "-" + scores[1] + " " + IceHockey.TeamNamesShort[IceHockey.shared_team_id[1]];
   }
   /**
    * Goal boxes in map pixels as {left, top, right, bottom}: the top goal is x 176..208, y 60..80,
    * and the bottom goal is x 176..208, y 528..548.
    */
   public static int[][] goalAreas = {
      { 176, 60, 208, 80 },
      { 176, 528, 208, 548 }
   };
 
   /**
    * Intro bar along the bottom edge. Its width and green level both grow with fadeAmount.
    */
   private void drawIntroBar(Graphics graphics) {
      clipToScreen(graphics);
      // width is about canvasWidth * fadeAmount / 20. With a 176-pixel canvas and fadeAmount 10 it
      // is 88, so height is 63, capped at 127, doubled minus one to 125, and used as both the
      // green value and the bar width.
      int width = IceHockey.canvasWidth * (fadeAmount * 100) / 20 / 100;
      int height = width -  25;
      if (height > 127) {
         height = 127;
      }
      height = height * 2 - 1;
      BitmapFont.setRgbColor(graphics, 255, height, 0);
      graphics.fillRect(0, IceHockey.canvasHeight - 6, height, 6);
   }
   /**
    * Instance initialisers run before the constructor body, so both intro counters start at these
    * values for every new scene.
    */
   private int fadeAmount = 5;
   /**
    * update's intro advances this once per frame and resets it when setup ends.
    */
   private int introStep = 1;
}
