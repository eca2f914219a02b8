/*
 * Draws short bursts of falling particles in four groups of twelve, using particle rows 0 to 47.
 * Reset arms each group's countdown, update spawns a burst wherever a countdown has run out while
 * time remains, then moves the live particles with gravity, and paint scales them onto the screen.
 * Positions are fixed point (value << 8) in a 512-unit space that paint stretches to the screen
 * size. Mode 0 spawns along fixed edges and draws dots; other modes spawn inside the originX/spanX
 * and originY/spanY pixel area and draw stars offset by the view scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleField extends HudBar {
    private int mode;
    int originX;
    int originY;
    int spanX;
    int spanY;
    /**
     * Per group: [0] is the countdown in ms, [1] is 1 while alive and 0 otherwise, and [2] is the
     * lifetime given at spawn, which paint uses for frame progress.
     */
    private int[][] particleState = new int[4][3];
    /**
     * Set by update only when some group is alive; paint skips all drawing while it is false.
     */
    private boolean dirty;
    private int timeLeft;
    private Frame dotSprite = Effects.load(720924);
    private Frame starSprite = Effects.load(262158);

    public ParticleField() {
        super(1, 48, 0);
    }

    /**
     * Each group's first burst waits 300 ms plus Math.abs(Hud.random() % 300), which is under 600
     * ms.
     */
    public final void reset(int duration, int mode) {
        this.mode = mode;
        this.timeLeft = duration;

        for (int group = 0; group < 4; ++group) {
            this.particleState[group][1] = 0;
            this.particleState[group][0] = 300 + Math.abs(Hud.random() % 300);
        }

    }

    public final void clear() {
        for (int group = 0; group < 4; ++group) {
            this.particleState[group][1] = 0;
        }

        this.dirty = false;
        // -1 makes the next update return at once.
        this.timeLeft = -1;
    }

    private void spawnGroup(int group, int x, int y) {
        // Lifetime is 1000 plus Hud.random() % 1000 ms; it is kept in [2] so that paint can show
        // how far each particle has faded.
        this.particleState[group][0] = 1000 + Hud.random() % 1000;
        this.particleState[group][2] = this.particleState[group][0];
        int index = 0;
        int speed = 1000 + Hud.random() % 400 << 8;

        // each group owns 12 particles: 6 in a ring, 6 scattered
        for (int p = group * 12; p < (group + 1) * 12; ++index) {
            int velocityX;
            int velocityY;
            if (index < 6) {
                // The first six particles spread at evenly spaced angles (index * 512 / 12: 0, 42,
                // 85, 128, 170, 213), while the other six take random angles and speeds.
                int angle = (index << 9) / 12;
                int particleSpeed = speed + (Hud.random() % 100 << 8);
                velocityX = Hud.cos(angle) * particleSpeed;
                velocityY = Hud.sin(angle) * particleSpeed;
            } else {
                int angle = Math.abs(Hud.random()) % 256;
                int particleSpeed = 300 + Math.abs(Hud.random()) % 1200 << 8;
                velocityX = Hud.cos(angle) * particleSpeed;
                velocityY = Hud.sin(angle) * particleSpeed;
            }

            this.particles[p][0] = x << 8;
            this.particles[p][1] = y << 8;
            // The product of the trig value and the shifted speed is scaled down by 2^14 into a
            // velocity per second in the same fixed point as the position.
            this.particles[p][2] = velocityX >> 14;
            this.particles[p][3] = velocityY >> 14;
            ++p;
        }

        this.particleState[group][1] = 1;
    }

    public final int update(int delta) {
        this.timeLeft -= delta;
        if (this.timeLeft < 0) {
            this.dirty = false;
            return -1;
        } else {
            this.dirty = false;
            if (this.timeLeft > 0) {
                for (int group = 0; group < 4; ++group) {
                    if (this.particleState[group][0] <= 0) {
                        if (this.mode == 0) {
                            // Mode 0 picks one of four edges: for example, side 1 gives x = 448 +
                            // Hud.random() % 1 = 448 and y from 128 plus Hud.random() % 128.
                            int[] baseX = new int[]{64, 448, 64, 64};
                            int[] rangeX = new int[]{512, 1, 512, 1};
                            int[] baseY = new int[]{128, 128, 364, 128};
                            int[] rangeY = new int[]{1, 128, 1, 128};
                            int side = Hud.random() % 4;
                            this.spawnGroup(group, baseX[side] + Hud.random() % rangeX[side], baseY[side] + Hud.random() % rangeY[side]);
                        } else {
                            // Converts a pixel point in the span to 512 units: on a 240-wide
                            // screen, x 120 becomes (120 << 9) / 240 = 256.
                            this.spawnGroup(group, (this.originX + Hud.random() % this.spanX << 9) / Device.getWidth(), (this.originY + Hud.random() % this.spanY << 9) / Device.getHeight());
                        }
                    }
                }
            }

            for (int group = 0; group < 4; ++group) {
                this.particleState[group][0] -= delta;
                if (this.particleState[group][0] <= 0) {
                    this.particleState[group][1] = 0;
                }
                if (this.particleState[group][1] != 0) {
                    this.dirty = true;

                    for (int p = group * 12; p < (group + 1) * 12; ++p) {
                        this.particles[p][0] += this.particles[p][2] * delta / 1000;
                        // Gravity: the y velocity grows by 40 per ms and y also moves a fixed 40
                        // each step.
                        this.particles[p][1] += this.particles[p][3] * delta / 1000 + 40;
                        this.particles[p][3] += delta * 40;
                    }
                }
            }

            return -1;
        }
    }

    public final void paint(Graphics g) {
        if (!this.dirty) {
            return;
        }

        int width = Device.getWidth();
        int height = Device.getHeight();

        for (int p = 0; p < this.particles.length; ++p) {
            int group = p / 12;
            if (this.particleState[group][1] == 0) {
                // Adding 11 here plus the loop's ++ skips the rest of this dead group's twelve
                // rows.
                p += 11;
            } else {
                // Maps back to pixels: 256 units on a 240-wide screen gives 240 * 256 >> 9 = 120.
                int x = width * (this.particles[p][0] >> 8) >> 9;
                int y = height * (this.particles[p][1] >> 8) >> 9;
                Frame sprite;
                if (this.mode == 0) {
                    sprite = this.dotSprite;
                } else {
                    sprite = this.starSprite;
                    x += this.view.getScrollX();
                    y += this.view.getScrollY();
                }

                int lastFrame = sprite.bounds[4] - 1;
                // Frame runs from 0 at spawn to the last frame as the countdown reaches 0.
                sprite.setFrame(lastFrame - lastFrame * this.particleState[group][0] / this.particleState[group][2]);
                sprite.draw(g, x, y);
            }
        }

    }
}
