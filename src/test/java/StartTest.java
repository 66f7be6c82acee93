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
		// Images can only be made once the emulator's MIDP implementation is running.
		GameDriver.startToMainMenu();
		BitmapFont font = new BitmapFont((byte) 1);
		font.loadFace((byte) 0, new Resources().getImage(18), new Resources().getBytes(19));
		// All glyphs of a face share one width, so widths here count glyphs.
		int glyph = font.stringWidth("x");
		TextTable table = new TextTable();
		// "one two " fits in nine glyphs, "three" does not join it, "\n" ends a line
		assertArrayEquals(new short[] { 0, 8, 14, 18 }, table.breakLines(font, "one two three\nfour", 9 * glyph));
		// a word wider than a line is cut between characters
		assertArrayEquals(new short[] { 0, 5, 10, 12 }, table.breakLines(font, "abcdefghijkl", 5 * glyph));
	}
}
