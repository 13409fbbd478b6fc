/*
 * Replacement of outside code: the J2ME runtime's media Manager, which no registry serves.
 * Players play through Android's MediaPlayer from a copy of the stream in the cache directory.
 */
package javax.microedition.media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.VolumeControl;

import org.meteoroid.core.AppManager;

public final class Manager {
    private Manager() {
    }

    /** A player of the media in the stream; the stream is read to its end here. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("No " + type + " stream");
        }
        // A null type throws NullPointerException here, whereas MMAPI allows a null type and has
        // the Manager work the type out.
        File file = File.createTempFile("player", "." + type.substring(type.indexOf('/') + 1),
                AppManager.getActivity().getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return new MediaPlayerPlayer(file);
    }

    private static final class MediaPlayerPlayer implements Player, VolumeControl,
            MediaPlayer.OnCompletionListener {
        private final File file;
        private MediaPlayer player;
        private boolean prefetched;
        private boolean closed;
        private int loopCount = 1;
        private int loopsLeft = 1;
        private int level = 100;

        MediaPlayerPlayer(File file) {
            this.file = file;
        }

        public synchronized void realize() throws MediaException {
            if (closed) {
                throw new IllegalStateException("Player closed");
            }
            if (player == null) {
                player = new MediaPlayer();
                player.setOnCompletionListener(this);
                try {
                    player.setDataSource(file.getPath());
                } catch (IOException e) {
                    throw new MediaException(e.toString());
                }
                setLevel(level);
                setLoopCount(loopCount);
            }
        }

        public synchronized void prefetch() throws MediaException {
            realize();
            if (!prefetched) {
                try {
                    player.prepare();
                } catch (IOException e) {
                    throw new MediaException(e.toString());
                }
                prefetched = true;
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            player.start();
        }

        public synchronized void stop() {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        public synchronized void close() {
            closed = true;
            if (player != null) {
                player.release();
                player = null;
            }
            file.delete();
        }

        /**
         * A count of 0 is stored here, whereas MMAPI's setLoopCount throws
         * IllegalArgumentException for 0 and IllegalStateException while the player is started.
         */
        public synchronized void setLoopCount(int count) {
            loopCount = count;
            loopsLeft = count;
            if (player != null) {
                player.setLooping(count == -1);
            }
        }

        public synchronized void onCompletion(MediaPlayer mp) {
            if (--loopsLeft > 0) {
                mp.start();
            }
        }

        /**
         * Only the short name matches in this stub, whereas MMAPI also accepts the fully qualified
         * javax.microedition.media.control.VolumeControl.
         */
        public Control getControl(String type) {
            return "VolumeControl".equals(type) ? this : null;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            if (player != null) {
                player.setVolume(this.level / 100f, this.level / 100f);
            }
            return this.level;
        }
    }
}
