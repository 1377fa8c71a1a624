/*
 * Dialog that asks for an email address and hands the trimmed address to a caller-supplied
 * callback before closing. Cancel only dismisses; an empty address shows a toast and keeps the
 * dialog open.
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

public class ForgotPasswordDialog extends DialogFragment {
    public interface ForgotPasswordCallback {
        void onSendResetRequest(String email);
    }

    @BindView(R.id.et_email)
    EditText etEmail;
    /**
     * Optional; without it a valid reset request just closes the dialog.
     */
    private ForgotPasswordCallback mCallback;

    public void setCallback(ForgotPasswordCallback callback) {
        mCallback = callback;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // request a window without the title
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Requesting a window feature has to happen before the dialog's content is set,
                // which is why it is done here, before the layout is returned.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        View root = inflater.inflate(R.layout.popup_forgot_password, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @OnClick(R.id.btn_cancel)
    public void onCancel() {
        getDialog().dismiss();
    }

    @OnClick(R.id.btn_reset)
    public void onRestore() {
        // Trimming first means an address made only of spaces counts as empty.
        String email = etEmail.getText().toString().trim();
        if (!email.equals("")) {
            if (mCallback != null) {
                mCallback.onSendResetRequest(email);
            }
            // The dialog closes after a non-empty address even when no callback is set.
            getDialog().dismiss();
        } else {
            Utils.showShortToast(getActivity(), "Email cannot be empty");
        }
    }
}
