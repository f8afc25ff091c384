/*
 * Drives the on-screen figure of one Fighter in battle. update advances a short motion sequence
 * (animState stepped by animStep) that yields horizontal shake offsets or a vertical hover offset.
 * render picks a sprite frame and position from the separate positional state. renderOverlay draws
 * extras above the sprite, such as floating HP/SP change numbers and status icons. render writes
 * drawX, drawY and ticks, which renderOverlay reuses, so render should run first in each frame for
 * the icons to follow the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedActor {
    /**
     * Fighter whose flags (isEnemy, knockedOut, lastHpChange, lastSpChange and statuses) steer
     * both the motion and the drawing.
     */
    private Fighter owner;
    /**
     * Only enemies react to this flag in render; a player actor is drawn regardless.
     */
    public boolean visible = true;
    public int x;
    public int y;
    /**
     * Horizontal shake set by update and added to drawX; setPosition and setAnimation reset it to
     * 0.
     */
    public int offsetX;
    private int velocityY;
    /**
     * Vertical lift used only by renderOverlay, taken from jumpOffsets while animState is 5, so
     * the floating numbers rise while the body stays still.
     */
    private int hoffY;
    /**
     * Selects which sequence update runs; animStep indexes that sequence and grows by one per
     * update call.
     */
    private int animState;
    private int animStep;
    /**
     * Per-step x offsets for animState 1, a shake that shrinks to zero; the table length of 9 sets
     * how many updates the shake lasts.
     */
    private static byte[] bounceOffsets = new byte[]{3, -2, 2, -1, 1, 0, 0, 0, 0};
    private static byte[] wobbleOffsets = new byte[]{1, -1, 1, -1, 1, -1, 0};
    /**
     * Per-step hoffY for animState 5; negative values lift the number up to 13 pixels and then let
     * it drop back.
     */
    private static byte[] jumpOffsets = new byte[]{0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};
    /**
     * Per-frame x step for positional state 1, read by render with frame as the index and
     * subtracted from baseX for enemies.
     */
    private static byte[] hopOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 0, 0, 0};
    /**
     * Only the length of this table is read: it sets animState 4 to five steps and decides the
     * overlay frame.
     */
    private static byte[] idleOffsets = new byte[]{0, 0, 0, 0, 0};
    /**
     * Positional mode read by render: 0 and 6 draw at x,y, while 1, 2, 3, 4 and 7 draw relative to
     * baseX, baseY.
     */
    public int state = 0;
    public int baseX;
    public int baseY;
    public int row;
    public int slot;
    /**
     * Chooses which value the animState 5 overlay shows: false shows lastHpChange, true shows
     * lastSpChange.
     */
    private boolean showingSp;
    /**
     * Step counter for positional states 1 and 6, advanced by render rather than update.
     */
    public int frame;
    private int pauseTimer = 0;
    /**
     * Extra horizontal push that render shrinks by 2 per frame in states 0 and 6, clamped at 0.
     */
    private int target;
    /**
     * Counts renders while a hidden enemy blinks out; it is only ever increased here.
     */
    private int faceTimer;
    public boolean hurt = false;
    private int ticks = 0;
    /**
     * Frame size cached from the first sprite loaded, then reused to centre the sprite and place
     * the overlays.
     */
    private int spriteWidth = 0;
    public int spriteHeight = 0;
    private int drawX;
    private int drawY;
    private int[] cooldowns = new int[19];

    public AnimatedActor(Fighter owner) {
        this.owner = owner;
    }

    /**
     * Moves the anchor and clears the leftover shake and hover, but leaves animState running.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.offsetX = 0;
        this.velocityY = 0;
        this.hoffY = 0;
    }

    /**
     * Restarts at step 0 and clears showingSp, so animState 5 decides afresh which number to show
     * first.
     */
    public final void setAnimation(int animState) {
        this.animState = animState;
        this.animStep = 0;
        this.offsetX = 0;
        this.velocityY = 0;
        this.showingSp = false;
    }

    /**
     * Advances the motion by one step and returns true only once it has settled (animState 0) and
     * the positional state is not the pause state 7.
     */
    public final boolean update() {
        switch(this.animState) {
        case 0:
            this.offsetX = 0;
            this.velocityY = 0;
            break;
        case 1:
            // Past the end of the table the actor returns to state 0. The increment below still
            // runs, so animStep ends at 1, which state 0 ignores.
            if (this.animStep < bounceOffsets.length) {
                this.offsetX = bounceOffsets[this.animStep];
                // Mirrored for enemies: step 0 gives +3 for a player and -3 for an enemy.
                this.offsetX = this.owner.isEnemy ? -this.offsetX : this.offsetX;
                this.velocityY = 0;
            } else {
                this.setAnimation(0);
            }
            break;
        case 2:
            if (this.animStep < wobbleOffsets.length) {
                this.offsetX = wobbleOffsets[this.animStep];
                this.offsetX = this.owner.isEnemy ? -this.offsetX : this.offsetX;
                this.velocityY = 0;
            } else {
                this.setAnimation(0);
            }
            break;
        case 3:
            // Steps 0 to 3 stay at 0, steps 4 to 19 hold 26 pixels out (-26 for enemies), and step
            // 20 returns to state 0.
            if (this.animStep < 20) {
                this.offsetX = this.animStep > 3 ? (this.owner.isEnemy ? -26 : 26) : 0;
                this.velocityY = 0;
            } else {
                this.setAnimation(0);
            }
            break;
        case 4:
            if (this.animStep < idleOffsets.length) {
                this.offsetX = 0;
                this.velocityY = 0;
            } else {
                this.setAnimation(0);
            }
            break;
        case 5:
            if (this.animStep < jumpOffsets.length) {
                // When HP did not change, the first pass shows the SP number straight away.
                if (this.owner.lastHpChange == 0 && this.animStep == 0) {
                    this.showingSp = true;
                }

                // The break skips the replay check until the table is used up.
                this.hoffY = jumpOffsets[this.animStep];
                break;
            }

            // replay the jump once more for the second value
            if (!this.showingSp && this.owner.lastSpChange != 0) {
                this.showingSp = true;
                // The increment after the switch makes the replay read index 1, not 0. For one
                // update hoffY keeps the last table value, 0.
                this.animStep = 0;
                break;
            }

            // Reached after the replay, or when there is no SP change to show.
            this.setAnimation(0);
        }

        ++this.animStep;
        return this.animState == 0 && this.state != 7;
    }

    /**
     * Hidden enemies blink out. faceTimer runs 1..8, every third count is skipped, so draws happen
     * on counts 1, 2, 4, 5, 7 and 8, and after that nothing is drawn.
     */
    public final void render(Graphics g) {
        if (!this.visible && this.owner.isEnemy) {
            if (this.faceTimer > 7) {
                return;
            }

            ++this.faceTimer;
            if (this.faceTimer % 3 == 0) {
                return;
            }
        }

        Graphics out = g;
        AnimatedActor actor = this;
        // ticks grows only for frames that get past the blink check, and it paces both the idle
        // frame cycle and the overlay icons.
        ++actor.ticks;
        int shift = 0;
        actor.drawX = 0;
        actor.drawY = 0;
        // The sprite comes through ResourceCache on every call; its frame size is cached on the
        // first draw only.
        SpriteSheet sprite = ResourceCache.getImage(actor.owner.resourcePath, -1, -1, 1);
        if (actor.spriteWidth == 0) {
            actor.spriteWidth = sprite.getFrameWidth();
        }

        if (actor.spriteHeight == 0) {
            actor.spriteHeight = sprite.getFrameHeight();
        }

        int frameIndex = 0;
        // The sprite is anchored bottom-centre: drawX = anchor - width/2 and drawY = anchor -
        // height, so x=100 with a 40-wide frame gives drawX 80.
        switch(actor.state) {
        case 0:
            actor.baseX = 0;
            actor.baseY = 0;
            // A knocked-out player shows frame 3 and gets no push. Otherwise target decays, for
            // example 5, 3, 1, 0, with shift positive for enemies and negative for players.
            if (!actor.owner.isEnemy && actor.owner.knockedOut) {
                frameIndex = 3;
            } else {
                actor.target = actor.target - 2 >= 0 ? actor.target - 2 : 0;
                if (actor.owner.isEnemy) {
                    frameIndex = 0;
                    shift = actor.target;
                } else {
                    shift = -actor.target;
                    // While idle a player shows frame 0 for 10 ticks and frame 1 for 5 (ticks %
                    // 15); during shake states 1 and 2 it shows frame 2.
                    frameIndex = actor.animState != 1 && actor.animState != 2 ? (actor.ticks % 15 < 10 ? 0 : 1) : 2;
                }
            }

            actor.drawX = actor.x + actor.offsetX - actor.spriteWidth / 2;
            actor.drawY = actor.y - actor.spriteHeight;
            break;
        case 1:
            byte step;
            // Once frame passes the table the step is 0. For an enemy baseX moves 4 then 2 pixels
            // left on frames 9 and 10, a total of 6.
            if (actor.frame < hopOffsets.length) {
                step = hopOffsets[actor.frame];
            } else {
                step = 0;
            }

            if (actor.frame > 3 && actor.frame <= 7) {
                frameIndex = 1;
            } else {
                frameIndex = 0;
            }
            int moveX;
            if (actor.owner.isEnemy) {
                moveX = -step;
            } else {
                // A player neither moves nor changes frame in this state; only enemies show frame
                // 1 on frames 4 to 7.
                moveX = 0;
                frameIndex = 0;
            }
            actor.baseX += moveX;
            ++actor.frame;
            actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2;
            if (actor.owner.isEnemy) {
                // Enemies sit 20 pixels lower in this state.
                actor.drawY = actor.baseY - actor.spriteHeight + 20;
            } else {
                actor.drawY = actor.baseY - actor.spriteHeight;
            }
            break;
        case 2:
            actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2;
            actor.drawY = actor.baseY - actor.spriteHeight;
            if (actor.owner.isEnemy) {
                // Enemies are pushed 8 pixels right, and players use frame 1.
                actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2 + 8;
            }

            if (!actor.owner.isEnemy) {
                frameIndex = 1;
            }
            break;
        case 3:
            // Unlike state 2, a player is drawn 8 pixels left of the anchor here.
            actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2 - 8;
            actor.drawY = actor.baseY - actor.spriteHeight;
            if (actor.owner.isEnemy) {
                actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2 + 8;
            }

            if (!actor.owner.isEnemy) {
                frameIndex = 1;
            }
            break;
        case 4:
            actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2;
            actor.drawY = actor.baseY - actor.spriteHeight;
            break;
        // Same drawing as state 0, but it counts renders in frame and falls back to state 0 once
        // frame reaches 4.
        case 6:
            ++actor.frame;
            if (actor.frame >= 4) {
                actor.state = 0;
            }

            actor.baseX = 0;
            actor.baseY = 0;
            if (!actor.owner.isEnemy && actor.owner.knockedOut) {
                frameIndex = 3;
            } else {
                actor.target = actor.target - 2 >= 0 ? actor.target - 2 : 0;
                if (actor.owner.isEnemy) {
                    frameIndex = 0;
                    shift = actor.target;
                } else {
                    shift = -actor.target;
                    frameIndex = actor.animState != 1 && actor.animState != 2 ? (actor.ticks % 15 < 10 ? 0 : 1) : 2;
                }
            }

            actor.drawX = actor.x + actor.offsetX - actor.spriteWidth / 2;
            actor.drawY = actor.y - actor.spriteHeight;
            break;
        case 7:
            // Holds position for 6 renders (pauseTimer 1..6), then returns to state 0 and clears
            // the timer; update returns false meanwhile.
            ++actor.pauseTimer;
            if (actor.pauseTimer > 5) {
                actor.state = 0;
                actor.pauseTimer = 0;
            }

            actor.drawX = actor.baseX + actor.offsetX - actor.spriteWidth / 2;
            actor.drawY = actor.baseY - actor.spriteHeight;
        }

        // shift is applied only here and is not stored in drawX, so the overlays keep to the
        // unshifted position.
        sprite.drawFrame(out, frameIndex, actor.drawX + shift, actor.drawY);
    }

    /**
     * Draws effects that depend on the current motion and on the fighter's statuses, using
     * positions left by the last render.
     */
    public final void renderOverlay(Graphics g) {
        Graphics out = g;
        AnimatedActor actor = this;
        SpriteSheet sprite;
        switch(actor.animState) {
        case 4:
            sprite = ResourceCache.getImage(ResourceCache.pathOther105, -1, -1, 2);
            if (sprite != null) {
                // update ends animState 4 when animStep reaches 5, so frame 1 appears only on that
                // last step, drawn just before the state is cleared.
                int frameIndex = actor.animStep >= idleOffsets.length ? 1 : 0;
                int left = actor.x - sprite.getFrameWidth() / 2;
                // The hoffY used here is whatever the last jump left, 0 once a jump has run to its
                // end.
                int top = actor.y + actor.hoffY - 5 - 2 - sprite.getFrameHeight();
                sprite.drawFrame(out, frameIndex, left, top);
            }
            break;
        case 5:
            // The HP pass and the SP pass each load a different sprite for positive and negative
            // changes; the number follows hoffY upward.
            if (actor.owner.lastHpChange != 0 || actor.owner.lastSpChange != 0) {
                if (!actor.showingSp) {
                    if (actor.owner.lastHpChange > 0) {
                        sprite = ResourceCache.getImage(ResourceCache.pathOther53, -1, -1, 10);
                    } else {
                        sprite = ResourceCache.getImage(ResourceCache.pathOther52, -1, -1, 10);
                    }

                    Painter.drawSpriteNumber(actor.owner.lastHpChange, 1, sprite, out, actor.x, actor.y + actor.hoffY - 7);
                } else {
                    sprite = ResourceCache.getImage(actor.owner.lastSpChange > 0 ? ResourceCache.pathOther55 : ResourceCache.pathOther54, -1, -1, 10);
                    Painter.drawSpriteNumber(actor.owner.lastSpChange, 1, sprite, out, actor.x, actor.y + actor.hoffY - 7);
                }
            }
            break;
        }

        // Status icons show only while the fighter is up, stat 3 is above 0 and it has not fled;
        // enemies raise them by 3, players by 8.
        int raise = actor.owner.isEnemy ? 3 : 8;
        if (!actor.owner.knockedOut && actor.owner.getStat(3, 0) > 0 && !actor.owner.hasFled) {
            int shift = actor.owner.isEnemy ? -8 : 0;
            if (actor.owner.hasStatus(14)) {
                sprite = ResourceCache.getImage(ResourceCache.pathOther67, -1, -1, 3);
                // Over a 12-tick cycle, ticks 0 to 2 play frames 0, 1 and 2, ticks 3 to 6 hold
                // frame 2, and ticks 7 to 11 hide the icon.
                if (actor.ticks % 12 < 3) {
                    // Placed so its right edge is 28 pixels right of the sprite centre.
                    sprite.drawFrame(g, actor.ticks % 3, actor.drawX + actor.spriteWidth / 2 - sprite.getFrameWidth() + 28, actor.drawY + raise - sprite.getFrameHeight() + 3);
                } else if (actor.ticks % 12 < 7 && actor.ticks % 12 > 2) {
                    sprite.drawFrame(g, 2, actor.drawX + actor.spriteWidth / 2 - sprite.getFrameWidth() + 28, actor.drawY + raise - sprite.getFrameHeight() + 3);
                }
            }

            if (actor.owner.hasStatus(15)) {
                sprite = ResourceCache.getImage(ResourceCache.pathOther68, -1, -1, 3);
                if (actor.ticks % 12 < 3) {
                    // Placed 28 pixels left of the sprite centre, and 8 pixels higher for enemies
                    // through shift.
                    sprite.drawFrame(g, actor.ticks % 3, actor.drawX + actor.spriteWidth / 2 - 28, actor.drawY + raise + shift - sprite.getFrameHeight() + 3);
                } else if (actor.ticks % 12 < 7 && actor.ticks % 12 > 2) {
                    sprite.drawFrame(g, 2, actor.drawX + actor.spriteWidth / 2 - 28, actor.drawY + raise + shift - sprite.getFrameHeight() + 3);
                }
            }

        }
    }

    /**
     * True while any motion sequence other than 0 is running, including the last step before
     * update resets it.
     */
    public final boolean isAnimating() {
        return this.animState != 0;
    }

    /**
     * index must lie in 0..18, the size of the array.
     */
    public final void resetCooldown(int index) {
        this.cooldowns[index] = 0;
    }
}
