import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class RecordsTest {
	/** The colour at the centre of the rating icon of ring level column on the 240 by 320 screen */
	private static int iconColour(int column) {
		int[] screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
				.getData();
		// the grid starts under the title at (30, 90), its icons 28 pixels wide, 10 apart
		return screen[(90 + 14) * 240 + 30 + column * 38 + 14];
	}

	@Test
	public void theRecordsScreenShowsAStoredRating() throws Exception {
		GameDriver.startToMainMenu();
		((byte[]) GameDriver.get("options"))[2] = 3;
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 3, GameDriver.get("phase"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals((byte) 1, GameDriver.get("selected"));
		// Lets a frame repaint the screen before its pixels are read.
		GameDriver.awaitFrame();
		assertNotEquals(iconColour(1), iconColour(2));
		assertEquals(iconColour(1), iconColour(3));
		GameDriver.press(GameDriver.FIRE);
		assertEquals((byte) 0, GameDriver.get("phase"));
	}
}
