/*
 * Shared error alert for screens and widgets, such as MainFragment's trip load and QuickAction's
 * click handler. It can also move the user off a screen that failed to load.
 */
package org.torrolia.pamplona.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.torrolia.pamplona.MainFragment;
import org.torrolia.pamplona.MenuActivity;
import org.torrolia.pamplona.R;

public class ViewUtils {

	/**
	 * Shows message in an error dialog with an OK button; call it on the UI thread. With leave
	 * set, OK also leaves the screen that failed to load: a fragment shown in MenuActivity gives
	 * way to the trip list, any other activity is finished. Such a dialog cannot be cancelled
	 * with back, so the screen is always left.
	 */
	public static void showAlert(String message, final Context context, final boolean leave) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.generic_error)
				.setMessage(message)
				.setCancelable(!leave)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Without leave, OK only closes the dialog.
						if (!leave)
							return;
						// MenuActivity is checked before the general Activity case because it is
						// also an Activity, so it swaps its content instead of finishing; a
						// context that is neither, such as the application, only closes the
						// dialog.
						if (context instanceof MenuActivity)
							((MenuActivity) context).getSupportFragmentManager().beginTransaction()
									.replace(R.id.content, new MainFragment()).commit();
						else if (context instanceof Activity)
							((Activity) context).finish();
					}
				}).show();
	}
}
