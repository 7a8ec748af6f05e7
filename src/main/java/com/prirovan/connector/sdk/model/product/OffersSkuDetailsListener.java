package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishes an offers refresh with the store's SKU answer: on OK the offer list is rebuilt from the
 * returned details, the backend response is overwritten with them and the refresh listener is
 * told; on any other code the listener gets the mapped billing error.
 */
class OffersSkuDetailsListener implements SkuDetailsResponseListener {

    final OffersBillingSetupListener listener;

    OffersSkuDetailsListener(OffersBillingSetupListener outerListener) {
        this.listener = outerListener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        C1Logger.info("queried SkuDetails from store with response: " + responseCode);

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list on OK is treated as empty, so the merge leaves an empty offer list
            // rather than failing.
            if (skuDetailsList == null) {
                skuDetailsList = new ArrayList<>();
            }
            // replaceAll is true, so only products the store returned remain in the provider and
            // in the persisted cache.
            listener.provider.mergeSkuDetails(skuDetailsList, true);

            if (listener.provider.refreshListener != null) {
                listener.response.overwriteOffers(skuDetailsList);
                listener.provider.refreshListener.onSuccess(
                        ApiResponseStatus.OK,
                        new C1ConnectorRefreshedInAppOffers(listener.response, listener.trigger, false));
            }
        } else {
            if (listener.provider.refreshListener != null) {
                C1ConnectorInAppOfferProvider.notifyBillingError(listener.provider.refreshListener, responseCode);
            }
        }
    }


}
