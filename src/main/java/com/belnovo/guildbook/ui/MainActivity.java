package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.BaseActivity;
import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.ottoevents.HideKeyboardEvent;
import com.belnovo.guildbook.ottoevents.StartLogoutEvent;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.QBService;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class MainActivity extends BaseActivity implements FragmentCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    public static final int RC_NAVIGATION = 201;
    private String mCurrentFragmentName;
    protected ActionBarDrawerToggle mDrawerToggle;
    @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @BindView(R.id.nvView) NavigationView nvDrawer;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.bottomBar) BottomBar bottomBar;
    @BindView(R.id.pager) ViewPager mPager;
    private TabsAdapter mAdapter;

    private ContentObserver mObserver;

    public static final String ACTION_SHOW_CHAT_TAB = "show_chat_tab";
    public static final String ACTION_SHOW_NOTIFICATIONS_TAB = "show_notifications_tab";

    private Bus mBus;


    public MainActivity() {
        // new Handler() binds to the constructing thread's Looper, so onChange runs on the main
        // thread, where AsyncTask.execute is called from.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                loadNewNotificationsCount();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ButterKnife.bind(this);
        mBus = GBApplication.getMainBus();

        // start QB Service
        startService(new Intent(this, QBService.class));
        
        setSupportActionBar(mToolbar);

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowHomeEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setHomeAsUpIndicator(R.drawable.ic_menu);
            }

        // The adapter must be attached to the pager before the intent is handled below, or
        // setCurrentItem has no pages to select.
        mAdapter = new TabsAdapter(this, mPager, bottomBar, mToolbar);

        setupSidebarMenu();

        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            if (action != null) {
                // Pager positions are shared with TabsAdapter: 2 is chat and 4 is notifications.
                // Reordering tabs means updating getItem, onPageSelected, onTabSelected and this
                // block together.
                if (action.equals(ACTION_SHOW_CHAT_TAB)) {
                    mPager.setCurrentItem(2, false);
                } else if (action.equals(ACTION_SHOW_NOTIFICATIONS_TAB)) {
                    mPager.setCurrentItem(4, false);
                }
            }
        }
    }

    @Override
    public void showFragment(String fragmentName, Bundle args, boolean backstack) {
        Intent intent = new Intent(this, NavDetailsActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        // Put after the args so this key wins over a "fragmentName" entry in args. The backstack
        // flag is not used.
        intent.putExtra("fragmentName", fragmentName);
        startActivityForResult(intent, RC_NAVIGATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_NAVIGATION) {
                // NavDetailsActivity may return a tab resource id to switch to; -1 marks a missing
                // value, and ids unknown to onTabSelected are ignored.
                if (data != null && data.hasExtra("extraTabId")) {
                    int tabId = data.getIntExtra("extraTabId", -1);
                    if (tabId > -1 && mAdapter != null) {
                        mAdapter.onTabSelected(tabId);
                    }
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // mDrawerToggle is created in onCreate through setupSidebarMenu, so it exists in this and
        // later callbacks.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the home button; the android.R.id.home case only
        // runs if it declines.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge on resume because changes made while paused are not observed.
        loadNewNotificationsCount();

        // Paired with the unregister calls in onPause, so badge updates and bus events such as
        // StartLogoutEvent arrive only while resumed.
        getContentResolver().registerContentObserver(GuildBook.Notifications.CONTENT_URI, true, mObserver);
        mBus.register(this);
    }

    @Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(mObserver);
        mBus.unregister(this);
        super.onPause();
    }
    
    @Subscribe
    public void onStartLogout(StartLogoutEvent event) {
        if (event != null) {
            Utils.logout(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this activity and those below it in the task, so back leaves the app instead of
        // returning to earlier screens.
        finishAffinity();
    }

    protected void setupSidebarMenu() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The switch is re-read from preferences on every open so it matches the stored
                // setting. Each open replaces the previous click listener instead of adding one.
                Menu menuNav = nvDrawer.getMenu();
                if (menuNav != null) {
                    MenuItem menuNotif = menuNav.findItem(R.id.nav_notifications);
                    if (menuNotif != null) {
                        final SwitchCompat sw = (SwitchCompat) MenuItemCompat.getActionView(menuNotif).findViewById(R.id.nav_item_switch_notifications);
                        sw.setChecked(PrefUtils.isNotificationsEnabled(MainActivity.this));
                        sw.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PrefUtils.setNotificationsEnabled(MainActivity.this, sw.isChecked());
                            }
                        });
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Posted on every drawer state change so any open keyboard is hidden while the
                // drawer moves.
                mBus.post(new HideKeyboardEvent());
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        setupDrawerContent(nvDrawer);
    }

    protected void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Pops everything from the first entry inclusive, emptying the stack; nothing happens when
        // it is already empty.
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
            if (entry != null) {
                int id = entry.getId();
                fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    private void loadNewNotificationsCount() {
        // load number of new notifications
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int count = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                ContentResolver cr = getContentResolver();
                if (cr != null) {
                    Cursor cursor = cr.query(GuildBook.Notifications.CONTENT_URI,
                            GuildBook.Notifications.DEFAULT_PROJECTION,
                            "status=?",
                            new String[]{"1"},
                            null);
                    // A status of 1 counts as new. An empty result leaves count at 0, which
                    // removes the badge.
                    if (cursor != null && cursor.moveToFirst()) {
                        count = cursor.getCount();
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, so the bottom bar can be touched here.
                BottomBarTab notificationsTab = bottomBar.getTabWithId(R.id.tab_notifications);
                if (count > 0) {
                    notificationsTab.setBadgeCount(count);
                } else {
                    notificationsTab.removeBadge();
                }
            }
        };
        task.execute();
    }

    /////////////////////////////////////
    /* Sidebar handling methods    */
    protected void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    public void selectDrawerItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_notifications:
                SwitchCompat sw = (SwitchCompat) MenuItemCompat.getActionView(menuItem).findViewById(R.id.nav_item_switch_notifications);
                // Tapping the row toggles the switch and saves the new state. The drawer stays
                // open only for this item.
                boolean newState = !sw.isChecked();
                sw.setChecked(newState);
                PrefUtils.setNotificationsEnabled(MainActivity.this, newState);
                break;
            case R.id.nav_rate_app:
                rateApp();
                break;
            case R.id.nav_report_problem:
                reportProblem();
                break;
            case R.id.nav_about:
                showInfoScreen("about.txt");
                break;
            case R.id.nav_privacy:
                showInfoScreen("privacy.txt");
                break;
            case R.id.nav_terms:
                showInfoScreen("terms.txt");
                break;
            case R.id.nav_logout:
                Utils.logout(this);
                break;
        }

        if (menuItem.getItemId() != R.id.nav_notifications) {
            menuItem.setChecked(true);
            mDrawerLayout.closeDrawers();
        }
    }

    private void rateApp() {
        final String appPackageName = getPackageName();
        try {
            // Tries the store app's market: scheme first and falls back to the web page when no
            // activity handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void reportProblem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type limits the chooser to email clients. resolveActivity is checked first so
        // startActivity cannot throw when none is installed.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.admin_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_header));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.report_problem)));
        } else {
            Utils.showShortToast(this, R.string.err_no_email_app);
            Log.e(TAG, "No app can send a report");
        }
    }

    private void showInfoScreen(String fileName) {
        // A null file name is ignored instead of opening an empty screen.
        if (fileName != null) {
            Intent intent = new Intent(this, TextInfoActivity.class);
            intent.putExtra("extraTextFile", fileName);
            startActivity(intent);
        }
    }

    /**
     * Keeps the pager, bottom bar and toolbar title in step: a page swipe selects the tab, and a
     * tab tap moves the pager without smooth scrolling.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, OnTabSelectListener {

        private final Context mContext;
        private final ViewPager mViewPager;
        private final BottomBar mBottomBar;
        private final Toolbar mToolbar;

        public TabsAdapter(AppCompatActivity activity, ViewPager pager, BottomBar bottomBar, Toolbar toolbar) {
            super(activity.getSupportFragmentManager());
            mContext = activity;

            mViewPager = pager;
            mBottomBar = bottomBar;
            mToolbar = toolbar;
            // The adapter registers itself as pager adapter, page listener and tab listener, so
            // one instance serves all three.
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);

            mBottomBar.setOnTabSelectListener(this);
        }

        @Override
        public int getCount() {
            // Page count follows the bottom bar layout; any position past 4 gets a TempFragment.
            return mBottomBar.getTabCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0: frag = Fragment.instantiate(mContext, MainScreenFragment.class.getName(), null); break;
                case 1: frag = Fragment.instantiate(mContext, ProfileViewSelfFragment.class.getName(), null); break;
                case 2: frag = Fragment.instantiate(mContext, MessagingFragment.class.getName(), null); break;
                case 3: frag = Fragment.instantiate(mContext, MyGuildsFragment.class.getName(), null); break;
                case 4: frag = Fragment.instantiate(mContext, NotificationsFragment.class.getName(), null); break;
                default: frag = Fragment.instantiate(mContext, TempFragment.class.getName(), null); break;
            }
            return frag;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the bottom bar highlight in step when the page changes by swiping.
            mBottomBar.selectTabAtPosition(position);
            String title = null;
            switch (position) {
                case 0:
                    title = mContext.getString(R.string.app_name);
                    break;
                case 1:
                    title = mContext.getString(R.string.profile);
                    break;
                case 2:
                    title = mContext.getString(R.string.chat);
                    break;
                case 3:
                    title = mContext.getString(R.string.my_guilds);
                    break;
                case 4:
                    title = mContext.getString(R.string.notifications);
                    break;
                default:
                    title = mContext.getString(R.string.app_name);
                    break;
            }
            mToolbar.setTitle(title);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(@IdRes int tabId) {
            switch (tabId) {
                case R.id.tab_main:
                    mViewPager.setCurrentItem(0, false);
                    break;
                case R.id.tab_profile:
                    mViewPager.setCurrentItem(1, false);
                    break;
                case R.id.tab_chat:
                    mViewPager.setCurrentItem(2, false);
                    // Remove notification
                    NotificationManager mNotifyMgr =
                            (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
                    // Only removes a notification that was posted with this same id.
                    mNotifyMgr.cancel(678);
                    break;
                case R.id.tab_guild:
                    mViewPager.setCurrentItem(3, false);
                    break;
                case R.id.tab_notifications:
                    mViewPager.setCurrentItem(4, false);
                    // Remove unread flag
                    discardAllNewNotifications();
                    break;
            }
        }

        private void discardAllNewNotifications() {
            // mark all new notifications as viewed and cancel the shown ones
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (mContext != null) {
                        ContentResolver cr = mContext.getContentResolver();
                        if (cr != null) {
                            ContentValues values = new ContentValues();
                            // Every row with status 1 is set to 0, which is the value
                            // loadNewNotificationsCount no longer counts.
                            values.put("status", Integer.valueOf(0));

                            cr.update(GuildBook.Notifications.CONTENT_URI, values,
                                    "status=1",
                                    null);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mContext != null) {
                        NotificationManager mNotifyMgr =
                                (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

                        // Cancels the notifications posted with ids 1 to 9 after the database
                        // update has finished.
                        mNotifyMgr.cancel(2);
                        mNotifyMgr.cancel(1);
                        mNotifyMgr.cancel(3);
                        mNotifyMgr.cancel(6);
                        mNotifyMgr.cancel(4);
                        mNotifyMgr.cancel(5);

                        mNotifyMgr.cancel(7);
                        mNotifyMgr.cancel(8);
                        mNotifyMgr.cancel(9);
                    }
                }
            };
            task.execute();
        }
    }
}
