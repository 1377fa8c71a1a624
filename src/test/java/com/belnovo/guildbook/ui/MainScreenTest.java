/*
 * Tests of the main activity and what it opens: the games and guilds grid with search, the drawer
 * menu, bottom-bar tabs and the pager, and push badges with their notifications. Small helpers
 * find a grid item by name, read the toolbar title, register a fake app for an intent, let the
 * drawer animation finish, swipe the pager and find a tab's badge count. Activities opened from
 * the main screen are started by hand from the intent it recorded, and results are passed back the
 * same way. Only the first test creates a guild, and tearDown deletes it.
 */
package com.belnovo.guildbook.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnovo.guildbook.AppFixtures;
import com.belnovo.guildbook.GuildFixtures;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.TestServer;
import com.belnovo.guildbook.model.DBGameOrGuild;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.QBService;
import com.parse.ParseUser;
import com.roughike.bottombar.BottomBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The main screen (tabs, drawer, games and guilds catalogue, info screens). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set only by the browse test; it stays null elsewhere, so tearDown makes no call.
     */
    private String mGuildId;

    @After
    public void tearDown() throws Exception {
        if (mGuildId != null) {
            TestServer.rest("DELETE", "classes/Guild/" + mGuildId, null);
        }
    }

    private static int position(GridView grid, String name) {
        // Linear scan of the adapter with a case-insensitive name match; returns -1 when absent.
        // Every item must be a DBGameOrGuild or the cast throws.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equalsIgnoreCase(((DBGameOrGuild) grid.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static String title(Activity activity) {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Installs an app that handles the intent. */
    private static void installApp(Activity activity, Intent intent) {
        // After this, queries for the intent resolve to one activity, so the app treats a matching
        // app as present.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Lets the drawer's slide finish: its animation steps as the window draws. */
    private static void settle(Activity activity) {
        // Drawing the whole window onto a bitmap of its size lets the animation step; the idle
        // before it advances the clock, and the idle after runs what the slide posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** Drags a finger from right to left across the pager, as a swipe to the next page does. */
    private static void swipeLeft(View pager) {
        // Down at 90% of the width, five moves each 15% further left (75, 60, 45, 30, 15%) 10 ms
        // apart, then up at 10% after 60 ms: an 80% drag at mid-height.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = w * (0.9f - 0.15f * i);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // Gives the pager a second of clock to settle on the new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The main tab lists games and the guilds ParseService brings from the server, searches
     * them, and opens a guild's wall and a game's guild list, then a guild's wall from there.
     */
    @Test
    public void browseSearchAndOpenGameGuildsThenGuildWall() throws Exception {
        MainActivity main = AppFixtures.startMain();
        final String name = "knights " + System.nanoTime();
        // The guild is tied to the game "Go" and led by the logged-in user; its lowercase name
        // makes later title matches simple.
        mGuildId = GuildFixtures.createGuild(name, "Go", 2, ParseUser.getCurrentUser().getObjectId());
        AppFixtures.runServices("CallServiceNew", "UtilityTasksService");

        final GridView grid = main.findViewById(R.id.main_screen_gv_games);
        TestServer.waitFor("the guild from the server", () -> position(grid, name) >= 0);
        assertTrue(position(grid, "Go") >= 0);

        EditText search = main.findViewById(R.id.main_screen_et_search);
        // substring(8) drops "knights " (8 characters) and searches by the nanoTime digits alone,
        // which only this guild has, so exactly one result is expected.
        search.setText(name.substring(8));
        TestServer.click(main.findViewById(R.id.main_screen_btn_search));
        TestServer.waitFor("the search result", () -> grid.getAdapter().getCount() == 1);
        assertEquals(0, position(grid, name));
        grid.performItemClick(null, 0, 0);
        // A guild item opens the wall as a fragment named in the intent's fragmentName extra.
        Intent wall = shadowOf(main).getNextStartedActivity();
        assertEquals(GuildWallFragment.class.getName(), wall.getStringExtra("fragmentName"));

        // Clearing the text alone brings the whole catalogue back, without a tap on search.
        search.setText("");
        TestServer.waitFor("the whole catalogue", () -> position(grid, "Go") >= 0);
        grid.performItemClick(null, position(grid, "Go"), 0);
        NavDetailsActivity details = AppFixtures.start(NavDetailsActivity.class,
                shadowOf(main).getNextStartedActivity());
        final RecyclerView list = details.findViewById(R.id.gameguilds_list);
        TestServer.waitFor("the game's guilds", () -> list.getAdapter().getItemCount() > 0);
        View row = null;
        // The title is lowercased before the match because name is lowercase; if several rows
        // match, the last one wins, and if none does, row stays null and the next line fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.item_gameguild_title);
            if (rowTitle.getText().toString().toLowerCase().contains(name)) {
                row = list.getChildAt(i);
            }
        }
        // The creator is the only member, so the label is the one-member form.
        assertEquals(FormatUtils.getMembersCountLabel(1, main),
                ((TextView) row.findViewById(R.id.item_gameguild_count)).getText().toString());
        // Back from elsewhere, a row tapped before the list has reloaded still opens its guild.
        AppFixtures.leaveAndReturn(details);
        // The stale row must still open its guild in the same activity, which then shows the
        // wall's title.
        TestServer.click(row);
        TextView wallTitle = details.findViewById(R.id.guild_wall_guild_title);
        assertTrue(wallTitle.getText().toString().equalsIgnoreCase(name));
    }

    /** The main tab links this device's installation to the user (userId), for pushes. */
    @Test
    public void mainTabLinksThisInstallationToTheUser() throws Exception {
        AppFixtures.startMain();
        // Polls the server until an _Installation row carries this user's objectId.
        JSONObject where = new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId());
        TestServer.waitFor("the installation with userId", () -> TestServer.find("_Installation", where).length() > 0);
    }

    /**
     * The drawer opens from the toolbar; notifications switch and row, rate, report a
     * problem, About/Privacy/Terms.
     */
    @Test
    public void drawerSwitchRateReportAndInfoScreens() throws Exception {
        MainActivity main = AppFixtures.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's ImageButton child is its navigation button; clicking every ImageButton
        // child reaches it without knowing its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                TestServer.click(toolbar.getChildAt(i));
            }
        }
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        Menu menu = ((NavigationView) main.findViewById(R.id.nvView)).getMenu();
        SwitchCompat sw = MenuItemCompat.getActionView(menu.findItem(R.id.nav_notifications))
                .findViewById(R.id.nav_item_switch_notifications);
        // Notifications start on; tapping the switch saves them off, and activating the menu row
        // toggles them back on, so the switch and the row act on the same setting.
        assertTrue(sw.isChecked());
        TestServer.click(sw);
        assertFalse(PrefUtils.isNotificationsEnabled(main));
        menu.performIdentifierAction(R.id.nav_notifications, 0);
        assertTrue(sw.isChecked());
        assertTrue(PrefUtils.isNotificationsEnabled(main));

        menu.performIdentifierAction(R.id.nav_rate_app, 0);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.belnovo.guildbook"), rate.getData());

        // With a mail app registered, report-a-problem starts a chooser that wraps a SEND intent
        // addressed to the admin e-mail.
        installApp(main, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        menu.performIdentifierAction(R.id.nav_report_problem, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{main.getString(R.string.admin_email)},
                report.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Three parallel arrays indexed together: each menu item starts a TextInfoActivity whose
        // title and body must match the asset file rendered through Html.fromHtml.
        int[] items = {R.id.nav_about, R.id.nav_privacy, R.id.nav_terms};
        int[] titles = {R.string.about, R.string.privacy, R.string.terms};
        String[] files = {"about.txt", "privacy.txt", "terms.txt"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            TextInfoActivity info = AppFixtures.start(TextInfoActivity.class, shadowOf(main).getNextStartedActivity());
            assertEquals(main.getString(titles[i]), title(info));
            assertEquals(Html.fromHtml(Utils.readFileFromAssets(main, files[i])).toString(),
                    ((TextView) info.findViewById(R.id.text)).getText().toString());
        }
        // Choosing those items has closed the drawer; settle lets the close animation run first.
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** No store app gives the web page, no e-mail app gives a toast. */
    @Test
    public void drawerFallsBackWithoutStoreOrMailApp() throws Exception {
        MainActivity main = AppFixtures.startMain();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.belnovo.guildbook"));
        // Only the web page has a handler; with checkActivities on, Robolectric throws on starting
        // an intent nothing resolves, so the market link fails and the app must fall back to the
        // web URL.
        installApp(main, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Menu menu = ((NavigationView) main.findViewById(R.id.nvView)).getMenu();

        menu.performIdentifierAction(R.id.nav_rate_app, 0);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        menu.performIdentifierAction(R.id.nav_report_problem, 0);
        // With no app for the mail intent, only a toast appears and no activity is started.
        assertEquals(main.getString(R.string.err_no_email_app), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Tabs by tap and swipe, the "extraTabId" a detail screen returns, and the chat-tab
     * intent.
     */
    @Test
    public void tabsFollowTapsSwipesDetailsResultAndChatIntent() throws Exception {
        MainActivity main = AppFixtures.startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        BottomBar bar = main.findViewById(R.id.bottomBar);

        // Pages follow the tabs: 1 is profile, 2 chat and 4 notifications, and two swipes left
        // from 1 must reach the guilds tab.
        TestServer.click(bar.getTabWithId(R.id.tab_profile));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.profile), title(main));

        swipeLeft(pager);
        swipeLeft(pager);
        assertTrue(bar.getTabWithId(R.id.tab_guild).isSelected());
        assertEquals(main.getString(R.string.my_guilds), title(main));

        TestServer.click(bar.getTabWithId(R.id.tab_main));
        GridView grid = main.findViewById(R.id.main_screen_gv_games);
        TestServer.waitFor("the catalogue", () -> position(grid, "Chess") >= 0);
        grid.performItemClick(null, position(grid, "Chess"), 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        NavDetailsActivity details = AppFixtures.start(NavDetailsActivity.class, opened);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A chat message notification posted under QBService's id; moving to the chat tab must
        // cancel it.
        notifications.notify(QBService.MSG_NOTIFICATION_ID, new Notification());
        // Tapping chat on the details screen finishes it with a result; receiveResult hands that
        // result to the main activity, which must switch to page 2.
        TestServer.click(((BottomBar) details.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_chat));
        assertTrue(details.isFinishing());
        shadowOf(main).receiveResult(opened, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.chat), title(main));
        assertEquals(0, shadowOf(notifications).size());

        // Started with ACTION_SHOW_CHAT_TAB, a new main activity opens on the chat page with that
        // tab selected.
        MainActivity fromChat = AppFixtures.start(MainActivity.class,
                new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_SHOW_CHAT_TAB));
        assertEquals(2, ((ViewPager) fromChat.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(((BottomBar) fromChat.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_chat).isSelected());
    }

    /** The count the tab's badge shows, or null when it shows none. */
    private static String badge(View view) {
        // Depth-first search for the first visible TextView whose whole text is digits, so labels
        // like "Notifications" and empty text never count; returns null when none is found.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().matches("\\d+")) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String count = badge(((ViewGroup) view).getChildAt(i));
            if (count != null) {
                return count;
            }
        }
        return null;
    }

    /**
     * A push shows a count on the notifications tab; its notification opens
     * that tab, which clears the count.
     */
    @Test
    public void pushBadgesNotificationsTabAndItsNotificationOpensThatTab() throws Exception {
        MainActivity main = AppFixtures.startMain();
        BottomBar bar = main.findViewById(R.id.bottomBar);
        assertEquals(null, badge(bar.getTabWithId(R.id.tab_notifications)));

        // A chat_join_request push must raise the notifications badge from none to "1" and post a
        // system notification.
        AppFixtures.deliverPush(new JSONObject("{\"alert\":{\"type\":\"chat_join_request\",\"userId\":\"u1\"}}"));
        TestServer.waitFor("the badge", () -> "1".equals(badge(bar.getTabWithId(R.id.tab_notifications))));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);

        // Starting from the saved intent behind the notification opens page 4 with the
        // notifications tab selected.
        MainActivity opened = AppFixtures.start(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(4, ((ViewPager) opened.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(((BottomBar) opened.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_notifications).isSelected());
        // The first activity's badge is checked, not the new one's, and the notification must be
        // gone too.
        TestServer.waitFor("the badge to go", () -> badge(bar.getTabWithId(R.id.tab_notifications)) == null
                && shadowOf(manager).size() == 0);
    }
}
