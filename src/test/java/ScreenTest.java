import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import njsggwsc.yyh.GameActivity;
import njsggwsc.yyh.MidpTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** What reaches the screen's pixels: the started game, and the game's drawing calls. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE,
            YELLOW = Color.YELLOW, WHITE = Color.WHITE;

    /**
     * The loop thread is slowed down so that the test ticks the game itself; the game stays up
     * for later tests in this sandbox, which reuse GameMIDlet.instance.
     */
    @Test
    public void theStartedGamePaintsItsCanvasAndGetsKeys() {
        GameMIDlet.frameDelay = Short.MAX_VALUE;
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameCanvas engine = GameMIDlet.instance.engine;
        assertSame(engine, Display.getCurrent());
        engine.tick();
        assertEquals(255, Color.alpha(GameActivity.screenshot().getPixel(0, 0)));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(-2, GameCanvas.lastKeyCode);
    }

    /** Image with four 2x2 quadrants: red, green over blue, yellow. */
    private static Image quadrants() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        int[] colors = {RED, GREEN, BLUE, YELLOW};
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                b.setPixel(x, y, colors[y / 2 * 2 + x / 2]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Image.createImage(png.toByteArray(), 0, png.size());
    }

    private static boolean inked(Bitmap b, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (b.getPixel(x, y) != WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void effectsLandOnTheirMidpPixels() throws Exception {
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        b.eraseColor(WHITE);
        Graphics g = new Graphics(b);
        Field cacheField = EffectImages.class.getDeclaredField("imageCache");
        cacheField.setAccessible(true);
        Image[] cache = (Image[]) cacheField.get(null);
        int image = Arrays.asList(EffectImages.imageNames).indexOf("x");
        // A game another test started may still tick; its tick holds its canvas.
        synchronized (GameCanvas.instance != null ? GameCanvas.instance : new Object()) {
            cache[image] = quadrants();
            MapScene.cameraX = 0;
            MapScene.cameraY = 0;
            EffectImages.queueCount = 0;
            EffectImages.queueLineEffect((byte) 1, 10, 10, 20, 10, true, 20, RED, 0);
            EffectImages.queueLineEffect((byte) 1, 40, 10, 20, 10, false, 20, BLUE, 0);
            EffectImages.queueRectEffect((byte) 0, 70, 10, 30, 20, 12, 12, true, 20, GREEN, 0);
            EffectImages.queueRectEffect((byte) 0, 110, 10, 30, 20, 12, 12, false, 20, BLUE, 0);
            EffectImages.queueRectEffect((byte) 2, 150, 10, 40, 40, 0, 90, true, 20, RED, 0);
            EffectImages.queueRectEffect((byte) 2, 200, 10, 30, 30, 180, 90, false, 20, BLUE, 0);
            EffectImages.queueTextEffect((byte) 4, "H", 60, 100, 17, 0, 0);
            EffectImages.queueScrollingText((byte) 6, "H", 120, 90, 0, 100, 240, 20, 0, 0, 0);
            for (int flip = 0; flip < 4; flip++) {
                EffectImages.queueScaledImageEffect(image, 10 + 20 * flip, 200, 0, 0, 4, 4, 20, (byte) flip, 0);
            }
            EffectImages.queueScaledImageEffect(image, 90, 200, 2, 0, 10, 4, 20, (byte) 0, 0);
            EffectImages.queueScaledImageEffect(image, 120, 220, 0, 0, 4, 4, 3, (byte) 0, 0);
            EffectImages.queueScaledImageEffect(image, 150, 220, 0, 0, 4, 4, 40, (byte) 0, 0);
            try {
                for (int n = 0; n < EffectImages.queueCount; n++) {
                    EffectImages.drawEffect(g, EffectImages.queueOrder[n]);
                }
            } finally {
                EffectImages.queueCount = 0;
                cache[image] = null;
            }
        }

        // fillRect covers w x h, drawRect w + 1 x h + 1
        assertEquals(RED, b.getPixel(10, 10));
        assertEquals(RED, b.getPixel(29, 19));
        assertEquals(WHITE, b.getPixel(30, 10));
        assertEquals(WHITE, b.getPixel(10, 20));
        assertEquals(BLUE, b.getPixel(40, 10));
        assertEquals(BLUE, b.getPixel(60, 20));
        assertEquals(WHITE, b.getPixel(50, 15));
        assertEquals(WHITE, b.getPixel(61, 10));
        // round corners stay empty; edges and the filled middle do not
        assertEquals(WHITE, b.getPixel(70, 10));
        assertEquals(GREEN, b.getPixel(85, 20));
        assertEquals(GREEN, b.getPixel(70, 20));
        assertEquals(WHITE, b.getPixel(110, 10));
        assertEquals(BLUE, b.getPixel(125, 10));
        assertEquals(WHITE, b.getPixel(125, 20));
        // arcs run counter-clockwise from 3 o'clock: 0..90 is the upper right quarter
        assertEquals(RED, b.getPixel(180, 20));
        assertEquals(WHITE, b.getPixel(160, 20));
        assertEquals(WHITE, b.getPixel(180, 40));
        // 180..270 is the lower left quarter of the circle around (215, 25)
        assertTrue(inked(b, 202, 33, 207, 38));
        assertFalse(inked(b, 202, 12, 207, 17));
        // TOP | HCENTER puts the text's box below y and around x
        assertTrue(inked(b, 50, 100, 60, 117));
        assertTrue(inked(b, 60, 100, 70, 117));
        assertFalse(inked(b, 40, 85, 80, 100));
        // the scrolling text's clip cuts it above y 100; later clips replace it
        assertFalse(inked(b, 115, 85, 140, 100));
        assertTrue(inked(b, 115, 100, 140, 110));
        // image regions: as they are, mirrored, flipped, turned; cut to the image; anchored
        assertEquals(RED, b.getPixel(10, 200));
        assertEquals(YELLOW, b.getPixel(13, 203));
        assertEquals(GREEN, b.getPixel(30, 200));
        assertEquals(BLUE, b.getPixel(50, 200));
        assertEquals(YELLOW, b.getPixel(70, 200));
        assertEquals(GREEN, b.getPixel(90, 200));
        assertEquals(WHITE, b.getPixel(92, 200));
        assertEquals(RED, b.getPixel(118, 218));
        assertEquals(YELLOW, b.getPixel(121, 221));
        assertEquals(WHITE, b.getPixel(117, 218));
        assertEquals(RED, b.getPixel(146, 216));
        assertEquals(YELLOW, b.getPixel(149, 219));
    }
}
