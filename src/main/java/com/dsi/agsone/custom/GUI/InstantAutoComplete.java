/*
 * Opens the suggestion drop-down whenever the field gains focus or a tap on it ends, even with no
 * text typed.
 */
package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that lists its suggestions on focus or touch, without any typing.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    /**
     * Returning true lets any text length, including empty, start filtering.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            ShowAll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled())
            ShowAll();
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing without an adapter, in a hidden window, or while the popup already shows;
     * filtering first fills what the drop-down lists.
     */
    private void ShowAll() {
        if (getAdapter() == null || getWindowVisibility() != VISIBLE || isPopupShowing())
            return;
        performFiltering(getText(), 0);
        showDropDown();
    }
}
