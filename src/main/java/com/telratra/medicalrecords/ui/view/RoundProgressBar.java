/*
 * Holds one clamped progress value that setProgress may write from any thread and onDraw reads on
 * the UI thread. Each draw paints a base ring, an arc sized by the value, and the value as text.
 * Measuring asks for a 40 dp square unless the parent fixes the size.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上从12点方向顺时针画出进度，中间显示百分比。进度范围0-100。
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;
    /** wrap_content时的直径 */
    private static final float DEFAULT_SIZE_DP = 40f;
    private static final float RING_WIDTH_DP = 3f;
    private static final float TEXT_SIZE_SP = 11f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mRingWidth;
    private final int mDefaultSize;
    /** 进度回调可能来自下载线程 */
    private volatile int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingWidth = RING_WIDTH_DP * density;
        mDefaultSize = Math.round(DEFAULT_SIZE_DP * density);
        mPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 设置进度，超出0-100的值按边界处理。可在任意线程调用。
     */
    public void setProgress(int progress) {
        // Example: 150 is stored as 100 and -5 as 0. postInvalidate, rather than invalidate, lets
        // this run off the UI thread.
        mProgress = Math.max(0, Math.min(progress, MAX));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mDefaultSize, widthMeasureSpec),
                resolveSize(mDefaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring's stroke is centered on the radius, so half the ring width is subtracted to
        // keep it inside the view. A view too small for the ring draws nothing.
        float radius = Math.min(cx, cy) - mRingWidth / 2;
        if (radius <= 0) {
            return;
        }
        // Read once into a local so that the arc and the text show the same value even if
        // setProgress runs during the draw.
        int progress = mProgress;

        // 底环
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);

        // 进度弧
        mPaint.setColor(Color.parseColor("#29A6E9"));
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A start angle of -90 is twelve o'clock. Progress 25 sweeps 360 * 25 / 100 = 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(mOval, -90, 360f * progress / MAX, false, mPaint);

        // 百分比文字
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0);
        mPaint.setColor(Color.DKGRAY);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the text vertically on cy.
        float baseline = cy - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(progress + "%", cx, baseline, mPaint);
    }
}
