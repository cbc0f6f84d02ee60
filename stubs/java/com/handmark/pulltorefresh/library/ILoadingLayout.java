package com.handmark.pulltorefresh.library;

/**
 * Stand-in for the pull-to-refresh library's ILoadingLayout (the library is served only as an
 * apklib with resources of its own, so this build uses a small replacement): the header shown
 * while the list is pulled.
 */
public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);
}
