/*
 * Turns string ids into resources and caches decoded bitmaps in a static map keyed by the
 * requested name. When setResourceDir has set a directory, bitmaps come from PNG files opened
 * through AppManager and decoded by GraphicsManager. Otherwise they come from the drawable whose
 * R.drawable field name matches, found by reflection. Cached entries stay until clearBitmapCache
 * is called, so a name loaded once keeps its bitmap even if the directory changes later. Helpers
 * parse rectangle strings and split file paths.
 */
package com.a.a.config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import njsggwsc.yyh.R;

import org.meteoroid.core.AppManager;
import org.meteoroid.core.GraphicsManager;

/**
 * 资源有关操作工具类。
 */
public final class ResourceUtils {
    public static final String LOG_TAG = "ResourceUtils";

    /**
     * Keyed by the name exactly as passed to loadBitmap, before trimming; both loading paths fill
     * it.
     */
    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private static String resourceDir;

    /**
     * Reads a public static int field by name through reflection, which is how string ids map to
     * generated resource ids; a missing name throws NoSuchFieldException.
     */
    private static int getIntField(final Class<?> clazz, final String id)
            throws IllegalAccessException, NoSuchFieldException {
        return clazz.getField(id).getInt(null);
    }

    /**
     * 设置外部资源加载目录。
     * 
     * @param dir
     */
    public static void setResourceDir(final String dir) {
        if (dir != null) {
            // The separator is appended here so loadBitmap can join the directory and the file
            // name directly; null switches loading back to packaged drawables.
            resourceDir = dir + File.separator;
        } else {
            resourceDir = null;
        }
    }

    /**
     * @param file
     * @return abresource目录下的相对路径。
     */
    public static final String getAbResourcePath(final String file) {
        return "abresource" + File.separator + file;
    }

    /**
     * @param id Drawable字符串id。
     * @return
     * @throws IOException
     *             如果找不到id的资源。
     */
    private static int getDrawableId(final String id) throws IOException {
        // Any reflection failure surfaces as an IOException naming the id.
        try {
            return getIntField(R.drawable.class, id);
        } catch (final Exception e) {
            throw new IOException("Fail to get resource id:" + id);
        }
    }

    /**
     * @param id
     *            资源字符串id。
     * @return 资源id。
     * @throws IOException
     *             如果找不到id的资源。
     */
    public static int getRawId(final String id) throws IOException {
        try {
            return getIntField(R.raw.class, id);
        } catch (final Exception e) {
            throw new IOException("Fail to get raw id:" + id);
        }
    }

    /** 将字符串位置信息转化为Rect。
     * @param str
     *            格式为"left, top, width, height"。
     * @return
     */
    public static Rect parseRect(final String str) {
        final Rect rect;
        if (str == null) {
            Log.w(LOG_TAG, "Rect string couldn't be null.");
            rect = null;
        } else {
            final String[] lengths = str.split(",");
            if (lengths.length != 4) {
                throw new IllegalArgumentException("Invalid rect string:" + str);
            }
            // Width and height are added to the origin to get the right and bottom edges: "10, 20,
            // 30, 40" gives Rect(10, 20, 40, 60). A part that is not a number throws
            // NumberFormatException.
            final int x1 = Integer.parseInt(lengths[0].trim());
            final int y1 = Integer.parseInt(lengths[1].trim());
            final int x2 = x1 + Integer.parseInt(lengths[2].trim());
            final int y2 = y1 + Integer.parseInt(lengths[3].trim());
            rect = new Rect(x1, y1, x2, y2);
        }

        return rect;
    }

    /**
     * Loads a bitmap.
     * @param imgStr 图片id。
     * @return
     */
    public static Bitmap loadBitmap(final String imgStr) throws IOException {
        Bitmap img = null;
        if (imgStr == null) {
            Log.e(LOG_TAG, "Bitmap string couldn't be null.");
        } else {
            final String name = imgStr.trim();
            // A blank or whitespace-only name returns null without touching the cache.
            if (name.length() != 0) {
                if (bitmapCache.containsKey(imgStr)) {
                    img = bitmapCache.get(imgStr);
                } else {
                    if (resourceDir != null) {
                        // The file path joins the directory, the name and ".png", so directory
                        // "res/" and name "hero" open "res/hero.png". An IOException from opening
                        // propagates unwrapped.
                        img = GraphicsManager
                                .decodeBitmap(AppManager.openResourceStream(resourceDir
                                        + imgStr + ".png"));
                        bitmapCache.put(imgStr, img);
                    } else {
                        final Resources r = AppManager.getActivity().getResources();
                        try {
                            // Here the trimmed name selects the drawable field, while the cache
                            // entry still uses the untrimmed name.
                            final int drawid = getDrawableId(imgStr.trim());
                            img = BitmapFactory.decodeResource(r, drawid);
                            bitmapCache.put(imgStr, img);
                        } catch (final Exception e) {
                            throw new IOException("Fail to load bitmap "
                                    + imgStr + ":" + e.toString());
                        }
                    }
                }
            }
        }

        return img;
    }

    /**
     * @param imgStrs
     *            逗号分割的多个图片id。
     * @return
     */
    public static Bitmap[] loadBitmaps(final String imgStrs) throws IOException {
        final Bitmap[] arrayimg;
        if (imgStrs == null) {
            Log.e(LOG_TAG, "Bitmap string couldn't be null.");
            arrayimg = null;
        } else {
            final String[] imgstrs = imgStrs.split(",");
            // A non-null string splits into zero parts only when it is made of commas alone, such
            // as ",,", which returns null. An empty part, like the middle of "a,,b", yields a null
            // element.
            if (imgstrs.length > 0) {
                arrayimg = new Bitmap[imgstrs.length];
                for (int i = 0; i < imgstrs.length; i++) {
                    arrayimg[i] = loadBitmap(imgstrs[i].trim());
                }
            } else {
                arrayimg = null;
            }
        }

        return arrayimg;
    }

    /**
     * @param path
     *            文件路径。
     * @return 包括路径。
     */
    public static final String getDirectory(final String path) {
        // Both path helpers split at the last separator: "img/ui/bg.png" gives directory "img/ui/"
        // (separator kept) and file name "bg.png". Without a separator the directory is empty and
        // the file name is the whole path.
        final int last = path.lastIndexOf(File.separator);
        final String name;
        if (last == -1) {
            name = "";
        } else {
            name = path.substring(0, last + 1);
        }
        return name;
    }

    /**
     * @param path
     *            文件路径。
     * @return 不包括路径。
     */
    public static final String getFileName(final String path) {
        final String name;
        final int last = path.lastIndexOf(File.separator);
        if (last == -1) {
            name = path;
        } else {
            name = path.substring(last + 1);
        }
        return name;
    }

    /**
     * Drops every cached bitmap reference, so the next loadBitmap of a name decodes it again.
     */
    public static void clearBitmapCache() {
        bitmapCache.clear();
    }
}
