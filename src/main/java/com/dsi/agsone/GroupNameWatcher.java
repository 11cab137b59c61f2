/*
 * Keeps a group's label in step with an edit field. After each text change it finds the group in
 * the active object's arqGroups at the index stored in the field's tag, and sets that group's
 * label to the group's stored name followed by the current text.
 */
package com.dsi.agsone;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class GroupNameWatcher implements TextWatcher {
    final MainActivity activity;
    final EditText editText;
    GroupNameWatcher(MainActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The EditText tag must hold an Integer index within arqGroups. A missing tag throws
        // NullPointerException, and an out-of-range tag throws ArrayIndexOutOfBoundsException.
        activity.objServer.GetActiveObject().arqGroups[(int) editText.getTag()].tvGroup.setText(activity.objServer.GetActiveObject().arqGroups[(int) editText.getTag()].strName + s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
    }
}
