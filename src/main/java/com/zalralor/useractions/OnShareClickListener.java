/*
 * Builds a plain-text send intent from the activity's title and the item's share type and guid,
 * then opens the system chooser; onClick and direct calls to execute take the same path.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.ga.GAScreen;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

/**
 * Shares the item through Android's share chooser.
 */
public class OnShareClickListener implements View.OnClickListener {

    private final Activity activity;
    private final String guid;
    private final String shareType;
    private final GAScreen screen;

    public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
        this.activity = activity;
        this.guid = guid;
        this.shareType = shareType;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        execute();
    }

    public void execute() {
        L.d("OnShareClickListener", Strings.build("share from ", screen.getName()));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, String.valueOf(activity.getTitle()));
        // Example: title "Song", type "track" and guid "42" give the text "Song (track:42)"; a
        // null title becomes the word "null" through String.valueOf.
        share.putExtra(Intent.EXTRA_TEXT, Strings.build(String.valueOf(activity.getTitle()), " (", shareType, ":", guid, ")"));
        activity.startActivity(Intent.createChooser(share, activity.getTitle()));
    }
}
