/*
 * Runs the hockey game as a MIDlet: startApp builds the canvas, shows a splash and enters
 * STATE_AE, and repeated Tick calls then move through STATE_LOAD (images, then strings from
 * /english.bin and team data from /teamstats.bin) into STATE_FRONTEND. From there Tick swaps
 * between a SeasonScreen and a MatchScreen whenever one reports it is done, dropping one before
 * building the other. Draw paints whatever the state selects, and KeyMessage forwards keys to
 * whichever screen field is non-null. Options, standings, playoff data and totals sit in static
 * fields shared with the screens and are persisted as one record by buildSaveData and
 * parseSaveData, which must use the same field order. MIDI players are created once, and
 * playerUpdate tracks which one is playing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class IceHockey extends MIDlet implements PlayerListener {
	
	/**
	 * Created once in the first startApp call; the load, splash and teardown steps all go through
	 * it.
	 */
	public IceHockeyCanvas canvas;
	/**
	 * Non-null only while a match runs; Tick sets it to null and runs gc before building a new
	 * SeasonScreen.
	 */
	public static MatchScreen game = null;
	/**
	 * Non-null while the season menus run; Tick drops it before a MatchScreen is built, so the two
	 * screens are not held at once.
	 */
	public static SeasonScreen frontend = null;
	
	/**
	 * Static guard so loadRMS opens and reads the record store only once, even if another instance
	 * calls it.
	 */
	public static boolean data_loaded = false;
	/**
	 * Set to true by the constructor; playSound needs this and shared_option_sound == 0 together.
	 */
	public static boolean sound_option;
	
	/**
	 * Milliseconds timestamp taken when the splash appears; STATE_AE leaves once more than 3000 ms
	 * have passed since it.
	 */
	public long Display_Count;
	
	/**
	 * Filled by ReadStats for 30 teams, with nine integer stats per team in TeamStats.
	 */
	public static String TeamNamesLong[] = new String[30];
	public static String TeamNamesShort[] = new String[30];
	public static int TeamStats[][] = new int[30][9];

	private RecordStore recordStore = null;

	// ============== STRINGS =============//
	public static final int STR_MAINMENU = 0;
	/**
	 * Indexes into strings. ChangeLanguage assigns indexes in file order and skips empty and "//"
	 * entries, so each constant must match the position of its text among the kept entries.
	 */
	public static final int STR_season = 1; 
	public static final int STR_quick_play = 2;
	public static final int STR_options = 3;
	public static final int STR_help = 4;
	public static final int STR_about = 5;
	public static final int STR_exit = 6;
	public static final int STR_SEASON = 7;
	public static final int STR_new = 8;
	public static final int STR_continue = 9;
	public static final int STR_SELECT_TEAM = 10;
	public static final int STR_play = 11;
	public static final int STR_standings = 12;
	public static final int STR_stats = 13;
	public static final int STR_PLAY = 14;
	public static final int STR_STANDINGS = 15;
	public static final int STR_STATS = 16;
	public static final int STR_OPTIONS = 17;
	public static final int STR_HELP = 18;
	public static final int STR_ABOUT = 19;
	public static final int STR_SELECT_OPPONENT = 20;
	public static final int STR_1stPeriod = 21;
	public static final int STR_2ndPeriod = 22;
	public static final int STR_3rdPeriod = 23;
	public static final int STR_Overtime = 24;
	public static final int STR_1st = 25;
	public static final int STR_2nd = 26;
	public static final int STR_3rd = 27;
	public static final int STR_Over = 28;
	public static final int STR_SPEED = 29;
	public static final int STR_ACCURACY = 30;
	public static final int STR_POWER = 31;
	public static final int STR_GamesPlayed = 32;
	public static final int STR_Wins = 33;
	public static final int STR_Ties = 34;
	public static final int STR_LossesOT = 35;
	public static final int STR_GoalsFor = 36;
	public static final int STR_GoalsAgainst = 37;
	public static final int STR_AtlanticDivision = 38;
	public static final int STR_NortheastDivision = 39;
	public static final int STR_SoutheastDivision = 40;
	public static final int STR_CentralDivision = 41;
	public static final int STR_NorthwestDivision = 42;
	public static final int STR_PacificDivision = 43;
	public static final int STR_RESULTS = 44;
	public static final int STR_soundon = 45;
	public static final int STR_soundoff = 46;
	public static final int STR_periodlength3 = 47;
	public static final int STR_periodlength5 = 48;

	public static final int STR_PAUSED = 49;
	public static final int STR_continuematch = 50;
	public static final int STR_quitthismatch = 51;
	public static final int STR_cameramodeplayer = 52;
	public static final int STR_cameramodepuck = 53;
	public static final int STR_endofperiod = 54;
	public static final int STR_RESULT = 55;
	public static final int STR_WEEK = 56;
	public static final int STR_semifinal = 57;
	public static final int STR_final = 58;
	public static final int STR_SEMIFINAL = 59;
	public static final int STR_FINAL = 60;
	public static final int STR_SEASONWINNER = 61;
	public static final int STR_COPYRIGHT = 62;
	public static final int STR_HowToPlay = 63;
	public static final int STR_PlayerControl = 64;
	public static final int STR_GameModes = 65;
	public static final int STR_Stats_Option = 66;
	public static final int STR_challenge = 67;
	public static final int STR_CHALLENGE = 68;
	public static final int STR_youlost = 69;
	public static final int STR_challengewon = 70;
	public static final int STR_SeasonsWon = 71;
	public static final int STR_ChallengesWon = 72;
	public static final int STR_GOAL = 73;
	public static final int STR_congratulations = 74;
	public static final int STR_quit = 75;
	public static final int STR_HOWTOPLAY = 76;
	public static final int STR_HELPTEXT_1 = 77;
	public static final int STR_PLAYERCONTROL = 78;
	public static final int STR_HELPTEXT_2 = 79;
	public static final int STR_GAMEMODES = 80;
	public static final int STR_HELPTEXT_3 = 81;
	public static final int STR_STATOPT = 82;
	public static final int STR_HELPTEXT_4 = 83;

	

	// ============= FE <-> GAME ENTRY / EXIT ========//

	public static final int FE_ENTRY_FIRSTTIME = 0;
	public static final int FE_ENTRY_AFTERQUARTER = 1;
	public static final int FE_ENTRY_QUITGAME = 2;
	/**
	 * Tick sets FE_ENTRY_FIRSTTIME here just before the first SeasonScreen is constructed.
	 */
	public static int shared_fe_entry_type;
	public static final int GAMETYPE_SEASON = 0;
	public static final int GAMETYPE_QUICKGAME = 1;

	//============= REPASSED/SAVED VARS ===================== //

	public static int[] shared_team_id = new int[2];
	/**
	 * Of this block, buildSaveData writes only shared_our_team and shared_current_week; the rest
	 * last only while the program runs.
	 */
	public static int[] shared_score = new int[2];
	public static int shared_current_period;
	public static int shared_gametype;
	public static int shared_game_id;
	public static int shared_our_team;
	public static int shared_current_week;

	/**
	 * Allocated with two entries in the constructor. resetSeasonStats clears only index 1, while
	 * resetTotals clears both indexes.
	 */
	public static int[] shared_total_games_played;
	public static int[] shared_total_games_won;
	public static int[] shared_total_games_lost;
	public static int[] shared_total_games_otlost;
	public static int[] shared_total_games_tied;
	public static int[] shared_total_goals_for;
	public static int[] shared_total_goals_against;
	public static int shared_total_seasons_won;
	
	/**
	 * 0 is the default set by resetSettings; playSound plays only while shared_option_sound is 0.
	 */
	public static int shared_option_sound = 0;
	public static int shared_option_periodlen = 0;
	public static int shared_option_cameramode = 0;

// ============= SEASON DATA ===================== //
	public static int[][] standings = new int[30][6];
	/**
	 * standings has one six-int row per team. Column 0 is rewritten to the row index on every save
	 * and load, and resetSeasonVars zeroes the other columns.
	 */
	public static int seasonCounter;

	// ============= SYSTEM ===================== //
	public void Tick() {
		// Called repeatedly; does nothing while paused, which stays true until startApp clears it.
		if (paused)
			return;

		// Once the frontend reports finished, each tick only increments exitResult, and the tick
		// that brings it to 30 calls Destroy; the state switch below is skipped the whole time.
		if (frontend != null && frontend.finished ) {
			frontend.exitResult++;
			if (frontend.exitResult >= 30) {
				this.Destroy();
			}
			return;
		}
		
		switch (state) {

		case STATE_NULL:
			return;
		case STATE_LOAD:
			// One image is loaded per tick. A positive return means loading is over: the splash is
			// freed and the strings and team data are read before the SeasonScreen is constructed.
			int ret = canvas.loadNextImage();
			if (ret > 0) {
				IceHockeyCanvas.releaseSplash();
				System.gc();
				ChangeLanguage("/english.bin");
				ReadStats();
				
				shared_fe_entry_type = IceHockey.FE_ENTRY_FIRSTTIME;
				
				frontend = new SeasonScreen(this);
				state = STATE_FRONTEND;
			}
			break;
		case STATE_FRONTEND:
			// A return of 1 starts a match and 2 raises the exit dialog; any other value keeps the
			// menus running.
			int feUpdateRet = SeasonScreen.getPendingAction();
			if (feUpdateRet == 1) {
				// The frontend is released and garbage collected before the MatchScreen is
				// allocated, which keeps peak memory to one screen.
				canvas.refresh();
				frontend.release();
				frontend = null;
				System.gc();
				game = new MatchScreen(this);
				state = STATE_GAME;
			}
			if(feUpdateRet == 2) {
				frontend.exitDialog = true;
				return;
			}
			

			break;

		case STATE_GAME:
			// A positive result ends the match; its resources are freed before a fresh
			// SeasonScreen is created.
			int updateRet = game.update();
			if(updateRet > 0) {
				//switch back to season mode
				game.releaseResources();
				game = null;
				System.gc();
				frontend = new SeasonScreen(this);
				state = STATE_FRONTEND;
			}
			
			break;

		case STATE_AE:
			// Keeps the splash up for at least 3 s after the timestamp taken in startApp, then
			// switches the canvas to the loading screen.
			if (System.currentTimeMillis() - Display_Count > 3000) {
				Display_Count = 0;
				IceHockeyCanvas.releaseSplash();
				canvas.initLoading();
				state = STATE_LOAD;
				System.gc();
			}
			break;
		}

	}

	/**
	 * Stops the state machine and frees the frontend and canvas. destroyApp then closes the record
	 * store, and notifyDestroyed hands control back to the platform.
	 */
	public void Destroy() {
		state = STATE_NULL;
		frontend.release();
		frontend = null;		
		canvas.releaseResources();
		destroyApp(false);
		notifyDestroyed();
		return;
	};

	/**
	 * Paints only the part chosen by state. The screen checks guard against a tick that has just
	 * set game or frontend to null.
	 */
	public void Draw(Graphics g) {
		if (paused)
			return;
		
		
		switch (state) {
		case STATE_NULL:
			break;
		case STATE_LOAD:
			canvas.drawSplash(g); // loading screen
			break;
		case STATE_FRONTEND:
			if(frontend!=null)
				frontend.paint(g);
			break;

		case STATE_GAME:
			if (game != null) 
				game.paint(g);
			break;

		case STATE_AE:
			// Fills the screen white and centres the splash; with the fixed 176x204 size, the
			// centre point is (88, 102).
			g.setColor(0xff, 0xff, 0xff);
			g.fillRect(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);

			if (IceHockeyCanvas.splashImage != null) {
				g.drawImage(IceHockeyCanvas.splashImage, IceHockey.canvasWidth >> 1,
						IceHockey.canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setColor(0x000000);
			g.setFont(SeasonScreen.boldSmallFont);
			
			break;
		}
	}

	/**
	 * The Yes/No box of the exit dialog, or of the quit dialog when inMatch. choice 0 shows Yes in
	 * black and No in grey, 1 the other way round.
	 */
	public static void drawMenu(Graphics g, int choice, boolean inMatch) {
		// The black box is offset by 2 pixels and is 2 pixels larger, so a 4-pixel shadow shows on
		// the right and bottom. At 176x204 the white box covers x 10..166 and y 20..184.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);
		g.fillRect(12, 22, canvasWidth - 20 + 2, canvasHeight - 40 + 2);
		g.setColor(0xffffff);
		g.fillRect(10, 20, canvasWidth - 20, canvasHeight - 40);
		g.setFont(SeasonScreen.plainSmallFont);
		// The in-match dialog places all its text 30 pixels lower (Yes at 95 instead of 65); No
		// sits one default-font line below Yes.
		int x = canvasWidth / 2, y = inMatch ? 95 : 65;
		g.setColor(0x000000);
		g.drawString("Are you sure", x, inMatch ? 35 : 25, Graphics.HCENTER | Graphics.TOP);
		g.drawString(inMatch ? "you want to Quit?" : "you want to exit?", x, inMatch ? 50 : 40, Graphics.HCENTER | Graphics.TOP);
		g.setColor(choice == 0 ? 0x000000 : 0xc8c8c8);
		g.drawString("Yes", x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(choice == 1 ? 0x000000 : 0xc8c8c8);
		g.drawString("No", x + 1, y + 1 + Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; the image is placed 25 pixels above the
		// bottom edge, measured from its own height.
		g.drawImage(static_images[16], canvasWidth - (inMatch ? 28 : 30), canvasHeight - static_images[16].getHeight() - 25, 20);
	}

	/**
	 * Takes a name and routes it through the canvas, unlike playSound, which takes an index into
	 * sounds.
	 */
	public void PlayTune(String TuneName) {
		canvas.playSound (TuneName);
	}
	
	public void sound_hit() {
	}
	
	public void sound_whistle() {
	}
	
	
	/**
	 * Reads at most stringCount modified-UTF entries, each with a 2-byte length prefix. Empty
	 * entries and those starting with "//" are skipped without using up an index. If the file runs
	 * out before stringCount reads, EOFException ends the loop and the catch closes the stream.
	 */
	public void ChangeLanguage(String lang) {
		int countr = 0;
    	try {
	    	resourceStream = this.getClass().getResourceAsStream(lang);
			InputStreamReader isr = new InputStreamReader(resourceStream);
	        DataInputStream dis = new DataInputStream( resourceStream);
	        String text;
			for ( int i=0; i<stringCount; ++i ) {	        
				text = dis.readUTF();
				if (text != null && text.length() > 0) {
					if(text.startsWith("//")) continue;
					strings[countr++] = new String(text.replace('^','\u00ae'));
					strings[(countr-1)] = new String(strings[countr-1].replace('`','\u00a9'));
				}
			}
				resourceStream.close();	
				resourceStream = null;
		} catch (EOFException io) {
			try {
				resourceStream.close();
			} catch (Exception ce) {
			}
			resourceStream = null;
    	}
    	catch ( Exception e ) {
    		e.printStackTrace();
    	}
    	System.gc();
		
	}

    /**
     * For each of the 30 teams, reads a long name (with '^' turned into the registered sign), a
     * short name, and nine stats stored as decimal text and parsed with Integer.parseInt. Any
     * failure ends the read and leaves the later teams unset.
     */
    public void ReadStats() {
    	try {
	    	resourceStream = this.getClass().getResourceAsStream("/teamstats.bin");
			InputStreamReader isr = new InputStreamReader(resourceStream);
	        DataInputStream dis = new DataInputStream( resourceStream);
			for ( int i=0; i<30; ++i ) {	        
				TeamNamesLong[i] = new String(dis.readUTF().replace('^','\u00ae'));
				TeamNamesShort[i] = new String(dis.readUTF());
				for(int j=0; j<9; j++) {
					TeamStats[i][j] = Integer.parseInt(dis.readUTF());
				}
				
			}
				resourceStream.close();
				resourceStream = null;
		} catch (EOFException io) {
			try {
				resourceStream.close();
			} catch (Exception ce) {
			}
			resourceStream = null;
    	}
    	catch ( Exception e ) {
    		e.printStackTrace();
    	}
	}
  
	/**
	 * Offers the key to both screens. Tick keeps at most one of them non-null, so only one
	 * normally receives it.
	 */
	public static void KeyMessage(int stage, int ksym) {
		if (frontend != null)
			frontend.handleKey(stage, ksym);
		if (game != null)
			game.onKey(stage,ksym);
 
		return;
	};

	/**
	 * Values of state; Tick runs STATE_AE, then STATE_LOAD, and then alternates between
	 * STATE_FRONTEND and STATE_GAME.
	 */
	public static final int STATE_NULL = 0;
	public static final int STATE_LOAD = 1;
	public static final int STATE_FRONTEND = 2;
	public static final int STATE_GAME = 3;
	public static final int STATE_AE = 4;

	public static Image[] static_images;

	/**
	 * Set to a fixed 176x204 in startApp rather than read from the canvas; Sprite culls against
	 * these values.
	 */
	public static int canvasWidth;
	public static int canvasHeight;

	private boolean started;
	private int state;

	public static boolean running = false;
	public static boolean debugMode;
	
	/**
	 * The totals arrays must exist before loadRMS, because both parseSaveData and resetTotals
	 * write into them.
	 */
	public IceHockey() {
		Runtime.getRuntime();
		shared_total_games_played = new int[2];
		shared_total_games_won = new int[2];
		shared_total_games_lost = new int[2];
		shared_total_games_otlost = new int[2];
		shared_total_games_tied = new int[2];
		shared_total_goals_for = new int[2];
		shared_total_goals_against = new int[2];
    	loadRMS();

		started = false;
		state = STATE_NULL;
    	try {
			sound_option = true;
		} catch (Exception e) {
			System.out.println("error in getAppProperty =" + e);
    	}
   	
	}

	/**
	 * Only the first call builds the canvas, loads sounds and the splash, and starts the 3 s
	 * timer. Later calls just clear paused and show the canvas again.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (!started) {
			canvas = new IceHockeyCanvas(this);
			
			canvasWidth = 176;
			canvasHeight = 204;
			
			state = STATE_AE;
			started = true;
			loadSounds();
			
			try {
				// A missing splash image is ignored; STATE_AE then draws only the white
				// background.
				IceHockeyCanvas.splashImage = Image.createImage("/aesplash.png");
			} catch (Exception ex) {
			}
			Display_Count = System.currentTimeMillis();
		}
		paused = false;
		Display.getDisplay(this).setCurrent(canvas);

	}

	public final void pauseApp() {		
		
	}

	/**
	 * Closes the record store before releasing canvas resources; Destroy calls this too.
	 */
	public final void destroyApp(boolean unconditional) {
		closeRMS();
		canvas.releaseResources();
	}

	/**
	 * Only record 1 is used: it is added when the store is empty and overwritten otherwise.
	 * Returns false when no store is open or when any step throws.
	 */
	public boolean saveRMS() {
		boolean res = false;
		if (recordStore == null) {
			return (res);
		}

		byte[] msDataBuffer = buildSaveData();

		try {
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(msDataBuffer, 0, msDataBuffer.length);
			} else {
				recordStore.setRecord(1, msDataBuffer, 0, msDataBuffer.length);
			}
			res = true;
		} catch (Exception ex) {
		}
		return (res);
	}

	/**
	 * Opens or creates the "powershot2" store. Record 1 is parsed if it exists; otherwise defaults
	 * are set and saved at once, so later runs find a record. Errors are swallowed, and
	 * data_loaded is set either way.
	 */
	public void loadRMS() {
		if (data_loaded)
			return;

		try {
			recordStore = RecordStore.openRecordStore("powershot2", true);
			if (recordStore != null && recordStore.getNumRecords() > 0) {
				byte[] msData = recordStore.getRecord(1);
				parseSaveData(msData);
			} else {
				resetSettings();
				saveRMS();
			}
		} catch (Exception ex) {
			
		}
		data_loaded = true;
	}

	public void closeRMS() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {			
		}
	}

	/**
	 * Row i gets team index i in column 0 and zeros elsewhere. The current week goes back to 0,
	 * and shared_our_team becomes -1, outside the 0..29 team indexes.
	 */
	public void resetSeasonVars() {
		for (int i = 0; i < 30; i++) {
			standings[i][0] = i;
			standings[i][1] = 0;
			standings[i][2] = 0;
			standings[i][3] = 0;
			standings[i][4] = 0;
			standings[i][5] = 0;
		}
		shared_current_week = 0;
		shared_our_team = -1;	
	}

	private static void resetTotals() {
		for (int i = 0; i < 2; i++) {
			shared_total_games_played[i] = 0;
			shared_total_games_won[i] = 0;
			shared_total_games_lost[i] = 0;
			shared_total_games_otlost[i] = 0;
			shared_total_games_tied[i] = 0;
			shared_total_goals_for[i] = 0;
			shared_total_goals_against[i] = 0;
		}
	}

	/**
	 * Clears only index 1 of each totals array; index 0 and shared_total_seasons_won are kept.
	 */
	public void resetSeasonStats() {
		shared_total_games_played[1] = 0;
		shared_total_games_won[1] = 0;
		shared_total_games_lost[1] = 0;
		shared_total_games_otlost[1] = 0;
		shared_total_games_tied[1] = 0;
		shared_total_goals_for[1] = 0;
		shared_total_goals_against[1] = 0;				
	}
	
	/**
	 * Restores default options plus season and total data; loadRMS saves the result when no record
	 * existed.
	 */
	private void resetSettings() {
		shared_option_cameramode = 0;
		shared_option_periodlen = 0;
		shared_option_sound = 0;

		resetSeasonVars();
		resetTotals();
	}

	
	/**
	 * Reads, in order: 3 option ints, 30x6 standings, 4 playoff scores, 4 seeds, seasonCounter,
	 * our team, week, 2x7 totals and seasons won. That is 209 ints, or 836 bytes. A short record
	 * throws at the first missing int, and every later field keeps its earlier value.
	 */
	private static void parseSaveData(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			shared_option_cameramode = dis.readInt();
			shared_option_periodlen = dis.readInt();
			shared_option_sound = dis.readInt();

			//season vars
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < 6; j++) {
					IceHockey.standings[i][j] = dis.readInt();
				}
				// Column 0 is forced to the row index whatever the record held.
				IceHockey.standings[i][0] = i;
			}
			
			SeasonScreen.playoffScores[0] = dis.readInt();
			SeasonScreen.playoffScores[1] = dis.readInt();
			SeasonScreen.playoffScores[2] = dis.readInt();
			SeasonScreen.playoffScores[3] = dis.readInt();
			SeasonScreen.playoffSeeds[0] = dis.readInt();
			SeasonScreen.playoffSeeds[1] = dis.readInt();
			SeasonScreen.playoffSeeds[2] = dis.readInt();
			SeasonScreen.playoffSeeds[3] = dis.readInt();
			

			IceHockey.seasonCounter = dis.readInt();
			IceHockey.shared_our_team = dis.readInt();
			IceHockey.shared_current_week = dis.readInt();
			
			//totals
			for(int i=0; i < 2; i++) {
				IceHockey.shared_total_games_played[i] = dis.readInt();
				IceHockey.shared_total_games_won[i] = dis.readInt();
				IceHockey.shared_total_games_lost[i] = dis.readInt();
				IceHockey.shared_total_games_otlost[i] = dis.readInt();
				IceHockey.shared_total_games_tied[i] = dis.readInt();
				IceHockey.shared_total_goals_for[i] = dis.readInt();
				IceHockey.shared_total_goals_against[i] = dis.readInt();
			}
			IceHockey.shared_total_seasons_won = dis.readInt();
						
			dis.close();

		} catch (Exception ex) {
			
		}
	}
	/**
	 * Writes the same 209 ints in the same order that parseSaveData reads them. Returns null if
	 * writing throws.
	 */
	private static byte[] buildSaveData() {
		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(shared_option_cameramode);
			dos.writeInt(shared_option_periodlen);
			dos.writeInt(shared_option_sound);
			
			//season
			for (int i = 0; i < 30; i++) {
				// Column 0 is reset to the row index in memory before it is written.
				IceHockey.standings[i][0] = i;
				for (int j = 0; j < 6; j++) {
					dos.writeInt(IceHockey.standings[i][j]);
				}
			}
			
			dos.writeInt(SeasonScreen.playoffScores[0]);
			dos.writeInt(SeasonScreen.playoffScores[1]);
			dos.writeInt(SeasonScreen.playoffScores[2]);
			dos.writeInt(SeasonScreen.playoffScores[3]);
			dos.writeInt(SeasonScreen.playoffSeeds[0]);
			dos.writeInt(SeasonScreen.playoffSeeds[1]);
			dos.writeInt(SeasonScreen.playoffSeeds[2]);
			dos.writeInt(SeasonScreen.playoffSeeds[3]);
			
			dos.writeInt(IceHockey.seasonCounter);
			dos.writeInt(IceHockey.shared_our_team);
			dos.writeInt(IceHockey.shared_current_week);

			//totals
			for (int i = 0; i < 2; i++) {
				dos.writeInt(IceHockey.shared_total_games_played[i]);
				dos.writeInt(IceHockey.shared_total_games_won[i]);
				dos.writeInt(IceHockey.shared_total_games_lost[i]);
				dos.writeInt(IceHockey.shared_total_games_otlost[i]);
				dos.writeInt(IceHockey.shared_total_games_tied[i]);
				dos.writeInt(IceHockey.shared_total_goals_for[i]);
				dos.writeInt(IceHockey.shared_total_goals_against[i]);
			}
			dos.writeInt(IceHockey.shared_total_seasons_won);

			data = baos.toByteArray();
			dos.close();

		} catch (Exception ex) {
		}
		return (data);
	}

	/**
	 * Makes a single read of at most 256 bytes and returns a copy sized to the count that read
	 * reported.
	 */
	public static byte[] loadByteBuffer(String name) throws IOException {
		InputStream in = new Object().getClass().getResourceAsStream(name);
		byte[] tmp = new byte[256];
		int length = in.read(tmp, 0, tmp.length);
		in.close();
		byte[] retstr = new byte[length];
		System.arraycopy(tmp, 0, retstr, 0, length);
		return retstr;
	}
	
	///////////////////////////// SOUND

	public Object[] sounds;
    /**
     * Indexes into sounds; loadSounds loads /s0.mid to /s3.mid for these four ids.
     */
    public static final int SND_GOAL = 0;
    public static final int SND_FACEOFF = SND_GOAL + 1;
    public static final int SND_SIREN = SND_FACEOFF + 1;
    public static final int SND_OVERTIME = SND_SIREN + 1;
    public static final int MAX_SOUNDS = SND_OVERTIME + 1;
    /**
     * Set by playerUpdate on STARTED, and cleared on STOPPED or by stopSound.
     */
    public Player currentSound;


    /**
     * Creates one MIDI Player per id, with this object as listener. An exception ends the loop,
     * leaving later entries null, and playSound returns early on a null entry.
     */
    public final void loadSounds() {

        sounds = new Object[MAX_SOUNDS];
        InputStream is = null;

        try {
            for (int i = 0; i < sounds.length; i++) {
                is = sounds.getClass().getResourceAsStream("/s" + i + ".mid");
                sounds[i] = Manager.createPlayer (is,"audio/midi");
                ((Player) sounds[i]).addPlayerListener (this);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Playing the same player again while it is STARTED does nothing. Otherwise the current sound
     * is stopped and deallocated first, then the new one is realized, prefetched and started.
     */
    public final void playSound(int id) {
        if (shared_option_sound == 0 && sound_option==true) {
            try {
                Player audio = (Player) sounds[id];
                if (audio == null) {
                    return;
                }
                //Check whether the audio file to be played is the current one and is started
                if (audio == currentSound && currentSound.getState() == javax.microedition.media.Player.STARTED) {
                    return;
                }
                stopSound();
                audio.realize();
                audio.prefetch();
                audio.start();
            } catch (Exception e) {
                //cannot play audio
                System.out.println("play midi: " + e + " -> " + id);
            }
        }
    }

    /**
     * Stops and frees the tracked player and clears the reference. On an exception, the reference
     * is kept and the error is printed.
     */
    public final void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
                currentSound.deallocate();
                currentSound = null;
            } catch (Exception e) {
            	System.out.println("Stop Sound " +e);
            }
        }
    }
 
	/**
	 * Keeps currentSound in step with the players. A track that reaches its end is stopped and
	 * deallocated so it can be prefetched again on the next play.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.STARTED) {
			currentSound = player;
		} else if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
				player.deallocate();
			} catch (Exception e) {
				
			}
		} else if (event == PlayerListener.STOPPED) {
			currentSound = null;
		}

	}

	
	//static strings
	private static int stringCount = 100;
	/**
	 * Filled from index 0 by ChangeLanguage; slots past the last kept entry stay null.
	 */
	public static String[] strings = new String[stringCount];
	/**
	 * Shared by ChangeLanguage and ReadStats, which each open it, read it and set it back to null.
	 */
	public InputStream resourceStream;

	/**
	 * Starts true, so Tick and Draw do nothing until startApp sets it to false.
	 */
	public static boolean paused = true;
}
