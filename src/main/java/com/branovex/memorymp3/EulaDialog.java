package com.branovex.memorymp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end-user licence agreement on the first launch. It can only be left by a choice:
 * Accept is remembered, so later launches skip the dialog, and Decline closes the activity.
 */
public class EulaDialog {

	private static final String PREFERENCES = "eula";
	private static final String ACCEPTED = "accepted";

	public static void app_launched(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(ACCEPTED, false))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}
}
