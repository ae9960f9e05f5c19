/*
 * Fetches one page of the app's owned in-app purchases and reports it through onPurchases, with
 * each purchase record parsed from JSON. The reply's continuation token is stored on the helper
 * and passed to the listener so the next page can be requested with getPurchases.
 */
package com.fc2.web.kyomoniex.lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PurchasesTask extends AsyncTask<Void, Void, Bundle> {
    final BillingHelper helper;

    PurchasesTask(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    protected Bundle doInBackground(Void... void0) {
        Bundle purchases = null;
        try {
            helper.serviceLatch.await();
            purchases = helper.service.getPurchases(3,
                helper.packageName,
                "inapp",
                helper.continuationToken);
        }
        catch (RemoteException e) {
            purchases = new Bundle();
            purchases.putInt("RESPONSE_CODE", 10000);
        }
        catch (InterruptedException e) {
            purchases = new Bundle();
            purchases.putInt("RESPONSE_CODE", 10002);
            purchases = null;
        }
        return purchases;
    }

    @Override
    protected void onPostExecute(Bundle purchases) {
        if (purchases == null) {
            helper.listener.onPurchases(10002, null, null, null, null);
            return;
        }
        int responseCode = purchases.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            helper.listener.onPurchases(responseCode, null, null, null, null);
            return;
        }

        // Ids and signatures are passed on as returned, possibly null; only the purchase data list
        // is required.
        ArrayList purchaseIds= purchases.getStringArrayList(
            "INAPP_PURCHASE_ITEM_LIST");
        ArrayList signatures = purchases.getStringArrayList(
            "INAPP_DATA_SIGNATURE_LIST");
        helper.continuationToken = purchases.getString(
            "INAPP_CONTINUATION_TOKEN");

        try {
            ArrayList purchaseData = purchases.getStringArrayList(
                "INAPP_PURCHASE_DATA_LIST");
            // A reply without a data list reports 10003. One record that is not valid JSON fails
            // the whole page with 10001 instead of being skipped.
            if (purchaseData != null) {
                ArrayList purchaseObjects = new ArrayList();
                for(Object data: purchaseData) {
                    JSONObject purchaseObject = new JSONObject((String)data);
                    purchaseObjects.add(purchaseObject);
                }
                helper.listener.onPurchases(responseCode,
                    purchaseIds,
                    purchaseObjects,
                    signatures,
                    helper.continuationToken);
            } else {
                helper.listener.onPurchases(10003, null, null, null, null);
            }
        }
        catch (JSONException ex) {
            helper.listener.onPurchases(10001, null, null, null, null);
        }
    }
}
