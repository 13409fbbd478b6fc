import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import njsggwsc.yyh.GameActivity;
import njsggwsc.yyh.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.LocalBillingServer;

/**
 * Starts the app the way a user would here: runs the launcher Activity, types the MIDP key codes
 * given as -Dkeys=-5,-2,-5 (up -1, down -2, left -3, right -4, OK -5, soft keys -6 and -7,
 * digits 48..57), lets the game run, writes the screen to target/screen.png and prints the game
 * state reached. Not part of the test suite: run it with -Dtest=StartApp.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        // Robolectric plays no sound: every track passes for a one-minute piece.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The billing stand-ins answer the payment code's servers (unpaid); an installed app is
        // signed, and the billing records carry that signature.
        LocalBillingServer.proxyOn();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("njsggwsc.yyh").signatures =
                new android.content.pm.Signature[] { new android.content.pm.Signature("30820122") };
        Robolectric.buildActivity(GameActivity.class).setup();
        pause(Integer.getInteger("startMillis", 3000));
        String keys = System.getProperty("keys", "").trim();
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            int code = Integer.parseInt(key.trim());
            GameActivity.sendKey(code, true);
            pause(100);
            GameActivity.sendKey(code, false);
            pause(Integer.getInteger("keyMillis", 600));
        }
        pause(1000);
        File png = new File("target/screen.png");
        OutputStream out = new FileOutputStream(png);
        try {
            GameActivity.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Keys typed: " + keys);
        System.out.println("Game scene reached: " + GameCanvas.currentScene
                + " (1 title, 7 map, 15 loading, 22 game over, 23 battle, 45 CG text, 50 stars,"
                + " 53 choice); menu " + GameCanvas.menu + ", map " + GameWorld.mapId);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @After
    public void stopStandIns() {
        LocalBillingServer.proxyOff();
        LocalBillingServer.stop();
    }

    /** Lets the game thread run while the main looper draws what it asks for. */
    private static void pause(int millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
