/*
 * Solves the first ring level by undoing its scramble, then checks the gold rating, 3, in options
 * entry 0, in memory and in the saved record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingPuzzleTest {
	@Test
	public void solvingALevelByTakingBackTheScrambleStoresGold() throws Exception {
		GameDriver.startPuzzle(0);
		GameDriver.takeBackTheScramble(() -> (Integer) GameDriver.get("slide") == 0);
		assertEquals(3, ((byte[]) GameDriver.get("options"))[0]);
		assertEquals(3, GameDriver.storedOptions()[0]);
	}
}
