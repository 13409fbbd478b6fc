/*
 * Replacement of outside code: the J2ME runtime's application manager (org.meteoroid.core),
 * which no registry serves. It holds the Activity that hosts the MIDlet and opens resources.
 */
package org.meteoroid.core;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppManager {
    private static Activity activity;

    private AppManager() {
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static Activity getActivity() {
        return activity;
    }

    /** A file path when that file exists, otherwise a path under the app's assets. */
    public static InputStream openResourceStream(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return activity.getAssets().open(path);
    }
}
