/*
 * Checks the music detail screen, the photo view and the comments, each opened the way a user
 * opens them. tapTrack builds the home screen and taps a row; openTrack starts MusicDetailActivity
 * with the intent from that tap and waits for images. button finds an ActionButton by type, and
 * field reads or writes a private field by reflection so ConfigManager settings can change before
 * a screen opens. State such as a favourite is checked by opening the same track a second time.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.zalralor.config.ConfigManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;

import net.manageapps.app_38741.Device;
import net.manageapps.app_38741.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Jobs 18 to 20: the music detail, the photo view and the comments, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * getView(row, null, list) builds the row view directly, so no layout pass is needed before
     * the click. Returns the intent the tap started, or null if none.
     */
    private Intent tapTrack(int row) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Waits for images so image-backed views, such as the app bar background, are loaded before
     * the asserts run.
     */
    private MusicDetailActivity openTrack(int row) {
        MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class, tapTrack(row)).setup().get();
        device.waitForImages();
        return detail;
    }

    /**
     * Walks the panel's children in order and returns the first one of the given type, or null if
     * there is none. Every child is cast to ActionButton.
     */
    private static ActionButton button(android.app.Activity screen, ActionButton.Type type) {
        ActionPanel panel = screen.findViewById(R.id.action_panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (((ActionButton) panel.getChildAt(i)).getType() == type) {
                return (ActionButton) panel.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theMusicDetailShowsTheTrackAndItsActionsWork() {
        MusicDetailActivity detail = openTrack(0);
        TextView title = detail.findViewById(R.id.news_title);
        assertEquals("Morning Light", text(title));
        // The title is white. news_date shows the artist here, in #E0E0E0.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals("The Harbour Band", text(detail.findViewById(R.id.news_date)));
        assertEquals(Color.parseColor("#E0E0E0"), ((TextView) detail.findViewById(R.id.news_date)).getCurrentTextColor());
        // Once images have loaded, the app bar background is a GlideDrawable.
        assertTrue(((AppBarLayout) detail.findViewById(R.id.appbar)).getBackground() instanceof GlideDrawable);
        // Four actions are shown while comments are enabled; the last test removes the comment
        // one.
        assertEquals(4, ((ActionPanel) detail.findViewById(R.id.action_panel)).getChildCount());

        button(detail, ActionButton.Type.FAVORITE).performClick();
        assertTrue(button(detail, ActionButton.Type.FAVORITE).isSelected());
        // A new activity for the same track shows FAVORITE still selected, so the favourite
        // outlives the screen.
        MusicDetailActivity again = openTrack(0);
        assertTrue(button(again, ActionButton.Type.FAVORITE).isSelected());

        button(again, ActionButton.Type.LIKE).performClick();
        assertTrue(button(again, ActionButton.Type.LIKE).isSelected());
        // Child 1 of the LIKE button is its count label, which reads 1 after one like.
        assertEquals("1", text(((ActionButton) button(again, ActionButton.Type.LIKE)).getChildAt(1)));

        button(again, ActionButton.Type.SHARE).performClick();
        // Sharing goes through a chooser. The wrapped intent in EXTRA_INTENT carries text that
        // contains the title.
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Light"));
    }

    @Test
    public void theBuyButtonOpensTheShopOnlineOnly() {
        MusicDetailActivity detail = openTrack(0);
        // The click target is the parent of the toolbar icon, not the icon itself.
        View buy = (View) detail.findViewById(R.id.icon_toolbar_button).getParent();
        buy.performClick();
        assertEquals("https://shop.musicapp.example/track-1", shadowOf(detail).getNextStartedActivity().getDataString());

        // Offline, the same click starts nothing and shows the toast instead.
        device.setNetwork(false);
        buy.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("Not available offline", ShadowToast.getTextOfLatestToast());

        // The second row's track has no buy icon at all.
        assertNull(openTrack(1).findViewById(R.id.icon_toolbar_button));
    }

    @Test
    public void collapsingTheHeaderShowsTheThemedToolbarAndTitle() {
        MusicDetailActivity detail = openTrack(0);
        View toolbar = detail.findViewById(R.id.toolbar_view);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // The toolbar title is fully transparent while the header is expanded.
        assertEquals(0f, toolbarTitle.getAlpha(), 0f);

        ((AppBarLayout) detail.findViewById(R.id.appbar)).setExpanded(false, false);
        // Collapsed without animation, then 600 ms pass before the toolbar colour and title alpha
        // 1 are checked.
        device.passTime(Duration.ofMillis(600));
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(1f, toolbarTitle.getAlpha(), 0f);
    }

    @Test
    public void activityResultsReRunTheShareOrGoToTheBus() {
        MusicDetailActivity detail = openTrack(0);
        // The age gate is stored as passed before the results arrive. Request 216 with result 7
        // starts the chooser again; with result 3 it starts nothing.
        PreferenceManager.get().putString("age_gate", "passed");
        detail.onActivityResult(216, 7, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
        detail.onActivityResult(216, 3, null);
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Any other request code, e.g. 42, is posted to ActivityResultBus with that code
        // unchanged.
        detail.onActivityResult(42, 1, null);
        assertEquals(42, ActivityResultBus.getInstance().poll().getRequestCode());
    }

    @Test
    public void theThumbnailOpensThePhotoViewWithItsBoundToolbar() {
        MusicDetailActivity detail = openTrack(0);
        // The thumbnail click starts PhotoViewActivity; its intent is fed to a new controller so
        // the screen can be inspected.
        detail.findViewById(R.id.thumbnail_iv).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, open).setup();
        device.waitForImages();
        PhotoViewActivity photo = controller.get();

        assertEquals("Morning Light", text(photo.toolbar.findViewById(R.id.toolbar_title)));
        assertEquals("Morning Light", text(photo.findViewById(R.id.news_title)));
        assertTrue(((android.widget.ImageView) photo.findViewById(R.id.thumbnail_iv)).getDrawable() != null);
        button(photo, ActionButton.Type.FAVORITE).performClick();
        // The photo favourite is stored under favortie_photo_.
        assertTrue(PreferenceManager.get().getBoolean("favortie_photo_"));
        // Destroying the photo view clears its toolbar field to null.
        controller.pause().stop().destroy();
        assertNull(photo.toolbar);
    }

    @Test
    public void theCommentActionOpensTheCommentsAndAPostIsListed() {
        MusicDetailActivity detail = openTrack(0);
        button(detail, ActionButton.Type.COMMENT).performClick();
        TabLayout tabs = detail.findViewById(R.id.tabs);
        // The comment action selects the first tab and shows the soft keyboard.
        assertTrue(tabs.getTabAt(0).getCustomView().isSelected());
        // the tab strip stands inside the app bar, under the header
        assertTrue(tabs.getHeight() > 0 && tabs.getBottom() <= detail.findViewById(R.id.appbar).getHeight());
        InputMethodManager imm = (InputMethodManager) detail.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ((EditText) detail.findViewById(R.id.comment_input)).setText("Great track");
        detail.findViewById(R.id.comment_post).performClick();
        ListView comments = detail.findViewById(R.id.comments_list);
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("Great track", comments.getAdapter().getItem(0));
        assertEquals("1", text(button(detail, ActionButton.Type.COMMENT).getChildAt(1)));
    }

    @Test
    public void withCommentsOffThereIsNoCommentButton() throws Exception {
        // Sets settings.features.comments to false on ConfigManager before the screen opens, so
        // neither the comment button nor the tabs appear.
        Object settings = field(ConfigManager.get(), "settings");
        field(field(settings, "features"), "comments", false);
        MusicDetailActivity detail = openTrack(0);
        assertNull(button(detail, ActionButton.Type.COMMENT));
        assertFalse(detail.findViewById(R.id.tabs).isShown());
    }

    /**
     * With no value, returns the field's current value; with a value, sets it to value[0] first
     * and then returns it. getDeclaredField searches only owner's own class, so a field declared
     * on a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name, Object... value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) {
            field.set(owner, value[0]);
        }
        return field.get(owner);
    }
}
