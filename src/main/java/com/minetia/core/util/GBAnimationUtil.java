/*
 * Builds Android view animations for showing and hiding a view in one of four styles chosen by
 * GBAnimationType. getShowAnimation and getDismissAnimation mirror each other for each style: the
 * dismiss version runs the same motion backwards and fades to transparent instead of from it.
 * Every call builds new objects, so one result is never shared between callers. A null type
 * returns null.
 */
package com.minetia.core.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class GBAnimationUtil {
	/**
	 * Returns a new animation that brings a view in. Except for Fade, it pairs one movement with a
	 * 0→1 fade in an AnimationSet built with shareInterpolator true, so the set's 250 ms duration
	 * and interpolator apply to both children.
	 */
	public static Animation getShowAnimation(GBAnimationType type) {
		Animation animation = null;
		if (type == GBAnimationType.AnimationType_Fly) {
			// Starts 75% of the view's own width to the right and slides to its laid-out spot, so
			// a 400 px wide view starts 300 px to the right.
			TranslateAnimation ar = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.75f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			animationSet.setInterpolator(new DecelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Scale) {
			// Grows from 90% to 100% around the view's centre (pivot 0.5, 0.5).
			ScaleAnimation ar = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			animationSet.setInterpolator(new DecelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Pop) {
			// Rises from 10% of the view's own height below its place, so a 200 px tall view
			// starts 20 px lower.
			TranslateAnimation ar = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.1f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			animationSet.setInterpolator(new DecelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Fade) {
			// Fade runs alone for 500 ms, twice as long as the combined styles.
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			anim.setInterpolator(new DecelerateInterpolator());
			animation = anim;
		}
		return animation;
	}

	/**
	 * Returns a new animation that takes a view out, the reverse of getShowAnimation for the same
	 * type. fillAfter is left unset, so the caller must hide or remove the view afterwards if it
	 * should stay gone.
	 */
	public static Animation getDismissAnimation(GBAnimationType type) {
		Animation animation = null;
		if (type == GBAnimationType.AnimationType_Fly) {
			TranslateAnimation ar = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.75f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			// Fly accelerates on the way out, while Scale and Pop below keep the decelerating
			// curve.
			animationSet.setInterpolator(new AccelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Scale) {
			ScaleAnimation ar = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			animationSet.setInterpolator(new DecelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Pop) {
			TranslateAnimation ar = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.1f);
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ar);
			animationSet.addAnimation(aa);
			animationSet.setInterpolator(new DecelerateInterpolator());
			animationSet.setDuration(250);
			animation = animationSet;
		} else if (type == GBAnimationType.AnimationType_Fade) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			anim.setInterpolator(new AccelerateInterpolator());
			animation = anim;
		}
		return animation;
	}

	/**
	 * Selects the style for both factory methods, and a new constant needs a branch in each of
	 * them or they return null for it.
	 */
	public enum GBAnimationType {
		AnimationType_Fade, AnimationType_Fly, AnimationType_Scale, AnimationType_Pop
	}
}
