/*
 * Immutable holder of the backend base URL, the store and app ids and the offer sync trigger.
 * WebService puts the base URL directly in front of every request path, and every path starts with
 * "/", so the base URL is expected without a trailing slash. The ids are URL-encoded when they are
 * sent as query parameters.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;

/**
 * Where the connector backend is and which store and app the connector speaks for.
 */
public class C1ConnectorSettings {

    private final String baseUrl;
    private final String storeId;
    private final String appId;
    private final C1ConnectorProductSyncTrigger inAppOfferSyncTrigger;

    /**
     * @param baseUrl of the connector backend, e.g. {@code https://host:port}
     * @param inAppOfferSyncTrigger when the in-app offers are refreshed
     */
    public C1ConnectorSettings(String baseUrl, String storeId, String appId,
                               C1ConnectorProductSyncTrigger inAppOfferSyncTrigger) {
        this.baseUrl = baseUrl;
        this.storeId = storeId;
        this.appId = appId;
        this.inAppOfferSyncTrigger = inAppOfferSyncTrigger;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getAppId() {
        return appId;
    }

    public C1ConnectorProductSyncTrigger getInAppOfferSyncTrigger() {
        return inAppOfferSyncTrigger;
    }
}
