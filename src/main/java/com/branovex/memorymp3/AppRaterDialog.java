/*
 * Keeps a launch counter and a stop flag in the private "apprater" preferences. Each call of
 * app_launched counts one launch, and from the fifth counted launch on it builds a three-button
 * dialog. Its buttons rewrite those same two values. If the dialog is dismissed without pressing a
 * button, nothing is reset, so it shows again on every later launch.
 */
package com.branovex.memorymp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, after LAUNCHES_UNTIL_PROMPT of them, asks the user to rate the
 * app. Later starts the count again; No thanks and Rate end the asking.
 */
public class AppRaterDialog {

	/**
	 * With 5, launches one to four only count, and the launch that stores 5 is the first to show
	 * the dialog.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	private static final String PREFERENCES = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;

		// The count is stored before the threshold test, so launches that return early still
		// advance it.
		int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT, launchCount).commit();
		if (launchCount < LAUNCHES_UNTIL_PROMPT)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_message);
		builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before the store page is opened, so it is already saved
				// whatever startActivity does.
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reset to zero: the next launch stores 1, so the dialog comes back on the fifth
				// launch after Later.
				prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
			}
		});
		builder.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
			}
		});
		builder.show();
	}
}
