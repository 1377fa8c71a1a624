/*
 * Connects a ReportUserDialog's report EditText and its cancel and send buttons to the dialog. The
 * constructor looks up the three views in source, routes cancel clicks to onCancel and send clicks
 * to onReport through debouncing listeners, and keeps both buttons so unbind can detach those
 * listeners. unbind undoes all of this once; a second call throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the report text and the cancel and send buttons of ReportUserDialog.
 */
public class ReportUserDialog_ViewBinding<T extends ReportUserDialog> implements Unbinder {
  protected T target;

  /**
   * Held only so that unbind can reach this button and remove the listener set in the constructor.
   */
  private View btnReportCancelView;

  private View btnReportSendView;

  @UiThread
  public ReportUserDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.etReportText = Utils.findRequiredViewAsType(source, R.id.et_report_text, "field 'etReportText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_report_cancel, "method 'onCancel'");
    btnReportCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_report_send, "method 'onReport'");
    btnReportSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReport();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target doubles as the bound flag. It is nulled at the end of unbind, so a repeated call
    // fails here instead of hitting the already nulled button fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etReportText = null;

    // Removing the listeners drops the anonymous listeners, which hold target, so the buttons no
    // longer keep the dialog reachable.
    btnReportCancelView.setOnClickListener(null);
    btnReportCancelView = null;
    btnReportSendView.setOnClickListener(null);
    btnReportSendView = null;

    this.target = null;
  }
}
