/*
 * Runs the sign-in screen: email/password login, Facebook login, sign-up navigation and password
 * reset, all through Parse. Email login goes from onLoginClick to a user query by username, then a
 * banned check, then proceedLogin, which signs in through ParseClient and opens MainActivity. The
 * password stored in PrefUtils is set on success and cleared when the user is not found, the query
 * fails or the login fails. Facebook login disables both login buttons while it runs. A banned
 * Facebook account is signed out again through logout(), which wipes local data off the UI thread
 * before the Parse logout and posts sign-out events on the app bus.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.ottoevents.ChatSignOutEvent;
import com.belnovo.guildbook.ottoevents.UserLogoutEvent;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Both login buttons are disabled together during Facebook login so a second attempt cannot
     * start while one is pending.
     */
    @BindView(R.id.login_btn_facebook)
    Button btnFBLogin;
    @BindView(R.id.login_btn_login)
    Button btnLogin;
    @BindView(R.id.login_et_email)
    EditText etEmail;
    @BindView(R.id.login_et_password)
    EditText etPassword;
    /**
     * Underline containers behind the fields: onLoginClick paints them red on a missing value and
     * the text watchers reset them to white on any edit.
     */
    @BindView(R.id.login_email_view)
    LinearLayout viewEmail;
    @BindView(R.id.login_password_view)
    LinearLayout viewPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, root);

        // Any change to the email text clears an earlier error underline; only onTextChanged does
        // work.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                viewEmail.setBackgroundResource(R.drawable.bottom_white_line_bg);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                viewPassword.setBackgroundResource(R.drawable.bottom_white_line_bg);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The keyboard's Go action on the password field runs the same path as the login button;
        // returning true consumes it, and other actions fall through to default handling.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    onLoginClick();
                    return true;
                }
                return false;
            }
        });

        Cursor cursorTwitch = getActivity().getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI,
                GuildBook.GamesTwitch.DEFAULT_PROJECTION, null, null, null);
        if (cursorTwitch != null) {
            cursorTwitch.close();
        }

        return root;
    }

    @OnClick(R.id.login_btn_login)
    public void onLoginClick() {
        // Both fields are passed to hideSoftKeyboard because either may hold focus when login
        // starts.
        Utils.hideSoftKeyboard(getActivity(), etEmail);
        Utils.hideSoftKeyboard(getActivity(), etPassword);

        Log.d(TAG, "onLoginClick");

        // Trimming makes whitespace-only input count as empty, e.g. "  " becomes "" and fails the
        // check below.
        final String email = etEmail.getText().toString().trim();
        final String pwd = etPassword.getText().toString().trim();

        // Email is checked before password, so each attempt shows at most one error.
        if (email.equals("")) {
            // Clearing the field fires the text watcher, which resets the underline to white; the
            // red background is therefore set after setText so it stays.
            etEmail.setText("");
            viewEmail.setBackgroundResource(R.drawable.bottom_red_line_bg);
            Utils.showShortToast(getActivity(), R.string.err_no_email);
        } else {
            if (pwd.equals("")) {
                etPassword.setText("");
                viewPassword.setBackgroundResource(R.drawable.bottom_red_line_bg);
                Utils.showShortToast(getActivity(), R.string.err_no_pwd);
            } else {
                if (Utils.isInternetAvailable(getActivity())) {
                    // The dialog cannot be cancelled by back or outside taps, so the screen stays
                    // blocked until a callback below dismisses it.
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage(getString(R.string.logging_in));
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();

                    // Looks up the account whose username equals the entered email before any
                    // sign-in, so the banned flag is checked without opening a session.
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("username", email);
                    query.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> list, ParseException e) {
                            if (e == null) {
                                if (list != null && list.size() > 0) {

                                    // Only the first match is examined; a user without a banned
                                    // column counts as not banned.
                                    ParseUser u = list.get(0);
                                    boolean banned = false;
                                    if (u.has("banned")) {
                                        banned = u.getBoolean("banned");
                                    }
                                    if (!banned) {

                                        proceedLogin(email, pwd, pd);

                                    } else {
                                        Utils.showShortToast(getActivity(), "This user was banned");
                                        pd.dismiss();
                                    }
                                } else {
                                    // An unknown user clears the stored password.
                                    PrefUtils.setCurrentPassword(getActivity(), null);
                                    pd.dismiss();
                                    Utils.showShortToast(getActivity(), "No such user");
                                }
                            } else {
                                // A failed query is reported to the user the same way as an empty
                                // result.
                                Log.e(TAG, "Cannot find this user: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                PrefUtils.setCurrentPassword(getActivity(), null);
                                pd.dismiss();
                                Utils.showShortToast(getActivity(), "No such user");
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Performs the actual sign-in after the checks in onLoginClick; pd is the dialog that caller
     * showed, and both outcomes dismiss it.
     */
    private void proceedLogin(final String email, final String pwd, final ProgressDialog pd) {
        ParseClient client = ParseClient.getInstance();
        client.loginWithEmail(email, pwd, new ParseClient.SuccessFailCallback() {
            @Override
            public void onSuccess() {
                // Returns early when the fragment is no longer attached, since the activity is
                // needed for the preferences and the new Intent.
                Activity a = getActivity();
                if (a == null) {
                    return;
                }
                PrefUtils.setCurrentPassword(a, pwd);
                pd.dismiss();

                // MainActivity is started and this activity finished, so back navigation does not
                // return to the login screen.
                startActivity(new Intent(a, MainActivity.class));
                a.finish();
            }

            @Override
            public void onFail(String err) {
                // The failure text from ParseClient is shown unchanged.
                PrefUtils.setCurrentPassword(getActivity(), null);
                pd.dismiss();

                Utils.showShortToast(getActivity(), err);
            }
        }, getActivity());
    }

    @OnClick(R.id.login_btn_signup)
    public void onSignUpClick() {
        // Opens SignUp1Fragment through the host callback inherited from BaseFragment.
        mCallback.showFragment(SignUp1Fragment.class.getName(), null, true);
    }

    @OnClick(R.id.login_btn_facebook)
    public void onLoginViaFBClick() {
        if (Utils.isInternetAvailable(getActivity())) {
            btnLogin.setEnabled(false);
            btnFBLogin.setEnabled(false);

            // Only the public_profile read permission is requested; the Facebook activity result
            // comes back through onActivityResult.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(this,
                    Arrays.asList("public_profile"), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException err) {
                            // A null user is treated as a cancelled login, and both buttons are
                            // re-enabled.
                            if (user == null) {
                                Log.d(TAG, "Uh oh. The user cancelled the Facebook login.");
                                btnLogin.setEnabled(true);
                                btnFBLogin.setEnabled(true);

                            } else if (user.isNew()) {
                                Log.d(TAG, "User signed up and logged in through Facebook!");
                                // A first-time Facebook account continues into the same sign-up
                                // flow as the sign-up button.
                                mCallback.showFragment(SignUp1Fragment.class.getName(), null, true);
                                btnLogin.setEnabled(true);
                                btnFBLogin.setEnabled(true);

                            } else {
                                Log.d(TAG, "User logged in through Facebook!");

                                // The banned flag is read from the current Parse user, which this
                                // login has just set.
                                ParseUser u = ParseUser.getCurrentUser();
                                if (u != null) {
                                    boolean banned = false;
                                    if (u.has("banned")) {
                                        banned = u.getBoolean("banned");
                                    }
                                    if (banned) {
                                        // A banned account is signed out right away through
                                        // logout(), which also tells the user the account was
                                        // banned.
                                        logout();
                                        btnLogin.setEnabled(true);
                                        btnFBLogin.setEnabled(true);
                                    } else {
                                        btnLogin.setEnabled(true);
                                        btnFBLogin.setEnabled(true);

                                        Activity a = getActivity();
                                        if (a != null) {
                                            startActivity(new Intent(a, MainActivity.class));
                                            a.finish();
                                        }
                                    }
                                }
                            }
                            // The error is checked after and apart from the user branches, so its
                            // toast can follow any of them.
                            if (err != null) {
                                err.printStackTrace();
                                Log.e(TAG, err.getLocalizedMessage());
                                Utils.showShortToast(getActivity(), err.getLocalizedMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Signs out: local data and the installation's userId are cleared on a background thread, then
     * the Parse session is ended from the main thread.
     */
    private void logout() {
        final DBManager manager = DBManager.getInstance(getActivity());
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Signing out...");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        // Deleting the user data and the synchronous installation.save() block, so they run in
        // doInBackground; onPostExecute then runs on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                manager.deleteAllUserData();

                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                if (installation != null) {
                    // Blanks userId on this device's installation; a failed save is only logged,
                    // and logout continues.
                    installation.put("userId", "");
                    try {
                        installation.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is dismissed on both outcomes; the bus events are posted only when
                // the logout succeeded.
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        pd.dismiss();
                        if (e == null) {
                            Bus bus = GBApplication.getMainBus();
                            // The chat sign-out event is posted before the general logout event,
                            // so subscribers receive them in that order.
                            bus.post(new ChatSignOutEvent());
                            bus.post(new UserLogoutEvent());

                            Utils.showShortToast(getActivity(), "This user was banned");
                        } else {
                            Log.e(TAG, e.getLocalizedMessage());
                            e.printStackTrace();
                            Utils.showShortToast(getActivity(), "Cannot sign out: " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 333 are passed on to ParseFacebookUtils; other codes
        // reach only the superclass.
        if (requestCode == 333) {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.login_btn_forgot)
    public void onForgotPwd() {
        Log.d(TAG, "onForgotPwd");
        final ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        // The dialog returns the entered address; the reset request's result, success or Parse
        // error, is shown as a toast.
        dialog.setCallback(new ForgotPasswordDialog.ForgotPasswordCallback() {
            @Override
            public void onSendResetRequest(String email) {
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Utils.showShortToast(getActivity(), "Email was sent");
                        } else {
                            e.printStackTrace();
                            Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
        dialog.show(getFragmentManager(), ForgotPasswordDialog.class.getSimpleName());
    }
}
