/*
 * Runs short view animations: scaleAnim scales a view, and AnimListener lets callers handle only
 * the start and end events.
 */
package com.talvetra.mncertification.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtil {

    /**
     * Gives empty cancel and repeat callbacks, so subclasses only need onAnimationStart and
     * onAnimationEnd.
     */
    public static abstract class AnimListener implements Animator.AnimatorListener {
        public void onAnimationCancel(final Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Scales v evenly in X and Y from start to end over 200 ms; for example, 1f to 0f shrinks it
     * to nothing. The listener receives the set's events.
     */
    public static void scaleAnim(View v,  float start, float end, AnimListener listener){
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(v, View.SCALE_X, start, end);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(v, View.SCALE_Y, start, end);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim);
        animatorSet.setDuration(200);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

}
