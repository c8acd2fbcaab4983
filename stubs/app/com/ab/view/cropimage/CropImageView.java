/* Stand-in for AndBase's CropImageView (com.ab.view.cropimage), which no registry serves: an
 * ImageView that shows a bitmap fitted to the view (centred, whole bitmap visible) with a square
 * crop frame over it; outside the frame the picture is dimmed. Dragging inside the frame moves it,
 * dragging one of its corners resizes it with the opposite corner fixed. The frame is kept in
 * bitmap pixels, inside the bitmap; CropImage sets it and reads it back. */
package com.ab.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    /** The crop frame in bitmap pixels, or null when none is set. */
    private RectF mCropRect;
    private int mMode;
    /** While resizing: the fixed corner, in bitmap pixels. */
    private float mAnchorX, mAnchorY;
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mDimPaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Drops the bitmap and the crop frame. */
    public void clear() {
        mBitmap = null;
        mCropRect = null;
        setImageDrawable(null);
    }

    /** Shows bitmap fitted to the view; with reset the crop frame is dropped as well. */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        if (reset) {
            mCropRect = null;
        }
        updateMatrix();
    }

    void setCropRect(RectF rect) {
        mCropRect = rect == null ? null : new RectF(rect);
        invalidate();
    }

    RectF getCropRect() {
        return mCropRect == null ? null : new RectF(mCropRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        mMatrix.reset();
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap != null && viewW > 0 && viewH > 0) {
            mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        }
        mMatrix.invert(mInverse);
        setImageMatrix(mMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mCropRect == null) {
            return;
        }
        RectF frame = new RectF(mCropRect);
        mMatrix.mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, mDimPaint);
        canvas.drawRect(frame, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCropRect == null) {
            return false;
        }
        float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        mInverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = startMode(p[0], p[1]);
                mLastX = p[0];
                mLastY = p[1];
                return mMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MOVE) {
                    moveBy(p[0] - mLastX, p[1] - mLastY);
                } else if (mMode == RESIZE) {
                    resizeTo(p[0], p[1]);
                }
                mLastX = p[0];
                mLastY = p[1];
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = 0;
                return true;
            default:
                return mMode != 0;
        }
    }

    /** RESIZE near a corner (the opposite one becomes the anchor), MOVE inside the frame, else 0. */
    private int startMode(float x, float y) {
        // A corner is grabbed within 24dp on screen, converted to bitmap pixels.
        float slop = mInverse.mapRadius(24 * getResources().getDisplayMetrics().density);
        RectF r = mCropRect;
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}};
        for (float[] c : corners) {
            if (Math.abs(x - c[0]) <= slop && Math.abs(y - c[1]) <= slop) {
                mAnchorX = c[0] == r.left ? r.right : r.left;
                mAnchorY = c[1] == r.top ? r.bottom : r.top;
                return RESIZE;
            }
        }
        return r.contains(x, y) ? MOVE : 0;
    }

    private void moveBy(float dx, float dy) {
        RectF r = mCropRect;
        dx = Math.max(-r.left, Math.min(mBitmap.getWidth() - r.right, dx));
        dy = Math.max(-r.top, Math.min(mBitmap.getHeight() - r.bottom, dy));
        r.offset(dx, dy);
    }

    private void resizeTo(float x, float y) {
        float dirX = x >= mAnchorX ? 1 : -1;
        float dirY = y >= mAnchorY ? 1 : -1;
        // The side follows the finger's larger distance from the anchor, limited by the bitmap
        // edges on the finger's side and by a minimum of 1/10 of the bitmap's shorter side.
        float maxSide = Math.min(dirX > 0 ? mBitmap.getWidth() - mAnchorX : mAnchorX,
                dirY > 0 ? mBitmap.getHeight() - mAnchorY : mAnchorY);
        float minSide = Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / 10f;
        float side = Math.max(Math.abs(x - mAnchorX), Math.abs(y - mAnchorY));
        side = Math.max(Math.min(side, maxSide), Math.min(minSide, maxSide));
        float ex = mAnchorX + dirX * side;
        float ey = mAnchorY + dirY * side;
        mCropRect.set(Math.min(mAnchorX, ex), Math.min(mAnchorY, ey), Math.max(mAnchorX, ex), Math.max(mAnchorY, ey));
    }
}
