/*
 * Displays a bitmap scaled to fit the padded view and lets the user drag or resize a crop frame
 * that is stored in image pixels. updateMapping derives one scale and a centring offset from the
 * current view size, and both onDraw and onTouchEvent call it: drawing maps the frame from image
 * to view coordinates, and touch maps pointer positions from view to image coordinates before any
 * hit test. A touch-down picks a corner or the frame's inside through findTouchArea and records
 * the grab offset, and each move then goes to moveFrame or resizeFrame, which keep the frame
 * inside the image and, for fixed ratios, keep its shape. setImageBitmap, setCropMode and
 * rotateImage all end in resetFrame, while getFramePixels rounds and clips the frame for the crop
 * and for subclasses that override drawFrame.
 */
package com.velbetia.ecgnow.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view (aspect kept, centred) with a crop frame over it. The frame
 * is kept in the image's own pixel coordinates, so getCroppedBitmap works even before the view is
 * laid out. View coordinates are only computed for drawing and touch.
 */
@SuppressLint("AppCompatCustomView")
public class CropImageView extends ImageView {
    /**
     * findTouchArea multiplies by density and divides by mScale, so the radius stays the same size
     * on screen at any zoom but becomes a different number of image pixels.
     */
    private static final float TOUCH_RADIUS_DP = 20f; // corner touch radius
    /**
     * resizeFrame converts this to image pixels the same way and never lets it fall below 1 image
     * pixel.
     */
    private static final float MIN_FRAME_DP = 48f;    // smallest frame side
    private static final float FRAME_STROKE_DP = 2f;
    private static final int OVERLAY_COLOR = 0xAA000000;

    /**
     * mTouchArea holds exactly one of these codes, and only the four corner codes answer true in
     * isLeft or isTop.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    /**
     * A null value means no image: onDraw then falls back to the plain ImageView drawing, and
     * touch and cropping do nothing.
     */
    protected Bitmap mBitmap;
    private CropMode mCropMode = CropMode.RATIO_FREE;
    /**
     * This is left empty while there is no image, and MeargeImageView writes its own box into it
     * after each setImageBitmap.
     */
    protected final RectF mFrame = new RectF(); // in image pixels

    /**
     * This matrix is rebuilt on every onDraw rather than allocated.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mOverlayPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Image -> view mapping, refreshed by updateMapping() from the current view size.
    private float mScale;
    private float mOffsetX;
    private float mOffsetY;

    /**
     * This is reset to TOUCH_NONE whenever the image or the mode changes, so a drag in progress
     * cannot carry on against a frame that has been replaced.
     */
    private int mTouchArea = TOUCH_NONE;
    /**
     * This is set once on ACTION_DOWN and subtracted from every later pointer position.
     */
    private float mTouchDX; // pointer minus grabbed point, in image pixels
    private float mTouchDY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // density converts the dp constants into screen pixels, so the 2 dp stroke is 4 px at
        // density 2.
        float density = getResources().getDisplayMetrics().density;
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mOverlayPaint.setColor(OVERLAY_COLOR);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(FRAME_STROKE_DP * density);
    }

    /**
     * Replaces the image, dropping any rotation, and centres a new frame for the current mode.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // mBitmap must be set before resetFrame, which sizes the frame from it; a null bitmap
        // leaves the frame empty.
        mBitmap = bm;
        mTouchArea = TOUCH_NONE;
        super.setImageBitmap(bm);
        resetFrame();
        invalidate();
    }

    public void setCropMode(CropMode mode) {
        // A null mode falls back to free cropping instead of making getRatio's switch fail.
        mCropMode = mode == null ? CropMode.RATIO_FREE : mode;
        mTouchArea = TOUCH_NONE;
        resetFrame();
        invalidate();
    }

    /**
     * Turns the image 90° clockwise into a new bitmap and recomputes the frame for the current mode.
     */
    public void rotateImage(RotateDegrees degrees) {
        // Without an image this quietly does nothing.
        if (mBitmap == null || degrees == null) return;
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        // Width and height swap places, so a 200x100 image becomes 100x200.
        Bitmap rotated = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // (x, y) -> (h - y, x): rotate about the origin, then shift back into the new bounds.
        matrix.setRotate(90);
        // With a 200x100 image, source pixel (0,0) lands at (100,0) and (200,100) lands at
        // (0,200), which fills the new 100x200 bitmap exactly.
        matrix.postTranslate(h, 0);
        new Canvas(rotated).drawBitmap(mBitmap, matrix, mBitmapPaint);
        // Going through setImageBitmap resets the touch state and builds a fresh frame from the
        // rotated size, so the old frame is not carried over.
        setImageBitmap(rotated);
    }

    /**
     * Returns the frame's area in the image's own pixels, or null without an image or when the
     * frame is under 1 px.
     */
    public Bitmap getCroppedBitmap() {
        // getFramePixels returns null whenever mBitmap is null, so mBitmap is always set past this
        // check.
        Rect r = getFramePixels();
        if (r == null) return null;
        // The rectangle is already clipped to the bitmap's bounds, which keeps createBitmap's
        // range check satisfied.
        return Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without our own bitmap (e.g. a drawable from XML) the plain ImageView drawing is kept.
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        // Before layout the view has no size, so nothing is drawn over it.
        if (!updateMapping()) return;
        mDrawMatrix.setScale(mScale, mScale);
        mDrawMatrix.postTranslate(mOffsetX, mOffsetY);
        canvas.drawBitmap(mBitmap, mDrawMatrix, mBitmapPaint);
        // The frame is converted to view coordinates only for this call, so a subclass overriding
        // drawFrame gets screen positions.
        drawFrame(canvas, toViewX(mFrame.left), toViewY(mFrame.top), toViewX(mFrame.right), toViewY(mFrame.bottom));
    }

    // Draws the frame, given in view coordinates, over the drawn image.
    protected void drawFrame(Canvas canvas, float fl, float ft, float fr, float fb) {
        // The dimming is limited to the drawn image's bounds, so any letterbox margins of the view
        // stay untouched.
        float il = mOffsetX;
        float it = mOffsetY;
        float ir = toViewX(mBitmap.getWidth());
        float ib = toViewY(mBitmap.getHeight());
        // Dim the image outside the frame: above, below, left, right.
        canvas.drawRect(il, it, ir, ft, mOverlayPaint);
        canvas.drawRect(il, fb, ir, ib, mOverlayPaint);
        // The side strips span only ft to fb, so they never overlap the top and bottom strips and
        // no area is darkened twice.
        canvas.drawRect(il, ft, fl, fb, mOverlayPaint);
        canvas.drawRect(fr, ft, ir, fb, mOverlayPaint);
        // mFramePaint strokes the outline, which leaves the inside of the frame undimmed.
        canvas.drawRect(fl, ft, fr, fb, mFramePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an image or a size lets the touch pass on to other views.
        if (mBitmap == null || !updateMapping()) return false;
        // This is the inverse of toViewX and toViewY: with scale 2 and offset 0, a pointer at view
        // x 300 is image x 150.
        float x = (event.getX() - mOffsetX) / mScale; // image pixels
        float y = (event.getY() - mOffsetY) / mScale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchArea = findTouchArea(x, y);
                // A down outside both the frame and the corner radius returns false, so this view
                // receives no more events from that gesture and the parent can handle it.
                if (mTouchArea == TOUCH_NONE) return false;
                // Remembering the grab offset keeps the frame from jumping to the pointer.
                mTouchDX = x - grabbedX();
                mTouchDY = y - grabbedY();
                ViewParent parent = getParent();
                // This stops a scrolling parent from taking over the gesture while the frame is
                // being dragged.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchArea == TOUCH_NONE) return false;
                if (mTouchArea == TOUCH_MOVE) {
                    // If the frame was grabbed 10 px to the right of its left edge, a pointer at x
                    // 110 moves the left edge to 100 rather than to 110.
                    moveFrame(x - mTouchDX, y - mTouchDY);
                } else {
                    resizeFrame(x - mTouchDX, y - mTouchDY);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that actually dragged reports itself as handled, and the state is
                // cleared either way.
                boolean handled = mTouchArea != TOUCH_NONE;
                mTouchArea = TOUCH_NONE;
                return handled;
        }
        // Other actions, such as a second pointer, are consumed only while a drag is active.
        return mTouchArea != TOUCH_NONE;
    }

    // Fits the image into the padded view. Returns false while the view has no size yet.
    private boolean updateMapping() {
        if (mBitmap == null) return false;
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        // Zero or negative space occurs before layout, or when padding takes up the whole view.
        if (availW <= 0 || availH <= 0) return false;
        // For a 400x400 view without padding and a 200x100 image, the scale is min(2, 4) = 2, so
        // offsetX = (400 - 400) / 2 = 0 and offsetY = (400 - 200) / 2 = 100.
        mScale = Math.min(availW / mBitmap.getWidth(), availH / mBitmap.getHeight());
        mOffsetX = getPaddingLeft() + (availW - mBitmap.getWidth() * mScale) / 2f;
        mOffsetY = getPaddingTop() + (availH - mBitmap.getHeight() * mScale) / 2f;
        return true;
    }

    private float toViewX(float imageX) {
        return mOffsetX + imageX * mScale;
    }

    private float toViewY(float imageY) {
        return mOffsetY + imageY * mScale;
    }

    // Width / height of the current mode, 0 for free.
    private float getRatio() {
        switch (mCropMode) {
            case RATIO_FIT_IMAGE:
                // This ratio is read from the current bitmap, so after a rotation the fit-image
                // frame follows the new shape.
                return mBitmap == null ? 0f : (float) mBitmap.getWidth() / mBitmap.getHeight();
            case RATIO_1_1:
                return 1f;
            case RATIO_2_3:
                return 2f / 3f;
            case RATIO_3_5:
                return 3f / 5f;
            case RATIO_3_4:
                return 3f / 4f;
            case RATIO_4_5:
                return 4f / 5f;
            case RATIO_5_7:
                return 5f / 7f;
            case RATIO_9_16:
                return 9f / 16f;
            default:
                // RATIO_FREE lands here, and callers treat 0 as having no ratio to keep.
                return 0f;
        }
    }

    // Largest frame of the mode's ratio that fits in the image, centred. Free covers the image.
    private void resetFrame() {
        if (mBitmap == null) {
            mFrame.setEmpty();
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float w = bw;
        float h = bh;
        float ratio = getRatio();
        if (ratio > 0) {
            // Full width is tried first, and the full height is used instead only if that
            // overflows.
            h = w / ratio;
            // For a 200x100 image at ratio 2/3, h = 300 exceeds 100, so h = 100 and w = 66.7,
            // giving a frame that starts at left 66.7 and top 0.
            if (h > bh) {
                h = bh;
                w = Math.min(bw, h * ratio);
            }
        }
        float left = (bw - w) / 2f;
        float top = (bh - h) / 2f;
        mFrame.set(left, top, left + w, top + h);
    }

    // The frame rounded to whole image pixels and clipped to the image, or null if under 1 px.
    protected Rect getFramePixels() {
        if (mBitmap == null) return null;
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        // The left and top edges are rounded and kept within [0, width] and [0, height].
        int x = Math.max(0, Math.min(Math.round(mFrame.left), bw));
        int y = Math.max(0, Math.min(Math.round(mFrame.top), bh));
        // The width is cut to what remains up to the right edge: a left edge of 150.4 on a 200 px
        // image gives x 150, and a width of 60 becomes min(60, 50) = 50.
        int w = Math.min(Math.round(mFrame.width()), bw - x);
        int h = Math.min(Math.round(mFrame.height()), bh - y);
        // A frame that rounds to zero width or height yields null, which callers read as nothing
        // to crop.
        if (w < 1 || h < 1) return null;
        return new Rect(x, y, x + w, y + h);
    }

    // The nearest corner within the touch radius, else inside the frame to move it.
    private int findTouchArea(float x, float y) {
        // At density 2 and scale 0.5 this is 20 * 2 / 0.5 = 80 image pixels.
        float radius = TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density / mScale;
        int area = TOUCH_NONE;
        // Squared distances are compared, so no square root is needed; because the test uses <=,
        // on a tie the corner checked later wins.
        float best = radius * radius;
        int[] corners = {TOUCH_LEFT_TOP, TOUCH_RIGHT_TOP, TOUCH_LEFT_BOTTOM, TOUCH_RIGHT_BOTTOM};
        for (int corner : corners) {
            float dx = x - (isLeft(corner) ? mFrame.left : mFrame.right);
            float dy = y - (isTop(corner) ? mFrame.top : mFrame.bottom);
            float d = dx * dx + dy * dy;
            if (d <= best) {
                best = d;
                area = corner;
            }
        }
        // Corners take priority, so on a small frame whose corner circles cover the inside, a
        // touch resizes rather than moves it.
        if (area == TOUCH_NONE && mFrame.contains(x, y)) area = TOUCH_MOVE;
        return area;
    }

    private static boolean isLeft(int area) {
        return area == TOUCH_LEFT_TOP || area == TOUCH_LEFT_BOTTOM;
    }

    private static boolean isTop(int area) {
        return area == TOUCH_LEFT_TOP || area == TOUCH_RIGHT_TOP;
    }

    // The point being dragged: the frame's top-left when moving, else the grabbed corner.
    private float grabbedX() {
        // When moving, the top-left corner is the reference point, so moveFrame receives the new
        // top-left.
        return mTouchArea == TOUCH_MOVE || isLeft(mTouchArea) ? mFrame.left : mFrame.right;
    }

    private float grabbedY() {
        return mTouchArea == TOUCH_MOVE || isTop(mTouchArea) ? mFrame.top : mFrame.bottom;
    }

    // Moves the frame's top-left to (left, top), kept within the image.
    private void moveFrame(float left, float top) {
        float w = mFrame.width();
        float h = mFrame.height();
        // The upper bound keeps the whole frame on the image, and clamp lets 0 win when the frame
        // is wider than the image.
        left = clamp(left, 0, mBitmap.getWidth() - w);
        top = clamp(top, 0, mBitmap.getHeight() - h);
        mFrame.offsetTo(left, top);
    }

    // Drags the grabbed corner to (px, py); the opposite corner stays put.
    private void resizeFrame(float px, float py) {
        boolean left = isLeft(mTouchArea);
        boolean top = isTop(mTouchArea);
        // The anchor is the corner opposite the one being dragged, and it stays fixed.
        float ax = left ? mFrame.right : mFrame.left;
        float ay = top ? mFrame.bottom : mFrame.top;
        // maxW and maxH are the space from the anchor to the image edge on the side being dragged.
        float maxW = left ? ax : mBitmap.getWidth() - ax;
        float maxH = top ? ay : mBitmap.getHeight() - ay;
        // The value turns negative when the pointer crosses the anchor, and the clamp below then
        // raises it to minSize, so the frame never flips over.
        float w = left ? ax - px : px - ax;
        float h = top ? ay - py : py - ay;
        float minSize = Math.max(1f, MIN_FRAME_DP * getResources().getDisplayMetrics().density / mScale);
        float ratio = getRatio();
        if (ratio > 0) {
            // Follow whichever side the pointer pulls further, then keep the ratio.
            w = Math.max(w, h * ratio);
            // Keeping w at least minSize * ratio keeps h = w / ratio at least minSize, and keeping
            // it at most maxH * ratio keeps h at most maxH.
            w = clamp(w, Math.max(minSize, minSize * ratio), Math.min(maxW, maxH * ratio));
            h = w / ratio;
        } else {
            w = clamp(w, minSize, maxW);
            h = clamp(h, minSize, maxH);
        }
        // The frame is rebuilt outward from the anchor on whichever side was dragged.
        mFrame.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }

    // When min exceeds max (a tiny image), max wins.
    private static float clamp(float value, float min, float max) {
        // For example, clamp(5, 10, 8) returns 8.
        if (min > max) min = max;
        return Math.max(min, Math.min(value, max));
    }

    public enum CropMode {
        RATIO_FIT_IMAGE, // the image's own ratio
        RATIO_1_1,
        RATIO_2_3,       // 2 wide : 3 high
        RATIO_3_5,
        RATIO_3_4,
        RATIO_4_5,
        RATIO_5_7,
        RATIO_9_16,
        RATIO_FREE       // any ratio
    }

    public enum RotateDegrees {
        ROTATE_90D // 90° clockwise
    }
}
