package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (the library is served only as an
 * apklib with resources of its own, so this build uses a small replacement): a header and the
 * refreshable view below it. Dragging down from the top shows the header; letting go after a
 * long enough pull runs the refresh listener, and the header stays, taking no further pull, until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final String PULL_LABEL = "Pull to refresh";

    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private float mPullStartY = -1;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) (64 * getResources().getDisplayMetrics().density);

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setText(PULL_LABEL);
        mHeader.setVisibility(GONE);
        addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view is scrolled to its top, so a drag down is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** The refresh is done: the header goes and a new pull can start one. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mHeader.setText(PULL_LABEL + "\n" + label);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPullStartY = isReadyForPull() && !mRefreshing ? event.getY() : -1;
        }
        return mPullStartY >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - mPullStartY > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = isReadyForPull() && !mRefreshing ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                mHeader.setVisibility(mRefreshing || (mPullStartY >= 0 && event.getY() > mPullStartY) ? VISIBLE : GONE);
                break;
            case MotionEvent.ACTION_UP:
                mHeader.setVisibility(mRefreshing ? VISIBLE : GONE);
                if (mPullStartY >= 0 && event.getY() - mPullStartY > mRefreshDistance && mOnRefreshListener != null) {
                    mRefreshing = true;
                    mHeader.setVisibility(VISIBLE);
                    mOnRefreshListener.onRefresh(this);
                }
                mPullStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mHeader.setVisibility(mRefreshing ? VISIBLE : GONE);
                mPullStartY = -1;
                break;
        }
        return mPullStartY >= 0;
    }
}
