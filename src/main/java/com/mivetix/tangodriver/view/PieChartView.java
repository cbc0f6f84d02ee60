/*
 * Draws a fixed-size circle with a colored wedge that starts at the top (−90°) and sweeps by the
 * fraction of a full circle set through updateFraction.
 */
package com.mivetix.tangodriver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import com.mivetix.tangodriver.helper.Utils;

public class PieChartView extends View {
    private static final String TAG = "PieChart View";
    private static final int BACKGROUND_COLOR = 0x00000000;
    private static final int FOREGROUND_COLOR = 0x30F4901A;
    private static final float STARTING_ANGLE = -90;
    private static final float FULL_CIRCLE = 360;
    private static final int CIRCLE_RADIUS_DIP = 200;

    private ShapeDrawable mCircle;
    private ShapeDrawable mArc;

    private float mLastFraction;
    /**
     * Static, so every constructor overwrites one value shared by all instances; it serves as the
     * full width and height of the bounds and of the measured size.
     */
    private static int mRadius;

    public PieChartView(Context context) {
        super(context);
        mRadius = (int) Utils.dipToPixels(context, CIRCLE_RADIUS_DIP);
        init();
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = (int) Utils.dipToPixels(context, CIRCLE_RADIUS_DIP);
        init();
    }

    private void init() {
        mLastFraction = 0f;

        mCircle = new ShapeDrawable(new OvalShape());
        mCircle.getPaint().setColor(BACKGROUND_COLOR);
        mCircle.setBounds(0, 0, mRadius, mRadius);

        mArc = new ShapeDrawable(new ArcShape(STARTING_ANGLE, mLastFraction));
        mArc.getPaint().setColor(FOREGROUND_COLOR);
        mArc.setBounds(0, 0, mRadius, mRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCircle.draw(canvas);
        mArc.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the view is always mRadius pixels square.
        super.setMeasuredDimension(mRadius, mRadius);
    }

    public void show() {

        // Fill the whole circle.
        updateFraction(1);
    }

    /**
     * Fractions outside 0 to 1 throw; an unchanged value skips the redraw. For 0.25 the sweep is
     * 360 × 0.25 = 90°, from the top to the right side.
     */
    public void updateFraction(float fraction) {
        if (fraction < 0 || fraction > 1) {
            throw new IllegalArgumentException("Fraction out of range: " + fraction);
        }

        if (fraction != mLastFraction) {
            final float sweepingAngle = FULL_CIRCLE * fraction;
            mArc.setShape(new ArcShape(STARTING_ANGLE, sweepingAngle));
            invalidate();
            mLastFraction = fraction;
        }
    }
}
