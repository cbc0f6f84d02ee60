package com.mivetix.tangodriver.helper;

import android.os.Handler;
import android.os.Looper;

public class UIThreadProvider {

    final static private String TAG = "UI Thread Provider";

    private static Handler mHandler = null;

    private static void checkHandler() {
        if (mHandler == null) {
            Looper mainLooper = Looper.getMainLooper();
            mHandler = new Handler(mainLooper);
        }
    }

    /* Action will be posted with delay on the main thread */
    public static void postActionDelayed(final Runnable action, final long delay) {
        if (delay <= 0 ) {
            postAction(action);
        } else if (action != null) {
            checkHandler();
            mHandler.postDelayed(action, delay);
        }
    }

    /* Action will be run on the main thread, immediately if already on it */
    public static void postAction(final Runnable action) {
        if (action != null) {
            checkHandler();
            if (Looper.myLooper() == mHandler.getLooper()) {
                action.run();
            } else {
                mHandler.post(action);
            }
        }
    }
}
