/*
 * Stand-in for the SlidingMenu library, which no package registry serves. A small working
 * replacement with the members the player calls: it wraps the activity's content and holds the
 * menu layout at one side, at the behind width. toggle shows and hides the menu, and so does a
 * horizontal swipe while sliding is enabled. The menu shows at once, with no sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private int mMode = LEFT;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mBehindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private boolean mSlidingEnabled = true;
    private View mMenu;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;
    private final int mMargin;

    public SlidingMenu(Activity activity) {
        super(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int mode) {
        mTouchMode = mode;
    }

    /**
     * The menu leaves this much of the content in view.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindWidth = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(resId);
        updateMenuWidth();
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        updateMenuWidth();
    }

    /**
     * The menu shows at once, so there is no slide for the fade to follow.
     */
    public void setFadeDegree(float degree) {
    }

    /**
     * Moves the activity's content view into this one and puts this one in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = inflate(getContext(), layoutId, null);
        mMenu.setVisibility(View.GONE);
        addView(mMenu);
        updateMenuWidth();
    }

    private void updateMenuWidth() {
        if (mMenu != null) {
            mMenu.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT,
                    mMode == RIGHT ? Gravity.END : Gravity.START));
        }
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (mMenu != null) {
            mMenu.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /**
     * Takes a horizontal swipe over the children: towards the menu's side it closes the menu, away
     * from it it opens it. In margin mode a swipe that opens the menu must start at that edge.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        swipe(ev);
        return mSlidingEnabled && mMenu != null;
    }

    private boolean swipe(MotionEvent ev) {
        if (!mSlidingEnabled || mMenu == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                boolean open = mMode == RIGHT ? dx < 0 : dx > 0;
                if (open == isMenuShowing()) {
                    return false;
                }
                boolean atEdge = mMode == RIGHT ? mDownX > getWidth() - mMargin : mDownX < mMargin;
                if (open && mTouchMode == TOUCHMODE_MARGIN && !atEdge) {
                    return false;
                }
                toggle();
                return true;
            }
        }
        return false;
    }
}
