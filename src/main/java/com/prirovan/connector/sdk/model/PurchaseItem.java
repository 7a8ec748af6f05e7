package com.prirovan.connector.sdk.model;

/**
 * @deprecated Only kept as the result type of deprecated queries.
 */
@Deprecated
public class PurchaseItem {
}
