/**
 * Plain holder of an item's values stored as shorts, each limited to -32768..32767.
 */
public final class SpriteFrame extends NamedEntry {

    /**
     * KIND_FIVE_ALT and KIND_SIX_ALT equal KIND_FIVE and KIND_SIX, and MODE_NONE equals MODE_ZERO,
     * so comparisons cannot tell these pairs apart.
     */
    public static final byte STATE_NONE = 0;
    public static final byte MODE_NONE = 0;
    public static final byte STATE_FOUR = 4;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    public static final byte STATE_SEVEN = 7;
    public static final byte STATE_THREE = 3;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_ZERO = 0;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_FOUR = 4;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_FIVE = 5;
    public static final byte KIND_SIX = 6;
    public static final byte KIND_FIVE_ALT = 5;
    public static final byte KIND_SIX_ALT = 6;
    public static final byte KIND_EIGHT = 8;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;

    /**
     * The class has no methods. These package-private fields start at 0 and are read and written
     * directly by code in the same package.
     */
    short battleUsable;
    short targetMode;
    short hpFlat;
    short defenseDelta;
    short mpFlat;
    short cureType;
    short maxHpDelta;
    short attackDelta;
    short maxMpDelta;
    short hpPercent;
    short skillId;
    short mpPercent;
    short reusable;
    short duration;
    short evadeDelta;
}
