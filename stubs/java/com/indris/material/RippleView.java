package com.indris.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Stand-in for the RippleView button library, which is not served for this build: a Button that,
 * while pressed, draws a circle of the ripple colour around the touch point (and, with hover on,
 * tints the whole button).
 */
public class RippleView extends Button {
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mHover = true;
    private float mDownX;
    private float mDownY;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRippleColor(Color.WHITE, 0.2f);
    }

    public void setHover(boolean enabled) {
        mHover = enabled;
    }

    public void setRippleColor(int color, float alpha) {
        mRipplePaint.setColor(color);
        mRipplePaint.setAlpha((int) (alpha * 255));
        mHoverPaint.setColor(color);
        mHoverPaint.setAlpha((int) (alpha * 255) / 4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            if (mHover) {
                canvas.drawPaint(mHoverPaint);
            }
            canvas.drawCircle(mDownX, mDownY, Math.max(getWidth(), getHeight()) / 2f, mRipplePaint);
        }
        // The text goes on top of the ripple.
        super.onDraw(canvas);
    }
}
