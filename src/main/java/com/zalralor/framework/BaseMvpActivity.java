/*
 * Ties the view binding and the presenter to the content view. Each setContentView binds the
 * views, creates a presenter and attaches this activity as its view, and onDestroy undoes both.
 */
package com.zalralor.framework;

import android.support.v4.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the screens run by a presenter: ButterKnife binds the views once the content is set,
 * and the presenter is attached to the screen until it is destroyed.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends FragmentActivity {

    protected P presenter;
    private Unbinder unbinder;

    protected abstract P createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        unbinder = ButterKnife.bind(this);
        presenter = createPresenter();
        // The cast holds only if the subclass implements V, as PhotoViewActivity does with
        // PhotoView.
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        // Both are null when setContentView never ran.
        if (presenter != null) {
            presenter.detachView();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
