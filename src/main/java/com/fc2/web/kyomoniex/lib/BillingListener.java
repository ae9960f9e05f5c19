/*
 * Receives each billing task's result on the UI thread; a non-zero response code always comes with
 * null data.
 */
package com.fc2.web.kyomoniex.lib;

import android.app.PendingIntent;

import java.util.ArrayList;

public interface BillingListener {
    void onSkuDetails(int responseCode, ArrayList details);
    void onPurchases(
        int responseCode,
        ArrayList purchaseIDs,
        ArrayList purchaseData,
        ArrayList signatures,
        String continuationToken);
    void onBuyIntent(int responseCode, PendingIntent intent);
    void onResponse(int responseCode);
}
