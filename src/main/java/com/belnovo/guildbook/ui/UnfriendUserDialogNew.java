/*
 * Shows an untitled popup with Unfriend and Mute buttons, built on the platform
 * android.app.DialogFragment, so it is shown through the framework fragment manager. The host sets
 * a callback with setContext first. Each button calls the matching callback method when one is
 * present and then closes the dialog. The callback sits in a plain field, so a dialog the system
 * recreates has none and its buttons only dismiss.
 */
package com.belnovo.guildbook.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belnovo.guildbook.R;

public class UnfriendUserDialogNew extends DialogFragment {
    /**
     * Filled by setContext; null leaves both buttons as close-only.
     */
    private UnfriendUserCallback mContext;
    private View btnUnfriend;
    private View btnMute;

    public void setContext(UnfriendUserCallback context) {
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Requesting no title must happen before content is added to the window, so it is
                // done here, before the layout is returned.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        View root = inflater.inflate(R.layout.popup_unfriend_options, container, false);
        btnUnfriend = root.findViewById(R.id.unfriend_options_btn_unfriend);
        btnMute = root.findViewById(R.id.unfriend_options_btn_mute);

        btnUnfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext != null) {
                    mContext.onUnfriend();
                }
                getDialog().dismiss();
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext != null) {
                    mContext.onMute();
                }
                // Closing happens in either case, even when no callback is set.
                getDialog().dismiss();
            }
        });

        return root;
    }

    public interface UnfriendUserCallback {
        void onUnfriend();
        void onMute();
    }
}
