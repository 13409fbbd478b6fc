/*
 * Replacement of outside code: the J2ME runtime's javax.microedition.midlet.MIDlet, which no
 * registry serves. The MIDlet lives in the Activity that org.meteoroid.core.AppManager holds.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.a.a.config.Configuration;
import com.a.a.config.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.meteoroid.core.AppManager;

public abstract class MIDlet {
    protected MIDlet() {
    }

    public void startApp() {
    }

    /** The hosting Activity finishes. */
    public final void notifyDestroyed() {
        AppManager.getActivity().finish();
    }

    /** A value of the raw resource "midlet" (key:value,key:value), or null. */
    public final String getAppProperty(String key) {
        try {
            InputStream in = AppManager.getActivity().getResources()
                    .openRawResource(ResourceUtils.getRawId("midlet"));
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[512];
                for (int n; (n = in.read(buffer)) > 0;) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new Configuration(text.toString("UTF-8").trim()).getValue(key);
        } catch (IOException e) {
            return null;
        }
    }

    /** The Activity opens the URL with whatever views it. */
    public final void platformRequest(String url) {
        Activity activity = AppManager.getActivity();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
