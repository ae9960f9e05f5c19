/*
 * Hands the bound billing service to BillingHelper. On connect it converts the binder and opens
 * serviceLatch so waiting tasks proceed. On disconnect it installs a fresh closed latch before
 * clearing service. Tasks started in between therefore block until the next connection instead of
 * passing the old open latch and reading a null service.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.CountDownLatch;

class BillingServiceConnection implements ServiceConnection {
    final BillingHelper helper;

    BillingServiceConnection(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        helper.service = IInAppBillingService.Stub.asInterface(service);
        helper.serviceLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        helper.serviceLatch = new CountDownLatch(1);
        helper.service = null;
    }
}
