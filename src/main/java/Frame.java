import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. Each animation is a sprite definition, res/&lt;id&gt; as
 * big-endian shorts: frame count, then per frame hotspot x, hotspot y, width,
 * height, duration in ms, anchor count and that many (x, y, w, h) anchors.
 * Art is not shipped: a missing definition is a blank 16 x 16 placeholder of
 * 16 frames, drawn as a one-pixel outline of its box.
 */
public final class Frame {

	private static Hashtable definitions;
	private static Vector pending;
	private static short[] placeholder;

	/** One sprite definition per animation. */
	public short[][] frames;
	/** Current frame: hotspot x, hotspot y, width, height, frame count. */
	public final short[] bounds = new short[5];
	public int currentFrame;
	private int animation;
	private int loops;
	private int time;
	private boolean done;
	private int offset;

	public Frame(short[][] frames, boolean loop) {
		this.frames = frames;
		setAnimation(0, loop ? -1 : 1, true);
	}

	public static void initCache() {
		definitions = new Hashtable();
		pending = new Vector();
		placeholder = new short[1 + 16 * 6];
		placeholder[0] = 16;
		for (int i = 0; i < 16; ++i) {
			placeholder[1 + i * 6 + 2] = 16;
			placeholder[1 + i * 6 + 3] = 16;
			placeholder[1 + i * 6 + 4] = 100;
		}
	}

	/** The definitions of the ids; deferred ones are filled by processPending. */
	public static short[][] loadFrames(int[] ids, boolean deferred) {
		if (definitions == null) {
			initCache();
		}
		short[][] result = new short[ids.length][];
		for (int i = 0; i < ids.length; ++i) {
			if (deferred) {
				result[i] = placeholder;
				pending.addElement(new Object[] {result, new Integer(i), new Integer(ids[i])});
			} else {
				result[i] = load(ids[i]);
			}
		}
		return result;
	}

	public static int pendingCount() {
		return pending == null ? 0 : pending.size();
	}

	/** Loads one deferred definition. */
	public static void processPending() {
		if (pendingCount() == 0) {
			return;
		}
		Object[] entry = (Object[]) pending.elementAt(0);
		pending.removeElementAt(0);
		((short[][]) entry[0])[((Integer) entry[1]).intValue()] = load(((Integer) entry[2]).intValue());
	}

	private static short[] load(int id) {
		Integer key = new Integer(id);
		short[] data = (short[]) definitions.get(key);
		if (data != null) {
			return data;
		}
		byte[] bytes = Device.loadBytes(id);
		if (bytes == null) {
			data = placeholder;
		} else {
			data = new short[bytes.length / 2];
			for (int i = 0; i < data.length; ++i) {
				data[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xFF);
			}
		}
		definitions.put(key, data);
		return data;
	}

	/** The image res/&lt;id&gt;.png, or a blank placeholder. */
	public static Image getImage(int id, int frame, int scale) {
		return Device.loadImage(id);
	}

	/** Starts an animation; loops -1 repeats it, restart false keeps it running. */
	public final void setAnimation(int animation, int loops, boolean restart) {
		animation = Math.min(Math.max(animation, 0), this.frames.length - 1);
		if (!restart && animation == this.animation && this.time > 0 && !this.done) {
			return;
		}
		this.animation = animation;
		this.loops = loops;
		this.time = 0;
		this.done = false;
		setFrame(0);
	}

	public final int getAnimation() {
		return this.animation;
	}

	public final void setFrame(int index) {
		short[] data = this.frames[this.animation];
		this.currentFrame = Math.min(Math.max(index, 0), data[0] - 1);
		int pos = 1;
		for (int i = 0; i < this.currentFrame; ++i) {
			pos += 6 + 4 * data[pos + 5];
		}
		this.offset = pos;
		this.bounds[0] = data[pos];
		this.bounds[1] = data[pos + 1];
		this.bounds[2] = data[pos + 2];
		this.bounds[3] = data[pos + 3];
		this.bounds[4] = data[0];
	}

	/** Length of the current animation in ms. */
	public final int getDuration() {
		short[] data = this.frames[this.animation];
		int total = 0;
		int pos = 1;
		for (int i = 0; i < data[0]; ++i) {
			total += data[pos + 4];
			pos += 6 + 4 * data[pos + 5];
		}
		return Math.max(total, 1);
	}

	/** Advances the animation clock. */
	public final void update(int dt) {
		this.time += dt;
		int total = getDuration();
		if (this.loops > 0 && this.time >= total * this.loops) {
			this.done = true;
			setFrame(this.bounds[4] - 1);
			return;
		}
		showTime(this.time % total);
	}

	public final boolean isDone() {
		return this.done;
	}

	private void showTime(int t) {
		short[] data = this.frames[this.animation];
		int pos = 1;
		for (int i = 0; i < data[0]; ++i) {
			t -= data[pos + 4];
			if (t < 0) {
				setFrame(i);
				return;
			}
			pos += 6 + 4 * data[pos + 5];
		}
		setFrame(data[0] - 1);
	}

	/** Field 2/3 x/y, 4/5 w/h of anchor box index of the current frame. */
	public final short getAnchor(int index, int field) {
		short[] data = this.frames[this.animation];
		if (index < data[this.offset + 5] && field >= 2 && field <= 5) {
			return data[this.offset + 6 + index * 4 + field - 2];
		}
		return (short) (field >= 4 ? 16 : 0);
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.bounds[2] > 0 && this.bounds[3] > 0) {
			g.setColor(0x808080);
			g.drawRect(x - this.bounds[0], y - this.bounds[1], this.bounds[2] - 1, this.bounds[3] - 1);
		}
	}

	/** Draws the frame shown at time t of the current animation. */
	public final void drawAnimated(Graphics g, int x, int y, int t) {
		showTime(t % getDuration());
		draw(g, x, y);
	}
}
