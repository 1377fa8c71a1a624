/*
 * Signs the user in to Google and uploads build videos while the build screens are shown.
 * authorize sends the browser request with a PendingIntent that leads back to this activity tagged
 * ACTION_AUTH_RESPONSE. The answer arrives through onNewIntent, or through onStart when a fresh
 * instance was launched, and checkIntent passes it once to handleAuthorizationResponse. That
 * method exchanges the code for tokens, saves the AuthState as JSON in preferences and notifies
 * the shown CreateBuildFragmentNew. isAuthorized, uploadVideo and signOut read or clear that same
 * mAuthState, and mContent is the target for auth and permission callbacks.
 */
package com.belnovo.guildbook;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.belnovo.guildbook.ui.CreateBuildFragmentNew;
import com.belnovo.guildbook.ui.FragmentCallback;
import com.belnovo.guildbook.util.YouTubeOAuthCallback;
import com.belnovo.guildbook.web.YouTubeClient;

import java.io.File;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Hosts the build screens, which are framework fragments: the one named by the "fragmentName"
 * extra, with the other extras as its arguments. Runs Google sign-in through AppAuth for their
 * YouTube uploads, keeping the AuthState in shared preferences (as VideoUploadActivity does).
 */
public class VideoActivity extends AppCompatActivity implements FragmentCallback, YouTubeOAuthCallback {
    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * Key under which the serialized AuthState is stored in the SHARED_PREFERENCES_NAME file.
     */
    private static final String AUTH_STATE = "AUTH_STATE";
    /**
     * Extra that checkIntent adds to an intent once its response has been handled.
     */
    private static final String USED_INTENT = "USED_INTENT";
    private static final String SHARED_PREFERENCES_NAME = "AuthStatePreference";
    /**
     * Action set on the post-authorization intent; checkIntent handles only intents carrying it.
     */
    private static final String ACTION_AUTH_RESPONSE = "com.belnovo.guildbook.HANDLE_AUTHORIZATION_RESPONSE";

    /**
     * The framework fragment shown in fragment_container, set by showFragment or looked up after
     * recreation; auth results and permission answers are forwarded to it.
     */
    private Fragment mContent;
    /**
     * Null when nothing was saved, the saved JSON could not be read, or the user signed out;
     * isAuthorized is then false and uploadVideo does nothing.
     */
    private AuthState mAuthState;
    /**
     * Created lazily by whichever of authorize, handleAuthorizationResponse or uploadVideo needs
     * it first, and disposed in onDestroy.
     */
    private AuthorizationService mAuthorizationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (savedInstanceState != null) {
            // After recreation the framework fragment manager has restored the screen, so it is
            // looked up again; otherwise mContent would stay null and callbacks would be dropped.
            mContent = getFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            // The sign-in callback intent carries the same extras, so it rebuilds the same screen.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("fragmentName")) {
                String fragmentName = extras.getString("fragmentName");
                extras.remove("fragmentName");
                showFragment(fragmentName, extras, false);
            } else {
                Log.e(TAG, "No fragment was defined to show in activity");
            }
        }
        // Read on every create, so a sign-in that finished in an earlier instance still counts.
        mAuthState = restoreAuthState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Covers the case where the post-authorization intent started a new instance, which never
        // gets onNewIntent.
        checkIntent(getIntent());
    }

    /**
     * The sign-in answer comes back to the screen that asked for it (see authorize), whose form
     * keeps what the user entered.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        // USED_INTENT keeps a later onStart from exchanging the same response again.
        if (ACTION_AUTH_RESPONSE.equals(intent.getAction()) && !intent.hasExtra(USED_INTENT)) {
            handleAuthorizationResponse(intent);
            // The marker goes on after the token exchange has only been started; the result
            // arrives later in the callback.
            intent.putExtra(USED_INTENT, true);
        }
    }

    /**
     * The build screens are framework fragments that ask through ActivityCompat with their own
     * request codes, so the answer is handed on to the one shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mContent != null) {
            mContent.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The build screens' toolbar; never null once onCreate has run.
     */
    public ActionBar getToolbar() {
        return getSupportActionBar();
    }

    @Override
    public void showFragment(String fragmentClassName, Bundle args, boolean addToBackStack) {
        // The framework manager, not the support one, because the build screens are framework
        // fragments.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(fragmentClassName);
        }
        mContent = Fragment.instantiate(this, fragmentClassName, args);
        // commitAllowingStateLoss does not throw if the state is already saved, but the change may
        // then be lost on restore.
        transaction.replace(R.id.fragment_container, mContent).commitAllowingStateLoss();
    }

    @Nullable
    private AuthState restoreAuthState() {
        String jsonString = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .getString(AUTH_STATE, null);
        // An absent or empty value gives null without trying to parse it.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return AuthState.jsonDeserialize(jsonString);
            } catch (JSONException jsonException) {
                // Unreadable JSON is logged and treated as no saved sign-in.
                jsonException.printStackTrace();
            }
        }
        return null;
    }

    private void handleAuthorizationResponse(@NonNull Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // Built before the null check so an error in the intent is kept with the response.
        final AuthState authState = new AuthState(response, error);
        // A null response means the intent carried only an error or nothing, so no exchange is
        // tried.
        if (response == null) {
            onAuthFailed("No response from server");
            return;
        }
        if (mAuthorizationService == null) {
            mAuthorizationService = new AuthorizationService(this);
        }
        // The code is exchanged for tokens asynchronously; the callback runs after this method
        // returns.
        mAuthorizationService.performTokenRequest(response.createTokenExchangeRequest(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException exception) {
                        if (exception != null) {
                            Log.w(TAG, "Token Exchange failed", exception);
                            onAuthFailed(exception.errorDescription);
                        } else if (tokenResponse != null) {
                            // The state is written with commit, synchronously, before mAuthState
                            // is replaced, so a restart at this point still finds it.
                            authState.update(tokenResponse, null);
                            getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit()
                                    .putString(AUTH_STATE, authState.jsonSerializeString()).commit();
                            mAuthState = authState;
                            // Only a CreateBuildFragmentNew is told of success; any other screen
                            // shown gets no notice.
                            if (mContent instanceof CreateBuildFragmentNew) {
                                ((CreateBuildFragmentNew) mContent).onAuthSuccess();
                            }
                        }
                    }
                });
    }

    private void onAuthFailed(String details) {
        if (mContent instanceof CreateBuildFragmentNew) {
            ((CreateBuildFragmentNew) mContent).onAuthFailed(details);
        }
    }

    @Override
    public boolean isAuthorized() {
        // Both a saved state and an AuthState that reports itself authorized are needed.
        return mAuthState != null && mAuthState.isAuthorized();
    }

    @Override
    public void authorize() {
        // The authorization endpoint is fixed here, while the token endpoint comes from the
        // google_token_url resource.
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
                Uri.parse(getString(R.string.google_token_url)));
        // An authorization-code request asking for basic profile and YouTube upload scopes, with
        // redirect to the app's own scheme.
        AuthorizationRequest authReq = new AuthorizationRequest.Builder(configuration,
                "YOUR_CLIENT_ID.apps.googleusercontent.com", "code",
                Uri.parse("com.belnovo.guildbook:/oauth2callback"))
                .setScopes("profile", "https://www.googleapis.com/auth/youtube.upload")
                .build();
        // The response comes back to this screen through onNewIntent, the pages above it being
        // closed. Should it be gone, a new VideoActivity rebuilds it from the copied extras.
        Intent postAuthorizationIntent = new Intent(this, VideoActivity.class).setAction(ACTION_AUTH_RESPONSE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getIntent().getExtras() != null) {
            postAuthorizationIntent.putExtras(getIntent().getExtras());
        }
        // Mutable, because AppAuth adds the response to this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), authReq.hashCode(),
                postAuthorizationIntent, PendingIntent.FLAG_MUTABLE);
        if (mAuthorizationService == null) {
            mAuthorizationService = new AuthorizationService(this);
        }
        mAuthorizationService.performAuthorizationRequest(authReq, pendingIntent);
    }

    @Override
    public void uploadVideo(final File video, final CreateBuildFragmentNew.OnVideoUploadListener listener) {
        // With no saved sign-in nothing is uploaded and the listener is not called.
        if (mAuthState != null) {
            if (mAuthorizationService == null) {
                mAuthorizationService = new AuthorizationService(this);
            }
            // Refreshes an expired access token first; YouTubeClient uploads on its own thread.
            mAuthState.performActionWithFreshTokens(mAuthorizationService, new AuthState.AuthStateAction() {
                @Override
                public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                    YouTubeClient.uploadVideo(VideoActivity.this, accessToken, video, listener);
                }
            });
        }
    }

    @Override
    public void signOut() {
        // Only local state is cleared; apply writes the removal in the background.
        mAuthState = null;
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit().remove(AUTH_STATE).apply();
    }

    @Override
    protected void onDestroy() {
        if (mAuthorizationService != null) {
            // Releases the service's connection to the browser; a later create makes a new one.
            mAuthorizationService.dispose();
            mAuthorizationService = null;
        }
        super.onDestroy();
    }
}
