/*
 * ScrollView that notifies an optional listener whenever a scroll change leaves the bottom of its
 * last child at or above the viewport's bottom edge, then passes the change on to ScrollView.
 */
package com.dalnevan.trackattack.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollWithBottomListener extends ScrollView {

    public ScrollWithBottomListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ScrollWithBottomListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollWithBottomListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWithBottomListener(Context context) {
        super(context);
    }

    private ScrolledToBottomListener scrolledToBottomListener;

    public ScrolledToBottomListener getScrolledToBottomListener() {
        return scrolledToBottomListener;
    }

    public void setScrolledToBottomListener(ScrolledToBottomListener scrolledToBottomListener) {
        this.scrolledToBottomListener = scrolledToBottomListener;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        View view = getChildAt(getChildCount()-1);
        // Distance from the viewport's bottom to the child's bottom; child top 0, bottom 2000,
        // height 800, scrollY 1200 gives 0, which notifies. The listener fires on every scroll
        // change at the bottom, not once.
        int diff = (view.getBottom()-(getHeight()+getScrollY()+view.getTop()));

        if (diff<= 0 && scrolledToBottomListener != null) { //notify

            scrolledToBottomListener.onBottomReached();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface ScrolledToBottomListener {
        void onBottomReached();
    }
}
