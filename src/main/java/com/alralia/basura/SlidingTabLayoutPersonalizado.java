/*
 * Horizontal scrolling row of tab titles kept in sync with a ViewPager. setViewPager clears the
 * strip, creates one title view per adapter page and installs an internal page listener. That
 * listener moves the indicator and scrolls the row while pages are dragged, then forwards every
 * event to an optional outside listener. Tapping a title selects its page by finding the tapped
 * view's index in the strip. Tab width and text colour are fixed when the tabs are created, so
 * setters must run before setViewPager.
 */
package com.alralia.basura;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.AppSession;

public class SlidingTabLayoutPersonalizado extends HorizontalScrollView {

    /**
     * Gives per-position indicator and divider colours; handed to the tab strip by
     * setCustomTabColorizer.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    /**
     * Divisor for tab width when distributeEvenly is on. The default 2 makes each tab half the
     * display width; a value of 0 would throw ArithmeticException in createTabView.
     */
    private int tabsPerPage = 2;

    private int tabViewLayoutId;
    private int tabTitleId;

    private boolean distributeEvenly = true;
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Last X scrolled to, so repeated calls with the same target skip scrollTo.
     */
    private int lastScrollX;
    /**
     * Read once from AppSession.ApiConfig in the constructor, so the config must be set before this
     * view is inflated.
     */
    private final int tabTextColor;


    public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        final float density = getResources().getDisplayMetrics().density;

        tabStrip = new TabStrip(context);
        // HorizontalScrollView takes a single child, so every tab view goes into this strip rather
        // than into the layout itself.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        tabTextColor = AppSession.ApiConfig.getNavigationTextColor();
    }

    public void setMenusEnUnaSolaPagina(int tabsPerPage) {
        this.tabsPerPage = tabsPerPage;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Existing tabs are removed even when the new pager is null. The internal listener replaces
     * any listener already set on the pager; use setOnPageChangeListener on this class to still
     * receive page events.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs();
        }
    }

    /**
     * Requires the pager to have an adapter. Each tab needs a TextView, which the default
     * createTabView always supplies.
     */
    private void populateTabs() {

        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView textView = null;

            if (tabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                textView = (TextView) tabView.findViewById(tabTitleId);
            }

            if (tabView == null) {

                tabView = createTabView(getContext());
            }

            if (textView == null && tabView instanceof TextView) {
                textView = (TextView) tabView;
            }

            textView.setText(adapter.getPageTitle(i));
            textView.setTextColor(tabTextColor);

            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    /**
     * Width example: a 1080 px display with tabsPerPage 3 gives 360 px tabs. Padding is 16 dp
     * times density, so 48 px at density 3.0.
     */
    protected TextView createTabView(final Context context) {
        final int sdk = Build.VERSION.SDK_INT;
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);


        if (distributeEvenly) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();

            // Display.getSize exists from API 13; older devices fall back to getWidth and
            // getHeight.
            if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2)
                display.getSize(point);
            else
                point.set(display.getWidth(), display.getHeight());

            int width = point.x;
            tab.setWidth((width / tabsPerPage));
        }

        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground to ensure that the View has a pressed state
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            tab.setBackgroundResource(outValue.resourceId);
        }

        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps to match the Action Bar tab style
            tab.setAllCaps(true);
        }

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);

        return tab;
    }

    /**
     * Scrolls to the pager's current page once attached, so a pager restored to a later page shows
     * its tab.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls the row so the tab, shifted by positionOffset pixels, sits centred. Example: tab
     * left 600, tab width 300, layout width 1080, offset 0 gives 600 - (540 - 150) = 210.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex >= 0 || positionOffset > 0) {
                // Center the selected tab in the visible area
                targetScrollX -= getWidth() / 2 - selectedChild.getWidth() / 2;
            }

            // A zero measured width means the tab is not laid out yet, so its left position would
            // be wrong and no scroll is done.
            if (selectedChild.getMeasuredWidth() != 0 && targetScrollX != lastScrollX) {
                scrollTo(targetScrollX, 0);
                lastScrollX = targetScrollX;
            }
        }
    }

    /**
     * Maps a tapped view back to its index by identity; taps on views outside the strip do
     * nothing.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // Half the combined width of this tab and the next makes the scroll land on the next
            // tab centred when positionOffset reaches 1. Example: widths 300 and 400 at offset 0.5
            // give (int)(700 * 0.5 * 0.5) = 175 px.
            tabStrip.updateIndicator(position, positionOffset);

            View titulo = tabStrip.getChildAt(position);
            int ancho = (titulo != null)? titulo.getWidth() : 0;
            if (position + 1 < tabStrip.getChildCount()) {
                titulo = tabStrip.getChildAt(position + 1);
                ancho = ancho + ((titulo != null)? titulo.getWidth() : 0);
            }

            int scrollOffset = (int) (ancho * positionOffset * 0.5f);

            scrollToTab(position, scrollOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is in progress, onPageScrolled already moves the indicator.
            // Only a selection made while idle, such as a tab tap, jumps it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.updateIndicator(position, 0);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }


    }


}
