/*
 * Runs one event script for a tile-based game. parseLine gathers header settings and numbered
 * script lines, and compileScript turns the lines into a tree of Vector nodes; update, tickScript
 * and isFinished then walk that tree one step per call through runNode. executeCommand carries out
 * one line and then calls advanceLine with the line's path. Commands that must wait for an
 * animation, dialog or battle instead pass this runner and the path to a setCallback and return,
 * so the line stays "go" until advanceLine receives that path. Conditions and arithmetic go
 * through the recursive string parsers evalExpression and evalArithmetic, which read game state by
 * name through evalInt. The static scene and battle-break fields are shared by every runner.
 */
import java.io.IOException;
import java.util.Vector;

public final class ScriptRunner
{
  public static final int ZERO_PUBLIC = 0;
  public static final int NONE = -1;
  /**
   * Index of a node's first child, after its mode, state and cursor entries; buildNode and
   * resetNode use the same value as the literal 3 and "3".
   */
  public static final int BODY_START = 3;

  static final int ZERO = 0;

  /**
   * Block words that buildNode and runNode compare as literals; each opener pairs with its end
   * word, and "else" splits an if block.
   */
  static final String IF_KEYWORD = "if";
  static final String SYNC_KEYWORD = "sync";
  static final String LOOP_KEYWORD = "loop";
  static final String ELSE_KEYWORD = "else";
  static final String END_LOOP_KEYWORD = "endLoop";
  static final String END_SYNC_KEYWORD = "endSync";
  static final String END_IF_KEYWORD = "endIf";

  /**
   * A line or node state goes from "ready" to "go" when executeCommand starts it, and to "end"
   * when advanceNode marks it.
   */
  static final String READY_STATE = "ready";
  static final String GO_STATE = "go";
  static final String END_TAG = "end";

  static final int MODE_BLOCK = 1;
  public static final int MODE_SINGLE = 1;
  public static final int MODE_PAIR = 2;

  /**
   * Pending scene change written by "setScene" and applied by the next "complete"; being static,
   * it is shared by every runner.
   */
  static boolean hasSavedScene;
  /**
   * Set by "breakBattle"; the next "complete" clears it and changes the scene.
   */
  static boolean battleBreakRequested;
  static int sceneId;
  static int sceneX;
  static int sceneY;
  static int sceneDir;
  static boolean sceneFlag;
  /**
   * Set from the second argument of a "wait" line; the line itself finishes at once.
   */
  static int waitTime;

  /**
   * Text of the line most recently started by executeCommand.
   */
  static String currentCommand = "null";
  /**
   * Scratch flags for the synchronized static parsers; each call resets its flag at the start, so
   * callers copy it to a local before recursing.
   */
  private static boolean negatedCondition = false;
  private static boolean negatedExpression = false;

  /**
   * Root node built by compileScript. Until then it is an empty Vector, and runNode and
   * advanceNode return at once on an empty node.
   */
  private Vector scriptTree = new Vector();
  /**
   * Index into SceneLoader.eventStates; a negative id runs the script with no state check.
   */
  public int eventId;
  /**
   * 0 for "area", 3 for "nextArea", 1 for "sprite", 2 for "null", -1 for any other kind; update
   * picks its trigger test by this value.
   */
  private int conditionType;
  /**
   * NPC indexes from a "sprite" condition; update checks each one for visibility and overlap.
   */
  private int[] spriteIds;
  public String scriptType;
  /**
   * Starts true, so a player already in the area at the first check does not fire the event. The
   * probe point must leave once (setting it false) and then come back.
   */
  boolean inArea = true;
  /**
   * When set, area and nextArea triggers also need GameCanvas.inputLocked, the flag the KEY_OK
   * condition reads, and the probe point is shifted ahead of the player.
   */
  public boolean keyOk;
  /**
   * True while the script is running; update stops checking trigger conditions until the root node
   * ends.
   */
  boolean triggered;

  /**
   * Four values from an area condition, the first lowered by 1, passed as the second rectangle to
   * EffectImages.rectsOverlap.
   */
  private int[] areaBounds;

  /**
   * Filled by parseLine; compileScript copies it into the tree and then sets it to null.
   */
  Vector scriptLines = null;

  public ScriptRunner()
  {
    this.scriptLines = new Vector();
  }

  /**
   * Copies text outside <...> unchanged and replaces each tag. "<int X>" becomes evalInt(X), "<str
   * ac>" becomes "str1" and any other str name becomes an error marker. For example "Gold: <int
   * money>" becomes "Gold: " followed by GameWorld.gold. Tags of any other kind are dropped, and
   * text after an unclosed '<' is lost.
   */
  private String expandTags(String text) {
    StringBuffer buffer = new StringBuffer();
    StringBuffer tagBuffer = new StringBuffer();
    boolean outsideTag = true;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '<') {
        outsideTag = false;
      }
      else if (c == '>') 
      {
        // The tag body is split on spaces, so "int money" gives the kind "int" and the name
        // "money".
        String[] tagParts = splitArgs(tagBuffer.toString(), " ");
        if (tagParts[0].equals("int"))
        {
          buffer.append(evalInt(tagParts[1]));
        }
        else if (tagParts[0].equals("str")) {
          String name = tagParts[1].trim();

          String value = name.equals("ac") ? "str1" : "!!!error string!!!";

          buffer.append(value);
        }

        // The tag buffer is emptied for the next tag, and copying resumes after '>'.
        tagBuffer = new StringBuffer();
        outsideTag = true;
      } else if (outsideTag)
      {
        buffer.append(c);
      } else
        tagBuffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Returns the index of the closing line that matches the opener at start, or -1 if none is
   * found. Depth is counted on first words only, so nested blocks of the same kind are skipped.
   * With lines "if a", "if b", "endIf", "endIf" and start 0, the depth goes 1, 2, 1, 0 and the
   * result is 3. start must be the opener line, so the depth is 1 before any closer is seen.
   */
  private int findMatchingEnd(String[] lines, int start, String openWord, String closeWord)
  {
    int depth = 0;
    int found = -1;
    for (int k = start; (k < lines.length) && (found == -1); k++) {
      String word = firstWord(lines[k]);
      // The decrement only runs when the word is the close word, because the && short-circuits.
      if (compareResult(word, openWord) == 0) {
        depth += 1;
      } else if ((compareResult(word, closeWord) == 0) && 
        (--depth == 0)) {
        found = k;
      }
    }

    return found;
  }

  // Marks the line at the "|"-separated path as finished and updates the states of the enclosing nodes.
  private String advanceNode(Vector node, String path)
  {
    // On an empty node the result stays "end", so callers treat it as finished.
    String str = "end";
    if (node.size() > 0) {
      // Paths start with '|' and hold one child index per level. For "|5|4", k becomes 5 and the
      // child at index 5 receives "|4".
      int i = path.indexOf('|', 1);
      if (i == -1) {
        i = path.length();
      }
      // Mode 0 nodes come from sync blocks and mode 1 from the root and from "{", if and loop
      // blocks.
      int mode = evalInt((String)node.elementAt(0));
      int k = evalInt(path.substring(1, i));
      int l;
      switch (mode) {
      case 0:
        str = "end";
        // Only body children are checked: index 3 holds the sync header and the last child is the
        // endSync line. The node is "end" only when every body child is "end".
        for (l = 4; l < node.size() - 1; l++) {
          Object child = node.elementAt(l);
          if ((child instanceof Vector)) {
            Vector childNode = (Vector)child;
            if (l == k) {
              if (!advanceNode(childNode, path.substring(i, path.length())).equals("end")) {
                str = "ready";
              }
            } else if (!((String)childNode.elementAt(1)).equals("end")) {
              str = "ready";
            }
          } else {
            String[] lineEntry = (String[])child;
            if (l == k) {
              lineEntry[1] = "end";
            }

            if (!lineEntry[1].equals("end")) {
              str = "ready";
            }
          }
        }
        node.setElementAt(str, 1);
        break;
      case 1:
      {
        Object child = node.elementAt(k);
        if ((child instanceof Vector)) {
          Vector childNode = (Vector)child;
          if (advanceNode(childNode, path.substring(i, path.length())).equals("end")) {
            // When a child finishes, the cursor at index 2 moves on by one. The node ends only
            // when the finished child is its last entry, which is the closing line, or the last
            // script line for the root.
            int n = evalInt((String)node.elementAt(2)) + 1;
            node.setElementAt(new StringBuffer().append(n).toString(), 2);
            if (k == node.size() - 1) {
              node.setElementAt("end", 1);
              str = "end";
            } else {
              str = "ready";
            }
          } else {
            str = "ready";
          }
        } else {
          int n = evalInt((String)node.elementAt(2)) + 1;
          node.setElementAt(new StringBuffer().append(n).toString(), 2);
          String[] lineEntry = (String[])node.elementAt(k);
          lineEntry[1] = "end";
          if (k == node.size() - 1) {
            node.setElementAt("end", 1);
            str = "end";
          } else {
            str = "ready";
          }
        }
        break;
      }
      }
    }
    return str;
  }

  // A node holds [mode (0 = parallel, 1 = sequential), state, cursor, children...];
  // each child line is {text, state, path}.
  private Vector buildNode(String[] lines, int from, int to, String path, int mode)
  {
    // Child indexes start at 3, or at 4 when a header line takes index 3.
    int i = 3;
    Vector node = new Vector();

    node.addElement(new StringBuffer().append(mode).toString());
    node.addElement("ready");
    node.addElement("3");

    // from > 0 means a nested block, whose opening line lines[from-1] is stored as the header. For
    // root lines "a", "if x", "b", "endIf", "c", the root holds "a" at |3, the if node at |4 and
    // "c" at |5. The if node holds header "if x" at |4|3, "b" at |4|4 and "endIf" at |4|5.
    if (from > 0) {
      String[] header = new String[3];
      header[0] = lines[(from - 1)];
      header[1] = "ready";
      header[2] = new StringBuffer().append(path).append("|").append(3).toString();

      node.addElement(header);
      i++;
    }

    while (from < to) {
      String childPath = new StringBuffer().append(path).append("|").append(i++).toString();
      String word = firstWord(lines[from]);
      if (compareResult(word, "{") == 0) {
        // The nested range runs to j + 1, so the closing line becomes the nested node's last
        // child. Setting from to j then skips the block's lines.
        int j = findMatchingEnd(lines, from, "{", "}");
        node.addElement(buildNode(lines, from + 1, j + 1, childPath, 1));
        from = j;
      } else if (compareResult(word, "if") == 0) {
        int k = findMatchingEnd(lines, from, "if", "endIf");
        node.addElement(buildNode(lines, from + 1, k + 1, childPath, 1));
        from = k;
      } else if (compareResult(word, "loop") == 0) {
        int l = findMatchingEnd(lines, from, "loop", "endLoop");
        node.addElement(buildNode(lines, from + 1, l + 1, childPath, 1));
        from = l;
      } else if (compareResult(word, "sync") == 0) {
        int i1 = findMatchingEnd(lines, from, "sync", "endSync");
        // Only sync blocks get mode 0, so their body lines run side by side.
        node.addElement(buildNode(lines, from + 1, i1 + 1, childPath, 0));
        from = i1;
      }
      else {
        node.addElement(new String[] { lines[from], "ready", childPath });
      }
      from++;
    }
    return node;
  }

  /**
   * Removes only ' ' characters, so tabs and carriage returns stay.
   */
  private static String removeSpaces(String text) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != ' ') {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the text before the first space, or the whole text when there is no space.
   */
  private static String firstWord(String text) {
    int i = text.indexOf(' ');
    return i != -1 ? text.substring(0, i) : text.substring(0, text.length());
  }

  public static int parseIntValue(String text) {
    return evalInt(text);
  }

  /**
   * Returns the text from the first space, that space included, up to the first '\r' or the end.
   * runNode strips the spaces afterwards to get a loop or if condition.
   */
  private static String argumentText(String text) {
    int i = text.indexOf(' ');
    int j = text.indexOf('\r');
    if (j == -1) {
      j = text.length();
    }
    return text.substring(i, j);
  }

  /**
   * Splits on the last of '>', '<', '=' or '~' in the text and compares both sides through
   * evalInt; '~' means not equal. For example "money>100" is true when GameWorld.gold exceeds 100,
   * and "event[3]~0" is true when eventStates[3] is nonzero.
   */
  private static boolean evalCondition(String condition) {
    boolean bool = true;
    int i = -1;
    for (int j = 0; j < condition.length(); j++) {
      char c = condition.charAt(j);
      if ((c == '>') || (c == '<') || (c == '=') || (c == '~')) {
        i = j;
      }
    }

    if (i == -1) {
      // Without an operator, any '!' in the text drops its first character and negates the result.
      // "!isWin" is true unless BattleScene.battleResult is 1.
      if (condition.indexOf('!') != -1) {
        bool = !parseBool(condition.substring(1, condition.length()));
      } else {
        bool = parseBool(condition);
      }
    } else {
      String left = condition.substring(0, i);
      String right = condition.substring(i + 1, condition.length());
      switch (condition.charAt(i)) {
      case '=':
        bool = evalInt(left) == evalInt(right);
        break;
      case '~':
        bool = evalInt(left) != evalInt(right);
        break;
      case '>':
        bool = evalInt(left) > evalInt(right);
        break;
      case '<':
        bool = evalInt(left) < evalInt(right);
        break;
      default:
        bool = false;
      }
    }
    return bool;
  }

  /**
   * '&' is logical and, '@' is logical or, and a leading '!' negates. The first operator at
   * parenthesis depth zero splits the text, and each side is evaluated recursively. There is no
   * precedence: "a&b@c" is read as a && (b || c).
   */
  public static synchronized boolean evalExpression(String expression)
  {
    boolean bool = true;
    String str1 = expression.substring(0, expression.length());
    negatedCondition = false;
    int i = 0;
    // Counts the run of '!' at the start. k == i keeps the count to leading characters only.
    for (int k = 0; (k < str1.length()) && (str1.charAt(k) == '!') && (k == i); k++) {
      i++;
    }

    // A parenthesis spanning the whole rest is unwrapped; after an odd number of '!' it is kept and the result negated.
    if (str1.charAt(i) == '(') {
      int k = i + 1;
      int depth = 1;
      while (true) {
        // The closing parenthesis matched the final character. For "!(a&b)", the '(' is kept and
        // negatedCondition is set; for "(a&b)" or "!!(a&b)", the text becomes "a&b".
        if (k >= str1.length()) {
          negatedCondition = i % 2 != 0;
          if (negatedCondition)
            str1 = str1.substring(i, str1.length());
          else
            str1 = str1.substring(i + 1, str1.length() - 1);
          break;
        }
        char c = str1.charAt(k);
        if (c == '(')
          depth++;
        else if (c == ')') {
          depth--;
        }
        // A group that closes before the end, as in "(a)&b", leaves the text as it is for the
        // top-level split.
        if ((depth == 0) && (k < str1.length() - 1))
          break;
        k++;
      }
    }

    // The recursive calls below reset negatedCondition, so it is copied first.
    boolean negated = negatedCondition;

    int m = -1;
    int n = 0;
    for (int i1 = 0; i1 < str1.length(); i1++) {
      char c = str1.charAt(i1);
      if (c == '(')
        n++;
      else if (c == ')') {
        n--;
      }
      // Index 0 is never taken as an operator, and operators inside parentheses are skipped.
      if ((i1 <= 0) || (n != 0) || ((c != '&') && (c != '@')))
        continue;
      m = i1;
      break;
    }

    // With no top-level operator, text still holding '&', '@' or '(' goes through another pass;
    // for example "(a&b)", kept by an odd '!', is unwrapped there. Plain text goes to
    // evalCondition, which deals with any remaining '!'.
    if (m == -1) {
      boolean nested = false;
      for (int i2 = 0; i2 < str1.length(); i2++) {
        char c = str1.charAt(i2);
        if ((c == '&') || (c == '@') || (c == '(')) {
          nested = true;
          break;
        }
      }
      if (nested) {
        if (negated) {
          bool = !evalExpression(str1);
        }
        else
          bool = evalExpression(str1);
      }
      else if (negated) {
        bool = !evalCondition(str1);
      }
      else
        bool = evalCondition(str1);
    }
    else
    {
      // Both sides are always evaluated, so an or still reads its right side when the left side is
      // true.
      boolean left = evalExpression(str1.substring(0, m));
      char op = str1.charAt(m);
      boolean right = evalExpression(str1.substring(m + 1, str1.length()));
      switch (op) {
      case '&':
        bool = left && right;
        break;
      case '@':
        bool = left || right;
        break;
      default:
        bool = false;
      }
    }
    return bool;
  }

  /**
   * Names other than true, false, KEY_OK and isWin give false. The text is trimmed first.
   */
  private static boolean parseBool(String text)
  {
    boolean bool = true;
    String str = text.trim();
    if (str.equals("true"))
      bool = true;
    else if (str.equals("false"))
      bool = false;
    else if (str.equals("KEY_OK")) {
      bool = GameCanvas.inputLocked;
    }
    else if (str.equals("isWin")) {
      bool = BattleScene.battleResult == 1;
    }
    else {
      bool = false;
    }
    return bool;
  }

  /**
   * Splits "hp[2]" into {"hp", "2"}, taking the index up to the first ']'. Returns null when there
   * is no '['.
   */
  public static String[] splitArrayRef(String text)
  {
    int i = text.indexOf("[");
    if (i == -1)
      return null;

    String[] parts = new String[2];
    parts[0] = text.substring(0, i);
    parts[1] = text.substring(i + 1, text.indexOf("]"));
    return parts;
  }

  /**
   * Resolves a number, an array reference such as "hp[0]", or a plain name such as "temp",
   * "choice", "battleResult" or "money". An unknown name prints a message and returns
   * Integer.MAX_VALUE, the starting value.
   */
  private static int evalInt(String text)
  {
    int i = 2147483647;
    String str = text.trim();
    try {
      // This parses the untrimmed text; names are then matched against the trimmed copy.
      i = Integer.parseInt(text);
    } catch (NumberFormatException e) {
      String[] parts = splitArrayRef(str);
      if (parts != null) {
        String arrayName = parts[0];
        // The index is itself evaluated, so "event[temp]" reads eventStates at
        // SceneLoader.tempValue.
        int j = evalInt(parts[1]);
        if (arrayName.equals("event"))
          i = SceneLoader.eventStates[j];
        else if (arrayName.equals("hp"))
          i = BattleScene.heroes[j].hp;
        else if (arrayName.equals("emyHp"))
          i = BattleScene.monsters[j].hp;
        else if (arrayName.toLowerCase().equals("taskitem"))
          i = findShortById(GameWorld.bagSkills, j);
        else if (arrayName.equals("item"))
          i = findShortById(GameWorld.bagItems, j);
        else if (arrayName.equals("equip"))
          i = findShortById(GameWorld.bagEquips, j);
        else if (arrayName.equals("mp"))
          i = GameWorld.heroes[j].mp;
        else if (arrayName.equals("point"))
          i = PayPointScreen.saveBytes[GameCanvas.settings.indexOfItem(j)];
        else if (arrayName.equals("level"))
          i = GameWorld.heroes[j].level;
        else
          System.out.println(new StringBuffer().append("get array value error !!!   ").append(arrayName).toString());
      }
      else if (str.equals("temp"))
        i = SceneLoader.tempValue;
      else if (str.toLowerCase().equals("choice"))
        i = GameCanvas.choiceIndex;
      else if (str.equals("battleResult"))
        i = BattleScene.battleResult;
      else if (str.equals("money"))
        i = GameWorld.gold;
      else
        System.out.println(new StringBuffer().append("get int value error !!!     ").append(str).toString());
    }
    return i;
  }

  /**
   * Each entry is a short pair {id, value}. Returns the value of the first entry whose id matches,
   * or 0 when none matches or the Vector is null. evalInt uses this for item, equip and taskitem
   * counts.
   */
  private static int findShortById(Vector entries, int id)
  {
    short s = 0;
    if (entries == null)
      return s;

    for (int i = 0; i < entries.size(); i++) {
      short[] entry = (short[])entries.elementAt(i);
      if (entry[0] == id) {
        s = entry[1];
        break;
      }
    }
    return s;
  }

  /**
   * Runs a "ready" line and then calls advanceLine with its path so the parent moves on. Branches
   * that return early leave the line "go", and the cursor waits for an outside advanceLine call
   * with line[2].
   */
  private void executeCommand(String[] line)
    throws IOException
  {
    if (line[1].equals("ready"))
    {
      currentCommand = line[0];
      // Marking the line "go" first means later runNode calls skip it while it waits, since only
      // "ready" lines are executed.
      line[1] = "go";
      String command = firstWord(line[0]);
      String[] args;
      if (command.equals("ctrl"))
      {
        // SceneLoader.loaded also gates trigger checks in update.
        args = splitTrimmed(line[0], " ");
        SceneLoader.loaded = parseBool(args[1]);
        resetCharacter();
      }
      else if (command.equals("autoBattle"))
      {
        args = splitTrimmed(line[0], " ");
        BattleScene.battleStarted = parseBool(args[1]);
      }
      else if (command.equals("set"))
      {
        // Only the second space-separated word of the line is parsed, so an argument list must not
        // contain spaces. "set temp,temp+1" stores tempValue + 1.
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        assignValue(args[0], args[1]);
      }
      else if (command.equals("setNpcInitPos"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int open = args[0].indexOf("[");
        int close = args[0].indexOf("]");
        evalInt(args[0].substring(open + 1, close));
      }
      else if (command.equals("debug"))
      {
        int space = line[0].indexOf(" ");
        GameCanvas.showNotice(expandTags(line[0].substring(space, line[0].length()).trim()), 1);
      }
      else if (command.equals("complete"))
      {
        // The value is cast to byte and stored as this event's state. A positive value clears
        // triggered, and update then stops running the event while the entry stays nonzero.
        int value = evalInt(splitTrimmed(line[0], " ")[1]);
        if (this.eventId >= 0) {
          SceneLoader.eventStates[this.eventId] = (byte)value;
          if (value > 0)
            this.triggered = false;
        }
        // Applies a scene saved by "setScene"; hasSavedScene stays true here.
        if (hasSavedScene) {
          GameWorld.setTaskTarget(sceneX, sceneY, sceneDir, sceneFlag);
          GameWorld.setLevel(sceneId);
        }
        if (battleBreakRequested) {
          battleBreakRequested = false;
          GameCanvas.changeScene((byte)48);
        }
      }
      else if (command.equals("move"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int x = evalInt(args[1]);
        int y = evalInt(args[2]);
        // The NPC gets this runner and the line path before its target, and the line finishes when
        // advanceLine is later called with that path.
        GameWorld.npcs[npc].setCallback(this, line[2]);
        GameWorld.npcs[npc].setTarget(x, y);
        return;
      }
      else if (command.equals("wait"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        // The first argument is not read; only the second becomes waitTime.
        waitTime = evalInt(args[1]);
      }
      else if (command.equals("npcAppear"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int x = evalInt(args[2]);
        int y = evalInt(args[3]);
        // args[1] is not read; args[2] and args[3] are the position and args[4] is the direction
        // word.
        int dir = Sprite.parseDirection(args[4]);
        GameWorld.npcs[npc].setPosition(x, y, dir);
      }
      else if (command.equals("npcDisappear"))
      {
        int npc = evalInt(splitTrimmed(splitTrimmed(line[0], " ")[1], ",")[0]);
        GameWorld.npcs[npc].hide();
      }
      else if (command.equals("setDir"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int dir = Sprite.parseDirection(args[1]);
        GameWorld.npcs[npc].setDirection(dir);
      }
      else if (command.equals("setFace"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int face = evalInt(args[1]);
        // Only faces 0 to 7 wait on the NPC callback. Any other value falls through and the line
        // finishes at once.
        if ((face >= 0) && (face <= 7)) {
          GameWorld.npcs[npc].setEffect(face);
          GameWorld.npcs[npc].setCallback(this, line[2]);
          return;
        }
      }
      else if (command.equals("step"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        boolean forward = parseBool(args[1]);
        int steps = evalInt(args[2]);
        // A true fourth argument replaces the given NPC with the selected one.
        if (parseBool(args[3])) {
          npc = GameWorld.selectedNpcIndex;
        }

        GameWorld.npcs[npc].startWalk(forward, steps);
        GameWorld.npcs[npc].setCallback(this, line[2]);
        return;
      }
      else if (command.equals("showAction"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        // "jump" waits on the NPC callback. attack, injure, dead and stop only set an animation
        // state and reset frameCursor.
        if (args[1].equals("jump"))
        {
          GameWorld.npcs[npc].startAction(2);
          GameWorld.npcs[npc].setCallback(this, line[2]);
          return;
        }
        if (args[1].equals("attack"))
        {
          GameWorld.npcs[npc].startAction(16);
          GameWorld.npcs[npc].frameCursor = 0;
        }
        else if (args[1].equals("injure"))
        {
          GameWorld.npcs[npc].startAction(3);
          GameWorld.npcs[npc].frameCursor = 0;
        }
        else if (args[1].equals("dead"))
        {
          GameWorld.npcs[npc].startAction(3);
          GameWorld.npcs[npc].frameCursor = 0;
        }
        else
        {
          if (!args[1].equals("stop")) return;
          GameWorld.npcs[npc].setNextState(0);
          GameWorld.npcs[npc].frameCursor = 0;
        }
      }
      else if (command.equals("showText"))
      {
        args = splitTrimmed(splitTrimmed(line[0], " ")[1], ",");
        int speakerId = evalInt(args[0]);
        int dialogType = evalInt(args[1]);
        String name = args[2];
        StringBuffer textBuffer = new StringBuffer();
        // The dialog text may itself contain commas, so parts 3 onward are joined back with ",".
        // Trimmed spaces and empty parts dropped by the split are not restored.
        for (int i = 3; i < args.length; i++) {
          textBuffer.append(args[i]);
          if (i != args.length - 1) {
            textBuffer.append(",");
          }
        }
        GameCanvas.showDialog(speakerId, dialogType, name, textBuffer.toString(), false);
        resetCharacter();
      }
      else if (command.equals("showBattleText"))
      {
        // Same layout as showText, but the final flag is true and the selected character is not
        // reset.
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int speakerId = evalInt(args[0]);
        int dialogType = evalInt(args[1]);
        String name = args[2];
        StringBuffer textBuffer = new StringBuffer();
        for (int i = 3; i < args.length; i++) {
          textBuffer.append(args[i]);
          if (i != args.length - 1) {
            textBuffer.append(",");
          }
        }
        GameCanvas.showDialog(speakerId, dialogType, name, textBuffer.toString(), true);
      }
      else if (command.equals("showChoice"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        boolean flag = parseBool(args[0]);
        // args[1] is the title, with tags expanded; every later argument becomes an option. The
        // chosen index is then readable as "choice".
        String title = expandTags(args[1]);
        String[] options = new String[args.length - 2];
        for (int i = 0; i < options.length; i++) {
          options[i] = args[(i + 2)];
        }
        GameWorld.openDialog(title, options, flag);
        resetCharacter();
      }
      else if (command.equals("setScene"))
      {
        // The target scene is only stored here; "complete" applies it through setTaskTarget and
        // setLevel.
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int id = evalInt(args[0]);
        int x = evalInt(args[1]);
        int y = evalInt(args[2]);
        int dir = Sprite.parseDirection(args[3]);
        boolean flag = parseBool(args[4]);
        sceneId = id;
        sceneX = x;
        sceneY = y;
        sceneDir = dir;
        hasSavedScene = true;
        sceneFlag = flag;
        resetCharacter();
        SceneLoader.loaded = false;
      }
      else if (command.equals("setCamera"))
      {
        GameWorld.cameraFollow = false;
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        // One argument selects the NPC index to follow. Two give fixed coordinates, and
        // cameraFollow ends true only in that form.
        if (args.length == 1)
        {
          GameWorld.selectedNpcIndex = (byte)evalInt(args[0]);
        }
        else {
          int x = evalInt(args[0]);
          int y = evalInt(args[1]);
          GameWorld.cameraX = x;
          GameWorld.cameraY = y;
          GameWorld.cameraFollow = true;
        }
        GameWorld.view.setCallback(this, line[2]);
        MapScene.followTarget = true;
        resetCharacter();
        return;
      }
      else if (command.equals("gameOver"))
      {
        GameWorld.setExitFlag();
      }
      else if (command.equals("setTeam"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        byte[] team = new byte[args.length];
        for (int i = 0; i < team.length; i++) {
          team[i] = ((byte)evalInt(args[i]));
        }
        GameWorld.partyIds = team;
        // partyIds is always replaced, but battleTeamIds only for fewer than four ids. Three ids set
        // both; five leave battleTeamIds as it was.
        if (team.length < 4) {
          GameWorld.battleTeamIds = team;
        }
      }
      else if (command.equals("initEmy"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        GameWorld.queueEnemy(evalInt(args[0]), evalInt(args[1]));
      }
      else if (command.equals("setBattle"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        // The two booleans go to setupBattle; event ids are taken from the third argument onward.
        boolean first = parseBool(args[0]);
        boolean second = parseBool(args[1]);
        // "null" as the third argument keeps the current battle event ids.
        if (!args[2].equals("null")) {
          String[] battleEventIds = new String[args.length - 2];
          for (int i = 0; i < battleEventIds.length; i++) {
            battleEventIds[i] = args[(i + 2)];
          }

          SceneLoader.setBattleEventIds(battleEventIds);
        }

        GameWorld.setupBattle(first, second);
        resetCharacter();
      }
      else if (command.equals("breakBattle"))
      {
        // battleResult 1 also makes the "isWin" condition true. The scene change itself happens at
        // the next "complete".
        battleBreakRequested = true;
        BattleScene.battleResult = 1;
      }
      else if (command.equals("addLog"))
      {
        GameWorld.addTaskId(splitArgs(splitArgs(line[0], " ")[1], ",")[0]);
      }
      else if (command.equals("delLog"))
      {
        // The whole second word is used as the task id, without splitting on commas.
        GameWorld.removeTaskId(splitArgs(line[0], " ")[1]);
      }
      else if (command.equals("changeSkill"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        boolean add = args[0].equals("add");
        int heroId = evalInt(args[1]);
        int skillId = evalInt(args[2]);
        // changeSkill runs once for each party entry equal to heroId. The wait on GameCanvas
        // happens even when no entry matches.
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
          if (GameWorld.partyIds[i] == heroId) {
            GameWorld.changeSkill(heroId, skillId, add);
          }
        }
        GameCanvas.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("giveEquip"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int fromHero = evalInt(args[0]);
        int toHero = evalInt(args[1]);
        // A slot holding -1 is empty and is not copied. The source hero keeps its items.
        if (GameWorld.heroes[fromHero].equipped != null) {
          for (int i = 0; i < GameWorld.heroes[fromHero].equipped.length; i++)
            if (GameWorld.heroes[fromHero].equipped[i] != -1) {
              GameWorld.heroes[toHero].equipped[i] = GameWorld.heroes[fromHero].equipped[i];
            }
        }
      }
      else if (command.equals("changeEquip"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        if (args[0].equals("add"))
        {
          int equipId = evalInt(args[1]);
          int count = evalInt(args[2]);
          GameWorld.addItemStack(GameWorld.bagEquips, GameWorld.equips, equipId, count, true);
          GameCanvas.setCallback(this, line[2]);
          return;
        }
        int equipId = evalInt(args[1]);
        int count = evalInt(args[2]);
        // Worn copies are removed first, each cleared slot counting one, and only the remainder is
        // taken from bagEquips. count is checked per hero, not per slot. With count 3 and two
        // heroes each wearing one copy, 1 is taken from the list.
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
          PlayerCharacter hero = GameWorld.heroes[GameWorld.partyIds[i]];
          if (count > 0) {
            for (int j = 0; j < hero.equipped.length; j++) {
              if (hero.equipped[j] == equipId) {
                hero.equipped[j] = -1;
                count--;
              }
            }
          }
        }
        if (count > 0) {
          GameWorld.reduceStack(GameWorld.bagEquips, equipId, count);
        }
      }
      else if (command.equals("changeItem"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        if (args[0].equals("add"))
        {
          int itemId = evalInt(args[1]);
          int count = evalInt(args[2]);
          GameWorld.addItemStack(GameWorld.bagItems, GameWorld.items, itemId, count, true);
          GameCanvas.setCallback(this, line[2]);
          return;
        }
      }
      else if (command.equals("changeExp"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        if (args[0].equals("add"))
        {
          int heroId = evalInt(args[1]);
          int amount = evalInt(args[2]);
          PlayerCharacter hero = GameWorld.heroes[heroId];
          hero.cooldown += amount;
        }
      }
      else if (command.equals("changeMoney"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        // Any first word other than "add" subtracts the amount.
        boolean add = args[0].equals("add");
        int amount = evalInt(args[1]);
        GameWorld.addMoney(add ? amount : -amount);
        GameCanvas.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("changeTaskItem"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        boolean add = args[0].equals("add");
        int itemId = evalInt(args[1]);
        int count = evalInt(args[2]);
        // Task items live in bagSkills, the same list evalInt reads for "taskitem". Adding waits
        // on GameCanvas, and removing finishes the line at once.
        if (add) {
          GameWorld.addItemStack(GameWorld.bagSkills, GameWorld.taskItems, itemId, count, true);
          GameCanvas.setCallback(this, line[2]);
          return;
        }
        GameWorld.reduceStack(GameWorld.bagSkills, itemId, count);
      }
      else if (command.equals("showEffect"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int effectId = evalInt(args[0]);
        // x is shifted by half of MapScene.tileWidth, and any nonzero fourth argument becomes 1.
        GameWorld.addAnimEffect(evalInt(args[1]) + MapScene.tileWidth / 2, evalInt(args[2]), effectId, evalInt(args[3]) != 0 ? 1 : 0);
      }
      else if (command.equals("random"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        // With "random temp,1,6", tempValue becomes a value from 1 to 5, because randomBetween
        // excludes the upper bound.
        int value = randomBetween(evalInt(args[1]), evalInt(args[2]));
        assignValue(args[0], new StringBuffer().append(value).toString());
      }
      else if (command.equals("showCG"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        evalInt(args[0]);
        GameWorld.setDialogText(args[1]);
      }
      else if (command.equals("aside"))
      {
        // Unlike debug, the notice text keeps its spaces and tags are not expanded. The line waits
        // on GameCanvas.
        int space = line[0].indexOf(" ");
        GameCanvas.showNotice(line[0].substring(space, line[0].length()).trim(), 0);
        GameCanvas.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("changeSpeed"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int speed = evalInt(args[1]);
        GameWorld.npcs[npc].setSpeedIndex(speed);
      }
      else if (command.equals("changeFrequency"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        int speed = evalInt(args[1]);
        GameWorld.npcs[npc].setSpeedIndex(speed);
      }
      else if (command.equals("filmStart"))
      {
        // The velocity sign is the only difference from filmEnd; both wait on the GameWorld
        // callback.
        GameWorld.barVelocity = 1;
        SceneLoader.loaded = false;
        resetCharacter();
        GameWorld.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("filmEnd"))
      {
        GameWorld.barVelocity = -1;
        GameWorld.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("buyEquip"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        // Each id is evaluated and cast to short before the shop list is opened.
        short[] ids = new short[args.length];
        for (int i = 0; i < args.length; i++) {
          ids[i] = ((short)evalInt(args[i]));
        }
        GameCanvas.instance.buyEquips(ids);
        resetCharacter();
      }
      else if (command.equals("buyItem"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        short[] ids = new short[args.length];
        for (int i = 0; i < args.length; i++) {
          ids[i] = ((short)evalInt(args[i]));
        }
        GameCanvas.instance.buyItems(ids);
        resetCharacter();
      }
      else if (command.equals("sellItem"))
      {
        GameCanvas.instance.sellItems();
      }
      else if (command.equals("sellEquip"))
      {
        GameCanvas.instance.sellEquips();
      }
      else if (command.equals("rest"))
      {
        // Restores every hero in heroes, not only party members.
        for (int i = 0; i < GameWorld.heroes.length; i++) {
          GameWorld.heroes[i].hp = GameWorld.heroes[i].getMaxHp();
          GameWorld.heroes[i].mp = GameWorld.heroes[i].getMaxMp();
        }
      }
      else if (command.equals("save"))
      {
      }
      else if (command.equals("action"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        BattleScene.startBattle(evalInt(args[0]), evalInt(args[1]), evalInt(args[2]));
        BattleScene.setCallback(this, line[2]);
        return;
      }
      else if (command.equals("changeLevel"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int heroId = evalInt(args[0]);
        int level = evalInt(args[1]);
        GameWorld.heroes[heroId].levelUpTo(level);
      }
      else if (command.equals("changeBGM"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int track = evalInt(args[0]);
        int mode = evalInt(args[1]);
        // Mode 0 stops and closes the player; any other mode plays the track with that mode.
        if (mode == 0)
          MusicPlayer.stopAndClose();
        else {
          MusicPlayer.play(track, mode);
        }
      }
      else if ((command.equals("randomEquip")) || (command.equals("randomItem")))
      {
      }
      else if (command.equals("chargePoint"))
      {
        int pointId = evalInt(splitArgs(splitArgs(line[0], " ")[1], ",")[0]);
        // A point is added only when settings reports one remaining at that id's index.
        switch (pointId) {
        case 10:
          if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(10)))
            GameCanvas.addPoint(10);
          break;
        case 11:
          if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(11)))
            GameCanvas.addPoint(11);
          break;
        case 60:
          if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(60)))
            GameCanvas.addPoint(60);
          break;
        case 80:
          if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(80)))
            GameCanvas.addPoint(80);
          break;
        default:
          if (GameCanvas.settings.hasRemaining(GameCanvas.settings.indexOfItem(pointId)))
            GameCanvas.addPoint(pointId);
        }
      }
      else if (command.equals("showGame"))
      {
        GameWorld.showHud = parseBool(splitArgs(line[0], " ")[1]);
      }
      else if (command.equals("setEquips"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int heroId = evalInt(args[0]);
        // One value is read per equipment slot, so the line needs at least as many values as the
        // hero has slots, after the hero id.
        for (int i = 0; i < GameWorld.heroes[heroId].equipped.length; i++)
        {
          GameWorld.heroes[heroId].equipped[i] = ((short)evalInt(args[(i + 1)]));
        }
      }
      else if (command.equals("shake"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        MapScene.shakeTimer = evalInt(args[0]);
      }
      else if (command.equals("setWeather"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        evalInt(args[0]);
        MapScene.reset();
      }
      else if (command.equals("meteor"))
      {
        GameWorld.initStars();
      }
      else if (command.equals("setCurSprite"))
      {
        GameWorld.selectedNpcIndex = (byte)evalInt(splitArgs(line[0], " ")[1]);
      }
      else if (command.equals("changeTeam"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int action = evalInt(args[0]);
        int member = evalInt(args[1]);
        // Action 0 appends the member. Any other action removes it, and only while more than one
        // member is present. The new array is one entry shorter, so the member must appear exactly
        // once in partyIds.
        if (action == 0)
        {
          byte[] team = new byte[GameWorld.partyIds.length + 1];
          for (int i = 0; i < GameWorld.partyIds.length; i++) {
            team[i] = GameWorld.partyIds[i];
          }
          team[GameWorld.partyIds.length] = (byte)member;
          GameWorld.partyIds = team;
          // battleTeamIds holds at most the first three party members.
          int activeCount = Math.min(team.length, 3);
          GameWorld.battleTeamIds = new byte[activeCount];
          for (int i = 0; i < activeCount; i++)
            GameWorld.battleTeamIds[i] = GameWorld.partyIds[i];
        }
        else if (GameWorld.partyIds.length > 1) {
          byte[] team = new byte[GameWorld.partyIds.length - 1];
          int kept = 0;
          for (int i = 0; i < GameWorld.partyIds.length; i++) {
            if (member != GameWorld.partyIds[i]) {
              team[(kept++)] = GameWorld.partyIds[i];
            }
          }
          GameWorld.partyIds = team;
          int activeCount = Math.min(team.length, 3);
          GameWorld.battleTeamIds = new byte[activeCount];
          for (int i = 0; i < activeCount; i++)
            GameWorld.battleTeamIds[i] = GameWorld.partyIds[i];
        }
      }
      else if (command.equals("setNpcStatus"))
      {
        args = splitArgs(splitArgs(line[0], " ")[1], ",");
        int npc = evalInt(args[0]);
        // This one word selects NPC state 14; any other word selects state 0.
        if (args[1].equals("乞讨"))
          GameWorld.npcs[npc].setNextState(14);
        else
          GameWorld.npcs[npc].setNextState(0);
      }
      // Reached only by commands that finish at once. It marks the line "end" and moves the
      // parent's cursor on for the next call.
      advanceLine(line[2]);
    }
  }

  /**
   * Returns the index of the first direct child line whose first word is "else", or -1. Nested
   * nodes are skipped, so an else inside an inner if is not found.
   */
  private int findElseIndex(Vector node)
  {
    int i = -1;
    for (int j = 3; j < node.size(); j++) {
      Object child = node.elementAt(j);
      if (!(child instanceof Vector))
      {
        String word = firstWord(((String[])child)[0]);
        if (compareResult(word, "else") == 0) {
          i = j;
          break;
        }
      }
    }
    return i;
  }

  /**
   * The value comes from evalArithmetic. Event states are stored as bytes, and mp is kept at 0 or
   * above. hp only rises: with hp 80, "set hp[0],50" leaves 80. A target that is neither an array
   * reference nor "temp" changes nothing.
   */
  private void assignValue(String target, String expression)
  {
    String[] parts = splitArrayRef(target);
    int j = evalArithmetic(expression);
    if (parts != null) {
      String arrayName = parts[0];
      int index = evalInt(parts[1]);
      if (arrayName.equals("event"))
        SceneLoader.eventStates[index] = (byte)j;
      else if (arrayName.equals("hp"))
        GameWorld.heroes[index].hp = Math.max(j, GameWorld.heroes[index].hp);
      else if (arrayName.equals("mp"))
        GameWorld.heroes[index].mp = Math.max(j, 0);
      else
        System.out.println(new StringBuffer().append("set array value error !!!    ").append(arrayName).toString());
    }
    else if (target.equals("temp")) {
      // The expression is evaluated a second time here, not reused from j.
      SceneLoader.tempValue = evalArithmetic(expression);
    }
    else
    {
      target.equals("cd");
    }
  }

  private void runNode(Vector node)
    throws IOException
  {
    if (node.size() > 0) {
      String str = (String)node.elementAt(1);
      if (!str.equals("end"))
        switch (evalInt((String)node.elementAt(0))) {
        case 0:
          // A sync node runs every body child on each call, so its branches move together.
          // Finished lines are skipped because they are not "ready", and finished nested nodes
          // because their state is "end".
          for (int i = 4; i < node.size() - 1; i++) {
            Object child = node.elementAt(i);
            if ((child instanceof Vector))
              runNode((Vector)child);
            else
              executeCommand((String[])child);
          }
          break;
        case 1:
        {
          // A sequential node handles only the child at its cursor. Control lines update the
          // cursor and call runNode again in the same call, so they take no step of their own.
          int j = evalInt((String)node.elementAt(2));
          Object child = node.elementAt(j);
          if ((child instanceof Vector)) {
            runNode((Vector)child);
          } else {
            String[] lineEntry = (String[])child;
            String word = firstWord(lineEntry[0]);
            if (word.equals("loop"))
            {
              String condition = removeSpaces(argumentText(lineEntry[0]));
              // While the condition holds, the whole loop node is reset and the body starts at j +
              // 1. Otherwise the cursor jumps to the endLoop line, and advanceLine on its path
              // ends the node.
              if (evalExpression(condition))
              {
                resetNode(node);
                node.setElementAt(new StringBuffer().append(j + 1).toString(), 2);
                runNode(node);
              } else {
                int last = node.size() - 1;
                node.setElementAt(new StringBuffer().append(last).toString(), 2);
                lineEntry = (String[])node.elementAt(last);
                advanceLine(lineEntry[2]);
              }
            } else if (word.equals("if"))
            {
              String condition = removeSpaces(argumentText(lineEntry[0]));
              int next;
              // A false condition continues after the else line. When there is no else, the cursor
              // jumps to endIf, which is advanced so the node ends.
              if (evalExpression(condition)) {
                next = j + 1;
              } else {
                next = findElseIndex(node);
                if (next == -1) {
                  int last = node.size() - 1;
                  node.setElementAt(new StringBuffer().append(last).toString(), 2);
                  lineEntry = (String[])node.elementAt(last);
                  advanceLine(lineEntry[2]);
                  break;
                }
                next++;
              }
              node.setElementAt(new StringBuffer().append(next).toString(), 2);
              runNode(node);
            }
            else if ((word.equals("sync")) || (word.equals("{")))
            {
              node.setElementAt(new StringBuffer().append(evalInt((String)node.elementAt(2)) + 1).toString(), 2);
              runNode(node);
            } else if (word.equals("else"))
            {
              // Reaching else means the then-branch has finished, so the rest of the block is
              // skipped.
              int last = node.size() - 1;
              node.setElementAt(new StringBuffer().append(last).toString(), 2);
              lineEntry = (String[])node.elementAt(last);
              advanceLine(lineEntry[2]);
            } else if ((word.equals("endSync")) || (word.equals("}")) || (word.equals("endIf")))
            {
              // The closing line is advanced through its own path, which ends the node because it
              // is the last child.
              node.setElementAt(new StringBuffer().append(evalInt((String)node.elementAt(2)) + 1).toString(), 2);
              lineEntry = (String[])child;
              advanceLine(lineEntry[2]);
            } else if (word.equals("endLoop"))
            {
              // Going back to the loop header re-evaluates the condition in this same call.
              node.setElementAt(new StringBuffer().append(3).toString(), 2);
              runNode(node);
            } else {
              executeCommand((String[])child);
            }
          }
          break;
        }
        }
    }
  }

  /**
   * Evaluates integer arithmetic with +, -, *, / and %, using a leading '^' for negation ("^5"
   * gives -5; repeated '^' still negates once). The first operator at depth zero splits the text
   * and the right side is evaluated recursively, so there is no precedence: "10-2-3" gives 11 and
   * "2*3+4" gives 14. A zero right side of / or % throws ArithmeticException.
   */
  private static synchronized int evalArithmetic(String expression)
  {
    int i = 0;
    String str1 = expression.substring(0, expression.length());
    negatedExpression = false;
    int j = 0;
    for (int k = 0; (k < str1.length()) && (str1.charAt(k) == '^') && (k == j); k++) {
      j++;
      negatedExpression = true;
    }

    // A parenthesis spanning the whole rest is unwrapped unless a leading '^' negates it.
    if (str1.charAt(j) == '(') {
      int k = j + 1;
      int depth = 1;
      while (true) {
        if (k >= str1.length()) {
          if (negatedExpression)
            str1 = str1.substring(j, str1.length());
          else
            str1 = str1.substring(j + 1, str1.length() - 1);
          break;
        }
        char c = str1.charAt(k);
        if (c == '(')
          depth++;
        else if (c == ')') {
          depth--;
        }
        if ((depth == 0) && (k < str1.length() - 1))
          break;
        k++;
      }
    }
    else if (negatedExpression)
    {
      str1 = str1.substring(j, str1.length());
    }
    // Copied before recursing, because each nested call resets negatedExpression.
    boolean negated = negatedExpression;

    int m = -1;
    int n = 0;
    for (int i1 = 0; i1 < str1.length(); i1++) {
      char c = str1.charAt(i1);
      if (c == '(')
        n++;
      else if (c == ')') {
        n--;
      }
      // Only parentheses are counted, so an operator inside brackets such as "event[temp+1]" still
      // splits the text.
      if ((n != 0) || ((c != '+') && (c != '-') && (c != '*') && (c != '/') && (c != '%')))
        continue;
      m = i1;
      break;
    }

    if (m == -1)
    {
      boolean nested = false;
      for (int i2 = 0; i2 < str1.length(); i2++) {
        char c = str1.charAt(i2);
        if ((c == '+') || (c == '-') || (c == '*') || (c == '/') || (c == '%') || (c == '^') || (c == '(')) {
          nested = true;

          break;
        }
      }
      if (nested) {
        if (negated)
          i = -evalArithmetic(str1);
        else
          i = evalArithmetic(str1);
      }
      else if (negated)
        i = -evalInt(str1);
      else
        i = evalInt(str1);
    }
    else
    {
      int left = evalArithmetic(str1.substring(0, m));
      char op = str1.charAt(m);
      int right = evalArithmetic(str1.substring(m + 1, str1.length()));
      switch (op) {
      case '+':
        i = left + right;
        break;
      case '-':
        i = left - right;
        break;
      case '*':
        i = left * right;
        break;
      case '/':
        i = left / right;
        break;
      case '%':
        i = left % right;
      }
    }

    return i;
  }

  /**
   * Sets every state back to "ready" and every cursor back to "3", through all nested nodes; modes
   * are left as they are.
   */
  private void resetNode(Vector node)
  {
    for (int i = 0; i < node.size(); i++) {
      Object child = node.elementAt(i);
      switch (i) {
      case 0:
        break;
      case 1:
        node.setElementAt("ready", 1);
        break;
      case 2:
        node.setElementAt("3", 2);
        break;
      default:
        if ((child instanceof Vector))
          resetNode((Vector)child);
        else {
          ((String[])child)[1] = "ready";
        }
      }
    }
  }

  /**
   * Splits on every occurrence of separator, trims each part and drops empty ones, so "a, ,b"
   * split on "," gives {"a", "b"}.
   */
  public static String[] splitTrimmed(String text, String separator)
  {
    boolean bool = false;
    Vector parts = new Vector();
    int i = 0;
    while (!bool) {
      int j = text.indexOf(separator, i);
      if (j == -1) {
        bool = true;
        j = text.length();
      }
      // a carriage return right before the separator is not part of the value
      int end = (j > 0) && (text.charAt(j - 1) == '\r') ? j - 1 : j;

      String part = text.substring(i, end).trim();
      if (!part.equals(""))
        parts.addElement(part);
      i = j + 1;
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static String[] splitArgs(String text, String separator)
  {
    return splitTrimmed(text, separator);
  }

  /**
   * Returns 0 for equal strings and 1 otherwise.
   */
  private static int compareResult(String first, String second)
  {
    return first.equals(second) ? 0 : 1;
  }

  /**
   * Puts the selected NPC back in state 0 at frame 0 before dialogs, menus and scene changes.
   */
  private static void resetCharacter()
  {
    GameWorld.npcs[GameWorld.selectedNpcIndex].setNextState(0);
    GameWorld.npcs[GameWorld.selectedNpcIndex].frameCursor = 0;
  }

  /**
   * Returns first when both bounds are equal. Otherwise it returns a value from the smaller bound
   * up to, but not including, the larger one. The unsigned shift makes the random value
   * nonnegative before the modulo. For 6 and 1 the bounds are swapped and the result is from 1 to
   * 5.
   */
  public static int randomBetween(int first, int second)
  {
    int i;
    if (first == second)
      i = first;
    else {
      if (first > second) {
        int swap = first;
        first = second;
        second = swap;
      }
      int k = GameWorld.random.nextInt();
      i = (k >>> 1) % (second - first) + first;
    }
    return i;
  }
  /**
   * Callbacks use this with a line's full path, since advanceNode always starts from the root.
   */
  public final void advanceLine(String path) { advanceNode(this.scriptTree, path); }

  public final void update()
    throws IOException
  {
    // An event runs only while its eventStates entry is 0, or when eventId is negative. "complete"
    // with a positive value stores a nonzero entry, which stops further runs while it stays
    // nonzero.
    if ((this.eventId < 0) || (SceneLoader.eventStates[this.eventId] == 0)) {
      // Trigger tests run only while no run is active, the scene is loaded, and the selected NPC
      // stands at (moveToX, moveToY + 1).
      if ((!this.triggered) && (SceneLoader.loaded)) {
        int i = GameWorld.npcs[GameWorld.selectedNpcIndex].moveToX;
        int j = GameWorld.npcs[GameWorld.selectedNpcIndex].moveToY;
        if ((GameWorld.npcs[GameWorld.selectedNpcIndex].posX == i) && (GameWorld.npcs[GameWorld.selectedNpcIndex].posY == j + 1)) {
          // Sprite and nextArea triggers, or any trigger with keyOk set, probe a point shifted by
          // direction. For direction 1 at (100, 200), the probe is (124, 192).
          boolean bool = (this.conditionType == 1) || (this.conditionType == 3) || (this.keyOk);
          if (bool) {
            switch (GameWorld.npcs[GameWorld.selectedNpcIndex].curDir) {
            case 0:
              i += 8;
              j -= 24;
              break;
            case 1:
              i += 24;
              j -= 8;
              break;
            case 2:
              i += 8;
              j += 8;
              break;
            case 3:
              i -= 8;
              j -= 8;
            }
          }

          switch (this.conditionType) {
          case 0:
          case 3:
            if (this.inArea)
            {
              // While inside, the probe must leave once before the event can fire again. Without
              // keyOk, entering the area sets inArea and fires. With keyOk, inArea stays false, so
              // holding the key inside the area can fire it again.
              if (!EffectImages.rectsOverlap(i, j, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]))
              {
                this.inArea = false;
              }
            } else if ((EffectImages.rectsOverlap(i, j, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) && 
              ((!this.keyOk) || (GameCanvas.inputLocked)))
            {
              if (!this.keyOk) {
                this.inArea = true;
                this.triggered = true;
              }
              else if (GameCanvas.inputLocked) {
                this.triggered = true;
              }
            }
            break;
          case 1:
            // Fires when the input flag is set and the probe lies within a visible listed sprite's
            // 16 by 16 box at its posX, posY.
            if ((this.spriteIds != null) && (GameCanvas.inputLocked)) {
              for (int k = 0; k < this.spriteIds.length; k++) {
                if ((!GameWorld.npcs[this.spriteIds[k]].visible) || 
                  (!EffectImages.rectsOverlap(i, j, 0, 0, GameWorld.npcs[this.spriteIds[k]].posX, GameWorld.npcs[this.spriteIds[k]].posY, 16, 16)))
                  continue;
                this.triggered = true;

                break;
              }
            }
            break;
          case 2:
            // A "null" condition fires as soon as the other checks pass.
            this.triggered = true;
          }
        }
      }
      if (this.triggered) {
        runNode(this.scriptTree);
        // When the root ends, the tree is reset for the next trigger unless "complete" stored a
        // nonzero state for this event.
        if (((String)this.scriptTree.elementAt(1)).equals("end")) {
          this.triggered = false;
          if ((this.eventId < 0) || (SceneLoader.eventStates[this.eventId] == 0))
            resetNode(this.scriptTree);
        }
      }
    }
  }

  /**
   * Header lines set the type, id, condition and keyOK. A line whose first word contains '.' is a
   * script line, and only the text after its first space is kept. For example "3. move 1,40,60"
   * stores "move 1,40,60".
   */
  public final void parseLine(String text)
  {
    String word = firstWord(text);
    if (word.equals("type")) {
      this.scriptType = splitTrimmed(text, " ")[1].trim();
    } else if (word.equals("id")) {
      this.eventId = evalInt(splitTrimmed(text, " ")[1]);
    } else if (word.equals("condition")) {
      String conditionText = splitTrimmed(text, " ")[1];
      // splitTrimmed leaves no space in the word, so indexOf gives -1 and the whole word is used.
      // "condition area,1,2,3,4" gives {"area", "1", "2", "3", "4"}.
      String argsText = conditionText.substring(conditionText.indexOf(' ') + 1, conditionText.length());
      String[] args = splitTrimmed(argsText, ",");
      String kind = args[0];
      if (kind.equals("area")) {
        this.conditionType = 0;
        this.areaBounds = new int[] { evalInt(args[1]) - 1, evalInt(args[2]), evalInt(args[3]), evalInt(args[4]) };
      }
      else if (kind.equals("nextArea")) {
        this.conditionType = 3;
        this.areaBounds = new int[] { evalInt(args[1]) - 1, evalInt(args[2]), evalInt(args[3]), evalInt(args[4]) };
      }
      else
      {
        if (kind.equals("sprite")) {
          this.spriteIds = new int[args.length - 1];
          for (int i = 0; i < this.spriteIds.length; i++) {
            this.spriteIds[i] = evalInt(args[(i + 1)]);
          }
          this.conditionType = 1;
          // keyOk is cleared only at parse time, so a keyOK line that comes later sets it again.
          this.keyOk = false;
          return;
        }if (kind.equals("null")) {
          this.conditionType = 2;
        } else {
          this.conditionType = -1;
        }
      }
    } else if (word.equals("keyOK")) {
      // Only the exact word "true" enables it.
      this.keyOk = splitTrimmed(text, " ")[1].equals("true");
    } else if (word.indexOf(".") != -1) {
      String scriptLine = text.substring(text.indexOf(" ") + 1, text.length()).trim();
      if (!scriptLine.equals("")) {
        this.scriptLines.addElement(scriptLine);
      }
    }
  }

  /**
   * Must run after the last parseLine call, since scriptLines becomes null here. The root is built
   * in sequential mode with an empty path, so top-level paths look like "|3". With no lines, a
   * message is printed and the tree stays empty.
   */
  public final void compileScript() {
    if (this.scriptLines.size() == 0) {
      System.out.println("script error!!!");
    } else {
      String[] lines = new String[this.scriptLines.size()];
      this.scriptLines.copyInto(lines);
      this.scriptLines.removeAllElements();
      this.scriptLines = null;
      this.scriptTree = buildNode(lines, 0, lines.length, "", 1);
    }
  }

  /**
   * Takes one step and reports whether the root has ended, clearing SceneLoader.initEvents when it
   * has. Unlike update, it does not check eventStates and does not reset the tree.
   */
  public final boolean isFinished() throws IOException {
    runNode(this.scriptTree);
    boolean bool;
    if (((String)this.scriptTree.elementAt(1)).equals("end"))
    {
      SceneLoader.initEvents = null;
      bool = true;
    } else {
      bool = false;
    }
    return bool;
  }

  /**
   * Runs the script one step under the same event-state gate as update, but without trigger tests.
   * It resets the tree once the root ends.
   */
  public final void tickScript() throws IOException {
    if ((this.eventId < 0) || (SceneLoader.eventStates[this.eventId] == 0)) {
      runNode(this.scriptTree);
      if (((String)this.scriptTree.elementAt(1)).equals("end")) {
        this.triggered = false;
        if ((this.eventId < 0) || (SceneLoader.eventStates[this.eventId] == 0))
          resetNode(this.scriptTree);
      }
    }
  }
}
