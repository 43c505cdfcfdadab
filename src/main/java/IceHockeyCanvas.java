/*
 * Runs the game loop: the constructor starts a thread that calls iceHockey.Tick and repaints every
 * 20 ms until stopThread clears gameThread, while paint hands all drawing to IceHockey.Draw. Key
 * presses and releases are folded into the static bit mask keyState, which other code reads
 * through getKeyState. The splash section loads images one per call into IceHockey.static_images.
 * initLoading must run before loadNextImage or drawSplash, because it sizes that array and sets
 * imageCount. Sound effects share a single MIDI Player.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class IceHockeyCanvas extends Canvas implements Runnable {

	/**
	 * Volatile so that the loop in run sees the null written by stopThread and exits.
	 */
	private volatile Thread gameThread = null;
	private IceHockey iceHockey;

	/**
	 * Bits 0x01 left, 0x02 right, 0x04 up and 0x08 down. Number keys 1, 3, 7 and 9 set 0x2000,
	 * 0x08000, 0x80000 and 0x200000.
	 */
	public static int keyState = 0x00;

	public IceHockeyCanvas(IceHockey iceHockey) {
		setFullScreenMode(true);
		this.iceHockey = iceHockey;
		startThread();
	}
	
	/**
	 * An active, unpaused game is paused through game.pause. Otherwise only the paused flag is
	 * set.
	 */
	public void hideNotify(){
		if(iceHockey.game != null && !iceHockey.paused){
			iceHockey.game.pause();
		}else{
			iceHockey.paused = true;
		}
	}
	
	public void showNotify(){
		if(iceHockey.paused)
			iceHockey.paused = false;
	}
	
	public Player player = null;
	
	public void playSound(String name){
		if(!iceHockey.sound_option)
			return;
		try {
			// Only one player exists at a time; the previous one is stopped and closed first.
			stopSound();
			// The resource path is "/" plus name, and it is always opened as MIDI.
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
			player.realize();
			player.prefetch();
			player.setMediaTime(0);
			player.setLoopCount(1);
			player.start();
		} catch (Exception e) {
			System.out.println("Exception in playSound");
		}
		
	}
	
	private void stopSound(){
		try {
			if (player != null){
				player.stop();
				player.close();
				player = null;
			}
		} catch (Exception e) {
		}
	}
	
	public static void resetClip(Graphics g){
		g.setClip(0,0, IceHockey.canvasWidth, IceHockey.canvasHeight);
	}
	
	public void paint(Graphics g) {
		iceHockey.Draw(g);
	}

	public static int getKeyState() {
		return keyState;
	}

	public void keyPressed(int key) {
		int action = 0;
		System.out.println("key = " + key);
		try{
			action = getGameAction(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The key code is passed on with its sign stripped, along with whatever game action was
		// found. The action is 0 if getGameAction threw.
		IceHockey.KeyMessage(Math.abs(key),action);
		// number keys are handled by their key code instead of a game action
		switch(Math.abs(key)){
			case KEY_NUM1:
				action = KEY_NUM1;
				break;
			case KEY_NUM3:
				action = KEY_NUM3;
				break;
			case KEY_NUM7:
				action = KEY_NUM7;
				break;
			case KEY_NUM9:
				action = KEY_NUM9;
				break;
		}
		// Pressing a direction clears the opposite bit first, so presses never leave up and down,
		// or left and right, set together.
		switch (action) {
		case UP:
			keyState &= ~0x08;
			keyState |= 0x04;
			break;
		case DOWN:
			keyState &= ~0x04;
			keyState |= 0x08;
			break;
		case LEFT:
			keyState &= ~0x02;
			keyState |= 0x01;
			break;
		case RIGHT:
			keyState &= ~0x01;
			keyState |= 0x02;
			break;
		case KEY_NUM7:
			keyState |= 0x80000;
			break;   
		case KEY_NUM3:
			keyState |= 0x08000;
			break;	
		case KEY_NUM1:
			keyState |= 0x2000;
			break;
		case KEY_NUM9:
			keyState |= 0x200000;
			break;	
		}
	}

	public void keyReleased(int key) {
		int action = 0;
		// Number keys are matched on the raw code here, without Math.abs. Every other code goes
		// through getGameAction.
		switch(key){
			case KEY_NUM7:
				action = KEY_NUM7;
				break;
			case KEY_NUM9:
				action = KEY_NUM9;
				break;
			case KEY_NUM1:
				action = KEY_NUM1;
				break;
			case KEY_NUM3:
				action = KEY_NUM3;
				break;
			default:
				action = getGameAction(key);
			break;
		}
		switch (action) {
		// Releasing either direction on an axis clears both bits of that axis.
		case UP:
			keyState &= ~0x04;
			keyState &= ~0x08;
			break;
		case DOWN:
			keyState &= ~0x08;
			keyState &= ~0x04;
			break;
		case LEFT:
			keyState &= ~0x01;
			keyState &= ~0x02;
			break;
		case RIGHT:
			keyState &= ~0x02;
			keyState &= ~0x01;
			break;
		case KEY_NUM7:
			keyState &= ~0x80000;
			break;   
		case KEY_NUM3:
			keyState &= ~0x08000;
			break;	
		case KEY_NUM1:
			keyState &= ~0x2000;
			break;
		case KEY_NUM9:
			keyState &= ~0x200000;
			break;
		}
	}

	public void releaseResources() {
		stopThread();
		System.gc();
	}

	// ===========================================
	// thread implementation
	// ===========================================
	private synchronized void startThread() {
		
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Only the reference is dropped. The thread notices at its next loop check, after finishing
	 * its current tick and sleep.
	 */
	private synchronized void stopThread() {
		gameThread = null;
	}
	
	public void refresh(){
		repaint();
		serviceRepaints();
	}
	
	public void run() {
		Thread currentThread = Thread.currentThread();

		try {
			// The loop runs only while this thread is the registered one. A later startThread
			// replaces gameThread, and the older thread then ends.
			while (currentThread == gameThread) {
				iceHockey.Tick();
				repaint();
				serviceRepaints();
				// The 20 ms sleep comes on top of tick and paint time, so there are at most about
				// 50 ticks per second.
				Thread.sleep(20);
			}
		} catch (Exception ex) {
			
		}
		
	}
	
	// ===========================================
		// splash
		// ===========================================
		private int splashStep = 0, imageIndex = 0, imageCount;

		public static Image splashImage = null;
		
		public void initLoading() {
			imageCount = imageNames.length;
			IceHockey.static_images = new Image[imageCount];
			try {
				splashImage = Image.createImage("/splash.png");
			} catch (Exception e) {
			}
			splashStep++;
		}

		public void drawSplash(Graphics g) {
			if (splashStep <= 0)
				return;

			if (splashImage != null)
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Progress bar width, multiplied before dividing so integer division doesn't truncate
			// early. For example, width 240, imageIndex 8 and imageCount 32 give 240*800/32/100 =
			// 60 pixels.
			int currWidth = IceHockey.canvasWidth * (imageIndex * 100) / imageCount / 100;
			// + binds tighter than &, so green is (25+currWidth)&255, which keeps it in 0–255.
			g.setColor(220, 25+currWidth&255, 0);
			g.fillRect(0, IceHockey.canvasHeight - 2, currWidth, 2);
		}

		public final static String [] imageNames ={
				"puck", "goalt","goalb", "shadow", "highlights","arrows", "sk3/1skate_ALL",
				"rink/goalareabottom", "rink/goalareatop", "rink/NHLcentrelogo", "rink/circle","rink/lineblue",
				"rink/linered",  "rink/circleedge", "rink/crowd", "back", "forward",
				"left", "tm", "star", "vs",  "TeamLogosA",
				"TeamLogosB", "sk3/1G_ALL", "rink/centerice", "pause","aeExit",
				"menuicon","cornericon", "up", "down", "right"
		};
		
			

		/**
		 * Loads one image per call so the splash can repaint between loads. It returns 1 once all
		 * images are done and 0 otherwise. On failure an Alert titled with the image name is
		 * shown, the slot stays null and the index still advances.
		 */
		public int loadNextImage() {
			if(imageIndex >= imageCount)
				return 1;
			
			try {
				IceHockey.static_images[imageIndex] = Image.createImage("/"	+ imageNames[imageIndex] + ".png");
			} catch (Exception e) {
				Alert alert = new Alert(""	+ imageNames[imageIndex]);
				javax.microedition.lcdui.Display.getDisplay(iceHockey).setCurrent(alert, iceHockey.canvas);
				
			}
			imageIndex++;
			return 0;
		}

		/**
		 * Drops the splash image reference once loading no longer needs it.
		 */
		public static void releaseSplash() {
			if (splashImage != null)
				splashImage = null;
		}


}
