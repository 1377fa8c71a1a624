/*
 * Shows a small untitled popup with Unfriend and Mute buttons, built on the support
 * DialogFragment. The owner passes a callback through setContext before showing it. Each button
 * calls the matching callback method if one is set, then closes the dialog. The callback lives in
 * a plain field, so a dialog recreated by the system has none and its buttons only close it.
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

import com.belnovo.guildbook.R;

public class UnfriendUserDialog extends DialogFragment {
    /**
     * Set by setContext; while null, the buttons just dismiss.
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
                // The no-title feature must be requested before the dialog's content is set, which
                // is why it happens here; getDialog() is null when the fragment is shown as a
                // plain embedded view.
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
                // Dismiss runs whether or not a callback was set.
                getDialog().dismiss();
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext != null) {
                    mContext.onMute();
                }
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
