/*
 * Shows a dialog with no title for renaming a chat. The caller sets the current name and a
 * ChatOptionsCallback before showing it, and the field starts with that name. Save passes the
 * trimmed new name to the callback and closes the dialog.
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
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.util.Utils;

public class ChatOptionsDialog extends DialogFragment {

    public interface ChatOptionsCallback {
        void onSave(String newName);
    }

    @BindView(R.id.et_chat_name)
    EditText etChatName;

    /**
     * Both fields are set only through the setters and are not kept in the fragment's saved state,
     * so they must be set before the view is created.
     */
    private ChatOptionsCallback mContext;
    private String mPrevName;

    public void setContext(ChatOptionsCallback context) {
        mContext = context;
    }

    public void setPrevName(String prevName) {
        mPrevName = prevName;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown embedded rather than as a dialog. The
        // title is removed here because the feature must be requested before the dialog's content
        // is set.
        final Dialog dialog = getDialog();
        if(dialog != null) {
            final Window window = dialog.getWindow();
            if(window != null)
                window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        final View v = inflater.inflate(R.layout.dialog_change_chat_name, container, false);
        ButterKnife.bind(this, v);

        etChatName.setText(mPrevName);

        return v;
    }

    @OnClick(R.id.btn_cancel)
    public void onCancel() {
        getDialog().dismiss();
    }

    @OnClick(R.id.btn_save)
    public void onSave() {
        final String newName = etChatName.getText().toString().trim();
        // Trimming first means a name of only spaces counts as empty and is rejected with a toast,
        // leaving the dialog open.
        if(!newName.equals("")) {
            // The callback is optional; without it the dialog still closes and the new name is
            // dropped.
            if(mContext != null)
                mContext.onSave(newName);
            Utils.hideSoftKeyboard(getActivity(), etChatName);
            getDialog().dismiss();
        } else {
            Utils.showShortToast(getActivity(), "Name cannot be empty");
        }
    }
}
