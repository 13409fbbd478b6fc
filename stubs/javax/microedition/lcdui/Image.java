/*
 * Replacement of outside code: the J2ME runtime's javax.microedition.lcdui.Image, which no
 * registry serves. An image over an Android Bitmap.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import org.meteoroid.core.GraphicsManager;

public class Image {
    final Bitmap bitmap;

    Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The PNG at that class-path resource path. */
    public static Image createImage(String path) throws IOException {
        InputStream in = MIDPHelper.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("No image resource " + path);
        }
        return decoded(GraphicsManager.decodeBitmap(in), path);
    }

    /** The image encoded in those bytes. */
    public static Image createImage(byte[] data, int offset, int length) {
        return decoded(BitmapFactory.decodeByteArray(data, offset, length), "bytes");
    }

    private static Image decoded(Bitmap bitmap, String source) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot decode image " + source);
        }
        return new Image(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
