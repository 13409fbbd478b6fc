package njsggwsc.yyh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.meteoroid.core.AppManager;

/**
 * The launcher: hosts the game's MIDlet, shows its current canvas scaled to the screen and passes
 * Android keys on as MIDP key codes.
 */
public class GameActivity extends Activity {
    private MIDlet midlet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.setActivity(this);
        View screen = new Screen(this);
        screen.setFocusable(true);
        setContentView(screen);
        Display.setScreen(screen);
        try {
            // GameMIDlet lives in the default package, which no named package can import.
            midlet = (MIDlet) Class.forName("GameMIDlet").newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create GameMIDlet", e);
        }
        midlet.startApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        music("stop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        music("resume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A J2ME VM ends with its MIDlet: the game keeps its state in statics, so a later start
        // must find a fresh process.
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Calls MusicPlayer's static method of that name (default package, so by reflection). */
    private static void music(String method) {
        try {
            Class.forName("MusicPlayer").getMethod(method).invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return key(keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return key(keyCode, false) || super.onKeyUp(keyCode, event);
    }

    private static boolean key(int androidKey, boolean pressed) {
        int midpKey = toMidpKey(androidKey);
        if (midpKey == 0) {
            return false;
        }
        sendKey(midpKey, pressed);
        return true;
    }

    /** The MIDP code of an Android key, 0 for keys the game does not use. */
    static int toMidpKey(int androidKey) {
        if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) {
            return '0' + androidKey - KeyEvent.KEYCODE_0;
        }
        switch (androidKey) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return -6;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return -7;
            default:
                return 0;
        }
    }

    /** Delivers a MIDP key code to the current canvas. */
    public static void sendKey(int midpKey, boolean pressed) {
        Canvas canvas = Display.getCurrent();
        if (canvas != null) {
            canvas.dispatchKey(midpKey, pressed);
        }
    }

    /** A copy of what the current canvas shows, or null when none is current. */
    public static Bitmap screenshot() {
        Canvas canvas = Display.getCurrent();
        if (canvas == null) {
            return null;
        }
        synchronized (canvas) {
            return canvas.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Draws the current canvas's bitmap as large as the view allows, keeping its shape. */
    private static final class Screen extends View {
        private final Rect target = new Rect();

        Screen(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(android.graphics.Canvas g) {
            Canvas canvas = Display.getCurrent();
            if (canvas == null) {
                return;
            }
            int scale1000 = Math.min(getWidth() * 1000 / canvas.getWidth(),
                    getHeight() * 1000 / canvas.getHeight());
            int w = canvas.getWidth() * scale1000 / 1000;
            int h = canvas.getHeight() * scale1000 / 1000;
            target.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2,
                    (getHeight() + h) / 2);
            synchronized (canvas) {
                g.drawBitmap(canvas.getBitmap(), null, target, null);
            }
        }
    }
}
