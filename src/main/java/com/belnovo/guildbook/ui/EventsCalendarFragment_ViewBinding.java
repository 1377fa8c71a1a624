/*
 * Binds the calendar, event list and title views into EventsCalendarFragment after the base
 * bottom-bar binding, and nulls those three fields again in unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class EventsCalendarFragment_ViewBinding<T extends EventsCalendarFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public EventsCalendarFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.mCalendar = Utils.findRequiredViewAsType(source, R.id.events_calendar, "field 'mCalendar'", MaterialCalendarView.class);
    target.mEventsList = Utils.findRequiredViewAsType(source, R.id.text_events, "field 'mEventsList'", TextView.class);
    target.mEventsTitle = Utils.findRequiredViewAsType(source, R.id.events_title, "field 'mEventsTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    // A local copy keeps the fragment reference usable after super.unbind() runs.
    T target = this.target;

    super.unbind();

    target.mCalendar = null;
    target.mEventsList = null;
    target.mEventsTitle = null;
  }
}
