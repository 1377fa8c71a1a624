/*
 * Lets a user create a guild. The form is bound to ButterKnife views and submitted from the
 * toolbar menu. createGuild checks for an image and validates the title, platform, access and
 * name, then goes online through ParseClient: validateGuildName checks the name and on success
 * calls saveGuild. For a Facebook-linked user saveGuild creates the guild and updates that user;
 * otherwise it signs the user up with the fragment arguments and creates the guild. The profile
 * image comes from a permission check, ChoosePhotoDialog, then pickPhoto or takePhoto, then
 * onActivityResult and cropping, which leaves its path in mImageFilepath for saveGuild.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.util.ChoosePhotoCallback;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * Implements ChoosePhotoCallback so that ChoosePhotoDialog, given this fragment through
 * setContext, can call back into pickPhoto or takePhoto.
 */
public class CreateGuildFragment extends BaseFragment implements ChoosePhotoCallback {
    private static final String TAG = CreateGuildFragment.class.getSimpleName();
    /**
     * This request code links onRequestPermissionsResult to the combined storage and camera
     * request made in checkCameraExtStoragePermissions.
     */
    private static final int PERM_REQUEST_CAMERA_EXT_STORAGE = 666;

    @BindView(R.id.toolbar) Toolbar mToolbar;

    @BindView(R.id.create_guild_wrapper_name) TextInputLayout wrapperName;
    @BindView(R.id.create_guild_wrapper_game_title) TextInputLayout wrapperGameTitle;
    @BindView(R.id.create_guild_wrapper_platform) TextInputLayout wrapperPlatform;

    @BindView(R.id.create_guild_et_name) TextInputEditText etName;
    @BindView(R.id.create_guild_et_game_title) AutoCompleteTextView etGameTitle;
    @BindView(R.id.create_guild_et_platform) AutoCompleteTextView etPlatform;

    @BindView(R.id.create_guild_access) Spinner spinnerAccess;

    @BindView(R.id.create_guild_img_profile) ImageView ivProfile;
    @BindView(R.id.create_guild_no_img) ImageView ivNoImage;
    @BindView(R.id.create_guild_fab_edit) FloatingActionButton fabEdit;
    
    /**
     * Holds the file the camera app is told to write to. onActivityResult reads it back when the
     * returned intent carries no data Uri.
     */
    private String mPhotoFilePath;
    /**
     * Holds the selected image's path, replaced by the cropped file's path once cropping succeeds.
     * createGuild stops while it is null, and saveGuild stores it in the DBGuild.
     */
    private String mImageFilepath;
    
    /**
     * Opened by validateGuildName. It is dismissed by that method's failure callback or by
     * saveGuild's non-Facebook callbacks.
     */
    ProgressDialog pd;

    /**
     * Set only in onCreate, this flag picks which ParseClient call saveGuild makes.
     */
    private boolean isFBUser = false;
    
    public CreateGuildFragment() {
        // Without this call onCreateOptionsMenu is never invoked, and the submit action would not
        // appear.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in user, isFBUser stays false and saveGuild takes the sign-up path.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (ParseFacebookUtils.isLinked(user)) {
                isFBUser = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_create_guild, container, false);
        // Binding must finish before setupViews uses etPlatform, spinnerAccess and etGameTitle.
        ButterKnife.bind(this, root);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            }

            // The toolbar's up arrow behaves like the system back button.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        
        setupViews();
        
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_new_guild, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Submit only starts the asynchronous chain createGuild, then validateGuildName, then
        // saveGuild; a true result marks the item as handled here.
        if (id == R.id.action_submit) {
            createGuild();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Tapping the edit button or the image itself starts the same permission-then-dialog flow.
     */
    @OnClick(R.id.create_guild_fab_edit)
    public void onFabEditClick() {
        choosePhotoFromCameraOrGallery();
    }

    @OnClick(R.id.create_guild_img_profile)
    public void onImgClick() {
        choosePhotoFromCameraOrGallery();
    }

    private void createGuild() {
        Utils.hideSoftKeyboard(getActivity(), etGameTitle);
        Utils.hideSoftKeyboard(getActivity(), etName);
        Utils.hideSoftKeyboard(getActivity(), etPlatform);

        // The image is checked before the fields, so with no image the user sees only this error
        // even if the fields are also empty.
        if (mImageFilepath == null) {
            Utils.showPopup(getActivity(), R.string.err_no_guild_profile_image);
            return;
        }

        String name = etName.getText().toString().trim();
        // Short-circuit order lets only the first failing check among title and platform show its
        // own toast. For example, an unknown title toasts, and the platform check never runs.
        // Every failure, including an empty name or access position 0, then shares one generic
        // popup.
        if (!validateGameTitle() || !validatePlatform() || !validateAccess() || name.equals("")) {
            Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
        } else {
            // All good - check that the guild name is not taken, then save all data
            if (Utils.isInternetAvailable(getActivity()))
                validateGuildName();
        }
    }
    
    private void validateGuildName() {
        // A non-cancelable dialog blocks input during the network round trips. It is kept in the
        // pd field so that the later callbacks can close it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.creating_guild));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        String name = etName.getText().toString().trim();
        String title = etGameTitle.getText().toString().trim();
        
        ParseClient client = ParseClient.getInstance();
        ParseClient.SuccessFailCallback callback = new ParseClient.SuccessFailCallback() {
            @Override
            public void onSuccess() {
                saveGuild();
            }

            @Override
            public void onFail(String errMsg) {
                pd.dismiss();
                Utils.showPopup(getActivity(), errMsg);
            }
        };
        // Both the name and the game title are sent to the check. onSuccess goes straight into
        // saveGuild while pd is still showing.
        client.validateGuildName(name, title, callback, getActivity());
    }
    
    private void saveGuild() {
        
        String name = etName.getText().toString().trim();
        String title = etGameTitle.getText().toString().trim();
        String platform = etPlatform.getText().toString().trim();
        int selPos = spinnerAccess.getSelectedItemPosition();
        
        // The access choice is stored as the raw spinner position, which validateAccess has
        // already required to be at least 1.
        DBGuild guild = new DBGuild(-1L, selPos, null, name, title, platform, 0L, 0, mImageFilepath);
        
        ParseClient client = ParseClient.getInstance();
        // Facebook-linked users go through createGuildAndUpdateFBUser with the current user. All
        // others go through signUpAndCreateGuild with the same fragment arguments.
        if (isFBUser) {
            // The name-check dialog is replaced by a sign-up dialog. The local final pd shadows
            // the field, so the callback below closes this new dialog.
            if (pd != null) {
                pd.dismiss();
            }
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.signing_up));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            ParseUser user = ParseUser.getCurrentUser();
            Bundle args = getArguments();
            SaveCallback callback = new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        Utils.showShortToast(getActivity(), R.string.success_create_guild);
                        // On success, MainActivity is opened and the host activity finishes, so
                        // pressing back does not return to the creation form.
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    } else {
                        e.printStackTrace();
                        pd.dismiss();
                        Utils.showPopup(getActivity(), e.getMessage());
                    }
                }
            };
            client.createGuildAndUpdateFBUser(args, guild, user, callback);
        } else {
            // This path reuses the pd field opened in validateGuildName and dismisses it on either
            // outcome.
            ParseClient.SuccessFailCallback callback = new ParseClient.SuccessFailCallback() {
                @Override
                public void onSuccess() {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Utils.showShortToast(getActivity(), R.string.success_create_guild);
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }

                @Override
                public void onFail(String errMsg) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    Utils.showPopup(getActivity(), errMsg);
                }
            };
            client.signUpAndCreateGuild(getArguments(), guild, callback);
        }
        
    }
    
    /**
     * Accepts the title only when a row with exactly that name exists in the GamesTwitch content
     * provider. For example, "Dota" fails if only "Dota 2" is stored. An empty title returns false
     * without a toast, and a detached activity or a null cursor counts as no match.
     */
    private boolean validateGameTitle() {
        boolean result = false;
        String title = etGameTitle.getText().toString().trim();
        if (!title.equals("")) {
            Context context = getActivity();
            if (context != null) {
                Uri uri = GuildBook.GamesTwitch.CONTENT_URI;
                String select = "name = ?";
                String[] selectArgs = new String[] {
                        title
                };
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(uri, GuildBook.GamesTwitch.DEFAULT_PROJECTION, select, selectArgs, null);
                if (cursor != null) {
                    // moveToFirst is true only when at least one row matched. The cursor is closed
                    // right away because only existence matters.
                    result = cursor.moveToFirst();
                    cursor.close();
                }
            }
            if (!result) {
                Utils.showShortToast(getActivity(), R.string.err_no_correct_game_title);
            }
        }
        return result;
    }
    
    /**
     * Uses an exact, case-sensitive match against the same platforms array that the dropdown
     * offers, so typed text must equal one entry. An empty field fails without a toast.
     */
    private boolean validatePlatform() {
        boolean result = false;
        String platform = etPlatform.getText().toString().trim();
        if (!platform.equals("")) {
            String[] platforms = getResources().getStringArray(R.array.platforms);
            for (String pl : platforms) {
                if (platform.equals(pl)) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                Utils.showShortToast(getActivity(), R.string.err_no_correct_platform);
            }
        }
        return result;
    }
    
    /**
     * Position 0 never passes, so a valid choice has to be the second entry of R.array.access or a
     * later one.
     */
    private boolean validateAccess() {
        int pos = spinnerAccess.getSelectedItemPosition();
        return pos > 0;
    }
    
    private void setupViews() {
        String[] platforms = getResources().getStringArray(R.array.platforms);
        ArrayAdapter<String> platformsAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_dropdown, R.id.text, platforms);
        etPlatform.setAdapter(platformsAdapter);

        String[] accessOptions = getResources().getStringArray(R.array.access);
        AccessAdapter adapter = new AccessAdapter(getActivity(), accessOptions);
        spinnerAccess.setAdapter(adapter);

        // The adapter starts with no cursor. Suggestions appear only once typing triggers the
        // filter query below.
        SimpleCursorAdapter titlesAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.item_dropdown, null,
                new String[] {"name"},
                new int[] {R.id.text}, 0);
        titlesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Each change to the typed text reruns the substring query in getCursor.
                return getCursor(constraint);
            }
        });
        // Choosing a suggestion puts that row's name column into the text field.
        titlesAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cur) {
                int index = cur.getColumnIndex("name");
                return cur.getString(index);
            }
        });
        etGameTitle.setAdapter(titlesAdapter);
    }

    /**
     * Runs a substring search: typing "war" builds the argument "%war%", which matches any game
     * name containing it. A null constraint is concatenated as the text "null".
     */
    public Cursor getCursor(CharSequence constraint) {
        Uri uri = GuildBook.GamesTwitch.CONTENT_URI;
        String select = "name LIKE ? ";
        String[] selectArgs = new String[]{"%" + constraint + "%"};
        Cursor cursor = getActivity().getContentResolver().query(uri, GuildBook.GamesTwitch.DEFAULT_PROJECTION,
                select, selectArgs, null);
        return cursor;
    }

    @Override
    public void pickPhoto() {
        // Asks for any local image through GET_CONTENT. The result returns under the same request
        // code that the camera uses, and onActivityResult tells the two apart by whether a data
        // Uri is present.
        Intent getContentIntent = new Intent();
        getContentIntent.setType("image/*");
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
        getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.choose_photo));
        startActivityForResult(chooserIntent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void takePhoto() {
        try {
            // The photo goes into the public DCIM folder under a name such as IMAGE_ followed by
            // the current milliseconds and .jpg. mkdirs simply returns false when the folder
            // already exists.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
                    File.separator);
            dir.mkdirs();
            String filename = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File photoFile = new File(dir, filename);
            Uri photoURI = Utils.getUriFromFile(photoFile, getActivity());

            // The path is remembered because the camera result is read without relying on a
            // returned data Uri.
            mPhotoFilePath = photoFile.getPath();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // The camera starts only when some app can handle image capture; otherwise nothing
            // happens. Any exception in this method is only printed.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results arrive here after the chooser step below has launched the cropper.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                mImageFilepath = FileUtils.getPath(getActivity(), resultUri);

                // square image sized by the view's height
                int targetSize = ivProfile.getMeasuredHeight();
                // A view that has not been measured yet reports a height of 0, so 300 by 300 is
                // used instead.
                Picasso
                    .with(getActivity())
                    .load(resultUri)
                    .resize(targetSize > 0 ? targetSize : 300, targetSize > 0 ? targetSize : 300)
                    .centerCrop()
                    .into(ivProfile);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
            }
        } else if (requestCode == SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The path is reset first. A gallery Uri that FileUtils cannot resolve therefore
                // leaves it null, and cropping is skipped.
                mImageFilepath = null;
                if (data != null && data.getData() != null) {
                    Uri contentURI = data.getData();
                    mImageFilepath = FileUtils.getPath(getActivity(), contentURI);
                    Log.d(TAG, "Image from gallery: " + mImageFilepath);
                } else {
                    mImageFilepath = mPhotoFilePath;
                    Log.d(TAG, "Image from camera: " + mImageFilepath);

                    // The new camera file is announced to the media scanner so that it shows up in
                    // gallery apps.
                    galleryAddPic();
                }

                Uri uri;
                // Starts the cropper on the chosen file. Its result returns under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE; if cropping is cancelled, mImageFilepath keeps
                // the uncropped path.
                if (mImageFilepath != null) {
                    uri = Utils.getUriFromFile(new File(mImageFilepath), getActivity());
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(getContext(), this);
                }
            }
        }
    }

    /**
     * Broadcasts a media-scan request for mPhotoFilePath, which takePhoto must have set
     * beforehand.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPhotoFilePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_REQUEST_CAMERA_EXT_STORAGE) {
            // Both results must be granted, in the requested order of storage then camera. Any
            // other outcome does nothing, and a toast appears only on the next tap.
            if (grantResults.length >= 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Passing true adds the dialog through a transaction that tolerates state loss,
                // because this callback runs outside a normal click.
                showChoosePhotoDialog(true);
            }
        }
    }

    /**
     * Reads the first-time flag before checkCameraExtStoragePermissions clears it, so the denial
     * toasts are skipped on the first attempt, when the system prompt is shown. From the second
     * attempt on, a missing permission is requested again and a toast names what is missing.
     */
    protected void choosePhotoFromCameraOrGallery() {
        boolean firstTime = askForPermissionsFirstTime;
        if (checkCameraExtStoragePermissions()) {
            showChoosePhotoDialog(false);
        } else {
            if (!firstTime) {
                boolean writeExtStorage = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                boolean camera = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;

                if (!camera && !writeExtStorage) {
                    String msg = "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.";
                    Utils.showShortToast(getActivity(), msg);
                } else if (!camera) {
                    String msg = "You didn't grant permissions for using Camera. Please enable it in device Settings.";
                    Utils.showShortToast(getActivity(), msg);
                } else if (!writeExtStorage) {
                    String msg = "You didn't grant permissions for using SD card. Please enable it in device Settings.";
                    Utils.showShortToast(getActivity(), msg);
                }
            }
        }
    }

    /**
     * Becomes false on the first permission check and is never set back to true.
     */
    private boolean askForPermissionsFirstTime = true;

    /**
     * Returns true only when both permissions are already granted. Otherwise it requests both
     * together, even if one is held, and returns false; the dialog then opens from
     * onRequestPermissionsResult.
     */
    protected boolean checkCameraExtStoragePermissions() {
        boolean result = true;
        
        askForPermissionsFirstTime = false;

        boolean writeExtStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean camera = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        if (!writeExtStorage || !camera) {
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            requestPermissions(permissions, PERM_REQUEST_CAMERA_EXT_STORAGE);
            
            result = false;
        }

        return result;
    }

    /**
     * Both branches pass this fragment to the dialog for its callbacks. Only the way the dialog is
     * added differs: a state-loss-tolerant transaction, or the dialog's own show method.
     */
    protected void showChoosePhotoDialog(boolean transaction) {
        ChoosePhotoDialog dlg = new ChoosePhotoDialog();
        dlg.setContext(CreateGuildFragment.this);
        if (transaction) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dlg, "dialog");
            ft.commitAllowingStateLoss();
        } else {
            dlg.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
        }
    }

    /**
     * This adapter is an inner class, so init builds its inflater from the fragment's activity
     * rather than from the context argument. getView and getDropDownView ignore convertView and
     * inflate a fresh row on every call.
     */
    public class AccessAdapter extends ArrayAdapter<String> {

        LayoutInflater mInflater;
        
        private void init() {
            mInflater = LayoutInflater.from(getActivity());
        }

        public AccessAdapter(Context context, String[] objects) {
            super(context, R.layout.item_spinner_access, R.id.text, objects);
            init();
        }

        public AccessAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            init();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root;
            root = mInflater.inflate(R.layout.item_spinner_access, parent, false);
            TextView text = (TextView) root.findViewById(R.id.text);
            // getItem returns the entry from the string array handed to the constructor, at the
            // same position that the spinner reports.
            String item = getItem(position);
            text.setText(item);
            return root;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View root;
            root = mInflater.inflate(R.layout.item_spinner_dropdown_access, parent, false);
            TextView text = (TextView) root.findViewById(R.id.text);
            String item = getItem(position);
            text.setText(item);

            return root;
        }
    }
}
