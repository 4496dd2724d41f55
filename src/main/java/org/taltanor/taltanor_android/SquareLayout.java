/*
 * A LinearLayout that measures itself as the largest square fitting inside the space its parent
 * offers.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
    /**
     * Width divided by height; 1.0 makes the layout square.
     */
    private final double aspectRatio = 1.0;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The 0.5 rounds to the nearest pixel before truncating to int.
        int calculatedHeight = (int)(originalWidth / aspectRatio + 0.5);
        int calculatedWidth = (int)(originalHeight * aspectRatio + 0.5);

        int finalWidth, finalHeight;
        // If matching the width would make the layout too tall, the height limits it instead. For
        // 1080 by 1920 offered, calculatedHeight is 1080, which fits, giving 1080 by 1080; for
        // 1920 by 1080, calculatedHeight is 1920, which is too tall, so the size becomes 1080 by
        // 1080.
        if (calculatedHeight > originalHeight) {
            finalWidth = calculatedWidth;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        // Both specs are forced to EXACTLY so the children are laid out within the square size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
