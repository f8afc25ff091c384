package unnamed;

// a cloud drifting over the map (see GameMap.drawEffects)
public final class Effect {
    public SpriteSheet sheet;
    public int x;
    public int y;
    public int lane;

    public Effect(GameMap map, int index) {
        this.sheet = ResourceCache.getImage("/other/120", -1, -1, 1);
        this.lane = index;
        this.x = index * GameConfig.screenWidth / 2;
        // Lanes 0 and 1 start in the upper half of the screen, and later lanes start in the lower
        // half.
        this.y = index < 2 ? Collision.randomRange(0, GameConfig.screenHeight / 2)
                : Collision.randomRange(GameConfig.screenHeight / 2, GameConfig.screenHeight);
    }
}
