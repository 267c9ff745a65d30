/*
 * Manages one activity's dialogs and toasts: alert dialogs built with AlertDialog.Builder, a
 * single spinner progress dialog, plain and delayed toasts, and a throttled not-connected toast.
 * The activity is held weakly, so every method re-reads it and returns null or falls back to empty
 * strings once it is gone. Each alert dialog is added to openDialogs before it is shown and leaves
 * the list through its dismiss listener. One dialog at a time may also be held as currentDialog,
 * and replaceCurrentDialog dismisses the old one first. Show and dismiss events go through
 * notifyShown and notifyDismissed, which log a checkpoint and call every registered listener.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.util.RequestHelper;
import com.cernerpowerchart.inventory.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class DialogController {

	/**
	 * Receives show and dismiss events for dialogs built by any controller; in this class
	 * dialogType is 0 for alert dialogs and 1 for the progress dialog.
	 */
	public interface OnDialogListener {
		void onShown(int dialogType, DialogInterface dialog);
		void onDismissed(int dialogType, DialogInterface dialog);
	}

	/**
	 * Static, so listeners hear from every controller; the notify methods iterate it while holding
	 * its monitor, so code that adds or removes listeners should hold the same monitor.
	 */
	public static final HashSet<OnDialogListener> dismissListeners = new HashSet<OnDialogListener>();

	/**
	 * Weak, so the controller does not keep a destroyed activity alive; each use re-reads it and
	 * must handle null.
	 */
	public final WeakReference<IonActivity> activity;
	/**
	 * Read and replaced under the DialogController.class lock, which every instance shares, not a
	 * per-controller lock.
	 */
	public AppCompatDialog progressDialog;
	public AppCompatDialog activeDialog;

	/**
	 * Guarded by its own monitor.
	 */
	public final ArrayList<AlertDialog> openDialogs = new ArrayList<AlertDialog>();

	/**
	 * Kept to at most one dialog by replaceCurrentDialog; it is normally also in openDialogs.
	 */
	public AlertDialog currentDialog;

	public Toast toast;
	public Toast delayedToast;
	/**
	 * Pending delay before delayedToast shows; cancelling it keeps the second toast from
	 * appearing.
	 */
	public CountDownTimer toastTimer;

	public DialogController(IonActivity activity) {
		this.activity = new WeakReference<IonActivity>(activity);
	}

	/**
	 * Tears down in order: progress dialog, toasts including a queued second toast, current
	 * dialog, every tracked alert dialog, then activeDialog.
	 */
	public void dismissAll() {
		dismissProgressDialog();
		cancelToasts();
		dismissCurrentDialog();

		synchronized (openDialogs) {
			if (!openDialogs.isEmpty()) {
				for (AlertDialog dialog : openDialogs) {
					dialog.dismiss();
				}
				// Cleared here rather than left to each dialog's dismiss listener to remove it.
				openDialogs.clear();
			}
		}

		dismissQuietly(activeDialog);
		activeDialog = null;
	}

	/**
	 * Cancels any showing toasts
	 */
	public void cancelToasts() {
		if (toastTimer != null) {
			toastTimer.cancel();
		}
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (delayedToast != null) {
			delayedToast.cancel();
			delayedToast = null;
		}
	}

	public void dismissCurrentDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	public void dismissProgressDialog() {
		synchronized (DialogController.class) {
			// dismissQuietly ignores a null or hidden dialog, so repeated calls are fine.
			dismissQuietly(progressDialog);
			progressDialog = null;
		}
	}

	public final String getStringOrNull(final int id) {
		// -1 means no string; null is also returned when the activity is gone.
		if (id == -1) {
			return null;
		}
		final Activity activity = DialogController.this.activity.get();
		return (activity != null) ? activity.getString(id) : null;
	}

	/**
	 * d may be null when the activity is gone, which clears the slot; d is returned so callers can
	 * return the result directly.
	 */
	public final AlertDialog replaceCurrentDialog(final AlertDialog d) {
		// Ensure that we never have more than one current dialog
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = d;

		return d;
	}

	@SuppressLint("ShowToast")
	public void showToast(final String text1, final String text2) {
		// Cancelling first drops any toast, or queued second toast, left from an earlier call.
		this.cancelToasts();
		final Activity activity = this.activity.get();
		if (activity == null || activity.isFinishing()) {
			// don't show toasts if the activity is null or finishing
			return;
		}

		// With text2, text1 (if any) shows briefly at once and text2 follows after 2000 ms, e.g.
		// ("Saved", "Syncing") shows "Saved", then "Syncing" two seconds later. With only text1,
		// one long toast shows. With both null, nothing shows beyond the cancel.
		if (text2 != null) {
			if (text1 != null) {
				this.toast = Toast.makeText(activity, text1, Toast.LENGTH_SHORT);
				this.toast.setGravity(Gravity.TOP, 0, 0);
				this.toast.show();
			}

			this.delayedToast = Toast.makeText(activity, text2, Toast.LENGTH_SHORT);
			this.delayedToast.setGravity(Gravity.TOP, 0, 0);
			this.toastTimer = new CountDownTimer(2000, 2000) {
				@Override
				public void onFinish() {
					// cancelToasts nulls delayedToast, so a cancelled sequence shows nothing here.
					if (DialogController.this.delayedToast != null) {
						DialogController.this.delayedToast.show();
					}
				}

				@Override
				public void onTick(final long millisUntilFinished) {
				}
			};
			this.toastTimer.start();
		} else if (text1 != null) {
			this.toast = Toast.makeText(activity, text1, Toast.LENGTH_LONG);
			this.toast.setGravity(Gravity.TOP, 0, 0);
			this.toast.show();
		}
	}

	/**
	 * IllegalArgumentException from dismiss is logged instead of thrown.
	 */
	public static void dismissQuietly(final Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (final IllegalArgumentException e) {
				// Usually caused by using dismiss on invalid windows
				Logger.log(Log.ERROR, "DialogController", "Exception thrown when dismissing dialog", e);
			}
		}
	}

	/**
	 * Maps a dialog type and direction to a checkpoint name, e.g. (1, true) gives
	 * "PROGRESS_DIALOG_SHOW" and (7, false) falls to the default, giving "DIALOG_DISMISS".
	 */
	public static String checkpointName(final int type, final boolean show) {
		String actualType;
		switch (type) {
			case 0:
				actualType = "ALERT_VIEW";
				break;
			case 1:
				actualType = "PROGRESS_DIALOG";
				break;
			case 2:
				actualType = "FULLSCREEN_DIALOG";
				break;
			case 3:
				actualType = "CONFIRMATION_DIALOG";
				break;
			default:
				actualType = "DIALOG";
				break;
		}
		return actualType + (show ? "_SHOW" : "_DISMISS");
	}

	/**
	 * Logs the checkpoint first, then calls each listener while holding the set's monitor.
	 */
	public static void notifyDismissed(final int type, final DialogInterface dialog) {
		CheckpointLogger.logSimpleEvent(IonApplication.instance, checkpointName(type, false));
		synchronized (dismissListeners) {
			for (final OnDialogListener listener : dismissListeners) {
				listener.onDismissed(type, dialog);
			}
		}
	}

	public static void notifyShown(final int type, final DialogInterface dialog) {
		CheckpointLogger.logSimpleEvent(IonApplication.instance, checkpointName(type, true));
		synchronized (dismissListeners) {
			for (final OnDialogListener listener : dismissListeners) {
				listener.onShown(type, dialog);
			}
		}
	}

	/**
	 * Unlike dismissQuietly there is no null check, so dialog must be non-null; BadTokenException
	 * and IllegalArgumentException are logged and swallowed, so callers cannot tell whether it
	 * appeared.
	 */
	public static void showQuietly(final Dialog dialog) {
		try {
			dialog.show();
		} catch (final WindowManager.BadTokenException e) {
			Logger.log(Log.ERROR, "DialogController", "Exception thrown when showing dialog", e);
		} catch (final IllegalArgumentException e) {
			Logger.log(Log.ERROR, "DialogController", "Exception thrown when showing dialog", e);
		}
	}

	/**
	 * Static, so the throttle is shared across all activities; 0 means never shown.
	 */
	public static long lastNotConnectedToastTime = 0L;

	public static void showNotConnectedToast(final IonActivity activity) {
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		// We'll show this toast immediately if:
		// - The toast has never been shown before
		// - The toast has not been shown for more than 1 second
		final boolean shouldShow = ((lastNotConnectedToastTime == 0L)
				? true
				: (System.currentTimeMillis() - lastNotConnectedToastTime) > 1000);

		// Only a call that shows the toast moves the timestamp, e.g. shown at 5000 ms, a call at
		// 5800 gives a gap of 800, not over 1000, so it is skipped; a call at 6001 shows it.
		if (shouldShow) {
			lastNotConnectedToastTime = System.currentTimeMillis();

			// Load existing xml toast layout
			final View layout = activity.getLayoutInflater().inflate(R.layout.not_connected_toast,
					(ViewGroup) activity.findViewById(R.id.toast_layout_not_connected));

			// set a message
			final TextView notConnected = ((TextView) layout.findViewById(R.id.textNotConnected));
			notConnected.setText(activity.getString(R.string.server_error_not_connected));

			// Uses the inflated custom layout, anchored at the bottom and stretched across the
			// width.
			final Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}

	/**
	 * Shows the not-connected toast, then a one-button dialog with retryHandler on the positive
	 * button, and makes it the current dialog; null when the activity is gone.
	 */
	public AlertDialog createNetworkErrorDialog(final OnClickListener retryHandler) {
		final IonActivity activity = this.activity.get();
		// The empty-string fallbacks only keep the call valid; createAlertDialog re-reads the
		// activity and returns null if it is gone.
		final boolean showAlertDialog = (activity != null);

		if (showAlertDialog) {
			DialogController.showNotConnectedToast(activity);
		}

		dismissCurrentDialog();

		final AlertDialog ret = this.createAlertDialog(
				showAlertDialog ? activity.getString(R.string.network_error_title) : "",
				showAlertDialog ? activity.getString(R.string.network_error_message) : "",
				showAlertDialog ? activity.getString(R.string.retry) : "",
				retryHandler);

		return this.replaceCurrentDialog(ret);
	}

	public AlertDialog createNetworkErrorDialogWithCancel(final OnClickListener cancelHandler,
														  final OnClickListener retryHandler) {
		return this.createNetworkErrorDialogWithDismiss(cancelHandler, retryHandler, null);
	}

	/**
	 * Cancel is the negative button and Retry the positive; dismissHandler runs before the dialog
	 * leaves openDialogs.
	 */
	public AlertDialog createNetworkErrorDialogWithDismiss (final OnClickListener cancelHandler,
															final OnClickListener retryHandler,
															final OnDismissListener dismissHandler) {
		final IonActivity activity = this.activity.get();
		final boolean showAlertDialog = (activity != null);

		if (showAlertDialog) {
			DialogController.showNotConnectedToast(activity);
		}

		dismissCurrentDialog();

		final String title = showAlertDialog ? activity.getString(R.string.network_error_title) : "";
		final String msg = showAlertDialog ? activity.getString(R.string.network_error_message) : "";

		final Activity buttonActivity = this.activity.get();
		final boolean showButtons = (buttonActivity != null);

		dismissCurrentDialog();

		final AlertDialog ret = this.createAlertDialogWithAllButtons(
				title,
				msg,
				null, null,
				showButtons ? buttonActivity.getString(android.R.string.cancel) : "", cancelHandler,
				showButtons ? buttonActivity.getString(R.string.retry) : "", retryHandler,
				dismissHandler);

		return this.replaceCurrentDialog(ret);
	}

	/**
	 * Builds a dialog with at most a positive button, registers it, shows it unless the activity
	 * is finishing and logs an ALERT_VIEW_SHOW checkpoint with the title; returns null if the
	 * activity is gone.
	 */
	public AlertDialog createAlertDialog(
			final String title,
			final String msg,
			final String positiveButton,
			final OnClickListener positiveHandler) {
		final IonActivity activity = this.activity.get();
		AlertDialog dialog = null;
		if (activity != null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			if (title != null) {
				builder.setTitle(title);
			}

			builder.setMessage(msg).setCancelable(true);
			if (positiveButton != null) {
				builder.setPositiveButton(positiveButton, positiveHandler);
			}

			dialog = builder.create();

			dialog.setOnShowListener(new OnShowListener() {
				@Override
                public void onShow(final DialogInterface idialog) {
					DialogController.notifyShown(0, idialog);
				}
			});

			dialog.setOnDismissListener(new DialogRemoveDismissListener(this, dialog));

			final Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				dialogWindow.setWindowAnimations(R.style.DialogNoAnimation);
			}

			dialog.setCanceledOnTouchOutside(false);
			// Tracked before showing so dismissAll can reach it even when showing is skipped or
			// fails.
			synchronized (openDialogs) {
				openDialogs.add(dialog);
			}
			// A finishing activity still gets the dialog created and tracked, and the checkpoint
			// is still logged.
			if (!activity.isFinishing()) {
				DialogController.showQuietly(dialog);
			}
			CheckpointLogger.logEvent(IonApplication.instance, new Checkpoint("ALERT_VIEW_SHOW", null, title));
		}

		return dialog;
	}

	public AlertDialog createAlertDialogWithButtons(
			final String title,
			final String msg,
			final String neutralButton,
			final OnClickListener neutralHandler,
			final String negativeButton,
			final OnClickListener negativeHandler,
			final String positiveButton,
			final OnClickListener positiveHandler) {
		return this.createAlertDialogWithAllButtons(title, msg,
				neutralButton, neutralHandler,
				negativeButton, negativeHandler,
				positiveButton, positiveHandler,
				null);
	}

	/**
	 * A null label leaves out that button; a null title leaves out the title.
	 */
	public AlertDialog createAlertDialogWithAllButtons(
			final String title,
			final String msg,
			final String neutralButton,
			final OnClickListener neutralHandler,
			final String negativeButton,
			final OnClickListener negativeHandler,
			final String positiveButton,
			final OnClickListener positiveHandler,
			final OnDismissListener externalDismiss) {
		final IonActivity activity = this.activity.get();
		AlertDialog dialog = null;
		if (activity != null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			if (title != null) {
				builder.setTitle(title);
			}

			builder.setMessage(msg).setCancelable(true);
			if (neutralButton != null) {
				builder.setNeutralButton(neutralButton, neutralHandler);
			}
			if (negativeButton != null) {
				builder.setNegativeButton(negativeButton, negativeHandler);
			}
			if (positiveButton != null) {
				builder.setPositiveButton(positiveButton, positiveHandler);
			}

			dialog = builder.create();

			dialog.setOnShowListener(new OnShowListener() {
				@Override
                public void onShow(final DialogInterface idialog) {
					DialogController.notifyShown(0, idialog);
				}
			});

			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
                public void onDismiss(final DialogInterface idialog) {
					// The caller's listener runs first, then the dialog leaves openDialogs and the
					// type 0 event fires.
					if (externalDismiss != null) {
						externalDismiss.onDismiss(idialog);
					}
					synchronized (openDialogs) {
						openDialogs.remove(idialog);
					}
					DialogController.notifyDismissed(0, idialog);
				}
			});

			final Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				dialogWindow.setWindowAnimations(R.style.DialogNoAnimation);
			}

			dialog.setCanceledOnTouchOutside(false);
			// Back-key cancels get a listener built from negativeHandler; taps outside never
			// cancel because of the setting above.
			if (negativeHandler != null) {
				dialog.setOnCancelListener(new DialogCancelListener(this, negativeHandler));
			}

			synchronized (openDialogs) {
				openDialogs.add(dialog);
			}
			if (!activity.isFinishing()) {
				DialogController.showQuietly(dialog);
			}
			CheckpointLogger.logEvent(IonApplication.instance, new Checkpoint("ALERT_VIEW_SHOW", null, title));
		}

		return dialog;
	}

	/**
	 * Returns the progress dialog already showing, or builds, shows and returns a new one; when
	 * the activity is null or finishing it returns whatever is stored, which may be null or
	 * hidden.
	 */
	public Dialog getProgressDialog() {
		synchronized (DialogController.class) {
			final Activity activity = this.activity.get();

			this.cancelToasts();

			if ((activity == null) || activity.isFinishing()) {
				return this.progressDialog;
			}

			if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
				return this.progressDialog;
			}
			this.progressDialog = new AppCompatDialog(this.activity.get(), 0);

			// try to show the progress dialog
			this.progressDialog.setOnShowListener(new OnShowListener() {
				@Override
                public void onShow(final DialogInterface iDialog) {
					DialogController.notifyShown(1, iDialog);
				}
			});
			this.progressDialog.setOnDismissListener(ProgressDialogDismissListener.INSTANCE);

			final Dialog dialog = this.progressDialog;
			final Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				// Transparent window so only the spinner is visible.
				dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
				dialogWindow.setWindowAnimations(R.style.DialogNoAnimation);
			}
			dialog.setCanceledOnTouchOutside(false);
			// The back key cannot close it; it stays until dismissed in code.
			dialog.setCancelable(false);
			DialogController.showQuietly(dialog);

			// The spinner is set as content after show has been called.
			this.progressDialog.setContentView(new ProgressBar(this.activity.get()));

			return this.progressDialog;
		}
	}

	/**
	 * The formatted server-error message is used as the title with no body; Cancel is negative and
	 * Retry positive.
	 */
	public AlertDialog createServerErrorDialog(
			final OnClickListener cancelHandler,
			final OnClickListener okHandler,
			final OnDismissListener dismissHandler) {
		final IonActivity activity = this.activity.get();
		final boolean showAlertDialog = (activity != null);

		final String appLabel = (showAlertDialog) ? AppUtils
				.getAppLabel(activity) :"";
		final String msg = (showAlertDialog) ? activity.getString(R.string.server_error_message, appLabel) : "";

		final Activity buttonActivity = this.activity.get();
		final boolean showButtons = (buttonActivity != null);

		dismissCurrentDialog();

		// return the dialog
		final AlertDialog ret = this.createAlertDialogWithAllButtons(
				msg,	// title
				null, 	// msg
				null, null, // neutral
				showButtons ? buttonActivity.getString(android.R.string.cancel) : "", cancelHandler,	// negative
				showButtons ? buttonActivity.getString(R.string.retry) : "", okHandler,	// positive
				dismissHandler);

		return this.replaceCurrentDialog(ret);
	}

	public AlertDialog createServerErrorLogoutDialog(
			final OnClickListener cancelHandler,
			final OnClickListener okHandler) {
		final IonActivity activity = this.activity.get();
		final boolean showAlertDialog = (activity != null);

		final String appLabel = (showAlertDialog) ? AppUtils.getAppLabel(activity) : "";
		final String msg = (showAlertDialog)
				? activity.getString(R.string.server_error_message, appLabel) : "";

		// No dismissCurrentDialog beforehand; replaceCurrentDialog dismisses the previous current
		// dialog after this one is built.
		final AlertDialog ret = this.createAlertDialogWithButtons(
				msg,	// title
				null, 	// msg
				null, null,
				showAlertDialog ? activity.getString(R.string.logout) : "", cancelHandler,
				showAlertDialog ? activity.getString(R.string.retry) : "", okHandler);

		return this.replaceCurrentDialog(ret);
	}

	public AlertDialog createSessionResetDialog(final OnClickListener okHandler) {
		final IonActivity activity = this.activity.get();
		final boolean showAlertDialog = (activity != null);

		// Not made current, so it is tracked only in openDialogs; Close is the negative button
		// carrying okHandler, so a cancel listener built from okHandler is attached too.
		return this.createAlertDialogWithButtons(
				showAlertDialog ? activity.getString(R.string.application_session_id_reset_title) : "",
				showAlertDialog ? activity.getString(R.string.application_session_id_reset_body) : "",
				null, null,
				showAlertDialog ? activity.getString(R.string.close) : "", okHandler,
				null, null);
	}

	public AlertDialog createVolleyErrorDialog(
			final VolleyError error,
			final OnClickListener cancelHandler,
			final OnClickListener okHandler) {
		final AlertDialog ret;
		// No network response gives a network-error dialog with Logout and Retry; any other error
		// gives the server-error logout dialog. Either way the result becomes the current dialog.
		if (RequestHelper.hasNoNetworkResponse(error)) {
			final IonActivity activity = this.activity.get();
			final boolean showAlertDialog = (activity != null);

			if (showAlertDialog) {
				DialogController.showNotConnectedToast(activity);
			}
			// Server error dialogs are singleton
			dismissCurrentDialog();
			ret = this.createAlertDialogWithAllButtons(
					showAlertDialog ? activity.getString(R.string.network_error_title) : "",
					showAlertDialog ? activity.getString(R.string.network_error_message) : "",
					null, null, // neutral
					showAlertDialog ? activity.getString(R.string.logout) : "", cancelHandler, // negative
					showAlertDialog ? activity.getString(R.string.retry) : "", okHandler, // positive
					null);
			this.replaceCurrentDialog(ret);
		} else {
			ret = this.createServerErrorLogoutDialog(cancelHandler, okHandler);
		}

		return ret;
	}
}
