/*
 * Replacement of outside code: the J2ME runtime's javax.microedition.lcdui.Graphics, which no
 * registry serves. MIDP drawing over an Android Canvas on a Bitmap: pixel coordinates, a clip
 * that replaces the previous one, anchored text and images, arcs counted counter-clockwise from
 * 3 o'clock.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {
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

    /** Text size in pixels of the one font. */
    private static final int FONT_SIZE = 14;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Graphics(Bitmap target) {
        canvas = new Canvas(target);
        canvas.save();
        textPaint.setTextSize(FONT_SIZE);
        setColor(0);
    }

    public void setColor(int rgb) {
        paint.setColor(0xff000000 | rgb);
        textPaint.setColor(0xff000000 | rgb);
    }

    /** The rectangle becomes the whole clip, whatever the clip was before. */
    public void setClip(int x, int y, int width, int height) {
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /** The outline covers width + 1 by height + 1 pixels. */
    public void drawRect(int x, int y, int width, int height) {
        if (width >= 0 && height >= 0) {
            fillRect(x, y, width + 1, 1);
            fillRect(x, y + height, width + 1, 1);
            fillRect(x, y, 1, height + 1);
            fillRect(x + width, y, 1, height + 1);
        }
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f,
                arcHeight / 2f, paint);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(outline(x, y, width, height), arcWidth / 2f, arcHeight / 2f, paint);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true,
                paint);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(outline(x, y, width, height), -startAngle, -arcAngle, false, paint);
    }

    /** A one-pixel stroke along these edges runs through pixel centres. */
    private static RectF outline(int x, int y, int width, int height) {
        return new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
    }

    /** The anchor places the text's box (TOP, BASELINE, BOTTOM; LEFT, HCENTER, RIGHT). */
    public void drawString(String text, int x, int y, int anchor) {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        if ((anchor & HCENTER) != 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
        } else if ((anchor & RIGHT) != 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
        } else {
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        int baseline = y - metrics.ascent;
        if ((anchor & BASELINE) != 0) {
            baseline = y;
        } else if ((anchor & BOTTOM) != 0) {
            baseline = y - metrics.descent;
        } else if ((anchor & VCENTER) != 0) {
            baseline = y - (metrics.ascent + metrics.descent) / 2;
        }
        canvas.drawText(text, x, baseline, textPaint);
    }

    /**
     * The width by height region at (srcX, srcY) of the image, transformed (0 none, 1 mirror
     * and turn 180 degrees, 2 mirror, 3 turn 180 degrees) and anchored at (x, y).
     */
    public void drawRegion(Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= height;
        }
        canvas.save();
        canvas.translate(x, y);
        switch (transform) {
            case TRANS_NONE:
                break;
            case TRANS_MIRROR_ROT180:
                canvas.scale(1, -1, width / 2f, height / 2f);
                break;
            case TRANS_MIRROR:
                canvas.scale(-1, 1, width / 2f, height / 2f);
                break;
            case TRANS_ROT180:
                canvas.scale(-1, -1, width / 2f, height / 2f);
                break;
            default:
                canvas.restore();
                throw new IllegalArgumentException("Transform " + transform);
        }
        canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(0, 0, width, height), null);
        canvas.restore();
    }
}
