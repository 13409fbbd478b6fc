/**
 * Holds an actor's stat block in seven short and seven byte fields, on top of NamedEntry's title,
 * description and price. The ELEMENT_ and KIND_ constants supply codes, and no element uses code
 * 1.
 */
public final class ActorTemplate extends NamedEntry
{
  public static final byte ELEMENT_NONE = 0;
  public static final byte ELEMENT_WIND = 2;
  public static final byte ELEMENT_FIRE = 3;
  public static final byte ELEMENT_EARTH = 4;
  public static final byte ELEMENT_WATER = 5;
  public static final byte KIND_NONE = 0;
  public static final byte KIND_NORMAL = 1;
  public static final byte KIND_ELITE = 2;
  public static final byte KIND_SUMMON = 3;
  short hp;
  short crit;
  short defense;
  short speed;
  short exp;
  short mp;
  byte dodge;
  byte elementType;
  byte immunity;
  byte flags;
  byte rarity;
  byte statusRate;
  byte evade;
  short attack;

  public ActorTemplate()
  {
  }
}
