/*
 * Runs the front end and season flow of an ice hockey game on a MIDP canvas. Each screen id picks
 * a byte definition from screenDefs. setScreen loads that definition's row count and select/cancel
 * targets, paintScreen draws its title, rows and draw commands, and onKey moves the selection,
 * changes settings and switches screens. The constructor reads IceHockey.shared_fe_entry_type to
 * pick the first screen, and after a finished game it records the result. It simulates the other
 * games, advances shared_current_week, and saves through saveRMS. Regular weeks 0–9 pair teams in
 * six groups of five standings rows, week 10 plays two semifinals, week 11 the final and week 12
 * shows the award. Season data lives in IceHockey statics and in static arrays here, and getState
 * exposes the static state field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TournamentScreen {
	
	/**
	 * Face 0 is Font.FACE_SYSTEM and style 0 is Font.STYLE_PLAIN; the bold fonts below use style
	 * 1, Font.STYLE_BOLD.
	 */
	public static Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(0, 1, Font.SIZE_SMALL);
	
	public static Font headerFont = Font.getFont(0, 1, Font.SIZE_MEDIUM);
	private IceHockey game;
	
	/**
	 * Static, so every instance shares it, and the constructor resets it to 0. onKey sets 1 when a
	 * quick or season game is confirmed, 2 from the title screen and 3 when the popup closes on
	 * its second choice.
	 */
	private static int state = 0;
	/**
	 * Used as an index into screenDefs and compared with the byte screen ids below.
	 */
	private int screenId;
	/**
	 * Picks one of two items: the game of a group on the bracket screen (paintMatchup) and the
	 * semifinal pair on the round-end screen (paintSummary).
	 */
	private boolean selectorFlip;
	/**
	 * Loaded from definition bytes 4 and 5 by setScreen; noTarget (-1) means the key does nothing.
	 */
	private int selectTarget;
	private int cancelTarget;
	private int rowIndex;
	private int rowCount;
	/**
	 * Count of filled entries in lines. 0 means the screen's text has not been wrapped yet, so
	 * paintScreen wraps it on the next paint.
	 */
	private int lineCount;
	/**
	 * First wrapped line shown. onKey keeps it between 0 and lineCount - linesPerPage.
	 */
	private int scrollOffset;
	/**
	 * A team slot 0–29 (looked up through slotOrder) on team pickers, and a group 0–5 on the
	 * standings and bracket screens.
	 */
	private int selectedIndex;
	/**
	 * While true, paintScreen draws only IceHockey.drawMenu and onKey only toggles popupChoice or
	 * confirms it.
	 */
	public boolean popupOpen;
	public int popupChoice;
	public int popupResult;
	/**
	 * Set when the popup is confirmed on choice 0; from then on paint draws one image and onKey
	 * ignores keys.
	 */
	public boolean done;
	public int highlightColor;
	public int textColor;
	public int fillColor;
	public int altFillColor;
	public int altTextColor;
	public int borderColor;
	/**
	 * True when a level score means another period must be played before the game ends.
	 */
	public static boolean pendingAdvance;
	/**
	 * Buffer that wrapText fills with one string per display line.
	 */
	public String[] lines;
	
	/**
	 * Maps selectedIndex 0–29 to a team id; its 30 entries hold each value 0–29 once, so every
	 * team can be picked.
	 */
	private static final byte[] slotOrder = {25, 10, 5, 6, 20, 11, 15, 21, 16, 26, 17, 22, 12, 27, 23, 7, 18, 0, 1, 2, 8, 3, 28, 4, 29, 19, 13, 9, 24, 14};
	/**
	 * A row target of -2 does not change screen but toggles one of the play-screen settings in
	 * onKey.
	 */
	private static byte backTarget = -2;
	private static byte noTarget = -1;
	/**
	 * Each id below is passed to setScreen and used as the index into screenDefs, so id 8 loads
	 * roundDef and id 15 loads scorersDef.
	 */
	private static byte titleScreen = 0;
	private static byte pickScreen = 1;
	private static byte rosterScreen = 2;
	private static byte scheduleScreen = 3;
	private static byte playScreen = 4;
	private static byte resultScreen = 5;
	private static byte summaryScreen = 6;
	private static byte teamScreen = 8;
	private static byte standingsScreen = 9;
	private static byte statsScreen = 10;
	private static byte roundScreen = 11;
	private static byte matchScreen = 12;
	private static byte resetScreen = 13;
	private static byte bracketScreen = 15;
	private static byte goalScreen = 16;
	private static byte championScreen = 17;
	private static byte fallbackScreen = 18;
	private static byte bracketSideScreen = 19;
	private static byte roundEndScreen = 20;
	private static byte finalsSummaryScreen = 21;
	private static byte awardScreen = 22;
	private static byte pausedScreen = 23;
	private static byte announceScreen = 24;
	private static byte trophyScreen = 25;
	private static byte nextRoundScreen = 26;
	private static byte seasonEndScreen = 27;
	private static byte exitScreen = 28;
	private Sprite cursorLeft;
	private Sprite cursorRight;
	public int accentColor;
	/**
	 * Computed in the constructor: with leftOffset 0, contentWidth is the canvas width and centerX
	 * is half of it.
	 */
	public static int leftOffset;
	public static int contentWidth;
	public static int centerX;
	public static int lineHeight;
	/**
	 * Twelve rows, one per regular-week game: host id, guest id, host score, guest score. Row =
	 * group * 2 + game, for example group 3's second game is row 7.
	 */
	public static int[][] matchResults = new int[12][4];
	/**
	 * Semifinal teams: [0] plays [1] and [2] plays [3]. pairScores holds their scores at the same
	 * positions.
	 */
	public static int[] pairTeams = new int[4];
	public static int[] pairScores = new int[4];
	/**
	 * Finalists, set by advanceRound from pairScores. finalScores holds the final's score in the
	 * same order.
	 */
	public static int[] winners = new int[2];
	public static int[] finalScores = new int[2];
	/**
	 * For regular week w, entries 2w and 2w+1 of bracketA and bracketB give the host and guest row
	 * offsets, 0–4, within a group of five standings rows. Twenty entries cover weeks 0–9. In week
	 * 0 the games are offset 0 vs 1 and 2 vs 3.
	 */
	public static int[] bracketA = {0, 2, 4, 1, 3, 2, 1, 4, 0, 3, 4, 0, 1, 2, 3, 1, 0, 3, 3, 4};
	public static int[] bracketB = {1, 3, 0, 2, 0, 4, 0, 3, 2, 1, 2, 3, 4, 0, 4, 2, 4, 1, 2, 1};
	// Screen layout: title string, soft-key flags, row count, first row y, select target,
	// cancel target, then (text, target) pairs per row, then draw commands.
	public static byte[] introDef = {0, 3, 7, 18, -1, -1, 2, 1, 1, 17, 13, 3, 3, 4, 4, 5, 5, 6, 6, -1};
	/**
	 * Example of a definition with no rows: title string 10, flags 3, zero rows, first y 20,
	 * select target 8, cancel target 0, then draw command 2 (team picker).
	 */
	public static byte[] teamDef = {10, 3, 0, 20, 8, 0, 2};
	public static byte[] rosterDef = {10, 3, 0, 20, 10, 0, 2};
	public static byte[] scheduleDef = {16, 1, 0, 20, -1, 0, 0};
	/**
	 * Three rows whose targets are all backTarget, so confirming a row toggles a setting instead
	 * of changing screen. paintScreen adds the setting's value to each row's string id, so row 0
	 * shows string 45 or 46.
	 */
	public static byte[] playDef = {17, 3, 3, 40, -1, 0, 45, -2, 47, -2, 52, -2};
	public static byte[] matchDef = {18, 3, 4, 50, -1, 0, 63, 25, 64, 26, 65, 27, 66, 28};
	public static byte[] resultDef = {19, 1, 0, 20, -1, 0, 1, 62};
	public static byte[] summaryDef = {18, 2, 0, 20, 0, -1, 1, 77};
	public static byte[] roundDef = {20, 3, 0, 20, 9, 1, 2};
	public static byte[] standingsDef = {14, 3, 0, 20, -1, 8, 3};
	/**
	 * Four rows, (11→12), (12→19), (13→11), (75→0), followed by draw command 4, the round header.
	 * As screen 10 this is the stats screen, whose row 0 goes through advanceRound.
	 */
	public static byte[] bracketDef = {68, 2, 4, 50, -1, -1, 11, 12, 12, 19, 13, 11, 75, 0, 4};
	public static byte[] statsDef = {16, 1, 0, 20, -1, 10, 8};
	public static byte[] rosterEditDef = {14, 3, 0, 20, -1, 10, 3};
	public static byte[] leadersDef = {68, 2, 0, 20, 0, -1, 7};
	public static byte[] goalieDef = {55, 2, 0, 20, 0, -1, 6};
	public static byte[] scorersDef = {55, 2, 0, 20, 10, -1, 10};
	public static byte[] ratingDef = {55, 2, 0, 20, 0, -1, 5};
	public static byte[] finalsDef = {68, 3, 2, 50, -1, 0, 8, 2, 9, 10};
	public static byte[] seasonDef = {7, 3, 1, 50, -1, 0, 8, 2};
	public static byte[] penaltyDef = {15, 1, 0, 20, -1, 10, 9};
	public static byte[] shotsDef = {55, 2, 0, 20, 10, -1, 11};
	public static byte[] hitsDef = {55, 2, 0, 20, 22, -1, 11};
	public static byte[] faceoffDef = {61, 2, 0, 20, 10, -1, 12};
	public static byte[] powerDef = {14, 2, 0, 20, -1, -1, 3};
	public static byte[] shorthandDef = {14, 2, 0, 20, -1, -1, 3};
	public static byte[] trophyDef1 = {76, 1, 0, 20, -1, 5, 1, 77};
	public static byte[] trophyDef2 = {78, 1, 0, 20, -1, 5, 1, 79};
	public static byte[] trophyDef3 = {80, 1, 0, 20, -1, 5, 1, 81};
	public static byte[] trophyDef4 = {82, 1, 0, 20, -1, 5, 1, 83};
	/**
	 * Indexed by screen id. Draw commands after the rows are: 0 and 8 stat tables, 1 wrapped text
	 * (its next byte is the string id), 2 team picker, 3 period plus versus, 4 round header, 5
	 * versus, 6 lost, 7 won, 9 standings, 10 group game, 11 playoff summary, 12 trophy; any other
	 * byte draws nothing.
	 */
	public static byte[][] screenDefs = new byte[][] {
		introDef, teamDef, rosterDef, scheduleDef, playDef,
		matchDef, resultDef, summaryDef, roundDef, standingsDef,
		bracketDef, statsDef, rosterEditDef, leadersDef, goalieDef,
		scorersDef, ratingDef, finalsDef, seasonDef, penaltyDef,
		shotsDef, hitsDef, faceoffDef, powerDef,
		shorthandDef, trophyDef1, trophyDef2, trophyDef3,
		trophyDef4
	};
	public int textHeight;
	public int drawY;
	/**
	 * Number of wrapped lines shown at once, set in the constructor from the canvas height.
	 */
	private static int linesPerPage;
	
	/**
	 * Sets colours and layout, then picks the first screen from shared_fe_entry_type. After a
	 * period it either schedules another period or books the finished game. After a quit it shows
	 * the stats or title screen.
	 */
	public TournamentScreen(IceHockey host) {
		textHeight = 0;
		popupOpen = false;
		popupChoice = 0;
		done = false;
		highlightColor = 16777215;
		textColor = 6710886;
		fillColor = 0;
		altFillColor = 16777215;
		altTextColor = 6710886;
		borderColor = 6710886;
		accentColor = 14688288;
		game = host;
		state = 0;
		selectorFlip = false;
		leftOffset = 0;
		contentWidth = IceHockey.canvasWidth - leftOffset;
		centerX = leftOffset + contentWidth / 2;
		lineHeight = BitmapFont.getFontHeight(boldFont) + 4;
		// Example: canvas height 176, static_images[5] height 10 and font height 12 give (176 -
		// 20) / 12 - 3 = 10 lines per page.
		linesPerPage = (IceHockey.canvasHeight - 2 * IceHockey.static_images[5].getHeight()) / BitmapFont.getFontHeight(boldFont) - 3;
		cursorLeft = new Sprite(null, 1);
		cursorRight = new Sprite(null, 1);
		// wrapText writes into this buffer, and its catch block stops wrapping on any exception,
		// including an index beyond these 115 entries.
		lines = new String[115];
		if (IceHockey.shared_fe_entry_type == IceHockey.FE_ENTRY_FIRSTTIME) {
			setScreen(0);
		} else if (IceHockey.shared_fe_entry_type == IceHockey.FE_ENTRY_AFTERQUARTER) {
			// Outside the playoffs a level score on entry with shared_current_period 2 keeps
			// pendingAdvance set. The increment makes it 3, but the game does not end and one more
			// period follows. On the next entry the count rises to 4, so a loss then counts as an
			// extra-period loss.
			pendingAdvance = IceHockey.shared_current_period == 2
					&& IceHockey.shared_score[0] == IceHockey.shared_score[1];
			// In the playoffs (shared_current_week 10 and up) a level score after the third period steps
			// shared_current_period back to 2, so the increment below lands on 3 again and another period is
			// played. A playoff game therefore never ends tied.
			if (IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON && IceHockey.shared_current_period == 3 && IceHockey.shared_current_week >= 10) {
				if (IceHockey.shared_score[0] == IceHockey.shared_score[1]) {
					IceHockey.shared_current_period--;
					pendingAdvance = true;
				}
			}
			// shared_current_period counts finished periods and is passed on as the period count. Only a value
			// of 4 makes recordMatch and recordResult add to the extra-period loss column.
			IceHockey.shared_current_period++;
			// The game is over only after at least three periods and with no extra period pending.
			if (IceHockey.shared_current_period >= 3 && !pendingAdvance) {
				if (IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON) {
					// Week 10 is the semifinal round. The user's pair was chosen by advanceRound,
					// which also set shared_team_id from pairTeams, so shared_score[0] belongs to
					// the pair's first team.
					if (IceHockey.shared_current_week == 10) {
						if (IceHockey.shared_game_id == 0) {
							// The user played pair `shared_game_id` (0 or 1), so only the other semifinal
							// is simulated here. Its score goes into pairScores[matchIndex * 2].
							simulateGame(pairTeams[2], pairTeams[3], 1);
						} else {
							simulateGame(pairTeams[0], pairTeams[1], 0);
						}

						// Stores the user's own semifinal score after the other semifinal has been
						// simulated into the other pair's slot.
						pairScores[IceHockey.shared_game_id * 2] = IceHockey.shared_score[0];
						pairScores[IceHockey.shared_game_id * 2 + 1] = IceHockey.shared_score[1];
						// shared_current_week is advanced before saving, so a reload resumes at the final and
						// does not replay the semifinal.
						IceHockey.shared_current_week++;
						game.saveRMS();
						setScreen(roundEndScreen);
					} else if (IceHockey.shared_current_week == 11) {
						finalScores[0] = IceHockey.shared_score[0];
						finalScores[1] = IceHockey.shared_score[1];
						// seasonCounter receives the winning finalist's id, which paintTrophy
						// later draws by name. If the scores are level, winners[1] is chosen.
						if (finalScores[0] > finalScores[1]) {
							IceHockey.seasonCounter = winners[0];
						} else {
							IceHockey.seasonCounter = winners[1];
						}

						IceHockey.shared_current_week++;
						if (IceHockey.seasonCounter == IceHockey.shared_our_team) {
							// shared_total_seasons_won goes up only when the user's team wins the final. The
							// stats screen shows it under strings[90].
							IceHockey.shared_total_seasons_won++;
						}
						game.saveRMS();
						setScreen(finalsSummaryScreen);
					} else {
						// The user's game is recorded first. scheduleRound then simulates every
						// other game of the round but skips any game involving shared_our_team, so this
						// result is never counted twice.
						recordMatch(
								IceHockey.shared_team_id[0], IceHockey.shared_score[0],
								IceHockey.shared_team_id[1], IceHockey.shared_score[1],
								IceHockey.shared_current_period);
						// Adds the user's game to stat slot 1 (season totals), shown by draw
						// command 8.
						recordResult(IceHockey.shared_our_team, IceHockey.shared_current_period, false);
						// Increments shared_current_week, saves and shows the bracket screen. The
						// lines below then store the user's game in its matchResults row so
						// paintMatchup can show it next to the simulated ones.
						scheduleRound();
						matchResults[IceHockey.shared_game_id][0] = IceHockey.shared_team_id[0];
						matchResults[IceHockey.shared_game_id][1] = IceHockey.shared_team_id[1];
						matchResults[IceHockey.shared_game_id][2] = IceHockey.shared_score[0];
						matchResults[IceHockey.shared_game_id][3] = IceHockey.shared_score[1];
						setScreen(bracketScreen);
					}
				}

				// With shared_gametype 1 the result goes into stat slot 0 (playerScored true), under
				// shared_team_id[0]. The season path above uses slot 1.
				if (IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME) {
					recordResult(IceHockey.shared_team_id[0], IceHockey.shared_current_period, true);
					game.saveRMS();
					setScreen(goalScreen);
				}
			} else {
				// The game continues. Both the paused and the announce screen restart play when
				// confirmed, because onKey sets state 1 on them.
				if (IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON) {
					setScreen(pausedScreen);
				}

				if (IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME) {
					setScreen(announceScreen);
				}

				if (pendingAdvance) {
					game.playSound(IceHockey.SND_OVERTIME);
				}
			}
		} else if (IceHockey.shared_fe_entry_type == IceHockey.FE_ENTRY_QUITGAME) {
			// A quit season game goes back to the stats screen. A quit quick game goes back to the
			// title screen.
			if (IceHockey.shared_gametype == IceHockey.GAMETYPE_SEASON) {
				setScreen(statsScreen);
			}

			if (IceHockey.shared_gametype == IceHockey.GAMETYPE_QUICKGAME) {
				setScreen(titleScreen);
			}
		}
	}
	
	/**
	 * Drops the line buffer and hides and releases both logo sprites; painting a screen that uses
	 * them afterwards would throw, so this must be the last call.
	 */
	public final void dispose() {
		for (int i = 0; i < lines.length; i++)
			lines[i] = null;
		lines = null;
		cursorLeft.hide();
		cursorLeft = null;
		cursorRight.hide();
		cursorRight = null;
	}
	
	/**
	 * Returns the shared static state that onKey sets; 0 until a key sets it.
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * Once done is set, only static_images[26] is drawn. Otherwise a header band one bold line
	 * high and a body fill are drawn before paintScreen draws the current screen.
	 */
	public final void paint(Graphics g) {
		if (done) {
			g.drawImage(IceHockey.static_images[26], 0, 0, 20);
			return;
		}

		BitmapFont.setColorValue(g, 12837627);
		g.fillRect(0, 0, IceHockey.canvasWidth, BitmapFont.getFontHeight(boldFont));
		BitmapFont.setColorValue(g, 9489130);
		g.fillRect(0, BitmapFont.getFontHeight(boldFont), IceHockey.canvasWidth, IceHockey.canvasHeight
				- BitmapFont.getFontHeight(boldFont));
		paintScreen(g);
	}
	
	/**
	 * Must run on every screen change, because it resets rowIndex, lineCount, scrollOffset and
	 * selectedIndex and loads rowCount and the targets from the new definition.
	 */
	private void setScreen(int id) {
		byte[] screenDef = screenDefs[id];
		screenId = id;
		// On the play screen with no sound support, row 0 (the sound toggle) is not drawn, so the
		// highlight starts on row 1.
		if (IceHockey.sound_option || screenId != playScreen) {
			rowIndex = 0;
		} else {
			rowIndex = 1;
		}
		lineCount = 0;
		scrollOffset = 0;
		// The opponent picker starts at slot 15, which is team slotOrder[15] = 7, not slot 0.
		if (id == teamScreen) {
			selectedIndex = 15;
		} else {
			selectedIndex = 0;
		}

		// Entering this screen clears the user's team and the week and saves at once, so the
		// current season is lost.
		if (id == resetScreen) {
			IceHockey.shared_our_team = -1;
			IceHockey.shared_current_week = 0;
			game.saveRMS();
		}
		rowCount = screenDef[2];
		selectTarget = screenDef[4];
		cancelTarget = screenDef[5];
	}
	
	/**
	 * Draws in order: popup or title string, soft-key images by flag bits, the row list, then each
	 * draw command that follows the rows. drawY tracks the y of the next row and is reset to 0 on
	 * every exit.
	 */
	private void paintScreen(Graphics g) {
		drawY = 0 + screenDefs[screenId][3];
		if(screenId < 0) {
			drawY = 0;
			return;
		}
		byte[] screenDef = screenDefs[screenId];
		// With the popup open, nothing else of the screen is drawn.
		if (popupOpen) {
			IceHockey.drawMenu(g, popupChoice, false);
			drawY = 0;
			return;
		}

		if(screenId == titleScreen)
			g.drawImage(IceHockey.static_images[27], 1, 1, 20);
		g.setFont(boldFont);
		BitmapFont.setColorValue(g, 0);
		BitmapFont.drawString(g, IceHockey.strings[screenDef[0]], IceHockey.canvasWidth - 1, 1, 24);
		// Flag bit 1 draws static_images[15] in the bottom-right corner, bit 2 draws
		// static_images[16] in the bottom-left corner.
		if ((screenDef[1] & 1) > 0)
			g.drawImage(IceHockey.static_images[15], IceHockey.canvasWidth - IceHockey.static_images[15].getWidth(),
					IceHockey.canvasHeight - IceHockey.static_images[15].getHeight(), 20);
		if ((screenDef[1] & 2) > 0)
			g.drawImage(IceHockey.static_images[16], 0, IceHockey.canvasHeight - IceHockey.static_images[16].getHeight(), 20);
		if (screenDef[2] > 0) {
			int offsetY = 0;
			// Each row is indented 6 px more than the one before: row 0 starts at x 30, row 2 at x
			// 42.
			for (int i = 0; i < screenDef[2]; i++) {
				int textIndex = screenDef[6 + i * 2];
				// Play-screen rows show their setting: the string id plus the setting's value, 0
				// or 1, gives the "off" or "on" text.
				if (screenId == playScreen) {
					if (i == 0) {
						textIndex += IceHockey.shared_option_sound;
					}

					if (i == 1) {
						textIndex += IceHockey.shared_option_periodlen;
					}

					if (i == 2) {
						textIndex += IceHockey.shared_option_cameramode;
					}
				}
				int rectFillColor;
				int boxBorderColor;
				int lineColor;
				// The highlighted row swaps the colour set so its box, underline and text stand
				// out.
				if (i == rowIndex) {
					rectFillColor = highlightColor;
					boxBorderColor = fillColor;
					lineColor = altTextColor;
				} else {
					rectFillColor = textColor;
					boxBorderColor = altFillColor;
					lineColor = borderColor;
				}

				// 6 + i * 2 != 6 is the same as i != 0, so only row 0 of the play screen is
				// skipped when sound is off. offsetY still advances, so row 1 keeps its 6 px
				// indent while drawY does not move.
				if (IceHockey.sound_option || screenId != playScreen || 6 + i * 2 != 6) {
					BitmapFont.setColorValue(g, boxBorderColor);
					textHeight = BitmapFont.getFontHeight(g.getFont());
					g.fillRect(30 + offsetY * 6, drawY + 0, IceHockey.canvasWidth
							- (30 + offsetY * 6), textHeight + 0);
					// A half-disc on the box's left end rounds the row's left edge.
					g.fillArc(30 + offsetY * 6 - 5, drawY + 0, 10, textHeight + 0, 270, -180);
					BitmapFont.setColorValue(g, lineColor);
					// Two 1 px underlines: one under the box and a second one a pixel lower and 2
					// px to the right.
					g.fillRect(30 + offsetY * 6, 0 + drawY + textHeight + 0, IceHockey.canvasWidth
							- (30 + offsetY * 6), 1);
					g.fillRect(30 + offsetY * 6 + 1 + 1, 0 + drawY + textHeight + 0 + 1,
							IceHockey.canvasWidth - (30 + offsetY * 6) + 2, 1);
					BitmapFont.setColorValue(g, rectFillColor);
					BitmapFont.drawString(g, IceHockey.strings[textIndex], IceHockey.canvasWidth - 2 + 1, drawY + 0, 24);
					drawY += textHeight + 2 + 0 + 2;
				}

				offsetY++;
			}

		}
		int screenCount;
		// Commands start right after the (text, target) pairs. With 3 rows they start at index 6 +
		// 6 = 12.
		for (screenCount = 6 + screenDef[2] * 2; screenCount < screenDef.length; screenCount++)
			switch (screenDef[screenCount]) {
			default:
				break;

			case 1:
				// Wraps only while lineCount is 0, so the text is wrapped once per setScreen, not
				// on every paint.
				if (lineCount == 0)
					wrapText(screenDef[screenCount + 1]);
				BitmapFont.setColorValue(g, 0);
				g.setFont(boldFont);
				// Despite its name this is the y of the first text line: one bold line plus the
				// arrow image height plus 4 px.
				int wrappedIndex = BitmapFont.getFontHeight(boldFont) + IceHockey.static_images[17].getHeight() + 4;
				for (int j = scrollOffset; j < scrollOffset + linesPerPage; j++) {
					// wrapText breaks lines at '#', so a '~' in the source text lets a '#' appear
					// on screen without starting a new line.
					lines[j] = lines[j].replace('~', '#');
					int indexOf;
					// A '%' in the text marks where a small icon is drawn inline.
					if ((indexOf = lines[j].indexOf('%')) == -1) {
						BitmapFont.drawString(g, lines[j].replace('~', '#'), 3, wrappedIndex, 20);
					} else {
						BitmapFont.drawString(g, lines[j].substring(0, indexOf), 3, wrappedIndex, 20);
						int xOffset;
						xOffset = BitmapFont.stringWidth(boldFont, lines[j].substring(0, indexOf)) + (3);
						// The clip exposes only a 10×4 window of static_images[18]. Drawing it 10 px
						// to the left selects which part of the strip shows through.
						g.setClip(xOffset, wrappedIndex, 10, 4);
						g.drawImage(IceHockey.static_images[18], xOffset - 10, wrappedIndex, 20);
						g.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);
						BitmapFont.drawString(g, lines[j].substring(indexOf + 1), xOffset + 12 + (3), wrappedIndex, 20);
					}
					wrappedIndex += BitmapFont.getFontHeight(boldFont);
				}

				// The up arrow shows only when lines are hidden above, and the down arrow only
				// while scrollOffset is below lineCount - linesPerPage.
				if (scrollOffset > 0) {
					Transformer.forGraphics(g).drawTransformed(IceHockey.static_images[17], IceHockey.canvasWidth / 2,
							BitmapFont.getFontHeight(boldFont) + 2, 17, 270);
				}
				if (scrollOffset < lineCount - linesPerPage) {
					Transformer.forGraphics(g).drawTransformed(IceHockey.static_images[17], IceHockey.canvasWidth / 2,
							IceHockey.canvasHeight - 8, 17, 90);
				}
				// skip the string id argument
				screenCount++;
				break;

			case 8: // '\b'
			case 0: // '\0'
				g.setFont(boldFont);
				BitmapFont.setColorValue(g, 0);
				// Values are drawn at rightX and labels at x 5, each row 15 px below the last,
				// starting at y 15.
				int rightX = IceHockey.canvasWidth - 5 - 0;
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_GamesPlayed], 5, 15, 20);
				// Command 0 shows stat slot 0 and command 8 shows slot 1. Only command 8 adds the
				// shared_total_seasons_won row and an extra ruling line (7 instead of 6).
				BitmapFont.drawString(g, Integer.toString(IceHockey.shared_total_games_played[screenDef[screenCount] != 8 ? 0 : 1]),
						rightX, 15, 24);
				BitmapFont.drawString(g, IceHockey.strings[screenDef[screenCount] != 8 ? 72 : 71], 5, 30, 20);
				BitmapFont.drawString(g, Integer.toString(IceHockey.shared_total_games_won[screenDef[screenCount] != 8 ? 0 : 1]), rightX, 30,
						24);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_LossesOT], 5, 45, 20);
				BitmapFont.drawString(g,
						Integer.toString(IceHockey.shared_total_games_lost[screenDef[screenCount] != 8 ? 0 : 1])
								+ "(" + IceHockey.shared_total_games_otlost[screenDef[screenCount] != 8 ? 0 : 1] + ")",
						rightX, 45, 24);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_Ties], 5, 60, 20);
				BitmapFont.drawString(g, Integer.toString(IceHockey.shared_total_games_tied[screenDef[screenCount] != 8 ? 0 : 1]), rightX,
						60, 24);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_GoalsFor], 5, 75, 20);
				BitmapFont.drawString(g, Integer.toString(IceHockey.shared_total_goals_for[screenDef[screenCount] != 8 ? 0 : 1]), rightX,
						75, 24);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_GoalsAgainst], 5, 90, 20);
				BitmapFont.drawString(g,
						Integer.toString(IceHockey.shared_total_goals_against[screenDef[screenCount] != 8 ? 0 : 1]), rightX, 90, 24);
				if (screenDef[screenCount] == 8) {
					BitmapFont.drawString(g, IceHockey.strings[90], 5, 105, 20);
					BitmapFont.drawString(g, Integer.toString(IceHockey.shared_total_seasons_won), rightX, 105, 24);
				}
				// One ruling line runs under each row: y 26, 41, 56 and so on, 11 px below each
				// row's text.
				int lineY = 26;
				BitmapFont.setColorValue(g, textColor);
				for (int k = 0; k < (screenDef[screenCount] != 8 ? 6 : 7); k++) {
					g.drawLine(5, lineY, rightX, lineY);
					lineY += 15;
				}
				break;

			case 3: // '\003'
				g.setFont(plainFont);
				BitmapFont.setColorValue(g, textColor);
				// The label string is chosen by adding shared_current_period to STR_1stPeriod, so
				// the period count selects the line.
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_1stPeriod + IceHockey.shared_current_period], IceHockey.canvasWidth / 2, 35, 17);
				paintVersus(g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0],
						IceHockey.shared_score[1], 80, true);
				break;

			case 6: // '\006'
				paintVersus(g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0],
						IceHockey.shared_score[1], 65, true);
				g.setFont(plainFont);
				BitmapFont.setColorValue(g, textColor);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_youlost], IceHockey.canvasWidth / 2, 100, 17);
				break;

			case 7: // '\007'
				paintVersus(g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0],
						IceHockey.shared_score[1], 65, true);
				g.setFont(plainFont);
				BitmapFont.setColorValue(g, textColor);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_congratulations], IceHockey.canvasWidth / 2, 95, 17);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_challengewon], IceHockey.canvasWidth / 2, 107, 17);
				break;

			case 4: // '\004'
				paintRoundHeader(g);
				break;

			case 5: // '\005'
				paintVersus(g, IceHockey.shared_team_id[0], IceHockey.shared_team_id[1], IceHockey.shared_score[0],
						IceHockey.shared_score[1], 65, true);
				break;

			case 11: // '\013'
				// Passes true before week 12, so paintSummary shows a semifinal; from week 12 on
				// it shows the final.
				paintSummary(g, IceHockey.shared_current_week < 12);
				break;

			case 2: // '\002'
				// Team picker: slot selectedIndex becomes a team id. A gray square 1 px
				// lower-right and a white square under it frame the 20×20 logo.
				int currentTeam = slotOrder[selectedIndex];
				int selectionX = IceHockey.canvasWidth / 2 - 10;
				
				
				BitmapFont.setRgbColor(g, 140, 140, 140);
				g.fillRect(selectionX + 1, 35, 20, 20);
				
				BitmapFont.setRgbColor(g, 255, 255, 255);
				g.fillRect(selectionX, 34, 20, 20);
				

				g.setFont(plainFont);
				BitmapFont.setColorValue(g, textColor);
				
				
				paintTeamName(g, currentTeam, IceHockey.canvasWidth / 2, 17, 17, false);
				// Team logos are 15 frames per sheet: ids 0–14 use static_images[21] and ids 15–29
				// use static_images[22]. For example, id 17 is frame 2 of static_images[22].
				cursorLeft.frame = (currentTeam < 15 ? currentTeam : currentTeam - 15);
				cursorLeft.setPosition(selectionX, 34);
				cursorLeft.paintTiled(IceHockey.static_images[21 + currentTeam / 15], g, 15);
				GameCanvas.setClipToScreen(g);
				
				
				// static_images[17] is drawn twice, plain and through Transformer, on either side
				// of the logo.
				g.drawImage(IceHockey.static_images[17], IceHockey.canvasWidth / 2 - 25, 40, 17);
				Transformer.forGraphics(g).drawTransformed(IceHockey.static_images[17], IceHockey.canvasWidth / 2 + 25, 40, 17, 8192);
				
				

				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_SPEED], 1, 70, 20);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_POWER], 1, 85, 20);
				BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_ACCURACY], 1, 100, 20);
				
				// Each star row averages three TeamStats columns with integer division: columns 4,
				// 5 and 3 give 12 / 3 = 4 stars, and 4, 4 and 3 give 11 / 3 = 3.
				int offensive = (IceHockey.TeamStats[currentTeam][0]
				                + IceHockey.TeamStats[currentTeam][3]
				                + IceHockey.TeamStats[currentTeam][6]) / 3;
				paintStars(g, 70, offensive);
				int defensive = (IceHockey.TeamStats[currentTeam][1]
				                 + IceHockey.TeamStats[currentTeam][4]
				                 + IceHockey.TeamStats[currentTeam][7]) / 3;
				paintStars(g, 85, defensive);
				int overall = (IceHockey.TeamStats[currentTeam][2]
				               + IceHockey.TeamStats[currentTeam][5]
				               + IceHockey.TeamStats[currentTeam][8]) / 3;
				paintStars(g, 100, overall);
				break;

			case 9: // '\t'
				paintStandings(g);
				break;

			case 10: // '\n'
				paintMatchup(g);
				break;

			case 12: // '\f'
				paintTrophy(g);
				break;
			}
		drawY = 0;
	}
	
	/**
	 * Draws a standings table for group selectedIndex, which covers the five standings rows from
	 * selectedIndex * 5. Rows are drawn from highest teamRating to lowest, with the user's team in
	 * accentColor.
	 */
	private void paintStandings(Graphics g) {
		int[] teamScores = new int[5];
		int[] teamIds = new int[5];
		int base = selectedIndex * 5;
		for (int i = 0; i < 5; i++) {
			teamScores[i] = teamRating(IceHockey.standings[base + i][0]);
			teamIds[i] = IceHockey.standings[base + i][0];
		}

		// Bubble sort in ascending order that swaps ids along with ratings. Equal ratings keep
		// their order because the swap needs a strict >.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4 - i; j++)
				if (teamScores[j] > teamScores[j + 1]) {
					int tmp = teamScores[j + 1];
					teamScores[j + 1] = teamScores[j];
					teamScores[j] = tmp;
					tmp = teamIds[j + 1];
					teamIds[j + 1] = teamIds[j];
					teamIds[j] = tmp;
				}

		}

		BitmapFont.setColorValue(g, 262660);
		g.setFont(boldFont);
		BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_AtlanticDivision + selectedIndex], centerX, 15,
				17);
		g.drawImage(IceHockey.static_images[17], leftOffset + 2, 15, 20);
		Transformer.forGraphics(g).drawTransformed(IceHockey.static_images[17], IceHockey.canvasWidth - 2 - IceHockey.static_images[17].getWidth(), 15, 20,
				8192);
		for (int j = 0; j < 5; j++) {
			BitmapFont.setColorValue(g, 6655395);
			// Header boxes sit at x 24, 48, 72, 96 and 120, 24 px apart. Labels 91–95 are centred
			// at 36, 60, 84, 108 and 132, the same x values as the numbers below, and the sixth
			// header box at x 144 matches x 156.
			g.fillRect(22 + j * 18 + (j * 6 + 2), 28, 23, 14);
			g.fillRect(39 + j * 18 + (6 + j * 6 + 2), 42, 1, 73);
			BitmapFont.setColorValue(g, 16777215);
			g.setFont(plainFont);
			BitmapFont.drawString(g, IceHockey.strings[91 + j], 31 + j * 18
					+ (j * 6 + 3 + 2), 30, 17);
		}

		BitmapFont.setColorValue(g, 6655395);
		g.fillRect(144, 28, 23, 14);
		BitmapFont.setColorValue(g, 16777215);
		BitmapFont.drawString(g, IceHockey.strings[96], 156, 30, 17);
		BitmapFont.setColorValue(g, 14938874);
		// Fills a background box behind the first two drawn rows.
		g.fillRect(1, 44, 22, 13);
		g.fillRect(1, 60, 22, 13);
		for (int i = 0; i < 5; i++) {
			// teamIds is ascending, so reading from index 4 down draws the top-rated team first.
			int idx = teamIds[4 - i];
			g.setFont(plainFont);
			BitmapFont.setColorValue(g, 7029309);
			if (IceHockey.standings[idx][0] == IceHockey.shared_our_team)
				BitmapFont.setColorValue(g, accentColor);
			BitmapFont.drawString(g, IceHockey.TeamNamesShort[idx], 2, 45 + i * 15 + 0, 20);
			BitmapFont.setColorValue(g, 262660);
			g.setFont(plainFont);
			// The first number column is column 1 + 2 + 3 of the row: wins plus losses plus ties,
			// the games played.
			BitmapFont.drawString(g,
					Integer.toString(IceHockey.standings[idx][1] + IceHockey.standings[idx][2] + IceHockey.standings[idx][3]),
					36, 44 + i * 15 + 0, 17);
			BitmapFont.drawString(g, Integer.toString(IceHockey.standings[idx][1]), 60, 44 + i * 15 + 0,
					17);
			BitmapFont.drawString(g, Integer.toString(IceHockey.standings[idx][2]), 84, 44 + i * 15 + 0,
					17);
			BitmapFont.drawString(g, Integer.toString(IceHockey.standings[idx][3]), 108, 44 + i * 15 + 0,
					17);
			BitmapFont.drawString(g, Integer.toString(IceHockey.standings[idx][4]), 132, 44 + i * 15 + 0,
					17);
			// The last column is the points value from teamScore.
			BitmapFont.drawString(g, Integer.toString(teamScore(idx)), 156, 44 + i * 15 + 0, 17);
		}

	}
	
	/**
	 * Draws two teams side by side at height y: a centre image with bars above and below, a logo
	 * box 25 px left and 25 px right of the centre, names above and, when showScores is set,
	 * scores below. On a 176 px wide canvas the boxes centre on x 63 and 113.
	 */
	private void paintVersus(Graphics g, int teamId1, int teamId2, int score1, int score2, int y, boolean showScores) {
		g.drawImage(IceHockey.static_images[20], IceHockey.canvasWidth / 2, y - IceHockey.static_images[20].getHeight() / 2, 17);
		BitmapFont.setColorValue(g, 1661824);
		g.fillRect(IceHockey.canvasWidth / 2, y - IceHockey.static_images[20].getHeight() / 2 - 4 - 18,
				1, 18);
		g.fillRect(IceHockey.canvasWidth / 2, y + IceHockey.static_images[20].getHeight() / 2 + 4, 1, 18);

		// These are the x centres of the left and right logo boxes; the boxes themselves start 10
		// px to the left of them.
		int cursorLeftX = IceHockey.canvasWidth / 2 - 15 - 10;
		int cursorRightX = IceHockey.canvasWidth / 2 + 15 + 10;

		// A gray square 1 px to the lower right of each white square forms a drop shadow.
		BitmapFont.setRgbColor(g, 140, 140, 140);
		g.fillRect(cursorLeftX - 10 + 1, y + 1 - 10, 20, 20);
		g.fillRect(cursorRightX - 10 + 1, y + 1 - 10, 20, 20);

		BitmapFont.setRgbColor(g, 255, 255, 255);
		g.fillRect(cursorLeftX - 10, y - 10, 20, 20);
		g.fillRect(cursorRightX - 10, y - 10, 20, 20);
				
		int logoIndex = 21 + teamId1 / 15;
		cursorLeft.setPosition(cursorLeftX - 10, y - 10);
		cursorLeft.frame = (teamId1 < 15 ? teamId1 : teamId1 - 15);
		cursorLeft.paintTiled(IceHockey.static_images[logoIndex], g, 15);

		logoIndex = 21 + teamId2 / 15;
		cursorRight.setPosition(cursorRightX - 10, y - 10);
		cursorRight.frame = teamId2 < 15 ? teamId2 : teamId2 - 15;
		cursorRight.paintTiled(IceHockey.static_images[logoIndex], g, 15);
		GameCanvas.setClipToScreen(g);
		// Names sit above the box: 12 px for half the box plus one font height plus a 4 px gap.
		int nameY = y - 12 - BitmapFont.getFontHeight(g.getFont()) - 4;
		BitmapFont.setColorValue(g, 262660);
		BitmapFont.drawString(g, IceHockey.TeamNamesShort[teamId1], cursorLeftX, nameY, 17);
		BitmapFont.drawString(g, IceHockey.TeamNamesShort[teamId2], cursorRightX, nameY, 17);

		if (showScores) {
			// Scores sit 4 px under the boxes, whose bottom is y + 12.
			int scoreY = y + 12 + 4;
			BitmapFont.setColorValue(g, 7029309);
			BitmapFont.drawString(g, Integer.toString(score1), cursorLeftX, scoreY, 17);
			BitmapFont.drawString(g, Integer.toString(score2), cursorRightX, scoreY, 17);
		}
	}
	
	/**
	 * Draws count stars right to left, 12 px apart, starting at canvasWidth - 12. A count of 0 or
	 * less draws none.
	 */
	private void paintStars(Graphics g, int y, int count) {
		int x = IceHockey.canvasWidth - 12;
		for (int i = 0; i < count; i++) {
			g.drawImage(IceHockey.static_images[19], x, y, 20);
			x -= 12;
		}

	}
	
	/**
	 * Handles key codes -6 and -5 as confirm and -7 as cancel, and game actions as movement.
	 * Confirm first applies the current screen's side effects, then chooses a target: the row's
	 * target, which a non-negative selectTarget overrides.
	 */
	public final void onKey(int key, int action) {
		// Key code -10 is handled exactly like -6.
		if (key == -10)
			key = -6;
		byte[] screenDef = screenDefs[screenId];
		int selected = noTarget;
		if (done)
			return;
		if (popupOpen) {
			// Choice 0 ends the screen (done). Choice 1 closes the popup and sets state 3.
			if (key == -6 || key == -5) {
				if (popupChoice == 0) {
					done = true;
					popupResult = 0;
				} else {
					popupOpen = false;
					state = 3;
				}
			}
			// The game actions UP/DOWN and the number keys '2'/'8' flip between the two popup
			// choices.
			if (action == Canvas.UP || action == Canvas.KEY_NUM2 || action == Canvas.DOWN || action == Canvas.KEY_NUM8) {
				popupChoice = (popupChoice + 1) % 2;
			}
			return;
		}
		if (key == -6 || key == -5) {
			// On the pick screen the slot becomes the user's team; on the opponent picker it
			// becomes the opponent, and the score and period count are cleared for a new game.
			if (screenId == pickScreen)
				IceHockey.shared_team_id[0] = slotOrder[selectedIndex];
			if (screenId == teamScreen)
				IceHockey.shared_team_id[1] = slotOrder[selectedIndex];
			if (screenId == teamScreen) {
				IceHockey.shared_current_period = 0;
				IceHockey.shared_score[0] = 0;
				IceHockey.shared_score[1] = 0;
			}
			// These screens start a quick game: shared_gametype is set and state 1 is set.
			if (screenId == standingsScreen || screenId == announceScreen) {
				IceHockey.shared_gametype = IceHockey.GAMETYPE_QUICKGAME;
				state = 1;
			}
			// Confirming a team here starts a new season. Counters and season stats are reset
			// before the chosen team is stored.
			if (screenId == rosterScreen) {
				IceHockey.shared_current_period = 0;
				IceHockey.shared_current_week = 0;
				game.resetSeasonVars();
				game.resetSeasonStats();
				IceHockey.shared_our_team = slotOrder[selectedIndex];
				IceHockey.shared_score[0] = 0;
				IceHockey.shared_score[1] = 0;
			}
			// These screens start or resume a season game.
			if (screenId == matchScreen || screenId == pausedScreen) {
				IceHockey.shared_gametype = IceHockey.GAMETYPE_SEASON;
				state = 1;
			}
			if (rowCount > 0)
				selected = screenDef[6 + rowIndex * 2 + 1];
			// Example: on the title screen (no select target), row 0 has target 1, so confirm
			// opens the pick screen.
			if (selectTarget != noTarget)
				selected = selectTarget;
			// Row 0 of the stats screen targets matchScreen, but the week decides what happens.
			// advanceRound either opens the match screen for the user's game or simulates the
			// round, and the result is saved before returning.
			if (screenId == statsScreen && selected == matchScreen) {
				IceHockey.shared_current_period = 0;
				IceHockey.shared_score[0] = 0;
				IceHockey.shared_score[1] = 0;
				advanceRound();
				game.saveRMS();
				return;
			}
			// The champion screen needs a chosen team. Without one (shared_our_team -1) the fallback
			// screen is shown instead.
			if (selected == championScreen && IceHockey.shared_our_team == -1)
				selected = fallbackScreen;
			// backTarget rows do not change screen. Each toggles its setting between 0 and 1: row
			// 0 shared_option_sound, row 1 shared_option_periodlen, row 2 shared_option_cameramode.
			if (selected == backTarget) {
				selected = noTarget;
				if (rowIndex == 0) {
					IceHockey.shared_option_sound++;
					if (IceHockey.shared_option_sound > 1)
						IceHockey.shared_option_sound = 0;
				}
				if (rowIndex == 1) {
					IceHockey.shared_option_periodlen++;
					if (IceHockey.shared_option_periodlen > 1)
						IceHockey.shared_option_periodlen = 0;
				}
				if (rowIndex == 2) {
					IceHockey.shared_option_cameramode++;
					if (IceHockey.shared_option_cameramode > 1)
						IceHockey.shared_option_cameramode = 0;
				}
			}
			if (selected != noTarget)
				setScreen(selected);
			// The title screen's last row has target -1, so confirming it sets state 2, like the
			// cancel key.
			if (screenId == titleScreen && selected == noTarget)
				state = 2;
		}
		if (key == -7) {
			if (screenId == titleScreen) {
				state = 2;
				return;
			}
			// Leaving the play screen saves the toggled settings before cancelTarget switches
			// screen.
			if (screenId == playScreen)
				game.saveRMS();
			if (cancelTarget != noTarget)
				setScreen(cancelTarget);
		}
		// On the bracket screen, selectedIndex and selectorFlip together walk the 12 games as game
		// = 2 * group + flip. Left from (3, false) goes to (2, true), and from (3, true) to (3,
		// false). Group 0 wraps to 5.
		if (action == Canvas.LEFT || action == Canvas.KEY_NUM4) {
			if (screenId == bracketScreen) {
				if (!selectorFlip)
					selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 5;
				selectorFlip = !selectorFlip;
			} else if (screenId == roundEndScreen)
				selectorFlip = !selectorFlip;
			else {
				// Elsewhere, left cycles through 30 team slots, or through 6 groups on the
				// bracket-side standings screen.
				selectedIndex--;
				if (selectedIndex < 0) {
					byte SIZE = 30;
					if (screenId == bracketSideScreen)
						SIZE = 6;
					selectedIndex = SIZE - 1;
				}
			}
		}
		// Mirror of left: from (3, true) the bracket screen goes to (4, false), from (3, false) to
		// (3, true), and group 5 wraps to 0.
		if (action == Canvas.RIGHT || action == Canvas.KEY_NUM6) {
			if (screenId == bracketScreen) {
				if (selectorFlip)
					selectedIndex++;
				if (selectedIndex > 5)
					selectedIndex = 0;
				selectorFlip = !selectorFlip;
			} else if (screenId == roundEndScreen)
				selectorFlip = !selectorFlip;
			else {
				selectedIndex++;
				byte SIZE = 30;
				if (screenId == bracketSideScreen)
					SIZE = 6;
				if (selectedIndex >= SIZE)
					selectedIndex = 0;
			}
		}
		// Up moves the highlighted row and, on wrapped-text screens, scrolls one line. lineCount
		// is 0 elsewhere, so scrolling is ignored there.
		if (action == Canvas.UP || action == Canvas.KEY_NUM2) {
			if (rowIndex > 0 && rowCount > 0)
				rowIndex--;
			if (lineCount > 0 && scrollOffset > 0)
				scrollOffset--;
		}
		if (action == Canvas.DOWN || action == Canvas.KEY_NUM8) {
			if (rowIndex < rowCount - 1 && rowCount > 0)
				rowIndex++;
			if (lineCount > 0 && scrollOffset < lineCount - linesPerPage)
				scrollOffset++;
		}
		// Keeps the hidden sound row from being highlighted after any key.
		if (screenId == playScreen && rowIndex == 0)
			if (!IceHockey.sound_option)
				rowIndex = 1;
	}
	
	/**
	 * Greedy word wrap of string stringId into lines, to at most maxWidth pixels in boldFont.
	 * segmentCount is the start of the current line, tempIndex the last space that still fit and
	 * limitIndex the next space to try. Example: "aa bb cc" where "aa bb cc" is too wide but "aa
	 * bb" fits gives lines "aa bb" and "cc", and lineCount 2.
	 */
	private void wrapText(int stringId) {
		try {
			String wrappedText = IceHockey.strings[stringId];
			int endIndex = wrappedText.length();
			int limitIndex = 0;
			int lineIndex = 0;
			int segmentCount = 0;
			// Leaves 5 px on the left and 2 px on the right; text is drawn from x 3.
			int maxWidth = IceHockey.canvasWidth - 5 - 2;
			Font measureFont = boldFont;
			int tempIndex;
			do {
				int textWidth;
				do {
					tempIndex = limitIndex;
					// No more spaces: if the rest of the text is too wide, the part up to the last
					// fitting space becomes a line, and the remainder is emitted as the final line
					// below.
					if ((limitIndex = wrappedText.indexOf(" ", tempIndex + 1)) == -1) {
						if (BitmapFont.stringWidth(measureFont, wrappedText.substring(segmentCount, endIndex)) > maxWidth) {
							lines[lineIndex++] = wrappedText.substring(segmentCount, tempIndex);
							segmentCount = tempIndex + 1;
						}
						tempIndex = endIndex;
						break;
					}
					String segment;
					int specialIndex;
					// '#' forces a line break
					if ((specialIndex = (segment = wrappedText.substring(segmentCount, limitIndex)).indexOf("#")) != -1) {
						lines[lineIndex++] = segment.substring(0, specialIndex);
						// A line that reads exactly "Version" before its '#' gets the
						// MIDlet-Version application property appended.
						if (segment.substring(0, specialIndex).equals("Version")) {
							String versionLine = lines[lineIndex - 1];
							lines[lineIndex - 1] = versionLine + " "
									+ game.getAppProperty("MIDlet-Version");
						}
						// The next line starts just after the '#', and the width check is skipped
						// for this pass so the inner loop continues.
						limitIndex = segmentCount += specialIndex + 1;
						textWidth = 0;
					} else {
						textWidth = BitmapFont.stringWidth(measureFont, segment);
					}
				} while (textWidth <= maxWidth);
				// Emits the line that ended at the last space that fit, then starts the next line
				// one character after that space.
				lines[lineIndex++] = wrappedText.substring(segmentCount, tempIndex);
			} while ((segmentCount = tempIndex + 1) <= endIndex);
			// lineCount is written only when wrapping finishes; after an exception it keeps its
			// old value.
			lineCount = lineIndex;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Updates the standings rows of both teams: column 5 adds goals scored, column 1 counts wins,
	 * column 2 losses, column 3 ties, and column 4 adds a loss only when periodCount is 4. An id
	 * found in no row changes nothing.
	 */
	public static final void recordMatch(int hostTeamId, int hostScore, int
		guestTeamId, int guestScore, int periodCount) {
		for (int i = 0; i < 30; i++) {
			if (IceHockey.standings[i][0] == hostTeamId) {
				IceHockey.standings[i][5] += hostScore;
				if (hostScore == guestScore)
					IceHockey.standings[i][3]++;
				if (hostScore < guestScore) {
					IceHockey.standings[i][2]++;
					if (periodCount == 4)
						IceHockey.standings[i][4]++;
				}
				if (hostScore > guestScore)
					IceHockey.standings[i][1]++;
			}
			if (IceHockey.standings[i][0] == guestTeamId) {
				IceHockey.standings[i][5] += guestScore;
				if (guestScore == hostScore)
					IceHockey.standings[i][3]++;
				if (guestScore < hostScore) {
					IceHockey.standings[i][2]++;
					if (periodCount == 4)
						IceHockey.standings[i][4]++;
				}
				if (guestScore > hostScore)
					IceHockey.standings[i][1]++;
			}
		}
	}
	
	/**
	 * Adds one game to stat slot 0 (playerScored true) or slot 1, seen from teamId's side. A team
	 * in neither shared_team_id entry changes nothing. Example: 2–3 with periodCount 4 adds 1
	 * played, 2 for, 3 against, 1 loss and 1 extra-period loss.
	 */
	public static final void recordResult(int teamId, int periodCount, boolean playerScored) {
		int playerScore;
		int opponentScore;
		if (IceHockey.shared_team_id[0] == teamId) {
			playerScore = IceHockey.shared_score[0];
			opponentScore = IceHockey.shared_score[1];
		} else if (IceHockey.shared_team_id[1] == teamId) {
			playerScore = IceHockey.shared_score[1];
			opponentScore = IceHockey.shared_score[0];
		} else {
			return;
		}
		// The slot chosen by playerScored holds games played (shared_total_games_played), goals for
		// (shared_total_goals_for), goals against (shared_total_goals_against), ties
		// (shared_total_games_tied), losses (shared_total_games_lost), extra-period losses
		// (shared_total_games_otlost) and wins (shared_total_games_won).
		IceHockey.shared_total_games_played[playerScored ? 0 : 1]++;
		IceHockey.shared_total_goals_for[playerScored ? 0 : 1] += playerScore;
		IceHockey.shared_total_goals_against[playerScored ? 0 : 1] += opponentScore;
		if (playerScore == opponentScore)
			IceHockey.shared_total_games_tied[playerScored ? 0 : 1]++;
		if (playerScore < opponentScore) {
			IceHockey.shared_total_games_lost[playerScored ? 0 : 1]++;
			if (periodCount == 4)
				IceHockey.shared_total_games_otlost[playerScored ? 0 : 1]++;
		}
		if (playerScore > opponentScore)
			IceHockey.shared_total_games_won[playerScored ? 0 : 1]++;
	}
	
	/**
	 * Makes up a score for a game the user does not play and stores it by week: pairScores in week
	 * 10, finalScores and seasonCounter in week 11, otherwise standings plus matchResults row
	 * matchIndex.
	 */
	public static final void simulateGame(int hostTeamId, int guestTeamId, int matchIndex) {
		int periodCount = 3;
		int gameMode = IceHockey.shared_current_week;
		// Math.abs of nextInt() % 4 gives 0–3 goals per side.
		int hostScore = Math.abs(GameScene.sharedRandom.nextInt() % 4);
		int guestScore = Math.abs(GameScene.sharedRandom.nextInt() % 4);
		// A level score gives one random side 0–2 more goals and marks the game as going past
		// regulation. Example: 2–2 with side 1 and offset 1 ends 2–3 with periodCount 4. An offset
		// of 0 leaves it tied.
		if (hostScore == guestScore) {
			int tieBreakWinner = Math.abs(GameScene.sharedRandom.nextInt() % 2);
			int scoreOffset = Math.abs(GameScene.sharedRandom.nextInt() % 3);
			if (tieBreakWinner == 0) {
				hostScore += scoreOffset;
			} else {
				guestScore += scoreOffset;
			}
			periodCount = 4;
			
		}
		// Playoff games must have a winner, so a score still level after the extra goals gives one
		// side a goal by the low bit of the next random number.
		if (gameMode == 10) {
			if (hostScore == guestScore) {
				int tiebreak;
				if (((tiebreak = GameScene.sharedRandom.nextInt()) & 1) > 0) {
					hostScore++;
				} else {
					guestScore++;
				}
			}

			pairScores[matchIndex * 2] = hostScore;
			pairScores[matchIndex * 2 + 1] = guestScore;
		} else if (gameMode == 11) {
			if (hostScore == guestScore) {
				int tiebreak;
				if (((tiebreak = GameScene.sharedRandom.nextInt()) & 1) > 0) {
					hostScore++;
				} else {
					guestScore++;
				}
			}

			finalScores[0] = hostScore;
			finalScores[1] = guestScore;
			if (finalScores[0] > finalScores[1]) {
				IceHockey.seasonCounter = winners[0];
			} else {
				IceHockey.seasonCounter = winners[1];
			}
		} else {
			// Regular week: periodCount 4 lets a simulated loss count as an extra-period loss in
			// column 4.
			recordMatch(hostTeamId, hostScore, guestTeamId,
					guestScore, periodCount);
			matchResults[matchIndex][0] = hostTeamId;
			matchResults[matchIndex][1] = guestTeamId;
			matchResults[matchIndex][2] = hostScore;
			matchResults[matchIndex][3] = guestScore;
		}
		return;
	}
	
	/**
	 * Simulates every game of the current week that the user does not play, then advances
	 * shared_current_week and saves, so a reload starts from the next week. Weeks 10 and 11 go to
	 * the round-end and finals summary screens, other weeks to the bracket screen.
	 */
	private void scheduleRound() {
		int gameMode = IceHockey.shared_current_week;
		if (gameMode == 10) {
			simulateGame(pairTeams[0], pairTeams[1], 0);
			simulateGame(pairTeams[2], pairTeams[3], 1);
			setScreen(roundEndScreen);
			IceHockey.shared_current_week++;
			game.saveRMS();
			return;
		}
		if (gameMode == 11) {
			simulateGame(winners[0], winners[1], 0);
			setScreen(finalsSummaryScreen);
			IceHockey.shared_current_week++;
			game.saveRMS();
			return;
		}
		// Example: week 0, group 1 plays standings rows 5 vs 6 and 7 vs 8, stored in matchResults
		// rows 2 and 3.
		for (int conference = 0; conference < 6; conference++) {
			int hostTeam1 = IceHockey.standings[conference * 5 + bracketA[gameMode * 2]][0];
			int guestTeam1 = IceHockey.standings[conference * 5 + bracketB[gameMode * 2]][0];
			int hostTeam2 = IceHockey.standings[conference * 5 + bracketA[gameMode * 2 + 1]][0];
			int guestTeam2 = IceHockey.standings[conference * 5 + bracketB[gameMode * 2 + 1]][0];
			if (hostTeam1 != IceHockey.shared_our_team && guestTeam1 != IceHockey.shared_our_team)
				simulateGame(hostTeam1, guestTeam1, conference * 2);
			if (hostTeam2 != IceHockey.shared_our_team && guestTeam2 != IceHockey.shared_our_team)
				simulateGame(hostTeam2, guestTeam2, conference * 2 + 1);
		}
		IceHockey.shared_current_week++;
		game.saveRMS();
		setScreen(bracketScreen);
	}
	
	/**
	 * Points: 2 per win, 1 per tie, 1 per extra-period loss. Example: 3 wins, 1 tie and 2
	 * extra-period losses give 6 + 1 + 2 = 9.
	 */
	public static final int teamScore(int teamIdx) {
		return IceHockey.standings[teamIdx][1] * 2 + IceHockey.standings[teamIdx][3] + IceHockey.standings[teamIdx][4];
	}

	/**
	 * Sort key weighing points first, then wins, then goals. Example: 9 points, 3 wins and 14
	 * goals give 90000 + 300 + 14 = 90314. The order holds while wins * 100 + goals stays below
	 * 10000 and goals below 100.
	 */
	private static int teamRating(int teamIdx) {
		return teamScore(teamIdx) * 10000
				+ IceHockey.standings[teamIdx][1] * 100
				+ IceHockey.standings[teamIdx][5];
	}
	/**
	 * Starts the week chosen on the stats screen: if the user's team plays, it stores the teams
	 * and shared_game_id and opens the match screen; otherwise scheduleRound plays the whole week
	 * at once. Week 12 only shows the award screen.
	 */
	private void advanceRound() {
		boolean userInMatchup = false;
		int gameMode = IceHockey.shared_current_week;
		// Semifinals: the top two of rows 0–14 meet, and so do the top two of rows 15–29. `shared_game_id`
		// stores the user's pair index for use when the match returns.
		if (gameMode == 10) {
			pickTopTeams();
			int hostSeed = pairTeams[0];
			int guestSeed = pairTeams[1];
			if (hostSeed == IceHockey.shared_our_team || guestSeed == IceHockey.shared_our_team) {
				userInMatchup = true;
				IceHockey.shared_team_id[0] = hostSeed;
				IceHockey.shared_team_id[1] = guestSeed;
				IceHockey.shared_game_id = 0;
			}
			hostSeed = pairTeams[2];
			guestSeed = pairTeams[3];
			if (hostSeed == IceHockey.shared_our_team || guestSeed == IceHockey.shared_our_team) {
				userInMatchup = true;
				IceHockey.shared_team_id[0] = hostSeed;
				IceHockey.shared_team_id[1] = guestSeed;
				IceHockey.shared_game_id = 1;
			}
			if (userInMatchup) {
				setScreen(matchScreen);
				return;
			}
			scheduleRound();
			return;
		}
		if (gameMode == 11) {
			// A semifinal winner needs a strictly higher score; on a level score the second team
			// of the pair goes through.
			if (pairScores[0] > pairScores[1])
				winners[0] = pairTeams[0];
			else
				winners[0] = pairTeams[1];
			if (pairScores[2] > pairScores[3])
				winners[1] = pairTeams[2];
			else
				winners[1] = pairTeams[3];
			// The final is played by the user only if the user's team is a finalist; otherwise
			// scheduleRound simulates it.
			if (winners[0] == IceHockey.shared_our_team || winners[1] == IceHockey.shared_our_team)
				userInMatchup = true;
			if (userInMatchup) {
				IceHockey.shared_team_id[0] = winners[0];
				IceHockey.shared_team_id[1] = winners[1];
				setScreen(matchScreen);
				return;
			}
			scheduleRound();
			return;
		}
		if (gameMode == 12) {
			setScreen(awardScreen);
			return;
		}
		// Only the conference game that includes the user's team becomes the played match.
		// `shared_game_id` stores its matchResults row.
		for (int conference = 0; conference < 6; conference++) {
			int hostTeam1 = IceHockey.standings[conference * 5 + bracketA[gameMode * 2]][0];
			int guestTeam1 = IceHockey.standings[conference * 5 + bracketB[gameMode * 2]][0];
			int hostTeam2 = IceHockey.standings[conference * 5 + bracketA[gameMode * 2 + 1]][0];
			int guestTeam2 = IceHockey.standings[conference * 5 + bracketB[gameMode * 2 + 1]][0];
			if (hostTeam1 == IceHockey.shared_our_team || guestTeam1 == IceHockey.shared_our_team) {
				userInMatchup = true;
				IceHockey.shared_team_id[0] = hostTeam1;
				IceHockey.shared_team_id[1] = guestTeam1;
				IceHockey.shared_game_id = conference * 2;
			}
			if (hostTeam2 == IceHockey.shared_our_team || guestTeam2 == IceHockey.shared_our_team) {
				userInMatchup = true;
				IceHockey.shared_team_id[0] = hostTeam2;
				IceHockey.shared_team_id[1] = guestTeam2;
				IceHockey.shared_game_id = conference * 2 + 1;
			}
		}
		if (userInMatchup) {
			setScreen(matchScreen);
			return;
		}
		scheduleRound();
	}
	
	/**
	 * Fills pairTeams with the two highest-rated standings rows among rows 0–14 and the two
	 * highest among rows 15–29. Each pick's rating is set to 0 so the next search skips it. A
	 * strict > means the first of equal ratings wins.
	 */
	private static void pickTopTeams() {
		int[] teamRatings = new int[30];
		int count;
		// Here teamRating receives the row index, so each rating belongs to standings row count.
		for (count = 0; count < 30; count++)
			teamRatings[count] = teamRating(count);
		
		count = 0;
		int winnerIdx = 0;
		for (int i = 0; i < 15; i++) {
			if (teamRatings[i] > count) {
				winnerIdx = i;
				count = teamRatings[i];
			}
		}

		pairTeams[0] = IceHockey.standings[winnerIdx][0];
		// Zeroing this rating keeps the second search from choosing the same row again.
		teamRatings[winnerIdx] = 0;
		count = 0;
		for (int i = 0; i < 15; i++) {
			if (teamRatings[i] > count) {
				winnerIdx = i;
				count = teamRatings[i];
			}
		}

		pairTeams[1] = IceHockey.standings[winnerIdx][0];
		teamRatings[winnerIdx] = 0;
		count = 0;
		for (int i = 15; i < 30; i++) {
			if (teamRatings[i] > count) {
				winnerIdx = i;
				count = teamRatings[i];
			}
		}

		pairTeams[2] = IceHockey.standings[winnerIdx][0];
		teamRatings[winnerIdx] = 0;
		count = 0;
		for (int i = 15; i < 30; i++) {
			if (teamRatings[i] > count) {
				winnerIdx = i;
				count = teamRatings[i];
			}
		}

		pairTeams[3] = IceHockey.standings[winnerIdx][0];
		teamRatings[winnerIdx] = 0;
	}

/**
 * Shows one game of group selectedIndex: matchResults row 2 * group when selectorFlip is false,
 * otherwise the next row. onKey moves these two values together on the bracket screen.
 */
private void paintMatchup(Graphics g) {
	int base = selectedIndex * 2;
	BitmapFont.setColorValue(g, 262660);
	g.setFont(boldFont);
	BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_AtlanticDivision + selectedIndex], centerX,
			15, 17);
	g.drawImage(IceHockey.static_images[17], leftOffset + 2, 15, 20);
	Transformer.forGraphics(g).drawTransformed(IceHockey.static_images[17],
			IceHockey.canvasWidth - 2 - IceHockey.static_images[17].getWidth(),
			15, 20, 8192);
	if (!selectorFlip) {
		paintVersus(g, matchResults[base][0],
				matchResults[base][1],
				matchResults[base][2],
				matchResults[base][3], 70, true);
	} else {
		paintVersus(g, matchResults[base + 1][0],
				matchResults[base + 1][1],
				matchResults[base + 1][2],
				matchResults[base + 1][3], 70, true);
	}
}
	
/**
 * Arrows are drawn only in the semifinal view, where left and right switch between the two pairs.
 */
private void paintSummary(Graphics g, boolean roundPhase) {
	g.setFont(plainFont);
	BitmapFont.setColorValue(g, textColor);
	// From shared_current_week 12 on the final is shown. Before that, one of the two semifinal pairs is
	// shown, chosen by selectorFlip.
	if (!roundPhase) {
		BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_final], centerX, 15, 17);
		paintVersus(g, winners[0], winners[1], finalScores[0], finalScores[1],
				70, true);
	} else {
		g.drawImage(IceHockey.static_images[17], leftOffset + 10, 15, 20);
		Transformer.forGraphics(g).drawTransformed(
				IceHockey.static_images[17],
				IceHockey.canvasWidth - 10
						- IceHockey.static_images[17].getWidth(), 15, 20, 8192);
		if (!selectorFlip) {
			BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_semifinal] + " 1",
					centerX, 15, 17);
			paintVersus(g, pairTeams[0], pairTeams[1], pairScores[0],
					pairScores[1], 70, true);
		} else {
			BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_semifinal] + " 2",
					centerX, 15, 17);
			paintVersus(g, pairTeams[2], pairTeams[3], pairScores[2],
					pairScores[3], 70, true);
		}
	}
}
	
	/**
	 * Draws the week label at the top left: semifinal in week 10, final in week 11, nothing in
	 * week 12 and "week n + 1" otherwise.
	 */
	private void paintRoundHeader(Graphics g) {
		g.setFont(plainFont);
		BitmapFont.setColorValue(g, textColor);
		switch (IceHockey.shared_current_week) {
		case 10: // '\n'
			BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_WEEK] + " "
					+ IceHockey.strings[IceHockey.STR_semifinal], 2, 20, 20);
			break;

		case 11: // '\013'
			BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_WEEK] + " "
					+ IceHockey.strings[IceHockey.STR_final], 2, 20, 20);
			break;

		case 12: // '\f'
			break;

		default:
			// Regular rounds are shown counting from 1, so shared_current_week 0 displays as round 1.
			BitmapFont.drawString(g, IceHockey.strings[IceHockey.STR_WEEK] + " "
					+ (IceHockey.shared_current_week + 1), 2, 20, 20);
			break;
		}
	}
	
	/**
	 * Draws the name of team seasonCounter and the trophy image. The image is loaded from the
	 * resource on each paint; if loading throws, only the name is drawn.
	 */
	private void paintTrophy(Graphics g) {
		g.setFont(plainFont);
		paintTeamName(g, IceHockey.seasonCounter, centerX, 15, 17, true);
		Image image = null;
		try {
			image = Image.createImage("/stanleycup.png");
		} catch (Exception ex) {
			return;
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// The image is centred 20 px right of centerX and sits 10 px above the bottom edge.
		g.drawImage(image, centerX + 20 - imageWidth /
				2, IceHockey.canvasHeight - imageHeight - 10, 20);
	}
	
	/**
	 * Draws a team's long name. A '%' in the name splits it, and a 10×4 icon window is drawn
	 * between the two parts, like in paintScreen's text lines.
	 */
	public static final void paintTeamName(Graphics g, int teamIdx, int
		x, int y, int anchor, boolean justify) {
		int indexOf;
		if ((indexOf = IceHockey.TeamNamesLong[teamIdx].indexOf('%')) == -1) {
			BitmapFont.drawString(g, IceHockey.TeamNamesLong[teamIdx], x, y, anchor);
			return;
		}
		BitmapFont.drawString(g, IceHockey.TeamNamesLong[teamIdx].substring(0, indexOf), x, y, anchor);
		// Places the icon 2 px beyond the right end of the prefix as the prefix would appear
		// centred on the canvas middle.
		int xOffset = IceHockey.canvasWidth / 2
				+ BitmapFont.stringWidth(g.getFont(),
						IceHockey.TeamNamesLong[teamIdx].substring(0, indexOf)) / 2 + 2;
		g.setClip(xOffset, y, 10, 4);
		// justify moves the strip 10 or 20 px left, choosing which part of it appears in the clip
		// window.
		g.drawImage(IceHockey.static_images[18], xOffset - (justify ? 10 : 20), y, 20);
		g.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);
		// The rest of the name starts 12 px after the icon window's left edge, which leaves 2 px
		// after the 10 px icon.
		BitmapFont.drawString(g, IceHockey.TeamNamesLong[teamIdx].substring(indexOf + 1), xOffset + 12, y, anchor);
	}
}
