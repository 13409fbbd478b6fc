/*
 * Loads a tile map from resources and keeps it in static state: a ground layer and an object layer
 * of byte cells, a decoration list and an exit list, plus the camera, tile size and map size. A
 * map entry's lines go through parseProperty, whose "dat" value names the directory that loadMap
 * reads. render, moveCamera and canStandAt all rely on loadMap having run. render draws the
 * visible cells around the camera and queues decorations and animated exits, moveCamera eases the
 * camera toward a point, and canStandAt tests decoration footprints and then tile flags. Because
 * the map data is static, only one map is live at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
{

    /**
     * Fixes a 240 by 320 view; the origin that moveCamera uses is set later, by loadMap.
     */
    public MapScene(GameWorld gameworld, int i, int j)
    {
        // Rows use DECOR_TABLE's layout (id, image, x offset, y offset, width, height); render
        // reads only the id and offsets.
        EXTRA_TABLE = (new int[][] {
            new int[] {
                43, 38, 0, 0, 0, 0
            }, new int[] {
                44, 39, 0, 0, 0, 0
            }, new int[] {
                45, 40, 0, 0, 0, 0
            }, new int[] {
                46, 41, 0, 0, 16, 16
            }
        });
        animFrame = 0;
        viewWidth = 240;
        viewHeight = 320;
        resetCamera(0, 0);
        // owner is static, so each new MapScene replaces the world held by any earlier one.
        owner = gameworld;
    }

    /**
     * A linear search is needed because DECOR_TABLE ids have gaps: id 11 sits at row 10, and id 10
     * returns -1.
     */
    private static int indexOfDecor(int i)
    {
        for(int j = 0; j < DECOR_TABLE.length; j++)
            if(DECOR_TABLE[j][0] == i)
                return j;

        return -1;
    }

    public static void drawWeather(int i)
    {
        GameWorld.updateParticles(true);
        GameWorld.drawParticles(0, 0, 3000);
    }

    /**
     * The & 0x3f drops the top two bits, which render uses as a drawing transform, leaving a 0..63
     * index into tileFlags. Off-map points are never walkable.
     */
    private boolean isWalkable(int i, int j, byte tiles[])
    {
        // tileAt also returns -1 for a stored 0xFF cell, so such cells block just like off-map
        // points.
        if(tileAt(i, j, tiles) == -1)
            return false;
        else
            return EffectImages.hasTileFlag(tileFlags[tileAt(i, j, tiles) & 0x3f], (byte)15);
    }

    /**
     * Format: width and height bytes (read unsigned, 0..255), tile width, tile height,
     * width*height tile bytes, then optionally a short count and that many (length byte, name
     * bytes, short flags) entries. Returns null if the resource is missing or a read fails.
     */
    private byte[] loadLayer(String s, boolean withTileNames) throws IOException
    {
        int index = 0;
        InputStream inputstream = MIDPHelper.getResourceAsStream(s);
        byte result[] = null;
        if(inputstream != null)
        {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            try
            {
                // mapSize and the tile size are static and rewritten on every call, so loading
                // b.dat after a.dat leaves b.dat's header in force for both layers.
                mapSize[0] = unsigned(datainputstream.readByte());
                mapSize[1] = unsigned(datainputstream.readByte());
                tileWidth = datainputstream.readByte();
                tileHeight = datainputstream.readByte();
                // Cells are stored column by column: the cell at column c and row r sits at c *
                // rows + r, which matches tileAt and render.
                byte tiles[] = new byte[mapSize[0] * mapSize[1]];
                datainputstream.readFully(tiles);
                if(withTileNames)
                {
                    // tileFlags is cleared before the count is read, so a failed read leaves it
                    // null while tileNames still holds the previous map's names.
                    tileFlags = null;
                    short count = datainputstream.readShort();
                    tileNames = new String[count];
                    tileFlags = new short[count];
                    for(; index < count; index++)
                    {
                        // Each name's length is a single byte read as signed, so names of up to
                        // 127 bytes fit.
                        byte nameBytes[] = new byte[datainputstream.readByte()];
                        datainputstream.readFully(nameBytes);
                        // The name bytes are decoded with the platform's default charset.
                        tileNames[index] = new String(nameBytes);
                        tileFlags[index] = datainputstream.readShort();
                    }

                }
                // result is set only after every read succeeds. An IOException returns null,
                // though mapSize and the tile size may already hold the new header.
                result = tiles;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            finally
            {
                // close runs on every path, and an IOException it throws leaves through the
                // method's throws clause.
                inputstream.close();
            }
        }
        return result;
    }

    /**
     * Maps a pixel point to its cell index. With 16-pixel tiles and 20 rows, (40, 70) gives 2 * 20
     * + 4 = 44. An x below 0 or past the right edge, a y past the bottom, or an index outside the
     * array all give -1.
     */
    private static byte tileAt(int i, int j, byte tiles[])
    {
        int k = i / tileWidth * mapSize[1] + j / tileHeight;
        if(k >= 0 && k < tiles.length && j < mapSize[1] * tileHeight && i <= mapSize[0] * tileWidth && i >= 0)
            return tiles[k];
        else
            return -1;
    }

    private static int unsigned(byte value)
    {
        // For example, byte -56 becomes 200, so maps can be up to 255 cells wide and high.
        int i = value;
        return i >= 0 ? i : 256 + i;
    }

    /**
     * cameraX and cameraY act as the horizontal and vertical scroll everywhere in this class;
     * both go back to 0, the map's top-left.
     */
    public static void resetCamera(int i, int j)
    {
        cameraX = 0;
        cameraY = 0;
    }

    public static void reset()
    {
    }

    /**
     * A positive shakeTimer drops by one per call, so 3 gives three shaking calls; a negative
     * value never reaches 0 and keeps shaking until it is reset. Each call moves cameraY 2 pixels
     * down on an even frameCount and up on an odd one, so the offsets cancel only when successive
     * calls see alternating parity.
     */
    public static void updateShake()
    {
        if(shakeTimer != 0)
        {
            if(shakeTimer > 0)
                shakeTimer--;
            if(GameMIDlet.frameCount % 2 == 0)
                cameraY += 2;
            else
                cameraY -= 2;
        }
    }

    /**
     * Gives the camera x that puts point i at originX, clamped to the map. With originX 120, i =
     * 50 gives 0; on a 480-pixel-wide map, i = 400 gives min(280, 240) = 240. This is the same
     * target moveCamera computes while following.
     */
    public final int clampX(int i)
    {
        return (short)Math.min((short)Math.max((short)(i - originX), 0), mapSize[0] * tileWidth - viewWidth);
    }

    /**
     * Same as clampX on the vertical axis, using originY and the map's pixel height.
     */
    public final int clampY(int i)
    {
        return (short)Math.min((short)Math.max((short)(i - originY), 0), mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * Stores the script and tag that moveCamera passes to advanceLine once the camera reaches its
     * followed target. Both are cleared after that single call.
     */
    public final void setCallback(ScriptRunner scriptrunner, String s)
    {
        callback = scriptrunner;
        callbackTag = s;
    }

    /**
     * Needs mapDir from a "dat" property first; otherwise StringBuffer appends "null" into every
     * path.
     */
    public final void loadMap()
        throws IOException
    {
        // The ground layer must load first, because its tile names and flags feed loadImageMap and
        // isWalkable, and the object layer carries none of its own.
        groundTiles = loadLayer((new StringBuffer()).append("/map/").append(mapDir).append("a.dat").toString(), true);
        EffectImages.loadImageMap(tileNames, 1);
        // A missing b.dat gives null, which render and canStandAt treat as having no object layer.
        objectTiles = loadLayer((new StringBuffer()).append("/map/").append(mapDir).append("b.dat").toString(), false);
        collisionLayer = null;
        exitLayer = null;
        layerData = null;
        // The followed point sits at the view's center, 20 pixels lower; with a 240 by 320 view
        // that is (120, 180).
        originX = viewWidth / 2;
        originY = viewHeight / 2 + 20;
        // Each decoration row holds [0] a DECOR_TABLE id, [1] x, [2] y, and [3] a value passed to
        // queueImageEffect as a byte.
        collisionLayer = GameWorld.loadShortGrid((new StringBuffer()).append("/deck/").append(mapDir).append("dck.dat").toString());
        // In exit rows, [0] is an EXTRA_TABLE id and [1] and [2] give the position.
        exitLayer = GameWorld.loadShortGrid((new StringBuffer()).append("/mapdeck/").append(mapDir).append("exit.dat").toString());
    }

    public final void render(Graphics g) 
    {
        // Nothing is drawn while the scene is 15 or is about to become 15.
        if(GameCanvas.currentScene != 15 && GameCanvas.nextScene != 15)
        {
            GameCanvas.drawBackground(g, 0);
            // This is the first visible cell. With 16-pixel tiles, 20 rows and the camera at (40,
            // 70), it is 2 * 20 + 4 = 44, and each further column starts mapSize[1] cells later.
            int start = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
            // Two extra columns and rows cover the cells cut off at both edges: with 16-pixel
            // tiles, 240 / 16 + 2 = 17 columns.
            int cols = viewWidth / tileWidth + 2;
            int rows = viewHeight / tileHeight + 2;
            for(int col = 0; col < cols; col++)
            {
                for(int index = start + mapSize[1] * col; index < start + mapSize[1] * col + rows; index++)
                    if(index < groundTiles.length && index >= 0)
                    {
                        // The low six bits pick the image, at id tile + 400. The top two bits,
                        // passed last, give its transform.
                        int tile = groundTiles[index] & 0x3f;
                        int column = index / mapSize[1];
                        int drawX = tileHeight * column;
                        int drawY = tileWidth * (index % mapSize[1]);
                        // A stored 0xFF reads as -1 and is filled black rather than drawn as tile
                        // 63 with transform 3.
                        if(groundTiles[index] == -1)
                        {
                            g.setColor(0);
                            g.fillRect(drawX - cameraX, drawY - cameraY, tileWidth, tileHeight);
                        } else
                        {
                            EffectImages.drawImageRegion(g, tile + 400, drawX - cameraX, drawY - cameraY, 0, 0, tileWidth, tileHeight, 20, groundTiles[index] >> 6 & 3);
                        }
                    }
            }
            // The object layer uses the same cell math, but its 0xFF cells are skipped, so the
            // ground shows through them.
            if(objectTiles != null)
            {
                int objStart = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
                int objCols = viewWidth / tileWidth + 2;
                int objRows = viewHeight / tileHeight + 2;
                for(int col = 0; col < objCols; col++)
                {
                    for(int index = objStart + mapSize[1] * col; index < objStart + mapSize[1] * col + objRows; index++)
                        if(index < objectTiles.length && index >= 0)
                        {
                            int tile = objectTiles[index] & 0x3f;
                            int column = index / mapSize[1];
                            int drawX = tileHeight * column;
                            int drawY = tileWidth * (index % mapSize[1]);
                            if(objectTiles[index] != -1)
                                EffectImages.drawImageRegion(g, tile + 400, drawX - cameraX, drawY - cameraY, 0, 0, tileWidth, tileHeight, 20, objectTiles[index] >> 6 & 3);
                        }
                }
            }
            // Maps 67 and 69 add an overlay queued at the camera position.
            switch(mapId)
            {
            case 67:
                EffectImages.queueImageEffect(55, cameraX, cameraY, 20, (byte)1, 20);
                break;

            case 69:
                EffectImages.queueImageEffect(223, cameraX, cameraY, 20, (byte)0, 20);
                break;
            }
            if(collisionLayer != null && collisionLayer != null)
            {
                // These groups set depthBias: ids here get 500 added, the next group gets 400, and
                // id 4 gets -20.
                byte frontIds[] = {
                    5, 6, 7, 8, 9, 36
                };
                byte midIds[] = {
                    40, 41, 42
                };
                byte backIds[] = {
                    4
                };
                for(int index = 0; index < collisionLayer.length; index++)
                {
                    // A decoration id is looked up again on every frame, since its row position in
                    // DECOR_TABLE is not its id.
                    int entry = indexOfDecor(collisionLayer[index][0]);
                    // ids missing from the table draw nothing, as canStandAt lets them block nothing
                    if(entry == -1)
                        continue;
                    int depthBias = 0;
                    for(int n = 0; n < frontIds.length; n++)
                        if(DECOR_TABLE[entry][0] == frontIds[n])
                            depthBias = 500;

                    for(int n = 0; n < midIds.length; n++)
                        if(DECOR_TABLE[entry][0] == midIds[n])
                            depthBias = 400;

                    for(int n = 0; n < backIds.length; n++)
                        if(DECOR_TABLE[entry][0] == backIds[n])
                            depthBias = -20;

                    // The position adds the row's offsets, so id 0 at (100, 50) draws at (68, 66).
                    // The last argument is the drawn y plus depthBias: at y 100, id 5 passes 600,
                    // id 4 passes 80 and id 11 passes 100.
                    EffectImages.queueImageEffect(DECOR_TABLE[entry][1], collisionLayer[index][1] + DECOR_TABLE[entry][2], collisionLayer[index][2] + DECOR_TABLE[entry][3], 36, (byte)collisionLayer[index][3], depthBias + (collisionLayer[index][2] + DECOR_TABLE[entry][3]));
                }

            }
            if(exitLayer != null)
            {
                // animFrame advances once per render call while exits exist, cycling 0, 1, 2, so
                // each exit shows a three-frame strip.
                animFrame++;
                if(animFrame > 2)
                    animFrame = 0;
                for(int index = 0; index < exitLayer.length; index++)
                {
                    short objectId = exitLayer[index][0];
                    int entry = -1;
                    for(int n = 0; n < EXTRA_TABLE.length; n++)
                        if(EXTRA_TABLE[n][0] == objectId)
                        {
                            entry = n;
                            break;
                        }

                    // entry is the matching EXTRA_TABLE row. An id that is not found gives -1,
                    // falls to default and draws nothing.
                    switch(entry)
                    {
                    default:
                        break;

                    // Rows 0 and 1 cut 17-pixel frames from image 38 and differ only in the byte 0
                    // or 2. Rows 2 and 3 cut 16-pixel frames from image 40, with 0 or 1. Frame 2
                    // of image 38 starts at x 34.
                    case 0:
                        EffectImages.queueScaledImageEffect(38, exitLayer[index][1] + EXTRA_TABLE[entry][2], exitLayer[index][2] + EXTRA_TABLE[entry][3], animFrame * 17, 0, 17, 16, 36, (byte)0, exitLayer[index][2] + EXTRA_TABLE[entry][3]);
                        break;

                    case 1:
                        EffectImages.queueScaledImageEffect(38, exitLayer[index][1] + EXTRA_TABLE[entry][2], exitLayer[index][2] + EXTRA_TABLE[entry][3], animFrame * 17, 0, 17, 16, 36, (byte)2, exitLayer[index][2] + EXTRA_TABLE[entry][3]);
                        break;

                    case 2:
                        EffectImages.queueScaledImageEffect(40, exitLayer[index][1] + EXTRA_TABLE[entry][2], exitLayer[index][2] + EXTRA_TABLE[entry][3], animFrame * 16, 0, 16, 17, 36, (byte)0, exitLayer[index][2] + EXTRA_TABLE[entry][3]);
                        break;

                    case 3:
                        EffectImages.queueScaledImageEffect(40, exitLayer[index][1] + EXTRA_TABLE[entry][2], exitLayer[index][2] + EXTRA_TABLE[entry][3], animFrame * 16, 0, 16, 17, 36, (byte)1, exitLayer[index][2] + EXTRA_TABLE[entry][3]);
                        break;
                    }
                }

            }
        }
    }

    /**
     * collisionLayer, exitLayer and enemyLayer are static, so clearing them here empties them for
     * every MapScene; tileNames and tileFlags stay until the next load.
     */
    public final void unload()
    {
        groundTiles = null;
        objectTiles = null;
        imageLoader = null;
        collisionLayer = null;
        exitLayer = null;
        enemyLayer = null;
        System.gc();
    }

    /**
     * Only parts[0] is used as the key and parts[1] as the value; any later parts are ignored, and
     * so are unknown keys. battleBg is static, so the last map parsed sets it for all maps.
     */
    public final void parseProperty(String s)
    {
        int index = 0;
        String parts[] = ScriptRunner.splitTrimmed(s, " ");
        if(parts[0].equals("id"))
            mapId = ScriptRunner.parseIntValue(parts[1]);
        else
        if(parts[0].equals("name"))
            mapName = parts[1];
        else
        if(parts[0].equals("dat"))
            mapDir = parts[1];
        else
        if(parts[0].equals("weather"))
            weather = ScriptRunner.parseIntValue(parts[1]);
        else
        if(parts[0].equals("music"))
            music = parts[1];
        else
        if(parts[0].equals("enemys"))
        {
            // The literal null clears the list. Otherwise "3,5,12" becomes {3, 5, 12}, and each
            // value is cast to a byte, so values above 127 wrap to negative.
            if(parts[1].equals("null"))
            {
                enemyIds = null;
            } else
            {
                String values[] = ScriptRunner.splitTrimmed(parts[1], ",");
                enemyIds = new byte[values.length];
                for(; index < enemyIds.length; index++)
                    enemyIds[index] = (byte)ScriptRunner.parseIntValue(values[index]);

            }
        } else
        if(parts[0].equals("battleBg"))
            battleBg = (short)ScriptRunner.parseIntValue(parts[1]);
        else
        if(parts[0].equals("BGM"))
            bgmId = ScriptRunner.parseIntValue(parts[1]);
        else
        if(parts[0].equals("enemyLevel"))
            enemyLevel = ScriptRunner.parseIntValue(parts[1]);
    }

    /**
     * Moves the camera at most scrollSpeed pixels per call on each axis toward the point minus the
     * origin, and snaps once within that distance. With a target x of 500, origin 120 and camera
     * 0, the camera goes to 10, then 20, and so on; at 375 the remaining gap of 5 snaps it to 380.
     */
    public final void moveCamera(int i, int j)
    {
        if(Math.abs(i - cameraX - originX) > scrollSpeed)
            if(i - cameraX - originX >= scrollSpeed)
                cameraX += scrollSpeed;
            else
                cameraX -= scrollSpeed;
        else
            cameraX = (short)(i - originX);
        // Clamping after the step keeps the camera inside the map's pixel extent, so a target past
        // the edge leaves the camera resting at the edge.
        cameraX = (short)Math.max(cameraX, 0);
        cameraX = (short)Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
        if(Math.abs(j - cameraY - originY) > scrollSpeed)
            if(j - cameraY - originY >= scrollSpeed)
                cameraY += scrollSpeed;
            else
                cameraY -= scrollSpeed;
        else
            cameraY = (short)(j - originY);
        cameraY = (short)Math.max(cameraY, 0);
        cameraY = (short)Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
        // While following, reaching the clamped target exactly ends the follow and fires the
        // stored callback once. The target is clamped because the raw target may lie off the map
        // and could never be reached.
        if(followTarget)
        {
            short targetX = (short)Math.min((short)Math.max((short)(i - originX), 0), mapSize[0] * tileWidth - viewWidth);
            short targetY = (short)Math.min((short)Math.max((short)(j - originY), 0), mapSize[1] * tileHeight - viewHeight);
            if(cameraX == targetX && cameraY == targetY)
            {
                followTarget = false;
                if(callback != null)
                {
                    callback.advanceLine(callbackTag);
                    callback = null;
                    callbackTag = null;
                }
            }
        }
    }

    /**
     * The first decoration whose footprint holds the point blocks it. The footprint starts at the
     * row's x, not shifted by the drawing offset, and spans width pixels right and height pixels
     * up from its base y. For example, id 11 at (100, 200) blocks x 100 to 131 and y 169 to 199.
     */
    public final boolean canStandAt(int i, int j)
    {
        int blocker = -1;
        if(collisionLayer != null)
        {
            for(int index = 0; index < collisionLayer.length; index++)
            {
                int entry = indexOfDecor(collisionLayer[index][0]);
                if(entry != -1)
                {
                    short width = DECOR_TABLE[entry][4];
                    short height = DECOR_TABLE[entry][5];
                    if(width != 0 && height != 0 && i >= collisionLayer[index][1] && i < width + collisionLayer[index][1] && j < collisionLayer[index][2] + DECOR_TABLE[entry][3] && j > (collisionLayer[index][2] + DECOR_TABLE[entry][3]) - height)
                    {
                        blocker = index;
                        break;
                    }
                }
            }
        }

        boolean flag = false;
        // An unblocked point must also lie within the map's pixel bounds. Then the object layer's
        // cell decides where that cell is present; otherwise the ground cell decides.
        if(blocker == -1 && i >= 0 && i <= mapSize[0] * tileHeight - tileHeight && j >= tileHeight - 1 && j <= mapSize[1] * tileHeight)
        {
            if(objectTiles == null)
                flag = isWalkable(i, j, groundTiles);
            else
            if(tileAt(i, j, objectTiles) == -1)
                flag = isWalkable(i, j, groundTiles);
            else
                flag = isWalkable(i, j, objectTiles);
            return flag;
        } else
        {
            return flag;
        }
    }

    public static final byte LAYER_OBJECT = 4;
    public static final byte LAYER_GROUND = 3;
    public static final byte DIR_DOWN = 5;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_UP = 2;
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_WALK = 1;
    public static final byte STATE_CLOSED = 0;
    public static final byte STATE_OPEN = 1;
    public static final byte STATE_HIDDEN = 0;
    public static final byte STATE_LOCKED = 1;
    /**
     * Indexed by a cell's low six bits and tested through EffectImages.hasTileFlag.
     */
    short tileFlags[];
    String tileNames[];
    int mapId;
    String mapDir;
    int weather;
    int enemyLevel;
    static short battleBg;
    byte enemyIds[];
    int bgmId;
    String mapName;
    String music;
    short layerData[][];
    int originX;
    int originY;
    ScriptRunner callback;
    String callbackTag;
    Image imageLoader;
    /**
     * [0] is the column count and [1] the row count, each 0 to 255 as read by unsigned.
     */
    static int mapSize[] = new int[2];
    static byte tileHeight;
    static byte tileWidth;
    public static short collisionLayer[][];
    public static short enemyLayer[][];
    public static short exitLayer[][];
    int EXTRA_TABLE[][];
    /**
     * Counts 0, 1, 2 and picks the exit frame; it advances only on render calls that have exits to
     * draw.
     */
    int animFrame;
    byte groundTiles[];
    byte objectTiles[];
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    static boolean followTarget;
    /**
     * Positive values count down in updateShake; any non-zero value shakes the camera.
     */
    static int shakeTimer;
    static GameWorld owner;
    /**
     * Rows: id, image, x offset, y offset, width, height. Ids skip 10, 21, 28-30, 33 and 34, so
     * lookups go through indexOfDecor, not direct indexing. Zero width or height never blocks
     * movement.
     */
    static short DECOR_TABLE[][] = {
        {
            0, 0, -32, 16, 32, 16
        }, {
            1, 1, -16, 16, 32, 16
        }, {
            2, 12, -16, 16, 32, 16
        }, {
            3, 23, -16, 16, 48, 32
        }, {
            4, 34, 0, 0, 0, 0
        }, {
            5, 42, 0, 0, 0, 0
        }, {
            6, 43, 0, 0, 0, 0
        }, {
            7, 44, 0, 0, 0, 0
        }, {
            8, 45, 0, 0, 0, 0
        }, {
            9, 46, 0, 0, 0, 0
        }, {
            11, 3, 0, 0, 32, 32
        }, {
            12, 4, 0, 0, 64, 64
        }, {
            13, 5, 0, 0, 32, 32
        }, {
            14, 6, 0, 0, 32, 32
        }, {
            15, 7, 0, 0, 32, 48
        }, {
            16, 8, 0, 0, 16, 16
        }, {
            17, 9, 0, 0, 16, 37
        }, {
            18, 10, 0, 0, 16, 32
        }, {
            19, 11, 0, 0, 0, 0
        }, {
            20, 13, 0, 0, 0, 0
        }, {
            22, 15, 0, 0, 0, 0
        }, {
            23, 16, 0, 0, 0, 0
        }, {
            24, 17, 0, 0, 0, 0
        }, {
            25, 18, 0, 0, 0, 0
        }, {
            26, 19, 0, 0, 0, 0
        }, {
            27, 20, 0, 0, 0, 0
        }, {
            31, 25, 0, 0, 16, 16
        }, {
            32, 26, 0, 0, 16, 16
        }, {
            35, 29, 0, 0, 16, 32
        }, {
            36, 30, 0, 0, 16, 32
        }, {
            37, 31, 0, 0, 16, 32
        }, {
            38, 32, 0, 0, 16, 32
        }, {
            39, 33, 0, 0, 16, 37
        }, {
            40, 35, 0, 0, 0, 0
        }, {
            41, 36, 0, 0, 0, 0
        }, {
            42, 37, 0, 0, 0, 0
        }, {
            43, 38, 0, 0, 0, 0
        }
    };
    /**
     * Pixels per moveCamera call on each axis; if moveCamera is called once per tick at the
     * default delay, that is about 200 pixels a second.
     */
    public static byte scrollSpeed = 10;

}
