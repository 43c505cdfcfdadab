/*
 * Runs one period of a three-a-side ice hockey match. The host calls update each frame, paint to
 * draw and onKey for input. update first loads the skaters, rink sprites and puck, then hands each
 * frame to the sub-state machine in updateSubState: faceoff, live play with skater collisions and
 * loose-puck motion, goal celebration and period end. The puck position is kept in static 16.16
 * fixed-point fields, and the camera eases toward it or toward a skater, clamped to the rink. The
 * period clock is a start/stop accumulator, time-up is detected while the scoreboard is painted,
 * and on exit the scores are copied back to IceHockey's shared fields and update returns 1.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The phase field advances 1 to 2 to 3 to 4 over successive update calls, and only phase 4 draws
 * or plays. subState then selects the match step inside phase 4.
 */
public final class MatchScreen {

    public IceHockey client;
    /**
     * Loading phase. The constructor starts a fresh match at 1 and a later period at 2; update
     * moves it forward one step per call until it stays at 4.
     */
    private int phase;
    /**
     * Set to phase whenever phase changes at the top of update; nothing in this class reads it.
     */
    private int lastPhase;
    public boolean enabled = true;
    // All 6 skater objects [0-2]=first team, [3-5]=second team
    public Skater[] players = new Skater[6];

    // Currently controlled skater
    public static Skater controlledPlayer = null;

    // Skater that has possession of the puck (null = loose puck)
    public static Skater puckCarrier = null;

    // Font for scoreboard text
    public static final Font smallFont;

    // Sine lookup for 0..449 degrees (16.16 fixed point); cosine is read at +90
    public int[] trigTable = new int[450];

    /**
     * Per-match generator; the faceoff puck toss in updateSubState draws from it.
     */
    public Random random = new Random();
    /**
     * Static generator created once in the static initializer and shared by every instance.
     */
    public static Random sharedRandom;

    // Team scores
    private int[] scores = new int[2];

    // Selected item in the pause menu
    private int menuIndex;
    // Match sub-state: 0=setup, 1=faceoff, 2=play, 3=goal, 4=period end, 6=paused
    public int subState;
    // Sub-state before entering pause
    public int previousSubState;
    /**
     * Mirrors subState at the top of each updateSubState call, in the same way lastPhase mirrors
     * phase.
     */
    private int lastSubState;
    // Frame counter for timed sub-states
    private int stepCounter;
    // Step within the faceoff sub-state
    private int phaseStep = 0;
    // Step within the goal sub-state
    private int goalStep;
    // Step within the period end sub-state
    private int endStep;
    // In-game timer accumulator
    private long elapsedMillis = 0L;
    // System time when timer last started
    private long timerStartMillis;
    // Whether timer is counting
    private boolean timerRunning;
    // Whether timer was running before pause
    private boolean timerWasRunning;
    // Seconds per period
    private int periodSeconds;
    // Period time is over
    private boolean timeUp;
    // Set to true when leaving the match
    private boolean exitRequested = false;

    // Quit confirmation dialog
    private boolean quitDialogVisible = false;
    /**
     * Toggled between 0 and 1 by any up or down press while the quit dialog is open. It is read
     * when fire or left soft key confirms.
     */
    public int quitChoice = 0;                    // 0=Yes, 1=No

    /**
     * Overwritten in the constructor by the entry of teamColorTable for the first team's id.
     */
    public int teamColor = 2;

    /**
     * One entry per team id, 30 in all, indexed by shared_team_id[0].
     */
    public final byte[] teamColorTable = {2, 3, 3, 4, 4, 4, 4, 2, 2, 3, 3, 2, 3, 4, 4, 2, 3, 2, 3, 3, 2, 4, 3, 5, 3, 4, 5, 4, 2, 3};

    /**
     * Sine of 0..90 degrees in 16.16 fixed point, 91 entries. For example, index 30 holds 32768,
     * which is 0.5, and index 90 holds 65535, just under 1.0. initTrigTable mirrors these values
     * into the full-circle trigTable.
     */
    public static final int[] quarterSineTable = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16962, 18064, 19160, 20251, 21336, 22414, 23485, 24550, 25606, 26656, 27696, 28729, 29752, 30767, 31772, 32768, 33753, 34728, 35693, 36647, 37590, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47930, 48702, 49460, 50203, 50930, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64332, 64540, 64729, 64898, 65047, 65177, 65286, 65376, 65446, 65496, 65526, 65535};

    // Whether rink assets have been unloaded
    private static boolean assetsReleased = false;

    // Camera scroll position
    public static int cameraX;
    /**
     * Together with cameraX, the world pixel shown at the screen's top-left corner. Every draw
     * subtracts these values from world coordinates. moveCameraToward clamps its target so the
     * view stays inside worldWidth by worldHeight.
     */
    public static int cameraY;

    static int gridCols;          // Grid columns
    static int gridRows;          // Grid rows
    /**
     * 12 columns of 32 pixels gives 384. loadAssets sets it, and the camera clamp depends on it.
     */
    static int worldWidth;        // Field width in pixels
    /**
     * 19 rows of 32 pixels gives 608.
     */
    static int worldHeight;       // Field height in pixels

    // Goal rectangles {left, top, right, bottom}: [0]=top goal, [1]=bottom goal
    public static int[][] goalBounds = {{176, 60, 208, 80}, {176, 528, 208, 548}};

    /**
     * The goal and team-logo sprites are created in loadAssets and hidden in unloadAssets. They
     * must exist before the first phase-4 paint.
     */
    private static Sprite topGoalSprite;
    private static Sprite bottomGoalSprite;
    private static Sprite upperTeamSprite;
    private static Sprite lowerTeamSprite;
    /**
     * One sprite per wallSpriteTable row, created with no image. drawRinkMarkings positions each
     * one and passes its image on every frame through paintImage.
     */
    private static Sprite[] wallSprites;

    // Rink decoration tiles: {x, y, image index}
    private static final short[][] wallSpriteTable = {
        {  0,  0, 14}, { 32,  0, 14}, { 64,  0, 14}, { 96,  0, 14}, {128,  0, 14}, {160,  0, 14},
        {192,  0, 14}, {224,  0, 14}, {256,  0, 14}, {288,  0, 14}, {320,  0, 14}, {352,  0, 14}, {  0,  0, 14},
        {  0, 32, 14}, {  0, 64, 14}, {  0, 96, 14}, {  0,128, 14}, {  0,160, 14}, {  0,192, 14}, {  0,224, 14},
        {  0,256, 14}, {  0,288, 14}, {  0,320, 14}, {  0,352, 14}, {  0,384, 14}, {  0,416, 14}, {  0,448, 14},
        {  0,480, 14}, {  0,512, 14}, {  0,544, 14}, {  0,576, 14}, {  0,576, 14}, { 32,576, 14}, { 64,576, 14},
        { 96,576, 14}, {128,576, 14}, {160,576, 14}, {192,576, 14}, {224,576, 14}, {256,576, 14},
        {288,576, 14}, {320,576, 14}, {352,576, 14}, {352, 32, 14}, {352, 64, 14}, {352, 96, 14},
        {352,128, 14}, {352,160, 14}, {352,192, 14}, {352,224, 14}, {352,256, 14}, {352,288, 14},
        {352,320, 14}, {352,352, 14}, {352,384, 14}, {352,416, 14}, {352,448, 14}, {352,480, 14},
        {352,512, 14}, {352,544, 14}, { 32, 80, 12}, {192, 80, 12}, { 32,304, 12}, {192,304, 12},
        { 32,528, 12}, {192,528, 12}, { 32,223, 11}, {192,223, 11}, { 32,385, 11}, {192,385, 11},
        { 70,121, 10}, { 62,145, 13}, {120,145, 13}, {265,121, 10}, {257,145, 13}, {315,145, 13},
        { 70,442, 10}, { 62,466, 13}, {120,466, 13}, {265,442, 10}, {257,466, 13}, {315,466, 13},
        {174,287,  9}, {167,280, 24}, {170, 82,  8}, {170,500,  7}
    };

    // Puck position (16.16 fixed point)
    private static int focusXFixed;
    /**
     * Together with focusXFixed, the puck's world position; the pixel value is the field shifted
     * right by 16. For example, the faceoff spot 302 is stored as 302 << 16 = 19791872.
     */
    private static int focusYFixed;
    // Puck position saved at the start of the frame (fixed point)
    private static int lastFocusX;
    /**
     * Together with lastFocusX, copied at the start of updateCameraFocus. handleGoalAreaCollision
     * restores the puck to this frame-start position when it is pushed out of a goal frame.
     */
    private static int lastFocusY;
    // Puck position before the last movement step (pixels)
    private static int prevFocusX;
    /**
     * Refreshed before each 2-pixel step in advanceAlongHeading, so it holds the pixel before the
     * latest step. The goal checks use it to tell which side the puck entered from.
     */
    private static int prevFocusY;

    /**
     * Created by createPuck and set to null by destroyBall, so drawing it is valid only between
     * those two calls.
     */
    private Sprite puckSprite;
    // Arrow pointing toward the followed object when it is off-screen
    private Sprite offScreenArrow = new Sprite(IceHockey.static_images[5], 8);
    // Loose puck direction in degrees
    public int heading = 0;
    // Loose puck speed (16.16 fixed point)
    public int velocity = 0;
    // Whether the puck trail of the last movement is drawn
    public boolean trailActive = false;
    /**
     * Set by handleGoalAreaCollision and cleared by resetKickoff. In play sub-state 2 it switches
     * the match to the goal sub-state.
     */
    public boolean goalScored = false;
    /**
     * 0 when the puck entered the top goal and 1 for the bottom goal. It is set only on the first
     * frame of a goal; the team credited depends on period parity.
     */
    public int scoringTeam = 0;
    /**
     * Pixel positions after each step of the latest loose-puck move, ended by a 0 entry. With 20
     * slots, a move of up to 38 pixels (19 steps plus the terminator) fits.
     */
    private int[] trailX = new int[20];
    private int[] trailY = new int[20];
    /**
     * With startY, the faceoff spot in world pixels, near the middle of the 384 by 608 rink.
     * resetKickoff puts the puck here.
     */
    public int startX = 190;
    public int startY = 302;
    /**
     * When true, live play snaps the camera to the puck instead of easing toward a skater. Resets,
     * wall bounces and goals clear it.
     */
    public boolean cameraFixed = false;

    static {
        Font.getFont(0, 0, 0);
        // MIDP Font constants 0, 0 and 8 select the system face, plain style and small size for
        // the scoreboard.
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 8);
        sharedRandom = new Random();
        short[][] positions = {{40, 114}, {40, 148}, {40, 182}, {40, 216}, {40, 250}, {236, 114}, {236, 148}, {236, 182},
                {236, 216}, {236, 250}, {68, 80}, {96, 80}, {124, 80}, {152, 80}, {180, 80}, {208, 80}, {68, 284},
                {96, 284}, {124, 284}, {152, 284}, {180, 284}, {208, 284}};
    }

    /**
     * Period 0 means a fresh match: the overtime flag is cleared, scores start at 0 and loading
     * starts at phase 1. Any later period resumes the scores stored in shared_score and starts at
     * phase 2.
     */
    public MatchScreen(IceHockey client) {
        this.client = client;
        // The overtime flag is cleared only here, so a resumed period keeps whatever SeasonScreen
        // set.
        if (IceHockey.shared_current_period == 0) {
            SeasonScreen.overtime = false;
            phase = 1;
        } else {
            phase = 2;
        }
        // teamColorTable has 30 entries, so team ids must lie in 0..29.
        teamColor = teamColorTable[IceHockey.shared_team_id[0]];
        // Build the full sine table from the quarter-wave table
        initTrigTable();
        // Resumed scores must be copied before the first scoreboard paint, which reads scores
        // directly.
        if (IceHockey.shared_current_period == 0) {
            scores[0] = 0;
            scores[1] = 0;
        } else {
            scores[0] = IceHockey.shared_score[0];
            scores[1] = IceHockey.shared_score[1];
        }
        // Only option values 0 and 1 set a length. Any other value leaves periodSeconds at 0, so
        // the first scoreboard paint already reports time up.
        if (IceHockey.shared_option_periodlen == 0) {
            periodSeconds = 180; // 3 minutes
        }
        if (IceHockey.shared_option_periodlen == 1) {
            periodSeconds = 300; // 5 minutes
        }
    }

    /**
     * Returns 1 on the frame the match asks to leave, through period end or quitting, and 0
     * otherwise. Setup work is spread over the first three calls, one phase per call.
     */
    public final int update() {
        if (phase != lastPhase) {
            lastPhase = phase;
        }
        switch (phase) {
            case 1:
                phase++;
                break;
            case 2:
                // All three loaders must finish before phase 4, because paint then uses the
                // players, the rink sprites and the puck sprite.
                createPlayers(); // Load game assets and initialize match state
                loadAssets();
                createPuck();
                phase++;
                break;
            case 3:
                // With subState still 0 this runs the setup case once. The next line resets
                // subState to 0, so the first phase-4 frame runs setup a second time.
                updateSubState();
                phase++;
                subState = 0; // Start match sub-state machine
                break;
            case 4:
                // Each call advances the match by one frame.
                updateSubState(); // Main game loop (runs until exitRequested)
                if (exitRequested) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);
    }

    /**
     * The quit dialog replaces everything else. Outside phase 4 nothing is drawn, and the pause
     * menu replaces the rink.
     */
    public final void paint(Graphics g) {
        if (quitDialogVisible) {
            drawQuitDialog(g);
            return;
        }
        switch (phase) {
            case 4:
                if (subState == 6) {
                    drawPauseMenu(g);
                    return;
                }

                // Draws the rink, sprites and HUD before the corner icon and overlays, so those
                // stay on top.
                drawRink(g);

                // Soft-key icon in the bottom-right corner
                g.drawImage(IceHockey.static_images[25], IceHockey.canvasWidth - IceHockey.static_images[25].getWidth(), IceHockey.canvasHeight - IceHockey.static_images[25].getHeight(), 20);

                // Text status overlay: goal scored or period ended
                if (subState == 3) {
                    // Black is drawn first and white one pixel down and right, so the black copy
                    // shows as a shadow at the upper left.
                    g.setColor(0, 0, 0);
                    g.drawString(IceHockey.strings[IceHockey.STR_GOAL], IceHockey.canvasWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(255, 255, 255);
                    g.drawString(IceHockey.strings[IceHockey.STR_GOAL], IceHockey.canvasWidth / 2 + 1, 60 + 1, Graphics.TOP | Graphics.HCENTER);
                }
                // drawCenterBanner stays up for all of sub-state 4 until the match exits.
                if (subState == 4) {
                    drawCenterBanner(g);
                }
                break;
            default:
                return;
        }
    }

    /**
     * The guard matters: a second pause would copy 6 into previousSubState, and unpause would then
     * return straight to the paused state.
     */
    public final void pause() {
        if (subState != 6) {
            previousSubState = subState;
            // Remembered so that unpause restarts the clock only if it was counting. During a
            // faceoff the clock is stopped, so pausing there and resuming keeps it stopped.
            timerWasRunning = timerRunning;
            client.stopSound();
            menuIndex = 0;
            // stopTimer folds the running interval into the total before the clock stops.
            stopTimer();
            subState = 6;
        }
    }

    /**
     * Reverses pause: it restores the saved sub-state and restarts the clock only if it ran
     * before. The pause-menu selection index is left as it was.
     */
    private void unpause() {
        if (timerWasRunning) {
            startTimer();
        }
        subState = previousSubState;
    }

    /**
     * Static: it only needs the shared canvas size, the font and the strings table.
     */
    private static void drawCenterBanner(Graphics g) {
        resetClip(g);
        g.setFont(SeasonScreen.boldMediumFont);
        final int centerX = IceHockey.canvasWidth / 2;
        final int centerY = IceHockey.canvasHeight / 2;
        g.setColor(0, 0, 0); // Shadow
        // The shadow is drawn first and the white text one pixel down and right, the same offset
        // the goal text uses.
        g.drawString(IceHockey.strings[IceHockey.STR_endofperiod], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255); // Foreground
        g.drawString(IceHockey.strings[IceHockey.STR_endofperiod], centerX + 1, centerY + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A white panel with a black copy offset by 2 pixels as its drop shadow. The selected option
     * is drawn in black and the other in grey, chosen by menuIndex.
     */
    private void drawPauseMenu(Graphics g) {
        resetClip(g);
        g.setColor(0x000000);
        // Same size as the white panel but starting 2 pixels further right and down, so only its
        // right and bottom strips remain visible.
        g.fillRect(12, 22, IceHockey.canvasWidth - 20 + 2, IceHockey.canvasHeight - 40 + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(10, 20, IceHockey.canvasWidth - 20, IceHockey.canvasHeight - 40);
        g.setFont(SeasonScreen.boldMediumFont);
        final int spacing = 0; // line spacing
        final int menuItemHeight = Font.getDefaultFont().getHeight();
        final int centerX = IceHockey.canvasWidth / 2;
        int menuY = 20 + spacing; // menu Y position
        g.setColor(0x000000); // black text
        g.drawString(IceHockey.strings[IceHockey.STR_PAUSED], centerX, menuY + 15, Graphics.HCENTER | Graphics.TOP);
        // The options start 75 pixels below the panel top; the second option is one default-font
        // line lower.
        final int optionsY = menuY + 75;
        if (menuIndex == 0) {
            g.setColor(0x000000);
            g.drawString(IceHockey.strings[IceHockey.STR_continuematch], centerX + 1, optionsY + 1, Graphics.HCENTER | Graphics.TOP);

        } else {
            g.setColor(200, 200, 200);
            g.drawString(IceHockey.strings[IceHockey.STR_continuematch], centerX + 1, optionsY + 1, Graphics.HCENTER | Graphics.TOP);

        }
        menuY = optionsY + menuItemHeight;
        if (menuIndex == 1) {
            g.setColor(0x000000);
            g.drawString(IceHockey.strings[IceHockey.STR_quitthismatch], centerX + 1, menuY + 1, Graphics.HCENTER | Graphics.TOP);

        } else {
            g.setColor(200, 200, 200);
            g.drawString(IceHockey.strings[IceHockey.STR_quitthismatch], centerX + 1, menuY + 1, Graphics.HCENTER | Graphics.TOP);

        }
        // Fixed 28 pixels from the right edge and 25 pixels above the bottom, inside the panel.
        g.drawImage(IceHockey.static_images[16], IceHockey.canvasWidth - 28, IceHockey.canvasHeight - IceHockey.static_images[16].getHeight() - 25, 20);
    }

    /**
     * Layer order matters: background fill, rink markings, depth-sorted skaters and goals, and
     * then the HUD, so the stamina bar, arrow and scoreboard are never covered.
     */
    private void drawRink(Graphics g) {
        resetClip(g);
        g.setColor(204, 206, 204);
        g.fillRect(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight - 0);
        resetClip(g);
        drawRinkMarkings(g);
        resetClip(g);
        drawSortedSprites(g);
        resetClip(g);
        drawStaminaBar(g);
        drawOffScreenArrow(g);
        drawScoreboard(g);
    }

    /**
     * Computes the time left in the period and draws both lines twice: white one pixel down and
     * right, then black, which gives a light shadow. For example, with 180 seconds and 65 elapsed,
     * 115 remain and the clock shows 1:55; 5 remaining shows 0:05.
     */
    private void drawScoreboard(Graphics g) {
        final long elapsedSeconds = getElapsedMillis() / 1000L;
        int remainingSeconds;
        // timeUp is set only here, so the period-end check in updateSubState depends on the
        // scoreboard having been painted.
        if ((remainingSeconds = periodSeconds - (int) elapsedSeconds) <= 0) {
            remainingSeconds = 0;
            timeUp = true;
        }
        resetClip(g);
        g.setColor(0x000000);
        g.setFont(smallFont);
        g.setColor(0x00FFFFFF);
        // STR_1st plus the period number picks the period label, so the period strings must follow
        // STR_1st in order.
        g.drawString(IceHockey.TeamNamesShort[IceHockey.shared_team_id[0]] + " " + scores[0] + "-" + scores[1] + " " + IceHockey.TeamNamesShort[IceHockey.shared_team_id[1]], 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(IceHockey.strings[IceHockey.STR_1st + IceHockey.shared_current_period] + "  " + (remainingSeconds / 60) + ":" + (remainingSeconds % 60 < 10 ? "0" : "") + remainingSeconds % 60, IceHockey.canvasWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0, 0, 0);
        g.drawString(IceHockey.TeamNamesShort[IceHockey.shared_team_id[0]] + " " + scores[0] + "-" + scores[1] + " " + IceHockey.TeamNamesShort[IceHockey.shared_team_id[1]], 3, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(IceHockey.strings[IceHockey.STR_1st + IceHockey.shared_current_period] + "  " + remainingSeconds / 60 + ":" + (remainingSeconds % 60 < 10 ? "0" : "") + remainingSeconds % 60, IceHockey.canvasWidth - 4 - 1, 3, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Adds the time since the last start to the total and restarts the interval, so repeated calls
     * never count the same milliseconds twice. For example, a total of 10000 with a start 500 ms
     * ago returns 10500 and moves the start to now.
     */
    private long getElapsedMillis() {
        if (timerRunning) {
            this.elapsedMillis += System.currentTimeMillis() - this.timerStartMillis;
            startTimer();
        }
        return this.elapsedMillis;
    }

    /**
     * Zeroes the total and leaves the clock stopped; startTimer must follow before time counts
     * again.
     */
    private void resetTimer() {
        this.elapsedMillis = 0L;
        this.timerRunning = false;
    }

    private void startTimer() {
        this.timerRunning = true;
        this.timerStartMillis = System.currentTimeMillis();
    }

    /**
     * The pending interval is folded in first; clearing the flag alone would drop the time since
     * the last start.
     */
    private void stopTimer() {
        this.getElapsedMillis();
        this.timerRunning = false;
    }

    /**
     * Drawn only while a skater carries the puck. The carrier team's momentum is scaled so that
     * 1000 fills the 80-pixel bar. For example, 500 gives 50 percent, so 40 pixels of red lie over
     * the green.
     */
    private static void drawStaminaBar(Graphics g) {
        if (puckCarrier != null) {
            final int percent;
            final int redWidth;
            percent = Skater.momentum[puckCarrier.team] * 100 / 1000;
            redWidth = percent * 80 / 100;
            g.setColor(0, 255, 0);
            g.fillRect(10, IceHockey.canvasHeight - 10, 80, 6);
            g.setColor(255, 0, 0);
            g.fillRect(10, IceHockey.canvasHeight - 10, redWidth, 6);
        }
    }

    /**
     * Draws items in increasing world y, so lower items overlap higher ones. Ids 0..5 are skaters,
     * 20 is the loose puck, and 21 and 22 are the goals. There are 8 items, or 9 when the puck is
     * loose. A carried puck is drawn right after its carrier so it sits on top of them.
     */
    private void drawSortedSprites(Graphics g) {
        int positionCount = 8;
        final int[] yPositions = new int[9];
        final int[] itemTypes = new int[9];
        int i;
        for (i = 0; i < 6; i++) {
            yPositions[i] = players[i].getY();
            itemTypes[i] = i;
        }
        if (puckCarrier == null) {
            // Loose puck is drawn as its own item
            itemTypes[i] = 20;
            yPositions[i++] = getFocusY();
            positionCount++;
        }

        // Goals at fixed depths (IDs 21 and 22)
        itemTypes[i] = 21;
        // Each goal is sorted one pixel below its goalBounds bottom (80 and 548), so skaters above
        // that line are drawn behind the goal.
        yPositions[i++] = 81;
        itemTypes[i] = 22;
        // Filled at index 7, or at 8 when the puck is loose; in both cases this is the last
        // counted slot.
        yPositions[i] = 549;
        // Bubble sort to order from top of screen to bottom
        for (int j = 0; j < positionCount - 1; ++j) {
            for (int k = 0; k < positionCount - 1 - j; ++k) {
                if (yPositions[k] > yPositions[k + 1]) {
                    final int swapY = yPositions[k + 1];
                    yPositions[k + 1] = yPositions[k];
                    yPositions[k] = swapY;
                    final int swapType = itemTypes[k + 1];
                    itemTypes[k + 1] = itemTypes[k];
                    itemTypes[k] = swapType;
                }
            }
        }
        for (i = 0; i < positionCount; ++i) {
            switch (itemTypes[i]) {
                case 20:
                    drawPuck(g);
                    break;
                case 21:
                    drawTopGoal(g);
                    break;
                case 22:
                    drawBottomGoal(g);
                    break;
                default:
                    players[itemTypes[i]].paint(g);
                    if (puckCarrier == players[itemTypes[i]]) {
                        drawPuck(g);
                    }
                    break;
            }
        }
    }

    /**
     * Frees everything built in phase 2. After this call paint must not run, because the puck
     * sprite is null and the rink markings are switched off.
     */
    public final void releaseResources() {
        for (int i = 0; i < 6; i++) {
            players[i].dispose();
        }
        unloadAssets();
        destroyBall();
    }

    /**
     * Fills players with slots 0..2 for the first listed team and 3..5 for the second. Each skater
     * is given its two teammates and three skill values per slot from the team's TeamStats row.
     */
    private void createPlayers() {
        int team = 0;

        // In a season match where the player's own team is listed second, the flag flips to 1. The
        // first three skaters get this value and the last three its complement.
        team = (IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON && IceHockey.shared_team_id[1] == IceHockey.shared_our_team) ? 1 : 0;
        int playerIndex = 0;

        // Create first team - 3 players
        for (int i = 0; i < 3; i++) {
            players[playerIndex++] = new Skater(this, 0, i, team);
        }

        // Create second team - 3 players
        for (int i = 0; i < 3; i++) {
            players[playerIndex++] = new Skater(this, 1, i, team ^ 1);
        }

        // Each player knows both teammates
        players[0].setTargets(players[1], players[2]);
        players[1].setTargets(players[0], players[2]);
        players[2].setTargets(players[0], players[1]);
        players[3].setTargets(players[4], players[5]);
        players[4].setTargets(players[3], players[5]);
        players[5].setTargets(players[3], players[4]);

        // Apply team stats to players (3 players per team, 3 stats per player)
        final int team0Idx = IceHockey.shared_team_id[0];
        players[0].setSkills(IceHockey.TeamStats[team0Idx][0], IceHockey.TeamStats[team0Idx][1], IceHockey.TeamStats[team0Idx][2]);
        players[1].setSkills(IceHockey.TeamStats[team0Idx][3], IceHockey.TeamStats[team0Idx][4], IceHockey.TeamStats[team0Idx][5]);
        players[2].setSkills(IceHockey.TeamStats[team0Idx][6], IceHockey.TeamStats[team0Idx][7], IceHockey.TeamStats[team0Idx][8]);

        final int team1Idx = IceHockey.shared_team_id[1];
        players[3].setSkills(IceHockey.TeamStats[team1Idx][0], IceHockey.TeamStats[team1Idx][1], IceHockey.TeamStats[team1Idx][2]);
        players[4].setSkills(IceHockey.TeamStats[team1Idx][3], IceHockey.TeamStats[team1Idx][4], IceHockey.TeamStats[team1Idx][5]);
        players[5].setSkills(IceHockey.TeamStats[team1Idx][6], IceHockey.TeamStats[team1Idx][7], IceHockey.TeamStats[team1Idx][8]);
    }

    /**
     * Avoids a square root; callers compare against a squared radius, for example 25 pixels gives
     * 625. Differences fit in an int for any coordinates within the 384 by 608 world.
     */
    public static int squaredDistance(final int x1, final int y1, final int x2, final int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Expands the quarter wave into 450 entries: indexes 0..359 are a full sine circle and
     * 360..449 repeat the first quarter. Cosine can then be read as trigTable[heading + 90] for
     * any heading from 0 to 359 with no wrap. For example, heading 0 gives sine 0 and cosine
     * 65535.
     */
    private void initTrigTable() {
        for (int i = 0; i < 90; i++) {
            trigTable[i] = quarterSineTable[i];
            // Uses sin(90 + i) = sin(90 - i); at i = 0 this stores the peak at index 90.
            trigTable[i + 90] = quarterSineTable[90 - i];
            // Uses sin(180 + i) = -sin(i).
            trigTable[i + 180] = -quarterSineTable[i];
            // Uses sin(270 + i) = -sin(90 - i), so index 270 holds the negative peak.
            trigTable[i + 270] = -quarterSineTable[90 - i];
            // Copies the first quarter above 360 so the cosine lookup for headings 270..359 stays
            // inside the array.
            trigTable[i + 360] = quarterSineTable[i];
        }
    }

    /**
     * Corrects by 360 degrees (0x168) only once. Input must lie in -360..719: for example, -30
     * becomes 330 and 400 becomes 40.
     */
    public static int normalizeAngle(int angle) {
        if (angle < 0) {
            angle += 0x168;
        }
        if (angle > 0x167) {
            angle -= 0x168;
        }
        return angle;
    }

    /**
     * Advances the match by one frame according to subState: 0 setup, 1 faceoff (split into
     * phaseStep 0..4), 2 live play, 3 goal (goalStep 0..2) and 4 period end (endStep 0..1). The
     * pause state 6 has no case here, so a paused match is frozen.
     */
    private void updateSubState() {
        if (subState != lastSubState) {
            lastSubState = subState;
        }
        switch (subState) {
            case 0: {
                // Setup next faceoff
                phaseStep = 0;
                subState = 1;
                resetKickoff();
                // A step of 1 covers the whole distance, so the camera jumps to the faceoff spot
                // in one frame.
                moveCameraToFocus(1);

                for (int i = 0; i < 6; ++i) {
                    players[i].resetState();
                }

                puckCarrier = null;
                controlledPlayer = null;
                resetTimer();
                timeUp = false;

                break;
            }
            case 1: {
                switch (phaseStep) {
                    // Clears possession and momentum before repositioning, so no skater starts the
                    // faceoff holding the puck.
                    case 0: {
                        puckCarrier = null;
                        controlledPlayer = null;
                        resetKickoff();
                        players[0].reposition();
                        players[1].reposition();
                        players[2].reposition();
                        players[3].reposition();
                        players[4].reposition();
                        players[5].reposition();
                        phaseStep++;
                        Skater.momentum[0] = 0;
                        Skater.momentum[1] = 0;

                        client.playSound(IceHockey.SND_FACEOFF);
                        break;
                    }
                    case 1: {
                        // Position players and move camera
                        focusCamera(controlledPlayer);
                        for (int i = 0; i < 6; ++i) {
                            players[i].update(controlledPlayer);
                        }
                        // Slots 0 and 3 are left out. The faceoff waits until the four values read
                        // from slots 1, 2, 4 and 5 add up to 4.
                        final int postureSum = players[1].getPosture() + players[2].getPosture() + players[4].getPosture() + players[5].getPosture();
                        if (postureSum == 4) {
                            stepCounter = 0;
                            phaseStep++;
                        }
                        break;
                    }
                    case 2: {
                        focusCamera(controlledPlayer);

                        for (int i = 0; i < 6; ++i) {
                            players[i].update(controlledPlayer);
                        }

                        // Holds for 26 frames (stepCounter 1..26) before each skater picks its
                        // script.
                        if (++stepCounter > 25) {
                            for (int i = 0; i < 6; ++i) {
                                players[i].selectScript();
                            }
                            stepCounter = 0;
                            phaseStep++;
                        }
                        break;
                    }
                    case 3: {
                        focusCamera(controlledPlayer);

                        for (int i = 0; i < 6; ++i) {
                            players[i].update(controlledPlayer);
                        }

                        // Lets the scripts run for 21 more frames.
                        if (++stepCounter > 20) {
                            stepCounter = 0;
                            phaseStep++;
                        }
                        break;
                    }
                    case 4: {
                        // Skaters are not updated in this step, so they hold still while the
                        // whistle sounds at frame 10.
                        focusCamera(controlledPlayer);

                        if (stepCounter == 10) {
                            client.sound_whistle();
                        }

                        if (++stepCounter > 20) {
                            // The remainder lies in -99..99, so its absolute value lies in 0..99.
                            // Values 51..99 give the puck to slot 1 and 0..50 give it to slot 4.
                            if (Math.abs(random.nextInt() % 100) > 50) {
                                puckCarrier = players[1];

                            } else {
                                puckCarrier = players[4];

                            }

                            // Control always goes to slot 1, whichever side won the puck.
                            controlledPlayer = players[1];
                            players[0].resetScript();
                            players[1].resetScript();
                            players[2].resetScript();
                            players[3].resetScript();
                            players[4].resetScript();
                            players[5].resetScript();
                            subState = 2;
                            // The clock starts only now, so faceoff time is never counted.
                            startTimer();
                        }
                        break;
                    }
                    default: {

                        break;
                    }
                }
                break;
            }
            case 2: {
                // Main gameplay
                for (int i = 0; i < 6; ++i) {
                    players[i].update(controlledPlayer);
                }

                resolveCollisions();
                updateCameraFocus(puckCarrier);

                // Check goal
                if (goalScored) {
                    client.playSound(IceHockey.SND_GOAL);
                    subState = 3;
                    goalStep = 0;
                    stopTimer();
                }

                // Camera logic
                if (!cameraFixed
                        && puckCarrier != players[0]
                        && puckCarrier != players[3]
                        && !players[0].isChasing()
                        && !players[3].isChasing()
                        && !goalScored) {

                    if (IceHockey.shared_option_cameramode == 0) {
                        focusCamera(controlledPlayer);
                    } else {
                        focusCamera((Skater) null);
                    }
                } else {
                    moveCameraToFocus(1);
                }

                // Period end
                if (timeUp) {
                    client.playSound(IceHockey.SND_SIREN);
                    subState = 4;
                    endStep = 0;
                }
                break;
            }
            case 3: {
                // Goal celebration
                switch (goalStep) {
                    case 0: {
                        // Record score
                        if (scoringTeam == 0) {
                            if ((IceHockey.shared_current_period & 1) == 0) {
                                scores[0]++;
                            } else {
                                scores[1]++;
                            }
                        } else {
                            if ((IceHockey.shared_current_period & 1) == 0) {
                                scores[1]++;
                            } else {
                                scores[0]++;
                            }
                        }
                        // Scoring team 0 sends slots 1 and 2 to faceOff, and team 1 sends slots 4
                        // and 5.
                        players[scoringTeam * 3 + 1].faceOff();
                        players[scoringTeam * 3 + 2].faceOff();

                        stepCounter = 0;
                        goalStep++;
                        // Golden goal check
                        if (SeasonScreen.overtime) {
                            subState = 4;
                            endStep = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Shift camera to the puck
                        focusCamera((Skater) null);

                        for (int i = 0; i < 6; ++i) {
                            players[i].update(controlledPlayer);
                        }

                        if (++stepCounter > 20) {
                            goalStep++;
                            stepCounter = 0;
                        }
                        break;
                    }
                    case 2: {
                        // Eases the camera 1/20 of the way per frame for 21 frames before the next
                        // faceoff.
                        moveCameraToFocus(20);
                        for (int i = 0; i < 6; ++i) {
                            players[i].update(controlledPlayer);
                        }

                        if (++stepCounter > 20) {
                            // phaseStep 0 restarts the faceoff sequence, but the setup sub-state
                            // is skipped, so the clock total is kept.
                            phaseStep = 0;
                            subState = 1; // Back to faceoff
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Period end handling
                switch (endStep) {
                    case 0: {
                        stepCounter = 0;
                        endStep++;
                        break;
                    }
                    case 1: {
                        for (int i = 0; i < 6; i++) {
                            players[i].update(controlledPlayer);
                        }
                        focusCamera(controlledPlayer);

                        // After 31 frames the final scores are published and exitRequested makes
                        // update return 1.
                        if (++stepCounter > 30) {
                            IceHockey.shared_score[0] = scores[0];
                            IceHockey.shared_score[1] = scores[1];
                            IceHockey.shared_fe_entry_type = IceHockey.FE_ENTRY_AFTERQUARTER;
                            exitRequested = true; // Exiting match
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks each of the 15 unordered skater pairs once. Skaters that are down are skipped. Pairs
     * closer than 25 pixels are pushed apart by rewriting heading and speed, never position.
     * Goalies keep their heading in every case.
     */
    private void resolveCollisions() {
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 6; j++) {
                // Stop collision if either is down
                if (players[i].isDown() || players[j].isDown()) {
                    continue;
                }

                // Rough bounding box check
                if ((players[i].getY() - players[j].getY() < 25 && players[i].getY() - players[j].getY() > -25)
                        || (players[i].getX() - players[j].getX() < 25 && players[i].getX() - players[j].getX() > -25)) {

                    // Exact distance
                    int dist = (players[i].getX() - players[j].getX()) * (players[i].getX() - players[j].getX())
                            + (players[i].getY() - players[j].getY()) * (players[i].getY() - players[j].getY());

                    // The lower bound skips skaters on the same pixel, for whom no push direction
                    // exists.
                    if (dist < 625 && dist > 0) { // Less than 25 pixels apart (25*25=625)

                        int iByJ = players[i].relativeAngle(players[j].getX(), players[j].getY());
                        int jByI = players[j].relativeAngle(players[i].getX(), players[i].getY());

                        // Calculate separation angles
                        int iAwayJ = Skater.angleBetween(players[j].getX(), players[j].getY(), players[i].getX(), players[i].getY());
                        // Opposite direction wrapped into 0..359. For example, 270 becomes 450 and
                        // then 90.
                        int jAwayI = iAwayJ + 180;
                        if (jAwayI > 359) {
                            jAwayI -= 360;
                        }

                        // Players 0 and 3 only get pushed apart
                        if (i == 0 || i == 3 || j == 0 || j == 3) {
                            int pushDir = Skater.angleBetween(players[j].getX(), players[j].getY(), players[i].getX(), players[i].getY());
                            if (!players[i].isGoalie) {
                                players[i].heading = pushDir;
                            }
                            pushDir += 180;
                            if (pushDir > 360) {
                                pushDir -= 360;
                            }
                            if (!players[j].isGoalie) {
                                players[j].heading = pushDir;
                            }

                            if (players[i].speed > 131072) {
                                players[i].speed -= 65536;
                            }
                            if (players[j].speed > 131072) {
                                players[j].speed -= 65536;
                            }

                            // Force the idle animation if too slow
                            if (players[i].speed < 57344 && !players[i].isGoalie) {
                                // 57344 is 0.875 in 16.16. Below that speed, the idle animation is
                                // played.
                                players[i].playIdle();
                            }
                            if (players[j].speed < 57344 && !players[j].isGoalie) {
                                players[j].playIdle();
                            }
                        } else {
                            // Process I
                            if (iByJ > 150) {
                                if (!players[j].isGoalie) {
                                    players[j].heading = jAwayI;
                                }
                                if (players[j].speed > 196608) {
                                    players[j].speed -= 131072;
                                }
                                players[i].speed += 131072;
                            } else {
                                if (!players[i].isGoalie) {
                                    players[i].heading = iAwayJ;
                                }
                                if (players[i].speed > 131072) {
                                    players[i].speed -= 65536; // Slow down
                                }
                                if (players[j].speed > 131072) {
                                    players[j].speed -= 65536;
                                }
                            }

                            // Process J
                            if (jByI > 150) {
                                if (!players[i].isGoalie) {
                                    players[i].heading = iAwayJ;
                                }
                                if (players[i].speed > 196608) {
                                    players[i].speed -= 131072;
                                }
                                players[j].speed += 131072;
                            } else {
                                if (!players[j].isGoalie) {
                                    players[j].heading = jAwayI;
                                }
                                if (players[i].speed > 131072) {
                                    players[i].speed -= 65536;
                                }
                                if (players[j].speed > 131072) {
                                    players[j].speed -= 65536;
                                }
                            }

                            // Animation reset if moving slow
                            if (players[i].speed < 57344) {
                                if (!players[i].isGoalie) {
                                    players[i].playIdle();
                                }
                            }
                            if (players[j].speed < 57344) {
                                if (!players[j].isGoalie) {
                                    players[j].playIdle();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the rink for the current period and places the camera at (95, 253). The ends swap on
     * odd periods: in period 0 the second listed team's logo is on top and in period 1 the first
     * team's. Logos for ids 0..14 are in image 21 and those for 15..29 in image 22. For example,
     * id 17 uses image 22, frame 2.
     */
    private static void loadAssets() {
        topGoalSprite = new Sprite(IceHockey.static_images[1], 1);
        bottomGoalSprite = new Sprite(IceHockey.static_images[2], 1);
        cameraX = 95;
        cameraY = 253;
        gridCols = 12;
        gridRows = 19;
        worldWidth = gridCols * 32;
        worldHeight = gridRows * 32;
        wallSprites = new Sprite[wallSpriteTable.length];
        for (int i = 0; i < wallSpriteTable.length; i++) {
            wallSprites[i] = new Sprite(null, 1);
        }
        new Sprite(null, 1);
        // Team logos swap ends every period
        int upperTeam = IceHockey.shared_team_id[1 ^ IceHockey.shared_current_period & 1];
        int upperImage = 21 + upperTeam / 15;
        upperTeamSprite = new Sprite(IceHockey.static_images[upperImage], 15);
        upperTeamSprite.frame = upperTeam < 15 ? upperTeam : upperTeam - 15;
        int lowerTeam = IceHockey.shared_team_id[0 ^ IceHockey.shared_current_period & 1];
        int lowerImage = 21 + lowerTeam / 15;
        lowerTeamSprite = new Sprite(IceHockey.static_images[lowerImage], 15);
        lowerTeamSprite.frame = lowerTeam < 15 ? lowerTeam : lowerTeam - 15;
        // Re-enables drawRinkMarkings, which stops drawing after unloadAssets.
        assetsReleased = false;
    }

    private static void unloadAssets() {
        // The flag is raised before the wall sprites are nulled, so drawRinkMarkings returns early
        // instead of reaching a null element.
        assetsReleased = true;
        topGoalSprite.hide();
        bottomGoalSprite.hide();
        upperTeamSprite.hide();
        lowerTeamSprite.hide();
        for (int i = 0; i < wallSpriteTable.length; i++) {
            wallSprites[i] = null;
        }
    }

    /**
     * Draws dark 32-pixel squares in the four rink corners, then rink-colored quarter circles of
     * diameter 76 over them, so only the area outside each curve stays dark. The wall tiles and
     * the two team logos are drawn after that, all offset by the camera.
     */
    private static void drawRinkMarkings(final Graphics g) {
        try {
            if (assetsReleased) {
                return;
            }
            resetClip(g);
            int scrollX = getCameraX();
            int scrollY = getCameraY();
            g.setColor(4210752);
            g.fillRect(32 - scrollX, 32 - scrollY, 32, 32);
            g.fillRect(320 - scrollX, 32 - scrollY, 32, 32);
            g.fillRect(32 - scrollX, 544 - scrollY, 32, 32);
            g.fillRect(320 - scrollX, 544 - scrollY, 32, 32);
            // Rounded rink corners
            g.setColor(204, 206, 204);
            // The MIDP arc angles start at 3 o'clock and run counter-clockwise. Here the span runs
            // from 180 back to 90, the upper-left quarter, matching the top-left corner.
            g.fillArc(26 - scrollX, 26 - scrollY, 76, 76, 180, -90);
            g.fillArc(26 - scrollX, 506 - scrollY, 76, 76, 180, 90);
            g.fillArc(282 - scrollX, 506 - scrollY, 76, 76, 0, -90);
            g.fillArc(282 - scrollX, 26 - scrollY, 76, 76, 0, 90);
            for (int i = 0; i < wallSprites.length; i++) {
                wallSprites[i].setPosition(wallSpriteTable[i][0] - scrollX, wallSpriteTable[i][1] - scrollY);
                // Each frame passes the image from the table's third column instead of storing it
                // in the sprite.
                wallSprites[i].paintImage(IceHockey.static_images[wallSpriteTable[i][2]], g);
            }
            upperTeamSprite.setPosition(176 - scrollX, 160 - scrollY);
            upperTeamSprite.paint(g);
            lowerTeamSprite.setPosition(176 - scrollX, 415 - scrollY);
            lowerTeamSprite.paint(g);
        } catch (Exception e) {
            // Drawing errors are ignored
        }
    }

    private static void drawTopGoal(final Graphics g) {
        // Drawn one pixel below the top of goalBounds[0] and two pixels left of its left edge.
        topGoalSprite.setPosition(174 - getCameraX(), 61 - getCameraY());
        topGoalSprite.paint(g);
    }

    private static void drawBottomGoal(final Graphics g) {
        bottomGoalSprite.setPosition(174 - getCameraX(), 529 - getCameraY());
        bottomGoalSprite.paint(g);
    }

    /* Moves the camera towards the given coordinates, covering 1/step of the distance */
    private static boolean moveCameraToward(final int x, final int y, final int step) {
        boolean atDestination = false;

        int targetX = x - IceHockey.canvasWidth / 2;
        int targetY = y - IceHockey.canvasHeight / 2 - 0;
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }

        if (targetX > worldWidth - IceHockey.canvasWidth - 1) {
            targetX = worldWidth - IceHockey.canvasWidth - 1;
        }
        if (targetY > worldHeight - IceHockey.canvasHeight - 1) {
            targetY = worldHeight - IceHockey.canvasHeight - 1;
        }

        final int dx = (targetX - cameraX) / step;
        final int dy = (targetY - cameraY) / step;
        cameraX += dx;
        cameraY += dy;

        if (dx + dy == 0) atDestination = true;
        return atDestination;
    }

    /* Move camera to the puck position */
    private static boolean moveCameraToFocus(final int step) {

        // Targets the puck's pixel position; a step of 1 snaps in a single call.
        return moveCameraToward(getFocusX(), getFocusY(), step);
    }

    // Move camera toward a player's position, or the puck when null (returns true when reached)
    private static boolean focusCamera(final Skater player) {
        // A fixed step of 4 gives the smooth follow used during faceoffs and play.
        if (player != null) {
            return moveCameraToward(player.getX(), player.getY() + 0, 4);
        }
        else {
            return moveCameraToward(getFocusX(), getFocusY(), 4);
        }
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    private void createPuck() {
        puckSprite = new Sprite(IceHockey.static_images[0], 1);
        // Places the puck on the faceoff spot with zero speed.
        createBall();
    }

    private void destroyBall() {
        puckSprite.hide();
        puckSprite = null;
    }

    private void createBall() {
        resetKickoff();
    }

    /**
     * Puts the puck on the faceoff spot and clears its motion and goal flags. For example, startX
     * 190 is stored as 190 << 16 = 12451840.
     */
    private void resetKickoff() {
        focusXFixed = startX << 16;
        focusYFixed = startY << 16;
        goalScored = false;
        cameraFixed = false;
        trailActive = false;
        heading = 0;
        velocity = 0;
    }

    /**
     * Moves the puck for the current frame, not the camera. The position is saved first so the
     * goal checks can roll back to it. With no carrier the puck moves on its own, otherwise it
     * snaps to the carrier's stick.
     */
    private void updateCameraFocus(final Skater player) {
        lastFocusX = focusXFixed;
        lastFocusY = focusYFixed;
        if (player == null) { // No one with puck
            updateFocusFree();
            return;
        }
        setFocusOnPlayer(player);
    }

    private void drawPuck(Graphics g) {
        // When the trail is shown, the puck is drawn at every recorded step, stopping at the first
        // 0 x entry, instead of at its current spot. After time-up only the current spot is drawn.
        if (trailActive && !timeUp) {
            for (int i = 0; trailX[i] != 0; i++) {
                puckSprite.setPosition(trailX[i] - getCameraX() - 0, trailY[i] - getCameraY() - 0);
                puckSprite.paint(g);
            }
            return;
        }
        puckSprite.setPosition((focusXFixed >> 16) - getCameraX() - 0, (focusYFixed >> 16) - getCameraY() - 0);
        puckSprite.paint(g);
    }

    /**
     * Points at the puck in camera mode 0, which is also when the camera follows the controlled
     * skater, or at the controlled skater in the other mode. The arrow is skipped while the target
     * is strictly inside the screen. Frames run clockwise from the top edge: 0 top, 1 top-right, 2
     * right, 3 bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left.
     */
    private void drawOffScreenArrow(final Graphics g) {
        int arrowX;
        int arrowY;
        if (IceHockey.shared_option_cameramode == 0) {
            arrowX = getFocusX() - getCameraX();
            arrowY = getFocusY() - getCameraY();
        } else {
            if (controlledPlayer == null) {
                return;
            }
            arrowX = controlledPlayer.getX() - getCameraX();
            arrowY = controlledPlayer.getY() - getCameraY();
        }
        if (arrowX > 0 && arrowX < IceHockey.canvasWidth && arrowY > 0 && arrowY < IceHockey.canvasHeight) {
            return;
        }
        int frame = -1;
        if (arrowX < 0) {
            arrowX = 0;
            frame = 6;
        } else if (arrowX > IceHockey.canvasWidth) {
            arrowX = IceHockey.canvasWidth;
            frame = 2;
        }
        // The vertical test runs after the horizontal one, so an overshoot on both axes picks the
        // top or bottom frame. The corner checks below then replace it with a diagonal.
        if (arrowY < 0) {
            arrowY = 0;
            frame = 0;
        } else if (arrowY > IceHockey.canvasHeight) {
            arrowY = IceHockey.canvasHeight;
            frame = 4;
        }
        if (arrowX == 0 && arrowY == 0) {
            frame = 7;
        }
        if (arrowX == IceHockey.canvasWidth && arrowY == 0) {
            frame = 1;
        }
        if (arrowX == IceHockey.canvasWidth && arrowY == IceHockey.canvasHeight) {
            frame = 3;
        }
        if (arrowX == 0 && arrowY == IceHockey.canvasHeight) {
            frame = 5;
        }
        // The arrow is pulled back 8 pixels from the right and bottom edges so it stays on screen;
        // the left and top clamps are already at 0.
        if (arrowX > IceHockey.canvasWidth - 8) {
            arrowX = IceHockey.canvasWidth - 8;
        }
        if (arrowY > IceHockey.canvasHeight - 8) {
            arrowY = IceHockey.canvasHeight - 8;
        }
        offScreenArrow.frame = frame;
        offScreenArrow.setPosition(arrowX, arrowY);
        offScreenArrow.paint(g);
    }

    // Puck follows the carrier's stick
    private void setFocusOnPlayer(final Skater player) {
        // + binds tighter than <<, so the stick offset is added in pixels before the shift to
        // 16.16.
        focusXFixed = player.getX() + player.getStickX() << 16;
        focusYFixed = player.getY() + player.getStickY() << 16;
        trailActive = false;
    }

    private void updateFocusFree() {
        advanceAlongHeading();
    }

    private void bounceLeft() {
        // Works out to 360 - heading, which flips the sideways part and keeps the vertical part.
        // For example, 300 becomes 60, and 0 becomes 360, which normalizes back to 0.
        heading = (90 + (270 - heading));
        heading = normalizeAngle(heading);
        trailActive = false;
    }

    private void bounceRight() {
        // Also works out to 360 - heading, the same mirror as bounceLeft.
        heading = (270 + (90 - heading));
        heading = normalizeAngle(heading);
        trailActive = false;
    }

    private void bounceOffTop() {
        // Headings measure clockwise from straight up, so 180 - heading flips the vertical part.
        // For example, 30 becomes 150 and 200 becomes -20, which normalizes to 340.
        heading = (180 - heading);
        heading = normalizeAngle(heading);
        trailActive = false;
    }

    private void bounceOffBottom() {
        heading = (180 - heading);
        heading = normalizeAngle(heading);
        trailActive = false;
    }

    /**
     * Keeps the puck within x 32..346 and y 32..572 in pixels. A hit puts the puck on the limit,
     * mirrors its heading and halves its speed, once per wall crossed.
     */
    private void bounceOffWalls() {
        final int fx = focusXFixed >> 16;
        final int fy = focusYFixed >> 16;
        if (fx < 32) {
            // 32 << 16, the left limit.
            focusXFixed = 2097152;
            bounceLeft();
            velocity /= 2;
            cameraFixed = false;
        }
        if (fx > 346) {
            // 346 << 16, the right limit.
            focusXFixed = 22675456;
            bounceRight();
            velocity /= 2;
            cameraFixed = false;
        }
        if (fy < 32) {
            focusYFixed = 2097152;
            bounceOffTop();
            velocity /= 2;
            cameraFixed = false;
        }
        if (fy > 572) {
            // 572 << 16, the bottom limit.
            focusYFixed = 37486592;
            bounceOffBottom();
            velocity /= 2;
            cameraFixed = false;
        }
    }

    // Returns true when the puck comes to rest inside a goal
    private boolean handleGoalAreaCollision() {
        final int fx = focusXFixed >> 16;
        final int fy = focusYFixed >> 16;
        if (fy < 300) {
            // Top goal check
            if (fx > goalBounds[0][0] && fx < goalBounds[0][2] && fy > goalBounds[0][1] && fy < goalBounds[0][3]) {
                // prevFocusY is the pixel before this step, so being at or above the top edge
                // means the puck crossed in from behind the net.
                if (prevFocusY <= goalBounds[0][1]) { // Came from behind the goal
                    bounceOffBottom();
                    focusXFixed = lastFocusX;
                    focusYFixed = goalBounds[0][1] - 1 << 16;
                    velocity /= 2;
                } else if (prevFocusX <= goalBounds[0][0]) { // Hit left side
                    bounceLeft();
                    focusXFixed = goalBounds[0][0] - 1 << 16;
                    focusYFixed = lastFocusY;
                    velocity /= 2;
                } else if (prevFocusX >= goalBounds[0][2]) { // Hit right side
                    bounceRight();
                    focusXFixed = goalBounds[0][2] + 1 << 16;
                    focusYFixed = lastFocusY;
                    velocity /= 2;
                } else if (prevFocusY >= goalBounds[0][1]) { // Entered from the front or inside -> Goal
                    if (!goalScored) {
                        scoringTeam = 0;
                    }
                    goalScored = true;
                    cameraFixed = false;
                    trailActive = false;
                    controlledPlayer = null;
                    puckCarrier = null;
                    // Each step inside the net cuts speed to a third. For example, 6.0 becomes 2.0
                    // and then 0.66, which stops the puck.
                    velocity /= 3;
                    if (velocity >> 16 < 1) {
                        return true; // Puck stopped
                    }
                    // A puck within 2 pixels of an inner edge goes back to its frame-start
                    // position, which keeps it inside the net.
                    if (fy < goalBounds[0][1] + 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                    if (fx < goalBounds[0][0] + 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                    if (fx > goalBounds[0][2] - 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                }
            }
        } else {
            // Bottom goal
            if (fx > goalBounds[1][0] && fx < goalBounds[1][2] && fy > goalBounds[1][1] && fy < goalBounds[1][3]) {
                // Mirror of the top goal: crossing from at or below the bottom edge 548 means the
                // puck came from behind.
                if (prevFocusY >= goalBounds[1][3]) {
                    bounceOffTop();
                    focusXFixed = lastFocusX;
                    focusYFixed = goalBounds[1][3] + 1 << 16;
                    velocity /= 2;
                } else if (prevFocusX <= goalBounds[1][0]) {
                    bounceLeft();
                    focusXFixed = goalBounds[1][0] - 1 << 16;
                    focusYFixed = lastFocusY;
                    velocity /= 2;
                } else if (prevFocusX >= goalBounds[1][2]) {
                    bounceRight();
                    focusXFixed = goalBounds[1][2] + 1 << 16;
                    focusYFixed = lastFocusY;
                    velocity /= 2;
                } else if (prevFocusY <= goalBounds[1][3]) {
                    if (!goalScored) {
                        scoringTeam = 1;
                    }
                    goalScored = true;
                    cameraFixed = false;
                    trailActive = false;
                    controlledPlayer = null;
                    puckCarrier = null;
                    velocity /= 3;
                    if (velocity >> 16 < 1) {
                        return true; // Puck stopped
                    }
                    if (fy > goalBounds[1][3] - 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                    if (fx < goalBounds[1][0] + 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                    if (fx > goalBounds[1][2] - 2) {
                        focusXFixed = lastFocusX;
                        focusYFixed = lastFocusY;
                    }
                }
            }
        }
        return false;
    }

    public static int getFocusX() {
        return focusXFixed >> 16;
    }

    public static int getFocusY() {
        return focusYFixed >> 16;
    }

    // Moves the loose puck in 2-pixel steps, recording the trail
    private void advanceAlongHeading() {
        if (velocity >> 16 <= 0) {
            trailActive = false;
            return;
        }
        int remainingSteps = velocity >> 16;
        int count = 0;
        do {
            if (focusXFixed >> 16 != prevFocusX) {
                prevFocusX = focusXFixed >> 16;
            }
            if (focusYFixed >> 16 != prevFocusY) {
                prevFocusY = focusYFixed >> 16;
            }
            // trigTable holds sine at the heading and cosine at heading + 90, so heading 0 moves
            // up the screen and 90 moves right.
            focusXFixed += trigTable[heading] * 2;
            focusYFixed -= trigTable[heading + 90] * 2;
            trailX[count] = focusXFixed >> 16;
            trailY[count++] = focusYFixed >> 16;
            bounceOffWalls();
            if (handleGoalAreaCollision()) {
                // Ends the loop early once the puck has come to rest in a goal.
                remainingSteps = 0;
            }
        }
        while ((remainingSteps -= 2) > 0);
        // The 0 entry marks the end of the trail for drawPuck.
        trailX[count] = 0;
        trailY[count] = 0;
    }

    /**
     * key is compared with the soft-key and fire codes and type with the direction values. While
     * paused, up and down move between the two menu items and selecting resumes or opens the quit
     * dialog. Otherwise the left soft key pauses, and other keys reach the controlled skater only
     * in live play.
     */
    public final void onKey(int key, int type) {
        if (subState == 6) {
            // Pause menu navigation
            if (((type == Canvas.UP) || (type == Canvas.KEY_NUM2)) && menuIndex > 0) { // Previous item
                menuIndex--;
            }
            if (((type == Canvas.DOWN) || (type == Canvas.KEY_NUM8)) && menuIndex < 1) { // Next item
                menuIndex++;
            }

            // Select item
            if ((key == SeasonScreen.keySoftLeft) || (key == SeasonScreen.keyFire)) {
                if (menuIndex == 0) {
                    unpause();
                }
                if (menuIndex == 1 && !quitDialogVisible) { // Quit: show confirmation
                    quitDialogVisible = true;
                    // Returns at once so the same press does not also confirm the dialog below.
                    return;
                }
            }
        } else {
            // In-game controls
            if (key == SeasonScreen.keySoftLeft) { // Pause
                // pause sets subState to 6, so the check below keeps this press from reaching the
                // skater.
                pause();
            }

            // Player movement/shooting
            if (controlledPlayer != null && subState == 2) {
                controlledPlayer.onKey(key);
            }
        }

        // Quit dialog handling
        if (quitDialogVisible) {
            // The pause-menu block above still runs while the dialog is open, so up and down there
            // also change menuIndex.
            if ((key == SeasonScreen.keySoftLeft) || (key == SeasonScreen.keyFire)) {
                if (quitChoice == 0) { // Yes -> Exit
                    IceHockey.shared_fe_entry_type = IceHockey.FE_ENTRY_QUITGAME;
                    // Quitting marks the entry type, so the caller can tell a quit from a normal
                    // period end.
                    exitRequested = true;
                } else { // No -> Cancel
                    quitDialogVisible = false;
                    unpause();
                }
            }
            if ((type == Canvas.UP) || (type == Canvas.KEY_NUM2) || (type == Canvas.DOWN) || (type == Canvas.KEY_NUM8)) { // arrow keys
                quitChoice = (quitChoice + 1) % 2;
            }
            return;
        }
    }

    private void drawQuitDialog(Graphics g) {
        // The dialog drawing is handled by IceHockey.drawMenu, which receives the current choice.
        IceHockey.drawMenu(g, quitChoice, true);
    }
}
