// Stand-in for Play services' GooglePlayServicesUtil: the stand-ins in stubs/libs are always there, so the check succeeds.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No update or settings screen is here to recover with. */
	public static boolean isUserRecoverableError(int errorCode) {
		// Always false; Play services counts missing, outdated or disabled services as
		// recoverable.
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services: error " + errorCode).create();
	}
}
