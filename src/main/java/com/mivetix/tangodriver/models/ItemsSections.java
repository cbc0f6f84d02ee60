/*
 * A list entry that is a section header carrying only its title; isSectionItem returns true so
 * list code can tell headers from ordinary rows.
 */
package com.mivetix.tangodriver.models;

public class ItemsSections extends Item {

    private String mSectionName;

    public ItemsSections(String sectionName) {
        this.mSectionName = sectionName;
    }

    public String getSectionName() {
        return mSectionName;
    }

    @Override
    public boolean isSectionItem() {
        return true;
    }
}
