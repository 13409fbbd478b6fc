/*
 * Runs a turn-based battle screen: initBattle fills the static monsters and heroes arrays, and
 * update() then steps a screen state machine each frame. Screen 0 sorts units by speed into
 * turnOrder, screen 1 checks for victory or defeat and picks the next unit, screen 3 sends
 * hero-array units to the command menu (screens 4 to 7) and monster-array units to chooseAction,
 * and screen 9 plays the chosen action. An action is described by instance fields (actor, targets,
 * actionType, damageFormula and others) that setupAction, setupSkillAction, setIdleAction or the
 * screen 7 confirm handler fill before screen 9 starts. During screen 9 the phase counter rises by
 * one per update, and helpers such as applyEffect, drawEffect and inflictStatus act only when
 * phase equals the frame number passed to them. draw() queues the background, units, effects and
 * the overlay for the current screen, reading the same shared static state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {
    /**
     * Home {x, y} for each battle slot. initBattle gives monsters slots 0 to 2 (the left column)
     * and heroes slots 3 to 5 (the right column), and the melee branches of updateAnimation use
     * "slot < 3" to decide which side of a target the attacker stands on.
     */
    public static final short[][] unitPositions
            = new short[][]{{35, 160}, {65, 195}, {35, 230}, {205, 160}, {175, 195}, {205, 230}};
    /**
     * Frame counter of the running action. updateAnimation raises it by one per call and resets it
     * to 0 when it reaches phaseTimer; setupAction and the other setup paths also zero it so each
     * action starts at frame 0.
     */
    static byte phase;
    /**
     * Level threshold read by screen 10 of keyPressed: heroes at or above it with a nonzero
     * cooldown get the cap message instead of a level-up, and while it is below 99 reaching it can
     * send the screen to the settings check for entry 20.
     */
    public static int battleFlag = 31;
    public static final byte ELEM_LIGHT = 3;
    public static final byte ELEM_EARTH = 5;
    public static final byte ELEM_WIND = 3;
    public static final byte ELEM_WATER = 6;

    /**
     * Chooses the defeat path on screen 1: when true the battle stays on screen 11 and plays the
     * defeat track, and when false it shows the same message and changes to scene 22 at once.
     */
    static boolean battleEnd = false;
    /**
     * screen is the state update() acts on. nextScreen is written by setNextScreen and copied into
     * screen at the start of the next update, so a change made during a frame takes effect one
     * frame later. timer counts frames inside timed screens such as 2, 10 and 11.
     */
    static int screen,
            nextScreen,
            timer;
    /**
     * 参数（动画结束回调用）
     */
    static String callbackArg;
    /**
     * Script resumed once the next action animation ends: updateAnimation calls
     * advanceLine(callbackArg) and then clears both fields, so each setCallback fires at most
     * once.
     */
    static ScriptRunner callback;
    /**
     * Vertical offset added to the background and units. While MapScene.shakeTimer is nonzero,
     * draw sets it to 0 on even frames and -2 on odd frames. initBattle resets it to 0.
     */
    static int shake = 0;
    /**
     * Background image selector copied from MapScene.battleBg in initBattle. draw maps values 0 to
     * 4 to one image each and draws nothing for any other value.
     */
    static int background;
    /**
     * Number of filled entries in monsters and heroes. Every loop over a side stops at these
     * counts, so array slots past them are never read.
     */
    static int monsterCount,
            heroCount;

    public static final int LAYOUT_COLS
            = 1,
            LAYOUT_ROWS
            = 4,
            LAYOUT_GAP
            = 3;

    /**
     * element is the status that inflictStatus tries to apply (0 and 6 apply nothing). hitRate is
     * its percent chance. critRate is the percent chance of a critical in damage formula 1.
     */
    int element,
            powerRate, //威力百分比
            hitRate,
            critRate;

    static final byte TARGET_SELF
            = 0,
            TARGET_ENEMY = 1;
    public static final int MAX_ROWS_SHOWN
            = 6;

    public static final byte MODE_IDLE = 0,
            MODE_ATTACK = 1,
            MODE_SKILL
            = 2,
            MODE_ITEM
            = 4;

    /**
     * menuCursor values for the six command icons. keyPressed also handles 3 as defend and 5 as
     * flee, so the icon order is attack, skill, item, defend, system, flee.
     */
    public final static byte MENU_ATTACK = 0,
            MENU_SKILL
            = 1,
            MENU_ITEM
            = 2,
            MENU_SYSTEM
            = 4;
    public static final int MAX_TARGETS
            = 2;
    /**
     * turnOrder codes at or above this value index heroes.
     */
    public static final int HERO_CODE_OFFSET = 10;
    public static final int MAX_LEVEL = 99;
    public static int battleSpeed = 7;
    boolean
            skipAnimation
            = false;

    /**
     * actor performs the pending action and targets are the units it acts on. Both are set before
     * screen 9 and read on every frame of updateAnimation.
     */
    PlayerCharacter actor;
    PlayerCharacter[] targets;
    /**
     * actionId is the skill id in skill mode and the item id in item mode. actionType picks the
     * animation branch in updateAnimation. damageFormula picks the branch in applyEffect. hitCount
     * is how many hits a branch schedules. bonusDamage is added to damage. The two effect ids are
     * the animations drawn on the caster and the target, with 0 meaning none.
     */
    int
            /**
             * 技能ID
             */
            actionId,
            actionType,
            damageFormula,
            hitCount,
            bonusDamage,
            casterEffectId,
            targetEffectId;
    /**
     * Duration in turns given to a status by inflictStatus and to stat changes by applyBuffs.
     * Basic attacks set it to 2 for an elemental weapon and 0 otherwise.
     */
    int power;
    /**
     * drawPanel loops over this array's length, so its 6 entries fix how many command icons are
     * checked and highlighted. keyPressed wraps menuCursor modulo the same 6.
     */
    int[] menuColors
            = new int[]{262030, 14984152, 13894403, 16636552, 9168123, 6810233};

    /**
     * Set by applyEffect to a quarter of the last amount dealt or healed: 45 damage gives 11
     * through integer division.
     */
    int damageDealt;
    /**
     * Fixed at three per side; monsterCount and heroCount say how many slots are filled.
     */
    static PlayerCharacter[] monsters = new PlayerCharacter[3],
            heroes = new PlayerCharacter[3];
    public final static short[][] menuPositions
            = new short[][]{{80, 195}, {160, 195}};
    /**
     * Outcome of the last check on screen 1: -1 when every unit in heroes is down, 1 when every
     * monster is down, 0 while both sides still stand.
     */
    static int battleResult = 1;
    /**
     * Set by the constructor so the static startBattle can reach the instance fields that describe
     * an action.
     */
    static BattleScene instance;

    public BattleScene() {
        instance = this;
    }

    /**
     * Resets timer together with the switch, so timed screens (2, 10 and 11) and the message box
     * slide always start counting from zero.
     */
    public static void setNextScreen(int s) {
        timer = 0;
        nextScreen = s;
    }

    /**
     * Builds the automatic target list for a target mode code, seen from currentUnit, so
     * currentUnit must be set first. Code 1 is the unit itself; 2 and 3 are one random living
     * opponent or all living opponents; 4 and 5 are the same for the unit's own side; 6 and 7 go
     * through collectTargetsFor; 8 is every living unit on both sides. Any other code returns
     * null. Side 0 units count monsters as their own side and heroes as opponents.
     */
    private static PlayerCharacter[] collectTargets(int aoeType) {
        PlayerCharacter[] targets;

        int count;
        int j;

        switch (aoeType) {
            case 1:
                return new PlayerCharacter[]{currentUnit};

            case 2:
                return selectTargets(true, false);

            case 3:
                return selectTargets(true, true);

            case 4:
                return selectTargets(false, false);

            case 5:
                return selectTargets(false, true);

            case 6:
                return collectTargetsFor(false, false);

            case 7:
                return collectTargetsFor(false, true);

            case 8:
                // 先数总数
                count = 0;
                // Code 8 counts the living units first so the array is sized exactly, then fills
                // it in a second pass with monsters before heroes. With two living monsters and
                // one living hero the array has three entries in that order.
                for (int i = 0; i < monsterCount; i++)
                    if (monsters[i].hp > 0) {
                        count++;
                    }
                for (int i = 0; i < heroCount; i++) {
                    if (heroes[i].hp > 0) {
                        count++;
                    }
                }
                targets = new PlayerCharacter[count];
                j = 0;
                for (int i = 0; i < monsterCount; i++)
                    if (monsters[i].hp > 0) {
                        targets[j++] = monsters[i];
                    }
                for (int i = 0; i < heroCount; i++)
                    if (heroes[i].hp > 0) {
                        targets[j++] = heroes[i];
                    }
                return targets;

            default:
                return null;
        }
    }

    public static final int TARGET_NONE = 0;

    /**
     * Turns the screen-7 choice into targets. Single codes use targetIndex: codes 1, 4 and 6 read
     * from heroes, code 2 from monsters. Group codes are rebuilt the same way as the automatic
     * lists.
     */
    private PlayerCharacter[] resolveTargets(int aoeType) {

        switch (aoeType) {
            case 1:
            case 4:
            case 6:
                // targetIndex comes from setTargetMode and the arrow keys on screen 7. For code 1
                // it starts as currentIndex, the acting hero's own slot.
                return new PlayerCharacter[]{heroes[targetIndex]};
            case 2:
                return new PlayerCharacter[]{monsters[targetIndex]};
            case 3:
            case 5:
            case 7:
            case 8:
                // Group codes ignore the cursor and rebuild the list through collectTargets, so
                // downed units are left out or included exactly as on the automatic path.
                return collectTargets(aoeType);
            default:
                return null;
        }
    }

    /**
     * Called with the last frame of the current target's segment. When phase reaches it, unitIndex
     * moves on, so the next call's offset (unitIndex * frameLength) points at the next target's
     * block while phase keeps counting. The last index is never passed, so targets[unitIndex]
     * stays in range. actionId 44 is cleared here, so later checks for 44 no longer take that
     * branch.
     */
    private void advanceIndex(int endTime) {
        if (phase == endTime) {
            if (actionId == 44) {
                actionId = 0;
            }
            if (unitIndex
                    < targets.length - 1) {
                unitIndex++;
            }
        }
    }

    /**
     * Opens target selection (screen 7) for a target mode code and remembers the current screen so
     * cancel can return to it. The cursor starts at the acting hero for code 1, at the first
     * living monster for 2, at the first living hero for 4 and at slot 0 for 6. Every other code
     * leaves targetIndex at -1, because those modes draw and resolve whole groups and never read
     * the cursor.
     */
    private void setTargetMode(int mode) {
        returnScreen = screen;
        targetModeSelected = mode;
        targetIndex = -1;
        // 初始化目标位置
        switch (targetModeSelected) {
            case 1:
                targetIndex = currentIndex;
                break;
            case 2:
                for (int i = 0; i < monsterCount; i++)
                    if (monsters[i].hp > 0) {
                        targetIndex = i;
                        break;
                    }
                break;
            case 4:
                for (int i = 0; i < heroCount; i++)
                    if (heroes[i].hp > 0) {
                        targetIndex = i;
                        break;
                    }
                break;
            case 6:
                targetIndex = 0;
                break;
        }
        setNextScreen(7);
    }

    /**
     * Lines shown by drawMessageBox on screens 10 and 11. showMessages replaces them and resets
     * timer.
     */
    static String[] msgLines = null;

    private static void drawMessageBox(int centerX, int centerY, int layer) {
        // Each line takes 30 px of height, and the frame is centred vertically on centerY.
        int h = msgLines.length * 30;
        // Slide-in from the left: the box starts 60 px further left for each frame that timer is
        // below 3. Timer 0 gives -180, 1 gives -120, 2 gives -60, and from 3 on it rests at
        // centerX. Screen 10 ignores keys until timer reaches 3.
        int x = centerX - Math.max(0, 3 - timer) * 60;
        int y = centerY - h / 2;
        GameCanvas.drawFrame(x - 98, y, 196, h + 10, layer);

        for (int i = 0; i
                < msgLines.length; i++) {
            // Each line is placed near the middle of its 30 px row (5 px margin plus 12, less half
            // the font height) and centred horizontally on x.
            EffectImages.queueTextEffect((byte) 4, msgLines[i], x, y + 5 + 12 - GameCanvas.fontHeight / 2 + 30 * i, Graphics.TOP | Graphics.HCENTER,
                    7284483,
                    layer);
        }

        // timer stops at 30, so it cannot grow without bound while the box stays on screen.
        if (timer < 30) {
            timer++;
        }
    }

    /**
     * Draws the target's info on the battle side
     */
    private void drawUnits(int x, int y, boolean monsterSide, boolean drawAll, boolean ignoreHp) {
        PlayerCharacter pc;
        // monsterSide picks the array and its fill count. screen 7 passes false for hero modes and
        // true for monster modes.
        PlayerCharacter[] units = monsterSide ? monsters : heroes;
        int count = monsterSide ? monsterCount : heroCount;

        // Group modes set drawAll and mark every unit, or only the living ones unless ignoreHp is
        // set, and then return without the info box. The marker flips between two 9 px frames
        // every 3 game frames through (frameCount % 6) / 3. The layer is the unit's screenY +
        // 6000.
        if (drawAll) {
            for (int i = 0; i
                    < count; i++) {
                if (ignoreHp || units[i].hp > 0) {
                    EffectImages.queueScaledImageEffect(49, units[i].screenX + x - 5, units[i].screenY + y - 40, (9 * ((GameMIDlet.frameCount % 6) / 3 == 0 ? 0 : 1)),
                            0,
                            9,
                            18, 36,
                            (byte) 0,
                            units[i].screenY + 6000);
                }
            }
            return;
        }

        // Single-target path: marks units[targetIndex] and fills a 240 x 36 box with its name, hp
        // bar and buff icons. ignoreHp does not matter here, so a downed unit is shown if the
        // cursor rests on it.
        EffectImages.queueScaledImageEffect(49, units[targetIndex].screenX + x - 5, units[targetIndex].screenY + y - 40, (9 * ((GameMIDlet.frameCount % 6) / 3 == 0 ? 0 : 1)),
                0,
                9,
                18, 36,
                (byte) 0,
                units[targetIndex].screenY + 6000);
        pc = units[targetIndex];
        //name, hp and status
        GameCanvas.drawFrame(x, y, 240, 36, 6000);
        EffectImages.queueTextEffect((byte) 4, pc.typeName, x + 15, (36 - GameCanvas.fontHeight) / 2 + y, Graphics.TOP | Graphics.LEFT, 7284483,
                6000);
        // Bar width in pixels out of 50: hp 30 of 60 gives 25.
        int hp = pc.hp * 50 / pc.getMaxHp(); //set the bar

        EffectImages.queueScaledImageEffect(205, x + 90, y + 14, 0, 8, 54, 8, 20,
                (byte) 0,
                10000);
        EffectImages.queueScaledImageEffect(205, x + 92, y + 2 + 14, 1, 0,
                hp, 4,
                20, (byte) 0, 10000);
        int iconX = 120;

        // Checks the first three stat buffs. Each one with turns left draws an icon from row 11 *
        // i, taking the left column when its amount is positive and the right column otherwise.
        // Icons sit 25 px apart starting 120 px into the box.
        for (int i = 0; i < 3; i++) {
            if (pc.statBuffs[i][0] > 0) {
                EffectImages.queueScaledImageEffect(67, x + iconX, y + 28, (pc.statBuffs[i][1] > 0 ? 0 : 23), (11 * i), 23, 11, 36,
                        (byte) 0,
                        6000);
                iconX += 25;
            }
        }
    }

    /**
     * On frame startTime, returns the unit to its slot's home position and action state 0. The
     * melee branches call it after the hits so the attacker walks back.
     */
    private static void placeUnit(int startTime, PlayerCharacter u) {
        if (phase == startTime) {
            u.screenX = unitPositions[u.slot][0];
            u.screenY = unitPositions[u.slot][1];
            u.setAction((byte) 0);
        }
    }

    /**
     * Sets the unit's action state only on frame whenTime. updateAnimation uses it for attack,
     * cast and idle poses.
     */
    private static void setUnitState(int whenTime, PlayerCharacter u, byte state) {
        if (phase == whenTime) {
            u.setAction(state);
        }
    }

    /**
     * Moves the unit only on frame startTime, which is how the melee branches step the attacker in
     * front of a target.
     */
    private static void setUnitPosition(int startTime, PlayerCharacter pc, int x, int y) {
        if (phase == startTime) {
            pc.screenX = x;
            pc.screenY = y;
        }
    }

    /**
     * Applies one hit to target on frame when. damageFormula picks the formula: 1 attack-based, 2
     * level-scaled, 3 fixed or resource-based, 4 item. damageDealt keeps a quarter of the amount.
     */
    private void applyEffect(int when, PlayerCharacter caster, PlayerCharacter target) {
        if (phase == when) {
            switch (damageFormula) {
                case 1: {
                    // Formula 1: attack scaled by powerRate percent, less defense, plus
                    // bonusDamage, times a random 90 to 110 percent factor, with a minimum of 1.
                    // Attack 40, powerRate 150, defense 20 and bonus 5 give 60 - 20 + 5 = 45
                    // before the random factor.
                    int dmg = Math.max(1, (caster.getAttack() * powerRate / 100 - target.getDefense() + bonusDamage) * ScriptRunner.randomBetween(90, 110) / 100);

                    // While noDamage is set, units on side 0 (the monsters array) hit for 0 in
                    // formulas 1 to 3.
                    if (caster.side == 0
                            && noDamage) {
                        dmg = 0;
                    }
                    // Rolls a critical against critRate, which setupAction takes from the actor's
                    // getDodge() and setupSkillAction raises by the skill's critBonus.
                    target.receiveAttack(dmg, ScriptRunner.randomBetween(0, 100) < critRate, true, true);

                    // Each copy of skill 13 in the caster's skillIds heals the caster 20 percent
                    // of the damage, so 45 damage heals 9 per copy.
                    if (caster.skillIds
                            != null) {
                        for (int i = 0; i < caster.skillIds.length; i++) {
                            if (caster.skillIds[i]
                                    == 13) {
                                caster.applyRecovery(dmg * 20 / 100, 0, 0, 0, false);
                            }
                        }
                    }
                    damageDealt = dmg / 4;
                    break;
                }
                case 2: {
                    // Formula 2 scales with the caster's level. A negative result heals by its
                    // magnitude: powerRate -5 at level 10 heals 50. Otherwise half of the caster's
                    // attack is added, so powerRate 8 at level 10 with attack 40 deals 80 + 20 =
                    // 100.
                    int dmg = powerRate * caster.level + bonusDamage;

                    if (dmg < 0) {
                        // 治疗
                        target.applyRecovery(-dmg, 0, 0, 0, false);
                    } else {
                        dmg = caster.getAttack() / 2 + dmg;

                        if (caster.side == 0
                                && noDamage) {
                            dmg = 0;
                        }
                        target.receiveAttack(dmg, false, false, false);
                    }
                    damageDealt = dmg / 4;
                    break;
                }

                case 3: {
                    // Formula 3 deals bonusDamage unless the action is 19 or 20, which replace it
                    // with a value from the caster's own resources.
                    int power = bonusDamage;
                    // MP
                    if (actionId == 19) {
                        power = caster.mp * 3;
                    }
                    // HP
                    if (actionId == 20) {
                        // Action 20 deals three times the caster's missing hp: max hp 100 and hp
                        // 40 give 180.
                        power = (caster.getMaxHp() - caster.hp) * 3;
                    }
                    if (caster.side == 0
                            && noDamage) {
                        power = 0;
                    }
                    target.receiveAttack(power, false, false, false);
                    damageDealt = power / 4;
                    break;
                }

                case 4:
                    // Items whose targetMode is 2 or 3 (the opponent modes) deal their hpFlat as
                    // damage, and the marker 19999 deals the target's full max hp. Every other
                    // item heals or restores mp through its flat and percent fields. This branch
                    // leaves damageDealt unchanged.
                    if (GameWorld.items[actionId].targetMode == 2
                            || GameWorld.items[actionId].targetMode == 3) {
                        drawEffect(10, target.screenX, target.screenY, 27, target.facingLeft ? 0 : 1);

                        // An hpFlat of 19999 makes the item deal the target's full max hp.
                        if (GameWorld.items[actionId].hpFlat == 19999) {
                            target.receiveAttack(target.getMaxHp(), false, false, false);
                        } else {
                            target.receiveAttack(GameWorld.items[actionId].hpFlat, false, false, false);
                        }
                    } else {
                        target.applyRecovery(GameWorld.items[actionId].hpFlat, GameWorld.items[actionId].hpPercent, GameWorld.items[actionId].mpFlat, GameWorld.items[actionId].mpPercent, false);
                    }
                    break;
            }
        }
    }

    /**
     * Stores a script and an argument that updateAnimation resumes once the next action animation
     * finishes.
     */
    public static void setCallback(ScriptRunner cb, String arg) {
        callback = cb;
        callbackArg = arg;
    }

    /**
     * Defend action: actionType 5 and mode 4, with no hits or effects. targets is left unchanged
     * because the defend branch only uses actor.
     */
    private void setIdleAction(PlayerCharacter user) {
        mode = 4;
        actor = user;
        actionType = 5;
        casterEffectId = targetEffectId = 0;
        unitIndex = phase = 0;
        title = "防御";
    }

    /**
     * Prepares a basic attack: a single hit at 100 percent power in target mode 1, using the
     * actor's attackActionType as the animation type.
     */
    private void setupAction(PlayerCharacter caster, PlayerCharacter[] targs) {
        mode = 0;
        actor = caster;
        targets = targs;
        actionType = actor.attackActionType;
        damageFormula = 1;
        hitCount = 1;
        powerRate = 100;
        bonusDamage = 0;
        casterEffectId = targetEffectId = 0;
        for (int i = 0; i < buffAmounts.length; i++) {
            buffAmounts[i] = 0;
        }
        // Starts from no element and 0 turns. The weapon in equipped[0] may then supply an element
        // and hit rate, and later sources below override it.
        element = 0;
        power = 0;
        // 效果属性/命中/威力
        if (actor.equipped[0] != -1) {
            element = GameWorld.equips[actor.equipped[0]].elementType;
            hitRate = GameWorld.equips[actor.equipped[0]].statusRate;

            if (element != 0) {
                power = 2;
            }
        }

        // Status sources override in order: equipped[0], then passive skills with ids below 7 (the
        // last one in skillIds wins), then equipped[2], then equipped[3]. Equipment statuses
        // last 2 turns, skills their statusTurns. A slot value of -1 means empty.
        if (actor.skillIds
                != null) {
            for (int i = 0; i < actor.skillIds.length; i++) {
                if (actor.skillIds[i] < 7) {
                    element = GameWorld.skills[actor.skillIds[i]].element;
                    hitRate = GameWorld.skills[actor.skillIds[i]].statusRate;

                    if (element != 0) {
                        power = GameWorld.skills[actor.skillIds[i]].statusTurns;
                    }
                }
            }
        }
        if (actor.equipped[2]
                != -1 && GameWorld.equips[actor.equipped[2]].elementType != 0) {
            element = GameWorld.equips[actor.equipped[2]].elementType;
            hitRate = GameWorld.equips[actor.equipped[2]].statusRate;

            if (element != 0) {
                power = 2;
            }
        }

        if (actor.equipped[3]
                != -1 && GameWorld.equips[actor.equipped[3]].elementType != 0) {
            element = GameWorld.equips[actor.equipped[3]].elementType;
            hitRate = GameWorld.equips[actor.equipped[3]].statusRate;

            if (element != 0) {
                power = 2;
            }
        }

        // cureType 0 makes applyCure do nothing for a basic attack.
        cureType = 0;
        // The actor's dodge value becomes the critical chance in formula 1.
        critRate = actor.getDodge();

        unitIndex = phase = 0;
        title = "攻击";
    }

    /**
     * Copies a skill record into the action fields. The four stat changes are narrowed to bytes
     * for applyBuffs, and the critical chance is the actor's dodge plus the skill's critBonus,
     * capped at 100: 85 + 30 gives 100.
     */
    private void setupSkillAction(PlayerCharacter caster, PlayerCharacter[] targs, int effId) {
        mode = 1;
        actor = caster;
        targets = targs;
        actionId = effId;
        actionType = GameWorld.skills[effId].actionType;
        damageFormula = GameWorld.skills[effId].damageFormula;
        hitCount = GameWorld.skills[effId].hitCount;
        powerRate = GameWorld.skills[effId].powerRate;
        bonusDamage = GameWorld.skills[effId].bonusDamage;
        casterEffectId = GameWorld.skills[effId].casterEffectId;
        targetEffectId = GameWorld.skills[effId].targetEffectId;
        buffAmounts[0] = (byte)GameWorld.skills[effId].atk;
        buffAmounts[1] = (byte)GameWorld.skills[effId].def;
        buffAmounts[2] = (byte)GameWorld.skills[effId].luk;
        buffAmounts[3] = (byte)GameWorld.skills[effId].agi;
        element = GameWorld.skills[effId].element;

        // These four skill ids mark the actor so that, once the animation ends, updateAnimation
        // sets the actor's effect slot 5 to 2 turns.
        if (actionId == 29 || actionId == 32 || actionId == 44 || actionId == 34) {
            skillLockPending = true;
        }
        hitRate = GameWorld.skills[effId].statusRate;
        power = GameWorld.skills[effId].statusTurns;
        cureType = GameWorld.skills[effId].cureType;
        critRate = actor.getDodge() + GameWorld.skills[effId].critBonus;
        critRate = Math.min(100, critRate);
        unitIndex = phase = 0;
        title = GameWorld.skills[effId].nameText;
    }

    // ========== 核心方法 ==========

    public static void initBattle(byte[] monsterIds, byte[] heroIds) {
        // Resets the per-battle flags and returns screen and nextScreen to 0, so the first update
        // builds a turn order. battleResult starts at 0 until screen 1 checks it again.
        noDamage = false;
        shake = 0;
        background = MapScene.battleBg;
        battleStarted = false;
        screen = 0;
        nextScreen = 0;
        battleResult = 0;
        // 清空旧数据
        for (int i = 0; i < monsters.length; i++) {
            // Clears all three entries on each side so units from an earlier battle cannot stay in
            // slots beyond the new counts.
            monsters[i] = null;
        }
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = null;
        }

        // Both arrays hold three units, so each id array may hold at most three entries.
        monsterCount = monsterIds.length;
        heroCount = heroIds.length;
        for (int i = 0; i
                < monsterCount; i++) {
            monsters[i] = new PlayerCharacter(monsterIds[i]);
            monsters[i].clearEffects(true);
        }
        for (int i = 0; i < heroCount; i++) {
            // Hero ids 0 to 7 reuse the persistent GameWorld.heroes entries, whose effect counters
            // are zeroed here, so their hp and level carry across battles. Any other id builds a
            // fresh PlayerCharacter, as every monster id does.
            if (heroIds[i] >= 0 && heroIds[i] < 8) {
                heroes[i] = GameWorld.heroes[heroIds[i]];
                for (int j = 0; j < GameWorld.heroes[heroIds[i]].effects.length; j++) {
                    GameWorld.heroes[heroIds[i]].effects[j][0] = 0;
                    GameWorld.heroes[heroIds[i]].effects[j][1] = 0;
                }
            } else {
                heroes[i] = new PlayerCharacter(heroIds[i]);
            }
            heroes[i].clearEffects(true);
        }
        // Layout by count: one unit takes the middle slot, two take the top and bottom, and three
        // put the first in the middle, then the top and bottom. Monsters use slots 0 to 2 and
        // heroes use 3 to 5. A count of 0 places nothing.
        switch (monsterCount) {
            case 1:

                monsters[0].setSlot(0, 1);
                break;
            case 2:

                monsters[0].setSlot(0, 0);

                monsters[1].setSlot(0, 2);
                break;
            case 3:

                monsters[0].setSlot(0, 1);

                monsters[1].setSlot(0, 0);

                monsters[2].setSlot(0, 2);
                break;
        }
        switch (heroCount) {
            case 1:

                heroes[0].setSlot(1, 4);
                break;
            case 2:

                heroes[0].setSlot(1, 3);

                heroes[1].setSlot(1, 5);
                break;
            case 3:

                heroes[0].setSlot(1, 4);

                heroes[1].setSlot(1, 3);

                heroes[2].setSlot(1, 5);
                break;
        }
    }

    /**
     * Replacing the lines resets timer, so drawMessageBox slides the box in again.
     */
    static void showMessages(String[] lines) {
        timer = 0;
        msgLines = lines;
    }

    private static PlayerCharacter[] selectTargets(boolean opposing, boolean all) {
        PlayerCharacter[] targets,
                pool;
        int targetCount,
                poolCount;

        // opposing picks the other side: for a side 0 unit that is heroes and for any other unit
        // it is monsters. Otherwise the unit's own array is used.
        if (opposing) {
            pool = currentUnit.side == 0 ? heroes : monsters;
            poolCount = currentUnit.side == 0 ? heroCount : monsterCount;
        } else {
            pool = currentUnit.side == 0 ? monsters : heroes;
            poolCount = currentUnit.side == 0 ? monsterCount : heroCount;
        }

        // all returns every living unit of the pool, sized exactly, and the array is empty when
        // none is alive.
        if (all) {
            // 先数活着的数量
            targetCount = 0;
            for (int i = 0; i < poolCount; i++)
                if (pool[i].hp > 0) {
                    targetCount++;
                }
            targets = new PlayerCharacter[targetCount];
            int j = 0;
            for (int i = 0; i < poolCount; i++)
                if (pool[i].hp > 0) {
                    targets[j++] = pool[i];
                }
        } else {
            // 随机选一个活的
            int idx;
            // Single mode draws indices with randomBetween(0, poolCount) until it lands on a
            // living unit, so downed units are never picked.
            do {
                idx = ScriptRunner.randomBetween(0, poolCount);
            } while (pool[idx].hp <= 0);

            targets = new PlayerCharacter[]{pool[idx]};
        }

        return targets;
    }

    /**
     * Spawns the animation effect only on frame when, so calling it on every frame spawns it once.
     */
    private static void drawEffect(int when, int x, int y, int effId, int flip) {
        if (phase == when) {
            GameWorld.addAnimEffect(x, y, effId, flip);
        }
    }

    private void inflictStatus(int startTime, PlayerCharacter target) {
        // Acts once on frame startTime and only on a living target. Elements 0 and 6 skip the
        // roll, so they never apply a status.
        if (phase == startTime && target.hp > 0) {
            switch (element) {
                case 0:
                case 6:
                    break;
                default:

                    // The roll passes when the random percent is below hitRate. A failed roll
                    // shows effect 38 above the target, the same effect used for immunity.
                    if (ScriptRunner.randomBetween(0, 100) >= hitRate) {
                        // MISS
                        GameWorld.addAnimEffect(target.screenX, target.screenY - 40, 38, 0);
                    } else if (!target.isImmune(element) || element == 7) {

                        // The status lands when isImmune returns false for it. Element 7 lands
                        // regardless once the roll has passed.
                        GameWorld.addAnimEffect(target.screenX, target.screenY, 39, 0);

                        // Element 1 downs the target at once: action state 2 and hp 0. applyCure
                        // with cureType 1 looks for that state to revive.
                        if (element
                                == 1) {
                            // 即死
                            target.setAction((byte) 2);
                            target.hp = 0;
                        } else {
                            // Any other element sets its effect slot's turn count to power,
                            // replacing rather than adding to the turns already left.
                            target.effects[element][0] = (short)power;
                            // Element 7 also counts stacks in the second column: 0, 1 and 2 step
                            // up by one, and 3 stays at 3.
                            if (element == 7) {
                                switch (target.effects[element][1]) {
                                    case 0:
                                        target.effects[element][1] = 1;
                                        break;
                                    case 1:
                                        target.effects[element][1] = 2;
                                        break;
                                    case 2:
                                        target.effects[element][1] = 3;
                                        break;
                                }
                            }

                            // Element 2 stores a tenth of the target's baseMaxHp in the second
                            // column: 300 gives 30.
                            if (element == 2) {
                                target.effects[element][1] = (short)(target.baseMaxHp / 10);
                            }
                        }
                    } else {
                        // 免疫
                        GameWorld.addAnimEffect(target.screenX, target.screenY - 40, 38, 0);
                    }
            }
        }
    }

    /**
     * The group branch returns a copy of the side's units, downed units included.
     */
    private static PlayerCharacter[] collectTargetsFor(boolean multi, boolean all) {
        // The pool is currentUnit's own side (monsters for side 0). The multi argument does not
        // affect the result.
        PlayerCharacter[] pool = currentUnit.side == 0 ? monsters : heroes;

        int poolCount = currentUnit.side == 0 ? monsterCount : heroCount;

        // Single mode prefers the first downed unit in slot order and falls back to a random unit
        // of the side only when all are standing.
        if (!all) {

            // 找第一个死掉的
            for (int i = 0; i < poolCount; i++)
                if (pool[i].hp <= 0) {
                    return new PlayerCharacter[]{pool[i]};
                }
            // 没死的就随机一个
            return new PlayerCharacter[]{pool[ScriptRunner.randomBetween(0, poolCount)]};
        }
        // 全体模式
        return java.util.Arrays.copyOf(pool, poolCount);
    }

    /**
     * Gold is playerLevel times (the sum of the monsters' goldReward, plus level * skill 18's
     * powerRate for each copy of skill 18). Luck 3 and 4 with playerLevel 5 give 35. It is added
     * to goldAmount, so call once per victory.
     */
    private static int calcGold() {
        // Sums the monsters' goldReward before any scaling. Downed and standing monsters count the
        // same.
        int goldBonus = 0;
        for (int i = 0; i
                < monsterCount; i++) {
            goldBonus += monsters[i].goldReward;
        }

        for (int i = 0; i
                < monsterCount; i++) {
            if (monsters[i].skillIds
                    != null) {
                for (int j = 0; j < monsters[i].skillIds.length; j++) {
                    // 金币加成技能
                    if (monsters[i].skillIds[j]
                            == 18) {
                        goldBonus += monsters[i].level * GameWorld.skills[18].powerRate;
                    }
                }
            }
        }
        int gold = GameWorld.playerLevel * goldBonus;
        GameWorld.gold += gold;
        return gold;
    }

    private void updateAnimation() {

        // Runs one frame of the pending action: the branch for actionType fires whichever steps
        // are due on the current phase and sets phaseTimer to the action's total length, then
        // phase moves on. Branches 0 and 1 play one segment per target in turn, while branches 2
        // to 4 act on all targets on the same frames.
        switch (actionType) {
            case 0: {
                // On the first frame of a basic attack (mode 0), each copy of passive skill 8 in
                // skillIds rolls statusRate percent for a follow-up hit.
                if (phase
                        == 0 && actor.skillIds
                        != null) {
                    // Only basic attacks (mode 0) roll, and only on frame 0. Each copy of skill 8
                    // rolls separately, and any success sets specialFlag for this action.
                    if (mode == 0) {
                        for (int i = 0; i < actor.skillIds.length; i++) {
                            if (actor.skillIds[i]
                                    == 8) {

                                if (ScriptRunner.randomBetween(0, 100) < GameWorld.skills[8].statusRate) {
                                    specialFlag = true;
                                }
                            }
                        }
                    }
                }
                // 三段攻击
                if (specialFlag) {

                    // Length of one target's segment: 6 frames per hit plus 25, or plus 30 with a
                    // follow-up or for action 44. hitCount 2 gives 37 or 42.
                    frameLength
                            = hitCount * 6 + 30;
                } else {

                    frameLength
                            = hitCount * 6 + 25;
                    if (actionId == 44) {
                        frameLength
                                = hitCount * 6 + 30;
                    }
                }
                // Each target's steps are shifted by its segment start: the second target's frame
                // 12 runs at phase frameLength + 12.
                int offset = unitIndex * frameLength;
                // 初始位置

                if (actor.classId != 1) {
                    // Units of class 1 attack from where they stand. Others step to 30 px in front
                    // of the target, to its right for slots 0 to 2 and to its left for slots 3 to
                    // 5.
                    setUnitPosition(offset + 1, actor, unitPositions[targets[unitIndex].slot][0] + (targets[unitIndex].slot < 3 ? 30 : -30), unitPositions[targets[unitIndex]
                            .slot][1]);

                }
                // UNIT_EFFECT
                if (casterEffectId != 0) {
                    // Without a caster effect, setPhaseIf jumps from frame 2 straight to frame 8
                    // and skips the wait for the effect. Because it runs before the frame-8 pose
                    // below, that pose fires in the same call.
                    drawEffect(offset + 2, actor.screenX, actor.screenY, casterEffectId, (currentUnit.facingLeft ? 1 : 0));
                } else {
                    setPhaseIf(offset + 2, offset + 8);
                }
                // 攻击
                if (mode != 1) {
                    // Skills (mode 1) use pose 9 and every other mode uses pose 3.
                    setUnitState(offset + 8, actor, (byte) 3);
                } else {
                    setUnitState(offset + 8, actor, (byte) 9);
                }
                // SKILL_EFFECT

                if (targetEffectId != 0) {
                    drawEffect(offset + 13, targets[unitIndex].screenX, targets[unitIndex].screenY, targetEffectId, targets[unitIndex].facingLeft ? 0 : 1);
                }
                // APPLY
                for (int i = 0; i < hitCount; i++) {
                    // Hits land 6 frames apart from frame 12: hitCount 3 gives frames 12, 18 and
                    // 24. From the second hit on, action 30 redraws the target effect on every hit
                    // and other actions only on even hit numbers (2, 4 and so on).
                    applyEffect(offset + 12 + i * 6, actor, targets[unitIndex]);
                    //multi-hit
                    if (i > 0) {
                        switch (actionId) {
                            case 30:
                                drawEffect(offset + 13 + i * 6, targets[unitIndex].screenX, targets[unitIndex].screenY, targetEffectId, targets[unitIndex].facingLeft ? 0 : 1);
                                break;
                            default:
                                //default multi-hit
                                if (i % 2 == 0) {
                                    drawEffect(offset + 13 + i * 6, targets[unitIndex].screenX, targets[unitIndex].screenY, targetEffectId, targets[unitIndex].facingLeft ? 0
                                            : 1);
                                }
                                break;
                        }
                    }
                }
                // Follow-up strike: the actor steps to 45 px, takes pose 3, returns to 30 px,
                // lands one more hit and the status roll, then walks home. The segment grows to
                // hitCount * 6 + 30 frames.
                if (specialFlag) {
                    setUnitPosition(offset + 14 + hitCount * 6, actor, unitPositions[targets[unitIndex].slot][0] + (targets[unitIndex].slot < 3 ? 45 : -45), unitPositions[targets[unitIndex]
                            .slot][1]);

                    setUnitState(offset + 20, actor, (byte) 3);
                    setUnitPosition(offset + 20 + hitCount * 6, actor, unitPositions[targets[unitIndex].slot][0] + (targets[unitIndex].slot < 3 ? 30 : -30), unitPositions[targets[unitIndex]
                            .slot][1]);

                    applyEffect(offset + 23 + hitCount * 6, actor, targets[unitIndex]);

                    inflictStatus(offset + 24 + hitCount * 6, targets[unitIndex]);

                    placeUnit(offset + 26 + hitCount * 6, actor);

                    advanceIndex(offset + (hitCount * 6 + 30));
                    if (phase == (hitCount * 6 + 30) - 1) {
                        specialFlag = false;
                        phaseTimer = targets.length * (hitCount * 6 + 30);
                    }
                    // phaseTimer is the total over all targets: three targets with hitCount 1 and
                    // a follow-up give 3 * 36 = 108 frames.
                    phaseTimer = targets.length * (hitCount * 6 + 30);
                } else {
                    // Action 44 adds effect 8 and two more hits after the normal ones, then the
                    // status roll and the walk home. It ends its segment at hitCount * 6 + 29,
                    // inside the 30-frame length set above.
                    if (actionId == 44) {
                        drawEffect(offset + 14 + hitCount * 6, targets[unitIndex].screenX, targets[unitIndex].screenY, 8, targets[unitIndex].facingLeft ? 0 : 1);

                        applyEffect(offset + 16 + hitCount * 6, actor, targets[unitIndex]);

                        applyEffect(offset + 21 + hitCount * 6, actor, targets[unitIndex]);
                        setUnitState(offset + 23 + hitCount * 6, actor, (byte) 0);

                        inflictStatus(offset + 23 + hitCount * 6, targets[unitIndex]);

                        placeUnit(offset + 26 + hitCount * 6, actor);

                        advanceIndex(offset + 29 + hitCount * 6);
                        phaseTimer = targets.length * (hitCount * 6 + 30);
                    } else {
                        // Plain path: idle pose after the last hit, status roll at +20, walk home
                        // at +22 and the next target at the end of the 25-frame tail. One target
                        // with hitCount 1 ends at frame 31.
                        setUnitState(offset + 15 + hitCount * 6, actor, (byte) 0);

                        inflictStatus(offset + 20 + hitCount * 6, targets[unitIndex]);

                        placeUnit(offset + 22 + hitCount * 6, actor);

                        // ADVANCE
                        advanceIndex(offset + (hitCount * 6 + 25));
                        phaseTimer = targets.length * (hitCount * 6 + 25);
                    }
                }
                break;
            }
            case 1: {
                frameLength
                        = 22;
                // Branch 1 uses a fixed 22-frame segment with exactly two hits at +12 and +14,
                // whatever hitCount says.
                int offset = unitIndex * frameLength;
                // ATTACK
                setUnitPosition(offset + 1, actor, unitPositions[targets[unitIndex].slot][0] + (targets[unitIndex].slot < 3 ? 30 : -30), unitPositions[targets[unitIndex]
                        .slot][1]);

                // UNIT_EFFECT
                if (casterEffectId != 0) {
                    drawEffect(offset + 2, actor.screenX, actor.screenY, casterEffectId, (currentUnit.facingLeft ? 1 : 0));
                } else {
                    setPhaseIf(offset + 2, offset + 8);
                }

                setUnitState(offset + 9, actor, (byte) 3);
                // SKILL_EFFECT
                if (targetEffectId != 0) {
                    drawEffect(offset + 11, targets[unitIndex].screenX, targets[unitIndex].screenY, targetEffectId, targets[unitIndex].facingLeft ? 0 : 1);
                }
                // APPLY
                applyEffect(offset + 12, actor, targets[unitIndex]);

                // The second hit lands 2 frames after the first on the same target. The status
                // roll follows at +20 and the walk home at +21.
                applyEffect(offset + 14, actor, targets[unitIndex]);

                inflictStatus(offset + 20, targets[unitIndex]);

                placeUnit(offset + 21, actor);

                advanceIndex(offset + frameLength);
                phaseTimer = targets.length * frameLength;
                break;
            }
            case 2: {
                // Branch 2 keeps the caster in place and acts on every target on the same frames.
                // Items use it with a single hit.
                if (casterEffectId != 0) {
                    drawEffect(1, actor.screenX, actor.screenY, casterEffectId, (currentUnit.facingLeft ? 1 : 0));
                } else {
                    setPhaseIf(1, 7);
                }

                // If setPhaseIf has just jumped from 1 to 7, this frame-7 pose fires in the same
                // call.
                setUnitState(7, actor, (byte) 9);

                // Per target: effect on frame 10, cure on 13, hits at 13, 19, 25 and so on, then
                // buffs and the status roll at 14 + 6 per hit. hitCount 1 gives a cure and hit on
                // 13 and buffs on 20.
                for (int i = 0; i < targets.length; i++) {

                    if (targetEffectId != 0) {
                        drawEffect(10, targets[i].screenX, targets[i].screenY, targetEffectId, targets[i].facingLeft ? 0 : 1);
                    }

                    // The cure comes before any hit on the same frame, so a revived target can be
                    // hit in that same call.
                    applyCure(13, targets[i]);

                    for (int j = 0; j
                            < hitCount; j++) {
                        if (j > 0) {
                            switch (actionId) {
                                case 30:
                                    drawEffect(11 + j * 6, targets[i].screenX, targets[i].screenY, targetEffectId, targets[i].facingLeft ? 0 : 1);
                                    break;
                                default:
                                    //default multi-hit
                                    if (j % 2 == 0) {
                                        drawEffect(11 + j * 6, targets[i].screenX, targets[i].screenY, targetEffectId, targets[i].facingLeft ? 0 : 1);
                                    }
                                    break;
                            }
                        }

                        applyEffect(13 + j * 6, actor, targets[i]);
                    }

                    // The caster returns to the idle pose on frame 10 + 6 * hitCount, before buffs
                    // and the status roll land.
                    setUnitState(10 + (hitCount * 6), actor, (byte) 0);

                    applyBuffs(14 + (hitCount * 6), targets[i]);

                    inflictStatus(14 + (hitCount * 6), targets[i]);

                }
                // The action lasts 20 + 6 per hit frames: 26 for a single hit.
                phaseTimer = 20 + (hitCount * 6);
                break;
            }
            case 3: {
                // Branch 3 is a single simultaneous hit on every target at frame 11, with buffs
                // and the status roll at 17 and no target effect.
                if (casterEffectId != 0) {
                    drawEffect(1, actor.screenX, actor.screenY, casterEffectId, (currentUnit.facingLeft ? 1 : 0));
                } else {
                    setPhaseIf(1, 7);
                }

                setUnitState(7, actor, (byte) 9);

                // Each target gets its cure before its hit, both on frame 11, and buffs and the
                // status roll on frame 17.
                for (int i = 0; i < targets.length; i++) {

                    applyCure(11, targets[i]);

                    applyEffect(11, actor, targets[i]);

                    applyBuffs(17, targets[i]);

                    inflictStatus(17, targets[i]);

                }
                phaseTimer = 20;
                break;
            }
            case 4: {
                // Branch 4 plays a screen-wide effect on frame 7, then a cure and hit on 17 and
                // buffs and the status roll on 23, lasting 30 frames.
                if (casterEffectId != 0) {
                    drawEffect(1, actor.screenX, actor.screenY, casterEffectId, (currentUnit.facingLeft ? 1 : 0));
                } else {
                    setPhaseIf(1, 7);
                }
                setUnitState(7, actor, (byte) 9);

                // Fires once, on the frame when phase equals 7, which includes the call where
                // setPhaseIf jumps from 1 to 7.
                if (targetEffectId != 0 && phase
                        == 7) {
                    // For target effects 16 and 17 the effect is spawned at five fixed points
                    // around the right-hand column.
                    int[][] pos = new int[][]{{17 * 10, 195}, {14 * 10, 160}, {18 * 10 + 5, 160}, {16 * 10, 230}, {20 * 10 + 5, 230}};
                    int drawX = 0, drawY = 0;
                    for (int i = 0; i < pos.length; i++) {
                        if (targetEffectId
                                == 16
                                || targetEffectId
                                == 17) {
                            drawX = pos[i][0];
                            drawY = pos[i][1];
                        }
                        drawEffect(7, drawX, drawY, targetEffectId, 0);
                    }
                }

                // Every target gets its cure and hit on frame 17 and its buffs and status roll on
                // frame 23.
                for (int i = 0; i < targets.length; i++) {

                    applyCure(17, targets[i]);

                    applyEffect(17, actor, targets[i]);

                    applyBuffs(23, targets[i]);

                    inflictStatus(23, targets[i]);

                }
                // Branch 4 always runs 30 frames, whatever hitCount says.
                phaseTimer = 30;
                break;
            }
            case 5:
                // DEFEND

                if (phase
                        == 1) {
                    // defending stays set until screen 0 clears it at the start of the next round.
                    actor.defending = true;
                    GameWorld.addAnimEffect(actor.screenX, actor.screenY, 33, 0);
                }
                phaseTimer
                        = 12;
                break;
            case 6:
                // FLEE

                if (phase
                        == 1) {
                    // Branch 6 plays pose 8 on frame 1 and ends after 20 frames. Any further
                    // outcome of fleeing is not decided here.
                    actor.setAction((byte) 8);
                }
                phaseTimer
                        = 20;
                break;
        }

        // ------------------------------

        // 动画结束
        if (++phase >= phaseTimer) {
            phaseTimer = 0;
            phase
                    = 0;
            // Actions 29, 32, 34 and 44 set skillLockPending in setupSkillAction. The actor's effect
            // slot 5 gets its 2 turns only after the animation has finished.
            if (skillLockPending) {
                // Slot 5 is set after the animation rather than in setupSkillAction, so it does
                // not take effect while the action is still playing.
                actor.effects[5][0] = 2;
                skillLockPending = false;
            }
            // 结算
            endTurn();
            // 回调刷新
            if (callback != null) {
                // Cleared after the call, so a callback stored by setCallback runs for one action
                // only.
                callback.advanceLine(callbackArg);
                callback = null;
                callbackArg = null;
            }
        }
    }

    /**
     * Set when a skill-8 roll succeeds. While set, branch 0 uses the longer segment with the
     * follow-up strike.
     */
    boolean specialFlag;
    /**
     * When set, units on side 0 deal 0 in damage formulas 1 to 3. initBattle clears it.
     */
    static boolean noDamage;
    /**
     * Enables the flee command: with it false, drawPanel overlays the flee icon and keyPressed
     * shows a notice instead.
     */
    static boolean canEscape;

    private void endTurn() {
        // Moves to the next entry of turnOrder. Screen 1 starts a new round once turnCount passes
        // the end.
        turnCount++;
        setNextScreen(1);
        selectingTarget = false;
    }

    /**
     * With canAttack, canUseSkill and known skills, there is a 50 percent chance of using a random
     * skill. Passive skills (animType 6) fall back to a basic attack on a random opponent. Without
     * canAttack, it uses a random skill if allowed and defends otherwise.
     */
    private void chooseAction() {

        // Skills are tried only with the 50 percent roll. Basic attacks target one random living
        // opponent through collectTargets(2).
        if (currentUnit.canAttack) {
            if (currentUnit.canUseSkill) {
                if (currentUnit.skillIds
                        != null && ScriptRunner.randomBetween(0, 100) < 50) {
                    // Picks a uniformly random entry of skillIds, and its targetMode chooses the
                    // targets from currentUnit's point of view.
                    int skillId = currentUnit.skillIds[ScriptRunner.randomBetween(0, currentUnit.skillIds.length)];
                    if (GameWorld.skills[skillId].actionType != 6) {
                        setupSkillAction(currentUnit, collectTargets(GameWorld.skills[skillId].targetMode), skillId);
                    } else {

                        setupAction(currentUnit, collectTargets(2));
                    }
                } else {

                    setupAction(currentUnit, collectTargets(2));
                }
            } else {

                setupAction(currentUnit, collectTargets(2));
            }

        } else {

            if (currentUnit.canUseSkill && currentUnit.skillIds
                    != null) {
                int skillId = currentUnit.skillIds[ScriptRunner.randomBetween(0, currentUnit.skillIds.length)];
                setupSkillAction(currentUnit, collectTargets(GameWorld.skills[skillId].targetMode), skillId);
            } else {
                setIdleAction(currentUnit);
            }
        }
    }

    private static void setPhaseIf(int whenTime, int nextTime) {
        if (phase == whenTime) {
            // Used to skip a wait when there is no caster effect. Steps that follow in the same
            // call and test the new frame fire at once.
            phase = (byte)nextTime;
        }
    }

    /**
     * Applies cureType on frame when. 1 revives a downed target, 6 clears every effect
     * counter, and other nonzero values clear that one effect slot.
     */
    private void applyCure(int when, PlayerCharacter target) {
        if (phase == when) {
            switch (cureType) {
                case 0:
                    break;
                case 1:
                    // Only units in action state 2 (the downed state that inflictStatus sets) come
                    // back, with 1 hp.
                    if (target.actionState == 2) {
                        target.setAction((byte) 0);
                        target.hp = 1;
                    }
                    break;
                case 6:
                    // Code 6 zeroes every effect's turn count and also drops stat changes with a
                    // negative amount, leaving positive ones active.
                    for (int i = 0; i < target.effects.length; i++) {
                        target.effects[i][0] = 0;
                    }

                    for (int i = 0; i < target.statBuffs.length; i++) {
                        if (target.statBuffs[i][0] > 0
                                && target.statBuffs[i][1] < 0) {
                            target.statBuffs[i][0] = 0;
                            target.statBuffs[i][1] = 0;
                        }
                    }
                    break;
                default:
                    target.effects[cureType][0] = 0;
                    break;
            }
        }
    }

    /**
     * After a win, each monster regains baseSpeed hp, capped at max hp.
     */
    private static void recoverHp() {
        for (int i = 0; i
                < monsterCount; i++) {
            monsters[i].hp
                    = Math.min(monsters[i].getMaxHp(), monsters[i].hp + monsters[i].baseSpeed);
        }
    }

    /**
     * Bottom panel: frame lines; portraits of heroes-array units with typeId up to 8, the current
     * one highlighted while selecting; and on screen 4 the six command icons, 28 px apart.
     */
    private void drawPanel(int x, int y, int baseLayer) {

        // Three line effects draw the panel border, the middle one offset 1 px down.
        EffectImages.queueLineEffect((byte) 1, x - 10, y - 82, 260, 90, true, 20, 8993819, baseLayer);
        EffectImages.queueLineEffect((byte) 1, x - 10, y - 82 + 1, 260, 90, false, 20, 15639910, baseLayer);

        EffectImages.queueLineEffect((byte) 1, x - 10, y - 82, 260, 90, false, 20, 7545856, baseLayer);

        // While paused the panel background is left out.
        if (!paused) {
            GameCanvas.drawPanelBackground(x, y - 69, 240, 64, baseLayer);
        }

        // hero info
        for (int i = 0; i < heroes.length; i++) {
            // Portraits are centred on the screen at 60 px steps: slots 0, 1 and 2 start at x +
            // 34, x + 94 and x + 154. Entries with typeId above 8 get no portrait.
            if (heroes[i] != null && heroes[i].typeId <= 8) {
                GameCanvas.drawUnitPortrait(x + 120 - 26 + (i - 1) * 60, y - 63, baseLayer, heroes[i], selectingTarget && i == currentIndex, false);
            }
        }

        if (screen == 4) {

            // Command strip: one image with the six icons, starting 19 px in and 28 px apart.
            int menuX = x + 120 - 101;
            int menuY = y - 68;
            EffectImages.queueImageEffect(62, menuX, menuY, 36, (byte) 0, baseLayer);
            for (int i = 0; i < menuColors.length; i++) {

                boolean forbidden = false;

                // Icons 0, 1 and 5 are overlaid when attack, skills or fleeing are unavailable,
                // matching the checks in keyPressed.
                switch (i) {
                    case MENU_ATTACK:
                        forbidden = !currentUnit.canAttack;
                        break;
                    case MENU_SKILL:
                        forbidden = !currentUnit.canUseSkill;
                        break;
                    case 5:
                        forbidden = !canEscape;
                        break;
                }
                if (forbidden) {
                    EffectImages.queueImageEffect(309, menuX + 19 + i * 28, menuY - 1, 36, (byte) 0, baseLayer);
                }

                // The cursor is two nested rectangles, offset by one pixel, around the selected
                // icon.
                if (i == menuCursor) {
                    EffectImages.queueRectEffect((byte) 0, menuX + 15 + i * 28, menuY + 1, 31, 25,
                            1,
                            1,
                            false,
                            36, 353455,
                            baseLayer);
                    EffectImages.queueRectEffect((byte) 0, menuX + 16 + i * 28, menuY, 29, 23,
                            1,
                            1,
                            false,
                            36,
                            8126463,
                            baseLayer);
                }
            }

            return
            ;
        }

    }

    /**
     * buffAmounts hold signed changes to attack, defense, hit and speed. Each nonzero one becomes
     * a buff lasting power turns.
     */
    private void applyBuffs(int when, PlayerCharacter target) {
        if (phase == when && target.hp > 0) {
            // Acts once on frame when and only on living targets. Entries with a zero amount leave
            // the target's existing buff untouched.
            for (int i = 0; i < buffAmounts.length; i++) {
                if (buffAmounts[i] != 0) {
                    target.statBuffs[i][0] = (byte)power;
                    target.statBuffs[i][1] = buffAmounts[i];
                }
            }
        }
    }

    // ========== 输入 ==========

    static boolean paused;

    /**
     * Starts a scripted skill for unit idx of side 0 (monsters) or else heroes. It goes through the
     * static instance, so a BattleScene must already exist.
     */
    public static void startBattle(int side, int idx, int skillId) {

        // While battleStarted is true, screen 1 returns at once without checking outcomes or
        // picking the next unit.
        battleStarted = true;

        // Side 0 reads from monsters and any other value from heroes. The unit becomes currentUnit
        // so collectTargets sees it as the caster.
        currentUnit = side == 0 ? monsters[idx] : heroes[idx];
        instance.setupSkillAction(currentUnit, collectTargets(GameWorld.skills[skillId].targetMode), skillId);
        setNextScreen(9);
        instance.menuCursor = 0;
    }

    /**
     * Experience is gameSpeed times the sum of the monsters' expReward. It is added to the
     * cooldown of every living unit in heroes, which screen 10 compares with expToNext. Call once
     * per victory.
     */
    private static int calcExp() {
        int expBonus = 0;
        for (int i = 0; i
                < monsterCount; i++) {
            expBonus += monsters[i].expReward;
        }
        int exp = GameWorld.gameSpeed * expBonus;
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].hp > 0) {
                heroes[i].cooldown += exp;
            }
        }
        return exp;
    }

    private void drawItemList() {
        // Drawn relative to the camera so the list stays fixed on screen.
        int smX = MapScene.cameraX;
        int smY = MapScene.cameraY;
        // 遮罩

        GameCanvas.drawDimmer(smX, smY, 10000);

        int x = smX + 32;
        int y = smY + 58;
        GameCanvas.drawFrame(x, y, 176, 180, 10000);
        // 物品
        int count = GameWorld.bagItems.size();
        if (count > 0) {
            // Shows up to MAX_ROWS_SHOWN rows from scrollTop, 26 px apart. Six items with
            // scrollTop 0 fill rows 0 to 5.
            for (int i = scrollTop; i < Math.min(scrollTop + MAX_ROWS_SHOWN, count); i++) {

                int row = i - scrollTop;

                GameCanvas.drawListRow(x + 5, y + 10 + 26 * row, 155, 25, 10000);

                if (i == cursor) {
                    GameCanvas.drawListHighlight(x + 5, y + 10 + 26 * row, 155, 25, 10000);
                }
                // Each bag entry is a short pair: item id, then the count shown after "X".
                short[] data = (short[])GameWorld.bagItems.elementAt(i);

                // Items not usable in battle use the second color, as a sign that keyPressed will
                // refuse them.
                int color = GameWorld.items[data[0]].battleUsable != 0 ? 7284483 : 16711680;
                EffectImages.queueTextEffect((byte) 4, GameWorld.items[data[0]].title, x + 10, y + 10 + (26 - GameCanvas.fontHeight) / 2 + 26 * row, Graphics.TOP
                        | Graphics.LEFT,
                        color,
                        10000);
                EffectImages.queueTextEffect((byte) 4, "X" + data[1], x + 10 + 90, y + 10 + (26 - GameCanvas.fontHeight) / 2 + 26 * row, Graphics
                        .TOP |
                        Graphics.LEFT, color,
                        10000);
            }

            GameCanvas.drawScrollBar(x + 176 - 10, y + 10, 156, 6, count, scrollTop, 10000);
        }
        // 描述
        GameCanvas.drawFrame(x, y + 180, 176, 26, 10000);
        // The description box shows the item under the cursor, or a placeholder when the bag is
        // empty.
        GameCanvas.drawWrappedText(count > 0 ? GameWorld.items[((short[])GameWorld.bagItems.elementAt(cursor))[0]].description : "空", 2, x + 10 + 4, y + 180 + 2, 148, 20, 7284483, 10000);

        GameCanvas.drawSoftKeys(smX, smY, true, true, 10000);
    }

    public final void keyPressed(int key) {
        // Key handling depends on the current screen. 53, 50, 56, 52 and 54 are the MIDP
        // number-key codes for 5, 2, 8, 4 and 6. The negative codes are device keys handled
        // alongside them.
        switch (screen) {
            case 4:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        switch (menuCursor) {
                            case MENU_ATTACK:
                                // canAttack gates the basic attack and canUseSkill gates skills,
                                // matching the overlay icons in drawPanel.
                                if (currentUnit.canAttack) {
                                    // A basic attack selects one monster: target mode 2 starts the
                                    // cursor on the first living monster.
                                    mode = 0;
                                    setTargetMode(2);
                                    break;
                                }
                                GameCanvas.showNotice("\u65e0\u6cd5\u653b\u51fb", 1);
                                break;
                            case MENU_SKILL:
                                // With no skills the key does nothing. With skills but canUseSkill
                                // off, a notice is shown instead of the list.
                                if (currentUnit.skillIds != null) {
                                    if (currentUnit.canUseSkill) {
                                        mode = 1;
                                        scrollTop = 0;
                                        cursor = 0;
                                        GameCanvas.scrollOffset = 0;
                                        setNextScreen(5);
                                    } else {
                                        GameCanvas.showNotice("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd", 1);
                                    }
                                }
                                break;
                            case MENU_ITEM:
                                // The item list opens even when the bag is empty. drawItemList
                                // then shows a placeholder, and confirm does nothing.
                                mode = 2;
                                scrollTop = 0;
                                cursor = 0;
                                GameCanvas.scrollOffset = 0;
                                setNextScreen(6);
                                break;
                            // Defend skips target selection and goes straight to the animation
                            // screen.
                            case 3:
                                setIdleAction(currentUnit);
                                setNextScreen(9);
                                break;
                            case MENU_SYSTEM:
                                // Opens the option menu with entries 8 to 16. The battle screen
                                // itself does not change.
                                GameCanvas.optionMenu.open(new short[]{8, 9, 10, 11, 12, 13, 14, 15, 16});
                                break;
                            case 5:
                                // Flee fills the action fields inline with actionType 6 and no
                                // targets.
                                if (canEscape) {
                                    mode = 3;
                                    actor = currentUnit;
                                    actionType = 6;
                                    casterEffectId = 0;
                                    targetEffectId = 0;
                                    unitIndex = 0;
                                    phase = 0;
                                    title = "\u9003\u8dd1";
                                    setNextScreen(9);
                                    break;
                                }
                                GameCanvas.showNotice("\u4e0d\u53ef\u9003\u8dd1", 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // The cursor wraps in both directions: right from 5 goes to 0, and left
                        // from 0 gives (0 + 5) % 6 = 5.
                        menuCursor = (menuCursor + 1) % 6;
                        break;
                    case -3:
                    case 52:
                        menuCursor = (menuCursor + 6 - 1) % 6;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                        // Back to the command menu with the list scrolled back to the top.
                        setNextScreen(4);
                        scrollTop = 0;
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        UnitData skill = GameWorld.skills[currentUnit.skillIds[cursor]];
                        // A skill needs strictly more hp than its hpCost (hp 10 against cost 10 is
                        // refused) and at least its mpCost in mp. The costs are only taken on
                        // screen 7 once a target is confirmed.
                        if (currentUnit.hp <= skill.hpCost) {
                            GameCanvas.showNotice("\u751f\u547d\u503c\u8fc7\u4f4e", 1);
                            break;
                        }
                        if (currentUnit.mp < skill.mpCost) {
                            GameCanvas.showNotice("\u6cd5\u529b\u4e0d\u8db3", 1);
                            break;
                        }
                        // Skills that are not active, or whose actionType is 6, cannot be chosen
                        // from the list.
                        if (skill.active == 0 || skill.actionType == 6) {
                            GameCanvas.showNotice("\u88ab\u52a8\u6280\u80fd", 1);
                            break;
                        }
                        setTargetMode(skill.targetMode);
                        break;
                    }
                    case -2:
                    case 56:
                        if (currentUnit.skillIds != null) {
                            if (cursor < currentUnit.skillIds.length - 1) {
                                cursor++;
                                // Scrolls by one row when the cursor moves past the last visible
                                // row: cursor 6 with scrollTop 0 makes scrollTop 1.
                                if (cursor >= scrollTop + MAX_ROWS_SHOWN) {
                                    scrollTop++;
                                }
                            }
                            GameCanvas.scrollOffset = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (currentUnit.skillIds != null) {
                            if (cursor > 0) {
                                cursor--;
                                if (cursor < scrollTop) {
                                    scrollTop--;
                                }
                            }
                            GameCanvas.scrollOffset = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -7:
                        setNextScreen(4);
                        scrollTop = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Only items marked battleUsable open target selection with their own
                        // targetMode.
                        if (GameWorld.bagItems.size() > 0) {
                            short[] data = (short[]) GameWorld.bagItems.elementAt(cursor);
                            if (GameWorld.items[data[0]].battleUsable == 0) {
                                GameCanvas.showNotice("\u65e0\u6cd5\u4f7f\u7528", 1);
                            } else {
                                setTargetMode(GameWorld.items[data[0]].targetMode);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        // The cursor stops at the last bag entry, and the list scrolls when it
                        // passes the sixth visible row.
                        if (cursor < GameWorld.bagItems.size() - 1) {
                            cursor++;
                            if (cursor >= scrollTop + MAX_ROWS_SHOWN) {
                                scrollTop++;
                            }
                        }
                        GameCanvas.scrollOffset = 0;
                        break;
                    case -1:
                    case 50:
                        if (cursor > 0) {
                            cursor--;
                            if (cursor < scrollTop) {
                                scrollTop--;
                            }
                        }
                        GameCanvas.scrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case -7:
                        // Cancel returns to the screen that opened target selection: 4, 5 or 6.
                        setNextScreen(returnScreen);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm turns the stored mode and cursor into an action, and then screen
                        // 9 plays it.
                        switch (mode) {
                            case 0:
                                // A basic attack hits the monster under the cursor, chosen from
                                // living monsters by setTargetMode and the arrow keys.
                                setupAction(currentUnit, new PlayerCharacter[]{monsters[targetIndex]});
                                break;
                            case 1:
                                // cursor still indexes the skill list from screen 5, so it picks
                                // the skill. Its hp and mp costs are paid here, once the target is
                                // confirmed.
                                setupSkillAction(currentUnit, resolveTargets(targetModeSelected), currentUnit.skillIds[cursor]);
                                currentUnit.hp -= GameWorld.skills[currentUnit.skillIds[cursor]].hpCost;
                                currentUnit.mp -= GameWorld.skills[currentUnit.skillIds[cursor]].mpCost;
                                break;
                            case 2: {
                                // cursor still indexes the bag from screen 6. The item plays
                                // through animation branch 2 with damage formula 4 and a single
                                // hit.
                                short itemId = ((short[]) GameWorld.bagItems.elementAt(cursor))[0];
                                mode = 2;
                                actor = currentUnit;
                                targets = resolveTargets(targetModeSelected);
                                actionId = itemId;
                                actionType = 2;
                                damageFormula = 4;
                                hitCount = 1;
                                casterEffectId = 0;
                                targetEffectId = 0;
                                for (int i = 0; i < buffAmounts.length; i++) {
                                    buffAmounts[i] = 0;
                                }
                                element = 0;
                                power = 0;
                                cureType = GameWorld.items[itemId].cureType;
                                unitIndex = 0;
                                phase = 0;
                                title = GameWorld.items[itemId].title;
                                // 消耗品使用后移除
                                if (GameWorld.items[itemId].reusable == 0) {
                                    // Non-reusable items lose one from their stack when confirmed,
                                    // before the animation plays.
                                    GameWorld.reduceStack(GameWorld.bagItems, itemId, 1);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        setNextScreen(9);
                        break;
                    case -2:
                    case 56: {
                        int current = targetIndex;
                        int next;
                        // Down moves to the next living unit with wraparound. For codes 2 and 4,
                        // if no other unit is alive the cursor stays put.
                        switch (targetModeSelected) {
                            case 2:
                                next = current;
                                for (int i = 1; i < monsterCount; i++) {
                                    // With 3 monsters and the cursor on 2, the loop tries index 0
                                    // and then 1.
                                    int idx = (current + i) % monsterCount;
                                    if (monsters[idx].hp > 0) {
                                        next = idx;
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                next = current;
                                for (int i = 1; i < heroCount; i++) {
                                    int idx = (current + i) % heroCount;
                                    if (heroes[idx].hp > 0) {
                                        next = idx;
                                        break;
                                    }
                                }
                                break;
                            // Code 6 cycles through every heroes slot, downed ones included.
                            case 6:
                                // Code 6 moves one slot forward with wraparound and does not check
                                // hp.
                                next = (current + 1) % heroCount;
                                break;
                            default:
                                next = current;
                                break;
                        }
                        targetIndex = next;
                        break;
                    }
                    case -1:
                    case 50: {
                        int current = targetIndex;
                        int next;
                        switch (targetModeSelected) {
                            case 2:
                                next = current;
                                for (int i = 1; i < monsterCount; i++) {
                                    // Adding the count before subtracting keeps the index
                                    // non-negative: 3 monsters with the cursor on 0 try 2 and then
                                    // 1.
                                    int idx = (monsterCount + current - i) % monsterCount;
                                    if (monsters[idx].hp > 0) {
                                        next = idx;
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                next = current;
                                for (int i = 1; i < heroCount; i++) {
                                    int idx = (heroCount + current - i) % heroCount;
                                    if (heroes[idx].hp > 0) {
                                        next = idx;
                                        break;
                                    }
                                }
                                break;
                            case 6:
                                next = (heroCount + current - 1) % heroCount;
                                break;
                            default:
                                next = current;
                                break;
                        }
                        targetIndex = next;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                // Any key closes the system dialog.
                GameCanvas.dialogClosed = true;
                break;
            case 10:
                if (timer >= 3) {
                    // Each press scans heroes from the start and shows at most one message,
                    // skipping heroes with typeId above 7 or at level 99. The key is ignored until
                    // the message box has slid in (timer 3).
                    int i = 0;
                    // 每次按键显示下一条升级信息
                    while (true) {
                        boolean shown;
                        if (i < heroCount) {
                            if (heroes[i].typeId > 7 || heroes[i].level >= 99) {
                                i++;
                                continue;
                            }
                            // A hero at or above battleFlag with experience pending has that
                            // experience dropped and is told the level cap stops it gaining more.
                            // Heroes with typeId 7 are never capped this way.
                            if (heroes[i].level >= battleFlag && heroes[i].cooldown > 0 && heroes[i].typeId != 7) {
                                heroes[i].cooldown = 0;
                                if (heroes[i].level >= 99) {
                                    i++;
                                    continue;
                                }
                                showMessages(new String[]{heroes[i].typeName + " : \u7b49\u7ea7\u5df2\u8fbe\u4e0a\u9650",
                                        "\u65e0\u6cd5\u83b7\u5f97\u7ecf\u9a8c"});
                                shown = true;
                            } else {
                                // Heroes whose cooldown is still below expToNext have no level-up
                                // and are skipped. The others call learnNewSkill, and a second
                                // line names the skill when it returns something other than -1.
                                if (heroes[i].cooldown < heroes[i].expToNext) {
                                    i++;
                                    continue;
                                }
                                int newSkill = heroes[i].learnNewSkill();
                                String[] lines = new String[newSkill == -1 ? 1 : 2];
                                lines[0] = heroes[i].typeName + "\u5347\u5230" + heroes[i].level + "\u7ea7";
                                if (lines.length > 1) {
                                    lines[1] = heroes[i].typeName + "\u5b66\u4f1a " + GameWorld.skills[newSkill].nameText;
                                }
                                showMessages(lines);
                                shown = true;
                            }
                        } else {
                            shown = false;
                        }
                        // With nothing left to show, the battle leaves for screen 12, except when
                        // battleFlag is below 99, some hero has reached it, and settings report
                        // entry 20 as having some left, in which case addPoint(20) is called and
                        // the screen stays.
                        if (!shown) {
                            boolean atCap = false;
                            if (battleFlag < 99) {
                                for (int j = 0; j < heroCount; j++) {
                                    if (heroes[j].level >= battleFlag && heroes[j].typeId != 7) {
                                        atCap = true;
                                    }
                                }
                            }
                            if (atCap) {
                                if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(20))) {
                                    GameCanvas.addPoint(20);
                                    break;
                                }
                                setNextScreen(12);
                                break;
                            }
                            setNextScreen(12);
                        }
                        break;
                    }
                }
                break;
            case 11:
                // Any key on the defeat message moves on to screen 12, which changes scene.
                setNextScreen(12);
                break;
            default:
                break;
        }
    }

    public final void draw() {
        int x = MapScene.cameraX;
        int y = MapScene.cameraY;
        // A positive shakeTimer counts down one per frame. A negative one keeps shaking without
        // counting down.
        if (MapScene.shakeTimer != 0) {
            if (MapScene.shakeTimer > 0) {
                MapScene.shakeTimer--;
            }
            shake = GameMIDlet.frameCount % 2 == 0 ? 0 : -2;
        }
        // Only the background and units use the shake offset. Damage numbers are drawn at the
        // unshaken y.
        int bgY = y + shake;
        switch (background) {
            case 0:
                EffectImages.queueImageEffect(53, x, bgY, 20, (byte) 0, 5000);
                break;
            case 1:
                EffectImages.queueImageEffect(54, x, bgY, 20, (byte) 0, 5000);
                break;
            case 2:
                EffectImages.queueImageEffect(55, x, bgY, 20, (byte) 0, 5000);
                break;
            case 3:
                EffectImages.queueImageEffect(56, x, bgY, 20, (byte) 0, 5000);
                break;
            case 4:
                EffectImages.queueImageEffect(52, x, bgY, 20, (byte) 0, 5000);
                break;
            default:
                break;
        }
        // Units draw at layer 6000, and effects and particles above them at 6100.
        for (int i = 0; i < monsterCount; i++) {
            monsters[i].draw(x, shake + y, 6000);
        }
        for (int i = 0; i < heroCount; i++) {
            heroes[i].draw(x, shake + y, 6000);
        }
        GameWorld.drawEffects(x, shake + y, 6100);
        GameWorld.drawParticles(x, shake + y, 6100);
        GameWorld.updateParticles(false);
        GameWorld.drawDamageNumbers(x, y, 6000);
        switch (screen) {
            case 5: {
                int smX = MapScene.cameraX;
                int smY = MapScene.cameraY;
                GameCanvas.drawDimmer(smX, smY, 10000);
                int listX = smX + 32;
                int listY = smY + 58;
                GameCanvas.drawFrame(listX, listY, 176, 180, 10000);
                // Screen 5 skill list, laid out like drawItemList. Passive skills and those with
                // actionType 6 use the second color, as keyPressed refuses them.
                if (currentUnit.skillIds != null) {
                    int length = currentUnit.skillIds.length;
                    for (int i = scrollTop; i < Math.min(scrollTop + MAX_ROWS_SHOWN, length); i++) {
                        int row = i - scrollTop;
                        GameCanvas.drawListRow(listX + 5, listY + 10 + row * 26, 155, 25, 10000);
                        if (i == cursor) {
                            GameCanvas.drawListHighlight(listX + 5, listY + 10 + row * 26, 155, 25, 10000);
                        }
                        UnitData skill = GameWorld.skills[currentUnit.skillIds[i]];
                        int color;
                        if (skill.active != 0 && skill.actionType != 6) {
                            color = 7284483;
                        } else {
                            color = 16711680;
                        }
                        EffectImages.queueTextEffect((byte) 4, skill.nameText, listX + 15, listY + 11 + (25 - GameCanvas.fontHeight) / 2 + row * 26, Graphics.TOP | Graphics.LEFT, color, 10000);
                        // A small icon at the right of each row, with the mp cost drawn to its
                        // left only when the cost is above 0.
                        EffectImages.queueScaledImageEffect(205, listX + 155, listY + 11 + (25 - GameCanvas.fontHeight) / 2 + row * 26, 65, 0, 11, 10, 24, (byte) 0, 10000);
                        if (skill.mpCost > 0) {
                            // Anchor 24 is TOP | RIGHT in MIDP Graphics, so the cost is
                            // right-aligned at listX + 144.
                            EffectImages.queueTextEffect((byte) 4, String.valueOf(skill.mpCost), listX + 144,
                                    listY + 11 + (25 - GameCanvas.fontHeight) / 2 + row * 26, 24, color, 10000);
                        }
                    }
                    GameCanvas.drawScrollBar(listX + 176 - 10, listY + 5, 156, 6, length, scrollTop, 10000);
                }
                GameCanvas.drawFrame(listX, listY + 180, 176, 24, 10000);
                // With no skills the description shows a placeholder instead of reading
                // skillIds[cursor].
                GameCanvas.drawWrappedText(currentUnit.skillIds == null ? "\u7a7a" : GameWorld.skills[currentUnit.skillIds[cursor]].descText, 2, listX + 10, listY + 180 + 2, 156, 22, 7284483,
                        10000);
                GameCanvas.drawSoftKeys(smX, smY, true, true, 10000);
                break;
            }
            case 6:
                drawItemList();
                break;
            case 7:
                // Screen 7 markers follow the target mode: 1 and 4 one hero, 2 one monster, 3 all
                // living monsters, 5 all living heroes, 6 one hero, 7 all heroes including downed
                // ones, and 8 every living unit on both sides.
                switch (targetModeSelected) {
                    case 1:
                    case 4:
                        drawUnits(x, y + shake, false, false, false);
                        break;
                    case 2:
                        drawUnits(x, y + shake, true, false, false);
                        break;
                    case 3:
                        drawUnits(x, y + shake, true, true, false);
                        break;
                    case 5:
                        drawUnits(x, y + shake, false, true, false);
                        break;
                    case 6:
                        drawUnits(x, y + shake, false, false, true);
                        break;
                    case 7:
                        drawUnits(x, y + shake, false, true, true);
                        break;
                    case 8:
                        drawUnits(x, y + shake, true, true, false);
                        drawUnits(x, y + shake, false, true, false);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                GameCanvas.drawSystemPanel(x, y, 8001);
                break;
            case 9: {
                int centerX = x + 120;
                int titleY = y + 5;
                // Screen 9 shows the action's title in a 160 px banner centred at the top while
                // the animation plays.
                GameCanvas.drawFrame(centerX - 80, titleY, 160, 30, 6000);
                EffectImages.queueTextEffect((byte) 4, title, centerX, (30 - GameCanvas.fontHeight) / 2 + titleY, Graphics.TOP | Graphics.HCENTER, 7284483, 6000);
                break;
            }
            case 10:
                // Screens 10 and 11 both show msgLines. keyPressed decides what each does next.
                drawMessageBox(x + 120, y + 160, 7000);
                break;
            case 11:
                drawMessageBox(x + 120, y + 160, 7000);
                break;
            default:
                break;
        }
        // The command panel is drawn on every screen, at the bottom edge 320 px below the camera.
        drawPanel(x, y + 320, 8000);
    }

    public final void update() throws IOException {
        // Scripted battle events run first each frame unless paused, so they can change state
        // before the screen logic.
        if (!paused) {
            SceneLoader.runBattleEvents();
        }
        // Applies the screen requested last frame. Changes made below are seen only on the next
        // update.
        if (screen != nextScreen) {
            screen = nextScreen;
        }
        switch (screen) {
            case 0: {
                // 按速度排序行动顺序
                turnOrder = new short[monsterCount + heroCount][2];
                // Screen 0 starts a round: it rebuilds the turn order from current speeds, so
                // speed changes take effect from the next round.
                short[] tmp = new short[2];
                // Each row is {speed, code}. Monsters get code i and heroes get i + 10
                // (HERO_CODE_OFFSET); screens 1 and 3 decode this back into a side and an index.
                for (int i = 0; i < monsterCount; i++) {
                    turnOrder[i][0] = (short) monsters[i].getSpeed();
                    turnOrder[i][1] = (short) i;
                }
                for (int i = 0; i < heroCount; i++) {
                    turnOrder[monsterCount + i][0] = (short) heroes[i].getSpeed();
                    turnOrder[monsterCount + i][1] = (short) (i + HERO_CODE_OFFSET);
                }
                // Insertion sort by speed, fastest first. The strict > keeps equal speeds in
                // insertion order, so on a tie monsters act before heroes. Speeds {5, 9, 5} give
                // the codes 1, 0, 2.
                for (int i = 1; i < turnOrder.length; i++) {
                    // Only rows faster than the one before them are moved. The do-while shifts
                    // slower rows down one place until the right spot is found.
                    if (turnOrder[i][0] > turnOrder[i - 1][0]) {
                        tmp[0] = turnOrder[i][0];
                        tmp[1] = turnOrder[i][1];
                        int j = i - 1;
                        do {
                            turnOrder[j + 1][0] = turnOrder[j][0];
                            turnOrder[j + 1][1] = turnOrder[j][1];
                        } while (--j >= 0 && tmp[0] > turnOrder[j][0]);
                        turnOrder[j + 1][0] = tmp[0];
                        turnOrder[j + 1][1] = tmp[1];
                    }
                }
                // Each round every unit's effect and buff counters drop by one, stopping at 0, and
                // defending and turnFlag are cleared, so a defend lasts until the next round
                // starts.
                turnCount = 0;
                for (int i = 0; i < monsterCount; i++) {
                    monsters[i].turnFlag = false;
                    monsters[i].defending = false;
                    for (int j = 0; j < monsters[i].effects.length; j++) {
                        if (monsters[i].effects[j][0] > 0) {
                            monsters[i].effects[j][0]--;
                        }
                    }
                    for (int j = 0; j < monsters[i].statBuffs.length; j++) {
                        if (monsters[i].statBuffs[j][0] > 0) {
                            monsters[i].statBuffs[j][0]--;
                        }
                    }
                }
                for (int i = 0; i < heroCount; i++) {
                    heroes[i].turnFlag = false;
                    heroes[i].defending = false;
                    for (int j = 0; j < heroes[i].effects.length; j++) {
                        if (heroes[i].effects[j][0] > 0) {
                            heroes[i].effects[j][0]--;
                        }
                    }
                    for (int j = 0; j < heroes[i].statBuffs.length; j++) {
                        if (heroes[i].statBuffs[j][0] > 0) {
                            heroes[i].statBuffs[j][0]--;
                        }
                    }
                }
                setNextScreen(1);
                break;
            }
            case 1:
                // The outcome is checked before every turn, so a side going down mid-round ends
                // the battle at once.
                if (!battleStarted) {
                    battleResult = 0;
                    boolean monstersDown = true;
                    for (int i = 0; i < monsterCount; i++) {
                        if (monsters[i].hp > 0) {
                            monstersDown = false;
                            break;
                        }
                    }
                    boolean heroesDown = true;
                    for (int i = 0; i < heroCount; i++) {
                        if (heroes[i].hp > 0) {
                            heroesDown = false;
                            break;
                        }
                    }
                    // battleResult is -1 when no unit in heroes has hp left, 1 when none in monsters
                    // does, and 0 otherwise. If both sides are down, the heroes check wins.
                    if (heroesDown) {
                        battleResult = -1;
                    } else if (monstersDown) {
                        battleResult = 1;
                    }
                    // Defeat and victory set their message screen and return, which skips the
                    // per-unit updateAction calls for this frame.
                    switch (battleResult) {
                        case -1:
                            // Both defeat paths show the message. Only the battleEnd path plays
                            // the defeat track and stays on screen 11.
                            if (battleEnd) {
                                setNextScreen(11);
                                showMessages(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
                                MusicPlayer.play(MusicPlayer.TRACK_DEFEAT, 1);
                                return;
                            }
                            setNextScreen(11);
                            showMessages(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
                            GameCanvas.changeScene((byte) 22);
                            return;
                        case 0:
                            battleStarted = false;
                            setNextScreen(0);
                            break;
                        case 1:
                            setNextScreen(10);
                            showMessages(new String[]{"\u6218\u6597\u80dc\u5229",
                                    "\u7ecf\u9a8c\u5956\u52b1\uff1a" + calcExp(),
                                    "\u91d1\u94b1\u5956\u52b1\uff1a" + calcGold()});
                            recoverHp();
                            MusicPlayer.play(MusicPlayer.TRACK_VICTORY, 1);
                            return;
                        default:
                            break;
                    }
                    // Once every entry of turnOrder has acted, the screen goes back to 0 for a new
                    // round.
                    if (turnOrder != null) {
                        if (turnCount >= turnOrder.length) {
                            setNextScreen(0);
                            break;
                        }
                        short s = turnOrder[turnCount][1];
                        // Codes of 10 and above decode to a heroes index (code minus 10) and
                        // smaller codes to a monsters index, undoing the encoding from screen 0.
                        currentUnit = s >= HERO_CODE_OFFSET ? heroes[s - HERO_CODE_OFFSET] : monsters[s];
                        currentIndex = s >= HERO_CODE_OFFSET ? s - HERO_CODE_OFFSET : s;
                        // Units downed earlier in the round use up their entry without acting.
                        if (currentUnit.hp <= 0) {
                            endTurn();
                            break;
                        }
                        // Effects are refreshed before the poison check, so poisonDamage reflects
                        // this turn's state.
                        currentUnit.refreshEffects();
                        // Poisoned units pause for 20 frames on screen 2 before
                        // acting, and may be downed during it.
                        if (currentUnit.poisonDamage > 0) {
                            setNextScreen(2);
                            currentUnit.updateStatus();
                            break;
                        }
                        setNextScreen(3);
                    }
                    break;
                }
                return;
            case 2:
                // Screen 2 waits 20 frames, counted from the reset in setNextScreen, and skips the
                // turn if the unit is down by then.
                if (++timer >= 20) {
                    if (currentUnit.hp <= 0) {
                        endTurn();
                        return;
                    }
                    setNextScreen(3);
                }
                break;
            case 3:
                // Units with canMove off lose their turn.
                if (!currentUnit.canMove) {
                    endTurn();
                    return;
                }
                // Units from the heroes array are commanded through the menu; units from monsters
                // choose automatically.
                if (turnOrder[turnCount][1] >= HERO_CODE_OFFSET) {
                    // Heroes get the command menu with the cursor on attack. selectingTarget
                    // highlights their portrait in drawPanel.
                    setNextScreen(4);
                    selectingTarget = true;
                    menuCursor = 0;
                    break;
                }
                // Monster-array units choose at once, and the animation starts next frame.
                chooseAction();
                setNextScreen(9);
                break;
            case 9:
                updateAnimation();
                break;
            case 12:
                // Screen 12 leaves the battle by changing to scene 48.
                GameCanvas.changeScene((byte) 48);
                break;
            default:
                break;
        }
        // Every unit's action state advances each frame after the screen logic, except in frames
        // where a branch above returned early.
        for (int i = 0; i < monsterCount; i++) {
            monsters[i].updateAction();
        }
        for (int i = 0; i < heroCount; i++) {
            heroes[i].updateAction();
        }
    }

    /**
     * Screen that cancel on screen 7 returns to, saved by setTargetMode.
     */
    static int returnScreen;

    /**
     * Four signed stat changes taken from a skill. setupAction and the item path zero them so
     * those actions change no stats.
     */
    byte[] buffAmounts
            = new byte[4];

    protected static final byte TYPE_NONE = 0,
            TYPE_POISON = 1,
            TYPE_HASTE
            = 2,
            TYPE_SHIELD
            = 3,
            TYPE_FIRE
            = 4,
            TYPE_SLOW
            = 5,
            TYPE_ICE
            = 6,
            TYPE_DEBUFF
            = 7,
            TYPE_CURSE
            = 8,
            TYPE_STUN
            = 9,
            TYPE_DRAIN
            = 10,
            TYPE_BUFF
            = 11,
            TYPE_HEAL
            = 12;


    /**
     * Row under the cursor in the skill list or the bag. Screen 7 reads it again on confirm to
     * know which skill or item was chosen, so it must not change between the two screens.
     */
    int cursor;
    int scrollTop;

    /**
     * Set by setupSkillAction for actions 29, 32, 34 and 44, and consumed when the animation ends.
     */
    boolean skillLockPending
            = false;


    /**
     * targetModeSelected is the target mode code chosen on screen 5 or 6, or 2 for a basic attack.
     * targetIndex is the cursor within the side that code selects, or -1 for group modes.
     */
    int targetModeSelected,
            targetIndex;

    // ========== 角色 ==========
    static PlayerCharacter currentUnit;
    /**
     * Index of currentUnit within its own array. Target mode 1 starts the cursor here, and
     * drawPanel highlights this hero portrait.
     */
    int currentIndex;
    boolean selectingTarget;
    int menuCursor;
    String title;
    int cureType;

    /**
     * Kind of pending action as set in this class: 0 basic attack, 1 skill, 2 item, 3 flee, 4
     * defend. updateAnimation checks for 0 for the skill-8 roll and for 1 for the cast pose.
     */
    int mode;
    /**
     * unitIndex is the entry of targets that branches 0 and 1 are playing. phaseTimer is the frame
     * count that ends the action, recomputed by the branch on every frame.
     */
    static int unitIndex,

    //animation
    phaseTimer;
    /**
     * True after startBattle. It keeps screen 1 idle until screen 1's own reset or initBattle
     * clears it.
     */
    static boolean battleStarted;

    /**
     * turnCount is the next entry of turnOrder to act and resets each round. frameLength is the
     * per-target segment length in animation branches 0 and 1.
     */
    int turnCount,

    //visuals
    frameLength;

    /**
     * One {speed, code} row per unit, sorted fastest first on screen 0. Codes of 10 and above are
     * heroes.
     */
    short[][] turnOrder;
}
