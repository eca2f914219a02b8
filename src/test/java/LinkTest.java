import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "more games" link pages, offered with application property DCSweet-Links. */
public class LinkTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu("DCSweet-Links: 1");
		Phone.waitFor(0);
	}

	@Test
	public void pagesFlipAndTheLinkCommandAsksThePlatformToOpenTheUrl() throws Exception {
		Phone.choose(1);
		Phone.waitFor(20);
		// DCSweet-Links 1 gives two pages.
		assertEquals(2, LinkScreen.pageCount);
		Phone.press(54); // '6'
		assertEquals(1, LinkScreen.shownIndex);
		Phone.press(-6); // the link command: this page has no link
		// Index -2 is the notice that the page has no link. OK brings back the page that was shown
		// before.
		assertEquals(-2, LinkScreen.shownIndex);
		Phone.press(-7); // OK
		assertEquals(1, LinkScreen.shownIndex);
		Phone.press(52); // '4'
		assertEquals(0, LinkScreen.shownIndex);
		Phone.press(-6);
		assertEquals("http://localhost/dcsweet/more-games", LinkScreen.url);
		// The loop waits up to 2 s for the step to return to 0 while the platform opens the URL.
		for (int i = 0; i < 100 && Phone.step() != 0; ++i) {
			Thread.sleep(20);
		}
		Phone.waitFor(0); // opened: back to the menu (a failed open shows the error page instead)
		// Index 3 of "settings" becomes 1 once a link has been opened.
		assertEquals(1, Device.loadRecord("settings")[3]); // visited
	}
}
