/*
 * Shows a title-less dialog with a camera button and a gallery button, and forwards the tap to a
 * ChoosePhotoCallback before closing itself. The caller supplies the callback through setContext
 * before the user can tap. With no callback set, a tap only closes the dialog. onCreateView
 * inflates the layout and wires both listeners, so the buttons exist only after the view is
 * created.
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
import com.belnovo.guildbook.util.ChoosePhotoCallback;

/**
 * A simple dialog to ask user to choose a photo.
 * 1. Use Camera to take a photo.
 * 2. Use Gallery to pick an existed photo.
 */

public class ChoosePhotoDialog extends DialogFragment {
    /**
     * Receiver of the user's choice. It is public and may stay null, in which case both buttons
     * just dismiss.
     */
    public ChoosePhotoCallback mContext;
    private View btnCamera, btnGallery;

    public void setContext(ChoosePhotoCallback ctx) {
        mContext = ctx;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // getDialog() returns null when the fragment is embedded in a layout rather than shown as
        // a dialog, so the title removal is skipped in that case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Must call require method as follow:
            Window window = dialog.getWindow();
            // requestFeature has to run before the dialog's content is set, which DialogFragment
            // does only after onCreateView returns, so this is the place to drop the title bar.
            if (window != null)
                window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate the layout to use as dialog or embedded fragment
        View root = inflater.inflate(R.layout.popup_choose_image, container, false);
        btnCamera = root.findViewById(R.id.choose_img_camera);
        btnGallery = root.findViewById(R.id.choose_img_gallery);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.takePhoto();
                // Dismissal is guarded because an embedded fragment has no dialog to close.
                if (getDialog() != null)
                    getDialog().dismiss();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null)
                    mContext.pickPhoto();
                if (getDialog() != null)
                    getDialog().dismiss();
            }
        });

        return root;
    }
}
