/**
 * Models one map character on a tile grid: it reads its setup from script property lines, resolves
 * an image and an image kind, then animates, moves cell by cell and queues its drawing through
 * EffectImages. Callers set requests (nextAction, nextDir, dirSaved, speedNext) through input
 * keys, scripted walks, targets and one-shot actions. update commits those requests only when the
 * sprite stands exactly on its target cell, which keeps movement aligned to the grid. A typical
 * order is parseProperty for each line (defaultPos before attrib), then loadImage, then update and
 * draw repeatedly. A pending ScriptRunner callback is fired once when a scripted walk, target,
 * action or effect finishes, letting the script continue.
 */
public final class Sprite {
	/**
	 * Shares the value 3 with STATE_ATTACK, so the two can never both be case labels in one
	 * switch.
	 */
	public static final byte STATE_SPECIAL = 3;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_MOVE = 1;
	public static final byte STATE_JUMP = 2;
	public static final byte STATE_ATTACK = 3;
	public static final byte STATE_HURT = 4;
	public static final byte STATE_FALL = 5;
	public static final byte STATE_DIE = 6;

	/**
	 * Amount added to frameCursor in action 3 and to effectFrame in draw.
	 */
	static final int FRAME_STEP = 1;
	/**
	 * Action numbers for kind-5 sprites are also row indexes into
	 * MapData.spriteMotions[modelIndex]; startWalk uses ANIM_15.
	 */
	public static final byte ANIM_00 = 0;
	public static final byte ANIM_01 = 1;
	public static final byte ANIM_02 = 2;
	public static final byte ANIM_03 = 3;
	public static final byte ANIM_04 = 4;
	public static final byte ANIM_05 = 5;
	public static final byte ANIM_06 = 6;
	public static final byte ANIM_07 = 7;
	public static final byte ANIM_08 = 8;
	public static final byte ANIM_09 = 9;
	public static final byte ANIM_10 = 10;
	public static final byte ANIM_11 = 11;
	public static final byte ANIM_12 = 12;
	public static final byte ANIM_13 = 13;
	public static final byte ANIM_14 = 14;
	public static final byte ANIM_15 = 15;
	public static final byte ANIM_16 = 16;
	public static final byte ANIM_17 = 17;
	public static final byte ANIM_18 = 18;
	public static final byte ANIM_19 = 19;
	public static final byte ANIM_20 = 20;

	/**
	 * Direction codes are also indexes into DIRECTION_NAMES, and (dir + 2) % 4 gives the opposite
	 * one: up 0 becomes down 2, right 1 becomes left 3.
	 */
	public static final byte DIR_UP = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;

	public static final byte ACT_00 = 0;
	public static final byte ACT_01 = 1;
	public static final byte ACT_02 = 2;
	public static final byte ACT_03 = 3;
	public static final byte ACT_04 = 4;
	public static final byte ACT_05 = 5;
	public static final byte ACT_06 = 6;
	public static final byte ACT_07 = 7;
	/**
	 * Indexed by spriteId in loadImage, so spriteId must lie below this array's length.
	 */
	public static short[] IMAGE_IDS = new short[] { 235, 236, 247, 258,
	269, 280, 284, 285,
	286, 287, 237, 238,
	239, 240, 241, 242,
	243, 244, 245, 246,
			248, 249, 250,
			251, 252, 253,
			254, 255, 256,
			257, 259, 260,
			261, 262, 263,
			264, 265, 266,
			267, 268, 270,
			271, 272, 273,
			274, 275, 276,
			277, 278, 279,
			281, 282, 283 };

	/**
	 * Position matches the DIR_ codes, which parseDirection relies on.
	 */
	public static final String[] DIRECTION_NAMES = new String[] { "up", "right",
			"down", "left" };

	/**
	 * In draw for kind 3, a row chosen by GameMIDlet.frameCount % 3 gives an x amount to subtract
	 * (column 0) and a y amount to add (column 3) for the overlay region taken from the same row
	 * of OFFSET_TABLE_B.
	 */
	static byte[][] OFFSET_TABLE_A = new byte[][] { { 13, 9, 24, -6 },
			{ 15, 11, 27, -4 }, { 10, 11, 28, -9 } };

	static byte[][] OFFSET_TABLE_B = new byte[][] { { 0, 0, 22, 18 },
			{ 22, 0, 26, 23 }, { 48, 0, 21, 19 } };
	/**
	 * Regions for the freeze overlay in draw, selected by BLINK_INDEX together with the matching
	 * row of OFFSET_TABLE_D.
	 */
	public static byte[][] OFFSET_TABLE_C = new byte[][] {
			{ 0, 0, 21, 32 }, { 21, 0, 23, 36 }, { 44, 0, 24, 42 },
			{ 68, 0, 16, 30 } };
	
	/**
	 * Column 0 is subtracted from the overlay x and column 3 added to its y, in the row chosen by
	 * BLINK_INDEX.
	 */
	public static byte[][] OFFSET_TABLE_D = new byte[][] {
		{ 12, 9, 33, -1 }, { 13, 10, 42, -6 }, { 12, 12, 52, -10 },
		{ 9, 7, 50, -20 } };
	/**
	 * Indexed by frameCount % 7; a -1 entry skips the freeze overlay, so it shows on 4 of every 7
	 * draws.
	 */
	static byte[] BLINK_INDEX = new byte[] { 0, 1, 2, 3, -1, -1, -1 };
	/**
	 * Divisor of MapScene.tileWidth that gives pixels per update; if tileWidth is 16, index 0
	 * gives 1 pixel per update and index 4 gives 16.
	 */
	static byte[] SPEED_TABLE = new byte[] { 16, 8, 4, 2, 1 };
	/**
	 * Index chosen by the "frequency" property; the value becomes frameDelay, the number of
	 * updates per walking frame.
	 */
	static byte[] FREQUENCY_TABLE = new byte[] { 5, 4, 3, 2, 1 };
	static byte[][] FRAME_OFFSETS = new byte[][] { { 0, 0, 21, 23 },
			{ 21, 0, 26, 23 }, { 47, 0, 21, 23 } };
	/**
	 * One entry per draw call of an effect, so an effect lasts as many draws as this array is
	 * long; each value times 21 is the source x.
	 */
	static byte[] EFFECT_FRAMES = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, 3 };
	static byte[] FRAME_DELAYS = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	/**
	 * Vertical nudge added to the effect's y for the matching effectFrame.
	 */
	static byte[] EFFECT_OFFSETS = new byte[] { 0, 1, 0, 1, 0, 0, 0, 0, 0 };
	/**
	 * Image ids indexed by effectIndex, which setEffect sets.
	 */
	static short[] EFFECT_IDS = new short[] { 187, 188, 189, 190, 191, 192,
			193, 194 };
	/**
	 * Height of one animation frame, computed by initImage from the image size and the kind.
	 */
	short tileHeight;

	/**
	 * Pixel row; when the sprite stands on its cell it equals moveToY + 1.
	 */
	short posY;

	short tileWidth;
	/**
	 * Top-left draw position, recomputed by update for kinds 0 to 4.
	 */
	short drawX;
	short drawY;
	/**
	 * Index into the MapData model tables for kind 5; -1 means no model matched spriteId.
	 */
	short modelIndex;
	short imageId;
	/**
	 * Direction of travel, copied from nextDir only when the sprite reaches a cell.
	 */
	byte curDir;
	/**
	 * 下一个方向
	 */
	byte nextDir;
	/**
	 * Vertical lift applied during a jump.
	 */
	byte yOffset;
	byte frameIndex;
	/**
	 * Pixels moved per update, recomputed from speedValue every update.
	 */
	byte moveStep;
	/**
	 * 图片类型
	 */
	byte imageKind;
	/**
	 * Pixel column; equals moveToX when the sprite is on its cell.
	 */
	short posX;
	/**
	 * Chooses the image id and, through initImage, the image kind.
	 */
	byte spriteId;
	/**
	 * Row of the attrib table that supplies spriteId, start position and direction.
	 */
	byte defaultPosIndex;
	/**
	 * Negated part offsets from the motion table for kind-5 drawing.
	 */
	byte offsetX;
	byte offsetY;
	/**
	 * Nonzero means kind-5 parts are drawn mirrored.
	 */
	byte flipFlag;
	/**
	 * Updates per frame advance while walking; set by the "frequency" property.
	 */
	byte frameDelay;
	/**
	 * speedValue is in use; speedNext is the request, committed at the next cell.
	 */
	byte speedValue;
	byte speedNext;
	/**
	 * Facing used to pick frames; dirSaved is the request, committed at the next cell.
	 */
	byte dirInput;
	byte dirSaved;
	boolean isPass;
	String name;
	/**
	 * Countdown in animation cycles for the random wander in updateTimer.
	 */
	byte holdTimer;
	byte[] frameTable;
	/**
	 * False only when dirInput is DIR_RIGHT, and draw then passes 1 as the mirror argument.
	 */
	boolean faceRight;
	boolean isTargeting;
	int targetX;
	int targetY;
	/**
	 * Pixel position of the cell being entered, with Y kept one less than posY; getY adds the one
	 * back.
	 */
	int moveToX;
	int moveToY;
	/**
	 * True on an update where posX and posY sit exactly on the target cell.
	 */
	boolean atCell;
	/**
	 * Added to posY to form the last argument of every queued draw.
	 */
	int shadowOffset;
	/**
	 * Pending script continuation, fired once by notifyListener and then cleared.
	 */
	ScriptRunner callback;
	String callbackKey;
	/**
	 * Cells still to claim in a scripted walk; decremented each time a cell is claimed.
	 */
	int stepsLeft;
	/**
	 * Set when the movement key is released; walking stops at the next cell.
	 */
	boolean stopRequested;
	int effectFrame;
	boolean isWaiting;
	/**
	 * True while a one-shot action from startAction runs; blocks input and wandering until the
	 * action completes.
	 */
	boolean isEnding;
	boolean canMove;
	/**
	 * Half of this centers the sprite and its shadow on the cell.
	 */
	byte cellSize = 16;
	byte cellBase = 16;
	/**
	 * Unit step per axis, each -1, 0 or 1, from curDir.
	 */
	byte stepX = 0;
	byte stepY = 0;
	/**
	 * Enables random wandering in updateTimer.
	 */
	boolean isMotion = false;
	byte scriptVar = -1;
	/**
	 * Kind-5 countdown of updates before frameCursor moves to the next frame.
	 */
	byte actionTimer = 0;
	boolean hasPending = false;
	/**
	 * Cycles an idle wanderer waits before choosing again.
	 */
	byte idleLimit = 3;
	boolean visible = true;
	/**
	 * Entries 0 and 1 are the half-widths subtracted for centering; entry 2 is a y shift; entry 3
	 * is passed as the shadow size.
	 */
	short[] hitOffsets = new short[4];
	/**
	 * -1 means no effect is playing.
	 */
	int effectIndex = -1;
	
	/**
	 * Teams 0 and 1 get the freeze overlay in draw.
	 */
	byte team;
	/**
	 * Counts updates toward frameDelay.
	 */
	byte subTimer;
	/**
	 * Current action; changed only from nextAction when the sprite is on a cell.
	 */
	byte actionState;
	byte nextAction;
	GameWorld world;
	/**
	 * Position within the current animation cycle; also used by lookupFrame.
	 */
	int frameCursor;
	byte spawnOffset;
	
	/**
	 * The world supplies walkability, NPC lookup, random numbers and shadow drawing.
	 */
	public Sprite(GameWorld world,int team){
		this.team = (byte)team;
		subTimer = 0;
		actionState = STATE_IDLE;
		nextAction = STATE_IDLE;
		this.world = world;
		frameCursor = 0;
		spawnOffset = 4;
		actionTimer = 0;
	}

	/**
	 * Reads one field of frame frameCursor in motion row action for this model; a missing row
	 * falls back to row 5, frame 0, and a model without motions or an unmatched model returns 0.
	 */
	private byte lookupFrame(byte action, byte index) {
		byte value = 0;

		if (modelIndex == -1) {
			System.out.println("有问题！");
		} else if (MapData.spriteMotions[modelIndex] != null) {
			value = MapData.spriteMotions[modelIndex][action] == null ? MapData.spriteMotions[modelIndex][5][0][index]
					: MapData.spriteMotions[modelIndex][action][frameCursor][index];
		}

		return value;
	}

	/**
	 * Motion fields are: 0 frame, 1 mirror flag, 2 hold count, 3 and 4 x offset unmirrored and
	 * mirrored, 5 y offset. The hold count loads only once the timer has run out, so a count of 3
	 * loaded from 0 drops to 2, 1, 0 over three updates before the cursor moves on.
	 */
	private void updateFrameData(byte action, boolean flip) {
		frameIndex = lookupFrame(action, (byte) 0);
		// XOR 1 inverts the stored mirror flag, so one motion row can serve both left and right.
		flipFlag = (byte) (flip ? lookupFrame(action, (byte) 1) ^ 1
				: lookupFrame(action, (byte) 1));
		offsetX = (byte) (lookupFrame(action, flip ? (byte) 4 : 3) * -1);
		offsetY = (byte) (lookupFrame(action, (byte) 5) * -1);

		if (actionTimer <= 0) {
			actionTimer = lookupFrame(action, (byte) 2);
		}
	}

	/**
	 * Builds frameTable and picks frameIndex by frameCursor modulo the table length, per image
	 * kind, action and facing. Left and right share frames because draw mirrors them.
	 */
	private void loadFrameTable(int imageKind, int actionState, int frameCursor,
			int dirInput) {

		switch (imageKind) {
		case 0:
			switch (actionState) {
			case 0:
				switch (dirInput) {
				case 0:
					this.frameTable = new byte[] { 8, 8, 8, 9, 9, 9 };
					break;
				case 1:
				case 3:
					this.frameTable = new byte[] { 4, 4, 4, 5, 5, 5 };
					break;
				case 2:
					this.frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
				}

				// Example: idle facing down at cursor 4 reads entry 4 of {0,0,0,1,1,1}, which is
				// frame 1.
				this.frameIndex = this.frameTable[frameCursor
						% this.frameTable.length];

				break;
			case 1:
				switch (dirInput) {
				case 0:
					this.frameTable = new byte[] { 10, 9, 11, 9 };
					break;
				case 1:
				case 3:
					this.frameTable = new byte[] { 6, 5, 7, 5 };
					break;
				case 2:
					this.frameTable = new byte[] { 2, 1, 3, 1 };
				}

				this.frameIndex = this.frameTable[frameCursor
						% this.frameTable.length];

				break;
			// Jump leaves frameTable null; update's jump branch reads only its own offset table.
			case 2:
				switch (this.dirInput) {
				case 0:
					this.frameIndex = 8;

					break;
				case 1:
				case 3:
					this.frameIndex = 4;

					break;
				case 2:
					this.frameIndex = 0;
				}

				break;
			}
			break;
		case 1:
			switch (actionState) {
			case 0:
				this.frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
				this.frameIndex = this.frameTable[frameCursor
						% this.frameTable.length];

				break;
			case 1:
				// Falls through to the jump case, so walking shows frame 0 from a one-entry table.
				this.frameTable = new byte[] { 0 };
			case 2:
				this.frameIndex = 0;
			}
			break;
		case 2:
		case 4:
		case 5:
		case 6:
			switch (actionState) {
			case 0:
			case 1:
				this.frameTable = new byte[] { 0 };
			case 2:
				this.frameIndex = 0;
			}
			break;
		case 3:
			switch (actionState) {
			case 0:
			case 1:
				this.frameTable = new byte[] { 0 };
				// Kind 3 shows frame 1 while hidden and frame 0 while visible.
				this.frameIndex = (byte) (!visible ? 1
						: 0);

				break;
			case 2:
				this.frameIndex = (byte) (!visible ? 1
						: 0);
			}
		}
	}

	/**
	 * Accepts a direction name or a number: "right" returns 1, and anything else goes through
	 * ScriptRunner.parseIntValue.
	 */
	public static int parseDirection(String s) {
		int i;
		for (i = 0; i < DIRECTION_NAMES.length; i++) {
			if (s.equals(DIRECTION_NAMES[i])) {
				return i;
			}
		}

		i = ScriptRunner.parseIntValue(s);
		return i;
	}

	/**
	 * x and y are pixel offsets of one tile. The target cell moves only if the view allows
	 * standing there and no NPC occupies it; canMove stays set until the next arrival, so update
	 * keeps moving or holding still in between.
	 */
	private void tryMove(int x, int y) {
		if ((this.world.view.canStandAt(this.moveToX + x, this.moveToY
				+ y))
				&& (this.world.findNpcAt(this.moveToX + x,
						this.moveToY + y) == -1)) {
			this.moveToX += x;
			this.moveToY += y;
			this.canMove = true;
			return;
		}
		this.canMove = false;
	}

	/**
	 * Each group's index becomes imageKind; an unlisted spriteId keeps kind 2, and one listed
	 * twice takes the last group.
	 */
	private void initImage() {
		byte[][] frameGroups = new byte[][] {
				{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 21, 26, 28 },
				{ 11, 12, 13, 14, 15, 16, 18, 19, 20, 22, 23, 24, 25, 27, 29,
						30, 31, 32, 33, 40, 43, 50, 51 },
				{ 34, 41, 42, 44, 45, 46, 47, 48, 49, 52 }, { 35, 36, 37, 38 },
				{ 53 }, { 39, 10, 0 } };

		this.imageKind = 2;

		for (int groupIndex = 0; groupIndex < frameGroups.length; groupIndex++) {
			for (int itemIndex = 0; itemIndex < frameGroups[groupIndex].length; itemIndex++) {
				if (this.spriteId != frameGroups[groupIndex][itemIndex]) {
					continue;
				}

				this.imageKind = (byte) groupIndex;
			}
		}

		// Kind 0 sheets hold 4 columns by 3 rows, kinds 1 and 3 two frames side by side, and kinds
		// 2 and 4 a single frame; kind 5 resolves its model instead.
		switch (this.imageKind) {
		case 0:
			this.tileWidth = (short) (EffectImages.getImage(this.imageId)
					.getWidth() / 4);
			this.tileHeight = (short) (EffectImages.getImage(this.imageId)
					.getHeight() / 3);

			break;
		case 1:
		case 3:
			this.tileWidth = (short) (EffectImages.getImage(this.imageId)
					.getWidth() / 2);
			this.tileHeight = (short) EffectImages.getImage(this.imageId)
					.getHeight();
			break;
		case 2:
		case 4:
			this.tileWidth = (short) EffectImages.getImage(this.imageId)
					.getWidth();
			this.tileHeight = (short) EffectImages.getImage(this.imageId)
					.getHeight();
			break;
		case 5:
			this.modelIndex = (short) GameWorld.indexOfByte(this.spriteId,
					MapData.spriteCodes);
			if (modelIndex == -1) {
				System.out.println("没有" + this.spriteId + "的模型");
			}
		}

		EffectImages.releaseImage(this.imageId);
	}

	/**
	 * Random wandering runs only for isMotion sprites with no script activity once the scene is
	 * loaded, and only on updates where frameCursor is 0. Example: choosing walk leaves holdTimer
	 * at 1, so the next check while walking lowers it to 0 and keeps walking, and the one after
	 * returns to idle for idleLimit cycles.
	 */
	private void updateTimer() {
		byte holdValue = 1;

		if (isMotion && !isTargeting && !isEnding && !isWaiting
				&& SceneLoader.loaded) {
			// Wanderers always request speed index 1, taking effect at the next cell.
			setSpeedIndex(1);

			if (frameCursor == 0) {
				switch (actionState) {
				case 0:
					if (holdTimer > 0) {
						holdValue = (byte) (holdTimer - 1);

						break;
					}

					byte[] dirChoices = { 0, (byte) 2, (byte) 3, (byte) 1 };
					byte[] actionChoices = { 0, 0, 0, (byte) 1, (byte) 1 };

					setDirection(dirChoices[this.world.randomUpTo(dirChoices.length - 1)]);
					nextAction = (byte) actionChoices[this.world
							.randomUpTo(actionChoices.length - 1)];

					if (nextAction != 1) {
						holdValue = idleLimit;
					}

					break;
				case 1:
					if (holdTimer > 0) {
						holdTimer = (byte) (holdTimer - 1);
						nextAction = (byte) 1;
						// Returns before holdTimer is overwritten, so only this decrement applies.
						return;
					}

					nextAction = (byte) 0;
					holdValue = idleLimit;

					break;
				default:
					return;
				}

				holdTimer = holdValue;
			}
		}
	}

	/**
	 * Restarts the idle cycle so a walk begins from cursor 0.
	 */
	private void resetIdle() {
		stopRequested = false;

		if (actionState == 0) {
			frameCursor = 0;
		}
	}

	/**
	 * Fires the pending script callback at most once, then drops it.
	 */
	private void notifyListener() {
		if (callback != null) {
			callback.advanceLine(callbackKey);
			callback = null;
			callbackKey = null;
		}
	}

	/**
	 * One tick: steer scripted waits and targets, commit requests at a cell, animate and move by
	 * image kind, place the draw position, then let wandering choose.
	 */
	public final void update() {
		int newDir = -1;
		int faceIndex = 0;

		// A scripted wait ends only once stepsLeft arrivals have been counted down and the sprite
		// stands on a cell.
		if (isWaiting) {
			if (stepsLeft == 0) {
				if (posX == moveToX && posY==moveToY+1) {
					nextAction = (byte) 0;
					isWaiting = false;
					// Motion direction is reset to the current facing before idling.
					nextDir = dirInput;
					notifyListener();
				}
			}
		} else if (isTargeting) {
			// Steers along X first and then Y; it ends only when posX and posY equal the target
			// exactly, so targets must be reachable in moveStep steps.
			if (posX < targetX) {
				setDirection(DIR_RIGHT);
			} else if (posX > targetX) {
				setDirection(DIR_LEFT);
			} else if (posY < targetY) {
				setDirection(DIR_DOWN);
			} else if (posY > targetY) {
				setDirection(DIR_UP);
			} else {
				nextAction = (byte) 0;
				isTargeting = false;
				notifyListener();
			}
		}

		// Cleared every tick; the frame loaders rebuild it.
		frameTable = null;
		yOffset = 0;
		atCell = (posX == moveToX && posY == moveToY + 1);

		if (atCell) {
			// Walking stops at the first cell reached after stopRequested is set, unless a scripted
			// move or wait is running.
			if ((actionState == 1 && stopRequested) && !isTargeting && !isWaiting) {
				nextAction = (byte) 0;
				stopRequested = false;
			}

			// A changed action restarts its animation at cursor 0.
			if (actionState != nextAction) {
				actionState = nextAction;
				frameCursor = 0;
			}

			// Direction, facing and speed change only here, so a sprite never turns or changes
			// speed between cells.
			curDir = nextDir;
			dirInput = dirSaved;
			speedValue = speedNext;
		}

			// Pixels moved per update, so speedValue must be nonzero here. For example, tileWidth
			// 16 at speed 4 gives 4, and one cell takes 4 updates.
			moveStep = (byte) (MapScene.tileWidth / speedValue);

		switch (this.imageKind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			
			switch (actionState) {
			case 0:
				loadFrameTable(imageKind, actionState, frameCursor, dirInput);
				faceRight = (dirInput != 1);
				frameCursor++;

				if (frameCursor == frameTable.length) {
					frameCursor = 0;
				}

				stopRequested = false;

				break;
			case 1:
				loadFrameTable(imageKind, actionState, frameCursor, dirInput);
				faceRight = (dirInput != 1);
				// Example: curDir 1 gives stepX 1; curDir 0 leaves newDir at -1 so stepY is -1,
				// and curDir 2 gives stepY 1.
				stepX = (byte) (curDir == 1 ? 1 : curDir == 3 ? -1 : 0);

				if (curDir == 2) {
					newDir = 1;
				} else if (curDir != 0) {
					newDir = 0;
				}

				stepY = (byte) newDir;

				// At a cell the next cell is claimed first, and each claim counts one step of a
				// scripted walk.
				if (atCell) {
					tryMove(stepX * MapScene.tileWidth, stepY * MapScene.tileWidth);

					if (stepsLeft > 0) {
						stepsLeft--;
					}
				}

				if (canMove) {
					posX += stepX * moveStep;
					posY += stepY * moveStep;
				}

				subTimer++;

				// A zero frameDelay satisfies this on every update, so frames then advance each
				// tick.
				if (subTimer >= frameDelay) {
					subTimer = 0;
					frameCursor++;

					if (frameCursor == frameTable.length) {
						frameCursor = 0;
					}
				}

				break;
			case 2:
				loadFrameTable(imageKind, actionState, frameCursor, dirInput);

				// A jump lasts four updates, lifting the sprite by these offsets before returning
				// to idle and completing a startAction.
				byte[] dyOffsets = new byte[] { -5, -10, -5, 0 };
				yOffset = dyOffsets[frameCursor];
				frameCursor++;

				if (frameCursor == dyOffsets.length) {
					frameCursor = 0;
					nextAction = (byte) 0;

					if (isEnding) {
						notifyListener();
						isEnding = false;
					}
				}

				faceRight = (dirInput != 1);
				stopRequested = false;

				break;
			case 3:
				this.frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
				this.frameIndex = this.frameTable[frameCursor
						% this.frameTable.length];
				faceRight = (dirInput != 1);
				frameCursor = frameCursor + FRAME_STEP;

				if (frameCursor == frameTable.length) {
					frameCursor = 0;
				}

				stopRequested = false;

				break;
			case 4:
				this.frameIndex = 0;
				faceRight = (dirInput != 1);
			}

			hitOffsets[0] = (short) (tileWidth / 2);
			hitOffsets[1] = (short) (tileWidth / 2);
			hitOffsets[2] = (short) 0;
			hitOffsets[3] = (short) 18;
			// Centers the frame over the cell: posX 32, cellSize 16 and tileWidth 24 give 32 + 8 -
			// 12 = 28.
			drawX = (short) (posX
					+ cellSize
					/ 2 - hitOffsets[!faceRight ? 1 : faceIndex]);
			drawY = (short) (posY - 3 + yOffset + hitOffsets[2]);
			updateTimer();
			break;
		// Kind 5 plays motion-table rows chosen by action and facing; right reuses the left row
		// mirrored.
		case 5:
			switch (actionState) {
			case STATE_IDLE:
				switch (dirInput) {
				case DIR_UP: {
					updateFrameData((byte)6, false);
					break;
				}
				case DIR_RIGHT: {
					updateFrameData((byte)7, true);
					break;
				}
				case DIR_DOWN: {
					updateFrameData((byte)5, false);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)7, false);
					break;
				}
				}
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][5].length)){
					frameCursor = 0;
					actionTimer = 0;
				}
				break;
			case 1: {// 走路
				// Wraps before reading, so the lookup uses a cursor already reset.
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][8].length)) {
					frameCursor = 0;
					actionTimer = 0;
				}
				switch (dirInput) {
				case DIR_UP: {
					updateFrameData((byte)9, false);
					break;
				}
				case DIR_RIGHT: {
					updateFrameData((byte)10, true);
					break;
				}
				case DIR_DOWN: {
					updateFrameData((byte)8, false);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)10, false);
					break;
				}
				}
				
				stepX = (byte) (curDir == DIR_RIGHT ? 1 : curDir == DIR_LEFT ? -1 : 0);
				stepY = (byte) (curDir == DIR_DOWN ? 1 : curDir == DIR_UP ? -1 : 0);
				if (atCell){
					tryMove(stepX * MapScene.tileWidth, stepY * MapScene.tileWidth);
					if (stepsLeft > 0) {
						stepsLeft--;
					}
				}
				// Pixels move only when subTimer is 0, so with frameDelay 3 the sprite advances
				// one moveStep every third update.
				if (canMove && (subTimer == 0)) {
					posX += stepX * moveStep;
					posY += stepY * moveStep;
				}
				subTimer++;
				if (subTimer >= frameDelay) {
					subTimer = 0;
					actionTimer--;
					if (actionTimer <= 0) {
						frameCursor++;
					}
				}
				
				break;
			}
			case 2: {// 跳跃
				switch (dirInput) {
				case DIR_UP: {
					updateFrameData((byte)6, false);
					break;
				}
				case DIR_RIGHT: {
					updateFrameData((byte)7, true);
					break;
				}
				case DIR_DOWN: {
					updateFrameData((byte)5, false);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)7, false);
					break;
				}
				}
				byte[] dyOffsets = { -5, -10, -5, 0 };
				yOffset = dyOffsets[frameCursor];
				frameCursor++;
				if (frameCursor == dyOffsets.length) {
					frameCursor = 0;
					nextAction = STATE_IDLE;
					if (isEnding) {
						notifyListener();
						isEnding = false;
					}
				}
				stopRequested = false;
				break;
			}
			// Actions 3 and 4 have only side rows; up and down use the mirrored row.
			case 3: {
				switch (dirInput) {
				case DIR_RIGHT: {
					updateFrameData((byte)3, true);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)3, false);
					break;
				}
				default: {
					updateFrameData((byte)3, true);
				}
				}
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][5].length)) {
					frameCursor = 0;
					actionTimer = 0;
				}
				break;
			}
			case 4: {
				switch (dirInput) {
				case DIR_RIGHT: {
					updateFrameData((byte)4, true);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)4, false);
					break;
				}
				default: {
					updateFrameData((byte)4, true);
				}
				}
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][5].length)) {
					frameCursor = 0;
					actionTimer = 0;
				}
				break;
			}
			case 14: {
				switch (dirInput) {
				case DIR_RIGHT: {
					updateFrameData((byte)14, true);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)14, false);
					break;
				}
				default: {
					updateFrameData((byte)14, true);
				}
				}
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][14].length)) {
					frameCursor = 0;
					actionTimer = 0;
				}
				break;
			}
			case 15: {
				// Uses walking row 10 for action 15, mirrored when moving left.
				updateFrameData((byte)10, curDir == DIR_LEFT);
				stepX = (byte) (curDir == DIR_RIGHT ? 1 : curDir == DIR_LEFT ? -1 : 0);
				stepY = (byte) (curDir == DIR_DOWN ? 1 : curDir == DIR_UP ? -1 : 0);
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][10].length)) {
					frameCursor = 0;
					actionTimer = 0;
				}
				if (atCell){
					tryMove(stepX * MapScene.tileWidth, stepY * MapScene.tileWidth);
					if (stepsLeft > 0) {
						stepsLeft--;
					}
				}
				if (canMove && (subTimer == 0)) {
					posX += stepX * moveStep;
					posY += stepY * moveStep;
				}
				break;
			}
			// Plays once, then returns to idle and completes a pending startAction.
			case 16: {
				switch (dirInput) {
				case DIR_UP: {
					updateFrameData((byte)19, false);
					break;
				}
				case DIR_RIGHT: {
					updateFrameData((byte)20, true);
					break;
				}
				case DIR_DOWN: {
					updateFrameData((byte)19, false);
					break;
				}
				case DIR_LEFT: {
					updateFrameData((byte)20, false);
					break;
				}
				}
				stopRequested = false;
				actionTimer--;
				if (actionTimer <= 0) {
					frameCursor++;
				}
				if (frameCursor == ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][20].length)) {
					frameCursor = 0;
					actionTimer = 0;
					nextAction = STATE_IDLE;
					if (isEnding) {
						notifyListener();
						isEnding = false;
					}
				}
				break;
			}
			// Other actions play the row equal to their number.
			default: {
				updateFrameData(actionState, false);
				frameCursor++;
				if (frameCursor >= ((MapData.spriteMotions[modelIndex] == null)?0:MapData.spriteMotions[modelIndex][actionState].length)) {
					switch (actionState) {
					case 13:
						// Action 13 holds its last frame instead of looping: a row of 4 frames
						// leaves the cursor at 3.
						frameCursor = ((MapData.spriteMotions[modelIndex] == null)?0:(MapData.spriteMotions[modelIndex][actionState] == null ? MapData.spriteMotions[modelIndex][5]
								.length : MapData.spriteMotions[modelIndex][actionState].length)) - 1;
						break;
					default:
						frameCursor = 0;
						break;
					}

					if (isEnding) {
						notifyListener();
						isEnding = false;
					}
				}
				break;
			}
			}
			drawX += posX;
			drawY += posY;
			updateTimer();
			break;
		}
	}

	/**
	 * One-shot action; isEnding blocks input and wandering until a branch that finishes its cycle
	 * notifies the callback.
	 */
	public final void startAction(int state) {
		isEnding = true;
		nextAction = (byte) state;
	}

	/**
	 * Places the sprite directly; every direction field is set so no turn is pending, and
	 * resetPosition puts it on its cell.
	 */
	public final void setPosition(int x, int y, int dir) {
		visible = true;
		this.posX = (short) x;
		this.posY = (short) y;
		this.curDir = (byte) dir;
		this.nextDir = (byte) dir;
		this.dirInput = (byte) dir;
		this.dirSaved = (byte) dir;
		resetPosition();
	}

	public final void setCallback(ScriptRunner callback, String callbackKey) {
		this.callback = callback;
		this.callbackKey = callbackKey;
	}

	/**
	 * Walks (action 1, or 15 for kinds 5 and 6) until stepsLeft cells have been reached, then
	 * update returns the sprite to idle facing dirInput.
	 */
	public final void startWalk(boolean turnBack, int steps) {
		// Reverses the heading, e.g. curDir 1 becomes 3.
		if (turnBack) {
			nextDir = (byte) ((curDir + 2) % 4);
		}

		this.stepsLeft = steps;
		nextAction = (byte) STATE_MOVE;

		// These constants hold 5 and 6, here compared with image kinds.
		if (imageKind == STATE_FALL || imageKind == STATE_DIE) {
			nextAction = (byte) ANIM_15;
		}

		isWaiting = true;
	}

	/**
	 * Pixel coordinates that update steers toward one axis at a time.
	 */
	public final void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
		nextAction = (byte) STATE_MOVE;
		isTargeting = true;
	}

	/**
	 * An index past the table end is ignored; a valid one applies at the next cell.
	 */
	public final void setSpeedIndex(int i) {
		if (i < SPEED_TABLE.length) {
			this.speedNext = SPEED_TABLE[i];
		}
	}

	/**
	 * Each line is a key and a value separated by a space; unknown keys are ignored.
	 */
	public final void parseProperty(String text) {
		String[] parts = ScriptRunner.splitTrimmed(text, " ");

		if (parts[0].equals("name")) {
			this.name = parts[1];
		} else if (parts[0].equals("isMotion")) {
			this.isMotion = parts[1].equals("true");
		} else if (parts[0].equals("scriptVar")) {
			this.scriptVar = parts[1].equals("null") ? -1
					: (byte) ScriptRunner.parseIntValue(ScriptRunner
							.splitArrayRef(parts[1])[1]);
		} else {
			if (parts[0].equals("attrib")) {
				// Rows are separated by '^' and each needs six comma fields.
				String[] rows = ScriptRunner.splitArgs(parts[1], "^");
				int[][] table = new int[rows.length][6];
				int count = table.length;

				for (int row = 0; row < count; row++) {
					String[] fields = ScriptRunner.splitArgs(rows[row], ",");
					table[row][0] = ScriptRunner.parseIntValue(fields[0]);
					table[row][1] = ScriptRunner.parseIntValue(fields[1]);
					table[row][2] = ScriptRunner.parseIntValue(fields[2]);
					table[row][3] = ScriptRunner.parseIntValue(fields[3]);
					table[row][4] = ScriptRunner.parseIntValue(fields[4]);
					table[row][5] = ScriptRunner.parseIntValue(fields[5]);
					// Adjusts the y field: y 100 with field 4 at 20 becomes 96.
					table[row][2] = table[row][2] - table[row][4] + 16;
				}
				
				// Only the row picked by defaultPosIndex is used, so "defaultPos" must come before
				// "attrib".
				this.spriteId = (byte) table[defaultPosIndex][0];
				this.posX = (short) table[defaultPosIndex][1];
				this.posY = (short) table[defaultPosIndex][2];
				this.curDir = this.nextDir = (byte) table[defaultPosIndex][5];
			} else if (parts[0].equals("defaultPos")) {
				this.defaultPosIndex = (byte) ScriptRunner
						.parseIntValue(parts[1]);
			} else if (parts[0].equals("visible")) {
				this.visible = ScriptRunner.evalExpression(parts[1]);
			} else if (parts[0].equals("isPass")) {
				this.isPass = ScriptRunner.evalExpression(parts[1]);
			} else if (parts[0].equals("speed")) {
				// Sets both values, so the speed applies at once rather than at the next cell.
				this.speedNext = this.speedValue = SPEED_TABLE[ScriptRunner
						.parseIntValue(parts[1])];
			} else if (parts[0].equals("frequency")) {
				this.frameDelay = FREQUENCY_TABLE[ScriptRunner
						.parseIntValue(parts[1])];
			}
		}
	}

	/**
	 * Needs spriteId and curDir from parseProperty; sets facing from curDir and puts the sprite on
	 * its cell before sizing its frames.
	 */
	public final void loadImage() {
		if (imageId == -1) {
			System.out.println("没有" + this.spriteId + "的图片");
		}

		this.imageId = IMAGE_IDS[this.spriteId];
		this.dirSaved = (this.dirInput = this.curDir);
		resetPosition();
		initImage();
	}

	/**
	 * Ignored during scripted activity or before the scene loads; the walk request and direction
	 * take effect at the next cell.
	 */
	public final void keyPressed(int keyCode) {
		if (!isTargeting && !isEnding && !isWaiting && SceneLoader.loaded) {
			switch (keyCode) {
			case -1:
			case '2':
				nextAction = (byte) 1;
				setDirection(DIR_UP);
				resetIdle();
				break;
			case -4:
			case '6':
				nextAction = (byte) 1;
				setDirection(DIR_RIGHT);
				resetIdle();
				break;
			case -3:
			case '4':
				nextAction = (byte) 1;
				setDirection(DIR_LEFT);
				resetIdle();
				break;
			case -2:
			case '8':
				nextAction = (byte) 1;
				setDirection(DIR_DOWN);
				resetIdle();
				break;
			}
		}
	}

	public final void keyReleased(int key) {
		// Only releasing the most recently pressed key stops the walk.
		if (SceneLoader.loaded && (GameCanvas.lastKeyCode == key)) {
			stopRequested = true;
		}
	}

	public final void setNextState(int action) {
		nextAction = (byte) action;
	}

	public final void setDirection(int dir) {
		// Sets both the motion and facing requests.
		nextDir = (byte) dir;
		dirSaved = (byte) dir;
	}

	/**
	 * Restarts an effect; draw plays it through EFFECT_FRAMES, then notifies the callback.
	 */
	public final void setEffect(int effect) {
		this.effectIndex = effect;
		this.effectFrame = 0;
	}

	public final void resetPosition() {
		moveToX = posX;
		// Keeps the convention that a standing sprite has moveToY one less than posY.
		moveToY = posY - 1;
	}

	public final int getX() {
		return moveToX;
	}

	public final int getY() {
		return moveToY + 1;
	}

	/**
	 * Queues the shadow and frame by image kind, then the freeze overlay for teams 0 and 1, then
	 * any running effect.
	 */
	public final void draw() {
		int shadowY;
		
		if (visible && imageId != -1) {
			switch (imageKind) {
			case 0:
				if (actionState != 3) {
					this.world.drawCircle(this.posX + cellSize / 2,
							this.posY - 3, hitOffsets[3], 8, 0,
							shadowOffset, frameIndex % 4 == 0);

					// Picks the frame from a 4-column grid: frameIndex 6 gives column 2 and row 1.
					EffectImages.queueScaledImageEffect(	this.imageId, this.drawX, this.drawY,
									this.frameIndex % 4 * this.tileWidth,
									this.frameIndex / 4 * this.tileHeight,
									this.tileWidth, this.tileHeight,
									36,
									this.faceRight ? (byte) 0 : (byte) 1, this.posY
											+ this.shadowOffset);
					break;
				}
				// In action 3 only spriteIds 6 and 8 draw, each from a fixed image and frame size.
				switch (spriteId) {
				case 6:
					world.drawCircle(this.posX + cellSize
							/ 2, this.posY - 3,	this.hitOffsets[3], 8, 0,
							this.shadowOffset, frameIndex % 4 == 0);
					EffectImages.queueScaledImageEffect(310,
							this.drawX, this.drawY, this.frameIndex * 23, 0,
							23, 28,
							36,
							(this.faceRight) ? (byte) 0 : (byte) 1, this.posY
									+ this.shadowOffset);
					break;
				case 8:
					world.drawCircle(this.posX + cellSize
							/ 2, this.posY - 3,	this.hitOffsets[3], 8, 0,
							this.shadowOffset, frameIndex % 4 == 0);
					EffectImages.queueScaledImageEffect(64,
							this.drawX, this.drawY, this.frameIndex * 21, 0,
							21, 18,
							36,
							(this.faceRight) ? (byte) 0 : (byte) 1, this.posY
									+ this.shadowOffset);
				}
				break;
			case 1: {
				// spriteId 32 is drawn shifted left, and its shadow moved left too; spriteId 40
				// gets no shadow.
				int xAdj = spriteId == 32 ? 15 : 0;
				if (spriteId != 40) {
					if (spriteId == 32) {
						world.drawCircle(this.posX + cellSize
								/ 2 - 4, this.posY - 3,	this.hitOffsets[3], 8, 0,
								this.shadowOffset, frameIndex % 4 == 0);
					} else {
						world.drawCircle(this.posX + cellSize
								/ 2, this.posY - 3,	this.hitOffsets[3], 8, 0,
								this.shadowOffset, frameIndex % 4 == 0);
					}
				}
				EffectImages.queueScaledImageEffect(	this.imageId, this.drawX - xAdj, this.drawY,
								this.frameIndex * this.tileWidth, 0,
								this.tileWidth, this.tileHeight,
								36,
								this.faceRight ? (byte) 0 : (byte) 1, this.posY
										+ this.shadowOffset);
				break;
			}
			case 2:
			case 4: {
				if (spriteId != 52 && spriteId != 45) {
					world.drawCircle(this.posX + cellSize
							/ 2, this.posY - 3,	this.hitOffsets[3], 8, 0,
							this.shadowOffset, ((GameMIDlet.frameCount)%6)/3 == 0);
				}
				int yAdj = spriteId == 45 ? -30 : 0;
				EffectImages.queueImageEffect(	this.imageId, this.drawX, this.drawY,
								36,
								this.faceRight ? (byte) 0 : (byte) 1, this.posY + this.shadowOffset + yAdj);
				break;
			}
			case 3: {
				EffectImages.queueScaledImageEffect(	this.imageId, this.drawX, this.drawY,
								this.frameIndex * this.tileWidth, 0, this.tileWidth,
								this.tileHeight,
								36,
								this.faceRight ? (byte) 0 : (byte) 1, this.posY
										+ this.shadowOffset);
				int x = this.drawX + 9;
				int y = this.drawY;
				int frame = GameMIDlet.frameCount % 3;
				shadowY = this.posY + shadowOffset;
				if (visible) {
					EffectImages.queueByteRegionEffect(66,
							x - OFFSET_TABLE_A[frame][0],
							y + OFFSET_TABLE_A[frame][3],
							OFFSET_TABLE_B[frame],
							 36, (byte) 0, shadowY);
				}
				break;
			}
			case 5: {
				world.drawCircle(this.posX + 8,
						this.posY - 4, 16, 8,
						0, 30,
						(GameMIDlet.frameCount % 6) / 3 == 0 ? true : false);
				shadowY = this.posY + shadowOffset;
				EffectImages.queueFrameEffects(this.imageId,
						MapData.spriteFrameParts[modelIndex],
						MapData.spriteClipRects[modelIndex],
						this.posX + this.offsetX + 8, this.posY + this.offsetY
								- 4, this.frameIndex, this.flipFlag != 0, shadowY);
				break;
			}
			default: {
			}
				break;
			}
			if (world.freezeFlag && (team == 0 || team == 1) && SceneLoader.loaded) {
				byte blink = BLINK_INDEX[GameMIDlet.frameCount
						% BLINK_INDEX.length];

				if (blink >= 0) {
					int x = this.posX + cellSize / 2;
					int yPos = this.posY;
					shadowY = this.posY + 50;
					if (visible) {
						EffectImages.queueByteRegionEffect(222,
								x + -OFFSET_TABLE_D[blink][0], yPos + OFFSET_TABLE_D[blink][3],
								OFFSET_TABLE_C[blink],
								 36, (byte) 0, shadowY);
					}
				}
			}
			int renderX = this.posX;
			int renderY = this.posY - 40;
			shadowY = this.posY + shadowOffset;
			if (this.effectIndex != -1) {
				EffectImages.queueScaledImageEffect(	EFFECT_IDS[this.effectIndex],
								renderX, renderY + EFFECT_OFFSETS[this.effectFrame],
								EFFECT_FRAMES[this.effectFrame] * 21, 0, 21, 23,
								36, (byte) 0, shadowY);
				// The effect advances once per draw call, not per update.
				this.effectFrame = this.effectFrame + FRAME_STEP;
				if (this.effectFrame >= EFFECT_FRAMES.length) {
					this.effectFrame = 0;
					this.effectIndex = -1;
					this.notifyListener();
				}
			}
		}
	}

	/**
	 * draw skips the sprite until setPosition makes it visible again.
	 */
	public final void hide() {
		visible = false;
	}
}
