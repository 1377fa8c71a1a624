/*
 * Shows a small untitled dialog with three actions: hide a post, mute its author, or message its
 * author. Each button passes the stored position to the PostOptionsCallback, if one is set, and
 * then dismisses the dialog. The setters for callback, position and username must be called before
 * the view is created. The username only fills the mute and message labels at creation time.
 */
package com.belnovo.guildbook.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belnovo.guildbook.R;

public class PostOptionsDialog extends DialogFragment {
    public interface PostOptionsCallback {
        void onHidePost(int position);
        void onMuteUser(int position);
        void onMessageUser(int position);
    }

    /**
     * This may be null. The buttons then only dismiss the dialog.
     */
    private PostOptionsCallback mContext;
    /**
     * This stays -1 if setPosition is never called, and that value is what the callback then
     * receives.
     */
    private int position = -1;
    private String mUserName;

    private View btnHidePost;
    private View btnMuteUser;
    private View btnMessageUser;

    public void setCallback(PostOptionsCallback context) {
        mContext = context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUsername(String name) {
        mUserName = name;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown as a plain view. The title feature has to
        // be requested before the content is inflated into the window.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        View root = inflater.inflate(R.layout.popup_post_options, container, false);

        btnHidePost = root.findViewById(R.id.post_options_btn_block_post);
        btnMuteUser = root.findViewById(R.id.post_options_btn_block_user);
        btnMessageUser = root.findViewById(R.id.post_options_btn_message_user);

        TextView tvMuteUser = (TextView)root.findViewById(R.id.tvMuteUser);
        TextView tvMessageUser = (TextView)root.findViewById(R.id.tvMessageUser);

        btnHidePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                    mContext.onHidePost(position);
                }
                // The dialog closes whether or not a callback was registered.
                getDialog().dismiss();
            }
        });

        btnMuteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                    mContext.onMuteUser(position);
                }
                getDialog().dismiss();
            }
        });

        btnMessageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                    mContext.onMessageUser(position);
                }
                getDialog().dismiss();
            }
        });

        // Without a name the two labels keep their layout text. The format strings insert the name
        // into the mute and message labels.
        if (mUserName != null) {
            tvMuteUser.setText(getString(R.string.mute_user, mUserName));
            tvMessageUser.setText(getString(R.string.message_user, mUserName));
        }

        return root;
    }
}
