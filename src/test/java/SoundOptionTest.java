/*
 * Checks the sound mode in options entry 10. It picks a mode in the menu and checks the saved
 * value and the music flags. It plants a stored record, sends the game back to its intro so that
 * the record loads, and checks the flags. A record of the wrong size must come back zeroed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundOptionTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.startToMainMenu();
	}

	private static void store(byte[] record) throws Exception {
		// setRecord replaces but never adds a record, so record 1 must already exist.
		RecordStore store = RecordStore.openRecordStore("opt", true);
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
	}

	@Test
	public void theModeChosenInTheMenuIsSavedAndApplied() throws Exception {
		// Three downs reach the fourth menu entry, which opens phase 4.
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 4, GameDriver.get("phase"));
		// Two downs pick the third mode, which is saved as 2.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 0, GameDriver.get("phase"));
		assertEquals(2, GameDriver.storedOptions()[10]);
		// music: the looping track plays, effects do not
		assertFalse((Boolean) GameDriver.get("musicOff"));
		assertTrue((Boolean) GameDriver.get("musicOn"));
	}

	@Test
	public void theStoredModeIsInForceWhenTheGameStarts() throws Exception {
		// Eleven bytes, the size the game accepts, with mode 1 in entry 10.
		byte[] record = new byte[11];
		record[10] = 1;
		store(record);
		// the game loads its saves and applies them as it does when it starts
		GameDriver.set("nextScreen", (byte) 1);
		GameDriver.waitFor("the intro", () -> (Byte) GameDriver.get("currentScreen") == 1);
		GameDriver.toMainMenu();
		assertEquals(1, ((byte[]) GameDriver.get("options"))[10]);
		// effects: sounds play, the looping track does not
		assertTrue((Boolean) GameDriver.get("musicOff"));
		assertFalse((Boolean) GameDriver.get("effectsOff"));
		assertFalse((Boolean) GameDriver.get("soundOff"));
	}

	@Test
	public void aRecordOfTheWrongSizeIsReplacedByAZeroedOne() throws Exception {
		// Three bytes instead of eleven, so loadSaves must write back eleven zeros.
		store(new byte[] { 3, 3, 3 });
		IncaCode.loadSaves();
		assertArrayEquals(new byte[11], GameDriver.storedOptions());
	}
}
