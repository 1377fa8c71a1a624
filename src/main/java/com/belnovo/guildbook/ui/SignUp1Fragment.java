/*
 * First screen of a sign-up flow. It collects name, location, email, age, gender, timezone and
 * password, checks them when Next is tapped, and passes them on as a Bundle. onCreate restores
 * typed values from saved state; when the current Parse user is linked to Facebook, it also starts
 * an asynchronous Graph "me" request whose callback fills in name and gender. onCreateView binds
 * the views, and setupViews fills the spinners, hides the email and password fields for Facebook
 * users and adds live length checks. onNextClick runs the checks in a fixed order and stops at the
 * first failure; validateEmail then asks the server about the email before packSignUpInfo builds
 * the Bundle for SignUp2Fragment.
 */
package com.belnovo.guildbook.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.util.SpinnerDefaultValueAdapter;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp1Fragment extends BaseFragment {

    private final static String TAG = SignUp1Fragment.class.getSimpleName();

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.signup_wrapper_firstname) TextInputLayout wrapperFirstName;
    @BindView(R.id.signup_et_firstname) TextInputEditText etFirstName;
    @BindView(R.id.signup_wrapper_lastname) TextInputLayout wrapperLastName;
    @BindView(R.id.signup_et_lastname) TextInputEditText etLastName;
    @BindView(R.id.signup_wrapper_location) TextInputLayout wrapperLocation;
    @BindView(R.id.signup_et_location) TextInputEditText etLocation;
    @BindView(R.id.signup_wrapper_email) TextInputLayout wrapperEmail;
    @BindView(R.id.signup_et_email) TextInputEditText etEmail;
    @BindView(R.id.signup_age) Spinner spinnerAge;
    @BindView(R.id.signup_gender) Spinner spinnerGender;
    @BindView(R.id.signup_timezone) Spinner spinnerTimezone;
    @BindView(R.id.signup_wrapper_pwd1) TextInputLayout wrapperPassword;
    @BindView(R.id.signup_et_pwd1) TextInputEditText etPassword;
    @BindView(R.id.signup_wrapper_pwd2) TextInputLayout wrapperConfirmPassword;
    @BindView(R.id.signup_et_pwd2) TextInputEditText etConfirmPassword;

    private String mFirstName;
    private String mLastName;
    private String mPassword1;
    private String mPassword2;
    private String mEmail;
    private String mTimezone;

    /**
     * -1 means "not chosen". mGender uses 1 for male and 2 for female, which are also the gender
     * spinner positions it is used to select.
     */
    private int mAge = -1;
    private int mGender = -1;

    /**
     * Set in onCreate, which runs before onCreateView, so setupViews already knows whether to hide
     * the email and password fields.
     */
    private boolean isFBUser = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only keys that are present are copied; a missing key leaves the field at its default
        // (null or -1).
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("firstName"))
                mFirstName = savedInstanceState.getString("firstName");

            if (savedInstanceState.containsKey("lastName"))
                mLastName = savedInstanceState.getString("lastName");

            if (savedInstanceState.containsKey("email"))
                mEmail = savedInstanceState.getString("email");

            if (savedInstanceState.containsKey("age"))
                mAge = savedInstanceState.getInt("age");

            if (savedInstanceState.containsKey("gender"))
                mGender = savedInstanceState.getInt("gender");

            if (savedInstanceState.containsKey("password"))
                mPassword1 = savedInstanceState.getString("password");

            if (savedInstanceState.containsKey("confirmPassword"))
                mPassword2 = savedInstanceState.getString("confirmPassword");
        }

        //Determine if this is an Facebook Sign Up
        ParseUser user = ParseUser.getCurrentUser();
        // The Graph request below is only sent for users whose Parse account is linked to
        // Facebook.
        if(user != null && ParseFacebookUtils.isLinked(user)) {
            isFBUser = true;

            // The callback may finish before or after the views exist. It always stores the values
            // in the fields and writes them into any views that are already bound; if the views
            // come later, setupViews copies the stored fields into them. Either order ends with
            // the values shown.
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(
                        JSONObject object,
                        GraphResponse response) {

                    // A null object leaves the fields and views untouched.
                    if (object == null)
                        return;
                    Log.d(TAG, object.toString() + "");
                    try {

                        // Get name and gender from facebook
                        mFirstName = object.getString("first_name");
                        // getString throws JSONException when a name key is missing; the catch
                        // below then skips the gender and all view updates.
                        mLastName = object.getString("last_name");
                        // optString with a null fallback leaves mGender at -1 when Facebook gives
                        // no gender. Any value other than "female" maps to 1.
                        String gender = object.optString("gender", null);
                        if (gender != null) {
                            if (gender.equals("female"))
                                mGender = 2; // female
                            else
                                mGender = 1;//male
                        }

                        //Set the values
                        if (etFirstName != null && mFirstName != null)
                            etFirstName.setText(mFirstName);

                        if (etLastName != null && mLastName!=null)
                            etLastName.setText(mLastName);

                        // Only positions 1 and 2 are selected, so the hint at position 0 is never
                        // picked from here. The false argument selects without animation.
                        if (spinnerGender != null && mGender > 0 && mGender <= 2)
                            spinnerGender.setSelection(mGender, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Limits the response to these fields; the callback reads only first_name, last_name
            // and gender.
            parameters.putString("fields", "id,name,first_name,last_name,gender,timezone");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current contents of the views under the same keys that onCreate reads back.
        Bundle bundle = packSignUpInfo();
        outState.putAll(bundle);
    }

    /**
     * Builds the Bundle handed to the next screen and to saved state. Text fields are stored as
     * typed, and gender as its raw spinner position. Age goes through
     * Utils.getAgeFromSpinnerPosition. The timezone is stored only when a real zone is chosen.
     */
    private Bundle packSignUpInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("firstName", etFirstName.getText().toString());
        bundle.putString("lastName", etLastName.getText().toString());
        bundle.putString("location", etLocation.getText().toString());
        bundle.putString("email", etEmail.getText().toString());
        bundle.putString("password", etPassword.getText().toString());
        bundle.putString("confirmPassword", etConfirmPassword.getText().toString());
        int posAge = spinnerAge.getSelectedItemPosition();
        int posGender = spinnerGender.getSelectedItemPosition();
        // Subtracting one skips the hint. For example, spinner position 1 gives index 0, the first
        // available ID, while the hint at position 0 gives -1.
        int posTimezone = spinnerTimezone.getSelectedItemPosition() - 1;

        bundle.putInt("age", Utils.getAgeFromSpinnerPosition(posAge));
        bundle.putInt("gender", posGender);

        // position 0 of the spinner is the "Timezone" hint, not a real zone
        if (posTimezone >= 0) {
            // This matches the adapter's rows because TimezoneSpinnerAdapter builds its list from
            // the same TimeZone.getAvailableIDs() call.
            bundle.putString("timezone", TimeZone.getAvailableIDs()[posTimezone]);

            Log.d(TAG, "Selected tz: " + TimeZone.getAvailableIDs()[posTimezone]);
        }

        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up1, container, false);

        // Binding must happen before setupViews and any other view access, or the @BindView fields
        // are still null.
        ButterKnife.bind(this, view);

        // tell the activity to use our own toolbar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
            }
            // The toolbar's cancel icon acts the same as the Back button.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        setupViews();

        // When the launching intent has the action "action_show_signup1", a toast asks the user to
        // complete their profile.
        Intent data = getActivity().getIntent();
        if (data != null) {
            String action = data.getAction();
            if (action != null) {
                if (action.equals("action_show_signup1"))
                    Utils.showShortToast(getActivity(), "Please fill in your profile info and go to the next screen");
            }
        }

        return view;
    }

    private void setupViews() {

        // Hidden fields are also disabled. For Facebook users onNextClick skips the password
        // check, and validateEmail skips the server call.
        if (isFBUser) {
            wrapperEmail.setVisibility(View.GONE);
            wrapperPassword.setVisibility(View.GONE);
            wrapperConfirmPassword.setVisibility(View.GONE);

            etPassword.setEnabled(false);
            etConfirmPassword.setEnabled(false);
            etEmail.setEnabled(false);

            // Covers the case where the Graph callback finished before the views were bound.
            if (mFirstName != null)
                etFirstName.setText(mFirstName);

            if (mLastName != null)
                etLastName.setText(mLastName);
        }

        // Setup Age spinner
        Integer[] ages = new Integer[83];
        for (int i=0;i<83;i++) {
            ages[i] = i + 18;
        }
        SpinnerDefaultValueAdapter adapterAge = new SpinnerDefaultValueAdapter(getActivity(), ages, getString(R.string.age));
        spinnerAge.setAdapter(adapterAge);
        // Returning false lets the spinner still handle the touch and open its list; the listener
        // only hides the keyboard first.
        spinnerAge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                return false;
            }
        });

        //Setup Gender spinner
        SpinnerDefaultValueAdapter adapterGender = new SpinnerDefaultValueAdapter(getActivity(), getResources().getStringArray(R.array.genders), getString(R.string.gender));
        spinnerGender.setAdapter(adapterGender);
        // Uses the same 1-to-2 range as the Graph callback, for when gender arrived before the
        // views did.
        if (isFBUser && mGender > 0 && mGender < 3)
            spinnerGender.setSelection(mGender, false);
        spinnerGender.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                return false;
            }
        });

        //Setup Timezone spinner
        TimezoneSpinnerAdapter adapterTimezones = new TimezoneSpinnerAdapter(getActivity());
        spinnerTimezone.setAdapter(adapterTimezones);
        spinnerTimezone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                return false;
            }
        });

        //get default timezone value
        TimeZone tzDefault = TimeZone.getDefault();
        String tzIdDefault = tzDefault.getID();
        String [] ids = TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++)
        {
            if (tzIdDefault.equals(ids[i]))
            {
                spinnerTimezone.setSelection(i+1);
                break;
            }
        }

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check reads the field's current text, so the error appears or clears as the
                // user types. For example, 5 characters shows the error and 6 clears it.
                if (!validatePasswordLength()) {
                    wrapperPassword.setError(getString(R.string.err_wrong_pwd_length));
                } else {
                    wrapperPassword.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is counted after trimming, so "  Alexander  " counts as 9 characters.
                String str = etFirstName.getText().toString().trim();
                if (str.length() > 20) {
                    etFirstName.setError("Cannot be more than 20 characters");
                } else {
                    etFirstName.setError(null);
                }
            }
        });

        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same inline check as for the first name, with a limit of 40 characters.
                String str = etLastName.getText().toString().trim();
                if (str.length() > 40) {
                    etLastName.setError("Cannot be more than 40 characters");
                } else {
                    etLastName.setError(null);
                }
            }
        });
    }


    /**
     * Checks the first name before reading the last name and moves focus to the first field that
     * is too long. It also stores the trimmed values in mFirstName and mLastName.
     */
    private boolean validateInputLength() {
        boolean result = false;
        mFirstName = etFirstName.getText().toString().trim();
        if (mFirstName.length() > 20) {
            etFirstName.setError("Cannot be more than 20 characters");
            etFirstName.requestFocus();
        } else {
            mLastName = etLastName.getText().toString().trim();
            if (mLastName.length() > 40) {
                etLastName.setError("Cannot be more than 40 characters");
                etLastName.requestFocus();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * An empty name returns false without an inline error; onNextClick then shows a popup instead.
     */
    private boolean validateFirstName() {
        boolean result = false;
        mFirstName = etFirstName.getText().toString().trim();

        if (!mFirstName.equals("")) {
            if (mFirstName.length() > 20) {
                etFirstName.setError("Cannot be more than 20 characters");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only checks for emptiness; onNextClick has already run the length check in
     * validateInputLength.
     */
    private boolean validateLastName() {
        boolean result = false;
        mLastName = etLastName.getText().toString().trim();
        if (!mLastName.equals(""))
            result = true;

        return result;
    }

    /**
     * Checks in this order: either field empty, fields differ, then length or non-alphanumeric.
     * Each failure shows its own popup, so the caller shows nothing more. Passwords are compared
     * without trimming.
     */
    private boolean validatePassword() {
        boolean result = false;
        mPassword1 = etPassword.getText().toString();
        mPassword2 = etConfirmPassword.getText().toString();

        if (mPassword1.equals("") || mPassword2.equals("")) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
        } else if (!mPassword1.equals(mPassword2)) {
            Utils.showPopup(getActivity(), R.string.err_diff_pwds);
        } else {
            if (!validatePasswordLength()
                || !Utils.isAlphaNumeric(mPassword1)) {
                Utils.showPopup(getActivity(), R.string.err_bad_pwds);
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Both limits are inclusive: 6 and 12 pass, while 5 and 13 fail.
     */
    private boolean validatePasswordLength() {
        String pwd = etPassword.getText().toString();
        int len = pwd.length();

        return len >= 6 && len <= 12;
    }

    /**
     * Passes only when the age taken from the selected position is at least 18, the lowest age the
     * spinner lists.
     */
    private boolean validateAge() {
        int pos = spinnerAge.getSelectedItemPosition();
        int ageVal = Utils.getAgeFromSpinnerPosition(pos);
        Log.d(TAG, "Selected age = " + ageVal + ", pos = " + pos);
        if (ageVal >= 18)
            return true;
        else
            return false;
    }

    /**
     * Position 0 is the hint row, so any real choice is at position 1 or higher.
     */
    private boolean validateGender() {
        int pos = spinnerGender.getSelectedItemPosition();
        if (pos > 0)
            return true;
        else
            return false;
    }

    /**
     * Position 0 is the hint row added by TimezoneSpinnerAdapter.
     */
    private boolean validateTimezone() {
        int pos = spinnerTimezone.getSelectedItemPosition();
        if (pos > 0)
            return true;
        else
            return false;
    }

    /**
     * Last step before leaving this screen. For other users, an empty or malformed email shows a
     * popup. Otherwise the server is asked whether the email is free, and the Bundle is built and
     * sent to SignUp2Fragment only if it says yes. Facebook users go straight to SignUp2Fragment.
     */
    private void validateEmail() {
        if (!isFBUser) {
            final String email = etEmail.getText().toString().trim();
            if (email.equals("")) {
                Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
            } else if (!Utils.isEmailValid(email)) {
                Utils.showPopup(getActivity(), R.string.err_invalid_email);
            } else {
                // The dialog cannot be cancelled or dismissed by touch, so the user cannot tap
                // Next again while the check is still running.
                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setMessage(getString(R.string.checking_email));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();

                ParseClient client = ParseClient.getInstance();
                client.checkEmailAvailability(email, new ParseClient.SuccessFailCallback() {
                    @Override
                    public void onSuccess() {
                        Bundle bundle = packSignUpInfo();
                        mCallback.showFragment(SignUp2Fragment.class.getName(), bundle, true);
                        pd.cancel();
                    }

                    @Override
                    public void onFail(String errMsg) {
                        // The dialog is closed before the server's message is shown, so the popup
                        // is not hidden behind it.
                        pd.cancel();
                        Utils.showPopup(getActivity(), errMsg);
                    }
                }, getActivity());
            }
        } else {
            Bundle bundle = packSignUpInfo();
            mCallback.showFragment(SignUp2Fragment.class.getName(), bundle, true);
        }
    }

    /**
     * Runs after closing the keyboard. The checks run in order: lengths, first name, last name,
     * password (other users only), timezone, age, gender, then connectivity. The first failure
     * shows its message and stops the chain. When Utils.isInternetAvailable returns false,
     * validateEmail is not called from here.
     */
    @OnClick(R.id.signup_btn_next)
    public void onNextClick() {

        closeKeyboard();

        if (validateInputLength()) {
            if (!validateFirstName()) {
                Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
            } else if (!validateLastName()) {
                Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
            } else if (!isFBUser && !validatePassword()) {
                // validatePassword() already showed the error; facebook users skip this check
            } else if (!validateTimezone()) {
                Utils.showPopup(getActivity(), R.string.err_wrong_timezone);
            } else if (!validateAge()) {
                Utils.showPopup(getActivity(), R.string.err_wrong_age);
            } else if (!validateGender()) {
                Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
            } else {
                if (Utils.isInternetAvailable(getActivity())) {
                    validateEmail();
                }
            }
        }
    }

    /**
     * Hides the keyboard for each text field, since focus may be in any of them.
     */
    private void closeKeyboard() {
        Utils.hideSoftKeyboard(getActivity(), etFirstName);
        Utils.hideSoftKeyboard(getActivity(), etLastName);
        Utils.hideSoftKeyboard(getActivity(), etEmail);
        Utils.hideSoftKeyboard(getActivity(), etPassword);
        Utils.hideSoftKeyboard(getActivity(), etConfirmPassword);
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the screen.
        closeKeyboard();
        super.onPause();
    }

    /**
     * Spinner adapter with the hint string at position 0 and one row per available timezone ID
     * after it, so there are IDs + 1 rows and position p shows ID p - 1.
     */
    public static class TimezoneSpinnerAdapter extends BaseAdapter {

        Context mContext;
        int itemLayout;
        String[] mTimezones;
        LayoutInflater mInflater;

        public TimezoneSpinnerAdapter(Context context) {
            mContext = context;
            mTimezones = TimeZone.getAvailableIDs();
            mInflater = LayoutInflater.from(context);
            itemLayout = R.layout.item_spinner;
        }

        /**
         * Changes the layout for later getView calls. The layout must contain a TextView with id
         * text.
         */
        public void setItemLayout(int layout) {
            itemLayout = layout;
        }

        @Override
        public int getCount() {
            return mTimezones.length + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0)
                return mContext.getString(R.string.timezone);
            else
                return mTimezones[position - 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = mInflater.inflate(itemLayout, parent, false);
            final TextView textView = (TextView) view.findViewById(R.id.text);

            String tzId = (String)getItem(position);
            if (position > 0) {
                TimeZone tz = TimeZone.getTimeZone(tzId);
                // With false, the label always shows the standard-time short name, even during
                // daylight saving.
                boolean daylight = false;
                // Underscores become spaces for display, so "America/New_York" is shown as
                // "America/New York" followed by the short name in brackets.
                tzId = tzId.replace("_", " ");
                textView.setText(tzId + " (" + tz.getDisplayName(daylight, TimeZone.SHORT, Locale.US) + ")");
            } else {
                textView.setText(tzId);
            }

            return view;
        }
    }
}
