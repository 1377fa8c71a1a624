/*
 * Lets the user compose a post of up to 300 characters of trimmed text plus one image, GIF or
 * video, then hands it to a background service for upload. Each attachment button first checks
 * camera and storage permissions. Once both are granted, the GIF button opens a GIF picker
 * directly and the others show ChoosePhotoVideoDialog, whose callback methods here start a gallery
 * picker or the camera. onActivityResult turns the returned file into a path, sends still images
 * through the cropper and previews the result. savePost then checks the post and starts
 * ParseService for a guild or UtilityTasksService for a user wall. mImageFilepath and
 * mPhotoFilePath carry the attachment between these steps.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseService;
import com.belnovo.guildbook.web.UtilityTasksService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Create a new post activity
 */
public class NewPostActivity extends AppCompatActivity implements ParseService.NewPostCallback, ChoosePhotoVideoDialog.ChooseImageVideoCallback {
    /**
     * Log tag for the error and debug messages below.
     */
    private static final String TAG = NewPostActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult switches on these and on the
     * cropper's own CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private static final int CHOOSE_IMAGE_FILE_FROM_GALLERY = 101;
    private static final int TAKE_PHOTO = 102;
    private static final int CHOOSE_GIF_FILE_FROM_GALLERY = 104;
    private static final int CHOOSE_VIDEO_FILE_FROM_GALLERY = 105;
    private static final int TAKE_VIDEO = 106;
    /**
     * Permission request codes handed through checkPermissions to onRequestPermissionsResult, so
     * the action that asked can be resumed once both permissions are granted.
     */
    private static final int PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY = 111;
    private static final int PERM_REQUEST_CAMERA_EXT_STORAGE_CAMERA = 112;
    private static final int PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY_GIF = 113;

    /**
     * Output path of the last camera capture. Cleared on delete and on a cancelled camera or
     * cropper result.
     */
    public String mPhotoFilePath;

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null until then.
     */
    @BindView(R.id.new_post_text)
    EditText etText;
    @BindView(R.id.new_post_image)
    ImageView ivImage;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.new_post_progress)
    FrameLayout progressBar;
    @BindView(R.id.new_post_author_avatar)
    ImageView ivAvatar;
    @BindView(R.id.new_post_author_name)
    TextView tvName;
    @BindView(R.id.attachment_panel)
    FrameLayout imagePanel;
    @BindView(R.id.video_btn_play_pause)
    ImageButton btnPlayback;
    @BindView(R.id.video)
    VideoView vvVideo;
    @BindView(R.id.video_panel)
    View videoPanel;
    @BindView(R.id.video_loading_pb)
    ProgressBar pbLoadingVideo;

    /**
     * Path of a picked file or of the cropper's output. savePost and onBackPressed treat null as
     * no chosen file, and savePost prefers it over mPhotoFilePath. onActivityResult resets it at
     * the start of every successful result.
     */
    private String mImageFilepath;
    /**
     * Target of the post, read from the launching Intent. If both this and mSelectedUser are set,
     * savePost posts to the guild.
     */
    private DBGuild mSelectedGuild;
    /**
     * Created lazily by showPlaybackTemporarily and reused, so one queue holds the pending hide
     * callback.
     */
    private Handler mPlaybackBtnHandler;
    /**
     * True from setVideoPath until onPrepared. While it is true, taps on the video panel do not
     * show the play button.
     */
    private boolean isVideoLoadingNow = false;
    private DBUser mSelectedUser;
    /**
     * Glide target bound to ivImage, used for GIFs so the animated drawable plays in place.
     */
    private GlideDrawableImageViewTarget imageViewTarget;

    /**
     * Hides the play/pause button. showPlaybackTemporarily posts it one second after the last
     * interaction.
     */
    private Runnable mPlaybackBtnVisibilityCallback = new Runnable() {
        @Override
        public void run() {
            btnPlayback.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        // Must run before any view field is touched; every listener set below depends on the bound
        // views.
        ButterKnife.bind(this);

        // Both extras are optional here, but savePost refuses to post and only logs if neither is
        // present.
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("extraGuild")) {
                mSelectedGuild = intent.getParcelableExtra("extraGuild");
            }
            if(intent.hasExtra("extraUser")) {
                mSelectedUser = intent.getParcelableExtra("extraUser");
            }
        }

        setSupportActionBar(mToolbar);
        ActionBar bar = getSupportActionBar();
        if(bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Live check of the 300-character limit on trimmed text. For example, 301 characters sets
        // the error and 300 clears it. Input is not blocked, so savePost checks the length again.
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = etText.getText().toString().trim();
                if(input.length() > 300) {
                    etText.setError("Cannot be more than 300 characters");
                } else {
                    etText.setError(null);
                }
            }
        });
        // Created once and reused for every GIF load into ivImage.
        imageViewTarget = new GlideDrawableImageViewTarget(ivImage);

        // A tap on the video shows the button, and showPlaybackTemporarily hides it a second
        // later. Taps are ignored while the video is still preparing.
        videoPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isVideoLoadingNow) {
                    btnPlayback.setVisibility(View.VISIBLE);
                    showPlaybackTemporarily();
                }
            }
        });

        // Fills the author header from the signed-in Parse user; with no user the header stays as
        // laid out.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null) {
            tvName.setText(FormatUtils.getFullName(currentUser));

            ParseFile avatar = currentUser.getParseFile("avatar");
            if(avatar != null) {
                // Avatar is loaded at 150x150, center-cropped, with a placeholder shown until it
                // arrives.
                Picasso.with(this).load(avatar.getUrl())
                        .resize(150, 150).centerCrop()
                        .placeholder(R.drawable.shadow_bg).into(ivAvatar);
            }
        }

        // Builds a readable message from both error codes. For example, what = MEDIA_ERROR_UNKNOWN
        // with extra = MEDIA_ERROR_IO gives " Error unknown. I/O error.", and unmatched codes add
        // nothing.
        vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                String error = "";
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        error = error + " Media server died.";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        error = error + " Error unknown.";
                        break;
                    default:
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        error = error + " I/O error.";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        error = error + " File is malformed.";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        error = error + " Time is out.";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        error = error + " File is unsupported";
                        break;
                }
                Log.e(TAG, "Cannot play video: " + error);
                // Returning false leaves the error unhandled, so VideoView's default error
                // handling still runs after the log.
                return false;
            }
        });
        // Preparation has finished, so the spinner is hidden and the play icon is shown. Playback
        // does not start until the user taps the button.
        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isVideoLoadingNow = false;
                pbLoadingVideo.setVisibility(View.GONE);
                btnPlayback.setImageResource(R.drawable.ic_play_video);
                btnPlayback.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when there is trimmed text or a chosen file in
        // mImageFilepath; otherwise the screen closes at once.
        String text = etText.getText().toString().trim();
        if(text.length() > 0 || mImageFilepath != null) {
            new AlertDialog.Builder(this, R.style.dialog_light)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.sure_discard_post)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the superclass directly; calling this override again would
                            // just show the dialog again.
                            NewPostActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        } else {
            // Keyboard is hidden before closing so it does not stay open over the previous screen.
            Utils.hideSoftKeyboard(this, etText);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // True only when the item was handled here; other items, such as the toolbar home item, go
        // to the superclass.
        boolean result = false;

        switch (id) {
            case R.id.action_post:
                Utils.hideSoftKeyboard(this, etText);
                // savePost finishes the activity itself on success and leaves it open with an
                // error or dialog otherwise.
                savePost();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @OnClick(R.id.new_post_gallery)
    public void onAddImageFromGallery() {
        // checkPermissions both tests and, if needed, requests the permissions. On grant,
        // onRequestPermissionsResult opens the dialog with the gallery flag set.
        if(checkPermissions(PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY)) {
            showChoosePhotoDialog(false, true);
        } else {
            // Before the first request has been answered, the system prompt is the only feedback.
            // After that, a toast names the missing grant; for example, camera granted and storage
            // denied gives the SD card message.
            if(!askForPermissionsFirstTime) {
                boolean canWriteExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean canUseCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!canUseCamera && !canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.");
                } else if (!canUseCamera) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera. Please enable it in device Settings.");
                } else if (!canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using SD card. Please enable it in device Settings.");
                }
            }
        }
    }

    @OnClick(R.id.new_post_camera)
    public void onAddImageFromCamera() {
        // Same flow as the gallery button, but the dialog is opened with the gallery flag false.
        if(checkPermissions(PERM_REQUEST_CAMERA_EXT_STORAGE_CAMERA)) {
            showChoosePhotoDialog(false, false);
        } else {
            if(!askForPermissionsFirstTime) {
                boolean canWriteExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean canUseCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!canUseCamera && !canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.");
                } else if (!canUseCamera) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera. Please enable it in device Settings.");
                } else if (!canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using SD card. Please enable it in device Settings.");
                }
            }
        }
    }

    @OnClick(R.id.new_post_gif)
    public void onAddGIFImageFromGallery() {
        // GIFs skip the chooser dialog and the cropper: a picker filtered to image/gif opens
        // straight away, and EXTRA_LOCAL_ONLY asks for content already on the device.
        if(checkPermissions(PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY_GIF)) {
            Intent intent = new Intent();
            intent.setType("image/gif");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            Intent intentChooser = Intent.createChooser(intent, getString(R.string.choose_photo));
            startActivityForResult(intentChooser, CHOOSE_GIF_FILE_FROM_GALLERY);
        } else {
            if(!askForPermissionsFirstTime) {
                boolean canWriteExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean canUseCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!canUseCamera && !canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.");
                } else if (!canUseCamera) {
                    Utils.showShortToast(this, "You didn't grant permissions for using Camera. Please enable it in device Settings.");
                } else if (!canWriteExtStorage) {
                    Utils.showShortToast(this, "You didn't grant permissions for using SD card. Please enable it in device Settings.");
                }
            }
        }
    }

    @OnClick(R.id.new_post_btn_delete_image)
    public void onDeleteImage() {
        // Clearing both paths makes savePost and onBackPressed see no attachment; the video is
        // stopped only if it is playing.
        mImageFilepath = null;
        mPhotoFilePath = null;
        ivImage.setImageBitmap(null);

        if(vvVideo.isPlaying()) {
            vvVideo.stopPlayback();
        }
        imagePanel.setVisibility(View.GONE);
    }

    @OnClick(R.id.video_btn_play_pause)
    public void onVideoPlayback() {
        // Toggles playback; the icon always shows the action the next tap will do.
        if(vvVideo.isPlaying()) {
            vvVideo.pause();
            btnPlayback.setImageResource(R.drawable.ic_play_video);
        } else {
            vvVideo.start();
            btnPlayback.setImageResource(R.drawable.ic_pause);
        }
        showPlaybackTemporarily();
    }

    /**
     * Removing the pending callback before posting restarts the one-second countdown, so repeated
     * taps keep the button visible.
     */
    private void showPlaybackTemporarily() {
        if(mPlaybackBtnHandler == null) {
            mPlaybackBtnHandler = new Handler();
        }
        mPlaybackBtnHandler.removeCallbacks(mPlaybackBtnVisibilityCallback);
        mPlaybackBtnHandler.postDelayed(mPlaybackBtnVisibilityCallback, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while this screen is in the foreground and cleared in onPause, so the
        // service never calls back into a paused activity.
        ParseService.mNewPostCallback = this;
    }

    @Override
    protected void onPause() {
        ParseService.mNewPostCallback = null;
        Utils.hideSoftKeyboard(this, etText);
        super.onPause();
    }

    /**
     * Set to false in onRequestPermissionsResult once any permission request has been answered.
     */
    private boolean askForPermissionsFirstTime = true;
    /**
     * Returns true only when both storage write and camera are granted. Otherwise it requests both
     * together under permKey and returns false, and the caller's action resumes in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions(final int permKey) {
        boolean result = true;
        // The flag is cleared once a request has been answered, so the callers'
        // "!askForPermissionsFirstTime" branches run only after the first request.
        boolean canWriteExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean canUseCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if(!canWriteExtStorage || !canUseCamera) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permKey);
            result = false;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int permKey, String[] permissions, int[] grantResults) {
        // Fewer than two results, such as the empty array of an interrupted request, leaves the
        // action undone.
        askForPermissionsFirstTime = false;
        if(grantResults.length < 2) {
            return;
        }
        if(permKey == PERM_REQUEST_CAMERA_EXT_STORAGE_CAMERA){
            // Indices 0 and 1 follow the order passed to requestPermissions: storage first, camera
            // second.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // afterPermCheck is true because the dialog is shown from inside the permission
                // callback.
                showChoosePhotoDialog(true, false);
            }
        } else if(permKey == PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showChoosePhotoDialog(true, true);
            }
        } else if(permKey == PERM_REQUEST_CAMERA_EXT_STORAGE_GALLERY_GIF) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("image/gif");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                Intent intentChooser = Intent.createChooser(intent, getString(R.string.choose_photo));
                startActivityForResult(intentChooser, CHOOSE_GIF_FILE_FROM_GALLERY);
            }
        }
    }

    /**
     * Checks the post and, if it passes, queues the upload and closes the screen. Returns true
     * only when a service was started.
     */
    private boolean savePost() {
        boolean result = false;

        String text = etText.getText().toString().trim();
        // A post needs either trimmed text or an attachment path; a fully empty post shows
        // EmptyPostDialog instead.
        if(text.equals("") && mImageFilepath == null && mPhotoFilePath == null) {
            EmptyPostDialog dialog = new EmptyPostDialog();
            dialog.show(getSupportFragmentManager(), EmptyPostDialog.class.getSimpleName());
        } else if(text.length() > 300) {
            etText.setError("Cannot be more than 300 characters");
            etText.requestFocus();
        } else {
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) {
                Log.e(TAG, "No current user");
            } else if(mSelectedGuild == null && mSelectedUser == null) {
                Log.e(TAG, "No selected guild or user");
            } else {
                // A picked or cropped file wins over a raw camera capture path.
                String filepath = mImageFilepath != null ? mImageFilepath : mPhotoFilePath;
                if(filepath != null) {
                    File file = new File(filepath);
                    // The size limit is checked only for an existing regular file; a path that no
                    // longer resolves passes this check unchanged.
                    if(file.exists() && !file.isDirectory()) {
                        // 20 Mb limit for attachments
                        if(file.length() > 20971520L) {
                            // 20971520 is 20 x 1024 x 1024 bytes. Returning here keeps the
                            // activity open, so the user can replace the attachment.
                            Utils.showShortToast(this, "Image/video cannot be larger than 20 Mb");
                            return result;
                        }
                    }
                }

                // Guild posts go to ParseService with the guild id in the DBPost. Wall posts go to
                // UtilityTasksService, with the wall owner set through setUserWallId.
                if(mSelectedGuild != null) {
                    Intent intent = new Intent(this, ParseService.class);
                    DBPost post = new DBPost(user.getObjectId(), text, filepath, System.currentTimeMillis(), mSelectedGuild.getObjectId());

                    intent.setAction("com.belnovo.guildbook.web.action.NEW_POST");
                    intent.putExtra("com.belnovo.guildbook.web.extra.POST", post);
                    startService(intent);
                } else if(mSelectedUser != null) {
                    Intent intent = new Intent(this, UtilityTasksService.class);
                    DBPost post = new DBPost(user.getObjectId(), text, filepath, System.currentTimeMillis());
                    post.setUserWallId(mSelectedUser.getObjectId());

                    intent.setAction("action_new_post_fast");
                    intent.putExtra("com.belnovo.guildbook.web.extra.POST", post);
                    startService(intent);
                }

                // The activity reports success and finishes without waiting for the upload, which
                // continues in the started service.
                Utils.showShortToast(this, "Your post is being uploaded...");
                setResult(RESULT_OK);
                finish();

                result = true;
            }
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Cleared first so a result without data leaves no stale path from an earlier pick.
            mImageFilepath = null;
            // Video capture is excluded because the camera writes to the EXTRA_OUTPUT file already
            // held in mPhotoFilePath.
            if(data != null && data.getData() != null && requestCode != TAKE_VIDEO) {
                Uri selectedImage = data.getData();
                mImageFilepath = FileUtils.getPath(this, selectedImage);

                Log.d(TAG, "File from gallery: " + mImageFilepath);
            }

            switch (requestCode) {
                case CHOOSE_VIDEO_FILE_FROM_GALLERY:
                    if(mImageFilepath != null) {
                        File videoFile = new File(mImageFilepath);
                        // Oversized videos are rejected through onDeleteImage, which also clears
                        // any earlier attachment.
                        if(Utils.isFileTooLarge(videoFile)) {
                            Utils.showShortToast(this, getString(R.string.err_video_too_large, Integer.valueOf(20)));
                            onDeleteImage();
                        } else {
                            // Shows the video panel with its loading spinner; onPrepared hides the
                            // spinner once the file can play.
                            imagePanel.setVisibility(View.VISIBLE);
                            ivImage.setVisibility(View.GONE);
                            videoPanel.setVisibility(View.VISIBLE);
                            vvVideo.setVideoPath(videoFile.getPath());
                            isVideoLoadingNow = true;
                            pbLoadingVideo.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case CHOOSE_IMAGE_FILE_FROM_GALLERY:
                    if(mImageFilepath != null) {
                        // Still images go to the cropper. Its output comes back under
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, where mImageFilepath is set.
                        final Uri uri = Utils.getUriFromFile(new File(mImageFilepath), this);
                        CropImage.activity(uri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(this);
                    }
                    break;
                case TAKE_PHOTO:
                    // Camera photos are cropped from the file chosen in chooseImageFromCamera.
                    // After cropping, mImageFilepath holds the result and takes precedence in
                    // savePost.
                    if(mPhotoFilePath != null) {
                        final Uri uri = Utils.getUriFromFile(new File(mPhotoFilePath), this);
                        CropImage.activity(uri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(this);
                    }
                    break;
                case CHOOSE_GIF_FILE_FROM_GALLERY:
                    if (mImageFilepath != null) {
                        // GIFs are previewed through the Glide target without cropping, so the
                        // animation is kept.
                        Uri uri = Utils.getUriFromFile(new File(mImageFilepath), this);
                        imagePanel.setVisibility(View.VISIBLE);
                        ivImage.setVisibility(View.VISIBLE);
                        videoPanel.setVisibility(View.GONE);
                        Glide.with(this).load(uri).into(imageViewTarget);
                    }
                    break;
                case TAKE_VIDEO:
                    if(mPhotoFilePath != null) {
                        File videoFile = new File(mPhotoFilePath);
                        // Existence is checked because the capture may have returned without
                        // writing the output file.
                        if(videoFile.exists() && videoFile.isFile()) {
                            if(Utils.isFileTooLarge(videoFile)) {
                                Utils.showShortToast(this, getString(R.string.err_video_too_large, Integer.valueOf(20)));
                                onDeleteImage();
                            } else {
                                imagePanel.setVisibility(View.VISIBLE);
                                ivImage.setVisibility(View.GONE);
                                videoPanel.setVisibility(View.VISIBLE);
                                vvVideo.setVideoPath(videoFile.getPath());
                                isVideoLoadingNow = true;
                                pbLoadingVideo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // The cropped file's path replaces mImageFilepath. A GIF is shown through
                    // Glide and anything else through Picasso.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (result != null) {
                        final Uri resultUri = result.getUri();
                        mImageFilepath = FileUtils.getPath(this, resultUri);
                        imagePanel.setVisibility(View.VISIBLE);
                        videoPanel.setVisibility(View.GONE);
                        ivImage.setVisibility(View.VISIBLE);

                        if (mImageFilepath != null) {
                            File file = new File(mImageFilepath);
                            boolean isGif = Utils.isGifImage(file);
                            if (isGif) {
                                Glide.with(this).load(resultUri).into(imageViewTarget);
                            } else {
                                Picasso.with(this).load(resultUri).into(ivImage);
                            }
                        }
                    }
                break;
            }
        } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // Crop errors are only logged; the previous preview and paths stay as they were.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(result != null) {
                Exception error = result.getError();
                Log.e(TAG, "Cannot crop image: " + error.getLocalizedMessage());
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling the camera clears its unused output path and cancelling the cropper clears
            // both paths. A cancelled gallery pick keeps the earlier attachment.
            if(requestCode == TAKE_PHOTO || requestCode == TAKE_VIDEO || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                mPhotoFilePath = null;
            }
            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                mImageFilepath = null;
            }
        }
    }

    /**
     * Required by ParseService.NewPostCallback; nothing happens when the service reports back.
     */
    @Override
    public void onPostAdded(boolean result) {

    }

    /**
     * Dialog callback for a gallery image. The pick returns under CHOOSE_IMAGE_FILE_FROM_GALLERY
     * and then goes on to the cropper.
     */
    @Override
    public void chooseImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent intentChooser = Intent.createChooser(intent, getString(R.string.choose_photo));
        startActivityForResult(intentChooser, CHOOSE_IMAGE_FILE_FROM_GALLERY);
    }

    @Override
    public void chooseVideoFromGallery() {
        // Dialog callback for a gallery video. The result is size-checked and previewed under
        // CHOOSE_VIDEO_FILE_FROM_GALLERY.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent intentChooser = Intent.createChooser(intent, getString(R.string.choose_video));
        startActivityForResult(intentChooser, CHOOSE_VIDEO_FILE_FROM_GALLERY);
    }

    @Override
    public void chooseImageFromCamera() {
        try {
            // Photos are written into the public DCIM folder, and mkdirs creates it if it is
            // absent.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
            root.mkdirs();
            // The current time in milliseconds keeps each capture's file name distinct.
            String fname = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File outputFile = new File(root, fname);
            Uri outputFileUri = Utils.getUriFromFile(outputFile, this);

            // Stored before the camera starts because the capture lands in the EXTRA_OUTPUT file
            // and onActivityResult needs this path to find it.
            mPhotoFilePath = outputFile.getPath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // resolveActivity returns null when no app handles the capture Intent, so a toast is
            // shown instead of starting it.
            if(intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, TAKE_PHOTO);
            } else {
                Utils.showShortToast(this,"No camera app is installed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void chooseVideoFromCamera() {
        try {
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
            root.mkdirs();
            String fname = "VIDEO_" + System.currentTimeMillis() + ".mp4";
            File outputFile = new File(root, fname);
            Uri outputFileUri = Utils.getUriFromFile(outputFile, this);

            mPhotoFilePath = outputFile.getPath();

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            if(intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, TAKE_VIDEO);
            } else {
                Utils.showShortToast(this,"No camera app is installed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * afterPermCheck is true when called from onRequestPermissionsResult; pickFromGallery chooses
     * between the gallery and camera flavour of the dialog.
     */
    protected void showChoosePhotoDialog(boolean afterPermCheck, boolean pickFromGallery) {
        ChoosePhotoVideoDialog dialog = new ChoosePhotoVideoDialog();
        dialog.setContext(this);
        // The dialog reads this flag to decide between the gallery and the camera source.
        dialog.isGallery = pickFromGallery;

        if (afterPermCheck) {
            // You can't just do show(fm, tag) in this case, so the state loss is allowed
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            ft.commitAllowingStateLoss();
        } else {
            // Normal path when called from a button click, where the activity state is not yet
            // saved.
            dialog.show(getSupportFragmentManager(), ChoosePhotoVideoDialog.class.getName());
        }
    }
}
