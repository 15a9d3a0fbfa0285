/*
 * Image view that starts or clears a loaded view Animation and records in animationActive the last
 * state it was asked for, so animatePreviousState can reapply it later. setAnimator loads the
 * animation from a resource and applies the requested state at once. setImageResource swaps the
 * drawable and then applies a state as well. All three go through animate, which does nothing
 * visible while no animation is loaded but still stores the flag.
 */
package com.ellelix.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Image view that can start and stop a loaded animation and remembers its state.
 */

public class AnimatedImage extends AppCompatImageView {
    /**
     * Last state passed to animate. It is updated even when no animation is loaded, and
     * animatePreviousState replays it.
     */
    public boolean animationActive = false;
    @DrawableRes
    int resId;
    private Animation animation;
    private Context context;
    private final String TAG = "AnimatedImage";

    public AnimatedImage(Context context) {
        super(context);
        this.context = context;
    }

    public AnimatedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.animation = animation;
    }

    public AnimatedImage(Context context, AttributeSet attrs, int defStyleAttr, Animation animation) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.animation = animation;
    }

    public AnimatedImage(Context context, AttributeSet attrs, Animation animation) {
        super(context, attrs);
        this.context = context;
        this.animation = animation;
    }

    public void setAnimator(Activity activity, int resourceId, boolean active) {
        animation = AnimationUtils.loadAnimation(context, resourceId);
        animate(active);
    }

    /**
     * With a null animation nothing starts or clears, yet the flag below is still set, so a later
     * call can apply that state.
     */
    public void animate(boolean active) {
        if (animation != null) {
            NiLog.d(TAG, "animate: %s", active ? "start" : "stop");
            if (active) {
                this.startAnimation(animation);
            } else {
                NiLog.d(TAG, "animate: clear animation");
                super.clearAnimation();
            }
        }
        animationActive = active;
    }

    public void animatePreviousState() {
        animate(animationActive);
    }

    /**
     * Stores the drawable id in resId before applying the given animation state to the new image.
     */
    public void setImageResource(@DrawableRes int resource, boolean animationActive) {
        super.setImageResource(resource);
        NiLog.d(TAG, "Image resource id %d", resource);
        resId = resource;
        animate(animationActive);
    }
}
