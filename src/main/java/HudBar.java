import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Numbers and coins that float up from the café: kind 0 a combo count, 1 points,
 * 2 a coin flying to the score tray, 9 a penalty, 10-13 a customer's mood,
 * 15 a rush spark. ParticleField reuses the particle table for fireworks.
 */
public class HudBar {

	/** Time the banner waits for coins still in flight. */
	static int maxDelay = 1000;
	/** Delay of the first coin of a tip. */
	static int baseDelay = 300;
	static GameScreen view;
	/**
	 * A popup lives this many ms after its delay; a coin also takes exactly this long to reach its
	 * target.
	 */
	private static final int LIFE = 900;

	/** Per particle: x, y, kind (-1 free), value (a coin's target), age (ms, negative while delayed). */
	int[][] particles;
	private final int offsetY;

	/** Mode 0 the HUD's popups, 1 the particle field; offsetY is where the café starts on the screen. */
	public HudBar(int mode, int capacity, int offsetY) {
		this.offsetY = offsetY;
		this.particles = new int[capacity][5];
		for (int i = 0; i < capacity; ++i) {
			// Kind -1 marks a free slot.
			this.particles[i][2] = -1;
		}
	}

	public static void bind(GameScreen screen) {
		view = screen;
	}

	public void clear() {
		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i][2] = -1;
		}
	}

	/** A popup at a café position, shown at once. */
	public final void spawn(int kind, int x, int y, int value) {
		spawnDelayed(kind, x, y, value, 0);
	}

	/** A popup that starts after the delay; a coin's value is its target, x + y * screen width. */
	public final void spawnDelayed(int kind, int x, int y, int value, int delay) {
		for (int i = 0; i < this.particles.length; ++i) {
			int[] p = this.particles[i];
			if (p[2] == -1) {
				// The scroll offset is added once here; paint draws the stored position as it is.
				p[0] = x + view.getScrollX();
				p[1] = y + view.getScrollY();
				p[2] = kind;
				p[3] = value;
				// A negative age keeps the popup hidden in paint until the delay has passed.
				p[4] = -delay;
				// When every slot is taken the popup is dropped.
				return;
			}
		}
	}

	/** Ages the popups; returns 2 when a coin reached the tray. */
	public int update(int dt) {
		int result = 0;
		for (int i = 0; i < this.particles.length; ++i) {
			int[] p = this.particles[i];
			if (p[2] == -1) {
				continue;
			}
			p[4] += dt;
			if (p[4] >= LIFE) {
				// Returns 2 if any coin finished this frame, however many did.
				if (p[2] == 2) {
					result = 2;
				}
				p[2] = -1;
			}
		}
		return result;
	}

	/** Whether nothing is in flight. */
	public final boolean isIdle() {
		for (int i = 0; i < this.particles.length; ++i) {
			if (this.particles[i][2] != -1) {
				return false;
			}
		}
		return true;
	}

	/** Draws the popups, and the labels of the soft keys under the HUD. */
	public void paint(Graphics g) {
		Device.paintSoftKeys(g);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int width = Device.getWidth();
		for (int i = 0; i < this.particles.length; ++i) {
			int[] p = this.particles[i];
			if (p[2] == -1 || p[4] < 0) {
				continue;
			}
			// Rises 24 px over its life: 12 px at 450 ms.
			int rise = p[4] * 24 / LIFE;
			switch (p[2]) {
			case 0:
				g.setColor(0xffff00);
				g.drawString("x" + p[3], p[0], p[1] - rise, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 1:
			case 9:
				g.setColor(p[3] < 0 ? 0xff4040 : 0xffffff);
				g.drawString((p[3] < 0 ? "" : "+") + p[3], p[0], p[1] - rise, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 2: {
				// The coin moves linearly to its target, decoded from the value: width 240, value
				// 4810 gives x 10 and y 20 + offsetY.
				int x = p[0] + (p[3] % width - p[0]) * p[4] / LIFE;
				int y = p[1] + (p[3] / width + this.offsetY - p[1]) * p[4] / LIFE;
				g.setColor(0xffd000);
				g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
				break;
			}
			default:
				g.setColor(p[2] == 15 ? 0xffffff : 0xff8000);
				// value % 16 - 8 spreads sparks from -8 to 7 px around x for non-negative values.
				g.fillRect(p[0] + p[3] % 16 - 8, p[1] - rise, 2, 2);
				break;
			}
		}
	}
}
