/*
 * Shows a login prompt dialog that sends the user to a web login page or lets them skip login. The
 * dialog factory stores the can-skip flag in the argument Bundle, and onCreateDialog reads it back
 * to show or hide the "never" checkbox. The browser and register buttons both call launchBrowser,
 * which builds the login URL, records the browser state through CloudBackup, opens the page and
 * finishes a CloudBackupActivity host. Skipping or cancelling the dialog closes a
 * CloudBackupActivity host instead.
 */
package jp.syronor.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Locale;

public class LoginFragment extends DialogFragment {
	public static final String LOGIN_URL = "https://www.login.example/id/jump.php";

	private static final String CAN_SKIP = "CAN_SKIP";

	/**
	 * The flag goes into arguments, not a field, so it is still there when the fragment is
	 * recreated.
	 */
	public static LoginFragment dialog(boolean can_skip) {
		LoginFragment lf = new LoginFragment();

		Bundle args = new Bundle();
		args.putBoolean(CAN_SKIP, can_skip);
		lf.setArguments(args);
		lf.setCancelable(true);

		return lf;
	}

	/**
	 * Builds LOGIN_URL plus package name and language, e.g. package "a.b" in a French locale gives
	 * "?p_name=a.b&lang=en"; only Japanese is passed through as "ja".
	 */
	private void launchBrowser() {
		try {
			Locale locale = Locale.getDefault();

			StringBuilder sb = new StringBuilder(LOGIN_URL);
			sb.append("?p_name=");
			sb.append(getActivity().getPackageName());
			if (locale.getLanguage().equals("ja")) {
				sb.append("&lang=");
				sb.append(locale.getLanguage());
			} else {
				sb.append("&lang=en");
			}

			// The browser state is recorded before leaving the app, so it is already set when
			// control comes back.
			CloudBackup.setState(getActivity(), CloudBackup.STATE_BROWSER);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// A CloudBackupActivity host exists only to show this prompt, so it is finished once
			// the browser is open.
			if (getActivity() instanceof CloudBackupActivity) {
				getActivity().finish();
			}
		} catch (Exception e) {
			SyronorDialogFragment.showDialog(CloudBackupActivity.DIALOG_ERROR, getString(R.string.cb_offline), getActivity());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the prompt also closes a CloudBackupActivity host, so it is not left empty.
		if (getActivity() instanceof CloudBackupActivity) {
			((CloudBackupActivity)getActivity()).close();
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.cb_login, null);
		dialogBuilder.setView(layout);

		Button btn_browser = layout.findViewById(R.id.cb_login_browser);
		// Each button is optional in the layout, so a missing one just gets no handler.
		if (btn_browser != null) {
			btn_browser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchBrowser();
				}
			});
		}

		Button btn_register = layout.findViewById(R.id.cb_login_register);
		if (btn_register != null) {
			btn_register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchBrowser();
				}
			});
		}

		final CheckBox cb_never = layout.findViewById(R.id.cb_never_checkbox);
		// When skipping is not allowed the "never" checkbox is hidden, but the skip button still
		// dismisses the dialog.
		if (!getArguments().getBoolean(CAN_SKIP)) {
			cb_never.setVisibility(View.GONE);
		}

		Button btn_skip = layout.findViewById(R.id.cb_login_skip);
		if (btn_skip != null) {
			btn_skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a checked box stores the skip-login flag; a plain skip just closes this
					// time.
					if (cb_never.isChecked()) {
						CloudBackup.setSkipLogin(getActivity(), true);
					}
					dismiss();
					if (getActivity() instanceof CloudBackupActivity) {
						((CloudBackupActivity)getActivity()).close();
					}
				}
			});
		}

		return dialogBuilder.create();
	}
}
