/**
 * Plain holder of per-frame values stored as shorts, each limited to -32768..32767.
 */
public final class SpriteFrame extends NamedEntry {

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
    /**
     * These equal KIND_FIVE and KIND_SIX, so comparisons cannot tell the pairs apart and one
     * switch cannot list both.
     */
    public static final byte KIND_FIVE_ALT = 5;
    public static final byte KIND_SIX_ALT = 6;
    public static final byte KIND_EIGHT = 8;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;

    short originX;
    short originY;
    short width;
    short height;
    short offsetX;
    short offsetY;
    short pivotX;
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;
    short speedX;
    short speedY;
    short duration;
    short flags;
}
