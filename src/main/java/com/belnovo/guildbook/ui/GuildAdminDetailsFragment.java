/*
 * Lets an admin edit an existing guild's name, description, access level and logo, loading the
 * current values from Parse and saving changes back. onCreate builds a guild reference from the
 * "objectId" argument, and setupViews fetches it and fills the form. The done menu item runs
 * saveDetails, which checks the input and then calls saveGuild from the name-check callback.
 * Picking a logo goes through pickPhoto or takePhoto, then onActivityResult sends the image to the
 * cropper and stores the cropped file's path for saveGuild to upload. The ProgressDialog created
 * in saveDetails is reused and dismissed by saveGuild's callbacks, so saveGuild must only run
 * after saveDetails.
 */
package com.belnovo.guildbook.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.ChoosePhotoCallback;
import com.belnovo.guildbook.util.DeleteFileTask;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class GuildAdminDetailsFragment extends BottomBarDetailsFragment implements ChoosePhotoCallback {

    private static final String TAG = GuildAdminDetailsFragment.class.getSimpleName();

    @BindView(R.id.img_guild_logo)
    ImageView ivLogo;

    @BindView(R.id.guild_wrapper_name)
    TextInputLayout wrapperName;

    @BindView(R.id.guild_et_name)
    TextInputEditText etName;

    @BindView(R.id.guild_wrapper_description)
    TextInputLayout wrapperDesc;

    @BindView(R.id.guild_et_description)
    TextInputEditText etDesc;

    @BindView(R.id.spinner_guild_access)
    Spinner spinnerAccess;

    /**
     * Local path of the cropped logo waiting to be uploaded; null means keep the current logo, and
     * a non-null value switches saveGuild to its upload branch.
     */
    private String mImageFilepath;
    /**
     * Path the camera app was told to write to, saved in onSaveInstanceState so it survives
     * recreation while the camera is open.
     */
    private String mPhotoFilePath;
    /**
     * Starts as an unfetched reference holding only the id and is replaced by the fetched object
     * in setupViews.
     */
    private ParseGuild mSelectedGuild;

    /**
     * Created in saveDetails and then reconfigured and dismissed inside saveGuild's asynchronous
     * callbacks.
     */
    ProgressDialog pd;

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_guild;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target path so a capture result that arrives after recreation still
        // finds its file.
        if (savedInstanceState != null) {
            mPhotoFilePath = savedInstanceState.getString("photoFilePath");
        }

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        // Without an "objectId" argument the guild stays null, so setupViews loads nothing and the
        // done action does nothing.
        if ((args != null) && (args.containsKey("objectId"))) {
            mSelectedGuild = ParseObject.createWithoutData(ParseGuild.class, args.getString("objectId"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoFilePath", mPhotoFilePath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.edit_guild_details, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_guild_admin_details, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.edit_details);
            }
        }

        setupViews();

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.action_done) {

            // The done item is consumed even when there is no guild to save.
            if (mSelectedGuild != null) {
                saveDetails();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @OnClick(R.id.fab_edit)
    public void onFabEditClick() {
        choosePhotoFromCameraOrGallery();
    }

    private void setupViews() {
        // When offline, nothing is fetched and the form keeps its layout defaults.
        if (mSelectedGuild != null && Utils.isInternetAvailable(getActivity())) {

            mSelectedGuild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                @Override
                public void done(ParseGuild object, ParseException e) {
                    // The fetch can finish after the fragment is detached; returning early avoids
                    // touching views or a null activity.
                    if (!isAdded()) return;
                    if (e == null) {
                        mSelectedGuild = object;

                        etName.setText(FormatUtils.capWords(mSelectedGuild.getName()));
                        etDesc.setText(mSelectedGuild.getDescription());

                        ParseFile profileImage = mSelectedGuild.getProfileImage();
                        if (profileImage != null) {
                            Picasso.with(getActivity()).load(profileImage.getUrl()).resize(200, 200).centerCrop().into(ivLogo);
                        }

                        int accessVal = mSelectedGuild.getAccess();
                        // The stored access value is used directly as the spinner position, so the
                        // spinner's entries must be ordered to match access values; false turns
                        // off the selection animation.
                        spinnerAccess.setSelection(accessVal, false);

                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void saveDetails() {
        Utils.hideSoftKeyboard(getActivity(), etName);
        Utils.hideSoftKeyboard(getActivity(), etDesc);

        // A logo is required: saving is refused when no new image was chosen and the guild has no
        // profile image yet.
        if (mImageFilepath == null && mSelectedGuild != null && mSelectedGuild.getProfileImage() == null) {
            Utils.showPopup(getActivity(), R.string.err_no_guild_profile_image);

        } else {

            final String name = etName.getText().toString().trim();
            // The name is trimmed first, so an input of only spaces counts as empty and is
            // rejected before any network work.
            if (name.equals("")) {
                Utils.showPopup(getActivity(), R.string.err_fill_name);
                return;

            } else if (Utils.isInternetAvailable(getActivity())) {
                pd = new ProgressDialog(getActivity());
                pd.setMessage(getString(R.string.saving));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                // A horizontal bar is used only when an upload will follow, so it can show upload
                // percentage.
                pd.setProgressStyle(mImageFilepath != null ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
                pd.show();

                ParseClient client = ParseClient.getInstance();
                // saveGuild runs only after the name check succeeds; on failure the dialog is
                // closed and the returned message is shown.
                client.validateGuildNameForUpdate(name, mSelectedGuild, new ParseClient.SuccessFailCallback() {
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
        }
    }

    private void saveGuild() {

        // The fields are read again here, at callback time, rather than passed in from
        // saveDetails.
        final String name = etName.getText().toString().trim();
        final String desc = etDesc.getText().toString().trim();
        // Position 0 is never written back: only positions above 0 change the stored access.
        final int selectedAccess = spinnerAccess.getSelectedItemPosition();

        if (mImageFilepath != null) {          // new logo uploaded

            // Progress runs from 0 to 100 to match the percentages sent by the upload callback.
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(100);
            pd.setProgress(0);

            // The previous logo's name is kept so that file can be deleted once the guild points
            // to the new one.
            String guildLogoName = null;
            ParseFile guildLogoFile = mSelectedGuild.getParseFile("profile_image");
            if (guildLogoFile != null) {
                guildLogoName = guildLogoFile.getName();
            }

            final String prevFileName = guildLogoName;
            final ParseFile file = new ParseFile(new File(mImageFilepath));

            // The new file is uploaded first, then attached to the guild and the guild saved; the
            // old file is deleted only after the guild save succeeds, so a failed save leaves the
            // old logo in place and still referenced.
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        mSelectedGuild.setName(name);
                        mSelectedGuild.setDescription(desc);

                        mSelectedGuild.put("profile_image", file);

                        // For example, position 2 sets access to 2, while position 0 keeps
                        // whatever the guild already had.
                        if (selectedAccess > 0) {
                            mSelectedGuild.setAccess(selectedAccess);
                        }

                        mSelectedGuild.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                pd.dismiss();

                                if (e == null) {
                                    if (prevFileName != null) {
                                        new DeleteFileTask().execute(prevFileName);
                                    }
                                    // On success the fragment pops itself to return to the
                                    // previous screen.
                                    FragmentManager fm = getFragmentManager();
                                    fm.popBackStack();

                                } else {
                                    e.printStackTrace();
                                    Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                                }
                            }
                        });

                    } else {
                        e.printStackTrace();
                        Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                        pd.dismiss();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    pd.setProgress(percentDone);
                }
            });

        } else {  // no new image uploaded
            // With no upload there is no percentage to show, so the dialog switches to an
            // indeterminate spinner.
            pd.setIndeterminate(true);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            if (selectedAccess > 0) {
                mSelectedGuild.setAccess(selectedAccess);
            }

            mSelectedGuild.setName(name);
            mSelectedGuild.setDescription(desc);

            mSelectedGuild.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    pd.dismiss();

                    if (e == null) {
                        FragmentManager fm = getFragmentManager();
                        fm.popBackStack();

                    } else {
                        e.printStackTrace();
                        Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void showChoosePhotoDialog(boolean onResumed) {   // override for another behaviour
        // The dialog reports the user's choice back to this fragment, which implements
        // ChoosePhotoCallback through pickPhoto and takePhoto.
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        dialog.setContext(this);
        // When called from a resume, the dialog is added with commitAllowingStateLoss so the
        // commit does not throw if state was already saved; otherwise the normal show is used.
        if (onResumed) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            ft.commitAllowingStateLoss();
        } else {
            dialog.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
        }
    }

    @Override public void pickPhoto() {
        Intent photoFromGallery = new Intent();
        photoFromGallery.setType("image/*");
        photoFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        photoFromGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(photoFromGallery, getString(R.string.choose_photo));
        // Gallery and camera share one request code; onActivityResult tells them apart by whether
        // the result carries a Uri.
        startActivityForResult(chooser, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override public void takePhoto() {
        try {
            File externalFilesDir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + File.separator);
            externalFilesDir.mkdirs();
            // A millisecond timestamp gives each capture its own file name, such as
            // IMAGE_<millis>.jpg.
            String fileName = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File photo = new File(externalFilesDir, fileName);

            Uri outputFileUri = Utils.getUriFromFile(photo, getActivity());
            // The path is stored before launching because a capture written to EXTRA_OUTPUT
            // returns no Uri, so onActivityResult must fall back to this path.
            mPhotoFilePath = photo.getPath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // The capture is started only if some app can handle it; any exception, for example
            // from storage, is logged and the request dropped.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two stages arrive here: a gallery or camera result is sent to the cropper, and the crop
        // result sets the final path.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == AppCompatActivity.RESULT_OK) {
                Uri resultUri = result.getUri();

                // mImageFilepath now names the cropped file, which saveGuild uploads.
                mImageFilepath = FileUtils.getPath(getActivity(), resultUri);

                // The measured size is 0 before layout, so 300 by 300 is used as a fallback for
                // the preview.
                int imgWidth = ivLogo.getMeasuredWidth();
                int imgHeight = ivLogo.getMeasuredHeight();
                Picasso.with(getActivity()).load(resultUri)
                        .resize(imgWidth > 0 ? imgWidth : 300, imgHeight > 0 ? imgHeight : 300).centerCrop()
                        .into(ivLogo);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
            }

        } else if (requestCode == SignUp2Fragment.CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            // Cleared first so a failed path lookup leaves no stale image from an earlier pick.
            mImageFilepath = null;

            // A gallery pick returns its Uri in the data; a camera capture has none, so the stored
            // camera path is used instead.
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                mImageFilepath = FileUtils.getPath(getActivity(), uri);
                Log.d(TAG, "Image from gallery: " + mImageFilepath);

            } else {
                mImageFilepath = mPhotoFilePath;
                Log.d(TAG, "Image from camera: " + mImageFilepath);
                // The media scanner broadcast makes the new photo appear in the device gallery.
                galleryAddPic();
            }

            // If the path could not be resolved, cropping is skipped and no logo change is
            // recorded.
            if (mImageFilepath != null) {
                File file = new File(mImageFilepath);
                Uri imageUri = Utils.getUriFromFile(file, getActivity());

                // The cropper reports back to this fragment's onActivityResult with
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(getContext(), this);
            }
        }
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPhotoFilePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }
}
