/*
 * Assigns VideoUploadActivity's toolbar field from the view with id toolbar under source, and
 * unbind nulls it again.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the toolbar of VideoUploadActivity.
 */
public class VideoUploadActivity_ViewBinding<T extends VideoUploadActivity> implements Unbinder {
  protected T target;

  @UiThread
  public VideoUploadActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // this.target is nulled below, so calling unbind a second time throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;

    this.target = null;
  }
}
