package unnamed;

public final class Actor {
    public boolean visible = true;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public byte[] tileData;
    public Object[] data;
    public boolean paused = false;
    public int typeId;
    public String name;
    public byte moveSpeed;
    public boolean freeMove;
    public TileChecker world;
    public RingBuffer script;
    public byte layer;
    public boolean scriptDone;
    public boolean autoMode = true;
    public boolean hit;
    public short col;
    public short row;
    public short boxLeft;
    public short boxTop;
    public short tileCol;
    public short tileRow;
    public short boxWidth;
    public short boxHeight;
    public short hitLeft;
    public short hitTop;
    public boolean moving;
    public boolean hasTarget;
    public byte direction;
    public short targetX;
    public short targetY;
    public byte moveRemaining;
    public byte facing;
    public boolean actionPending;
    public byte actionId;
    public byte savedFacing;
    public boolean locked;
    public boolean enabled = true;
    public ActorType sprite;
    public String label;
    byte frameGroup;
    private byte frameIndex;
    public byte animSpeed;
    public byte frameTick;
    public byte spareByte;
    public byte frameStep = 1;
    public IntKey animator;

    public Actor(int id, String name, int pixelX, int pixelY, byte facing, byte state, byte moveSpeed, byte animSpeed, ActorType sprite, String label, TileChecker world, RingBuffer script, byte layer, Object[] data) {
        this.animator = new IntKey();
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
            this.moveSpeed = ProtocolConstants.powerValues[moveSpeed];
            this.animSpeed = ProtocolConstants.indexValues[animSpeed];
        }
        this.label = label;
        this.setWorld(world);
        this.setScript(script);
        this.layer = layer;
        this.data = data;
        this.world = world;
    }

    public final void setMap(int tileX, int tileY, byte[] tileData) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileData = tileData;
        this.world.prepare(this);
    }

    public final void setWorld(TileChecker world) {
        this.world = world;
        this.col = (short) (this.pixelX / 16);
        this.row = (short) (this.pixelY / 16);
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

    public final void setAction(int action) {
        this.actionPending = true;
        this.actionId = (byte) action;
        this.savedFacing = this.facing;
    }

    public final void saveTile() {
        this.tileData[this.tileRow * this.tileX + this.tileCol] = (byte) this.targetY;
    }

    public final void moveTo(int tileX, int tileY, byte facing) {
        this.saveTile();
        this.pixelX = tileX << 4;
        this.pixelY = tileY << 4;
        this.world.prepare(this);
        this.facing = facing;
        this.setFrameGroup(facing);
    }

    private void updateFrame() {
        this.animator.value = this.frameGroup * 100 + this.frameIndex;
        this.frameTick = 0;
        this.frameStep = 1;
    }

    public final void setFrameGroup(byte group) {
        if (group != this.frameGroup && group >= 0 && group < 4) {
            this.frameGroup = group;
            this.updateFrame();
        }
    }

    public final void setState(byte state) {
        if (state != this.frameIndex && state >= 0 && state < 2) {
            this.frameIndex = state;
            this.updateFrame();
        }
    }
}
