/*
 * Gathers static helpers used across the app: user messages (toasts, dialogs, and a network check
 * that toasts on failure), input validation, date and string conversions, file and media handling,
 * and conversion of Parse users and posts into ContentValues rows for the local DBManager. Many
 * helpers return null, false or an empty value when given null. getCVForPost builds on
 * getCVForUser and writes the author through DBManager before filling the post row.
 * getGuildChatName and parseGuildChatName form a matched pair, and logout chains a background
 * cleanup, a Parse sign-out and a return to SplashActivity. The class holds no state beyond its
 * two constant fields.
 */
package com.belnovo.guildbook.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.SplashActivity;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ottoevents.ChatSignOutEvent;
import com.belnovo.guildbook.ottoevents.UserLogoutEvent;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.squareup.otto.Bus;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Helper class contains a few useful self-explained methods
 */
public class Utils {

    /**
     * Log tag shared by every Log call in this class, taken from the class's simple name.
     */
    private static final String TAG = Utils.class.getSimpleName();
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Helper method to show short toast
     *
     * @param context
     * @param message
     */
    public static void showShortToast(Context context, int message) {

        // A null context makes this a no-op. The int is a string resource id, not a number to
        // display.
        if (context != null) {

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Helper method to show short toast
     *
     * @param context
     * @param message
     */
    public static void showShortToast(Context context, String message) {

        // Follows the same null rule as the resource-id overload, but shows the text as given.
        if (context != null) {

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Helper method to check internet connection
     *
     * @param context
     * @return
     */
    public static boolean isInternetAvailable(Context context) {

        // Returns false both for a null context and when there is no active network. Only the
        // second case shows the err_no_internet toast.
        boolean result = false;

        if (context != null) {

            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                // A network that is still connecting counts as available here.
                result = networkInfo.isConnectedOrConnecting();
            }
            // If there's no connectivity, show a toast
            if (!result) {
                showShortToast(context, R.string.err_no_internet);
            }
        }
        return result;
    }

    /**
     * Inverse of getSpinnerPositionFromAge with an offset of one: position 1 maps to 18, position
     * 5 to 22, and position 0 to 17.
     */
    public static int getAgeFromSpinnerPosition(int position) {

        return 18 + position - 1;
    }

    /**
     * Ages of 18 and up map to age − 17, so 18 gives 1 and 25 gives 8. Any age of 17 or below
     * clamps to position 0, and getAgeFromSpinnerPosition(0) turns that back into 17.
     */
    public static int getSpinnerPositionFromAge(int age) {

        return Math.max(0, age - 18 + 1);
    }

    /**
     * Check if the string is alphanumeric
     *
     * @param str
     * @return
     */
    public static boolean isAlphaNumeric(String str) {

        // +- Digit (at least one)
        // +- Alpha Character (at least one)
        // +- Length from 6 to 12
        // No spaces
        final String pattern = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=\\S+$).{6,12}$";
        // The lookaheads require a digit, a letter and no whitespace anywhere, and .{6,12} bounds
        // the length. So "abc123" passes, while "abcdef", "abc 123" and any 13-character string
        // fail. Symbols are allowed, so "ab#123" passes. A null str throws.
        return str.matches(pattern);
    }

    /**
     * Check if the string is alphanumeric, spaces allowed
     *
     * @param str
     * @return
     */
    public static boolean isAlphaNumericWithSpaces(String str) {

        // no symbols
        final String pattern = "^[a-zA-Z0-9 ]*$";
        // Because of the * quantifier, the empty string matches, and so does a string of only
        // spaces. Any punctuation, or a non-ASCII letter such as "é", fails.
        return str.matches(pattern);
    }

    /**
     * Hide the Soft Keyboard from the EditText field
     *
     * @param activity
     * @param eMessage
     */
    public static void hideSoftKeyboard(Activity activity, EditText eMessage) {

        // Both arguments must be non-null. The keyboard is hidden for the window the EditText is
        // attached to, with flags 0.
        if (activity != null && eMessage != null) {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                imm.hideSoftInputFromWindow(eMessage.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows a dialog themed with dialog_light, titled with the app name and with a single OK
     * button. The message is a string resource id.
     */
    public static void showPopup(Context context, int errMsgId) {

        if (context != null) {

            new AlertDialog.Builder(context, R.style.dialog_light)
                    .setTitle(R.string.app_name)
                    .setMessage(errMsgId)
                    .setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
                        // The empty listener means pressing OK only closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //donothing
                        }
                    }
                    )
                    .show();

        }
    }

    /**
     * Builds the same dialog as the resource-id overload, with the message text passed directly.
     */
    public static void showPopup(Context context, String errMsg) {

        if (context != null) {

            new AlertDialog.Builder(context, R.style.dialog_light)
                    .setTitle(R.string.app_name)
                    .setMessage(errMsg)
                    .setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //donothing
                                }
                            }
                    )
                    .show();

        }
    }

    /**
     * Method used to load built-in data from assets
     *
     * @return
     */
    public static String readFileFromAssets(Context context, String fileName) {

        String tContents = "";
        // Returns null for a null context, an asset that cannot be read, or an empty file.
        // readLine drops line breaks, so a file with the lines "{" and "}" comes back as "{}".
        if (context != null) {

            try {
                StringBuilder buf = new StringBuilder();
                InputStream json = context.getAssets().open(fileName);
                BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));

                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
                tContents = buf.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Empty content becomes null, so callers need a single check for "nothing loaded".
        if (tContents.equals("")) {
            tContents = null;
        }
        return tContents;
    }

    /**
     * Validates if the provided Email String is in the correct format of an email
     *
     * @param emailStr
     * @return
     */
    public static boolean isEmailValid(String emailStr) {

        // A null emailStr throws, because matcher() is called without a check.
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    /**
     * Removes multiple spaces
     *
     * @param str
     * @return
     */
    public static String removeMultipleSpaces(String str) {

        // Every run of whitespace, tabs and line breaks included, becomes one space: "a \t\n b"
        // gives "a b". A lone tab also becomes a space. Leading and trailing runs shrink to one
        // space but are not removed.
        return str.replaceAll("\\s+", " ");
    }

    public static ContentValues getCVForUser(ParseUser u) {

        // Returns null for a null user.
        ContentValues cv = null;

        if (u != null) {

            cv = new ContentValues();
            // isFriend and isBlocked always start at 0 here. getCVForPost overwrites them with
            // looked-up values before storing the author.
            cv.put("isFriend", 0);
            cv.put("isBlocked", 0);
            int isPublic = u.getBoolean("isPublic") ? 1 : 0;
            cv.put("isPublic", isPublic);

            cv.put("objectId", u.getObjectId());
            cv.put("firstName", u.getString("firstName"));
            cv.put("lastName", u.getString("lastName"));
            cv.put("email", u.getString("email"));
            // age is read with getString and stored as text, unlike isPublic and qbId, which are
            // stored as numbers.
            cv.put("age", u.getString("age"));
            cv.put("gender", u.getString("gender"));
            cv.put("timezone", u.getString("timezone"));
            cv.put("location", u.getString("location"));
            cv.put("cacheUpdatedAt", System.currentTimeMillis());
            // The column is qbId, but the Parse key read is "qbid". getInt yields 0 when that key
            // is absent.
            cv.put("qbId", u.getInt("qbid"));

            ParseFile pf = u.getParseFile("avatar");

            // imageUrl is set only when the user has an avatar file; otherwise the column is left
            // out of the row.
            if (pf != null) {

                cv.put("imageUrl", pf.getUrl());
            }
        }
        return cv;
    }

    /**
     * Helper method to create content values for the post
     *
     * @param post
     * @param mgr
     * @return
     */
    public static ContentValues getCVForPost(ParsePost post, DBManager mgr) {

        // Returns null for a null post or null manager. It also returns null further down when the
        // author row cannot be stored, so callers must check the result even for valid input.
        ContentValues cv = null;

        if (post != null && mgr != null) {

            ParseClient client = ParseClient.getInstance();

            cv = new ContentValues();
            cv.put("objectId", post.getObjectId());
            cv.put("text", post.getMsgText());

            ParseFile img = post.getImage();

            if (img != null) {

                cv.put("imageUrl", img.getUrl());
            }

            // getCreatedAt() is dereferenced without a check, so the post must carry a creation
            // date. The time is stored as epoch milliseconds.
            cv.put("createdAt", post.getCreatedAt().getTime());
            cv.put("cacheUpdatedAt", System.currentTimeMillis());

            // The three counters and isBlocked start at zero; of these, only isBlocked can change
            // later in this method.
            cv.put("likesCount", 0);
            cv.put("sharesCount", 0);
            cv.put("commentsCount", 0);
            cv.put("isBlocked", 0);
            cv.put("shareType", post.getShareType());

            ParseUser author = post.getAuthor();

            if (author != null) {
                // insert author
                ContentValues userCv = Utils.getCVForUser(author);
                userCv.remove("_id");
                // check if authorId is in contacts
                boolean isFriend = client.isFriendSync(ParseUser.getCurrentUser(), author);
                boolean isBlocked = client.isBlockedSync(ParseUser.getCurrentUser(), author);
                userCv.put("isFriend", isFriend ? 1 : 0);
                userCv.put("isBlocked", isBlocked ? 1 : 0);

                // A blocked author marks the post itself as blocked, on top of the author's own
                // isBlocked column.
                if (isBlocked) {

                    cv.put("isBlocked", 1);
                }

                // The author row is written first because the post stores that row's local id in
                // authorId. A result of -1 abandons the whole post and returns null.
                long userId = mgr.insertOrUpdateUser(userCv);

                if (userId == -1) {

                    Log.e(TAG, "Cannot insert new user: " + author.getUsername());
                    return null;
                }
                cv.put("authorObjectId", author.getObjectId());
                cv.put("authorId", userId);
                // Copies the author's full name and avatar URL into the post row, besides the
                // author's own row.
                cv.put("authorName", FormatUtils.getFullName(author));

                ParseFile avt = author.getParseFile("avatar");

                if (avt != null) {
                    cv.put("authorAvatarUrl", avt.getUrl());
                }
            }

            ParseGuild guild = post.getGuild();
            // Guild, shared-user and wall-user references are stored as object ids only. Each
            // column is omitted when its reference is null.
            if (guild != null) {

                cv.put("guildObjectId", guild.getObjectId());
                cv.put("guildName", guild.getName());
            }

            ParseUser userShared = post.getUserShared();

            if (userShared != null) {
                cv.put("userShared", userShared.getObjectId());
            }

            ParseUser userWall = post.getUserWall();

            if (userWall != null) {
                cv.put("userWall", userWall.getObjectId());
            }
        }
        return cv;
    }

    /**
     * Parses usernames when @ is used within the post
     * @param text
     * @return
     */
    public static ArrayList<String> getTaggedUsernames(String text) {

        // A null text gives an empty list, never null.
        ArrayList<String> list = new ArrayList<>();

        if (text != null) {

            String pattern = "(\\s+)@(\\S+)|^@(\\S+)|(\\s+)@(\\S+)$";

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(text);
            int count = 0;

            while (m.find()) {

                String str = text.substring(m.start(), m.end());
                list.add(str);
                // count only numbers the debug log lines.
                Log.d(TAG, "#" + count + ": " + str);
                count++;
            }
        }
        return list;
    }

    /**
     * Helper method to generate a string JSON-formatted representing the players gear
     *
     * @param name
     * @param gear
     *  expects a matrix of arrays with this format:
     * {
         { "Head", "helmet name" },
         ...
       }
     * @param skills
     *  expects a matrix of arrays with this format:
     * {
         { "Attribute Skills", "10" },
         ...
       }
     * @param stats
     *  expects a matrix of arrays with this format:
     * {
         { "Armor", "100" },
         ...
       }
     * @return
     */
    public static String generateJsonBuildContent(String name,
                                                  String[][] gear,
                                                  String[][] skills,
                                                  String[][] stats) {

        // Each row becomes its own single-key object, so gear {{"Head","Helm"}} gives
        // "gear":[{"Head":"Helm"}]. The result has the shape
        // {"name":…,"gear":[…],"skills":[…],"stats":[…]}.
        JSONObject jBuild = new JSONObject();
        JSONArray gArr = new JSONArray();

        try {
            jBuild.put("name", name);

            // A null matrix yields an empty array. Each row must have at least two entries, since
            // [0] and [1] are read without a length check.
            if (gear != null) {
                for (int i = 0; i < gear.length; i++) {

                    JSONObject obj = new JSONObject();
                    obj.put(gear[i][0], gear[i][1]);
                    gArr.put(obj);
                }
            }
            JSONArray sArr = new JSONArray();
            if (skills != null) {

                for (int i = 0; i < skills.length; i++) {

                    JSONObject obj = new JSONObject();
                    obj.put(skills[i][0], skills[i][1]);
                    sArr.put(obj);
                }
            }
            JSONArray stArr = new JSONArray();
            if (stats != null) {

                for (int i = 0; i < stats.length; i++) {

                    JSONObject obj = new JSONObject();
                    obj.put(stats[i][0], stats[i][1]);
                    stArr.put(obj);
                }
            }
            // The three arrays are attached only after all loops finish. If any put throws, the
            // catch leaves jBuild with at most the name, and the returned JSON lacks gear, skills
            // and stats.
            jBuild.put("gear", gArr);
            jBuild.put("skills", sArr);
            jBuild.put("stats", stArr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String rez = jBuild.toString();
        Log.d(TAG, rez);
        return rez;
    }

    /**
     * Checks if the file is of .gif img
     * @param file
     * @return
     */
    public static boolean isGifImage(File file) {

        if (file != null) {
            // The name is lower-cased first, so "PIC.GIF" counts as a GIF here, unlike in the
            // String overload.
            if (file.getName().toLowerCase().endsWith(".gif")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the file is of .gif img
     * @param filePath
     * @return
     */
    public static boolean isGifImage(String filePath) {

        if (filePath != null && !filePath.equals("")) {
            // This overload is case-sensitive: "a.gif" passes but "a.GIF" does not.
            if (filePath.endsWith(".gif")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the path corresponds to a video file
     * @param filePath
     * @return
     */
    public static boolean isVideoFile(String filePath) {

        if (filePath != null && !filePath.equals("")) {
            // Only the lower-case extensions .mp4 and .3gp are recognised. "clip.MP4", or any
            // other container, returns false.
            if (filePath.endsWith(".mp4") || filePath.endsWith(".3gp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The check uses >=, so a file of exactly 20971520 bytes is already too large. A null file is
     * never too large.
     */
    public static boolean isFileTooLarge(File file) {

        // 20 MB limit
        return file != null && file.length() >= 20971520L;
    }

    /**
     * Retrieves frame out of video at the specified path
     * @param videoPath
     * @return
     * @throws Throwable
     */
    public static Bitmap retrieveVideoFrameFromVideo(String videoPath)
            throws Throwable {

        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // From API 14 the overload that takes a header map is used, here with an empty map.
            // Older versions take the plain path overload.
            if (Build.VERSION.SDK_INT >= 14)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            // With no time argument, getFrameAtTime() lets the retriever choose which frame to
            // return.
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception is logged and rethrown as a plain Throwable carrying the original
            // message, so callers must catch Throwable.
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                // release() runs on success and failure alike, so the retriever is freed before
                // the bitmap is returned or the Throwable propagates.
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Show user-friendly error based on the exception
     * @param tvError
     * @param e
     */
    public static void showUserFriendlyError(TextView tvError, ParseException e) {

        if (tvError != null && e != null) {

            // The view is made visible even when getUserFriendlyMessage has no mapping for the
            // code and returns an empty string.
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getUserFriendlyMessage(e));
        }
    }

    /**
     * Method to parse the ParseException error code and return user-friendly message from it
     * @param e
     * @return
     */
    public static String getUserFriendlyMessage(ParseException e) {

        // Codes without a case, and a null exception, give "" rather than null.
        String errMsg = "";

        if (e != null) {

            switch (e.getCode()) {

                case ParseException.OTHER_CAUSE:
                    errMsg = "Unknown error";
                    break;

                case ParseException.INTERNAL_SERVER_ERROR:
                    errMsg = "Internal server error";
                    break;

                case ParseException.CONNECTION_FAILED:
                    errMsg = "Connection to server failed";
                    break;

                case ParseException.OBJECT_NOT_FOUND:
                    errMsg = "Cannot find the object";
                    break;

                case ParseException.INVALID_QUERY:
                    errMsg = "Malformed query";
                    break;

                case ParseException.INVALID_CLASS_NAME:
                    errMsg = "Invalid class name";
                    break;

                case ParseException.MISSING_OBJECT_ID:
                    errMsg = "Unspecified object id";
                    break;

                case ParseException.INVALID_KEY_NAME:
                    errMsg = "Invalid key name";
                    break;

                case ParseException.INVALID_POINTER:
                    errMsg = "Invalid pointer";
                    break;

                case ParseException.INVALID_JSON:
                    errMsg = "Invalid JSON response";
                    break;

                case ParseException.COMMAND_UNAVAILABLE:
                    errMsg = "Command is unavailable";
                    break;

                case 109:
                    errMsg = "Initialization failed";
                    break;

                case ParseException.INCORRECT_TYPE:
                    errMsg = "Inconsistent type";
                    break;

                case ParseException.INVALID_CHANNEL_NAME:
                    errMsg = "Invalid channel name";
                    break;

                case ParseException.PUSH_MISCONFIGURED:
                    errMsg = "Push messages is not configured";
                    break;

                case ParseException.OBJECT_TOO_LARGE:
                    errMsg = "Object is too large";
                    break;

                case ParseException.OPERATION_FORBIDDEN:
                    errMsg = "This operation isn't allowed";
                    break;

                case ParseException.CACHE_MISS:
                    errMsg = "Result was not found in cache";
                    break;

                case ParseException.INVALID_NESTED_KEY:
                    errMsg = "Invalid JSON key";
                    break;

                case ParseException.INVALID_FILE_NAME:
                    errMsg = "Invalid file name";
                    break;

                case ParseException.FILE_DELETE_ERROR:
                    errMsg = "Cannot delete file";
                    break;

                case ParseException.REQUEST_LIMIT_EXCEEDED:
                    errMsg = "Request limit exceeded";
                    break;

                case ParseException.INVALID_EVENT_NAME:
                    errMsg = "Invalid event name";
                    break;

                case ParseException.INVALID_ACL:
                    errMsg = "Access denied";
                    break;

                case ParseException.TIMEOUT:
                    errMsg = "Request timed out";
                    break;

                case ParseException.INVALID_EMAIL_ADDRESS:
                    errMsg = "Invalid email address";
                    break;

                case ParseException.DUPLICATE_VALUE:
                    errMsg = "Key is not unique";
                    break;

                case 139:
                    errMsg = "No such role";
                    break;

                case ParseException.EXCEEDED_QUOTA:
                    errMsg = "Application quota was exceeded";
                    break;

                case ParseException.SCRIPT_ERROR:
                    errMsg = "Internal server script error";
                    break;

                case ParseException.VALIDATION_ERROR:
                    errMsg = "Server code verification failed";
                    break;

                case ParseException.USERNAME_MISSING:
                    errMsg = "Username is missing or empty";
                    break;

                case ParseException.PASSWORD_MISSING:
                    errMsg = "Password is missing or empty";
                    break;

                case ParseException.USERNAME_TAKEN:
                    errMsg = "This username is already taken";
                    break;

                case ParseException.EMAIL_TAKEN:
                    errMsg = "This email address is already taken";
                    break;

                case ParseException.EMAIL_MISSING:
                    errMsg = "Email is missing";
                    break;

                case ParseException.EMAIL_NOT_FOUND:
                    errMsg = "User with the email is not found";
                    break;

                case ParseException.SESSION_MISSING:
                    errMsg = "Invalid user session";
                    break;

                case ParseException.MUST_CREATE_USER_THROUGH_SIGNUP:
                    errMsg = "User can only be created through sign up";
                    break;

                case ParseException.ACCOUNT_ALREADY_LINKED:
                    errMsg = "This account is already linked to another user";
                    break;

                case ParseException.INVALID_SESSION_TOKEN:
                    errMsg = "Invalid session token";
                    break;

                case ParseException.LINKED_ID_MISSING:
                    errMsg = "Cannot link user. Account ID is missing.";
                    break;

                case 251:
                    errMsg = "Invalid user session";
                    break;

                case ParseException.UNSUPPORTED_SERVICE:
                    errMsg = "This service is not supported";
                    break;
            }
        }
        return errMsg;
    }

    /**
     * Resets the date to start of the day - hours, minutes and seconds to 0's
     * @param date
     * @return
     */
    public static Date resetDateToStartOfDay(Date date) {

        Date resultDate = null;

        if (date != null) {

            // Uses the device's default time zone, so the same instant can fall on different days
            // on devices in different zones.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setTime(date);

            // set time to start of the day
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // A time of 14:35:20.123 becomes 00:00:00.000 on the same local day.
            resultDate = cal.getTime();
        }
        return resultDate;
    }

    /**
     * Resets the date to end of the day - 23:59:59.999
     * @param date
     * @return
     */
    public static Date resetDateToEndOfDay(Date date) {

        Date resultDate = null;

        if (date != null) {

            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setTime(date);

            // set time to end of the day
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);

            // The result is the last millisecond of the same local day. So the range from
            // resetDateToStartOfDay to this value covers the whole day, both ends included.
            resultDate = cal.getTime();
        }
        return resultDate;
    }

    /**
     * Compares two dates for same day
     * @param date1
     * @param date2
     * @return
     */
    public static boolean areOnSameDay(Date date1, Date date2) {

        boolean equals = false;

        if (date1 != null && date2 != null) {

            Date newDate1 = resetDateToStartOfDay(date1);

            Date newDate2 = resetDateToStartOfDay(date2);

            // Both dates are first reduced to local midnight. So 23:30 and 00:10 the next morning
            // are different days, while 00:10 and 23:30 of one day are the same. A null on either
            // side gives false.
            if (newDate1.getTime() == newDate2.getTime()) {

                equals = true;
            }
        }
        return equals;
    }

    public static String reverseString(String str) {

        // Null in, null out. The loop walks str from its end while jindex fills chars from the
        // start, one UTF-16 char at a time, so "abc" becomes "cba".
        String rez = null;

        if (str != null) {

            char[] chars = new char[str.length()];

            int jindex = 0;

            for (int i = str.length() - 1; i >= 0; i--) {

                chars[jindex] = str.charAt(i);
                jindex++;
            }
            Log.d(TAG, str + " -> " + new String(chars));
            rez = new String(chars);
        }
        return rez;
    }

    public static File getChatAttachmentsDir() {

        // The folder sits under the shared public Downloads directory rather than app-private
        // storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File mydir = new File(downloads, "GuildBook"); //Creating a subfolder in public Downloads
        // mkdirs returns false both when the folder already exists and when it cannot be made. The
        // result is ignored, so the returned File may not exist.
        mydir.mkdirs();

        return mydir;
    }

    /**
     * Returns true only when every byte was written and the file closed; on false the file may
     * hold part of the stream.
     */
    public static boolean copyInputStreamToFile(InputStream in, File file) {
        // The caller keeps ownership of in: it is read to the end but never closed here.
        OutputStream out = null;
        boolean copied = false;

        try {
            // Opening a FileOutputStream this way replaces any existing content of file.
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while((len=in.read(buf))!=-1){
                out.write(buf,0,len);
            }
            Log.d(TAG, "download done");
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close can lose buffered bytes, so it turns an otherwise complete
                    // copy into false.
                    copied = false;
                    e.printStackTrace();
                }
            }
        }
        return copied;
    }

    /**
     * Method to add file path to gallery in the device
     * @param mCurrentPhotoPath
     */
    public static void galleryAddPic(String mCurrentPhotoPath, Context context) {

        // Does nothing if either argument is null.
        if (mCurrentPhotoPath != null && context != null) {

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(mCurrentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Method to retrieve the file's MIME type
     *
     * @param f
     * @return
     */
    public static String getMimeType(File f, Context context) {

        String mimeType = null;

        if (context != null && f != null) {

            Uri uri = getUriFromFile(f, context);

            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

                ContentResolver cr = context.getContentResolver();
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                        .toString());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        }
        return mimeType;
    }

    /**
     * Helper method to get Uri from the file
     *
     * @param file
     * @return
     */

    public static Uri getUriFromFile(File file, Context context) {

        // Returns null when either argument is null.
        Uri uri = null;
        if (file != null && context != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    /**
     * Builds the combined chat name that parseGuildChatName takes apart again.
     */
    public static String getGuildChatName(String name, String guildId) {

        String result = null;

        // Returns null when either argument is null. capWords is applied to the name only, never
        // to the guild id.
        if (name != null && guildId != null) {

            // The format is name + "[" + guildId + "]", which parseGuildChatName splits again at
            // the last '['.
            result = FormatUtils.capWords(name) + "[" + guildId + "]";
        }
        return result;
    }

    /**
     * Parsing the name from the chat name
     *
     * @param gname
     * @return
     */
    public static String parseGuildChatName(String gname) {

        // A null gname is returned as null.
        String result = gname;

        if (gname != null) {

            // Only text before the last '[', where getGuildChatName put the guild id, is kept,
            // e.g. "Raiders[abc123]" becomes "Raiders" and "[Eu] Raiders[abc123]" becomes
            // "[Eu] Raiders". With no bracket, or a bracket at index 0, the input is returned
            // unchanged.
            int indexOfBracket = gname.lastIndexOf("[");

            if (indexOfBracket >= 1) {

                result = gname.substring(0, indexOfBracket);
            }
        }
        return result;
    }

    /**
     * Signs out of parse and data cleanup in parseInstallation as well
     *
     * @param context
     */
    public static void logout(final Activity context) {

        // A null activity makes the whole call a no-op.
        if (context != null) {

            final DBManager manager = DBManager.getInstance(context);

            // The dialog cannot be cancelled by back or by an outside touch, so the user waits
            // until the Parse logout callback dismisses it.
            final ProgressDialog pd = new ProgressDialog(context);
            pd.setMessage("Signing out...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Local user data is deleted off the main thread, before any Parse sign-out
                    // starts.
                    manager.deleteAllUserData();

                    ParseInstallation inst = ParseInstallation.getCurrentInstallation();

                    if (inst != null) {

                        // Blanks the installation's userId and saves synchronously. A failed save
                        // is only logged, and sign-out still goes ahead.
                        inst.put("userId", "");
                        try {
                            inst.save();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                // onPostExecute runs on the main thread after doInBackground returns, so the Parse
                // logout starts only once the local cleanup has finished.
                @Override
                protected void onPostExecute(Void aVoid) {
                    // logout
                    ParseUser.logOutInBackground(new LogOutCallback() {
                        @Override
                        public void done(ParseException e) {

                            // The dialog is dismissed whether logout succeeded or failed.
                            pd.dismiss();

                            if (e == null) {

                                // Both events are posted on the app's main Otto bus, which
                                // delivers on the posting thread, before SplashActivity is started
                                // and the calling activity is finished.
                                Bus bus = GBApplication.getMainBus();
                                bus.post(new ChatSignOutEvent());
                                bus.post(new UserLogoutEvent());

                                Intent i = new Intent(context, SplashActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(i);
                                context.finish();
                            } else {

                                // On failure the user stays on the current screen with a toast,
                                // although doInBackground has already deleted the local data and
                                // tried to clear the installation's userId.
                                Log.e(TAG, e.getLocalizedMessage());
                                e.printStackTrace();
                                Utils.showShortToast(context, "Cannot sign out: " + e.getLocalizedMessage());
                            }
                        }
                    });
                }
            };
            // execute() returns at once, so logout returns before either the cleanup or the
            // sign-out has finished.
            task.execute();
        }
    }
}
