/*
 * Reports a request's end three ways: success with status and result, a failure, or a
 * cancellation.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * Receives the outcome of a request, on the main thread.
 * @param <T> the type of the result
 */
public interface WebServiceCallback<T> {

    void onSuccess(ApiResponseStatus status, T result);

    void onFailure(Exception exception);

    void onCancel();
}
