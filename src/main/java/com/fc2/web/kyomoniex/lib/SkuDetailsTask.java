/*
 * Looks up product details for the helper's skus list in the background and passes them to
 * onSkuDetails as parsed JSON objects.
 */
package com.fc2.web.kyomoniex.lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetailsTask extends AsyncTask<Void, Void, Bundle> {
    final BillingHelper helper;

    SkuDetailsTask(BillingHelper helper) {
        this.helper = helper;
    }

    /**
     * A remote failure becomes 10000 and an interruption 10002, so onPostExecute receives a code
     * in place of an exception.
     */
    @Override
    protected Bundle doInBackground(Void... void0) {
        Bundle details = null;

        Bundle request = new Bundle();
        try {
            helper.serviceLatch.await();
            request.putStringArrayList("ITEM_ID_LIST", helper.skus);
            details = helper.service.getSkuDetails(3,
                helper.packageName,
                "inapp",
                request);
        }
        catch (RemoteException e) {
            details = new Bundle();
            details.putInt("RESPONSE_CODE", 10000);
        }
        catch (InterruptedException e) {
            details = new Bundle();
            details.putInt("RESPONSE_CODE", 10002);
        }
        return details;
    }

    @Override
    protected void onPostExecute(Bundle details) {
        // A null reply is reported as 10002, like an interruption.
        if (details == null) {
            helper.listener.onSkuDetails(10002, (ArrayList)null);
            return;
        }
        int responseCode = details.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            helper.listener.onSkuDetails(responseCode, (ArrayList)null);
            return;
        }

        ArrayList detailsList= details.getStringArrayList(
            "DETAILS_LIST");
        ArrayList detailsArray = new ArrayList();
        // 10004 means the reply had no DETAILS_LIST. 10001 means an entry was not valid JSON, and
        // the entries parsed before it are discarded. An empty list still succeeds with an empty
        // result.
        if (detailsList != null) {
            try {
                for(Object data: detailsList) {
                    JSONObject detailsObject = new JSONObject((String)data);
                    detailsArray.add(detailsObject);
                }
                helper.listener.onSkuDetails(responseCode, detailsArray);
            }
            catch (JSONException ex) {
                helper.listener.onSkuDetails(10001, (ArrayList)null);
            }
        } else {
            helper.listener.onSkuDetails(10004, (ArrayList)null);
        }
    }
}
