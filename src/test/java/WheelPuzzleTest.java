/*
 * Solves the first wheel pattern by undoing its scramble, checks gold in options entry 5, then
 * checks that fire leads to the game menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WheelPuzzleTest {
	@Test
	public void solvingAPatternByTakingBackTheScrambleStoresGold() throws Exception {
		GameDriver.startPuzzle(1);
		GameDriver.takeBackTheScramble(() -> (Byte) GameDriver.get("spinTimer") == 0);
		assertEquals(3, ((byte[]) GameDriver.get("options"))[5]);
		assertEquals(3, GameDriver.storedOptions()[5]);
		// fire leaves the dialog for the game menu, with its soft keys
		GameDriver.waitFor("the face to stop", () -> (Byte) GameDriver.get("spinTimer") == 0);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 0, GameDriver.get("screen"));
		assertEquals((byte) 0, GameDriver.get("leftSoft"));
	}
}
