/*
 * Tests the wheel rules on a pattern that is already running. It checks the cells that a face turn
 * moves and shares, that the target shows only while its key is held, and that a worse rating
 * leaves the stored one alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class WheelRulesTest {
	@BeforeClass
	public static void startAPattern() throws Exception {
		GameDriver.startPuzzle(1);
	}

	/**
	 * Puts the game back into play with no spin running before each test.
	 */
	private static void play() throws Exception {
		GameDriver.pause();
		GameDriver.set("screen", (byte) 1);
		GameDriver.set("spinTimer", (byte) 0);
		// the cursor on the centre face, as a pattern starts
		GameDriver.set("wheelFace", (byte) 6);
		GameDriver.resume();
	}

	@Test
	public void aTurnMovesTheCellsItSharesWithItsNeighbours() throws Exception {
		play();
		// From the centre face 6, UP moves the cursor to face 0.
		GameDriver.press(GameDriver.UP);
		assertEquals((byte) 0, GameDriver.get("wheelFace"));
		byte[][][] wheel = (byte[][][]) GameDriver.get("wheel");
		// A shallow copy keeps the cell references from before the turn.
		byte[][] before = wheel[0].clone();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the face to stop", () -> (Byte) GameDriver.get("spinTimer") == 0);
		// Each cell takes the next one's old array, so cell 0 gets the old cell 1 and cell 5 gets
		// the old cell 0.
		for (int i = 0; i < 6; i++)
			assertSame(before[(i + 1) % 6], wheel[0][i]);
		// Neighbouring faces hold the same arrays, so a turn also changes them.
		assertSame(wheel[0][1], wheel[5][5]);
		assertSame(wheel[0][5], wheel[1][1]);
		assertSame(wheel[0][0], wheel[6][0]);
	}

	@Test
	public void theTargetShowsOnlyWhile7IsHeld() throws Exception {
		play();
		// Held without release across two frames.
		GameDriver.display().keyPressed(GameDriver.SHOW_TARGET);
		GameDriver.awaitFrame();
		GameDriver.awaitFrame();
		assertTrue((Boolean) GameDriver.get("infoVisible"));
		GameDriver.display().keyReleased(GameDriver.SHOW_TARGET);
		GameDriver.awaitFrame();
		assertFalse((Boolean) GameDriver.get("infoVisible"));
	}

	@Test
	public void aWorseRatingIsNotStored() throws Exception {
		GameDriver.pause();
		byte[] options = new byte[11];
		options[5] = 2;
		GameDriver.set("options", options);
		// Saves rating 2 for pattern 0 before the new play begins.
		IncaCode.saveOptions();
		Method setupWheel = IncaCode.class.getDeclaredMethod("setupWheel", int.class);
		setupWheel.setAccessible(true);
		// setupWheel rebuilds pattern 0 and scrambles it again.
		setupWheel.invoke(GameDriver.midlet, 0);
		GameDriver.set("selectedSlot", 0);
		// 30 moves lead to rating 1, which is worse than the stored 2.
		GameDriver.set("moves", 30);
		GameDriver.set("screen", (byte) 1);
		GameDriver.resume();
		GameDriver.takeBackTheScramble(() -> (Byte) GameDriver.get("spinTimer") == 0);
		assertEquals((byte) 1, GameDriver.get("rating"));
		// The worse rating leaves entry 5 at 2, both in memory and in the saved record.
		assertEquals(2, options[5]);
		assertEquals(2, GameDriver.storedOptions()[5]);
	}
}
