/*
 * Robolectric tests that tie GameActivity to GameMIDlet. Releasing the game instance must finish
 * the activity and end the game thread, and destroying the activity must then kill the process.
 * The download page must go out as a view intent, and pausing the activity must pause the music
 * that resuming starts again. Each test builds its own activity, and leaveTheGame releases any
 * instance still running and joins its thread, so no game loop outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import njsggwsc.yyh.GameActivity;
import njsggwsc.yyh.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(MidpTestRunner.class)
public class GameActivityTest {
    @After
    public void leaveTheGame() throws InterruptedException {
        // The instance is read before the release, so its thread can still be joined afterwards.
        GameMIDlet midlet = GameMIDlet.instance;
        if (midlet != null) {
            GameMIDlet.releaseInstance();
            midlet.gameThread.join();
        }
    }

    @Test
    public void releaseInstanceEndsTheGameAndTheApp() throws InterruptedException {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup();
        GameMIDlet midlet = GameMIDlet.instance;
        GameMIDlet.releaseInstance();
        assertTrue(controller.get().isFinishing());
        // The wait is capped at two seconds, so a thread that ignores the release fails the next
        // assertion instead of hanging the run.
        midlet.gameThread.join(2000);
        assertFalse(midlet.gameThread.isAlive());
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void downloadPageOpensWithTheBrandOfTheTermProperty() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameMIDlet.instance.openDownloadPage(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.endsWith("resId=RES_ID_PLACEHOLDER_1&chargeMethod=S&feeType=F"
                + "&brand=Nokia&series=N7610"));
    }

    @Test
    public void pausingTheActivityStopsTheMusic() throws Exception {
        List<MediaPlayer> created = new ArrayList<MediaPlayer>();
        // Every player reports a length of 1000 ms with no preparation delay, which Robolectric
        // needs before it starts playback; the listener keeps each player the game creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup();
        // The title closes whatever plays; wait until the game thread has shown it.
        for (int i = 0; i < 200 && GameCanvas.currentScene != GameCanvas.SCENE_TITLE; i++) {
            Thread.sleep(50);
        }
        MusicPlayer.play(MusicPlayer.TRACK_FIELD, -1);
        controller.pause();
        // The newest player is the one the field track started on, so its state shows what pause
        // and resume did.
        ShadowMediaPlayer shadow = Shadow.extract(created.get(created.size() - 1));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        MusicPlayer.stopAndClose();
    }
}
