/*
 * A two-item menu dialog hosted by CloudBackupActivity. Logout goes straight to a confirm dialog.
 * Upload first asks the server whether a device-change save already exists, then shows either the
 * overwrite confirm or the plain upload confirm. CloudBackupActivity answers each confirm through
 * its dialog id. Backing out of the menu closes the host activity.
 */
package jp.syronor.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Menu for a user who is already logged in: a device-change upload request or logout. Cancelling
 * closes the host.
 */
public class AnshinFragment extends DialogFragment {

	public static void showDialog(CloudBackupActivity activity) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// commitAllowingStateLoss lets the menu be added even after the activity has saved its
		// state; in that case the transaction is lost if the activity is recreated.
		ft.add(new AnshinFragment(), null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * A confirm dialog whose answer CloudBackupActivity handles.
	 */
	private static void confirm(CloudBackupActivity activity, int dialogId, int titleId, int messageId) {
		SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(dialogId,
				activity.getString(titleId), activity.getString(messageId), true, activity), activity);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		((CloudBackupActivity)getActivity()).close();
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CloudBackupActivity activity = (CloudBackupActivity)getActivity();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.cb_show_login);
		// which indexes this array: 0 is upload and 1 is logout. Reordering the items means the
		// check below must change too.
		String[] items = {getString(R.string.cb_menu_upload), getString(R.string.cb_menu_logout)};
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					confirm(activity, CloudBackupActivity.DIALOG_LOGOUT, R.string.cb_menu_logout, R.string.cb_confirm_logout);
					return;
				}
				// A device-change save already on the server needs the overwrite confirm.
				CloudBackup.checkDeviceChangeSave(activity, new CloudBackup.CheckServerSaveCallback() {
					@Override
					void callback(boolean exists, int number, CloudBackup.ServerResponseDeviceChange response) {
						if (exists) {
							confirm(activity, CloudBackupActivity.DIALOG_CONFIRM_UPLOAD_REWRITE, R.string.cb_menu_upload, R.string.cb_confirm_upload_rewrite);
						} else {
							confirm(activity, CloudBackupActivity.DIALOG_CONFIRM_UPLOAD, R.string.cb_menu_upload, R.string.cb_confirm_upload);
						}
					}
				});
			}
		});
		return dialogBuilder.create();
	}
}
