/*
 * Draws one optional Drawable on top of a LinearLayoutCompat's children, placed by a gravity
 * inside either the whole view or its padded area. The constructor reads the foreground, its
 * gravity and the padding flag from XML attributes, and setForeground attaches the drawable's
 * callback to this view. onSizeChanged and onLayout raise boundsChanged, and draw recomputes the
 * drawable's bounds only while that flag is set, then paints it after the children. State, hotspot
 * and jump-to-state calls are passed on to the drawable.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * LinearLayout that draws a foreground drawable over its children.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {

  /**
   * Current overlay; null means nothing is painted over the children.
   */
  private Drawable foreground;

  /**
   * Reused in draw so no Rect is allocated per frame: selfBounds is the container and
   * overlayBounds the gravity-placed result.
   */
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();

  /**
   * FILL stretches the drawable over the whole container.
   */
  private int foregroundGravity = Gravity.FILL;

  /**
   * True makes the container the full view; false insets it by the padding.
   */
  protected boolean foregroundInsidePadding = true;

  /**
   * Starts false, so bounds stay unset until a size change or a changed layout; draw clears it
   * once bounds are recomputed.
   */
  boolean boundsChanged = false;

  public ForegroundLinearLayout(Context context) {
    this(context, null);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context, attrs, R.styleable.ForegroundLinearLayout, defStyle, 0);
    // Read directly, so the START/TOP defaulting in setForegroundGravity is not applied here; an
    // absent attribute keeps FILL.
    foregroundGravity =
        a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);

    final Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (d != null) {
      setForeground(d);
    }

    foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
    a.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    // Runs first so the foreground lands over the background and children.
    super.draw(canvas);

    final Drawable foreground = this.foreground;
    if (foreground != null) {
      if (boundsChanged) {
        boundsChanged = false;
        final Rect selfBounds = this.selfBounds;
        final Rect overlayBounds = this.overlayBounds;

        // Size comes from layout coordinates, e.g. left 10 and right 110 give w 100.
        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        if (foregroundInsidePadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // Places an intrinsic-size box in selfBounds; with CENTER, a 20x20 drawable in a 100x100
        // container gets (40,40,60,60), while FILL makes overlayBounds match selfBounds.
        Gravity.apply(
            foregroundGravity,
            foreground.getIntrinsicWidth(),
            foreground.getIntrinsicHeight(),
            selfBounds,
            overlayBounds);
        foreground.setBounds(overlayBounds);
      }

      foreground.draw(canvas);
    }
  }

  @TargetApi(21)
  @Override
  public void drawableHotspotChanged(float x, float y) {
    // Hotspot is forwarded so ripple-style foregrounds follow the touch point.
    super.drawableHotspotChanged(x, y);
    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    // Stateful drawables mirror this view's pressed and focused state.
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(getDrawableState());
    }
  }

  @Override
  public Drawable getForeground() {
    return foreground;
  }

  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The OR keeps a pending flag from onSizeChanged when this pass reports no change.
    boundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    boundsChanged = true;
  }

  @Override
  public void setForeground(Drawable drawable) {
    // Setting the same drawable again is a no-op.
    if (foreground != drawable) {
      if (foreground != null) {
        // The old drawable is detached so it can no longer invalidate or schedule on this view.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // Drawing is switched on so draw runs even when the layout itself paints nothing.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }

        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      // New bounds and a repaint are needed for the new drawable.
      requestLayout();
      invalidate();
    }
  }

  @Override
  public void setForegroundGravity(int foregroundGravity) {
    if (this.foregroundGravity != foregroundGravity) {
      // Missing axes default to START and TOP, e.g. CENTER_VERTICAL becomes CENTER_VERTICAL|START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }

      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground lets its invalidate and schedule callbacks reach this view.
    return super.verifyDrawable(who) || (who == foreground);
  }
}
