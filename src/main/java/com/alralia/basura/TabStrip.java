package com.alralia.basura;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row that holds the tab title views of SlidingTabLayoutPersonalizado. Besides laying the
 * titles out side by side it draws a thin line along its bottom, a short divider between titles
 * and, under the selected title, a thicker indicator bar. While a page is being dragged the bar
 * slides (and blends its colour) towards the next title, following updateIndicator.
 */
class TabStrip extends LinearLayout {

    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int BOTTOM_BORDER_COLOR = 0x26000000;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
    private static final int DIVIDER_THICKNESS_DIPS = 1;
    /** Share of the strip height the dividers take, centred vertically. */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;

    private int selectedPosition;
    private float selectionOffset;

    private SlidingTabLayoutPersonalizado.TabColorizer customTabColorizer;
    private final ColorArrays defaultTabColorizer;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        defaultTabColorizer = new ColorArrays();
        defaultTabColorizer.indicatorColors = new int[]{DEFAULT_SELECTED_INDICATOR_COLOR};
        defaultTabColorizer.dividerColors = new int[]{DEFAULT_DIVIDER_COLOR};

        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
    }

    /**
     * Takes the colours from the given colorizer from now on; null goes back to the colours set
     * with setSelectedIndicatorColors/setDividerColors.
     */
    void setCustomTabColorizer(SlidingTabLayoutPersonalizado.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Indicator colours by position, repeated when there are more tabs than colours. Drops any
     * custom colorizer.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.indicatorColors = colors;
        invalidate();
    }

    /**
     * Divider colours by position, repeated when there are more tabs than colours. Drops any
     * custom colorizer.
     */
    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.dividerColors = colors;
        invalidate();
    }

    /**
     * Moves the indicator to the tab at position, offset (0 to 1) of the way towards the next one.
     */
    void updateIndicator(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayoutPersonalizado.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Selected-tab indicator, under the selected title.
        if (childCount > 0 && selectedPosition >= 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

        // Thin line along the whole bottom edge.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Dividers between the titles.
        final int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);
        final int separatorTop = (height - dividerHeightPx) / 2;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Mixes two colours: ratio 1 gives color1, ratio 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverse = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverse);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverse);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverse);
        float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverse);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * The colours given with setSelectedIndicatorColors/setDividerColors, cycled by position.
     */
    private static class ColorArrays implements SlidingTabLayoutPersonalizado.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            if (indicatorColors == null || indicatorColors.length == 0) {
                return DEFAULT_SELECTED_INDICATOR_COLOR;
            }
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            if (dividerColors == null || dividerColors.length == 0) {
                return DEFAULT_DIVIDER_COLOR;
            }
            return dividerColors[position % dividerColors.length];
        }
    }
}
