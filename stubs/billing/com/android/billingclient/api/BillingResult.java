// Stand-in for the billing library's class of that name (see BillingClient).
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    /**
     * Always empty; the library's builder can set a debug message.
     */
    private final String debugMessage = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
