/*
 * Replacement of outside code: the J2ME runtime's graphics manager (org.meteoroid.core),
 * which no registry serves. Only the members the app calls.
 */
package org.meteoroid.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class GraphicsManager {
    private GraphicsManager() {
    }

    /** Something the runtime draws onto the screen's canvas. */
    public interface Renderable {
    }

    public static Bitmap decodeBitmap(InputStream in) throws IOException {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
