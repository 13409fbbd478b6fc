/**
 * Holds static game data tables in package-private static fields and has no methods of its own.
 * The character arrays, the names and the three animation sets for sprites, fighters and effects
 * are declared without initializers. Each animation set is a clip-rectangle, a frame-part and a
 * motion array, and all of these stay null until other code assigns them. The code lists,
 * frameIds, spawnTable and hitTable are filled in here when the class initializes. Nothing here
 * checks that an index taken from one table is valid for another.
 */
public final class MapData {

    /**
     * Skill ids are bytes, so each stays within -128..127. Max HP/MP values are ints, while stats
     * are shorts and are limited to -32768..32767.
     */
    static byte[][] characterSkillIds;
    static int[][] characterMaxHpMp;
    static short[][] characterStats;
    /**
     * Clip rectangles and frame parts share a three-level byte layout, and motions add a fourth
     * level. Every value is a byte, so -128..127. The fighter and effect groups below repeat this
     * same layout.
     */
    static byte[][][] spriteClipRects;
    static byte[][][] spriteFrameParts;
    static byte[][][][] spriteMotions;
    static byte[][][] fighterClipRects;
    static byte[][][] fighterFrameParts;
    static byte[][][][] fighterMotions;
    static String[] characterNames;
    static byte[][][] effectClipRects;
    static byte[][][] effectFrameParts;
    static byte[][][][] effectMotions;
    /**
     * These byte constants cover each value from 0 to 10 exactly once, declared in no numeric
     * order. MODE_ZERO and MODE_ONE reuse 0 and 1, so a mode and a type with the same value
     * compare equal.
     */
    public static final byte TYPE_SIX = 6;
    public static final byte TYPE_EIGHT = 8;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_THREE = 3;
    public static final byte TYPE_SEVEN = 7;
    public static final byte TYPE_ZERO = 0;
    public static final byte TYPE_TEN = 10;
    public static final byte MODE_ZERO = 0;
    public static final byte MODE_ONE = 1;
    public static final byte TYPE_FOUR = 4;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_NINE = 9;
    public static final byte TYPE_FIVE = 5;
    /**
     * Forty entries holding every value from 147 to 186 exactly once, not in ascending order. The
     * count matches fighterCodes.
     */
    static short[] frameIds = new short[]{147, 148, 159, 170, 181, 182, 183, 184, 185, 186, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180};
    /**
     * Three byte codes. Like the other code lists, it cannot hold a value above 127.
     */
    static byte[] spriteCodes = new byte[]{39, 10, 0};
    /**
     * Forty entries counting 0 to 39 in order, so entry i equals i and the length matches
     * frameIds. For example, fighterCodes[3] is 3 and frameIds[3] is 170.
     */
    static byte[] fighterCodes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Twelve codes, strictly ascending from 6 to 29 with gaps.
     */
    static byte[] effectCodes = new byte[]{6, 12, 13, 14, 16, 17, 21, 22, 23, 27, 28, 29};
    /**
     * Twelve rows, each a flat run of five-short records, so record k starts at offset 5*k and a
     * row of length L holds L/5 records; row 1 has 70 shorts and thus 14 records. The first field
     * ranges over 0 to 11 across rows. The last field is 0 except in the final two rows, where it
     * is 3. In the first four records of each row the second and fourth fields share a sum, e.g.
     * 13+180 = 73+120 = 193 in row 0.
     */
    static short[][] spawnTable = new short[][]{
        new short[]{
            0, 13, -4, 180, 0,
            0, 73, -4, 120, 0,
            0, 133, -4, 60, 0,
            0, 193, -4, 0, 0,
            8, 0, 0, 228, 0
        },
        new short[]{
            0, 13, -66, 180, 0,
            0, 73, -66, 120, 0,
            0, 133, -66, 60, 0,
            0, 193, -66, 0, 0,
            8, 0, -62, 228, 0,
            4, 26, -101, 213, 0,
            4, 18, -44, 221, 0,
            4, 55, -29, 184, 0,
            4, 73, -133, 166, 0,
            4, 114, 0, 125, 0,
            4, 154, -116, 85, 0,
            4, 150, -41, 89, 0,
            4, 207, -21, 32, 0,
            4, 230, -97, 9, 0
        },
        new short[]{
            1, 187, -68, 0, 0,
            1, 127, -68, 60, 0,
            1, 67, -68, 120, 0,
            1, 7, -68, 180, 0,
            9, 0, -64, 235, 0,
            5, 19, -101, 212, 0,
            5, 66, -133, 165, 0,
            5, 147, -116, 84, 0,
            5, 11, -44, 220, 0,
            5, 48, -29, 183, 0,
            5, 107, 0, 124, 0,
            5, 143, -41, 88, 0,
            5, 223, -97, 8, 0,
            5, 200, -21, 31, 0
        },
        new short[]{
            2, 184, -70, 0, 0,
            2, 124, -70, 60, 0,
            2, 64, -70, 120, 0,
            2, 4, -70, 180, 0,
            10, 0, -62, 239, 0,
            6, 16, -101, 212, 0,
            6, 63, -133, 165, 0,
            6, 144, -116, 84, 0,
            6, 220, -97, 8, 0,
            6, 8, -44, 220, 0,
            6, 45, -29, 183, 0,
            6, 104, 0, 124, 0,
            6, 140, -41, 88, 0,
            6, 197, -21, 31, 0
        },
        new short[]{
            3, 182, -63, 0, 0,
            3, 122, -63, 60, 0,
            3, 62, -63, 120, 0,
            3, 2, -63, 180, 0,
            11, 0, -55, 241, 0,
            7, 20, -101, 219, 0,
            7, 12, -44, 227, 0,
            7, 49, -29, 190, 0,
            7, 108, 0, 131, 0,
            7, 144, -41, 95, 0,
            7, 148, -116, 91, 0,
            7, 224, -97, 15, 0,
            7, 201, -21, 38, 0
        },
        new short[]{
            0, 0, 0, 180, 0,
            0, 60, 0, 120, 0,
            0, 120, 0, 60, 0,
            0, 180, 0, 0, 0
        },
        new short[]{
            0, 0, -66, 180, 0,
            0, 60, -66, 120, 0,
            0, 120, -66, 60, 0,
            0, 180, -66, 0, 0,
            4, 13, -101, 213, 0,
            4, 5, -44, 221, 0,
            4, 42, -29, 184, 0,
            4, 60, -133, 166, 0,
            4, 101, 0, 125, 0,
            4, 141, -116, 85, 0,
            4, 137, -41, 89, 0,
            4, 194, -21, 32, 0,
            4, 217, -97, 9, 0
        },
        new short[]{
            1, 180, -68, 0, 0,
            1, 120, -68, 60, 0,
            1, 60, -68, 120, 0,
            1, 0, -68, 180, 0,
            5, 12, -101, 212, 0,
            5, 59, -133, 165, 0,
            5, 140, -116, 84, 0,
            5, 4, -44, 220, 0,
            5, 41, -29, 183, 0,
            5, 100, 0, 124, 0,
            5, 136, -41, 88, 0,
            5, 216, -97, 8, 0,
            5, 193, -21, 31, 0
        },
        new short[]{
            2, 180, -70, 0, 0,
            2, 120, -70, 60, 0,
            2, 60, -70, 120, 0,
            2, 0, -70, 180, 0,
            6, 12, -101, 212, 0,
            6, 59, -133, 165, 0,
            6, 140, -116, 84, 0,
            6, 216, -97, 8, 0,
            6, 4, -44, 220, 0,
            6, 41, -29, 183, 0,
            6, 100, 0, 124, 0,
            6, 136, -41, 88, 0,
            6, 193, -21, 31, 0
        },
        new short[]{
            3, 180, -63, 0, 0,
            3, 120, -63, 60, 0,
            3, 60, -63, 120, 0,
            3, 0, -63, 180, 0,
            7, 18, -101, 219, 0,
            7, 10, -44, 227, 0,
            7, 47, -29, 190, 0,
            7, 106, 0, 131, 0,
            7, 142, -41, 95, 0,
            7, 146, -116, 91, 0,
            7, 222, -97, 15, 0,
            7, 199, -21, 38, 0
        },
        new short[]{
            0, 194, -5, 0, 3,
            0, 134, -5, 60, 3,
            0, 74, -4, 120, 3,
            0, 14, -4, 180, 3,
            8, 0, 0, 229, 3
        },
        new short[]{
            0, 180, 0, 0, 3,
            0, 120, 0, 60, 3,
            0, 60, 0, 120, 3,
            0, 0, 0, 180, 3
        }
    };
    /**
     * Eight rows of seven shorts each. In every row the second field is 0 and the third is 1, and
     * the first field takes the values 0, 10, 1, 2, 3 and 4.
     */
    static short[][] hitTable = new short[][]{
        new short[]{0, 0, 1, 14, 239, -15, -14},
        new short[]{10, 0, 1, 130, 124, -14, -15},
        new short[]{0, 0, 1, 133, 120, -14, -15},
        new short[]{10, 0, 1, 138, 116, -14, -15},
        new short[]{1, 0, 1, 137, 116, -77, -70},
        new short[]{2, 0, 1, 131, 116, -77, -72},
        new short[]{3, 0, 1, 128, 116, -77, -72},
        new short[]{4, 0, 1, 126, 116, -70, -49}
    };
}
