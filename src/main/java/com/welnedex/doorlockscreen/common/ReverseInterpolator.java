package com.welnedex.doorlockscreen.common;

import android.view.animation.Interpolator;

/**
 * Runs an animation backwards: 0 maps to 1, 0.25 to 0.75, and 1 to 0.
 */
public  class ReverseInterpolator implements Interpolator {
    /**
     * {@inheritDoc}
     *
     * @param input a value between 0 and 1.0 indicating our current point
     *        in the animation where 0 represents the start and 1.0 represents
     *        the end
     * @return the interpolation value. This value can be more than 1.0 for
     *         interpolators which overshoot their targets, or less than 0 for
     *         interpolators that undershoot their targets.
     */
    @Override
    public float getInterpolation(float input) {
        // abs keeps the result non-negative for input above 1, for example 1.2 maps to 0.2.
        return Math.abs(input - 1f);
	}

}
