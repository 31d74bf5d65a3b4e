/*
 * Reports success or failure together with a detail string.
 */
package com.zalvitro.androidreader.billing.callback;

public interface ResultCallback {

    public void onFinished(Boolean succeeded, String details);
}
