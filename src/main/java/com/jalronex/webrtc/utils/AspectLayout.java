/*
 * Sizes a frame to a 16:9 box whose width is either a value passed to resetSize or, if none has
 * been set yet, the display width. onMeasure ignores the parent's incoming specs and forces both
 * dimensions to EXACTLY, so children are laid out inside that box. resetSize stores the width and
 * usually requests a new layout pass so onMeasure picks it up.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * AspectLayout to size the frame of the video to its width
 * with the ratio of 16:9*/

public class AspectLayout extends FrameLayout {

    Context mContext = null;
    /**
     * Target width in pixels; zero means unset. onMeasure fills it from the display on the first
     * pass, so later passes take the first branch.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    Paint mBorderPaint = null;

    public AspectLayout(Context context) {
        super(context);
        this.mContext = context;
    }

    public AspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public AspectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;
        if (mWidth > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
            // Divides by roughly 16/9: a width of 1080 gives 607.5, truncated to 607; 640 gives
            // 360.
            mHeight = (int) (mWidth / 1.7777777F);
            heightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        } else {
            // No width set yet: fall back to the screen width
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Caching the screen width here makes later measure passes skip the display lookup.
            mWidth = size.x;
            widthSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec((int) (mWidth / 1.7777777F), MeasureSpec.EXACTLY);
        }
        System.out.println("alex ----------------------- Wi" + widthSpec + "x H " + heightSpec);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * When param is non-null and the tag equals "CAMERA_PARENT", no layout is requested, so the
     * new width only takes effect at the next measure pass. A null param, or any other tag, always
     * requests layout.
     */
    public void resetSize(int width, RelativeLayout.LayoutParams param) {
        this.mWidth = width;
        if (param != null) {
            if ("CAMERA_PARENT".equals(getTag())) {
            } else {
                requestLayout();
            }
        } else {
            requestLayout();
        }
    }

    /**
     * Builds a white, anti-aliased, 2-pixel stroke paint and stores it in mBorderPaint.
     */
    private void initBorderPaint() {
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
