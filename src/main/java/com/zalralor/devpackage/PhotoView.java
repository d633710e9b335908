/*
 * Implemented by PhotoViewActivity, which PhotoPresenter calls to fill in its title and image.
 */
package com.zalralor.devpackage;

import com.zalralor.framework.BaseMvpView;

/**
 * What the photo screen shows.
 */
public interface PhotoView extends BaseMvpView {
    void showPhoto(String url, String title);
}
