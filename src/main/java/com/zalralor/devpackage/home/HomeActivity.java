/*
 * The launch screen. It colours its background and title bar from the theme, records whether the
 * music section has rows, and lists those rows with title and artist. A tap starts
 * MusicDetailActivity with the row's guid. The rows list is read once and shared by the adapter
 * and the click listener, so a position means the same row in both.
 */
package com.zalralor.devpackage.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;

import net.manageapps.app_38741.R;

import java.util.List;

/**
 * The launcher: lists the music section's rows; a row opens its music detail.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Looked up once and captured by the adapter, which colours each row with it.
        final ThemeManager theme = ThemeManager.get();
        findViewById(R.id.home_layout).setBackgroundColor(theme.getColor(R.string.K_CONTENT_BG_COLOR));
        TextView homeTitle = (TextView) findViewById(R.id.home_title);
        homeTitle.setBackgroundColor(theme.getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
        homeTitle.setTextColor(theme.getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));

        final List<DataRow> rows = ConfigManager.get().getMusicRows();
        // Written on every launch; it is false when the music section has no rows.
        PreferenceManager.get().putBoolean("has_music_section", !rows.isEmpty());

        ListView list = (ListView) findViewById(R.id.home_list);
        // getView inflates item_music_row itself, replacing ArrayAdapter's own text binding.
        list.setAdapter(new ArrayAdapter<DataRow>(this, R.layout.item_music_row, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is refilled, so every row gets its text and colours set
                // again on each bind.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_music_row, parent, false);
                TextView title = (TextView) view.findViewById(R.id.row_title);
                TextView artist = (TextView) view.findViewById(R.id.row_artist);
                title.setText(getItem(position).getValue(R.string.K_TITLE));
                title.setTextColor(theme.getColor(R.string.K_CONTENT_TITLE_COLOR));
                artist.setText(getItem(position).getValue(R.string.K_ARTIST));
                artist.setTextColor(theme.getColor(R.string.K_CONTENT_TEXT_ADDITIONAL_COLOR));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, MusicDetailActivity.class);
                // MusicDetailActivity finds its row again by this guid among the same music rows.
                intent.putExtra("guid", rows.get(position).getValue(R.string.K_GUID));
                startActivity(intent);
            }
        });
    }
}
