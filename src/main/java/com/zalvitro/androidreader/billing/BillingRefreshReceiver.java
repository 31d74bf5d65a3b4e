/*
 * Broadcast receiver that ignores the intent's contents and runs the supplied callback, when one
 * was given, for each broadcast it receives.
 */
package com.zalvitro.androidreader.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitro.androidreader.billing.callback.SimpleCallback;

public class BillingRefreshReceiver extends BroadcastReceiver {
    private final SimpleCallback listener;
    public BillingRefreshReceiver(SimpleCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onFinished();
        }
    }
}
