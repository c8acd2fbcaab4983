/*
 * Draws its own pill-shaped track and round thumb from isChecked(), and measures to 50 by 30 dp
 * unless the parent fixes the size. CompoundButton supplies the checked state, the toggling on
 * click and the change listener.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 设置页的开关按钮：圆角轨道加白色圆形滑块，打开时轨道为绿色、滑块在右边。点击切换状态，
 * 状态变化通过 OnCheckedChangeListener 通知。
 */
public class UISwitchButton extends CompoundButton {

    private static final float WIDTH_DP = 50f;
    private static final float HEIGHT_DP = 30f;
    private static final float THUMB_MARGIN_DP = 2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private final float mDensity;

    public UISwitchButton(Context context) {
        this(context, null);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // 没有默认样式时 CompoundButton 不可点击，点击切换靠 performClick -> toggle
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // 没有状态图片，状态变化后要自己重画
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(WIDTH_DP * mDensity), widthMeasureSpec),
                resolveSize(Math.round(HEIGHT_DP * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so CompoundButton's text and button drawable are never
        // drawn.
        float w = getWidth();
        float h = getHeight();
        // A corner radius of half the height makes the track's ends semicircles.
        float radius = h / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isChecked() ? Color.parseColor("#4CD964") : Color.parseColor("#D6D6D6"));
        mTrack.set(0, 0, w, h);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float thumbRadius = radius - THUMB_MARGIN_DP * mDensity;
        // The thumb is centered in the right or left end cap. At density 2 the view is 100 by 60
        // px, so the radius is 30, the thumb radius 26, and the center x is 70 when checked and 30
        // when not.
        float cx = isChecked() ? w - radius : radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, thumbRadius, mPaint);
    }
}
