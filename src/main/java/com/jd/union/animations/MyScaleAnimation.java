/*
 * Extends the platform scale animation so that, once set, a ScaleListener hears the interpolated
 * time of every frame. Without a listener it scales as usual.
 */
package com.jd.union.animations;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * A ScaleAnimation that reports its progress, from 0 to 1, to a listener on every frame.
 */
public class MyScaleAnimation extends ScaleAnimation {

    private ScaleListener listener;

    public MyScaleAnimation(float fromX, float toX, float fromY, float toY,
                            int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    public void setListener(ScaleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The superclass fills t first, so the listener runs with this frame's scale already
        // applied.
        super.applyTransformation(interpolatedTime, t);
        if (listener != null) {
            listener.onProgress(interpolatedTime);
        }
    }

    public interface ScaleListener {
        void onProgress(float progress);
    }
}
