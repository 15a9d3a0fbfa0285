/*
 * Runs a repeating animation on one ImageView through a main-looper Handler. Each run of the
 * runnable either toggles the view's alpha between two bounds or shows the next drawable in a
 * list, then reschedules itself after the delay. The constructor chosen fixes the mode. animate
 * resets the frame index, makes the view visible and queues the first step one delay later. stop
 * cancels queued steps, and hide also sets the view to GONE.
 */
package com.ellelix.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Animation simple Class to generate animation on imageViews. It wiped images (with alpha)
 * or flip image resources for each imageView given.
 *
 */

public class ImageAnimator {

    /**
     * Bound to the main looper, so steps run on the UI thread whichever thread calls animate.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Boolean modifyAlpha;
    private ImageView view;
    private float minAlpha;
    private float maxAlpha;
    private int animatedIndex;
    private int[] animatedResourcesList;
    private int animatedDelay;
    private Runnable animatedRunnable = new Runnable() {
        @Override
        public void run() {
            if (modifyAlpha) {
                // Alpha at or above maxAlpha drops to minAlpha, and anything below jumps to
                // maxAlpha. With bounds 0.2 and 1.0, a view at 1.0 blinks 1.0, 0.2, 1.0.
                if (view.getAlpha() >= maxAlpha) {
                    view.setAlpha(minAlpha);
                } else {
                    view.setAlpha(maxAlpha);
                }
            } else {
                view.setImageResource(animatedResourcesList[animatedIndex]);
                ++animatedIndex;
                // Frames wrap around: with three ids the shown sequence is 0, 1, 2, 0, 1 and so
                // on.
                if (animatedIndex >= animatedResourcesList.length) {
                    animatedIndex = 0;
                }
            }
            // Dropping any other queued step before rescheduling keeps at most one pending step on
            // this handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(animatedRunnable, animatedDelay);
        }
    };


    public ImageAnimator(ImageView view, float minAlpha, float maxAlpha, int animatedDelay) {
        this.modifyAlpha = true;
        this.minAlpha = minAlpha;
        this.maxAlpha = maxAlpha;
        this.animatedDelay = animatedDelay;
        this.view = view;
    }

    public ImageAnimator(ImageView view, int[] resourcesIDList, int animatedDelay) {
        this.animatedResourcesList = resourcesIDList;
        this.animatedDelay = animatedDelay;
        this.view = view;
        modifyAlpha = false;
    }

    public void animate() {
        // Clears queued steps first, so calling animate repeatedly restarts the sequence instead
        // of running parallel loops.
        handler.removeCallbacksAndMessages(null);
        animatedIndex = 0;
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(animatedRunnable, animatedDelay);
    }

    public void hide() {
        view.setVisibility(View.GONE);
        stop();
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
