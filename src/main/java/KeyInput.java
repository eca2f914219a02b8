/*
 * Shows one on-screen key button that belongs to one of four slots and turns key presses into a
 * single result for the caller. Each paint marks the button visible and stamps the time; onKey and
 * poll ignore input when the last paint is more than 250 ms old. A press of the key for its own
 * slot plays the pressed animation, and the release plays the released one and stores a result.
 * Poll then hands that result out once and advances the animation.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyInput {
    /**
     * Set true by every paint, and set false once isShown finds the last paint too old.
     */
    private boolean active;
    private int x;
    private boolean disabled;
    private Frame pressedKey = null;
    private int cachedX;
    private int cachedY;
    /**
     * Slot number that decides which mapped key codes this button answers.
     */
    private int slot;
    private int hitWidth;
    private int maxFrameWidth;
    private int maxFrameHeight;
    /**
     * Time of the last setActive(true) in milliseconds; isShown compares against it.
     */
    private long lastPaintTime = 0L;
    private int action;
    private int posY;
    private boolean hasResult;
    /**
     * Reused for every result, so each poll returns the same array and the caller must read it
     * before the next poll.
     */
    private final int[] resultBuffer = new int[3];

    /**
     * setup must run before setDisabled, because setDisabled reads the animation of the frame that
     * setup creates.
     */
    public KeyInput(int x, int posY, int slot, int frame0, int frame1, int frame2) {
        this.x = x;
        this.posY = posY;
        this.setup(frame0, frame1, frame2);
        this.cachedX = this.x;
        this.cachedY = this.posY;
        this.cachedX = -1;
        this.cachedY = -1;
        this.slot = slot;
        this.setDisabled(false);
        this.setActive(false);
    }

    /**
     * Builds the frame only when none exists yet, records the largest frame width and height, then
     * starts animation 0; hitWidth ends up as the current frame's width.
     */
    private void setup(int frame0, int frame1, int frame2) {
        if (this.pressedKey == null) {
            this.pressedKey = Effects.createFrame(new int[]{frame0, frame1, frame2});
        }

        short frameCount = this.pressedKey.bounds[4];

        for (int i = 0; i < frameCount; ++i) {
            this.pressedKey.setFrame(i);
            short width = this.pressedKey.bounds[2];
            short height = this.pressedKey.bounds[3];
            if (width > this.maxFrameWidth) {
                this.maxFrameWidth = width;
            }

            if (height > this.maxFrameHeight) {
                this.maxFrameHeight = height;
            }
        }

        this.pressedKey.setAnimation(0, -1, false);
        this.hitWidth = this.pressedKey.getAnchor(0, 4);
        this.hitWidth = 0;
        if (this.hitWidth == 0) {
            this.hitWidth = this.pressedKey.bounds[2];
        }

    }

    /**
     * Painting counts as being shown: setActive(true) refreshes the timestamp that isShown checks.
     * A disabled button is forced to animation 2 on each paint.
     */
    public final void paint(Graphics g) {
        int x = this.x;
        int y = this.posY;
        if (this.cachedX != x || this.cachedY != y) {
            this.cachedX = x;
            this.cachedY = y;
        }

        this.setActive(true);
        if (this.disabled) {
            this.pressedKey.setAnimation(2, -1, false);
        }

        this.pressedKey.draw(g, x, y);
    }

    /**
     * Phase 0 is a press and phase 1 a release. Only a release stores a result, and action takes
     * the phase, so a stored action is always 1. Codes 50, 52, 54 and 56 select slots 2, 0, 1 and
     * 3; code 53 and any other code do nothing.
     */
    public final void onKey(int key, int phase) {
        if (this.disabled) {
            return;
        }

        if (this.active) {
            if (!this.isShown()) {
                return;
            }

            int number = Device.mapKey(key);
            if (phase == 0) {
                switch (number) {
                    case 50:
                        if (this.slot == 2) {
                            this.showPressed();
                            return;
                        }
                        break;
                    case 52:
                        if (this.slot == 0) {
                            this.showPressed();
                            return;
                        }
                        break;
                    case 53:
                        return;
                    case 54:
                        if (this.slot == 1) {
                            this.showPressed();
                            return;
                        }
                        break;
                    case 56:
                        if (this.slot == 3) {
                            this.showPressed();
                        }
                        break;
                    default:
                        break;
                }

                return;
            }

            if (phase == 1) {
                switch (number) {
                    case 50:
                        if (this.slot == 2) {
                            this.showReleased();
                            this.action = phase;
                            this.hasResult = true;
                            return;
                        }
                        break;
                    case 52:
                        if (this.slot == 0) {
                            this.showReleased();
                            this.action = phase;
                            this.hasResult = true;
                            return;
                        }
                        break;
                    case 53:
                        return;
                    case 54:
                        if (this.slot == 1) {
                            this.showReleased();
                            this.action = phase;
                            this.hasResult = true;
                            return;
                        }
                        break;
                    case 56:
                        if (this.slot == 3) {
                            this.showReleased();
                            this.action = phase;
                            this.hasResult = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isShown() {
        // More than 250 ms since the last paint deactivates the button, so input stays ignored
        // until it is painted again.
        if (Math.abs(System.currentTimeMillis()) - this.lastPaintTime > 250L) {
            this.setActive(false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns {1, slot, action} once after each stored release and null otherwise, including when
     * the button is inactive or stale.
     */
    public final int[] poll(int delta) {
        if (this.active) {
            if (!this.isShown()) {
                return null;
            }

            this.pressedKey.update(delta);
            if (this.hasResult) {
                this.hasResult = false;
                this.resultBuffer[0] = 1;
                this.resultBuffer[1] = this.slot;
                this.resultBuffer[2] = this.action;
                return this.resultBuffer;
            }
        }

        return null;
    }

    private void setActive(boolean active) {
        this.active = active;
        if (active) {
            this.lastPaintTime = Math.abs(System.currentTimeMillis());
        }

    }

    /**
     * Re-enabling moves the button out of the disabled animation 2 back to animation 0.
     */
    public final void setDisabled(boolean disabled) {
        if (!disabled && this.pressedKey.getAnimation() == 2) {
            this.pressedKey.setAnimation(0, -1, false);
        }

        this.disabled = disabled;
    }

    /**
     * Skips a restart when the pressed animation 1 is already set; the released animation in
     * showReleased works the same way.
     */
    private void showPressed() {
        if (!this.disabled && this.pressedKey.getAnimation() != 1) {
            this.pressedKey.setAnimation(1, -1, true);
        }

    }

    private void showReleased() {
        if (!this.disabled && this.pressedKey.getAnimation() != 0) {
            this.pressedKey.setAnimation(0, -1, true);
        }

    }
}
