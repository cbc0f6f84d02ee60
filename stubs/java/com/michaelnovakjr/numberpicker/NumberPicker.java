/*
 * Shows the value in a plain TextView between "-" and "+" buttons, so unlike the library's
 * editable field it changes only through those buttons or setCurrentAndNotify, and each press
 * steps once, with no repeat while a button is held.
 */
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the NumberPicker library, which is not served for this build: a row of "-", the
 * current value and "+". The value steps through a range, wrapping at its ends, is shown through
 * the formatter, and each change is told to the listener.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String toString(int value);
    }

    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        public String toString(int value) {
            return String.format("%02d", value);
        }
    };

    private final TextView mText;
    private int mStart;
    private int mEnd;
    private int mCurrent;
    private Formatter mFormatter;
    private OnChangedListener mListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCurrent(mCurrent - 1);
            }
        });
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCurrent(mCurrent + 1);
            }
        });

        addView(decrement);
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(increment);
        updateView();
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateView();
    }

    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        mCurrent = start;
        updateView();
    }

    public void setCurrentAndNotify(int current) {
        changeCurrent(current);
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    private void changeCurrent(int current) {
        if (current > mEnd) {
            current = mStart;
        } else if (current < mStart) {
            current = mEnd;
        }
        int previous = mCurrent;
        mCurrent = current;
        if (mListener != null) {
            mListener.onChanged(this, previous, mCurrent);
        }
        updateView();
    }

    private void updateView() {
        mText.setText(mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent));
    }
}
