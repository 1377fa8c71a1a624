/*
 * Lets a signing-up user search guilds by name and either join one or skip that step, then
 * finishes the account on Parse and opens MainActivity. Typing a name and searching, by button or
 * keyboard action, starts a cursor loader from DBManager whose rows fill GuildsAdapter. Tapping a
 * row toggles the adapter's selectedItem and swaps the Skip and Submit menu items. Submit runs
 * joinGuild and Skip runs skipJoinAndCreateUser. Each either creates a new user from the fragment
 * arguments or, for a Facebook-linked user, uploads the avatar and saves profile fields on the
 * current user, and isFBUser set in onCreate picks the path. The options menu must exist before a
 * row is tapped, because the tap handler toggles both menu items.
 */
package com.belnovo.guildbook.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.RoundedCornersTransformation;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChooseGuildFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ChooseGuildFragment.class.getSimpleName();
    private GuildsAdapter mAdapter;
    private DBManager dbManager;
    /**
     * One fixed loader id, so every search reuses the same loader instead of adding another.
     */
    private static final int LOADER_ID = 102;

    private MenuItem mItemSubmit;
    private MenuItem mItemSkip;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.choose_guild_et_search)
    EditText etSearch;
    @BindView(R.id.choose_guild_btn_search)
    ImageButton btnSearch;
    @BindView(R.id.choose_guild_lv_guilds)
    ListView lvGuilds;
    @BindView(R.id.choose_guild_tv_empty_view)
    TextView tvEmpty;
    @BindView(R.id.choose_guild_btn_create_guild)
    Button btnNewGuild;

    /**
     * Holds only the chosen guild's objectId; set in joinGuild and read later inside its async
     * callbacks.
     */
    private ParseGuild selectedGuild;
    /**
     * True only when a current user exists and is linked to Facebook; decides which sign-up path
     * both menu actions take.
     */
    private boolean isFBUser = false;

    public ChooseGuildFragment() {
        // Without this, onCreateOptionsMenu never runs and mItemSubmit and mItemSkip stay unset.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any search, since onCreateLoader asks it for the name-query loader.
        dbManager = DBManager.getInstance(getActivity());

        ParseUser currentUser = ParseUser.getCurrentUser();
        // With nobody signed in, isFBUser stays false, so that case takes the create-user path.
        if (currentUser != null && ParseFacebookUtils.isLinked(currentUser)) {
            isFBUser = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_choose_guild, container, false);
        // Fills the @BindView fields and attaches the two @OnClick handlers; every view used below
        // depends on this call.
        ButterKnife.bind(this, root);

        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        // Toolbar setup runs only while a host activity is attached.
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowHomeEnabled(true);
                bar.setHomeAsUpIndicator(R.drawable.ic_back);
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toolbar back arrow behaves exactly like the system back button.
                    getActivity().onBackPressed();
                }
            });
        }

        // The empty view shows whatever status text the search and loader callbacks last set, such
        // as searching or no results.
        lvGuilds.setEmptyView(tvEmpty);

        // The adapter starts with no cursor; rows appear only once a search finishes loading.
        mAdapter = new GuildsAdapter(getActivity(), null, 0, new GuildsAdapter.OnChooseGuildCallback() {
            @Override
            public void onChooseGuild(int position) {
                if (mAdapter != null) {
                    int prevSelectedPosition = mAdapter.selectedItem;
                    Log.d(TAG, "pos = " + position + "; prev = " + prevSelectedPosition);

                    // Tapping the selected row again clears the selection and shows Skip; tapping
                    // any other row moves the selection and shows Submit. Example: selected 2, tap
                    // 2 gives -1 and Skip; tap 4 gives 4 and Submit.
                    if (prevSelectedPosition == position) {
                        mAdapter.selectedItem = -1;
                        // Rebinding every row lets bindView repaint the highlight for the new
                        // selectedItem.
                        mAdapter.notifyDataSetChanged();

                        mItemSkip.setVisible(true);
                        mItemSubmit.setVisible(false);
                    } else {
                        mAdapter.selectedItem = position;
                        mAdapter.notifyDataSetChanged();

                        mItemSkip.setVisible(false);
                        mItemSubmit.setVisible(true);
                    }
                }
            }
        });
        lvGuilds.setAdapter(mAdapter);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard search action starts a search; returning true marks it
                // handled, any other action gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onStartSearch();
                    result = true;
                }
                return result;
            }
        });

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.create_guild, menu);
        // Kept as fields so row taps can switch which one is visible; the start state shows only
        // Skip, matching no selection.
        mItemSubmit = menu.findItem(R.id.action_submit);
        mItemSkip = menu.findItem(R.id.action_skip);
        mItemSubmit.setVisible(false);
        mItemSkip.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; anything else, such as the home arrow, goes to
        // the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_submit) {
            joinGuild();
        } else if (id == R.id.action_skip) {
            skipJoinAndCreateUser();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Finishes sign-up without a guild. A non-Facebook user is created from the fragment arguments
     * with no guild attached. A Facebook user instead has the argument profile saved onto the
     * current account after the avatar upload succeeds. Every path, success or failure, dismisses
     * the progress dialog.
     */
    private void skipJoinAndCreateUser() {
        final ParseClient client = ParseClient.getInstance();
        if (!isFBUser) {
            // Not cancelable, so the user cannot leave mid-request; each branch below must dismiss
            // it itself.
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.signing_up));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Arguments carry the profile from the previous screen; without them sign-up cannot go
            // on and the user is asked to restart.
            Bundle args = getArguments();
            if (args != null) {
                // Passing null as the guild signs the user up without joining one.
                client.createUser(args, null, new ParseClient.SuccessFailCallback() {
                    @Override
                    public void onSuccess() {
                        pd.dismiss();
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void onFail(String errMsg) {
                        pd.dismiss();
                    }
                }, false);
            } else {
                pd.dismiss();
                Log.e(TAG, "No arguments were passed from the previous screen");
                Utils.showShortToast(getActivity(), R.string.err_restart_app);
            }
        } else {
            //Facebook user: save the profile data to the current account
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.signing_up));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Facebook users already have an account, so the current user is updated rather than a
            // new one created.
            final ParseUser user = ParseUser.getCurrentUser();
            final Bundle args = getArguments();
            if (args != null) {
                String filepath = args.getString("profileImagePath");
                // Without an avatar path the dialog just closes and nothing is saved for the
                // Facebook user.
                if (filepath != null) {
                    //save new image
                    final ParseFile avatar = new ParseFile(new File(filepath));
                    // The image is uploaded first so the saved ParseFile can go into the avatar
                    // field; the profile save starts only after the upload succeeds.
                    avatar.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Profile keys read from the arguments: firstName, lastName, age,
                                // gender, timezone, location; getInt gives 0 when age or gender is
                                // missing.
                                user.put("firstName", args.getString("firstName"));
                                user.put("lastName", args.getString("lastName"));
                                user.put("age", args.getInt("age"));
                                user.put("gender", args.getInt("gender"));
                                user.put("timezone", args.getString("timezone"));
                                user.put("avatar", avatar);
                                user.put("location", args.getString("location"));
                                // New profiles are saved as not public.
                                user.put("isPublic", false);
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            pd.dismiss();
                                            startActivity(new Intent(getActivity(), MainActivity.class));
                                            // finish removes this screen, so back from
                                            // MainActivity does not return here.
                                            getActivity().finish();
                                        } else {
                                            pd.dismiss();
                                            e.printStackTrace();
                                            Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                        }
                                    }
                                });
                            } else {
                                pd.dismiss();
                                Log.e(TAG, "Cannot upload avatar image: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            // Progress is only logged, for example "Uploading avatar image:
                            // 40%...".
                            Log.d(TAG, "Uploading avatar image: " + percentDone + "%...");
                        }
                    });
                } else {
                    pd.dismiss();
                }
            } else {
                pd.dismiss();
                Log.e(TAG, "No arguments were passed from the previous screen");
                Utils.showShortToast(getActivity(), R.string.err_restart_app);
            }
        }
    }

    /**
     * Joins the guild selected in the adapter; with no selection it shows a popup and stops.
     * Non-Facebook users are created with the guild attached. Facebook users chain three async
     * steps: avatar upload, profile save, then joinGuildAsMember. Each step starts only when the
     * one before succeeded.
     */
    private void joinGuild() {
        if (mAdapter != null) {
            DBGuild chosenGuild = mAdapter.getSelectedGuild();
            if (chosenGuild == null) {
                Utils.showPopup(getActivity(), R.string.err_no_guild_selected);
            } else {
                // Only the objectId is copied into a new ParseGuild, which is enough to refer to
                // the existing guild.
                selectedGuild = new ParseGuild();
                selectedGuild.setObjectId(chosenGuild.getObjectId());
                // Created-guild id kept in preferences; may be null.
                final String guildObjectId = PrefUtils.getCreatedGuildId(getActivity());

                final ParseClient client = ParseClient.getInstance();
                if (!isFBUser) {
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage(getString(R.string.signing_up));
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();

                    Bundle args = getArguments();
                    if (args != null) {
                        client.createUser(args, selectedGuild, new ParseClient.SuccessFailCallback() {
                            @Override
                            public void onSuccess() {
                                // The leader is added only when an id was stored. Clearing the
                                // stored id afterwards means a later sign-up does not pick it up
                                // again.
                                if (guildObjectId != null) {
                                    client.addLeaderToGuild(guildObjectId, ParseUser.getCurrentUser());
                                }
                                PrefUtils.setCreatedGuildId(getActivity(), null);
                                pd.dismiss();
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }

                            @Override
                            public void onFail(String errMsg) {
                                pd.dismiss();
                            }
                        }, false);
                    } else {
                        pd.dismiss();
                        Log.e(TAG, "No arguments were passed from the previous screen");
                        Utils.showShortToast(getActivity(), R.string.err_restart_app);
                    }
                } else {
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage(getString(R.string.signing_up));
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();

                    final ParseUser user = ParseUser.getCurrentUser();
                    final Bundle args = getArguments();
                    if (args != null) {
                        String filepath = args.getString("profileImagePath");
                        if (filepath != null) {
                            //save new image
                            final ParseFile avatar = new ParseFile(new File(filepath));
                            avatar.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        user.put("firstName", args.getString("firstName"));
                                        user.put("lastName", args.getString("lastName"));
                                        user.put("age", args.getInt("age"));
                                        user.put("gender", args.getInt("gender"));
                                        user.put("timezone", args.getString("timezone"));
                                        user.put("avatar", avatar);
                                        user.put("location", args.getString("location"));
                                        user.put("isPublic", false);
                                        user.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Membership is added only after the profile save
                                                    // succeeded. The dialog is dismissed after either
                                                    // outcome of the join.
                                                    client.joinGuildAsMember(ParseUser.getCurrentUser(), selectedGuild, new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                startActivity(new Intent(getActivity(), MainActivity.class));
                                                                getActivity().finish();
                                                            } else {
                                                                e.printStackTrace();
                                                                Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                                            }
                                                            pd.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    pd.dismiss();
                                                    e.printStackTrace();
                                                    Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                                }
                                            }
                                        });
                                    } else {
                                        pd.dismiss();
                                        Log.e(TAG, "Cannot upload avatar image: " + e.getLocalizedMessage());
                                        e.printStackTrace();
                                        Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                    }
                                }
                            }, new ProgressCallback() {
                                @Override
                                public void done(Integer percentDone) {
                                    Log.d(TAG, "Uploading avatar image: " + percentDone + "%...");
                                }
                            });
                        } else {
                            pd.dismiss();
                        }
                    } else {
                        pd.dismiss();
                        Log.e(TAG, "No arguments were passed from the previous screen");
                        Utils.showShortToast(getActivity(), R.string.err_restart_app);
                    }
                }
            }
        } else {
            Log.e(TAG, "Guild adapter is null");
            Utils.showShortToast(getActivity(), R.string.err_restart_app);
        }
    }

    /**
     * Runs from the search button and the keyboard search action. Blank or whitespace-only text
     * only hides the keyboard. The first search creates the loader; later ones restart it so
     * onCreateLoader reads the current text again.
     */
    @OnClick(R.id.choose_guild_btn_search)
    public void onStartSearch() {
        Utils.hideSoftKeyboard(getActivity(), etSearch);
        if (!etSearch.getText().toString().trim().equals("")) {
            tvEmpty.setText(R.string.searching);
            Loader currentLoader = getLoaderManager().getLoader(LOADER_ID);
            if (currentLoader == null) {
                getLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        }
    }

    @OnClick(R.id.choose_guild_btn_create_guild)
    public void onCreateGuildClick() {
        // Passes the same arguments on, so the create-guild screen also gets the sign-up profile.
        mCallback.showFragment(CreateGuildFragment.class.getName(), getArguments(), true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is read when the loader is created, so each start or restart searches the text
        // present at that moment.
        final String query = etSearch.getText().toString().trim();
        return dbManager.getGuildsWithName(query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor also resets the selection, so new results never keep a stale selectedItem.
        // The empty view changes from searching to no results only when nothing came back.
        mAdapter.swapCursor(data);
        if (data == null || data.getCount() == 0) {
            tvEmpty.setText(R.string.no_results);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader's data goes away, the adapter drops its cursor and the empty view falls
        // back to no results.
        tvEmpty.setText(R.string.no_results);
        mAdapter.swapCursor(null);
    }

    /**
     * Cursor-backed list of guild rows that tracks at most one selected position. Row taps go
     * through the callback, so the fragment decides the new selection.
     */
    public static class GuildsAdapter extends CursorAdapter {

        LayoutInflater mInflater;
        OnChooseGuildCallback mCallback;

        /**
         * Position in the current cursor, or -1 for none; reset whenever the cursor is swapped.
         */
        int selectedItem = -1;

        interface OnChooseGuildCallback {
            void onChooseGuild(int position);
        }

        public GuildsAdapter(Context context, Cursor c, int flags, OnChooseGuildCallback callback) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
            mCallback = callback;
        }

        /**
         * Moves the adapter's cursor to the selected row and builds a DBGuild from it; returns
         * null when nothing is selected.
         */
        public DBGuild getSelectedGuild() {
            DBGuild selectedGuild = null;
            if (selectedItem > -1) {
                mCursor.moveToPosition(selectedItem);
                selectedGuild = new DBGuild(mCursor);
            }
            return selectedGuild;
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // A new cursor can hold different rows, so an old position would point at the wrong
            // guild.
            selectedItem = -1;
            return super.swapCursor(newCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_choose_guild_list, parent, false);
            // The holder gets a position at creation, but bindView overwrites it because recycled
            // views are rebound to other rows.
            ViewHolder holder = new ViewHolder(view, cursor.getPosition(), mCallback);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Updating the position on every bind keeps the click callback reporting the row
            // currently shown.
            holder.mPosition = cursor.getPosition();

            int position = cursor.getPosition();
            DBGuild g = new DBGuild(cursor);

            String profileImage = g.getProfileImage();
            // An image is loaded only when the guild has one; it is rounded, resized to 150 by 150
            // and center-cropped.
            if (profileImage != null) {
                Picasso.with(mContext)
                        .load(profileImage)
                        .transform(new RoundedCornersTransformation(5, 5))
                        .resize(150, 150)
                        .centerCrop()
                        .into(holder.ivGuildImage);
            }
            holder.tvName.setText(FormatUtils.formatGuildNameGameTitle(g));
            holder.tvMembers.setText(FormatUtils.getMembersCountLabel(g.getMembersCount(), mContext));

            // Selected row: dark background with white text; other rows: white background, black
            // name, grey count. Both branches set all three, so a recycled view never keeps the
            // other style.
            if (position == selectedItem) {
                view.setBackgroundResource(R.drawable.dark_grey_rect);
                holder.tvName.setTextColor(Color.WHITE);
                holder.tvMembers.setTextColor(Color.WHITE);
            } else {
                view.setBackgroundResource(R.drawable.white_rect);
                holder.tvName.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.tvMembers.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
        }

        /**
         * Holds one row's views and its current position; the click listener reads mPosition at
         * tap time, not at creation.
         */
        static class ViewHolder {
            @BindView(R.id.item_choose_guild_img)
            ImageView ivGuildImage;
            @BindView(R.id.item_choose_guild_name)
            TextView tvName;
            @BindView(R.id.item_choose_guild_members)
            TextView tvMembers;

            private int mPosition = -1;
            private OnChooseGuildCallback mCallback;

            public ViewHolder(View view, final int position, final OnChooseGuildCallback callback) {
                ButterKnife.bind(this, view);
                mPosition = position;
                mCallback = callback;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while no position is known (-1) or no callback is set.
                        if (mCallback != null && mPosition > -1) {
                            mCallback.onChooseGuild(mPosition);
                        }
                    }
                });
            }
        }
    }
}
