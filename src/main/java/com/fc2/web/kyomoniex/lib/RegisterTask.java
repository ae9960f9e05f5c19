/*
 * Registers in two stages on a background thread: obtaining and saving the GCM id, then sending it
 * to the app's server.
 */
package com.fc2.web.kyomoniex.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

class RegisterTask extends AsyncTask<RegisterRequest, Void, Void> {
    final GcmRegistration gcm;

    RegisterTask(GcmRegistration gcm) {
        this.gcm = gcm;
    }

    /**
     * Only the first request is used. A failure in the first stage reports code 0 and skips the
     * server. A failure in the second reports 1 but leaves the id saved, so getRegistrationId
     * still returns it.
     */
    @Override protected Void doInBackground(RegisterRequest... requests) {
        String regId;
        int errorCode;

        try {
            GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(requests[0].context);
            regId = googleCloudMessaging.register(requests[0].senderId);
            gcm.storeRegistrationId(requests[0].context, regId);
        }
        catch(java.io.IOException error) {
            errorCode = 0;
            gcm.onError(errorCode, error.getMessage(), requests[0].context);
            return null;
        }

        try {
            gcm.registerOnServer(requests[0].context, regId);

            String msg = "GCM registration success : regid=" + regId;
            Log.i(gcm.tag, msg);
            gcm.onResult(1, msg);
        }
        catch(java.io.IOException error) {
            errorCode = 1;
            gcm.onError(errorCode,
                error.getMessage(),
                requests[0].context);
        }

        return null;
    }

}
