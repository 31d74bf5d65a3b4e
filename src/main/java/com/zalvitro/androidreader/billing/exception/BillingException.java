/*
 * Checked exception for billing failures that carries only a message.
 */
package com.zalvitro.androidreader.billing.exception;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }

}
