/*
 * Base for detail screens: it builds a collapsing header, a themed toolbar and an action panel
 * with share, favorite, like and comment buttons. init creates the click listeners, and initAppBar
 * then finds the header views, themes them, installs the collapse effect and creates the panel
 * buttons from those listeners, so init should run first. An offset listener on the app bar fades
 * the backdrop and swaps toolbar colors as the header collapses. onStart restores the favorite
 * state and asks for the like count, and comment actions reach the comments tab through a
 * TabPagerAdapter on the pager.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAAction;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.MoroToast;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;

import net.manageapps.app_38741.R;

import java.util.ArrayList;

/**
 * Each subclass supplies the controller, which is used for analytics screens, the favorite
 * preference key and the favorite and like listeners.
 */
public abstract class BaseDetailActivity extends BaseActivity implements OnUserActionLiked, OnUserActionCommentPost {

	protected ActionPanel actionPanel;

	protected ActionButton actionComment;
	protected ActionButton actionShare;
	protected ActionButton actionFavorite;
	protected ActionButton actionLike;

	protected LinearLayout frameLayout;

	protected TextView titleTV;
	protected TextView descriptionTV;
	protected TextView additionalInfoTV;

	protected RelativeLayout itemDataLayout;
	protected ImageView thumbnailIV;

	protected OnShareClickListener shareClickListener;
	protected OnFavoriteClickListener favoriteClickListener;
	protected OnLikeClickListener likeClickListener;
	
	protected TabLayout tabLayout;
	/**
	 * This class only reads it. Comment features do nothing while it is null or its adapter isn't
	 * a TabPagerAdapter.
	 */
	protected ViewPager viewPager;

	protected AppBarLayout appBarLayout;
	protected CollapsingToolbarLayout collapsingToolBar;
	
	protected View buyButton;
	
	/**
	 * Shared by successive offset callbacks. While true, the title fade-in is not restarted on
	 * each collapsed-state callback.
	 */
	private boolean isToolbarTextAppearing;
	
	protected String guid;
	
	public abstract String getController();

	public static final int ALPHA = 80; /* Alpha for Header from 0-255*/
	/**
	 * Radius handed to GraphicsHelper.blur when a blurred header is requested.
	 */
	public static final int BLUR_RADIUS = 5;

	/**
	 * Empty hook that subclasses can override.
	 */
	protected void getDetail(){}

	/**
	 * Header views other than the app bar, collapsing toolbar and toolbar title are optional and
	 * null-checked. Those three are used without checks by initCollapsingEffects, so the layout
	 * must contain them.
	 */
	protected void initAppBar(boolean isPermanentTitle) {
		initToolBar();

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		collapsingToolBar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

		itemDataLayout = (RelativeLayout) findViewById(R.id.item_data_layout);
		thumbnailIV = (ImageView) findViewById(R.id.thumbnail_iv);

		if(thumbnailIV != null)
			thumbnailIV.setOnClickListener(showPhotoClickListener);

		titleTV = (TextView) findViewById(R.id.news_title);
		descriptionTV = (TextView) findViewById(R.id.news_date);
		additionalInfoTV = (TextView) findViewById(R.id.add_info);

		if(titleTV != null){
			titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
			titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
		}

		if(descriptionTV != null)
			descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));

		if(additionalInfoTV!= null)
			additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));

		frameLayout = (LinearLayout) findViewById(R.id.linear_layout);
		initCollapsingEffects(isPermanentTitle);	
		initActionPanel();
	}

	@Override
	public void onCommentPostedSuccessfully(String commentsTotal) {
		ViewPager viewPager = getViewPager();
		if (viewPager != null && viewPager.getAdapter() != null){
			if(viewPager.getAdapter() instanceof TabPagerAdapter){
				TabPagerAdapter tabAdapter = ((TabPagerAdapter) viewPager.getAdapter());
				// The tab is matched by the upper-cased localized "comments" string, so the
				// adapter must register that title in upper case for the refresh to happen.
				Fragment fragment = tabAdapter.getFragmentByTitle(getString(R.string.comments).toUpperCase());
				if(fragment != null && fragment instanceof CommentsListFragment)
					((CommentsListFragment) fragment).getComments(true, false);
			}
		}
	}

	protected void initActionPanel() {
		actionPanel = (ActionPanel) findViewById(R.id.action_panel);
		if (actionPanel != null) {
			initGeneralButtons();
			setUpActionPanel();
		}
	}

	/**
	 * Adding the view to toolbarButtons makes setIconsColor recolor it whenever the header
	 * collapses or expands.
	 */
	protected View addFontIconToToolBar(int string_font_icon, boolean isCollapsingDetailActivity){

		View view = ViewBuilder.addFontIconToToolBar(toolbar, string_font_icon);
		
		if(isCollapsingDetailActivity)
			((TextView)view.findViewById(R.id.icon_toolbar_button)).setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
		
		toolbarButtons.add(view);
		return view;
	}

	/**
	 * Panel order is share, favorite, like, comment. Share and comment are present only when their
	 * features are enabled in the configuration.
	 */
	protected void setUpActionPanel(){
		ArrayList<ActionButton> buttons = new ArrayList<>();		
		if (confMan.isSharingFeatureEnabled())
			buttons.add(actionShare);
		buttons.add(actionFavorite);
		buttons.add(actionLike);

		if (confMan.isCommentFeatureEnabled())
			buttons.add(actionComment);

		actionPanel.setUpActionButtons(buttons.toArray(new ActionButton[0])); 
	}

	/**
	 * The listener fields are read at this moment. If init has not run, the share, favorite and
	 * like buttons are created with null listeners.
	 */
	protected void initGeneralButtons(){
		actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);		
		actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
		actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
		
		actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new OnClickListener() {
			@Override
			public void onClick(View v) {
				GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));
				ViewPager viewPager = getViewPager();
				if (viewPager != null && viewPager.getAdapter() != null){
					if(viewPager.getAdapter() instanceof TabPagerAdapter){
						// A position of -1 means no comments tab exists, and then the click only
						// records the tracking event.
						int i = ((TabPagerAdapter) viewPager.getAdapter()).getPositionByTitle(getString(R.string.comments).toUpperCase());
						if(i != -1){
							// Each tab's custom view is marked selected by hand so that only the
							// comments tab shows as selected. This needs every tab to have a
							// custom view.
							for (int j = 0; j < tabLayout.getTabCount(); j++)
								tabLayout.getTabAt(j).getCustomView().setSelected(j == i);

							tabLayout.getTabAt(i).select();
							viewPager.setCurrentItem(i);

							Fragment fragment = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(getString(R.string.comments).toUpperCase());
							if(fragment != null && fragment instanceof CommentsListFragment)
								((CommentsListFragment) fragment).showKeyboard();
						}
					}
				}	
			}
		});	
	}

	/**
	 * Both scrims are cleared, so the only color change while collapsing comes from the fading
	 * backdrop's alpha and the toolbar background swap below.
	 */
	private void initCollapsingEffects(final boolean isPermanentTitle) {		

		collapsingToolBar.setContentScrim(null);
		collapsingToolBar.setStatusBarScrim(null);
		
		final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
		
		fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
		
		final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title); 
		
		if(isPermanentTitle){
			toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
		}else
			toolbarTitle.setAlpha(0);

		toolbar.setBackground(new ColorDrawable(Color.TRANSPARENT));
		// The up button joins toolbarButtons so it is recolored together with the other icons.
		toolbarButtons.add(toolbar.findViewById(R.id.up_button_layout));

		setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));

		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			
			// isShow records that the collapsed look has been applied, so the expanded look is
			// restored only once, on leaving the collapsed state.
			boolean isShow = false;
			int scrollRange = -1;			
			
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				final int toolBarHeight = toolbar.getMeasuredHeight();
				final int appBarHeight = appBarLayout.getMeasuredHeight();
				
				// verticalOffset runs from 0 down to minus the scroll range. With appBar 400 and
				// toolbar 100: offset 0 gives 255, so the backdrop alpha is 0; offset -150 gives
				// 127.5, so the backdrop alpha is 255-128=127; offset -300 gives 0, so the
				// backdrop is opaque.
				final float alpha = (float) (appBarHeight - toolBarHeight + verticalOffset) / (appBarHeight - toolBarHeight) * 255;
				
				Drawable draw = fadingBackdrop.getBackground();
				draw.setAlpha(255 - Math.round(alpha));
				
				scrollRange = appBarLayout.getTotalScrollRange();
				
				// The sum is zero only when the header is fully collapsed.
				if (scrollRange + verticalOffset == 0) {
					if(isPermanentTitle){
						isToolbarTextAppearing = false;
						toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
					}else{
						if(!isToolbarTextAppearing)
							toolbarTitle.animate().alpha(1).setDuration(500);

						isToolbarTextAppearing = true;
					}
					
					setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
					toolbar.setBackground(ThemeManager.FACTORY.newActionBarBackground(false));	
					isShow = true;
				} else if (isShow) {
					isToolbarTextAppearing = false;
					if(isPermanentTitle){
						toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
					}else
						toolbarTitle.animate().alpha(0).setDuration(250);

					setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
					toolbar.setBackground(new ColorDrawable(Color.TRANSPARENT));	
					isShow = false;
				}
			}
		});
	}

	/**
	 * Only LinearLayout entries whose first child is a TextView are recolored. Other views in
	 * toolbarButtons are left as they are.
	 */
	private void setIconsColor(int iconsColor){
		for(View view : toolbarButtons){
			if(view instanceof LinearLayout){
				View child = ((LinearLayout)view).getChildAt(0);
				if(child != null && (child instanceof TextView)){
					((TextView)child).setTextColor(iconsColor);			
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The key must match the one under which the favorite state is stored. A missing
		// preference leaves the button in whatever state prefMan.getBoolean returns for absent
		// keys.
		String favoriteKey = Strings.build(new String[]{"favortie", "_", getController(), "_", getGuid()});
		if(actionFavorite != null)
			actionFavorite.setSelected(
					prefMan.getBoolean(
							favoriteKey
							));
		
		// likeClickListener is created in init, so init must have run before onStart. The result
		// arrives through onLikedSuccess.
		likeClickListener.getLikesCount();
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Twitter's code goes to Twitter and code 216 re-runs sharing on a passed age gate. All
		// other results go on the bus so that fragments receive them.
		if (requestCode == TwitterHelper.TWITTER_REQUEST_CODE) {
			TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
		} else {
			switch (requestCode) {
			case 216:
				// Both the stored "passed" value and result code 7 are required. Any other result
				// for request 216 is dropped and not posted to the bus.
				if ("passed".equals(prefMan.getString("age_gate")) && resultCode==7){
					shareClickListener.execute();
				}
				break;
			default:
				ActivityResultBus.getInstance().postQueue(new ActivityResultEvent(requestCode, resultCode, data));
				break;
			}
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Returns null when the url is empty, so callers must check the result before using it. In
	 * this overload the url is only tested for emptiness.
	 */
	public View setupBuyButton(final String url, int nameResourceId, OnClickListener clickListener) {
		View buyButton = null;
		if (!Utils.isEmpty(url)) {
			buyButton = addTextButtonToToolBar(nameResourceId, true);
		    buyButton.setOnClickListener(clickListener);
		}
		return buyButton;
	}
	
	public View setupBuyButton(final String url, int nameResourceId, final GAAction gaAction) {
		return setupBuyButton(url, nameResourceId, new OnClickListener() {
			@Override
			public void onClick(View v) {
				GATrackingHelper.trackBuyEvent(gaAction);
				if (!Utils.isNetworkUp()){
					MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
				}else{
					// FLAG_ACTIVITY_NO_HISTORY keeps the opened viewer out of the back stack once
					// the user leaves it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * The app bar shrinks by the tab height, e.g. 600 minus 100 gives 500. Both heights come from
	 * layout params, so they must be fixed pixel sizes for the subtraction to make sense.
	 */
	protected void hideTabLayout(){
		final int tabLayoutHeight = tabLayout.getLayoutParams().height;
		final int appbarLayoutHeight = appBarLayout.getLayoutParams().height;

		appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, appbarLayoutHeight - tabLayoutHeight));
		tabLayout.setVisibility(View.GONE);
	}

	protected void showGradient(){
		findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
	}

	protected void setHeaderImage(String url){
		setStyledHeaderImage(url, false);
	}

	protected void setBlurredHeaderImage(final String url){
		setStyledHeaderImage(url, true);
	}

	private void setStyledHeaderImage(final String url, final boolean blur){		
		// Loading waits for a global layout so that the layout-param heights are settled before
		// the blur size is computed.
		final ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();

		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// The listener is removed first so the image is requested only once, not on
					// every later layout pass.
					appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					final int appbarLayoutHeight = appBarLayout.getLayoutParams().height;
					// With zero or one tab the tab strip's height is not subtracted. For example,
					// an app bar of 600 with three tabs of height 100 gives 500, and with a single
					// tab it gives 600.
					final int tabsHeight =  tabLayout.getTabCount() <= 1 ? 0 : tabLayout.getLayoutParams().height;
					final int drawableHeight = appbarLayoutHeight - tabsHeight;

					// The memory cache is skipped and only the transformed result goes to disk, so
					// the id returned by getId is what keeps blurred and plain copies of the same
					// url apart.
					Glide.with(context).load(url).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).bitmapTransform(new BitmapTransformation(context) {
						@Override
						protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
							return blur ? GraphicsHelper.blur(context, bitmap, BLUR_RADIUS, Utils.getDeviceWidth(), drawableHeight, 0, tabsHeight) : bitmap;
						}

						@Override
						public String getId() {
							// The url and the style make the cache id for the transformed result.
							return blur ? url + "#blur" : url;
						}
					}).into(new SimpleTarget<GlideDrawable>() { 
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
							// ALPHA 80 out of 255 draws the header image at about 31% opacity over
							// the app bar.
							resource.setAlpha(ALPHA);
							appBarLayout.setBackground(resource);
						}
					});
				}
			});
		}
	}

	public void expandAppbarLayout(boolean expanded){
		appBarLayout.setExpanded(expanded, true);
	}

	@Override
	protected void init() {
		super.init();
		initListeners();
	}

	@Override
	public void onLikedSuccess(int likesCount, boolean like) {
		if(actionLike != null){
			// A count of 0 sets the counter to "0" but hides it, so only positive counts are
			// shown.
			actionLike.setCounterValue("" + likesCount);
			actionLike.setSelected(like);
			actionLike.setCounterVisible(likesCount > 0);
		}
	}

	private void initListeners() {
		// A listener that is already set is kept, so a subclass can install its own before this
		// runs.
		if(shareClickListener == null){

			GAScreen gaScreen = GATrackingHelper.getDetailScreenByController(getController());

			shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), gaScreen);
		}

		if (favoriteClickListener == null) {

			favoriteClickListener = new OnFavoriteClickListener(this, getGuid(), getController(), new OnUserActionFavorite() {
				@Override
				public void onFavoriteSuccess(boolean isFavoriteItem) {
					// actionFavorite is created in initGeneralButtons, which must have run before
					// a favorite result comes back.
					actionFavorite.setSelected(isFavoriteItem);
				}
			});
		}

		if(likeClickListener == null){
			likeClickListener = new OnLikeClickListener(this, getGuid(), getController(), this);
		}
	}

	/**
	 * Same display rule as likes: the counter is visible only for totals above zero.
	 */
	public void updateCommentsCount(int commentsTotal) {
		if(actionComment != null){
			actionComment.setCounterValue("" + commentsTotal);
			actionComment.setCounterVisible(commentsTotal > 0);
		}
	}
	
    /**
     * Subclasses override this to change the share type passed to OnShareClickListener.
     */
    protected String getShareType() {
		return "app";
	}
	
	public String getCommentType() {
		return commentType;
	}
	
	/**
	 * The id comes from the inherited itemId and feeds the share, favorite and like listeners and
	 * the favorite key.
	 */
	public String getGuid() {
		return itemId;
	}
	public int getItemType() {
		return 0;
	}
	
    /**
     * imageUrl and title are read when the click happens, not when the listener is created, so
     * later changes to them are picked up. The photo viewer always gets an empty id.
     */
    private OnClickListener showPhotoClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PhotoViewActivity.class);
			intent.putExtra("thumbnail", imageUrl);
			intent.putExtra("id", "");
			intent.putExtra("title", title);
			startActivity(intent);
		}
	};
	

}
