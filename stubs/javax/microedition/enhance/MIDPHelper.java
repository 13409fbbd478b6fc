/*
 * Replacement of outside code: the J2ME runtime's MIDPHelper (javax.microedition.enhance), which
 * no registry serves. The game's data lies on the class path.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper {
    private MIDPHelper() {
    }

    /** The class-path resource at that absolute path, or null when there is none. */
    public static InputStream getResourceAsStream(String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
