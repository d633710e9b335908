/*
 * Binds a TwoLinesCheckBoxView's title, description and checkbox fields to views looked up in the
 * source, and forwards checkbox changes to the target's onCheckedChanged. bind fetches each view
 * as required, casts it into the target's field, attaches the change listener and returns an
 * InnerUnbinder holding the checkbox view; unbind later detaches that listener and nulls all three
 * fields.
 */
package com.zalralor.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import net.manageapps.app_38741.R;

public class TwoLinesCheckBoxView$$ViewBinder<T extends TwoLinesCheckBoxView> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    TwoLinesCheckBoxView$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.text_title, "field 'mTextViewTitle'");
    target.mTextViewTitle = finder.castView(view, R.id.text_title, "field 'mTextViewTitle'");
    view = finder.findRequiredView(source, R.id.text_description, "field 'mTextViewDescription'");
    target.mTextViewDescription = finder.castView(view, R.id.text_description, "field 'mTextViewDescription'");
    view = finder.findRequiredView(source, io.rover.R.id.checkbox, "field 'mCheckBoxView' and method 'onCheckedChanged'");
    target.mCheckBoxView = finder.castView(view, io.rover.R.id.checkbox, "field 'mCheckBoxView'");
    // Kept so unbind can clear the change listener even after the target's field is nulled.
    unbinder.checkboxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Only the new checked state is passed on; the button argument is dropped.
        target.onCheckedChanged(p1);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends TwoLinesCheckBoxView> implements Unbinder {
    private T target;

    View checkboxView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call throws, since target is nulled after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mTextViewTitle = null;
      target.mTextViewDescription = null;
      ((CompoundButton) checkboxView).setOnCheckedChangeListener(null);
      target.mCheckBoxView = null;
    }
  }
}
