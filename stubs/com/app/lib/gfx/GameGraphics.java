/*
 * Replacement of outside code: the J2ME runtime's game graphics (com.app.lib.gfx), which no
 * registry serves. The Graphics of com.a.a.d.h, with some of its members under standard names.
 */
package com.app.lib.gfx;

import android.graphics.Bitmap;

public class GameGraphics extends com.a.a.d.h {
    public GameGraphics(Bitmap target) {
        super(target);
    }

    public void fillRect(int x, int y, int width, int height) {
        j(x, y, width, height);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        c(x, y, width, height, startAngle, arcAngle);
    }
}
