/*
 * Animation listener that acts only when an animation ends, calling AppUtils.toggleKeyboard on the
 * home activity it was built with; start and repeat events do nothing.
 */
package com.lornelin.kdrama;

import android.view.animation.Animation;

import com.lornelin.kdrama.utilities.AppUtils;

final class AnimationEndListener implements Animation.AnimationListener {
    final ActivityHome activity;

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    AnimationEndListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        AppUtils.toggleKeyboard(activity);
    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }


}
