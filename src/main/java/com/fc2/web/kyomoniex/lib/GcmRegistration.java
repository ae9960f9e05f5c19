/*
 * Base class for Google Cloud Messaging registration. register runs RegisterTask, which obtains an
 * id, saves it in a private SharedPreferences file with the app's versionCode, then calls the
 * subclass's registerOnServer; unregister runs UnregisterTask to reverse this. A saved id counts
 * only under the versionCode it was stored with, so after an app update getRegistrationId reports
 * none. The tasks call onResult and onError on their background threads.
 */
package com.fc2.web.kyomoniex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public abstract class GcmRegistration {
    /**
     * Simple name of the concrete subclass, used as the log tag here and by both tasks.
     */
    final String tag = getClass().getSimpleName();

    private final String storageSuffix = ".GCM_Storage";
    private final String registrationIdKey = "registrationId";
    private final String appVersionKey = "appVersion";

    /**
     * File name is the package name plus .GCM_Storage, so the id and version share one store.
     */
    private SharedPreferences getPreferences(Context context) {
        String name = context.getPackageName() + storageSuffix;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A missing package is rethrown unchecked, so it escapes the tasks' IOException handlers as
     * well as getRegistrationId.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo =
                context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the id and the current versionCode together with a synchronous commit. UnregisterTask
     * stores an empty id here, which getRegistrationId reads as not registered.
     */
    final void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(tag, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(registrationIdKey, regId);
        editor.putInt(appVersionKey, appVersion);
        editor.commit();
    }

    protected abstract void registerOnServer(Context context, String registrationId)
        throws IOException;
    protected abstract void unregisterOnServer(Context context, String registrationId)
        throws IOException;
    /**
     * Codes passed by the shown code: -1 Play services unusable and not recoverable, 0 GCM
     * register failed, 1 server registration failed, 2 GCM unregister failed, 3 server
     * unregistration failed. onResult gets 1 after registration and 3 after unregistration.
     */
    protected abstract void onError(int errorCode, String message, Context context);
    protected abstract void onResult(int resultCode, String message);

    public final void register(Context context, String senderId) {
        RegisterRequest request = new RegisterRequest(this, context, senderId);
        new RegisterTask(this).execute(request);
    }

    /**
     * True only for SUCCESS. A user-recoverable problem shows the library's dialog with request
     * code 0. Otherwise onError gets -1 with a Japanese message for four known codes, or an empty
     * message for any other code.
     */
    public final boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        boolean available = true;
        if(resultCode != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                    activity,
                    0).show();
            }
            else {
                String message = "";
                switch(resultCode) {
                case ConnectionResult.SERVICE_INVALID:
                    message = "Google Play開発者サービスが不正です";
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    message = "Google Play開発者サービスが見つかりません";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    message = "Google Play開発者サービスの更新が必要です";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    message = "Google Play開発者サービスが無効になっています";
                    break;
                }

                onError(-1, message, activity);
            }
            available = false;
        }
        return available;
    }

    /**
     * An id stored without a version reads as Integer.MIN_VALUE and is treated as stale, like one
     * saved under another versionCode.
     */
    public final String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId= prefs.getString(registrationIdKey, "");
        if (registrationId.equals("")) {
            Log.i(tag, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(appVersionKey, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(tag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public final void unregister(Context context) {
        new UnregisterTask(this).execute(context);
    }
}
