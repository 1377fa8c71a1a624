/*
 * Hosts one content fragment chosen by class name and lets it upload videos to YouTube after
 * Google sign-in through AppAuth. The fragment comes from the launching intent's fragmentName
 * extra, or is found again by the mContent tag after recreation. authorize sends the user to
 * Google with a pending intent that relaunches this activity with the original extras and a fixed
 * action. checkIntent then shows the fragment again, trades the code for tokens, saves the
 * AuthState in shared preferences, and reports success or failure to the fragment when it is a
 * CreateBuildFragment. uploadVideo refreshes tokens as needed and uploads on a background thread,
 * while a content observer keeps the unread-notification badge current.
 */
package com.belnovo.guildbook.ui;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.util.YouTubeOAuthCallback;
import com.belnovo.guildbook.web.YouTubeClient;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.io.File;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class VideoUploadActivity extends AppCompatActivity implements FragmentCallback, YouTubeOAuthCallback {
    private static final String TAG = NavDetailsActivity.class.getSimpleName();
    /**
     * Key under which the serialized AuthState JSON is stored, in the preferences file named
     * below.
     */
    private static final String AUTH_STATE = "AUTH_STATE";
    /**
     * Marks an authorization intent as handled, so checkIntent, which runs on every onStart, does
     * not exchange the same code twice.
     */
    private static final String USED_INTENT = "USED_INTENT";
    private static final String SHARED_PREFERENCES_NAME = "AuthStatePreference";

    /**
     * The fragment last put in the container; the auth and upload callbacks notify it only when it
     * is a CreateBuildFragment.
     */
    private Fragment mContent;
    /**
     * Null when nothing is stored or the stored JSON fails to parse. It is reloaded from
     * preferences rather than set directly, apart from the reset in signOut.
     */
    private AuthState mAuthState;
    /**
     * Created lazily by whichever of the token exchange, authorize or uploadVideo needs it first,
     * and disposed in onDestroy.
     */
    private AuthorizationService mAuthorizationService;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Built while the activity is constructed, so its Handler belongs to the main thread and
     * onChange runs there. Each change under the notifications URI starts a fresh count.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadNewNotificationsCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // After recreation the fragment manager already holds the fragment under the mContent tag.
        // Reading it back restores the mContent reference, and the replace puts it in the
        // container again.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().findFragmentByTag("mContent");
            if (mContent != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, mContent, "mContent").commitAllowingStateLoss();
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // fragmentName picks the fragment class and is removed from the bundle, so the
                // remaining extras become the fragment's arguments.
                if (intent.hasExtra("fragmentName")) {
                    String fragmentName = intent.getStringExtra("fragmentName");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        extras.remove("fragmentName");
                    }
                    showFragment(fragmentName, extras, false);
                } else {
                    Log.e(TAG, "No fragment was defined to show in activity");
                }
            }
        }
        // Loads any AuthState saved in an earlier session, so isAuthorized can be true before any
        // sign-in in this run.
        enablePostAuthorizationFlows();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        checkIntent(intent);
    }

    private void checkIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.belnovo.guildbook.HANDLE_AUTHORIZATION_RESPONSE":
                        // onStart checks the launching intent each time the activity starts;
                        // without this flag, coming back to the activity would repeat the fragment
                        // switch and the token exchange.
                        if (!intent.hasExtra(USED_INTENT)) {
                            if (intent.hasExtra("fragmentName")) {
                                String fragmentName = intent.getStringExtra("fragmentName");
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    extras.remove("fragmentName");
                                }
                                // The fragment is shown before the response is handled so that
                                // mContent is already the fragment the auth results are reported
                                // to.
                                showFragment(fragmentName, extras, false);
                            } else {
                                Log.e(TAG, "No fragment was defined to show in activity");
                            }
                            handleAuthorizationResponse(intent);
                            intent.putExtra(USED_INTENT, true);
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkIntent(getIntent());
    }

    private void persistAuthState(@NonNull AuthState authState) {
        // commit writes to disk before returning, and the state is then read back from preferences
        // into mAuthState, so the field matches what was stored.
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(AUTH_STATE, authState.jsonSerializeString())
                .commit();
        enablePostAuthorizationFlows();
    }

    private void enablePostAuthorizationFlows() {
        mAuthState = restoreAuthState();
    }

    private void clearAuthState() {
        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // in signOut already finds no state.
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .remove(AUTH_STATE)
                .apply();
    }

    @Nullable
    private AuthState restoreAuthState() {
        String jsonString = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .getString(AUTH_STATE, null);
        AuthState authState = null;
        // A missing or empty entry skips parsing. Malformed JSON is logged and also gives null,
        // which isAuthorized treats as signed out.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                authState = AuthState.jsonDeserialize(jsonString);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return authState;
    }

    private void handleAuthorizationResponse(@NonNull Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // The AuthState starts from the authorization response or error and gains tokens only when
        // the exchange succeeds. On failure it is dropped and the stored state stays as it was.
        final AuthState authState = new AuthState(response, error);

        if (response != null) {
            Log.d(TAG, "Handled Authorization Response");
            if (mAuthorizationService == null) {
                mAuthorizationService = new AuthorizationService(this);
            }
            mAuthorizationService.performTokenRequest(response.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException exception) {
                            if (exception != null) {
                                Log.w(TAG, "Token Exchange failed", exception);
                                if (mContent instanceof CreateBuildFragment) {
                                    ((CreateBuildFragment) mContent).onAuthFailed(exception.errorDescription);
                                }
                            } else {
                                // With neither tokens nor an exception, nothing is stored or
                                // reported.
                                if (tokenResponse != null) {
                                    authState.update(tokenResponse, exception);
                                    persistAuthState(authState);
                                    Log.d(TAG, "Token Response received");
                                    if (mContent instanceof CreateBuildFragment) {
                                        ((CreateBuildFragment) mContent).onAuthSuccess();
                                    }
                                }
                            }
                        }
                    });
        } else {
            // No response in the intent sends the fragment a fixed message instead of an error
            // description.
            if (mContent instanceof CreateBuildFragment) {
                ((CreateBuildFragment) mContent).onAuthFailed("No response from server");
            }
        }
    }
    @Override
    public void showFragment(String fragmentName, Bundle args, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The back-stack entry is named after the fragment class, so popping the back stack brings
        // back the previous content.
        if (addToBackStack) {
            transaction.addToBackStack(fragmentName);
        }
        // mContent is reassigned before the commit, so callbacks see the new fragment at once even
        // though the transaction runs later.
        mContent = Fragment.instantiate(this, fragmentName, args);
        // commitAllowingStateLoss lets this run after the state has been saved, for example on an
        // auth redirect; the change may then be lost if the activity is recreated.
        transaction.replace(R.id.fragment_container, mContent, "mContent")
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is refreshed on every resume because the observer is off while paused, so
        // changes made then would be missed.
        loadNewNotificationsCount();
        getContentResolver().registerContentObserver(GuildBook.Notifications.CONTENT_URI, true, mObserver);
    }

    @Override
    protected void onPause() {
        // Unregistered on pause so that notification changes do not update the badge of an
        // activity that is out of view.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAuthorizationService != null) {
            mAuthorizationService.dispose();
            mAuthorizationService = null;
        }
        super.onDestroy();
    }

    private void loadNewNotificationsCount() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so
        // the view lookup and the badge update stay on the main thread while the query does not.
        new AsyncTask<Void, Void, Void>() {
            BottomBar bottomBar;
            int count = 0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                bottomBar = (BottomBar) findViewById(R.id.bottomBar);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ContentResolver resolver = getContentResolver();
                Cursor cursor = null;
                if (resolver != null) {
                    // Counts notification rows whose status is 1. For example, three such rows
                    // give a badge of 3, and none removes the badge.
                    cursor = resolver.query(GuildBook.Notifications.CONTENT_URI, GuildBook.Notifications.DEFAULT_PROJECTION, "status=?", new String[]{"1"}, null);
                    // moveToFirst fails on an empty cursor, so count stays 0.
                    if (cursor != null && cursor.moveToFirst()) {
                        count = cursor.getCount();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (bottomBar != null) {
                    BottomBarTab tab = bottomBar.getTabWithId(R.id.tab_notifications);
                    if (count > 0) {
                        tab.setBadgeCount(count);
                    } else {
                        tab.removeBadge();
                    }
                }
            }
        }.execute();
    }

    @Override
    public boolean isAuthorized() {
        // A null state, from no sign-in, a sign-out or unreadable JSON, counts as not authorized.
        return mAuthState != null ? mAuthState.isAuthorized() : false;
    }

    @Override
    public void authorize() {
        Uri authEndPoint = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth");
        Uri tokenEndPoint = Uri.parse("https://www.googleapis.com/oauth2/v4/token");
        // Google's OAuth 2.0 authorization and token endpoints, set directly instead of through
        // discovery.
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(authEndPoint, tokenEndPoint);
        String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
        Uri redirectUri = Uri.parse("com.belnovo.guildbook:/oauth2callback");
        // Asks for an authorization code, later traded for tokens in handleAuthorizationResponse,
        // with scopes for the basic profile and for YouTube uploads.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                configuration,
                clientId,
                "code",
                redirectUri
        );
        builder.setScopes("profile", "https://www.googleapis.com/auth/youtube.upload");
        AuthorizationRequest authReq = builder.build();
        if (mAuthorizationService == null) {
            mAuthorizationService = new AuthorizationService(this);
        }
        String action = "com.belnovo.guildbook.HANDLE_AUTHORIZATION_RESPONSE";
        Intent postAuthorizationIntent = new Intent(action).setClass(this, VideoUploadActivity.class);
        // Copying the current extras carries fragmentName into the response intent, so checkIntent
        // can show the same fragment again with the same arguments.
        Intent extras = getIntent();
        if (extras != null) {
            postAuthorizationIntent.putExtras(extras.getExtras());
        }
        // The request's hash serves as the request code, so requests with different hashes get
        // separate pending intents. Explicit, so only this activity gets the response, and
        // mutable, because AppAuth adds the response to this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), authReq.hashCode(), postAuthorizationIntent, PendingIntent.FLAG_MUTABLE);
        mAuthorizationService.performAuthorizationRequest(authReq, pendingIntent);
    }

    @Override
    public void uploadVideo(final File videoFile, final CreateBuildFragmentNew.OnVideoUploadListener listener) {
        // Without a stored AuthState nothing is uploaded and the listener is not called.
        if (mAuthState != null) {
            if (mAuthorizationService == null) {
                mAuthorizationService = new AuthorizationService(this);
            }
            // Refreshes the access token first if it has expired, then runs the action with either
            // a current token or the refresh error.
            mAuthState.performActionWithFreshTokens(mAuthorizationService, new AuthState.AuthStateAction() {
                @Override
                public void execute(@Nullable final String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                    if (ex != null) {
                        Log.w(TAG, "Token refresh failed", ex);
                        if (mContent instanceof CreateBuildFragment) {
                            ((CreateBuildFragment) mContent).onAuthFailed(ex.errorDescription);
                        }
                        return;
                    }
                    // The network upload runs off the main thread, and the listener is passed on
                    // to YouTubeClient.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            YouTubeClient.uploadVideo(VideoUploadActivity.this, accessToken, videoFile, listener);
                            return null;
                        }
                    }.execute();
                }
            });
        }
    }

    @Override
    public void signOut() {
        // Clears both memory and storage; the reload then finds nothing, so mAuthState stays null.
        mAuthState = null;
        clearAuthState();
        enablePostAuthorizationFlows();
    }
}
