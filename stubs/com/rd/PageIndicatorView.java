// Stand-in for com.rd.PageIndicatorView (romandanylyk:pageindicatorview, only on the retired JCenter).
// Draws one dot per page of the ViewPager given to setViewPager, the current page's dot filled.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 3 * getResources().getDisplayMetrics().density;
    private final float padding = 8 * getResources().getDisplayMetrics().density;
    private ViewPager viewPager;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public PageIndicatorView(Context context, AttributeSet attrs) {
        // attrs only reaches View here; the real PageIndicatorView reads its piv_ attributes from
        // them (radius, padding, colours, count, animation type and the ViewPager to link). This
        // stub keeps fixed sizes and colours, and it shows no dots until setViewPager is called.
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        pager.addOnAdapterChangeListener((changedPager, oldAdapter, newAdapter) -> {
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(dataSetObserver);
            }
            if (newAdapter != null) {
                newAdapter.registerDataSetObserver(dataSetObserver);
            }
            dataSetObserver.onChanged();
        });
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(dataSetObserver);
        }
        dataSetObserver.onChanged();
    }

    private int getCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * padding) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        int selected = viewPager == null ? 0 : viewPager.getCurrentItem();
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + radius + i * (2 * radius + padding);
            paint.setColor(i == selected ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
