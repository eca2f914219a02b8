import javax.microedition.lcdui.Graphics;

/**
 * Scene that waits a random delay in phase 1 or 2 and then lets its
 * character run; the phase returns to 0 afterwards.
 */
final class GameScene extends Actor {

	/** Random wait in milliseconds, 5000 to 59999. */
	private int threshold;
	final Character pool;
	boolean triggered;
	boolean active = false;
	private Frame overlay;

	public GameScene() {
		setPhase(0);
		this.overlay = Resources.loadFrame(655375);
		this.pool = new Character(4);
	}

	public final void begin(ActionQueue queue, int param) {
		this.threshold = Rand.next() % 55000 + 5000;
		this.triggered = false;
		Util.prepareScene();
		if (queue != null) {
			this.pool.reset(param, queue, 4, 0);
			setPhase(1);
		} else
			setPhase(2);
	}

	public final void advance() {
		if (this.phase == 1) {
			setPhase(3);
			this.pool.setState(3);
		} else if (this.phase == 2) {
			setPhase(5);
		}
	}

	public final void onKey(int key) {}

	public final void onResume() {}

	public final void paint(Graphics gc, int vx, int vy, boolean hud) {
		if (this.phase >= 3) {
			setEnabled(false);
		}
		if (this.pool.state == 4) {
			hud = false;
		}
		if (this.overlay != null) {
			this.overlay.draw(gc, vx, vy);
		}
		super.paint(gc, vx, vy, hud);
		if (this.phase >= 3) {
			setEnabled(true);
		}
	}

	protected final void paintBackground(Graphics gc, int vx, int vy) {
		animation.setFrame(0);
		animation.drawTimed(
			gc,
			vx,
			vy,
			this.isActive() ? elapsed : 0
		);
	}

	public final int update(int dt) {
		super.update(dt);
		if (this.isActive()) {
			if (elapsed >= this.threshold) {
				this.triggered = true;
				setPhase(4);
				this.pool.setState(0);
			}
			return 0;
		}
		if (this.phase == 4) {
			if (elapsed >= 5000)
				setPhase(0);
			return 0;
		}
		if (this.phase == 3 && !this.pool.isActive())
			setPhase(4);
		return 0;
	}

	private boolean isActive() {
		if (this.phase != 1 && this.phase != 2)
			return false;
		return true;
	}
}
