/*
 * Reuses the crop frame of CropImageView as a solid blackout box that the user moves and resizes
 * with the same touch handling. After the base class resets the frame on a new image, the box is
 * replaced with a centred box of its own size, drawFrame paints it opaquely instead of dimming the
 * surroundings, and the getters report its rounded pixel position and a solid bitmap of its size
 * for use elsewhere.
 */
package com.velbetia.ecgnow.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbetia.ecgnow.R;

/**
 * Shows a bitmap with a blackout box over it, moved and resized by touch like the free crop frame
 * of CropImageView. The box is kept in the image's own pixels, so the getters work before layout.
 */
public class MeargeImageView extends CropImageView {

    /**
     * The colour is the only state of this paint, and getCroppedImage reads it back for the box
     * bitmap.
     */
    private final Paint mBoxPaint = new Paint();

    public MeargeImageView(Context context) {
        super(context);
        mBoxPaint.setColor(ContextCompat.getColor(context, R.color.app_image_blackout));
    }

    public MeargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxPaint.setColor(ContextCompat.getColor(context, R.color.app_image_blackout));
    }

    /**
     * Replaces the image and centres a new box, half the image's width and a quarter of its height.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // The base class runs first and resets the touch state and the frame, and the box set
        // below then overwrites that frame.
        super.setImageBitmap(bm);
        if (bm != null) {
            // Math.max keeps the box at least 1 px wide and high on tiny images; a 200x100 image
            // gets a 100x25 box at (50, 37).
            int w = Math.max(1, bm.getWidth() / 2);
            int h = Math.max(1, bm.getHeight() / 4);
            int left = (bm.getWidth() - w) / 2;
            int top = (bm.getHeight() - h) / 2;
            mFrame.set(left, top, left + w, top + h);
        }
    }

    public Bitmap getOriginalImage() {
        // This returns the held bitmap itself, which the blackout box does not alter.
        return mBitmap;
    }

    /**
     * A new bitmap the size of the box, filled with the blackout colour, or null without an image.
     */
    public Bitmap getCroppedImage() {
        Rect r = getFramePixels();
        if (r == null) return null;
        // The result holds only the fill colour; where it belongs comes from getXOffset and
        // getYOffset.
        Bitmap box = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        box.eraseColor(mBoxPaint.getColor());
        return box;
    }

    // The box's left edge in image pixels, 0 without an image.
    public int getXOffset() {
        // This uses the same rounding and clipping as getCroppedImage, so the offset and the box
        // size always agree.
        Rect r = getFramePixels();
        return r == null ? 0 : r.left;
    }

    // The box's top edge in image pixels, 0 without an image.
    public int getYOffset() {
        Rect r = getFramePixels();
        return r == null ? 0 : r.top;
    }

    @Override
    protected void drawFrame(Canvas canvas, float fl, float ft, float fr, float fb) {
        // A filled rectangle replaces the dimming and the outline, so on screen the image is
        // hidden under the box.
        canvas.drawRect(fl, ft, fr, fb, mBoxPaint);
    }
}
