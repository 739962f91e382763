/*
 * A RelativeLayout with the same fraction setters as the other containers, plus static helpers
 * that replace the fragment in a container using AnimRes animation sets. The push helpers add a
 * back stack entry unless skipBackStack is true, and the replace helpers and setFragment add none.
 * setFragment uses no animation. replaceFragment with three arguments and setFragment let
 * exceptions propagate, while the others log them through AuditEvent.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garratro.billet.commonlib.AnimRes;
import com.garratro.billet.commonlib.data.dto.AuditEvent;

public class CustomFragmentContainerRelative extends RelativeLayout {

	private float yFraction = 0f;
	private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public CustomFragmentContainerRelative(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomFragmentContainerRelative(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The pop animations play on enter and exit, and the push animations on pop, so the
	 * replacement looks like going back. No back stack entry is added.
	 */
	public static void replaceFragmentAnimated(int containerId, FragmentManager fmgr, Fragment fragment) {
		try {
			FragmentTransaction fragmentTransaction = fmgr.beginTransaction();
			fragmentTransaction.setCustomAnimations(
					AnimRes.popEnter,
					AnimRes.popExit,
					AnimRes.pushEnter,
					AnimRes.pushExit
			);
			fragmentTransaction.replace(containerId, fragment);
			fragmentTransaction.commit();
		} catch (java.lang.Exception e) {
			AuditEvent.logException(e);
		}
	}

	/**
	 * Uses the reversed animation set with no back stack entry, and has no try block, so failures
	 * reach the caller.
	 */
	public static void replaceFragment(int containerId, FragmentManager fmgr, Fragment fragment) {
		FragmentTransaction fragmentTransaction = fmgr.beginTransaction();
		fragmentTransaction.setCustomAnimations(
				AnimRes.reversePopEnter,
				AnimRes.reversePopExit,
				AnimRes.reversePushEnter,
				AnimRes.reversePushExit
		);
		fragmentTransaction.replace(containerId, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * setCustomAnimations takes enter, exit, popEnter and popExit in that order. Pressing back
	 * reverses this transaction with the pop pair.
	 */
	public static void pushFragmentAnimated(int containerId, FragmentManager fmgr, Fragment fragment, boolean skipBackStack) {
		try {
			FragmentTransaction fragmentTransaction = fmgr.beginTransaction();
			fragmentTransaction.setCustomAnimations(
					AnimRes.pushEnter,
					AnimRes.pushExit,
					AnimRes.popEnter,
					AnimRes.popExit
			);
			fragmentTransaction.replace(containerId, fragment);
			if (!skipBackStack) {
				// The unnamed entry lets back navigation undo the replace.
				fragmentTransaction.addToBackStack(null);
			}
			fragmentTransaction.commit();
		} catch (java.lang.Exception e) {
			AuditEvent.logException(e);
		}
	}

	/**
	 * Same as pushFragmentAnimated, but with the reversed animation set, so the motion runs the
	 * opposite way.
	 */
	public static void pushFragmentReversed(int containerId, FragmentManager fmgr, Fragment fragment, boolean skipBackStack) {
		try {
			FragmentTransaction fragmentTransaction = fmgr.beginTransaction();
			fragmentTransaction.setCustomAnimations(
					AnimRes.reversePushEnter,
					AnimRes.reversePushExit,
					AnimRes.reversePopEnter,
					AnimRes.reversePopExit
			);
			fragmentTransaction.replace(containerId, fragment);
			if (!skipBackStack) {
				fragmentTransaction.addToBackStack(null);
			}
			fragmentTransaction.commit();
		} catch (java.lang.Exception e) {
			AuditEvent.logException(e);
		}
	}

	public void setYFraction(float fraction) {
		try {
			this.yFraction = fraction;

			if (getHeight() == 0) {
				// height not known yet: apply the fraction again before the next draw
				if (preDrawListener == null) {
					// Removes itself, then reapplies the latest stored fraction once the height is
					// known.
					preDrawListener = () -> {
						getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
						setYFraction(this.yFraction);
						return true;
					};
					getViewTreeObserver().addOnPreDrawListener(preDrawListener);
				}
				return;
			}
			float translationY = getHeight() * fraction;
			setTranslationY(translationY);
		} catch (java.lang.Exception e) {
			AuditEvent.logException(e);
		}
	}

	public void setZoomSlideHorizontal(float fraction) {
		final float translationX = getWidth() * fraction;
		setTranslationX(translationX);
		// Example: width 200 with fraction -1 gives translation -200, and the pivot is centred at
		// 100.
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);
	}

	/**
	 * Replaces the fragment at once, with no animation and no back stack entry.
	 */
	public static void setFragment(int containerId, FragmentManager fmgr, Fragment fragment) {
		fmgr.beginTransaction().replace(containerId, fragment).commit();
	}

	/**
	 * Same as pushFragmentAnimated.
	 */
	public static void replaceFragment(int containerId, FragmentManager fmgr, Fragment fragment, boolean skipBackStack) {
		// Unlike the three-argument replaceFragment, this overload uses the push animations and
		// can add a back stack entry.
		pushFragmentAnimated(containerId, fmgr, fragment, skipBackStack);
	}
}
