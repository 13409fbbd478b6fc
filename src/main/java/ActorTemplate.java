public final class ActorTemplate extends NamedEntry
{
  /**
   * Several constants share a value (wind, earth and water are all 2; normal and summon are both
   * 1), so a stored byte cannot tell those apart.
   */
  public static final byte ELEMENT_NONE = 0;
  public static final byte ELEMENT_WIND = 2;
  public static final byte ELEMENT_FIRE = 3;
  public static final byte ELEMENT_EARTH = 2;
  public static final byte ELEMENT_WATER = 2;
  public static final byte KIND_NONE = 0;
  public static final byte KIND_NORMAL = 1;
  public static final byte KIND_ELITE = 2;
  public static final byte KIND_SUMMON = 1;
  short hp;
  short attack;
  short defense;
  short speed;
  short exp;
  short gold;
  byte rank;
  byte elementType;
  byte sizeClass;
  byte flags;
  byte rarity;
  byte moveType;
  byte targetType;
  short cost;

  public ActorTemplate()
  {
  }
}
