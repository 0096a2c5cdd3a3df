/*
 * Runs a full-screen 128x160 front end for a MIDlet. Its parts are an intro animation, a loading
 * sequence, a sound question, a three-item menu, options and quit panels, an about page and a
 * start screen. Frames chain through run, which queues itself with callSerially and paces to about
 * 66 ms; each paint calls updateGame, whose state switch draws into the MIDlet's screen image
 * before that image is copied to the display. Assets and text come from packed resource files read
 * through Resource_Open and Res_GetData, and strings are fetched by number with getString. Key
 * callbacks fill bit masks that updateGame turns into per-frame presses, and menu choices end by
 * starting a game on the MIDlet, opening a platform URL, or quitting.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own Runnable, so one callSerially chain keeps frames going for as long as
 * midlet.engine is this canvas.
 */
final class GameCanvas extends Canvas implements Runnable {
	Image menuImage = null;
	/**
	 * Highlighted row of the options panels: 0..2 on states 10, 11 and 12, and 1..2 on the quit
	 * confirmation (13).
	 */
	int selectedIndex = 0;
	/**
	 * Set once a screen's fixed parts are drawn; hideNotify clears it so they are drawn again
	 * after the canvas returns.
	 */
	boolean screenDrawn = false;
	/**
	 * Chooses the prompt blink period on the exit screen; updateMenu sets it to true before
	 * leaving for the start screen.
	 */
	boolean firstSelect = true;
	boolean paused;
	Graphics graphics;
	Image backgroundImage;
	long lastFrameTime = System.currentTimeMillis();
	cMIDlet midlet;
	/**
	 * Current screen for updateGame; the normal path is 1 intro, 5 loading, 9 splash, 0 sound
	 * question, then 2 menu.
	 */
	int state = 1;
	Random random = new Random();
	/**
	 * Per-state frame counter, reset on most state changes; it sequences the loading steps and
	 * drives the blinking cycles.
	 */
	int stateFrameCount = 0;
	SpriteSheet titleSprite = null;
	SpriteSheet textSprite = null;
	SpriteSheet loadingSprite = null;
	SpriteSheet menuSprite = null;
	SpriteSheet controlsSprite = null;
	static String SAVE_NAME = "GMHSave22";
	/**
	 * State the quit confirmation goes back to when its second row is chosen.
	 */
	int returnState = 10;
	int aboutReturnState = 10;
	boolean interrupted = false;
	SpriteSheet overlaySprite;
	SpriteNode leftReel = null;
	SpriteNode rightReel = null;
	/**
	 * One slot each: MidiFiles[0] is filled during loading, and playSound rewinds it before
	 * building a new Player from it.
	 */
	Player[] players = new Player[1];
	ByteArrayInputStream[] MidiFiles = new ByteArrayInputStream[1];
	/**
	 * 7 means no deferred key; keyReleased parks a released key here and paintFrame replays the
	 * release after the next frame.
	 */
	int PushedKey = 7;
	Image offscreen = Image.createImage(128, 160);
	/**
	 * Guards paint against being entered again while a frame is still being built.
	 */
	boolean painting = false;
	/**
	 * Starts at -1 so the first updateIntro call works on frame 0.
	 */
	int introFrame = -1;
	/**
	 * One colour per star band, so DrawStarField can draw at most 8 bands.
	 */
	int[] palette = {
			0x333300, 0x663300, 0xCC6600, 0xFF6633,
			0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
			};
	/**
	 * For each of 8 bands and 26 rows, two values: the left start of the line and the distance its
	 * right end stays from x=128.
	 */
	int[] starField = new int[8*26*2];
	int ResourcesCount;
	int ResourceOffset;
	/**
	 * Offsets of the packed entries; entry m spans from ResourcesPosition[m] to
	 * ResourcesPosition[m+1].
	 */
	int[] ResourcesPosition;
	/**
	 * Per-entry byte arrays, filled only when a file is opened with decompress; null means the
	 * entries are read straight from ResourceInputStream.
	 */
	byte[][] ResourcedUncompr;
	InputStream ResourceInputStream;
	private byte[] Strings;
	/**
	 * StringsPosition[n] is the offset just past string n's terminator, which is also where string
	 * n+1 starts.
	 */
	private short[] StringsPosition;
	/**
	 * keyMask holds keysHeld as it was on the previous frame, so keysPressed catches only new
	 * presses.
	 */
	int keyMask;
	int keysPressed;
	int keysHeld;
	int keysReleased;
	/**
	 * Number of coming key presses or repeats to swallow.
	 */
	int keysDisabled;
	/**
	 * Menu carousel position, 0..2; items 0 and 1 start games and item 2 is the link page.
	 */
	int menuItem = 0;
	/**
	 * True forces a full menu redraw; once it is false, drawMenu limits drawing to the band around
	 * the reels.
	 */
	boolean selectionChanged = true;
	int elapsedTime;
	/**
	 * Set to 1 by updateMenu; drawMenu counts it down and moves menuItem when it reaches 0.
	 */
	int arrowLeftTimer;
	int arrowRightTimer;
	/**
	 * Makes the exit screen need two selects before its link opens.
	 */
	static boolean linkArmed = false;
	static int exitTimer = 0;
	/**
	 * Index of the playing Player, or -1 when nothing is playing.
	 */
	int currentSound;
	int saveSlot;
	public static int panelTop;
	public static int panelHeight;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// The options panels span rows 61 to 115.
		panelTop = 61;
		panelHeight = 54;
	}

	/**
	 * Takes the MIDlet's screen graphics and shows the canvas before loadTitle reads "/d1", whose
	 * remaining entries stay in memory until intro frame 32.
	 */
	GameCanvas(cMIDlet midlet) {
		currentSound = -1;
		saveSlot = 0;
		setFullScreenMode(true);
		this.midlet = midlet;
		graphics = midlet.screenGraphics;
		Display.getDisplay(midlet).setCurrent(this);
		loadTitle();
	}

	/**
	 * Clears pause, shows the canvas again if it is hidden, and starts a frame chain.
	 */
	public final void requestFrame() {
		if (paused) {
			paused = false;
			// Showing the canvas that is already shown can bring a late hideNotify, pausing it again.
			if (!isShown())
				Display.getDisplay(midlet).setCurrent(this);
		}
		Display.getDisplay(cMIDlet.instance).callSerially(this);
	}

	/**
	 * Besides pausing, this marks the interruption so updateGame moves the menu, exit and start
	 * screens to their options panels; on the quit confirmation it highlights row 2, the row that
	 * goes back.
	 */
	protected final void hideNotify() {
		paused = true;
		screenDrawn = false;
		interrupted = true;
		if (state == 13)
			selectedIndex = 2;
	}

	protected final void showNotify() {
		paused = false;
	}

	public final void pause() {
		paused = true;
	}

	public final void stopMusic() {
		stopSound(currentSound);
	}

	private void loadTitle() {
		backgroundImage = midlet.screenImage;
		graphics = midlet.screenGraphics;
		Resource_Open("/d1", true);
		titleSprite = new SpriteSheet();
		titleSprite.load(Res_GetData(0, false), 0);
	}

	private void loadTextAndControls() {
		loadTextTables(Res_GetData(3, false), Res_GetData(4, false));
		Res_FlushData(3);
		Res_FlushData(4);
		textSprite = new SpriteSheet();
		textSprite.charMap = Res_GetData(1, false);
		textSprite.load(Res_GetData(2, false), 0);
		textSprite.computeLineSpacing();
		controlsSprite = new SpriteSheet();
		controlsSprite.load(Res_GetData(5, false), 0);
		overlaySprite = new SpriteSheet();
		overlaySprite.load(Res_GetData(6, false), 0);
		Resource_Close();
	}

	private void unloadAssets() {
		titleSprite = null;
		loadingSprite = null;
		leftReel = null;
		rightReel = null;
		menuSprite = null;
		controlsSprite = null;
		overlaySprite = null;
		System.gc();

	}

	/**
	 * Each frame queues the next one before it waits, so the chain never stops while this canvas
	 * stays the engine.
	 */
	public final void run() {
		try {
			// A canvas the MIDlet has replaced stops its frame chain.
			if (midlet.engine != this)
				return;
			// The hide/show pair sets interrupted and clears screenDrawn but leaves paused false,
			// so this frame still paints.
			if (!isShown()) {
				hideNotify();
				showNotify();
			}
			if (!paused) {
				repaint();
				serviceRepaints();
			}
			// Queued before the pacing wait, so the next run follows as soon as the display thread
			// is free.
			Display.getDisplay(cMIDlet.instance).callSerially(this);
			try {
				// wait until the frame time has passed
				while (System.currentTimeMillis() - lastFrameTime
						< 66L) {
					Thread.yield();
				}
			} catch (Exception e) {
			}
			// Accumulates real milliseconds, wait included; the sound question resets it.
			elapsedTime += System
					.currentTimeMillis()
					- lastFrameTime;
			lastFrameTime = System.currentTimeMillis();

		} catch (Exception e) {
			System.out.println("Exception in JGame.run " + e);
		}
	}

	/**
	 * The whole frame is built into offscreen and then copied in one drawImage, so a half-drawn
	 * frame never reaches the screen.
	 */
	public final void paint(Graphics g) {
		if (painting || paused) {
			return;
		}
		painting = true;
		if (offscreen != null) {
			paintFrame(offscreen.getGraphics());
		}
		if (!paused && g != null && offscreen != null) {
			g.drawImage(offscreen, 0, 0, 0);
		}
		painting = false;
	}

	/**
	 * updateGame draws into graphics, which belongs to the MIDlet's screen image; backgroundImage
	 * is that same image, so drawing it copies the finished frame into g.
	 */
	private void paintFrame(Graphics g) {
		if (backgroundImage == null) {
			return;
		}
		
		// A failing state update is logged and the last image is still shown.
		try {
			updateGame();
		} catch (Exception e) {
			System.out.println("Exception " + e + " in paint");
		}
		if (g != null && backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Replaying the parked key takes keyReleased's second path, because PushedKey is no longer
		// 7. For example, releasing '5' (code 53) first parks it, keeping bit 32 held for one more
		// frame; the replay then clears bit 32 from keysHeld if keyMask had it, otherwise it
		// records the bit in keysReleased.
		if (PushedKey != 7) {
			keyReleased(PushedKey);
			PushedKey = 7;	
		}
	}

	private void updateGame() { // update (interpret states)
		// Edge detection: if keysHeld is 0x20 and keyMask is 0, keysPressed becomes 0x20 for this
		// frame only; on the next frame keyMask is 0x20 and keysPressed is 0.
		keysPressed = keysHeld & (~keyMask);
		keyMask = keysHeld;
		// No case 6 exists, so unknown states do nothing.
		switch (state) {
			case 0: // sound question
				updateSoundQuestion();
				break;

			case 1:
				if (updateIntro()) {
					state = 5;
					stateFrameCount = 0;
				}
				break;

			case 2: // main menu
				updateMenu();
				break;

			case 3:
				screenDrawn = false;
				updateExit();
				break;

			case 4:
				openStartScreen();
				break;

			case 5: // loading
				updateLoading();
				break;

			case 7:
				screenDrawn = false;
				updateStartScreen();
				break;

			case 8:
				updateWait();
				break;

			case 9:
				updateSplash();
				break;

			case 10:
				updateOptions();
				break;

			case 11:
				updateExitOptions();
				break;

			case 12:
				updateStartOptions();
				break;

			case 13: // quit confirmation
				updateQuitConfirm();
				break;

			case 14: // about
				updateAbout();
				break;

			default:
				break;
		}
		// hideNotify sets interrupted, so after an interruption the menu, exit and load screens
		// are replaced by their options screens (10, 11 and 12) with the first entry selected.
		if (interrupted) {
			// Moves each interrupted screen to its options panel with row 0 highlighted.
			switch (state) {
				case 2:
					selectedIndex = 0;
					state = 10;
					break;

				case 3:
					selectedIndex = 0;
					state = 11;
					break;

				case 7:
					selectedIndex = 0;
					state = 12;
					break;

				default:
					break;
			}
			interrupted = false;
		}
	}

	/**
	 * Band n gets values of random 0..49 + 20n + k, where k is the squared distance of row m from
	 * row 13. For example, row 0 gives k = 169 and row 13 gives k = 0, so the middle rows reach
	 * furthest.
	 */
	private void SetStarField() {
		int i = 0;
		int j = 0;
		int k = 0;
		
		for (int n = 0; n < 8; n++) {
			for (int m = 0; m < 26; m++) {
				i = m - 26 / 2;
				if (i < 0)
					i = -i;
				k = i * i;
				starField[j++] = Math.abs(random.nextInt() % 50)+n*20+ k;
				starField[j++] = Math.abs(random.nextInt() % 50)+n*20 + k;
			}
		}
	}

	/**
	 * Draws k bands on rows 67..92, each line running from start - 10h to 128 - q + 10h. A larger
	 * h lengthens the lines, and a line is skipped when its ends cross.
	 */
	private void DrawStarField(int k, int h) {
		int j = 0;

		for (int i = 0; i < k; i++) {
			graphics.setColor(palette[i]);
			for (int m = 0; m < 26; m++) {
				int t = starField[j++] - h * 10;
				int q = starField[j++];
				int l = 128 - q + h * 10;
				if (t < l)
					graphics.drawLine(t, 67 + m, l, 67 + m);
			}
		}
	}

	/**
	 * Timeline: frame 0 clears the screen; 10 clears and seeds the stars; 11..14 draw 2, 4, 6 and
	 * 8 bands with h shrinking 14, 10, 6, 2; 15..18 draw them again with h = 2..8; 19 draws the
	 * title; 32 loads text and controls; 73 ends the intro.
	 */
	private boolean updateIntro() {
		introFrame++;
		if (( introFrame == 10) || stateFrameCount == 0) {
			graphics.setColor(0);
			graphics.fillRect(0,0,128, 160);
			stateFrameCount++;
		}
		if (introFrame == 10)
			SetStarField();
		if (introFrame >= 11 && introFrame <= 19) {
			graphics.setColor(0);
			graphics.fillRect(0,60,128, 40);
		}
		if ((introFrame >= 11) && introFrame <= 14) {
			int i = (introFrame - 10) * 2;
			DrawStarField(i, 2 * (9 - i));
		}
		if (introFrame >= 15 && introFrame <= 18) {
			int i = (introFrame - 14) * 2;
			DrawStarField(i, i);
		}
		if (introFrame == 19) {
			if (titleSprite != null)
				titleSprite.drawAllParts(graphics, 0, 64, 80, 0, 0, 0);
		}
		
		if (introFrame == 32) {
			loadTextAndControls();
		}
		
		if (introFrame == 73)
			return true;
			
		return false;
	}

	/**
	 * File layout: a 2-byte little-endian count, then that many 4-byte little-endian offsets, then
	 * the data. Offsets 0, 100, 250 give entry 0 (100 bytes) and entry 1 (150 bytes), so count-1
	 * entries are usable. Any failure while reading is swallowed.
	 */
	private void Resource_Open(String path, boolean decompress) {
		Resource_Close();
		try {
			ResourceInputStream = path.getClass().getResourceAsStream(path);
			ResourcesCount = (ResourceInputStream.read() & 255);
			ResourcesCount += ((ResourceInputStream.read() & 255) << 8);
			ResourcesPosition = new int[ResourcesCount];
			for (int j = 0; j < ResourcesCount; j++) {
				ResourcesPosition[j] = (ResourceInputStream.read() & 255);
				ResourcesPosition[j] += ((ResourceInputStream.read() & 255) << 8);
				ResourcesPosition[j] += ((ResourceInputStream.read() & 255) << 16);
				ResourcesPosition[j] += ((ResourceInputStream.read() & 255) << 24);
			}
			if(decompress) {
				ResourcedUncompr = new byte[ResourcesCount][];	
				DataInputStream in = new DataInputStream(ResourceInputStream);
				// Entries of zero length stay null and consume no bytes; after all are read the
				// stream is closed.
				for (int m = 0; m < ResourcesCount-1; m++) {
					int k;
					if ((k = ResourcesPosition[m + 1] - ResourcesPosition[m]) > 0) {
						ResourcedUncompr[m] = new byte[k];
						in.readFully(ResourcedUncompr[m]);
					}
				}
				ResourceInputStream.close();
				ResourceInputStream = null;
				System.gc();
			} else {
				// Streaming mode keeps the stream open at the start of entry 0.
				ResourceOffset = 0;
			}
		}
		catch(Exception e) {
		}
		System.gc();
	}

	private void Resource_Close() {
		if (ResourceInputStream != null) {
			try {
				ResourceInputStream.close();
				ResourceInputStream = null;
			} catch (Exception e) {
			}

		}
		ResourcesPosition = null;
		ResourcedUncompr = null;
		ResourcesCount = 0;
		System.gc();

	}

	/**
	 * Drops one in-memory entry so it can be collected; out-of-range numbers are ignored.
	 */
	private void Res_FlushData(int nr) {
		if((nr < 0) || (nr >= (ResourcesCount - 1))) {
	   		return;
		}
		if (ResourcedUncompr != null) {
			ResourcedUncompr[nr] = null;
		}
	}

	/**
	 * Returns null for an out-of-range number or an empty entry. When in-memory data exists,
	 * flush=true returns a copy and false returns the stored array itself.
	 */
	private byte[] Res_GetData(int nr, boolean flush) {
		byte[] coded;
		if((nr < 0) || (nr >= (ResourcesCount - 1))) {
	   		return null;
		}
		int k = ResourcesPosition[nr + 1] - ResourcesPosition[nr];
		if (k == 0)
			return null;
		if (ResourcedUncompr == null) {
			coded = null;
			try {
				// Streaming mode only moves forward: after entry 0 is read ResourceOffset is 1, a
				// request for entry 3 skips pos[3]-pos[1] bytes, and a request for an entry below
				// ResourceOffset gets null.
				if (nr < ResourceOffset)
					return null;
				int j;
				if ((j = ResourcesPosition[nr] - ResourcesPosition[ResourceOffset]) > 0) {
					ResourceInputStream.skip(j);
				}
				coded = new byte[k];
				ResourceInputStream.read(coded);
				ResourceOffset = (nr + 1);
			} catch (Exception e) {}
			System.gc();
			return coded;
		}
		if (flush) {
			coded = new byte[k];
			System.arraycopy(ResourcedUncompr[nr], 0, coded, 0, k);
			return coded;
		}
		return ResourcedUncompr[nr];
	}

	/**
	 * With a position table, the data is a 2-byte little-endian count followed by 2-byte
	 * little-endian end offsets.
	 */
	private void loadTextTables(byte[] gmhtextcoded, byte[] gmhtextposcoded) {
		Strings = gmhtextcoded;
		if (gmhtextposcoded != null) {
			int count = gmhtextposcoded[0] & 0xFF
				| (gmhtextposcoded[1] & 0xFF) << 8;
			StringsPosition = new short[count];

			int i = 2;
			for (int j = 0; j < count; j++) {
				StringsPosition[j] = (short) ((gmhtextposcoded[i++] & 0xFF)
							+ ((gmhtextposcoded[i++] & 0xFF) << 8));
			}
		} else {
			// no position table: strings are separated by zero bytes
			int count = 0;
			// Without one, each zero byte ends a string. For example, "AB\0C\0" gives positions 3
			// and 5.
			for (int j = 0; j < Strings.length; j++) {
				if (Strings[j] == 0)
					count++;
			}
			StringsPosition = new short[count];
			int i = 0;
			for (int j = 0; j < Strings.length; j++) {
				if (Strings[j] == 0)
					StringsPosition[i++] = (short) (j + 1);
			}
		}
	}
	
	private String getString(int nr) {
		if ((nr < 0) || (nr >= StringsPosition.length))
			return "";
		
		// Positions are masked to unsigned, so offsets up to 65535 work. With positions 3 and 5,
		// string 1 starts at 3 with length 5-3-1 = 1, giving "C".
		int i1 = nr == 0 ? 0 : StringsPosition[nr - 1] & 0xFFFF;
			
		int i = (StringsPosition[nr]& 0xFFFF) - i1 - 1;
		if (i == 0) {
			return "";
		}
		return new String(Strings, i1, i);
	}
	
	/**
	 * Clears all key state so nothing pressed before the change carries over.
	 */
	private void setKeysDisabled(int keysdisabled) {
		keysDisabled = keysdisabled;
		keysPressed = 0;
		keysHeld = 0;
		keyMask = 0;
	}

	protected final void keyPressed(int key) {
		if (keysDisabled > 0) {
			keysDisabled--;
		} else {
			// Replaces the held mask rather than adding to it, so only the latest key counts as
			// held.
			keysHeld = getKeyMask(key);
		}
	}

	protected final void keyRepeated(int key) {
		System.out.println("keyRepeated _keysDisabled = "+keysDisabled);
		if (keysDisabled > 0) {
			keysDisabled--;
		} else {
			keysHeld = getKeyMask(key);
		}
	}

	protected final void keyReleased(int key) {
		int n = getKeyMask(key);
		// the release is handled on the next painted frame
		if(PushedKey == 7) {
			PushedKey = key;
		 	return;
		}
		  
		if ((keyMask & n) != 0)
      			keysHeld &= ~n;
   		else
      			keysReleased |= n;
	}

	/**
	 * Draws 81 lines each from the top and the bottom, meeting at row 80. The colour j*255/106
	 * sets only the blue channel, which runs from 0 at the edges to 192 in the middle.
	 */
	private void Draw_menuBackground() {
		graphics.setClip(0,0,128,160);
		
		for (int j = 0; j < 81; j++) {
   			graphics.setColor(j * 255 / 106);
	   		graphics.drawLine(0, j, 160, j);
	   		graphics.drawLine(0, 160 - j, 128, 160 - j);
		}
	}

	// maps a key code to its bit in the key masks
	private static int getKeyMask(int k) {
		// Negative codes map like positive ones. Digit codes 48..57 (KEY_NUM0..KEY_NUM9) give bits
		// 1..512, so digit d gets bit 1<<d; codes 1..7 and 23 give bits 1024..131072; 42 and 35
		// give 262144 and 524288; any other code gives 0.
		switch (Math.abs(k)) {
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 32768;
			case 7:
				return 65536;
			case 23:
				return 131072;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	private void drawMenu(boolean moveSelection){
		if(moveSelection) {
			// Both timers are set to 1, so the selection moves on this very call and wraps within
			// 0..2.
			if(arrowLeftTimer > 0) {
				arrowLeftTimer--;
				if(arrowLeftTimer == 0) {
					menuItem -= 1;
					if (menuItem < 0)
						menuItem =2;	
					selectionChanged = true;
				}
			}

			if(arrowRightTimer > 0) {
				arrowRightTimer--;
				if(arrowRightTimer == 0) {
					menuItem += 1;
					if (menuItem >= 3)
						menuItem = 0;
					selectionChanged = true;
				}
			}
		}
		leftReel.setPosition(0, 80);
		rightReel.setPosition(112, 80);
		// Once nothing has changed, drawing is limited to a 27-row band around the reels'
		// fixedY>>8.
		if (!selectionChanged) {
			graphics.setClip(0, (leftReel.fixedY >> 8) - 13, 128, 27);
			graphics.clipRect(0, (leftReel.fixedY >> 8) - 13, 128, 27);
		}
		if (menuItem >= 2) {
			Draw_menuBackground();
			graphics.setColor(0xFFFFFF);
			graphics.drawString("NORTHWIND MOBILE", 25, 30, 0);
			textSprite.currentPalette = 0;
		} else 
			drawGradient();
		graphics.setClip(0,0,128,160);
		graphics.clipRect(0,0,128,160);

		if (menuItem < 2) {
			// A fresh selection draws sprite frame menuItem*2 plus that item's control image;
			// later frames draw frame menuItem*2+1.
			if (selectionChanged) {
				menuSprite.drawAllParts(graphics, menuItem << 1, 64, 80, 0, 0, 0);
				controlsSprite.drawAllParts(graphics, menuItem, 64+GameTables.menuOffsets[menuItem][0], 80+GameTables.menuOffsets[menuItem][1], 0, 0, 0);
			}else 
				menuSprite.drawAllParts(graphics, (menuItem << 1) + 1, 64, 80, 0, 0, 0);
			textSprite.currentPalette = 0;
		}
		leftReel.paint(graphics);
		rightReel.paint(graphics);
		textSprite.currentPalette = 0;
		switch(menuItem) {
			case 0:
				textSprite.drawMultiLineText(graphics, getString(18), 64, 148, 3);
				break;
			
			case 1:
				textSprite.drawMultiLineText(graphics, getString(19), 64, 148, 3);
				break;

			case 2:
				textSprite.drawMultiLineText(graphics, getString(20), 64, 80, 3);
				break;

			default:
				textSprite.drawMultiLineText(graphics, getString(20), 64, 80, 3);
				break;	
		}
		selectionChanged = false;
	}

	private void updateMenu() {
		// 0x1010 holds the bits for code 3 and digit 4, moving left; 0x2040 holds code 4 and digit
		// 6, moving right.
		if ((keysPressed & 0x1010) != 0) {
			arrowLeftTimer = 1;
			arrowRightTimer = 0;
		} else if ((keysPressed & 0x2040) != 0) {
			arrowLeftTimer = 0;
			arrowRightTimer = 1;
		}

		drawMenu(true);
			
		// The counter cycles 0..4, so the banner shows on counts 2..4, three frames out of five.
		if (stateFrameCount >= 4)
			stateFrameCount = -1;
		stateFrameCount++;
		if(menuImage == null) {
			try {
				menuImage = Image.createImage("/menu.png");
			} catch (Exception e) { }
		}
		graphics.drawImage(menuImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
		if((menuItem < 2) && (stateFrameCount >= 2)){
			graphics.setColor(0xFF0000);
			// The width comes from string 6's length: 12 characters give 7+10*4 = 47 pixels,
			// centred at x = (128-47)>>1 = 40.
			graphics.fillRect((128-(7+10*(getString(6).length() - 8)))>>1,68,(7+10*(getString(6).length() - 8)),25);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect((128-(8+10*(getString(6).length() - 8)))>>1,67,(7+10*(getString(6).length() - 8)),26);
			graphics.setColor(0xFFFFFF);
			textSprite.currentPalette = 1;
			textSprite.drawText(graphics,getString(2), 64, 70, 17);
			textSprite.drawText(graphics,getString(6), 64, 83, 17);
		} else if ((menuItem >= 2) && (stateFrameCount >= 2)) {
			graphics.setColor(0x7F0000);
			graphics.drawRect(17,131,93,16);
			graphics.setColor(0xFF0000);
			graphics.fillRect(18,132,93,15);
			textSprite.currentPalette = 0;
			textSprite.drawText(graphics, getString(4), 64, 135, 17);
		} 
		
		// 0x4020 is code 5 or digit 5. Item 2 opens a URL, and the other items pass through state
		// 4 to the start screen.
		if ((keysPressed & 0x4020) != 0) {
			playSound(0);
			setKeysDisabled(0);
  			switch(menuItem) {
				case 2: 
					openUrl(menuItem);
					return;
				
				default:
					firstSelect = true;
					state = 4;
					stateFrameCount = 0;
					break;
			}
		}
		if ((keysPressed & 0x8000) != 0) {
			selectedIndex = 0;
			state = 10;
		}
		// Code 7 quits only while the link page is selected.
		if((menuItem >=2)&&((keysPressed & 0x10000) != 0)){
			stopMusic();
			this.midlet.quit();
		}
	}

	/**
	 * Works in 16.16 fixed point: 31 bands about 5.16 rows tall, whose level rises 0..15 and then
	 * falls 14..0. At level 15 green is 53 and blue is 146. Each band is one row taller than
	 * needed so the bands never leave gaps; setColor ignores the top byte.
	 */
	private void drawGradient() {
		int y = 0;
		int bandHeight = (160 << 16) / 31;
		int green = 57 << 16;
		int blue = 156 << 16;
		int greenStep = green / 16;
		int blueStep = blue / 16;
		for (int i = 0; i < 31; i++) {
			// brightest in the middle band
			int level = i > 15 ? 31 - i - 1 : i;
			graphics.setColor(0xFF000000 |
			((greenStep * level) >> 16) << 8 |
			((blueStep * level) >> 16));
			graphics.fillRect(0, y >> 16, 128, ((y + bandHeight) >> 16) - (y >> 16) + 1);
			y += bandHeight;
		}
	}

	/**
	 * updateGame clears screenDrawn before each call, so the fixed part of this screen is drawn
	 * every frame.
	 */
	private void updateExit() {
		if(!screenDrawn) {
			graphics.setClip(0, 0, 128, 160);
			if (textSprite == null)
				loadTextAndControls();
			Draw_menuBackground();
			graphics.setColor(0xFFFFFF);
			graphics.drawString("NORTHWIND MOBILE", 25, 60, 0);
			controlsSprite.drawAllParts(graphics, this.menuItem, 64+GameTables.screenOffsets[this.menuItem][0], 80+GameTables.screenOffsets[this.menuItem][1]-40, 0, 0, 0);
			textSprite.currentPalette = 0;
			if(cMIDlet.alternateExitText)
				textSprite.drawMultiLineText(graphics, getString(16), 64, 123, 3);
			else
				textSprite.drawMultiLineText(graphics, getString(15), 64, 123, 3);
		}
		if(menuImage == null) {
			try {
				menuImage = Image.createImage("/menu.png");
			} catch (Exception e) { }
		}
		graphics.drawImage(menuImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
		// blink period of the prompt
		int blinkEnd;
		int promptEnd;
		// With firstSelect set, the prompt and the panel slice alternate every frame; otherwise
		// the prompt shows on counts 0..5 and the slice on 6..10, in an 11-frame cycle.
		if(!this.firstSelect){
			blinkEnd = 10;
			promptEnd = 5;
		} else {
			blinkEnd = 1;
			promptEnd = 0;
		}
		if(stateFrameCount <= promptEnd) {
			textSprite.currentPalette = 0;
			graphics.setColor(0x7F0000);
			int optionTop = 0;
			// Item 0's box sits 6 rows higher.
			if(this.menuItem == 0) {
				optionTop = 6;
			}
			graphics.drawRect((-31+(128-(10+6*getString(2).length())))>>1,85-optionTop,5+10*getString(2).length(),16);
			graphics.setColor(0xFF0000);
			graphics.fillRect((-30+(129-(10+6*getString(2).length())))>>1,86-optionTop,4+10*getString(2).length(),15);
			textSprite.drawText(graphics, getString(3), 64, 89-optionTop, 17);
		} else {
	    	graphics.setClip(0, panelTop, 128, panelHeight-10);
			controlsSprite.drawAllParts(graphics, 6, 24,0, 0, 0, 0);
			graphics.setClip(0, 0, 128, 160);
		}
		if (stateFrameCount >= blinkEnd) {
			stateFrameCount = -1;
		}
		stateFrameCount++;

		if ((keysPressed & 0x4020) != 0) {
           System.out.println("key exit timer_getKeys = "+exitTimer);
			// The first select only arms the link. A second select opens it.
			if (linkArmed) {
				openUrl(menuItem);
				return;
			}
			linkArmed = true;
			return;
		}
		// Code 6 goes to the exit options and disarms the link.
		if ((keysPressed & 0x8000) != 0) {
			selectedIndex = 0;
			state = 11;
			linkArmed = false;
			exitTimer = 0;
		}
	}

	private void updateSoundQuestion()
	{
		graphics.setColor(0);
		graphics.fillRect(0,0,128, 160);

		    Draw_menuBackground();
			textSprite.currentPalette = 0;
		    
			textSprite.drawText(graphics, getString(1), 64, 75, 17);
			textSprite.currentPalette = 0;		
	   
			textSprite.drawText(graphics, getString(28), 126,155, 40);
			textSprite.drawText(graphics, getString(27), 2,155, 36);

			// Code 7 or digit 0 turns sound off; code 6 or digit 5 turns it on. Both lead to the
			// menu.
			if ((keysPressed & 0x10000) != 0 || (keysPressed & 1) != 0) {
				cMIDlet.soundEnabled = false;
				elapsedTime = 0;
				state = 2;
				stateFrameCount = 0;
			}
			if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x20) != 0) {
				cMIDlet.soundEnabled = true;
				elapsedTime = 0;
				state = 2;
				stateFrameCount = 0;
			}
	}
		

	private void loadingBar(int loadBarValue) {
		Draw_menuBackground();
		textSprite.currentPalette = 0;
		textSprite.drawMultiLineText(graphics, getString(24), 64, 40, 3);
		textSprite.drawMultiLineText(graphics, getString(43), 64, 130, 3);
		graphics.setColor(0xFF0052DE);
		graphics.drawRect(32, 79, 64, 2);
		graphics.setColor(0xFFFFFFFF);
		graphics.drawLine(33, 80, 33 + (62*loadBarValue) / 20, 80);
	}

	

	/**
	 * One loading step runs per frame, chosen by the counter before it is incremented, and the
	 * screen is drawn before the step. The order matters: "/d2" opens at 0, its entries are read
	 * at 1..3, the reels need menuSprite from step 3, and the file closes at 7. Count 9 does
	 * nothing, and count 10 switches to the splash.
	 */
	private void updateLoading() {
		if(loadingSprite != null){
			loadingSprite.drawAllParts(graphics, 0, 0, 0, 0, 0, 0);
			loadingSprite.drawAllParts(graphics, 1, 0, 102, 0, 0, 0);
		
			if (textSprite != null) {
				textSprite.currentPalette = 0;
				textSprite.drawText(graphics,getString(10), 64, 120, 17);
				graphics.setColor(0xFF005CFE);
				graphics.fillRect(40, 136, 46, 5);
				graphics.setColor(0xFFFFFFFF);
				// The bar reaches its full 44 pixels at count 10.
				graphics.fillRect(41, 137, (stateFrameCount*44)/10, 3);
			}
		}
 	   
		switch(stateFrameCount++) {
			default:
			break;

			case 0:{
				Resource_Open("/d2", true);
			}
			break;
	
			case 1:{
				for (int i = 0; i < 1; i++) {
					MidiFiles[i] = new ByteArrayInputStream(Res_GetData(2 + i, false));  
			 	   	}
			}
			break;

			case 2:{
				loadingSprite = new SpriteSheet();
				loadingSprite.load(Res_GetData(0, false), 0);
			}
			break;

			case 3:{
				menuSprite = new SpriteSheet();
				menuSprite.load(Res_GetData(1, false), 0);
			}
			break;

			case 4:{
				// Needs textSprite from intro frame 32. After these four builds its pixel source
				// fields are nulled to free memory.
				textSprite.buildImages(0,0,-1,-1);
				textSprite.buildImages(1,0,-1,-1);
				textSprite.buildImages(2,0,-1,-1);
				textSprite.buildImages(3,0,-1,-1);
				textSprite.pixelOffsets = null;
				textSprite.pixelData = null;
				textSprite.palettes = null;
				System.gc();
			}
			break;

			case 5:
				leftReel = new SpriteNode(menuSprite, null);
				leftReel.setAnimation(0);
			break;

			case 6:
				rightReel = new SpriteNode(menuSprite, null);
				rightReel.setAnimation(1);
			break;

			case 7:
				Resource_Close();
			break;

			case 8:
				System.gc();
			break;

			case 10:
				selectionChanged = true;
				stateFrameCount = 0;
				arrowLeftTimer = 0;	
				arrowRightTimer = 0;
				state = 9;
				graphics.setClip(0,0,128,160);
				graphics.setColor(0);
				graphics.fillRect(0,0,128, 160);
				graphics.setColor(0xFFFFFF);
			break;
		}
	}

	/**
	 * currentSound becomes -1 before close, so a failing close still counts as stopped.
	 */
	private void stopSound(int sound) {
		if (currentSound < 0) 
	    	return;
	    try {  
			players[sound].stop();
			players[sound].deallocate();
			currentSound = -1;
			players[sound].close();
			players[sound] = null;
	    }
		catch (Exception Ex) {
			System.out.println ("Stop Sound Exception"+Ex);
	    }
	}
		
	private void playSound(int soundNum) {
		if(!cMIDlet.soundEnabled)
			return;
	
		try {
			stopSound(currentSound);
			// Rewinds the shared MIDI bytes so every play starts from the beginning; the Player is
			// then realized, prefetched and started in that order.
			MidiFiles[soundNum].reset();
			

			players[soundNum] = Manager.createPlayer(MidiFiles[soundNum], "audio/midi");

			players[soundNum].realize();
			currentSound = soundNum;
			players[soundNum].prefetch();
			players[soundNum].start();
		} catch (Exception Ex) {
			System.out.println ("NR="+soundNum+"EXCEPTION "+Ex);
		}
	}

	/**
	 * State 4 lasts a single frame before the start screen.
	 */
	private void openStartScreen(){
		state = 7;
	}



	private void updateStartScreen() {
		// Item 0 and item 1 read their record IDs from the MIDlet; other items keep 0.
		int slot = 0;
			saveSlot = 0;
		
			switch(menuItem) {
				case 0:
					slot = midlet.firstGameRecord;
					break;
				case 1:
					slot = midlet.secondGameRecord;
					break;
			}
			if (saveExists(slot)) {
				loadRecord(slot);
				// saveSlot stays 0 in every case, so the text is string 44 with string 22 on a
				// second line.
				saveSlot = 0;
			} 
	
			
			if(!screenDrawn) {
				screenDrawn = true;
				if(menuItem == 5) {
					stateFrameCount = 0;
					state = 8;
				}
				if (textSprite == null)
					loadTextAndControls();
				
			    Draw_menuBackground();
				controlsSprite.drawAllParts(graphics, this.menuItem, 64+GameTables.screenOffsets[this.menuItem][0], 80+GameTables.screenOffsets[this.menuItem][1]-30, 0, 0, 0);
				if(menuImage == null) {
					try {
						menuImage = Image.createImage("/menu.png");
					} catch (Exception e) { }
				}
				graphics.drawImage(menuImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
				textSprite.currentPalette = 0;
				textSprite.drawMultiLineText(graphics,  getString(44+saveSlot)+(saveSlot < 3?("\n" + getString(22)):""), 64, 120, 3);
			}
			// The box shows on counts 3..6 of a 7-frame cycle.
			if (stateFrameCount >= 3) {
				textSprite.currentPalette = 0;
				graphics.setColor(0x7F0000);
				graphics.drawRect((128-(5+9*(getString(2).length() - 4)))>>1,86,5+9*(getString(2).length() - 4),16);
				graphics.setColor(0xFF0000);
				graphics.fillRect((2+(128-(5+9*(getString(2).length() - 4)))>>1),87,4+9*(getString(2).length() - 4),15);
				textSprite.drawText(graphics, getString(2), 64, 90, 17);
			}
			if (stateFrameCount >= 6){
				stateFrameCount = -1;
			} 
			stateFrameCount++;
			graphics.setColor(0xFFFFFF);
			graphics.drawString("NORTHWIND MOBILE", 25, 70, 0);
			// Code 7 goes back to the menu, select unloads assets and shows the wait bar, and code
			// 6 opens the start options.
			if ((keysPressed & 0x10000) != 0) {
				selectionChanged = true;
				state = 2;
		     	return;
			}
			if((keysPressed & 0x4020) != 0) {
				stateFrameCount = 0;
				unloadAssets();
				state = 8;
				return;
			}
			if ((keysPressed & 0x8000) != 0) {
				selectedIndex = 0;
				state = 12;
			}
	}

	private void updateSplash() {
		if(!screenDrawn) {
			screenDrawn = true;
			if (textSprite == null)
				loadTextAndControls();
			graphics.drawString("NORTHWIND MOBILE", 25, 75, 0);
		}
		stateFrameCount++;
		// Holds the splash for 40 frames, at least 66 ms each, before the sound question.
		if(stateFrameCount >= 40) {
			state = 0;
		}
	}

	private void drawOptionsPanel() {
		graphics.setColor(0, 0, 0);
    	// With panelTop 61 and panelHeight 54, the black band and its edge lines span rows 61 to
    	// 115.
    	graphics.fillRect(0, panelTop, 128, panelHeight);
	    graphics.setColor(0x7F0000);
		graphics.drawLine(0, panelTop, 128, panelTop);
	    graphics.drawLine(0, panelTop+panelHeight, 128, panelTop+panelHeight);
	}

	private void updateAbout() {
		graphics.setColor(0, 0, 0);
    	graphics.fillRect(0, 0, 128, 160);

		graphics.setColor(255, 255, 255);
		textSprite.currentPalette = 0;
		// The version comes from the MIDlet-Version application property and is appended to string
		// 38.
		String s1 = cMIDlet.instance.getAppProperty("MIDlet-Version");
		textSprite.drawText(graphics, getString(40), 64, 38, 17);
		textSprite.drawText(graphics, getString(41), 64, 48, 17);
		textSprite.drawText(graphics, getString(42), 64, 58, 17);
		textSprite.drawText(graphics, getString(37), 64, 78, 17);
		textSprite.drawText(graphics, (new StringBuffer()).append(getString(38)).append(s1).toString(), 64, 88, 17);
		textSprite.drawText(graphics, getString(39), 64, 98, 17);
		textSprite.drawText(graphics, getString(31), 94, 150, 20);
		// Code 7 draws the return screen once with keysPressed cleared, so none of that screen's
		// key actions fire, and then switches to it.
		if((keysPressed & 0x10000) != 0) {
			switch(aboutReturnState) {
				case 10:
					keysPressed = 0;
					updateMenu();
				break;
				case 11:
					keysPressed = 0;
					updateExit();
				break;
				default:
				break;
			}
			state = aboutReturnState;
		}
	}

	private void updateOptions() {
		drawOptionsPanel();
		// Rows 0..2 highlight at y 66, 80 and 94.
		if(selectedIndex == 0) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 66, 100, 13);
		} else if(selectedIndex == 1) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 80, 100, 13);
		} else if(selectedIndex == 2) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 94, 100, 13);
		}

		textSprite.currentPalette = 0;
		
		textSprite.drawText(graphics, getString(35), 64, 82, 17);
		textSprite.drawText(graphics, getString(34), 64, 68, 17);
		textSprite.drawText(graphics, getString(26), 64, 96, 17);
		// 0x900 (code 2 or digit 8) moves down and 0x404 (code 1 or digit 2) moves up, both
		// wrapping over 0..2.
		if ((keysPressed & 0x900) != 0) 
		{
			if (selectedIndex == 2) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}
		}
		if ((keysPressed & 0x404) != 0) 
		{
			if (selectedIndex == 0) {
				selectedIndex = 2;
			} else {
				selectedIndex--;
			}
		}
		// 0xc020 is code 6, code 5 or digit 5. Row 2 asks to quit with this panel as the way back,
		// row 1 opens about, and row 0 returns to the menu.
		if ((keysPressed & 0xc020) != 0) 
		{
			if (selectedIndex == 2) {
				returnState = 10;
				state = 13;
				selectedIndex = 2;
				return;
			}
			if (selectedIndex == 1) {
				aboutReturnState = 10;
				selectionChanged = true;
				state = 14;
				return;
			}
			selectionChanged = true;
			state = 2;
		}
	}

	private void updateExitOptions() {
		drawOptionsPanel();
		if(selectedIndex == 0) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 66, 100, 13);
		} else if(selectedIndex == 1) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 80, 100, 13);
		} else if(selectedIndex == 2) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 94, 100, 13);
		}

		textSprite.currentPalette = 0;
		
		textSprite.drawText(graphics, getString(35), 64, 82, 17);
		textSprite.drawText(graphics, getString(34), 64, 68, 17);
		textSprite.drawText(graphics, getString(26), 64, 96, 17);
		if ((keysPressed & 0x900) != 0) 
		{
			if (selectedIndex == 2) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}
		}
		if ((keysPressed & 0x404) != 0) 
		{
			if (selectedIndex == 0) {
				selectedIndex = 2;
			} else {
				selectedIndex--;
			}
		}
		// Same as the main options, except that row 0 returns to the exit screen and both ways
		// back lead to 11.
		if ((keysPressed & 0xc020) != 0) 
		{
			if (selectedIndex == 2) {
				returnState = 11;
				state = 13;
				selectedIndex = 2;
				return;
			}
			if (selectedIndex == 1) {
				aboutReturnState = 11;
				selectionChanged = true;
				state = 14;
				return;
			}
			selectionChanged = true;
			state = 3;
		}
	}

	private void updateQuitConfirm() {	
		drawOptionsPanel();
		
		// Only rows 1 and 2 can be selected; the first line is the question text.
		if(selectedIndex == 1) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(14, panelTop+21-2, 100, 13);
		} else if(selectedIndex == 2) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(14, panelTop+35-2, 100, 13);
		}
		textSprite.currentPalette = 0;
		textSprite.drawText(graphics, getString(36), 64, panelTop+7, 17);
		textSprite.drawText(graphics, getString(27), 64, panelTop+21, 17);
		textSprite.drawText(graphics, getString(28), 64, panelTop+35, 17);
		// Selection wraps between rows 1 and 2 only.
		if ((keysPressed & 0x900) != 0) 
		{
			if (selectedIndex == 2) {
				selectedIndex = 1;
			} else {
				selectedIndex++;
			}
		}
		if ((keysPressed & 0x404) != 0) 
		{
			if (selectedIndex == 1) {
				selectedIndex = 2;
			} else {
				selectedIndex--;
			}
		}
		if ((keysPressed & 0xc020) != 0) 
		{
			// Row 2 goes back to the panel that opened this one, and row 1 stops the music and
			// quits.
			if (selectedIndex == 2) {
				state = returnState;
				return;
			}
			if (selectedIndex == 1) {
				stopMusic();
				this.midlet.quit();
			}
		}
	}

	private void updateStartOptions() {
		drawOptionsPanel();
		if(selectedIndex == 0) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 66, 100, 13);
		} else if(selectedIndex == 1) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(14, 80, 100, 13);
		} else if(selectedIndex == 2) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(14, 94, 100, 13);
		}
		textSprite.currentPalette = 0;
		textSprite.drawText(graphics, getString(5), 64, 82, 17);
		textSprite.drawText(graphics, getString(34), 64, 68, 17);
		textSprite.drawText(graphics, getString(26), 64, 96, 17);
		if ((keysPressed & 0x900) != 0) 
		{
			if (selectedIndex == 2) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}
		}
		if ((keysPressed & 0x404) != 0) 
		{
			if (selectedIndex == 0) {
				selectedIndex = 2;
			} else {
				selectedIndex--;
			}
		}
		// Row 0 returns to the start screen, row 1 to the menu, and row 2 asks to quit with 12 as
		// the way back.
		if ((keysPressed & 0xc020) != 0) 
		{
			if (selectedIndex == 2) {
				returnState = 12;
				state = 13;
				selectedIndex = 2;
				return;
			}
			if (selectedIndex == 1) {
				selectionChanged = true;
				state = 2;
				return;
			}
			state = 7;
		}
	}

	private void updateWait() {
		// Shows the bar for 20 frames with values 1..20, then starts the selected game on the
		// MIDlet.
		if(stateFrameCount < 20) {
			loadingBar(++stateFrameCount);
			return;
		}
		switch(menuItem) {
			case 0:
				midlet.startQuavoZa();
				return;
			
			case 1:
				midlet.startBBD();
				return;
			
			default:
				openUrl(menuItem);
				return;
		}
	}


	/**
	 * Indexes 0, 1 and 15 each read their own application property, and any other index reads the
	 * operator one. A missing property becomes " ". The MIDlet is destroyed afterwards even when
	 * platformRequest throws.
	 */
	private static void openUrl(int selectedIndex) {
			String url = "";
   	    	
   	    	switch(selectedIndex) {
   	    			case 0:
   	    				try {
   	    					String tmp = cMIDlet.instance.getAppProperty("URL-KIKO");
   	    						if (tmp != null) {
   	    							url = tmp;
    							} else {
   	    							url = " ";
   	    						}
   	    				} catch (Exception e) { }
   	    				break;
   	    			case 1:
   	    				try {
   	    					String tmp = cMIDlet.instance.getAppProperty("URL-BBRK");
   	    					if (tmp != null) {
   	    						url = tmp;
   	    					} else {
   	    						url = " ";
   	    					}
   	    				} catch (Exception e) { }
   	    				break;
   	    		case 15:
   	    				try {
   	    					String tmp = cMIDlet.instance.getAppProperty("URL-GL");
   	    					if (tmp != null) {
   	    						url = tmp;
   	    					} else {
   	    						url = " ";
   	    					}
   	    				} catch (Exception e) { }
   	    				break;
			default: 
					try {
   	    				String tmp = cMIDlet.instance.getAppProperty("URL-OPERATOR");
   	    					if (tmp != null) {
   	    						url = tmp;
   	    					} else {
   	    						url = " ";
   	    					}
   	    				} catch (Exception e) { }
   	    				break;
   	    				
				}
				
    	try {
    			Thread.sleep(10);
    			System.out.println("Browsing: " + url.trim());
    			cMIDlet.instance.platformRequest(url);
    	} catch (Exception ex) {
	   	 	System.out.println("Exception " + ex + " in cGame.Shop_Update");
    	}
		
       	cMIDlet.instance.destroyApp(true);
	}

/**
 * True only when the save store is listed, the record can be read, and its first byte is not -1.
 */
private static boolean saveExists(int slot) {
		boolean ret = false;
	try {
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null) {
			for (int i = 0; i < storeNames.length; i++ ) {
				if (storeNames[i].compareTo(SAVE_NAME) == 0) {
					byte[] arr = null;
					if ((arr = loadRecord(slot)) != null){
						if(arr[0] != -1) {
							ret = true;
						}
					}
				}
			}
		}	
	} catch (Exception e) {
		System.out.println("SaveExists Exception : " + e.toString());
	}
	return ret;
}
	
private static byte[] loadRecord(int record) {
	byte[] arr = null;
	RecordStore rs = null;
	try {
		// false means the store is never created, so a missing store lands in the catch and the
		// method returns null.
		rs = RecordStore.openRecordStore(SAVE_NAME, false);
       	// Record IDs in a record store start at 1.
       	if (record <= rs.getNumRecords()) {
       		arr = rs.getRecord(record);
		}
	} catch (Exception e) {
       	System.out.println("SaveLoad failed : " + e.toString());
	}
	// Closing sits in its own try so it also runs after a failed read.
	try {
		if (rs != null)
			rs.closeRecordStore();
	} catch (Exception e) {
	}
	return arr;
}
}
