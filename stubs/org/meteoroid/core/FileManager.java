/*
 * Replacement of outside code: the J2ME runtime's file manager (org.meteoroid.core),
 * which no registry serves. Files live in the hosting Activity's files directory.
 */
package org.meteoroid.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileManager {
    private FileManager() {
    }

    private static File file(String name) {
        return new File(AppManager.getActivity().getFilesDir(), name);
    }

    public static boolean exists(String name) {
        return file(name).isFile();
    }

    public static InputStream openInputStream(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    public static OutputStream openOutputStream(String name) throws IOException {
        return new FileOutputStream(file(name));
    }
}
