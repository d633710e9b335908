/*
 * Provides the shared behavior of detail screens. It themes a collapsing app bar header, fades a
 * backdrop and the toolbar as the bar scrolls, builds an action panel of share, favorite, like and
 * comment buttons, and routes comment and activity-result events. Subclasses call initAppBar after
 * setting their layout; it binds the header views, wires the collapsing effects and then builds
 * the action panel. Click listeners are created once in initListeners, through init or onStart,
 * and all use the item identifier from getGuid and the controller name from getController. The
 * comments tab is located by its uppercase localized title in the TabPagerAdapter held by
 * getViewPager.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import net.manageapps.app_38741.R;

import java.util.ArrayList;

/**
 * Base class for detail activities with BaseMvpPresenter
 */
public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends BaseMvpActivity<V, P>
        implements OnUserActionLiked, OnUserActionCommentPost {

    /**
     * Radius passed to GraphicsHelper.blur for the header image.
     */
    public static final int BLUR_RADIUS = 5;
    /**
     * Alpha, out of 255, applied to the blurred header drawable before it becomes the app bar
     * background.
     */
    public static final int ALPHA = 80;
    /**
     * Alpha for the collapsing toolbar tint: 153 of 255 is 60 percent opacity of the navigation
     * bar color.
     */
    public static final int BG_ALPHA = 153;

    @BindView(R.id.toolbar_view)
    protected ToolbarView toolbar;
    protected CollapsingToolbarLayout collapsingToolBar;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    protected AppBarLayout appBarLayout;
    /**
     * Item identifier returned by getGuid, which keys favorites, likes and sharing.
     */
    protected String itemId;
    protected String guid;
    protected String title;
    protected String commentType;
    protected ConfigManager confMan;
    protected PreferenceManager prefMan;
    protected String imageUrl;
    protected TextView titleTV;
    protected TextView descriptionTV;
    protected TextView additionalInfoTV;
    protected View buyButton;
    protected ImageView thumbnailIV;
    protected ActionPanel actionPanel;
    protected ActionButton actionShare;
    protected ActionButton actionFavorite;
    protected ActionButton actionComment;
    protected ActionButton actionLike;
    protected LinearLayout frameLayout;
    protected RelativeLayout itemDataLayout;

    protected OnFavoriteClickListener favoriteClickListener;
    protected OnShareClickListener shareClickListener;
    protected OnLikeClickListener likeClickListener;
    /**
     * Reads imageUrl and title when clicked, not when created, so later assignments are honored.
     * The id extra is always an empty string.
     */
    private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(App.get(), PhotoViewActivity.class);
            intent.putExtra("thumbnail", imageUrl);
            intent.putExtra("id", "");
            intent.putExtra("title", title);
            startActivity(intent);
        }
    };

    /**
     * Whether the toolbar title is shown while the app bar is collapsed.
     */
    private boolean isToolbarTextAppearing;

    /**
     * Controller name used for the analytics screen lookup, the favorites preference key and the
     * favorite and like listeners.
     */
    public abstract String getController();

    protected void getDetail() {
    }

    /**
     * prefMan is read in onStart and onActivityResult, so this method must have run first. The
     * default path reaches it only through setUpActionPanel, and only when an action panel exists.
     */
    protected void initConfigManager() {
        prefMan = PreferenceManager.get();
        confMan = ConfigManager.get();
        if (confMan == null) {
            confMan = ConfigManager.get();
        }
    }

    /**
     * Binds view references and initializes header views
     *
     * @param permanentTitle true if title should always be showed
     */
    protected void initAppBar(final boolean permanentTitle) {
        // collapsingToolBar, appBarLayout and the toolbar are used without null checks here and in
        // initCollapsingEffects, so the layout must contain them. The other header views are
        // optional.
        tabLayout = findViewById(R.id.tabs);
        appBarLayout = findViewById(R.id.appbar);
        collapsingToolBar = findViewById(R.id.collapsing_toolbar);
        final int defaultColor = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
        // Keeps the RGB of the navigation bar color but replaces its alpha with BG_ALPHA.
        collapsingToolBar.setBackgroundColor(
                Color.argb(BG_ALPHA, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)));
        itemDataLayout = findViewById(R.id.item_data_layout);
        thumbnailIV = findViewById(R.id.thumbnail_iv);
        if (thumbnailIV != null) {
            thumbnailIV.setOnClickListener(showPhotoClickListener);
        }
        titleTV = findViewById(R.id.news_title);
        descriptionTV = findViewById(R.id.news_date);
        additionalInfoTV = findViewById(R.id.add_info);

        if (titleTV != null) {
            titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
        }
        if (descriptionTV != null) {
            descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        if (additionalInfoTV != null) {
            additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }

        frameLayout = findViewById(R.id.linear_layout);

        // Runs after all header views are bound. The action panel is set up last because its
        // buttons read the click listener fields at that moment.
        initCollapsingEffects(permanentTitle);

        initActionPanel();
    }

    @Override
    public void onCommentPostedSuccessfully(String comment) {
        // Returns quietly when there is no pager or no TabPagerAdapter, so screens without tabs
        // ignore posted comments.
        final ViewPager pager = getViewPager();
        if (pager == null || pager.getAdapter() == null || !(pager.getAdapter() instanceof TabPagerAdapter))
            return;

        // The comments tab is found by the localized comments string in upper case, so tab titles
        // must be registered in that form.
        final Fragment fragment = ((TabPagerAdapter) pager.getAdapter()).getFragmentByTitle(
                getString(R.string.comments).toUpperCase());

        if (fragment != null && fragment instanceof CommentsListFragment) {
            CommentsListFragment f = (CommentsListFragment) fragment;
            f.getComments(true, false);
        }
    }

    /**
     * Initializes action panel buttons and set them to the action panel
     */
    protected void initActionPanel() {
        // Without an action_panel view in the layout, no buttons are created and the action button
        // fields stay null. The null checks elsewhere rely on this.
        actionPanel = findViewById(R.id.action_panel);
        if (actionPanel != null) {
            initGeneralButtons();
            setUpActionPanel();
        }
    }

    /**
     * Initializes {@link #actionPanel} with buttons.
     * You should override this method if you don't use helper methods {@link #initActionPanel()} or {@link #initGeneralButtons()}
     */
    protected void setUpActionPanel() {
        // Share and comment buttons appear only when their features are enabled, while favorite
        // and like always do. Example: with sharing off and comments on, the panel holds favorite,
        // like, comment in that order.
        initConfigManager();
        final ArrayList<ActionButton> buttons = new ArrayList<>();
        if (confMan.isSharingFeatureEnabled())
            buttons.add(actionShare);
        buttons.add(actionFavorite);
        buttons.add(actionLike);
        if (confMan.isCommentFeatureEnabled())
            buttons.add(actionComment);

        // Assumes initGeneralButtons has already created the buttons, as initActionPanel ensures.
        actionPanel.setUpActionButtons(buttons.toArray(new ActionButton[0]));
    }

    /**
     * Helper method to create default action buttons.
     */
    protected void initGeneralButtons() {

        // The listener fields are passed by value here. init must therefore run before initAppBar
        // for these buttons to receive the listeners created in initListeners.
        actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
        actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
        actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
        // The comment button uses its own inline listener rather than a field. Clicks are tracked
        // under the analytics screen for this controller.
        actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));

                final ViewPager pager = getViewPager();
                if (pager == null || pager.getAdapter() == null || !(pager.getAdapter() instanceof TabPagerAdapter))
                    return;
                final int pos = ((TabPagerAdapter) pager.getAdapter())
                        .getPositionByTitle(getString(R.string.comments).toUpperCase());

                // -1 means the adapter has no comments tab, so the click does nothing beyond
                // tracking.
                if (pos == -1)
                    return;

                // Marks each custom tab view selected or not by hand, so exactly the comments tab
                // shows as selected. It then selects that tab in the TabLayout and the pager.
                for (int i = 0; i < tabLayout.getTabCount(); i++)
                    tabLayout.getTabAt(i).getCustomView().setSelected(i == pos);

                tabLayout.getTabAt(pos).select();
                pager.setCurrentItem(pos);

                final Fragment fragment = ((TabPagerAdapter) pager.getAdapter()).getFragmentByTitle(
                        getString(R.string.comments).toUpperCase());

                // Opens the keyboard only when the comments tab holds a CommentsListFragment.
                if (fragment != null && fragment instanceof CommentsListFragment) {
                    CommentsListFragment f = (CommentsListFragment) fragment;
                    f.showKeyboard();
                }
            }
        });
    }

    private void initCollapsingEffects(final boolean permanentTitle) {
        // Scrims are removed so the fading_backdrop view alone controls the collapsed header
        // color.
        collapsingToolBar.setContentScrim(null);
        collapsingToolBar.setStatusBarScrim(null);
        final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
        fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        // Without a permanent title, the toolbar title starts fully transparent and fades in only
        // when the bar collapses.
        if (permanentTitle)
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        else
            toolbarTitle.setAlpha(0);
        toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
        toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));

        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));



        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // isShow tracks whether the collapsed styling is applied. This way the expanded
            // styling is restored once when the bar leaves the collapsed state, not on every
            // offset.
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int toolBarHeight = toolbar.getMeasuredHeight();
                int appBarHeight = appBarLayout.getMeasuredHeight();
                // verticalOffset runs from 0 when expanded down to minus the scroll range.
                // Example: with an app bar of 300 and a toolbar of 100, an offset of -100 gives f
                // = 100 / 200 * 255 = 127.5, rounded to 128, so the backdrop alpha is 127. An
                // offset of 0 gives alpha 0, and -200 gives 255.
                float f = (float) (appBarHeight - toolBarHeight + verticalOffset) / (appBarHeight - toolBarHeight) * 255f;
                fadingBackdrop.getBackground().setAlpha(255 - Math.round(f));
                fadingBackdrop.setVisibility(View.VISIBLE);

                scrollRange = appBarLayout.getTotalScrollRange();
                // When fully collapsed, the title appears and the icons and background switch to
                // the navigation bar theme.
                if (scrollRange + verticalOffset == 0) {
                    if (permanentTitle) {
                        isToolbarTextAppearing = false;
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
                    } else {
                        // isToolbarTextAppearing stops the 500 ms fade-in from restarting on each
                        // further offset callback while the bar stays collapsed.
                        if (!isToolbarTextAppearing)
                            toolbarTitle.animate().alpha(1f).setDuration(500);
                        isToolbarTextAppearing = true;
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
                    toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
                    isShow = true;
                } else if (isShow) {
                    // Leaving the collapsed state fades the title out over 250 ms, or recolors it
                    // for a permanent title. It also restores the transparent background and the
                    // action panel icon color.
                    isToolbarTextAppearing = false;
                    if (permanentTitle) {
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    } else {
                        toolbarTitle.animate().alpha(0f).setDuration(250);
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
                    isShow = false;
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        initListeners();

        // Favorite state is stored as a boolean preference keyed by favortie, the controller and
        // the item id, joined with underscores.
        final String favoriteKey = Strings.build("favortie", "_", getController(), "_", getGuid());
        if (actionFavorite != null)
            actionFavorite.setSelected(prefMan.getBoolean(favoriteKey));

        // initListeners has just run, so likeClickListener is set. It was created with this
        // activity as its liked callback, whose onLikedSuccess updates the like button.
        likeClickListener.getLikesCount();

    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
            // Share is retried only when the stored age_gate value is passed and the result code
            // is 7.
            case 216:
                String agePassed = prefMan.getString("age_gate");
                if ("passed".equals(agePassed) && resultCode == 7) {
                    shareClickListener.execute();
                }
                break;
            case TwitterHelper.TWITTER_REQUEST_CODE:
                TwitterHelper.proceedTwitterOperation(requestCode, resultCode, resultData);
                break;
            default:
                // Other request codes are posted to the shared ActivityResultBus for listeners
                // outside this activity.
                ActivityResultBus.getInstance().postQueue(
                        new ActivityResultEvent(requestCode, resultCode, resultData));
                break;
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    protected void hideTabLayout() {
        // Shrinks the app bar by the tab layout height, then hides the tabs. Example: an app bar
        // of 300 and tabs of 48 give an app bar 252 high. Both heights must be explicit in their
        // layout params, and the fresh CoordinatorLayout params carry only width and height.
        final int tabLayoutHeight = tabLayout.getLayoutParams().height;
        final int appbarLayoutHeight = appBarLayout.getLayoutParams().height;
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, appbarLayoutHeight - tabLayoutHeight));
        tabLayout.setVisibility(View.GONE);
    }

    protected void showGradient() {
        findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Blurs the specified image and applies it to the backdrop
     *
     * @param imageUrl specified image url
     */
    protected void setBlurredHeaderImage(final String imageUrl) {
        ViewTreeObserver vto = appBarLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            // Waits for layout so the height values are final. The listener removes itself first
            // so the image loads once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int appbarLayoutHeight = appBarLayout.getLayoutParams().height;
                    // The tab height is subtracted only when there is more than one tab. Example:
                    // an app bar of 300 with tabs of 48 and two tabs gives a drawable height of
                    // 252, while one tab keeps 300.
                    final int tabH = tabLayout.getTabCount() > 1 ? tabLayout.getLayoutParams().height : 0;
                    final int drawableHeight = appbarLayoutHeight - tabH;
                    // The blurred result is cached on disk but not in memory. getId returns
                    // imageUrl, so Glide's cache key for the transformation differs per image.
                    Glide.with(App.get())
                            .load(imageUrl)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .bitmapTransform(new BitmapTransformation(App.get()) {
                                @Override
                                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                    // Ignores the requested output size and blurs for the full
                                    // device width and drawableHeight, passing tabH as the last
                                    // argument.
                                    return GraphicsHelper.blur(App.get(), toTransform, BLUR_RADIUS, Utils.getDeviceWidth(), drawableHeight, 0, tabH);
                                }

                                @Override
                                public String getId() {
                                    return imageUrl;
                                }
                            })
                            .into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    // An ALPHA of 80 out of 255 leaves the image at about 31
                                    // percent opacity behind the header.
                                    resource.setAlpha(ALPHA);
                                    appBarLayout.setBackground(resource);
                                }
                            });
                }
            });
        }
    }

    public void expandAppbarLayout(boolean expand) {
        appBarLayout.setExpanded(expand, true);
    }

    /**
     * Used in activities that extend the base activity to init the user action listeners
     */
    protected void init() {
        // Subclasses call this early so the listeners exist before initGeneralButtons hands them
        // to the buttons.
        initListeners();
    }

    @Override
    public void onLikedSuccess(int likesCount, boolean isLiked) {
        if (actionLike != null) {
            // The counter shows only for a positive count. A zero count hides it but still sets
            // the text.
            actionLike.setCounterValue("" + likesCount);
            actionLike.setSelected(isLiked);
            actionLike.setCounterVisible(likesCount > 0);
        }
    }

    /**
     * Inits {@link #shareClickListener}, {@link #favoriteClickListener} and {@link #likeClickListener}.
     */
    private void initListeners() {
        // Each listener is built once. The null guards make the repeated call from onStart, after
        // init, harmless.
        if (shareClickListener == null) {
            final GAScreen gaScreen = GATrackingHelper.getDetailScreenByController(getController());
            shareClickListener =
                    new OnShareClickListener(BaseDetailMvpActivity.this, getGuid(), getShareType(),
                            gaScreen);
        }

        if (favoriteClickListener == null) {
            favoriteClickListener =
                    new OnFavoriteClickListener(BaseDetailMvpActivity.this, getGuid(), getController(),
                            new OnUserActionFavorite() {
                                @Override
                                public void onFavoriteSuccess(boolean isFavorite) {
                                    // Relies on actionFavorite existing, which requires an action
                                    // panel in the layout.
                                    actionFavorite.setSelected(isFavorite);
                                }
                            });
        }

        if (likeClickListener == null) {
            likeClickListener =
                    new OnLikeClickListener(BaseDetailMvpActivity.this, getGuid(), getController(), this);
        }
    }

    public void updateCommentsCount(int count) {
        // Does nothing when no action panel was built. The counter hides for counts of zero or
        // below.
        if (actionComment != null) {
            actionComment.setCounterValue("" + count);
            actionComment.setCounterVisible(count > 0);
        }
    }

    public int getItemType() {
        return 0;
    }

    /**
     * Share type handed to OnShareClickListener; override this to change it.
     */
    protected String getShareType() {
        return "app";
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * Returns itemId, not the guid field. This value identifies the item to all three listeners
     * and in the favorite key.
     */
    public String getGuid() {
        return itemId;
    }
}
