/*
 * Replacement of outside code: the J2ME runtime's javax.microedition.lcdui.Display, which no
 * registry serves. It holds the current canvas and the View that shows it.
 */
package javax.microedition.lcdui;

import android.view.View;

import javax.microedition.midlet.MIDlet;

public class Display {
    private static final Display DISPLAY = new Display();
    private static volatile Canvas current;
    private static volatile View screen;

    private Display() {
    }

    public static Display getDisplay(MIDlet midlet) {
        return DISPLAY;
    }

    /** The canvas becomes the one the screen shows. */
    public void setCurrent(Canvas canvas) {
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
