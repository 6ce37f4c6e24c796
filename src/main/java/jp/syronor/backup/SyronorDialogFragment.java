/*
 * Builds a general alert dialog whose title, message, button labels, id and listener kind travel
 * in the argument Bundle, so it can be rebuilt after recreation. The dialog factories fill that
 * Bundle and showDialog adds the fragment through a transaction that tolerates state loss.
 * onCreateDialog first dismisses any showing dialog with the same id, reads the arguments with
 * defaults, and builds either a yes/no or a single-button alert with a custom title view. Button
 * presses and cancels go to a weakly held listener: an activity set in onAttach, or a target
 * fragment resolved in onCreateDialog.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SyronorDialogFragment extends DialogFragment {
	/**
	 * Id passed back to the listener so one listener can tell its dialogs apart; a recreated
	 * fragment gets it back from the arguments.
	 */
	private int dialogId = 0;

	public static final String TITLE = "TITLE";
	public static final String MESSAGE = "MESSAGE";
	public static final String POSITIVE_TEXT = "POSITIVE_TEXT";
	public static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
	public static final String DIALOG_ID = "DIALOG_ID";
	public static final String HAS_YES_NO = "HAS_YES_NO";
	public static final String HTML_MESSAGE = "HTML_MESSAGE";

	public static final String TARGET_IS_FRAGMENT = "TARGET_IS_FRAGMENT";


	/**
	 * Held weakly so an open dialog does not keep the listening activity or fragment alive.
	 */
	private WeakReference<SyronorDialogListener> listener;

	public interface SyronorDialogListener {
		void onNegativeButton(int dialog_id);
		void onPositiveButton(int dialog_id);
	}

	/**
	 * Keeps at most one showing dialog per id: any showing SyronorDialogFragment with the same id
	 * is dismissed. The fragment being built has no showing dialog yet, so it skips itself.
	 */
	private static void deleteDialog(FragmentManager fm, int dialog_id) {
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f instanceof SyronorDialogFragment) {
					SyronorDialogFragment df = (SyronorDialogFragment)f;
					Dialog d = df.getDialog();
					if (d != null && d.isShowing()) {
						if (dialog_id == df.dialogId) {
							df.onDismissExclusiveDialog();
							df.dismissAllowingStateLoss();
						}
					}
				}
			}
		}
	}

	// Hook for subclasses; called before a showing dialog with the same id is dismissed.
	protected void onDismissExclusiveDialog() {
	}

	public static SyronorDialogFragment dialog(
			int dialog_id, String title, String message,
			boolean has_yes_no,
			SyronorDialogListener listener) {
		return dialog(dialog_id, title, message, has_yes_no, listener, null, null, false);
	}

	public static SyronorDialogFragment dialog(
			int dialog_id, String title, String message,
			boolean has_yes_no,
			SyronorDialogListener listener, String positive_text, String negative_text, boolean html_message) {
		SyronorDialogFragment f = new SyronorDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putInt(DIALOG_ID, dialog_id);

		args.putBoolean(HAS_YES_NO, has_yes_no);

		args.putString(POSITIVE_TEXT, positive_text);
		args.putString(NEGATIVE_TEXT, negative_text);

		args.putBoolean(HTML_MESSAGE, html_message);

		// TARGET_IS_FRAGMENT records the listener kind, 1 for a fragment and 2 for an activity;
		// any other listener is not stored and gets no callbacks.
		if (listener instanceof Fragment) {
			args.putInt(TARGET_IS_FRAGMENT, 1);
			// The id doubles as the target request code.
			f.setTargetFragment((Fragment)listener, dialog_id);
		} else if (listener instanceof FragmentActivity) {
			args.putInt(TARGET_IS_FRAGMENT, 2);
		}

		f.dialogId = dialog_id;
		f.setArguments(args);

		return f;
	}

	/**
	 * Untagged, single-button dialog with an empty title; the activity becomes the listener only
	 * if it implements SyronorDialogListener.
	 */
	public static void showDialog(int dialog_id, String message, FragmentActivity activity) {
		SyronorDialogFragment ndf = null;
		if (activity instanceof SyronorDialogListener) {
			ndf = dialog(dialog_id, "", message, false, (SyronorDialogListener)activity);
		} else {
			ndf = dialog(dialog_id, "", message, false, null);
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(ndf, null);
		// Allowing state loss lets this run after the activity saved its state, at the cost that
		// the dialog may be missing after a restore.
		ft.commitAllowingStateLoss();
	}

	public static void showDialog(SyronorDialogFragment ndf, FragmentActivity activity) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Tagged by id, e.g. id 5 becomes "DIALOG5".
		ft.add(ndf, "DIALOG" + ndf.dialogId);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof SyronorDialogListener) {
			// An activity listener is reattached here on each attach, which covers the fragment
			// being recreated.
			if (getArguments().getInt(TARGET_IS_FRAGMENT) == 2) {
				listener = new WeakReference<SyronorDialogListener>((SyronorDialogListener)activity);
			}
		}
		super.onAttach(activity);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back presses and outside taps are reported as the negative choice.
		if (listener != null && listener.get() != null) {
			listener.get().onNegativeButton(dialogId);
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Read from arguments because a recreated fragment starts with the field at 0.
		dialogId = getArguments().getInt(DIALOG_ID);

		deleteDialog(this.getFragmentManager(), dialogId);

		String title = getArguments().getString(TITLE);
		if (title == null) {
			title = "";
		}

		String message = getArguments().getString(MESSAGE);
		if (message == null) {
			message = "";
		}

		// Missing labels fall back to the yes/no strings; the single-button label falls back to
		// "OK".
		String positive = getArguments().getString(POSITIVE_TEXT);
		if (positive == null) {
			positive = getString(R.string.cb_yes);
		}

		String negative = getArguments().getString(NEGATIVE_TEXT);
		if (negative == null) {
			negative = getString(R.string.cb_no);
		}

		String ok = getArguments().getString(POSITIVE_TEXT);
		if (ok == null) {
			ok = "OK";
		}

		boolean hasYesNo = getArguments().getBoolean(HAS_YES_NO);

		if (!(listener instanceof SyronorDialogListener)) {
			// A fragment listener is looked up through the target fragment, which the fragment
			// manager restores.
			if (getArguments().getInt(TARGET_IS_FRAGMENT) == 1) {
				Fragment f = getTargetFragment();
				if (f instanceof SyronorDialogListener) {
					listener = new WeakReference<SyronorDialogListener>((SyronorDialogListener)f);
				}
			}
		}

		boolean html = getArguments().getBoolean(HTML_MESSAGE);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cb_dialog_title,
		                               getActivity().findViewById(R.id.layout_root));
		TextView tv = layout.findViewById(R.id.cb_dialog_title_text);
		tv.setText(title);
		dialogBuilder.setCustomTitle(layout);
		// The fragment-level setCancelable(true) below is what DialogFragment applies to the
		// dialog, so back presses still cancel and reach onCancel.
		dialogBuilder.setCancelable(false);

		if (html) {
			dialogBuilder.setMessage(Html.fromHtml(message));
		} else {
			dialogBuilder.setMessage(message);
		}

		if (hasYesNo) {
			dialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null && listener.get() != null) {
						listener.get().onNegativeButton(dialogId);
					}
				}
			});

			dialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null && listener.get() != null) {
						listener.get().onPositiveButton(dialogId);
					}
				}
			});
		} else {
			// In single-button mode the only button reports as negative.
			dialogBuilder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null && listener.get() != null) {
						listener.get().onNegativeButton(dialogId);
					}
				}
			});
		}

		setCancelable(true);

		AlertDialog ad = dialogBuilder.create();
		// Touching outside cancels, which also goes through onCancel to the listener.
		ad.setCanceledOnTouchOutside(true);

		return ad;
	}
}
