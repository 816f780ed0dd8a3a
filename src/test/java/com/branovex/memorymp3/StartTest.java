/*
 * Checks what the player does at start: the licence prompt, the empty screen and the rating
 * prompt. launch(true) keeps the player open, while launch(false) on a first launch closes it. The
 * rating prompt depends on how many launches came before and on whether it was declined.
 */
package com.branovex.memorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.branovex.memorymp3.activities.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final AppHost host = new AppHost();

	@Test
	public void firstLaunchAsksForTheLicenceAndAcceptingStartsThePlayer() throws Exception {
		PlayerActivity activity = host.launch(true);
		assertFalse(activity.isFinishing());
		// Once the licence is accepted, no licence dialog remains, every dialog shown so far is
		// closed, and the no-songs label is visible.
		assertNull(host.dialogTitled(R.string.eula_title));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("loading dialog gone", d.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoSongs).getVisibility());
		// After 300 ms of idling, both time labels read "0:00" because nothing is loaded.
		host.idle(300);
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.songTotalDurationLabel)).getText().toString());

		// Accepted once, not asked again: a decline would close the player.
		host.controller.pause().stop().destroy();
		assertFalse(host.launch(false).isFinishing());
	}

	@Test
	public void decliningTheLicenceClosesThePlayer() throws Exception {
		assertTrue(host.launch(false).isFinishing());
	}

	@Test
	public void raterAsksAfterSetLaunchesAndNeverAfterNoThanks() throws Exception {
		// Launches one to four show no rating dialog. The fifth launch shows it.
		for (int launch = 1; launch < 5; launch++) {
			host.launch(true);
			assertNull(host.dialogTitled(R.string.rate_title));
		}
		host.launch(true);
		AlertDialog rater = host.dialogTitled(R.string.rate_title);
		assertNotNull(rater);
		// The negative button declines. idle(0) lets its handler finish before the next launches.
		rater.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		host.idle(0);
		// After declining, six more launches never show the rating dialog.
		for (int launch = 0; launch < 6; launch++) {
			host.launch(true);
			assertNull(host.dialogTitled(R.string.rate_title));
		}
	}
}
