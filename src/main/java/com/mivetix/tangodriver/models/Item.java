package com.mivetix.tangodriver.models;

/**
 * Base class for list items and section headers
 */
public abstract class Item {

    /**
     * Lets list code tell section headers from ordinary rows.
     */
    public abstract boolean isSectionItem();

    /**
     * Unchecked cast chosen by the caller. A wrong T only fails, with ClassCastException, where
     * the result is assigned.
     */
    public <T> T getItem() {
        return (T) this;
    }

}
