/*
 * A share menu for one post, offering the user's wall, Facebook, or one of the user's guilds.
 * Before showing it, the caller sets a SharePostCallback and the post's list position. Each choice
 * forwards that position to the callback and closes the dialog. The wall and Facebook buttons work
 * at once, while the guild rows appear only after ParseClient returns the user's guilds and
 * ButtonGuildsAdapter renders one labelled row per guild.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public class SharePostDialog extends DialogFragment{
    /**
     * Every method receives the position given to setPosition; guild sharing also receives the
     * chosen ParseGuild.
     */
    public interface SharePostCallback{
        void onShareWall(int position);
        void onShareFB(int position);
        void onShareGuild(int position, ParseGuild guild);
    }

    private final static String TAG = SharePostDialog.class.getSimpleName();

    private View btnWall;
    private View btnFB;
    private ListView lvGuildButtons;

    private ButtonGuildsAdapter mAdapter;
    private ParseUser mCurrentUser;
    /**
     * Holds the callback. When it is null, the wall and Facebook buttons still close the dialog
     * but notify no one, and tapping a guild row does nothing.
     */
    private SharePostCallback mContext;
    /**
     * Stays -1 if setPosition was never called, and the callbacks then receive -1.
     */
    private int position = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null; it is passed unchanged to the guild query.
        mCurrentUser = ParseUser.getCurrentUser();
    }

    public void setCallback(SharePostCallback context) {
        mContext = context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Requested before the dialog's content is set, which happens after onCreateView.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        View root = inflater.inflate(R.layout.popup_share_post, container, false);

        btnWall = root.findViewById(R.id.share_btn_wall);
        btnFB = root.findViewById(R.id.share_btn_facebook);
        lvGuildButtons = (ListView) root.findViewById(R.id.share_btn_guild_list);

        btnWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null) {
                    mContext.onShareWall(position);
                }
                // The dialog closes whether or not a callback was set.
                getDialog().dismiss();
            }
        });

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null) {
                    mContext.onShareFB(position);
                }
                getDialog().dismiss();
            }
        });

        ParseClient client = ParseClient.getInstance();
        // The guild list loads asynchronously. Until it returns, or if it fails or comes back
        // empty, the list has no rows and only the wall and Facebook buttons can be used.
        client.getGuildsForUser(0, -1, mCurrentUser, new FindCallback<ParseGuild>() {
            @Override
            public void done(List<ParseGuild> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        Activity context = getActivity();
                        // The result may arrive after the dialog is detached, when getActivity()
                        // returns null; in that case no adapter is built.
                        if (context != null) {

                            mAdapter = new ButtonGuildsAdapter(objects, context);
                            lvGuildButtons.setAdapter(mAdapter);
                            lvGuildButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                      @Override
                                                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                          if (mAdapter != null) {
                                                                              // Here position is the tapped row and picks the
                                                                              // guild; the post's position comes from the outer
                                                                              // field through SharePostDialog.this.position.
                                                                              ParseGuild guild = (ParseGuild) mAdapter.getItem(position);
                                                                              if (guild != null && mContext != null) {
                                                                                  mContext.onShareGuild(SharePostDialog.this.position, guild);
                                                                                  // Unlike the other two buttons, a guild row closes
                                                                                  // the dialog only when a callback exists and the row
                                                                                  // holds a guild.
                                                                                  getDialog().dismiss();
                                                                              }
                                                                          }
                                                                      }
                                                                  }
                            );
                        }
                    }
                } else {
                    Log.e(TAG, "Cannot load list of users guild in Share dialog: "+e.getLocalizedMessage());
                }
            }
        });

        return root;
    }

    /**
     * An inner class, so getView can call the dialog's getString. It is backed by the list given
     * to the constructor, and null data gives zero rows.
     */
    public class ButtonGuildsAdapter extends BaseAdapter {

        List<ParseGuild> data;
        LayoutInflater inflater;

        public ButtonGuildsAdapter(List<ParseGuild> data, Context context) {
            this.data = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position also serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View root = inflater.inflate(R.layout.item_share_in_guild, parent, false);

            TextView text = (TextView) root.findViewById(R.id.btn_post_guild_text);

            ParseGuild guild = (ParseGuild) getItem(position);
            if (guild != null) {
                // The label is the post_guild_template string filled with the guild name, which
                // FormatUtils.capWords capitalises. A null item leaves the row's layout text
                // unchanged.
                text.setText(getString(R.string.post_guild_template, FormatUtils.capWords(guild.getName())));
            }

            return root;
        }
    }
}
