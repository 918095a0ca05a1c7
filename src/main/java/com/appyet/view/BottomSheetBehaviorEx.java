package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of the player's bottom sheet (set from XML on bottom_sheet_frame). It takes part only
 * in nested scrolls from inside the sheet: the stock behaviour also takes the list's, and the end of a
 * list scroll then turns a collapsed sheet whose content fits its peek height into an expanded one.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, V child, View directTargetChild, View target,
                                       int axes, int type) {
        return directTargetChild == child && super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
    }
}
