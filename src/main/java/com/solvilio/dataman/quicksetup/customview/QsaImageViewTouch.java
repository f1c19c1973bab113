/*
 * Adjusts the zoom limits and gestures of the image view it extends. Maximum zoom grows with the
 * image size, and fitted display types cannot go below scale 1 by pinch or through the minimum
 * zoom. Double taps can alternate between a stepped zoom and 1.0.
 */
package com.solvilio.dataman.quicksetup.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class QsaImageViewTouch extends ImageViewTouch
{
    /**
     * When true, onDoubleTapPost uses its own stepping instead of the base behaviour; changed
     * through setTwoZoomStatesEnabled.
     */
    private boolean twoZoomStatesEnabled = true;

    public QsaImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public QsaImageViewTouch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected float computeMaxZoom()
    {
        // Without a drawable there are no dimensions to compare, so zoom is capped at 1.
        if (getDrawable() == null) {
            return 1F;
        }
        // Eight times the larger bitmap-to-viewport ratio; for example, a 2000 by 1000 bitmap in a
        // 1000 by 1000 viewport gives ratios 2 and 1, so the result is 16.
        float maxZoom = Math.max(mBitmapRect.width() / mViewPort.width(), mBitmapRect.height() / mViewPort.height());
        maxZoom = 8.0F * maxZoom;

        if (ImageViewTouchBase.DEBUG)
            Log.i("ImageViewTouchBase", "computeMaxZoom: " + maxZoom);

        return maxZoom;
    }

    @Override
    protected float computeMinZoom()
    {
        // For the two fitted display types the floor is the fitted scale 1, so zooming out stops
        // there.
        if ((getDisplayType() == ImageViewTouchBase.DisplayType.FIT_TO_SCREEN) ||
            (getDisplayType() == ImageViewTouchBase.DisplayType.FIT_IF_BIGGER)) {
            return 1.f;
        }
        else {
            return super.computeMinZoom();
        }
    }

    @Override
    protected float onDoubleTapPost(float scale, float min, float max)
    {
        if (twoZoomStatesEnabled) {
            // mDoubleTapDirection holds the next step. At 1, a tap steps up by a third of
            // getMaxScale() while scale plus two thirds of it is at most min: scale 1,
            // getMaxScale() 3 and min 4 give 2. Otherwise the tap returns min and flips the
            // direction to -1, and the next tap returns 1.0 and sets it back to 1.
            if (mDoubleTapDirection == 1) {
                if ((scale + getMaxScale()/3.0f*2 <= min)) {
                    return scale + getMaxScale()/3.0f;
                }
                else {
                    mDoubleTapDirection = -1;
                    return min;
                }
            }
            else {
                mDoubleTapDirection = 1;
                return 1.0f;
            }
        }
        else {
            return super.onDoubleTapPost(scale, min, max);
        }
    }

    @Override
    protected ScaleGestureDetector.OnScaleGestureListener getScaleListener()
    {
        // Returns the nested listener so pinch gestures go through its fit-mode check.
        return new ScaleListener();
    }

    public void setTwoZoomStatesEnabled(boolean enabled)
    {
        this.twoZoomStatesEnabled = enabled;
    }

    public class ScaleListener extends ImageViewTouch.ScaleListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // deltaScale is the scale the pinch would produce. A current scale of 1.0 and a factor
            // of 0.9 give 0.9, which in a fitted mode is below 1, so the event is consumed without
            // zooming.
            float deltaScale = detector.getScaleFactor();
            deltaScale *= getScale();

            if (((getDisplayType() == ImageViewTouchBase.DisplayType.FIT_TO_SCREEN) ||
                    (getDisplayType() == ImageViewTouchBase.DisplayType.FIT_IF_BIGGER)) &&
                    (deltaScale < 1.0))
            {
                return true;
            }
            else
            {
                return super.onScale(detector);
            }
        }
    }
}
