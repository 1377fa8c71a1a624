/*
 * Shows one saved build in the profile tab. The header shows the signed-in user, and the body
 * shows the build's game, its name, rows of gear, skills and stats, and a YouTube player above a
 * strip of video thumbnails. onCreateView binds the views, puts a fresh player fragment in its
 * container and calls setupViews. setupViews fills the header and starts an asynchronous fetch of
 * the build named by the "objectId" argument. When the fetch returns, the build and its video ids
 * are stored in fields and updateBuildInfoViews draws everything from them. Edit hands the same
 * objectId to another screen, and delete removes any attached video file before the build object.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.util.DeleteFileTask;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.util.VideoThumbWrapper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses setupBottomBar and mCallback from its parent class; the parent handles the bottom bar, and
 * mCallback receives navigation requests.
 */
public class ViewBuildFragment extends BottomBarDetailsFragmentNew {
    private static final String TAG = ViewBuildFragment.class.getSimpleName();

    @BindView(R.id.profile_avatar) ImageView ivAvatar;
    @BindView(R.id.profile_name) TextView tvFullName;
    @BindView(R.id.profile_location) TextView tvLocation;
    @BindView(R.id.profile_timezone) TextView tvTimezone;

    @BindView(R.id.build_tv_name) TextView tvName;
    @BindView(R.id.build_tv_game_title) TextView tvGameTitle;
    @BindView(R.id.build_gear_container) LinearLayout gearContainer;
    @BindView(R.id.build_stats_container) LinearLayout statsContainer;
    @BindView(R.id.build_skills_container) LinearLayout skillsContainer;

    @BindView(R.id.edit_buttons_panel) View editButtonsPanel;

    private ActionBar mBar;

    @BindView(R.id.general_video_panel) LinearLayout videoPanelGeneral;
    @BindView(R.id.video_panel) LinearLayout videoPanel;
    @BindView(R.id.video_panel_large) LinearLayout videoPanelLarge;

    @BindView(R.id.build_btn_edit) Button btnEdit;
    @BindView(R.id.build_btn_delete) Button btnDelete;

    /**
     * Read once in onCreate; the header is filled from this user, never from the build.
     */
    private ParseUser mCurrentUser;
    /**
     * Starts as an object holding only the id from the arguments and is replaced by the fetched
     * object in the callback; edit and delete do nothing while it is null.
     */
    private ParseBuild mBuild;

    /**
     * Id cued in the player and highlighted among the thumbnails; it becomes the first id of the
     * list the first time the panel is drawn and is kept across redraws.
     */
    private String mSelectedVideoId;
    /**
     * Replaced by the fetched build's list, or by an empty list when the build has none.
     */
    private ArrayList<String> mUploadedVideosIds = new ArrayList<>();
    /**
     * Wrappers for the thumbnails now shown; each is released before the list is cleared, both on
     * pause and on every panel redraw.
     */
    private ArrayList<VideoThumbWrapper> thumbs = new ArrayList<>();

    private YouTubePlayerFragment mPlayerFragment;
    /**
     * Set only after the player fragment reports successful initialization; while it is null,
     * updateVideoPanel initializes the fragment instead of cueing.
     */
    private YouTubePlayer mPlayer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = ParseUser.getCurrentUser();
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_build, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        // The cast requires the host to be a VideoActivity; the toolbar title stays blank until
        // the build's name is parsed.
        VideoActivity activity = (VideoActivity) getActivity();
        if (activity != null) {
            mBar = activity.getToolbar();
            mBar.setTitle("");
        }

        // A new player fragment replaces whatever the container holds each time the view is
        // created; commitAllowingStateLoss lets this run even after the host's state was saved.
        mPlayerFragment = YouTubePlayerFragment.newInstance();
        getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_player_container, mPlayerFragment)
                            .commitAllowingStateLoss();

        // Must run after ButterKnife.bind, because it writes into the bound views.
        setupViews();

        return root;
    }

    @Override
    public void onPause() {
        // Thumbnail wrappers are released when the fragment pauses; the thumbnail views stay until
        // the next redraw.
        if (thumbs != null) {
            for (VideoThumbWrapper vw : thumbs) {
                vw.release();
            }
            thumbs.clear();
        }

        super.onPause();
    }

    @OnClick(R.id.build_btn_edit)
    public void showEditScreen() {
        // Opens the create-build screen with this build's objectId, so that screen works on the
        // same object.
        if (mBuild != null) {
            Bundle args = new Bundle();
            args.putString("objectId", mBuild.getObjectId());
            mCallback.showFragment(CreateBuildFragmentNew.class.getName(), args, false);
        }
    }

    @OnClick(R.id.build_btn_delete)
    public void deleteBuild() {
        // Only the positive button starts a delete; cancel just closes the dialog.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_build)
                .setMessage(R.string.sure_delete_build)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mBuild != null) {
                            // Both buttons are disabled before the request so a second confirm
                            // cannot start a second delete; the screen closes after a successful
                            // delete, and the buttons are enabled again after a failed one.
                            btnEdit.setEnabled(false);
                            btnDelete.setEnabled(false);
                            deleteBuildOnServer(mBuild);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Two steps: when the build has a video file, its name goes to DeleteFileTask and the build
     * object is deleted only from onSuccess; without a file the build is deleted at once.
     */
    private void deleteBuildOnServer(final ParseBuild build) {
        if (build != null) {
            ParseFile video = build.getVideo();
            if (video != null) {
                String filename = video.getName();
                new DeleteFileTask() {
                    @Override
                    protected void onSuccess() {
                        deleteBuildAsyncOnServer(build);
                    }
                }.execute(filename);
            } else {
                deleteBuildAsyncOnServer(build);
            }
        }
    }

    private void deleteBuildAsyncOnServer(ParseBuild build) {
        if (build != null) {
            build.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    // The screen goes back only when the delete succeeded; a failure is shown and
                    // the buttons are enabled again.
                    Activity activity = getActivity();
                    // The callback can arrive after the fragment has left its activity; it then
                    // returns without touching any view.
                    if (activity == null) {
                        return;
                    }
                    if (e == null) {
                        Utils.showShortToast(activity, "Deleted");
                        activity.onBackPressed();
                    } else {
                        e.printStackTrace();
                        Utils.showShortToast(activity, "Delete failed");
                        btnEdit.setEnabled(true);
                        btnDelete.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Each callback is empty, so registering this listener on the player changes nothing it shows.
     */
    private YouTubePlayer.PlayerStateChangeListener playerStateListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String s) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
        }
    };

    private YouTubePlayer.OnInitializedListener onPlayerInitListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
            // The player is kept so later redraws can cue directly; cueing here uses the
            // mSelectedVideoId that updateVideoPanel set before calling initialize.
            mPlayer = youTubePlayer;
            mPlayer.setShowFullscreenButton(false);

            if (!wasRestored) {
                mPlayer.setPlayerStateChangeListener(playerStateListener);
                mPlayer.cueVideo(mSelectedVideoId);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            // Only errors the user can resolve get a dialog, with request code 0; other failures
            // leave the player area empty.
            if (result.isUserRecoverableError()) {
                result.getErrorDialog(getActivity(), 0).show();
            }
        }
    };

    private void setupViews() {
        // The header is filled only when a user is signed in, but the build is loaded in either
        // case.
        if (mCurrentUser != null) {
            String fullname = FormatUtils.getFullName(mCurrentUser);
            tvFullName.setText(fullname);
            tvLocation.setText(mCurrentUser.getString("location"));
            String timezone = FormatUtils.getTimezoneLabel(mCurrentUser, getActivity());
            tvTimezone.setText(timezone);

            ParseFile avatar = mCurrentUser.getParseFile("avatar");
            if (avatar != null) {
                // The avatar is scaled to 200 by 200 pixels and center-cropped; without an avatar
                // the image view keeps its layout default.
                Picasso.with(getActivity())
                        .load(avatar.getUrl())
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivAvatar);
            }
        }

        loadBuildObject();
    }

    private void loadBuildObject() {
        Bundle args = getArguments();
        // Without an "objectId" argument nothing is fetched and the build views stay empty.
        if (args != null && args.containsKey("objectId")) {
            Class buildClass = ParseBuild.class;
            String id = args.getString("objectId");
            // createWithoutData gives an object holding just the id; fetchIfNeededInBackground
            // fills it and calls back later.
            mBuild = (ParseBuild) ParseBuild.createWithoutData(buildClass, id);
            mBuild.fetchIfNeededInBackground(new GetCallback<ParseBuild>() {
                @Override
                public void done(ParseBuild build, ParseException e) {
                    if (e == null) {
                        mBuild = build;
                        mUploadedVideosIds = mBuild.getVideos();

                        // A build without videos gives null here; the empty list makes
                        // updateVideoPanel hide both video panels.
                        if (mUploadedVideosIds == null) {
                            mUploadedVideosIds = new ArrayList<>();
                        }

                        updateBuildInfoViews();
                    } else {
                        // On failure the build views keep their empty state and only a log entry
                        // is made.
                        Log.e(TAG, e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateBuildInfoViews() {
        if (mBuild != null) {
            updateVideoPanel();

            tvGameTitle.setText(mBuild.getGame());

            // The content is JSON such as
            // {"name":"Ranger","gear":[{"Helm":"Iron"}],"skills":[],"stats":[]}; the name goes to
            // both the label and the toolbar title.
            String content = mBuild.getContent();
            try {
                JSONObject root = new JSONObject(content);

                String name = root.getString("name");
                tvName.setText(name);
                mBar.setTitle(name);

                // A missing name or section throws, and everything after it is skipped; with no
                // "skills" key, gear rows appear but stats rows do not.
                fillUpCharacteristics(root, "gear");
                fillUpCharacteristics(root, "skills");
                fillUpCharacteristics(root, "stats");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateVideoPanel() {
        // With no ids, both the outer panel and the thumbnail panel are hidden and the player is
        // left as it was.
        if (mUploadedVideosIds == null || mUploadedVideosIds.size() <= 0) {
            videoPanelGeneral.setVisibility(View.GONE);
            videoPanel.setVisibility(View.GONE);
        } else {
            videoPanelGeneral.setVisibility(View.VISIBLE);

            // The first id is chosen only when nothing is selected yet, so a thumbnail click
            // survives the redraw it triggers.
            if (mSelectedVideoId == null && mUploadedVideosIds.size() > 0) {
                mSelectedVideoId = mUploadedVideosIds.get(0);
            }

            if (mSelectedVideoId != null) {
                if (mPlayer != null) {
                    // If cueVideo throws IllegalStateException, the fragment is initialized again,
                    // and its listener stores the new player and cues the selection.
                    try {
                        mPlayer.cueVideo(mSelectedVideoId);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        mPlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", onPlayerInitListener);
                    }
                } else {
                    mPlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", onPlayerInitListener);
                }

                if (mUploadedVideosIds.size() > 0) {
                    videoPanel.setVisibility(View.VISIBLE);

                    // Old thumbnail views are removed and their wrappers released before new ones
                    // are added. With ids [a, b, c] and b clicked, three thumbnails are rebuilt
                    // and only b is marked selected.
                    videoPanel.removeAllViews();
                    for (VideoThumbWrapper vw : thumbs) {
                        vw.release();
                    }
                    thumbs.clear();

                    for (int i = 0; i < mUploadedVideosIds.size(); i++) {
                        String id = mUploadedVideosIds.get(i);

                        addVideoView(id);
                    }
                } else {
                    videoPanel.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Adds one thumbnail at the end of the strip and marks it selected only when its id equals
     * mSelectedVideoId. A click selects this id and redraws the whole panel, which also cues the
     * id in the player.
     */
    private void addVideoView(final String videoId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final VideoThumbWrapper vw = new VideoThumbWrapper(getActivity(), inflater, videoPanel, videoId);
        vw.setOnThumbnailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedVideoId = vw.getVideoId();
                updateVideoPanel();
            }
        });
        videoPanel.addView(vw.getRootView(), videoPanel.getChildCount());
        thumbs.add(vw);

        if (mSelectedVideoId != null) {
            vw.setSelected(mSelectedVideoId.equals(vw.getVideoId()));
        } else {
            vw.setSelected(false);
        }
    }

    /**
     * Only the tags gear, skills and stats map to a container, and any other tag does nothing.
     * Each section is an array of objects, and every key/value pair in every object becomes one
     * row, in the order the keys iterator gives. [{"Helm":"Iron","Boots":"Leather"}] gives two
     * rows. Rows are appended to whatever the container already holds.
     */
    private void fillUpCharacteristics(JSONObject root, String tag) throws JSONException {
        if (root != null && tag != null) {
            LinearLayout container = null;

            if (tag.equals("gear")) {
                container = gearContainer;
            } else if (tag.equals("skills")) {
                container = skillsContainer;
            } else if (tag.equals("stats")) {
                container = statsContainer;
            }

            if (container != null) {
                JSONArray gear = root.getJSONArray(tag);
                for (int i = 0; i < gear.length(); i++) {
                    JSONObject row = gear.getJSONObject(i);

                    Iterator<String> keys = row.keys();
                    while (keys.hasNext()) {
                        String keyValue = keys.next();
                        // getString turns a non-string value such as the number 12 into the text
                        // "12".
                        String valueString = row.getString(keyValue);
                        if (keyValue != null && valueString != null) {
                            addBuildValue(container, keyValue, valueString);
                        }
                    }

                }
            }
        }
    }

    /**
     * Inflates a row with the parent for its layout parameters, then attaches it at the end. The
     * key gets a trailing colon, so ("Helm", "Iron") shows "Helm:" and "Iron". Nothing is added
     * when the fragment has no activity.
     */
    private void addBuildValue(LinearLayout parent, String key, String value) {
        Activity context = getActivity();
        if (parent != null && context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout child = (LinearLayout) inflater.inflate(R.layout.item_build_view_value, parent, false);

            parent.addView(child, parent.getChildCount());

            TextView tvKey = (TextView) child.findViewById(R.id.build_value_name);
            TextView tvValue = (TextView) child.findViewById(R.id.build_value_value);

            tvKey.setText(key + ":");
            tvValue.setText(value);
        }
    }
}
