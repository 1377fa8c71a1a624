/*
 * Backs a form for creating or editing a build: a name, a game title checked against a local games
 * table, and three editable lists of key/value rows (gear, skills, stats), plus up to five
 * attached videos. When the arguments carry an objectId, onCreate fetches that build in the
 * background, and updateViews then fills the form from its JSON content and video list. Otherwise
 * setupViews seeds each list with two blank rows. Adding a video runs a chain: storage permission
 * check, a first-time explanation dialog, authorization through the host's YouTubeOAuthCallback, a
 * gallery pick, and an upload whose returned id is appended to mUploadedVideosIds. Saving
 * validates every field, collects the rows, serializes them into the ParseBuild, saves it and
 * navigates back.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.YTVideoPlayerActivity;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.util.VideoViewWrapper;
import com.belnovo.guildbook.util.YouTubeOAuthCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host is cast to VideoActivity for its toolbar and, for video upload, is expected to
 * implement YouTubeOAuthCallback. onAuthSuccess and onAuthFailed are public so that code outside
 * this class can report the authorization outcome.
 */
public class CreateBuildFragmentNew extends BottomBarDetailsFragmentNew {

    /**
     * Passed to YouTubeOAuthCallback.uploadVideo. The onFail and onSuccess implementations here
     * post their view work to the UI thread, while onProgress updates the dialog directly.
     */
    public interface OnVideoUploadListener {
        /**
         * Percent complete, fed straight into a ProgressDialog whose default maximum is 100.
         */
        void onProgress(int percents);
        void onFail(String error);
        void onSuccess(String videoId);
    }

    /**
     * Request code for the gallery chooser; onActivityResult matches on it to route the picked
     * video to the upload.
     */
    private static final int REQUEST_TAKE_GALLERY_VIDEO = 104;

    // YouTube callback
    private YouTubeOAuthCallback mYouTubeCallback;
    /**
     * Captures the activity as the upload and authorization callback when it implements
     * YouTubeOAuthCallback. Otherwise mYouTubeCallback stays null, onProceedVideoUpload logs an
     * error, and onActivityResult starts no upload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof YouTubeOAuthCallback) {
            mYouTubeCallback = (YouTubeOAuthCallback) activity;
        }
    }

    private static final String TAG = CreateBuildFragmentNew.class.getSimpleName();

    private String mAccessToken;
    /**
     * Filesystem path resolved from the last picked gallery URI; it is null when FileUtils cannot
     * resolve it, and then no upload starts.
     */
    private String selectedVideoPath;
    /**
     * Host toolbar, set in onCreateView; updateViews uses it to show the loaded build's name as
     * the title.
     */
    private ActionBar mBar;

    /**
     * Signed-in Parse user, read once in onCreate. When it is null, setupViews leaves the profile
     * header empty and onSaveBuild refuses to save.
     */
    private ParseUser mCurrentUser;

    /**
     * Build being edited, or null when a new one is being created. Whether it is set decides if
     * setupViews adds blank rows and if onSaveBuild updates this object or creates a new
     * ParseBuild.
     */
    private ParseBuild mSelectedBuild;

    /**
     * mSelectedBuild is assigned synchronously before the asynchronous fetch. setupViews therefore
     * already sees it as non-null, skips the blank rows, and leaves the form to be filled later by
     * updateViews in the fetch callback.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = ParseUser.getCurrentUser();

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("objectId")) {
                // createWithoutData yields an object holding only the id; its other fields become
                // usable once the fetch below completes.
                mSelectedBuild = ParseBuild.createWithoutData(ParseBuild.class, args.getString("objectId"));
                mSelectedBuild.fetchIfNeededInBackground(new GetCallback<ParseBuild>() {
                    @Override
                    public void done(ParseBuild object, ParseException e) {
                        // On failure the form stays as setupViews left it, with no rows seeded,
                        // because mSelectedBuild was non-null when setupViews ran.
                        if (e != null || object == null) {
                            Log.e(TAG, "Failed to fetch build", e);
                            return;
                        }
                        mSelectedBuild = object;

                        // The stored ids become the working list that the delete handlers and
                        // uploads edit and that onSaveBuild writes back. A build with no videos
                        // yields null and is given a fresh empty list.
                        mUploadedVideosIds = mSelectedBuild.getVideos();

                        if(mUploadedVideosIds == null){
                            mUploadedVideosIds = new ArrayList<String>();
                        }


                        updateViews();
                    }
                });
            }

        }

    }

    /**
     * Tab id reported to the bottom bar of the base class; this screen marks the profile tab.
     */
    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @BindView(R.id.fields_container)
    NestedScrollView fieldsContainer;

    @BindView(R.id.build_video_panel)
    LinearLayout videoPanel;
    @BindView(R.id.build_wrapper_name)
    TextInputLayout wrapperName;
    @BindView(R.id.build_et_name)
    TextInputEditText etName;
    @BindView(R.id.build_wrapper_game_title)
    TextInputLayout wrapperGameTitle;
    @BindView(R.id.build_et_game_title)
    AutoCompleteTextView etGameTitle;
    @BindView(R.id.build_gear_container)
    LinearLayout gearContainer;
    private HashMap<View, View> viewMap = new HashMap<>();

    @BindView(R.id.build_skills_container)
    LinearLayout skillsContainer;

    @BindView(R.id.build_stats_container)
    LinearLayout statsContainer;

    @BindView(R.id.create_build_fab_video)
    FloatingActionButton btnUploadVideo;

    @BindView(R.id.profile_avatar)
    ImageView ivAvatar;
    @BindView(R.id.profile_name)
    TextView tvFullName;
    @BindView(R.id.profile_location)
    TextView tvLocation;
    @BindView(R.id.profile_timezone)
    TextView tvTimezone;

    /**
     * Per-container counters. addBuildValue(LinearLayout) appends the current size as the new
     * row's index, so indices grow 0, 1, 2 and are not reused after a row is deleted.
     */
    private ArrayList<Integer> keysGear = new ArrayList<>();
    private ArrayList<Integer> keysSkills = new ArrayList<>();
    private ArrayList<Integer> keysStats = new ArrayList<>();

    /**
     * Delete buttons created by addBuildValue(LinearLayout), one list per container.
     */
    private ArrayList<ImageButton> btnGears = new ArrayList<>();
    private ArrayList<ImageButton> btnSkills = new ArrayList<>();
    private ArrayList<ImageButton> btnStats = new ArrayList<>();

    /**
     * Binding has to run before setupViews, which reads the bound fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_create_build_new, container, false);
        ButterKnife.bind(this, result);

        setupBottomBar();


        VideoActivity videoActivity = (VideoActivity) getActivity();

        if(videoActivity != null){
            mBar = videoActivity.getToolbar();
            // Shows a cancel icon in place of the Up arrow.
            mBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }

        setupViews();

        return result;
    }

    /**
     * Re-initializes each attached video view; this pairs with onPause, which releases them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(videos != null){
            for(VideoViewWrapper vw : videos){
                vw.init();
            }
        }
    }

    /**
     * Releases the video resources and hides the keyboard before the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        if(videos != null){
            for(VideoViewWrapper vw : videos){
                vw.release();
            }
        }
        hideKeyboard();
        super.onPause();
    }

    /**
     * Covers the name field, the game title field and every key/value field currently tracked in
     * textInputs.
     */
    private void hideKeyboard() {
        Utils.hideSoftKeyboard(getActivity(), etName);
        Utils.hideSoftKeyboard(getActivity(), etGameTitle);
        if(textInputs != null) {
            for (EditText et : textInputs) {
                Utils.hideSoftKeyboard(getActivity(), et);
            }
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    /**
     * Returns true when storage write permission is already granted. Otherwise it starts the
     * system request and returns false, and the flow resumes in onRequestPermissionsResult.
     */
    private boolean checkPermissions(){
        boolean result = true;
        int isPermissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(isPermissionGranted != PackageManager.PERMISSION_GRANTED){
            result = false;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        return result;
    }

    /**
     * Continues the upload flow only when the storage request was granted; a denial just logs a
     * warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted, yay!
                onWriteExternalGranted();

            } else {

                // permission denied, boo!
                Log.w(TAG, "Permission (WRITE EXTERNAL STORAGE) denied, boo!");
            }
        }
    }

    private void onWriteExternalGranted(){
        // При первой загрузке видео - отображать диалог, объясняющий пользователю, куда будет загружено видео
        // В остальных случаях - сразу переходить к загрузке

        boolean showDialog = PrefUtils.isYTFirstTime(getActivity());

        // The first-time flag is cleared only when the user confirms with OK, so Cancel shows the
        // same dialog again on the next attempt.
        if (showDialog){

            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.LightThemeDialog)
                    .setTitle("Video upload")
                    .setMessage("Guild Book app will upload selected video to your YouTube channel. For successful video upload you need to setup 'My channel' tab on your YouTube profile page.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PrefUtils.setYTFirstTime(getActivity(), false);
                            onProceedVideoUpload();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel leaves the flag set and ends the flow.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            dialog.show();
        } else {
            onProceedVideoUpload();
        }
    }

    /**
     * Opens the picker at once if the host reports it is already authorized. Otherwise it asks the
     * host to authorize, and the pick resumes through onAuthSuccess.
     */
    private void onProceedVideoUpload() {
        if(mYouTubeCallback != null) {
            if (mYouTubeCallback.isAuthorized()) {
                pickVideoFromGallery();
            } else {
                mYouTubeCallback.authorize();
            }
        } else {
            Log.e(TAG, "No youtube oauth callback linked to this fragment");
        }
    }

    /**
     * Entry point after successful authorization; it opens the gallery picker directly without
     * re-checking the five-video cap or the permission.
     */
    public void onAuthSuccess(){
        pickVideoFromGallery();
    }

    /**
     * Shows the failure details in a short toast; the upload flow stops here.
     */
    public void onAuthFailed(String errorDetails){
        Utils.showShortToast(getActivity(), "Authorization failed: " + errorDetails);
    }


    /**
     * Fills the profile header, wires the name length check and the game title autocomplete, and
     * seeds two blank rows per list when no build is being edited.
     */
    private void setupViews() {

        if (mCurrentUser != null) {
            tvFullName.setText(FormatUtils.getFullName(mCurrentUser));
            tvLocation.setText(mCurrentUser.getString("location"));
            tvTimezone.setText(FormatUtils.getTimezoneLabel(mCurrentUser, getActivity()));

            ParseFile avatarFile = mCurrentUser.getParseFile("avatar");
            if (avatarFile != null) {
                // The avatar is scaled and center-cropped to 200x200 pixels before display.
                Picasso.with(getActivity())
                        .load(avatarFile.getUrl())
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivAvatar);
            }
        }




        // Stays hidden until a video is uploaded or a loaded build has a video list.
        videoPanel.setVisibility(View.GONE);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length is measured after trimming, so 40 letters plus trailing spaces pass,
                // while 41 letters show the error. onSaveBuild enforces the same limit.
                String gameNameStr = etName.getText().toString().trim();

                if(gameNameStr.length() > 40){
                    etName.setError("Cannot be more than 40 characters");
                } else {
                    etName.setError(null);
                }
            }
        });
        // --- AutoCompleteText View
        // Populate autocomplete items with games titles

        SimpleCursorAdapter titlesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_dropdown, null, new String[]{"name"}, new int[]{R.id.text}, 0);
        // Each typed constraint runs a fresh LIKE query through getCursor, and the adapter shows
        // the returned cursor as suggestions.
        titlesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return getCursor(constraint);
            }
        });
        // Puts the game's name column into the text field when a suggestion is chosen.
        titlesAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cur) {
                int colIndex = cur.getColumnIndex("name");
                String title = cur.getString(colIndex);
                return title;
            }

        });
        etGameTitle.setAdapter(titlesAdapter);

        // Skipped when editing, because the loaded build's rows come from fillUpCharacteristics
        // instead.
        if(mSelectedBuild == null) {
            addBuildValue(gearContainer);
            addBuildValue(gearContainer);

            addBuildValue(skillsContainer);
            addBuildValue(skillsContainer);

            addBuildValue(statsContainer);
            addBuildValue(statsContainer);
        }
    }

    /**
     * Runs from the fetch callback once the build has arrived, rendering its videos, game title
     * and JSON content into the form.
     */
    private void updateViews() {
        if(mSelectedBuild != null){

            ArrayList<String> attachedVideos = mSelectedBuild.getVideos();

            // A null list hides the video panel; a non-null but empty list still shows it.
            if(attachedVideos != null){

                for(String videoId : attachedVideos){
                    addVideoView(videoId);
                }

                videoPanel.setVisibility(View.VISIBLE);
            } else {
                videoPanel.setVisibility(View.GONE);
            }

            etGameTitle.setText(mSelectedBuild.getGame());

            // The content is expected to be a JSON object with a name string and arrays named
            // gear, skills and stats, whose elements are objects mapping keys to values.
            String json = mSelectedBuild.getContent();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                String buildName = jsonObject.getString("name");
                etName.setText(buildName);

                mBar.setTitle(buildName);

                fillUpCharacteristics(jsonObject, "gear");
                fillUpCharacteristics(jsonObject, "skills");
                fillUpCharacteristics(jsonObject, "stats");

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Every key/value EditText currently on screen, kept so hideKeyboard can reach them; each
     * row's delete handler removes its pair.
     */
    ArrayList<EditText> textInputs = new ArrayList<>();

    /**
     * Ids of the videos attached to this build, in panel order. onUploadVideo caps the list at
     * five, and onSaveBuild writes it to the build.
     */
    private ArrayList<String> mUploadedVideosIds = new ArrayList<>();
    /**
     * Wrappers for the displayed videos. They are initialized in onResume and released in onPause
     * or when deleted.
     */
    private ArrayList<VideoViewWrapper> videos = new ArrayList<>();

    /**
     * Creates a wrapper for one video id, appends its view to the end of videoPanel, and registers
     * the wrapper for lifecycle handling.
     */
    private void addVideoView(final String videoId) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        final VideoViewWrapper vw = new VideoViewWrapper(getActivity(), layoutInflater, videoPanel, videoId);
        vw.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button's parent is the video item's root, and that root is the view
                // removed from the panel.
                RelativeLayout parent = (RelativeLayout)view.getParent();
                if(parent != null){

                    // Removes the first matching id by index, and breaking right after the removal
                    // stops the for-each loop before its iterator sees the changed list. With ids
                    // [a, b, b], deleting b removes only index 1.
                    int i = 0;
                    for(String id : mUploadedVideosIds){
                        if(id.equals(vw.getVideoId())){
                            mUploadedVideosIds.remove(i);
                            break;
                        }
                        i++;
                    }

                    videos.remove(vw);
                    vw.release();
                    videoPanel.removeView(parent);
                }
            }
        });

        vw.setOnThumbnailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the player screen, passing the video id as EXTRA_TEXT.
                Intent intent = new Intent(getActivity(), YTVideoPlayerActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, vw.getVideoId());
                 startActivity(intent);
            }
        });

        videos.add(vw);

        videoPanel.addView(vw.getRootView(), videoPanel.getChildCount());
    }

    /**
     * Maps the tag to its container and adds one row per key in each array element. An unknown tag
     * is ignored, and a missing array throws JSONException back to updateViews. An element
     * {"Str":"10","Dex":"5"} at index 0 yields two rows, both carrying index 0.
     */
    private void fillUpCharacteristics( JSONObject jsonObject, String tag) throws JSONException {
        if(jsonObject != null && tag != null){
            LinearLayout target = null;

            if(tag.equals("gear")){
                target = gearContainer;
            }else if(tag.equals("skills")){
                target = skillsContainer;
            }else if(tag.equals("stats")){
                target = statsContainer;
            }

            if (target != null){
                JSONArray jsonArray = jsonObject.getJSONArray(tag);
                for(int i = 0;i<jsonArray.length(); i++){
                    JSONObject item = jsonArray.getJSONObject(i);
                    for(Iterator<String> iter = item.keys(); iter.hasNext();) {
                        String key = iter.next();
                        String value = item.getString(key);
                        if(key != null && value != null){
                            addBuildValue(target, key, value, i);
                        }
                    }
                }
            }


        }
    }

    /**
     * Used when a build is loaded. It inflates a prefilled row with the same 40-character checks
     * and delete handling as the blank-row variant, but leaves the key counters and button lists
     * untouched. key0 is the JSON array index and is read back only by the delete log.
     */
    private void addBuildValue(LinearLayout target, String key, String value, int key0) {

        Activity activity = getActivity();
        if(target != null && activity != null){
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout newView = (LinearLayout) layoutInflater.inflate(R.layout.item_build_value, target, false);
            // Appended at the end, so the rows keep the order of the JSON array.
            target.addView(newView, target.getChildCount());

            final EditText tvKey = (EditText) newView.findViewById(R.id.item_build_et1);
            final EditText tvValue = (EditText) newView.findViewById(R.id.item_build_et2);

            tvKey.setText(key);
            tvValue.setText(value);

            tvKey.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String str = tvKey.getText().toString().trim();

                    if(str.length() > 40){
                        tvKey.setError("Cannot be more than 40 characters");
                    } else {
                        tvKey.setError(null);
                    }
                }
            });

            tvValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String str = tvValue.getText().toString().trim();

                    if(str.length() > 40){
                        tvValue.setError("Cannot be more than 40 characters");
                    } else {
                        tvValue.setError(null);
                    }
                }
            });

            textInputs.add(tvKey);
            textInputs.add(tvValue);

            ImageButton delete = (ImageButton) newView.findViewById(R.id.item_build_btn_delete);
            // The tags carry the row index and the container id, which the click handler reads
            // back.
            delete.setTag(R.id.button_id, key0);
            delete.setTag(R.id.button_group, target.getId());
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The button's direct parent is the row layout inflated above.
                    LinearLayout parent = (LinearLayout) view.getParent();

                    ViewGroup group = null;

                    // The container is resolved from the stored id. A row whose id matches none of
                    // the three containers is not removed from view, though its fields still leave
                    // textInputs.
                    int groupId = (Integer) view.getTag(R.id.button_group);
                    switch (groupId){
                        case R.id.build_gear_container:{ group = gearContainer; break;}
                        case R.id.build_stats_container:{ group = statsContainer; break;}
                        case R.id.build_skills_container:{ group = skillsContainer; break;}
                    }

                    if(group != null && parent != null){
                        group.removeView(parent);
                    }

                    textInputs.remove(tvKey);
                    textInputs.remove(tvValue);

                    Log.d(TAG, "onDeleteBtnClick: " + view.getTag(R.id.button_id) + " at " + view.getTag(R.id.button_group));
                }
            });


        }
    }

    /**
     * Matches rows whose name contains the typed text anywhere, so "cra" matches any name
     * containing that substring. A null constraint is concatenated as the literal text "null".
     */
    public Cursor getCursor(CharSequence constraint){
        String sel = "name LIKE ? ";
        String[] selArgs = new String[]{
                "%" + constraint + "%"
        };
        Cursor cursor = getActivity().getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI,
                GuildBook.GamesTwitch.DEFAULT_PROJECTION, sel, selArgs, null);

        return cursor;
    }

    /**
     * Leaves the form without saving by delegating to the activity's back handling.
     */
    @OnClick(R.id.build_btn_cancel)
    public void onCancel(){
        getActivity().onBackPressed();
    }

    /**
     * Refuses a sixth video with a toast; with five ids nothing else happens. Otherwise it starts
     * the chain with the permission check and continues at once if the permission is already
     * granted. Both branches run the same permission step, and the null branch simply has no cap
     * to apply.
     */
    @OnClick(R.id.create_build_fab_video)
    public void onUploadVideo(){

        if(mUploadedVideosIds != null) {
            if (mUploadedVideosIds.size() >= 5) {
                Utils.showShortToast(getActivity(), "You cannot add more than 5 videos");
            } else {
                boolean permissionGranted = checkPermissions();
                if(permissionGranted){
                    onWriteExternalGranted();
                }
            }
        } else {
            boolean permissionGranted = checkPermissions();
            if(permissionGranted){
                onWriteExternalGranted();
            }
        }
    }

    /**
     * Opens a chooser for any video type, limited to content on the device. The result returns to
     * onActivityResult under REQUEST_TAKE_GALLERY_VIDEO.
     */
    private void pickVideoFromGallery() {

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(Intent.createChooser(intent,
                "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);

    }

    /**
     * Resolves the picked URI to a file path and uploads it through the host behind a progress
     * dialog. Cancelled picks, unresolvable paths and a missing callback do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_TAKE_GALLERY_VIDEO:
                    Uri selectedImageUri = data.getData();
                    // When FileUtils returns null for the URI, the flow ends without any message.
                    selectedVideoPath = FileUtils.getPath(getActivity(), selectedImageUri);
                    Log.d(TAG, "video: " + selectedVideoPath);
                    if(selectedVideoPath != null){
                        File videoFile = new File(selectedVideoPath);


                        if(mYouTubeCallback != null){
                            final ProgressDialog pd = new ProgressDialog(getActivity());
                            // Not cancelable, so the form cannot be used while the upload runs.
                            pd.setCancelable(false);
                            pd.setCanceledOnTouchOutside(false);
                            pd.setMessage("Uploading...");
                            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            pd.show();
                            mYouTubeCallback.uploadVideo(videoFile, new OnVideoUploadListener() {
                                @Override
                                public void onProgress(final int percents) {
                                    pd.setProgress(percents);
                                }

                                @Override
                                public void onFail(final String error) {
                                    Log.e(TAG, error);
                                    // Dismissing the dialog and showing the toast are posted to
                                    // the UI thread, which keeps them valid even when the uploader
                                    // reports from a background thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            Utils.showShortToast(getActivity(), error);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(final String videoId) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.setProgress(100);
                                            pd.dismiss();

                                            // The new id joins the list used by the five-video cap
                                            // and by onSaveBuild. The build itself is not saved
                                            // until the user presses save.
                                            mUploadedVideosIds.add(videoId);


                                            videoPanel.setVisibility(View.VISIBLE);

                                            addVideoView(videoId);

                                        }
                                    });
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns an empty array when a row is half filled or a key or value is over 40 characters,
     * and null when every row is empty. Rows with both fields empty are skipped. For example,
     * rows ("Str","10"), ("",""), ("Dex","5") give [["Str","10"],["Dex","5"]].
     */
    private String[][] collectAllBuildValues(LinearLayout container) {
        String[][] result = null;
        if(container != null){
            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            for(int i = 0; i< container.getChildCount(); i++){
                // Each child of the container is treated as a row inflated from item_build_value.
                LinearLayout item = (LinearLayout) container.getChildAt(i);
                EditText et1 = (EditText) item.findViewById(R.id.item_build_et1);
                EditText et2 = (EditText) item.findViewById(R.id.item_build_et2);

                String key = et1.getText().toString().trim();
                String value = et2.getText().toString().trim();

                // Validation stops at the first half-filled row, so later rows in this container
                // are not checked.
                if( (key.equals("") && !value.equals("")) || (value.equals("") && !key.equals("")) ){
                    Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
                    result = new String[0][];
                    return result;
                }

                if(!key.equals("") || !value.equals("")) {

                    // The key is checked before the value; the failing field gets the error and
                    // the focus.
                    if(key.length() > 40){
                        et1.setError("Cannot be more than 40 characters");
                        et1.requestFocus();
                        result = new String[0][];
                        return result;
                    }

                    if(value.length() > 40){
                        et2.setError("Cannot be more than 40 characters");
                        et2.requestFocus();
                        result = new String[0][];
                        return result;
                    }

                    keys.add(key);
                    values.add(value);
                }
            }
            if(keys.size() > 0){
                // The two parallel lists become rows of [key, value] in container order.
                result = new String[keys.size()][2];
                for(int i = 0; i<keys.size(); i++){
                    result[i][0] = keys.get(i);
                    result[i][1] = values.get(i);
                }
            }
        }

        return result;
    }

    /**
     * Adds one blank row to a container. It picks that container's counter and button lists,
     * appends the next index, inflates and appends the row, and wires 40-character checks on both
     * fields plus a delete handler. A container other than the three known ones gets nothing.
     */
    private void addBuildValue(final LinearLayout container){

        Activity activity = getActivity();
        if(container != null && activity != null){


            ArrayList<Integer> keyList = null;
            ArrayList<ImageButton> btnList = null;

            switch (container.getId()){
                case R.id.build_gear_container:{ keyList = keysGear; btnList = btnGears; break;}
                case R.id.build_stats_container:{ keyList = keysStats; btnList = btnStats; break;}
                case R.id.build_skills_container:{ keyList = keysSkills; btnList = btnSkills; break;}
            }

            if(keyList != null && btnList != null) {
                // The index equals the number of rows ever added through this method to the
                // container. The two seeded rows get 0 and 1, and the next add gets 2 even if a
                // row was deleted in between.
                final int key0 = keyList.size();
                keyList.add(key0);

                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout newView = (LinearLayout) layoutInflater.inflate(R.layout.item_build_value, container, false);
                container.addView(newView, container.getChildCount());


                final EditText et1 = (EditText) newView.findViewById(R.id.item_build_et1);
                final EditText et2 = (EditText) newView.findViewById(R.id.item_build_et2);

                et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String str = et1.getText().toString().trim();

                        if(str.length() > 40){
                            et1.setError("Cannot be more than 40 characters");
                        } else {
                            et1.setError(null);
                        }
                    }
                });

                et2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String str = et2.getText().toString().trim();

                        if(str.length() > 40){
                            et2.setError("Cannot be more than 40 characters");
                        } else {
                            et2.setError(null);
                        }
                    }
                });

                textInputs.add(et1);
                textInputs.add(et2);


                ImageButton delete = (ImageButton) newView.findViewById(R.id.item_build_btn_delete);
                delete.setTag(R.id.button_id, key0);
                delete.setTag(R.id.button_group, container.getId());

                btnList.add(delete);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        LinearLayout parent = (LinearLayout) view.getParent();

                        ViewGroup group = null;

                        int groupId = (Integer) view.getTag(R.id.button_group);
                        switch (groupId){
                            case R.id.build_gear_container:{ group = gearContainer; break;}
                            case R.id.build_stats_container:{ group = statsContainer; break;}
                            case R.id.build_skills_container:{ group = skillsContainer; break;}
                        }

                        if(group != null && parent != null){
                            group.removeView(parent);
                        }

                        // Dropping the row's fields from textInputs keeps hideKeyboard away from
                        // views that are no longer on screen.
                        textInputs.remove(et1);
                        textInputs.remove(et2);

                        Log.d(TAG, "onDeleteBtnClick: " + view.getTag(R.id.button_id) + " at " + view.getTag(R.id.button_group));
                    }
                });

            }



        }
    }

    /**
     * Each add-more button appends one blank row to its own list.
     */
    @OnClick(R.id.build_gear_add_more)
    public void onAddMoreGear(){
        addBuildValue(gearContainer);
    }

    @OnClick(R.id.build_skills_add_more)
    public void onAddMoreSkills(){
        addBuildValue(skillsContainer);
    }
    @OnClick(R.id.build_stats_add_more)
    public void onAddMoreStats(){
        addBuildValue(statsContainer);
    }

    /**
     * Validates in order: user present, name non-empty and at most 40 characters, game title found
     * in the games table, then all three row lists. Only when every check passes does it serialize
     * and save, updating the loaded build or creating a new one, and it leaves the screen on
     * success.
     */
    @OnClick(R.id.build_btn_save)
    public void onSaveBuild(){
        if(mCurrentUser == null){
            Log.e(TAG, "User is not logged in");
        } else {
            String name = etName.getText().toString().trim();
            if(name.equals("")) {
                Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
            } else  {

                if(name.length() > 40){
                    etName.setError("Cannot be more than 40 characters");
                    etName.requestFocus();

                } else {
                    final String gameTitle = etGameTitle.getText().toString().trim();

                /* 1. Validate gameTitle against the games list and continue if gameTitle found */
                    boolean isFound = validateGameTitle();

                    if (!isFound) {
                    /* Valid game title not found, show error message and cancel */
                        Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
                    } else {
                    /* Game title is valid */

                        String[][] gearArray = collectAllBuildValues(gearContainer);
                        // Each list is collected even when an earlier one failed, so more than one
                        // error toast can appear.
                        String[][] skillsArray = collectAllBuildValues(skillsContainer);
                        String[][] statsArray = collectAllBuildValues(statsContainer);

                        // The save is refused here when a block is invalid (an empty array) or all
                        // three blocks are null.
                        if (gearArray != null && gearArray.length == 0 || skillsArray != null && skillsArray.length == 0
                                || statsArray != null && statsArray.length == 0) {
                            // The error for the invalid row has already been shown.
                        } else if (gearArray == null && skillsArray == null && statsArray == null) {
                        /* At least one block must not be empty, show error message and cancel */
                            Utils.showShortToast(getActivity(), R.string.err_fill_one_block);
                        } else {

                            final ProgressDialog pd = new ProgressDialog(getActivity());
                            pd.setCancelable(false);
                            pd.setCanceledOnTouchOutside(false);

                            // An empty list reaches the utility as null alongside the non-empty
                            // ones.
                            final String json = Utils.generateJsonBuildContent(name, gearArray, skillsArray, statsArray);

                        /* ParseObject creation */
                            pd.setMessage(getText(R.string.saving));
                            pd.show();

                            ParseBuild build;
                            // Editing reuses the fetched object, so the save updates it instead of
                            // adding a new build.
                            if(mSelectedBuild != null){
                                build = mSelectedBuild;
                            } else {
                                build = new ParseBuild();
                            }

                            build.setUser(mCurrentUser);
                            build.setGame(gameTitle);
                            build.setContent(json);



                            // An empty list clears the videos on an edited build; a new build with
                            // no videos gets no video field set.
                            if(!mUploadedVideosIds.isEmpty()){
                                build.putVideos(mUploadedVideosIds);
                            } else {
                                if(mSelectedBuild != null){
                                    mSelectedBuild.clearVideos();
                                }
                            }

                            // The dialog is dismissed on both outcomes. Success leaves through
                            // back navigation, while failure shows the error and keeps the form
                            // for another attempt.
                            build.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (null == e) {
                                        pd.dismiss();
                                        getActivity().onBackPressed();

                                    } else {
                                        e.printStackTrace();
                                        Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Exact name match against the games table, returning true when at least one row matches. An
     * empty title returns false without a toast. A non-matching title shows its own toast, after
     * which onSaveBuild shows a second one.
     */
    private boolean validateGameTitle() {
        boolean result = false;

        String title = etGameTitle.getText().toString().trim();

        if(!title.equals("")){
            Context context = getActivity();
            if(context != null) {
                ContentResolver contentResolver = context.getContentResolver();

                String[] selection_args = new String[]{
                        title
                };

                Cursor cursor = contentResolver.query(GuildBook.GamesTwitch.CONTENT_URI,
                        GuildBook.GamesTwitch.DEFAULT_PROJECTION, "name = ?", selection_args, null);

                if (cursor != null) {
                    // moveToFirst is true exactly when the cursor has at least one row.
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


}
