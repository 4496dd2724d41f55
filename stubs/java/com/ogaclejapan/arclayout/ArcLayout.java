/*
 * Stand-in for ArcLayout (com.ogaclejapan.arclayout), which no registry here serves: a ViewGroup
 * that places its children, at their measured size, evenly along a quarter circle around its
 * bottom-right corner, from the left edge up to the top edge.
 */
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ArcLayout extends ViewGroup {

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * The arc's corner and radius are fixed here, whereas ArcLayout reads its arc origin and
     * radius from layout attributes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            float radius = Math.min(width - childWidth, height - childHeight);
            // 180 degrees points left from the corner and 270 degrees points up.
            double angle = Math.toRadians(180 + (count > 1 ? 90.0 * i / (count - 1) : 45));
            int centreX = (int) (width + radius * Math.cos(angle)) - childWidth / 2;
            int centreY = (int) (height + radius * Math.sin(angle)) - childHeight / 2;
            child.layout(centreX - childWidth / 2, centreY - childHeight / 2,
                    centreX + childWidth / 2, centreY + childHeight / 2);
        }
    }
}
