/*
 * Shows one group chat. onCreate reads a DBDialog from the fragment arguments and fetches the
 * matching QuickBlox QBChatDialog in the background, and the send button is enabled only once that
 * remote dialog has arrived. onCreateView sets the action bar title, clears the dialog's unread
 * flag in the local database and loads stored messages into a RecyclerView adapter on a background
 * task. While resumed, the fragment listens on the Otto bus for new messages of this dialog and
 * tells QBService which dialog is open. Outgoing text and photos are not posted here but handed to
 * QBService through an intent, and mAttachmentFilepath carries a camera photo path from takePhoto
 * to onActivityResult.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBMessage;
import com.belnovo.guildbook.ottoevents.NewChatMessageEvent;
import com.belnovo.guildbook.util.ChatMessagesAdapter;
import com.belnovo.guildbook.util.ChoosePhotoCallback;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.QBClient;
import com.belnovo.guildbook.web.QBService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class GuildChatFragment extends BottomBarDetailsFragment
        implements ChoosePhotoCallback, ChatOptionsDialog.ChatOptionsCallback {

    private static final String TAG = GuildChatFragment.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera shot.
     */
    private static final int CHOOSE_IMAGE_FILE_FROM_GALLERY = 201;
    private static final int PICK_IMAGE_FILE_FROM_CAMERA = 202;

    /**
     * Local copy of the dialog from the arguments; its dialog id keys the message query, the bus
     * filter and the open-dialog marker in QBService.
     */
    private DBDialog mDialog;
    /**
     * Remote dialog fetched in onCreate; it stays null until that request succeeds, and while it
     * is null sendMessage and the rename dialog do nothing.
     */
    private QBChatDialog mChatDialog;
    private ArrayList<DBMessage> mMessages;

    /**
     * Current QuickBlox user id, read on the background thread and handed to ChatMessagesAdapter;
     * it is -1 until loadMessages has run.
     */
    private int mRecipientId = -1;
    private ChatMessagesAdapter mAdapter;

    private Bus mBus = GBApplication.getMainBus();
    /**
     * Path of the image to attach. takePhoto sets it before the camera starts, because the camera
     * writes to the file named in EXTRA_OUTPUT, and every onActivityResult clears it at the end.
     */
    private String mAttachmentFilepath = null;

    private ActionBar mBar;

    @BindView(R.id.guild_chat_list) RecyclerView listMessages;
    @BindView(R.id.et_new_message) EditText etMessage;
    @BindView(R.id.btn_send) ImageButton btnSend;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Without an "extraDialog" argument mDialog stays null, so the title is empty, no messages
        // load and nothing here enables the send button.
        if (args != null && args.containsKey("extraDialog")) {
            mDialog = args.getParcelable("extraDialog");
            if (mDialog != null) {
                QBRestChatService.getChatDialogById(mDialog.getDialogId()).
                        performAsync(new QBEntityCallback<QBChatDialog>() {
                            @Override
                            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                                mChatDialog = qbChatDialog;
                                // The callback may arrive before onCreateView has bound btnSend;
                                // in that case onCreateView enables the button itself once
                                // mChatDialog is set.
                                if (btnSend != null) {
                                    btnSend.setEnabled(true);
                                }
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                // On failure mChatDialog stays null, so sending and renaming stay
                                // unavailable for this fragment instance.
                                Log.e(TAG, "Cannot fetch qb chat dialog: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        });
            }
        }
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_chat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guild_chat, container, false);
        // Binding must come before loadMessages and the button check below, because both use the
        // bound views.
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            mBar = activity.getSupportActionBar();
            if (mBar != null) {
                if (mDialog != null) {
                    // Stored names are shown through Utils.parseGuildChatName; onSave stores names
                    // built by Utils.getGuildChatName.
                    mBar.setTitle(Utils.parseGuildChatName(mDialog.getName()));
                } else {
                    mBar.setTitle("");
                }
            }
        }

        // Opening the chat marks the dialog as read and saves that flag to the local database.
        if (mDialog != null) {
            DBManager mgr = DBManager.getInstance(getActivity());
            mDialog.setHasUnreadMsgs(false);
            mgr.saveDBObject(mDialog);
        }

        loadMessages();

        // Covers the case where the remote dialog arrived before the view existed and the callback
        // found btnSend null.
        if (mChatDialog != null) {
            btnSend.setEnabled(true);
        }

        QBService.resetPendingMsgsNotifications();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onPause, so onNewChatMessage receives events only while the
        // fragment is resumed.
        mBus.register(this);
        if (mDialog != null) {
            // Lets QBService know which dialog is on screen; onPause sets it back to null.
            QBService.setCurrentOpenedDialogId(mDialog.getDialogId());
        }
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        QBService.setCurrentOpenedDialogId(null);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_screen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens the rename dialog; the item is still passed to the superclass, which
        // gives the return value.
        if (item.getItemId() == R.id.action_edit) {
            showEditChatNameDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btn_send)
    public void onSendMessage() {
        Utils.hideSoftKeyboard(getActivity(), etMessage);
        // The text is trimmed before the check, so input made only of spaces counts as empty and
        // is rejected with a toast.
        String text = etMessage.getText().toString().trim();
        if (text.equals("")) {
            Utils.showShortToast(getActivity(), "Message cannot be empty");
        } else {
            sendMessage(text, null);
            etMessage.setText("");
        }
    }

    private void showEditChatNameDialog() {
        // Does nothing until the remote dialog has been fetched; the current name is shown through
        // parseGuildChatName, and the new name comes back through onSave.
        if (mChatDialog != null) {
            ChatOptionsDialog dialog = new ChatOptionsDialog();
            dialog.setContext(this);
            dialog.setPrevName(Utils.parseGuildChatName(mChatDialog.getName()));
            dialog.show(getFragmentManager(), ChatOptionsDialog.class.getSimpleName());
        }
    }

    private void sendMessage(String text, String attachment) {
        // Sending goes through QBService with the action "action_send_group_message"; the text and
        // an optional attachment path travel as extras.
        if (mChatDialog != null) {
            Intent i = new Intent(getActivity(), QBService.class);
            i.putExtra("extraDialog", mChatDialog);
            i.putExtra("post", text);
            if (attachment != null) {
                i.putExtra("extraAttach", attachment);
            }
            i.setAction("action_send_group_message");
            getActivity().startService(i);
        }
    }

    @OnClick(R.id.btn_attachment)
    public void sendAttachment() {
        choosePhotoFromCameraOrGallery();
    }

    @Override
    protected void showChoosePhotoDialog(boolean viaTransaction) {
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        dialog.setContext(this);
        if (viaTransaction) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            ft.commitAllowingStateLoss();
        } else {
            dialog.show(getFragmentManager(), ChoosePhotoDialog.class.getSimpleName());
        }
    }

    private void loadMessages() {
        if (mDialog != null) {
            // Reads stored messages off the main thread, then builds the adapter back on the main
            // thread in onPostExecute.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // getActivity returns null once the fragment is detached; then nothing is
                    // queried and no adapter is built.
                    Context context = getActivity();
                    if (context != null) {
                        ContentResolver cr = context.getContentResolver();
                        // The dialog id is bound as the LIKE argument, and sorting by dateTime
                        // ascending puts the newest message last.
                        Cursor c = cr.query(GuildBook.Messages.CONTENT_URI,
                                GuildBook.Messages.DEFAULT_PROJECTION,
                                "dialogId LIKE ?",
                                new String[]{mDialog.getDialogId()},
                                "dateTime ASC");

                        if (c != null) {
                            // A fresh list replaces any earlier one; an empty cursor still gives
                            // an empty, non-null list, so a chat with no messages still gets an
                            // adapter.
                            mMessages = new ArrayList<>();
                            if (c.moveToFirst()) {
                                do {
                                    DBMessage msg = new DBMessage(c);
                                    mMessages.add(msg);
                                    Log.d(TAG, "msg: " + msg.getBody() + " [" + msg.getAttachment() + "]");
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                    }

                    // The user id is needed only when an adapter will be built.
                    if (mMessages != null) {
                        QBClient client = QBClient.getInstance();
                        mRecipientId = client.getCurrentUserId();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mMessages != null) {
                        // The adapter gets the current user id together with the messages.
                        mAdapter = new ChatMessagesAdapter(getActivity(), mRecipientId, mMessages);
                        listMessages.setAdapter(mAdapter);
                        listMessages.setLayoutManager(new LinearLayoutManager(getActivity()));
                        // Scrolls to the last index, which holds the newest message given the
                        // ascending sort.
                        listMessages.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            }.execute();
        }
    }

    @Subscribe
    public void onNewChatMessage(NewChatMessageEvent event) {
        // Events that arrive before loadMessages has built the adapter are dropped.
        if (event != null && mAdapter != null) {
            DBMessage msg = event.getMessage();

            // Only messages for the dialog shown here are added; events for other dialogs are
            // ignored.
            if (mDialog != null && mDialog.getDialogId().equals(msg.getDialogId())) {
                // An attachment-only message has an empty body. The attachment value is copied
                // into the body unless it is empty or the literal string "null".
                if (msg.getBody().equals("") && msg.getAttachment() != null
                        && !msg.getAttachment().equals("null")
                        && !msg.getAttachment().equals("")) {
                    msg.setBody(msg.getAttachment());
                }
                mAdapter.addItem(msg);
                listMessages.scrollToPosition(mAdapter.getItemCount() - 1);
                // The message was seen on screen, so the dialog is kept marked as read.
                DBManager mgr = DBManager.getInstance(getActivity());
                mDialog.setHasUnreadMsgs(false);
                mgr.saveDBObject(mDialog);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled or failed result sends nothing, but the path is still cleared at the end.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_IMAGE_FILE_FROM_GALLERY) {
                // Any path left from an earlier takePhoto is dropped before the gallery result is
                // read.
                mAttachmentFilepath = null;
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // FileUtils.getPath turns the content Uri into a file path, which is sent as
                    // the attachment.
                    mAttachmentFilepath = FileUtils.getPath(getActivity(), uri);
                    Log.d(TAG, "File from gallery: " + mAttachmentFilepath);
                }
            } else if (requestCode == PICK_IMAGE_FILE_FROM_CAMERA) {
                // For the camera, the path was stored by takePhoto and the result intent is not
                // read.
                Log.d(TAG, "Image from camera: " + mAttachmentFilepath);
                Utils.galleryAddPic(mAttachmentFilepath, getActivity());
            }
            if (mAttachmentFilepath != null) {
                // An attachment goes out as a message with empty text.
                sendMessage("", mAttachmentFilepath);
            }
        }
        // Clearing here stops a stale path from being attached to a later result.
        mAttachmentFilepath = null;
    }

    @Override
    public void pickPhoto() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY asks pickers to offer only content already on the device.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_photo));
        startActivityForResult(chooserIntent, CHOOSE_IMAGE_FILE_FROM_GALLERY);
    }

    @Override
    public void takePhoto() {
        try {
            // Photos go to the public DCIM directory; mkdirs creates it if it is missing, and its
            // result is not checked.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath() + File.separator);
            root.mkdirs();

            // The millisecond timestamp keeps file names apart from one shot to the next.
            String fname = "IMAGE_" + System.currentTimeMillis() + ".jpg";

            File photoFile = new File(root, fname);
            // The camera app writes the photo into this Uri, which is passed as EXTRA_OUTPUT.
            Uri outputFileUri = Utils.getUriFromFile(photoFile, getActivity());

            // The path is saved before launch, because onActivityResult relies on it in the camera
            // case.
            mAttachmentFilepath = photoFile.getPath();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // If no camera app resolves the intent, nothing starts and the path stays set until
            // the next onActivityResult.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, PICK_IMAGE_FILE_FROM_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSave(String name) {
        // Utils.getGuildChatName builds the stored name from the entered name and the dialog id; a
        // null result cancels the rename.
        String newName = Utils.getGuildChatName(name, mChatDialog.getDialogId());
        if (newName != null) {
            if (mChatDialog != null) {
                // The name is set locally before the update request. On success the returned
                // dialog replaces mChatDialog, and on error the local name is kept.
                mChatDialog.setName(newName);
                QBRestChatService.updateGroupChatDialog(mChatDialog, new QBRequestUpdateBuilder()).
                        performAsync(new QBEntityCallback<QBChatDialog>() {
                            @Override
                            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                                mChatDialog = qbChatDialog;
                                Log.d(TAG, "Successfully changed group chat name");
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                Log.e(TAG, "Cannot change group chat name: " + e.getLocalizedMessage());
                            }
                        });
            }
            // The local copy and the title change right away, without waiting for the remote
            // update to succeed.
            if (mDialog != null) {
                mDialog.setName(newName);
                DBManager mgr = DBManager.getInstance(getActivity());
                mgr.saveDBObject(mDialog);
            }
            if (mBar != null) {
                mBar.setTitle(Utils.parseGuildChatName(newName));
            }
        }
    }
}
