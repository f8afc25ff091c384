package unnamed;

public class TileChecker
{
    public ScriptRunner owner;
    public int hitTile;
    public boolean found;

    public TileChecker(ScriptRunner aiOwner) { owner = aiOwner; }

    /**
     * Prepares an actor for movement on a tile map by setting up tile positions,
     * clearing its state, saving the value of the tile it stands on and
     * marking that tile with the actor's type.
     *
     * @param actor The actor to be prepared for movement
     * @return Always false
     */
    public boolean prepare(Actor actor)
    {
        // Tiles are 16 pixels wide, so pixelX 40 gives column 2.
        actor.homeCol = (short)(actor.pixelX / 16);
        actor.homeRow = (short)(actor.pixelY / 16);
        actor.tileCol = actor.homeCol;
        actor.tileRow = actor.homeRow;
        actor.markedCol = actor.homeCol;
        actor.markedRow = actor.homeRow;
        actor.moving = false;

        actor.savedFacing = -1;
        // The original tile value must be read before the next line overwrites it with the actor's
        // marker.
        actor.savedTile = (short)actor.tileData[actor.tileRow * actor.mapWidth + actor.tileCol];
        // The marker is typeId + 10, so isWalkable sees it as blocked (7 or more) and recovers the
        // type. For example, typeId 3 is stored as 13.
        actor.tileData[actor.tileRow * actor.mapWidth + actor.tileCol] = (byte)(actor.typeId + 10);
        return false;
    }

    public void reset(Actor actor) { }

    public void update(Actor actor)  { }

    /**
     * Checks if a given tile position is accessible/walkable for the specified actor.
     *
     * This method determines if an actor can move to a specific tile by checking:
     * <ul>
     *   <li>If the coordinates are within map bounds</li>
     *   <li>If the actor ignores collision (freeMove)</li>
     *   <li>If the tile value is below 7</li>
     * </ul>
     *
     * If the tile value is 7 or more, it stores that value minus 10 in hitTile
     * and returns false.
     *
     * @param actor The actor checking for tile accessibility
     * @param destX Destination X coordinate in tile space to check
     * @param destY Destination Y coordinate in tile space to check
     * @return boolean True if the tile is accessible to the actor, false otherwise
     */
    public final boolean isWalkable(Actor actor, int destX, int destY)
    {
        // Bounds are checked before indexing so that off-map coordinates never reach tileData.
        if (destX < 0 || destX >= actor.mapWidth || destY < 0 || destY >= actor.mapHeight)
            return false;

        if (actor.freeMove)
            return true;

        int tileIndex = destY * actor.mapWidth + destX;
        if (actor.tileData[tileIndex] >= 7)
        {
            // hitTile is written only on a blocked tile, so after a walkable result it still holds
            // an earlier value.
            hitTile = actor.tileData[tileIndex] - 10;
            return false;
        }

        return true;
    }

    public boolean isClear(Actor actor, int index)  { return false; }
}
