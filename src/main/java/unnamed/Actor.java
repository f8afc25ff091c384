/*
 * Holds one map actor's position, movement, script and animation state. Positions are stored as
 * tile coordinates times 16, so tile arguments are shifted left by 4 on the way in and divided by
 * 16 to get tiles back. Tile data is attached through setMap, after which moving the actor writes
 * savedTile back at its old tile before the world checker's prepare runs for the new spot.
 * Changing frame group or animation state recomputes animKey and restarts the frame counters.
 */
package unnamed;

public final class Actor {
    public boolean visible = true;
    public int pixelX;
    public int pixelY;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileData;
    public Object[] actionScript;
    public boolean paused = false;
    public int typeId;
    public String name;
    public byte moveSpeed;
    public boolean freeMove;
    public TileChecker world;
    public RingBuffer script;
    public byte wanderRange;
    public boolean scriptDone;
    public boolean autoMode = true;
    public boolean hit;
    public short homeCol;
    public short homeRow;
    public short markedCol;
    public short markedRow;
    public short tileCol;
    public short tileRow;
    public short velocityX;
    public short velocityY;
    public short drawOffsetX;
    public short drawOffsetY;
    public boolean moving;
    public boolean hasTarget;
    public byte direction;
    public short stepTicks;
    public short savedTile;
    public byte moveRemaining;
    public byte facing;
    public boolean actionPending;
    public byte actionId;
    public byte savedFacing;
    public boolean locked;
    public boolean enabled = true;
    public ActorType sprite;
    public String imagePath;
    byte frameGroup;
    private byte animState;
    public byte animSpeed;
    public byte frameTick;
    public byte animCounter;
    public byte frameStep = 1;
    public IntKey animKey;

    /**
     * Tile arguments are stored times 16: column 3 becomes pixelX 48, and setWorld then records
     * homeCol 3. Sprites whose layout is "1*1*1" keep the given speeds, others use them as indexes
     * into the ProtocolConstants tables. setSprite runs updateFrame, so animKey is set even when
     * setFrameGroup and setState changed nothing.
     */
    public Actor(int id, String name, int pixelX, int pixelY, byte facing, byte state, byte moveSpeed, byte animSpeed, ActorType sprite, String imagePath, TileChecker world, RingBuffer script, byte wanderRange, Object[] actionScript) {
        this.animKey = new IntKey();
        this.typeId = id;
        this.name = name;
        this.pixelX = pixelX << 4;
        this.pixelY = pixelY << 4;
        this.facing = facing;
        this.setFrameGroup(facing);
        this.setState(state);
        this.setSprite(sprite);
        if (sprite.layout.equals("1*1*1")) {
            this.moveSpeed = moveSpeed;
            this.animSpeed = animSpeed;
        } else {
            this.moveSpeed = ProtocolConstants.moveSpeeds[moveSpeed];
            this.animSpeed = ProtocolConstants.animSpeeds[animSpeed];
        }
        this.imagePath = imagePath;
        this.setWorld(world);
        this.setScript(script);
        this.wanderRange = wanderRange;
        this.actionScript = actionScript;
        this.world = world;
    }

    /**
     * The map fields are set before prepare receives this actor, so prepare can read them; world
     * must already be set.
     */
    public final void setMap(int mapWidth, int mapHeight, byte[] tileData) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileData = tileData;
        this.world.prepare(this);
    }

    /**
     * Records the current position as the home tile, so pixelX and pixelY must be set first; any
     * remaining move count is cleared.
     */
    public final void setWorld(TileChecker world) {
        this.world = world;
        this.homeCol = (short) (this.pixelX / 16);
        this.homeRow = (short) (this.pixelY / 16);
        this.moveRemaining = 0;
    }

    public final void setScript(RingBuffer script) {
        this.script = script;
        this.scriptDone = false;
    }

    public final void setSprite(ActorType sprite) {
        this.sprite = sprite;
        this.updateFrame();
    }

    /**
     * Keeps the facing at request time in savedFacing; the id is cut to a byte.
     */
    public final void setAction(int action) {
        this.actionPending = true;
        this.actionId = (byte) action;
        this.savedFacing = this.facing;
    }

    /**
     * Row-major index into tileData, so setMap must have run and tileRow and tileCol must lie
     * inside the map.
     */
    public final void restoreTile() {
        this.tileData[this.tileRow * this.mapWidth + this.tileCol] = (byte) this.savedTile;
    }

    public final void moveTo(int tileX, int tileY, byte facing) {
        // Must run while tileRow and tileCol still name the old tile, before the position changes.
        this.restoreTile();
        this.pixelX = tileX << 4;
        this.pixelY = tileY << 4;
        this.world.prepare(this);
        this.facing = facing;
        this.setFrameGroup(facing);
    }

    private void updateFrame() {
        // Packs group and state as group*100+state, so group 2 with state 1 gives 201.
        this.animKey.value = this.frameGroup * 100 + this.animState;
        this.frameTick = 0;
        this.frameStep = 1;
    }

    public final void setFrameGroup(byte group) {
        // Only groups 0 to 3 are taken; repeating the current group does nothing, so the running
        // animation is not restarted.
        if (group != this.frameGroup && group >= 0 && group < 4) {
            this.frameGroup = group;
            this.updateFrame();
        }
    }

    public final void setState(byte state) {
        // Only states 0 and 1 are taken, with the same no-restart rule as setFrameGroup.
        if (state != this.animState && state >= 0 && state < 2) {
            this.animState = state;
            this.updateFrame();
        }
    }
}
