/*
 * Fills SignUp2Fragment's annotated view fields from the inflated layout and wires its two click
 * handlers, then undoes both in unbind. The constructor looks up each view by id and throws if a
 * required view is missing or has the wrong type. unbind clears the fields and listeners and may
 * run only once per binding.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class SignUp2Fragment_ViewBinding<T extends SignUp2Fragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener from this view.
   */
  private View ivUploadImageView;
  private View btnNextView;

  @UiThread
  public SignUp2Fragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.photoArea = Utils.findRequiredViewAsType(source, R.id.photo_area, "field 'photoArea'", FrameLayout.class);
    target.textArea = Utils.findRequiredViewAsType(source, R.id.text_area, "field 'textArea'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.signup2_image_upload_btn, "field 'ivUploadImage' and method 'onImageClick'");
    target.ivUploadImage = Utils.castView(view, R.id.signup2_image_upload_btn, "field 'ivUploadImage'", ImageView.class);
    ivUploadImageView = view;
    // DebouncingOnClickListener drops further clicks until the next frame, so a quick double tap
    // does not open the chooser twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClick();
      }
    });
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.signup2_full_name, "field 'tvFullName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.signup_btn_next, "field 'btnNext' and method 'onNextClick'");
    target.btnNext = Utils.castView(view, R.id.signup_btn_next, "field 'btnNext'", Button.class);
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.photoArea = null;
    target.textArea = null;
    target.ivUploadImage = null;
    target.tvFullName = null;
    target.btnNext = null;

    ivUploadImageView.setOnClickListener(null);
    ivUploadImageView = null;
    btnNextView.setOnClickListener(null);
    btnNextView = null;

    // Clearing target releases the fragment and marks this binding as used up.
    this.target = null;
  }
}
