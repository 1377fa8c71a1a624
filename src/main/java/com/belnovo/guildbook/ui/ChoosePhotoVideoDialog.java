/*
 * Asks whether the user wants an image or a video, while the source, gallery or camera, is fixed
 * beforehand through the public isGallery flag. A tap routes to one of the four
 * ChooseImageVideoCallback methods, chosen by the button and the flag, and then dismisses the
 * dialog. The caller sets the flag and the callback through setContext before showing the dialog.
 * Because the flag is read at tap time, a change made while the dialog is open still takes effect.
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

public class ChoosePhotoVideoDialog extends DialogFragment {
    /**
     * false, the default, selects the camera. For example, isGallery = true with Video tapped
     * calls chooseVideoFromGallery.
     */
    public boolean isGallery = false;
    public ChooseImageVideoCallback mContext;
    private View btnImage, btnVideo;

    public void setContext(ChooseImageVideoCallback ctx) {
        mContext = ctx;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Must call require method as follow:
            Window window = dialog.getWindow();
            if (window != null)
                window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate the layout to use as dialog or embedded fragment
        View root = inflater.inflate(R.layout.popup_image_video, container, false);
        btnImage = root.findViewById(R.id.choose_image);
        btnVideo = root.findViewById(R.id.choose_video);

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, nothing is chosen, but the dialog still closes.
                if (mContext != null) {
                    if (isGallery)
                        mContext.chooseImageFromGallery();
                    else
                        mContext.chooseImageFromCamera();
                }
                getDialog().dismiss();
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null) {
                    if (isGallery)
                        mContext.chooseVideoFromGallery();
                    else
                        mContext.chooseVideoFromCamera();
                }
                getDialog().dismiss();
            }
        });

        return root;
    }

    /**
     * Receiver of the chosen media type and source. It is package-private and also serves
     * ChoosePhotoVideoCameraGalleryDialog, which calls each method from its own button instead of
     * using a flag.
     */
    interface ChooseImageVideoCallback {
        void chooseImageFromCamera();

        void chooseImageFromGallery();

        void chooseVideoFromCamera();

        void chooseVideoFromGallery();
    }
}
