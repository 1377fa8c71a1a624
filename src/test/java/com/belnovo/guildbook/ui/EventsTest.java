/*
 * Tests a guild's events calendar against the test server. Guilds and events are created over
 * Parse's REST API, then a member logs in and opens the calendar from the guild wall. The screen
 * is checked for dotted event days, the day's event list, month paging and the create-event form's
 * checks. The calendar library's day cells and arrows are found by walking the view tree by class
 * name, and each cell's date is read through reflection. day() builds dates in the device time
 * zone, and date() sends them to the server in UTC.
 */
package com.belnovo.guildbook.ui;

import static com.belnovo.guildbook.TestServer.click;
import static com.belnovo.guildbook.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.GuildFixtures.User;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** A guild's events calendar, and creating an event. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Ids of the guilds made by the running test, in creation order; tearDown deletes each one on
     * the server.
     */
    private final List<String> guilds = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        GuildFixtures.close();
        for (String id : guilds) {
            TestServer.rest("DELETE", "classes/Guild/" + id, null);
        }
    }

    /** A guild of this test, dropped after it. */
    private String guild(String name, User leader, User... members) throws Exception {
        // The nanoTime suffix gives each run's guild a name of its own. The id just added is the
        // last entry, and that is the one returned.
        guilds.add(GuildFixtures.createGuild(name + " " + System.nanoTime(), 2, leader, members));
        return guilds.get(guilds.size() - 1);
    }

    private static JSONObject pointer(String className, String id) throws Exception {
        // The Parse REST form of a pointer to an object of the given class.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    private static JSONObject date(Calendar c) throws Exception {
        // The Parse REST date form: the instant in UTC with milliseconds and a literal Z. For
        // example, a 21:30 start in a zone two hours ahead of UTC is sent as 19:30 with a Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(c.getTime()));
    }

    /** A day of this month (0) or a later one, at that hour, in the device time zone. */
    private static Calendar day(int months, int dayOfMonth, int hour) {
        // Moving to day 1 before stepping months means the step starts from a day every month has;
        // day(1, 15, 18), for example, is the 15th of next month at 18:00. Seconds and
        // milliseconds keep the current time's values, which is why the saved start time is
        // compared only to the minute.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private static void event(String guildId, User author, String title, Calendar start) throws Exception {
        // Each event lasts one hour from its start and is created straight through REST as the
        // given author, so the app only sees it by loading from the server.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        TestServer.rest("POST", "classes/Event", new JSONObject().put("title", title)
                .put("startTime", date(start)).put("endTime", date(end))
                .put("guild", pointer("Guild", guildId)).put("author", pointer("_User", author.id)));
    }

    /** A member on the guild's wall, then its Events button. */
    private static NavDetailsActivity openCalendar(User member, String guildId) throws Exception {
        // Returns the wall activity, which then holds the calendar views that the other helpers
        // search.
        NavDetailsActivity wall = GuildFixtures.openWall(GuildFixtures.logInAndStart(member, false), guildId);
        View events = wall.findViewById(R.id.btn_events);
        waitFor("the Events button", () -> events.getVisibility() == View.VISIBLE);
        click(events);
        return wall;
    }

    /** The shown views of one of the calendar library's classes, such as DayView cells and DirectionButton arrows. */
    private static List<View> views(View v, String type, List<View> into) {
        // Walks the tree depth first, each parent before its children, so matches come in layout
        // order; the calendar's second DirectionButton is the forward arrow that the month check
        // clicks. Views that are not shown, including those under a hidden parent, are left out.
        if (v.getClass().getSimpleName().equals(type) && v.isShown()) {
            into.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), type, into);
        }
        return into;
    }

    /** The calendar's shown cell for that day, or null. */
    private static TextView cell(NavDetailsActivity screen, Calendar day) throws Exception {
        for (View v : views(screen.findViewById(R.id.events_calendar), "DayView", new ArrayList<>())) {
            // DayView's date is read through reflection and compared as a CalendarDay, which holds
            // only year, month and day, so the hour of the given Calendar does not matter. A day
            // with no shown cell gives null.
            Method date = v.getClass().getMethod("getDate");
            date.setAccessible(true);
            if (date.invoke(v).equals(CalendarDay.from(day))) {
                return (TextView) v;
            }
        }
        return null;
    }

    /** Whether the day's cell carries EventDecorator's dot. */
    private static boolean marked(NavDetailsActivity screen, Calendar day) throws Exception {
        TextView cell = cell(screen, day);
        // EventDecorator's dot is a DotSpan over the cell's text, so a cell with plain text, or no
        // cell at all, counts as unmarked.
        return cell != null && cell.getText() instanceof Spanned && ((Spanned) cell.getText())
                .getSpans(0, cell.getText().length(), DotSpan.class).length > 0;
    }

    private static String text(NavDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Days of this month other than today. */
    private static int otherDay(int skip) {
        // Returns a day of this month that is not today, and a different one for skip 0 and 1. On
        // day 1 they give 2 and 3, on day 2 they give 1 and 3, and on any later day they give 1
        // and 2.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int d = 1 + skip;
        return d >= today ? d + 1 : d;
    }

    @Test
    public void calendarMarksEventDaysListsADayAndChangesMonth() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        String guildId = guild("Events", leader, member);
        // Four events are made. This guild gets one today at 10:00, one on another day at 20:00
        // and one on the 15th of next month at 18:00. A second guild gets one on that other day,
        // which must not be listed here. The free day has no event.
        Calendar today = day(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 10);
        Calendar other = day(0, otherDay(0), 20);
        Calendar free = day(0, otherDay(1), 12);
        Calendar next = day(1, 15, 18);
        event(guildId, leader, "Raid night", today);
        event(guildId, leader, "Boss fight", other);
        event(guildId, leader, "Next month meet", next);
        event(guild("Elsewhere", leader), leader, "Elsewhere", other);

        NavDetailsActivity screen = openCalendar(member, guildId);
        // Today's events are listed without tapping a day.
        waitFor("today's events listed", () -> text(screen, R.id.text_events).contains("Raid night"));
        assertEquals("Today's events", text(screen, R.id.events_title));
        assertFalse(text(screen, R.id.text_events).contains("Boss fight"));
        assertTrue(marked(screen, today));
        assertTrue(marked(screen, other));
        assertFalse(marked(screen, free));
        // An event added while the app is in the background shows when it comes back.
        event(guildId, leader, "Late raid", day(0, today.get(Calendar.DAY_OF_MONTH), 22));
        AppFixtures.leaveAndReturn(screen);
        waitFor("the new event listed", () -> text(screen, R.id.text_events).contains("Late raid"));

        click(cell(screen, other));
        // Each listed event reads as some text, then " : " and its title, followed by a blank
        // line. Removing everything up to " : " and trimming must leave exactly "Boss fight", so
        // the other guild's event on that day is not there.
        assertEquals("Boss fight", text(screen, R.id.text_events).replaceAll(".* : ", "").trim());
        click(cell(screen, free));
        assertEquals("No events on this day", text(screen, R.id.events_title));

        // The second arrow moves to next month, and the list stays empty until a day there is
        // tapped.
        click(views(screen.findViewById(R.id.events_calendar), "DirectionButton", new ArrayList<>()).get(1));
        waitFor("next month's event day marked", () -> marked(screen, next));
        assertEquals("", text(screen, R.id.text_events));
        click(cell(screen, next));
        assertTrue(text(screen, R.id.text_events).endsWith(" : Next month meet\r\n\r\n"));
    }

    /**
     * Opens the picker behind an area and confirms a value. The date dialog takes year, month
     * counted from 0 (so Calendar.MONTH passes as it is) and day. The time dialog takes hour of
     * day and minute.
     */
    private static void pick(NavDetailsActivity screen, int area, int... value) {
        click(screen.findViewById(area));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof DatePickerDialog) {
            ((DatePickerDialog) d).updateDate(value[0], value[1], value[2]);
            click(((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        } else {
            ((TimePickerDialog) d).updateTime(value[0], value[1]);
            click(((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        }
    }

    private static String menu(NavDetailsActivity screen, int item) {
        // Clicks a menu item and runs the main looper's queued tasks so any toast is shown, then
        // returns the latest toast's text. If the click showed no toast, an older toast's text
        // comes back.
        shadowOf(screen).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String create(NavDetailsActivity screen) {
        return menu(screen, R.id.action_create_event);
    }

    @Test
    public void createEventRefusesMissingFieldsThenShowsOnCalendar() throws Exception {
        User leader = GuildFixtures.createUser("Lea");
        User member = GuildFixtures.createUser("Mem");
        String guildId = guild("New event", leader, member);
        NavDetailsActivity screen = openCalendar(member, guildId);
        // Opens the new-event form from the calendar's menu.
        menu(screen, R.id.action_new_event);
        // Only the date of this Calendar is picked. Its hour and minute are set to the chosen
        // start time later, for the server check.
        Calendar day = day(0, otherDay(0), 0);

        // The toasts show the checks run in order: title first, then day, start time, end time,
        // and last that the event ends after it starts.
        assertEquals("Please enter a title", create(screen));
        ((TextView) screen.findViewById(R.id.event_title)).setText("Guild meeting");
        assertEquals("Please choose a day", create(screen));
        Toolbar bar = screen.findViewById(R.id.toolbar);
        // The Up arrow is the toolbar's ImageButton child. With a title typed it asks before
        // leaving, and the negative answer keeps the form and its title.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                click(bar.getChildAt(i)); // Up, with a title typed
            }
        }
        assertEquals("Discard this event?", GuildFixtures.popupText());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Guild meeting", text(screen, R.id.event_title));
        pick(screen, R.id.day_area, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals("Please choose a start time", create(screen));
        pick(screen, R.id.starts_area, 21, 30);
        // The 21:30 pick is shown in 12-hour form.
        assertEquals("9:30 PM", text(screen, R.id.event_start_time));
        assertEquals("Please choose an end time", create(screen));
        pick(screen, R.id.ends_area, 21, 0);
        // An end of 21:00 is before the 21:30 start, so it is refused; 23:00 is then accepted.
        assertEquals("The event must end after it starts", create(screen));
        pick(screen, R.id.ends_area, 23, 0);
        ((TextView) screen.findViewById(R.id.event_notes)).setText("Bring potions");
        create(screen);

        // After saving, the screen is back on the calendar, on the event's day, listing the new
        // event.
        waitFor("the calendar again, on the event's day", () -> screen.findViewById(R.id.events_calendar) != null
                && text(screen, R.id.text_events).contains("Guild meeting"));
        assertTrue(marked(screen, day));
        JSONObject where = new JSONObject().put("guild", pointer("Guild", guildId));
        // The where clause is URL-encoded JSON, and the guild must now hold exactly one event.
        JSONArray saved = new JSONObject(TestServer.rest("GET", "classes/Event?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null)).getJSONArray("results");
        assertEquals(1, saved.length());
        day.set(Calendar.HOUR_OF_DAY, 21);
        day.set(Calendar.MINUTE, 30);
        // Cutting both ISO strings to 16 characters, yyyy-MM-ddTHH:mm, compares them to the
        // minute, because the seconds from day() are the current ones.
        assertEquals(date(day).getString("iso").substring(0, 16), saved.getJSONObject(0)
                .getJSONObject("startTime").getString("iso").substring(0, 16));
        // The event's author is the member who made it, and the notes field is saved as its
        // description.
        assertEquals(member.id, saved.getJSONObject(0).getJSONObject("author").getString("objectId"));
        assertEquals("Bring potions", saved.getJSONObject(0).getString("description"));
    }
}
