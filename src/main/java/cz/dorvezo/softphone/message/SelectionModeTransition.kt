/*
 * Animates only the horizontal position and width of views when a layout change happens under a
 * scene root, for example when entering or leaving selection mode. Each view's layout rectangle is
 * recorded before and after the change, and one ValueAnimator per view moves its left and right
 * edges from the old values to the new ones. CheckBox views and views without both snapshots
 * change without animation. runTransition must be called just before the layout change so that the
 * start values are captured from the old layout.
 */
package cz.dorvezo.softphone.message

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionValues
import cz.dorvezo.ali.AndroidUtil

class SelectionModeTransition : Transition() {

  override fun captureStartValues(transitionValues: TransitionValues) {
    captureValues(transitionValues)
  }

  override fun captureEndValues(transitionValues: TransitionValues) {
    captureValues(transitionValues)
  }

  override fun createAnimator(
    sceneRoot: ViewGroup,
    startValues: TransitionValues?,
    endValues: TransitionValues?
  ): Animator? {
    // A view that appears or disappears has only one snapshot, so it is not animated.
    if (startValues == null || endValues == null) {
      return null
    }
    val view = endValues.view
    if (view is CheckBox) {
      return null
    }
    // Example: start left 0, right 100 and end left 48, right 100 give left 24 at fraction 0.5.
    val startVisible = startValues.values[VIEW_BOUNDS] as Rect
    val endVisible = endValues.values[VIEW_BOUNDS] as Rect
    val animator = ValueAnimator.ofFloat(0f, 1f)
    val listener = BoundsListener(view, startVisible, endVisible, animator)
    animator.addUpdateListener(listener)
    animator.addListener(listener)
    return animator
  }

  private fun captureValues(transitionValues: TransitionValues) {
    val view = transitionValues.view
    transitionValues.values[VIEW_BOUNDS] = Rect(view.left, view.top, view.right, view.bottom)
  }

  private fun onAnimatorUpdate(animation: ValueAnimator, view: View, startBounds: Rect, endBounds: Rect) {
    val bounds = RectEvaluator().evaluate(animation.animatedFraction, startBounds, endBounds)
    // Only the horizontal bounds are animated.
    view.left = bounds.left
    // Top and bottom are left alone, so vertical changes show at once; a later layout pass
    // replaces these edges.
    view.right = bounds.right
  }

  private inner class BoundsListener(
    private val view: View,
    private val startBounds: Rect,
    private val endBounds: Rect,
    private val animator: ValueAnimator,
  ) : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
      onAnimatorUpdate(animation, view, startBounds, endBounds)
    }

    /**
     * Both listeners are removed on end or cancel so the finished animator no longer holds the
     * view.
     */
    override fun onAnimationEnd(animation: Animator) {
      animation.removeListener(this)
      animator.removeUpdateListener(this)
    }

    override fun onAnimationCancel(animation: Animator) {
      animation.removeListener(this)
      animator.removeUpdateListener(this)
    }
  }

  companion object {
    /**
     * Prefixing the application id keeps this key apart from keys other transitions put in the
     * shared values map.
     */
    private val VIEW_BOUNDS = AndroidUtil.getApplicationId() + ":SelectionModeTransition:view_bounds"

    fun runTransition(rootView: ViewGroup) {
      // Run animation
      try {
        TransitionManager.beginDelayedTransition(
          rootView,
          SelectionModeTransition().setDuration(250L)
        )
      } catch (e: Exception) {
        rootView.requestLayout()
      }
    }
  }
}
