/*
 * Gives empty bodies for both the Animator and the Animation listener callbacks, so a subclass
 * overrides only what it needs and one object fits either API.
 */
package com.zenmelix.shou.base;

import android.animation.Animator;
import android.view.animation.Animation;

public class SimpleAnimationListener implements Animator.AnimatorListener, Animation.AnimationListener {

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

}
