package com.fenvora.lighttextviewlib;

import android.content.Context;

public class Util {

    /**
     * Converts density-independent pixels to pixels according to screen
     * density
     *
     * @param dip The number of device-independent pixels you want to
     *            convert to pixel
     * @param ctx Context used to read the display metrics
     *
     * @return Device Independent Pixels as pixels based on the density
     *         of the screen
     */
    public static int pixelFromDp(float dip, Context ctx) {
        return (int) (ctx.getResources().getDisplayMetrics().density * dip);
    }
}
