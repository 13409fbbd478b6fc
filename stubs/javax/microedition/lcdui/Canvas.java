/*
 * Replacement of outside code: the J2ME runtime's canvas (javax.microedition.lcdui), which no
 * registry serves. Each canvas paints into its own 240x320 ARGB Bitmap; painting and key
 * delivery hold the canvas's monitor, so they never run while another of them does.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;

public abstract class Canvas {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;

    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    /** Paints now, on the calling thread, then has the screen show the new picture. */
    public final void repaint() {
        synchronized (this) {
            paint(new Graphics(screen));
        }
        Display.refresh(this);
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** The picture last painted; read it while holding this canvas's monitor. */
    public final Bitmap getBitmap() {
        return screen;
    }

    /** Passes a MIDP key code on to keyPressed or keyReleased. */
    public final synchronized void dispatchKey(int keyCode, boolean pressed) {
        if (pressed) {
            keyPressed(keyCode);
        } else {
            keyReleased(keyCode);
        }
    }
}
