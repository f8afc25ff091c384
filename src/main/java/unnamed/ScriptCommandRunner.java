/*
 * Runs an actor's movement script from its ring buffer of String[] commands. reset executes
 * commands until one starts a wait or a move, which only set facing, state and moveRemaining and
 * return, or until over sets scriptDone. Instant commands such as speed, turn, state, flags,
 * triggers and the pause counter run back to back within one call. isClear lets this checker treat
 * every tile as open.
 */
package unnamed;

public final class ScriptCommandRunner extends TileChecker {		// 事件命令处理器
    public ScriptCommandRunner(ScriptRunner runner) {
        super(runner);
    }

    public final void reset(Actor actor) {
        // Each pass consumes one command; a null script or a finished one stops the loop at once.
        while (actor.script != null && !actor.scriptDone) {
            RingBuffer buffer = actor.script;
            Object entry = buffer.items[buffer.head + buffer.generation];
            // generation is the cursor relative to head; it advances modulo the array length and
            // wraps to 0 once past size-1, so the script starts over after its last command.
            buffer.generation = (buffer.generation + 1) % buffer.items.length;
            if (buffer.generation > buffer.size - 1) {
                buffer.generation = 0;
            }
            String[] command;
            // Each entry must be a String[] with the name at 0 and, where used, a numeric argument
            // at 1; a non-number makes parseInt throw.
            if ((command = (String[]) entry)[0].equals("wait")) {
                int frames = Integer.parseInt(command[1]);
                // Facing 4 lies outside the four move directions the move commands set.
                actor.facing = 4;
                if (actor.autoMode) {
                    actor.setState((byte) 0);
                }
                actor.moveRemaining = (byte) frames;
                return;
            } else if (command[0].equals("xmove") || command[0].equals("xmoveto")) {
                int distance = Integer.parseInt(command[1]);
                // xmoveto turns an absolute column into a distance: target 5 from column 8 gives
                // -3, so facing 3 and 3 tiles to go. A distance of 0 faces 3 with nothing to move.
                if (command[0].equals("xmoveto")) {
                    distance -= actor.tileCol;
                }
                actor.facing = (distance > 0) ? (byte) 1 : (byte) 3;
                actor.setState((byte) 1);
                if (actor.autoMode) {
                    actor.setFrameGroup(actor.facing);
                }
                actor.moveRemaining = (byte) Math.abs(distance);
                return;
            } else if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
                int distance = Integer.parseInt(command[1]);
                if (command[0].equals("ymoveto")) {
                    distance -= actor.tileRow;
                }
                // Positive distances face 2, zero or negative ones face 0.
                actor.facing = (distance > 0) ? (byte) 2 : (byte) 0;
                actor.setState((byte) 1);
                if (actor.autoMode) {
                    actor.setFrameGroup(actor.facing);
                }
                actor.moveRemaining = (byte) Math.abs(distance);
                return;
            } else if (command[0].equals("setx") || command[0].equals("sety")) {
                int position = Integer.parseInt(command[1]);
                if (command[0].equals("setx")) {
                    // Jumps to the given column, keeping row and facing; moveTo restores the old
                    // tile first.
                    actor.moveTo(position, actor.tileRow, actor.facing);
                    return;
                }
                actor.moveTo(actor.tileCol, position, actor.facing);
                return;
            } else {
                if (command[0].equals("trigger")) {
                    int triggerId = Integer.parseInt(command[1]);
                    // Queues on the owning runner the commands ResourceCache.useToggle returns for
                    // this id.
                    this.owner.pushCommands(ResourceCache.useToggle(triggerId), false);
                } else if (command[0].equals("cspeed")) {
                    int speedIndex = Integer.parseInt(command[1]);
                    actor.moveSpeed = ProtocolConstants.moveSpeeds[speedIndex];
                } else if (command[0].equals("aspeed")) {
                    int speedIndex = Integer.parseInt(command[1]);
                    actor.animSpeed = ProtocolConstants.animSpeeds[speedIndex];
                } else if (command[0].equals("turn")) {
                    byte group = (byte)Integer.parseInt(command[1]);
                    actor.setFrameGroup(group);
                } else if (command[0].equals("state")) {
                    byte state = (byte)Integer.parseInt(command[1]);
                    actor.setState(state);
                } else if (command[0].equals("auto")) {
                    byte mode = (byte)Integer.parseInt(command[1]);
                    actor.autoMode = mode == 1;
                } else if (command[0].equals("free")) {
                    actor.freeMove = !command[1].equals("0");
                } else if (command[0].equals("pause")) {
                    // pause and continue only step the owner's pending counter, so they nest and
                    // must come in pairs.
                    this.owner.pending++;
                } else if (command[0].equals("continue")) {
                    this.owner.pending--;
                } else if (command[0].equals("action")) {
                    actor.setAction(actor.facing);
                } else if (command[0].equals("over")) {
                    // Facing takes the current frame group, so a final wait's 4 becomes a real
                    // direction again.
                    actor.facing = actor.frameGroup;
                    if (actor.autoMode) {
                        actor.setState((byte) 0);
                    }
                    actor.scriptDone = true;
                }
            }
        }
    }

    /**
     * Every tile counts as clear for actors driven by this checker.
     */
    public final boolean isClear(Actor actor, int n) {
        return true;
    }
}
