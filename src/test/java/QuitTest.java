import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void theRightSoftKeyOnTheMainMenuEndsTheMidlet() throws Exception {
		IncaCode midlet = GameDriver.startToMainMenu();
		// Only the press is sent: once the MIDlet ends it runs no more frames, so press() would
		// wait in vain.
		GameDriver.display().keyPressed(GameDriver.RIGHT_SOFT);
		// the host takes the MIDlet's notifyDestroyed and goes back to its launcher
		GameDriver.waitFor("the host to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue(IncaCode.isQuitRequested());
		assertFalse(IncaCode.isRunning());
	}
}
