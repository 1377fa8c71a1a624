/*
 * Runs the sign-up step where the user picks a profile photo. The Next button first opens the
 * photo chooser; once a cropped image is shown, it passes the image path on to
 * ChooseGuildFragment. Choosing a photo first checks the storage and camera permissions, then
 * opens a dialog that leads to pickPhoto (gallery) or takePhoto (camera). Both return to
 * onActivityResult under one request code, which sends the image to the cropper, and the crop
 * result is loaded into the round avatar view. The name and both image paths go into the
 * saved-instance bundle, so the flow survives the activity being recreated while another app is in
 * front.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.util.ChoosePhotoCallback;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class SignUp2Fragment extends BaseFragment implements ChoosePhotoCallback {
    private final static String TAG = SignUp2Fragment.class.getSimpleName();

    //Values
    public static final int CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE = 102;
    /**
     * Display name built in onCreate from the "firstName" and "lastName" arguments.
     */
    private String mFullUsername;
    /**
     * Path of the image to show and send on. It is set from the gallery or camera result, then
     * replaced by the cropped file's path, and stays null until a photo is chosen.
     */
    private String mImageFilepath;
    /**
     * Camera output file path, stored before the camera app starts because the camera result is
     * read from this path rather than from the returned intent.
     */
    public String mPhotoFilePath;

    @BindView(R.id.signup2_full_name) TextView tvFullName;
    @BindView(R.id.signup_btn_next) Button btnNext;
    @BindView(R.id.text_area) FrameLayout textArea;
    @BindView(R.id.photo_area) FrameLayout photoArea;
    @BindView(R.id.signup2_image_upload_btn) ImageView ivUploadImage;
    @BindView(R.id.toolbar) Toolbar mToolbar;

    /**
     * Switches Next from opening the chooser to validating and moving on; it is set only after an
     * image has been loaded into ivUploadImage.
     */
    private boolean clickedOnUploadOnce = false;

    // an empty global layout listener
    private ViewTreeObserver.OnGlobalLayoutListener emptyListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // intentionally does nothing
        }
    };

    /**
     * Cleared by the first checkPermissions call, so choosePhoto holds back its denial toasts on
     * the very first attempt, when the system permission prompt is shown instead.
     */
    private boolean askForPermissionsFirstTime = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // We were saved!
            if (savedInstanceState.containsKey("fullName")) {
                mFullUsername = savedInstanceState.getString("fullName");
            }
            if (savedInstanceState.containsKey("profileImagePath")) {
                mImageFilepath = savedInstanceState.getString("profileImagePath");
            }
            if (savedInstanceState.containsKey("photoFilePath")) {
                mPhotoFilePath = savedInstanceState.getString("photoFilePath");
            }
        }

        // Get arguments
        Bundle args = getArguments();
        // Arguments are read after the saved state, so a name passed in the arguments replaces the
        // restored one.
        if (args != null) {
            if (args.containsKey("firstName")) {
                mFullUsername = args.getString("firstName");
            }
            if (args.containsKey("lastName")) {
                // For example, firstName "Ann" and lastName "Lee" give "Ann Lee"; with no lastName
                // key the first name stays as given.
                mFullUsername += " " + args.getString("lastName");
            }
            if(mFullUsername != null) {
                // Trimming drops a stray edge space, e.g. firstName "Ann" with an empty lastName
                // gives "Ann " and becomes "Ann".
                mFullUsername = mFullUsername.trim();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sign_up2, container, false);
        ButterKnife.bind(this, root);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowHomeEnabled(true);
                bar.setHomeAsUpIndicator(R.drawable.ic_back);
            }

            // The toolbar's back arrow behaves like the system back button.
            mToolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getActivity().onBackPressed();
                        }
                    }
            );
        }

        setupViews();

        // When the activity was started with action "action_show_signup2", a hint toast tells the
        // user what this screen needs.
        Intent i = getActivity().getIntent();
        if (i != null) {
            String action = i.getAction();
            if (action != null && action.equals("action_show_signup2")) {
                Utils.showShortToast(getActivity(), "Please select the profile image and go to the next screen");
            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written; onCreate checks containsKey before reading, so a
        // missing key leaves its field null.
        if (mFullUsername != null) {
            outState.putString("fullName", mFullUsername);
        }
        if (mImageFilepath != null) {
            outState.putString("profileImagePath", mImageFilepath);
        }
        if (mPhotoFilePath != null) {
            outState.putString("photoFilePath", mPhotoFilePath);
        }
    }

    private void setupViews() {
        // The photo area has no height until it is measured, so the overlap is worked out on the
        // first global layout pass. The listener then removes itself so this runs once. Example: a
        // measured height of 300 px gives 198, so the text area gets topMargin -198 and is pulled
        // up over the lower two thirds of the photo area.
        photoArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // let the text area overlap the lower part of the photo area
                int photoHeight = photoArea.getMeasuredHeight();
                int heightWithinTextArea = (int) (photoHeight * 0.66f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textArea.getLayoutParams();
                lp.topMargin = -heightWithinTextArea;
                textArea.setLayoutParams(lp);
                photoArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A new layout pass is needed for the changed margin to take effect.
                textArea.requestLayout();
            }
        });

        if (mFullUsername != null) {
            tvFullName.setText(mFullUsername);
        }

        // After recreation the restored image is shown again, which also puts Next back into its
        // continue state.
        if (mImageFilepath != null) {
            setProfileImage(mImageFilepath);
        }
    }

    @OnClick(R.id.signup_btn_next)
    public void onNextClick() {
        // Before any image is shown, Next acts like the upload button; setProfileImage and
        // onActivityResult switch it by setting clickedOnUploadOnce.
        if (!clickedOnUploadOnce) {
            //first upload a photo
            choosePhoto();
        } else {
            boolean hasPhoto = true;

            // A null, empty or whitespace-only path counts as no photo and brings up an error
            // popup instead of moving on.
            if (mImageFilepath == null || mImageFilepath.trim().equals("")) {
                hasPhoto = false;
            }

            if (hasPhoto) {
                Bundle args = getArguments();
                // Adds the path to this fragment's own arguments bundle and forwards that bundle,
                // so the next fragment gets the name fields plus "profileImagePath".
                args.putString("profileImagePath", mImageFilepath);
                mCallback.showFragment(ChooseGuildFragment.class.getName(), args, true);
            } else {
                Utils.showPopup(getActivity(), R.string.err_no_photo_uploaded);
            }
        }
    }

    @OnClick(R.id.signup2_image_upload_btn)
    public void onImageClick() {
        choosePhoto();
    }

    private void choosePhoto() {
        // Read before checkPermissions clears the flag, so this call still knows whether it is the
        // first attempt.
        boolean firstTime = askForPermissionsFirstTime;
        // When a permission is missing, checkPermissions has already started the system request;
        // the dialog is then shown from onRequestPermissionsResult instead.
        if (checkPermissions()) {
            ChoosePhotoDialog dialog = new ChoosePhotoDialog();
            dialog.setContext(this);
            dialog.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
        } else {
            // Don't show the warning popup on first init.
            if (!firstTime) {
                boolean canWriteExtStorage = false;
                boolean canUseCamera = false;

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    canWriteExtStorage = true;
                }
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    canUseCamera = true;
                }

                // Each permission is checked again to word the toast for whichever is missing; if
                // both have been granted by now, no toast appears.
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

    private boolean checkPermissions() {
        boolean hasPermissions = true;
        askForPermissionsFirstTime = false;

        // Both permissions are requested together even if only one is missing, under request code
        // 101, which onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
            hasPermissions = false;
        }
        return hasPermissions;
    }

    @Override
    public void pickPhoto() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY asks for content already on the device, because the result is turned
        // into a file path by FileUtils.getPath.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_photo));
        startActivityForResult(chooserIntent, CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void takePhoto() {
        try {
            //Directory & filename to save
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
            // The DCIM folder is created if absent, and the file name uses the current time in
            // milliseconds, so each shot gets a new file.
            root.mkdirs();
            String fname = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File f = new File(root, fname);

            //Intent
            Uri outputFileUri = Utils.getUriFromFile(f, getActivity());
            // Stored before launch so the camera branch of onActivityResult, and galleryAddPic,
            // can find the file.
            mPhotoFilePath = f.getPath();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // resolveActivity returns null when no app can handle the capture intent, which would
            // otherwise make startActivityForResult throw.
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {    //if the camera is installed
                startActivityForResult(cameraIntent, CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else {
                Utils.showShortToast(getActivity(), "No camera app is installed");
            }
        } catch (Exception ex) {
            // Any failure while preparing the file or intent is printed and sent to Crashlytics;
            // the user sees nothing and no photo flow starts.
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Loads the file at path into the avatar view as a circle, then marks the photo step done;
     * onActivityResult repeats the same steps for a fresh crop result.
     */
    private void setProfileImage(String path) {
        // Both sides come from the measured height, giving a square target. Before layout that
        // height is 0 and the 150 by 150 pixel fallback below is used, as when setupViews calls
        // this from onCreateView.
        int targetWidth = ivUploadImage.getMeasuredHeight();
        int targetHeight = ivUploadImage.getMeasuredHeight();

        Uri uri = Utils.getUriFromFile(new File(path), getActivity());
        RequestCreator creator = Picasso.with(getActivity())
                .load(uri)
                .transform(new CircleTransform());
        if (targetWidth > 0) {
            creator.resize(targetWidth, targetHeight);
        } else {
            // Height might be zero if layout has not been changed yet
            targetHeight = 150;
            targetWidth = 150;
            creator.resize(targetWidth, targetHeight);
        }
        creator.centerCrop().into(ivUploadImage);

        btnNext.setText(R.string.next);
        clickedOnUploadOnce = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Crop results arrive under the cropper library's own request code, because
        // start(getContext(), this) routes them back to this fragment.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped image's path replaces the picked one, so Next forwards the cropped
                // file.
                mImageFilepath = FileUtils.getPath(getActivity(), resultUri);

                int targetWidth = ivUploadImage.getMeasuredHeight();
                int targetHeight = ivUploadImage.getMeasuredHeight();

                RequestCreator creator = Picasso.with(getActivity())
                        .load(resultUri)
                        .transform(new CircleTransform());
                if (targetWidth > 0) {
                    creator.resize(targetWidth, targetHeight);
                } else {
                    // Height might be zero if layout has not been changed yet
                    targetHeight = 150;
                    targetWidth = 150;
                    creator.resize(targetWidth, targetHeight);
                }
                creator.centerCrop().into(ivUploadImage);

                btnNext.setText(R.string.next);
                clickedOnUploadOnce = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
            }
        } else if (requestCode == CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reset first, so a gallery Uri that FileUtils cannot resolve leaves no stale path
                // and skips the crop step.
                mImageFilepath = null;
                // The gallery returns a data Uri. The camera writes to EXTRA_OUTPUT and is
                // expected to return none, so the else branch uses mPhotoFilePath.
                if (data != null && data.getData() != null) {
                    // Get image from gallery
                    Uri uri = data.getData();
                    mImageFilepath = FileUtils.getPath(getActivity(), uri);
                    Log.d(TAG, "Image from gallery: " + mImageFilepath);
                } else {
                    // Get image from photo camera
                    mImageFilepath = mPhotoFilePath;
                    Log.d(TAG, "Image from camera: " + mImageFilepath);
                    // A media-scan broadcast makes the new photo visible to gallery apps.
                    galleryAddPic();
                }

                if (mImageFilepath != null) {
                    Uri uri = Utils.getUriFromFile(new File(mImageFilepath), getActivity());

                    // The cropper's result comes back through the CROP_IMAGE_ACTIVITY_REQUEST_CODE
                    // branch above.
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(getContext(), this);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the array requested in checkPermissions: index 0 is
        // storage and index 1 is camera. If either is denied nothing happens here, and the next
        // choosePhoto call shows the matching toast.
        if (requestCode == 101 &&
                grantResults.length >= 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            //when storage and camera permissions are granted
            ChoosePhotoDialog dialog = new ChoosePhotoDialog();
            dialog.setContext(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            // commitAllowingStateLoss lets the dialog be added even when this callback runs after
            // the fragment's state has been saved, where commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Reads mPhotoFilePath, so it must run only after takePhoto has set it, as in the camera
     * branch of onActivityResult.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPhotoFilePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }
}
