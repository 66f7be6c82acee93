/*
 * Runs a MIDP game with two puzzles (a wheel of six faces around a centre face, and concentric
 * rings behind a portrait), along with the splash and intro screens, the main menu, a records grid
 * and a sound setting. Each call of tickGame first latches the keys. It then applies any screen
 * change requested through nextScreen, which runs changeScreen and loadScreen, and calls the
 * update method for currentScreen. paintScreen stores the Graphics it receives in a static field
 * and calls the matching draw method. Nearly all state is static and is shared between update and
 * draw: the boards, the sub-screen number, the menu arrays, the bubble list and the loaded sprite
 * sheets. A screen's update runs only after its stage counter leaves 0, which is its loading
 * stage. Sprites are cut from sheets by clipping, palettes are recoloured by rewriting the PNG
 * PLTE chunk, and ratings and the sound mode persist as one eleven-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main MIDlet class: screen flow, the two puzzle games, rendering helpers
 * and option persistence.
 */
public class IncaCode extends MIDlet {
	/** Whether the game has been started */
	private static boolean started = false;

	/** Whether the user has requested to quit the game */
	private static boolean quitRequested = false;

	/** Whether the game main loop is running */
	private static boolean running = false;

	/** Game logic and painting only run while this is set */
	public static boolean enabled = true;

	/** Frame rate limit, read and written by the canvas */
	private static int rateLimit = 50;

	/** Timing values stored by the canvas */
	private static long frameTime;
	private static long sampleTime;

	/**
	 * The game canvas that extends MIDP's Canvas and implements Runnable.
	 * Handles rendering and user input.
	 */
	private GameCanvas canvas;

	/** Resource manager */
	private Resources resources;

	/** MIDP display manager */
	private Display display;

	/** The main game thread */
	private Thread gameThread;

	/** Bitmap font renderer */
	private BitmapFont textRenderer;

	/** Localized text table */
	private TextTable strings;

	// text ids of the current menu entries
	private static byte[] menuItems;

	// text ids of the hints shown for each menu entry
	private static byte[] menuHints;

	// text id of the menu title
	private static byte titleId;

	// selected item index for menu
	private static byte selected = 0;

	// main menu phase: 0 = menu, 3 = records grid, 4 = sound options
	private static byte phase = 0;

	// bubble data: {spriteIdx, animIdx, x, y, speed, deltaX, direction,
	// startDelay}
	private static int[][] bubbles;

	// rating icon frames
	private static byte iconUnrated = 0;
	/**
	 * Frame indices into sprite sheet 3. ratingIcons turns a stored rating 0..3 into one of them,
	 * so rating 3 shows frame 1 and an unsolved entry shows frame 0.
	 */
	private static byte iconGold = 1;
	private static byte iconSilver = 2;
	private static byte iconBronze = 3;

	// icon frame for each rating value
	private static final byte[] ratingIcons = { iconUnrated, iconBronze, iconSilver, iconGold };

	// info overlay on the wheel screen
	private static boolean infoVisible = false;
	/**
	 * Wheel pattern picked in the slot selector, 0..3. setupWheel builds from it, and a win stores
	 * its rating at options[slotOffset + 5 + selectedSlot].
	 */
	private static int selectedSlot = 0;

	// text id of the win message
	private byte winTextId = '%';

	// wheel faces: [face][cell][symbol, animation frame]
	private static byte[][][] wheel;
	/**
	 * Solved layout as symbols only, indexed [face][cell]. Shared cells are copied here by value,
	 * whereas in wheel they are the same byte[2] object.
	 */
	private static byte[][] wheelTarget;
	/**
	 * Scramble history that the undo key pops from the end. The wheel stores one face per move,
	 * and the ring stores a (type, row) pair per move. queueSize is the top of the stack.
	 */
	private static byte[] queue;
	private static byte queueSize;
	/**
	 * Cursor face 0..6, where 6 is the centre face. spinWheel also moves the cursor to the face it
	 * just turned.
	 */
	private static byte wheelFace = 6;
	/**
	 * Remaining spin animation. Each turn sets it to 60, tickSpin lowers it by 10 per tick and
	 * drawWheel adds it to the cell angles, so a turn glides over six ticks while input is
	 * ignored.
	 */
	private static byte spinTimer = 0;

	// count of cells not in their target position
	private static int mismatches = 0;
	/**
	 * Turns made since the scramble, undo turns included. It is compared with 15 and 25 to set the
	 * rating.
	 */
	private static int moves = 0;

	/**
	 * Rating of the last win, 1..3. In the stored records, 0 means not yet solved.
	 */
	private static byte rating = 0;
	/**
	 * Radius of the sparkle ring, set in initSprites to half the width of a sheet-3 frame.
	 */
	private static int sparkleRadius = 0;
	/**
	 * Top-left corner of the centred background. loadBackground returns screen-sized images, so
	 * for those images both values end up 0.
	 */
	private static int backX = 0;
	private static int backY = 0;

	// scroll Y position (in half-pixel units for precision)
	private static int scroll = 0;

	// scroll speed (negative = up, positive = down)
	private static int scrollSpeed = 0;

	// current help/about text to display
	private static String helpText;
	/**
	 * Sub-screen of either puzzle: 0 menu, 1 play, 2 win dialog, 3 about text, 4 help text.
	 */
	private static byte screen = 0;
	/**
	 * Ring level 0..3. It gives 3 + level ring columns, portrait resource 6 + level and that
	 * level's entry in portraitOffsets.
	 */
	private static byte level = 0;

	// vertical offsets of the portrait per level
	private static final short[] portraitOffsets = { 65, 118, 98, 118 };

	// ring radius per row
	private static final short[] ringRadii = { 0, 29, 56, 82, 109 };

	private static short keySlots = 20;
	private static short[] keyTimers = new short[keySlots];
	private static short keyRepeat = 0;
	private static short keyLast = 0;

	// portrait shown behind the ring puzzle
	private static Image portrait;

	// ring preview for the selected level
	private static byte[][] ringPreview;
	/**
	 * Selected ring row 0..4, where 0 is the centre. scrambleRings uses it as scratch space and
	 * resets it to 0 at the end.
	 */
	private static byte cursor = 0;
	/**
	 * Ring moves since the scramble, undo moves included. It drives the rating in the same way as
	 * moves does for the wheel.
	 */
	private static int moveCount = 0;

	// ring board: [column][row][symbol, animation frame]
	private static byte[][][] board;

	// number of ring columns
	private static byte columns;
	/**
	 * Angle between ring columns, 360 / columns: 120, 90, 72 or 60 for levels 0..3. slideTo starts
	 * each rotation with slide set to plus or minus this value.
	 */
	private static int step;

	// sliding animation offset
	private static int slide = 0;
	/**
	 * True while loadScreen runs. paintScreen shows only drawLoading during stage 0, and stage 0
	 * advances only once this flag is false.
	 */
	private static boolean busy = false;
	/**
	 * Top-level screens are 0 splash, 1 intro fade, 2 a timed still image, 3 main menu, 4 wheel
	 * puzzle and 5 ring puzzle. nextScreen is a request applied at the next tick, and -1 means no
	 * request.
	 */
	private static byte currentScreen;
	private static byte nextScreen;
	private static byte prevScreen;
	/**
	 * Step within the current screen. changeScreen resets it to 0, and 0 always means loading.
	 */
	private static byte stage;
	/**
	 * Frame counter, reset by changeScreen and advanced by nextFrame.
	 */
	private static int frame;
	/**
	 * Ticks since the last screen change was applied.
	 */
	private static int idleFrames;
	/**
	 * Millisecond mark shared by several screens: the intro and still-image waits, and the pause
	 * before long lines start scrolling sideways.
	 */
	private static long timeout;
	private static Graphics graphics;
	/**
	 * Nine palette adjustments read by applyAdjust: 0..2 red, green and blue shift, 3 hue, 4
	 * saturation, 5 value, 6 contrast, 7 blend toward grey, 8 brightness. Every entry except hue
	 * is biased, so 256 means no change.
	 */
	private static short[] colorAdjust = new short[9];
	/**
	 * Original PNG bytes kept for recolouring. pngOut is the working copy that applyAdjust
	 * rebuilds on each call.
	 */
	private static byte[] pngData;
	private static byte[] pngOut;
	private static int[] crcTable;
	/**
	 * Offset of the PLTE tag in pngData, or -1 when there is none. pltLength, paletteCrc and
	 * paletteCount are filled in by parsePalette.
	 */
	private static int pltOffset = -1;
	private static int pltLength = 0;
	private static int paletteCrc = 0;
	private static int paletteCount;
	/**
	 * Resource id whose bytes are in pngData. loadAdjusted reloads only when a different id is
	 * requested.
	 */
	private static int lastImageId = -2;
	/**
	 * Five sprite sheets. Each spriteInfo row holds frame width, frame height, columns, rows and
	 * frame count, as filled in by loadSpriteSheet.
	 */
	private static Image[] sprites;
	private static short[][] spriteInfo;
	private static Image[] frames;
	private static short[][] frameInfo;

	/**
	 * The only animation sequence; its entries are frames of sheet 4. A -1 entry draws nothing,
	 * because drawRegion then shifts the sheet one frame width to the right and nothing lands
	 * inside the clip.
	 */
	private static final byte[][] ANIM_FRAMES = { { 2, 1, 0, 0, 1, 2, 2, -1, -1, -1, -1, -1 } };
	/**
	 * Six animation players, each laid out as [sheet, sequence, position, delay ms, last update on
	 * a 15-bit clock, loop flag].
	 */
	private static short[][] animState;
	/**
	 * Signed sine samples, one per angle unit. The table length sets angleCount and quarterTurn.
	 */
	private static byte[] sinTable;
	/**
	 * Angle units in a full turn. It is 360 until loadSinTable replaces it with the table length.
	 */
	private static int angleCount = 360;
	private static int quarterTurn = 90;
	private static Random random = new Random();
	/**
	 * Sound flags derived from options[soundOption]: mode 0 turns everything off, mode 1 plays
	 * effects only, mode 2 plays looping music only.
	 */
	private static boolean soundOff;
	private static boolean musicOff;
	private static boolean effectsOff;
	private static boolean musicOn;
	/**
	 * Last track requested through playMusic, or -1 before any request.
	 */
	private static int lastMusic = -1;
	private static int prevKeys;
	private static int keysNow;
	private static SoundPlayer audio;
	private static int[] keyCodes = new int[2];
	private static int[] keyCodesPrev = new int[2];

	static final byte[] LEVEL_IDS = { 0, 1, 2, 3, 4 };
	/**
	 * Only the length of this array is read: initAudio loads that many clips, resources 24 to 28.
	 */
	private static String[] soundNames = new String[5];
	private static RecordStore recordStore;
	/**
	 * Start of the rating bytes in options, which is 0 here.
	 */
	private static int slotOffset = 0;
	/**
	 * Index 10 of options holds the sound mode, 0..2.
	 */
	private static int soundOption = 4 * 2 + 2;
	/**
	 * Saved bytes: 0..3 ring level ratings, 4 overall ring rating, 5..8 wheel slot ratings, 9
	 * overall wheel rating, 10 sound mode.
	 */
	private static byte[] options = new byte[4 * 2 + 3];

	/**
	 * Set when the last write failed because the record store was full. Any other failure leaves
	 * it false.
	 */
	public static boolean saveFailed = false;

	// Screen dimensions
	private static int screenWidth;
	private static int screenHeight;

	private static Image background;
	/**
	 * Text ids of the soft key labels, or -1 for no label.
	 */
	private static byte leftSoft = -1;
	private static byte rightSoft = -1;
	private static boolean softChanged;
	private static short keyBits;
	private static short lineHeight;
	/**
	 * Input slots: 0 collects presses since the last tick, 1 holds keys currently down, and
	 * latchKeys clears 2. keyPrev keeps the last latched copy.
	 */
	private static long[] keyState = new long[3];
	private static long[] keyPrev = new long[3];
	private static long keysDown;
	private static long keysHeld;

	/**
	 * Constructor for the IncaCode MIDlet.
	 * Initializes the resource manager and game canvas.
	 */
	public IncaCode() {
		// The constructor only builds objects. Screens and resources are loaded later through
		// changeScreen.
		resources = new Resources();
		quitRequested = false;

		// The canvas receives this MIDlet and is switched to full screen before startApp shows it.
		canvas = new GameCanvas(this);
		canvas.setFullScreenMode(true);
		display = Display.getDisplay(this);
	}

	/**
	 * Starts the MIDlet application.
	 * Called when the application enters the active state.
	 */
	public void startApp() {
		// startApp may run again after pauseApp, so this flag limits the thread start and screen
		// setup to the first call.
		if (!started) {
			display.setCurrent(canvas);

			// The canvas is the thread's Runnable, so it drives the loop at top priority.
			gameThread = new Thread(canvas);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();

			// Screen 0 loads nothing in loadScreen. Its first tick fetches the splash image and
			// its raw bytes.
			changeScreen((byte) 0);

			// tickGame does nothing until started is set.
			running = true;
			started = true;
		}
	}

	/**
	 * Pauses the MIDlet application.
	 * Called when the application enters the paused state.
	 */
	public void pauseApp() {
		// The pause is forwarded to the canvas's hideNotify.
		canvas.hideNotify();
	}

	/**
	 * Destroys the MIDlet application.
	 * Called when the application is being terminated.
	 *
	 * @param unconditional If true, the MIDlet must clean up and release all resources
	 */
	public void destroyApp(boolean unconditional) {
		// Clears the running flag that isRunning reports.
		running = false;
	}

	/**
	 * Sets up the main menu screen.
	 * Loads the background, sprites and frames and initializes the bubbles.
	 */
	private void loadMainMenu() {
		// Resources 2 and 3 are composed into one screen-sized image. Because the image fills the
		// screen, the centring below yields backX and backY of 0.
		background = loadBackground(2, 3);
		if (background != null) {
			backX = (screenWidth - background.getWidth()) >> 1;
			backY = (screenHeight - background.getHeight()) >> 1;
		}
		// The sine table, sheets and frames load only once. Each of these calls returns early
		// while its data is still held.
		loadSinTable();
		initSprites();
		initFrames();
		// Sets the soft key labels to text ids 0 and 7.
		setSoftKeys((byte) 0, (byte) 7);

		textRenderer.setFace((byte) 0);
		setPhase((byte) 0);

		// initialize moving bubbles from screen edges
		bubbles = new int[10][8];
		for (int i = 0; i < 10; i++)
			placeBubble(i);

		// Starts the looping menu track, which plays only when the sound mode allows music.
		playMusic(4);
	}

	// spawn bubble from left or right edge at random height
	private void placeBubble(int index) {
		// Picks a random symbol frame of sheet 0 and a random overlay frame of sheet 1, so the
		// bubbles differ in look and in animation phase.
		bubbles[index][0] = randomInt(spriteSize((byte) 0, (byte) 4));
		bubbles[index][1] = randomInt(spriteSize((byte) 1, (byte) 4));
		// dirLeft set to 1 means the bubble starts at the left edge and moves right; otherwise it
		// starts at the right edge and moves left.
		int dirLeft = (randomInt(2) == 0) ? 1 : 0;
		bubbles[index][2] = dirLeft != 0 ? 0 : screenWidth;
		// Horizontal speed is 2..7 pixels per tick, signed by the direction.
		bubbles[index][5] = (2 + randomInt(6)) * (dirLeft != 0 ? 1 : -1);
		// Start height in the lower half of the screen. On a 320-pixel screen it is 160 plus
		// 0..39, so 160..199.
		bubbles[index][3] = (screenHeight - (screenHeight >> 1)) + randomInt(screenHeight >> 3);
		// Vertical speed 1, and direction 1 means falling.
		bubbles[index][4] = 1;
		bubbles[index][6] = 1;
		// Waits 0..99 ticks before moving.
		bubbles[index][7] = randomInt(100);
	}

	// update all bubbles each frame
	private void updateBubbles() {
		for (int i = 0; i < bubbles.length; i++) {
			// Index 7 is the start delay. The bubble stays still until the delay reaches 0.
			if (bubbles[i][7] > 0) {
				bubbles[i][7]--;
			} else {
				// gravity/physics based Y movement
				if (bubbles[i][6] > 0)
					bubbles[i][4]++;
				else if (bubbles[i][6] < 0)
					bubbles[i][4]--;

				// Speed grows by 1 per tick while falling and shrinks by 1 while rising, so y
				// traces a rough arc.
				bubbles[i][3] += bubbles[i][4] * bubbles[i][6];

				// bounce off bottom
				if (bubbles[i][3] > screenHeight - spriteSize((byte) 0, (byte) 1) / 4) {
					bubbles[i][6] = -1;
					// A bounce keeps four fifths of the speed in integer maths: 10 becomes 8, and
					// 8 becomes 6.
					bubbles[i][4] = (bubbles[i][4] * 4) / 5;
					bubbles[i][3] = screenHeight - spriteSize((byte) 0, (byte) 1) / 4;
				} else if (bubbles[i][4] <= 1) {
					// A rising bubble whose speed has dropped to 1 or less turns back to falling.
					bubbles[i][6] = 1;
				}

				// Horizontal motion is constant. On the menu, updateMainMenu respawns bubbles that
				// leave the screen.
				bubbles[i][2] += bubbles[i][5];
				bubbles[i][1]++;
				// The overlay frame cycles through the frame count of sheet 1.
				bubbles[i][1] %= spriteSize((byte) 1, (byte) 4);
			}
		}
	}

	// render all bubbles to the screen
	private void drawBubbles() {
		for (int i = 0; i < bubbles.length; i++) {
			// On the main menu a bubble stays hidden until its delay ends. On other screens every
			// bubble is drawn, so the win-screen pieces show at their spawn points while they
			// wait.
			if (bubbles[i][7] == 0 || currentScreen != 3) {
				// A negative x wraps around to the right edge.
				int x = bubbles[i][2] < 0 ? screenWidth + bubbles[i][2] : bubbles[i][2];
				drawSprite(0, bubbles[i][0], x, bubbles[i][3], 3);
				drawSprite(1, bubbles[i][1], x, bubbles[i][3], 3);
			}
		}
	}

	/**
	 * Switches the main menu between the list (phase 0), the records grid (phase 3) and the sound
	 * choice (phase 4), setting the title and entries. The selection restarts at 0 on every
	 * switch.
	 */
	private void setPhase(byte newPhase) {
		phase = newPhase;

		switch (phase) {
			case 0:
				titleId = 16;
				// updateMainMenu maps these entries, by position, to the ring puzzle, the wheel
				// puzzle, the records grid and the sound choice.
				menuItems = new byte[] { 10, 11, 12, 3 };
				break;
			case 3:
				// delay before long texts start scrolling
				timeout = System.currentTimeMillis() + 700L;
				titleId = 12;
				break;

			case 4:
				titleId = 3;
				// Three sound modes in option order, so picking entry n stores mode n.
				menuItems = new byte[] { 18, 19, 20 };
				break;
		}

		selected = 0;
	}

	private void drawMainMenu() {
		// Choosing a puzzle nulls background, so nothing is drawn until the screen switch takes
		// effect.
		if (background == null)
			return;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(background, backX, backY, 20);

		// The layout is tuned to 320 pixels: the title sits at y 65 on a 320-pixel screen, and
		// taller screens move it down by half the extra height.
		int drawY = 65 + ((screenHeight - 320) >> 1);
		// icon dimensions
		int iconSpacing = 5 + spriteSize((byte) 3, (byte) 1);
		int iconW = spriteSize((byte) 3, (byte) 0);

		drawText((byte) 0, TextTable.get(titleId).toUpperCase(), screenWidth >> 1, drawY, 17);
		drawY += textRenderer.getHeight((byte) 0) + 10;

		if (phase == 3) {
			// records grid
			int gridW = iconW * 5 + 40;
			int startX = (screenWidth - gridW) >> 1;
			int px = startX;
			int py = 0;

			for (int col = 0; col < 5; col++) {
				py = drawY;
				for (int row = 0; row < 2; row++) {
					// Grid index: row 0 holds the ring ratings and row 1 the wheel ratings, and
					// column 4 is the overall rating. For example, column 2 of row 1 reads
					// options[7], the third wheel slot.
					int idx = col + row * 5;
					drawSprite(3, ratingIcons[options[slotOffset + idx]], px, py, 20);
					if (selected % 5 == col && selected / 5 == row)
						drawSparkles(px + iconW / 2, py + iconW / 2);
					py += iconW + 10;
				}
				px += iconW + 10;
			}

			// The description box sits under the grid, at the y left behind by the last column's
			// inner loop.
			drawFrame((byte) 0, startX, py, gridW, 60);

			int descX = startX + frameBorder((byte) 0);
			int descY = py + frameBorder((byte) 0);

			textRenderer.setFace((byte) 2);
			// The row picks the title text that the matching puzzle screen uses. Columns 0..3 add
			// a number 1..4 to it, and column 4 adds a different label.
			String infoLine = TextTable.get(selected < 5 ? 10 : 11).toUpperCase();

			if (selected % 5 != 4)
				infoLine = infoLine + " ( " + TextTable.get(17) + " " + (selected % 5 + 1) + " )";
			else
				infoLine = infoLine + " ( " + TextTable.get(36) + " )";

			drawString(infoLine, descX, descY - 1, 20);
			int subY = descY + textRenderer.getHeight();

			textRenderer.setFace((byte) 1);

			// A stored rating of 1..3 picks a text pair, with column 4 using its own set of pairs.
			// A rating of 0 shows a single text instead.
			if (options[slotOffset + selected] > 0) {
				if (selected % 5 != 4) {
					if (options[slotOffset + selected] == 1)
						infoLine = TextTable.get(25) + ": " + TextTable.get(28);
					if (options[slotOffset + selected] == 2)
						infoLine = TextTable.get(24) + ": " + TextTable.get(27);
					if (options[slotOffset + selected] == 3)
						infoLine = TextTable.get(23) + ": " + TextTable.get(26);
				} else {
					if (options[slotOffset + selected] == 1)
						infoLine = TextTable.get(25) + ": " + TextTable.get(31);
					if (options[slotOffset + selected] == 2)
						infoLine = TextTable.get(24) + ": " + TextTable.get(30);
					if (options[slotOffset + selected] == 3)
						infoLine = TextTable.get(23) + ": " + TextTable.get(29);
				}
			} else {
				infoLine = TextTable.get(32);
			}

			// clip text area to width, prevent overflow
			graphics.setClip(descX, subY, gridW - frameBorder((byte) 0) * 2, textRenderer.getHeight());
			// Mode 1 scrolls once and then pauses. It restarts after the 700 ms delay that
			// setPhase and every grid move set.
			drawString(infoLine, descX, subY, (byte) 1, gridW - frameBorder((byte) 0) * 2, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);

		} else {
			// standard vertical list
			int menuX = 50;
			int posY = drawY;

			for (int i = 0; i < menuItems.length; i++) {
				drawSprite(3, i == selected ? 1 : 0, menuX, posY, 20);
				if (i == selected)
					drawSparkles(menuX + spriteSize((byte) 3, (byte) 0) / 2,
							posY + spriteSize((byte) 3, (byte) 1) / 2);
				drawStringId(menuItems[i], menuX + iconW + 10, posY + spriteSize((byte) 3, (byte) 1) / 2, 6);
				posY += iconSpacing;
			}
		}

		drawBubbles();
	}

	private void updateMainMenu() {
		// Sparkles run on wall time: updateAnim catches each player up by however many frame
		// delays have passed.
		updateAnim();
		updateBubbles();

		// respawn bubbles that go off-screen edges
		for (int i = 0; i < 10; i++)
			if (bubbles[i][2] > screenWidth || bubbles[i][2] < 0)
				placeBubble(i);

		switch (phase) {
			case 0:
				// Each key mask tests several bits at once, and a press of any one of them this
				// tick counts.
				if (keyDown(0x2008)) {
					if (selected > 0) {
						selected--;
						playSoundId(0);
					}
				} else if (keyDown(0x4200)) {
					if (selected < menuItems.length - 1) {
						selected++;
						playSoundId(0);
					}
				} else if (keyDown(0xa00040)) {
					// Choosing a puzzle clears background so drawMainMenu stops drawing. The
					// screen itself switches at the next tick.
					switch (selected) {
						case 0:
							background = null;
							nextScreen = 5;
							break;
						case 1:
							background = null;
							nextScreen = 4;
							break;
						case 2:
							setPhase((byte) 3);
							break;
						case 3:
							setPhase((byte) 4);
							break;
					}
					playSoundId(1);
				} else if (keyDown(0x1001000)) {
					// Sets the quit flag, clears running and releases the font, sheets and frames.
					quitRequested = true;
					running = false;
					leaveGame();
					playSoundId(1);
				}
				break;

			case 3:
				// In the records grid, the first pair of masks moves by a row (plus or minus 5)
				// and the second pair steps through all ten entries in order, so stepping forward
				// from 4 lands on 5. Every move restarts the 700 ms scroll delay.
				if (keyDown(0x2008)) {
					if (selected > 4) {
						selected -= 5;
						timeout = System.currentTimeMillis() + 700L;
						playSoundId(0);
					}
				} else if (keyDown(0x4200)) {
					if (selected < 5) {
						selected += 5;
						timeout = System.currentTimeMillis() + 700L;
						playSoundId(0);
					}
				} else if (keyDown(0x8020)) {
					if (selected > 0) {
						selected--;
						timeout = System.currentTimeMillis() + 700L;
						playSoundId(0);
					}
				} else if (keyDown(0x10080)) {
					if (selected < 9) {
						selected++;
						timeout = System.currentTimeMillis() + 700L;
						playSoundId(0);
					}
				} else if (keyDown(0x1a01040)) {
					// Confirming or going back both return to the list.
					playSoundId(1);
					setPhase((byte) 0);
				}
				break;

			case 4:
				if (keyDown(0x2008)) {
					if (selected > 0) {
						selected--;
						playSoundId(0);
					}
				} else if (keyDown(0x4200)) {
					if (selected < 2) {
						selected++;
						playSoundId(0);
					}
				} else if (keyDown(0x1a01040)) {
					// The highlighted index is itself the mode, saved immediately.
					options[soundOption] = (byte) selected;
					saveOptions();

					// apply option change with audio feedback
					switch (options[soundOption]) {
						// Mode 0 turns everything off and stops the current track.
						case 0:
							musicOff = true;
							musicOn = false;
							effectsOff = true;
							soundOff = true;
							audio.stop();
							break;
						// Mode 1 plays effects only, confirmed with a sound.
						case 1:
							musicOff = true;
							musicOn = false;
							effectsOff = false;
							soundOff = false;
							playSoundId(1);
							break;
						// Mode 2 plays music only and starts the track right away.
						case 2:
							musicOff = false;
							musicOn = true;
							effectsOff = true;
							soundOff = false;
							playMusic(4);
							break;
					}

					setPhase((byte) 0);
				}
				break;
		}
	}

	private void leaveGame() {
		// Called only when quitting. It drops the held images so that the next initSprites or
		// initFrames call would load them again.
		background = null;
		textRenderer.release();
		releaseSprites();
		releaseFrames();
	}

	// set up the wheel puzzle screen
	private void loadWheelPuzzle() {
		// Resources 4 and 3 are composed into a screen-sized background.
		background = loadBackground(4, 3);
		if (background != null) {
			backX = (screenWidth - background.getWidth()) >> 1;
			backY = (screenHeight - background.getHeight()) >> 1;
		}
		initSprites();
		initFrames();
		loadSinTable();

		// build the board for the current slot
		setupWheel(selectedSlot);
		// The info overlay stays off until its key is held.
		infoVisible = false;

		textRenderer.setFace((byte) 0);
		setSoftKeys((byte) 0, (byte) 1);
		selected = 0;

		// Entries: slot selector, about, help and back. menuHints holds one hint line for each
		// entry by position.
		menuItems = new byte[] { 17, 6, 12, 1 };
		menuHints = new byte[] { 22, 13, 35, 33 };
		screen = 0;
	}

	/**
	 * Draws one of the five sub-screens, laid out in a 200 x 180 box centred on the screen.
	 */
	private void drawWheelPuzzle() {
		if (background == null)
			return;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(background, backX, backY, 20);

		// The width of a sheet-2 frame sets the size of the thumbnail and the info box.
		int frameW = spriteSize((byte) 2, (byte) 0);

		int startX = (screenWidth - 200) >> 1;
		int startY = (screenHeight - 180) >> 1;

		switch (screen) {
			case 0:
				// main menu with slot select
				drawFrame((byte) 0, startX, startY, 200, 180);
				// Title, then an animated divider, then the thumbnail and menu side by side, then
				// a second divider and the hint line.
				int menuY = startY + frameBorder((byte) 0);
				drawText((byte) 0, TextTable.get(11).toUpperCase(), screenWidth >> 1, menuY, 17);
				menuY += textRenderer.getHeight((byte) 0);
				// animated divider
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					// Sparkles are mirrored about the screen centre, two frame widths apart, up to
					// 100 pixels each way. The centre sparkle is drawn twice.
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, menuY, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, menuY, 17);
				}

				// Content starts two paddings in from the box edge.
				int contentX = startX + (frameBorder((byte) 0) << 1);
				int contentY = menuY + 2 * spriteSize((byte) 4, (byte) 0);

				// The thumbnail square is nine sheet-2 frames wide.
				int gridSize = frameW * 9;
				// target pattern thumbnail
				drawWheelTarget(wheelTarget, contentX + (gridSize / 2), contentY + (gridSize / 2));
				contentX += gridSize + frameW;
				int listY = contentY;
				for (int i = 0; i < menuItems.length; i++) {
					// Face 2 is the tinted copy of face 1 made in initFonts, and it marks the
					// highlighted entry.
					drawTextId(i == selected ? (byte) 2 : (byte) 1, menuItems[i], contentX, listY, 20);
					listY += textRenderer.getHeight((byte) 1);
				}

				// slot select UI
				if (menuItems[selected] == 17) {
					// Builds ": < #n >" after the label by summing text widths. The arrows blink
					// every 500 ms and are hidden at slot 0 and slot 3, where there is nothing
					// further.
					int off = contentX;
					off += textRenderer.stringWidth((byte) 1, TextTable.get(17));
					drawText((byte) 2, ": ", off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, ": ");
					if ((System.currentTimeMillis() / 500) % 2 == 0 && selectedSlot != 0)
						drawText((byte) 2, "<", off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, "<");
					drawText((byte) 2, "#" + (selectedSlot + 1), off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, "#" + (selectedSlot + 1));
					if ((System.currentTimeMillis() / 500) % 2 == 0 && selectedSlot != 3)
						drawText((byte) 2, ">", off, contentY, 20);
				}

				int contentY0 = contentY;
				// The hint goes under a second divider placed below the thumbnail.
				contentY0 += gridSize + frameW;
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, contentY0, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, contentY0, 17);
				}
				contentY0 += spriteSize((byte) 4, (byte) 0);
				drawTextId((byte) 1, menuHints[selected], screenWidth >> 1, contentY0, 17);
				break;
			case 1:
				// The overlay shows the target thumbnail and the mismatch count while the info key
				// is held.
				drawWheel();
				if (infoVisible) {
					// The box is ten sheet-2 frames tall, and the thumbnail is centred in its left
					// square.
					int boxHeight = 10 * frameW;
					int boxX = (screenWidth - 200) >> 1;
					int boxY = (screenHeight - boxHeight) >> 1;
					drawFrame((byte) 0, boxX, boxY, 200, boxHeight);
					drawWheelTarget(wheelTarget, boxX + (boxHeight >> 1), boxY + (boxHeight >> 1));
					int infoX = boxX + boxHeight;
					int infoY = boxY + frameW;
					drawTextId((byte) 0, (byte) 6, infoX, infoY, 20);
					infoY += textRenderer.getHeight((byte) 0) + 8;
					drawText((byte) 1, mismatches + " " + getText(14), infoX, infoY, 20);
					drawTextId((byte) 1, (byte) 15, infoX, infoY +
							textRenderer.getHeight((byte) 1), 20);
				}
				break;
			case 2:
				// The final turn's animation plays out before the win dialog appears.
				if (spinTimer != 0) {
					drawWheel();
				} else {
					drawBubbles();
					// The dialog spans the screen minus one padding on each side and is 80 pixels
					// tall.
					int dialogW = screenWidth - frameBorder((byte) 0)
							* 2;
					int dialogH = 80;
					int dialogX = (screenWidth - dialogW) >> 1;
					int dialogY = (screenHeight - dialogH) >> 1;
					drawFrame((byte) 0, dialogX, dialogY, dialogW, dialogH);

					textRenderer.setFace((byte) 0);
					int cursorX = dialogX + frameBorder((byte) 0) * 2;
					int cursorY = dialogY + frameBorder((byte) 0);
					drawStringId(winTextId, screenWidth >> 1, cursorY, 17);
					cursorY += textRenderer.getHeight();

					// Rating icon on the left, with the wrapped rating text beside it.
					drawSprite(3, ratingIcons[rating], cursorX, cursorY, 20);

					textRenderer.setFace((byte) 1);
					// Text ids 26 - rating and 29 - rating: rating 3 gives 23 and 26, and rating 1
					// gives 25 and 28.
					String ratingText = TextTable.get(26 - rating) + ": " +
							TextTable.get(29 - rating);
					// The wrap width leaves room for the icon and a 4-pixel gap.
					wrapText(ratingText, dialogW - frameBorder((byte) 0) *
							4 - spriteSize((byte) 3, (byte) 0), cursorX +
							spriteSize((byte) 3, (byte) 0) + 4, cursorY, 20);
				}
				break;
			case 3:
			case 4:
				// About and help share one scrolling text view.
				drawFrame((byte) 0, startX, startY, 200, 180);
				int headerY = startY + frameBorder((byte) 0);
				drawText((byte) 0, TextTable.get(11).toUpperCase(), screenWidth >> 1, headerY, 17);
				headerY += textRenderer.getHeight((byte) 0);
				// animated divider
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, headerY, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, headerY, 17);
				}

				int textX = startX + (frameBorder((byte) 0) << 1);
				int textY = headerY + 2 * spriteSize((byte) 4, (byte) 0);

				// The text area is the box width minus four paddings, and twelve sheet-2 frames
				// tall.
				int availW = 200 - (frameBorder((byte) 0) << 2);
				int availH = frameW * 12;
				graphics.setClip(textX, textY, availW, availH);
				textRenderer.setFace((byte) 1);

				// wraparound
				short[] lines = strings.breakLines(textRenderer, helpText, availW - frameBorder((byte) 0));
				// breakLines gives the line start offsets plus a final end offset, as the loop
				// below reads them in pairs.
				int totalH = lines.length * textRenderer.getHeight();

				// scroll is in half pixels. This clamp lets the last line reach the bottom of the
				// area but not pass it, and it stops the motion.
				if (scroll >> 1 > totalH - availH) {
					scroll = (totalH - availH) << 1;
					scrollSpeed = 0;
				}

				// A text shorter than the area gets a negative limit from the first clamp. For
				// example, text 100 tall in an area 120 tall gives -40, which this clamp raises
				// back to 0.
				if (scroll >> 1 < 0) {
					scroll = 0;
					scrollSpeed = 0;
				}

				// Lines above the clip are skipped, and the loop stops at the first line below it.
				int lineY = textY - (scroll >> 1);

				for (int i = 0; i < lines.length - 1; i++) {
					if (lineY + textRenderer.getHeight() < graphics.getClipY()) {
						lineY += textRenderer.getHeight();
						continue;
					}
					if (lineY > graphics.getClipY() + graphics.getClipHeight())
						break;

					drawString(helpText.substring(lines[i], lines[i + 1]), textX, lineY, 20);
					lineY += textRenderer.getHeight();
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);

				// Black track to the right of the text, then a yellow thumb whose top and height
				// are scaled by availH over the text height. With availH 120 and a text 240 tall,
				// the thumb is 60 pixels.
				graphics.setColor(0x000000);
				graphics.fillRect(textX + availW + 1, textY, 3, availH);

				graphics.setColor(0xFFFF00);
				graphics.fillRect(textX + availW + 1, textY + (availH * (scroll >> 1)) / (textRenderer.getHeight() *
						lines.length), 3, (availH * availH) / (textRenderer.getHeight() * lines.length));
				break;
		}
	}

	private void updateWheelPuzzle() {
		updateAnim();

		switch (screen) {
			case 0:
				// main menu navigation
				if (keyDown(0x2008)) {
					// Movement beeps even when the selection is already at the end of the list.
					if (selected > 0)
						selected--;
					playSoundId(0);
				} else if (keyDown(0x4200)) {
					if (selected < menuItems.length - 1)
						selected++;
					playSoundId(0);
				}

				// The highlighted entry decides what the other keys do, so the text ids double as
				// entry kinds.
				switch (menuItems[selected]) {
					case 17: // slot selector
						if (keyDown(0x8020)) {
							if (selectedSlot > 0) {
								selectedSlot--;
								playSoundId(0);
								// Changing slot rebuilds and rescrambles the board, so the
								// thumbnail shows the new target.
								setupWheel(selectedSlot);
							}
						} else if (keyDown(0x10080)) {
							if (selectedSlot < 3) {
								selectedSlot++;
								playSoundId(0);
								setupWheel(selectedSlot);
							}
						} else if (keyDown(0xa00040)) {
							playSoundId(1);
							// Play starts on the board that setupWheel already scrambled.
							screen = 1;
							setSoftKeys((byte) -1, (byte) 5);
						}
						break;
					case 6: // about
						if (keyDown(0xa00040)) {
							playSoundId(1);
							try {
								// The about text is resource 22, decoded as UTF-8. A load failure
								// shows a fixed message instead.
								helpText = new String(resources.getBytes(22), "UTF-8");
							} catch (Exception e) {
								helpText = "no help file found!";
							}
							screen = 3;
							scroll = 0;
							scrollSpeed = 0;
							setSoftKeys((byte) -1, (byte) 1);
						}
						break;
					case 12: // help
						if (keyDown(0xa00040)) {
							playSoundId(1);
							// Help is assembled from the rating texts: each rating title in
							// capitals, with its text underneath.
							helpText = TextTable.get(12).toUpperCase() +
									"\n\n";
							helpText = helpText + TextTable.get(23).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(26) + "\n\n";
							helpText = helpText + TextTable.get(24).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(27) + "\n\n";
							helpText = helpText + TextTable.get(25).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(28);
							screen = 4;
							scroll = 0;
							scrollSpeed = 0;
							setSoftKeys((byte) -1, (byte) 1);
						}
						break;
					case 18:
					case 19:
					case 20: // options cycle
						// A wider set of keys cycles the sound mode 0 to 1 to 2 and back to 0, and
						// relabels the entry as 18 + mode.
						if (keyDown(0xa180e0)) {
							options[soundOption]++;
							options[soundOption] %= 3;
							menuItems[selected] = (byte) (options[soundOption] + 18);
							saveOptions();
							// Stops playback before applying the new mode, so modes 0 and 1 leave
							// no track looping.
							audio.stop();
							switch (options[soundOption]) {
								case 0:
									musicOff = true;
									musicOn = false;
									effectsOff = true;
									soundOff = true;
									break;
								case 1:
									musicOff = true;
									musicOn = false;
									effectsOff = false;
									soundOff = false;
									playSoundId(1);
									break;
								case 2:
									musicOff = false;
									musicOn = true;
									effectsOff = true;
									soundOff = false;
									playMusic(4);
									break;
							}
						}
						break;
					case 21: // continue
						if (keyDown(0xa00040)) {
							// Returns to the board exactly as it was left.
							screen = 1;
							setSoftKeys((byte) -1, (byte) 5);
							playSoundId(1);
						}
						break;
					case 1: // back
						if (keyDown(0xa00040)) {
							playSoundId(1);
							// Leaves for the main menu; clearing background stops this screen's
							// drawing until then.
							background = null;
							nextScreen = 3;
						}
						break;
				}

				// The back mask leaves for the main menu whichever entry is selected.
				if (keyDown(0x1001000)) {
					playSoundId(1);
					background = null;
					nextScreen = 3;
				}
				break;
			case 1:
				// While a face is spinning, only the animation advances, and moves and undo wait.
				if (spinTimer == 0) {
					if (keyDown(0x2008)) {
						moveCursor((byte) 0);
					} else if (keyDown(0x4200)) {
						moveCursor((byte) 1);
					} else if (keyDown(0x8020)) {
						moveCursor((byte) 2);
					} else if (keyDown(0x10080)) {
						moveCursor((byte) 3);
					} else if (keyDown(0xa00000)) {
						// A player turn empties the undo history, so undo only replays scramble
						// turns, and only before the first turn of your own.
						spinWheel(currentFace());
						queueSize = 0;
						playSoundId(2);
					} else if (queueSize > 0 && keyDown(0x400)) {
						// Undo spins forward the face that the scramble last turned back,
						// restoring the start one turn at a time. It counts as a move and moves
						// the cursor to that face.
						spinWheel(queue[--queueSize]);
						playSoundId(1);
					} else if (keyDown(0x1001000)) {
						playSoundId(1);
						// Pausing returns to the menu with a continue entry in place of the slot
						// selector.
						selected = 0;
						menuItems = new byte[] { 21, 6, 12, 1 };
						menuHints = new byte[] { 42, 13, 35, 33 };
						screen = 0;
						setSoftKeys((byte) 0, (byte) 2);
					}
				} else {
					tickSpin();
				}
				// The overlay follows the held state on every tick.
				if (keyHeld(0x100)) {
					infoVisible = true;
				} else {
					infoVisible = false;
				}
				break;

			case 2:
				if (spinTimer != 0) {
					tickSpin();
				} else {
					updateBubbles();
					// Leaving the win dialog rebuilds a menu that also lists the sound mode entry,
					// and sets up a fresh board for the same slot.
					if (keyDown(0xa00000)) {
						playSoundId(1);
						selected = 0;
						menuItems = new byte[] { 17, 6, (byte) (options[soundOption] + 18), 12, 1 };
						menuHints = new byte[] { 22, 13, 34, 35, 33 };
						screen = 0;
						setupWheel(selectedSlot);
						infoVisible = false;
						setSoftKeys((byte) 0, (byte) 2);
					}
				}
				break;

			case 3:
			case 4:
				// Holding a key adds 3 half pixels of speed per tick and friction removes 1, so
				// speed grows by 2 per tick while held and decays by 1 per tick after release.
				if (keyHeld(0x2008)) {
					scrollSpeed -= 3;
				} else if (keyHeld(0x4200)) {
					scrollSpeed += 3;
				} else if (keyDown(0x1001000)) {
					playSoundId(1);
					helpText = null;
					screen = 0;
					setSoftKeys((byte) 0, (byte) 1);
				}

				if (scrollSpeed > 0) {
					scrollSpeed--;
				} else if (scrollSpeed < 0) {
					scrollSpeed++;
				}
				scroll += scrollSpeed;
				break;
		}
	}

	// move the wheel cursor between faces
	private void moveCursor(byte direction) {
		// Moves the cursor between the six outer faces and centre face 6 along a fixed map. A
		// direction with no neighbour leaves the cursor where it is, and every call beeps.
		switch (direction) {
			case 0: // up
				switch (wheelFace) {
					case 1:
					case 5:
					case 6:
						wheelFace = 0;
						break;
					case 2:
						wheelFace = 1;
						break;
					case 3:
						wheelFace = 6;
						break;
					case 4:
						wheelFace = 5;
						break;
				}
				break;
			case 1: // down
				switch (wheelFace) {
					case 0:
						wheelFace = 6;
						break;
					case 1:
						wheelFace = 2;
						break;
					case 2:
					case 4:
					case 6:
						wheelFace = 3;
						break;
					case 5:
						wheelFace = 4;
						break;
				}
				break;
			case 2: // left
				switch (wheelFace) {
					case 0:
					case 6:
						wheelFace = 1;
						break;
					case 3:
						wheelFace = 2;
						break;
					case 4:
					case 5:
						wheelFace = 6;
						break;
				}
				break;
			case 3: // right
				switch (wheelFace) {
					case 0:
					case 6:
						wheelFace = 5;
						break;
					case 1:
					case 2:
						wheelFace = 6;
						break;
					case 3:
						wheelFace = 4;
						break;
				}
				break;
		}
		playSoundId(0);
	}

	// build the target pattern for the given slot and scramble it
	private void setupWheel(int pattern) {
		// Each cell is a byte[2] holding [symbol, overlay frame]. Faces 0..5 surround centre face
		// 6.
		wheel = new byte[7][6][2];
		wheelTarget = new byte[7][6];
		// The shuffled symbol order gives each new board different colours. Pattern 3 ignores it
		// and uses 0..5 directly.
		byte[] symbols = { 0, 2, 3, 4, 5 };
		shuffle(symbols);
		byte s0 = 0, s1 = 0, s2 = 0, s3 = 0;

		switch (pattern) {
			case 0:
				// two alternating colours
				for (int i = 0; i < 6; i++)
					setWheelFace(i, new byte[] { symbols[0], symbols[0], symbols[0],
							symbols[0], symbols[0], symbols[0] });
				// Faces 0, 2 and 4 are written again in the second symbol. Their shared cells,
				// including cell 0 held by the centre, change with them.
				for (int i = 0; i < 6; i += 2)
					setWheelFace(i, new byte[] { symbols[1], symbols[1], symbols[1],
							symbols[1], symbols[1], symbols[1] });
				break;
			case 1:
				s0 = symbols[0];
				s1 = symbols[1];
				s2 = symbols[2];
				for (int i = 0; i < 6; i++)
					setWheelFace(i, new byte[] { s0, s1, s2, s2, s2, s1 });
				break;
			case 2:
				s0 = symbols[0];
				s1 = symbols[1];
				s2 = symbols[2];
				s3 = symbols[3];
				for (int i = 0; i < 6; i++)
					setWheelFace(i, new byte[] { s0, s1, s2, s3, s2, s1 });
				break;
			case 3:
				// each face in its own colour
				for (byte c = 0; c < 6; c++)
					setWheelFace(c, new byte[] { c, c, c, c, c, (byte) ((c + 1) % 6) });
				break;
		}

		// random initial animation frames
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				wheel[i][j][1] = (byte) randomInt(spriteSize((byte) 1, (byte) 4));
			}
		}

		// The cursor starts on the centre face.
		wheelFace = 6;
		spinTimer = 0;
		mismatches = 0;

		// Fifteen random reverse turns, after which moves is reset so they don't count.
		scrambleWheel(15);

		moves = 0;
	}

	// scramble the wheels with random reverse turns, kept for undo
	private void scrambleWheel(int count) {
		// Each of the count turns picks a face 0..6, centre included, and records it in order.
		queueSize = 0;
		queue = new byte[count];
		for (int i = 0; i < count; i++, queueSize++) {
			queue[i] = (byte) randomInt(7);
			rotateBack(queue[i]);
		}
	}

	// set the cells of a wheel face and of its target
	private void setWheelFace(int face, byte[] values) {
		// Writing wheel[face][j][0] changes the cell object in place, so a cell already shared
		// with another face changes on both.
		for (int j = 0; j < values.length; j++) {
			wheel[face][j][0] = values[j];
			wheelTarget[face][j] = values[j];
		}
		// Shared cells are copied right after each face is written. Later faces overwrite the
		// cells they share with earlier ones.
		copySharedCells(face);
	}

	// face currently under the cursor
	private int currentFace() {
		return wheelFace;
	}

	// copy the cells shared with neighbouring faces
	private void copySharedCells(int face) {
		// Outer faces overlap their neighbours: cell 1 of a face is cell 5 of the previous face,
		// cell 5 is cell 1 of the next, and cell 0 of face i is cell i of the centre.
		int previous;
		// The centre hands its six cells out as cell 0 of each outer face.
		if (face >= 6) {
			for (int i = 0; i < 6; i++) {
				// These are array references, so both faces then hold the same byte[2] object.
				// wheelTarget holds plain bytes, so there the values are copied.
				wheel[i][0] = wheel[face][i];
				wheelTarget[i][0] = wheelTarget[face][i];
			}
			return;
		}
		previous = face - 1;
		int next = face + 1;
		// Wraps around the ring of six: the previous face of face 0 is 5, and the next face of
		// face 5 is 0.
		if (previous < 0)
			previous += 6;
		if (next > 5)
			next -= 6;

		wheel[previous][5] = wheel[face][1];
		wheel[next][1] = wheel[face][5];
		wheelTarget[previous][5] = wheelTarget[face][1];
		wheelTarget[next][1] = wheelTarget[face][5];

		wheel[6][face] = wheel[face][0];
		wheelTarget[6][face] = wheelTarget[face][0];
	}

	// check number of misplaced cells
	private int countMismatches() {
		int count = 0;
		// Only cells 0..4 of the outer faces are compared. Cell 5 and face 6 duplicate cells
		// already counted through copySharedCells.
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 5; j++)
				if (wheel[i][j][0] != wheelTarget[i][j])
					count++;
		// 0 means solved. spinWheel and rotateBack keep mismatches current after every turn.
		return count;
	}

	/**
	 * Turns one face forward by one cell, the inverse of rotateBack, and checks for a win.
	 */
	private void spinWheel(int face) {
		wheelFace = (byte) face;
		// Shifts cell references left by one: cell 1 moves to slot 0 and the old cell 0 wraps to
		// slot 5, each byte[2] keeping its overlay frame.
		byte[] temp = wheel[face][0];
		for (int i = 0; i < 5; i++)
			wheel[face][i] = wheel[face][i + 1];
		wheel[face][5] = temp;

		// Re-shares the moved cells with the neighbours and the centre, so the turn carries pieces
		// into them.
		copySharedCells(face);
		// Starts the six-tick spin animation.
		spinTimer = 60;

		mismatches = countMismatches();
		moves++;

		if (mismatches == 0) {
			// On a win, switches to the dialog and turns cells 0..4 of every face, 30 in all, into
			// falling bubbles at their drawn positions.
			screen = 2;
			// '%' is 37, so the win message id is 37..41.
			winTextId = (byte) ('%' + randomInt(5));

			bubbles = new int[30][8];

			int spawnIdx = 0;
			int wheelIdx, angleOffset = 0;
			int baseAngle = 180;
			int centerX = 0, centerY = 0;
			for (wheelIdx = 0; wheelIdx < 6; wheelIdx++, angleOffset += 60) {
				// Same face centres as drawWheel: angle 180 + 60 * face, 66 pixels from the screen
				// centre, with the cells 33 pixels from there.
				centerX = getX(baseAngle + angleOffset, 66) +
						(screenWidth >> 1);
				centerY = getY(baseAngle + angleOffset, 66) +
						(screenHeight >> 1);

				int cellAngle = angleOffset;
				for (byte cell = 0; cell < 5; cell++, cellAngle += 60) {
					bubbles[spawnIdx][0] = wheel[wheelIdx][cell][0];
					bubbles[spawnIdx][1] = wheel[wheelIdx][cell][1];
					bubbles[spawnIdx][2] = getX(cellAngle, 33) + centerX;
					bubbles[spawnIdx][3] = getY(cellAngle, 33) + centerY;
					bubbles[spawnIdx][4] = 1;
					bubbles[spawnIdx][5] = (3 + randomInt(6)) * (randomInt(2) == 0 ? 1 : -1);
					bubbles[spawnIdx][6] = 1;
					// Each bubble waits 20 ticks before it starts to fall.
					bubbles[spawnIdx][7] = 20;
					spawnIdx++;
				}
			}

			// More than 25 moves gives rating 1, 16..25 gives 2, and 15 or fewer gives 3. For
			// example, 20 moves gives 2.
			rating = 1;
			if (moves <= 25) {
				rating = 2;
			}
			if (moves <= 15) {
				rating = 3;
			}

			// The per-slot record only ever rises.
			if (options[slotOffset + 4 + 1 + selectedSlot] < rating) {
				options[slotOffset + 4 + 1 + selectedSlot] = rating;
				saveOptions();
			}

			// The overall wheel rating is the lowest of the four slot ratings, so it stays 0 until
			// every slot is solved. It also only rises.
			byte best = 3;
			for (int i = 0; i < 4; i++)
				if (options[slotOffset + 4 + 1 + i] < best)
					best = options[slotOffset + 4 + 1 + i];

			if (options[slotOffset + 9] < best) {
				options[slotOffset + 9] = best;
				saveOptions();
			}

			playSoundId(3);
		}
	}

	// reverse turn, used to scramble
	private void rotateBack(int face) {
		// Shifts cells right by one, with slot 5 wrapping to 0. scrambleWheel uses it so that undo
		// can replay spinWheel.
		byte[] temp = wheel[face][5];
		for (int i = 0, k = 5; i < 5; i++, k--)
			wheel[face][k] = wheel[face][k - 1];
		wheel[face][0] = temp;
		copySharedCells(face);
		mismatches = countMismatches();
	}

	// advance spin animation
	private void tickSpin() {
		// Starting from 60, six ticks reach 0. Each tick also advances the overlay frame of the
		// turning face's cells.
		if (spinTimer > 0) {
			spinTimer -= 10;
			for (int i = 0; i < 6; i++) {
				wheel[wheelFace][i][1]++;
				wheel[wheelFace][i][1] %= spriteSize((byte) 1, (byte) 4);
			}
			if (spinTimer <= 0) {
				spinTimer = 0;
				// Re-shares the face once more when the turn ends.
				copySharedCells(wheelFace);
			}
		}
	}

	// draw all 6 wheel faces in hexagonal arrangement
	private void drawWheel() {
		if (wheel == null)
			return;
		// Face i is centred at angle 180 + 60 * i, 66 pixels from the screen centre. Its cells sit
		// 33 pixels out, starting at the face's own angle.
		int baseAngle = 180;
		int wheelIdx,
				angleOffset = 0;

		for (wheelIdx = 0; wheelIdx < 6; wheelIdx++, angleOffset += 60) {

			int centerX = getX(baseAngle + angleOffset, 66) + (screenWidth >> 1);
			int centerY = getY(baseAngle + angleOffset, 66) + (screenHeight >> 1);

			// The cursor face gets the highlight sprite and sparkles.
			if (wheelIdx == wheelFace) {
				drawSprite(3, 1, centerX, centerY, 3);
				drawSparkles(centerX, centerY);
			}

			int radius = 33;
			// The cursor face is drawn 2 pixels wider, with all six cells, rotated by the
			// remaining spin angle so a turn glides into place.
			if (wheelIdx == wheelFace)
				radius += 2;
			int cellCount = 5;
			int currentAngle = angleOffset;
			if (wheelIdx == wheelFace) {
				cellCount = 5 + 1;
				currentAngle = angleOffset + spinTimer;
			}

			for (int cellIdx = 0; cellIdx < cellCount; cellIdx++, currentAngle += 60) {
				// Skips cells that are drawn elsewhere. With an outer cursor, cell 1 of the next
				// face is the cursor face's cell 5. With the centre selected, cell 0 of each face
				// belongs to the centre drawn below.
				if (wheelFace != 6) {
					if (wheelIdx == (wheelFace + 1) % 6 && cellIdx == 1) {
						continue;
					}
				} else if (cellIdx == 0) {
					continue;
				}

				int cellX = getX(currentAngle, radius) + centerX;
				int cellY = getY(currentAngle, radius) + centerY;

				drawWheelCell(wheelIdx, cellIdx, cellX, cellY);
			}

			// The centre face draws six cells around the screen centre, also rotated by spinTimer.
			if (wheelFace == 6) {
				drawSprite(3, 1, screenWidth >> 1, screenHeight >> 1, 3);
				drawSparkles(screenWidth >> 1, screenHeight >> 1);

				radius = 33 + 2;
				cellCount = 6;
				currentAngle = baseAngle + spinTimer;

				for (int cellIdx = 0; cellIdx < cellCount; cellIdx++, currentAngle += 60) {
					int cellX = getX(currentAngle, radius) + (screenWidth >> 1);
					int cellY = getY(currentAngle, radius) + (screenHeight >> 1);
					drawWheelCell(6, cellIdx, cellX, cellY);
				}
			}
		}
	}

	// ring of animated sparkles around a point
	private void drawSparkles(int x, int y) {
		// Six sparkle players, 60 angle units apart at sparkleRadius. Each player keeps its own
		// phase from initAnimState.
		int sparkle = 0;
		short angle = 0;
		while (sparkle < 6) {
			drawAnim((byte) sparkle, getX(angle + 180, sparkleRadius) + x, getY(angle + 180,
					sparkleRadius) + y, 3);
			sparkle++;
			angle += 60;
		}
	}

	// draw the six target faces as small hexagons
	private void drawWheelTarget(byte[][] target, int centerX, int centerY) {
		if (target == null)
			return;
		// Miniature of the target: face centres 22 pixels out and cells 11 pixels around them, one
		// sheet-2 frame each. Cell 5 is left out because the next face's cell 1 shows it.
		int baseAngle = 180;
		int faceAngle = 0;
		for (int i = 0; i < 6; i++, faceAngle += 60) {
			int faceX = getX(baseAngle + faceAngle, 22) + centerX;
			int faceY = getY(baseAngle + faceAngle, 22) + centerY;
			int size = 11;
			int cell = 0;
			int cellAngle = faceAngle;
			int cellX, cellY;
			for (; cell < 5; cell++, cellAngle += 60) {
				cellX = getX(cellAngle, size) + faceX;
				cellY = getY(cellAngle, size) + faceY;
				drawSprite(2, target[i][cell], cellX, cellY, 3);
			}
		}
	}

	private void drawWheelCell(int face, int cell, int x, int y) {
		// A cell is two layers: the symbol frame from sheet 0 and its overlay frame from sheet 1.
		drawSprite(0, wheel[face][cell][0], x, y, 3);
		drawSprite(1, wheel[face][cell][1], x, y, 3);
	}

	// set up the ring puzzle screen
	private void loadRingPuzzle() {
		// Resources 5 and 3 are composed as the background.
		background = loadBackground(5, 3);
		if (background != null) {
			backX = (screenWidth - background.getWidth()) >> 1;
			backY = (screenHeight - background.getHeight()) >> 1;
		}
		initSprites();
		// Builds a preview for the current level before any board exists.
		resetRingPreview();

		textRenderer.setFace((byte) 0);
		setSoftKeys((byte) 0, (byte) 2);

		screen = 0;
		selected = 0;
		menuItems = new byte[] { 17, 6, 12, 1 };
		menuHints = new byte[] { 22, 13, 35, 33 };
	}

	private void drawRingPuzzle() {
		if (background == null)
			return;

		graphics.setClip(0, 0, screenWidth, screenHeight);

		int frameW = spriteSize((byte) 2, (byte) 0);

		int startX = (screenWidth - 200) >> 1;
		int startY = (screenHeight - 180) >> 1;

		switch (screen) {
			case 0:
				// Each sub-screen draws the background itself, because the play and win screens
				// also need the portrait on top of it.
				graphics.drawImage(background, backX, backY, 20);
				// main menu with level select
				drawFrame((byte) 0, startX, startY, 200, 180);
				int menuY = startY + frameBorder((byte) 0);
				drawText((byte) 0, TextTable.get(10).toUpperCase(), screenWidth >> 1, menuY, 17);
				menuY += textRenderer.getHeight((byte) 0);

				// animated divider
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, menuY, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, menuY, 17);
				}

				int contentX = startX + (frameBorder((byte) 0) << 1);
				int contentY = menuY + 2 * spriteSize((byte) 4, (byte) 0);

				int gridSize = frameW * 9;
				// level preview
				drawRingPreview(ringPreview, contentX + (gridSize / 2), contentY + (gridSize / 2));
				contentX += gridSize + frameW;
				int listY = contentY;
				for (int i = 0; i < menuItems.length; i++) {
					drawTextId(i == selected ? (byte) 2 : (byte) 1, menuItems[i], contentX, listY, 20);
					listY += textRenderer.getHeight((byte) 1);
				}

				// level select UI
				if (menuItems[selected] == 17) {
					int off = contentX;
					off += textRenderer.stringWidth((byte) 1, TextTable.get(17));
					drawText((byte) 2, ": ", off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, ": ");
					if ((System.currentTimeMillis() / 500) % 2 == 0 && level != 0)
						drawText((byte) 2, "<", off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, "<");
					drawText((byte) 2, "#" + (level + 1), off, contentY, 20);
					off += textRenderer.stringWidth((byte) 1, "#" + (level + 1));
					if ((System.currentTimeMillis() / 500) % 2 == 0 && level != 3)
						drawText((byte) 2, ">", off, contentY, 20);
				}

				int contentY0 = contentY;
				contentY0 += gridSize + frameW;
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, contentY0, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, contentY0, 17);
				}
				contentY0 += spriteSize((byte) 4, (byte) 0);
				drawTextId((byte) 1, menuHints[selected], screenWidth >> 1, contentY0, 17);
				break;
			case 1:
				// The level's portrait sits behind the rings, raised above the centre by the
				// level's offset.
				if (background != null && portrait != null) {
					graphics.drawImage(background, backX, backY, 20);
					graphics.drawImage(portrait, screenWidth >> 1, (screenHeight >> 1) -
							portraitOffsets[level], 17);
					drawRings();
				}
				break;
			case 2:
				if (background != null && portrait != null) {
					graphics.drawImage(background, backX, backY, 20);
					graphics.drawImage(portrait, screenWidth >> 1, (screenHeight >> 1) -
							portraitOffsets[level], 17);
				}
				// The winning slide finishes before the dialog appears.
				if (slide != 0) {
					drawRings();
				} else {
					drawBubbles();
					int dialogW = screenWidth - frameBorder((byte) 0) *
							2;
					int dialogH = 80;
					int dialogX = (screenWidth - dialogW) >> 1;
					int dialogY = (screenHeight - dialogH) >> 1;
					drawFrame((byte) 0, dialogX, dialogY, dialogW, dialogH);

					textRenderer.setFace((byte) 0);
					int cursorX = dialogX + frameBorder((byte) 0) * 2;
					int cursorY = dialogY + frameBorder((byte) 0);
					drawStringId(winTextId, screenWidth >> 1, cursorY, 17);
					cursorY += textRenderer.getHeight();

					drawSprite(3, ratingIcons[rating], cursorX, cursorY, 20);

					textRenderer.setFace((byte) 1);
					String ratingText = TextTable.get(26 - rating) + ": " +
							TextTable.get(29 - rating);
					wrapText(ratingText, dialogW - frameBorder((byte) 0) *
							4 - spriteSize((byte) 3, (byte) 0), cursorX +
							spriteSize((byte) 3, (byte) 0) + 4, cursorY, 20);
				}
				break;
			case 3:
			case 4:
				// Same about and help view as in drawWheelPuzzle, with the ring puzzle title.
				graphics.drawImage(background, backX, backY, 20);
				drawFrame((byte) 0, startX, startY, 200, 180);
				int headerY = startY + frameBorder((byte) 0);
				drawText((byte) 0, TextTable.get(10).toUpperCase(), screenWidth >> 1, headerY, 17);
				headerY += textRenderer.getHeight((byte) 0);
				// animated divider
				for (int sparkle = 0, offset = 0; offset < 100 - spriteSize((byte) 4, (byte) 0);
						offset += 2 * spriteSize((byte) 4, (byte) 0), sparkle++) {
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) + offset, headerY, 17);
					drawAnim((byte) (sparkle % 6), (screenWidth >> 1) - offset, headerY, 17);
				}

				int textX = startX + (frameBorder((byte) 0) << 1);
				int textY = headerY + 2 * spriteSize((byte) 4, (byte) 0);

				int availW = 200 - (frameBorder((byte) 0) << 2);
				int availH = frameW * 12;
				graphics.setClip(textX, textY, availW, availH);
				textRenderer.setFace((byte) 1);

				// wraparound
				short[] lines = strings.breakLines(textRenderer, helpText, availW - frameBorder((byte) 0));
				int totalH = lines.length * textRenderer.getHeight();

				if (scroll >> 1 > totalH - availH) {
					scroll = (totalH - availH) << 1;
					scrollSpeed = 0;
				}

				if (scroll >> 1 < 0) {
					scroll = 0;
					scrollSpeed = 0;
				}

				int lineY = textY - (scroll >> 1);

				for (int i = 0; i < lines.length - 1; i++) {
					if (lineY + textRenderer.getHeight() < graphics.getClipY()) {
						lineY += textRenderer.getHeight();
						continue;
					}
					if (lineY > graphics.getClipY() + graphics.getClipHeight())
						break;

					drawString(helpText.substring(lines[i], lines[i + 1]), textX, lineY, 20);
					lineY += textRenderer.getHeight();
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);

				graphics.setColor(0x000000);
				graphics.fillRect(textX + availW + 1, textY, 3, availH);

				graphics.setColor(0xFFFF00);
				graphics.fillRect(textX + availW + 1, textY + (availH * (scroll >> 1)) / (textRenderer.getHeight() *
						lines.length), 3, (availH * availH) / (textRenderer.getHeight() * lines.length));
				break;
		}
	}

	private void updateRingPuzzle() {
		updateAnim();
		switch (screen) {
			case 0:
				// main menu navigation
				if (keyDown(0x2008)) {
					if (selected > 0)
						selected--;
					playSoundId(0);
				} else if (keyDown(0x4200)) {
					if (selected < menuItems.length - 1)
						selected++;
					playSoundId(0);
				}

				switch (menuItems[selected]) {
					case 17: // level selector
						// Changing level only redraws the preview. The board itself is built when
						// play starts.
						if (keyDown(0x8020)) {
							if (level > 0) {
								playSoundId(0);
								level--;
								resetRingPreview();
							}
						} else if (keyDown(0x10080)) {
							if (level < 3) {
								playSoundId(0);
								level++;
								resetRingPreview();
							}
						} else if (keyDown(0xa00040)) {
							playSoundId(1);
							// initBoard builds and scrambles a fresh board for the chosen level.
							initBoard();
							screen = 1;
							setSoftKeys((byte) -1, (byte) 5);
						}
						break;
					case 6: // about
						if (keyDown(0xa00040)) {
							playSoundId(1);
							try {
								// The about text is resource 21, with a fixed message on failure.
								helpText = new String(resources.getBytes(21), "UTF-8");
							} catch (Exception e) {
								helpText = "no help file found!";
							}
							screen = 3;
							scroll = 0;
							scrollSpeed = 0;
							setSoftKeys((byte) -1, (byte) 1);
						}
						break;
					case 12: // help
						if (keyDown(0xa00040)) {
							playSoundId(1);
							helpText = TextTable.get(12).toUpperCase() +
									"\n\n";
							helpText = helpText + TextTable.get(23).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(26) + "\n\n";
							helpText = helpText + TextTable.get(24).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(27) + "\n\n";
							helpText = helpText + TextTable.get(25).toUpperCase() +
									":\n";
							helpText = helpText + TextTable.get(28);
							screen = 4;
							scroll = 0;
							scrollSpeed = 0;
							setSoftKeys((byte) -1, (byte) 1);
						}
						break;
					case 18:
					case 19:
					case 20: // options cycle
						if (keyDown(0xa180e0)) {
							options[soundOption]++;
							options[soundOption] %= 3;
							menuItems[selected] = (byte) (options[soundOption] + 18);
							saveOptions();
							switch (options[soundOption]) {
								case 0:
									musicOff = true;
									musicOn = false;
									effectsOff = true;
									soundOff = true;
									audio.stop();
									break;
								case 1:
									musicOff = true;
									musicOn = false;
									effectsOff = false;
									soundOff = false;
									playSoundId(1);
									break;
								case 2:
									musicOff = false;
									musicOn = true;
									effectsOff = true;
									soundOff = false;
									playMusic(4);
									break;
							}
						}
						break;
					case 21: // continue
						if (keyDown(0xa00040)) {
							playSoundId(1);
							screen = 1;
							setSoftKeys((byte) -1, (byte) 5);
						}
						break;
					case 1: // back
						if (keyDown(0xa00040)) {
							playSoundId(1);
							background = null;
							nextScreen = 3;
						}
						break;
				}

				if (keyDown(0x1001000)) {
					playSoundId(1);
					background = null;
					nextScreen = 3;
				}
				break;
			case 1:
				// Input is read only once the slide animation has ended.
				if (slide == 0) {
					if (keyDown(0x2008)) {
						// The four direction masks map to slideTo 0..3: row inward, row outward
						// and the two rotations. The select mask moves the gap.
						slideTo((byte) 0);
					} else if (keyDown(0x4200)) {
						slideTo((byte) 1);
					} else if (keyDown(0x8020)) {
						slideTo((byte) 2);
					} else if (keyDown(0x10080)) {
						slideTo((byte) 3);
					} else if (keyDown(0xa00040)) {
						slideTo((byte) 4);
					} else if (queueSize > 0 && keyDown(0x400)) {
						// Undo pops the stored row into the cursor, then the stored type, which
						// replays as the opposite rotation: a move scrambled with slideTo(3) is
						// stored as 2 and undone with slideTo(2). For a gap move the stored row is
						// the old gap row, so slideTo(4) moves the gap back.
						cursor = queue[--queueSize];
						slideTo(queue[--queueSize]);
					}
				} else {
					slideTick();
				}
				// The select mask beeps here in addition to any sound that slideTo made.
				if (keyDown(0xa00040)) {
					playSoundId(1);
				} else if (keyDown(0x1001000)) {
					playSoundId(1);
					selected = 0;
					menuItems = new byte[] { 21, 6, 12, 1 };
					menuHints = new byte[] { 42, 13, 35, 33 };
					screen = 0;
					setSoftKeys((byte) 0, (byte) 2);
				}
				break;

			case 2:
				if (slide != 0) {
					slideTick();
				} else {
					updateBubbles();
					// Leaving the win dialog returns to a menu that includes the sound mode entry.
					if (keyDown(0xa00000)) {
						playSoundId(1);
						selected = 0;
						menuItems = new byte[] { 17, 6, (byte) (options[soundOption] + 18), 12, 1 };
						menuHints = new byte[] { 22, 13, 34, 35, 33 };
						screen = 0;
						resetRingPreview();
						setSoftKeys((byte) 0, (byte) 2);
					}
				}
				break;

			case 3:
			case 4:
				if (keyHeld(0x2008)) {
					scrollSpeed -= 3;
				} else if (keyHeld(0x4200)) {
					scrollSpeed += 3;
				} else if (keyDown(0x1001000)) {
					playSoundId(1);
					helpText = null;
					screen = 0;
					setSoftKeys((byte) 0, (byte) 1);
				}

				if (scrollSpeed > 0) {
					scrollSpeed--;
				} else if (scrollSpeed < 0) {
					scrollSpeed++;
				}
				scroll += scrollSpeed;
				break;
		}
	}

	private void resetRingPreview() {
		// One column per ring column (3 + level). Row 0 is the empty centre (-1), and rows 1..4
		// hold the column index as their symbol, as on a solved board.
		ringPreview = new byte[3 + level][5];
		for (int i = 0; i < ringPreview.length; i++) {
			ringPreview[i][0] = -1;
			for (int k = 1; k < ringPreview[i].length; k++)
				ringPreview[i][k] = (byte) i;

		}
	}

	// init full shuffled board for gameplay
	private void initBoard() {
		// Portrait resource 6 + level.
		portrait = resources.getImage(6 + level);
		columns = (byte) (3 + level);

		// board[column][row] holds [symbol, overlay frame, ...], and only the first two bytes are
		// read.
		board = new byte[columns][5][6];

		step = 360 / columns;

		// init all columns with random animation frames
		for (int i = 0; i < board.length; i++) {
			// Row 0 of every column starts empty (-1), so the gap begins in the centre. slideTo
			// later makes all columns share one row-0 array.
			board[i][0][0] = -1;
			board[i][0][1] = (byte) randomInt(spriteSize((byte) 1, (byte) 4));
			for (int k = 1; k < board[i].length; k++) {
				board[i][k][0] = (byte) i;
				board[i][k][1] = (byte) randomInt(spriteSize((byte) 1, (byte) 4));
			}
		}
		// Fifteen recorded scramble moves, then the counter is reset so they don't count.
		scrambleRings(15);
		moveCount = 0;
	}

	// draw board columns radially around a point
	private void drawRingPreview(byte[][] boardData, int centerX, int centerY) {
		if (boardData == null)
			return;

		for (int col = 0; col < boardData.length; col++) {
			// Columns are spread evenly around the circle, row r sits r sprite widths out plus 2
			// pixels, and empty cells are skipped.
			int angle = col * 360 / boardData.length;
			for (int row = 0; row < boardData[col].length; row++) {
				int radius = row * spriteSize((byte) 2, (byte) 0) + 2;
				if (boardData[col][row] == -1)
					continue;

				int cellX = getX(angle, radius) + centerX;
				int cellY = getY(angle, radius) + centerY;
				drawSprite(2, boardData[col][row], cellX, cellY, 3);
			}
		}
	}

	// advance slide animation
	private void slideTick() {
		// slide moves toward 0 by 12 - cursor per tick, so outer rows settle more slowly. With
		// step 120 and cursor 2 it moves 10 per tick, which takes 12 ticks.
		if (slide > 0) {
			slide -= 12 - cursor;
			if (slide < 0)
				slide = 0;
		}

		if (slide < 0) {
			slide += 12 - cursor;
			if (slide > 0)
				slide = 0;
		}
	}

	/**
	 * Applies one ring move to board and starts its slide animation. Afterwards it makes row 0
	 * shared by every column and checks for a win.
	 */
	private void slideTo(byte direction) {
		int i = 0, k = 0;

		switch (direction) {
			case 0: // up
				// Rows run 0..4. Moving the cursor costs no move and has no animation.
				if (cursor > 0) {
					cursor--;
					playSoundId(0);
				}
				break;
			case 1: // down
				if (cursor < 4) {
					cursor++;
					playSoundId(0);
				}
				break;
			case 2: // left: rotate the selected ring one step
				playSoundId(2);
				// With the gap in the cursor row of column 0, every row except the cursor row
				// rotates by one column, so the gap stays put. Otherwise only the cursor row
				// rotates.
				if (board[0][cursor][0] == -1) {
					moveCount++;
					// slide = +step first draws the shifted pieces at their old angles, then
					// slideTick brings them to the new ones.
					slide = step;

					// Column 0's row references are saved, each column takes its successor's rows,
					// and the last column takes column 0's rows.
					byte[][] p = new byte[5][2];

					for (i = 0; i < 5; i++) {
						p[i] = board[0][i];
					}

					i = 0;
					while (i < columns - 1) {
						k = 0;
						while (k < 5) {
							if (cursor != k) {
								board[i][k] = board[i + 1][k];
							}
							k++;
						}
						i++;
					}
					i = 0;
					while (i < 5) {
						if (cursor != i)
							board[columns - 1][i] = p[i];
						i++;
					}
				} else {
					// The centre row cannot rotate on its own, so with the cursor on row 0 this
					// branch does nothing.
					if (cursor != 0) {
						slide = step;
						byte[] tmpLine = board[0][cursor];
						i = 0;
						while (i < columns - 1) {
							board[i][cursor] = board[i + 1][cursor];
							i++;
						}
						board[columns - 1][cursor] = tmpLine;
						moveCount++;
					}
				}
				break;
			case 3: // right: rotate the selected ring the other way
				playSoundId(2);
				// Mirror of the other rotation: each column takes its predecessor's rows, and
				// column 0 takes the last column's.
				if (board[0][cursor][0] == -1) {
					slide = -step;
					byte[][] p = new byte[5][2];

					for (i = 0; i < 5; i++) {
						p[i] = board[columns - 1][i];
					}

					i = columns - 1;
					while (i > 0) {
						k = 0;
						while (k < 5) {
							if (cursor != k)
								board[i][k] = board[i - 1][k];
							k++;
						}
						i--;
					}
					i = 0;
					while (i < 5) {
						if (cursor != i)
							board[0][i] = p[i];
						i++;
					}

					moveCount++;
				} else {
					if (cursor != 0) {
						slide = -step;

						byte[] tmpLine = board[columns - 1][cursor];
						i = columns - 1;
						while (i > 0) {
							board[i][cursor] = board[i - 1][cursor];
							i--;
						}

						board[0][cursor] = tmpLine;

						moveCount++;
					}
				}
				break;
			case 4: // move the gap to the cursor row
				// Moves the gap within column 0 to the cursor row, sliding the pieces in between
				// one row toward the old gap. With the gap at row 0 and cursor 3, rows 0..2 take
				// rows 1..3 and row 3 becomes the gap.
				if (board[0][cursor][0] != -1) {
					while (i < 5) {
						if (board[0][i][0] == -1)
							break;
						i++;
					}

					if (cursor < i) {
						for (k = i; k > cursor; k--) {
							board[0][k][0] = board[0][k - 1][0];
							board[0][k][1] = board[0][k - 1][1];
						}
					} else {
						k = i;
						while (k < cursor) {
							board[0][k][0] = board[0][k + 1][0];
							board[0][k][1] = board[0][k + 1][1];
							k++;
						}
					}

					board[0][cursor][0] = -1;
					slide = 0;
					moveCount++;
					playSoundId(1);
				}
				break;
		}

		// Every column points at column 0's centre cell, so the centre is a single piece.
		for (i = 1; i < columns; i++) {
			board[i][0] = board[0][0];
		}

		// Solved when rows 1..4 of every column hold the same symbol. Row 0 is not checked.
		boolean align = true;
		for (i = 0; i < columns; i++) {
			for (k = 1; k < 5; k++) {
				if (board[i][1][0] != board[i][k][0]) {
					align = false;
					break;
				}
			}
		}

		if (align) {
			screen = 2;
			winTextId = (byte) ('%' + randomInt(5));

			// Four pieces per column become bubbles, placed at the ring radii.
			bubbles = new int[4 * columns][8];

			int spawnIdx = 0;

			// turn the solved pieces into bubbles
			for (i = 0; i < columns; i++) {
				// Bubbles start where drawRings places the pieces: at the column angle i * 360 /
				// columns and the ring radius of each row.
				int ix = i * 360 / columns;
				for (k = 1; k < 5; k++) {
					short radius = ringRadii[k];
					bubbles[spawnIdx][0] = board[i][k][0];
					bubbles[spawnIdx][1] = board[i][k][1];
					bubbles[spawnIdx][2] = getX(ix, radius) + (screenWidth >> 1);
					bubbles[spawnIdx][3] = getY(ix, radius) + (screenHeight >> 1) + 1;
					bubbles[spawnIdx][4] = 1;
					bubbles[spawnIdx][5] = (3 + randomInt(6)) * (randomInt(2) == 0 ? 1 : -1);
					bubbles[spawnIdx][6] = 1;
					bubbles[spawnIdx][7] = 20;
					spawnIdx++;
				}
			}

			// fewer moves give a better rating
			rating = 1;
			// Same thresholds as the wheel: 15 or fewer moves gives 3, up to 25 gives 2, and more
			// gives 1.
			if (moveCount <= 25) {
				rating = 2;
			}

			if (moveCount <= 15) {
				rating = 3;
			}

			// Ring ratings are stored at options[level]. The overall rating at index 4 is the
			// lowest of the four and only rises.
			if (options[slotOffset + level] < rating) {
				options[slotOffset + level] = rating;
				saveOptions();
			}

			byte best = 3;
			for (i = 0; i < 4; i++) {
				if (options[slotOffset + i] < best)
					best = options[slotOffset + i];
			}

			if (options[slotOffset + 4] < best) {
				options[slotOffset + 4] = best;
				saveOptions();
			}

			playSoundId(3);
		}
	}

	// scramble the ring with random moves and record them for undo
	private void scrambleRings(int count) {
		// Fifteen moves, two queue bytes each.
		int total = 15;
		byte[] moveTypes = { 2, 3, 4 };
		byte[] rows = new byte[4];
		byte gapRow = 0;
		byte lastType = 0;
		byte lastRow = 0;

		queueSize = 0;
		queue = new byte[total << 1];
		for (int i = 0; i < total * 2; i += 2) {
			for (int r = 0; r < rows.length; r++) {
				// The candidates are the four rows other than the previous move's row, so no two
				// consecutive moves use the same row.
				rows[r] = (byte) ((lastRow + 1 + r) % 5);
			}
			cursor = rows[randomInt(4)];
			// A gap move is only allowed when the cursor is off the gap row and the previous move
			// was not a gap move, which avoids gap moves that do nothing or cancel out.
			byte type = moveTypes[randomInt(cursor != gapRow && lastType != 4 ? moveTypes.length
					: moveTypes.length - 1)];
			queue[i] = type;
			// Each move is stored as a pair (type, row). For gap moves, row is the previous gap
			// row so the move can be undone. Undo in updateRingPuzzle pops the row first, then the
			// type.
			queue[i + 1] = type == 4 ? gapRow : cursor;
			if (type == 4)
				gapRow = cursor;
			lastType = type;
			lastRow = cursor;
			// Type 3 is applied as slideTo(2) and type 2 as slideTo(3), so replaying the stored
			// type undoes the move.
			slideTo(type == 4 ? (byte) 4 : (type == 3 ? (byte) 2 : (byte) 3));
			queueSize += 2;
		}

		// Clears the animation, cursor and count, so the scramble leaves no trace on screen or in
		// the rating.
		slide = 0;
		cursor = 0;
		moveCount = 0;
	}

	// draw the ring puzzle: slide trail, pieces and the row marker
	private void drawRings() {
		int x = 0;
		int y = 0;
		int cursorRadius = 0;
		int moveAngle = 0;

		// Dot spacing shrinks for outer rows: cursor 0 gives 24 angle units and cursor 4 gives 8.
		int spacing = 6 - cursor;
		int dotStep = spacing << 2;

		// During a slide, a full circle of sparkle dots marks the moving row, with the angles
		// negated for one of the two directions.
		if (slide != 0) {
			cursorRadius = ringRadii[cursor];
			int dot = 0;
			for (int i = 0; i < 360; i += dotStep) {
				if (slide > 0) {
					x = getX(-i, cursorRadius) + (screenWidth >> 1);
					y = getY(-i, cursorRadius) + (screenHeight >> 1);
				}
				if (slide < 0) {
					x = getX(i, cursorRadius) + (screenWidth >> 1);
					y = getY(i, cursorRadius) + (screenHeight >> 1);
				}

				// (100 - dot) % 6 walks the sparkle players downward: 4, 3, 2, 1, 0, 5 and so on.
				drawAnim((byte) ((100 - dot) % 6), x, y, 3);
				dot++;
			}
		}

		for (int column = 0; column < columns; column++) {
			int columnAngle = column * 360 / columns;
			for (int row = 0; row < 5; row++) {
				short radius = ringRadii[row];
				// Which rows slide matches slideTo: every row when the cursor is on the centre,
				// every row except the cursor row when the gap is in it, and otherwise only the
				// cursor row.
				if (cursor == 0) {
					moveAngle = columnAngle + slide;
				} else {
					if (board[0][cursor][0] == -1) {
						moveAngle = (row == cursor) ? columnAngle : (columnAngle + slide);
					} else {
						moveAngle = (row == cursor) ? (columnAngle + slide) : columnAngle;
					}
				}
				x = getX(moveAngle, radius) + (screenWidth >> 1);
				y = getY(moveAngle, radius) + (screenHeight >> 1) + 1;
				if (board[column][row][0] == -1)
					continue;
				drawSprite(0, board[column][row][0], x, y, 3);
				// The overlay frame of outer pieces advances with the angle, one frame per 5
				// units, so sliding pieces appear to roll. The centre keeps its stored frame.
				drawSprite(1, row == 0 ? board[column][row][1] : ((board[column][row][1]
						+ (moveAngle + step) / 5) % spriteSize((byte) 1, (byte) 4)), x, y, 3);
			}
		}

		// At rest, sparkles mark the cursor row at angle 0. Unless the gap is in that row, dots
		// are drawn both ways from it toward the neighbouring columns.
		if (slide == 0) {
			cursorRadius = ringRadii[cursor];

			drawSparkles(getX(0, cursorRadius) + (screenWidth >> 1),
					getY(0, cursorRadius) + (screenHeight >> 1) + 1);
			int dot = 0;
			if (board[0][cursor][0] == -1)
				return;
			for (int i = spacing * 6; i < step - dotStep; i += dotStep) {
				x = getX(i, cursorRadius) + (screenWidth >> 1);
				y = getY(i, cursorRadius) + (screenHeight >> 1);
				drawAnim((byte) ((100 - dot) % 6), x, y, 3);
				x = getX(-i, cursorRadius) + (screenWidth >> 1);
				y = getY(-i, cursorRadius) + (screenHeight >> 1);
				drawAnim((byte) ((100 - dot) % 6), x, y, 3);
				dot++;
			}
		}
	}

	// loading indicator shown while a screen is being prepared
	private void drawLoading() {
		if (!busy)
			return;

		// The bar is half the screen wide and a quarter of that tall, holding four square blocks.
		int width = screenWidth >> 1;
		int height = width >> 2;
		int block = height >> 1;

		int origX = (screenWidth - width) >> 1;
		int origY = (screenHeight - height) >> 1;

		graphics.setColor(0xDFC2E0);
		graphics.fillRect(origX, origY, width, height);
		int blockX = origX + block / 2;

		for (int n = 0; n < 4; n++, blockX += height) {
			// (ms & 0x1ff) >> 7 gives 0..3, lighting the next block every 128 ms over a 512 ms
			// cycle.
			if ((System.currentTimeMillis() & 0x1ffL) >> 7 == n)
				graphics.setColor(0xA854AC);
			else
				graphics.setColor(0x472248);

			graphics.fillRect(blockX, origY + block / 2, block, block);
		}
	}

	private void paintScreen(Graphics g) {
		// Stores g in graphics, which every draw helper uses without taking it as a parameter.
		if (!enabled || g == null)
			return;
		graphics = g;
		// Stage 0 is the loading stage on every screen.
		if (stage == 0) {
			drawLoading();
			return;
		}
		switch (currentScreen) {
			case 0: // splash
				return;
			case 1: // intro
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (stage == 1) {
					// Stage 1 redraws the PNG at the current brightness each frame through
					// loadAdjusted(-1), reusing the bytes stored on the splash.
					graphics.drawImage(loadAdjusted(-1), screenWidth >> 1, screenHeight >> 1, 3);
					break;
				}
				graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
				break;
			case 2:
				if (background != null)
					graphics.drawImage(background, backX, 0, 20);
				break;
			case 3: // main menu
				drawMainMenu();
				break;
			case 4: // wheel puzzle
				drawWheelPuzzle();
				break;
			case 5: // ring puzzle
				drawRingPuzzle();
				break;
		}

		// Soft key labels are drawn over every screen.
		paintSoftKeys();
	}

	private void tickGame() {
		if (!started)
			return;

		if (!enabled)
			return;
		// Latching first gives every check in this tick the same snapshot of the keys.
		latchKeys();
		// The pending change is applied before updating, so the new screen starts at stage 0 in
		// this same tick.
		if (nextScreen != -1) {
			changeScreen(nextScreen);
			nextScreen = -1;
			idleFrames = 0;
		} else
			idleFrames++;
		switch (currentScreen) {
			case 0: // splash
				switch (stage) {
					case 0:
						// Splash stage 0 loads image 0 and also its raw bytes, which the intro
						// fade uses.
						background = resources.getImage(0);
						setPngData(resources.getBytes(0));
						stage++;
						break;
					case 1:
						nextScreen = 1;
						break;
				}
				break;
			case 1: // intro
				switch (stage) {
					case 0:
						if (!busy) {
							// The fade sets the brightness slot to 0, which applyAdjust turns into
							// -256, so every entry is black. The slot then rises by 16 per tick
							// and reaches 256, meaning unchanged, after 16 ticks.
							initColorAdjust();
							setColorAdjust((byte) 8, (short) 0);
							stage++;
						}
						break;
					case 1:
						setColorAdjust((byte) 8, (short) (getColorAdjust((byte) 8) + 16));
						if (getColorAdjust((byte) 8) >= 256) {
							stage++;
							// Once the fade is done, the PNG buffers are dropped and the plain
							// image in background is shown from then on.
							clearPalette();
							System.gc();
							timeout = System.currentTimeMillis();
						}
						// A key press skips ahead at any point of the fade.
						if (anyKeyDown()) {
							nextScreen = 2;
						}
						break;
					case 2:
						// The finished intro stays up for 5 s or until a key is pressed.
						if (anyKeyDown() || System.currentTimeMillis() - timeout > 5000L) {
							nextScreen = 2;
						}
						break;
				}
				break;
			case 2:
				switch (stage) {
					case 0:
						if (!busy) {
							stage++;
						}
						// timeout is set on every tick of stage 0, so the 3 s wait counts from the
						// tick on which loading is seen as finished.
						timeout = System.currentTimeMillis();
						break;
					case 1:
						if (anyKeyDown() || System.currentTimeMillis() - timeout > 3000L) {
							stage++;
						}
						break;
					case 2:
						nextScreen = 3;
						break;
				}
				break;
			case 3: // main menu
				switch (stage) {
					case 0:
						if (!busy)
							stage++;
						break;
					case 1:
						updateMainMenu();
						break;
				}
				break;
			case 4: // wheel puzzle
				switch (stage) {
					case 0:
						if (!busy)
							stage++;
						break;
					case 1:
						updateWheelPuzzle();
						break;
				}
				break;
			case 5: // ring puzzle
				switch (stage) {
					case 0:
						if (!busy)
							stage++;
						break;
					case 1:
						updateRingPuzzle();
						break;
				}
				break;
		}
	}

	private void loadScreen() {
		if (currentScreen == 0) // splash
			return;

		// busy brackets the loading, so painting and stage 0 wait for it.
		busy = true;
		switch (currentScreen) {
			case 1: // intro
				try {
					Thread.sleep(1L);
				} catch (Exception e) {

				}
				// The intro loads everything that is shared: saves, texts, fonts, input state and
				// audio, then the sound flags for the saved mode.
				loadSaves();
				initStrings();
				initFonts();
				clearKeys();
				initAudio();
				switch (options[soundOption]) {
					case 0:
						musicOff = true;
						musicOn = false;
						effectsOff = true;
						soundOff = true;
						break;
					case 1:
						musicOff = true;
						musicOn = false;
						effectsOff = false;
						soundOff = false;
						break;
					case 2:
						musicOff = false;
						musicOn = true;
						effectsOff = true;
						soundOff = false;
						break;
				}
				setSoftKeys((byte) -1, (byte) -1);
				break;
			case 2:
				background = resources.getImage(1);
				// Image 1 is centred as it is, not composed to screen size.
				backX = (screenWidth - background.getWidth()) >> 1;
				backY = (screenHeight - background.getHeight()) >> 1;
				setSoftKeys((byte) -1, (byte) -1);
				playMusic(4);
				break;
			case 3: // main menu
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
				loadMainMenu();
				break;
			case 5: // ring puzzle
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
				loadRingPuzzle();
				break;
			case 4: // wheel puzzle
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
				loadWheelPuzzle();
				break;
		}
		busy = false;
	}

	private void changeScreen(byte screen) {
		// Resets stage and frame and loads the new screen synchronously. Clearing keys afterwards
		// keeps the press that caused the change from reaching the new screen.
		prevScreen = currentScreen;
		currentScreen = screen;
		stage = 0;
		frame = 0;
		loadScreen();
		System.gc();
		clearKeys();
	}

	private static void initColorAdjust() {
		// Neutral settings: 256 means no change for the biased entries, and 0 means no hue shift.
		colorAdjust[8] = 256;
		colorAdjust[7] = 256;
		colorAdjust[6] = 256;
		colorAdjust[3] = 0;
		colorAdjust[4] = 256;
		colorAdjust[5] = 256;
		colorAdjust[0] = 256;
		colorAdjust[1] = 256;
		colorAdjust[2] = 256;
	}

	// recolour the grey palette entries of a PNG with a gradient
	private static Image tintPng(byte[] png, int fromC, int toC) {
		// Recolours the grey palette entries of a PNG along a gradient, changing png in place, and
		// decodes it. Without a PLTE chunk the bytes are decoded unchanged.
		int tagOffset = -1, paletteLength = -1;
		int i = 0;
		for (i = 0; i < png.length - 4; i++) {
			if ((new String(png, i, 4)).equals("PLTE")) {
				tagOffset = i;
				break;
			}
		}
		if (tagOffset == -1)
			return Image.createImage(png, 0, png.length);
		// The chunk length is the four big-endian bytes before the tag. The tag is followed by the
		// data and then the CRC.
		i -= 4;
		paletteLength = 0;
		paletteLength |= (png[i++] & 0xff) << 24;
		paletteLength |= (png[i++] & 0xff) << 16;
		paletteLength |= (png[i++] & 0xff) << 8;
		paletteLength |= png[i++] & 0xff;
		i += 4 + paletteLength;
		int oldCrc = 0;
		oldCrc |= (png[i++] & 0xff) << 24;
		oldCrc |= (png[i++] & 0xff) << 16;
		oldCrc |= (png[i++] & 0xff) << 8;
		oldCrc |= png[i++] & 0xff;
		// grey level and palette index of each grey entry (-1 for coloured ones)
		int[][] greys = new int[paletteLength / 3][2];
		int greyCount = 0;
		for (int idx = 0; idx < greys.length; idx++) {
			int r = png[tagOffset + 4 + idx * 3] & 0xff;
			int g = png[tagOffset + 4 + idx * 3 + 1] & 0xff;
			int b = png[tagOffset + 4 + idx * 3 + 2] & 0xff;
			if (r == g && r == b) {
				greys[idx][0] = r;
				greys[idx][1] = idx;
				greyCount++;
			} else {
				greys[idx][0] = 0;
				greys[idx][1] = -1;
			}
		}
		// Sorting by grey level gives the darkest grey fromC and the lightest the last gradient
		// step. Coloured entries sort with level 0 and are skipped because their index is -1.
		sortPairs(greys, 0, greys.length - 1);
		int outIdx = 0;
		// One gradient colour for each grey entry.
		int[] gradient = interpolate(greyCount, fromC, toC);
		int paletteStart = tagOffset + 4;
		for (int entry = 0; entry < greys.length; entry++) {
			if (greys[entry][1] != -1) {
				png[paletteStart + greys[entry][1] * 3] = (byte) ((gradient[outIdx] >> 16) & 0xff);
				png[paletteStart + greys[entry][1] * 3 + 1] = (byte) ((gradient[outIdx] >> 8) & 0xff);
				png[paletteStart + greys[entry][1] * 3 + 2] = (byte) (gradient[outIdx] & 0xff);
				outIdx++;
			}
		}
		initCrc();
		// PNG chunk CRC covers the type tag plus data, hence paletteLength + 4 starting at the tag,
		// and is stored big-endian right after the data.
		int crc = crc32(png, tagOffset, paletteLength + 4);
		int crcPos = tagOffset + paletteLength + 4;
		png[crcPos++] = (byte) (crc >>> 24);
		png[crcPos++] = (byte) (0xff & (crc >> 16));
		png[crcPos++] = (byte) (0xff & (crc >> 8));
		png[crcPos++] = (byte) (0xff & crc);
		return Image.createImage(png, 0, png.length);
	}

	private static void setColorAdjust(byte index, short val) {
		colorAdjust[index] = val;
	}

	private static short getColorAdjust(byte index) {
		return colorAdjust[index];
	}

	/**
	 * Resets the palette offset before parsing, so a PNG without PLTE leaves it at -1.
	 */
	private static void setPngData(byte cols[]) {
		pngData = cols;
		pltOffset = -1;
		pngOut = null;
		parsePalette();
	}

	private static void clearPalette() {
		pngData = null;
		pngOut = null;
	}

	private static void parsePalette() {
		// find "PLTE" header
		int i = 0;
		// Same chunk reading as tintPng. It keeps offset, length and CRC for applyAdjust, and
		// sizes pngOut once per PNG.
		for (i = 0; i < pngData.length - 4; i++) {
			if ((new String(pngData, i, 4)).equals("PLTE")) {
				pltOffset = i;
				break;
			}
		}
		if (pltOffset == -1)
			return;
		i -= 4;
		pltLength = 0;
		pltLength |= (pngData[i++] & 0xff) << 24;
		pltLength |= (pngData[i++] & 0xff) << 16;
		pltLength |= (pngData[i++] & 0xff) << 8;
		pltLength |= pngData[i++] & 0xff;
		i += 4 + pltLength;
		paletteCrc = 0;
		paletteCrc |= (pngData[i++] & 0xff) << 24;
		paletteCrc |= (pngData[i++] & 0xff) << 16;
		paletteCrc |= (pngData[i++] & 0xff) << 8;
		paletteCrc |= pngData[i++] & 0xff;
		pngOut = new byte[pngData.length];
		// Three bytes per palette entry.
		paletteCount = pltLength / 3;
	}

	private static Image applyAdjust() {
		// Without a palette, the image is decoded unchanged.
		if (pltOffset == -1) {
			return Image.createImage(pngData, 0, pngData.length);
		}

		// Starts from the original bytes on every call, so adjustments never build up.
		System.arraycopy(pngData, 0, pngOut, 0, pngOut.length);
		int palStart = pltOffset + 4;

		// Removes the bias, so 256 becomes zero change.
		int toGrey = colorAdjust[7] - 256;
		int contrast = colorAdjust[6] - 256;
		int brightness = colorAdjust[8] - 256;
		int redShift = colorAdjust[0] - 256;
		int greenShift = colorAdjust[1] - 256;
		int blueShift = colorAdjust[2] - 256;
		short hueShift = colorAdjust[3];
		int saturationShift = colorAdjust[4] - 256;
		int valueShift = colorAdjust[5] - 256;

		for (int i = 0; i < paletteCount; i++) {
			// Order per entry: channel shifts, clamp, HSV shift, blend toward grey, contrast,
			// brightness, final clamp.
			int r = (pngOut[palStart + i * 3] & 0xff) + redShift;
			int g = (pngOut[palStart + i * 3 + 1] & 0xff) + greenShift;
			int b = (pngOut[palStart + i * 3 + 2] & 0xff) + blueShift;
			if (r > 255)
				r = 255;
			if (g > 255)
				g = 255;
			if (b > 255)
				b = 255;
			if (r < 0)
				r = 0;
			if (g < 0)
				g = 0;
			if (b < 0)
				b = 0;
			pngOut[palStart + i * 3] = (byte) r;
			pngOut[palStart + i * 3 + 1] = (byte) g;
			pngOut[palStart + i * 3 + 2] = (byte) b;

			hsvShift(pngOut, palStart + i * 3, hueShift, saturationShift, valueShift);

			r = pngOut[palStart + i * 3] & 0xff;
			g = pngOut[palStart + i * 3 + 1] & 0xff;
			b = pngOut[palStart + i * 3 + 2] & 0xff;

			int avg = (r + g + b) / 3;

			// Moves each channel toward the grey average by toGrey/256; positive values desaturate.
			int newR = r + ((avg - r) * toGrey >> 8);
			int newG = g + ((avg - g) * toGrey >> 8);
			int newB = b + ((avg - b) * toGrey >> 8);

			// Stretches the channel around mid-grey 128 by contrast/256.
			newR = newR + (((newR - 128) * contrast + 128) >> 8);
			newG = newG + (((newG - 128) * contrast + 128) >> 8);
			newB = newB + (((newB - 128) * contrast + 128) >> 8);

			// Brightness example: slot 8 set to 128 subtracts 128 from every channel.
			newR = newR + brightness;
			newG = newG + brightness;
			newB = newB + brightness;
			if (newR > 255)
				newR = 255;
			if (newG > 255)
				newG = 255;
			if (newB > 255)
				newB = 255;
			if (newR < 0)
				newR = 0;
			if (newG < 0)
				newG = 0;
			if (newB < 0)
				newB = 0;
			pngOut[palStart + i * 3] = (byte) newR;
			pngOut[palStart + i * 3 + 1] = (byte) newG;
			pngOut[palStart + i * 3 + 2] = (byte) newB;
		}

		// The palette bytes changed, so the PLTE CRC is recomputed over the tag and data, since a
		// PNG decoder checks it.
		initCrc();
		int crc = crc32(pngOut, pltOffset, pltLength + 4);
		int crcPos = pltOffset + pltLength + 4;
		pngOut[crcPos++] = (byte) (crc >>> 24);
		pngOut[crcPos++] = (byte) (0xff & (crc >> 16));
		pngOut[crcPos++] = (byte) (0xff & (crc >> 8));
		pngOut[crcPos++] = (byte) (0xff & crc);

		return Image.createImage(pngOut, 0, pngOut.length);
	}

	private static void hsvShift(byte[] data, int offset,
			int dH, int dS, int dV) {
		// Converts one RGB palette entry to integer HSV (h in degrees, s and v 0..255), applies
		// the shifts, clamps s and v, and converts back in place.
		int R = data[offset] & 0xff;
		int G = data[offset + 1] & 0xff;
		int B = data[offset + 2] & 0xff;

		int mx = maxOf(R, G, B);
		int mn = minOf(R, G, B);
		int df = mx - mn;

		int h = 0, s = 0, v = mx;

		if (df > 0) {
			// Saturation as a fraction of the maximum scaled by 256. Pure red (255, 0, 0) gives
			// 256, which is clamped to 255 below.
			s = (df << 8) / mx;
			if (R == mx) {
				// Hue comes from whichever channel is largest, 60 units per sector.
				h = (G - B) * 60 / df;
			} else if (G == mx) {
				h = (2 * df + B - R) * 60 / df;
			} else if (B == mx) {
				h = (4 * df + R - G) * 60 / df;
			}
			if (h < 0)
				h += 360;
		}

		h = (h + dH) % 360;
		s += dS;
		v += dV;

		if (s < 0)
			s = 0;
		if (v < 0)
			v = 0;
		if (s > 255)
			s = 255;
		if (v > 255)
			v = 255;

		int rr, gg, bb;
		if (s == 0) {
			rr = gg = bb = v;
		} else {
			// hi is the 60-unit sector and f the position within it scaled to 0..255. For example,
			// h = 90 gives hi 1 and f 128.
			int hi = h / 60;
			int f = (h - hi * 60) << 8;
			f = f / 60;
			// p, q and t are v reduced by s, s * f and s * (255 - f), the usual sector formulas in
			// 8-bit fixed point.
			int p = (v * (255 - s)) >> 8;
			int q = (v * (255 - ((s * f) >> 8))) >> 8;
			int t = (v * (255 - ((s * (255 - f)) >> 8))) >> 8;
			switch (hi) {
				case 0:
					rr = v;
					gg = t;
					bb = p;
					break;
				case 1:
					rr = q;
					gg = v;
					bb = p;
					break;
				case 2:
					rr = p;
					gg = v;
					bb = t;
					break;
				case 3:
					rr = p;
					gg = q;
					bb = v;
					break;
				case 4:
					rr = t;
					gg = p;
					bb = v;
					break;
				case 5:
					rr = v;
					gg = p;
					bb = q;
					break;
				default:
					rr = R;
					gg = G;
					bb = B;
					break;
			}
		}

		if (rr > 255) rr = 255;
		if (gg > 255) gg = 255;
		if (bb > 255) bb = 255;
		if (rr < 0)	rr = 0;
		if (gg < 0)	gg = 0;
		if (bb < 0)	bb = 0;
		data[offset] = (byte) rr;
		data[offset + 1] = (byte) gg;
		data[offset + 2] = (byte) bb;
	}

	private static int maxOf(int a, int b, int c) {
		int m = a;
		if (b > m)
			m = b;
		if (c > m)
			m = c;
		return m;
	}

	private static int minOf(int a, int b, int c) {
		int m = a;
		if (b < m)
			m = b;
		if (c < m)
			m = c;
		return m;
	}

	private static void initCrc() {
		// Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG chunks
		// use, only once.
		if (crcTable != null) {
			return;
		}
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[i] = c;
		}
	}

	private static int crc32(byte[] data, int off, int len) {
		// Table-driven CRC-32 over len bytes from off, starting from all ones and inverted at the
		// end. initCrc must have run first.
		int crc = 0xffffffff;
		while (len-- > 0) {
			crc = crcTable[(crc ^ (data[off++] & 0xff)) & 0xff]
					^ (crc >>> 8);
		}
		return crc ^ 0xffffffff;
	}

	private static int[] interpolate(int steps, int fromC, int toC) {
		// Each channel is held in 8.8 fixed point so fractional steps add up. The list starts at
		// fromC and steps toward toC without reaching it: 2 steps from 0x000000 to 0xffff00 give
		// 0x000000 and 0x7f7f00. steps must not be 0, since it is a divisor.
		steps = Math.abs(steps);
		int stepsArray[] = new int[steps];
		int rC1 = (fromC & 0xff0000) >> 8;
		int gC1 = fromC & 0xff00;
		int bC1 = (fromC & 0xff) << 8;
		int rC2 = (toC & 0xff0000) >> 8;
		int gC2 = toC & 0xff00;
		int bC2 = (toC & 0xff) << 8;
		rC2 = (rC2 - rC1) / steps;
		gC2 = (gC2 - gC1) / steps;
		bC2 = (bC2 - bC1) / steps;
		for (int idx = 0; idx < steps; idx++) {
			stepsArray[idx] = ((rC1 & 0xff00) << 8) | (gC1 & 0xff00) | ((bC1 & 0xff00) >> 8);
			rC1 += rC2;
			gC1 += gC2;
			bC1 += bC2;
		}
		return stepsArray;
	}

	private static void drawRegion(Image image, int index, int cols, int frameWidth, int frameHeight, int posX, int posY,
			int anchor) {
		// The clip is saved and restored, because the frame is cut out by clipping.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Only the centre, right and bottom anchor bits shift the position. Any other anchor is
		// drawn from the top-left.
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			posX -= (frameWidth >> 1);
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			posY -= (frameHeight >> 1);
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			posX -= frameWidth;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			posY -= frameHeight;
		// A frame lying entirely outside the clip is not drawn.
		if (posX + frameWidth < clipX || posY + frameHeight < clipY || posX >= clipX + clipWidth
				|| posY >= clipY + clipHeight)
			return;
		int newX = posX, newY = posY;
		int newWidth = frameWidth, newHeight = frameHeight;
		// Intersects the frame rectangle with the current clip, so the frame cannot paint outside
		// it.
		if (posX < clipX) {
			newX = clipX;
			newWidth -= clipX - posX;
		}
		if (posY < clipY) {
			newY = clipY;
			newHeight -= clipY - posY;
		}
		if (newX + newWidth > clipX + clipWidth)
			newWidth = (clipX + clipWidth) - newX;
		if (newY + newHeight > clipY + clipHeight)
			newHeight = (clipY + clipHeight) - newY;
		graphics.setClip(newX, newY, newWidth, newHeight);
		// Shifts the whole sheet so the frame lands at the position. On a 3-column sheet of 20 x
		// 20 frames, index 4 is column 1, row 1, and the sheet is drawn at (x - 20, y - 20).
		graphics.drawImage(image, (posX - ((index % cols) * frameWidth)),
				(posY - ((index / cols) * frameHeight)), 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private Image loadAdjusted(int imageId) {
		// An id of -1, or the id already loaded, reuses the current bytes. Any other id loads and
		// parses that resource.
		if (imageId != -1 && imageId != lastImageId) {
			setPngData(resources.getBytes(imageId));
			lastImageId = imageId;
		}
		return applyAdjust();
	}

	// compose two centered images into a screen-sized image
	private Image loadBackground(int backId, int frontId) {
		// Draws both resources centred on a mutable screen-sized image, back first, so the draw
		// code copies one image per frame.
		Image mid = Image.createImage(screenWidth, screenHeight);
		Graphics g = mid.getGraphics();
		g.drawImage(resources.getImage(backId), screenWidth >> 1, screenHeight >> 1, 3);
		g.drawImage(resources.getImage(frontId), screenWidth >> 1, screenHeight >> 1, 3);
		// Drops the Graphics before asking for garbage collection.
		g = null;
		System.gc();
		return mid;
	}

	private void initSprites() {
		// Loads only once. releaseSprites nulls the array, and the next call then reloads it.
		if (sprites != null)
			return;
		sprites = new Image[5];
		spriteInfo = new short[5][5];
		// Sheet grids as columns x rows: 0 is 3 x 2, 1 is 5 x 4, 2 is 3 x 2, 3 is 4 x 1 and 4 is 3
		// x 1.
		loadSpriteSheet((byte) 0, resources.getImage(11), 3, 2);
		loadSpriteSheet((byte) 1, resources.getImage(12), 5, 4);
		loadSpriteSheet((byte) 2, resources.getImage(10), 3, 2);
		loadSpriteSheet((byte) 3, resources.getImage(13), 4, 1);
		loadSpriteSheet((byte) 4, resources.getImage(15), 3, 1);
		sparkleRadius = spriteSize((byte) 3, (byte) 0) >> 1;
		initAnimState();
	}

	private int spriteSize(byte index, byte type) {
		// Returns 0 before any sheet is loaded, so size-based layout then works with zeros. The
		// type index picks width, height, columns, rows or frame count.
		if (spriteInfo == null || index >= spriteInfo.length)
			return 0;
		return spriteInfo[index][type];
	}

	private void loadSpriteSheet(byte index, Image image, int columns, int rows) {
		sprites[index] = image;
		spriteInfo[index][2] = (short) columns;
		spriteInfo[index][3] = (short) rows;
		// Frame size is the sheet size divided evenly, and integer division drops any remainder.
		spriteInfo[index][0] = (short) (image.getWidth() / columns);
		spriteInfo[index][1] = (short) (image.getHeight() / rows);
		spriteInfo[index][4] = (short) (columns * rows);
	}

	private void initAnimState() {
		animState = new short[6][6];
		for (byte i = 0; i < 6; i++) {
			// The six sparkle players share one looping sequence but start two frames apart, so
			// neighbours in drawSparkles are out of phase.
			setAnimState(i, (byte) 4, (byte) 0, true, 50, i * 2, -1);
		}
	}

	private void setAnimState(byte index, byte spriteIndex, byte seqIndex, boolean loop, int delay,
			int frameIndex, int lastUpdate) {
		animState[index][0] = (short) spriteIndex;
		animState[index][1] = (short) seqIndex;
		animState[index][2] = (short) frameIndex;
		animState[index][3] = (short) delay;
		animState[index][5] = (short) (loop ? 1 : 0);
		animState[index][4] = (short) lastUpdate;
	}

	private static void updateAnim() {
		for (byte i = 0; i < 6; i++) {
			advanceAnim(i);
		}
	}

	private static void advanceAnim(byte player) {
		// Milliseconds are cut to 15 bits so they fit in a short.
		short t = (short) (System.currentTimeMillis() & 0x7fff);
		// elapsed time on a 15-bit clock that wraps around
		short diff = (short) ((t | (t < animState[player][4] ? 0x8000 : 0x0000)) - animState[player][4]);
		// Counts whole frame delays. With delay 50 and diff 130, two frames pass with 30 ms left
		// over. Across the wrap, t = 10 after a last update of 32760 gives 32778 - 32760 = 18.
		short elapsed = (short) (diff / animState[player][3]);
		if (animState[player][5] == 1) {
			animState[player][2] += elapsed;
			// Looping players wrap around, while the others stop on their last entry.
			animState[player][2] %= ANIM_FRAMES[animState[player][1]].length;
		} else {
			animState[player][2] += elapsed;
			if (animState[player][2] >= ANIM_FRAMES[animState[player][1]].length) {
				animState[player][2] = (short) (ANIM_FRAMES[animState[player][1]].length - 1);
			}
		}
		// Keeps the leftover time by back-dating the last update by the remainder, then wraps it
		// back into the 15-bit range.
		animState[player][4] = (short) (t - (diff - animState[player][3] * elapsed));
		if (animState[player][4] < 0)
			animState[player][4] += 32768;
	}

	private static void drawAnim(byte player, int x, int y, int anchor) {
		// Draws the sheet frame found at the player's current position in its sequence.
		drawSprite(animState[player][0], ANIM_FRAMES[animState[player][1]][animState[player][2]], x, y, anchor);
	}

	private static void drawSprite(int sprIdx, int frame, int x, int y, int anchor) {
		drawRegion(sprites[sprIdx], frame, spriteInfo[sprIdx][2], spriteInfo[sprIdx][0], spriteInfo[sprIdx][1], x, y,
				anchor);
	}

	private static void releaseSprites() {
		if (sprites == null)
			return;
		for (int i = 0; i < 5; i++) {
			sprites[i] = null;
		}
		sprites = null;
	}

	private void initFrames() {
		if (frames != null)
			return;
		frames = new Image[1];
		frameInfo = new short[1][8];
		// Frame 0 comes from resource 14: borders 10 wide and 10 tall, middle tiles 100 wide and
		// 33 tall, padding 8, centre filled.
		loadFrame((byte) 0, resources.getImage(14), 10, 100, 10, 10, 33, 10, 8, true);
	}

	private void loadFrame(byte index, Image image, int leftWidth, int middleWidth,
			int rightWidth, int topHeight, int middleHeight, int bottomHeight, int padding,
			boolean drawFill) {
		frames[index] = image;
		// frameInfo layout: 0 left, 1 middle and 2 right widths; 3 top, 4 middle and 5 bottom
		// heights; 6 fill flag; 7 padding.
		frameInfo[index][0] = (short) leftWidth;
		frameInfo[index][1] = (short) middleWidth;
		frameInfo[index][2] = (short) rightWidth;
		frameInfo[index][3] = (short) topHeight;
		frameInfo[index][4] = (short) middleHeight;
		frameInfo[index][5] = (short) bottomHeight;
		frameInfo[index][6] = (short) (drawFill ? 1 : 0);
		frameInfo[index][7] = (short) padding;
	}

	private int frameBorder(byte id) {
		// Padding, which the callers use as their inset from the frame edge.
		return frameInfo[id][7];
	}

	private void drawFrame(byte frameID, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Sizes smaller than the two borders together are raised to that sum.
		if (width < frameInfo[frameID][0] + frameInfo[frameID][2])
			width = frameInfo[frameID][0] + frameInfo[frameID][2];
		if (height < frameInfo[frameID][3] + frameInfo[frameID][5])
			height = frameInfo[frameID][3] + frameInfo[frameID][5];
		// dx2 and dy2 are where the right and bottom borders start on screen, and sx2 and sy2
		// place the image so that its right or bottom part falls there. With x 0, width 200 and
		// 10/100/10, dx2 is 190 and sx2 is 80, so image column 110 lands at 190.
		int dx2 = x + width - frameInfo[frameID][2];
		int sx2 = dx2 - frameInfo[frameID][0] - frameInfo[frameID][1];
		int dy2 = y + height - frameInfo[frameID][5];
		int sy2 = dy2 - frameInfo[frameID][3] - frameInfo[frameID][4];
		// Each piece is drawn by clipping to its target rectangle and drawing the whole image at
		// an offset.
		graphics.setClip(x, y, frameInfo[frameID][0], frameInfo[frameID][3]);
		graphics.drawImage(frames[frameID], x, y, 20);
		graphics.setClip(dx2, y, frameInfo[frameID][2], frameInfo[frameID][3]);
		graphics.drawImage(frames[frameID], sx2, y, 20);
		graphics.setClip(x, dy2, frameInfo[frameID][0], frameInfo[frameID][5]);
		graphics.drawImage(frames[frameID], x, sy2, 20);
		graphics.setClip(dx2, dy2, frameInfo[frameID][0], frameInfo[frameID][5]);
		graphics.drawImage(frames[frameID], sx2, sy2, 20);
		int dxl = x + frameInfo[frameID][0], sxl = x;
		// The top and bottom edges are tiled in middle-width steps, with the last tile clipped at
		// dx2.
		while (dxl < dx2) {
			graphics.setClip(
					dxl, y,
					(dxl + frameInfo[frameID][1]) > dx2 ? dx2 - dxl : frameInfo[frameID][1],
					frameInfo[frameID][3]);
			graphics.drawImage(frames[frameID], sxl, y, 20);

			graphics.setClip(
					dxl, dy2,
					(dxl + frameInfo[frameID][1]) > dx2 ? dx2 - dxl : frameInfo[frameID][1],
					frameInfo[frameID][5]);
			graphics.drawImage(frames[frameID], sxl, sy2, 20);

			dxl += frameInfo[frameID][1];
			sxl += frameInfo[frameID][1];
		}
		int dyl = y + frameInfo[frameID][3], syl = y;
		// The side edges are tiled the same way down to dy2. With the fill flag set, each band is
		// also filled across with middle tiles.
		while (dyl < dy2) {
			graphics.setClip(
					x,
					dyl, frameInfo[frameID][0],
					(dyl + frameInfo[frameID][4]) > dy2 ? dy2 - dyl : frameInfo[frameID][4]);
			graphics.drawImage(frames[frameID], x, syl, 20);
			graphics.setClip(
					dx2,
					dyl, frameInfo[frameID][2],
					(dyl + frameInfo[frameID][4]) > dy2 ? dy2 - dyl : frameInfo[frameID][4]);
			graphics.drawImage(frames[frameID], sx2, syl, 20);
			if (frameInfo[frameID][6] != 0) {
				dxl = x + frameInfo[frameID][0];
				sxl = x;
				while (dxl < dx2) {
					graphics.setClip(
							dxl,
							dyl,
							(dxl + frameInfo[frameID][1]) > dx2 ? dx2 - dxl : frameInfo[frameID][1],
							(dyl + frameInfo[frameID][4]) > dy2 ? dy2 - dyl : frameInfo[frameID][4]);
					graphics.drawImage(frames[frameID], sxl, syl, 20);
					dxl += frameInfo[frameID][1];
					sxl += frameInfo[frameID][1];
				}
			}
			dyl += frameInfo[frameID][4];
			syl += frameInfo[frameID][4];
		}
		// Restores the caller's clip.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void releaseFrames() {
		if (frames == null)
			return;
		for (int i = 0; i < 1; i++) {
			frames[i] = null;
		}
		frames = null;
	}

	// load the sine table
	private void loadSinTable() {
		// Resource 23 is loaded once, and its length defines the angle unit for getX and getY.
		if (sinTable != null)
			return;
		sinTable = resources.getBytes(23);
		angleCount = sinTable.length;
		quarterTurn = angleCount >> 2;
	}

	private static int getX(int angle, int radius) {
		if (angle < 0)
			angle += angleCount;
		// Table entries are scaled by 128, so the shift turns entry*radius back into pixels.
		// Negative angles are lifted by one full turn first; angles below -angleCount would still
		// index out of range.
		return (sinTable[angle % angleCount] * radius) >> 7;
	}

	private static int getY(int a, int r) {
		// The sine shifted by a quarter turn, that is, the cosine.
		return getX(a + quarterTurn, r);
	}

	private static int randomInt(int bound) {
		// Math.abs of the remainder keeps the result in 0..bound-1 even when nextInt is negative;
		// bound must be positive.
		return Math.abs(random.nextInt() % bound);
	}

	private void shuffle(byte[] array) {
		// Pass i takes a random element from the first length - i and moves it to the end,
		// shifting the rest left. [0,2,3,4,5] with rand 1 becomes [0,3,4,5,2].
		for (int i = 0; i < array.length; i++) {
			int rand = randomInt(array.length - i);
			byte temp = array[rand];
			System.arraycopy(array, rand + 1, array, rand, array.length - rand - 1);
			array[array.length - 1] = temp;
		}
	}

	public static void sortPairs(int[][] pairs, int low, int high) {
		// In-place Hoare quicksort of pairs[low..high] by column 0, swapping column 1 along with
		// it. Both bounds are inclusive.
		int i = low, j = high, swap = 0;
		int pivot = pairs[(low + high) >> 1][0];
		do {
			while (pairs[i][0] < pivot)
				i++;
			while (pairs[j][0] > pivot)
				j--;
			if (i <= j) {
				swap = pairs[i][0];
				pairs[i][0] = pairs[j][0];
				pairs[j][0] = swap;
				swap = pairs[i][1];
				pairs[i++][1] = pairs[j][1];
				pairs[j--][1] = swap;
			}
		} while (i <= j);
		if (low < j)
			sortPairs(pairs, low, j);
		if (i < high)
			sortPairs(pairs, i, high);
	}

	private void initStrings() {
		// The text table is read from resource 20.
		strings = new TextTable();
		strings.load(resources.getBytes(20));
	}

	private String getText(int index) {
		// Valid ids are 0..42. -1 or any larger id gives null.
		if (index == -1 || index >= 43)
			return null;
		return TextTable.get(index);
	}

	private void initFonts() {
		// Faces 0 and 1 load from image and metrics resources. Face 2 reuses face 1's metrics with
		// face 1's image palette tinted from black to yellow, and marks highlighted text.
		textRenderer = new BitmapFont((byte) 3);
		textRenderer.loadFace((byte) 0, resources.getImage(16), resources.getBytes(17));
		textRenderer.loadFace((byte) 1, resources.getImage(18), resources.getBytes(19));
		textRenderer.loadFace((byte) 2,
				tintPng(resources.getBytes(18), 0x000000, 0xffff00), resources.getBytes(19));
		// lineHeight keeps the height of face 0.
		lineHeight = textRenderer.getHeight((byte) 0);
	}

	private void drawStringId(byte textId, int x, int y, int anchor) {
		drawString(getText(textId), x, y, anchor);
	}

	private void drawTextId(byte font, byte textId, int x, int y, int anchor) {
		drawText(font, getText(textId), x, y, anchor);
	}

	private void drawString(String text, int x, int y, int anchor) {
		textRenderer.drawString(graphics, text, x, y, anchor);
	}

	private void drawText(byte font, String text, int x, int y, int anchor) {
		textRenderer.drawString(graphics, font, text, x, y, anchor);
	}

	private int wrapText(String text, int wrapWidth, int x, int y, int anchor) {
		// Draws each line that breakLines gives and returns the y below the last line.
		short[] indices = strings.breakLines(textRenderer, text, wrapWidth);
		for (int i = 0; i < indices.length - 1; i++) {
			drawString(text.substring(indices[i], indices[i + 1]), x, y, anchor);
			y += textRenderer.getHeight();
		}
		return y;
	}

	// draw a line, scrolling it sideways when it is wider than maxTextWidth
	private void drawString(String str, int x, int y, byte mode, int maxTextWidth, int anchor) {
		// Scrolls only after timeout has passed. Mode 1 slides left one pixel per 25 ms, stops at
		// the end and sets a new 700 ms pause after a full text width. Other modes swing between 0
		// and diff: with width 300 and limit 200, 3 s in gives 120, mirrored to 80.
		int textWidth = textRenderer.stringWidth(str);
		if (textWidth > maxTextWidth && timeout < System.currentTimeMillis()) {
			int diff = textWidth - maxTextWidth, off = 0;
			if (mode == 1) {
				int offset = (int) ((System.currentTimeMillis() - timeout) / 25L),
						loops = offset / textWidth;
				off = offset % (textWidth - (maxTextWidth / 2));
				if (loops > 0)
					timeout = System.currentTimeMillis() + 700L;
				if (offset > diff)
					off = diff;
			} else {
				off = (int) ((System.currentTimeMillis() -
						timeout) / 25L % (diff << 1));
				if (off > diff)
					off = (diff << 1) - off;
			}
			x -= off;
		}
		drawString(str, x, y, anchor);
	}

	void initAudio() {
		// Loads one clip per soundNames entry from resource 24 onward. Afterwards no track counts
		// as playing.
		audio = new SoundPlayer();
		byte[][] data = new byte[soundNames.length][];
		for (int i = 0; i < soundNames.length; i++)
			data[i] = resources.getBytes(24 + i);
		audio.setSounds(data);
		lastMusic = -1;
		musicOn = false;
	}

	void playSound(int channel, int soundId, int count) {
		// Plays soundId unless sound or effects are off. Nothing else is checked before playing.
		if (soundOff)
			return;
		if (effectsOff)
			return;

		audio.play(soundId);
	}

	void playSoundId(int soundId) {
		playSound(0, soundId, 1);
	}

	void playMusic(int trackId) {
		// Remembers the track even when it won't play, so resumeMusic can request it again later.
		lastMusic = trackId;
		if (trackId < 0)
			return;
		if (soundOff)
			return;
		// The looping track plays only in sound mode 2, music.
		if (musicOff)
			return;
		audio.loop(trackId);
	}

	void resumeMusic() {
		// Moves the current key bits into prevKeys before asking for the last track again.
		prevKeys = keysNow;
		keysNow = 0;
		playMusic(lastMusic);
	}

	public static void loadSaves() {
		// A missing, unreadable or wrong-length record is replaced by eleven zero bytes and
		// written back, meaning no ratings and sound mode 0.
		options = readRecord("opt");
		if (options == null || options.length != 4 * 2 + 3) {
			options = new byte[4 * 2 + 3];
			saveOptions();
		}
	}

	public static void saveOptions() {
		writeRecord("opt", options);
	}

	private static byte[] readRecord(String name) {
		byte[] record = null;
		try {
			// Opens the store, creating it if needed, and reads record 1. Any failure returns
			// null, and the store is closed either way.
			recordStore = RecordStore.openRecordStore(name, true);
			record = recordStore.getRecord(1);
		} catch (Exception e) {
			// missing record: nothing saved yet
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return record;
	}

	private static void writeRecord(String name, byte[] data) {
		saveFailed = false;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			try {
				// Overwrites record 1, or adds the data when setRecord fails, as in a new store,
				// where the first added record gets id 1.
				recordStore.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreFullException e) {
			// Only a full store is reported; other errors are dropped.
			saveFailed = true;
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	static boolean keyDown(int mask) {
		// True if any bit of mask was pressed since the previous latch.
		return (keysDown & mask) != 0L;
	}

	static boolean keyHeld(int mask) {
		// True while any bit of mask is held down.
		return (keysHeld & mask) != 0L;
	}

	static boolean anyKeyDown() {
		return keysDown != 0L;
	}

	/**
	 * Snapshots keys collected since the last tick. Slot 1 is not cleared, so keyHeld reports
	 * keys still held, while keyDown reports only this tick's presses.
	 */
	public void latchKeys() {
		for (int i = 0; i < 3; i++) {
			keyPrev[i] = keyState[i];
		}
		keysDown = keyPrev[0];
		keysHeld = keyPrev[1];
		// Slots 0 and 2 start empty again for the next tick.
		keyState[0] = 0L;
		keyState[2] = 0L;
	}

	public void clearKeys() {
		// Forgets all pressed and held keys, in both the live and latched copies.
		for (int i = 0; i < 3; i++) {
			keyPrev[i] = 0L;
			keyState[i] = 0L;
		}
	}

	static short keyToAction(int keyCode) {
		// Codes not listed map to 0.
		int act = 0;
		switch (keyCode) {
			case -8:
				act = 25;
				break;
			case -7:
			case 101:
				act = 24;
				break;
			case -6:
			case 100:
				act = 23;
				break;
			case 10:
			case -5:
			case Canvas.FIRE:
				act = 21;
				break;
			case Canvas.UP:
			case 38:
				act = 13;
				break;
			case Canvas.LEFT:
			case 37:
				act = 15;
				break;
			case Canvas.RIGHT:
			case 39:
				act = 16;
				break;
			case Canvas.DOWN:
			case 40:
				act = 14;
				break;
			case Canvas.GAME_A:
				act = 17;
				break;
			case Canvas.GAME_C:
				act = 19;
				break;
			case Canvas.GAME_D:
				act = 20;
				break;
			case Canvas.KEY_POUND:
				act = 12;
				break;
			case Canvas.KEY_STAR:
				act = 11;
				break;
			case Canvas.KEY_NUM0:
				act = 1;
				break;
			case Canvas.KEY_NUM1:
				act = 2;
				break;
			case Canvas.KEY_NUM2:
				act = 3;
				break;
			case Canvas.KEY_NUM3:
				act = 4;
				break;
			case Canvas.KEY_NUM4:
				act = 5;
				break;
			case Canvas.KEY_NUM5:
				act = 6;
				break;
			case Canvas.KEY_NUM6:
				act = 7;
				break;
			case Canvas.KEY_NUM7:
				act = 8;
				break;
			case Canvas.KEY_NUM8:
				act = 9;
				break;
			case Canvas.KEY_NUM9:
				act = 10;
				break;
		}
		return (short) act;
	}

	public void paintSoftKeys() {
		// Anchors 36 and 40 are bottom-left and bottom-right, two pixels in from the screen
		// corners.
		if (leftSoft == -1 && rightSoft == -1)
			return;
		textRenderer.setFace((byte) 0);
		if (leftSoft != -1)
			drawStringId(leftSoft, 2, screenHeight - 2, 36);
		if (rightSoft != -1)
			drawStringId(rightSoft, screenWidth - 2, screenHeight - 2, 40);
	}

	void setSoftKeys(byte left, byte right) {
		setSoftKey(0, left);
		setSoftKey(1, right);
	}

	public final void setSoftKey(int side, byte id) {
		// An id of -1 clears a label. -1 on an already empty side returns without marking a
		// change, and every other call sets softChanged.
		if (side == 0) {
			if (id == -1 && leftSoft != -1)
				leftSoft = -1;
			else if (id == -1)
				return;
			else if (leftSoft == -1)
				leftSoft = id;
			else if (leftSoft != id)
				leftSoft = id;
		} else if (side == 1) {
			if (id == -1 && rightSoft != -1)
				rightSoft = -1;
			else if (id == -1)
				return;
			else if (rightSoft == -1)
				rightSoft = id;
			else if (rightSoft != id)
				rightSoft = id;
		}
		softChanged = true;
	}

	/**
	 * The package-level accessors below give other classes access to this class's static state.
	 */
	static int setWidth(int w) {
		return screenWidth = w;
	}

	static int setHeight(int h) {
		return screenHeight = h;
	}

	static int getScreenWidth() {
		return screenWidth;
	}

	static int getScreenHeight() {
		return screenHeight;
	}

	static boolean isQuitRequested() {
		return quitRequested;
	}

	static int getRateLimit() {
		return rateLimit;
	}

	static long setSampleTime(long v) {
		return sampleTime = v;
	}

	/**
	 * Static bridge to the instance tickGame.
	 */
	static void tickGame(IncaCode midlet) {

		midlet.tickGame();
	}

	static long setFrameTime(long v) {
		return frameTime = v;
	}

	static int setRateLimit(int v) {
		return rateLimit = v;
	}

	static long getFrameTime() {
		return frameTime;
	}

	static long getSampleTime() {
		return sampleTime;
	}

	/**
	 * Returns the frame count and then increments it. changeScreen resets it to 0.
	 */
	static int nextFrame() {
		return frame++;
	}

	static Display getDisplay(IncaCode midlet) {
		return midlet.display;
	}

	static SoundPlayer getAudio() {
		return audio;
	}

	static boolean isRunning() {
		return running;
	}

	static void paintGame(IncaCode midlet, Graphics g) {
		// Static bridge to the instance paintScreen.
		midlet.paintScreen(g);
	}

	static short setKeyBits(short v) {
		return keyBits = v;
	}

	static long[] getKeyState() {
		return keyState;
	}

	static short getKeyBits() {
		return keyBits;
	}
}
