/*
 * End-to-end Robolectric tests that drive the game with key events and manual ticks of its canvas,
 * then check scene numbers, bags, gold, levels, save bytes and pixels. The helpers build on one
 * another: key and step feed input, playTo and the fight helpers loop until a scene or state is
 * reached, and newGame, toField, meetBomb and challengeBoss chain them into routes through the
 * shipped maps. Game state is static and shared between tests, so title() returns to the title
 * before each one, and tests restore in finally blocks any data they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import njsggwsc.yyh.GameActivity;
import njsggwsc.yyh.MidpTestRunner;

/**
 * The game's jobs, played through GameActivity as a user does: keys in, ticks of the game loop,
 * then what the game shows and keeps. The loop thread is slowed down so that the test's own
 * ticks drive the game.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
    /**
     * Key codes handed to GameActivity.sendKey. newGame and scriptedIntroRunsToItsEnd also send
     * code 0, which matches none of these, to advance a frame without answering a box.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, MENU = -6, BACK = -7;

    @Before
    public void title() {
        // Robolectric's media player plays the tracks once it knows their length
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // This is set before the first build as well, so the loop thread is slow from its very
        // first frame.
        GameMIDlet.frameDelay = Short.MAX_VALUE;
        // The activity and game are built once per run, and later tests reuse the instance that
        // earlier ones leave behind; exitLeavesTheApp puts it back after clearing it.
        if (GameMIDlet.instance == null) {
            Robolectric.buildActivity(GameActivity.class).setup();
            tick(1);
        }
        // the intro's stars set the normal delay again: wake the loop, untouched, to sleep anew
        GameMIDlet.instance.gameThread.interrupt();
        // Holding the engine's monitor makes the return to the title and the cleared freeze flag a
        // single step for any code that synchronizes on the engine.
        synchronized (canvas()) {
            GameCanvas.openTitle();
            // challengeBoss sets this flag, and clearing it here keeps it from reaching the next
            // test.
            GameWorld.freezeFlag = false;
        }
    }

    static GameCanvas canvas() {
        return GameMIDlet.instance.engine;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each call runs one frame on the test thread, whatever the slowed loop thread is
            // doing.
            canvas().tick();
        }
    }

    static void key(int k) {
        GameActivity.sendKey(k, true);
        GameActivity.sendKey(k, false);
        tick(1);
    }

    static boolean busy() {
        // True while a dialog or notice is open, or while the game is in scene 45 or 53, which the
        // intro test records as its cg and choice scenes; playTo and newGame answer all of these
        // with OK.
        return GameCanvas.dialogLines != null || !GameCanvas.notices.isEmpty() || GameCanvas.currentScene == 45 || GameCanvas.currentScene == 53;
    }

    /** Ticks until the scene is reached, closing every box on the way with OK. */
    static void playTo(int scene, int ticks) {
        // The loop goes on while the scene differs or a dialog or notice is still open, so
        // reaching the scene with a box on top does not count. If the ticks run out first, the
        // assertion after the loop fails.
        for (int i = 0; i < ticks && (GameCanvas.currentScene != scene || GameCanvas.dialogLines != null || !GameCanvas.notices.isEmpty()); i++) {
            if (busy()) {
                key(OK);
            } else {
                tick(1);
            }
        }
        assertEquals(scene, GameCanvas.currentScene);
    }

    static Sprite player() {
        return GameWorld.npcs[GameWorld.selectedNpcIndex];
    }

    static boolean still() {
        // A walk counts as over when the sprite stands at its target with posY one pixel below
        // moveToY; step() relies on this to know that a tile is done.
        return player().posX == player().moveToX && player().posY == player().moveToY + 1;
    }

    /** One tile: the key is held for a tick, then the walk ends on the next cell. */
    static void step(int k, int times) {
        for (int t = 0; t < times; t++) {
            GameActivity.sendKey(k, true);
            tick(1);
            GameActivity.sendKey(k, false);
            // At least two ticks pass before still() is checked, so a walk that has not started
            // moving is not taken for a finished one; 40 ticks bound a step that is blocked.
            for (int i = 0; i < 40 && (i < 2 || !still()); i++) {
                tick(1);
            }
        }
    }

    static void newGame() {
        assertEquals(GameCanvas.SCENE_TITLE, GameCanvas.currentScene);
        key(OK);
        // From the title, the first OK starts a new game, and the intro runs until scene 7, the
        // scene finishBattle treats as the map, appears.
        playTo(7, 200);
        // eventStates[1] turns nonzero once the opening script is done. Up to 400 presses answer
        // its boxes with OK and otherwise just advance frames.
        for (int i = 0; i < 400 && SceneLoader.eventStates[1] == 0; i++) {
            key(busy() ? OK : 0);
        }
        tick(5);
    }

    static int partyHero() {
        return GameWorld.partyIds[0];
    }

    /** From the start of map 67 to map 68 through the exit event at its east edge. */
    static void toField() {
        // From the start position of map 67, seven tiles down and then fourteen right reach the
        // exit event.
        step(DOWN, 7);
        step(RIGHT, 14);
        // Scene 15 comes first, then playTo waits for the map scene on the new map.
        for (int i = 0; i < 50 && GameCanvas.currentScene != 15; i++) {
            tick(1);
        }
        playTo(7, 300);
        assertEquals(68, GameWorld.mapId);
    }

    /** Waits on map 68 beside the patrolling bomb until it catches the player. */
    static void meetBomb() {
        toField();
        // Five tiles down and one right put the player where the patrolling bomb reaches him; up
        // to 600 frames pass until the battle scene 23 opens.
        step(DOWN, 5);
        step(RIGHT, 1);
        for (int i = 0; i < 600 && GameCanvas.currentScene != 23; i++) {
            tick(1);
        }
        assertEquals(23, GameCanvas.currentScene);
    }

    /** Makes the team strong enough to win every battle of the shipped data. */
    static void train() {
        for (int i = 0; i < GameWorld.battleTeamIds.length; i++) {
            // Only heroes in the battle team go up to level 20; the others keep their level.
            GameWorld.heroes[GameWorld.battleTeamIds[i]].levelUpTo(20);
        }
    }

    /** Picks the first command and target with OK until the battle ends. */
    static void fight() {
        fightWhile(() -> GameCanvas.currentScene == 23);
    }

    /** Picks the first command and target with OK while going holds. */
    static void fightWhile(java.util.function.BooleanSupplier going) {
        // 4000 rounds bound a battle that never ends. Screen 9, which command() reaches once a
        // command is accepted, only gets ticks; every other screen gets OK.
        for (int i = 0; i < 4000 && going.getAsBoolean(); i++) {
            if (BattleScene.screen == 9) {
                tick(1);
            } else {
                key(OK);
            }
        }
    }

    @Test
    public void startShowsTitle() {
        tick(1);
        Bitmap screen = GameActivity.screenshot();
        assertEquals(GameCanvas.SCENE_TITLE, GameCanvas.currentScene);
        assertEquals("\u65b0\u6e38\u620f", GameCanvas.LABELS[GameCanvas.menuIds[GameCanvas.cursor]]);
        assertEquals(0xFF000000 | GameCanvas.PAPER, screen.getPixel(30, 60));
        assertEquals(0xFF000000 | GameCanvas.MARK, screen.getPixel(25, 70));
    }

    @Test
    public void newGameShowsPlayerOnFirstMap() {
        newGame();
        assertEquals(67, GameWorld.mapId);
        assertTrue(player().visible);
        Bitmap screen = GameActivity.screenshot();
        int x = player().posX - MapScene.cameraX + 8, y = player().posY - MapScene.cameraY - 8;
        assertTrue(screen.getPixel(x, y) != screen.getPixel(x + 60, y));
    }

    @Test
    public void walkMovesBlocksAndCameraFollows() {
        newGame();
        int x = player().posX;
        step(RIGHT, 4);
        assertEquals(x + 64, player().posX);
        assertEquals(16, MapScene.cameraX);
        int y = player().posY;
        step(UP, 3);
        // the villager stands two tiles up
        assertEquals(y - 16, player().posY);
        step(LEFT, 20);
        // a wall runs along the west edge
        assertEquals(16, player().posX);
        assertEquals(0, MapScene.cameraX);
    }

    @Test
    public void scriptedStepsEndAndUnknownPlacedIdsDrawNothing() {
        newGame();
        // the villager, drawn from a sheet and not a model, walks a cell down
        Sprite villager = GameWorld.npcs[1];
        int y = villager.posY;
        villager.startWalk(false, 1);
        for (int i = 0; i < 60 && villager.isWaiting; i++) {
            tick(1);
        }
        assertTrue(!villager.isWaiting);
        assertEquals(y + 16, villager.posY);
        short[][] placed = MapScene.collisionLayer;
        try {
            MapScene.collisionLayer = java.util.Arrays.copyOf(placed, placed.length + 1);
            MapScene.collisionLayer[placed.length] = new short[] {10, (short) player().posX, (short) player().posY, 0};
            tick(1);
        } finally {
            MapScene.collisionLayer = placed;
        }
    }

    @Test
    public void talkOpensAndClosesSpeechBox() {
        newGame();
        step(RIGHT, 4);
        step(UP, 1);
        key(OK);
        tick(2);
        assertEquals("\u6751\u6c11", GameCanvas.dialogName);
        key(OK);
        assertNull(GameCanvas.dialogLines);
    }

    @Test
    public void scriptedIntroRunsToItsEnd() {
        assertEquals(GameCanvas.SCENE_TITLE, GameCanvas.currentScene);
        key(OK);
        boolean cg = false, stars = false, choice = false, aside = false, jump = false;
        for (int i = 0; i < 600 && SceneLoader.eventStates[1] == 0; i++) {
            // Each flag is set once its scene or state has been seen at any point during the
            // intro; jump watches the fifth sprite's action state.
            jump |= GameWorld.npcs != null && GameWorld.npcs.length > 4 && GameWorld.npcs[4].actionState == 2;
            cg |= GameCanvas.currentScene == 45;
            stars |= GameCanvas.currentScene == 50;
            choice |= GameCanvas.currentScene == 53;
            aside |= !GameCanvas.notices.isEmpty();
            key(busy() ? OK : 0);
        }
        assertTrue(cg && stars && choice && aside && jump);
        assertEquals(2, GameWorld.battleTeamIds.length);
        assertEquals(0, GameWorld.barVelocity);
        assertTrue(!GameWorld.npcs[4].visible);
        assertEquals(7, GameCanvas.currentScene);
    }

    @Test
    public void scriptRewardsReachBagsGoldTasksAndTeam() {
        newGame();
        assertEquals(200, GameWorld.gold);
        assertEquals(3, GameWorld.findStackValue(GameWorld.bagItems, 0));
        assertEquals(1, GameWorld.findStackValue(GameWorld.bagSkills, 0));
        assertNotNull(GameWorld.getTaskIds());
        assertEquals(2, GameWorld.battleTeamIds[1]);
    }

    @Test
    public void exitEventChangesMap() {
        newGame();
        toField();
        assertEquals(32, player().posX);
    }

    @Test
    public void bombBattleIsWonForExperienceAndGold() {
        newGame();
        train();
        meetBomb();
        PlayerCharacter hero = GameWorld.heroes[partyHero()];
        // Level and experience are folded into one number, so a level-up that lowers cooldown
        // still counts as a gain. For example, level 20 with cooldown 50 gives 2000050, and level
        // 21 with cooldown 0 gives 2100000.
        int exp = hero.cooldown + hero.level * 100000, gold = GameWorld.gold;
        for (int i = 0; i < 300 && BattleScene.screen != 4; i++) {
            tick(1);
        }
        // Four RIGHT presses move the command cursor to an entry that opens screen 8. BACK must
        // return to the command bar with GameCanvas.menu at 0, and four LEFT presses bring the
        // cursor back to the first command so that fight() attacks.
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        key(OK);
        tick(1);
        assertEquals(8, BattleScene.screen);
        key(BACK);
        tick(1);
        assertEquals(4, BattleScene.screen);
        assertEquals(0, GameCanvas.menu);
        for (int i = 0; i < 4; i++) {
            key(LEFT);
        }
        fight();
        playTo(7, 200);
        assertTrue(GameWorld.gold > gold);
        assertTrue(hero.cooldown + hero.level * 100000 > exp);
    }

    /** Walks around the bombs of map 68 to the boss and talks to it: a scripted battle. */
    static void challengeBoss(boolean lose) {
        toField();
        // The flag is set before the walk through the bombs' area; title() clears it again for the
        // next test.
        GameWorld.freezeFlag = true;
        step(DOWN, 13);
        step(RIGHT, 13);
        step(DOWN, 1);
        if (lose) {
            // Every hero is at zero hp before the boss is met, so the scripted battle is lost;
            // otherwise train() makes it winnable.
            for (int i = 0; i < GameWorld.heroes.length; i++) {
                GameWorld.heroes[i].hp = 0;
            }
        } else {
            train();
        }
        // After the walk, OK talks to the boss, and the talk opens the battle scene.
        key(OK);
        playTo(23, 100);
    }

    /** Picks the first command and target with OK until the battle is over and the map is back. */
    static void finishBattle() {
        for (int i = 0; i < 4000 && GameCanvas.currentScene != 7; i++) {
            // OK is pressed only while a command is awaited in battle. Every other frame only
            // ticks, including screen 9 and the scenes between the battle and the map.
            if (GameCanvas.currentScene == 23 && BattleScene.screen != 9) {
                key(OK);
            } else {
                tick(1);
            }
        }
    }

    @Test
    public void scriptedBattleMayBeLostBackOnMap() {
        newGame();
        challengeBoss(true);
        finishBattle();
        // The defeat notice can appear a few frames after the map returns.
        for (int i = 0; i < 50 && GameCanvas.notices.isEmpty(); i++) {
            tick(1);
        }
        assertEquals(7, GameCanvas.currentScene);
        assertEquals(68, GameWorld.mapId);
        assertEquals("0\u6253\u8f93\u4e86\uff0c\u56de\u6751\u91cc\u4f11\u606f\u4e00\u4e0b\u518d\u6765\u5427\u3002", GameCanvas.notices.firstElement());
    }

    @Test
    public void bossRewardsEquipmentAndTaskItemAndEndsTask() {
        newGame();
        challengeBoss(false);
        waitForCommand();
        // Entry 5 is the command fleeLeavesAMapBattle uses to flee. In this scripted battle it
        // only yields a notice, and the next OK returns to the command bar.
        for (int i = 0; i < 6 && BattleScene.instance.menuCursor != 5; i++) {
            key(RIGHT);
        }
        key(OK);
        assertEquals("1\u4e0d\u53ef\u9003\u8dd1", GameCanvas.notices.lastElement());
        key(OK);
        assertEquals(4, BattleScene.screen);
        PlayerCharacter boss = BattleScene.monsters[0];
        // casts counts only real casts, because a hero without skill 17 defends instead. After
        // every turn the boss must carry no poison counter in effects[2][0].
        for (int casts = 0; casts < 3; ) {
            casts += castOrDefend(17) ? 1 : 0;
            waitForCommand();
            assertEquals(0, boss.effects[2][0]);
        }
        finishBattle();
        // eventStates[10] turns nonzero once the boss's closing script has run; until then its
        // boxes are answered with OK.
        for (int i = 0; i < 300 && SceneLoader.eventStates[10] == 0; i++) {
            key(busy() ? OK : 0);
        }
        assertEquals(1, GameWorld.findStackValue(GameWorld.bagEquips, 2));
        assertEquals(1, GameWorld.findStackValue(GameWorld.bagSkills, 1));
        assertNull(GameWorld.getTaskIds());
    }

    /** Ticks until the command bar asks the next hero for a command. */
    static void waitForCommand() {
        // The loop also stops if the battle scene closes, so the assertion reports that rather
        // than a timeout.
        for (int i = 0; i < 600 && GameCanvas.currentScene == 23 && BattleScene.screen != 4; i++) {
            tick(1);
        }
        assertEquals(4, BattleScene.screen);
    }

    /** Gives the next command of the bar: 0 attack, 1 skill, 2 item, 3 defend; first entry and target. */
    static void command(int index) {
        command(index, 0);
    }

    /** The same with the entry of the skill or item list below the first. */
    static void command(int index, int entry) {
        waitForCommand();
        // Up to six RIGHT presses move the command cursor to index.
        for (int i = 0; i < 6 && BattleScene.instance.menuCursor != index; i++) {
            key(RIGHT);
        }
        key(OK);
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        // Up to three OKs confirm a list entry and then a target, stopping as soon as screen 9
        // shows that the command was taken.
        for (int i = 0; i < 3 && BattleScene.screen != 9; i++) {
            key(OK);
        }
    }

    /** The hero on turn casts skill on the first target when it knows it, else defends. */
    static boolean castOrDefend(int skill) {
        waitForCommand();
        byte[] skills = BattleScene.currentUnit.skillIds;
        // The entry is the skill's position in the hero's list, which command() turns into that
        // many DOWN presses. For skills {3, 17}, skill 17 is entry 1, so one DOWN is pressed.
        for (int entry = 0; entry < skills.length; entry++) {
            if (skills[entry] == skill) {
                command(1, entry);
                return true;
            }
        }
        command(3);
        return false;
    }

    static int partyMp() {
        int mp = 0;
        // The sum covers only the heroes in the battle team.
        for (int i = 0; i < GameWorld.battleTeamIds.length; i++) {
            mp += GameWorld.heroes[GameWorld.battleTeamIds[i]].mp;
        }
        return mp;
    }

    @Test
    public void battleCommandsSpendItemsAndMagic() {
        newGame();
        train();
        meetBomb();
        command(2);
        assertEquals(9, BattleScene.screen);
        // The item command used the first bag item, so its stack goes from the 3 that newGame
        // leaves to 2.
        assertEquals(2, GameWorld.findStackValue(GameWorld.bagItems, 0));
        command(3);
        assertEquals(9, BattleScene.screen);
        // the poison mist lands on an ordinary monster, hurts it on its turns and runs out
        PlayerCharacter poisoned = null;
        // Up to 20 rounds: each hero casts the mist or defends, and after each turn every monster
        // is scanned for a running poison counter.
        for (int i = 0; i < 20 && poisoned == null; i++) {
            castOrDefend(17);
            waitForCommand();
            for (int j = 0; j < BattleScene.monsterCount; j++) {
                poisoned = BattleScene.monsters[j].effects[2][0] > 0 ? BattleScene.monsters[j] : poisoned;
            }
        }
        assertTrue(poisoned.typeId > 27);
        int hp = poisoned.hp;
        // Defending for up to ten turns lets the counter run down to 0, and the hp saved before
        // shows that the poison did damage on the way.
        for (int i = 0; i < 10 && poisoned.effects[2][0] > 0; i++) {
            command(3);
            waitForCommand();
        }
        assertEquals(0, poisoned.effects[2][0]);
        assertTrue(poisoned.hp < hp);
        int mp = partyMp();
        // command(1) casts the first skill of the hero on turn, which must cost the party some mp.
        command(1);
        assertEquals(9, BattleScene.screen);
        assertTrue(partyMp() < mp);
    }

    @Test
    public void skillListRefusesInactiveSkillsAndGroupSkillsFitASmallParty() {
        newGame();
        train();
        meetBomb();
        UnitData heal = GameWorld.skills[16];
        short active = heal.active, target = heal.targetMode;
        try {
            // With active at 0 the skill is refused when chosen: the battle stays on screen 5 and
            // a notice is added instead of a target being asked for.
            heal.active = 0;
            castOrDefend(16);
            assertEquals(5, BattleScene.screen);
            assertEquals("1\u88ab\u52a8\u6280\u80fd", GameCanvas.notices.lastElement());
            heal.active = active;
            // the whole own side: two heroes in three slots
            heal.targetMode = 7;
            // OK now confirms the same skill in target mode 7, and screen 9 shows that it was
            // accepted.
            for (int i = 0; i < 3 && BattleScene.screen != 9; i++) {
                key(OK);
            }
            assertEquals(9, BattleScene.screen);
            waitForCommand();
        } finally {
            // The shared skill data is restored even when an assertion fails, since later tests
            // use the same table.
            heal.active = active;
            heal.targetMode = target;
        }
    }

    @Test
    public void unitsStartFullAndKeepBonusesWhenTheyLevelUp() {
        ActorTemplate sword = GameWorld.equips[0];
        short bonus = sword.hp;
        try {
            // A temporary bonus of 30 hp goes on the first equipment; a new unit of type 28 must
            // still start with hp equal to whatever getMaxHp reports.
            sword.hp = 30;
            PlayerCharacter frog = new PlayerCharacter(28);
            assertEquals(frog.getMaxHp(), frog.hp);
        } finally {
            sword.hp = bonus;
        }
        PlayerCharacter hero = new PlayerCharacter(1), twin = new PlayerCharacter(1);
        // After learnNewSkill, the hero's evade must equal that of a twin raised one level, plus
        // the 3 added by hand. So the growth it applies matches a level-up and keeps the earlier
        // bonus.
        hero.baseEvade += 3;
        hero.learnNewSkill();
        twin.levelUpTo(twin.level + 1);
        assertEquals(twin.baseEvade + 3, hero.baseEvade);
    }

    @Test
    public void fleeLeavesAMapBattle() {
        newGame();
        meetBomb();
        int gold = GameWorld.gold;
        // Fleeing must return to map 68 with gold unchanged.
        command(5);
        playTo(7, 600);
        assertEquals(68, GameWorld.mapId);
        assertEquals(gold, GameWorld.gold);
    }

    @Test
    public void defeatEndsInGameOverThenTitle() {
        newGame();
        // Every hero is at zero hp before the bomb's battle, so it ends in scene 22, and one OK
        // leads from there to the title.
        for (int i = 0; i < GameWorld.heroes.length; i++) {
            GameWorld.heroes[i].hp = 0;
        }
        meetBomb();
        fight();
        assertEquals(22, GameCanvas.currentScene);
        key(OK);
        assertEquals(GameCanvas.SCENE_TITLE, GameCanvas.currentScene);
    }

    @Test
    public void fieldMenuUsesItemEquipsAndShowsTasks() {
        newGame();
        PlayerCharacter hero = GameWorld.heroes[partyHero()];
        hero.hp = 1;
        // MENU and three OKs on the first entries use item 0 on the party hero, which has 1 hp.
        // The heal must raise that hp and take one from the stack of 3.
        key(MENU);
        key(OK);
        key(OK);
        key(OK);
        playTo(7, 50);
        assertTrue(hero.hp > 1);
        assertEquals(2, GameWorld.findStackValue(GameWorld.bagItems, 0));
        key(BACK);
        key(BACK);
        // One piece of equipment 0 goes straight into the bag. Then the second menu entry, two
        // OKs, four DOWN presses and an OK equip it.
        GameWorld.addItemStack(GameWorld.bagEquips, GameWorld.equips, 0, 1, false);
        int attack = hero.getAttack();
        key(MENU);
        key(DOWN);
        key(OK);
        key(OK);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(OK);
        // equips[0].flags is used as the slot index, and a value of 0 in that slot means equipment
        // 0 is worn.
        assertEquals(0, hero.equipped[GameWorld.equips[0].flags]);
        assertTrue(hero.getAttack() > attack);
        key(BACK);
        // Three DOWN presses from the equipment entry reach the task list, which must hold exactly
        // one task.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(OK);
        assertEquals(GameCanvas.M_TASKS, GameCanvas.menu);
        assertEquals(1, GameWorld.getTaskIds().length);
    }

    /** Talks to the merchant and picks a choice of the shop list. */
    static void shop(int choice) {
        // Seven tiles right of the start put the player in front of the merchant; OK talks, and
        // scene 53 is the choice list where choice picks the shop mode.
        step(RIGHT, 7);
        key(OK);
        playTo(53, 50);
        for (int i = 0; i < choice; i++) {
            key(DOWN);
        }
        key(OK);
        tick(3);
    }

    @Test
    public void shopBuysAndSellsAndRefusesTooLittleGold() {
        newGame();
        shop(0);
        assertEquals(GameCanvas.M_BUY, GameCanvas.menu);
        // The first item costs 20, so gold goes from 200 to 180 and the stack from 3 to 4.
        key(OK);
        assertEquals(180, GameWorld.gold);
        assertEquals(4, GameWorld.findStackValue(GameWorld.bagItems, 0));
        while (!GameCanvas.notices.isEmpty()) {
            key(OK);
        }
        // With gold at 10, the same purchase must leave gold and stack unchanged and add the
        // refusal notice.
        GameWorld.gold = 10;
        key(OK);
        assertEquals(10, GameWorld.gold);
        assertEquals(4, GameWorld.findStackValue(GameWorld.bagItems, 0));
        assertEquals("1\u91d1\u94b1\u4e0d\u8db3", GameCanvas.notices.lastElement());
        playTo(7, 100);
        key(BACK);
        playTo(7, 50);
        // One step left, so that the walk right in shop() ends in front of the merchant again.
        step(LEFT, 1);
        shop(2);
        assertEquals(GameCanvas.M_SELL, GameCanvas.menu);
        // Selling the item returns 10, so gold goes from 10 to 20 and the stack from 4 to 3.
        key(OK);
        assertEquals(20, GameWorld.gold);
        assertEquals(3, GameWorld.findStackValue(GameWorld.bagItems, 0));
    }

    /** Saves the game from the field menu, then goes back to the title. */
    static void saveToTitle() {
        key(MENU);
        // Five DOWN presses from the first field menu entry reach the save entry.
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(OK);
        assertEquals("1\u5b58\u6863\u6210\u529f", GameCanvas.notices.firstElement());
        playTo(7, 50);
        // Two DOWN presses and an OK pick the entry that returns to the title.
        key(DOWN);
        key(DOWN);
        key(OK);
        assertEquals(GameCanvas.SCENE_TITLE, GameCanvas.currentScene);
    }

    @Test
    public void savedGameLoadsFromTitle() {
        newGame();
        step(DOWN, 2);
        int x = player().posX, y = player().posY;
        GameWorld.heroes[partyHero()].levelUpTo(5);
        saveToTitle();
        // On the title, DOWN selects the second entry, which loads the saved game.
        key(DOWN);
        key(OK);
        playTo(7, 300);
        assertEquals(67, GameWorld.mapId);
        assertEquals(x, player().posX);
        assertEquals(y, player().posY);
        assertEquals(200, GameWorld.gold);
        assertEquals(3, GameWorld.findStackValue(GameWorld.bagItems, 0));
        assertEquals(5, GameWorld.heroes[partyHero()].level);
        assertEquals(1, SceneLoader.eventStates[1]);
    }

    /**
     * Opens the payment stand-ins (signed app, HTTP through the billing stand-in) and gives the
     * carrier channel its settings (meta-data; null as shipped: none).
     * Robolectric starts each test with a new window manager, but the activity kept from an
     * earlier test still adds its dialogs to its own: removals must find them there.
     */
    static void carrierSettings(android.os.Bundle meta) throws java.io.IOException {
        android.app.Activity activity = org.meteoroid.core.AppManager.getActivity();
        org.robolectric.util.ReflectionHelpers.setStaticField(android.view.WindowManagerGlobal.class,
                "sDefaultWindowManager", org.robolectric.util.ReflectionHelpers.getField(activity.getWindowManager(), "mGlobal"));
        me.gall.totalpay.android.PayTestSupport.openStandIns(activity);
        org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
    }

    static android.os.Bundle carrierMeta(int point) {
        android.os.Bundle meta = new android.os.Bundle();
        // Every key is built from the point number. For point 10, the pay code key ends in 10, its
        // value is the app id followed by 10, and the price is 200.
        meta.putString("MM_APPID", "300008");
        meta.putString("MM_APPKEY", "test-key");
        meta.putString("MM_PAYCODE_" + point, "300008" + point);
        meta.putInt("TP_PRICE_" + point, 200);
        return meta;
    }

    /**
     * Buys the point on screen against the billing stand-ins; where the carrier is configured
     * (dialogs), clicks through its purchase and result dialogs. Returns once the outcome is shown.
     */
    static void buyOfferedPoint(boolean dialogs) throws Exception {
        key(OK);
        // Five rounds alternate between draining the main looper and waiting up to 20 s on an
        // empty task sent through submitTask, so that work passed between the main thread and the
        // payment tasks can settle before any dialog is clicked.
        for (int i = 0; i < 5; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            me.gall.totalpay.android.AndroidUtils.submitTask(new Runnable() {
                public void run() {
                }
            }).get(20, java.util.concurrent.TimeUnit.SECONDS);
        }
        if (dialogs) {
            me.gall.totalpay.android.PayTestSupport.click("\u786e \u8ba4 \u652f \u4ed8");
            me.gall.totalpay.android.PayTestSupport.click("\u786e \u5b9a");
        }
        // offered back at -1 means that no point is on offer any more.
        assertEquals(-1, PayPointScreen.offered);
    }

    /** Offers point 10 at the stone and buys it through the configured carrier channel. */
    static int buyPoint10() throws Exception {
        carrierSettings(carrierMeta(10));
        newGame();
        // Four tiles right and four down stand before the stone, and OK there offers point 10.
        step(RIGHT, 4);
        step(DOWN, 4);
        key(OK);
        playTo(7, 50);
        // The point's index in the settings list is also its index in PayPointScreen.saveBytes.
        int index = GameCanvas.settings.indexOfItem(10);
        assertEquals(index, PayPointScreen.offered);
        buyOfferedPoint(true);
        return index;
    }

    @Test
    public void payPointIsRefusedAndStaysLocked() throws Exception {
        try {
            int index = buyPoint10();
            // A refused purchase leaves the save byte at 0 and gold at 200.
            assertEquals(0, PayPointScreen.saveBytes[index]);
            assertEquals("1\u8d2d\u4e70\u672a\u5b8c\u6210", GameCanvas.notices.firstElement());
            playTo(7, 100);
            assertEquals(200, GameWorld.gold);
        } finally {
            me.gall.totalpay.android.PayTestSupport.closeStandIns();
        }
    }

    @Test
    public void payPointUnlocksWhenPaid() throws Exception {
        try {
            standin.LocalBillingServer.setPaid(true);
            int index = buyPoint10();
            assertEquals(1, PayPointScreen.saveBytes[index]);
            assertEquals("1\u8d2d\u4e70\u6210\u529f", GameCanvas.notices.firstElement());
            // the stone gives its reward once
            playTo(7, 100);
            // The paid stone adds 500, so gold goes from 200 to 700; a second talk must leave it
            // at 700.
            assertEquals(700, GameWorld.gold);
            key(OK);
            playTo(7, 100);
            assertEquals(700, GameWorld.gold);
        } finally {
            // The save byte is cleared so that later tests find the point locked again.
            PayPointScreen.saveBytes[GameCanvas.settings.indexOfItem(10)] = 0;
            me.gall.totalpay.android.PayTestSupport.closeStandIns();
        }
    }

    /** Wins a map battle with the party at the level cap until point 20 is offered. */
    static void reachLevelCap() {
        newGame();
        train();
        for (int i = 0; i < GameWorld.battleTeamIds.length; i++) {
            // Every hero in the battle team is raised to level 31, above what train() gives.
            GameWorld.heroes[GameWorld.battleTeamIds[i]].levelUpTo(31);
        }
        meetBomb();
        int index = GameCanvas.settings.indexOfItem(20);
        // The battle goes on with OK until point 20 is offered, and the assertion fails if 4000
        // rounds pass first.
        fightWhile(() -> PayPointScreen.offered != index);
        assertEquals(index, PayPointScreen.offered);
    }

    @Test
    public void levelCapStaysAsShipped() throws Exception {
        try {
            carrierSettings(null);
            reachLevelCap();
            buyOfferedPoint(false);
            assertEquals("1\u8d2d\u4e70\u672a\u5b8c\u6210", GameCanvas.notices.firstElement());
            // battleFlag holds the level cap, and it stays at 31 when the purchase does not
            // complete.
            assertEquals(31, BattleScene.battleFlag);
        } finally {
            me.gall.totalpay.android.PayTestSupport.closeStandIns();
        }
    }

    @Test
    public void boughtPointLiftsLevelCapAcrossSaves() throws Exception {
        try {
            standin.LocalBillingServer.setPaid(true);
            carrierSettings(carrierMeta(20));
            reachLevelCap();
            buyOfferedPoint(true);
            assertEquals(BattleScene.MAX_LEVEL, BattleScene.battleFlag);
            finishBattle();
            playTo(7, 100);
            saveToTitle();
            // a new start: the cap comes from the saved game
            BattleScene.battleFlag = 31;
            key(DOWN);
            key(OK);
            playTo(7, 300);
            assertEquals(BattleScene.MAX_LEVEL, BattleScene.battleFlag);
            PlayerCharacter hero = GameWorld.heroes[partyHero()];
            // The hero is one experience point short of the next level, so the next battle lifts
            // it to 32, above the old cap of 31.
            hero.cooldown = hero.expToNext - 1;
            for (int i = 0; i < 600 && GameCanvas.currentScene != 23; i++) {
                tick(1);
            }
            fight();
            assertEquals(32, hero.level);
        } finally {
            // Cap and save byte are put back so that later tests start as shipped.
            BattleScene.battleFlag = 31;
            PayPointScreen.saveBytes[GameCanvas.settings.indexOfItem(20)] = 0;
            me.gall.totalpay.android.PayTestSupport.closeStandIns();
        }
    }

    @Test
    public void settingsChangeMusicVolume() {
        // From the title, two DOWN presses and an OK open the settings. Volume moves in steps of
        // 10 capped at 100: for example 50 becomes 60 and then 40 after two LEFT presses.
        key(DOWN);
        key(DOWN);
        key(OK);
        int volume = MusicPlayer.volume;
        key(RIGHT);
        assertEquals(Math.min(100, volume + 10), MusicPlayer.volume);
        key(LEFT);
        key(LEFT);
        assertEquals(volume - 10, MusicPlayer.volume);
    }

    @Test
    public void exitLeavesTheApp() {
        GameMIDlet midlet = GameMIDlet.instance;
        android.app.Activity activity = org.meteoroid.core.AppManager.getActivity();
        key(UP);
        // Only the press is sent and no tick runs, so the exit takes effect on the key event
        // itself.
        GameActivity.sendKey(OK, true);
        assertNull(GameMIDlet.instance);
        assertTrue(activity.isFinishing());
        // The tests after this one go on with the same game and activity.
        GameMIDlet.instance = midlet;
        // mFinished is cleared by reflection so that the activity no longer reports that it is
        // finishing.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mFinished", false);
    }
}
