/*
 * Draws one bitmap over a copy of another on a background thread and hands the result to a
 * listener on the main thread. Callers chain setters to supply the base and overlay bitmaps, then
 * call merge. Whichever of setOffsets or setAngle is called last picks the placement; if neither
 * is called, the overlay is centred. doInBackground checks both inputs and dispatches to a method
 * for the chosen mode. When the scale is not positive, each mode returns the base bitmap itself
 * instead of a copy.
 */
package com.velbetia.ecgnow.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

public class BitmapMergerTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * This field is static, so every task instance shares it, and the last setOffsets call on any
     * instance sets it.
     */
    static  int tempColor;
    private Bitmap mBaseBitmap;  // 背景bitmap
    private Bitmap mMergeBitmap; // 要合并进来的bitmap
    /**
     * Overlay size as a fraction of the base's width and height in the centre and angle modes.
     */
    private float mScale = 0.5f; // 相对背景bitmap大小的缩放比例
    private int mAngle = 0;
    private int mTopOffset = 0;
    private int mLeftOffset = 0;

    private OnMergeListener mMergeListener;
    private BitmapMergeOptions mMergeOptions = BitmapMergeOptions.MERGE_AT_CENTER;

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Both bitmaps must be set before merge; if either is missing, the task ends with an
        // unchecked exception instead of a result.
        if (mBaseBitmap == null) throw new BitmapMergerTaskException("Base bitmap not set");
        if (mMergeBitmap == null) throw new BitmapMergerTaskException("Merge bitmap not set");

        switch (mMergeOptions) {
            case MERGE_AT_ANGLE_OFF:
                return mergeAtAngle();
            case MERGE_FROM_TOP_LEFT:
                return mergeFromTopLeft();
            default:
                return mergeAtCenter();
        }

    }

    @Override
    public void onPostExecute(Bitmap result) {
        // This runs on the main thread; when no listener is set, the result is dropped.
        if (mMergeListener != null)
            mMergeListener.onMerge(this, result);
    }

    public BitmapMergerTask setScale(float scale) {
        this.mScale = scale;
        return this;
    }

    public BitmapMergerTask setBaseBitmap(Bitmap baseBitmap) {
        this.mBaseBitmap = baseBitmap;
        return this;
    }

    public BitmapMergerTask setMergeBitmap(Bitmap mergeBitmap) {
        this.mMergeBitmap = mergeBitmap;
        return this;
    }

    /**
     * Choosing explicit offsets also switches the mode to top-left placement.
     */
    public BitmapMergerTask setOffsets(int left, int top,int color) {
        this.mTopOffset = top;
        this.mLeftOffset = left;
        this.mMergeOptions = BitmapMergeOptions.MERGE_FROM_TOP_LEFT;
        tempColor = color;
        return this;
    }

    /**
     * The angle is in degrees and switches the mode to angle placement.
     */
    public BitmapMergerTask setAngle(int angle) {
        this.mAngle = angle;
        this.mMergeOptions = BitmapMergeOptions.MERGE_AT_ANGLE_OFF;
        return this;
    }

    public BitmapMergerTask setMergeListener(OnMergeListener listener) {
        this.mMergeListener = listener;
        return this;
    }

    public void merge() {
        // An AsyncTask can be executed only once, so calling merge twice on the same task throws
        // IllegalStateException.
        super.execute((Void[]) null);
    }

    //合并操作的事件
    public interface OnMergeListener {
        void onMerge(BitmapMergerTask task, Bitmap result);
    }

    //当合并bitmap时的起始位置
    public enum BitmapMergeOptions {
        MERGE_AT_CENTER,//合并到中心位置
        MERGE_AT_ANGLE_OFF,//合并到指定角度,从中心开始偏移出去
        MERGE_FROM_TOP_LEFT,//合并到指定左上角起始位置
    }
    class BitmapMergerTaskException extends RuntimeException {
        BitmapMergerTaskException(String msg) {super(msg);}
    }


    private Bitmap mergeAtAngle() {
        if (mScale > 0) {
            // Example: for a 400x200 base, angle 90 and scale 0.5, angleOffSet is 100, xOffSet is
            // 0+200=200 and yOffSet is 100+100=200. The 200x100 overlay is then drawn at
            // (100,150). Because screen y grows downward, positive angles turn clockwise around
            // the base centre.
            int angleOffSet = mBaseBitmap.getWidth() / 4;//中心点偏移的位置
            int halfWidth = mBaseBitmap.getWidth() / 2;
            int halfHeight = mBaseBitmap.getHeight() / 2;
            double rad = Math.toRadians(mAngle);//把角度转换成弧度

            int xOffSet = (int) (angleOffSet * Math.cos(rad) + halfWidth);//Merge bitmap的水平方向偏移量
            int mWidth = mBaseBitmap.getWidth();
            int mHeight = mBaseBitmap.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mMergeBitmap, (int) (mWidth * mScale), (int) (mHeight * mScale), true);
            // A Canvas needs a mutable bitmap, so the drawing goes onto an ARGB_8888 copy and the
            // base is left as it is.
            Bitmap mutableBitmap = Bitmap.createBitmap(mBaseBitmap).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            int yOffSet = (int) (angleOffSet * Math.sin(rad) + halfHeight);//Merge bitmap的垂直方向偏移量
            // Subtracting half the overlay's size puts the overlay's centre on the computed point.
            canvas.drawBitmap(scaledBitmap, xOffSet - scaledBitmap.getWidth() / 2, yOffSet - scaledBitmap.getHeight() / 2, new Paint());

            return mutableBitmap;

        }

        return mBaseBitmap;
    }

    private Bitmap mergeFromTopLeft() {
        // Here the overlay is drawn at its own size; mScale only decides whether any drawing
        // happens.
        return mergeBitmaps(mBaseBitmap, mMergeBitmap, mScale, mLeftOffset, mTopOffset);
    }

    private Bitmap mergeAtCenter() {
        if (mScale > 0) {//如果缩放比例合适
            int mWidth = mBaseBitmap.getWidth();
            int mHeight = mBaseBitmap.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mMergeBitmap, (int) (mWidth * mScale), (int) (mHeight * mScale), true);
            int scaledWidth = scaledBitmap.getWidth();//缩放后的大小
            int scaledHeight = scaledBitmap.getHeight();//缩放后的大小
            // Example: for a 400x300 base at scale 0.5, the overlay is 200x150, so left is
            // 200-100=100 and top is 150-75=75.
            int centerLeft = mWidth / 2 - scaledWidth / 2;
            int centerTop = mHeight / 2 - scaledHeight / 2;
            return mergeBitmaps(mBaseBitmap, scaledBitmap, mScale, centerLeft, centerTop);

        }
        return mBaseBitmap;

    }

    /**
     * left and top are in base-pixel coordinates. Any part of the overlay that falls outside the
     * base is clipped by the canvas.
     */
    private static Bitmap mergeBitmaps(Bitmap baseBitmap, Bitmap overlayBitmap, float scale, int left, int top) {
        if (scale > 0) {//如果缩放比例合适

            Bitmap mutableBitmap = Bitmap.createBitmap(baseBitmap).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            Log.d("overlayBitmap",overlayBitmap.getWidth()+"x"+overlayBitmap.getHeight());
            Log.d("baseBitmap",baseBitmap.getWidth()+"x"+baseBitmap.getHeight());

            canvas.drawBitmap(overlayBitmap, left, top, new Paint());

            Paint paint = new Paint();
            paint.setColor(tempColor);
            Log.d("mutableBitmap",mutableBitmap.getWidth()+"x"+mutableBitmap.getHeight());

            return mutableBitmap;
        }
        return baseBitmap;

    }
}
