/*
 * Continues an offers refresh once billing is connected: it queries subscription SKU details for
 * every offer id in the backend response and hands the answer to an OffersSkuDetailsListener, or
 * reports a failed connection to the provider's refresh listener.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

class OffersBillingSetupListener implements C1ConnectorInAppOfferProvider.BillingSetupListener {

    final C1ConnectorInAppOfferProvider provider;
    final C1ConnectorGetInAppOffersResponse response;
    final C1ConnectorProductSyncTrigger trigger;

    OffersBillingSetupListener(C1ConnectorInAppOfferProvider provider, C1ConnectorGetInAppOffersResponse response, C1ConnectorProductSyncTrigger trigger) {
        this.provider = provider;
        this.response = response;
        this.trigger = trigger;
    }

    @Override
    public void onSetupFailed(int responseCode) {
        // Without a refresh listener a setup failure is dropped silently.
        if (provider.refreshListener != null) {
            C1ConnectorInAppOfferProvider.notifyBillingError(provider.refreshListener, responseCode);
        }
    }

    @Override
    public void onSetupFinished() {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder()
                .setSkusList(provider.extractOfferIds(response))
                .setType(BillingClient.SkuType.SUBS);

        // The response listener carries this object along, so the SKU callback can reach the
        // provider, the backend response and the trigger.
        provider.billingClient.querySkuDetailsAsync(builder.build(), new OffersSkuDetailsListener(this));
    }



}
