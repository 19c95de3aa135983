/*
 * Wraps a Bitmap as a Drawable that paints it unscaled and reports the bitmap's pixel size as both
 * its intrinsic and minimum size. Utils.fitDrawableToIcon returns one of these after it renders an
 * icon into a new square bitmap.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapWrapperDrawable extends Drawable {
    private Bitmap bitmap;

    public BitmapWrapperDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap always lands at the canvas origin with no Paint, so bounds set through
        // setBounds do not move or scale it.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }
}
