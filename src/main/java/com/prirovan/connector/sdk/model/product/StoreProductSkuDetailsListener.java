package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.Collections;
import java.util.List;

/**
 * Delivers the store's answer for a single product: on OK the first returned detail, or null, is
 * wrapped in a refresh response and merged into the offers; other codes reach the callback as a
 * mapped billing error.
 */
class StoreProductSkuDetailsListener implements SkuDetailsResponseListener {

    final StoreProductBillingSetupListener listener;

    StoreProductSkuDetailsListener(StoreProductBillingSetupListener outerListener) {
        this.listener = outerListener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        C1Logger.info("queried single SkuDetails from store with response: " + responseCode);

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Only the first element is used; a null or empty list leaves the product null.
            SkuDetails skuDetails = skuDetailsList != null && skuDetailsList.size() >= 1 ? skuDetailsList.get(0) : null;

            C1ConnectorRefreshStoreProductResponse productResponse = new C1ConnectorRefreshStoreProductResponse();
            productResponse.setProduct(skuDetails);

            // Merging without replaceAll updates or appends just this product and keeps the other
            // offers; a missing product leaves the list untouched, and the call still reports
            // success with a null product.
            if (skuDetails != null) {
                listener.provider.mergeSkuDetails(Collections.singletonList(skuDetails), false);
            }

            listener.callback.onSuccess(ApiResponseStatus.OK, productResponse);
        } else {
            C1ConnectorInAppOfferProvider.notifyBillingError(listener.callback, responseCode);
        }
    }


}
