import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test's JVM and plays it through the keys, reading
 * the game's state where a test checks it.
 */
class GameDriver {
	/**
	 * Digit keys use their character codes, as in MIDP; fire and the right soft key use the
	 * negative codes of the emulated device.
	 */
	static final int RIGHT_SOFT = -7;
	static final int UP = '2';
	static final int DOWN = '8';
	static final int LEFT = '4';
	static final int RIGHT = '6';
	static final int FIRE = -5;
	static final int UNDO = '9';
	static final int SHOW_TARGET = '7';

	/**
	 * The emulator is started once per JVM, so every test class shares this MIDlet and whatever
	 * state the test before it left.
	 */
	static IncaCode midlet;

	/** Starts the game in the emulator, once a JVM, and waits until its main menu answers keys */
	static IncaCode startToMainMenu() throws Exception {
		if (midlet != null)
			return midlet;
		// The 240 by 320 screen is what the pixel offsets in the records test assume.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "IncaCode" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof IncaCode);
		midlet = (IncaCode) MIDletBridge.getCurrentMIDlet();
		toMainMenu();
		return midlet;
	}

	/** Opens a puzzle from the main menu, entry 0 the ring and 1 the wheel, and starts its first level */
	static void startPuzzle(int entry) throws Exception {
		startToMainMenu();
		// The main menu starts with entry 0 selected.
		if (entry == 1)
			press(DOWN);
		press(FIRE);
		waitFor("the puzzle's screen", () -> atScreen(entry == 0 ? 5 : 4));
		press(FIRE);
		waitFor("the level", () -> (Byte) get("screen") == 1);
	}

	/** Takes back the scramble with 9, a move once the last has stopped, until the win dialog shows */
	static void takeBackTheScramble(Condition stopped) throws Exception {
		// the scramble may pass through a solved board, which wins before the queue is empty
		while ((Byte) get("queueSize") > 0 && (Byte) get("screen") == 1) {
			// Each undo waits until the last move has stopped.
			waitFor("the last move to stop", stopped);
			press(UNDO);
		}
		waitFor("the win dialog", () -> (Byte) get("screen") == 2);
	}

	/** Skips the intro and the title with a key that the main menu ignores */
	static void toMainMenu() throws Exception {
		// Keeps pressing '0' for up to 20 seconds. If the menu never comes, the waitFor below
		// fails with a message.
		long end = System.currentTimeMillis() + 20000;
		while (!atScreen(3) && System.currentTimeMillis() < end)
			press('0');
		waitFor("the main menu", () -> atScreen(3));
	}

	static boolean atScreen(int screen) {
		// Both fields have to be byte fields, or the Byte casts throw ClassCastException.
		return ((Byte) get("currentScreen")) == screen && ((Byte) get("stage")) == 1;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key for one frame of the game and releases it for another */
	static void press(int key) throws Exception {
		display().keyPressed(key);
		// Waiting a frame between press and release lets a game frame see the key down.
		awaitFrame();
		display().keyReleased(key);
		awaitFrame();
	}

	/** Waits until the game has run one whole frame that started after this call */
	static void awaitFrame() throws Exception {
		long now = System.currentTimeMillis();
		// The frame must have begun after the call and finished after it began.
		waitFor("a frame", () -> IncaCode.getSampleTime() > now && IncaCode.getFrameTime() >= IncaCode.getSampleTime());
	}

	/** Stops the game's ticks and painting, so that a test may set its state */
	static void pause() throws Exception {
		IncaCode.enabled = false;
		// Lets a frame already under way finish before the test writes state. Frames still
		// complete while disabled.
		awaitFrame();
	}

	static void resume() {
		IncaCode.enabled = true;
	}

	/** The options record as the game saved it in the record store "opt" */
	static byte[] storedOptions() throws Exception {
		// false makes this throw if the game has never created the store. Record 1 is the first
		// record added.
		RecordStore store = RecordStore.openRecordStore("opt", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	static Object get(String name) {
		try {
			// getDeclaredField does not search superclasses, and get(null) needs a static field.
			// An instance field throws NullPointerException, which the catch does not take.
			Field f = IncaCode.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field f = IncaCode.class.getDeclaredField(name);
			f.setAccessible(true);
			// The value must box the field's exact type, e.g. (byte) 3 for a byte field; an
			// Integer there throws IllegalArgumentException.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	interface Condition {
		/**
		 * Unlike BooleanSupplier, a condition may throw, which fails the waiting test.
		 */
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms and times out after 20 seconds.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
