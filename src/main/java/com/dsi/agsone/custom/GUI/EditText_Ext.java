package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that gives up focus when the keyboard is closed with Back, so focus-loss checks run.
 */
public class EditText_Ext extends EditText {

    public EditText_Ext(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            clearFocus();
        return super.onKeyPreIme(keyCode, event);
    }
}
