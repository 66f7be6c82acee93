/*
 * Tests the ring rules on boards that it plants in the game's fields. Each test pauses the game,
 * sets a level 1 board and the play state, resumes it, and then presses keys. It checks how a turn
 * moves the cells, how ratings follow the move count and reach the saved options, and which help
 * text the about entry shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class RingRulesTest {
	@BeforeClass
	public static void startALevel() throws Exception {
		GameDriver.startPuzzle(0);
	}

	/** A board of level 1 with the gap in the centre: solved, or with each ring of one symbol */
	private static byte[][][] board(boolean solved) {
		// Indexed by ring and then row; row 0 of every ring is the same gap array.
		byte[][][] board = new byte[3][5][];
		byte[] gap = { -1, 0 };
		for (int i = 0; i < 3; i++) {
			board[i][0] = gap;
			for (int k = 1; k < 5; k++)
				board[i][k] = new byte[] { (byte) (solved ? i : k), 0 };
		}
		return board;
	}

	private static void playOn(byte[][][] board, int cursor, int moveCount) throws Exception {
		// Paused so that no tick sees a half-set state.
		GameDriver.pause();
		GameDriver.set("board", board);
		GameDriver.set("columns", (byte) 3);
		GameDriver.set("step", 120);
		GameDriver.set("level", (byte) 0);
		GameDriver.set("cursor", (byte) cursor);
		GameDriver.set("slide", 0);
		GameDriver.set("moveCount", moveCount);
		GameDriver.set("screen", (byte) 1);
		GameDriver.resume();
	}

	/** Turns the gap's row of a solved board, which leaves it solved, and returns the rating */
	private static byte winAfter(int moveCount) throws Exception {
		playOn(board(true), 0, moveCount);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.waitFor("the win dialog", () -> (Byte) GameDriver.get("screen") == 2);
		return (Byte) GameDriver.get("rating");
	}

	@Test
	public void theGapsRowTurnsAllOtherRingsAndAnyOtherRowTurnsAlone() throws Exception {
		// Cursor 0 is the gap's row and cursor 2 is another row.
		for (int cursor = 0; cursor < 3; cursor += 2) {
			byte[][][] board = board(false);
			byte[][][] before = new byte[3][5][];
			for (int i = 0; i < 3; i++)
				before[i] = board[i].clone();
			playOn(board, cursor, 0);
			GameDriver.press(GameDriver.LEFT);
			for (int i = 0; i < 3; i++)
				for (int k = 0; k < 5; k++) {
					boolean turns = cursor == 0 ? k != 0 : k == cursor;
					// assertSame needs the game to move the cell arrays themselves; for example,
					// with cursor 2, board[0][2] becomes before[1][2].
					assertSame(before[turns ? (i + 1) % 3 : i][k], board[i][k]);
				}
			assertEquals((byte) 1, GameDriver.get("screen"));
		}
	}

	@Test
	public void ratingsFollowTheMovesAndOnlyImprove() throws Exception {
		// A fresh array, so that ratings from earlier tests do not count.
		byte[] options = new byte[11];
		GameDriver.set("options", options);
		// A start count of 14 gives 3, counts of 15 and 24 give 2, and 25 gives 1.
		assertEquals(3, winAfter(14));
		assertEquals(3, options[0]);
		// the "all" entry is the lowest level rating: the other levels are unsolved
		assertEquals(0, options[4]);
		assertEquals(2, winAfter(15));
		assertEquals(2, winAfter(24));
		assertEquals(1, winAfter(25));
		// The worse wins leave entry 0 at its best rating, 3.
		assertEquals(3, options[0]);
		options[1] = options[2] = options[3] = 2;
		winAfter(25);
		// Entry 4 takes the lowest of entries 0 to 3: min(3, 2, 2, 2) = 2.
		assertEquals(2, options[4]);
		assertArrayEquals(options, GameDriver.storedOptions());
	}

	@Test
	public void aboutEntryShowsTheRingRules() throws Exception {
		playOn(board(false), 1, 0);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 3, GameDriver.get("screen"));
		// The help text must equal resource 21 read as UTF-8.
		assertEquals(new String(new Resources().getBytes(21), "UTF-8"), GameDriver.get("helpText"));
	}
}
