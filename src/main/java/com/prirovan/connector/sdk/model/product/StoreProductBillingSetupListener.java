package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Collections;

/**
 * Carries a single-product refresh through billing setup: once connected it queries subscription
 * details for productId alone, and a failed connection reaches the caller's callback as a mapped
 * billing error.
 */
class StoreProductBillingSetupListener implements C1ConnectorInAppOfferProvider.BillingSetupListener {

    final C1ConnectorInAppOfferProvider provider;
    final String productId;
    final WebServiceCallback callback;

    StoreProductBillingSetupListener(C1ConnectorInAppOfferProvider provider, String productId, WebServiceCallback callback) {
        this.provider = provider;
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public void onSetupFailed(int responseCode) {
        C1ConnectorInAppOfferProvider.notifyBillingError(callback, responseCode);
    }

    @Override
    public void onSetupFinished() {
        // A one-element list restricts the query to the requested product, queried as a
        // subscription like the offers query.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.SUBS);

        // StoreProductSkuDetailsListener reaches the provider and the callback through this object
        // when the answer arrives.
        provider.billingClient.querySkuDetailsAsync(builder.build(), new StoreProductSkuDetailsListener(this));
    }
}
