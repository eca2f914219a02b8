/*
 * Models one unit shown in a numbered slot: reset loads its sprites and fills its charge, update
 * moves it through numbered states and drains the charge, and paint draws the unit, its charge bar
 * and overlays from layout anchors. Reset must run before paint or update, because it sets
 * mainSprite and the charge that both read. The constructor loads every shared sprite once and
 * picks window or normal bar sprites from the type given to it. State 0 means inactive: update
 * returns at once and paint draws nothing. Most timed behaviour reads the timer field, which
 * setState zeroes on every transition.
 */
import javax.microedition.lcdui.Graphics;

public final class Character {
    /**
     * Selects the layout anchors: row 0+type for the unit and row 9+type for its bar; type 4 is
     * the window variant checked by isAtWindow.
     */
    int type;
    int stage;
    /**
     * Counts down by delta, so it is measured in milliseconds, with the level table row giving the
     * full value; at 0 or below the unit dies.
     */
    int charge;
    int state = 0;
    /**
     * Milliseconds since the last setState; it drives animation frames and the timed state changes
     * in update.
     */
    int timer;
    private int level;
    /**
     * Owned queue that reset refills from the caller's queue through copyFrom.
     */
    final ActionQueue order = new ActionQueue();
    private boolean highlighted;
    boolean dead;
    boolean flashing;
    boolean frozen;
    Frame mainSprite;
    private Frame damagedSprite;
    private Frame criticalSprite;
    private HighlightFrame chargeBar;
    private HighlightFrame[] frameSprites;
    Frame currentSprite;
    private Frame secondarySprite;
    /**
     * Static, so every constructor replaces it and all instances draw the set loaded last.
     */
    private static Frame[] shadowSprites;
    /**
     * Slide-in progress from 0 to 500 ms: update raises it while the unit is not leaving and
     * lowers it while it is.
     */
    int lightTimer;
    /**
     * Set to 300 or 0 on every update; paint draws the charge bar only while it is positive.
     */
    int warnTimer;
    /**
     * Set to 300 in state 4 until hasExploded and to 0 otherwise; while positive, paint draws the
     * charge-level frame.
     */
    private int fireTimer;
    private Frame bonusSprite;
    private Frame doubledBadge;
    private Frame state1Sprite;
    private Frame state2Sprite;
    private Frame doubledFlag;
    private Frame fallShadow;
    private Frame baseSprite;
    private Frame shieldSprite;
    private Frame humanBaseSprite;
    private Frame humanShieldSprite;
    boolean shielded;
    boolean paused;
    boolean finished;
    private boolean exitRequested = false;
    private boolean hasExploded = false;
    /**
     * Grows only while paused, not finished and in state 4; 8000 ms swaps the sprite and the
     * sprite's duration later ends in die.
     */
    int idleTimer;
    boolean doubled;
    /**
     * -1 until update decides on mood particles while leaving; a value of 1 adds a second burst
     * 500 ms after the first.
     */
    private int phase;
    private int phaseTimer;
    /**
     * Animation time of bonusSprite; any positive value starts it, and update clears it once it
     * passes the sprite's duration.
     */
    public int bonusTimer;

    /**
     * Window and normal sprites are chosen here from the constructor's type, so a later reset that
     * changes type keeps these bar sprites.
     */
    public Character(int type) {
        this.phase = -1;
        this.bonusTimer = 0;
        this.type = type;
        this.doubled = false;
        this.bonusSprite = Effects.load(262146);
        this.doubledBadge = Effects.load(262152);
        this.baseSprite = Effects.load(262168);
        this.shieldSprite = Effects.load(262178);
        this.state1Sprite = Effects.load(327730);
        this.state2Sprite = Effects.load(327732);
        this.doubledFlag = Effects.load(262164);
        this.fallShadow = Effects.load(524306);
        this.humanBaseSprite = Effects.load(262181);
        this.humanShieldSprite = Effects.load(262185);
        if (this.isAtWindow()) {
            this.chargeBar = new HighlightFrame(Effects.load(262183));
            this.currentSprite = this.humanBaseSprite;
            this.secondarySprite = this.humanShieldSprite;
        } else {
            this.chargeBar = new HighlightFrame(Effects.load(262175));
            this.currentSprite = this.baseSprite;
            this.secondarySprite = this.shieldSprite;
        }

        this.frameSprites = new HighlightFrame[3];
        shadowSprites = new Frame[3];
        this.shielded = false;
        this.frameSprites[0] = new HighlightFrame(Effects.load(327736));
        shadowSprites[0] = Effects.load(327734);
        this.frameSprites[1] = new HighlightFrame(Effects.load(327740));
        shadowSprites[1] = Effects.load(327738);
        this.frameSprites[2] = new HighlightFrame(Effects.load(327744));
        shadowSprites[2] = Effects.load(327742);
    }

    /**
     * Clears the exit flags, timers and phase so that a reused instance starts fresh for a new
     * stage and level.
     */
    public final void reset(int stage, ActionQueue source, int type, int level) {
        this.hasExploded = false;
        this.exitRequested = false;
        this.finished = false;
        this.paused = false;
        this.stage = stage;
        this.type = type;
        this.level = level;
        this.order.copyFrom(source);
        // Must follow the stage and level assignments, because getMaxCharge reads both to find the
        // full charge.
        this.charge = this.getMaxCharge();
        // Window units start inactive in state 0; the others start in state 6, which waits for the
        // slide-in.
        this.state = this.isAtWindow() ? 0 : 6;
        if (this.isAtWindow()) {
            this.mainSprite = Effects.load(589894);
            this.criticalSprite = null;
            this.damagedSprite = null;
        } else {
            // Each unitStats row holds one stage's values: columns 8 to 10 are sprite ids, column
            // 0+level is the full charge, and column 5 is the length of state 2.
            this.mainSprite = Effects.load(LevelData.unitStats[stage][8]);
            this.damagedSprite = Effects.load(LevelData.unitStats[stage][9]);
            this.criticalSprite = Effects.load(LevelData.unitStats[stage][10]);
        }

        this.timer = 0;
        this.warnTimer = 0;
        this.fireTimer = 0;
        this.lightTimer = 0;
        this.highlighted = false;
        this.flashing = false;
        this.dead = false;
        this.frozen = false;
        this.phase = -1;
    }

    /**
     * Unit anchors use layout row type and bar anchors use row 9+type, with columns 2 and 3 read
     * as x and y offsets from the given origin.
     */
    public final void paint(Graphics g, int x, int y, Frame layout) {
        if (this.isActive()) {
            int unitX = x + layout.getAnchor(0 + this.type, 2);
            int unitY = y + layout.getAnchor(0 + this.type, 3);
            int barX = x + layout.getAnchor(9 + this.type, 2);
            int barY = y + layout.getAnchor(9 + this.type, 3);
            if (this.lightTimer > 0) {
                if (this.lightTimer < 500) {
                    // slides in from the side while the light timer fills up
                    int slide = (this.mainSprite.bounds[2] >> 1) * (this.lightTimer - 500) / 500;
                    Frame sprite = this.mainSprite;
                    // While sliding, the critical sprite appears only once the charge is used up.
                    if (this.charge <= 0 && this.criticalSprite != null) {
                        sprite = this.criticalSprite;
                    }

                    sprite.draw(g, unitX + slide, unitY);
                } else {
                    Frame sprite = this.mainSprite;
                    if (!this.paused) {
                        // Once fully in, a charge under 20000 shows the critical sprite and state
                        // 2 shows the damaged one; a paused unit keeps the main sprite.
                        if (this.charge < 20000 && this.criticalSprite != null) {
                            sprite = this.criticalSprite;
                        } else if (this.state == 2 && this.damagedSprite != null) {
                            sprite = this.damagedSprite;
                        }
                    }

                    this.fallShadow.draw(g, unitX, unitY);
                    sprite.drawAnimated(g, unitX, unitY, this.timer);
                }
            }

            // Stage 8 never shows the charge bar.
            if (this.warnTimer > 0 && this.stage != 8) {
                int barLeft = Math.max(this.currentSprite.bounds[0], barX);
                this.chargeBar.paint(g, barLeft, barY);
                Frame base = this.currentSprite;
                Frame shield = this.secondarySprite;
                // A window unit whose bar anchor is at or left of x 0 falls back to the normal
                // base sprite, and to the normal shield when shielded.
                if (this.isAtWindow() && barX <= 0) {
                    if (this.shielded) {
                        shield = this.shieldSprite;
                    }

                    base = this.baseSprite;
                    barLeft = Math.max(base.bounds[0], barX);
                }

                if (this.shielded && !this.highlighted) {
                    shield.drawAnimated(g, barLeft, barY, this.timer);
                }

                int frameTime = this.timer;
                // Above 20000 charge the base sprite is held at animation time 0.
                if (this.charge > 20000) {
                    frameTime = 0;
                }

                base.drawAnimated(g, barLeft, barY, frameTime);
                int fillX = barLeft + this.currentSprite.getAnchor(0, 2);
                int fillY = barY + this.currentSprite.getAnchor(0, 3);
                short fillWidth = this.currentSprite.getAnchor(0, 4);
                short fillHeight = this.currentSprite.getAnchor(0, 5);
                g.setColor(255, 255, 255);
                int maxCharge = this.getMaxCharge();
                // Fill height scales with the charge: a 30 px fill area with 15000 of 30000 charge
                // draws 15 px.
                g.fillRect(fillX, fillY, fillWidth, this.charge * fillHeight / maxCharge);
                if (this.highlighted) {
                    GameScreen.cursorSprite.draw(g, barLeft, barY - this.currentSprite.bounds[3]);
                }

                // State 7 skips the state overlays, the doubled flag and the bonus animation.
                if (this.state != 7) {
                    switch (this.state) {
                        case 1:
                            this.state1Sprite.draw(g, barLeft, barY);
                            break;
                        case 2:
                            this.state2Sprite.drawAnimated(g, barLeft, barY, this.timer);
                            break;
                        case 3:
                            // blinks during the first 900 ms
                            if (this.timer < 900 && this.timer % 300 <= 100) {
                                break;
                            }

                            this.order.draw(g, barLeft, barY);
                            break;
                        default:
                            break;
                    }

                    if (this.doubled) {
                        this.doubledFlag.drawAnimated(g, barLeft, barY, this.timer);
                    }

                    if (this.bonusTimer > 0) {
                        this.bonusSprite.drawAnimated(g, barLeft, barY, this.bonusTimer);
                    }
                }
            }

            if (this.isAtWindow() && this.flashing) {
                this.order.draw(g, barX, barY);
            }

            // The fire frame and shadow are chosen by charge level through getFrameIndex.
            if (this.fireTimer > 0) {
                int index = this.getFrameIndex();
                shadowSprites[index].draw(g, barX, barY);
                this.frameSprites[index].paint(g, barX, barY);
                if (this.doubled) {
                    this.doubledBadge.drawAnimated(g, barX, barY, this.timer);
                }

                if (this.bonusTimer > 0) {
                    this.bonusSprite.drawAnimated(g, barX, barY, this.bonusTimer);
                }

                if (this.highlighted) {
                    GameScreen.cursorSprite.draw(g, barX, barY - shadowSprites[index].bounds[3]);
                }
            }
        }

    }

    /**
     * Leaving state 0 early also stops the timer, so an inactive unit does not age.
     */
    public final void update(int delta, HudBar particles) {
        if (this.state == 0) {
            return;
        }

        // At 8000 ms idle, the sprite swaps once by reference and the timer restarts; from 8800 ms
        // hasExploded stops the fire frame, and after the new sprite's duration die ends the unit.
        if (this.paused && !this.finished && this.state == 4) {
            this.idleTimer += delta;
            if (this.idleTimer >= 8000) {
                if (this.mainSprite != Effects.load(1245216)) {
                    this.mainSprite = Effects.load(1245216);
                    this.timer = 0;
                } else {
                    if (this.idleTimer >= 8800) {
                        this.hasExploded = true;
                    }

                    if (this.idleTimer >= 8000 + this.mainSprite.getDuration()) {
                        this.die();
                    }
                }
            }
        }

        this.timer += delta;
        // While paused, only exitRequested counts as leaving; otherwise states 4 and 7 leave, and
        // so do states 8 and 3 for a window unit.
        boolean leaving = this.paused
                ? this.exitRequested
                : this.state == 4 || this.state == 7 || this.isAtWindow() && (this.state == 8 || this.state == 3);
        if (leaving) {
            this.lightTimer = Math.max(this.lightTimer - delta, 0);
            // A normal unit always reaches the mood logic here; a window unit reaches it only
            // while it is still sliding out.
            if (!this.isAtWindow() || this.lightTimer > 0) {
                if (this.phase == -1) {
                    int maxCharge = this.getMaxCharge();
                    // Example with a full charge of 30000: the threshold is 18000. A charge of 0
                    // or less, or above 18000, gives phase 1 and two bursts 500 ms apart. Exactly
                    // 18000 gives one burst. A charge between these leaves phase at -1, so the
                    // check runs again on the next update. Stages 8 and 6 set phase 0 with no
                    // burst.
                    int threshold = maxCharge * 60 / 100;
                    if (this.charge <= 0 || this.charge >= threshold) {
                        if (this.stage != 8 && this.stage != 6) {
                            if (this.charge <= 0) {
                                this.phase = 1;
                            } else if (this.charge > threshold) {
                                this.phase = 1;
                            } else {
                                this.phase = 0;
                            }

                            this.phaseTimer = 0;
                            this.spawnMood(particles);
                        } else {
                            this.phase = 0;
                        }
                    }
                }

                if (this.phase > 0) {
                    this.phaseTimer += delta;
                    if (this.phaseTimer >= 500) {
                        --this.phase;
                        this.spawnMood(particles);
                    }
                }
            }

            // Leaving clears paused, so a pause lasts only until the next leaving frame.
            this.paused = false;
        } else {
            this.lightTimer = Math.min(this.lightTimer + delta, 500);
        }

        // The bar shows in every state except 4, 7, 10 and 6, and for a window unit also except 8
        // and 9.
        if (this.state != 4 && this.state != 7 && this.state != 10 && this.state != 6
                && (!this.isAtWindow() || this.state != 8 && this.state != 9)) {
            this.warnTimer = 300;
        } else {
            this.warnTimer = 0;
        }

        if (this.state == 4 && !this.hasExploded) {
            this.fireTimer = 300;
        } else {
            this.fireTimer = 0;
        }

        // State 6 waits until the slide-in is complete, then moves to 9 for a window unit or 1
        // otherwise; it returns before the drain, so the charge holds.
        if (this.state == 6) {
            int next = this.isAtWindow() ? 9 : 1;
            if (this.lightTimer >= 500) {
                this.setState(next);
            }

            return;
        }

        // State 7 becomes inactive only once the unit has slid fully out and no fire frame is
        // showing.
        if (this.state == 7) {
            if (this.lightTimer == 0 && this.fireTimer == 0) {
                this.setState(0);
            }

            return;
        }

        if (this.state == 1) {
            // In stage 8, state 1 times out to state 7 after 2000 ms; in other stages it falls
            // through to the drain.
            if (this.stage == 8 && this.timer >= 2000) {
                this.setState(7);
                return;
            }
        } else {
            // States 8, 9 and 6 return before the drain, so the charge does not fall in them.
            if (this.state == 8) {
                if (this.timer > 500) {
                    this.setState(6);
                }

                return;
            }

            if (this.state == 9) {
                if (this.timer > 2000) {
                    // After 2000 ms in state 9, a flashing unit moves to state 4 and stops
                    // flashing; any other unit leaves through state 7.
                    if (this.flashing) {
                        this.setState(4);
                        this.flashing = false;
                        return;
                    }

                    this.setState(7);
                }

                return;
            }

            if (this.state == 10 && this.timer > 3000) {
                this.setState(7);
            }
        }

        // Drains 1 charge per ms except in state 4 or while frozen. In stage 2, event 22 logs only
        // on the update that crosses 20000: 20010 minus a delta of 16 gives 19994.
        if (this.state != 4 && !this.frozen) {
            this.charge -= delta;
            if (this.stage == 2 && this.charge + delta >= 20000 && this.charge < 20000) {
                EventLogger.getInstance().log(22);
            }
        }

        // On death the charge clamps to 0, the event logs fire only for normal units, and the unit
        // goes to state 6 if it is a window unit or 7 otherwise.
        if (this.charge <= 0) {
            Device.vibrate();
            this.dead = true;
            if (!this.isAtWindow()) {
                if (this.stage == 5) {
                    EventLogger.getInstance().log(23);
                }

                EventLogger.getInstance().log(1);
            }

            this.charge = 0;
            if (this.isAtWindow()) {
                this.setState(6);
            } else {
                this.setState(7);
            }

            GameScreen.resetCounters();
        }

        // State 2 lasts the stage's column-5 time in ms, then becomes state 3, where paint shows
        // the blinking order.
        if (this.state == 2 && this.timer >= LevelData.unitStats[this.stage][5]) {
            this.setState(3);
        }

        if (this.bonusTimer > 0) {
            int duration = this.bonusSprite.getDuration();
            this.bonusTimer += delta;
            if (this.bonusTimer >= duration) {
                this.bonusTimer = 0;
            }
        }
    }

    /**
     * Every transition passes through here, so each timed state counts from its own entry.
     */
    public final void setState(int state) {
        this.state = state;
        this.timer = 0;
    }

    public final boolean isActive() {
        if (this.state != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getHeight() {
        return this.mainSprite != null ? this.mainSprite.bounds[3] : 0;
    }

    /**
     * Adds a percentage of the full charge, capped at full: 25 with a full charge of 30000 adds
     * 7500.
     */
    public final void addCharge(int percent) {
        int maxCharge = this.getMaxCharge();
        this.charge = Math.min(this.charge + percent * maxCharge / 100, maxCharge);
    }

    public final boolean isAtWindow() {
        if (this.type == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A kind 0 popup with an amount under 2 is dropped. The popup sits at the bar anchor in state
     * 4 or for a window unit; otherwise it sits at the unit anchor, raised by three quarters of
     * the sprite height for kind 0 or the full height for other kinds.
     */
    public final void spawnPopup(HudBar particles, int amount, int kind) {
        if (kind == 0 && amount < 2) {
            return;
        }

        Frame layout = Effects.load(327794);
        boolean atBar = this.state == 4 || this.isAtWindow();
        int offset = atBar ? 9 : 0;
        short x = layout.getAnchor(offset + this.type, 2);
        int y = layout.getAnchor(offset + this.type, 3);
        if (!atBar) {
            if (kind == 0) {
                y -= 3 * this.getHeight() / 4;
            } else {
                y -= this.getHeight();
            }
        }

        particles.spawn(kind, x, y, amount);
    }

    /**
     * Spawns count kind-2 particles at the bar anchor, each starting 100 ms after the one before
     * it from HudBar.baseDelay, with the value base + step * screen width.
     */
    public final void spawnCoins(HudBar particles, int count, int base, int step) {
        Frame layout = Effects.load(327794);
        short x = layout.getAnchor(9 + this.type, 2);
        short y = layout.getAnchor(9 + this.type, 3);

        for (int i = 0; i < count; ++i) {
            particles.spawnDelayed(2, x, y, base + step * Device.getWidth(), HudBar.baseDelay + i * 100);
        }

    }

    /**
     * Passes the flag to the bar and all three frame sprites so that they draw highlighted
     * together with the cursor.
     */
    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        this.chargeBar.highlighted = highlighted;
        for (int i = 0; i < this.frameSprites.length; ++i) {
            this.frameSprites[i].highlighted = highlighted;
        }
    }

    /**
     * Above 60 % of full gives 2 and above 30 % gives 1, or 0 otherwise; with a full charge of
     * 30000, 20000 gives 2 and exactly 9000 gives 0.
     */
    private int getFrameIndex() {
        int index = 0;
        int maxCharge = this.getMaxCharge();
        if (this.charge > maxCharge * 60 / 100) {
            index = 2;
        } else if (this.charge > maxCharge * 30 / 100) {
            index = 1;
        }

        return index;
    }

    /**
     * exitRequested makes update treat the unit as leaving even while paused, so state 7 slides it
     * out and then turns it inactive.
     */
    public final void die() {
        this.exitRequested = true;
        this.setState(7);
    }

    /**
     * A dead unit adds 1 + Hud.random() % 3 to kind 10. The burst sits at the unit anchor shifted
     * by the same slide offset paint uses, at the sprite's top, with Hud.random() % 96 as the
     * amount.
     */
    private void spawnMood(HudBar particles) {
        this.phaseTimer = 0;
        int kind = 10;
        if (this.charge <= 0) {
            kind = 10 + (1 + Hud.random() % 3);
        }

        Frame layout = Effects.load(327794);
        short x = layout.getAnchor(0 + this.type, 2);
        short y = layout.getAnchor(0 + this.type, 3);
        particles.spawn(kind, x + (this.mainSprite.bounds[2] >> 1) * (this.lightTimer - 500) / 500,
                y - this.mainSprite.bounds[3], Hud.random() % 96);
    }

    /**
     * Reads column 0+level of the stage's row; doubled halves it with integer division, so 30001
     * becomes 15000.
     */
    public final int getMaxCharge() {
        int maxCharge = LevelData.unitStats[this.stage][0 + this.level];
        if (this.doubled) {
            maxCharge /= 2;
        }

        return maxCharge;
    }
}
