/*
 * Holds what every screen shares: the config and preference managers set by init, the toolbar
 * found by initToolBar and the buttons added to it. It also holds the shown item's id, title,
 * image URL and comment type, which subclasses fill in. init has to run before confMan or prefMan
 * are read. initToolBar works only after the content view holds the toolbar and title is set.
 */
package com.zalralor.framework;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.ToolbarView;

import net.manageapps.app_38741.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: the toolbar, its buttons and the item the screen shows.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected ToolbarView toolbar;
    /**
     * Every button added through addTextButtonToToolBar, in the order added.
     */
    protected List<View> toolbarButtons = new ArrayList<>();
    protected ConfigManager confMan;
    protected PreferenceManager prefMan;
    protected Context context;
    protected String commentType;
    protected String itemId;
    protected String imageUrl;
    protected String title;

    void init() {
        context = this;
        confMan = ConfigManager.get();
        prefMan = PreferenceManager.get();
    }

    /**
     * Finds the toolbar, shows the title in it and lets its up button close the screen.
     */
    protected void initToolBar() {
        toolbar = (ToolbarView) findViewById(R.id.toolbar_view);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        toolbar.findViewById(R.id.up_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Adds a text button to the toolbar, in the action panel's icon colour on collapsing screens.
     */
    protected View addTextButtonToToolBar(int stringRes, boolean isCollapsingDetailActivity) {
        // ViewBuilder inflates the button and adds it to toolbar, so initToolBar has to have run
        // first.
        View button = ViewBuilder.addFontIconToToolBar(toolbar, stringRes);
        if (isCollapsingDetailActivity) {
            ((TextView) button.findViewById(R.id.icon_toolbar_button))
                    .setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        }
        toolbarButtons.add(button);
        return button;
    }
}
