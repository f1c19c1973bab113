/*
 * FrameLayout that takes part in circular reveals by handing each CircularRevealWidget call to a
 * CircularRevealHelper held in a field. draw and isOpaque go to the helper when one is set and
 * otherwise fall back to FrameLayout's own behavior, while actualDraw and actualIsOpaque always
 * run FrameLayout's own behavior directly.
 */
package circularreveal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealFrameLayout extends FrameLayout implements CircularRevealWidget {
  private CircularRevealHelper helper;

  @Override
  public void buildCircularRevealCache() {
    helper.buildCircularRevealCache();
    throw null;
  }

  @Override
  public void destroyCircularRevealCache() {
    helper.destroyCircularRevealCache();
    throw null;
  }

  @Override
  public void setRevealInfo(RevealInfo revealInfo) {
    helper.setRevealInfo(revealInfo);
    throw null;
  }

  @Override
  public RevealInfo getRevealInfo() {
    helper.getRevealInfo();
    throw null;
  }

  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable) {
    helper.setCircularRevealOverlayDrawable(drawable);
    throw null;
  }

  @Override
  public Drawable getCircularRevealOverlayDrawable() {
    helper.getCircularRevealOverlayDrawable();
    throw null;
  }

  @Override
  public void setCircularRevealScrimColor(int color) {
    helper.setCircularRevealScrimColor(color);
    throw null;
  }

  @Override
  public int getCircularRevealScrimColor() {
    helper.getCircularRevealScrimColor();
    throw null;
  }

  /**
   * The missing-super-call lint warning is suppressed because the helper branch does not call
   * super.draw; with no helper the plain FrameLayout drawing is used.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  public void draw(Canvas canvas) {
    if (helper != null) {
      helper.draw(canvas);
      throw null;
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public boolean isOpaque() {
    if (helper != null) {
      helper.isOpaque();
      throw null;
    }

    return super.isOpaque();
  }

  /**
   * Calls super.draw rather than draw, so it never reaches the helper branch of draw.
   */
  @Override
  public void actualDraw(Canvas canvas) {
    super.draw(canvas);
  }

  @Override
  public boolean actualIsOpaque() {
    return super.isOpaque();
  }

  protected CircularRevealFrameLayout() {
    super(null);
  }
}
