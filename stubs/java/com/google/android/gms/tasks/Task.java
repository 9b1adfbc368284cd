/* Stand-in for Google Play services' Task: a result, or a failure, that arrives once. */
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
    final CountDownLatch done = new CountDownLatch(1);
    TResult result;
    Exception failure;

    void finish(TResult value, Exception error) {
        result = value;
        failure = error;
        done.countDown();
    }
}
