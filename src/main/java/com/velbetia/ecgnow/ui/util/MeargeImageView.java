package com.velbetia.ecgnow.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.velbetia.ecgnow.R;

/**
 * Shows a bitmap fitted into the view (aspect kept, centred) with a movable, resizable blackout
 * box over it. The box is kept in the image's own pixel coordinates, so the getters work even
 * before the view is laid out. View coordinates are only computed for drawing and touch.
 */
@SuppressLint("AppCompatCustomView")
public class MeargeImageView extends ImageView {
    private static final float TOUCH_RADIUS_DP = 20f; // 角的触摸半径
    private static final float MIN_BOX_DP = 48f;      // 遮挡框的最小尺寸

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    private Bitmap mBitmap;
    private final RectF mBox = new RectF(); // in image pixels
    private int mBoxColor;

    private final Matrix mDrawMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mBoxPaint = new Paint();

    // Image -> view mapping, refreshed by updateMapping() from the current view size.
    private float mScale;
    private float mOffsetX;
    private float mOffsetY;

    private int mTouchArea = TOUCH_NONE;
    private float mTouchDX; // pointer minus grabbed point, in image pixels
    private float mTouchDY;

    public MeargeImageView(Context context) {
        super(context);
        init();
    }

    public MeargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBoxColor = ContextCompat.getColor(getContext(), R.color.app_image_blackout);
        mBoxPaint.setStyle(Paint.Style.FILL);
        mBoxPaint.setColor(mBoxColor);
    }

    /**
     * Replaces the image and centres a new box, half the image's width and a quarter of its height.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        mTouchArea = TOUCH_NONE;
        super.setImageBitmap(bm);
        if (bm == null) {
            mBox.setEmpty();
        } else {
            int w = Math.max(1, bm.getWidth() / 2);
            int h = Math.max(1, bm.getHeight() / 4);
            int left = (bm.getWidth() - w) / 2;
            int top = (bm.getHeight() - h) / 2;
            mBox.set(left, top, left + w, top + h);
        }
        invalidate();
    }

    public Bitmap getOriginalImage() {
        return mBitmap;
    }

    /**
     * A new bitmap the size of the box, filled with the blackout colour, or null without an image.
     */
    public Bitmap getCroppedImage() {
        Rect r = getBoxPixels();
        if (r == null) return null;
        Bitmap box = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        box.eraseColor(mBoxColor);
        return box;
    }

    // The box's left edge in image pixels, 0 without an image.
    public int getXOffset() {
        Rect r = getBoxPixels();
        return r == null ? 0 : r.left;
    }

    // The box's top edge in image pixels, 0 without an image.
    public int getYOffset() {
        Rect r = getBoxPixels();
        return r == null ? 0 : r.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without our own bitmap (e.g. a drawable from XML) the plain ImageView drawing is kept.
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        if (!updateMapping()) return;
        mDrawMatrix.setScale(mScale, mScale);
        mDrawMatrix.postTranslate(mOffsetX, mOffsetY);
        canvas.drawBitmap(mBitmap, mDrawMatrix, mBitmapPaint);
        canvas.drawRect(toViewX(mBox.left), toViewY(mBox.top), toViewX(mBox.right), toViewY(mBox.bottom), mBoxPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !updateMapping()) return false;
        float x = (event.getX() - mOffsetX) / mScale; // image pixels
        float y = (event.getY() - mOffsetY) / mScale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchArea = findTouchArea(x, y);
                if (mTouchArea == TOUCH_NONE) return false;
                // Remembering the grab offset keeps the box from jumping to the pointer.
                mTouchDX = x - grabbedX();
                mTouchDY = y - grabbedY();
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchArea == TOUCH_NONE) return false;
                if (mTouchArea == TOUCH_MOVE) {
                    moveBox(x - mTouchDX, y - mTouchDY);
                } else {
                    resizeBox(x - mTouchDX, y - mTouchDY);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mTouchArea != TOUCH_NONE;
                mTouchArea = TOUCH_NONE;
                return handled;
        }
        return mTouchArea != TOUCH_NONE;
    }

    // Fits the image into the padded view. Returns false while the view has no size yet.
    private boolean updateMapping() {
        if (mBitmap == null) return false;
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availW <= 0 || availH <= 0) return false;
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

    // The box rounded to whole image pixels and clipped to the image, or null if under 1 px.
    private Rect getBoxPixels() {
        if (mBitmap == null) return null;
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        int x = Math.max(0, Math.min(Math.round(mBox.left), bw));
        int y = Math.max(0, Math.min(Math.round(mBox.top), bh));
        int w = Math.min(Math.round(mBox.width()), bw - x);
        int h = Math.min(Math.round(mBox.height()), bh - y);
        if (w < 1 || h < 1) return null;
        return new Rect(x, y, x + w, y + h);
    }

    // The nearest corner within the touch radius, else inside the box to move it.
    private int findTouchArea(float x, float y) {
        float radius = TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density / mScale;
        int area = TOUCH_NONE;
        float best = radius * radius;
        int[] corners = {TOUCH_LEFT_TOP, TOUCH_RIGHT_TOP, TOUCH_LEFT_BOTTOM, TOUCH_RIGHT_BOTTOM};
        for (int corner : corners) {
            float dx = x - (isLeft(corner) ? mBox.left : mBox.right);
            float dy = y - (isTop(corner) ? mBox.top : mBox.bottom);
            float d = dx * dx + dy * dy;
            if (d <= best) {
                best = d;
                area = corner;
            }
        }
        if (area == TOUCH_NONE && mBox.contains(x, y)) area = TOUCH_MOVE;
        return area;
    }

    private static boolean isLeft(int area) {
        return area == TOUCH_LEFT_TOP || area == TOUCH_LEFT_BOTTOM;
    }

    private static boolean isTop(int area) {
        return area == TOUCH_LEFT_TOP || area == TOUCH_RIGHT_TOP;
    }

    // The point being dragged: the box's top-left when moving, else the grabbed corner.
    private float grabbedX() {
        return mTouchArea == TOUCH_MOVE || isLeft(mTouchArea) ? mBox.left : mBox.right;
    }

    private float grabbedY() {
        return mTouchArea == TOUCH_MOVE || isTop(mTouchArea) ? mBox.top : mBox.bottom;
    }

    // Moves the box's top-left to (left, top), kept within the image.
    private void moveBox(float left, float top) {
        left = clamp(left, 0, mBitmap.getWidth() - mBox.width());
        top = clamp(top, 0, mBitmap.getHeight() - mBox.height());
        mBox.offsetTo(left, top);
    }

    // Drags the grabbed corner to (px, py); the opposite corner stays put. Any ratio.
    private void resizeBox(float px, float py) {
        boolean left = isLeft(mTouchArea);
        boolean top = isTop(mTouchArea);
        float ax = left ? mBox.right : mBox.left;
        float ay = top ? mBox.bottom : mBox.top;
        float maxW = left ? ax : mBitmap.getWidth() - ax;
        float maxH = top ? ay : mBitmap.getHeight() - ay;
        float minSize = Math.max(1f, MIN_BOX_DP * getResources().getDisplayMetrics().density / mScale);
        float w = clamp(left ? ax - px : px - ax, minSize, maxW);
        float h = clamp(top ? ay - py : py - ay, minSize, maxH);
        mBox.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }

    // When min exceeds max (a tiny image), max wins.
    private static float clamp(float value, float min, float max) {
        if (min > max) min = max;
        return Math.max(min, Math.min(value, max));
    }
}
