package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * RadioGroup whose buttons may also sit inside child layouts. It keeps every RadioButton below it
 * in the order added, and checking one unchecks all the others.
 */
public class ExtendedRadioGroup extends RadioGroup {
    private final ArrayList<RadioButton> arButtons = new ArrayList<>();
    private boolean bProtect = false;

    private final CompoundButton.OnCheckedChangeListener m_checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (!isChecked || bProtect)
                return;
            bProtect = true;
            for (RadioButton rb : arButtons) {
                if (rb != button && rb.isChecked())
                    rb.setChecked(false);
            }
            bProtect = false;
            // RadioGroup only follows its direct children; this keeps getCheckedRadioButtonId
            // and the group listener right for nested ones (-1 when the button has no id).
            if (button.getParent() != ExtendedRadioGroup.this)
                check(button.getId());
        }
    };

    private final OnHierarchyChangeListener m_nestedListener = new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            Track(child);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    };

    public ExtendedRadioGroup(Context context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        Track(child);
    }

    @Override
    public void clearCheck() {
        // Unchecked before the base call, which then resets the group's checked id to -1.
        bProtect = true;
        for (RadioButton rb : arButtons)
            rb.setChecked(false);
        bProtect = false;
        super.clearCheck();
    }

    public void removeAllButtons() {
        for (RadioButton rb : arButtons) {
            rb.setOnCheckedChangeListener(null);
            if (rb.getParent() instanceof ViewGroup)
                ((ViewGroup) rb.getParent()).removeView(rb);
        }
        arButtons.clear();
    }

    public RadioButton getRadioButtonAt(int index) {
        Prune();
        return arButtons.get(index);
    }

    public int getRadioButtonCount() {
        Prune();
        return arButtons.size();
    }

    private void Track(View view) {
        if (view instanceof RadioButton) {
            RadioButton rb = (RadioButton) view;
            if (!arButtons.contains(rb)) {
                arButtons.add(rb);
                rb.setOnCheckedChangeListener(m_checkListener);
                // A button added already checked wins, as in RadioGroup.
                if (rb.isChecked())
                    m_checkListener.onCheckedChanged(rb, true);
            }
        } else if (view instanceof ViewGroup) {
            // Layouts added below the group report buttons they get later.
            ViewGroup vg = (ViewGroup) view;
            vg.setOnHierarchyChangeListener(m_nestedListener);
            for (int i = 0; i < vg.getChildCount(); i++)
                Track(vg.getChildAt(i));
        }
    }

    // Drops buttons that were removed from under the group by other means.
    private void Prune() {
        for (int i = arButtons.size() - 1; i >= 0; i--) {
            if (!IsInside(arButtons.get(i))) {
                arButtons.get(i).setOnCheckedChangeListener(null);
                arButtons.remove(i);
            }
        }
    }

    private boolean IsInside(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == this)
                return true;
            parent = parent.getParent();
        }
        return false;
    }
}
