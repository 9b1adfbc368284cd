/* Stand-in for Google Play services' Task: a result that arrives once. */
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
    final CountDownLatch done = new CountDownLatch(1);
    TResult result;

    void finish(TResult value) {
        result = value;
        done.countDown();
    }
}
