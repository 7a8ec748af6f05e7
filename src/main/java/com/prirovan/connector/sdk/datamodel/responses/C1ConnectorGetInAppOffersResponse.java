/*
 * Holds the backend's offer list and change flag as parsed by Moshi. The offers can be replaced
 * with ones built from the store's product details.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app offers that the backend lists for the store and app.
 */
public class C1ConnectorGetInAppOffersResponse {

    private List<C1ConnectorInAppOffer> offers;
    private boolean inAppOffersDidChange;

    public List<C1ConnectorInAppOffer> getOffers() {
        return offers;
    }

    public void setOffers(List<C1ConnectorInAppOffer> offers) {
        this.offers = offers;
    }

    /** True when the offers differ from those of the previous refresh. */
    public boolean isInAppOffersDidChange() {
        return inAppOffersDidChange;
    }

    public void setInAppOffersDidChange(boolean inAppOffersDidChange) {
        this.inAppOffersDidChange = inAppOffersDidChange;
    }

    /** Replaces the offers by one offer for each of the store's details. */
    public void overwriteOffers(List<SkuDetails> details) {
        // Offers come out in the order of the details, and the backend's offers are dropped rather
        // than merged, so ids the store did not return disappear. The change flag is left as it
        // was. details must not be null.
        List<C1ConnectorInAppOffer> overwritten = new ArrayList<>();
        for (SkuDetails skuDetails : details) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(skuDetails);
            overwritten.add(offer);
        }
        this.offers = overwritten;
    }
}
