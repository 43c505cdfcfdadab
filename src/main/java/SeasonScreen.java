/*
 * Runs the menu and season screens of the hockey game. Each screen is one row of screenTable, a
 * byte array whose header gives the title, soft-key flags, option count, first row Y and the
 * select and back targets, followed by label/target pairs and then drawing opcodes. After a
 * period, the constructor picks the first screen from IceHockey's shared entry type, advances the
 * period, updates standings, simulates the rest of the week or the playoffs, and saves. handleKey
 * changes the cursor, option and scroll state that loadScreen resets and drawScreen reads on the
 * next paint, and it posts requests to the owner through the static pendingAction. Season results
 * live in static arrays and IceHockey's shared fields, so simulation, standings and drawing all
 * read and write the same tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SeasonScreen
{
  /**
   * Static so the static drawing helpers (drawTeamNames, drawRating, drawChampionLogo) can share
   * the same font objects as the instance methods.
   */
  public static Font   plainSmallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public static Font   boldSmallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
  public static Font   boldMediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
  // BEGIN Helper vars
  private IceHockey    game;
  /**
   * Request code read by the owner through getPendingAction: handleKey sets 1 when a match should
   * start, 2 from the main menu and 3 when the exit dialog is dismissed. Only the constructor puts
   * it back to 0.
   */
  private static int   pendingAction = 0;
  /**
   * Row index into screenTable for the screen on show; only loadScreen sets it, and drawScreen
   * draws nothing while it is negative.
   */
  private int          screenId;
  /**
   * Picks the second of two entries on paged screens: the second game of a division on the
   * schedule screen, or the second semifinal on the next-week screen. loadScreen does not reset
   * it.
   */
  private boolean      secondPage;
  // END Helper vars
  private int          selectAction, backAction, optionIndex, optionCount, lineCount, scrollOffset, cursorIndex;
  /**
   * While true, drawScreen draws only the dialog and handleKey handles only dialog keys.
   */
  public boolean       exitDialog = false;
  /**
   * dialogChoice flips between 0 and 1 on up or down; confirming with 0 sets finished and
   * exitResult 0, while confirming with 1 closes the dialog.
   */
  public int           dialogChoice = 0, exitResult;
  /**
   * Once true, paint draws one full-screen image and handleKey ignores every key.
   */
  public boolean       finished = false;
  /**
   * The selected* colours paint the highlighted option row and the unselected* colours paint the
   * rest; unselectedTextColor is also used for ordinary body text.
   */
  public int           selectedTextColor = 0xffffff;
  public int           unselectedTextColor = 0x666666;
  public int           selectedFillColor = 0x000000;
  public int           unselectedFillColor = 0xffffff;
  public int           selectedShadowColor = 0x666666;
  public int           unselectedShadowColor = 0x666666;
  
  /**
   * Static so it survives between instances; the constructor recomputes it each time play returns
   * after a period, and while it is true a period count of 3 or more does not end the game.
   */
  public static boolean overtime = false;
  
  public String[]      lines;
  /**
   * Maps each cursor position 0..29 to a team id; every team picker and the preview read
   * teamOrder[cursorIndex] rather than cursorIndex itself.
   */
  private static final byte teamOrder[] = {
    25, 10, 5, 6, 20, 11, 15, 21, 16, 26, 17, 22, 12, 27, 23, 7, 
    18, 0, 1, 2, 8, 3, 28, 4, 29, 19, 13, 9, 24, 14 };
  /**
   * As the target of a label/target pair, toggleAction makes selection flip the shared option at
   * optionIndex instead of changing screen; noAction means the pair or key has no target.
   */
  private static byte                        toggleAction       = -2;
  private static byte                        noAction           = -1;
  /**
   * Each screen constant goes to loadScreen and is used directly as a screenTable index, so its
   * value selects the row at that position in the screenTable initializer.
   */
  private static byte                        screenMainMenu     =  0;
  private static byte                        screenSelectHomeTeam    =  1;
  private static byte                        screenSelectOurTeam =  2;
  private static byte                        screenSeasonSetup        =  3;
  private static byte                        screenOptions      =  4;
  private static byte                        screenAbout        =  5;
  private static byte                        screenRules        =  6;
  private static byte                        screenTeamSelect   =  8;
  private static byte                        screenGameStart    =  9;
  private static byte                        screenSeasonEnd       = 10;
  private static byte                        screenPlayoffs     = 11;
  private static byte                        screenOnePlayerGame     = 12;
  private static byte                        screenExit         = 13;
  private static byte                        screenSchedule     = 15;
  private static byte                        screenStandings    = 16;
  private static byte                        screenHighScores   = 17;
  private static byte                        screenContinue     = 18;
  private static byte                        screenGameOver     = 19;
  private static byte                        screenNextWeek     = 20;
  private static byte                        screenPlayoffResults     = 21;
  private static byte                        screenChampions    = 22;
  private static byte                        screenPeriodEnd    = 23;
  private static byte                        screenGameEnd      = 24;
  private static byte                        screenCoachTip     = 25;
  private static byte                        screenStats        = 26;
  private static byte                        screenRoster       = 27;
  private static byte                        screenSettings     = 28;
  /**
   * Two sprites reused for every logo: the left one for the team preview and the home side, the
   * right one for the away side.
   */
  private Sprite                             leftTeamLogo, rightTeamLogo;
  /**
   * Colour of our team's name in the standings table.
   */
  public int                                  selectedTeamColor   =  0xe02020;
  /**
   * Set in the constructor from the canvas width and the bold font height; static so the static
   * drawing helpers can centre text.
   */
  public static int originX, contentWidth, centerX, headerHeight;
  /**
   * One row per game of a week, indexed division*2 plus 0 or 1, with columns home id, away id,
   * home score and away score; drawLastGame reads the row chosen by cursorIndex and secondPage.
   */
  public static int[][] gameResults = new int[12][4];
  /**
   * Semifinal pairs: seeds 0 and 1 are the two best standings rows among 0..14 and play game 0;
   * seeds 2 and 3 come from rows 15..29 and play game 1.
   */
  public static int[] playoffSeeds = new int[4];
  /**
   * Scores per semifinal: game n stores home at n*2 and away at n*2+1.
   */
  public static int[] playoffScores = new int[4];
  /**
   * Winner of semifinal 0 in slot 0 and winner of semifinal 1 in slot 1; advanceSeason fills both
   * before week 11 is played.
   */
  public static int[] finalists = new int[2];
  /**
   * Final scores in finalists order: slot 0 belongs to finalists[0].
   */
  public static int[] finalScores = new int[2];
  /**
   * Twenty entries cover ten weeks with two games per division each week; week w uses entries w*2
   * and w*2+1 as positions 0..4 inside a division's block of five standings rows. For week 3 the
   * entries 1 vs 0 and 4 vs 3 pair rows j*5+1 with j*5+0 and j*5+4 with j*5+3.
   */
  public static int[] homeScheduleIndex = {
        0, 2, 4, 1, 3, 2, 1, 4, 0, 3, 4, 0, 1, 2, 3, 1, 0, 3, 3, 4 };
  public static int[] awayScheduleIndex = {
        1, 3, 0, 2, 0, 4, 0, 3, 2, 1, 2, 3, 4, 0, 4, 2, 4, 1, 2, 1 };
  /**
   * Screen row layout: [0] title string index; [1] flags, where bit 2 draws one soft-key image and
   * bit 1 the other; [2] option count; [3] first option row Y minus 15; [4] select target; [5]
   * back target; then one (label string, target) pair per option; then drawing opcodes for
   * drawScreen's last loop.
   */
  public static byte[] mainMenuData = {
    0, 3, 7, 18, noAction, noAction, 2,
    screenSelectHomeTeam, 1,
    screenHighScores, 13,
    screenSeasonSetup, 3,
    screenOptions, 4,
    screenAbout, 5,
    screenRules, 6, noAction };
  public static byte[] teamSelectData = {
    10, 3, 0, 20, screenTeamSelect, screenMainMenu, 2
    };
  public static byte[] gameStartData = {
    10, 3, 0, 20, screenSeasonEnd, screenMainMenu, 2
    };
  public static byte[] optionsData = {
    16, 1, 0, 20, noAction, screenMainMenu, 0 };
  /**
   * Every row here targets toggleAction, so selecting row 0, 1 or 2 flips the sound, period-length
   * or camera option in handleKey.
   */
  public static byte[] seasonSetupData = {
    17, 3, 3, 40, noAction, screenMainMenu, 45, toggleAction, 47, toggleAction, 52, toggleAction };
  public static byte[] leagueSetupData = {
    18, 3, 4, 50, noAction, screenMainMenu, 63, screenCoachTip, 64, screenStats, 65, screenRoster, 66, screenSettings };
  public static byte[] aboutData = {
    19, 1, 0, 20, noAction, screenMainMenu, 1, 62 };
  public static byte[] rulesData = {
    18, 2, 0, 20, screenMainMenu, noAction, 1, 77 };
  public static byte[] scheduleData = {
    20, 3, 0, 20, screenGameStart, screenSelectHomeTeam, 2 };
  public static byte[] standingsData = {
    14, 3, 0, 20, noAction, screenTeamSelect, 3 };
  public static byte[] statsData = {
    68, 2, 4, 50, noAction, noAction, 11, screenOnePlayerGame, 12, 
    screenGameOver, 13, screenPlayoffs, 75, screenMainMenu, 4 };
  public static byte[] rosterData = {
    16, 1, 0, 20, noAction, screenSeasonEnd, 8 };
  public static byte[] playoffData = {
    14, 3, 0, 20, noAction, screenSeasonEnd, 3 };
  public static byte[] periodData = {
    68, 2, 0, 20, screenMainMenu, noAction, 7 };
  public static byte[] gameEndData = {
    55, 2, 0, 20, screenMainMenu, noAction, 6 };
  public static byte[] seasonEndData = {
    55, 2, 0, 20, screenSeasonEnd, noAction, 10 };
  public static byte[] championData = {
    55, 2, 0, 20, screenMainMenu, noAction, 5 };
  public static byte[] highScoreData = {
    68, 3, 2, 50, noAction, screenMainMenu, 8, screenSelectOurTeam, 9, screenSeasonEnd };
  public static byte[] creditsData = {
    7, 3, 1, 50, noAction, screenMainMenu, 8, screenSelectOurTeam };
  public static byte[] settingsData = {
    15, 1, 0, 20, noAction, screenSeasonEnd, 9 };
  public static byte[] resultsData = {
    55, 2, 0, 20, screenSeasonEnd, noAction, 11 };
  public static byte[] nextWeekData = {
    55, 2, 0, 20, screenChampions, noAction, 11 };
  public static byte[] playoffResultsData = {
    61, 2, 0, 20, screenSeasonEnd, noAction, 12 };
  public static byte[] exitData = {
    14, 2, 0, 20, noAction, noAction, 3 };
  public static byte[] pauseData = {
    14, 2, 0, 20, noAction, noAction, 3 };
  public static byte[] coachTipData = {
    76, 1, 0, 20, noAction, screenAbout, 1, 77 };
  public static byte[] coachStatsData = {
    78, 1, 0, 20, noAction, screenAbout, 1, 79 };
  public static byte[] teamPickData = {
    80, 1, 0, 20, noAction, screenAbout, 1, 81 };
  public static byte[] finalsData = {
    82, 1, 0, 20, noAction, screenAbout, 1, 83 };
  /**
   * The position of each array in this list is the number that loadScreen, screenId and the screen
   * constants use.
   */
  public static byte[][] screenTable = {
    mainMenuData, teamSelectData, gameStartData, optionsData, seasonSetupData, leagueSetupData,
    aboutData, rulesData, scheduleData, standingsData, statsData,
    rosterData, playoffData, periodData, gameEndData, seasonEndData, championData,
    highScoreData, creditsData, settingsData, resultsData, nextWeekData, playoffResultsData,
    exitData, pauseData, coachTipData, coachStatsData, teamPickData, finalsData, };
  /**
   * drawHeader fills the top band down to headerBottomY, a second band down to contentTopY, then
   * stripes below contentTopY.
   */
  public int     headerBottomY = 4, contentTopY = 20, headerTextColor = 0x000000;
  /**
   * One 1-pixel stripe per colour, stacked down from contentTopY.
   */
  public int[]         headerStripeColors = {0x57aedd, 0x6db9e2, 0x86c4e7, 0x9aceeb, 0xadd7ef, 0xb8dcf1};
  /**
   * Origins of the side-bar patch and of the table stripes drawn by drawHeader.
   */
  public int     sideBarX = 13, sideBarY = 26, tableX = 54, tableY = 26, tableGridX = 13, tableGridY = 63;
  public int[]         tableStripeColors = {0x1790d3, 0x319dd8, 0x4ba9dc, 0x5bb1e0, 0x72bbe4, 0x7dc1e6};
  /**
   * Line step for wrapped text and the team preview rows, fixed from the default font when the
   * object is built.
   */
  public int     lineHeight = Font.getDefaultFont().getHeight();
  public int     titleRightMargin = 6, titleY = 3;
  /**
   * Raw key codes compared against handleKey's key argument; arrow movement is tested against the
   * action argument instead.
   */
  public static int keySoftLeft = 22, keySoftRight = 21, keyFire = 20;
  
  /**
   * Sets layout values, then chooses the first screen from IceHockey.shared_fe_entry_type. With 1,
   * it also settles the period that just ended, and with 0 or 2 it goes straight to a menu or
   * season screen. Any other value loads no screen.
   */
  public SeasonScreen( final IceHockey parentMidlet )
  {
    game = parentMidlet;
    pendingAction = 0;
    secondPage = false;
    originX          = 0;
    contentWidth     = IceHockey.canvasWidth - originX;
    centerX          = originX + contentWidth / 2;
    // Header height is the bold small font height plus 4 pixels of padding.
    headerHeight     = boldSmallFont.getHeight() + 4; 
    leftTeamLogo  = new Sprite( null, 1 );
    rightTeamLogo = new Sprite( null, 1 );
    // Holds up to 115 wrapped lines; wrapText stops inside its try if the text needs more.
    lines         = new String[115];
    switch( IceHockey.shared_fe_entry_type ) {
      case 0: {
        loadScreen( screenMainMenu ); break;
      }
      case 1: {
        // Periods are counted from 0, so index 2 ending level means regulation ended tied and an
        // extra period is due.
        overtime = ( ( IceHockey.shared_current_period == 2 ) &&
                    ( IceHockey.shared_score[0] == IceHockey.shared_score[1] ) );
        // In playoff weeks (10 and later) a tie after the extra period steps the period back. The
        // increment below then lands on 3 again, keeping overtime on until someone leads. For
        // example, 2-2 at period 3 becomes 2, then 3, with overtime still true.
        if ( ( IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON ) && ( IceHockey.shared_current_period == 3 ) &&
             ( IceHockey.shared_current_week >= 10 ) &&
             ( IceHockey.shared_score[0] == IceHockey.shared_score[1] ) ) {
          IceHockey.shared_current_period--;
          overtime = true;
        }
        // Regular-season trace: period 2 ends 1-1, so overtime is true, the period becomes 3 and
        // the period-end screen shows. On the next return the period is 3, so overtime is false,
        // the period becomes 4 and the game is over. That 4 reaches updateStandings as otResult,
        // which counts an overtime loss.
        IceHockey.shared_current_period++;
        if ( ( IceHockey.shared_current_period >= 3 ) && !overtime ) {
          if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON ) {
            if ( IceHockey.shared_current_week == 10 ) {
              // In week 10 the player has just finished one semifinal, and shared_game_id says
              // which one, so only the other is simulated here under the opposite game number.
              if ( IceHockey.shared_game_id == 0 ) {
                simulateGame( playoffSeeds[2], playoffSeeds[3], 1 );
              } else {
                simulateGame( playoffSeeds[0], playoffSeeds[1], 0 );
              }
              // Our semifinal's score goes into the pair at game_id*2; simulateGame in week 10
              // writes only the other pair.
              playoffScores[IceHockey.shared_game_id * 2] = IceHockey.shared_score[0];
              playoffScores[( IceHockey.shared_game_id * 2 ) + 1] = IceHockey.shared_score[1];
              IceHockey.shared_current_week++;
              game.saveRMS();
              loadScreen( screenNextWeek );
            } else if ( IceHockey.shared_current_week == 11 ) {
              finalScores[0] = IceHockey.shared_score[0];
              finalScores[1] = IceHockey.shared_score[1];
              // The final's winner goes to seasonCounter, which drawChampionLogo shows.
              // advanceSeason set shared_team_id from finalists in order, so score[0] belongs to
              // finalists[0], and any score not above the other gives the title to finalists[1].
              if ( finalScores[0] > finalScores[1] ) {
                IceHockey.seasonCounter = finalists[0];
              } else {
                IceHockey.seasonCounter = finalists[1];
              }
              IceHockey.shared_current_week++;
              // Seasons won rises only when the champion is the player's team.
              if ( IceHockey.seasonCounter == IceHockey.shared_our_team ) {
                IceHockey.shared_total_seasons_won++;
              }
              game.saveRMS();
              loadScreen( screenPlayoffResults );
            } else {
              // Regular week: our game goes into the standings and into season stats (column 1).
              // simulateOtherGames then plays the rest, advances the week and saves. Finally our
              // result is stored under our game id.
              updateStandings( IceHockey.shared_team_id[0], IceHockey.shared_score[0],
                               IceHockey.shared_team_id[1], IceHockey.shared_score[1],
                               IceHockey.shared_current_period );
              recordGameStats( IceHockey.shared_our_team, IceHockey.shared_current_period, false );
              simulateOtherGames();
              gameResults[IceHockey.shared_game_id][0] = IceHockey.shared_team_id[0];
              gameResults[IceHockey.shared_game_id][1] = IceHockey.shared_team_id[1];
              gameResults[IceHockey.shared_game_id][2] = IceHockey.shared_score[0];
              gameResults[IceHockey.shared_game_id][3] = IceHockey.shared_score[1];
              loadScreen( screenSchedule );
            }
          }
          // A quick game only adds to the quick-game stats column (fourPeriod true) and leaves the
          // standings alone.
          if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME ) {
            recordGameStats( IceHockey.shared_team_id[0], IceHockey.shared_current_period, true );
            game.saveRMS();
            loadScreen( screenStandings );
          }
        } else {
          // The game continues, so the season and quick-game modes each show their own interlude
          // screen, with the overtime sound only when an extra period follows.
          if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON ) {
            loadScreen( screenPeriodEnd );
          }
          if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME ) {
            loadScreen( screenGameEnd );
          }
          if ( overtime ) {
            game.playSound( IceHockey.SND_OVERTIME );
          }
        }
        break;
      }
      case 2: {
        if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON ) {
          loadScreen( screenSeasonEnd );
        }
        if ( IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME ) {
          loadScreen( screenMainMenu );
        }
        break;
      }
    }
  }
  
  /**
   * Clears every wrapped line and hides both logo sprites, leaving the lines array and sprite
   * fields null.
   */
  public final void release()
  {
    for ( int i = 0; i < lines.length; i++ ) {
      lines[i] = null;
    }
    lines   = null;
    leftTeamLogo.hide();
    leftTeamLogo = null;
    rightTeamLogo.hide();
    rightTeamLogo = null;
  }
  
  /**
   * The value stays as set until handleKey sets another one or a new SeasonScreen is built.
   */
  public static int getPendingAction()
  {
    return pendingAction;
  }
  
  /**
   * Draws a long team name, treating a '%' (char 37) as a marker for an inline image. The part
   * before the marker is drawn, a 10x4 slice of image 18 goes after it, and the rest follows. fixX
   * assumes the first part is centred on the canvas. For example, with a 176-wide canvas and a
   * 40-pixel first part, fixX = 88 + 20 + 2 = 110; the image is placed at 100 when justify is true
   * or 90 when false, so the clip shows image columns 10..19 or 20..29.
   */
  private static void drawTeamNames( Graphics g, int team, int x, int y, int anchor, boolean justify )
  {
    int s;
    if ( ( s = IceHockey.TeamNamesLong[team].indexOf( 37 ) ) == -1 ) {
      g.drawString( IceHockey.TeamNamesLong[team], x, y, anchor );
    } else {
      g.drawString( IceHockey.TeamNamesLong[team].substring( 0, s ), x, y, anchor );
      int fixX = IceHockey.canvasWidth / 2 + 
                 g.getFont().stringWidth( IceHockey.TeamNamesLong[team].substring( 0, s ) ) / 2 + 2;
      g.setClip( fixX, y, 10, 4 );
      g.drawImage( IceHockey.static_images[18], fixX - ( justify ? 10 : 20 ), y, 20 );
      // Restores a full-canvas clip so nothing drawn after the inline image is cut off.
      g.setClip( 0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight );
      // The tail starts 12 pixels past fixX: 10 for the image slice plus a 2-pixel gap.
      g.drawString( IceHockey.TeamNamesLong[team].substring( s + 1, IceHockey.TeamNamesLong[team].length() ), fixX + 12, y, anchor );
    }
  }
  
  /**
   * When finished, draws only image 26 over the whole screen. Otherwise it paints two background
   * bands, split at y 12, before drawScreen, so each screen starts from a clean background.
   */
  public final void paint( final Graphics g )
  {
    if ( finished == true ) {
      g.drawImage( IceHockey.static_images[26], 0, 0, 20 );
    } else {
      g.setColor( 0xC3E2FB );
      g.fillRect( 0, 0, IceHockey.canvasWidth, 12 );
      g.setColor( 0x90CAEA );
      g.fillRect( 0, 12, IceHockey.canvasWidth, IceHockey.canvasHeight - 12 );
      drawScreen( g );
    }
  }
  
  /**
   * Paints the screen frame. There are two top bands, the right-aligned title titleRightMargin
   * pixels from the right edge, stripes below contentTopY, the side-bar patch and table stripes,
   * and finally image 28 at the top-left over everything.
   */
  private void drawHeader( final Graphics g, final String title )
  {
    g.setColor( 0xc3e2fb );
    g.fillRect( 0, 0, IceHockey.canvasWidth, headerBottomY );
    g.setColor( 0x90caea );
    g.fillRect( 0, headerBottomY, IceHockey.canvasWidth, contentTopY - headerBottomY );
    g.setColor( headerTextColor );
    g.setFont( boldSmallFont );
    g.drawString( title, IceHockey.canvasWidth - titleRightMargin, titleY, Graphics.RIGHT | Graphics.TOP );
    // The stripe for colour i lies at contentTopY + i, so the six colours make a 6-pixel gradient.
    for ( int i = 0; i < headerStripeColors.length; i++ ) {
      g.setColor( headerStripeColors[i] );
      g.fillRect( 0, contentTopY + i, IceHockey.canvasWidth, 1 );
    }
    g.setColor( 0xc3e2f3 );
    g.fillRect( 0, contentTopY + headerStripeColors.length, IceHockey.canvasWidth, IceHockey.canvasHeight - (contentTopY + headerStripeColors.length) );
    g.fillRect( sideBarX+1, 29, 5, 25 );
    g.setColor( 0x90caea );
    g.fillRect( sideBarX, sideBarY, IceHockey.canvasWidth - sideBarX, IceHockey.canvasHeight - sideBarY );
    g.setColor( 0xc3e2f3 );
    g.fillRect( sideBarX, 29, 5, 25 );
    // Each table colour draws one horizontal line right from tableX and one vertical line down
    // from tableGridY, so the stripes form a corner frame; colour 0 lies at y 26 and x 13.
    for ( int i = 0; i < tableStripeColors.length; i++ ) {
      g.setColor( tableStripeColors[i] );
      g.fillRect( tableX, tableY+i, IceHockey.canvasWidth - tableX, 1 );
      g.fillRect( tableGridX+i, tableGridY, 1, IceHockey.canvasHeight - tableGridY );
    }
    g.drawImage( IceHockey.static_images[28], 0, 0, 20 );
    // Drawing the clipped corner image can leave a clip set, so it is reset before option rows and
    // opcodes draw.
    IceHockeyCanvas.resetClip( g );
  }
  
  /**
   * Switches to a screen: it sets screenId and resets the per-screen cursor, scroll and option
   * state, then copies the option count and both targets from the row. Because lineCount becomes
   * 0, drawScreen rewraps the text on the next paint.
   */
  private void loadScreen( final int index )
  {
    byte[] screen = screenTable[index];
    screenId      = index;
    // With sound unavailable, the options screen starts on row 1, matching the row handleKey skips
    // and drawScreen leaves blank.
    if ( !IceHockey.sound_option && ( screenId == screenOptions ) ) {
      optionIndex = 1;
    } else {
      optionIndex = 0;
    }
    lineCount = 0;
    scrollOffset = 0;
    // The team picker opens on cursor position 15 instead of 0.
    if ( index == screenTeamSelect ) {
      cursorIndex = 15;
    } else {
      cursorIndex = 0;
    }
    // Loading the exit screen ends any season in progress: our team becomes -1 and the week 0, and
    // both are saved. handleKey later checks that -1 to redirect the high-score target.
    if ( index == screenExit ) {
      IceHockey.shared_our_team = -1;
      IceHockey.shared_current_week = 0;
      game.saveRMS();
    }
    optionCount = screen[2];
    selectAction = screen[4];
    backAction = screen[5];
  }
  
  /**
   * The box is inset 10 pixels, with a black shadow 2 pixels down and right. The selected choice
   * is black and the other grey.
   */
  private void drawExitDialog( final Graphics g )
  {
    // All drawing is done by IceHockey.drawMenu; only dialogChoice comes from this class.
    IceHockey.drawMenu( g, dialogChoice, false );
  }
  
  private void drawScreen( final Graphics g )
  {
    //Does nothing if there's no screen to render
    if ( screenId < 0 ) return;
    int i, fixX, row_x, row_y, row_spacingY, u;
    int txt_clr, bgd_clr, shd_clr;
    // Each next option row is indented 6 pixels more than the one above, which gives the rows a
    // staircase.
    int row_gapX = 6;
    byte[] screen = screenTable[screenId];
    //Renders the exit dialog, then halts the render method
    if ( exitDialog == true ) {
      drawExitDialog( g );
      return;
    }
    //Sets Y offset for rows
    row_y = screen[3] + 15;
    //Defines default/base offset X for rows in row mode
    row_x = 60;
    // i starts at the first label/target pair and ends up at 6 + 2*optionCount, the first drawing
    // opcode. In aboutData optionCount is 0, so i stays 6, opcode 1 is read there and its text
    // index sits at 7.
    i = 6;
    //Draws the screen's header
    drawHeader( g, IceHockey.strings[screen[0]] );
    //Draws "next", on screens that have extra options
    if ( ( screen[1] & 2 ) > 0 ) {
      g.drawImage( IceHockey.static_images[16], IceHockey.canvasWidth - IceHockey.static_images[15].getWidth(), IceHockey.canvasHeight - IceHockey.static_images[15].getHeight(), 20 );
    }
    //Draws "back", on screens that have extra options
    if ( ( screen[1] & 1 ) > 0 ) {
      g.drawImage( IceHockey.static_images[15], 0, IceHockey.canvasHeight - IceHockey.static_images[16].getHeight(), 20 );
    }
    if ( optionCount > 0 ) {
      for ( int n = 0; n < optionCount; n++ ) {
        //String index of the option's label
        fixX = screen[i];
        //On the options screen the label follows the option's current value
        if ( screenId == screenOptions ) {
          // The option's value (0 or 1, as toggled in handleKey) is added to the label index, so
          // each option's two states use consecutive strings.
          if ( n == 0 ) {
            fixX += IceHockey.shared_option_sound;
          }
          if ( n == 1 ) {
            fixX += IceHockey.shared_option_periodlen;
          }
          if ( n == 2 ) {
            fixX += IceHockey.shared_option_cameramode;
          }
        }
        //Set the color scheme fot selection state
        if ( n == optionIndex ) {
          txt_clr = selectedTextColor;
          bgd_clr = selectedFillColor;
          shd_clr = selectedShadowColor;
        } else {
          txt_clr = unselectedTextColor;
          bgd_clr = unselectedFillColor;
          shd_clr = unselectedShadowColor;
        }
        // On the options screen with sound unavailable, the first row (i == 6) is not drawn, yet y
        // and x still advance, so the other rows keep their places.
        if ( IceHockey.sound_option || ( screenId != screenOptions || i != 6 ) ) {
          row_gapX = 6;
          int rect_heigth = Font.getDefaultFont().getHeight();
          //Render frame for column option of the row
          g.setColor( bgd_clr );
          // Each row is a bar from row_x to the right edge; the arc starts at 270 degrees and
          // sweeps 180 clockwise to round the bar's left end.
          g.fillRect( row_x, row_y, IceHockey.canvasWidth - row_x, rect_heigth );
          g.fillArc( row_x - 5, row_y, rect_heigth, rect_heigth, 270, -180 );
          g.setColor( shd_clr );
          // Two 1-pixel shadow lines run under the bar, the second one 2 pixels further right.
          g.fillRect( row_x, row_y + rect_heigth, IceHockey.canvasWidth - row_x, 1 );
          g.fillRect( row_x + 2, row_y + rect_heigth + 1, IceHockey.canvasWidth - row_x + 2, 1 );
          g.setColor( txt_clr );
          g.drawString( IceHockey.strings[fixX], IceHockey.canvasWidth - 2, row_y, Graphics.RIGHT | Graphics.TOP );
        }
        //Next row...
        i += 2;
        // Rows are 22 pixels apart. With screen[3] = 40 the three season-setup rows sit at y 55,
        // 77 and 99 and x 60, 66 and 72.
        row_y += 22;
        row_x = row_x + row_gapX;
      }
    }
    //NOTE: Rest of the rendering
    for ( ; i < screen.length; i++ ) {
      // Opcodes not listed here draw nothing, so a trailing noAction byte is passed over.
      switch ( screen[i] ) {
        case 0: //DRAW STATISTICS SCREEN
        case 8: {
          g.setFont( boldSmallFont );
          g.setColor( 0x000000 );
          row_spacingY = Font.getDefaultFont().getHeight();
          fixX = IceHockey.canvasWidth - 5;
          g.drawString( IceHockey.strings[IceHockey.STR_GamesPlayed], 22, 35 + row_spacingY, Graphics.LEFT | Graphics.TOP );
          // Opcode 8 reads column 1 of the totals and opcode 0 reads column 0, matching
          // recordGameStats, which writes season games to column 1 and quick games to column 0.
          g.drawString( "" + IceHockey.shared_total_games_played[( ( screen[i] == 8 ) ? 1 : 0 )], fixX, 35 + row_spacingY, Graphics.RIGHT | Graphics.TOP );
          g.drawString( IceHockey.strings[( ( screen[i] == 8 ) ? IceHockey.STR_SeasonsWon : IceHockey.STR_ChallengesWon )], 22, 35 + ( row_spacingY * 2 ), Graphics.LEFT | Graphics.TOP );
          g.drawString( "" + IceHockey.shared_total_games_won[( ( screen[i] == 8 ) ? 1 : 0 )], fixX, 35 + ( row_spacingY * 2 ), Graphics.RIGHT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_LossesOT], 22, 35 + ( row_spacingY * 3 ), Graphics.LEFT | Graphics.TOP );
          g.drawString( "" + IceHockey.shared_total_games_lost[( ( screen[i] == 8 ) ? 1 : 0 )] + "(" + IceHockey.shared_total_games_otlost[( ( screen[i] == 8 ) ? 1 : 0 )] + ")", fixX, 35 + ( row_spacingY * 3 ), Graphics.RIGHT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_Ties], 22, 35 + ( row_spacingY * 4 ), Graphics.LEFT | Graphics.TOP );
          g.drawString( "" + IceHockey.shared_total_games_tied[( ( screen[i] == 8 ) ? 1 : 0 )], fixX, 35 + ( row_spacingY * 4 ), Graphics.RIGHT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_GoalsFor], 22, 35 + ( row_spacingY * 5 ), Graphics.LEFT | Graphics.TOP );
          g.drawString( "" + IceHockey.shared_total_goals_for[( ( screen[i] == 8 ) ? 1 : 0 )], fixX, 35 + ( row_spacingY * 5 ), Graphics.RIGHT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_GoalsAgainst], 22, 35 + ( row_spacingY * 6 ), Graphics.LEFT | Graphics.TOP );
          g.drawString( "" + IceHockey.shared_total_goals_against[( ( screen[i] == 8 ) ? 1 : 0 )], fixX, 35 + ( row_spacingY * 6 ), Graphics.RIGHT | Graphics.TOP );
          if ( screen[i] == 8 ) {
            // Only the opcode-8 table has this extra eighth row.
            g.drawString( "Seasons Won", 22, 35 + ( row_spacingY * 7 ), Graphics.LEFT | Graphics.TOP );
            g.drawString( "" + IceHockey.shared_total_seasons_won, fixX, 35 + ( row_spacingY * 7 ), Graphics.RIGHT | Graphics.TOP );
          }
          g.setColor( unselectedTextColor );
          // Separator lines start 1 pixel above the second text row: 7 lines for opcode 8 and 6
          // otherwise, one per row after the first.
          for ( int b = 0, d = 35 + ( row_spacingY * 2 ) - 1; b < ( ( screen[i] == 8 ) ? 7 : 6 ); b++, d = d + row_spacingY ) {
            g.drawLine( 22, d, fixX, d );
          }
          break;
        }
        case 1: { //DRAW INSTRUCTIONS SCREEN
          // Wraps the text only while lineCount is 0; loadScreen clears it, so each screen's text
          // is wrapped once per visit.
          if ( lineCount == 0 ) {
            wrapText( screen[i + 1] );
          }
          g.setColor( 0xffffff );
          g.setFont( boldSmallFont );
          // Seven lines are drawn from scrollOffset, starting at y 47 and stepping by lineHeight.
          int d, w, j = scrollOffset, b = 47;
          for ( u = 0; u < 7; u++ ) {
            // '~' in stored lines becomes '#', and the change is written back into lines.
            lines[j] = lines[j].replace( '~', '#' );
            // A '%' marks an inline image, as in drawTeamNames. Here the text is left-aligned, so
            // the image goes at x 22 plus the width of the text before the marker.
            if ( ( w = lines[j].indexOf( 37 ) ) == -1 ) {
              g.drawString( lines[j].replace( '~', '#' ), 22, b, Graphics.LEFT | Graphics.TOP );
            } else {
              g.drawString( lines[j].substring( 0, w ), 22, b, Graphics.LEFT | Graphics.TOP );
              d = 22 + boldSmallFont.stringWidth( lines[j].substring( 0, w ) );
              g.setClip( d, b, 10, 4 );
              g.drawImage( IceHockey.static_images[18], d, b, 20 );
              g.setClip( 0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight );
              g.drawString( lines[j].substring( w + 1, lines[j].length() ), d + 12, b, Graphics.LEFT | Graphics.TOP );
            }
            b += lineHeight;
            j++;
          }
          // The up arrow shows when lines are hidden above, and the down arrow when more than
          // seven lines remain below the window.
          if ( scrollOffset > 0 ) {
            g.drawImage( IceHockey.static_images[29], IceHockey.canvasWidth / 2, 33, Graphics.HCENTER | Graphics.TOP );
          }
          if ( scrollOffset < ( lineCount - 7 ) ) {
            g.drawImage( IceHockey.static_images[30], IceHockey.canvasWidth / 2, IceHockey.canvasHeight - 10, Graphics.HCENTER | Graphics.TOP );
          }
          //Skips the text index too
          i++;
          break;
        }
        case 2: { //DRAW PREVIEW TEAMS
          // t is the previewed team id; b is the left edge of a 37-pixel logo box placed 18 pixels
          // left of the canvas centre.
          int t = teamOrder[cursorIndex];
          int b = IceHockey.canvasWidth / 2 - 18;
          g.setColor( 0x8c8c8c );
          g.fillRect( b + 1, 75, 37, 37 );
          g.setColor( 0xffffff );
          g.fillRect( b, 74, 37, 37 );
          g.setFont( plainSmallFont );
          g.setColor( unselectedTextColor );
          drawTeamNames( g, t, IceHockey.canvasWidth / 2, 50, Graphics.HCENTER | Graphics.TOP, false );
          // Teams 0..14 use logo image 21 and teams 15..29 use image 22, with the team number
          // modulo 15 as the frame; team 17 uses image 22, frame 2.
          int logo = 21 + t / 15;
          leftTeamLogo.frame = ( t < 15 ) ? t : t - 15;
          leftTeamLogo.setPosition( b, 75 );
          leftTeamLogo.paintTiled( IceHockey.static_images[logo], g, 15 );
          IceHockeyCanvas.resetClip( g );
          g.drawImage( IceHockey.static_images[17], ( IceHockey.canvasWidth / 2 ) - 25, 88, Graphics.HCENTER | Graphics.TOP );
          g.drawImage( IceHockey.static_images[31], ( IceHockey.canvasWidth / 2 ) + 25, 88, Graphics.HCENTER | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_SPEED], 20, 125, Graphics.LEFT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_POWER], 20, 125 + lineHeight, Graphics.LEFT | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_ACCURACY], 20, 125 + 2 * lineHeight, Graphics.LEFT | Graphics.TOP );
          // Each rating averages three stat columns (0, 3 and 6 for the first line, then 1, 4, 7
          // and 2, 5, 8) with integer division. Stats of 3, 4 and 4 give 11 / 3 = 3 stars.
          drawRating( g, 125, ( IceHockey.TeamStats[t][0] + IceHockey.TeamStats[t][3] + IceHockey.TeamStats[t][6] ) / 3 );
          drawRating( g, 125 + lineHeight, ( IceHockey.TeamStats[t][1] + IceHockey.TeamStats[t][4] + IceHockey.TeamStats[t][7] ) / 3 );
          drawRating( g, 125 + 2 * lineHeight, ( IceHockey.TeamStats[t][2] + IceHockey.TeamStats[t][5] + IceHockey.TeamStats[t][8] ) / 3 );
          break;
        }
        case 3: { //DRAW MATCH TEAMS
          g.setFont( plainSmallFont );
          g.setColor( unselectedTextColor );
          // The period label is the string at STR_1stPeriod plus the 0-based period index.
          g.drawString( IceHockey.strings[IceHockey.STR_1stPeriod + IceHockey.shared_current_period], IceHockey.canvasWidth / 2, 41, Graphics.HCENTER | Graphics.TOP );
          drawMatchup( g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0], IceHockey.shared_score[1], 100, true );
          break;
        }
        case 4: {
          drawWeekTitle( g );
          break;
        }
        case 5: { //DRAW GAME FINAL
          drawMatchup( g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0], IceHockey.shared_score[1], 100, true );
          break;
        }
        case 6: { //DRAW GAME FINAL WITH TEXT
          drawMatchup( g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0], IceHockey.shared_score[1], 100, true );
          g.setFont( plainSmallFont );
          g.setColor( unselectedTextColor );
          g.drawString( IceHockey.strings[IceHockey.STR_youlost], IceHockey.canvasWidth / 2, 100, Graphics.HCENTER | Graphics.TOP );
          break;
        }
        case 7: { //DRAW GAME FINAL WITH TWO TEXT LINES
          drawMatchup( g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0], IceHockey.shared_score[1], 100, true );
          g.setFont( plainSmallFont );
          g.setColor( unselectedTextColor );
          g.drawString( IceHockey.strings[IceHockey.STR_congratulations], IceHockey.canvasWidth / 2, 95, Graphics.HCENTER | Graphics.TOP );
          g.drawString( IceHockey.strings[IceHockey.STR_challengewon], IceHockey.canvasWidth / 2, 95 + 12, Graphics.HCENTER | Graphics.TOP );
          break;
        }
        case 9: { //DRAW STANDINGS TABLE
          drawStandings( g );
          break;
        }
        case 10: {
          drawLastGame( g );
          break;
        }
        case 11: { //DRAW PLAYOFF MATCHUP HEADER
          // The week reaches 12 right after the final is settled, so from then on this shows the
          // final rather than a semifinal.
          drawWeekHeader( g, ( IceHockey.shared_current_week < 12 ) );
          break;
        }
        case 12: {
          drawChampionLogo( g );
          break;
        }
      }
    }
  }
  
  /**
   * Shows one division's table: its five standings rows are sorted ascending by standingKey with a
   * bubble sort, then drawn from the last element so the best key comes first. Columns are GP, W,
   * L, T, OTL and PTS from standings columns 1..4 and points.
   */
  private void drawStandings( final Graphics g )
  {
    int y = headerHeight + 30;
    // BEGIN Reordering standings
    int row = cursorIndex * 5, s[] = new int[5], t[] = new int[5], i, j, f;
    for ( i = 0; i < 5; i++ ) {
      s[i] = standingKey( IceHockey.standings[row + i][0] );
      t[i] = IceHockey.standings[row + i][0];
    }
    for ( i = 0; i < 4; i++ ) {
      for ( j = 0; j < 4 - i; j++ ) {
        // Team ids in t move together with their keys in s, so after sorting t[4] holds the
        // best-ranked team.
        if ( s[j] > s[j+1] ) {
          f = s[j + 1];
          s[j + 1] = s[j];
          s[j] = f;
          f = t[j + 1];
          t[j + 1] = t[j];
          t[j] = f;
        }
      }
    }
    // END Reordering standings
    g.setColor( 0x040204 );
    g.setFont( boldSmallFont );
    g.drawString( IceHockey.strings[IceHockey.STR_AtlanticDivision+cursorIndex], centerX, y-4, Graphics.HCENTER | Graphics.TOP );
    g.drawImage( IceHockey.static_images[17], originX + 25, y, Graphics.LEFT | Graphics.TOP );
    g.drawImage( IceHockey.static_images[31], ( IceHockey.canvasWidth - 25 ) - IceHockey.static_images[17].getWidth(), y, Graphics.LEFT | Graphics.TOP );
    String[] columnLabels = { "GP", "W", "L", "T", "OTL", "PTS" };
    int k, p;
    for ( k = 0; k < 6; k++ ) {
      g.setColor( 0x658da3 );
      // Header cells are 21 pixels wide at a 22-pixel pitch from x 39, and each label is centred
      // 11 pixels in.
      g.fillRect( 39 + ( k * 22 ), 70, 21, lineHeight );
      g.setColor( 0xffffff );
      g.setFont( plainSmallFont );
      g.drawString( columnLabels[k], 50 + ( k * 22 ), 70, Graphics.HCENTER | Graphics.TOP );
    }
    for ( k = 0; k < 5; k++ ) {
      p = t[4-k];
      g.setFont( plainSmallFont );
      g.setColor( 0x6b423d );
      // The player's team name is drawn in selectedTeamColor.
      if ( IceHockey.standings[p][0] == IceHockey.shared_our_team ) {
        g.setColor( selectedTeamColor );
      }
      g.drawString( IceHockey.TeamNamesShort[p], 20, 90 + ( k * 22 ), Graphics.LEFT | Graphics.TOP );
      g.setColor( 0x040204 );
      g.setFont( plainSmallFont );
      // GP is W + L + T; an overtime loss already counts in L through updateStandings, so it is
      // not added twice.
      g.drawString( "" + ( IceHockey.standings[p][1] + IceHockey.standings[p][2] + IceHockey.standings[p][3] ), 51, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + IceHockey.standings[p][1], 73, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + IceHockey.standings[p][2], 95, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + IceHockey.standings[p][3], 117, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + IceHockey.standings[p][4], 139, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + points( p ), 161, 90 + ( k * 22 ), Graphics.HCENTER | Graphics.TOP );
    }
  }
  
  /**
   * Draws two team logos in 37-pixel boxes either side of centre image 20, with short names above
   * and, when detailed, scores below. With a 176-wide canvas cx = 88, so the box centres are at x1
   * = 55 and x2 = 121. The grey box drawn 1 pixel lower and to the right acts as a shadow.
   */
  private void drawMatchup( final Graphics g, final int home, final int away, final int home_score, final int away_score, final int posY, final boolean detailed )
  {
    int cx = IceHockey.canvasWidth / 2;
    g.drawImage( IceHockey.static_images[20], cx, posY - ( IceHockey.static_images[20].getHeight() / 2 ), Graphics.HCENTER | Graphics.TOP );
    g.setColor( 0x195b80 );
    g.fillRect( cx, ( posY - ( IceHockey.static_images[20].getHeight() / 2 ) ) - 4 - 18, 1, 18 );
    g.fillRect( cx, posY + ( IceHockey.static_images[20].getHeight() / 2 ) + 4, 1, 18 );
    int x1 = ( cx - 15 ) - 18;
    int x2 = ( cx + 15 ) + 18;
    g.setColor( 0x8c8c8c );
    g.fillRect( ( x1 - 18 ) + 1, ( posY + 1 ) - 18, 37, 37 );
    g.fillRect( ( x2 - 18 ) + 1, ( posY + 1 ) - 18, 37, 37 );
    g.setColor( 0xffffff );
    g.fillRect( x1 - 18, posY - 18, 37, 37 );
    g.fillRect( x2 - 18, posY - 18, 37, 37 );
    // Logo image and frame come from the team id as in the preview: image 21 plus id / 15, frame
    // id modulo 15.
    int t = 21 + home / 15;
    leftTeamLogo.setPosition( x1 - 18, posY - 18 );
    leftTeamLogo.frame = ( home < 15 ) ? home : home - 15;
    leftTeamLogo.paintTiled( IceHockey.static_images[t], g, 15 );
    t = 21 + away / 15;
    rightTeamLogo.setPosition( x2 - 18, posY - 18 );
    rightTeamLogo.frame = ( away < 15 ) ? away : away - 15;
    rightTeamLogo.paintTiled( IceHockey.static_images[t], g, 15 );
    IceHockeyCanvas.resetClip( g );
    // Names sit 20 pixels above posY by the current font's height; scores sit 30 pixels below
    // posY.
    int txt_H = g.getFont().getHeight();
    g.setColor( 0x040204 );
    g.drawString( IceHockey.TeamNamesShort[home], x1, ( posY - 20 ) - txt_H, Graphics.HCENTER | Graphics.TOP );
    g.drawString( IceHockey.TeamNamesShort[away], x2, ( posY - 20 ) - txt_H, Graphics.HCENTER | Graphics.TOP );
    if ( detailed == true ) {
      int scoreY = posY + 30;
      g.setColor( 0x6b423d );
      g.drawString( "" + home_score, x1, scoreY, Graphics.HCENTER | Graphics.TOP );
      g.drawString( "" + away_score, x2, scoreY, Graphics.HCENTER | Graphics.TOP );
    }
  }
  
  /**
   * Draws one image per star from 12 pixels inside the right edge, moving 12 pixels left each
   * time; a count of zero or less draws nothing.
   */
  private static void drawRating( final Graphics g, final int posY, final int stars )
  {
    int x = IceHockey.canvasWidth - 12;
    for ( int i = 0; i < stars; i++ ) {
      g.drawImage( IceHockey.static_images[19], x, posY, Graphics.LEFT | Graphics.TOP );
      x -= 12;
    }
  }
  
  /**
   * Handles one key press. The exit dialog, when open, takes every key. Otherwise the soft left,
   * fire and 5 keys apply per-screen effects and follow the option or select target. Soft right
   * goes back, left and right move the team, division or page cursor, and up and down move the
   * option highlight and the text scroll.
   */
  public final void handleKey( final int key, final int action )
  {
    byte[] screen   = screenTable[screenId];
    int screenFlag = noAction;
    if ( finished == true ) return;
    // In the dialog, confirming with choice 0 finishes the screen; with choice 1 it closes the
    // dialog and posts 3.
    if ( exitDialog == true ) {
      if ( ( key == keySoftLeft ) || ( key == keyFire ) || ( key == Canvas.KEY_NUM5 ) ) {
        if ( dialogChoice == 0 ) {
          finished = true;
          exitResult = 0;
        } else {
          exitDialog = false;
          pendingAction = 3;
        }
      }
      if ( ( action == Canvas.UP ) || ( action == Canvas.KEY_NUM2 ) || ( action == Canvas.DOWN ) || ( action == Canvas.KEY_NUM8 ) ) {
        dialogChoice = ( dialogChoice + 1 ) % 2;
      }
      return;
    }
    //NOTE: Navigation keys
    if ( ( key == keySoftLeft ) || ( key == keyFire ) || ( key == Canvas.KEY_NUM5 ) ) {
      //BEGIN Custom functionality
      if ( screenId == screenSelectHomeTeam ) { IceHockey.shared_team_id[0] = teamOrder[cursorIndex]; } //Selected home team
      // Picking the away team also resets the period and both scores so the match starts fresh.
      if ( screenId == screenTeamSelect ) { IceHockey.shared_team_id[1] = teamOrder[cursorIndex]; 
        IceHockey.shared_current_period = 0;
        IceHockey.shared_score[0] = 0;
        IceHockey.shared_score[1] = 0;
      } //Selected away team
      // Starting from these screens plays a quick game; pendingAction 1 asks the owner to start
      // it.
      if ( ( screenId == screenGameStart ) || ( screenId == screenGameEnd ) ) {
         IceHockey.shared_gametype = IceHockey.GAMETYPE_QUICKGAME;
         pendingAction = 1;
      }
      // Starting a season clears season variables and stats, records the chosen team as ours and
      // zeroes the period, week and scores.
      if ( screenId == screenSelectOurTeam ) {
        IceHockey.shared_current_period = 0;
        IceHockey.shared_current_week = 0;
        game.resetSeasonVars();
        game.resetSeasonStats();
        IceHockey.shared_our_team = teamOrder[cursorIndex];
        IceHockey.shared_score[0] = 0;
        IceHockey.shared_score[1] = 0;
      } //Selected start season
      // Starting from these screens plays the season game.
      if ( ( screenId == screenOnePlayerGame ) || ( screenId == screenPeriodEnd ) ) {
        IceHockey.shared_gametype = IceHockey.GAMETYPE_SEASON;
        pendingAction = 1;
      }
      //END Custom functionality
      if ( optionCount > 0 ) { screenFlag = screen[( 6 + ( optionIndex * 2 ) ) + 1]; }
      // A set selectAction overrides the highlighted option's target (the byte after its label, at
      // 6 + optionIndex*2 + 1).
      if ( selectAction != noAction ) { screenFlag = selectAction; }
      // From the season-end screen, the one-player target advances the season instead;
      // advanceSeason loads the next screen itself, so this returns straight after saving.
      if ( ( screenId == screenSeasonEnd ) && ( screenFlag == screenOnePlayerGame ) ) {
        IceHockey.shared_current_period = 0;
        IceHockey.shared_score[0] = 0;
        IceHockey.shared_score[1] = 0;
        advanceSeason(); //Advance to the next week
        game.saveRMS();
        return;
      }
      // With no season in progress (our team -1), the high-score target is redirected to the
      // continue screen.
      if ( ( screenFlag == screenHighScores ) && ( IceHockey.shared_our_team == -1 ) ) {
        screenFlag = screenContinue;
      }
      // Each option cycles 0, 1, 0, picked by the highlighted row; the screen stays the same.
      if ( screenFlag == toggleAction ) {
        screenFlag = noAction;
        if ( optionIndex == 0 ) {
          if ( ++IceHockey.shared_option_sound > 1 ) {
            IceHockey.shared_option_sound = 0;
          }
        }
        if ( optionIndex == 1 ) {
          if ( ++IceHockey.shared_option_periodlen > 1 ) {
            IceHockey.shared_option_periodlen = 0;
          }
        }
        if ( optionIndex == 2 ) {
          if ( ++IceHockey.shared_option_cameramode > 1 ) {
            IceHockey.shared_option_cameramode = 0;
          }
        }
      }
      if ( screenFlag != noAction ) {
        loadScreen( screenFlag );
      }
      // Selecting on the main menu with no target posts request 2 to the owner.
      if ( screenId == screenMainMenu ) {
        if ( screenFlag == noAction ) {
          pendingAction = 2;
        }
      }
    }
    // On the main menu, soft right posts 2 and returns; on options it first saves the settings;
    // elsewhere it follows the back target if there is one.
    if ( key == keySoftRight ) {
      if ( screenId == screenMainMenu ) {
        pendingAction = 2; return;
      }
      if ( screenId == screenOptions ) {
        game.saveRMS();
      }
      if ( backAction != noAction ) {
        loadScreen( backAction );
      }
    }
    //NOTE: Row select buttons navigation
    if ( ( action == Canvas.LEFT ) || ( action == Canvas.KEY_NUM4 ) ) {
      // The schedule screen pages through (division, game) pairs. Left from division 0, first game
      // goes to division 5, second game; left from a second game stays in the division and shows
      // the first.
      if ( screenId == screenSchedule ) {
        if ( !secondPage ) cursorIndex--;
        cursorIndex = ( cursorIndex < 0 ) ? 5 : cursorIndex;
        secondPage = !secondPage;
      } else if ( screenId == screenNextWeek ) {
        secondPage = !secondPage;
      } else if ( --cursorIndex < 0 ) {
        if ( screenId == screenGameOver ) {
          cursorIndex = 5;
        } else {
          cursorIndex = 29;
        }
      }
    }
    if ( ( action == Canvas.RIGHT ) || ( action == Canvas.KEY_NUM6 ) ) {
      if ( screenId == screenSchedule ) {
        if ( secondPage ) cursorIndex++;
        cursorIndex = ( cursorIndex > 5 ) ? 0 : cursorIndex;
        secondPage = !secondPage;
      } else if ( screenId == screenNextWeek ) {
        secondPage = !secondPage;
      } else if ( ++cursorIndex >= ( ( screenId == screenGameOver ) ? 6 : 30 ) ) {
        cursorIndex = 0;
      }
    }
    //NOTE: Row slide buttons navigation
    if ( action == Canvas.UP || action == Canvas.KEY_NUM2 ) {
      if ( optionIndex > 0  && optionCount > 0 ) { optionIndex--; }
      if ( lineCount > 0 && scrollOffset > 0  ) {
        scrollOffset--;
      }
    }
    if ( action == Canvas.DOWN || action == Canvas.KEY_NUM8 ) {
      if ( optionIndex < ( optionCount - 1)  && optionCount > 0 ) { optionIndex++; }
      // Scrolling stops when the last line fills the bottom of the 7-line window; 10 lines allow
      // offsets 0..3.
      if ( lineCount > 0 && scrollOffset < ( lineCount - 7 ) ) {
        scrollOffset++;
      }
    }
    //BEGIN Removing sound options
    if ( screenId == screenOptions ) {
      // With sound unavailable the highlight can never rest on the sound row, even after up moves
      // it there.
      if ( ( optionIndex == 0 ) && ( !IceHockey.sound_option ) ) {
        optionIndex = 1;
      }
    }
    //END Removing sound options
  }
  
  /**
   * Breaks the string at msgIndex into lines no wider than the canvas minus 20 pixels, in
   * boldSmallFont, storing them in lines and their count in lineCount. It moves from space to
   * space, extending the candidate line until it is too wide, then emits the text up to the
   * previous space. A '#' forces a break.
   */
  private void wrapText ( final int msgIndex )
  {
    try {
      String text = IceHockey.strings[msgIndex], line;
      int strLen = text.length(), startIndex = 0, currIndex = 0, idIndex = 0, lineIndex = 0, wI;
      int strW = 0, maxW = IceHockey.canvasWidth - 20;
      Font gameFont = boldSmallFont;
      while ( true ) {
        // currIndex is the previous space (0 at the start) and is where an overlong line gets cut.
        currIndex = idIndex;
        // Past the last space, the tail is cut once more at the previous space if it is still too
        // wide, and the rest is emitted below.
        if ( ( idIndex = text.indexOf( " ", currIndex + 1 ) ) == -1 ) {
          //No more spaces: split the tail once more if it is too wide
          if ( gameFont.stringWidth( text.substring( startIndex, strLen ) ) > maxW ) {
            lines[lineIndex++] = text.substring( startIndex, currIndex );
            startIndex = currIndex + 1;
          }
          currIndex = strLen;
        } else {
          line = text.substring( startIndex, idIndex );
          //'#' forces a line break
          if ( ( wI = line.indexOf( '#' ) ) != -1 ) {
            lines[lineIndex++] = line.substring( 0, wI );
            // A line that is exactly "Version" gets the application's MIDlet-Version property
            // appended.
            if ( line.substring( 0, wI ).equals( "Version" ) ) {
              lines[lineIndex - 1] = lines[lineIndex - 1] + " " + ( (MIDlet) game ).getAppProperty( "MIDlet-Version" );
            }
            startIndex += wI + 1;
            idIndex = startIndex;
            strW = 0;
          } else {
            strW = gameFont.stringWidth( line );
          }
          // While the candidate still fits, the loop keeps looking for the next space; otherwise
          // it falls through and emits up to the previous space.
          if ( strW <= maxW ) {
            continue;
          }
        }
        lines[lineIndex++] = text.substring( startIndex, currIndex );
        // Wrapping ends once the next start passes the end of the text, and only then is lineCount
        // set.
        if ( ( startIndex = currIndex + 1 ) > strLen ) {
          lineCount = lineIndex;
          return;
        }
      }
    } catch ( Exception e ) {
      // Any exception, such as a 116th line, ends wrapping with lineCount unchanged, so drawScreen
      // tries again on the next paint.
      return;
    }
  }
  
  /**
   * Finds both teams by the id in column 0 of the 30 rows and adds the result. Goals go to column
   * 5; a tie adds to column 3, a win to column 1 and a loss to column 2. A loss with otResult 4
   * also adds to column 4, so a 2-3 game that needed a fourth period gives the losing team a loss,
   * an overtime loss and 2 goals.
   */
  private static void updateStandings( final int home, final int home_score, final int away, final int away_score, final int otResult )
  {
    for ( int i = 0; i < 30; i++ ) {
      if ( IceHockey.standings[i][0] == home ) {
        IceHockey.standings[i][5] += home_score;
        if ( home_score == away_score) {
          IceHockey.standings[i][3]++;
        }
        if ( home_score < away_score ) {
          IceHockey.standings[i][2]++;
          if ( otResult == 4 ) {
            IceHockey.standings[i][4]++;
          }
        }
        if ( home_score > away_score ) { IceHockey.standings[i][1]++; }
      }
      if ( IceHockey.standings[i][0] == away ) {
        IceHockey.standings[i][5] += away_score;
        if ( away_score == home_score) {
          IceHockey.standings[i][3]++;
        }
        if ( away_score < home_score ) {
          IceHockey.standings[i][2]++;
          if ( otResult == 4 ) {
            IceHockey.standings[i][4]++;
          }
        }
        if ( away_score > home_score ) { IceHockey.standings[i][1]++; }
      }
    }
  }
  
  /**
   * Adds one game to the player's career totals. Scores are first flipped so home_score is always
   * ourTeam's score. Column 0 holds quick games (fourPeriod true) and column 1 holds season games.
   * The method returns without change if ourTeam played neither side.
   */
  private static void recordGameStats( final int ourTeam, final int otResult, final boolean fourPeriod )
  {
    int home_score = 0, away_score = 0;
    if ( IceHockey.shared_team_id[0] == ourTeam ) {
      home_score = IceHockey.shared_score[0];
      away_score = IceHockey.shared_score[1];
    } else if ( IceHockey.shared_team_id[1] == ourTeam ) {
      home_score = IceHockey.shared_score[1];
      away_score = IceHockey.shared_score[0];
    } else return;
    IceHockey.shared_total_games_played[( ( fourPeriod ) ? 0 : 1 )]++;
    IceHockey.shared_total_goals_for[( ( fourPeriod ) ? 0 : 1 )] += home_score;
    IceHockey.shared_total_goals_against[( ( fourPeriod ) ? 0 : 1 )] += away_score;
    if ( home_score == away_score ) {
      IceHockey.shared_total_games_tied[( ( fourPeriod ) ? 0 : 1 )]++;
    }
    if ( home_score < away_score ) {
      IceHockey.shared_total_games_lost[( ( fourPeriod ) ? 0 : 1 )]++;
      if ( otResult == 4 ) {
        IceHockey.shared_total_games_otlost[( ( fourPeriod ) ? 0 : 1 )]++;
      }
    }
    if ( home_score > away_score ) { IceHockey.shared_total_games_won[( ( fourPeriod ) ? 0 : 1 )]++; }
  }
  
  /**
   * Ranks by points first, then wins, then column 5 goals; 5 wins, 1 tie and 2 overtime losses
   * with 30 goals give 13*10000 + 500 + 30 = 130530. The order holds while wins and goals stay
   * below 100.
   */
  private static int standingKey( final int team )
  {
    int s = ( points( team ) * 10000 ) + ( IceHockey.standings[team][1] * 100 ) + IceHockey.standings[team][5];
    return s;
  }
  
  /**
   * Two points a win, one a tie, one an overtime loss: 5, 1 and 2 give 13.
   */
  private static int points( final int team )
  {
    int s = ( IceHockey.standings[team][1] * 2 ) + IceHockey.standings[team][3] + IceHockey.standings[team][4];
    return s;
  }
  
  /**
   * Moves the season on from the current week. Week 10 seeds the semifinals, week 11 decides the
   * finalists, week 12 shows the champions, and any other week finds the player's scheduled game.
   * If the player has a game, the one-player screen loads; otherwise the rest of the games are
   * simulated.
   */
  private void advanceSeason()
  {
    int b, t, o;
    boolean nextGame = false;
    if ( ( o = IceHockey.shared_current_week ) == 10 ) {
      pickPlayoffTeams();
      b = playoffSeeds[0];
      t = playoffSeeds[1];
      // When our team is in a semifinal, the match teams and game id are set; the constructor
      // later uses that id to simulate the other semifinal.
      if ( ( b == IceHockey.shared_our_team ) || ( t == IceHockey.shared_our_team ) ) {
        nextGame = true;
        IceHockey.shared_team_id[0] = b;
        IceHockey.shared_team_id[1] = t;
        IceHockey.shared_game_id = 0;
      }
      b = playoffSeeds[2];
      t = playoffSeeds[3];
      if ( ( b == IceHockey.shared_our_team ) || ( t == IceHockey.shared_our_team ) ) {
        nextGame = true;
        IceHockey.shared_team_id[0] = b;
        IceHockey.shared_team_id[1] = t;
        IceHockey.shared_game_id = 1;
      }
      if ( nextGame == true ) {
        loadScreen( screenOnePlayerGame );
      } else simulateOtherGames();
    } else if ( o == 11 ) {
      if ( playoffScores[0] > playoffScores[1] ) {
        finalists[0] = playoffSeeds[0];
      } else {
        finalists[0] = playoffSeeds[1];
      }
      if ( playoffScores[2] > playoffScores[3] ) {
        finalists[1] = playoffSeeds[2];
      } else {
        finalists[1] = playoffSeeds[3];
      }
      nextGame = ( ( finalists[0] == IceHockey.shared_our_team ) || ( finalists[1] == IceHockey.shared_our_team ) );
      if ( nextGame == true ) {
        IceHockey.shared_team_id[0] = finalists[0];
        IceHockey.shared_team_id[1] = finalists[1];
        loadScreen( screenOnePlayerGame );
      } else simulateOtherGames();
    } else if ( o == 12 ) {
      loadScreen( screenChampions );
      return;
    } else {
      // Scans all six divisions for our game among the week's two pairs; game id j*2 or j*2 + 1
      // matches the gameResults row the constructor fills afterwards.
      for ( int j = 0; j < 6; j++ ) {
        b = IceHockey.standings[( j * 5 ) + homeScheduleIndex[o * 2]][0];
        t = IceHockey.standings[( j * 5 ) + awayScheduleIndex[o * 2]][0];
        int b1 = IceHockey.standings[( j * 5 ) + homeScheduleIndex[( o * 2 ) + 1]][0];
        int t1 = IceHockey.standings[( j * 5 ) + awayScheduleIndex[( o * 2 ) + 1]][0];
        if ( ( b == IceHockey.shared_our_team ) || ( t == IceHockey.shared_our_team ) ) {
          nextGame = true;
          IceHockey.shared_team_id[0] = b;
          IceHockey.shared_team_id[1] = t;
          IceHockey.shared_game_id = j * 2;
        }
        if ( ( b1 == IceHockey.shared_our_team ) || ( t1 == IceHockey.shared_our_team ) ) {
          nextGame = true;
          IceHockey.shared_team_id[0] = b1;
          IceHockey.shared_team_id[1] = t1;
          IceHockey.shared_game_id = ( j * 2 ) + 1;
        }
      }
      if ( nextGame == true ) {
        loadScreen( screenOnePlayerGame );
      } else simulateOtherGames();
      return;
    }
  }
  
  /**
   * Makes up one result and stores it for the week in progress: semifinal scores in week 10, final
   * scores and champion in week 11, standings and gameResults otherwise.
   */
  private static void simulateGame( final int home, final int away, final int gameNumber )
  {
    int home_score, away_score;
    int otResult = 3;
    int w = IceHockey.shared_current_week;
    // abs of nextInt() % 4 gives 0..3, since the remainder can be negative.
    home_score = java.lang.Math.abs( MatchScreen.sharedRandom.nextInt() % 4 );
    away_score = java.lang.Math.abs( MatchScreen.sharedRandom.nextInt() % 4 );
    // A tie gives one side 0..2 more goals and marks the game as overtime (otResult 4). When 0 is
    // added the tie stands, and updateStandings records it as a tie.
    if ( home_score == away_score ) {
      int o = java.lang.Math.abs( MatchScreen.sharedRandom.nextInt() % 2 );
      int p = java.lang.Math.abs( MatchScreen.sharedRandom.nextInt() % 3 );
      if ( o == 0 ) {
        home_score += p;
      } else {
        away_score += p;
      }
      otResult = 4;
    }
    // Playoff games cannot end level: the lowest random bit picks which side gets the deciding
    // goal.
    if ( w == 10 ) {
      if ( home_score == away_score ) {
        int r = MatchScreen.sharedRandom.nextInt();
        if ( ( r & 1 ) > 0 ) {
          home_score++;
        } else away_score++;
      }
      playoffScores[gameNumber * 2] = home_score;
      playoffScores[( gameNumber * 2 ) + 1] = away_score;
    } else if ( w == 11 ) {
      if ( home_score == away_score ) {
        int r = MatchScreen.sharedRandom.nextInt();
        if ( ( r & 1 ) > 0 ) {
          home_score++;
        } else away_score++;
      }
      finalScores[0] = home_score;
      finalScores[1] = away_score;
      if ( finalScores[0] > finalScores[1] ) {
        // Same rule as in the constructor: only a strictly higher score for finalists[0] makes it
        // champion.
        IceHockey.seasonCounter = finalists[0];
      } else {
        IceHockey.seasonCounter = finalists[1];
      }
    } else {
      updateStandings( home, home_score, away, away_score, otResult );
      gameResults[gameNumber][0] = home;
      gameResults[gameNumber][1] = away;
      gameResults[gameNumber][2] = home_score;
      gameResults[gameNumber][3] = away_score;
    }
  }
  
  /**
   * Plays every game of the week that does not involve the player, then advances the week, saves
   * and loads the next screen. In weeks 10 and 11 the screen is loaded before the week increments,
   * so it draws with the new week value.
   */
  private void simulateOtherGames()
  {
    int b, t, b1, t1;
    int w = IceHockey.shared_current_week;
    if ( w == 10 ) {
      simulateGame( playoffSeeds[0], playoffSeeds[1], 0 );
      simulateGame( playoffSeeds[2], playoffSeeds[3], 1 );
      loadScreen( screenNextWeek );
      IceHockey.shared_current_week++;
      game.saveRMS();
    } else if ( w == 11 ) {
      simulateGame( finalists[0], finalists[1], 0 );
      loadScreen( screenPlayoffResults );
      IceHockey.shared_current_week++;
      game.saveRMS();
    } else {
      for ( int j = 0; j < 6; j++ ) {
        b = IceHockey.standings[( j * 5 ) + homeScheduleIndex[w * 2]][0];
        t = IceHockey.standings[( j * 5 ) + awayScheduleIndex[w * 2]][0];
        b1 = IceHockey.standings[( j * 5 ) + homeScheduleIndex[( w * 2 ) + 1]][0];
        t1 = IceHockey.standings[( j * 5 ) + awayScheduleIndex[( w * 2 ) + 1]][0];
        // Games with our team are skipped here because the player plays them.
        if ( ( b != IceHockey.shared_our_team ) && ( t != IceHockey.shared_our_team ) ) {
          simulateGame( b, t, j * 2 );
        }
        if ( ( b1 != IceHockey.shared_our_team ) && ( t1 != IceHockey.shared_our_team ) ) {
          simulateGame( b1, t1, ( j * 2 ) + 1 );
        }
      }
      IceHockey.shared_current_week++;
      game.saveRMS();
      loadScreen( screenSchedule );
    }
  }
  
  /**
   * Picks the two highest standingKey rows among 0..14, then the two among 15..29. A picked row's
   * key is set to 0 so the next scan passes over it. Because the comparison is strict, equal keys
   * go to the lower row; keys 300, 500, 500 pick row 1, then row 2.
   */
  private static void pickPlayoffTeams()
  {
    int[] points = new int[30];
    for ( int j = 0; j < 30; j++ ) {
      points[j] = standingKey( j );
    }
    int s, p, p1;
    p = 0; p1 = 0;
    for ( int k = 0; k < 15; k++ ) {
      if ( points[k] > p ) {
        p = points[k]; p1 = k;
      }
    }
    playoffSeeds[0] = IceHockey.standings[p1][0];
    points[p1] = 0;
    p = 0;
    for ( s = 0; s < 15; s++ ) {
      if ( points[s] > p ) {
        p = points[s]; p1 = s;
      }
    }
    playoffSeeds[1] = IceHockey.standings[p1][0];
    points[p1] = 0;
    p = 0;
    for ( s = 15; s < 30; s++ ) {
      if ( points[s] > p ) {
        p = points[s]; p1 = s;
      }
    }
    playoffSeeds[2] = IceHockey.standings[p1][0];
    points[p1] = 0;
    p = 0;
    for ( s = 15; s < 30; s++ ) {
      if ( points[s] > p ) {
        p = points[s]; p1 = s;
      }
    }
    playoffSeeds[3] = IceHockey.standings[p1][0];
    points[p1] = 0;
  }
  
  /**
   * Shows one result of the chosen division (cursorIndex): row cursorIndex*2 on the first page and
   * the next row on the second.
   */
  private void drawLastGame( final Graphics g )
  {
    int y = headerHeight + 24;
    int i = cursorIndex * 2;
    g.setColor( 0x040204 );
    g.setFont( boldSmallFont );
    g.drawString( IceHockey.strings[IceHockey.STR_AtlanticDivision+cursorIndex], centerX, y-4, Graphics.HCENTER | Graphics.TOP );
    g.drawImage( IceHockey.static_images[17], originX + 25, 95, Graphics.LEFT | Graphics.TOP );
    g.drawImage( IceHockey.static_images[31], ( IceHockey.canvasWidth - 25 ) - IceHockey.static_images[17].getWidth(), 95, Graphics.LEFT | Graphics.TOP );
    if ( !secondPage ) {
      drawMatchup( g, gameResults[i][0], gameResults[i][1], gameResults[i][2], gameResults[i][3], 100, true );
    } else {
      drawMatchup( g, gameResults[i + 1][0], gameResults[i + 1][1], gameResults[i + 1][2], gameResults[i + 1][3], 100, true );
    }
  }
  
  /**
   * Before the final is settled it shows semifinal 1 or 2 by secondPage; afterwards it shows the
   * final.
   */
  private void drawWeekHeader( final Graphics g, final boolean scheduled )
  {
    g.setFont( plainSmallFont );
    g.setColor( unselectedTextColor );
    if ( !scheduled ) {
      g.drawString( IceHockey.strings[IceHockey.STR_final], centerX, 15, Graphics.HCENTER | Graphics.TOP );
      drawMatchup( g, finalists[0], finalists[1], finalScores[0], finalScores[1], 100, true );
    } else {
      g.drawImage( IceHockey.static_images[17], originX + 25, 15, Graphics.LEFT | Graphics.TOP );
      g.drawImage( IceHockey.static_images[31], ( IceHockey.canvasWidth - 25 ) - IceHockey.static_images[17].getWidth(), 15, Graphics.LEFT | Graphics.TOP );
      if ( !secondPage ) {
        g.drawString( IceHockey.strings[IceHockey.STR_semifinal] + " 1", centerX, 15, Graphics.HCENTER | Graphics.TOP );
        drawMatchup( g, playoffSeeds[0], playoffSeeds[1], playoffScores[0], playoffScores[1], 100, true );
      } else {
        g.drawString( IceHockey.strings[IceHockey.STR_semifinal] + " 2", centerX, 15, Graphics.HCENTER | Graphics.TOP );
        drawMatchup( g, playoffSeeds[2], playoffSeeds[3], playoffScores[2], playoffScores[3], 100, true );
      }
    }
  }
  
  /**
   * Labels the week: 10 is the semifinal, 11 the final, 12 draws nothing, and other weeks appear
   * 1-based (week 0 shows as 1).
   */
  private void drawWeekTitle( final Graphics g )
  {
    g.setFont( plainSmallFont );
    g.setColor( unselectedTextColor );
    int cw = IceHockey.shared_current_week;
    switch ( cw ) {
      case 10: {
        g.drawString( IceHockey.strings[IceHockey.STR_WEEK] + " " + IceHockey.strings[IceHockey.STR_semifinal], 80, 44, Graphics.LEFT | Graphics.TOP );
        break;
      }
      case 11: {
        g.drawString( IceHockey.strings[IceHockey.STR_WEEK] + " " + IceHockey.strings[IceHockey.STR_final], 80, 44, Graphics.LEFT | Graphics.TOP );
        break;
      }
      case 12: {
        break;
      }
      default: {
        g.drawString( IceHockey.strings[IceHockey.STR_WEEK] + " " + ( cw + 1 ), 80, 44, Graphics.LEFT | Graphics.TOP );
        break;
      }
    }
  }
  
  /**
   * Draws the champion's name from seasonCounter, then the image resource loaded on every call, 10
   * pixels above the bottom and 20 pixels right of centre; if the image cannot be loaded, only the
   * name appears.
   */
  private static void drawChampionLogo( final Graphics g )
  {
    g.setFont( plainSmallFont );
    g.setColor( 0x040204 );
    drawTeamNames( g, IceHockey.seasonCounter, centerX, 15, Graphics.HCENTER | Graphics.TOP, true );
    Image img = null;
    try {
      img = Image.createImage( "/stanleycup.png" );
    } catch ( Exception e ) { return; }
    int w = img.getWidth(), h = img.getHeight();
    g.drawImage( img, ( centerX + 20 ) - ( w / 2 ), IceHockey.canvasHeight - h - 10, Graphics.LEFT | Graphics.TOP );
  }
  
}
