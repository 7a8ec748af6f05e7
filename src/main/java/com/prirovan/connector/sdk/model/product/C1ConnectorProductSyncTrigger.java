/*
 * Chosen in C1ConnectorSettings and passed again with each offers refresh.
 */
package com.prirovan.connector.sdk.model.product;

/**
 * When the in-app offers are refreshed: at once when a listener is set, or only on request.
 */
public enum C1ConnectorProductSyncTrigger {
    START,
    MANUAL
}
