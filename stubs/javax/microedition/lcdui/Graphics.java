/*
 * Replacement of outside code: the J2ME runtime's javax.microedition.lcdui.Graphics, which no
 * registry serves. It holds the MIDP anchor and transform constants; com.a.a.d.h draws.
 */
package javax.microedition.lcdui;

public abstract class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
}
