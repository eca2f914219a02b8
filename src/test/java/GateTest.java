import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-limit gate with a link and two allowed starts, tried as a JAD file sets it. */
public class GateTest {

	@Test
	public void theThirdStartShowsTheLimitPageWhichOnlyOffersTheLinkAndExit() throws Exception {
		Phone.start("DCSweet-Gate-Link: http://localhost/dcsweet/full-game", "DCSweet-Gate-Starts: 2");
		Phone.waitFor(8);
		// Record "pc" counts starts. It is 1 after this first start.
		assertEquals(1, Device.loadRecord("pc")[0]);
		Object[] shared = Phone.shared();
		// Each gate creation counts one more start, which makes 3 and exceeds the limit of 2. Only
		// the second gate is put into the shared state and shown.
		Device.createRetryGate(); // two more starts
		shared[17] = Device.createRetryGate();
		assertEquals(3, Device.loadRecord("pc")[0]);
		Phone.press(53);
		Phone.waitFor(7);
		Phone.choose(1);
		Phone.waitFor(16);
		Phone.press(53);
		Phone.waitFor(17);
		Phone.press(53);
		Phone.waitFor(21);
		RetryGate gate = (RetryGate) shared[17];
		assertEquals(1, gate.state);
		Thread.sleep(200);
		// The limit page offers only softkeys 24 and 6, the link and exit.
		assertEquals(24, gate.screen.softkeys[0]);
		assertEquals(6, gate.screen.softkeys[1]);
		Phone.press(-7); // exit
		// The loop waits up to 1 s for the exit request.
		for (int i = 0; i < 50 && !Phone.screen.exitRequested; ++i) {
			Thread.sleep(20);
		}
		assertTrue(gate.finished);
		assertTrue(Phone.screen.exitRequested);
		Thread.sleep(500); // the game loop ends too, and the MIDlet ends once: the host's launcher is back
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
	}
}
