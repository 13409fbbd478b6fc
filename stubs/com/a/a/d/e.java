/*
 * Replacement of outside code: the J2ME runtime's Display (com.a.a.d, names as the game calls
 * them), which no registry serves. It holds the current canvas and the View that shows it.
 */
package com.a.a.d;

import android.view.View;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class e {
    private static final e DISPLAY = new e();
    private static volatile Canvas current;
    private static volatile View screen;

    private e() {
    }

    /** getDisplay. */
    public static e a(MIDlet midlet) {
        return DISPLAY;
    }

    /** setCurrent: the canvas becomes the one the screen shows. */
    public void a(Canvas canvas) {
        current = canvas;
        refresh(canvas);
    }

    public static Canvas getCurrent() {
        return current;
    }

    /** The View that draws the current canvas's bitmap. */
    public static void setScreen(View view) {
        screen = view;
    }

    /** Has the screen redraw when that canvas is the current one. */
    public static void refresh(Canvas canvas) {
        View view = screen;
        if (view != null && canvas == current) {
            view.postInvalidate();
        }
    }
}
