/*
 * Loads, updates and draws one tile map. loadMap reads a header from the given stream and tile
 * layers from a separate map file, builds an Actor for every spawn point plus the player, and
 * swaps cached images to suit the new map. Each frame, update advances tile animations, pans the
 * camera or re-centres it on the player, walks actors tile by tile and steps their animation
 * frames. paint then draws the tile background through the Painter cache, the marks, the
 * depth-sorted sprites and the overlays. Camera position, sprites and frameCounter are shared by
 * both, and onActiveChanged(true) must run before paint draws effects, since it creates them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends GameState {

  public int levelId;
  public String bgPicPath;
  public int widthTiles, heightTiles;
  private int layerMode;
  /**
   * Each layer holds widthTiles * heightTiles bytes indexed row * widthTiles + col; overlayLayer
   * stays null unless layerMode is above 2.
   */
  public byte[] tileLayer, overlayLayer,
      collisionLayer;
  /**
   * Each entry is a byte array whose first byte is frames per step and whose remaining bytes are
   * the tile values cycled through.
   */
  public Vector animFrames;
  /**
   * Slot i + 1 holds the current value of animation i; slot 0 is never written here.
   */
  private byte[] animState;
  public Object[] objectGroups;
  /**
   * Raw encounter data; encounterWeights copies three values out of each four-entry record, see
   * loadMap.
   */
  public short[] encounterTable;
  public byte[][] encounterWeights;
  public int encounterTimer;
  public boolean hasObjects;
  /**
   * Spawn coordinates as x,y pairs, two shorts per spawn in file order.
   */
  public short[] spawnPoints;
  public Object[] actorData;
  /**
   * Every actor on the map; loadMap adds the spawned actors first and the player after them.
   */
  public Vector sprites;
  /**
   * Image paths this map holds in ResourceCache; loadMap evicts those the next map does not list.
   */
  private Vector loadedPaths;
  /**
   * Camera offset added to world pixels to get screen pixels; it stays between the screen size
   * minus the map size and 0 when the map is larger than the screen, see clampCamera.
   */
  public int camX, camY;
  public Actor playerSprite;
  /**
   * While cameraMoving is set, update pans towards panTargetX/panTargetY instead of following the
   * player; a cameraSpeed of 0 or below jumps there in one frame.
   */
  public boolean cameraMoving;
  public int cameraSpeed;
  private Vector drawQueue;
  private int frameCounter;
  public int panTargetX, panTargetY;
  /**
   * Distance to the target at the last pan step; an unchanged distance means the camera stopped
   * moving.
   */
  private int lastMoveX, lastMoveY;
  /**
   * Camera position before the last clamp or at the last paint, used by paint to scroll the cached
   * background by the difference.
   */
  private int prevCamX, prevCamY;
  /**
   * Forces paint to rebuild the whole tile cache instead of scrolling it.
   */
  public boolean needsRedraw;
  private int lastLayerIndex;
  private int[] shakeOffsets;
  private int shakeIndex;
  /**
   * Created by onActiveChanged(true); drawEffects reads it without a null check.
   */
  private Effect[] effects;
  
  public GameMap(ScriptRunner game)
  {
    super(game);
    
    this.bgPicPath = "";
    this.animFrames = new Vector();
    this.sprites = new Vector();
    this.loadedPaths = new Vector();
    this.drawQueue = new Vector();
    this.needsRedraw = true;
    // Five x,y offset pairs, walked two entries at a time while game.wobble is set.
    this.shakeOffsets = new int[] {
      -4, 4,
      0, -4,
      4, -4,
      -4, 0,
      0, 0,
    };
  }
  
  /**
   * On activation this restarts the tile-animation clock, builds three fresh effects and forces a
   * full repaint; deactivation leaves all state as it is.
   */
  public final void onActiveChanged(boolean active)
  {
    if (!active)
    {
      return;
    }
    this.frameCounter = 0;
    this.effects = new Effect[3];
    for (int i = 0; i < this.effects.length; ++i) {
      this.effects[i] = new Effect(this, i);
    }
    this.needsRedraw = true;
  }

  /**
   * Reads the map header from file, which it closes, while the layer data comes from a
   * /mapdata/<n>.map resource; playerCol and playerRow are passed to the player Actor as its
   * position.
   */
  public final void loadMap(DataInputStream file, int level,
      int playerCol, int playerRow, int playerFacing)
  {
    this.levelId = level;
    // Collects every image path the new map needs, for the cache swap after reading.
    Vector vector = new Vector();
    try
    {
      int mapPicId;
      // A picture id of 0 means no tile picture, leaving bgPicPath empty.
      if ((mapPicId = file.readUnsignedByte()) > 0) {
        this.bgPicPath = new StringBuffer().append("/mappic/").append(mapPicId).toString();
        new StringBuffer().append("/mappic/").append(mapPicId + 40).toString();
        vector.addElement(this.bgPicPath);
      } else
        this.bgPicPath = "";
      // The next byte picks the .map file that holds the size and layers.
      Collision.openStream(new StringBuffer().append("/mapdata/").append(file.readUnsignedByte()).append(".map").toString());
      readLayers(Collision.stream);
      Collision.closeStream();
      System.gc();

      this.encounterTable = Collision.readShortArray(file);
      if (this.encounterTable != null) {
        // Records are four shorts after one leading entry: a length of 9 gives two records, and
        // record k copies entries 4k+2, 4k+3 and 4k+4 into the three weight rows.
        this.encounterWeights = new byte[3][(this.encounterTable.length - 1) / 4];
        for (int k = 0; k < this.encounterWeights[0].length; k++) {
          this.encounterWeights[0][k] = (byte)this.encounterTable[(k * 4 + 2)];
          this.encounterWeights[1][k] = (byte)this.encounterTable[(k * 4 + 3)];
          this.encounterWeights[2][k] = (byte)this.encounterTable[(k * 4 + 4)];
        }
      }

      this.hasObjects = file.readBoolean();
      this.objectGroups = readObjectGroups(file);
      this.actorData = Collision.readObjectArray(file);
      int spawnPointCount = file.readInt();
      // Two slots per spawn; i << 1 is the x slot and (i << 1) + 1 the y slot.
      this.spawnPoints = new short[spawnPointCount << 1];
      for (int i = 0; i < spawnPointCount; i++)
      {
        // Per spawn the stream holds type, name, x, y, facing, state, move speed, anim speed,
        // script name, sprite name, tileset name, a script, a byte and an object array, in that
        // order.
        byte typeId = file.readByte();

        Actor actor;
        String spawnName = Collision.readString(file);
        short spawnX = this.spawnPoints[(i << 1)] = file.readShort();
        short spawnY = this.spawnPoints[((i << 1) + 1)] = file.readShort();
        byte facing = file.readByte();
        byte state = file.readByte();
        byte moveSpeed = file.readByte();
        byte animSpeed = file.readByte();
        ActorType actorMetadata = ResourceCache.getScript(Collision.readString(file));

        String characterArt = new StringBuffer().append("/sprite/").append(Collision.readString(file)).toString();
        ResourceCache.getImage(characterArt, 25, 45, -1);
        // The sprite path is also queued so the cache pass below keeps the image.
        vector.addElement(characterArt);

        TileChecker move = ResourceCache.getTileset(Collision.readString(file));
        RingBuffer bfs = Collision.readScript(file);
        byte script = file.readByte();
        Object[] data = Collision.readObjectArray(file);

        actor = new Actor(typeId, spawnName, spawnX, spawnY, facing, state, moveSpeed, animSpeed, actorMetadata,
                characterArt, move, bfs, script, data);

        // Each actor gets the map size and collisionLayer as its tile grid for walking and
        // marking.
        actor.setMap(this.widthTiles, this.heightTiles, this.collisionLayer);
        this.sprites.addElement(actor);
      }

      // The player's art is the fixed /sprite/199 path while spriteSwapped is set, and
      // game.playerSprite otherwise.
      String charArt = this.game.spriteSwapped ? "/sprite/199" : this.game.playerSprite;

      // The player is built with typeId 0, the first party member's name, the manual tileset and
      // no script.
      Actor playerActor = new Actor((byte)0,
          ((Fighter)game.party.elementAt(0)).name, playerCol,
          playerRow, (byte)playerFacing, (byte)0, game.playerSpeed, (byte)2,
          ResourceCache.getScript(game.playerAnimation), charArt, ResourceCache.getTileset("manual"), null, (byte)0, null);

      ResourceCache.getImage(charArt, 25, 45, -1);

      playerActor.setMap(this.widthTiles, this.heightTiles, this.collisionLayer);
      playerActor.paused = true;
      sprites.addElement(playerActor);

      this.playerSprite = playerActor;

      // Needs playerSprite and the map size to be set, since it clamps against widthTiles and
      // heightTiles.
      centerOnPlayer();
    }
    catch (Exception ex)
    {
    }
    // Runs even after a read failure, so a partly read map still closes the stream, resets the
    // timer and swaps images.
    try { file.close(); }
    catch (IOException ex) {
    }
    System.gc();
    resetEncounterTimer();
    this.frameCounter = 0;
    this.needsRedraw = true;
    // release images that the new map no longer needs
    for (int i = 0; i < this.loadedPaths.size(); i++)
    {
      if (vector.indexOf(this.loadedPaths.elementAt(i)) != -1)
        continue;
      ResourceCache.evictImage((String)this.loadedPaths.elementAt(i));
      // Decrementing i after the removal keeps the next element from being skipped.
      this.loadedPaths.removeElementAt(i--);
    }
    System.gc();
    for (int i = 0; i < vector.size(); i++)
    {
      String path = (String)vector.elementAt(i);
      // Map pictures and sprite sheets are requested with different size arguments.
      if (path.indexOf("mappic") >= 0)
        ResourceCache.getImage(path, 16, 16, -1);
      else
        ResourceCache.getImage(path, 22, 32, -1);
      if (this.loadedPaths.indexOf(path) == -1)
        this.loadedPaths.addElement(path);
    }
    // Effect data is loaded only when the map has an encounter table; otherwise it is released.
    if (this.encounterTable != null) {
      Collision.openStream("/effect.bin");
      ResourceCache.loadEffects(Collision.stream);
      Collision.closeStream();
    } else {
      ResourceCache.releaseEffects();
    }
    System.gc();
  }


  /**
   * Reads width and height as ints and a mode byte, then width * height bytes per layer in the
   * order tile, overlay (mode above 2) and collision, then the animation list; a 20 by 15 map has
   * 300 bytes per layer.
   */
  private void readLayers(DataInputStream dat) {
    try {
      this.widthTiles = dat.readInt();
      this.heightTiles = dat.readInt();
      this.layerMode = dat.readByte();
      int staticMapSize = this.widthTiles * this.heightTiles;
      this.tileLayer = new byte[staticMapSize];
      dat.readFully(this.tileLayer, 0, staticMapSize);
      if (this.layerMode > 2) {
        this.overlayLayer = new byte[staticMapSize];
        dat.readFully(this.overlayLayer, 0, staticMapSize);
      }
      this.collisionLayer = new byte[staticMapSize];
      dat.readFully(this.collisionLayer, 0, staticMapSize);
      byte animCount;
          if ((animCount = dat.readByte()) > 0) {
            this.animFrames.removeAllElements();
            // A positive count replaces animFrames and makes animState one slot longer than the
            // count.
            this.animState = new byte[animCount + 1];
            for (int i = 0; i < animCount; i++) {
              // Each entry is a length byte n followed by n + 1 bytes, the first of which is read
              // by update as frames per step.
              byte[] frameData = new byte[dat.readByte() + 1];
              for (int j = 0; j < frameData.length; j++)
                frameData[j] = dat.readByte();
              this.animFrames.addElement(frameData);
            }
          }
      dat.close();
    }catch(Exception ex){}
  }

  /**
   * Returns null for a null or empty string; otherwise each group becomes an ObjectGroup of
   * position pairs parsed to shorts from its first string and tags split from its second.
   */
  private static Object[] readObjectGroups(DataInputStream dat) {
    String str1;
    Object[] data, groups;
    short[] posData;
    String[] strData;
    if ((str1 = Collision.readString(dat)) == null || str1.length() <= 0) {
      return null;
    }
    groups = Collision.split(str1, '$', '#');
    data = new Object[groups.length];
    for (int i = 0; i < data.length; i++) {
      Object[] posArray;
      Object[] tagArray;
      Object[] objxy;
      objxy = Collision.split((strData = (String[]) groups[i])[0],
          '/', ',');
      posArray = new Object[objxy.length];
      for (int j = 0; j < objxy.length; j++) {
        String[] pos = (String[]) objxy[j];
        posData = new short[2];
        // A non-numeric coordinate throws NumberFormatException, which ends loadMap's reading.
        posData[0] = (short) Integer.parseInt(pos[0]);
        posData[1] = (short) Integer.parseInt(pos[1]);
        posArray[j] = posData;
      }
      tagArray = Collision.split(strData[1], ';', ' ');
      data[i] = new ObjectGroup(posArray, tagArray);
    }
    return data;
  }
  
  public final void resetEncounterTimer() {
    // The countdown restarts at 35 plus Collision.random(6).
    this.encounterTimer = 35 + Collision.random(6);
  }


  /**
   * An actor already in the list is not added again, so it is not updated or drawn twice.
   */
  public final void addSprite(Actor sprite) {
    if (this.sprites.indexOf(sprite) < 0) {
      this.sprites.addElement(sprite);
    }
  }

  /**
   * Returns the first sprite with that typeId, or null; loadMap gives the player typeId 0.
   */
  public final Actor findSpriteById(int typeId) {
    for (int i = 0; i < this.sprites.size(); i++) {
      Actor sprite;
      if ((sprite = (Actor) this.sprites.elementAt(i)).typeId == typeId)
        return sprite;
    }
    return null;
  }

  public final void setSpritesEnabled(boolean enabled) {
    for (int i = 0; i < this.sprites.size(); i++)
      ((Actor) this.sprites.elementAt(i)).enabled = enabled;
  }


  /**
   * Saves the old position, then moves each axis: a map no wider than the screen is centred, so 10
   * tiles (160 px) on a 240 px screen give camX 40, while a wider map keeps camX from screenWidth
   * - worldWidth up to 0, for example -80 to 0 for 20 tiles.
   */
  private void clampCamera(int moveX, int moveY) {
    int worldWidth, worldHeight;
    int xOffset, yOffset;

    xOffset = GameConfig.screenWidth;
    yOffset = GameConfig.screenHeight;
    this.prevCamX = this.camX;
    this.prevCamY = this.camY;

    // Tiles are 16 pixels, hence the shift by 4.
    worldWidth = this.widthTiles << 4;
    if (worldWidth <= xOffset) {
      this.camX = (xOffset - worldWidth) / 2;
    } else {
      this.camX += moveX;
      if (this.camX > 0) {
        this.camX = 0;
      }
      if (this.camX + worldWidth < xOffset) {
        this.camX = xOffset - worldWidth;
      }
    }

    worldHeight = this.heightTiles << 4;
    if (worldHeight <= yOffset) {
      this.camY = (yOffset - worldHeight) / 2;
    } else {
      this.camY += moveY;
      if (this.camY > 0) {
        this.camY = 0;
      }
      if (this.camY + worldHeight < yOffset) {
        this.camY = yOffset - worldHeight;
      }
    }
  }

  /**
   * Moves the camera so the player's pixel position, offset by 12 and 22, meets the screen centre;
   * with a 240 px screen, camX -40 and pixelX 100, dx is 120 + 40 - 100 - 12 = 48, so camX becomes
   * 8 and clampCamera pulls it back to 0.
   */
  private void centerOnPlayer() {
    int dx, dy;

    dx = GameConfig.screenWidth / 2 - this.camX - this.playerSprite.pixelX - 12;
    dy = GameConfig.screenHeight / 2 - this.camY
        - this.playerSprite.pixelY - 22;
    if (dx != 0 || dy != 0) {
      clampCamera(dx, dy);
    }
  }



  /**
   * Runs one frame: tile animations, then the camera, then movement, input targeting and animation
   * frame for each sprite; frameCounter drives tile animation here and mark frames in paint.
   */
  public final void update() {
    ActorType model;
    short[] actionData;
    if (this.animState != null) {
      for (int i = 0; i < this.animFrames.size(); i++) {
        byte[] cfg = ((byte[]) this.animFrames.elementAt(i));
        // With cfg {4, 10, 11, 12} and frameCounter 9, 9 / 4 = 2 and 2 % 3 = 2, so the slot takes
        // cfg[3] = 12; each value shows for cfg[0] frames.
        this.animState[(i + 1)] = cfg[(1 + frameCounter / cfg[0]
            % (cfg.length - 1))];
      }
    }
    this.frameCounter++;

    if (this.cameraMoving) {
      boolean endMove = true;
      if (this.cameraSpeed > 0) {
        int dx = GameConfig.screenWidth / 2 - this.camX - this.panTargetX;
        int dy = GameConfig.screenHeight / 2 - this.camY - this.panTargetY;

        // pan towards the target, at most cameraSpeed pixels along the major axis
        if ((this.lastMoveX != dx || this.lastMoveY != dy)
            && (dx != 0 || dy != 0)) {
          // The target is not reached yet and the distance changed since the last step; if a clamp
          // blocks progress, the same distance comes back next frame and the pan ends.
          endMove = false;
          int stepX, stepY;
          // The minor axis is scaled to keep the direction: dx 30, dy -10 and speed 4 give stepX 4
          // and stepY -40 / 30 = -1 after integer division.
          if (Math.abs(dx) >= Math.abs(dy)) {
            stepX = Math.abs(dx) > this.cameraSpeed
                ? Collision.sign(dx) * this.cameraSpeed : dx;
            stepY = dy * stepX / dx;
          } else {
            stepY = Math.abs(dy) > this.cameraSpeed
                ? Collision.sign(dy) * this.cameraSpeed : dy;
            stepX = dx * stepY / dy;
          }
          clampCamera(stepX, stepY);
          this.lastMoveX = dx;
          this.lastMoveY = dy;
        }
      } else {
        // A speed of 0 or below jumps straight to the target and ends the pan in the same frame.
        clampCamera(GameConfig.screenWidth / 2 - this.camX - this.panTargetX,
            GameConfig.screenHeight / 2 - this.camY - this.panTargetY);
      }
      if (endMove) {
        this.cameraMoving = false;
        // Each finished pan releases one count of game.pending.
        this.game.pending--;
      }
    } else if (this.playerSprite != null) {
      // Without a pan the camera follows the player every frame.
      centerOnPlayer();
    }

    Actor player;
    for (int i = 0; i < this.sprites.size(); i++) {
      player = (Actor) this.sprites.elementAt(i);
      spriteStep:
      if (player.enabled && player.world != null) {
        TileChecker world = player.world;

        // stepTicks counts the frames left in a one-tile step; when it runs out, the tileset's
        // update is called for the actor.
        if (player.moving && --player.stepTicks < 0) {
          player.moving = false;
          world.update(player);
        }

        if (!player.moving) {
          if (player.actionPending) {
            // A pending action saves the facing, shows the action's frame group and queues its
            // script; break spriteStep skips input and movement for this actor this frame, but its
            // animation below still advances.
            player.savedFacing = player.facing;
            player.setFrameGroup(player.actionId);
            world.owner.pushCommands(player.actionScript, false);
            player.actionPending = false;
            break spriteStep;
          } else {

            // After an action, the frame group of the saved facing is restored once.
            if (player.savedFacing != -1) {
              player.setFrameGroup(player.savedFacing);
              player.savedFacing = -1;
            }

            player.velocityY = 0;
            player.velocityX = 0;
            world.hitTile = -1;
            // With no steps left, world.reset runs before moveRemaining is checked again, so it
            // can give the actor new steps in this same frame.
            if (player.moveRemaining <= 0) {
              world.reset(player);
              world.found = false;
            }

            if (player.moveRemaining > 0) {
              player.moving = true;
              // A step lasts 16 / moveSpeed frames: at speed 4 stepTicks starts at 3, the pixel
              // position moves 4 now and in three more frames (16 pixels), and the fifth frame
              // ends the step.
              player.stepTicks = (short) (16 / player.moveSpeed - 1);
              // step one tile in the facing direction
              switch (player.facing) {
              case 0:
                if (world.isWalkable(player, player.tileCol,
                    player.tileRow - 1)) {
                  player.tileRow--;
                  player.velocityY = (short) (-player.moveSpeed);
                }
                break;
              case 2:
                if (world.isWalkable(player, player.tileCol,
                    player.tileRow + 1)) {
                  player.tileRow++;
                  player.velocityY = (short) player.moveSpeed;
                }
                break;
              case 3:
                if (world.isWalkable(player, player.tileCol - 1,
                    player.tileRow)) {
                  player.tileCol--;
                  player.velocityX = (short) (-player.moveSpeed);
                }
                break;
              case 1:
                if (world.isWalkable(player, player.tileCol + 1,
                    player.tileRow)) {
                  player.tileCol++;
                  player.velocityX = (short) player.moveSpeed;
                }

              }

              if (player.velocityX != 0 || player.velocityY != 0) {

                // The previously marked tile gets its saved value back, the destination's value is
                // saved, and the destination is set to typeId + 10 so tileData shows where the
                // actor stands.
                player.tileData[(player.markedRow * player.mapWidth + player.markedCol)] = (byte) player.savedTile;
                player.savedTile = player.tileData[(player.tileRow * player.mapWidth + player.tileCol)];
                player.tileData[(player.tileRow * player.mapWidth + player.tileCol)] = (byte) (player.typeId + 10);

                player.markedCol = player.tileCol;
                player.markedRow = player.tileRow;
                player.moveRemaining--;
              } else if (player.facing >= 4
                  || !world.isClear(player, world.hitTile)) {
                // The step was blocked: the move counts as spent when facing is 4 or above or
                // world.isClear rejects hitTile; otherwise it is tried again next frame.
                player.moveRemaining--;
              }
            }
          }
        }

        // found turns true only once no key is down, so a key already held when it was cleared
        // does not count; after that a key code matching the facing (2 with 0, 4 with 3, 3 with 2,
        // 5 with 1) sets hasTarget.
        if (world.found) {
          if (!player.hasTarget) {
            // a key matching the facing direction marks the target
            switch (KeyInput.firstKeyDown()) {
            case 2:
              if (player.facing == 0) {
                player.hasTarget = true;
              }
              break;
            case 4:
              if (player.facing == 3) {
                player.hasTarget = true;
              }
              break;
            case 3:
              if (player.facing == 2) {
                player.hasTarget = true;
              }
              break;
            case 5:
              if (player.facing == 1)
              player.hasTarget = true;
            }

          }

        } else {
          world.found = (KeyInput
              .firstKeyDown() < 0);
        }

        // Velocity is non-zero only while a step is under way, so the pixel position follows the
        // tile move.
        if (player.velocityX != 0 || player.velocityY != 0) {
          player.pixelX += player.velocityX;
          player.pixelY += player.velocityY;
        }
      }

      if (player.sprite != null) {
        model = player.sprite;
        // actionData[2] is the frame count; single-frame animations never advance, and others
        // advance once every animSpeed calls.
        if ((actionData = (short[]) model.animations.get(player.animKey)) != null
            && actionData[(2)] > 1 && ++player.animCounter >= player.animSpeed) {
          player.animCounter = 0;
          player.frameTick += player.frameStep;
          // A non-zero actionData[4] plays frames back and forth: with 3 frames frameTick runs 0,
          // 1, 2, 1, 0, 1, 2; the last frame flips frameStep to -1, continue keeps it while
          // frameTick is above 0, and at 0 it returns to 1.
          if (actionData[(4)] != 0) {
            if (player.frameTick >= actionData[(2)] - 1) {
              player.frameTick = (byte) (actionData[(2)] - 1);
              player.frameStep = -1;
            }
            if (player.frameTick > 0) {
              continue;
            }
            player.frameTick = 0;
          } else if (player.frameTick >= actionData[(2)]) {
            player.frameTick = 0;
          }
          player.frameStep = 1;
        }
      }
    }
  }


  /**
   * Draws the tile background through the Painter cache when game.bgMap is empty, or black plus
   * the bgMap image at the camera offset otherwise; then come marks of layer 50 or lower, sprites,
   * the remaining marks, soft keys and overlays, in that order.
   */
  public final void paint(Graphics g) {
    int screenWidth = GameConfig.screenWidth;
    int screenHeight = GameConfig.screenHeight;
    // lastLayerIndex toggles between 0 and 1 on each frame that draws through the cache.
    int currentLayer = (this.lastLayerIndex + 1) % 2;
    int startCol, endCol, startRow, endRow;
    if (this.game.bgMap.equals("")) {
      if (!this.bgPicPath.equals("")) {
        SpriteSheet backgroundImage = ResourceCache.getImage(this.bgPicPath, 16, 16,
            -1);
        if (backgroundImage != null) {
          // Visible tile range: with 30 columns, camX -100 and a 240 px screen, startCol is 6 and
          // endCol is 30 - (24 * 16 - 240) / 16 + 1 = 22, since the subtraction binds before the
          // shift.
          startCol = (0 - this.camX) / 16;
          if (startCol < 0) {
            startCol = 0;
          }

          endCol = this.widthTiles
              - ((this.widthTiles - startCol << 4) - screenWidth) / 16 + 1;
          if (endCol > this.widthTiles) {
            endCol = this.widthTiles;
          }

          startRow = (0 - this.camY) / 16;
          if (startRow < 0) {
            startRow = 0;
          }

          endRow = this.heightTiles
              - ((this.heightTiles - startRow << 4) - screenHeight) / 16 + 1;
          if (endRow > this.heightTiles) {
            endRow = this.heightTiles;
          }


          // The scroll path repaints only two tile lines per edge, so a move of more than one tile
          // on either axis needs a full redraw.
          if (Math.abs(this.prevCamX - this.camX) > 16
              || Math.abs(this.prevCamY - this.camY) > 16) {
            this.needsRedraw = true;
          }

          // Shaking adds the next offset pair to the camera and forces a full redraw every frame;
          // shakeIndex steps by 2 and wraps after the fifth pair.
          if (this.game.wobble) {
            this.needsRedraw = true;
            int tempX = this.shakeOffsets[this.shakeIndex];
            int tempY = this.shakeOffsets[(this.shakeIndex + 1)];
            this.shakeIndex = (this.shakeIndex + 2);
            if (this.shakeIndex >= this.shakeOffsets.length) {
              this.shakeIndex = 0;
            }
            this.camX += tempX;
            this.camY += tempY;
          }

          if (this.needsRedraw) {
            // A full redraw rebuilds the cache from the tile layer, with the overlay layer drawn
            // over it.
            Painter.clearCache();
            Painter.drawTileRegion(backgroundImage, this.tileLayer, this.camX,
                this.camY, this.widthTiles, startCol, startRow,
                endCol, endRow);
            if (this.overlayLayer != null) {
              Painter.drawTileRegion(backgroundImage,
                  this.overlayLayer, this.camX, this.camY,
                  this.widthTiles, startCol, startRow, endCol,
                  endRow);
            }
            this.needsRedraw = false;
          } else {
            // scroll the buffer and redraw only the exposed edges
            int dx = this.camX - this.prevCamX, dy = this.camY
                - this.prevCamY;
            Painter.scroll(dx, dy);
            // A negative dx exposes the right edge, so the last two columns are redrawn, and a
            // positive dx exposes the left edge and the first two columns; rows work the same with
            // dy.
            if (dx < 0) {
              Painter.drawTileLine(backgroundImage, false,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startRow, endRow, endCol - 1);
              Painter.drawTileLine(backgroundImage, false,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startRow, endRow, endCol - 2);
            }
            if (dx > 0) {
              Painter.drawTileLine(backgroundImage, false,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startRow, endRow, startCol);
              Painter.drawTileLine(backgroundImage, false,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startRow, endRow, startCol + 1);
            }
            if (dy < 0) {
              Painter.drawTileLine(backgroundImage, true,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startCol, endCol, endRow - 1);
              Painter.drawTileLine(backgroundImage, true,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startCol, endCol, endRow - 2);
            }
            if (dy > 0) {
              Painter.drawTileLine(backgroundImage, true,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startCol, endCol, startRow);
              Painter.drawTileLine(backgroundImage, true,
                  this.tileLayer, this.camX, this.camY, this.widthTiles,
                  startCol, endCol, startRow + 1);
            }
          }
          // Stores the camera after any shake so the next frame scrolls by the real difference.
          this.prevCamX = this.camX;
          this.prevCamY = this.camY;
        }
      } else if (this.needsRedraw) {
        Painter.clearCache();
        this.needsRedraw = false;
      }

      Painter.drawCache(g, 0, 0, GameConfig.screenWidth,
          GameConfig.screenHeight);
      this.lastLayerIndex = currentLayer;
    } else {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      SpriteSheet background = ResourceCache.getImage(this.game.bgMap, -1, -1, 1);
      if (background != null) {
        background.draw(g, this.camX, this.camY);
      }
    }
    
    // entries of four values: layer, face id, tile x, tile y
    Vector headers = this.game.marks;
    // Mark images change frame every 3 frames, cycling 0, 1, 2.
    int headerFrameIndex = this.frameCounter / 3 % 3;
    for (int l3 = 0; l3 < headers.size(); l3 += 4)
    {
      int layer = ((Integer) headers.elementAt(l3)).intValue();
      // Marks with layer 50 or lower go under the sprites; the loop after drawSprites draws the
      // rest over them.
      if (layer <= 50) {
        int headerId = ((Integer) headers.elementAt(l3 + 1)).intValue();
        int x = ((Integer) headers.elementAt(l3 + 2)).intValue();
        int y = ((Integer) headers.elementAt(l3 + 3)).intValue();
        SpriteSheet head = ResourceCache.getImage(
            new StringBuffer().append("/face/").append(headerId).toString(), -1, -1, 3);
        // Centres the image horizontally on its tile and aligns its bottom with the tile's bottom
        // edge.
        head.drawFrame(g, headerFrameIndex, camX + (x << 4)
            - (head.getFrameWidth() - 16) / 2, camY + (y << 4) + 16
            - head.getFrameHeight());
      }
    }
    
    drawSprites(g, screenWidth, screenHeight);

    
    for (int l3 = 0; l3 < headers.size(); l3 += 4)
    {
      int layer = ((Integer) headers.elementAt(l3)).intValue();
      if (layer > 50) {
        int headerId = ((Integer) headers.elementAt(l3 + 1)).intValue();
        int x = ((Integer) headers.elementAt(l3 + 2)).intValue();
        int y = ((Integer) headers.elementAt(l3 + 3)).intValue();
        SpriteSheet head = ResourceCache.getImage(
            new StringBuffer().append("/face/").append(headerId).toString(), -1, -1, 3);
        head.drawFrame(g, headerFrameIndex, camX + (x << 4)
            - (head.getFrameWidth() - 16) / 2, camY + (y << 4) + 16
            - head.getFrameHeight());
      }
    }

    Actor actor;
    // Soft keys show only while the first typeId 0 sprite, which loadMap makes the player, is
    // enabled and paused.
    if ((actor = this.findSpriteById(0))!= null && actor.enabled && actor.paused) {
      Painter.drawSoftKeys(g);
    }

    // Status text shown while both game.nfOpen and game.spriteSwapped are set.
    if (this.game.nfOpen && this.game.spriteSwapped) {
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.setColor(Painter.highlightColor);
      Painter.drawString(g, "不遇敌状态中", 1, 1, false);
    }

    if (this.game.clouds) {
      // Needs effects, which only onActiveChanged(true) creates.
      this.drawEffects(g, this.camX, this.camY);
    }
      
    if (this.game.light)
    {
      // Drawn last, over everything else.
      ResourceCache.getImage("/other/121", -1, -1, 1).draw(g, 0, 0);
    }
  }

  /**
   * Fills drawQueue in drawing order with the sprites whose frames overlap the w by h screen, then
   * draws each visible one with its current frame, later entries on top.
   */
  private void drawSprites(Graphics g, int w, int h) {
    Actor sprite;
    SpriteSheet sheet;
    int cellWidth, cellHeight;
    int screenX, screenY;
    Actor actor;
    int k, i;
    
    drawQueue.removeAllElements();
    for (int i2 = 0; i2 < this.sprites.size(); i2++) {
      sprite = (Actor) this.sprites.elementAt(i2);
      sheet = ResourceCache.getImage(sprite.imagePath, 25, 45, -1);
      cellWidth = sheet.getFrameWidth();
      cellHeight = sheet.getFrameHeight();
      screenX = this.camX + sprite.pixelX + sprite.drawOffsetX
          - (cellWidth - 16) / 2;
      screenY = this.camY + sprite.pixelY
          + sprite.drawOffsetY - cellHeight + 16;
      // Culling uses the sheet's frame size, so a sprite only partly on screen is kept.
      if (screenX > -cellWidth && screenX < w && screenY > -cellHeight
          && screenY < h)
      {
        // keep the queue sorted into drawing order
        for (k = 0; k < drawQueue.size(); k++) {
          actor = (Actor) drawQueue.elementAt(k);
          // Non-freeMove sprites come first, sorted by pixelY, then freeMove sprites sorted by
          // pixelX, with equal keys keeping list order; so a non-freeMove sprite goes before the
          // first freeMove entry, and a freeMove sprite passes all non-freeMove ones.
          if ((actor.freeMove || sprite.freeMove
              || (actor.pixelY <= sprite.pixelY))
              && (!actor.freeMove
                  || !sprite.freeMove || (actor.pixelX <= sprite.pixelX))
              && (!actor.freeMove || sprite.freeMove)) {
            continue;
          }
          drawQueue.insertElementAt(sprite, k);
          break;
        }

        // k equals the size only when no insertion point was found.
        if (k == drawQueue.size()) {
          drawQueue.addElement(sprite);
        }
      }
    }
    
    ActorType model;
    short[] actionData;
    SpriteSheet shadow;
    int frameIndex;
    
    for (i = 0; i < drawQueue.size(); i++) {
      actor = (Actor) drawQueue.elementAt(i);
      if (actor.visible && actor.sprite != null) {
        model = actor.sprite;
        screenX = this.camX + actor.pixelX + actor.drawOffsetX;
        screenY = this.camY + actor.pixelY + actor.drawOffsetY;
        actionData = (short[]) model.animations.get(actor.animKey);
        sheet = ResourceCache.getImage(actor.imagePath, -1, -1, 1);
        shadow = ResourceCache.getImage("/other/122", -1, -1, 1);
        if (actionData != null && sheet != null) {
          // Layout "1*1*1" shows frame animSpeed - 1; other layouts take the base frame
          // actionData[3] plus frameTick.
          frameIndex = model.layout.equals("1*1*1") ? actor.animSpeed - 1
              : actionData[3] + actor.frameTick;
          // A draw that throws skips only this sprite.
          try {
            if (model.layout.equals("4*2*3") || model.layout.equals("4*1*1")) {
              shadow.draw(g, screenX - (sheet.getFrameWidth() - 16) / 2,
                  screenY - shadow.getFrameHeight() / 2 + 16 - 5);
            }
            sheet.drawFrame(g, frameIndex, screenX - (sheet.getFrameWidth() - 16) / 2 - 1,
                screenY - sheet.getFrameHeight() + 16);
          } catch (Exception ex) {
          }
        }
      }
    }

  }
  
  /**
   * Draws each effect with its right edge at x + camX, then moves it one pixel right; once its
   * left edge passes the map's pixel width it restarts at x 0 with a new y, in the upper half of
   * the screen for lanes 0 and 1 and the lower half for lanes 2 and 3.
   */
  private void drawEffects(Graphics g, int camX, int camY) {
    for (int index = 0; index < this.effects.length; index++) {
      Effect thunder, heatWave;
      thunder = this.effects[index];
      thunder.sheet.draw(g, thunder.x + camX
          - thunder.sheet.getFrameWidth(), thunder.y + camY);

      heatWave = this.effects[index];
      // For example, 20 tiles give 320, so a 64-pixel-wide frame restarts once x passes 384.
      int maxWidth = this.widthTiles << 4;
      // past the right edge: restart from the left at a new height
      if (++heatWave.x - heatWave.sheet.getFrameWidth() > maxWidth) {
        heatWave.x = 0;
        switch (heatWave.lane) {
        case 0:
          heatWave.y = Collision.randomRange(0,
              GameConfig.screenHeight / 2);
          break;
        case 1:
          heatWave.y = Collision.randomRange(0,
              GameConfig.screenHeight / 2);
          break;
        case 2:
          heatWave.y = Collision.randomRange(GameConfig.screenHeight / 2,
              GameConfig.screenHeight);
          break;
        case 3:
          heatWave.y = Collision.randomRange(GameConfig.screenHeight / 2,
              GameConfig.screenHeight);
        }
      }
    }
  }

}
