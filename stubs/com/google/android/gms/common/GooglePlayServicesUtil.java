// Stand-in for Google Play services' GooglePlayServicesUtil: it answers that the services are
// usable, so the player's own ad code runs against the AdView stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
