/*
 * Collects a title, a day, a start and end time and optional notes for a new event in the guild
 * passed in the arguments, then saves it as a ParseEvent. The day and time fields cannot be typed
 * into; they are filled as text by date and time pickers, and the create menu action reads that
 * text back through the same formatters in allDataValid, which fills the title, startDate, endDate
 * and notes fields. saveEvent depends on those fields, so it must run only after allDataValid has
 * returned true. A successful save marks the event's start as the calendar's selected date and
 * leaves the screen; a failed one keeps the form open and shows the error.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseEvent;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CreateEventFragment extends BottomBarDetailsFragment {
    /**
     * Bound in onCreateView by ButterKnife.bind, so these are null before the view exists.
     */
    @BindView(R.id.event_title)
    TextInputEditText etTitle;
    @BindView(R.id.event_day)
    TextInputEditText etDay;
    @BindView(R.id.event_start_time)
    TextInputEditText etStartTime;
    @BindView(R.id.event_end_time)
    TextInputEditText etEndTime;
    @BindView(R.id.event_notes)
    TextInputEditText etNotes;
    @BindView(R.id.wrapper_day)
    TextInputLayout wrapperDay;

    private DatePickerDialog dayPicker;
    private TimePickerDialog startTimePicker;
    private TimePickerDialog endTimePicker;

    /**
     * Taken from the "extraGuild" argument; when absent, saveEvent does nothing.
     */
    private DBGuild mSelectedGuild;

    /**
     * The same US-locale formatters write picker results into the fields and parse them back, so
     * the text always round-trips; a SHORT US time for 19:30 is "7:30 PM".
     */
    private DateFormat dayFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
    private DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

    /**
     * Filled only by allDataValid and read by saveEvent and its callback.
     */
    private String title;
    private Date startDate;
    private Date endDate;
    private String notes;

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("extraGuild")) {
                mSelectedGuild = args.getParcelable("extraGuild");
            }
        }
        // Without this, onCreateOptionsMenu is not called and the create action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_event, container, false);
        ButterKnife.bind(this, root);
        setupBottomBar();
        AppCompatActivity ctx = (AppCompatActivity) getActivity();
        if (ctx != null) {
            ActionBar ab = ctx.getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.create_event);
            }
        }
        // Removing the key listeners leaves only the pickers able to set these fields, which keeps
        // their text in the format the formatters parse.
        etDay.setKeyListener(null);
        etStartTime.setKeyListener(null);
        etEndTime.setKeyListener(null);

        return root;
    }

    /**
     * Only title, day, start and end are checked; text in notes alone does not trigger the
     * confirmation, so leaving with only notes filled skips the dialog.
     */
    public void showConfirmationIfNeeded() {
        String title = etTitle.getText().toString().trim();
        String day = etDay.getText().toString().trim();
        String start = etStartTime.getText().toString().trim();
        String end = etEndTime.getText().toString().trim();

        if (title.length() > 0 || day.length() > 0 || start.length() > 0 || end.length() > 0) {

            new AlertDialog.Builder(getActivity(), R.style.dialog_light)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.sure_cancel)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();
        } else {
            hideKeyboard();
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_event, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The create action reports the item as handled even when validation fails.
        boolean returnVal = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_create_event:
                // Check parameters and, if all are valid, save the event in the DB
                hideKeyboard();
                // allDataValid must run first; it stores the values saveEvent uses.
                if (allDataValid()) {
                    saveEvent();
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @OnClick(R.id.day_area)
    public void onChooseDay() {
        hideKeyboard();
        // Opens at today's date in the device's time zone.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        dayPicker = new DatePickerDialog(getActivity(), R.style.LightThemeDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A fresh Calendar keeps the current time of day; only the date part reaches the
                // text through the MEDIUM date formatter, and the picker's zero-based month
                // matches Calendar's.
                Calendar cl = Calendar.getInstance();
                cl.set(year, month, dayOfMonth);
                etDay.setText(dayFormatter.format(cl.getTime()));
                hideKeyboard();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dayPicker.show();
    }

    @OnClick(R.id.starts_area)
    public void onChooseStartTime() {
        hideKeyboard();
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        startTimePicker = new TimePickerDialog(getActivity(), R.style.LightThemeDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute are set; the formatter drops the date, so the stored text
                // carries just the time.
                Calendar cl = Calendar.getInstance();
                cl.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cl.set(Calendar.MINUTE, minute);
                etStartTime.setText(timeFormatter.format(cl.getTime()));
                hideKeyboard();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        startTimePicker.show();
    }

    @OnClick(R.id.ends_area)
    public void onChooseEndTime() {
        hideKeyboard();
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        endTimePicker = new TimePickerDialog(getActivity(), R.style.LightThemeDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar cl = Calendar.getInstance();
                cl.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cl.set(Calendar.MINUTE, minute);
                etEndTime.setText(timeFormatter.format(cl.getTime()));
                hideKeyboard();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        endTimePicker.show();
    }

    /**
     * Each field is passed because the one holding focus is not tracked.
     */
    private void hideKeyboard() {
        Utils.hideSoftKeyboard(getActivity(), etTitle);
        Utils.hideSoftKeyboard(getActivity(), etDay);
        Utils.hideSoftKeyboard(getActivity(), etStartTime);
        Utils.hideSoftKeyboard(getActivity(), etEndTime);
        Utils.hideSoftKeyboard(getActivity(), etNotes);
    }

    private void saveEvent() {
        // If validation never ran or no guild was given, nothing happens and the user gets no
        // message.
        if (title != null && startDate != null && endDate != null && mSelectedGuild != null) {
            ParseEvent eventToSave = new ParseEvent();
            eventToSave.setAuthor(ParseUser.getCurrentUser());
            eventToSave.setTitle(title);
            eventToSave.setStartTime(startDate);
            eventToSave.setEndTime(endDate);
            // The event stores the guild by its object id, not the guild object.
            eventToSave.setGuild(mSelectedGuild.getObjectId());
            // An empty notes string leaves the description unset.
            if (notes != null && !notes.equals("")) {
                eventToSave.setDescription(notes);
            }
            eventToSave.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        EventsCalendarFragment.setSelectedDate(startDate);
                        // getActivity is null once the fragment is detached, so both branches
                        // check before using it.
                        Activity act = getActivity();
                        if (act != null) {
                            act.onBackPressed();
                        }
                    } else {
                        // On failure the user stays on the form and is shown the error.
                        e.printStackTrace();
                        Activity act = getActivity();
                        if (act != null) {
                            new AlertDialog.Builder(act, R.style.dialog_light)
                                    .setTitle(R.string.oops)
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(R.string.okay, null)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    private boolean allDataValid() {
        // Checks run in order title, day, start, end, then ordering; the first failure shows its
        // toast and the method returns false, though title and the earlier values stay stored.
        boolean dataValid = false;
        title = etTitle.getText().toString();
        if (title.trim().equals("")) {
            Utils.showShortToast(getActivity(), R.string.err_empty_title);
        } else {
            String day = etDay.getText().toString();
            if (day.trim().equals("")) {
                Utils.showShortToast(getActivity(), R.string.err_empty_day);
            } else {
                Date dayDate = null;
                try {
                    // A text that does not parse leaves dayDate null, which shows the wrong-day
                    // toast and skips the rest.
                    dayDate = dayFormatter.parse(day);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                    Utils.showShortToast(getActivity(), R.string.err_wrong_day);
                }
                if (dayDate != null) {
                    String start = etStartTime.getText().toString();
                    if (start.trim().equals("")) {
                        Utils.showShortToast(getActivity(), R.string.err_empty_start_time);
                    } else {
                        Date startTime;
                        try {
                            // Parsing yields a time on an arbitrary day; only its hour and minute
                            // are used below.
                            startTime = timeFormatter.parse(start);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                            startTime = null;
                            Utils.showShortToast(getActivity(), R.string.err_wrong_start_time);
                        }
                        if (startTime != null) {
                            String end = etEndTime.getText().toString();
                            if (end.trim().equals("")) {
                                Utils.showShortToast(getActivity(), R.string.err_empty_end_time);
                            } else {
                                Date endTime;
                                try {
                                    endTime = timeFormatter.parse(end);
                                } catch (java.text.ParseException e) {
                                    e.printStackTrace();
                                    endTime = null;
                                    Utils.showShortToast(getActivity(), R.string.err_wrong_end_time);
                                }
                                if (endTime != null) {

                                    // Start and end are built on one Calendar holding the chosen
                                    // day, copying only hour and minute from the parsed times; the
                                    // parsed day is at midnight, so seconds stay zero.
                                    Calendar startCal = Calendar.getInstance(TimeZone.getDefault());
                                    startCal.setTime(startTime);
                                    Calendar endCal = Calendar.getInstance(TimeZone.getDefault());
                                    endCal.setTime(endTime);
                                    Calendar dayCal = Calendar.getInstance(TimeZone.getDefault());
                                    dayCal.setTime(dayDate);

                                    // For a chosen day with start "7:30 PM" and end "9:00 PM",
                                    // startDate becomes 19:30 and endDate 21:00 of that day.
                                    dayCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
                                    dayCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
                                    startDate = dayCal.getTime();
                                    dayCal.set(Calendar.HOUR_OF_DAY, endCal.get(Calendar.HOUR_OF_DAY));
                                    dayCal.set(Calendar.MINUTE, endCal.get(Calendar.MINUTE));
                                    endDate = dayCal.getTime();

                                    // Notes are read before the time check, so they stay stored
                                    // even when the times are rejected.
                                    notes = etNotes.getText().toString();

                                    // Both times fall on the same day, so the end must be strictly
                                    // later; equal times fail, and so does start 23:00 with end
                                    // 01:00, since the end is not moved to the next day.
                                    if (!endDate.after(startDate)) {
                                        Utils.showShortToast(getActivity(), R.string.err_time);
                                    } else {
                                        dataValid = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return dataValid;
    }
}
