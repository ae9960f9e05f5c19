/*
 * Undoes registration on a background thread: unregisters from GCM, tells the app's server, then
 * saves an empty id.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class UnregisterTask extends AsyncTask<Context, Void, Void> {
    final GcmRegistration gcm;

    UnregisterTask(GcmRegistration gcm) {
        this.gcm = gcm;
    }

    @Override protected Void doInBackground(Context... contexts) {
        // errorCode records the stage: 2 if the GCM call fails, 3 if the server call fails. The id
        // is read before it is cleared, so the server receives the old value.
        int errorCode = 2;
        try {
            GoogleCloudMessaging googleCloudMessaging =
                GoogleCloudMessaging.getInstance(contexts[0]);
            googleCloudMessaging.unregister();
            errorCode = 3;
            String registrationId =
                gcm.getRegistrationId(contexts[0]);
            gcm.unregisterOnServer(contexts[0], registrationId);
            gcm.storeRegistrationId(contexts[0], "");

            String msg = "GCM unregistration complete : regid=" + registrationId;
            Log.i(gcm.tag, msg);
            gcm.onResult(3, msg);
        }
        catch(IOException error) {
            gcm.onError(errorCode, error.getMessage(), contexts[0]);
        }

        return null;
    }
}
