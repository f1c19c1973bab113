/*
 * Computes shadow padding for a card drawable wrapper: vertical padding equals the shadow size,
 * horizontal padding is 1.5 times it, and both add the corner-radius share cut off at 45 degrees
 * when corner padding is requested.
 */
package cardview;

import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class CardBackground extends DrawableWrapper {
  static final double COS_45 = Math.cos(Math.toRadians(45));

  protected CardBackground() {
    super(null);
  }

  public static float calculateVerticalPadding(
      float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      // With maxShadowSize 4 and cornerRadius 10, (1 - 0.7071) * 10 is about 2.93, so this gives
      // about 6.93.
      return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
    } else {
      return maxShadowSize;
    }
  }

  public static float calculateHorizontalPadding(
      float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      return (float) (1.5f * maxShadowSize + (1 - COS_45) * cornerRadius);
    } else {
      return (1.5f * maxShadowSize);
    }
  }

  public float getCornerRadius() {
    throw null;
  }

  public void setShadowSize(float shadowSize, float maxShadowSize) {
    throw null;
  }

  public final void setMaxElevation(float maxElevation) {
    throw null;
  }

  @Override
  public boolean getPadding(Rect padding) {
    throw null;
  }

  public void setCornerRadius(float radius) {
    throw null;
  }
}
