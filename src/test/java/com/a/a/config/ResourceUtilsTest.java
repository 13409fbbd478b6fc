/*
 * Exercises ResourceUtils' bitmap loading and its rect, raw-id and path helpers. Each test gives
 * AppManager a new activity. setUp and tearDown both reset the static resource directory and
 * bitmap cache, so one test's skin directory or cached bitmaps never reach the next.
 */
package com.a.a.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import njsggwsc.yyh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.AppManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.setActivity(activity);
        ResourceUtils.setResourceDir(null);
        ResourceUtils.clearBitmapCache();
    }

    @After
    public void tearDown() {
        ResourceUtils.setResourceDir(null);
        ResourceUtils.clearBitmapCache();
    }

    @Test
    public void loadsDrawablesByName() throws IOException {
        // "icon" comes from the packaged drawables at 48 px wide; loadBitmaps splits a comma list
        // with spaces trimmed and keeps repeats, so it returns two entries.
        Bitmap icon = ResourceUtils.loadBitmap("icon");
        assertEquals(48, icon.getWidth());
        Bitmap[] both = ResourceUtils.loadBitmaps("icon, icon");
        assertEquals(2, both.length);
        assertNotNull(both[1]);
        // A blank name yields null, while an unknown name throws IOException instead.
        assertNull(ResourceUtils.loadBitmap("  "));
        try {
            ResourceUtils.loadBitmap("no_such_image");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void loadsFromTheResourceDirectoryFirst() throws IOException {
        // A 5x7 icon.png written into the resource directory is read in place of the packaged
        // icon, which the height of 7 proves.
        File dir = new File(activity.getFilesDir(), "skin");
        dir.mkdirs();
        Bitmap small = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "icon.png"))) {
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResourceUtils.setResourceDir(dir.getPath());
        assertEquals(7, ResourceUtils.loadBitmap("icon").getHeight());
    }

    @Test
    public void parsesRectsIdsAndPaths() throws IOException {
        // parseRect reads x, y, width and height: 10, 20, 30, 40 gives right 10 + 30 = 40 and
        // bottom 20 + 40 = 60; three numbers throw IllegalArgumentException.
        assertEquals(new Rect(10, 20, 40, 60), ResourceUtils.parseRect("10, 20, 30, 40"));
        try {
            ResourceUtils.parseRect("1,2,3");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // getRawId maps a name to its R.raw id and throws IOException for an unknown name.
        assertEquals(R.raw.midlet, ResourceUtils.getRawId("midlet"));
        try {
            ResourceUtils.getRawId("nothing");
            fail();
        } catch (IOException expected) {
        }
        // getDirectory keeps the trailing slash and yields an empty string for a bare file name;
        // getFileName keeps the part after the last slash.
        assertEquals("img/", ResourceUtils.getDirectory("img/bg.png"));
        assertEquals("", ResourceUtils.getDirectory("bg.png"));
        assertEquals("bg.png", ResourceUtils.getFileName("img/bg.png"));
    }
}
