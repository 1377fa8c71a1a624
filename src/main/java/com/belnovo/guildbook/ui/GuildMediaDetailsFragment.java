/*
 * Shows one post's media together with like and comment summaries that lead to the likes and
 * comments screens. onCreate reads the post id and media URL from the arguments. onCreateView
 * binds the views, sets up the bottom bar and calls setupMediaViews, which picks a viewer by file
 * type and starts two queries that fill the counters. A long press on the media opens
 * MediaOptionsDialog with this fragment as its MediaOptionsCallback. The share and download
 * handlers each fetch the post before they act.
 */
package com.belnovo.guildbook.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseLike;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.FileUtils;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetFileCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GuildMediaDetailsFragment extends BottomBarDetailsFragment
        implements MediaOptionsDialog.MediaOptionsCallback {
    @BindView(R.id.media_image) ImageView ivImage;
    @BindView(R.id.media_video) VideoView videoView;
    @BindView(R.id.num_likes) TextView tvLikesText;
    @BindView(R.id.num_comments) TextView tvCommentsText;

    /**
     * Media URL from the "extraUrl" argument; without it no media view is loaded.
     */
    private String mUrl;
    /**
     * Holds only the post id from "objectId"; while it is null the counters, both click handlers
     * and both dialog actions do nothing.
     */
    private ParsePost mPost;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("objectId")) {
                mPost = ParsePost.createWithoutData(ParsePost.class, args.getString("objectId"));
            }

            if (args.containsKey("extraUrl")) {
                mUrl = args.getString("extraUrl");
            }
        }

    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_guild;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle collection) {
        View view = inflater.inflate(R.layout.fragment_guild_media_details, container, false);
        ButterKnife.bind(this, view);

        setupBottomBar();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        setupMediaViews();

        return view;
    }

    private void setupMediaViews() {
        if (mUrl != null) {
            // The type is decided from the URL alone. Videos go to the VideoView, GIFs go through
            // Glide's drawable target so they animate, and anything else is loaded by Picasso as a
            // still image. In each case the view that is not used is hidden.
            if (Utils.isVideoFile(mUrl)) {
                videoView.setVisibility(View.VISIBLE);
                ivImage.setVisibility(View.GONE);
                videoView.setVideoPath(mUrl);
                // Playback starts as soon as the media is prepared; no media controller is
                // attached here.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

            } else if(Utils.isGifImage(mUrl)) {
                videoView.setVisibility(View.GONE);
                ivImage.setVisibility(View.VISIBLE);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivImage);
                Glide.with(getActivity())
                        .load(mUrl)
                        .into(imageViewTarget);
            } else {
                videoView.setVisibility(View.GONE);
                ivImage.setVisibility(View.VISIBLE);
                Picasso.with(getActivity())
                        .load(mUrl)
                        .into(ivImage);
            }
        }

        if (mPost != null) {
            ParseClient client = ParseClient.getInstance();
            client.getCommentsCountForPost(mPost, new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    // On failure the label keeps whatever text the layout gave it.
                    if (e == null) {
                        tvCommentsText.setText(FormatUtils.getCommentsCountLabel(count, getActivity()));
                    }
                }
            });
            client.getLikesForPost(mPost, new FindCallback<ParseLike>() {
                @Override
                public void done(List<ParseLike> objects, ParseException e) {
                    // The reply can arrive after the fragment has been detached, when getString
                    // would have no resources to read.
                    if (!isAdded()) return;
                    if (e == null) {
                        if (objects != null) {
                            int size = objects.size();
                            // The label depends on the number of likes. None shows "0", and one
                            // shows that liker's full name. More than one shows the first liker's
                            // name plus the number of the others, using the singular template only
                            // when exactly one other remains: 2 likes give the name and 1, 5 likes
                            // give the name and 4.
                            if (size > 1) {
                                // Stays empty if the first entry is null, so the template still
                                // fills in the count.
                                String firstUserName = "";
                                ParseLike like = objects.get(0);
                                if (like != null) {
                                    ParseUser author = like.getAuthor();
                                    firstUserName = FormatUtils.getFullName(author);
                                }

                                if (size - 1 == 1) {
                                    tvLikesText.setText(getString(R.string.likes_media_template_singular,
                                            firstUserName, size - 1));
                                } else {
                                    tvLikesText.setText(getString(R.string.likes_media_template,
                                            firstUserName, size - 1));
                                }
                            } else if (size == 0) {
                                tvLikesText.setText("0");
                            } else {
                                ParseLike like = objects.get(0);
                                if (like != null) {
                                    ParseUser author = like.getAuthor();
                                    tvLikesText.setText(FormatUtils.getFullName(author));
                                }
                            }
                        } else {
                            // A null list shows "0", and so does a failed query in the branch
                            // below.
                            tvLikesText.setText("0");
                        }
                    } else {
                        tvLikesText.setText("0");
                    }
                }
            });
        }
    }

    @OnClick(R.id.num_comments)
    public void onCommentsClick() {
        if (mPost != null) {
            Bundle args = new Bundle();
            args.putString("objectId", mPost.getObjectId());
            mCallback.showFragment(GuildMediaCommentsFragment.class.getName(), args, true);
        }
    }

    @OnClick(R.id.num_likes)
    public void onLikesClick() {
        // Passes the same argument key to the likes screen.
        if (mPost != null) {
            Bundle args = new Bundle();
            args.putString("objectId", mPost.getObjectId());
            mCallback.showFragment(GuildMediaLikesFragment.class.getName(), args, true);
        }
    }

    @OnLongClick(R.id.media)
    public boolean onMediaLongClick() {
        MediaOptionsDialog dialog = new MediaOptionsDialog();
        dialog.setContext(this);
        dialog.show(getFragmentManager(), MediaOptionsDialog.class.getName());
        return true;
    }

    @Override
    public void onShare() {
        final ParseClient client = ParseClient.getInstance();
        if (client != null && mPost != null) {
            // Does nothing when there is no post. As for a download, the post is fetched first: the
            // share copies its image and author. A failed fetch ends here with no feedback.
            mPost.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
                @Override
                public void done(ParsePost object, ParseException e) {
                    // A failed fetch shows nothing to the user.
                    if (e == null) {
                        // Both outcomes report through a short toast.
                        client.shareMediaOnWall(object, ParseUser.getCurrentUser(), new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Utils.showShortToast(getActivity(), "Shared on your wall");
                                } else {
                                    Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onDownload() {
        ParseClient client = ParseClient.getInstance();
        if (client != null && mPost != null) {
            final ProgressDialog pd = new ProgressDialog(getActivity());

            // Neither the back key nor a touch outside can close the dialog, so it stays up until
            // the download callback dismisses it.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(100);
            pd.setProgress(0);

            mPost.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
                @Override
                public void done(ParsePost object, ParseException e) {
                    if (e == null) {
                        // The fetched post replaces the id-only reference, so later calls see a
                        // loaded object.
                        mPost = object;
                        ParseFile file = mPost.getImage();
                        // A post with no image ends here without a message, and the dialog is
                        // never shown.
                        if (file != null) {
                            //Present ProgressDialog
                            pd.show();

                            file.getFileInBackground(new GetFileCallback() {
                                @Override
                                public void done(File src, ParseException e) {
                                    if (e == null && src != null) {
                                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                        // The copy keeps the downloaded file's name, so a source
                                        // named clip.mp4 ends up as clip.mp4 in Downloads.
                                        File dst = new File(dir, src.getName());

                                        try {
                                            FileUtils.copy(src, dst);
                                            Utils.showShortToast(getActivity(), "File was saved to " + dst.getPath());
                                            // Runs only after a successful copy, so the media
                                            // scanner is pointed at a file that exists, and only
                                            // while the screen is there (turning the phone rebuilds
                                            // it).
                                            if (isAdded()) galleryAddPic(dst.getAbsolutePath());
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    } else if (e != null) {
                                        Utils.showShortToast(getActivity(), Utils.getUserFriendlyMessage(e));
                                    }
                                    // Dismissed on every result path, including copy failure and a
                                    // null file with no error, unless the screen was rebuilt
                                    // meanwhile and took the dialog's window with it.
                                    if (isAdded()) pd.dismiss();
                                }
                            }, new ProgressCallback() {
                                @Override
                                public void done(Integer percentDone) {
                                    // Parse reports progress as a percentage from 0 to 100, which
                                    // matches setMax(100).
                                    pd.setProgress(percentDone);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void galleryAddPic(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

}
