/*
 * Asks the billing service for a purchase PendingIntent for one sku and hands it to the helper's
 * listener.
 */
package com.fc2.web.kyomoniex.lib;

import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

class BuyIntentTask extends AsyncTask<String, Void, Bundle> {
    final BillingHelper helper;

    BuyIntentTask(BillingHelper helper) {
        this.helper = helper;
    }

    /**
     * Index 0 is the sku and index 1 the nonce, sent as the developer payload. After waiting for
     * the service, a remote failure becomes code 10000 and an interruption 10002, so onPostExecute
     * receives a response code instead of an exception.
     */
    @Override
    protected Bundle doInBackground(
        String ... skuAndNounce) {
        Bundle buyIntent = null;
        try {
            helper.serviceLatch.await();
            buyIntent = helper.service.getBuyIntent(3,
                helper.packageName,
                skuAndNounce[0],
                "inapp",
                skuAndNounce[1]);
        }
        catch (RemoteException e) {
            buyIntent = new Bundle();
            buyIntent.putInt("RESPONSE_CODE", 10000);
        }
        catch (InterruptedException e) {
            buyIntent = new Bundle();
            buyIntent.putInt("RESPONSE_CODE", 10002);
        }
        return buyIntent;
    }

    @Override
    protected void onPostExecute(Bundle buyIntent) {
        // A null reply is reported with the same 10002 code as an interruption.
        if (buyIntent == null) {
            helper.listener.onBuyIntent(10002, (PendingIntent)null);
            return;
        }
        int responseCode = buyIntent.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            helper.listener.onBuyIntent(responseCode, (PendingIntent)null);
            return;
        }

        // Read only on success; BUY_INTENT holds the PendingIntent that opens the purchase screen.
        PendingIntent intent = (PendingIntent)
            buyIntent.getParcelable("BUY_INTENT");

        helper.listener.onBuyIntent(responseCode, intent);
    }
}
