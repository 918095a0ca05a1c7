// Stand-in for Flipboard bottomsheet-commons' MenuSheetView, in the form its caller uses (a dark flag, hidden
// item ids): lists a menu's visible items as rows.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class MenuSheetView extends FrameLayout {

    public enum MenuType {LIST, GRID}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final LinearLayout rows;
    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        textColor = dark ? Color.WHITE : Color.BLACK;
        rows = new LinearLayout(context);
        // GRID here only lines the rows up horizontally, unlike the library, which lays GRID items
        // out in a grid.
        rows.setOrientation(menuType == MenuType.GRID ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        addView(rows);
        if (title != null) rows.addView(row(title));
    }

    /** Inflates the menu and shows its visible items, less the hidden ids; a row tap reports its item. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            rows.addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView v = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        v.setPadding(pad, pad, pad, pad);
        v.setTextColor(textColor);
        v.setText(text);
        return v;
    }
}
