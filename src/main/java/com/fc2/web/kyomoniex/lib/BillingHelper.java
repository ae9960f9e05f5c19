/*
 * Wraps the in-app billing service (API version 3, item type "inapp") for one caller at a time.
 * bindService connects through BillingServiceConnection, which stores the service and opens
 * serviceLatch. Each request method stores its arguments and listener in package-visible fields,
 * then starts an AsyncTask that waits on the latch, calls the service on a background thread and
 * reports to the listener on the UI thread. Because the tasks read those shared fields in the
 * background, a second request started before the first reports overwrites what the first task
 * uses.
 */
package com.fc2.web.kyomoniex.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.fc2.web.kyomoniex.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /**
     * Builds one product row: a header with title and price stacked on the left, taking the spare
     * width (weight 1), and the purchase button at its natural size (weight 0); then a blank line
     * as a gap, then the description. If title, price or description is missing, the exception is
     * printed and the row comes back with no children.
     */
    public LinearLayout createItemView(Context context, JSONObject item, View.OnClickListener listener) {
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(itemParams);

        try {
            String title = item.getString("title");
            String price = item.getString("price");
            String description = item.getString("description");

            LinearLayout titleView = new LinearLayout(context);
            titleView.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(titleParams);

            TextView nameView = new TextView(context);
            nameView.setText(title);
            nameView.setTextSize(18);
            ViewGroup.LayoutParams nameParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            nameView.setLayoutParams(nameParams);

            TextView priceView = new TextView(context);
            priceView.setText(price);
            priceView.setTextSize(18);
            ViewGroup.LayoutParams priceParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            priceView.setLayoutParams(priceParams);
            priceView.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout informationView = new LinearLayout(context);
            informationView.setOrientation(LinearLayout.VERTICAL);
            informationView.addView(nameView);
            informationView.addView(priceView);
            LinearLayout.LayoutParams informationParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            informationParams.weight = 1.0f;
            informationView.setLayoutParams(informationParams);

            Button purchaseButton = new Button(context);
            purchaseButton.setText(R.string.go_to_purchase);
            purchaseButton.setOnClickListener(listener);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.weight = 0.0f;
            purchaseButton.setLayoutParams(buttonParams);

            titleView.addView(informationView);
            titleView.addView(purchaseButton);

            TextView spacer = new TextView(context);
            spacer.setText("");
            spacer.setTextSize(14);

            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setTextSize(14);

            itemView.addView(titleView);
            itemView.addView(spacer);
            itemView.addView(descriptionView);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return itemView;
    }

    /**
     * Fills 20 bytes from SecureRandom once and converts them with the default charset. Every
     * later call, including every getBuyIntent, returns the same nonce for the life of this
     * helper.
     */
    @SuppressLint("TrulyRandom")
    public String generateNonce() {
        if (nonce == null) {
            byte[] bytes = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);
            nonce = new String(bytes);
        }
        return nonce;
    }

    /**
     * Binds by action and explicit package. The service arrives later in onServiceConnected, so
     * tasks started before then wait on serviceLatch.
     */
    public void bindService(Context context) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the token so PurchasesTask sends it, then replaces it with the reply's token. Nothing
     * starts without a listener, since every task reports through it.
     */
    public void getPurchases(
        Context context,
        String token,
        BillingListener listener) {
        packageName = context.getPackageName();
        continuationToken = token;
        this.listener = listener;
        if (listener != null) {
            new PurchasesTask(this).execute();
        }
    }

    /**
     * SkuDetailsTask sends skus as ITEM_ID_LIST and returns the parsed details through
     * onSkuDetails.
     */
    public void getSkuDetails(
        Context context,
        ArrayList skus,
        BillingListener listener) {
        packageName = context.getPackageName();
        this.skus = skus;
        this.listener = listener;
        if (listener != null) {
            new SkuDetailsTask(this).execute();
        }
    }

    /**
     * If generateNonce was never called on this helper, any value, including null, is accepted.
     */
    public boolean isValidNonce(String nonce) {
        return this.nonce == null || this.nonce.equals(nonce);
    }

    /**
     * Does nothing until onServiceConnected has set service.
     */
    public void unbind(Context context) {
        if (service != null) {
            context.unbindService(connection);
        }
    }

    /**
     * The sku and nonce travel as execute arguments rather than fields. The PendingIntent, or null
     * with a non-zero code, comes back through onBuyIntent.
     */
    public void getBuyIntent(
        Context context,
        String sku,
        BillingListener listener) {
        packageName = context.getPackageName();
        this.listener = listener;
        if (listener != null) {
            String nonce = generateNonce();
            new BuyIntentTask(this).execute(sku, nonce);
        }
    }

    /**
     * ConsumeTask reports only a response code, through onResponse.
     */
    public void consumePurchase(
        Context context,
        String token,
        BillingListener listener) {
        packageName = context.getPackageName();
        purchaseToken = token;
        this.listener = listener;
        if (listener != null) {
            new ConsumeTask(this).execute();
        }
    }
 

    /**
     * Set on connect and cleared on disconnect by BillingServiceConnection. Tasks read it only
     * after serviceLatch opens.
     */
    IInAppBillingService service;
    private final int apiVersion = 3;
    private final String itemType = "inapp";
    CountDownLatch serviceLatch = new CountDownLatch(1);
    String packageName;
    String continuationToken;
    ArrayList skus;
    String purchaseToken;
    BillingListener listener;
    private String nonce;
    private ServiceConnection connection = new BillingServiceConnection(this);

}
