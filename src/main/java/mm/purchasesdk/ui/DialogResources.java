package mm.purchasesdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import mm.purchasesdk.util.Logger;

/**
 * Sizes shared by the SDK's dialogs and the loading of their images from the assets.
 */
final class DialogResources
{
    /** Height in pixels of a dialog's info panel. */
    static final int PANEL_HEIGHT = 200;
    /** Space in pixels above the info panel. */
    static final int PANEL_TOP_MARGIN = 10;
    /** Size in sp of the dialogs' small text. */
    static final float TEXT_SIZE = 14f;

    private DialogResources()
    {
    }

    /**
     * Decodes the image at path in the assets; null when it is missing or unreadable.
     */
    static Bitmap loadBitmap(Context context, String path)
    {
        InputStream in = null;
        try
        {
            in = context.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            Logger.e("DialogResources", "cannot load " + path + ": " + e);
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
