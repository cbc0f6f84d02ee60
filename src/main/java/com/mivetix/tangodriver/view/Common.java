/*
 * Sets a view's background through the API that fits the running Android version.
 */
package com.mivetix.tangodriver.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class Common {

    public static void setBackgroundDrawable(Context context, View view, int drawableResourceId) {
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(drawableResourceId);
        setBackgroundDrawable(view, drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // Below API 16 the older setBackgroundDrawable is used; newer devices go through a helper
        // marked for API 16, so setBackground is only reached where it exists.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            jellyBeanSetBackground(view, drawable);
        }
    }

    @TargetApi(16)
    private static void jellyBeanSetBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
