/*
 * Feeds a single ObservableScrollViewCallbacks listener from RecyclerView's touch and scroll
 * hooks. ACTION_DOWN is caught in onInterceptTouchEvent, which sees it before any child can
 * consume the gesture, and resets the per-gesture state; onScrolled then reports each scroll with
 * that state, and up or cancel in onTouchEvent ends the drag and reports a direction measured from
 * the down position. While no callbacks are set nothing is tracked or reported.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its touches and scrolling to ObservableScrollViewCallbacks: down, each
 * scroll (offset, first scroll of the gesture, finger down) and up or cancel with the gesture's direction.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean dragging, firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (callbacks != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            // Both flags start true for each gesture; firstScroll is cleared after the first
            // onScrolled report.
            dragging = firstScroll = true;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            // Compares the final Y with the down Y: a drag from 400 to 100 gives UP, and an
            // unchanged Y counts as DOWN.
            callbacks.onUpOrCancelMotionEvent(e.getY() < downY ? ScrollState.UP : ScrollState.DOWN);
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            // Reports the total offset from the top, not dy; a fling continuing after the finger
            // lifts arrives with dragging false.
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }
}
