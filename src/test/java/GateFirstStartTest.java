/*
 * Starts the MIDlet without a link and with two allowed starts; the gate at step 21 must be in
 * state 0 with softkey 1, and its page must end with string 311 formatted with "2" before OK
 * reaches the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-limit gate's first page at the first start tells the starts left. */
public class GateFirstStartTest {

	@Test
	public void theFirstStartTellsTheStartsLeftAndOkGoesOnToTheMenu() throws Exception {
		Phone.startToMenu("DCSweet-Gate-Link: nolink", "DCSweet-Gate-Starts: 2");
		Phone.waitFor(21);
		RetryGate gate = (RetryGate) Phone.shared()[17];
		assertEquals(0, gate.state);
		Thread.sleep(200);
		assertEquals(1, gate.screen.softkeys[0]);
		String page = ((String[]) Phone.get(Widget.class, gate.screen, "texts"))[1];
		assertTrue(page.endsWith(Device.format(Device.getString(311), new String[] {"2"})));
		Phone.press(-6); // OK
		Phone.waitFor(0);
	}
}
