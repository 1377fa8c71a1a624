/*
 * Shows a month calendar for one guild, loads that month's events from Parse, marks the days that
 * have events and lists the events of the selected day. The guild arrives in the fragment
 * arguments; loadEvents queries the whole visible month and, in its callback, decorates the
 * calendar and selects mSelectedDate when it lies in the current real month. The selection and
 * month-change listeners and onResume feed loadEvents and displayEventsForDate. mSelectedDate and
 * dateWasChangedExternally are static, so setSelectedDate can steer the next month change without
 * an instance. onPause parks the date in mPausedDate and onResume restores it unless a new one was
 * set meanwhile.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseEvent;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.EventDecorator;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventsCalendarFragment extends BottomBarDetailsFragment {
    @BindView(R.id.events_calendar)
    MaterialCalendarView mCalendar;
    @BindView(R.id.text_events)
    TextView mEventsList;
    @BindView(R.id.events_title)
    TextView mEventsTitle;
    private DBGuild mSelectedGuild;
    private List<ParseEvent> mEvents;
    /**
     * Set by setSelectedDate and consumed by the next month change, which then keeps the given
     * date instead of picking one itself.
     */
    private static boolean dateWasChangedExternally = false;
    private static Date mSelectedDate;
    /**
     * Holds the selected date while paused; onResume uses it only if mSelectedDate is still null.
     */
    private Date mPausedDate;

    public static void setSelectedDate(Date date) {
        mSelectedDate = date;
        dateWasChangedExternally = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without a guild, loadEvents returns at once, so the calendar stays undecorated and no
        // events are listed.
        if (args != null && args.containsKey("extraGuild")) {
            mSelectedGuild = args.getParcelable("extraGuild");
        }
        setHasOptionsMenu(true);
        // Starts on the current moment, replacing any date set through setSelectedDate before this
        // instance was created.
        mSelectedDate = new Date();
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_events_calendar, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setTitle(R.string.events);
            }
        }
        mCalendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget,
                                       @NonNull CalendarDay date,
                                       boolean selected) {
                // The date is stored even on deselection, so a later reload still centres the
                // calendar on it.
                mSelectedDate = date.getDate();
                if (selected) {
                    displayEventsForDate(date.getDate());
                } else {
                    mEventsTitle.setText("");
                    mEventsList.setText("");
                }
            }
        });
        mCalendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Without an external date, a swipe to the current real month picks today and any
                // other month picks the date the widget reports. For example, swiping back to this
                // month selects today rather than that month's reported day.
                if (!dateWasChangedExternally) {
                    if (areOnSameMonth(new Date(), date.getDate())) {
                        mSelectedDate = new Date();
                    } else {
                        mSelectedDate = date.getDate();
                    }
                }
                // The flag is cleared after one month change, so only the first change after
                // setSelectedDate keeps the external date.
                dateWasChangedExternally = false;
                loadEvents(date);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection is cleared first; loadEvents sets it again once events arrive.
        mCalendar.clearSelection();
        if (mSelectedDate == null) {
            // A date set through setSelectedDate while paused is not null here, so it wins over
            // the parked one.
            mSelectedDate = mPausedDate;
        }
        loadEvents(CalendarDay.from(mSelectedDate));
    }

    @Override
    public void onPause() {
        mPausedDate = mSelectedDate;
        // Nulling the shared date lets onResume tell whether something set a new date during the
        // pause.
        mSelectedDate = null;
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.events, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_new_event) {
            Bundle args = new Bundle();
            // The create-event screen gets the same guild and is added to the back stack, so back
            // returns here.
            args.putParcelable("extraGuild", mSelectedGuild);
            mCallback.showFragment(CreateEventFragment.class.getName(), args, true);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void loadEvents(CalendarDay date) {
        // Both the guild and the day are needed; a null in either skips the query.
        if (mSelectedGuild == null || date == null) return;

        // The range spans the whole month of the given day: day 1 reset to start of day, through
        // the last day reset to end of day. For a 30-day month getActualMaximum gives 30, so the
        // range ends at the end of day 30.
        int month = date.getMonth();
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.YEAR, date.getYear());
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date startDate = Utils.resetDateToStartOfDay(cal.getTime());
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        Date endDate = Utils.resetDateToEndOfDay(cal.getTime());

        ParseClient client = ParseClient.getInstance();
        // Builds a guild reference from the stored object id without fetching it, which is enough
        // for the query.
        ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
        client.loadEventsForDate(guild, startDate, endDate, new FindCallback<ParseEvent>() {
            @Override
            public void done(List<ParseEvent> objects, ParseException e) {
                Context ctx = getActivity();
                // The callback can arrive after the fragment has left its activity or lost its
                // views, so results are applied only while both still exist.
                if (e == null && ctx != null && mCalendar != null) {
                    // Stored even when null or empty, so displayEventsForDate then shows no events
                    // or a blank list.
                    mEvents = objects;
                    if (objects != null && objects.size() > 0) {
                        ArrayList<CalendarDay> dates = new ArrayList<>();
                        for (ParseEvent event : objects) {
                            // Each event marks the day of its start time; the end time plays no
                            // part in the markers.
                            dates.add(CalendarDay.from(event.getStartTime()));
                        }
                        int eventColor = getResources().getColor(R.color.red);
                        mCalendar.addDecorator(new EventDecorator(eventColor, dates));
                    }
                    mCalendar.clearSelection();
                    if (mSelectedDate != null) {
                        // The selected day is highlighted and listed only when it lies in the
                        // current real month; in other months the text is cleared but the view
                        // still moves to that month.
                        if (areOnSameMonth(new Date(), mSelectedDate)) {
                            mCalendar.setDateSelected(CalendarDay.from(mSelectedDate), true);
                            displayEventsForDate(mSelectedDate);
                        } else {
                            mEventsTitle.setText("");
                            mEventsList.setText("");
                        }
                        mCalendar.setCurrentDate(CalendarDay.from(mSelectedDate));
                    }
                } else if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void displayEventsForDate(Date date) {
        if (mEvents != null) {
            // An event belongs to a day by its start time only, so one that runs past midnight is
            // listed only on its first day.
            ArrayList<ParseEvent> dailyEvents = new ArrayList<>();
            for (ParseEvent event : mEvents) {
                Date d = event.getStartTime();
                if (Utils.areOnSameDay(d, date)) {
                    dailyEvents.add(event);
                }
            }
            if (dailyEvents.size() > 0) {
                mEventsTitle.setText(R.string.todays_events);
                mEventsList.setText("");
                // Times use the locale's short time style, giving lines like "start - end : title"
                // separated by a blank line.
                DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                for (ParseEvent event : dailyEvents) {
                    String desc = sdf.format(event.getStartTime()) + " - " + sdf.format(event.getEndTime()) + " : " + event.getTitle();
                    mEventsList.append(desc + "\r\n\r\n");
                }
            } else {
                mEventsTitle.setText(R.string.no_events);
                mEventsList.setText("");
            }
        } else {
            // With no loaded events the title and list are blanked rather than showing the
            // no-events text.
            mEventsTitle.setText("");
            mEventsList.setText("");
        }
    }

    /**
     * Compares both year and month in the default time zone, so the same month in different years
     * is not a match.
     */
    private boolean areOnSameMonth(Date date1, Date date2) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date1);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        calendar.setTime(date2);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);

        return month1 == month2 && year1 == year2;
    }
}
