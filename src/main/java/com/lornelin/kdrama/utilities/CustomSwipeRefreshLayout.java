/*
 * A pull-to-refresh layout that stops claiming a gesture once the finger has moved sideways past
 * the touch slop since the down event. Horizontal drags then reach the child views, while short or
 * vertical moves still go through the usual refresh check.
 */
package com.lornelin.kdrama.utilities;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private float mPrevX;

    /**
     * Device-scaled distance in pixels that a move must exceed to count as a sideways drag.
     */
    private int mTouchSlop;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mTouchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(ev).getX();
                break;

            case MotionEvent.ACTION_MOVE:
                float eventX = ev.getX();
                // Only horizontal travel from the down point counts. Example: with a slop of 24, a
                // 30 pixel sideways move returns false, and a 10 pixel one defers to the parent.
                float xDiff = Math.abs(eventX - mPrevX);

                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
