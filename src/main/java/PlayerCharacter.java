/**
 * Holds one battle unit's stats, skills, equipment slots and timed effects, and animates and draws
 * it. The constructor copies one row of the MapData tables. Each stat getter adds the bonuses of
 * filled equipped slots to a base value and then applies any active buff. Combat calls such as
 * receiveAttack and updateStatus change hp and pick a reaction through setAction, which only
 * records nextAction. On the next tick, updateAction applies that action and steps frames through
 * loadFrameData, and draw then queues the sprite and overlays using the stored offsets. Level
 * gains go through levelUpTo or learnNewSkill, which add growth differences and learn skills via
 * skillForLevel and addSkill.
 */
public final class PlayerCharacter
{

    public static final byte presetByte01 = 10;
    public static final byte presetByte02 = 2;
    public static final byte presetByte03 = 9;
    public static final byte presetByte04 = 4;
    public static final byte presetByte05 = 0;
    public static final byte presetByte06 = 5;
    public static final byte presetByte07 = 7;
    public static final byte presetByte08 = 2;
    public static final byte presetByte09 = 0;
    public static final byte presetByte10 = 8;
    public static final byte presetByte11 = 3;
    public static final byte presetByte12 = 0;
    public static final byte presetByte13 = 10;
    public static final byte presetByte14 = 7;
    public static final byte presetByte15 = 7;
    public static final byte presetByte16 = 0;
    public static final byte presetByte17 = 1;
    public static final byte presetByte18 = 3;
    public static final byte presetByte19 = 5;
    public static final byte presetByte20 = 9;
    public static final byte presetByte21 = 1;
    public static final byte presetByte22 = 6;
    public static final byte presetByte23 = 6;
    public static final byte presetByte24 = 2;
    public static final byte presetByte25 = 5;
    public static final byte presetByte26 = 1;
    public static final byte presetByte27 = 5;
    public static final byte presetByte28 = 4;
    public static final byte presetByte29 = 2;
    public static final byte presetByte30 = 8;
    public static final byte presetByte31 = 0;
    public static final byte presetByte32 = 6;
    public static final byte presetByte33 = 3;
    public static final byte presetByte34 = 4;
    public static final byte presetByte35 = 3;
    public static final byte presetByte36 = 8;
    public static final byte presetByte37 = 1;
    public static final byte presetByte38 = 3;
    public static final byte presetByte39 = 4;
    public static final byte presetByte40 = 2;
    public static final byte presetByte41 = 3;
    public static final byte presetByte42 = 2;
    /**
     * Each row is passed whole as the region argument of queueByteRegionEffect for effect row 2 in
     * draw, and is chosen by the same index as auraOffsets through swingFrame. Row values step by
     * 19 in their first entry.
     */
    static byte[][] auraYOffsets = {
        {
            0, 0, 19, 49
        }, {
            19, 0, 19, 49
        }, {
            38, 0, 19, 49
        }, {
            57, 0, 19, 49
        }, {
            76, 0, 19, 49
        }
    };
    /**
     * Offsets for the effect-2 overlay. draw subtracts column 0 from x, or column 1 when
     * facingLeft, and adds column 3 to y. Rows are paired by index with auraYOffsets.
     */
    static byte[][] auraOffsets = {
        {
            10, 9, 48, 1
        }, {
            10, 9, 47, 1
        }, {
            10, 9, 43, 1
        }, {
            10, 9, 48, 1
        }, {
            10, 9, 47, 1
        }
    };
    /**
     * Region rows for effect row 4, cycled by orbFrame. draw passes them whole and always with the
     * unmirrored flag.
     */
    static byte[][] trailSprites = {
        {
            0, 0, 9, 16
        }, {
            9, 0, 9, 16
        }, {
            18, 0, 11, 16
        }, {
            29, 0, 11, 16
        }
    };
    /**
     * draw subtracts column 0 from x and adds column 3 to y. Because x minus -1 is x plus 1, the
     * -1 rows shift the overlay one pixel toward larger x on alternate frames.
     */
    static byte[][] trailOffsets = {
        {
            0, 9, 16, 0
        }, {
            -1, 10, 16, 0
        }, {
            0, 11, 16, 0
        }, {
            -1, 12, 16, 0
        }
    };
    /**
     * Region rows for effect row 5, cycled by bladeFrame and paired by index with ringOffsets.
     */
    static byte[][] ringSprites = {
        {
            0, 0, 35, 19
        }, {
            0, 20, 34, 18
        }, {
            0, 39, 35, 18
        }
    };
    /**
     * Column 0, or column 1 when facingLeft, is subtracted from x, and column 3 is added to a y
     * that already sits 40 above the base.
     */
    static byte[][] ringOffsets = {
        {
            18, 17, 19, 0
        }, {
            18, 16, 19, -1
        }, {
            18, 17, 19, -1
        }
    };
    /**
     * Starting value for getSpeed, which adds the speed of each equipped item to it.
     */
    int baseSpeed;
    /**
     * Per-tick horizontal slide that draw adds to both the ground circle and the sprite.
     * updateAction zeroes it on every call, so only the states with an offset table move the unit
     * away from screenX.
     */
    int offsetX;
    /**
     * bladeFrame, swirlFrame, pulseFrame, spinFrame, orbFrame and swingFrame each drive one
     * overlay in draw. Each advances once per draw call while its effect is active, not on the
     * frameTimer. Each keeps its value while the effect is off, so the overlay resumes where it
     * stopped.
     */
    int bladeFrame;
    int swirlFrame;
    /**
     * Field 0 of the current motion frame. draw returns at once when it is negative, and state 2
     * for classId 8 and above uses that to hide the unit.
     */
    public int spriteId;
    /**
     * setSlot sets this for side 0. It selects the mirrored frame fields and flips the sign of
     * every offsetX table value.
     */
    boolean facingLeft;
    /**
     * drawOffsetX and drawOffsetY hold frame fields 3 or 4 and 5, negated by loadFrameData so that
     * draw can simply add them.
     */
    byte drawOffsetX;
    /**
     * The state updateAction is playing. It changes only at the top of updateAction, where it is
     * copied from nextAction.
     */
    public byte actionState;
    byte drawOffsetY;
    int drawOffsetYExtra;
    public byte nextAction;
    /**
     * Index into the current motion's frame list. The per-state offset arrays in updateAction are
     * indexed by it too, so each array needs an entry for every frame value read there.
     */
    public int actionFrame;
    /**
     * Field 1 of the frame, XORed with 1 when loadFrameData is asked for the mirrored view. draw
     * turns it into the flip flag of queueFrameEffects.
     */
    byte flipped;
    int pulseFrame;
    int spinFrame;
    public int slot;
    int orbFrame;
    public int screenY;
    /**
     * When set, receiveAttack halves damage if its canDefend argument allows, and plays state 4
     * instead of 5 or 6.
     */
    boolean defending;
    boolean turnFlag;
    public int side;
    int swingFrame;
    public int screenX;
    /**
     * Rebuilt by refreshEffects from effects[2][1] and subtracted from hp by updateStatus.
     */
    int poisonDamage;
    public boolean isSelected;
    /**
     * canMove, canAttack and canUseSkill are set back to true by refreshEffects and then cleared
     * by active effect rows 3, 4 and 5.
     */
    boolean canMove = true;
    boolean canAttack = true;
    boolean canUseSkill = true;
    /**
     * Ticks left on the current frame. loadFrameData reloads it from frame field 2 only once it is
     * 0 or below.
     */
    byte frameTimer = 0;
    /**
     * Size value passed to GameWorld.drawCircle under the unit. The constructor replaces this
     * initial 20 with 30, and draw uses a fixed 20 while effect row 3 is active.
     */
    int spriteSize = 20;
    /**
     * Four slots holding indexes into GameWorld.equips, with -1 meaning empty. Every stat getter,
     * receiveAttack and isImmune skip the -1 slots.
     */
    short equipped[] = new short[4];
    /**
     * statBuffs rows are {counter, value}, where a counter above 0 means active. Row 0 scales
     * getAttack, row 1 scales getDefense, row 2 scales getCrit, and row 3 raises the evade chance in
     * receiveAttack.
     */
    byte statBuffs[][] = new byte[4][2];
    /**
     * Rows are {counter, value}, and a counter above 0 means active. Rows read here: 2 gives the
     * poison amount, 3 blocks moving and attacking and swaps the sprite set, 4 and 5 block skills,
     * and 7 multiplies attack and picks the spark count. Rows 2 to 5 and 7 also draw overlays.
     */
    short effects[][] = new short[8][2];
    int typeId;
    String typeName;
    int level;
    int baseMaxHp;
    int baseMaxMp;
    int baseAttack;
    int baseDefense;
    int baseEvade;
    int baseAccuracy;
    int baseDodge;
    int expReward;
    int goldReward;
    int attackActionType;
    /**
     * Picks the sprite tables, motion table and attackEffectId. Values below 8 take the first
     * branch of updateAction and start exp tracking, and values below 40 get sprite tables.
     */
    int classId;
    /**
     * Searched linearly for particular ids by receiveAttack, isImmune and getDodge. levelUpTo also
     * searches it to avoid relearning a skill.
     */
    byte skillIds[];
    short attackEffectId;
    byte spriteFrames[][];
    byte spritePalettes[][];
    /**
     * Row of MapData.fighterMotions that getFrameValue reads. It is assigned only when classId is
     * below 40; otherwise it keeps the default 0.
     */
    short spriteIndex;
    /**
     * learnNewSkill reduces it by expToNext on each level and zeroes it once the level reaches
     * BattleScene.battleFlag.
     */
    int cooldown;
    int expToNext;
    int hp;
    int mp;

    /**
     * Copies one character row. characterStats columns map to attack action type (0), level (1),
     * attack (2), defense (3), evade (4), accuracy (5), dodge (6), exp reward (7), gold reward (8)
     * and class (9). characterMaxHpMp supplies max HP and MP.
     */
    public PlayerCharacter(int typeIndex)
    {
        typeId = typeIndex;
        typeName = MapData.characterNames[typeIndex];
        level = MapData.characterStats[typeIndex][1];
        baseMaxHp = MapData.characterMaxHpMp[typeIndex][0];
        baseMaxMp = MapData.characterMaxHpMp[typeIndex][1];
        baseAttack = MapData.characterStats[typeIndex][2];
        baseDefense = MapData.characterStats[typeIndex][3];
        baseEvade = MapData.characterStats[typeIndex][4];
        baseAccuracy = MapData.characterStats[typeIndex][5];
        baseDodge = MapData.characterStats[typeIndex][6];
        expReward = MapData.characterStats[typeIndex][7];
        goldReward = MapData.characterStats[typeIndex][8];
        attackActionType = MapData.characterStats[typeIndex][0];
        classId = MapData.characterStats[typeIndex][9];
        if(MapData.characterSkillIds[typeIndex] == null)
        {
            skillIds = null;
        } else
        {
            // The table row is copied, so later addSkill and removeSkill calls do not alter
            // MapData.characterSkillIds.
            skillIds = new byte[MapData.characterSkillIds[typeIndex].length];
            System.arraycopy(MapData.characterSkillIds[typeIndex], 0, skillIds, 0, MapData.characterSkillIds[typeIndex].length);
        }
        // attackEffectId is the image id that draw passes to queueFrameEffects for the normal
        // sprite.
        attackEffectId = MapData.frameIds[classId];
        spriteSize = 30;
        if(classId < 40)
        {
            spriteFrames = MapData.fighterClipRects[classId];
            spritePalettes = MapData.fighterFrameParts[classId];
            spriteIndex = (short)classId;
        }
        // expToNext starts at expForLevel(0) = (1*40 + 0)*2 = 80, whatever level the table gives.
        if(classId < 8)
        {
            cooldown = 0;
            expToNext = expForLevel(0);
        }
        // -1 marks an empty slot. The array's default 0 would otherwise name equipment 0 in every
        // getter.
        for(int j = 0; j < equipped.length; j++)
            equipped[j] = -1;
        // This runs after the base stats are read and the slots emptied, so the unit starts full.
        hp = getMaxHp();
        mp = getMaxMp();

    }

    /**
     * Total attack for a growth type at a level. Callers only use the difference between two
     * levels, so the constant drops out. For example, type 2 going from level 4 to 5 gains
     * (26+65)-(26+52) = 13. Types 0 and 1 share a formula, and any type outside 0 to 7 yields 0,
     * so its deltas are 0.
     */
    private static int attackGrowth(int type, int lvl)
    {
        switch(type)
        {
        case 0: // '\0'
            return 30 + lvl * 15;

        case 1: // '\001'
            return 30 + lvl * 15;

        case 2: // '\002'
            return 26 + lvl * 13;

        case 3: // '\003'
            return 28 + lvl * 14;

        case 4: // '\004'
            return 26 + lvl * 13;

        case 5: // '\005'
            return 28 + lvl * 12;

        case 6: // '\006'
            return 16 + lvl * 10;

        case 7: // '\007'
            return 32 + lvl * 16;
        }
        return 0;
    }

    /**
     * Same pattern as attackGrowth. Type 3 gains 6 defense per level, types 5 and 6 gain 4, and
     * the others gain 5 or 6.
     */
    private static int defenseGrowth(int type, int lvl)
    {
        switch(type)
        {
        case 0: // '\0'
            return 14 + lvl * 5;

        case 1: // '\001'
            return 14 + lvl * 5;

        case 2: // '\002'
            return 12 + lvl * 5;

        case 3: // '\003'
            return 16 + lvl * 6;

        case 4: // '\004'
            return 14 + lvl * 6;

        case 5: // '\005'
            return 10 + lvl * 4;

        case 6: // '\006'
            return 10 + lvl * 4;

        case 7: // '\007'
            return 12 + lvl * 5;
        }
        return 0;
    }

    /**
     * Every type gains exactly 1 per level. Only the constant differs, and it cancels in the
     * differences that levelUpTo and learnNewSkill take.
     */
    private static int evadeGrowth(int type, int lvl)
    {
        switch(type)
        {
        case 0: // '\0'
            return 98 + lvl * 1;

        case 1: // '\001'
            return 98 + lvl * 1;

        case 2: // '\002'
            return 100 + lvl * 1;

        case 3: // '\003'
            return 102 + lvl * 1;

        case 4: // '\004'
            return 105 + lvl * 1;

        case 5: // '\005'
            return 90 + lvl * 1;

        case 6: // '\006'
            return 110 + lvl * 1;

        case 7: // '\007'
            return 95 + lvl * 1;
        }
        return 0;
    }

    /**
     * Max HP total. For example, type 4 going from level 0 to 1 adds (190+62)-190 = 62.
     */
    private static int hpGrowth(int type, int lvl)
    {
        switch(type)
        {
        case 0: // '\0'
            return 184 + lvl * 60;

        case 1: // '\001'
            return 184 + lvl * 60;

        case 2: // '\002'
            return 166 + lvl * 56;

        case 3: // '\003'
            return 178 + lvl * 58;

        case 4: // '\004'
            return 190 + lvl * 62;

        case 5: // '\005'
            return 162 + lvl * 55;

        case 6: // '\006'
            return 160 + lvl * 53;

        case 7: // '\007'
            return 168 + lvl * 56;
        }
        return 0;
    }

    /**
     * Max MP total. Type 5 gains 34 per level and type 4 gains 20.
     */
    private static int mpGrowth(int type, int lvl)
    {
        switch(type)
        {
        case 0: // '\0'
            return 46 + lvl * 23;

        case 1: // '\001'
            return 46 + lvl * 23;

        case 2: // '\002'
            return 58 + lvl * 29;

        case 3: // '\003'
            return 60 + lvl * 30;

        case 4: // '\004'
            return 40 + lvl * 20;

        case 5: // '\005'
            return 68 + lvl * 34;

        case 6: // '\006'
            return 44 + lvl * 22;

        case 7: // '\007'
            return 64 + lvl * 32;
        }
        return 0;
    }

    // Each entry is {skill id, level at which it is learned}; -1 if nothing is learned at that level.
    private static int skillForLevel(int type, int lvl)
    {
        // -1 is the "no skill" answer that levelUpTo and learnNewSkill test for.
        byte noSkill = -1;
        byte table[][] = null;
        switch(type)
        {
        // Unknown types return here, before the search, so the loop below never sees a null table.
        default:
            return noSkill;

        case 0: // '\0'
            table = (new byte[][] {
                new byte[] {
                    25, 1
                }, new byte[] {
                    21, 15
                }, new byte[] {
                    27, 30
                }
            });
            break;

        // Type 1's only entry is keyed to level 0, so only a lookup for level 0 finds it.
        case 1: // '\001'
            table = (new byte[][] {
                new byte[] {
                    45, 0
                }
            });
            break;

        case 2: // '\002'
            table = (new byte[][] {
                new byte[] {
                    26, 1
                }, new byte[] {
                    2, 15
                }, new byte[] {
                    27, 30
                }
            });
            break;

        case 3: // '\003'
            table = (new byte[][] {
                new byte[] {
                    33, 1
                }, new byte[] {
                    8, 15
                }, new byte[] {
                    19, 30
                }
            });
            break;

        case 4: // '\004'
            table = (new byte[][] {
                new byte[] {
                    31, 1
                }, new byte[] {
                    18, 15
                }, new byte[] {
                    30, 30
                }
            });
            break;

        case 5: // '\005'
            table = (new byte[][] {
                new byte[] {
                    41, 1
                }, new byte[] {
                    38, 15
                }, new byte[] {
                    40, 30
                }
            });
            break;

        case 6: // '\006'
            table = (new byte[][] {
                new byte[] {
                    10, 1
                }, new byte[] {
                    42, 15
                }, new byte[] {
                    43, 30
                }
            });
            break;

        // Type 7 has four entries, at levels 1, 10, 25 and 30. The other types have three, at
        // levels 1, 15 and 30.
        case 7: // '\007'
            table = (new byte[][] {
                new byte[] {
                    35, 1
                }, new byte[] {
                    11, 10
                }, new byte[] {
                    20, 25
                }, new byte[] {
                    36, 30
                }
            });
            break;
        }
        // Each table keys at most one entry to a level, so the first match is the only one.
        for(int k = 0; k < table.length; k++)
            if(table[k][1] == lvl)
                return table[k][0];

        return noSkill;
    }

    // Reads one field of the current animation frame; falls back to the first frame when the animation is missing.
    private byte getFrameValue(byte anim, byte field)
    {
        // Both fallbacks return 0. With frame field 2 at 0, loadFrameData then reloads the timer
        // to 0 every time.
        byte value = 0;
        // A spriteIndex of -1 prints a fixed message and returns 0 instead of indexing the motion
        // table.
        if(spriteIndex == -1)
        {
            System.out.println("\u6709\u95EE\u9898\uFF01");
            return value;
        }
        // Motion rows are indexed [animation][frame][field]. A missing animation row uses frame 0
        // of animation 0 and ignores actionFrame.
        if(MapData.fighterMotions[spriteIndex] != null)
        {
            if(MapData.fighterMotions[spriteIndex][anim] == null)
                return MapData.fighterMotions[spriteIndex][0][0][field];
            else
                return MapData.fighterMotions[spriteIndex][anim][actionFrame][field];
        } else
        {
            return value;
        }
    }

    /**
     * Copies one frame's fields: 0 is the sprite id, 1 the flip flag, 2 the duration in ticks, 3
     * and 4 the x offsets for the normal and mirrored views, and 5 the y offset. The mirror choice
     * selects both the x field and whether flip is inverted.
     */
    private void loadFrameData(byte anim, boolean mirrored)
    {
        spriteId = getFrameValue(anim, (byte)0);
        flipped = (byte)(mirrored ? getFrameValue(anim, (byte)1) ^ 1 : getFrameValue(anim, (byte)1));
        byte frameOffsetX = (byte)(getFrameValue(anim, mirrored ? (byte)4 : (byte)3) * -1);
        drawOffsetX = frameOffsetX;
        drawOffsetY = (byte)(getFrameValue(anim, (byte)5) * -1);
        // The duration is read only when a frame is entered. With field 2 equal to 3, the ticks
        // leave 2, 1 and then 0, and the third tick advances actionFrame in updateAction.
        if(frameTimer <= 0)
            frameTimer = getFrameValue(anim, (byte)2);
    }

    /**
     * Computes (lvl+1)*40 + 4*lvl*(lvl+1). The division by 2 is exact because lvl*(lvl+1) is even.
     * The result is doubled below level 35 and multiplied by five up to level 98. For example,
     * level 1 gives (80+8)*2 = 176, level 34 gives 12320 and level 35 gives 32400. Level 99 and
     * above is a flat 99999.
     */
    private static int expForLevel(int lvl)
    {
        if(lvl < 35)
            return ((lvl + 1) * 40 + (lvl + 1) * lvl / 2 * 8) * 2;
        if(lvl < 99)
            return ((lvl + 1) * 40 + (lvl + 1) * lvl / 2 * 8) * 5;
        else
            return 99999;
    }

    /**
     * Uses the same item fields as the stat branch of consumeItem, but subtracts each amount
     * instead of adding it, then shows a notice.
     */
    public final void useItem(int index)
    {
        SpriteFrame item = GameWorld.items[index];
        short hpFlat = item.hpFlat;
        short hpPercent = item.hpPercent;
        short mpFlat = item.mpFlat;
        short mpPercent = item.mpPercent;
        short maxHpDelta = item.maxHpDelta;
        short maxMpDelta = item.maxMpDelta;
        short evadeDelta = item.evadeDelta;
        int maxHp = getMaxHp();
        // An hpFlat of 19999 takes off exactly the max HP and skips the percent term.
        if(hpFlat != 19999)
            hp -= hpFlat + (hpPercent * maxHp) / 100;
        else
            hp -= maxHp;
        // Math.min bounds hp and mp only from above, so after a large subtraction they can end
        // below 0.
        hp = Math.min(maxHp, hp);
        int maxMp = getMaxMp();
        mp -= mpFlat + (mpPercent * maxMp) / 100;
        mp = Math.min(maxMp, mp);
        baseMaxHp -= maxHpDelta;
        baseMaxMp -= maxMpDelta;
        baseEvade -= evadeDelta;
        // The notice is a fixed prefix followed by the item's title.
        GameCanvas.showNotice((new StringBuffer()).append("\u4F60\u4F7F\u7528\u4E86\u4E00\u4E2A").append(GameWorld.items[index].title).toString(), 0);
    }

    /**
     * Runs one animation tick. For classId below 8, the frame comes from the motion row matching
     * the state, mirrored when facingLeft. For other classes, row 0 is always used with the
     * opposite mirror, and scripted x offsets are added. States 0, 2 and 10 loop. States 3 and 7
     * return to 0, state 9 moves to 10, and states 4, 5 and 6 go to 2 when hp is 0 or less,
     * otherwise to 0.
     */
    public final void updateAction()
    {
        // Offsets from the previous tick are cleared, so states that set none draw at the slot
        // position.
        offsetX = 0;
        drawOffsetYExtra = 0;
        // setAction already zeroes actionFrame, but a direct write to the public nextAction also
        // gets its frame reset here.
        if(actionState != nextAction)
        {
            actionState = nextAction;
            actionFrame = 0;
        }
        if(classId < 8)
        {
            switch(actionState)
            {
            default:
                break;

            case 0: // '\0'
                // The end test runs before the read, so an actionFrame equal to the frame count is
                // reset before getFrameValue uses it. A class with no motion table compares
                // against 0.
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)0, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // State 4 plays motion 0 once and then hands off by hp, unlike the looping state 0.
            case 4: // '\004'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                }
                loadFrameData((byte)0, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Here the end test follows the advance, but the reset still happens before the next
            // tick reads a frame.
            case 5: // '\005'
                loadFrameData((byte)5, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][5].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                }
                break;

            // State 6 plays motion 5, the same frames as state 5, with the end test placed before
            // the read.
            case 6: // '\006'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][5].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                }
                loadFrameData((byte)5, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            case 3: // '\003'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][3].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)0);
                }
                loadFrameData((byte)3, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // State 10 loops motion 10 and is entered when state 9 finishes.
            case 10: // '\n'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][10].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)10, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Motion 9 plays once and then passes to state 10 instead of 0.
            case 9: // '\t'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][9].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)10);
                }
                loadFrameData((byte)9, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // State 2 loops motion 2. One-shot states fall into it when hp reaches 0, and
            // setAction also clears effect counters on entry.
            case 2: // '\002'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][2].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)2, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // State 8 uses no motion data. Over three ticks offsetX is 7, 14 and 21, negated when
            // facing left. On the third tick actionFrame reaches 3, which sets battleResult to 1
            // and changes to scene 48 in that same tick.
            case 8: // '\b'
                spriteId = 0;
                byte fleeOffsets[] = {
                    7, 14, 21
                };
                offsetX = facingLeft ? -fleeOffsets[actionFrame] : fleeOffsets[actionFrame];
                if(++actionFrame >= fleeOffsets.length)
                {
                    BattleScene.battleResult = 1;
                    GameCanvas.changeScene((byte)48);
                }
                break;

            // State 7 plays motion 0 once while sliding by dodgeOffsets. The offset is read after
            // the frame may have advanced.
            case 7: // '\007'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)0);
                }
                loadFrameData((byte)0, facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                byte dodgeOffsets[] = {
                    7, 14, 0, 21, 14, 7, 0, 0
                };
                offsetX = facingLeft ? -dodgeOffsets[actionFrame] : dodgeOffsets[actionFrame];
                break;
            }
        } else
        {
            // classId 8 and above: every state uses motion row 0 with the mirror inverted, and
            // states differ only in their offsets and the state that follows.
            switch(actionState)
            {
            default:
                break;

            case 0: // '\0'
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Sets spriteId to -1 so draw shows nothing, and queues effect 34 once. Setting
            // actionFrame to 1 stops repeats until setAction resets it.
            case 2: // '\002'
                spriteId = -1;
                if(actionFrame == 0)
                {
                    GameWorld.addAnimEffect(screenX, screenY, 34, 0);
                    actionFrame = 1;
                }
                break;

            // The offset is read before the end test, so stepOffsets needs an entry at index equal
            // to motion 0's length. Its 7 entries cover lengths up to 6.
            case 3: // '\003'
                byte stepOffsets[] = {
                    0, 0, -5, 0, 0, 0, 0
                };
                offsetX = facingLeft ? -stepOffsets[actionFrame] : stepOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)0);
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Knockback reads its 12 entries before the end test, covering a motion 0 length of up
            // to 11.
            case 6: // '\006'
                byte knockbackOffsets[] = {
                    7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 
                    7, 0
                };
                offsetX = facingLeft ? -knockbackOffsets[actionFrame] : knockbackOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Shake has 5 entries, read before the end test like the others here.
            case 5: // '\005'
                byte shakeOffsets[] = {
                    2, -2, 0, 0, 0
                };
                offsetX = facingLeft ? -shakeOffsets[actionFrame] : shakeOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // A constant 7-pixel push replaces a table for the whole of state 4.
            case 4: // '\004'
                offsetX = facingLeft ? -7 : 7;
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    if(hp <= 0)
                        setAction((byte)2);
                    else
                        setAction((byte)0);
                    actionFrame = 0;
                    frameTimer = 0;
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            case 9: // '\t'
                byte leanOffsets[] = {
                    0, 0, -5, -5, -5, -5, -5
                };
                offsetX = facingLeft ? -leanOffsets[actionFrame] : leanOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)0);
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Unlike the first branch, flee here ends when motion 0 completes. fleeOffsets has 3
            // entries, so motion 0 may have at most 2 frames.
            case 8: // '\b'
                byte fleeOffsets[] = {
                    7, 14, 21
                };
                offsetX = facingLeft ? -fleeOffsets[actionFrame] : fleeOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    BattleScene.battleResult = 1;
                    GameCanvas.changeScene((byte)48);
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;

            // Dodge offsets rise to 21 and return to 0 over six entries, read before the end test.
            case 7: // '\007'
                byte dodgeOffsets[] = {
                    7, 14, 21, 14, 7, 0
                };
                offsetX = facingLeft ? -dodgeOffsets[actionFrame] : dodgeOffsets[actionFrame];
                if(actionFrame == (MapData.fighterMotions[classId] != null ? MapData.fighterMotions[classId][0].length : 0))
                {
                    actionFrame = 0;
                    frameTimer = 0;
                    setAction((byte)0);
                }
                loadFrameData((byte)0, !facingLeft);
                frameTimer--;
                if(frameTimer <= 0)
                    actionFrame++;
                break;
            }
        }
    }

    /**
     * The steps run in order: a hit on a unit at 0 hp is ignored, then the optional evade roll,
     * halving for defence, doubling for a critical, subtraction clamped at 0, the choice of
     * reaction state, and finally clearing effect row 4. An evaded attack plays state 7 with
     * effect 38 and leaves effect row 4 untouched.
     */
    public final void receiveAttack(int damage, boolean critical, boolean canEvade, boolean canDefend)
    {
        if(hp <= 0)
            return;
        if(canEvade)
        {
            // An evadeChance of 0 or less never evades, because roll < evadeChance cannot hold for
            // a roll of at least 0.
            int roll = ScriptRunner.randomBetween(0, 100);
            int evadeChance = baseAccuracy;
            for(int j = 0; j < equipped.length; j++)
                if(equipped[j] != -1)
                    evadeChance += GameWorld.equips[equipped[j]].evade;

            // The buff lifts the chance but caps it at 100. The skill bonus below is added
            // after the cap, so the total can still exceed 100.
            if(statBuffs[3][0] > 0)
                evadeChance = Math.min(statBuffs[3][1] + evadeChance, 100);
            // Skills 9 and 10 add their statusRate. The sum can push the chance past the buff's
            // cap of 100.
            if(skillIds != null)
            {
                for(int k = 0; k < skillIds.length; k++)
                    if(skillIds[k] == 9 || skillIds[k] == 10)
                        evadeChance += GameWorld.skills[skillIds[k]].statusRate;

            }
            if(roll < evadeChance)
            {
                setAction((byte)7);
                GameWorld.addAnimEffect(screenX, screenY - 40, 38, 0);
                return;
            }
        }
        // Halving keeps at least 1, so 7 becomes 3 and 1 stays 1. A damage of 0 stays 0.
        if(canDefend && defending)
            if(damage != 0)
                damage = Math.max(1, damage / 2);
        // Doubling happens after halving, so a defended critical for 7 deals 3*2 = 6.
        if(critical)
            damage *= 2;
        int oldHp = hp;
        // hp is clamped at 0, but the floating number below shows the full damage, not the HP
        // actually lost.
        hp = Math.max(0, hp - damage);
        GameWorld.addAnimEffect(screenX, screenY - 25, 0, 0);
        // Defending plays state 4 whether or not the hit is critical. Otherwise a critical plays 6
        // and a normal hit plays 5. The switch takes effect on the next updateAction.
        if(critical)
        {
            if(defending)
                setAction((byte)4);
            else
                setAction((byte)6);
            GameWorld.addFloatingNumber(315, damage, screenX, screenY - 40);
        } else
        {
            if(defending)
                setAction((byte)4);
            else
                setAction((byte)5);
            GameWorld.addFloatingNumber(195, damage, screenX, screenY - 40);
        }
        // A landed hit ends effect row 4, which refreshEffects turns into canUseSkill being false.
        if(effects[4][0] > 0)
            effects[4][0] = 0;
    }

    /**
     * Each amount is a flat part plus a percent of the current max, capped at the max. MP is
     * handled before HP so their floating numbers can stack. For example, mpFlat 10 and mpPercent
     * 20 with max 150 gives 40; from 130 MP that caps at 150 and shows 20.
     */
    public final void applyRecovery(int hpFlat, int hpPercent, int mpFlat, int mpPercent, boolean ignored)
    {
        int textOffsetY = 0;
        int before = mp;
        int max = getMaxMp();
        int amount = mpFlat + (mpPercent * max) / 100;
        mp += amount;
        mp = Math.min(max, mp);
        int gained = mp - before;
        // A number is shown only when the flat or percent part is positive, and it shows the real
        // gain after the cap.
        if(mpFlat > 0 || mpPercent > 0)
        {
            GameWorld.addFloatingNumber(234, gained, screenX, (screenY + textOffsetY) - 40);
            // Moves the HP number 10 pixels above the MP number when both are shown.
            textOffsetY += -10;
        }
        before = hp;
        max = getMaxHp();
        amount = hpFlat + (hpPercent * max) / 100;
        hp += amount;
        hp = Math.min(max, hp);
        gained = hp - before;
        if(hpFlat > 0 || hpPercent > 0)
            GameWorld.addFloatingNumber(206, gained, screenX, (screenY + textOffsetY) - 40);
    }

    public final void applySkillDamage(PlayerCharacter caster, int skill)
    {
        UnitData skillDef = GameWorld.skills[skill];
        // Damage grows with the caster's level. For example, powerRate 3 at level 10 plus bonusDamage
        // 20 gives 50. The result is capped at max HP only.
        int scaled = skillDef.powerRate * caster.level;
        int flat = skillDef.bonusDamage;
        int total = scaled + flat;
        // Unlike receiveAttack, this sets no action, queues no effect and does not first check
        // whether hp is already 0.
        hp = Math.min(getMaxHp(), hp - total);
    }

    /**
     * Zeroes the counters of every effect row and buff row but keeps their values. refreshEffects
     * later clears effects[7][1] once its counter is 0. poisonDamage is zeroed, so updateStatus
     * subtracts nothing until refreshEffects runs again.
     */
    public final void clearEffects(boolean resetAction)
    {
        for(int i = 0; i < effects.length; i++)
            effects[i][0] = 0;

        for(int j = 0; j < statBuffs.length; j++)
            statBuffs[j][0] = 0;

        poisonDamage = 0;
        // Writing actionState and nextAction together puts the unit in state 0 without the frame
        // reset in updateAction.
        if(resetAction)
        {
            actionFrame = 0;
            actionState = 0;
            nextAction = 0;
        }
    }

    public final boolean isImmune(int kind)
    {
        // The checks run in this order, and any single match makes the unit immune.
        if(BattleScene.noDamage)
            return true;
        // These typeId values are immune to every kind, before any skill or equipment check.
        if(typeId >= 8 && typeId <= 27 || typeId == 46)
            return true;
        if(skillIds != null)
        {
            for(int k = 0; k < skillIds.length; k++)
                if(skillIds[k] == 12)
                    return true;

        }
        // Equipment immunity 6 matches any kind, and any other value matches only that exact kind.
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1 && (GameWorld.equips[equipped[j]].immunity == kind || GameWorld.equips[equipped[j]].immunity == 6))
                return true;

        return false;
    }

    /**
     * The base plus equipment attack is multiplied by (value + 1) for each active modifier, and
     * the two stack. For example, 40 + 10 = 50; a buff value of 1 gives 100, and effect row 7 with
     * value 2 then gives 300. A value of 0 leaves attack unchanged.
     */
    public final int getAttack()
    {
        int value = baseAttack;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].attack;

        if(statBuffs[0][0] > 0)
            value = (statBuffs[0][1] + 1) * value;
        if(effects[7][0] > 0)
            value = (effects[7][1] + 1) * value;
        return value;
    }

    /**
     * Subtracts the poisonDamage that refreshEffects derived, clamped at 0. It always plays state
     * 5 and shows a number, even when poisonDamage is 0, and it also ends effect row 4.
     */
    public final void updateStatus()
    {
        hp = Math.max(0, hp - poisonDamage);
        setAction((byte)5);
        GameWorld.addFloatingNumber(204, poisonDamage, screenX, screenY - 40);
        if(effects[4][0] > 0)
            effects[4][0] = 0;
    }

    /**
     * Negative targets are ignored, and the target is capped at BattleScene.MAX_LEVEL. Stats move
     * by the difference of the growth formulas, so bonuses from stat items are kept. For example,
     * type 0 going from level 1 to 3 gains 75-45 = 30 attack and 304-184 = 120 max HP. A lower
     * target subtracts stats and learns nothing. hp and mp are refilled, and cooldown is left
     * alone.
     */
    public final void levelUpTo(int newLevel)
    {
        if(newLevel < 0)
            return;
        newLevel = Math.min(newLevel, BattleScene.MAX_LEVEL);
        baseAttack += attackGrowth(typeId, newLevel) - attackGrowth(typeId, level);
        baseDefense += defenseGrowth(typeId, newLevel) - defenseGrowth(typeId, level);
        baseEvade += evadeGrowth(typeId, newLevel) - evadeGrowth(typeId, level);
        baseMaxHp += hpGrowth(typeId, newLevel) - hpGrowth(typeId, level);
        baseMaxMp += mpGrowth(typeId, newLevel) - mpGrowth(typeId, level);
        hp = getMaxHp();
        mp = getMaxMp();
        // Every level in (old, new] is checked, so a jump of several levels still learns each
        // skill it passes. Skills already in skillIds are not added again.
        for(int j = level + 1; j < newLevel + 1; j++)
        {
            // Skills keyed to levels between the old and new level are learned in level order.
            int skill = skillForLevel(typeId, j);
            if(skill != -1)
            {
                boolean known = false;
                if(skillIds != null)
                {
                    for(int k = 0; k < skillIds.length; k++)
                        if(skill == skillIds[k])
                            known = true;

                }
                if(!known)
                    addSkill((byte)skill);
            }
        }

        // level is updated only after the loop, because the loop bounds use the old level.
        level = newLevel;
        expToNext = expForLevel(level);
    }

    /**
     * skillIds grows by one slot per call, and duplicates are not rejected here.
     */
    public final void addSkill(byte skill)
    {
        // A null list becomes a one-element array. Otherwise the array is copied into one slot
        // larger, so existing references to the old array do not see the new skill.
        if(skillIds == null)
        {
            skillIds = (new byte[] {
                skill
            });
        } else
        {
            byte grown[] = new byte[skillIds.length + 1];
            System.arraycopy(skillIds, 0, grown, 0, skillIds.length);
            grown[skillIds.length] = skill;
            skillIds = grown;
        }
    }

    /**
     * Takes one of two paths depending on the item's skillId, and each path shows a notice naming
     * what was used or learned.
     */
    public final void consumeItem(int index)
    {
        SpriteFrame item = GameWorld.items[index];
        // skillId 0 marks a stat item. Any other value is the id of the skill that the item
        // teaches.
        if(item.skillId == 0)
        {
            short hpFlat = item.hpFlat;
            short hpPercent = item.hpPercent;
            short mpFlat = item.mpFlat;
            short mpPercent = item.mpPercent;
            short maxHpDelta = item.maxHpDelta;
            short maxMpDelta = item.maxMpDelta;
            short evadeDelta = item.evadeDelta;
            short attackDelta = item.attackDelta;
            short defenseDelta = item.defenseDelta;
            int maxHp = getMaxHp();
            // hp and mp are raised and capped against the old maximums before maxHpDelta and
            // maxMpDelta change them, so a max raise does not refill.
            hp += hpFlat + (hpPercent * maxHp) / 100;
            hp = Math.min(maxHp, hp);
            int maxMp = getMaxMp();
            mp += mpFlat + (mpPercent * maxMp) / 100;
            mp = Math.min(maxMp, mp);
            baseMaxHp += maxHpDelta;
            baseMaxMp += maxMpDelta;
            baseEvade += evadeDelta;
            baseAttack += attackDelta;
            baseDefense += defenseDelta;
            // An mpFlat of 10000 also gives one level, and 19999 gives five. This happens after MP
            // was raised by that amount, but levelUpTo refills hp and mp to their maximums anyway.
            if(mpFlat == 10000)
                levelUpTo(level + 1);
            if(mpFlat == 19999)
                levelUpTo(level + 5);
            GameCanvas.showNotice((new StringBuffer()).append("\u4F60\u4F7F\u7528\u4E86\u4E00\u4E2A").append(GameWorld.items[index].title).toString(), 0);
        } else
        {
            // Skill items go through GameWorld.changeSkill with this unit's typeId. The notice
            // appends the skill's nameText to a fixed prefix.
            GameWorld.changeSkill(typeId, item.skillId, true);
            GameCanvas.showNotice((new StringBuffer()).append("\u4F60\u5B66\u4F1A\u4E86").append(GameWorld.skills[item.skillId].nameText).toString(), 0);
        }
    }

    /**
     * dx and dy shift everything drawn. The order is ground circle, then body, then the overlays
     * of active effect rows, and every queued item gets the depth screenY + 6000.
     */
    public final void draw(int dx, int dy, int ignored)
    {
        if(spriteId < 0)
            return;
        // While effect row 3 is active on a living unit, the body is drawn from sprite set 29 with
        // image 169 and the fixed size 20, instead of the class's own tables.
        if(effects[3][0] > 0 && hp > 0)
        {
            // The last argument is true for the first 3 of every 6 values of frameCount.
            GameWorld.drawCircle(screenX + dx + offsetX + 0, screenY + dy, 20, 8, 0, 6000, GameMIDlet.frameCount % 6 / 3 == 0);
            EffectImages.queueFrameEffects((short)169, MapData.fighterFrameParts[29], MapData.fighterClipRects[29], screenX + dx + offsetX + drawOffsetX, screenY + dy + drawOffsetYExtra + drawOffsetY, spriteId, flipped != 1, screenY + 6000);
        } else
        {
            GameWorld.drawCircle(screenX + dx + offsetX + 0, screenY + dy, spriteSize, 8, 0, 6000, GameMIDlet.frameCount % 6 / 3 == 0);
            // The class's own sprite is drawn only when classId is below 40 and both sprite tables
            // were loaded; otherwise only the circle appears.
            if(classId < 40 && spritePalettes != null && spriteFrames != null)
                EffectImages.queueFrameEffects(attackEffectId, spritePalettes, spriteFrames, screenX + dx + offsetX + drawOffsetX, screenY + dy + drawOffsetYExtra + drawOffsetY, spriteId, flipped != 0, screenY + 6000);
        }
        int baseX = screenX + dx + offsetX + 0;
        int baseY = dy + screenY;
        int depth = screenY + 6000;
        // All eight effect rows are scanned. Rows 0, 1 and 6 have no overlay and fall to the
        // default case.
        for(int e = 0; e < effects.length; e++)
            if(effects[e][0] > 0)
                switch(e)
                {
                default:
                    break;

                case 5: // '\005'
                    int ringX = baseX;
                    int ringY = baseY - 40;
                    boolean ringMirrored = facingLeft;
                    byte ringFrames[] = {
                        0, 1, 2
                    };
                    // Because the counter is incremented before use, a fresh counter shows frame 1
                    // first. It wraps to 0 after the last frame.
                    if(++bladeFrame >= ringFrames.length)
                        bladeFrame = 0;
                    EffectImages.queueByteRegionEffect(300, ringX - ringOffsets[ringFrames[bladeFrame]][ringMirrored ? (byte)1 : (byte)0], ringY + ringOffsets[ringFrames[bladeFrame]][3], ringSprites[ringFrames[bladeFrame]], 36, ringMirrored ? (byte)1 : (byte)0, depth);
                    break;

                case 3: // '\003'
                    // Effect row 3 has a single static image, so it needs no frame counter.
                    EffectImages.queueImageEffect(298, baseX - 10 - 18, baseY - 35, 36, (byte)1, depth);
                    break;

                case 2: // '\002'
                    int auraX = baseX;
                    int auraY = baseY;
                    boolean auraMirrored = facingLeft;
                    byte auraFrames[] = {
                        0, 1, 2, 3, 4
                    };
                    // swingFrame steps through five aura frames, and each frame pairs an
                    // auraOffsets row with its auraYOffsets region.
                    if(++swingFrame >= auraFrames.length)
                        swingFrame = 0;
                    EffectImages.queueByteRegionEffect(297, auraX - auraOffsets[auraFrames[swingFrame]][auraMirrored ? (byte)1 : (byte)0], auraOffsets[auraFrames[swingFrame]][3] + auraY, auraYOffsets[auraFrames[swingFrame]], 36, auraMirrored ? (byte)1 : (byte)0, depth);
                    break;

                case 4: // '\004'
                    int trailX = baseX + 5;
                    int trailY = baseY - 45;
                    byte trailFrames[] = {
                        0, 1, 2, 3
                    };
                    // The trail sits 5 to the side of and 45 above the base, and it always uses
                    // flag 0 whatever the facing.
                    if(++orbFrame >= trailFrames.length)
                        orbFrame = 0;
                    EffectImages.queueByteRegionEffect(299, trailX - trailOffsets[trailFrames[orbFrame]][0], trailY + trailOffsets[trailFrames[orbFrame]][3], trailSprites[trailFrames[orbFrame]], 36, (byte)0, depth);
                    break;

                case 7: // '\007'
                    // The buff level picks how many sparks circle the unit.
                    switch(effects[7][1])
                    {
                    // Level 3 draws nine sparks per frame over four frames driven by pulseFrame.
                    // Each spark takes an (x, y) pair from positions, relative to the base, and a
                    // region picked by regionOrder.
                    case 3: // '\003'
                    {
                        int x = baseX;
                        int y = baseY;
                        boolean mirrored = facingLeft;
                        byte sparkRegions[][] = {
                            new byte[] {
                                22, 0, 11, 11
                            }, new byte[] {
                                11, 0, 11, 11
                            }, new byte[] {
                                0, 0, 11, 11
                            }
                        };
                        byte frameOrder[] = {
                            0, 1, 2, 3
                        };
                        byte regionOrder[][] = {
                            new byte[] {
                                0, 1, 2, 0, 1, 0, 1, 2, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 0, 1, 2, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 0, 1, 2, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 0, 1, 2, 2
                            }
                        };
                        short positions[][] = {
                            new short[] {
                                13, -32, 4, -36, -5, -36, -22, -9, -18, 0, 
                                21, 7, 25, -1, -12, 7, 27, -10
                            }, new short[] {
                                -2, -38, -12, -34, -19, -27, -16, 5, -8, 11, 
                                25, -3, 27, -13, 1, 15, 23, -22
                            }, new short[] {
                                -17, -33, -22, -25, -25, -16, -13, 10, -4, 13, 
                                27, -16, 21, -25, 6, 14, 14, -32
                            }, new short[] {
                                -18, -26, -23, -17, -24, -7, 2, 15, 12, 13, 
                                21, -24, 15, -33, 20, 6, 5, -37
                            }
                        };
                        if(++pulseFrame >= frameOrder.length)
                            pulseFrame = 0;
                        // Spark s reads positions[s*2] and positions[s*2+1], so each positions row
                        // holds twice as many numbers as its regionOrder row: here 18 against 9.
                        for(int s = 0; s < regionOrder[frameOrder[pulseFrame]].length; s++)
                            EffectImages.queueByteRegionEffect(316, positions[frameOrder[pulseFrame]][s * 2] + x, positions[frameOrder[pulseFrame]][s * 2 + 1] + y, sparkRegions[regionOrder[frameOrder[pulseFrame]][s]], 36, mirrored ? (byte)1 : (byte)0, depth);

                        break;
                    }

                    // Level 2 draws six sparks over eight frames driven by spinFrame, which is
                    // separate from the other levels' counters.
                    case 2: // '\002'
                    {
                        int x = baseX;
                        int y = baseY;
                        boolean mirrored = facingLeft;
                        byte sparkRegions[][] = {
                            new byte[] {
                                22, 0, 11, 11
                            }, new byte[] {
                                11, 0, 11, 11
                            }, new byte[] {
                                0, 0, 11, 11
                            }
                        };
                        byte frameOrder[] = {
                            0, 1, 2, 3, 4, 5, 6, 7
                        };
                        byte regionOrder[][] = {
                            new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }, new byte[] {
                                0, 1, 2, 0, 1, 2
                            }
                        };
                        short positions[][] = {
                            new short[] {
                                17, -29, 9, -34, 0, -36, -14, 7, -6, 12, 
                                2, 16
                            }, new short[] {
                                8, -34, -1, -36, -10, -32, -7, 13, 2, 15, 
                                11, 14
                            }, new short[] {
                                2, -37, -8, -36, -15, -30, 0, 13, 9, 13, 
                                17, 9
                            }, new short[] {
                                -7, -33, -16, -29, -21, -21, 10, 12, 19, 7, 
                                24, -1
                            }, new short[] {
                                21, 7, 25, -1, 27, -10, -19, -23, -23, -15, 
                                -26, -7
                            }, new short[] {
                                25, -1, 27, -10, 24, -19, -24, -19, -26, -10, 
                                -23, -1
                            }, new short[] {
                                26, -7, 25, -17, 20, -25, -26, -14, -25, -4, 
                                -20, 4
                            }, new short[] {
                                25, -16, 20, -25, 14, -32, -22, -4, -16, 4, 
                                -8, 10
                            }
                        };
                        if(++spinFrame >= frameOrder.length)
                            spinFrame = 0;
                        for(int s = 0; s < regionOrder[frameOrder[spinFrame]].length; s++)
                            EffectImages.queueByteRegionEffect(316, positions[frameOrder[spinFrame]][s * 2] + x, positions[frameOrder[spinFrame]][s * 2 + 1] + y, sparkRegions[regionOrder[frameOrder[spinFrame]][s]], 36, mirrored ? (byte)1 : (byte)0, depth);

                        break;
                    }

                    // Level 1 draws three sparks over eight frames driven by swirlFrame. Values
                    // other than 1, 2 and 3 draw no sparks.
                    case 1: // '\001'
                    {
                        int x = baseX;
                        int y = baseY;
                        boolean mirrored = facingLeft;
                        byte sparkRegions[][] = {
                            new byte[] {
                                22, 0, 11, 11
                            }, new byte[] {
                                11, 0, 11, 11
                            }, new byte[] {
                                0, 0, 11, 11
                            }
                        };
                        byte frameOrder[] = {
                            0, 1, 2, 3, 4, 5, 6, 7
                        };
                        byte regionOrder[][] = {
                            new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }, new byte[] {
                                0, 1, 2
                            }
                        };
                        short positions[][] = {
                            new short[] {
                                17, -29, 9, -34, 0, -36
                            }, new short[] {
                                2, -37, -8, -36, -15, -30
                            }, new short[] {
                                -19, -23, -23, -15, -26, -7
                            }, new short[] {
                                -26, -14, -25, -4, -20, 4
                            }, new short[] {
                                -14, 7, -6, 13, 2, 16
                            }, new short[] {
                                0, 13, 9, 13, 17, 9
                            }, new short[] {
                                21, 7, 25, -1, 27, -10
                            }, new short[] {
                                26, -7, 25, -17, 20, -25
                            }
                        };
                        if(++swirlFrame >= frameOrder.length)
                            swirlFrame = 0;
                        for(int s = 0; s < regionOrder[frameOrder[swirlFrame]].length; s++)
                            EffectImages.queueByteRegionEffect(316, positions[frameOrder[swirlFrame]][s * 2] + x, positions[frameOrder[swirlFrame]][s * 2 + 1] + y, sparkRegions[regionOrder[frameOrder[swirlFrame]][s]], 36, mirrored ? (byte)1 : (byte)0, depth);

                        break;
                    }
                    }
                    break;
                }

    }

    /**
     * Resets actionFrame at once but leaves actionState for the next updateAction. Entering state
     * 2 zeroes all effect and buff counters through clearEffects, while leaving the action fields
     * as they are.
     */
    public final void setAction(byte action)
    {
        actionFrame = 0;
        nextAction = action;
        if(action == 2)
            clearEffects(false);
    }

    /**
     * Advances exactly one level. It adds the growth differences, refills hp and mp, and learns
     * only the skill keyed to the new level, which it returns or returns -1. Unlike levelUpTo, it
     * neither caps at MAX_LEVEL nor checks whether the skill is already known. For example, type 0
     * reaching level 15 adds skill 21.
     */
    public final int learnNewSkill()
    {
        baseAttack += attackGrowth(typeId, level + 1) - attackGrowth(typeId, level);
        baseDefense += defenseGrowth(typeId, level + 1) - defenseGrowth(typeId, level);
        baseEvade += evadeGrowth(typeId, level + 1) - evadeGrowth(typeId, level);
        baseMaxHp += hpGrowth(typeId, level + 1) - hpGrowth(typeId, level);
        baseMaxMp += mpGrowth(typeId, level + 1) - mpGrowth(typeId, level);
        hp = getMaxHp();
        mp = getMaxMp();
        // Uses expToNext from before the level change. For example, 200 at level 1 leaves 200-176
        // = 24, and expToNext then becomes 288 for level 2.
        cooldown = Math.max(0, cooldown - expToNext);
        level++;
        // Reaching BattleScene.battleFlag drops any remaining carried-over total.
        if(level >= BattleScene.battleFlag)
            cooldown = 0;
        expToNext = expForLevel(level);
        int skill = skillForLevel(typeId, level);
        if(skill != -1)
            addSkill((byte)skill);
        return skill;
    }

    /**
     * Base speed plus the speed of every filled slot, with no buffs applied.
     */
    public final int getSpeed()
    {
        int value = baseSpeed;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].speed;

        return value;
    }

    /**
     * Adds equipment dodge and the critBonus of skills 9 and 11. Skill 9 also adds to the evade
     * chance in receiveAttack.
     */
    public final int getDodge()
    {
        int value = baseDodge;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].dodge;

        if(skillIds != null)
        {
            for(int k = 0; k < skillIds.length; k++)
                if(skillIds[k] == 9 || skillIds[k] == 11)
                    value += GameWorld.skills[skillIds[k]].critBonus;

        }
        return value;
    }

    /**
     * Base max HP plus the hp of every filled slot. Fills and caps throughout the class read it
     * fresh, so equipment changes count at the next heal or hit.
     */
    public final int getMaxHp()
    {
        int value = baseMaxHp;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].hp;

        return value;
    }

    /**
     * Base max MP plus the mp of every filled slot.
     */
    public final int getMaxMp()
    {
        int value = baseMaxMp;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].mp;

        return value;
    }

    /**
     * The first pass only detects presence, so an absent skill or a null list leaves skillIds
     * untouched. The second pass copies every entry that differs from the skill.
     */
    public final void removeSkill(byte skill)
    {
        if(skillIds != null)
        {
            boolean found = false;
            for(int i = 0; i < skillIds.length; i++)
                if(skill == skillIds[i])
                    found = true;

            if(found)
            {
                if(skillIds.length == 1)
                {
                    // When the last entry is removed, skillIds becomes null rather than empty.
                    // Every reader tests for null.
                    skillIds = null;
                } else
                {
                    // The new array is one shorter and keeps the remaining entries in their
                    // original order.
                    byte shrunk[] = new byte[skillIds.length - 1];
                    int kept = 0;
                    for(int j = 0; j < skillIds.length; j++)
                        if(skill != skillIds[j])
                        {
                            shrunk[kept] = skillIds[j];
                            kept++;
                        }

                    skillIds = shrunk;
                }
                return;
            }
        }
    }

    /**
     * Starts from baseEvade and adds equipment crit. An active buff scales by (100 + value)
     * percent with integer division: 50 with value 20 gives 60, and 33 gives 3960/100 = 39.
     */
    public final int getCrit()
    {
        int value = baseEvade;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].crit;

        if(statBuffs[2][0] > 0)
            value = ((statBuffs[2][1] + 100) * value) / 100;
        return value;
    }

    /**
     * Base plus equipment defense, scaled by the same integer percent rule as getCrit. For
     * example, 40 with value 50 gives 60.
     */
    public final int getDefense()
    {
        int value = baseDefense;
        for(int j = 0; j < equipped.length; j++)
            if(equipped[j] != -1)
                value += GameWorld.equips[equipped[j]].defense;

        if(statBuffs[1][0] > 0)
            value = ((statBuffs[1][1] + 100) * value) / 100;
        return value;
    }

    /**
     * Rebuilds the flags and poisonDamage from scratch on every call, so an effect whose counter
     * has reached 0 stops restricting the unit.
     */
    public final void refreshEffects()
    {
        canMove = true;
        canAttack = true;
        canUseSkill = true;
        poisonDamage = 0;
        // Once effect row 7 lapses its value is cleared, so a later activation that leaves the
        // value unchanged starts at 0, which is a multiplier of 1 in getAttack.
        if(effects[7][0] == 0)
            effects[7][1] = 0;
        for(int i = 0; i < effects.length; i++)
        {
            if(effects[i][0] <= 0)
                continue;
            switch(i)
            {
            // Active rows 0 and 6 change nothing here, and row 7 is handled only above and in
            // getAttack and draw.
            case 0: // '\0'
                break;

            case 6: // '\006'
                break;

            case 2: // '\002'
                poisonDamage = effects[i][1];
                break;

            case 5: // '\005'
                canUseSkill = false;
                break;

            case 4: // '\004'
                canUseSkill = false;
                break;

            case 3: // '\003'
                canMove = false;
                canAttack = false;
                break;
            }
        }

    }

    /**
     * Places the unit in a battle slot. Side 0 faces left, the screen position comes from
     * BattleScene.unitPositions for the slot, and selection is cleared, while the action state is
     * left as it was.
     */
    public final void setSlot(int side, int slot)
    {
        this.side = side;
        this.slot = slot;
        facingLeft = side == 0;
        screenX = BattleScene.unitPositions[slot][0];
        screenY = BattleScene.unitPositions[slot][1];
        isSelected = false;
    }

}
