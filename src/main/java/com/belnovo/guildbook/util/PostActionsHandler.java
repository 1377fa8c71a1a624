/*
 * Turns taps on a post list row into actions: opening the author's profile, the likes list or the
 * comments screen, showing the share and options dialogs, and carrying out like, unlike, share,
 * hide and mute through the shared ParseClient. Each action first turns the row position into a
 * DBPost through the adapter. It then either shows a fragment through the host activity's
 * FragmentCallback, starts an activity, or makes a Parse call whose callback refreshes that row.
 * The handler is also the callback for the SharePostDialog and PostOptionsDialog it opens, so
 * those dialogs report the same position back here. Which actions work depends on the constructor
 * used: without an adapter most actions do nothing until setAdapter is called, and onComment also
 * needs a Fragment.
 */
package com.belnovo.guildbook.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.belnovo.guildbook.PostDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ui.FragmentCallback;
import com.belnovo.guildbook.ui.NewChatMessageActivity;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.ui.PostLikesFragment;
import com.belnovo.guildbook.ui.PostOptionsDialog;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.ui.ProfileViewSelfFragment;
import com.belnovo.guildbook.ui.SharePostDialog;
import com.belnovo.guildbook.web.ParseClient;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

/**
 * Serves as row click listener, share dialog callback and options dialog callback at once, so
 * every path from the post list ends in one of its methods and works from one adapter position.
 */
public class PostActionsHandler implements PostNMAdapter.ViewHolder.OnPostClickListener, SharePostDialog.SharePostCallback, PostOptionsDialog.PostOptionsCallback {

    /**
     * Request code passed to startActivityForResult in onComment, so the hosting fragment's
     * onActivityResult gets the result from the comments screen under this value.
     */
    public static final int RESULT_CODE_COMMENTS = 105;

    private static final String TAG = PostActionsHandler.class.getSimpleName();

    /**
     * Source of DBPost rows by position and target of notifyItemChanged; null until supplied
     * through the first constructor or setAdapter, and almost every action checks for it.
     */
    private PostNMAdapter mAdapter;
    /**
     * Read once at construction, so a login or logout after that is not seen by this handler.
     */
    private ParseUser mCurrentUser;
    private ParseClient mClient;
    private FragmentActivity mContext;
    /**
     * Optional listener that hears about a successful hide or mute; null means only the local
     * database is updated.
     */
    private PostOptionsCallback mPostOptionsCallback;
    /**
     * Only used by onComment, so that the comments result comes back to this fragment rather than
     * to the activity.
     */
    private Fragment mFragment;

    /**
     * Full setup for a list screen: the adapter is available at once, but onComment still does
     * nothing because no fragment is stored.
     */
    public PostActionsHandler(FragmentActivity context, PostNMAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
        mCurrentUser = ParseUser.getCurrentUser();
        mClient = ParseClient.getInstance();
    }

    /**
     * Leaves the adapter null, so setAdapter must be called before the row actions can do
     * anything.
     */
    public PostActionsHandler(FragmentActivity context) {
        mContext = context;
        mCurrentUser = ParseUser.getCurrentUser();
        mClient = ParseClient.getInstance();
    }

    /**
     * The only constructor that stores a fragment, which onComment needs; the adapter still has to
     * be set through setAdapter.
     */
    public PostActionsHandler(FragmentActivity context, Fragment fragment) {
        mContext = context;
        mCurrentUser = ParseUser.getCurrentUser();
        mClient = ParseClient.getInstance();
        mFragment = fragment;
    }

    /**
     * Registers the listener that onHidePost and onMuteUser notify after the server call succeeds.
     */
    public void setPostOptionsCallback(PostOptionsCallback callback) {
        mPostOptionsCallback = callback;
    }

    /**
     * Can be called after construction, for example once the list adapter exists; each later
     * action reads the adapter current at that moment.
     */
    public void setAdapter(PostNMAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onShareWall(int position) {
        // The type strings "wall", "guild" and "facebook" go to the server with the share entry,
        // and only "facebook" opens the Facebook share dialog afterwards.
        createShareEntry(position, "wall", null, mCurrentUser);
    }

    @Override
    public void onShareGuild(int position, ParseGuild guild) {
        createShareEntry(position, "guild", guild, null);
    }

    @Override
    public void onShareFB(int position) {
        createShareEntry(position, "facebook", null, null);
    }

    @Override
    public void onUserPicClick(int position) {
        // Does nothing unless the host activity implements FragmentCallback, since that is the
        // only way profiles are shown.
        if (mAdapter != null && mContext != null && mContext instanceof FragmentCallback) {
            DBPost post = mAdapter.getPostAt(position);
            DBManager mgr = DBManager.getInstance(mContext);
            // The author is looked up by id in the local database only; if that user is not stored
            // there, the tap has no effect.
            DBUser user = mgr.getUserById(post.getAuthorId());
            if (user != null) {
                // Another user's profile gets that user in the bundle under "extraUser" and true
                // as the third argument; if the ids match, or nobody is logged in, the own profile
                // is shown with no extras.
                if (mCurrentUser != null && !user.getObjectId().equals(mCurrentUser.getObjectId())) {
                    Bundle extra = new Bundle();
                    extra.putParcelable("extraUser", user);
                    ((FragmentCallback) mContext).showFragment(ProfileViewOtherFragment.class.getName(), extra, true);
                } else {
                    ((FragmentCallback) mContext).showFragment(ProfileViewSelfFragment.class.getName(), null, false);
                }
            }
        }
    }

    @Override
    public void onOptionsClick(int position) {
        // Needs both the activity, for the fragment manager, and the adapter, for the author name
        // shown in the dialog.
        if (mContext != null && mAdapter != null) {
            DBPost post = mAdapter.getPostAt(position);
            String userName = post.getAuthorName();
            PostOptionsDialog dialog = new PostOptionsDialog();
            dialog.setCallback(this);
            // The dialog keeps the position and hands it back through onHidePost, onMuteUser or
            // onMessageUser, so the follow-up action works on the same row.
            dialog.setPosition(position);
            dialog.setUsername(userName);
            dialog.show(mContext.getSupportFragmentManager(), PostOptionsDialog.class.getName());
        }
    }

    @Override
    public void onLikesClick(int position) {
        if (mAdapter != null && mContext != null && mContext instanceof FragmentCallback) {
            final DBPost post = mAdapter.getPostAt(position);
            if (post != null) {
                Bundle extra = new Bundle();
                // The likes fragment receives only the post's objectId and has to load the likes
                // itself.
                extra.putString("objectId", post.getObjectId());
                FragmentCallback context = (FragmentCallback) mContext;
                context.showFragment(PostLikesFragment.class.getName(), extra, true);
            }
        }
    }

    @Override
    public void onLike(final int position) {
        // Each of user, adapter and client must be present; otherwise the tap is dropped with no
        // message.
        if (mCurrentUser != null && mAdapter != null && mClient != null) {
            DBPost item = mAdapter.getPostAt(position);
            if (item != null) {
                // Builds a pointer that carries only the objectId, which is enough for the like
                // relation without fetching the post.
                final ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
                if (post != null) {
                    // The position is captured now, so if the list changes while the request runs,
                    // the row refreshed later is whichever one holds that position by then.
                    mClient.setLike(mCurrentUser, post, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The row is refreshed only after a follow-up count query also
                                // succeeds; the count itself is not stored here, and the adapter
                                // redraws from its own data.
                                mClient.getLikesCountForPost(post, new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if (e == null) {
                                            if (mAdapter != null) {
                                                mAdapter.notifyItemChanged(position);
                                            }
                                        } else {
                                            Log.e(TAG, e.getLocalizedMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // A failed save is only logged, and the row keeps its previous
                                // like state on screen.
                                Log.e(TAG, e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onUnlike(final int position) {
        // Mirrors onLike, but removes the like through a DeleteCallback before the same
        // count-then-refresh step.
        if (mCurrentUser != null && mAdapter != null && mClient != null) {
            DBPost item = mAdapter.getPostAt(position);
            if (item != null) {
                final ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
                if (post != null) {
                    mClient.unlike(mCurrentUser, post, new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                mClient.getLikesCountForPost(post, new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if (e == null) {
                                            if (mAdapter != null) {
                                                mAdapter.notifyItemChanged(position);
                                            }
                                        } else {
                                            Log.e(TAG, e.getLocalizedMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // A failed delete is only logged and the row is left as it was.
                                Log.e(TAG, e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onComment(int position) {
        // The bundle names the comments fragment and the position, so PostDetailsActivity knows
        // what to show and the result can be matched to its row.
        Bundle extra = new Bundle();
        extra.putString("fragmentName", PostCommentsFragment.class.getName());
        extra.putInt("position", position);
        if (mAdapter != null) {
            DBPost item = null;
            // A negative position, for example -1, skips the lookup, so nothing is started.
            if (position > -1) {
                item = mAdapter.getPostAt(position);
            }
            if (item != null) {
                ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
                if (post != null) {
                    extra.putString("objectId", post.getObjectId());
                    // Without a stored fragment the bundle is built but no activity is started,
                    // because the result has to be delivered to that fragment.
                    if (mFragment != null) {
                        Intent intent = new Intent(mContext, PostDetailsActivity.class);
                        intent.putExtras(extra);
                        mFragment.startActivityForResult(intent, RESULT_CODE_COMMENTS);
                    }
                }
            }
        }
    }

    @Override
    public void onShare(int position) {
        // The share dialog only appears when the network is reachable; offline the tap is silently
        // ignored.
        if (mContext != null && Utils.isInternetAvailable(mContext)) {
            SharePostDialog dialog = new SharePostDialog();
            dialog.setCallback(this);
            dialog.setPosition(position);
            dialog.show(mContext.getSupportFragmentManager(), SharePostDialog.class.getName());
        }
    }

    /**
     * Saves a share record of the given type on the server, then refreshes the row; for "facebook"
     * it also builds a link share, using the post text as the quote when it is not empty and the
     * post image URL, or else the app link string, as the content URL.
     */
    private void createShareEntry(final int position, final String type, ParseGuild guild, ParseUser userWall) {
        if (mCurrentUser != null && mClient != null && mAdapter != null) {
            DBPost item = null;
            // A negative position leaves item null, so no server call is made.
            if (position > -1) {
                item = mAdapter.getPostAt(position);
            }
            if (item != null) {
                final ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
                if (post != null) {
                    mClient.createShareEntry(mCurrentUser, post, type, guild, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                if (mAdapter != null) {
                                    mAdapter.notifyItemChanged(position);
                                }
                                // The type is compared with equals, so only the exact lower-case
                                // string "facebook" leads to the Facebook dialog.
                                if (mContext != null && type.equals("facebook")) {
                                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                                    if (post.getMsgText() != null && !post.getMsgText().equals("")) {
                                        builder.setQuote(post.getMsgText());
                                    }
                                    ParseFile image = post.getImage();
                                    if (image != null) {
                                        builder.setContentUrl(Uri.parse(image.getUrl()));
                                    } else {
                                        builder.setContentUrl(Uri.parse(mContext.getString(R.string.app_link)));
                                    }
                                    // If the Facebook share dialog cannot be shown, the share
                                    // record has still been saved and the row refreshed, but
                                    // nothing is shown to the user.
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        ShareDialog.show(mContext, builder.build());
                                    }
                                }
                            } else {
                                // Failures are only printed, not sent to Log, and the row is not
                                // refreshed.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onHidePost(final int position) {
        // Asks for confirmation first; nothing is sent to the server unless the positive button is
        // pressed.
        if (mContext != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.sure_hide_post)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // These checks run when OK is pressed, not when the dialog opens, so a
                            // handler that was changed in between uses its current adapter and
                            // client.
                            if (mAdapter != null && mClient != null && mCurrentUser != null) {
                                // Looks up the post at the position captured when the options
                                // dialog was used.
                                DBPost item = mAdapter.getPostAt(position);
                                final DBManager mgr = DBManager.getInstance(mContext);
                                if (item != null) {
                                    ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
                                    // A final copy is needed so the anonymous callback can mark
                                    // this same object as blocked.
                                    final DBPost finalItem = item;
                                    mClient.blockPost(post, mCurrentUser, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // The listener is told about the block before the
                                                // local save, so it runs while the stored post is
                                                // still marked unblocked.
                                                if (mPostOptionsCallback != null) {
                                                    mPostOptionsCallback.onBlock(position);
                                                }
                                                // The local copy is marked blocked only after the
                                                // server accepted the block, so a failed call leaves
                                                // both sides unchanged.
                                                finalItem.setBlocked(true);
                                                mgr.savePost(finalItem);
                                            } else {
                                                Log.e(TAG, "Cannot block post: " + e.getLocalizedMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onMuteUser(final int position) {
        // Same confirm-then-block flow as onHidePost, but it targets the post's author instead of
        // the single post.
        if (mContext != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.sure_mute_user)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mAdapter != null && mClient != null && mCurrentUser != null) {
                                DBPost item = mAdapter.getPostAt(position);
                                final DBManager mgr = DBManager.getInstance(mContext);
                                if (item != null) {
                                    // A pointer holding only the author's objectId is enough for
                                    // the block call and for the local update.
                                    final ParseUser user = ParseUser.createWithoutData(ParseUser.class, item.getAuthorObjectId());
                                    mClient.blockUser(mCurrentUser, user, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                if (mPostOptionsCallback != null) {
                                                    mPostOptionsCallback.onBlock(position);
                                                }
                                                // The local block is keyed on the user pointer and
                                                // runs only after the server call succeeds.
                                                mgr.setUserBlocked(user);
                                            } else {
                                                Log.e(TAG, "Cannot block user: " + e.getLocalizedMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onMessageUser(final int position) {
        // Opens a chat with the post's author, preferring the user stored locally and falling back
        // to a Parse fetch when none is found.
        if (mContext != null && mAdapter != null && mClient != null && mCurrentUser != null) {
            final DBPost item = mAdapter.getPostAt(position);
            final DBManager mgr = DBManager.getInstance(mContext);
            if (item != null) {
                final ParseUser user = ParseUser.createWithoutData(ParseUser.class, item.getAuthorObjectId());
                // A local hit starts the chat at once without any network request.
                DBUser u = mgr.getUserByObjectId(item.getAuthorObjectId());
                if (u != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("extraUser", u);
                    Intent intent = new Intent(mContext, NewChatMessageActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else {
                    // When no local user is found, fetchIfNeededInBackground loads the author from
                    // Parse; the chat then starts from the callback.
                    user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(final ParseUser parseUser, ParseException e) {
                            if (e == null) {
                                if (parseUser != null) {
                                    String avatarUrl = null;
                                    ParseFile avatar = parseUser.getParseFile("avatar");
                                    if (avatar != null) {
                                        avatarUrl = avatar.getUrl();
                                    }
                                    // The user is built from Parse columns with -1 as the first
                                    // argument and the current time in milliseconds as the second;
                                    // it is only passed to the chat screen and not saved through
                                    // DBManager here.
                                    DBUser u = new DBUser(-1l, new Date().getTime(),
                                            parseUser.getInt("age"),
                                            parseUser.getInt("gender"),
                                            parseUser.getObjectId(),
                                            parseUser.getString("firstName"),
                                            parseUser.getString("lastName"),
                                            parseUser.getEmail(),
                                            avatarUrl, parseUser.getString("timezone"), parseUser.getString("location"));
                                    // The qbid value is set separately because the constructor
                                    // takes no parameter for it.
                                    u.setQbId(parseUser.getInt("qbid"));
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("extraUser", u);
                                    Intent intent = new Intent(mContext, NewChatMessageActivity.class);
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else {
                                    // A fetch that succeeds but returns no user is only logged,
                                    // with the objectId that was asked for, and no chat is
                                    // started.
                                    Log.e(TAG, "Cannot fetch user for messaging: no such user - " + user.getObjectId());
                                }
                            } else {
                                Log.e(TAG, "Cannot fetch user for messaging: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Told the row position after a successful hide or mute, so the host can drop or redraw that
     * row; the same callback is used for both cases.
     */
    public interface PostOptionsCallback {
        void onBlock(int position);
    }
}
