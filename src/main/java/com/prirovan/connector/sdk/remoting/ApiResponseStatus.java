/*
 * WebService.send passes OK with every success; a failure carries an exception instead of a
 * status.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * Status of a successful backend response.
 */
public enum ApiResponseStatus {
    OK
}
