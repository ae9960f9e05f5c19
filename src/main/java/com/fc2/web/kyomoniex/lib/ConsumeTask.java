/*
 * Consumes one purchase, identified by the helper's stored token, on a background thread and
 * reports only the resulting code.
 */
package com.fc2.web.kyomoniex.lib;

import android.os.AsyncTask;
import android.os.RemoteException;

class ConsumeTask extends AsyncTask<Void, Void, Integer> {
    final BillingHelper helper;

    ConsumeTask(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    protected Integer doInBackground(Void... void0) {
        // Starts at 10000 so that a RemoteException, which is swallowed, is still reported with
        // that code.
        int responseCode = 10000;
        try {
            helper.serviceLatch.await();
            responseCode = helper.service.b(3,
                helper.packageName,
                helper.purchaseToken);
        }
        catch (RemoteException e) { }
        catch (InterruptedException e) {
            responseCode = 10002;
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        helper.listener.onResponse(responseCode);
    }
}
