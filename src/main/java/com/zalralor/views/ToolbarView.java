/*
 * Inflates the toolbar layout into itself and keeps the buttons container from it; callers then
 * set the background, append buttons and colour the icons.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.manageapps.app_38741.R;

/**
 * The screens' toolbar: an up button, the title and the buttons added to it.
 */
public class ToolbarView extends LinearLayout {

    /**
     * Container from the inflated layout that addButton appends to and setIconsColor walks.
     */
    private final ViewGroup buttons;

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);
        buttons = (ViewGroup) findViewById(R.id.toolbar_buttons);
    }

    public void setBg(Drawable background) {
        setBackground(background);
    }

    public void addButton(View button) {
        buttons.addView(button);
    }

    /**
     * Colours the up button's and every button's icon.
     */
    public void setIconsColor(int color) {
        // Only views present at call time get the colour, so buttons added later need another
        // call.
        colorFirstText((ViewGroup) findViewById(R.id.up_button_layout), color);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof ViewGroup) {
                colorFirstText((ViewGroup) button, color);
            } else if (button instanceof TextView) {
                ((TextView) button).setTextColor(color);
            }
        }
    }

    private static void colorFirstText(ViewGroup group, int color) {
        // Only the first child counts, and a group whose first child is not a TextView is left as
        // it is.
        if (group.getChildAt(0) instanceof TextView) {
            ((TextView) group.getChildAt(0)).setTextColor(color);
        }
    }
}
