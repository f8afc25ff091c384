/*
 * Moves an Actor tile by tile from key input as a TileChecker subclass. prepare starts a step.
 * reset decides after each step whether and where to walk next, or runs a key action. isClear
 * steers around a blocked tile, or stops and wakes the blocking actor. update checks triggers and
 * encounters once per finished step. The locked flag links them: prepare and isClear set it, and
 * reset clears it only when another step is taken. Facings 0 to 3 are up, right, down and left, so
 * (f + 2) % 4 is the opposite facing.
 */
package unnamed;

// handle actor move logic
public final class MoveAction extends TileChecker {
    public MoveAction(ScriptRunner context) {
        super(context);
    }

    // start displacement
    public final boolean prepare(Actor actor) {
        // Clears hit, any pending target and the sidestep direction before the superclass prepares
        // the move.
        actor.hit = false;
        actor.locked = true;
        // update event
        this.owner.tickScene();
        actor.hasTarget = false;
        actor.direction = -1;
        return super.prepare(actor);
    }

    // reset actor
    public final void reset(Actor actor) {
        // turn back after a hit
        if (actor.hit) {
            // One step the opposite way; facing 1, for example, becomes 3.
            actor.moveRemaining = 1;
            actor.facing = (byte) ((actor.facing + 2) % 4);
            actor.setFrameGroup(actor.facing);
            actor.setState((byte) 1);
            actor.hit = false;
            return;
        }
        // handle last action
        byte key = KeyInput.firstKeyDown();
        // Kept to detect a reversal while heading for a target.
        byte oldFacing = actor.facing;
        // can continue move
        actor.moveRemaining = 1;
        // Only actor type 0 opens view 1 on keys 7 or 1, and only it fires trigger 1 on key 0 when
        // setting 6 is enabled.
        if ((key == 7 || key == 1) && actor.typeId == 0) {
            this.owner.switchView(1, 0);
            actor.moveRemaining = 0;
            KeyInput.clearKeys();
        // find scene trigger
        } else if ((actor.typeId == 0) && (key == 0) && Settings.isEnabled((byte) 6)) {
            this.owner.pushCommands(new String[] { "trigger", String.valueOf(1) }, false);
            actor.moveRemaining = 0;
            KeyInput.clearKeys();
        } else if ((key == 9) && Settings.isEnabled((byte) 4) && Settings.hasOption((byte) 4, 0)) {
            if (ResourceCache.isToggled(21)) {
                // The non-short-circuit | evaluates both sides; the branch runs when flag 351 is
                // off or isEnabled(4, 0) holds.
                if (!ResourceCache.isToggled(351) | Settings.isEnabled((byte) 4, 0)) {
                    if (!this.owner.nfOpen) {
                        // can not hide
                        this.owner.showMessage(-1, 0, "本场景不能隐身", null, true);
                        this.owner.infoShown = true;
                    } else if (this.owner.nfOpen && !this.owner.spriteSwapped) {
                        // use transparent model
                        actor.imagePath = "/sprite/199";
                        this.owner.spriteSwapped = true;
                    } else if (this.owner.spriteSwapped) {
                        actor.imagePath = this.owner.playerSprite;
                        this.owner.spriteSwapped = false;
                    }
                } else if (!Settings.isEnabled((byte) 4, 0)) {
                    // With flag 351 set and the setting off, debug mode only shows a message;
                    // otherwise fight 4 starts.
                    if (FighterTable.debugMode) {
                        this.owner.showMessage(-1, 0, "隐身斗篷没有开启!", null, true);
                        this.owner.infoShown = true;
                    } else {
                        this.owner.beginFight(4, new int[] { 0 });
                    }
                }
            }
            actor.moveRemaining = 0;
            KeyInput.clearKeys();
        } else if (key == 2) {
            actor.facing = 0;
        } else if (key == 5) {
            actor.facing = 1;
        } else if (key == 3) {
            actor.facing = 2;
        } else if (key == 4) {
            actor.facing = 3;
        } else if (!actor.hasTarget) {
            // not move
            actor.moveRemaining = 0;
        }
        if (actor.hasTarget) {
            // turned back while heading for a target
            if (actor.facing == (oldFacing + 2) % 4) {
                // remove target
                actor.hasTarget = false;
                // reset actor face
                actor.facing = oldFacing;
                actor.moveRemaining = 0;
                KeyInput.clearKeys();
            }
        }
        // step
        if (actor.direction >= 0) {
            // set face
            actor.facing = actor.direction;
            // A sidestep in isClear saved the original facing in direction, so the actor turns
            // back to it and takes one more step.
            actor.moveRemaining = 1;
            actor.direction = -1;
        }
        // not move
        if (actor.moveRemaining == 0) {
            actor.setState((byte) 0);
            return;
        }
        // Clearing locked lets update run its trigger and encounter checks after this step.
        actor.setState((byte) 1);
        actor.setFrameGroup(actor.facing);
        actor.locked = false;
    }

    /**
     * blocker is the id of the actor in the way, or negative when no actor blocks; returns true
     * only when a sidestep was set up.
     */
    public final boolean isClear(Actor actor, int blocker) {
        byte dir = -1;
        // nobody blocked
        if (blocker < 0) {
            Actor mover = actor;
            // get actor location
            int col = actor.tileCol;
            int row = actor.tileRow;
            // try find available dir
            int sideA = -1;
            int sideB = -1;
            switch (mover.facing) {
                // find side tiles
                case 0:
                    // is available tile?
                    if (mover.world.isWalkable(mover, col - 1, row) && mover.world.isWalkable(mover, (col - 1), (row - 1))) sideA = 3;
                    if (mover.world.isWalkable(mover, col + 1, row) && mover.world.isWalkable(mover, col + 1, row - 1)) sideB = 1;
                    break;
                case 1:
                    if (mover.world.isWalkable(mover, col, (row - 1)) && mover.world.isWalkable(mover, (col + 1), (row - 1))) sideA = 0;
                    if (mover.world.isWalkable(mover, col, row + 1) && mover.world.isWalkable(mover, (col + 1), row + 1)) sideB = 2;
                    break;
                case 2:
                    if (mover.world.isWalkable(mover, col + 1, row) && mover.world.isWalkable(mover, col + 1, row + 1)) sideA = 1;
                    if (mover.world.isWalkable(mover, col - 1, row) && mover.world.isWalkable(mover, (col - 1), (row + 1))) sideB = 3;
                    break;
                case 3:
                    if (mover.world.isWalkable(mover, col, row + 1) && mover.world.isWalkable(mover, (col - 1), (row + 1))) sideA = 2;
                    if (mover.world.isWalkable(mover, col, (row - 1)) && mover.world.isWalkable(mover, (col - 1), (row - 1))) sideB = 0;
                    break;
                default:
                    break;
            }
            // try other dir
            if ((sideA < 0) && (sideB < 0)) { // all dirs were occupied
                // not move
                dir = -1;
            } else {
                // get dir that step
                dir = (byte) Math.max(sideA, sideB);
            }
            // step
            if (dir >= 0) {
                // retain old dir
                actor.direction = actor.facing;
                actor.facing = dir;
                actor.moving = false;
                // animation
                actor.setFrameGroup(dir);
                return true;
            }
        }
        // hit actor or no way around
        if (blocker >= 0 || dir < 0) {
            actor.hasTarget = false;
            actor.locked = true;
            // is not walking
            actor.setState((byte) 0);
        }
        // hit actor
        Actor target;
        // The blocking actor is started facing the mover, opposite to the mover's facing, and only
        // if it has an action script.
        if (blocker >= 0 && (target = owner.sceneScreen.findSpriteById(blocker)).actionScript != null) {
            // active the actor
            owner.startSpriteAction(blocker, (actor.facing + 2) % 4);
        }
        return false;
    }

    // after a step
    public final void update(Actor actor) {
        if (!actor.locked) {
            actor.locked = true;
            // find trigger
            if (owner.tryTrigger(actor.tileCol, actor.tileRow)) {
                actor.hasTarget = false;
                actor.direction = -1;
                KeyInput.clearKeys();
                return;
            }
            // find encounter
            owner.maybeStartEncounter();
        }
    }
}
