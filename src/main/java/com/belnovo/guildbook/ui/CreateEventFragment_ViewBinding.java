/*
 * Binds a CreateEventFragment's views. The constructor first lets the BottomBarDetailsFragment
 * binding fill the inherited fields. It then looks up six input views into the target's fields and
 * attaches debounced click listeners to three areas, which call the fragment's day, start-time and
 * end-time handlers. The three clicked views are kept in fields so that unbind can later detach
 * their listeners. unbind clears the target's view fields as well, so the fragment stops
 * referencing the torn-down layout.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class CreateEventFragment_ViewBinding<T extends CreateEventFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View view2131689783;

  private View view2131689786;

  private View view2131689789;

  @UiThread
  public CreateEventFragment_ViewBinding(final T target, View source) {
    super(target, source);

    // A required lookup fails when the id is absent or the view has another type; the quoted text
    // names the field in that failure message.
    target.etTitle = Utils.findRequiredViewAsType(source, R.id.event_title, "field 'etTitle'", TextInputEditText.class);
    target.etDay = Utils.findRequiredViewAsType(source, R.id.event_day, "field 'etDay'", TextInputEditText.class);
    target.wrapperDay = Utils.findRequiredViewAsType(source, R.id.wrapper_day, "field 'wrapperDay'", TextInputLayout.class);
    target.etStartTime = Utils.findRequiredViewAsType(source, R.id.event_start_time, "field 'etStartTime'", TextInputEditText.class);
    target.etEndTime = Utils.findRequiredViewAsType(source, R.id.event_end_time, "field 'etEndTime'", TextInputEditText.class);
    target.etNotes = Utils.findRequiredViewAsType(source, R.id.event_notes, "field 'etNotes'", TextInputEditText.class);
    // One local variable is reused for all three click areas; each view is copied into its own
    // field before the next lookup overwrites it.
    View view;
    view = Utils.findRequiredView(source, R.id.day_area, "method 'onChooseDay'");
    view2131689783 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseDay();
      }
    });
    view = Utils.findRequiredView(source, R.id.starts_area, "method 'onChooseStartTime'");
    view2131689786 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseStartTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.ends_area, "method 'onChooseEndTime'");
    view2131689789 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseEndTime();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is held in a local before super.unbind() runs, so the field clears below still
    // reach the fragment.
    T target = this.target;

    super.unbind();

    target.etTitle = null;
    target.etDay = null;
    target.wrapperDay = null;
    target.etStartTime = null;
    target.etEndTime = null;
    target.etNotes = null;

    // Each stored view loses its listener and then its reference, which undoes the three
    // setOnClickListener calls made in the constructor.
    view2131689783.setOnClickListener(null);
    view2131689783 = null;
    view2131689786.setOnClickListener(null);
    view2131689786 = null;
    view2131689789.setOnClickListener(null);
    view2131689789 = null;
  }
}
