/*
 * Edition access data: URLs, content decryption key, access key and edition id. getSku derives the
 * product SKU from the edition id through PurchaseUtils. The owned flag and price have
 * package-private setters, so only billing-package code changes them.
 */
package com.zalvitro.androidreader.billing;

public class Edition {
    private boolean access;
    private String articleViewUrl, contentDecryptionKey, key, url, wrapperZipUrl;
    private String price;
    private boolean owned;
    private long editionId;
    public Edition() {}
    public boolean getAccess() {
        return access;
    }
    public String getArticleViewUrl() {
        return articleViewUrl;
    }
    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }
    /**
     * Boxes the primitive id, so the result is never null; an unset id reads as 0.
     */
    public Long getEditionId() {
        return editionId;
    }
    /**
     * An edition has a key only when the key is neither null nor empty.
     */
    boolean getHasKey() {
        return key != null && !key.equals("");
    }
    boolean getIsOwned() {
        return owned;
    }
    public String getKey() {
        return key;
    }

    public String getSku() {
        return PurchaseUtils.toSku(editionId);
    }
    public String getUrl() {
        return url;
    }
    public String getWrapperZipUrl() {
        return wrapperZipUrl;
    }
    public void setArticleViewUrl(String articleViewUrl) {
        this.articleViewUrl = articleViewUrl;
    }
    public void setContentDecryptionKey(String contentDecryptionKey) {
        this.contentDecryptionKey = contentDecryptionKey;
    }
    void setIsOwned(boolean newOwned) {
        owned = newOwned;
    }
    public void setKey(String key) {
        this.key = key;
    }
    void setPrice(String price) {
        this.price = price;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setWrapperZipUrl(String wrapperZipUrl) {
        this.wrapperZipUrl = wrapperZipUrl;
    }
}
