package circularreveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.circularreveal.CircularRevealWidget.CircularRevealEvaluator;
import com.google.android.material.circularreveal.CircularRevealWidget.CircularRevealProperty;
import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;

/**
 * Factory methods that build and listen to reveal animations for a CircularRevealWidget.
 */
public final class RevealAnimations {

  /**
   * Creates an animator which reveals the given widget.
   *
   * @param widget the {@link CircularRevealWidget} to be revealed.
   * @param cx center x (in px) of the uncovered area.
   * @param cy center y (in px) of the uncovered area.
   * @param endRadius radius (in px) of the uncovered area.
   * @return the animation.
   */
  public static Animator createRevealAnimator(
      final CircularRevealWidget widget, float cx, float cy, float endRadius) {
    // Animates the widget's reveal info towards the target circle.
    ObjectAnimator revealInfoAnimator =
        ObjectAnimator.ofObject(
            widget,
            CircularRevealProperty.CIRCULAR_REVEAL,
            CircularRevealEvaluator.CIRCULAR_REVEAL,
            new RevealInfo(cx, cy, endRadius));

    // Circular reveal works starting at LOLLIPOP.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The start radius comes from the widget's current reveal info, so the caller must set it
      // first; a null value throws IllegalStateException.
      RevealInfo revealInfo = widget.getRevealInfo();
      if (revealInfo == null) {
        throw new IllegalStateException(
            "Caller must set a non-null RevealInfo before calling this.");
      }
      float startRadius = revealInfo.radius;

      // Reveal animation.
      Animator revealAnimator =
          ViewAnimationUtils.createCircularReveal(
              (View) widget, (int) cx, (int) cy, startRadius, endRadius);

      // Both animators run together so the reveal info and the clip advance in step.
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(revealInfoAnimator, revealAnimator);
      return animatorSet;
    }
    // On older platforms only the property animator runs, with no circular clip.
    return revealInfoAnimator;
  }

  /**
   * Creates an Animator.AnimatorListener which handles startup and ending of a reveal.
   *
   * @param widget The {@link CircularRevealWidget} that is being revealed.
   * @return an Animator.AnimatorListener
   */
  public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget widget) {
    // Both callbacks forward to the widget, so this listener must be added to the animator it
    // describes.
    return new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        widget.buildCircularRevealCache();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        widget.destroyCircularRevealCache();
      }
    };
  }
}
