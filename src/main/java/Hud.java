import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, fixed-point trigonometry and small drawing helpers of the HUD.
 */
public final class Hud {

	/** Frame of the hint arrow drawn by drawHint. */
	public static Frame icon;
	private static Random generator = new Random();
	/** sin of a quarter turn in 64 steps, scaled by 16384. */
	private static int[] sine;

	public static void init() {
		generator = new Random(System.currentTimeMillis());
		sine = new int[65];
		for (int i = 0; i <= 64; ++i) {
			// 65 entries, so index 64 (a quarter turn, 16384) exists for the mirrored cases;
			// sine[32] = round(0.70711 * 16384) = 11585.
			sine[i] = (int) (Math.sin(i * Math.PI / 128.0) * 16384.0 + 0.5);
		}
	}

	/** Returns a random number >= 0. */
	public static int random() {
		// nextInt may be negative; the unsigned shift clears the sign bit, giving 0..2^31-1.
		return generator.nextInt() >>> 1;
	}

	/** Sine of an angle in 1/256 turns, scaled by 16384. */
	public static int sin(int angle) {
		if (sine == null) {
			init();
		}
		// Wraps at 256 turns, so negative angles work too: -64 & 255 = 192, giving -16384.
		angle &= 255;
		if (angle < 64) return sine[angle];
		if (angle < 128) return sine[128 - angle];
		if (angle < 192) return -sine[angle - 128];
		return -sine[256 - angle];
	}

	public static int cos(int angle) {
		return sin(angle + 64);
	}

	/** Direction from the origin to (dx, dy) as 0..65535 for a full turn. */
	public static int angle(int dy, int dx) {
		if (dx == 0 && dy == 0) return 0;
		double ax = Math.abs((double) dx);
		double ay = Math.abs((double) dy);
		double z = ax >= ay ? ay / ax : ax / ay;
		// atan(z) for 0 <= z <= 1, in turns
		double a = (z * Math.PI / 4 + 0.273 * z * (1 - z)) / (2 * Math.PI);
		// Folds the first-octant angle out to the full turn; dy = dx = 1 gives z = 1, a = 0.125,
		// so 8192.
		if (ay > ax) a = 0.25 - a;
		if (dx < 0) a = 0.5 - a;
		if (dy < 0) a = 1.0 - a;
		return (int) (a * 65536.0) & 0xFFFF;
	}

	public static int distance(int x1, int x2, int y1, int y2) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		// Squared as long so large differences do not overflow int before the square root.
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	public static void shuffle(int[] values) {
		for (int i = values.length - 1; i > 0; --i) {
			// Swaps each position with a random one at or below it, from the end down.
			int j = random() % (i + 1);
			int t = values[i];
			values[i] = values[j];
			values[j] = t;
		}
	}

	/** Fills a bar; the top rows of the given count are drawn lighter. */
	public static void fillBar(Graphics g, int x, int y, int w, int h, int rgb, int lightRows) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(rgb | 0x808080);
		g.fillRect(x, y, w, Math.min(lightRows, h));
	}

	/** Draws the hint arrow bouncing above (x, y) over time t in ms. */
	public static void drawHint(Graphics g, int x, int y, int t) {
		// One full sine turn per 1000 ms; the absolute value gives two bounces a second, 0 to 6
		// pixels high.
		int bounce = Math.abs(sin(t * 256 / 1000)) * 6 / 16384;
		icon.draw(g, x, y - bounce);
	}
}
