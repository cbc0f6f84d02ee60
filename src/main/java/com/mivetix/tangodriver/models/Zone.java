/*
 * A list row holding one zone string, always reported as a regular item, not a section.
 */
package com.mivetix.tangodriver.models;

public class Zone extends Item {

    private String mZone;

    @Override
    public boolean isSectionItem() {
        return false;
    }

    public String getZone() {
        return mZone;
    }

    public void setZone(String zone) {
        mZone = zone;
    }

}
