/*
 * Builds the form that creates a new build or edits an existing one: a profile header for the
 * current Parse user, a build name, a game title that autocompletes from the games content
 * provider, and three sections (gear, skills, stats) of name/value rows. When the arguments carry
 * an objectId, onCreate fetches that build in the background and updateViews fills the form from
 * its JSON content. Saving runs through onSaveBuild, which validates every field, collects the
 * rows, turns them into JSON with Utils and saves the build with Parse. Video upload is a chain:
 * storage permission, a first-time notice, YouTube authorization through the host activity, the
 * gallery picker, and finally onActivityResult, which uploads the file and keeps the returned ID
 * until the next save.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.util.YouTubeOAuthCallback;
import com.google.android.youtube.player.YouTubePlayer;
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

public class CreateBuildFragment extends BottomBarDetailsFragment {

    /**
     * Tag used for every log line in this fragment.
     */
    private static final String TAG = CreateBuildFragment.class.getSimpleName();
    /**
     * Request code for the gallery picker; onActivityResult handles only results that carry this
     * code.
     */
    private static final int REQUEST_TAKE_GALLERY_VIDEO = 104;

    private HashMap<View, View> viewMap = new HashMap<>();
    private YouTubeOAuthCallback mYouTubeCallback;
    /**
     * Position counters for the three sections. The blank-row addBuildValue appends the list's
     * current size, and deleting a row never shrinks the list, so positions keep rising for the
     * life of the fragment.
     */
    private ArrayList<Integer> keysGear    = new ArrayList<>();
    private ArrayList<Integer> keysSkills  = new ArrayList<>();
    private ArrayList<Integer> keysStats   = new ArrayList<>();
    /**
     * Delete buttons for rows created blank. Rows filled from a loaded build are not added to
     * these lists.
     */
    private ArrayList<ImageButton> btnGears = new ArrayList<>();
    private ArrayList<ImageButton> btnSkills = new ArrayList<>();
    private ArrayList<ImageButton> btnStats =  new ArrayList<>();
    /**
     * YouTube IDs returned by successful uploads in this fragment. onSaveBuild attaches them to
     * the build only when the list is not empty.
     */
    private ArrayList<String> mUploadedVideosIds = new ArrayList<>();

    /**
     * ButterKnife fills these fields in onCreateView; they are null before that call.
     */
    @BindView(R.id.profile_avatar) ImageView ivAvatar;
    @BindView(R.id.profile_name) TextView tvFullName;
    @BindView(R.id.profile_location) TextView tvLocation;
    @BindView(R.id.profile_timezone) TextView tvTimezone;
    //
    @BindView(R.id.create_build_fab_video) FloatingActionButton btnUploadVideo;
    @BindView(R.id.build_et_name) TextInputEditText etName;
    @BindView(R.id.build_et_game_title) AutoCompleteTextView etGameTitle;
    @BindView(R.id.fields_container) NestedScrollView fieldsContainer;
    @BindView(R.id.build_gear_container) LinearLayout gearContainer;
    @BindView(R.id.build_skills_container) LinearLayout skillsContainer;
    @BindView(R.id.build_stats_container) LinearLayout statsContainer;
    @BindView(R.id.build_video_panel) LinearLayout videoPanel;
    @BindView(R.id.build_wrapper_name) TextInputLayout wrapperName;
    @BindView(R.id.build_wrapper_game_title) TextInputLayout wrapperGameTitle;

    /**
     * Support action bar of the host, set in onCreateView; updateViews writes the loaded build's
     * name into its title.
     */
    private ActionBar mBar;
    /**
     * Parse user read in onCreate. When it is null the profile header stays empty and onSaveBuild
     * refuses to save.
     */
    private ParseUser mCurrentUser;
    /**
     * Build being edited, or null while a new build is being created. It starts as an unfetched
     * pointer built from the objectId argument.
     */
    private ParseBuild mSelectedBuild;
    private String mAccessToken;
    /**
     * File path resolved from the picked video's content URI in onActivityResult.
     */
    private String selectedVideoPath;

    /**
     * Player state listener that only writes each state change and error to the log.
     */
    private YouTubePlayer.PlayerStateChangeListener listener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
            Log.d(TAG, "Loading player view...");
        }

        @Override
        public void onLoaded(String s) {
            Log.d(TAG, "Loaded player view: " + s);
        }

        @Override
        public void onAdStarted() {
            Log.d(TAG, "YTPlayerView: Ad started");
        }

        @Override
        public void onVideoStarted() {
            Log.d(TAG, "YTPlayerView: Video started");
        }

        @Override
        public void onVideoEnded() {
            Log.d(TAG, "YTPlayerView: Video ended");
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Log.d(TAG, "YTPlayerView error: " + errorReason);
        }
    };

    /**
     * Callbacks for one video upload: progress as a percentage, then either the new video's ID or
     * an error message.
     */
    public interface OnVideoUploadListener {
        void onSuccess(String videoId);
        void onFail(String error);
        void onProgress(int percent);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if(context instanceof YouTubeOAuthCallback) {
            this.mYouTubeCallback = (YouTubeOAuthCallback)context;
        }

    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUser = ParseUser.getCurrentUser();
        Bundle args = getArguments();
        if(args != null && args.containsKey("objectId")) {
            String id = args.getString("objectId");
            // The pointer carries only the object ID, so its fields cannot be read until the fetch
            // completes.
            mSelectedBuild = ParseBuild.createWithoutData(ParseBuild.class, id);
            mSelectedBuild.fetchIfNeededInBackground(new GetCallback<ParseBuild>() {
                @Override
                public void done(ParseBuild build, ParseException e) {
                    // The fetched object replaces the unfetched pointer, and updateViews then
                    // fills the form. On an error the unfetched pointer is kept, so a later save
                    // still updates the existing build.
                    if(e != null) {
                        e.printStackTrace();
                        return;
                    }
                    mSelectedBuild = build;
                    updateViews();
                }
            });
        }
    }

    /**
     * Tab highlighted in the bottom bar while this form is open.
     */
    @Override protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_build, container, false);
        ButterKnife.bind(this, root);
        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            mBar = activity.getSupportActionBar();
            mBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }

        setupViews();
        return root;
    }

    /**
     * Returns true only when write access to external storage is already granted. Otherwise it
     * asks for it with request code 101 and returns false, and the flow resumes in
     * onRequestPermissionsResult once the user answers.
     */
    private boolean checkPermissions() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 101 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onWriteExternalGranted();
                } else {
                    Log.w(TAG, "Permission (WRITE EXTERNAL STORAGE) denied, boo!");
                }
                return;
            }
        }
    }

    /**
     * On first use, per the PrefUtils flag, shows a notice before going on. OK clears the flag and
     * continues; Cancel leaves the flag set, so the notice appears again next time.
     */
    private void onWriteExternalGranted() {
        boolean showDialog = PrefUtils.isYTFirstTime(getActivity());
        if(showDialog) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.LightThemeDialog)
                    .setTitle("Video upload")
                    .setMessage("Guild Book app will upload selected video to your YouTube channel. For successful video upload " +
                            "you need to setup 'My channel' tab on your YouTube profile page.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            PrefUtils.setYTFirstTime(getActivity(), false);
                            onProceedVideoUpload();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
     * Opens the picker at once when already authorized; otherwise it starts authorization, and the
     * result comes back through onAuthSuccess or onAuthFailed.
     */
    private void onProceedVideoUpload() {
        if(mYouTubeCallback != null) {
            if(mYouTubeCallback.isAuthorized()) {
                pickVideoFromGallery();
            } else {
                mYouTubeCallback.authorize();
            }
        } else {
            Log.e(TAG, "No youtube oauth callback linked to this fragment");
        }
    }

    /**
     * Authorization succeeded, so the upload chain continues with the gallery picker.
     */
    public void onAuthSuccess() {
        pickVideoFromGallery();
    }

    /**
     * Authorization failed; the error text is shown in a short toast and the chain stops there.
     */
    public void onAuthFailed(String error) {
        Utils.showShortToast(getActivity(), "Authorization failed: " + error);
    }

    /**
     * Fills the profile header from the current user, hides the video panel, wires the game title
     * autocomplete and, for a new build only, adds two blank rows to each section.
     */
    private void setupViews() {
        if(mCurrentUser != null) {
            tvFullName.setText(FormatUtils.getFullName(mCurrentUser));
            tvLocation.setText(mCurrentUser.getString("location"));
            tvTimezone.setText(FormatUtils.getTimezoneLabel(mCurrentUser, getActivity()));
            ParseFile avatar = mCurrentUser.getParseFile("avatar");
            if(avatar != null) {
                Picasso.with(getActivity())
                        .load(avatar.getUrl())
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivAvatar);
            }
        }

        // hide video panel if no videos added yet
        videoPanel.setVisibility(View.GONE);

        // set up game title autocomplete adapter
        SimpleCursorAdapter titlesAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.item_dropdown, null, new String[] {"name"},
                new int[] {R.id.text}, 0);
        // For each typed constraint the adapter asks getCursor for matching games and shows the
        // rows it returns.
        titlesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                return getCursor(charSequence);
            }
        });
        // When a suggestion is chosen, the text put into the field is that row's name column.
        titlesAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cur) {
                int index = cur.getColumnIndex("name");
                return cur.getString(index);
            }
        });
        etGameTitle.setAdapter(titlesAdapter);

        // An edited build gets its rows from fillUpCharacteristics once the fetch completes, so
        // blank rows are added only for a new build.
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
     * Expects content shaped like {"name": ..., "gear": [...], "skills": [...], "stats": [...]}. A
     * JSONException skips every step after it, so if "skills" is missing, the name and gear rows
     * are filled but skills and stats stay empty.
     */
    private void updateViews() {
        if(mSelectedBuild != null) {
            ArrayList<String> attachedVideos = mSelectedBuild.getVideos();
            // The video panel is shown only when the build has a video list; a null list keeps it
            // hidden.
            if(attachedVideos != null) {
                for(String videoId : attachedVideos) {
                    addVideoView(videoId);
                }
                videoPanel.setVisibility(View.VISIBLE);
            } else {
                videoPanel.setVisibility(View.GONE);
            }

            etGameTitle.setText(mSelectedBuild.getGame());
            String content = mSelectedBuild.getContent();
            try {
                JSONObject root = new JSONObject(content);
                String name = root.getString("name");
                etName.setText(name);
                mBar.setTitle(name);

                fillUpCharacteristics(root, "gear");
                fillUpCharacteristics(root, "skills");
                fillUpCharacteristics(root, "stats");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addVideoView(String videoId) {

    }

    /**
     * Maps the tag to its container and adds one row for each key/value pair of each object in the
     * array. The position passed on is the object's index, so
     * [{"Helm":"Iron"},{"Boots":"Leather","Ring":"Gold"}] gives three rows with positions 0, 1 and
     * 1. A tag other than the three section names adds nothing.
     */
    private void fillUpCharacteristics(JSONObject root, String tag) throws JSONException {
        if(root != null && tag != null) {

            LinearLayout container = null;
            if(tag.equals("gear")) {
                container = gearContainer;
            } else if(tag.equals("skills")) {
                container = skillsContainer;
            } else if(tag.equals("stats")) {
                container = statsContainer;
            }

            if(container != null) {
                JSONArray gear = root.getJSONArray(tag);
                for(int i=0; i<gear.length(); i++) {
                    JSONObject row = gear.getJSONObject(i);
                    Iterator<String> keys = row.keys();
                    while(keys.hasNext()) {
                        String keyValue   = keys.next();
                        String valueString = row.getString(keyValue);
                        if(keyValue != null && valueString != null) {
                            addBuildValue(container, keyValue, valueString, i);
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds a row already filled with a key and value. Unlike the blank-row overload, it does not
     * touch the position counters or the button lists.
     */
    private void addBuildValue(LinearLayout parent, String key, String value, int position) {
        Activity context = getActivity();
        if(parent != null && context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout child  = (LinearLayout) inflater.inflate(R.layout.item_build_value, parent, false);
            // Appending at the current child count keeps the rows in the same order as the JSON
            // array.
            parent.addView(child, parent.getChildCount());

            EditText tvKey   = (EditText) child.findViewById(R.id.item_build_et1);
            EditText tvValue = (EditText) child.findViewById(R.id.item_build_et2);
            tvKey.setText(key);
            tvValue.setText(value);

            ImageButton deleteBtn = (ImageButton) child.findViewById(R.id.item_build_btn_delete);
            // The group tag holds the container's view ID; the click handler uses it to choose
            // which section to remove the row from.
            deleteBtn.setTag(R.id.button_id, position);
            deleteBtn.setTag(R.id.button_group, parent.getId());
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's parent is taken to be the row, and removeView drops it from the
                    // section. An unknown group ID leaves the row in place.
                    LinearLayout parent = (LinearLayout) view.getParent();
                    ViewGroup group = null;
                    int parentId = (int) view.getTag(R.id.button_group);
                    switch (parentId) {
                        case R.id.build_gear_container:
                            group = gearContainer;
                            break;
                        case R.id.build_stats_container:
                            group = statsContainer;
                            break;
                        case R.id.build_skills_container:
                            group = skillsContainer;
                            break;
                        default:
                            break;
                    }
                    if(group != null && parent != null) {
                        group.removeView(parent);
                    }
                    Log.d(TAG, "onDeleteBtnClick: " + view.getTag(R.id.button_id) + " at " + view.getTag(R.id.button_group));
                }
            });
        }
    }

    /**
     * Returns cursor with all rows from {@link com.belnovo.guildbook.data.GuildBook.GamesTwitch}
     * whose name contains the given constraint.
     * @param constraint text to search for in game names
     * @return matching rows
     */
    public Cursor getCursor(CharSequence constraint) {
        // Substring match: a constraint "ar" becomes "%ar%" and matches any name containing "ar".
        // The text goes in as a selection argument, not into the SQL string.
        String select = "name LIKE ? ";
        String[] selectArgs = new String[] { "%" + constraint + "%" };
        return getActivity().getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI,
                GuildBook.GamesTwitch.DEFAULT_PROJECTION, select, selectArgs, null);
    }

    public void onDeleteVideo() {

    }



    @OnClick(R.id.build_btn_cancel)
    public void onCancel() {
        addVideoView("nCgQDjiotG0");
    }

    /**
     * Entry point of the upload chain. When permission is still missing, checkPermissions has
     * already asked for it and the chain resumes from the permission result.
     */
    @OnClick(R.id.create_build_fab_video)
    public void onUploadVideo() {
        boolean hasPermittedAlready = checkPermissions();
        if(hasPermittedAlready) {
            onWriteExternalGranted();
        }
    }

    /**
     * Asks for any video stored on the device through a chooser; the picked item comes back in
     * onActivityResult under REQUEST_TAKE_GALLERY_VIDEO.
     */
    private void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Select Video"),
                REQUEST_TAKE_GALLERY_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                Uri selectedImageUri = data.getData();

                selectedVideoPath = FileUtils.getPath(getActivity(), selectedImageUri);
                Log.d(TAG, "video: " + selectedVideoPath);

                if(selectedVideoPath != null) {
                    File videoFile = new File(selectedVideoPath);
                    if(mYouTubeCallback != null) {
                        final ProgressDialog pd = new ProgressDialog(getActivity());
                        // The dialog cannot be dismissed by the user, so it stays up until the
                        // upload reports success or failure.
                        pd.setCancelable(false);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setMessage("Uploading...");
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.show();

                        mYouTubeCallback.uploadVideo(videoFile, new CreateBuildFragmentNew.OnVideoUploadListener() {
                            @Override
                            public void onSuccess(String videoId) {
                                // The ID is only kept here; it reaches the build the next time
                                // onSaveBuild runs.
                                mUploadedVideosIds.add(videoId);
                                pd.dismiss();
                            }

                            @Override
                            public void onFail(String error) {
                                Log.e(TAG, "Video upload failed: " + error);
                                pd.dismiss();
                            }

                            @Override
                            public void onProgress(int percent) {
                                // Progress is written straight into the dialog's bar, which runs
                                // from 0 to 100 by default.
                                pd.setProgress(percent);
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Returns all values added to build, ignoring empty rows, but returns an empty array if a row
     * has only one of its two fields filled.
     * @return name/value pairs, null if none were entered, or an empty array if a row is incomplete
     */
    private String[][] collectAllBuildValues(LinearLayout parent) {
        // Null means nothing was entered, while the empty array means a row was incomplete;
        // onSaveBuild checks for the two cases separately.
        String[][] result = null;
        if(parent != null) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            for(int i=0; i<parent.getChildCount(); i++) {
                // Every child is treated as an inflated item_build_value row holding both edit
                // fields.
                LinearLayout child = (LinearLayout) parent.getChildAt(i);
                EditText et0 = (EditText) child.findViewById(R.id.item_build_et1);
                EditText et1 = (EditText) child.findViewById(R.id.item_build_et2);
                // Values are trimmed, so a field holding only spaces counts as empty.
                String name  = et0.getText().toString().trim();
                String value = et1.getText().toString().trim();

                // here in case at least one value is not filled, return an empty array
                if(name.equals("") && !value.equals("") || value.equals("") && !name.equals("")) {
                    Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
                    result = new String[0][];
                    return result;
                }

                // here ignore empty values, except case if array is empty
                if(!name.equals("") || !value.equals("")) {
                    names.add(name);
                    values.add(value);
                }
            }

            // place read values into result array
            if(names.size() > 0) {
                // Rows ("Helm","Iron"), ("",""), ("Ring","Gold") give
                // [["Helm","Iron"],["Ring","Gold"]]; the blank middle row is dropped.
                result = new String[names.size()][2];
                for(int i=0; i < names.size(); i++) {
                    result[i][0] = names.get(i);
                    result[i][1] = values.get(i);
                }
            }
        }
        return result;
    }

    /**
     * Picks the section's position list and button list by container ID; a container other than
     * the three sections gets no row.
     */
    private void addBuildValue(LinearLayout parent) {
        Activity context = getActivity();
        if(parent != null && context != null) {
            ArrayList<Integer> keys = null;
            ArrayList<ImageButton> btns = null;
            switch (parent.getId()) {
                case R.id.build_gear_container:
                    keys = keysGear;
                    btns = btnGears;
                    break;
                case R.id.build_stats_container:
                    keys = keysStats;
                    btns = btnStats;
                    break;
                case R.id.build_skills_container:
                    keys = keysSkills;
                    btns = btnSkills;
                    break;
                default:
                    break;
            }

            if(keys != null && btns != null) {
                // The position is the count of rows ever added here: with two blank rows already
                // added, the next gets 2, even if one of them was deleted.
                int position = keys.size();
                keys.add(position);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout child = (LinearLayout) inflater.inflate(R.layout.item_build_value, parent, false);
                parent.addView(child, parent.getChildCount());

                ImageButton deleteBtn = (ImageButton) child.findViewById(R.id.item_build_btn_delete);
                deleteBtn.setTag(R.id.button_id, position);
                deleteBtn.setTag(R.id.button_group, parent.getId());
                btns.add(deleteBtn);

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout parent = (LinearLayout) view.getParent();
                        ViewGroup group = null;
                        int parentId = (int) view.getTag(R.id.button_group);
                        switch (parentId) {
                            case R.id.build_gear_container:
                                group = gearContainer;
                                break;
                            case R.id.build_stats_container:
                                group = statsContainer;
                                break;
                            case R.id.build_skills_container:
                                group = skillsContainer;
                                break;
                            default:
                                break;
                        }
                        if(group != null && parent != null) {
                            group.removeView(parent);
                        }
                        Log.d(TAG, "onDeleteBtnClick: " + view.getTag(R.id.button_id) + " at " + view.getTag(R.id.button_group));
                    }
                });
            }
        }
    }

    /**
     * Each "add more" button appends one blank row to its own section.
     */
    @OnClick(R.id.build_gear_add_more)
    public void onAddMoreGear() {
        addBuildValue(gearContainer);
    }

    @OnClick(R.id.build_skills_add_more)
    public void onAddMoreSkills() {
        addBuildValue(skillsContainer);
    }

    @OnClick(R.id.build_stats_add_more)
    public void onAddMoreStats() {
        addBuildValue(statsContainer);
    }

    @OnClick(R.id.build_btn_save)
    public void onSaveBuild() {
        if(mCurrentUser == null) {
            Log.e(TAG, "User is not logged in");
            return;
        }

        String name = etName.getText().toString().trim();
        if(name.equals("")) {
            Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
            return;
        }

        String gameTitle = etGameTitle.getText().toString().trim();
        // validateGameTitle needs an exact name match in the games provider, not just non-empty
        // text.
        if(!validateGameTitle()) {
            Utils.showShortToast(getActivity(), R.string.err_fill_all_edit);
            return;
        }

        String[][] gear = collectAllBuildValues(gearContainer);
        String[][] skills = collectAllBuildValues(skillsContainer);
        String[][] stats = collectAllBuildValues(statsContainer);

        // A rejected section comes back as an empty array and stops the save.
        if(gear != null && gear.length == 0 || skills != null && skills.length == 0
                || stats != null && stats.length == 0) {
            return;
        }

        // A section that is empty comes back null. The save goes ahead as long as at least one
        // of the three sections returned rows.
        if(gear == null && skills == null && stats == null) {
            // here user entered empty values
            Utils.showShortToast(getActivity(), R.string.err_fill_one_block);
            return;
        }

        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        // Sections that came back null are passed on as null.
        String content = Utils.generateJsonBuildContent(name, gear, skills, stats);
        pd.setMessage(getText(R.string.saving));
        pd.show();


        // The local variable hides the field: an edited build, even one whose fetch failed, is
        // updated in place, while a new build gets a fresh object each time.
        ParseBuild mSelectedBuild;
        if(this.mSelectedBuild != null) {
            mSelectedBuild = this.mSelectedBuild;
        } else {
            mSelectedBuild = new ParseBuild();
        }
        // User, game and content are overwritten on every save, so the saved build always matches
        // what the form shows.
        mSelectedBuild.setUser(mCurrentUser);
        mSelectedBuild.setGame(gameTitle);
        mSelectedBuild.setContent(content);
        if(!mUploadedVideosIds.isEmpty()) {
            mSelectedBuild.addVideos(mUploadedVideosIds);
        }
        // On success the dialog closes and the form is left through a back press. On failure the
        // error message is shown and the form stays open, so the user can try again.
        mSelectedBuild.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    pd.dismiss();
                    // The fragment may have been detached before the save finishes, so the
                    // activity is checked first.
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.onBackPressed();
                    }
                } else {
                    e.printStackTrace();
                    if(getActivity() != null) {
                        Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                    }
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Returns true only when the trimmed title matches at least one game name exactly. An empty
     * title returns false without a toast; a title with no match shows err_no_correct_game_title.
     */
    private boolean validateGameTitle() {
        boolean valid = false;
        String title = etGameTitle.getText().toString().trim();
        if(!title.equals("")) {
            Cursor c = null;
            Context ctx = getActivity();
            if(ctx != null) {
                c = ctx.getContentResolver().query(GuildBook.GamesTwitch.CONTENT_URI,
                        GuildBook.GamesTwitch.DEFAULT_PROJECTION,
                        "name = ?",
                        new String[] {title},
                        null);
                if(c != null) {
                    // moveToFirst is false on an empty cursor, so no match means invalid; the
                    // cursor is closed right after this check.
                    valid = c.moveToFirst();
                    c.close();
                }
            }
            if(!valid) {
                Utils.showShortToast(getActivity(), R.string.err_no_correct_game_title);
            }
        }
        return valid;
    }




}
