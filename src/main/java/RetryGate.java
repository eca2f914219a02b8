import javax.microedition.lcdui.Image;

/**
 * Counts game starts and shows the link and play-limit pages configured by
 * application properties 10 to 12.
 */
public final class RetryGate implements Runnable {

	/** Index of the page that update() shows. */
	int state = 0;
	int delay;
	/** Property 11, converted from seconds to milliseconds. */
	int timeoutMs;
	boolean exiting;

	private int attempts;
	private int maxAttempts;
	private boolean linkEnabled;
	Widget screen;
	private Widget[] screens;
	private String link;
	boolean hasLink;
	boolean finished;

	/**
	 * Reads the properties, increments the start counter kept in record "pc"
	 * and selects page 1 once the allowed number of starts is exceeded.
	 */
	public RetryGate() {
		// Property 10 holds the link, or "nolink" when no link is offered.
		this.link = Device.getSetting(10);
		// hasLink is true for any value, including "nolink"; only linkEnabled turns the link
		// actions off.
		this.hasLink = this.link != null;
		this.linkEnabled = !"nolink".equals(this.link);

		String tStr = Device.getSetting(11);
		if (tStr != null) {
			// Example: "30" gives 30000; a non-numeric value makes parseInt throw.
			this.timeoutMs = Integer.parseInt(tStr) * 1000;
		}

		// Property 12 holds the number of allowed starts; 0 disables counting.
		String maxStr = Device.getSetting(12);
		if (maxStr != null) {
			this.maxAttempts = Integer.parseInt(maxStr);
			if (this.maxAttempts != 0) {
				byte[] raw = Device.loadRecord("pc");
				int prev;
				if (raw != null) {
					// The count is stored in a single byte of record "pc".
					prev = raw[0];
				} else {
					raw = new byte[1];
					prev = 0;
				}
				this.attempts = prev + 1;
				raw[0] = (byte) this.attempts;
				// The incremented count is saved before the comparison, so every construction
				// counts as one start. Example: with 3 allowed starts, the fourth selects page 1.
				Device.saveRecord("pc", raw);
				if (this.attempts > this.maxAttempts) {
					this.state = 1;
				}
			}
		}
	}

	/**
	 * Handles commands 2 and 4; returns whether the command was consumed.
	 */
	public final boolean finishedCheck(int keyCode) {
		if (this.hasLink) {
			if (keyCode == 2) {
				Device.resume();
				// Resuming returns to page 1 while the limit is exceeded, otherwise to page 0.
				if (this.attempts > this.maxAttempts) {
					this.state = 1;
				} else {
					this.state = 0;
				}
				return true;
			}
			if (keyCode == 4) {
				this.exiting = false;
				this.state = 2;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the current page and handles its actions. Returns 2 when no link
	 * property is set, 4 when the pages are left, otherwise 0.
	 */
	public final int update(int arg0) {
		if (!this.hasLink) {
			return 2;
		}
		if (this.finished) {
			return 0;
		}
		int status = 0;
		if (this.screens == null) {
			this.start();
		}

		if (this.screen != null && this.screen == this.screens[this.state]) {
			int[] action;
			if ((action = this.screen.update(arg0)) != null) {
				// These codes are the softkeys set in start(): 1 on page 0, 24 opens the link, 5
				// continues and 6 ends the application.
				if (action[1] == 1) {
					this.exiting = true;
					status = 4;
				} else if (action[1] == 24) {
					GameMidlet.openUrl(this.link);
					this.finished = true;
				} else if (action[1] == 5) {
					this.exiting = true;
					status = 4;
				} else if (action[1] == 6) {
					this.finished = true;
				}
			}
		} else {
			// The page changed: activate it first, input is handled from the next call on.
			this.screen = this.screens[this.state];
			this.screen.show();
		}

		// Leaving clears the pages so the next call rebuilds them with the current counts.
		if (status != 0) {
			this.state = 0;
			Device.reset();
			this.screen = null;
			this.screens = null;
		}

		if (this.finished) {
			// A failure while destroying the application is ignored and update still returns.
			try {
				GameMidlet.instance.destroyApp(false);
			} catch (Exception e) {
			}
		}

		return status;
	}

	/** Does nothing. */
	public final void run() {
	}

	/**
	 * Builds the three pages.
	 */
	public final void start() {
		String body = Device.getString(310);
		String mark;
		if (this.maxAttempts > 0) {
			// Counts the current start: with 5 allowed and attempts 2, left is 4; over the limit
			// it is 0 or below.
			int left = this.maxAttempts - this.attempts + 1;
			String note = Device.getString(311);
			String[] vars = new String[1];
			vars[0] = "" + left;
			// The parts are joined with the two characters backslash and n, not a newline
			// character.
			body = body + "\\n" + Device.format(note, vars);
			if (this.attempts > this.maxAttempts) {
				mark = Device.getString(312);
			} else {
				mark = Device.getString(313);
			}
		} else {
			mark = Device.getString(313);
		}

		String point;
		String clickHint;
		if (this.linkEnabled) {
			Device.addAsset(24, 314, null, 0);
			point = mark + "\\n" + Device.getString(315);
			clickHint = Device.getString(316);
		} else {
			clickHint = Device.getString(317);
			point = mark + "\\n" + clickHint;
		}

		this.screens = new Widget[3];
		String label = Device.getString(318);

		this.screens[0] = new Widget();
		this.screens[0].configure(1, 2, 0);
		this.screens[0].setTitle(label, (Image) null, 1);
		this.screens[0].setItem(1, 1, body, (Image[]) null, 0);
		this.screens[0].softkeys[0] = 1;
		this.screens[0].pack(Device.getWidth(), Device.getHeight(), false);

		this.screens[1] = new Widget();
		this.screens[1].configure(1, 2, 0);
		this.screens[1].setTitle(label, (Image) null, 1);
		this.screens[1].setItem(1, 1, point, (Image[]) null, 0);
		if (this.linkEnabled) {
			this.screens[1].softkeys[0] = 24;
		}
		this.screens[1].softkeys[1] = 6;
		this.screens[1].pack(Device.getWidth(), Device.getHeight(), false);

		this.screens[2] = new Widget();
		this.screens[2].configure(1, 2, 0);
		this.screens[2].setTitle(label, (Image) null, 1);
		this.screens[2].setItem(1, 1, clickHint, (Image[]) null, 0);
		if (this.linkEnabled) {
			this.screens[2].softkeys[0] = 24;
		}
		// Over the limit page 2 offers only ending (6); otherwise 5 lets the player continue.
		if (this.attempts > this.maxAttempts) {
			this.screens[2].softkeys[1] = 6;
		} else {
			this.screens[2].softkeys[1] = 5;
		}
		this.screens[2].pack(Device.getWidth(), Device.getHeight(), false);
	}

	/** Returns text 44 when a link property is set, otherwise null. */
	public final String getLink() {
		if (!this.hasLink) {
			return null;
		}
		return Device.getString(44);
	}
}
