/*
 * Lets FastScroller ask any adapter for a label for each item position.
 */
package com.welvirel.tl.audioplayer.edgemusic.utils;

/**
 * A list adapter that gives the fast scroller's bubble its text for a position.
 */
public interface BubbleTextGetter {
    String getBubbleText(int position);
}
