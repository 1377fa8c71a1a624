/*
 * Shows the user's notifications, read from a content provider, in a list, and reloads the list
 * whenever the provider reports a change while the fragment is resumed. loadData reads every row
 * on a background thread and then installs a fresh adapter. That adapter's listener turns button
 * taps into Parse calls. When a call ends, the row's new type is written both to the provider
 * through setNewType and to the in-memory object, and the row and the one after it are redrawn.
 * The adapter picks one of three row layouts from the type string. Its separator logic depends on
 * the type of the previously bound row, which is why neighbours are redrawn together.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBNotification;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quickblox.chat.model.QBChatDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationsFragment extends BaseFragment {

    public NotificationsFragment() {
    }

    @BindView(R.id.notificationsList) RecyclerView list;
    @BindView(R.id.empty_view) TextView tvEmptyView;

    /**
     * Any change under the notifications URI reloads the whole list. The Handler is tied to the
     * thread that creates the fragment, and onChange is delivered on that thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadData();
        }
    };

    /**
     * Set in onCreate and used later by the adapter listener's friend and invite calls.
     */
    private ParseClient mClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = ParseClient.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        // Fills list and tvEmptyView, which loadData's callbacks rely on, so binding must happen
        // before onResume calls loadData.
        ButterKnife.bind(this, root);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered with notifyForDescendants true, so changes to child URIs also
        // trigger a reload. It is paired with the unregister in onPause, so a paused fragment does
        // not reload.
        getActivity().getContentResolver().registerContentObserver(GuildBook.Notifications.CONTENT_URI, true, mObserver);
        loadData();
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }

    /**
     * Replaced on every loadData. The listener callbacks read this field when they run, so they
     * always act on the newest adapter.
     */
    private NotificationsAdapter mAdapter;

    private void loadData() {
        new AsyncTask<Void, Void, Void>() {
            // Filled on the background thread and read in onPostExecute. It starts empty and is
            // never null.
            ArrayList<DBNotification> data = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading text appears only before the first adapter is set. Later reloads
                // keep showing the old rows until the new adapter replaces them.
                if (list.getAdapter() == null) {
                    tvEmptyView.setText(R.string.loading);
                    tvEmptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A detached fragment has no activity. In that case nothing is queried and the
                // list ends up empty.
                Context context = getActivity();
                if (context != null) {
                    ContentResolver cr = context.getContentResolver();
                    if (cr != null) {
                        // With no selection and no sort order, every notification row is returned
                        // in the provider's default order.
                        Cursor c = cr.query(GuildBook.Notifications.CONTENT_URI, GuildBook.Notifications.DEFAULT_PROJECTION, null, null, null);
                        if (c != null) {
                            // moveToFirst returns false on an empty cursor, so the do-while loop
                            // never reads a row that is not there.
                            if (c.moveToFirst()) {
                                do {
                                    data.add(new DBNotification(c));
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skips all UI work if the fragment was detached while the query ran.
                Activity activity = getActivity();
                if (activity != null) {
                    if (data != null) {
                        // Zero rows replaces the loading text with the no-notifications message
                        // instead of hiding it.
                        if (data.size() > 0) {
                            tvEmptyView.setVisibility(View.GONE);
                        } else {
                            tvEmptyView.setText(R.string.no_notifications);
                            tvEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    mAdapter = new NotificationsAdapter(activity, data, new NotificationsAdapter.ViewHolder.OnNotificationClickListener() {
                        @Override
                        public void onAcceptFriend(final int position) {

                            if (mAdapter != null) {
                                final DBNotification n = mAdapter.getNotification(position);
                                if (n != null) {
                                    // Builds a user pointer from the stored id without fetching
                                    // it. Only the id is needed for the request call.
                                    ParseUser friend = ParseUser.createWithoutData(ParseUser.class, n.getUserId());
                                    mClient.acceptFriendRequest(friend, ParseUser.getCurrentUser(), new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // The type is saved to the provider and mirrored on
                                                // the in-memory object, so the redraw below already
                                                // shows the new state.
                                                setNewType(n, "friend_request_accepted");
                                                n.setType("friend_request_accepted");
                                                mAdapter.notifyItemChanged(position);
                                                // The next row is redrawn too because its separator
                                                // depends on the type of the row before it. For
                                                // example, if row 3 stops being a waiting request,
                                                // row 4 may need to hide its separator.
                                                if (position + 1 < mAdapter.getItemCount())
                                                    mAdapter.notifyItemChanged(position + 1);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onRejectFriend(final int position) {
                            if (mAdapter != null) {
                                final DBNotification n = mAdapter.getNotification(position);
                                if (n != null) {
                                    ParseUser friend = ParseUser.createWithoutData(ParseUser.class, n.getUserId());
                                    mClient.rejectFriendRequest(friend, ParseUser.getCurrentUser(), new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                setNewType(n, "friend_request_rejected");
                                                n.setType("friend_request_rejected");
                                                mAdapter.notifyItemChanged(position);
                                                if (position + 1 < mAdapter.getItemCount())
                                                    mAdapter.notifyItemChanged(position + 1);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void OnNotificationClick(int position) {
                            if (mAdapter != null) {
                                DBNotification n = mAdapter.getNotification(position);
                                if (n != null) {
                                    Intent i = n.getContentIntent(getActivity());
                                    if (i != null) {
                                        // The activity, not the fragment, starts the intent, so
                                        // result code 201 arrives in the activity's
                                        // onActivityResult.
                                        getActivity().startActivityForResult(i, 201);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onInviteUser(final int position) {
                            if (mAdapter != null) {
                                final DBNotification n = mAdapter.getNotification(position);
                                if (n != null) {
                                    String userId = n.getUserId();
                                    String guildId = n.getGuildId();
                                    // A notification missing either the user id or the guild id
                                    // does nothing when its invite button is tapped.
                                    if (userId != null && guildId != null) {
                                        ParseUser user = ParseUser.createWithoutData(ParseUser.class, userId);
                                        ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, guildId);
                                        // While the observer is unregistered, provider writes made
                                        // during the call (the saves and setNewType below) do not
                                        // trigger a reload that would replace mAdapter under the
                                        // pending position. onSuccess and onFail register it
                                        // again, and onProgress does not.
                                        getActivity().getContentResolver().unregisterContentObserver(mObserver);
                                        mClient.addUserToGuildChat(user, guild, new ParseClient.AddUserGuildChatCallback() {
                                            @Override
                                            public void onSuccess(ParseGuild guild, QBChatDialog dialog) {
                                                // The notify calls below are posted with
                                                // runOnUiThread instead of being made directly from
                                                // this callback.
                                                Activity a = getActivity();
                                                if (a != null) {
                                                    DBManager mgr = DBManager.getInstance(a);
                                                    if (guild != null) {
                                                        DBGuild g = new DBGuild(guild);
                                                        // The returned guild and chat dialog are stored
                                                        // locally. Either one may be null, and each is saved
                                                        // only when present.
                                                        mgr.saveDBObject(g);
                                                    }
                                                    if (dialog != null) {
                                                        DBDialog d = new DBDialog(dialog);
                                                        mgr.saveDBObject(d);
                                                    }
                                                    setNewType(n, "chat_join_done");
                                                    n.setType("chat_join_done");
                                                    a.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyItemChanged(position);
                                                            if (position + 1 < mAdapter.getItemCount())
                                                                mAdapter.notifyItemChanged(position + 1);
                                                        }
                                                    });
                                                    a.getContentResolver().registerContentObserver(GuildBook.Notifications.CONTENT_URI, true, mObserver);
                                                }
                                            }

                                            @Override
                                            public void onFail(ParseException e) {
                                                // A failure puts the row back to chat_join_request,
                                                // which re-enables the invite button so the user can
                                                // try again.
                                                setNewType(n, "chat_join_request");
                                                n.setType("chat_join_request");
                                                Activity a = getActivity();
                                                if (a != null) {
                                                    a.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyItemChanged(position);
                                                            if (position + 1 < mAdapter.getItemCount())
                                                                mAdapter.notifyItemChanged(position + 1);
                                                        }
                                                    });
                                                    a.getContentResolver().registerContentObserver(GuildBook.Notifications.CONTENT_URI, true, mObserver);
                                                }
                                            }

                                            @Override
                                            public void onProgress() {
                                                // The progress state makes the invite button show
                                                // the joining label and become disabled, so it
                                                // cannot be tapped again while the call runs.
                                                setNewType(n, "chat_join_progress");
                                                n.setType("chat_join_progress");
                                                Activity a = getActivity();
                                                if (a != null) {
                                                    a.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyItemChanged(position);
                                                            if (position + 1 < mAdapter.getItemCount())
                                                                mAdapter.notifyItemChanged(position + 1);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                    list.setAdapter(mAdapter);
                }
            }
        }.execute();
    }

    /**
     * Changes the type column of the row whose _id matches. The numeric id is turned into a string
     * argument by appending "". It does nothing once the fragment is detached.
     */
    private void setNewType(DBNotification n, String type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        if (getActivity() != null) {
            ContentResolver cr = getActivity().getContentResolver();
            cr.update(GuildBook.Notifications.CONTENT_URI, values, "_id=?", new String[] { n.getId() + ""});
        }
    }

    /**
     * Adapts the list of notifications to rows. The row layout and button state come from each
     * notification's type string.
     */
    public static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

        /**
         * TYPE_FR is for waiting friend requests, TYPE_CHAT for join requests and joins in
         * progress, and TYPE_OTHER for everything else.
         */
        private static final int TYPE_FR = 0;
        private static final int TYPE_OTHER = 1;
        private static final int TYPE_CHAT = 2;

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<DBNotification> mData;
        private ParseUser mCurrentUser;
        /**
         * The type of whichever row was bound last, which is not necessarily the row just above on
         * screen. It is read before being overwritten at the end of onBindViewHolder.
         */
        private String prevType;

        private ViewHolder.OnNotificationClickListener mListener;

        public NotificationsAdapter(Context context, ArrayList<DBNotification> data, ViewHolder.OnNotificationClickListener listener) {
            mData = data;
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            // The current user is captured once. Rows without an avatar of their own show this
            // user's picture.
            mCurrentUser = ParseUser.getCurrentUser();
            mListener = listener;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root;

            // Any view type other than TYPE_OTHER and TYPE_CHAT, which in practice means TYPE_FR,
            // gets the friend-request layout.
            if(viewType == TYPE_OTHER)
                root = mInflater.inflate(R.layout.item_notification, parent, false);
            else if(viewType == TYPE_CHAT)
                root = mInflater.inflate(R.layout.item_notification_chat, parent, false);
            else
                root = mInflater.inflate(R.layout.item_notification_fr, parent, false);

            return new ViewHolder(root, mListener);
        }

        /**
         * Returns null when there is no data or the position is negative or at or past the end, so
         * callers can test instead of catching.
         */
        public DBNotification getNotification(int position) {
            // For example, getAdapterPosition returns -1 while a row is being removed, and that
            // position yields null here.
            return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final DBNotification n = mData.get(position);

            holder.tvText.setText(n.getMessage());

            final String userId = n.getUserId();

            if(holder.tvFriendsHeader != null) {
                // The friend-request header appears only above position 0, and only if that first
                // row is a waiting request.
                if(n.getType().equals("friend_request_waiting") && position == 0)
                    holder.tvFriendsHeader.setVisibility(View.VISIBLE);
                else
                    holder.tvFriendsHeader.setVisibility(View.GONE);
            }

            if(holder.topSeparator != null) {
                // The separator marks where waiting requests end. A row of any other type bound
                // right after a waiting request shows it. Two waiting requests in a row, or a
                // first row, do not.
                if(prevType != null &&
                        prevType.equals("friend_request_waiting") &&
                        !n.getType().equals(prevType))
                    holder.topSeparator.setVisibility(View.VISIBLE);
                else
                    holder.topSeparator.setVisibility(View.GONE);
            }

            // Rows with an avatar show the other user's picture, fetched from Parse if not already
            // loaded. Other rows show the current user's picture. The view is cleared first, and a
            // fetched picture goes in only while the holder still shows this user's row.
            Picasso.with(mContext).cancelRequest(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(null);
            // The tag records which user this holder now shows. The fetch callback compares
            // against it because a recycled holder may have been rebound to another user before
            // the fetch returns.
            holder.ivAvatar.setTag(userId);
            if(n.withAvatar()) {
                ParseUser friend = ParseUser.createWithoutData(ParseUser.class, userId);
                friend.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if(e == null && user != null && user.getObjectId().equals(holder.ivAvatar.getTag())) {
                            ParseFile avatar = user.getParseFile("avatar");
                            if(avatar != null) {
                                // The picture is scaled to 100x100, center-cropped and then made
                                // round before it is set.
                                Picasso.with(mContext).load(avatar.getUrl()).resize(100, 100).centerCrop().transform(new CircleTransform()).into(holder.ivAvatar);
                            }
                        }
                    }
                });
            } else {
                ParseFile avatar = mCurrentUser.getParseFile("avatar");
                if(avatar != null) {
                    Picasso.with(mContext).load(avatar.getUrl()).resize(100, 100).centerCrop().transform(new CircleTransform()).into(holder.ivAvatar);
                }
            }

            String date = FormatUtils.formatPostDate(mContext, n.getTime());
            if(holder.tvDate != null) {
                holder.tvDate.setText(date);
            }

            // Only chat rows have this button. Only a pending request leaves it enabled. The label
            // is set for the request and progress types and is left as it was for any other type.
            if(holder.btnInvite != null) {
                if(n.getType().equals("chat_join_request")) {
                    holder.btnInvite.setText(R.string.add_user);
                } else if(n.getType().equals("chat_join_progress")) {
                    holder.btnInvite.setText(R.string.joining);
                }
                holder.btnInvite.setEnabled(n.getType().equals("chat_join_request"));
            }

            // Must stay the last step so that the separator test above sees the type of the
            // previous row, not the current one.
            prevType = n.getType();
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, "chat_join_progress" maps to TYPE_CHAT, "friend_request_waiting" maps
            // to TYPE_FR, and any other string, such as "chat_join_done", maps to TYPE_OTHER.
            DBNotification n = mData.get(position);
            return n.getType().equals("friend_request_waiting") ?
                    TYPE_FR :
                    n.getType().equals("chat_join_request") || n.getType().equals("chat_join_progress") ?
                            TYPE_CHAT :
                            TYPE_OTHER;
        }

        /**
         * One holder class serves all three layouts. The fields marked nullable are missing from
         * some of the layouts.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.notification_text) TextView tvText;
            @Nullable @BindView(R.id.notif_header_fr) TextView tvFriendsHeader;
            @Nullable @BindView(R.id.notif_top_separator) View topSeparator;
            @Nullable @BindView(R.id.notification_time) TextView tvDate;
            @BindView(R.id.notification_avatar) ImageView ivAvatar;
            @Nullable @BindView(R.id.btnY) Button btnYes;
            @Nullable @BindView(R.id.btnN) Button btnNo;
            @Nullable @BindView(R.id.btnInvite) Button btnInvite;

            OnNotificationClickListener mListener;

            public ViewHolder(View itemView, OnNotificationClickListener listener) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mListener = listener;

                // A whole-row tap is wired only for plain rows. Rows with accept or invite buttons
                // react only to their buttons.
                if(btnYes == null && btnInvite == null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener != null)
                                mListener.OnNotificationClick(getAdapterPosition());
                        }
                    });
                }
            }

            @OnClick(R.id.btnY)
            @Optional public void onAccept() {
                if(mListener != null)
                    mListener.onAcceptFriend(getAdapterPosition());
            }

            @OnClick(R.id.btnN)
            @Optional public void onReject() {
                if(mListener != null)
                    mListener.onRejectFriend(getAdapterPosition());
            }

            @OnClick(R.id.btnInvite)
            @Optional public void onInvite() {
                if(mListener != null)
                    mListener.onInviteUser(getAdapterPosition());
            }

            /**
             * Each method receives the adapter position of the tapped row. The implementer is
             * responsible for checking it.
             */
            public interface OnNotificationClickListener {
                void onAcceptFriend(int position);
                void onRejectFriend(int position);
                void OnNotificationClick(int position);
                void onInviteUser(int position);
            }
        }
    }
}
