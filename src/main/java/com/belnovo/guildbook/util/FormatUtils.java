/*
 * Turns model objects, dates, counts and call states into display strings for the UI. The methods
 * are static and share no state. formatGuildNameGameTitle builds on capWords, and
 * formatChatMessageTime builds on thisWeek. The date helpers compare against the current clock and
 * default time zone on each call, so the same input can give different text later. Most methods
 * return an empty string or a fixed fallback on null input. The count labels use singular or
 * plural string resources when given a Context, and hard-coded English otherwise.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParselableUser;
import com.parse.ParseUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {
    public static final String TAG = FormatUtils.class.getSimpleName();

    /**
     * Format Guild name and game title string
     *
     * @param guild DBGuild object
     * @return Guild name with the first letter of each word capitalized, followed by the game title in parentheses
     */
    public static String formatGuildNameGameTitle(DBGuild guild) {
        // A null guild yields an empty string. Only the name is capitalized and the game title is
        // appended unchanged, e.g. name "iron wolves" with title "Rift" gives "Iron Wolves
        // (Rift)".
        return (guild != null) ? capWords(guild.getName()) + " (" + guild.getGameTitle() + ")" : "";
    }

    /**
     * Capitalize first letter of each word
     *
     * @param text Any text in English
     * @return String with the first letter of each word capitalized, e.g. english text -> English Text
     */
    public static String capWords(String text) {
        String result = "";
        if (text != null) {

            // Splitting is on single spaces only, so tabs and other whitespace stay inside a word.
            // Consecutive spaces produce empty tokens, which skip both branches below but still
            // get a trailing space, so "a  b" becomes "A  B" with the double space kept.
            String[] words = text.split(" ");

            for (int i = 0; i < words.length; i++) {
                // Only the first character is uppercased and the rest is left as is, so "mcDONALD"
                // becomes "McDONALD". toUpperCase uses the default locale.
                if (words[i].length() > 1) {
                    words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1);
                } else if (words[i].length() > 0) {
                    words[i] = words[i].toUpperCase();
                }
                // Every word gets a trailing space, which the trim below removes along with any
                // leading spaces from leading empty tokens, e.g. "  a" gives "A".
                result += words[i] + " ";
            }

            result = result.trim();
        }

        return result;
    }

    /**
     * Format user full name
     *
     * @param user Parselable User
     * @return Full user name string in format First Name first
     */
    public static String getFullName(ParselableUser user) {
        // The first and last name fields are joined with one space, first name first.
        return (user != null) ? user.firstName + " " + user.lastName : "";
    }

    /**
     * Format user full name
     *
     * @param parseUser Parse User
     * @return Full user name string in format First Name first
     */
    public static String getFullName(ParseUser parseUser) {
        // Reads the "firstName" and "lastName" keys stored on the Parse user object.
        return (parseUser != null) ? parseUser.getString("firstName") + " " + parseUser.getString("lastName") : "";
    }

    /**
     * Reads the user's "timezone" ID, e.g. "America/New_York", and formats its short standard-time
     * name in US English, e.g. "EST", into the timezone_label resource. Because daylight is passed
     * as false, the standard name is shown even in summer. TimeZone.getTimeZone maps unrecognized
     * IDs to GMT, so an unknown ID produces a GMT label rather than an empty string.
     */
    public static String getTimezoneLabel(ParseUser user, Context context) {
        if (user != null && context != null) {
            String stringTZ = user.getString("timezone");
            if (stringTZ != null) {
                TimeZone tz = TimeZone.getTimeZone(stringTZ);
                if (tz != null) {
                    String stringTimeZone = tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
                    return context.getString(R.string.timezone_label, stringTimeZone);
                }
            }
        }

        return "";
    }

    /**
     * Same steps as the ParseUser overload, but the timezone ID comes from DBUser.getTimezone().
     */
    public static String getTimezoneLabel(DBUser user, Context context) {
        if (user != null && context != null) {
            String stringTZ = user.getTimezone();
            if (stringTZ != null) {
                TimeZone tz = TimeZone.getTimeZone(stringTZ);
                if (tz != null) {
                    String stringTimeZone = tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
                    return context.getString(R.string.timezone_label, stringTimeZone);
                }
            }
        }

        return "";
    }

    /**
     * Format user full name
     *
     * @param user DBUser
     * @return Full user name string in format First Name first
     */
    public static String getFullName(DBUser user) {
        return (user != null) ? user.getFirstName() + " " + user.getLastName() : "";
    }

    /**
     * Format post creation date
     *
     * @param context Application Context
     * @param date    Post creation date
     * @return Post date string in corresponding format: minutes ago, today or yesterday with time, days ago with time, or months ago
     */
    public static String formatPostDate(Context context, Date date) {
        String result = "";

        if (date != null && context != null) {
            Date now = new Date();

            // Elapsed time since the post, measured against the device clock. A date in the future
            // makes this negative, so it falls into the first branch.
            long millis = now.getTime() - date.getTime();

            String pattern;

            // Under one hour the minutes are truncated, e.g. 150,000 ms gives 2 and mins_ago,
            // while anything under 60 seconds gives 0 and just_now.
            if (millis < DateUtils.HOUR_IN_MILLIS) {
                int minutes = (int) (millis / DateUtils.MINUTE_IN_MILLIS);
                if (minutes == 1) {
                    result = context.getString(R.string.min_ago, minutes);
                } else if (minutes == 0) {
                    result = context.getString(R.string.just_now);
                } else {
                    result = context.getString(R.string.mins_ago, minutes);
                }
            } else if (millis / DateUtils.SECOND_IN_MILLIS < 2592000L) {
                // This branch covers at least an hour and under 2,592,000 seconds (30 days). Days
                // come from elapsed milliseconds, not calendar dates. So "today" means under 24
                // hours and "yesterday" means 24 to 48 hours, e.g. a post made 30 hours ago gives
                // days 1 even if it is two calendar days back.
                int days = (int) (millis / DateUtils.DAY_IN_MILLIS);
                if (days == 1) {
                    pattern = "h:mm a";
                    // No locale is passed, so the default locale decides the AM/PM text. The
                    // pattern gives 12-hour time such as "3:05 PM".
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    String dateFormatted = format.format(date);
                    result = context.getString(R.string.time_format_yesterday, dateFormatted);
                } else if (days == 0) {
                    pattern = "h:mm a";
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    String dateFormatted = format.format(date);
                    result = context.getString(R.string.time_format_today, dateFormatted);
                } else {
                    pattern = "h:mm a";
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    String dateFormatted = format.format(date);
                    // The format takes both the day count and the time, e.g. 5 days at "9:10 AM".
                    result = context.getString(R.string.time_format_few_days_ago, days, dateFormatted);
                }
            } else {
                // 30 days in seconds
                long secInMonth = 2592000L;
                // Months are whole 30-day blocks, truncated, and always at least 1 here. For
                // example, 65 days is 5,616,000 s, divided by 2,592,000 gives 2, so
                // time_format_months is used.
                long months = (millis / DateUtils.SECOND_IN_MILLIS) / secInMonth;
                if (months == 1) {
                    result = context.getString(R.string.time_format_month, months);
                } else {
                    result = context.getString(R.string.time_format_months, months);
                }
            }
        }

        return result;
    }

    /**
     * Only a count of exactly 1 takes the singular resource; 0 and negative counts use the plural.
     * Without a Context the label is hard-coded English, e.g. 3 gives "3 Members". The other
     * count-label methods below follow the same rule.
     */
    public static String getMembersCountLabel(int count, Context context) {
        String result;
        if (context != null) {
            result = count == 1 ? context.getString(R.string.member_count, count) : context.getString(R.string.members_template, count);
        } else {
            result = count + ((count == 1) ? " Member" : " Members");
        }
        return result;
    }

    public static String getGuildsCountLabel(int count, Context context) {
        String result;
        if (context != null) {
            result = count == 1 ? context.getString(R.string.guild_count, count) : context.getString(R.string.guilds_count, count);
        } else {
            result = count + ((count == 1) ? " Guild" : " Guilds");
        }
        return result;
    }

    public static String getLikesCountLabel(int count, Context context) {
        String result;
        if (context != null) {
            result = count == 1 ? context.getString(R.string.like_count, count) : context.getString(R.string.likes_count, count);
        } else {
            result = count + ((count == 1) ? " Like" : " Likes");
        }
        return result;
    }

    public static String getCommentsCountLabel(int count, Context context) {
        String result;
        if (context != null) {
            result = count == 1 ? context.getString(R.string.comment_count, count) : context.getString(R.string.comments_count, count);
        } else {
            result = count + ((count == 1) ? " Comment" : " Comments");
        }
        return result;
    }

    public static String getSharesCountLabel(int count, Context context) {
        String result;
        if (context != null) {
            result = count == 1 ? context.getString(R.string.share_count, count) : context.getString(R.string.shares_count, count);
        } else {
            result = count + ((count == 1) ? " Share" : " Shares");
        }
        return result;
    }

    public static String formatDialogTime(Date date) {
        String result;
        if (date != null) {
            SimpleDateFormat format;
            // Today's day, month and year are read before setTime below, which reuses and
            // overwrites the same Calendar with the message date.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentYear = calendar.get(Calendar.YEAR);

            calendar.setTime(date);

            int messageDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int messageMonth = calendar.get(Calendar.MONTH);
            int messageYear = calendar.get(Calendar.YEAR);
            // Any difference in calendar day shows a short date such as "Mar 5", with no year even
            // for older years. A message from today shows its time, such as "3:05 PM".
            if (currentDayOfMonth != messageDayOfMonth || currentMonth != messageMonth || currentYear != messageYear) {
                format = new SimpleDateFormat("MMM d", Locale.US);
            } else {
                format = new SimpleDateFormat("h:mm a", Locale.US);
            }
            result = format.format(date);
        } else {
            result = "";
        }

        return result;
    }

    public static String formatChatMessageTime(Date date) {
        String result;
        if (date != null) {
            SimpleDateFormat format;

            // Checks run in order: today shows only the time, the current week shows weekday and
            // time such as "Tue 9:15 AM", and anything older shows month, day and time.
            if (DateUtils.isToday(date.getTime())) {
                format = new SimpleDateFormat("h:mm a", Locale.US);
            } else if (thisWeek(date)) {
                format = new SimpleDateFormat("EEE h:mm a", Locale.US);
            } else {
                format = new SimpleDateFormat("MMM d h:mm a", Locale.US);
            }

            result = format.format(date);
        } else {
            result = "";
        }

        return result;
    }

    public static boolean thisWeek(Date date) {
        // WEEK_OF_YEAR follows the default locale's calendar rules, including its first day of the
        // week. A date later in the current week also counts.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);

        // Current week and year are captured first because setTime replaces the calendar's time
        // with the given date.
        calendar.setTime(date);

        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        return currentWeek == week && currentYear == year;
    }

    public static int getNotificationIcon() {
        //notification icon
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        // On Lollipop and later the badge mask drawable is returned; earlier versions get the
        // launcher mipmap.
        return useWhiteIcon ? R.drawable.app_badge_mask : R.mipmap.ic_launcher;
    }

    public static String getUserReadableConnectionState(QBRTCTypes.QBRTCConnectionState state) {
        // A null state, or a value not matched below, keeps this "Unknown" default. The labels are
        // hard-coded English rather than string resources.
        String ufState = "Unknown";
        if (state != null) {

            switch (state) {
                case QB_RTC_CONNECTION_CLOSED:
                    ufState = "Closed";
                    break;
                case QB_RTC_CONNECTION_CHECKING:
                    ufState = "Checking...";
                    break;
                case QB_RTC_CONNECTION_CONNECTED:
                    ufState = "Connected";
                    break;
                case QB_RTC_CONNECTION_CONNECTING:
                    ufState = "Connecting...";
                    break;
                case QB_RTC_CONNECTION_DISCONNECT_TIMEOUT:
                    ufState = "Timed out";
                    break;
                case QB_RTC_CONNECTION_DISCONNECTED:
                    ufState = "Disconnected";
                    break;
                case QB_RTC_CONNECTION_ERROR:
                    ufState = "Error";
                    break;
                case QB_RTC_CONNECTION_FAILED:
                    ufState = "Failed";
                    break;
                case QB_RTC_CONNECTION_HANG_UP:
                    ufState = "Hang up";
                    break;
                case QB_RTC_CONNECTION_NEW:
                    ufState = "New...";
                    break;
                case QB_RTC_CONNECTION_UNKNOWN:
                    ufState = "Unknown";
                    break;
                case QB_RTC_CONNECTION_WAIT:
                    ufState = "Wait...";
                    break;
                case QB_RTC_CONNECTION_PENDING:
                    ufState = "Pending...";
                    break;
                case QB_RTC_CONNECTION_REJECT:
                    ufState = "Rejected";
                    break;
                case QB_RTC_CONNECTION_NOT_ANSWER:
                    ufState = "Not answered";
                    break;
                case QB_RTC_CONNECTION_NOT_OFFER:
                    ufState = "Not offered";
                    break;
            }
        }
        return ufState;
    }

    public static String readState(QBRTCSession.QBRTCSessionState state) {
        String str = "Unknown";
        // States are matched with an equals chain. QB_RTC_SESSION_UNKNOWN maps to "Unknown_",
        // which stays distinct from the "Unknown" default returned for unmatched values.
        if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE)) {
            str = "Active";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSE)) {
            str = "Close";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_GATHERING)) {
            str = "Gathering";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_HANG_UP)) {
            str = "Hang up";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW)) {
            str = "New";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_REJECTED)) {
            str = "Rejected";
        } else if (state.equals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_UNKNOWN)) {
            str = "Unknown_";
        }
        return str;
    }
}
