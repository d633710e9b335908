/*
 * A vertical pair of centred texts: a label taken from the button's Type and a counter that starts
 * hidden. Both take one colour from ThemeManager, chosen by the selected state, and are recoloured
 * on each setSelected call.
 */
package com.zalralor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.config.ThemeManager;

import net.manageapps.app_38741.R;

/**
 * A button of the action panel: its label and a counter, in the accent colour when selected.
 */
public class ActionButton extends LinearLayout {

    public enum Type {
        SHARE(R.string.action_share), FAVORITE(R.string.action_favorite), LIKE(R.string.action_like),
        COMMENT(R.string.action_comment);

        /**
         * String resource ID of the label, which the constructor passes to label.setText.
         */
        final int label;

        Type(int label) {
            this.label = label;
        }
    }

    private final Type type;
    private final TextView label;
    private final TextView counter;

    public ActionButton(Context context, Type type) {
        super(context);
        this.type = type;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        label = new TextView(context);
        label.setText(type.label);
        label.setGravity(Gravity.CENTER);
        counter = new TextView(context);
        counter.setGravity(Gravity.CENTER);
        counter.setVisibility(View.GONE);
        addView(label);
        addView(counter);
        // Colours both texts for the starting state, before any setSelected call.
        applyColors();
    }

    public Type getType() {
        return type;
    }

    /**
     * Only sets the text; the counter stays hidden until setCounterVisible(true).
     */
    public void setCounterValue(String value) {
        counter.setText(value);
    }

    public void setCounterVisible(boolean visible) {
        counter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // The parent call must come first, so that applyColors reads the new state through
        // isSelected().
        super.setSelected(selected);
        applyColors();
    }

    private void applyColors() {
        int color = ThemeManager.get().getColor(isSelected() ? R.string.K_ACCENT_TEXT_COLOR : R.string.K_ACTION_PANEL_ICON_COLOR);
        label.setTextColor(color);
        counter.setTextColor(color);
    }
}
