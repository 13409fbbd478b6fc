/*
 * Runs the game one tick at a time. On the first tick it builds the data tables and opens the
 * title. After that, each tick applies the scene asked for through changeScene, moves the notice
 * queue and any waiting script callback along, and updates the current scene. Keys go to one
 * consumer at a time, in a fixed order: a pay-point offer, then the notice queue, then the speech
 * box, then an open menu, and only then the scene. The menus share static state (kind, ids,
 * cursor, chosen hero, shop mode), so the bag, hero pick, equipment, shop and volume screens can
 * hand off to each other. paint only queues frames, rows and text by layer, and drawQueue sorts
 * and draws them at the end of the frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas GameMIDlet ticks: loads the tables, runs the scene the game switches to with
 * changeScene (1 title, 7 map, 15 loading, 22 game over, 23 battle, 45 CG text, 48 leave battle,
 * 50 stars, 53 choice) and draws the boxes, notices and menus over it. Everything on screen goes
 * through the EffectImages queue, which paint drains in depth order every frame.
 */
public final class GameCanvas extends Canvas {
    static final byte SCENE_TITLE = 1;
    /**
     * Packed RGB colours used by the helpers at the end of the class for text, frame fill, frame
     * edge, list rows and the cursor highlight.
     */
    static final int TEXT = 7284483, PAPER = 15786160, EDGE = 7545856, ROW = 14995600, MARK = 16750848;
    /** Labels of the menus by id: the title, field and battle option menus list some of them. */
    static final String[] LABELS = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u7269\u54c1", "\u88c5\u5907", "\u5b58\u6863", null, null, null,
            "\u7ee7\u7eed\u6218\u6597", "\u72b6\u6001", "\u6280\u80fd", "\u4efb\u52a1", "\u97f3\u4e50\u8bbe\u7f6e", "\u64cd\u4f5c\u8bf4\u660e", "\u66f4\u591a\u6e38\u620f", "\u8fd4\u56de\u6807\u9898", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Entries are indexes into LABELS, shown in this order. choose switches on the index, not on
     * the row position.
     */
    static final short[] TITLE_MENU = {0, 1, 12, 14, 16}, FIELD_MENU = {2, 3, 10, 9, 11, 4, 12, 15};
    /** Menu kinds: a list of LABELS ids, the bag, a hero pick, equipment, skills, status, tasks, shop, volume. */
    static final byte M_MAIN = 1, M_ITEMS = 2, M_HERO = 3, M_EQUIP = 4, M_SKILLS = 5, M_STATUS = 6, M_TASKS = 7, M_BUY = 8, M_SELL = 9, M_VOLUME = 10;

    /**
     * Set by the constructor; choose uses it to write recordIndex.
     */
    static GameCanvas instance;
    static GameWorld world;
    static int fontHeight = 16;
    /**
     * currentScene stays 0 until the first tick runs start. Whenever nextScene differs from
     * currentScene, the next tick calls enterScene.
     */
    static byte currentScene, nextScene;
    /**
     * listIndex counts the credit lines revealed in scene 45. scrollOffset is one shared value for
     * every drawWrappedText call.
     */
    static int frameCounter, lastKeyCode, scrollOffset, listIndex, bannerImageId = -1, bannerFrame;
    /**
     * inputLocked is set by a confirm press on the map and cleared after the next world update.
     * dialogClosed is raised by back or by label 8 in battle and consumed by tick.
     */
    static boolean inputLocked, battleStarted, canReturn, dialogClosed;
    static String statusText;
    static String[] menuLabels, creditLines;
    /** The choice made in scene 53, read by scripts as choice. */
    static int choiceIndex;
    static PayPointScreen settings = new PayPointScreen();
    static GameCanvas optionMenu;
    /**
     * Stays -1 until "continue" finds a save, when choose sets it to 0.
     */
    int recordIndex = -1;

    /**
     * Each element is the notice type digit followed by its text, so "1" + text is a notice that
     * closes by itself.
     */
    static Vector notices = new Vector();
    static int noticeTimer;
    /**
     * A script runner waiting for the screen to clear, with the path to resume. tick runs it once
     * and clears it.
     */
    static ScriptRunner callback;
    static String callbackPath;
    static String dialogName;
    /**
     * null means no speech box is open. dialogTop is the first of the three lines shown.
     */
    static String[] dialogLines;
    static int dialogTop, dialogType;

    /**
     * menu is 0 when no menu is open. rootIds keeps the top menu so back can return to it.
     */
    static byte menu, root;
    static short[] rootIds, menuIds;
    /**
     * hero indexes heroes, not partyIds. pendingItem is the item id waiting for a hero to use it.
     */
    static int cursor, rootCursor, hero, pendingItem;
    /**
     * The menu kind that opens once a hero is picked: equipment, status or skills, or M_ITEMS to
     * use pendingItem.
     */
    static byte heroNext;
    /**
     * Chooses between equips and items for the shop rows, prices and bags.
     */
    static boolean shopEquips;

    public GameCanvas() {
        instance = this;
        optionMenu = this;
    }

    /** Switches scene at the start of the next tick, so the current tick ends in its old scene. */
    static void changeScene(byte scene) {
        nextScene = scene;
    }

    /**
     * Synchronized, so each tick's changes to the shared static state happen as one step. An
     * IOException from loading or scene entry is printed, and the frame is still repainted.
     */
    public synchronized void tick() {
        try {
            frameCounter++;
            if (currentScene == 0) {
                start();
            }
            // enterScene runs before the scene's update, so the first update already sees the
            // battle set up or the loading step reset.
            if (nextScene != currentScene) {
                enterScene(nextScene);
            }
            if (!notices.isEmpty()) {
                // Only type 1 notices time out. The timer counts ticks while such a notice is
                // first, and it closes on the 31st.
                if (((String) notices.elementAt(0)).charAt(0) == '1' && ++noticeTimer > 30) {
                    nextNotice();
                }
            } else if (callback != null && dialogLines == null) {
                ScriptRunner runner = callback;
                callback = null;
                runner.advanceLine(callbackPath);
            }
            // While any overlay is up, the map and battle do not update.
            boolean busy = dialogLines != null || !notices.isEmpty() || PayPointScreen.offered >= 0;
            switch (currentScene) {
                case 15:
                    // exitFlag aborts loading back to the title. Otherwise, handleState returning
                    // true means loading is done and the map starts.
                    if (GameWorld.exitFlag) {
                        GameWorld.exitFlag = false;
                        openTitle();
                    } else if (world.handleState()) {
                        changeScene((byte) 7);
                    }
                    break;
                case 7:
                    // The map only moves with no overlay and no menu. Clearing inputLocked
                    // afterwards means a confirm press is held until one world update has run.
                    if (!busy && menu == 0) {
                        world.update();
                        inputLocked = false;
                    }
                    break;
                case 23:
                    // Closing the battle option menu drops the menu and sends BattleScene to
                    // screen 4.
                    if (dialogClosed) {
                        dialogClosed = false;
                        menu = 0;
                        BattleScene.setNextScreen(4);
                    }
                    if (!busy) {
                        BattleScene.instance.update();
                    }
                    break;
                case 45:
                    // Credits reveal one more line every 10 ticks until all are shown.
                    if (creditLines != null && listIndex < creditLines.length && frameCounter % 10 == 0) {
                        listIndex++;
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        repaint();
    }

    /** Builds the tables in the order the records refer to each other, then shows the title. */
    private void start() throws IOException {
        GameWorld.loadProps();
        GameWorld.loadItems();
        GameWorld.loadEquips();
        GameWorld.loadSkills();
        GameWorld.loadTaskItems();
        GameWorld.loadTasks();
        world = new GameWorld();
        world.loadSprites();
        // tick and paint reach the battle afterwards through BattleScene.instance.
        new BattleScene();
        for (int i = 0; i < GameWorld.heroes.length; i++) {
            GameWorld.heroes[i] = new PlayerCharacter(i);
        }
        openTitle();
    }

    private static void enterScene(byte scene) throws IOException {
        // currentScene is set first so that case 48 can overwrite it with the map.
        currentScene = scene;
        switch (scene) {
            case 15:
                // Restarts the loading state machine that handleState steps through.
                world.stateStep = 0;
                break;
            case 22:
                MusicPlayer.stopAndClose();
                break;
            case 23:
                // A bomb battle has no queued monsters: they are picked from the map's list.
                if (GameWorld.battleEnemyIds == null) {
                    GameWorld.pickRandomEnemies();
                }
                world.startBattle();
                MusicPlayer.play(MusicPlayer.TRACK_BATTLE, -1);
                break;
            case 48:
                // Clearing the queued enemies makes the next battle without a queue pick random
                // ones in case 23.
                GameWorld.battleEnemyIds = null;
                MusicPlayer.play(GameWorld.view.bgmId, -1);
                // Scene 48 is a pass-through: setting both fields to 7 stops the next tick from
                // entering 48 again.
                currentScene = nextScene = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Drops every overlay (music, notices, speech, callback, pay offer) so that none survives into
     * the title. Both scene fields are set directly, so no enterScene runs for the title.
     */
    static void openTitle() {
        MusicPlayer.stopAndClose();
        notices.removeAllElements();
        dialogLines = null;
        callback = null;
        PayPointScreen.offered = -1;
        PayPointScreen.charging = false;
        currentScene = nextScene = SCENE_TITLE;
        openRoot(TITLE_MENU);
    }

    /** Opens the battle option menu over the command menu. */
    void open(short[] ids) {
        BattleScene.setNextScreen(8);
        openRoot(ids);
    }

    static void openRoot(short[] ids) {
        rootIds = ids;
        rootCursor = 0;
        openMenu(M_MAIN, ids);
    }

    /**
     * The cursor starts at row 0, except in the main menu, where rootCursor returns it to the
     * entry last chosen there.
     */
    static void openMenu(byte kind, short[] ids) {
        menu = kind;
        menuIds = ids;
        cursor = 0;
        if (kind == M_MAIN) {
            cursor = rootCursor;
        }
    }

    /**
     * Buy menus list the given ids. The sell menus further down pass null, because their rows come
     * from the bag.
     */
    void buyItems(short[] ids) {
        shopEquips = false;
        openMenu(M_BUY, ids);
    }

    void buyEquips(short[] ids) {
        shopEquips = true;
        openMenu(M_BUY, ids);
    }

    void sellItems() {
        shopEquips = false;
        openMenu(M_SELL, null);
    }

    void sellEquips() {
        shopEquips = true;
        openMenu(M_SELL, null);
    }

    static void addPoint(int id) {
        PayPointScreen.offer(id);
    }

    /** Type 1 notices close by themselves after 30 ticks; type 0 asides wait for a key. */
    static void showNotice(String text, int type) {
        // The type becomes the first character; for example, showNotice("x", 1) stores "1x". The
        // timer is only reset when the queue was empty, so a new notice does not restart the one
        // on screen.
        notices.addElement(type + text);
        if (notices.size() == 1) {
            noticeTimer = 0;
        }
    }

    private static void nextNotice() {
        notices.removeElementAt(0);
        // Resets the timer so that the next notice gets its own 30 ticks.
        noticeTimer = 0;
    }

    /** The runner's line at path goes on once every notice and speech box is closed. */
    static void setCallback(ScriptRunner runner, String path) {
        callback = runner;
        callbackPath = path;
    }

    static void showDialog(int speaker, int type, String name, String text, boolean inBattle) {
        dialogName = name;
        dialogType = type;
        // Wrapped at 13 characters; paint shows three lines of it at a time.
        dialogLines = wrapText(text, 13);
        dialogTop = 0;
    }

    /** Splits text into lines of at most width characters, breaking at line feeds too. */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // The i == length test comes first, so charAt is never reached past the end.
            if (i == text.length() || text.charAt(i) == '\n' || i - start == width) {
                lines.addElement(text.substring(start, i));
                start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    protected void keyPressed(int key) {
        lastKeyCode = key;
        // Confirm is code -5 or 53, the 5 key.
        boolean ok = key == -5 || key == 53;
        if (PayPointScreen.offered >= 0) {
            PayPointScreen.keyPressed(key);
        } else if (!notices.isEmpty()) {
            // Confirm or -7 closes the first notice of either type.
            if (ok || key == -7) {
                nextNotice();
            }
        } else if (dialogLines != null) {
            if (ok) {
                // Advances by the three lines paint shows. With 7 lines the tops are 0, 3 and 6,
                // and the next press (9 >= 7) closes the box.
                dialogTop += 3;
                if (dialogTop >= dialogLines.length) {
                    dialogLines = null;
                }
            }
        } else if (menu != 0) {
            menuKey(key);
        } else {
            switch (currentScene) {
                case 7:
                    if (ok) {
                        // Confirm on the map only sets inputLocked; -6 opens the field menu, and
                        // any other key moves the player.
                        inputLocked = true;
                    } else if (key == -6) {
                        openRoot(FIELD_MENU);
                    } else {
                        GameWorld.playerKeyPressed(key);
                    }
                    break;
                case 23:
                    BattleScene.instance.keyPressed(key);
                    break;
                case 45:
                    if (ok) {
                        // The first confirm reveals all remaining lines; the next one goes back to
                        // the map.
                        if (creditLines != null && listIndex < creditLines.length) {
                            listIndex = creditLines.length;
                        } else {
                            changeScene((byte) 7);
                        }
                    }
                    break;
                case 53:
                    if (key == -1 || key == 50) {
                        // Adding length - 1 before the modulo keeps the index non-negative; with 3
                        // choices, 0 goes to 2.
                        choiceIndex = (choiceIndex + menuLabels.length - 1) % menuLabels.length;
                    } else if (key == -2 || key == 56) {
                        choiceIndex = (choiceIndex + 1) % menuLabels.length;
                    } else if (ok || key == -7 && canReturn) {
                        if (!ok) {
                            choiceIndex = -1;
                        }
                        changeScene((byte) 7);
                    }
                    break;
                case 22:
                    // Any key on the game over screen returns to the title.
                    openTitle();
                    break;
                default:
                    break;
            }
        }
    }

    protected void keyReleased(int key) {
        // Releases reach the player only while the map is live with no menu.
        if (currentScene == 7 && menu == 0) {
            GameWorld.playerKeyReleased(key);
        }
    }

    private static int rowCount() {
        switch (menu) {
            case M_ITEMS:
                return GameWorld.bagItems.size();
            case M_HERO:
                return GameWorld.partyIds.length;
            case M_EQUIP:
                // Four equipment slot rows come before the bag rows.
                return 4 + GameWorld.bagEquips.size();
            case M_SKILLS:
                byte[] skills = GameWorld.heroes[hero].skillIds;
                return skills == null ? 0 : skills.length;
            case M_STATUS:
                return 5;
            case M_TASKS:
                int[] ids = GameWorld.getTaskIds();
                return ids == null ? 0 : ids.length;
            case M_SELL:
                return (shopEquips ? GameWorld.bagEquips : GameWorld.bagItems).size();
            case M_VOLUME:
                return 1;
            default:
                // The main and buy menus have one row per id in menuIds.
                return menuIds.length;
        }
    }

    private static short[] stack(Vector bag, int row) {
        return (short[]) bag.elementAt(row);
    }

    private static String row(int i) {
        // The chosen hero, used by the equipment, skills and status rows; the hero pick rows use
        // each party member instead.
        PlayerCharacter pc = GameWorld.heroes[hero];
        short[] s;
        switch (menu) {
            case M_ITEMS:
                s = stack(GameWorld.bagItems, i);
                return GameWorld.items[s[0]].title + " X" + s[1];
            case M_HERO:
                pc = GameWorld.heroes[GameWorld.partyIds[i]];
                return pc.typeName + " Lv" + pc.level + " HP" + pc.hp + "/" + pc.getMaxHp();
            case M_EQUIP:
                if (i < 4) {
                    // An empty slot holds -1 and shows as a dash.
                    return "[" + (i + 1) + "] " + (pc.equipped[i] == -1 ? "-" : GameWorld.equips[pc.equipped[i]].title);
                }
                s = stack(GameWorld.bagEquips, i - 4);
                return GameWorld.equips[s[0]].title + " X" + s[1];
            case M_SKILLS:
                return GameWorld.skills[pc.skillIds[i]].nameText;
            case M_STATUS:
                String[] lines = {pc.typeName + " Lv" + pc.level, "HP " + pc.hp + "/" + pc.getMaxHp(), "MP " + pc.mp + "/" + pc.getMaxMp(),
                        "\u653b\u51fb " + pc.getAttack(), "\u7ecf\u9a8c " + pc.cooldown + "/" + pc.expToNext};
                return lines[i];
            case M_TASKS:
                String[] task = GameWorld.taskTable[GameWorld.getTaskIds()[i]];
                // A task's last string is the text shown for it.
                return task[task.length - 1];
            case M_BUY:
                return entry(menuIds[i]).title + " " + price(menuIds[i]);
            case M_SELL:
                s = stack(shopEquips ? GameWorld.bagEquips : GameWorld.bagItems, i);
                // Shows the sell price, which is half the shop price rounded down; a price of 25
                // sells for 12.
                return entry(s[0]).title + " X" + s[1] + " " + price(s[0]) / 2;
            case M_VOLUME:
                return "\u97f3\u91cf " + MusicPlayer.volume;
            default:
                return LABELS[menuIds[i]];
        }
    }

    private static NamedEntry entry(int id) {
        // Casting one branch gives the conditional the common type NamedEntry, so one lookup
        // serves both tables.
        return shopEquips ? (NamedEntry) GameWorld.equips[id] : GameWorld.items[id];
    }

    /** The shop price of an item or equipment record. */
    private static int price(int id) {
        return entry(id).price;
    }

    private static void menuKey(int key) {
        // Counted before the key is handled, so wrapping and the selection test use the current
        // list.
        int count = rowCount();
        if (key == -1 || key == 50) {
            // Up and down wrap around. With no rows the cursor stays at 0.
            cursor = count == 0 ? 0 : (cursor + count - 1) % count;
        } else if (key == -2 || key == 56) {
            cursor = count == 0 ? 0 : (cursor + 1) % count;
        } else if (menu == M_VOLUME && (key == -3 || key == 52 || key == -4 || key == 54)) {
            // Left and right change the volume in steps of 10.
            MusicPlayer.setVolume(MusicPlayer.volume + (key == -3 || key == 52 ? -10 : 10));
        } else if (key == -7) {
            back();
        } else if ((key == -5 || key == 53 || key == -6) && cursor < count) {
            try {
                select(cursor);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void back() {
        // A hero pick opened from the bag goes back to the bag. Other sub-menus go back to the
        // root menu at rootCursor.
        if (menu == M_HERO && heroNext == M_ITEMS) {
            openMenu(M_ITEMS, null);
        } else if (menu != M_MAIN && menu != M_BUY && menu != M_SELL) {
            openMenu(M_MAIN, rootIds);
        } else if (currentScene == 23) {
            dialogClosed = true;
        } else if (currentScene != SCENE_TITLE) {
            menu = 0;
        }
    }

    private static void select(int i) throws IOException {
        PlayerCharacter pc = GameWorld.heroes[hero];
        short[] s;
        switch (menu) {
            case M_MAIN:
                // Remembered so that returning to the main menu lands on this entry.
                rootCursor = i;
                choose(menuIds[i]);
                break;
            case M_ITEMS:
                pendingItem = stack(GameWorld.bagItems, i)[0];
                heroNext = M_ITEMS;
                openMenu(M_HERO, null);
                break;
            case M_HERO:
                hero = GameWorld.partyIds[i];
                if (heroNext == M_ITEMS) {
                    // The item is used and one is taken from its stack, then the bag opens again
                    // for the next use.
                    GameWorld.heroes[hero].consumeItem(pendingItem);
                    GameWorld.reduceStack(GameWorld.bagItems, pendingItem, 1);
                    openMenu(M_ITEMS, null);
                } else {
                    openMenu(heroNext, null);
                }
                break;
            case M_EQUIP:
                if (i < 4) {
                    // Slot rows unequip: the piece goes back into the bag and the slot becomes -1.
                    if (pc.equipped[i] != -1) {
                        GameWorld.addItemStack(GameWorld.bagEquips, GameWorld.equips, pc.equipped[i], 1, false);
                        pc.equipped[i] = -1;
                    }
                } else {
                    s = stack(GameWorld.bagEquips, i - 4);
                    // The low two bits of flags give the slot 0 to 3; for example, flags 6 gives
                    // slot 2.
                    int slot = GameWorld.equips[s[0]].flags & 3;
                    // The id is copied before reduceStack changes or removes the stack.
                    short id = s[0];
                    // The piece already in that slot goes back to the bag before the new one is
                    // worn.
                    if (pc.equipped[slot] != -1) {
                        GameWorld.addItemStack(GameWorld.bagEquips, GameWorld.equips, pc.equipped[slot], 1, false);
                    }
                    GameWorld.reduceStack(GameWorld.bagEquips, id, 1);
                    pc.equipped[slot] = id;
                }
                // Keeps the cursor on a real row after the bag shrinks. There are at least the
                // four slot rows.
                cursor = Math.min(cursor, rowCount() - 1);
                break;
            case M_BUY:
                int price = price(menuIds[i]);
                // Not enough gold shows a notice and buys nothing. Otherwise the price is taken
                // and one piece is added.
                if (GameWorld.gold < price) {
                    showNotice("\u91d1\u94b1\u4e0d\u8db3", 1);
                } else {
                    GameWorld.addMoney(-price);
                    GameWorld.addItemStack(shopEquips ? GameWorld.bagEquips : GameWorld.bagItems, shopEquips ? (NamedEntry[]) GameWorld.equips : GameWorld.items, menuIds[i], 1, true);
                }
                break;
            case M_SELL:
                Vector bag = shopEquips ? GameWorld.bagEquips : GameWorld.bagItems;
                s = stack(bag, i);
                GameWorld.addMoney(price(s[0]) / 2);
                GameWorld.reduceStack(bag, s[0], 1);
                // Clamps the cursor after the sale; with an empty bag, min gives -1 and max lifts
                // it back to 0.
                cursor = Math.max(0, Math.min(cursor, bag.size() - 1));
                break;
            default:
                break;
        }
    }

    /** Runs a menu entry by its LABELS id. */
    private static void choose(int id) throws IOException {
        switch (id) {
            case 0:
                // A new game resets the world and marks a level to load before the loading scene
                // starts.
                GameWorld.resetGame();
                GameWorld.pendingLevel = true;
                battleStarted = true;
                startLoading();
                break;
            case 1:
                // Continue only starts loading when slot 0 exists. Otherwise it shows a notice and
                // stays on the menu.
                if (readRecord("save0") == null) {
                    showNotice("\u6ca1\u6709\u5b58\u6863", 1);
                } else {
                    instance.recordIndex = 0;
                    startLoading();
                }
                break;
            case 2:
                openMenu(M_ITEMS, null);
                break;
            case 3:
            case 9:
            case 10:
                // Equipment, status and skills first ask which hero, then open through heroNext.
                heroNext = id == 3 ? M_EQUIP : id == 9 ? M_STATUS : M_SKILLS;
                openMenu(M_HERO, null);
                break;
            case 4:
                // Saves to slot 0 and reports success or failure in a type 1 notice.
                showNotice(openRecord(0, true) ? "\u5b58\u6863\u6210\u529f" : "\u5b58\u6863\u5931\u8d25", 1);
                break;
            case 8:
                dialogClosed = true;
                break;
            case 11:
                openMenu(M_TASKS, null);
                break;
            case 12:
                openMenu(M_VOLUME, null);
                break;
            case 13:
                showNotice("\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u786e\u5b9a\u952e\u8c03\u67e5\uff0c\u5de6\u8f6f\u952e\u83dc\u5355", 0);
                break;
            case 14:
                GameMIDlet.instance.openDownloadPage(0);
                break;
            case 15:
                openTitle();
                break;
            case 16:
                GameMIDlet.releaseInstance();
                break;
            default:
                break;
        }
    }

    private static void startLoading() {
        // Closes the menu and stops the music before switching to the loading scene.
        menu = 0;
        MusicPlayer.stopAndClose();
        changeScene((byte) 15);
    }

    /** The record kept in store name, null when there is none. */
    private static byte[] readRecord(String name) {
        // With create false, a missing store throws. That exception, like any other, gives null.
        // The game is kept in record 1.
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // In a new store the first added record gets id 1, and later saves overwrite it.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Saves the whole game to slot index, or loads it from there; a load puts the player back
     * through the loading scene's task target.
     */
    static boolean openRecord(int index, boolean save) {
        // Any exception while building, storing or parsing the data is printed and returns false.
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeGame(new DataOutputStream(bytes));
                writeRecord("save" + index, bytes.toByteArray());
            } else {
                readGame(new DataInputStream(new ByteArrayInputStream(readRecord("save" + index))));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        // The length is written as a short, with -1 for null; readBytes turns a negative length
        // back into null. For example, {3, 5} is written as 0, 2, 3, 5.
        out.writeShort(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readShort();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static void writeBag(DataOutputStream out, Vector bag) throws IOException {
        // The count is followed by one id and count pair for each stack.
        out.writeShort(bag.size());
        for (int i = 0; i < bag.size(); i++) {
            out.writeShort(stack(bag, i)[0]);
            out.writeShort(stack(bag, i)[1]);
        }
    }

    private static void readBag(DataInputStream in, Vector bag) throws IOException {
        bag.removeAllElements();
        for (int i = in.readShort(); i > 0; i--) {
            // Array initialisers are evaluated left to right, so the id is read before the count,
            // as writeBag wrote them.
            bag.addElement(new short[]{in.readShort(), in.readShort()});
        }
    }

    /**
     * The field order here must match readGame exactly, because neither side stores field names.
     */
    private static void writeGame(DataOutputStream out) throws IOException {
        // The position saved is that of the sprite at selectedNpcIndex.
        Sprite player = GameWorld.npcs[GameWorld.selectedNpcIndex];
        out.writeInt(GameWorld.mapId);
        out.writeShort(player.posX);
        out.writeShort(player.posY);
        out.writeByte(player.curDir);
        out.writeInt(GameWorld.gold);
        writeBytes(out, SceneLoader.eventStates);
        writeBytes(out, PayPointScreen.saveBytes);
        writeBytes(out, GameWorld.partyIds);
        writeBytes(out, GameWorld.battleTeamIds);
        writeBag(out, GameWorld.bagItems);
        writeBag(out, GameWorld.bagEquips);
        writeBag(out, GameWorld.bagSkills);
        out.writeShort(GameWorld.taskIds.size());
        for (int i = 0; i < GameWorld.taskIds.size(); i++) {
            // Tasks are stored as strings and come back as String elements.
            out.writeUTF(GameWorld.taskIds.elementAt(i).toString());
        }
        out.writeInt(GameWorld.taskDoneCount);
        for (int i = 0; i < GameWorld.heroes.length; i++) {
            PlayerCharacter pc = GameWorld.heroes[i];
            int[] values = {pc.level, pc.cooldown, pc.expToNext, pc.hp, pc.mp, pc.baseMaxHp, pc.baseMaxMp, pc.baseAttack, pc.baseDefense, pc.baseEvade,
                    pc.equipped[0], pc.equipped[1], pc.equipped[2], pc.equipped[3]};
            for (int j = 0; j < values.length; j++) {
                out.writeInt(values[j]);
            }
            writeBytes(out, pc.skillIds);
        }
    }

    private static void readGame(DataInputStream in) throws IOException {
        // Clears the world first, so that readBag, the task list and the heroes start empty.
        GameWorld.resetGame();
        GameWorld.mapId = in.readInt();
        // The saved position goes to setTaskTarget with true. pendingLevel then makes the loading
        // scene build the saved map.
        GameWorld.setTaskTarget(in.readShort(), in.readShort(), in.readByte(), true);
        GameWorld.pendingLevel = true;
        GameWorld.gold = in.readInt();
        // Copies into the existing array, limited to that array's length.
        System.arraycopy(readBytes(in), 0, SceneLoader.eventStates, 0, SceneLoader.eventStates.length);
        PayPointScreen.saveBytes = readBytes(in);
        // Runs after saveBytes is restored so that the purchases are applied from the loaded data.
        PayPointScreen.applyBought();
        GameWorld.partyIds = readBytes(in);
        GameWorld.battleTeamIds = readBytes(in);
        readBag(in, GameWorld.bagItems);
        readBag(in, GameWorld.bagEquips);
        readBag(in, GameWorld.bagSkills);
        for (int i = in.readShort(); i > 0; i--) {
            GameWorld.taskIds.addElement(in.readUTF());
        }
        GameWorld.taskDoneCount = in.readInt();
        for (int i = 0; i < GameWorld.heroes.length; i++) {
            // Each hero is rebuilt, then its saved fields are written over the new one.
            PlayerCharacter pc = GameWorld.heroes[i] = new PlayerCharacter(i);
            pc.level = in.readInt();
            pc.cooldown = in.readInt();
            pc.expToNext = in.readInt();
            pc.hp = in.readInt();
            pc.mp = in.readInt();
            pc.baseMaxHp = in.readInt();
            pc.baseMaxMp = in.readInt();
            pc.baseAttack = in.readInt();
            pc.baseDefense = in.readInt();
            pc.baseEvade = in.readInt();
            for (int j = 0; j < 4; j++) {
                // Equipment ids were written as ints and are cut back to short.
                pc.equipped[j] = (short) in.readInt();
            }
            pc.skillIds = readBytes(in);
        }
    }

    protected void paint(Graphics g) {
        // Screen items are placed relative to the camera position, so overlays stay fixed on
        // screen while the map scrolls.
        int x = MapScene.cameraX, y = MapScene.cameraY;
        // Clears the screen to colour 0 before anything is queued.
        drawBackground(g, 0);
        switch (currentScene) {
            case 7:
            case 53:
                world.render(g);
                break;
            case 23:
                BattleScene.instance.draw();
                break;
            case 50:
                world.renderStars(g);
                break;
            default:
                break;
        }
        switch (currentScene) {
            case 15:
                drawText("\u8f7d\u5165\u4e2d...", x + 120, y + 150, 17, 20000);
                break;
            case 22:
                drawText("\u6e38\u620f\u7ed3\u675f", x + 120, y + 150, 17, 20000);
                break;
            case 45:
                for (int i = 0; creditLines != null && i < Math.min(listIndex, creditLines.length); i++) {
                    EffectImages.queueTextEffect((byte) 4, creditLines[i], x + 120, y + 40 + i * (fontHeight + 8), 17, 16777215, 20000);
                }
                break;
            case 53:
                // Three choices give a height of 4 × 26 + 10 = 114, so the box is centred on y +
                // 160. The rows start 31 pixels below its top and are 26 apart.
                int h = (menuLabels.length + 1) * 26 + 10;
                drawFrame(x + 20, y + 160 - h / 2, 200, h, 20000);
                drawText(statusText, x + 120, y + 165 - h / 2, 17, 20000);
                for (int i = 0; i < menuLabels.length; i++) {
                    drawListRow(x + 25, y + 160 - h / 2 + 31 + i * 26, 190, 25, 20000);
                    if (i == choiceIndex) {
                        drawListHighlight(x + 25, y + 160 - h / 2 + 31 + i * 26, 190, 25, 20000);
                    }
                    drawText(menuLabels[i], x + 120, y + 160 - h / 2 + 35 + i * 26, 17, 20000);
                }
                break;
            default:
                break;
        }
        // The layers set the order on screen: the menu at 20000, speech at 22000 and notices at
        // 23000, whatever the order of the calls.
        if (menu != 0 && currentScene != 23) {
            drawSystemPanel(x, y, 20000);
        }
        if (dialogLines != null) {
            // Type 1 puts the box at the top; other types put it at y + 225, near the bottom of
            // the 320-pixel screen.
            int top = dialogType == 1 ? y + 5 : y + 315 - 90;
            drawFrame(x + 5, top, 230, 90, 22000);
            drawText(dialogName, x + 12, top + 4, 20, 22000);
            for (int i = dialogTop; i < Math.min(dialogTop + 3, dialogLines.length); i++) {
                drawText(dialogLines[i], x + 12, top + 24 + (i - dialogTop) * (fontHeight + 4), 20, 22000);
            }
        }
        if (PayPointScreen.offered >= 0) {
            PayPointScreen.draw(x, y);
        }
        if (!notices.isEmpty()) {
            // The type digit is cut off and the text is wrapped at 12 characters.
            String[] lines = wrapText(((String) notices.elementAt(0)).substring(1), 12);
            drawFrame(x + 20, y + 130, 200, lines.length * (fontHeight + 4) + 16, 23000);
            for (int i = 0; i < lines.length; i++) {
                drawText(lines[i], x + 120, y + 138 + i * (fontHeight + 4), 17, 23000);
            }
        }
        drawQueue(g);
    }

    /** Draws the queued effects by depth (equal depths in queue order) and empties the queue. */
    private static void drawQueue(Graphics g) {
        short[] order = EffectImages.queueOrder;
        int count = EffectImages.queueCount;
        // Insertion sort on the slot list by zOrder. Because the comparison is strict, entries
        // with equal depth keep their queue order.
        for (int i = 1; i < count; i++) {
            short slot = order[i];
            int j = i - 1;
            for (; j >= 0 && EffectImages.zOrder[order[j]] > EffectImages.zOrder[slot]; j--) {
                order[j + 1] = order[j];
            }
            order[j + 1] = slot;
        }
        for (int i = 0; i < count; i++) {
            EffectImages.drawEffect(g, order[i]);
        }
        // Resetting the count empties the queue for the next frame.
        EffectImages.queueCount = 0;
    }

    static void drawBackground(Graphics g, int color) {
        // Resets the clip and fills the whole 240 × 320 screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    static void drawText(String text, int x, int y, int anchor, int layer) {
        // One layer above the given one, so the text is drawn over frames queued at the same
        // layer.
        EffectImages.queueTextEffect((byte) 4, text, x, y, anchor, TEXT, layer + 1);
    }

    static void drawFrame(int x, int y, int w, int h, int layer) {
        // A filled rectangle, then two outlines, the second inset by 2 pixels. Taking 1 off the
        // size keeps the outline inside the fill.
        EffectImages.queueLineEffect((byte) 1, x, y, w, h, true, 20, PAPER, layer);
        EffectImages.queueLineEffect((byte) 1, x, y, w - 1, h - 1, false, 20, EDGE, layer);
        EffectImages.queueLineEffect((byte) 1, x + 2, y + 2, w - 5, h - 5, false, 20, EDGE, layer);
    }

    static void drawPanelBackground(int x, int y, int w, int h, int layer) {
        EffectImages.queueLineEffect((byte) 1, x, y, w, h, true, 20, PAPER, layer);
    }

    static void drawListRow(int x, int y, int w, int h, int layer) {
        EffectImages.queueLineEffect((byte) 1, x, y, w, h, true, 20, ROW, layer);
    }

    static void drawListHighlight(int x, int y, int w, int h, int layer) {
        EffectImages.queueLineEffect((byte) 1, x, y, w - 1, h - 1, false, 20, MARK, layer);
        EffectImages.queueLineEffect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, MARK, layer);
    }

    /** Shades the screen with dark lines every other four pixels. */
    static void drawDimmer(int x, int y, int layer) {
        for (int i = 0; i < 320; i += 4) {
            // Draws 80 bands 2 pixels high, spaced 4 pixels apart, down the 320-pixel screen.
            EffectImages.queueLineEffect((byte) 1, x, y + i, 240, 2, true, 20, 0, layer);
        }
    }

    /** The thumb's share of the bar is the share of the count that the shown rows make. */
    static void drawScrollBar(int x, int y, int h, int w, int count, int top, int layer) {
        EffectImages.queueLineEffect((byte) 1, x, y, w, h, true, 20, ROW, layer);
        if (count > BattleScene.MAX_ROWS_SHOWN) {
            // The thumb starts at h * top / count; with h 200, count 20 and top 5, it starts 50
            // pixels down.
            EffectImages.queueLineEffect((byte) 1, x, y + h * top / count, w, h * BattleScene.MAX_ROWS_SHOWN / count, true, 20, EDGE, layer);
        }
    }

    /** Text wider than w scrolls left by speed pixels a frame inside the w x h window. */
    static void drawWrappedText(String text, int speed, int x, int y, int w, int h, int color, int layer) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Characters below 256 count as half the font height and others as a full one. With
            // height 16, two of each give 48.
            width += text.charAt(i) < 256 ? fontHeight / 2 : fontHeight;
        }
        if (width <= w) {
            scrollOffset = 0;
        } else if ((scrollOffset += speed) > width) {
            scrollOffset = -w;
        }
        EffectImages.queueScrollingText((byte) 6, text, x - scrollOffset, y, x, y, w, h, 0, color, layer + 1);
    }

    static void drawSoftKeys(int x, int y, boolean left, boolean right, int layer) {
        if (left) {
            // The anchors are Graphics flags: 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, pinning
            // the labels to the bottom corners.
            drawText("\u786e\u5b9a", x + 4, y + 318, 36, layer);
        }
        if (right) {
            drawText("\u8fd4\u56de", x + 236, y + 318, 40, layer);
        }
    }

    static void drawUnitPortrait(int x, int y, int layer, PlayerCharacter pc, boolean selected, boolean small) {
        drawFrame(x, y, 52, 58, layer);
        if (selected) {
            drawListHighlight(x, y, 52, 58, layer);
        }
        drawText(pc.typeName, x + 26, y + 4, 17, layer);
        // The bar width is 44 * hp / maxHp; hp 30 of 120 gives 11 pixels. The max calls guard
        // against negative hp and a zero maximum.
        EffectImages.queueLineEffect((byte) 1, x + 4, y + 28, 44 * Math.max(0, pc.hp) / Math.max(1, pc.getMaxHp()), 6, true, 20, 13382400, layer + 1);
        EffectImages.queueLineEffect((byte) 1, x + 4, y + 40, 44 * Math.max(0, pc.mp) / Math.max(1, pc.getMaxMp()), 6, true, 20, 3368703, layer + 1);
    }

    /** Draws the open menu: its rows, eight at a time around the cursor, with gold in the shop. */
    static void drawSystemPanel(int x, int y, int layer) {
        int count = rowCount();
        // The top row keeps the cursor about four rows down. With 20 rows and the cursor at 10,
        // rows 6 to 13 are shown. At 18 the window stops at rows 12 to 19, and with 5 rows it
        // starts at 0.
        int top = Math.max(0, Math.min(cursor - 4, count - 8));
        drawFrame(x + 20, y + 40, 200, 230, layer);
        if (menu == M_BUY || menu == M_SELL) {
            drawText("\u91d1\u94b1 " + GameWorld.gold, x + 30, y + 46, 20, layer);
        }
        for (int i = top; i < Math.min(top + 8, count); i++) {
            int rowY = y + 70 + (i - top) * 24;
            drawListRow(x + 25, rowY, 190, 23, layer);
            if (i == cursor) {
                drawListHighlight(x + 25, rowY, 190, 23, layer);
            }
            drawText(row(i), x + 30, rowY + 3, 20, layer);
        }
        drawSoftKeys(x, y, true, true, layer);
    }
}
