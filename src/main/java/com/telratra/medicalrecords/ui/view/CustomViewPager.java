/*
 * Subclasses ViewPager only to wrap onInterceptTouchEvent in a try/catch. The two constructors
 * pass through, so the view can be created in code or inflated from XML.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览用的ViewPager。页面是可缩放的PhotoView，双指缩放时ViewPager可能因找不到抬起的手指
 * 抛出IllegalArgumentException (pointerIndex out of range)，这里吞掉该异常，不拦截这次事件。
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the child, so the zoomable page keeps handling
            // the gesture.
            return false;
        }
    }
}
