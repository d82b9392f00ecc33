/*
 * With t the input, returns 1 − (1 − t)³·cos(2πt): it is 0 at t = 0 and exactly 1 at t = 1.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model;

import android.view.animation.Interpolator;

/**
 * A springy curve for the panel's press and release scaling: it reaches the end a quarter of the
 * way in, overshoots it by an eighth at half time and settles on it, e.g. 1.0 to 1.2 peaks near
 * 1.225.
 */
public class ScaleInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        double rest = 1 - input;
        return (float) (1 - rest * rest * rest * Math.cos(2 * Math.PI * input));
    }
}
