/*
 * Loads a numbered scene script from the resource /scene/<n>.txt, turns it into live objects, and
 * then ticks those objects once per call. loadScene walks the lines as a small state machine: a
 * scene block feeds view properties, npc blocks become Sprites handed to GameWorld.loadNpcs, and
 * event blocks become compiled ScriptRunners sorted by type into the common, battle and init
 * arrays. runEvents and runBattleEvents are the per-tick entry points. Both share the
 * ScriptRunner.waitTime countdown, which pauses them while it is positive. loadScene must run
 * before runEvents, because commonEvents starts null and runEvents reads its length.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * All state is static, so the whole program has one set of scene events.
 */
public final class SceneLoader {

    /**
     * Fixes the length of eventStates at 300 entries, indexes 0 to 299.
     */
    static final int eventCapacity = 300;
    static int tempValue;
    static ScriptRunner[] commonEvents;
    static ScriptRunner[] battleEvents;
    static ScriptRunner[] initEvents;
    /**
     * Filters which battle events runBattleEvents ticks. While it is null, no battle event runs.
     */
    public static int[] battleEventIds;
    static byte[] sceneText;
    /**
     * Sized by eventCapacity at 300 bytes. clearEventStates zeroes it in place rather than
     * reallocating it.
     */
    static byte[] eventStates = new byte[eventCapacity];
    static boolean loaded = true;
    static int readChunkSize = 2048;
    static int readOffset = 0;

    /**
     * Reads a whole resource and decodes it as UTF-8. If anything inside the try throws, the trace
     * is printed and the error is passed on as an IOException.
     */
    static String readText(String resPath) throws IOException {
        String result = null;
        // If this returns null, the in.read call below throws inside the try and surfaces as an
        // IOException, like any other read failure.
        InputStream in = MIDPHelper.getResourceAsStream(resPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] chunkBuf = new byte[2048];
        try {
            int len;
            // InputStream.read returns -1 at end of stream, which ends the loop. Every chunk goes
            // into the one byte buffer.
            while ((len = in.read(chunkBuf)) > 0) {
                dos.write(chunkBuf, 0, len);
            }
            // Decoding waits until every chunk is collected, so a multi-byte UTF-8 character split
            // across two 2048-byte reads still decodes as one character.
            result = new String(baos.toByteArray(), "UTF-8");
            in.close();
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex.toString());
        }
        return result;
    }

    public static void clearEventStates() {
        for (int i = 0; i < eventStates.length; i++) {
            eventStates[i] = 0;
        }
    }

    /**
     * A null array clears battleEventIds. Otherwise entries are parsed in order, so positions match the
     * input.
     */
    public static void setBattleEventIds(String[] ids) {
        if (ids == null) {
            battleEventIds = null;
            return;
        }
        battleEventIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            battleEventIds[i] = ScriptRunner.parseIntValue(ids[i]);
        }
    }

    /**
     * Needs loadScene first: commonEvents is null until then, and its length is read here.
     */
    public static void runEvents() throws IOException {
        // A positive waitTime swallows the whole call. With waitTime 3, three calls only count it
        // down to 0, and the fourth call runs events.
        if (ScriptRunner.waitTime <= 0) {
            // A triggered event runs alone; otherwise every common event is updated.
            int activeIndex = -1;
            // The lowest-index triggered event wins, and any other triggered events are not
            // updated on this call.
            for (int i = 0; i < commonEvents.length; i++) {
                if (commonEvents[i].triggered) {
                    activeIndex = i;
                    break;
                }
            }
            if (activeIndex == -1) {
                for (int i = 0; i < commonEvents.length; i++) {
                    commonEvents[i].update();
                }
            } else {
                commonEvents[activeIndex].update();
            }
        } else {
            ScriptRunner.waitTime--;
        }
    }

    /**
     * Lines are checked in a fixed order. An open scene block takes every line until endScene;
     * after that come the npc keyword, the open npc block, the event keyword and the open event
     * block. Lines outside any block that are not keywords are ignored.
     */
    public static void loadScene(int sceneIndex) throws IOException {
        loaded = true;
        Vector sceneSprites = new Vector();
        Vector commonEventList = new Vector();
        Vector battleEventList = new Vector();
        Vector initEventList = new Vector();
        String sceneScript = readText("/scene/" + sceneIndex + ".txt");
        String[] lines = ScriptRunner.splitTrimmed(sceneScript, "\n");
        // Counts finished npc blocks, so the first Sprite is built with index 0, the second with
        // 1, and so on.
        int spriteIndex = 0;
        Sprite currentSprite = null;
        ScriptRunner currentEvent = null;
        boolean inScene = false;
        boolean inSprite = false;
        boolean inEvent = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.equals("scene")) {
                inScene = true;
                continue;
            }
            if (inScene) {
                if (line.equals("endScene")) {
                    inScene = false;
                    continue;
                }
                GameWorld.view.parseProperty(line);
                continue;
            }
            if (line.equals("npc")) {
                inSprite = true;
                currentSprite = new Sprite(GameWorld.instance, spriteIndex);
                continue;
            }
            if (inSprite) {
                if (line.equals("endNpc")) {
                    inSprite = false;
                    // The image is loaded only after all of the block's properties have been
                    // parsed, and then the sprite joins the list.
                    currentSprite.loadImage();
                    sceneSprites.addElement(currentSprite);
                    spriteIndex++;
                    continue;
                }
                currentSprite.parseProperty(line);
                continue;
            }
            if (line.equals("event")) {
                inEvent = true;
                currentEvent = new ScriptRunner();
                continue;
            }
            if (inEvent) {
                if (line.equals("endEvent")) {
                    inEvent = false;
                    // compileScript runs before scriptType is read. An event whose type matches
                    // none of the three strings is compiled and then dropped.
                    currentEvent.compileScript();
                    if (currentEvent.scriptType.equals("commonEvent")) {
                        commonEventList.addElement(currentEvent);
                    } else if (currentEvent.scriptType.equals("battleEvent")) {
                        battleEventList.addElement(currentEvent);
                    } else if (currentEvent.scriptType.equals("initEvent")) {
                        initEventList.addElement(currentEvent);
                    }
                    continue;
                }
                currentEvent.parseLine(line);
            }
        }
        sceneText = null;
        // commonEvents is always replaced, even by an empty array, so runEvents has an array to
        // loop over. The battle and init arrays are replaced only when this scene has such events;
        // otherwise the arrays from an earlier load remain.
        commonEvents = new ScriptRunner[commonEventList.size()];
        commonEventList.copyInto(commonEvents);
        commonEventList.removeAllElements();
        if (battleEventList.size() > 0) {
            battleEvents = new ScriptRunner[battleEventList.size()];
            battleEventList.copyInto(battleEvents);
            battleEventList.removeAllElements();
        }
        if (initEventList.size() > 0) {
            initEvents = new ScriptRunner[initEventList.size()];
            initEventList.copyInto(initEvents);
            initEventList.removeAllElements();
        }
        // Sprites reach GameWorld only after every event array is in place.
        GameWorld.loadNpcs(sceneSprites);
        System.out.println("load complete");
    }

    /**
     * Only the first init event decides. A null array, meaning no init events have been loaded,
     * counts as done.
     */
    public static boolean isInitDone() throws IOException {
        if (initEvents == null) {
            return true;
        }
        return initEvents[0].isFinished();
    }

    /**
     * initEvents and battleEventIds are left as they are.
     */
    public static void releaseEvents() {
        commonEvents = null;
        battleEvents = null;
    }

    /**
     * Battle event i ticks only when i appears in battleEventIds. For example, ids {0, 2} with three
     * events ticks events 0 and 2, and a repeated id still ticks its event once.
     */
    public static void runBattleEvents() throws IOException {
        // This is the same counter runEvents decrements, so calling both in one tick lowers it by
        // two.
        if (ScriptRunner.waitTime > 0) {
            ScriptRunner.waitTime--;
        } else if (battleEvents != null && battleEventIds != null) {
            for (int i = 0; i < battleEvents.length; i++) {
                boolean found = false;
                for (int j = 0; j < battleEventIds.length; j++) {
                    if (i == battleEventIds[j]) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    battleEvents[i].tickScript();
                }
            }
        }
    }
}
