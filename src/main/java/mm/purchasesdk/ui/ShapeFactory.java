package mm.purchasesdk.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Builds the plain shapes the SDK's dialogs use as backgrounds.
 */
final class ShapeFactory
{
    private ShapeFactory()
    {
    }

    /**
     * A rectangle filled with color whose corners are rounded by radiusX by radiusY pixels.
     */
    static Drawable createRoundedBackground(int color, int radiusX, int radiusY)
    {
        float[] radii = new float[8];
        for (int i = 0; i < radii.length; i += 2)
        {
            radii[i] = radiusX;
            radii[i + 1] = radiusY;
        }
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(color);
        return shape;
    }
}
