import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingPuzzleTest {
	@Test
	public void solvingALevelByTakingBackTheScrambleStoresGold() throws Exception {
		GameDriver.startToMainMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the ring screen", () -> GameDriver.atScreen(5));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the level", () -> (Byte) GameDriver.get("screen") == 1);
		// the scramble may pass through a solved board, which wins before the queue is empty
		while ((Byte) GameDriver.get("queueSize") > 0 && (Byte) GameDriver.get("screen") == 1) {
			GameDriver.waitFor("the ring to stop", () -> (Integer) GameDriver.get("slide") == 0);
			GameDriver.press(GameDriver.UNDO);
		}
		GameDriver.waitFor("the win dialog", () -> (Byte) GameDriver.get("screen") == 2);
		assertEquals(3, ((byte[]) GameDriver.get("options"))[0]);
		assertEquals(3, GameDriver.storedOptions()[0]);
	}
}
