/*
 * Builds themed pieces of the UI: toolbar buttons showing an icon string, and checkboxes tinted
 * from the theme.
 */
package com.zalralor.helpers;

import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalralor.config.ThemeManager;
import com.zalralor.views.ToolbarView;

import net.manageapps.app_38741.R;

public class ViewBuilder {

    /**
     * Adds a button showing that icon text to the toolbar.
     */
    public static View addFontIconToToolBar(ToolbarView toolbar, int fontIconRes) {
        // Inflated against the toolbar for its layout params but not attached; toolbar.addButton
        // does the attaching.
        View button = LayoutInflater.from(toolbar.getContext()).inflate(R.layout.view_toolbar_button, toolbar, false);
        ((TextView) button.findViewById(R.id.icon_toolbar_button)).setText(fontIconRes);
        toolbar.addButton(button);
        return button;
    }

    /**
     * Tints the checkbox in the theme's accent colour.
     */
    public static void checkBox(CheckBox checkBox) {
        // ColorStateList.valueOf gives one colour for every state, so checked and unchecked boxes
        // share the tint.
        CompoundButtonCompat.setButtonTintList(checkBox,
                ColorStateList.valueOf(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR)));
    }
}
