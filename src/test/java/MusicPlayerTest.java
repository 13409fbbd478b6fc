/*
 * Checks the static MusicPlayer against Robolectric's MediaPlayer shadow, recording each created
 * player so a test can read its shadow's state, volume and looping flag. setUp gives AppManager a
 * fresh activity and makes every data source report a 1000 ms piece. It also closes any track a
 * previous test left open, so player counts start from this test's own calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import njsggwsc.yyh.MidpTestRunner;

import org.meteoroid.core.AppManager;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(MidpTestRunner.class)
public class MusicPlayerTest {
    /**
     * Players in creation order, filled by the create listener; shadow(index) reads them by that
     * order.
     */
    private final List<MediaPlayer> created = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        AppManager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay; a provider that
        // returns null instead makes the load fail, which the retry test relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        MusicPlayer.stopAndClose();
    }

    private ShadowMediaPlayer shadow(int index) {
        return Shadow.extract(created.get(index));
    }

    @Test
    public void playsStopsResumesAndClosesATrack() throws Exception {
        // 150 and later -5 land on 1f and 0f, so volume is clamped to the player's 0..1 range; the
        // -1 argument gives a looping player.
        MusicPlayer.setVolume(150);
        MusicPlayer.play(1, -1);
        assertEquals(1, created.size());
        assertEquals(State.STARTED, shadow(0).getState());
        assertTrue(created.get(0).isLooping());
        assertEquals(1f, shadow(0).getLeftVolume(), 0f);

        MusicPlayer.setVolume(-5);
        assertEquals(0f, shadow(0).getLeftVolume(), 0f);
        // stop only pauses the same player, so resume can start it again; only stopAndClose
        // releases it into END.
        MusicPlayer.stop();
        assertEquals(State.PAUSED, shadow(0).getState());
        MusicPlayer.resume();
        assertEquals(State.STARTED, shadow(0).getState());
        MusicPlayer.stopAndClose();
        assertEquals(State.END, shadow(0).getState());
    }

    @Test
    public void aTrackThatFailedToLoadIsTriedAgain() throws Exception {
        // The failed load must not count as "track 2 already playing": the second play builds a
        // new player, making two in all, and starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        MusicPlayer.play(2, -1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayer.setVolume(40);
        MusicPlayer.play(2, -1);
        assertEquals(2, created.size());
        assertEquals(State.STARTED, shadow(1).getState());
    }

    @Test
    public void aMissingTrackStopsTheOldOneAndPlaysNothing() throws Exception {
        // Track 99 creates no player, yet the old track is still released rather than left
        // playing.
        MusicPlayer.play(1, -1);
        MusicPlayer.play(99, -1);
        assertEquals(1, created.size());
        assertEquals(State.END, shadow(0).getState());
    }
}
