// Stand-in for the swipe-layout library's com.daimajia.swipe.SwipeLayout (not served by any
// registry here): only the members this app calls.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose last child (the surface) slides aside on a horizontal swipe to show the first child
 * (the bottom view). A bottom view laid out on the right half is revealed by swiping left, one on
 * the left half by swiping right. Releasing past half the bottom view's width opens the row,
 * otherwise it springs back.
 */
public class SwipeLayout extends FrameLayout {

    /** PullOut: the surface moves aside and the bottom view moves in beside it. */
    public enum ShowMode {
        /**
         * The library's ShowMode also has LayDown, where the bottom view stays still under the
         * sliding surface.
         */
        PullOut
    }

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean clickToClose;
    /** The settled state; offset is where the surface is now (0 = closed). */
    private boolean open;
    private float offset;
    private float downX, downY, downOffset;
    private boolean dragging;
    private ValueAnimator animator;
    /** Set by SwipeItemManager.bindView. */
    SwipeItemManager manager;
    int position = -1;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /** With true, a tap on the surface of an open row closes it. */
    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    /** PullOut is the only mode here, and apply() always moves the views that way. */
    public void setShowMode(ShowMode showMode) {
    }

    public void close(boolean smooth) {
        moveTo(false, smooth);
    }

    boolean isOpen() {
        return open;
    }

    /** Shows a state without animating and without telling the manager (used when binding). */
    void setOpen(boolean open) {
        if (animator != null) animator.cancel();
        dragging = false;
        this.open = open;
        apply(open ? openOffset() : 0);
    }

    private void moveTo(boolean open, boolean smooth) {
        if (animator != null) animator.cancel();
        boolean changed = this.open != open;
        this.open = open;
        float target = open ? openOffset() : 0;
        if (smooth && target != offset) {
            animator = ValueAnimator.ofFloat(offset, target);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    apply((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            apply(target);
        }
        if (changed && manager != null) manager.onStateChanged(this, open);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottom() {
        // The library can hold a bottom view for each of four edges, top and bottom included; here
        // only the first child is moved, and any children between it and the surface stay put.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    /** The surface's offset when open: the bottom view's width, leftward if it sits on the right. */
    private float openOffset() {
        View bottom = bottom();
        if (bottom == null) return 0;
        // The library reads the side from its drag edge settings; here it is guessed from where
        // the bottom view was laid out.
        boolean onRight = bottom.getLeft() + bottom.getWidth() / 2 >= getWidth() / 2;
        return onRight ? -bottom.getWidth() : bottom.getWidth();
    }

    private void apply(float value) {
        offset = value;
        View surface = surface();
        View bottom = bottom();
        if (surface != null) surface.setTranslationX(value);
        // PullOut: the bottom view sits just outside the surface's moved edge.
        if (bottom != null) bottom.setTranslationX(value - openOffset());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging && (animator == null || !animator.isRunning())) apply(open ? openOffset() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handle(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handle(ev, false);
    }

    /**
     * Shared by both touch paths: as interceptor it takes the gesture over once it turns into a
     * horizontal drag, or ends a tap on an open surface by closing the row.
     */
    private boolean handle(MotionEvent ev, boolean intercepting) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                return !intercepting && (swipeEnabled || open);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && swipeEnabled && Math.abs(ev.getX() - downX) > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    downX = ev.getX();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging && !intercepting) {
                    float limit = openOffset();
                    float value = downOffset + ev.getX() - downX;
                    apply(Math.max(Math.min(0, limit), Math.min(Math.max(0, limit), value)));
                }
                return dragging || !intercepting;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    moveTo(Math.abs(offset) > Math.abs(openOffset()) / 2, true);
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && clickToClose && open && onSurface(ev)) {
                    close(true);
                    return true;
                }
                return !intercepting;
        }
        return !intercepting;
    }

    private boolean onSurface(MotionEvent ev) {
        View surface = surface();
        return surface != null && ev.getX() >= surface.getLeft() + offset && ev.getX() < surface.getRight() + offset;
    }
}
