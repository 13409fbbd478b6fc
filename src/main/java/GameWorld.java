/*
 * Holds the shared state of the map screen and drives it frame by frame: the party and hero slots,
 * bags of id/count stacks, task lists, NPC sprites, the bomb entries read per map, weather
 * particles, queued animation effects and floating numbers. Static loaders read item, equipment,
 * skill, character and sprite tables from resource files into arrays that other code indexes by
 * id. handleState is called repeatedly to load a map in numbered steps until it returns true.
 * After that, update runs events, NPCs, bombs and the camera, and render queues the map, sprites,
 * effects and overlay bars through EffectImages. Almost all state is static, so any caller reaches
 * it through the class or GameWorld.instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
   /**
    * Number of entries in starX, starY and starZ; initStars allocates and renderStars loops over
    * exactly this many.
    */
   static final short STAR_COUNT = 150;
   static final short STAR_DEPTH_MAX = 100;
   static final int DRAG_LIMIT = 30;
   public static final byte STATE_SKILL_CAST = 4;
   public static final byte STATE_WALK = 38;
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_HURT = 24;
   public static final byte ROLE_ENEMY = 3;
   public static final byte ROLE_PLAYER = 0;
   public static final byte ROLE_NPC = 2;
   public static final byte STATE_DEAD = 18;
   public static final byte STATE_ATTACK = 4;
   public static final byte STATE_JUMP = 29;
   public static final byte STATE_GUARD = 27;
   public static final byte ELEMENT_FIRE = 28;
   public static final byte ELEMENT_WATER = 1;
   public static final byte ELEMENT_WOOD = 7;
   public static final byte ELEMENT_METAL = 1;
   public static final byte ELEMENT_EARTH = 6;
   public static final byte ELEMENT_ICE = 6;
   public static final byte SKILL_HEAL = 20;
   public static final byte SKILL_BUFF = 2;
   public static final byte SKILL_DEBUFF = 31;
   public static final byte SKILL_SUMMON = 34;
   public static final byte SKILL_RANGE = 13;
   public static final byte SLOT_WEAPON = 0;
   public static final byte SLOT_ARMOR = 1;
   public static final byte SLOT_HELMET = 10;
   public static final byte SLOT_BOOTS = 1;
   public static final byte SLOT_RING = 33;
   public static final byte SLOT_AMULET = 9;
   public static final byte SLOT_SHIELD = 17;
   public static final byte EFFECT_STUN = 21;
   public static final byte EFFECT_NONE = 0;
   public static final byte EFFECT_POISON = 8;
   public static final byte EFFECT_BURN = 12;
   public static final byte EFFECT_FREEZE = 36;
   public static final byte EFFECT_CHARM = 37;
   public static final byte TARGET_SELF = 2;
   public static final byte TARGET_ALL = 16;
   /**
    * Signed step for barHeight: render adds barVelocity * 5 px per frame and sets this back to 0
    * when the bar reaches 0 or 30.
    */
   static int barVelocity;
   public static final int SPRITE_HALF = 31;
   /**
    * Index into npcs of the sprite that receives key input and that the camera, the bombs and
    * applyTaskTarget act on.
    */
   public static byte selectedNpcIndex;
   public static final byte DIR_UP = 15;
   public static final byte DIR_DOWN = 5;
   public static final byte DIR_LEFT = 14;
   public static final byte DIR_RIGHT = 19;
   public static final byte ANIM_FRAME_A = 22;
   public static final byte ANIM_FRAME_B = 23;
   public static final byte ANIM_FRAME_C = 25;
   public static final byte ANIM_FRAME_D = 26;
   public static final byte ANIM_FRAME_E = 30;
   public static final byte ANIM_FRAME_F = 32;
   public static final byte ANIM_FRAME_G = 35;
   public static final byte ANIM_FRAME_H = 39;
   /**
    * Scene number handed to SceneLoader.loadScene at handleState step 20 when pendingLevel is set;
    * step 35 also builds the bomb file name from it.
    */
   static int mapId;
   /**
    * Length of battleEnemyIds as last set by setupBattle or pickRandomEnemies.
    */
   static byte enemyCount;
   public static final byte MOVE_NONE = 0;
   public static final byte MOVE_SLOW = 3;
   public static final byte MOVE_MEDIUM = 2;
   public static final byte MOVE_FAST = 3;
   public static final byte MOVE_BURST = 5;
   public static final byte MOVE_LONG = 11;
   public static final int GRID_COLS = 12;
   public static final int GRID_ROWS = 3;
   public static final byte MAX_LEVEL = 10;
   public static final byte TIER_A = 3;
   public static final byte TIER_B = 4;
   public static final byte TIER_C = 2;
   public static final byte TIER_D = 4;
   public static final byte TIER_E = 1;
   public static final byte TIER_F = 3;
   /**
    * Particle look: 0 draws fighterFrames rectangles, 2 draws filled circles. When a particle
    * respawns, it also bounds particleKind to 0..1, 0..5 or 0..2 for modes 0, 1 and 2.
    */
   static int spriteMode;
   /**
    * Frames left for each particle; at 0 or below, updateParticles respawns that slot instead of
    * moving it.
    */
   public static byte[] particleLife;
   /**
    * Counts the removeTaskId calls that found their task; resetGame sets it back to 0.
    */
   static int taskDoneCount;
   /**
    * One row per line of /tasks.txt, split on spaces; the first token is the task name that
    * findTaskIndex matches.
    */
   static String[][] taskTable;
   static boolean taskFlag;
   /**
    * While true, waiting or patrolling bombs do not start a chase; a chase already under way
    * carries on.
    */
   static boolean freezeFlag;
   /**
    * Set by setLevel so that handleState step 20 loads mapId; that step clears it again.
    */
   static boolean pendingLevel;
   /**
    * Point handed to view.moveCamera at the end of each update; it is recomputed from the selected
    * NPC unless cameraFollow is true.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Per-effect drawing mode flags that drawEffects clears and sets again for every queued effect.
    */
   public static boolean useMultiPart;
   public static boolean useSequence;
   public static boolean useSpecialSprite;
   /**
    * Star positions relative to centerX/centerY; starZ is the depth, which runs from 100 (far)
    * down to -31 (near).
    */
   static short[] starX;
   /**
    * Number of particle slots that updateParticles and drawParticles walk; the particle arrays
    * need at least this many entries.
    */
   static int particleCount;
   /**
    * Tables indexed by id: skills, items, equips and taskItems, filled by loadSkills, loadItems,
    * loadEquips and loadTaskItems.
    */
   public static UnitData[] skills;
   public static SpriteFrame[] items;
   public static ActorTemplate[] equips;
   public static NamedEntry[] taskItems;
   public static GameWorld instance;
   /**
    * Hero ids that fight; resetGame starts both this and partyIds as the single id 1.
    */
   public static byte[] battleTeamIds;
   public static byte[] partyIds;
   /**
    * Enemy ids for the next call to startBattle.
    */
   public static byte[] battleEnemyIds;
   public static MapScene view;
   /**
    * Every map sprite, updated by updateNpcs and drawn by render; it stays null until loadNpcs
    * gets a non-empty list, and handleState step 5 drops it.
    */
   static Sprite[] npcs;
   static short[] starY;
   static short[] starZ;
   /**
    * Frames since initStars; renderStars starts the flash at 100 and leaves the star scene at 124.
    */
   static int starTick;
   /**
    * Per particle {x, y}. particleVel holds the matching {dx, dy} added each frame, and
    * particleKind picks the sprite rectangle or circle size.
    */
   public static short[][] particlePos;
   public static byte[][] particleVel;
   public static byte[] particleKind;
   /**
    * Wind bias used when a particle respawns: 0 gives no motion on that axis, otherwise the speed
    * is 1..3 plus the wind.
    */
   static int windX;
   static int windY;
   /**
    * Nonzero turns particle updates and drawing on. A positive value counts down once per
    * drawParticles call, so it acts as a frame budget; a negative value stays on until it is set
    * to 0.
    */
   static int particleActive;
   /**
    * Script runner and argument resumed by flushCallback once the letterbox bar stops, or when
    * setCallback replaces them.
    */
   static ScriptRunner callbackScreen;
   static String callbackArg;
   static int playerLevel = 1;
   static int gameSpeed = 1;
   /**
    * Eight hero slots; handleState step 10 rebuilds all of them as new PlayerCharacter objects
    * after a battle has started.
    */
   public static PlayerCharacter[] heroes = new PlayerCharacter[8];
   public static int gold = 0;
   /**
    * Each bag holds short[]{id, count} pairs managed by addItemStack, reduceStack and
    * findStackValue.
    */
   public static Vector bagItems = new Vector();
   public static Vector bagEquips = new Vector();
   public static Vector bagSkills = new Vector();
   static Random random = new Random();
   public static boolean exitFlag = false;
   /**
    * Active task table indices, stored as decimal strings and parsed back by getTaskIds and
    * removeTaskId.
    */
   static Vector taskIds = new Vector();
   /**
    * -1 means unset; applyTaskTarget acts only when setX, setY and setDir are all set, and
    * resetGame sets all three back to -1.
    */
   static int setX = -1;
   static int setY = -1;
   static int setDir = -1;
   /**
    * byte[]{enemyId, value} pairs collected by queueEnemy until setupBattle reads and clears them.
    */
   private static Vector queuedEnemies = new Vector();
   /**
    * When false, render covers the whole 240x320 view with a rectangle at depth 5000.
    */
   static boolean showHud = true;
   static boolean learnFlag = false;
   static boolean cameraFollow = false;
   /**
    * Each entry is int[]{x, y, step, type, mirrored}. drawEffects draws the frame for step,
    * advances step, and removes the entry once the type's frames run out.
    */
   public static Vector animEffects = new Vector();
   /**
    * Entries are int[]{imageId, value, x, y, step}; drawDamageNumbers reveals the digits and
    * removes each entry when its animation ends.
    */
   static Vector floatNumbers = new Vector();
   /**
    * Vertical offsets a digit passes through after it appears: a 6 px hop over five frames that
    * ends back at 0.
    */
   static byte[] bounceTable = new byte[]{0, -3, -6, -3, 0};
   /**
    * Screen center for the star field, half of the 240x320 view.
    */
   static int centerX = 120;
   static int centerY = 160;
   /**
    * Source rectangles {x, y, w, h} for particle mode 0; particleKind 0 or 1 picks one.
    */
   static byte[][] fighterFrames = new byte[][]{{0, 0, 19, 19}, {20, 0, 13, 13}};
   static byte[][] fighterRects = new byte[][]{{0, 0, 22, 22}, {22, 0, 18, 20}, {0, 22, 14, 18}, {14, 27, 13, 13}, {27, 27, 13, 13}, {33, 20, 7, 7}};
   /**
    * Frames since the map name banner started showing, capped at 8 by render.
    */
   byte blinkTimer;
   /**
    * Height in px of the two letterbox bars at the top and bottom of the view, held to 0..30.
    */
   int barHeight;
   /**
    * Turns on the map name banner in render; handleState step 1 turns it off.
    */
   boolean showDamage;
   /**
    * One row per bomb: {x, y, direction, state, patrol counter, animation index, chase divisor}.
    * It is built at handleState step 35 and stays null when the map has no bomb file.
    */
   short[][] bombs;
   byte tickA = 1;
   byte tickB = 1;
   /**
    * Current map loading step for handleState; each call moves it forward by one unless that step
    * waits or finishes.
    */
   int stateStep = 0;
   byte frameSpeed = 10;
   /**
    * Bomb animation pattern: each of the three frames is shown for two updates before the index
    * wraps.
    */
   byte[] frameTable = new byte[]{0, 0, 1, 1, 2, 2};
   /**
    * GameCanvas instance captured at construction; handleState step 15 reads and clears its
    * recordIndex.
    */
   GameCanvas uiState;

   /**
    * Registers this object as GameWorld.instance, takes the current GameCanvas, and builds the
    * 240x320 MapScene that update and render drive.
    */
   public GameWorld() {
      instance = this;
      this.uiState = GameCanvas.instance;
      view = new MapScene(this, 240, 320);
   }

   /**
    * Reads a jagged short table: a short row count, then for each row a byte column count followed
    * by that many shorts. Returns null when the resource is not found. A read error is printed,
    * and the rows filled so far are returned with the rest left null.
    */
   public static short[][] loadShortGrid(String path) throws IOException {
      short[][] grid = null;
      InputStream stream = MIDPHelper.getResourceAsStream(path);
      if(stream != null) {
         DataInputStream data = new DataInputStream(stream);

         try {
            short rowCount = data.readShort();
            grid = new short[rowCount][];

            for(int row = 0; row < rowCount; ++row) {
               byte columnCount = data.readByte();
               grid[row] = new short[columnCount];

               for(int column = 0; column < columnCount; ++column) {
                  grid[row][column] = data.readShort();
               }
            }

            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return grid;
   }

   /**
    * Gives a value from 0 to max inclusive by taking the absolute value of a random int modulo max
    * + 1; for example randomUpTo(2) yields 0, 1 or 2.
    */
   public static int randomUpTo(int max) {
      return Math.abs(random.nextInt()) % (max + 1);
   }

   /**
    * Linear search that returns the index of the first element equal to value, or -1 when none
    * matches.
    */
   static byte indexOfByte(int value, byte[] values) {
      byte result;
      for(int index = 0; index < values.length; ++index) {
         if(values[index] == value) {
            result = (byte)index;
            return result;
         }
      }

      result = -1;
      return result;
   }

   /**
    * Scans stacks from the end for the short[]{id, count} pair with this id and returns its count,
    * or 0 when the id is absent.
    */
   public static int findStackValue(Vector stacks, int id) {
      short count;
      for(int index = stacks.size() - 1; index >= 0; --index) {
         short[] stack = (short[])stacks.elementAt(index);
         if(stack[0] == id) {
            count = stack[1];
            return count;
         }
      }

      count = 0;
      return count;
   }

   /**
    * Gold is clamped at 0, so losing more than is held empties it. The notice shows the absolute
    * amount with gain text when amount is above 0 and loss text otherwise.
    */
   public static void addMoney(int amount) {
      gold = Math.max(0, gold + amount);
      GameCanvas.showNotice((new StringBuffer()).append(amount > 0?"获得":"失去").append("金钱").append(Math.abs(amount)).toString(), 1);
   }

   /**
    * Queues an effect at step 0; drawEffects renders it from the next call on, using type to pick
    * the tables and mirrored to choose the flipped offsets.
    */
   public static void addAnimEffect(int x, int y, int type, int mirrored) {
      animEffects.addElement(new int[]{x, y, 0, type, mirrored});
   }

   /**
    * Queues an ellipse centered on (x, y) as a 0..360 degree arc; when fullSize is false, both
    * axes shrink by 2 px, which makes the bomb shadow pulse.
    */
   public static void drawCircle(int x, int y, int width, int height, int color, int depth, boolean fullSize) {
      if(!fullSize) {
         width -= 2;
         height -= 2;
      }

      EffectImages.queueRectEffect((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, 0, depth);
   }

   /**
    * Puts the prompt text and choice labels into GameCanvas, selects the first choice, and
    * switches to scene 53 with canReturn set.
    */
   static void openDialog(String text, String[] labels, boolean canReturn) {
      GameCanvas.statusText = text;
      GameCanvas.menuLabels = labels;
      GameCanvas.choiceIndex = 0;
      GameCanvas.changeScene((byte)53);
      GameCanvas.canReturn = canReturn;
   }

   /**
    * An empty list leaves npcs null and only logs; otherwise the list's elements are copied into a
    * new array in order.
    */
   public static void loadNpcs(Vector npcList) {
      npcs = null;
      if(npcList.size() == 0) {
         System.out.println("Load npc Data Fail");
      } else {
         npcs = new Sprite[npcList.size()];
         npcList.copyInto(npcs);
      }

   }

   /**
    * Searches from the end for a stack with this id and adds amount to it, capped at 99; otherwise
    * it appends a new pair holding amount as given. For example, a stack at 95 plus 10 becomes 99.
    * The notice, when asked for, reads entries[id].title, so id must be a valid index there.
    */
   public static void addItemStack(Vector stacks, NamedEntry[] entries, int id, int amount, boolean notify) {
      int index = stacks.size() - 1;

      boolean notFound;
      while(true) {
         if(index >= 0) {
            short[] stack = (short[])stacks.elementAt(index);
            if(stack[0] != id) {
               --index;
               continue;
            }

            // The cap applies only to an existing stack; a new stack takes amount unchanged.
            stack[1] = (short)Math.min(99, stack[1] + amount);
            notFound = false;
            break;
         }

         notFound = true;
         break;
      }

      if(notFound) {
         stacks.addElement(new short[]{(short)id, (short)amount});
      }

      if(notify) {
         GameCanvas.showNotice((new StringBuffer()).append("获得").append(entries[id].title).append(amount).append("个").toString(), 1);
      }

   }

   /**
    * Any callback still pending is run first, with its own argument, before the new screen and
    * argument replace it.
    */
   public static void setCallback(ScriptRunner screen, String arg) {
      flushCallback();
      callbackScreen = screen;
      callbackArg = arg;
   }

   /**
    * parts is read in groups of five bytes: region index, x, y, mirrored x, and a flip flag. When
    * mirrored, the fourth byte replaces the x and the flag is inverted with ^1, so each piece
    * lands at its mirrored place and faces the other way.
    */
   private static void drawSpriteParts(short imageId, byte[] parts, short[][] regions, int x, int y, boolean mirrored, int depth) {
      for(int part = 0; part < parts.length; part += 5) {
         EffectImages.queueShortRegionEffect(imageId, x + parts[(mirrored?3:1) + part], y + parts[2 + part], regions[parts[part]], 36, (byte)(mirrored?parts[part + 4] ^ 1:parts[part + 4]), depth);
      }

   }

   /**
    * Each call either respawns or moves every particle slot. Slots with life left move by their
    * velocity and lose one frame; spent slots get a new position, velocity, kind and lifetime.
    * spreadOverMap chooses map coordinates rather than screen coordinates for the spawn point.
    */
   public static void updateParticles(boolean spreadOverMap) {
      if(particleActive != 0) {
         for(int index = 0; index < particleCount; ++index) {
            if(particleLife[index] <= 0) {
               if(spreadOverMap) {
                  // Map mode spreads new particles across the full map width (mapSize[0] *
                  // tileHeight) and starts them at the top of the view (MapScene.cameraY).
                  particlePos[index][0] = (short)(randomUpTo(9999) % (MapScene.mapSize[0] * MapScene.tileHeight));
                  particlePos[index][1] = (short)MapScene.cameraY;
                  // A zero wind axis gives zero speed on that axis; otherwise the speed is 1..3
                  // plus the wind, so windX 2 gives 3..5 px per frame.
                  particleVel[index][0] = (byte)(windX == 0?0:randomUpTo(9999) % 3 + 1 + windX);
                  particleVel[index][1] = (byte)(windY == 0?0:randomUpTo(9999) % 3 + 1 + windY);
                  switch(spriteMode) {
                  case 0:
                     particleKind[index] = (byte)randomUpTo(1);
                     break;
                  case 1:
                     particleKind[index] = (byte)randomUpTo(5);
                     break;
                  case 2:
                     particleKind[index] = (byte)randomUpTo(2);
                     break;
                  default:
                     break;
                  }

                  // The lifetime roughly covers a 320 px fall: with a vertical speed of 4, 320 / 4
                  // = 80, so life is randomUpTo(78) + 2, which is 2..80 frames.
                  particleLife[index] = (byte)(randomUpTo(320 / particleVel[index][1] - 2) + 2);
               } else {
                  particleVel[index][0] = (byte)(windX == 0?0:randomUpTo(9999) % 3 + 1 + windX);
                  particleVel[index][1] = (byte)(windY == 0?0:randomUpTo(9999) % 3 + 1 + windY);
                  // Screen mode spawns across 0..479 px. When the wind blows left, that range
                  // shifts 240 px left to -240..239, so particles can drift in from the right
                  // side.
                  particlePos[index][0] = (short)(randomUpTo(9999) % 480 - (windX < 0?240:0));
                  // Screen mode starts every respawned particle on the top row of the screen.
                  particlePos[index][1] = 0;
                  switch(spriteMode) {
                  case 0:
                     particleKind[index] = (byte)randomUpTo(1);
                     break;
                  case 1:
                     particleKind[index] = (byte)randomUpTo(5);
                     break;
                  case 2:
                     particleKind[index] = (byte)randomUpTo(2);
                     break;
                  default:
                     break;
                  }

                  particleLife[index] = (byte)(randomUpTo(320 / particleVel[index][1] - 2) + 2);
               }
            } else {
               // A live particle moves by its stored velocity and gives up one frame of life.
               particlePos[index][0] += particleVel[index][0];
               particlePos[index][1] += particleVel[index][1];
               --particleLife[index];
            }
         }
      }

   }

   /**
    * Finds the last stack with this id. If taking amount leaves 0 or less, the stack is removed;
    * otherwise it is reduced. Returns true when the id is absent or its stack was removed, and
    * false when some count remains; for example, a count of 5 minus 3 leaves 2 and returns false.
    */
   public static boolean reduceStack(Vector stacks, int id, int amount) {
      int index = stacks.size() - 1;

      boolean removed;
      while(true) {
         if(index >= 0) {
            short[] stack = (short[])stacks.elementAt(index);
            if(stack[0] != id) {
               --index;
               continue;
            }

            if(stack[1] - amount <= 0) {
               stacks.removeElementAt(index);
               removed = true;
            } else {
               stack[1] = (short)Math.max(0, stack[1] - amount);
               removed = false;
            }
            break;
         }

         removed = true;
         break;
      }

      return removed;
   }

   /**
    * Stores a position, direction and visibility for the selected NPC; applyTaskTarget applies
    * them during map loading, and they stay set until resetGame clears them.
    */
   public static void setTaskTarget(int x, int y, int dir, boolean visible) {
      setX = x;
      setY = y;
      setDir = dir;
      taskFlag = visible;
   }

   /**
    * To learn a skill, the hero's skillIds are scanned first. If the id is already there, only an
    * "already learned" notice is shown; otherwise addSkill is called and a "gained" notice is
    * shown. learnFlag is cleared afterwards so the next call starts fresh. To forget a skill,
    * removeSkill is called and a "lost" notice is shown.
    */
   public static void changeSkill(int heroIndex, int skillId, boolean learn) {
      if(learn) {
         for(int index = 0; index < heroes[heroIndex].skillIds.length; ++index) {
            if(heroes[heroIndex].skillIds[index] == skillId) {
               learnFlag = true;
            }
         }

         if(learnFlag) {
            GameCanvas.showNotice((new StringBuffer()).append(heroes[heroIndex].typeName).append("已学会").append(skills[skillId].nameText).toString(), 1);
         } else {
            heroes[heroIndex].addSkill((byte)skillId);
            GameCanvas.showNotice((new StringBuffer()).append(heroes[heroIndex].typeName).append("获得技能").append(skills[skillId].nameText).toString(), 1);
         }

         learnFlag = false;
      } else {
         heroes[heroIndex].removeSkill((byte)skillId);
         GameCanvas.showNotice((new StringBuffer()).append(heroes[heroIndex].typeName).append("失去技能").append(skills[skillId].nameText).toString(), 1);
      }

   }

   /**
    * item.dat holds a short count, then for each item a title and a description as
    * short-length-prefixed UTF-8 bytes, then 16 shorts in field order. The stream is closed by
    * try-with-resources. On any exception only a message is printed, and items keeps whatever was
    * filled.
    */
   public static void loadItems() {
      try (DataInputStream data = new DataInputStream(MIDPHelper.getResourceAsStream("/dat/item.dat"))) {
         short count = data.readShort();
         items = new SpriteFrame[count];

         for(int index = 0; index < count; ++index) {
            items[index] = new SpriteFrame();
            byte[] text = new byte[data.readShort()];
            data.readFully(text);
            items[index].title = new String(text, "UTF-8");
            text = new byte[data.readShort()];
            data.readFully(text);
            items[index].description = new String(text, "UTF-8");
            items[index].targetMode = data.readShort();
            items[index].battleUsable = data.readShort();
            items[index].cureType = data.readShort();
            items[index].hpFlat = data.readShort();
            items[index].hpPercent = data.readShort();
            items[index].mpFlat = data.readShort();
            items[index].mpPercent = data.readShort();
            items[index].maxHpDelta = data.readShort();
            items[index].maxMpDelta = data.readShort();
            items[index].attackDelta = data.readShort();
            items[index].defenseDelta = data.readShort();
            items[index].evadeDelta = data.readShort();
            items[index].reusable = data.readShort();
            items[index].duration = data.readShort();
            items[index].price = data.readShort();
            items[index].skillId = data.readShort();
         }
      } catch (Exception e) {
         System.out.println("item load error!!!");
      }

   }

   /**
    * Each line of /tasks.txt becomes a row of space-separated tokens. The 2-column rows made first
    * are replaced by the split results, so a row can have any number of tokens.
    */
   public static void loadTasks() throws IOException {
      String text = SceneLoader.readText("/tasks.txt");
      String[] lines = ScriptRunner.splitTrimmed(text, "\n");
      taskTable = (String[][])Array.newInstance(String.class, new int[]{lines.length, 2});

      for(int index = 0; index < taskTable.length; ++index) {
         taskTable[index] = ScriptRunner.splitTrimmed(lines[index], " ");
      }

   }

   /**
    * Returns the active task indices as ints in insertion order, or null when no task is active.
    */
   public static int[] getTaskIds() {
      int[] ids;
      if(!taskIds.isEmpty()) {
         ids = new int[taskIds.size()];

         for(int index = 0; index < taskIds.size(); ++index) {
            ids[index] = Integer.parseInt(taskIds.elementAt(index).toString());
         }
      } else {
         System.out.println("getTaskTxt null");
         ids = null;
      }

      return ids;
   }

   /**
    * Moves the selected NPC to the stored target, sets its current, next, saved and input
    * directions, and sets its visibility; resetPosition runs after posX and posY change. Nothing
    * happens while any of the three values is -1.
    */
   private static void applyTaskTarget() {
      if(setX != -1 && setY != -1 && setDir != -1) {
         npcs[selectedNpcIndex].posX = (short)setX;
         npcs[selectedNpcIndex].posY = (short)setY;
         npcs[selectedNpcIndex].nextDir = npcs[selectedNpcIndex].curDir = (byte)setDir;
         npcs[selectedNpcIndex].visible = taskFlag;
         npcs[selectedNpcIndex].resetPosition();
         npcs[selectedNpcIndex].dirSaved = npcs[selectedNpcIndex].dirInput = (byte)setDir;
      }

   }

   /**
    * Returns to a new-game state: start map 67, no gold, a one-member party and team (id 1), the
    * HUD shown, and empty bags and task list. heroes and the loaded tables are left as they are.
    */
   public static void resetGame() {
      setY = setX = setDir = -1;
      mapId = 67;
      SceneLoader.clearEventStates();
      gold = 0;
      partyIds = new byte[]{1};
      battleTeamIds = new byte[]{1};
      showHud = true;
      taskDoneCount = 0;
      bagItems.removeAllElements();
      bagEquips.removeAllElements();
      bagSkills.removeAllElements();
      taskIds.removeAllElements();
   }

   /**
    * Scatters stars over the view relative to its center, with x in -120..119, y in -160..159 and
    * depth in 0..99. It then sets a 20 ms frame delay and switches to scene 50, whose drawing
    * renderStars performs.
    */
   static void initStars() {
      starTick = 0;
      GameMIDlet.frameDelay = 20;
      starX = new short[STAR_COUNT];
      starY = new short[STAR_COUNT];
      starZ = new short[STAR_COUNT];

      for(int index = 0; index < STAR_COUNT; ++index) {
         // ">>> 1" clears the sign bit, so the modulo result is not negative before the center is
         // subtracted.
         starX[index] = (short)((random.nextInt() >>> 1) % 240 - centerX);
         starY[index] = (short)((random.nextInt() >>> 1) % 320 - centerY);
         starZ[index] = (short)((random.nextInt() >>> 1) % 100);
         // A star at exactly (0, 0) projects onto the center at every depth, so it is moved 10 px
         // to the side to give it visible motion.
         if(starX[index] == 0 && starY[index] == 0) {
            starX[index] = 10;
         }
      }

      GameCanvas.changeScene((byte)50);
   }

   /**
    * equip.dat uses the same two-string header as item.dat, followed by the stat fields. exp is
    * read as an int and narrowed to a short; the other narrow fields are shorts cast to byte.
    * Errors only print a message.
    */
   public static void loadEquips() {
      try (DataInputStream data = new DataInputStream(MIDPHelper.getResourceAsStream("/dat/equip.dat"))) {
         short count = data.readShort();
         equips = new ActorTemplate[count];

         for(int index = 0; index < count; ++index) {
            equips[index] = new ActorTemplate();
            byte[] text = new byte[data.readShort()];
            data.readFully(text);
            equips[index].title = new String(text, "UTF-8");
            text = new byte[data.readShort()];
            data.readFully(text);
            equips[index].description = new String(text, "UTF-8");
            equips[index].immunity = (byte)data.readShort();
            equips[index].evade = (byte)data.readShort();
            equips[index].dodge = (byte)data.readShort();
            equips[index].attack = data.readShort();
            equips[index].mp = data.readShort();
            equips[index].crit = data.readShort();
            equips[index].hp = data.readShort();
            equips[index].exp = (short)data.readInt();
            equips[index].speed = data.readShort();
            equips[index].defense = data.readShort();
            equips[index].flags = (byte)data.readShort();
            equips[index].statusRate = (byte)data.readShort();
            equips[index].elementType = (byte)data.readShort();
            equips[index].price = data.readShort();
         }
      } catch (Exception e) {
         System.out.println("equip load error!!!");
      }

   }

   /**
    * Resumes the stored runner with its argument exactly once, then clears both values so a second
    * flush does nothing.
    */
   private static void flushCallback() {
      if(callbackScreen != null) {
         callbackScreen.advanceLine(callbackArg);
         callbackScreen = null;
         callbackArg = null;
      }

   }

   /**
    * Only the first byte of each queued enemy is kept. The queue is emptied, enemyCount becomes the
    * number of enemies, and canEscape ends up as !noEscape.
    */
   public static void setupBattle(boolean noEscape, boolean battleEnd) {
      battleEnemyIds = new byte[enemyCount = (byte)queuedEnemies.size()];

      for(int index = 0; index < enemyCount; ++index) {
         byte[] enemy = (byte[])queuedEnemies.elementAt(index);
         battleEnemyIds[index] = enemy[0];
      }

      queuedEnemies.removeAllElements();
      BattleScene.canEscape = !noEscape;
      BattleScene.battleEnd = battleEnd;
      // Scene 23 is entered only after the enemy list and the escape and end flags are set.
      GameCanvas.changeScene((byte)23);
   }

   /**
    * Switches to scene 15 before raising exitFlag.
    */
   public static void setExitFlag() {
      GameCanvas.changeScene((byte)15);
      exitFlag = true;
   }

   /**
    * Queues every particle at its position plus the origin. Mode 0 draws the fighterFrames
    * rectangle picked by kind. Mode 2 draws a white circle of diameter kind * 2 + 1, so kinds 0..2
    * give 1, 3 or 5 px. Other modes draw nothing here.
    */
   public static void drawParticles(int originX, int originY, int depth) {
      if(particleActive != 0) {
         for(int index = 0; index < particleCount; ++index) {
            switch(spriteMode) {
            case 0:
               EffectImages.queueByteRegionEffect(115, particlePos[index][0] + originX, particlePos[index][1] + originY, fighterFrames[particleKind[index]], 20, (byte)0, depth);
               break;
            case 2:
               EffectImages.queueRectEffect((byte)2, particlePos[index][0] + originX, particlePos[index][1] + originY, particleKind[index] * 2 + 1, particleKind[index] * 2 + 1, 0, 360, true, 20, 16777215, depth);
               break;
            default:
               break;
            }
         }

         // Only a positive counter is spent, so after 5 calls a budget of 5 reaches 0 and
         // particles stop, while -1 keeps them on.
         if(particleActive > 0) {
            --particleActive;
         }
      }

   }

   /**
    * Returns the row of taskTable whose first token equals name, or -1 when there is no match or
    * the table has not been loaded.
    */
   private static int findTaskIndex(String name) {
      int result;
      if(taskTable != null) {
         for(int index = 0; index < taskTable.length; ++index) {
            if(name.equals(taskTable[index][0])) {
               result = index;
               return result;
            }
         }

         result = -1;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Forwards the key to the selected NPC; npcs must be loaded first.
    */
   public static void playerKeyPressed(int key) {
      npcs[selectedNpcIndex].keyPressed(key);
   }

   /**
    * Draws each floating number as a sign glyph followed by its digits, revealing one digit per
    * frame from the leading one, each digit hopping through bounceTable. Negative values are drawn
    * by their absolute value. For 123 with 10 px glyphs, the digits start 15 px left of the
    * entry's x, and the entry is removed after 5 + 3 - 1 = 7 frames.
    */
   public static void drawDamageNumbers(int originX, int originY, int layer) {
      // Iterates backwards so that removing a finished entry does not skip the next one.
      for(int index = floatNumbers.size() - 1; index >= 0; --index) {
         int[] entry = (int[])floatNumbers.elementAt(index);
         int imageId = entry[0];
         int value = entry[1];
         int centerOffsetX = entry[2];
         int offsetY = entry[3];
         int step = entry[4];
         if(value < 0) {
            value = Math.abs(value);
         }

         int[] digits = new int[10];
         int digitCount = 0;

         // Collects digits least significant first, so 123 gives {3, 2, 1}; the do-while makes 0
         // produce a single digit.
         do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
         } while(value > 0);

         // the number sheet holds 11 glyphs: digits 0-9 and the prefix sign
         int glyphWidth = EffectImages.getImage(imageId).getWidth() / 11;
         int glyphHeight = EffectImages.getImage(imageId).getHeight();
         int x = centerOffsetX - glyphWidth * digitCount / 2;
         // The sign glyph, taken from the 11th cell at x = glyphWidth * 10, sits one glyph to the
         // left of the first digit and shows from the first frame.
         EffectImages.queueScaledImageEffect(imageId, originX + x - glyphWidth, originY + offsetY, glyphWidth * 10, 0, glyphWidth, glyphHeight, 36, (byte)0, offsetY + 6100);
         int digit = digitCount - 1;

         while(digit >= 0) {
            // Position p counted from the leading digit appears once step reaches p, and its hop
            // offset is bounceTable[step - p], clamped to the last entry.
            if(digitCount - 1 - digit <= step) {
               EffectImages.queueScaledImageEffect(imageId, originX + x, originY + offsetY + bounceTable[Math.min(bounceTable.length - 1, step - (digitCount - 1 - digit))], digits[digit] * glyphWidth, 0, glyphWidth, glyphHeight, 36, (byte)0, offsetY + 6100);
            }

            --digit;
            // Each digit advances x by one glyph plus 1 px of spacing.
            x = glyphWidth + 1 + x;
         }

         if(++entry[4] >= bounceTable.length + digitCount - 1) {
            floatNumbers.removeElementAt(index);
         }
      }
   }

   /**
    * Stops the selected NPC, switches to scene 15, and marks mapId for loading at handleState step
    * 20.
    */
   public static void setLevel(int level) {
      npcs[selectedNpcIndex].setNextState(0);
      GameCanvas.changeScene((byte)15);
      pendingLevel = true;
      mapId = level;
   }

   /**
    * Walks the queue backwards so entries can be removed in place. Each type sets up its tables,
    * draws the frame for its step, and advances the step. Built-in types use inline tables:
    * regions are source rectangles {x, y, w, h}, frames maps each step to a frame, and offsets
    * give positions. Data-driven types read MapData tables loaded by loadSprites. The effect's y
    * plus depthBias gives the draw depth, so effects lower on screen sort above higher ones.
    */
   public static void drawEffects(int originX, int originY, int depthBias) {
      for(int index = animEffects.size() - 1; index >= 0; --index) {
         int[] effect = (int[])animEffects.elementAt(index);
         int depth = effect[1] + depthBias;
         // The mode flags are static and shared, so they are cleared for every effect before its
         // case sets them.
         useMultiPart = false;
         useSequence = false;
         useSpecialSprite = false;
         byte flip = 0;
         byte effectIndex;
         short[][] regions;
         byte[] frames;
         byte frameId;
         int imageId;
         byte offsetY;
         byte[][] parts;
         byte offsetX;
         byte mirroredOffsetX;
         short[][] offsets;
         switch(effect[3]) {
         // Single-region layout: each offsets row is {x offset, mirrored x offset, unused here, y
         // offset}. At step 2 unmirrored, region {49, 0, 30, 36} is drawn at x - 12 and y + 17.
         case 0:
            regions = new short[][]{{0, 0, 22, 23}, {22, 0, 27, 29}, {49, 0, 30, 36}, {80, 0, 29, 37}, {110, 0, 29, 30}, {140, 0, 29, 32}};
            frames = new byte[]{0, 1, 2, 3, 4, 5};
            offsets = new short[][]{{11, 11, 11, 12}, {12, 15, 15, 14}, {12, 18, 19, 17}, {13, 16, 19, 18}, {14, 15, 14, 16}, {14, 15, 16, 16}};
            effectIndex = -1;
            frameId = 0;
            imageId = 113;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         // Sequence layout: parts[frame] lists region indices, and offsets[frame] holds one x, y
         // pair per part. Frame 2 draws region 2 at (+1, 0), region 3 at (-5, -7) and region 1 at
         // (+7, -13).
         case 1:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{0, 0, 12, 12}, {12, 0, 11, 12}, {23, 0, 2, 12}, {25, 0, 11, 12}};
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
            parts = new byte[][]{{0}, {1, 3}, {2, 3, 1}, {2, 3, 1}, {2, 3, 1}, {2, 3, 2}, {2, 1}};
            offsets = new short[][]{{0, 0}, {-3, -7, 3, -2}, {1, 0, -5, -7, 7, -13}, {-8, -17, 8, -16, 1, -3}, {12, -12, 1, -6, -13, -12}, {2, 4, -16, 3, 15, 1, 2, -16, -6}, {2, 14, 10, 1, 3, 4}};
            effectIndex = -1;
            frameId = 0;
            imageId = 112;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 2:
            regions = new short[][]{{0, 0, 24, 28}, {24, 0, 28, 24}, {0, 28, 24, 28}, {24, 24, 28, 24}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3, 0};
            offsets = new short[][]{{12, 12, 14, 14}, {14, 14, 24, 0}, {12, 12, 41, -13}, {14, 14, 52, -28}, {12, 12, 64, -36}, {14, 14, 74, -50}, {12, 12, 91, -63}, {14, 14, 112, -88}, {12, 12, 123, -95}};
            effectIndex = -1;
            frameId = 0;
            imageId = 135;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 3:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{27, 74, 21, 31}, {28, 53, 40, 21}, {28, 0, 41, 52}, {0, 0, 28, 53}, {0, 50, 22, 48}};
            // Each pose is repeated three times, so this effect holds every pose for three frames
            // over 18 frames in all.
            frames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
            parts = new byte[][]{{0, 2, 4}, {1, 3}, {2, 0, 4}, {3, 1}, {4, 0, 2}, {1, 3}};
            offsets = new short[][]{{6, -6, -19, -6, -37, -18}, {-1, 0, -33, -8}, {-15, 2, 13, -19, -38, -9}, {-24, 5, 6, -19}, {-31, 3, 11, -10, -12, -19}, {3, -8, -29, -16}};
            effectIndex = -1;
            frameId = 0;
            imageId = 124;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 4:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{0, 0, 23, 23}, {23, 0, 9, 9}, {25, 10, 5, 5}};
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
            parts = new byte[][]{{0, 1, 2, 1, 2, 2, 1}, {0, 1, 2, 1, 2, 2, 1}, {0, 1, 2, 1, 2, 2, 1, 0}, {0, 1, 2, 1, 2, 2, 1, 0}, {0, 1, 2, 1, 2, 2, 1, 0}, {0, 1, 2, 1, 2, 2, 1, 0}, {1, 2, 1, 2, 2, 1}};
            offsets = new short[][]{{-8, -18, -4, -7, -2, -22, -13, -10, -4, -26, -2, -13, -13, -21}, {-12, -31, 5, -15, 2, -29, -11, -4, -24, -13, 0, -3, -21, -23}, {-11, -34, 7, -31, -27, -4, 4, -7, -31, -14, 10, -18, -24, -24, -10, 1}, {-7, -37, 11, -26, -38, -5, 1, -2, -35, -18, 12, -14, -27, -30, -18, 3}, {3, -44, 22, -23, -44, -8, 5, 9, -38, -29, 18, -6, -24, -42, -23, 11}, {11, -53, 31, -29, -52, -12, 5, 18, -42, -35, 29, 0, -23, -51, -33, 21}, {37, -19, -61, -18, -24, 26, -42, -45, 16, 23, 0, -58}};
            effectIndex = -1;
            frameId = 0;
            imageId = 138;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 5:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{0, 0, 23, 23}, {23, 0, 9, 9}, {25, 10, 5, 5}};
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
            parts = new byte[][]{{0, 1, 2, 0, 1, 2, 2, 1}, {0, 1, 2, 1, 2, 2, 1, 1}, {0, 1, 2, 1, 2, 2, 1, 1, 0}, {0, 1, 2, 1, 2, 2, 1, 1, 0}, {0, 2, 1, 2, 2, 1, 1, 0, 2}, {0, 2, 1, 2, 2, 1, 1, 0, 2}, {1, 2, 2, 1, 0}, {1, 2, 2, 1, 0}};
            offsets = new short[][]{{13, -11, 42, 13, 48, -21, 32, -41, 0, 17, -1, -28, 25, -4, -30, -32}, {32, 2, 16, -11, -13, 21, -1, -43, 6, 7, -18, -23, 20, -28, 41, -20}, {-1, 10, 10, -7, 39, -39, 24, -4, 18, -13, 11, -17, -3, -15, 45, 18, -15, -43}, {34, 6, 13, -11, -36, -19, 27, -27, 18, -4, 6, 0, 10, -30, 60, -9, -30, 7}, {13, -11, 18, -15, 27, 8, 4, -36, 6, 0, 10, -23, 4, 27, -20, -16, 45, -9}, {53, -31, 8, -22, -23, -40, 10, 16, -21, 12, 10, -10, -3, -12, 38, 30, 31, -9}, {34, 18, 27, -1, 3, 15, 12, -10, 29, -27}, {8, 1, 6, -15, 21, 10, 21, -21, 12, -10}};
            effectIndex = -1;
            frameId = 0;
            imageId = 138;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         // Data-driven layout: row effectMotions[effectIndex][0][step] gives the frame id in byte
         // 0, the flip flag in byte 1, and the x, mirrored x and y offsets in bytes 3, 4 and 5.
         // The offsets are negated before use, and a mirrored effect inverts the flip flag.
         case 6:
            useSpecialSprite = true;
            // Data-driven types find their tables by the position of the type code in
            // MapData.effectCodes. The code must be listed there, or the -1 index fails.
            effectIndex = indexOfByte(6, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 139;
            offsets = null;
            break;
         case 7:
            regions = new short[][]{{0, 0, 30, 34}, {30, 0, 34, 34}};
            frames = new byte[]{0, 1, 0, 1, 0};
            offsets = new short[][]{{-92, 122, 31, 0}, {-63, 97, 34, 0}, {-39, 69, 31, 0}, {-16, 50, 34, 0}, {0, 30, 31, 0}};
            effectIndex = -1;
            frameId = 0;
            imageId = 140;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 8:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{0, 37, 36, 26}, {0, 0, 36, 37}, {20, 63, 25, 20}, {0, 63, 45, 25}};
            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            parts = new byte[][]{{0}, {1, 2}, {1, 3}, {1, 3}, {0, 3}, {3}};
            offsets = new short[][]{{15, 1}, {6, -10, 42, -10}, {-12, -10, 24, -10}, {-29, -12, 7, -12}, {-46, -10, -11, -10}, {-23, -10}};
            effectIndex = -1;
            frameId = 0;
            imageId = 141;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 9:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{27, 74, 21, 31}, {28, 53, 40, 21}, {28, 0, 41, 52}, {0, 0, 28, 53}, {0, 50, 22, 48}};
            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
            parts = new byte[][]{{0}, {1}, {2}, {3}, {4}};
            offsets = new short[][]{{16, -11}, {14, -9}, {-8, -10}, {-21, -8}, {-27, -10}};
            effectIndex = -1;
            frameId = 0;
            imageId = 124;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 10:
            regions = new short[][]{{0, 0, 87, 49}, {0, 50, 71, 55}};
            frames = new byte[]{0, 1, 0, 1, 0, 1, 0};
            offsets = new short[][]{{-151, 237, 49, 0}, {-150, 221, 52, 3}, {-116, 202, 49, 0}, {-84, 155, 51, 4}, {-53, 139, 49, 0}, {-20, 106, 49, 0}, {6, 65, 51, 4}};
            effectIndex = -1;
            frameId = 0;
            imageId = 142;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 11:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{27, 74, 21, 31}, {28, 53, 40, 21}, {0, 0, 28, 53}, {28, 0, 41, 52}, {0, 50, 22, 48}};
            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
            parts = new byte[][]{{0, 0, 0}, {0, 0, 0, 1}, {1, 2, 0}, {3, 0, 4}, {1, 2}, {4, 3, 4, 4}, {4, 4}};
            offsets = new short[][]{{9, -24, 13, -3, 24, -15}, {11, -19, 13, -3, 26, -11, 13, -10}, {-19, -10, 7, -11, 21, -13}, {-22, -12, 11, -13, -1, -11}, {-26, -10, -36, -9}, {-37, -25, -22, -11, -43, -12, -36, 0}, {-43, -19, -35, -9}};
            effectIndex = -1;
            frameId = 0;
            imageId = 124;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 12:
            useSpecialSprite = true;
            effectIndex = indexOfByte(12, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 143;
            offsets = null;
            break;
         case 13:
            useSpecialSprite = true;
            effectIndex = indexOfByte(13, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 114;
            offsets = null;
            break;
         case 14:
            useSpecialSprite = true;
            effectIndex = indexOfByte(14, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 115;
            offsets = null;
            break;
         case 15:
            regions = new short[][]{{0, 5, 25, 35}, {26, 0, 25, 40}};
            frames = new byte[]{0, 1, 0, 1};
            offsets = new short[][]{{12, 13, 23, 12}, {12, 13, 29, 11}, {12, 13, 23, 12}, {12, 13, 29, 11}};
            effectIndex = -1;
            frameId = 0;
            imageId = 116;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 16:
            useSpecialSprite = true;
            effectIndex = indexOfByte(16, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 117;
            offsets = null;
            break;
         case 17:
            useSpecialSprite = true;
            effectIndex = indexOfByte(17, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 118;
            offsets = null;
            break;
         // Types 18 to 20 use drawSpriteParts with five-byte groups. Row 0, {0,0,0,19,0,
         // 0,19,0,0,1}, draws region 0 at x 0 and again at x 19 flipped, which forms a symmetric
         // image 38 px wide. When mirrored, the stored mirrored x values 19 and 0 swap the two
         // pieces.
         case 18:
            useMultiPart = true;
            regions = new short[][]{{0, 0, 19, 40}, {19, 0, 26, 40}, {45, 0, 26, 40}, {71, 0, 23, 40}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            offsets = new short[][]{{19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}, {19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}};
            parts = new byte[][]{{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, {1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, {2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, {3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
            effectIndex = -1;
            frameId = 0;
            imageId = 119;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 19:
            useMultiPart = true;
            regions = new short[][]{{0, 0, 19, 40}, {19, 0, 26, 40}, {45, 0, 26, 40}, {71, 0, 23, 40}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            offsets = new short[][]{{19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}, {19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}};
            parts = new byte[][]{{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, {1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, {2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, {3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
            effectIndex = -1;
            frameId = 0;
            imageId = 119;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 20:
            useMultiPart = true;
            regions = new short[][]{{0, 0, 19, 40}, {19, 0, 26, 40}, {45, 0, 26, 40}, {71, 0, 23, 40}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            offsets = new short[][]{{19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}, {19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}};
            parts = new byte[][]{{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, {1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, {2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, {3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
            effectIndex = -1;
            frameId = 0;
            imageId = 119;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 21:
            useSpecialSprite = true;
            effectIndex = indexOfByte(21, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 120;
            offsets = null;
            break;
         case 22:
            useSpecialSprite = true;
            effectIndex = indexOfByte(22, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 139;
            offsets = null;
            break;
         case 23:
            useSpecialSprite = true;
            effectIndex = indexOfByte(23, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 121;
            offsets = null;
            break;
         // Type 24 uses the motion tables of code 13 and the same image 114 as type 13, so the two
         // draw alike.
         case 24:
            useSpecialSprite = true;
            effectIndex = indexOfByte(13, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 114;
            offsets = null;
            break;
         case 25:
            regions = new short[][]{{0, 0, 49, 23}};
            frames = new byte[]{0, 0, 0};
            offsets = new short[][]{{-94, 143, 41, -18}, {-47, 96, 41, -18}, {0, 49, 41, -18}};
            effectIndex = -1;
            frameId = 0;
            imageId = 122;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 26:
            useMultiPart = true;
            useSequence = true;
            regions = new short[][]{{20, 63, 25, 20}, {0, 0, 36, 23}, {0, 0, 36, 37}, {0, 63, 45, 25}, {0, 37, 36, 26}};
            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            parts = new byte[][]{{0, 1}, {2, 0}, {2, 3}, {2, 3}, {4, 3}, {3}};
            offsets = new short[][]{{22, -3, 13, -15}, {6, -10, 35, -1}, {-12, -10, 28, -4}, {-29, -12, 11, -6}, {-46, -10, -7, -10}, {-27, -10}};
            effectIndex = -1;
            frameId = 0;
            imageId = 141;
            offsetY = 0;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 27:
            useSpecialSprite = true;
            effectIndex = indexOfByte(27, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 126;
            offsets = null;
            break;
         case 28:
            useSpecialSprite = true;
            effectIndex = indexOfByte(28, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 125;
            offsets = null;
            break;
         case 29:
            useSpecialSprite = true;
            effectIndex = indexOfByte(29, MapData.effectCodes);
            frameId = MapData.effectMotions[effectIndex][0][effect[2]][0];
            flip = (byte)(effect[4] == 1?MapData.effectMotions[effectIndex][0][effect[2]][1] ^ 1:MapData.effectMotions[effectIndex][0][effect[2]][1]);
            offsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][3] * -1);
            mirroredOffsetX = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][4] * -1);
            offsetY = (byte)(MapData.effectMotions[effectIndex][0][effect[2]][5] * -1);
            regions = null;
            frames = null;
            parts = null;
            imageId = 123;
            offsets = null;
            break;
         // Type 30 sets no tables, and the check below skips both drawing and advancing, so such
         // entries stay queued until handleState step 5 clears animEffects.
         case 30:
            effectIndex = -1;
            regions = null;
            frames = null;
            frameId = 0;
            imageId = -1;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            offsets = null;
            break;
         case 32:
            regions = new short[][]{{0, 0, 23, 22}, {23, 0, 29, 29}, {9, 29, 31, 32}};
            frames = new byte[]{0, 1, 2};
            offsets = new short[][]{{12, 11, 11, 11}, {15, 14, 13, 16}, {16, 15, 16, 16}};
            effectIndex = -1;
            frameId = 0;
            imageId = 130;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 33:
            regions = new short[][]{{0, 0, 20, 25}, {20, 0, 16, 20}, {36, 0, 20, 23}, {56, 0, 22, 25}, {78, 0, 14, 18}};
            frames = new byte[]{4, 1, 2, 3, 0, 0};
            offsets = new short[][]{{7, 7, 34, -16}, {8, 8, 42, -22}, {10, 10, 52, -29}, {11, 11, 60, -35}, {10, 10, 61, -36}, {10, 10, 61, -36}};
            effectIndex = -1;
            frameId = 0;
            imageId = 131;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 34:
            regions = new short[][]{{0, 38, 23, 12}, {23, 7, 25, 43}, {48, 3, 24, 45}, {72, 0, 21, 40}};
            frames = new byte[]{0, 1, 2, 3};
            offsets = new short[][]{{9, 14, 12, 0}, {12, 13, 43, 0}, {10, 14, 45, 0}, {12, 9, 47, -7}};
            effectIndex = -1;
            frameId = 0;
            imageId = 132;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 35:
            regions = new short[][]{{0, 0, 38, 38}, {44, 2, 35, 34}, {83, 4, 31, 31}, {3, 44, 23, 23}, {29, 45, 22, 22}, {54, 42, 28, 28}, {84, 38, 33, 33}};
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
            offsets = new short[][]{{20, 18, 44, -6}, {18, 17, 41, -7}, {15, 16, 39, -8}, {11, 12, 35, -12}, {11, 11, 34, -12}, {14, 14, 37, -9}, {18, 15, 41, -8}};
            effectIndex = -1;
            frameId = 0;
            imageId = 133;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 36:
            regions = new short[][]{{0, 0, 51, 56}, {51, 7, 45, 44}, {96, 9, 41, 39}};
            frames = new byte[]{0, 1, 2};
            offsets = new short[][]{{29, 22, 66, -10}, {26, 19, 58, -14}, {23, 18, 54, -15}};
            effectIndex = -1;
            frameId = 0;
            imageId = 134;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 37:
            regions = new short[][]{{0, 5, 19, 19}, {20, 0, 29, 29}};
            frames = new byte[]{0, 1};
            offsets = new short[][]{{10, 9, 40, -21}, {15, 14, 45, -16}};
            effectIndex = -1;
            frameId = 0;
            imageId = 136;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 38:
            regions = new short[][]{{0, 0, 22, 12}};
            frames = new byte[]{0, 0, 0, 0, 0};
            offsets = new short[][]{{11, 11, 0, 0}, {11, 11, 0, -3}, {11, 11, 0, -6}, {11, 11, 0, -3}, {11, 11, 0, 0}};
            effectIndex = -1;
            frameId = 0;
            imageId = 232;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         case 39:
            regions = new short[][]{{0, 0, 21, 25}, {21, 2, 25, 36}, {46, 8, 25, 30}, {71, 18, 25, 20}};
            frames = new byte[]{0, 1, 2, 3};
            offsets = new short[][]{{11, 10, 25, 0}, {13, 12, 36, 0}, {13, 12, 43, -14}, {13, 12, 43, -24}};
            effectIndex = -1;
            frameId = 0;
            imageId = 127;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            break;
         default:
            effectIndex = -1;
            regions = null;
            frames = null;
            frameId = 0;
            imageId = -1;
            offsetY = 0;
            parts = null;
            offsetX = 0;
            mirroredOffsetX = 0;
            offsets = null;
            break;
         }

         // The effect's step counter only moves within this block.
         if(effect[3] != 30) {
            if(useSpecialSprite) {
               // A code without frame parts draws one clip rectangle per frame; a code with frame
               // parts composes the frame with queueFrameEffects.
               if(MapData.effectFrameParts[effectIndex] == null) {
                  // Type 16 is positioned by its own x and y, with no originX or originY added.
                  if(effect[3] == 16) {
                     int x = effect[0];
                     if(effect[4] != 0) {
                        // A mirrored effect swaps in the mirrored x offset, the negated byte 4 of
                        // the motion row.
                        offsetX = mirroredOffsetX;
                     }

                     EffectImages.queueImageEffect(imageId, x + offsetX, effect[1] + offsetY, 36, flip, depth);
                  } else {
                     int x = effect[0] + originX;
                     if(effect[4] != 0) {
                        offsetX = mirroredOffsetX;
                     }

                     EffectImages.queueByteRegionEffect(imageId, offsetX + x, effect[1] + originY + offsetY, MapData.effectClipRects[effectIndex][frameId], 36, flip == 0?(byte)0:(byte)1, depth);
                  }
               } else {
                  // Type 21 is drawn 50 depth units lower than its y would give.
                  int depthShift = effect[3] == 21?-50:0;
                  byte[][] frameParts = MapData.effectFrameParts[effectIndex];
                  byte[][] clipRects = MapData.effectClipRects[effectIndex];
                  int x = effect[0] + originX;
                  if(effect[4] != 0) {
                     offsetX = mirroredOffsetX;
                  }

                  EffectImages.queueFrameEffects((short)imageId, frameParts, clipRects, x + offsetX, effect[1] + originY + offsetY, frameId, flip != 0, depth + depthShift);
               }
            } else if(frames[effect[2]] >= 0) {
               if(!useMultiPart) {
                  // Single-region types index offsets by step, not by frame, and pass the mirrored
                  // flag on as the flip value.
                  EffectImages.queueShortRegionEffect(imageId, originX + effect[0] - offsets[effect[2]][effect[4] == 0?0:1], effect[1] + originY + offsets[effect[2]][3], regions[frames[effect[2]]], 36, (byte)effect[4], depth);
               } else if(useSequence) {
                  // Sequence types index offsets by frame and take one x, y pair per listed part.
                  for(int part = 0; part < parts[frames[effect[2]]].length; ++part) {
                     EffectImages.queueShortRegionEffect(imageId, effect[0] + originX + offsets[frames[effect[2]]][part * 2], effect[1] + originY + offsets[frames[effect[2]]][part * 2 + 1], regions[parts[frames[effect[2]]][part]], 36, (byte)effect[4], depth);
                  }
               } else {
                  drawSpriteParts((short)imageId, parts[frames[effect[2]]], regions, originX + effect[0] - offsets[effect[2]][effect[4] == 0?0:1], effect[1] + originY + offsets[effect[2]][3], effect[4] != 0, depth);
               }
            }

            // Data-driven effects end when the step reaches the number of motion rows in slot 0 of
            // their cube.
            if(useSpecialSprite) {
               if(++effect[2] >= MapData.effectMotions[effectIndex][0].length) {
                  animEffects.removeElementAt(index);
               }
            } else if(++effect[2] >= frames.length) {
               animEffects.removeElementAt(index);
               // When a type-7 effect finishes, a type-36 effect is queued at the same spot with
               // the same mirroring. It is appended at the end while this loop moves downwards, so
               // it is first drawn on the next call.
               switch(effect[3]) {
               case 6:
                  addAnimEffect(effect[0], effect[1], 0, effect[4]);
                  break;
               case 7:
                  addAnimEffect(effect[0], effect[1], 36, effect[4]);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Forwards the key release to the selected NPC.
    */
   public static void playerKeyReleased(int key) {
      npcs[selectedNpcIndex].keyReleased(key);
   }

   /**
    * The entry starts at step 0, so drawDamageNumbers shows only the sign and the leading digit on
    * its first frame.
    */
   public static void addFloatingNumber(int imageId, int value, int x, int y) {
      floatNumbers.addElement(new int[]{imageId, value, x, y, 0});
   }

   /**
    * Record layout: the name, stats 0 and 1, a comma list of skill ids (or the literal "null"
    * for none), max HP and MP as two ints, then stats 2..9.
    */
   public static void loadProps() {
      try (DataInputStream data = new DataInputStream(MIDPHelper.getResourceAsStream("/dat/prop.dat"))) {
         short count = data.readShort();
         MapData.characterNames = new String[count];
         MapData.characterSkillIds = new byte[count][];
         // Every character gets 10 stat slots and an {maxHp, maxMp} pair, filled in the order the
         // record stores them.
         MapData.characterStats = (short[][])Array.newInstance(Short.TYPE, new int[]{count, 10});
         MapData.characterMaxHpMp = (int[][])Array.newInstance(Integer.TYPE, new int[]{count, 2});

         for(int index = 0; index < count; ++index) {
            byte[] text = new byte[data.readShort()];
            data.readFully(text);
            MapData.characterNames[index] = new String(text, "UTF-8");
            MapData.characterStats[index][0] = data.readShort();
            MapData.characterStats[index][1] = data.readShort();
            text = new byte[data.readShort()];
            data.readFully(text);
            String idList = (new String(text, "UTF-8")).trim();
            // The literal text "null" marks a character with no skills and leaves its list null;
            // otherwise the comma-separated ids are parsed and narrowed to bytes.
            if(idList.equals("null")) {
               MapData.characterSkillIds[index] = null;
            } else {
               String[] idTexts = ScriptRunner.splitTrimmed(idList, ",");
               MapData.characterSkillIds[index] = new byte[idTexts.length];

               for(int idIndex = 0; idIndex < idTexts.length; ++idIndex) {
                  MapData.characterSkillIds[index][idIndex] = (byte)ScriptRunner.parseIntValue(idTexts[idIndex]);
               }
            }

            MapData.characterMaxHpMp[index][0] = data.readInt();
            MapData.characterMaxHpMp[index][1] = data.readInt();
            MapData.characterStats[index][2] = data.readShort();
            MapData.characterStats[index][3] = data.readShort();
            MapData.characterStats[index][4] = data.readShort();
            MapData.characterStats[index][5] = data.readShort();
            MapData.characterStats[index][6] = data.readShort();
            MapData.characterStats[index][7] = data.readShort();
            MapData.characterStats[index][8] = data.readShort();
            MapData.characterStats[index][9] = data.readShort();
         }
      } catch (Exception e) {
         // On a read error the trace and a message are printed, and the arrays keep the records
         // read so far.
         e.printStackTrace();
         System.out.println("人物属性 load error!!!");
      }

   }

   /**
    * skill.dat holds a short count, then for each skill a name and a description as
    * length-prefixed UTF-8 bytes, followed by 20 shorts in field order. Errors only print a
    * message.
    */
   public static void loadSkills() {
      try (DataInputStream data = new DataInputStream(MIDPHelper.getResourceAsStream("/dat/skill.dat"))) {
         short count = data.readShort();
         skills = new UnitData[count];

         for(int index = 0; index < count; ++index) {
            skills[index] = new UnitData();
            byte[] text = new byte[data.readShort()];
            data.readFully(text);
            skills[index].nameText = new String(text, "UTF-8");
            text = new byte[data.readShort()];
            data.readFully(text);
            skills[index].descText = new String(text, "UTF-8");
            skills[index].luk = data.readShort();
            skills[index].agi = data.readShort();
            skills[index].hitCount = data.readShort();
            skills[index].element = data.readShort();
            skills[index].atk = data.readShort();
            skills[index].hpCost = data.readShort();
            skills[index].damageFormula = data.readShort();
            skills[index].targetMode = data.readShort();
            skills[index].bonusDamage = data.readShort();
            skills[index].powerRate = data.readShort();
            skills[index].def = data.readShort();
            skills[index].statusTurns = data.readShort();
            skills[index].cureType = data.readShort();
            skills[index].statusRate = data.readShort();
            skills[index].mpCost = data.readShort();
            skills[index].casterEffectId = data.readShort();
            skills[index].actionType = data.readShort();
            skills[index].active = data.readShort();
            skills[index].critBonus = data.readShort();
            skills[index].targetEffectId = data.readShort();
         }
      } catch (Exception e) {
         System.out.println("skill load error!!!");
      }

   }

   /**
    * One to three enemies are picked, but never more than battleTeamIds.length + 1. Each is a random
    * entry of view.enemyIds.
    */
   public static void pickRandomEnemies() {
      // With a team of 1, the random 1..3 is capped at 2; for example, randomUpTo giving 2 yields
      // 3, which becomes min(3, 2) = 2.
      battleEnemyIds = new byte[enemyCount = (byte)Math.min(enemyCount = (byte)(randomUpTo(2) + 1), battleTeamIds.length + 1)];

      for(int index = 0; index < enemyCount; ++index) {
         battleEnemyIds[index] = view.enemyIds[randomUpTo(view.enemyIds.length - 1)];
      }

      // When exactly two of three enemies match, the pair ends up in slots 1 and 2 and the odd one
      // in slot 0: {5,5,7} and {5,7,5} both become {7,5,5}.
      if(enemyCount == 3) {
         byte swap;
         if(battleEnemyIds[0] == battleEnemyIds[1]) {
            swap = battleEnemyIds[0];
            battleEnemyIds[0] = battleEnemyIds[2];
            battleEnemyIds[2] = swap;
         } else if(battleEnemyIds[0] == battleEnemyIds[2]) {
            swap = battleEnemyIds[0];
            battleEnemyIds[0] = battleEnemyIds[1];
            battleEnemyIds[1] = swap;
         }
      }

   }

   /**
    * taskItem.dat holds a short count followed by title and description pairs only, read as
    * length-prefixed UTF-8 bytes.
    */
   public static void loadTaskItems() {
      try (DataInputStream data = new DataInputStream(MIDPHelper.getResourceAsStream("/dat/taskItem.dat"))) {
         short count = data.readShort();
         taskItems = new NamedEntry[count];

         for(int index = 0; index < count; ++index) {
            taskItems[index] = new NamedEntry();
            byte[] text = new byte[data.readShort()];
            data.readFully(text);
            taskItems[index].title = new String(text, "UTF-8");
            text = new byte[data.readShort()];
            data.readFully(text);
            taskItems[index].description = new String(text, "UTF-8");
         }
      } catch (Exception e) {
         System.out.println("taskItem load error!!!");
      }

   }

   /**
    * Does nothing until NPCs are loaded; otherwise each sprite is updated once, in array order.
    */
   public static void updateNpcs() {
      if(npcs != null) {
         for(int index = 0; index < npcs.length; ++index) {
            npcs[index].update();
         }
      }

   }

   /**
    * Both values are narrowed to bytes. setupBattle reads only the first.
    */
   public static void queueEnemy(int enemyId, int value) {
      queuedEnemies.addElement(new byte[]{(byte)enemyId, (byte)value});
   }

   /**
    * Names absent from taskTable are ignored; adding the same name twice stores its index twice.
    */
   public static void addTaskId(String name) {
      int taskIndex = findTaskIndex(name);
      if(taskIndex != -1) {
         taskIds.addElement((new StringBuffer()).append(taskIndex).toString());
      }
   }

   /**
    * Matches the tile another NPC is moving to. It skips the player, pass-through NPCs, and hidden
    * NPCs unless their imageKind is 4. Returns -1 until a scene is loaded or when there is only
    * one NPC.
    */
   public static int findNpcAt(int x, int y) {
      int result;
      // npcs must be non-null here, since its length is read before the scene check.
      if(npcs.length > 1 && SceneLoader.loaded) {
         for(int index = 0; index < npcs.length; ++index) {
            if(index != selectedNpcIndex && !npcs[index].isPass && (npcs[index].visible || npcs[index].imageKind == 4) && x == npcs[index].moveToX && y == npcs[index].moveToY) {
               result = index;
               return result;
            }
         }

         result = -1;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Removes only the first stored copy of the task's index, and counts a completion only when one
    * was found.
    */
   public static void removeTaskId(String name) {
      int taskIndex = findTaskIndex(name);
      if(taskIndex != -1) {
         for(int index = 0; index < taskIds.size(); ++index) {
            if(Integer.parseInt(taskIds.elementAt(index).toString()) == taskIndex) {
               taskIds.removeElementAt(index);
               ++taskDoneCount;
               break;
            }
         }
      }

   }

   /**
    * Resets the list position, switches to scene 45, and sets the text lines: the literal "null"
    * clears them, and any other text is wrapped with a width of 8. It also clears the banner
    * image.
    */
   public static void setDialogText(String text) {
      GameCanvas.listIndex = 0;
      GameCanvas.changeScene((byte)45);
      if(text.equals("null")) {
         GameCanvas.creditLines = null;
      } else {
         GameCanvas.creditLines = GameCanvas.wrapText(text, 8);
      }

      GameCanvas.bannerImageId = -1;
      GameCanvas.bannerFrame = 0;
   }

   /**
    * Reads a byte row count, then for each row a byte group count followed by count * 5 bytes.
    * Each row is a run of five-byte part groups used as frame parts. Returns null, and logs, when
    * the resource is not found.
    */
   private byte[][] loadByteRows(String path) throws IOException {
      byte[][] rows = null;
      InputStream stream = MIDPHelper.getResourceAsStream(path);
      if(stream == null) {
         System.out.println((new StringBuffer()).append("找不到 ").append(path).toString());
      } else {
         DataInputStream data = new DataInputStream(stream);

         try {
            byte rowCount = data.readByte();
            rows = new byte[rowCount][];

            for(int row = 0; row < rowCount; ++row) {
               int length = data.readByte() * 5;
               rows[row] = new byte[length];

               for(int column = 0; column < length; ++column) {
                  rows[row][column] = data.readByte();
               }
            }

            data.close();
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append("not find file:").append(path).toString());
            e.printStackTrace();
         }
      }

      return rows;
   }

   /**
    * Reads a byte entry count, then for each entry a slot number, a row count and that many
    * seven-byte rows. The cube has 21 slots, and slots that no entry names stay null; drawEffects
    * reads only slot 0.
    */
   private byte[][][] loadByteCube(String path) throws IOException {
      byte[][][] cube = null;
      InputStream stream = MIDPHelper.getResourceAsStream(path);
      if(stream == null) {
         System.out.println((new StringBuffer()).append("找不到 ").append(path).toString());
      } else {
         DataInputStream data = new DataInputStream(stream);

         try {
            byte entryCount = data.readByte();
            cube = new byte[21][][];

            for(int entry = 0; entry < entryCount; ++entry) {
               byte slot = data.readByte();
               byte rowCount = data.readByte();
               cube[slot] = (byte[][])Array.newInstance(Byte.TYPE, new int[]{rowCount, 7});

               for(int row = 0; row < rowCount; ++row) {
                  for(int column = 0; column < 7; ++column) {
                     cube[slot][row][column] = data.readByte();
                  }
               }
            }

            data.close();
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append("not find file:").append(path).toString());
            e.printStackTrace();
         }
      }

      return cube;
   }

   /**
    * Reads a short row count followed by four bytes per row; drawEffects uses each row, indexed by
    * frame id, as a clip rectangle.
    */
   private byte[][] loadByteMatrix(String path) throws IOException {
      InputStream stream = MIDPHelper.getResourceAsStream(path);
      byte[][] matrix = null;
      if(stream == null) {
         System.out.println((new StringBuffer()).append("找不到 ").append(path).toString());
      } else {
         DataInputStream data = new DataInputStream(stream);

         try {
            short rowCount = data.readShort();
            matrix = (byte[][])Array.newInstance(Byte.TYPE, new int[]{rowCount, 4});

            for(int row = 0; row < rowCount; ++row) {
               matrix[row][0] = data.readByte();
               matrix[row][1] = data.readByte();
               matrix[row][2] = data.readByte();
               matrix[row][3] = data.readByte();
            }

            data.close();
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append("not find file:").append(path).toString());
            e.printStackTrace();
         }
      }

      return matrix;
   }

   /**
    * Runs once per frame on the map. It clears the pay point counts, runs scene events and NPC
    * updates, moves the bombs, then points the camera. Bombs are handled only with a loaded scene,
    * map enemies present and no saved scene. A bomb that catches the selected NPC starts scene 23.
    */
   public final void update() throws IOException {
      // Every remaining count is zeroed at the start of each update.
      for(int index = 0; index < PayPointScreen.remainingCounts.length; ++index) {
         PayPointScreen.remainingCounts[index] = 0;
      }

      SceneLoader.runEvents();
      updateNpcs();
      if(this.bombs != null && view.enemyIds != null && SceneLoader.loaded && !ScriptRunner.hasSavedScene) {
         // The bombs measure distance to a point 8 px right of and 8 px above the selected NPC's
         // position.
         int playerX = npcs[selectedNpcIndex].posX + 8;
         int playerY = npcs[selectedNpcIndex].posY - 8;

         for(int index = 0; index < this.bombs.length; ++index) {
            // A bomb passes through states 0 (waiting), 1 (patrolling), 2 (chasing), 3 (caught)
            // and 4 (done); done bombs are neither moved nor drawn.
            if(this.bombs[index][3] != 4) {
               // bomb state: 0 waiting, 1 patrolling, 2 chasing the player, 3 caught, 4 done
               switch(this.bombs[index][3]) {
               case 0:
                  // A bomb notices the NPC when both axis distances are under 31 px, and the chase
                  // starts with divisor 10.
                  if(!freezeFlag && Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                     this.bombs[index][3] = 2;
                     this.bombs[index][6] = 10;
                  }
                  break;
               case 1: {
                  // Directions 0 and 1 move along +x and -x, 2 and 3 along +y and -y, at 3 px per
                  // update.
                  int stepX = this.bombs[index][2] == 0?1:(this.bombs[index][2] == 1?-1:0);
                  int stepY = this.bombs[index][2] == 2?1:(this.bombs[index][2] == 3?-1:0);
                  this.bombs[index][0] = (short)(stepX * 3 + this.bombs[index][0]);
                  this.bombs[index][1] = (short)(stepY * 3 + this.bombs[index][1]);
                  // After 13 steps, "^= 1" turns 0 into 1 and 2 into 3 (and back), so the bomb
                  // paces a 39 px line.
                  if(++this.bombs[index][4] > 12) {
                     this.bombs[index][4] = 0;
                     this.bombs[index][2] ^= 1;
                  }

                  if(!freezeFlag && Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                     this.bombs[index][3] = 2;
                     this.bombs[index][6] = 10;
                  }
                  break;
               }
               // A chasing bomb closes 1/divisor of the gap each update, with the divisor falling
               // from 10 to 1. For a 24 px gap it moves 24 / 10 = 2 px, then the next update
               // divides by 9.
               case 2:
                  if(Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                     short bombX = this.bombs[index][0];
                     short bombY = this.bombs[index][1];
                     short divisor = this.bombs[index][6];
                     short[] step = new short[]{(short)((playerX - bombX) / divisor), (short)((playerY - bombY) / divisor)};
                     // When both steps round to 0, a 1 px nudge on each axis keeps the bomb
                     // moving.
                     if(step[0] == 0 && step[1] == 0) {
                        step[0] = 1;
                        step[1] = 1;
                     }

                     if(this.bombs[index][6] > 1) {
                        --this.bombs[index][6];
                     }

                     this.bombs[index][0] += step[0];
                     this.bombs[index][1] += step[1];
                     // The catch needs the bomb within 8 px on both axes, scene 7 active, and the
                     // NPC at rest: posX equals moveToX and posY equals moveToY + 1. The NPC is
                     // then stopped and scene 23 starts with escape allowed.
                     if(Math.abs(this.bombs[index][0] - playerX) < 8 && Math.abs(this.bombs[index][1] - playerY) < 8 && GameCanvas.currentScene == 7 && npcs[selectedNpcIndex].posX == npcs[selectedNpcIndex].moveToX && npcs[selectedNpcIndex].posY == npcs[selectedNpcIndex].moveToY + 1) {
                        this.bombs[index][3] = 3;
                        npcs[selectedNpcIndex].setNextState(0);
                        npcs[selectedNpcIndex].stopRequested = true;
                        BattleScene.canEscape = true;
                        BattleScene.battleEnd = false;
                        GameCanvas.changeScene((byte)23);
                     }
                     break;
                  }

                  // Once the NPC leaves the 31 px box, the bomb drops back to waiting in place,
                  // even if it was patrolling before.
                  this.bombs[index][3] = 0;
                  break;
               // A caught bomb is marked done one update later, so it is not fought again.
               case 3:
                  this.bombs[index][3] = 4;
                  break;
               default:
                  break;
               }

               // The animation index runs through frameTable and wraps to 0.
               if(++this.bombs[index][5] >= this.frameTable.length) {
                  this.bombs[index][5] = 0;
               }
            }
         }
      }

      // With cameraFollow false, the camera centers on the selected NPC, shifted by half a tile
      // right and up.
      if(!cameraFollow) {
         cameraX = npcs[selectedNpcIndex].posX + MapScene.tileWidth / 2;
         cameraY = npcs[selectedNpcIndex].posY - MapScene.tileWidth / 2;
      }

      view.moveCamera(cameraX, cameraY);
   }

   /**
    * Queues one frame in order: screen shake and map, NPCs, bombs, weather, the map name banner,
    * effects, a fixed overlay image, the letterbox bars, and the optional full-screen cover. Each
    * queue call carries a depth, so what shows on top follows the depths, not the call order.
    */
   public final void render(Graphics graphics) {
      MapScene.updateShake();
      view.render(graphics);
      if(npcs != null) {
         for(int index = 0; index < npcs.length; ++index) {
            npcs[index].draw();
         }
      }

      if(this.bombs != null && view.enemyIds != null) {
         for(int index = 0; index < this.bombs.length; ++index) {
            if(this.bombs[index][3] != 4) {
               // The shadow's fullSize flag flips every 3 frames, so it pulses between 16x6 and
               // 14x4 px.
               drawCircle(this.bombs[index][0], this.bombs[index][1], 16, 6, 0, 0, GameMIDlet.frameCount % 6 / 3 == 0);
               // Each bomb frame is a 16 px wide cell picked by frameTable, drawn at depth y + 30
               // so that lower bombs cover higher ones.
               EffectImages.queueScaledImageEffect(63, this.bombs[index][0] - 8, this.bombs[index][1] - 3, this.frameTable[this.bombs[index][5]] * 16, 0, 16, 35, 36, (byte)0, this.bombs[index][1] + 30);
            }
         }
      }

      MapScene.drawWeather(3000);
      int viewX = MapScene.cameraX;
      int viewY = MapScene.cameraY;
      if(this.showDamage) {
         // The banner slides down 4 px per frame and then rests: blinkTimer 0 gives -30, 5 gives
         // -10, and 8 gives min(0, 2) = 0.
         int rise = Math.min(0, this.blinkTimer * 4 - 30);
         EffectImages.queueTextEffectSimple((byte)4, view.mapName, viewX, viewY + rise, 20, 16777215, 5000);
         // Two black copies offset by one pixel diagonally, at a lower depth, outline the white
         // name.
         EffectImages.queueTextEffectSimple((byte)4, view.mapName, viewX - 1, viewY - 1 + rise, 20, 0, 4000);
         EffectImages.queueTextEffectSimple((byte)4, view.mapName, viewX + 1, viewY + 1 + rise, 20, 0, 4000);
         if(this.blinkTimer < 8) {
            ++this.blinkTimer;
         }
      }

      // Effects are drawn in map coordinates with no origin shift, and a depth bias of 35 added to
      // each effect's y.
      drawEffects(0, 0, 35);
      EffectImages.queueScaledImageEffect(228, MapScene.cameraX, MapScene.cameraY + 320 - 7, 0, 0, 25, 13, 36, (byte)0, 4500);
      // The bar height moves 5 px per frame times barVelocity and is held to 0..30. Hitting
      // either limit stops it and fires any pending callback, once.
      this.barHeight += barVelocity * 5;
      if(this.barHeight < 0) {
         this.barHeight = 0;
         barVelocity = 0;
         flushCallback();
      } else if(this.barHeight > 30) {
         this.barHeight = 30;
         barVelocity = 0;
         flushCallback();
      }

      // The same height is queued once at the top edge and once at the bottom edge of the view,
      // using different anchors, so the two bars grow toward each other.
      EffectImages.queueLineEffect((byte)1, MapScene.cameraX, MapScene.cameraY, 240, this.barHeight, true, 20, 0, 4999);
      EffectImages.queueLineEffect((byte)1, MapScene.cameraX, MapScene.cameraY + 320, 240, this.barHeight, true, 36, 0, 4999);
      if(!showHud) {
         EffectImages.queueLineEffect((byte)1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0, 5000);
      }

   }

   /**
    * Runs one loading step per call: 1 resets per-map state, 5 releases the old map, 10 rebuilds
    * heroes, 15 opens a pending record, 20 loads the scene, 30 the map, 35 the bombs, 38 waits for
    * scene initialisation, and 40 starts the music. Returns true only at step 40, which does not
    * advance, so a later call stays at step 40.
    */
   public final boolean handleState() throws IOException {
      boolean finished = false;
      // Step numbers without a case only advance the counter, which spreads the loading work over
      // several calls.
      switch(this.stateStep) {
      case 1:
         this.showDamage = false;
         particleActive = 0;
         MapScene.shakeTimer = 0;
         barVelocity = 0;
         this.barHeight = 0;
         ScriptRunner.hasSavedScene = false;
         MapScene.resetCamera(0, 0);
         cameraFollow = false;
         BattleScene.canEscape = true;
         BattleScene.battleEnd = false;
         MapScene.scrollSpeed = 10;
         GameCanvas.frameCounter = 0;
         break;
      case 5:
         view.unload();
         battleEnemyIds = null;
         // Empty keep lists are passed to both release calls.
         EffectImages.releaseUnusedSheets(new int[0]);
         EffectImages.releaseUnusedImages(new int[0]);
         npcs = null;
         SceneLoader.releaseEvents();
         animEffects.removeAllElements();
         System.gc();
         break;
      case 10:
         // Heroes are rebuilt only once after a battle started; the flag is cleared first.
         if(GameCanvas.battleStarted) {
            GameCanvas.battleStarted = false;

            for(int index = 0; index < heroes.length; ++index) {
               heroes[index] = new PlayerCharacter(index);
            }
         }
         break;
      case 15:
         if(this.uiState.recordIndex != -1) {
            GameCanvas.openRecord(this.uiState.recordIndex, false);
            this.uiState.recordIndex = -1;
         }
         break;
      case 20:
         if(pendingLevel) {
            SceneLoader.loadScene(mapId);
            pendingLevel = false;
         }

         // The task target is applied after the scene loads and again at steps 38 and 39, so a
         // stored position holds through scene setup.
         applyTaskTarget();
         System.gc();
         break;
      case 30:
         view.loadMap();
         System.gc();
         break;
      case 35:
         this.bombs = null;
         // Map numbers are padded to three digits: 5 gives "/bomb/005.dat", 42 gives
         // "/bomb/042.dat", and 123 gives "/bomb/123.dat".
         short[][] grid = loadShortGrid((new StringBuffer()).append("/bomb/").append(mapId > 99?"":(mapId < 10?"00":"0")).append(mapId).append(".dat").toString());
         if(grid != null) {
            this.bombs = (short[][])Array.newInstance(Short.TYPE, new int[]{grid.length, 7});

            for(int index = 0; index < this.bombs.length; ++index) {
               // Grid columns 1 and 2 give the bomb position, with x shifted 8 px right; column 4
               // gives the patrol direction.
               this.bombs[index][0] = (short)(grid[index][1] + 8);
               this.bombs[index][1] = grid[index][2];
               // A direction of -1 makes a bomb wait in place; any other value makes it patrol
               // that way.
               if(grid[index][4] == -1) {
                  this.bombs[index][2] = 0;
                  this.bombs[index][3] = 0;
               } else {
                  this.bombs[index][2] = grid[index][4];
                  this.bombs[index][3] = 1;
                  // Patrols start at a random point of their 0..12 step cycle. For directions 0
                  // and 2 the position moves ahead by step * 3 px to match, so bombs on one line
                  // do not move in step.
                  this.bombs[index][4] = (short)randomUpTo(12);
                  switch(this.bombs[index][2]) {
                  case 0:
                     this.bombs[index][0] += this.bombs[index][4] * 3;
                     break;
                  case 2:
                     this.bombs[index][1] += this.bombs[index][4] * 3;
                     break;
                  default:
                     break;
                  }
               }

               // Bombs also start at a random animation index so they do not flicker together.
               this.bombs[index][5] = (short)randomUpTo(this.frameTable.length - 1);
            }
         }
         break;
      // Until SceneLoader.isInitDone is true, this step returns false without advancing, so the
      // caller keeps polling it.
      case 38:
         if(SceneLoader.isInitDone()) {
            applyTaskTarget();
            break;
         }

         return finished;
      case 39:
         applyTaskTarget();
         break;
      case 40:
         MusicPlayer.play(view.bgmId, -1);
         return true;
      default:
         break;
      }

      ++this.stateStep;
      return finished;
   }

   /**
    * Frees images, hands the current enemy and team ids to BattleScene, and stops the weather
    * particles.
    */
   public final void startBattle() {
      EffectImages.releaseUnusedImages(new int[0]);
      BattleScene.initBattle(battleEnemyIds, battleTeamIds);
      particleActive = 0;
   }

   /**
    * Draws one frame of a star field flying toward the viewer over black, with a sprite at the
    * center. From tick 100 an expanding circle fills the screen, and at tick 124 play switches to
    * scene 7.
    */
   public final void renderStars(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      for(int index = 0; index < STAR_COUNT; ++index) {
         // Stars move 4 depth units closer per frame. Past -31 they go back to 100, so starZ + 32
         // stays at 1 or more and the division below never divides by 0.
         starZ[index] -= 4;
         if(starZ[index] < -31) {
            starZ[index] = 100;
         }

         // Perspective projection scales by 64 / (z + 32). A star at x 60 and depth 32 lands 60 px
         // right of center, at screen x 180; at depth 0 it lands at 120 px.
         int projectedX = starX[index] * 64 / (starZ[index] + 32);
         int projectedY = starY[index] * 64 / (starZ[index] + 32);
         int screenX = centerX + projectedX;
         int screenY = projectedY + centerY;
         // A star projected off the 240x320 view goes back to the far depth on the next frame.
         if(screenX < 0 || screenX > centerX * 2) {
            starZ[index] = 100;
         }

         if(screenY < 0 || screenY > centerY * 2) {
            starZ[index] = 100;
         }

         // Far stars are gray (0x808080), middle ones light gray (0xC0C0C0), and those at depth 25
         // or nearer white.
         if(starZ[index] > 50) {
            graphics.setColor(8421504);
         } else if(starZ[index] > 25) {
            graphics.setColor(12632256);
         } else {
            graphics.setColor(16777215);
         }

         // Size is 1 px down to depth 1 and 2 px at depth 0 or nearer; for example, depth 0 gives
         // 100 / 50 = 2.
         int size = (100 - starZ[index]) / 50;
         if(size == 0) {
            size = 1;
         }

         graphics.fillRect(screenX, screenY, size, size);
      }

      // The center sprite alternates between two 15 px cells every 5 frames.
      int frame = GameMIDlet.frameCount % 10 / 5;
      EffectImages.drawImageRegion(graphics, 301, centerX - 8, centerY - 8, frame * 15, 0, 15, 15, 20, 0);
      if(++starTick >= 100) {
         // From tick 117 on, the circle flashes between white and black on alternate frames.
         if(starTick >= 117) {
            graphics.setColor(starTick % 2 == 0?16777215:0);
         } else {
            graphics.setColor(16777215);
         }

         // The radius grows 10 px per tick, so tick 110 fills a circle of radius 100 centered on
         // the view.
         int radius = (starTick - 100) * 10;
         graphics.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
      }

      // At tick 124 the normal frame delay is restored and play moves on to scene 7.
      if(starTick >= 124) {
         GameMIDlet.frameDelay = GameMIDlet.DEFAULT_DELAY;
         GameCanvas.changeScene((byte)7);
      }

   }

   /**
    * Loads three table families, sprites (s), fighters (f) and effects (e), each from MapData's
    * list of codes. Each code gets a clip rectangle matrix, frame parts and a motion cube stored
    * at the same index as the code, which lets drawEffects find them by indexOfByte on
    * effectCodes. A family whose code list is null is skipped with a message.
    */
   public final void loadSprites() throws IOException {
      if(MapData.spriteCodes != null) {
         int length = MapData.spriteCodes.length;
         MapData.spriteClipRects = new byte[length][][];
         MapData.spriteFrameParts = new byte[length][][];
         MapData.spriteMotions = new byte[length][][][];

         for(int index = 0; index < length; ++index) {
            byte code = MapData.spriteCodes[index];
            // File names join the family letter, the code and a part letter: effect code 12 reads
            // "/npcdata/e12c.bin", "/npcdata/e12f.bin" and "/npcdata/e12m.bin".
            MapData.spriteClipRects[index] = this.loadByteMatrix((new StringBuffer()).append("/npcdata/s").append(code).append("c.bin").toString());
            MapData.spriteFrameParts[index] = this.loadByteRows((new StringBuffer()).append("/npcdata/s").append(code).append("f.bin").toString());
            MapData.spriteMotions[index] = this.loadByteCube((new StringBuffer()).append("/npcdata/s").append(code).append("m.bin").toString());
         }
      } else {
         System.out.println("nothing sprite!!!");
      }

      if(MapData.fighterCodes != null) {
         int length = MapData.fighterCodes.length;
         MapData.fighterClipRects = new byte[length][][];
         MapData.fighterFrameParts = new byte[length][][];
         MapData.fighterMotions = new byte[length][][][];

         for(int index = 0; index < length; ++index) {
            byte code = MapData.fighterCodes[index];
            MapData.fighterClipRects[index] = this.loadByteMatrix((new StringBuffer()).append("/npcdata/f").append(code).append("c.bin").toString());
            MapData.fighterFrameParts[index] = this.loadByteRows((new StringBuffer()).append("/npcdata/f").append(code).append("f.bin").toString());
            MapData.fighterMotions[index] = this.loadByteCube((new StringBuffer()).append("/npcdata/f").append(code).append("m.bin").toString());
         }
      } else {
         System.out.println("nothing fighter!!!");
      }

      if(MapData.effectCodes != null) {
         int length = MapData.effectCodes.length;
         MapData.effectClipRects = new byte[length][][];
         MapData.effectFrameParts = new byte[length][][];
         MapData.effectMotions = new byte[length][][][];

         for(int index = 0; index < length; ++index) {
            byte code = MapData.effectCodes[index];
            MapData.effectClipRects[index] = this.loadByteMatrix((new StringBuffer()).append("/npcdata/e").append(code).append("c.bin").toString());
            MapData.effectFrameParts[index] = this.loadByteRows((new StringBuffer()).append("/npcdata/e").append(code).append("f.bin").toString());
            MapData.effectMotions[index] = this.loadByteCube((new StringBuffer()).append("/npcdata/e").append(code).append("m.bin").toString());
         }
      } else {
         System.out.println("nothing effect!!!");
      }

   }
}
