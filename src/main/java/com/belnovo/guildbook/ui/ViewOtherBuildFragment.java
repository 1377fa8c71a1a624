/*
 * Shows another user's profile beside one of their builds. The header comes from the user passed
 * in the arguments, while the build is fetched in the background by object id. Its JSON content
 * then fills the build name, the gear, skills and stats lists, and a video panel. Friend state is
 * asked of the server when the view is built, and the friend button is relabelled after that
 * check, after adding a friend, and after the unfriend dialog calls back. The video panel cues the
 * selected video in an embedded YouTube player, lists thumbnails when there is more than one
 * video, and releases them on pause.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.NavDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.VideoActivity;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.model.ParseRelations;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.util.VideoThumbWrapper;
import com.belnovo.guildbook.web.ParseClient;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewOtherBuildFragment extends BottomBarDetailsFragmentNew
implements UnfriendUserDialogNew.UnfriendUserCallback {
	
	private static final String TAG = ViewOtherBuildFragment.class.getSimpleName();

	@BindView(R.id.profile_avatar)
	ImageView 				ivAvatar;
	
	@BindView(R.id.profile_name)
	TextView 				tvFullName;

	@BindView(R.id.profile_location)
	TextView				tvLocation;

	@BindView(R.id.profile_timezone)
	TextView 				tvTimezone;
	
	@BindView(R.id.build_tv_name)
	TextView 				tvName;
	
	@BindView(R.id.build_tv_game_title)
	TextView 				tvGameTitle;
	
	@BindView(R.id.profile_btn_friends)
	Button 					btnFriends;

	@BindView(R.id.build_gear_container)
	LinearLayout			gearContainer;
	
	@BindView(R.id.build_stats_container)
	LinearLayout			statsContainer;

	@BindView(R.id.build_skills_container)
	LinearLayout			skillsContainer;

	@BindView(R.id.general_video_panel)
	LinearLayout			videoPanelGeneral;
	
	@BindView(R.id.video_panel)
	LinearLayout			videoPanel;
	
	@BindView(R.id.video_panel_large)
	LinearLayout			videoPanelLarge;

	private YouTubePlayer.PlayerStateChangeListener playerStateListener = 
			new YouTubePlayer.PlayerStateChangeListener() {
		
		@Override
		public void onLoading() {
		}
		
		@Override
		public void onLoaded(String arg0) {
		}
		
		@Override
		public void onAdStarted() {
		}
		
		@Override
		public void onVideoStarted() {
		}
		
		@Override
		public void onVideoEnded() {
		}
		
		@Override
		public void onError(YouTubePlayer.ErrorReason arg0) {
		}
	};
	
	/**
	 * Keeps the player once it is ready so that updateVideoPanel can cue later selections
	 * directly. On a fresh start it cues mSelectedVideoId, and on a restored start it leaves the
	 * player's own state alone.
	 */
	private YouTubePlayer.OnInitializedListener onPlayerInitListener
	= new YouTubePlayer.OnInitializedListener() {

							@Override
							public void onInitializationSuccess(YouTubePlayer.Provider player, YouTubePlayer youTubePlayer, boolean wasRestored) {
                                mPlayer = youTubePlayer;
                                mPlayer.setShowFullscreenButton(false);
								if (!wasRestored) {
									mPlayer.setPlayerStateChangeListener(playerStateListener);
									mPlayer.cueVideo(mSelectedVideoId);
								}
							}
							
							@Override
							public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult result) {
								// Only errors the user can fix get the library's dialog; any other
								// failure leaves the panel without a player.
								if(result.isUserRecoverableError()){
					                result.getErrorDialog(getActivity(), 0).show();
					            }
							}
					};

	/**
	 * The viewed user, read from the "extraUser" argument. When it is null the header stays empty
	 * and the friend, guilds and message actions do nothing useful.
	 */
	private DBUser 				mCurrentUser;
	private ParseBuild			mBuild;
	/**
	 * The video shown in the player. It is set to the first id once videos load, and then to
	 * whichever thumbnail is tapped.
	 */
	private String				mSelectedVideoId;
	/**
	 * Replaced by the build's list after a fetch; a build with no videos gets an empty list rather
	 * than null.
	 */
	private ArrayList<String>	mUploadedVideosIds = new ArrayList<>();
	private YouTubePlayer 		mPlayer;
	private YouTubePlayerFragment
								mPlayerFragment;
    private ActionBar mBar;
    /**
     * Every thumbnail wrapper created by addVideoView, kept so onPause can release them.
     */
    private ArrayList<VideoThumbWrapper> thumbs = new ArrayList<VideoThumbWrapper>();
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if ( args != null && args.containsKey("extraUser") )
			mCurrentUser = args.getParcelable("extraUser");
	}

	@Override
	protected int getCurrentTabId() {
		return R.id.tab_profile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_view_other_build, container, false);
		ButterKnife.bind(this, rootView);
		setupBottomBar();
        // The cast requires the host activity to be a VideoActivity. The title is cleared here and
        // set to the build name once the fetch returns.
        VideoActivity activity = (VideoActivity) getActivity();
        if(activity!=null){
            mBar = activity.getToolbar();
            mBar.setTitle("");
        }

		
		// A new player fragment replaces whatever sits in the container each time the view is
		// created. commitAllowingStateLoss lets the swap go through even after the activity has
		// saved its state.
		mPlayerFragment = YouTubePlayerFragment.newInstance();
		getFragmentManager().beginTransaction().replace(R.id.fragment_player_container, mPlayerFragment).commitAllowingStateLoss();
		
		// Runs after binding and after the player fragment exists, because the callbacks it starts
		// touch both.
		setupViews();
		return rootView;
	}
	
	private void setupViews() {
		if ( mCurrentUser != null ) {
			tvFullName.setText(FormatUtils.getFullName(mCurrentUser));
			tvLocation.setText(mCurrentUser.getLocation());
			tvTimezone.setText(FormatUtils.getTimezoneLabel(mCurrentUser, getActivity()));
		
			String imageUrl = mCurrentUser.getImageUrl();
			
			if ( imageUrl != null )
				Picasso.with(getActivity()).load(imageUrl).resize(200, 200).centerCrop().into(ivAvatar);
		}

		// Friend state is checked against the server rather than the stored flag, and the answer
		// is saved locally.
		if ( mCurrentUser != null ) {
			final ParseClient client = ParseClient.getInstance();
			final DBManager manager = DBManager.getInstance(getActivity());
			ParseUser mP = ParseUser.createWithoutData(ParseUser.class, mCurrentUser.getObjectId());
			client.isFriend(ParseUser.getCurrentUser(), mP, new FindCallback<ParseRelations>() {								
				@Override
				public void done(List<ParseRelations> objects, ParseException e) {
					// An error or an empty result both count as not friends, so a failed lookup
					// shows the add-friend state.
					if (e == null && objects != null && objects.size() > 0)
						mCurrentUser.setIsFriend(1);
					else
						mCurrentUser.setIsFriend(0);
					
					changeLayoutFNF(mCurrentUser.isFriend());
					manager.saveDBUser(mCurrentUser);
				}
			});			
		}

		// The build loads whether or not a user was passed.
		loadBuildObject();
	}

	@Override
	public void onPause() {
		// Releases each thumbnail wrapper before the fragment pauses.
		if (null != thumbs) {
			for (VideoThumbWrapper vw : thumbs) {
				vw.release();
			}
		}

		super.onPause();
	}

	private void loadBuildObject() {
		final Bundle args = getArguments();
		// Without an "objectId" argument nothing is fetched and the build views stay as inflated.
		if ( args != null && args.containsKey("objectId")) {
			final String id = args.getString("objectId");
			// Creates a reference holding only the id. fetchIfNeededInBackground loads its fields
			// and calls back, where the fetched object replaces this reference.
			mBuild = ParseBuild.createWithoutData(ParseBuild.class, id);
			
			mBuild.fetchIfNeededInBackground(new GetCallback<ParseBuild>() {
				
				@Override
				public void done(ParseBuild build, ParseException error) {
					if ( error == null ) {
						mBuild = build;
						mUploadedVideosIds = mBuild.getVideos();
						if (mUploadedVideosIds == null)
							mUploadedVideosIds = new ArrayList<>();
						updateBuildInfoViews();
					} else {
						// A failed fetch is only logged; no build data is shown.
						Log.e(TAG, error.getLocalizedMessage());
						error.printStackTrace();
					}
				}
			});
		}
	}
	
	@OnClick(R.id.profile_btn_guilds)
	public void onBtnGuildsClick() {
		// Opens the user's guild list in a new activity and finishes the current one, so pressing
		// back does not return here.
		if (mCurrentUser != null) {
			final Bundle args = new Bundle();
			args.putParcelable("extraUser", mCurrentUser);
			args.putString("fragmentName", UserGuildsFragment.class.getName());				
			final Intent i = new Intent(getActivity(), NavDetailsActivity.class);
			i.putExtras(args);
			startActivity(i);
			final Activity a = getActivity();
			if ( a != null ) a.finish();
		}
	}
	
	@OnClick(R.id.profile_btn_builds)
	public void onBtnBuildsClick() {
	}
	
	@OnClick(R.id.profile_btn_message)
	public void onSendMessage(){
		// A null user, or a chat id of zero or below, gets the toast instead of the chat screen.
		if(mCurrentUser != null && mCurrentUser.getQbId() > 0){
			Bundle args = new Bundle();
			args.putParcelable("extraUser", mCurrentUser);
			Intent i = new Intent(getActivity(), NewChatMessageActivity.class);
			i.putExtras(args);
			startActivity(i);
		}
		else{
			Utils.showShortToast(getActivity(), "This user has not registered a chat account");
		}
	}

	@OnClick(R.id.profile_btn_friends)
	public void onBtnFriendClick() {
		if (mCurrentUser != null) {
			// A friend gets the confirm dialog, which later calls onUnfriend or onMute; a
			// non-friend is added straight away.
			if (mCurrentUser.isFriend()) { 
				UnfriendUserDialogNew dialog = new UnfriendUserDialogNew();
				dialog.setContext(this);
				dialog.show(getFragmentManager(), UnfriendUserDialogNew.class.getName());				
			} else {
				final ParseClient client = ParseClient.getInstance();
				final DBManager manager = DBManager.getInstance(getActivity());

				ParseUser mP = ParseUser.createWithoutData(ParseUser.class, mCurrentUser.getObjectId());
				client.makeFriend(ParseUser.getCurrentUser(), mP, new SaveCallback() {

					@Override
					public void done(ParseException e) {
						// The flag and label change only after the server confirms the save. On
						// failure the stored state is left alone and the error text is shown.
						if (e == null) {
							mCurrentUser.setIsFriend(1);
							manager.saveDBUser(mCurrentUser);
							changeLayoutFNF(true);
						} else {
							e.printStackTrace();
							Utils.showShortToast(getActivity(), "Cannot add friend: " + e.getLocalizedMessage());
						}
					}
				});
			}
		}		
	}
	
	/** Fills in the video panel, game title, build name and characteristics **/
	private void updateBuildInfoViews() {
		
		// The video panel is filled before the JSON parse, so a bad content string does not stop
		// it.
		if ( mBuild != null ) {
			updateVideoPanel();
			
			tvGameTitle.setText(mBuild.getGame());
			
			String jsonContent = mBuild.getContent();
			// Content is expected as an object with "name" and arrays "gear", "skills" and
			// "stats". A missing key throws and stops the lists after it; for example, without
			// "skills" the stats list is not filled either.
			try {
				JSONObject jObject = new JSONObject(jsonContent);
				
				String name = jObject.getString("name");
				tvName.setText(name);
                mBar.setTitle(name);
				
				fillUpCharacteristics(jObject, "gear");
				fillUpCharacteristics(jObject, "skills");
				fillUpCharacteristics(jObject, "stats");
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		
	}

	private void updateVideoPanel ( ) {
		// The panel is shown only when at least one video exists. With exactly one video, the
		// thumbnail strip is hidden.
		if (mUploadedVideosIds != null && mUploadedVideosIds.size() > 0 ) {
			videoPanelGeneral.setVisibility(View.VISIBLE);
			
			if (mSelectedVideoId == null)
				if (mUploadedVideosIds.size() > 0)
					mSelectedVideoId = mUploadedVideosIds.get(0);
			
			if ( mSelectedVideoId != null ) {
				
				// A player that can no longer be used throws IllegalStateException here. The
				// fragment is then initialised again, and its listener cues the selection.
				if ( mPlayer != null){
					try{
						mPlayer.cueVideo( mSelectedVideoId );
					}
					catch ( IllegalStateException e ) {
						e.printStackTrace();        
						mPlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", onPlayerInitListener);
					}
				} else {
					mPlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", onPlayerInitListener);
				}

				// The strip is rebuilt from scratch on every call so the highlight follows the
				// selection. For example, three ids give three thumbnails with the chosen one
				// marked.
				if ( mUploadedVideosIds.size() > 1 ) {
					videoPanel.setVisibility(View.VISIBLE);
					videoPanel.removeAllViews();
					
					for ( int i = 0; i < mUploadedVideosIds.size(); i++ ) {
						String id = mUploadedVideosIds.get(i);
						addVideoView(id);
					}
				} else {
					videoPanel.setVisibility(View.GONE);
				}
			} 
		} else{
			videoPanelGeneral.setVisibility(View.GONE);
			videoPanel.setVisibility(View.GONE);
		}
	}
	
	private void addVideoView ( String videoId) {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The wrapper inflates its own view against videoPanel; it is appended at the end and
		// tracked for release.
		final VideoThumbWrapper vw = new VideoThumbWrapper(getActivity(),inflater,videoPanel,videoId);
		vw.setOnThumbnailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// A tap selects that id and reruns updateVideoPanel, which cues the video and
					// redraws the strip.
					mSelectedVideoId = vw.getVideoId();
					updateVideoPanel();
			}
		});
		videoPanel.addView(vw.getRootView(), videoPanel.getChildCount());
		thumbs.add(vw);
		// Marks only the thumbnail whose id equals the current selection.
		if(mSelectedVideoId != null)
			vw.setSelected(mSelectedVideoId.equals(vw.getVideoId()));
		else
			vw.setSelected(false);
	}
	
	/** Fills up characteristics parsed out of json for user's build
	 *  @param root		the json to parse
	 *  @param tag		the parent tag to parse
	 *  
	 *  @throws JSONException
	 *  **/
	private void fillUpCharacteristics (JSONObject root, String tag ) throws JSONException {
		// Only the three known tags map to a container; any other tag adds nothing.
		if ( root != null && tag != null ) {
			LinearLayout container = null;
			if ( tag.equals("gear") )
				container = gearContainer;
			else if ( tag.equals("skills"))
				container = skillsContainer;
			else if ( tag.equals("stats") )
				container = statsContainer;
			
			if ( container != null ) {
				JSONArray gear = root.getJSONArray(tag);
				// Each array element is an object, and every key in it becomes one row. For
				// example, [{"Helm":"Iron"},{"STR":"10"}] adds two rows, "Helm:" with "Iron" and
				// "STR:" with "10".
				for ( int i = 0; i < gear.length(); i++ ) {
					JSONObject row = gear.getJSONObject(i);
					Iterator<String> j = row.keys();
					while ( j.hasNext() ) {
						String keyValue = j.next();
						String valueString =  row.getString(keyValue);
						if ( keyValue != null && valueString != null ) 
							addBuildValue(container, keyValue, valueString);
					}
				}
			}
		}
	}
	
	/** Add a custom view representing a key and value in a linear layout of values
	 * 	@param parent  the parent layout to add the view to
	 * 	@param key
	 *  @param value		**/
	private void addBuildValue (LinearLayout parent, String key, String value) {
		final Activity context = getActivity();
		// A detached fragment has no activity, so nothing is added in that case.
		if ( parent != null && context != null ) {
			LinearLayout child = (LinearLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_build_view_value, parent, false);
			
			parent.addView(child, parent.getChildCount());
			
			TextView tvKey = (TextView) child.findViewById(R.id.build_value_name);
			TextView tvValue = (TextView) child.findViewById(R.id.build_value_value);
			
			tvKey.setText(key+":");
			tvValue.setText(value);
		}
	}

	@Override
	public void onUnfriend() {
		// Called back by the unfriend dialog. The button flips to add-friend only after the server
		// deletion succeeds; a failure is only logged.
		if (mCurrentUser != null) {
			final DBManager manager = DBManager.getInstance(getActivity());
			final ParseClient client = ParseClient.getInstance();
			ParseUser mP = ParseUser.createWithoutData(ParseUser.class, mCurrentUser.getObjectId());
			client.unfriend(ParseUser.getCurrentUser(), mP, new DeleteCallback() {
				
				@Override
				public void done(ParseException e) {
					if (e == null) {
						mCurrentUser.setIsFriend(0);
						manager.saveDBUser(mCurrentUser);
						changeLayoutFNF(false);
					} else {
						e.printStackTrace();
					}
				}
			});						
		} 
	}

	@Override
	public void onMute() {
		// After the server save succeeds, the user is only marked blocked locally. The friend flag
		// and button are left unchanged.
		if (mCurrentUser != null) {
			final DBManager manager = DBManager.getInstance(getActivity());
			final ParseClient client = ParseClient.getInstance();
			ParseUser mP = ParseUser.createWithoutData(ParseUser.class, mCurrentUser.getObjectId());
			client.blockUser(ParseUser.getCurrentUser(), mP, new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if (e == null) {
						manager.setUserBlocked(mCurrentUser);
					} else {
						e.printStackTrace();
					}
				}
			});						
		} 
	}
	
	/**
	 * Sets the label and leading icon to match the given state; the stored flag is not touched.
	 */
	private void changeLayoutFNF(boolean friends) {		
		if (friends) {
			btnFriends.setText(R.string.friends);
			btnFriends.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_friend, 0, 0, 0);
		} else {
			btnFriends.setText(R.string.add_friend);
			btnFriends.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_add_friend, 0, 0, 0);
		}
	}
}
