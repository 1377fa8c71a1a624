/*
 * Shows a title-less dialog with download and share buttons and forwards each tap to the callback
 * set through setContext. Each button calls its callback method, if one is set, and then dismisses
 * the dialog, so with no callback a tap only closes it.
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

public class MediaOptionsDialog extends DialogFragment {

    public interface MediaOptionsCallback{
        void onDownload();
        void onShare();
    }

    /**
     * Receives the button callbacks; it stays null until setContext is called.
     */
    private MediaOptionsCallback mContext;
    private View btnDownload, btnShare;

    public void setContext(MediaOptionsCallback context) {
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Dialog  dialog = getDialog();
        // getDialog() returns null when the fragment is shown as an embedded view rather than as a
        // dialog, so the title is removed only in dialog mode.
        if (dialog!= null){
            final Window w = dialog.getWindow();
            // The title feature has to be requested before the dialog's content is set, which is
            // why this runs first in onCreateView.
            if (w!=null) w.requestFeature(Window.FEATURE_NO_TITLE);
        }

        final View root = inflater.inflate(R.layout.popup_media_options,container,false);
        //save ui elements

        btnDownload = root.findViewById(R.id.btn_download);
        btnShare = root.findViewById(R.id.btn_share);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext!=null) mContext.onDownload();
                getDialog().dismiss();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext!=null) mContext.onShare();
                getDialog().dismiss();
            }
        });

        return root;
    }
}
