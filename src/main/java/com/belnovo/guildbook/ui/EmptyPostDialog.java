/*
 * Shows the popup_empty_post layout as a dialog without a title, whose okay button simply closes
 * it.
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

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;

/**
 * Tells the user that a post with no text and no attachment cannot be sent.
 */
public class EmptyPostDialog extends DialogFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set, so it is done here, before
        // the inflated view is returned. getDialog and getWindow are both checked because either
        // may be null.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        View root = inflater.inflate(R.layout.popup_empty_post, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @OnClick(R.id.btn_okay)
    void wellOkay() {
        dismiss();
    }
}
