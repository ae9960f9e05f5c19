/*
 * Receives billing results on behalf of the option menu. In each callback, an error code of 0 is
 * the success path, and any other code shows a dialog with the server-not-responding text and the
 * code in parentheses. On success the callbacks refresh the priority status, start the purchase
 * flow, add item details, or confirm existing purchases.
 */
package com.fc2.web.kyomoniex;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.fc2.web.kyomoniex.lib.BillingListener;

import java.util.ArrayList;

class ServerResponseHandler implements BillingListener {

	final OptionMenu menu;

	ServerResponseHandler(OptionMenu menu) {
		this.menu = menu;
	}

	/* (非 Javadoc)
	 * @see com.fc2.web.kyomoniex.lib.BillingListener#onResponse(int)
	 */
	@Override
	public void onResponse(int errorCode) {
		if (errorCode == 0) {
			// Refreshes only while the menu has no priority view.
			if (menu.priorityView == null) {
				menu.refreshPriorityStatus();
			}
		} else {
			new MessageDialogRunnable2(menu, R.string.purchase_item, menu.getString(R.string.server_not_respond) + "(" + errorCode + ")").show2();
		}
	}

	/* (非 Javadoc)
	 * @see com.fc2.web.kyomoniex.lib.BillingListener#onBuyIntent(int, android.app.PendingIntent)
	 */
	@Override
	public void onBuyIntent(int errorCode, PendingIntent pendingIntent) {
		if (errorCode == 0) {
			if (pendingIntent != null) {
				try {
					// Request code 1 marks the purchase result for the menu. The empty fill-in
					// Intent and zero flags add nothing to the sender's intent.
					menu.startIntentSenderForResult(pendingIntent.getIntentSender(), 1, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
					// Returning here skips the dialog below, which is reached only when sending
					// throws.
					return;
				} catch (IntentSender.SendIntentException e) {
					// 送信失敗時は下のエラーダイアログを表示する。
				}
				new MessageDialogRunnable2(menu, R.string.purchase_item, R.string.send_io_exception).show2();
			} else {
				// A success code without a pending intent is reported with "PIN" in place of a
				// number.
				new MessageDialogRunnable2(menu, R.string.purchase_item, menu.getString(R.string.server_not_respond) + "(PIN)").show2();
			}
		} else {
			new MessageDialogRunnable2(menu, R.string.purchase_item, menu.getString(R.string.server_not_respond) + "(" + errorCode + ")").show2();
		}
	}

	/* (非 Javadoc)
	 * @see com.fc2.web.kyomoniex.lib.BillingListener#onSkuDetails(int, java.util.ArrayList)
	 */
	@Override
	public void onSkuDetails(int errorCode, ArrayList skuDetails) {
		// A null list with code 0 still counts as a failure, so the dialog then reads "(0)".
		if (errorCode == 0 && skuDetails != null) {
			menu.addPurchasedItems(skuDetails);
		} else {
			new MessageDialogRunnable2(menu, R.string.sku_item_info, menu.getString(R.string.server_not_respond) + "(" + errorCode + ")").show2();
		}
	}

	/* (非 Javadoc)
	 * @see com.fc2.web.kyomoniex.lib.BillingListener#onPurchases(int, java.util.ArrayList, java.util.ArrayList, java.util.ArrayList, java.lang.String)
	 */
	@Override
	public void onPurchases(int errorCode, ArrayList sku_orderId, ArrayList state_time, ArrayList purchased_signature, String developerExtra) {
		if (errorCode == 0) {
			// A null or empty list in either position sends the menu to the no-purchase refresh.
			if (sku_orderId == null || state_time == null || sku_orderId.size() <= 0 || state_time.size() <= 0) {
				// 購入されているアイテムが一つも無い場合。
				menu.refreshPriorityStatus();
			} else {
				// 購入されているアイテムが一つ以上ある場合。
				menu.confirmPriorityPurchases(sku_orderId, state_time);
			}
		} else {
			// Only a nonzero error code reaches this dialog.
			new MessageDialogRunnable2(menu, R.string.purchased_item_info, menu.getString(R.string.server_not_respond) + "(" + errorCode + ")").show2();
		}
	}

}
