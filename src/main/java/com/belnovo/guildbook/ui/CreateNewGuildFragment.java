/*
 * Lets the user create a guild by entering a name, a game title, a platform and an access level,
 * and by attaching a cropped profile photo. The photo flow starts from a click on the image or the
 * button and passes a camera and storage permission check. It then goes through a chooser dialog,
 * the camera or gallery, and a crop screen, and its result lands in mImageFilepath. Submitting
 * from the options menu first checks the fields locally, then asks ParseClient whether the name is
 * free for that game, and only then creates the guild. The progress dialog pd is shared across
 * both asynchronous callbacks.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * This fragment is responsible for adding a new guild.
 *
 */
public class CreateNewGuildFragment extends BaseFragment implements ChoosePhotoCallback {

  private static final String TAG = CreateNewGuildFragment.class.getSimpleName();
  /**
   * Request code that ties the requestPermissions call in checkCameraExtStoragePermissions to its
   * answer in onRequestPermissionsResult.
   */
  private static final int PERM_REQUEST_CAMERA_EXT_STORAGE = 666;

  @BindView(R.id.create_guild_img_profile)
  ImageView ivProfile;

  @BindView(R.id.create_guild_no_img)
  ImageView ivNoImage;

  @BindView(R.id.create_guild_wrapper_name)
  TextInputLayout wrapperName;

  @BindView(R.id.create_guild_et_name)
  TextInputEditText etName;

  @BindView(R.id.create_guild_wrapper_game_title)
  TextInputLayout wrapperGameTitle;

  @BindView(R.id.create_guild_et_game_title)
  AutoCompleteTextView etGameTitle;

  @BindView(R.id.create_guild_wrapper_platform)
  TextInputLayout wrapperPlatform;

  @BindView(R.id.create_guild_et_platform)
  AutoCompleteTextView etPlatform;

  @BindView(R.id.create_guild_access)
  Spinner spinnerAccess;

  @BindView(R.id.create_guild_fab_edit)
  FloatingActionButton fabEdit;

  /**
   * True when the current Parse user is linked to Facebook; set once in onCreate.
   */
  private boolean isFBUser = false;
  /**
   * Cleared by the first permission check, so the settings hints in choosePhotoFromCameraOrGallery
   * appear only on later attempts.
   */
  private boolean askForPermissionsFirstTime = true;
  /**
   * Path of the image to upload; null means there is no usable photo, and createGuild refuses to
   * continue.
   */
  private String mImageFilepath;
  /**
   * File the camera was asked to write to; read back when the camera returns without data.
   */
  private String mPhotoFilePath;

  /**
   * Shown by validateGuildName and dismissed by whichever callback ends the validate-then-save
   * chain.
   */
  ProgressDialog pd;

  public CreateNewGuildFragment() {
    super();
    // this fragment wants to add things to the action bar
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ParseUser currentUser = ParseUser.getCurrentUser();
    // A null current user leaves isFBUser false without calling isLinked.
    if (currentUser != null && ParseFacebookUtils.isLinked(currentUser)) {
      isFBUser = true;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_create_new_guild, container, false);
    // Binding must come before setupViews, which uses the bound text fields and spinner.
    ButterKnife.bind(this, root);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      ActionBar bar = activity.getSupportActionBar();
      if (bar != null) {
        bar.setTitle(R.string.create_new_guild);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_back);
      }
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
    // Only the submit action is handled here; home and all other items fall through to the base
    // class.
    if (item.getItemId() == R.id.action_submit) {
      createGuild();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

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
    // The photo check runs first, so a missing image is reported even when the text fields are
    // empty too.
    if (mImageFilepath == null) {
      Utils.showPopup(getActivity(), R.string.err_no_guild_profile_image);
      return;
    }
    String name = etName.getText().toString().trim();
    // The validators short-circuit left to right, so at most one of the title or platform toasts
    // shows before the general popup. An empty name is caught only by the last check.
    if (!validateGameTitle() || !validatePlatform() || !validateAccess() || name.equals("")) {
      Utils.showPopup(getActivity(), R.string.err_fill_all_signup);
      return;
    }

    // Without a connection the method returns with no popup of its own.
    if (!Utils.isInternetAvailable(getActivity())) {
      return;
    }

    validateGuildName();
  }

  private void validateGuildName() {
    // Non-cancelable, so the form stays blocked until one of the network callbacks dismisses it.
    pd = new ProgressDialog(getActivity());
    pd.setMessage(getString(R.string.creating_guild));
    pd.setCancelable(false);
    pd.setCanceledOnTouchOutside(false);
    pd.show();

    String name = etName.getText().toString().trim();
    String title = etGameTitle.getText().toString().trim();
    ParseClient client = ParseClient.getInstance();
    // Name and title are read again from the fields. On success the chain goes straight into
    // saveGuild without dismissing pd, which saveGuild's callbacks then dismiss.
    client.validateGuildName(name, title, new ParseClient.SuccessFailCallback() {
      @Override
      public void onSuccess() {
        saveGuild();
      }

      @Override
      public void onFail(String errMsg) {
        pd.dismiss();
        Utils.showPopup(getActivity(), errMsg);
      }
    }, getActivity());
  }

  private void saveGuild() {

    String name = etName.getText().toString().trim();
    String title = etGameTitle.getText().toString().trim();
    String platform = etPlatform.getText().toString().trim();
    // On the createGuild path, validateAccess has already required this position to be above zero.
    int selPos = spinnerAccess.getSelectedItemPosition();

    // The spinner position is passed through unchanged, and the image path is the local cropped
    // file chosen earlier.
    DBGuild createdGuild = new DBGuild(-1L, selPos, null, name, title, platform, 0L, 0, mImageFilepath);
    ParseClient client = ParseClient.getInstance();
    client.createGuildAndAddLeader(createdGuild, new ParseClient.SuccessFailCallback() {
      @Override
      public void onSuccess() {
        if (pd != null) {
          pd.dismiss();
        }
        Utils.showShortToast(getActivity(), R.string.success_create_guild);
        // Leaves the screen through the activity's back handling once the guild exists.
        getActivity().onBackPressed();
      }

      @Override
      public void onFail(String errMsg) {
        if (pd != null) {
          pd.dismiss();
        }
        Utils.showPopup(getActivity(), errMsg);
      }
    });
  }


  /**
   * Accepts the title only if the games content provider has a row whose name equals it exactly.
   * An empty title returns false with no toast, and a missing activity or null cursor counts as
   * not found. For example, partial text typed without picking a suggestion fails here, even
   * though getCursor offered matches for it.
   */
  private boolean validateGameTitle() {
    String title = etGameTitle.getText().toString().trim();
    boolean result = false;
    if (!title.equals("")) {
      Context ctx = getActivity();
      if (ctx != null) {
        Cursor c = ctx.getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI,
            GuildBook.GamesTwitch.DEFAULT_PROJECTION, "name = ?",
            new String[]{title}, null);
        if (c != null){
          // moveToFirst is true only when at least one row matched.
          result = c.moveToFirst();
          c.close();
        }
      }

      if (!result) {
        Utils.showShortToast(getActivity(), R.string.err_no_correct_game_title);
      }
    }
    return result;
  }

  /**
   * Uses the same rule against the platforms string array: an exact, case-sensitive match is
   * required, and empty input returns false without a toast.
   */
  private boolean validatePlatform() {
    String platform = etPlatform.getText().toString().trim();
    if (!platform.equals("")) {
      boolean found = false;
      String[] platforms = getResources().getStringArray(R.array.platforms);
      for (String pl : platforms) {
        if (platform.equals(pl)) {
          found = true;
          break;
        }
      }

      if (!found) {
        Utils.showShortToast(getActivity(), R.string.err_no_correct_platform);
      }
      return found;
    }
    return false;
  }

  private boolean validateAccess() {
    int selPos = spinnerAccess.getSelectedItemPosition();
    // Position 0 counts as no choice, so the first entry of the access array is never accepted;
    // for example, position 0 gives false and position 1 gives true.
    return selPos > 0;
  }

  /**
   * Init views
   */
  private void setupViews() {
    // set the platform adapter
    String[] platforms = getResources().getStringArray(R.array.platforms);
    // Suggestions come from the same array that validatePlatform checks, so any picked suggestion
    // passes validation.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_dropdown, R.id.text, platforms);
    etPlatform.setAdapter(adapter);

    // set the access adapter
    AccessAdapter accessAdapter = new AccessAdapter(getActivity(), getResources().getStringArray(R.array.access));
    spinnerAccess.setAdapter(accessAdapter);

    // set adapter for the Game Title editText
    final SimpleCursorAdapter titlesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_dropdown, null,
        new String[]{"name"}, new int[]{R.id.text}, 0);

    // The adapter starts with a null cursor, so its rows come only from this provider as the user
    // types.
    titlesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      public Cursor runQuery(CharSequence str) {
        return getCursor(str);
      }
    });

    //This function changes the text that will populate the edittext when any suggestion is clicked.
    titlesAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
      // Picking a suggestion fills the field with the row's name column, which is the value
      // validateGameTitle matches exactly.
      public CharSequence convertToString(android.database.Cursor cur) {
        int index = cur.getColumnIndex("name");
        return (cur.getString(index));
      }
    });

    etGameTitle.setAdapter(titlesAdapter);
  }

  // this is called from the above listener attached to titlesAdapter, to get the games by query
  public Cursor getCursor(CharSequence str) {
    // Performs a substring match: typing craft becomes the argument %craft% and returns every game
    // whose name contains it. The typed text goes in as a selection argument rather than being
    // spliced into the SQL.
    String select = "name LIKE ? ";
    String[] selectArgs = {"%" + str + "%"};
    return getActivity().getContentResolver().query(
        GuildBook.GamesTwitch.CONTENT_URI, GuildBook.GamesTwitch.DEFAULT_PROJECTION,
        select, selectArgs, null);
  }

  @Override
  public void pickPhoto() {
    // Asks for any local image through ACTION_GET_CONTENT wrapped in a chooser; the result returns
    // under the shared image request code with a URI in getData.
    Intent galleryIntent = new Intent();
    galleryIntent.setType("image/*");
    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
    galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_photo));
    startActivityForResult(chooserIntent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
  }

  @Override
  public void takePhoto() {
    try {
      // Files go to the public DCIM folder, which is created if absent; each name embeds the
      // current time in milliseconds, so each shot gets a new file.
      File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
      root.mkdirs();
      String fname = "IMAGE_" + System.currentTimeMillis() + ".jpg";
      File photoFile = new File(root, fname);
      Uri outputFileUri = Utils.getUriFromFile(photoFile, getActivity());
      // Stored before launch because the camera result carries no data, and onActivityResult
      // recovers the file from this field.
      mPhotoFilePath = photoFile.getPath();

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
      // The camera launches only when some app handles the capture intent; otherwise nothing
      // starts, though mPhotoFilePath is already set.
      if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
        startActivityForResult(takePictureIntent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
      }
    } catch (Exception e) {
      // Any failure is printed and no camera is started.
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Second stage: the crop screen's result.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      CropImage.ActivityResult result = CropImage.getActivityResult(data);
      // Cleared before the result is checked, so a cancelled or failed crop leaves no image and
      // createGuild stops at its photo check.
      mImageFilepath = null;
      if (resultCode == Activity.RESULT_OK) {
        Uri resultUri = result.getUri();
        mImageFilepath = FileUtils.getPath(getActivity(), resultUri);
        // Before layout the height is 0, so a 300 by 300 square is used; otherwise the square
        // matches the view height, for example 240 gives a 240 by 240 center crop.
        int height = ivProfile.getMeasuredHeight();
        Picasso.with(getActivity())
            .load(resultUri)
            .resize(height > 0 ? height : 300, height > 0 ? height : 300)
            .centerCrop()
            .into(ivProfile);
      } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        Exception error = result.getError();
        Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
      }
    } else if (requestCode == SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        mImageFilepath = null;
        Uri uri;
        // A missing Intent or URI is taken as a camera result, whose output is the file named in
        // takePhoto.
        if (data == null || (data != null && data.getData() == null)) {
          // camera
          mImageFilepath = mPhotoFilePath;
          Log.d(TAG, "Image from camera: " + mImageFilepath);
          galleryAddPic();
        } else {
          // gallery
          uri = data.getData();
          mImageFilepath = FileUtils.getPath(getActivity(), uri);
          Log.d(TAG, "Image from gallery: " + mImageFilepath);
        }

        // A gallery URI that FileUtils cannot resolve to a path gives null, and no crop starts.
        if (mImageFilepath != null) {
          uri = Utils.getUriFromFile(new File(mImageFilepath), getActivity());
          // start cropping activity for pre-acquired image saved on the device
          CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(getContext(), this);
        }
      }
    }
  }

  private void galleryAddPic() {
    // Broadcasts a media scan for the captured file so it appears in media queries like other DCIM
    // pictures.
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    File f = new File(mPhotoFilePath);
    Uri contentUri = Uri.fromFile(f);
    mediaScanIntent.setData(contentUri);
    getActivity().sendBroadcast(mediaScanIntent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERM_REQUEST_CAMERA_EXT_STORAGE) {
      // The indexes follow the order of the array passed to requestPermissions, storage first and
      // camera second; if either is denied, nothing is shown.
      if (grantResults.length > 1 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED && // permission for External Storage granted
          grantResults[1] == PackageManager.PERMISSION_GRANTED) { // permission for Camera granted

        // Added through a transaction that allows state loss, because this callback can arrive
        // when a plain commit would throw on already saved state.
        showChoosePhotoDialog(true);
      }
    }
  }

  protected void choosePhotoFromCameraOrGallery() {
    // Read before the check because checkCameraExtStoragePermissions clears the flag. On the first
    // attempt only the system request appears; later attempts also toast which permission is
    // missing.
    boolean firstTime = askForPermissionsFirstTime;
    if (checkCameraExtStoragePermissions()) {
      // permissions granted
      showChoosePhotoDialog(false);
    } else {
      // permissions are missing and have just been requested
      if (!firstTime) {
        // show Toast to enable permissions
        boolean canWriteExtStorage = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
        boolean canUseCamera = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
        if (!canUseCamera && !canWriteExtStorage) {
          Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.");
        } else if (!canUseCamera) {
          Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera. Please enable it in device Settings.");
        } else if (!canWriteExtStorage) {
          Utils.showShortToast(getActivity(), "You didn't grant permissions for using SD card. Please enable it in device Settings.");
        }
      }
    }
  }

  protected boolean checkCameraExtStoragePermissions() {
    // Cleared on every call, whatever the outcome.
    askForPermissionsFirstTime = false;
    boolean result = true;
    boolean canWriteExtStorage = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
    boolean canUseCamera = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;

    // Both permissions are requested together even if only one is missing, which keeps the
    // two-entry layout that onRequestPermissionsResult expects.
    if (!canWriteExtStorage || !canUseCamera) {
      // ask for permissions for ext storage and camera
      requestPermissions(new String[]{
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
          android.Manifest.permission.CAMERA
      }, PERM_REQUEST_CAMERA_EXT_STORAGE);
      result = false;
    }
    return result;
  }

  /**
   * Shows the dialog where user can choose where to get the photo. Can be shown directly, or added via a
   * FragmentTransaction that is committed allowing state loss.
   *
   * @param viaTransaction - flag, showing whether we should call the dialog via FragmentTransaction or directly.
   */
  protected void showChoosePhotoDialog(boolean viaTransaction) {
    ChoosePhotoDialog dialog = new ChoosePhotoDialog();
    // The dialog receives this fragment, which implements ChoosePhotoCallback through pickPhoto
    // and takePhoto.
    dialog.setContext(this);
    if (viaTransaction) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(dialog, "dialog");
      ft.commitAllowingStateLoss();
    } else {
      // A direct show is used on the click path, where the fragment is active.
      dialog.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
    }
  }

  /**
   * Inner class, so it can reach the enclosing fragment's activity for its inflater; getView and
   * getDropDownView use separate layouts for the closed spinner and its open list.
   */
  public class AccessAdapter extends ArrayAdapter<String> {

    LayoutInflater mInflater;

    private void init() {
      // Uses the fragment's activity rather than the context argument, so the fragment must be
      // attached when the adapter is built.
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
      // A new row is inflated on every call; convertView is not reused.
      View root = mInflater.inflate(R.layout.item_spinner_access, parent, false);
      TextView text = (TextView) root.findViewById(R.id.text);
      String str = getItem(position);
      text.setText(str);
      return root;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View root = mInflater.inflate(R.layout.item_spinner_dropdown_access, parent, false);
      TextView text = (TextView) root.findViewById(R.id.text);
      String str = getItem(position);
      text.setText(str);
      return root;
    }
  }
}
