/* Stand-in for Google Play services' Tasks: makes finished tasks and waits for one. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T value) {
        Task<T> task = new Task<>();
        task.finish(value);
        return task;
    }

    /**
     * Play services throws on the main thread; this stub never checks.
     */
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.done.await(timeout, unit)) throw new TimeoutException("task timed out");
        return task.result;
    }
}
