/*
 * Shows an admin screen for one guild, whose object id arrives in the arguments under "objectId".
 * The screen has the guild's name, description and logo, a row per member with a role spinner, and
 * a row per pending join request with accept and reject buttons. onCreateView binds the views,
 * starts a fetch of the guild details and asks the server whether the current user leads the
 * guild. Member and request rows are built only once that answer arrives, because a spinner is
 * enabled only when the user is the leader. Rows come either from the member and request queries
 * or, after recreation, from the lists saved in onSaveInstanceState and restored in
 * onActivityCreated.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParselableUser;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment to show an admin view
 */
public class GuildAdminFragment extends BottomBarDetailsFragment implements FragmentManager.OnBackStackChangedListener {

    /**
     * TAG
     */
    private static final String TAG = GuildAdminFragment.class.getSimpleName();
    /**
     * ButterKnife to title
     */
    @BindView(R.id.guild_title)
    TextView guildTitle;
    /**
     * ButterKnife to description
     */
    @BindView(R.id.guild_description)
    TextView guildDescription;
    @BindView(R.id.btn_edit_details)
    View btnEditDetails;
    @BindView(R.id.members_container)
    LinearLayout membersContainer;
    @BindView(R.id.requests_container)
    LinearLayout requestsContainer;
    /**
     * Shared client used for the leader check, the member and request queries, and role and
     * membership changes.
     */
    private ParseClient mClient;
    /**
     * Guild being administered, first as an id-only pointer built from the arguments, then
     * replaced by the fetched object in loadGuildData. It stays null when no id was passed, which
     * turns off loading, editing and the member queries.
     */
    private ParseGuild mSelectedGuild;
    /**
     * Role of the current user in the guild.
     * 0: Leader
     * 1: Not the leader
     */
    private int mUserRole = 1;
    /**
     * Object ids that already have a member row during one load, so the third member query does
     * not add a second row for them.
     */
    private HashSet<String> usersIds = new HashSet<>();
    /**
     * Count of role-spinner selection events swallowed so far. Events are ignored while it is
     * below totalMembers, so selections made while rows are built do not send role changes.
     */
    private int firedListeners = 0;
    /**
     * Number of initial spinner selection events to ignore, set from the query results or from the
     * size of the restored list.
     */
    private int totalMembers = 0;
    /**
     * Member rows as shown, each holding the role its spinner displays, saved and restored across
     * recreation.
     */
    private ArrayList<ParselableUser> mUsers = new ArrayList<>();
    /**
     * Pending join requests as shown; an accepted or rejected entry is removed from this list.
     */
    private ArrayList<ParselableUser> mRequests = new ArrayList<>();
    /**
     * ButterKnife to logo
     */
    @BindView(R.id.guild_logo)
    ImageView guildLogo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = ParseClient.getInstance();
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("objectId")) {
                // Only an id-only pointer is built here; its fields arrive later from
                // fetchInBackground in loadGuildData.
                mSelectedGuild = ParseObject.createWithoutData(ParseGuild.class, extras.getString("objectId"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are saved so a recreated view can rebuild its rows from them instead of
        // querying the server again.
        outState.putParcelableArrayList("users", mUsers);
        outState.putParcelableArrayList("requests", mRequests);
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_guild;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_guild_admin, container, false);
        ButterKnife.bind(this, result);
        setupBottomBar();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.guild_admin);
            }
        }
        // The details fetch fills only the header. The rows wait for the leader check, because
        // addMemberValue reads mUserRole to decide whether each spinner is enabled.
        loadGuildData();
        // Ask if the user is leader of this Guild
        mClient.isUserLeaderOfGuild(ParseUser.getCurrentUser(), mSelectedGuild, new ParseClient.SuccessFailCallback() {
            @Override
            public void onSuccess() {
                // 0 makes addMemberValue enable every role spinner built by fillUpMembers.
                mUserRole = 0;
                fillUpMembers(savedInstanceState);
            }

            @Override
            public void onFail(String message) {
                Log.e(TAG, message);
                // A failed check is treated like a non-leader: rows are still built, but with
                // spinners disabled.
                mUserRole = 1;
                fillUpMembers(savedInstanceState);
            }
        });
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // fillUpMembers reads these lists when the leader check answers, so the restored
            // copies must replace the empty ones by then.
            if (savedInstanceState.containsKey("users")) {
                mUsers = savedInstanceState.getParcelableArrayList("users");
            }
            if (savedInstanceState.containsKey("requests")) {
                mRequests = savedInstanceState.getParcelableArrayList("requests");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, so back-stack changes
        // refetch details only for a visible fragment.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onPause() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onPause();
    }

    /**
     * With no saved state the rows come from the server; otherwise they are rebuilt from the
     * restored lists without a query. totalMembers is set to the restored member count, so each
     * rebuilt spinner's first selection event is skipped. For example, three restored members mean
     * the first three events only raise firedListeners from 0 to 3.
     */
    private void fillUpMembers(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            loadGuildPeople();
        } else {
            if (mUsers != null) {
                totalMembers = mUsers.size();
                for (ParselableUser pu : mUsers) {
                    addMemberValue(pu);
                }
            }
            if (mRequests != null) {
                for (ParselableUser pu : mRequests) {
                    addRequestValue(pu);
                }
            }
        }
    }

    @OnClick(R.id.btn_edit_details)
    public void showEditGuildDetails() {
        if (mSelectedGuild != null) {
            Bundle extras = new Bundle();
            // Passes the guild id under the same "objectId" key that onCreate reads, so the
            // details screen opens the same guild.
            extras.putString("objectId", mSelectedGuild.getObjectId());
            mCallback.showFragment(GuildAdminDetailsFragment.class.getName(), extras, true);
        }
    }

    private void setupGuildInfoViews() {
        if (mSelectedGuild != null) {
            // Called only with fetched data, since the id-only pointer has no name, description or
            // image to show. The logo is loaded only when a profile image exists.
            guildTitle.setText(FormatUtils.capWords(mSelectedGuild.getName()));
            guildDescription.setText(mSelectedGuild.getDescription());
            ParseFile pf = mSelectedGuild.getProfileImage();
            if (pf != null) {
                Picasso.with(getActivity()).load(pf.getUrl()).resize(150, 150).centerCrop().into(guildLogo);
            }
        }
    }

    /**
     * Appends one member row and returns its role spinner, or returns null when there is no
     * activity or pu is null. The row is tagged with pu so the spinner listener can find its user
     * through the parent view. pu.role is used directly as the spinner position.
     */
    private Spinner addMemberValue(ParselableUser pu) {
        Spinner spinner = null;
        Activity activity = getActivity();
        if (activity != null && pu != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final LinearLayout child = (LinearLayout) inflater.inflate(R.layout.item_member_admin, membersContainer, false);
            child.setTag(pu);
            membersContainer.addView(child, membersContainer.getChildCount());
            TextView userName = (TextView) child.findViewById(R.id.user_name);
            spinner = (Spinner) child.findViewById(R.id.user_role);
            spinner.setEnabled(mUserRole == 0);
            userName.setText(FormatUtils.getFullName(pu));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> statusSpinner, View view, final int position, long l) {
                    // Skip the selections fired while the member list is being filled
                    if (firedListeners < totalMembers) {
                        firedListeners++;
                    } else {
                        // Once the initial events are used up, a selection is a real change: the
                        // user comes from the row's tag, and the item position is sent as the new
                        // role.
                        LinearLayout parent = (LinearLayout) statusSpinner.getParent();
                        if (parent != null) {
                            final ParselableUser user = (ParselableUser) parent.getTag();
                            if (user != null) {
                                ParseUser u = ParseObject.createWithoutData(ParseUser.class, user.objectId);
                                mClient.changeUserRole(u, mSelectedGuild, position, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // The local role is updated only after the save
                                            // succeeds, so a failed save can restore the previous
                                            // value from it.
                                            user.role = position;
                                            Log.d(TAG, "Changed membership for " + FormatUtils.getFullName(user) + " to " + position);
                                        } else {
                                            e.printStackTrace();
                                            // The count is lowered first so that the reverting
                                            // setSelection event is swallowed instead of sending
                                            // another change. With three members, firedListeners
                                            // drops from 3 to 2 and the revert event brings it
                                            // back to 3.
                                            firedListeners--;
                                            statusSpinner.setSelection(user.role);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Setting the initial position raises a selection event, and the firedListeners guard
            // counts it as one of the skipped events.
            spinner.setSelection(pu.role);
        }
        return spinner;
    }

    /**
     * Appends one request row tagged with pu; its accept and reject buttons find their user
     * through that tag on the parent view.
     */
    private void addRequestValue(ParselableUser pu) {
        Activity activity = getActivity();
        if (activity != null && pu != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.item_request_admin, requestsContainer, false);
            parent.setTag(pu);
            requestsContainer.addView(parent, requestsContainer.getChildCount());
            TextView userName = (TextView) parent.findViewById(R.id.user_name);
            Button btnAccept = (Button) parent.findViewById(R.id.btn_accept);
            Button btnReject = (Button) parent.findViewById(R.id.btn_reject);
            userName.setText(FormatUtils.getFullName(pu));
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final LinearLayout parent = (LinearLayout) view.getParent();
                    if (parent != null) {
                        final ParselableUser user = (ParselableUser) parent.getTag();
                        if (user != null) {
                            ParseUser u = ParseObject.createWithoutData(ParseUser.class, user.objectId);
                            mClient.joinGuildAsMember(u, mSelectedGuild, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // After a successful join, the request row and its list
                                        // entry are removed and the user becomes a member row with
                                        // role 2. firedListeners is lowered before the row is
                                        // added so the new spinner's initial event is skipped.
                                        requestsContainer.removeView(parent);
                                        mRequests.remove(user);
                                        user.role = 2;
                                        mUsers.add(user);
                                        firedListeners--;
                                        addMemberValue(user);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout parent = (LinearLayout) view.getParent();
                    if (parent != null) {
                        ParselableUser user = (ParselableUser) parent.getTag();
                        if (user != null) {
                            ParseUser u = ParseObject.createWithoutData(ParseUser.class, user.objectId);
                            // Reject removes the row and the entry at once, since
                            // rejectUserJoinRequest is called with no callback to wait on.
                            requestsContainer.removeView(parent);
                            mRequests.remove(user);
                            mClient.rejectUserJoinRequest(u, mSelectedGuild);
                        }
                    }
                }
            });
        }
    }

    private void loadGuildData() {
        // Skipped when there is no guild or no network connection. If the fetch fails, the header
        // keeps whatever it showed before.
        if (mSelectedGuild != null && Utils.isInternetAvailable(getActivity())) {
            mSelectedGuild.fetchInBackground(new GetCallback<ParseGuild>() {
                @Override
                public void done(ParseGuild parseGuild, ParseException e) {
                    if (e == null) {
                        // The fetched object replaces the pointer, so setupGuildInfoViews and
                        // later calls see its fields.
                        mSelectedGuild = parseGuild;
                        setupGuildInfoViews();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void loadGuildPeople() {
        if (mSelectedGuild != null) {
            // The view is rebuilt on return from the details screen: what the earlier view listed
            // and counted is dropped, or its members would be skipped as already shown.
            usersIds.clear();
            // Clearing happens before the queries so rows from an earlier load are not counted or
            // skipped by the duplicate check.
            mUsers.clear();
            mRequests.clear();
            firedListeners = 0;
            totalMembers = 0;
            // Three callbacks build member rows with roles 0, 1 and 2. The third skips any id
            // already recorded by the others.
            mClient.getAllGuildMembers(mSelectedGuild, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        if (users != null && users.size() > 0) {
                            for (ParseUser user : users) {
                                ParselableUser pu = new ParselableUser(user, 0);
                                mUsers.add(pu);
                                addMemberValue(pu);
                                usersIds.add(user.getObjectId());
                            }
                            // totalMembers grows by each batch, so the initial event of every
                            // spinner in that batch is skipped.
                            totalMembers += users.size();
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            }, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        if (users != null && users.size() > 0) {
                            for (ParseUser user : users) {
                                ParselableUser pu = new ParselableUser(user, 1);
                                mUsers.add(pu);
                                addMemberValue(pu);
                                usersIds.add(user.getObjectId());
                            }
                            totalMembers += users.size();
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            }, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        if (users != null && users.size() > 0) {
                            for (ParseUser user : users) {
                                if (!usersIds.contains(user.getObjectId())) {
                                    ParselableUser pu = new ParselableUser(user, 2);
                                    mUsers.add(pu);
                                    addMemberValue(pu);
                                    usersIds.add(user.getObjectId());
                                }
                            }
                            totalMembers = users.size();
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });
            mClient.getGuildRequests(mSelectedGuild, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        if (users != null && users.size() > 0) {
                            for (ParseUser user : users) {
                                // Requests carry role 2, the value an accepted user is given as a
                                // member.
                                ParselableUser pu = new ParselableUser(user, 2);
                                mRequests.add(pu);
                                addRequestValue(pu);
                            }
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only the guild details are refetched here; member and request rows are not reloaded by this
     * method.
     */
    @Override
    public void onBackStackChanged() {
        // Load data when it gets visible again
        loadGuildData();
    }
}
