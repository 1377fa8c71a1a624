/*
 * Lets the signed-in Parse user edit their profile: first and last name, age, timezone, public
 * flag, password and avatar. onCreateView binds the layout, and setupViews fills the spinners and
 * fields from the cached ParseUser. The save button runs validateInputLength and then checkFields,
 * copies the values onto that same ParseUser and saves it in the background; on failure it reverts
 * the local object. To change the avatar, ChoosePhotoDialog gets this fragment as its
 * ChoosePhotoCallback, whose pickPhoto and takePhoto start the gallery or the camera.
 * onActivityResult passes the chosen image to a crop activity and keeps the cropped path for
 * saveChanges to upload.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.util.ChoosePhotoCallback;
import com.belnovo.guildbook.util.DeleteFileTask;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.SpinnerDefaultValueAdapter;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.TimeZone;

/**
 * Implements ChoosePhotoCallback so the photo dialog can start the gallery or camera from here;
 * getCurrentTabId gives its BottomBarDetailsFragment parent the profile tab id.
 */
public class EditProfileFragment extends BottomBarDetailsFragment implements ChoosePhotoCallback {

    private static final String TAG = EditProfileFragment.class.getSimpleName();

    @BindView(R.id.profile_et_firstname) TextInputEditText etFirstName;
    @BindView(R.id.profile_et_lastname) TextInputEditText etLastName;
    @BindView(R.id.profile_et_current_pwd) TextInputEditText etCurrentPwd;
    @BindView(R.id.profile_et_new_pwd) TextInputEditText etNewPwd;
    @BindView(R.id.profile_et_confirm_pwd) TextInputEditText etConfirmPwd;
    @BindView(R.id.profile_email) TextView tvEmail;
    @BindView(R.id.email_label) TextView tvEmailLabel;
    @BindView(R.id.tvPasswordLabel) TextView tvPasswordLabel;
    @BindView(R.id.profile_avatar) ImageView ivAvatar;
    @BindView(R.id.profile_switch_public_profile) Switch switchPublicProfile;
    @BindView(R.id.profile_wrapper_firstname) TextInputLayout wrapperFirstName;
    @BindView(R.id.profile_wrapper_lastname) TextInputLayout wrapperLastName;
    @BindView(R.id.profile_wrapper_current_pwd) TextInputLayout wrapperCurrentPwd;
    @BindView(R.id.profile_wrapper_new_pwd) TextInputLayout wrapperNewPwd;
    @BindView(R.id.profile_wrapper_confirm_pwd) TextInputLayout wrapperConfirmPwd;
    @BindView(R.id.profile_age) Spinner spinnerAge;
    @BindView(R.id.profile_timezone) Spinner spinnerTimezone;
    @BindView(R.id.profile_btn_save_changes) Button btnSaveChanges;
    @BindView(R.id.profile_btn_edit_image) Button btnEditImage;

    /**
     * The same object is read in setupViews and changed in saveChanges. When nobody is signed in
     * it is null: the fields stay empty and saving does nothing.
     */
    private ParseUser mCurrentUser;
    /**
     * Target file of a camera capture. takePhoto sets it before the camera starts, and
     * onActivityResult reads it back because the camera result carries no data URI;
     * onSaveInstanceState persists it.
     */
    private String mPhotoFilepath;
    /**
     * Path of the cropped image; when it is non-blank, saveChanges uploads it as the new avatar.
     */
    private String mImageFilepath;
    private DBManager mManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUser = ParseUser.getCurrentUser();
        mManager = DBManager.getInstance(getActivity());
        // Restores the camera target path if the fragment was recreated while the camera activity
        // was in front.
        if (savedInstanceState != null) {
            mPhotoFilepath = savedInstanceState.getString("photo_filepath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_filepath", mPhotoFilepath);
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        ButterKnife.bind(this, root);

        // Setup Toolbar
        setupBottomBar();
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The navigation icon hides the keyboard first so it does not stay open after
                // leaving.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeKeyboard();
                        activity.onBackPressed();
                    }
                });
            }
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Up is shown as a cancel icon. Leaving discards the edits, because nothing is put
                // on the user until save.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
            }
        }

        // Setup UI
        setupViews();

        return root;
    }

    @OnClick(R.id.profile_btn_edit_image)
    public void onEditImage() {
        choosePhotoFromCameraOrGallery();
    }

    private void setupViews() {
        // Setup Age spinner
        Integer[] ages = new Integer[83]; // until 100
        for (int i=0; i<ages.length; i++) {
            ages[i] = i + 18;
        }
        // Per the selection comments below, the adapter puts the age label at position 0 as a
        // placeholder, which shifts each age one place: age 18 sits at position 1.
        SpinnerDefaultValueAdapter adapterAge = new SpinnerDefaultValueAdapter(
                getActivity(),
                ages,
                getString(R.string.age));
        adapterAge.setItemLayout(R.layout.item_spinner_light);
        spinnerAge.setAdapter(adapterAge);
        // Returning false lets the spinner still handle the touch and open after the keyboard is
        // hidden.
        spinnerAge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                return false;
            }
        });

        // Setup Timezone spinner
        SignUp1Fragment.TimezoneSpinnerAdapter adapterTimezones = new SignUp1Fragment.TimezoneSpinnerAdapter(getActivity());
        adapterTimezones.setItemLayout(R.layout.item_spinner_light);
        spinnerTimezone.setAdapter(adapterTimezones);
        spinnerTimezone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard();
                return false;
            }
        });

        if (mCurrentUser != null) {
            // Avatar
            ParseFile parseFile = mCurrentUser.getParseFile("avatar");
            if (parseFile != null) {
                // Loads the existing avatar from its Parse URL, scaled and center-cropped to 150
                // by 150 pixels.
                Picasso.with(getActivity())
                        .load(parseFile.getUrl())
                        .resize(150, 150)
                        .centerCrop()
                        .placeholder(R.drawable.shadow_bg)
                        .into(ivAvatar);
            }

            etFirstName.setText(mCurrentUser.getString("firstName"));
            etLastName.setText(mCurrentUser.getString("lastName"));
            tvEmail.setText(mCurrentUser.getEmail());
            // Worked example: a stored age of 25 selects position 25 - 18 + 1 = 8.
            spinnerAge.setSelection(mCurrentUser.getInt("age") - 18 + 1); // 18 is first item; 1 is placeholder at position 0
            boolean isPublic = mCurrentUser.getBoolean("isPublic");
            switchPublicProfile.setChecked(isPublic);

            String savedTZ = mCurrentUser.getString("timezone");
            if (savedTZ != null) {
                String[] tzArray = TimeZone.getAvailableIDs();
                // pos stays -1 when the saved ID is not in this device's list. The selection then
                // becomes 0, the placeholder, and validateTimezone blocks saving until a timezone
                // is picked.
                int pos = -1;
                for (int i=0; i<tzArray.length; i++) {
                    if (tzArray[i].equals(savedTZ)) {
                        pos = i;
                        break;
                    }
                }
                spinnerTimezone.setSelection(pos + 1); // 1 is placeholder at position 0
            }

            // Accounts linked to Facebook get no email or password fields. Those password fields
            // stay empty, so validatePassword treats the password as unchanged.
            if (ParseFacebookUtils.isLinked(mCurrentUser)) {
                // Hide email and password fields
                wrapperCurrentPwd.setVisibility(View.GONE);
                wrapperNewPwd.setVisibility(View.GONE);
                wrapperConfirmPwd.setVisibility(View.GONE);
                tvEmail.setVisibility(View.GONE);
                tvEmailLabel.setVisibility(View.GONE);
                tvPasswordLabel.setVisibility(View.GONE);
            }

            // Checks while the user types, with the same 20-character limit as
            // validateInputLength; the error clears once the trimmed text is back within the
            // limit.
            etFirstName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String input = etFirstName.getText().toString().trim();
                    if (input.length() > 20) {
                        etFirstName.setError("Cannot be more than 20 characters");
                    } else {
                        etFirstName.setError(null);
                    }
                }
            });

            // The same live check for the last name, with its 40-character limit.
            etLastName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String input = etLastName.getText().toString().trim();
                    if (input.length() > 40) {
                        etLastName.setError("Cannot be more than 40 characters");
                    } else {
                        etLastName.setError(null);
                    }
                }
            });
        }
    }

    /**
     * Checks the first name before the last, so only the first field that is too long gets the
     * error and focus. A 21-character first name returns false without checking the last name;
     * true comes back only when both trimmed names fit.
     */
    private boolean validateInputLength() {
        String fName = etFirstName.getText().toString().trim();

        if (fName.length() > 20) {
            etFirstName.setError("Cannot be more than 20 characters");
            etFirstName.requestFocus();

        } else {

            String lName = etLastName.getText().toString().trim();
            if (lName.length() > 40) {
                etLastName.setError("Cannot be more than 40 characters");
                etLastName.requestFocus();
            } else {
                return true;
            }
        }
        return false;
    }

    @OnClick(R.id.profile_btn_save_changes)
    public void saveChanges() {

        // Runs the checks in order: lengths, then required fields and password rules (which show
        // their own popups), then that a user exists. Any failure returns before the user object
        // is touched.
        if (!validateInputLength() || !checkFields() || mCurrentUser == null) {
            return;
        }

        // The dialog cannot be cancelled, so it blocks input until one of the save callbacks
        // dismisses it.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.updating));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        // Values are put on the cached ParseUser locally first; if a save fails, revert() discards
        // these unsaved changes.
        mCurrentUser.put("firstName", etFirstName.getText().toString().trim());
        mCurrentUser.put("lastName", etLastName.getText().toString().trim());

        int agePos = spinnerAge.getSelectedItemPosition();
        int age = Utils.getAgeFromSpinnerPosition(agePos);
        mCurrentUser.put("age", age);

        // validateTimezone has already rejected position 0, so tzId is at least 0. Position 3 maps
        // to index 2 of getAvailableIDs, the same list setupViews searched.
        int tzId = spinnerTimezone.getSelectedItemPosition()-1; // 1 is placeholder
        mCurrentUser.put("timezone", TimeZone.getAvailableIDs()[tzId]);

        boolean isPublic = switchPublicProfile.isChecked();
        mCurrentUser.put("isPublic", isPublic);

        // An empty new password means no change. validatePassword has already ensured the three
        // password fields are either all empty or consistent.
        final String newPwd = etNewPwd.getText().toString();
        if (!newPwd.equals("")) {
            mCurrentUser.setPassword(etNewPwd.getText().toString());
        }

        // With a new image, the file is uploaded first and attached to the user only after that
        // succeeds. A failed upload never leaves the user pointing at an unsaved file.
        if (mImageFilepath != null && !mImageFilepath.trim().equals("")) {

            // Captures the old avatar's name before it is replaced, so it can be deleted once the
            // user save succeeds.
            ParseFile file = mCurrentUser.getParseFile("avatar");
            String prev = null;
            if (file != null) {
                prev = file.getName();
            }
            final String previousUserAvatar = prev;

            final ParseFile newAvatar = new ParseFile(new File(mImageFilepath));
            newAvatar.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {

                        // Save the User
                        mCurrentUser.put("avatar", newAvatar);

                        mCurrentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (!newPwd.equals("")) {
                                        // Stores the new password locally so the next
                                        // validatePassword can check the typed current password
                                        // against it.
                                        PrefUtils.setCurrentPassword(getActivity(), newPwd);
                                    }

                                    // Update posts' author data locally
                                    mManager.updatePostsAuthorInfoForUser(mCurrentUser);

                                    // Delete previous avatar in background
                                    if (previousUserAvatar != null) {
                                        // Deleting only after the user save succeeds keeps the old
                                        // file for as long as the user still refers to it.
                                        new DeleteFileTask().execute(previousUserAvatar);
                                    }

                                    pd.dismiss();
                                    getActivity().onBackPressed();

                                } else {
                                    e.printStackTrace();
                                    // Undoes the local puts, including the new avatar, so the
                                    // cached user matches what was last saved.
                                    mCurrentUser.revert();
                                    pd.dismiss();
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    } else {
                        e.printStackTrace();
                        mCurrentUser.revert();
                        pd.dismiss();
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Without a new image, only the user object is saved. Success and failure are handled
            // as in the avatar branch, minus deleting an old file.
            mCurrentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (!newPwd.equals("")) {
                            PrefUtils.setCurrentPassword(getActivity(), newPwd);
                        }

                        // Update posts' author data locally
                        mManager.updatePostsAuthorInfoForUser(mCurrentUser);

                        pd.dismiss();
                        getActivity().onBackPressed();

                    } else {
                        e.printStackTrace();
                        mCurrentUser.revert();
                        pd.dismiss();
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Stops at the first failing check. Empty names, a missing timezone and a bad age show the
     * generic fill-all popup and fall through to the final return false. A password failure has
     * already shown its own popup, and a missing connection returns false with no popup here. Only
     * when every check passes does it return true.
     */
    private boolean checkFields() {

        if (!validateFirstName()) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_edit);
        } else
        if (!validateLastName()) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_edit);
        } else
        if (!validatePassword()) {
            return false;
        } else
        if (!validateTimezone()) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_edit);
        } else
        if (!validateAge()) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_edit);
        } else
        if (!Utils.isInternetAvailable(getActivity())) {
            return false;
        } else {
            return true;
        }
        return false;
    }

    private boolean validateFirstName() {
        String fName = etFirstName.getText().toString().trim();
        if (fName.equals("")) {
            return false;
        }
        return true;
    }
    private boolean validateLastName() {
        String lName = etLastName.getText().toString().trim();
        if (lName.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Three cases: all three fields empty keeps the password; some but not all filled is an error;
     * otherwise it checks the current password, then the confirmation, then the rules.
     */
    private boolean validatePassword() {
        String oldPwd = etCurrentPwd.getText().toString();
        String newPwd = etNewPwd.getText().toString();
        String confirmNewPwd = etConfirmPwd.getText().toString();

        if (newPwd.equals("") && oldPwd.equals("") && confirmNewPwd.equals("")) {
            return true;
        }

        if (newPwd.equals("") || oldPwd.equals("") || confirmNewPwd.equals("")) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
            return false;
        }

        // Check current password
        String savedPwd = PrefUtils.getCurrentPassword(getActivity());
        // Hashes the typed current password with PrefUtils.hashPassword and compares it to the
        // locally stored value. When nothing is stored, the check is skipped.
        if (savedPwd != null && !savedPwd.equals(PrefUtils.hashPassword(oldPwd))) {
            Utils.showPopup(getActivity(), R.string.err_wrong_pwd);
            return false;
        }

        if (!newPwd.equals(confirmNewPwd)) {
            Utils.showPopup(getActivity(), R.string.err_diff_new_pwds);
            return false;
        }
        // The new password must be 6 to 12 characters and alphanumeric; "abc12", with 5
        // characters, fails on length.
        if (!validatePasswordLength() || !Utils.isAlphaNumeric(newPwd)) {
            Utils.showPopup(getActivity(), R.string.err_bad_pwds);
            return false;
        }
        return true;
    }

    private boolean validatePasswordLength() {
        String newPwd = etNewPwd.getText().toString();
        if (newPwd.length() < 6 || newPwd.length() > 12) {
            return false;
        }
        return true;
    }

    /**
     * Gets the age from Utils.getAgeFromSpinnerPosition; any result under 18 blocks saving.
     */
    private boolean validateAge() {
        int pos = spinnerAge.getSelectedItemPosition();
        int selectedAge = Utils.getAgeFromSpinnerPosition(pos);
        Log.d(TAG, "Selected age = " + selectedAge + ", pos = " + pos);

        if (selectedAge < 18) {
            return false;
        }
        return true;
    }

    private boolean validateTimezone() {
        int pos = spinnerTimezone.getSelectedItemPosition();
        // Position 0 is the placeholder, and a negative value means nothing is selected.
        if (pos <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Hides the keyboard for each text field, since any of them may hold focus.
     */
    private void closeKeyboard() {
        Utils.hideSoftKeyboard(getActivity(), etFirstName);
        Utils.hideSoftKeyboard(getActivity(), etLastName);
        Utils.hideSoftKeyboard(getActivity(), etCurrentPwd);
        Utils.hideSoftKeyboard(getActivity(), etNewPwd);
        Utils.hideSoftKeyboard(getActivity(), etConfirmPwd);
    }

    // EDIT IMAGE METHODS

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the photo dialog only when the request code is 101 and the first two permission
        // results are both granted; otherwise nothing happens.
        if (requestCode == 101 && grantResults.length >= 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Permissions have been granted
            ChoosePhotoDialog dialog = new ChoosePhotoDialog();
            dialog.setContext(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            // commitAllowingStateLoss lets the dialog be added even if this callback arrives after
            // the state was saved.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void pickPhoto() {
        // Requests any image type, limited to local content. The result comes back through
        // onActivityResult under the same request code the camera uses.
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_photo));
        startActivityForResult(chooserIntent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void takePhoto() {
        try {
            File root = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + File.separator);
            // Makes sure the DCIM directory exists before the camera writes into it.
            root.mkdirs();

            // The timestamp gives each capture a new file: IMAGE_, then the current milliseconds,
            // then .jpg.
            String fname = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File photoFile = new File(root, fname);
            Uri outputFileUri = Utils.getUriFromFile(photoFile, getActivity());
            // Saved before the camera starts, because the camera result returns no data and
            // onActivityResult must find the file through this path.
            mPhotoFilepath = photoFile.getPath();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Launches only when some app can handle image capture; otherwise nothing starts.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent,
                        SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped file becomes the pending avatar and is previewed at 150 by 150
                // pixels, but nothing is uploaded until saveChanges.
                mImageFilepath = FileUtils.getPath(getActivity(), resultUri);
                Picasso.with(getActivity())
                        .load(resultUri)
                        .resize(150, 150)
                        .centerCrop()
                        .into(ivAvatar);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
            }
        }
        else if(requestCode == SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String imagePath = null;

            // A data URI means the image came from the gallery. The camera writes to EXTRA_OUTPUT
            // and returns none, so the saved mPhotoFilepath is used instead.
            if (data != null && data.getData() != null) {
                // Photo comes from gallery
                Uri uri = data.getData();
                imagePath = FileUtils.getPath(getActivity(), uri);
                Log.d(TAG, "Image from gallery: " + imagePath);

            } else {
                // Photo comes from camera
                imagePath = mPhotoFilepath;
                Log.d(TAG, "Image from camera: " + imagePath);
                // Notify DCIM folder about the image
                galleryAddPic();
            }

            // When no path was obtained, the flow ends without cropping.
            if (imagePath != null) {
                // Cropping starts with guidelines on and reports back to this fragment's
                // onActivityResult under CropImage's request code.
                Uri uri = Utils.getUriFromFile(new File(imagePath), getActivity());
                // start cropping activity for pre-acquired image saved on the device
                CropImage.activity(uri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(getContext(), this);
            }
        }
    }

    /**
     * Broadcasts a media scan for the camera file so it appears in the device gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPhotoFilepath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * With nested-fragment support, the dialog is added through a transaction that tolerates state
     * loss, as in onRequestPermissionsResult. Otherwise it is shown through its show method,
     * tagged with its simple class name.
     */
    @Override
    protected void showChoosePhotoDialog(boolean usingNestedFragmentsSupport) {
        ChoosePhotoDialog newDialog = new ChoosePhotoDialog();
        newDialog.setContext(this);
        if (usingNestedFragmentsSupport) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(newDialog, "dialog");
            ft.commitAllowingStateLoss();
        } else {
            newDialog.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
        }
    }
}
