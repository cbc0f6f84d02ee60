/*
 * Draws a loading spinner of twelve radial lines in grey shades and animates it by rotating the
 * list of colors every 50 ms through UIThreadProvider. init converts the dip sizes to pixels,
 * builds the colors from light to dark and starts the loop. onDraw gives color i to the line at 30
 * times i degrees. The loop stops when the view is detached and starts again on reattach.
 */
package com.mivetix.tangodriver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;

import java.util.ArrayList;

public class LoaderView extends View {
    private static final String TAG = "Loader View";
    private static final Paint PAINT = new Paint();

    private static final int DARK_COLOR = 0x14;
    private static final int LIGHT_COLOR = 0xFF;

    private static final double SCALE_FACTOR = 1;
    private static final int LINES_COUNT = 12;
    private static final int RADIUS_DIP = 19;
    private static final int LENGTH_DIP = 32;
    private static final int WIDTH_DIP = 6;
    private static final long DELAY_INTERVAL = 50; /* milliseconds */

    private boolean mLooping;
    private int mRadius;
    private int mWidth;
    private int mLength;
    private ArrayList<Integer> mColors;

    static {
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        PAINT.setAntiAlias(true);
    }

    public LoaderView(Context context) {
        super(context);
        init(context);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private static void drawArrow(double centerX, Canvas canvas, double angle,
                                  double length, float width, int color, double radius) {
        angle = Math.PI * angle / 180;

        final float startX = (float) (centerX - Math.cos(angle) * radius);
        // Both axes use the same center, half the view width: x is center minus r·cos and y is
        // center plus r·sin; at 90° the line runs straight down from (c, c+radius) to (c,
        // c+length).
        final float startY = (float) (centerX - -radius * Math.sin(angle));

        final float stopX = (float) (centerX - Math.cos(angle) * length);
        final float stopY = (float) (centerX - -length * Math.sin(angle));

        PAINT.setColor(color);
        PAINT.setStrokeWidth(width);

        canvas.drawLine(startX, startY, stopX, stopY, PAINT);
    }

    /**
     * Each run posts itself again while mLooping is true; clearing the flag stops the loop at the
     * next tick.
     */
    private void start() {
        mLooping = true;
        UIThreadProvider.postActionDelayed(new Runnable() {
            private static final int FIRST_ELEMENT = 0;

            @Override
            public void run() {
                if (mLooping) {

                    // Rotate the colors to animate the lines.

                    final int color = mColors.get(FIRST_ELEMENT);
                    // Moving the first color to the end shifts every color to the neighbouring
                    // line, which makes the shades appear to turn.
                    mColors.remove(FIRST_ELEMENT);
                    mColors.add(color);

                    invalidate();
                    UIThreadProvider.postActionDelayed(this, DELAY_INTERVAL);
                }
            }
        }, DELAY_INTERVAL);
    }

    private void init(Context context) {
        mRadius = (int) Utils.dipToPixels(context, (float) (RADIUS_DIP * SCALE_FACTOR));
        mLength = (int) Utils.dipToPixels(context, (float) (LENGTH_DIP * SCALE_FACTOR));
        mWidth = (int) Utils.dipToPixels(context, (float) (WIDTH_DIP * SCALE_FACTOR));

        mColors = new ArrayList<Integer>(LINES_COUNT);

        for (int element = LINES_COUNT - 1; element >= 0; element--) {
            // Grey levels run from 255 − 11·19 = 46 for the first entry up to 255 for the last, in
            // steps of 19 on each RGB channel with full alpha.
            final int colorComponent = LIGHT_COLOR - element * 19;

            final int color = 0xFF000000 |
                    colorComponent << 16 |
                    colorComponent << 8 |
                    colorComponent << 0
                    ;

            mColors.add(color);
        }

        // Started from the constructor, so the loop already runs before attachment; the mLooping
        // check in onAttachedToWindow keeps a second loop from starting.
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int center = (int) (getWidth() / 2.0);
        for (int line = 0; line < LINES_COUNT; line++) {
            final int color = mColors.get(line);
            final double angle = 360.0 / LINES_COUNT * line;
            drawArrow(center, canvas, angle, mLength, mWidth, color, mRadius);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mLooping) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLooping = false;
    }
}
