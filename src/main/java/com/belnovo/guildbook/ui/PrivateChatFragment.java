/*
 * Shows one private chat conversation. The dialog passed in the arguments under "extraDialog" is
 * used to fetch the remote chat dialog in the background, and a successful fetch enables the send
 * button. Stored messages for that dialog are read from the content provider on a background task
 * and shown in a RecyclerView. Text and attachments are sent by starting QBService with an intent.
 * While resumed, the fragment receives new messages from the app bus and reports the open dialog
 * to QBService. Attachments go through a permission check, a chooser dialog, a picker or camera
 * activity and then onActivityResult, with mAttachmentFilepath carried across those steps.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.QBClient;
import com.belnovo.guildbook.web.QBService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class PrivateChatFragment extends BottomBarDetailsFragment
        implements ChoosePhotoVideoDialog.ChooseImageVideoCallback {
    private final static String TAG = PrivateChatFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; distinct values keep
     * the four gallery and camera flows apart.
     */
    private static final int CHOOSE_IMAGE_FILE_FROM_GALLERY = 201;
    private static final int PICK_IMAGE_FILE_FROM_CAMERA = 202;
    private static final int CHOOSE_VIDEO_FILE_FROM_GALLERY = 203;
    private static final int TAKE_VIDEO = 204;

    private Bus mBus;
    private ChatMessagesAdapter mAdapter;

    /**
     * mDialog is the stored dialog from the arguments; mChatDialog is the remote dialog, null
     * until the fetch in onCreate succeeds, and sendMessage refuses to send while it is null.
     */
    private DBDialog mDialog;
    private QBChatDialog mChatDialog;
    private ArrayList<DBMessage> mMessages;
    /**
     * Holds -1 until loadMessages replaces it with the client's current user id, which is then
     * passed to the adapter.
     */
    private int mRecipientId = -1;

    /**
     * Set before a camera launch (the file the camera writes to) or from a gallery result, and
     * cleared at the end of every onActivityResult.
     */
    private String mAttachmentFilepath = null;

    @BindView(R.id.private_chat_list)
    RecyclerView listMessages;

    @BindView(R.id.et_new_message)
    EditText etMessage;

    @BindView(R.id.btn_send)
    ImageButton btnSend;

    /**
     * The bus is taken once here so that the register and unregister calls in onResume and onPause
     * use the same instance.
     */
    public PrivateChatFragment() {
        mBus = GBApplication.getMainBus();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("extraDialog")) {
            mDialog = bundle.getParcelable("extraDialog");
            if (mDialog != null) {
                // The callback may run before or after the view exists: the btnSend null check
                // covers the early case, and onCreateView enables the button itself if the dialog
                // already arrived.
                QBRestChatService.getChatDialogById(mDialog.getDialogId())
                        .performAsync(new QBEntityCallback<QBChatDialog>() {

                            @Override
                            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                                mChatDialog = qbChatDialog;
                                if (btnSend != null) {
                                    btnSend.setEnabled(true);
                                }
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                // On failure mChatDialog stays null, so the button is not enabled
                                // here and sendMessage only shows a toast.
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
        View root = inflater.inflate(R.layout.fragment_private_chat, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (mDialog != null) {
                    actionBar.setTitle(mDialog.getName());
                } else {
                    actionBar.setTitle("");
                }
            }
        }

        // Opening the conversation marks the dialog as read and saves it.
        if (mDialog != null) {
            DBManager manager = DBManager.getInstance(getActivity());
            mDialog.setHasUnreadMsgs(false);
            manager.saveDBObject(mDialog);
        }

        loadMessages();

        // Covers the fetch finishing before the view was inflated, when the callback could not
        // reach btnSend.
        if (mChatDialog != null) {
            btnSend.setEnabled(true);
        }

        QBService.resetPendingMsgsNotifications();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistration in onPause, so bus events reach this fragment
        // only while it is resumed.
        mBus.register(this);

        if (mDialog != null) {
            // Cleared again in onPause, so QBService sees this dialog id only while the
            // conversation is on screen.
            QBService.setCurrentOpenedDialogId(mDialog.getDialogId());
        }
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        QBService.setCurrentOpenedDialogId(null);
        super.onPause();
    }

    @OnClick(R.id.btn_send)
    public void onSendMessage() {
        Utils.hideSoftKeyboard(getActivity(), etMessage);
        // Trimming makes a whitespace-only entry count as empty; the field is cleared only after a
        // send is attempted.
        String message = etMessage.getText().toString().trim();
        if (message.equals("")) {
            Utils.showShortToast(getActivity(), "Message cannot be empty");
        } else {
            sendMessage(message, null);
            etMessage.setText("");
        }
    }

    /**
     * Packs the dialog, text and optional attachment into a service intent. Attachment sends pass
     * "" as the text and a file path as uri. If mChatDialog is still null, nothing is started.
     */
    private void sendMessage(String message, String uri) {
        if (mChatDialog != null) {
            Intent intent = new Intent(getActivity(), QBService.class);
            intent.putExtra("extraDialog", mChatDialog);
            intent.putExtra("post", message);
            if (uri != null) {
                intent.putExtra("extraAttach", uri);
            }
            intent.setAction("action_send_private_message");
            getActivity().startService(intent);
        } else {
            Utils.showShortToast(getActivity(), "Chat is not available, message not sent");
        }
    }

    @OnClick(R.id.btn_attachment)
    public void sendAttachment() {
        if (checkPermissions()) {
            ChoosePhotoVideoCameraGalleryDialog dialog = new ChoosePhotoVideoCameraGalleryDialog();
            dialog.setContext(this);
            dialog.show(getFragmentManager(), ChoosePhotoVideoCameraGalleryDialog.class.getName());
        }
    }

    private void loadMessages() {
        if (mDialog != null) {
            // The query runs off the main thread, and the adapter is attached in onPostExecute on
            // the main thread. If the fragment has no activity when the task runs, no query is
            // made and mMessages keeps its previous value.
            AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Context context = getActivity();
                    if (context != null) {
                        ContentResolver cr = context.getContentResolver();
                        // Sorting by dateTime ascending puts the oldest message first, so the
                        // newest ends up at the bottom where the list is scrolled.
                        Cursor cursor = cr.query(GuildBook.Messages.CONTENT_URI,
                                GuildBook.Messages.DEFAULT_PROJECTION,
                                "dialogId LIKE ?",
                                new String[]{mDialog.getDialogId()},
                                "dateTime ASC");
                        if (cursor != null) {
                            // A new list is made only when the cursor is non-null; a cursor with
                            // zero rows still yields an empty list and an adapter.
                            mMessages = new ArrayList<>();
                            if (cursor.moveToFirst()) {
                                do {
                                    DBMessage dbMessage = new DBMessage(cursor);
                                    mMessages.add(dbMessage);
                                    Log.d(TAG, "msg: " + dbMessage.getBody() + " [" +
                                            dbMessage.getAttachment() + "]");
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                    }

                    // The user id is looked up only when messages were loaded, so mRecipientId
                    // stays -1 otherwise.
                    if (mMessages != null) {
                        QBClient client = QBClient.getInstance();
                        mRecipientId = client.getCurrentUserId();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mMessages != null) {
                        mAdapter = new ChatMessagesAdapter(getActivity(), mRecipientId, mMessages);
                        listMessages.setAdapter(mAdapter);
                        listMessages.setLayoutManager(new LinearLayoutManager(getActivity()));
                        // Scrolls to the last index; for example, with 5 messages it scrolls to
                        // position 4.
                        listMessages.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            };
            loadTask.execute();
        }
    }

    @Subscribe
    public void onNewChatMessage(NewChatMessageEvent event) {
        // Events for other dialogs are ignored, and so are events that arrive before loadMessages
        // has created the adapter.
        if (event != null) {
            if (mAdapter != null) {
                DBMessage message = event.getMessage();
                if (mDialog != null && mDialog.getDialogId().equals(message.getDialogId())) {
                    // For a message with an empty body whose attachment is neither null, the text
                    // "null" nor empty, the attachment value is copied into the body.
                    if (message.getBody().equals("") && message.getAttachment() != null &&
                            !message.getAttachment().equals("null") && !message.getAttachment().equals("")) {
                        message.setBody(message.getAttachment());
                    }
                    mAdapter.addItem(message);
                    listMessages.scrollToPosition(mAdapter.getItemCount() - 1);

                    // A message arriving while the conversation is open is already seen, so the
                    // dialog is marked read again.
                    DBManager manager = DBManager.getInstance(getActivity());
                    mDialog.setHasUnreadMsgs(false);
                    manager.saveDBObject(mDialog);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result sends nothing, and the path is still cleared below, so a
        // cancelled camera capture cannot leave its path for a later result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_IMAGE_FILE_FROM_GALLERY:
                    mAttachmentFilepath = null;
                    if ((data != null) && (data.getData() != null)) {
                        Uri uri = data.getData();
                        mAttachmentFilepath = FileUtils.getPath(getActivity(), uri);
                        Log.d(TAG, "File from gallery: " +  mAttachmentFilepath);
                    }
                    break;

                // For the camera cases the path was set before launch, and the result intent is
                // not read; the file at that path is handed to galleryAddPic.
                case PICK_IMAGE_FILE_FROM_CAMERA:
                    Log.d(TAG, "Image from camera: " + mAttachmentFilepath);
                    Utils.galleryAddPic(mAttachmentFilepath, getActivity());
                    break;

                case CHOOSE_VIDEO_FILE_FROM_GALLERY:
                    mAttachmentFilepath = null;
                    if ((data != null) && (data.getData() != null)) {
                        Uri uri = data.getData();
                        mAttachmentFilepath = FileUtils.getPath(getActivity(), uri);
                        Log.d(TAG, "File from gallery: " + mAttachmentFilepath);
                    }
                    break;

                case TAKE_VIDEO:
                    Log.d(TAG, "Video from camera: " + mAttachmentFilepath);
                    Utils.galleryAddPic(mAttachmentFilepath, getActivity());
                    break;
            }

            // Any case that left a path sends it as an attachment with empty text.
            if (mAttachmentFilepath != null) {
                sendMessage("", mAttachmentFilepath);
            }
        }
        mAttachmentFilepath = null;
    }

    /**
     * Both permissions are needed. If either is missing, both are requested under code 101 and
     * false is returned, so the chooser dialog is opened later from onRequestPermissionsResult
     * instead.
     */
    private boolean checkPermissions() {
        int requestFlag = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != requestFlag
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != requestFlag) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, 101);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both results must be granted; their order matches the order of the requested array,
        // storage first and camera second.
        if (requestCode == 101) {
            // An interrupted permission request delivers empty results
            if (grantResults.length >= 2 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                    (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                ChoosePhotoVideoCameraGalleryDialog dialog =
                        new ChoosePhotoVideoCameraGalleryDialog();
                dialog.setContext(this);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "dialog");
                // The result callback can arrive after the fragment's state has been saved, when a
                // plain commit would throw an IllegalStateException.
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void chooseImageFromGallery() {
        // ACTION_GET_CONTENT with an image MIME type and EXTRA_LOCAL_ONLY asks for on-device
        // content only, wrapped in a chooser titled from resources.
        Intent pickPhotoIntent = new Intent();
        pickPhotoIntent.setType("image/*");
        pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(pickPhotoIntent,
                getString(R.string.choose_photo));
        startActivityForResult(chooser, CHOOSE_IMAGE_FILE_FROM_GALLERY);
    }

    @Override
    public void chooseVideoFromGallery() {
        Intent pickVideoIntent = new Intent();
        pickVideoIntent.setType("video/*");
        pickVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickVideoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(pickVideoIntent,
                getString(R.string.choose_video));
        startActivityForResult(chooser, CHOOSE_VIDEO_FILE_FROM_GALLERY);
    }

    @Override
    public void chooseImageFromCamera() {
        try {
            // The photo goes in the public DCIM directory under "IMAGE_" plus the current
            // millisecond count; mkdirs' result is ignored, since the directory may already exist.
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
            dir.mkdirs();
            String filename = "IMAGE_" + System.currentTimeMillis() + ".jpg";
            File newPhotoFile = new File(dir, filename);
            Uri uriForFile = Utils.getUriFromFile(newPhotoFile, getActivity());
            // The path is stored before launch because the camera writes to the EXTRA_OUTPUT
            // location, and onActivityResult relies on this field, not on the returned intent.
            mAttachmentFilepath = newPhotoFile.getPath();

            Intent pickCameraPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            pickCameraPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

            // If no activity can take the capture intent, nothing is launched and no message is
            // shown, unlike the video flow below.
            if (pickCameraPhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(pickCameraPhotoIntent, PICK_IMAGE_FILE_FROM_CAMERA);
            }
        } catch (Exception ex) {
            // Any failure, such as a file URI that cannot be built, is only printed and nothing is
            // launched.
            ex.printStackTrace();
        }
    }

    @Override
    public void chooseVideoFromCamera() {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator);
            dir.mkdirs();
            // Same flow as chooseImageFromCamera, but with a "VIDEO_" .mp4 file, the TAKE_VIDEO
            // request code and a toast when no camera app resolves.
            String filename = "VIDEO_" + System.currentTimeMillis() + ".mp4";
            File newVideoFile = new File(dir, filename);
            Uri uriForFile = Utils.getUriFromFile(newVideoFile, getActivity());
            mAttachmentFilepath = newVideoFile.getPath();

            Intent pickCameraVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            pickCameraVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

            if (pickCameraVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(pickCameraVideoIntent, TAKE_VIDEO);
            } else {
                Utils.showShortToast(getActivity(), "No camera app is installed");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
