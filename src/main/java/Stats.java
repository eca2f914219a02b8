import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Progress and the level map (step 29): the best score of each level, the
 * three bonus boards, play and bonus time, saved in record "progress". A won
 * level opens the next one; bonus board k opens when level 12(k+1) is won.
 */
public final class Stats {

	/**
	 * The record layout depends on this count; a shorter record stops reload early.
	 */
	private static final int LEVELS = LevelData.prices.length;
	private static final int BONUS = 3;
	private final int[] best = new int[LEVELS];
	private final boolean[] bonusWon = new boolean[BONUS];
	private int playTime;
	private int bonusTime;
	private int lastScore;
	/** Focused entry: levels, then the bonus boards. */
	private int selected;
	private int action = -1;

	public Stats() {
		reload();
	}

	/** Reads the saved progress. */
	public final void reload() {
		// Without a record all scores stay 0 and only the first level is open.
		byte[] data = Device.loadRecord("progress");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < LEVELS; ++i) {
				// Layout: LEVELS ints, BONUS booleans, then play and bonus time; it must match
				// save exactly.
				this.best[i] = in.readInt();
			}
			for (int i = 0; i < BONUS; ++i) {
				this.bonusWon[i] = in.readBoolean();
			}
			this.playTime = in.readInt();
			this.bonusTime = in.readInt();
		} catch (IOException e) {
		}
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < LEVELS; ++i) {
				out.writeInt(this.best[i]);
			}
			for (int i = 0; i < BONUS; ++i) {
				out.writeBoolean(this.bonusWon[i]);
			}
			out.writeInt(this.playTime);
			out.writeInt(this.bonusTime);
			Device.saveRecord("progress", bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	public final void clear() {
		for (int i = 0; i < LEVELS; ++i) {
			this.best[i] = 0;
		}
		for (int i = 0; i < BONUS; ++i) {
			this.bonusWon[i] = false;
		}
		this.playTime = 0;
		this.bonusTime = 0;
		this.selected = 0;
	}

	/** Levels won. */
	public final int getUnlockedCount() {
		int count = 0;
		// Counts won levels from the first and stops at the first level with no score.
		while (count < LEVELS && this.best[count] > 0) {
			++count;
		}
		return count;
	}

	private boolean isOpen(int entry) {
		if (entry < LEVELS) {
			// Levels are open up to one past the last won: with 3 won, entries 0-3.
			return entry <= getUnlockedCount();
		}
		// Bonus board k needs 12(k+1) won levels: the first at 12, the second at 24, the third at
		// 36.
		return getUnlockedCount() >= 12 * (entry - LEVELS + 1);
	}

	/** The chosen level, bonus boards from 1000. */
	public final int getLevel() {
		// The second bonus entry (LEVELS + 1) gives 1001.
		return this.selected < LEVELS ? this.selected : 1000 + this.selected - LEVELS;
	}

	/** The best score of the chosen level, 0 before its first win. */
	public final int getBestScore() {
		return this.selected < LEVELS ? this.best[this.selected] : 0;
	}

	/** Records a won day's score, or a won bonus board (which has no score), and saves. */
	public final void setResult(int result) {
		// A bonus board has no score, so the last score shown is 0.
		this.lastScore = this.selected < LEVELS ? result : 0;
		if (this.selected < LEVELS) {
			this.best[this.selected] = Math.max(this.best[this.selected], result);
			if (this.selected + 1 < LEVELS) {
				// Focus moves on to the next level after a win but stays on the last one.
				++this.selected;
			}
		} else {
			this.bonusWon[this.selected - LEVELS] = true;
		}
		save();
	}

	public final int getScore() {
		return this.lastScore;
	}

	/** Stars: one for each level won, one more for reaching its expert goal. */
	public final int getProgress() {
		int stars = 0;
		for (int i = 0; i < LEVELS; ++i) {
			if (this.best[i] > 0) ++stars;
			// Reaching the level's price gives the second star, so at most 2 * LEVELS.
			if (this.best[i] >= LevelData.prices[i]) ++stars;
		}
		return stars;
	}

	public final int getPlayTime() {
		return this.playTime;
	}

	public final void setPlayTime(int ms) {
		this.playTime = ms;
	}

	public final int getBonusTime() {
		return this.bonusTime;
	}

	public final void setBonusTime(int ms) {
		this.bonusTime = ms;
	}

	public final boolean isFirstBonusEarned() {
		return this.bonusWon[0];
	}

	public final boolean isSecondBonusEarned() {
		return this.bonusWon[1];
	}

	public final boolean isThirdBonusEarned() {
		return this.bonusWon[2];
	}

	/** Part 0 focuses the newest open level, part 1 saves the time played so far. */
	public final void loadStep(int part) {
		if (part == 0) {
			// Capped at the last level when every level is won.
			this.selected = Math.min(getUnlockedCount(), LEVELS - 1);
			this.action = -1;
		} else {
			save();
		}
	}

	/** -1 while the map shows, 13 when a level is chosen, 0 (the main menu) for back. */
	public final int update(int dt) {
		// Redrawn every frame; the soft keys are set anew each frame.
		MainCanvas.dirty = true;
		Device.clearSoftKeys();
		Device.setSoftKey(1, 0);
		Device.setSoftKey(5, 1);
		int result = this.action;
		this.action = -1;
		return result;
	}

	public final void handleKey(int key, int evt) {
		if (evt == 3) {
			// Command type 2 returns to the main menu; any other command chooses, as 53 does.
			this.action = Device.getCommandType(key) == 2 ? 0 : 13;
			return;
		}
		if (evt != 0) {
			return;
		}
		int count = LEVELS + BONUS;
		int step = 0;
		switch (Device.mapKey(key)) {
		// The map is 6 entries wide, so up and down move by 6.
		case 50: step = -6; break;
		case 52: step = -1; break;
		case 54: step = 1; break;
		case 56: step = 6; break;
		case 53: this.action = 13; return;
		}
		int next = this.selected + step;
		// Skips closed entries in the key's direction; if it runs off the map the focus stays
		// where it was.
		while (step != 0 && next >= 0 && next < count && !isOpen(next)) {
			next += step;
		}
		if (step != 0 && next >= 0 && next < count) {
			this.selected = next;
		}
	}

	public final void paint(Graphics g) {
		Widget.paintBackground(g);
		Object[] font = DCSweet.sharedResources;
		int w = Device.getWidth();
		int cell = w / 6;
		int line = Widget.getLineHeight(font);
		for (int i = 0; i < LEVELS + BONUS; ++i) {
			int x = i % 6 * cell;
			int y = 4 + i / 6 * (line + 6);
			// Gold once the expert goal is reached or the bonus is won, brown while open, dark
			// while closed.
			g.setColor(isOpen(i) ? ((i < LEVELS ? this.best[i] >= LevelData.prices[i] : this.bonusWon[i - LEVELS]) ? 0xd0a000 : 0x805030) : 0x402010);
			g.fillRect(x + 1, y, cell - 2, line + 4);
			if (i == this.selected) {
				g.setColor(0xffff00);
				g.drawRect(x + 1, y, cell - 3, line + 3);
			}
			Widget.drawText(font, g, i < LEVELS ? "" + (i + 1) : "B" + (i - LEVELS + 1), x + cell / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
		}
		Device.paintSoftKeys(g);
		if (this.selected < LEVELS) {
			Widget.drawText(font, g, LevelData.targets[this.selected] + " / " + this.best[this.selected], w / 2,
					Device.getHeight() - Device.getSoftKeyHeight() - line * 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
