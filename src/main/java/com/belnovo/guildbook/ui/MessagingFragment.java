/*
 * Shows one list with two tabs: chat dialogs read from the Dialogs content URI, and callable
 * friends read from the Users content URI. The current tab is never stored as a flag. It follows
 * from the runtime type of the list adapter: showMessages and onShowCallsTab swap the adapter and
 * then init the matching loader. Search text reaches onCreateLoader as a "search" bundle entry and
 * becomes a LIKE filter, and onLoadFinished ignores results from the loader of the tab that is not
 * shown. The edit action mode turns the dialogs rows into checkbox rows and deletes the checked
 * dialogs through DBManager. A call button stores the chosen user and action in two fields and
 * calls checkCallsAllowed, and onAllowCalls later reads and resets those fields.
 */
package com.belnovo.guildbook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBMessage;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.ChatLoadDialogsEvent;
import com.belnovo.guildbook.ottoevents.HideKeyboardEvent;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseService;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashSet;

/**
 * The fragment is its own callback for both cursor loaders, so every loader callback must tell the
 * two loaders apart by id and compare that id with the current tab.
 */
public class MessagingFragment extends BaseCallFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MessagingFragment.class.getSimpleName();
    /**
     * There is one loader id per tab. Switching tabs never destroys the other loader, so both can
     * live in the LoaderManager at the same time and both can still deliver results.
     */
    private static final int LOADER_MESSAGES_ID = 109;
    private static final int LOADER_CALLS_ID = 110;

    /**
     * The fields bound by ButterKnife are null until ButterKnife.bind runs in onCreateView.
     */
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.empty_view)
    TextView emptyView;
    @BindView(R.id.btn_messages)
    LinearLayout btnMessages;
    @BindView(R.id.btn_calls)
    LinearLayout btnCalls;
    @BindView(R.id.fab_new_message)
    FloatingActionButton fabNewMessage;
    @BindView(R.id.list_messages)
    ListView listMessages;

    private DBManager mManager;
    /**
     * The runtime type of this adapter (DialogsAdapter or CallsAdapter) is what isInDialogsMode
     * reads, so replacing it changes the active tab.
     */
    private MessagingAdapter mAdapter;
    private Toolbar mToolbar;
    /**
     * This is non-null only while the edit action mode is open. onDestroyActionMode clears it, so
     * the next edit tap starts a new mode instead of finishing one.
     */
    private ActionMode mActionMode;
    /**
     * Subscribers on this bus get events only between onResume and onPause.
     */
    private Bus mBus;
    /**
     * This field is set in onCreateOptionsMenu, so it can still be null when a tab is switched
     * before the menu exists. Each use therefore checks it for null.
     */
    private MenuItem mItemEdit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        mManager = DBManager.getInstance(getActivity());
        mBus = GBApplication.getMainBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messaging, container, false);
        // The bind must come before any bound view is touched below.
        ButterKnife.bind(this, root);
        // The toolbar is looked up in the activity's layout, not the fragment's, and may be null.
        // The edit action checks it before starting an action mode.
        mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        etSearch.clearFocus();
        // Set up text change listener for search field
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing on its own never filters; only the search key or the search button does.
                // When the field becomes empty, restarting the current tab's loader with a null
                // bundle makes onCreateLoader build the unfiltered query. If that loader does not
                // exist yet, there is nothing to reset.
                String search = etSearch.getText().toString().trim();
                int loaderId = isInDialogsMode()?LOADER_MESSAGES_ID:LOADER_CALLS_ID;
                Loader loader = getLoaderManager().getLoader(loaderId);
                if (search.equals("") && loader != null) {
                    getLoaderManager().restartLoader(loaderId, null, MessagingFragment.this);
                    Utils.hideSoftKeyboard(getActivity(), etSearch);
                }
            }
        });
        // Set up editor listener for search field
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is consumed. Returning false for any other action
                // leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onStartSearch();
                    handled = true;
                }
                return handled;
            }
        });

        mBus.post(new ChatLoadDialogsEvent());
        // The dialogs tab is made the default every time the view is created.
        showMessages();
        updateFriends();

        // The empty view appears when the adapter has zero rows. Its text is set by the loader
        // callbacks.
        listMessages.setEmptyView(emptyView);
        return root;
    }

    /**
     * Requests a friends refresh from ParseService with skip 0, limit -1 and the current Parse
     * user's object id. Nothing is sent when no Parse user is logged in.
     */
    private void updateFriends() {
        ParseUser pUser = ParseUser.getCurrentUser();
        if (pUser != null) {
            Intent intent = new Intent(getActivity(), ParseService.class);
            intent.setAction("com.belnovo.guildbook.web.action.GET_FRIENDS");
            intent.putExtra("com.belnovo.guildbook.web.extra.SKIP", 0);
            intent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", -1);
            intent.putExtra("extraUser", pUser.getObjectId());
            Log.d("friends_list", "updateFriends in messagingfragment via action GET FRIENDS");
            getActivity().startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Override
    public void onPause() {
        // Unregistering here mirrors the register in onResume, so the bus never holds this
        // fragment while it is paused.
        mBus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onHideKeyboardEvent(HideKeyboardEvent event) {
        Utils.hideSoftKeyboard(getActivity(), etSearch);
    }

    @OnClick(R.id.btn_messages)
    public void onShowMessagesTab() {
        // Tapping the tab that is already active does nothing. Worked through: from the calls tab,
        // showMessages swaps in a DialogsAdapter. Then setText("") fires afterTextChanged, which
        // now picks the messages loader and restarts it unfiltered if it exists, so an old dialog
        // search is cleared.
        if (!isInDialogsMode()) {
            showMessages();
            etSearch.setText("");
            // The edit item is only meaningful for dialogs, so it is shown on this tab and hidden
            // on the calls tab.
            if (mItemEdit!=null) {
                mItemEdit.setVisible(true);
            }
        }
    }

    private void showMessages() {
        btnMessages.setSelected(true);
        btnCalls.setSelected(false);
        fabNewMessage.setImageResource(R.drawable.ic_new_message);
        // The adapter starts with no cursor. initLoader either creates the loader through
        // onCreateLoader or reuses the existing one, and a reused loader can hand over its last
        // cursor right away. That is why the adapter must be set first, because onLoadFinished
        // checks the adapter type.
        mAdapter = new DialogsAdapter(getActivity(), null, 0);
        listMessages.setAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_MESSAGES_ID, null, this);
    }

    @OnClick(R.id.btn_calls)
    public void onShowCallsTab() {
        if (isInDialogsMode()) {
            btnMessages.setSelected(false);
            btnCalls.setSelected(true);
            fabNewMessage.setImageResource(R.drawable.ic_call_group);
            // Setting a CallsAdapter makes isInDialogsMode return false before initLoader runs, so
            // a cursor delivered at once is accepted by onLoadFinished.
            mAdapter = new CallsAdapter(getActivity(), null, 0);
            listMessages.setAdapter(mAdapter);
            getLoaderManager().initLoader(LOADER_CALLS_ID, null, this);
            etSearch.setText("");
            if (mItemEdit!=null) {
                mItemEdit.setVisible(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.messaging_dialogs, menu);
        // The edit item is kept so that tab switches can show or hide it.
        mItemEdit = menu.findItem(R.id.action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                if (mToolbar!=null) {
                    if (mActionMode==null) {
                        // Starting the mode calls onCreateActionMode, which turns on checkbox
                        // rows. The title then starts at a count of zero.
                        mActionMode = mToolbar.startActionMode(mActionModeCallback);
                        updateSelectedItemsTitle(0);
                    } else {
                        mActionMode.finish();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.fab_new_message)
    public void onNewMessage() {
        // On the dialogs tab the button opens a new chat. On the calls tab it opens CallsActivity
        // for a group audio call, with chooseOpponents set.
        if (isInDialogsMode()) {
            Intent i = new Intent(getActivity(), NewChatMessageActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(getActivity(), CallsActivity.class);
            i.setAction("audio_call_group");
            i.putExtra("chooseOpponents", true);
            startActivity(i);
        }
    }

    /**
     * Queries every user row and logs its full name, friend status and qbId with a running index.
     * The cursor is closed after the loop so it is not left open.
     */
    private void checkUsers() {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION, null, null, null);
        if (c!=null) {
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    DBUser u = new DBUser(c);
                    Log.d("friends_list", "#"+i+": "+FormatUtils.getFullName(u)+
                            ", friend = "+u.getFriendStatus()+", qbID = "+u.getQbId());
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    @OnClick(R.id.btn_search)
    public void onStartSearch() {
        Utils.hideSoftKeyboard(getActivity(), etSearch);
        String search = etSearch.getText().toString().trim();
        if (!search.equals("")) {
            if (emptyView!=null) {
                emptyView.setText(getString(R.string.searching));
            }
            Bundle b = new Bundle();
            b.putString("search", search);
            int loaderId = isInDialogsMode()?LOADER_MESSAGES_ID:LOADER_CALLS_ID;
            Loader loader = getLoaderManager().getLoader(loaderId);
            // initLoader on an existing loader would keep its old arguments and ignore the new
            // bundle. So an existing loader must be restarted for the new search to apply.
            if (loader==null) {
                getLoaderManager().initLoader(loaderId, b, this);
            } else {
                getLoaderManager().restartLoader(loaderId, b, this);
            }
        }
    }

    @OnItemClick(R.id.list_messages)
    public void onListItemClick(int position) {
        // Clicks only open chats on the dialogs tab, which also makes the cast to DialogsAdapter
        // hold. A "private" dialog opens PrivateChatFragment and any other non-null type opens
        // GuildChatFragment. A dialog with a null type opens nothing.
        if (mAdapter!=null && isInDialogsMode()) {
            DBDialog dialog = ((DialogsAdapter)mAdapter).getDialog(position);
            if (dialog!=null) {
                Bundle args = new Bundle();
                args.putParcelable("extraDialog", dialog);
                if (dialog.getType()!=null) {
                    if (dialog.getType().equals("private")) {
                        mCallback.showFragment(PrivateChatFragment.class.getName(), args, false);
                    } else {
                        mCallback.showFragment(GuildChatFragment.class.getName(), args, false);
                    }
                }
            }
        }
    }


    //==============================================================================================
    // Show edit mode in toolbar

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Turning selection mode on clears any earlier selection and redraws every row, so the
        // dialogs rows switch to the checkbox layout.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.messaging_dialogs_edit, menu);
            if (mAdapter!=null) {
                mAdapter.setSelectionMode(true);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so there is nothing to update and false is
            // returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {

                case R.id.action_delete:
                    if (mAdapter!=null) {
                        // getSelectedDialogsIds returns the adapter's live set. Finishing the mode
                        // below calls setSelectionMode(false), which clears that set. The copy is
                        // what the manager receives, so the clear cannot empty the ids handed to
                        // it.
                        HashSet<String> ids = mAdapter.getSelectedDialogsIds();
                        HashSet<String> idsCopy = (HashSet<String>) ids.clone();
                        Log.d(TAG, "Delete "+ids.size()+" dialogs");
                        if (mManager!=null) {
                            mManager.deleteChatDialogsAndMessages(idsCopy);
                        }
                    }
                    // Finishing triggers onDestroyActionMode, which resets mActionMode and turns
                    // selection mode off.
                    mActionMode.finish();
                    handled = true;
                    break;

                default:
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if (mAdapter!=null) {
                mAdapter.setSelectionMode(false);
            }
        }
    };

    /**
     * This base adapter holds the inflater and the set of selected dialog ids shared by both tab
     * adapters. Its newView and bindView do nothing; DialogsAdapter and CallsAdapter override
     * them.
     */
    public class MessagingAdapter extends CursorAdapter {
        LayoutInflater mInflater;
        HashSet<String> mSelectedDialogs;
        boolean inSelectionMode = false;

        public MessagingAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
            mSelectedDialogs = new HashSet<>();
        }

        /**
         * Any mode change, on or off, drops the previous selection and rebinds all rows.
         */
        public void setSelectionMode(boolean state) {
            this.inSelectionMode = state;
            mSelectedDialogs.clear();
            notifyDataSetChanged();
        }

        /**
         * Two view types stop the ListView from recycling a normal row where a checkbox row is
         * needed. getItemViewType gives the same type to every row, so the whole list switches
         * layouts at once. For example, with selection on, every row is type 1 and DialogsAdapter
         * inflates item_dialog_selection.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (inSelectionMode?1:0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }

        public HashSet<String> getSelectedDialogsIds() {
            return mSelectedDialogs;
        }
    }

    /**
     * The title shows the number of checked dialogs through the items_selected format string. It
     * does nothing when no action mode is open.
     */
    private void updateSelectedItemsTitle(int count) {
        if (mActionMode!=null) {
            mActionMode.setTitle(getString(R.string.items_selected, count));
        }
    }

    private boolean checkPermissions() {
        boolean granted = false;
        // A value of 0 means the permission is granted. Otherwise the permission is requested with
        // code 101 and false is returned; the user's answer arrives later through the permission
        // result callback.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
        } else {
            granted = true;
        }
        return granted;
    }


    //==============================================================================================
    // Cursor loader for chat history and calls

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Each call first shows the loading text. Then it builds one of the following queries. On
        // the messages tab without a search, it returns the dialogs that are not deleted. On the
        // messages tab with a search, it adds a name LIKE filter. On the calls tab without a
        // search, it returns friends that have a non-zero qbId and are not blocked. On the calls
        // tab with a search, it matches the first or last name. An unknown id returns null.
        if (emptyView!=null) {
            emptyView.setText(getString(R.string.loading));
        }
        CursorLoader loader = null;
        if (id == LOADER_MESSAGES_ID) {
            // A missing bundle or a missing "search" key gives the unfiltered query, which is how
            // a restart with null clears a search.
            if (bundle==null || !bundle.containsKey("search")) {
                loader = new CursorLoader(getActivity(), GuildBook.Dialogs.CONTENT_URI,
                        GuildBook.Dialogs.DEFAULT_PROJECTION, "deleted = 0", null, null);
            } else {
                String search = bundle.getString("search").trim();
                if (!search.equals("")) {
                    loader = new CursorLoader(getActivity(), GuildBook.Dialogs.CONTENT_URI,
                            GuildBook.Dialogs.DEFAULT_PROJECTION,
                            "name LIKE ? AND deleted = 0",
                            new String[]{"%"+search+"%"}, null);
                } else {
                    loader = new CursorLoader(getActivity(), GuildBook.Dialogs.CONTENT_URI,
                            GuildBook.Dialogs.DEFAULT_PROJECTION, "deleted = 0", null, null);
                }
            }
        } else if (id == LOADER_CALLS_ID) {
            if (bundle==null || !bundle.containsKey("search")) {
                loader = new CursorLoader(getActivity(), GuildBook.Users.CONTENT_URI,
                        GuildBook.Users.DEFAULT_PROJECTION,
                        "isFriend=1 AND qbId != 0 AND isBlocked=0", null, null);
            } else {
                String search = bundle.getString("search").trim();
                if (!search.equals("")) {
                    // The same pattern fills both placeholders. For example, "bob" matches rows
                    // whose first name or last name contains bob.
                    loader = new CursorLoader(getActivity(), GuildBook.Users.CONTENT_URI,
                            GuildBook.Users.DEFAULT_PROJECTION,
                            "(firstName LIKE ? OR lastName LIKE ?) AND isFriend=1 AND qbId != 0 AND isBlocked=0",
                            new String[]{"%"+search+"%", "%"+search+"%"}, null);
                } else {
                    loader = new CursorLoader(getActivity(), GuildBook.Users.CONTENT_URI,
                            GuildBook.Users.DEFAULT_PROJECTION,
                            "isFriend=1 AND qbId != 0 AND isBlocked=0", null, null);
                }
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A loader for the hidden tab can still finish, for example when its data changes. Its
        // cursor is not swapped in, because the adapter on screen belongs to the other tab.
        // swapCursor hands the old cursor back instead of closing it, so closing stays with the
        // loader.
        if ((loader.getId() == LOADER_MESSAGES_ID && isInDialogsMode()) ||
                (loader.getId() == LOADER_CALLS_ID && !isInDialogsMode())) {
            mAdapter.swapCursor(cursor);
        }
        if (emptyView!=null) {
            // The empty-view text is only set when the loader that finished matches the current tab.
            if (loader.getId() == LOADER_MESSAGES_ID && isInDialogsMode()) {
                // The empty view is only visible when there are no rows, so its text is blanked
                // whenever the cursor has rows.
                emptyView.setText((cursor!=null && cursor.getCount()>0)?"":"No chat history");
            } else if (loader.getId() == LOADER_CALLS_ID && !isInDialogsMode()) {
                emptyView.setText((cursor!=null && cursor.getCount()>0)?"":getString(R.string.no_friends));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reset cursor is dropped from the adapter, but only if that adapter belongs to this
        // loader's tab, so the list never keeps reading a cursor the loader is about to release.
        if ((loader.getId() == LOADER_MESSAGES_ID && isInDialogsMode()) ||
                (loader.getId() == LOADER_CALLS_ID && !isInDialogsMode())) {
            mAdapter.swapCursor(null);
        }
        if (emptyView!=null) {
            if (loader.getId() == LOADER_MESSAGES_ID) {
                emptyView.setText("No chat history");
            } else if (loader.getId() == LOADER_CALLS_ID) {
                emptyView.setText(getString(R.string.no_friends));
            }
        }
    }

    private boolean isInDialogsMode() {
        // With no adapter yet, the mode counts as dialogs, so early callers pick the messages
        // loader id.
        return (mAdapter!=null?mAdapter instanceof DialogsAdapter:true);
    }

    /**
     * DialogsAdapter binds dialog rows and, in selection mode, wires each row's checkbox to the
     * shared selection set.
     */
    public class DialogsAdapter extends MessagingAdapter {

        private DBManager dbManager;

        public DialogsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            dbManager = DBManager.getInstance(context);
        }

        /**
         * The adapter's cursor is moved to the position and a DBDialog is built from that row. A
         * cursor must already be loaded.
         */
        public DBDialog getDialog(int position) {
            Cursor c = getCursor();
            c.moveToPosition(position);
            DBDialog dialog = new DBDialog(c);
            return dialog;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only the selection layout contains checkbox_dialog. That is why bindView checks the
            // checkbox for null.
            return (getItemViewType(cursor.getPosition())==1?
                    mInflater.inflate(R.layout.item_dialog_selection, parent, false) :
                    mInflater.inflate(R.layout.item_dialog, parent, false));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final DBDialog dialog = new DBDialog(cursor);

            TextView tvName = (TextView) view.findViewById(R.id.tv_group_name);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
            TextView tvLastMsg = (TextView) view.findViewById(R.id.tv_last_message);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_dialog);
            if (checkBox!=null) {
                // Rows are recycled, so the checked state is restored from the set, and the
                // listener is replaced on every bind so it refers to this row's dialog.
                checkBox.setChecked(mSelectedDialogs.contains(dialog.getDialogId()));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            mSelectedDialogs.add(dialog.getDialogId());
                        } else {
                            mSelectedDialogs.remove(dialog.getDialogId());
                        }
                        // The action mode title follows the selection size after every toggle.
                        updateSelectedItemsTitle(mSelectedDialogs.size());
                    }
                });
            }

            if (dialog.getType().equals("group")) {
                tvName.setText(Utils.parseGuildChatName(dialog.getName()));
            } else {
                tvName.setText(dialog.getName());
            }
            // Both branches set the typeface because a recycled row may still carry the previous
            // dialog's style.
            if (dialog.hasUnreadMsgs()) {
                tvName.setTypeface(null, Typeface.BOLD);
            } else {
                tvName.setTypeface(null, Typeface.NORMAL);
            }

            loadLastMsgInfo(dialog, tvLastMsg, tvTime);

            String imageUrl = dialog.getImageUrl();
            ImageView image = (ImageView)view.findViewById(R.id.iv_image);
            // Picasso loads the image at 100 by 100, center-cropped and cut into a circle, showing
            // the placeholder while it loads. A null URL shows the placeholder image directly.
            if(imageUrl!=null) {
                Picasso.with(mContext)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_gallery)
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(image);
            }
            else {
                image.setImageResource(R.drawable.img_gallery);
            }
        }

        /**
         * The text and time are cleared, and a background task then reads the dialog's last
         * message. The token tag handles recycled rows. For example, a row bound for dialog A gets
         * token T1, is rebound for dialog B and gets T2, and when A's task finishes it sees T2,
         * not T1, and drops its result.
         */
        private void loadLastMsgInfo(final DBDialog dialog, final TextView tvText, final TextView tvDate) {
            final Object token = new Object();
            tvText.setTag(token);
            tvText.setText("");
            tvDate.setText("");
            new AsyncTask<Void, Void, Void>() {

                String message;
                Date date;

                @Override
                protected Void doInBackground(Void... voids) {
                    // This runs off the main thread. The fields it fills are read in
                    // onPostExecute, which runs on the main thread.
                    DBMessage msg = dbManager.getLastMessageForDialog(dialog);
                    if (msg!=null) {
                        message = msg.getBody();
                        date = new Date(msg.getDateTime());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (tvText.getTag() != token) {
                        return;
                    }
                    if (message!=null) {
                        // A body that is blank after trimming is shown as "[attachment]".
                        tvText.setText(message.trim().equals("")?"[attachment]":message);
                    }
                    if (date!=null) {
                        tvDate.setText(FormatUtils.formatDialogTime(date));
                    }
                }

            }.execute();
        }
    }


    //==============================================================================================
    // Start call

    private int ACTION_REQUESTED = -1;
    /**
     * Together with ACTION_REQUESTED, this holds the call that is waiting for checkCallsAllowed to
     * pass. A value of -1 means no call is pending.
     */
    private DBUser userSelected = null;

    /**
     * CallsAdapter shows one row per friend with video and audio call buttons. It does not use
     * selection mode.
     */
    public class CallsAdapter extends MessagingAdapter {

        public CallsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        /**
         * The adapter's cursor is moved to the position and a DBUser is built from that row.
         */
        public DBUser getUser(int position) {
            Cursor c = getCursor();
            c.moveToPosition(position);
            DBUser user = new DBUser(c);
            return user;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The same layout is used whatever the selection mode is.
            return mInflater.inflate(R.layout.item_call, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final DBUser user = new DBUser(cursor);

            TextView tvName = (TextView) view.findViewById(R.id.tv_user_name);
            tvName.setText(FormatUtils.getFullName(user));

            ImageButton btnVideoCall = (ImageButton) view.findViewById(R.id.btn_video_call);
            ImageButton btnAudioCall = (ImageButton) view.findViewById(R.id.btn_audio_call);

            btnVideoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userSelected = user;
                    // Code 0 records a video call request for onAllowCalls.
                    ACTION_REQUESTED = 0;
                    checkCallsAllowed();
                }
            });

            btnAudioCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userSelected = user;
                    // Code 1 records a private audio call request for onAllowCalls.
                    ACTION_REQUESTED = 1;
                    checkCallsAllowed();
                }
            });

            String imageUrl = user.getImageUrl();
            ImageView image = (ImageView)view.findViewById(R.id.iv_image);
            if(imageUrl!=null) {
                Picasso.with(mContext)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_gallery)
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(image);
            }
            else {
                image.setImageResource(R.drawable.img_gallery);
            }
        }

    }

    /**
     * The video call passes a single DBUser under "extraUser".
     */
    private void startVideoCall(DBUser user) {
        if (user!=null) {
            Bundle args = new Bundle();
            args.putParcelable("extraUser", user);
            Intent i = new Intent(getActivity(), CallsActivity.class);
            i.setAction("video_call");
            i.putExtras(args);
            startActivity(i);
        }
    }

    /**
     * The audio call passes the user inside a one-element array under the same "extraUser" key,
     * with a different action, so the receiver must expect an array here.
     */
    private void startAudioCall(DBUser user) {
        if (user!=null) {
            DBUser[] users = new DBUser[1];
            users[0] = user;
            Bundle args = new Bundle();
            args.putParcelableArray("extraUser", users);
            Intent i = new Intent(getActivity(), CallsActivity.class);
            i.setAction("audio_call_private");
            i.putExtras(args);
            startActivity(i);
        }
    }

    @Override
    protected void onAllowCalls() {
        if (userSelected!=null) {
            // 0 = video call, 1 = private audio call
            switch (ACTION_REQUESTED) {
                case 0:
                    startVideoCall(userSelected);
                    break;
                case 1:
                    startAudioCall(userSelected);
                    break;
                default:
                    break;
            }
        }
        userSelected = null;
        ACTION_REQUESTED = -1;
    }

}
