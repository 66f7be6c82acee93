import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsIntoTheMainMenuThatAnswersTheArrows() throws Exception {
		GameDriver.startToMainMenu();
		assertEquals((byte) 0, GameDriver.get("selected"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals((byte) 1, GameDriver.get("selected"));
		GameDriver.press(GameDriver.UP);
		assertEquals((byte) 0, GameDriver.get("selected"));
	}

	@Test
	public void textBreaksAtNewlinesAndBetweenWordsWithinTheWidth() throws Exception {
		GameDriver.startToMainMenu();
		b font = new b((byte) 1);
		font.a((byte) 0, new c().a(18), new c().a_2(19));
		int glyph = font.a("x");
		d table = new d();
		// "one two " fits in nine glyphs, "three" does not join it, "\n" ends a line
		assertArrayEquals(new short[] { 0, 8, 14, 18 }, table.a(font, "one two three\nfour", 9 * glyph));
		// a word wider than a line is cut between characters
		assertArrayEquals(new short[] { 0, 5, 10, 12 }, table.a(font, "abcdefghijkl", 5 * glyph));
	}
}
