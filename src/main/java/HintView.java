/*
 * Shows one text in a centred popup and reports through update when it closes: a widget event, a
 * press of key 53, or five seconds. show must run first, since update, paint and handleKey all use
 * the widget it builds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A popup with one text (the best score); OK, '5' or five seconds close it.
 */
public final class HintView {

	private static Widget view;
	private static int elapsed;
	private static boolean done;

	public static void show(String text) {
		view = new Widget();
		view.configure(1, 1, 3);
		view.setItem(0, 1, text, (javax.microedition.lcdui.Image[]) null, -1);
		view.softkeys[0] = 1;
		view.setType(4);
		int w = view.preferredWidth(Device.getWidth() * 9 / 10);
		int h = view.preferredHeight(w, Device.getHeight() / 2);
		// Centres the box: with a 240-wide screen and w 216, x is (240 - 216) >> 1 = 12.
		view.setBounds(Device.getWidth() - w >> 1, Device.getHeight() - h >> 1, w, h);
		view.show();
		elapsed = 0;
		done = false;
	}

	/** Non-zero once the popup is closed. */
	public static int update(int dt) {
		elapsed += dt;
		if (view.update(dt) != null || elapsed >= 5000) {
			done = true;
		}
		return done ? 1 : 0;
	}

	public static void paint(Graphics g) {
		Widget.paintBackground(g);
		view.paint(g);
		Device.paintSoftKeys(g);
	}

	public static void handleKey(int key, int evt) {
		if (evt == 0 && Device.mapKey(key) == 53) {
			done = true;
		}
		view.handleKey(key, evt);
	}
}
