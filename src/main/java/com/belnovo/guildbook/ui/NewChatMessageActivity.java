/*
 * Composes a direct chat message to one user. If the launching intent carries a DBUser under
 * "extraUser", the recipient is fixed and shown with name and avatar. Otherwise the screen starts
 * ParseService to fetch the current user's friends and offers an autocomplete over friends stored
 * in the local Users content provider, and picking a suggestion sets the recipient. Sending passes
 * the recipient and the trimmed text to QBService and closes the screen. Cursors produced by
 * filtering are closed in onDestroy.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseService;
import com.belnovo.guildbook.web.QBService;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

public class NewChatMessageActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.auto_username)
    AutoCompleteTextView autoUser;
    @BindView(R.id.et_user_name)
    TextView etUsername;
    @BindView(R.id.et_message)
    EditText etMessage;
    @BindView(R.id.user_avatar)
    ImageView ivAvatar;

    /**
     * The recipient; null until it comes from the intent or a suggestion is picked, and sending
     * refuses while it is null.
     */
    private DBUser mUser;
    /**
     * The most recent cursor returned by the filter, kept so onDestroy can close it.
     */
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat_message);
        ButterKnife.bind(this);

        // toolbar
        setSupportActionBar(mToolbar);
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            // The up button shows a cancel icon, and tapping it goes through onBackPressed so the
            // keyboard is hidden as well.
            bar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("extraUser")){
            mUser = intent.getParcelableExtra("extraUser");
        }

        // With a fixed recipient the autocomplete is hidden and the name is shown as plain text.
        if(mUser != null){
            etUsername.setText(FormatUtils.getFullName(mUser));
            if(mUser.getImageUrl() != null){
                Picasso.with(this).load(mUser.getImageUrl())
                        .resize(150, 150).centerCrop()
                        .placeholder(R.drawable.shadow_bg)
                        .into(ivAvatar);
            }
            autoUser.setVisibility(View.GONE);
            etUsername.setVisibility(View.VISIBLE);
        }else{
            ParseUser currentUser = ParseUser.getCurrentUser();
            Intent update = new Intent(this, ParseService.class);
            // Asks the service for the current user's friends starting at offset 0 with limit -1;
            // the suggestions below come from the local Users table queried in getCursor.
            update.setAction("com.belnovo.guildbook.web.action.GET_FRIENDS");
            update.putExtra("com.belnovo.guildbook.web.extra.SKIP", 0);
            update.putExtra("com.belnovo.guildbook.web.extra.LIMIT", -1);
            update.putExtra("extraUser", currentUser.getObjectId());
            Log.d("friends_list", "oncreate in newchatmessageactivity via action GET FRIENDS");
            startService(update);

            etUsername.setVisibility(View.GONE);
            autoUser.setVisibility(View.VISIBLE);
            // Starts without a cursor. Each typed constraint runs runQuery through the adapter's
            // filter, and the resulting cursor replaces the adapter's previous one.
            final UsernamesCursorAdapter usersAdapter = new UsernamesCursorAdapter(this, null, 0);
            usersAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // The last filter cursor is kept so it can be closed when the screen is
                    // destroyed.
                    mCursor = getCursor(constraint);
                    return mCursor;
                }
            });
            autoUser.setAdapter(usersAdapter);
            autoUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Cursor shown = usersAdapter.getCursor();
                    // Reads the picked row from the adapter's current cursor; the position is
                    // checked against its row count first.
                    if(shown != null && position < shown.getCount()) {
                        shown.moveToPosition(position);
                        // DBUser reads the cursor's current row, so moveToPosition must come
                        // before this.
                        mUser = new DBUser(shown);
                        if(mUser.getImageUrl() != null){
                            Picasso.with(NewChatMessageActivity.this).cancelRequest(ivAvatar);
                            Picasso.with(NewChatMessageActivity.this).load(mUser.getImageUrl())
                                    .resize(150, 150).centerCrop()
                                    .placeholder(R.drawable.shadow_bg)
                                    .into(ivAvatar);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the adapter's cursor, which may be the same one as mCursor,
        // hence the isClosed check below.
        if(autoUser.getAdapter() instanceof CursorAdapter){
            ((CursorAdapter) autoUser.getAdapter()).changeCursor(null);
        }
        if(mCursor != null && !mCursor.isClosed()){
            mCursor.close();
        }
        super.onDestroy();
    }

    private void hideKeyboard(){
        Utils.hideSoftKeyboard(NewChatMessageActivity.this, etMessage);
        Utils.hideSoftKeyboard(NewChatMessageActivity.this, autoUser);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard after the back action, with both text fields passed so whichever one
        // has focus is covered.
        super.onBackPressed();
        hideKeyboard();
    }

    public Cursor getCursor(CharSequence constraint) {
        // Matches friends whose first or last name contains the typed text at any position;
        // isFriend must equal 1.
        final String select = "(firstName LIKE ? OR lastName LIKE ?) AND isFriend =?";
        String[] selectArgs = new String[] {"%" + constraint + "%", "%" + constraint + "%", "1"};
        return getContentResolver().query(GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION, select, selectArgs, null);
    }

    /**
     * convertToString supplies the full name that the autocomplete field shows once a suggestion
     * is picked.
     */
    class UsernamesCursorAdapter extends CursorAdapter implements SimpleCursorAdapter.CursorToStringConverter{

        LayoutInflater mInflater;

        public UsernamesCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.item_dropdown, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each suggestion row displays the user's full name in the dropdown layout's text
            // view.
            DBUser user = new DBUser(cursor);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(FormatUtils.getFullName(user));
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            DBUser user = new DBUser(cursor);
            return FormatUtils.getFullName(user);
        }
    }

    @OnClick(R.id.btn_send)
    public void onSendMessage(){
        if(mUser != null){
            // Trimmed first, so a message made only of whitespace counts as empty.
            String message = etMessage.getText().toString().trim();
            if(!message.equals("")){
                Intent intent = new Intent(NewChatMessageActivity.this, QBService.class);
                intent.setAction("action_send_message_to_user");
                intent.putExtra("extraUser", mUser);
                intent.putExtra("post", message);
                startService(intent);
                // The toast appears as soon as the service is started, not when delivery is
                // confirmed.
                Utils.showShortToast(NewChatMessageActivity.this, "Message was sent");
                finish();
            }else{
                Utils.showShortToast(NewChatMessageActivity.this, "Message cannot be empty");
            }
        }else{
            Utils.showShortToast(NewChatMessageActivity.this, "User is not set");
        }
    }
}
