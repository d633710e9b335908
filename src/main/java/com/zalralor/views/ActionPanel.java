/*
 * A horizontal row that builds action buttons with their click listeners and lays out a given set
 * of them, replacing whatever it held before.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of action buttons under a detail screen's header.
 */
public class ActionPanel extends LinearLayout {

    public ActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public ActionButton createDefaultActionButton(ActionButton.Type type, View.OnClickListener listener) {
        ActionButton button = new ActionButton(getContext(), type);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Shows these buttons, in this order, sharing the width.
     */
    public void setUpActionButtons(ActionButton... buttons) {
        removeAllViews();
        for (ActionButton button : buttons) {
            // Zero width with weight 1 gives every button an equal share, so four buttons take a
            // quarter each.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
