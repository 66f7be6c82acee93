/*
 * Checks that the game stops while another screen covers its canvas and starts again when the
 * canvas returns. It swaps in a plain form, checks that IncaCode.enabled clears and that
 * idleFrames stays put across frames, then restores the canvas and waits for the flag and the
 * counter to change, with no quit requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	@Test
	public void hidingTheCanvasStopsTheGameAndShowingItResumesIt() throws Exception {
		IncaCode midlet = GameDriver.startToMainMenu();
		Display display = IncaCode.getDisplay(midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		GameDriver.waitFor("the game to stop", () -> !IncaCode.enabled);
		GameDriver.awaitFrame();
		// Read one whole frame after the stop, so that a tick begun before it is already counted.
		Object frames = GameDriver.get("idleFrames");
		GameDriver.awaitFrame();
		GameDriver.awaitFrame();
		assertEquals(frames, GameDriver.get("idleFrames"));
		display.setCurrent(canvas);
		GameDriver.waitFor("the game to go on", () -> IncaCode.enabled);
		GameDriver.waitFor("a tick", () -> !frames.equals(GameDriver.get("idleFrames")));
		assertFalse(IncaCode.isQuitRequested());
	}
}
