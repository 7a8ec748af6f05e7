/*
 * An immutable result that pairs an offers response with the trigger that started the refresh and
 * whether the offers came from the cache.
 */
package com.prirovan.connector.sdk.model.product;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

/**
 * The result of an offers refresh, as handed to the refresh listener.
 */
public class C1ConnectorRefreshedInAppOffers {

    private final C1ConnectorGetInAppOffersResponse response;
    /**
     * Records which trigger this refresh ran for, so a listener can tell a MANUAL refresh from a
     * START one.
     */
    private final C1ConnectorProductSyncTrigger trigger;
    private final boolean fromCache;

    public C1ConnectorRefreshedInAppOffers(C1ConnectorGetInAppOffersResponse response,
                                           C1ConnectorProductSyncTrigger trigger, boolean fromCache) {
        this.response = response;
        this.trigger = trigger;
        this.fromCache = fromCache;
    }

    public C1ConnectorGetInAppOffersResponse getResponse() {
        return response;
    }

    public C1ConnectorProductSyncTrigger getTrigger() {
        return trigger;
    }

    /** True when the offers come from the local cache because the backend failed. */
    public boolean isFromCache() {
        return fromCache;
    }
}
