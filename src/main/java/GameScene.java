/*
 * Runs a timed wait and then a run by its character. begin picks a random wait and enters mode 1
 * when a queue is given (resetting the character with it) or mode 2 otherwise. While in mode 1 or
 * 2, update compares elapsed with the wait; once it is reached, it sets triggered, enters mode 4
 * and sets the character's state to 0. Mode 4 falls back to mode 0 after 5000 ms. advance moves
 * mode 1 to 3 (character state 3) and mode 2 to 5, and mode 3 becomes 4 once the character is no
 * longer active.
 */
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
		setMode(0);
		this.overlay = Effects.load(655375);
		this.pool = new Character(4);
	}

	public final void begin(ActionQueue queue, int param) {
		this.threshold = Hud.random() % 55000 + 5000;
		this.triggered = false;
		Device.prepareScene();
		if (queue != null) {
			this.pool.reset(param, queue, 4, 0);
			setMode(1);
		} else
			setMode(2);
	}

	public final void advance() {
		if (this.state == 1) {
			setMode(3);
			this.pool.setState(3);
		} else if (this.state == 2) {
			setMode(5);
		}
	}

	public final void onKey(int key) {}

	public final void onResume() {}

	public final void paint(Graphics gc, int vx, int vy, boolean hud) {
		// From mode 3 on, the scene is disabled only while the overlay and super.paint draw, then
		// enabled again.
		if (this.state >= 3) {
			setEnabled(false);
		}
		if (this.pool.state == 4) {
			hud = false;
		}
		if (this.overlay != null) {
			this.overlay.draw(gc, vx, vy);
		}
		super.paint(gc, vx, vy, hud);
		if (this.state >= 3) {
			setEnabled(true);
		}
	}

	protected final void paintBackground(Graphics gc, int vx, int vy) {
		animation.setFrame(0);
		animation.drawAnimated(
			gc,
			vx,
			vy,
			this.isWaiting() ? elapsed : 0
		);
	}

	public final int update(int dt) {
		super.update(dt);
		if (this.isWaiting()) {
			if (elapsed >= this.threshold) {
				this.triggered = true;
				setMode(4);
				this.pool.setState(0);
			}
			return 0;
		}
		if (this.state == 4) {
			if (elapsed >= 5000)
				setMode(0);
			return 0;
		}
		if (this.state == 3 && !this.pool.isActive())
			setMode(4);
		return 0;
	}

	private boolean isWaiting() {
		if (this.state != 1 && this.state != 2)
			return false;
		return true;
	}
}
