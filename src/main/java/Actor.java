import javax.microedition.lcdui.Graphics;

/**
 * A station of the café. Its upgrade step is 0 while locked; its sprite, one
 * per actor and upgrade in frameTable, places it: anchor 0 is where the
 * waitress stands, 1 the camera point, 2 where its product shows.
 */
public class Actor {

	/** Sprite of each actor per upgrade step. */
	static int[][] frameTable = new int[11][5];
	/** Draw pass of each actor: 0 back wall, 1 behind the waitress, 2 before her, 3 the window. */
	static int[] layerOrder = {0, 0, 0, 1, 3, 2, 1, 1, 2, 0, 0};
	/**
	 * Maps an actor index to the id that getId returns.
	 */
	private static final int[] stationIds = {0, 1, 2, 6, 7, 8, 5, 4, 3, 9, 10};
	private static boolean interactive = true;

	static {
		for (int i = 0; i < 11; ++i) {
			for (int j = 0; j < 5; ++j) {
				// Every upgrade step of actor i starts out with the same sprite id, 327800 + i.
				frameTable[i][j] = 327800 + i;
			}
		}
	}

	int kind;
	int step;
	int state;
	int elapsed;
	int alpha = 255;
	int difficulty;
	Frame sprite;
	Frame animation;
	private boolean selected;
	private boolean shown = true;
	private int flashTimer;

	/** While false (a station intro runs) no station shows the focus. */
	public static void setInteractive(boolean on) {
		interactive = on;
	}

	public void start(int index) {
		this.kind = index;
	}

	/** Loads the sprites of the current upgrade. */
	public void resetFrame() {
		// Step must be 1 to 5: step 0 gives index -1, and a step above 5 runs past the five
		// columns.
		int id = frameTable[this.kind][this.step - 1];
		this.sprite = Effects.load(id);
		this.animation = Effects.createFrame(new int[] {id, id});
	}

	public void init() {
		if (this.step >= 1) {
			resetFrame();
		}
	}

	/** Back to idle for a new day. */
	public void reset() {
		setMode(0);
		this.flashTimer = 0;
	}

	public int update(int dt) {
		this.elapsed += dt;
		// Floors at 0, so flashTimer never goes negative.
		this.flashTimer = Math.max(0, this.flashTimer - dt);
		if (this.animation != null) {
			this.animation.update(dt);
		}
		return 0;
	}

	public final int getState() {
		return this.state;
	}

	public final void setMode(int mode) {
		this.state = mode;
		this.elapsed = 0;
	}

	public final int getType() {
		return this.kind;
	}

	public final int getId() {
		return stationIds[this.kind];
	}

	public final Integer getFrameKey() {
		// A locked station (step 0) still gets the first upgrade's sprite key.
		return new Integer(frameTable[this.kind][Math.max(this.step, 1) - 1]);
	}

	/** First anchor of this station in its frame. */
	public final int getFrameIndex() {
		return 0;
	}

	public final boolean isEnabled() {
		return this.step > 0;
	}

	public final void unlock() {
		this.step++;
	}

	public final int getStep() {
		return this.step;
	}

	public final void setStep(int step) {
		this.step = step;
	}

	/** Rows of the intro overlay. */
	public final int getOverlayRows() {
		return Math.min(this.step + 1, 4);
	}

	/** Whether the station was unlocked at this level. */
	public final boolean hasIntro() {
		return this.step == 1;
	}

	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isSelected() {
		return this.selected;
	}

	public final void setEnabled(boolean shown) {
		this.shown = shown;
	}

	public final Frame getSprite() {
		return this.sprite;
	}

	/** Blinks the station: it cannot be used now. */
	public final void flashBlocked() {
		this.flashTimer = 600;
	}

	public void playUse() {
		// Needs animation, which only resetFrame sets; a station never framed throws here.
		this.animation.setAnimation(1, 1, true);
	}

	public void setRushing(boolean rushing) {
	}

	public final void setDifficulty(int tier) {
		this.difficulty = tier;
	}

	public void paint(Graphics g, int x, int y, boolean hud) {
		if (this.step == 0 || this.sprite == null) {
			return;
		}
		// While flashing, the sprite is hidden when flashTimer / 100 is odd. The 600 ms of
		// flashBlocked give three blinks.
		if (this.shown && this.alpha > 0 && this.flashTimer / 100 % 2 == 0) {
			paintBackground(g, x, y);
		}
		// No focus cursor while the station is in state 4.
		if (hud && interactive && this.selected && this.state != 4) {
			GameScreen.cursorSprite.draw(g, x + this.sprite.getAnchor(1, 2), y + this.sprite.getAnchor(1, 3) - this.sprite.bounds[3]);
		}
	}

	protected void paintBackground(Graphics g, int x, int y) {
		this.animation.drawAnimated(g, x, y, this.elapsed);
	}
}
