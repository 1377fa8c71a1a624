/*
 * A dialog in which the signed-in user writes a report about another user and submits it. The
 * caller passes the reported user through setUser before showing the dialog. Send validates the
 * text, builds a ParseReportedUser from the reported user, the reporter and the text, and saves it
 * in the background. Cancel only hides the keyboard and closes the dialog.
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
import com.belnovo.guildbook.model.ParseReportedUser;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ReportUserDialog extends DialogFragment{
	
	/**
	 * Bound in onCreateView and read by both click handlers.
	 */
	@BindView(R.id.et_report_text)
	EditText etReportText;
	
	/**
	 * Stays null unless setUser is called, and onReport then refuses to send.
	 */
	private ParseUser user;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				// Title removal must be requested before the dialog's content is set, which
				// happens after onCreateView, so it is done here.
				window.requestFeature(Window.FEATURE_NO_TITLE);
			}
		}
		
		View root = inflater.inflate(R.layout.popup_report_user, container, false);
		
		ButterKnife.bind(this, root);
		
		return root;
	}
	
	public void setUser(ParseUser user) {
		this.user = user;
	}
	
	@OnClick(R.id.btn_report_cancel)
	public void onCancel() {
		Utils.hideSoftKeyboard(getActivity(), etReportText);
		getDialog().dismiss();
	}
	
	@OnClick(R.id.btn_report_send)
	public void onReport() {
		// The text is trimmed, so whitespace-only input counts as empty.
		String text = etReportText.getText().toString().trim();
		ParseUser author = ParseUser.getCurrentUser();

		// A missing reporter, a missing reported user and empty text all show the same empty-text
		// message.
		if (author == null || user == null || text.equals("")) {
			Utils.showShortToast(getActivity(), getString(R.string.err_report_text_empty));
		} else {
			ParseReportedUser report = new ParseReportedUser();
			report.setUser(user);
			report.setReporter(author);
			report.setText(text);
			// The save runs in the background, with Send off meanwhile. The success toast and
			// dismissal wait for it; a failed save shows its error and keeps the dialog open with
			// the text.
			final View send = getView().findViewById(R.id.btn_report_send);
			send.setEnabled(false);
			report.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						Utils.showShortToast(getActivity(), R.string.msg_report_was_sent);
						if (getDialog() != null) getDialog().dismiss();
					} else {
						send.setEnabled(true);
						Utils.showShortToast(getActivity(), e.getLocalizedMessage());
					}
				}
			});
			
			// The keyboard is hidden as soon as the save starts, without waiting for its result.
			Utils.hideSoftKeyboard(getActivity(), etReportText);
		}
	}
}
