package unnamed;

// random wandering movement
public final class WanderAction extends TileChecker {
    public WanderAction(ScriptRunner context) {
        super(context);
    }

    // reset actor
    public final void reset(Actor actor) {
        // get new rand face. 4 for stand
        actor.facing = (byte) (actor.facing == 4 ? Collision.random(4) : 4);
        actor.moving = true;
        actor.moveRemaining = (byte) (Collision.random(4) + 1);
        // face is stand
        if (actor.facing == 4) {
            // double move remaining
            actor.moveRemaining <<= 1;
            actor.setState((byte) 0);
            return;
        }
        // walking
        actor.setFrameGroup(actor.facing);
        int md;
        // Left or right? Steps are measured horizontally
        if (actor.facing == 1 || actor.facing == 3) {
            // right or left? step size
            int step = actor.facing == 1 ? 1 : -1;
            // clamp is layer difference
            md = actor.wanderRange - Math.abs(actor.tileCol + step * actor.moveRemaining - actor.homeCol);
        // Up or down? Steps are measured vertically
        } else {
            // down or up? step size
            int step = actor.facing == 0 ? -1 : 1;
            // clamp is layer difference
            md = actor.wanderRange - Math.abs(actor.tileRow + step * actor.moveRemaining - actor.homeRow);
        }
        // reduce the number of steps to stay within range
        if (md < 0) {
            actor.moveRemaining += md;
        }
        actor.setState((byte) 1);
    }
}
