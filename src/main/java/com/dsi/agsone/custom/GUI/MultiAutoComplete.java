package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

/**
 * MultiAutoCompleteTextView that lists its suggestions on focus or touch, without any typing.
 */
public class MultiAutoComplete extends MultiAutoCompleteTextView {

    public MultiAutoComplete(Context context) {
        super(context);
    }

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

    private void ShowAll() {
        if (getAdapter() == null || getWindowVisibility() != VISIBLE || isPopupShowing())
            return;
        // Filters on the token being typed, so an empty token after ", " lists every item.
        performFiltering(getText(), 0);
        showDropDown();
    }
}
