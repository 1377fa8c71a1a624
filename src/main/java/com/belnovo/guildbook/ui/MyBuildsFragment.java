/*
 * Shows a profile header and that user's builds, stored as ParseBuild objects. This is either the
 * signed-in user or, when the arguments carry "extraUser", another user, optionally filtered by
 * game. onCreate picks the user; onCreateView binds the views, gets the action bar and calls
 * setupViews, which builds the adapter and chooses between the own-builds UI and the other-user
 * UI. onResume reloads the builds with a Parse query that replaces the adapter data. Rows report
 * clicks back through OnBuildClickListener, which opens VideoActivity with a "fragmentName" extra
 * or deletes a build: its video file first, then the Parse object.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.Game;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.util.DeleteFileTask;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds list
 */
public class MyBuildsFragment extends BottomBarDetailsFragment {

    private static final String TAG = MyBuildsFragment.class.getSimpleName();

    /**
     * Created in setupViews, which runs from onCreateView, so onResume depends on onCreateView
     * having run first.
     */
    private BuildsAdapter mAdapter;

    @BindView(R.id.builds_new_build_panel) View btnNewBuild;
    @BindView(R.id.profile_avatar) ImageView ivAvatar;
    @BindView(R.id.profile_name) TextView tvFullName;
    @BindView(R.id.profile_location) TextView tvLocation;
    @BindView(R.id.profile_timezone) TextView tvTimezone;
    @BindView(R.id.my_builds_list) RecyclerView buildsList;
    @BindView(R.id.empty_view_loader) ProgressBar pbLoader;
    @BindView(R.id.empty_view_text) TextView tvEmptyText;

    /**
     * This is the user whose builds are shown. It is compared by reference with
     * ParseUser.getCurrentUser() to tell the own-builds mode from the other-user mode.
     */
    private ParseUser mCurrentUser;
    private DBUser mDBUser;
    /**
     * Set only in the other-user mode. When null, the query is not filtered by game.
     */
    private Game mGame;

    private ActionBar mBar;

    /**
     * Set in onCreate for the own-builds mode, or after the other user's fetch completes.
     */
    private String mToolbarTitle;

    public MyBuildsFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The presence of "extraUser" alone chooses the other-user mode.
        if (args != null && args.containsKey("extraUser")) {
            mDBUser = args.getParcelable("extraUser");
            // createWithoutData yields an object holding only the objectId. Its fields such as
            // firstName and avatar are loaded later by fetchIfNeededInBackground in setupViews.
            mCurrentUser = ParseObject.createWithoutData(ParseUser.class, mDBUser.getObjectId());
            mGame = args.getParcelable("extraGame");
        } else {
            mCurrentUser = ParseUser.getCurrentUser();
            mToolbarTitle = getString(R.string.my_builds);
        }
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_builds, container, false);
        // Binding must happen before setupViews, which reads the bound fields.
        ButterKnife.bind(this, root);
        setupBottomBar();
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            // mBar can stay null; setupUserInfoViews checks it before setting the title.
            mBar = activity.getSupportActionBar();
        }
        setupViews();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any row left in the edit layout, so rows come back in the normal layout.
        mAdapter.setEditingItem(-1);
        // Runs on every resume, so the list reflects changes made in the activities opened from
        // this screen.
        updateBuilds(0, 0);
    }

    private void setupUserInfoViews() {
        if (mBar != null) mBar.setTitle(mToolbarTitle);
        tvFullName.setText(FormatUtils.getFullName(mCurrentUser));
        tvLocation.setText(mCurrentUser.getString("location"));
        tvTimezone.setText(FormatUtils.getTimezoneLabel(mCurrentUser, getActivity()));
        ParseFile avatar = mCurrentUser.getParseFile("avatar");
        if (avatar != null) {
            // The avatar loads asynchronously, resized to 200x200 and center-cropped. Without an
            // avatar file, ivAvatar keeps whatever the layout set.
            Picasso.with(getActivity()).load(avatar.getUrl())
                    .resize(200, 200)
                    .centerCrop()
                    .into(ivAvatar);
        }
    }

    private void setupViews() {
        mAdapter = new BuildsAdapter(getActivity(), null, new BuildsAdapter.OnBuildClickListener() {
            @Override
            public void onBuildClick(int position) {
                // Both lookups may yield null (no adapter or position past the data), and then the
                // click does nothing.
                if (mAdapter != null) {
                    ParseBuild build = mAdapter.getItem(position);
                    if (build != null) {
                        Bundle args = new Bundle();
                        args.putString("objectId", build.getObjectId());

                        // Own builds open ViewBuildFragment; another user's build opens
                        // ViewOtherBuildFragment with the DBUser added as "extraUser".
                        if (mCurrentUser == ParseUser.getCurrentUser()) {
                            Intent i = new Intent(getActivity(), VideoActivity.class);
                            i.putExtras(args);
                            i.putExtra("fragmentName", ViewBuildFragment.class.getName());
                            startActivity(i);
                        } else {
                            args.putParcelable("extraUser", mDBUser);
                            Intent i = new Intent(getActivity(), VideoActivity.class);
                            i.putExtras(args);
                            i.putExtra("fragmentName", ViewOtherBuildFragment.class.getName());
                            startActivity(i);
                        }
                    }
                }
            }
            @Override
            public void onBuildEdit(int position) {
                if (mAdapter != null) {
                    ParseBuild build = mAdapter.getItem(position);
                    if (build != null) {
                        Bundle args = new Bundle();
                        args.putString("objectId", build.getObjectId());
                        Intent i = new Intent(getActivity(), VideoActivity.class);
                        i.putExtras(args);
                        // This is the same fragment onCreateNewBuild opens, but here an "objectId"
                        // naming the existing build is added.
                        i.putExtra("fragmentName", CreateBuildFragmentNew.class.getName());
                        startActivity(i);
                    }
                }
            }
            @Override
            public void onBuildDelete(final int position) {
                // Only the positive button deletes; the negative button's handler is empty, so it
                // just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_build)
                        .setMessage(R.string.sure_delete_build)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mAdapter != null) {
                                    // The build is fetched before deleteItem removes it, because
                                    // removal shifts later rows down by one index.
                                    deleteBuild(mAdapter.getItem(position));
                                    mAdapter.deleteItem(position);
                                }
                            }})
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }

            @Override
            public void onBuildLongClick(int position) {
                // Only one row is in edit layout at a time. setEditingItem refreshes the previous
                // row back to normal. As with swiping, only the signed-in user's own builds edit.
                if (mCurrentUser == ParseUser.getCurrentUser()) {
                    mAdapter.setEditingItem(position);
                }
            }
        });

        buildsList.setAdapter(mAdapter);
        buildsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The drag flags are 0 and the swipe directions are left and right. A swipe does not
        // remove the row; onSwiped switches it to the edit layout instead, and onMove returning
        // false rules out reordering.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                mAdapter.setEditingItem(viewHolder.getAdapterPosition());
            }
        };

        // Current user does NOT exist
        if (mCurrentUser == null) {
            // With no user, neither the header nor swiping is set up.
            return;
        // Current user exists and he's us
        } else if (mCurrentUser == ParseUser.getCurrentUser()) {
            setupUserInfoViews();
            // Swipe-to-edit is attached only when viewing the signed-in user's own builds.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(buildsList);
        // Current user exists but's not us
        } else {
            // Another user's builds cannot be created from here, so the new-build panel is hidden.
            btnNewBuild.setVisibility(View.GONE);
            mCurrentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    // The fetch can finish after the fragment is detached. getString needs an
                    // attached fragment, so the callback stops early in that case.
                    if (!isAdded()) return;
                    if (e == null) {
                        mCurrentUser = object;
                        // The title is the user_builds_videos string formatted with the fetched
                        // user's firstName.
                        mToolbarTitle = getString(R.string.user_builds_videos, mCurrentUser.getString("firstName"));
                        setupUserInfoViews();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the loader, then asynchronously loads the builds whose "user" is mCurrentUser, plus
     * "game" equal to mGame's name when mGame is set. Both an empty result and an error show the
     * no_builds text, and the loader is hidden in every case. The page and totalItemsCount
     * arguments are not read.
     */
    private void updateBuilds(int page, int totalItemsCount) {
        pbLoader.setVisibility(View.VISIBLE);
        tvEmptyText.setVisibility(View.GONE);
        ParseQuery<ParseBuild> q = ParseQuery.getQuery(ParseBuild.class);
        q.whereEqualTo("user", mCurrentUser);
        if (mGame != null) {
            q.whereEqualTo("game", mGame.getName());
        }
        q.findInBackground(new FindCallback<ParseBuild>() {
            @Override
            public void done(List<ParseBuild> l, ParseException e) {
                if (e == null) {
                    // The returned list replaces the adapter data even when empty, so stale rows
                    // disappear.
                    mAdapter.setData(l);
                    if (l.size() == 0) {
                        tvEmptyText.setText(R.string.no_builds);
                        tvEmptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    e.printStackTrace();
                    tvEmptyText.setText(R.string.no_builds);
                    tvEmptyText.setVisibility(View.VISIBLE);
                }
                pbLoader.setVisibility(View.GONE);
            }
        });
    }

    @OnClick(R.id.builds_create_new_build)
    public void onCreateNewBuild() {
        Intent i = new Intent(getActivity(), VideoActivity.class);
        i.putExtra("fragmentName", CreateBuildFragmentNew.class.getName());
        startActivity(i);
    }

    /**
     * With a video, the Parse object is deleted only from DeleteFileTask.onSuccess, so the record
     * is removed after its file. Without a video, it is deleted directly. A null build is ignored.
     */
    private void deleteBuild(final ParseBuild build) {
        if (build == null) return;
        final ParseFile video = build.getVideo();
        if (video != null) {
            String filename = video.getName();
            new DeleteFileTask(){
                @Override
                protected void onSuccess() {
                    deleteBuildAsyncOnServer(build);
                }
            }.execute(filename);
        } else {
            deleteBuildAsyncOnServer(build);
        }
    }

    private void deleteBuildAsyncOnServer(final ParseBuild build) {
        if (build != null) {
            build.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // A toast confirms success; failures are only printed.
                        Utils.showShortToast(getActivity(), "Deleted");
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * RecyclerView adapter over a list of ParseBuild objects. One row at a time, mEditingItem,
     * uses the edit layout through its own view type.
     */
    public static class BuildsAdapter extends RecyclerView.Adapter<BuildsAdapter.ViewHolder> {

        private Context mContext;
        /**
         * The index of the row shown with the edit layout; -1 means none.
         */
        private int mEditingItem = -1;
        private LayoutInflater mInflater;
        private List<ParseBuild> mData;
        private ParseClient mClient;

        private OnBuildClickListener mListener;

        public BuildsAdapter(Context context, List<ParseBuild> data, OnBuildClickListener listener) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            mClient = ParseClient.getInstance();
            mListener = listener;
        }

        /**
         * Stores the given list itself and redraws every row; null yields an empty list via
         * getItemCount.
         */
        public void setData(List<ParseBuild> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Appends to the stored list in place, e.g. 5 held plus 3 new calls
         * notifyItemRangeInserted(5, 3). With no list yet, it behaves as setData.
         */
        public void addData(List<ParseBuild> data) {
            if (mData == null) {
                setData(data);
            } else {
                int prevSize = mData.size();
                int newSize = data.size();
                mData.addAll(data);
                notifyItemRangeInserted(prevSize, newSize);
            }
        }

        public void deleteItem(int position) {
            // Out-of-range positions are ignored, but the edit row is still cleared.
            if (mData != null && position < mData.size()) {
                mData.remove(position);
                notifyItemRemoved(position);
                // The rows below move up: rebinding them updates the position their clicks report.
                notifyItemRangeChanged(position, mData.size() - position);
            }
            mEditingItem = -1;
        }

        public ParseBuild getItem(int position) {
            // Returns null when there is no data or the position is past the end, which the
            // fragment's callbacks check for.
            return (mData != null && position < mData.size()) ? mData.get(position) : null;
        }

        /**
         * Rebinds both the old and new rows so getItemViewType gives each its layout. E.g. edit
         * row 2, then setEditingItem(5): row 2 returns to normal and row 5 gets the edit layout.
         */
        public void setEditingItem(int position) {
            int prev = mEditingItem;
            mEditingItem = position;
            if (prev > -1) notifyItemChanged(prev);
            notifyItemChanged(position);
        }

        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_EDIT = 1;

        @Override
        public int getItemViewType(int position) {
            return position == mEditingItem ? TYPE_EDIT : TYPE_NORMAL;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root;
            // TYPE_EDIT rows inflate item_build_edit. The edit and delete buttons are bound
            // optionally, so either layout works with the same ViewHolder.
            if (viewType == TYPE_NORMAL) {
                root = mInflater.inflate(R.layout.item_build, parent, false);
            } else {
                root = mInflater.inflate(R.layout.item_build_edit, parent, false);
            }
            ViewHolder holder = new ViewHolder(root);
            // Each holder keeps the fragment's listener so its click handlers can report to it.
            holder.mListener = mListener;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Holders report this stored bind-time position, not a live adapter position, so rows
            // must be rebound whenever their position changes.
            holder.position = position;
            ParseBuild build = getItem(position);
            if (build != null) {
                String name = "";
                try {
                    // Content is JSON and the title comes from its "name". If parsing fails, name
                    // stays empty, so content {"name":"Tank"} with game "X" gives "Tank (X)", but
                    // bad JSON gives " (X)".
                    name = new JSONObject(build.getContent()).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                holder.tvTitle.setText(name + " (" + build.getGame() + ")");
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        /**
         * Row click and long-press are set on the whole item view; edit and delete come from the
         * optional buttons.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {

            int position;
            @BindView(R.id.build_title) TextView tvTitle;
            OnBuildClickListener mListener;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) mListener.onBuildClick(position);
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (mListener != null) mListener.onBuildLongClick(position);
                        // Returning true consumes the long press, so a regular click does not also
                        // fire.
                        return true;
                    }
                });
            }

            @Optional
            @OnClick(R.id.build_btn_edit)
            public void onEdit() {
                if (mListener != null) mListener.onBuildEdit(position);
            }
            @Optional
            @OnClick(R.id.build_btn_delete)
            public void onDelete() {
                if (mListener != null) mListener.onBuildDelete(position);
            }
        }

        /**
         * Every method receives the row's bind-time position from ViewHolder.position.
         */
        public interface OnBuildClickListener {
            void onBuildClick(int position);
            void onBuildEdit(int position);
            void onBuildDelete(int position);
            void onBuildLongClick(int position);
        }

    }

}
