/*
 * Forwards the URL and title to the attached PhotoView. After detachView, getView is null and the
 * call does nothing.
 */
package com.zalralor.devpackage;

import com.zalralor.framework.BaseMvpPresenter;

/**
 * Hands the photo screen the photo it was opened with.
 */
public class PhotoPresenter extends BaseMvpPresenter<PhotoView> {

    void showPhoto(String url, String title) {
        if (getView() != null) {
            getView().showPhoto(url, title);
        }
    }
}
