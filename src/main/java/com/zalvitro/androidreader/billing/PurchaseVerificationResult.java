/*
 * Result of a server-side purchase verification. createFromEncodedJson decodes the payload with
 * PayloadDecoder and lets Gson fill the fields by name. Getters expose the access data, the
 * success and request-failed flags, and the error details, and getMessageForErrorStatus picks a
 * localized error string from the HTTP status.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.Strings;

public class PurchaseVerificationResult {
    private static final Gson gson = new Gson();
    private String articleViewUrl, contentDecryptionKey, key, purchaseVerificationType, url, wrapperZipUrl;
    private int errorCode, errorStatus;
    private String errorThrown;
    private long editionId;
    private boolean requestFailed, success;

    /**
     * Private, so instances come only from createFromEncodedJson.
     */
    private PurchaseVerificationResult() {}
    public static PurchaseVerificationResult createFromEncodedJson(String jsonBase64) {
        String decodedJson = PayloadDecoder.decode(jsonBase64);
        return gson.fromJson(decodedJson, PurchaseVerificationResult.class);
    }
    public String getAccessKey() {
        return this.key;
    }

    public String getArticleViewUrl() {
        return articleViewUrl;
    }
    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }
    public long getEditionId() {
        return editionId;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public int getErrorStatus() {
        return errorStatus;
    }
    public String getErrorThrown() {
        return errorThrown;
    }
    public String getMessageForErrorStatus() {
        int status = getErrorStatus();

        // Status 500 to 599 selects the server-error message; for example, 503 gives it, while 404
        // or 0 gives the generic one.
        if (status >= 500 && status < 600) {
            return Strings.get("purchasing.errors.verificationFailed.internalServerError");
        }

        return Strings.get("purchasing.errors.verificationFailed.genericError");
    }
    public String getPurchaseVerificationType() {
        return purchaseVerificationType;
    }
    public String getUrl() {
        return url;
    }
    public String getWrapperZipUrl() {
        return wrapperZipUrl;
    }
    /**
     * True only when the access key is neither null nor empty.
     */
    public boolean hasAccessKey() {
        return getAccessKey() != null && !getAccessKey().equals("");
    }
    public boolean requestFailedToSend() {
        return requestFailed;
    }
    public boolean verificationSucceeded() {
        return success;
    }

}
