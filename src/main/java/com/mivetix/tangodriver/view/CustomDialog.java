/*
 * Shows a caller-built view as a window added straight to WindowManager, either attached to an
 * Activity or as an overlay. The caller's CustomDialogBuilder creates the view; it is wrapped in a
 * DialogWindow frame, the builder gets a CustomDialogInterface in onBuildComplete, and the window
 * is then added. BuilderParams decide whether the back key closes the window and whether
 * animations run. hideDialog acts once per window: it removes the window, after an exit animation
 * when enabled, and fires the dismiss or cancel listener.
 */
package com.mivetix.tangodriver.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivetix.tangodriver.R;

public class CustomDialog {
    private static final String TAG = "Custom Dialog";

    /**
     * Taken from the first context passed to showDialog and reused afterwards; DialogWindow's
     * constructor also inflates with it, so it must be set before createDialog runs.
     */
    private static LayoutInflater mLayoutInflater;

    /**
     * Passed to hideDialog to choose which listener fires.
     */
    private static final int ACTION_DISMISS = 0;
    private static final int ACTION_CANCEL = 1;

    private CustomDialog() {
    }

    private static void createDialog(Context context, CustomDialogBuilder builder, BuilderParams params, boolean overlay) {
        // The view is created and handed to onBuildComplete before show, so listeners set there
        // are in place before the window appears.
        final View dialogView = builder.createView(mLayoutInflater);
        final DialogWindow dialogWindow = new DialogWindow(
                context,
                dialogView,
                params,
                overlay
        );

        builder.onBuildComplete(dialogView, new CustomDialogInterface() {

            @Override
            public void setDismissListener(DismissListener listener) {
                dialogWindow.mDismissListener = listener;
            }

            @Override
            public void setCancelListener(CancelListener listener) {
                dialogWindow.mCancelListener = listener;
            }

            @Override
            public void dismiss() {
                dialogWindow.hideDialog(ACTION_DISMISS);
            }

            @Override
            public void cancel() {
                dialogWindow.hideDialog(ACTION_CANCEL);
            }
        });

        dialogWindow.show();
    }


    private static void showDialog(Context context, CustomDialogBuilder builder, BuilderParams params, boolean overlay) {
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        // Overlays use the application context and do not need an Activity; the non-overlay path
        // needs an Activity context and throws IllegalStateException for any other context.
        if (overlay) {
            createDialog(context.getApplicationContext(), builder, params, true);
        } else {
            if (context instanceof Activity) {
                createDialog(context, builder, params, false);
            } else {
                throw new IllegalStateException("context is not instance of Activity");
            }
        }
    }

    public static void showDialog(Context context, CustomDialogBuilder builder, BuilderParams params) {
        showDialog(context, builder, params, false);
    }

    /**
     * Null params make the window closeable and animated.
     */
    public static void showDialog(Context context, CustomDialogBuilder builder) {
        showDialog(context, builder, null, false);
    }

    public static void showOverlayDialog(Context context, CustomDialogBuilder builder, BuilderParams params) {
        showDialog(context, builder, params, true);
    }

    public static void showOverlayDialog(Context context, CustomDialogBuilder builder) {
        showDialog(context, builder, null, true);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface CustomDialogInterface {

        void setDismissListener(DismissListener listener);

        void setCancelListener(CancelListener listener);

        void dismiss();

        void cancel();
    }

    public interface CustomDialogBuilder {

        View createView(LayoutInflater layoutInflater);

        void onBuildComplete(View view, CustomDialogInterface dialog);
    }

    /**
     * A new instance has both flags false, unlike passing null params, which turns both on.
     */
    public static class BuilderParams {
        private boolean mCloseable;
        private boolean mUsedAnimation;

        public BuilderParams setCloseable(boolean closeable) {
            this.mCloseable = closeable;
            return this;
        }

        public BuilderParams setUsedAnimation(boolean usedAnimation) {
            this.mUsedAnimation = usedAnimation;
            return this;
        }
    }

    /**
     * The root view added to WindowManager: it wraps the inflated frame, stores the listeners and
     * handles the back key.
     */
    private static class DialogWindow extends FrameLayout {
        private WindowManager mWindowManager;
        private FrameLayout mBackgroundPanel;
        private FrameLayout mContent;
        private DismissListener mDismissListener;
        private CancelListener mCancelListener;
        private boolean mCloseable;
        private boolean mOverlay;
        private boolean mUsedAnimation;
        /**
         * Set on the first hideDialog call; later hide calls and key events are then ignored.
         */
        private boolean mClosing;
        private Context mContext;

        public DialogWindow(Context context, View dialogView, BuilderParams params, boolean overlay) {
            super(context);
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mContext = context;
            mOverlay = overlay;

            if (params != null) {
                mCloseable = params.mCloseable;
                mUsedAnimation = params.mUsedAnimation;
            } else {
                mCloseable = true;
                mUsedAnimation = true;
            }

            RelativeLayout mFrame = (RelativeLayout) mLayoutInflater.inflate(R.layout.custom_dialog_frame, null);
            // The background panel is only looked up when animating and stays null otherwise; show
            // touches it only under the same flag.
            if (mUsedAnimation) {
                mBackgroundPanel = (FrameLayout) mFrame.findViewById(R.id.custom_dialog_background_panel);
            }
            mContent = (FrameLayout) mFrame.findViewById(R.id.custom_dialog_content);
            mContent.addView(dialogView); //adding customized dialog view
            addView(mFrame);
        }

        public void show() {
            try {
                if (mOverlay) {
                    // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it,
                    // and WATCH_OUTSIDE_TOUCH sends this window an ACTION_OUTSIDE event for them.
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );

                    mWindowManager.addView(this, windowParams);
                } else {
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            PixelFormat.TRANSLUCENT
                    );

                    mWindowManager.addView(this, windowParams);
                }

                if (mUsedAnimation) {
                    Animation contentAnimation = AnimationUtils.loadAnimation(mContext, R.anim.animation_show_content);
                    Animation backgroundPanelAnimation = AnimationUtils.loadAnimation(mContext, R.anim.animation_show_background_panel);
                    mContent.startAnimation(contentAnimation);
                    mBackgroundPanel.startAnimation(backgroundPanelAnimation);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Errors from removeView are ignored, for example when the window was never added.
         */
        private void destroyDialog() {
            try {
                mWindowManager.removeView(this);
            } catch (Exception ignored) {
            }
        }

        /**
         * The listener fires right away, before any exit animation ends and the window is removed.
         */
        public void hideDialog(final int action) {
            if (!mClosing) {
                mClosing = true;

                if (mUsedAnimation) {
                    Animation dialogFrameAnimation = AnimationUtils.loadAnimation(mContext, R.anim.animation_dismiss);
                    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            destroyDialog();
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    };
                    dialogFrameAnimation.setAnimationListener(animationListener);

                    RelativeLayout mFrame = (RelativeLayout) findViewById(R.id.custom_dialog_frame);
                    mFrame.startAnimation(dialogFrameAnimation);
                } else {
                    destroyDialog();
                }

                switch (action) {
                    case ACTION_DISMISS: {
                        if (mDismissListener != null) {
                            mDismissListener.onDismiss();
                        }
                        break;
                    }
                    case ACTION_CANCEL: {
                        if (mCancelListener != null) {
                            mCancelListener.onCancel();
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (!mClosing) {
                if (mCloseable && event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    hideDialog(ACTION_CANCEL);
                    return true;
                }

                return super.dispatchKeyEvent(event);
            }

            return true;
        }
    }
}
