/*
 * Offers four choices in one title-less dialog: photo from camera, photo from gallery, video from
 * gallery and video from camera. Each button calls the matching method of the
 * ChooseImageVideoCallback interface declared in ChoosePhotoVideoDialog, then dismisses the
 * dialog. The callback comes from setContext and is null-checked on every tap, so the dialog still
 * closes when none is set. Dismissal calls getDialog() without a null check, so the buttons rely
 * on the fragment being shown as a dialog rather than embedded.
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

public class ChoosePhotoVideoCameraGalleryDialog extends DialogFragment {
    /**
     * Typed with the package-private interface nested in ChoosePhotoVideoDialog, which keeps both
     * classes tied to this package.
     */
    public ChoosePhotoVideoDialog.ChooseImageVideoCallback mContext;
    private View btnCameraPhoto, btnGalleryPhoto, btnCameraVideo, btnGalleryVideo;

    public void setContext(ChoosePhotoVideoDialog.ChooseImageVideoCallback ctx) {
        mContext = ctx;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Null when the fragment is embedded, and then no title feature is requested.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Must call require method as follow:
            Window window = dialog.getWindow();
            // Requested here because the dialog's content is set only after onCreateView returns,
            // and the feature cannot be changed after that.
            if (window != null)
                window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate the layout to use as dialog or embedded fragment
        View root = inflater.inflate(R.layout.popup_choose_attachment, container, false);
        // The photo buttons use the same view IDs as ChoosePhotoDialog, but they are looked up in
        // the popup_choose_attachment layout.
        btnCameraPhoto = root.findViewById(R.id.choose_img_camera);
        btnGalleryPhoto = root.findViewById(R.id.choose_img_gallery);
        btnGalleryVideo = root.findViewById(R.id.choose_video_gallery);
        btnCameraVideo = root.findViewById(R.id.choose_video_camera);

        btnCameraPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.chooseImageFromCamera();
                getDialog().dismiss();
            }
        });

        btnGalleryPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.chooseImageFromGallery();
                getDialog().dismiss();
            }
        });

        btnGalleryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.chooseVideoFromGallery();
                getDialog().dismiss();
            }
        });

        btnCameraVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.chooseVideoFromCamera();
                getDialog().dismiss();
            }
        });

        return root;
    }
}
