/*
 * Opens one row of the music section, found by the guid in the intent. It builds the row's header,
 * buy button, optional comments tab and a play/pause button. When this row isn't the one loaded,
 * the button hands the section's rows to the shared MediaPlayerHelper; otherwise it just toggles
 * playback. The activity listens to the player only between onStart and onStop, and repaints the
 * button on every state it hears.
 */
package com.zalralor.devpackage.music;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.framework.BaseDetailActivity;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.ga.GAAction;
import com.zalralor.helpers.Utils;
import com.zalralor.mediaplayer.MediaPlayerHelper;
import com.zalralor.mediaplayer.MediaPlayerObserverAdapter;
import com.zalralor.models.DataRow;

import net.manageapps.app_38741.R;

import java.util.List;

/**
 * A track of the music section: its header, buy button, player control, action panel and
 * comments tab.
 */
public class MusicDetailActivity extends BaseDetailActivity {

    private List<DataRow> rows;
    private int rowIndex;
    private Button playPauseButton;

    /**
     * Any state, including ones about other tracks, triggers a repaint. updatePlayPause works out
     * what to show from the player itself.
     */
    private final MediaPlayerObserverAdapter playerObserver = new MediaPlayerObserverAdapter() {
        @Override
        public void handleStateChanged(MediaPlayerStates whatState) {
            updatePlayPause();
        }
    };

    @Override
    public String getController() {
        return "music";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guid = getIntent().getStringExtra("guid");
        rows = ConfigManager.get().getMusicRows();
        // When no row has the guid, the first row is shown. When several do, the last one wins.
        rowIndex = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getValue(R.string.K_GUID).equals(guid)) {
                rowIndex = i;
            }
        }
        DataRow row = rows.get(rowIndex);
        itemId = row.getValue(R.string.K_GUID);
        title = row.getValue(R.string.K_TITLE);
        imageUrl = row.getValue(R.string.K_IMAGE_URL);
        // The comment type follows the controller, "music", the same text that keys the comments
        // fragment's storage.
        commentType = getController();
        setTitle(title);

        init();
        setContentView(R.layout.activity_music_detail);
        // viewPager must be found before initTabs, which hands it the adapter.
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        initAppBar(false);
        titleTV.setText(title);
        descriptionTV.setText(row.getValue(R.string.K_ARTIST));
        initTabs();

        buyButton = setupBuyButton(row.getValue(R.string.K_BUY_URL), R.string.buy, new GAAction("buy music"));
        if (!Utils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).error(Utils.getPlaceholderId()).into(thumbnailIV);
            setBlurredHeaderImage(imageUrl);
        }

        playPauseButton = (Button) findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayerHelper player = MediaPlayerHelper.getInstance();
                // When another track or nothing is loaded, the section is loaded starting at this
                // row, so togglePlay begins this track. On the current track, togglePlay pauses or
                // resumes it.
                if (!isCurrentTrack()) {
                    player.setPlaylist(rows, rowIndex);
                }
                player.togglePlay();
            }
        });
    }

    private void initTabs() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (confMan.isCommentFeatureEnabled()) {
            adapter.addTab(getString(R.string.comments).toUpperCase(),
                    CommentsListFragment.newInstance(getController(), getGuid()));
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A custom view per tab lets the title take the theme's header colour.
            TextView tabTitle = new TextView(this);
            tabTitle.setText(tab.getText());
            tabTitle.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            tab.setCustomView(tabTitle);
        }
        // With the comment feature off, no tab is added and the tab strip is hidden.
        if (adapter.getCount() == 0) {
            hideTabLayout();
        }
    }

    private boolean isCurrentTrack() {
        DataRow current = MediaPlayerHelper.getInstance().getCurrentPlayingItem();
        // Matches by guid, so the track still counts as current when it was loaded from another
        // copy of the rows.
        return current != null && itemId.equals(current.getValue(R.string.K_GUID));
    }

    private void updatePlayPause() {
        boolean playing = isCurrentTrack() && MediaPlayerHelper.getInstance().isPlaying();
        playPauseButton.setText(playing ? R.string.pause : R.string.play);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MediaPlayerHelper.getInstance().registerObserver(playerObserver);
        // registerObserver only reports a prepared track, so the button is synced here for the
        // case where nothing is prepared.
        updatePlayPause();
    }

    @Override
    protected void onStop() {
        MediaPlayerHelper.getInstance().unRegisterObserver(playerObserver);
        super.onStop();
    }
}
