// Stand-in for the EasingInterpolator library's com.daasuu.ei.EasingInterpolator (not served by
// any registry): quadratic easing curves as an android Interpolator.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        if (ease == Ease.QUAD_OUT) {
            return 1f - (1f - t) * (1f - t);
        }
        // QUAD_IN_OUT: accelerates over the first half, decelerates over the second.
        return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
    }
}
