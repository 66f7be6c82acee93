import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WheelPuzzleTest {
	@Test
	public void solvingAPatternByTakingBackTheScrambleStoresGold() throws Exception {
		GameDriver.startToMainMenu();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the wheel screen", () -> GameDriver.atScreen(4));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the pattern", () -> (Byte) GameDriver.get("screen") == 1);
		// the scramble may pass through a solved pattern, which wins before the queue is empty
		while ((Byte) GameDriver.get("queueSize") > 0 && (Byte) GameDriver.get("screen") == 1) {
			GameDriver.waitFor("the face to stop", () -> (Byte) GameDriver.get("spinTimer") == 0);
			GameDriver.press(GameDriver.UNDO);
		}
		GameDriver.waitFor("the win dialog", () -> (Byte) GameDriver.get("screen") == 2);
		assertEquals(3, ((byte[]) GameDriver.get("options"))[5]);
		assertEquals(3, GameDriver.storedOptions()[5]);
		// fire leaves the dialog for the game menu, with its soft keys
		GameDriver.waitFor("the face to stop", () -> (Byte) GameDriver.get("spinTimer") == 0);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 0, GameDriver.get("screen"));
		assertEquals((byte) 0, GameDriver.get("leftSoft"));
	}
}
