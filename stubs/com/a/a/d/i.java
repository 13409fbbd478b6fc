/*
 * Replacement of outside code: the J2ME runtime's Image (com.a.a.d, names as the game calls
 * them), which no registry serves. An image over an Android Bitmap.
 */
package com.a.a.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import org.meteoroid.core.GraphicsManager;

public class i {
    final Bitmap bitmap;

    i(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** createImage(String): the PNG at that class-path resource path. */
    public static i E(String path) throws IOException {
        InputStream in = MIDPHelper.B(path);
        if (in == null) {
            throw new IOException("No image resource " + path);
        }
        return decoded(GraphicsManager.decodeBitmap(in), path);
    }

    /** createImage(byte[], int, int): the image encoded in those bytes. */
    public static i e(byte[] data, int offset, int length) {
        return decoded(BitmapFactory.decodeByteArray(data, offset, length), "bytes");
    }

    private static i decoded(Bitmap bitmap, String source) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot decode image " + source);
        }
        return new i(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
