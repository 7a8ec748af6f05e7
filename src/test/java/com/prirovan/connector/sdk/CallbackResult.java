/*
 * Test helper used as a callback that lets a test block until an outcome arrives: the callback
 * methods record the result or error and set done, and await drives the Robolectric main looper
 * until done is true.
 */
package com.prirovan.connector.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Records what a callback was told, and runs the main looper until it is told something. */
public class CallbackResult<T> implements WebServiceCallback<T> {
    public T value;
    public Exception error;
    private boolean done;

    @Override
    public void onSuccess(ApiResponseStatus status, T result) {
        value = result;
        done = true;
    }

    @Override
    public void onFailure(Exception exception) {
        error = exception;
        done = true;
    }

    @Override
    public void onCancel() {
        // A cancellation sets neither value nor error, so after await both stay null.
        done = true;
    }

    public CallbackResult<T> await() {
        // Returns this, so a test can write result.await().value in one expression.
        awaitMain(() -> done);
        return this;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void awaitMain(BooleanSupplier condition) {
        // Deadline five seconds ahead; a condition that never holds ends in AssertionError once it
        // passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task queued on the paused main looper, where callbacks arrive, then
            // sleeps 5 ms so other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }
}
