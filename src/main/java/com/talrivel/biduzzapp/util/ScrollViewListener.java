/*
 * Receives the new and previous scroll offsets of a CustomScrollView.
 */
package com.talrivel.biduzzapp.util;

public interface ScrollViewListener {

    void onScrollChanged(CustomScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
