/*
 * onMeasure gives every visible child the same exact size, a percentage of the layout's size, and
 * onLayout puts them all at the same top-left corner, so they overlap in one rectangle.
 * setPosition stores the percentages as given and requests a new layout pass.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that places its children in the rectangle given by setPosition, in percent of its
 * own width and height. Until then the children fill the whole layout.
 */
public class PercentFrameLayout extends FrameLayout {

    /**
     * Defaults cover the whole layout: origin at 0%, size 100%.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For example (5, 72, 25, 25) puts the children 5% from the left and 72% from the top, a
     * quarter of the layout wide and high.
     */
    public void setPosition(int x, int y, int width, int height) {
        xPercent = x;
        yPercent = y;
        widthPercent = width;
        heightPercent = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the mode, so the layout always takes the full size its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Integer arithmetic truncates: 333 px at 25% gives 8325 / 100 = 83 px.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: a 1000 by 800 px layout at x 5 and y 72 puts the children's corner at 50, 576.
        int childLeft = (right - left) * xPercent / 100;
        int childTop = (bottom - top) * yPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Uses the measured size, so the rectangle matches what onMeasure set.
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }
}
