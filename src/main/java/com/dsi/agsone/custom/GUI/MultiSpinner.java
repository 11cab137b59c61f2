/*
 * Keeps item names and a parallel array of chosen flags, and shows the choice as the spinner's
 * only entry. setItems replaces both and redraws the text. A click opens a multi-choice dialog
 * that edits the same array in place, and closing the dialog redraws the text and notifies the
 * listener.
 */
package com.dsi.agsone.custom.GUI;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Spinner;

import com.dsi.agsone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that picks several items in a multi-choice dialog. It shows one item: the chosen names
 * joined by ", ", or the default text when none is chosen.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> lstItems = new ArrayList<>();
    private boolean[] arSelected = new boolean[0];
    private String strDefaultText = "";
    private MultiSpinnerListener m_listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public void setListener(MultiSpinnerListener listener) {
        m_listener = listener;
    }

    public void setItems(List<String> items, String defaultText, List<Integer> selected) {
        lstItems = new ArrayList<>(items);
        strDefaultText = defaultText;
        arSelected = new boolean[lstItems.size()];
        if (selected != null) {
            for (Integer nIdx : selected) {
                // Null, negative and out-of-range indexes are skipped, and a repeated index only
                // sets the same flag again. For 3 items and [2, 5, null], only item 2 is chosen.
                if (nIdx != null && nIdx >= 0 && nIdx < arSelected.length)
                    arSelected[nIdx] = true;
            }
        }
        UpdateText();
    }

    @Override
    public boolean performClick() {
        if (!isEnabled() || lstItems.size() == 0)
            return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog gets arSelected itself as its checked state, and the listener writes each
        // toggle back into it.
        builder.setMultiChoiceItems(lstItems.toArray(new CharSequence[0]), arSelected,
                (dialog, which, isChecked) -> arSelected[which] = isChecked);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        // This runs on any dismissal, OK or cancel, so toggles made before a cancel are kept. The
        // listener gets a clone, so it cannot change the spinner's array.
        builder.setOnDismissListener((dialog) -> {
            UpdateText();
            if (m_listener != null)
                m_listener.onItemsSelected(arSelected.clone());
        });
        builder.show();
        return true;
    }

    private void UpdateText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lstItems.size(); i++) {
            if (arSelected[i]) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(lstItems.get(i));
            }
        }
        // Items A, B, C with B and C chosen give "B, C".
        String strText = sb.length() > 0 ? sb.toString() : strDefaultText;
        SpinnerAdapter adapter = new SpinnerAdapter(getContext(), R.layout.simple_spinner_style, new String[]{strText});
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        setAdapter(adapter);
    }
}
