/*
 * Reads the photo's URL, id and title from the launching intent and builds the detail screen. It
 * then asks its PhotoPresenter to show the photo, and the presenter calls back into showPhoto.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.Utils;

import net.manageapps.app_38741.R;

/**
 * A photo under its title, with the action panel.
 */
public class PhotoViewActivity extends BaseDetailMvpActivity<PhotoView, PhotoPresenter>
        implements PhotoView {

    @Override
    public String getController() {
        return "photo";
    }

    @Override
    protected PhotoPresenter createPresenter() {
        return new PhotoPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before init and the layout, so the title is known when setTitle and
        // the app bar run.
        imageUrl = getIntent().getStringExtra("thumbnail");
        itemId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        setTitle(title);

        initConfigManager();
        init();
        setContentView(R.layout.activity_photo_view);
        initAppBar(true);
        presenter.showPhoto(imageUrl, title);
    }

    @Override
    public void showPhoto(String url, String photoTitle) {
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(photoTitle);
        titleTV.setText(photoTitle);
        // An empty or missing URL leaves the image and the blurred header untouched. A failed load
        // shows the placeholder.
        if (!Utils.isEmpty(url)) {
            Glide.with(this).load(url).error(Utils.getPlaceholderId()).into(thumbnailIV);
            setBlurredHeaderImage(url);
        }
    }
}
