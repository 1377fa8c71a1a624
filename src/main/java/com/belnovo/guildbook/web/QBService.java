/*
 * A sticky Android service keeps the current Parse user signed in to QuickBlox chat, sends the
 * messages that start intents ask for, and stores the messages that arrive. On each start it
 * either signs in, finding the chat account or creating and linking one, or re-initialises chat,
 * and then hands the intent's action to the shared QBClient singleton. Incoming messages reach
 * processMessage, are checked against blocked senders, get their first attachment downloaded, are
 * saved through DBManager, and update the dialog row and one shared notification. Otto bus events
 * trigger sign-out and a full reload of private, group and public group dialogs into the local
 * database, with avatars and names filled in from Parse.
 */
package com.belnovo.guildbook.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBMessage;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.ottoevents.ChatLoadDialogsEvent;
import com.belnovo.guildbook.ottoevents.ChatSignOutEvent;
import com.belnovo.guildbook.ottoevents.NewChatMessageEvent;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The service registers itself as a session, XMPP connection and dialog message listener, so one
 * instance gets every incoming message once createChatSession or the signed-in branch of
 * onStartCommand has added it.
 */
public class QBService extends Service implements QBSessionManager.QBSessionListener, ConnectionListener, 
		QBChatDialogMessageListener {

	private static final String TAG = QBService.class.getSimpleName();
	
	/**
	 * handleIntent compares these action strings to the start intent's action; any other action is
	 * ignored.
	 */
	public static final String ACTION_SEND_PM = "action_send_private_message";
	
	public static final String ACTION_SEND_GM = "action_send_group_message";
	
	public static final String ACTION_ANNOUNCE = "action_announce";
	
	public static final String ACTION_SEND_MSG_USER = "action_send_message_to_user";
	
	/**
	 * Every message notification is posted under this single id, so each new one replaces the
	 * previous one and does not stack.
	 */
	public static final int MSG_NOTIFICATION_ID = 678;
	
	/**
	 * Counts the notifications shown since the last reset; showNewMessageNotification increments
	 * it and reads it to choose between single-message and summary text.
	 */
	private static int NEW_MSGS_NOTIFICATIONS_PENDING = 0;
	
	private Bus mBus;
	
	private QBClient mChatClient;
	
	private ParseUser mParseUser;
	
	/**
	 * Id of the dialog currently on screen, or null when none is set; messages for this dialog are
	 * saved but raise no notification.
	 */
	private static String CURRENT_OPENED_DIALOG_ID;
	
	private DBManager mDBManager;
	
	/**
	 * Static setter that lets code outside the service mark which dialog is open, without holding
	 * a reference to the service.
	 */
	public static void setCurrentOpenedDialogId(String dialogId) {
		CURRENT_OPENED_DIALOG_ID = dialogId;
	}
	
	/**
	 * Sets the pending count back to 0, so the next notification again shows the sender dialog's
	 * name and message body.
	 */
	public static void resetPendingMsgsNotifications() {
		NEW_MSGS_NOTIFICATIONS_PENDING = 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mChatClient = QBClient.getInstance();
		mChatClient.addConnectionListener(this);
		QBSessionManager.getInstance().addListener(this);
		mBus = GBApplication.getMainBus();
		mBus.register(this);
		mDBManager = DBManager.getInstance(this);
	}

	/**
	 * The service is only started, never bound; any bind attempt throws
	 * UnsupportedOperationException.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * Runs for every startService call. It re-reads the Parse user each time, so a user who signed
	 * out in between stops all chat work.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final Context context = this;
		// When no Parse user is signed in, nothing is done, but START_STICKY is still returned.
		mParseUser = ParseUser.getCurrentUser();
		if (mParseUser != null) {
			// Not signed in: loginOrSignUp runs first, and only its success callback processes the
			// intent, starts CallServiceNew and sets up guild chats. On failure the intent is
			// dropped.
			if (!mChatClient.isSignIn()) {
				loginOrSignUp(new QBEntityCallback<QBUser>() {
					@Override
					public void onSuccess(QBUser qbUser, Bundle bundle) {
						handleIntent(intent);
						CallServiceNew.start(context);
						ParseClient pc = ParseClient.getInstance();
						pc.createGuildChatsIfNeeded();
						mChatClient.joinGuildChatsIfNeeded();
					}

					@Override
					public void onError(QBResponseException e) {
					}
				});
			} else {
				// Already signed in, so only the chat connection is initialised. The message
				// listener is added before the intent is handled, so replies are not missed.
				mChatClient.initChat(mParseUser.getUsername(), mParseUser.getUsername(),
						new QBEntityCallback() {
							@Override
							public void onSuccess(Object o, Bundle bundle) {
								mChatClient.addMessageListener(QBService.this);
								handleIntent(intent);
								CallServiceNew.start(context);
								mChatClient.joinGuildChatsIfNeeded();
							}

							@Override
							public void onError(QBResponseException e) {
							}
						});
			}
		}
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which handleIntent skips.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mBus.unregister(this);
		if (mChatClient != null) {
			mChatClient.removeConnectionListener(this);
			mChatClient.removeMessageListener(this);
		}
		QBSessionManager.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Posted on the Otto bus from elsewhere; it only starts the asynchronous sign-out.
	 */
	@Subscribe
	public void needToSignOut(ChatSignOutEvent event) {
		signOut();
	}
	
	/**
	 * Looks up the chat account by the Parse username. If it exists, the method logs in; if the
	 * lookup fails, it signs up and logs in. Either success opens a chat session and then calls
	 * the caller's callback.
	 */
	private void loginOrSignUp(final QBEntityCallback<QBUser> callback) {
		if (mParseUser != null) {
			final String pwd = mParseUser.getUsername();
			mChatClient.findUserWithUsername(mParseUser.getUsername(),
					new QBEntityCallback<QBUser>() {
						@Override
						public void onSuccess(QBUser qbUser, Bundle bundle) {
							// A successful lookup that returns null does neither login nor
							// sign-up, and the caller's callback is never called.
							if (qbUser != null) {
								QBEntityCallback<QBUser> clb = new QBEntityCallback<QBUser>() {
										@Override
										public void onSuccess(QBUser qbUser, Bundle bundle) {
											Log.d(TAG, "Logged in successfully");
											
											createChatSession(mParseUser.getUsername(),
													pwd);
											if (callback != null) {
												callback.onSuccess(qbUser, bundle);
											}
										}

										@Override
										public void onError(QBResponseException e) {
											Log.e(TAG, "Cannot login: " + e.getLocalizedMessage());
											e.printStackTrace();
											if (callback != null) {
												callback.onError(e);
											}
										}
								};
								mChatClient.login(mParseUser.getUsername(), pwd, clb);
							}
						}

						@Override
						public void onError(QBResponseException e) {
							Log.e(TAG, "Cannot find user: " + e.getLocalizedMessage());
							e.printStackTrace();
							// Any lookup error is taken to mean there is no account yet, so a new
							// one is created with the same username.
							QBEntityCallback<QBUser> clb = 
									new QBEntityCallback<QBUser>() {
								@Override
								public void onSuccess(QBUser qbUser, Bundle bundle) {
									Log.d(TAG, "Logged in successfully");
									
									createChatSession(mParseUser.getUsername(), pwd);
									if (callback != null) {
										callback.onSuccess(qbUser, bundle);
									}
									// The new chat user id is stored under "qbid" on the Parse
									// user. checkIfUserBlockedSync later queries this same key to
									// map a sender back to a Parse user. The caller's callback has
									// already run before this save starts.
									mParseUser.put("qbid", qbUser.getId());
									mParseUser.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												Log.d(TAG, "Linked qbId to parse user");
											} else {
												e.printStackTrace();
											}
										}
									});
								}

								@Override
								public void onError(QBResponseException e) {
									Log.e(TAG, "Cannot sign up and login: " +
											e.getLocalizedMessage());
									e.printStackTrace();
									if (callback != null) {
										callback.onError(e);
									}
								}
							};
							mChatClient.signUpAndLogin(mParseUser.getUsername(), pwd, clb);
						}
			});
		}
	}
	
	/**
	 * Only logs the result; local dialogs, messages and listeners stay in place.
	 */
	private void signOut() {
		Log.d(TAG, "Signing out...");
		mChatClient.signOut(new QBEntityCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid, Bundle bundle) {
				Log.d(TAG, "Signed out from QB successfully");
			}

			@Override
			public void onError(QBResponseException e) {
				Log.e(TAG, "Cannot sign out: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Unpacks the extras for each action: "post" is the text in every case. "extraGuild",
	 * "extraDialog" or "extraUser" is the target, and "extraAttach" is an optional file path. An
	 * action runs only when its target and text are both present.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_ANNOUNCE)) {
					DBGuild guild = intent.getParcelableExtra("extraGuild");
					String message = intent.getStringExtra("post");
					if (guild != null && message != null) {
						mChatClient.broadcastMessageToGuild(guild, message, this);
					}
				} else if (action.equals(ACTION_SEND_PM)) {
					// The dialog travels as a Serializable extra, so the service sends on a copy
					// of the caller's object, not the same instance.
					QBChatDialog dialog = (QBChatDialog)intent.getSerializableExtra("extraDialog");
					String message = intent.getStringExtra("post");
					String filepath = intent.getStringExtra("extraAttach");
					File attach = null;
					// A missing path gives a null attachment, which the send call receives
					// unchanged for text-only messages.
					if (filepath != null) {
						attach = new File(filepath);
					}
					if (dialog != null && message != null) {
						mChatClient.sendPrivateMessage(dialog, message, this,
								attach);
					}
				} else if (action.equals(ACTION_SEND_GM)) {
					QBChatDialog dialog = (QBChatDialog)intent.getSerializableExtra("extraDialog");
					String message = intent.getStringExtra("post");
					String filepath = intent.getStringExtra("extraAttach");
					File attach = null;
					if (filepath != null) {
						attach = new File(filepath);
					}
					if (dialog != null && message != null) {
						mChatClient.sendGroupMessage(dialog, message, this,
								attach);
					}
				} else if (action.equals(ACTION_SEND_MSG_USER)) {
					DBUser user = intent.getParcelableExtra("extraUser");
					String message = intent.getStringExtra("post");
					if (user != null && message != null) {
						sendMessageFromProfilePage(user, message);
					}
				}
			}
		}
	}
	
	/**
	 * Sends a message to a user given only their profile. This needs an existing or new private
	 * dialog, and finding or creating it blocks, so that work runs in an AsyncTask.
	 */
	private void sendMessageFromProfilePage(final DBUser user, final String message) {
		// Users whose QB id is 0 have no chat account to address, so nothing is sent.
		if (user != null && user.getQbId() != 0L && message != null) {
			if (mChatClient == null) {
				mChatClient = QBClient.getInstance();
			}
			new AsyncTask<Void, Void, QBChatDialog>() {
				@Override
				protected QBChatDialog doInBackground(Void... params) {
					int currentUserId = mChatClient.getCurrentUserId();
					// The local database is checked first. A private dialog found there is fetched
					// again from the REST API, so that the send uses a server-side QBChatDialog.
					DBDialog dialog = mDBManager.findPrivateDialogWithOccupants(
							currentUserId, user.getQbId());
					if (dialog != null) {
						try {
							QBChatDialog dialog1 = QBRestChatService
									.getChatDialogById(dialog.getDialogId()).perform();
							if (dialog1 != null) {
								return dialog1;
							}
						} catch (QBResponseException e) {
							// If the fetch fails, null is returned and onPostExecute sends
							// nothing.
							Log.e(TAG, "Cannot find private chat dialog with id " +
									dialog.getDialogId() + ": " +
									e.getLocalizedMessage());
							e.printStackTrace();
						}
					} else {
						// The long QB id is narrowed to int, because the dialog builder and the
						// message recipient take int ids.
						int recipientId = (int)user.getQbId();
						QBChatService chatService = QBChatService.getInstance();
						QBChatDialog dialog1 = DialogUtils.buildPrivateDialog(recipientId);
						dialog1.initForChat(String.valueOf(recipientId),
								QBDialogType.PRIVATE, chatService);
						try {
							QBChatDialog qbChatDialog = QBRestChatService
									.createChatDialog(dialog1).perform();
							Log.d(TAG, "Private chat dialog was created");
							try {
								QBChatMessage chatMessage = new QBChatMessage();
								chatMessage.setBody(message);
								chatMessage.setDateSent(new Date().getTime());
								chatMessage.setDialogId(qbChatDialog.getDialogId());
								chatMessage.setRecipientId(recipientId);
								chatMessage.setSaveToHistory(true);
								
								// For a new dialog the first message is sent directly here, stored
								// locally and paired with a DBDialog row named after the user. The
								// task then returns null so that onPostExecute does not send the
								// text a second time.
								qbChatDialog.sendMessage(chatMessage);
								
								DBMessage msg = new DBMessage(qbChatDialog.getDialogId(),
										chatMessage, currentUserId, null);
								mDBManager.saveDBObject(msg);
								DBDialog dbDialog = new DBDialog(qbChatDialog);
								dbDialog.setName(FormatUtils.getFullName(user));
								dbDialog.setImageUrl(user.getImageUrl());
								mDBManager.saveDBObject(dbDialog);
								
							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
								Log.e(TAG, "Cannot send private message - " +
										e.getLocalizedMessage());
							}
						} catch (QBResponseException e) {
							Log.e(TAG, "Cannot create private chat dialog: " +
									e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(QBChatDialog qbChatDialog) {
					// Only the existing-dialog path reaches this point with a dialog. The send
					// goes through QBClient on the main thread, without an attachment.
					if (qbChatDialog != null) {
						mChatClient.sendPrivateMessage(qbChatDialog, message, QBService.this,
								null);
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Opens the chat connection after a REST login. Only when that succeeds is the service added
	 * as message listener, so no message callbacks arrive before then.
	 */
	private void createChatSession(String username, String password) {
		if (mChatClient != null) {
			mChatClient.initChat(username, password, new QBEntityCallback() {
				@Override
				public void onSuccess(Object o, Bundle bundle) {
					mChatClient.addMessageListener(QBService.this);
				}

				@Override
				public void onError(QBResponseException e) {
					Log.e(TAG, "Cannot init chat: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			});
		}
	}
	
	/**
	 * Starts three independent server requests, one each for private, group and public group
	 * dialogs. Each success is then processed on its own background task, because the Parse
	 * queries inside are synchronous.
	 */
	@Subscribe
	public void loadChatDialogs(ChatLoadDialogsEvent event) {
		if (mChatClient != null) {
			mChatClient.getChatDialogs(QBDialogType.PRIVATE,
					new QBEntityCallback<ArrayList<QBChatDialog>>() {
				@Override
				public void onSuccess(final ArrayList<QBChatDialog> qbChatDialogs,
						Bundle bundle) {
					// Empty or null results are skipped, so dialogs that vanished from the server
					// are not removed locally by this code.
					if (qbChatDialogs != null && qbChatDialogs.size() > 0 &&
							mDBManager != null) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								for (QBChatDialog dialog : qbChatDialogs) {
									DBDialog d = new DBDialog(dialog);
									Log.d(TAG, "Dialog: " + d.getName());
									// An image URL counts as missing when it is null, empty, or
									// the literal text "null", so both forms are filled in.
									if (d.getImageUrl() == null || d.getImageUrl().equals("") ||
											d.getImageUrl().equals("null")) {
										String username = d.getName();
										if (username != null) {
											ParseQuery<ParseUser> q = ParseQuery.getQuery(
													ParseUser.class);
											// For a private dialog the dialog name is used as the
											// Parse username. Only the first match supplies the
											// avatar URL and replaces the name with the user's
											// full name.
											q.whereEqualTo("username", username);
											try {
												List<ParseUser> users = q.find();
												if (users != null && users.size() > 0) {
													ParseUser u = users.get(0);
													u.fetchIfNeeded();
													ParseFile avatar = u.getParseFile("avatar");
													if (avatar != null) {
														d.setImageUrl(avatar.getUrl());
													}
													d.setName(FormatUtils.getFullName(u));
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
									// Every dialog is saved, whether or not the Parse lookup
									// succeeded or threw.
									mDBManager.saveDBObject(d);
								}
								return null;
							}
						}.execute();
					}
				}

				@Override
				public void onError(QBResponseException e) {
					Log.e(TAG, "Cannot load private chat dialogs: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			});
			
			mChatClient.getChatDialogs(QBDialogType.GROUP,
					new QBEntityCallback<ArrayList<QBChatDialog>>() {
				@Override
				public void onSuccess(final ArrayList<QBChatDialog> qbChatDialogs,
						Bundle bundle) {
					if (qbChatDialogs != null && qbChatDialogs.size() > 0 &&
							mDBManager != null) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								for (QBChatDialog dialog : qbChatDialogs) {
									DBDialog d = new DBDialog(dialog);
									Log.d(TAG, "Group dialog: " + d.getName());
									if (d.getImageUrl() == null || d.getImageUrl().equals("") ||
											d.getImageUrl().equals("null")) {
										String groupName = d.getName();
										// The name is only checked for null; the guild is looked
										// up by the dialog's id stored as "qbId", and its
										// "profile_image" becomes the dialog image.
										if (groupName != null) {
											ParseQuery<ParseGuild> q = ParseQuery.getQuery(
													ParseGuild.class);
											q.whereEqualTo("qbId", dialog.getDialogId());
											try {
												List<ParseGuild> guilds = q.find();
												if (guilds != null && guilds.size() > 0) {
													ParseGuild g = guilds.get(0);
													g.fetchIfNeeded();
													ParseFile avatar = g.getParseFile("profile_image");
													if (avatar != null) {
														d.setImageUrl(avatar.getUrl());
													}
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
									mDBManager.saveDBObject(d);
								}
								return null;
							}
						}.execute();
					}
				}

				@Override
				public void onError(QBResponseException e) {
					Log.e(TAG, "Cannot load group chat dialogs: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			});
			
			mChatClient.getChatDialogs(QBDialogType.PUBLIC_GROUP,
					new QBEntityCallback<ArrayList<QBChatDialog>>() {
				@Override
				public void onSuccess(final ArrayList<QBChatDialog> qbChatDialogs,
						Bundle bundle) {
					if (qbChatDialogs != null && qbChatDialogs.size() > 0 &&
							mDBManager != null) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								for (QBChatDialog dialog : qbChatDialogs) {
									DBDialog d = new DBDialog(dialog);
									Log.d(TAG, "Public group dialog: " + d.getName());
									if (d.getImageUrl() == null || d.getImageUrl().equals("") ||
											d.getImageUrl().equals("null")) {
										// Public group dialogs use the same guild lookup as group
										// dialogs, but without the null-name check.
										ParseQuery<ParseGuild> q = ParseQuery.getQuery(
												ParseGuild.class);
										q.whereEqualTo("qbId", dialog.getDialogId());
										try {
											List<ParseGuild> guilds = q.find();
											if (guilds != null && guilds.size() > 0) {
												ParseGuild g = guilds.get(0);
												g.fetchIfNeeded();
												ParseFile avatar = g.getParseFile("profile_image");
												if (avatar != null) {
													d.setImageUrl(avatar.getUrl());
												}
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
									mDBManager.saveDBObject(d);
								}
								return null;
							}
						}.execute();
					}
				}

				@Override
				public void onError(QBResponseException e) {
					Log.e(TAG, "Cannot load public group chat dialogs: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * The session and XMPP connection callbacks from here to reconnectionFailed are registered but
	 * take no action.
	 */
	@Override
	public void onSessionCreated(QBSession qbSession) {
		
	}

	@Override
	public void onSessionUpdated(QBSessionParameters qbSessionParameters) {
		
	}

	@Override
	public void onSessionDeleted() {
		
	}

	@Override
	public void onSessionRestored(QBSession qbSession) {
		
	}

	@Override
	public void onSessionExpired() {
		
	}

	@Override
	public void connected(XMPPConnection xmppConnection) {
		
	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean b) {
		
	}

	@Override
	public void connectionClosed() {
		
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		
	}

	@Override
	public void reconnectionSuccessful() {
		
	}

	@Override
	public void reconnectingIn(int i) {
		
	}

	@Override
	public void reconnectionFailed(Exception e) {
		
	}

	/**
	 * Called by QuickBlox for each incoming dialog message. Blocking checks, attachment download
	 * and database work run on a background task; the bus event, dialog update and notification
	 * follow in onPostExecute on the main thread.
	 */
	@Override
	public void processMessage(final String dialogId, final QBChatMessage qbChatMessage,
			Integer senderId) {
		if (qbChatMessage != null) {
			int userId = mChatClient.getCurrentUserId();
			// Messages from the current account are skipped, as are all messages while the current
			// user id is -1.
			if (userId == -1 || userId == senderId) {
				return;
			}
			Log.d(TAG, "New msg: " + qbChatMessage.getBody() + "; dialog id: " + dialogId);
			final DBMessage msg = new DBMessage(dialogId, qbChatMessage, senderId);
			if (mDBManager != null) {
				new AsyncTask<Void, Void, DBDialog>() {
					// Set in doInBackground and read in onPostExecute. AsyncTask makes fields
					// written in the background visible in the completion callback.
					private boolean doNotNotify = false;
					@Override
					protected DBDialog doInBackground(Void... params) {
						// A message from a blocked sender is neither saved nor posted to the bus,
						// and raises no notification.
						doNotNotify = checkIfUserBlockedSync(mDBManager, msg);
						if (doNotNotify) {
							return null;
						}
						Collection<QBAttachment> attachments = qbChatMessage.getAttachments();
						// Only the first attachment in iteration order is downloaded; any others
						// are ignored.
						if (attachments != null && attachments.size() > 0) {
							Iterator<QBAttachment> it = attachments.iterator();
							QBAttachment att = null;
							if (it.hasNext()) {
								att = it.next();
							}
							if (att != null) {
								String fileId = att.getId();
								try {
									QBFile qbFile = QBContent.getFile(Integer.parseInt(
											fileId)).perform();
									// Only the last name component of the server file name is
									// kept. For example, "a/b.png" becomes attachmentsDir/b.png.
									File file = new File(Utils.getChatAttachmentsDir(),
											new File(qbFile.getName()).getName());
									// Rejects names such as "..": attachmentsDir/.. resolves to a
									// path whose parent is not the attachments directory.
									if (isDirectChildOfParent(file)) {
										Bundle bundle = new Bundle();
										InputStream is = QBContent.downloadFile(
												qbFile.getUid(), bundle).perform();
										Log.d(TAG, "Downloaded file: " + qbFile.getName());
										if (Utils.copyInputStreamToFile(is, file)) {
											msg.setAttachment(file.getPath());
											Log.d(TAG, "Added attachment: " + msg.getAttachment());
										}
									} else {
										Log.e(TAG, "Invalid attachment file name [" + fileId + "]");
									}
								} catch (QBResponseException e) {
									Log.d(TAG, "Cannot download file [" + fileId + "]: " +
											e.getLocalizedMessage());
									e.printStackTrace();
								}
							}
						}
						// The message is saved even when the download failed or was rejected; its
						// attachment path then stays unset.
						mDBManager.saveDBObject(msg);
						DBDialog dialog = mDBManager.getDialogById(dialogId);
						return dialog;
					}

					@Override
					protected void onPostExecute(final DBDialog dialog) {
						if (!doNotNotify) {
							if (mBus != null) {
								mBus.post(new NewChatMessageEvent(msg));
							}
							// A local dialog whose time is within the last hour (3,600,000 ms) is
							// updated in place. For example, a dialog dated 30 minutes ago is
							// updated locally, while one dated 2 hours ago, or one not stored at
							// all, is fetched again from the server.
							if (dialog != null && System.currentTimeMillis() - dialog
								.getDateTime() <= 60 * 60 * 1000) {
								dialog.setHasUnreadMsgs(true);
								dialog.setLastMessage(msg.getBody());
								dialog.setLastMsgDateSent(msg.getDateTime());
								mDBManager.saveDBObject(dialog);
								// The notification is skipped only when this exact dialog is the
								// one marked open.
								if (CURRENT_OPENED_DIALOG_ID == null ||
										!dialogId.equals(CURRENT_OPENED_DIALOG_ID)) {
									showNewMessageNotification(msg, dialog.getName());
								}
							} else {
								// The fetched dialog replaces the local row, carrying the unread
								// flag and last message. If the fetch fails, only an error is
								// logged and no notification is shown.
								mChatClient.getChatDialogById(dialogId,
										new QBEntityCallback<QBChatDialog>() {
									@Override
									public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
										if (qbChatDialog != null) {
											DBDialog dialog = new DBDialog(qbChatDialog);
											dialog.setHasUnreadMsgs(true);
											dialog.setLastMessage(msg.getBody());
											dialog.setLastMsgDateSent(msg.getDateTime());
											mDBManager.saveDBObject(dialog);
											
											if (CURRENT_OPENED_DIALOG_ID == null ||
													!dialogId.equals(CURRENT_OPENED_DIALOG_ID)) {
												showNewMessageNotification(msg, dialog.getName());
											}
										}
									}

									@Override
									public void onError(QBResponseException e) {
										Log.e(TAG, "Cannot get chat dialog by id: " +
												e.getLocalizedMessage());
										e.printStackTrace();
									}
								});
							}
						}
					}
				}.execute();
			}
		} else {
			Log.e(TAG, "New msg: null");
		}
	}
	
	/**
	 * Compares the canonical form of the file's parent with the parent of the file's canonical
	 * form. Symlinks and "." or ".." segments are resolved first, so true means the file really
	 * sits directly inside that directory. An IOException counts as false.
	 */
	private static boolean isDirectChildOfParent(File file) {
		try {
			File parent = file.getParentFile();
			return parent != null && parent.getCanonicalFile().equals(
					file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Blocking check used from a background thread. It reads the cached user row first, and
	 * otherwise asks Parse for the user whose "qbid" equals the sender id.
	 */
	private boolean checkIfUserBlockedSync(DBManager manager, DBMessage message) {
		if (manager != null && message != null) {
			int senderId = message.getSenderId();
			// Sender ids of 0 or below are never looked up and count as not blocked.
			if (senderId > 0) {
				DBUser user = manager.findUserByQBId(senderId);
				if (user != null) {
					return user.isBlocked();
				} else {
					ParseClient client = ParseClient.getInstance();
					ParseQuery<ParseUser> q = ParseQuery.getQuery(ParseUser.class);
					// Matches the key written by loginOrSignUp after sign-up, so senders who never
					// linked an id are not found and count as not blocked.
					q.whereEqualTo("qbid", senderId);
					try {
						List<ParseUser> result = q.find();
						if (result != null && result.size() > 0) {
							ParseUser sender = result.get(0);
							boolean isBlocked = client.isBlockedSync(ParseUser
									.getCurrentUser(), sender);
							// The sender is stored locally with isBlocked set to 1 or 0, so later
							// messages from the same sender take the cached-row path.
							ContentValues senderValues = Utils.getCVForUser(sender);
							senderValues.put("isBlocked", isBlocked ? 1 : 0);
							manager.insertValue(GuildBook.Users.CONTENT_URI, senderValues);
							return isBlocked;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds or replaces the single message notification; it does nothing when notifications are
	 * turned off in preferences.
	 */
	private void showNewMessageNotification(DBMessage msg, String dialogName) {
		if (msg != null) {
			if (!PrefUtils.isNotificationsEnabled(this)) {
				return;
			}
			// The count rises before the text is chosen. At 1 the title names the parsed dialog
			// name and the text is the message body. At 3 the title is generic and the text
			// reports 3 messages.
			NEW_MSGS_NOTIFICATIONS_PENDING++;
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			String contentTitle = "";
			String contentText = "";
			if (NEW_MSGS_NOTIFICATIONS_PENDING == 1) {
				String parsedName = Utils.parseGuildChatName(dialogName);
				contentTitle = getString(R.string.new_message, parsedName);
				contentText = msg.getBody();
			} else {
				contentTitle = getString(R.string.new_chat_message);
				contentText = getString(R.string.new_messages,
							NEW_MSGS_NOTIFICATIONS_PENDING);
			}
			// Vibration pattern: wait 500 ms, vibrate 100 ms, pause 500 ms, vibrate 100 ms. The
			// light blinks white, 3 s on and 3 s off. Auto-cancel removes the notification when
			// tapped.
			NotificationCompat.Builder builder =
			new NotificationCompat.Builder(this)
			    .setSmallIcon(FormatUtils.getNotificationIcon())
			    .setContentTitle(contentTitle)
			    .setContentText(contentText)
			    .setSound(uri)
			    .setVibrate(new long[] { 500, 100, 500, 100 })
			    .setLights(Color.WHITE, 3000, 3000)
			    .setAutoCancel(true);
				// Tapping opens MainActivity with the "show_chat_tab" action. Request code 0 with
				// FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it in place.
				Intent i = new Intent(this, MainActivity.class);
				i.setAction("show_chat_tab");
				PendingIntent pi = PendingIntent.getActivity(this, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pi);
			NotificationManager mNotifyMgr = 
			        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// MSG_NOTIFICATION_ID allows you to update the notification later on.
			mNotifyMgr.notify(MSG_NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Delivery errors are only logged, together with the body of the failed message; nothing is
	 * retried or stored.
	 */
	@Override
	public void processError(String dialogId, QBChatException e, QBChatMessage qbChatMessage,
			Integer senderId) {
		Log.e(TAG, "New msg error: " + e.getLocalizedMessage() +
				" : " + qbChatMessage.getBody());
		e.printStackTrace();
	}
}
