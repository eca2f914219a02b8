import javax.microedition.lcdui.Image;

/**
 * The "more games" pages (step 20): one Widget per link of res/196611, flipped
 * with '4' and '6'; the confirm command opens the page's URL.
 */
public final class LinkScreen {

	/** Per link: title text, body text, image id, URL index (rows 0-3). */
	static int[][] linkData;
	/**
	 * Empty rather than null, so it can be read before build.
	 */
	static String[] urls = new String[0];
	static String url;
	static Widget[] pages;
	static int pageCount;
	static int pageIndex;
	static int shownIndex;
	static int lastPage;
	static Widget currentView;
	static Widget errorView;
	static Widget noLinkView;
	static Image leftArrow;
	static Image rightArrow;
	static int elapsed;
	static int confirmKey;

	/** The URLs of res/196612, one a line. */
	public static String[] loadUrls() {
		String[] lines = Device.readLines("196612");
		if (lines == null) {
			return new String[0];
		}
		for (int i = 0; i < lines.length; ++i) {
			// Trims each line, which drops a trailing carriage return or spaces.
			lines[i] = lines[i].trim();
		}
		return lines;
	}

	public static void build(int[] bodies, int[] urlIndex, int[] titles, int[] images, String[] labels, int confirm, int back) {
		confirmKey = confirm;
		// bodies sets the page count; urlIndex, titles and images are read in parallel and must be
		// at least as long.
		pageCount = bodies.length;
		pages = new Widget[pageCount];
		urls = new String[pageCount];
		// The arrows load before the pages because page() sizes them by the right arrow's width.
		leftArrow = Device.loadImage(1245208);
		rightArrow = Device.loadImage(1245212);
		for (int i = 0; i < pageCount; ++i) {
			// Each urlIndex entry must be a valid index into labels.
			urls[i] = labels[urlIndex[i]];
			// Image id -1 means a page without an image.
			pages[i] = page(titles[i], bodies[i], images[i] == -1 ? null : new Image[] {Device.loadImage(images[i])}, confirm, back);
		}
		// The error pages have no confirm key, only command 1 on the second soft key.
		errorView = page(318, 319, null, -1, 1);
		noLinkView = page(318, 320, null, -1, 1);
		pageIndex = 0;
		shownIndex = 0;
		currentView = null;
	}

	private static Widget page(int title, int text, Image[] image, int confirm, int back) {
		Widget page = new Widget();
		page.configure(1, 1, 0);
		page.setTitle(Device.getString(title), (Image) null, 1);
		page.setItem(0, 1, Device.getString(text), image, -1);
		page.softkeys[0] = confirm;
		page.softkeys[1] = back;
		// Leaves room for an arrow plus 5 px on each side; 16 px is assumed when the arrow image
		// did not load.
		page.pack(Device.getWidth() - 2 * (rightArrowWidth() + 5), Device.getHeight(), false);
		return page;
	}

	private static int rightArrowWidth() {
		return rightArrow == null ? 16 : rightArrow.getWidth();
	}
}
