/*
 * Wraps AlertDialog and ProgressDialog builders for warnings, text input, single- and multi-choice
 * lists and progress. Each button or cancel is routed to a listener interface along with the
 * caller's id, so one activity can serve many dialogs through one set of callbacks. The three
 * single-choice lists share createChoiceDialog and differ only in the listener they call and the
 * arguments they pass.
 */
package com.galnovio.aring.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.galnovio.aring.R;

/**
 * Builds the app's dialogs. Each listener call hands back the id the dialog was created with.
 */
public class DialogUtil {

	public interface WarningDialogListener {
		void onWarningDialogOK(int id);

		void onWarningDialogCancel(int id);
	}

	public interface InputDialogListener {
		void onInputDialogOK(int id, String value);

		void onInputDialogCancel(int id);
	}

	public interface ListDialogListener {
		/**
		 * createListDialog passes the picked row's index as both selectedId and selectedIndex.
		 */
		void onListDialogOK(int id, CharSequence[] items, int selectedId, int selectedIndex);

		void onListDialogCancel(int id, CharSequence[] items);
	}

	public interface ListDialogListener2 {
		/**
		 * data is the items array that was shown; selected is the picked row's index.
		 */
		void onListDialogOK2(int id, Object[] data, int selected);

		void onListDialogCancel2(int id, Object[] data);
	}

	public interface ListDialogListener3 {
		void onListDialogOK3(int id, Object[] data, int selected);

		void onListDialogCancel3(int id, Object[] data);
	}

	public interface ListCheckboxDialogListener {
		void onListCheckboxDialogOK(int id, CharSequence[] items, boolean[] checkedItems);

		void onListCheckboxDialogCancel(int id, CharSequence[] items);
	}

	public interface ProgressDialogListener {
		void onProgressDialogCancel(int id);
	}

	/**
	 * OK only; the listener may be null.
	 */
	public static Dialog createOKWarningDialog(Activity activity, final int id, String message,
			final WarningDialogListener listener) {
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onWarningDialogOK(id);
						}
					}
				}).create();
	}

	/**
	 * Both buttons call the listener, so one must be given.
	 */
	public static Dialog createYesNoWarningDialog(Activity activity, final int id, String message,
			final WarningDialogListener listener) {
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onWarningDialogOK(id);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onWarningDialogCancel(id);
					}
				}).create();
	}

	public static Dialog createInputDialog(Activity activity, final int id, String title, String value,
			boolean isPassword, final InputDialogListener listener) {
		final EditText input = new EditText(activity);
		input.setText(value);
		input.setSingleLine(true);
		if (isPassword) {
			// Masks the typed text; otherwise any single-line text is taken.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		return new AlertDialog.Builder(activity).setTitle(title).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read when OK is pressed, so it holds the user's edits.
						listener.onInputDialogOK(id, input.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onInputDialogCancel(id);
					}
				}).create();
	}

	/**
	 * A single-choice list; tapping a row picks it and closes the dialog.
	 */
	private static Dialog createChoiceDialog(Activity activity, String title, String[] items, int selected,
			DialogInterface.OnClickListener onPick, final Runnable onCancel) {
		return new AlertDialog.Builder(activity).setTitle(title)
				.setSingleChoiceItems(items, selected, onPick)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The Cancel button dismisses without cancelling, so onCancel runs once
						// whether the user taps Cancel, presses back or taps outside.
						onCancel.run();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onCancel.run();
					}
				}).create();
	}

	public static Dialog createListDialog(Activity activity, final int id, String title, final String[] items,
			int selected, final ListDialogListener listener) {
		return createChoiceDialog(activity, title, items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed before the listener runs; there is no OK button.
				dialog.dismiss();
				listener.onListDialogOK(id, items, which, which);
			}
		}, new Runnable() {
			public void run() {
				listener.onListDialogCancel(id, items);
			}
		});
	}

	public static Dialog createListDialog2(Activity activity, final int id, String title, final String[] items,
			int selected, final ListDialogListener2 listener) {
		return createChoiceDialog(activity, title, items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onListDialogOK2(id, items, which);
			}
		}, new Runnable() {
			public void run() {
				listener.onListDialogCancel2(id, items);
			}
		});
	}

	public static Dialog createListDialog3(Activity activity, final int id, String title, final String[] items,
			int selected, final ListDialogListener3 listener) {
		return createChoiceDialog(activity, title, items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onListDialogOK3(id, items, which);
			}
		}, new Runnable() {
			public void run() {
				listener.onListDialogCancel3(id, items);
			}
		});
	}

	/**
	 * OK hands back a copy of the ticks, so a later cancel leaves the caller's array as it was.
	 */
	public static Dialog createListCheckboxDialog(Activity activity, final int id, String title,
			final String[] items, boolean[] checked, final ListCheckboxDialogListener listener) {
		// ticks must be as long as items, and the dialog's checkbox state lives only in ticks.
		final boolean[] ticks = checked.clone();
		return new AlertDialog.Builder(activity).setTitle(title)
				.setMultiChoiceItems(items, ticks, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Each toggle is mirrored into ticks, which is what OK reports.
						ticks[which] = isChecked;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onListCheckboxDialogOK(id, items, ticks.clone());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reports no ticks, and the caller's checked array was never
						// written.
						listener.onListCheckboxDialogCancel(id, items);
					}
				}).create();
	}

	public static Dialog createIndeterminateProgressDialog(Activity activity, int id, String message,
			boolean cancelable, ProgressDialogListener listener) {
		ProgressDialog dialog = createProgressDialog(activity, id, message, cancelable, listener);
		// A spinning indicator with no progress value.
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static ProgressDialog createDeterminateProgressDialog(Activity activity, int id, String message,
			boolean cancelable, ProgressDialogListener listener) {
		ProgressDialog dialog = createProgressDialog(activity, id, message, cancelable, listener);
		// A horizontal bar whose progress the caller updates, hence the ProgressDialog return
		// type.
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return dialog;
	}

	private static ProgressDialog createProgressDialog(Activity activity, final int id, String message,
			boolean cancelable, final ProgressDialogListener listener) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		// When not cancelable, back does not cancel and the listener is not called.
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				if (listener != null) {
					listener.onProgressDialogCancel(id);
				}
			}
		});
		return dialog;
	}
}
